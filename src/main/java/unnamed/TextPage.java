package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A UTF-8 text resource shown a page of w x h at a time; up/left and down/right turn the pages.
 */
public final class TextPage extends TextBox {
    public TextPage(int w, int h, String resource) {
        super(w, h);
        try {
            setText(new String(ImageUtil.readAll(resource), "UTF-8"));
        } catch (IOException e) {
            setText("");
        }
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, 16777215);
        int pages = (lines.size() + visibleLines() - 1) / visibleLines();
        g.drawString((topLine / visibleLines() + 1) + "/" + pages, x + width, y + height, 40);
    }

    public void update() {
        if (KeyInput.isPressed(1028 | 4112) && topLine > 0) {
            topLine -= visibleLines();
        } else if (KeyInput.isPressed(2304 | 8256) && topLine + visibleLines() < lines.size()) {
            topLine += visibleLines();
        }
    }
}
