import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real cMIDlet once in MicroEmulator's headless host, presses keys through the host and
 * reads the app's state through the MIDlet's own class loader (a test's own Game would be another copy).
 */
final class App {
    /**
     * The host's codes for the two soft keys and the arrows; digit keys are pressed as their
     * characters.
     */
    static final int LEFT = -6;
    static final int RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int CURSOR_LEFT = -3;

    private static ClassLoader loader;

    private App() {
    }

    /** Starts the MIDlet and waits for its first screen after the splash. */
    static synchronized void start() throws Exception {
        // The app starts once per test run, so later test classes meet the state earlier ones left
        // behind.
        if (loader != null) {
            return;
        }
        // Headless.main does not return while the app runs; a daemon thread lets the test JVM end
        // anyway.
        Thread host = new Thread(() -> Headless.main(new String[] {"cMIDlet"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Another MIDlet may be current at first, so this waits for cMIDlet itself, for at most 20
        // s.
        while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // type() loads classes through this loader, so the statics read and written are the
        // running app's.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Screen 21 is the first one after the splash.
        waitUntil("the first screen", () -> screen() == 21);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** The one Game canvas. */
    static Object game() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A static field of Game. */
    static Object get(String name) {
        return field(null, name);
    }

    static void set(String name, Object value) throws Exception {
        Field field = type("Game").getField(name);
        field.set(null, value);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** A field of an object of the app, or of Game when the object is null. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner == null ? type("Game") : owner.getClass();
            Field field = type.getField(name);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name and argument count; a null target calls a static method of Game. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target == null ? type("Game") : target.getClass();
        // The first public method with that name and argument count wins; overloads of the same
        // count are not told apart.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object rect(int left, int top, int right, int bottom) throws Exception {
        return type("Rect").getConstructor(int.class, int.class, int.class, int.class).newInstance(left, top, right, bottom);
    }

    /** The id of the screen that takes keys now, -999 during a transition or an animation. */
    static int screen() {
        int mode = getInt("screenMode");
        Object current = get("currentScreen");
        Object overlay = get("overlay");
        // An overlay takes keys only after 600 ms on screen; until then this answers -999.
        if (mode == 11 && overlay != null) {
            long shown = System.currentTimeMillis() - ((Long) get("stateStartTime")).longValue();
            return shown > 600 ? ((Number) field(overlay, "screenId")).intValue() : -999;
        }
        if (mode == 0 && current != null) {
            return ((Number) field(current, "screenId")).intValue();
        }
        return -999;
    }

    static Object current() {
        return get("currentScreen");
    }

    /** Item i of the current screen. */
    static Object item(int i) {
        return ((Object[]) field(current(), "items"))[i];
    }

    static String text(int i) throws Exception {
        return (String) call(item(i), "getText");
    }

    /** The lines of a text block, joined by spaces. */
    static String lines(Object item) {
        // Runs of spaces fold to one, so padded lines can be matched as one phrase.
        return String.join(" ", (String[]) field(item, "lines")).replaceAll(" +", " ");
    }

    static int activeIndex() throws Exception {
        return ((Integer) call(current(), "findActiveIndex")).intValue();
    }

    /**
     * Holds a key down until a frame has seen it, then lets it go and waits for a frame without it:
     * the host delivers key events late, and a press that meets its release in one frame is lost.
     */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // A nonzero prevKeys shows that a frame has seen the key.
        waitUntil("the key down", () -> getInt("prevKeys") != 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Both zero means a frame has passed with the key up, so the next press is a new one.
        waitUntil("the key up", () -> getInt("keyState") == 0 && getInt("prevKeys") == 0);
    }

    /** Presses the digit keys of a string, waiting between presses so that none is a multi-tap repeat. */
    static void typeDigits(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // The character is the key code: '2' is 50.
            press(c);
        }
    }

    /** Presses a key and waits for the screen that it leads to. */
    static void pressTo(int code, int screen) throws Exception {
        press(code);
        waitScreen(screen);
    }

    /** Waits for a screen or overlay to take keys, passing the animations on the way. */
    static void waitScreen(int id) throws Exception {
        waitUntil("screen " + id, () -> {
            // Mode 12 is an animation; a start time 8.1 s back lets it run out at once.
            if (getInt("screenMode") == 12) {
                set("stateStartTime", Long.valueOf(System.currentTimeMillis() - 8100));
            }
            return screen() == id;
        });
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        // Polls every 40 ms and gives up after 15 s, naming the screen and mode reached.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; now on screen " + screen() + ", mode " + get("screenMode"));
            }
            Thread.sleep(40);
        }
    }

    /** From the terms on a first start, through the sound question and the intro, to the main menu. */
    static void throughFirstStart(int soundKey) throws Exception {
        // 20 is the sound question, 22 the intro and -10 the main menu.
        pressTo(LEFT, 20);
        pressTo(soundKey, 22);
        pressTo(LEFT, -10);
    }

    /** Moves the focus of a menu to an item. */
    static void menuTo(int index) throws Exception {
        // At most 12 presses, so a focus that never gets there fails below instead of looping.
        for (int i = 0; i < 12 && activeIndex() != index; i++) {
            press(activeIndex() < index ? DOWN : UP);
        }
        if (activeIndex() != index) {
            throw new AssertionError("focus on " + activeIndex() + ", not " + index);
        }
    }

    /** Record id of the app's record store, as its fields: strings, or for record 1 the two flags. */
    static String record(int id) throws Exception {
        // false: the store must already exist; the app makes it when the terms are accepted.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("AMAAstroLove", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)));
        StringBuilder fields = new StringBuilder();
        // Record 1 holds two booleans; every other record holds UTF strings up to its end.
        if (id == 1) {
            fields.append(in.readBoolean()).append('|').append(in.readBoolean());
        } else {
            while (in.available() > 0) {
                fields.append(fields.length() == 0 ? "" : "|").append(in.readUTF());
            }
        }
        store.closeRecordStore();
        return fields.toString();
    }

    static int recordCount() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("AMAAstroLove", false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }
}
