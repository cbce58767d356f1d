import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The last level (5), picked from the level select and won, ends on the end screen (menu 15). */
public final class LevelLastTest {

    @Test
    public void wonLastLevelOpensTheEndScreen() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en" });
        long end = System.currentTimeMillis() + 25000;
        for (int state; (state = Emulator.gameState()) != 6 && System.currentTimeMillis() < end;)
            if (state == 12 || state == 16)
                Emulator.press('5');
            else
                Thread.sleep(50);
        Method write = GameScreen.class.getDeclaredMethod("writeRecord", int.class, int.class, byte[].class);
        write.setAccessible(true);
        write.invoke(null, Integer.valueOf(1), Integer.valueOf(1), new byte[] { 5 });
        Emulator.press('5');
        while (((Integer) Emulator.field("currentMenu")).intValue() != 9 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        while (((Integer) Emulator.field("menuCursor")).intValue() != 5 && System.currentTimeMillis() < end)
            Emulator.press('8');
        Emulator.press('5');
        while ((Emulator.gameState() != 102 || Boolean.TRUE.equals(Emulator.field("introFlag"))
                || Boolean.TRUE.equals(Emulator.field("confirmPending"))) && System.currentTimeMillis() < end)
            if (Emulator.gameState() == 102)
                Emulator.press('5');
            else
                Thread.sleep(20);
        assertEquals(Integer.valueOf(5), Emulator.field("linkIndex"));
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed('6');
        while (Emulator.gameState() != 104 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        canvas.keyReleased('6');
        assertEquals(104, Emulator.gameState());
        assertEquals(Integer.valueOf(15), Emulator.field("currentMenu"));
    }
}
