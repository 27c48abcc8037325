/*
 * Runs pushState, popState and changeState on fresh static arrays with no screen. It checks the
 * stack index, the state words, the data position and what each transition leaves behind.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** GameCanvas's state stack, with state numbers that no screen handles. */
public class StateStackTest {

    static void push(int state) throws Exception {
        Statics.call("pushState", state);
    }

    static void pop() throws Exception {
        Statics.call("popState");
    }

    @Before
    public void emptyStack() throws Exception {
        // Sixteen entries each and stateIndex -1 give every test an empty stack.
        Statics.set("stateFlags", new int[16]);
        Statics.set("dataOffsets", new int[16]);
        Statics.set("levelTypes", new int[16]);
        Statics.set("channelB", new int[3]);
        Statics.set("channelC", new int[3]);
        Statics.set("stateIndex", -1);
        Statics.set("dataPos", 0);
    }

    @Test
    public void popReturnsToTheStateBelowAndFreesTheDataWrittenSince() throws Exception {
        // Each state's arguments are written before it is pushed.
        Statics.set("dataPos", 4);
        push(90);
        Statics.set("dataPos", 8);
        push(91);
        Statics.set("dataPos", 20);
        ((int[]) Statics.get("levelTypes"))[1] = 5;
        // 91's arguments fill bytes 4 to 8, written before its push, so popping it should rewind
        // dataPos to 4, not 8 or 20.
        pop();
        assertEquals(0, Statics.get("stateIndex"));
        assertEquals(90, ((int[]) Statics.get("stateFlags"))[0]);
        assertEquals(4, Statics.get("dataPos"));
        // Leaving a state (transition 1) drops its panel.
        assertEquals(-1, ((int[]) Statics.get("levelTypes"))[1]);
    }

    @Test
    public void aStateThatHasRunIsLeftBeforeAnotherIsPushedOnIt() throws Exception {
        push(90);
        int[] flags = (int[]) Statics.get("stateFlags");
        // Sets the high bit by hand so that 90 counts as having run.
        flags[0] |= 0x80000000;
        ((int[]) Statics.get("channelB"))[0] = 3;
        push(91);
        // Transition 4 clears the "has run" bit and keeps the selection to restore it later.
        assertEquals(90, flags[0]);
        assertEquals(3, ((int[]) Statics.get("channelC"))[0]);
        assertEquals(1, Statics.get("stateIndex"));
    }

    @Test
    public void changeReplacesTheTopOrTheWholeStack() throws Exception {
        push(90);
        push(91);
        // false replaces only the top entry; true empties the stack and leaves the new state alone
        // at index 0.
        Statics.call("changeState", 92, false);
        assertEquals(1, Statics.get("stateIndex"));
        assertEquals(92, ((int[]) Statics.get("stateFlags"))[1]);
        Statics.call("changeState", 93, true);
        assertEquals(0, Statics.get("stateIndex"));
        assertEquals(93, ((int[]) Statics.get("stateFlags"))[0]);
    }
}
