/*
 * Checks the game's data loaders against the layout DataGen writes. One emulator is started for
 * the whole class and waited on until top state 14 appears, within 30 s. Each test reads or calls
 * the game's statics through Phone: a chunk looked up by global id, the opening of bank files, and
 * a text block using the long-length escape.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's own readers of info.bar and the bank files, run in the emulator that loads them. */
public class DataFilesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.waitForTop(14, 30000);
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void aGlobalIdIsReadFromItsBankAndEntry() throws Exception {
        assertEquals(9, ((byte[]) phone.get("tileData2"))[31]);
        // Resource 31 is the overlay id list: a count, then the ids.
        assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 41, 0, 42, 0, 46, 0, 47}, (byte[]) phone.call("readChunk", 31));
        // An id equal to the table's length is one past the last id, and readChunk returns null
        // for it.
        assertEquals(null, phone.call("readChunk", ((byte[]) phone.get("tileData2")).length));
    }

    @Test
    public void bankFileNamesArePaddedToThreeDigits() throws Exception {
        for (int bank : new int[] {9, 10}) {
            // Banks 9 and 10 must resolve to three-digit names; the first int read is the bank's
            // entry count.
            DataInputStream stream = (DataInputStream) phone.call("openDataFile", bank);
            assertNotNull("bank " + bank, stream);
            assertTrue("bank " + bank + " holds entries", stream.readInt() > 0);
            stream.close();
        }
    }

    @Test
    public void aTextLengthOf255OrMoreFollowsTheEscapeByte() throws Exception {
        // The block follows writeText's layout: a u16 count of 2; entry 0 as escape 255, u16 300
        // and 300 'A's; entry 1 as length 3 and "abc"; 309 bytes in all.
        byte[] block = new byte[2 + 3 + 300 + 1 + 3];
        block[1] = 2;
        block[2] = (byte) 255;
        block[3] = 1;
        block[4] = 44;
        java.util.Arrays.fill(block, 5, 305, (byte) 'A');
        block[305] = 3;
        System.arraycopy("abc".getBytes(), 0, block, 306, 3);
        byte[][][] banks = (byte[][][]) phone.get("altLayers");
        int bank = ((byte[]) phone.get("tileData2"))[11];
        // Placing the block at the entry's index inside the bank's cache makes loadBlock read it
        // instead of the file.
        byte[][] cached = new byte[((int[]) phone.get("bankOffset"))[11] + 1][];
        cached[cached.length - 1] = block;
        byte[][][] blocks = (byte[][][]) phone.get("tileData");
        banks[bank] = cached;
        // Clearing the decoded block forces loadBlock to decode again, and the cache is reset to
        // null afterwards.
        blocks[11] = null;
        phone.call("loadBlock", 11);
        banks[bank] = null;
        assertEquals(300, blocks[11][0].length);
        assertArrayEquals("abc".getBytes(), blocks[11][1]);
    }
}
