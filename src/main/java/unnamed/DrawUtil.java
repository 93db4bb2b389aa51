/*
 * Keeps a screen-sized off-screen image that works as a ring buffer: tile maps are drawn into it
 * around a wrapping scroll origin, and it is copied back to the screen in up to four pieces, so
 * scrolling needs only the newly exposed row or column to be redrawn. Alongside it are a second
 * fixed-size image, bordered frames and panels built from color and inset triples, text with
 * wrapping and color markers, numbers drawn digit by digit, and scroll and progress bars.
 * createBuffer must run before any tile or edge drawing, because those write through
 * bufferGraphics and wrap against bufferWidth and bufferHeight. The saved color and clip form a
 * single slot, so save and restore pairs cannot nest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Null until createBuffer runs and never replaced after that, so a later change of screen size
     * does not resize it.
     */
    private static Image bufferImage;
    /**
     * Coordinates here are buffer space, not view space; view position p is stored at p + size -
     * scroll when p is below the scroll origin, else at p - scroll.
     */
    public static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Scroll origin inside the ring, kept within 0 to bufferWidth inclusive by scroll; clearBuffer
     * resets it to 0.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Scratch rectangle as left, top, right and bottom, reused for each quarter by drawWrappedTile
     * and drawTileEdge.
     */
    private static int[] clipBounds = new int[4];
    /**
     * Created once by createSecondaryBuffer at the size given on the first call.
     */
    private static Image secondaryImage;
    public static Graphics secondaryGraphics;
    public static int secondaryWidth;
    public static int secondaryHeight;
    /**
     * Arrays of color, horizontal inset and vertical inset triples, read by drawBorders or by
     * drawFrame.
     */
    private static final int[] borderColorsPlain;
    private static final int[] borderColorsDark;
    private static final int[] borderColorsLight;
    /**
     * Four edge slots (left, right, top, bottom) that drawPanel refills on each call before
     * passing them to drawFrame.
     */
    private static final int[][] frameSlots;
    /**
     * Quadruples of image id, frame, x offset and y offset, read by drawCornerIcons.
     */
    private static final int[] iconPlacements;
    /**
     * 30 when the screen is wider than 200 pixels, otherwise 12, fixed at class load.
     */
    public static final int cellSize;
    private static final int[] panelColorsA;
    private static final int[] panelColorsB;
    private static int[] buttonColorsDark;
    private static int[] buttonColorsLight;
    /**
     * Edge slots refilled by drawTabFrame for each style before drawFrame reads them.
     */
    private static final int[][] tabSlots;
    /**
     * One saved color and clip shared by every save and restore pair, so a second save before the
     * restore overwrites the first.
     */
    private static int savedColor;
    private static int[] savedClip;
    /**
     * Three colors for the 1, 2 and 1 pixel wide columns of the scroll track and of the thumb.
     */
    private static int[] scrollTrackColors;
    private static int[] scrollThumbColors;
    /**
     * Holds the decimal digits of a number, least significant first, for drawNumber and
     * drawNumberWithSprite; it has room for nine digits.
     */
    private static byte[] digitBuffer;
    private static int unusedOffset;

    /**
     * Allocates the ring buffer at the current screen size on the first call only, then clears it
     * to black with the origin at zero.
     */
    public static void createBuffer() {
        if (bufferImage == null) {
            bufferWidth = Screen.screenWidth;
            bufferHeight = Screen.screenHeight;

            // Estimates two bytes per pixel, for example 240 by 320 gives 153600 bytes; the
            // multiply happens in int before the widening cast.
            long requiredBytes = (long) (bufferWidth * bufferHeight << 1);

            // When free heap is below the estimate it asks for a collection and waits four
            // seconds, but it allocates in either case.
            if (Runtime.getRuntime().freeMemory() < requiredBytes) {
                System.gc();

                try {
                    Thread.sleep(4000L);
                } catch (Exception ignored) {
                }
            }

            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(Screen.font);
            // A new mutable image starts out white, so it is filled black here to match empty
            // tiles.
            clearBuffer();
        }
    }

    // The buffer is used as a ring: the scroll origin wraps around its width and height.
    public static void scroll(int dx, int dy) {
        // Wraps by a single buffer length, for example width 240, origin 230 and dx 20 gives 250
        // and then 10; steps longer than one buffer length are not fully wrapped.
        scrollX += dx;
        scrollY += dy;

        if (scrollX > bufferWidth) {
            scrollX -= bufferWidth;
        } else if (scrollX < 0) {
            scrollX += bufferWidth;
        }

        if (scrollY > bufferHeight) {
            scrollY -= bufferHeight;
        } else if (scrollY < 0) {
            scrollY += bufferHeight;
        }
    }

    // Draws a tile into the ring buffer, split into up to four parts around the scroll origin.
    private static void drawWrappedTile(FrameSheet tiles, int frame, int x, int y) {
        int width = tiles.getCellWidth();
        int height = tiles.getCellHeight();

        // Top-left quarter of the view, which is kept at the bottom-right of the buffer, hence the
        // + size - scroll shift.
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + width, scrollX);
        clipBounds[3] = Math.min(y + height, scrollY);

        // With width 240, scrollX 100 and a 16 wide tile at x 90, this piece is 10 wide with srcX
        // 0 and lands at buffer x 230, ending exactly at the buffer edge.
        int visibleWidth = clipBounds[2] - clipBounds[0];
        int visibleHeight = clipBounds[3] - clipBounds[1];

        if (visibleWidth > 0 && visibleHeight > 0) {
            int srcX = clipBounds[0] - x;
            int srcY = clipBounds[1] - y;
            int destX = clipBounds[0] + bufferWidth - scrollX;
            int destY = clipBounds[1] + bufferHeight - scrollY;

            // destX - srcX is where the tile's top-left corner would fall in buffer space; only
            // the visible sub-rectangle starting at srcX, srcY is passed.
            tiles.drawRegion(bufferGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, visibleWidth, visibleHeight);
        }

        // Top-right quarter: view columns at or past scrollX are stored from buffer column 0, so x
        // shifts by -scrollX while y keeps the wrap shift.
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + width, bufferWidth);
        clipBounds[3] = Math.min(y + height, scrollY);

        visibleWidth = clipBounds[2] - clipBounds[0];
        visibleHeight = clipBounds[3] - clipBounds[1];

        if (visibleWidth > 0 && visibleHeight > 0) {
            int srcX = clipBounds[0] - x;
            int srcY = clipBounds[1] - y;
            // Continuing the example, the remaining 6 columns start at view x 100 with srcX 10 and
            // land at buffer x 0, so the tile's origin falls at -10.
            int destX = clipBounds[0] - scrollX;
            int destY = clipBounds[1] + bufferHeight - scrollY;

            tiles.drawRegion(bufferGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, visibleWidth, visibleHeight);
        }

        // Bottom-left quarter: rows at or past scrollY are stored from buffer row 0.
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + width, scrollX);
        clipBounds[3] = Math.min(y + height, bufferHeight);

        visibleWidth = clipBounds[2] - clipBounds[0];
        visibleHeight = clipBounds[3] - clipBounds[1];

        if (visibleWidth > 0 && visibleHeight > 0) {
            int srcX = clipBounds[0] - x;
            int srcY = clipBounds[1] - y;
            int destX = clipBounds[0] + bufferWidth - scrollX;
            int destY = clipBounds[1] - scrollY;

            tiles.drawRegion(bufferGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, visibleWidth, visibleHeight);
        }

        // Bottom-right quarter: both axes lie past the origin, so both shift by -scroll; a tile
        // fully inside one quarter yields one draw and the other three are skipped.
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + width, bufferWidth);
        clipBounds[3] = Math.min(y + height, bufferHeight);

        visibleWidth = clipBounds[2] - clipBounds[0];
        visibleHeight = clipBounds[3] - clipBounds[1];

        if (visibleWidth > 0 && visibleHeight > 0) {
            int srcX = clipBounds[0] - x;
            int srcY = clipBounds[1] - y;
            int destX = clipBounds[0] - scrollX;
            int destY = clipBounds[1] - scrollY;

            tiles.drawRegion(bufferGraphics, frame, destX - srcX, destY - srcY, srcX, srcY, visibleWidth, visibleHeight);
        }
    }

    /**
     * Copies the whole buffer unshifted at 0,0 within the given clip, then restores the caller's
     * color and clip; it ignores the scroll origin.
     */
    public static void drawBufferClipped(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        saveGraphicsState(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(bufferImage, 0, 0, 0);
        restoreGraphicsState(g);
    }

    /**
     * Inverse of the drawWrappedTile mapping: the buffer is drawn up to four times, once per
     * quarter of the target area, each under a clip bounding that quarter and taken from the
     * caller's clip.
     */
    public static void drawWrappedBuffer(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // With width 240 and scrollX 100, the image is drawn at x -140 so that buffer column 140
        // appears at screen x 0.
        if (scrollX - x > 0 && scrollY - y > 0) {
            g.setClip(Math.max(clipX, x), Math.max(clipY, y), Math.min(scrollX - x, clipWidth), Math.min(scrollY - y, clipHeight));
            g.drawImage(bufferImage, -(bufferWidth - scrollX), -(bufferHeight - scrollY), 0);
        }

        // Buffer column 0 is placed at screen x scrollX, which shows the band stored at the start
        // of the buffer on the right side.
        if (x + width - scrollX > 0 && scrollY - y > 0) {
            g.setClip(Math.max(clipX, scrollX), Math.max(clipY, y), Math.min(x + width - scrollX, clipWidth), Math.min(scrollY - y, clipHeight));
            g.drawImage(bufferImage, scrollX, -(bufferHeight - scrollY), 0);
        }

        if (scrollX - x > 0 && y + height - scrollY > 0) {
            g.setClip(Math.max(clipX, x), Math.max(clipY, scrollY), Math.min(scrollX - x, clipWidth), Math.min(y + height - scrollY, clipHeight));
            g.drawImage(bufferImage, -(bufferWidth - scrollX), scrollY, 0);
        }

        // The caller's clip is read once at the start and not put back, so g keeps the clip of the
        // last quarter drawn.
        if (x + width - scrollX > 0 && y + height - scrollY > 0) {
            g.setClip(Math.max(clipX, scrollX), Math.max(clipY, scrollY), Math.min(x + width - scrollX, clipWidth), Math.min(y + height - scrollY, clipHeight));
            g.drawImage(bufferImage, scrollX, scrollY, 0);
        }
    }

    /**
     * Needs createBuffer to have run, because it writes through bufferGraphics.
     */
    public static void clearBuffer() {
        scrollY = 0;
        // Zeroing the origin makes buffer space equal to view space again, so the whole map must
        // be redrawn after this.
        scrollX = 0;

        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Size and image are fixed by the first call; later calls with other sizes do nothing, and the
     * image is not cleared.
     */
    public static void createSecondaryBuffer(int width, int height) {
        if (secondaryImage == null) {
            long requiredBytes = (long) (width * height << 1);

            // Same two-bytes-per-pixel estimate and four second wait as createBuffer.
            if (Runtime.getRuntime().freeMemory() < requiredBytes) {
                System.gc();

                try {
                    Thread.sleep(4000L);
                } catch (Exception ignored) {
                }
            }

            secondaryWidth = width;
            secondaryHeight = height;

            secondaryImage = Image.createImage(width, height);
            secondaryGraphics = secondaryImage.getGraphics();
            secondaryGraphics.setFont(Screen.font);
        }
    }

    /**
     * Leaves the given clip set on g afterwards.
     */
    public static void drawSecondaryBuffer(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(secondaryImage, x, y, 0);
    }

    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Called before changes to g's color or clip and paired with restoreGraphicsState in the same
     * method.
     */
    private static void saveGraphicsState(Graphics g) {
        savedColor = g.getColor();
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    private static void restoreGraphicsState(Graphics g) {
        g.setColor(savedColor);
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    // Each entry is a triple of color, horizontal inset and vertical inset.
    public static void drawBorders(Graphics g, int x, int y, int width, int height, int[] colors) {
        if (colors == null) {
            return;
        }

        saveGraphicsState(g);

        int length = colors.length;

        // colors.length must be a multiple of three; an inset of 1 on a 20 wide area gives x + 1
        // and width 18.
        for (int index = 0; index < length; index += 3) {
            int rectX = x + colors[index + 1];
            int rectY = y + colors[index + 2];
            int rectWidth = width - (colors[index + 1] << 1);
            int rectHeight = height - (colors[index + 2] << 1);
            int color;

            // Only positive colors are filled, so a color of 0 leaves that layer out.
            if ((color = colors[index]) > 0) {
                fillRectColor(g, rectX, rectY, rectWidth, rectHeight, color);
            }
        }

        restoreGraphicsState(g);
    }

    // Slots 0..3 hold the line triples for the left, right, top and bottom edges.
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int[][] slots, FrameSheet corners, int cornerMode) {
        saveGraphicsState(g);

        int cornerWidth = 0;
        int cornerHeight = 0;

        // Without a corner sheet the corner size stays 0 and the lines run the full length.
        if (corners != null) {
            cornerWidth = corners.getCellWidth();
            cornerHeight = corners.getCellHeight();
        }

        int slotCount = slots.length;

        for (int slot = 0; slot < slotCount; slot++) {
            int[] segments;

            if ((segments = slots[slot]) != null) {
                for (int index = 0; index < segments.length; index += 3) {
                    int lineX = 0;
                    int lineY = 0;
                    int lineWidth = 0;
                    int lineHeight = 0;

                    switch (slot) {
                        case 0:
                        case 1:
                            lineX = x + segments[index + 1];
                            lineY = y + cornerHeight + segments[index + 2];
                            lineWidth = width - (segments[index + 1] << 1);
                            // The shift binds after the addition, so the corner height plus the
                            // inset is removed at both ends, e.g. height 40, corner 6, inset 0
                            // gives 28.
                            lineHeight = height - (cornerHeight + segments[index + 2] << 1);
                            break;

                        case 2:
                        case 3:
                            lineX = x + cornerWidth + segments[index + 1];
                            lineY = y + segments[index + 2];
                            lineWidth = width - (cornerWidth + segments[index + 1] << 1);
                            lineHeight = height - (segments[index + 2] << 1);
                            break;
                    }

                    int color = segments[index];
                    int side = slot;

                    // Unlike drawBorders, a color of 0 is drawn here; only negative colors are
                    // left out.
                    if (side >= 0 && color >= 0) {
                        g.setColor(color);

                        switch (side) {
                            case 0:
                                g.drawLine(lineX, lineY, lineX, lineY + lineHeight);
                                break;

                            case 1:
                                // A triple with horizontal inset 1 on the right edge puts the line
                                // at x + width - 2, one pixel in from the outer column.
                                g.drawLine(lineX + lineWidth - 1, lineY, lineX + lineWidth - 1, lineY + lineHeight);
                                break;

                            case 2:
                                g.drawLine(lineX, lineY, lineX + lineWidth, lineY);
                                break;

                            case 3:
                                g.drawLine(lineX, lineY + lineHeight - 1, lineX + lineWidth, lineY + lineHeight - 1);
                                break;
                        }
                    }
                }
            }
        }

        if (corners != null) {
            // Mode 0 draws frames 0 to 3 at the four corners, mode 1 only the top two, and any
            // other mode none.
            switch (cornerMode) {
                case 0:
                    corners.drawGlyph(g, 0, x, y);
                    corners.drawGlyph(g, 1, x + width - cornerWidth, y);
                    corners.drawGlyph(g, 2, x, y + height - cornerHeight);
                    corners.drawGlyph(g, 3, x + width - cornerWidth, y + height - cornerHeight);
                    break;

                case 1:
                    corners.drawGlyph(g, 0, x, y);
                    corners.drawGlyph(g, 1, x + width - cornerWidth, y);

                default:
                    break;
            }
        }

        restoreGraphicsState(g);
    }

    /**
     * One triple with zero insets fills the whole area in a single color.
     */
    public static void drawPlainFrame(Graphics g, int x, int y, int width, int height) {
        drawBorders(g, x, y, width, height, borderColorsPlain);
    }

    // Each placement is image id, frame, x offset and y offset; -1 aligns to the far edge.
    public static void drawCornerIcons(Graphics g, int x, int y, int width, int height, int style) {
        FrameSheet icon = null;
        int[] placements = iconPlacements;
        height -= 2;
        width -= 2;
        y++;
        x++;

        if (placements != null) {
            for (int index = 0; index < placements.length; index += 4) {
                // Placements whose image the cache returns as null are skipped.
                if ((icon = ImageCache.getImage(placements[index])) != null) {
                    int frame = placements[index + 1];
                    int offsetX = placements[index + 2];
                    int offsetY = placements[index + 3];

                    if (offsetX == -1) {
                        offsetX = width - icon.getCellWidth();
                    }

                    if (offsetY == -1) {
                        offsetY = height - icon.getCellHeight();
                    }

                    icon.drawGlyph(g, frame, x + offsetX, y + offsetY);
                }
            }
        }
    }

    /**
     * The arrays with horizontal insets step the left and right lines inward; those with vertical
     * insets step the top and bottom lines inward; all four corners come from sheet 6021.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
        FrameSheet corners = ImageCache.getImage(6021);
        frameSlots[0] = borderColorsLight;
        frameSlots[1] = borderColorsLight;
        frameSlots[2] = borderColorsDark;
        frameSlots[3] = borderColorsDark;
        drawFrame(g, x, y, width, height, frameSlots, corners, 0);
    }

    /**
     * Style 0 or 1 picks a one-triple fill inset by one pixel; any other style leaves colors null
     * and nothing is drawn.
     */
    public static void drawButtonFrame(Graphics g, int x, int y, int width, int height, int style) {
        int[] colors = null;

        switch (style) {
            case 0:
                colors = panelColorsA;
                break;

            case 1:
                colors = panelColorsB;
        }

        drawBorders(g, x + 1, y + 1, width - 2, height - 2, colors);
    }

    /**
     * Style 0 draws all edges and four corners, style 1 leaves out the bottom edge and the bottom
     * corners, style 3 draws only the four corners from sheet 6028, and other styles draw nothing.
     */
    public static void drawTabFrame(Graphics g, int x, int y, int width, int height, int style) {
        FrameSheet corners = null;
        int cornerMode = 0;

        switch (style) {
            case 0:
                tabSlots[0] = buttonColorsLight;
                tabSlots[1] = buttonColorsLight;
                tabSlots[2] = buttonColorsDark;
                tabSlots[3] = buttonColorsDark;
                corners = ImageCache.getImage(6021);
                break;

            case 1:
                tabSlots[0] = buttonColorsLight;
                tabSlots[1] = buttonColorsLight;
                tabSlots[2] = buttonColorsDark;
                tabSlots[3] = null;
                corners = ImageCache.getImage(6021);
                cornerMode = 1;
                break;

            case 3:
                tabSlots[0] = null;
                tabSlots[1] = null;
                tabSlots[2] = null;
                tabSlots[3] = null;
                corners = ImageCache.getImage(6028);
                break;

            case 2:
            default:
                tabSlots[0] = null;
                tabSlots[1] = null;
                tabSlots[2] = null;
                tabSlots[3] = null;
        }

        drawFrame(g, x, y, width, height, tabSlots, corners, cornerMode);
    }

    /**
     * When outlined, four copies offset by one pixel up, down, left and right are drawn in a fixed
     * color, and the glyph in the caller's color goes on top.
     */
    public static void drawChar(Graphics g, char ch, int x, int y, boolean outlined) {
        saveGraphicsState(g);

        if (outlined) {
            int color = g.getColor();
            g.setColor(12042694);
            // Anchor 0 is treated by MIDP as TOP|LEFT.
            g.drawChar(ch, x, y + 1, 0);
            g.drawChar(ch, x, y - 1, 0);
            g.drawChar(ch, x + 1, y, 0);
            g.drawChar(ch, x - 1, y, 0);
            g.setColor(color);
        }

        g.drawChar(ch, x, y, 0);
        restoreGraphicsState(g);
    }

    /**
     * Same outline scheme as drawChar, applied to a whole string.
     */
    public static void drawText(Graphics g, String text, int x, int y, boolean outlined) {
        saveGraphicsState(g);

        if (outlined) {
            int color = g.getColor();
            g.setColor(12042694);
            g.drawString(text, x, y + 1, 0);
            g.drawString(text, x, y - 1, 0);
            g.drawString(text, x + 1, y, 0);
            g.drawString(text, x - 1, y, 0);
            g.setColor(color);
        }

        g.drawString(text, x, y, 0);
        restoreGraphicsState(g);
    }

    /**
     * Characters '!' through 255 map to frame ch - 33 of a bitmap glyph sheet, shifted down by
     * half of (lineGap - 16), e.g. 2 pixels for a line gap of 20.
     */
    public static final boolean drawGlyph(char ch, Graphics g, int x, int y, boolean outlined) {
        if (ch >= '!' && ch <= 255) {
            FrameSheet glyphs;

            if ((glyphs = ImageCache.getImage(6104)) != null) {
                glyphs.drawGlyph(g, ch - 33, x, y + (Screen.lineGap - 16) / 2);
            } else {
                // Falls back to the device font when the sheet is not loaded, and still returns
                // true.
                drawChar(g, ch, x, y, outlined);
            }

            return true;
        } else {
            // Space, control characters and characters above 255 return false so the caller draws
            // or skips them.
            return false;
        }
    }

    /**
     * The bar spans width + 5 starting 3 pixels left of x; for width 100 it ends at x + 102, where
     * the right end cap begins, and the left cap starts at x - 5.
     */
    public static void drawHeaderBar(Graphics g, int x, int y, int width) {
        FrameSheet bar = ImageCache.getImage(6026);
        FrameSheet ends = ImageCache.getImage(6027);
        bar.drawRegionAt(g, x - 3, y + Screen.itemGap, 0, 0, width + 5, bar.getCellHeight());
        ends.drawGlyph(g, 0, x - 5, y + Screen.itemGap);
        ends.drawGlyph(g, 1, x + width + 2, y + Screen.itemGap);
    }

    /**
     * total must be non-zero; thumb offset and length are scaled by integer division.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int height, int position, int visible, int total) {
        g.setColor(scrollTrackColors[0]);
        g.fillRect(x, y, 1, height);
        g.setColor(scrollTrackColors[1]);
        g.fillRect(x + 1, y, 2, height);
        g.setColor(scrollTrackColors[2]);
        g.fillRect(x + 3, y, 1, height);

        int thumbY = position * height / total;
        int thumbHeight = visible * height / total;

        // Snaps the thumb to the track end when it stops short by under two pixels; height 100,
        // total 30, visible 10 and position 20 give offset 66 and length 33, ending at 99, so the
        // length becomes 34.
        if (Math.abs(thumbY + thumbHeight - height) < 2) {
            thumbHeight = height - thumbY;
        }

        g.setColor(scrollThumbColors[0]);
        g.fillRect(x, y + thumbY, 1, thumbHeight);
        g.setColor(scrollThumbColors[1]);
        g.fillRect(x + 1, y + thumbY, 2, thumbHeight);
        g.setColor(scrollThumbColors[2]);
        g.fillRect(x + 3, y + thumbY, 1, thumbHeight);
    }

    /**
     * With sound on, frames 0 and 1 go at the two bottom corners in an order set by
     * Screen.swapped; with sound off, the sheet's draw is used at one bottom corner, the right
     * when swapped, else the left.
     */
    public static void drawSoftKeyIcons(Graphics g) {
        FrameSheet icons = ImageCache.getImage(6101);

        if (GameData.soundOn) {
            int leftFrame = 0;
            int rightFrame = 1;

            if (!Screen.swapped) {
                leftFrame = 1;
                rightFrame = 0;
            }

            icons.drawGlyph(g, leftFrame, 0, Screen.screenHeight - icons.getCellHeight());
            icons.drawGlyph(g, rightFrame, Screen.screenWidth - icons.getCellWidth(), Screen.screenHeight - icons.getCellHeight());
        } else if (Screen.swapped) {
            icons.draw(g, Screen.screenWidth - icons.getCellWidth(), Screen.screenHeight - icons.getCellHeight());
        } else {
            icons.draw(g, 0, Screen.screenHeight - icons.getCellHeight());
        }
    }

    // Tiles are 16x16 pixels; a map value of 0 or less means an empty cell.
    public static void drawTileMap(FrameSheet tiles, byte[] map, int originX, int originY, int mapWidth, int startCol, int startRow, int endCol, int endRow) {
        // Shifting by 4 multiplies by 16, so startCol 2 with originX -5 starts drawing at x 27.
        int colOffset = startCol << 4;
        int drawY = originY + (startRow << 4);

        // Row and column ranges exclude their end; the map is row-major with mapWidth cells per
        // row.
        for (int row = startRow; row < endRow; ++row) {
            int drawX = originX + colOffset;
            int rowStart = row * mapWidth;

            for (int col = startCol; col < endCol; ++col) {
                byte tile;

                // The tile value is passed as the frame index; empty cells are skipped, so earlier
                // pixels at that spot in the ring remain.
                if ((tile = map[rowStart + col]) > 0) {
                    drawWrappedTile(tiles, tile, drawX, drawY);
                }

                drawX += 16;
            }

            drawY += 16;
        }
    }

    // Redraws one row (horizontal) or one column of the map; empty cells are cleared to black.
    public static void drawTileEdge(FrameSheet tiles, boolean horizontal, byte[] map, int originX, int originY, int mapWidth, int from, int to, int fixedIndex) {
        // When horizontal, fixedIndex is the row and index walks columns; otherwise fixedIndex is
        // the column and index walks rows.
        int fixedOffset = fixedIndex << 4;

        for (int index = from; index < to; ++index) {
            int mapIndex;
            int x;
            int y;

            if (horizontal) {
                mapIndex = fixedIndex * mapWidth + index;
                x = originX + (index << 4);
                y = originY + fixedOffset;
            } else {
                mapIndex = index * mapWidth + fixedIndex;
                x = originX + fixedOffset;
                y = originY + (index << 4);
            }

            byte tile;

            if ((tile = map[mapIndex]) > 0) {
                drawWrappedTile(tiles, tile, x, y);
            } else {
                // Empty cells are filled black over the same four quarters that drawWrappedTile
                // uses, so pixels left from content scrolled out are overwritten.
                int cellWidth = 16;
                int cellHeight = 16;
                bufferGraphics.setColor(0);
                clipBounds[0] = Math.max(x, 0);
                clipBounds[1] = Math.max(y, 0);
                clipBounds[2] = Math.min(x + cellWidth, scrollX);
                clipBounds[3] = Math.min(y + cellHeight, scrollY);

                int visibleWidth = clipBounds[2] - clipBounds[0];
                int visibleHeight = clipBounds[3] - clipBounds[1];

                if (visibleWidth > 0 && visibleHeight > 0) {
                    int destX = clipBounds[0] + bufferWidth - scrollX;
                    int destY = clipBounds[1] + bufferHeight - scrollY;

                    bufferGraphics.fillRect(destX, destY, visibleWidth, visibleHeight);
                }

                clipBounds[0] = Math.max(x, scrollX);
                clipBounds[1] = Math.max(y, 0);
                clipBounds[2] = Math.min(x + cellWidth, bufferWidth);
                clipBounds[3] = Math.min(y + cellHeight, scrollY);

                visibleWidth = clipBounds[2] - clipBounds[0];
                visibleHeight = clipBounds[3] - clipBounds[1];

                if (visibleWidth > 0 && visibleHeight > 0) {
                    int destX = clipBounds[0] - scrollX;
                    int destY = clipBounds[1] + bufferHeight - scrollY;

                    bufferGraphics.fillRect(destX, destY, visibleWidth, visibleHeight);
                }

                clipBounds[0] = Math.max(x, 0);
                clipBounds[1] = Math.max(y, scrollY);
                clipBounds[2] = Math.min(x + cellWidth, scrollX);
                clipBounds[3] = Math.min(y + cellHeight, bufferHeight);

                visibleWidth = clipBounds[2] - clipBounds[0];
                visibleHeight = clipBounds[3] - clipBounds[1];

                if (visibleWidth > 0 && visibleHeight > 0) {
                    int destX = clipBounds[0] + bufferWidth - scrollX;
                    int destY = clipBounds[1] - scrollY;

                    bufferGraphics.fillRect(destX, destY, visibleWidth, visibleHeight);
                }

                clipBounds[0] = Math.max(x, scrollX);
                clipBounds[1] = Math.max(y, scrollY);
                clipBounds[2] = Math.min(x + cellWidth, bufferWidth);
                clipBounds[3] = Math.min(y + cellHeight, bufferHeight);

                visibleWidth = clipBounds[2] - clipBounds[0];
                visibleHeight = clipBounds[3] - clipBounds[1];

                if (visibleWidth > 0 && visibleHeight > 0) {
                    int destX = clipBounds[0] - scrollX;
                    int destY = clipBounds[1] - scrollY;

                    bufferGraphics.fillRect(destX, destY, visibleWidth, visibleHeight);
                }
            }
        }
    }

    /**
     * Only acts when Screen.largeItems is set; the stripes are painted before translating, so they
     * cover the screen in unshifted coordinates.
     */
    public static void applyOffset(Graphics g, int stripeOffset, boolean drawBackground) {
        if (Screen.largeItems) {
            if (drawBackground) {
                drawStripes(g, stripeOffset, Screen.screenHeight);
            }

            g.translate(Screen.contentX, Screen.contentY);
        }
    }

    /**
     * Undoes the translation of applyOffset and must be paired with it, or later drawing stays
     * shifted.
     */
    public static void resetOffset(Graphics g) {
        if (Screen.largeItems) {
            g.translate(-Screen.contentX, -Screen.contentY);
        }
    }

    /**
     * Fifteen alternating 26 pixel stripes start at phase - 52, so the pattern moves with offset
     * and repeats every 52; offset 60 gives phase 8, and stripes cover -44 to 346.
     */
    public static void drawStripes(Graphics g, int offset, int height) {
        int phase = offset % 52;
        int startY = phase - 52;

        // Sets the clip to the stripe area and leaves it set.
        g.setClip(0, 0, Screen.screenWidth, height);

        for (int stripe = 0; stripe < 15; ++stripe) {
            g.setColor(stripe % 2 == 0 ? 15645799 : 16244404);
            g.fillRect(0, stripe * 26 + startY, Screen.screenWidth, 26);
        }
    }

    /**
     * Paired with clearViewportMargins, which removes this translation again.
     */
    public static void applyViewport(Graphics g) {
        if (Screen.viewportInset) {
            g.translate(Screen.clipX1, Screen.clipY1);
        }
    }

    /**
     * After undoing the translation it paints the four margins outside clipX1..clipX2 and
     * clipY1..clipY2 black; rectangles that run past scaleX or scaleY are cut by the clip.
     */
    public static void clearViewportMargins(Graphics g) {
        if (Screen.viewportInset) {
            g.translate(-Screen.clipX1, -Screen.clipY1);

            g.setClip(0, 0, Screen.scaleX, Screen.scaleY);
            g.setColor(0);
            g.fillRect(0, 0, Screen.clipX1, Screen.scaleY);
            g.fillRect(Screen.clipX2, 0, Screen.scaleX, Screen.scaleY);
            g.fillRect(0, 0, Screen.scaleX, Screen.clipY1);
            g.fillRect(0, Screen.clipY2, Screen.scaleX, Screen.scaleY);
        }
    }

    /**
     * A null text draws nothing; otherwise it is drawn from its first line with the outline taken
     * from Screen.textShadow.
     */
    public static void drawTextWithColor(Graphics g, String text, int x, int y, int maxWidth, int maxLines) {
        if (text != null) {
            g.setColor(0);
            drawWrappedText(text, maxWidth, 0, maxLines, g, x, y, Screen.textShadow);
        }
    }

    public static void drawIconById(int imageId, int x, int y, int frame) {
        drawWrappedTile(ImageCache.getImage(imageId), frame, x, y);
    }

    /**
     * Characters from 256 up use fontSpacing; others use 9 for line breaking and Screen.marginX
     * for the pen advance.
     */
    public static int charWidth(char ch, boolean forLayout) {
        if (ch >= 256) {
            return Screen.fontSpacing;
        } else {
            return forLayout ? 9 : Screen.marginX;
        }
    }

    // '|' breaks a line; '(' and ')' are color markers and take no space.
    public static int textWidth(String text) {
        // Adds the layout width of each character, so text with '|' returns the combined width of
        // all its lines.
        if (text == null) {
            return 0;
        }

        int width = 0;

        for (int index = 0; index < text.length(); ++index) {
            char ch;

            if ((ch = text.charAt(index)) != '|' && ch != ')' && ch != '(') {
                width += charWidth(ch, true);
            }
        }

        return width;
    }

    /**
     * Empty text counts as one line; a '|' or a character that reaches maxWidth starts a new line.
     */
    public static int countLines(String text, int maxWidth) {
        if (text == null) {
            return 0;
        }

        int lineWidth = 0;
        int lines = 1;

        for (int index = 0; index < text.length(); ++index) {
            char ch;

            if ((ch = text.charAt(index)) == '|') {
                ++lines;
                lineWidth = 0;
            } else if (ch != ')' && ch != '(' && (lineWidth += charWidth(ch, true)) >= maxWidth) {
                // the character that overflowed starts the next line
                --index;
                ++lines;
                lineWidth = 0;
            }
        }

        return lines;
    }

    /**
     * Draws from character 0 and returns the number of lines laid out.
     */
    public static int drawWrappedText(String text, int maxWidth, int firstLine, int maxLines, Graphics g, int x, int y, boolean outlined) {
        return drawWrappedTextRange(text, maxWidth, 0, firstLine, maxLines, g, x, y, outlined);
    }

    // A width or line count of 0 means no limit; '(' , ')' and '[' switch the text color.
    public static int drawWrappedTextRange(
        String text, int maxWidth, int startIndex, int firstLine, int maxLines, Graphics g, int x, int y, boolean outlined
    ) {
        int line = 0;
        int cursorX = x;

        if (maxWidth == 0) {
            maxWidth = 999;
        }

        if (maxLines == 0) {
            maxLines = 999;
        }

        // Each call starts in black, whatever color g had.
        g.setColor(0);

        for (int index = 0; index < text.length(); ++index) {
            char ch;

            switch (ch = text.charAt(index)) {
                case '(':
                    g.setColor(28903);
                    break;

                case ')':
                    g.setColor(0);
                    break;

                case '[':
                    g.setColor(8287578);
                    break;

                case '|':
                    cursorX = x;

                    if (line >= firstLine) {
                        y += Screen.lineHeight;
                    }

                    ++line;
                    break;

                default:
                    // Wrapping checks the layout width of the next character against the right
                    // limit, e.g. x 10 and maxWidth 30 wrap once the pen would pass 40.
                    if (cursorX + charWidth(ch, true) > x + maxWidth) {
                        cursorX = x;

                        if (line >= firstLine) {
                            y += Screen.lineHeight;
                        }

                        ++line;
                    }

                    // Spaces and characters before startIndex are not drawn; characters before
                    // startIndex also do not move the pen.
                    if (line >= firstLine && line <= firstLine + maxLines - 1 && ch != ' ' && index >= startIndex) {
                        if (drawGlyph(ch, g, cursorX, y, outlined)) {
                            // Glyph sheet characters advance a fixed 9 and break out early,
                            // skipping the marginX advance below.
                            cursorX += 9;
                            break;
                        }

                        drawChar(g, ch, cursorX, y, outlined);
                    }

                    if (index >= startIndex) {
                        cursorX += charWidth(ch, false);
                    }
                    break;
            }
        }

        // Returns the count of lines laid out, including skipped and hidden ones.
        return line + 1;
    }

    /**
     * The sign is dropped; align 1 centers on x, 2 right-aligns to x, and any other value
     * left-aligns.
     */
    public static void drawNumber(int value, boolean ignored, int align, Graphics g, int x, int y) {
        int remaining = Math.abs(value);
        int digitCount = 0;

        if (remaining == 0) {
            digitBuffer[digitCount++] = 0;
        } else {
            while (remaining > 0) {
                // Digits are stored least significant first and drawn in reverse; 205 becomes 5,
                // 0, 2.
                digitBuffer[digitCount++] = (byte) (remaining % 10);
                remaining /= 10;
            }
        }

        int drawX = x;

        if (align == 1) {
            // With marginX 8 and three digits, right alignment starts at x - 24 and centering at x
            // - 12.
            drawX = x - Screen.marginX * digitCount / 2;
        } else if (align == 2) {
            drawX = x - Screen.marginX * digitCount;
        }

        for (int digit = digitCount - 1; digit >= 0; --digit) {
            // Adding 48 turns the digit 0..9 into the characters '0'..'9' for the glyph sheet.
            drawGlyph((char) (digitBuffer[digit] + 48), g, drawX, y, Screen.textShadow);
            drawX += Screen.marginX;
        }
    }

    public static void drawNumberWithSprite(int value, int align, FrameSheet digits, Graphics g, int x, int y) {
        int remaining = Math.abs(value);
        int digitCount = 0;

        if (remaining == 0) {
            digitBuffer[digitCount++] = 0;
        } else {
            while (remaining > 0) {
                digitBuffer[digitCount++] = (byte) (remaining % 10);
                remaining /= 10;
            }
        }

        // Neighbouring digits overlap by one pixel column, e.g. a 7 wide cell gives a step of 6;
        // the digit value is the frame index.
        int step = digits.getCellWidth() - 1;

        if (align == 1) {
            x -= step * digitCount / 2;
        } else if (align == 2) {
            x -= step * digitCount;
        }

        for (int digit = digitCount - 1; digit >= 0; --digit) {
            digits.drawGlyph(g, digitBuffer[digit], x, y);
            x += step;
        }
    }

    /**
     * Draws the value left-aligned, then frame 10 of the digit sheet and the maximum; with step 6
     * the separator goes at x + 23 and the maximum at x + 30.
     */
    public static void drawSlider(Unit unit, boolean primary, boolean valueOnly, Graphics g, FrameSheet digits, int x, int y) {
        int value;
        int max;
        if (primary) {
            value = unit.getStat(3, 0);
            max = unit.getStat(2, 3);
        } else {
            value = unit.getStat(5, 0);
            max = unit.getStat(4, 3);
        }

        drawNumberWithSprite(value, 0, digits, g, x, y);

        if (!valueOnly) {
            int step = digits.getCellWidth() - 1;
            digits.drawGlyph(g, 10, x + (step << 2) - 1, y);
            drawNumberWithSprite(max, 0, digits, g, x + step * 5, y);
        }
    }

    public static void drawProgressBar(Unit unit, boolean primary, Graphics g, int x, int y, int width, int height) {
        int value;
        int max;
        int topColor;
        int middleColor;
        int bottomColor;
        if (primary) {
            value = unit.getStat(3, 0);
            max = unit.getStat(2, 3);
            topColor = 14288128;
            middleColor = 16730112;
            bottomColor = 14288128;
        } else {
            value = unit.getStat(5, 0);
            max = unit.getStat(4, 3);
            topColor = 4085133;
            middleColor = 3968500;
            bottomColor = 4085133;
        }

        int barWidth = 0;

        // Scales the fill by integer division, and a non-zero value that rounds to 0 gets one
        // pixel; value 3, max 500 and width 40 give 120 / 500 = 0, raised to 1.
        if (unit != null && (barWidth = value * width / max) < 1 && value != 0) {
            barWidth = 1;
        }

        // Two one-pixel lines and a two-row fill make a four-pixel-tall bar.
        g.setColor(topColor);
        g.drawLine(x, y, x + barWidth - 1, y);
        g.setColor(middleColor);
        g.drawLine(x, y + 1, x + barWidth - 1, y + 1);
        g.setColor(bottomColor);
        g.fillRect(x, y + 2, barWidth, 2);
    }

    /**
     * Same scaling and one-pixel minimum as drawProgressBar, drawn as a one-row top and a
     * three-row body one pixel wider.
     */
    public static void drawThinBar(Unit unit, Graphics g, int x, int y, int width, int height) {
        int value = unit.getStat(3, 0);
        int max = unit.getStat(2, 3);
        int topColor = 16170510;
        int bodyColor = 16170510;
        int barWidth = 0;

        if (unit != null && (barWidth = value * width / max) < 1 && value != 0) {
            barWidth = 1;
        }

        g.setColor(topColor);
        g.fillRect(x, y, barWidth, 1);
        g.setColor(bodyColor);
        g.fillRect(x, y + 1, barWidth + 1, 3);
    }

    /**
     * Nothing is drawn when sheet 6100 is not loaded; frames 0 and 1 change sides with
     * Screen.swapped and sit on the given bottom.
     */
    public static void drawSoftKeyCorners(Graphics g, int bottom) {
        FrameSheet corners;
        if ((corners = ImageCache.getImage(6100)) == null) {
            return;
        }

        if (Screen.swapped) {
            corners.drawGlyph(g, 0, 0, bottom - corners.getCellHeight());
            corners.drawGlyph(g, 1, Screen.screenWidth - corners.getCellWidth(), bottom - corners.getCellHeight());
        } else {
            corners.drawGlyph(g, 1, 0, bottom - corners.getCellHeight());
            corners.drawGlyph(g, 0, Screen.screenWidth - corners.getCellWidth(), bottom - corners.getCellHeight());
        }
    }

    static {
        borderColorsPlain = new int[]{15000268, 0, 0};
        // Vertical insets 0, 1 and 2 give three horizontal lines stepping inward, used for top and
        // bottom edges.
        borderColorsDark = new int[]{6244657, 0, 0, 15855839, 0, 1, 12234918, 0, 2};
        // Horizontal insets 0, 1 and 2 give three vertical lines stepping inward, used for left
        // and right edges.
        borderColorsLight = new int[]{6244657, 0, 0, 15855839, 1, 0, 12234918, 2, 0};
        frameSlots = new int[4][];
        // Three placements: sheet 6023 at the left against the bottom, 6024 at the top-left, and
        // 6025 at the bottom-right.
        iconPlacements = new int[]{6023, 0, 0, -1, 6024, 0, 0, 0, 6025, 0, -1, -1};
        cellSize = Screen.screenWidth > 200 ? 30 : 12;
        panelColorsA = new int[]{12368272, 0, 0};
        panelColorsB = new int[]{15000268, 0, 0};
        // Same inset layout as the border arrays, with a different third color.
        buttonColorsDark = new int[]{6244657, 0, 0, 15855839, 0, 1, 15395028, 0, 2};
        buttonColorsLight = new int[]{6244657, 0, 0, 15855839, 1, 0, 15395028, 2, 0};
        tabSlots = new int[4][];
        savedColor = 0;
        savedClip = new int[4];
        scrollTrackColors = new int[]{6447165, 9604962, 15986885};
        scrollThumbColors = new int[]{15986885, 13881487, 7960396};
        // Nine entries limit drawNumber and drawNumberWithSprite to nine digits.
        digitBuffer = new byte[9];
        unusedOffset = 0;
    }
}
