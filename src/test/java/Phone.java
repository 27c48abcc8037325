/*
 * Starts the packaged suite in MicroEmulator's headless mode, waits for the MIDlet's current
 * Displayable and keeps it as the game canvas. get and set reach static fields of that canvas's
 * class, and call invokes its declared methods on the instance. press, top and waitForTop build on
 * these to send keys and follow the state stack, and stop ends the game thread, so each test that
 * starts a suite should end with it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a display, as the README's headless command does, and
 * reaches into the running GameCanvas to press keys and read its state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object canvas;
    /**
     * The running canvas's own class, so private members are found, though getDeclaredField and
     * getDeclaredMethods miss inherited ones.
     */
    final Class<?> game;

    private Phone(Object canvas) {
        this.canvas = canvas;
        this.game = canvas.getClass();
    }

    /** Starts the MIDlet suite built in target/, with its record store in memory. */
    static Phone start() throws Exception {
        return start("memory");
    }

    /** Starts the suite with its record store kept as rms says: "memory", or "file" under user.home. */
    static Phone start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "target/csiv-1.0.jar"});
        long end = System.currentTimeMillis() + 10000;
        Object current = null;
        // Polls every 50 ms for up to 10 s until a MIDlet exists and its Display shows something.
        while (current == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        if (current == null) {
            throw new AssertionError("the MIDlet showed no canvas");
        }
        return new Phone(current);
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field; an instance field would throw here.
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // The first declared method with that name and argument count wins, so overloads of
            // equal arity are not told apart; boxed arguments unbox to primitive parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The state on top of the stack. */
    int top() throws Exception {
        int index = (Integer) get("stateIndex");
        // Masks off the high bit, which waitForTop treats as the state having run: 0x80000007
        // gives 7, and an empty stack (index -1) gives -1.
        return index < 0 ? -1 : ((int[]) get("stateFlags"))[index] & 0x7fffffff;
    }

    /** Presses and releases a key, holding it for a few frames. */
    void press(int key) throws Exception {
        call("keyPressed", key);
        // Both sleeps give the running game time to see the key down, then up.
        Thread.sleep(150);
        call("keyReleased", key);
        Thread.sleep(150);
    }

    /** Waits until state is on top and has run its first update, so it takes keys. */
    void waitForTop(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Keeps waiting while another state is on top or its flag word is not yet negative, that
        // is, until its high bit is set.
        while (top() != state || ((int[]) get("stateFlags"))[(Integer) get("stateIndex")] >= 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " never came on top; top is " + top());
            }
            Thread.sleep(50);
        }
    }

    /** Waits from the start to the main menu, answering the sound question with fire. */
    static Phone atMainMenu() throws Exception {
        return atMainMenu(start());
    }

    static Phone atMainMenu(Phone phone) throws Exception {
        phone.waitForTop(14, 30000);
        phone.press(FIRE);
        phone.waitForTop(9, 10000);
        phone.press(FIRE);
        phone.waitForTop(7, 5000);
        return phone;
    }

    /** Ends the game thread, as the game's exit does. */
    void stop() throws Exception {
        set("gameThread", null);
        // Gives the loop 200 ms to see the null field before the next test starts another suite.
        Thread.sleep(200);
    }
}
