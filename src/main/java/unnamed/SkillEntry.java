package unnamed;

/**
 * A skill. kind: high nibble where it can be used (0x10 battle and menu, 0x20 battle, 0x30
 * menu), low nibble its target (1 self, 2 one ally, 3 all allies, 4 one enemy, 5 all enemies).
 * values: {hp, mp cost, power, attack, defense}. imageIndex is its effect's entry in
 * GameConstants.spritePaths (-1 none), spriteIndex its slot in the battle's SpriteCache.
 */
public final class SkillEntry {
    public String name;
    public String description;
    public int kind;
    public int[] values;
    public int imageIndex;
    public int spriteIndex;

    public SkillEntry(String name, String description, int kind, int[] values, int imageIndex, int spriteIndex) {
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.values = values;
        this.imageIndex = imageIndex;
        this.spriteIndex = spriteIndex;
    }
}
