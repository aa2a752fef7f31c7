/*
 * Acts as the MIDlet entry point and as a static access point for the rest of the client. The
 * first startApp stores this object in a static field and builds and initialises the PageClient.
 * destroyApp and Exit shut that client down when it exists. Static helpers resolve the locale and
 * the device name from a chosen value, application properties and system properties, and move the
 * app's display to the background and back through savedDisplay. Several static helpers read the
 * stored instance, so they need startApp to have run first.
 */
package com.velteto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Localizer;
import unnamed.PageClient;
import unnamed.UiManager;

/**
 * Client MIDlet.
 */
public class Client extends MIDlet {
    /**
     * Set by startApp and null before it. getDeviceName, Exit and getCurrentDisplay dereference it
     * directly, so they must not run earlier.
     */
    static private Client instance;
    /**
     * Only chooseLocale sets this; while it is null, getAppLocale falls back to properties.
     */
    static private String locale;
    
    static public Client getInstance() {
        return instance;
    }
    
    /**
     * Returns true only when both the constructor and init() complete. Any Throwable, including
     * Errors, is caught and pageClient is reset to null, so destroyApp and Exit then skip
     * shutdown. startApp ignores the result.
     */
    private boolean startPageClient() {
        boolean success = false;
        try {
            pageClient = new PageClient(this);
            pageClient.init();
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
            pageClient = null;
            
            String text = Localizer.getString("FAILED_TO_CREATE_THE_APP") + "\n" + e.toString();
            UiManager.showMessage(Localizer.getString("APP_CREATION_FALIED"), text, 3);
        }
        
        return success;
    }
    
    public void startApp() {
        System.out.println("startApp()");
        System.currentTimeMillis();
        // MIDP calls startApp again when the app resumes after a pause; this check keeps a second
        // PageClient from being built.
        if (instance != this) {
            instance = this;
            startPageClient();
        }
    }
    
    public void pauseApp() {
    }
    
    /**
     * The unconditional flag is ignored; the client is shut down only if its creation succeeded.
     */
    public void destroyApp(boolean unconditional) {
        if (pageClient != null) {
            pageClient.shutdown();
        }
    }
    
    /**
     * locale must be non-null. The comparison is case-sensitive, so "EN" against a loaded "en"
     * still reloads. A switch needs a created pageClient to refresh the title.
     */
    public static void chooseLocale(final String locale) {
        Client.locale = locale;
        if (!Client.locale.equals(Localizer.getLocale())) {
            System.out.println("Switch locale from " + Localizer.getLocale() + " to " + Client.locale);
            Localizer.load(Client.locale);
            Client.getInstance().pageClient.refreshTitle();
        }
    }
    
    /**
     * Resolution order is the chosen locale, the Client-Locale application property, the
     * microedition.locale system property, then "en". For example, with no choice and no property,
     * a device reporting "de-DE" gives "de-DE".
     */
    public static String getAppLocale() {
        String selectedLocale = locale;
        if (selectedLocale == null) {
            selectedLocale = Client.getInstance().getAppProperty("Client-Locale");
        }
        
        if (selectedLocale == null) {
            selectedLocale = System.getProperty("microedition.locale");
        }
        
        if (selectedLocale == null) {
            selectedLocale = "en";
        }
        
        return selectedLocale;
    }
    
    /**
     * Case-insensitive but exact, so "EN" counts as default and "en-US" does not.
     */
    public static boolean isDefaultLocale() {
        return getAppLocale().equalsIgnoreCase("en");
    }
    
    public PageClient pageClient;
    
    /**
     * MIDP does not call destroyApp after notifyDestroyed, so this is the only shutdown on this
     * path.
     */
    public static void Exit() {
        if (getInstance().pageClient != null) {
            getInstance().pageClient.shutdown();
        }
        instance.notifyDestroyed();
    }
    
    /**
     * Only ClassNotFoundException is caught; other loading errors propagate to the caller.
     */
    public static boolean isClassExist(String className) {
        Class theClass = null;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException ignore) {
        }
        boolean exist = false;
        if (theClass != null) {
            exist = true;
        }
        return exist;
    }
    
    /**
     * In MIDP, setCurrent(null) asks the device to move the app to the background. The screen
     * shown before the call is kept for bringAppToForeground.
     */
    public void sendAppToBackground() {
        savedDisplay = Display.getDisplay(this).getCurrent();
        Display.getDisplay(this).setCurrent(null);
    }
    
    /**
     * Prefers whatever is current and falls back to the saved screen. If both are null it does
     * nothing, and savedDisplay is never cleared.
     */
    public void bringAppToForeground() {
        Displayable out = Display.getDisplay(this).getCurrent();
        if (out == null) {
            out = savedDisplay;
        }
        if (out != null) {
            Display.getDisplay(this).setCurrent(out);
        }
    }
    
    public Displayable savedDisplay;
    
    /**
     * Gets the device name/model.
     * @return device's name/model, "unknown" if no name/model is available
     */
    public static String getDeviceName() {
        String name = null;
        name = instance.getAppProperty("Client-PredefineUAS");
        // An empty value, or "none" in any case, falls through to the platform property.
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("none")) {
            name = System.getProperty("microedition.platform");
        }
        // A blank value, or "j2me" in any case, moves on to the next property. For example,
        // platform "J2ME" and device.model "X1" give "X1".
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("j2me")) {
            name = System.getProperty("device.model");
        }
        
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("j2me")) {
            name = System.getProperty("device.name");
        }
        
        // device.name is kept even when it reads "j2me"; only a null or empty value becomes
        // "unknown".
        if (name == null || name.length() == 0) {
            name = "unknown";
        }
        System.out.println("UserAgent: " + name);
        return name;
    }
    
    public static void vibrate(int duration) {
        // intentionally does nothing
    }
    static public Displayable getCurrentDisplay() {
        return Display.getDisplay(instance).getCurrent();
    }        
}
