package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Soft-key labels: left text over the left soft key, right text over the right one.
 */
public final class ButtonBar {
    public static void draw(Graphics g, String left, String right, int color) {
        draw(g, left, right, color, 2, 318, 238, 318, 36, 40);
    }

    public static void draw(Graphics g, String left, String right, int color, int leftX, int leftY,
            int rightX, int rightY, int leftAnchor, int rightAnchor) {
        g.setFont(Fonts.font);
        g.setColor(color);
        g.drawString(left, leftX, leftY, leftAnchor);
        g.drawString(right, rightX, rightY, rightAnchor);
    }
}
