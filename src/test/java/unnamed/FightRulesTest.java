/*
 * Checks fight rules in fights reached through FightTest.fightFromField, which stops at the first
 * hero's command. Each test changes units or stocks, presses keys through Emulator, and reads
 * FightScreen's phase and active unit and the results in GameState. The defeat test also runs a
 * second thread that answers the pay screen on the MIDlet's display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.garrevel.GameMIDlet;

import org.junit.Test;

public class FightRulesTest {
    @Test
    public void escapeLeavesWhereAllowedAndOnlySpendsTheTurnWhereNot() throws Exception {
        FightScreen f = FightTest.fightFromField(false);
        Emulator.press(-3);
        Emulator.frames(12);   // the message stays readable for about a second
        assertSame(f, GameDisplay.current);
        assertTrue(Emulator.until(ScreenParams.class, 10));
        // Escape sets the result 2 and flags[1], and it clears the fight's setup.
        assertEquals(2, GameState.battleResult);
        assertTrue(GameState.flags[1]);
        assertNull(FightScreen.battleSetup);

        f = FightTest.fightFromField(true);
        Emulator.press(-3);
        // Where escape is barred, left only spends the turn, so the next hero, id 1, gets the
        // command.
        FightTest.toHeroTurn(f);
        assertSame(f, GameDisplay.current);
        assertEquals(1, f.activeUnit.id);
    }

    @Test
    public void tooLittleManaShowsTheMessageAndKeepsTheTurn() throws Exception {
        FightScreen f = FightTest.fightFromField(false);
        f.activeUnit.mp = 5;
        Emulator.press(-4);
        Emulator.press(-5);
        // Phase 18 holds the message. Twenty-five frames later the command is back at phase 1 with
        // the same hero, id 0, and the mana untouched.
        assertEquals(18, f.phase);
        Emulator.frames(25);
        assertEquals(1, f.phase);
        assertEquals(0, f.activeUnit.id);
        assertEquals(5, f.activeUnit.mp);
    }

    @Test
    public void aSkillWithOneTargetLeftCostsItsManaOnce() throws Exception {
        FightScreen f = FightTest.fightFromField(false);
        f.enemyUnits[1].hp = 0;
        int mp = f.activeUnit.mp;
        Emulator.press(-4);
        KeyInput.press(-5);
        Emulator.frame();
        KeyInput.press(-5);   // the platform repeats the held key
        Emulator.frame();
        KeyInput.release(-5);
        Emulator.frame();
        // Although fire stays down over two frames, the mana drops by the skill's values[1] only
        // once.
        assertEquals(mp - GameConstants.skills[0].values[1], f.activeUnit.mp);
    }

    @Test
    public void aGroupItemHealsEveryoneAndOnlyOneOfItsOwnCountDrops() throws Exception {
        FightScreen f = FightTest.fightFromField(false);
        GameState.itemCounts[0] = 0;
        for (int i = 0; i < 3; i++) {
            f.allyUnits[i].hp = 10;
        }
        Emulator.press(-2);
        Emulator.press(-5);
        // Frames run until phase 11 or phase 0, for at most 100 frames, so the heal has landed
        // before the checks.
        for (int i = 0; i < 100 && f.phase != 11 && f.phase != 0; i++) {
            Emulator.frame();
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(50, f.allyUnits[i].hp);
        }
        // Stock 1 is the one that drops, to 0, while stock 2 keeps its 2.
        assertEquals(0, GameState.itemCounts[0]);
        assertEquals(0, GameState.itemCounts[1]);
        assertEquals(2, GameState.itemCounts[2]);
    }

    @Test
    public void defeatOffersTheUnpaidReviveAndLeavesWithOneHp() throws Exception {
        FightScreen f = FightTest.fightFromField(true);
        for (int i = 0; i < 3; i++) {
            f.allyUnits[i].hp = 1;
        }
        // offered records that the pay screen appeared. The thread polls the display every 100 ms,
        // presses the left soft key once, and then presses the right soft key every 300 ms until
        // that screen is gone.
        final boolean[] offered = new boolean[1];
        Thread payer = new Thread() {
            public void run() {
                try {
                    while (!(GameMIDlet.display.getCurrent() instanceof GameScreen)) {
                        Thread.sleep(100);
                    }
                    offered[0] = true;
                    GameScreen pay = (GameScreen) GameMIDlet.display.getCurrent();
                    pay.keyPressed(-6);
                    while (GameMIDlet.display.getCurrent() == pay) {
                        Thread.sleep(300);
                        pay.keyPressed(-7);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        payer.start();
        // Every hero command is answered with left, which here only passes the turn, so the
        // enemies wear down the 1-hp party within at most 50 rounds.
        for (int i = 0; i < 50 && GameDisplay.current == f; i++) {
            FightTest.toHeroTurn(f);
            if (f.phase == 1) {
                Emulator.press(-3);
            }
        }
        payer.interrupt();
        assertTrue(offered[0]);
        assertTrue(GameDisplay.current instanceof ScreenParams);
        // Result 1 is the defeat, every hero leaves with 1 hp, and flags[2] is set.
        assertEquals(1, GameState.battleResult);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, GameState.heroes[i].stats[0]);
        }
        assertTrue(GameState.flags[2]);
    }
}
