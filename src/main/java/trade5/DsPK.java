package trade5;

import java.util.Vector;

/** The owners' names (bot.properties dspk). */
public final class DsPK {
	public static Vector names = new Vector();

	public static boolean checkig(final String name) {
		return names.contains(name);
	}
}
