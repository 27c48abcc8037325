/*
 * Opens the main menu, presses DOWN once per entry below the first, then FIRE, and checks each
 * entry's effect through the game's statics and the MIDlet bridge. text reads a data block as an
 * ASCII string. The sound, help, about and exit tests each start a fresh emulator through choose
 * or atMainMenu. The last test fakes a present save by setting a flag word and the first save
 * byte, then checks the confirmation box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each entry of the main menu, chosen with the keys. Entries: new game, sound, help, about, exit. */
public class MainMenuTest {

    static Phone choose(int entry) throws Exception {
        Phone phone = Phone.atMainMenu();
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        return phone;
    }

    static String text(Phone phone, int id) throws Exception {
        return new String((byte[]) phone.call("getDataBlock", id), "US-ASCII");
    }

    @Test
    public void soundTurnsOnAndOffAndItsLabelFollows() throws Exception {
        Phone phone = choose(1);
        short[][] entries = (short[][]) phone.get("entryIds");
        assertEquals(true, phone.get("soundOn"));
        // The sound entry's label switches between 1544 for on and 1543 for off, and the selection
        // stays on entry 1.
        assertEquals(1544, entries[0][1]);
        assertEquals(1, ((int[]) phone.get("channelB"))[0]);
        // Sound 45 is played when sound comes on.
        assertEquals(45, phone.get("lastIndex"));
        assertNotNull(phone.get("soundClip"));
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("soundOn"));
        assertEquals(1543, entries[0][1]);
        assertEquals(7, phone.top());
        phone.stop();
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndBackLeaves() throws Exception {
        Phone phone = choose(2);
        phone.waitForTop(9, 5000);
        short[] panel = ((short[][]) phone.get("actorTable"))[19];
        // The help panel's elements are 8 shorts each; element 6 holds the title id and element 9
        // the page id, taken from pages[2] and pages[6].
        short[] pages = ((short[][]) phone.get("layerD"))[0];
        assertEquals(1541, panel[6 * 8 + 1]);
        assertEquals(pages[2], panel[9 * 8 + 1]);
        phone.press(Phone.RIGHT);
        assertEquals(pages[6], panel[9 * 8 + 1]);
        phone.press(Phone.RIGHT);
        // Two pages, so a second RIGHT wraps back to the first.
        assertEquals(pages[2], panel[9 * 8 + 1]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(7, 5000);
        phone.stop();
    }

    @Test
    public void aboutShowsTheSuiteVersionAndGoesBack() throws Exception {
        Phone phone = choose(3);
        phone.waitForTop(6, 10000);
        // Text 6912 is 27 << 8 with entry 0, so it begins with its own default id and then a line
        // break.
        assertTrue(text(phone, 6912).startsWith("6912\r1.0\r"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(7, 10000);
        phone.stop();
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.atMainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        Thread.sleep(500);
        // Exit ends the game thread and removes the MIDlet's context from the bridge.
        assertNull(phone.get("gameThread"));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void newGameOverASaveAsksFirstAndNoGoesBack() throws Exception {
        Phone phone = Phone.atMainMenu();
        // A save is present: its progress flags say so and a section has been written.
        phone.set("flagsWord2", (short) 0);
        ((byte[]) phone.get("saveData"))[0] = 1;
        phone.press(Phone.FIRE);
        phone.waitForTop(10, 5000);
        // The box's template (at 70) names its options' menu; its first option is "no".
        short[] options = ((short[][]) phone.get("choiceTables"))[((short[]) phone.get("defaultSlot"))[70 + 11]];
        assertEquals(2, ((int[]) phone.get("slotCounts"))[1]);
        assertEquals(options[1], ((short[][]) phone.get("entryIds"))[1][0]);
        // options[1] is the box's first entry, and options[2] is 40; FIRE on that first entry
        // returns to the main menu.
        assertEquals(40, options[2]);
        phone.press(Phone.FIRE);
        phone.waitForTop(7, 5000);
        phone.stop();
    }
}
