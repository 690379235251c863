import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: the phone. Starts the Escape MIDlet in MicroEmulator, headless, with the start
 * command's arguments (one per test JVM), keeps what each thread prints, and drives LevelCanvas
 * as GameCanvas's loop does: update, then paint.
 */
final class Phone {

    static final String[] START = {"--resizableDevice", "96", "65", "--appclassloader", "system", "Escape"};

    static Escape midlet;
    static GameCanvas game;
    /** What was printed: each line and the thread that printed it. */
    private static final List<Object[]> printed = new ArrayList<>();
    private static Image levelScreen;
    private static Graphics levelGraphics;

    private Phone() {
    }

    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        System.setOut(new PrintStream(new LineCapture(System.out), true));
        Headless.main(START);
        waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (Escape) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        levelScreen = Image.createImage(96, 65);
        levelGraphics = levelScreen.getGraphics();
    }

    /** Starts the game and presses a key on the level-1 preview, which leaves level 1 at PRESS KEY. */
    static void startLevelOne() {
        start();
        waitFor("the level-1 preview", () -> game.state == GameCanvas.STATE_SPLASH);
        press(Canvas.FIRE);
        waitFor("level 1 at PRESS KEY",
                () -> ((LevelCanvas) get(game, "level")).m_state == LevelCanvas.STATE_READY);
    }

    /** Presses a soft key in play and waits for the pause menu to show. */
    static MenuScreen openMenu(int softKey) {
        MenuScreen menu = (MenuScreen) get(game, "gameMenu");
        game.keyPressed(softKey);
        Assert.assertEquals(GameCanvas.STATE_MENU, game.state);
        waitFor("the pause menu", () -> menu.state == MenuScreen.STATE_PAUSE_MENU);
        return menu;
    }

    static void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The "Sound:" lines that the stand-in printed on the test's own thread, or on the others. */
    static List<String> sounds(boolean thisThread) {
        List<String> lines = new ArrayList<>();
        synchronized (printed) {
            for (Object[] p : printed) {
                if ((p[0] == Thread.currentThread()) == thisThread && ((String) p[1]).startsWith("Sound:")) {
                    lines.add((String) p[1]);
                }
            }
        }
        return lines;
    }

    static void forgetPrinted() {
        synchronized (printed) {
            printed.clear();
        }
    }

    /** The clip line for a SoundPlayer index: the placeholder clips are 10 + index bytes long. */
    static String clip(int index) {
        return "Sound: clip of " + (10 + index) + " bytes";
    }

    // ---- LevelCanvas, driven as the game loop drives it

    static LevelCanvas newLevel(SoundPlayer sounds) throws Exception {
        start();
        return new LevelCanvas(96, 65, sounds);
    }

    static void tick(LevelCanvas level) {
        level.update();
        level.paint(levelGraphics);
    }

    /** Ticks until the condition holds, pressing a key at each PRESS KEY; fails past the limit. */
    static void playUntil(LevelCanvas level, int maxTicks, BooleanSupplier condition) {
        for (int t = 0; t < maxTicks; t++) {
            if (condition.getAsBoolean()) {
                return;
            }
            if (level.m_state == LevelCanvas.STATE_READY) {
                key(level, 0);
            }
            tick(level);
        }
        Assert.fail("condition not reached in " + maxTicks + " ticks, state " + level.m_state);
    }

    static void key(LevelCanvas level, int gameAction) {
        level.onKey(gameAction);
        level.paint(levelGraphics);
    }

    /** The RGB of a pixel of the phone's screen, as the player sees it. */
    static int screen(int x, int y) {
        return rgb(((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage(), x, y);
    }

    static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The RGB of a pixel of the screen that LevelCanvas paints on. */
    static int pixel(int x, int y) {
        return rgb(levelScreen, x, y);
    }

    // ---- private state that the tests read or set

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Passes output on and keeps each whole line with the thread that printed it. */
    private static final class LineCapture extends OutputStream {
        private final PrintStream next;
        private final ThreadLocal<StringBuilder> line = ThreadLocal.withInitial(StringBuilder::new);

        LineCapture(PrintStream next) {
            this.next = next;
        }

        @Override
        public void write(int b) {
            next.write(b);
            if (b == '\n') {
                synchronized (printed) {
                    printed.add(new Object[]{Thread.currentThread(), line.get().toString()});
                }
                line.get().setLength(0);
            } else if (b != '\r') {
                line.get().append((char) b);
            }
        }
    }
}
