import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Glu-Locale names a locale ("de"): no language list, the loading text and the strings come in
 * German; a stored settings record turns music on; the splash ignores the left soft key and leaves
 * by itself after 10 s.
 */
public final class LanguageSetTest {

    @Test
    public void setLocaleSkipsListAndSplashTimesOut() throws Exception {
        byte[] record = new byte[512];
        record[0] = 1;
        StartRecordTest.storeSettings(record);
        Emulator.start(new String[] { "Glu-Locale: de" });
        boolean listed = false;
        boolean loadingText = false;
        long end = System.currentTimeMillis() + 10000;
        while (!Integer.valueOf(4).equals(Emulator.field("menuKind")) && System.currentTimeMillis() < end) {
            listed |= Emulator.gameState() == 3;
            // while state 4 loads, the loading text stands in the middle of the screen
            loadingText |= Emulator.gameState() == 4 && StartTest.lit(0, 160, 240, 20);
            Thread.sleep(5);
        }
        assertFalse("no language list", listed);
        assertTrue("loading text shown", loadingText);
        assertEquals(1, Emulator.field("localeIndex"));
        assertEquals("Lädt...", Emulator.field("caption"));
        assertEquals(Boolean.TRUE, Emulator.field("musicOn"));
        assertEquals(16, Emulator.field("currentMenu"));
        // the left soft key raises flag 4194304 with the select flag: the splash stays
        Emulator.press(-6);
        Thread.sleep(300);
        assertEquals(16, Emulator.field("currentMenu"));
        assertEquals(12, Emulator.gameState());
        assertTrue(StartTest.await("gameState", 16, 12000));
        assertTrue(((Integer) Emulator.field("splashTimer")).intValue() >= 10000);
    }
}
