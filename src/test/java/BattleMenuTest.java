/*
 * Drives the running game through the Phone helper, which presses keys, runs frames and reads,
 * writes and calls the game's static members, to check the battle menus of world 1 (world 11 in
 * one test). Each test starts from a fresh load of world 1 in world1, then opens a menu by moving
 * the cursor to a tile and pressing the left soft key, and checks menuKind, funds, the live unit
 * rows, hero slots and skill effects after further key presses. The tiles used stand for the
 * headquarters (2, 8), a building (2, 5), the hero (4, 7), a unit (4, 9) and the roster (6, 12).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle menus (GameState.menuKind, drawn by MapTiles.drawBattleMenu), opened with the left soft key. */
public class BattleMenuTest
{
    /**
     * The GameState.units array, fetched after each world load; tests read unit rows from it,
     * column 0 above zero meaning alive.
     */
    static short[][] units;

    @BeforeClass
    public static void start() throws Exception
    {
        // The game is started once for the whole class, by the same routine the battle tests use.
        BattleTest.start();
    }

    // World 1 from its start; out of the tutorial unless a test says otherwise.
    @Before
    public void world1() throws Exception
    {
        // The host closes a sound effect's player once it has played; the world load below
        // opens the released ones again.
        Phone.call("GameCanvas", "releaseSoundGroup", new Class[] { int.class }, 1);
        BattleTest.load(1);
        Phone.frames(3);
        units = (short[][]) Phone.get("GameState", "units");
        Phone.set("GameState", "stage", (byte) 0);
    }

    /**
     * Returns the menu the soft key opened on tile (x, y): 1 recruit, 2 building, 3 hero skills, 4
     * unit info, 5 roster, and 0 when none is open.
     */
    static int open(final int x, final int y) throws Exception
    {
        BattleTest.cursorTo(x, y);
        Phone.press(Phone.SOFT_LEFT);
        return Phone.num("GameState", "menuKind");
    }

    static int funds() throws Exception
    {
        return Phone.num("GameState", "funds");
    }

