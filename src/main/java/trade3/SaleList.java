/*
 * Holds the shop parsed from shop.txt in a static Vector and answers lookups by typed code or
 * template id, while sendInfo and buildAdText turn it into whispered lines and one advert line.
 * load has to run first: it replaces items and sets buyMode, and buyMode alone decides whether the
 * advert lists buy or sell prices.
 */
package trade3;

import java.util.Vector;

/** The shop from shop.txt. */
public class SaleList {

	public static Vector items = new Vector();

	public static int selectedIndex = -1;

	static boolean buyMode;

	public static boolean isBuyMode() {
		return buyMode;
	}

	/** Reads shop.txt: templateId name stackable sellPrice sellUnit buyPrice buyUnit maxBuy. */
	public static void load(boolean buy) {
		buyMode = buy;
		items = new Vector();
		Vector lines = vth1.read("shop.txt");
		for (int i = 0; i < lines.size(); i++) {
			// Trimming and splitting on runs of spaces lets columns be padded, but a blank line or
			// one with fewer than eight fields throws, leaving items filled only up to that line.
			String[] f = ((String) lines.elementAt(i)).trim().split(" +");
			SaleItem s = new SaleItem();
			s.template = new ItemTemplate(Integer.parseInt(f[0]), f[1], f[2].equals("1"));
			s.sellPrice = Integer.parseInt(f[3]);
			s.sellUnit = Integer.parseInt(f[4]);
			s.buyPrice = Integer.parseInt(f[5]);
			s.buyUnit = Integer.parseInt(f[6]);
			s.buyLimit = Integer.parseInt(f[7]);
			items.addElement(s);
		}
	}

	public static SaleItem findByCode(String code) {
		for (int i = 0; i < items.size(); i++) {
			SaleItem s = (SaleItem) items.elementAt(i);
			// The first match wins, so of two lines with the same name only the earlier is ever
			// found.
			if (s.template.name.equalsIgnoreCase(code)) {
				return s;
			}
		}
		return null;
	}

	public static SaleItem findById(int id) {
		for (int i = 0; i < items.size(); i++) {
			SaleItem s = (SaleItem) items.elementAt(i);
			if (s.template.id == id) {
				return s;
			}
		}
		return null;
	}

	/** Whispers one line an item with its prices, e.g. "Da: bán 5k/10 mua 3k/10". */
	public static void sendInfo(String name) {
		for (int i = 0; i < items.size(); i++) {
			SaleItem s = (SaleItem) items.elementAt(i);
			StringBuffer b = new StringBuffer(s.template.name).append(':');
			if (s.canSell()) {
				b.append(" b\u00e1n ").append(s.sellPrice).append("k/").append(s.sellUnit);
			}
			if (s.canBuy()) {
				b.append(" mua ").append(s.buyPrice).append("k/").append(s.buyUnit);
			}
			BotUtil.whisper(name, b.toString());
		}
	}

	/** One chat line of what the shop sells (in buy mode: buys) with prices, "" when nothing. */
	public static String buildAdText() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			SaleItem s = (SaleItem) items.elementAt(i);
			if (buyMode ? s.canBuy() : s.canSell()) {
				// The first item listed gets the "Bán " or "Mua " prefix and later ones a comma,
				// e.g. selling Da at 5/10 and Ao at 15/1 gives "Bán Da 5k/10, Ao 15k/1".
				b.append(b.length() == 0 ? (buyMode ? "Mua " : "B\u00e1n ") : ", ").append(s.template.name).append(' ')
						.append(buyMode ? s.buyPrice : s.sellPrice).append("k/").append(buyMode ? s.buyUnit : s.sellUnit);
			}
		}
		return b.toString();
	}
}
