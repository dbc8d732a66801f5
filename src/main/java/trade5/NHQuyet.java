package trade5;

import java.util.Vector;

/** Keeps the ids of the classes registered with it. */
public final class NHQuyet {
	public static Vector ids = new Vector();

	public static void regClass(final int id) {
		ids.addElement(new Integer(id));
	}
}
