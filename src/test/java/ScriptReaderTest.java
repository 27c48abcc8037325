import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * The script reader (loadScripts) and runner (updateScripts) on a script of the test's own: key 0
 * at time 0 sets slot 1's value to 5 and unit 3's state to 7; key 1 at time 3 (tick 3 * 32 / 12 = 8)
 * sets slot 3's value to 9. Ops above 100 take commandLengths[op - 100] operand bytes.
 */
public class ScriptReaderTest {

    static void le(ByteArrayOutputStream out, int... shorts) {
        for (int s : shorts) {
            out.write(s);
            out.write(s >> 8);
        }
    }

    static byte[] script() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        le(out, 200);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        le(out, 2, 0);
        out.write(2);
        le(out, 101, 1, 5, 106, 3, 7);
        le(out, 3);
        out.write(1);
        le(out, 101, 3, 9);
        return out.toByteArray();
    }

    @Test
    public void keysRunAtTheirTicksAndEachOpTakesItsOperands() throws Exception {
        Phone phone = SceneTest.newGame();
        // The game stops painting, so the test alone runs the scripts.
        phone.set("running", true);
        Thread.sleep(200);
        int id = 71;
        byte[][][] banks = (byte[][][]) phone.get("altLayers");
        int bank = ((byte[]) phone.get("tileData2"))[id];
        byte[][] cached = new byte[((int[]) phone.get("bankOffset"))[id] + 1][];
        cached[cached.length - 1] = script();
        banks[bank] = cached;
        phone.call("loadScripts", id);
        banks[bank] = null;
        phone.call("selectSlot", 0);
        short[] slots = (short[]) phone.get("cellCount2");
        short[] units = (short[]) phone.get("cellHp");
        phone.call("updateScripts");
        assertEquals(5, slots[1 * 8]);
        assertEquals(7, units[3 * 12]);
        for (int tick = 1; tick < 8; tick++) {
            phone.call("updateScripts");
        }
        assertEquals(0, slots[3 * 8]);
        phone.call("updateScripts");
        assertEquals(9, slots[3 * 8]);
        phone.stop();
    }
}
