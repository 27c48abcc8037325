/*
 * Drives the in-scene game menu with key presses and checks each entry through the game's statics
 * and its record store. openGameMenu waits for top state 10 after the right soft key. choose steps
 * down to an entry from the first one and fires. Most tests start from SceneTest.newGame. The last
 * test deletes the emulator's stored data, saves, restarts, and checks that continue restores the
 * place and an item value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The game menu of the scene (right soft key) and its entries: back, sound, options, save, quit; continue. */
public class GameMenuTest {

    static void openGameMenu(Phone phone) throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(10, 5000);
    }

    /** Chooses entry `entry` of the open game menu: back, sound, options, save, quit. */
    static void choose(Phone phone, int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void theGameMenuOpensFromTheSceneAndBackReturnsToPlayWithItsSound() throws Exception {
        Phone phone = Phone.start();
        // UP and atMainMenu lead from the start screen to the main menu, where FIRE on the first
        // entry starts a new game.
        phone.waitForTop(14, 30000);
        phone.press(Phone.UP);
        Phone.atMainMenu(phone);
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 20000);
        openGameMenu(phone);
        // Slot 1 holds the open menu's five entries.
        assertEquals(5, ((int[]) phone.get("slotCounts"))[1]);
        choose(phone, 0);
        phone.waitForTop(1, 5000);
        assertEquals(false, phone.get("suspended2"));
        // The place's sound, scene parameter 12, plays again.
        assertEquals(44, phone.get("lastIndex"));
        phone.stop();
    }

    @Test
    public void soundFromTheGameMenuTurnsOnAndRelabels() throws Exception {
        Phone phone = SceneTest.newGame();
        openGameMenu(phone);
        choose(phone, 1);
        phone.waitForTop(10, 5000);
        assertEquals(true, phone.get("soundOn"));
        // 1544 is the same sound-on label id the main menu uses.
        assertEquals(1544, ((short[][]) phone.get("choiceTables"))[1][13]);
        phone.stop();
    }

    @Test
    public void optionsTurnSoundOnAndKeepingItClosesThePanel() throws Exception {
        Phone phone = SceneTest.newGame();
        openGameMenu(phone);
        choose(phone, 2);
        phone.waitForTop(9, 5000);
        short[] panel = ((short[][]) phone.get("actorTable"))[18];
        // The options panel's element at index 73 changes from 2052 to 2057 when FIRE turns sound
        // on, and 45 is the sound played when it comes on.
        assertEquals(2052, panel[73]);
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(2057, panel[73]);
        assertEquals(true, phone.get("soundOn"));
        assertEquals(45, phone.get("lastIndex"));
        // Closing the panel with the right soft key returns to the game menu, and sound stays on.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(10, 5000);
        assertEquals(true, phone.get("soundOn"));
        phone.stop();
    }

    @Test
    public void saveWritesTheGameIntoTheRecordStoreAndSaysSo() throws Exception {
        Phone phone = SceneTest.newGame();
        openGameMenu(phone);
        choose(phone, 3);
        phone.waitForTop(10, 5000);
        short[] box = (short[]) phone.get("entityRecords");
        // Message records are 14 shorts each, and bufferIndex - 1 is the newest; its first short
        // is the text id shown after saving.
        assertEquals(3331, box[((Integer) phone.get("bufferIndex") - 1) * 14]);
        RecordStore store = RecordStore.openRecordStore("CSI", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals((byte[]) phone.get("saveData"), saved);
        // Section 2 holds the place.
        int slotAt = (Integer) phone.call("sectionOffset", 2);
        // Section 2's first byte is the place, 2, which continue later restores as activeSlot.
        assertEquals(2, saved[slotAt]);
        phone.stop();
    }

    @Test
    public void quitGoesToTheMainMenuWhereContinueIsShown() throws Exception {
        Phone phone = SceneTest.newGame();
        openGameMenu(phone);
        choose(phone, 4);
        phone.waitForTop(7, 20000);
        // A value of 4 in choiceTables[0][0] marks the main menu that shows continue.
        assertEquals(4, ((short[][]) phone.get("choiceTables"))[0][0]);
        phone.stop();
    }

    @Test
    public void continueAfterARestartEntersTheSavedPlaceWithWhatThePlayerHad() throws Exception {
        // Removing the emulator's stored data ensures no save from another run is present before
        // the new game.
        deleteDirectory(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = Phone.atMainMenu(Phone.start("file"));
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 20000);
        // The hotspot's script sets item unit 5 to 8.
        SceneTest.use(phone, 4);
        phone.waitForTop(10, 5000);
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 5000);
        openGameMenu(phone);
        choose(phone, 3);
        phone.waitForTop(10, 5000);
        phone.stop();

        phone = Phone.atMainMenu(Phone.start("file"));
        assertEquals(4, ((short[][]) phone.get("choiceTables"))[0][0]);
        // Six entries, one more than the five of a menu without continue.
        assertEquals(6, ((int[]) phone.get("slotCounts"))[0]);
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 20000);
        assertEquals(2, phone.get("activeSlot"));
        // Item units are 12 shorts apart, so unit 5 starts at 60.
        assertEquals(8, ((short[]) phone.get("cellHp"))[5 * 12]);
        phone.stop();
    }

    static void deleteDirectory(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }
}
