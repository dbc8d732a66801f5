/*
 * Manages one line-based socket connection to the game server at a time. login opens the socket,
 * makes it the static instance, starts a daemon reader thread and blocks until that reader applies
 * the ME line; every sender goes through send, which also snapshots the BAG counter. The reader
 * splits each server line on spaces, updates the shared Player, GameData and GameScreen state, and
 * hands PM and INVITE lines to Main.task. When the stream ends or fails on a connection that is
 * still current and was not closed by the bot, it calls the task's diss().
 */
package trade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import trade.main.Main;

/** One connection to the game's server: sends the client lines, its reader applies the server's. */
public final class GameService implements Runnable {
   private static GameService instance;
   /** Counts the BAG lines applied, and their count when the last line was sent, for BotState.waitForUpdate. */
   static volatile int bags;
   static volatile int bagsAtSend;
   private Socket socket;
   private PrintWriter out;
   private BufferedReader in;
   private volatile boolean closed;
   private volatile boolean loggedIn;

   public static GameService getInstance() {
      return instance;
   }

   /** Connects, makes this the current connection, sends LOGIN and waits for ME. */
   public static void login(String host, int port, String account) {
      GameService service = new GameService();
      try {
         service.socket = new Socket(host, port);
         service.out = new PrintWriter(new OutputStreamWriter(service.socket.getOutputStream(), "UTF-8"), true);
         service.in = new BufferedReader(new InputStreamReader(service.socket.getInputStream(), "UTF-8"));
      } catch (IOException e) {
         // A failed connect ends login with an unchecked exception before the current instance is
         // replaced.
         throw new RuntimeException(e);
      }
      // Clears the zone's players before the new connection's CHAR lines arrive, so characters
      // from an earlier connection do not linger.
      GameScreen.players.removeAllElements();
      // Becomes current before the reader starts, so the reader's check in run finds itself
      // current.
      instance = service;
      Thread reader = new Thread(service, "reader");
      reader.setDaemon(true);
      reader.start();
      service.send("LOGIN " + account);
      // Waits with no time limit; if ME never arrives, login does not return.
      while (!service.loggedIn) {
         vth1.Sleep(50L);
      }
   }

   void send(String line) {
      // Records the BAG count at the moment of sending, the baseline waitForUpdate compares
      // against.
      bagsAtSend = bags;
      this.out.println(line);
   }

   void close() {
      this.closed = true;
      try {
         this.socket.close();
      } catch (IOException e) {
      }
   }

   public void acceptTradeInvite(int charId) {
      this.send("ACCEPT " + charId);
   }

   public void rejectTradeInvite() {
      this.send("REJECT");
   }

   public void sendPrivateMessage(String name, String text) {
      this.send("PM " + name + " " + text);
   }

   public void inviteTrade(int charId) {
      this.send("INVITE " + charId);
   }

   /** Offers the coins and the bag indexes of the items given. */
   public void offerTrade(int coins, Item[] items) {
      String indexes = "";
      for (int i = 0; i < items.length; ++i) {
         if (items[i] != null) {
            // With items at bag indexes 3 and 7 and 500 coins the line is "OFFER 500 3,7"; with no
            // items it is "OFFER 500 -".
            indexes += (indexes.equals("") ? "" : ",") + items[i].index;
         }
      }
      this.send("OFFER " + coins + " " + (indexes.equals("") ? "-" : indexes));
   }

   public void confirmTrade() {
      this.send("CONFIRM");
   }

   public void cancelTrade() {
      this.send("CANCEL");
   }

   public void splitItem(int index, int amount) {
      this.send("SPLIT " + index + " " + amount);
   }

   public void takeFromBox(int index) {
      this.send("TAKE " + index);
   }

   public void sortBag() {
      this.send("SORT");
   }

   public void chat(String text) {
      this.send("CHAT " + text);
   }

   /** Applies every server line; a drop of the current connection goes to the task's diss(). */
   public void run() {
      try {
         String line;
         while ((line = this.in.readLine()) != null) {
            this.apply(line, BotState.split(line, " "));
         }
      } catch (IOException e) {
      }
      // The instance check stops an older connection, replaced by a later login, from calling
      // diss(); closed does the same for a close made by the bot.
      if (instance == this && !this.closed) {
         Main.task.diss();
      }
   }

