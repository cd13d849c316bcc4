/*
 * Runs the game loop on its own thread and paints a stack of BaseScreen layers, with index 0 as
 * the top. Each pass of run updates the screens, repaints synchronously, counts the frame, sleeps
 * toward a 63 ms period and then acts on the scene flags set by requestScene and commitScene.
 * paint draws one of two things: an open effectMenu dialog over a one-time redraw of the stack, or
 * a white fade or the stack with an optional progress bar. It then adds the loading panel and the
 * countdown overlay. Key events are folded into the KeyInput.keyState bitmask, and hideNotify and
 * showNotify pause the loop and resume it.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static String pendingText;
	public static long spareLong;
	/**
	 * Scratch values for run's frame timing, kept static.
	 */
	private static long frameTimeMs;
	private static long sleepMs;
	public static final Font hudFont = Font.getFont(0, 0, 8);
    public final static int fontHeight=hudFont.getHeight(); 
	/**
	 * The width of one CJK character; ChoiceMenu sizes are counted in it.
	 */
	public static final int unit = hudFont.stringWidth("\u6211");
	public static Graphics graphics;
	public boolean countdownActive;
	private static Thread gameThread;
	public static boolean fadeActive=false;
	/**
	 * Per-frame translation amounts used by applyShake. They are negated on alternate frames.
	 */
	public static short shakeX = 2;
	public static short fadeCounter;
	public static short fadeDuration;
	public static short shakeDuration;
	/**
	 * Fixed defaults used for every clear and layout. They are not read from the canvas size.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static boolean shakeActive;
	public static short shakeCounter;
	public static short shakeY = 2;
	/**
	 * Kept in the same units as countdownRemaining, which is the number of elapsed frames divided
	 * by 2.
	 */
	public int countdownLimit;
	public int countdownRemaining;
	public long countdownStart;//计时器
	public static GameCanvas instance;
	public String pendingUrl="";
	public Image timeNumImage;
	/**
	 * While true, frameCount stops advancing, which also holds the countdown still.
	 */
	public static boolean frozen=false;
	public static Vector screens; // 顶部为第0个元素
	public static  long frameCount;
	/**
	 * Frames played before the current save was loaded, read from its "time" record.
	 */
	public static long loadedTime;
	public static boolean exitToPlatform = false;
	public static String currentScene;
	public static String requestedScene = null;
	/**
	 * Set by onResume so that the next paint redraws the whole stack once behind the effectMenu
	 * dialog.
	 */
	public boolean redrawPending = false;
	public static boolean loadingVisible = false;
	public static boolean sceneChangePending = false;	
	/**
	 * Counts frames since a scene change was requested. run uses it to delay the load.
	 */
	private int sceneChangeTicks = 0;
	private static boolean sceneReloadPending = false;
	/**
	 * The number of extra frames to wait before loading a requested scene. run resets it to 2
	 * after each load, so a larger value set elsewhere lasts for only one change.
	 */
	public static byte retryThreshold = 2;
	public static boolean gameRunning = false;
	public static int timerArg;
	/**
	 * Set by the script API clearMemory; run turns it into System.gc() after the frame.
	 */
	public static boolean gcRequest = false;
	/**
	 * Replaces the screen stack and the static instance, so creating a second canvas drops every
	 * pushed screen.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		GameCanvas.screens = new Vector();
		GameCanvas.instance = this;
	}

	public void enterFullScreen() {
		this.setFullScreenMode(true);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

    public void startThread() {
		GameCanvas.gameThread = new Thread(this);
		GameCanvas.gameThread.start();
	}
	
    protected void paint(Graphics graphics) {
    	graphics.setFont(Fonts.smallFont);
		// Stores the Graphics statically so that code outside paint can reach the current one.
		GameCanvas.graphics = graphics;
        graphics.setFont(hudFont);
        BaseScreen dialog;
		// While a dialog is open, paint returns after drawing it, so the fade, progress bar,
		// loading panel and countdown are not drawn.
		if ((dialog = BeginMidlet.getInstance().effectMenu) != null) {
			if (this.redrawPending) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				boolean flag = false;
				// The map's visible is forced to true for this one redraw so the map paints fully,
				// then it is restored. The in-game menu is marked for a redraw for the same reason.
				if (MapScene.instance != null) {
					flag = MapScene.instance.visible;
					MapScene.instance.visible = true;
				}
				if (BeginMidlet.gameScreen != null) {
					BeginMidlet.gameScreen.needsRedraw = true;
				}
				// Draws from the last element to index 0 so that the top screen is painted over
				// the others.
				for (int i = screens.size() - 1; i >= 0; --i) {
					BaseScreen s = (BaseScreen)screens.elementAt(i);
					if (s.visible) {
						s.paint(graphics);
					}
				}
				if (MapScene.instance != null) {
					MapScene.instance.visible = flag;
				}
				this.redrawPending = false;
			}
			dialog.paint(graphics);
			
			return;
		}
		// The fade counts paint calls, not time, and ends after fadeDuration paints.
		if(GameCanvas.fadeActive){
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameCanvas.fadeCounter++;
				if (GameCanvas.fadeCounter >= GameCanvas.fadeDuration) {
					GameCanvas.fadeCounter = 0;
					GameCanvas.fadeDuration = 0;
					GameCanvas.fadeActive = false;
				}
			
		}else{
			// With width 320 the bar spans 268 px. A stageStep of 5 fills 268*5/10 = 134 px, and
			// any step above 10 fills the whole bar.
			if(BaseScreen.stage == 3){
				int progress;
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				
				// 边框
				graphics.setColor(0x2F5515);
				graphics.fillRect(15, 98, screenWidth-30, 10);
				graphics.setColor(0x14220B);
				graphics.fillRect(25,99, screenWidth-50, 8);
				
				// 填充横向进度条
				progress = Math.min(BeginMidlet.stageStep, 10); 
				
				BaseScreen.drawProgressBar(
				    graphics,
				    26, 100,      // 起始位置
				    screenWidth - 52,  // 总宽度
				    6, 				// 高度
					(screenWidth-52)*progress / 10 // 实际填充
				);
			}
			for (int i = screens.size() - 1; i >= 0; --i) {
				BaseScreen s = (BaseScreen)screens.elementAt(i);
				if (s.visible) {
					s.paint(graphics);
				}
			}
		}
				
		if (GameCanvas.loadingVisible) {
			if (GameScreen.dialogFrameImage == null) {
				GameScreen.dialogFrameImage = AssetLoader
						.loadImage(
								GameScreen.dialogFrameImage,
								"/ui/cueFrame.png");
			}
			// The panel is the text width plus 20 wide and the font height plus 10 tall, centred
			// horizontally. It starts 5 px above the text line drawn at 80% of the height.
			GameScreen.drawFramedPanel(graphics,
					GameScreen.dialogFrameImage,
					(GameCanvas.screenWidth - Fonts.smallFont
							.stringWidth("加载中...") - 20) >> 1,
					GameCanvas.screenHeight * 8 / 10 - 5, Fonts.smallFont
							.stringWidth("加载中...")
							+ 20, Fonts.smallFont.getHeight() + 10, true,
					GameScreen.colorDialogTint);
			graphics.setColor(0xF7EC09);
			graphics.drawString("加载中...", GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight * 8 / 10, 17); // TOP | HCENTER
			
		}
		//显示计数器
				if(this.countdownActive){
					// Example: a limit of 90 after 40 frames gives 90 - 20 = 70, shown as 1 minute
					// 10 seconds. The value is clamped at 0.
					int elapsedFrames = (int)(GameCanvas.frameCount - countdownStart);
	                countdownRemaining = countdownLimit - elapsedFrames / 2;
	                
	                if (countdownRemaining < 0) {
	                	countdownRemaining = 0;
	                }
	              
	                int minutes = countdownRemaining / 60;
	              
	                int seconds = countdownRemaining % 60; 
	              
	  			  if(this.timeNumImage==null){
	  				  try {
	  					this.timeNumImage=Image.createImage("/ui/timeNum.png");
	  				} catch (IOException e) {
	  					e.printStackTrace();
	  				}
	  			  }
	              
	               graphics.setColor(0xff0000);

	               // The strip is split into 11 equal cells. Cell 10 is drawn as the separator
	               // between the minutes and the seconds, and startX centres roughly five cells.
	               int startX = (GameCanvas.screenWidth - timeNumImage.getWidth() / 11*5-3)>>1;

	               int width = DataReader.drawNumber(graphics, timeNumImage, minutes, startX, hudFont.getHeight()+2, timeNumImage.getWidth() / 11, false);
	               DataReader.drawImageRegion(graphics,timeNumImage, startX + width + 2, hudFont.getHeight()+2, timeNumImage.getWidth() / 11*10, 0, 
	            		   timeNumImage.getWidth() / 11, timeNumImage.getHeight());
	               DataReader.drawNumber(graphics, timeNumImage, seconds, startX + width +3+timeNumImage.getWidth() / 11, hudFont.getHeight()+2, timeNumImage.getWidth() / 11, false);
				}
				
				// When the countdown reaches zero during event 1201, the pendingUrl script runs
				// from label main and EnemyNpc is disabled. The check is made on every paint while
				// both conditions hold.
				if(countdownActive && countdownRemaining == 0 
						&& BeginMidlet.getInstance().currentEvent == 1201){
						ScriptContext  ss = AssetLoader.loadScript 
                 ("" + this.pendingUrl, BeginMidlet.getInstance());
						EnemyNpc.enabled = false;

						ss.run("main");
						}
    
    }
    
	public static void requestScene(String sceneFile) {
		// A null name is ignored, so any earlier request stays in place.
		if (sceneFile != null) {
			requestedScene = sceneFile;
			GameCanvas.sceneChangePending = true;
		}
	}

	/**
	 * The release happens on a later frame in run, and only while gameRunning is true.
	 */
	public static void commitScene() {
		GameCanvas.currentScene = GameCanvas.requestedScene;
		GameCanvas.sceneReloadPending = true;		
	}

	public void run() {
		// The outer loop lasts until BeginMidlet.ready is set. The inner loop runs frames only
		// while the game is not paused.
		while (!BeginMidlet.ready) {
			while (!BeginMidlet.paused) {
				long startTime = System.currentTimeMillis();
				this.updateScreens();
				this.repaint();
				this.serviceRepaints();
				if (!GameCanvas.frozen) {
					++GameCanvas.frameCount;
				}
				GameCanvas.frameTimeMs = System.currentTimeMillis() - startTime;
				// Example: a frame that took 20 ms sleeps 63 - 20 - 2 = 41 ms. A frame of 63 ms or
				// more does not sleep.
				if (GameCanvas.frameTimeMs < 63L) {
					try {
						GameCanvas.sleepMs =  63L - GameCanvas.frameTimeMs - 2L;
						if (GameCanvas.sleepMs < 0L){
							GameCanvas.sleepMs = 0L;
						}
						Thread.sleep(GameCanvas.sleepMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (GameCanvas.gameRunning) {
					if (GameCanvas.sceneChangePending) {
						// Trace with a threshold of 2: the first pending frame releases the scene
						// and the counter goes 0 to 1, the next goes 1 to 2, and the third sees 2
						// >= 2 and loads. Without the release on the first frame, the old scene
						// would still be held while the new one loads.
						if (this.sceneChangeTicks == 0) {
							SceneManager.release();
						}
						if (this.sceneChangeTicks++ >= retryThreshold) {
							SceneManager.loadScene(GameCanvas.requestedScene, -1);
							GameCanvas.sceneChangePending = false;
							this.sceneChangeTicks = 0;
							GameCanvas.retryThreshold = 2;
						}
					}
					if (GameCanvas.sceneReloadPending) {
						SceneManager.release();
						GameCanvas.sceneReloadPending = false;
					}
				}
				if (GameCanvas.gcRequest) {
					GameCanvas.gcRequest = false;
					System.gc();
				}
			}
		}
		// After the loop ends, the platform request is tried when asked for, and shutdown always
		// runs afterwards.
		if (GameCanvas.exitToPlatform) {
			try {
				BeginMidlet.getInstance().platformRequest(MenuScreen.currentText);
			} catch (Exception e) {
				BeginMidlet.instance.shutdown();
				e.printStackTrace();
			}
		}
		BeginMidlet.instance.shutdown();
	}
    /**
     * Clears bit 0, then scans from the highest index down to 1, matching either the raw key code
     * or its game action. Only the first match sets its bit, so a code that fits two entries sets
     * only the higher index.
     */
    public void keyPressed(int keyCode) {
		int i;
		KeyInput.keyState &= ~0x1;
		for (i = KeyInput.keyCodes.length - 1; i > 0; i--) { // 0不是keyCode，无需判断
			if (KeyInput.keyCodes[i] == this.getGameAction(keyCode) || KeyInput.keyCodes[i] == keyCode) {
				KeyInput.keyState |= 1 << i;
				break;
			}
		}
	}
	

	/**
	 * The mirror of keyPressed: sets bit 0 and clears the first matching entry's bit.
	 */
	protected void keyReleased(int keyCode) {

		int i;
		KeyInput.keyState |= 0x1;
		for (i = KeyInput.keyCodes.length - 1; i > 0; i--) { // 0不是keyCode，无需判断
			if (KeyInput.keyCodes[i] == keyCode || KeyInput.keyCodes[i] == this.getGameAction(keyCode)) {
				KeyInput.keyState &= ~(1 << i); // 清除操作
				break;
			}
		}
	}

    /**
     * With a dialog open, only the dialog is updated and ticked. Otherwise every screen with
     * needsTick is ticked, but only the top screen gets update(), and only when stage is 1.
     * Exceptions from a screen are caught so that one screen cannot stop the loop.
     */
    public void updateScreens() {
		BaseScreen dialog;
		if ((dialog = BeginMidlet.getInstance().effectMenu) != null) {
			dialog.update();
			dialog.tick();
		} else {
			BeginMidlet.refreshScene();
			if (BaseScreen.stage == 3) {
				BeginMidlet.advanceStage(GameCanvas.timerArg);
			}
			int i = screens.size() - 1;
			while (i >= 0) {
				BaseScreen s = (BaseScreen)screens.elementAt(i);
				if (i == 0 && s.needsUpdate && BaseScreen.stage == 1) {
                 	try {
						s.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (s.needsTick) {
                 	try {
						s.tick();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				--i;
			}
		}
	}
	
	public static void removeScreen(BaseScreen s) {
		screens.removeElement(s);
	}

	/**
	 * Drops every screen by swapping in a new empty vector.
	 */
	public static void clearScreens() {
		GameCanvas.screens = null;
		GameCanvas.screens = new Vector();
	}

    /**
     * Returns index 0, the top screen, or null when the stack is empty.
     */
    public static BaseScreen topScreen() {
        BaseScreen res = null;
        if (GameCanvas.screens.size() > 0) {
            BaseScreen s = (BaseScreen)GameCanvas.screens.elementAt(0);
            res = s;
        }
        return res;
    }

    public static void pushScreen(BaseScreen top) {
		// Removing first keeps each screen in the stack only once, so pushing an existing screen
		// moves it to the top.
		if (GameCanvas.screens.contains(top)) {
			GameCanvas.screens.removeElement(top);
		}
		GameCanvas.screens.insertElementAt(top, 0);
	}
	/**
	 * Stores the requested scene as current so that it can be reloaded on return. It then pauses
	 * the loop, releases the scene, clears keys and sets state 2.
	 */
	protected void hideNotify() {
		GameCanvas.currentScene = GameCanvas.requestedScene;
		BeginMidlet.paused = true;
		SceneManager.release();
		KeyInput.clearKeys();
		BeginMidlet.state = 2;
	}
	protected void showNotify() {
		this.onResume();
	}
    public void onResume() {
		// Returning in state 2 to this canvas, outside event 1901, shows a continue prompt over a
		// full redraw and moves to state 1. Otherwise the saved scene is requested again. Both
		// paths then unpause and clear keys.
		if (BeginMidlet.state == 2 && BeginMidlet.getInstance().currentEvent!= 1901 && Display.getDisplay(BeginMidlet.getInstance())
				.getCurrent() == BeginMidlet.gameCanvas) {
				BeginMidlet.getInstance().showChoice(
	                    "按确定键继续游戏", false, 1);
				this.redrawPending = true;
				this.repaint();
				this.serviceRepaints();
				BeginMidlet.state = 1;
		} else {
			GameCanvas.requestScene(GameCanvas.currentScene);
		}
		BeginMidlet.paused = false;
		KeyInput.clearKeys();
	}
	/**
	 * Stops and closes the music player; the loop keeps running.
	 */
	public static void release() {
		ResourceCleaner.stopMusic();
	}
    public void yieldThread(){
    	Thread.yield();
    }
    
	public static void applyShake(Graphics graphics) {
		int offsetX;
		int offsetY;

		if (!GameCanvas.shakeActive) {
			return;
		}
		
		// Alternates the sign on each call. With both offsets at 2, counter 0 translates by (2,
		// -2) and counter 1 by (-2, 2). A shakeDuration of 0 never ends the shake here.
		offsetY = GameCanvas.shakeCounter % 2 == 0 ? (int) GameCanvas.shakeY : -(int) GameCanvas.shakeY;
		offsetX = GameCanvas.shakeCounter % 2 == 0 ? (int) GameCanvas.shakeX : -(int) GameCanvas.shakeX;

		graphics.translate(offsetX, -offsetY);

		GameCanvas.shakeCounter++;
		if (GameCanvas.shakeDuration > 0 && GameCanvas.shakeCounter >= GameCanvas.shakeDuration) {
			GameCanvas.shakeCounter = 0;
			GameCanvas.shakeActive = false;
		}
	}

	public static void restoreShake(Graphics graphics) {
		// Checks the origin rather than shakeActive, which applyShake clears on the last shake
		// frame after translating.
		if (graphics.getTranslateX() == 0 && graphics.getTranslateY() == 0) {
			return;
		}

		// Translates by the negative of the current offset, which returns the origin to (0, 0)
		// rather than undoing only the shake.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}
	
	
}
