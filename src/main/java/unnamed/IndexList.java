/*
 * Count, capacity and backing array for a growable list of integer indices.
 */
package unnamed;

public final class IndexList {
    public int count;
    public int capacity;
    public int[] indices;
}
