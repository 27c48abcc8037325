/*
 * Runs GameCanvas.moveSelection directly through Statics, on a four-entry list with no wrap. move
 * resets every static the call reads before each run, so each case differs only in the starting
 * selection (channelB) and the target. The test timeout turns a skip loop that never ends into a
 * failure after 10 s.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Moving a list's selection without wrap (GameCanvas.moveSelection), as the lists' up and down keys
 * do; entries of style 2 are skipped. The list: entries 0 and 2 of style 4, 1 and 3 of style 2.
 */
public class ListSelectionTest {

    int move(int from, int target) throws Exception {
        Statics.set("stateFlags", new int[16]);
        Statics.set("stateIndex", 0);
        Statics.set("levelTypes", new int[] {-1});
        Statics.set("lastKey", (short) -1);
        Statics.set("activeColumn", (byte) 0);
        Statics.set("slotCounts", new int[] {4});
        Statics.set("entryStyles", new short[][] {{4, 2, 4, 2}});
        // channelB holds the current selection and is read back as the result.
        Statics.set("channelB", new int[] {from});
        Statics.set("channelD", new int[1]);
        Statics.set("channelE", new int[] {3});
        Statics.call("moveSelection", target, false);
        return ((int[]) Statics.get("channelB"))[0];
    }

    @Test(timeout = 10000)
    public void styleTwoEntriesAreSkippedAndAStepThatCannotPassOneKeepsTheSelection() throws Exception {
        // Target 1 is style 2, so the selection moves past it to entry 2.
        assertEquals(2, move(0, 1));
        // Down onto the last entry, of style 2.
        assertEquals(2, move(2, 3));
        // A zero step, as a list that opens with its selection on a style-2 entry makes.
        assertEquals(3, move(3, 3));
    }
}
