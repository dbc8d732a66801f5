package trade5;

/** Keeps the ids of the classes registered with it. */
public final class NHQuyet {
	public static VectorList ids = new VectorList();

	public static void regClass(final int id) {
		ids.addElement(new Integer(id));
	}
}
