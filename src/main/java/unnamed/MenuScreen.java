/*
 * Runs a script-driven title menu. load() loads the menu script with this object as its callback,
 * registers it with the midlet, and runs its "init" section; the script then calls callApi() to
 * load images and sprites, set the menu slot indices and texts, and finally issue "initEnd", which
 * switches paint() from the loading message to the real screen. After that, paint() draws and
 * update() routes keys according to the byte state, from the intro prompt (2) through the menu
 * (0), name confirmation (1), synopsis (3), more-games page (4) and exit confirmation (5). Menu
 * choices either change state, run a named script section, or pass an event to the listener.
 * dispose() drops the loaded images and unregisters the script.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu and start-up screen.
 */
public class MenuScreen extends BaseScreen implements CallApiListener {
    /**
     * Full-screen cover image set by the "addFengMian" command; paint() draws it before everything
     * else whenever needsRedraw is set.
     */
    Image background;
    Image anyStartImage;
    Image selectButtonImage;
    Image moreImage;
    /**
     * Selected row in the name dialog: 0 accepts the default name, 1 declines; handleSelectKeys
     * toggles it between these two values.
     */
    byte confirmIndex;
    /**
     * Plays action 2 when the selection moves forward and action 1 when it moves back; paint()
     * returns it to action 0 once the animation has played through to its last frame.
     */
    private AnimatedSprite selectSprite;
    private AnimatedSprite coverSprite;

    /**
     * Menu slot numbers set by the "register..." script commands and compared with selectIndex in
     * handleMenuKeys. A slot that is never registered stays 0, so when several indices share a
     * value the earliest branch of handleMenuKeys wins.
     */
    public static byte newGameIndex;
    public static byte readMsIndex;
    public static byte volumeIndex;
    public static byte teachIndex;
    public static byte aboutIndex;
    public static byte helpIndex;
    public static byte moreIndex;
    public static byte exitIndex;

    private ScriptContext scriptContext;
    private RichText synopsisText;
    private String synopsis;
    /**
     * Visible size from RichText.parseText; it is compared with synopsisTotal and scrollOffset, so
     * all three are in lines.
     */
    private short synopsisHeight;
    private short scrollOffset;
    private short synopsisTotal;
    private short tickCount;
    private short frameCount;
    /**
     * Static text handed on when the game exits, set to either the end-game or the more-games
     * text.
     */
    public static String currentText;
    private String endGameText;
    private String moreGameText;
    /**
     * Set by "endGame"; when true, confirming exit first shows the state 4 page instead of
     * quitting at once.
     */
    private boolean hasEndScreen = false;
    /**
     * Set only by the "initEnd" script command and cleared after a choice in the name dialog;
     * while false, paint() shows only the loading message and the fade does not advance.
     */
    private boolean endInitialized = false;

    private Image currentImage;
    private int idleCounter = 0;
    private Image[] selectImages;
    /**
     * Menu position, always kept within 0 to selectImages.length - 1 because handleMenuKeys wraps
     * at both ends.
     */
    private int selectIndex;
    /**
     * When set, paint() redraws the background and cover sprite and steps the fade; state 2 sets
     * it again on every frame.
     */
    private boolean needsRedraw;
    private byte state; // 0 menu,1 confirm,2 intro,3 synopsis,4 more,5 exit
    /**
     * Remembers that the state 4 page was reached from the exit dialog (value 5), so
     * handleMoreKeys can pick the end text and quit rather than return to the menu.
     */
    private byte nextState;
    /**
     * Opacity of the black overlay, lowered by 20 on each redrawn frame while it is above 20;
     * starting at 255, the overlay is drawn at 255, 235, ..., 35 (12 frames), and at 15 the fade
     * finishes.
     */
    private int fadeAlpha = 255;
    private boolean fadeDone;

    /**
     * Starts on the intro prompt (state 2) and loads the shared dialog, frame, arrow and overlay
     * images into GameScreen statics, which the other screens' drawing helpers use too.
     */
    public MenuScreen() {
        screenType = 1;
        state = 2;
        needsRedraw = true;
        fadeDone = false;
        GameScreen.dialogFrameImage = MapScene.loadNpcImage("/ui/cueFrame.png");
        GameScreen.frameImage = MapScene.loadNpcImage("/ui/yellowB.png");
        // The arrow array is created only once, but its four images are reloaded each time a menu
        // is constructed.
        if (GameScreen.arrowImages == null) {
            GameScreen.arrowImages = new Image[4];
        }

        for (int i = 0; i < GameScreen.arrowImages.length; i++) {
            GameScreen.arrowImages[i] = MapScene.loadNpcImage("/ui/arrow" + i + ".png");
        }

        GameScreen.overlayImage = MapScene.loadNpcImage("/ui/selorback.png");
    }

