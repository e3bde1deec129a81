import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Trigger rules (MapTiles.updateTriggers) running the level's actions (ScreenHelper). */
public class TriggerTest
{
    // Row: group, type, col 5, col 6, col 7, col 8, action, invert, repeat limit.
    static short[] row(final int group, final int type, final int c5, final int c7, final int c8, final int action, final int invert, final int limit)
    {
        final short[] t = new short[15];
        t[4] = (short) group;
        t[3] = (short) type;
        t[5] = (short) c5;
        t[7] = (short) c7;
        t[8] = (short) c8;
        t[9] = (short) action;
        t[10] = (short) invert;
        t[11] = -1;
        t[12] = (short) limit;
        return t;
    }

    @Before
    public void gold()
    {
        // Action 1 adds 10 gold.
        GameState.actions = new short[][] { { 1, 3, 10, 0, 0, 0 } };
        GameState.funds = 50;
    }

    @Test
    public void aGroupFiresOnlyWhenAllItsRowsHold()
    {
        // Funds of at least 100 AND a positive counter (type 12, consumed when it fires).
        GameState.triggers = new short[][] { row(5, 4, 0, 100, 0, 9, 0, 0), row(5, 12, 0, 0, 1, 1, 0, 0) };
        MapTiles.updateTriggers();
        assertEquals("funds too low: nothing, and the counter is not consumed", 50, GameState.funds);
        assertEquals(1, GameState.triggers[1][8]);
        GameState.funds = 150;
        MapTiles.updateTriggers();
        assertEquals(160, GameState.funds);
        assertEquals(0, GameState.triggers[1][8]);
        MapTiles.updateTriggers();
        assertEquals("the counter was used up", 160, GameState.funds);
    }

    @Test
    public void stepIntoAnAreaFiresOnlyFromOutside()
    {
        // Type 9 over the 2 by 2 area at (3, 3): a side-1 unit (column 7 = 2) just stepping in.
        final short[] t = row(0, 9, 2, 2, 1, 1, 0, 0);
        t[1] = t[2] = 3;
        t[6] = 2;
        GameState.triggers = new short[][] { t };
        GameState.tileGrid = new short[8][8];
        GameState.units = new short[][] { new short[31] };
        final short[] u = GameState.units[0];
        u[0] = 1;
        u[4] = 1;
        u[6] = 2; // moving right, so it came from the tile to its left
        u[12] = -24;
        for (int x = 3; x <= 4; ++x)
        {
            u[1] = (short) x;
            u[2] = 4;
            GameState.tileGrid[x][4] = 13000;
            MapTiles.updateTriggers();
            GameState.tileGrid[x][4] = 0;
        }
        assertEquals("in from (2, 4) only, not from (3, 4)", 60, GameState.funds);
    }

    @Test
    public void repeatLimitAndInversion()
    {
        // Inverted type 12: holds while the counter is 0; a limit of 2 activates on the second
        // satisfied tick only, with the alternate action id of column 11.
        GameState.triggers = new short[][] { row(0, 12, 0, 0, 0, 9, 1, 2) };
        GameState.triggers[0][11] = 1;
        MapTiles.updateTriggers();
        assertEquals(50, GameState.funds);
        MapTiles.updateTriggers();
        assertEquals(60, GameState.funds);
        MapTiles.updateTriggers();
        assertEquals(60, GameState.funds);
    }
}
