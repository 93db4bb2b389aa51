package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameView — the game canvas.
 *
 * Initialises the subsystems, runs the frame loop on its own thread,
 * forwards input to {@link KeyInput} and paints the current state,
 * optionally through an offscreen buffer that is scaled up 2x on blit.
 *
 * States (see {@link #setState(byte)}):
 *
 *   0 = in game, 1 = loading, 2 = paused
 */
public final class GameView extends Canvas implements Runnable {

	// -----------------------------------------------------------------
	// Singleton
	// -----------------------------------------------------------------

	private static GameView instance = null;

	// -----------------------------------------------------------------
	// Host reference (the MIDlet)
	// -----------------------------------------------------------------

	private GameMIDlet midlet;

	// -----------------------------------------------------------------
	// Engine reference (created lazily by the loop while in game)
	// -----------------------------------------------------------------

	/** Scene execution engine. */
	private GameMain stage;

	// -----------------------------------------------------------------
	// Global game state
	// -----------------------------------------------------------------

	public static boolean fastMode;

	/** Music volume step; the player gets volume * 40. */
	public static int volume = 2;

	/** Whether music is enabled. */
	public static boolean musicOn = true;

	// -----------------------------------------------------------------
	// Loop control
	// -----------------------------------------------------------------

	/** Controls the lifetime of the game loop thread. */
	private boolean running;

	/**
	 * When {@code true}, the loop sleeps instead of updating or painting
	 * and key events are ignored.
	 * Set by {@link #hideNotify()} and cleared by {@link #showNotify()}.
	 */
	private boolean suspended = false;

	/** Current mode (see {@code setState}). -1 = uninitialised. */
	private byte state = -1;

	/** Frame counter for the periodic GC. */
	private int frameCounter;

	/** Target frames per second; the loop sleeps to hit this. */
	private int frameRate;

	// -----------------------------------------------------------------
	// Framebuffer (offscreen back buffer + 2x scale target)
	// -----------------------------------------------------------------

	private Image backBuffer;

	/** Source pixels of backBuffer: width × height. */
	private int[] backPixels;

	/** Pixels scaled up 2x in both directions. */
	private int[] scaledPixels;

	private Graphics backGraphics;

	/** The canvas's own Graphics — cached during paint() for final blit. */
	private Graphics screenGraphics;

	private FrameSheet banner;

	// -----------------------------------------------------------------
	// Construction
	// -----------------------------------------------------------------

	public GameView(GameMIDlet midlet) {
		// Only one GameView may exist, since the static instance is shared; a second construction
		// throws before any field is touched.
		if (instance != null) {
			throw new RuntimeException();
		}
		instance = this;
		this.midlet = midlet;
		this.frameRate = 1;

		setFullScreenMode(true);
		running = true;

		ImageCache.loadStrings();

		GameData.loadConfig();

		SmsPayment.initSms(midlet);

		// The config record holds two bytes, volume then the music flag. When it is absent, the
		// defaults (volume 2, music on) stay in place.
		byte[] cfg = StoreUtil.readRecord("config");
		if (cfg != null) {
			// cfg[0] = volume, cfg[1] = musicOn as byte (0/1)
			volume = cfg[0];
			musicOn = cfg[1] != 0;
		}

		// Example: the default volume step 2 gives the player a level of 80.
		MusicPlayer.setVolume(volume * 40);
		Actor.probeClasses();
		this.state = 0; // in game

		// frameRate must be set before the thread starts, because the loop divides 1000 by it
		// every frame. A tick rate of 0 would throw, end the loop and destroy the MIDlet.
		this.frameRate = Screen.tickRate;
		Thread t = new Thread(this);
		t.start();

		// The banner is only loaded under showHints, and paint draws it under the same flag.
		if (GameData.showHints) {
			this.banner = ImageCache.getImage(Screen.bannerId + 6000);
		}
	}

	// -----------------------------------------------------------------
	// Input event handlers — delegate to the engine via KeyInput.
	// -----------------------------------------------------------------

	protected final void pointerPressed(int x, int y) {
		KeyInput.onPointer(x, y, true);
	}

	protected final void pointerReleased(int x, int y) {
		KeyInput.onPointer(x, y, false);
	}

	/**
	 * Keys are dropped while suspended, so presses made while hidden never reach the game. Pointer
	 * events are not filtered this way.
	 */
	public final void keyPressed(int keyCode) {
		if (!suspended) {
			KeyInput.setKey(true, keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (!suspended) {
			KeyInput.setKey(false, keyCode);
		}
	}

	// -----------------------------------------------------------------
	// Lifecycle callbacks (from MIDlet)
	// -----------------------------------------------------------------

	public final void hideNotify() {
		// suspended is set first, so the loop stops updating before keys are cleared and the state
		// becomes paused.
		this.suspended = true;
		KeyInput.clearKeys();
		MusicPlayer.pause();
		setState((byte) 2); // paused
	}

	public final void showNotify() {
		this.suspended = false;
		KeyInput.clearKeys();
		// The game resumes straight into state 0 only when the payment library is active on
		// return. Otherwise it stays paused until fire (key 6) is read in the loop.
		boolean needResume = SmsPayment.isInPay();
		if (needResume) {
			KeyInput.clearKeys();
			MusicPlayer.replay();
			setState((byte) 0);
			repaint();
			serviceRepaints();
		}
	}

	// -----------------------------------------------------------------
	// Main game loop
	// -----------------------------------------------------------------

	public final void run() {
		try {
			while (this.running) {
				if (!this.suspended) {
					long now = System.currentTimeMillis();

					// ----- dispatch update to substates ---------------
					if (!SmsPayment.updatePay()) {
						GameMain stage;
						Component component;
						int i = 0;
						switch (this.state) {
							case 0: // in game
							{
								// The engine is created on the loop thread, the first time state 0
								// runs.
								if (this.stage == null) {
									this.stage = new GameMain(this);
								}

								stage = this.stage;
								// busy is read before any script runs this frame, so a box opened
								// by the script does not affect this frame's check.
								boolean busy = stage.transitionCount > 0;

								// Count the stage cooldown down to zero.
								if (stage.delayTicks > 0) {
									stage.delayTicks -= 1;
								}

								SaveProgress.update();

								ObjectList list = stage.queue;
								// Scripts run only when nothing holds the stage, the cooldown has
								// reached zero and the queue is not empty.
								if (!busy
										&& stage.delayTicks == 0
										&& list.size > 0) {
									stage.messageShown = false;
									stage.runScript();
								}

								// First modal opened
								if (stage.blackCount > 0
										&& !stage.spritesPaused) {
									stage.map.setAllSpritesActive(false);
									stage.spritesPaused = true;
								}
								// Last modal closed
								if (stage.blackCount == 0
										&& stage.spritesPaused) {
									stage.map.setAllSpritesActive(true);
									stage.spritesPaused = false;
								}

								// ----- update all Component slots -----
								for (i = 0; i < stage.screens.length; i++) {
									// Only focused slots are updated; null slots are skipped.
									if (stage.screens[i] != null
											&& (component = stage.screens[i]).focused) {
										stage.screens[i].update();
									}
								}

								// ----- update the HUD -----
								stage.dialog.update();
								break;
							}
							case 2: // paused
							{
								// Keys are cleared on resume, so the same fire press does not also
								// reach the game.
								if (KeyInput.isKeyDown(6)) {
									KeyInput.clearKeys();
									MusicPlayer.replay();
									setState((byte) 0);
								}
								break;
							}
						}
					}

					// ----- repaint ------------------------------------
					repaint();
					// serviceRepaints waits for paint to finish, so update and paint of one frame
					// never overlap.
					serviceRepaints();

					// ----- interval GC ---------------------------------
					// Collect once every frameRate * gcInterval frames.
					frameCounter++;
					// Example: frameRate 15 and Screen.depth 4 give a target of 60. paint also
					// increments this same counter.
					int gcInterval = Screen.depth;
					if (frameCounter == (this.frameRate * gcInterval)) {
						frameCounter = 0;
						System.gc();
					}

					// ----- frame pacing --------------------------------
					// Sleep out the rest of the frame period, less 7 ms.
					now += 1000 / this.frameRate
							- System.currentTimeMillis() - 7L;
					// Example: frameRate 20 gives a 50 ms period. A frame that took 30 ms sleeps
					// 50 - 30 - 7 = 13 ms. A result of zero or less skips the sleep.
					if (now > 0) {
						try {
							Thread.sleep(now);
						}
						catch (Exception ex) {
							// ignore
						}
					}
				}
				else {
					try {
						// While suspended, the loop polls every 100 ms instead of exiting, so
						// showNotify can resume it.
						Thread.sleep(100L);
					}
					catch (Exception ex) {
						// ignore
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure ends the loop; the MIDlet is destroyed next.
		}
		// Reached when saveConfig clears running or an exception escapes the loop; either way the
		// MIDlet ends.
		this.midlet.notifyDestroyed();
		this.midlet.destroyApp(true);
	}

	// -----------------------------------------------------------------
	// Paint
	// -----------------------------------------------------------------

	protected final void paint(Graphics graphics) {
		Graphics graphics2 = graphics;
		graphics2.setFont(Screen.font);
		Graphics graphics3;
		if (Screen.offscreenEnabled) {
			// The buffers are allocated on the first offscreen paint and then reused. The scaled
			// array is four times the source: 176x208 gives 352x416.
			if (Screen.offscreenEnabled && this.backBuffer == null) {
				this.backBuffer = Image.createImage(Screen.screenWidth, Screen.screenHeight);
				this.backPixels = new int[Screen.screenWidth * Screen.screenHeight];
				this.scaledPixels = new int[(Screen.screenWidth << 1)
						* Screen.screenHeight << 1];
				this.backGraphics = this.backBuffer.getGraphics();
			}
			this.backGraphics.setFont(Screen.font);
			// The real Graphics is kept so that the blit below, after drawing, can target it.
			this.screenGraphics = graphics2;
			graphics3 = this.backGraphics; // render to back buffer
		}
		else {
			// Inset the drawable region to the visible canvas area.
			if (Screen.viewportInset) {
				DrawUtil.applyViewport(graphics2);
			}
			graphics3 = graphics2;
		}

		// While the payment library is active, it draws instead of the game.
		if (!SmsPayment.paintPay(graphics3)) {
			Graphics g = graphics3;
			switch (this.state) {
				case 0: // in game
				{
					if (this.stage != null) {
						GameMain stage = this.stage;

						for (int i = 0; i < stage.screens.length; i++) {
							Component component;
							if (stage.screens[i] != null
									&& (component = stage.screens[i]).focused) {
								stage.screens[i].paint(g);
							}
						}

						ScreenEffects.drawFlash(g);

						if (stage.textLines != null) {
							g.setColor(0);
							int frameX = 0;
							// textLines[0] is never drawn, so the box holds length - 1 lines plus
							// 14 px of border and sits just above the message frame. Example: 3
							// entries with lineHeight 16 give 2 * 16 + 14 = 46 px.
							int frameY = Screen.screenHeight
									- (Screen.lineHeight * (stage.textLines.length - 1) + 14)
									- MessageBox.getFrameHeight();
							int frameW = Screen.screenWidth;
							int frameH = Screen.lineHeight
									* (stage.textLines.length - 1) + 14;
							int innerW = frameW - 16;
							int textY = frameY + 7;
							DrawUtil.drawPlainFrame(g, frameX, frameY, frameW, frameH);
							for (int i = 1; i < stage.textLines.length; i++) {
								// Centres a line of width textWidth inside the frame, less 8 px on
								// each side.
								int textX = frameX + 8 + (innerW - stage.textWidth) / 2;
								DrawUtil.drawText(g, stage.textLines[i], textX, textY
										+ (i - 1) * Screen.lineHeight,
										Screen.textShadow);
							}
							DrawUtil.drawPanel(g, frameX, frameY, frameW, frameH, 0);
						}

						stage.dialog.paint(g);

						ScreenEffects.drawOverlay(g);
					}
					break;
				}
				case 1: // loading
				{
					g.setColor(0);
					g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
					g.setColor(0xFFFFFF);
					g.drawString("\u8bfb\u53d6\u4e2d", Screen.screenWidth
							- Screen.fontSpacing * 3 - 10, Screen.screenHeight
							- Screen.lineHeight - 3, 0);
					break;
				}
				case 2: // paused
				{
					g.setColor(0);
					g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
					int paused_y = 0;
					// Centres the two pause lines as one block.
					paused_y = (Screen.screenHeight - 2 * Screen.lineHeight) / 2;
					g.setColor(0);
					int resStrWidth = DrawUtil
							.textWidth(ImageCache.getString(ImageCache.STR_PRESS_TO_RESUME));
					if (this.stage != null) {
						DrawUtil.drawWrappedText(
								ImageCache.getString(ImageCache.STR_PAUSED), 0, 0, 1, g,
								(Screen.screenWidth - (Screen.fontSpacing << 2))
										/ 2, paused_y, Screen.textShadow);
						DrawUtil.drawWrappedText(
								ImageCache.getString(ImageCache.STR_PRESS_TO_RESUME), 0, 0, 1, g,
								(Screen.screenWidth - resStrWidth) / 2, paused_y
										+ Screen.lineHeight, Screen.textShadow);
					}
					break;
				}
			}
		}

		// Assign graphics for the viewport margin clear and the framebuffer blit below.
		Graphics graphics4 = graphics3;

		// ---- framebuffer blit + 2x upscale --------------------------
		// Only active when offscreenEnabled is set.
		if (Screen.offscreenEnabled) {
			// The scanlength equals the width, so backPixels holds rows back to back.
			this.backBuffer.getRGB(this.backPixels, 0, Screen.screenWidth,
					0, 0, Screen.screenWidth, Screen.screenHeight);

			// Upscale: for each source pixel p[sx][sy] read from
			// backBuffer.getRGB(); write it into a
			// 2x2 block at dst[(sy*2)+j][(sx*2)+i] for i,j∈[0,1].
			int srcIdx = 0;
			int dstIdx = 0;
			for (int sy = 0; sy < Screen.screenHeight; sy++) {
				int dstRow0 = dstIdx;
				// The second output row starts one scaled row later. GameData.scale must be 2 to
				// match the 2x duplication and the 4x allocation above.
				int dstRow1 = dstIdx + Screen.screenWidth * GameData.scale;
				for (int sx = 0; sx < Screen.screenWidth; sx++) {
					int px = this.backPixels[srcIdx + sx];
					this.scaledPixels[dstRow0++] = px; // (sx*2+0, sy*2+0)
					this.scaledPixels[dstRow0++] = px; // (sx*2+1, sy*2+0)
					this.scaledPixels[dstRow1++] = px; // (sx*2+0, sy*2+1)
					this.scaledPixels[dstRow1++] = px; // (sx*2+1, sy*2+1)
				}
				// Example: width 176 and scale 2 give scaled rows of 352, so dstIdx advances 704
				// for every source row.
				dstIdx += (Screen.screenWidth * GameData.scale) << 1; // 2 rows at once
				srcIdx += Screen.screenWidth;
			}

			// Flush to the real canvas.
			this.screenGraphics.translate(Screen.clipX1, Screen.clipY1);

			// drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha)
			this.screenGraphics.drawRGB(this.scaledPixels, 0,
					Screen.screenWidth * GameData.scale, 0, 0,
					Screen.screenWidth * GameData.scale,
					Screen.screenHeight * GameData.scale, false);
			graphics4 = this.screenGraphics;
		}
		// Blank any empty margins so only the drawable game area is
		// rendered.
		DrawUtil.clearViewportMargins(graphics4);

		// Touch-control overlay is always painted on the real screen
		// graphics (after the offscreen-to-screen blit).
		Graphics graphics5 = graphics4;
		// Drawn after the blit, so the touch overlay is not scaled.
		KeyInput.drawTouch(graphics5);

		// Banner, painted on top of everything (if enabled).
		if (GameData.showHints) {
			// Banner frame 0 goes at the top and frame 1 is aligned to the bottom edge.
			this.banner.drawGlyph(graphics5, 0, 0, 0);
			this.banner.drawGlyph(graphics5, 1, 0, Screen.screenHeight
					- this.banner.getCellHeight());
		}

		// ---- interval GC --------------------------------------------
		this.frameCounter++;
		int gcInterval = Screen.depth;
		if (this.frameCounter == (this.frameRate * gcInterval)) {
			this.frameCounter = 0;
			System.gc();
		}
	}

	// -----------------------------------------------------------------
	// State management
	// -----------------------------------------------------------------

	public final void setState(byte state) {
		// Repaints synchronously, so a call from the loop thread paints the new state at once.
		this.state = state;

		// Force a repaint so the new state is rendered this frame.
		repaint();
		serviceRepaints();
	}

	// -----------------------------------------------------------------
	// Resource teardown
	// -----------------------------------------------------------------

	public final void unload() {
		ImageCache.clearAll();
		// With stage null, the loop creates a new engine on the next in-game frame.
		this.stage = null;
		System.gc();
	}

	// -----------------------------------------------------------------
	// Stops the loop and persists the config
	// -----------------------------------------------------------------

	public final void saveConfig() {
		// Clearing running ends the loop after its current frame. The two bytes written match what
		// the constructor reads back; volume is cast to a byte.
		this.running = false;
		byte[] data = new byte[] { (byte) volume, (byte) (musicOn ? 1 : 0) };
		StoreUtil.saveRecord(data, "config", true);
	}
}
