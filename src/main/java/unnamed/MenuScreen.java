/*
 * Runs the title screen and main menu as a state machine that advances one frame at a time.
 * update() reads KeyInput and changes state, and paint(Graphics) draws what the current state
 * shows over a scrolling background and the menu sprite. init() must run before either of them,
 * because it creates the sprite, the images, the text pages and the menu music. Besides help,
 * about, sound and exit screens, the menu lists save slots for loading a game. A four-page score
 * section caps and uploads points under an account number the user types in. Two items leave the
 * app through platformRequest.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单、说明界面
 */
public final class MenuScreen implements Navigable {
	private Animation menuSprite;
	private Image hintImage;
	/**
	 * Menu position, kept in 1..8 by updateMainMenu; the same number is used as the sprite frame,
	 * so moving the selection also changes the picture.
	 */
	private int selectedItem = 1;
	/**
	 * Screen mode that both paint and update switch on: 0 intro, 1 main menu, 2 record list, 3
	 * sound, 4 help, 5 about, 6 exit confirm, 8 empty slot notice, 10 score pages, 11 open the ad
	 * link.
	 */
	private byte state;
	private int blinkCounter;
	private PanelBox panel;
	/**
	 * Highlighted save slot, wrapped within 0..3, so GameState.saveRecords must hold at least four
	 * entries.
	 */
	private int selectedSlot;
	private Image separatorImage;
	private Image colonImage;
	private Image digitImage;
	private int idleCounter;
	public TextPage helpText;
	public TextPage aboutText;
	private boolean introMode;
	/**
	 * Pending sound choice on the sound screen, copied from GameState.soundOn when the screen
	 * opens.
	 */
	private boolean soundOn;
	private Image backgroundImage;
	private Image scrollImage;
	/**
	 * Horizontal scroll position, cycling through 0..239 in update.
	 */
	private int scrollOffset;
	/**
	 * Score page 0..3, or 4 for the upload-failure page, which hides the title and arrows.
	 */
	private int pageIndex;
	private int subState;
	private TextBox scoreBox;
	private String[] pageTexts = new String[4];
	private static final String[] pageTitles = new String[] { "最高游戏分数", "QQ游戏积分", "QQ手游PK台", "积分兑换规则" };
	private int highlightColor;
	private int tickCount;
	/**
	 * Account number appended to the page-1 text; reset to "0" after a failed upload or after
	 * leaving the success state.
	 */
	private String qqNumber = "0";

	private TextBox tipBox;
	static {
		// Runs when the class loads and reads GameMIDlet.instance, so the MIDlet instance must
		// already be set by then.
		String[] chineseCaption = new String[] { "{神之泣剑灵王传说}", "{火线天际帝国崛起}" };

		String[] downloadUrls = new String[] { "Tj1Url: http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=XXX&chargeMethod=S&feeType=F&series="
				+ GameMIDlet.instance.getAppProperty("Term"),

				"Tj2Url: http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=XXX&chargeMethod=S&feeType=F&series="
						+ GameMIDlet.instance.getAppProperty("Term") };

		// Built once from the Brand and Term application properties and opened by openAdUrl.
		adUrl = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=" + GameMIDlet.instance.getAppProperty("Brand") + "&series="
				+ GameMIDlet.instance.getAppProperty("Term");
	}

	private static final String adUrl;

