package trade3;

/** The owner names from the setting dspk. */
public class DsPK {

	public static VectorList names = new VectorList();

	public static boolean checkig(String name) {
		return names.contains(name);
	}
}
