package trade3;

import java.util.Vector;

/** Keeps the ids registered with it. */
public class NHQuyet {

	static Vector ids = new Vector();

	public static void regClass(int id) {
		ids.addElement(new Integer(id));
	}
}
