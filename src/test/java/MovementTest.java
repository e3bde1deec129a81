/*
 * Checks unit movement on small hand-built maps without the running game. The tests write
 * GameState fields directly and call MovementHelper and Pathfinder the way a movement update
 * would. step plays one such update and, after every move, asserts that the unit moved at most one
 * tile, stayed on the map and entered only an empty tile; it keeps tileGrid matching the unit row.
 * A unit marks its tile with 13000 plus its index, and any other nonzero tile, such as the 12000
 * walls, counts as occupied.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rules of unit movement: MovementHelper and Pathfinder, driven the way MapTiles.updateUnit does. */
public class MovementTest
{
    @Before
    public void clear()
    {
        // The movement state is static, so each test resets every path slot with stopAt and gets a
        // new Pathfinder and a two-row units table.
        for (int i = 0; i < MovementHelper.pathCache.length; i++)
        {
            MovementHelper.stopAt(i, 0, 0);
        }
        GameState.pathfinder = new Pathfinder();
        GameState.units = new short[2][31];
    }

    private static void map(final int w, final int h)
    {
        GameState.mapWidth = w;
        GameState.mapHeight = h;
        // A new grid is all zero, so every tile starts empty; it is indexed as [x][y].
        GameState.tileGrid = new short[w][h];
    }

    /**
     * Marks unit i alive, sets its position and columns 17 and 18 to -1, and writes 13000 + i into
     * its tile; for example, unit 1 on (2, 1) puts 13001 at tileGrid[2][1].
     */
    private static void place(final int i, final int x, final int y)
    {
        GameState.units[i][0] = 1;
        GameState.units[i][1] = (short) x;
        GameState.units[i][2] = (short) y;
        GameState.units[i][17] = -1;
        GameState.units[i][18] = -1;
        GameState.tileGrid[x][y] = (short) (13000 + i);
    }

    /** One movement call of updateUnit; returns true while the unit still has a path. */
    private static boolean step(final int i)
    {
        if (MovementHelper.pathCache[i] == null)
        {
            return false;
        }
        // A stuck unit makes no move but still counts as having a path.
        if (MovementHelper.isStuck((byte) i))
        {
            return true;
        }
        final short ox = GameState.units[i][1];
        final short oy = GameState.units[i][2];
        // findPath returns the next tile, which is the unit's own tile when it has to wait.
        final short[] next = GameState.pathfinder.findPath(i, 0);
        final boolean stays = next[0] == ox && next[1] == oy;
        assertTrue("a step is the own tile or an adjacent one",
                stays || MovementHelper.isAdjacent(ox, oy, next[0], next[1]));
        assertTrue("a step stays on the map", next[0] >= 0 && next[1] >= 0
                && next[0] < GameState.mapWidth && next[1] < GameState.mapHeight);
        assertTrue("a step never enters an occupied tile", stays || GameState.tileGrid[next[0]][next[1]] == 0);
        // The old tile is cleared before the new one is written, so a unit that stays keeps its
        // mark.
        GameState.tileGrid[ox][oy] = 0;
        GameState.units[i][1] = next[0];
        GameState.units[i][2] = next[1];
        GameState.tileGrid[next[0]][next[1]] = (short) (13000 + i);
        return !MovementHelper.isDone((byte) i);
    }

    @Test
    public void unitWalksAroundWallThroughGap()
    {
        map(7, 5);
        for (int y = 0; y < 4; y++)
        {
            // The wall fills x = 3 for y from 0 to 3, so the only way from (1, 1) to (5, 1) leads
            // through (3, 4).
            GameState.tileGrid[3][y] = 12000; // wall at x = 3, gap at (3, 4)
        }
        place(0, 1, 1);
        MovementHelper.moveTo(0, 5, 1);
        boolean passedGap = false;
        int calls = 0;
        while (step(0))
        {
            assertTrue("arrives in a bounded number of calls", ++calls < 30);
            passedGap |= GameState.units[0][1] == 3 && GameState.units[0][2] == 4;
        }
        assertTrue(passedGap);
        assertEquals(5, GameState.units[0][1]);
        assertEquals(1, GameState.units[0][2]);
        assertEquals(13000, GameState.tileGrid[5][1]);
        // After arrival, column 21 is 3 and pathGoals still holds the goal (5, 1), although the
        // cached path has been freed.
        assertEquals(3, GameState.units[0][21]);
        assertEquals(5, MovementHelper.pathGoals[0]);
        assertEquals(1, MovementHelper.pathGoals[1]);
        assertNull("the path is finished", MovementHelper.pathCache[0]);
        for (int y = 0; y < 4; y++)
        {
            assertEquals("the wall is untouched", 12000, GameState.tileGrid[3][y]);
        }
    }

    @Test
    public void blockedUnitWaitsThenRoutesAround()
    {
        map(6, 3);
        place(0, 0, 1);
        MovementHelper.moveTo(0, 5, 1);
        assertTrue(step(0));
        // pathCache[0] begins with the next tile still to be entered; placing unit 1 there blocks
        // that tile.
        final short[] path = MovementHelper.pathCache[0];
        place(1, path[0], path[1]); // another unit steps into the way
        assertTrue(MovementHelper.isStuck((byte) 0));
        final short[] stay = GameState.pathfinder.findPath(0, 0);
        assertArrayEquals("a blocked unit stays on its own tile",
                new short[] { GameState.units[0][1], GameState.units[0][2] }, stay);
        assertEquals("the blocked step is kept", path[0], MovementHelper.pathCache[0][0]);
        // Counts the isStuck call above plus each further true answer; isStuck must answer true
        // exactly STUCK_LIMIT times in a row before it gives up.
        int stuckCalls = 1;
        while (MovementHelper.isStuck((byte) 0))
        {
            stuckCalls++;
        }
        assertEquals(MovementHelper.STUCK_LIMIT, stuckCalls);
        assertEquals("after waiting it asks for a new path", 1, GameState.units[0][21]);
        int calls = 0;
        // The 6 by 3 map leaves rows 0 and 2 free, so the new path can pass the blocker, which
        // must keep its tile.
        while (step(0))
        {
            assertTrue(++calls < 20);
        }
        assertEquals(5, GameState.units[0][1]);
        assertEquals(1, GameState.units[0][2]);
        assertEquals("the blocker is untouched", 13001, GameState.tileGrid[path[0]][path[1]]);
        assertFalse(MovementHelper.isStuck((byte) 0));
    }
}
