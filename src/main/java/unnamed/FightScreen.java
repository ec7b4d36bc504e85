/*
 * Runs one turn-based fight between the party and the enemies listed in the static battleSetup.
 * init must run first: it builds the units from battleSetup and a fight data resource, then update
 * and paint are called each frame. update switches on the integer phase, a state machine that
 * moves from choosing an actor, through command, target choice, and attack, skill or item
 * resolution, to the end of the turn. activeUnit, currentTarget, selectedSkill, selectedItem and
 * skillEffect carry the current action from one phase to the next, and the same phase value
 * chooses what paint draws on top. A win leads to staged reward screens that pay exp, money, new
 * skills and drops into GameState, and every exit clears battleSetup and shows the listener given
 * to the constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the fight state in instance fields, apart from the static battleSetup and origin, which
 * cacheUnitSprites and each fight load also use.
 */
public final class FightScreen
		implements Navigable {
	/**
	 * Fight description assigned outside this class before init. initUnits reads its hero and
	 * enemy ids, battlefield and escape flag. Its sprites array caches skill animations and its
	 * dirty flags mark the sprite paths in use. Every exit from the fight calls clearDirty and
	 * sets it to null, so it must be assigned again before the next FightScreen is initialised.
	 */
	public static SpriteCache battleSetup;
	public int battlefieldIndex;
	/**
	 * The unit whose turn is running. pickNextUnit sets it, and most phase handlers branch on its
	 * kind: 0 for a hero, 1 for an enemy.
	 */
	public Unit activeUnit;
	/**
	 * Index of the chosen target. It indexes allyUnits or enemyUnits depending on the actor's kind
	 * and the skill or item target type, so it must point at a living unit before any phase reads
	 * it.
	 */
	public int currentTarget;
	public Unit[] allyUnits;
	public Unit[] enemyUnits;
	public boolean escapeAllowed;
	/**
	 * Per-round turn flags that run parallel to allyUnits and enemyUnits. pickNextUnit sets them,
	 * and resetActedFlags clears both once nobody is left to act.
	 */
	public boolean[] unitDone;
	public boolean[] enemyDone;
	public EffectLayer effectLayer;
	public Image selectImage;
	public Image healNumImage;
	public Image damageNumImage;
	public Image numBlueImage;
	public Image numCyanImage;
	public AnchoredSprite backgroundSprite;
	public Image numYellowImage;
	public Image levelUpImage;
	public Image heroImage1;
	public Image heroImage2;
	public Image heroImage3;
	public Image barImage;
	public Image goldFontImage;
	public Image goldNumImage;
	public Image expPlusImage;
	public Image goldPlusImage;
	public PanelBox menuPanel;
	public ScrollMenu commandMenu;
	public boolean commandMenuOpen;
	/**
	 * Column layout passed unchanged to each ScrollMenu built for the skill and item lists: a text
	 * column and a number column.
	 */
	public final int[] menuColumnTypes = {0, 2};
	public final int[] menuColumnWidths = {96, 20};
	public final int[] menuAnchors = {36, 40};
	/**
	 * Maps command menu rows to items. buildItemMenu fills it from index 0 in row order, so row k
	 * holds the item shown at row k, and unused trailing slots stay null.
	 */
	public GameData[] itemSlots;
	/**
	 * A floating damage or heal number rises riseSpeed pixels a frame and is dropped once it
	 * is above maxRise.
	 */
	private int maxRise = 20;
	private int riseSpeed = 2;
	/**
	 * Choices made in the skill or item menu. The target, resolve and render phases read them
	 * until the next choice replaces them.
	 */
	public GameData selectedItem;
	public SkillEntry selectedSkill;
	/**
	 * Animation of the chosen skill, taken from battleSetup.sprites and rewound when the skill is
	 * chosen. updateSkillMenu leaves it null for a skill whose imageIndex is -1, and the hit and
	 * recover handlers set it to null when the action ends.
	 */
	public Animation skillEffect;
	/**
	 * messageBox shows the escape result in phases 16 and 19. popupMessage shows one reward popup
	 * at a time from stage 5 onward.
	 */
	public MessageBox messageBox;
	public MessageBox popupMessage;
	/**
	 * expReward holds the enemies' summed exp and is added to each surviving hero's exp
	 * in chunks of expChunk. moneyReward holds the summed money and is added to GameState.money
	 * in chunks of moneyChunk.
	 */
	private int expReward;
	private int moneyReward;
	/**
	 * Drop queues filled by rollItemDrops and rollEquipDrops after a win, then emptied from the
	 * front by reward stages 6 and 7.
	 */
	private Vector itemDropQueue = new Vector();
	private Vector equipDrops = new Vector();
	/**
	 * Per-ally-slot lists of skill indexes gained on level-up during stage 3 and announced in
	 * stage 5. Slots of heroes that never level up stay null.
	 */
	public Vector[] learnedSkills;
	/**
	 * Current state of the fight; update and paint both switch on it. It starts at -1, so the
	 * first frames run the opening delay.
	 */
	public int phase = -1;
	/**
	 * Arrays read from the fight data resource by loadFightData. The allyStats and enemyStats rows
	 * of 8 are indexed by hero id and enemy type id and become the units' stats.
	 */
	public int[] fightData;
	public int[] allyTypeIds;
	public int[][] allyStats;
	public int[] enemyTypeIds;
	public int[][] enemyStats;
	/**
	 * Fight anchor read from the fight data. Unit positions are offsets from it, and the
	 * battlefield image is drawn at it.
	 */
	public static int originX;
	public static int originY;
	/**
	 * Three slots from the fight file. A hero's slot is its index in GameState.teamMembers and an
	 * enemy's is its index in enemyUnits, so hero indexes must stay below 3 and there can be at
	 * most 3 enemies.
	 */
	public int[] allyOffsetX = new int[3];
	public int[] allyOffsetY = new int[3];
	private Image semiImage;
	private IdleBehavior battlefieldInfo;
	/**
	 * Frame counters for the opening delay of phase -1 and the wait of phase 18. Each is reset to
	 * 0 when its wait ends.
	 */
	private int actionTimer;
	private int waitTimer;
	/**
	 * Screen shown when the fight ends, whether by escape, by defeat, or by leaving the reward
	 * screen.
	 */
	private Navigable returnListener;
	private Image battlefieldImage;
	/**
	 * Result codes that match the literals stored in GameState.battleResult: 0 when every enemy
	 * falls, 1 when every hero falls, 2 after an escape.
	 */
	public static int stateWon = 0;
	public static int stateLost = 1;
	public static int stateFled = 2;
	public static int stateSample4 = 3;
	public static int stateSample5 = 5;
	/**
	 * Reward sequence counters. stepIndex is the stage, stepTimer counts frames within it, and
	 * stepUnit is the ally slot being paid or announced.
	 */
	public int stepIndex;
	public int stepTimer = 0;
	public int stepUnit;
	/**
	 * Countdowns that slide reward lines into place. moveCountdown starts at 6 and offsets the exp
	 * and gold lines; hitCountdown starts at 3 and offsets the level-up image. Both stop at 0.
	 */
	public int moveCountdown = 6;
	public int hitCountdown = 3;
	/**
	 * Set for an ally slot once that hero levels up in stage 3. renderLevelRows then draws the
	 * level-up image and the new level.
	 */
	public boolean[] unitLeveled;
	/**
	 * True while a reward popup is on screen. The drop and skill stages wait for it to clear
	 * before taking the next entry.
	 */
	public boolean popupShowing;
	/**
	 * Screen shake state used by updateShake. Any collision with rect[3] above 10 restarts it.
	 */
	private int shakeFrame;
	private int shakeAmplitude;
	/**
	 * Running total of the chunks paid in the current exp or money stage. It is compared with the
	 * reward to detect the final partial chunk.
	 */
	private int chunkSum;
	/**
	 * Chunk sizes for paying rewards. computeMoneyReward recomputes moneyChunk from moneyChunks,
	 * while expChunk stays at 21.
	 */
	private int expChunk = 21;
	private int moneyChunk = 7;
	private int moneyChunks = 20;

	/**
	 * Rebuilds commandMenu with one row per owned item whose mode has a nonzero high nibble,
	 * showing the item's name and count. Example: owning 2 of item 4 and 0 of item 5 gives a row
	 * for item 4 only, stored in itemSlots[0].
	 */
	private void buildItemMenu() {
		commandMenu = new ScrollMenu(120, 80, 20, menuColumnTypes, menuColumnWidths, menuAnchors);
		itemSlots = new GameData[GameState.itemCounts.length];
		int numMenuItems = 0;
		for (int i = 0; i < GameState.itemCounts.length; i ++) {
			if (GameState.itemCounts[i] > 0 &&
					(GameConstants.items[i].mode & 240) != 0 &&
					(GameConstants.items[i].mode & 240) != 3) {
				// numMenuItems advances only here, which keeps the itemSlots indexes aligned with
				// the menu rows.
				MenuRow row = new MenuRow(commandMenu.font);
				itemSlots[numMenuItems++] = GameConstants.items[i];
				String itemLabel = GameConstants.items[i].text;
				int itemCount = GameState.itemCounts[i];
				row.set(0, itemLabel);
				row.set(1, new Integer(itemCount));
				commandMenu.addRow(row);
			}
		}
	}

	/**
	 * Rebuilds commandMenu from the active hero's skill list. Each row shows the skill's name and
	 * the negation of values[1], the value that updateSkillTarget subtracts from mp.
	 */
	private void buildSkillMenu() {
		commandMenu = new ScrollMenu(120, 80, 20, menuColumnTypes, menuColumnWidths, menuAnchors);
		int numMenuItems = GameState.heroes[activeUnit.id].skills.count;
		for (int i = 0; i < numMenuItems; i ++) {
			int skillIndex = ((Integer) GameState.heroes[activeUnit.id].skills.get(i)).intValue();
			if ((GameConstants.skills[skillIndex].kind & 240) != 0 &&
					(GameConstants.skills[skillIndex].kind & 240) != 3) {
				MenuRow row = new MenuRow(commandMenu.font);
				String skillLabel = GameConstants.skills[skillIndex].name;
				int skillCost = -GameConstants.skills[skillIndex].values[1];
				row.set(0, skillLabel);
				row.set(1, new Integer(skillCost));
				commandMenu.addRow(row);
			}
		}
	}

	/**
	 * Only stores the screen to return to; init builds all of the fight state later.
	 */
	public FightScreen(Navigable listener) {
		returnListener = listener;
	}

	/**
	 * Creates one Unit per id in battleSetup and copies the battlefield, escape flag and owner.
	 * loadResources fills in positions, stats and sprites later.
	 */
	private void initUnits() {
		currentTarget = 0;
		allyUnits = new Unit[battleSetup.heroIds.length];
		unitDone = new boolean[battleSetup.heroIds.length];
		enemyUnits = new Unit[battleSetup.enemyIds.length];
		enemyDone = new boolean[battleSetup.enemyIds.length];
		for (int i = 0; i < allyUnits.length; i ++) {
			allyUnits[i] = new Unit();
			allyUnits[i].id = battleSetup.heroIds[i];
		}
		for (int i = 0; i < enemyUnits.length; i ++) {
			enemyUnits[i] = new Unit();
			enemyUnits[i].id = battleSetup.enemyIds[i];
		}
		battlefieldIndex = battleSetup.battlefield;
		escapeAllowed = battleSetup.escapeAllowed;
		battlefieldInfo = battleSetup.owner;
	}

	/**
	 * Builds everything update and paint need. initUnits and loadFightData must run first, because
	 * the placement loops below read the ids, allyStats, enemyStats, origin and offsets they fill.
	 */
	private void loadResources() {
		initUnits();
		loadFightData();
		menuPanel = new PanelBox();
		selectImage = RandomUtil.loadImage("/fight/map_choose.png");
		healNumImage = RandomUtil.loadImage("/common/num03.png");
		damageNumImage = RandomUtil.loadImage("/common/num02.png");
		numCyanImage = RandomUtil.loadImage("/common/num06.png");
		backgroundSprite = new AnchoredSprite("/fight/back.png", 3, 0, 0, (byte) 0);
		barImage = RandomUtil.loadImage("/fight/lvtiao.png");
		goldFontImage = RandomUtil.loadImage("/common/goldfont.png");
		goldNumImage = RandomUtil.loadImage("/common/num07.png");
		expPlusImage = RandomUtil.loadImage("/fight/explus.png");
		heroImage1 = RandomUtil.loadImage("/common/zhujue1.png");
		heroImage2 = RandomUtil.loadImage("/common/zhujue2.png");
		heroImage3 = RandomUtil.loadImage("/common/zhujue3.png");
		numBlueImage = RandomUtil.loadImage("/common/num00.png");
		semiImage = RandomUtil.loadImage("/common/semi.png");
		numYellowImage = RandomUtil.loadImage("/common/num05.png");
		levelUpImage = RandomUtil.loadImage("/fight/lvup.png");
		goldPlusImage = RandomUtil.loadImage("/fight/goldplus.png");
		// allyUnits is filled in teamMembers order with allyCount as its index. The number of
		// present heroes must therefore equal allyUnits.length, because an entry left without a
		// sprite would fail in update().
		int allyCount = 0;
		unitLeveled = new boolean[allyUnits.length];
		learnedSkills = new Vector[allyUnits.length];
		for (int i = 0; i < GameState.teamMembers.length; i ++) {
			if (GameState.teamMembers[i]) {
				allyUnits[allyCount].name = GameState.heroes[allyUnits[allyCount].id].name;
				// Each hero is placed at the offset of its teamMembers slot, so a gap in the team
				// leaves a gap on screen.
				allyUnits[allyCount].x = originX + allyOffsetX[i];
				allyUnits[allyCount].y = originY + allyOffsetY[i];
				allyUnits[allyCount].stats = allyStats[allyUnits[allyCount].id];
				allyUnits[allyCount].sprite = new Animation(
						GameConstants.spritePaths[allyTypeIds[allyUnits[allyCount].id]]);
				// Marks this sprite path as in use in battleSetup; clearDirty resets these flags
				// when the fight ends.
				battleSetup.dirty[GameConstants.spritePaths[allyTypeIds[allyUnits[allyCount].id]].index] = true;
				allyUnits[allyCount].playIdle();
				// setBaseStats receives the hero's getTotalStats result, while stats holds the
				// fight file row for the same id.
				allyUnits[allyCount].setBaseStats(GameState.heroes[allyUnits[allyCount].id].getTotalStats());
				allyUnits[allyCount].kind = 0;
				cacheUnitSprites(allyUnits[allyCount]);
				allyCount ++;
			}
		}
		for (int i = 0; i < enemyUnits.length; i ++) {
			enemyUnits[i].name = GameConstants.unitTypes[enemyUnits[i].id].name;
			// Enemies mirror the offsets across originX, so enemy i stands opposite team slot i.
			enemyUnits[i].x = originX - allyOffsetX[i];
			enemyUnits[i].y = originY + allyOffsetY[i];
			enemyUnits[i].stats = enemyStats[enemyUnits[i].id];
			enemyUnits[i].sprite = new Animation(GameConstants.spritePaths[enemyTypeIds[enemyUnits[i].id]]);
			battleSetup.dirty[GameConstants.spritePaths[enemyTypeIds[enemyUnits[i].id]].index] = true;
			enemyUnits[i].playIdle();
			enemyUnits[i].setBaseStats(GameConstants.unitTypes[enemyUnits[i].id].startStats);
			enemyUnits[i].kind = 1;
			cacheUnitSprites(enemyUnits[i]);
		}
		effectLayer = new EffectLayer();
		// The battlefield image is read from the resource at mapPaths[1], using the battlefield
		// index taken from battleSetup.
		byte[] mapData = ImageUtil.readResource(ImageUtil.mapPaths[1], battlefieldIndex);
		battlefieldImage = Image.createImage(mapData, 0, mapData.length);
		// The first actor is chosen here so that phase -1 can decide whether to show the hero
		// command layer.
		activeUnit = pickNextUnit();
		phase = -1;
	}

	// Loads the effect animation of every skill the unit can use, once per sprite slot.
	private static void cacheUnitSprites(Unit u) {
		if (u.kind == 0) {
			SkillTable skills = GameState.heroes[u.id].skills;
			for (int i = 0; i < skills.count; i ++) {
				SkillEntry skill = GameConstants.skills[((Integer) skills.get(i)).intValue()];
				// Skills that share a spriteIndex also share one Animation; only the first skill
				// seen creates it.
				if (battleSetup.sprites[skill.spriteIndex] == null) {
					battleSetup.sprites[skill.spriteIndex] = new Animation(GameConstants.spritePaths[skill.imageIndex]);
				}
			}
		}
		if (u.kind == 1) {
			int[] skillIds = GameConstants.unitTypes[u.id].skillIds;
			for (int i = 0; i < skillIds.length; i ++) {
				int skillIndex = GameConstants.unitTypes[u.id].skillIds[i];
				SkillEntry skill = GameConstants.skills[skillIndex];
				if (battleSetup.sprites[skill.spriteIndex] == null) {
					battleSetup.sprites[skill.spriteIndex] = new Animation(GameConstants.spritePaths[skill.imageIndex]);
				}
			}
		}
	}

	/**
	 * Reads the fight data resource as big-endian ints in this order: a counted fightData list; a
	 * counted list of ally type ids followed by 8 stats per id; the same for enemies; then
	 * originX, originY and three x,y offset pairs.
	 */
	private void loadFightData() {
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(
					"/database/fights/d_d_fight_240_320"));
			fightData = new int[in.readInt()];
			for (int i = 0; i < fightData.length; i ++) {
				fightData[i] = in.readInt();
			}
			allyTypeIds = new int[in.readInt()];
			for (int i = 0; i < allyTypeIds.length; i ++) {
				allyTypeIds[i] = in.readInt();
			}
			allyStats = new int[allyTypeIds.length][8];
			for (int i = 0; i < allyStats.length; i ++) {
				for (int j = 0; j < 8; j ++) {
					allyStats[i][j] = in.readInt();
				}
			}
			enemyTypeIds = new int[in.readInt()];
			for (int i = 0; i < enemyTypeIds.length; i ++) {
				enemyTypeIds[i] = in.readInt();
			}
			enemyStats = new int[enemyTypeIds.length][8];
			for (int i = 0; i < enemyStats.length; i ++) {
				for (int j = 0; j < 8; j ++) {
					enemyStats[i][j] = in.readInt();
				}
			}
			originX = in.readInt();
			originY = in.readInt();
			for (int i = 0; i < 3; i ++) {
				allyOffsetX[i] = in.readInt();
				allyOffsetY[i] = in.readInt();
			}
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Advances one frame. It applies the sound setting, runs the handler for the current phase,
	 * then steps every unit sprite and the effect layer, so animations keep playing whatever the
	 * phase.
	 */
	public final void update() {
		// Music state is applied every frame, so toggling GameState.soundOn takes effect on the
		// next update.
		if (GameState.soundOn) {
			GameState.audio.play(GameState.audio.volume);
		} else {
			GameState.audio.stop();
		}
		// Phase map: -1 opening delay, 0 next actor, 1 command, 2 attack target, 3 skill menu, 4
		// item menu, 6 attack, 8 skill target, 11 turn end, 12 battle over, 13 skill resolve, 14
		// item use, 15 item target, 16 escape failed, 17 rewards, 18 not enough mp, 19 escaped.
		// Any other value does nothing here.
		switch (phase) {
			case -1:
				updateStart();
				break;
			case 0:
				updateSelectActor();
				break;
			case 1:
				updateCommandMenu();
				break;
			case 2:
				updateAttackTarget();
				break;
			case 3:
				updateSkillMenu();
				break;
			case 4:
				updateItemMenu();
				break;
			case 6:
				updateAttack();
				break;
			case 8:
				updateSkillTarget();
				break;
			case 11:
				updateTurnEnd();
				break;
			case 12:
				updateBattleOver();
				break;
			case 13:
				resolveSkill();
				break;
			case 14:
				updateItemUse();
				break;
			case 15:
				updateItemTarget();
				break;
			case 16:
				updateEscapeFailed();
				break;
			case 17:
				updateRewards();
				break;
			case 18:
				updateLowMana();
				break;
			case 19:
				updateEscape();
				break;
			default:
				break;
		}
		// Sprites are stepped after the handler, so each handler sees the sprite state left by the
		// previous frame.
		for (int i = 0; i < allyUnits.length; i ++) {
			Unit u = allyUnits[i];
			u.sprite.update();
		}
		for (int i = 0; i < enemyUnits.length; i ++) {
			Unit u = enemyUnits[i];
			u.sprite.update();
		}
		effectLayer.update();
	}

	/**
	 * Starts a new round by marking every unit as not yet acted; pickNextUnit's hp test still
	 * skips the dead.
	 */
	private void resetActedFlags() {
		for (int i = 0; i < allyUnits.length; i ++) {
			unitDone[i] = false;
		}
		for (int i = 0; i < enemyUnits.length; i ++) {
			enemyDone[i] = false;
		}
	}

	/**
	 * Returns the first living ally that has not acted, otherwise the first living enemy that has
	 * not acted, and marks it done; null means the round is over. Example: with ally A alive, ally
	 * B dead and enemy X alive, successive calls return A, then X, then null.
	 */
	private Unit pickNextUnit() {
		System.out.println("选人");
		for (int i = 0; i < allyUnits.length; i ++) {
			if (!unitDone[i] && allyUnits[i].hp > 0) {
				System.out.println("主角");
				unitDone[i] = true;
				return allyUnits[i];
			}
			System.out.println("ren");
		}
		for (int i = 0; i < enemyUnits.length; i ++) {
			if (!enemyDone[i] && enemyUnits[i].hp > 0) {
				System.out.println("敌人");
				enemyDone[i] = true;
				return enemyUnits[i];
			}
		}
		return null;
	}

	/**
	 * Waits for the escape message, then records result 2 and leaves. hp and mp were already
	 * written back when the escape was chosen.
	 */
	private void updateEscape() {
		messageBox.update();
		if (messageBox.finished) {
			GameState.fighting = false;
			battlefieldInfo.finished = true;
			GameState.battleResult = 2;
			battleSetup.clearDirty();
			battleSetup = null;
			GameDisplay.show(returnListener);
		}
	}

	/**
	 * Holds the message until waitTimer passes 20, which takes 22 frames with the post-increment,
	 * or until the 65536 key mask is pressed, then returns to the command phase. Clearing input
	 * every frame keeps presses made here from reaching the command menu.
	 */
	private void updateLowMana() {
		if (this.waitTimer++ > 20 || KeyInput.isPressed(65536)) {
			this.waitTimer = 0;
			setPhase(1);
		}
		KeyInput.clear();
	}

	private void updateStart() {
		// Same 22-frame delay as updateLowMana before the first command menu opens.
		if (actionTimer++ > 20) {
			// Only a hero actor gets the command layer; for an enemy, phase 1 picks its action
			// without input.
			effectLayer.clear();
			if (activeUnit.kind == 0) {
				effectLayer.prepare();
				effectLayer.show();
				KeyInput.clear();
			}
			this.actionTimer = 0;
			this.phase = 1;
		}
	}

	// Victory sequence: each step index is one stage of the reward screen.
	private void updateRewards() {
		// Stages run in order: 0 panels appear, 1 hero rows, 2 money line, 3 hero exp, 4 money, 5
		// learned skills, 6 item drops, 7 equipment drops, 8 wait for a key to leave. renderRewards
		// draws the matching stage.
		switch (stepIndex) {
			case 0:
				updatePanels();
				return;
			case 1:
				updateHeroRows();
				return;
			case 2:
				updateMoneyLine();
				return;
			case 3:
				updateGainExp();
				return;
			case 4:
				updateGainGold();
				return;
			case 5:
				updateLearnSkill();
				return;
			case 6:
				updateItemDrops();
				return;
			case 7:
				updateEquipDrops();
				return;
			case 8:
				updateLeaveRewards();
				break;
			default:
				break;
		}
	}

	/**
	 * Stage 8 waits for the 49184 key mask, then ends the fight. battleResult is already 0 from
	 * updateTurnEnd, and finishBattle already wrote hp back.
	 */
	private void updateLeaveRewards() {
		if (KeyInput.isPressed(49184)) {
			stepIndex = 0;
			GameState.fighting = false;
			battlefieldInfo.finished = true;
			battleSetup.clearDirty();
			battleSetup = null;
			GameDisplay.show(returnListener);
			KeyInput.clear();
		}
	}

	/**
	 * Drains equipDrops one popup at a time. Each popup stays until the box finishes and at least
	 * 31 frames have passed. A dropped id is shown from equipments and counted in
	 * GameState.equipCounts.
	 */
	private void updateEquipDrops() {
		// The stage advances only once the queue is empty and no popup is showing, so the last
		// popup runs in full.
		if (equipDrops.size() > 0) {
			if (!popupShowing) {
				int equipId = ((Integer) equipDrops.firstElement()).intValue();
				popupMessage = new MessageBox("/C[ffffff]得到了/C[ffff00]" + GameConstants.equipments[equipId
						].name, 240, 20);
				GameState.equipCounts[equipId] = GameState.equipCounts[equipId] + 1;
				equipDrops.removeElementAt(0);
				popupShowing = true;
			}
		} else if (!popupShowing) stepIndex ++;
		if (popupShowing) {
			KeyInput.clear();
			popupMessage.update();
			stepTimer ++;
			if (popupMessage.finished && stepTimer > 30) {
				popupShowing = false;
				stepTimer = 0;
			}
		}
	}

	/**
	 * Same popup cycle as updateEquipDrops, but it takes entries from itemDropQueue, names them
	 * from GameConstants.items and counts them in GameState.itemCounts.
	 */
	private void updateItemDrops() {
		if (itemDropQueue.size() > 0) {
			if (!popupShowing) {
				int itemIdx = ((Integer) itemDropQueue.firstElement()).intValue();
				popupMessage = new MessageBox("/C[ffffff]得到了/C[ffff00]" + GameConstants.items[itemIdx
						].text, 240, 20);
				GameState.itemCounts[itemIdx] = GameState.itemCounts[itemIdx] + 1;
				itemDropQueue.removeElementAt(0);
				popupShowing = true;
			}
		} else if (!popupShowing) stepIndex += 1;
		if (popupShowing) {
			KeyInput.clear();
			popupMessage.update();
			stepTimer += 1;
			if (popupMessage.finished && stepTimer > 30) {
				popupShowing = false;
				stepTimer = 0;
			}
		}
	}

	/**
	 * Stage 5 visits each ally slot in turn and pops one learned skill per popup. A slot whose
	 * list is null or empty passes to the next, and after the last slot the stage ends with
	 * stepUnit back at 0.
	 */
	private void updateLearnSkill() {
		if (learnedSkills[stepUnit] != null && learnedSkills[stepUnit].size() > 0) {
			if (!popupShowing) {
				int sklIdx = ((Integer) learnedSkills[stepUnit].firstElement()).intValue();
				popupMessage = new MessageBox("/C[ff00]" + allyUnits[stepUnit].name + "/C[ffffff]学会了技能/C[ffff00]" +
						GameConstants.skills[sklIdx].name, 240, 20);
				learnedSkills[stepUnit].removeElementAt(0);
				popupShowing = true;
			}
		} else if (!popupShowing) {
			stepUnit ++;
			if (stepUnit >= allyUnits.length) {
				stepIndex += 1;
				stepUnit = 0;
			}
		}
		if (popupShowing) {
			KeyInput.clear();
			popupMessage.update();
			stepTimer += 1;
			if (popupMessage.finished && stepTimer > 30) {
				popupShowing = false;
				stepTimer = 0;
			}
		}
	}

	/**
	 * Stage 4 pays moneyReward into GameState.money while moveCountdown slides the gold line. The
	 * stage ends once the chunk frames are done and the slide has reached 0, then resets the
	 * shared counters for the next stage.
	 */
	private void updateGainGold() {
		stepTimer += 1;
		moveCountdown --;
		if (moveCountdown <= 0) {
			moveCountdown = 0;
		}
		if (stepTimer > moneyReward / moneyChunk + 1 && moveCountdown <= 0) {
			stepTimer = 0;
			moveCountdown = 6;
			chunkSum = 0;
			stepIndex += 1;
			return;
		}
		System.out.println("obtainMoney" + chunkSum);
		// Adds moneyReward to money in moneyChunk chunks, with the last frame adding the remainder.
		// Example: moneyReward 45 gives moneyChunk 2 and 23 frames. Twenty-two chunks of 2 make 44;
		// then chunkSum 46 exceeds 45 and adds 45 - 44 = 1.
		if (stepTimer <= moneyReward / moneyChunk + 1) {
			chunkSum += moneyChunk;
			// When the reward divides evenly, the final frame adds 0: 40 in chunks of 2 pays 20
			// chunks, then on frame 21 chunkSum is 42 and adds 40 - 40 = 0.
			if (chunkSum - moneyReward > 0) {
				GameState.money += moneyReward - moneyReward / moneyChunk * moneyChunk;
				return;
			}
			GameState.money += moneyChunk;
		}
	}

	/**
	 * Stage 3 pays the full expReward to each ally slot in turn. Dead or maximum-level heroes are
	 * skipped in one frame with the counters reset. The others receive chunks, may level up, and
	 * wait for the slide animations before the next slot starts.
	 */
	private void updateGainExp() {
		if (allyUnits[stepUnit].hp <= 0 ||
				GameState.heroes[allyUnits[stepUnit].id].level >= GameConstants.growth[allyUnits[stepUnit].id].maxLevel) {
			stepUnit += 1;
			stepTimer = 0;
			chunkSum = 0;
			moveCountdown = 6;
			hitCountdown = 3;
			if (stepUnit >= allyUnits.length) {
				stepIndex += 1;
				chunkSum = 0;
				stepUnit = 0;
			}
			return;
		}
		stepTimer += 1;
		moveCountdown --;
		if (moveCountdown <= 0) {
			moveCountdown = 0;
		}
		// hitCountdown runs only after this hero has levelled, so the level-up image slides only
		// then.
		if (unitLeveled[stepUnit]) {
			hitCountdown --;
			if (hitCountdown <= 0) {
				hitCountdown = 0;
			}
		}
		// Adds expReward to this hero's exp in expChunk chunks, one chunk per frame, with
		// the last frame adding the remainder. Example: 50 in chunks of 21 runs 3 frames and adds
		// 21, 21, then 50 - 42 = 8.
		if (stepTimer <= expReward / expChunk + 1) {
			chunkSum += expChunk;
			if (chunkSum - expReward > 0) {
				GameState.heroes[allyUnits[stepUnit].id].exp +=
						expReward - expReward / expChunk * expChunk;
			} else {
				GameState.heroes[allyUnits[stepUnit].id].exp += expChunk;
			}
			// The level check runs once per chunk frame against expThresholds[level - 1]. A hero
			// can therefore gain at most one level per frame, but can gain more across frames.
			// levelUp runs after level is raised.
			if (GameState.heroes[allyUnits[stepUnit].id].exp >=
					GameConstants.growth[allyUnits[stepUnit].id].expThresholds[GameState.heroes[
							allyUnits[stepUnit].id].level - 1] &&
					GameState.heroes[allyUnits[stepUnit].id].level <
							GameConstants.growth[allyUnits[stepUnit].id].maxLevel) {
				unitLeveled[stepUnit] = true;
				GameState.heroes[allyUnits[stepUnit].id].level = GameState.heroes[allyUnits[stepUnit].id].level + 1;
				GameState.heroes[allyUnits[stepUnit].id].levelUp();
				// This slot's learnedSkills is replaced at each level-up. It is filled with every
				// growth skill whose learn level equals the new level and that addIfAbsent
				// actually adds.
				learnedSkills[stepUnit] = new Vector();
				for (int j = 0; j < GameConstants.growth[allyUnits[stepUnit].id].learnLevels.length; j ++) {
					if (GameConstants.growth[allyUnits[stepUnit].id].learnLevels[j] ==
							GameState.heroes[allyUnits[stepUnit].id].level &&
							addIfAbsent(GameState.heroes[allyUnits[stepUnit].id],
									GameConstants.growth[allyUnits[stepUnit].id].learnSkillIds[j])) {

						learnedSkills[stepUnit].addElement(new Integer(
								GameConstants.growth[allyUnits[stepUnit].id].learnSkillIds[j]));
					}
				}
			}
		}
		// A hero that levelled up also waits for hitCountdown to reach 0 before the next slot
		// starts.
		if (stepTimer > expReward / expChunk + 1 && moveCountdown <= 0) {
			if (!unitLeveled[stepUnit] || hitCountdown <= 0) {
				stepUnit += 1;
				stepTimer = 0;
				chunkSum = 0;
				moveCountdown = 6;
				hitCountdown = 3;
				if (stepUnit >= allyUnits.length) {
					stepIndex += 1;
					chunkSum = 0;
					stepUnit = 0;
				}
			}
		}
	}

	/**
	 * Appends skillIndex to the hero's skills unless it is already present, scanning the whole
	 * list first. It returns true only when the skill was added, so skills the hero already knows
	 * are not announced.
	 */
	private static boolean addIfAbsent(ItemList hero, int skillIndex) {
		boolean dup = false;
		for (int i = 0; i < hero.skills.count; i ++) {
			int known = ((Integer) hero.skills.get(i)).intValue();
			if (known == skillIndex) {
				dup = true;
			}
		}
		if (!dup) {
			hero.skills.add(new Integer(skillIndex));
		}
		return !dup;
	}

	/**
	 * Stage 2 advances on its sixth update. renderRewards shows the money line once stepTimer
	 * reaches 5, because 5 / 5 is 1.
	 */
	private void updateMoneyLine() {
		stepTimer += 1;
		if (stepTimer > 5) {
			stepIndex += 1;
			stepTimer = 0;
		}
	}

	/**
	 * Stage 1 reveals one hero row every 5 frames through renderUnitStatus(stepTimer / 5).
	 * Example: with 3 allies, rows appear at stepTimer 5, 10 and 15, and the stage advances at 16.
	 */
	private void updateHeroRows() {
		stepTimer += 1;
		if (stepTimer > allyUnits.length * 5) {
			stepIndex += 1;
			stepTimer = 0;
		}
	}

	/**
	 * Lasts three frames; stage 0 of renderRewards draws as many panels as stepTimer.
	 */
	private void updatePanels() {
		stepTimer += 1;
		if (stepTimer > 2) {
			stepTimer = 0;
			stepIndex++;
		}
	}

	/**
	 * Phase 12. A win computes the rewards and enters phase 17. After a loss, if
	 * GameState.flags[4] is set and GameScreen.buyItem(4) returns true, every ally gets full hp
	 * and mp back and the fight restarts at phase -1. Otherwise hp and mp are written back and the
	 * fight ends.
	 */
	private void updateBattleOver() {
		if (GameState.battleResult == 0) {
			finishBattle();
			phase = 17;
			return;
		}
		if (GameState.flags[4] && GameScreen.buyItem((byte) 4)) {
			for (int i = 0; i < allyUnits.length; i ++) {
				allyUnits[i].hp = GameState.heroes[allyUnits[i].id].getMaxStats()[0];
				allyUnits[i].mp = GameState.heroes[allyUnits[i].id].getMaxStats()[1];
				allyUnits[i].hidden = false;
			}
			phase = -1;
			return;
		}
		for (int i = 0; i < allyUnits.length; i ++) {
			syncUnit(i);
		}
		GameState.fighting = false;
		battlefieldInfo.finished = true;
		battleSetup.clearDirty();
		battleSetup = null;
		GameDisplay.show(returnListener);
	}

	/**
	 * Sums the exp value of every enemy type in the fight.
	 */
	private void computeExpReward() {
		int exp = 0;
		for (int i = 0; i < enemyUnits.length; i ++) {
			exp += GameConstants.unitTypes[enemyUnits[i].id].exp;
		}
		if (GameScreen.canBuy((byte) 3)) {
			// When GameScreen.canBuy(3) holds, the hero exp reward is tripled: enemies worth
			// 10 and 15 give 75 instead of 25.
			expReward = exp * 3;
			return;
		}
		expReward = exp;
	}

	/**
	 * Runs once when phase 12 sees a win. It writes hp and mp back, then fixes expReward,
	 * moneyReward and both drop queues before the reward stages read them.
	 */
	private void finishBattle() {
		for (int i = 0; i < allyUnits.length; i ++) {
			syncUnit(i);
		}
		computeExpReward();
		computeMoneyReward();
		rollItemDrops();
		rollEquipDrops();
	}

	/**
	 * Builds equipDrops. A first roll below 90 allows drops at all; then each flagged equipment
	 * entry of each enemy is kept when its own roll exceeds 80. Two enemies of the same type can
	 * queue the same id twice.
	 */
	private void rollEquipDrops() {
		equipDrops = new Vector();
		int dropRoll = RandomUtil.randomInt(1, 100);
		if (dropRoll < 90) {
			for (int i = 0; i < enemyUnits.length; i ++) {
				int[] equipIds = GameConstants.unitTypes[enemyUnits[i].id].equipDropIds;
				for (int j = 0; j < equipIds.length; j ++) {
					if (GameConstants.unitTypes[enemyUnits[i].id].equipDropFlags[j]) {
						int roll = RandomUtil.randomInt(0, 100);
						if (roll > 80) {
							equipDrops.addElement(new Integer(equipIds[j]));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds itemDropQueue from the enemies' item drop lists.
	 */
	private void rollItemDrops() {
		itemDropQueue = new Vector();
		int dropRoll = RandomUtil.randomInt(1, 100);
		// Same two-level roll as rollEquipDrops, applied to items.
		if (dropRoll < 90) {
			for (int i = 0; i < enemyUnits.length; i ++) {
				int[] itemIds = GameConstants.unitTypes[enemyUnits[i].id].itemDropIds;
				for (int j = 0; j < itemIds.length; j ++) {
					if (GameConstants.unitTypes[enemyUnits[i].id].itemDropFlags[j]) {
						int roll = RandomUtil.randomInt(0, 100);
						if (roll > 80) {
							itemDropQueue.addElement(new Integer(itemIds[j]));
						}
					}
				}
			}
		}
	}

	/**
	 * Sums enemy money into moneyReward and sizes moneyChunk from it. Example: a total of 45 gives
	 * 45 / 20 = 2, and a total of 400 gives 20.
	 */
	private void computeMoneyReward() {
		int money = 0;
		for (int i = 0; i < enemyUnits.length; i ++) {
			money += GameConstants.unitTypes[enemyUnits[i].id].money;
		}
		moneyReward = money;
		// Money is paid in about 20 chunks. Totals below 20 give 0 here, so moneyChunk is raised
		// to 1 and money is paid one unit per frame.
		moneyChunk = moneyReward / moneyChunks;
		if (moneyChunk <= 0) {
			moneyChunk = 1;
		}
	}

	// Writes the unit's hp and mp back to the hero, leaving at least 1 hp.
	private void syncUnit(int i) {
		if (allyUnits[i].hp <= 0) {
			GameState.heroes[allyUnits[i].id].stats[0] = 1;
		} else {
			GameState.heroes[allyUnits[i].id].stats[0] = allyUnits[i].hp;
		}
		if (allyUnits[i].mp <= 0) {
			GameState.heroes[allyUnits[i].id].stats[1] = 0;
			return;
		}
		GameState.heroes[allyUnits[i].id].stats[1] = allyUnits[i].mp;
	}

	/**
	 * A failed escape goes to turn end, so it uses up the hero's turn like any other action.
	 */
	private void updateEscapeFailed() {
		messageBox.update();
		if (messageBox.finished) {
			phase = 11;
		}
	}

	// High nibble 16/32 marks a usable entry, low nibble the target: 1 self, 2 one ally, 3 all allies,
	// 4 one enemy, 5 all enemies.
	private void updateItemUse() {
		if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
			// Every case below applies the item on this same condition, so one is used up per use.
			if (!activeUnit.sprite.acting && activeUnit.sprite.finished) {
				useUpItem();
			}
			// Each case keeps running every frame until its helper moves phase to 11, which
			// happens once the floating numbers are gone.
			switch (selectedItem.mode & 15) {
				case 1:
					useItemHeal(activeUnit);
					return;
				case 2:
					useItemHeal(allyUnits[currentTarget]);
					return;
				case 3:
					useItemHealAll(allyUnits);
					return;
				case 4:
					useItemAttack(enemyUnits[currentTarget]);
					return;
				case 5:
					useItemAttackAll(enemyUnits);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only consumable items are used up; the count is the item's own, found by its entry.
	 */
	private void useUpItem() {
		for (int i = 0; i < GameConstants.items.length; i ++) {
			if (GameConstants.items[i] == selectedItem && selectedItem.consumable) {
				GameState.itemCounts[i] --;
			}
		}
	}

	/**
	 * Applies the item to one enemy on the first frame the actor's sprite has finished and is not
	 * acting. The acting flag then blocks a second application while the numbers float, and the
	 * turn ends when the target has none left.
	 */
	private void useItemAttack(Unit u) {
		if (!activeUnit.sprite.acting && activeUnit.sprite.finished) {
			activeUnit.playIdle();
			applyItemAttack(u);
			activeUnit.sprite.acting = true;
		}
		updateDamageNumbers(u);
		if (activeUnit.sprite.acting && !hasDamageNumbers(u)) {
			phase = 11;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Same cycle as useItemAttack, applied to every living target; dead targets get neither damage
	 * nor number updates.
	 */
	private void useItemAttackAll(Unit[] targets) {
		if (!activeUnit.sprite.acting && activeUnit.sprite.finished) {
			activeUnit.playIdle();
			for (int i = 0; i < targets.length; i ++) {
				if (targets[i].hp > 0) {
					applyItemAttack(targets[i]);
				}
			}
			activeUnit.sprite.acting = true;
		}
		for (int i = 0; i < targets.length; i ++) {
			if (targets[i].hp > 0) {
				updateDamageNumbers(targets[i]);
			}
		}
		if (activeUnit.sprite.acting && !anyDamageNumbers(targets)) {
			phase = 11;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Subtracts intValues[0] from hp and intValues[1] from mp without using defense, and shows
	 * intValues[0] as a damage number. hp can go below 0 here, and later checks treat 0 or less as
	 * dead.
	 */
	private void applyItemAttack(Unit u) {
		int[] pair = new int[2];
		pair[1] = selectedItem.intValues[0];
		u.damageNumbers.add(pair);
		u.hp -= selectedItem.intValues[0];
		u.mp -= selectedItem.intValues[1];
	}

	/**
	 * Same cycle as useItemAttack, but it heals one unit and waits for that unit's heal numbers.
	 */
	private void useItemHeal(Unit u) {
		if (!activeUnit.sprite.acting && activeUnit.sprite.finished) {
			activeUnit.playIdle();
			applyItemHeal(u);
			activeUnit.sprite.acting = true;
		}
		updateHealNumbers(u);
		if (activeUnit.sprite.acting && !hasHealNumbers(u)) {
			phase = 11;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Heals every living unit in the group once, then waits until none of them has heal numbers
	 * left.
	 */
	private void useItemHealAll(Unit[] targets) {
		if (!activeUnit.sprite.acting && activeUnit.sprite.finished) {
			activeUnit.playIdle();
			for (int i = 0; i < targets.length; i ++) {
				if (targets[i].hp > 0) {
					applyItemHeal(targets[i]);
				}
			}
			activeUnit.sprite.acting = true;
		}
		for (int i = 0; i < targets.length; i ++) {
			if (targets[i].hp > 0) {
				updateHealNumbers(targets[i]);
			}
		}
		if (activeUnit.sprite.acting && !anyHealNumbers(targets)) {
			phase = 11;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Adds intValues[0] to hp and intValues[1] to mp, queuing a number for each, then caps both at
	 * the maxima from GameState.heroes for the unit's id. Example: hp 90, intValues[0] 30 and max
	 * 100 give 100.
	 */
	private void applyItemHeal(Unit u) {
		int[] pair = new int[2];
		pair[1] = selectedItem.intValues[0];
		u.healNumbers.add(pair);
		int[] mpPair = new int[2];
		mpPair[1] = selectedItem.intValues[1];
		u.healNumbers.add(mpPair);
		u.hp += selectedItem.intValues[0];
		u.mp += selectedItem.intValues[1];
		if (u.hp > GameState.heroes[u.id].getMaxStats()[0]) {
			u.hp = GameState.heroes[u.id].getMaxStats()[0];
		}
		if (u.mp > GameState.heroes[u.id].getMaxStats()[1]) {
			u.mp = GameState.heroes[u.id].getMaxStats()[1];
		}
	}

	/**
	 * Phase 13 sends the skill to its handler by target type. Sides are swapped for an enemy
	 * caster, so types 2 and 3 aid enemies and types 4 and 5 hit heroes. The effect animation is
	 * stepped after the handler every frame.
	 */
	private void resolveSkill() {
		if (activeUnit.kind == 0) {
			if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
				switch (selectedSkill.kind & 15) {
					case 1:
						skillRecoverTarget(activeUnit);
						break;
					case 2:
						skillRecoverTarget(allyUnits[currentTarget]);
						break;
					case 3:
						skillRecoverAll(allyUnits);
						break;
					case 4:
						skillHitTarget(enemyUnits[currentTarget]);
						break;
					case 5:
						skillHitAll(enemyUnits);
						break;
					default:
						break;
				}
			}
		} else if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
			switch (selectedSkill.kind & 15) {
				case 1:
					skillRecoverTarget(activeUnit);
					break;
				case 2:
					skillRecoverTarget(enemyUnits[currentTarget]);
					break;
				case 3:
					skillRecoverAll(enemyUnits);
					break;
				case 4:
					skillHitTarget(allyUnits[currentTarget]);
					break;
				case 5:
					skillHitAll(allyUnits);
					break;
				default:
					break;
			}
		}
		if (skillEffect != null) {
			skillEffect.update();
		}
	}

	/**
	 * Each collision rect from the effect deals damage scaled by rect[2] - 10 and restarts the
	 * shake with amplitude rect[3] - 10; a value of 10 or less does neither. The turn ends once
	 * the numbers, the effect and the shake are all done.
	 */
	private void skillHitTarget(Unit u) {
		if (activeUnit.sprite.finished) {
			activeUnit.playIdle();
			activeUnit.sprite.acting = true;
		}
		int cn = skillEffect.collisions.count();
		for (int i = 0; i < cn; i ++) {
			int[] rect = skillEffect.collisions.get(i);
			System.out.println("collision" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3]);
			if (rect[2] - 10 > 0) {
				applySkillDamage(rect[2] - 10, u);
			}
			if (rect[3] - 10 > 0) {
				shakeAmplitude = rect[3] - 10;
				shakeFrame = 0;
			}
		}
		updateDamageNumbers(u);
		updateShake();
		if (!hasDamageNumbers(u) && activeUnit.sprite.acting && skillEffect.finished && shakeAmplitude == 0) {
			phase = 11;
			skillEffect = null;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Like skillHitTarget, but it applies each collision to every living target.
	 */
	private void skillHitAll(Unit[] targets) {
		if (activeUnit.sprite.finished) {
			activeUnit.playIdle();
			activeUnit.sprite.acting = true;
		}
		int cn = skillEffect.collisions.count();
		for (int i = 0; i < cn; i ++) {
			int[] rect = skillEffect.collisions.get(i);
			for (int j = 0; j < targets.length; j ++) {
				if (targets[j].hp > 0) {
					System.out.println("群collision[0]" + rect[0] + "collision[1]" + rect[1] + "collision[2]" +
							rect[2] + "collision[3]" + rect[3]);
					if (rect[2] - 10 > 0) {
						applySkillDamage(rect[2] - 10, targets[j]);
					}
					if (rect[3] - 10 > 0) {
						shakeAmplitude = rect[3] - 10;
						shakeFrame = 0;
					}
				}
			}
		}
		for (int j = 0; j < targets.length; j ++) {
			updateDamageNumbers(targets[j]);
		}
		updateShake();
		if (!anyDamageNumbers(targets) && activeUnit.sprite.acting && skillEffect.finished && shakeAmplitude == 0) {
			phase = 11;
			skillEffect = null;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Damage is (values[2] - defense) * i / 10 with integer division, or 0 when defense exceeds
	 * values[2]. Example: values[2] 30, defense 10 and i 5 give 20 * 5 / 10 = 10; hp is then
	 * clamped at 0.
	 */
	private void applySkillDamage(int i, Unit u) {
		int[] pair = new int[2];
		u.playHurt();
		if (selectedSkill.values[2] - u.defense < 0) {
			u.damage = 0;
		} else {
			u.damage = (selectedSkill.values[2] - u.defense) * i / 10;
		}
		pair[1] = u.damage;
		u.hp -= pair[1];
		if (u.hp <= 0) {
			u.hp = 0;
		}
		u.damageNumbers.add(pair);
	}

	/**
	 * Each collision heals once through addRecover, and the rect contents are not used. The turn
	 * ends when the effect has finished and the numbers are gone.
	 */
	private void skillRecoverTarget(Unit u) {
		if (activeUnit.sprite.finished) {
			activeUnit.playIdle();
			activeUnit.sprite.acting = true;
		}
		int cn = skillEffect.collisions.count();
		for (int i = 0; i < cn; i ++) {
			skillEffect.collisions.get(i);
			addRecover(u);
		}
		updateHealNumbers(u);
		if (activeUnit.sprite.acting && skillEffect.finished &&
				!hasHealNumbers(u)) {
			phase = 11;
			skillEffect = null;
			activeUnit.sprite.acting = false;
		}
	}

	/**
	 * Like skillRecoverTarget, but it heals every living target for each collision.
	 */
	private void skillRecoverAll(Unit[] targets) {
		if (activeUnit.sprite.finished) {
			activeUnit.playIdle();
			activeUnit.sprite.acting = true;
		}
		int cn = skillEffect.collisions.count();
		for (int i = 0; i < cn; i ++) {
			skillEffect.collisions.get(i);
			for (int j = 0; j < targets.length; j ++) {
				if (targets[j].hp > 0) {
					addRecover(targets[j]);
				}
			}
		}
		for (int j = 0; j < targets.length; j ++) {
			if (targets[j].hp > 0) {
				updateHealNumbers(targets[j]);
			}
		}
		if (activeUnit.sprite.acting && skillEffect.finished &&
				!anyHealNumbers(targets)) {
			phase = 11;
			skillEffect = null;
			activeUnit.sprite.acting = false;
		}
	}

	private static boolean hasHealNumbers(Unit u) {
		if (u.healNumbers.count <= 0) {
			return false;
		}
		return true;
	}

	private static boolean anyHealNumbers(Unit[] targets) {
		for (int j = 0; j < targets.length; j ++) {
			if (targets[j].healNumbers.count > 0) {
				return true;
			}
		}
		return false;
	}

	// Floats each number upward and drops it once it has risen far enough.
	private void updateHealNumbers(Unit u) {
		for (int i = 0; i < u.healNumbers.count; i ++) {
			int[] pair = (int[]) u.healNumbers.get(i);
			pair[0] += riseSpeed;
			// With riseSpeed 2 and maxRise 20, a number is removed on its 11th
			// update. i is stepped back so the entry that shifted into slot i is not skipped.
			if (pair[0] > maxRise) {
				u.healNumbers.remove(i);
				i --;
			}
		}
	}

	/**
	 * Heals hp only, by the skill's values[0], capped at the hero maximum. The mp cost was already
	 * paid when updateSkillTarget cast the skill.
	 */
	private void addRecover(Unit u) {
		int[] pair = new int[2];
		pair[1] = selectedSkill.values[0];
		u.hp += pair[1];
		u.healNumbers.add(pair);
		if (u.hp > GameState.heroes[u.id].getMaxStats()[0]) {
			u.hp = GameState.heroes[u.id].getMaxStats()[0];
		}
	}

	/**
	 * Phase 8. For a hero, self and group skills cast at once. Single-target skills show the
	 * cursor, or cast straight away when only one candidate is alive. The 16384 key mask confirms
	 * and the 65536 mask returns to the skill menu. Each cast charges values[1] mp and enters
	 * phase 13. An enemy picks a random living target on the matching side and casts in the same
	 * frame.
	 */
	private void updateSkillTarget() {
		if (activeUnit.kind == 0 && ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32)) {
			switch (selectedSkill.kind & 15) {
				case 1:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					effectLayer.clear();
					commandMenuOpen = false;
					break;
				case 2:
					activeUnit.sprite.setPosition(activeUnit.x, activeUnit.y);
					effectLayer.clear();
					commandMenuOpen = false;
					if (countAlive(allyUnits) > 1) {
						moveAllyCursor();
					} else {
						for (int i = 0; i < allyUnits.length; i ++) {
							if (allyUnits[i].hp > 0) {
								currentTarget = i;
							}
						}
						activeUnit.playCast();
						activeUnit.mp -= selectedSkill.values[1];
						phase = 13;
					}
					// The phase != 13 test stops a cast from the single-survivor branch from
					// charging mp a second time in the same frame.
					if (phase != 13 && KeyInput.held(16384)) {
						activeUnit.playCast();
						activeUnit.mp -= selectedSkill.values[1];
						phase = 13;
					}
					if (KeyInput.held(65536)) {
						phase = 3;
					}
					break;
				case 3:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					effectLayer.clear();
					commandMenuOpen = false;
					break;
				case 4:
					effectLayer.clear();
					commandMenuOpen = false;
					if (countAlive(enemyUnits) > 1) {
						moveEnemyCursor();
					} else {
						activeUnit.playCast();
						activeUnit.mp -= selectedSkill.values[1];
						phase = 13;
					}
					if (phase != 13 && KeyInput.held(16384)) {
						activeUnit.playCast();
						activeUnit.mp -= selectedSkill.values[1];
						phase = 13;
					}
					if (KeyInput.held(65536)) {
						phase = 3;
					}
					break;
				case 5:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					effectLayer.clear();
					commandMenuOpen = false;
					break;
				default:
					break;
			}
		}
		if (activeUnit.kind == 1 && ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32)) {
			switch (selectedSkill.kind & 15) {
				case 1:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					return;
				case 2:
					// Redraws until it lands on a living unit; type 2 aids the enemy's own side.
					currentTarget = RandomUtil.randomInt(0, enemyUnits.length - 1);
					while (enemyUnits[currentTarget].hp <= 0) {
						currentTarget = RandomUtil.randomInt(0, enemyUnits.length - 1);
					}
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					return;
				case 3:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					return;
				case 4:
					currentTarget = RandomUtil.randomInt(0, allyUnits.length - 1);
					while (allyUnits[currentTarget].hp <= 0) {
						currentTarget = RandomUtil.randomInt(0, allyUnits.length - 1);
					}
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					return;
				case 5:
					activeUnit.playCast();
					activeUnit.mp -= selectedSkill.values[1];
					phase = 13;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Phase 15, reached only from the hero item menu. It works like updateSkillTarget but has no
	 * mp cost: the 49184 key mask confirms, the 65536 mask returns to the item menu, and
	 * confirming enters phase 14.
	 */
	private void updateItemTarget() {
		if (activeUnit.kind == 0 && ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32)) {
			switch (selectedItem.mode & 15) {
				case 1:
					activeUnit.playUseItem();
					effectLayer.clear();
					commandMenuOpen = false;
					phase = 14;
					return;
				case 2:
					effectLayer.clear();
					commandMenuOpen = false;
					if (countAlive(allyUnits) > 1) {
						moveAllyCursor();
					} else {
						for (int i = 0; i < allyUnits.length; i ++) {
							if (allyUnits[i].hp > 0) {
								currentTarget = i;
							}
						}
						activeUnit.playUseItem();
						phase = 14;
					}
					if (KeyInput.held(49184)) {
						activeUnit.playUseItem();
						phase = 14;
					}
					if (KeyInput.held(65536)) {
						phase = 4;
						return;
					}
					break;
				case 3:
					activeUnit.playUseItem();
					effectLayer.clear();
					commandMenuOpen = false;
					phase = 14;
					return;
				case 4:
					effectLayer.clear();
					commandMenuOpen = false;
					if (countAlive(enemyUnits) > 1) {
						moveEnemyCursor();
					} else {
						for (int i = 0; i < enemyUnits.length; i ++) {
							if (enemyUnits[i].hp > 0) {
								currentTarget = i;
							}
						}
						activeUnit.playUseItem();
						phase = 14;
					}
					if (KeyInput.held(49184)) {
						activeUnit.playUseItem();
						phase = 14;
					}
					if (KeyInput.held(65536)) {
						phase = 4;
						return;
					}
					break;
				case 5:
					activeUnit.playUseItem();
					effectLayer.clear();
					commandMenuOpen = false;
					phase = 14;
					break;
				default:
					break;
			}
		}
	}

	// Moves the cursor to the previous or next living ally, wrapping around.
	private void moveAllyCursor() {
		if (KeyInput.held(4112)) {
			currentTarget --;
			if (currentTarget < 0) {
				currentTarget = allyUnits.length - 1;
			}
			// The search always ends, because callers move this cursor only when at least two
			// allies are alive.
			while (allyUnits[currentTarget].hp <= 0) {
				currentTarget --;
				if (currentTarget < 0) {
					currentTarget = allyUnits.length - 1;
				}
			}
		}
		if (KeyInput.held(8256)) {
			currentTarget += 1;
			if (currentTarget > allyUnits.length - 1) {
				currentTarget = 0;
			}
			while (allyUnits[currentTarget].hp <= 0) {
				currentTarget += 1;
				if (currentTarget > allyUnits.length - 1) {
					currentTarget = 0;
				}
			}
		}
	}

	/**
	 * Phase 11. After a hero's action only enemies are checked; after an enemy's action only
	 * heroes are checked. Dead units on the checked side are hidden. Any survivor sets phase 0 for
	 * the next actor, and none sets phase 12 with the matching result code.
	 */
	private void updateTurnEnd() {
		if (activeUnit.kind == 0) {
			boolean nextAll = true;
			for (int i = 0; i < enemyUnits.length; i ++) {
				if (enemyUnits[i].hp > 0) {
					enemyUnits[i].playIdle();
					phase = 0;
					nextAll = false;
				} else {
					enemyUnits[i].hidden = true;
				}
			}
			if (nextAll) {
				phase = 12;
				GameState.battleResult = 0;
			}
		} else {
			boolean nextAll = true;
			for (int i = 0; i < allyUnits.length; i ++) {
				if (allyUnits[i].hp > 0) {
					allyUnits[i].playIdle();
					phase = 0;
					nextAll = false;
				} else {
					allyUnits[i].hidden = true;
					allyUnits[i].hp = 0;
				}
			}
			if (nextAll) {
				phase = 12;
				GameState.battleResult = 1;
			}
		}
	}

	/**
	 * Phase 6 works like skillHitTarget, but it reads collisions from the actor's own sprite and
	 * uses the actor's attack stat; the target is on the side opposite the actor.
	 */
	private void updateAttack() {
		if (activeUnit.sprite.finished) {
			activeUnit.playIdle();
			activeUnit.sprite.acting = true;
		}
		int cn = activeUnit.sprite.collisions.count();
		for (int i = 0; i < cn; i ++) {
			int[] rect = activeUnit.sprite.collisions.get(i);
			if (rect[2] - 10 > 0) {
				System.out.println("collision" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3]);
				if (activeUnit.kind == 0) {
					applyAttackDamage(rect[2] - 10, enemyUnits[currentTarget]);
				} else {
					applyAttackDamage(rect[2] - 10, allyUnits[currentTarget]);
				}
			}
			if (rect[3] - 10 > 0) {
				shakeAmplitude = rect[3] - 10;
				shakeFrame = 0;
			}
		}
		System.out.println("target" + currentTarget);
		if (activeUnit.kind == 0) {
			updateDamageNumbers(enemyUnits[currentTarget]);
		} else {
			updateDamageNumbers(allyUnits[currentTarget]);
		}
		updateShake();
		if (activeUnit.sprite.acting && (activeUnit.kind == 0 ? !hasDamageNumbers(enemyUnits[currentTarget])
				: !hasDamageNumbers(allyUnits[currentTarget])) && shakeAmplitude == 0) {
			phase = 11;
			activeUnit.sprite.acting = false;
		}
	}

	// Screen shake: alternates the offset sign every frame and shrinks it every second frame.
	private void updateShake() {
		// Example: shakeAmplitude 5 gives shakeY 5, -5, 4, -4, 3, -3, 2, -2, 1, -1 over ten frames,
		// then 0.
		if (shakeAmplitude != 0) {
			GameState.shakeY = shakeAmplitude;
			shakeFrame += 1;
			if (shakeFrame == 1) {
				shakeAmplitude = -shakeAmplitude;
			}
			if (shakeFrame == 2) {
				shakeAmplitude = -shakeAmplitude;
				shakeFrame = 0;
				shakeAmplitude --;
			}
		} else {
			GameState.shakeY = 0;
		}
	}

	/**
	 * pair[0] is the rise in pixels and pair[1] the value shown; the rise and removal rule is the
	 * same as in updateHealNumbers.
	 */
	private void updateDamageNumbers(Unit u) {
		for (int i = 0; i < u.damageNumbers.count; i ++) {
			int[] pair = (int[]) u.damageNumbers.get(i);
			pair[0] += riseSpeed;
			if (pair[0] > maxRise) {
				u.damageNumbers.remove(i);
				i --;
			}
		}
	}

	private static boolean hasDamageNumbers(Unit u) {
		if (u.damageNumbers.count <= 0) {
			return false;
		}
		return true;
	}

	private static boolean anyDamageNumbers(Unit[] targets) {
		for (int j = 0; j < targets.length; j ++) {
			if (targets[j].damageNumbers.count > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Damage is (attack - defense) * i / 10 with integer division, or 0 when defense exceeds
	 * attack. Example: attack 25, defense 10 and collision rect[2] 30, so i is 20, give 15 * 20 /
	 * 10 = 30.
	 */
	private void applyAttackDamage(int i, Unit u) {
		int[] pair = new int[2];
		u.playHurt();
		if (activeUnit.attack - u.defense < 0) {
			u.damage = 0;
		} else {
			u.damage = (activeUnit.attack - u.defense) * i / 10;
		}
		pair[1] = u.damage;
		u.hp -= pair[1];
		if (u.hp <= 0) {
			u.hp = 0;
		}
		u.damageNumbers.add(pair);
	}

	/**
	 * Phase 2. A hero moves the cursor, attacks with the 49184 key mask, or goes back with 65536.
	 * An enemy draws random ally indexes until it hits a living one and attacks at once; its
	 * attack animation was already started in the command phase.
	 */
	private void updateAttackTarget() {
		if (activeUnit.kind == 0) {
			moveEnemyCursor();
			if (KeyInput.held(49184)) {
				activeUnit.playAttack();
				phase = 6;
			}
			if (KeyInput.held(65536)) {
				phase = 1;
			}
		}
		if (activeUnit.kind == 1) {
			currentTarget = RandomUtil.randomInt(0, allyUnits.length - 1);
			while (allyUnits[currentTarget].hp <= 0) {
				currentTarget = RandomUtil.randomInt(0, allyUnits.length - 1);
			}
			phase = 6;
		}
	}

	// Moves the cursor to the previous or next living enemy, wrapping around.
	private void moveEnemyCursor() {
		if (KeyInput.held(4112)) {
			currentTarget --;
			if (currentTarget < 0) {
				currentTarget = enemyUnits.length - 1;
			}
			// The search always ends, because callers move this cursor only when at least two
			// enemies are alive.
			while (enemyUnits[currentTarget].hp <= 0) {
				currentTarget --;
				if (currentTarget < 0) {
					currentTarget = enemyUnits.length - 1;
				}
			}
		}
		if (KeyInput.held(8256)) {
			currentTarget += 1;
			if (currentTarget > enemyUnits.length - 1) {
				currentTarget = 0;
			}
			while (enemyUnits[currentTarget].hp <= 0) {
				currentTarget += 1;
				if (currentTarget > enemyUnits.length - 1) {
					currentTarget = 0;
				}
			}
		}
	}

	/**
	 * Phase 4. The 1028 and 2304 key masks move the selection and 49184 picks. A picked item
	 * pre-aims single-target types at the last living unit of the right side and enters phase 15.
	 * A null slot, or the 65536 mask, returns to the command phase.
	 */
	private void updateItemMenu() {
		commandMenuOpen = true;
		if (KeyInput.held(1028)) {
			commandMenu.moveUp();
		} else if (KeyInput.held(2304)) {
			commandMenu.moveDown();
		}
		if (KeyInput.held(49184)) {
			int idx = commandMenu.selectedIndex;
			selectedItem = itemSlots[idx];
			if (selectedItem != null) {
				activeUnit.playIdle();
				if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
					switch (selectedItem.mode & 15) {
						case 2:
							for (int i = 0; i < allyUnits.length; i ++) {
								if (allyUnits[i].hp > 0) {
									currentTarget = i;
								}
							}
							break;
						case 4:
							for (int i = 0; i < enemyUnits.length; i ++) {
								if (enemyUnits[i].hp > 0) {
									currentTarget = i;
								}
							}
							break;
						default:
							break;
					}
				}
				setPhase(15);
				return;
			}
			phase = 1;
		} else if (KeyInput.held(65536)) {
			phase = 1;
		}
	}

	/**
	 * Phase 3. A hero picks by selectedIndex into its full skill list and rewinds the skill's
	 * effect animation. It goes to targeting if values[1] fits its mp, or to phase 18 if not. An
	 * enemy picks a random skill of its unit type and goes straight to targeting.
	 */
	private void updateSkillMenu() {
		if (activeUnit.kind == 0) {
			commandMenuOpen = true;
			if (KeyInput.held(1028)) {
				commandMenu.moveUp();
			} else if (KeyInput.held(2304)) {
				commandMenu.moveDown();
			}
			if (KeyInput.held(49184)) {
				int idx = commandMenu.selectedIndex;
				if (GameState.heroes[activeUnit.id].skills.count > 0) {
					selectedSkill = GameConstants.skills[((Integer) GameState.heroes[
							activeUnit.id].skills.get(idx)).intValue()];
					if (selectedSkill.imageIndex == -1) {
						skillEffect = null;
					} else {
						skillEffect = battleSetup.sprites[selectedSkill.spriteIndex];
						skillEffect.setFrame(0);
						skillEffect.collisions.cursor = -1;
						// The effect's kind is set to the caster's Unit.kind value.
						skillEffect.kind = 0;
					}
					if (selectedSkill.values[1] <= activeUnit.mp) {
						if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
							switch (selectedSkill.kind & 15) {
								case 2:
									for (int i = 0; i < allyUnits.length; i ++) {
										if (allyUnits[i].hp > 0) {
											currentTarget = i;
										}
									}
									break;
								case 4:
									for (int i = 0; i < enemyUnits.length; i ++) {
										if (enemyUnits[i].hp > 0) {
											currentTarget = i;
										}
									}
									break;
								default:
									break;
							}
						}
						setPhase(8);
					} else {
						setPhase(18);
					}
				}
			} else if (KeyInput.held(65536)) {
				phase = 1;
				KeyInput.clear();
			}
		}
		if (activeUnit.kind == 1) {
			int skillNo = RandomUtil.randomInt(0, GameConstants.unitTypes[activeUnit.id].skillIds.length - 1);
			int idx = GameConstants.unitTypes[activeUnit.id].skillIds[skillNo];
			selectedSkill = GameConstants.skills[idx];
			skillEffect = battleSetup.sprites[selectedSkill.spriteIndex];
			skillEffect.setFrame(0);
			skillEffect.collisions.cursor = -1;
			skillEffect.kind = 1;
			phase = 8;
		}
	}

	/**
	 * Phase 1. A hero chooses with key masks: 1028 attack, 8256 skills, 2304 items, 4112 escape,
	 * and an attack skips targeting when only one enemy is alive. An enemy casts when randomInt(0,
	 * 1) returns nonzero, its type has skills and it has mp left; otherwise it attacks.
	 */
	private void updateCommandMenu() {
		commandMenuOpen = false;
		// While the command is chosen, the actor's sprite is moved every frame to a point 50
		// pixels above the fight anchor.
		activeUnit.sprite.setPosition(originX, originY - 50);
		if (activeUnit.kind == 0) {
			effectLayer.prepare();
			effectLayer.show();
			if (KeyInput.held(1028)) {
				effectLayer.pickAttack();
				if (countAlive(enemyUnits) > 1) {
					for (int i = 0; i < enemyUnits.length; i ++) {
						if (enemyUnits[i].hp > 0) {
							currentTarget = i;
						}
					}
					setPhase(2);
				} else {
					for (int i = 0; i < enemyUnits.length; i ++) {
						if (enemyUnits[i].hp > 0) {
							currentTarget = i;
						}
					}
					activeUnit.playAttack();
					phase = 6;
				}
			} else if (KeyInput.held(8256)) {
				buildSkillMenu();
				effectLayer.pickSkill();
				phase = 3;
			} else if (KeyInput.held(2304)) {
				buildItemMenu();
				effectLayer.pickItem();
				phase = 4;
			} else if (KeyInput.held(4112)) {
				effectLayer.pickEscape();
				// Escape depends only on escapeAllowed from battleSetup, with no roll. hp and mp
				// are written back first so the result persists.
				if (escapeAllowed) {
					for (int i = 0; i < allyUnits.length; i ++) {
						syncUnit(i);
					}
					messageBox = new MessageBox("逃跑成功!", 100, 25);
					activeUnit.playIdle();
					phase = 19;
				} else {
					messageBox = new MessageBox("逃跑失败!", 100, 25);
					activeUnit.playIdle();
					phase = 16;
				}
			}
		}
		if (activeUnit.kind == 1) {
			int typeResult = RandomUtil.randomInt(0, 1);
			if (typeResult != 0 && GameConstants.unitTypes[activeUnit.id].skillIds.length > 0 && activeUnit.mp > 0) {
				activeUnit.playCast();
				phase = 3;
				return;
			}
			activeUnit.playAttack();
			phase = 2;
		}
	}

	private static int countAlive(Unit[] units) {
		int n = 0;
		for (int i = 0; i < units.length; i ++) {
			if (units[i].hp > 0) {
				n ++;
			}
		}
		return n;
	}

	// Switches phase and, for target selection phases, moves the cursor off dead units.
	private void setPhase(int n) {
		this.phase = n;
		switch (phase) {
			case 2:
				// Steps downward with wraparound until it reaches a living unit. Example: target 2
				// dead and target 1 alive gives 1. It needs at least one living unit on that side
				// to stop.
				while (enemyUnits[currentTarget].hp <= 0) {
					currentTarget --;
					if (currentTarget < 0) {
						currentTarget = enemyUnits.length - 1;
					}
				}
				break;
			case 8:
				if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
					switch (selectedSkill.kind & 15) {
						case 2:
							while (allyUnits[currentTarget].hp <= 0) {
								currentTarget --;
								if (currentTarget < 0) {
									currentTarget = allyUnits.length - 1;
								}
							}
							break;
						case 4:
							while (enemyUnits[currentTarget].hp <= 0) {
								currentTarget --;
								if (currentTarget < 0) {
									currentTarget = enemyUnits.length - 1;
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			case 15:
				if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
					switch (selectedItem.mode & 15) {
						case 2:
							while (allyUnits[currentTarget].hp <= 0) {
								currentTarget --;
								if (currentTarget < 0) {
									currentTarget = allyUnits.length - 1;
								}
							}
							break;
						case 4:
							while (enemyUnits[currentTarget].hp <= 0) {
								currentTarget --;
								if (currentTarget < 0) {
									currentTarget = enemyUnits.length - 1;
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Phase 0 picks the next actor, starting a new round when pickNextUnit returns null, then goes
	 * to the command phase. Only heroes get the command layer and cleared input.
	 */
	private void updateSelectActor() {
		effectLayer.clear();
		activeUnit = pickNextUnit();
		if (activeUnit == null) {
			resetActedFlags();
			activeUnit = pickNextUnit();
		}
		if (activeUnit.kind == 0) {
			effectLayer.prepare();
			effectLayer.show();
			KeyInput.clear();
		}
		phase = 1;
	}

	/**
	 * Draws a black 240 by 320 background, then the battlefield image anchored HCENTER | BOTTOM at
	 * the shaken origin, then the units, menus and party panel, and last the overlay for the
	 * current phase.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(Fonts.font);
		g.drawImage(battlefieldImage, GameState.shakeX + originX, GameState.shakeY + originY, 33);
		renderBattlefield(g);
		renderUnits(g);
		switch (phase) {
			case 0:
				return;
			case 2:
				renderAttackTarget(g);
				return;
			case 6:
				renderAttackNumbers(g);
				return;
			case 8:
				renderSkillTarget(g);
				return;
			case 9:
				renderEffect(g);
				return;
			case 13:
				renderEffect(g);
				renderSkillNumbers(g);
				return;
			case 14:
				renderItemNumbers(g);
				return;
			case 15:
				renderItemTarget(g);
				return;
			case 16:
				renderMessage(g);
				return;
			case 17:
				renderRewards(g);
				return;
			case 18:
				renderLowMana(g);
				return;
			case 19:
				renderEscape(g);
				break;
			default:
				break;
		}
	}

	private void renderEscape(Graphics g) {
		messageBox.render(g);
	}

	/**
	 * Draws phase 18's message box with its fixed text centred on x 120.
	 */
	private void renderLowMana(Graphics g) {
		PanelBox.draw(g, 70, 145, 100, 30);
		g.setColor(2236962);
		g.drawString("法力不足！", 120, 150, 17);
	}

	/**
	 * Each stage redraws the finished parts of earlier stages in their final state, such as all
	 * three panels and every hero row, and animates only its own part.
	 */
	private void renderRewards(Graphics g) {
		switch (stepIndex) {
			case 0:
				renderGoldPanel(g, 40, 70, stepTimer);
				return;
			case 1:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, stepTimer / 5);
				return;
			case 2:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderMoney(g, stepTimer / 5);
				return;
			case 3:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, stepUnit, moveCountdown, hitCountdown);
				renderMoney(g, 1);
				return;
			case 4:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, allyUnits.length, 0, 0);
				renderMoney(g, 1);
				renderGoldGain(g, moveCountdown);
				return;
			case 5:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, allyUnits.length, 0, 0);
				renderMoney(g, 1);
				renderGoldGain(g, 0);
				renderLearnPopup(g);
				return;
			case 6:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, allyUnits.length, 0, 0);
				renderMoney(g, 1);
				renderGoldGain(g, 0);
				renderItemPopup(g);
				return;
			case 7:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, allyUnits.length, 0, 0);
				renderMoney(g, 1);
				renderGoldGain(g, 0);
				renderPopup(g);
				return;
			case 8:
				renderGoldPanel(g, 40, 70, 3);
				renderUnitStatus(g, allyUnits.length);
				renderLevelRows(g, allyUnits.length, 0, 0);
				renderMoney(g, 1);
				renderGoldGain(g, 0);
				renderPopup(g);
				break;
			default:
				break;
		}
	}

	private void renderPopup(Graphics g) {
		if (popupShowing) {
			popupMessage.render(g);
		}
	}

	private void renderItemPopup(Graphics g) {
		if (popupShowing) {
			popupMessage.render(g);
		}
	}

	private void renderLearnPopup(Graphics g) {
		if (popupShowing) {
			popupMessage.render(g);
		}
	}

	/**
	 * The parameter shadows the field. The gold line is drawn moveCountdown pixels low, so
	 * counting down from 6 slides it up into place.
	 */
	private void renderGoldGain(Graphics g, int moveCountdown) {
		g.drawImage(goldPlusImage, 75, 230 + moveCountdown, 20);
		RandomUtil.drawNumber(g, goldNumImage, moneyReward, 81, 228 + moveCountdown, 20, 0);
	}

	/**
	 * Draws exp gains for living heroes below maximum level. Slots before stepUnit appear in their
	 * final place, slot stepUnit is offset by the two countdowns, and later slots are not drawn.
	 * Each row sits 50 pixels below the previous one.
	 */
	private void renderLevelRows(Graphics g, int stepUnit, int moveCountdown, int hitCountdown) {
		for (int i = 0; i < allyUnits.length; i ++) {
			if (allyUnits[i].hp > 0 &&
					GameState.heroes[allyUnits[i].id].level < GameConstants.growth[allyUnits[i].id].maxLevel) {
				if (i < stepUnit) {
					g.drawImage(expPlusImage, 125, i * 50 + 95 + 21, 20);
					RandomUtil.drawNumber(g, numBlueImage, expReward, 130, i * 50 + 95 + 19, 20, 0);
					if (unitLeveled[i]) {
						g.drawImage(levelUpImage, 145, i * 50 + 95 + 7, 20);
						RandomUtil.drawNumber(g, numYellowImage, GameState.heroes[allyUnits[i].id].level, 125,
								i * 50 + 95 + 9, 20, 0);
					}
				}
				if (i == stepUnit) {
					g.drawImage(expPlusImage, 125, i * 50 + 95 + 21 + moveCountdown, 20);
					RandomUtil.drawNumber(g, numBlueImage, expReward, 130, i * 50 + 95 + 19 + moveCountdown, 20, 0);
					if (unitLeveled[i]) {
						g.drawImage(levelUpImage, 145, i * 50 + 95 + 7 + hitCountdown, 20);
						RandomUtil.drawNumber(g, numYellowImage, GameState.heroes[allyUnits[i].id].level, 125,
								i * 50 + 95 + 9, 20, 0);
					}
				}
			}
		}
	}

	/**
	 * Draws the gold label, with GameState.money right-anchored at x 165, once its argument is at
	 * least 1; the total rises live during stage 4.
	 */
	private void renderMoney(Graphics g, int stepTimer) {
		if (stepTimer >= 1) {
			g.drawImage(goldFontImage, 45, 227, 20);
			RandomUtil.drawNumber(g, goldNumImage, GameState.money, 165, 228, 24, 0);
		}
	}

	/**
	 * Draws the portrait, level, exp and exp bar for the first endIndex ally slots, 50 pixels
	 * apart; portraits exist only for hero ids 0, 1 and 2.
	 */
	private void renderUnitStatus(Graphics g, int endIndex) {
		for (int i = 0; i < endIndex; i ++) {
			if (allyUnits[i].id == 0) {
				g.drawImage(heroImage1, 45, i * 50 + 70 + 7, 20);
			}
			if (allyUnits[i].id == 1) {
				g.drawImage(heroImage2, 45, i * 50 + 70 + 7, 20);
			}
			if (allyUnits[i].id == 2) {
				g.drawImage(heroImage3, 45, i * 50 + 70 + 7, 20);
			}
			g.drawImage(barImage, 100, i * 50 + 95 + 8, 20);
			RandomUtil.drawNumber(g, numCyanImage, GameState.heroes[allyUnits[i].id].level, 125, i * 50 + 95 + 8, 20, 0);
			// The exp shown is capped at expThresholds[28].
			RandomUtil.drawNumber(g, numBlueImage,
					GameState.heroes[allyUnits[i].id].exp > GameConstants.growth[allyUnits[i].id
							].expThresholds[28] ? GameConstants.growth[allyUnits[i].id].expThresholds[28] : GameState.heroes[allyUnits[i].id].exp,
					190, i * 50 + 95 + 19, 24, 0);
			g.setColor(6710886);
			int earned;
			// Width of the experience bar already earned within the current level.
			if (GameState.heroes[allyUnits[i].id].level - 2 >= 0) {
				earned = (GameState.heroes[allyUnits[i].id].exp - GameConstants.growth[allyUnits[i].id].expThresholds[GameState.heroes[
						allyUnits[i].id].level - 2]) * 50 /
						(GameConstants.growth[allyUnits[i].id].expThresholds[GameState.heroes[allyUnits[i].id].level - 1] -
								GameConstants.growth[allyUnits[i].id].expThresholds[GameState.heroes[allyUnits[i].id
								].level - 2]);
			} else {
				earned = GameState.heroes[allyUnits[i].id].exp * 50 / GameConstants.growth[allyUnits[i].id].expThresholds[GameState.heroes[
						allyUnits[i].id].level - 1];
			}
			// The fill covers the part not yet earned, from 133 + earned to 183. Example:
			// thresholds of 100 and 200 around exp 150 give earned 50 * 50 / 100 = 25, covering x
			// 158 to 183. At maximum level the fill covers all 50 pixels.
			if (GameState.heroes[allyUnits[i].id].level < GameConstants.growth[allyUnits[i].id].maxLevel) {
				g.fillRect(133 + earned, 121 + i * 50, 50 - earned, 4);
			} else {
				g.fillRect(133, 121 + i * 50, 50, 4);
			}
		}
	}

	/**
	 * Draws frames 0 to count - 1 of backgroundSprite, stacked 60 pixels apart.
	 */
	private void renderGoldPanel(Graphics g, int x, int y, int count) {
		for (int i = 0; i < count; i ++) {
			backgroundSprite.draw(i, g, x, y + i * 60, false);
		}
	}

	private void renderMessage(Graphics g) {
		messageBox.render(g);
	}

	/**
	 * Draws the party panel: one 80-pixel column per ally slot, with the portrait at y 202 and the
	 * hp and mp gauges below it.
	 */
	private void renderUnits(Graphics g) {
		for (int i = 0; i < allyUnits.length; i ++) {
			if (allyUnits[i].id == 0) {
				g.drawImage(heroImage1, i * 240 / 3 + 2, 202, 20);
			}
			if (allyUnits[i].id == 1) {
				g.drawImage(heroImage2, i * 240 / 3 + 2, 202, 20);
			}
			if (allyUnits[i].id == 2) {
				g.drawImage(heroImage3, i * 240 / 3 + 2, 202, 20);
			}
			renderUnitGauges(g, i);
		}
	}

	/**
	 * Draws hp and mp as current over maximum, right-aligned in the column, then two 75-pixel
	 * tracks filled in proportion. Example: hp 40 of 80 fills 40 * 75 / 80 = 37 pixels.
	 */
	private void renderUnitGauges(Graphics g, int index) {
		RandomUtil.drawFraction(g, numBlueImage, semiImage,
				allyUnits[index].hp, GameState.heroes[allyUnits[index].id].getMaxStats()[0],
				(index + 1) * 240 / 3 - 3, 277, 24, 0);
		RandomUtil.drawFraction(g, numBlueImage, semiImage, allyUnits[index].mp, GameState.heroes[allyUnits[index].id].getMaxStats()[1],
				(index + 1) * 240 / 3 - 3, 277 + numBlueImage.getHeight() + 9, 24, 0);
		// The clip is reset to the whole screen before the bars are filled.
		g.setClip(0, 0, 240, 320);
		g.setColor(6710886);
		g.fillRect(index * 240 / 3 + 2, 277 + numBlueImage.getHeight() + 1, 75, 6);
		g.fillRect(index * 240 / 3 + 2, 277 + 2 * numBlueImage.getHeight() + 10, 75, 6);
		g.setColor(16711680);
		g.fillRect(index * 240 / 3 + 2, 277 + numBlueImage.getHeight() + 1,
				allyUnits[index].hp * 75 / GameState.heroes[allyUnits[index].id].getMaxStats()[0], 6);
		g.setColor(255);
		g.fillRect(index * 240 / 3 + 2, 277 + 2 * numBlueImage.getHeight() + 10,
				allyUnits[index].mp * 75 / GameState.heroes[allyUnits[index].id].getMaxStats()[1], 6);
	}

	/**
	 * Phase 14 overlay. It chooses heal or damage numbers and their positions by the item target
	 * type, matching updateItemUse for a hero.
	 */
	private void renderItemNumbers(Graphics g) {
		if (activeUnit.kind == 0) {
			if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
				switch (selectedItem.mode & 15) {
					case 1:
						renderHealNumbers(g, activeUnit.x, activeUnit.y, activeUnit);
						break;
					case 2:
						renderHealNumbers(g, allyUnits[currentTarget].x, allyUnits[currentTarget].y, allyUnits[currentTarget]);
						break;
					case 3:
						for (int i = 0; i < allyUnits.length; i ++) {
							renderHealNumbers(g, allyUnits[i].x, allyUnits[i].y, allyUnits[i]);
						}
						break;
					case 4:
						renderDamageNumbers(g, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, enemyUnits[currentTarget]);
						break;
					case 5:
						for (int i = 0; i < enemyUnits.length; i ++) {
							renderDamageNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
						}
						break;
					default:
						break;
				}
			}
		}
		if (activeUnit.kind == 1) {
			if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
				switch (selectedItem.mode & 15) {
					case 1:
						renderHealNumbers(g, activeUnit.x, activeUnit.y, activeUnit);
						break;
					case 2:
						renderDamageNumbers(g, allyUnits[currentTarget].x, allyUnits[currentTarget].y, allyUnits[currentTarget]);
						break;
					case 3:
						for (int i = 0; i < allyUnits.length; i ++) {
							renderDamageNumbers(g, allyUnits[i].x, allyUnits[i].y, allyUnits[i]);
						}
						break;
					case 4:
						renderHealNumbers(g, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, enemyUnits[currentTarget]);
						break;
					case 5:
						for (int i = 0; i < enemyUnits.length; i ++) {
							renderHealNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Cursor for single-target items only; the index check guards the array access.
	 */
	private void renderItemTarget(Graphics g) {
		if (activeUnit.kind == 0) {
			if ((selectedItem.mode & 240) == 16 || (selectedItem.mode & 240) == 32) {
				switch (selectedItem.mode & 15) {
					case 2:
						if (currentTarget < allyUnits.length) {
							g.drawImage(selectImage, allyUnits[currentTarget].x, allyUnits[currentTarget].y, 17);
						}
						break;
					case 4:
						if (currentTarget < enemyUnits.length) {
							g.drawImage(selectImage, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, 17);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Damage numbers float above the target on the side opposite the actor.
	 */
	private void renderAttackNumbers(Graphics g) {
		if (activeUnit.kind == 0) {
			renderDamageNumbers(g, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, enemyUnits[currentTarget]);
		}
		if (activeUnit.kind == 1) {
			renderDamageNumbers(g, allyUnits[currentTarget].x, allyUnits[currentTarget].y, allyUnits[currentTarget]);
		}
	}

	/**
	 * Phase 13 overlay, using the same target mapping as resolveSkill for both sides.
	 */
	private void renderSkillNumbers(Graphics g) {
		if (activeUnit.kind == 0) {
			if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
				switch (selectedSkill.kind & 15) {
					case 1:
						renderHealNumbers(g, activeUnit.x, activeUnit.y, activeUnit);
						break;
					case 2:
						renderHealNumbers(g, allyUnits[currentTarget].x, allyUnits[currentTarget].y, allyUnits[currentTarget]);
						break;
					case 3:
						for (int i = 0; i < allyUnits.length; i ++) {
							renderHealNumbers(g, allyUnits[i].x, allyUnits[i].y, allyUnits[i]);
						}
						break;
					case 4:
						renderDamageNumbers(g, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, enemyUnits[currentTarget]);
						break;
					case 5:
						for (int i = 0; i < enemyUnits.length; i ++) {
							renderDamageNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
						}
						break;
					default:
						break;
				}
			}
		}
		if (activeUnit.kind == 1) {
			if ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32) {
				switch (selectedSkill.kind & 15) {
					case 1:
						renderHealNumbers(g, activeUnit.x, activeUnit.y, activeUnit);
						break;
					case 2:
						renderHealNumbers(g, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, enemyUnits[currentTarget]);
						break;
					case 3:
						for (int i = 0; i < enemyUnits.length; i ++) {
							renderHealNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
						}
						break;
					case 4:
						renderDamageNumbers(g, allyUnits[currentTarget].x, allyUnits[currentTarget].y, allyUnits[currentTarget]);
						break;
					case 5:
						for (int i = 0; i < allyUnits.length; i ++) {
							renderDamageNumbers(g, allyUnits[i].x, allyUnits[i].y, allyUnits[i]);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Draws the skill animation over its target; group skills use the mean x of the group.
	private void renderEffect(Graphics g) {
		if (skillEffect == null) {
			return;
		}
		if (activeUnit.kind == 0 && ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32)) {
			switch (selectedSkill.kind & 15) {
				case 1:
					skillEffect.setPosition(activeUnit.x, activeUnit.y);
					skillEffect.render(g);
					break;
				case 2:
					skillEffect.setPosition(allyUnits[currentTarget].x, allyUnits[currentTarget].y);
					skillEffect.render(g);
					break;
				case 3: {
					// Example: allies at x 40, 120 and 200 place the effect at x 120, at the
					// actor's own y.
					int sumX = 0;
					for (int i = 0; i < allyUnits.length; i ++) {
						sumX += allyUnits[i].x;
					}
					skillEffect.setPosition(sumX / allyUnits.length, activeUnit.y);
					skillEffect.render(g);
					break;
				}
				case 4:
					skillEffect.setPosition(enemyUnits[currentTarget].x, enemyUnits[currentTarget].y);
					skillEffect.render(g);
					break;
				case 5: {
					int sumX = 0;
					for (int i = 0; i < enemyUnits.length; i ++) {
						sumX += enemyUnits[i].x;
					}
					skillEffect.setPosition(sumX / enemyUnits.length, activeUnit.y);
					skillEffect.render(g);
					break;
				}
				default:
					break;
			}
		}
		if (activeUnit.kind == 1 && ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32)) {
			switch (selectedSkill.kind & 15) {
				case 1:
					skillEffect.setPosition(activeUnit.x, activeUnit.y);
					skillEffect.render(g);
					return;
				case 2:
					skillEffect.setPosition(enemyUnits[currentTarget].x, enemyUnits[currentTarget].y);
					skillEffect.render(g);
					return;
				case 3: {
					int sumX = 0;
					for (int i = 0; i < enemyUnits.length; i ++) {
						sumX += enemyUnits[i].x;
					}
					skillEffect.setPosition(sumX / enemyUnits.length, activeUnit.y);
					skillEffect.render(g);
					return;
				}
				case 4:
					skillEffect.setPosition(allyUnits[currentTarget].x, allyUnits[currentTarget].y);
					skillEffect.render(g);
					return;
				case 5: {
					int sumX = 0;
					for (int i = 0; i < allyUnits.length; i ++) {
						sumX += allyUnits[i].x;
					}
					skillEffect.setPosition(sumX / allyUnits.length, activeUnit.y);
					skillEffect.render(g);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Draws each queued number centred 30 pixels above the unit's position, raised further by its
	 * rise, pair[0].
	 */
	private void renderDamageNumbers(Graphics g, int x, int y, Unit u) {
		for (int i = 0; i < u.damageNumbers.count; i ++) {
			int[] pair = (int[]) u.damageNumbers.get(i);
			RandomUtil.drawNumber(g, damageNumImage, pair[1], x, y - pair[0] - 30, 3, 0);
		}
	}

	private void renderHealNumbers(Graphics g, int x, int y, Unit u) {
		for (int i = 0; i < u.healNumbers.count; i ++) {
			int[] pair = (int[]) u.healNumbers.get(i);
			RandomUtil.drawNumber(g, healNumImage, pair[1], x, y - pair[0] - 30, 3, 0);
		}
	}

	/**
	 * Cursor drawn HCENTER | TOP at the target unit, for single-target hero skills only.
	 */
	private void renderSkillTarget(Graphics g) {
		if (activeUnit.kind == 0 && ((selectedSkill.kind & 240) == 16 || (selectedSkill.kind & 240) == 32)) {
			switch (selectedSkill.kind & 15) {
				case 2:
					if (currentTarget < allyUnits.length) {
						g.drawImage(selectImage, allyUnits[currentTarget].x, allyUnits[currentTarget].y, 17);
					}
					break;
				case 4:
					if (currentTarget < enemyUnits.length) {
						g.drawImage(selectImage, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, 17);
					}
					break;
				default:
					break;
			}
		}
	}

	private void renderAttackTarget(Graphics g) {
		if (activeUnit.kind == 0 && currentTarget < enemyUnits.length) {
			g.drawImage(selectImage, enemyUnits[currentTarget].x, enemyUnits[currentTarget].y, 17);
		}
	}

	/**
	 * Enemies are drawn before allies, so allies overlap them, and every sprite is offset by the
	 * shake. The effect layer and, when open, the skill or item list are drawn after them, so they
	 * stay on top.
	 */
	private void renderBattlefield(Graphics g) {
		for (int i = 0; i < enemyUnits.length; i ++) {
			Unit u = enemyUnits[i];
			if (!u.hidden) {
				u.sprite.setOffset(0, GameState.shakeY);
				u.sprite.render(g);
			}
		}
		for (int i = 0; i < allyUnits.length; i ++) {
			Unit u = allyUnits[i];
			if (!u.hidden) {
				u.sprite.setOffset(0, GameState.shakeY);
				u.sprite.render(g);
			}
		}
		effectLayer.render(g);
		if (commandMenuOpen) {
			PanelBox.draw(g, 25, 70, 126, 100);
			commandMenu.render(g, 30, 75);
		}
	}

	/**
	 * Input is polled through KeyInput inside update, so keys passed here are ignored.
	 */
	public final void handleKey(int keyFlags) {
	}

	/**
	 * Must run before update or paint, which read the units, images and arrays that loadResources
	 * builds.
	 */
	public final void init() {
		loadResources();
	}
}
