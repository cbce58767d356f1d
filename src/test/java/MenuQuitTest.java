/*
 * Confirms Quit from the main menu, then checks that the state is 11, both loop thread fields are
 * cleared and the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu: the dialog's confirming key ends the MIDlet. */
public final class MenuQuitTest {

    @Test
    public void confirmingQuitEndsTheMidlet() throws Exception {
        Emulator.toMainMenu(new String[0]);
        // Main menu row 4 opens the quit dialog, menu 8.
        MenuTest.select(4);
        MenuTest.waitMenu(8);
        Emulator.press(MenuTest.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // The loop ends on its own thread, so this polls for up to 5 s.
        while (Emulator.field("runningThread") != null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(11, Emulator.gameState());
        assertNull("the loop ended", Emulator.field("runningThread"));
        assertNull(Emulator.field("gameThread"));
        assertFalse("notifyDestroyed ended the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof Game_CoD5_1P);
    }
}
