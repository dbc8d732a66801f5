package trade5;

import java.util.Vector;

/** The intro from vth.txt: index holds the first line's numbers, data every line. */
public final class vth1 {
	private static final vth1 instance = new vth1();

	public Vector index;

	public Vector data;

	public static vth1 vt() {
		return instance;
	}

	public final void load() {
		data = BotUtil.readLines("vth.txt");
		index = new Vector();
		final String[] f = ((String) data.elementAt(0)).trim().split(" ");
		for (int i = 0; i < f.length; i++) {
			index.addElement(f[i]);
		}
	}

	public static void Sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
			// go on
		}
	}
}
