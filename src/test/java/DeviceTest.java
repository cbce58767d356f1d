import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.DeviceImpl;

/**
 * The device side of play with the JAD's default properties: the pause menu and its rows, the
 * soft keys and commands, losing focus, rotation and the touch keypad. The tests share one game
 * and each starts by getting back to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class DeviceTest {

    @Test
    public void a_pauseKeyOpensPauseMenuAndResumeContinuesPlay() throws Exception {
        toPlay();
        Emulator.press(-7);
        waitFor(8, 2);
        Emulator.press(53);
        waitFor(102, -1);
        assertFalse(((Boolean) Emulator.field("menuActive")).booleanValue());
    }

    @Test
    public void b_restartRowConfirmsAndRestartsLevelWhereIntroCannotPause() throws Exception {
        toPlay();
        Emulator.press(-8);
        waitFor(8, 2);
        Emulator.press(56);
        Emulator.press(53);
        waitFor(8, 10);
        Emulator.press(53);
        waitFor(102, -1);
        long end = System.currentTimeMillis() + 10000;
        while (!intro() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("the level restarts with its intro text", intro());
        Emulator.press(-7);
        Thread.sleep(300);
        assertEquals("no pause during the intro", 102, Emulator.gameState());
    }

    @Test
    public void c_helpRowShowsHelpAndBackReturnsToPauseMenu() throws Exception {
        toPlay();
        Emulator.press(-7);
        waitFor(8, 2);
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(53);
        waitFor(8, 6);
        Emulator.press(-7);
        waitFor(8, 2);
    }

    @Test
    public void d_commandsFromTheHostPauseAndSelect() throws Exception {
        toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.commandAction(new Command("-", Command.SCREEN, 2), canvas);
        waitFor(8, 2);
        canvas.commandAction(new Command("+", Command.SCREEN, 1), canvas);
        waitFor(102, -1);
    }

    @Test
    public void e_touchKeypadAndCornersSendKeys() throws Exception {
        toPlay();
        touch(220, 210);
        waitFor(8, 2);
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
        waitFor(102, -1);
    }

    @Test
    public void f_losingFocusPausesAndRegainingResumes() throws Exception {
        toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.hideNotify();
        assertTrue("the loop stops", stopped());
        canvas.showNotify();
        waitFor(8, 2);
    }

    @Test
    public void g_landscapeShowsDualImageAndPausesPortraitResumes() throws Exception {
        toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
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
        assertEquals(centre[0] & 0xffffff, screen[120 * 240 + 147] & 0xffffff);
        canvas.sizeChanged(240, 320);
        waitFor(8, 2);
    }

    @Test
    public void h_mainMenuRowConfirmsAndLeaves() throws Exception {
        toPlay();
        Emulator.press(-7);
        waitFor(8, 2);
        Emulator.press(50);
        Emulator.press(53);
        waitFor(8, 7);
        Emulator.press(53);
        waitFor(6, 1);
    }

    /** Presses '5' through the front end and the intro text, or back out of the pause menus, until play runs. */
    private static void toPlay() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 40000;
        while (!(Emulator.current() instanceof GameCanvas))
            Thread.sleep(50);
        while ((Emulator.gameState() != 102 || intro()) && System.currentTimeMillis() < end) {
            Emulator.press(Emulator.gameState() == 8 ? -7 : 53);
            Thread.sleep(200);
        }
        assertEquals(102, Emulator.gameState());
        assertFalse(intro());
    }

    /** Waits for the state and, unless -1, the menu. */
    private static void waitFor(int state, int menu) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((Emulator.gameState() != state || menu != -1 && currentMenu() != menu)
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(state, Emulator.gameState());
        if (menu != -1)
            assertEquals(menu, currentMenu());
    }

    private static boolean stopped() throws Exception {
        long end = System.currentTimeMillis() + 5000;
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

    private static boolean intro() throws Exception {
        return ((Boolean) Emulator.field("introFlag")).booleanValue();
    }

    private static int currentMenu() throws Exception {
        return ((Integer) Emulator.field("currentMenu")).intValue();
    }

    /** The menu cursor once it is at row or after a while. */
    private static int menuCursor(int row) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) Emulator.field("menuCursor")).intValue() != row && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return ((Integer) Emulator.field("menuCursor")).intValue();
    }
}
