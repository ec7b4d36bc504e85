package unnamed;

/**
 * The field's map: tiles[row][column], 0 open ground and any other value a wall; blockers are the
 * tiles other units stand on.
 */
public final class TileMap {
    public static final class Blocker {
        public int tileX;
        public int tileY;
    }

    public int[][] tiles;
    public Blocker[] blockers = new Blocker[0];
}
