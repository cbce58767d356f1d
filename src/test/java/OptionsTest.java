import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The options with cheats enabled hold the two toggles. Their rows follow the settings, and the
 * music setting goes to the settings record (store "cod5.1p_0"), read back here the way the game
 * reads it at start.
 */
public final class OptionsTest {

    @Test
    public void togglesFollowTheSettingsAndMusicIsSavedAndReadBack() throws Exception {
        Emulator.toMainMenu(new String[] { "Glu-Cheats-Enable: true" });
        assertFalse("no settings record yet", savedRecords());
        MenuTest.select(1);
        MenuTest.waitMenu(3);
        // without a settings record the music starts off
        assertArrayEquals(new String[] { Emulator.text(148), Emulator.text(145), Emulator.text(146), Emulator.text(117) },
                MenuTest.rows());
        MenuTest.select(1);
        Thread.sleep(200);
        assertArrayEquals(new String[] { Emulator.text(149), Emulator.text(144) }, first2());
        assertTrue(savedRecords());
        assertTrue("music on read back", savedMusic());
        MenuTest.select(0);
        Thread.sleep(200);
        // turning the other toggle on turns music off and saves that
        assertArrayEquals(new String[] { Emulator.text(148), Emulator.text(145) }, first2());
        assertFalse("music off read back", savedMusic());
        Emulator.press(MenuTest.RIGHT_SOFT);
        MenuTest.waitMenu(1);
    }

    private static String[] first2() throws Exception {
        String[] rows = MenuTest.rows();
        return new String[] { rows[0], rows[1] };
    }

    private static boolean savedRecords() throws Exception {
        return ((Boolean) Emulator.call("hasSavedRecords", new Class[] { int.class }, new Object[] { new Integer(0) })).booleanValue();
    }

    /** Reads the settings record as the start (state 2) does. */
    private static boolean savedMusic() throws Exception {
        byte[] record = (byte[]) Emulator.call("readRecord", new Class[] { int.class, int.class },
                new Object[] { new Integer(0), new Integer(1) });
        assertEquals(512, record.length);
        return new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
    }
}
