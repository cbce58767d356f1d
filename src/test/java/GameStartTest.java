import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Starts the MIDlet suite in MicroEmulator's headless host, on the 240x320 device, and checks that
 * the game loop ran and its first frame was painted.
 */
public final class GameStartTest {

    @Test
    public void startsLoopAndPaintsFirstFrame() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 10000;
        // what the wait saw: the screen changes from frame to frame, so it is not read again
        int state = Emulator.gameState();
        boolean painted = Emulator.painted();
        while ((state < 2 || !painted) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            state = Emulator.gameState();
            painted = Emulator.painted();
        }
        Displayable current = Emulator.current();
        assertTrue(current instanceof GameCanvas);
        assertEquals(240, current.getWidth());
        assertEquals(320, current.getHeight());
        assertTrue("the loop left state 1", state >= 2);
        assertTrue("no frame was painted", painted);
    }
}
