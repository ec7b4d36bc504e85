package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    /**
     * Starts a new game (from the title the first time) and walks into the wolves at (8,16), or
     * into the monster at (16,20) that allows no escape; returns at the first hero's command.
     */
    static FightScreen fightFromField(boolean noEscape) throws Exception {
        if (Emulator.screen == null) {
            Emulator.boot();
            Emulator.until(MenuScreen.class, 5);
            Emulator.frames(30);
            Emulator.press(-2);
            Emulator.press(-5);
        } else {
            GameDisplay.show(new MainScene(new ScreenParams(true, false)));
        }
        assertTrue(Emulator.until(ScreenParams.class, 5));
        walk(-4, 7);
        walk(-2, noEscape ? 15 : 11);
        walk(noEscape ? -4 : -3, 3);
        assertTrue(Emulator.until(FightScreen.class, 20));
        FightScreen f = (FightScreen) GameDisplay.current;
        toHeroTurn(f);
        return f;
    }

    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            Emulator.press(key);
            Emulator.frames(5);
        }
    }

    /** Runs frames until a hero may give a command, the rewards start or the fight is left. */
    static void toHeroTurn(FightScreen f) {
        for (int i = 0; i < 500 && GameDisplay.current == f && f.phase != 17
                && !(f.phase == 1 && f.activeUnit.kind == 0); i++) {
            Emulator.frame();
        }
    }

    @Test
    public void aFightFromTheFieldWonByAttacksRunsTheRewardsIntoTheField() throws Exception {
        FightScreen f = fightFromField(false);
        GameConstants.unitTypes[0].exp = 21;   // two wolves give 42 exp: two whole chunks of 21
        GameState.heroes[0].exp = 100;
        int money = GameState.money;
        int[] items = (int[]) GameState.itemCounts.clone();
        Emulator.press(-1);
        assertEquals(2, f.phase);
        KeyInput.press(-3);   // a tap that spans two frames moves the cursor once
        Emulator.frames(2);
        KeyInput.release(-3);
        Emulator.frame();
        assertEquals(0, f.currentTarget);
        Emulator.press(-5);
        for (int i = 0; i < 20 && f.enemyUnits[0].damageNumbers.count == 0; i++) {
            Emulator.frame();
        }
        assertEquals(70 - 20, f.enemyUnits[0].hp);
        for (int i = 0; i < 40 && f.phase != 17; i++) {
            toHeroTurn(f);
            if (f.phase == 1) {
                Emulator.press(-1);
                Emulator.press(-5);
            }
        }
        for (int i = 0; i < 2000 && f.stepIndex < 8; i++) {
            Emulator.frame();
        }
        Emulator.press(-5);
        assertTrue(Emulator.until(ScreenParams.class, 3));
        assertEquals(money + 80, GameState.money);
        assertEquals(3, GameState.heroes[0].level);
        assertTrue(GameState.heroes[0].skills.count == 2 && ((Integer) GameState.heroes[0].skills.get(1)).intValue() == 2);
        assertEquals(42, GameState.heroes[1].exp);
        assertEquals(2, GameState.heroes[2].level);
        for (int i = 0; i < items.length; i++) {
            assertTrue(GameState.itemCounts[i] >= items[i]);
        }
        assertFalse(GameState.flags[1]);
    }
}
