/*
 * Drives the field of a new game with held arrow keys and checks where the leader ends up. field
 * shows a fresh MainScene on ScreenParams and returns GameState.leader; with load true it resumes
 * the game chosen by GameState.loadSlot, as the last test does. walk holds a key and lets the
 * leader settle, and toWolves takes the leader from the start into the wolf pack, which opens a
 * FightScreen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The field of a new game: start (5,5), a wall at (5,9), the talker at (8,4), a wolf pack at (8,16). */
public class FieldTest {
    static Player field(boolean load) throws Exception {
        Emulator.boot();
        GameDisplay.show(new MainScene(new ScreenParams(true, load)));
        assertTrue(Emulator.until(ScreenParams.class, 5));
        return GameState.leader;
    }

    /** Holds an arrow key for n steps of the leader. */
    static void walk(int key, int n) {
        KeyInput.press(key);
        // The key is held for 4n-1 frames and four more run after the release, 4n in all, so n = 4
        // gives 16 frames.
        Emulator.frames(4 * n - 1);
        KeyInput.release(key);
        Emulator.frames(4);
    }

    /** Down into the wall, then round it to the wolves' right side. */
    static void toWolves(Player p) {
        // From (5,5), four steps down stop at y 8 against the wall at (5,9). Seven steps right
        // reach x 12 and eight steps down reach y 16. Of the three steps left, the third bumps
        // into the wolves at (8,16), which leaves x at 9.
        walk(-2, 4);
        assertEquals(8, p.y);
        walk(-4, 7);
        walk(-2, 8);
        walk(-3, 3);
    }

    @Test
    public void wallsStopThePlayerAndTheEnemyStartsABattle() throws Exception {
        Player p = field(false);
        toWolves(p);
        assertEquals(9, p.x);
        assertTrue(Emulator.until(FightScreen.class, 5));
    }

    @Test
    public void talkShowsTheLineHoldsThePlayerAndFreesHimAfter() throws Exception {
        Player p = field(false);
        walk(-1, 1);
        walk(-4, 2);
        Emulator.press(-5);
        Emulator.frames(10);
        ScreenParams f = (ScreenParams) GameDisplay.current;
        assertNotNull(f.message);
        walk(-2, 1);
        assertEquals(4, p.y);
        Emulator.frames(40);
        assertNull(f.message);
        walk(-2, 1);
        assertEquals(5, p.y);
    }

    @Test
    public void fledFightLeavesThePlayerAndAWonEnemyStaysGone() throws Exception {
        Player p = field(false);
        toWolves(p);
        assertTrue(Emulator.until(FightScreen.class, 5));
        for (int i = 0; i < 100 && !(GameDisplay.current instanceof ScreenParams); i++) {
            Emulator.press(-3);
        }
        // Pressing left until the field returns escapes the fight, and the result 2 records the
        // escape.
        assertEquals(2, GameState.battleResult);
        Emulator.frames(20);
        assertTrue(GameDisplay.current instanceof ScreenParams);
        walk(-4, 1);
        walk(-3, 1);
        assertTrue(Emulator.until(FightScreen.class, 5));
        // Alternating up and fire wins the fight with result 0, after which the beaten pack no
        // longer blocks x 8.
        for (int i = 0; i < 500 && !(GameDisplay.current instanceof ScreenParams); i++) {
            Emulator.press(i % 2 == 0 ? -1 : -5);
        }
        assertEquals(0, GameState.battleResult);
        walk(-3, 1);
        assertEquals(8, p.x);
        GameState.saveGame(0);
        GameState.loadSlot = 0;
        // The slot 0 save must bring the leader back at x 8, and no fight starts there.
        p = field(true);
        Emulator.frames(10);
        assertEquals(8, p.x);
        assertTrue(GameDisplay.current instanceof ScreenParams);
    }
}
