/*
 * Runs the field screen. init loads the constants and a saved or new game, reads the map resource
 * into a TileMap, the leader and the other units, then starts the music. Each update matches the
 * music to the sound setting, settles a finished battle, advances the message or reads keys, steps
 * the units and the leader, starts a battle when an enemy stands beside the leader, and recentres
 * the camera. findBlockers runs before and after the units move, so walls follow the latest
 * positions. paint draws the tiles as coloured squares, then the units through the shared render
 * queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The field: a tile map with the leader and the other units. The map file (ImageUtil.mapPaths[0],
 * big-endian ints read with DataInputStream): width, height, the tiles row by row, the start tile,
 * a unit count, then per unit its tile x, y, sprite, state (0 walker, 3 talker, 4 enemy),
 * direction, the flag it needs (-1 none), whether its script loops, its script and its interrupt
 * script (each a count, then opcode and argument pairs), its line (UTF), its enemy type ids (a
 * count, then the ids), battlefield and whether escape is allowed.
 */
public final class ScreenParams implements Navigable {
    public static TileMap map;
    public static ScreenParams instance;
    public MessageBox message;
    private boolean loadData;
    private boolean loadSave;
    private GameUnit[] units;
    private GameUnit battleUnit;
    private GameUnit lastEnemy;

    public ScreenParams(boolean loadData, boolean loadSave) {
        this.loadData = loadData;
        this.loadSave = loadSave;
    }

    public void init() {
        instance = this;
        if (loadData) {
            GameConstants.load();
        }
        // A save is used only when loadSave is set and loading that slot succeeds; otherwise a new
        // game starts. Both run before readMap, which reads GameState.fieldX.
        if (!loadSave || !GameState.loadGame(GameState.loadSlot)) {
            GameState.newGame();
        }
        // Reset so a later field screen does not load the same slot again.
        GameState.loadSlot = -1;
        try {
            readMap();
        } catch (IOException e) {
            System.out.println("bad map " + ImageUtil.mapPaths[0]);
        }
        GameState.audio.loopsRemaining = -1;
        GameState.audio.loadFromResource(0, 0);
    }

