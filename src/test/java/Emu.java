import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, which loads it through its MIDlet class
 * loader as the phone's runtime does, presses keys through the host's display, and reads the
 * game's fields by reflection. Paths name a class and then fields: "GameView.instance.session".
 * Writes and calls run on the host's event thread between two paints, as key presses do, and
 * waiting for frames ends once the frame is painted, so neither meets a frame half done.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    static MIDlet midlet;

    /** The game's frame loop, which sleeps once a frame is painted. */
    private static Thread loop;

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
        serially(() -> {
            write(path, value);
            return null;
        });
    }

    private static void write(String path, Object value) {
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
        return serially(() -> invoke(path, method, args));
    }

    private static Object invoke(String path, String method, Object[] args) {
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

    /** Runs an action on the host's event thread, which also paints and delivers keys, and waits for it. */
    private static Object serially(Callable<Object> action) {
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = action.call();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the event thread stopped");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw new AssertionError(failure[0]);
        return result[0];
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

    /** Waits until n more frames are painted (n 0: the current one). */
    static void frames(int n) {
        int end = num("GameMIDlet.frameCounter") + n;
        long deadline = System.currentTimeMillis() + 200L * n + 2000;
        while (!painted(end)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the frame loop stopped");
            sleep();
        }
    }

    /** Whether frame end is painted: the loop sleeps after it, or has begun the next one. */
    private static boolean painted(int end) {
        if (loop == null) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if (e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run")) loop = t.getKey();
                }
            }
        }
        int frame = num("GameMIDlet.frameCounter");
        return frame > end || frame == end && loop != null && loop.getState() == Thread.State.TIMED_WAITING;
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

    /** Waits up to maxFrames for the value at path to become value, then for that frame's end; returns whether it did. */
    static boolean until(String path, int value, int maxFrames) {
        int end = num("GameMIDlet.frameCounter") + maxFrames;
        while (num(path) != value) {
            if (num("GameMIDlet.frameCounter") > end) return false;
            sleep();
        }
        frames(0);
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
