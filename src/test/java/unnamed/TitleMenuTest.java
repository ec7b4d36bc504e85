package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TitleMenuTest {
    private static int state() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(GameDisplay.current);
    }

    @Test
    public void theTitleWalksFromTheIntroToSoundOff() throws Exception {
        Emulator.boot();
        assertTrue(Emulator.until(MenuScreen.class, 5));
        Emulator.frames(30);
        Emulator.press('1');  // press any key
        Emulator.press(-2);
        Emulator.press(-2);
        KeyInput.press(-5);   // item 3, the key held over two frames as a hand holds it
        Emulator.frames(2);
        KeyInput.release(-5);
        Emulator.press(-4);
        Emulator.press(-7);   // back keeps the old choice
        assertTrue(GameState.soundOn);
        Emulator.press(-5);
        Emulator.press(-5);   // the page opens on the setting in force: confirm keeps it on
        assertTrue(GameState.soundOn);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);   // confirm: off
        assertFalse(GameState.soundOn);
    }

    @Test
    public void anEmptySlotSaysSoAndAFilledOneLoads() throws Exception {
        Emulator.boot();
        GameDisplay.show(new MainScene(new MenuScreen(false)));  // the title as quit-to-title shows it
        Emulator.frames(2);
        GameConstants.load();
        GameState.newGame();
        GameState.money = 4321;
        GameState.leader = new Player();
        GameState.saveGame(1);
        GameState.saveRecords[1].used = true;
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);   // slot 0 is empty
        assertEquals(8, state());
        Emulator.frames(22);
        assertEquals(2, state());
        GameState.money = 0;
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.until(ScreenParams.class, 5));
        assertEquals(4321, GameState.money);
    }
}
