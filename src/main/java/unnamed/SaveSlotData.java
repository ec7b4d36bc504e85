/*
 * Plain holder for one save slot's scores, unlock flags and raw bytes.
 */
package unnamed;

public final class SaveSlotData {
    public int[] scores;
    public boolean[] unlocked;
    public byte[] data;
}
