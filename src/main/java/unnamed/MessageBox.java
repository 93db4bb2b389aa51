package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MessageBox — displays a text bubble with optional selectable options.
 * Supports typewriter-style reveal and auto-dismiss.
 */
public final class MessageBox {

	private GameMain owner;

	/** Whether the message box is currently showing. */
	private boolean active;

	private int textX;

	private int textY;

	private int textWidth;

	private int textHeight;

	private int boxX;

	private int boxY;

	private int boxWidth;

	private int boxHeight;

	/** Main text being displayed. */
	private String text;

	/** Option labels separated by '|'. Null when no options. */
	private String options;

	/** Individual option items built from {@code options}. */
	private Vector items = new Vector();

	/** Index of the currently highlighted option. */
	private int selected;

	/** If true, the message auto-closes after a timeout. */
	private boolean autoClose;

	/** When positive, this chat uses a portrait icon. */
	private int iconId;

	/** If true, text is currently being revealed character-by-character. */
	private boolean typing;

	/** General frame counter. */
	private int tick;

	/** Frames since an auto-close box was opened. */
	private int timer;

	/** Number of wrapped lines in this box. */
	private int lineCount;

	private boolean backgroundDrawn = false;

	private int charIndex = 0;

	private int penX = 0;

	private int penY = 0;

	private int textLength = 0;

	private int lineBreaks = 0;

	private int textColor = 0;

	/** Number of portrait overlay slots. */
	private static byte SLOT_COUNT = 3;

	private int[] slotIds = new int[SLOT_COUNT];

	private int frameDivisor = 2;

	private int[] slotDelays = new int[SLOT_COUNT];

	private int[] slotFrames = new int[SLOT_COUNT];

	private boolean hasSlots = false;

	/**
	 * Create a new MessageBox and allocate its secondary buffer.
	 */
	public MessageBox(GameMain owner) {
		this.owner = owner;

		// The buffer is full width and two text lines plus 14 px tall, the same as a normal box.
		int messageAreaHeight = getFrameHeight();
		DrawUtil.createSecondaryBuffer(Screen.screenWidth, messageAreaHeight);
	}

	// -----------------------------------------------------------------
	// State queries
	// -----------------------------------------------------------------

	public final boolean isDone() {
		if (!this.active) return true;
		return false;
	}

	// -----------------------------------------------------------------
	// Core update
	// -----------------------------------------------------------------

