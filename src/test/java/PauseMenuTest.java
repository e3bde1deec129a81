/*
 * Drives a running battle through Phone key presses and checks the game's statics: screenId 2 is
 * the battle, 6 the pause screen, 8 the message log and 5 the menus, with MenusTest.menu() naming
 * the open menu. BattleTest.start launches the game once for the class, and the @Before method
 * reloads world 1 only when the last test left the game off the battle screen. Most tests open the
 * menu with pause() and pick items with MenusTest.choose, so they depend on that helper's checks
 * holding first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu over a battle (menu 3 on screen 6) and the message log (screen 8). */
public class PauseMenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        BattleTest.start();
    }

    @Before
    public void battle() throws Exception
    {
        // Tests that end back in the battle leave screenId at 2, so the reload is skipped for the
        // next test.
        if (Phone.num("GameCanvas", "screenId") != 2)
        {
            BattleTest.load(1);
        }
    }

    static void pause() throws Exception
    {
        // Keys are ignored for two frames after the battle (re)starts.
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        // In the battle, SOFT_RIGHT opens the pause screen with menu 3.
        assertEquals(6, Phone.num("GameCanvas", "screenId"));
        assertEquals(3, MenusTest.menu());
    }

    @Test
    public void pauseKeyAndHidingOpenTheMenuThatResumes() throws Exception
    {
        pause();
        // The same key on the pause menu goes back to the battle.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back resumes", 2, Phone.num("GameCanvas", "screenId"));
        final Display display = Display.getDisplay(Phone.midlet);
        final Displayable canvas = display.getCurrent();
        // Making another Displayable current hides the game's canvas; once it is shown again the
        // game must come back paused on screen 6, not in the battle.
        display.setCurrent(new Form("elsewhere"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        Phone.frames(3);
        assertEquals(6, Phone.num("GameCanvas", "screenId"));
        // FIRE on the pause menu's highlighted item resumes the battle.
        Phone.press(Phone.FIRE);
        assertEquals("resume", 2, Phone.num("GameCanvas", "screenId"));
    }

    // The screen's rows above the pause panel.
    static int[] top() throws Exception
    {
        // Four painted frames pass first, so the rows read come from a finished repaint.
        Phone.frames(4);
        // Reads rows 0 to 39 of the 320-wide screen into a new array, one int per pixel, scan
        // length 320.
        return Phone.screen().getRGB(0, 0, 320, 40, null, 0, 320);
    }

    @Test
    public void objectivesShowTheLogAndReturn() throws Exception
    {
        pause();
        final int[] before = top();
        // Item 3 of the pause menu opens the log on screen 8, and FIRE closes it back to menu 3.
        MenusTest.choose(3);
        assertEquals(8, Phone.num("GameCanvas", "screenId"));
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.num("GameCanvas", "screenId"));
        assertEquals(3, MenusTest.menu());
        // The band above the panel matching its earlier pixels shows the log left nothing drawn
        // outside the panel.
        assertArrayEquals("the page is gone around the panel", before, top());
        Phone.press(Phone.SOFT_RIGHT);
        // After SOFT_RIGHT resumes the battle, key code 42, the '*' character, opens the log, and
        // a second press returns straight to the battle.
        Phone.press(42);
        assertEquals("'*' opens the log from the battle", 8, Phone.num("GameCanvas", "screenId"));
        Phone.press(42);
        assertEquals(2, Phone.num("GameCanvas", "screenId"));
    }

    @Test
    public void optionsAndGalleryReturnToThePauseMenu() throws Exception
    {
        pause();
        // Item 4 opens menu 11 and item 5 menu 7; SOFT_RIGHT from each returns to menu 3, still on
        // screen 6.
        MenusTest.choose(4);
        assertEquals(11, MenusTest.menu());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, MenusTest.menu());
        MenusTest.choose(5);
        assertEquals(7, MenusTest.menu());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, MenusTest.menu());
        assertEquals(6, Phone.num("GameCanvas", "screenId"));
    }

    @Test
    public void restartLoadsTheSameWorldAgain() throws Exception
    {
        Phone.frames(30);
        pause();
        MenusTest.choose(6);
        // Dialog 104 asks before restarting; UP then FIRE answers it so the restart goes ahead.
        assertEquals(104, Phone.num("GameCanvas", "dialogCode"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Loading the world again takes time, so the screen is polled for up to 10 seconds.
        assertTrue(Phone.waitFor("screenId", 2, 10000));
        assertEquals(1, Phone.num("GameState", "worldNo"));
        // A turn count of at most 2 shows the world began afresh.
        assertTrue(Phone.num("GameState", "turnCount") <= 2);
    }

    @Test
    public void quitReturnsToTheMainMenu() throws Exception
    {
        pause();
        MenusTest.choose(7);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Quitting lands on the menus screen, showing the menu that defaultScreen names.
        assertTrue(Phone.waitFor("screenId", 5, 10000));
        assertEquals(Phone.num("GameCanvas", "defaultScreen"), MenusTest.menu());
    }

    static void sequence(final int key) throws Exception
    {
        // Eight directional presses in this fixed order, then the key that picks the option.
        for (final int k : new int[] { Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT })
        {
            Phone.press(k);
        }
        Phone.press(key);
    }

    @Test
    public void keySequenceTogglesOptions() throws Exception
    {
        pause();
        // The char '3' passes as key code 51; afterwards every fog cell must be 0 or 2.
        sequence('3');
        for (final byte[] column : (byte[][]) Phone.get("GameState", "fog"))
        {
            for (final byte cell : column)
            {
                assertTrue("option 3 reveals the whole map", cell == 0 || cell == 2);
            }
        }
        // '6' sets the first unit flag, '8' unlocks 11 levels and makes menu 1 the default, and
        // '1' sets options[1].
        sequence('6');
        assertEquals(1, ((byte[]) Phone.get("GameState", "unitFlags"))[0]);
        sequence('8');
        assertEquals(11, Phone.num("GameState", "levelsUnlocked"));
        assertEquals(1, Phone.num("GameCanvas", "defaultScreen"));
        sequence('1');
        assertTrue(((boolean[]) Phone.get("GameState", "options"))[1]);
        // Closes the pause menu, so the next test's @Before finds the battle on screen 2.
        Phone.press(Phone.SOFT_RIGHT);
    }
}
