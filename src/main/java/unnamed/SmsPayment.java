package unnamed;

import com.npc.lib.SMSLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * SmsPayment — wraps SMSLib.
 *
 * {@link #startPay} sets payPending and hands the purchase to the
 * library. While SMSLib.inPay() is true, {@link #updatePay} forwards the
 * pressed key to the library and {@link #paintPay} lets it draw. Once the
 * library is done, the result code is read and the owner is notified.
 */
public final class SmsPayment {

	private static boolean payPending = false;

	private static int payResult = 0;

	public static boolean inPayment = false;

	public static int payAmount = 0;

	private static GameMain owner = null;

	// -----------------------------------------------------------------
	// Library wrapper
	// -----------------------------------------------------------------

	/**
	 * Init the payment library with the game's strings and layout.
	 * Called once at start-up.
	 */
	public static void initSms(MIDlet midlet) {
		// Three init layouts: one token under keyRepeat, four values under showHints, otherwise
		// title, count, version and four strings per group.
		if (GameData.keyRepeat) {
			String token = String
					.valueOf(GameData.bannerText);
			SMSLib.init(midlet, new String[] { token },
					Screen.screenWidth, Screen.screenHeight,
					Screen.fontSpacing, Screen.lineHeight,
					Screen.isLandscape);
		}
		else if (GameData.showHints) {
			SMSLib.init(midlet, new String[] {
					String.valueOf(GameData.offsetX),
					String.valueOf(GameData.offsetY),
					String.valueOf(GameData.scale),
					String.valueOf(60000) },
					Screen.screenWidth, Screen.screenHeight,
					Screen.fontSpacing, Screen.lineHeight,
					Screen.isLandscape);
		}
		else {
			// Example: groupCount 2 gives 11 entries, three header strings and then groups at 3 to
			// 6 and 7 to 10.
			String[] params = new String[GameData.groupCount * 4 + 3];
			params[0] = GameData.appTitle;
			params[1] = String.valueOf(GameData.groupCount);
			params[2] = GameData.version;
			for (int i = 0; i < GameData.groupCount; i++) {
				int base = i * 4 + 3;
				params[base] = GameData.groupLabels[i];
				params[base + 1] = GameData.groupKeys[i];
				params[base + 2] = String
						.valueOf(GameData.groupIds[i]);
				params[base + 3] = GameData.groupFlags[i] ? "1" : "0";
			}
			SMSLib.init(midlet, params, Screen.screenWidth,
					Screen.screenHeight, Screen.fontSpacing,
					Screen.lineHeight, Screen.isLandscape);
		}
	}

	/**
	 * Attach the script engine that is notified when a payment ends.
	 */
	public static void setOwner(GameMain o) {
		owner = o;
	}

	public static boolean isPurchased() {
		// Result codes 1 and 3 both count as purchased.
		if (payResult == 1 || payResult == 3)
			return true;
		return false;
	}

	// -----------------------------------------------------------------
	// Query
	// -----------------------------------------------------------------

	public static boolean isInPay() {
		return SMSLib.inPay();
	}

	// -----------------------------------------------------------------
	// Update — call every frame. While the library is active, forwards
	// the key to it and returns true. After a startPay() call has
	// finished, reads the result code and notifies the owner.
	// -----------------------------------------------------------------

	public static boolean updatePay() {
		if (SMSLib.inPay()) {
			// Only the first pressed key is passed each frame. Keys are cleared afterwards, so the
			// game never sees them.
			byte key = KeyInput.firstPressedKey();
			SMSLib.input(key);
			SMSLib.update();
			KeyInput.clearKeys();
			return true;
		}
		// The result is read once, on the first update after the library leaves payment. setOwner
		// must have been called before a started payment finishes.
		if (payPending) {
			payPending = false;
			payResult = SMSLib.paycode();
			owner.handlePayment(true);
		}
		return false;
	}

	// -----------------------------------------------------------------
	// Paint — returns true if the payment view was drawn.
	// -----------------------------------------------------------------

	public static boolean paintPay(Graphics g) {
		if (SMSLib.inPay()) {
			SMSLib.paint(g);
			return true;
		}
		return false;
	}

	// -----------------------------------------------------------------
	// Start a purchase. The amount is rounded down to whole units of
	// GameData.exExtra, with at least one unit.
	// -----------------------------------------------------------------

	public static void startPay(boolean inPay, int amount, int code,
			boolean arg4) {
		// Set before the library call, so the next updatePay after the library finishes reports
		// the result.
		payPending = true;
		payResult = 0;
		inPayment = inPay;
		// Example: exExtra 100 turns 250 into 200 and 50 into 100. exExtra must not be zero.
		int units = amount / GameData.exExtra;
		payAmount = (units > 0 ? units : 1) * GameData.exExtra;
		SMSLib.prePay(payAmount, code,
				false);
		SMSLib.pay();
	}

	/**
	 * Mark the result as purchased so that subsequent calls to
	 * {@link #isPurchased()} return true.
	 */
	public static void markPaid(boolean state) {
		// The argument is not read; the result is always set to 1.
		payResult = 1;
	}
}
