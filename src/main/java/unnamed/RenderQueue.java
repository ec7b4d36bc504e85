package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The units to draw this frame, kept in GameUnit.isBefore order (back to front).
 */
public final class RenderQueue {
    private GameUnit[] units = new GameUnit[16];
    private int count;

    public void submit(GameUnit unit) {
        if (count == units.length) {
            GameUnit[] more = new GameUnit[count * 2];
            System.arraycopy(units, 0, more, 0, count);
            units = more;
        }
        int i = count++;
        while (i > 0 && unit.isBefore(units[i - 1])) {
            units[i] = units[i - 1];
            i--;
        }
        units[i] = unit;
    }

    /** Draws the queued units in order and empties the queue. */
    public void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            units[i].render(g);
            units[i] = null;
        }
        count = 0;
    }
}
