package trade3;

/** One line of shop.txt; prices are thousands of xu per unit items, 0 when not sold or bought. */
public class SaleItem {

	public ItemTemplate template;

	public int sellPrice;

	public int sellUnit;

	public int buyPrice;

	public int buyUnit;

	public int buyLimit;

	public boolean canSell() {
		return sellPrice > 0;
	}

	public boolean canBuy() {
		return buyPrice > 0;
	}

	/** How many the own bag holds. */
	public int getStock() {
		return GameChar.getMine().countInBag(template.id);
	}
}
