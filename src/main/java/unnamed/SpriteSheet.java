package unnamed;

/**
 * A sprite of GameConstants.spritePaths: its image (kept in ImageUtil.cache[index]) and its
 * animation file.
 */
public final class SpriteSheet {
    public int index;
    public String image;
    public String animation;

    public SpriteSheet(int index, String image, String animation) {
        this.index = index;
        this.image = image;
        this.animation = animation;
    }
}
