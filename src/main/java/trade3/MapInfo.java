package trade3;

/** The maps the server announced and where the bot is now. */
public class MapInfo {

	public static int mapId;

	public static int zoneId;

	public static String[] mapNames = new String[1000];

	/** village, school or other, by map id. */
	static String[] kinds = new String[1000];

	public static boolean isVillage(int id) {
		return "village".equals(kinds[id]);
	}

	public static boolean isSchool(int id) {
		return "school".equals(kinds[id]);
	}
}
