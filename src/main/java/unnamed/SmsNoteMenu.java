/*
 * Runs a script-driven purchase screen: a menu of items, a scrolling note page, a note picker with
 * rows, and timed cue boxes, plus text messages sent on a worker thread. The script "/smsmenu.s"
 * calls back through callApi with command names; each command reads its arguments from the
 * ScriptContext, fills menuItems or noteTable, changes state and may push this screen. update,
 * tick and paint then switch on state: 0 menu, 1 note text, 2 cue, 3 note picker. The static bytes
 * mirror slots of settings, and every set command stores into both and calls saveSettings. Scripts
 * that wait for a result are parked with setFinished(false) and released later by the send thread,
 * the cue timer or the back keys.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * callApi is the script callback; run is the body of the send thread started by startSmsSend.
 */
public class SmsNoteMenu extends BaseScreen implements CallApiListener, Runnable {

    /**
     * Written by startSmsSend just before the thread starts and read only by run.
     */
    private String phoneNumber;
    private String messageText;
    Thread worker;

    public static byte noteTotal;
    public boolean isRichNote = false;
    private byte noteRows;
    /**
     * Each row is {numeric string, label, extra string}; column 0 is parsed as an int for
     * noteTotal and prepareLayout, and column 1 is the label drawn in drawNoteSelect.
     */
    private String[][] noteTable;

    public static int pendingNoteId;
    /**
     * Slots written by callApi: 0 moneyMultiple, 1 noteNum, 2 shield, 3 discount, 4 sentTotal, 6
     * buyMoneyTime, 7 haveKey. The starting values 2 and 1 in slots 0 and 7 match the defaults of
     * moneyMultiple and haveKey.
     */
    public static byte[] settings = new byte[]{
        2, 0, 0, 0, 0, 0, 0, 1, (byte) 0
    };
    public static byte buyTkResult;
    public static byte moneyMultiple = 2;
    public static byte noteNum = 0;
    public static byte shield = 0;
    public static byte discount = 0;
    public static byte sentTotal = 0;
    public static byte spareFlag = 0;
    public static byte buyMoneyTime = 0;
    public static byte haveKey = 1;
    public static String defaultMessage = "test";
    public static String targetNumber = "13000000000";
    /**
     * 0 before a send, 1 while sending, 2 sent, 3 failed; run passes the final value to the
     * waiting script.
     */
    public int sendState = 0;
    private String[][] menuItems;
    private int menuCount;
    private SmsNoteMenu selfRef;
    /**
     * 0 menu, 1 note text, 2 cue, 3 note picker; prevState keeps the last layout mode, which
     * loadDesc returns to after a cue.
     */
    public short state;
    public short prevState;
    public short subState;
    /**
     * Grows by 30 on each drawMenu call up to the full panel height; updateMenu ignores keys until
     * it gets there.
     */
    private short menuHeight;
    private short titleWidth;
    /**
     * Holds the highlighted menu row, but onMenuResult and toNoteBuyTK also store mode codes 10 to
     * 14 here. getSelect, toReturn and handleBackKeys branch on those codes.
     */
    private byte selectedIndex;
    public RichText textRenderer;
    public ScriptContext menuScreen;
    public ScriptContext activeMenu;
    public ScriptContext returnMenu;
    private String noteText;
    private String cueText;
    private boolean isSendCue = false;
    private int cueDuration;
    private int cueElapsed;
    /**
     * Value returned by RichText.parseText; tick compares scrollOffset plus this against
     * scrollLimit.
     */
    private int scrollTotal;
    private int scrollOffset;
    private int scrollLimit;
    private int pageIndex;
    private int frameCounter;
    private Image backgroundImage;
    private int selectedRow;

    /**
     * selfRef is what the callbacks hand to GameCanvas.pushScreen.
     */
    public void setListener(ScreenManager navigator) {
        this.listener = navigator;
        selfRef = this;
    }

