package trade5;

import java.util.Vector;

/** What the screen shows: the players in the map and the trade window. */
public final class GameScreen {
	private static final GameScreen instance = new GameScreen();

	public static volatile boolean isTrading;

	public static Vector charsInMap = new Vector();

	public static volatile Item[] myTradeItems = new Item[12], partnerTradeItems = new Item[12];

	public volatile int myTradeXu, myTradeState, partnerTradeXu, partnerTradeState;

	public static GameScreen getInstance() {
		return instance;
	}

	/** Action 5 opens the box. */
	public final void doAction(final int action, final int a, final int b) {
		if (action == 5) {
			GameService.getInstance().send("BOX");
		}
	}
}
