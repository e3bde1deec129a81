import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion service ("more games"), an ad service that is not rebuilt.
 * Its screen is a plain page: any key answers done, and no link is ever offered, so pendingUrl
 * stays null.
 */
final class UpdateChecker
{
    static boolean enabled;
    static String pendingUrl;
    private static boolean open;

    static void init(final MIDlet midlet)
    {
        enabled = true;
    }

    static void open(final String location)
    {
        open = true;
    }

    // Called once a frame on screen 13 with the key's action code (0 for none); true means done.
    static boolean prepare(final int action)
    {
        final Graphics g = GameCanvas.graphics;
        if (g != null)
        {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawString("More games", 160, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press any key", 160, 130, Graphics.TOP | Graphics.HCENTER);
        }
        if (open && action != 0)
        {
            open = false;
            return true;
        }
        return false;
    }
}
