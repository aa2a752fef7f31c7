/*
 * Answers named client params as encoded bytes. getParamBytes resolves a key and passes the single
 * string to MiscUtils.encodeStrings. resolveParam computes four names from live state: the current
 * page's mapX and id, the focused child's id, and the device location as XML. Any other key is
 * looked up in a private table. prepareParam reads a param name from an action's data and starts
 * the location tracker early for deviceLocation.
 */
package unnamed;

import java.util.Hashtable;

public final class ClientParams {

    private static ClientParams instance;
    private Hashtable params;

    private static ClientParams getInstance() {
        if (instance == null) {
            instance = new ClientParams();
        }
        return instance;
    }

    private ClientParams() {
        params = new Hashtable(10);
    }

    /**
     * The computed names match case-insensitively, but the table lookup uses the exact key. The
     * three page params give "0" rather than null when there is no current page or focused child.
     * An unknown key yields null, which is logged and returned.
     */
    private static String resolveParam(String key) throws IllegalArgumentException {
        if (key == null) {
            throw new IllegalArgumentException("Unable to get client param with key that is null!");
        }
        String result = null;
        if (key.equalsIgnoreCase("currentAppID")) {
            result = "0";
            Stage page = UiManager.getInstance().getCurrentPage(true);
            if (page != null) {
                result = page.mapX + "";
            }
        } else if (key.equalsIgnoreCase("currentPageID")) {
            result = "0";
            Stage page = UiManager.getInstance().getCurrentPage(true);
            if (page != null) {
                result = page.id + "";
            }

        } else if (key.equalsIgnoreCase("currentComponentID")) {
            result = "0";
            Stage page = UiManager.getInstance().getCurrentPage(true);
            if (page != null && page.getFocusedChild() != null) {
                Component view = (Component) page.getFocusedChild();
                result = view.id + "";
            }
        } else if (key.equalsIgnoreCase("deviceLocation")) {
            // If the tracker throws, the XML of an empty LocationInfo is returned instead.
            LocationInfo info = new LocationInfo();
            try {
                info = LocationTracker.getInstance().getLocationData();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            result = info.toXml();
        }

        if (result == null) {
            result = (String) getInstance().params.get(key);
        }

        if (result == null) {
            System.out.println("Warnnig: Client param with  the key " + key + " doesn't exists!");
        }
        return result;
    }

    /**
     * A page's action names this param (data as in an action's template): the location tracker
     * starts now, so that a fix is there when the action asks for it.
     */
    public static void prepareParam(byte[] data) {
        try {
            SizedDataReader reader = SizedDataReader.wrap(data);
            // The leading short is read and discarded. Any malformed or short data is printed and
            // never thrown.
            reader.readShort();
            if ("deviceLocation".equalsIgnoreCase(reader.readString())) {
                LocationTracker.getInstance();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static byte[] getParamBytes(String key) throws IllegalArgumentException {
        // Called only to make sure the table exists before resolveParam reads it.
        getInstance();
        String strParam = ClientParams.resolveParam(key);
        return MiscUtils.encodeStrings(true, new Object[]{strParam});
    }
}
