import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the MIDlet suite in MicroEmulator's headless host, on the 240x320 device, and checks that
 * the game loop ran and its first frame was painted.
 */
public final class GameStartTest {

    @Test
    public void startsLoopAndPaintsFirstFrame() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--device", "device/device.xml", "--propertiesjad", "target/game.jad", "Game_CoD5_1P" });
        Field state = GameScreen.class.getDeclaredField("gameState");
        state.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while ((state.getInt(null) < 2 || !painted()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertTrue(current instanceof GameCanvas);
        assertEquals(240, current.getWidth());
        assertEquals(320, current.getHeight());
        assertTrue("the loop left state 1", state.getInt(null) >= 2);
        assertTrue("no frame was painted", painted());
    }

    /** True once the headless display holds a frame that is not a single colour. */
    private static boolean painted() {
        if (DeviceImpl.getEmulatorContext() == null)
            return false;
        MutableImage frame = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        if (frame == null)
            return false;
        int[] pixels = new int[240 * 320];
        frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 1; i < pixels.length; i++)
            if (pixels[i] != pixels[0])
                return true;
        return false;
    }
}
