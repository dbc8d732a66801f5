/*
 * Holds the bot's kept account and recorded spot in static fields, and gives helpers that split
 * protocol text and send through the current GameService connection. The two wait methods poll
 * state written by the connection's reader thread, sleeping between checks until a time limit
 * passes: waitForUpdate compares the BAG counter with its value at the last send, and waitForTrade
 * polls the trade flag.
 */
package trade;

import java.util.Vector;

/** The kept account and spot, and the waits on the server. */
public final class BotState {
   public static String session;
   public static String str;
   public static boolean alovth;
   public static int map;
   public static int khu;
   public static int xvt;
   public static int yvt;

   /** Splits on sep, keeping empty parts. */
   public static String[] split(String text, String sep) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      // Example: split("a,,b", ",") finds separators at 1 and 2, adding "a" then "", and the tail
      // "b" is added after the loop, giving three parts.
      while ((end = text.indexOf(sep, start)) >= 0) {
         parts.addElement(text.substring(start, end));
         start = end + sep.length();
      }
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   public static void reply(String name, String text) {
      GameService.getInstance().sendPrivateMessage(name, text);
   }

   public static void closeConnection() {
      GameService.getInstance().close();
   }

   /** Waits at most 3 s for a BAG after the last line sent. */
   public static void waitForUpdate() {
      // Reads the send-time count once, so any BAG applied after that send ends the wait; with no
      // BAG it returns silently after 3000 ms.
      int seen = GameService.bagsAtSend;
      long start = System.currentTimeMillis();
      while (seen == GameService.bags && System.currentTimeMillis() - start < 3000L) {
         vth1.Sleep(50L);
      }
   }

   public static boolean waitForTrade(long ms) {
      long start = System.currentTimeMillis();
      while (!GameScreen.isTrading && System.currentTimeMillis() - start < ms) {
         vth1.Sleep(100L);
      }
      // Reads the flag again after the loop, so a trade opening on the last check still counts as
      // true.
      return GameScreen.isTrading;
   }

   public static void refreshBag() {
      GameService.getInstance().send("BAG");
   }
}
