package trade5;

import java.util.Arrays;

/** The maps the server described, and the map and zone the bot is in. */
public final class MapInfo {
	public static volatile int mapId, zoneId;

	public static String[] mapNames = new String[0];

	private static String[] kinds = new String[0];

	static void addMap(final int id, final String kind, final String name) {
		if (id >= mapNames.length) {
			mapNames = Arrays.copyOf(mapNames, id + 1);
			kinds = Arrays.copyOf(kinds, id + 1);
		}
		mapNames[id] = name;
		kinds[id] = kind;
	}

	public static boolean isVillageMap(final int id) {
		return id < kinds.length && "village".equals(kinds[id]);
	}

	public static boolean isHomeMap(final int id) {
		return id < kinds.length && "school".equals(kinds[id]);
	}
}
