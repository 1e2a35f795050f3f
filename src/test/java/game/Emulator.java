package game;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: game.STA on MicroEmulator's headless 128x160 phone, loaded by the emulator's MIDlet class
 * loader as the phone loads it. start() begins behind the licence check: it leaves game.GameCanvas in the
 * state a passed check leaves (licence level 1, the splash's 2048 ms, check strings that make checkKey3/6/8
 * agree) and goes on from STA.showGame(), the call a passed check makes. Game state is read by reflection.
 */
public final class Emulator {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Common common;
    private static NoUiDisplayComponent display = new NoUiDisplayComponent();
    private static volatile int frames;
    private static volatile BufferedImage lastFrame;
    private static volatile Throwable failure;
    public static final List<String> requestedUrls = new ArrayList<String>();

    private ClassLoader loader;

    private static synchronized Common common() {
        if (common == null) {
            // an exception in the game's paint ends the emulator's event thread: report it
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure = e);
            display.addDisplayRepaintListener(image -> {
                lastFrame = (BufferedImage) ((J2SEMutableImage) image).getImage();
                frames++;
            });
            EmulatorContext context = new EmulatorContext() {
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    requestedUrls.add(url);
                    return false;
                }
            };
            common = new Common(context);
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet",
                    "--resizableDevice", "128", "160", "game.STA"));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true,
                    false), J2SEDevice.class);
        }
        return common;
    }

    /** The MIDlet as the phone starts it, its licence check untouched. */
    public static Emulator startUnlicensed() throws Exception {
        return launch(false);
    }

    /** The MIDlet behind a passed licence check, from STA.showGame(). */
    public static Emulator start() throws Exception {
        return launch(true);
    }

    private static Emulator launch(boolean licensed) throws Exception {
        Common c = common();
        Emulator e = new Emulator();
        MIDletClassLoader cl = (MIDletClassLoader) invoke(c, Common.class, "createMIDletClassLoader", false);
        cl.addClassURL("game.STA");
        e.loader = cl;
        Class<?> sta = cl.loadClass("game.STA");
        if (licensed) {
            String[] checks = new String[20];
            Arrays.fill(checks, "");
            checks[3] = "ajAQQE1";
            checks[6] = "aagE6QU";
            checks[8] = "af6iAr6";
            e.set("game.GameCanvas", "encodedStrings", checks);
            e.set("game.GameCanvas", "elapsedMillis", 2048L);
            e.set("game.GameCanvas", "licenseLevel", 1);
            e.set("game.STA", "startCount", 1);
        }
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(c, sta, MIDletBridge.getMIDletAccess());
        return e;
    }

    /** The MIDlet the emulator runs now, or null when only its launcher is left. */
    public static Object currentMidlet() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        return context == null || context.isLauncher() ? null : context.getMIDlet();
    }

    /** Ends this game's loop, as a new start does to an old one. */
    public void stop() throws Exception {
        set("com.dralatec.pub.GameCanvas", "stopped", true);
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    public void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    public static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    public int i(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public static int i(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    public static Object invoke(Object target, Class<?> type, String method, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target, target.getClass(), method, args);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The screens' controller, MainScreen. */
    public Object main() throws Exception {
        return get("com.dralatec.pub.GameCanvas", "sceneManager");
    }

    /** The stage, game.GameCanvas as MainScreen made it. */
    public Object stage() throws Exception {
        return get(main(), "stageScreen");
    }

    public int screen() throws Exception {
        return i("game.MainScreen", "screenId");
    }

    public int stageScreen() throws Exception {
        return i(stage(), "screenId");
    }

    public Object player() throws Exception {
        return get("game.GameCanvas", "player");
    }

    public static int frame() {
        return frames;
    }

    public static BufferedImage screenImage() {
        return lastFrame;
    }

    /** Waits until n more frames were drawn. */
    public static void frames(int n) throws Exception {
        int until = frames + n;
        long deadline = System.currentTimeMillis() + 10000 + 200L * n;
        while (frames < until) {
            if (failure != null) {
                throw new AssertionError("the game failed", failure);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped drawing");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the condition holds, read between two frames (or every 100 ms when none is drawn, as when the
     * MIDlet has ended); fails after the timeout or when the game fails.
     */
    public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        do {
            if (failure != null) {
                throw new AssertionError("the game failed", failure);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            int f = frames;
            for (int k = 0; k < 20 && frames == f; k++) {
                Thread.sleep(5);
            }
        } while (!condition.call());
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        until(what, 30, condition);
    }

    public static void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** A key pressed for one frame, as a tap. */
    public static void press(int key) throws Exception {
        keyDown(key);
        frames(2);
        keyUp(key);
        frames(2);
    }

    /** A key held down for a number of frames. */
    public static void hold(int key, int n) throws Exception {
        keyDown(key);
        frames(n);
        keyUp(key);
        frames(2);
    }

    /** The text of the message box while one is shown, else null. */
    public String message() throws Exception {
        return i(main(), "messageTimer") > 0 ? (String) get(main(), "dialogContent") : null;
    }

    public int player(String field) throws Exception {
        return i(player(), field);
    }

    /** From the main menu: moves the cursor down to an item and confirms it. */
    public void menuItem(int item) throws Exception {
        while (i(main(), "menuIndex") != item) {
            press(DOWN);
            until("the menu cursor", () -> i(main(), "cursorAnim") == 0);
        }
        keyDown(FIRE);
        keyUp(FIRE);
    }

    /** From the main menu: a new game, its story skipped, up to the first frame of play on stage 1-1. */
    public void newGame() throws Exception {
        press(FIRE);
        until("the game sub-menu", () -> screen() == 7);
        press(FIRE);
        until("the opening story", () -> stageScreen() == 4);
        press(RIGHT_SOFT);
        until("play", () -> stageScreen() == 2);
    }

    /** From the start: the logos, the sound question answered yes, loading, the title. */
    public void toTitle() throws Exception {
        until("the sound question", () -> i(main(), "splashStep") == 0);
        press(LEFT_SOFT);
        until("the title", () -> screen() == 0 && i(main(), "introState") == 3);
    }

    /** From the start to the main menu. */
    public void toMenu() throws Exception {
        toTitle();
        press('5');
        until("the main menu", () -> screen() == 2 && i(main(), "menuSlide") == 0);
    }
}
