package trade3;

/** One item in a bag, box or trade slot. */
public class Item {

	public int index;

	public ItemTemplate template;

	public int quantity;

	public boolean locked;
}