	public MenuScreen(boolean introMode) {
		this.introMode = introMode;
		// Holds the text of the current score page; the constructor fills pageTexts from
		// GameScreen.gameScore, so a later score change needs a new MenuScreen to show.
		scoreBox = new TextBox(110, 150);

		// 每1000游戏分折合1QQ积分，最多100
		int qqScore = GameScreen.gameScore / 1000;
		// Example: 45678 points gives 45, while 123456 gives 123 and is capped to 100.
		if (qqScore > 100) {
			qqScore = 100;
		}
		pageTexts[0] = "当前游戏积分:" + GameScreen.gameScore + "\n" + "当前QQ游戏积分:" + qqScore;
		pageTexts[1] = "当前游戏积分:" + GameScreen.gameScore + "\n"// 输入QQ号上传积分的页面
				+ "当前QQ游戏积分:" + qqScore
				+ "\n免费上传（不含通信费）QQ游戏积分，挑战QQ手游PK台， PK英雄榜，赢取大奖！您输入的QQ号：";
		pageTexts[2] = "登陆QQ手游PK台，可查看自己的QQ游戏积分排名";
		pageTexts[3] = "当前兑换规则:" + "游戏中1000分对应1QQ游戏积分，游戏100000分以上为QQ满分100分";
		scoreBox.setText(pageTexts[0]);
		tipBox = new TextBox(220, 220);
		tipBox.setText("温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！");
	}

	public final void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (scrollImage != null) {
			// Two copies drawn 240 pixels apart make the strip wrap: at offset 100 one covers x
			// -100..139 and the other starts at 140.
			g.drawImage(scrollImage, -scrollOffset, 11, Graphics.LEFT | Graphics.TOP);
			g.drawImage(scrollImage, 240 - scrollOffset, 11, Graphics.LEFT | Graphics.TOP);
		}
		menuSprite.render(g);
		g.setFont(Fonts.font);

