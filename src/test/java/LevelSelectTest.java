import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level select lists the levels up to the saved progress plus one; row k starts level k. */
public final class LevelSelectTest {

    @Test
    public void rowStartsItsLevel() throws Exception {
        Emulator.toMainMenu(new String[0]);
        Emulator.writeProgress(1);
        MenuTest.select(0);
        MenuTest.waitMenu(9);
        assertArrayEquals(new String[] { Emulator.text(151), Emulator.text(152), Emulator.text(153) }, MenuTest.rows());
        MenuTest.moveTo(2);
        assertEquals(7, MenuPlayTest.pressUntilLevelStart(MenuTest.FIRE));
        assertEquals(2, Emulator.intField("levelIndex"));
    }
}
