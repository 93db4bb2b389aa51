package unnamed;

/** BattleConst — battle timing. */
public final class BattleConst {
	/** Frames the script waits when a fight starts. */
	public static int introDelay = 5;
}