    private void readMap() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(ImageUtil.mapPaths[0]));
        TileMap tileMap = new TileMap();
        int w = in.readInt();
        int h = in.readInt();
        // Indexed row first, tiles[y][x], matching the row-by-row order of the file.
        tileMap.tiles = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tileMap.tiles[y][x] = in.readInt();
            }
        }
        map = tileMap;
        // Map size in tiles, which followLeader uses to bound scrolling.
        GameState.camera.mapWidth = w;
        GameState.camera.mapHeight = h;
        Player leader = new Player();
        leader.x = in.readInt();
        leader.y = in.readInt();
        // A stored field position (fieldX of 0 or more) replaces the start tile and restores the
        // facing; the start tile is still read so the stream stays aligned.
        if (GameState.fieldX >= 0) {
            leader.x = GameState.fieldX;
            leader.y = GameState.fieldY;
            leader.direction = GameState.fieldDirection;
        }
        leader.hasSprite = true;
        leader.moving = true;
        leader.init();
        GameState.leader = leader;
        units = new GameUnit[in.readInt()];
        for (int i = 0; i < units.length; i++) {
            GameUnit u = new GameUnit();
            u.x = in.readInt();
            u.y = in.readInt();
            u.spriteIndex = in.readInt();
            u.state = in.readInt();
            u.direction = in.readInt();
            u.flagIndexA = in.readInt();
            u.requiresFlagA = u.flagIndexA >= 0;
            u.script.looping = in.readInt() != 0;
            u.script.instructions = readScript(in);
            u.hasSprite = true;
            u.moving = true;
            u.autoAct = true;
            u.init();
            // The stream has no markers: these reads must follow the file's field order exactly,
            // or every later value shifts.
            u.scene.interrupt = new Script();
            u.scene.interrupt.instructions = readScript(in);
            u.scene.line = in.readUTF();
            u.scene.enemies = new int[in.readInt()];
            for (int e = 0; e < u.scene.enemies.length; e++) {
                u.scene.enemies[e] = in.readInt();
            }
            u.scene.battlefield = in.readInt();
            u.scene.escape = in.readBoolean();
            units[i] = u;
        }
        in.close();
        // Places the camera on the leader before the first paint.
        followLeader();
    }

    private static ItemSlot[] readScript(DataInputStream in) throws IOException {
        ItemSlot[] code = new ItemSlot[in.readInt()];
        for (int i = 0; i < code.length; i++) {
            // Each instruction gets exactly one Integer argument, as the file stores opcode and
            // argument pairs.
            code[i] = new ItemSlot(in.readInt(), new Object[]{new Integer(in.readInt())});
        }
        return code;
    }

    public void update() {
        if (GameState.soundOn) {
            GameState.audio.play(GameState.audio.volume);
        } else {
            GameState.audio.stop();
        }
        Player leader = GameState.leader;
        if (battleUnit != null && battleUnit.scene.finished) {
            // A won enemy is gone: the flag it needs is cleared.
            if (GameState.battleResult == 0) {
                GameState.flags[battleUnit.flagIndexA] = false;
            }
            // Cleared so this settlement runs only once for that battle.
            battleUnit.scene.finished = false;
            battleUnit = null;
        }
        if (message != null) {
            message.update();
            // The message is dropped unfinished once the leader is not visible.
            if (!leader.visible) {
                message = null;
            }
        } else if (!leader.isMoving()) {
            handleKeys(leader);
        }
        // Blockers from the positions before moving, so units stepping in this frame avoid the
        // current and target tiles of the leader and of each other.
        findBlockers();
        leader.trail = new SkillTable();
        for (int i = 0; i < units.length; i++) {
            if (units[i].canAct()) {
                units[i].update();
                // Both move a step: an interrupt runs through tick, the unit's own script through
                // updateIfActive.
                if (units[i].inInterrupt) {
                    units[i].tick();
                } else {
                    units[i].updateIfActive();
                }
            }
        }
        leader.tick();
        // Recomputed after every move so the enemy check and the next frame's keys see the new
        // targets.
        findBlockers();
        for (int i = 0; i < units.length; i++) {
            GameUnit u = units[i];
            // Touching is a Manhattan distance of at most one tile, no diagonals: leader at (4,4)
            // and enemy at (5,4) gives 1.
            boolean touching = u.state == 4 && u.canAct()
                    && Math.abs(u.x - leader.x) + Math.abs(u.y - leader.y) <= 1;
            // lastEnemy stops an enemy from starting a second battle while the leader stays beside
            // it, and battleUnit allows one battle at a time; lastEnemy clears once they part.
            if (touching && u != lastEnemy && battleUnit == null) {
                lastEnemy = u;
                battleUnit = u;
                u.updateState();
            } else if (!touching && u == lastEnemy) {
                lastEnemy = null;
            }
        }
        followLeader();
    }

    private void handleKeys(Player leader) {
        // Bit 1<<15, the left soft key: the field's picture is captured before the menu takes the
        // display.
        if (KeyInput.isPressed(32768)) {
            GameState.inMenu = true;
            GameData2.capture(this);
            GameDisplay.show(new MainScene(new GameMenuScreen(this)));
        } else if (KeyInput.isPressed(1023)) {
            GameDisplay.show(new MainScene(new ScoreUploadScreen(this)));
        } else if (KeyInput.isPressed(16384)) {
            // The tile ahead: direction 3 adds 1 to x, 1 subtracts 1, 0 adds 1 to y, 2 subtracts
            // 1; facing 0 at (3,5) checks (3,6).
            int fx = leader.x + (leader.direction == 3 ? 1 : leader.direction == 1 ? -1 : 0);
            int fy = leader.y + (leader.direction == 0 ? 1 : leader.direction == 2 ? -1 : 0);
            for (int i = 0; i < units.length; i++) {
                if (units[i].state == 3 && units[i].x == fx && units[i].y == fy && units[i].canAct()) {
                    units[i].updateState();
                }
            }
        } else if ((KeyInput.keyState & 1024) != 0) {
            leader.moveUp(true);
        } else if ((KeyInput.keyState & 2048) != 0) {
            leader.moveDown(true);
        } else if ((KeyInput.keyState & 4096) != 0) {
            leader.moveLeft(true);
        } else if ((KeyInput.keyState & 8192) != 0) {
            leader.moveRight(true);
        }
    }

    /** Every unit's tile, and the tile it is stepping to, blocks the others. */
    private void findBlockers() {
        // At most two entries per unit plus two for the leader; units that cannot act are skipped,
        // so the array is trimmed to n.
        TileMap.Blocker[] b = new TileMap.Blocker[units.length * 2 + 2];
        int n = 0;
        for (int i = -1; i < units.length; i++) {
            GameUnit u = i < 0 ? GameState.leader : units[i];
            if (!u.canAct()) {
                continue;
            }
            b[n] = new TileMap.Blocker();
            b[n].tileX = u.x;
            b[n++].tileY = u.y;
            b[n] = new TileMap.Blocker();
            // Targets are in pixels; dividing by the tile size gives the tile.
            b[n].tileX = u.targetX / MapLayout.tileWidth;
            b[n++].tileY = u.targetY / MapLayout.tileHeight;
        }
        TileMap.Blocker[] all = new TileMap.Blocker[n];
        System.arraycopy(b, 0, all, 0, n);
        map.blockers = all;
    }

    private void followLeader() {
        GameState.Camera c = GameState.camera;
        // 120 and 160 are half the screen, so the leader sits in the middle until the map edge.
        c.scrollX = clamp(GameState.leader.pixelX - 120, c.mapWidth * MapLayout.tileWidth - 240);
        c.scrollY = clamp(GameState.leader.pixelY - 160, c.mapHeight * MapLayout.tileHeight - 320);
    }

    private static int clamp(int v, int max) {
        // Keeps the scroll from 0 to max: a 30-tile map is 480 px, max 240, and leader pixelX 400
        // gives 280, cut to 240; a map narrower than the screen has a negative max and stays at 0.
        return v > max ? Math.max(max, 0) : Math.max(v, 0);
    }

    /** Synchronized: the menu's picture of the field is painted on the game's thread. */
    public synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int[][] tiles = map.tiles;
        int tw = MapLayout.tileWidth;
        int th = MapLayout.tileHeight;
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                // Tile 0 is drawn green, any other value brown.
                g.setColor(tiles[y][x] == 0 ? 0x4A8A3A : 0x705030);
                g.fillRect(GameState.offsetX + x * tw - GameState.camera.scrollX,
                        GameState.offsetY + y * th - GameState.camera.scrollY, tw, th);
            }
        }
        for (int i = 0; i < units.length; i++) {
            units[i].submitForDraw();
        }
        GameState.leader.submitForDraw();
        // draw empties the queue, so each frame submits its units again.
        GameState.renderQueue.draw(g);
        if (message != null) {
            message.render(g);
        }
    }
}
