package trade3;

/** The base of a bot task: the spot's map and zone, death and travel. */
public class AutoMode {

	public int mapId;

	public int zoneId;

	/** Called when the task takes its spot; the base keeps nothing. */
	public void resetOnMap() {
	}

	public void onDeath() {
		GameService.getInstance().send("REVIVE");
		vth1.Sleep(1000L);
	}

	/** Goes to the map and zone, then to x, y unless x is negative. */
	public void goToMap(int map, int zone, int x, int y) {
		GameService.getInstance().send(new StringBuffer("GOTO ").append(map).append(' ').append(zone).toString());
		vth1.Sleep(1000L);
		if (x >= 0) {
			GameChar.getMine().moveTo(x, y);
		}
	}
}
