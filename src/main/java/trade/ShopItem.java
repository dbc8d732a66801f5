package trade;

/** One line of shop.txt; prices are thousands of xu per unit items. */
public final class ShopItem {
   public ItemTemplate template;
   public int sellPrice;
   public int sellUnit;
   public int buyPrice;
   public int buyUnit;
   public int maxBuy;

   public boolean canSell() {
      return this.sellPrice > 0;
   }

   public boolean canBuy() {
      return this.buyPrice > 0;
   }

   /** How many the own bag holds. */
   public int getStock() {
      return Player.getMe().countItem(this.template.id);
   }
}
