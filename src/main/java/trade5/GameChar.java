package trade5;

/** A character: the bot's own (getMyChar) or another player in the map. */
public final class GameChar {
	public static boolean autoLogin;

	private static final GameChar myChar = new GameChar();

	public int charId;

	public String name;

	public volatile int x, y, hp, xu;

	/** The bag; the box stays null until the server has sent it. */
	public volatile Item[] bagItems = new Item[0], boxItems;

	public static GameChar getMyChar() {
		return myChar;
	}

	public final Item findBagItem(final int id) {
		return find(bagItems, id);
	}

	public final Item findBoxItem(final int id) {
		return find(boxItems, id);
	}

	/** Total quantity of the template in the bag. */
	public final int countBagItem(final int id) {
		final Item[] bag = bagItems;
		int count = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] != null && bag[i].template.id == id) {
				count += bag[i].quantity;
			}
		}
		return count;
	}

	public final int getFreeBagSlots() {
		final Item[] bag = bagItems;
		int free = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == null) {
				free++;
			}
		}
		return free;
	}

	public final void moveTo(final int x, final int y) {
		this.x = x;
		this.y = y;
		GameService.getInstance().send("MOVE " + x + " " + y);
	}

	private static Item find(final Item[] items, final int id) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].template.id == id) {
				return items[i];
			}
		}
		return null;
	}
}
