package unnamed;

/**
 * A hero's record. stats: {hp, mp, attack, defense}, hp and mp being the current values;
 * equipment: an equipment id per slot, -1 for none; skills: the skill ids learnt (Integers).
 */
public final class ItemList {
    public String name;
    public int roleId;
    public int roleClass;
    public int level = 1;
    public int exp;
    public int[] stats = new int[4];
    public int[] equipment = {-1, -1, -1, -1};
    public SkillTable skills = new SkillTable();

    public ItemList(int roleId, int roleClass) {
        this.roleId = roleId;
        this.roleClass = roleClass;
        this.name = GameConstants.growth[roleId].name;
        levelUp();
        for (int i = 0; i < GameConstants.growth[roleId].learnLevels.length; i++) {
            if (GameConstants.growth[roleId].learnLevels[i] <= level) {
                skills.add(new Integer(GameConstants.growth[roleId].learnSkillIds[i]));
            }
        }
    }

    private int bonus(int stat) {
        int b = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] >= 0) {
                b += GameConstants.equipments[equipment[i]].bonuses[stat];
            }
        }
        return b;
    }

    /** The level's stats with the equipment's bonuses: the most hp and mp can be. */
    public int[] getMaxStats() {
        int[] max = new int[4];
        for (int i = 0; i < 4; i++) {
            max[i] = GameConstants.growth[roleId].statTable[i][level - 1] + bonus(i);
        }
        return max;
    }

    /** Current hp and mp; attack and defense with the equipment's bonuses. */
    public int[] getTotalStats() {
        return new int[]{stats[0], stats[1], stats[2] + bonus(2), stats[3] + bonus(3)};
    }

    /** Keeps hp and mp within the maximum after the level or the equipment changed. */
    public void updateStats() {
        int[] max = getMaxStats();
        for (int i = 0; i < 2; i++) {
            if (stats[i] > max[i]) {
                stats[i] = max[i];
            }
        }
    }

    /** Takes the stats of the current level, hp and mp full. */
    public void levelUp() {
        for (int i = 0; i < 4; i++) {
            stats[i] = GameConstants.growth[roleId].statTable[i][level - 1];
        }
        int[] max = getMaxStats();
        stats[0] = max[0];
        stats[1] = max[1];
    }
}
