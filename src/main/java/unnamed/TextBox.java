package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a w x h box, character by character (the texts are Chinese), with '\n' as a line
 * break. Up and down scroll it a line at a time when it is longer than the box.
 */
public class TextBox {
    public int width;
    public int height;
    public int topLine;
    public Vector lines = new Vector();

    public TextBox(int w, int h) {
        width = w;
        height = h;
    }

    public void setText(String text) {
        Font f = Fonts.font;
        lines = new Vector();
        topLine = 0;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n' || f.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                if (c == '\n') {
                    continue;
                }
            }
            line.append(c);
        }
        lines.addElement(line.toString());
    }

    public int visibleLines() {
        int n = height / Fonts.font.getHeight();
        return n > 0 ? n : 1;
    }

    public void draw(Graphics g, int x, int y, int color) {
        g.setFont(Fonts.font);
        g.setColor(color);
        int end = Math.min(lines.size(), topLine + visibleLines());
        for (int i = topLine; i < end; i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - topLine) * Fonts.font.getHeight(), 20);
        }
    }

    public void scrollUp() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void scrollDown() {
        if (topLine + visibleLines() < lines.size()) {
            topLine++;
        }
    }

    public void update() {
        if (KeyInput.isPressed(1028)) {
            scrollUp();
        } else if (KeyInput.isPressed(2304)) {
            scrollDown();
        }
    }
}
