package unnamed;

/**
 * What a field unit does when its event comes: attach() readies it for an actor, act() runs it.
 * State 3 talks: the unit runs its interrupt script and says its line. State 4 fights: the battle
 * with the enemies in enemies starts, and finished is set when it is over.
 */
public final class IdleBehavior {
    public ActorBase actor;
    public boolean finished;
    public String line;
    public Script interrupt;
    public int[] enemies;
    public int battlefield;
    public boolean escape;

    public void attach(ActorBase actor) {
        this.actor = actor;
        finished = false;
    }

    public boolean isReady() {
        return actor != null;
    }

    public void act() {
        ActorBase a = actor;
        actor = null;
        if (a.state == 3) {
            ((GameUnit) a).startScript(interrupt, GameState.leader);
            GameState.leader.visible = true;
            ScreenParams.instance.message = new MessageBox(line, 200, 30);
        } else if (a.state == 4) {
            SpriteCache setup = new SpriteCache();
            int n = 0;
            for (int i = 0; i < GameState.teamMembers.length; i++) {
                if (GameState.teamMembers[i]) {
                    n++;
                }
            }
            setup.heroIds = new int[n];
            for (int i = 0, j = 0; i < GameState.teamMembers.length; i++) {
                if (GameState.teamMembers[i]) {
                    setup.heroIds[j++] = i;
                }
            }
            setup.enemyIds = enemies;
            setup.battlefield = battlefield;
            setup.escapeAllowed = escape;
            setup.owner = this;
            FightScreen.battleSetup = setup;
            GameState.fighting = true;
            GameDisplay.show(new MainScene(new FightScreen(ScreenParams.instance)));
        }
    }

    public void update() {
        if (isReady()) {
            act();
        }
    }
}
