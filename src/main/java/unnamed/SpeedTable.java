package unnamed;

/**
 * SpeedTable — sprite speeds. speedValues: pixels moved per frame (each
 * divides a 16-pixel tile); speedSteps: frames per animation frame.
 * classNames: optional platform classes probed at start-up.
 */
public final class SpeedTable {
	public static byte[] speedValues = { 1, 2, 4, 8 };

	public static byte[] speedSteps = { 2, 3, 4, 6 };

	public static String[] classNames = {};
}
