/*
 * Sets up one level by hand through Statics: eight units of 12 shorts each, one record, one script
 * id and one trigger row. Each test sets unit 5's state, runs evaluateTriggers and checks whether
 * script 100's state has left -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Level triggers (GameCanvas.evaluateTriggers): a trigger holds its packed conditions, the index
 * of its record, and the script it starts. Here: script 100 starts when unit 5 reaches state 8.
 */
public class TriggersTest {

    short[] units;
    Object[] record;

    @Before
    public void level() throws Exception {
        units = new short[12 * 8];
        record = (Object[]) Statics.call("createRecord");
        record[4] = new short[7];
        ((short[]) record[4])[6] = 2;
        Statics.set("cellHp", units);
        Statics.set("currentLayer", (byte) 0);
        Statics.set("actionTable", new Object[][][] {{record}});
        Statics.set("scriptIds", new short[] {100});
        Statics.set("scriptStates", new short[] {-1});
        Statics.set("focusRow", -1);
        Statics.set("suspended2", false);
        // Packs "unit 5 reaches 8" into one int, and the row then gives record index 0 and script
        // 100.
        int condition = (Integer) Statics.call("packCondition", 1, 8, 5);
        Statics.set("commandTable", new int[][] {{condition, 0, 100}});
    }

    int run(int condition) throws Exception {
        // A change of -1 evaluates every trigger; a packed condition limits the pass to the
        // triggers that test it.
        Statics.call("evaluateTriggers", Statics.get("commandTable"), condition, -1);
        return ((short[]) Statics.get("scriptStates"))[0];
    }

    @Test
    public void aTriggerStartsItsScriptOnlyWhenItsConditionsHold() throws Exception {
        units[5 * 12] = 4;
        assertEquals(-1, run(-1));
        // A unit state of 8 or more counts as 8.
        units[5 * 12] = 9;
        assertEquals(0, run(-1));
    }

    @Test
    public void aTriggerWhoseRecordIsOffNeverStarts() throws Exception {
        units[5 * 12] = 8;
        ((short[]) record[4])[6] = 0;
        assertEquals(-1, run(-1));
    }

    @Test
    public void aChangeStartsOnlyTheTriggersThatTestIt() throws Exception {
        units[5 * 12] = 8;
        assertEquals(-1, run((Integer) Statics.call("packCondition", 1, 8, 6)));
        assertEquals(0, run((Integer) Statics.call("packCondition", 1, 8, 5)));
    }
}
