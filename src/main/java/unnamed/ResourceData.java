/*
 * Builds a fixed table of short arrays keyed by IntKey(first*100+second), the same form Actor
 * builds from typeCode*100+variant. Each known layout adds eight entries, one for each pair of 0
 * to 3 and 0 or 1. The other three values depend on the layout string, and an unknown layout
 * leaves the table empty.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceData
{
    public String layout;
    public Hashtable entries;
    
    private void addEntry( final short[] array ) {
        // For example, {3, 1, ...} is stored under 301. A later array with the same first two
        // values replaces the earlier one.
        final IntKey key = new IntKey( (int)(array[0] * 100 + array[1]) );
        this.entries.put( key, array );
    }
    
    public ResourceData( final String layout ) {
        this.entries = new Hashtable();
        this.layout = layout;
        // In the 1*1*1 and 1*1*2 layouts the only difference is the third value, 1 or 2; the last
        // two values are 0.
        if ( layout.equals("1*1*1") ) {
            this.addEntry( new short[] { 0, 0, 1, 0, 0 } );
            this.addEntry( new short[] { 1, 0, 1, 0, 0 } );
            this.addEntry( new short[] { 2, 0, 1, 0, 0 } );
            this.addEntry( new short[] { 3, 0, 1, 0, 0 } );
            this.addEntry( new short[] { 0, 1, 1, 0, 0 } );
            this.addEntry( new short[] { 1, 1, 1, 0, 0 } );
            this.addEntry( new short[] { 2, 1, 1, 0, 0 } );
            this.addEntry( new short[] { 3, 1, 1, 0, 0 } );
        }
        else if ( layout.equals("1*1*2") ) {
            this.addEntry( new short[] { 0, 0, 2, 0, 0 } );
            this.addEntry( new short[] { 1, 0, 2, 0, 0 } );
            this.addEntry( new short[] { 2, 0, 2, 0, 0 } );
            this.addEntry( new short[] { 3, 0, 2, 0, 0 } );
            this.addEntry( new short[] { 0, 1, 2, 0, 0 } );
            this.addEntry( new short[] { 1, 1, 2, 0, 0 } );
            this.addEntry( new short[] { 2, 1, 2, 0, 0 } );
            this.addEntry( new short[] { 3, 1, 2, 0, 0 } );
        }
        else if ( layout.equals("4*1*1") ) {
            this.addEntry( new short[] { 0, 0, 1, 0, 0 } );
            this.addEntry( new short[] { 1, 0, 1, 1, 0 } );
            this.addEntry( new short[] { 2, 0, 1, 2, 0 } );
            this.addEntry( new short[] { 3, 0, 1, 3, 0 } );
            this.addEntry( new short[] { 0, 1, 1, 0, 0 } );
            this.addEntry( new short[] { 1, 1, 1, 1, 0 } );
            this.addEntry( new short[] { 2, 1, 1, 2, 0 } );
            this.addEntry( new short[] { 3, 1, 1, 3, 0 } );
        }
        else if ( layout.equals("4*2*2") ) {
            this.addEntry( new short[] { 0, 0, 2, 0, 0 } );
            this.addEntry( new short[] { 1, 0, 2, 2, 0 } );
            this.addEntry( new short[] { 2, 0, 2, 4, 0 } );
            this.addEntry( new short[] { 3, 0, 2, 6, 0 } );
            this.addEntry( new short[] { 0, 1, 2, 0, 0 } );
            this.addEntry( new short[] { 1, 1, 2, 2, 0 } );
            this.addEntry( new short[] { 2, 1, 2, 4, 0 } );
            this.addEntry( new short[] { 3, 1, 2, 6, 0 } );
        }
        else if ( layout.equals("4*2*3") ) {
            this.addEntry( new short[] { 0, 0, 1, 1, 0 } );
            this.addEntry( new short[] { 1, 0, 1, 4, 0 } );
            this.addEntry( new short[] { 2, 0, 1, 7, 0 } );
            this.addEntry( new short[] { 3, 0, 1, 10, 0 } );
            this.addEntry( new short[] { 0, 1, 3, 0, 1 } );
            this.addEntry( new short[] { 1, 1, 3, 3, 1 } );
            this.addEntry( new short[] { 2, 1, 3, 6, 1 } );
            this.addEntry( new short[] { 3, 1, 3, 9, 1 } );
        }
    }
}
