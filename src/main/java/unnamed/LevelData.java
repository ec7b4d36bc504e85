/*
 * Plain holder for one level's name, size, start position, tile layers and object, spawn and
 * trigger tables.
 */
package unnamed;

public final class LevelData {
    public String name;
    public int width, height;
    public int startX, startY;
    public int[] tiles;
    public int[][] tileGrid;
    public int[] objects;
    public boolean[] solid;
    public int[] spawnPoints;
    public int[] triggers;
}
