/*
 * Drives the shop screen (ScoreUploadScreen) through the emulator and checks what purchases do to
 * game state and to the record stores. Setup reaches the field, opens the shop and starts a
 * background thread that confirms payment screens. Each test then sets PromptDialog.answer to
 * choose whether sends succeed, and teardown restores the failing answer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.garrevel.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shop opened from the field, paying through the payment canvas and the billing stand-in. */
public class ShopTest {
    /**
     * Started at the end of setup and interrupted in teardown; it polls the display while the test
     * thread steps frames.
     */
    private Thread answerer;

    /** On the field (a new game the first time), then a number key opens the shop. */
    @Before
    public void openShop() throws Exception {
        Emulator.boot();
        // A repeated boot can already land on the field, so the title menu is walked only when it
        // does not.
        if (!(GameDisplay.current instanceof ScreenParams)) {
            assertTrue(Emulator.until(MenuScreen.class, 5));
            Emulator.frames(30);
            Emulator.press(-2);
            Emulator.press(-5);
            assertTrue(Emulator.until(ScreenParams.class, 5));
        }
        Emulator.press('3');
        assertTrue(Emulator.until(ScoreUploadScreen.class, 5));
        // The user: presses the left soft key on every payment screen shown (accept, then dismiss).
        answerer = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Displayable d = GameMIDlet.display.getCurrent();
                    // Only GameScreen displays get key -6, so payment screens are accepted and
                    // then dismissed without the test stepping through them.
                    if (d instanceof GameScreen) {
                        ((GameScreen) d).keyPressed(-6);
                    }
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        answerer.start();
    }

    @After
    public void stop() {
        answerer.interrupt();
        // Restores the failing answer so the next test starts with every send failing, which
        // unpaidPurchaseChangesNothing relies on.
        PromptDialog.answer = 3;
    }

    /**
     * The tests read record 1 of "qqxyy" by index as per-item purchase counts; create is false, so
     * a missing store throws.
     */
    private static byte[] paidCounts() throws Exception {
        RecordStore store = RecordStore.openRecordStore("qqxyy", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static void hold(int keyCode, int x, int y) {
        KeyInput.press(keyCode);
        // Stops after 200 frames even if the leader never arrives, so a blocked walk fails at the
        // assertion instead of hanging.
        for (int i = 0; i < 200 && (GameState.leader.x != x || GameState.leader.y != y); i++) {
            Emulator.frame();
        }
        KeyInput.release(keyCode);
        Emulator.frames(8);
        // Packs both coordinates into one number, for example (12,16) gives 1216, which stays
        // unambiguous while y is below 100.
        assertEquals(x * 100 + y, GameState.leader.x * 100 + GameState.leader.y);
    }

    @Test(timeout = 60000)
    public void paidPurchasesTakeEffectAndTripleExperienceIsKept() throws Exception {
        // Answer 1 makes every send report success.
        PromptDialog.answer = 1;
        int level = GameState.heroes[0].level;
        int money = GameState.money;
        Emulator.press(-6);
        assertEquals(level + 3, GameState.heroes[0].level);
        // For example, from level 5 the hero reaches level 8 and stat 2 must equal growth entry 7.
        assertEquals(GameConstants.growth[0].statTable[2][level + 2], GameState.heroes[0].stats[2]);
        Emulator.press(-2);
        Emulator.press(-6);
        assertEquals(money + ScoreUploadScreen.rewardAmount, GameState.money);
        assertTrue(ScoreUploadScreen.rewardAmount >= 1000);
        // The money purchase leaves count 1 at 0, while the item-3 purchase takes count 3 to 2.
        assertEquals(0, paidCounts()[1]);
        Emulator.press(-2);
        Emulator.press(-6);
        assertTrue(GameScreen.canBuy((byte) 3));
        assertEquals(2, paidCounts()[3]);
        byte[] best = RandomUtil.record(true, null, "qqscore");
        assertEquals(GameState.heroes[1].exp, new DataInputStream(new ByteArrayInputStream(best)).readInt());

        // Back on the field, walk into the monster at (8,16) and win: three times the exp.
        Emulator.press(-7);
        assertTrue(Emulator.until(ScreenParams.class, 5));
        // The three holds walk through (12,y), (12,16) and (9,16), which is next to the monster at
        // (8,16).
        hold(-4, 12, GameState.leader.y);
        hold(-2, 12, 16);
        hold(-3, 9, 16);
        assertTrue(Emulator.until(FightScreen.class, 20));
        int enemyExp = 0;
        for (int i = 0; i < FightScreen.battleSetup.enemyIds.length; i++) {
            enemyExp += GameConstants.unitTypes[FightScreen.battleSetup.enemyIds[i]].exp;
        }
        int exp = GameState.heroes[0].exp;
        // Gives up after 300 rounds; the assertFalse below then reports a battle that never ended.
        for (int i = 0; i < 300 && GameState.fighting; i++) {
            Emulator.press(-1);
            Emulator.press(-5);
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertFalse(GameState.fighting);
        assertEquals(exp + 3 * enemyExp, GameState.heroes[0].exp);
    }

    @Test(timeout = 20000)
    public void unpaidPurchaseChangesNothing() throws Exception {
        // The answer is 3 here, so the send fails.
        int level = GameState.heroes[0].level;
        int exp = GameState.heroes[0].exp;
        byte[] counts = paidCounts();
        Emulator.press(-6);
        assertEquals(level, GameState.heroes[0].level);
        assertEquals(exp, GameState.heroes[0].exp);
        assertArrayEquals(counts, paidCounts());
    }
}
