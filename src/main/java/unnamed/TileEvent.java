package unnamed;

/**
 * TileEvent — one event zone of a scene: the tiles ({x,y} shorts) that
 * start it and the script rows run when the hero steps on one.
 */
public final class TileEvent {
	public Object[] tiles;
	public Object[] script;

	public TileEvent(Object[] tiles, Object[] script) {
		this.tiles = tiles;
		this.script = script;
	}
}
