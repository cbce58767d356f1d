import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * With Glu-Ignore-Notify on, losing focus and turning to landscape leave the loop running; the
 * Glu-Idle-Threshold still pauses play after a longer frame gap.
 */
public final class PropertyNotifyTest {

    @Test
    public void ignoredNotifyKeepsPlayingAndIdleGapPauses() throws Exception {
        Emulator.start(new String[] { "Glu-Locale: en", "Glu-Ignore-Notify: true", "Glu-Idle-Threshold: 1000" });
        Emulator.toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.hideNotify();
        canvas.sizeChanged(320, 240);
        Object time = Emulator.field("elapsedTime");
        Thread.sleep(600);
        assertFalse("the loop runs on", time.equals(Emulator.field("elapsedTime")));
        assertEquals(102, Emulator.gameState());
        canvas.sizeChanged(240, 320);
        canvas.showNotify();
        // A frame held up past the threshold pauses.
        synchronized (GameScreen.gameInstance) {
            Thread.sleep(1500);
        }
        Emulator.waitFor(8, 2);
    }
}