   private void apply(String line, String[] f) {
      GameScreen screen = GameScreen.getInstance();
      Player me = Player.getMe();
      if (f[0].equals("MAP")) {
         // The id indexes 256-slot arrays, so ids outside 0 to 255 throw.
         int id = Integer.parseInt(f[1]);
         GameData.kinds[id] = f[2];
         GameData.mapNames[id] = rest(line, 3);
      } else if (f[0].equals("ME")) {
         me.id = Integer.parseInt(f[1]);
         me.name = f[2];
         GameData.mapId = Integer.parseInt(f[3]);
         GameData.zoneId = Integer.parseInt(f[4]);
         me.x = Integer.parseInt(f[5]);
         me.y = Integer.parseInt(f[6]);
         me.hp = Integer.parseInt(f[7]);
         me.coins = Integer.parseInt(f[8]);
         // Releases the login loop waiting for this connection.
         this.loggedIn = true;
      } else if (f[0].equals("BAG")) {
         me.bag = items(f, 2, Integer.parseInt(f[1]));
         // Counted after the bag is replaced, so a waiter that sees the new count also sees the
         // new bag.
         ++bags;
      } else if (f[0].equals("BOX")) {
         me.box = items(f, 2, Integer.parseInt(f[1]));
      } else if (f[0].equals("CHAR") || f[0].equals("GONE")) {
         Player player = null;
         for (int i = 0; i < GameScreen.players.size(); ++i) {
            // Scans the whole list and keeps the last match; for an id not in the list player
            // stays null.
            if (((Player) GameScreen.players.elementAt(i)).id == Integer.parseInt(f[1])) {
               player = (Player) GameScreen.players.elementAt(i);
            }
         }
         if (f[0].equals("GONE")) {
            GameScreen.players.removeElement(player);
            return;
         }
         // A CHAR for an unseen id adds a new Player; a known id is updated in place.
         if (player == null) {
            player = new Player();
            player.id = Integer.parseInt(f[1]);
            GameScreen.players.addElement(player);
         }
         player.name = f[2];
         player.x = Integer.parseInt(f[3]);
         player.y = Integer.parseInt(f[4]);
      } else if (f[0].equals("PM")) {
         Main.task.processTradeCommand(f[1], rest(line, 2));
      } else if (f[0].equals("INVITE")) {
         Main.task.startTrade(f[2], Integer.parseInt(f[1]));
      } else if (line.equals("TRADE OPEN")) {
         // Resets both trade states and the partner's coins and items before raising the flag, so
         // code that sees isTrading finds a fresh window.
         screen.myTradeState = 0;
         screen.partnerTradeState = 0;
         screen.partnerTradeCoins = 0;
         GameScreen.partnerTradeItems = new Item[12];
         GameScreen.isTrading = true;
      } else if (line.startsWith("TRADE LOCK ")) {
         // TRADE LOCK coins items: the partner's items start at field 3 in a fresh 12-slot array,
         // and state 1 marks the lock; TRADE DONE later sets 2.
         screen.partnerTradeCoins = Integer.parseInt(f[2]);
         GameScreen.partnerTradeItems = items(f, 3, 12);
         screen.partnerTradeState = 1;
      } else if (line.equals("TRADE DONE")) {
         screen.partnerTradeState = 2;
      } else if (line.equals("TRADE CANCEL")) {
         GameScreen.isTrading = false;
         // Unlike TRADE END, a cancel also raises the task's flag.
         TradeHandler.cancelled = true;
      } else if (line.equals("TRADE END")) {
         GameScreen.isTrading = false;
      }
   }

   /** The text field: the line after its first n fields. */
   private static String rest(String line, int n) {
      // Skips n spaces; for "PM bob hi there" with n 2, start moves to 3 then 7 and the result is
      // "hi there".
      int start = 0;
      for (int i = 0; i < n; ++i) {
         start = line.indexOf(' ', start) + 1;
      }
      return line.substring(start);
   }

   /** size slots, each item of f from the field first on at its index. */
   private static Item[] items(String[] f, int first, int size) {
      // Each field is index,templateId,quantity,stackable,locked and lands at its own index, so an
      // index at or past size throws, and unlisted slots stay null.
      Item[] slots = new Item[size];
      for (int i = first; i < f.length; ++i) {
         String[] v = BotState.split(f[i], ",");
         Item item = new Item();
         item.index = Integer.parseInt(v[0]);
         int id = Integer.parseInt(v[1]);
         ShopItem shopItem = Shop.findById(id);
         // A template known to the shop list is shared; otherwise a new one named "Item" plus the
         // id takes its stackable flag from field 3.
         item.template = shopItem != null ? shopItem.template : new ItemTemplate(id, "Item" + id, v[3].equals("1"));
         item.quantity = Integer.parseInt(v[2]);
         item.isLocked = v[4].equals("1");
         slots[item.index] = item;
      }
      return slots;
   }
}
