import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** GameCanvas's state stack, with state numbers that no screen handles. */
public class StateStackTest {

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    static void push(int state) throws Exception {
        call("pushState", new Class<?>[] {int.class}, state);
    }

    static void pop() throws Exception {
        call("popState", new Class<?>[0]);
    }

    @Before
    public void emptyStack() throws Exception {
        set("stateFlags", new int[16]);
        set("dataOffsets", new int[16]);
        set("levelTypes", new int[16]);
        set("channelB", new int[3]);
        set("channelC", new int[3]);
        set("stateIndex", -1);
        set("dataPos", 0);
    }

    @Test
    public void popReturnsToTheStateBelowAndFreesTheDataWrittenSince() throws Exception {
        // Each state's arguments are written before it is pushed.
        set("dataPos", 4);
        push(90);
        set("dataPos", 8);
        push(91);
        set("dataPos", 20);
        ((int[]) get("levelTypes"))[1] = 5;
        pop();
        assertEquals(0, get("stateIndex"));
        assertEquals(90, ((int[]) get("stateFlags"))[0]);
        assertEquals(4, get("dataPos"));
        // Leaving a state (transition 1) drops its panel.
        assertEquals(-1, ((int[]) get("levelTypes"))[1]);
    }

    @Test
    public void aStateThatHasRunIsLeftBeforeAnotherIsPushedOnIt() throws Exception {
        push(90);
        int[] flags = (int[]) get("stateFlags");
        flags[0] |= 0x80000000;
        ((int[]) get("channelB"))[0] = 3;
        push(91);
        // Transition 4 clears the "has run" bit and keeps the selection to restore it later.
        assertEquals(90, flags[0]);
        assertEquals(3, ((int[]) get("channelC"))[0]);
        assertEquals(1, get("stateIndex"));
    }

    @Test
    public void changeReplacesTheTopOrTheWholeStack() throws Exception {
        push(90);
        push(91);
        call("changeState", new Class<?>[] {int.class, boolean.class}, 92, false);
        assertEquals(1, get("stateIndex"));
        assertEquals(92, ((int[]) get("stateFlags"))[1]);
        call("changeState", new Class<?>[] {int.class, boolean.class}, 93, true);
        assertEquals(0, get("stateIndex"));
        assertEquals(93, ((int[]) get("stateFlags"))[0]);
    }
}
