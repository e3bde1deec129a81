/**
 * Unit movement along the paths the pathfinder gives.
 */
final class MovementHelper
{
    static short[][] pathCache = new short[128][];
    static short[] lastPositions = new short[256];

    static boolean isStuck(final byte i)
    {
        return false;
    }

    static boolean isDone(final byte i)
    {
        return true;
    }

    static void setPosition(final int i, final int x, final int y)
    {
    }
}