    /**
     * Counts the units whose column 0 is above zero, so a recruit or a trained unit shows as one
     * more.
     */
    static int alive() throws Exception
    {
        int count = 0;
        for (final short[] u : units)
        {
            count += u[0] > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void recruitPaysAndPlacesByTheHeadquarters() throws Exception
    {
        // Fire buys the first slot: funds drop to 450, and the recruit is expected in the row
        // right after the living units, of type 1 and on one of the eight tiles around the
        // headquarters or on it.
        assertEquals(1, open(2, 8));
        final int before = alive();
        Phone.press(Phone.FIRE);
        assertEquals(450, funds());
        assertEquals(before + 1, alive());
        final short[] recruit = units[before];
        assertEquals(1, recruit[3]);
        assertTrue(Math.abs(recruit[1] - 2) <= 1 && Math.abs(recruit[2] - 8) <= 1);
        // With only 10 in funds the same slot cannot be paid, so pressing fire again must leave
        // the count unchanged.
        Phone.set("GameState", "funds", 10);
        Phone.press(Phone.FIRE);
        assertEquals("an unaffordable slot refuses", before + 1, alive());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num("GameState", "menuKind"));
    }

    @Test
    public void tutorialGatesTheMenusInOrder() throws Exception
    {
        // Stage 2 is the tutorial; animFrame 0 and two frames give the hero menu a defined state
        // before fire is tried.
        Phone.set("GameState", "stage", (byte) 2);
        assertEquals(3, open(4, 7));
        Phone.set("GameState", "animFrame", 0);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals("heroes wait for their tutorial step", 3, Phone.num("GameState", "menuKind"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, open(2, 8));
        Phone.press(Phone.FIRE);
        assertEquals(450, funds());
        // The recruit moves the tutorial on to hint 5, and a second recruit is then refused, so
        // funds stay at 450.
        assertEquals(5, Phone.num("GameState", "hintIndex"));
        Phone.press(Phone.FIRE);
        assertEquals("recruiting is done in the tutorial", 450, funds());
    }

    @Test
    public void tutorialSkillOfALevelledHeroEndsIt() throws Exception
    {
        Phone.set("GameState", "stage", (byte) 2);
        assertEquals(1, open(2, 8));
        Phone.press(Phone.FIRE);
        assertEquals(450, funds());
        Phone.press(Phone.SOFT_RIGHT);
        // The hero levels up (a kill gives 50 experience; level 2 starts at 250).
        Phone.call("MapTiles", "setUnitExperience", new Class[] { int.class, int.class }, 0, 250);
        final int[][] slots = (int[][]) Phone.get("GameState", "playerSlots");
        // Column 3 of the first hero slot is its level, which 250 experience has raised to 2.
        assertEquals(2, slots[0][3]);
        assertEquals(2, open(2, 5));
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.num("GameState", "hintIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        // Setting column 2 to column 1 fills the hero's skill charge, so the skill can be cast at
        // once.
        slots[0][2] = slots[0][1];
        assertEquals(3, open(units[0][1], units[0][2]));
        Phone.press(Phone.FIRE);
        assertEquals("the skill is cast", 0, Phone.num("GameState", "menuKind"));
        // Casting the skill of the levelled hero sets stage to 0 and ends the tutorial, after
        // which a recruit costs funds again.
        assertEquals(0, Phone.num("GameState", "stage"));
        final int before = funds();
        assertEquals(1, open(2, 8));
        Phone.press(Phone.FIRE);
        assertTrue("recruiting pays again", funds() < before);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void buildingTrainsAndResearches() throws Exception
    {
        // 9999 in funds makes every training and research item affordable.
        Phone.set("GameState", "funds", 9999);
        assertEquals(2, open(2, 5));
        final int before = alive();
        Phone.press(Phone.FIRE);
        assertEquals(before + 1, alive());
        Phone.press(Phone.DOWN);
        // After DOWN, the third row's flags tell which items are bought (1) and which are not (0);
        // researched is indexed by the item number taken from unitTypes row 18, columns 25 to 27.
        final byte[] items = (byte[]) Phone.get("GameState", "rowThreeState");
        final byte[] owned = (byte[]) Phone.get("GameState", "researched");
        for (int j = 0; j < 3; ++j)
        {
            if (items[j] == 0)
            {
                final int item = ((short[][]) Phone.get("GameState", "unitTypes"))[18][25 + j];
                // RIGHT moves the selection column until it reaches item j; only the first
                // unbought item is bought, then the test ends.
                while (((byte[]) Phone.get("GameState", "selection"))[0] < j)
                {
                    Phone.press(Phone.RIGHT);
                }
                Phone.press(Phone.FIRE);
                assertEquals("bought", 1, owned[item]);
                assertEquals("and cannot be bought twice", 1, items[j]);
                return;
            }
        }
    }

    @Test
    public void chargedHeroSkillRunsItsEffect() throws Exception
    {
        assertEquals(3, open(4, 7));
        final int[][] slots = (int[][]) Phone.get("GameState", "playerSlots");
        slots[0][2] = slots[0][1];
        // Column 6 of the slot is the skill number, looked for in pendingSkill or among the
        // running skillEffects.
        final int skill = slots[0][6];
        Thread.sleep(1600); // a sound within 1500 ms of the battle music is dropped
        Phone.press(Phone.FIRE);
        assertEquals("the menu closes", 0, Phone.num("GameState", "menuKind"));
        assertEquals("the skill sound plays", Player.STARTED, MenusTest.player(10));
        boolean queued = Phone.num("GameState", "pendingSkill") == skill;
        for (final short[] effect : (short[][]) Phone.get("GameState", "skillEffects"))
        {
            queued |= effect[0] == skill;
        }
        assertTrue(queued);
        final int experience = slots[0][4];
        // Occupant codes from 13000 on name units, so unit 6 takes 999 damage from unit 0, the
        // hero, whose experience in column 4 rises by 50.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 13006, 999, 13000);
        assertEquals("a kill gives experience", experience + 50, slots[0][4]);
        Thread.sleep(1600);
        Phone.set("GameState", "turnCount", 21);
        Phone.call("MapTiles", "setUnitExperience", new Class[] { int.class, int.class }, 0, 250);
        assertEquals("the level-up sound plays", Player.STARTED, MenusTest.player(9));
    }

    @Test
    public void skillMenuShowsTheSlotsRechargeAndAUnitSkillTakesTheHeroItself() throws Exception
    {
        final int[][] slots = (int[][]) Phone.get("GameState", "playerSlots");
        final int[][] shown = new int[3][];
        for (int k = 0; k < 3; ++k)
        {
            // The three passes draw skills 0, 1 and 0, so the first and last captures must match
            // and the middle one must differ.
            slots[0][6] = k == 1 ? 1 : 0; // recharge 300, else 200
            assertEquals(3, open(4, 7));
            shown[k] = Phone.screen().getRGB(160, 88, 40, 24, null, 0, 40);
            if (k < 2)
            {
                Phone.press(Phone.SOFT_RIGHT);
            }
        }
        assertArrayEquals(shown[0], shown[2]);
        assertTrue(!java.util.Arrays.equals(shown[0], shown[1]));
        // Skill 6 aims at a unit of the own side; the hero is unit 0, on tile code 13000.
        slots[0][6] = 6;
        // Fire on a charged skill 6 leaves it pending until a target is chosen; the second fire
        // picks the tile under the cursor and the effect's column 4 must name unit 0.
        slots[0][2] = slots[0][1];
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.num("GameState", "pendingSkill"));
        Phone.press(Phone.FIRE); // on the hero's own tile
        assertTrue(BattleTest.within(5, () -> Phone.num("GameState", "pendingSkill") == -1));
        boolean onHero = false;
        for (final short[] effect : (short[][]) Phone.get("GameState", "skillEffects"))
        {
            onHero |= effect[0] == 6 && effect[4] == 0;
        }
        assertTrue(onHero);
    }

    @Test
    public void unitInfoPutsTheUnitInAHerosSquad() throws Exception
    {
        assertEquals(4, open(4, 9));
        Phone.press(Phone.FIRE);
        // Column 15 of the unit at (4, 9), unit 1, becomes 0, the first hero's squad.
        assertEquals(0, units[1][15]);
        assertEquals(0, Phone.num("GameState", "menuKind"));
    }

    @Test
    public void rosterRevivesAFallenHero() throws Exception
    {
        // Unit 0, the hero, is killed by unit 6; the first slot's column 0 then reads -2, and a
        // revival sets it back to 0 or more at a cost.
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 13000, 999, 13006);
        final int[][] slots = (int[][]) Phone.get("GameState", "playerSlots");
        assertEquals(-2, slots[0][0]);
        assertEquals(5, open(6, 12));
        Phone.press(Phone.FIRE);
        assertTrue("revived", slots[0][0] >= 0);
        assertTrue(funds() < 500);
    }

    @Test
    public void hordeRosterShowsHeroNames() throws Exception
    {
        // World 11 has the Horde heroes; RIGHT moves the roster to the second one before its name
        // area is captured.
        BattleTest.load(11);
        assertEquals(5, open(6, 12));
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        // The second Horde hero (character 6); the canvas is hidden while the test draws the
        // expected name, so the game's text layout is not shared.
        final int[] shown = Phone.screen().getRGB(55, 190, 130, 10, null, 0, 130);
        final Display display = Display.getDisplay(Phone.midlet);
        final Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("elsewhere"));
        Thread.sleep(300);
        // The Image class is loaded through the phone's class loader and used by reflection, so
        // the expected text is drawn with the same lcdui classes and the same GameCanvas.drawText
        // as the game.
        final Class<?> imageClass = Phone.loader.loadClass("javax.microedition.lcdui.Image");
        final Object image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 320, 240);
        final Object g = imageClass.getMethod("getGraphics").invoke(image);
        // Fills the whole image in the graphics' initial colour, so every pixel that drawText does
        // not ink equals pixel 0.
        g.getClass().getMethod("fillRect", int.class, int.class, int.class, int.class).invoke(g, 0, 0, 320, 240);
        final Object fonts = Phone.get("GameState", "fonts"), icons = Phone.get("GameState", "uiSheet");
        final Class<?> I = int.class;
        Phone.call("GameCanvas", "drawText", new Class[] { g.getClass().getSuperclass(), fonts.getClass(), icons.getClass(), I, I, I, I, I, I, I, I, I }, g, fonts, icons, 5, 42, 0, 55, 190, 130, 62, 0, 4);
        display.setCurrent(canvas);
        final int[] expected = new int[130 * 10];
        imageClass.getMethod("getRGB", int[].class, I, I, I, I, I, I).invoke(image, expected, 0, 130, 55, 190, 130, 10);
        // Each pixel becomes 1 where it differs from the top-left pixel of its capture, so both
        // pictures hold only the ink shape.
        for (int k = expected.length - 1; k >= 0; --k)
        {
            // Where the text is inked, compared apart from the two images' colour depths.
            expected[k] = expected[k] == expected[0] ? 0 : 1;
            shown[k] = shown[k] == shown[0] ? 0 : 1;
        }
        assertArrayEquals("Berserker", expected, shown);
    }

