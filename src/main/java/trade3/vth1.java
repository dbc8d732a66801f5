package trade3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import trade3.main.App;

/** The intro from vth.txt, file reading and Sleep. */
public class vth1 {

	static vth1 instance = new vth1();

	/** The numbers of the first line, as Strings. */
	public Vector index;

	/** Every line, the first included. */
	public Vector data;

	public static vth1 vt() {
		return instance;
	}

	public void load() {
		data = read("vth.txt");
		index = new Vector();
		String[] f = ((String) data.elementAt(0)).trim().split(" +");
		for (int i = 0; i < f.length; i++) {
			index.addElement(f[i]);
		}
	}

	/** The lines of a file in the data folder (UTF-8). */
	static Vector read(String file) {
		Vector lines = new Vector();
		try {
			lines.addAll(Files.readAllLines(Paths.get(App.dir, file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return lines;
	}

	public static void Sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
