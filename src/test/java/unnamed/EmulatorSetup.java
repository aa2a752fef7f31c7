package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.velteto.client.Client;

/**
 * Makes MicroEmulator's default device (176x176, no window) current, as its Headless launcher
 * does, so that tests can use lcdui (Image, Graphics, Canvas) without a MIDlet.
 */
public final class EmulatorSetup {

    private static boolean done;

    public static synchronized void initDevice() throws Exception {
        if (done) {
            return;
        }
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return EmulatorSetup.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        Device device = DeviceImpl.create(context, EmulatorSetup.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        common.setDevice(device);
        done = true;
    }

    /**
     * The device, then the client's UI singletons in the order its start makes them (each only
     * if nothing made it yet): Localizer's messages, FontRegistry, UiManager, the MIDlet and its
     * page client, ConnectionHost; then the canvas's first paint sizes the screen, without the
     * client's start sequence. Returns the UiManager.
     */
    public static synchronized UiManager initUi() throws Exception {
        initDevice();
        // Unless a table was loaded, an empty one gives the defaults.
        Field messages = Localizer.class.getDeclaredField("messages");
        messages.setAccessible(true);
        if (messages.get(null) == null) {
            messages.set(null, new Hashtable());
        }
        if (FontRegistry.getInstance() == null) {
            new FontRegistry();
        }
        if (UiManager.getInstance() == null) {
            new UiManager(null);
        }
        UiManager ui = UiManager.getInstance();
        Field instance = Client.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) == null) {
            instance.set(null, new Client());
        }
        Field pageClient = UiManager.class.getDeclaredField("pageClient");
        pageClient.setAccessible(true);
        if (pageClient.get(ui) == null) {
            pageClient.set(ui, new PageClient(Client.getInstance()));
        }
        if (ConnectionHost.getInstance() == null) {
            new ConnectionHost((PageClient) pageClient.get(ui), ui);
        }
        if (ui.gameScreen.screenRect == null) {
            UiManager game = ui.gameScreen.game;
            ui.gameScreen.game = null;
            ui.gameScreen.paint(Image.createImage(ui.gameScreen.getWidth(), ui.gameScreen.getHeight()).getGraphics());
            ui.gameScreen.game = game;
        }
        return ui;
    }

    /** A fresh page, shown (a shown page is "suspended", which lets its views turn pages). */
    static Stage showPage(UiManager ui) {
        Stage page = new Stage();
        page.bounds.setBounds(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight());
        page.suspended = true;
        ui.showStage(page);
        return page;
    }

    /** Runs the UI's render tasks (transitions, animations) for the given time. */
    static void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            UiManager.getInstance().renderHost.update();
            Thread.sleep(5);
        }
    }
}
