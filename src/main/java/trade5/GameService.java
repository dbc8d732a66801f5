/*
 * Works with one socket at a time: login opens it and starts a daemon reader that passes each
 * server line to apply, which updates GameChar, MapInfo and GameScreen or hands whispers and
 * invites to the task. Every outgoing line passes through the synchronized send, which snapshots
 * the ME and BAG counters so waitReply can tell a reply to that line from an older one. When the
 * reader ends, diss is called only if its socket is still the current one.
 */
package trade5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import trade5.main.GameApp;

/** The connection to the game's server: sends the protocol lines, and its reader applies the server's. */
public final class GameService {
	private static final GameService instance = new GameService();

	private volatile Socket socket;

	private PrintWriter out;

	/** ME and BAG lines applied so far, and their counts when the last line was sent. */
	private volatile int mes, bags;

	/**
	 * Written only in send under the lock, so for waitReply a reply counts only if it arrives
	 * after that send.
	 */
	private int meMark, bagMark;

	public static GameService getInstance() {
		return instance;
	}

	/** Connects, starts the reader, sends LOGIN and waits for ME. */
	public final void login(final String host, final int port, final String[] account) {
		try {
			final Socket s = new Socket(host, port);
			// Writer and socket are set under the same monitor as send, so a send from another
			// thread waits until both belong to the new connection.
			synchronized (this) {
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
				socket = s;
			}
			GameScreen.charsInMap.removeAllElements();
			final Thread reader = new Thread() {
				public void run() {
					// The reader keeps its own socket s rather than the field, so after a later
					// login or close it can see that it was replaced.
					read(s);
				}
			};
			reader.setDaemon(true);
			reader.start();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		// LOGIN goes out after the reader is running so the ME reply is not missed; waitReply then
		// returns on the first new ME or after 5 s, raising no error either way.
		send("LOGIN " + account[0] + " " + account[1]);
		waitReply(false, 5000);
	}

	/** Closes the connection; its reader then ends without calling diss(). */
	public final synchronized void close() {
		final Socket s = socket;
		// Clearing the field before closing makes the reader's s == socket check fail, so diss is
		// not called.
		socket = null;
		try {
			s.close();
		} catch (final IOException e) {
			// already closed
		}
	}

	/** Waits ms at most for a BAG (bag true) or ME after the last line sent. */
	final void waitReply(final boolean bag, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		// E.g. a send at mes 4 sets meMark to 4; the ME reply makes mes 5 and the loop ends,
		// polling every 20 ms until then.
		while ((bag ? bags == bagMark : mes == meMark) && System.currentTimeMillis() < end) {
			vth1.Sleep(20);
		}
	}

	final synchronized void send(final String line) {
		meMark = mes;
		bagMark = bags;
		out.println(line);
	}

	public final void acceptTradeInvite(final int charId) {
		send("ACCEPT " + charId);
	}

	public final void rejectTradeInvite() {
		send("REJECT");
	}

	public final void sendPrivateChat(final String name, final String text) {
		send("PM " + name + " " + text);
	}

	public final void sendPublicChat(final String text) {
		send("CHAT " + text);
	}

	public final void requestTrade(final int charId) {
		send("INVITE " + charId);
	}

	/** Offers xu and the bag indexes of the items given. */
	public final void offerTrade(final int xu, final Item[] items) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				// Empty slots are skipped: items at bag indexes 3 and 7 give "OFFER 1000 3,7", and
				// none gives "-".
				sb.append(sb.length() == 0 ? "" : ",").append(items[i].index);
			}
		}
		send("OFFER " + xu + " " + (sb.length() == 0 ? "-" : sb.toString()));
	}

	public final void confirmTrade() {
		send("CONFIRM");
	}

	public final void cancelTrade() {
		send("CANCEL");
	}

	public final void splitItem(final int index, final int amount) {
		send("SPLIT " + index + " " + amount);
	}

	public final void takeFromBox(final int index) {
		send("TAKE " + index);
	}

	/** Sorts the bag, merging stacks. */
	public final void sortBag() {
		send("SORT");
	}

	private void read(final Socket s) {
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				apply(line.split(" "), line);
			}
		} catch (final IOException e) {
			// the connection is gone
		}
		if (s == socket) {
			GameApp.task.diss();
		}
	}

	/** Applies one server line. */
	private void apply(final String[] f, final String line) {
		final GameChar me = GameChar.getMyChar();
		final GameScreen screen = GameScreen.getInstance();
		final String head = f[0];
		if (head.equals("MAP")) {
			// The limit of 4 keeps a map name with spaces whole: "MAP 2 village Lang Ca" names map
			// 2 "Lang Ca".
			MapInfo.addMap(num(f[1]), f[2], line.split(" ", 4)[3]);
		} else if (head.equals("ME")) {
			me.charId = num(f[1]);
			me.name = f[2];
			MapInfo.mapId = num(f[3]);
			MapInfo.zoneId = num(f[4]);
			me.x = num(f[5]);
			me.y = num(f[6]);
			me.hp = num(f[7]);
			me.xu = num(f[8]);
			// Counted last, so a waiter released by the new count reads fields already set.
			mes++;
		} else if (head.equals("BAG")) {
			me.bagItems = Item.slots(f, 2, num(f[1]));
			bags++;
		} else if (head.equals("BOX")) {
			me.boxItems = Item.slots(f, 2, num(f[1]));
		} else if (head.equals("CHAR") || head.equals("GONE")) {
			GameChar c = null;
			for (int i = 0; i < GameScreen.charsInMap.size(); i++) {
				// The loop keeps the last match; a GONE for an unknown id removes null from the
				// Vector, which changes nothing.
				if (((GameChar) GameScreen.charsInMap.elementAt(i)).charId == num(f[1])) {
					c = (GameChar) GameScreen.charsInMap.elementAt(i);
				}
			}
			if (head.equals("GONE")) {
				GameScreen.charsInMap.removeElement(c);
				return;
			}
			if (c == null) {
				c = new GameChar();
				c.charId = num(f[1]);
				GameScreen.charsInMap.addElement(c);
			}
			c.name = f[2];
			c.x = num(f[3]);
			c.y = num(f[4]);
		} else if (head.equals("PM")) {
			// The limit of 3 keeps the whole message, spaces included, as the text.
			GameApp.task.handleRequest(f[1], line.split(" ", 3)[2]);
		} else if (head.equals("INVITE")) {
			GameApp.task.startTrade(f[2], num(f[1]));
		} else if (line.equals("TRADE OPEN")) {
			// Only the trade states and the partner's side are reset; the bot's own offered xu and
			// items are left as they were.
			screen.myTradeState = 0;
			screen.partnerTradeState = 0;
			screen.partnerTradeXu = 0;
			GameScreen.partnerTradeItems = new Item[12];
			GameScreen.isTrading = true;
		} else if (head.equals("TRADE") && f[1].equals("LOCK")) {
			screen.partnerTradeXu = num(f[2]);
			GameScreen.partnerTradeItems = Item.slots(f, 3, 12);
			screen.partnerTradeState = 1;
		} else if (line.equals("TRADE DONE")) {
			screen.partnerTradeState = 2;
		} else if (line.equals("TRADE CANCEL")) {
			GameScreen.isTrading = false;
			ItemTrader.cancelled = true;
		} else if (line.equals("TRADE END")) {
			GameScreen.isTrading = false;
		}
	}

	private static int num(final String s) {
		return Integer.parseInt(s);
	}
}
