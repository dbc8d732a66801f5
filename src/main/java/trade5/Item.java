package trade5;

/** One slot's item, read from the wire form index,templateId,quantity,stackable,locked. */
public final class Item {
	public int index;

	public ItemTemplate template;

	public int quantity;

	public boolean isLocked;

	public Item(final String wire) {
		final String[] f = wire.split(",");
		final int id = Integer.parseInt(f[1]);
		final ShopItem shopItem = ShopData.findById(id);
		index = Integer.parseInt(f[0]);
		template = shopItem != null ? shopItem.template : new ItemTemplate(id, "Item " + id, f[3].equals("1"));
		quantity = Integer.parseInt(f[2]);
		isLocked = f[4].equals("1");
	}

	/** Fills size slots with the items in f from index from on, each at its own index. */
	static Item[] slots(final String[] f, final int from, final int size) {
		final Item[] items = new Item[size];
		for (int i = from; i < f.length; i++) {
			final Item item = new Item(f[i]);
			items[item.index] = item;
		}
		return items;
	}
}
