/*
 * Drives the game's application lifecycle and is the central listener that every screen and script
 * reports back to. The constructor loads configuration text, registers named script scopes with
 * the SceneManager, builds the map, event, note and game screens, starts the canvas thread, then
 * prepares the main menu and starts the logo. Screens ask for transitions by calling handleEvent
 * with an event id; each branch pushes or removes screens on GameCanvas and most branches end by
 * recording currentEvent and lastEvent. Scripts call callApi by name, and calls that must wait
 * mark the script unfinished and park it in pendingScript, selectScript, effectScript or
 * battleScript until the matching handleEvent branch marks it finished. Most state is static and
 * is read and written directly by the other classes.
 */
package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceCleaner;
import unnamed.KeyInput;
import unnamed.IniReader;
import unnamed.MessageBox;
import unnamed.TempStore;
import unnamed.SceneManager;
import unnamed.ScriptContext;
import unnamed.Actor;
import unnamed.GameScreen;
import unnamed.SplashScreen;
import unnamed.WorldState;
import unnamed.EquipData;
import unnamed.SmsNoteMenu;
import unnamed.BaseScreen;
import unnamed.CallApiListener;
import unnamed.BattleCanvas;
import unnamed.BlackScreen;
import unnamed.Fighter;
import unnamed.EnemyData;
import unnamed.MapScene;
import unnamed.NameDialog;
import unnamed.ScreenManager;
import unnamed.AssetLoader;
import unnamed.SaveManager;
import unnamed.Equipment;
import unnamed.EnemyNpc;
import unnamed.DataReader;
import unnamed.ChoiceMenu;
import unnamed.MenuScreen;
import unnamed.AnimatedSprite;
import unnamed.Fonts;
import unnamed.GameCanvas;
import unnamed.Debug;

/**
 * The Class BeginMidlet.
 */
public class BeginMidlet extends MIDlet implements CallApiListener,ScreenManager{
	/**
	 * Set first thing in the constructor so anything reached during construction can use
	 * getInstance; addChip also uses it.
	 */
	public static BeginMidlet instance = null;//代表Midlet
	public static GameCanvas gameCanvas;
	/**
	 * pauseApp sets this to 2; startApp only re-sets the displayable while it is 1, and shutdown
	 * only releases the canvas while it is 1.
	 */
	public static int state = 1;
	public static volatile boolean ready = false;
	public static volatile boolean paused = false;
	/** The message box. */
	private static MessageBox messageBox;
	private static SplashScreen logoScene;
	private static MenuScreen mainMenu;
	public static MapScene mapScene;
	private static ChoiceMenu selectMenu;
	/**
	 * An instance field, unlike selectMenu; handleEvent for 2001 nulls it, so the next type 1
	 * choice builds a fresh menu.
	 */
	public ChoiceMenu effectMenu;
	private static SceneManager sceneManager;
	public static BattleCanvas battleScene;
	private static BlackScreen blackScreen;
	
	public static GameScreen gameScreen;
	private static TempStore tempStore;
	public static SmsNoteMenu noteScene = null;
	
	/**
	 * The script waiting on a message box; adviceAt and addChip store it, and event 1301 marks it
	 * finished.
	 */
	public static ScriptContext pendingScript;
	private static WorldState eventScene;
	/**
	 * Last choice stored by event 1401 and returned to scripts by getSelect. handleEvent's
	 * parameter of the same name shadows it inside that method.
	 */
	private static int selectIndex;
	private static ScriptContext selectScript;
	public static ScriptContext effectScript;
	/**
	 * Updated at the end of handleEvent; the branch for 2001 returns before the update, and the
	 * note-close path of 1701 updates both itself before returning.
	 */
	public int currentEvent;
	public int lastEvent;
	/**
	 * Set by enterBattle and enterBattleBy; the battle-end branch of 1201 marks it finished, and
	 * main menu option 0 at STAGE_END removes it from the SceneManager.
	 */
	ScriptContext battleScript;
	public boolean battleWon = false;
	public static NameDialog nameDialog;
	public static byte STAGE_INIT = 0;
	public static byte STAGE_MAP = 1;
	public static byte STAGE_BATTLE = 2;
	public static byte STAGE_END = 3;
	/**
	 * Starts at STAGE_INIT, and loadScene sets it back to STAGE_INIT; main menu option 0 only runs
	 * begin.s directly when it equals STAGE_END.
	 */
	public static int stage = STAGE_INIT;
	public static boolean flagDone = false;
	public static String startText;
	/**
	 * The step advanceStage runs on its next call; it increments on every call, and only steps 0,
	 * 4, 6, 8 and 12 do any work.
	 */
	public static short stageStep = 0; 
	
	public static void refreshScene(){
		sceneManager.refresh();
	}
		
	/**
	 * Must run before any screen is built: it fills GameScreen.helpText with the joined values of
	 * help.ini and BaseScreen.cueLines with the indexed strings of cue.ini, then turns every asset
	 * feature flag on.
	 */
	public final void loadConfig(){
		Debug.lastMessage = "0.63";
		KeyInput.init();
		GameScreen.helpText = AssetLoader.createText("/phone/help.ini").joinValues();
		IniReader scroll = AssetLoader.createText("/phone/cue.ini");
		// The array is sized from the entry count first because readIndexedStrings fills a
		// caller-supplied array.
		BaseScreen.cueLines = new String[scroll.size()];
		scroll.readIndexedStrings(BaseScreen.cueLines);
		AssetLoader.assetsReady = true;
		AssetLoader.debugEnabled = true;
		AssetLoader.musicEnabled = true;
		AssetLoader.smsEnabled = true;
		// Copies the flag set just above, so it must stay after that assignment.
		Debug.enabled = AssetLoader.debugEnabled;
	}

	public BeginMidlet()
	{
		instance = this;
		loadConfig();
		// The SceneManager has to exist before initScenes, which registers the map and event
		// scopes in it.
		sceneManager = SceneManager.create();
		sceneManager.register(this, "main");// 添加main.s
		tempStore = new TempStore();
		sceneManager.register(tempStore, "temp");
		initScenes();
		noteScene = new SmsNoteMenu();
		noteScene.setListener(this);
		sceneManager.register(noteScene, "note");
		initHook();
		// gameCanvas is static, so this guard keeps a single canvas and canvas thread even if the
		// MIDlet is constructed again.
		if (gameCanvas == null)
		{
			gameCanvas = new GameCanvas();
			gameCanvas.startThread();
		}
		AssetLoader.initButtonFaces();
		gameScreen = new GameScreen();
		gameScreen.setListener(this);
		// showMainMenu only builds and loads the menu without pushing it; the logo runs first, and
		// the menu is pushed later through showMainMenuAt.
		showMainMenu();
		showLogo();
	}

	/* 显示主菜单 */
	public void showMainMenu()
	{
		// Built lazily and then reused; main menu option 0 and advanceStage step 12 dispose and
		// null it, so the next call rebuilds it and loads mainMenu.s again.
		if (mainMenu == null)
		{
			mainMenu = new MenuScreen();
			mainMenu.setEventId(1101);
			mainMenu.setListener(this);
			mainMenu.load("/mainMenu.s");
		}
	}

