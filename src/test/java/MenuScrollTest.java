/*
 * On a screen shortened by a canvas variance of -140, these tests check that the main menu and the
 * help text scroll. The main menu keeps a window of visibleRows rows over its five rows, and the
 * tests follow menuOffset as the cursor moves and wraps. The help text scrolls its wrapped lines
 * one at a time and stops at the last full window. In both cases the test waits for the arrow
 * sprite to be lit at its place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On a screen made short by the JAD's canvas variance, the main menu and the help text hold more
 * rows than fit: they scroll, and the scroll arrows are drawn.
 */
public final class MenuScrollTest {

    @Test
    public void mainMenuScrollsItsWindowAndShowsArrows() throws Exception {
        Emulator.toMainMenu(new String[] { "Glu-Canvas-Variance: -140" });
        // The assertion below proves the variance left room for at least two rows but fewer than
        // all five, so the window must move.
        int visible = Emulator.intField("visibleRows");
        assertTrue("rows " + visible, visible > 1 && visible < 5);
        GameScreen arrow = (GameScreen) Emulator.field("arrowSprite");
        MenuTest.moveTo(0);
        // The top arrow is centred on the 240-pixel-wide screen, with its top at menuTop.
        assertTrue("top arrow", StartTest.awaitLit((240 - arrow.getImageWidth()) / 2, Emulator.intField("menuTop"), arrow.getImageWidth(), arrow.getImageHeight()));
        for (int i = 1; i < 5; i++) {
            Emulator.press(MenuTest.DOWN);
            assertEquals(i, Emulator.intField("menuCursor"));
            // The window moves only once the cursor passes its bottom row. For example, with 3
            // visible rows, cursor 1 and 2 keep offset 0, cursor 3 gives 1 and cursor 4 gives 2.
            assertEquals("window keeps the cursor at its bottom", Math.max(0, i - visible + 1), Emulator.intField("menuOffset"));
        }
        Emulator.press(MenuTest.DOWN);
        assertEquals(0, Emulator.intField("menuCursor"));
        assertEquals(0, Emulator.intField("menuOffset"));
        // Up from row 0 wraps to row 4, and the window jumps so that its bottom row is the last
        // one.
        Emulator.press(MenuTest.UP);
        assertEquals(4, Emulator.intField("menuCursor"));
        assertEquals("the last rows show", 5 - visible, Emulator.intField("menuOffset"));
    }

    @Test
    public void helpTextLongerThanTheBoxScrollsByLines() throws Exception {
        Emulator.toMainMenu(new String[] { "Glu-Canvas-Variance: -140" });
        MenuTest.select(2);
        MenuTest.waitMenu(6);
        // Row 1 of wrappedText is taken as the help text's lines.
        int lines = ((char[][]) Emulator.field("wrappedText"))[1].length;
        int visible = Emulator.intField("visibleLines");
        assertTrue(lines + " lines in " + visible, visible < lines);
        assertEquals(0, Emulator.intField("firstLine"));
        // This loop presses once more than needed to reach the last window. For 10 lines in 4, it
        // makes 7 presses, and firstLine must still stop at 6.
        for (int i = 0; i <= lines - visible; i++)
            Emulator.press(MenuTest.DOWN);
        assertEquals("stops at the last line", lines - visible, Emulator.intField("firstLine"));
        GameScreen arrow = (GameScreen) Emulator.field("arrowSprite");
        // The up arrow sits one arrow height above the y offset of the text box in use.
        int top = ((int[]) Emulator.field("boxOffsetY"))[Emulator.intField("textBox")] - arrow.getImageHeight();
        assertTrue("up arrow", StartTest.awaitLit((240 - arrow.getImageWidth()) / 2, top, arrow.getImageWidth(), arrow.getImageHeight()));
        Emulator.press(MenuTest.UP);
        assertEquals(lines - visible - 1, Emulator.intField("firstLine"));
        Emulator.press(MenuTest.RIGHT_SOFT);
        MenuTest.waitMenu(1);
    }
}
