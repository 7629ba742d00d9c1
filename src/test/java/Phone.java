import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs HeyFish in MicroEmulator's headless device at 128x160, loaded by the emulator's own
 * class loader as the README's start does, and presses its keys. One game a test JVM (see the pom).
 */
final class Phone {
    /**
     * Negative emulator codes for the arrow, fire and soft keys. 42 and 49 are the '*' and '1'
     * characters.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7, STAR = 42, KEY1 = 49;

    /**
     * Set by start and used by every lookup and key press. It is null before start.
     */
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the "Enable sound?" question. */
    static void start() throws Exception {
        // The emulator runs on its own thread so this one can poll for the MIDlet.
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "128", "160", "HeyFish"});
            }
        }.start();
        // Up to ten seconds. If no MIDlet appears, the waitFor below cannot pass.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        waitFor(1);
    }

    /** Starts the game and goes on to the main menu, sound off. */
    static void toMenu() throws Exception {
        start();
        // The right soft key declines sound.
        press(SOFT2);
        waitFor(2);
        press(FIRE);
        waitFor(3);
    }

    /** A static field of one of the game's classes, as the running game holds it, private ones too. */
    static Object get(String className, String field) throws Exception {
        return field(type(className), null, field);
    }

    /** A field of a running game's object, declared in its class or a superclass. */
    static Object get(Object owner, String field) throws Exception {
        return field(owner.getClass(), owner, field);
    }

    private static Object field(Class type, Object owner, String name) throws Exception {
        // Climbs the superclasses and rethrows once the top class also lacks the field.
        for (; ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Class type(String className) throws Exception {
        // Uses the emulator's loader so static fields are those of the running game, not of a
        // separate copy.
        return midlet.getClass().getClassLoader().loadClass(className);
    }

    static int state() throws Exception {
        return ((Integer) get("PenguinsCanvas", "screenState")).intValue();
    }

    /** Waits until the screen state is the one given; fails after ten seconds. */
    static void waitFor(int state) throws Exception {
        // 200 polls of 50 ms give ten seconds.
        for (int i = 0; i < 200 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("screen state " + state() + ", expected " + state);
        }
    }

    /** Presses and releases a key, each held long enough for the game's frame (100 ms) to see it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        // After 250 ms, waits up to two more seconds for pendingKey to drop to 0.
        Thread.sleep(250);
        for (int i = 0; i < 100 && ((Integer) get("TextInputHandler", "pendingKey")).intValue() != 0; i++) {
            Thread.sleep(20); // until a frame has seen the key
        }
        display.keyReleased(keyCode);
        Thread.sleep(250);
        // Another two seconds at most for every keyStates entry to clear.
        for (int i = 0; i < 100 && held(); i++) {
            Thread.sleep(20); // until a frame has seen it released
        }
    }

    private static boolean held() throws Exception {
        int[] keys = (int[]) get("TextInputHandler", "keyStates");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0) {
                return true;
            }
        }
        return false;
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
