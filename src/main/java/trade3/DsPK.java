package trade3;

import java.util.Vector;

/** The owner names from the setting dspk. */
public class DsPK {

	public static Vector names = new Vector();

	public static boolean checkig(String name) {
		return names.contains(name);
	}
}
