/*
 * Loads device settings once from the device.bin resource into static fields that other classes
 * read. init skips a leading int, reads a header (digit table, five hint bytes, slot order,
 * pointer flags, start point and rule records) and then a layout block in a fixed field order. A
 * missing resource throws, while a read error stops parsing quietly and leaves the later fields
 * unset. The stream is closed in either case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class Screen
{
    public static int[] digitChars;
    public static int digitCount;
    public static int hintA;
    public static int hintB;
    public static int hintC;
    public static int hintD;
    public static int hintE;
    private static int primarySlot;
    private static int secondarySlot;
    public static int activeSlot;
    public static int inactiveSlot;
    public static int activeStep;
    public static int inactiveStep;
    public static boolean swapped;
    public static short[] rules;
    public static boolean pointerEnabled;
    public static boolean showTouchImage;
    public static short startX;
    public static short startY;
    public static boolean offscreenEnabled;
    public static boolean viewportInset;
    public static int scaleX;
    public static int scaleY;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static int contentX;
    public static int contentY;
    public static int clipX1;
    public static int clipY1;
    public static int clipX2;
    public static int clipY2;
    public static int lineHeight;
    public static Font font = null;
    public static int fontSpacing;
    public static int marginX;
    public static int lineGap;
    private static boolean wideLayout;
    private static boolean shortLayout;
    public static boolean touchEnabled;
    public static int rowsPerPage;
    public static int rowHeight;
    public static int itemGap;
    public static int depth = 5;
    public static boolean isLandscape;
    public static int bannerId;
    public static boolean largeItems;
    public static int tickRate;
    /** Draw text with an outline. */
    public static boolean textShadow = true;
    
    public static void init() {
        Runtime.getRuntime().totalMemory();
        if ( !StoreUtil.openResource( "/", "device.bin" ) ) {
            throw new RuntimeException();
        }
        final DataInputStream input = StoreUtil.input;
        try {
            input.readInt();
            readHeader( input );
            final DataInputStream stream = input;
            Screen.offscreenEnabled = input.readBoolean();
            Screen.viewportInset = stream.readBoolean();
            Screen.scaleX = stream.readInt();
            Screen.scaleY = stream.readInt();
            Screen.contentWidth = stream.readInt();
            Screen.contentHeight = stream.readInt();
            Screen.clipX1 = stream.readInt();
            Screen.clipY1 = stream.readInt();
            Screen.clipX2 = stream.readInt();
            Screen.clipY2 = stream.readInt();
            // For example, a clip from 0 to 240 by 0 to 320 gives a 240x320 screen, and a 176x208
            // content area then sits at (32, 56).
            Screen.screenWidth = Screen.clipX2 - Screen.clipX1;
            Screen.screenHeight = Screen.clipY2 - Screen.clipY1;
            Screen.contentX = ( Screen.screenWidth - Screen.contentWidth ) / 2;
            Screen.contentY = ( Screen.screenHeight - Screen.contentHeight ) / 2;
            final DataInputStream layoutStream = input;
            final byte byte1 = input.readByte();
            // Font codes 1, 2 and 3 pick the system face in plain style at large, medium and small
            // size. Any other value leaves font unchanged.
            switch ( byte1 ) {
                case 1: {
                    Screen.font = Font.getFont( 0, 0, 16 );
                    break;
                }
                case 2: {
                    Screen.font = Font.getFont( 0, 0, 0 );
                    break;
                }
                case 3: {
                    Screen.font = Font.getFont( 0, 0, 8 );
                    break;
                }
            }
            Screen.marginX = layoutStream.readByte();
            Screen.fontSpacing = layoutStream.readByte();
            Screen.lineGap = layoutStream.readByte();
            // Row height is the font spacing plus three pixels.
            Screen.rowHeight = Screen.fontSpacing + 3;
            Screen.itemGap = layoutStream.readByte();
            // This byte is read and discarded so that the next field is read from its place in the
            // file.
            layoutStream.readByte();
            // Both flags are stored inverted, so a false in the file turns the layout on.
            Screen.wideLayout = !layoutStream.readBoolean();
            Screen.shortLayout = !layoutStream.readBoolean();
            Screen.touchEnabled = layoutStream.readBoolean();
            Screen.isLandscape = layoutStream.readBoolean();
            Screen.bannerId = layoutStream.readUnsignedByte();
            Screen.largeItems = layoutStream.readBoolean();
            Screen.tickRate = layoutStream.readInt();
            // These two shorts are read only to move past them.
            layoutStream.readShort();
            layoutStream.readShort();
            // The wide layout also copies speed entry 3 into entry 2 of the shared SpeedTable,
            // which changes index 2 for every Actor built afterwards.
            if ( Screen.wideLayout ) {
                Screen.lineHeight = 12;
                SpeedTable.speedValues[ 2 ] = SpeedTable.speedValues[ 3 ];
            }
            else {
                Screen.lineHeight = 16;
            }
            // lineHeight is 18 after init, whatever the wideLayout flag.
            Screen.lineHeight = 18;
            Screen.rowsPerPage = ( Screen.shortLayout ? 5 : 10 );
        }
        catch ( Exception ex ) {}
        StoreUtil.closeInput();
        System.gc();
    }
    
    private static void readHeader( final DataInputStream inputStream ) throws IOException {
        // The first byte is digitCount, the number of ten-entry digit sets. When the second byte
        // is positive, digitCount*10 unsigned bytes follow. Otherwise one default set holding 48
        // to 57 is used and digitCount becomes 1.
        Screen.digitCount = inputStream.readByte();
        final byte byte1;
        if ( ( byte1 = inputStream.readByte() ) <= 0 ) {
            Screen.digitCount = 1;
            ( Screen.digitChars = new int[ 1 * 10 ] )[ 0 ] = 48;
            Screen.digitChars[ 1 ] = 49;
            Screen.digitChars[ 2 ] = 50;
            Screen.digitChars[ 3 ] = 51;
            Screen.digitChars[ 4 ] = 52;
            Screen.digitChars[ 5 ] = 53;
            Screen.digitChars[ 6 ] = 54;
            Screen.digitChars[ 7 ] = 55;
            Screen.digitChars[ 8 ] = 56;
            Screen.digitChars[ 9 ] = 57;
        }
        else {
            Screen.digitChars = new int[ Screen.digitCount * 10 ];
            for ( int i = 0; i < Screen.digitCount * 10; ++i ) {
                Screen.digitChars[ i ] = inputStream.readUnsignedByte();
            }
        }
        Screen.hintA = inputStream.readByte();
        Screen.hintB = inputStream.readByte();
        Screen.hintC = inputStream.readByte();
        Screen.hintD = inputStream.readByte();
        Screen.hintE = inputStream.readByte();
        Screen.primarySlot = inputStream.readByte();
        Screen.secondarySlot = inputStream.readByte();
        // When the flag is true, the primary slot is active with step 1 and the secondary slot
        // inactive with step 3. When it is false, the roles and steps swap.
        if ( Screen.swapped = inputStream.readBoolean() ) {
            Screen.activeSlot = Screen.primarySlot;
            Screen.inactiveSlot = Screen.secondarySlot;
            Screen.activeStep = 1;
            Screen.inactiveStep = 3;
        }
        else {
            Screen.activeSlot = Screen.secondarySlot;
            Screen.inactiveSlot = Screen.primarySlot;
            Screen.activeStep = 3;
            Screen.inactiveStep = 1;
        }
        Screen.pointerEnabled = inputStream.readBoolean();
        Screen.showTouchImage = inputStream.readBoolean();
        Screen.startX = inputStream.readShort();
        Screen.startY = inputStream.readShort();
        final int count;
        // Each rule is five shorts stored flat, so rule i takes indexes 5i to 5i+4. A count of 0
        // leaves rules as it was.
        if ( ( count = inputStream.readUnsignedByte() ) > 0 ) {
            Screen.rules = new short[ count * 5 ];
            for ( int i = 0; i < count; ++i ) {
                Screen.rules[ i * 5 ] = inputStream.readShort();
                Screen.rules[ i * 5 + 1 ] = inputStream.readShort();
                Screen.rules[ i * 5 + 2 ] = inputStream.readShort();
                Screen.rules[ i * 5 + 3 ] = inputStream.readShort();
                Screen.rules[ i * 5 + 4 ] = inputStream.readShort();
            }
        }
    }
}
