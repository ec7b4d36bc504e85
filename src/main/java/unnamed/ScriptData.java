/*
 * Plain holder for a script's bytecode, constants, program counter, stack, locals and jump and
 * label tables.
 */
package unnamed;

public final class ScriptData {
    public byte[] code, constants;
    public String scriptName;
    public int pc, stackDepth;
    public int[] stack;
    public int[] locals;
    public boolean[] breakpoints;
    public int[] labels;
    public boolean[] visited;
    public int[] jumpTable;
}
