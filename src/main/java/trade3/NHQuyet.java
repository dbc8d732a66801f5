package trade3;

/** Keeps the ids registered with it. */
public class NHQuyet {

	static VectorList ids = new VectorList();

	public static void regClass(int id) {
		ids.addElement(new Integer(id));
	}
}
