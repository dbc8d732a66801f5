package trade3;

/** A character: the bot's own (getMine) or another player in the zone. */
public class GameChar {

	static GameChar mine = new GameChar();

	public static boolean autoRelogin;

	public int charId;

	public String name;

	public int x;

	public int y;

	public int hp;

	public int xu;

	public Item[] bag = new Item[0];

	/** null while the box is unknown. */
	public Item[] box;

	public static GameChar getMine() {
		return mine;
	}

	public Item findInBag(int templateId) {
		return find(bag, templateId);
	}

	/** The first box item of the template, or null. */
	public Item findBoxItem(int templateId) {
		return find(box, templateId);
	}

	static Item find(Item[] items, int templateId) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].template.id == templateId) {
				return items[i];
			}
		}
		return null;
	}

	public int countInBag(int templateId) {
		int n = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] != null && bag[i].template.id == templateId) {
				n += bag[i].quantity;
			}
		}
		return n;
	}

	public int getBagSpace() {
		int n = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == null) {
				n++;
			}
		}
		return n;
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		GameService.getInstance().send(new StringBuffer("MOVE ").append(x).append(' ').append(y).toString());
	}
}
