import javax.microedition.lcdui.Graphics;

/**
 * Screen and level helpers: level setup, the message-log page, the title interstitial, and the
 * occupant lookups the battle rules use.
 */
final class ScreenHelper
{
    // Prepares screen 1 to load level GameState.worldNo: the menu sounds are released.
    static void setupLevel()
    {
        GameCanvas.stopAllSounds();
        GameCanvas.releaseSoundGroup(2);
        GameState.nextScreen = 0;
        GameState.pendingLoad = 0;
    }

    // Screen 8 moved to another visible message row: the page is drawn again.
    static void flush()
    {
        GameState.redraw = true;
    }

    // The title shown after the sound prompt, until fire is released.
    static void drawTransition()
    {
        final Graphics g = GameCanvas.graphics;
        GameState.drawPanelBox(g, 0, 0, 0, 320, 240);
        GameState.menuSprites[2].drawFrame(g, 0, 160, 60, 0, 0, 0);
        GameCanvas.drawTextBox(g, GameState.fonts[3], 1, 0, 160, 110, 17, true);
        if (GameState.menuTimer % 8 < 4)
        {
            GameCanvas.drawTextBox(g, GameState.fonts[0], 4, 2, 160, 200, 17, true);
        }
    }

    static int getHp(final int code)
    {
        return 0;
    }

    static int getFaction(final int code)
    {
        return 0;
    }

    static void scanTiles(final int x, final int y, final int range, final int a, final int side, final int b, final int c)
    {
        GameState.targetX = -1;
        GameState.targetY = -1;
    }

    static void activateTriggers(final int id)
    {
    }
}