    @Test
    public void fallenHostilesLeaveGoldAndKeysJump() throws Exception
    {
        Phone.call("GameState", "damage", new Class[] { int.class, int.class, int.class }, 13006, 999, 13000);
        // Unit 6 falls first, so its drop can be collected; the unit on (4, 9), units[1], is then
        // ordered to (10, 8) and must get there within the wait.
        BattleTest.order(4, 9, 10, 8);
        assertTrue(BattleTest.within(15, () -> units[1][1] == 10 && units[1][2] == 8));
        // Pickups are paid where a walking unit takes its next step.
        BattleTest.cursorTo(11, 8);
        Phone.press(Phone.FIRE);
        // Ordering the unit on to (11, 8) makes it step onto the drop, which must bring funds to
        // 515.
        assertTrue("the unit picks up the gold", BattleTest.within(5, () -> funds() == 515));
        Phone.press('#');
        assertEquals("'#' goes to the hero", 0, Phone.num("GameState", "activeUnit"));
        assertEquals(units[0][1], Phone.num("GameState", "cursorX"));
        Phone.press('0');
        // The '0' key puts the cursor on the headquarters tile (2, 8), the same tile the recruit
        // menu opens on.
        assertEquals("'0' goes to the headquarters", 2, Phone.num("GameState", "cursorX"));
        assertEquals(8, Phone.num("GameState", "cursorY"));
    }
}
