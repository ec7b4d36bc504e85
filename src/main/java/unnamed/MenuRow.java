package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One row of a ScrollMenu: a cell per column holding a String, an Image, or an Integer drawn
 * with a digit image (or as text when the row has no digit image for it).
 */
public final class MenuRow {
    public Object[] cells;
    public Image[] digits;
    public Font font = Fonts.font;

    public MenuRow(int columns) {
        cells = new Object[columns];
        digits = new Image[columns];
    }

    public MenuRow(Font font) {
        this(2);
        this.font = font;
    }

    public void set(int column, Object value) {
        set(column, value, null);
    }

    public void set(int column, Object value, Image digitImage) {
        if (column >= cells.length) {
            Object[] c = new Object[column + 1];
            Image[] d = new Image[column + 1];
            System.arraycopy(cells, 0, c, 0, cells.length);
            System.arraycopy(digits, 0, d, 0, digits.length);
            cells = c;
            digits = d;
        }
        cells[column] = value;
        digits[column] = digitImage;
    }
}
