/*
 * Drives one shared game through MicroEmulator with key codes, host commands, pointer events and
 * canvas notifications, then reads GameScreen's fields to check the result: state 102 is play, and
 * state 8 with a menu number is a menu. The helpers poll until a deadline, and waitFor asserts the
 * awaited state. The letter prefixes together with NAME_ASCENDING fix the order, so h, which
 * leaves play for the main menu, runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.DeviceImpl;

/**
 * The device side of play with the JAD's default properties: the pause menu and its rows (Resume
 * brings back the level's open dialog), the soft keys and commands, losing focus, rotation and the
 * touch keypad. The tests share one game and each starts by getting back to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class DeviceTest {

    @Before
    public void start() throws Exception {
        // Only the first call starts the host, so each test continues from wherever the previous
        // one left the game.
        Emulator.start();
    }

    @Test
    public void a_pauseKeyOpensPauseMenuAndResumeContinuesPlayWithItsDialog() throws Exception {
        Emulator.toPlay();
        assertTrue("the level's script opens a dialog after the intro", dialog());
        // The text and id are read before pausing so the dialog that Resume brings back can be
        // compared with them.
        String text = (String) Emulator.field("boxText");
        int id = Emulator.intField("boxTextId");
        // The pause menu opens with its cursor on row 0, and 53 ('5') selects that row, Resume.
        pause(-7);
        Emulator.press(53);
        Emulator.waitFor(102, -1);
        assertFalse(((Boolean) Emulator.field("menuActive")).booleanValue());
        assertTrue("the dialog is back", dialog());
        assertEquals(text, Emulator.field("boxText"));
        assertEquals(id, Emulator.intField("boxTextId"));
    }

    @Test
    public void b_restartRowConfirmsAndRestartsLevelWhereIntroCannotPause() throws Exception {
        // Key -8 pauses as well. One '8' (56) reaches the restart row, whose confirm dialog is
        // menu 10.
        pause(-8);
        confirmRow(56, 10);
        Emulator.waitFor(102, -1);
        long end = System.currentTimeMillis() + 10000;
        while (!Emulator.intro() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("the level restarts with its intro text", Emulator.intro());
        // While the intro shows, -7 leaves the state at 102 instead of opening menu 2.
        Emulator.press(-7);
        Thread.sleep(300);
        assertEquals("no pause during the intro", 102, Emulator.gameState());
    }

    @Test
    public void c_helpRowShowsHelpAndBackReturnsToPauseMenu() throws Exception {
        pause(-7);
        // Two presses of '8' reach the help row. Help is menu 6 of state 8, and -7 goes back to
        // menu 2.
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(53);
        Emulator.waitFor(8, 6);
        Emulator.press(-7);
        Emulator.waitFor(8, 2);
    }

    @Test
    public void d_commandsFromTheHostPauseAndSelect() throws Exception {
        Emulator.toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        // The command labelled "-" opens the pause menu, and "+" then selects its top row, which
        // returns to play.
        canvas.commandAction(new Command("-", Command.SCREEN, 2), canvas);
        Emulator.waitFor(8, 2);
        canvas.commandAction(new Command("+", Command.SCREEN, 1), canvas);
        Emulator.waitFor(102, -1);
    }

    @Test
    public void e_touchKeypadAndCornersSendKeys() throws Exception {
        Emulator.toPlay();
        // In the 240 by 320 canvas, a touch at 220,210 pauses, 100,265 sends '8' and 100,225 sends
        // '2'. Touches at 120,100 and 20,150 send nothing, and 20,210 returns to play.
        touch(220, 210);
        Emulator.waitFor(8, 2);
        touch(100, 265);
        assertEquals("'8' moves down", 1, menuCursor(1));
        touch(120, 100);
        touch(20, 150);
        Thread.sleep(300);
        assertEquals("a touch above the keypad sends nothing", 1, menuCursor(1));
        assertEquals(8, Emulator.gameState());
        touch(100, 225);
        assertEquals("'2' moves up", 0, menuCursor(0));
        touch(20, 210);
        Emulator.waitFor(102, -1);
    }

    @Test
    public void f_losingFocusPausesAndRegainingResumes() throws Exception {
        Emulator.toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        // Hiding the canvas ends the loop thread; showing it again opens the pause menu, not play.
        canvas.hideNotify();
        assertTrue("the loop stops", stopped());
        canvas.showNotify();
        Emulator.waitFor(8, 2);
    }

    @Test
    public void g_landscapeShowsDualImageAndPausesPortraitResumes() throws Exception {
        Emulator.toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        // A landscape size stops the loop. The display image is still read as 240 wide by 320
        // tall, indexed as y * 240 + x.
        canvas.sizeChanged(320, 240);
        assertTrue("the loop stops", stopped());
        canvas.repaint();
        canvas.serviceRepaints();
        int[] screen = new int[240 * 320];
        DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage().getRGB(screen, 0, 240, 0, 0, 240, 320);
        Image dual = Image.createImage("/dual.png");
        int[] centre = new int[1];
        dual.getRGB(centre, 0, 1, 60, 60, 1, 1);
        assertEquals(0xffffff, screen[5 * 240 + 5] & 0xffffff);
        // Pixel 60,60 of dual.png is expected at 147,120, so an unscaled image has its top left at
        // 87,60 and 5,5 falls outside it, on white.
        assertEquals(centre[0] & 0xffffff, screen[120 * 240 + 147] & 0xffffff);
        canvas.sizeChanged(240, 320);
        Emulator.waitFor(8, 2);
    }

    @Test
    public void h_mainMenuRowConfirmsAndLeaves() throws Exception {
        pause(-7);
        // One '2' (50) from row 0 reaches the main menu row. Its confirm dialog is menu 7, and
        // confirming leads to state 6, menu 1.
        confirmRow(50, 7);
        Emulator.waitFor(6, 1);
    }

    /** Gets back to play and pauses it with the key: the pause menu (2) opens. */
    private static void pause(int key) throws Exception {
        Emulator.toPlay();
        Emulator.press(key);
        Emulator.waitFor(8, 2);
    }

    /** Moves to a pause menu row with the key, selects it and confirms its dialog (the menu). */
    private static void confirmRow(int key, int menu) throws Exception {
        Emulator.press(key);
        // The wait between the two presses makes sure the confirm key reaches the dialog.
        Emulator.press(53);
        Emulator.waitFor(8, menu);
        Emulator.press(53);
    }

    private static boolean dialog() throws Exception {
        return ((Boolean) Emulator.field("dialogActive")).booleanValue();
    }

    private static boolean stopped() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The loop ends on its own thread, so this waits up to 5 s; gameThread must then be
        // cleared too.
        while (Emulator.field("runningThread") != null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNull(Emulator.field("gameThread"));
        return Emulator.field("runningThread") == null;
    }

    private static void touch(int x, int y) throws Exception {
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.pointerPressed(x, y);
        Thread.sleep(150);
        canvas.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** The menu cursor once it is at row or after a while. */
    private static int menuCursor(int row) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The cursor is returned even after the deadline, so a failing assertion shows the row
        // actually reached.
        while (Emulator.intField("menuCursor") != row && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return Emulator.intField("menuCursor");
    }
}
