import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Glu-Softkey-Reverse: the language list puts "OK" in the right corner, and the right soft key,
 * not the left, picks the highlighted locale.
 */
public final class LanguageReverseTest {

    @Test
    public void reversedSoftKeysMoveOkToTheRight() throws Exception {
        Emulator.start(new String[] { "Glu-Softkey-Reverse: true" });
        assertTrue(StartTest.await("gameState", 3, 10000));
        assertTrue(StartTest.awaitLit(200, 300, 40, 20));
        assertFalse(StartTest.lit(0, 300, 40, 20));
        Emulator.press(-6);
        assertEquals(3, Emulator.gameState());
        Emulator.press(-7);
        assertEquals(0, Emulator.field("localeIndex"));
        assertTrue(StartTest.await("gameState", 12, 5000));
        assertEquals("Loading...", Emulator.field("caption"));
    }
}
