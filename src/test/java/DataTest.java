import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game started on the shipped data reads the resource table (state 2), the strings, fonts,
 * header and tables (state 4) and goes on to the loader without its loop stopping.
 */
public final class DataTest {

    @Test
    public void loopReadsTheDataPastStatesTwoAndFour() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 15000;
        while (Emulator.gameState() != 3 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Emulator.press('5');
        while (Emulator.gameState() < 12 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("the loop passed state 4", Emulator.gameState() >= 12);
        assertNotNull("the loop is still running", Emulator.field("runningThread"));
    }
}
