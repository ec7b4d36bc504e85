package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite animation made of actions, each a list of frames. The animation file (big-endian ints,
 * read with DataInputStream): an action count; per action its loop count (-1 for ever, 0 once, n
 * n more times) and a frame count; per frame the image index, the source rectangle x, y, w, h in
 * that image, the drawing offset x, y from the position, the duration in updates and a collision
 * count, then per collision four ints {x, y, damage factor, shake}.
 */
public final class Animation {
    /** The playing action's loop count. */
    public static final class Sequence {
        public int loop;
    }

    /** The current frame's rectangle relative to the position. */
    public static final class Frame {
        public int[] rect = new int[4];

        public int[] bounds() {
            return rect;
        }
    }

    /**
     * The hit entries of the frame just entered, readable until the next update. cursor is the
     * frame whose entries were last handed out; -1 hands out the first frame's entries again.
     */
    public static final class Collisions {
        public int cursor = -1;
        private int[][] entries = new int[0][];

        public int count() {
            return entries.length;
        }

        public int[] get(int i) {
            return entries[i];
        }
    }

    public Sequence sequence = new Sequence();
    public Frame frames = new Frame();
    public Collisions collisions = new Collisions();
    public boolean finished;
    public boolean acting;
    /** 0 plays for a hero, 1 for an enemy (drawn mirrored). */
    public int kind;
    private Image[] images;
    private int[] loops;
    /** data[action][frame] = {image, sx, sy, w, h, ox, oy, duration}. */
    private int[][][] data;
    private int[][][][] hits;
    private int action;
    private int frame;
    private int tick;
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;

    public Animation(String path, Image[] images) {
        this.images = images;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int actions = in.readInt();
            loops = new int[actions];
            data = new int[actions][][];
            hits = new int[actions][][][];
            for (int a = 0; a < actions; a++) {
                loops[a] = in.readInt();
                int n = in.readInt();
                data[a] = new int[n][8];
                hits[a] = new int[n][][];
                for (int f = 0; f < n; f++) {
                    for (int k = 0; k < 8; k++) {
                        data[a][f][k] = in.readInt();
                    }
                    hits[a][f] = new int[in.readInt()][4];
                    for (int c = 0; c < hits[a][f].length; c++) {
                        for (int k = 0; k < 4; k++) {
                            hits[a][f][c][k] = in.readInt();
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("bad animation " + path);
        }
        action = -1;
        setFrame(0);
    }

    public Animation(SpriteSheet sheet) {
        this(sheet.animation, new Image[]{sheetImage(sheet)});
    }

    private static Image sheetImage(SpriteSheet sheet) {
        if (ImageUtil.cache[sheet.index] == null) {
            ImageUtil.cache[sheet.index] = RandomUtil.loadImage(sheet.image);
        }
        return ImageUtil.cache[sheet.index];
    }

    /**
     * Plays action n with its own loop count. It starts from its first frame unless n is already
     * playing and not finished, so a caller may name the action every frame.
     */
    public void setFrame(int n) {
        sequence.loop = loops[n];
        if (n == action && !finished) {
            return;
        }
        action = n;
        frame = 0;
        tick = 0;
        finished = false;
        collisions.cursor = -1;
        enterFrame();
    }

    private void enterFrame() {
        int[] d = data[action][frame];
        frames.rect[0] = d[5];
        frames.rect[1] = d[6];
        frames.rect[2] = d[3];
        frames.rect[3] = d[4];
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    /** One step: hands out the hit entries of a newly entered frame, then counts its duration. */
    public void update() {
        if (collisions.cursor != frame) {
            collisions.cursor = frame;
            collisions.entries = hits[action][frame];
        } else {
            collisions.entries = new int[0][];
        }
        if (++tick < data[action][frame][7]) {
            return;
        }
        tick = 0;
        if (frame + 1 < data[action].length) {
            frame++;
        } else if (sequence.loop != 0) {
            if (sequence.loop > 0) {
                sequence.loop--;
            }
            frame = 0;
        } else {
            finished = true;
            return;
        }
        enterFrame();
    }

    public void render(Graphics g) {
        int[] d = data[action][frame];
        Image img = images[d[0]];
        if (img == null || d[3] <= 0 || d[4] <= 0) {
            return;
        }
        int ox = kind == 1 ? -d[5] - d[3] : d[5];
        g.drawRegion(img, d[1], d[2], d[3], d[4], kind == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + ox + offsetX, y + d[6] + offsetY, 20);
    }
}
