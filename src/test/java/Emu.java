import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, which loads it through its MIDlet class
 * loader as the phone's runtime does, presses keys through the host's display, and reads the
 * game's fields by reflection. Paths name a class and then fields: "GameView.instance.session".
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    static MIDlet midlet;

    private Emu() {
    }

    static void start() {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "GameMIDlet" });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The object a path's last part is read from, or null for a static field. */
    private static Object owner(String[] parts) throws IllegalAccessException {
        Object o = null;
        Class<?> c = cls(parts[0]);
        for (int i = 1; i < parts.length - 1; i++) {
            o = o != null && o.getClass().isArray() ? Array.get(o, Integer.parseInt(parts[i])) : field(c, parts[i]).get(o);
            c = o.getClass();
        }
        return o;
    }

    static Object get(String path) {
        String[] p = path.split("\\.");
        try {
            Object o = owner(p);
            String last = p[p.length - 1];
            if (o != null && o.getClass().isArray()) return Array.get(o, Integer.parseInt(last));
            return field(o == null ? cls(p[0]) : o.getClass(), last).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String path) {
        Object v = get(path);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    private static Object as(Class<?> t, Object value) {
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : (Object) n.intValue();
    }

    static void set(String path, Object value) {
        String[] p = path.split("\\.");
        try {
            Object o = owner(p);
            String last = p[p.length - 1];
            if (o != null && o.getClass().isArray()) {
                Array.set(o, Integer.parseInt(last), as(o.getClass().getComponentType(), value));
                return;
            }
            Field f = field(o == null ? cls(p[0]) : o.getClass(), last);
            f.set(o, as(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method, found by name and number of arguments, on the object at path (or the class). */
    static Object call(String path, String method, Object... args) {
        Object o = path.indexOf('.') < 0 ? null : get(path);
        Class<?> c = o == null ? cls(path) : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A press and, a frame later, its release. */
    static void key(int key) {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    static void frames(int n) {
        int end = num("GameMIDlet.frameCounter") + n;
        long deadline = System.currentTimeMillis() + 200L * n + 2000;
        while (num("GameMIDlet.frameCounter") < end) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the frame loop stopped");
            sleep();
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        press(key);
        frames(n);
        release(key);
        frames(1);
    }

    /** From the sound prompt (sound on) through the logos and the title to the main menu. */
    static void toMenu() {
        key(SOFT_LEFT);
        if (!until("GameView.state", 0, 80)) throw new AssertionError("no title");
        key(FIRE);
    }

    /** Loads a stage the way the menu does (stage, then the loading bar) and waits for play. */
    static void play(int stage) {
        set("GameView.instance.session.stage", stage);
        set("GameView.selection", 0);
        set("GameView.state", 1);
        for (int i = 0; i < 200 && state() != 7; i++) {
            if (state() == 10) key(FIRE);
            else frames(1);
        }
        if (state() != 7) throw new AssertionError("stage " + stage + " did not start");
        frames(2);
    }

    /** Puts the player, idle, with its feet at (x, y). */
    static void place(int x, int y) {
        set("GameView.instance.session.player.x", x);
        set("GameView.instance.session.player.y", y);
        call("GameView.instance.session.player", "setState", (byte) 9);
        frames(2);
    }

    static int player(String field) {
        return num("GameView.instance.session.player." + field);
    }

    static int state() {
        return num("GameView.state");
    }

    /** Waits up to maxFrames for the value at path to become value; returns whether it did. */
    static boolean until(String path, int value, int maxFrames) {
        int end = num("GameMIDlet.frameCounter") + maxFrames;
        while (num(path) != value) {
            if (num("GameMIDlet.frameCounter") > end) return false;
            sleep();
        }
        return true;
    }

    static void pause() {
        sleep();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
