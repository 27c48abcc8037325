/*
 * Calls GameCanvas's static record and save methods directly through Statics, with no emulator.
 * One test builds level records byte by byte and checks where loadRecord puts each value. The
 * others give the save their own section sizes, then check the offsets, the reset, and that stored
 * sections load back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level record layout and the save record's sections, on GameCanvas's own methods. */
public class SaveAndRecordsTest {

    /**
     * Writes a count byte, then each value as a little-endian short: 300 gives 0x2C, 0x01 and -1
     * gives 0xFF, 0xFF. The count is cast to a byte, so more than 127 values would wrap it.
     */
    static byte[] record(int... shorts) {
        byte[] data = new byte[1 + shorts.length * 2];
        data[0] = (byte) shorts.length;
        for (int i = 0; i < shorts.length; i++) {
            data[1 + 2 * i] = (byte) shorts[i];
            data[2 + 2 * i] = (byte) (shorts[i] >> 8);
        }
        return data;
    }

    @Test
    public void aRecordIsACountThenLittleEndianShortsAndItsTypeGivesItsKind() throws Exception {
        Object[] scene = (Object[]) Statics.call("createRecord");
        byte[] data = record(0, 1, 300, 7, 3, 0, 4, 0, 0, 0, 0, 64, 36, 1027, 2564, 0, 0, 24, 0, -1);
        // Twenty values make 1 + 40 = 41 bytes, and loadRecord is expected to return how many
        // bytes it read.
        assertEquals(data.length, Statics.call("loadRecord", scene, data, 0));
        assertEquals(4, ((byte[]) scene[2])[0]);
        // The first seven values fill element 4 and the rest fill element 5, so value 19, the -1,
        // lands at element 5's entry 12.
        assertEquals(300, ((short[]) scene[4])[2]);
        assertEquals(-1, ((short[]) scene[5])[12]);
        // A scene (kind 4) takes its tile sprite and map from the type's row of the type table.
        assertEquals(60, ((short[]) scene[4])[5]);
        assertEquals(62, ((short[]) scene[3])[0]);
        Object[] hotspot = (Object[]) Statics.call("createRecord");
        // Eighteen values: seven for element 4, then eleven.
        Statics.call("loadRecord", hotspot, record(10, 10, 2, 4, 3, 0, 2, 0, 0, 0, 28, 28, 0, 0, -1, 100, 4357, 0), 0);
        assertEquals(1, ((byte[]) hotspot[2])[0]);
        // Kind 1 gets one parameter more than the data holds.
        assertEquals(12, ((short[]) hotspot[5]).length);
    }

    @Test
    public void theSaveSeesAGameOnlyOnceItsFlagsAndASectionAreWritten() throws Exception {
        Statics.set("saveSectionSizes", new short[] {28, 2, 2, 4, 4, 324, 96, 0, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // An offset is the sum of the sizes before its section: 28 + 2 + 2 + 4 = 36 for section 4.
        // All 29 sizes give a 500-byte save.
        assertEquals(28 + 2 + 2 + 4, Statics.call("sectionOffset", 4));
        Statics.set("saveData", new byte[(Integer) Statics.call("sectionOffset", 29)]);
        Statics.call("resetSaveData");
        byte[] save = (byte[]) Statics.get("saveData");
        assertEquals(0, save[0]);
        assertEquals(66, save[28]);
        // The field is a short, so it takes a Short. 0xFEFF stored in section 1 should leave
        // hasSaveData false, and 0x0E should make it true.
        Statics.set("flagsWord2", (short) 0xFEFF);
        Statics.call("storeSection", 1);
        assertEquals(false, Statics.call("hasSaveData"));
        Statics.set("flagsWord2", (short) 0x0E);
        Statics.call("storeSection", 1);
        assertEquals(true, Statics.call("hasSaveData"));
        // Overwriting the field before the load shows that the value comes back from the save
        // bytes.
        Statics.set("flagsWord2", (short) 0x7FFF);
        Statics.call("loadSection", 1);
        assertEquals((short) 0x0E, Statics.get("flagsWord2"));
    }

    @Test
    public void eachSectionLoadsBackWhatWasStoredAndAnUnwrittenOneChangesNothing() throws Exception {
        Statics.set("saveSectionSizes", new short[] {28, 2, 2, 4, 4, 324, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Statics.set("saveData", new byte[(Integer) Statics.call("sectionOffset", 29)]);
        Statics.call("resetSaveData");
        // Eight shorts per slot, so slot 2's first value is index 16 and slot 3's second is 25.
        short[] slots = new short[32];
        Statics.set("cellCount2", slots);
        Statics.set("activeSlot", 2);
        // Nothing has been stored in section 2 yet, so this load must leave activeSlot alone.
        Statics.call("loadSection", 2);
        assertEquals(2, Statics.get("activeSlot"));
        slots[2 * 8] = 5;
        slots[3 * 8 + 1] = 7;
        Statics.call("storeSection", 2);
        Statics.call("storeSection", 3);
        Statics.call("storeSection", 4);
        Statics.set("activeSlot", 0);
        slots[2 * 8] = 0;
        slots[3 * 8 + 1] = 0;
        Statics.call("loadSection", 2);
        Statics.call("loadSection", 3);
        Statics.call("loadSection", 4);
        assertEquals(2, Statics.get("activeSlot"));
        assertEquals(5, slots[2 * 8]);
        assertEquals(7, slots[3 * 8 + 1]);
    }
}
