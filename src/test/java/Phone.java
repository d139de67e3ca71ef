import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Brings MicroEmulator's phone up inside the test JVM, with no display, and plays a GameScreen
 * through its keys and paint.
 */
final class Phone {
    /**
     * The negative codes are the game keys the default device sends. 48 and 53 are MIDP's KEY_NUM0
     * and KEY_NUM5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, ZERO = 48, FIVE = 53;

    private static boolean started;
    private static Graphics graphics;

    /**
     * Runs once per JVM, so every test and every new midlet shares this emulator and its record
     * stores.
     */
    static synchronized void start() {
        if (started) return;
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() {
                // There is no display component, so nothing is shown.
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // ClassLoader names take no leading slash, unlike MIDP resource paths.
                return Phone.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // "--rms memory" keeps record stores in memory: nothing is written to disk, and a save
        // lasts until the JVM ends.
        new Common(context).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // An off-screen 240×320 target for every paint.
        graphics = Image.createImage(240, 320).getGraphics();
        started = true;
    }

    /** The GameScreen of a new RPGMidlet, which becomes the phone's current MIDlet. */
    static GameScreen screen() {
        start();
        // Seeded before the midlet is built, so random rolls repeat from run to run.
        GameCore.random = new Random(7);
        try {
            Field canvas = RPGMidlet.class.getDeclaredField("gameCanvas");
            canvas.setAccessible(true);
            return (GameScreen) canvas.get(new RPGMidlet());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void paint(GameScreen screen, int frames) {
        for (int i = 0; i < frames; i++) screen.paint(graphics);
    }

    /** Paints until the condition holds, at most 3000 frames. */
    static void paintUntil(GameScreen screen, BooleanSupplier done) {
        // Capped at 3000 frames. The failure names the state and battle state.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) screen.paint(graphics);
        if (!done.getAsBoolean()) throw new AssertionError("state " + screen.game.state + "/" + screen.game.battleState);
    }

    /** Presses each key and paints a frame after it. */
    static void press(GameScreen screen, int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            // Each key gets a frame before the next one.
            screen.paint(graphics);
        }
    }

    /** Holds a key for some frames, then lets it go. */
    static void hold(GameScreen screen, int key, int frames) {
        screen.keyPressed(key);
        paint(screen, frames);
        screen.keyReleased(key);
        // The release also gets a frame.
        screen.paint(graphics);
    }

    /** From the splash to the title menu, open and idle. */
    static GameScreen title() {
        GameScreen screen = screen();
        // 52 frames reach the sound prompt, and 40 more after FIRE open the title menu.
        paint(screen, 52);
        press(screen, FIRE);
        paint(screen, 40);
        return screen;
    }

    /** A new game from the title, the opening story skipped, on map 1. */
    static GameScreen newGame() {
        GameScreen screen = title();
        // The first FIRE starts a new game and the second skips the opening story.
        press(screen, FIRE, FIRE);
        return screen;
    }
}
