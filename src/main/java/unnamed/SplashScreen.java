/*
 * Shows script-driven start-up screens, switching on a static state: 0 draws only black, 1 shows a
 * centred image for a number of frames, 2 plays an animated sprite to its last frame, and 3 shows
 * up to three logos followed by an enable-music prompt. A script loaded by start() calls callApi
 * to set up each phase, then passes false to caller.setFinished. tick() passes true once a phase
 * ends, either when the delay counter drops below zero or when the animation reaches its last
 * frame. In state 3, update() polls two keys that choose whether music is on, and "toMainMenu"
 * raises event 1002 to the listener. Most fields are static, so they are shared by every instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen implements CallApiListener {

    private static int state;
    public static Image splashImage;
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    private static int originX;
    private static int originY;
    /**
     * Counts down once per tick; it is shared by the image phase and the logo phase, and
     * "initDelay" can also set it.
     */
    private static int delayFrames;
    public static AnimatedSprite scene;
    private static int lastFrame;
    private int bgColor = 0;
    private ScriptContext caller;

    public SplashScreen() {
        screenType = 1;
    }

    /**
     * A load that returns null falls back to state 0, so nothing but black is drawn.
     */
    public void showSplash(String imagePath, int x, int y, int delay) {
        state = 1;
        splashImage = null;
        splashImage = AssetLoader.loadImage(splashImage, imagePath);
        originX = x;
        originY = y;
        delayFrames = delay;
        if (splashImage == null) {
            state = 0;
        }
    }

    public void startMusicPhase() {
        state = 3;
    }

    /**
     * lastFrame is the index of the final frame, for example 9 for a 10-frame sprite.
     */
    public void showScene(AnimatedSprite sprite, int x, int y) {
        originX = x;
        originY = y;
        scene = sprite;
        if (sprite != null) {
            lastFrame = scene.getFrameCount() - 1;
        }
        state = 2;
        if (sprite == null) {
            state = 0;
        }
    }

    public void paint(Graphics g) {
        // The whole screen is cleared to black every frame, so state 0 shows only black.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);  
        if (state == 1) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(this.bgColor);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Anchor 3 is HCENTER|VCENTER in MIDP Graphics, so the image is centred on originX,
            // originY.
            g.drawImage(splashImage, originX, originY, 3);
        } else if (state == 2) {
            scene.paint(g, originX, originY);
        } else if (state == 3) {
            g.setColor(0xffffff);
            // Subtraction binds tighter than >>, so the whole gap is halved to centre logo1, a
            // 5-pixel space and logo2 as one row; for example, a width of 240 with logos 50 and 80
            // wide gives (240-135)>>1 = 52.
            short left = (short)(GameCanvas.screenWidth - logoImage1.getWidth() - logoImage2.getWidth() - 5 >> 1);
            g.drawImage(logoImage3, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1)-logoImage2.getHeight()-28, Graphics.HCENTER|Graphics.BOTTOM);
            g.drawImage(logoImage1, left, GameCanvas.screenHeight-logoImage2.getHeight()>> 1, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(logoImage2, left + logoImage1.getWidth() + 5, GameCanvas.screenHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);
            // The music question and its labels appear only after the countdown has run out, which
            // is the same point at which checkSkipInput starts accepting keys.
            if (delayFrames < 0) {
                g.drawString("是否开启音乐", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1)+30, Graphics.HCENTER | Graphics.TOP);
                g.drawString("否", 3, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("是", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public void tick() {
        if (state == 1) {
            // Example: a delay of 2 finishes on the third tick, when the counter goes 1, 0, -1.
            --delayFrames;
            if (delayFrames < 0) {
                caller.setFinished(true);
            }
        } else if (state == 2) {
            scene.nextFrame();
            // Reaching the last frame both finishes the caller and sends eventId to the listener.
            if (scene.getFrame() >= lastFrame) {
                caller.setFinished(true);
                listener.handleEvent(eventId, 0, 0, null);
            }
        } else if (state == 3 && delayFrames >= 0) {
            --delayFrames;
        }
    }

    public void update() {
        if (state == 3) {
            checkSkipInput();
        }

    }

    public void checkSkipInput() {
        if (delayFrames >= 0) {
            return;
        }
        // One key turns music off and copies musicName into currentMusic; the other turns music on
        // and sets soundLevel to 0. Either key finishes the caller.
        if (KeyInput.isPressed(262144)) {
            AssetLoader.musicEnabled = false;
            ResourceCleaner.currentMusic = ResourceCleaner.musicName;
            caller.setFinished(true);
        } else if (KeyInput.isPressed(524288)) {

            AssetLoader.musicEnabled = true;
            ResourceCleaner.soundLevel = 0;
            caller.setFinished(true);
        }

    }

    /**
     * Hands the sprite's image to MapScene.removeImage before dropping the sprite, then clears
     * every static image reference.
     */
    public void release() {
        if (scene != null) {
            MapScene.removeImage(scene.getImage());
        }
        splashImage = null;
        scene = null;
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
    }

    public void onHide() {
    }

    public void callApi(ScriptContext context, String command) {
        System.out.println("call " + command);
        if (command.equals("initImage")) {
            String imagePath = context.readString();
            int colorIndex = context.readInt();
            int delay = context.readInt();
            // Color indexes outside 0 to 3 leave bgColor as it was.
            switch (colorIndex) {
                case 0:
                    this.bgColor = 0xffffff;
                    break;
                case 1:
                    this.bgColor = 0;
                    break;
                case 2:
                    this.bgColor = 0x98cb00;
                    break;
                case 3:
                    this.bgColor = 0xff9000;
            }
            showSplash(imagePath, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, delay);
            caller.setFinished(false);
        } else if (command.equals("initDelay")) {
            delayFrames = context.readInt();
        } else if (command.equals("initLogo1")) {
            // The command variable is reused to hold the image path that was just read.
            command = context.readString();
            logoImage1 = AssetLoader.loadImage(logoImage1, command);
        } else if (command.equals("initLogo2")) {
            command = context.readString();
            logoImage2 = AssetLoader.loadImage(logoImage2, command);
        } else if (command.equals("initLogo3")) {
            command = context.readString();
            logoImage3 = AssetLoader.loadImage(logoImage3, command);
        } else if (command.equals("toDraw")) {
            // The screen is pushed in state 0 so that it draws only black until a phase command
            // sets a state.
            GameCanvas.pushScreen(this);
            state = 0;
        } else if (command.equals("initKSpriteX")) {
            String name = context.readString();
            command = context.readString();
            Image img = null;
            try {
                // An IOException leaves img null, and that null is still passed to
                // AssetLoader.createSprite.
                img = Image.createImage(name);
            } catch (IOException e) {
            };
            showScene(AssetLoader.createSprite(command, img), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
            caller.setFinished(false);
        } else if (command.equals("initMusic")) {
            ResourceCleaner.musicName = context.readString();
            startMusicPhase();
            caller.setFinished(false);
        } else if (command.equals("toMainMenu")) {
            // Music starts here only if the music prompt enabled it.
            if (AssetLoader.musicEnabled == true) {
                ResourceCleaner.playMusic(ResourceCleaner.musicName);
            }
            this.setEventId(1002);
            listener.handleEvent(eventId, 0, 0, null);
        }
    }

    private void setCaller(ScriptContext caller) {
        this.caller = caller;
    }

    /**
     * The script is loaded with this screen as its listener before "main" runs, so its callApi
     * commands arrive here.
     */
    public void start(String name) {
        this.setCaller(AssetLoader.loadScript(name, this));
        caller.run("main");
    }
}
