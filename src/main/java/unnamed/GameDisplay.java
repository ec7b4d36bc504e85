package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. Its own thread updates and repaints the current screen at a steady
 * frame rate, so screens may block in update() (payment, number entry) while key and command events
 * still arrive on the event thread.
 */
public final class GameDisplay extends Canvas implements Runnable {
    public static final int FRAME_MS = 80;
    public static Navigable current;
    private Thread loop;
    private volatile boolean running;

    public GameDisplay() {
        setFullScreenMode(true);
        current = new MainScene(new MenuScreen(true));
    }

    public static void show(Navigable screen) {
        current = screen;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void pause() {
        running = false;
    }

    /**
     * One frame: takes this frame's keys, updates the current screen, repaints.
     */
    public void step() {
        KeyInput.beginFrame();
        current.update();
        repaint();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            step();
            long left = FRAME_MS - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        current.paint(g);
    }

    protected void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KeyInput.press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.release(keyCode);
    }

    /** A payment screen or Form takes the keys' releases: forget the keys that were down. */
    protected void hideNotify() {
        KeyInput.clear();
    }
}
