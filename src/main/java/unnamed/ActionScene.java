/*
 * Hosts one child component at a time, chosen by param when focus is gained: 0 gives the stage
 * screen, 1 the menu and 2 the result screen. Update and paint pass to that child while it exists.
 * Losing focus notifies the child, drops it and asks for garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionScene extends Component
{
    private Component current;
    
    public ActionScene( final GameMain g ) {
        super( g );
    }
    
    public final void onFocusChanged( final boolean b ) {
        if ( b ) {
            switch( this.param ) {
                case 0: {
                    this.current = new StageScreen( this.screen );
                    break;
                }
                case 1: {
                    this.current = new GameMenu( this.screen );
                    break;
                }
                case 2: {
                    this.current = new ResultScreen( this.screen );
                    break;
                }
            }
            // A param outside 0 to 2 leaves current as it was, so this step needs param to be one
            // of the three cases above.
            this.current.onFocusChanged( true );
        }
        else {
            this.current.onFocusChanged( false );
            this.current = null;
            System.gc();
        }
    }
    
    public final void update() {
        if ( this.current != null ) {
            this.current.update();
        }
    }
    
    public final void paint( final Graphics g ) {
        if ( this.current != null ) {
            this.current.paint( g );
        }
    }
}
