/*
 * Builds the game's fixed tables as static arrays that other classes read by index: hero growth
 * curves, skills, consumable items, eight pieces of equipment, two role classes' wearable lists,
 * three enemy types and eight sprite sheets. load() must run before any of them is read. It sizes
 * ImageUtil.cache to one slot per sprite kind, and each SpriteSheet's index 0 to 7 is its own slot
 * there. Ids are positions in these arrays, so the equipment ids in role tables and drops, the
 * skill ids in learn lists and the counts GameState keeps all depend on this order. clear() sets
 * seven of the tables to null and leaves the name lists and defaults set.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The game's fixed data: heroes' growth, skills, items, equipment, enemies and sprites. load()
 * builds it, clear() drops it.
 */
public final class GameConstants {
    /** One hero's growth. statTable[stat][level - 1]; expThresholds[level - 1] is the exp that leaves a level. */
    public static final class Growth {
        public String name;
        public int maxLevel = 30;
        /**
         * Indexed by level - 1 over the 30 levels maxLevel allows; load() fills every entry.
         */
        public int[] expThresholds = new int[30];
        /**
         * Four rows in the same stat order as statNames and the equipment bonus arrays, and one
         * column per level.
         */
        public int[][] statTable = new int[4][30];
        /**
         * Parallel to learnSkillIds: entry i pairs a level with a skill id into skills. load()
         * gives both arrays the same length for each hero.
         */
        public int[] learnLevels;
        public int[] learnSkillIds;
        /**
         * One flag per equipment slot. load() sets only hero 2's slot 3, the slot newGame fills
         * with equipment 7.
         */
        public boolean[] fixedEquipment;
    }

    public static final class Equipment {
        public String name;
        public String description;
        /**
         * Equals id / 2, so ids come in pairs per slot: 0 and 1 slot 0, 2 and 3 slot 1, 4 and 5
         * slot 2, 6 and 7 slot 3.
         */
        public int slotType;
        /**
         * 6 + id, so the equipment icons 6 to 13 follow the item icons 0 to 5.
         */
        public int iconId;
        /** {hp, mp, attack, defense}. */
        public int[] bonuses;
    }

    /** equipTable.get(slotType) is the int[] of equipment ids the class can wear there. */
    public static final class RoleClass {
        /**
         * load() adds one array per slot in slot order 0 to 3, so a position in this table is a
         * slot type.
         */
        public SkillTable equipTable = new SkillTable();
    }

    public static final class EnemyType {
        public String name;
        /** {hp, mp, attack, defense}. */
        public int[] startStats;
        /**
         * Indexes into skills; may be empty, as it is for enemy type 0.
         */
        public int[] skillIds;
        /** Experience each surviving hero gets. */
        public int exp;
        /** Money the party gets. */
        public int money;
        /**
         * Indexes into items, parallel to itemDropFlags; equipDropIds and equipDropFlags pair up
         * the same way over equipments.
         */
        public int[] itemDropIds;
        public boolean[] itemDropFlags;
        public int[] equipDropIds;
        public boolean[] equipDropFlags;
    }

    public static final class Defaults {
        public int baseSpeed = 4;
    }

    public static Growth[] growth;
    public static SkillEntry[] skills;
    public static GameData[] items;
    public static Equipment[] equipments;
    public static RoleClass[] roleClasses;
    public static EnemyType[] unitTypes;
    public static SpriteSheet[] spritePaths;
    public static String[] statNames;
    public static String[] slotNames;
    public static Defaults defaults;
    /** One entry per ImageUtil.cache slot. */
    public static String[] spriteKinds;
    /** One entry per battle effect slot. */
    public static String[] animationKinds;

