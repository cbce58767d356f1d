/*
 * Drives the front-end menus through key presses and reads the game's fields to check rows,
 * cursor, soft-key labels and box text. Each test opens a menu, waits for it with waitMenu, and
 * backs out to menu 1, so the next test finds the main menu again. select, moveTo, waitMenu and
 * rows are package-level helpers built on Emulator's field reads. Menu numbers are the game's
 * currentMenu values: 1 main, 3 options, 5 about, 6 help, 8 quit dialog, 9 level select and 14
 * erase confirmation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The front-end menus on the 240x320 screen without cheats: main menu, options, erase progress,
 * help, about, the quit dialog's back key and the level select's rows. Every test starts and ends
 * on the main menu. The static helpers here are shared by the other Menu, Options and LevelSelect
 * tests.
 */
public final class MenuTest {
    /**
     * FIRE, UP and DOWN are the MIDP key codes of keys 5, 2 and 8. The soft keys are the negative
     * codes the game reads.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void mainMenuMovesWithWrapAndBackOpensQuitDialog() throws Exception {
        Emulator.toMainMenu(new String[0]);
        assertArrayEquals(new String[] { Emulator.text(112), Emulator.text(142), Emulator.text(124), Emulator.text(125),
                Emulator.text(126) }, rows());
        moveTo(0);
        Emulator.press(UP);
        assertEquals("up from the first row wraps to the last", 4, Emulator.intField("menuCursor"));
        Emulator.press(DOWN);
        assertEquals("down from the last row wraps to the first", 0, Emulator.intField("menuCursor"));
        Emulator.press(DOWN);
        assertEquals(1, Emulator.intField("menuCursor"));
        assertEquals(Emulator.text(133), Emulator.field("leftMessage"));
        assertEquals(Emulator.text(136), Emulator.field("rightMessage"));
        Emulator.press(RIGHT_SOFT);
        // The right soft key on the main menu opens the quit dialog, and in the dialog its labels
        // are swapped with those of the menu.
        waitMenu(8);
        assertEquals(Emulator.text(120), Emulator.field("boxText"));
        assertEquals(Emulator.text(137), Emulator.field("leftMessage"));
        assertEquals(Emulator.text(134), Emulator.field("rightMessage"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        // Backing out of the dialog keeps the cursor on row 1, where it was left.
        assertEquals("the main menu keeps its cursor", 1, Emulator.intField("menuCursor"));
    }

    @Test
    public void optionsEraseProgressDeletesTheProgressStore() throws Exception {
        Emulator.toMainMenu(new String[0]);
        Emulator.writeProgress(2);
        select(1);
        waitMenu(3);
        // without cheats the options list holds only the erase row
        assertArrayEquals(new String[] { Emulator.text(146) }, rows());
        select(0);
        // Menu 14 is the erase confirmation. Its right soft key answers No and goes back to
        // options, while the left answers yes and leaves for the main menu.
        waitMenu(14);
        assertEquals(Emulator.text(147), Emulator.field("boxText"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(3);
        assertEquals("No keeps the progress", 2, Emulator.progress());
        select(0);
        waitMenu(14);
        Emulator.press(LEFT_SOFT);
        waitMenu(1);
        // A progress of -1 is what Emulator reports once the progress store is gone.
        assertEquals("the store is gone", -1, Emulator.progress());
    }

    @Test
    public void helpAndAboutShowTheirTextWithHeaderAndSoftKeyLabel() throws Exception {
        Emulator.toMainMenu(new String[0]);
        select(2);
        waitMenu(6);
        assertEquals(Emulator.text(123), Emulator.field("boxText"));
        assertTrue("header shown", ((Boolean) Emulator.field("headerVisible")).booleanValue());
        assertEquals("", Emulator.field("leftMessage"));
        assertEquals(Emulator.text(135), Emulator.field("rightMessage"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        select(3);
        waitMenu(5);
        String about = (String) Emulator.field("boxText");
        // The about box is built from a template. Each placeholder must be filled, so no '%' may
        // remain, and the title line comes out in upper case.
        String[] lines = about.split("\n");
        assertFalse(about, about.indexOf('%') >= 0);
        assertEquals(lines[0].toUpperCase(), lines[0]);
        assertEquals("Version " + Emulator.field("appVersion"), lines[1]);
        assertEquals("1.0.0", Emulator.field("appVersion"));
        assertEquals(Emulator.text(118), lines[2]);
        assertEquals(Emulator.text(113), lines[3]);
        assertEquals(Emulator.text(114), lines[4]);
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
    }

    @Test
    public void playWithProgressOpensLevelSelectUpToProgressPlusOneAtMostSix() throws Exception {
        Emulator.toMainMenu(new String[0]);
        Emulator.writeProgress(0);
        select(0);
        waitMenu(9);
        // Progress 0 shows two rows. Progress 5 shows six rows, the cap.
        assertArrayEquals(new String[] { Emulator.text(151), Emulator.text(152) }, rows());
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        Emulator.writeProgress(5);
        select(0);
        waitMenu(9);
        assertEquals(6, rows().length);
        assertEquals(Emulator.text(156), rows()[5]);
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        // The game's own deleteStore is called with index 1 to remove what the progress writes
        // above left behind.
        Emulator.call("deleteStore", new Class[] { int.class }, new Object[] { new Integer(1) });
    }

    /** Moves the cursor down to the row and selects it with fire. */
    static void select(int row) throws Exception {
        moveTo(row);
        Emulator.press(FIRE);
    }

    /**
     * This helper only presses down and relies on the wrap to reach rows above the cursor. A row
     * number the menu lacks keeps it looping.
     */
    static void moveTo(int row) throws Exception {
        while (Emulator.intField("menuCursor") != row)
            Emulator.press(DOWN);
    }

    /**
     * This helper polls every 20 ms until currentMenu is the wanted menu and no pendingMenu is
     * queued, failing the test after 5 seconds. It then waits 200 ms more before returning.
     */
    static void waitMenu(int menu) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.intField("currentMenu") != menu || Emulator.intField("pendingMenu") != -1) {
            assertTrue("menu " + menu + " not opened, at " + Emulator.intField("currentMenu"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** The shown menu rows. */
    static String[] rows() throws Exception {
        // labels can be longer than the menu, so only the first labelCount entries are copied.
        String[] rows = new String[Emulator.intField("labelCount")];
        System.arraycopy((String[]) Emulator.field("labels"), 0, rows, 0, rows.length);
        return rows;
    }
}
