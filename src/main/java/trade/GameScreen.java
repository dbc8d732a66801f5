/*
 * Holds zone and trade-window state that the GameService reader thread writes and task code reads:
 * the volatile trade flag and fields follow TRADE lines, and players follows CHAR and GONE lines.
 */
package trade;

import java.util.Vector;

/** The zone's players and the trade window. */
public final class GameScreen {
   private static final GameScreen instance = new GameScreen();
   public static volatile boolean isTrading;
   public static Vector players = new Vector();
   public static Item[] myTradeItems = new Item[12];
   public static Item[] partnerTradeItems = new Item[12];
   public volatile int myTradeCoins;
   public volatile int myTradeState;
   public volatile int partnerTradeCoins;
   public volatile int partnerTradeState;

   public static GameScreen getInstance() {
      return instance;
   }

   /** Action 5 opens the box. */
   public void doAction(int action, int a, int b) {
      if (action == 5) {
         GameService.getInstance().send("BOX");
      }
   }
}
