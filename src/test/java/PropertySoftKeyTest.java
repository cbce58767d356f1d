import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Soft and back key codes from Glu-Left-Key-Code, Glu-Right-Key-Code and Glu-Back-Key-Code, with
 * the sides swapped by Glu-Softkey-Reverse.
 */
public final class PropertySoftKeyTest {

    @Test
    public void keyCodesFromPropertiesWithSidesSwapped() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en", "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22",
                "Glu-Back-Key-Code: -11", "Glu-Softkey-Reverse: true" });
        long end = System.currentTimeMillis() + 40000;
        while (!(Emulator.current() instanceof GameCanvas))
            Thread.sleep(50);
        while ((Emulator.gameState() != 102 || ((Boolean) Emulator.field("introFlag")).booleanValue())
                && System.currentTimeMillis() < end)
            Emulator.press(53);
        assertEquals(102, Emulator.gameState());
        Emulator.press(-21);
        waitFor(8);
        assertEquals("the left key pauses", 2, ((Integer) Emulator.field("currentMenu")).intValue());
        Emulator.press(-22);
        waitFor(102);
        assertFalse("the right key selects Resume", ((Boolean) Emulator.field("menuActive")).booleanValue());
        Emulator.press(-11);
        waitFor(8);
    }

    private static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.gameState() != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(state, Emulator.gameState());
    }
}
