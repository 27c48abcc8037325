/*
 * Runs the game to its main menu in the emulator, holds DOWN, then calls hideNotify and showNotify
 * on the canvas as the phone does around a call. It expects the hide to set paused and freeze
 * frameCounter, and the show to resume painting on state 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The phone hiding and showing the game, as it does for a call. */
public class PauseTest {

    @Test
    public void hidingPausesOnceAndShowingResumes() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.call("keyPressed", Phone.DOWN);
        phone.call("hideNotify");
        assertEquals(true, phone.get("paused"));
        // The key held when the game was hidden is let go.
        assertEquals(0, phone.get("keysDown"));
        int frames = (Integer) phone.get("frameCounter");
        phone.call("hideNotify");
        // 300 ms spans several frames, so a counter that was still moving would show.
        Thread.sleep(300);
        // Painting has stopped, and the second pause changed nothing.
        assertEquals(frames, phone.get("frameCounter"));
        assertEquals(7, phone.top());
        phone.call("showNotify");
        assertEquals(false, phone.get("paused"));
        Thread.sleep(300);
        assertEquals(7, phone.top());
        assertEquals(true, frames < (Integer) phone.get("frameCounter"));
        phone.stop();
    }
}