	/**
	 * Clears actors and re-registers them from regActor.s on every call. The map scene is created
	 * only once here, but the event WorldState is reset if present and replaced on every call,
	 * then registered under "event" again.
	 */
	public void initScenes(){
		WorldState.clearActors();
		WorldState.addActorByName("/regActor.s");
		if (mapScene == null){
			mapScene = new MapScene();
			sceneManager.register(mapScene, "map");// 地图脚本
		}
		if (eventScene != null)
		{
			eventScene.resetState();
		}
		eventScene = new WorldState();
		sceneManager.register(eventScene, "event");
	}
	
	/**
	 * Shows the black screen.
	 * 
	 * @param mode
	 *            the black type
	 * @param first
	 *            the first value
	 * @param second
	 *            the second value
	 */
	public void showBlackScreen(int mode, int first, int second)
	{
		// Created lazily; handleEvent for 1002 and 1501 null it, so the next effect gets a fresh
		// instance with event id 1501.
		if (blackScreen == null)
		{
			blackScreen = new BlackScreen();
			blackScreen.setEventId(1501);
			blackScreen.setListener(this);
		}
		blackScreen.setup(mode, first, second);
		// The canvas screens are cleared before the push, so the black screen replaces whatever
		// was showing.
		GameCanvas.clearScreens();
		GameCanvas.pushScreen(blackScreen);
	}

	/**
	 * Shows the choice.
	 * 
	 * @param content
	 *            the content
	 * @param cancelable
	 *            the cancelable
	 * @param choiceType
	 *            the choice type
	 */
	public void showChoice(String content, boolean cancelable, int choiceType)
	{
		// content is a comma-separated list, so "Yes,No" gives two items. Type 0 uses selectMenu,
		// answered through event 1401; type 1 uses effectMenu, answered through 2001; any other
		// type builds no menu.
		String[] itemArr = DataReader.split(content, ',');
		if (choiceType == 0)
		{
			if (selectMenu == null)
			{
				selectMenu = new ChoiceMenu();
				selectMenu.setEventId(1401);
				selectMenu.setListener(this);
			}
			selectMenu.cancelable = cancelable;
			// Width is one unit per character of the longest item plus one unit of padding, height
			// is four thirds of a unit; with unit 12 and a longest item of 4 characters the menu
			// is 60 wide and 16 high.
			selectMenu.setSize(GameCanvas.unit * DataReader.longestLength(itemArr) + GameCanvas.unit, GameCanvas.unit * 4 / 3);
			// Centres the menu: x from the screen width, y from the height of all items stacked.
			// On a 240x320 screen with width 60, itemHeight 16 and two items, x is 90 and y is
			// 144.
			selectMenu.setPosition((GameCanvas.screenWidth - selectMenu.width) / 2,
				(GameCanvas.screenHeight - selectMenu.itemHeight * itemArr.length) / 2);
			selectMenu.setMode(choiceType);
			selectMenu.setItems(itemArr);
			selectMenu.anchor = 8;
			GameCanvas.pushScreen(selectMenu);
		}
		else if (choiceType == 1)
		{
			if (effectMenu == null)
			{
				effectMenu = new ChoiceMenu();
				effectMenu.setEventId(2001);
				effectMenu.setListener(this);
			}
			effectMenu.cancelable = cancelable;
			effectMenu.setSize(GameCanvas.unit * DataReader.longestLength(itemArr) + GameCanvas.unit, GameCanvas.unit * 4 / 3);
			effectMenu.setPosition((GameCanvas.screenWidth - effectMenu.width) / 2,
				(GameCanvas.screenHeight - effectMenu.itemHeight * itemArr.length) / 2);
			effectMenu.setMode(choiceType);
			effectMenu.setItems(itemArr);
			effectMenu.anchor = 8;
			GameCanvas.pushScreen(effectMenu);
		}
	}

	/** 
	 * Show logo 
	 */
	public void showLogo()
	{
		if (logoScene == null)
		{
			logoScene = new SplashScreen();
			logoScene.setListener(this);
		}
		// start runs the logo script on every call, including when the splash screen is reused.
		logoScene.start("/logo.s");
	}

	/**
	 * The event id and listener are set on every call because loadScene and advanceStage replace
	 * mapScene with a new instance. It is pushed hidden; the 1501 branch makes it visible right
	 * after.
	 */
	public void showMapScene()
	{
		mapScene.setEventId(1201);
		mapScene.setListener(this);
		mapScene.visible = false;
		MapScene.refreshSprites();
		GameCanvas.pushScreen(mapScene);
	}

	public void showMainMenuAt(int selected)
	{
		if (mainMenu == null)
		{
			showMainMenu();// 主菜单
		}
		// The passed index selects a menu entry before the push; handleEvent 1002 passes its val
		// here.
		mainMenu.setSelectIndex(selected);
		GameCanvas.pushScreen(mainMenu);// 返回主菜单
	}

	public void showMessageAt(int contenID, int titleID, String content)
	{
		// The first argument becomes MessageBox.animDelay and the second MessageBox.alignMode;
		// typing is switched on and the tick counter restarts so the text types out again.
		MessageBox.animDelay = contenID;
		MessageBox.animTicks = 0;
		MessageBox.typing = true;
		MessageBox.alignMode = titleID;
		showMessage(content);// 显示指引文字
	}

	/**
	 * To show MessageBox
	 * @param content
	 */
	public void showMessage(String content)
	{
		if (messageBox == null)
		{
			// Created once; the background is sized for three lines of the small font, each with 3
			// pixels of spacing, plus 10 pixels.
			messageBox = new MessageBox();
			messageBox.setBackground(Image.createImage(GameCanvas.screenWidth - 20, 3
				* (Fonts.smallFont.getHeight() + 3) + 10));
			messageBox.setEventId(1301);
			messageBox.setListener(this);
		}
		// Bounds are recomputed on every call. With a font height of 12 the box is 55 high and its
		// top sits 57 pixels above the screen bottom; on a 240-wide screen it is 164 wide.
		messageBox.setBounds(20, GameCanvas.screenHeight - 3 * (Fonts.smallFont.getHeight() + 3) - 4 - 8,
			GameCanvas.screenWidth * 3 / 4 - 16, 3 * (Fonts.smallFont.getHeight() + 3) + 10);
		messageBox.setText(content);
		messageBox.anchor = 8;
		messageBox.delayFrames = 3;
		GameCanvas.pushScreen(messageBox);
	}