    public static void load() {
        // Must be set before the equipment loop, because bonusText reads it to build each
        // description.
        statNames = new String[]{"\u4F53\u529B", "\u6CD5\u529B", "\u653B\u51FB", "\u9632\u5FA1"};
        slotNames = new String[]{"\u6B66\u5668", "\u8863\u670D", "\u5934\u76D4", "\u9970\u54C1"};
        defaults = new Defaults();
        spriteKinds = new String[]{"player", "npc", "monster", "hero", "enemy", "slash", "fire", "heal"};
        animationKinds = new String[]{"slash", "fire", "heal"};
        // One image slot per sprite kind, so each SpriteSheet index below names its own cache
        // slot; the slots stay null until an image is loaded into them.
        ImageUtil.cache = new Image[spriteKinds.length];
        spritePaths = new SpriteSheet[]{
            new SpriteSheet(0, "/sprite/player.png", "/sprite/walk.anu"),
            new SpriteSheet(1, "/sprite/npc.png", "/sprite/walk.anu"),
            new SpriteSheet(2, "/sprite/monster.png", "/sprite/walk.anu"),
            new SpriteSheet(3, "/sprite/hero.png", "/sprite/fighter.anu"),
            new SpriteSheet(4, "/sprite/enemy.png", "/sprite/fighter.anu"),
            new SpriteSheet(5, "/sprite/slash.png", "/sprite/effect.anu"),
            new SpriteSheet(6, "/sprite/fire.png", "/sprite/effect.anu"),
            new SpriteSheet(7, "/sprite/heal.png", "/sprite/effect.anu")};

        String[] names = {"\u6797\u98CE", "\u82CF\u96EA", "\u77F3\u5CA9"};
        int[][] base = {{100, 30, 18, 8}, {80, 50, 14, 6}, {130, 20, 16, 12}};
        int[][] gain = {{12, 4, 3, 2}, {9, 7, 2, 1}, {15, 2, 2, 3}};
        int[][] learn = {{1, 3}, {1, 1, 4}, {1, 5}};
        int[][] learnIds = {{0, 2}, {3, 4, 1}, {5, 0}};
        growth = new Growth[3];
        for (int h = 0; h < 3; h++) {
            Growth g = new Growth();
            g.name = names[h];
            for (int lv = 0; lv < 30; lv++) {
                // For lv 0 this gives 20 * 1 * 2 = 40, for lv 1 it gives 120, and for lv 29 it
                // gives 20 * 30 * 31 = 18600, so the gaps widen with level.
                g.expThresholds[lv] = 20 * (lv + 1) * (lv + 2);
                for (int s = 0; s < 4; s++) {
                    // Linear growth: hero 0's first stat is 100 at level 1 and 100 + 12 * 29 = 448
                    // at level 30.
                    g.statTable[s][lv] = base[h][s] + gain[h][s] * lv;
                }
            }
            g.learnLevels = learn[h];
            g.learnSkillIds = learnIds[h];
            g.fixedEquipment = new boolean[]{false, false, false, h == 2};
            growth[h] = g;
        }

        // Skills and items use the same mode codes (0x24, 0x25, 0x12, 0x13, 0x21), and each has
        // four effect values.
        skills = new SkillEntry[]{
            new SkillEntry("\u65A9\u51FB", "\u5BF9\u4E00\u4E2A\u654C\u4EBA\u9020\u6210\u4F24\u5BB3", 0x24, new int[]{0, 6, 40, 0}, 5, 0),
            new SkillEntry("\u70C8\u706B", "\u5BF9\u5168\u4F53\u654C\u4EBA\u9020\u6210\u4F24\u5BB3", 0x25, new int[]{0, 12, 34, 0}, 6, 1),
            new SkillEntry("\u75BE\u98CE\u65A9", "\u5BF9\u4E00\u4E2A\u654C\u4EBA\u9020\u6210\u91CD\u521B", 0x24, new int[]{0, 10, 60, 0}, 5, 0),
            new SkillEntry("\u6CBB\u6108", "\u6062\u590D\u4E00\u540D\u540C\u4F34\u7684\u4F53\u529B", 0x12, new int[]{40, 8, 0, 0}, 7, 2),
            new SkillEntry("\u7FA4\u7597", "\u6062\u590D\u5168\u4F53\u540C\u4F34\u7684\u4F53\u529B", 0x13, new int[]{25, 15, 0, 0}, 7, 2),
            new SkillEntry("\u62A4\u4F53", "\u6062\u590D\u81EA\u8EAB\u7684\u4F53\u529B", 0x21, new int[]{50, 10, 0, 0}, 7, 2)};

        // Item ids 0 to 5 match the six entries of GameState.itemCounts; item() marks every one
        // consumable.
        items = new GameData[]{
            item("\u6B62\u8840\u8349", "\u6062\u590D\u4E00\u540D\u540C\u4F34\u0035\u0030\u70B9\u4F53\u529B", 0x12, new int[]{50, 0, 0, 0}, 0),
            item("\u91D1\u521B\u836F", "\u6062\u590D\u5168\u4F53\u540C\u4F34\u0034\u0030\u70B9\u4F53\u529B", 0x13, new int[]{40, 0, 0, 0}, 1),
            item("\u7075\u6C14\u4E39", "\u6062\u590D\u4E00\u540D\u540C\u4F34\u0033\u0030\u70B9\u6CD5\u529B", 0x12, new int[]{0, 30, 0, 0}, 2),
            item("\u98DE\u9556", "\u5BF9\u4E00\u4E2A\u654C\u4EBA\u9020\u6210\u0033\u0030\u70B9\u4F24\u5BB3", 0x24, new int[]{30, 0, 0, 0}, 3),
            item("\u706B\u836F", "\u5BF9\u5168\u4F53\u654C\u4EBA\u9020\u6210\u0032\u0030\u70B9\u4F24\u5BB3", 0x25, new int[]{20, 0, 0, 0}, 4),
            item("\u795E\u4ED9\u6C34", "\u6062\u590D\u81EA\u8EAB\u0038\u0030\u70B9\u4F53\u529B", 0x21, new int[]{80, 0, 0, 0}, 5)};

        String[] eqNames = {"\u94C1\u5251", "\u9752\u950B\u5251", "\u5E03\u8863", "\u9501\u5B50\u7532",
            "\u76AE\u5E3D", "\u94C1\u76D4", "\u7389\u4F69", "\u62A4\u8EAB\u7B26"};
        int[][] bonuses = {{0, 0, 6, 0}, {0, 0, 14, -2}, {10, 0, 0, 3}, {20, 0, 0, 8},
            {0, 5, 0, 2}, {10, 0, 0, 5}, {0, 20, 0, 0}, {30, 10, 2, 2}};
        equipments = new Equipment[8];
        for (int i = 0; i < 8; i++) {
            Equipment e = new Equipment();
            e.name = eqNames[i];
            // Bonuses {0, 0, 14, -2} give the third stat name with +14 and the fourth with -2,
            // each followed by a space.
            e.description = eqNames[i] + ": " + bonusText(bonuses[i]);
            e.slotType = i / 2;
            e.iconId = 6 + i;
            e.bonuses = bonuses[i];
            equipments[i] = e;
        }

        roleClasses = new RoleClass[2];
        // Class 0 may wear both pieces in slots 0 and 1, but class 1 only ids 0 and 2 there; the
        // two classes have the same lists for slots 2 and 3.
        int[][][] tables = {{{0, 1}, {2, 3}, {4, 5}, {6, 7}}, {{0}, {2}, {4, 5}, {6, 7}}};
        for (int c = 0; c < 2; c++) {
            roleClasses[c] = new RoleClass();
            for (int slot = 0; slot < 4; slot++) {
                roleClasses[c].equipTable.add(tables[c][slot]);
            }
        }

        // Enemy ids are positions in this array. Each drop id list has a flag array of the same
        // length.
        unitTypes = new EnemyType[]{
            enemy("\u91CE\u72FC", new int[]{70, 0, 20, 4}, new int[0], 30, 40,
                    new int[]{0, 2}, new boolean[]{true, true}, new int[]{2}, new boolean[]{true}),
            enemy("\u5C71\u8D3C", new int[]{90, 20, 24, 6}, new int[]{0}, 45, 60,
                    new int[]{1, 3}, new boolean[]{true, true}, new int[]{1, 4}, new boolean[]{true, false}),
            enemy("\u5996\u72D0", new int[]{60, 40, 18, 3}, new int[]{1}, 40, 55,
                    new int[]{2, 4}, new boolean[]{true, true}, new int[]{6}, new boolean[]{true})};
    }