	/**
	 * Advance the message display by one frame.
	 *
	 * Auto-close boxes close after a timeout. Otherwise, once the
	 * current page is revealed, the confirm key shows the next page or
	 * closes the box, and Up/Down move the option cursor. On close the
	 * selected option is reported to the owner.
	 */
	public final void update() {
		if (!this.active) return;

		int closeRequested = 0;

		// ---- auto-close countdown -------------------------------------
		if (this.autoClose) {
			this.timer++;
			// Example: tickRate 20 gives (20 << 4) / 10 = 32 frames, so the box closes on the 33rd
			// update.
			if (this.timer > (Screen.tickRate << 4) / 10) {
				closeRequested = 1;
			}
		}
		// ---- typing / input handling ---------------------------------
		else if (!this.typing) {
			int confirmKey;
			// With options and keyRepeat set, key 0 confirms instead of fire (6).
			if (this.options == null
					|| !GameData.keyRepeat) {
				confirmKey = 6; // fire
			}
			else {
				confirmKey = 0;
			}
			if (KeyInput.isKeyDown(confirmKey)) {
				this.typing = true;
				// The box closes only when the last character is reached and the page did not stop
				// on a wrap. Otherwise the pen resets and typing resumes from charIndex on a new
				// page.
				if (this.charIndex + 1 >= this.textLength && this.lineBreaks < 2) {
					closeRequested = 1;
				}
				else {
					this.penX = 0;
					this.penY = 0;
					this.lineBreaks = 0;
				}
				// The next page starts on a freshly drawn box.
				this.backgroundDrawn = false; // force bg redraw
				KeyInput.clearKeys();
			}

			// ---- option selection (up/down) ------------------------
			if (this.options != null) {
				if (KeyInput.isKeyDown(4)) {
					this.selected--;
					// The cursor stops at both ends instead of wrapping.
					if (this.selected < 0) {
						this.selected = 0;
					}
					KeyInput.clearKeys();
				}
				if (KeyInput.isKeyDown(5)) {
					this.selected++;
					if (this.selected >= this.items.size()) {
						this.selected = this.items.size() - 1;
					}
					KeyInput.clearKeys();
				}
			}
		}

		// ---- close the message box -----------------------------------
		if (closeRequested != 0) {
			// owner.choice is only written when options exist.
			if (this.options != null) {
				this.owner.choice = this.selected;
			}
			this.active = false;

			// Release portrait slot animations if any were loaded.
			if (this.hasSlots) {
				for (int i = 0; i < SLOT_COUNT; i++) {
					this.slotIds[i] = 0;
				}
			}

			// Give control back to the owner.
			this.owner.transitionCount--;
			this.owner.blackCount--;
		}

		// ---- tick -----------------------------------------------------
		this.tick++;

		// ---- update portrait slot animations --------------------------
		if (this.hasSlots) {
			for (int i = 0; i < SLOT_COUNT; i++) {
				int slotId = this.slotIds[i];
				if (slotId != 0) {
					// A slot waits out its delay first, then advances one frame count per update.
					if (this.slotDelays[i] > 0) {
						this.slotDelays[i]--;
					} else {
						this.slotFrames[i]++;
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------
	// Rendering
	// -----------------------------------------------------------------

	/**
	 * Render the message box to the screen.
	 *
	 * Prepares the box background in the secondary buffer once per page,
	 * draws the speaker icon and its overlays, reveals the next character
	 * (auto-close boxes draw their whole text), copies the box to the
	 * screen and then draws the options or the continue arrow.
	 */
	public final void paint(Graphics screen) {
		if (!this.active) return;

		Graphics gfx = DrawUtil.secondaryGraphics;

		// ---- background (only the first time per page) ---------------
		if (!this.backgroundDrawn) {
			DrawUtil.drawPlainFrame(gfx, 0, 0,
					DrawUtil.secondaryWidth,
					DrawUtil.secondaryHeight);
			DrawUtil.drawCornerIcons(gfx, 3, 3,
					DrawUtil.secondaryWidth - 6,
					DrawUtil.secondaryHeight - 6, 0);
			DrawUtil.drawPanel(gfx, 0, 0, DrawUtil.secondaryWidth,
					DrawUtil.secondaryHeight, 0);
			this.backgroundDrawn = true;
		}

		// ---- set clip to full screen on main screen -------------------
		screen.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

		// ---- speaker icon ---------------------------------------------
		if (this.iconId > 0) {
			FrameSheet iconImage = ImageCache.getImage(3000 + this.iconId);
			// Icons up to 10 draw on the left, 11+ on the
			// right side of the screen.
			int iconDrawX = this.iconId <= 10 ? 0
					: Screen.screenWidth - iconImage.getCellWidth();
			int iconDrawY = this.boxY - iconImage.getCellHeight();
			iconImage.draw(screen, iconDrawX, iconDrawY);

			// ---- portrait slot overlays -----------------------------
			if (this.hasSlots) {
				for (int s = 0; s < SLOT_COUNT; s++) {
					int slotId = this.slotIds[s];
					if (slotId == 0) continue;

					FrameSheet slotImage = SlotTable.load(slotId);
					if (slotImage == null) continue;

					int slotOffsetX = SlotTable.getFieldA(slotId);
					int slotOffsetY = SlotTable.getFieldB(slotId);
					int frameCount = SlotTable.getFieldC(slotId);
					int firstFrame = SlotTable.getFieldD(slotId);

					// Restart the animation after a random pause once
					// it has run past its frames.
					if (this.slotFrames[s] / this.frameDivisor >= frameCount) {
						this.slotFrames[s] = 0;
						this.slotDelays[s] = 2 * Screen.tickRate
								+ StoreUtil.nextRandom(3);
					}

					slotImage.drawGlyph(screen,
							firstFrame + this.slotFrames[s] / this.frameDivisor,
							iconDrawX + slotOffsetX,
							iconDrawY + slotOffsetY);
				}
			}
		}

		screen.setColor(0);

		if (this.autoClose) {
			// Auto-close: draw the whole text directly (no typewriter).
			DrawUtil.drawSecondaryBuffer(screen, this.boxX, this.boxY, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
			DrawUtil.drawWrappedText(this.text, this.textWidth + 8, 0,
					this.lineCount, screen, this.textX, this.textY, true);
			DrawUtil.drawPanel(screen, this.boxX, this.boxY, this.boxWidth,
					this.boxHeight, 0);
			return;
		}

		// ---- progressive typewriter reveal into secondary buffer ------
		if (this.typing) {
			// At most one visible character is drawn per paint. The markup characters ( ) " | are
			// consumed in the same call.
			reveal:
			for (int i = this.charIndex; i < this.textLength; i++) {
				char ch = this.text.charAt(i);

				switch (ch) {
					case '(': // highlighted colour
					{
						this.textColor = 0x70E7;
						break;
					}
					case ')': // restore colour
					{
						this.textColor = 0;
						break;
					}
					case '"': // ignored (quote marks)
					{
						break;
					}
					case '|': // column separator
					{
						this.penX += this.textWidth;
						break;
					}
					default: // visible character; one per frame
					{
						// Check if we need to wrap to next line
						if (this.penX + Screen.fontSpacing > this.textWidth) {
							this.lineBreaks++;
							if (this.lineBreaks >= 2) {
								this.charIndex = i;
								this.typing = false;
								break reveal;
							}
							this.penX = 0;
							this.penY += Screen.lineHeight;
						}

						gfx.setColor(this.textColor);
						// If a glyph is not found in the font buffer, fall back to a plain character.
						if (!DrawUtil.drawGlyph(ch, gfx, this.penX + 8,
								this.penY + 7, true)) {
							DrawUtil.drawChar(gfx, ch, this.penX + 8,
									this.penY + 7, true);
						}

						this.penX += DrawUtil.charWidth(ch, true);
						// charIndex marks the character just drawn; the step below moves past it.
						this.charIndex = i;
						break reveal;
					}
				}
			}
		}

		// ---- advance typewriter and detect completion ---------------
		if (this.typing) {
			// Typing ends once charIndex sits on the last character.
			if (this.charIndex < this.textLength - 1) {
				this.charIndex++;
			}
			else {
				this.typing = false; // fully revealed
			}
		}

		// ---- draw secondary buffer to screen -------------------------
		DrawUtil.drawSecondaryBuffer(screen, this.boxX, this.boxY, this.boxX, this.boxY, this.boxWidth, this.boxHeight);

		// ---- draw options or continue-arrow ---------------------------
		if (!this.typing && this.options != null) {
			// Options are displayed horizontally separated by gaps,
			// positioned just below the last line of text.
			int optY = this.textY + this.penY + Screen.lineHeight;
			// Options sit one line below the line where the pen stopped.
			int optX = this.textX;
			for (int i = 0; i < this.items.size(); i++) {
				String optText = (String) this.items.elementAt(i);
				int advanceWidth = DrawUtil.textWidth(optText);
				int textBoxWidth = DrawUtil.textWidth(optText);

				if (i == this.selected) {
					// Highlight the selected option
					screen.setColor(0x7D107C);
					// savedColor holds the colour set just above and is restored after the two
					// outlines.
					int savedColor = screen.getColor();
					screen.setColor(0xF1D309);
					screen.drawRect(optX + 2 - 3, optY - 1, textBoxWidth + 6,
							Screen.lineHeight);
					screen.setColor(0x8A8D06);
					screen.drawRect(optX + 2 - 2, optY, textBoxWidth + 4,
							Screen.lineHeight);
					screen.setColor(savedColor);
				}

				DrawUtil.drawText(screen, optText, optX + 2, optY,
						Screen.textShadow);
				screen.setColor(0);
				// Each option advances by its width plus a 4 px gap.
				optX += advanceWidth + 4;
			}
		}

		// ---- bouncing "continue" indicator when text is fully revealed
		if (!this.autoClose && !this.typing && this.options == null) {
			// The arrow bounces by tick % 4 as a vertical offset.
			FrameSheet arrowImage = ImageCache.getImage(6030);
			// tick % 4 moves the arrow 0 to 3 px down in a repeating cycle.
			arrowImage.draw(screen,
					Screen.screenWidth - 20,
					Screen.screenHeight - arrowImage.getCellHeight() - 5
							+ (this.tick % 4));
		}
	}

	/**
	 * Return the total height of the message area (2 text lines + 14px for the box frame).
	 */
	public static int getFrameHeight() {
		// Example: lineHeight 16 gives 46.
		return (Screen.lineHeight << 1) + 14;
	}

	// -----------------------------------------------------------------
	// Lifecycle
	// -----------------------------------------------------------------

	/**
	 * Open the message box and show text with optional choices.
	 *
	 * @param speaker  speaker name (may be null for system messages)
	 * @param iconId   speaker icon ID (0 = none). Portrait shown on the
	 *                  left up to 10, on the right from 11.
	 * @param text     main text to display
	 * @param options  pipe-separated option labels, or null
	 * @param autoClose if true, the box dismisses itself after a timeout
	 */
	public final void show(String speaker, int iconId, String text,
			String options, boolean autoClose) {
		// If the box is already open, ignore re-opening.
		if (this.active) return;

		// A show while the box is open is dropped entirely, so the counters rise only once per
		// open.
		this.iconId = iconId;
		this.owner.transitionCount++; // keeps the owner busy while this box is open
		this.owner.blackCount++; // counts as an open modal

		// Build the full text string with speaker name in parentheses
		StringBuffer sb = new StringBuffer();
		if (speaker != null) {
			// The speaker is wrapped in ( and ), which the reveal turns into the highlight colour.
			sb.append('(').append(speaker).append('\uFF1A').append(')');
		}
		if (text.length() > 0) {
			sb.append(text);
		}
		this.text = sb.toString();

		this.options = options;
		this.autoClose = autoClose;
		this.typing = true; // start typewriter effect
		this.active = true;

		this.timer = 0;

		// Reset typewriter state
		this.textLength = this.text.length();
		this.lineBreaks = 0;
		this.penY = 0;
		this.penX = 0;
		this.charIndex = 0;
		this.backgroundDrawn = false;
		this.textColor = 0;

		if (autoClose) {
			// Auto-close: text box centred on screen
			this.lineCount = DrawUtil.countLines(this.text,
					Screen.screenWidth - 8);
			// Multi-line auto-close boxes use nearly the full width; a single line is sized to its
			// text.
			if (this.lineCount > 1) {
				this.textWidth = Screen.screenWidth - 16;
				this.textHeight = this.lineCount * Screen.lineHeight;
			} else {
				this.textWidth = DrawUtil.textWidth(this.text);
				this.textHeight = Screen.lineHeight;
			}
			this.boxWidth = this.textWidth + 16;
			this.boxHeight = this.textHeight + 14;
			this.boxX = (Screen.screenWidth - this.boxWidth) / 2;
			this.boxY = (Screen.screenHeight - this.boxHeight) / 2;
			this.textX = this.boxX + 8;
			this.textY = this.boxY + 7;
		} else {
			// Normal: two-line typewriter box pinned to the bottom.
			this.textHeight = Screen.lineHeight << 1;
			this.boxHeight = this.textHeight + 14;
			this.boxWidth = Screen.screenWidth;
			// Normal boxes leave DrawUtil.cellSize plus 8 px on the right.
			this.textWidth = this.boxWidth - DrawUtil.cellSize - 8;
			this.boxX = 0;
			this.boxY = Screen.screenHeight - this.boxHeight;
			this.textX = this.boxX + 8;
			this.textY = this.boxY + 7;
		}

		// ---- prepare options list ------------------------------------
		if (options != null) {
			// With keyRepeat set, the text is replaced by a fixed
			// prompt string.
			if (GameData.keyRepeat) {
				if (Screen.isLandscape) {
					this.text = ImageCache.getString(ImageCache.STR_CHOICE_PROMPT_LANDSCAPE);
				} else {
					this.text = ImageCache.getString(ImageCache.STR_CHOICE_PROMPT_PORTRAIT);
				}
				// The prompt replaces the text built above, so textLength must be taken again.
				this.textLength = this.text.length();
			}
			this.items.removeAllElements();

			// Split options by '|'
			int start = 0;
			for (int i = 0; i < options.length(); i++) {
				if (options.charAt(i) == '|') {
					this.items.addElement(
							options.substring(start, i));
					start = i + 1;
				}
			}
			// The last label is added after the loop. "A|B" gives two items, text without | gives
			// one, and an empty string gives one empty item.
			this.items.addElement(options.substring(start,
					options.length()));

			this.selected = 0;
		}
	}

	// -----------------------------------------------------------------
	// Slot setup
	// -----------------------------------------------------------------

	/**
	 * Set a portrait overlay slot.
	 *
	 * @param slotIndex which slot to set (0, 1, or 2)
	 * @param slotId    slot animation ID (0 to clear)
	 */
	public final void setSlot(int slotIndex, int slotId) {
		// slotIndex must be 0 to SLOT_COUNT - 1. hasSlots stays true once set, even if every slot
		// is later cleared.
		this.slotIds[slotIndex] = slotId;
		if (slotId != 0) {
			this.hasSlots = true;
		}
		this.slotDelays[slotIndex] = 0;
		this.slotFrames[slotIndex] = 0;
	}
}
