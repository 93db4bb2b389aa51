/*
 * Animates and draws one Unit. mode (0 is the resting state, 1 to 5 are effects) is stepped by
 * advance once per call, using per-step tables for small offsets. state chooses where paint draws
 * the unit and with which frame. advance returns true once the mode is back at 0, so callers can
 * wait for an effect to end. Horizontal offsets are mirrored for friendly units. Modes 4 and 5
 * also draw a sprite or an hp/mp change number above the base point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UnitController
{
    private Unit unit;
    public boolean visible;
    public int baseX;
    public int baseY;
    private int offsetX;
    private int offsetY;
    private int jumpOffset;
    private int mode;
    private int step;
    private static byte[] wiggleTable;
    private static byte[] hopTable;
    private static byte[] shakeTable;
    private static byte[] bobTable;
    public int state;
    public int drawX;
    public int drawY;
    public int alignX;
    public int alignY;
    private boolean triggered;
    public int frameIndex;
    public int hopOffset;
    private int hideCounter;
    
    static {
        // wiggleTable and hopTable give x shifts for modes 1 and 2, and shakeTable gives the
        // vertical jumpOffset for mode 5. bobTable is indexed by frameIndex in paint state 1.
        UnitController.wiggleTable = new byte[] { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
        UnitController.hopTable = new byte[] { 1, -1, 1, -1, 1, -1, 0 };
        UnitController.shakeTable = new byte[] { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0 };
        UnitController.bobTable = new byte[] { 0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0 };
    }
    
    public UnitController( final Unit unit ) {
        this.visible = true;
        this.state = 0;
        this.unit = unit;
    }
    
    /**
     * Moves the anchor and clears the offsets but keeps mode and step, so a running effect
     * continues from the new point.
     */
    public final void setBase(final int x, final int y) {
        this.baseX = x;
        this.baseY = y;
        this.offsetX  = 0;
        this.offsetY  = 0;
        this.jumpOffset = 0;
    }
    
    /**
     * Restarts at step 0. Clearing triggered makes mode 5 show the hp change first.
     */
    public final void setMode(final int mode) {
        this.mode     = mode;
        this.step     = 0;
        this.offsetX  = 0;
        this.offsetY  = 0;
        this.triggered = false;
    }
    
    public final boolean advance() {
        switch (this.mode) {
            case 0: {
                this.offsetX  = 0;
                this.offsetY  = 0;
                break;
            }
            case 1: {
                if (this.step < UnitController.wiggleTable.length) {
                    this.offsetX = UnitController.wiggleTable[this.step];
                    // For example, step 0 gives x +3 for other units and -3 for friendly units.
                    this.offsetX = (this.unit.friendly ? (-this.offsetX) : this.offsetX);
                    this.offsetY = 0;
                    break;
                }
                // Once the table is used up, the mode ends, and this same call returns true.
                this.setMode(0);
                break;
            }
            case 2: {
                if (this.step < UnitController.hopTable.length) {
                    this.offsetX = UnitController.hopTable[this.step];
                    this.offsetX = (this.unit.friendly ? (-this.offsetX) : this.offsetX);
                    this.offsetY = 0;
                    break;
                }
                this.setMode(0);
                break;
            }
            case 3: {
                if (this.step < 12) {
                    // For steps 0 to 3 there is no shift. Steps 4 to 11 hold a 26-pixel shift
                    // (negative for friendly units), and the mode ends at step 12.
                    this.offsetX = ((this.step > 3) ? (this.unit.friendly ? -26 : 26) : 0);
                    this.offsetY = 0;
                    break;
                }
                this.setMode(0);
                break;
            }
            case 4: {
                // Holds seven steps with no offset while paint draws the extra sprite.
                if (this.step < 7) {
                    this.offsetX = 0;
                    this.offsetY = 0;
                    break;
                }
                this.setMode(0);
                break;
            }
            case 5: {
                if (this.step < UnitController.shakeTable.length) {
                    // With no hp change, the hp phase is marked done at once so that paint shows
                    // the mp value. A pass through the 14-entry table takes 14 calls.
                    if (this.unit.hpDelta == 0 && this.step == 0) {
                        this.triggered = true;
                    }
                    this.jumpOffset = UnitController.shakeTable[this.step];
                    break;
                }
                // After an hp pass, a nonzero mpDelta runs the table again from index 1, because
                // step is incremented right after. Otherwise the mode ends.
                if (!this.triggered && this.unit.mpDelta != 0) {
                    this.triggered = true;
                    this.step = 0;
                    break;
                }
                this.setMode(0);
                break;
            }
        }
        ++this.step;
        return this.mode == 0;
    }
    
    public final void paint(final Graphics graphics) {
        // A hidden friendly unit blinks: while the counter goes 1 to 8 it skips the calls where
        // the counter is 3 and 6. Once the counter passes 7 it is no longer drawn.
        if (!this.visible && this.unit.friendly) {
            if (this.hideCounter > 7) {
                return;
            }
            ++this.hideCounter;
            if (this.hideCounter % 3 == 0) {
                return;
            }
        }
        // Non-friendly units are drawn 5 pixels lower.
        final int yOffset = this.unit.friendly ? 0 : 5;
        int shiftX = 0;
        int x = 0;
        int y = 0;
        FrameSheet image = ImageCache.getImage(this.unit.imageId);
        final int cellWidth = image.getCellWidth();
        final int cellHeight = image.getCellHeight();
        int frame = 0;
        switch (this.state) {
            case 0: {
                this.drawX = 0;
                this.drawY = 0;
                // A non-friendly unit that has acted shows frame 2. Otherwise hopOffset shrinks by
                // 2 per paint down to 0 (5, 3, 1, 0), shifting friendly units right and others
                // left. Non-friendly units in mode 1 or 2 use frame 1.
                if (!this.unit.friendly && this.unit.acted) {
                    frame = 2;
                }
                else {
                    this.hopOffset -= 2;
                    this.hopOffset = ((this.hopOffset >= 0) ? this.hopOffset : 0);
                    if (this.unit.friendly) {
                        frame = 0;
                        shiftX = this.hopOffset;
                    }
                    else {
                        shiftX = -this.hopOffset;
                        frame = (this.mode != 1 && this.mode != 2) ? 0 : 1;
                    }
                }
                // The unit is centred on baseX, with its bottom edge on baseY.
                x = this.baseX + this.offsetX - cellWidth / 2;
                y = this.baseY - cellHeight;
                break;
            }
            case 1: {
                // frameIndex advances once per paint. A friendly unit's drawX moves by the negated
                // bob value, so index 1 moves it 4 pixels right, and indexes 4 to 7 use frame 1.
                // Non-friendly units stay in place on frame 0.
                final byte bob = (byte)((this.frameIndex < UnitController.bobTable.length) ? UnitController.bobTable[this.frameIndex] : 0);
                if (this.frameIndex > 3 && this.frameIndex <= 7) {
                    frame = 1;
                }
                else {
                    frame = 0;
                }
                int moveX;
                if (this.unit.friendly) {
                    moveX = -bob;
                }
                else {
                    moveX = 0;
                    frame = 0;
                }
                this.drawX += moveX;
                ++this.frameIndex;
                x = this.drawX + this.offsetX - cellWidth / 2;
                y = this.drawY - cellHeight;
                break;
            }
            case 2:
            case 3:
            case 4: {
                x = this.drawX + this.offsetX - cellWidth / 2;
                y = this.drawY - cellHeight;
                break;
            }
        }
        image.drawGlyph(graphics, frame, x + shiftX, y + yOffset);
      
        switch (this.mode) {
            case 4: {
                // The sprite is centred on baseX and sits 7 pixels plus its height above baseY,
                // shifted by jumpOffset. It is skipped when the image is null.
                image = ImageCache.getImage(6105);
                if (image != null) {
                    image.draw(graphics, this.baseX - image.getCellWidth() / 2, this.baseY + this.jumpOffset - 7 - image.getCellHeight());
                    break;
                }
                break;
            }
            case 5: {
                if (this.unit.hpDelta == 0 && this.unit.mpDelta == 0) {
                    break;
                }
                // Before triggered is set, the hp change is drawn, and after it the mp change.
                // Each uses a sprite chosen by the sign of the value and is raised by the shake
                // offset.
                if (!this.triggered) {
                    image = ImageCache.getImage((this.unit.hpDelta > 0) ? 6055 : 6054);
                    DrawUtil.drawNumberWithSprite(this.unit.hpDelta, 1, image, graphics, this.baseX, this.baseY + this.jumpOffset - 7);
                    break;
                }
                image = ImageCache.getImage((this.unit.mpDelta > 0) ? 6057 : 6056);
                DrawUtil.drawNumberWithSprite(this.unit.mpDelta, 1, image, graphics, this.baseX, this.baseY + this.jumpOffset - 7);
                break;
            }
        }
    }
}