    public void initResources() {
        menuCount = 0;
        menuHeight = 0;
        selectedIndex = 0;
        textRenderer = new RichText();
        // The panel width used by drawMenu: the width of this title string plus 10 pixels of
        // padding on each side.
        titleWidth = (short) (GameCanvas.hudFont.stringWidth("\u8d2d\u4e70\u81f3\u5b97\u8d35\u5bbe\u5361") + 20);
        // loadImage receives the current field and its result is stored back into the field.
        backgroundImage = AssetLoader.loadImage(backgroundImage, "/ui/rms.png");
        GameScreen.overlayImage = AssetLoader.loadImage(GameScreen.overlayImage, "/ui/selorback.png");
        GameScreen.sayImage = AssetLoader.loadImage(GameScreen.sayImage, "/ui/say.png");
    }

    public void openSmsMenu() {
        menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
        if (menuScreen != null) {
            menuScreen.run("init");
        }

    }

    public SmsNoteMenu() {
        sendState = 0;
        worker = null;
    }

    /**
     * sendState goes back to 0 before the thread starts, so getSendState reads 0 until run sets 1.
     */
    public void startSmsSend(String s, String s1) {
        messageText = s;
        phoneNumber = s1;
        sendState = 0;
        worker = new Thread(this);
        worker.start();
    }

    public final int getSendState() {
        return sendState;
    }

    public void run()  {
        long l = System.currentTimeMillis();
        try {
            sendState = 1;
            MessageConnection messageconnection = (MessageConnection) Connector.open((new StringBuffer()).append("sms://").append(phoneNumber).toString());
            TextMessage textmessage = null;
            textmessage = (TextMessage) messageconnection.newMessage("text");
            textmessage.setPayloadText(messageText);
            messageconnection.send(textmessage);
            messageconnection.close();
            // a send that returns in under 200 ms is counted as failed
            if (System.currentTimeMillis() - l < 200L) {
                sendState = 3;
            } else {
                sendState = 2;
            }
        }
        catch (Exception exception) {
            // The return inside catch still runs the finally block, so the script receives 3 on
            // any exception.
            sendState = 3;
            return;
        }
        finally {
            Object obj = null;
            Object obj1 = null;
            activeMenu.returnInt(sendState);
            activeMenu.setFinished(true);
        }
        return;
    }

