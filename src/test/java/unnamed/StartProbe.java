package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Run by StartTest in a JVM of its own: starts the MIDlet from a JAD in MicroEmulator (headless,
 * memory RMS) and exits with 0 as soon as the awaited screen is up, 1 on timeout. A MIDlet opened
 * from a JAD has classes of its own (MicroEmulator's MIDlet class loader), so its state is read
 * through that loader by reflection.
 * Arguments: "page" appId pageId jad | "error" jad.
 * A dialog that comes before the device info is stored is the probe's touch-screen question,
 * answered with the left soft key as a user would.
 */
public final class StartProbe {

    public static void main(String[] args) throws Throwable {
        final boolean pageMode = args[0].equals("page");
        final String jad = args[args.length - 1];
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", jad });
            }
        });
        emulator.setDaemon(true);
        emulator.start();

        long deadline = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            MIDlet client = MIDletBridge.getCurrentMIDlet();
            if (client == null || !client.getClass().getName().equals("com.velteto.client.Client")) {
                continue;
            }
            ClassLoader loader = client.getClass().getClassLoader();
            Object ui = call(loader.loadClass("unnamed.UiManager"), null, "getInstance");
            if (ui == null || get(ui, "progressPanel") == null) {
                continue;
            }
            Object pageClient = get(client, "pageClient");
            boolean probed = pageClient != null && get(pageClient, "deviceInfo") != null;
            Object shown = get(ui, "stage") != null ? get(ui, "stage") : get(ui, "progressPanel");
            boolean dialog = loader.loadClass("unnamed.Dialog").isInstance(call(shown.getClass(), shown, "getTopElement"));
            if (dialog && !probed) {
                Object screen = get(ui, "gameScreen");
                call(screen.getClass(), screen, "keyPressed", Integer.valueOf(-6));
                call(screen.getClass(), screen, "keyReleased", Integer.valueOf(-6));
                Thread.sleep(500);
                continue;
            }
            if (pageMode) {
                Object page = call(ui.getClass(), ui, "getCurrentPage", Boolean.FALSE);
                // The fonts of the login batch have come too.
                if (page != null && Boolean.TRUE.equals(get(pageClient, "fontsLoaded"))
                        && ((Long) get(page, "mapX")).longValue() == Long.parseLong(args[1])
                        && ((Long) get(page, "id")).longValue() == Long.parseLong(args[2])) {
                    System.out.println("START-PROBE: page " + args[1] + "." + args[2] + " is current");
                    System.exit(0);
                }
            } else if (dialog) {
                System.out.println("START-PROBE: error dialog shown");
                System.exit(0);
            }
        }
        System.out.println("START-PROBE: timed out");
        System.exit(1);
    }

    /** The field's value, looked up from the object's class upwards. */
    private static Object get(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // on to the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count, looked up from the class upwards. */
    private static Object call(Class type, Object target, String name, Object... args) throws Throwable {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // A method handle, as a reflective accessor class would be defined in the
                    // MIDlet's class loader, which refuses the JDK's internal classes.
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
