/*
 * Provides platform hooks for J2ME. It gives fixed answers: not emulated, never low memory,
 * supported and online. It also registers the key-code table, forwards memory queries to
 * MemoryUtil and lazily creates one platform object whose id is "J2ME".
 */
package unnamed;

public final class SystemUtil {

    public String id;

    private static SystemUtil platform;

    public SystemUtil(String id) {
        this.id = id;
    }

    /**
     * The one instance for this platform; its id is sent as the dccp-client-platform header.
     */
    public static SystemUtil getPlatform() {
        if (platform == null) {
            platform = new SystemUtil("J2ME");
        }
        return platform;
    }

    public static boolean isEmulated() {
        return false;
    }

    /**
     * Negative platform codes map to 1 to 7 and -8 to 20. The character codes 48 to 57 ('0' to
     * '9') map to 8 to 17, '*' (42) to 18 and '#' (35) to 19.
     */
    public static void registerKeyCodes(GameScreen screen) {
        screen.mapKey(-1, (byte) 1);
        screen.mapKey(-2, (byte) 2);
        screen.mapKey(-3, (byte) 3);
        screen.mapKey(-4, (byte) 4);
        screen.mapKey(-5, (byte) 5);
        screen.mapKey(-6, (byte) 6);
        screen.mapKey(-7, (byte) 7);
        screen.mapKey(48, (byte) 8);
        screen.mapKey(49, (byte) 9);
        screen.mapKey(50, (byte) 10);
        screen.mapKey(51, (byte) 11);
        screen.mapKey(52, (byte) 12);
        screen.mapKey(53, (byte) 13);
        screen.mapKey(54, (byte) 14);
        screen.mapKey(55, (byte) 15);
        screen.mapKey(56, (byte) 16);
        screen.mapKey(57, (byte) 17);
        screen.mapKey(35, (byte) 19);
        screen.mapKey(42, (byte) 18);
        screen.mapKey(-8, (byte) 20);
    }

    /**
     * Only calls login() on the given engine.
     */
    public static void stopEngine(PageClient engine) {
        engine.login();
    }

    public static boolean isLowMemory() {
        return false;
    }

    public String toString() {
        return this.id;
    }

    /**
     * Returns a memory estimate from MemoryUtil; getMemoryReserve() returns
     * the memory reserve.
     */
    public static long getAvailableMemory() {
        return MemoryUtil.estimateAvailableMemory();
    }

    public static long getMemoryReserve() {
        return MemoryUtil.getMemoryReserve();
    }

    public static boolean isSupported() {
        return true;
    }

    public static String identity(String value) {
        return value;
    }

    /**
     * System.gc() is only a request; the thread yield comes right after it.
     */
    public static void collectGarbage() {
        System.gc();
        MiscUtils.yieldThread();
    }

    /**
     * Declares Throwable, so callers must catch it even though it always returns false.
     */
    public static boolean isOffline() throws Throwable {
        return false;
    }
}
