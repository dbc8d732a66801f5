package trade;

/** The base of a bot task: the spot's map and zone, death and travel. */
public abstract class BotTask {
   public int targetMap;
   public int targetZone;

   /** Nothing is kept in the base to reset. */
   public void resetState() {
   }

   public void handleDeath() {
      GameService.getInstance().send("REVIVE");
      vth1.Sleep(1000L);
   }

   /** Goes to the map and zone, then to x, y unless x is negative. */
   public void goToZone(int map, int zone, int x, int y) {
      GameService.getInstance().send("GOTO " + map + " " + zone);
      vth1.Sleep(1000L);
      if (x >= 0) {
         Player.getMe().moveTo(x, y);
      }
   }
}
