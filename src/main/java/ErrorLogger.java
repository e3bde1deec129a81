/**
 * Reports an exception that the game catches and goes on from.
 */
final class ErrorLogger
{
    static void log(final Exception e, final String where)
    {
        try
        {
            System.out.println("Error in " + where + ": " + e);
        }
        catch (Throwable t) {}
    }
}
