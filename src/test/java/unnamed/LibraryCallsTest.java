/*
 * Calls helper classes directly, after a single emulator boot for the class so that MIDP images
 * can be created. The tests cover image scaling, anchored sprite drawing, the yes/no dialog's
 * command handling, and the readiness of scenes driven by ActorBase and GameSession.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first commit's helpers as the game calls them. */
public class LibraryCallsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        // Reads one pixel as ARGB and drops the alpha byte.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void scaleImageKeepsTheMiddleOfEachStep() {
        int[] rgb = {0x000010, 0x000020, 0x000030, 0x000040, 0x100000, 0x200000, 0x300000, 0x400000};
        Image src = Image.createRGBImage(rgb, 4, 2, false);
        Image dst = ImageScaler.scaleImage(src, 2, 1);
        assertEquals(2, dst.getWidth());
        assertEquals(1, dst.getHeight());
        // Half width keeps columns 1 and 3; half height keeps row 1.
        assertEquals(0x200000, pixel(dst, 0, 0));
        assertEquals(0x400000, pixel(dst, 1, 0));
    }

    @Test
    public void anchoredSpriteDrawsOneFrameAtItsAnchor() {
        AnchoredSprite strip = new AnchoredSprite("/strip.png", 3, 1, 1, (byte) 0);
        assertEquals(4, strip.width);
        assertEquals(2, strip.height);
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        strip.draw(2, g, 10, 10, false);
        // The checked pixels put the 4x2 cell at x 9 to 12 and y 9 to 10, one pixel up and left of
        // the point (10,10).
        assertEquals(0x0000FF, pixel(target, 9, 9));
        assertEquals(0x0000FF, pixel(target, 12, 10));
        // The clip keeps the other frames out of the cell.
        assertEquals(0, pixel(target, 9, 8));
        assertEquals(0, pixel(target, 9, 11));
        strip.draw(0, g, 10, 10, true);   // turned half round, still the frame asked for
        assertEquals(0xFF0000, pixel(target, 9, 9));
    }

    @Test
    public void confirmDialogTakesTheFirstAnswerOnly() {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setLabels("yes", "no");
        // A command that is not one of the dialog's own leaves it open. After no and then yes, the
        // result stays CANCEL, the first answer.
        dialog.commandAction(new Command("other", Command.OK, 1), null);
        assertTrue(dialog.active);
        dialog.commandAction(dialog.noCommand, null);
        dialog.commandAction(dialog.yesCommand, null);
        assertFalse(dialog.active);
        assertEquals(Command.CANCEL, dialog.result);
    }

    @Test
    public void updateStateReadiesTheSceneOnlyForEventStates() {
        ActorBase actor = new ActorBase();
        actor.scene = new IdleBehavior();
        for (int state = 0; state < 6; state++) {
            actor.state = state;
            actor.updateState();
            // Of the states 0 to 5, only 3 and 4 ready the scene.
            assertEquals("state " + state, state == 3 || state == 4, actor.scene.isReady());
            actor.scene.actor = null;
        }
    }

    @Test
    public void gameSessionRunsItsSceneOnce() {
        GameSession session = new GameSession();
        session.start();
        assertTrue(session.scene.isReady());
        // One step runs the scene and leaves it not ready.
        session.step();
        assertFalse(session.scene.isReady());
    }
}
