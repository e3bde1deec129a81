/*
 * Starts the game with the in-memory record store, waits up to 20 seconds for the menus on screen
 * 5, then moves the main menu's highlight. A fresh start shows menu 12 with the cursor on item 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start job: the MIDlet loads its packs and shows the main menu, whose highlight moves. */
public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        assertTrue("the menus open after loading", Phone.waitFor("screenId", 5, 20000));
    }

    @Test
    public void mainMenuHighlightMovesAndWraps() throws Exception
    {
        assertEquals(12, Phone.num("GameCanvas", "menuKind"));
        assertEquals(2, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Items run from 2 to 7: UP from 2 wraps to 7, and DOWN from 7 wraps back to 2.
        assertEquals("up from the first item wraps to the last", 7, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.num("GameCanvas", "menuCursor"));
        // With -Dshot=path set, the screen is also saved there as a PNG.
        if (System.getProperty("shot") != null)
        {
            Phone.screenshot(System.getProperty("shot"));
        }
    }
}