    /**
     * Lets other code move the menu cursor; the value is not range-checked here, and paint()
     * indexes selectImages with it.
     */
    public void setSelectIndex(int i) {
        selectIndex = i;
        needsRedraw = true;
    }

    public void paint(Graphics g) {
        if (endInitialized) {
            // While the fade is still running, paint() returns right after drawing the overlay, so
            // the state content only appears once fadeAlpha drops to 20 or below.
            if (needsRedraw) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                coverSprite.paint(g, 0, 0);
                coverSprite.nextFrame();
                if (fadeAlpha > 20) {
                    Image overlay = GameScreen.createTranslucentImage(GameCanvas.screenWidth, GameCanvas.screenHeight, 0, fadeAlpha);
                    fadeAlpha = fadeAlpha - 20;
                    g.drawImage(overlay, 0, 0, 0);
                    return;
                } else {
                    fadeDone = true;
                }
            }

            // Drawn on top of the background layer; each case handles one value of state.
            switch (state) {
                //start
                case 0:
                    currentImage = selectImages[selectIndex];
                    selectSprite.paint(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 13);
                    g.drawImage(currentImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12, Graphics.HCENTER | Graphics.BOTTOM);
                    // getPlayCount() is nonzero only after a move has started a play-through; once
                    // that reaches the last frame the sprite goes back to its idle action.
                    if (selectSprite.getPlayCount() != 0) {
                        if (selectSprite.getFrame() >= selectSprite.getFrameCount() - 1) {
                            selectSprite.setAction(0);
                            selectSprite.setFrameDelay(0);
                        }
                    }

                    selectSprite.nextFrame();
                    g.setColor(0xFF);
                    break;

                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    String[] opts = new String[]{"是", "否"};
                    // Box width is taken from a sample string so the prompt fits with one
                    // character of margin on each side; height is four rows of font height + 4,
                    // plus 5. With a 12 px font each row is 16 px and h = 16 * 4 + 5 = 69.
                    int w = GameCanvas.hudFont.stringWidth("是是否使用默认名字否");
                    int h = ((GameCanvas.hudFont.getHeight() + 4) << 2) + 5;
                    // Subtraction binds tighter than >>, so this is (screenWidth - w) / 2, which
                    // centres the box.
                    int fx = GameCanvas.screenWidth - w >> 1;
                    int fy = GameCanvas.screenHeight - h >> 1;
                    GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, fx, fy, w, h, true, GameScreen.colorDialogTint);
                    g.setColor(0x37EB1A);
                    g.drawString("是否使用默认名字", fx + GameCanvas.hudFont.stringWidth("是"), fy + 4, 0);
                    g.setColor(0xFFFFFF);
                    // Row 0 holds the prompt, row 1 the default name, and rows 2 and 3 the two
                    // options, matching the (2 + i) row offsets below.
                    g.drawString("杰克", GameCanvas.screenWidth >> 1, fy + (GameCanvas.hudFont.getHeight() + 4) + 2, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < opts.length; i++) {
                        if (i == confirmIndex) {
                            // A highlight bar is drawn behind the selected option's row, and that
                            // option is drawn in yellow instead of black.
                            GameScreen.drawHighlight(g, GameScreen.frameImage, fx + 8, fy + (GameCanvas.hudFont.getHeight() + 4) * (2 + confirmIndex), w - 16, GameCanvas.hudFont.getHeight() + 4, true, GameScreen.colorHighlight);
                            g.setColor(0xFFE400);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(opts[i], GameCanvas.screenWidth >> 1, fy + (GameCanvas.hudFont.getHeight() + 4) * (2 + i) + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case 2:
                    // The prompt blinks: it is drawn when idleCounter % 5 is 2, 3 or 4, which is
                    // three frames out of every five, and idleCounter also gates handleEndKeys.
                    if (idleCounter++ % 5 > 1) {
                        g.drawImage(anyStartImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 16, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    needsRedraw = true;
                    break;

                case 3:
                    GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, GameScreen.colorDialogTint);
                    // The clip rectangle covers only the right half of the overlay image, which is
                    // drawn anchored RIGHT|BOTTOM (40) at the lower-right corner, so only that
                    // half shows.
                    g.setClip(GameCanvas.screenWidth - GameScreen.overlayImage.getWidth() / 2 - 3, GameCanvas.screenHeight - GameScreen.overlayImage.getHeight() - 3, GameScreen.overlayImage.getWidth() / 2, GameScreen.overlayImage.getHeight());
                    g.drawImage(GameScreen.overlayImage, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    synopsisText.draw(g, 20, 20, scrollOffset);

                    // Up and down arrows appear only when lines are hidden above or below,
                    // matching the scroll limits in handleSynopsisKeys.
                    if (scrollOffset > 0) {
                        g.drawImage(GameScreen.arrowImages[0], GameCanvas.screenWidth / 2, 10, 3);
                    }
                    if (scrollOffset + synopsisHeight < synopsisTotal) {
                        g.drawImage(GameScreen.arrowImages[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 8, 3);
                    }
                    ++tickCount;
                    ++frameCount;
                    break;

                case 4:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFF);
                    if (moreImage != null) {
                        g.drawImage(moreImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    }
                    // Anchor 17 is HCENTER|TOP; the three lines are stacked one small-font height
                    // apart around the screen centre.
                    g.drawString("更多精彩游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - Fonts.smallFont.getHeight() - 1, 17);
                    g.drawString("尽在游戏频道", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                    g.drawString("wap.gamechannel.example", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + Fonts.smallFont.getHeight() * 1, 17);
                    // Soft-key labels sit at the bottom corners: anchor 36 is LEFT|BOTTOM and 40
                    // is RIGHT|BOTTOM.
                    g.drawString("确认", 3, GameCanvas.screenHeight - 3, 36);
                    g.drawString("退出", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
                    break;

                case 5:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFF);
                    if (moreImage != null) {
                        g.drawImage(moreImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    }
                    g.drawString("确定退出", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                    g.drawString("否", 3, GameCanvas.screenHeight - 3, 36);
                    g.drawString("是", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
            }
        } else {
            // Shown until the script sends "initEnd".
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFF);
            g.drawString("载入中 ...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
        }
    }

    public void onShow() {
    }

    public void update() {
        // Keys are handled only when KeyInput.keyState is neither 0 nor 1; routing matches the
        // state values used by paint().
        if (KeyInput.keyState != 0 && KeyInput.keyState != 1) {

            switch (state) {
                case 0:
                    handleMenuKeys();
                    break;
                case 1:
                    handleSelectKeys();
                    break;
                case 2:
                    handleEndKeys();
                    break;
                case 3:
                    handleSynopsisKeys();
                    break;
                case 4:
                    handleMoreKeys();
                    break;
                case 5:
                    handleExitKeys();
            }

        }
    }

    private void handleExitKeys() {
        // Key mask 524288 takes the exit path and 262144 returns to the menu; nextState is set
        // before branching so that the state 4 page knows it came from here.
        if (KeyInput.isPressed(524288)) {
            nextState = 5;
            if (hasEndScreen) {
                state = 4;
            } else {
                exitGame();
            }

        } else if (KeyInput.isPressed(262144)) {
            returnToMenu();
        }

    }

    private void returnToMenu() {
        state = 0;
        needsRedraw = true;
    }

    private void handleMoreKeys() {
        // Mask 262144 leaves for the platform with the text that matches how the page was reached;
        // mask 524288 quits when coming from exit confirmation, or otherwise returns to the menu.
        if (KeyInput.isPressed(262144)) {
            if (nextState == 5) {
                currentText = endGameText;
            } else {
                currentText = moreGameText;
            }

            exitGame();
            GameCanvas.exitToPlatform = true;

        } else if (KeyInput.isPressed(524288)) {
            if (nextState == 5) {
                exitGame();
            } else {
                returnToMenu();
            }

        }

    }

    /**
     * scrollOffset is kept between 0 and synopsisTotal - synopsisHeight, one line per key press;
     * any other key state is cleared so it does not carry over.
     */
    private void handleSynopsisKeys() {
        if (KeyInput.isPressed(524288)) {
            returnToMenu();
        } else if (KeyInput.isPressed(8200)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (KeyInput.isPressed(16896)) {
            if (scrollOffset + synopsisHeight >= synopsisTotal) {
                return;
            }
            ++scrollOffset;
        } else {
            KeyInput.clearKeys();
        }
    }

    private void handleEndKeys() {
        // idleCounter is increased only by paint() in state 2, so keys are ignored until at least
        // five intro frames have been drawn; it is reset when the menu opens.
        if (idleCounter < 5) {
            return;
        }

        if (KeyInput.anyKeyPressed()) {
            state = 0;
            needsRedraw = true;
            idleCounter = 0;
        }
    }

    private void handleSelectKeys() {
        // Either of the two masks swaps the selected row; only when neither is pressed is mask
        // 0x60040 checked as the confirm key.
        if (!KeyInput.isPressed(0x4200) && !KeyInput.isPressed(0x2008)) {

            if (KeyInput.isPressed(0x60040)) {
                switch (confirmIndex) {
                    case 0:
                        // Accepting sets the default name and end stage, then sends event 1101;
                        // endInitialized is cleared, so paint() shows the loading text until
                        // another "initEnd" arrives.
                        BeginMidlet.startText = "杰克";
                        BeginMidlet.stage = BeginMidlet.STAGE_END;
                        listener.handleEvent(1101, 0, 0, "New Game");
                        endInitialized = false;
                        break;
                    case 1:
                        // Declining passes the current menu slot to the listener, the same call
                        // used for the readMs and volume slots.
                        listener.handleEvent(eventId, selectIndex, 0, null);
                        endInitialized = false;
                        break;
                }

            }
        } else {
            confirmIndex = (byte) ((confirmIndex == 0 ? 1 : 0));
        }
    }

    private void handleMenuKeys() {
        // Moving forward wraps from the last slot to 0; with four images, index 3 becomes 0.
        // Moving back wraps from 0 to 3.
        if (KeyInput.isPressed(0x10080)) {
            if (selectIndex < selectImages.length - 1) {
                selectIndex++;
            } else {
                selectIndex = 0;
            }

            needsRedraw = true;
            selectSprite.setAction(2);
            selectSprite.setFrameDelay(0);

        } else if (KeyInput.isPressed(0x8020)) {
            if (selectIndex > 0) {
                selectIndex--;
            } else {
                selectIndex = (selectImages.length - 1);
            }

            needsRedraw = true;
            selectSprite.setAction(1);
            selectSprite.setFrameDelay(0);

        } else if (KeyInput.isPressed(0x20040)) {
            // Checked in this order, so when two registered indices are equal the earlier branch
            // runs; teachIndex is never matched here.
            if (selectIndex == newGameIndex) {
                needsRedraw = true;
                state = 1;
            } else if (selectIndex == readMsIndex) {
                listener.handleEvent(eventId, selectIndex, 0, null);
            } else if (selectIndex == exitIndex) {
                state = 5;
            } else if (selectIndex == aboutIndex) {
                // These run named sections of the menu script, which need load() to have set
                // scriptContext; the script can answer with commands such as "synopsis" or "more".
                scriptContext.run("About");
            } else if (selectIndex == helpIndex) {
                scriptContext.run("help");
            } else if (selectIndex == moreIndex) {
                scriptContext.run("moreGame");
            } else if (selectIndex == volumeIndex) {
                listener.handleEvent(eventId, selectIndex, 0, null);
            }

        }
    }

    public void onHide() {
    }

    private void setScriptContext(ScriptContext ctx) {
        this.scriptContext = ctx;
    }

    /**
     * scriptContext must be set before it is registered and "init" is run, because handleMenuKeys
     * and dispose use that field.
     */
    public void load(String path) {
        setScriptContext(AssetLoader.loadScript(path, this));
        BeginMidlet.addScript(scriptContext);
        scriptContext.run("init");
    }

    public void callApi(ScriptContext ctx, String command) {
        // Each command reads its own arguments from ctx in a fixed order, so the script has to
        // supply them in that order.
        if (command.equals("addFengMian")) {
            String path = ctx.readString();
            background = AssetLoader.loadImage(background, path);
        } else if (command.equals("initLogo5")) {
            String path = ctx.readString();
            moreImage = AssetLoader.loadImage(moreImage, path);
        } else if (command.equals("addFengMianKSpriteX")) {
            String imgPath = ctx.readString();
            String spriteData = ctx.readString();
            Image sheet = null;

            try {
                sheet = Image.createImage(imgPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            coverSprite = AssetLoader.createSprite(spriteData, sheet);
        } else if (command.equals("addSelectButton")) {
            String imgPath = ctx.readString();
            String spriteData = ctx.readString();
            selectButtonImage = AssetLoader.loadImage(selectButtonImage, imgPath);
            selectSprite = AssetLoader.createSprite(spriteData, selectButtonImage);
            selectSprite.setAction(0);
        } else if (command.equals("addAnyStart")) {
            String path = ctx.readString();
            anyStartImage = AssetLoader.loadImage(anyStartImage, path);
        } else if (command.equals("getSelectNum")) {
            // Must come before "addSelectImage", which fills an array of this length.
            selectImages = new Image[ctx.readInt()];
        } else if (command.equals("addSelectImage")) {
            // Slots are filled from last to first, one int per slot; with a count of 3, the first
            // int read names the image at index 2 and the last names index 0.
            for (int i = selectImages.length - 1; i >= 0; --i) {
                selectImages[i] = AssetLoader.loadImage(selectImages[i], "/logo/words" + ctx.readInt() + ".png");
            }
        } else if (command.equals("registerNewGame")) {
            // The int is cast to byte, so slot numbers outside -128..127 wrap.
            newGameIndex = (byte) ctx.readInt();
        } else if (command.equals("registerReadMS")) {
            readMsIndex = (byte) ctx.readInt();
        } else if (command.equals("registerTeach")) {
            teachIndex = (byte) ctx.readInt();
        } else if (command.equals("registerAbout")) {
            aboutIndex = (byte) ctx.readInt();
        } else if (command.equals("registerHelp")) {
            helpIndex = (byte) ctx.readInt();
        } else if (command.equals("registerMore")) {
            moreIndex = (byte) ctx.readInt();
        } else if (command.equals("registerExite")) {
            exitIndex = (byte) ctx.readInt();
        } else if (command.equals("registerVolume")) {
            volumeIndex = (byte) ctx.readInt();
        } else if (command.equals("synopsis")) {
            // Loads the synopsis text, lays it out and switches to the scrolling view (state 3).
            synopsis = ctx.readString();
            tickCount = 0;
            frameCount = 0;
            setupSynopsis(synopsis);
            state = 3;
        } else if (command.equals("more")) {
            // With autoExit true, the game leaves for the platform at once with the more-games
            // text; otherwise the state 4 page is shown.
            boolean autoExit = ctx.readBoolean();
            moreGameText = ctx.readString();

            if (autoExit) {
                currentText = moreGameText;
                exitGame();
                GameCanvas.exitToPlatform = true;
            } else {
                state = 4;
            }
        } else if (command.equals("endGame")) {
            hasEndScreen = ctx.readBoolean();
            endGameText = ctx.readString();
        } else if (command.equals("initEnd")) {
            // Ends loading: from the next paint() on, the fade and the state screens are drawn.
            endInitialized = true;
        } else if (command.equals("menuHelp")) {
            GameScreen.helpText = ctx.readString();
        }
    }

    private void setupSynopsis(String text) {
        // A single RichText is reused across synopsis commands, and each parse replaces its
        // layout.
        if (synopsisText == null) {
            synopsisText = new RichText();
        }

        // Lays the text out in the screen minus 20 px on each side, matching the (20, 20) origin
        // used when it is drawn, and starts scrolled to the top.
        synopsisHeight = (short) synopsisText.parseText(text, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40, 0, 0);
        synopsisTotal = (short) synopsisText.getLineCount();
        scrollOffset = 0;
    }

    /**
     * Only sets the midlet flags; the exit itself happens wherever those flags are read.
     */
    private void exitGame() {
        BeginMidlet.ready = true;
        BeginMidlet.paused = true;
    }

    /**
     * Clears the images and sprites loaded by script commands and the two GameScreen images loaded
     * in the constructor, then unregisters the script context. The arrow and overlay images stay
     * in GameScreen.
     */
    public void dispose() {
        background = null;
        anyStartImage = null;
        selectButtonImage = null;
        coverSprite = null;
        moreImage = null;

        if (selectImages != null) {
            for (int i = 0; i < selectImages.length; i++) {
                selectImages[i] = null;
            }
        }

        selectImages = null;
        selectSprite = null;
        currentImage = null;
        BeginMidlet.removeScript(scriptContext);
        GameScreen.dialogFrameImage = null;
        GameScreen.frameImage = null;
    }
}
