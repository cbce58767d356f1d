/*
 * Plays the last level from the level select through to a win and checks that the game ends on the
 * end screen, menu 15.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level (5), picked from the level select and won, ends on the end screen (menu 15). */
public final class LevelLastTest {

    @Test
    public void wonLastLevelOpensTheEndScreen() throws Exception {
        Emulator.toMainMenu(new String[0]);
        // Progress is written once the main menu is up, so Play opens the level select (menu 9)
        // rather than starting level 0, and row 5 is listed.
        Emulator.writeProgress(5);
        long end = System.currentTimeMillis() + 25000;
        Emulator.press('5');
        while (Emulator.intField("currentMenu") != 9 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        while (Emulator.intField("menuCursor") != 5 && System.currentTimeMillis() < end)
            Emulator.press('8');
        LevelEndTest.toPlay();
        assertEquals(Integer.valueOf(5), Emulator.field("levelIndex"));
        // Holding '6' reaches the winning trigger on the right (state 109).
        Emulator.walkWhilePlaying('6', end);
        while (Emulator.gameState() == 109 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(104, Emulator.gameState());
        assertEquals(Integer.valueOf(15), Emulator.field("currentMenu"));
    }
}
