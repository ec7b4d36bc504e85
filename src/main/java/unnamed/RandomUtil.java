package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Random numbers, images, one-record stores, and texts and numbers drawn with digit strips (ten
 * digits side by side in one image).
 */
public final class RandomUtil {
    private static final Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** A whole number from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * Reads (read true) or writes the one record kept under name. A read gives null when nothing
     * is stored; a write gives the data back.
     */
    public static byte[] record(boolean read, byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, !read);
            try {
                if (read) {
                    return store.getNumRecords() > 0 ? store.getRecord(1) : null;
                }
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                return data;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** The string in color over a one-pixel border of borderColor. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int borderColor) {
        g.setColor(borderColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    private static int digitWidth(Image digits) {
        return digits.getWidth() / 10;
    }

    private static int numberWidth(Image digits, int value, int spacing) {
        return String.valueOf(Math.abs(value)).length() * (digitWidth(digits) + spacing);
    }

    /** Draws the value's digits (its sign is left to the caller) placed by the anchor. */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor, int spacing) {
        String s = String.valueOf(Math.abs(value));
        int dw = digitWidth(digits);
        int h = digits.getHeight();
        int w = numberWidth(digits, value, spacing);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            g.setClip(x, y, dw, h);
            g.drawImage(digits, x - d * dw, y, 20);
            x += dw + spacing;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws year, month and day (two digits each for month and day) with the separator image between. */
    public static void drawDate(Graphics g, Image digits, Image sep, int year, int month, int day, int x, int y, int anchor, int spacing) {
        x = drawPart(g, digits, year, 1, x, y, spacing);
        g.drawImage(sep, x, y, 20);
        x = drawPart(g, digits, month, 2, x + sep.getWidth(), y, spacing);
        g.drawImage(sep, x, y, 20);
        drawPart(g, digits, day, 2, x + sep.getWidth(), y, spacing);
    }

    /** Draws hour and minute as h:mm with the colon image. */
    public static void drawTime(Graphics g, Image digits, Image colon, int hour, int minute, int x, int y, int anchor, int spacing) {
        x = drawPart(g, digits, hour, 2, x, y, spacing);
        g.drawImage(colon, x, y, 20);
        drawPart(g, digits, minute, 2, x + colon.getWidth(), y, spacing);
    }

    /** Draws value/max, the separator image between, placed by the anchor as a whole. */
    public static void drawFraction(Graphics g, Image digits, Image sep, int value, int max, int x, int y, int anchor, int spacing) {
        int w = numberWidth(digits, value, spacing) + sep.getWidth() + numberWidth(digits, max, spacing);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        int top = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
        drawNumber(g, digits, value, x, y, Graphics.LEFT | top, spacing);
        x += numberWidth(digits, value, spacing);
        g.drawImage(sep, x, y, Graphics.LEFT | top);
        drawNumber(g, digits, max, x + sep.getWidth(), y, Graphics.LEFT | top, spacing);
    }

    private static int drawPart(Graphics g, Image digits, int value, int minDigits, int x, int y, int spacing) {
        if (minDigits == 2 && value < 10) {
            drawNumber(g, digits, 0, x, y, 20, spacing);
            x += digitWidth(digits) + spacing;
        }
        drawNumber(g, digits, value, x, y, 20, spacing);
        return x + numberWidth(digits, value, spacing);
    }
}
