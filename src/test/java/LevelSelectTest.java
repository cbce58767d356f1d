import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level select lists the levels up to the saved progress plus one; row k starts level k. */
public final class LevelSelectTest {

    @Test
    public void rowStartsItsLevel() throws Exception {
        MenuTest.toMainMenu(new String[0]);
        MenuTest.writeProgress(1);
        MenuTest.select(0);
        MenuTest.waitMenu(9);
        assertArrayEquals(new String[] { MenuTest.text(151), MenuTest.text(152), MenuTest.text(153) }, MenuTest.rows());
        MenuTest.moveTo(2);
        assertEquals(7, MenuPlayTest.pressUntilLevelStart(MenuTest.FIRE));
        assertEquals(2, MenuTest.intField("linkIndex"));
    }
}
