package trade5;

/** The base of a bot task: the map and zone it keeps to. */
public abstract class AutoTask {
	public int mapId;

	public int zoneId;

	/** The base keeps nothing else to reset. */
	public void resetState() {
	}

	public final void handleDeath() {
		GameService.getInstance().send("REVIVE");
	}

	/** Goes to map m, zone z; x, y of -1 keep where the map is entered. */
	public final void moveToMap(final int m, final int z, final int x, final int y) {
		GameService.getInstance().send("GOTO " + m + " " + z);
	}
}
