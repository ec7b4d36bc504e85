/*
 * Holds the running game in static fields that other classes read and change directly, and moves
 * it to and from the record store through RandomUtil.record. That call reads a store's bytes when
 * given true and no data, and writes a byte array when given false. The static block reads the
 * four save headers once when the class loads, and saveRecordHeaders writes them back in the same
 * layout. loadGame first calls newGame and then overwrites its values from the save, because saved
 * arrays carry no lengths and are read into the arrays newGame allocates. Every read has to match
 * its write field for field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The running game's state, and its saves in RMS: store "records" keeps the four save headers,
 * store "save0".."save3" one saved game each.
 */
public final class GameState {
    /** The field's visible window and the map's size in tiles. */
    public static final class Camera {
        public int scrollX;
        public int scrollY;
        public int mapWidth;
        public int mapHeight;
    }

    /** A save slot's header as the record lists show it. */
    public static final class SaveHeader {
        public Image thumbnail;
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public boolean used;
    }

    public static ItemList[] heroes;
    public static boolean[] teamMembers;
    public static int[] itemCounts;
    /** Equipment pieces owned and not worn, by equipment id. */
    public static int[] equipCounts;
    public static int money;
    public static boolean[] flags;
    public static int[] levels;
    public static boolean soundOn = true;
    public static MidiPlayer audio = new MidiPlayer();
    public static boolean fighting;
    /** 0 won, 1 lost, 2 fled. */
    public static int battleResult;
    public static int shakeX;
    public static int shakeY;
    public static int offsetX;
    public static int offsetY;
    public static boolean inMenu;
    public static boolean busy;
    public static boolean frozen;
    /** The slot the title's record list chose to load, -1 for a new game. */
    public static int loadSlot = -1;
    /** The leader's tile and facing as saved or loaded. */
    public static int fieldX = -1;
    public static int fieldY = -1;
    public static int fieldDirection;
    public static Camera camera = new Camera();
    public static Player leader;
    public static RenderQueue renderQueue = new RenderQueue();
    public static SaveHeader[] saveRecords = new SaveHeader[4];

