package trade3;

import java.util.Vector;

/** Shared bot state and helpers. */
public class BotUtil {

	/** The kept account, "user password". */
	public static String session;

	/** Never assigned. */
	public static String str;

	/** Never assigned. */
	public static boolean alovth;

	/** The recorded spot. */
	public static int map;

	public static int khu;

	public static int xvt;

	public static int yvt;

	/** How many BAG lines were applied. */
	static volatile int bags;

	/** bags when the last line was sent. */
	static volatile int bagsAtSend;

	/** Splits s at every sep, keeping empty parts. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int i;
		while ((i = s.indexOf(sep)) >= 0) {
			parts.addElement(s.substring(0, i));
			s = s.substring(i + sep.length());
		}
		parts.addElement(s);
		String[] r = new String[parts.size()];
		parts.copyInto(r);
		return r;
	}

	public static void whisper(String name, String text) {
		GameService.getInstance().sendPrivateChat(name, text);
	}

	/** Closes the connection; its reader then does not call diss(). */
	public static void resetOnDisconnect() {
		GameService.getInstance().close();
	}

	/** Waits, 3 s at most, until a BAG after the last line sent is applied. */
	public static void waitForUpdate() {
		int n = bagsAtSend;
		for (int i = 0; i < 30 && bags == n; i++) {
			vth1.Sleep(100L);
		}
	}

	public static boolean waitTradeOpen(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!GameScreen.tradeOpen && System.currentTimeMillis() < end) {
			vth1.Sleep(100L);
		}
		return GameScreen.tradeOpen;
	}

	public static void refreshBag() {
		GameService.getInstance().send("BAG");
	}
}