    /**
     * Dispatches on the command name. Each branch reads its arguments in a fixed order, so the
     * script must push them in that same order.
     */
    public void callApi(ScriptContext scriptcontext, String s) {
        System.out.println((new StringBuffer()).append("note callApi:").append(s).toString());
        if (s.equals("initButton"))
            menuItems = new String[scriptcontext.readInt()][2];
        else if (s.equals("addNoteButton")) {
            String s2 = scriptcontext.readString();
            int k = scriptcontext.readInt();
            addMenuItem(s2, k);
        } else {
            if (s.equals("toNoteDraw")) {
                screenType = 1;
                state = 0;
                GameCanvas.pushScreen(selfRef);
                return;
            }
            if (s.equals("getSelect")) {
                // For mode codes 10 to 14 the code itself is returned; otherwise the id in column
                // 0 of the highlighted row is returned, e.g. row {"5", label} gives 5.
                if (selectedIndex != 10 && selectedIndex != 12 && selectedIndex != 11 && selectedIndex != 13 && selectedIndex != 14) {
                    if (menuItems != null)
                        scriptcontext.returnInt(Integer.parseInt(menuItems[selectedIndex][0]));
                } else {
                    scriptcontext.returnInt(selectedIndex);
                }
            } else
            {
                if (s.equals("setNoteString")) {
                    // Argument order: note total, pending id, text. The text is laid out in mode
                    // 1, which leaves 30 pixels of screen height unused.
                    noteTotal = (byte) scriptcontext.readInt();
                    pendingNoteId = scriptcontext.readInt();
                    noteText = scriptcontext.readString();
                    pageIndex = 0;
                    frameCounter = 0;
                    isRichNote = false;
                    prepareLayout(noteText, (byte) 1, GameCanvas.screenHeight - 30);
                    GameCanvas.pushScreen(selfRef);
                    return;
                }
                if (s.equals("setNoteAString")) {
                    selectedRow = 0;
                    pendingNoteId = scriptcontext.readInt();
                    noteRows = (byte) scriptcontext.readInt();
                    noteTable = new String[noteRows][3];
                    // Rows are read from last to first, so with noteRows 3 the first triple read
                    // lands in noteTable[2].
                    for (int l = noteRows - 1; l >= 0; l--) {
                        noteTable[l][0] = String.valueOf(scriptcontext.readInt());
                        noteTable[l][1] = scriptcontext.readString();
                        noteTable[l][2] = scriptcontext.readString();
                    }

                    noteText = scriptcontext.readString();
                    // selectedRow is 0 here, so the first table row sets noteTotal.
                    noteTotal = (byte) Integer.parseInt(noteTable[selectedRow][0]);
                    pageIndex = 0;
                    frameCounter = 0;
                    isRichNote = true;
                    // the text goes below the rows of the select screen
                    prepareLayout(noteText, (byte) 3, GameCanvas.screenHeight - 35 - noteRows * (Fonts.smallFont.getHeight() + 6));
                    GameCanvas.pushScreen(selfRef);
                } else {
                    if (s.equals("setNoteTKString")) {
                        return;
                    }
                    if (s.equals("getNoteAllNum")) {
                        scriptcontext.returnInt(noteTotal);
                    } else if (s.equals("getNoteNum")) {
                        scriptcontext.returnInt(noteNum);
                    } else if (s.equals("setNoteNum")) {
                        noteNum = (byte) scriptcontext.readInt();
                        settings[1] = noteNum;
                        saveSettings();
                    } else if (s.equals("setMoneyMultiple")) {
                        moneyMultiple = (byte) scriptcontext.readInt();
                        settings[0] = moneyMultiple;
                        saveSettings();
                    } else if (s.equals("setShield")) {
                        // The script argument is not read; shield is set to 1 whatever is passed.
                        // setHaveKey works the same way.
                        shield = 1;
                        settings[2] = shield;
                        saveSettings();
                    } else if (s.equals("setDiscount")) {
                        discount = (byte) scriptcontext.readInt();
                        settings[3] = discount;
                        saveSettings();
                    } else if (s.equals("setSendedAllNum")) {
                        sentTotal = (byte) scriptcontext.readInt();
                        settings[4] = sentTotal;
                        saveSettings();
                    } else if (s.equals("setBuyMoneyTime")) {
                        buyMoneyTime = (byte) scriptcontext.readInt();
                        settings[6] = buyMoneyTime;
                        saveSettings();
                    } else if (s.equals("setHaveKey")) {
                        haveKey = 1;
                        settings[7] = haveKey;
                        saveSettings();
                    } else if (s.equals("getHaveKey")) {
                        scriptcontext.returnInt(haveKey);
                    } else if (s.equals("getBuyMoneyTime")) {
                        scriptcontext.returnInt(buyMoneyTime);
                    } else if (s.equals("getSendedAllNum")) {
                        scriptcontext.returnInt(sentTotal);
                    } else if (s.equals("getDiscount")) {
                        scriptcontext.returnInt(discount);
                    } else if (s.equals("getShield")) {
                        scriptcontext.returnInt(shield);
                    } else if (s.equals("getMoneyMultiple")) {
                        scriptcontext.returnInt(moneyMultiple);
                    } else if (s.equals("toNoteCue")) {
                        // Parks the script; updateCueTimer releases it after cueDuration ticks.
                        cueDuration = scriptcontext.readInt();
                        cueText = scriptcontext.readString();
                        state = 2;
                        subState = 0;
                        activeMenu = scriptcontext;
                        isSendCue = false;
                        scriptcontext.setFinished(false);
                    } else if (s.equals("sendSMS")) {
                        // The first string becomes the message text and the second the phone
                        // number, matching startSmsSend's parameter order.
                        String s3 = scriptcontext.readString();
                        String s4 = scriptcontext.readString();
                        scriptcontext.setFinished(false);
                        activeMenu = scriptcontext;
                        startSmsSend(s3, s4);
                    } else if (s.equals("loadMain")) {
                        // With no menu rows the script's init function runs again to rebuild them;
                        // otherwise the existing menu is shown.
                        if (menuItems == null) {
                            if (menuScreen == null)
                                menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
                            menuScreen.run("init");
                        } else {
                            state = 0;
                        }
                    } else if (s.equals("toSendCue")) {
                        // subState 1 is not handled by updateCue or updateCueTimer, so this cue
                        // stays on screen until another command changes state, and no script is
                        // parked for it.
                        cueText = scriptcontext.readString();
                        isSendCue = true;
                        state = 2;
                        subState = 1;
                    } else if (s.equals("loadDesc")) {
                        // Returns to the last layout mode and lays the text out again, using the
                        // same sizes as setNoteString or setNoteAString.
                        state = prevState;
                        pageIndex = 0;
                        frameCounter = 0;
                        if (!isRichNote)
                            prepareLayout(noteText, (byte) 1, GameCanvas.screenHeight - 30);
                        else
                            prepareLayout(noteText, (byte) 3, GameCanvas.screenHeight - 35 - noteRows * (Fonts.smallFont.getHeight() + 6));
                    } else if (s.equals("reliveAll")) {
                        int i = 1;
                        reset();
                        listener.handleEvent(1601, 1901, i, null);
                    } else if (s.equals("toReturn")) {
                        // Only modes 11 and 14 release returnMenu; mode 13 sends event argument 2,
                        // and other codes reset without sending an event.
                        if (selectedIndex == 12) {
                            listener.handleEvent(1701, 1901, 0, null);
                        } else if (selectedIndex != 11 && selectedIndex != 14) {
                            if (selectedIndex == 13) {
                                listener.handleEvent(1601, 1901, 2, null);
                            }
                        } else {
                            listener.handleEvent(1201, 0, 0, null);
                            returnMenu.setFinished(true);
                        }
                        reset();
                    } else if (s.equals("toNoteBuyTK")) {
                        // Mode 11 makes handleBackKeys and toReturn release this parked script
                        // when the screen is left.
                        state = 1;
                        selectedIndex = 11;
                        pageIndex = 0;
                        frameCounter = 0;
                        returnMenu = scriptcontext;
                        scriptcontext.setFinished(false);
                        GameCanvas.pushScreen(selfRef);
                    } else if (s.equals("initSms")) {
                        // initSms and initPlay differ only in the mode value, 11 or 14, passed to
                        // the listener; both park the script in returnMenu.
                        returnMenu = scriptcontext;
                        scriptcontext.setFinished(false);
                        listener.handleEvent(1901, 11, 0, null);
                    } else if (s.equals("initPlay")) {
                        returnMenu = scriptcontext;
                        scriptcontext.setFinished(false);
                        listener.handleEvent(1901, 14, 0, null);
                    } else if (s.equals("setBuyTKResult")) {
                        buyTkResult = 1;
                    } else if (s.equals("getBuyTKResult")) {
                        scriptcontext.returnInt(buyTkResult);
                    } else if (s.equals("isOutMoneyMax")) {
                        // Returns true once Fighter.nextId reaches the given bound.
                        if (Fighter.nextId >= 0x98967f) {
                            scriptcontext.returnBoolean(true);
                        } else {
                            scriptcontext.returnBoolean(false);
                        }
                    } else if (s.equals("updateExplain")) {
                        if (menuScreen == null) {
                            menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
                        }
                        menuScreen.run("main");
                    }
                }
            }
        }
    }

