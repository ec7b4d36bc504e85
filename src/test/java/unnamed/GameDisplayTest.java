/*
 * Boots the emulator and waits for the title. Down and then fire must bring up the field within
 * five frames.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameDisplayTest {
    @Test
    public void keysReachTheTitleAndNewGameShowsTheField() throws Exception {
        Emulator.boot();
        assertTrue(Emulator.until(MenuScreen.class, 5));
        Emulator.frames(30);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.until(ScreenParams.class, 5));
    }
}
