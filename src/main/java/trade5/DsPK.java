package trade5;

/** The owners' names (bot.properties dspk). */
public final class DsPK {
	public static VectorList names = new VectorList();

	public static boolean checkig(final String name) {
		return names.contains(name);
	}
}
