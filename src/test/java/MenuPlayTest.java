import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Play with no saved progress (an empty record store) starts the first level at once. */
public final class MenuPlayTest {

    @Test
    public void playWithoutProgressStartsTheFirstLevel() throws Exception {
        Emulator.toMainMenu(new String[0]);
        assertEquals(-1, Emulator.progress());
        MenuTest.moveTo(0);
        assertEquals(7, pressUntilLevelStart(MenuTest.FIRE));
        assertEquals(0, Emulator.intField("levelIndex"));
        assertFalse(((Boolean) Emulator.field("menuActive")).booleanValue());
    }

    /**
     * Presses the key and returns 7 once the level start (state 7, which lasts one frame, or the
     * states 100 and up that follow it) is reached, else the state after 3 s.
     */
    static int pressUntilLevelStart(int key) throws Exception {
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        int state;
        while ((state = Emulator.gameState()) != 7 && state < 100 && System.currentTimeMillis() < end)
            Thread.sleep(1);
        canvas.keyReleased(key);
        return state == 7 || state >= 100 ? 7 : state;
    }
}
