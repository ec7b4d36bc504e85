package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The command ring around the acting hero at the middle of the battlefield: attack above, skill
 * to the right, item below, escape to the left. The picked command is drawn lit.
 */
public final class EffectLayer {
    private static final String[] labels = {"\u653B\u51FB", "\u6280\u80FD", "\u7269\u54C1", "\u9003\u8DD1"};
    private static final int[][] places = {{0, -44}, {40, -16}, {0, 14}, {-40, -16}};
    private boolean visible;
    private int picked = -1;
    private int tick;

    public void prepare() {
        picked = -1;
    }

    public void show() {
        visible = true;
    }

    public void clear() {
        visible = false;
        picked = -1;
    }

    public void pickAttack() {
        picked = 0;
    }

    public void pickSkill() {
        picked = 1;
    }

    public void pickItem() {
        picked = 2;
    }

    public void pickEscape() {
        picked = 3;
    }

    public void update() {
        tick = (tick + 1) % 10;
    }

    public void render(Graphics g) {
        if (!visible) {
            return;
        }
        g.setFont(Fonts.font);
        int cx = FightScreen.originX;
        int cy = FightScreen.originY - 50;
        for (int i = 0; i < 4; i++) {
            int color = i == picked ? 0xFFFF00 : tick < 5 ? 0xFFFFFF : 0xD0D0D0;
            RandomUtil.drawText(g, labels[i], cx + places[i][0], cy + places[i][1], Graphics.HCENTER | Graphics.TOP, color, 0);
        }
    }
}