    private static GameData item(String name, String description, int mode, int[] effects, int icon) {
        GameData d = new GameData();
        d.text = name;
        d.label = description;
        // Narrowed to a byte; every mode used in load() is below 0x80, so none turns negative.
        d.mode = (byte) mode;
        d.intValues = effects;
        d.consumable = true;
        d.iconId = icon;
        return d;
    }

    private static String bonusText(int[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                // append(int) already writes a minus sign, so only a positive value needs an
                // explicit plus. Zero stats are skipped, so an all-zero bonus gives an empty
                // string.
                s.append(statNames[i]).append(b[i] > 0 ? "+" : "").append(b[i]).append(' ');
            }
        }
        return s.toString();
    }

    private static EnemyType enemy(String name, int[] stats, int[] skillIds, int exp, int money,
            int[] itemDrops, boolean[] itemFlags, int[] equipDrops, boolean[] equipFlags) {
        EnemyType t = new EnemyType();
        t.name = name;
        t.startStats = stats;
        t.skillIds = skillIds;
        t.exp = exp;
        t.money = money;
        t.itemDropIds = itemDrops;
        t.itemDropFlags = itemFlags;
        t.equipDropIds = equipDrops;
        t.equipDropFlags = equipFlags;
        return t;
    }

    /**
     * Only the tables built from data go; the name lists, defaults and ImageUtil.cache keep their
     * values until load() rebuilds them.
     */
    public static void clear() {
        growth = null;
        skills = null;
        items = null;
        equipments = null;
        roleClasses = null;
        unitTypes = null;
        spritePaths = null;
    }
}
