import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Ends level 0 through the MIDlet by its triggers: the one below fails it (108, then the menu of
 * state 103 that restarts it), the one on the right wins it (109, then 104); progress is written
 * only when higher than the stored one.
 */
public final class LevelEndTest {

    @Test
    public void failedLevelRestartsAndLowerProgressIsKept() throws Exception {
        Emulator.toMainMenu(new String[0]);
        toPlay();
        long end = System.currentTimeMillis() + 25000;
        Emulator.walkWhilePlaying('8', end);
        assertEquals("failed", 108, Emulator.gameState());
        while (Emulator.gameState() == 108 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(103, Emulator.gameState());
        assertEquals(Integer.valueOf(12), Emulator.field("currentMenu"));
        assertEquals("no progress for a failed level", -1, Emulator.progress());

        toPlay();
        assertEquals(Integer.valueOf(0), Emulator.field("levelIndex"));
        Emulator.writeProgress(3);
        Emulator.walkWhilePlaying('6', end);
        assertEquals("won", 109, Emulator.gameState());
        while (Emulator.gameState() == 109 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(104, Emulator.gameState());
        assertEquals("the higher progress is kept", 3, Emulator.progress());
    }

    /** Plays on from the menu or the intro text, confirming the level's dialog. */
    static void toPlay() throws Exception {
        Emulator.toPlay();
        for (int i = 0; i < 20 && Boolean.TRUE.equals(Emulator.field("dialogActive")); i++)
            Emulator.press('5');
    }
}
