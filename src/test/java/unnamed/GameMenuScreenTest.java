/*
 * Tests the field's pause menu on a new game. openEntry goes from the title through the field's
 * left soft key to entry n, and reflection reads the menu's private state and statusText. framesIn
 * measures how long a state lasts, which is how the tests check that a message stays up, and
 * savedMoney reads the slot 0 record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class GameMenuScreenTest {
    /** A new game from the title, the field's left soft key, then menu entry n opened. */
    private static void openEntry(int n) throws Exception {
        Emulator.boot();
        // A title that is already on screen is reused, so after a quit to the title no second
        // MainScene is shown.
        if (!(GameDisplay.current instanceof MenuScreen)) {
            GameDisplay.show(new MainScene(new MenuScreen(false)));
        }
        assertTrue(Emulator.until(MenuScreen.class, 5));
        Emulator.frames(5);
        Emulator.press(-5);
        assertTrue(Emulator.until(ScreenParams.class, 50));
        Emulator.press(-6);
        assertTrue(Emulator.until(GameMenuScreen.class, 5));
        // Entry 1 starts selected, so n - 1 presses of down reach entry n.
        for (int i = 1; i < n; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.frames(3);
    }

    /** A private field of the menu on the display. */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameDisplay.current);
    }

    private static int state() throws Exception {
        // state is a private byte field, which reflection returns boxed as a Byte.
        return ((Byte) field("state")).intValue();
    }

    private static int framesIn(int state) throws Exception {
        // Counts frames until the state changes, up to 200. It returns 0 when the menu is already
        // in another state.
        int n = 0;
        while (state() == state && n < 200) {
            Emulator.frame();
            n++;
        }
        return n;
    }

    @Test
    public void anItemHealsTheChosenMemberFromTheFieldsMenu() throws Exception {
        openEntry(2);
        GameState.heroes[1].stats[0] = 10;
        GameState.itemCounts[0] = 1;   // the first listed item is used up
        Emulator.press(-5);
        Emulator.frames(3);
        Emulator.press(-2);
        Emulator.press(-5);
        // The item raises the second hero from 10 to 60 hp and empties stock 0. State 10 then
        // lasts over 30 frames, and the status shows item 1's label.
        assertEquals(60, GameState.heroes[1].stats[0]);
        assertEquals(0, GameState.itemCounts[0]);
        assertTrue(framesIn(10) > 30);
        assertEquals(GameConstants.items[1].label, field("statusText"));
        Emulator.press(-7);
        Emulator.press(-7);
        assertTrue(Emulator.until(ScreenParams.class, 3));
        assertTrue(!GameState.inMenu);
    }

    @Test
    public void equipmentChangesStatsButAFixedPieceRefusesWithItsMessage() throws Exception {
        openEntry(3);
        int attack = GameState.heroes[0].getTotalStats()[2];
        Emulator.press(-5);
        Emulator.press(-5);
        // Piece 1 goes into the first hero's slot 0 and adds 8 attack. Afterwards the stock holds
        // one piece 0 and no piece 1.
        assertEquals(1, GameState.heroes[0].equipment[0]);
        assertEquals(attack + 8, GameState.heroes[0].getTotalStats()[2]);
        assertEquals(1, GameState.equipCounts[0]);
        assertEquals(0, GameState.equipCounts[1]);
        Emulator.press(-7);
        int[] keys = {-4, -4, -2, -2, -2, -5, -5};
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        // The third hero's slot 3 keeps the fixed piece 7, and state 18 shows the refusal for over
        // 30 frames.
        assertEquals(7, GameState.heroes[2].equipment[3]);
        assertTrue(framesIn(18) > 30);
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue(framesIn(18) > 25);
        assertEquals(1, GameState.equipCounts[6]);
    }

    @Test
    public void skillsHealForManaAndTooLittleManaRefuses() throws Exception {
        openEntry(4);
        Emulator.press(-4);
        Emulator.press(-2);
        for (int i = 0; i < 3; i++) {
            GameState.heroes[i].stats[0] = 10;
        }
        GameState.heroes[1].stats[1] = 20;
        Emulator.press(-5);
        Emulator.frames(3);
        Emulator.press(-5);
        // The skill costs the second hero 15 mana, from 20 down to 5, and raises each member from
        // 10 to 35 hp.
        assertEquals(5, GameState.heroes[1].stats[1]);
        for (int i = 0; i < 3; i++) {
            assertEquals(35, GameState.heroes[i].stats[0]);
        }
        framesIn(15);
        Emulator.press(-7);
        Emulator.press(-5);
        Emulator.frames(3);
        Emulator.press(-5);
        // With only 5 mana left, the second cast stops in state 19 and changes nothing.
        assertEquals(19, state());
        assertEquals(5, GameState.heroes[1].stats[1]);
        assertEquals(35, GameState.heroes[0].stats[0]);
    }

    private static int savedMoney() throws Exception {
        // The slot 0 record starts with the money as an int, and -1 means there is no record.
        byte[] data = RandomUtil.record(true, null, "save0");
        return data == null ? -1 : new DataInputStream(new ByteArrayInputStream(data)).readInt();
    }

    @Test
    public void anEmptySlotSavesAtOnceAndAUsedOneAsksFirst() throws Exception {
        openEntry(6);
        Emulator.press(-5);
        Emulator.frame();
        // An empty slot saves at the first fire: money 200, a thumbnail 24 pixels wide, and the
        // hour and day in Beijing time.
        assertEquals(200, savedMoney());
        assertTrue(GameState.saveRecords[0].used);
        assertEquals(24, GameState.saveRecords[0].thumbnail.getWidth());
        ZonedDateTime beijing = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        assertEquals(beijing.getHour(), GameState.saveRecords[0].hour);
        assertEquals(beijing.getDayOfMonth(), GameState.saveRecords[0].day);
        GameState.money = 999;
        GameState.heroes[1].exp = GameScreen.gameScore + 1;
        Emulator.press(-5);
        // A used slot asks first, in state 16. The right soft key declines and keeps the old 200,
        // and the left soft key overwrites it with 999.
        assertEquals(16, state());
        Emulator.press(-7);
        assertEquals(200, savedMoney());
        Emulator.press(-5);
        Emulator.press(-6);
        assertEquals(999, savedMoney());
        assertEquals(GameState.heroes[1].exp, GameScreen.gameScore);   // the score is kept as on a fresh save
    }

    @Test
    public void theSoundPageOpensOnTheSettingInForce() throws Exception {
        GameState.soundOn = true;
        openEntry(5);
        Emulator.press(-5);
        // Opening the sound page must not flip the setting.
        assertTrue(GameState.soundOn);
    }

    @Test
    public void quitToTitleDropsTheGameAndANewGameWorksAgain() throws Exception {
        openEntry(1);
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-5);
        assertTrue(Emulator.until(MenuScreen.class, 5));
        // Back at the title, the constants, the background and the field instance are released and
        // the menu flag is cleared. A second game then opens the items entry in state 2.
        assertNull(GameConstants.items);
        assertNull(GameData2.background);
        assertNull(ScreenParams.instance);
        assertTrue(!GameState.inMenu);
        openEntry(2);
        assertEquals(2, state());
    }
}
