/*
 * Holds an item kind's id, display name and whether it stacks, shared by items built from shop.txt
 * and from server lines.
 */
package trade;

public final class ItemTemplate {
   public int id;
   public String name;
   public boolean isStackable;

   public ItemTemplate(int id, String name, boolean isStackable) {
      this.id = id;
      this.name = name;
      this.isStackable = isStackable;
   }
}
