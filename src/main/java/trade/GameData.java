package trade;

/** The maps (MAP lines) and where the bot is. */
public final class GameData {
   public static int mapId;
   public static int zoneId;
   public static String[] mapNames = new String[256];
   static String[] kinds = new String[256];

   public static boolean isVillage(int id) {
      return "village".equals(kinds[id]);
   }

   public static boolean isSchool(int id) {
      return "school".equals(kinds[id]);
   }
}
