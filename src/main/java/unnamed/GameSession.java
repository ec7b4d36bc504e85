/*
 * Actor that gives itself a fresh idle behavior in start and advances it on each step call, so
 * start must come first.
 */
package unnamed;

public final class GameSession extends ActorBase {
    public final void start() {
        this.scene = new IdleBehavior();
        this.scene.attach(this);
    }

    public final void step() {
        this.scene.update();
    }
}
