/*
 * Loads the shop list from shop.txt into static ShopItem entries and formats it for players. Each
 * line's space-separated fields give template id, name, stackable flag, then sell price and unit,
 * buy price and unit, and a buy limit. Lookups scan the list in file order, and the text helpers
 * pick sell or buy prices by the mode set at load; GameService reuses these templates for ids the
 * list knows.
 */
package trade;

import java.util.Vector;

/** The shop list (shop.txt) and the bot's mode. */
public final class Shop {
   public static Vector items = new Vector();
   public static int selectedIndex = -1;
   private static boolean buyMode;

   /** Reads shop.txt from the data folder. */
   public static void load(boolean buy) {
      buyMode = buy;
      // Replaced rather than appended, so a reload drops earlier entries.
      items = new Vector();
      Vector lines = vth1.read("shop.txt");
      for (int i = 0; i < lines.size(); ++i) {
         // Lines are trimmed and split on single spaces, and each needs at least eight fields,
         // with numbers where they are parsed.
         String[] f = BotState.split(((String) lines.elementAt(i)).trim(), " ");
         ShopItem item = new ShopItem();
         item.template = new ItemTemplate(Integer.parseInt(f[0]), f[1], f[2].equals("1"));
         item.sellPrice = Integer.parseInt(f[3]);
         item.sellUnit = Integer.parseInt(f[4]);
         item.buyPrice = Integer.parseInt(f[5]);
         item.buyUnit = Integer.parseInt(f[6]);
         item.maxBuy = Integer.parseInt(f[7]);
         items.addElement(item);
      }
   }

   public static boolean isBuyMode() {
      return buyMode;
   }

   /** The item whose name is the code typed, any case. */
   public static ShopItem findByName(String name) {
      for (int i = 0; i < items.size(); ++i) {
         ShopItem item = (ShopItem) items.elementAt(i);
         if (item.template.name.equalsIgnoreCase(name)) {
            return item;
         }
      }
      return null;
   }

   public static ShopItem findById(int id) {
      for (int i = 0; i < items.size(); ++i) {
         ShopItem item = (ShopItem) items.elementAt(i);
         if (item.template.id == id) {
            return item;
         }
      }
      return null;
   }

   /** Whispers one line an item with its prices. */
   public static void sendPriceList(String name) {
      for (int i = 0; i < items.size(); ++i) {
         ShopItem item = (ShopItem) items.elementAt(i);
         String line = item.template.name + ":";
         // A price of zero or less leaves that side out; an item with neither gives only its name
         // and a colon.
         if (item.canSell()) {
            line += " b\u00e1n " + item.sellPrice + "k/" + item.sellUnit;
         }
         if (item.canBuy()) {
            line += " mua " + item.buyPrice + "k/" + item.buyUnit;
         }
         GameService.getInstance().sendPrivateMessage(name, line);
         // One whisper per item, with a 105 ms pause after each.
         vth1.Sleep(105L);
      }
   }

   /** One chat line of what the bot sells (in buy mode: buys), "" when nothing. */
   public static String getAdvert() {
      String text = "";
      for (int i = 0; i < items.size(); ++i) {
         ShopItem item = (ShopItem) items.elementAt(i);
         // Example in sell mode: items A at 50k/1 and B at 20k/10 build "A 50k/1, B 20k/10", and
         // the return adds the sell prefix.
         if (buyMode ? item.canBuy() : item.canSell()) {
            text += (text.equals("") ? "" : ", ") + item.template.name + " "
                  + (buyMode ? item.buyPrice + "k/" + item.buyUnit : item.sellPrice + "k/" + item.sellUnit);
         }
      }
      // When no item qualifies the result is "", with no prefix.
      return text.equals("") ? "" : (buyMode ? "Mua " : "B\u00e1n ") + text;
   }
}
