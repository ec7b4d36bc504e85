/*
 * Runs the in-game pause menu as a byte-coded state machine: update() routes input to one handler
 * per state and paint() draws the matching view plus any overlay, so both switches must be kept in
 * step when a state is added. setState() stores the new state and runs its entry work, such as
 * building the skill list or picking the first party member. Party data lives in the static
 * gameData, which the constructor replaces and init() loads; init() must run before the first
 * paint, since the views read its images and item list. Using an item or skill queues the targets
 * in pendingRewards and shows one message per target before returning to the list.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen implements Navigable {
  /**
   * Current state. The values handled are 0 to 7, 10 to 12 and 14 to 19. State 7 paints only the
   * background and ignores input. States 10, 11, 12, 14, 15, 16, 18 and 19 layer an overlay on a
   * base view.
   */
  private byte state;
  private Navigable owner;
  /**
   * Shared by every instance because it is static. Each new GameMenuScreen replaces it, so other
   * code that reads it sees the newest menu's data.
   */
  public static GameData2 gameData;
  public Image numberImage;
  public Image countFont;
  public Image menuBackground;
  public Image menuFrame;
  private PanelBox panelRenderer;
  private int frameCounter;
  /**
   * frameCounter counts up and wraps to 0 once it passes this limit, so it cycles through 0 to 3
   * in the main menu and status views.
   */
  private int frameLimit = 3;
  /**
   * Main menu entry from 1 to 7. Entries 1 to 6 are also the state numbers that handleMenuSelect
   * switches to.
   */
  private byte menuIndex = 1;
  /**
   * Role index highlighted in the status list (state 1). It only rests on indices whose inParty
   * flag is true.
   */
  private int selectedSlot;
  /**
   * Rows match itemIds one to one, so the menu's selectedIndex is also an index into itemIds.
   */
  public ScrollMenu itemMenu;
  public ScrollMenu equipMenu;
  /**
   * Integer item ids whose stock count is above zero, in ascending id order. buildItemList
   * replaces the whole vector rather than editing it.
   */
  public Vector itemIds = new Vector();
  public Vector equipIds = new Vector();
  /**
   * Position in itemIds, not an item id. It is converted through itemIds.elementAt before indexing
   * GameConstants.items.
   */
  private int selectedItem;
  /**
   * Position in equipIds for the equipment candidate that is highlighted in state 11.
   */
  private int equipIndex;
  /**
   * Pixels the status marquee moves left on each update of a view that scrolls text.
   */
  private int scrollSpeed = 2;
  /**
   * Marquee offset, zero or negative. It is reset to 0 whenever statusText changes, so new text
   * starts at the left edge.
   */
  private int textOffset;
  private String statusText;
  /**
   * Queue of role slots still waiting for a gain message after an item or skill is applied. The
   * reward handlers take from the head.
   */
  private Vector pendingRewards = new Vector();
  /**
   * Role whose skills are listed. Its stats[1] pays the skill cost.
   */
  private int selectedRole;
  private ScrollMenu skillMenu;
  /**
   * Position in skillIds of the chosen skill. It is kept equal to skillMenu.selectedIndex.
   */
  private int skillIndex;
  private Vector skillIds;
  /**
   * Selected save slot, from 0 to 3. It also positions the highlight band in drawSaveSlots.
   */
  private int saveSlot;
  private Image semiImage;
  private Image colonImage;
  /**
   * Indexed by role index in drawCharacterRow, so each role index shown must be below this length.
   */
  private Image[] characterPortraits = new Image[3];
  private Image roleNumImage;
  private Image roleTitleImage;
  private Image levelImage;
  /**
   * Target role for a single-target item or skill (states 12 and 14). It skips roles that are not
   * in the party.
   */
  private int cursorSlot;
  /**
   * Role shown in the equipment view (states 3, 11 and 18). The equip-change code also uses it as
   * the growth-table index.
   */
  private int roleCursor;
  private Image equipmentIcon;
  /**
   * Equipment slot from 0 to 3 selected in the equipment view. The up and down keys wrap it.
   */
  private int equipSlotIndex;
  private Image plusImage;
  private Image minusImage;
  private Image goldFontImage;
  private Image goldNumberImage;
  /**
   * Working copy edited on the sound screen. It is written to GameState.soundOn only when the
   * choice is confirmed.
   */
  private boolean soundOn;
  public boolean showingReward;
  /**
   * Frame counter for the current message. The reward states and the refused-equip state each
   * reset it after use.
   */
  public int rewardTimer;
  private MessageBox messageBox;
  /**
   * True while the target panel slides in or is open. detailTimer runs from 0 to 2 and sets the
   * panel's x offset.
   */
  private boolean showingDetail;
  private int detailTimer;

  /**
   * Only stores the owner and creates an empty GameData2. Loading data and images is left to
   * init().
   */
  public GameMenuScreen(Navigable owner) {
    this.owner = owner;
    gameData = new GameData2();
  }

  /**
   * Puts selectedSlot on the first party member for the status list. At least one inParty entry
   * must be true, because the outer loop only ends when it finds one.
   */
  private void selectFirstRole() {
    // restarts from the first slot until an active party member is found
    outer:
    while (true) {
      this.selectedSlot = 0;
      while (!gameData.inParty[this.selectedSlot]) {
        this.selectedSlot++;
        if (this.selectedSlot > gameData.roles.length - 1) continue outer;
      }
      return;
    }
  }

  /**
   * Same first-member search, writing cursorSlot. It is used when entering item target selection
   * (state 12).
   */
  private void selectFirstSlot() {
    outer:
    while (true) {
      this.cursorSlot = 0;
      while (!gameData.inParty[this.cursorSlot]) {
        this.cursorSlot++;
        if (this.cursorSlot > gameData.roles.length - 1) continue outer;
      }
      return;
    }
  }

  /**
   * Finds the first party member for the equipment view. It then sets statusText to the name of
   * the item in the current equipSlotIndex, or to a fixed string when the slot value is negative,
   * which marks an empty slot.
   */
  private void selectFirstEquipRole() {
    outer:
    while (true) {
      this.roleCursor = 0;
      while (!gameData.inParty[this.roleCursor]) {
        this.roleCursor++;
        if (this.roleCursor > gameData.roles.length - 1) continue outer;
      }
      // A negative id would index outside GameConstants.equipments, so the empty case is handled
      // first.
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
        this.statusText = "\u65e0\u88c5\u5907";
        this.textOffset = 0;
        return;
      }
      this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
      this.textOffset = 0;
      return;
    }
  }

  /**
   * Finds the first party member with skills and rebuilds skillMenu and skillIds for it. The
   * selection restarts at the top, so skillIndex is set to 0 to match.
   */
  private void selectFirstCharacter() {
    outer:
    while (true) {
      this.selectedRole = 0;
      while (!gameData.inParty[this.selectedRole]) {
        this.selectedRole++;
        if (this.selectedRole > gameData.roles.length - 1) continue outer;
      }
      this.loadSkills(this.selectedRole);
      this.skillIndex = 0;
      return;
    }
  }

  /**
   * Same search as selectFirstSlot, used on entering state 14 so the skill target cursor starts on
   * a valid member.
   */
  private void selectFirstTarget() {
    outer:
    while (true) {
      this.cursorSlot = 0;
      while (!gameData.inParty[this.cursorSlot]) {
        this.cursorSlot++;
        if (this.cursorSlot > gameData.roles.length - 1) continue outer;
      }
      return;
    }
  }

  /**
   * Rebuilds the candidate list for one equipment slot. An item is kept only if stock is above
   * zero, its slotType equals the slot, and the role class's table allows it. Rows hold icon, name
   * and count, and equipIds keeps the same order.
   */
  private void buildEquipList(int roleClass, int slotType) {
    this.equipIds = new Vector();
    this.equipMenu = new ScrollMenu(135, 150);
    this.equipMenu.setRowHeight(20);
    // MIDP anchors: 36 is BOTTOM|LEFT for the icon and name columns, and 40 is BOTTOM|RIGHT for
    // the count column.
    this.equipMenu.anchors = new int[]{36, 36, 40};
    this.equipMenu.setColumnTypes(new int[]{1, 0, 2});
    this.equipMenu.setColumnWidths(new int[]{20, 80, 30});
    for (int itemId = 0; itemId < gameData.equipCounts.length; itemId++) {
      // A single false test skips the id. For example, an item with count 2 but a different
      // slotType is left out.
      if (gameData.equipCounts[itemId] <= 0 || GameConstants.equipments[itemId].slotType != slotType || !GameMenuScreen.isEquippable(itemId, roleClass, slotType)) continue;
      this.equipIds.addElement(new Integer(itemId));
      MenuRow row = new MenuRow(3);
      Image image = ImageUtil.getIcon(4, GameConstants.equipments[itemId].iconId);
      String name = GameConstants.equipments[itemId].name;
      int count = gameData.equipCounts[itemId];
      row.set(0, image);
      row.set(1, name);
      row.set(2, new Integer(count), this.countFont);
      this.equipMenu.addRow(row);
    }
    // Shows the first candidate's description. The fresh menu starts at its top row, which
    // equipIndex 0 matches.
    if (this.equipIds.size() > 0) {
      this.statusText = GameConstants.equipments[((Integer)this.equipIds.firstElement()).intValue()].description;
      this.equipIndex = 0;
      return;
    }
    // With no candidates a fixed string is shown instead, and updateEquipChange ignores navigation
    // and confirm.
    this.statusText = "\u65e0\u9053\u5177";
    this.equipIndex = 0;
  }

  /**
   * Looks up the int[] of allowed ids for this slot type in the role class's equipTable and scans
   * it. For example, with ids {4, 7}, item 7 returns true and item 5 returns false.
   */
  private static boolean isEquippable(int itemId, int roleClass, int slotType) {
    int[] ids = (int[]) GameConstants.roleClasses[roleClass].equipTable.get(slotType);
    for (int k = 0; k < ids.length; ++k) {
      if (ids[k] != itemId) continue;
      return true;
    }
    return false;
  }

  /**
   * Lists every item with stock above zero. It is called again after an item is used, so items
   * that run out drop from the list and itemIds stays aligned with the rows.
   */
  private void buildItemList() {
    this.itemIds = new Vector();
    this.itemMenu = new ScrollMenu(100, 210);
    this.itemMenu.setRowHeight(20);
    this.itemMenu.anchors = new int[]{36, 36, 40};
    this.itemMenu.setColumnTypes(new int[]{1, 0, 2});
    // Narrower column widths than the equipment list, to fit the 105-pixel panel drawn in
    // drawItemSelect.
    this.itemMenu.setColumnWidths(new int[]{17, 48, 20});
    for (int itemId = 0; itemId < gameData.itemCounts.length; itemId++) {
      if (gameData.itemCounts[itemId] <= 0) continue;
      this.itemIds.addElement(new Integer(itemId));
      MenuRow row = new MenuRow(3);
      Image image = ImageUtil.getIcon(4, GameConstants.items[itemId].iconId);
      String name = GameConstants.items[itemId].text;
      int count = gameData.itemCounts[itemId];
      row.set(0, image);
      row.set(1, name);
      row.set(2, new Integer(count), this.countFont);
      this.itemMenu.addRow(row);
    }
  }

  /**
   * Draws the shared background, then the view for the current state. Overlay states draw their
   * base view first so the overlay sits on top. States without a case, such as 8, 9 and 13, show
   * only the background.
   */
  public final void paint(Graphics graphics) {
    // Anchor 20 is TOP|LEFT, so the background is drawn from the screen origin.
    graphics.drawImage(GameData2.background, 0, 0, 20);
    graphics.setFont(Fonts.font);
    switch (this.state) {
      case 0: {
        this.drawTitle(graphics);
        return;
      }
      case 1: {
        this.drawCharacterList(graphics);
        return;
      }
      case 2: {
        this.drawItemSelect(graphics);
        return;
      }
      case 3: {
        this.drawEquipView(graphics);
        return;
      }
      case 5: {
        this.drawSoundSettings(graphics);
        return;
      }
      case 6: {
        this.drawSaveSlots(graphics);
        return;
      }
      case 4: {
        this.drawSkillView(graphics);
        return;
      }
      case 17: {
        this.drawSaving(graphics);
        return;
      }
      case 10: {
        this.drawItemSelect(graphics);
        this.drawRewardOverlay(graphics);
        return;
      }
      case 15: {
        this.drawSkillView(graphics);
        this.drawRewardMessage(graphics);
        return;
      }
      case 11: {
        this.drawEquipView(graphics);
        this.drawEquipChange(graphics);
        return;
      }
      case 18: {
        this.drawEquipView(graphics);
        this.drawEquipChange(graphics);
        this.drawMessage(graphics);
        return;
      }
      case 12: {
        this.drawItemSelect(graphics);
        this.drawSelectRole(graphics);
        return;
      }
      case 7: {
        return;
      }
      case 14: {
        this.drawSkillView(graphics);
        this.drawRoleSelectHint(graphics);
        return;
      }
      case 19: {
        this.drawSkillView(graphics);
        this.drawRoleSelectHint(graphics);
        this.drawLowMana(graphics);
        return;
      }
      case 16: {
        this.drawSaveSlots(graphics);
        this.drawOverwriteConfirm(graphics);
        return;
      }
    }
  }

  /**
   * Draws the unfilled part of a 50-pixel experience bar from x plus offset to x plus 50, leaving
   * the earned part showing. For example, at level 3 with thresholds[0] = 100, thresholds[1] = 300
   * and exp = 200, offset = (200 - 100) * 50 / 200 = 25. At level 1 the bar uses exp over
   * thresholds[0].
   */
  private void drawStatBar(ItemList entry, Graphics graphics, int x, int y) {
    graphics.setColor(6710886);
    // progress within the current level, scaled to a 50 pixel bar
    int offset = entry.level - 2 >= 0 ? (entry.exp - GameConstants.growth[entry.roleId].expThresholds[entry.level - 2]) * 50 / (GameConstants.growth[entry.roleId].expThresholds[entry.level - 1] - GameConstants.growth[entry.roleId].expThresholds[entry.level - 2]) : entry.exp * 50 / GameConstants.growth[entry.roleId].expThresholds[entry.level - 1];
    // Drawn 3 pixels high at y + 9, below the number line of the row.
    graphics.fillRect(x + offset, y + 9, 50 - offset, 3);
  }

  private void drawLowMana(Graphics graphics) {
    // Small overlay drawn on top of the skill view. Anchor 17 is TOP|HCENTER, so the text is
    // centred on x = 120.
    PanelBox.draw(graphics, 70, 145, 100, 30);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("\u6cd5\u529b\u4e0d\u8db3!", 120, 150, 17);
  }

  /**
   * Highlights whichever option soundOn currently holds: that option gets the two-colour text
   * style and the other is drawn in grey. The value shown is the working copy, not
   * GameState.soundOn.
   */
  private void drawSoundSettings(Graphics graphics) {
    PanelBox.draw(graphics, 67, 120, 105, 80);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("\u58f0\u97f3\u5f00\u5173", 120, 130, 17);
    if (this.soundOn) {
      RandomUtil.drawText(graphics, "\u5f00\u542f", 70, 195, 36, 0xFFFFFF, 43520);
      graphics.setColor(10066329);
      graphics.drawString("\u5173\u95ed", 170, 195, 40);
    } else {
      graphics.setColor(10066329);
      graphics.drawString("\u5f00\u542f", 70, 195, 36);
      RandomUtil.drawText(graphics, "\u5173\u95ed", 170, 195, 40, 0xFFFFFF, 43520);
    }
    this.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
  }

  /**
   * Checks for null because messageBox is only created when equipment is refused or a reward
   * message is built.
   */
  private void drawMessage(Graphics graphics) {
    if (this.messageBox != null) {
      this.messageBox.render(graphics);
    }
  }

  /**
   * Anchors 36 and 40 place the two labels in the bottom-left and bottom-right corners of the
   * panel.
   */
  private void drawOverwriteConfirm(Graphics graphics) {
    PanelBox.draw(graphics, 45, 130, 150, 60);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("\u786e\u5b9e\u8986\u76d6\u6b64\u8bb0\u5f55\uff1f", 120, 135, 17);
    graphics.drawString("\u786e\u5b9a", 47, 188, 36);
    graphics.drawString("\u53d6\u6d88", 193, 188, 40);
  }

  /**
   * Shown for the single frame between choosing an empty slot and updateSaving doing the save.
   */
  private void drawSaving(Graphics graphics) {
    PanelBox.draw(graphics, 60, 130, 120, 30);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("\u6b63\u5728\u4fdd\u5b58...", 120, 135, 17);
  }

  /**
   * Each slot occupies a 35-pixel row from y = 91. The selected band is filled at 91 + saveSlot *
   * 35, so slot 2 highlights from y = 161.
   */
  private void drawSaveSlots(Graphics graphics) {
    PanelBox.draw(graphics, 67, 81, 105, 157);
    graphics.setColor(13158);
    graphics.fillRect(72, 91 + this.saveSlot * 35, 90, 35);
    for (int slot = 0; slot < GameState.saveRecords.length; ++slot) {
      graphics.setColor(0xFFFFFF);
      // A null thumbnail marks an empty record. Its date and time fields are not drawn.
      if (GameState.saveRecords[slot].thumbnail == null) {
        graphics.drawString("\u7a7a\u8bb0\u5f55", 74, 91 + slot * 35, 20);
        continue;
      }
      graphics.drawImage(GameState.saveRecords[slot].thumbnail, 73, 91 + slot * 35, 20);
      // Date and time are drawn from digit images, with semiImage and colonImage as separators.
      RandomUtil.drawDate(graphics, this.numberImage, this.semiImage, GameState.saveRecords[slot].year, GameState.saveRecords[slot].month, GameState.saveRecords[slot].day, 107, 101 + slot * 35, 20, 0);
      RandomUtil.drawTime(graphics, this.numberImage, this.colonImage, GameState.saveRecords[slot].hour, GameState.saveRecords[slot].minute, 107, 114 + slot * 35, 20, 0);
    }
    this.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
  }

  /**
   * Draws only while showingReward is true, so nothing appears in the frames between queued
   * messages.
   */
  private void drawRewardMessage(Graphics graphics) {
    if (this.showingReward) {
      this.messageBox.render(graphics);
    }
  }

  private void drawSelectRole(Graphics graphics) {
    this.drawSoftKeys(graphics, "\u9009\u62e9\u89d2\u8272", "\u8fd4\u56de");
  }

  private void drawRoleSelectHint(Graphics graphics) {
    this.drawSoftKeys(graphics, "\u9009\u62e9\u89d2\u8272", "\u8fd4\u56de");
  }

  /**
   * Draws one 78-pixel tab per party member, the skill list on the left and, while showingDetail
   * is true, the target panel sliding in. The column counter advances only for party members, so
   * tabs pack to the left with no gaps.
   */
  private void drawSkillView(Graphics graphics) {
    int column = 0;
    for (int i = 0; i < gameData.inParty.length; ++i) {
      if (!gameData.inParty[i]) continue;
      PanelBox.draw(graphics, column * 78, 18, 78, 24);
      if (this.selectedRole == i) {
        RandomUtil.drawText(graphics, gameData.roles[this.selectedRole].name, column * 78 + 4, 20, 20, 65280, 0);
      } else {
        graphics.setColor(6710886);
        graphics.drawString(gameData.roles[i].name, column * 78 + 4, 20, 20);
      }
      ++column;
    }
    if (this.showingDetail) {
      // The x offset is 105 * detailTimer / 2, which gives 0, 52 and then 105 as the timer goes
      // from 0 to 2. The panel settles beside the 105-pixel list.
      PanelBox.draw(graphics, 105 * this.detailTimer / 2, 40, 100, 157);
      int row = 0;
      for (int i = 0; i < gameData.inParty.length; ++i) {
        if (!gameData.inParty[i]) continue;
        graphics.setColor(0xFFFFFF);
        graphics.drawString(gameData.roles[i].name, 125 * this.detailTimer / 2, 50 + row * 20, 20);
        ++row;
      }
      this.drawSkillCursor(graphics, 105 * this.detailTimer / 2, 50, 13158);
    }
    PanelBox.draw(graphics, 0, 40, 105, 200);
    // paintFrame returns how many rows are visible. The rows are then painted one by one so each
    // can get its own colour.
    int visibleCount = this.skillMenu.paintFrame(graphics, 5, 45);
    for (int i = 0; i < visibleCount; ++i) {
      // Skills whose low nibble is 2 or 3 can be cast from this menu and are drawn in white. The
      // rest are drawn in grey.
      if ((GameConstants.skills[(Integer)this.skillIds.elementAt(i + this.skillMenu.topIndex)].kind & 0xF) == 2 || (GameConstants.skills[(Integer)this.skillIds.elementAt(i + this.skillMenu.topIndex)].kind & 0xF) == 3) {
        graphics.setColor(0xFFFFFF);
      } else {
        graphics.setColor(6710886);
      }
      MenuRow row = this.skillMenu.getRow(i + this.skillMenu.topIndex);
      this.skillMenu.paintRow(graphics, row, 5, 45 + this.skillMenu.rowHeight * i);
    }
    this.drawSoftKeys(graphics, "\u9009\u62e9\u6280\u80fd", "\u8fd4\u56de");
    this.drawScrollingText(graphics, this.statusText, 3, 240, 240);
  }

  /**
   * Marks the targets of the chosen skill in the slid-in panel. Low nibble 2 marks only
   * cursorSlot, and 3 marks every party member. The row counter skips non-members so each triangle
   * lines up with the names drawn at 20-pixel steps.
   */
  private void drawSkillCursor(Graphics graphics, int x, int y, int color) {
    // An empty list returns early so elementAt is never called on an empty vector.
    if (this.skillIds.size() <= 0) {
      return;
    }
    switch (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF) {
      case 2: {
        int row = 0;
        for (int slot = 0; slot < gameData.inParty.length; ++slot) {
          if (!gameData.inParty[slot]) continue;
          if (this.cursorSlot == slot) {
            graphics.setColor(color);
            graphics.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
          }
          ++row;
        }
        break;
      }
      case 3: {
        int row = 0;
        for (int slot = 0; slot < gameData.inParty.length; ++slot) {
          if (!gameData.inParty[slot]) continue;
          graphics.setColor(color);
          graphics.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
          ++row;
        }
        break;
      }
    }
  }

  /**
   * Shows the stat changes of the highlighted candidate at 13 pixels per bonus index: positive
   * values get plusImage and negative values get minusImage. A zero bonus draws nothing. The
   * candidate list panel is drawn over the right side of the equipment view.
   */
  private void drawEquipChange(Graphics graphics) {
    if (this.equipIds.size() > 0) {
      int equipId = (Integer)this.equipIds.elementAt(this.equipIndex);
      for (int index = 0; index < GameConstants.equipments[equipId].bonuses.length; ++index) {
        if (GameConstants.equipments[equipId].bonuses[index] > 0) {
          graphics.drawImage(this.plusImage, 50, 61 + index * 13, 20);
          RandomUtil.drawNumber(graphics, this.numberImage, GameConstants.equipments[equipId].bonuses[index], 65, 63 + index * 13, 20, 0);
        }
        if (GameConstants.equipments[equipId].bonuses[index] >= 0) continue;
        graphics.drawImage(this.minusImage, 50, 61 + index * 13, 20);
        RandomUtil.drawNumber(graphics, this.numberImage, GameConstants.equipments[equipId].bonuses[index], 65, 63 + index * 13, 20, 0);
      }
    }
    PanelBox.draw(graphics, 85, 60, 140, 160);
    this.equipMenu.render(graphics, 88, 63);
    this.drawSoftKeys(graphics, "\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
  }

  /**
   * Role tabs across the top, a band on the selected slot, and the detail rows for roleCursor
   * only.
   */
  private void drawEquipView(Graphics graphics) {
    this.drawHeader(graphics);
    int column = 0;
    for (int i = 0; i < gameData.inParty.length; ++i) {
      if (!gameData.inParty[i]) continue;
      PanelBox.draw(graphics, column * 78, 18, 78, 24);
      if (this.roleCursor == i) {
        RandomUtil.drawText(graphics, gameData.roles[this.roleCursor].name, column * 78 + 4, 20, 20, 65280, 0);
      } else {
        graphics.setColor(6710886);
        graphics.drawString(gameData.roles[i].name, column * 78 + 4, 20, 20);
      }
      ++column;
    }
    PanelBox.draw(graphics, 0, 40, 176, 150);
    graphics.setColor(13158);
    // The band y is 59 + equipSlotIndex * 25, one pixel above the slot icons that drawEquipDetail
    // places at 60 + index * 25.
    graphics.fillRect(84, 60 + this.equipSlotIndex * 25 - 1, 87, 20);
    // Draws only roleCursor, and only when that role is in the party.
    for (int i = 0; i < gameData.inParty.length; ++i) {
      if (!gameData.inParty[i] || this.roleCursor != i) continue;
      this.drawEquipRow(graphics, i, 0, 40);
    }
    this.drawSoftKeys(graphics, "\u67e5\u770b\u53ef\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
    this.drawScrollingText(graphics, this.statusText, 3, 240, 240);
  }

  private void drawEquipRow(Graphics graphics, int roleIndex, int unused, int y) {
    graphics.drawImage(this.equipmentIcon, 2, y + 20, 20);
    graphics.drawImage(this.roleTitleImage, 174, y + 4, 24);
    this.drawEquipDetail(graphics, gameData.roles[roleIndex], y + 1);
  }

  /**
   * The exp figure reads roleCursor rather than entry. These match because the only caller passes
   * roles[roleCursor].
   */
  private void drawEquipDetail(Graphics graphics, ItemList entry, int y) {
    graphics.setColor(0);
    RandomUtil.drawNumber(graphics, this.levelImage, entry.level, 70, y + 4, 20, 0);
    RandomUtil.drawNumber(graphics, this.numberImage, gameData.roles[this.roleCursor].exp, 169, y + 3, 24, 0);
    this.drawStatBar(entry, graphics, 123, y);
    graphics.setColor(0xFFFFFF);
    // A negative equipment id leaves the icon out but still draws the slot name.
    for (int index = 0; index < entry.equipment.length; ++index) {
      if (entry.equipment[index] >= 0) {
        graphics.drawImage(ImageUtil.getIcon(4, GameConstants.equipments[entry.equipment[index]].iconId), 85, 60 + index * 25, 20);
      }
      graphics.drawString(GameConstants.slotNames[index], 110, 61 + index * 25, 20);
    }
    for (int index = 0; index < 2; ++index) {
      RandomUtil.drawNumber(graphics, this.numberImage, entry.stats[index], 30, y + 23 + index * 13, 20, 0);
    }
    // Stats 2 and 3 show getTotalStats in state 3 and the stored stats in the equip-change states,
    // where drawEquipChange shows the bonus deltas next to them.
    for (int index = 2; index < 4; ++index) {
      if (this.state == 3) {
        RandomUtil.drawNumber(graphics, this.numberImage, entry.getTotalStats()[index], 30, y + 23 + index * 13, 20, 0);
        continue;
      }
      RandomUtil.drawNumber(graphics, this.numberImage, entry.stats[index], 30, y + 23 + index * 13, 20, 0);
    }
  }

  private void drawRewardOverlay(Graphics graphics) {
    if (this.showingReward) {
      this.messageBox.render(graphics);
    }
  }

  /**
   * Item view: gold header, item list, and the target panel that slides in while showingDetail is
   * true, using the same 0, 52, 105 offsets as the skill view.
   */
  private void drawItemSelect(Graphics graphics) {
    this.drawHeader(graphics);
    if (this.showingDetail) {
      PanelBox.draw(graphics, 105 * this.detailTimer / 2, 18, 95, 157);
      int row = 0;
      for (int i = 0; i < gameData.inParty.length; ++i) {
        if (!gameData.inParty[i]) continue;
        graphics.setColor(0xFFFFFF);
        graphics.drawString(gameData.roles[i].name, 125 * this.detailTimer / 2, 30 + row * 20, 20);
        ++row;
      }
      this.drawItemCursor(graphics, 105 * this.detailTimer / 2, 30, 13158);
    }
    PanelBox.draw(graphics, 0, 18, 105, 220);
    this.itemMenu.render(graphics, 4, 25);
    this.drawScrollingText(graphics, this.statusText, 3, 240, 240);
    this.drawSoftKeys(graphics, "\u9009\u62e9\u7269\u54c1", "\u8fd4\u56de");
  }

  /**
   * Target marker for the chosen item. Mode low nibble 2 marks cursorSlot only and 3 marks every
   * party member, laid out like drawSkillCursor.
   */
  private void drawItemCursor(Graphics graphics, int x, int y, int color) {
    if (this.itemIds.size() <= 0) {
      return;
    }
    switch (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF) {
      case 2: {
        int row = 0;
        for (int slot = 0; slot < gameData.inParty.length; ++slot) {
          if (!gameData.inParty[slot]) continue;
          if (this.cursorSlot == slot) {
            graphics.setColor(color);
            graphics.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
          }
          ++row;
        }
        break;
      }
      case 3: {
        int row = 0;
        for (int slot = 0; slot < gameData.inParty.length; ++slot) {
          if (!gameData.inParty[slot]) continue;
          graphics.setColor(color);
          graphics.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
          ++row;
        }
        break;
      }
    }
  }

  /**
   * Draws a status bar at y. Text that fits within maxWidth is drawn still. Wider text is drawn
   * twice, 20 pixels apart, shifted by textOffset, which the update handlers decrease each frame.
   */
  private void drawScrollingText(Graphics graphics, String text, int x, int y, int maxWidth) {
    PanelBox.draw(graphics, -5, y, 250, 25);
    int charsWidth = Fonts.font.charsWidth(text.toCharArray(), 0, text.length());
    if (charsWidth <= maxWidth) {
      graphics.setColor(0xFFFFFF);
      graphics.drawString(text, x, y + 3, 20);
      return;
    }
    // text too wide: scroll it as a marquee, wrapping once it has fully passed
    if (-this.textOffset > charsWidth + 20) {
      this.textOffset = 0;
    }
    graphics.setColor(0xFFFFFF);
    graphics.drawString(text, x + this.textOffset, y + 3, 20);
    graphics.drawString(text, x + this.textOffset + charsWidth + 20, y + 3, 20);
  }

  /**
   * The soft-key bar fills the bottom 20 pixels of the 240 by 320 screen that the full clip in
   * drawCharacterRow restores.
   */
  private void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
    PanelBox.draw(graphics, 0, 300, 240, 20);
    ButtonBar.draw(graphics, leftText, rightText, 0xFFFFFF);
  }

  /**
   * The selected member's row is 75 pixels tall and the others are 48. Rows after the selected one
   * move down by 27. For example, with row 0 selected at y = 18, row 1 starts at 18 + 75 = 93.
   */
  private void drawCharacterList(Graphics graphics) {
    this.drawHeader(graphics);
    int row = 0;
    for (int i = 0; i < gameData.inParty.length; ++i) {
      if (!gameData.inParty[i]) continue;
      if (this.selectedSlot == i) {
        PanelBox.draw(graphics, 0, 18 + row * 48, 240, 75);
        this.drawCharacterRow(graphics, i, 0, 18 + row * 48, true);
      } else if (this.selectedSlot < i) {
        PanelBox.draw(graphics, 0, 18 + (row - 1) * 48 + 75, 240, 48);
        this.drawCharacterRow(graphics, i, 0, 18 + (row - 1) * 48 + 75, false);
      } else {
        PanelBox.draw(graphics, 0, 18 + row * 48, 240, 48);
        this.drawCharacterRow(graphics, i, 0, 18 + row * 48, false);
      }
      ++row;
    }
    this.drawSoftKeys(graphics, "", "\u8fd4\u56de");
  }

  private void drawHeader(Graphics graphics) {
    graphics.drawImage(this.goldFontImage, 2, 2, 20);
    RandomUtil.drawNumber(graphics, this.goldNumberImage, gameData.gold, 35, 5, 20, 0);
  }

  /**
   * The expanded row draws the full portrait anchored BOTTOM|LEFT at the row's bottom plus the
   * extra stats. The collapsed row clips the portrait to a 25-pixel band and the rest to 44
   * pixels, then restores the full-screen clip for later drawing.
   */
  private void drawCharacterRow(Graphics graphics, int index, int x, int y, boolean expanded) {
    if (expanded) {
      graphics.drawImage(this.characterPortraits[index], 5, y + 75 - 2, 36);
      graphics.drawImage(this.roleNumImage, 70, y + 18, 20);
      graphics.drawImage(this.roleTitleImage, 238, y + 3, 24);
      this.drawCharacterStatsWithBars(graphics, index, gameData.roles[index], x, y);
    } else {
      graphics.setClip(0, y + 20, 240, 25);
      graphics.drawImage(this.characterPortraits[index], 5, y, 20);
      graphics.setClip(0, y, 240, 44);
      graphics.drawImage(this.roleNumImage, 70, y + 18, 20);
      graphics.drawImage(this.roleTitleImage, 238, y + 3, 24);
      this.drawCharacterStats(graphics, gameData.roles[index], x, y);
      graphics.setClip(0, 0, 240, 320);
    }
  }

  /**
   * Name, level, exp and bar, then stats 0 and 1 as current over maximum, taken from getMaxStats.
   */
  private void drawCharacterStats(Graphics graphics, ItemList entry, int x, int y) {
    graphics.setColor(0);
    graphics.drawString(entry.name, x + 3, y + 3, 20);
    RandomUtil.drawNumber(graphics, this.levelImage, entry.level, 135, y + 4, 20, 0);
    // The displayed exp is capped at expThresholds[28].
    RandomUtil.drawNumber(graphics, this.numberImage, entry.exp > GameConstants.growth[entry.roleId].expThresholds[28] ? GameConstants.growth[entry.roleId].expThresholds[28] : entry.exp, 230, y + 3, 24, 0);
    this.drawStatBar(entry, graphics, 187, y);
    for (int i = 0; i < 2; ++i) {
      RandomUtil.drawFraction(graphics, this.numberImage, this.semiImage, entry.stats[i], entry.getMaxStats()[i], 133, y + 21 + i * 13, 24, 0);
    }
  }

  /**
   * Adds stats 2 and 3 from getTotalStats below the two fractions, 13 pixels apart, for the
   * expanded row only.
   */
  private void drawCharacterStatsWithBars(Graphics graphics, int index, ItemList entry, int x, int y) {
    this.drawCharacterStats(graphics, entry, x, y);
    for (int i = 2; i < 4; ++i) {
      RandomUtil.drawNumber(graphics, this.numberImage, entry.getTotalStats()[i], 133, y + 21 + i * 13, 24, 0);
    }
  }

  private void drawTitle(Graphics graphics) {
    // Anchor 3 is HCENTER|VCENTER, so the background is centred on the 240 by 320 screen.
    graphics.drawImage(this.menuBackground, 120, 160, 3);
    // The frame steps 20 px per entry. menuIndex runs from 1 to 7, so entry 1 sits at the top
    // offset.
    graphics.drawImage(this.menuFrame, (240 - this.menuBackground.getWidth()) / 2 + 1, (this.menuIndex - 1) * 20 + (320 - this.menuBackground.getHeight()) / 2 + 10, 20);
    this.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
  }

  /**
   * Syncs the player to GameState.soundOn on every update, before the state work.
   */
  public final void update() {
    if (GameState.soundOn) {
      GameState.audio.play(GameState.audio.volume);
    } else {
      GameState.audio.stop();
    }
    // States without a case here, such as 8, 9 and 13, leave input unhandled, so the screen stays
    // put.
    switch (this.state) {
      case 0: {
        this.updateMainMenu();
        return;
      }
      case 1: {
        this.updateStatus();
        return;
      }
      case 2: {
        this.updateItemSelect();
        return;
      }
      case 3: {
        this.updateEquipView();
        return;
      }
      case 5: {
        this.updateSoundSettings();
        return;
      }
      case 19: {
        this.updateLowMana();
        return;
      }
      case 18: {
        this.updateEquipRefused();
        return;
      }
      case 17: {
        this.updateSaving();
        return;
      }
      case 16: {
        this.updateOverwriteConfirm();
        return;
      }
      case 6: {
        this.updateSaveSlots();
        return;
      }
      case 15: {
        this.updateReward();
        return;
      }
      case 4: {
        this.updateSkillSelect();
        return;
      }
      case 11: {
        this.updateEquipChange();
        return;
      }
      case 12: {
        this.updateItemTarget();
        return;
      }
      case 10: {
        this.updateItemReward();
        return;
      }
      case 14: {
        this.updateSkillTarget();
        return;
      }
      case 7: {
        return;
      }
    }
  }

  private void updateLowMana() {
    if (KeyInput.keyState != 0) {
      this.setState((byte) 14);
    }
  }

  /**
   * Uses held rather than isPressed, so the choice follows the keys while they are down. If back
   * and confirm are both down in one frame, the confirm runs last and commits the value.
   */
  private void updateSoundSettings() {
    if (KeyInput.held(4112)) {
      this.soundOn = true;
    }
    if (KeyInput.held(8256)) {
      this.soundOn = false;
    }
    if (KeyInput.held(65536)) {
      this.setState((byte) 0);
    }
    if (KeyInput.held(49184)) {
      GameState.soundOn = this.soundOn;
      this.setState((byte) 0);
    }
  }

  /**
   * Clears input so no key acts while the refusal is shown. The post-increment compares the old
   * value, so the return to state 3 needs at least 32 updates and a finished message.
   */
  private void updateEquipRefused() {
    KeyInput.clear();
    this.messageBox.update();
    if (this.rewardTimer++ > 30 && this.messageBox.finished) {
      this.rewardTimer = 0;
      this.setState((byte) 3);
    }
  }

  /**
   * Runs on the first update after the saving box was painted. It writes the record header and the
   * save, then returns to the slot list.
   */
  private void updateSaving() {
    this.fillSaveRecord();
    GameState.saveGame(this.saveSlot);
    // The score is saved only when GameState.flags[4] is set.
    if (GameState.flags[4]) {
      GameScreen.saveScore();
    }
    this.setState((byte) 6);
  }

  /**
   * Fills the chosen record's thumbnail and timestamp and saves all headers. The time zone is
   * fixed at GMT+8, not taken from the device.
   */
  private void fillSaveRecord() {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    GameState.saveRecords[this.saveSlot].thumbnail = GameData2.snapshot;
    GameState.saveRecords[this.saveSlot].year = now.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
    GameState.saveRecords[this.saveSlot].month = now.get(Calendar.MONTH) + 1;
    GameState.saveRecords[this.saveSlot].day = now.get(Calendar.DAY_OF_MONTH);
    GameState.saveRecords[this.saveSlot].hour = now.get(Calendar.HOUR_OF_DAY);
    GameState.saveRecords[this.saveSlot].minute = now.get(Calendar.MINUTE);
    GameState.saveRecords[this.saveSlot].used = true;
    GameState.saveRecordHeaders();
  }

  /**
   * Confirms on mask 32768 rather than the 49184 used elsewhere. Either answer returns to the slot
   * list.
   */
  private void updateOverwriteConfirm() {
    if (KeyInput.isPressed(32768)) {
      this.fillSaveRecord();
      GameState.saveGame(this.saveSlot);
      if (GameState.flags[4]) {
        GameScreen.saveScore();
      }
      this.setState((byte) 6);
    }
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 6);
    }
  }

  /**
   * Four slots, with wrap-around in both directions. Confirm goes to the overwrite prompt (16) for
   * a used slot, or saves at once through state 17 for an empty one.
   */
  private void updateSaveSlots() {
    if (KeyInput.isPressed(2304)) {
      ++this.saveSlot;
      if (this.saveSlot > 3) {
        this.saveSlot = 0;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.saveSlot;
      if (this.saveSlot < 0) {
        this.saveSlot = 3;
      }
    }
    if (KeyInput.isPressed(49184)) {
      if (GameState.saveRecords[this.saveSlot].used) {
        this.setState((byte) 16);
      } else {
        this.setState((byte) 17);
      }
    }
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 0);
    }
  }

  /**
   * Shows one message per queued role slot. While no message is showing, it builds the next one
   * and removes the head; when the queue is empty, it returns to target selection (14). A message
   * stays up for more than 30 updates and until the box finishes.
   */
  private void updateReward() {
    if (this.pendingRewards.size() > 0) {
      if (!this.showingReward) {
        int slot = (Integer)this.pendingRewards.firstElement();
        // Index 1 is skipped because it holds the cost. Each qualifying index replaces messageBox,
        // so the message names the highest-index positive value.
        for (int index = 0; index < GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values.length; ++index) {
          if (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[index] <= 0 || index == 1) continue;
          // The /C[...] tokens are passed as-is to MessageBox to colour the following text. The
          // role name comes from GameConstants.growth by slot.
          this.messageBox = new MessageBox(new StringBuffer().append("/C[ff00]").append(GameConstants.growth[slot].name).append("/C[ffffff]\u5f97\u5230\u4e86/C[ff0000]").append(GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[index]).append("/C[ffffff]\u70b9/C[ffff00]").append(GameConstants.statNames[index]).toString(), 240, 20);
        }
        this.pendingRewards.removeElementAt(0);
        this.showingReward = true;
      }
    } else if (!this.showingReward) {
      this.setState((byte) 14);
      this.rewardTimer = 0;
    }
    if (this.showingReward) {
      KeyInput.clear();
      this.messageBox.update();
      ++this.rewardTimer;
      if (this.messageBox.finished && this.rewardTimer > 30) {
        this.showingReward = false;
        this.rewardTimer = 0;
      }
    }
  }

  /**
   * Target selection for a skill. The cursor wraps through party members in both directions.
   * Confirm acts only when the kind's high nibble is 0x10 or 0x30, then either targets cursorSlot
   * (nibble 2) or every member (nibble 3).
   */
  private void updateSkillTarget() {
    this.textOffset -= this.scrollSpeed;
    if (KeyInput.isPressed(2304)) {
      ++this.cursorSlot;
      if (this.cursorSlot > gameData.roles.length - 1) {
        this.cursorSlot = 0;
      }
      // Skips members not in the party after wrapping. Like the first-member searches, this needs
      // at least one inParty entry to be true.
      while (!gameData.inParty[this.cursorSlot]) {
        ++this.cursorSlot;
        if (this.cursorSlot <= gameData.roles.length - 1) continue;
        this.cursorSlot = 0;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.cursorSlot;
      if (this.cursorSlot < 0) {
        this.cursorSlot = gameData.roles.length - 1;
      }
      while (!gameData.inParty[this.cursorSlot]) {
        --this.cursorSlot;
        if (this.cursorSlot >= 0) continue;
        this.cursorSlot = gameData.roles.length - 1;
      }
    }
    if (KeyInput.isPressed(49184)) {
      if ((GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF0) == 16 || (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF0) == 48) {
        switch (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF) {
          case 2: {
            // values[1] is the skill's cost, compared against the caster's stats[1]. If the
            // caster cannot pay, state 19 shows the low-mana overlay, and any key then returns to
            // 14.
            if (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[1] > gameData.roles[this.selectedRole].stats[1]) {
              this.setState((byte) 19);
              break;
            }
            // The cost is taken from the caster before any effect is applied, and pendingRewards
            // is emptied so state 15 shows only this cast's targets.
            gameData.roles[this.selectedRole].stats[1] -= GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[1];
            this.pendingRewards = new Vector();
            this.applySkill(this.cursorSlot);
            this.setState((byte) 15);
            break;
          }
          case 3: {
            if (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[1] > gameData.roles[this.selectedRole].stats[1]) {
              this.setState((byte) 19);
              break;
            }
            gameData.roles[this.selectedRole].stats[1] -= GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values[1];
            this.pendingRewards = new Vector();
            // All party members get the effect for a single cost payment.
            for (int slot = 0; slot < gameData.inParty.length; ++slot) {
              if (!gameData.inParty[slot]) continue;
              this.applySkill(slot);
            }
            this.setState((byte) 15);
            break;
          }
        }
      }
      // Runs after any confirm, including one that led to state 19 or matched no case.
      KeyInput.clear();
    }
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 4);
    }
  }

  /**
   * Queues the slot for a message, then adds the skill's values to each stat except index 1, which
   * is the cost. Each result is clamped to getMaxStats. For example, stats[0] = 80 with a value of
   * 50 and a maximum of 100 gives 100.
   */
  private void applySkill(int slot) {
    this.pendingRewards.addElement(new Integer(slot));
    int[] stats = gameData.roles[slot].stats;
    int[] skillStats = GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].values;
    for (int i = 0; i < stats.length; ++i) {
      if (i != 1) {
        stats[i] = stats[i] + skillStats[i];
      }
      if (stats[i] <= gameData.roles[slot].getMaxStats()[i]) continue;
      stats[i] = gameData.roles[slot].getMaxStats()[i];
    }
  }

  /**
   * Target selection for an item, with the same cursor wrap as the skill version. Either back mask
   * returns to the item list, and setState(2) closes the panel through showItemName.
   */
  private void updateItemTarget() {
    this.textOffset -= this.scrollSpeed;
    if (KeyInput.isPressed(2304)) {
      ++this.cursorSlot;
      if (this.cursorSlot > gameData.roles.length - 1) {
        this.cursorSlot = 0;
      }
      while (!gameData.inParty[this.cursorSlot]) {
        ++this.cursorSlot;
        if (this.cursorSlot <= gameData.roles.length - 1) continue;
        this.cursorSlot = 0;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.cursorSlot;
      if (this.cursorSlot < 0) {
        this.cursorSlot = gameData.roles.length - 1;
      }
      while (!gameData.inParty[this.cursorSlot]) {
        --this.cursorSlot;
        if (this.cursorSlot >= 0) continue;
        this.cursorSlot = gameData.roles.length - 1;
      }
    }
    if (KeyInput.isPressed(49184) && ((GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF0) == 16 || (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF0) == 48)) {
      switch (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF) {
        case 2: {
          // A consumable loses one count per use, even when nibble 3 applies it to the whole
          // party.
          if (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].consumable) {
            gameData.itemCounts[(Integer)this.itemIds.elementAt(this.selectedItem)] = gameData.itemCounts[(Integer)this.itemIds.elementAt(this.selectedItem)] - 1;
          }
          this.pendingRewards = new Vector();
          this.applyItem(this.cursorSlot);
          this.setState((byte) 10);
          break;
        }
        case 3: {
          this.showingDetail = true;
          if (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].consumable) {
            gameData.itemCounts[(Integer)this.itemIds.elementAt(this.selectedItem)] = gameData.itemCounts[(Integer)this.itemIds.elementAt(this.selectedItem)] - 1;
          }
          this.pendingRewards = new Vector();
          for (int slot = 0; slot < gameData.inParty.length; ++slot) {
            if (!gameData.inParty[slot]) continue;
            this.applyItem(slot);
          }
          this.setState((byte) 10);
          break;
        }
      }
    }
    if (KeyInput.isPressed(65536) || KeyInput.isPressed(4112)) {
      this.setState((byte) 2);
    }
  }

  /**
   * Unlike applySkill, every stat index including 1 gets the item's value, each clamped to
   * getMaxStats.
   */
  private void applyItem(int slot) {
    this.pendingRewards.addElement(new Integer(slot));
    int[] stats = gameData.roles[slot].stats;
    int[] itemEffects = GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].intValues;
    for (int i = 0; i < stats.length; ++i) {
      stats[i] = stats[i] + itemEffects[i];
      if (stats[i] <= gameData.roles[slot].getMaxStats()[i]) continue;
      stats[i] = gameData.roles[slot].getMaxStats()[i];
    }
  }

  /**
   * While the target panel slides in, input is ignored. detailTimer rises by 1 per update and,
   * once past 2, is held at 2 and state 14 is entered. Otherwise the side masks switch roles, the
   * up and down masks move through the skills, and confirm opens the panel for usable kinds.
   */
  private void updateSkillSelect() {
    this.textOffset -= this.scrollSpeed;
    if (this.showingDetail) {
      ++this.detailTimer;
      if (this.detailTimer > 2) {
        this.detailTimer = 2;
        this.setState((byte) 14);
      }
      return;
    }
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 0);
    }
    if (KeyInput.isPressed(8256)) {
      ++this.selectedRole;
      if (this.selectedRole > gameData.roles.length - 1) {
        this.selectedRole = 0;
      }
      while (!gameData.inParty[this.selectedRole]) {
        ++this.selectedRole;
        if (this.selectedRole <= gameData.roles.length - 1) continue;
        this.selectedRole = 0;
      }
      // Switching roles rebuilds the list, whose selection starts at the top, so skillIndex is
      // reset to match.
      this.loadSkills(this.selectedRole);
      this.skillIndex = 0;
    }
    if (KeyInput.isPressed(4112)) {
      --this.selectedRole;
      if (this.selectedRole < 0) {
        this.selectedRole = gameData.roles.length - 1;
      }
      while (!gameData.inParty[this.selectedRole]) {
        --this.selectedRole;
        if (this.selectedRole >= 0) continue;
        this.selectedRole = gameData.roles.length - 1;
      }
      this.loadSkills(this.selectedRole);
      this.skillIndex = 0;
    }
    // Returns before the list keys run, so an empty skill list never reaches elementAt.
    if (this.skillIds.size() <= 0) {
      return;
    }
    if (KeyInput.isPressed(2304)) {
      this.skillMenu.moveDown();
      this.statusText = GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillMenu.selectedIndex)].description;
      this.textOffset = 0;
      this.skillIndex = this.skillMenu.selectedIndex;
    }
    if (KeyInput.isPressed(1028)) {
      this.skillMenu.moveUp();
      this.statusText = GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillMenu.selectedIndex)].description;
      this.textOffset = 0;
      this.skillIndex = this.skillMenu.selectedIndex;
    }
    if (KeyInput.isPressed(49184)) {
      this.skillIndex = this.skillMenu.selectedIndex;
      if ((GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF0) == 16 || (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF0) == 48) {
        switch (GameConstants.skills[(Integer)this.skillIds.elementAt(this.skillIndex)].kind & 0xF) {
          case 2: {
            this.showingDetail = true;
            return;
          }
          case 3: {
            this.showingDetail = true;
            return;
          }
        }
      }
    }
  }

  /**
   * Rebuilds the skill menu for the slot. Row i matches skillIds element i, and the second column
   * shows values[1] as the cost.
   */
  private void loadSkills(int slot) {
    this.skillMenu = new ScrollMenu(100, 190);
    this.skillIds = new Vector();
    this.skillMenu.setRowHeight(20);
    this.skillMenu.anchors = new int[]{36, 40};
    this.skillMenu.setColumnTypes(new int[]{0, 2});
    this.skillMenu.setColumnWidths(new int[]{77, 20});
    // skills.get returns the id object that is stored in skillIds, and the cast unboxes it for the
    // table lookups.
    for (int i = 0; i < gameData.roles[slot].skills.count; ++i) {
      int skillId = (Integer)gameData.roles[slot].skills.get(i);
      this.skillIds.addElement(gameData.roles[slot].skills.get(i));
      MenuRow row = new MenuRow(2);
      String skillName = GameConstants.skills[skillId].name;
      int skillCost = GameConstants.skills[skillId].values[1];
      row.set(0, skillName);
      row.set(1, new Integer(skillCost), this.countFont);
      this.skillMenu.addRow(row);
    }
    if (this.skillIds.size() > 0) {
      this.statusText = GameConstants.skills[(Integer)this.skillIds.firstElement()].description;
      return;
    }
    // A fixed string is shown when the role has no skills.
    this.statusText = "\u6ca1\u6709\u6280\u80fd";
  }

  /**
   * Equipment choice for roleCursor's current slot. Back returns to state 3, but the rest of this
   * update still runs in the same frame.
   */
  private void updateEquipChange() {
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 3);
    }
    if (this.equipIds.size() <= 0) {
      return;
    }
    if (KeyInput.isPressed(2304)) {
      this.equipMenu.moveDown();
      this.statusText = GameConstants.equipments[(Integer)this.equipIds.elementAt(this.equipMenu.selectedIndex)].description;
      this.textOffset = 0;
      this.equipIndex = this.equipMenu.selectedIndex;
    }
    if (KeyInput.isPressed(1028)) {
      this.equipMenu.moveUp();
      this.statusText = GameConstants.equipments[(Integer)this.equipIds.elementAt(this.equipMenu.selectedIndex)].description;
      this.textOffset = 0;
      this.equipIndex = this.equipMenu.selectedIndex;
    }
    if (KeyInput.isPressed(49184)) {
      // A fixed slot in the role's growth entry blocks the change. State 18 shows the refusal
      // message over the equip views.
      if (GameConstants.growth[this.roleCursor].fixedEquipment[this.equipSlotIndex]) {
        this.setState((byte) 18);
        this.messageBox = new MessageBox("/C[ff0000]\u88c5\u5907\u56fa\u5b9a\u4e0d\u53ef\u66f4\u6362!", 240, 20);
        return;
      }
      int equipId = (Integer)this.equipIds.elementAt(this.equipIndex);
      // The old item goes back into stock before the new one is taken. For example, swapping item
      // 5 for item 8 with counts 0 and 1 leaves 1 and 0.
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] >= 0) {
        gameData.equipCounts[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]]++;
      }
      gameData.equipCounts[equipId]--;
      gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] = equipId;
      // Stats are recomputed and the list rebuilt, so new counts show and an item now at zero
      // disappears.
      gameData.roles[this.roleCursor].updateStats();
      this.buildEquipList(gameData.roles[this.roleCursor].roleClass, this.equipSlotIndex);
    }
  }

  /**
   * Equipment view input. The side masks cycle party members, and the up and down masks cycle
   * slots 0 to 3. Each move refreshes statusText with the equipped item's name or a fixed string
   * for an empty slot. Confirm lists candidates for the slot.
   */
  private void updateEquipView() {
    this.textOffset -= this.scrollSpeed;
    // Back resets the cursors. Entering again through the main menu runs selectFirstEquipRole,
    // which reselects a party member.
    if (KeyInput.isPressed(65536)) {
      this.textOffset = 0;
      this.roleCursor = 0;
      this.equipIndex = 0;
      this.setState((byte) 0);
    }
    if (KeyInput.isPressed(8256)) {
      ++this.roleCursor;
      if (this.roleCursor > gameData.roles.length - 1) {
        this.roleCursor = 0;
      }
      while (!gameData.inParty[this.roleCursor]) {
        ++this.roleCursor;
        if (this.roleCursor <= gameData.roles.length - 1) continue;
        this.roleCursor = 0;
      }
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
        this.statusText = "\u65e0\u88c5\u5907";
        this.textOffset = 0;
      } else {
        this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
        this.textOffset = 0;
      }
    }
    if (KeyInput.isPressed(4112)) {
      --this.roleCursor;
      if (this.roleCursor < 0) {
        this.roleCursor = gameData.roles.length - 1;
      }
      while (!gameData.inParty[this.roleCursor]) {
        --this.roleCursor;
        if (this.roleCursor >= 0) continue;
        this.roleCursor = gameData.roles.length - 1;
      }
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
        this.statusText = "\u65e0\u88c5\u5907";
        this.textOffset = 0;
      } else {
        this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
        this.textOffset = 0;
      }
    }
    if (KeyInput.isPressed(2304)) {
      ++this.equipSlotIndex;
      if (this.equipSlotIndex > 3) {
        this.equipSlotIndex = 0;
      }
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
        this.statusText = "\u65e0\u88c5\u5907";
        this.textOffset = 0;
      } else {
        this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
        this.textOffset = 0;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.equipSlotIndex;
      if (this.equipSlotIndex < 0) {
        this.equipSlotIndex = 3;
      }
      if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
        this.statusText = "\u65e0\u88c5\u5907";
        this.textOffset = 0;
      } else {
        this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
        this.textOffset = 0;
      }
    }
    if (KeyInput.isPressed(49184)) {
      this.buildEquipList(gameData.roles[this.roleCursor].roleClass, this.equipSlotIndex);
      this.setState((byte) 11);
    }
  }

  /**
   * Same message queue as updateReward, but index 1 is not skipped. Once the queue is empty and no
   * message is showing, the item list is rebuilt before setState(2), so showItemName reads the
   * updated list.
   */
  private void updateItemReward() {
    if (this.pendingRewards.size() > 0) {
      if (!this.showingReward) {
        int slot = (Integer)this.pendingRewards.firstElement();
        for (int index = 0; index < GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].intValues.length; ++index) {
          if (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].intValues[index] <= 0) continue;
          this.messageBox = new MessageBox(new StringBuffer().append("/C[ff00]").append(GameConstants.growth[slot].name).append("/C[ffffff]\u5f97\u5230\u4e86/C[ff0000]").append(GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].intValues[index]).append("/C[ffffff]\u70b9/C[ffff00]").append(GameConstants.statNames[index]).toString(), 240, 20);
        }
        this.pendingRewards.removeElementAt(0);
        this.showingReward = true;
      }
    } else if (!this.showingReward) {
      this.buildItemList();
      this.setState((byte) 2);
      // The rebuilt menu starts at its top row, so selectedItem is reset to match.
      this.selectedItem = 0;
      this.rewardTimer = 0;
    }
    if (this.showingReward) {
      KeyInput.clear();
      this.messageBox.update();
      ++this.rewardTimer;
      if (this.messageBox.finished && this.rewardTimer > 30) {
        this.showingReward = false;
        this.rewardTimer = 0;
      }
    }
  }

  /**
   * Item list input. While the panel slides in, it advances detailTimer and then enters target
   * selection (12). Back resets the menu and returns to the main menu. Either confirm mask opens
   * the panel for items whose mode allows menu use.
   */
  private void updateItemSelect() {
    this.textOffset -= this.scrollSpeed;
    if (this.showingDetail) {
      ++this.detailTimer;
      if (this.detailTimer > 2) {
        this.detailTimer = 2;
        this.setState((byte) 12);
      }
      return;
    }
    if (KeyInput.isPressed(65536)) {
      this.itemMenu.reset();
      this.selectedItem = 0;
      this.textOffset = 0;
      this.setState((byte) 0);
    }
    // Returns before the list keys so elementAt is never called on an empty list.
    if (this.itemIds.size() <= 0) {
      return;
    }
    if (KeyInput.isPressed(2304)) {
      this.itemMenu.moveDown();
      this.statusText = GameConstants.items[(Integer)this.itemIds.elementAt(this.itemMenu.selectedIndex)].label;
      this.textOffset = 0;
      this.selectedItem = this.itemMenu.selectedIndex;
    }
    if (KeyInput.isPressed(1028)) {
      this.itemMenu.moveUp();
      this.statusText = GameConstants.items[(Integer)this.itemIds.elementAt(this.itemMenu.selectedIndex)].label;
      this.textOffset = 0;
      this.selectedItem = this.itemMenu.selectedIndex;
    }
    if (KeyInput.isPressed(49184) || KeyInput.isPressed(8256)) {
      this.selectedItem = this.itemMenu.selectedIndex;
      if ((GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF0) == 16 || (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF0) == 48) {
        switch (GameConstants.items[(Integer)this.itemIds.elementAt(this.selectedItem)].mode & 0xF) {
          case 2: {
            this.showingDetail = true;
            return;
          }
          case 3: {
            this.showingDetail = true;
            return;
          }
        }
      }
    }
  }

  /**
   * Status list: the up and down masks move selectedSlot through party members with wrap-around,
   * and back returns to the main menu.
   */
  private void updateStatus() {
    ++this.frameCounter;
    if (this.frameCounter > this.frameLimit) {
      this.frameCounter = 0;
    }
    if (KeyInput.isPressed(2304)) {
      ++this.selectedSlot;
      if (this.selectedSlot > gameData.roles.length - 1) {
        this.selectedSlot = 0;
      }
      while (!gameData.inParty[this.selectedSlot]) {
        ++this.selectedSlot;
        if (this.selectedSlot <= gameData.roles.length - 1) continue;
        this.selectedSlot = 0;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.selectedSlot;
      if (this.selectedSlot < 0) {
        this.selectedSlot = gameData.roles.length - 1;
      }
      while (!gameData.inParty[this.selectedSlot]) {
        --this.selectedSlot;
        if (this.selectedSlot >= 0) continue;
        this.selectedSlot = gameData.roles.length - 1;
      }
    }
    if (KeyInput.isPressed(65536)) {
      this.setState((byte) 0);
    }
  }

  /**
   * The up and down masks wrap menuIndex within 1 to 7 and confirm runs the entry. Back marks the
   * game as out of the menu, resets GameData2 and shows the owner screen again.
   */
  private void updateMainMenu() {
    ++this.frameCounter;
    if (this.frameCounter > this.frameLimit) {
      this.frameCounter = 0;
    }
    if (KeyInput.isPressed(2304)) {
      ++this.menuIndex;
      if (this.menuIndex > 7) {
        this.menuIndex = 1;
      }
    }
    if (KeyInput.isPressed(1028)) {
      --this.menuIndex;
      if (this.menuIndex < 1) {
        this.menuIndex = 7;
      }
    }
    if (KeyInput.isPressed(49184)) {
      this.handleMenuSelect();
    }
    if (KeyInput.isPressed(65536)) {
      GameState.inMenu = false;
      GameData2.reset();
      GameDisplay.show(this.owner);
    }
  }

  /**
   * menuIndex 1 to 6 doubles as the state number. The cursor set-up runs before setState so that
   * the entry action (for example showEquipName for state 3) reads a valid roleCursor.
   */
  private void handleMenuSelect() {
    switch (this.menuIndex) {
      case 1: {
        this.selectFirstRole();
        this.setState(this.menuIndex);
        return;
      }
      case 2: {
        this.setState(this.menuIndex);
        return;
      }
      case 4: {
        this.selectFirstCharacter();
        this.setState(this.menuIndex);
        return;
      }
      case 5:
      case 6: {
        this.soundOn = GameState.soundOn;
        this.setState(this.menuIndex);
        return;
      }
      case 3: {
        this.selectFirstEquipRole();
        this.setState(this.menuIndex);
        return;
      }
      // Leaves to a new MainScene. It clears the image and constant caches, stops and closes
      // audio, and sets ScreenParams.instance to null first.
      case 7: {
        GameState.inMenu = false;
        GameData2.reset();
        ImageUtil.clear();
        GameConstants.clear();
        GameState.audio.stop();
        GameState.audio.close();
        ScreenParams.instance = null;
        GameDisplay.show(new MainScene(new MenuScreen(false)));
        return;
      }
    }
  }

  /**
   * Stores the state, then runs entry work for states 2, 3, 4, 12 and 14. Other states, including
   * the message and save states, only change the field.
   */
  private void setState(byte state) {
    this.state = state;
    switch (this.state) {
      case 0:
      case 1: {
        return;
      }
      case 12: {
        this.selectFirstSlot();
        return;
      }
      case 14: {
        this.selectFirstTarget();
        return;
      }
      case 4: {
        // Rebuilds the skill list each time state 4 is entered and closes the target panel, so
        // returning from a cast shows the list with the panel reset.
        this.loadSkills(this.selectedRole);
        this.showingDetail = false;
        this.detailTimer = 0;
        return;
      }
      case 2: {
        this.showItemName();
        return;
      }
      case 3: {
        this.showEquipName();
        return;
      }
    }
  }

  /**
   * Shows the equipped item's name for the current role and slot, or a fixed string when the slot
   * value is negative. It also restarts the marquee.
   */
  private void showEquipName() {
    if (gameData.roles[this.roleCursor].equipment[this.equipSlotIndex] < 0) {
      this.statusText = "\u65e0\u88c5\u5907";
      this.textOffset = 0;
    } else {
      this.statusText = GameConstants.equipments[gameData.roles[this.roleCursor].equipment[this.equipSlotIndex]].name;
      this.textOffset = 0;
    }
  }

  /**
   * Shows the first item's label, or a fixed string when the list is empty. It also closes the
   * target panel so the item view opens without it.
   */
  private void showItemName() {
    if (this.itemIds.size() > 0) {
      this.statusText = GameConstants.items[(Integer)this.itemIds.firstElement()].label;
    } else {
      this.statusText = "\u6ca1\u6709\u7269\u54c1\uff01";
    }
    this.showingDetail = false;
    this.detailTimer = 0;
  }

  /**
   * Empty because input is polled through KeyInput in update().
   */
  public final void onKeyPressed(int key) {
  }

  /**
   * Loads game data and every image used by the views. buildItemList runs last because its rows
   * use countFont, which is loaded above it.
   */
  public final void init() {
    gameData.load();
    this.panelRenderer = new PanelBox();
    this.numberImage = RandomUtil.loadImage("/common/num00.png");
    this.countFont = RandomUtil.loadImage("/common/num01.png");
    this.goldNumberImage = RandomUtil.loadImage("/common/num07.png");
    this.menuBackground = RandomUtil.loadImage("/gamemenu/00_gameui.png");
    this.menuFrame = RandomUtil.loadImage("/gamemenu/03_gameui.png");
    this.levelImage = RandomUtil.loadImage("/common/num05.png");
    this.semiImage = RandomUtil.loadImage("/common/semi.png");
    this.colonImage = RandomUtil.loadImage("/common/maohao.png");
    this.goldFontImage = RandomUtil.loadImage("/common/goldfont.png");
    // Portrait paths are numbered from 1, so index 0 loads file 1.
    for (int i = 0; i < this.characterPortraits.length; ++i) {
      this.characterPortraits[i] = RandomUtil.loadImage(new StringBuffer().append("/common/zhujue").append(i + 1).append(".png").toString());
    }
    this.roleNumImage = RandomUtil.loadImage("/gamemenu/role_num.png");
    this.roleTitleImage = RandomUtil.loadImage("/gamemenu/role_title.png");
    this.equipmentIcon = RandomUtil.loadImage("/gamemenu/equipment.png");
    this.plusImage = RandomUtil.loadImage("/gamemenu/equipment_plus.png");
    this.minusImage = RandomUtil.loadImage("/gamemenu/equipment_decrease.png");
    this.buildItemList();
  }
}
