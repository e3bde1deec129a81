/*
 * Starts the game with a file record store under a freshly emptied user.home, changes an option
 * and the unlocked levels, exits through the main menu, then starts the game again in the same JVM
 * and checks that both changes came back. Deleting target/home first keeps records from earlier
 * runs out of the first start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Exit ends the MIDlet; the next start restores the saved settings and progress. */
public class RestartTest
{
    @Test
    public void exitThenStartRestoresSavedRecord() throws Exception
    {
        final File home = new File("target/home");
        delete(home);
        // Set before Phone.start, so the file record store begins with nothing saved.
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("file");
        assertTrue(Phone.waitFor("screenId", 5, 20000));
        assertEquals(12, MenusTest.menu());
        final boolean toggle = (Boolean) Phone.get("GameCanvas", "optionToggle");
        // Items 4 then 3 flip optionToggle, which must read as the negation after the restart.
        MenusTest.choose(4);
        MenusTest.choose(3);
        // Three unlocked levels count as saved progress, which makes menu 1 the default after the
        // restart.
        Phone.set("GameState", "levelsUnlocked", (byte) 3);
        Phone.press(Phone.SOFT_RIGHT);
        MenusTest.choose(7);
        // Dialog 105 asks before exiting; FIRE alone answers no, while UP then FIRE answers yes.
        assertEquals(105, Phone.num("GameCanvas", "dialogCode"));
        Phone.press(Phone.FIRE);
        assertEquals("No returns to the menu", 12, MenusTest.menu());
        MenusTest.choose(7);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.num("GameCanvas", "screenId"));
        ((Thread) Phone.get("GameCanvas", "thread")).join(5000);
        // The game thread is joined for at most 5 seconds before running must read false.
        assertFalse("the game loop ends", (Boolean) Phone.get("GameCanvas", "running"));
        Phone.start("file");
        assertTrue(Phone.waitFor("screenId", 5, 20000));
        assertEquals("saved progress makes menu 1 the default", 1, MenusTest.menu());
        assertEquals(!toggle, Phone.get("GameCanvas", "optionToggle"));
    }

    private static void delete(final File f)
    {
        final File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; ++i)
        {
            delete(children[i]);
        }
        // Children go first, since a directory must be empty to be deleted; listFiles gives null
        // for a plain file or a missing path, which ends the recursion.
        f.delete();
    }
}
