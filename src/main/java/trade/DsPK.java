package trade;

import java.util.Vector;

/** The owner names (bot.properties dspk). */
public final class DsPK {
   private static Vector names = new Vector();

   /** Keeps the names of a comma-separated list. */
   public static void load(String list) {
      names = new Vector();
      String[] parts = BotState.split(list, ",");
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
