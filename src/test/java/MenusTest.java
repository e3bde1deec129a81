/*
 * Drives the front-end menus of the running game by key presses through Phone, checking GameCanvas
 * and GameState fields after each step. Before every test, progress is reset directly in the
 * fields and menu 12 is reopened on screen 5, so unlocks made by earlier tests don't carry over.
 * BattleTest also uses choose and menu to work the dialogs that follow a battle. player reads a
 * sound player's state for the music checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front-end menus, driven by keys as a user would, through GameCanvas' command handling. */
public class MenusTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        assertTrue(Phone.waitFor("screenId", 5, 20000));
    }

    // Each test starts on the default menu 12 with nothing unlocked.
    @Before
    public void mainMenu() throws Exception
    {
        // Progress is reset before openMenu, so the menu is built with nothing unlocked.
        Phone.set("GameState", "levelsUnlocked", (byte) 1);
        Phone.set("GameState", "stagesUnlocked", (byte) 0);
        Phone.set("GameState", "unitCount", 0);
        Phone.set("GameCanvas", "defaultScreen", (byte) 12);
        Phone.set("GameCanvas", "screenId", (byte) 5);
        Phone.call("GameCanvas", "openMenu", new Class[] { byte.class }, (byte) 12);
        Phone.frames(2);
    }

    static void choose(final int slot) throws Exception
    {
        // Presses DOWN at most 12 times until menuCursor equals slot, then presses FIRE in any
        // case; if the slot is never reached, FIRE acts on wherever the cursor stopped.
        for (int n = 0; n < 12 && Phone.num("GameCanvas", "menuCursor") != slot; ++n)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static int menu() throws Exception
    {
        return Phone.num("GameCanvas", "menuKind");
    }

    static int player(final int id) throws Exception
    {
        final Player p = ((Player[]) Phone.get("GameCanvas", "players"))[id];
        // An empty slot gives 0, which is also the value of Player.CLOSED, so it never equals
        // Player.STARTED.
        return p == null ? 0 : p.getState();
    }

    @Test
    public void optionsToggleAndBackSaves() throws Exception
    {
        // Slot 4 opens options (menu 6); the current toggle and languageIndex are recorded so the
        // changes can be measured against them.
        choose(4);
        assertEquals(6, menu());
        final boolean toggle = (Boolean) Phone.get("GameCanvas", "optionToggle");
        final int speed = Phone.num("GameCanvas", "languageIndex");
        // FIRE on slot 3 flips the toggle, and RIGHT flips it back.
        choose(3);
        assertEquals(!toggle, Phone.get("GameCanvas", "optionToggle"));
        Phone.press(Phone.RIGHT);
        assertEquals(toggle, Phone.get("GameCanvas", "optionToggle"));
        // LEFT on the next row moves languageIndex forward by one modulo 3; for example, 2 becomes
        // 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals((speed + 1) % 3, Phone.num("GameCanvas", "languageIndex"));
        // Leaving with SOFT_RIGHT returns to menu 12 and saves. Putting the old value back and
        // reloading must restore the saved one.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, menu());
        Phone.set("GameCanvas", "languageIndex", speed);
        Phone.call("GameCanvas", "persistSettings", new Class[] { boolean.class }, false);
        assertEquals("the saved record restores the setting", (speed + 1) % 3, Phone.num("GameCanvas", "languageIndex"));
    }

    @Test
    public void soundPlaysStopsAndRestarts() throws Exception
    {
        Thread.sleep(1600);
        Phone.call("GameCanvas", "playSoundLoop", new Class[] { int.class, int.class }, 1, 50);
        assertEquals("menu music plays", Player.STARTED, player(1));
        // Slot 2 in options turns sound off, and player 1 must then stop.
        choose(4);
        choose(2);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundOn"));
        assertTrue(player(1) != Player.STARTED);
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(1600);
        choose(4);
        Phone.set("GameCanvas", "screenId", (byte) 5);
        choose(2);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundOn"));
        assertEquals(Player.STARTED, player(1));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void newGameFromMainMenuAsksFirst() throws Exception
    {
        // With four worlds unlocked and menu 1 open, FIRE asks dialog 103 in menu 13. The first
        // choice is No and keeps progress. Asking again, UP and FIRE choose Yes, which resets
        // progress to 1, makes 12 the default screen and opens level select (menu 2).
        Phone.set("GameState", "levelsUnlocked", (byte) 4);
        Phone.set("GameCanvas", "defaultScreen", (byte) 1);
        Phone.call("GameCanvas", "openMenu", new Class[] { byte.class }, (byte) 1);
        Phone.press(Phone.FIRE);
        assertEquals(13, menu());
        assertEquals(103, Phone.num("GameCanvas", "dialogCode"));
        Phone.press(Phone.FIRE);
        assertEquals("No returns unchanged", 1, menu());
        assertEquals(4, Phone.num("GameState", "levelsUnlocked"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("Yes opens level select", 2, menu());
        assertEquals(1, Phone.num("GameState", "levelsUnlocked"));
        assertEquals(12, Phone.num("GameCanvas", "defaultScreen"));
    }

    @Test
    public void levelSelectListsUnlockedWorldsAndStartsOne() throws Exception
    {
        choose(2);
        assertEquals(2, menu());
        // levelsUnlocked is raised after level select opens, and 15 frames pass before any key is
        // pressed.
        Phone.set("GameState", "levelsUnlocked", (byte) 2);
        Phone.frames(15);
        // With two worlds unlocked, the cursor moves between values 2 and 3 only, so a second DOWN
        // wraps back to the first world.
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals("only unlocked worlds are offered", 2, Phone.num("GameCanvas", "menuCursor"));
        // RIGHT leaves menu 2 for menu 5 only once stagesUnlocked is 1; LEFT goes back.
        Phone.press(Phone.RIGHT);
        assertEquals("worlds 11-20 stay closed", 2, menu());
        Phone.set("GameState", "stagesUnlocked", (byte) 1);
        Phone.press(Phone.RIGHT);
        assertEquals(5, menu());
        Phone.press(Phone.LEFT);
        assertEquals(2, menu());
        Phone.frames(26);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, menu());
        choose(2);
        Phone.set("GameState", "levelsUnlocked", (byte) 2);
        Phone.frames(15);
        // DOWN and FIRE start the second world: worldNo becomes 2 and the canvas goes to screen 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("GameState", "worldNo"));
        assertEquals(1, Phone.num("GameCanvas", "screenId"));
        // Leaving the level (screen 9) loads the menus again, with their music.
        Phone.set("GameCanvas", "screenId", (byte) 9);
        assertTrue(Phone.waitFor("screenId", 5, 10000));

    }

    @Test
    public void creditsRollAndReturnWithMusic() throws Exception
    {
        choose(6);
        assertEquals(14, Phone.num("GameCanvas", "screenId"));
        Phone.frames(3);
        assertTrue(Phone.num("GameState", "creditPos") < 320);
        Thread.sleep(1600);
        Phone.press(Phone.FIRE);
        // Leaving the credits must restore menu 12 on screen 5 with sound 1, the id that the music
        // tests loop on player 1.
        assertEquals(5, Phone.num("GameCanvas", "screenId"));
        assertEquals(12, menu());
        assertEquals(1, Phone.num("GameCanvas", "currentSound"));
    }

    @Test
    public void galleryOpensUnlockedEntries() throws Exception
    {
        choose(5);
        assertEquals(7, menu());
        // With unitCount 0 the first entry opens nothing. Once unitCount is 2, the second entry
        // opens screen 12 with galleryEntry 1.
        Phone.press(Phone.FIRE);
        assertEquals("nothing unlocked: no entry opens", 5, Phone.num("GameCanvas", "screenId"));
        Phone.set("GameState", "unitCount", 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.num("GameCanvas", "screenId"));
        assertEquals(1, Phone.num("GameState", "galleryEntry"));
        // SOFT_RIGHT backs out one level at a time: first from the entry page to the gallery, then
        // to menu 12.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.num("GameCanvas", "screenId"));
        assertEquals(7, menu());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, menu());
    }

    @Test
    public void moreGamesShowsTheStandInAndReturns() throws Exception
    {
        // Slot 3 goes to screen 13 with hintsOn false, and FIRE must bring back screen 5 and menu
        // 12.
        choose(3);
        assertEquals(13, Phone.num("GameCanvas", "screenId"));
        assertFalse((Boolean) Phone.get("GameCanvas", "hintsOn"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("screenId", 5, 10000));
        assertEquals(12, menu());
    }

    @Test
    public void hiddenCanvasPausesAndResumes() throws Exception
    {
        Thread.sleep(1600);
        Phone.call("GameCanvas", "playSoundLoop", new Class[] { int.class, int.class }, 1, 50);
        final Display display = Display.getDisplay(Phone.midlet);
        final Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas. Within 1.6 s the game must pause and player 1 must
        // stop, and restoring the canvas must undo both within 300 ms.
        display.setCurrent(new Form("elsewhere"));
        Thread.sleep(1600);
        assertTrue((Boolean) Phone.get("GameState", "paused"));
        assertTrue(player(1) != Player.STARTED);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get("GameState", "paused"));
        assertEquals(Player.STARTED, player(1));
    }
}
