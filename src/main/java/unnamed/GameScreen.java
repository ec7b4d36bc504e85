/*
 * Runs a blocking purchase flow and a score-upload flow on top of the game canvas. Static state
 * holds per-item balance bytes, which are loaded from and saved to a record store, along with item
 * prices, flags and SMS settings, all set up in the static initializer. buyItem blocks its caller.
 * It shows a GameScreen and polls screenState every 500 ms while key and pointer events move it
 * from 3 (confirm) to 1 (send) or 2 (result), then on to 4 (done). After the payment screen or
 * score form ends, the display goes back to GameMIDlet.canvas.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Canvas {

    // UI state: 1 sending, 2 result shown, 3 asking for confirmation, 4 done
    private volatile byte screenState;
    /**
     * Item being bought; handlePayResult credits recordData at this index.
     */
    private byte itemIndex;
    /**
     * Scrollable text drawn in states 2 and 3, sized 220x270 to fit inside the 240x320 area that
     * paint clears.
     */
    private TextBox messagePanel;

    // Static state
    private static String playerName = "0";
    /**
     * Per-item balances, persisted as record 1 of the "qqxyy" store. The static initializer
     * replaces this array with the stored record when one exists, so its length then follows the
     * stored bytes.
     */
    private static byte[] recordData = new byte[9];
    /**
     * Items marked true (0 and 3) keep their balance after buyItem, so they are paid for once.
     */
    private static boolean[] fixedFlags;
    private static String[] itemDescriptions;
    /**
     * Only five entries, one per item index 0 to 4, which are the only indexes buyItem sends to
     * runPayment.
     */
    private static String[] smsCodes;
    /**
     * Each price is 2 and each successful message credits 2, so the confirmation text's price/2 is
     * the number of messages to send.
     */
    private static final int[] prices;
    private static PlatformApi platform;
    /**
     * Highest hero-1 exp seen, persisted under "qqscore" by saveScore and read back in the static
     * initializer.
     */
    public static int gameScore;

    /**
     * Builds the confirmation screen for one item from its description, its price and price/2 as
     * the message count. It starts in state 3 so the first keypress chooses between sending and
     * declining.
     */
    private GameScreen(byte idx) {
        setFullScreenMode(true);
        itemIndex = idx;
        messagePanel = new TextBox(220, 270);
        showMessage(new StringBuffer()
                .append(itemDescriptions[idx])
                .append("\u8BE5\u670D\u52A1\u9700\u652F\u4ED8\u4FE1\u606F\u8D39")
                .append(prices[idx])
                .append("\u5143\uFF0C\u9700\u8981\u53D1\u9001")
                .append(prices[idx] / 2)
                .append("\u6761\u77ED\u4FE1\uFF082\u5143/\u6761\uFF0C\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\uFF0C\u662F\u5426\u53D1\u9001\uFF1F")
                .append("\u652F\u4ED8\u8FC7\u7A0B\u4E2D\u53EF\u80FD\u952E\u76D8\u54CD\u5E94\u6BD4\u8F83\u7F13\u6162\uFF0C\u8BF7\u8010\u5FC3\u7B49\u5F85\u3002")
                .toString());
        screenState = 3;
    }

    /**
     * Overwrites record 1 with the whole recordData array. Record-store errors are only printed,
     * so the best-score step still runs. If hero 1's exp beats gameScore, it is written as a
     * 4-byte big-endian int through RandomUtil.record.
     */
    public static final void saveScore() {
        try {
            try {
                RecordStore store = null;
                store = RecordStore.openRecordStore("qqxyy", true);
                // setRecord needs record 1 to exist; the static initializer adds it when the store
                // is empty.
                store.setRecord(1, recordData, 0, recordData.length);
                store.closeRecordStore();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

            if (gameScore < GameState.heroes[1].exp) {
                gameScore = GameState.heroes[1].exp;
                System.out.println(new StringBuffer().append("gameScore=").append(gameScore).toString());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(gameScore);
                RandomUtil.record(false, bos.toByteArray(), "qqscore");
                dos.close();
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Keeps paying until the item's balance reaches its price. Items 0 to 4 go through runPayment;
     * each success adds 2, so with price 2 one success ends the loop, and a cancel or failure
     * breaks out. Items 5 and up show the score form, leave success false and exit after one pass.
     * If the balance already covers the price, the loop is skipped and false is returned.
     */
    public static final boolean buyItem(byte item) {
        boolean success = false;
        while (recordData[item] < prices[item]) {
            if (item < 5) {
                success = runPayment(item);
            } else {
                showScoreAndReturn();
            }
            if (!success) break;
        }
        // Non-fixed items use up their balance: item 1 with balance 2 drops to 0 and is saved, so
        // the next purchase asks for payment again. Fixed items 0 and 3 keep their 2.
        if (!fixedFlags[item] && recordData[item] >= prices[item]) {
            recordData[item] -= prices[item];
            saveScore();
        }
        // Restores the game canvas in full-screen mode on every path, since the payment screen or
        // score form replaced it.
        GameMIDlet.display.setCurrent(GameMIDlet.canvas);
        GameMIDlet.canvas.setFullScreenMode(true);
        System.out.println(success);
        return success;
    }

    /**
     * Shows the confirmation screen and waits in 500 ms steps for state 1 (confirmed) or 4.
     * Declining sets state 2, so the first loop keeps waiting until the user dismisses the result
     * and the state becomes 4. Only a dialog code of 1 counts as paid.
     */
    private static final boolean runPayment(byte item) {
        GameScreen screen = new GameScreen(item);
        GameMIDlet.display.setCurrent(screen);
        while (screen.screenState != 1 && screen.screenState != 4) {
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        byte code = 0;
        if (screen.screenState == 1) {
            // Sends the item's SMS entry through PromptDialog; its result code feeds
            // handlePayResult.
            PromptDialog prompt = new PromptDialog(smsCodes[item], "10650000000000");
            code = prompt.show();
            screen.handlePayResult(code);
            // The dialog may have replaced the current screen, so this screen is shown again to
            // display the result and take the dismiss key.
            if (GameMIDlet.display.getCurrent() != screen) {
                GameMIDlet.display.setCurrent(screen);
            }
        }
        // Holds until the user dismisses the result in state 2, which sets state 4.
        while (screen.screenState != 4) {
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        return code == 1;
    }

    /**
     * True once the stored balance covers the price, for example balance 2 against price 2.
     */
    public static final boolean canBuy(byte item) {
        return recordData[item] >= prices[item];
    }

    /**
     * Returns to the full-screen canvas however the score form ended, including early returns.
     */
    private static void showScoreAndReturn() {
        showScoreForm();
        GameMIDlet.display.setCurrent(GameMIDlet.canvas);
        GameMIDlet.canvas.setFullScreenMode(true);
    }

    /**
     * Runs up to three steps on one reused Form: an offer, entry of a number, then an upload with
     * a follow-up choice. Each step polls a ConfirmDialog until its active flag clears. A result
     * of 3 stops the flow and leaves the form to showScoreAndReturn.
     */
    private static final void showScoreForm() {
        Form form = new Form("QQ\u6E38\u620F\u79EF\u5206");
        GameMIDlet.display.setCurrent(form);
        form.append("\u514D\u8D39\u4E0A\u4F20\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09QQ\u6E38\u620F\u79EF\u5206\uFF0C\u6311\u6218QQ\u624B\u6E38PK\u53F0\uFF0C PK\u82F1\u96C4\u699C\uFF0C\u8D62\u53D6\u5927\u5956\uFF01\n");
        form.append(new StringBuffer().append("\u7D2F\u8BA1\u6700\u9AD8\u5206:").append(GameState.heroes[1].exp).append("\n").toString());
        // Points are exp/1000 capped at 100: exp 45678 gives 45, and exp 250000 gives 100.
        int pts = GameState.heroes[1].exp / 1000;
        if (pts > 100) pts = 100;
        form.append(new StringBuffer().append("QQ\u6E38\u620F\u79EF\u5206:").append(pts).append("\n").toString());
        form.append("\u5151\u6362\u89C4\u5219:\u6E38\u620F\u4E2D1000\u5206\u5BF9\u5E941QQ\u6E38\u620F\u79EF\u5206\uFF0C\u6E38\u620F100000\u5206\u4EE5\u4E0A\u4E3AQQ\u6EE1\u5206100\u5206\n");
        ConfirmDialog confirm = new ConfirmDialog();
        confirm.setLabels("\u514D\u8D39\u4E0A\u4F20", "\u8FD4\u56DE\u6E38\u620F");
        form.addCommand(confirm.yesCommand);
        form.addCommand(confirm.noCommand);
        form.setCommandListener(confirm);
        while (confirm.active) {
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        if (confirm.active || confirm.result == 3) {
            return;
        }
        // Commands and the listener are removed before the form is reused, so the previous dialog
        // does not receive the next step's commands.
        form.removeCommand(confirm.noCommand);
        form.removeCommand(confirm.yesCommand);
        form.setCommandListener(null);
        form.deleteAll();

        // Ask for QQ number
        form.setTitle("\u8F93\u5165QQ\u53F7");
        form.append("\u8BF7\u8F93\u5165\u60A8\u7684QQ\u53F7\u53C2\u4E0EQQ\u6E38\u620F\u79EF\u5206\u699C\u6392\u540D\n");
        // Numeric field of up to 13 characters.
        TextField qqField = new TextField("", "", 13, TextField.NUMERIC);
        form.append(qqField);
        ConfirmDialog confirm2 = new ConfirmDialog();
        confirm2.setLabels("\u786E\u5B9A", "\u53D6\u6D88");
        form.addCommand(confirm2.yesCommand);
        form.addCommand(confirm2.noCommand);
        form.setCommandListener(confirm2);
        while (confirm2.active) {
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        if (confirm2.active || confirm2.result == 3) {
            // A cancel clears any earlier entry so it is not uploaded.
            playerName = "0";
            return;
        }
        playerName = qqField.getString();
        if (playerName.length() == 0) {
            playerName = "0";
        }
        form.removeCommand(confirm2.noCommand);
        form.removeCommand(confirm2.yesCommand);
        form.setCommandListener(null);
        form.deleteAll();

        // A null result means no upload settings; this is only logged, and the form is left as it
        // is.
        String[] config = PlatformApi.requestFreeCodes();
        if (config != null) {
            int score = GameState.heroes[1].exp / 1000;
            if (score > 100) score = 100;
            // The text is config[0], a space and the upload code; config[1] is passed as the
            // second argument.
            PromptDialog prompt = new PromptDialog(
                    new StringBuffer().append(config[0]).append(" ").append(buildUploadCode(playerName, score)).toString(),
                    config[1]);
            // Only result 1 shows the success text; every other code shows the failure text.
            switch (prompt.show()) {
                case 1:
                    form.append("\u606D\u559C\u60A8\uFF0C\u79EF\u5206\u5DF2\u6210\u529F\u4E0A\u4F20\uFF01\n");
                    break;
                default:
                    form.append("\u53D1\u9001\u5931\u8D25\uFF01");
            }
            ConfirmDialog confirm3 = new ConfirmDialog();
            confirm3.setLabels("QQ\u624B\u6E38PK\u53F0", "\u8FD4\u56DE\u6E38\u620F");
            form.addCommand(confirm3.yesCommand);
            form.addCommand(confirm3.noCommand);
            form.setCommandListener(confirm3);
            while (confirm3.active) {
                try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            // Only the yes choice opens the platform page, and only on that path are the commands
            // cleared.
            if (!confirm3.active && confirm3.result != 3) {
                try {
                    GameMIDlet.instance.platformRequest("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                form.removeCommand(confirm3.noCommand);
                form.removeCommand(confirm3.yesCommand);
                form.setCommandListener(null);
                form.deleteAll();
            }
        } else {
            System.out.println("\u83B7\u53D6getFreeCode\u5931\u8D25");
        }
    }

    /**
     * Standalone number-entry step. It returns "" on cancel, "0" on empty input and otherwise the
     * digits typed, and it switches back to the full-screen canvas on both paths.
     */
    public static String askQqNumber() {
        Form form = new Form("QQ\u53F7\u7801\u8F93\u5165");
        form.append("\u8BF7\u8F93\u5165\u60A8\u7684QQ\u53F7\u53C2\u4E0EQQ\u6E38\u620F\u79EF\u5206\u699C\u6392\u540D\n");
        TextField field = new TextField("", "", 13, TextField.NUMERIC);
        form.append(field);
        GameMIDlet.display.setCurrent(form);
        ConfirmDialog dlg = new ConfirmDialog();
        dlg.setLabels("\u786E\u5B9A", "\u53D6\u6D88");
        form.addCommand(dlg.yesCommand);
        form.addCommand(dlg.noCommand);
        form.setCommandListener(dlg);
        while (dlg.active) {
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        if (dlg.active || dlg.result == 3) {
            GameMIDlet.display.setCurrent(GameMIDlet.canvas);
            GameMIDlet.canvas.setFullScreenMode(true);
            return "";
        }
        String result = field.getString();
        if (result.length() == 0) {
            result = "0";
        }
        form.removeCommand(dlg.noCommand);
        form.removeCommand(dlg.yesCommand);
        form.setCommandListener(null);
        form.deleteAll();
        GameMIDlet.display.setCurrent(GameMIDlet.canvas);
        GameMIDlet.canvas.setFullScreenMode(true);
        return result;
    }

    // Appends the first two and last two characters of the encoded text as a check code
    public static final String buildUploadCode(String name, int score) {
        // The encoded input is the same prefix, name and score that the result repeats. For name
        // "0" and score 45 the result is "129 002 0 45 " followed by four check characters and
        // "#Z600".
        String code = new StringBuffer().append("129 002 ").append(name).append(" ").append(score).toString();
        System.out.println(code);
        code = new StringEncoder().encode(code);
        System.out.println(code);
        // Indexing the first two and last two characters requires the encoded text to be at least
        // two characters long.
        char[] chars = new char[code.length()];
        code.getChars(0, code.length(), chars, 0);
        code = new StringBuffer().append("129 002 ").append(name).append(" ")
                .append(score).append(" ")
                .append(chars[0]).append(chars[1])
                .append(chars[chars.length - 2]).append(chars[chars.length - 1])
                .append("#Z600").toString();
        return code;
    }

    /**
     * Same upload step as in showScoreForm without any UI. It returns true only for dialog result
     * 1; result 3, any other code, or missing settings give false.
     */
    public static boolean uploadScore(String name, int score) {
        String[] config = PlatformApi.requestFreeCodes();
        if (config != null) {
            PromptDialog prompt = new PromptDialog(
                    new StringBuffer().append(config[0]).append(" ").append(buildUploadCode(name, score)).toString(),
                    config[1]);
            switch (prompt.show()) {
                case 1: return true;
                case 3: return false;
            }
        }
        return false;
    }

    private void showMessage(String text) {
        messagePanel.setText(text);
    }

    /**
     * Maps a dialog code to result text. Code 1 adds 2 to the item's balance and saves at once, so
     * the credit is stored before buyItem deducts anything. Code 2 is a cancel, which the decline
     * key also uses. Code 3 and any other code show failure texts. Item 2's success text includes
     * ScoreUploadScreen.rewardAmount. The method then moves to state 2 so the result is shown and
     * can be dismissed.
     */
    private void handlePayResult(byte code) {
        String msg = null;
        switch (code) {
            case 1:
                recordData[itemIndex] += 2;
                saveScore();
                if (itemIndex == 2) {
                    msg = new StringBuffer()
                            .append("\u53D1\u9001\u6210\u529F\uFF01\u606D\u559C\u60A8\u5F97\u5230")
                            .append(ScoreUploadScreen.rewardAmount)
                            .append("\u91D1\u5E01\uFF0C\u8BF7\u6CE8\u610F\u4FDD\u5B58\u6E38\u620F").toString();
                } else {
                    msg = "\u53D1\u9001\u6210\u529F\uFF01\u8BF7\u6CE8\u610F\u53CA\u65F6\u5B58\u6863\u3002";
                }
                break;
            case 2:
                msg = "\u53D1\u9001\u5931\u8D25\uFF01\n\u7528\u6237\u53D6\u6D88\u3002";
                break;
            case 3:
                msg = "\u53D1\u9001\u5931\u8D25\uFF01\n\u624B\u673A\u5361\u8FC7\u671F\uFF0C\u975E\u79FB\u52A8\u7684\u7535\u8BDD\u5361\uff0c\u6216\u4F59\u989D\u4E0D\u8DB3\u8BA2\u8D2D\u8D39\u7528\u5176\u5B83\u5931\u8D25\u539F\u56E0\u3002";
                break;
            default:
                msg = "\u53D1\u9001\u5931\u8D25\uFF01\n\u672A\u77E5\u9519\u8BEF\u3002";
                break;
        }
        showMessage(msg);
        screenState = 2;
        repaint();
    }

    /**
     * Clears a fixed 240x320 area to white. State 1 shows one line, states 2 and 3 show the
     * message with one or two soft-key labels, and any other state stays blank.
     */
    public final void paint(Graphics g) {
        g.setFont(Fonts.font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);

        switch (screenState) {
            case 1:
                g.setColor(0);
                g.drawString("\u53D1\u9001\u4E2D\uFF0C\u8BF7\u7A0D\u7B49\u3002", 8, 20, 20);
                break;
            case 2:
                messagePanel.draw(g, 8, 20, 0);
                ButtonBar.draw(g, "\u786E\u5B9A", "", 0);
                break;
            case 3:
                messagePanel.draw(g, 8, 20, 0);
                ButtonBar.draw(g, "\u786E\u5B9A", "\u53D6\u6D88", 0);
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (screenState) {
            case 3:
                // Raw codes -6 and -7 are matched before game actions: -6 confirms (state 1) and
                // -7 declines through handlePayResult(2).
                switch (keyCode) {
                    case -6:
                        screenState = 1;
                        return;
                    case -7:
                        handlePayResult((byte) 2);
                        return;
                    default:
                        // Game actions UP (1) and DOWN (6) scroll the message. Every branch
                        // returns, so state 3 never falls into the state-2 case.
                        switch (action) {
                            case 1:
                                messagePanel.scrollUp();
                                repaint();
                                return;
                            case 6:
                                messagePanel.scrollDown();
                                repaint();
                                return;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            default:
                                return;
                        }
                }
            case 2:
                // Either soft key in the result state sets state 4, which releases runPayment's
                // final wait.
                if (keyCode == -6 || keyCode == -7) {
                    screenState = 4;
                    return;
                }
                return;
        }
    }

    /**
     * Same transitions as keyPressed, but the input is already mapped: -6 and -7 for soft keys, 1
     * and 6 for scrolling. No getGameAction call is needed.
     */
    private void handleKey(int key) {
        switch (screenState) {
            case 3:
                switch (key) {
                    case -6:
                        screenState = 1;
                        return;
                    case -7:
                        handlePayResult((byte) 2);
                        return;
                    default:
                        switch (key) {
                            case 1:
                                messagePanel.scrollUp();
                                repaint();
                                return;
                            case 6:
                                messagePanel.scrollDown();
                                repaint();
                                return;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            default:
                                return;
                        }
                }
            case 2:
                if (key == -6 || key == -7) {
                    screenState = 4;
                }
                return;
        }
    }

    public final void pointerPressed(int x, int y) {
        // The bottom strip below y 298 acts as soft keys: x under 60 is -6 and x over 180 is -7,
        // and the middle is ignored. Elsewhere within x 3 to 238, y 15 to 86 scrolls up and y 219
        // to 298 scrolls down.
        if (y > 298) {
            if (x < 60) {
                handleKey(-6);
            } else if (x > 180) {
                handleKey(-7);
            }
        } else if (x >= 3 && x <= 238) {
            if (y >= 15 && y < 87) {
                handleKey(1);
            } else if (y > 218 && y < 300) {
                handleKey(6);
            }
        }
    }

    static {
        // Starts as nine zero bytes, which are stored as record 1 when the store has no records.
        recordData = new byte[9];
        fixedFlags = new boolean[]{true, false, false, true, false, false, false, false, false};
        itemDescriptions = new String[]{
            "\u6FC0\u6D3B\u6B63\u7248\uFF0C\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u65E0\u9700\u518D\u6B21\u4ED8\u8D39\u8D2D\u4E70",
            "\u6240\u6709\u4EBA\u7269\u8FDE\u53473\u7EA7(\u6CE8\u610F30\u7EA7\u6EE1\u7EA7)",
            "\u5F97\u5230\u4E00\u5F20\u5F69\u7968\uFF0C100%\u4E2D\u5956\uFF0C\u968F\u673A\u5F97\u52301000-40000\u91D1\u5E01",
            "\u5F00\u542F\u6C38\u4E45\u4E09\u500D\u7ECF\u9A8C\uFF0C\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u65E0\u9700\u518D\u6B21\u4ED8\u8D39\u8D2D\u4E70",
            "\u539F\u5730\u590D\u6D3B,\u4F53\u529B\u9B54\u6CD5\u5168\u6EE1",
            "\u4E0A\u4F20\u79EF\u5206"
        };
        String[] chargeCodes = new String[]{"01", "15", "06", "13", "02", "10", "10", "04", "17"};
        String[] prefix = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09"};
        smsCodes = new String[]{
            "YX,APP_ID,4,APP_KEY_1,CHANNEL_ID",
            "YX,APP_ID,1,APP_KEY_2,CHANNEL_ID",
            "YX,APP_ID,2,APP_KEY_3,CHANNEL_ID",
            "YX,APP_ID,3,APP_KEY_4,CHANNEL_ID",
            "YX,APP_ID,5,APP_KEY_5,CHANNEL_ID"
        };
        prices = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        // Uses GameMIDlet.instance, which is only set once the MIDlet constructor has run.
        platform = new PlatformApi(GameMIDlet.instance);
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore("qqxyy", true);
            // An existing record replaces the default array, so saved balances survive restarts.
            if (store.getNumRecords() > 0) {
                recordData = store.getRecord(1);
            } else {
                store.addRecord(recordData, 0, recordData.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // Reads the best score back as a 4-byte int. When no data is stored or reading fails,
        // gameScore stays 0.
        try {
            byte[] data = RandomUtil.record(true, null, "qqscore");
            if (data != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                gameScore = dis.readInt();
                dis.close();
            }
        } catch (Exception e) {
            System.out.println("\u8BFB\u53D6\u8BB0\u5F55\u5931\u8D25");
        }
    }
}
