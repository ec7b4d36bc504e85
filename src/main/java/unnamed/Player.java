package unnamed;

/**
 * The leader: the unit the player walks. trail holds the units near him this frame; those stop
 * their scripts while he is beside them.
 */
public final class Player extends GameUnit {
    public SkillTable trail = new SkillTable();

    public boolean blocks(GameUnit unit) {
        for (int i = 0; i < trail.count; i++) {
            if (trail.get(i) == unit) {
                return true;
            }
        }
        return false;
    }
}