    /**
     * Lays noteText out for mode 1 (width screenWidth - 40) or mode 3 (width screenWidth - 30),
     * with k as the height. The count passed on is the note total minus noteNum, clamped at 0:
     * total 5 with noteNum 7 gives 0. Setting both state and prevState lets loadDesc come back
     * here after a cue.
     */
    private void prepareLayout(String s, byte byte0, int k) {
        int l = 0;
        switch (byte0) {
            case 1: // '\001'
                l = noteTotal - noteNum;
                if (l < 0) {
                    l = 0;
                }
                scrollTotal = textRenderer.parseText(s, GameCanvas.screenWidth - 40, k, l, noteNum);
                break;

            case 3: // '\003'
                l = Integer.parseInt(noteTable[selectedRow][0]) - noteNum;
                if (l < 0) {
                    l = 0;
                }
                scrollTotal = textRenderer.parseText(s, GameCanvas.screenWidth - 30, k, l, noteNum);
                break;
        }
        // scrollLimit is the number of lines from this parse; scrolling starts again from the top.
        scrollLimit = textRenderer.getLineCount();
        scrollOffset = 0;
        state = byte0;
        prevState = state;
    }

    private void addMenuItem(String s, int k) {
        // The id is stored as a string; getSelect parses it back with Integer.parseInt.
        menuItems[menuCount][0] = String.valueOf(k);
        menuItems[menuCount][1] = s;
        menuCount++;
    }

