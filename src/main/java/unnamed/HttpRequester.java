package unnamed;

/**
 * Callback of HttpFetcher2's connection test.
 */
public interface HttpRequester {

    /** Called once when the test ends, with the number of successful fetches and the last error (or null). */
    void onConnectionTestDone(int successCount, Throwable lastError);
}
