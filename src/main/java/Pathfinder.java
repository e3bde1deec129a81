/**
 * Finds the next step of a unit's path around obstacles and occupied tiles.
 *
 * Paths come from a breadth-first search over the 8 neighbours of each tile, entering only
 * empty tiles (tileGrid == 0, see MovementHelper.canStep). The unit's own tile is the start. If
 * the destination is occupied (an attack target) or cannot be reached, the path ends on the
 * reached tile closest to it (Chebyshev distance; among equals the one with the fewest steps),
 * so a unit walking to an occupied target stops next to it.
 */
final class Pathfinder
{
    private static final int[] DX = { 1, -1, 0, 0, 1, 1, -1, -1 };
    private static final int[] DY = { 0, 0, 1, -1, 1, -1, 1, -1 };

    /** Search buffers, indexed by x * mapHeight + y; regrown when the map gets bigger. */
    private int[] parent = new int[0];
    private int[] queue = new int[0];

    /**
     * Returns the tile unit unitIndex moves to now: its own tile (no move), or an empty adjacent
     * tile on the map, taken from the front of its path. A new path is computed first when one is
     * requested (column 21 == 1), when there is none, when its next step is not adjacent to the
     * unit, or when the destination (columns 17, 18) differs from the one the path was computed
     * for. Computing sets pathGoals to the destination and column 21 to 3. A blocked next
     * step is kept in the path and the unit stays. mode is unused (0: next step only).
     */
    short[] findPath(final int unitIndex, final int mode)
    {
        final short[] unit = GameState.units[unitIndex];
        final short ux = unit[1];
        final short uy = unit[2];
        final short[] stay = new short[] { ux, uy };
        short[] path = MovementHelper.pathCache[unitIndex];
        final int last = unitIndex << 1;
        int goalX = unit[17];
        int goalY = unit[18];
        final boolean hasDestination = goalX >= 0 && goalY >= 0;
        if (!hasDestination && path != null && path.length >= 2)
        {
            goalX = path[path.length - 2];
            goalY = path[path.length - 1];
        }
        final boolean hasGoal = goalX >= 0 && goalY >= 0;
        if (unit[21] == 1 || path == null || path.length < 2 || !MovementHelper.isAdjacent(ux, uy, path[0], path[1])
                || hasDestination && (goalX != MovementHelper.pathGoals[last] || goalY != MovementHelper.pathGoals[last + 1]))
        {
            if (!hasGoal)
            {
                MovementHelper.pathCache[unitIndex] = null;
                return stay;
            }
            path = search(ux, uy, goalX, goalY);
            MovementHelper.pathCache[unitIndex] = path;
            MovementHelper.pathGoals[last] = (short) goalX;
            MovementHelper.pathGoals[last + 1] = (short) goalY;
            MovementHelper.clearStuck(unitIndex);
            unit[21] = 3;
        }
        if (path.length < 2 || !MovementHelper.canStep(ux, uy, path[0], path[1]))
        {
            return stay;
        }
        final short[] rest = new short[path.length - 2];
        System.arraycopy(path, 2, rest, 0, rest.length);
        MovementHelper.pathCache[unitIndex] = rest;
        return new short[] { path[0], path[1] };
    }

    /**
     * Breadth-first search from (sx, sy) toward (gx, gy). Returns the steps as x,y pairs, the
     * first step first and the end tile last; empty when the unit should stay where it is.
     */
    private short[] search(final int sx, final int sy, int gx, int gy)
    {
        final int w = GameState.mapWidth;
        final int h = GameState.mapHeight;
        if (sx < 0 || sy < 0 || sx >= w || sy >= h)
        {
            return new short[0];
        }
        gx = gx < 0 ? 0 : gx >= w ? w - 1 : gx;
        gy = gy < 0 ? 0 : gy >= h ? h - 1 : gy;
        final int cells = w * h;
        if (parent.length < cells)
        {
            parent = new int[cells];
            queue = new int[cells];
        }
        for (int c = 0; c < cells; c++)
        {
            parent[c] = -1;
        }
        final int start = sx * h + sy;
        parent[start] = start;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        int best = start;
        int bestCheb = GameState.distance(sx, sy, gx, gy);
        while (head < tail && bestCheb > 0)
        {
            final int cell = queue[head++];
            final int cx = cell / h;
            final int cy = cell % h;
            for (int d = 0; d < 8; d++)
            {
                final int nx = cx + DX[d];
                final int ny = cy + DY[d];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h)
                {
                    continue;
                }
                final int next = nx * h + ny;
                if (parent[next] != -1 || !MovementHelper.canStep(cx, cy, nx, ny))
                {
                    continue;
                }
                parent[next] = cell;
                queue[tail++] = next;
                final int cheb = GameState.distance(nx, ny, gx, gy);
                if (cheb < bestCheb)
                {
                    best = next;
                    bestCheb = cheb;
                    if (cheb == 0)
                    {
                        break;
                    }
                }
            }
        }
        int steps = 0;
        for (int c = best; c != start; c = parent[c])
        {
            steps++;
        }
        final short[] path = new short[steps << 1];
        int k = path.length;
        for (int c = best; c != start; c = parent[c])
        {
            path[--k] = (short) (c % h);
            path[--k] = (short) (c / h);
        }
        return path;
    }
}
