package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The in-game menu's view of GameState. background is the field as it was when the menu opened,
 * snapshot the same picture made small for a save header's thumbnail.
 */
public final class GameData2 {
    public static Image background;
    public static Image snapshot;
    public ItemList[] roles;
    public boolean[] inParty;
    public int[] itemCounts;
    public int[] equipCounts;
    public int gold;

    public void load() {
        roles = GameState.heroes;
        inParty = GameState.teamMembers;
        itemCounts = GameState.itemCounts;
        equipCounts = GameState.equipCounts;
        gold = GameState.money;
    }

    /** Takes the field's picture: the full background and its 24x32 thumbnail. */
    public static void capture(Navigable field) {
        background = Image.createImage(240, 320);
        field.paint(background.getGraphics());
        snapshot = ImageScaler.scaleImage(background, 24, 32);
    }

    public static void reset() {
        background = null;
        snapshot = null;
    }
}
