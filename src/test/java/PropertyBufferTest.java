/*
 * Launches the MIDlet with double buffering, a canvas variance of 40, test localisation and
 * cheats, then reaches play. It checks that the back buffer is 240 by 320 + 40 and holds at least
 * one pixel unlike the first. It then checks that menu labels show string ids in place of text,
 * and that the cheat keys set their flags during play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Glu-Use-Double-Buffer with Glu-Canvas-Variance draws through a back buffer taller than the
 * canvas; Glu-Test-Localisation shows string ids; Glu-Cheats-Enable reads the cheat keys in play.
 */
public final class PropertyBufferTest {

    @Test
    public void bufferIdsAndCheatKeys() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en", "Glu-Use-Double-Buffer: true", "Glu-Canvas-Variance: 40",
                "Glu-Test-Localisation: true", "Glu-Cheats-Enable: true" });
        Emulator.toPlay();
        Image buffer = (Image) Emulator.field("backBuffer");
        assertEquals(240, buffer.getWidth());
        assertEquals(360, buffer.getHeight());
        int[] pixels = new int[240 * 360];
        buffer.getRGB(pixels, 0, 240, 0, 0, 240, 360);
        int i = 1;
        // The scan stops at the first pixel that differs from pixel 0. Reaching the end would mean
        // a single flat colour.
        while (i < pixels.length && pixels[i] == pixels[0])
            i++;
        assertTrue("play is drawn into the back buffer", i < pixels.length);
        assertTrue(Emulator.painted());

        Emulator.press(-7);
        Emulator.waitFor(8, -1);
        // With test localisation on, the first label of this menu reads as a string id.
        assertEquals("570360127", ((String[]) Emulator.field("labels"))[0]);
        Emulator.press(-7);
        Emulator.waitFor(102, -1);

        // The cheat flags are set by the game loop, so flag() polls each one for up to 5 seconds.
        Emulator.press(55);
        assertTrue("'7' toggles the red marker", flag("godMode"));
        Emulator.press(42);
        assertTrue("'*' toggles the counters", flag("showCounters"));
        Emulator.waitFor(104, -1);
    }

    /** The flag once it is set or after a while. */
    private static boolean flag(String name) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!((Boolean) Emulator.field(name)).booleanValue() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return ((Boolean) Emulator.field(name)).booleanValue();
    }
}
