/*
 * Tracks twelve logical key states fed by raw key codes and by touch hotspots. setKey maps a key
 * code to a slot by testing Screen's hint codes and digit groups in a fixed priority order.
 * onPointer turns a touch into a key code through Screen.rules and passes it to setKey. Other code
 * reads the states through isKeyDown or firstPressedKey, and clearKeys resets them. drawTouch
 * loads the touch overlay image once and then reuses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyInput {
	private static boolean[] keyStates = new boolean[12];
	private static Image touchImage = null;
	private static boolean touchEnabled = true;

	/**
	 * The first matching test wins, so a code found in several groups goes to the earliest slot
	 * checked. Codes equal to activeSlot or inactiveSlot also set slot 0 or 1 as well as slot 6 or
	 * 7. Unmatched codes change nothing, and slot 11 is never set here.
	 */
	public static void setKey(boolean pressed, int keyCode) {
		int slot = -1;
		if (!matchKeys(2, keyCode) && keyCode != Screen.hintA) {
			if (keyCode != Screen.hintB && !matchKeys(8, keyCode)) {
				if (keyCode != Screen.hintC && !matchKeys(4, keyCode)) {
					if (keyCode != Screen.hintD && !matchKeys(6, keyCode)) {
						if (keyCode != Screen.activeSlot && !matchKeys(Screen.activeStep, keyCode) && !matchKeys(5, keyCode) && keyCode != Screen.hintE) {
							if (keyCode != Screen.inactiveSlot && !matchKeys(Screen.inactiveStep, keyCode)) {
								if (matchKeys(7, keyCode)) {
									slot = 8;
								} else if (matchKeys(9, keyCode)) {
									slot = 9;
								} else if (matchKeys(0, keyCode)) {
									slot = 10;
								}
							} else {
								if (keyCode == Screen.inactiveSlot) {
									keyStates[1] = pressed;
								}
								slot = 7;
							}
						} else {
							if (keyCode == Screen.activeSlot) {
								keyStates[0] = pressed;
							}
							slot = 6;
						}
					} else {
						slot = 5;
					}
				} else {
					slot = 4;
				}
			} else {
				slot = 3;
			}
		} else {
			slot = 2;
		}
		if (slot >= 0) {
			keyStates[slot] = pressed;
		}
	}

	public static boolean isKeyDown(int keyIndex) {
		return keyStates[keyIndex];
	}

	/**
	 * Returns the lowest held index, or -1 if none is held, so lower slots take priority when
	 * several are down.
	 */
	public static byte firstPressedKey() {
		for (byte key = 0; key < keyStates.length; key++) {
			if (keyStates[key]) {
				return key;
			}
		}
		return -1;
	}

	public static void clearKeys() {
		for (int i = 0; i < 12; i++) {
			keyStates[i] = false;
		}
	}

	/**
	 * digitChars holds digitCount entries per group, one group after another. For example, with
	 * digitCount 3, group 4 checks entries 12 to 14.
	 */
	private static boolean matchKeys(int group, int keyCode) {
		for (int k = 0; k < Screen.digitCount; k++) {
			if (keyCode == Screen.digitChars[group * Screen.digitCount + k]) {
				return true;
			}
		}
		return false;
	}

	public static void onPointer(int x, int y, boolean pressed) {
		if (!Screen.pointerEnabled) {
			return;
		}
		int pointY = y;
		int pointX = x;
		short[] hotspots;
		// Each hotspot is five shorts: four rectangle values passed to isInsideRect, then the key
		// code to send. The first match wins, and no match yields 0, which is ignored.
		int length = (hotspots = Screen.rules).length;
		int index = 0;
		short code;
		while (true) {
			if (index >= length) {
				code = 0;
				break;
			}
			if (StoreUtil.isInsideRect(pointX, pointY, hotspots[index], hotspots[index + 1], hotspots[index + 2], hotspots[index + 3])) {
				code = hotspots[index + 4];
				break;
			}
			index += 5;
		}
		short keyCode = code;
		if (code != 0) {
			setKey(pressed, keyCode);
		}
	}

	public static void drawTouch(Graphics graphics) {
		// A failed image load clears touchEnabled, so later frames skip the overlay instead of
		// retrying the load.
		if (!Screen.showTouchImage || !touchEnabled) {
			return;
		} else if (touchImage != null || !touchEnabled) {
			graphics.drawImage(touchImage, Screen.startX, Screen.startY, 0);
		} else {
			try {
				touchImage = Image.createImage("/touch.png");
			} catch (Exception ex) {
				touchEnabled = false;
				return;
			}
			graphics.drawImage(touchImage, Screen.startX, Screen.startY, 0);
			return;
		}
	}
}