    static {
        for (int i = 0; i < saveRecords.length; i++) {
            saveRecords[i] = new SaveHeader();
        }
        // null when the store holds nothing yet; all four headers then stay unused.
        byte[] data = RandomUtil.record(true, null, "records");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < saveRecords.length; i++) {
                    SaveHeader h = saveRecords[i];
                    // Per slot a used flag, then only for a used slot five date ints, the width,
                    // the height and width * height pixel ints.
                    h.used = in.readBoolean();
                    if (h.used) {
                        h.year = in.readInt();
                        h.month = in.readInt();
                        h.day = in.readInt();
                        h.hour = in.readInt();
                        h.minute = in.readInt();
                        int w = in.readInt();
                        // Width is read before height, so the array gets width * height entries
                        // and the height is recovered by dividing its length by the width.
                        int[] rgb = new int[w * in.readInt()];
                        readInts(in, rgb);
                        h.thumbnail = Image.createRGBImage(rgb, w, rgb.length / w, false);
                    }
                }
            } catch (IOException e) {
                // Headers read before the failure keep what was read, and the rest keep their
                // defaults.
                System.out.println("bad save headers");
            }
        }
    }

    /** The state of a new game. */
    public static void newGame() {
        // Each equipment id sits in its own slot, as GameConstants' slotType of id / 2 gives: id 0
        // in slot 0, id 2 in slot 1 and id 7 in slot 3. Hero 2's slot 3 is the one GameConstants
        // marks fixed.
        heroes = new ItemList[]{new ItemList(0, 0), new ItemList(1, 1), new ItemList(2, 0)};
        heroes[0].equipment[0] = 0;
        heroes[1].equipment[1] = 2;
        heroes[2].equipment[3] = 7;
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].levelUp();
        }
        teamMembers = new boolean[]{true, true, true};
        // One count per item id and per equipment id, six and eight entries as GameConstants
        // defines them. These lengths are also the save format's, since saveGame writes no
        // lengths.
        itemCounts = new int[]{3, 1, 2, 2, 1, 1};
        equipCounts = new int[]{0, 1, 0, 1, 1, 0, 1, 0};
        money = 200;
        flags = new boolean[8];
        flags[1] = true;
        flags[2] = true;
        flags[4] = true;
        levels = new int[4];
        // Back to -1, so a new game does not reuse a position left by an earlier load.
        fieldX = -1;
        fieldY = -1;
        fieldDirection = 0;
    }

    public static void saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // loadGame reads in this same order: money, item, equipment and level counts, flags,
            // then per hero the party flag, level, exp, stats, equipment, skill count and ids, and
            // last the leader's tile and facing.
            out.writeInt(money);
            writeInts(out, itemCounts);
            writeInts(out, equipCounts);
            writeInts(out, levels);
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            for (int i = 0; i < heroes.length; i++) {
                ItemList h = heroes[i];
                out.writeBoolean(teamMembers[i]);
                out.writeInt(h.level);
                out.writeInt(h.exp);
                writeInts(out, h.stats);
                writeInts(out, h.equipment);
                // The skill list is the only one saved with a count, because its length varies;
                // every other array's length comes from newGame.
                out.writeInt(h.skills.count);
                for (int s = 0; s < h.skills.count; s++) {
                    out.writeInt(((Integer) h.skills.get(s)).intValue());
                }
            }
            // leader must be set when saving.
            out.writeInt(leader.x);
            out.writeInt(leader.y);
            out.writeInt(leader.direction);
            out.close();
        } catch (IOException e) {
            // Nothing goes to the store when the stream fails.
            return;
        }
        // Each slot has its own store, "save0" to "save3".
        RandomUtil.record(false, bytes.toByteArray(), "save" + slot);
    }

    /** Restores the game saved in slot; false when there is none. */
    public static boolean loadGame(int slot) {
        byte[] data = RandomUtil.record(true, null, "save" + slot);
        if (data == null) {
            return false;
        }
        // newGame allocates the arrays with the lengths the save assumes and sets the defaults;
        // the reads below overwrite them in place.
        newGame();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            money = in.readInt();
            readInts(in, itemCounts);
            readInts(in, equipCounts);
            readInts(in, levels);
            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readBoolean();
            }
            for (int i = 0; i < heroes.length; i++) {
                ItemList h = heroes[i];
                teamMembers[i] = in.readBoolean();
                h.level = in.readInt();
                h.exp = in.readInt();
                readInts(in, h.stats);
                readInts(in, h.equipment);
                // A fresh table replaces the skills newGame gave the hero, so exactly the saved
                // list is restored.
                h.skills = new SkillTable();
                for (int s = in.readInt(); s > 0; s--) {
                    h.skills.add(new Integer(in.readInt()));
                }
            }
            // The position goes to fieldX, fieldY and fieldDirection; this method leaves leader
            // untouched.
            fieldX = in.readInt();
            fieldY = in.readInt();
            fieldDirection = in.readInt();
            return true;
        } catch (IOException e) {
            // By this point newGame has replaced the state, and part of the save may already be
            // applied.
            return false;
        }
    }

    public static void saveRecordHeaders() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < saveRecords.length; i++) {
                SaveHeader h = saveRecords[i];
                out.writeBoolean(h.used);
                if (h.used) {
                    out.writeInt(h.year);
                    out.writeInt(h.month);
                    out.writeInt(h.day);
                    out.writeInt(h.hour);
                    out.writeInt(h.minute);
                    // A used slot needs a thumbnail. Its width and height are written in the order
                    // the static block reads them.
                    int w = h.thumbnail.getWidth();
                    int[] rgb = new int[w * h.thumbnail.getHeight()];
                    h.thumbnail.getRGB(rgb, 0, w, 0, 0, w, rgb.length / w);
                    out.writeInt(w);
                    out.writeInt(rgb.length / w);
                    writeInts(out, rgb);
                }
            }
            out.close();
        } catch (IOException e) {
            return;
        }
        RandomUtil.record(false, bytes.toByteArray(), "records");
    }

    /**
     * Writes no length, so the reader must pass readInts an array of the same length to stay in
     * step.
     */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }
}
