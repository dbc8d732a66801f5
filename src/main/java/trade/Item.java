package trade;

/** One item in a bag, box or trade slot. */
public final class Item {
   public int index;
   public ItemTemplate template;
   public int quantity;
   public boolean isLocked;
}
