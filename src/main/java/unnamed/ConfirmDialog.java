package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog
        implements CommandListener {
    public Command yesCommand = new Command("\u662f", 8, 1);

    public Command noCommand = new Command("\u5426", 3, 1);
    public volatile boolean active = true;
    /**
     * Stays 0 until a command is chosen, then holds that command's type.
     */
    public int result = 0;

    /**
     * Types stay 8 and 3, so commandAction still recognises the replacements.
     */
    public final void setLabels(String paramString1, String paramString2) {
        this.yesCommand = new Command(paramString1, 8, 1);
        this.noCommand = new Command(paramString2, 3, 1);
    }

    /**
     * Only the first press counts: active drops to false, so later presses leave result unchanged.
     */
    public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
        if (this.active) {
            // Type 8 is Command.ITEM and type 3 is Command.CANCEL.
            if (paramCommand.getCommandType() == 8) {
                this.active = false;
                this.result = 8;
                return;
            }
            if (paramCommand.getCommandType() == 3) {
                this.active = false;
                this.result = 3;
                return;
            }
        }
    }
}