	/* 活动状态 */
	@Override
	protected void startApp()
	{
		// Runs on every start, including the first one after construction.
		gameCanvas.onResume();
		// the canvas is set again only when it is not shown: this host hides a displayable set while current
		if (state == 1 && Display.getDisplay(this).getCurrent() != gameCanvas)
		{
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}

	/* 停止状态 */
	@Override
	protected void pauseApp()
	{
		// The playing track is saved before ResourceCleaner.clean so it can be resumed later; keys
		// are cleared so nothing stays held across the pause.
		ResourceCleaner.savedMusic = ResourceCleaner.currentMusic;
		paused = true;
		ResourceCleaner.clean();
		KeyInput.clearKeys();
		state = 2;
	}

	/* 关闭状态 */
	@Override
	protected void destroyApp(boolean unconditional)
	{
		// Only notifies the platform; shutdown does the resource cleanup before calling this.
		notifyDestroyed();
	}

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 */
	public final static BeginMidlet getInstance()
	{
		return instance;
	}

	/**
	 * Shutdown. 
	 */
	public void shutdown()
	{
		// Cleans resources first, releases the canvas only while state is 1, and logs rather than
		// rethrows any exception from destroyApp.
		ResourceCleaner.clean();
		if (state == 1)
		{
			gameCanvas.release();
		}
		try
		{
			destroyApp(true);
		}
		catch (Exception ex)
		{
			Debug.log("BeginMidlet destroyApp wrong");
			ex.printStackTrace();
		}
	}

	/**
	 * Handles an event sent by one of the screens.
	 * 
	 * @param eventId
	 *            the event id
	 * @param val
	 *            the val
	 * @param selectIndex
	 *            the select index
	 * @param content
	 *            the content
	 */
	public void handleEvent(int eventId, int val, int selectIndex, String content)
	{
		// Return to the main menu: each screen that exists is removed and its state reset, the
		// logo scene is released and discarded, and the black screen is discarded, before all
		// screens are cleared and the menu is pushed with val as the selected entry.
		if (eventId == 1002)
		{// back to the main menu
			if (gameScreen != null)
			{
				GameCanvas.removeScreen(gameScreen);
			}
			if (logoScene != null)
			{
				GameCanvas.removeScreen(logoScene);
				logoScene.release();
				logoScene = null;
			}
			if (mapScene != null)
			{
                MapScene.clearAll();
				mapScene.onExit();
				GameCanvas.removeScreen(mapScene);
				GameCanvas.loadingVisible = false;
			}
			if (blackScreen != null)
			{
				GameCanvas.removeScreen(blackScreen);
				BlackScreen.reset();
				blackScreen = null;
			}
			GameCanvas.clearScreens();
			Fonts.unlockedFlags = null;
			GameCanvas.getInstance().countdownActive = false;
			showMainMenuAt(val);
		}
		else if (eventId == 1101)
		{// main menu
			// Option 0 either starts a new run from begin.s at STAGE_END or opens the name dialog.
			// Any other option hides the map, and the read and volume options re-enter handleEvent
			// as 1701 with screen state 8 and selectIndex 1 or 2, which opens the game screen in
			// chip submode 0 or 1.
			switch (val)
			{
				case 0:
					// The battle script is removed and the menu disposed before loadScene, which
					// sets stage back to STAGE_INIT.
					if (stage==STAGE_END) {
						removeScript(battleScript);
						GameCanvas.removeScreen(mainMenu);
						mainMenu.dispose();
						mainMenu = null;
						loadScene("/begin.s");
						break;
					}
					// The dialog is shown only once; loadScene nulls it so a later new game can
					// show it again.
					if (nameDialog==null) {
						nameDialog = new NameDialog("请输入3个字主角名称:","杰克",4);
						nameDialog.show();
					}
					break;
			default:
				{
					GameCanvas.removeScreen(mainMenu);
					GameScreen.loadResources();
					mapScene.visible = false;
					if (val == MenuScreen.readMsIndex)
					{
						handleEvent(1701, 8, 1, null);
					}
					else if (val == MenuScreen.volumeIndex)
					{
						handleEvent(1701, 8, 2, null);
					}
				}
			}
		}
		else if (eventId == 1301)
		{// message box closed
			// Message box closed. The waiting script resumes first. When typing has ended or a
			// close was asked for, the body sprite of MessageBox.target is cleared: 1 to 99 looks
			// up an NPC by id, 100 to 119 a soldier by template id, 120 and above a tank by actor
			// kind, so target 105 clears soldiers[Actor.indexOfTemplateId(105)].
			if (pendingScript != null)
			{
				pendingScript.setFinished(true);
			}
			GameCanvas.removeScreen(messageBox);
			if (!MessageBox.typing || MessageBox.closeRequested)
			{
				if (MessageBox.target > 0)
				{
					if (MessageBox.target < 100)
					{
						MapScene.findNpc(MessageBox.target).setBodySprite((AnimatedSprite) null);
					}
					else if (MessageBox.target < 120)
					{
						MapScene.soldiers[Actor.indexOfTemplateId(MessageBox.target)].setBodySprite((AnimatedSprite) null);
					}
					else
					{
						MapScene.tanks[Actor.indexOfActorKind(MessageBox.target)].setBodySprite((AnimatedSprite) null);
					}
				}
				MessageBox.closeRequested = false;
				if (MapScene.lookSprite != null)
				{
					MapScene.lookSprite = null;
				}
			}
			// Typing and the money effect are reset so the next message starts plain, and any
			// queued message is closed.
			MessageBox.typing = false;
			MessageBox.showMoneyEffect = false;
			if (MessageBox.nextMessage != null)
			{
				MessageBox.nextMessage.close();
				MessageBox.nextMessage = null;
			}
		}
		else if (eventId == 1401)
		{// choice menu closed
			// The parameter is copied into the static field for getSelect. A script waiting
			// through toSelect resumes; otherwise the answer goes to the map scene.
			GameCanvas.removeScreen(selectMenu);
			BeginMidlet.selectIndex = selectIndex;
			if (selectScript != null)
			{
				selectScript.setFinished(true);
				selectScript = null;
			}
			else
			{
				mapScene.onTowAnswer(selectIndex);
			}
		}
		else if (eventId == 2001)
		{// effect menu closed
			// Effect menu closed. selectIndex here is the parameter: 1 removes the top screen and
			// returns to the main menu through 1002, any other value resumes the saved music. The
			// early return leaves currentEvent and lastEvent unchanged.
			GameCanvas.removeScreen(effectMenu);
			effectMenu = null;
			// A currentEvent of 1701 means the game screen was the last event handled, so the map
			// is shown again.
			if (currentEvent == 1701)
			{
				MapScene.instance.visible = true;
			}
			if (gameScreen != null)
			{
				gameScreen.requestRedraw();
				gameScreen.repaintRequested = true;
			}
			if (selectIndex == 1)
			{
				GameCanvas.removeScreen(GameCanvas.topScreen());
				handleEvent(1002, 0, 0, null);
			}
			else
			{
				ResourceCleaner.playMusic(ResourceCleaner.savedMusic);
			}
			return;
		}
		else if (eventId == 1501) 
		{// black screen finished
			// Black screen finished. The effect script resumes; for val 2 or 4 the black screen
			// state is reset and the map is pushed and shown again. blackScreen is nulled in every
			// case.
			if (effectScript != null)
			{
				effectScript.setFinished(true);
				effectScript = null;
			}
			if (val == 2 || val == 4)
			{
				BlackScreen.reset();
				GameCanvas.removeScreen(blackScreen);
				showMapScene();
				mapScene.visible = true;
			}
			blackScreen = null;
			// eventId is replaced by the top screen's id, so the bookkeeping at the end records
			// the screen now on top rather than 1501.
			eventId = ((BaseScreen) GameCanvas.topScreen()).eventId;
		}
		else if (eventId == 1601) 
		{// battle
			// val 1901 is a note-menu answer during a battle: selectIndex 0 to 3 choose a battle
			// mode or bomb, then the canvas is unfrozen and the battle resumes updating.
			if (val == 1901)
			{
				GameCanvas.removeScreen(noteScene);
				if (selectIndex == 1)
				{
					battleScene.endTurn();
					battleScene.mode = 1;
				}
				else if (selectIndex == 0)
				{
					battleScene.mode = 7;
				}
				else if (selectIndex == 2)
				{
					battleScene.startBomb(true);
				}
				else if (selectIndex == 3)
				{
					battleScene.startBomb(false);
				}
				GameCanvas.frozen = false;
				battleScene.needsUpdate = true;
				battleScene.needsTick = true;
			}
			else
			{
				// Otherwise a battle starts: the battle canvas is reused and reset, the script
				// named by content is loaded into it when given, the map and enemy NPCs are
				// paused, and the current music is saved before the fight music starts.
				if (battleScene == null)
				{
					battleScene = new BattleCanvas();
					battleScene.setListener(this);
				}
				battleScene.resetState();
				if (content != null)
				{
					battleScene.midlet = AssetLoader.loadScript(content, battleScene);
				}
				if (mapScene != null)
				{
					mapScene.needsUpdate = false;
					mapScene.visible = false;
					mapScene.needsTick = false;
				}
				EnemyNpc.enabled = false;
				ResourceCleaner.savedMusic = ResourceCleaner.currentMusic;
				ResourceCleaner.playMusic("/music/fight.mid");// 开始播放战斗音乐
				GameCanvas.pushScreen(battleScene);
			}
		}
		else if (eventId == 1801)
		{
			// Only stores val; the canvas reads GameCanvas.timerArg.
			GameCanvas.timerArg = val;
		}
		else if (eventId == 1201)
		{// back on the map
			// Back on the map. selectIndex 1601 means a battle ended, and mode 6 counts as a win.
			// A loss with battleStep 1 and val 0 clears an expired countdown, runs fuhuo.s and
			// keeps enemy NPCs off; otherwise they are re-enabled.
			if (selectIndex == 1601)
			{
				battleWon = battleScene.mode == 6;
				if (!battleWon
					&& BattleCanvas.battleStep == 1 && val == 0)
				{
					if (gameCanvas.countdownActive && gameCanvas.countdownRemaining == 0)
					{
						gameCanvas.countdownActive = false;
					}
					AssetLoader.loadScript("/map/npcss/fuhuo.s", this).run("main");
					EnemyNpc.enabled = false;
				}
				else
				{
					EnemyNpc.enabled = true;
				}
				// Items are updated before the battle canvas is removed and disposed; the saved
				// track resumes only if one was saved, then the map resumes.
				battleScene.updateItems();
				GameCanvas.removeScreen(battleScene);
				if (ResourceCleaner.savedMusic != null)
				{
					ResourceCleaner.playMusic(ResourceCleaner.savedMusic);
				}
				mapScene.needsUpdate = true;
				mapScene.needsTick = true;
				mapScene.visible = true;
				battleScene.dispose();
				if (SmsNoteMenu.shield == 1 && !MapScene.shieldEnabled)
				{
					MapScene.refreshShield();
				}
				// Finishing the battle script here is what lets a script after enterBattle or
				// enterBattleBy continue and read isWin.
				if (battleScript != null)
				{
					battleScript.setFinished(true);
				}
			}
			else if (currentEvent == 1701)
			{
				GameCanvas.removeScreen(gameScreen);
				mapScene.visible = true;
				mapScene.needsUpdate = true;
				mapScene.needsTick = true;
				GameCanvas.frozen = false;
				EnemyNpc.enabled = true;
			}
			else if (currentEvent == 1901)
			{
				GameCanvas.removeScreen(noteScene);
				mapScene.visible = true;
				mapScene.needsUpdate = true;
				mapScene.needsTick = true;
				GameCanvas.frozen = false;
				EnemyNpc.enabled = true;
			}
		}
		else if (eventId == 1701)
		{// game screen
			// The note menu closed over the game screen: the game screen is restored only if it is
			// still on the canvas stack, and the event fields are updated here because of the
			// early return.
			if (val == 1901 && selectIndex == 0)
			{
				GameCanvas.removeScreen(noteScene);
				if (GameCanvas.screens.contains(gameScreen))
				{
					GameScreen.loadResources();
					gameScreen.needsUpdate = true;
					gameScreen.needsTick = true;
					gameScreen.needsRedraw = true;
					gameScreen.visible = true;
					gameScreen.repaintRequested = true;
					MapScene.instance.visible = true;
				}
				lastEvent = currentEvent;
				currentEvent = eventId;
				return;
			}
			else
			{
				// Otherwise the game screen opens: the map stops updating, enemies are disabled
				// and the canvas is frozen before the push.
				if (gameScreen == null)
				{
					gameScreen = new GameScreen();
					gameScreen.setListener(this);
				}
				GameScreen.loadResources();
				gameScreen.init();
				mapScene.needsUpdate = false;
				mapScene.needsTick = false;
				EnemyNpc.enabled = false;
				GameCanvas.frozen = true;
				GameCanvas.pushScreen(gameScreen);
			}
			// val becomes the screen state; selectIndex 1 or 2 opens the chip menu in submode 0 or
			// 1, and val 8 or 7 also enters that screen directly.
			GameScreen.screenState = (byte) val;
			if (selectIndex == 1)
			{
				gameScreen.inChipMenu = true;
				gameScreen.chipSubMode = 0;
			}
			else if (selectIndex == 2)
			{
				gameScreen.inChipMenu = true;
				gameScreen.chipSubMode = 1;
			}
			if (val == 8)
			{
				gameScreen.enterScreen((byte) 8);
			}
			else if (val == 7)
			{
				gameScreen.enterScreen((byte) 7);
			}
		}
		else if (eventId == 1901)
		{// sms note menu
			// Note menu. val and selectIndex choose a result code: (1601, 0) gives 10, (1601, 1)
			// gives 13, 1701 gives 12, 11 gives 11 and 14 gives 14; anything else opens the SMS
			// menu and stops map updates. Every path disables enemy NPCs and freezes the canvas.
			if (noteScene == null)
			{
				noteScene = new SmsNoteMenu();
				noteScene.setListener(this);
			}
			noteScene.initResources();
			if (val == 1601 && selectIndex == 0)
			{
				noteScene.onMenuResult((short) 1, (byte) 10);
			}
			else if (val == 1601 && selectIndex == 1)
			{
				noteScene.onMenuResult((short) 1, (byte) 13);
			}
			else if (val == 1701)
			{
				noteScene.onMenuResult((short) 1, (byte) 12);
			}
			else if (val == 11)
			{
				noteScene.onMenuResult((short) 1, (byte) 11);
			}
			else if(val == 14)
			{
				noteScene.onMenuResult((short) 1, (byte) 14);
			}
			else
			{
				noteScene.openSmsMenu();// 弹出菜单
				mapScene.needsUpdate = false;
				mapScene.needsTick = false;
			}
			EnemyNpc.enabled = false;
			GameCanvas.frozen = true;
		}
		lastEvent = currentEvent;
		currentEvent = eventId;
	}

	/**
	 * Starts a scene from scratch: clears map effects, frame and load timers, scenes, entries,
	 * stats and team, reloads the buy record, replaces the map scene, pushes it and runs the scene
	 * script's main entry if it loads.
	 */
	public void loadScene(String scene)
	{
		if (MapScene.effects != null)
		{
			// The shield flag is set only when the effect list exists.
			MapScene.effects.removeAllElements();
			MapScene.shieldEnabled = true;
		}
		GameCanvas.frameCount = 0;
		GameCanvas.loadedTime = 0;
		initScenes();
		GameScreen.clearEntries();
		SaveManager.loadBuyRecord();
		Fonts.resetStats();
		MapScene.resetTeam();
		// The old "map" registration is removed before the new scene is registered, so the name
		// refers to the new instance.
		sceneManager.remove("map");// 地图脚本
		mapScene = null;
		mapScene = new MapScene();
		mapScene.resetMap(true);
		sceneManager.register(mapScene, "map");// 地图脚本
		GameCanvas.pushScreen(mapScene);
		ScriptContext nextScene = AssetLoader.loadScript("" + scene, this);
		if (nextScene != null)
		{
			nextScene.run("main");
		}
		// Clearing nameDialog lets main menu option 0 show it again; stage returns to STAGE_INIT.
		nameDialog = null;
		stage = STAGE_INIT;
	}

	/**
	 * Load script.
	 * 
	 * @param name
	 *            the name
	 * @param resp
	 *            the resp
	 * @return the script context
	 */
	public static ScriptContext loadScript(String name, CallApiListener resp)
	{
		// Returns null when loading throws, after logging the name, so callers must handle a null
		// result.
		ScriptContext result = null;
		try{
			result = sceneManager.load(name, resp);
		}catch(Exception e){
			Debug.log("载入脚本错误:" + name);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Called from a script context to invoke an API function of this object.
	 * 
	 * @param script
	 *        the context script under execution
	 * @param name
	 *        the name of the API function invoked
	 */
	public void callApi(ScriptContext script, String name){
		// Dispatches a script call by name. Each branch reads its arguments from the script in the
		// exact order the script supplies them, and a name that matches no branch does nothing.
		System.out.println("main callApi:" + name);
		if (name.equals("appendMission"))
		{
			// The first string read goes to the third parameter of addEntry and the second string
			// to the second; the numeric id is read last. updataMission reads the same way.
			String first = script.readString();
			String second = script.readString();
			GameScreen.addEntry(script.readInt(), second, first);
		}
		else if (name.equals("updataMission"))
		{
			String first = script.readString();
			String second = script.readString();
			GameScreen.updateEntry(script.readInt(), second, first);
		}
		else if (name.equals("delMission"))
		{
			GameScreen.removeEntryById(script.readInt());
		}
		else if (name.equals("setWordsColor"))
		{
			MessageBox.textColor = script.readInt();
			MessageBox.borderColor = script.readInt();
		}
		else if (name.equals("addMoney"))
		{
			// Adds to Fighter.nextId and caps it at 9999999, so 9999990 plus 20 stays at 9999999.
			int add = script.readInt();
			Fighter.nextId += add;
			if (Fighter.nextId > 9999999)
			{
				Fighter.nextId = 9999999;
			}
		}
		else if (name.equals("addMoneyStr"))
		{
			String addMoney = script.readString();
			// The string is trimmed and parsed with Integer.parseInt, which throws
			// NumberFormatException for non-numeric text; nothing here catches it.
			Fighter.nextId += Integer.parseInt(addMoney.trim());
			if (Fighter.nextId > 9999999)
			{
				Fighter.nextId = 9999999;
			}
		}
		else if (name.equals("getMoney"))
		{
			System.out.println(Fighter.nextId);
			script.returnInt(Fighter.nextId);
		}
		else if (name.equals("minusMoney"))
		{// sub
			int sub = script.readInt();
			// Subtracts and floors at zero, so 50 minus 80 gives 0.
			Fighter.nextId -= sub;
			if (Fighter.nextId < 0)
			{
				Fighter.nextId = 0;
			}
		}
		else if (name.equals("getMoneyNum"))
		{
			script.returnInt(Fighter.nextId);
		}
		else if (name.equals("setBuyPlay"))
		{
			// The value is stored as a byte, mirrored into settings[5] and saved at once.
			SmsNoteMenu.spareFlag = (byte) script.readInt();
			SmsNoteMenu.settings[5] = SmsNoteMenu.spareFlag;
			SaveManager.saveBuyRecord();
		}
		else if (name.equals("getBuyPlay"))
		{
			script.returnInt(SmsNoteMenu.spareFlag);
		}
		else if (name.equals("enterBattle"))
		{
			// Default battle: step 1, random enemy count, counter, escape and story allowed.
			// handleEvent 1601 pushes the battle, and the script stays unfinished until the
			// battle-end branch of 1201 finishes battleScript.
			BattleCanvas.battleStep = 1;
			BattleCanvas.randomEnemyCount = true;
			BattleCanvas.canCounter = true;
			BattleCanvas.canEscape = true;
			BattleCanvas.canStory = true;
			BattleCanvas.stageIndex = 0;
			handleEvent(1601, 0, 0, null);
			script.setFinished(false);
			battleScript = script;
		}
		else if (name.equals("enterSpecialBattleBy"))
		{
			// Reads a pair count, then each pair as type then id, filling from the last index
			// down, so with count 2 the first pair read lands at index 1. The special mode is read
			// next, then enterBattleBy reads the remaining arguments from the same script.
			short count = (short) script.readInt();
			if (battleScene == null)
			{
				battleScene = new BattleCanvas();
				battleScene.setListener(this);
			}
			battleScene.specialIds = new int[count];
			battleScene.specialTypes = new int[count];
			for (int i = count - 1; i >= 0; i--)
			{
				battleScene.specialTypes[i] = script.readInt();
				battleScene.specialIds[i] = script.readInt();
			}
			BattleCanvas.specialMode = (short) script.readInt();
			callApi(script, "enterBattleBy");
		}
		else if (name.equals("enterBattleBy"))
		{
			// Argument order: a flag; when it is true, offHP, offHPTarget and a script name; then
			// battleStep, a random-count flag where any non-zero is true, a stage number kept as
			// text, canCounter, canStory, a count and that many attack modes filled from the last
			// index down. Escape is always off here.
			boolean by = script.readBoolean();
			String poskey = null;
			if (by)
			{
				BattleCanvas.offHP = (short) script.readInt();
				BattleCanvas.offHPTarget = (short) script.readInt();
				poskey = script.readString();
			}
			BattleCanvas.battleStep = script.readInt();
			BattleCanvas.randomEnemyCount = script.readInt() != 0;
			BattleCanvas.stageId = String.valueOf(script.readInt());
			BattleCanvas.canCounter = script.readBoolean();
			BattleCanvas.canStory = script.readBoolean();
			BattleCanvas.canEscape = false;
			int count = script.readInt();
			BattleCanvas.stageIndex = 1;
			BattleCanvas.attackModes = null;
			BattleCanvas.attackModes = new int[count];
			for (int i = count - 1; i >= 0; i--)
			{
				BattleCanvas.attackModes[i] = script.readInt();
			}
			// The optional name read above is passed as content, so the 1601 branch loads it as
			// the battle script.
			handleEvent(1601, 0, 0, poskey);
			script.setFinished(false);
			battleScript = script;
		}
		else if (name.equals("isWin"))
		{
			script.returnBoolean(battleWon);
		}
		else if (name.equals("reLivePlayer"))
		{
			// teamOrder entries are {kind, index}, where kind 1 indexes MapScene.soldiers and kind
			// 0 MapScene.tanks. Each team soldier with dead3 set is revived and its sprite
			// reloaded from the actor tables.
			for (int i = 0; i < MapScene.teamOrder.length; i++)
			{
				if (MapScene.teamOrder[i][0] == 1)
				{
					EnemyData actor_1 = MapScene.soldiers[MapScene.teamOrder[i][1]];
					if (actor_1.dead3)
					{
						int idx = Actor.indexOfActorId(actor_1.getTimer());
						actor_1.revive();
						actor_1.setSprite(AssetLoader.loadCachedSprite(Actor.actorNames[idx], Actor.spriteNames[idx]));
						actor_1.setSprite(actor_1.getSprite());
					}
				}
			}
		}
		else if (name.equals("reLiveSinglePlayer"))
		{
			int actorID = script.readInt();
			// The read value indexes teamOrder directly; the soldier is revived and its sprite
			// reloaded only if dead3 is set.
			EnemyData actor_1 = MapScene.soldiers[MapScene.teamOrder[actorID][1]];
			if (actor_1.dead3)
			{
				int real_id = MapScene.teamOrder[actorID][1];
				actor_1.revive();
				actor_1.setSprite(AssetLoader.loadCachedSprite(Actor.actorNames[real_id], Actor.spriteNames[real_id]));
				actor_1.setSprite(actor_1.getSprite());
			}
		}
		else if(name.equals("killSoldier")){
			// Every team soldier whose timer equals the read id is routed and shown dead, not only
			// the first match.
			int soldierID = script.readInt();
			for(int i = 0;i<MapScene.teamOrder.length;++i){
				if(MapScene.teamOrder[i][0]==1){
					if(MapScene.soldiers[MapScene.teamOrder[i][1]].timer==soldierID){
						MapScene.soldiers[MapScene.teamOrder[i][1]].rout();
						MapScene.showSoldierDead(MapScene.teamOrder[i][1]);
					}
				}
			}
		}
		else if(name.equals("isDriveTK")){
			// Returns true as soon as any team entry has kind 0, false when none does.
			for(int i = 0;i<MapScene.teamOrder.length;++i){
				if(MapScene.teamOrder[i][0]==0){
					script.returnBoolean(true);
					return;
				}
			}
			script.returnBoolean(false);
		}
		else if (name.equals("repairAllTK"))
		{
			// A non-negative argument restores HP of the team's tanks only; a negative one
			// restores every tank in MapScene.tanks. detachTeam runs either way.
			int strSoldierId = script.readInt();
			if (strSoldierId >= 0)
			{
				for (int i = 0; i < MapScene.teamOrder.length; i++)
				{
					if (MapScene.teamOrder[i][0] == 0)
					{
						MapScene.tanks[MapScene.teamOrder[i][1]].restoreHp();
					}
				}
			}
			else
			{
				for (int i = 0; MapScene.tanks != null && i < MapScene.tanks.length; i++)
				{
					MapScene.tanks[i].restoreHp();
				}
			}
			MapScene.detachTeam();
		}
		else if (name.equals("operateHP"))
		{
			// Both values are always read. var 0 sets each team soldier's HP to num; any other var
			// fully heals team soldiers and the soldier a team tank links to through
			// getTargetIndex, where -1 means none.
			int var = script.readInt();
			int num = script.readInt();
			for (int i = 0; i < MapScene.teamOrder.length; i++)
			{
				if (MapScene.teamOrder[i][0] == 1)
				{
					if (var == 0)
					{
						MapScene.soldiers[MapScene.teamOrder[i][1]].setHp(num);
					}
					else
					{
						MapScene.soldiers[MapScene.teamOrder[i][1]].fullyHeal();
					}
				}
				else if (MapScene.teamOrder[i][0] == 0 && var != 0)
				{
					int soldierIdx = MapScene.tanks[MapScene.teamOrder[i][1]].getTargetIndex();
					if (soldierIdx != -1)
					{
						MapScene.soldiers[soldierIdx].fullyHeal();
					}
				}
			}
		}
		else if (name.equals("getCostMoney"))
		{
			// var 1 sums getHealableSoldiers over team soldiers and tank-linked soldiers; var 0
			// sums getMissingHpShare over team tanks; any other var returns 0.
			int var = script.readInt();
			int money = 0;
			for (int i = 0; i < MapScene.teamOrder.length; i++)
			{
				if (var == 1)
				{
					if (MapScene.teamOrder[i][0] == 1)
					{
						money += MapScene.soldiers[MapScene.teamOrder[i][1]].getHealableSoldiers();
					}
					else if (MapScene.teamOrder[i][0] == 0)
					{
						int soldierIndex = MapScene.tanks[MapScene.teamOrder[i][1]].getTargetIndex();
						if (soldierIndex != -1)
						{
							money += MapScene.soldiers[soldierIndex].getHealableSoldiers();
						}
					}
				}
				else if (var == 0)
				{
					if (MapScene.teamOrder[i][0] == 0)
					{
						money += MapScene.tanks[MapScene.teamOrder[i][1]].getMissingHpShare();
					}
				}
			}
			script.returnInt(money);
		}
		else if (name.equals("getState"))
		{
			// Delegates entirely, so it reads the same argument and returns the same sum as
			// getCostMoney.
			callApi(script, "getCostMoney");
		}
		else if (name.equals("getTeamDeadNum"))
		{
			// Counts tanks with dead2 and soldiers with dead3 in a byte; other kinds are skipped.
			byte deadAmount = 0;
			for (int i = 0; i < MapScene.teamOrder.length; i++)
			{
				switch (MapScene.teamOrder[i][0])
				{
					case 0:
					{
						if (MapScene.tanks[MapScene.teamOrder[i][1]].dead2)
							deadAmount++; // 已被销毁
						continue;
					}
					case 1:
					{
						if (MapScene.soldiers[MapScene.teamOrder[i][1]].dead3)
						{
							deadAmount++;
						}
						continue;
					}
				}
			}
			script.returnInt(deadAmount);
		}
		else if (name.equals("getTeamNum"))
		{
			// Every soldier entry counts whether alive or not; a tank counts only when it has no
			// dead2 and links to a soldier.
			byte liveAmount = 0;
			for (int i = 0; i < MapScene.teamOrder.length; i++)
			{
				switch (MapScene.teamOrder[i][0])
				{
					case 0:
					{
						if (!MapScene.tanks[MapScene.teamOrder[i][1]].dead2
							&& MapScene.tanks[MapScene.teamOrder[i][1]].getTargetIndex() != -1)
						{
							liveAmount++;
						}
						continue;
					}
					case 1:
					{
						liveAmount++;
						continue;
					}
				}
			}
			script.returnInt(liveAmount);
		}
		else if (name.equals("whiteScreen"))
		{
			GameCanvas.fadeActive = true;
			GameCanvas.fadeCounter = 0;
			// The fade restarts from zero with the read duration.
			GameCanvas.fadeDuration = (short) script.readInt();
		}
		else if (name.equals("bIsScreenVibrate"))
		{
			// Read order is x, duration, active flag, y; turning shaking off also resets its
			// counter.
			GameCanvas.shakeX = (short) script.readInt();
			GameCanvas.shakeDuration = (short) script.readInt();
			GameCanvas.shakeActive = script.readBoolean();
			GameCanvas.shakeY = (short) script.readInt();
			if (!GameCanvas.shakeActive)
			{
				GameCanvas.shakeCounter = 0;
			}
		}
		else if (name.equals("playMusic"))
		{
			String path = script.readString();
			// The track restarts only when a different path is asked for.
			if (!path.equals(ResourceCleaner.currentMusic))
			{// 当没有在放这首歌才放音乐
				ResourceCleaner.playMusic(path);
			}
		}
		else if (name.equals("stopMusic"))
		{// stopMusic
			ResourceCleaner.stopMusic();
		}
		else if (name.equals("wearEquipment"))
		{
			// Reads var, slot and template id. var 1 searches Fighter.buffs with isPlus true, var
			// 3 Fighter.debuffs with isPlus false, and other values return. The first entry whose
			// category equals var and whose kind equals the slot is copied into a new EquipData
			// and dispatched to the fighter found by template id.
			int var = script.readInt();
			/* 目标的slot，即目标装备的位置 */
			int slotId = script.readInt();
			int templateId = script.readInt();
			Equipment[] arrayeq = null;
			boolean isPlus = false;
			if (var == 1)
			{
				arrayeq = Fighter.buffs;
				isPlus = true;
			}
			else if (var == 3)
			{
				arrayeq = Fighter.debuffs;
				isPlus = false;
			}
			Fighter actor2 = findFighter(var, templateId);
			if (arrayeq == null || actor2 == null)
			{
				return;
			}
			for (int i = 0; i < arrayeq.length; i++)
			{
				if (arrayeq[i] == null || arrayeq[i].category != var)
				{
					continue;
				}
				EquipData eq = new EquipData();
				((EquipData) arrayeq[i]).copyTo(eq);
				if (eq.kind == slotId)
				{
					Fighter.dispatchEvent(eq, true, isPlus, actor2, -1);
					return;
				}
			}
		}
		else if (name.equals("uninstallEquipment"))
		{
			// Mode 0 reads slot, kind and template id and strips that slot from the fighter found
			// by findFighter. Mode 1 strips every team member with slot -1: tanks with isPlus
			// false, and soldiers, direct or linked from a tank, with isPlus true.
			int attack = script.readInt();
			boolean isPlus = false;
			switch (attack)
			{
				case 0:
				{
					/* 目标的slot，即目标装备的位置 */
					int slotId = script.readInt();
					int kind = script.readInt();
					int templateId = script.readInt();
					if (kind == 1)
					{
						isPlus = true;
					}
					else if (kind == 3)
					{
						isPlus = false;
					}
					Fighter actor2 = findFighter(kind, templateId);
					Fighter.dispatchEvent(null, true, isPlus, actor2, slotId);
				}
					break;
				case 1:
				{
					for (int i = 0; i < MapScene.teamOrder.length; i++)
					{
						switch (MapScene.teamOrder[i][0])
						{
							case 0:
							{
								Fighter.dispatchEvent(null, true, false, MapScene.tanks[MapScene.teamOrder[i][1]], -1);
								int soldierIndex = MapScene.tanks[MapScene.teamOrder[i][1]].getTargetIndex();
								if (soldierIndex != -1)
								{
									Fighter.dispatchEvent(null, true, true, MapScene.soldiers[soldierIndex], -1);
								}
								continue;
							}
							case 1:
							{
								Fighter.dispatchEvent(null, true, true, MapScene.soldiers[MapScene.teamOrder[i][1]], -1);
								continue;
							}
						}
					}
				}
					break;
			}
		}
		else if (name.equals("toEffect"))
		{
			// The mode is read into a local that shadows nothing of handleEvent. Mode 7 is ignored
			// while a black screen is active; otherwise the script waits, the map name timer is
			// cleared, and the black screen starts with both values set to the mode and 16000 as
			// the third, resuming the script in the 1501 branch.
			int eventId = script.readInt();
			if (BlackScreen.active != null && eventId == 7)
			{
				return;
			}
			effectScript = script;
			effectScript.setFinished(false);
			if (mapScene != null && mapScene.mapNameTimer > 0)
			{
				mapScene.mapNameTimer = 0;
			}
			BlackScreen.sourceMap = mapScene;
			GameCanvas.loadingVisible = false;
			showBlackScreen(eventId, eventId, 16000);
		}
		else if (name.equals("toBlack"))
		{
			BlackScreen.blackOut = script.readBoolean();
			BlackScreen.reset();
		}
		else if(name.equals("sendSms")){						
			// Both SMS calls do nothing when SMS is disabled; getSmsState then returns no value to
			// the script.
			if(AssetLoader.smsEnabled){
				String incidentCode = script.readString();
				String configCode = script.readString();
				noteScene.startSmsSend(incidentCode, configCode);
			}
		}
		else if(name.equals("getSmsState"))
		{
			if(AssetLoader.smsEnabled)
			{
				script.returnInt(noteScene.getSendState());
			}
		}
		else if(name.equals("toSelect"))
		{
			// The script waits on a non-cancelable type 0 choice; the 1401 branch stores the index
			// and resumes it, and getSelect then returns that index.
			selectScript = script;
			selectScript.setFinished(false);
			showChoice(script.readString(), false, 0);
		}
		else if (name.equals("getSelect"))
		{
			System.out.println("selectIndex =" + selectIndex);
			script.returnInt(selectIndex);
		}
		else if (name.equals("adviceAt"))
		{
			// Reads an int, the text, then another int; the two ints become the message animation
			// delay and alignment in showMessageAt, and the 1301 branch resumes the script.
			pendingScript = script;
			pendingScript.setFinished(false);
			int x = script.readInt();
			String advice = script.readString();
			int y = script.readInt();
			showMessageAt(x, y, advice);
		}
		else if (name.equals("return"))
		{
			if (mapScene != null)
			{
				mapScene.restoreMode();
			}
		}
		else if (name.equals("showMap"))
		{
			showMapScene();
		}
		else if (name.equals("saveRMS"))
		{
			int ktb = script.readInt();
			MapScene.saveGame((String[][]) null, ktb);
		}
		else if (name.equals("clearScript"))
		{
			// Passing the calling script keeps its own cache slots loaded while all others are
			// cleared.
			clearScriptCache(script);
		}
		else if (name.equals("setBlowArea"))
		{
			// Read order is start x, end x, start y, end y, then the map name, before the sprite
			// is loaded with these values.
			mapScene.startX = (short) script.readInt();
			mapScene.endX = (short) script.readInt();
			mapScene.startY = (short) script.readInt();
			mapScene.endY = (short) script.readInt();
			mapScene.triggerMap = script.readString();
			mapScene.loadBzSprite();
		}
		else if(name.equals("addChip")){
			// The chip is applied whether or not a message is shown; with showMsg the script waits
			// on a message box with the money effect on, delay 60 and alignment 0.
			boolean showMsg = script.readBoolean();
			short chip = (short) script.readInt();
			String msg = null;
			Fonts chipSkill = new Fonts(chip);
			chipSkill.applyChip();
			if(showMsg){
				pendingScript = script;
				pendingScript.setFinished(false);
				MessageBox.showMoneyEffect = true;
				msg = "\u83b7\u5f97\uff1a<yellow>" + chipSkill.name
					+ "<yellow>,\u5df2\u81ea\u52a8\u88c5\u5907\u5728\u60a8\u8eab\u4e0a.\u53ef\u901a\u8fc7\u8c03\u7528\u7cfb\u7edf\u83dc\u5355\u67e5\u770b\u8be5\u82af\u7247\u529f\u80fd";
				getInstance().showMessageAt(60, 0, msg);
			}
			msg = null;
		}
		else if (name.equals("toGameMenu"))
		{
			// The top screen is removed first, then handleEvent 1002 clears the rest and shows the
			// main menu at entry 0.
			GameCanvas.removeScreen(GameCanvas.topScreen());
			handleEvent(1002, 0, 0, null);
		}
		else if (name.equals("getModel"))
		{
			// getModel and getChannel return fixed values, 20 and 1.
			script.returnInt(20);
		}
		else if (name.equals("getChannel"))
		{
			script.returnInt(1);
		}
	}

	/**
	 * Finds the soldier (var 1) or tank (var 3) with the given template id.
	 * 
	 * @param var
	 *            the variable
	 * @param templateId
	 *            the template id
	 * @return the fighter
	 */
	private  Fighter findFighter(int var, int templateId)
	{
		// Returns the first soldier (var 1) or tank (var 3) whose timer equals templateId; null
		// when the array is null, nothing matches or var is anything else.
		Fighter actor2 = null;
		if (var == 1)
		{
			for (int i = 0; MapScene.soldiers != null && i < MapScene.soldiers.length; i++)
			{
				if (MapScene.soldiers[i].timer == templateId)
				{
					actor2 = MapScene.soldiers[i];
					break;
				}
			}
		}
		else if (var == 3)
		{
			for (int i = 0; MapScene.tanks != null && i < MapScene.tanks.length; i++)
			{
				if (MapScene.tanks[i].timer == templateId)
				{
					actor2 = MapScene.tanks[i];
					break;
				}
			}
		}
		return actor2;
	}

	/**
	 * Always empties the temp entries. A null script clears every slot of both caches; otherwise
	 * only the script's own slot and scene slot stay loaded, so with 5 slots and slot 2, slots 0,
	 * 1, 3 and 4 are cleared.
	 */
	public static void clearScriptCache(ScriptContext script)
	{
		TempStore.entries.removeAllElements();
		if (script == null)
		{
			int length = SceneManager.scripts.length;
			for (int i = 0; i < length; i++)
			{
				SceneManager.scriptLoaded[i] = false;
				SceneManager.scripts[i] = null;
			}
			length = SceneManager.sceneScripts.length;
			for (int i = 0; i < length; i++)
			{
				SceneManager.sceneLoaded[i] = false;
				SceneManager.sceneScripts[i] = null;
			}
		}
		else
		{
			int length = SceneManager.scripts.length;
			for (int i = 0; i < length; i++)
			{
				if (script.getSlot() != i)
				{
					SceneManager.scriptLoaded[i] = false;
					SceneManager.scripts[i] = null;
				}
			}
			length = SceneManager.sceneScripts.length;
			for (int i = 0; i < length; i++)
			{
				if (script.getSceneSlot() != i)
				{
					SceneManager.sceneLoaded[i] = false;
					SceneManager.sceneScripts[i] = null;
				}
			}
		}
	}

	/**
	 * Add a available script.
	 * 
	 * @param script
	 *            the script
	 */
	public static void addScript(ScriptContext script)
	{
		// The temp entries are emptied even when the script is null.
		TempStore.entries.removeAllElements();
		if (script == null)
		{
			return;
		}
		SceneManager.add(script);
	}

	/**
	 * Remove a script.
	 * 
	 * @param script
	 *            the script
	 */
	public static void removeScript(ScriptContext script)
	{
		if (script == null)
		{
			return;
		}
		SceneManager.removeScript(script);
	}
	
	/**
	 * Runs the loading step for the current stageStep, then advances to the next step.
	 * 
	 * @param slot
	 *            the save slot
	 */
	public static void advanceStage(int slot) {
		// Meant to be called repeatedly with the same slot: step 0 tears down the old game when a
		// game screen exists, 4 builds a new map scene, 6 resets the black screen, 8 links the
		// team, and 12 loads the save and resumes play. Other steps only advance the counter, and
		// after step 12 nothing is left to do.
		switch (stageStep) {
		case 0:
			//开始之前清空游戏数据
			if (gameScreen==null) {
				break;
			}
			GameCanvas.removeScreen(gameScreen);
			sceneManager.remove("map");
			MapScene.clearAll();
			break;
		case 4:
			mapScene = null;
			mapScene = new MapScene();
			sceneManager.register(mapScene, "map");// 地图脚本
			break;
		case 6:
			BlackScreen.reset();
			break;
		case 8:
			BeginMidlet.mapScene.linkTeamPos();
			BeginMidlet.mapScene.linkTeam();
			break;
		case 12:
			SaveManager sm = new SaveManager();
			// The save name is "game" followed by the slot, so slot 2 loads "game2"; chip data,
			// buy record and play time are then read for the same slot.
			sm.loadGame("game"+slot);
			//请求装备芯片信息
			SaveManager.loadChip(slot);
			//请求购买记录
			SaveManager.loadBuyRecord();
			GameCanvas.loadedTime = SaveManager.loadTime((byte) slot);
			mapScene.visible = true;
			mapScene.needsUpdate = true;
			mapScene.needsTick = true;
			BaseScreen.stage = 1;
			gameScreen.inChipMenu=true;
			// This expression is always true, so inChipMenu always ends false after being set true
			// above.
			boolean buyMode =  (true && true);
			if (buyMode)
			{
				gameScreen.inChipMenu = false;
			}
			if (mainMenu!=null) {
				mainMenu.dispose();
				mainMenu = null;
			}
			
			MapScene.shieldEnabled = true;
			EnemyNpc.enabled = true;
			// frameCount is zeroed before the countdown start is taken from it, so the countdown
			// starts at frame 0.
			GameCanvas.frameCount = 0;
			GameCanvas.getInstance().countdownStart = GameCanvas.frameCount;
			break;
		}
		stageStep++;
	}
	
	private void initHook(){
	}
}
