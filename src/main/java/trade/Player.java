package trade;

/** A character: the bot's own (getMe) or another player in the zone. */
public final class Player {
   private static final Player me = new Player();
   public static boolean autoLogin;
   public int id;
   public String name;
   public int x;
   public int y;
   public int hp;
   public int coins;
   public Item[] bag = new Item[0];
   public Item[] box;

   public static Player getMe() {
      return me;
   }

   /** The first bag item of the template, or null. */
   public Item findItem(int templateId) {
      return find(this.bag, templateId);
   }

   /** The first box item of the template, or null. */
   public Item findBoxItem(int templateId) {
      return find(this.box, templateId);
   }

   private static Item find(Item[] items, int templateId) {
      for (int i = 0; i < items.length; ++i) {
         if (items[i] != null && items[i].template.id == templateId) {
            return items[i];
         }
      }
      return null;
   }

   /** How many of the template the bag holds. */
   public int countItem(int templateId) {
      int count = 0;
      for (int i = 0; i < this.bag.length; ++i) {
         if (this.bag[i] != null && this.bag[i].template.id == templateId) {
            count += this.bag[i].quantity;
         }
      }
      return count;
   }

   public int getFreeSlotCount() {
      int count = 0;
      for (int i = 0; i < this.bag.length; ++i) {
         if (this.bag[i] == null) {
            ++count;
         }
      }
      return count;
   }

   public void moveTo(int x, int y) {
      GameService.getInstance().send("MOVE " + x + " " + y);
      this.x = x;
      this.y = y;
   }
}
