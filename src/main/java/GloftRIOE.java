import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas, which shows itself and starts the game thread; the
 * canvas also listens to the sound players.
 */
public class GloftRIOE extends MIDlet
{
    static GloftRIOE instance;
    static PlayerListener listener;
    private boolean destroyed;

    protected void startApp()
    {
        if (instance == null)
        {
            instance = this;
            listener = new GameCanvas();
        }
    }

    protected void pauseApp()
    {
    }

    // Called by the game thread when its loop ends, and possibly by the host before that, so a
    // second call does nothing.
    protected void destroyApp(final boolean unconditional)
    {
        GameCanvas.running = false;
        if (destroyed)
        {
            return;
        }
        destroyed = true;
        GameCanvas.stopAllSounds();
        notifyDestroyed();
    }
}
