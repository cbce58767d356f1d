import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * One game with the shipped JAD (Glu-Locale "multi"), from launch through the language list, the
 * loading, the splash and the title to the main menu; each test goes on from where the one
 * before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_launchReadsTablePropertiesAndSettings() throws Exception {
        assertTrue("locale list shown", await("gameState", 3, 10000));
        assertEquals(2, ((int[]) Emulator.field("localeIds")).length);
        assertArrayEquals(new String[] { "en", "de" }, (String[]) Emulator.field("localeCodes"));
        assertArrayEquals(new String[] { "English", "Deutsch" }, (String[]) Emulator.field("localeNames"));
        assertNotNull(Emulator.field("resourceIds"));
        assertEquals("1.0.0", Emulator.field("appVersion"));
        assertEquals(-6, Emulator.field("leftKeyCode"));
        assertEquals(-7, Emulator.field("rightKeyCode"));
        assertEquals(-8, Emulator.field("backKeyCode"));
        assertEquals(Boolean.FALSE, Emulator.field("softkeysReversed"));
        // no settings record: music stays off
        assertEquals(Boolean.FALSE, Emulator.field("musicOn"));
        assertEquals(-1, Emulator.field("localeIndex"));
    }

    @Test
    public void b_languageListMovesWithoutWrapAndFirePicks() throws Exception {
        // "OK" sits in the left (confirming) soft key's corner
        assertTrue(awaitLit(0, 300, 40, 20));
        assertFalse(lit(200, 300, 40, 20));
        Emulator.press(50);
        assertEquals(0, Emulator.field("selectedRow"));
        Emulator.press(56);
        Emulator.press(56);
        assertEquals(1, Emulator.field("selectedRow"));
        assertEquals(0, Emulator.field("scrollOffset"));
        assertEquals(3, Emulator.gameState());
        Emulator.press(53);
        assertEquals(1, Emulator.field("localeIndex"));
        assertTrue(await("gameState", 12, 5000));
        assertEquals("Lädt...", Emulator.field("caption"));
    }

    @Test
    public void c_loaderPopupRevealsCaptionWhileWorkerLoadsGroups() throws Exception {
        assertEquals(11, Emulator.field("currentMenu"));
        assertEquals(3, Emulator.field("menuKind"));
        assertNotNull("loader image", Emulator.field("activeScreen"));
        assertNotNull("header", Emulator.field("groupLoaded"));
        // while worker 5 loads, the caption's reveal clock runs (a character per 100 ms of it)
        int first = ((Integer) Emulator.field("revealedChars")).intValue();
        boolean revealing = false;
        long end = System.currentTimeMillis() + 5000;
        while (!Integer.valueOf(4).equals(Emulator.field("menuKind")) && System.currentTimeMillis() < end) {
            revealing |= ((Integer) Emulator.field("revealTimer")).intValue() > 0
                    || ((Integer) Emulator.field("revealedChars")).intValue() != first;
            Thread.sleep(5);
        }
        assertTrue("caption revealing", revealing);
        assertEquals("splash opened", 16, Emulator.field("currentMenu"));
        boolean[] loaded = (boolean[]) Emulator.field("groupLoaded");
        assertTrue(loaded[0] && loaded[1] && loaded[3] && loaded[4] && loaded[5]);
        assertNull(((Thread[]) Emulator.field("workers"))[5]);
        assertNull(Emulator.field("activeScreen"));
    }

    @Test
    public void d_splashLeavesOnKeyForTitle() throws Exception {
        // the image on black
        assertTrue(awaitLit(110, 150, 20, 20));
        assertFalse(lit(0, 0, 10, 10));
        Emulator.press(53);
        assertTrue(await("gameState", 16, 2000));
        assertTrue(((Integer) Emulator.field("splashTimer")).intValue() < 10000);
    }

    @Test
    public void e_titleBlinksHintAndAnyKeyOpensMainMenu() throws Exception {
        assertNotNull(Emulator.field("titleImage"));
        assertEquals("Taste drücken", Emulator.field("pressKeyHint"));
        // the hint band (5/6 down) is drawn in one half second and not in the other
        boolean on = false;
        boolean off = false;
        long end = System.currentTimeMillis() + 1500;
        while (!(on && off) && System.currentTimeMillis() < end) {
            if (lit(0, 266, 240, 14))
                on = true;
            else
                off = true;
            Thread.sleep(20);
        }
        assertTrue("hint blinks", on && off);
        Emulator.press(56);
        assertTrue(await("currentMenu", 1, 2000));
        assertEquals(Boolean.TRUE, Emulator.field("menuActive"));
        assertEquals(6, Emulator.gameState());
        assertNull(Emulator.field("titleImage"));
        assertNull(Emulator.field("pressKeyHint"));
        assertNull(Emulator.field("splashImage"));
    }

    /** Waits up to ms for the GameScreen field to equal value; true when a read saw it. */
    static boolean await(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            if (Integer.valueOf(value).equals(Emulator.field(field)))
                return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** True when some pixel of the rectangle on the display is not black. */
    static boolean lit(int x, int y, int width, int height) {
        MutableImage frame = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        if (frame == null)
            return false;
        int[] pixels = new int[width * height];
        frame.getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) != 0)
                return true;
        return false;
    }

    /** Waits up to a second for the rectangle to be drawn; true when a frame read showed it. */
    static boolean awaitLit(int x, int y, int width, int height) throws Exception {
        long end = System.currentTimeMillis() + 1000;
        do {
            if (lit(x, y, width, height))
                return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
