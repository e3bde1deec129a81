/**
 * Unit movement along the paths the pathfinder gives.
 *
 * pathCache[i] holds the steps unit i still has to take as a flat x,y list: the first pair is
 * the next tile, the last pair is where the path ends (the destination, or the reachable tile
 * closest to it when the destination is occupied or walled off). Each step taken is removed
 * from the front, so an empty or null path means the unit has arrived. pathGoals holds, two
 * entries per unit, the goal tile (columns 17 and 18) the current path was computed for.
 *
 * Passability comes from GameState.tileGrid alone: a tile can be entered only when it is 0, and
 * a diagonal step may not squeeze between two non-empty orthogonal tiles.
 */
final class MovementHelper
{
    static short[][] pathCache = new short[128][];
    static short[] pathGoals = new short[256];

    /**
     * After this many consecutive blocked calls isStuck asks for a new path instead, because the
     * caller never re-paths a stuck unit by itself (two units facing each other would wait forever).
     */
    static final int STUCK_LIMIT = 8;

    /** Consecutive calls in which each unit's next step was blocked. */
    private static byte[] stuckCount = new byte[128];

    /**
     * Orders unit i to walk to tile (x, y): sets columns 17 and 18, asks for a new path (column
     * 21 = 1) and gives it a non-null path, since updateUnit ignores units without one. The real
     * path is computed by the pathfinder on the unit's next step.
     */
    static void moveTo(final int i, final int x, final int y)
    {
        GameState.units[i][17] = (short) x;
        GameState.units[i][18] = (short) y;
        GameState.units[i][20] = 0;
        GameState.units[i][21] = 1;
        pathCache[i] = new short[] { (short) x, (short) y };
        stuckCount[i] = 0;
    }

    /**
     * True when unit i has a path but cannot take its next step now, because the next tile is
     * occupied (or the diagonal to it is closed). A pending re-path request (column 21 == 1) or a
     * next step that is not adjacent is not "stuck": findPath recomputes the path then. After
     * STUCK_LIMIT blocked calls in a row the next one returns false and sets column 21 to 1, so the
     * next findPath routes around whatever is in the way.
     */
    static boolean isStuck(final byte i)
    {
        final short[] path = pathCache[i];
        final short[] unit = GameState.units[i];
        if (path == null || path.length < 2 || unit == null || unit[21] == 1
                || !isAdjacent(unit[1], unit[2], path[0], path[1]))
        {
            return false;
        }
        if (canStep(unit[1], unit[2], path[0], path[1]))
        {
            stuckCount[i] = 0;
            return false;
        }
        if (++stuckCount[i] > STUCK_LIMIT)
        {
            stuckCount[i] = 0;
            unit[21] = 1;
            return false;
        }
        return true;
    }

    /**
     * True when unit i has arrived: its path is null or empty, or it stands on the path's last
     * pair. The path is then cleared to null.
     */
    static boolean isDone(final byte i)
    {
        final short[] path = pathCache[i];
        if (path == null)
        {
            return true;
        }
        final short[] unit = GameState.units[i];
        if (path.length < 2 || unit != null && unit[1] == path[path.length - 2] && unit[2] == path[path.length - 1])
        {
            pathCache[i] = null;
            stuckCount[i] = 0;
            return true;
        }
        return false;
    }

    /** Stops unit i where it stands, on tile (x, y): no path, and (x, y) as its last goal. */
    static void stopAt(final int i, final int x, final int y)
    {
        pathCache[i] = null;
        pathGoals[i << 1] = (short) x;
        pathGoals[(i << 1) + 1] = (short) y;
        stuckCount[i] = 0;
    }

    /** Forgets the blocked-call count of unit i (a new path was computed). */
    static void clearStuck(final int i)
    {
        stuckCount[i] = 0;
    }

    /** True when (x2, y2) is one of the 8 neighbours of (x1, y1). */
    static boolean isAdjacent(final int x1, final int y1, final int x2, final int y2)
    {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        return (dx != 0 || dy != 0) && dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1;
    }

    /**
     * True when a unit on (x, y) may step to the neighbouring tile (nx, ny): it is on the map and
     * empty, and a diagonal step does not pass between two non-empty orthogonal tiles.
     */
    static boolean canStep(final int x, final int y, final int nx, final int ny)
    {
        if (nx < 0 || ny < 0 || nx >= GameState.mapWidth || ny >= GameState.mapHeight)
        {
            return false;
        }
        final short[][] grid = GameState.tileGrid;
        if (grid[nx][ny] != 0)
        {
            return false;
        }
        return nx == x || ny == y || grid[nx][y] == 0 || grid[x][ny] == 0;
    }
}