    public void update() {
        switch (state) {
            case 0:
                updateMenu();
                break;

            case 1:
                updateNoteDraw();
                break;

            case 2:
                updateCue();
                break;

            case 3:
                updateNoteSelect();
                break;
        }
    }

    /**
     * Up and down wrap around the picker rows; each move restarts scrolling and takes noteTotal
     * from column 0 of the new row.
     */
    private void updateNoteSelect() {
        handleBackKeys();
        if (KeyInput.isPressed(8200)) {
            if (selectedRow > 0) {
                selectedRow--;
            } else {
                selectedRow = noteTable.length - 1;
            }
            scrollOffset = 0;
            noteTotal = (byte) Integer.parseInt(noteTable[selectedRow][0]);
        } else if (KeyInput.isPressed(16896)) {
            if (selectedRow < noteTable.length - 1) {
                selectedRow++;
            } else {
                selectedRow = 0;
            }
            scrollOffset = 0;
            noteTotal = (byte) Integer.parseInt(noteTable[selectedRow][0]);
        } else {
            // Keys are cleared only when neither direction was pressed this frame.
            KeyInput.clearKeys();
        }
    }

    private void updateNoteDraw() {
        handleBackKeys();
        KeyInput.clearKeys();
    }

    private void updateCue() {
        switch (subState) {
            case 0:
                updateIdle();
                break;
        }
    }

    private void updateIdle() {
    }

    /**
     * The first key runs the script's "sms" function. The second leaves the screen according to
     * the mode code, and with no mode code it goes back to the menu state.
     */
    private void handleBackKeys() {
        if (KeyInput.isPressed(262144)) {
            if (menuScreen == null) {
                menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
            }
            menuScreen.run("sms");
        } else if (KeyInput.isPressed(524288)) {
            if (selectedIndex == 10) {
                reset();
                listener.handleEvent(1601, 1901, 0, null);
            } else if (selectedIndex == 13) {
                reset();
                listener.handleEvent(1601, 1901, 3, null);
            } else if (selectedIndex == 11 || selectedIndex == 14) {
                reset();
                listener.handleEvent(1201, 0, 0, null);
                // Leaving a buy mode resets buyTkResult, so getBuyTKResult reports 0 until
                // setBuyTKResult runs again.
                buyTkResult = 0;
                returnMenu.setFinished(true);
            } else if (selectedIndex == 12) {
                reset();
                listener.handleEvent(1701, 1901, 0, null);
            } else {
                state = 0;
            }
        }
    }

    private void updateMenu() {
        // the height that drawMenu opens the panel to
        short totalHeight = (short) ((GameCanvas.hudFont.getHeight() + 7) * menuItems.length + 20);
        // menuItems must be non-null here. E.g. with a font height of 14 and 4 items the target is
        // 21 * 4 + 20 = 104, reached on the fourth paint (30, 60, 90, 104).
        if(menuHeight < totalHeight) {
            return;
        }
        if (KeyInput.isPressed(8200)) {
            if (selectedIndex <= 0) {
                selectedIndex = (byte) (menuItems.length - 1);
            } else {
                selectedIndex--;
            }
        } else if (KeyInput.isPressed(16896)) {
            if (selectedIndex >= menuItems.length - 1) {
                selectedIndex = 0;
            } else {
                selectedIndex++;
            }
        } else if (KeyInput.isPressed(524288)) {
            reset();
            // Where the screen goes back to depends on the midlet's last event.
            if( BeginMidlet.getInstance().lastEvent == 1701) {
                listener.handleEvent(1701, 1901, 0, null);
            } else {
                listener.handleEvent(1201, 0, 0, null);
            }
        } else if (KeyInput.isPressed(393280)) {
            if (menuScreen == null) {
                menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
            }
            menuScreen.run("main");
        } else {
            KeyInput.clearKeys();
        }
    }

    /**
     * Clearing menuItems and menuScreen makes loadMain and the key handlers load and init the
     * script again on next use.
     */
    public void reset() {
        menuCount = 0;
        menuHeight = 0;
        selectedIndex = 0;
        titleWidth = (short) (GameCanvas.hudFont.stringWidth("\u8d2d\u4e70\u81f3\u5b97\u8d35\u5bbe\u5361") + 20);
        menuItems = null;
        menuScreen = null;
        backgroundImage = null;
    }

