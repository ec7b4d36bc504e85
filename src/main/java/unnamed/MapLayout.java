package unnamed;

/**
 * The field's tile size in pixels.
 */
public final class MapLayout {
    public static int tileWidth = 16;
    public static int tileHeight = 16;
}
