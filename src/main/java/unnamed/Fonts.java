package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's one font.
 */
public final class Fonts {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
