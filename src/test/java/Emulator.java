import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the MIDlet suite once per test run in MicroEmulator's headless host, on the 240x320
 * device with the JAD's properties, reads what the game shows and takes it to the main menu or
 * to play.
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

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static int gameState() throws Exception {
        return intField("gameState");
    }

    /** Calls a private static GameScreen method while the game loop is held off. */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        synchronized (GameScreen.gameInstance) {
            return method.invoke(null, args);
        }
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

    /** Starts the game with the English locale and the given JAD lines, and waits for the main menu. */
    static void toMainMenu(String[] properties) throws Exception {
        String[] all = new String[properties.length + 1];
        all[0] = "Glu-Locale: en";
        System.arraycopy(properties, 0, all, 1, properties.length);
        start(all);
        long end = System.currentTimeMillis() + 25000;
        while (!(gameState() == 6 && intField("currentMenu") == 1 && intField("menuKind") == 1)) {
            assertTrue("main menu not reached, in state " + gameState() + " menu " + intField("currentMenu"),
                    System.currentTimeMillis() < end);
            // the splash and the title leave on any key
            if (gameState() == 16 || intField("currentMenu") == 16)
                press('5');
            else
                Thread.sleep(50);
        }
    }

    /** Presses '5' through the front end and the intro text, or back out of the pause menus, until play runs. */
    static void toPlay() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!(current() instanceof GameCanvas))
            Thread.sleep(50);
        while ((gameState() != 102 || intro()) && System.currentTimeMillis() < end) {
            press(gameState() == 8 ? -7 : '5');
            Thread.sleep(200);
        }
        assertEquals(102, gameState());
        assertFalse(intro());
    }

    /** Holds the key down while play runs (state 102), or until the deadline, then lets it go. */
    static void walkWhilePlaying(int key, long end) throws Exception {
        GameCanvas canvas = (GameCanvas) current();
        canvas.keyPressed(key);
        while (gameState() == 102 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        canvas.keyReleased(key);
    }

    static boolean intro() throws Exception {
        return ((Boolean) field("introFlag")).booleanValue();
    }

    /** Waits for the state and, unless -1, the menu. */
    static void waitFor(int state, int menu) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((gameState() != state || menu != -1 && intField("currentMenu") != menu)
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(state, gameState());
        if (menu != -1)
            assertEquals(menu, intField("currentMenu"));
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
