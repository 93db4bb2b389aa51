/*
 * Decodes an image read from a stream into a grid of equal cells. It draws one cell by clipping
 * the graphics context to that cell and shifting the whole image so the cell lands at the target
 * point. The constructor reads the bytes into the shared StoreUtil.buffer, derives the cell size
 * from the given column and row counts, and stores each cell's top-left corner in row-major order.
 * The saved clip is kept in one static array shared by all sheets.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSheet
{
    private Image image;
    private int cellWidth;
    private int cellHeight;
    private short[] offsetsX;
    private short[] offsetsY;
    private static int[] clipSave;
    
    private void buildOffsets() {
        // For example, a 64x32 image with 16x16 cells gives 4 columns and 2 rows, and frame 5 (row
        // 1, column 1) sits at (16, 16).
        final int columns = this.image.getWidth() / this.cellWidth;
        final int rows = this.image.getHeight() / this.cellHeight;
        this.offsetsX = new short[ columns * rows ];
        this.offsetsY = new short[ columns * rows ];
        int index = 0;
        for ( int i = 0; i < rows; ++i ) {
            for ( int j = 0; j < columns; ++j ) {
                this.offsetsX[ index ] = (short)( j * this.cellWidth );
                this.offsetsY[ index ] = (short)( i * this.cellHeight );
                ++index;
            }
        }
    }

    public FrameSheet( final DataInputStream inputStream, final int length, final int columns, final int rows ) {
        this.image = readImage( inputStream, length );
        // Integer division drops any leftover pixels when the width or height is not a multiple of
        // the cell count.
        this.cellWidth = this.image.getWidth() / columns;
        this.cellHeight = this.image.getHeight() / rows;
        this.buildOffsets();
    }
    
    private static Image readImage( final DataInputStream inputStream, final int length ) {
        int read;
        try {
            // With a positive length, exactly that many bytes are read. With 0 or less, the stream
            // is read until it ends or the buffer is full. Both paths overwrite StoreUtil.buffer,
            // and any read error becomes a RuntimeException with no message.
            if ( length > 0 ) {
                inputStream.readFully( StoreUtil.buffer, 0, length );
                read = length;
            }
            else {
                read = 0;
                for ( int n; ( n = inputStream.read( StoreUtil.buffer, read, StoreUtil.buffer.length - read ) ) > 0; read += n ) {}
            }
        }
        catch ( Exception ex ) {
            throw new RuntimeException();
        }
        return Image.createImage( StoreUtil.buffer, 0, read );
    }
    
    public final int getCellWidth() {
        return this.cellWidth;
    }
    
    public final int getCellHeight() {
        return this.cellHeight;
    }
    
    public final void draw( final Graphics graphics, final int x, final int y ) {
        this.drawRegion( graphics, 0, x, y, 0, 0, this.cellWidth, this.cellHeight );
    }
    
    public final void drawGlyph( final Graphics graphics, final int frame, final int x, final int y ) {
        this.drawRegion( graphics, frame, x, y, 0, 0, this.cellWidth, this.cellHeight );
    }
    
    public final void drawRegionAt( final Graphics graphics, final int x, final int y, final int srcX, final int srcY, final int width, final int height ) {
        this.drawRegion( graphics, 0, x, y, srcX, srcY, width, height );
    }
    
    public final void drawRegion( final Graphics g, final int frame, final int x, final int y, final int srcX, final int srcY, final int width, final int height ) {
        // The clip starts srcX, srcY inside the cell drawn at x, y and is cut at the cell's right
        // and bottom edge. For example, cellWidth 16, srcX 4 and width 20 give a clip from x+4
        // that is 12 pixels wide.
        final int max = Math.max( x, x + srcX );
        final int max2 = Math.max( y, y + srcY );
        final int min = Math.min( this.cellWidth - srcX, width );
        final int min2 = Math.min( this.cellHeight - srcY, height );
        // The caller's clip is saved and restored so that drawing a cell does not leave the narrow
        // clip behind.
        FrameSheet.clipSave[ 0 ] = g.getClipX();
        FrameSheet.clipSave[ 1 ] = g.getClipY();
        FrameSheet.clipSave[ 2 ] = g.getClipWidth();
        FrameSheet.clipSave[ 3 ] = g.getClipHeight();
        g.setClip( max, max2, min, min2 );
        // The image is moved left and up by the frame's offset so that frame's top-left corner
        // lands on x, y.
        g.drawImage( this.image, x - this.offsetsX[ frame ], y - this.offsetsY[ frame ], 0 );
        g.setClip( FrameSheet.clipSave[ 0 ], FrameSheet.clipSave[ 1 ], FrameSheet.clipSave[ 2 ], FrameSheet.clipSave[ 3 ] );
    }
    
    public final int getColumns() {
        // Gives the number of whole cells in one row of the image.
        return this.image.getWidth() / this.cellWidth;
    }
    
    static {
        FrameSheet.clipSave = new int[ 4 ];
    }
}
