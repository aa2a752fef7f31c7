package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * The one end-to-end probe, run by StartTest.runProbe in a JVM of its own: starts the MIDlet from
 * a JAD in MicroEmulator (headless, memory RMS unless -Dprobe.rms=file, kept under user.home),
 * waits until its UiManager and splash are up,
 * answers the probe's touch-screen dialog (left soft key) as a user would, then runs the scenario
 * and exits with 0 if it returns true, 1 otherwise or on the deadline (60 s).
 * A MIDlet opened from a JAD has classes of its own (MicroEmulator's MIDlet class loader), so its
 * state is read and driven through that loader by reflection and method handles.
 * Arguments: scenario class name (loaded by the system class loader), the scenario's own
 * arguments, the JAD path last.
 */
public final class StartProbe {

    /** One end-to-end check, run once the MIDlet is up (a public static class with a no-argument constructor). */
    public interface Scenario {
        boolean run(StartProbe probe, String[] args) throws Throwable;
    }

    /** The MIDlet's class loader. */
    public ClassLoader loader;
    /** The MIDlet. */
    public Object client;
    /** UiManager.getInstance(). */
    public Object ui;

    public static void main(String[] args) throws Throwable {
        final String jad = args[args.length - 1];
        String[] scenarioArgs = new String[args.length - 2];
        System.arraycopy(args, 1, scenarioArgs, 0, scenarioArgs.length);
        Scenario scenario = (Scenario) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Thread watchdog = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    return;
                }
                System.out.println("START-PROBE: timed out");
                System.exit(1);
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", System.getProperty("probe.rms", "memory"), jad });
            }
        });
        emulator.setDaemon(true);
        emulator.start();

        StartProbe probe = new StartProbe();
        probe.start();
        boolean passed;
        try {
            passed = scenario.run(probe, scenarioArgs);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            passed = false;
        }
        System.out.println("START-PROBE: " + args[0] + (passed ? " passed" : " failed"));
        System.exit(passed ? 0 : 1);
    }

    /** Waits for the MIDlet, its UiManager and splash; answers the touch-screen dialog. */
    private void start() throws Exception {
        while (true) {
            Thread.sleep(100);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || !midlet.getClass().getName().equals("com.velteto.client.Client")) {
                continue;
            }
            client = midlet;
            loader = midlet.getClass().getClassLoader();
            ui = callStatic("unnamed.UiManager", "getInstance");
            if (ui != null && get(ui, "progressPanel") != null) {
                break;
            }
        }
        // The device probe asks about the touch screen before the device info is stored.
        while (true) {
            Object pageClient = get(client, "pageClient");
            if (pageClient != null && get(pageClient, "deviceInfo") != null) {
                return;
            }
            if (type("unnamed.Dialog").isInstance(topElement())) {
                key(-6);
                Thread.sleep(400);
            }
            Thread.sleep(100);
        }
    }

    /** The field's value, looked up from the object's class upwards. */
    public Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    /** Sets the field, looked up from the object's class upwards. */
    public void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /** A static field's value, the class loaded through the MIDlet's loader. */
    public Object getStatic(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // on to the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** Calls the method of that name and argument count, looked up from the object's class upwards. */
    public Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    /** Calls the static method of that name and argument count, the class loaded through the MIDlet's loader. */
    public Object callStatic(String className, String method, Object... args) throws Exception {
        return invoke(type(className), null, method, args);
    }

    private static Object invoke(Class type, Object target, String name, Object... args) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && (target == null) == Modifier.isStatic(m.getModifiers())) {
                    // A method handle, as a reflective accessor class would be defined in the
                    // MIDlet's class loader, which refuses the JDK's internal classes.
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    } catch (Exception e) {
                        throw e;
                    } catch (Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new Exception(e);
                    }
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
    }

    /** The class loaded through the MIDlet's loader. */
    public Class type(String className) throws ClassNotFoundException {
        return Class.forName(className, true, loader);
    }

    /** Presses and releases the key on the GameScreen (-6 left soft key, -7 right, -5 fire, -1..-4 up, down, left, right). */
    public void key(int keyCode) throws Exception {
        Object screen = get(ui, "gameScreen");
        call(screen, "keyPressed", Integer.valueOf(keyCode));
        call(screen, "keyReleased", Integer.valueOf(keyCode));
    }

    /** Taps the GameScreen at screen coordinates: pointerPressed then pointerReleased. */
    public void tap(int x, int y) throws Exception {
        Object screen = get(ui, "gameScreen");
        call(screen, "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        call(screen, "pointerReleased", Integer.valueOf(x), Integer.valueOf(y));
    }

    /**
     * Chooses the command of that label on the shown LCDUI screen (a text box, the viewfinder),
     * as the platform does when the user picks it.
     */
    public void command(String label) throws Exception {
        Displayable shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown);
                return;
            }
        }
        throw new IllegalStateException("no command " + label + " on " + shown);
    }

    /** UiManager.getCurrentPage(false). */
    public Object currentPage() throws Exception {
        return call(ui, "getCurrentPage", Boolean.FALSE);
    }

    /** The top element of the shown stage, or of the splash before any stage is shown. */
    public Object topElement() throws Exception {
        Object shown = get(ui, "stage") != null ? get(ui, "stage") : get(ui, "progressPanel");
        return call(shown, "getTopElement");
    }

    /** Polls the condition every 100 ms until it holds (true) or the time is up (false). */
    public boolean waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(100);
        }
    }
}
