/*
 * Plain holder for a dialog's title, message, per-line flags and cursor position.
 */
package unnamed;

public final class DialogState {
    public int[] lines;
    public boolean[] shown;
    public boolean[] selected;
    public String title;
    public String message;
    public int cursor;
    public int lineCount;
    public int lineIndex;
}
