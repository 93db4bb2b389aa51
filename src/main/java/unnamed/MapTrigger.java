package unnamed;

/**
 * MapTrigger — places actors on the tile map and checks whether a tile
 * can be entered. The hooks do nothing by default and are meant to be
 * overridden.
 */
public class MapTrigger {

	public GameMain owner;

	/** Id of the actor on the last blocking tile found by {@link #canMoveTo} (negative for a wall). */
	public int blockerId;

	public boolean triggered;

	public MapTrigger(GameMain owner) {
		this.owner = owner;
	}

	// -----------------------------------------------------------------
	// Snap the actor to the tile under its position, reset its movement
	// state and mark that tile with its kind, saving the old value.
	// -----------------------------------------------------------------
	public boolean placeAt(Actor actor) {
		// Tiles are 16 px square, so pixel 40 falls in tile 2.
		actor.tileX = (short) (actor.pixelX / 16);
		actor.tileY = (short) (actor.pixelY / 16);
		actor.col = actor.tileX;
		actor.row = actor.tileY;
		actor.startX = actor.tileX;
		actor.startY = actor.tileY;
		actor.moving = false;
		actor.endEnter = -1;
		// The tile byte is kept in underTile before being overwritten with the actor mark.
		actor.underTile = (short) actor.tiles[actor.row * actor.mapWidth + actor.col];
		// Actors are marked as id + 10, which canMoveTo reverses; id 3 writes 13.
		actor.tiles[actor.row * actor.mapWidth + actor.col] = (byte) (actor.id + 10);
		// Always returns false.
		return false;
	}

	// -----------------------------------------------------------------
	// Can the actor move to (x, y)? Out-of-bounds tiles block. Inside
	// the map everything is free when collision is ignored; otherwise
	// tiles of value 7 or more block and record the blocker's id (value - 10).
	// -----------------------------------------------------------------
	public final boolean canMoveTo(Actor actor, int x, int y) {
		// Bounds are checked before indexing. Out of bounds returns false without changing
		// blockerId.
		if (x >= 0 && x < actor.mapWidth && y >= 0 && y < actor.mapHeight) {
			// With collision ignored, the tile is not read and blockerId stays unchanged.
			if (actor.ignoreCollision) {
				return true;
			}
			int index = y * actor.mapWidth + x;
			// Values 7 to 9 also block, giving blockerId -3 to -1.
			if (actor.tiles[index] >= 7) {
				this.blockerId = actor.tiles[index] - 10;
				return false;
			}
			return true;
		}
		return false;
	}

	// -----------------------------------------------------------------
	// Hook for subclasses; does nothing by default.
	// -----------------------------------------------------------------
	public void onUpdate(Actor actor) {}

	// -----------------------------------------------------------------
	// Hook for subclasses; returns false by default.
	// -----------------------------------------------------------------
	public boolean canEnter(Actor actor, int actorId) {
		return false;
	}

	// -----------------------------------------------------------------
	// Hook for subclasses; does nothing by default.
	// -----------------------------------------------------------------
	public void onLeave(Actor actor) {}
}
