package trade5;

import java.util.Vector;

/** The shop list from shop.txt and the lines built from it. */
public final class ShopData {
	public static Vector items = new Vector();

	public static int selectedIndex = -1;

	public static boolean buying;

	/** Reads shop.txt: templateId name stackable sellPrice sellUnit buyPrice buyUnit maxBuy. */
	public static void load() {
		items = new Vector();
		final Vector lines = BotUtil.readLines("shop.txt");
		for (int i = 0; i < lines.size(); i++) {
			final String[] f = ((String) lines.elementAt(i)).trim().split(" ");
			final ShopItem shopItem = new ShopItem();
			shopItem.template = new ItemTemplate(Integer.parseInt(f[0]), f[1], f[2].equals("1"));
			shopItem.sellPrice = Integer.parseInt(f[3]);
			shopItem.sellUnit = Integer.parseInt(f[4]);
			shopItem.buyPrice = Integer.parseInt(f[5]);
			shopItem.buyUnit = Integer.parseInt(f[6]);
			shopItem.maxBuy = Integer.parseInt(f[7]);
			items.addElement(shopItem);
		}
	}

	public static boolean isBuying() {
		return buying;
	}

	/** The item whose name is the code typed, any case. */
	public static ShopItem findByName(final String name) {
		for (int i = 0; i < items.size(); i++) {
			final ShopItem shopItem = (ShopItem) items.elementAt(i);
			if (shopItem.template.name.equalsIgnoreCase(name)) {
				return shopItem;
			}
		}
		return null;
	}

	public static ShopItem findById(final int id) {
		for (int i = 0; i < items.size(); i++) {
			final ShopItem shopItem = (ShopItem) items.elementAt(i);
			if (shopItem.template.id == id) {
				return shopItem;
			}
		}
		return null;
	}

	/** Ends the intro: whispers one line an item with its prices. */
	public static void finishIntro(final String name) {
		for (int i = 0; i < items.size(); i++) {
			final ShopItem s = (ShopItem) items.elementAt(i);
			BotUtil.sendMessage(name, s.template.name + ": bán " + price(s.sellPrice, s.sellUnit) + ", mua "
					+ price(s.buyPrice, s.buyUnit));
		}
	}

	/** One chat line of what the bot sells (in buy mode: buys) with prices; "" when nothing. */
	public static String getAdText() {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			final ShopItem s = (ShopItem) items.elementAt(i);
			if (buying ? s.isWanted() : s.isForSale()) {
				sb.append(sb.length() == 0 ? buying ? "Mua " : "Bán " : ", ").append(s.template.name).append(' ')
						.append(buying ? price(s.buyPrice, s.buyUnit) : price(s.sellPrice, s.sellUnit));
			}
		}
		return sb.toString();
	}

	private static String price(final int price, final int unit) {
		return price == 0 ? "không" : price + "k/" + unit;
	}
}