		switch (state) {
		case 0:
			drawPressAnyKey(g);
			break;
		case 1:
			break;
		case 2:
			drawRecordList(g);
			break;
		case 3:
			drawSoundSetting(g);
			break;
		case 4:
			drawHelp(g);
			break;
		case 5:
			drawAbout(g);
			break;
		case 6:
			drawExitConfirm(g);
			break;
		case 7:
			drawRecordList(g);
			drawLoading(g);
			break;
		case 8:
			drawRecordList(g);
			drawEmptyRecord(g);
			break;
		case 10:
			drawScorePage(g);
			break;
		}
	}

	private static void drawSoftKeys(Graphics g, String leftText, String rightText) {
		ButtonBar.draw(g, leftText, rightText, 0);
	}

	private static void drawTitledSoftKeys(Graphics g, String leftText, String title, String rightText) {
		// The left label is drawn with explicit position arguments, then the title goes in the
		// default left slot beside the right label.
		ButtonBar.draw(g, leftText, "", 0, 0, 295, 240, 320, 36, 40);
		ButtonBar.draw(g, title, rightText, 0);
	}

	private static void drawSoftKeysAt(Graphics g, String leftText, String rightText, int leftX, int leftY, int rightX,
			int rightY, int width, int height) {
		ButtonBar.draw(g, leftText, rightText, 16777215, leftX, leftY, rightX, rightY, width, height);
	}

	private void drawEmptyRecord(Graphics g) {
		PanelBox.draw(g, 60, 145, 120, 30);
		g.setColor(16777215);
		g.drawString("无记录", 120, 150, 17);
		drawSoftKeys(g, "确定", "返回");
	}

	private void drawLoading(Graphics g) {
		PanelBox.draw(g, 60, 145, 120, 30);
		g.setColor(16777215);
		g.drawString("正在读取...", 120, 150, 17);
	}

	private void drawAbout(Graphics g) {
		RandomUtil.drawText(g, "关于", 53, 63, 20, 16711680, 0);
		aboutText.draw(g, 53, 80);
		drawSoftKeys(g, "确定", "返回");
	}

	private void drawHelp(Graphics g) {
		RandomUtil.drawText(g, "游戏帮助", 53, 63, 20, 16711680, 0);// 游戏帮助
		helpText.draw(g, 53, 80);
		drawSoftKeys(g, "确定", "返回");
	}

	private void drawSoundSetting(Graphics g) {
		g.setColor(16777215);
		g.drawString("声音开关", 120, 135, 17);
		if (soundOn) {
			RandomUtil.drawText(g, "开启", 62, 188, 36, 16777215, 43520);
			g.setColor(10066329);
			g.drawString("关闭", 178, 188, 40);
		} else {
			g.setColor(10066329);
			g.drawString("开启", 62, 188, 36);
			RandomUtil.drawText(g, "关闭", 178, 188, 40, 16777215, 43520);
		}
		drawSoftKeys(g, "确定", "返回");
	}

	private void drawRecordList(Graphics g) {
		RandomUtil.drawText(g, "读取记录", 77, 65, 20, 170, 16777215);
		g.setColor(13158);
		// The highlight bar follows the 35-pixel row spacing used for each slot below.
		g.fillRect(75, 85 + selectedSlot * 35, 90, 35);
		for (int i = 0; i < GameState.saveRecords.length; i++) {
			g.setColor(16777215);
			if (GameState.saveRecords[i].thumbnail == null) {
				g.drawString("空记录", 76, 86 + i * 35, 20);
			} else {
				g.drawImage(GameState.saveRecords[i].thumbnail, 76, 86 + i * 35, 20);
				RandomUtil.drawDate(g, digitImage, separatorImage, GameState.saveRecords[i].year,
						GameState.saveRecords[i].month, GameState.saveRecords[i].day, 116, 91 + i * 35, 20, 0);
				RandomUtil.drawTime(
						g,
						digitImage,
						colonImage,
						GameState.saveRecords[i].hour,
						GameState.saveRecords[i].minute,
						116,
						91 + GameState.saveRecords[i].thumbnail.getHeight() / 2 + i * 35, 20, 0);
			}
		}
		drawSoftKeys(g, "确定", "返回");
	}

	private void drawExitConfirm(Graphics g) {
		g.setColor(16777215);
		g.drawString("退出游戏？", 120, 135, 17);
		drawSoftKeysAt(g, "确定", "返回", 62, 188, 178, 188, 36, 40);
	}

	private void drawPressAnyKey(Graphics g) {
		// Nothing is drawn until the intro animation has finished.
		if (!this.menuSprite.finished) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (hintImage != null) {
			g.drawImage(hintImage, 120, 270, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColor(16711680);
		// The counter cycles 0,1,2,3; only the value 1 gives remainder 1, so the prompt is hidden
		// one frame in four.
		if (blinkCounter++ % 3 != 1) {
			RandomUtil.drawText(g, "请按任意键继续", 120, 270, Graphics.HCENTER | Graphics.TOP, 16711680, 16777215);
		}
		blinkCounter %= 4;
	}

	public final void update() {
		// 标题页声音
		if (GameState.soundOn) {
			// Audio follows GameState.soundOn every frame, so a confirmed sound change takes
			// effect on the next update.
			GameState.audio.play(GameState.audio.volume);
		} else {
			GameState.audio.stop();
		}

		scrollOffset = (scrollOffset + 1) % 240;
		// Every state advances the sprite animation before the state handler runs.
		menuSprite.update();
		switch (state) {
		case 0:
			updateIntro();
			break;
		case 1:
			updateMainMenu();
			break;
		case 2:
			updateRecordList();
			break;
		case 3:
			updateSoundSetting();
			break;
		case 4:
			updateHelp();
			break;
		case 5:
			updateAbout();
			break;
		case 6:
			updateExitConfirm();
			break;
		case 8:
			updateAutoAdvance();
			break;
		case 10:
			updateScorePage();
			break;
		case 11:
			openAdUrl();
			break;
		}
	}

	private void drawScorePage(Graphics g) {
		scoreBox.draw(g, 65, 85, 0);
		g.setColor(0);
		if (pageIndex != 4) {
			g.drawString(pageTitles[pageIndex], 120, 40, 17);
			if (pageIndex > 0) {
				g.setColor(highlightColor);
			} else {
				g.setColor(5592405);
			}
			g.fillTriangle(51, 49, 60, 54, 60, 44);
			if (pageIndex < 3) {
				g.setColor(highlightColor);
			} else {
				g.setColor(5592405);
			}
			g.fillTriangle(189, 49, 180, 54, 180, 44);
		}

		switch (pageIndex) {
		case 0:
			drawSoftKeys(g, "确定", "返回");
			g.setColor(16711680);
			g.drawString("1/4", 120, 318, 33);
			break;
		case 1:
			// 输入QQ号上传积分的页面
			switch (subState) {
			case 0:
				drawTitledSoftKeys(g, "免费上传", "(不含通信费)", "返回游戏");
				g.setColor(0xff0000);
				g.drawString("2/4", 120, 318, 33);
				break;
			case 1:
				drawSoftKeys(g, "手游PK台", "返回");
				break;
			case 2:
				drawTitledSoftKeys(g, "免费上传", "(不含通信费)", "返回游戏");
				break;
			}
			break;
		case 2:
			g.setColor(16711680);
			g.drawString("3/4", 120, 318, 33);
			drawSoftKeys(g, "登陆", "返回");
			break;
		case 3:
			g.setColor(0xff0000);
			g.drawString("4/4", 120, 318, 33);
			drawSoftKeys(g, "确定", "返回");
			break;
		}
	}

	private void openAdUrl() {
		// The state is reset first, and the finally block quits the app whether the request
		// succeeds or throws.
		state = 1;
		try {
			GameMIDlet.instance.platformRequest(adUrl);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		} finally {
			GameMIDlet.quitApp();
		}
	}

	private void updateSoundSetting() {
		if (KeyInput.held(4112)) {
			soundOn = true;
		}
		if (KeyInput.held(8256)) {
			soundOn = false;
		}

		if (KeyInput.held(65536)) {
			menuSprite.setFrame(selectedItem);
			state = 1;
		}

		// The chosen setting reaches GameState.soundOn only on confirm. Back discards it.
		if (KeyInput.held(49184)) {
			GameState.soundOn = soundOn;
			menuSprite.setFrame(selectedItem);
			state = 1;
		}
	}

	private void updateAutoAdvance() {
		// Returns to the record list on the 22nd frame (when the pre-increment value reaches 21)
		// or earlier on either key.
		if (idleCounter++ > 20 || KeyInput.isPressed(65536)
				|| KeyInput.isPressed(49184)) {
			idleCounter = 0;
			state = 2;
		}
	}

	private void updateAbout() {
		aboutText.update();
		if (KeyInput.held(65536) || KeyInput.held(49184)) {
			menuSprite.setFrame(selectedItem);
			state = 1;
		}
	}

	private void updateHelp() {
		helpText.update();
		if (KeyInput.held(65536) || KeyInput.held(49184)) {
			menuSprite.setFrame(selectedItem);
			state = 1;
		}
	}

	private void updateRecordList() {
		if (KeyInput.isPressed(2304)) {
			++selectedSlot;
			if (selectedSlot > 3) {
				selectedSlot = 0;
			}
		}
		if (KeyInput.isPressed(1028)) {
			--selectedSlot;
			if (selectedSlot < 0) {
				selectedSlot = 3;
			}
		}
		if (KeyInput.isPressed(49184)) {
			// Only a used slot starts loading; it sets GameState.loadSlot, releases the menu
			// music, and opens MainScene with the second flag true, whereas the new-game item
			// passes false.
			if (GameState.saveRecords[selectedSlot].used) {
				GameState.loadSlot = selectedSlot;
				GameState.audio.stop();
				GameState.audio.close();
				GameDisplay.show(new MainScene(new ScreenParams(true, true)));
			} else {
				state = 8;
			}
		}
		if (KeyInput.isPressed(65536)) {
			menuSprite.setFrame(selectedItem);
			state = 1;
		}
	}

	private void activateItem() {
		switch (selectedItem) {
		case 1:
			GameState.audio.stop();
			GameState.audio.close();
			GameDisplay.show(new MainScene(new ScreenParams(true, false)));
			break;
		case 2:
			state = 2;
			break;
		case 3:
			// Starts the toggle at the current global setting, so leaving with back changes
			// nothing.
			soundOn = GameState.soundOn;
			state = 3;
			break;
		case 8:
			state = 6;
			break;
		case 5:
			state = 5;
			break;
		case 4:
			state = 4;
			break;
		case 6:
			pageIndex = 0;
			scoreBox.setText(pageTexts[pageIndex]);
			subState = 0;
			state = 10;
			break;
		case 7:
			state = 11;
			break;
		}
	}

	private void updateExitConfirm() {
		if (KeyInput.isPressed(49184)) {
			GameMIDlet.quitApp();
		}
		if (KeyInput.isPressed(65536)) {
			menuSprite.setFrame(selectedItem);
			state = 1;
		}
	}

	private void updateMainMenu() {
		if (KeyInput.isPressed(2304)) {
			++selectedItem;
			// Wraps 1..8 both ways, e.g. pressing down on 8 gives 1.
			if (selectedItem > 8) {
				selectedItem = 1;
			}
			menuSprite.setFrame(selectedItem);
		}

		if (KeyInput.isPressed(1028)) {
			--selectedItem;
			if (selectedItem < 1) {
				selectedItem = 8;
			}
			menuSprite.setFrame(selectedItem);
		}

		if (KeyInput.isPressed(49184)) {
			// Frame 9 is set before activateItem; states that return to the menu restore the frame
			// from selectedItem.
			menuSprite.setFrame(9);
			activateItem();
		}
	}

	private void updateIntro() {
		// Waits for the intro animation to finish and for some key input. clear() keeps that key
		// from also acting in the main menu on the next frame.
		if (!menuSprite.finished || KeyInput.keyState == 0) {
			return;
		}
		menuSprite.setFrame(1);
		KeyInput.clear();
		state = 1;
	}

	public final void onSelectItem(int i) {
	}

	public final void init() {
		// Frames menu0..menu12 feed the animation; menu13 is loaded separately as the scrolling
		// strip.
		Image[] frames = new Image[13];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = RandomUtil.loadImage("/menu/menu" + i + ".png");
		}

		menuSprite = new Animation("/menu/menu.anu", frames);
		menuSprite.setPosition(0, 0);
		menuSprite.setFrame(0);
		// A loop value of -1 is written to the sprite's sequence; menu music gets the same value
		// in loopsRemaining below.
		menuSprite.sequence.loop = -1;
		backgroundImage = frames[1];
		scrollImage = RandomUtil.loadImage("/menu/menu13.png");
		// Without intro mode the screen starts straight in the main menu on frame 1, skipping the
		// press-any-key page.
		if (introMode) {
			menuSprite.setFrame(0);
		} else {
			state = 1;
			menuSprite.setFrame(1);
		}

		panel = new PanelBox();
		separatorImage = RandomUtil.loadImage("/common/semi.png");
		colonImage = RandomUtil.loadImage("/common/maohao.png");
		digitImage = RandomUtil.loadImage("/common/num00.png");
		helpText = new TextPage(125, 150, "/menu/help.txt");
		aboutText = new TextPage(125, 150, "/menu/about.txt");

		GameState.audio.loopsRemaining = -1;
		GameState.audio.loadFromPath("/menu.mid", 50);
		GameState.audio.volume = 50;
	}

	private void updateScorePage() {
		this.tickCount++;
		// The highlight pulses over 20 frames in steps of 0x080808: tickCount%20 of 10 gives white
		// 0xffffff, and 0 or 19 gives the darkest value, 0xafafaf.
		this.highlightColor = 0xffffff - Math.abs(10 - this.tickCount % 20) * 526344;

		// Only one key is handled per frame, in the order left, right, back, confirm.
		if (KeyInput.isPressed(4112)) {
			if (pageIndex > 0) {
				--pageIndex;
				if (pageIndex == 1) {
					subState = 0;
					// Page 1 always shows the stored account number after its text, and entering
					// it resets the upload sub-state.
					scoreBox.setText(pageTexts[pageIndex] + qqNumber);
				} else {
					scoreBox.setText(pageTexts[pageIndex]);
				}
			}
		} else if (KeyInput.isPressed(8256)) {
			if (pageIndex < 3) {
				++pageIndex;
				if (pageIndex == 1) {
					subState = 0;
					scoreBox.setText(pageTexts[pageIndex] + qqNumber);
				} else {
					scoreBox.setText(pageTexts[pageIndex]);
				}
			}
		} else if (KeyInput.isPressed(65536)) {
			// On the failure page, back goes to page 1 instead of to the menu.
			if (pageIndex != 4) {
				menuSprite.setFrame(selectedItem);
				state = 1;
			} else {
				pageIndex = 1;
				subState = 0;
				scoreBox.setText(pageTexts[pageIndex] + qqNumber);
			}
		} else {
			if (KeyInput.isPressed(32768)) {
				switch (pageIndex) {
				case 0:
					menuSprite.setFrame(selectedItem);
					state = 1;
					break;
				case 1:
					switch (subState) {
					case 0:
						// GameScreen.askQqNumber supplies the number; an empty string cancels and
						// returns to the menu before any upload.
						qqNumber = GameScreen.askQqNumber();
						scoreBox.setText(pageTexts[pageIndex] + qqNumber);
						if (qqNumber.length() == 0) {
							// 未输入QQ号，返回主菜单
							menuSprite.setFrame(selectedItem);
							state = 1;
							break;
						}
						scoreBox.setText("发送中，请等待。");
						// Same conversion as in the constructor: the score divided by 1000, capped
						// at 100.
						int qqScore = GameScreen.gameScore/1000;
						if (qqScore > 100) {
							qqScore = 100;
						}
						if (GameScreen.uploadScore(qqNumber, qqScore)) {
							scoreBox.setText("恭喜您，积分已成功上传,点击“手游PK台”查看自己的QQ游戏积分排名");
							// Success switches the page-1 soft keys to the arena button;
							// confirming again moves on to page 2.
							subState = 1;
						} else {
							scoreBox.setText("上传失败");
							qqNumber = "0";
							// Failure moves to the hidden page 4, where drawScorePage draws no
							// soft keys and confirm or back lead back to page 1.
							pageIndex = 4;
						}
						break;
					case 1:
						subState = 0;
						qqNumber = "0";
						pageIndex = 2;
						scoreBox.setText(pageTexts[pageIndex]);
						break;
					case 2:
						qqScore = GameScreen.gameScore / 1000;
						if (qqScore > 100) {
							qqScore = 100;
						}
						if (GameScreen.uploadScore(qqNumber, qqScore)) {
							scoreBox.setText("恭喜您，积分已成功上传,点击“手游PK台”查看自己的QQ游戏积分排名");
							subState = 1;
						} else {
							scoreBox.setText("上传失败");
							qqNumber = "0";
							pageIndex = 4;
						}
						break;
					}
					break;
				case 2:
					try {
						GameMIDlet.instance.platformRequest("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile"); // 打开QQ手游PK台页面
						// The app quits only if the request does not throw; on failure it stays on
						// page 2.
						GameMIDlet.quitApp();
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					pageIndex = 0;
					menuSprite.setFrame(selectedItem);
					state = 1;
					break;
				case 4:
					pageIndex = 1;
					subState = 0;
					scoreBox.setText(pageTexts[pageIndex] + qqNumber);
					break;
				}
			}
		}
		// The text box updates every frame, including frames where no key was pressed.
		scoreBox.update();
	}
}
