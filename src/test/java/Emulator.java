import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the MIDlet suite once per test run in MicroEmulator's headless host, on the 240x320
 * device with the JAD's properties, and reads what the game shows.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws Exception {
        start(new String[0]);
    }

    /**
     * Starts the suite with the built JAD's properties, each "Key: value" given here replacing the
     * JAD line of the same key or added to it.
     */
    static synchronized void start(String[] properties) throws Exception {
        if (started)
            return;
        started = true;
        StringBuffer jad = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader("target/game.jad"));
        for (String line; (line = in.readLine()) != null;) {
            boolean replaced = false;
            for (int i = 0; i < properties.length; i++)
                replaced |= line.startsWith(properties[i].substring(0, properties[i].indexOf(':') + 1));
            if (!replaced)
                jad.append(line).append('\n');
        }
        in.close();
        for (int i = 0; i < properties.length; i++)
            jad.append(properties[i]).append('\n');
        FileWriter out = new FileWriter("target/test.jad");
        out.write(jad.toString());
        out.close();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--device", "device/device.xml", "--propertiesjad", "target/test.jad", "Game_CoD5_1P" });
    }

    /** A private static field of GameScreen. */
    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int gameState() throws Exception {
        return ((Integer) field("gameState")).intValue();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = (GameCanvas) current();
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** True once the headless display holds a frame that is not a single colour. */
    static boolean painted() {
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
