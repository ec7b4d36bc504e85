/*
 * Holds an actor's shared position, direction, state, timer, items and visibility, and hands the
 * actor to its scene behavior when its state calls for it.
 */
package unnamed;

public class ActorBase {
    public int timer;
    public ItemSlot[] items;
    public IdleBehavior scene;
    public int x, y;
    public int direction;
    public int state;
    public boolean visible;

    /**
     * Only states 3 and 4 act: both attach this actor to scene, so scene must be set first; every
     * other state does nothing.
     */
    public final void updateState() {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                this.scene.attach(this);
                break;
            case 4:
                this.scene.attach(this);
            default:
                break;
        }
    }
}
