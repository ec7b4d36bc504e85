/*
 * Checks that a number typed into the score pages' form is printed as part of the upload text. The
 * main thread opens the sixth title entry and the next page, then presses the left soft key while
 * System.out is captured. A second thread plays the user: it waits for the Form, pastes 12345 and
 * fires the form's ITEM commands.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/** The title's QQ score pages: page 2/4 asks for a QQ number and uploads with it. */
public class ScorePagesTest {
    @Test(timeout = 30000)
    public void aTypedQqNumberGoesIntoTheUploadText() throws Exception {
        Emulator.boot();
        GameDisplay.show(new MainScene(new MenuScreen(false)));
        Emulator.frames(5);
        // Five presses of down move from the first title entry to the sixth.
        for (int i = 1; i < 6; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.press(-4);
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The user: types 12345 into the number form and chooses its OK command.
        Thread user = new Thread() {
            public void run() {
                try {
                    // Polls every 20 ms, and the 30-second timeout ends the test if no Form
                    // appears.
                    while (!(display.getCurrent() instanceof Form)) {
                        sleep(20);
                    }
                    sleep(200);
                    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste("12345");
                    Displayable form = display.getCurrent();
                    // getCommands is called through reflection with access forced, to reach the
                    // form's commands.
                    Method commands = Displayable.class.getDeclaredMethod("getCommands");
                    commands.setAccessible(true);
                    Vector v = (Vector) commands.invoke(form);
                    for (int i = 0; i < v.size(); i++) {
                        if (((Command) v.elementAt(i)).getCommandType() == Command.ITEM) {
                            display.commandAction((Command) v.elementAt(i), form);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        user.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Printed output is caught as UTF-8 while the key is handled, and System.out is restored
        // even if press throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Emulator.press(-6);
        } finally {
            System.setOut(console);
        }
        String text = out.toString("UTF-8");
        // The typed 12345 must follow 129 002 in the printed text.
        assertTrue(text, text.contains("129 002 12345 "));
    }
}
