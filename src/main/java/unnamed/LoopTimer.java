/*
 * Times a fixed 100000-iteration loop with the system clock and returns the elapsed milliseconds.
 */
package unnamed;

public final class LoopTimer
{
    private static int lastResult;
    public static int measureLoopMillis()
    {
        long start = 0L;

        start = System.currentTimeMillis();
        int result = 0;
        for (int i = 0; i < 100000; i++)
            result = i - 3;
        long elapsed = System.currentTimeMillis() - start;
        lastResult = result;
        return (int)elapsed;
    }
}
