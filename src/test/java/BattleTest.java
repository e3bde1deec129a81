/*
 * Plays world 1 of the running game through Phone, which presses keys, runs frames and reads, sets
 * or calls members of GameState, GameCanvas and ScreenHelper by name. start() moves from the main
 * menu into a battle once for the whole class. Before each test, world1() reloads the world only
 * when an earlier test left it, then refreshes the shared units table. The helpers move the
 * cursor, give orders, poll conditions and force a win. The later tests go on through the victory
 * and defeat dialogs, using MenusTest's helpers to pick entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** World 1 played through the keys: loading, orders, combat, towers, capture, victory, defeat. */
public class BattleTest
{
    /**
     * Read by the polling lambdas in the tests; refreshed from GameState before each test so it
     * belongs to the world just loaded.
     */
    static short[][] units;

    @BeforeClass
    public static void start() throws Exception
    {
        // The game must reach screen 5 before any key is pressed, so the first FIRE lands on the
        // main menu.
        Phone.start();
        assertTrue(Phone.waitFor("screenId", 5, 20000));
        // New game opens level select; fire on its first world loads world 1.
        Phone.press(Phone.FIRE);
        // The 15-frame gap keeps the two FIRE presses apart, so the second one reaches level
        // select.
        Phone.frames(15);
        Phone.press(Phone.FIRE);
        assertTrue("world 1 loads and the battle starts", Phone.waitFor("screenId", 2, 5000));
    }

    // Each test plays world 1 from its start, loaded as level select does (commands 41-50).
    @Before
    public void world1() throws Exception
    {
        // A turn count of 0 or 1 in world 1 counts as untouched, so the first test after start()
        // plays the battle that start() opened without loading it again.
        if (Phone.num("GameState", "turnCount") > 1 || Phone.num("GameState", "worldNo") != 1)
        {
            load(1);
        }
        units = (short[][]) Phone.get("GameState", "units");
    }

    // Loads the world as level select does (commands 41-50) and waits for its battle.
    static void load(final int world) throws Exception
    {
        // worldNo must be set before setupLevel so that the right world is built; the canvas then
        // goes to screen 1 and must reach screen 2, the battle screen that start() also waits for.
        Phone.set("GameState", "worldNo", (byte) world);
        Phone.call("ScreenHelper", "setupLevel", new Class[0]);
        Phone.set("GameCanvas", "screenId", (byte) 1);
        assertTrue(Phone.waitFor("screenId", 2, 5000));
    }

    // The enemy headquarters falls, and the victory dialog opens.
    static void win() throws Exception
    {
        // One damage call must be enough for the headquarters to fall; the victory dialog is then
        // expected as menu kind 9 within 3 s.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 11001, 9999, 13000);
        assertTrue(Phone.waitFor("menuKind", 9, 3000));
    }

    /**
     * Moves one key press at a time, first along x and then along y, and re-reads the cursor after
     * each press; each axis gives up after 30 presses without failing. Example: from (4, 7) to
     * (10, 8) takes six RIGHT presses and then one DOWN.
     */
    static void cursorTo(final int x, final int y) throws Exception
    {
        for (int n = 0; n < 30 && Phone.num("GameState", "cursorX") != x; ++n)
        {
            Phone.press(Phone.num("GameState", "cursorX") < x ? Phone.RIGHT : Phone.LEFT);
        }
        for (int n = 0; n < 30 && Phone.num("GameState", "cursorY") != y; ++n)
        {
            Phone.press(Phone.num("GameState", "cursorY") < y ? Phone.DOWN : Phone.UP);
        }
    }

    // Selects the player's unit on (x, y), then orders it to (tx, ty).
    static void order(final int x, final int y, final int tx, final int ty) throws Exception
    {
        // The selection isn't checked, so the caller must name a tile that holds one of the
        // player's units.
        cursorTo(x, y);
        Phone.press(Phone.FIRE);
        cursorTo(tx, ty);
        Phone.press(Phone.FIRE);
    }

