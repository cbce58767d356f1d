import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Ends level 0 through the MIDlet by its triggers: the one below fails it (108, then the menu of
 * state 103 that restarts it), the one on the right wins it (109, then 104); progress is written
 * only when higher than the stored one.
 */
public final class LevelEndTest {

    @Test
    public void failedLevelRestartsAndLowerProgressIsKept() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en" });
        long end = System.currentTimeMillis() + 25000;
        for (int state; (state = Emulator.gameState()) != 6 && System.currentTimeMillis() < end;)
            if (state == 12 || state == 16)
                Emulator.press('5');
            else
                Thread.sleep(50);
        toPlay(end);
        walkUntilStateChanges('8', end);
        assertEquals("failed", 108, Emulator.gameState());
        while (Emulator.gameState() == 108 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(103, Emulator.gameState());
        assertEquals(Integer.valueOf(12), Emulator.field("currentMenu"));
        assertEquals("no progress for a failed level", -1, readStateByte());

        Emulator.press('5');
        while (Emulator.gameState() != 102 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        toPlay(end);
        assertEquals(Integer.valueOf(0), Emulator.field("linkIndex"));
        Method write = GameScreen.class.getDeclaredMethod("writeRecord", int.class, int.class, byte[].class);
        write.setAccessible(true);
        write.invoke(null, Integer.valueOf(1), Integer.valueOf(1), new byte[] { 3 });
        walkUntilStateChanges('6', end);
        assertEquals("won", 109, Emulator.gameState());
        while (Emulator.gameState() == 109 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(104, Emulator.gameState());
        assertEquals("the higher progress is kept", 3, readStateByte());
    }

    /** Waits for the level to play (state 102), confirming its intro text and dialog. */
    private static void toPlay(long end) throws Exception {
        while ((Emulator.gameState() != 102 || Boolean.TRUE.equals(Emulator.field("introFlag"))
                || Boolean.TRUE.equals(Emulator.field("confirmPending"))) && System.currentTimeMillis() < end)
            if (Emulator.gameState() == 102 || Emulator.gameState() == 6)
                Emulator.press('5');
            else
                Thread.sleep(20);
    }

    private static void walkUntilStateChanges(int key, long end) throws Exception {
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed(key);
        while (Emulator.gameState() == 102 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        canvas.keyReleased(key);
    }

    private static int readStateByte() throws Exception {
        Method method = GameScreen.class.getDeclaredMethod("readStateByte");
        method.setAccessible(true);
        return ((Integer) method.invoke(null)).intValue();
    }
}
