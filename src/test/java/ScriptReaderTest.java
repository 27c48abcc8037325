/*
 * Builds small scripts byte by byte, plants one in the game's resource cache and loads it with
 * loadScripts. The game is paused, so the test steps updateScripts itself. The tests check that
 * keys run on their ticks, that ops skip their operands inside a skipped block, and that a record
 * with an empty script still gets a trigger row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * The script reader (loadScripts) and runner (updateScripts) on scripts of the test's own, each one
 * script (id 200) of one track. Ops above 100 take commandLengths[op - 100] operand bytes.
 */
public class ScriptReaderTest {

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so each value goes out low byte
     * first: 300 gives 0x2C, then 0x01.
     */
    static void le(ByteArrayOutputStream out, int... shorts) {
        for (int s : shorts) {
            out.write(s);
            out.write(s >> 8);
        }
    }

    /** Script 200, one track of the given number of keys; the keys follow. */
    static ByteArrayOutputStream track(int keys) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header as written here: a byte 1, id 200 as a short, a byte 1, four zero bytes, then the
        // key count as a short. Callers append the keys.
        out.write(1);
        le(out, 200);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        le(out, keys);
        return out;
    }

    /** A new game whose script resource 71 is the given script, loaded and started as slot 0. */
    static Phone started(ByteArrayOutputStream script) throws Exception {
        Phone phone = SceneTest.newGame();
        // The game stops painting, so the test alone runs the scripts.
        phone.set("paused", true);
        // Lets a frame that is already under way finish before the test touches script state.
        Thread.sleep(200);
        int id = 71;
        byte[][][] banks = (byte[][][]) phone.get("altLayers");
        // tileData2 gives the resource's bank and bankOffset its index in that bank. The fake bank
        // is made just long enough to hold the script at that index and is cleared once
        // loadScripts has read it.
        int bank = ((byte[]) phone.get("tileData2"))[id];
        byte[][] cached = new byte[((int[]) phone.get("bankOffset"))[id] + 1][];
        cached[cached.length - 1] = script.toByteArray();
        banks[bank] = cached;
        phone.call("loadScripts", id);
        banks[bank] = null;
        phone.call("selectSlot", 0);
        return phone;
    }

    @Test
    public void keysRunAtTheirTicksAndEachOpTakesItsOperands() throws Exception {
        // Key 0 at time 0 sets slot 1's value to 5 and unit 3's state to 7; key 1 at time 3
        // (tick 3 * 32 / 12 = 8) sets slot 3's value to 9.
        ByteArrayOutputStream script = track(2);
        // A key is its time as a short, an op count byte, then each op and its operand shorts; 101
        // and 106 take two each.
        le(script, 0);
        script.write(2);
        le(script, 101, 1, 5, 106, 3, 7);
        le(script, 3);
        script.write(1);
        le(script, 101, 3, 9);
        Phone phone = started(script);
        short[] slots = (short[]) phone.get("cellCount2");
        short[] units = (short[]) phone.get("cellHp");
        phone.call("updateScripts");
        assertEquals(5, slots[1 * 8]);
        assertEquals(7, units[3 * 12]);
        // Ticks 1 to 7: key 1, due at tick 8, must not run yet.
        for (int tick = 1; tick < 8; tick++) {
            phone.call("updateScripts");
        }
        assertEquals(0, slots[3 * 8]);
        phone.call("updateScripts");
        assertEquals(9, slots[3 * 8]);
        phone.stop();
    }

    @Test
    public void aSkippedBlockPassesOverTheOperandsOfEveryOp() throws Exception {
        // Op 152 opens a skipped block once the slot has run; ops 13 (a byte and two shorts), 34 (two
        // shorts) and 39 (three shorts) are passed over, 153 closes the block, and 101 runs.
        ByteArrayOutputStream script = track(1);
        le(script, 0);
        // Six ops: 152, 13, 34, 39, 153 and 101. The single byte written next is op 13's byte
        // operand.
        script.write(6);
        le(script, 152, 13);
        script.write(0);
        le(script, 0, 0, 34, 0, 0, 39, 0, 0, 0, 153, 101, 1, 5);
        Phone phone = started(script);
        ((byte[][]) phone.get("blockData"))[(Integer) phone.get("activeSlot")][0] = 1;
        phone.call("updateScripts");
        assertEquals(5, ((short[]) phone.get("cellCount2"))[1 * 8]);
        phone.stop();
    }

    @Test
    public void aRecordWhoseScriptHasNoKeysStillGetsItsTriggerRow() throws Exception {
        // No game runs here: one-entry tables put the empty track at bank 0, index 0, for resource
        // 0.
        Statics.set("tileData2", new byte[1]);
        Statics.set("bankOffset", new int[1]);
        Statics.set("altLayers", new byte[][][] {{track(0).toByteArray()}});
        Object[] record = (Object[]) Statics.call("createRecord");
        record[5] = new short[9];
        ((short[]) record[5])[7] = 200;
        ((short[]) record[5])[8] = 300;
        Statics.set("currentLayer", (byte) 0);
        Statics.set("recordsE", new Object[][][] {{record}});
        Statics.call("loadScripts", 0);
        // No conditions, then the record's index and its script.
        assertArrayEquals(new int[] {0, 300}, ((int[][]) Statics.get("commandTable"))[0]);
    }
}
