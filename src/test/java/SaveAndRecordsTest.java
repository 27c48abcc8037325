import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** The level record layout and the save record's sections, on GameCanvas's own methods. */
public class SaveAndRecordsTest {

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

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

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
        Object[] scene = (Object[]) call("createRecord");
        byte[] data = record(0, 1, 300, 7, 3, 0, 4, 0, 0, 0, 0, 64, 36, 1027, 2564, 0, 0, 24, 0, -1);
        assertEquals(data.length, call("loadRecord", scene, data, 0));
        assertEquals(4, ((byte[]) scene[2])[0]);
        assertEquals(300, ((short[]) scene[4])[2]);
        assertEquals(-1, ((short[]) scene[5])[12]);
        // A scene (kind 4) takes its tile sprite and map from the type's row of the type table.
        assertEquals(60, ((short[]) scene[4])[5]);
        assertEquals(62, ((short[]) scene[3])[0]);
        Object[] hotspot = (Object[]) call("createRecord");
        call("loadRecord", hotspot, record(10, 10, 2, 4, 3, 0, 2, 0, 0, 0, 28, 28, 0, 0, -1, 100, 4357, 0), 0);
        assertEquals(1, ((byte[]) hotspot[2])[0]);
        // Kind 1 gets one parameter more than the data holds.
        assertEquals(12, ((short[]) hotspot[5]).length);
    }

    @Test
    public void theSaveSeesAGameOnlyOnceItsFlagsAndASectionAreWritten() throws Exception {
        set("saveSectionSizes", new short[] {28, 2, 2, 4, 4, 324, 96, 0, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(28 + 2 + 2 + 4, call("sectionOffset", 4));
        set("saveData", new byte[(Integer) call("sectionOffset", 29)]);
        call("resetSaveData");
        byte[] save = (byte[]) get("saveData");
        assertEquals(0, save[0]);
        assertEquals(66, save[28]);
        set("flagsWord2", (short) 0xFEFF);
        call("storeSection", 1);
        assertEquals(false, call("hasSaveData"));
        set("flagsWord2", (short) 0x0E);
        call("storeSection", 1);
        assertEquals(true, call("hasSaveData"));
        set("flagsWord2", (short) 0x7FFF);
        call("loadSection", 1);
        assertEquals((short) 0x0E, get("flagsWord2"));
    }

    @Test
    public void eachSectionLoadsBackWhatWasStoredAndAnUnwrittenOneChangesNothing() throws Exception {
        set("saveSectionSizes", new short[] {28, 2, 2, 4, 4, 324, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        set("saveData", new byte[(Integer) call("sectionOffset", 29)]);
        call("resetSaveData");
        short[] slots = new short[32];
        set("cellCount2", slots);
        set("activeSlot", 2);
        call("loadSection", 2);
        assertEquals(2, get("activeSlot"));
        slots[2 * 8] = 5;
        slots[3 * 8 + 1] = 7;
        call("storeSection", 2);
        call("storeSection", 3);
        call("storeSection", 4);
        set("activeSlot", 0);
        slots[2 * 8] = 0;
        slots[3 * 8 + 1] = 0;
        call("loadSection", 2);
        call("loadSection", 3);
        call("loadSection", 4);
        assertEquals(2, get("activeSlot"));
        assertEquals(5, slots[2 * 8]);
        assertEquals(7, slots[3 * 8 + 1]);
    }
}
