package unnamed;

/**
 * Callback of ConnectionTester's connection test.
 */
public interface ConnectionTestListener {

    /** Called once when the test ends, with the number of successful fetches and the last error (or null). */
    void onConnectionTestDone(int successCount, Throwable lastError);
}
