/*
 * Holds public data fields and has no methods, so the code that fills and reads them defines their
 * meaning.
 */
package unnamed;

public final class GameData {

    public boolean[] flags;
    public boolean consumable;
    public int count;
    public int iconId;
    public int[] intValues;
    public String label;
    public String text;
    public byte[] byteValues;
    public byte mode;
}
