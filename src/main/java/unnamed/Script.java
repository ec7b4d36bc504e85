package unnamed;

/**
 * A unit's script: its instructions, whether it starts again at its end, and finished, which
 * frees the unit from the leader and the walls.
 */
public final class Script {
    public ItemSlot[] instructions = new ItemSlot[0];
    public boolean looping;
    public boolean finished;
}
