/*
 * Runs the game in MicroEmulator's headless host inside this JVM and gives the tests reflective
 * access to it. start launches the host with the game's class directory, polls until the host
 * reports the current MIDlet, and keeps that MIDlet's class loader. field, get, num, set and call
 * load classes by name through that loader, so they reach the statics the running game uses rather
 * than copies loaded by the test's own loader. frames counts the game's paintCount, and press and
 * the tests pace themselves by it. start must run before any other helper, since they all use
 * midlet or loader.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game in MicroEmulator's headless host, in this JVM, and reaches the
 * game's statics through the MIDlet's own class loader. Keys go in through the host's display,
 * as a user's would.
 */
final class Phone
{
    /**
     * MIDP game-action key codes are negative; these are the values passed to keyPressed and
     * keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MIDlet midlet;
    static ClassLoader loader;

    static void start(final String... rms) throws Exception
    {
        final String classes = new File(System.getProperty("game.classes", "target/classes")).getAbsolutePath();
        // The first argument chooses the record store, "memory" when none is given; the device is
        // a resizable 320 by 240 screen, and the last argument is the MIDlet class to run.
        final String[] args = { "--rms", rms.length > 0 ? rms[0] : "memory", "--resizableDevice", "320", "240", "--appclasspath", classes, "GloftRIOE" };
        // Cleared so the loop below polls at least once for the newly started MIDlet.
        midlet = null;
        Headless.main(args);
        // Polls up to 200 times 50 ms, 10 seconds; if no MIDlet appears, midlet stays null and the
        // next line throws NullPointerException.
        for (int i = 0; i < 200 && midlet == null; ++i)
        {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        loader = midlet.getClass().getClassLoader();
    }

    static Field field(final String cls, final String name) throws Exception
    {
        // getDeclaredField finds only fields declared on that very class, and setAccessible opens
        // private ones.
        final Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(final String cls, final String name) throws Exception
    {
        // The null receiver means only static fields can be read.
        return field(cls, name).get(null);
    }

    static int num(final String cls, final String name) throws Exception
    {
        // Going through Number lets byte, short and int statics all be read as int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(final String cls, final String name, final Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    static Object call(final String cls, final String name, final Class<?>[] types, final Object... args) throws Exception
    {
        final Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Static methods only; an exception thrown inside arrives wrapped in
        // InvocationTargetException.
        return m.invoke(null, args);
    }

    // Waits until GameCanvas' static reaches the value, for at most the given milliseconds.
    static boolean waitFor(final String name, final int value, final int millis) throws Exception
    {
        // Checks every 20 ms, and once more after the loop, so a value reached during the last
        // sleep still counts.
        for (int t = 0; t < millis; t += 20)
        {
            if (num("GameCanvas", name) == value)
            {
                return true;
            }
            Thread.sleep(20);
        }
        return num("GameCanvas", name) == value;
    }

    static void frames(final int count) throws Exception
    {
        final int start = num("GameCanvas", "paintCount");
        // There is no time limit: if the game stops painting, this loop never ends.
        while (num("GameCanvas", "paintCount") < start + count)
        {
            Thread.sleep(10);
        }
    }

    // A press and a release, a few frames apart, as a user's key tap.
    static void press(final int key) throws Exception
    {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        // Two painted frames after each half let the game's loop see the key held and then
        // released.
        frames(2);
        display.keyReleased(key);
        frames(2);
    }

    // What the phone's display shows.
    static BufferedImage screen()
    {
        // The casts hold only for MicroEmulator's J2SE device display.
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static void screenshot(final String file) throws Exception
    {
        ImageIO.write(screen(), "png", new File(file));
    }
}
