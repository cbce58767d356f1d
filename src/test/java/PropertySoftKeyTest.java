/*
 * Launches with custom soft and back key codes and the soft keys reversed. In play, -21 pauses,
 * -22 then resumes, and the back key pauses again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Soft and back key codes from Glu-Left-Key-Code, Glu-Right-Key-Code and Glu-Back-Key-Code, with
 * the sides swapped by Glu-Softkey-Reverse.
 */
public final class PropertySoftKeyTest {

    @Test
    public void keyCodesFromPropertiesWithSidesSwapped() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en", "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22",
                "Glu-Back-Key-Code: -11", "Glu-Softkey-Reverse: true" });
        Emulator.toPlay();
        // Because the sides are reversed, the code set as the left key pauses play. In the pause
        // menu, the code set as the right key then selects Resume.
        Emulator.press(-21);
        Emulator.waitFor(8, -1);
        assertEquals("the left key pauses", 2, Emulator.intField("currentMenu"));
        Emulator.press(-22);
        Emulator.waitFor(102, -1);
        assertFalse("the right key selects Resume", ((Boolean) Emulator.field("menuActive")).booleanValue());
        Emulator.press(-11);
        Emulator.waitFor(8, -1);
    }
}
