/*
 * Starts a new game and works the place of slot 2 with real key presses, moving the hover cursor
 * over its eight hotspots and firing them. Each test follows the state a hotspot's script pushes,
 * whether dialog (0), choice (2), text box (10) or visit (4), back to the place (1).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game and what the scripts of its place open. The place (slot 2) has eight hotspots, the
 * cursor jumps between them with the arrows, and fire runs the hovered one's script.
 */
public class SceneTest {

    /**
     * Fire on the main menu's first entry starts the game, and loading the place may take up to 20
     * s.
     */
    static Phone newGame() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 20000);
        return phone;
    }

    /** Moves the cursor onto hotspot `index` (in record order) and presses fire. */
    static void use(Phone phone, int index) throws Exception {
        // From a new game the first RIGHT hovers hotspot 0, so ten presses reach any of the eight;
        // the assert fails if index is never hovered.
        for (int i = 0; i < 10 && (Integer) phone.get("hoverIndex") != index; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(index, phone.get("hoverIndex"));
        phone.press(Phone.FIRE);
    }

    @Test
    public void newGameLoadsThePlaceOfSlotTwo() throws Exception {
        Phone phone = newGame();
        assertEquals(2, phone.get("activeSlot"));
        Object[][][] actors = (Object[][][]) phone.get("actorData");
        // currentLayer comes back as a boxed Byte and picks the layer's actor array.
        assertEquals(8, actors[(Byte) phone.get("currentLayer")].length);
        assertNotNull(((Object[]) phone.get("animators"))[(Byte) phone.get("currentLayer")]);
        phone.stop();
    }

    @Test
    public void theCursorJumpsBetweenHotspotsAndWrapsAtBothEnds() throws Exception {
        Phone phone = newGame();
        // The i-th press hovers i, so the cursor starts before the first hotspot.
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.RIGHT);
            assertEquals(i, phone.get("hoverIndex"));
        }
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("hoverIndex"));
        phone.press(Phone.LEFT);
        assertEquals(7, phone.get("hoverIndex"));
        phone.stop();
    }

    @Test
    public void aDialogShowsItsTextAndPortraitAndFireClosesIt() throws Exception {
        Phone phone = newGame();
        use(phone, 0);
        phone.waitForTop(0, 5000);
        // 512 is the id this test expects hotspot 0's dialog to carry.
        assertEquals(512, (int) (Short) phone.get("currentId"));
        assertNotNull(((Object[]) phone.get("cachedSprites"))[0]);
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 5000);
        assertEquals(false, phone.get("suspended2"));
        phone.stop();
    }

    @Test
    public void theThreeWayChoiceOpensEachList() throws Exception {
        Phone phone = newGame();
        use(phone, 1);
        phone.waitForTop(2, 5000);
        for (int list = 0; list < 3; list++) {
            // The choice comes back with its first entry selected.
            for (int i = 0; i < list; i++) {
                // Pressing RIGHT list times reaches entry list, since each pass starts from the
                // first.
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.FIRE);
            // Index 2 puts the list above the choice, which sits above the place, so the list does
            // not replace the choice.
            assertEquals(2, (int) (Integer) phone.get("stateIndex"));
            assertEquals(list, phone.get("menuType"));
            assertTrue((Integer) phone.get("layoutCount") > 0);
            // RIGHT_SOFT backs out of the list to the choice; the press after the loop backs out
            // of the choice to the place.
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForTop(2, 5000);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(1, 5000);
        phone.stop();
    }

    @Test
    public void anItemUsedFromTheListRunsItsScript() throws Exception {
        Phone phone = newGame();
        use(phone, 6);
        phone.waitForTop(2, 5000);
        assertEquals(2, phone.get("menuType"));
        phone.press(Phone.FIRE);
        // The item's script (index 0 of the place's scripts) opens its dialog over the list.
        phone.waitForTop(0, 5000);
        assertEquals(512, (int) (Short) phone.get("currentId"));
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 5000);
        phone.stop();
    }

    @Test
    public void aTextBoxRunsTheChosenOptionAndTheScriptGoesOn() throws Exception {
        Phone phone = newGame();
        use(phone, 2);
        phone.waitForTop(10, 5000);
        // The box should offer two options and hold the script, suspended2 true, until one is
        // chosen.
        assertEquals(2, ((int[]) phone.get("slotCounts"))[1]);
        assertEquals(true, phone.get("suspended2"));
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 5000);
        assertEquals(false, phone.get("suspended2"));
        phone.stop();
    }

    @Test
    public void aNotificationShowsInATextBox() throws Exception {
        Phone phone = newGame();
        use(phone, 3);
        phone.waitForTop(10, 5000);
        short[] box = (short[]) phone.get("entityRecords");
        // Entries are 14 shorts and bufferIndex points one past the last, so a bufferIndex of 3
        // puts the record at 28.
        int record = ((Integer) phone.get("bufferIndex") - 1) * 14;
        assertEquals(4353, box[record]);
        phone.press(Phone.FIRE);
        phone.waitForTop(1, 5000);
        phone.stop();
    }

    @Test
    public void aVisitShowsAnotherPlaceAndBackReturns() throws Exception {
        Phone phone = newGame();
        use(phone, 7);
        // Loading another place can take as long as a new game, hence 20 s.
        phone.waitForTop(4, 20000);
        // The visited place has no hotspots.
        Object[][][] actors = (Object[][][]) phone.get("actorData");
        assertEquals(0, actors[(Byte) phone.get("currentLayer")].length);
        assertNotNull(phone.get("activeCodec"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTop(1, 20000);
        assertEquals(2, phone.get("activeSlot"));
        assertEquals(8, ((Object[][][]) phone.get("actorData"))[(Byte) phone.get("currentLayer")].length);
        phone.stop();
    }
}
