package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a loading text for one frame, runs the wrapped screen's init() once, then hands the display
 * to that screen.
 */
public final class MainScene implements Navigable {
    private final Navigable next;
    private boolean painted;

    public MainScene(Navigable next) {
        this.next = next;
    }

    public void init() {
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Fonts.font);
        g.setColor(16777215);
        g.drawString("\u6B63\u5728\u8F7D\u5165...", 120, 150, 17);
        painted = true;
    }

    public void update() {
        if (!painted) {
            return;
        }
        next.init();
        KeyInput.clear();
        GameDisplay.show(next);
    }
}