    /**
     * In text modes, scrollOffset moves one line every 50 frames while the text is longer than
     * scrollTotal, then wraps. E.g. scrollTotal 4 and scrollLimit 6: the offset goes 1 at frame
     * 50, 2 at frame 100, 3 at frame 150, and is reset to 0 in the same tick because 3 + 4 > 6.
     */
    public void tick() {
        switch (state) {
            case 1:
            case 3:
                frameCounter++;
                if ((scrollOffset + scrollTotal < scrollLimit || scrollOffset > 0)
                        && frameCounter % 50 == 0) {
                    scrollOffset++;
                }
                if (scrollOffset != 0 && scrollOffset + scrollTotal > scrollLimit) {
                    scrollOffset = 0;
                }
                break;

            case 2:
                updateCueTimer();
                break;
        }
    }

    /**
     * For a timed cue, cueElapsed counts one per tick; with cueDuration 3 the script is released
     * on the fourth tick after the cue starts and both counters go back to 0.
     */
    public void updateCueTimer() {
        switch (subState) {
            case 0:
                if (!isSendCue) {
                    if (cueElapsed < cueDuration) {
                        cueElapsed++;
                    } else {
                        activeMenu.setFinished(true);
                        cueElapsed = 0;
                        cueDuration = 0;
                    }
                    break;
                }

                // A send cue only clears the counters and releases nothing.
                cueElapsed = 0;
                cueDuration = 0;
                break;
        }
    }

    public void onEnter() {
    }

    public void paintOverlay(Graphics g) {
    }

    public void paint(Graphics g) {
        switch (state) {
            case 0:
                drawMenu(g);
                break;

            case 1:
                drawNoteDraw(g);
                break;

            case 2:
                drawCue(g);
                break;

            case 3:
                drawNoteSelect(g);
                break;
        }
    }

    /**
     * The box is the text width plus one extra glyph, capped at screenWidth - 40, and the text
     * wraps one glyph narrower than the box. The height is (fontHeight + 5) per line from the
     * parse just done, and the box is centred. The text is laid out again on every paint.
     */
    private void drawCue(Graphics g) {
        int i = 0;
        if (Fonts.smallFont.stringWidth(cueText) > GameCanvas.screenWidth - 40) {
            i = GameCanvas.screenWidth - 40;
        } else {
            i = Fonts.smallFont.stringWidth(cueText + "\u6211");
        }
        if (textRenderer == null) {
            textRenderer = new RichText();
        }
        textRenderer.setColor(12737547);
        textRenderer.parseText(cueText, i - Fonts.smallFont.stringWidth("\u6211"), GameCanvas.screenHeight, 0, 0);
        int j = RichText.lines.length;
        j = (GameCanvas.fontHeight + 5) * j;
        GameScreen.drawFramedPanel(g, GameScreen.sayImage,(GameCanvas.screenWidth - i) / 2,(GameCanvas.screenHeight - j) / 2,i,j, true,GameScreen.colorBlack);

        // The x offset centres the box and then shifts the text right by half a glyph inside it.
        textRenderer.draw(g, (GameCanvas.screenWidth -i + Fonts.smallFont.stringWidth("\u6211")) >> 1, (GameCanvas.screenHeight - j + 10) / 2, 0);
    }

