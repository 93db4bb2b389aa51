/*
 * Static full-screen effects drawn over the game. drawFlash paints a timed colour flash and grows
 * or shrinks black top and bottom bars while active screen 4 is shown; drawOverlay shows a timed
 * black message card with an optional sliding icon and runs a column wipe to or from black.
 * Callers start an effect by setting the public fields, and each finished message or wipe
 * decrements game.transitionCount and game.blackCount once. setGame must be called first because
 * both methods read game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {
	private ScreenEffects() {
	}
	
	private static GameMain game;
	
	public static void setGame(GameMain game) {
		ScreenEffects.game = game;
	}
	
	/**
	 * Frames the message card stays up; messageLines holds its text from index 2 onward.
	 */
	public static int messageTimer;
	public static String[] messageLines;
	
	/**
	 * Bars grow one step per frame while true and shrink while false.
	 */
	public static boolean pulsing;
	private static int pulse;
	public static int flashTimer;
	public static int flashRed;
	public static int flashGreen;
	public static int flashBlue;
	
	/**
	 * Drawn only when above 0; the icon moves by iconSpeedX/Y each frame until its offset equals
	 * the target.
	 */
	public static int iconId = -1;
	public static int iconX;
	public static int iconY;
	public static int iconTargetX;
	public static int iconTargetY;
	public static int fadeStep = 2;
	public static int iconSpeedX;
	public static int iconSpeedY;
	
	// positive: wipe to black, negative: wipe back in
	public static int wipeOffset;
	
	public static void drawFlash(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		
		if (flashTimer > 0) {
			flashTimer--;
			g.setColor(flashRed, flashGreen, flashBlue);
			g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		}
		
		if (pulsing) {
			pulse++;
		} else {
			pulse--;
		}
		pulse = StoreUtil.clamp(pulse, 7);

		if (pulse > 0 && game.activeScreen == 4) {
			// Bar height is three pixels per step, so pulse 4 gives 12-pixel bars.
			int height = pulse * 3;

			// black bars at top and bottom
			g.setColor(0);
			
			g.fillRect(0, 0, Screen.screenWidth, height);
			
			g.fillRect(0, Screen.screenHeight - height, Screen.screenWidth, height);
		}
	}
	
	public static void drawOverlay(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		
		if (messageTimer > 0) {
			g.setColor(0);
			g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
			
			if (iconId > 0) {
				FrameSheet image = ImageCache.getImage(iconId);
				
				if (iconX != iconTargetX) {
					iconX += iconSpeedX;
				}
				
				if (iconY != iconTargetY) {
					iconY += iconSpeedY;
				}
				
				int x = (Screen.screenWidth - image.getCellWidth()) / 2;
				int y = (Screen.screenHeight - image.getCellHeight()) / 2;

				image.draw(g, x + iconX, y + iconY);
			}
			
			g.setColor(0);
			
			// text lines start at index 2
			int height = (Screen.lineHeight + 5) * (messageLines.length - 2);
			
			for (int i = 2; i < messageLines.length; i++) {
				DrawUtil.drawWrappedText(messageLines[i], 999, 0, 0, g, (Screen.screenWidth - DrawUtil.textWidth(messageLines[i])) / 2, (Screen.screenHeight - height) / 2 + (i - 2) * (Screen.lineHeight + 5) - 3, Screen.textShadow);
			}
			
			if (--messageTimer <= 0) {
				game.transitionCount--;
				game.blackCount--;
				
				messageLines = null;
			}
		}
		
		if (wipeOffset > 0) {
			g.setColor(0);
			
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

			// Number of 16-pixel columns, rounded up: 176 gives 11, 180 gives 12.
			int count = Screen.screenWidth / 16;
			
			if (Screen.screenWidth % 16 != 0) {
				count++;
			}
			
			for (int i = 0; i < count; i++) {
				int x = i << 4;
				// Column i starts filling once wipeOffset passes i and grows 4 pixels per frame to
				// 16; at offset 3 columns 0, 1, 2 are 12, 8 and 4 pixels wide.
				int width = ((wipeOffset - i) << 2);
				
				if (width > 16) {
					width = 16;
				}
				
				if (width > 0) {
					g.fillRect(x, 0, width, Screen.screenHeight);
				}
			}
			
			wipeOffset++;
			// The counters drop once when the wipe ends; wipeOffset keeps rising afterwards, so
			// the screen stays black.
			if (wipeOffset == count + 6) {
				game.transitionCount--;
				game.blackCount--;
			}
		}

		if (wipeOffset < 0) {
			g.setColor(0);
			
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

			int count = Screen.screenWidth / 16;
			
			if (Screen.screenWidth % 16 != 0) {
				count++;
			}
			
			for (int i = 0; i < count; i++) {
				// Each column is filled from its right edge and shrinks as the offset grows more
				// negative; at offset -2 column 0 keeps its right 8 pixels.
				int x = (i + 1) << 4;
				int width = ((-wipeOffset - i) << 2);
				
				if (width > 16) {
					width = 16;
				}
				
				if (width < 0) {
					width = 0;
				}
				
				width = 16 - width;
				
				if (width > 0) {
					g.fillRect(x - width, 0, width, Screen.screenHeight);
				}
			}
			
			wipeOffset--;
			// Resets the offset so the reverse wipe ends and the counters drop once.
			if (wipeOffset == -count - 6) {
				wipeOffset = 0;

				game.transitionCount--;
				game.blackCount--;
			}
		}
	}
}