    /**
     * Checks seconds * 10 times with a 100 ms sleep between checks, so within(20, …) makes up to
     * 200 checks. An exception or failed assertion inside the condition ends the loop at once.
     */
    static boolean within(final int seconds, final java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        for (int t = 0; t < seconds * 10; ++t)
        {
            if (condition.call())
            {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static short[][] table(final String name) throws Exception
    {
        return (short[][]) Phone.get("GameState", name);
    }

    @Test
    public void worldLoadsAndCameraFollowsCursor() throws Exception
    {
        // The camera may not pass 24 * 24 - 320 = 256, as checked below.
        assertEquals(24, Phone.num("GameState", "mapWidth"));
        final short[][] grid = table("tileGrid");
        assertEquals("player headquarters", 11000, grid[2][8]);
        assertEquals("the close raider", 13006, grid[10][8]);
        final byte[][] fog = (byte[][]) Phone.get("GameState", "fog");
        assertTrue("the enemy side starts fogged", fog[21][8] == 1 || fog[21][8] == 3);
        assertTrue("fog is lifted around the player", fog[4][8] == 0 || fog[4][8] == 2);
        cursorTo(16, 8);
        assertTrue("the camera followed", Phone.num("GameState", "cameraX") > 0);
        assertTrue(Phone.num("GameState", "cameraX") <= 24 * 24 - 320);
        Thread.sleep(1600);
        // Forcing screenChanged and then running two frames lets the canvas pick its track again
        // before currentSound is read.
        Phone.set("GameState", "screenChanged", true);
        Phone.frames(2);
        assertEquals("battle music", 2, Phone.num("GameCanvas", "currentSound"));
    }

    @Test
    public void orderedUnitAttacksAndKillsHostile() throws Exception
    {
        // The unit on (4, 7) is sent onto the raider's tile (10, 8). Column 0 of a unit row is
        // positive while the unit lives and 0 once it dies, which both checks rely on.
        order(4, 7, 10, 8);
        assertTrue("the raider dies", within(20, () -> units[6][0] == 0));
        assertTrue(units[0][0] > 0);
        // The dead raider's last tile must be cleared to 0 in tileGrid.
        assertEquals(0, table("tileGrid")[units[6][1]][units[6][2]]);
    }

    @Test
    public void unitWalksAroundWater() throws Exception
    {
        // The raider in front would draw the walker into a fight.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 13006, 999, 11001);
        // Each check inside the lambda also asserts that the grid cell under units[1] holds 13001,
        // so a single bad step fails the test at once instead of timing out.
        order(4, 9, 12, 15);
        final short[][] decoys = table("decoys");
        final short[][] grid = table("tileGrid");
        assertTrue("it arrives", within(20, () -> {
            assertTrue("never on an obstacle", grid[units[1][1]][units[1][2]] == 13001);
            return units[1][1] == 12 && units[1][2] == 15;
        }));
        assertTrue(decoys.length > 0);
    }

    @Test
    public void towerShootsUnitsInRange() throws Exception
    {
        // addUnit returns the new unit's row in units. Its column 5 is taken as the starting
        // value, and the test passes once that value drops or the unit dies within 8 s.
        final int u = (Integer) Phone.call("GameState", "addUnit", new Class[] { int.class, int.class, int.class, int.class, int.class, int.class }, 1, 0, 17, 5, -1, -1);
        final int hp = units[u][5];
        assertTrue("the tower's shots hurt it", within(8, () -> units[u][5] < hp || units[u][0] == 0));
    }

    @Test
    public void neutralOutpostIsCapturedWithPopup() throws Exception
    {
        // Row 2 of buildings is the outpost; its column 4 must read 3 before the walk and 0 after
        // it.
        final short[] outpost = table("buildings")[2];
        assertEquals(3, outpost[4]);
        // The same damage call as in unitWalksAroundWater first clears the raider out of the
        // walker's way.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 13006, 999, 11001);
        order(4, 9, 8, 5);
        assertTrue("captured", within(20, () -> outpost[4] == 0));
        boolean shown = false;
        for (final short[] popup : table("popups"))
        {
            // A popup counts when its column 0 is positive and its column 3 equals 3; the |= keeps
            // any match found earlier.
            shown |= popup[0] > 0 && popup[3] == 3;
        }
        assertTrue("popup 3 shows the capture", shown);
    }

    @Test
    public void victoryUnlocksAndSavesTheNextWorld() throws Exception
    {
        // Starting from 1, a win must raise levelsUnlocked to 2. Setting it back to 1 before
        // persistSettings(false) and then reading 2 shows that the value came back from the saved
        // record.
        Phone.set("GameState", "levelsUnlocked", (byte) 1);
        win();
        assertEquals(6, Phone.num("GameCanvas", "screenId"));
        assertEquals(2, Phone.num("GameState", "levelsUnlocked"));
        Phone.set("GameState", "levelsUnlocked", (byte) 1);
        Phone.call("GameCanvas", "persistSettings", new Class[] { boolean.class }, false);
        assertEquals("saved", 2, Phone.num("GameState", "levelsUnlocked"));
        Phone.frames(8);
        Phone.press(Phone.FIRE);
        assertTrue("next loads world 2", Phone.waitFor("screenId", 2, 3000));
        assertEquals(2, Phone.num("GameState", "worldNo"));
        // World 2 has 11000 at (2, 4), where world 1 has it at (2, 8).
        assertEquals(11000, table("tileGrid")[2][4]);
    }

    // Wins world 1 with nothing unlocked yet and chooses "Main menu" in the victory dialog.
    static void winToMainMenu() throws Exception
    {
        Phone.set("GameState", "levelsUnlocked", (byte) 1);
        // Zero gallery entries and default screen 12 give the two tests that follow the state they
        // expect after a first win.
        Phone.set("GameState", "unitCount", 0);
        Phone.set("GameCanvas", "defaultScreen", (byte) 12);
        win();
        Phone.frames(8);
        MenusTest.choose(3);
        assertTrue(Phone.waitFor("screenId", 5, 10000));
    }

    @Test
    public void firstWinOpensOneGalleryEntry() throws Exception
    {
        winToMainMenu();
        // The first win raises unitCount from 0 to 1.
        assertEquals(1, Phone.num("GameState", "unitCount"));
        // After a win the main menu is kind 1, and its slot 6 opens the gallery (menu 7). On the
        // default menu 12, galleryOpensUnlockedEntries uses slot 5 instead.
        MenusTest.choose(6);
        assertEquals(7, MenusTest.menu());
        Phone.press(Phone.FIRE);
        assertEquals("the entry opens its page", 12, Phone.num("GameCanvas", "screenId"));
        Phone.press(Phone.FIRE);
        load(1);
        win();
        assertEquals("a second win opens nothing new", 1, Phone.num("GameState", "unitCount"));
        // Zeroing unitCount and reloading the settings must bring back the saved 1.
        Phone.set("GameState", "unitCount", 0);
        Phone.call("GameCanvas", "persistSettings", new Class[] { boolean.class }, false);
        assertEquals("saved", 1, Phone.num("GameState", "unitCount"));
        Phone.frames(8);
        MenusTest.choose(3);
        assertTrue(Phone.waitFor("screenId", 5, 10000));
    }

    @Test
    public void mainMenuAfterAWinOffersContinue() throws Exception
    {
        winToMainMenu();
        // The menu after a win is kind 1. Its selected entry asks with dialog 103 in menu 13
        // before a new game, and progress stays at 2 while the question is open.
        assertEquals(1, MenusTest.menu());
        Phone.press(Phone.FIRE);
        assertEquals("New game asks first", 103, Phone.num("GameCanvas", "dialogCode"));
        assertEquals(13, MenusTest.menu());
        assertEquals(2, Phone.num("GameState", "levelsUnlocked"));
        // FIRE on the dialog's first choice answers No, as newGameFromMainMenuAsksFirst shows, so
        // progress is kept.
        Phone.press(Phone.FIRE);
    }

    @Test
    public void defeatOffersRetryThatReloads() throws Exception
    {
        order(4, 7, 10, 8);
        // The player's own headquarters takes the fatal damage, which must open the defeat dialog
        // as menu kind 10.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 11000, 9999, 13003);
        assertTrue(Phone.waitFor("menuKind", 10, 3000));
        Phone.frames(8);
        // FIRE takes the dialog's first choice, which must reload world 1 from its starting
        // layout.
        Phone.press(Phone.FIRE);
        assertTrue("retry starts the battle again", Phone.waitFor("screenId", 2, 3000));
        assertEquals(1, Phone.num("GameState", "worldNo"));
        assertEquals(11000, table("tileGrid")[2][8]);
        assertEquals("units are back where they started", 4, table("units")[0][1]);
    }
}
