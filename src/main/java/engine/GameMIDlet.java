/*
 * Entry point of the MIDlet. The constructor stores the single instance so that the static openUrl
 * can reach platformRequest. startApp loads the screen settings and builds the game view once,
 * then on later calls only resumes it. pauseApp passes the pause on to the view.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Screen;
import unnamed.GameView;

public class GameMIDlet extends MIDlet {
    
    private static GameMIDlet instance;

    /**
     * Any exception from platformRequest is caught and reported as false. The call relies on the
     * constructor having already set instance.
     */
    public static boolean openUrl( String url )
    {
        try
        {
            return instance.platformRequest( url );
        }
        catch( final Exception ex )
        {
            return false;
        }
    }

    public GameMIDlet() 
    {
        instance = this;
    }
    
    private GameView view;
    
    public void startApp() 
    {
        // On the first start Screen.init must run before GameView is built, because it loads the
        // layout values the view reads, and any failure ends the MIDlet. Later calls, after a
        // pause, only resume the existing view.
        if( view == null ) 
        {
            try {
                Screen.init();
                view = new GameView( this );
                Display.getDisplay( this ).setCurrent( view );
            } catch( Exception e ) {
                notifyDestroyed();
            }
        }
        else
        {
            view.showNotify();
        }
    }
    
    public void pauseApp() 
    {
        view.hideNotify();
    }
    
    public void destroyApp( boolean unconditional ) 
    {
    }
    
}
