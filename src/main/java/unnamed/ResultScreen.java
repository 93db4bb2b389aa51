/*
 * End screen. On gaining focus it stops the music and picks one of two messages from whether the
 * first entry of activePlayers has acted. It paints that message centred in white on black and
 * counts updates, queueing a reset command once the count reaches twice lineHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends Component
{
    private int state;
    private int timer;
    
    public ResultScreen( final GameMain g ) {
        super( g );
    }
    
    public final void onFocusChanged( final boolean b ) {
        // The music is closed both when focus is gained and when it is lost.
        MusicPlayer.close();
        if ( !b ) {
            return;
        }
        // State 0 means that unit has acted, and state 1 means it has not.
        final Unit boss = (Unit) this.screen.activePlayers.elementAt( 0 );
        if ( boss.acted ) {
            this.state = 0;
        }
        if ( !boss.acted ) {
            this.state = 1;
        }
    }
    
    public final void update() {
        // With lineHeight 18, the reset is queued once, on the update where timer equals 36. timer
        // keeps counting after that, so the condition is not met again.
        if ( this.state == 0 && this.timer == ( Screen.lineHeight << 1 ) ) {
            this.screen.enqueue( new String[] { "reset" }, true );
        }
        if ( this.state == 1 && this.timer == ( Screen.lineHeight << 1 ) ) {
            this.screen.enqueue( new String[] { "reset" }, true );
        }
        ++this.timer;
    }
    
    public final void paint( final Graphics g ) {
        g.setClip( 0, 0, Screen.screenWidth, Screen.screenHeight );
        g.setColor( 0 );
        g.fillRect( 0, 0, Screen.screenWidth, Screen.screenHeight );
        if ( this.state ==
                0 ) {
            g.setColor( 16777215 );
            final String s = "\u6e38\u620f\u7ed3\u675f";
            // x is half the width left after the text, and y is half the height left after
            // lineGap.
            g.drawString( s, ( Screen.screenWidth - DrawUtil.textWidth( s ) ) / 2, ( Screen.screenHeight - Screen.lineGap ) / 2, 0 );
        }
        if ( this.state == 1 ) {
            g.setColor( 16777215 );
            final String s = "\u6e38\u620f\u901a\u5173";
            g.drawString( s, ( Screen.screenWidth - DrawUtil.textWidth( s ) ) / 2, ( Screen.screenHeight - Screen.lineGap ) / 2, 0 );
        }
    }
}
