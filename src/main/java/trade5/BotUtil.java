package trade5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

import trade5.main.GameApp;

/** The bot's shared state and small helpers. */
public final class BotUtil {
	/** Declared for the protection check and never assigned. */
	public static String str;

	public static boolean alovth;

	/** The account kept for logging in again: user, password. */
	public static String[] loginAccount;

	/** The recorded spot: map, zone, x, y. */
	public static int map, khu, xvt, yvt;

	public static String[] split(final String text, final String sep) {
		return text.split(Pattern.quote(sep), -1);
	}

	public static void sendMessage(final String name, final String text) {
		GameService.getInstance().sendPrivateChat(name, text);
	}

	/** Closes the connection. */
	public static void cleanup() {
		GameService.getInstance().close();
	}

	/** Waits a few seconds at most for the next BAG. */
	public static void waitForServer() {
		GameService.getInstance().waitReply(true, 3000);
	}

	/** Polls isTrading for ms at most and returns it. */
	public static boolean waitTradeAccept(final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (!GameScreen.isTrading && System.currentTimeMillis() < end) {
			vth1.Sleep(100);
		}
		return GameScreen.isTrading;
	}

	public static void reloadItems() {
		GameService.getInstance().send("BAG");
	}

	/** The lines of a file in the data folder, read as UTF-8. */
	public static Vector readLines(final String name) {
		final Vector lines = new Vector();
		try {
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File(GameApp.dir, name)), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				lines.addElement(line);
			}
			in.close();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		return lines;
	}
}
