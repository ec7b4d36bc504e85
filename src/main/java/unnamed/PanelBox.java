package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed mid-blue box behind texts and menus.
 */
public final class PanelBox {
    public static void draw(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x5070B0);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0C0FF);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x405080);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
