/*
 * Splits a message into runs of one colour each, reveals it one character per update call, and
 * draws the revealed part centred on a 240 by 320 screen inside a PanelBox. The constructor fills
 * the parallel parts and colors vectors that render walks in step, and update raises the shown
 * count that render uses to cut the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A one-box message in the middle of the screen. "/C[rrggbb]" switches the colour of the text
 * after it. The text appears a character a frame; finished is set once all of it has shown for
 * about a second.
 */
public final class MessageBox {
    public boolean finished;
    private Vector parts = new Vector();
    private Vector colors = new Vector();
    /**
     * Characters in all parts together; the colour markers are not counted.
     */
    private int length;
    /**
     * Characters revealed so far; it keeps rising past length to time the pause.
     */
    private int shown;
    private int width;
    private int height;

    public MessageBox(String text, int w, int h) {
        width = w;
        height = h;
        int color = 16777215;
        int i = 0;
        // Each pass keeps the text up to the next marker in the current colour, then reads the hex
        // digits after "/C[" as the new colour and resumes after the "]": "a/C[FF0000]b" gives "a"
        // in white and "b" in red.
        while (i < text.length()) {
            int mark = text.indexOf("/C[", i);
            int end = mark < 0 ? text.length() : mark;
            if (end > i) {
                add(text.substring(i, end), color);
            }
            if (mark < 0) {
                break;
            }
            int close = text.indexOf(']', mark);
            color = Integer.parseInt(text.substring(mark + 3, close), 16);
            i = close + 1;
        }
    }

    private void add(String s, int color) {
        colors.addElement(new Integer(color));
        parts.addElement(s);
        length += s.length();
    }

    public void update() {
        // The extra 1000 / FRAME_MS frames are the pause after the last character; with 5
        // characters and 50 ms frames, calls 1 to 25 raise shown and call 26 sets finished.
        if (shown < length + 1000 / GameDisplay.FRAME_MS) {
            shown++;
        } else {
            finished = true;
        }
    }

    public void render(Graphics g) {
        int w = Math.max(width, 0);
        int textW = 0;
        for (int i = 0; i < parts.size(); i++) {
            textW += Fonts.font.stringWidth((String) parts.elementAt(i));
        }
        // The box widens to the text plus a 5 px margin on each side.
        if (textW + 10 > w) {
            w = textW + 10;
        }
        int h = Math.max(height, Fonts.font.getHeight() + 6);
        int x = 120 - w / 2;
        int y = 160 - h / 2;
        PanelBox.draw(g, x, y, w, h);
        g.setFont(Fonts.font);
        int left = shown;
        int tx = 120 - textW / 2;
        // left is the character budget: each part is cut to what remains, so a half-revealed
        // message still keeps its colours.
        for (int i = 0; i < parts.size() && left > 0; i++) {
            String s = (String) parts.elementAt(i);
            if (s.length() > left) {
                s = s.substring(0, left);
            }
            left -= s.length();
            g.setColor(((Integer) colors.elementAt(i)).intValue());
            g.drawString(s, tx, y + (h - Fonts.font.getHeight()) / 2, 20);
            tx += Fonts.font.stringWidth(s);
        }
    }
}
