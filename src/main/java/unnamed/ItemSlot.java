package unnamed;

/**
 * One script instruction: its opcode and arguments.
 */
public final class ItemSlot {
    public int opcode;
    public Object[] args;

    public ItemSlot(int opcode, Object[] args) {
        this.opcode = opcode;
        this.args = args;
    }
}
