package trade5;

/** One line of shop.txt: prices are thousands of xu per unit items. */
public final class ShopItem {
	public ItemTemplate template;

	public int sellPrice;

	public int sellUnit;

	public int buyPrice;

	public int buyUnit;

	public int maxBuy;

	public final boolean isForSale() {
		return sellPrice > 0;
	}

	public final boolean isWanted() {
		return buyPrice > 0;
	}

	/** How many the own bag holds. */
	public final int getStock() {
		return GameChar.getMyChar().countBagItem(template.id);
	}
}