    /**
     * The panel opens by 30 pixels on each paint and is clipped to its current height, so rows
     * below the open part stay hidden. Rows are spaced font height + 7 apart and each label is
     * centred on the screen's middle column.
     */
    private void drawMenu(Graphics g) {
        int k = 0;

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The same height that updateMenu waits for.
        short panelHeight = (short)((GameCanvas.hudFont.getHeight() + 7) * menuItems.length + 20);
        menuHeight = (short)Math.min(menuHeight + 30, panelHeight);

        short panelX = (short)((GameCanvas.screenWidth - titleWidth) / 2);
        short panelY = (short)((GameCanvas.screenHeight - menuHeight) / 2);

        GameScreen.drawFramedPanel(g, backgroundImage, panelX, panelY, titleWidth, menuHeight, true, 0x2F5515);


        g.setClip(panelX, panelY, titleWidth, menuHeight);


        k = panelY + 10;
        if (menuItems != null) {
            for (int l = 0; l < menuItems.length; l++) {
                if (l == selectedIndex) {
                    drawGoldFrame(g, panelX + 10, k, (titleWidth - 20), GameCanvas.hudFont.getHeight() + 6, 11, 11);
                    g.setColor(16777215);
                    g.drawString(menuItems[l][1], GameCanvas.screenWidth >> 1, k + 3, 1 | 16);
                } else {
                    drawPlainFrame(g, panelX + 10, k, (titleWidth - 20), GameCanvas.hudFont.getHeight() + 6, 11, 11);
                    g.setColor(3729433);
                    g.drawString(menuItems[l][1], GameCanvas.screenWidth >> 1, k + 3, 1 | 16);
                }
                k += GameCanvas.hudFont.getHeight() + 7;
            }

        }
    }

    private void drawNoteDraw(Graphics g) {
        GameScreen.drawFramedPanel(g, backgroundImage, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0x2F5515);
        GameScreen.drawSoftKeys(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true);
        int k = 13;
        int l = 20;
        textRenderer.setColor(3729433);
        // Text starts at (13, 20) and is drawn from line scrollOffset on.
        textRenderer.draw(g, k, l, scrollOffset);
    }

    private void drawNoteSelect(Graphics g) {
        GameScreen.drawFramedPanel(g, backgroundImage, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0x2F5515);

        g.setColor(3729433);
        short rowY = 15;
        // Rows step by the small font height + 6, the same step subtracted from the text height in
        // prepareLayout mode 3. The row frames use the hud font height.
        for (int i = 0; i < noteTable.length; i++) {

            if (i == selectedRow) {
                drawGoldFrame(g, 15, rowY - 2, GameCanvas.screenWidth - 30, GameCanvas.hudFont.getHeight() + 4, 11, 11);
                g.setColor(16777215);
                g.drawString(noteTable[selectedRow][1], GameCanvas.screenWidth / 2, rowY, 1 | 16);
            } else {
                drawPlainFrame(g, 15, rowY - 2, GameCanvas.screenWidth - 30, GameCanvas.hudFont.getHeight() + 4, 11, 11);
                g.setColor(3729433);
                g.drawString(noteTable[i][1], GameCanvas.screenWidth / 2, rowY, 1 | 16);
            }

            rowY += Fonts.smallFont.getHeight() + 6;
        }

        int k = 20;
        // The note text starts 10 pixels below the last row.
        int l = rowY + 10;
        textRenderer.setColor(3729433);
        textRenderer.draw(g, k, l, scrollOffset);

        GameScreen.drawSoftKeys(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true);
    }

    /**
     * Every set command in callApi ends with this call.
     */
    public void saveSettings() {
        SaveManager.saveBuyRecord();
    }

    /**
     * Code 1 stores data as the mode code in selectedIndex and runs the script's "main" function;
     * other codes are ignored.
     */
    public void onMenuResult(short code, byte data) {
        switch (code) {
            case 1:
                selectedIndex = (byte) data;
                if (menuScreen == null) {
                    menuScreen = AssetLoader.loadScript("/smsmenu.s", this);
                }
                menuScreen.run("main");
                break;
        }

    }

    /**
     * Five rounded rectangles, each inset one pixel from the one before, so four one-pixel rings
     * surround the inner fill. w and h need to exceed 8 for the innermost fill to have size.
     */
    private void drawGoldFrame(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.setColor(0xF6E700);
        g.fillRoundRect(x, y, w, h, arcW, arcH);

        g.setColor(0xF7B500);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, arcW, arcH);

        g.setColor(0xE88F03);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, arcW, arcH);

        g.setColor(0xD27108);
        g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, arcW, arcH);

        g.setColor(0xC25C0B);
        g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, arcW, arcH);
    }

    /**
     * Two layers give a one-pixel light outline around a darker fill.
     */
    private void drawPlainFrame(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.setColor(0xA3F125);
        g.fillRoundRect(x, y, w, h, arcW, arcH);

        g.setColor(0x3A6B19);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, arcW, arcH);
    }

}
