/*
 * Menu screen run as a state machine in state (0–7): paint picks the renderer for the state,
 * update picks its handler, and setState loads the dialog text before it stores the new state. The
 * main menu has four rows, three of them purchases handled in place. The fourth row leads through
 * a notice (1), number entry (2) and sending (3) to success (4) or failure (5). Success can go on
 * to a link prompt (6) that leaves the game. State 7 reports that every team member is already at
 * the top level.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class ScoreUploadScreen implements
        Navigable {
    /**
     * Rolled once when the class loads and again each time row 1 is chosen.
     */
    public static int rollChance = RandomUtil.randomInt(1, 100);
    public static int rewardAmount = 0;
    private Navigable parent;
    private int selectedRow;
    private int state;
    private TextBox dialog;
    private static PlatformApi platform = new PlatformApi(GameMIDlet.instance);
    /**
     * Number entered in state 2 and read by submitScore; because it is static it lasts beyond this
     * screen.
     */
    private static String qqNumber = "0";


    public ScoreUploadScreen(Navigable parent) {
        this.parent = parent;
        this.dialog = new TextBox(220, 270);
        this.state = 0;
        KeyInput.clear();
    }

    public final void paint(Graphics g) {
        g.setFont(Fonts.font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                renderMain(g);
                break;
            case 1:
                renderNoFee(g);
                break;
            case 2:
                // Number entry draws only the cleared screen, because update runs the prompt.
                break;

            case 3:
                renderWait(g);
                break;
            case 4:
                renderPkPrompt(g);
                break;
            case 5:
                renderConfirm(g);
                break;
            case 6:
                renderLoginPrompt(g);
                break;
            case 7:
                renderCancelPrompt(g);
        }

    }

    public final void update() {
        switch (this.state) {
            case 0:
                updateMainMenu();
                break;
            case 1:
                updateFreeUploadNotice();
                break;


            case 2:
                qqNumber = GameScreen.askQqNumber();
                // An empty entry returns to the menu; any other entry goes on to the sending
                // state.
                if (qqNumber.length() != 0) {
                    setState(3);
                } else {
                    setState(0);
                }

                break;
            case 3:
                submitScore();
                break;
            case 4:
                updateSubmitResult();
                break;
            case 5:
                updateSubmitFail();
                break;
            case 6:
                updatePkLink();
                break;

            case 7:
                updateMaxLevel();
                break;
        }

    }


    /**
     * Scans every skill without stopping early and adds the boxed id only when no equal one is
     * found, so duplicates are ignored.
     */
    private static void addIfAbsent(ItemList destination, int item) {
        boolean exists = false;
        for (int i = 0; i < destination.skills.count; i++) {
            int existing = ((Integer) destination.skills.get(i)).intValue();
            if (existing == item) {
                exists = true;
            }
        }

        if (!exists) {
            destination.skills.add(new Integer(item));
        }
    }

    public final void setState(int newState) {
        switch (newState) {
            case 0:
                break;
            case 1:
                // One point per 1000 exp, capped at 100: exp 45678 gives 45 and 250000 gives 100.
                int points = GameState.heroes[1].exp / 1000;
                if (points > 100) {
                    points = 100;
                }
                this.dialog.setText(new StringBuffer().append(
                        "免费上传（不含通信费）QQ游戏积分，挑战QQ手游PK台，"
                                + " PK英雄榜，赢取大奖！\n").append("累计最高分:").append(
                        GameState.heroes[1].exp).append("\nQQ游戏积分:").append(
                        points).append("\n兑换规则:").append(
                        "游戏中1000分对应1QQ游戏积分，游戏100000分以上为QQ满分100分").append(
                        "\n").toString());


                break;
            case 2:
                this.dialog.setText("请输入您的QQ号");
                break;

            case 3:
                this.dialog.setText("发送中，请耐心等待。。。");
                break;
            case 4:

                this.dialog.setText("恭喜您，积分已成功上传！\n是否登陆QQ手游PK台查询您的分数？");
                break;
            case 5:
                this.dialog.setText("发送失败。");
                break;
            case 6:
                this.dialog.setText("是否登陆QQ手游PK台，这会使您退出游戏，请确保您已经保存游戏！");
                break;
            case 7:
                this.dialog.setText("所有人物的等级都到最高级，无法再升级");
                break;
        }
        // setState(0) changes no text, so the dialog keeps whatever it last showed.
        this.state = newState;
    }

    public final void init() {
    }

    private void renderMain(Graphics g) {
        g.setColor(0);

        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("集体升级", 20, 10, 20);
        g.drawString("天降彩票", 20, 30, 20);
        // The third row is drawn red whenever canBuy(3) returns true.
        if (GameScreen.canBuy((byte) (3))) {
            g.setColor(16711680);

        } else {
            g.setColor(16777215);
        }
        g.drawString("三倍经验", 20, 50, 20);
        g.setColor(16777215);
        g.drawString("上传积分", 20, 70, 20);

        g.setColor(16777215);
        // The box moves 20 px per row from y 10 and lines up with the labels at 10, 30, 50 and 70.
        g.drawRect(10, 10 + this.selectedRow * 20, 100, 20);

        g.drawString("确定", 4, 320, 36);
        g.drawString("返回", 236, 320, 40);
        if (this.selectedRow == 0) {
            g.setColor(16711680);
            g.drawString("请注意", 20, 110, 20);
            g.drawString("角色满级为30级", 20, 130, 20);


        }
    }

    private void renderLoginPrompt(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);
        ButtonBar.draw(g, "登陆", "返回", 16777215);
    }

    private void renderConfirm(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);
        ButtonBar.draw(g, "确定", "取消", 16777215);
    }

    private void renderNoFee(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);
        ButtonBar.draw(g, "(不含通信费)", "返回游戏", 16777215);
        ButtonBar.draw(g, "免费上传", "", 16777215, 0, 295, 240, 295,
                36, 40);
    }

    /**
     * No button bar is drawn because update handles no keys in state 3.
     */
    private void renderWait(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);

    }

    private void renderPkPrompt(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);
        ButtonBar.draw(g, "手游PK台", "返回", 16777215);
    }

    private void renderCancelPrompt(Graphics g) {
        this.dialog.draw(g, 8, 20, 16777215);
        ButtonBar.draw(g, "确定", "取消", 16777215);
    }

    private void updateMainMenu() {
        // 1028 moves up with a wrap from 0 to 3, 2304 moves down with a wrap from 3 to 0, 32768
        // activates the row, and 65536 returns to the parent.
        if (KeyInput.isPressed(1028)) {

            if (this.selectedRow > 0) {
                this.selectedRow--;
            } else {
                this.selectedRow = 3;
            }
        } else if (KeyInput.isPressed(2304)) {


            if (this.selectedRow < 3) {
                this.selectedRow++;
            } else {
                this.selectedRow = 0;
            }
        } else if (KeyInput.isPressed(32768)) {
            switch (this.selectedRow) {
                case 0:
                    boolean levelNotFull;

                    int i;
                    int j;
                    int k;
                    levelNotFull = false;
                    // If no team member is below maxLevel, state 7 is shown and nothing is bought.
                    for (i = 0; i < GameState.teamMembers.length; i++) {
                        System.out
                                .println(new StringBuffer().append(
                                "GlobalControl.player_team.length=").append(
                                GameState.teamMembers.length).toString());
                        if (GameState.teamMembers[i]
                                && GameState.heroes[i].level < GameConstants.growth[i].maxLevel) {
                            levelNotFull = true;
                        }
                    }
                    if (!levelNotFull) {
                        setState(7);
                        return;

                    }
                    // When buyItem(1) returns true, each team member gains a level three times; a
                    // level past maxLevel is clamped back without a stat reload, so level 28 with
                    // max 30 goes to 29, 30, then stays at 30.
                    if (GameScreen.buyItem((byte) (1))) {
                        for (i = 0; i < 3; i++) {
                            for (j = 0; j < GameState.teamMembers.length; j++) {
                                if (GameState.teamMembers[j]) {
                                    GameState.heroes[j].level++;
                                    if (GameState.heroes[j].level > GameConstants.growth[j].maxLevel) {
                                        GameState.heroes[j].level = GameConstants.growth[j].maxLevel;
                                    } else {

                                        for (k = 0; k < GameState.heroes[j].stats.length; k++) {
                                            // Stats are read from the statTable column for the new
                                            // level, counted from 0.
                                            GameState.heroes[j].stats[k] = GameConstants.growth[j].statTable[k][GameState.heroes[j].level - 1];

                                            GameState.heroes[j].updateStats();
                                        }
                                        if (GameState.heroes[j].level > 1) {
                                            // exp is set to the threshold of the previous level,
                                            // or to 0 at level 1.
                                            GameState.heroes[j].exp = GameConstants.growth[j].expThresholds[GameState.heroes[j].level - 2];
                                        } else {
                                            GameState.heroes[j].exp = 0;
                                        }
                                        int[] learnLevels = GameConstants.growth[j].learnLevels;
                                        for (int m = 0; m < learnLevels.length; m++) {
                                            // Adds every skill whose learn level is at or below
                                            // the new level, so skips from earlier levels are also
                                            // picked up.
                                            if (learnLevels[m] <= GameState.heroes[j].level) {
                                                addIfAbsent(GameState.heroes[j], GameConstants.growth[j].learnSkillIds[m]);
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    }
                    break;
                case 1:
                    rollChance = RandomUtil.randomInt(1, 100);
                    // Only rolls of 99 and 100 take the high range; the amount is rolled before
                    // buyItem(2), and money changes only if that call returns true.
                    if (rollChance > 98) {
                        rewardAmount = RandomUtil.randomInt(10000, 40000);
                    } else {
                        rewardAmount = RandomUtil.randomInt(1000, 10000);
                    }
                    if (GameScreen.buyItem((byte) (2))) {
                        GameState.money += rewardAmount;

                    }
                    break;

                case 2:
                    // The third item is bought only while canBuy(3) returns false.
                    if (!GameScreen.canBuy((byte) (3))) {
                        GameScreen.buyItem((byte) (3));

                    }
                    break;


                case 3:
                    setState(1);
            }
        } else if (KeyInput.isPressed(65536)) {
            GameDisplay.show(this.parent);
        }
    }

    private void updatePkLink() {
        if (KeyInput.isPressed(32768)) {
            try {
                // Opens the link and quits; if the request throws, the trace is printed and the
                // screen stays in state 6.
                GameMIDlet.instance.platformRequest(
                        "http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile");
                GameMIDlet.quitApp();
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        } else if (KeyInput.isPressed(65536)) {
            setState(0);
        }
    }


    /**
     * Either key goes back to the main menu.
     */
    private void updateSubmitFail() {
        if (KeyInput.isPressed(32768)) {
            setState(0);
        } else if (KeyInput.isPressed(65536)) {
            setState(0);
        }
    }

    private void updateFreeUploadNotice() {
        if (KeyInput.isPressed(32768)) {
            setState(2);
        } else if (KeyInput.isPressed(65536)) {
            setState(0);
        }
    }

    private void submitScore() {
        int points = 0;
        // When the request returns null the state stays 3, so the request runs again on the next
        // update.
        String[] codes = PlatformApi.requestFreeCodes();
        // With no info the state stays 3, so this retries on the next update.
        if (codes != null) {
            points = GameState.heroes[1].exp / 1000;
            if (points > 100) {
                points = 100;
            }
            // The text is codes[0], a space, then the code built from the number and the capped
            // points; codes[1] is the second argument; a show() result of 1 counts as success.
            PromptDialog prompt = new PromptDialog(new StringBuffer().append(
                    codes[0]).append(" ").append(
                    GameScreen.buildUploadCode(qqNumber, points)).toString(),
                    codes[1]);
            switch (prompt.show()) {
                case 1:
                    setState(4);
                    break;
                default:
                    setState(5);
            }

        }
    }

    /**
     * Confirm goes to the link prompt, and back goes to the menu.
     */
    private void updateSubmitResult() {
        if (KeyInput.isPressed(32768)) {
            setState(6);
        } else if (KeyInput.isPressed(65536)) {
            setState(0);
        }
    }


    /**
     * Either key dismisses the notice and returns to the menu.
     */
    private void updateMaxLevel() {
        if (KeyInput.isPressed(32768)) {
            setState(0);
        } else if (KeyInput.isPressed(65536)) {
            setState(0);
        }
    }
}
