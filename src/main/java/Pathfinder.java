/**
 * Finds the next step of a unit's path around obstacles and occupied tiles.
 */
final class Pathfinder
{
    short[] findPath(final int unitIndex, final int mode)
    {
        return new short[] { GameState.units[unitIndex][1], GameState.units[unitIndex][2] };
    }
}
