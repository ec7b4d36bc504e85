package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in headless MicroEmulator (record stores in memory), stops
 * the display's own loop, and lets a test run frames and press keys itself.
 */
public final class Emulator {
    public static Image screen;

    public static synchronized void boot() throws InterruptedException {
        if (screen != null) {
            return;
        }
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
            "--appclassloader", "system", "cn.com.garrevel.GameMIDlet"});
        for (int i = 0; i < 100 && GameMIDlet.canvas == null; i++) {
            Thread.sleep(50);
        }
        GameMIDlet.canvas.pause();
        Thread.sleep(300);
        screen = Image.createImage(240, 320);
    }

    /** One update and one paint of the current screen. */
    public static void frame() {
        GameMIDlet.canvas.step();
        GameDisplay.current.paint(screen.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key (a MIDP key code) over two frames. */
    public static void press(int keyCode) {
        KeyInput.press(keyCode);
        frame();
        KeyInput.release(keyCode);
        frame();
    }

    /** Runs frames until the current screen is of the class; false after max frames. */
    public static boolean until(Class screenClass, int max) {
        for (int i = 0; i < max; i++) {
            if (screenClass.isInstance(GameDisplay.current)) {
                return true;
            }
            frame();
        }
        return screenClass.isInstance(GameDisplay.current);
    }
}
