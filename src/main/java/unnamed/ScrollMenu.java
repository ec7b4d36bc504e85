/*
 * Keeps a list of MenuRows and a selection that wraps at both ends, moving topIndex so the
 * selected row stays inside a window of height / rowHeight rows. render paints the selection bar
 * through paintFrame and then each visible row through paintRow in white; both are public, so a
 * caller can use them apart to colour rows itself. columnWidths and anchors are read per column
 * alongside columnTypes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of MenuRows in a w x h window that scrolls with the selection. Column types: 0 text,
 * 1 image, 2 number; each column has a width and an anchor (36 bottom-left, 40 bottom-right).
 */
public final class ScrollMenu {
    public Font font = Fonts.font;
    public int width;
    public int height;
    public int rowHeight = 20;
    public int[] columnTypes = {0};
    public int[] columnWidths;
    public int[] anchors = {36};
    public int selectedIndex;
    public int topIndex;
    private Vector rows = new Vector();

    public ScrollMenu(int w, int h) {
        width = w;
        height = h;
        columnWidths = new int[]{w};
    }

    public ScrollMenu(int w, int h, int rowHeight, int[] columnTypes, int[] columnWidths, int[] anchors) {
        this(w, h);
        this.rowHeight = rowHeight;
        this.columnTypes = columnTypes;
        this.columnWidths = columnWidths;
        this.anchors = anchors;
    }

    public void setRowHeight(int h) {
        rowHeight = h;
    }

    public void setColumnTypes(int[] types) {
        columnTypes = types;
    }

    public void setColumnWidths(int[] widths) {
        columnWidths = widths;
    }

    public void addRow(MenuRow row) {
        rows.addElement(row);
    }

    public MenuRow getRow(int i) {
        return (MenuRow) rows.elementAt(i);
    }

    private int visibleRows() {
        // At least one, so a window shorter than a row still shows the selection; height 100 with
        // rowHeight 20 gives 5.
        return Math.max(1, height / rowHeight);
    }

    public void moveUp() {
        if (rows.size() == 0) {
            return;
        }
        // Up from the first row wraps to the last.
        selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : rows.size() - 1;
        follow();
    }

    public void moveDown() {
        if (rows.size() == 0) {
            return;
        }
        selectedIndex = selectedIndex < rows.size() - 1 ? selectedIndex + 1 : 0;
        follow();
    }

    private void follow() {
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + visibleRows()) {
            // With 5 visible rows and topIndex 0, selecting row 5 sets topIndex to 1.
            topIndex = selectedIndex - visibleRows() + 1;
        }
    }

    public void reset() {
        selectedIndex = 0;
        topIndex = 0;
    }

    /**
     * Draws the selection bar and returns how many rows show from topIndex.
     */
    public int paintFrame(Graphics g, int x, int y) {
        // Fewer than a full window once the list runs out; with no rows and topIndex 0 it is 0.
        int n = Math.min(visibleRows(), rows.size() - topIndex);
        if (rows.size() > 0) {
            g.setColor(13158);
            // Placed relative to topIndex; follow keeps the selection within the window.
            g.fillRect(x, y + (selectedIndex - topIndex) * rowHeight, width, rowHeight);
        }
        return n;
    }

    /**
     * Draws one row's cells from x, y; text takes the current colour.
     */
    public void paintRow(Graphics g, MenuRow row, int x, int y) {
        int cx = x;
        g.setFont(row.font);
        // Stops at the shorter of the cells and columnTypes, and columnWidths and anchors are read
        // at the same index, so they need as many entries.
        for (int i = 0; i < row.cells.length && i < columnTypes.length; i++) {
            int w = columnWidths[i];
            int anchor = anchors[i];
            // Right-anchored cells are placed from the column's right edge, others from its left.
            int ax = (anchor & Graphics.RIGHT) != 0 ? cx + w : cx;
            // 2 px above the row's bottom, where the bottom anchors put the baseline.
            int ay = y + rowHeight - 2;
            Object cell = row.cells[i];
            if (cell instanceof Image) {
                g.drawImage((Image) cell, ax, ay, anchor);
            } else if (cell instanceof Integer && row.digits[i] != null) {
                RandomUtil.drawNumber(g, row.digits[i], ((Integer) cell).intValue(), ax, ay, anchor, 0);
            } else if (cell != null) {
                g.drawString(cell.toString(), ax, ay, anchor);
            }
            cx += w;
        }
    }

    public void render(Graphics g, int x, int y) {
        int n = paintFrame(g, x, y);
        for (int i = 0; i < n; i++) {
            // Reset on each row because paintFrame left the bar colour set.
            g.setColor(16777215);
            paintRow(g, getRow(topIndex + i), x, y + i * rowHeight);
        }
    }
}
