/*
 * Tracks which entries of the shared image cache are stale and holds animations, battle
 * participant ids, battlefield, escape flag and owning behavior.
 */
package unnamed;

public final class SpriteCache {
    public boolean[] dirty;
    public Animation[] sprites;

    public SpriteCache() {
        // Sized to match the sprite kind table, so each flag index lines up with an
        // ImageUtil.cache slot.
        this.dirty = new boolean[GameConstants.spriteKinds.length];
        this.sprites = new Animation[GameConstants.animationKinds.length];
    }

    public int[] heroIds;
    public int[] enemyIds;
    public int battlefield;
    public boolean escapeAllowed;
    public IdleBehavior owner;

    /**
     * Nulls each cache slot flagged dirty so it can be rebuilt; the flags themselves stay set
     * afterwards.
     */
    public final void clearDirty() {
        for (int i = 0; i < this.dirty.length; i++)
            if (this.dirty[i])
                ImageUtil.cache[i] = null;
    }
}
