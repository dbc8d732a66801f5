package trade3;

import java.util.Vector;

/** The players in the zone and the trade window. */
public class GameScreen {

	static GameScreen instance = new GameScreen();

	public static volatile boolean tradeOpen;

	public static Vector chars = new Vector();

	public static Item[] myOffer = new Item[12];

	public static Item[] partnerOffer = new Item[12];

	public int myXu;

	public volatile int partnerXu;

	public int myTradeState;

	public volatile int partnerTradeState;

	public static GameScreen getInstance() {
		return instance;
	}

	/** Action 5 opens the box; the server answers with BOX. */
	public void doAction(int action, int a, int b) {
		if (action == 5) {
			GameService.getInstance().send("BOX");
		}
	}
}
