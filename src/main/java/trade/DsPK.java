package trade;

/** The owner names (bot.properties dspk). */
public final class DsPK {
   private static ObjectVector names = new ObjectVector();

   /** Keeps the names of a comma-separated list. */
   public static void load(String list) {
      names = new ObjectVector();
      String[] parts = BotState.cc(list, ",");
      for (int i = 0; i < parts.length; ++i) {
         if (!parts[i].trim().equals("")) {
            names.addElement(parts[i].trim());
         }
      }
   }

   public static boolean checkig(String name) {
      return names.contains(name);
   }
}
