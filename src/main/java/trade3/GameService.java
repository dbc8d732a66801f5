/*
 * Runs one socket connection to the game server in the same line protocol, for the trade3 package.
 * connect opens it, sends LOGIN, replaces the own character, clears the zone view and trade flag,
 * makes it current and starts a daemon reader; it returns at once, and ready turns true only when
 * ME is applied. Outgoing calls go through send, which snapshots the BAG counter in BotUtil. The
 * reader updates GameChar, MapInfo and GameScreen state, passes PM and INVITE to App.task, and
 * calls diss() when a current connection that the bot did not close ends.
 */
package trade3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import trade3.main.App;

/**
 * One connection to the game's server: sends the protocol lines; its reader thread applies the
 * server's lines and hands PM and INVITE to the running task.
 */
public class GameService implements Runnable {

	static GameService instance;

	Socket socket;

	PrintWriter out;

	BufferedReader in;

	/** ME has arrived. */
	volatile boolean ready;

	/** The bot closed this connection itself. */
	volatile boolean closed;

	public static GameService getInstance() {
		return instance;
	}

	/**
	 * Opens a connection and sends LOGIN with the account ("user password"); then, with a fresh view
	 * of the world, makes it the current one and starts its reader.
	 */
	static GameService connect(String host, int port, String account) throws IOException {
		GameService s = new GameService();
		s.socket = new Socket(host, port);
		s.out = new PrintWriter(new OutputStreamWriter(s.socket.getOutputStream(), "UTF-8"), true);
		s.in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), "UTF-8"));
		// LOGIN goes out before the reader starts; the reply waits in the socket's input stream
		// until the reader reads it.
		s.send(new StringBuffer("LOGIN ").append(account).toString());
		// A new own character drops the fields and bag of the previous login; code still holding
		// the old GameChar sees old data.
		GameChar.mine = new GameChar();
		GameScreen.chars.removeAllElements();
		GameScreen.tradeOpen = false;
		// Becomes current before the reader starts, so the reader's check in run finds itself
		// current.
		instance = s;
		Thread t = new Thread(s, "reader");
		t.setDaemon(true);
		t.start();
		return s;
	}

	void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public void send(String line) {
		// Records the BAG count at sending time, the baseline BotUtil.waitForUpdate compares
		// against.
		BotUtil.bagsAtSend = BotUtil.bags;
		out.println(line);
	}

	public void acceptTradeInvite(int charId) {
		send(new StringBuffer("ACCEPT ").append(charId).toString());
	}

	public void declineTradeInvite() {
		send("REJECT");
	}

	public void sendPrivateChat(String name, String text) {
		send(new StringBuffer("PM ").append(name).append(' ').append(text).toString());
	}

	public void chat(String text) {
		send(new StringBuffer("CHAT ").append(text).toString());
	}

	public void inviteTrade(int charId) {
		send(new StringBuffer("INVITE ").append(charId).toString());
	}

	/** Offers xu and the bag indexes of the given items ("-" for none). */
	public void sendOffer(int xu, Item[] items) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				// With items at indexes 3 and 7 and 500 xu the line is "OFFER 500 3,7"; with no
				// items it is "OFFER 500 -".
				b.append(b.length() == 0 ? "" : ",").append(items[i].index);
			}
		}
		send(new StringBuffer("OFFER ").append(xu).append(' ').append(b.length() == 0 ? "-" : b.toString()).toString());
	}

	public void confirmTrade() {
		send("CONFIRM");
	}

	public void cancelTrade() {
		send("CANCEL");
	}

	public void splitItem(int index, int amount) {
		send(new StringBuffer("SPLIT ").append(index).append(' ').append(amount).toString());
	}

	public void takeFromBox(int boxIndex) {
		send(new StringBuffer("TAKE ").append(boxIndex).toString());
	}

	public void sortBag() {
		send("SORT");
	}

	/** The reader: applies each line; when the server drops a connection that is still the current one, calls diss(). */
	public void run() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				apply(line);
			}
		} catch (IOException e) {
		}
		// The instance check stops a replaced connection from calling diss(); closed does the same
		// for a close made by the bot.
		if (instance == this && !closed) {
			App.task.diss();
		}
	}

	void apply(String line) {
		// String.split drops trailing empty fields, so "BAG 20" gives two fields and an empty
		// 20-slot bag.
		String[] f = line.split(" ");
		GameChar me = GameChar.mine;
		GameScreen g = GameScreen.instance;
		if (f[0].equals("MAP")) {
			MapInfo.kinds[num(f[1])] = f[2];
			// The name is everything after the third space: for "MAP 5 village Old Town" the
			// limit-4 split gives "Old Town".
			MapInfo.mapNames[num(f[1])] = line.split(" ", 4)[3];
		} else if (f[0].equals("ME")) {
			me.charId = num(f[1]);
			me.name = f[2];
			MapInfo.mapId = num(f[3]);
			MapInfo.zoneId = num(f[4]);
			me.x = num(f[5]);
			me.y = num(f[6]);
			me.hp = num(f[7]);
			me.xu = num(f[8]);
			// Marks that ME arrived; connect itself does not wait for it.
			ready = true;
		} else if (f[0].equals("BAG")) {
			me.bag = items(f, 2, num(f[1]));
			// Counted after the bag is replaced, so a waiter that sees the new count also sees the
			// new bag.
			BotUtil.bags++;
		} else if (f[0].equals("BOX")) {
			me.box = items(f, 2, num(f[1]));
		} else if (f[0].equals("CHAR")) {
			GameChar c = findChar(num(f[1]));
			if (c == null) {
				c = new GameChar();
				c.charId = num(f[1]);
				GameScreen.chars.addElement(c);
			}
			c.name = f[2];
			c.x = num(f[3]);
			c.y = num(f[4]);
		} else if (f[0].equals("GONE")) {
			GameScreen.chars.removeElement(findChar(num(f[1])));
		} else if (f[0].equals("PM")) {
			// The text is everything after the sender's name, inner spaces kept.
			App.task.processTradeCommand(f[1], line.split(" ", 3)[2]);
		} else if (f[0].equals("INVITE")) {
			App.task.requestTrade(f[2], num(f[1]));
		} else if (line.equals("TRADE OPEN")) {
			g.myTradeState = 0;
			g.partnerTradeState = 0;
			g.partnerXu = 0;
			GameScreen.partnerOffer = new Item[12];
			GameScreen.tradeOpen = true;
		} else if (f[0].equals("TRADE") && f[1].equals("LOCK")) {
			// TRADE LOCK xu items: the partner's xu, then a fresh 12-slot offer from field 3, then
			// state 1; TRADE DONE later sets 2.
			g.partnerXu = num(f[2]);
			GameScreen.partnerOffer = items(f, 3, 12);
			g.partnerTradeState = 1;
		} else if (line.equals("TRADE DONE")) {
			g.partnerTradeState = 2;
		} else if (line.equals("TRADE CANCEL")) {
			GameScreen.tradeOpen = false;
			// Unlike TRADE END, a cancel also raises the task's flag.
			TradeHandler.tradeCancelled = true;
		} else if (line.equals("TRADE END")) {
			GameScreen.tradeOpen = false;
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * Returns the first character with the id, or null.
	 */
	static GameChar findChar(int charId) {
		for (int i = 0; i < GameScreen.chars.size(); i++) {
			GameChar c = (GameChar) GameScreen.chars.elementAt(i);
			if (c.charId == charId) {
				return c;
			}
		}
		return null;
	}

	/** size slots holding the items f[from..], each "index,templateId,quantity,stackable,locked". */
	static Item[] items(String[] f, int from, int size) {
		// Each item lands at its own index, so an index at or past size throws, and unlisted slots
		// stay null.
		Item[] slots = new Item[size];
		for (int i = from; i < f.length; i++) {
			String[] v = f[i].split(",");
			Item it = new Item();
			it.index = num(v[0]);
			SaleItem s = SaleList.findById(num(v[1]));
			// A template known to the sale list is shared; otherwise a new one named "Item" plus
			// the id takes its stackable flag from field 3.
			it.template = s != null ? s.template : new ItemTemplate(num(v[1]), new StringBuffer("Item").append(v[1]).toString(), v[3].equals("1"));
			it.quantity = num(v[2]);
			it.locked = v[4].equals("1");
			slots[it.index] = it;
		}
		return slots;
	}
}
