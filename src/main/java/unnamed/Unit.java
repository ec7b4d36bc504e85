package unnamed;

/**
 * A fighter in a battle. stats are the fight file's eight ints for it: the actions of its
 * animation for idle, attack, cast, hurt and item use. damageNumbers and healNumbers hold the
 * floating numbers as int[] {rise, value}.
 */
public final class Unit {
    public int id;
    public String name;
    public int x;
    public int y;
    /** 0 hero, 1 enemy. */
    public int kind;
    public int[] stats;
    public Animation sprite;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int damage;
    public boolean hidden;
    public SkillTable damageNumbers = new SkillTable();
    public SkillTable healNumbers = new SkillTable();

    /** {hp, mp, attack, defense}. */
    public void setBaseStats(int[] s) {
        hp = s[0];
        mp = s[1];
        attack = s[2];
        defense = s[3];
    }

    private void play(int action) {
        sprite.kind = kind;
        sprite.setFrame(stats[action]);
    }

    /** Back in its place, standing. */
    public void playIdle() {
        sprite.setPosition(x, y);
        play(0);
    }

    public void playAttack() {
        play(1);
    }

    public void playCast() {
        play(2);
    }

    public void playHurt() {
        play(3);
    }

    public void playUseItem() {
        play(4);
    }
}
