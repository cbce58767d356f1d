import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The front-end menus on the 240x320 screen without cheats: main menu, options, erase progress,
 * help, about, the quit dialog's back key and the level select's rows. Every test starts and ends
 * on the main menu. The static helpers here are shared by the other Menu, Options and LevelSelect
 * tests.
 */
public final class MenuTest {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void mainMenuMovesWithWrapAndBackOpensQuitDialog() throws Exception {
        toMainMenu(new String[0]);
        assertArrayEquals(new String[] { text(112), text(142), text(124), text(125), text(126) }, rows());
        moveTo(0);
        Emulator.press(UP);
        assertEquals("up from the first row wraps to the last", 4, intField("menuCursor"));
        Emulator.press(DOWN);
        assertEquals("down from the last row wraps to the first", 0, intField("menuCursor"));
        Emulator.press(DOWN);
        assertEquals(1, intField("menuCursor"));
        assertEquals(text(133), Emulator.field("leftMessage"));
        assertEquals(text(136), Emulator.field("messageText"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(8);
        assertEquals(text(120), Emulator.field("boxText"));
        assertEquals(text(137), Emulator.field("leftMessage"));
        assertEquals(text(134), Emulator.field("messageText"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        assertEquals("the main menu keeps its cursor", 1, intField("menuCursor"));
    }

    @Test
    public void optionsEraseProgressDeletesTheProgressStore() throws Exception {
        toMainMenu(new String[0]);
        writeProgress(2);
        select(1);
        waitMenu(3);
        // without cheats the options list holds only the erase row
        assertArrayEquals(new String[] { text(146) }, rows());
        select(0);
        waitMenu(14);
        assertEquals(text(147), Emulator.field("boxText"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(3);
        assertEquals("No keeps the progress", 2, progress());
        select(0);
        waitMenu(14);
        Emulator.press(LEFT_SOFT);
        waitMenu(1);
        assertEquals("the store is gone", -1, progress());
    }

    @Test
    public void helpAndAboutShowTheirTextWithHeaderAndSoftKeyLabel() throws Exception {
        toMainMenu(new String[0]);
        select(2);
        waitMenu(6);
        assertEquals(text(123), Emulator.field("boxText"));
        assertTrue("header shown", ((Boolean) Emulator.field("dialogVisible")).booleanValue());
        assertEquals("", Emulator.field("leftMessage"));
        assertEquals(text(135), Emulator.field("messageText"));
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        select(3);
        waitMenu(5);
        String about = (String) Emulator.field("boxText");
        String[] lines = about.split("\n");
        assertFalse(about, about.indexOf('%') >= 0);
        assertEquals(lines[0].toUpperCase(), lines[0]);
        assertEquals("Version " + Emulator.field("appVersion"), lines[1]);
        assertEquals("1.0.0", Emulator.field("appVersion"));
        assertEquals(text(118), lines[2]);
        assertEquals(text(113), lines[3]);
        assertEquals(text(114), lines[4]);
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
    }

    @Test
    public void playWithProgressOpensLevelSelectUpToProgressPlusOneAtMostSix() throws Exception {
        toMainMenu(new String[0]);
        writeProgress(0);
        select(0);
        waitMenu(9);
        assertArrayEquals(new String[] { text(151), text(152) }, rows());
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        writeProgress(5);
        select(0);
        waitMenu(9);
        assertEquals(6, rows().length);
        assertEquals(text(156), rows()[5]);
        Emulator.press(RIGHT_SOFT);
        waitMenu(1);
        call("deleteStore", new Class[] { int.class }, new Object[] { new Integer(1) });
    }

    /** Starts the game with the English locale and the given JAD lines, and waits for the main menu. */
    static void toMainMenu(String[] properties) throws Exception {
        String[] all = new String[properties.length + 1];
        all[0] = "Glu-Locale: en";
        System.arraycopy(properties, 0, all, 1, properties.length);
        Emulator.start(all);
        long end = System.currentTimeMillis() + 25000;
        while (!(Emulator.gameState() == 6 && intField("currentMenu") == 1 && intField("menuKind") == 1)) {
            assertTrue("main menu not reached, in state " + Emulator.gameState() + " menu " + intField("currentMenu"),
                    System.currentTimeMillis() < end);
            // the splash and the title leave on any key
            if (Emulator.gameState() == 16 || intField("currentMenu") == 16)
                Emulator.press(FIRE);
            else
                Thread.sleep(50);
        }
    }

    /** Moves the cursor down to the row and selects it with fire. */
    static void select(int row) throws Exception {
        moveTo(row);
        Emulator.press(FIRE);
    }

    static void moveTo(int row) throws Exception {
        while (intField("menuCursor") != row)
            Emulator.press(DOWN);
    }

    static void waitMenu(int menu) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (intField("currentMenu") != menu || ((Integer) Emulator.field("pendingMenu")).intValue() != -1) {
            assertTrue("menu " + menu + " not opened, at " + intField("currentMenu"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** The shown menu rows. */
    static String[] rows() throws Exception {
        String[] rows = new String[intField("labelCount")];
        System.arraycopy((String[]) Emulator.field("labels"), 0, rows, 0, rows.length);
        return rows;
    }

    static int intField(String name) throws Exception {
        return ((Integer) Emulator.field(name)).intValue();
    }

    /** The game's string 570360000 + id. */
    static String text(int id) throws Exception {
        return (String) call("readString", new Class[] { int.class }, new Object[] { new Integer(570360000 + id) });
    }

    /** Test setup: the level reached, as the game stores it in record store "cod5.1p_1". */
    static void writeProgress(int level) throws Exception {
        call("writeRecord", new Class[] { int.class, int.class, byte[].class },
                new Object[] { new Integer(1), new Integer(1), new byte[] { (byte) level } });
    }

    static int progress() throws Exception {
        return ((Integer) call("readStateByte", new Class[0], new Object[0])).intValue();
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        synchronized (GameScreen.gameInstance) {
            return method.invoke(null, args);
        }
    }
}
