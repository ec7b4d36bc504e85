package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the display can show: init() once before it is first shown, then update() and
 * paint() every frame on the display's game-loop thread.
 */
public interface Navigable {
    void paint(Graphics g);

    void update();

    void init();
}
