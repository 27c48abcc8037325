/*
 * Starts the suite, follows it from start-up to the main menu and checks how that menu answers its
 * first key presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosLoadingAndSoundQuestionLeadToTheMainMenuWithSoundOn() throws Exception {
        Phone phone = Phone.start();
        phone.waitForTop(14, 30000);
        // Digits leave state 14 here instead of fire; MIDP number keys use their characters as
        // codes, so '2' is 50.
        phone.press('2');
        phone.press('5');
        phone.waitForTop(9, 10000);
        phone.press(Phone.FIRE);
        phone.waitForTop(7, 5000);
        assertEquals(true, phone.get("soundOn"));
        short[][] menu = (short[][]) phone.get("choiceTables");
        assertEquals(1544, menu[0][9]);
        // Continue is hidden while there is no save: the others are the menu's entries.
        assertEquals(1, menu[0][0]);
        assertEquals(5, ((int[]) phone.get("slotCounts"))[0]);
        phone.stop();
    }

    @Test
    public void oneHeldKeyPressMovesTheMenuSelectionOnce() throws Exception {
        Phone phone = Phone.atMainMenu();
        int[] selection = (int[]) phone.get("channelB");
        assertEquals(0, selection[0]);
        phone.call("keyPressed", Phone.DOWN);
        // Held for 600 ms, several frames, yet the selection moves only once, because a held key
        // does not repeat.
        Thread.sleep(600);
        assertEquals(1, selection[0]);
        phone.call("keyReleased", Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, selection[0]);
        phone.press(Phone.UP);
        assertEquals(1, selection[0]);
        phone.stop();
    }
}
