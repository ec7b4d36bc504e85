/*
 * Two-button yes/no prompt whose answer is kept in public fields for the caller to read.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog
        implements CommandListener {
    public Command yesCommand = new Command("\u662f", Command.ITEM, 1);

    public Command noCommand = new Command("\u5426", Command.CANCEL, 1);
    /**
     * Volatile so another thread can poll it; it turns false on the first recognised answer and is
     * never reset here.
     */
    public volatile boolean active = true;
    /**
     * Stays 0 until an answer arrives, then holds Command.ITEM for yes or Command.CANCEL for no.
     */
    public int result = 0;

    /**
     * Types stay ITEM and CANCEL, so commandAction still recognises the replacements.
     */
    public final void setLabels(String yesLabel, String noLabel) {
        this.yesCommand = new Command(yesLabel, Command.ITEM, 1);
        this.noCommand = new Command(noLabel, Command.CANCEL, 1);
    }

    /**
     * Commands are matched by type, not identity, so relabelled commands still count; only the
     * first answer is recorded, and any other command type leaves active true.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.active) {
            if (command.getCommandType() == Command.ITEM) {
                this.active = false;
                this.result = Command.ITEM;
                return;
            }
            if (command.getCommandType() == Command.CANCEL) {
                this.active = false;
                this.result = Command.CANCEL;
                return;
            }
        }
    }
}
