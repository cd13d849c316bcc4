/*
 * Runs the in-game menu system: a nine-entry main menu whose entries lead to boarding, status,
 * equipment, items, upgrade, chips, tasks, settings and exit screens, plus a member picker, an
 * equipment candidate list and a shop. update() reads KeyInput and dispatches on the shared
 * screenState to a handle*Input method, and paint() dispatches on the same value to draw* methods,
 * then layers the drop-amount, upgrade-confirm and message overlays on top. Moving between screens
 * goes through pushScreen and popScreen over the small screenStack. Cursor, tab and dialog fields
 * such as cursorRow, scrollPos, codeIndex, menuCodes, choiceIndex and menuOpen are reused by
 * several screens and must be reset by each entry path before that screen is drawn. loadResources
 * must run before init, because init positions menuSprite, and the static task entry list is kept
 * by addEntry, updateEntry and the remove methods.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The listener and stage fields used below come from BaseScreen; listener.handleEvent is how this
 * screen hands control back, for example event 1201 when the menu closes and 1002 on exit.
 */
public class GameScreen extends BaseScreen {

	// 按键掩码：16896 下，8200 上，32800 左，65664 右，393280 确定，524288 返回

	public static boolean sfxEnabled = true;

	// 弹出选择框的选项文字
	public static final String[] actionLabels = new String[] { "确定", "取消", "使用", "丢弃" };

	/**
	 * Only the length of this array is used: nine entries, so menuFocus cycles through 0..8 and
	 * menuFocus + 1 picks both the sprite action and the case 1..9 in handleMainMenuInput.
	 */
	private final String[] menuItems = { "乘降", "状态", "装备", "道具", "改造", "芯片", "任务", "设置", "退出" };

	/**
	 * Stat identifiers passed to currentUnit.getBonus and drawn as frames of font image 3; the
	 * length (five) fixes the row count of slotTable.
	 */
	private short[] menuIndexes = { 0, 1, 2, 3, 4 };

	// 顶部页签的图标编号
	private byte[] menuCodes;

	/**
	 * Font-frame codes for the status screen's left-hand buttons; subIndex indexes it. It holds
	 * one code while a soldier is shown and three while a tank is shown.
	 */
	private byte[] itemCodes;

	/**
	 * Rows of {stat id, bonus} built by updateSlotTable and drawn by drawStatValues; allocated
	 * once and then refilled in place.
	 */
	private short[][] slotTable;

	// 当前界面状态，其他类也会读取
	public static byte screenState;

	/**
	 * Set to 1 by init and to -1 when back is pressed on the main menu; while it is negative, tick
	 * waits for the closing animation to reach its last frame and then pops out of the menu.
	 */
	private byte titleState;

	/**
	 * Screen state that the member picker (state 10) pushes once a member is chosen: 2 for status,
	 * 3 for equipment, 5 for upgrade. enterScreen also stores its argument here.
	 */
	private byte mapType;

	private byte menuFocus;

	/**
	 * Row selected in boardingNames; row 0 is always the whole-team entry.
	 */
	private byte boardingIndex;

	/**
	 * Row selected in the member picker. drawPortrait also uses it as the index into heroImages,
	 * which holds three portraits.
	 */
	private byte mapIndex;

	/**
	 * Selected status button; passed as the first argument of getBonus so the stat table follows
	 * the button.
	 */
	private byte subIndex;

	/**
	 * Index of the current tab inside menuCodes; drawTabHeader shows menuCodes[codeIndex] in the
	 * centre and the neighbouring codes on either side.
	 */
	private byte codeIndex;

	/**
	 * Cursor row inside the visible window, so the selected slot is cursorRow + scrollPos. On the
	 * chip screen it is the column of the focused chip instead.
	 */
	private byte cursorRow;

	/**
	 * First visible slot row in the equipment and upgrade lists; on the chip screen it is the
	 * focused row of the chip grid.
	 */
	private byte scrollPos;

	/**
	 * Slot rows shown at once: the main menu sets 3 for the equipment screen and 4 for the upgrade
	 * screen.
	 */
	private byte visibleRows = 3;

	private String[] subMenuLabels;

	/**
	 * Selected sub-menu action: 0 change, 1 unequip; handleUpgradeInput sets 2 directly to open
	 * the upgrade level dialog through applyEquipSubMenu.
	 */
	private byte subCursor;

	private boolean subMenuOpen;

	/**
	 * Candidate equipment for the selected slot, grown one element at a time by addCandidate;
	 * stays null when nothing matches.
	 */
	private EquipData[] itemList;

	/**
	 * Cursor row inside the visible candidate window; the highlighted candidate is
	 * itemList[listCursor + listOffset].
	 */
	private byte listCursor;

	private byte listOffset;

	private final short panelHalfW;

	private final short panelHeight;

	/**
	 * Item currently fitted in the selected slot; its stats form the left side of the comparison
	 * drawn by drawCompareStats.
	 */
	private EquipData focusUnit;

	/**
	 * Text values of focusUnit's stats. collectEquipCandidates nulls this so updateFocusAttributes
	 * fills it once per candidate list rather than on every move.
	 */
	private String[] focusValues;

	/**
	 * Text values of the highlighted candidate, rebuilt on every cursor move.
	 */
	private String[] focusAttrs;

	/**
	 * Font image index for each comparison row; every table set in updateFocusAttributes uses font
	 * image 3.
	 */
	private int[] focusInts;

	/**
	 * Frame inside the font image for each comparison row; a row whose frame is 7 is drawn as a
	 * dot bar instead of a number.
	 */
	private int[] focusPositions;

	/**
	 * Count of team members that can be picked (soldiers, plus tanks that have a pilot),
	 * recomputed every tick while state 10 is active and used to bound mapIndex.
	 */
	private byte sellableCount;

	/**
	 * Unit shown on the status, equipment and upgrade screens. It holds an EnemyData from
	 * MapScene.soldiers while playerMode is true and a Player from MapScene.tanks while it is
	 * false, and the casts throughout the class rely on that pairing.
	 */
	private Fighter currentUnit;

	/**
	 * Parts of currentUnit as returned by getParts; the index is the slot, so soldiers use 0..2
	 * and tanks 0..3.
	 */
	private EquipData[] unitItems;

	/**
	 * Values shown by drawStatPanel, parallel to iconIds and iconTypes; null when the selected
	 * slot is empty.
	 */
	private int[] statValues;

	/**
	 * Frame ids shared by the stat panel and the upgrade dialog; updateStatValues and
	 * prepareUpgradeStats each rebuild it, so whichever ran last decides what is shown.
	 */
	private int[] iconIds;

	private int[] iconTypes;

	/**
	 * Rows of the boarding menu built by buildBoardingMenu: the whole-team row, an optional detach
	 * row, then one name per member that can board.
	 */
	private String[] boardingNames;

	/**
	 * While true, drawTabHeader repaints the full background and side tabs and then clears it;
	 * requestRedraw only sets this flag.
	 */
	public boolean needsRedraw;

	/**
	 * While true, tick makes the map scene visible; the next paint clears the flag and hides it
	 * again.
	 */
	public boolean repaintRequested;

	/**
	 * Set when a sub-screen is left by back; state 10 then paints the main menu once beneath the
	 * member picker and tick keeps requesting a repaint until that happens.
	 */
	public boolean returnToMenu;

	private boolean closed;

	private boolean showLeftSoftKey;

	private boolean showRightSoftKey;

	// 界面返回栈
	public static byte[] screenStack;

	public static byte stackTop;

	/**
	 * True while a soldier is shown and false while a tank is shown; it chooses between the buffs
	 * and debuffs inventories and between the two slot layouts.
	 */
	private boolean playerMode;

	/**
	 * Tab 9 of the item screen: buffs with category 0 whose kind is not 5; typeACounts holds the
	 * matching stack sizes.
	 */
	private Equipment[] typeAItems;

	private byte[] typeACounts;

	/**
	 * Tab 10: debuffs with category 2.
	 */
	private Equipment[] typeBItems;

	private byte[] typeBCounts;

	/**
	 * Tab 3: buffs with category 1.
	 */
	private Equipment[] typeCItems;

	private byte[] typeCCounts;

	/**
	 * Tab 2: debuffs with category 3.
	 */
	private Equipment[] typeDItems;

	private byte[] typeDCounts;

	/**
	 * Tab 4: buffs with category 0 and kind 5, the items that applyItemAction refuses to drop.
	 */
	private Equipment[] typeEItems;

	private byte[] typeECounts;

	/**
	 * List shown by the current tab; drawItemScreen assigns it on every paint, so the item
	 * handlers act on whatever tab was last drawn. In sell mode curCounts is rebuilt by
	 * buildSellList instead.
	 */
	Equipment[] curItems;

	byte[] curCounts;

	int curCount;

	// 道具说明中的替换标记
	String[] tagLabels;

	/**
	 * Rows per page of whichever list is open; resetItemList, collectEquipCandidates and openShop
	 * each recompute it from their own panel height.
	 */
	private short pageSize;

	private final short listHeight;

	/**
	 * Height of one item row, the small font height plus 6, so Fonts.smallFont must exist before
	 * construction.
	 */
	private final short rowHeight;

	private int itemScroll;

	private int itemCursor;

	/**
	 * True while the use/drop choice dialog of the item screen is open.
	 */
	private boolean inSubSelect;

	/**
	 * Selection in the two-option dialogs; up and down both toggle it between 0 and 1.
	 */
	private byte choiceIndex;

	/**
	 * True while the use-target list is open; paint clears it when a message times out.
	 */
	private boolean inUseMenu;

	/**
	 * First line shown by drawAutoScrollText; reset to 0 whenever the selection changes so a new
	 * description starts at its top.
	 */
	private short scrollX;

	/**
	 * Paint calls since the description last scrolled; one line is advanced after more than 50.
	 */
	private short scrollTicks;

	/**
	 * False for equipment (category 1 or 3), which cannot be used from the item screen but can
	 * still be dropped.
	 */
	private boolean canUseItem;

	private int useCursor;

	/**
	 * Living tanks that an ammo or armour item can target, rebuilt by applyItemAction for each
	 * use.
	 */
	private Player[] teamPlayers;

	/**
	 * Team soldiers that a soldier item can target, rebuilt by applyItemAction for each use.
	 */
	private EnemyData[] teamEnemies;

	private Consumable selectedItem;

	/**
	 * Stack size of the selected item at the moment of use; when it is 1 or less the row
	 * disappears and the cursor moves up.
	 */
	private int useCount;

	/**
	 * Only mode 0, removing items, is handled by dropItems.
	 */
	private int dropMode;

	/**
	 * Number of leading tanks in teamPlayers whose first part is present; it bounds the cursor for
	 * main-gun ammo items.
	 */
	private short cannonCount;

	private String messageText;

	private boolean messageVisible;

	/**
	 * Paint calls while the current message has been visible; input may dismiss it after 5, and
	 * paint dismisses it after 15.
	 */
	private int messageTimer;

	private int dropIndex;

	private boolean inDropMenu;

	/**
	 * Number of items chosen in the drop-amount box; cycles between 1 and the stack size.
	 */
	private int amountValue;

	/**
	 * Generic confirm flag reused by the shop, the item drop confirmation and the save/load
	 * dialogs; each screen's handler tests it first.
	 */
	private boolean menuOpen;

	/**
	 * True while the upgrade level dialog is shown over the upgrade screen.
	 */
	private boolean inUpgradeSelect;

	/**
	 * True while the yes/no prompt for an upgrade is shown; the level dialog ignores other keys
	 * meanwhile.
	 */
	private boolean confirmUpgrade;

	private boolean confirmYes;

	// 改造目标等级
	private byte upgradeLevel;

	/**
	 * Values of the chosen target level per stat row; the last element instead accumulates the
	 * total cost of every level step.
	 */
	private int[] upgradeCost;

	/**
	 * Current values per stat row, drawn to the left of the arrows in the upgrade dialog.
	 */
	private int[] upgradeValue;

	/**
	 * Three save slots of two strings each; [i][0] being null marks an empty slot and [i][1] is
	 * the text shown for a filled one.
	 */
	private String[][] saveSlots;

	/**
	 * Selected save slot (0..2) or volume option (0..3), depending on the settings tab.
	 */
	private int slotIndex;

	private String[] volumeLabels;

	public static String helpText = "";

	/**
	 * Lines that fit in the text box, as returned by parseText; scrollTotal is the full line count
	 * and scrollPos2 the first line drawn.
	 */
	public short scrollMax;

	public short scrollTotal;

	public short scrollPos2;

	RichText scrollText;

	short textWidth;

	short textHeight;

	/**
	 * Selected row inside the visible task window; the task in focus is at pageStart + focusIndex.
	 */
	public static short focusIndex;

	public static short pageStart;

	public static String[] entryNames;

	public static String[] entryValues;

	public static int[] entryIds;

	/**
	 * Number of task entries; the task list scrolls only when it exceeds visibleCount.
	 */
	public static short entryCount = 0;

	public static short visibleCount;

	RichText textBox2;

	private boolean inDetail;

	/**
	 * Rows of the shop: goods for sale in buy mode, or the player's sellable items in sell mode.
	 */
	private Equipment[] listItems;

	/**
	 * 0 while buying, 1 while selling; it decides what left/right, confirm and the price line do.
	 */
	private byte sellMode;

	// 物品数量
	private int itemAmount;

	/**
	 * Cursor row inside the visible shop page; the selected item is listItems[listRow + listPage],
	 * and listPage moves one row at a time.
	 */
	private int listRow;

	private int listPage;

	private short listAreaH;

	private short listPanelW;

	/**
	 * Columns of the chip grid, set to 4 when the chip screen opens; a chip's index is row *
	 * columnCount + column.
	 */
	private byte columnCount;

	public static int colorBlack = 795663;

	public static int colorDialogTint = 1460501;

	public static int colorHighlight = 12737547;

	private int colorDark;

	private int colorPanel;

	private int colorFrame;

	private int colorBtn;

	private int colorSel;

	/**
	 * Scratch colour written before each text draw; it carries no state between frames.
	 */
	private int colorText;

	public static Image frameImage;

	public static Image statusImage;

	public static Image sayImage;

	public static AnimatedSprite menuSprite;

	public static Image[] heroImages;

	public static Image backPanelImage;

	public static Image blockImage;

	public static Image dialogFrameImage;

	public static Image contentBlockImage;

	public static Image hpImage;

	public static Image spImage;

	public static Image numberImage;

	public static Image smallNumberImage;

	public static Image dotBarImage;

	// 按钮
	public static Image buttonImage;

	public static Image buttonFocusImage;

	public static Image soundImage;

	public static Image[] arrowImages;

	public static Image overlayImage;

	public static Image changeImage;

	public static Image tileImage;

	// 芯片
	public static Image chipGroundImage;

	public static AnimatedSprite focusSprite;

	public static AnimatedSprite moneySprite;

	/**
	 * Font strips addressed by index 1..4; slot 0 is never loaded, and getFontFrameHeight knows
	 * how many frames each strip holds.
	 */
	public static Image[] fontImages;

	RichText menuText;

	public boolean inChipMenu;

	public byte chipSubMode;

	public int animTick;

	private final short screenW;

	private final short screenH;

	private final short cellPad;

	/**
	 * Top-left of the 176x208 layout centred on the canvas; for a 240x320 canvas it is (32, 56).
	 */
	short originX;

	short originY;

	/**
	 * Horizontal offset shared by every marquee, so only one scrolling label should be on screen
	 * at a time; resetTextScroll puts it back to 0.
	 */
	public static short textScrollX;

	public GameScreen() {
		panelHalfW = 72;
		panelHeight = 144;
		sellableCount = 0;
		returnToMenu = false;
		showLeftSoftKey = true;
		showRightSoftKey = true;
		curItems = null;
		curCounts = null;
		curCount = 0;
		tagLabels = new String[] { "<a>", "<b>", "<c>", "<d>", "<e>" };
		listHeight = 84;
		rowHeight = (short) (Fonts.smallFont.getHeight() + 6);
		cannonCount = 0;
		messageText = "";
		messageTimer = 0;
		amountValue = 1;
		confirmUpgrade = false;
		confirmYes = true;
		volumeLabels = new String[] { "大", "中", "小", "关" };
		textWidth = 140;
		textHeight = 135;
		itemAmount = 1;
		listAreaH = 75;
		listPanelW = 162;
		colorDark = 2243601;
		colorPanel = 3101973;
		colorFrame = 2894892;
		colorBtn = 3691797;
		colorSel = 5538830;
		colorText = 0;
		inChipMenu = false;
		screenW = 176;
		screenH = 208;
		cellPad = 4;
		// Shifting right by one halves the spare width, so any canvas larger than 176x208 gets
		// equal margins on both sides.
		originX = (short) (GameCanvas.screenWidth - 176 >> 1);
		originY = (short) (GameCanvas.screenHeight - 208 >> 1);
	}

	/**
	 * Resets the menu to its opening state: main menu at state 0, empty stack and cleared
	 * overlays. menuSprite must already be loaded by loadResources.
	 */
	public void init() {
		titleState = 1;
		screenState = 0;
		stackTop = -1;
		screenStack = new byte[10];
		// The sprite starts at the bottom edge of the canvas and action 0 plays its opening
		// animation; handleMainMenuInput ignores keys until the last frame.
		menuSprite.setPosition(0, GameCanvas.screenHeight);
		menuSprite.setAction(0);
		menuFocus = 0;
		boardingIndex = 0;
		itemCursor = 0;
		cursorRow = 0;
		messageVisible = false;
		inDropMenu = false;
		needsRedraw = true;
		repaintRequested = true;
		subMenuOpen = false;
		animTick = 0;
		// Save slot names are read only the first time; later changes arrive through setSaveSlot.
		if (saveSlots == null) {
			saveSlots = new String[3][2];
			for (int i = 0; i < saveSlots.length; i++) {
				saveSlots[i] = SaveManager.loadNames(i);
			}
		}
	}

	/**
	 * Each asset field is passed back into its loader together with its path; fonts start at index
	 * 1 because getFontFrameHeight and drawFontFrame use indices 1 to 4 only.
	 */
	public static void loadResources() {
		if (fontImages == null) {
			fontImages = new Image[5];
		}
		for (int i = 1; i < fontImages.length; i++) {
			fontImages[i] = AssetLoader.loadImage(fontImages[i], "/ui/font" + i + ".png");
		}
		backPanelImage = AssetLoader.loadImage(backPanelImage, "/ui/backKuang.png");
		blockImage = AssetLoader.loadImage(blockImage, "/ui/mainBlock.png");
		menuSprite = AssetLoader.getOrCreateSprite(menuSprite, "/ui/zhucaidan.sprite", "/ui/zhucaidan.png");
		moneySprite = AssetLoader.getOrCreateSprite(moneySprite, "/ui/money.sprite", "/ui/money.png");
		dialogFrameImage = AssetLoader.loadImage(dialogFrameImage, "/ui/cueFrame.png");
		frameImage = AssetLoader.loadImage(frameImage, "/ui/yellowB.png");
		contentBlockImage = AssetLoader.loadImage(contentBlockImage, "/ui/contentBlock.png");
		hpImage = AssetLoader.loadImage(hpImage, "/ui/HP.png");
		spImage = AssetLoader.loadImage(spImage, "/ui/SP.png");
		numberImage = AssetLoader.loadImage(numberImage, "/ui/num.png");
		smallNumberImage = AssetLoader.loadImage(smallNumberImage, "/ui/num1.png");
		buttonImage = AssetLoader.loadImage(buttonImage, "/ui/button.png");
		buttonFocusImage = AssetLoader.loadImage(buttonFocusImage, "/ui/buttonFocus.png");
		overlayImage = AssetLoader.loadImage(overlayImage, "/ui/selorback.png");
		dotBarImage = AssetLoader.loadImage(dotBarImage, "/ui/danqun.png");
		if (arrowImages == null) {
			arrowImages = new Image[4];
		}
		for (int i = 0; i < arrowImages.length; i++) {
			arrowImages[i] = AssetLoader.loadImage(arrowImages[i], "/ui/arrow" + i + ".png");
		}
		soundImage = AssetLoader.loadImage(soundImage, "/ui/sound.png");
		changeImage = AssetLoader.loadImage(changeImage, "/ui/change.png");
		tileImage = AssetLoader.loadImage(tileImage, "/ui/tile.png");
		statusImage = AssetLoader.loadImage(statusImage, "/ui/status.png");
		sayImage = AssetLoader.loadImage(sayImage, "/ui/say.png");
		chipGroundImage = AssetLoader.loadImage(chipGroundImage, "/ui/chipGround.png");
		focusSprite = AssetLoader.getOrCreateSprite(focusSprite, "/ui/focus.sprite", "/ui/focus.png");
		if (heroImages == null) {
			heroImages = new Image[3];
		}
		for (int i = 0; i < heroImages.length; i++) {
			heroImages[i] = AssetLoader.loadImage(heroImages[i], "/battle/ui/zhujue" + i + ".png");
		}
	}

	/**
	 * Called for input each frame. A visible message or the drop-amount box takes every key before
	 * the screen handler, so at most one input layer acts per call.
	 */
	public void update() {
		// Returns without doing anything when KeyInput.keyState is 0 or 1, so the handlers below
		// only see the other states.
		if (KeyInput.keyState == 0 || KeyInput.keyState == 1) {
			return;
		}
		if (messageVisible) {
			// A key press dismisses a message only after more than five paints, and the
			// not-enough-money message is never dismissed here; it waits for paint's own timeout
			// after 15 paints.
			if (messageTimer > 5 && !messageText.equals("金钱不够")) {
				messageVisible = false;
				inUseMenu = false;
				messageTimer = 0;
				requestRedraw();
				// Zeroing keyState makes the dismissing key do nothing else.
				KeyInput.keyState = 0;
			}
			return;
		}
		if (inDropMenu) {
			handleDropAmountInput();
			return;
		}
		switch (screenState) {
		case 0:
			handleMainMenuInput();
			break;
		case 1:
			handleBoardingInput();
			break;
		case 2:
			handleStatusInput();
			break;
		case 3:
			handleEquipInput();
			break;
		case 4:
			// In the item screen the drop confirmation dialog takes priority over list navigation.
			if (menuOpen) {
				handleDropConfirm();
				return;
			}
			handleItemInput();
			break;
		case 5:
			handleUpgradeInput();
			break;
		case 6:
			handleChipInput();
			break;
		case 7:
			handleTaskInput();
			break;
		case 8:
			handleSettingsInput();
			break;
		case 9:
			handleExitConfirm();
			break;
		case 10:
			handleMemberSelectInput();
			break;
		case 11:
			handleCandidateInput();
			break;
		case 12:
			handleShopInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Up and down move scrollPos across grid rows and left and right move cursorRow across
	 * columns, so the focused chip is scrollPos * columnCount + cursorRow.
	 */
	private void handleChipInput() {
		// Resetting scrollX restarts the chip description from its first line on any key.
		scrollX = 0;
		if (KeyInput.isPressed(16896)) {
			// With 20 chips and 4 columns the last row is 20 / 4 - 1 = 4.
			if (scrollPos < Fonts.chipCosts.length / columnCount - 1) {
				scrollPos++;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (scrollPos > 0) {
				scrollPos--;
			}
		} else if (KeyInput.isPressed(32800)) {
			if (cursorRow > 0) {
				cursorRow--;
			}
		} else if (KeyInput.isPressed(65664)) {
			if (cursorRow < columnCount - 1) {
				cursorRow++;
			}
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		}
	}

	private void handleShopInput() {
		if (menuOpen) {
			handleShopConfirm();
			return;
		}
		// Down first moves the cursor inside the page and then slides the page by one row. With 10
		// items and pageSize 4, listRow goes 0..3 and then listPage goes 0..6, which puts item 9
		// on the last row.
		if (KeyInput.isPressed(16896)) {
			// Every row change resets the quantity so an old amount is never applied to a
			// different item.
			itemAmount = 1;
			if (listItems.length <= pageSize && listPage == 0) {
				if (listRow < listItems.length - 1) {
					listRow++;
				}
			} else if (listRow + listPage < listItems.length - 1 && listRow < pageSize - 1) {
				listRow++;
			} else if (listPage < listItems.length - pageSize) {
				listPage++;
			}
			resetTextScroll();
			requestRedraw();
		} else if (KeyInput.isPressed(8200)) {
			itemAmount = 1;
			if (listRow > 0) {
				listRow--;
			} else if (listPage > 0) {
				listPage--;
			}
			resetTextScroll();
			requestRedraw();
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		} else if (KeyInput.isPressed(393280)) {
			if (listItems != null && listItems.length != 0) {
				menuOpen = true;
			}
		} else if (KeyInput.isPressed(32800)) {
			// Left lowers the quantity in buy mode; in sell mode it raises itemAmount, which
			// lowers the number sold by one, stopping when only one would be sold.
			switch (sellMode) {
			case 0:
				if (itemAmount > 1) {
					itemAmount--;
				}
				break;
			case 1:
				if (listItems != null && listItems.length != 0 && listItems[listRow + listPage].sellPrice != 0) {
					// With a stack of 5 and itemAmount 1 the sale is 5; pressing left moves
					// itemAmount up to 5, which sells 1.
					if (curCounts[listRow + listPage] - itemAmount + 1 >= 2) {
						itemAmount++;
						break;
					}
					if (curCounts[listRow + listPage] - itemAmount + 1 < 1) {
						itemAmount = curCounts[listRow + listPage];
					}
				}
				break;
			default:
				break;
			}
			requestRedraw();
		} else if (KeyInput.isPressed(65664)) {
			// Right raises the buy quantity up to 9; in sell mode it lowers itemAmount back toward
			// 1, which raises the number sold up to the whole stack.
			switch (sellMode) {
			case 0:
				if (itemAmount < 9) {
					itemAmount++;
				}
				break;
			case 1:
				if (listItems != null && listItems.length != 0 && listItems[listRow + listPage].sellPrice != 0) {
					if (itemAmount <= curCounts[listRow + listPage] + 1 && itemAmount > 1) {
						itemAmount--;
						break;
					}
					if (itemAmount <= 1) {
						itemAmount = 1;
					}
				}
				break;
			default:
				break;
			}
			requestRedraw();
		} else {
			// Any other key is discarded so it cannot linger into the next frame.
			KeyInput.clearKeys();
		}
	}

	private void handleShopConfirm() {
		// Up and down toggle between confirm (0) and cancel (1).
		if (KeyInput.isPressed(16896) || KeyInput.isPressed(8200)) {
			choiceIndex = (choiceIndex == 0 ? (byte) 1 : (byte) 0);
		} else if (KeyInput.isPressed(393280)) {
			switch (choiceIndex) {
			case 0:
				if (sellMode == 0) {
					buyItem();
				} else if (sellMode == 1) {
					sellItem();
				}
				break;
			case 1:
				menuOpen = false;
				choiceIndex = 0;
				break;
			default:
				break;
			}
			requestRedraw();
		} else if (KeyInput.isPressed(524288)) {
			menuOpen = false;
			choiceIndex = 0;
			requestRedraw();
		}
	}

	/**
	 * Buys itemAmount copies of the selected item. Fighter.nextId serves as the money total here:
	 * the price times the quantity must not exceed it, for example price 120 at quantity 3 needs
	 * 360.
	 */
	private void buyItem() {
		Equipment entry = listItems[listRow + listPage];
		if (entry.currencyType == 0) {
			if (Fighter.nextId < entry.price * itemAmount) {
				messageText = "金钱不够";
				messageVisible = true;
				menuOpen = false;
				choiceIndex = 0;
				return;
			}
			// canAddEffect is asked once for the item's category, before the loop adds every copy.
			if (!Fighter.canAddEffect(entry.category)) {
				messageText = "物品已满";
				messageVisible = true;
				menuOpen = false;
				choiceIndex = 0;
				return;
			}
			// Copies are added one by one, then the whole price is deducted in one step.
			for (int i = 0; i < itemAmount; i++) {
				Fighter.addEffect(entry);
			}
			Fighter.nextId -= entry.price * itemAmount;
			messageText = "购买成功";
			messageVisible = true;
			menuOpen = false;
			needsRedraw = true;
			choiceIndex = 0;
		} else if (entry.currencyType == 1) {
		}
	}

	/**
	 * Sells stack size minus itemAmount plus 1 copies; with a stack of 5 and itemAmount 2 that is
	 * 4 copies, credited as 4 times sellPrice.
	 */
	private void sellItem() {
		Equipment entry = listItems[listRow + listPage];
		if (entry.sellPrice == 0) {
			messageText = "该物品不可以出售";
			messageVisible = true;
			menuOpen = false;
			choiceIndex = 0;
			return;
		}
		// The sale is refused only when the money total is already at 9999999 or more; the credit
		// below is added as is.
		if (Fighter.nextId >= 9999999) {
			messageText = "金币已达上限无法出售";
			messageVisible = true;
			menuOpen = false;
			choiceIndex = 0;
			return;
		}
		for (int i = 0; i < curCounts[listRow + listPage] - itemAmount + 1; i++) {
			Fighter.removeEffect(entry);
		}
		Fighter.nextId += entry.sellPrice * (curCounts[listRow + listPage] - itemAmount + 1);
		// The sell list is rebuilt from the inventory so counts and rows match what was removed.
		buildSellList();
		messageText = "出售成功";
		messageVisible = true;
		menuOpen = false;
		needsRedraw = true;
		choiceIndex = 0;
		// A partial sale leaves the row in place, so only the quantity is reset.
		if (itemAmount != 1) {
			itemAmount = 1;
			return;
		}
		// When itemAmount was 1 the whole stack was sold and its row is gone, so the cursor moves
		// up one row, or the page back one row.
		if (listRow > 0) {
			listRow--;
		} else if (listPage > 0) {
			listPage--;
		} else {
			listPage = 0;
		}
	}

	/**
	 * Exit is not pushed onto the stack, so cancelling sets state 0 directly instead of popping.
	 */
	private void handleExitConfirm() {
		if (KeyInput.isPressed(16896) || KeyInput.isPressed(8200)) {
			choiceIndex = (choiceIndex == 0 ? (byte) 1 : (byte) 0);
		} else if (KeyInput.isPressed(393280)) {
			switch (choiceIndex) {
			case 0:
				// Confirming releases the canvas and sends event 1002 to the listener.
				GameCanvas.release();
				listener.handleEvent(1002, 0, 0, null);
				break;
			case 1:
				screenState = 0;
				choiceIndex = 0;
				repaintRequested = true;
				BeginMidlet.mapScene.visible = true;
				requestRedraw();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Up and down move cursorRow only, without scrolling. Left and right switch between the
	 * soldier and the tank, and confirm reuses applyEquipSubMenu with subCursor 2 to open the
	 * level dialog for the selected part.
	 */
	private void handleUpgradeInput() {
		if (inUpgradeSelect) {
			handleUpgradeLevelInput();
			return;
		}
		if (KeyInput.isPressed(16896)) {
			if (cursorRow < unitItems.length - 1) {
				cursorRow++;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (cursorRow > 0) {
				cursorRow--;
			}
		} else if (KeyInput.isPressed(524288)) {
			returnToMenu = true;
			popScreen();
		} else if (KeyInput.isPressed(32800)) {
			cursorRow = 0;
			if (!playerMode) {
				playerMode = true;
				// A tank is recognised by its name; its pilot is the soldier at getTargetIndex.
				if (currentUnit.name.equals("tank")) {
					Player tankRef = (Player) currentUnit;
					currentUnit = MapScene.soldiers[tankRef.getTargetIndex()];
				}
				unitItems = currentUnit.getParts();
				requestRedraw();
			}
		} else if (KeyInput.isPressed(65664)) {
			cursorRow = 0;
			if (playerMode && currentUnit.name.equals("soldier")) {
				EnemyData pilot = (EnemyData) currentUnit;
				// getOrder of -1 means the soldier has no tank to switch to, which shows a message
				// instead.
				if (pilot.getOrder() != -1) {
					currentUnit = MapScene.tanks[pilot.getOrder()];
					playerMode = false;
					unitItems = currentUnit.getParts();
					requestRedraw();
				} else {
					messageText = "暂时无战车";
					messageVisible = true;
				}
			}
		} else if (KeyInput.isPressed(393280)) {
			subCursor = 2;
			applyEquipSubMenu();
		}
	}

	/**
	 * Two phases: choosing the target level, then a yes/no prompt. The cost actually charged is
	 * the accumulated cost times (100 - (reduction + discount)) / 100, so 1000 with reduction 10
	 * and discount 5 costs 850.
	 */
	private void handleUpgradeLevelInput() {
		if (confirmUpgrade) {
			if (KeyInput.isPressed(32800)) {
				confirmYes = true;
			} else if (KeyInput.isPressed(65664)) {
				confirmYes = false;
			} else if (KeyInput.isPressed(393280)) {
				if (confirmYes) {
					// The part is levelled, copied into a new EquipData, the original gets the
					// second setLevel call with false, and the copy is equipped and stored in the
					// slot in place of the original.
					unitItems[cursorRow + scrollPos].setLevel(true, (short) upgradeLevel);
					EquipData upgradeTemp = new EquipData();
					unitItems[cursorRow + scrollPos].copyTo(upgradeTemp);
					unitItems[cursorRow + scrollPos].setLevel(false, (short) upgradeLevel);
					equipItem(upgradeTemp, false);
					unitItems[cursorRow + scrollPos] = upgradeTemp;
					Fighter.nextId -= upgradeCost[upgradeCost.length - 1] * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100;
					// Stats are rebuilt for the new level before the sub-menu flag is set and the
					// panel values refreshed.
					prepareUpgradeStats();
					subMenuOpen = true;
					inUpgradeSelect = false;
					requestRedraw();
					updateStatValues();
				}
				confirmUpgrade = false;
			}
			return;
		}
		// Key mask 65536 raises the target level up to 9; left below lowers it but never to or
		// below the current level.
		if (KeyInput.isPressed(65536)) {
			if (upgradeLevel < 9) {
				upgradeLevel++;
			}
			prepareUpgradeStats();
		} else if (KeyInput.isPressed(32800)) {
			if (upgradeLevel > unitItems[cursorRow + scrollPos].level + 1) {
				upgradeLevel--;
			}
			prepareUpgradeStats();
		} else if (KeyInput.isPressed(393280)) {
			// Confirming asks for the prompt only when the discounted cost is affordable and the
			// part is below level 9; when unaffordable a message appears, and at level 9 nothing
			// happens.
			if (Fighter.nextId >= upgradeCost[upgradeCost.length - 1] * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100
					&& unitItems[cursorRow + scrollPos].level < 9) {
				messageText = "是否确定改造该装备";
				confirmUpgrade = true;
			} else if (Fighter.nextId < upgradeCost[upgradeCost.length - 1] * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100) {
				messageText = "金钱不够";
				messageVisible = true;
			}
		} else if (KeyInput.isPressed(524288)) {
			inUpgradeSelect = false;
			requestRedraw();
			updateStatValues();
		}
	}

	/**
	 * Resets the per-kind layout for the upgrade dialog. Each iconIds table starts with the title
	 * frame 12 drawn from font 1 and ends with the cost frame 11, so upgradeValue and upgradeCost
	 * have one element fewer than iconIds.
	 */
	private void prepareUpgradeStats() {
		// Clearing the arrays first makes every null check below true, so each call builds fresh
		// tables and starts the cost sum at 0.
		upgradeCost = null;
		upgradeValue = null;
		iconIds = null;
		iconTypes = null;
		switch (unitItems[cursorRow + scrollPos].kind) {
		case 1:
			upgradeValue = new int[5];
			upgradeCost = new int[5];
			if (iconIds == null) {
				iconIds = new int[] { 12, 0, 3, 5, 7, 11 };
				iconTypes = new int[] { 1, 3, 3, 3, 3, 3 };
			}
			break;
		case 3:
		case 4:
			upgradeValue = new int[4];
			upgradeCost = new int[4];
			if (iconIds == null) {
				iconIds = new int[] { 12, 9, 1, 2, 11 };
				iconTypes = new int[] { 1, 3, 3, 3, 3 };
			}
			break;
		case 5:
			upgradeValue = new int[5];
			upgradeCost = new int[5];
			if (iconIds == null) {
				iconIds = new int[] { 12, 0, 6, 3, 7, 11 };
				iconTypes = new int[] { 1, 3, 3, 3, 3, 3 };
			}
			break;
		case 6:
		case 7:
			upgradeValue = new int[4];
			upgradeCost = new int[4];
			if (iconIds == null) {
				iconIds = new int[] { 12, 0, 3, 7, 11 };
				iconTypes = new int[] { 1, 3, 3, 3, 3 };
			}
			break;
		case 8:
			upgradeValue = new int[4];
			upgradeCost = new int[4];
			if (iconIds == null) {
				iconIds = new int[] { 12, 8, 1, 5, 11 };
				iconTypes = new int[] { 1, 3, 3, 3, 3 };
			}
			break;
		default:
			break;
		}
		fillUpgradeValues(upgradeValue, upgradeCost);
	}

	// 填入当前值与目标等级的值，最后一格累加改造费用
	private void fillUpgradeValues(int[] upValues, int[] upCosts) {
		// Despite its name, aftVals holds the current values and preCost the values of the target
		// level.
		int[] aftVals = unitItems[cursorRow + scrollPos].currentRow();
		int[] preCost = unitItems[cursorRow + scrollPos].rowAt(upgradeLevel);
		// Adds the last column of each level between the current and target level. From level 2 to
		// target 4 it adds rowAt(3) and rowAt(4), so the last element holds the whole upgrade
		// price.
		for (int i = unitItems[cursorRow + scrollPos].level; i < upgradeLevel; i++) {
			int[] nextCost = unitItems[cursorRow + scrollPos].rowAt(i + 1);
			if (unitItems[cursorRow + scrollPos].level < 9) {
				upCosts[upCosts.length - 1] += nextCost[preCost.length - 1];
			}
		}
		// Copies only the columns each kind displays: kinds 1, 3 and 4 take the first columns in
		// order, kind 5 skips column 2, kinds 6 and 7 skip columns 1 and 2, and kind 8 skips
		// columns 2 to 4. The same mapping is used by fillAttributeStrings.
		switch (unitItems[cursorRow + scrollPos].kind) {
		case 1:
		case 3:
		case 4:
			for (int j = 0; j < upValues.length - 1; j++) {
				upValues[j] = aftVals[j];
				upCosts[j] = preCost[j];
			}
			break;
		case 5:
			for (int j = 0; j < upValues.length - 1; j++) {
				if (j < 2) {
					upValues[j] = aftVals[j];
					upCosts[j] = preCost[j];
				} else {
					upValues[j] = aftVals[j + 1];
					upCosts[j] = preCost[j + 1];
				}
			}
			break;
		case 6:
		case 7:
			for (int j = 0; j < upValues.length - 1; j++) {
				if (j < 1) {
					upValues[j] = aftVals[j];
					upCosts[j] = preCost[j];
				} else {
					upValues[j] = aftVals[j + 2];
					upCosts[j] = preCost[j + 2];
				}
			}
			break;
		case 8:
			for (int j = 0; j < upValues.length - 1; j++) {
				if (j < 2) {
					upValues[j] = aftVals[j];
					upCosts[j] = preCost[j];
				} else {
					upValues[j] = aftVals[j + 3];
					upCosts[j] = preCost[j + 3];
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Left moves from a tank to its pilot and right from a soldier to its tank, moving codeIndex
	 * with it so the tab header follows. Up and down move the selection and refresh the stat panel
	 * each time.
	 */
	private void handleEquipInput() {
		if (subMenuOpen) {
			handleEquipSubMenu();
			return;
		}
		if (KeyInput.isPressed(32800)) {
			if (!playerMode) {
				cursorRow = 0;
				scrollPos = 0;
				Player targetPilot = (Player) currentUnit;
				if (targetPilot.getTargetIndex() != -1) {
					if (codeIndex > 0) {
						codeIndex--;
					}
					currentUnit = MapScene.soldiers[targetPilot.getTargetIndex()];
					unitItems = MapScene.soldiers[targetPilot.getTargetIndex()].getParts();
					playerMode = true;
					updateStatValues();
					requestRedraw();
				}
			}
		} else if (KeyInput.isPressed(65664)) {
			if (playerMode) {
				cursorRow = 0;
				scrollPos = 0;
				EnemyData linkedTank = (EnemyData) currentUnit;
				if (linkedTank.getOrder() != -1) {
					if (codeIndex < menuCodes.length - 1) {
						codeIndex++;
					}
					currentUnit = MapScene.tanks[linkedTank.getOrder()];
					unitItems = MapScene.tanks[linkedTank.getOrder()].getParts();
					playerMode = false;
					updateStatValues();
					requestRedraw();
				} else {
					messageText = "暂时无战车";
					messageVisible = true;
				}
			}
		} else if (KeyInput.isPressed(16896)) {
			// With visibleRows 3 and four parts, down moves cursorRow 0, 1, 2 and then sets
			// scrollPos to 1, selecting the fourth part.
			if (visibleRows < unitItems.length) {
				if (cursorRow < visibleRows - 1) {
					cursorRow++;
					updateStatValues();
				} else if (scrollPos < unitItems.length - visibleRows) {
					scrollPos++;
					updateStatValues();
				}
			} else if (cursorRow < unitItems.length - 1) {
				cursorRow++;
				updateStatValues();
			}
		} else if (KeyInput.isPressed(8200)) {
			// Up scrolls the window back first and moves the cursor only when scrollPos is already
			// 0, so the selected slot still decreases by one per press.
			if (scrollPos > 0) {
				scrollPos--;
				updateStatValues();
			} else if (cursorRow > 0) {
				cursorRow--;
				updateStatValues();
			}
		} else if (KeyInput.isPressed(524288)) {
			returnToMenu = true;
			popScreen();
		} else if (KeyInput.isPressed(393280)) {
			openEquipSubMenu();
		}
	}

	private void handleMainMenuInput() {
		// 主菜单展开动画未播完时不响应按键
		if (menuSprite.getFrame() < menuSprite.getFrameCount() - 1) {
			return;
		}
		// Right and left wrap around the nine entries; sprite action focus + 1 shows the
		// highlighted entry, as action 0 is the opening animation.
		if (KeyInput.isPressed(65664)) {
			if (menuFocus < menuItems.length - 1) {
				menuFocus++;
			} else {
				menuFocus = 0;
			}
			menuSprite.setAction(menuFocus + 1);
		} else if (KeyInput.isPressed(32800)) {
			if (menuFocus > 0) {
				menuFocus--;
			} else {
				menuFocus = (byte) (menuItems.length - 1);
			}
			menuSprite.setAction(menuFocus + 1);
		} else if (KeyInput.isPressed(393280)) {
			needsRedraw = true;
			codeIndex = 0;
			// Status, equipment and upgrade all go through the member picker (state 10), which
			// later pushes mapType; the others push their own state directly.
			switch (menuFocus + 1) {
			case 1:
				// 乘降
				pushScreen((byte) 1);
				boardingIndex = 0;
				buildBoardingMenu();
				break;
			case 2:
				// 状态
				pushScreen((byte) 10);
				mapIndex = 0;
				playerMode = true;
				mapType = 2;
				subIndex = 0;
				menuCodes = new byte[] { 1, 0 };
				break;
			case 3:
				// 装备
				pushScreen((byte) 10);
				mapIndex = 0;
				visibleRows = 3;
				playerMode = true;
				mapType = 3;
				menuCodes = new byte[] { 3, 2 };
				break;
			case 4:
				// 道具
				pushScreen((byte) 4);
				codeIndex = 0;
				menuCodes = new byte[] { 9, 10, 3, 2, 4 };
				resetItemList();
				sortInventory();
				break;
			case 5:
				// 改造
				pushScreen((byte) 10);
				mapIndex = 0;
				visibleRows = 4;
				playerMode = true;
				mapType = 5;
				menuCodes = new byte[] { 12, 12 };
				break;
			case 6:
				// 芯片
				columnCount = 4;
				cursorRow = 0;
				scrollPos = 0;
				codeIndex = 0;
				scrollX = 0;
				scrollTicks = 0;
				menuCodes = new byte[] { 15 };
				Fonts.loadChipTables();
				pushScreen((byte) 6);
				break;
			case 7:
				// 任务
				pushScreen((byte) 7);
				resetTaskList();
				break;
			case 8:
				// 设置
				pushScreen((byte) 8);
				codeIndex = 0;
				menuCodes = new byte[] { 7, 6, 5, 11 };
				menuOpen = false;
				slotIndex = 0;
				choiceIndex = 0;
				prepareHelpText();
				break;
			case 9:
				// 退出，不入栈
				choiceIndex = 0;
				screenState = 9;
				break;
			default:
				break;
			}
		} else if (KeyInput.isPressed(524288)) {
			// Back starts the closing animation (action 10); tick pops out of the menu once it has
			// played to its last frame.
			titleState = -1;
			menuSprite.setAction(10);
			closed = false;
		}
	}

	/**
	 * Opens the change/unequip menu for the selected slot; the labels array is created once and
	 * reused.
	 */
	private void openEquipSubMenu() {
		if (subMenuLabels == null) {
			subMenuLabels = new String[] { "更换", "卸载" };
		}
		subCursor = 0;
		subMenuOpen = true;
	}

	private void handleEquipSubMenu() {
		if (KeyInput.isPressed(16896)) {
			if (subCursor < subMenuLabels.length - 1) {
				subCursor++;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (subCursor > 0) {
				subCursor--;
			}
		} else if (KeyInput.isPressed(524288)) {
			subMenuOpen = false;
			requestRedraw();
		} else if (KeyInput.isPressed(393280)) {
			applyEquipSubMenu();
		}
	}

	/**
	 * Runs the chosen sub-menu action for the slot at cursorRow + scrollPos. Soldier slots 0..2
	 * map to equipment kinds 1, 3 and 4, and tank slots 0..3 map to kinds 5 to 8.
	 */
	private void applyEquipSubMenu() {
		int filterType = 0;
		switch (subCursor) {
		case 0:
			if (playerMode) {
				switch (cursorRow + scrollPos) {
				case 0:
					filterType = 1;
					break;
				case 1:
					filterType = 3;
					break;
				case 2:
					filterType = 4;
					break;
				default:
					break;
				}
			} else {
				switch (cursorRow + scrollPos) {
				case 0:
					filterType = 5;
					break;
				case 1:
					filterType = 6;
					break;
				case 2:
					filterType = 7;
					break;
				case 3:
					filterType = 8;
					break;
				default:
					break;
				}
			}
			int match = 0;
			// Soldier equipment comes from Fighter.buffs and tank equipment from Fighter.debuffs;
			// the cast to EquipData happens only after the category check.
			Equipment[] source = playerMode ? Fighter.buffs : Fighter.debuffs;
			if (source != null && source.length != 0) {
				for (int i = 0; i < source.length; i++) {
					if (source[i] != null && (source[i].category == 3 || source[i].category == 1)
							&& ((EquipData) source[i]).kind == filterType) {
						match = 1;
						break;
					}
				}
			}
			if (match != 0) {
				pushScreen((byte) 11);
				collectEquipCandidates(filterType);
				requestRedraw();
			} else {
				messageText = "无符合要求的装备";
				messageVisible = true;
				// Returning here keeps the sub-menu open under the message.
				return;
			}
			break;
		case 1:
			unequipSelected();
			// The slot list is fetched again because unequipping changes the unit's parts.
			unitItems = currentUnit.getParts();
			break;
		case 2:
			if (unitItems[cursorRow + scrollPos] != null) {
				inUpgradeSelect = true;
				// The level dialog starts one level above the current one; an empty slot opens
				// nothing.
				upgradeLevel = (byte) (unitItems[cursorRow + scrollPos].level + 1);
				prepareUpgradeStats();
			}
			break;
		default:
			break;
		}
		subMenuOpen = false;
		requestRedraw();
	}

	/**
	 * Builds the candidate list for the selected slot: soldiers accept buffs of category 1 and
	 * tanks accept debuffs of category 3, and in both cases the kind must equal equipType.
	 */
	private void collectEquipCandidates(int equipType) {
		listCursor = 0;
		listOffset = 0;
		focusValues = null;
		focusAttrs = null;
		focusUnit = unitItems[cursorRow + scrollPos];
		itemList = null;
		if (playerMode) {
			for (int i = 0; i < Fighter.buffs.length; i++) {
				if (Fighter.buffs[i] != null && Fighter.buffs[i].category == 1) {
					EquipData candidate = (EquipData) Fighter.buffs[i];
					if (candidate.kind == equipType) {
						addCandidate(candidate);
					}
				}
			}
		} else {
			for (int i = 0; i < Fighter.debuffs.length; i++) {
				if (Fighter.debuffs[i] != null && Fighter.debuffs[i].category == 3) {
					EquipData entry = (EquipData) Fighter.debuffs[i];
					if (entry.kind == equipType) {
						addCandidate(entry);
					}
				}
			}
		}
		if (itemList != null) {
			// Rows per page for the 134-pixel list; with a 12-pixel font that is 134 / 17 = 7.
			pageSize = (short) (134 / (Fonts.smallFont.getHeight() + 5));
			// The first candidate is compared immediately so the panel is filled before any key is
			// pressed.
			updateFocusAttributes(itemList[0]);
		}
	}

	/**
	 * Builds the comparison rows for entry against focusUnit. Each table has one row per shown
	 * stat plus a final level row, and the frame lists match the column mapping of
	 * fillAttributeStrings.
	 */
	private void updateFocusAttributes(EquipData entry) {
		switch (entry.kind) {
		case 1:
			if (focusAttrs == null) {
				focusAttrs = new String[5];
			}
			if (focusValues == null) {
				focusValues = new String[5];
				fillAttributeStrings(focusValues, focusUnit);
				int[] barMax = new int[] { 3, 3, 3, 3, 3 };
				int[] posIdx = new int[] { 0, 3, 5, 7, 10 };
				focusInts = barMax;
				focusPositions = posIdx;
			}
			break;
		case 3:
		case 4:
			if (focusAttrs == null) {
				focusAttrs = new String[4];
			}
			if (focusValues == null) {
				focusValues = new String[4];
				fillAttributeStrings(focusValues, focusUnit);
				int[] barMax = new int[] { 3, 3, 3, 3 };
				int[] posIdx = new int[] { 9, 1, 2, 10 };
				focusInts = barMax;
				focusPositions = posIdx;
			}
			break;
		case 5:
			if (focusAttrs == null) {
				focusAttrs = new String[5];
			}
			if (focusValues == null) {
				focusValues = new String[5];
				fillAttributeStrings(focusValues, focusUnit);
				int[] barMax = new int[] { 3, 3, 3, 3, 3 };
				int[] posIdx = new int[] { 0, 6, 3, 7, 10 };
				focusInts = barMax;
				focusPositions = posIdx;
			}
			break;
		case 6:
		case 7:
			if (focusAttrs == null) {
				focusAttrs = new String[4];
			}
			if (focusValues == null) {
				focusValues = new String[4];
				fillAttributeStrings(focusValues, focusUnit);
				int[] barMax = new int[] { 3, 3, 3, 3 };
				int[] posIdx = new int[] { 0, 3, 7, 10 };
				focusInts = barMax;
				focusPositions = posIdx;
			}
			break;
		case 8:
			if (focusAttrs == null) {
				focusAttrs = new String[4];
			}
			if (focusValues == null) {
				focusValues = new String[4];
				fillAttributeStrings(focusValues, focusUnit);
				int[] barMax = new int[] { 3, 3, 3, 3 };
				int[] posIdx = new int[] { 8, 1, 5, 10 };
				focusInts = barMax;
				focusPositions = posIdx;
			}
			break;
		default:
			break;
		}
		// Only the candidate side is refreshed on each move; focusValues survives until
		// collectEquipCandidates clears it.
		fillAttributeStrings(focusAttrs, entry);
		for (int l = 0; l < focusAttrs.length; l++) {
			System.out.println("focusAttbute =" + focusAttrs[l]);
		}
	}

	/**
	 * Writes one string per displayed stat into outList and the item level into the last element;
	 * a null source leaves outList unchanged.
	 */
	private void fillAttributeStrings(String[] outList, EquipData source) {
		if (source == null) {
			return;
		}
		int[] attrs = source.currentStats();
		switch (source.kind) {
		case 5:
			for (int k = 0; k < outList.length - 1; k++) {
				if (k < 2) {
					outList[k] = "" + attrs[k];
				} else if (isFlagAttribute(source.kind, k)) {
					switch (attrs[k + 1]) {
					case 0:
						outList[k] = "0";
						break;
					case 1:
						outList[k] = "1";
						break;
					default:
						break;
					}
				} else {
					outList[k] = "" + attrs[k + 1];
				}
			}
			break;
		case 6:
		case 7:
			for (int k = 0; k < outList.length - 1; k++) {
				if (k == 0) {
					outList[k] = "" + attrs[k];
				} else if (isFlagAttribute(source.kind, k)) {
					switch (attrs[k + 2]) {
					case 0:
						outList[k] = "0";
						break;
					case 1:
						outList[k] = "1";
						break;
					default:
						break;
					}
				} else {
					outList[k] = "" + attrs[k + 2];
				}
			}
			break;
		case 8:
			for (int k = 0; k < outList.length - 1; k++) {
				if (k < 2) {
					outList[k] = "" + attrs[k];
				} else {
					outList[k] = "" + attrs[k + 3];
				}
			}
			break;
		default:
			for (int k = 0; k < outList.length - 1; k++) {
				if (isFlagAttribute(source.kind, k)) {
					switch (attrs[k]) {
					case 0:
						outList[k] = "0";
						break;
					case 1:
						outList[k] = "1";
						break;
					default:
						break;
					}
				} else {
					outList[k] = "" + attrs[k];
				}
			}
			break;
		}
		// The level always goes into the last element, so outList needs room for every stat plus
		// one.
		outList[outList.length - 1] = "" + source.level;
	}

	/**
	 * Returns true for the output position drawn as a dot bar: position 3 for kinds 1 and 5 and
	 * position 2 for kinds 6 and 7, which are exactly the positions whose frame is 7 in
	 * updateFocusAttributes.
	 */
	private boolean isFlagAttribute(int equipType, int slotIdx) {
		switch (equipType) {
		case 1:
			if (slotIdx == 3) {
				return true;
			}
			break;
		case 5:
			if (slotIdx == 3) {
				return true;
			}
			break;
		case 6:
		case 7:
			if (slotIdx == 2) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Appends by copying into an array one longer, so building n candidates copies about n*n/2
	 * references.
	 */
	private void addCandidate(EquipData newAttr) {
		if (itemList == null) {
			itemList = new EquipData[1];
			itemList[0] = newAttr;
		} else {
			EquipData[] tmp = itemList;
			itemList = new EquipData[tmp.length + 1];
			System.arraycopy(tmp, 0, itemList, 0, tmp.length);
			itemList[itemList.length - 1] = newAttr;
		}
	}

	/**
	 * Clears the selected slot of the current unit; tank slot 3 (the engine) is never cleared and
	 * shows a message instead.
	 */
	private void unequipSelected() {
		if (playerMode) {
			EnemyData soldier = (EnemyData) currentUnit;
			switch (cursorRow + scrollPos) {
			case 0:
				soldier.setWeapon((EquipData) null, true);
				break;
			case 1:
				soldier.setArmor((EquipData) null, true);
				break;
			case 2:
				soldier.setShield((EquipData) null, true);
				break;
			default:
				break;
			}
		} else {
			Player tank = (Player) currentUnit;
			switch (cursorRow + scrollPos) {
			case 0:
				tank.equipSlot0((EquipData) null, true);
				break;
			case 1:
				tank.equipSlot1((EquipData) null, true);
				break;
			case 2:
				tank.equipSlot2((EquipData) null, true);
				break;
			case 3:
				messageText = "战车引擎不可卸载";
				messageVisible = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Up and down wrap around the boarding rows; confirming applies the row and then sends event
	 * 1201.
	 */
	private void handleBoardingInput() {
		if (KeyInput.isPressed(16896)) {
			if (boardingIndex < boardingNames.length - 1) {
				boardingIndex++;
			} else {
				boardingIndex = 0;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (boardingIndex > 0) {
				boardingIndex--;
			} else {
				boardingIndex = (byte) (boardingNames.length - 1);
			}
		} else if (KeyInput.isPressed(393280)) {
			applyBoarding();
			listener.handleEvent(1201, 0, 0, null);
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		}
	}

	/**
	 * Left switches from a tank to its pilot with the single soldier button, right switches from a
	 * soldier to its tank with three buttons. Every change resets subIndex and rebuilds slotTable
	 * so the stats match the new button.
	 */
	private void handleStatusInput() {
		if (KeyInput.isPressed(32800)) {
			if (!playerMode) {
				codeIndex = 0;
				Player anotherPilot = (Player) currentUnit;
				currentUnit = MapScene.soldiers[anotherPilot.getTargetIndex()];
				subIndex = 0;
				itemCodes = new byte[] { 4 };
				updateSlotTable();
				playerMode = true;
				requestRedraw();
			}
		} else if (KeyInput.isPressed(65664)) {
			if (playerMode) {
				EnemyData soldier = (EnemyData) currentUnit;
				if (soldier.getOrder() != -1) {
					codeIndex = 1;
					currentUnit = MapScene.tanks[soldier.getOrder()];
					subIndex = 0;
					itemCodes = new byte[] { 0, 1, 2 };
					updateSlotTable();
					playerMode = false;
					requestRedraw();
				} else {
					messageText = "暂时无战车";
					messageVisible = true;
				}
			}
		} else if (KeyInput.isPressed(16896)) {
			if (subIndex < itemCodes.length - 1) {
				subIndex++;
			} else {
				subIndex = 0;
			}
			updateSlotTable();
		} else if (KeyInput.isPressed(8200)) {
			if (subIndex > 0) {
				subIndex--;
			} else {
				subIndex = (byte) (itemCodes.length - 1);
			}
			updateSlotTable();
		} else if (KeyInput.isPressed(524288)) {
			returnToMenu = true;
			popScreen();
		}
	}

	/**
	 * Selects the team member whose screen is opened next. mapIndex counts only members that can
	 * be picked, and memberTeamIndex turns it into the position in MapScene.teamOrder.
	 */
	private void handleMemberSelectInput() {
		if (KeyInput.isPressed(16896)) {
			if (mapIndex < sellableCount - 1) {
				mapIndex++;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (mapIndex > 0) {
				mapIndex--;
			}
		} else if (KeyInput.isPressed(393280)) {
			codeIndex = 0;
			playerMode = true;
			int member = memberTeamIndex(mapIndex);
			// An entry with type 0 is a tank, so the soldier shown is its pilot; type 1 names the
			// soldier directly.
			if (MapScene.teamOrder[member][0] == 0) {
				int pilotIdx = MapScene.tanks[MapScene.teamOrder[member][1]].getTargetIndex();
				currentUnit = MapScene.soldiers[pilotIdx];
			} else {
				currentUnit = MapScene.soldiers[MapScene.teamOrder[member][1]];
			}
			unitItems = currentUnit.getParts();
			cursorRow = 0;
			scrollPos = 0;
			// Status and equipment prepare their own tables before the screen is pushed; upgrade
			// does not, and prepares its tables when a part is chosen.
			if (mapType == 2) {
				itemCodes = new byte[1];
				itemCodes[0] = 4;
				updateSlotTable();
			} else if (mapType == 3) {
				updateStatValues();
			}
			pushScreen(mapType);
			requestRedraw();
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		}
	}

	/**
	 * Navigates the item tabs. The use/drop dialog and the target list, when open, take every key
	 * first.
	 */
	public void handleItemInput() {
		if (inSubSelect) {
			handleItemActionInput();
			return;
		}
		if (inUseMenu) {
			handleUseTargetInput();
			return;
		}
		if (KeyInput.isPressed(16896)) {
			// The bound depends on the tab's own list, because curItems is only reassigned on the
			// next paint.
			switch (menuCodes[codeIndex]) {
			case 2:
				moveItemCursorDown(typeDItems.length);
				break;
			case 3:
				moveItemCursorDown(typeCItems.length);
				break;
			case 4:
				moveItemCursorDown(typeEItems.length);
				break;
			case 9:
				moveItemCursorDown(typeAItems.length);
				break;
			case 10:
				moveItemCursorDown(typeBItems.length);
				break;
			default:
				break;
			}
			scrollX = 0;
		} else if (KeyInput.isPressed(8200)) {
			// Up scrolls back before moving the cursor, just like the equipment list.
			if (itemScroll > 0) {
				itemScroll--;
			} else if (itemCursor > 0) {
				itemCursor--;
			}
			scrollX = 0;
		} else if (KeyInput.isPressed(32800)) {
			// Changing tab resets the cursor and scroll to the top of the new list.
			if (codeIndex > 0) {
				codeIndex--;
				itemCursor = 0;
				itemScroll = 0;
				requestRedraw();
			}
		} else if (KeyInput.isPressed(65664)) {
			if (codeIndex < menuCodes.length - 1) {
				codeIndex++;
				itemCursor = 0;
				itemScroll = 0;
				requestRedraw();
			}
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		} else if (KeyInput.isPressed(393280)) {
			openItemActionMenu();
		}
	}

	/**
	 * Moves the cursor within the page and scrolls once it reaches the last row. With pageSize 3
	 * and 5 items, itemCursor goes 0..2 and then itemScroll goes 0..2, selecting item 4.
	 */
	private void moveItemCursorDown(int i) {
		if (pageSize < i) {
			if (itemCursor < pageSize - 1 && itemCursor + itemScroll < i - 1) {
				itemCursor++;
			} else if (itemScroll < i - pageSize) {
				itemScroll++;
			}
		} else if (itemCursor < i - 1) {
			itemCursor++;
		}
	}

	/**
	 * The bound is the soldier roster for category 0 items, the tank roster for items that do not
	 * target the main gun, and cannonCount for main-gun items.
	 */
	private void handleUseTargetInput() {
		if (KeyInput.isPressed(16896)) {
			if (selectedItem.category == 0) {
				if (teamEnemies != null && useCursor < teamEnemies.length - 1) {
					useCursor++;
				}
			} else if (teamPlayers != null && selectedItem.extraTargets != 2) {
				if (useCursor < teamPlayers.length - 1) {
					useCursor++;
				}
			} else if (teamPlayers != null && useCursor < cannonCount - 1) {
				useCursor++;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (useCursor > 0) {
				useCursor--;
			}
		} else if (KeyInput.isPressed(393280)) {
			useSelectedItem();
		} else if (KeyInput.isPressed(524288)) {
			inUseMenu = false;
			requestRedraw();
		}
	}

	/**
	 * In chip mode, entered through enterScreen, a single handler runs and back sends event 1002.
	 * Otherwise the tab's handler runs first, and left and right switch tabs only while no confirm
	 * dialog is open.
	 */
	private void handleSettingsInput() {
		if (inChipMenu) {
			if (chipSubMode == 0) {
				handleLoadInput();
			} else if (chipSubMode == 1) {
				handleVolumeInput();
			}
		} else {
			switch (menuCodes[codeIndex]) {
			case 5:
				handleVolumeInput();
				break;
			case 6:
				handleLoadInput();
				break;
			case 7:
				handleSaveInput();
				break;
			case 11:
				handleHelpInput();
				break;
			default:
				break;
			}
			if (menuOpen) {
				return;
			}
		}
		if (KeyInput.isPressed(32800)) {
			if (codeIndex > 0) {
				codeIndex--;
				requestRedraw();
			}
			slotIndex = 0;
		} else if (KeyInput.isPressed(65664)) {
			if (codeIndex < menuCodes.length - 1) {
				codeIndex++;
				requestRedraw();
			}
			slotIndex = 0;
		} else if (KeyInput.isPressed(524288)) {
			if (inChipMenu) {
				listener.handleEvent(1002, 0, 0, null);
				inChipMenu = false;
			} else {
				popScreen();
			}
		}
	}

	/**
	 * Routes to the load confirmation when the dialog is open and otherwise to slot selection.
	 */
	public void handleLoadInput() {
		if (menuOpen) {
			handleSaveLoadConfirm((byte) 1);
			return;
		}
		handleSlotSelect();
	}

	public void handleSaveInput() {
		if (menuOpen) {
			handleSaveLoadConfirm((byte) 0);
			return;
		}
		handleSlotSelect();
	}

	// slotType 为 0 时存档，为 1 时读档
	public void handleSaveLoadConfirm(byte slotType) {
		// Up and down toggle between yes (0) and no (1).
		if (KeyInput.isPressed(16896) || KeyInput.isPressed(8200)) {
			choiceIndex = (choiceIndex == 0 ? (byte) 1 : (byte) 0);
		} else if (KeyInput.isPressed(393280)) {
			switch (choiceIndex) {
			case 0:
				switch (slotType) {
				case 0:
					MapScene.saveGame(saveSlots, slotIndex);
					break;
				case 1:
					// Loading needs a filled slot; it sets stage 3, resets BeginMidlet.stageStep
					// and sends event 1801 with the slot number.
					if (saveSlots[slotIndex][0] != null) {
						stage = 3;
						BeginMidlet.stageStep = 0;
						listener.handleEvent(1801, slotIndex, 0, null);
						break;
					}
					messageText = "没有存档";
					messageVisible = true;
					break;
				default:
					break;
				}
				menuOpen = false;
				break;
			case 1:
				menuOpen = false;
				break;
			default:
				break;
			}
		} else if (KeyInput.isPressed(524288)) {
			menuOpen = false;
		}
	}

	/**
	 * Moves between the three save slots and opens the confirm dialog on confirm; the marquee
	 * restarts on every move.
	 */
	private void handleSlotSelect() {
		if (KeyInput.isPressed(16896)) {
			if (slotIndex < 2) {
				slotIndex++;
			}
			resetTextScroll();
		} else if (KeyInput.isPressed(8200)) {
			if (slotIndex > 0) {
				slotIndex--;
			}
			resetTextScroll();
		} else if (KeyInput.isPressed(393280)) {
			menuOpen = true;
		}
	}

	/**
	 * The four options map to volumes 100, 50, 20 and 0, and a message confirms that the setting
	 * was applied.
	 */
	private void handleVolumeInput() {
		if (KeyInput.isPressed(8200)) {
			if (slotIndex > 0) {
				slotIndex--;
			}
		} else if (KeyInput.isPressed(16896)) {
			if (slotIndex < volumeLabels.length - 1) {
				slotIndex++;
			}
		} else if (KeyInput.isPressed(393280)) {
			switch (slotIndex) {
			case 0:
				ResourceCleaner.setVolume(100);
				break;
			case 1:
				ResourceCleaner.setVolume(50);
				break;
			case 2:
				ResourceCleaner.setVolume(20);
				break;
			case 3:
				ResourceCleaner.setVolume(0);
				break;
			default:
				break;
			}
			messageText = "设置已保存";
			messageVisible = true;
		}
	}

	/**
	 * Per-frame update. While state 0 is closing, it pops the menu once the sprite reaches its
	 * last frame; in state 10 it recounts the members that can be picked.
	 */
	public void tick() {
		animTick++;
		switch (screenState) {
		case 0:
			if (titleState < 0) {
				repaintRequested = true;
				if (menuSprite.getFrame() >= menuSprite.getFrameCount() - 1) {
					closed = true;
					popScreen();
				}
			}
			break;
		case 10:
			sellableCount = countBoardableMembers();
			if (returnToMenu) {
				repaintRequested = true;
			}
			break;
		default:
			break;
		}
		// Keeps the map scene visible until the next paint clears repaintRequested and hides it.
		if (repaintRequested) {
			MapScene.instance.visible = true;
		}
	}

	public void onHide() {
	}

	/**
	 * Draws the active screen, then the overlays in a fixed order so the drop box, upgrade prompt
	 * and message always sit above it.
	 */
	public void paint(Graphics g) {
		if (repaintRequested) {
			repaintRequested = false;
			MapScene.instance.visible = false;
		}
		switch (screenState) {
		case 0:
			drawMainMenu(g);
			break;
		case 1:
			drawBoardingMenu(g);
			break;
		case 2:
			drawStatusScreen(g);
			break;
		case 3:
			drawEquipScreen(g);
			if (subMenuOpen) {
				drawEquipSubMenu(g);
			}
			break;
		case 4:
			drawItemScreen(g);
			if (menuOpen) {
				drawChoiceDialog(g, false);
			}
			break;
		case 5:
			drawUpgradeScreen(g);
			if (inUpgradeSelect) {
				drawUpgradeDialog(g);
			}
			break;
		case 6:
			drawChipScreen(g);
			break;
		case 7:
			drawTaskScreen(g);
			break;
		case 8:
			drawSettingsScreen(g);
			if (menuOpen) {
				drawChoiceDialog(g, false);
			}
			break;
		case 9:
			drawExitConfirm(g);
			break;
		case 10:
			if (returnToMenu) {
				drawMainMenu(g);
				returnToMenu = false;
			}
			drawMemberSelect(g);
			break;
		case 11:
			drawCandidateScreen(g);
			break;
		case 12:
			drawShop(g);
			if (menuOpen) {
				drawChoiceDialog(g, false);
			}
			break;
		default:
			break;
		}
		if (inDropMenu) {
			drawDropAmount(g);
		}
		if (confirmUpgrade) {
			drawUpgradeConfirm(g);
		}
		// messageTimer counts paints; after 15 the message closes by itself, also closing the
		// use-target list.
		if (messageVisible) {
			messageTimer++;
			drawMessage(g);
			if (messageTimer > 15) {
				requestRedraw();
				messageVisible = false;
				inUseMenu = false;
				messageTimer = 0;
			}
		}
	}

	/**
	 * Draws the shop list with the money total and the selected item's description. Only the
	 * selected row shows the quantity arrows and a price, which is price times quantity when
	 * buying and sellPrice times the sold count when selling.
	 */
	private void drawShop(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		int bgWidth = 104;
		int bgHeight = 91;
		int rowGap = 8;
		int yListTop = 27;
		int listW = 154;
		int listH = 50;
		int poolStartX = 12;
		int poolY = 127;
		drawBackground(g, (short) bgWidth, (short) bgHeight);
		drawFramedPanel(g, contentBlockImage, originX + rowGap, originY + yListTop, listPanelW, listAreaH, true, colorFrame);
		drawFramedPanel(g, contentBlockImage, originX + poolStartX, originY + poolY, listW, listH, true, colorFrame);
		int poolW = 102;
		int poolH = 18;
		int poolX = 37;
		short poolYPos = (short) (poolY + listH + 5);
		fillBox(g, originX + poolX, originY + poolYPos, poolW, poolH, colorDark);
		moneySprite.paint(g, originX + poolX + 5, originY + poolYPos + 3);
		moneySprite.nextFrame();
		// numberImage holds eleven equal cells, so the digit width is its width / 11.
		DataReader.drawNumber(g, numberImage, Fighter.nextId, originX + poolX + 5 + 10 + 10, originY + poolYPos + 3,
				numberImage.getWidth() / 11, false);
		short itemNameStartX = (short) (originX + rowGap + 3);
		short textYPos = (short) (originY + yListTop + 5);
		int itemH = Fonts.smallFont.getHeight() + 2;
		int labelXPos = itemNameStartX + 80;
		int labelYPos = originY + yListTop + listAreaH;
		if (listItems != null && listItems.length != 0) {
			for (int m = listPage; m < listPage + pageSize && m < listItems.length; m++) {
				if (listItems[m] != null) {
					if (m == listPage + listRow) {
						drawHighlight(g, frameImage, itemNameStartX, textYPos, listPanelW - 6, itemH, true, colorHighlight);
						colorText = 16768512;
					} else {
						colorText = 12737547;
					}
					g.setColor(colorText);
					g.drawString(listItems[m].name, itemNameStartX + 10, textYPos + 1, 0);
					short valueXPosition = (short) (itemNameStartX + 120);
					short valueYPosition = (short) (textYPos + 1);
					if (m == listPage + listRow) {
						drawFontFrame(g, 3, 12, labelXPos, labelYPos);
						if (sellMode == 0) {
							g.drawString(itemAmount + "", valueXPosition, valueYPosition, 0);
							DataReader.drawNumber(g, numberImage, listItems[m].price * itemAmount,
									labelXPos + fontImages[3].getWidth() + 3, labelYPos + 1, numberImage.getWidth() / 11, false);
						} else if (sellMode == 1) {
							// Matches sellItem: a stack of 5 with itemAmount 2 shows 4.
							int sellCount = curCounts[m] - itemAmount + 1;
							g.drawString(sellCount + "", valueXPosition, valueYPosition, 0);
							if (listItems[m].sellPrice == 0) {
								g.drawString("--", labelXPos + fontImages[3].getWidth() + 3, labelYPos, 0);
							} else {
								DataReader.drawNumber(g, numberImage, listItems[m].sellPrice * sellCount,
										labelXPos + fontImages[3].getWidth() + 3, labelYPos + 1, numberImage.getWidth() / 11, false);
							}
						}
						g.setColor(16777215);
						DataReader.fillTriangle(g, valueXPosition - 2, valueYPosition + 5, valueXPosition - 2,
								valueYPosition + 11, valueXPosition - 6, valueYPosition + 8);
						DataReader.fillTriangle(g, valueXPosition + GameCanvas.hudFont.charWidth('0') * 2 + 2, valueYPosition + 5,
								valueXPosition + GameCanvas.hudFont.charWidth('0') * 2 + 2, valueYPosition + 11,
								valueXPosition + GameCanvas.hudFont.charWidth('0') * 2 + 6, valueYPosition + 8);
					} else if (sellMode == 0) {
						g.drawString("1", valueXPosition, valueYPosition, 0);
					} else if (sellMode == 1) {
						g.drawString(curCounts[m] + "", valueXPosition, valueYPosition, 0);
					}
					textYPos += itemH;
				}
			}
		}
		if (listItems != null && listItems.length != 0 && listItems[listPage + listRow] != null) {
			drawAutoScrollText(g, getItemDescription(listItems[listPage + listRow]), originX + poolStartX + 15,
					originY + poolY + 5, listW - 30, (Fonts.smallFont.getHeight() + 5) * 2);
		}
	}

	/**
	 * Equipment (category 1 or 3) has its description placeholders replaced by attack, defense,
	 * speed, magic and luck in that order; other items return the description unchanged.
	 */
	public String getItemDescription(Equipment itemEntry) {
		String finalInfo;
		if (itemEntry.category != 3 && itemEntry.category != 1) {
			finalInfo = itemEntry.description;
		} else {
			EquipData equipUnit = (EquipData) itemEntry;
			finalInfo = DataReader.replaceTags(equipUnit.description, tagLabels,
					new String[] { String.valueOf(equipUnit.getAttack()),
							String.valueOf(equipUnit.getDefense()),
							String.valueOf(equipUnit.getSpeed()),
							String.valueOf(equipUnit.getMagic()),
							String.valueOf(equipUnit.getLuck()) });
		}
		return finalInfo;
	}

	private void drawExitConfirm(Graphics g) {
		String[] subMenuItems = { "是", "否" };
		// The box width is measured from a fixed seven-character string so the centred prompt fits
		// with margin.
		int maxWidth = GameCanvas.hudFont.stringWidth("是是否确定退出否");
		int totalMenuH = (GameCanvas.hudFont.getHeight() + 6) * 3;
		int x1 = GameCanvas.screenWidth - maxWidth >> 1;
		int y1 = GameCanvas.screenHeight - totalMenuH >> 1;
		drawFramedPanel(g, dialogFrameImage, x1, y1, maxWidth, totalMenuH, true, colorDialogTint);
		g.setColor(3664666);
		g.drawString("是否确定退出", x1 + GameCanvas.hudFont.stringWidth("是"), y1 + 4, 0);
		for (int i = 0; i < subMenuItems.length; i++) {
			if (i == choiceIndex) {
				drawHighlight(g, frameImage, x1 + 8, y1 + (GameCanvas.hudFont.getHeight() + 4) * (1 + choiceIndex), maxWidth - 16,
						GameCanvas.hudFont.getHeight() + 2, true, colorHighlight);
				g.setColor(16777215);
			} else {
				g.setColor(3729664);
			}
			g.drawString(subMenuItems[i], GameCanvas.screenWidth >> 1, y1 + (GameCanvas.hudFont.getHeight() + 4) * (1 + i) + 1, 17);
		}
	}

	/**
	 * Lays out the portrait, then the slot list directly below it, then the stat panel 3 pixels
	 * under the list.
	 */
	private void drawEquipScreen(Graphics g) {
		short originX = this.originX;
		drawBackground(g, (short) 190, (short) 0);
		int contentY = drawPortrait(g, 8, 25);
		contentY += 5;
		int bannerW = 165;
		int bannerH = 80;
		int skillPanelH = 48;
		drawSlotList(g, originX + 5, contentY, bannerW, bannerH, Fonts.smallFont.getHeight() + 4);
		drawStatPanel(g, originX + 5, contentY + (bannerH + 3), bannerW, skillPanelH);
	}

	/**
	 * Same layout as the equipment screen but with a taller slot list, change icons beside it and
	 * the money total below.
	 */
	private void drawUpgradeScreen(Graphics g) {
		short originX = this.originX;
		int bgWidth = 190;
		int panelW = 119;
		int panelH = 131;
		drawBackground(g, (short) bgWidth, (short) 0);
		int contentY = drawPortrait(g, 8, 25);
		contentY += 5;
		int dialogX = originX + 15;
		int listH = Fonts.smallFont.getHeight() + 10;
		drawSlotList(g, dialogX, contentY, panelW, panelH, listH);
		drawSlotIcons(g, dialogX + panelW + 5, contentY + 5, listH);
		int currencyY = contentY + (panelH + 2);
		fillBox(g, dialogX + 20, currencyY, 102, 18, colorDark);
		moneySprite.paint(g, dialogX + 20 + 5, currencyY + 3);
		DataReader.drawNumber(g, numberImage, Fighter.nextId, dialogX + 20 + 5 + 10 + 5, currencyY + 3,
				numberImage.getWidth() / 11, false);
		moneySprite.nextFrame();
	}

	/**
	 * Row 0 is the title with the level bar, each middle row shows current value, arrow and target
	 * value, and the last row shows the total upgrade cost before any discount.
	 */
	private void drawUpgradeDialog(Graphics g) {
		int dialogW = 149;
		int dialogH = 151;
		int logicXPos = originX + (176 - dialogW >> 1);
		short originY = this.originY;
		int logicYPos = originY + (208 - dialogH >> 1);
		drawFramedPanel(g, dialogFrameImage, logicXPos, logicYPos, dialogW, dialogH, true, colorDialogTint);
		logicXPos += 20;
		logicYPos += 10;
		for (int i = 0; i < iconIds.length; i++) {
			if (i == 0) {
				drawFontFrame(g, iconTypes[0], iconIds[0],
						logicXPos + (dialogW - fontImages[iconTypes[0]].getWidth()) / 2 - 20, logicYPos);
			} else {
				drawFontFrame(g, iconTypes[i], iconIds[i], logicXPos, logicYPos);
			}
			if (i == 0) {
				logicYPos += drawLevelBar(g, logicXPos - 5, logicYPos + getFontFrameHeight(iconTypes[i]) + 2,
						unitItems[cursorRow + scrollPos].level) + 5;
			} else if (i < iconIds.length - 1) {
				int valueX = logicXPos + fontImages[iconTypes[i]].getWidth() + 5;
				// Frame 7 rows are drawn as dot bars, where the value picks one half of
				// dotBarImage.
				if (iconIds[i] == 7) {
					short dotBarHalfW = (short) (dotBarImage.getWidth() >> 1);
					DataReader.drawImageRegion(g, dotBarImage, valueX, logicYPos - 1, dotBarHalfW * upgradeValue[i - 1], 0,
							dotBarHalfW, dotBarImage.getHeight());
					int arrowX = valueX + (dotBarHalfW + 5);
					g.setColor(16777215);
					DataReader.fillTriangle(g, arrowX, logicYPos + 3, arrowX, logicYPos + 10, arrowX + 4, logicYPos + 7);
					arrowX += 10;
					DataReader.drawImageRegion(g, dotBarImage, arrowX, logicYPos - 1, dotBarHalfW * upgradeCost[i - 1], 0,
							dotBarHalfW, dotBarImage.getHeight());
				} else {
					int arrowX = valueX + DataReader.drawNumber(g, smallNumberImage, upgradeValue[i - 1], valueX,
							logicYPos + 3, smallNumberImage.getWidth() / 10, false);
					arrowX += 5;
					g.setColor(16777215);
					DataReader.fillTriangle(g, arrowX, logicYPos + 3, arrowX, logicYPos + 10, arrowX + 4, logicYPos + 7);
					arrowX += 10;
					DataReader.drawNumber(g, smallNumberImage, upgradeCost[i - 1], arrowX, logicYPos + 3,
							smallNumberImage.getWidth() / 10, false);
				}
			} else if (i == iconIds.length - 1) {
				int valueX = logicXPos + fontImages[iconTypes[i]].getWidth() + 5;
				DataReader.drawNumber(g, smallNumberImage, upgradeCost[i - 1], valueX, logicYPos + 3,
						smallNumberImage.getWidth() / 10, false);
			}
			logicYPos += getFontFrameHeight(iconTypes[i]) + 3;
		}
	}

	// 画十格改造等级条，返回条的高度
	private int drawLevelBar(Graphics g, int xUpgradeBegin, int yUpgradeBegin, int curLevel) {
		int barHeight = 26;
		g.setColor(16777215);
		DataReader.fillTriangle(g, xUpgradeBegin - 2, yUpgradeBegin + 7, xUpgradeBegin - 2, yUpgradeBegin + 16,
				xUpgradeBegin - 8, yUpgradeBegin + 12);
		drawBorderedBox(g, xUpgradeBegin, yUpgradeBegin, tileImage.getWidth() / 3 * 10 + 6, 26, 0, 12637713, 0);
		xUpgradeBegin += 3;
		yUpgradeBegin += 3;
		int cellSize = tileImage.getWidth() / 3;
		for (int i = 0; i <= 9; i++) {
			if (i <= curLevel) {
				DataReader.drawImageRegion(g, tileImage, xUpgradeBegin, yUpgradeBegin, 0, 0, cellSize, tileImage.getHeight());
			} else if (i > curLevel && i <= upgradeLevel) {
				DataReader.drawImageRegion(g, tileImage, xUpgradeBegin, yUpgradeBegin, cellSize, 0, cellSize, tileImage.getHeight());
			} else {
				DataReader.drawImageRegion(g, tileImage, xUpgradeBegin, yUpgradeBegin, cellSize * 2, 0, cellSize,
						tileImage.getHeight());
			}
			xUpgradeBegin += cellSize;
		}
		g.setColor(16777215);
		yUpgradeBegin -= 3;
		xUpgradeBegin += 3;
		DataReader.fillTriangle(g, xUpgradeBegin + 2, yUpgradeBegin + 7, xUpgradeBegin + 2, yUpgradeBegin + 16,
				xUpgradeBegin + 8, yUpgradeBegin + 12);
		return barHeight;
	}

	/**
	 * Draws the portrait of heroImages[mapIndex] with the unit's title beside it and returns the
	 * baseline of that title, which callers use as the top of the next panel.
	 */
	private int drawPortrait(Graphics g, int x, int y) {
		short portraitW = (short) (heroImages[mapIndex].getWidth() + 2);
		short portraitH = (short) (heroImages[mapIndex].getHeight() + 2);
		int paddingX = 0;
		int paddingY = 0;
		int drawX = paddingX + (originX + x);
		int drawY = paddingY + (originY + y);
		drawFramedPanel(g, contentBlockImage, drawX, drawY, portraitW, portraitH, true, colorFrame);
		g.drawImage(heroImages[mapIndex], drawX + 1, drawY + 1, 20);
		int nameX = drawX + (portraitW + 5);
		int nameY = drawY + portraitH / 2;
		fillBox(g, nameX, nameY, Fonts.smallFont.stringWidth(currentUnit.title) + 20, portraitH / 2, colorDark);
		g.setColor(16777215);
		nameX += 10;
		int textY = nameY + (portraitH / 2 + 5);
		// Anchor 68 is BASELINE|LEFT, so textY is the text baseline.
		g.drawString(currentUnit.title, nameX, textY, 68);
		return textY;
	}

	private void drawEquipSubMenu(Graphics g) {
		int menuWidth = Fonts.smallFont.stringWidth(subMenuLabels[0]) * 2;
		int menuHeight = subMenuLabels.length * (Fonts.smallFont.getHeight() + 10);
		int menuX = GameCanvas.screenWidth - menuWidth >> 1;
		int menuY = GameCanvas.screenHeight - menuHeight >> 1;
		drawFramedPanel(g, dialogFrameImage, menuX, menuY, menuWidth, menuHeight, true, colorDialogTint);
		int itemY = menuY + 5;
		for (int m = 0; m < subMenuLabels.length; m++) {
			if (m == subCursor) {
				drawHighlight(g, frameImage, menuX + 8, itemY - 3, menuWidth - 16, Fonts.smallFont.getHeight() + 6, true,
						colorHighlight);
				colorText = 16777215;
			} else {
				colorText = 2861571;
			}
			g.setColor(colorText);
			g.drawString(subMenuLabels[m], GameCanvas.screenWidth >> 1, itemY, 17);
			itemY += Fonts.smallFont.getHeight() + 6;
		}
	}

	/**
	 * Draws the visible window of slots with a slot label from font 2 and the part name, or 无 for
	 * an empty slot; the arrows show when rows exist above or after the selection.
	 */
	private void drawSlotList(Graphics g, int x, int y, int width, int height, int elemH) {
		drawFramedPanel(g, contentBlockImage, x, y, width, height, true, colorFrame);
		short padX = (short) x;
		short padY = (short) y;
		x += 5;
		int tmpOffsetX = x + fontImages[2].getWidth() + 10;
		int difX = (elemH - Fonts.smallFont.getHeight()) / 2;
		byte[] entries;
		if (playerMode) {
			// Soldier labels use frames 7, 9, 8 and tank labels frames 0 to 3, one per slot index.
			entries = new byte[] { 7, 9, 8 };
		} else {
			entries = new byte[] { 0, 1, 2, 3 };
		}
		for (int i = scrollPos; i < scrollPos + visibleRows && i < unitItems.length; i++) {
			if (i == scrollPos + cursorRow) {
				drawHighlight(g, frameImage, x - 5 + 2, y + 3, width - 4, elemH, true, colorHighlight);
				colorText = 16768512;
			} else {
				colorText = 12737547;
			}
			drawFontFrame(g, 2, entries[i], x, y + 3 + difX);
			g.setColor(colorText);
			if (unitItems[i] != null) {
				g.drawString(unitItems[i].name, tmpOffsetX + 15, y + 3 + difX, 20);
			} else {
				g.drawString("无", tmpOffsetX + 15, y + 3 + difX, 20);
			}
			y += elemH;
		}
		if (scrollPos > 0) {
			g.drawImage(arrowImages[0], padX + width - arrowImages[0].getWidth() - 3, padY, 20);
		}
		if (scrollPos + cursorRow < unitItems.length - 1) {
			g.drawImage(arrowImages[1], padX + width - arrowImages[1].getWidth() - 3,
					padY + height - arrowImages[1].getHeight(), 20);
		}
	}

	/**
	 * The selected slot's icon uses the left half of changeImage and the others the right half.
	 */
	private void drawSlotIcons(Graphics g, int colX, int iconYBegin, int iconYStep) {
		int iconW = 19;
		int iconH = 19;
		for (int i = 0; i < unitItems.length; i++) {
			drawBorderedBox(g, colX, iconYBegin, iconW, iconH, 2243345, 0, 2894892);
			if (i == cursorRow + scrollPos) {
				DataReader.drawImageRegion(g, changeImage, colX + 4, iconYBegin + 3, 0, 0, changeImage.getWidth() >> 1,
						changeImage.getHeight());
			} else {
				DataReader.drawImageRegion(g, changeImage, colX + 4, iconYBegin + 3, changeImage.getWidth() >> 1, 0,
						changeImage.getWidth() >> 1, changeImage.getHeight());
			}
			iconYBegin += iconYStep;
		}
	}

	/**
	 * Draws up to six stats in two rows of three; frame 7 values appear as dot bars and the rest
	 * as numbers.
	 */
	private void drawStatPanel(Graphics g, int infX, int infYPos, int panelWidth, int panelHeight) {
		drawFramedPanel(g, contentBlockImage, infX, infYPos, panelWidth, panelHeight, true, colorFrame);
		if (unitItems[cursorRow + scrollPos] == null || statValues == null) {
			return;
		}
		infX += 3;
		infYPos += 5;
		int statSpacing = 60;
		int numberW = smallNumberImage.getWidth() / 10;
		int[] xs = new int[] { infX, infX + statSpacing, infX + statSpacing * 2 - 5 - 5, infX, infX + statSpacing,
				infX + statSpacing * 2 - 5 };
		int[] ys = new int[] { infYPos, infYPos, infYPos, infYPos + 20, infYPos + 20, infYPos + 20 };
		for (int i = 0; i < statValues.length; i++) {
			drawFontFrame(g, iconTypes[i], iconIds[i], xs[i], ys[i]);
			if (iconIds[i] == 7) {
				DataReader.drawImageRegion(g, dotBarImage, xs[i] + fontImages[iconTypes[i]].getWidth() + 1, ys[i],
						(dotBarImage.getWidth() >> 1) * statValues[i], 0, dotBarImage.getWidth() >> 1,
						dotBarImage.getHeight());
			} else {
				DataReader.drawNumber(g, smallNumberImage, statValues[i], xs[i] + fontImages[iconTypes[i]].getWidth() + 1,
						ys[i] + 4, numberW, false);
			}
		}
	}

	// 左侧为当前装备的数值，箭头右侧为候选装备的数值
	private void drawCompareStats(Graphics g, int x, int y) {
		// Draws one 80x26 box per comparison row: the current value on the left, the candidate
		// value right of the arrow, and a missing current value drawn as 0.
		int elemWidth = 80;
		int totalHeight = 26;
		short numWid = (short) (smallNumberImage.getWidth() / 10);
		short midX = (short) (x + (elemWidth / 2 - 3));
		for (int m = 0; m < focusInts.length; m++) {
			short barWidth = (short) (dotBarImage.getWidth() >> 1);
			fillBox(g, x, y, elemWidth, totalHeight, colorDark);
			drawFontFrame(g, focusInts[m], focusPositions[m], x + (elemWidth - fontImages[focusInts[m]].getWidth()) / 2, y);
			int valueY = y + getFontFrameHeight(focusInts[m]) + 2;
			if (focusValues[m] == null) {
				DataReader.drawNumber(g, smallNumberImage, 0, x + 2, valueY, numWid, false);
			} else if (focusPositions[m] == 7) {
				DataReader.drawImageRegion(g, dotBarImage, x + 2, valueY - 2, barWidth * Integer.parseInt(focusValues[m]), 0,
						barWidth, dotBarImage.getHeight());
			} else {
				DataReader.drawNumber(g, smallNumberImage, Integer.parseInt(focusValues[m]), x + 2, valueY, numWid, false);
			}
			g.setColor(16777215);
			DataReader.fillTriangle(g, midX, valueY, midX, valueY + 9, midX + 3, valueY + 5);
			if (focusPositions[m] == 7) {
				DataReader.drawImageRegion(g, dotBarImage, midX + 5, valueY - 2, barWidth * Integer.parseInt(focusAttrs[m]), 0,
						barWidth, dotBarImage.getHeight());
			} else {
				DataReader.drawNumber(g, smallNumberImage, Integer.parseInt(focusAttrs[m]), midX + 5, valueY, numWid, false);
			}
			y += totalHeight + 2;
		}
	}

	// 九宫格方式绘制面板，fill 为 true 时中间用纯色填充
	public static void drawFramedPanel(Graphics g, Image tileImg, int x, int y, int boxWidth, int boxHeight, boolean fill,
			int color) {
		short tileW = (short) (tileImg.getWidth() / 3);
		short tileH = (short) (tileImg.getHeight() / 3);
		short cols = (short) (boxWidth / tileW);
		short restW = (short) (boxWidth % tileW);
		short rows = (short) (boxHeight / tileH);
		short restH = (short) (boxHeight % tileH);
		short cornerW = tileW;
		short cornerH = tileH;
		// A box narrower than two tiles uses half its width for each corner, rounding up, so the
		// corners meet without gaps.
		if (cols < 2) {
			cornerW = (short) (boxWidth >> 1);
			if (boxWidth % 2 != 0) {
				cornerW++;
			}
			restW = 0;
		}
		if (rows < 2) {
			cornerH = (short) (boxHeight >> 1);
			if (boxHeight % 2 != 0) {
				cornerH++;
			}
			restH = 0;
		}
		// With fill set, the interior is a solid rectangle inset by 5 pixels instead of tiled
		// centre pieces.
		if (fill) {
			g.setColor(color);
			g.fillRect(x + 5, y + 5, boxWidth - 10, boxHeight - 10);
		} else {
			for (int col = 0; col < cols - 2; col++) {
				for (int row = 0; row < rows - 2; row++) {
					DataReader.drawImageRegion(g, tileImg, x + tileW * (col + 1), y + tileH * (row + 1), tileW, tileH, cornerW,
							cornerH);
				}
				if (restH > 0) {
					DataReader.drawImageRegion(g, tileImg, x + tileW * (col + 1), y + (rows - 2) * tileH, tileW, tileH, cornerW,
							restH);
				}
			}
			if (restW > 0) {
				for (int row = 0; row < rows - 2; row++) {
					DataReader.drawImageRegion(g, tileImg, x + (cols - 2) * tileW, y + tileH * (row + 1), tileW, tileH, restW,
							cornerH);
				}
				if (restH > 0) {
					DataReader.drawImageRegion(g, tileImg, x + (cols - 2) * tileW, y + (rows - 2) * tileH, tileW, tileH, restW,
							restH);
				}
			}
		}
		for (int col = 0; col < cols - 2; col++) {
			DataReader.drawImageRegion(g, tileImg, x + tileW * (col + 1), y, tileW, 0, cornerW, cornerH);
			DataReader.drawImageRegion(g, tileImg, x + tileW * (col + 1), y + boxHeight - cornerH, tileW, tileH * 2, cornerW,
					cornerH);
		}
		if (restW > 0) {
			DataReader.drawImageRegion(g, tileImg, x + (cols - 1) * tileW, y, tileW, 0, restW, cornerH);
			DataReader.drawImageRegion(g, tileImg, x + (cols - 1) * tileW, y + boxHeight - cornerH, tileW, tileH * 2, restW,
					cornerH);
		}
		for (int row = 0; row < rows - 2; row++) {
			DataReader.drawImageRegion(g, tileImg, x, y + tileH * (row + 1), 0, tileH, cornerW, cornerH);
			DataReader.drawImageRegion(g, tileImg, x + boxWidth - cornerW, y + tileH * (row + 1), tileW * 2, tileH, cornerW,
					cornerH);
		}
		if (restH > 0) {
			DataReader.drawImageRegion(g, tileImg, x, y + (rows - 1) * tileH, 0, tileH, cornerW, restH);
			DataReader.drawImageRegion(g, tileImg, x + boxWidth - cornerW, y + (rows - 1) * tileH, tileW * 2, tileH, cornerW,
					restH);
		}
		DataReader.drawImageRegion(g, tileImg, x, y, 0, 0, cornerW, cornerH);
		DataReader.drawImageRegion(g, tileImg, x + boxWidth - cornerW, y, tileW * 2, 0, cornerW, cornerH);
		DataReader.drawImageRegion(g, tileImg, x, y + boxHeight - cornerH, 0, tileH * 2, cornerW, cornerH);
		DataReader.drawImageRegion(g, tileImg, x + boxWidth - cornerW, y + boxHeight - cornerH, tileW * 2, tileH * 2, cornerW,
				cornerH);
	}

	/**
	 * Three-slice horizontal strip built the same way as drawFramedPanel but with a single row;
	 * returns the strip height.
	 */
	public static short drawFrameStrip(Graphics g, Image frameImg, int infX, int infYPos, int boxWidth) {
		short sourceW = (short) (frameImg.getWidth() / 3);
		short sourceH = (short) frameImg.getHeight();
		short blockCount = (short) (boxWidth / sourceW);
		short restW = (short) (boxWidth % sourceW);
		for (int i = 0; i < blockCount - 2; i++) {
			DataReader.drawImageRegion(g, frameImg, infX + sourceW * (i + 1), infYPos, sourceW, 0, sourceW, sourceH);
		}
		if (restW > 0) {
			DataReader.drawImageRegion(g, frameImg, infX + (blockCount - 1) * sourceW, infYPos, sourceW, 0, restW, sourceH);
		}
		DataReader.drawImageRegion(g, frameImg, infX, infYPos, 0, 0, sourceW, sourceH);
		DataReader.drawImageRegion(g, frameImg, infX + boxWidth - sourceW, infYPos, sourceW * 2, 0, sourceW, sourceH);
		return sourceH;
	}

	/**
	 * Plays the menu animation to its last frame, then switches from the opening action 0 to the
	 * first entry's action.
	 */
	public void drawMainMenu(Graphics g) {
		fillBox(g, 0, GameCanvas.screenHeight - 53, menuSprite.getWidth(), 53, 0);
		menuSprite.paint(g);
		if (menuSprite.getFrame() < menuSprite.getFrameCount() - 1) {
			menuSprite.nextFrame();
		} else if (menuSprite.getAction() == 0) {
			menuSprite.setAction(1);
		}
	}

	/**
	 * Draws the boarding list above the main menu sprite, sized to seven wide characters and one
	 * row per name.
	 */
	private void drawBoardingMenu(Graphics g) {
		short xScreenDiff = (short) menuSprite.getHeight();
		short pseWidth = (short) Fonts.smallFont.stringWidth("啊啊啊啊啊啊啊");
		short pseHeight = (short) ((Fonts.smallFont.getHeight() + 2) * boardingNames.length + 8);
		int pseLeft = 20;
		short pseTop = (short) (GameCanvas.screenHeight - pseHeight - xScreenDiff - 1);
		drawFramedPanel(g, dialogFrameImage, pseLeft, pseTop, pseWidth, pseHeight, true, colorDialogTint);
		short platformTop = (short) (pseTop + 4);
		for (int m = 0; m < boardingNames.length; m++) {
			if (m == boardingIndex) {
				drawHighlight(g, frameImage, (short) (pseLeft + 8),
						(short) (platformTop + m * (Fonts.smallFont.getHeight() + 2) - 1), (short) (pseWidth - 16),
						(short) (Fonts.smallFont.getHeight() + 2), true, colorHighlight);
				g.setColor(16777215);
			} else {
				g.setColor(1552128);
			}
			g.drawString(boardingNames[m], pseLeft + (pseWidth - Fonts.smallFont.stringWidth(boardingNames[m])) / 2,
					platformTop + m * (Fonts.smallFont.getHeight() + 2), 0);
		}
	}

	/**
	 * Shows the unit's title and status icons, a gauge with current/max numbers (soldier count for
	 * soldiers, hp for tanks), the button column and the stat table.
	 */
	public void drawStatusScreen(Graphics g) {
		int rowGap = 8;
		int panelGap = 7;
		int bgWidth = 48;
		int bgHeight = 146;
		int skillOuterW = 45;
		int skillOuterH = 106;
		int statOuterW = 113;
		int statOuterH = 107;
		int nameX = 7;
		short originX = this.originX;
		short originY = this.originY;
		int infoW = 72;
		int infoY = 34;
		short baseX = originX;
		int skillUnitH = 27;
		drawBackground(g, (short) bgWidth, (short) bgHeight);
		int panelY = originY + backPanelImage.getHeight() + bgWidth + rowGap - 8;
		int psePosition = baseX + panelGap;
		drawFramedPanel(g, contentBlockImage, psePosition, panelY, skillOuterW, skillOuterH, true, colorFrame);
		int skillPosition = psePosition + (skillOuterW + panelGap);
		drawFramedPanel(g, contentBlockImage, skillPosition, panelY, statOuterW, statOuterH, true, colorFrame);
		int frmDiff = Fonts.smallFont.getHeight() / 2;
		fillBox(g, originX + nameX, originY + infoY, infoW - nameX - 3, frmDiff, colorDark);
		currentUnit.drawStatusIcons(g, statusImage, originX + nameX, originY + infoY + frmDiff + statusImage.getHeight() / 5);
		g.setColor(16777215);
		g.drawString(currentUnit.title, originX + nameX + (infoW - nameX - 3) / 2, originY + infoY + frmDiff, 33);
		int digitW = numberImage.getWidth() / 11;
		if (playerMode) {
			EnemyData soldier = (EnemyData) currentUnit;
			int barX = originX + infoW;
			int barY = originY + infoY;
			drawFontFrame(g, 2, 6, barX, barY - 5);
			int gaugeX = barX + (fontImages[2].getWidth() + 5);
			// Gauge width is proportional: 30 soldiers of 120 on a 60-pixel image fills 15 pixels.
			drawGauge(g, hpImage, gaugeX, barY, soldier.soldiers * hpImage.getWidth() / soldier.getMaxSoldiers());
			int numX = gaugeX - (fontImages[2].getWidth() + 5);
			int numY = barY + (hpImage.getHeight() / 2 + 4);
			int nowPoint = numX + DataReader.drawNumber(g, numberImage, soldier.soldiers, numX, numY, digitW, false);
			nowPoint += 3;
			// Cell 10 of numberImage separates the current and maximum numbers.
			DataReader.drawImageRegion(g, numberImage, nowPoint, numY, digitW * 10, 0, digitW, numberImage.getHeight());
			DataReader.drawNumber(g, numberImage, soldier.getMaxSoldiers(), nowPoint + (3 + digitW), numY, digitW, false);
		} else {
			Player tank = (Player) currentUnit;
			int barX = originX + infoW;
			int barY = originY + infoY;
			drawFontFrame(g, 2, 5, barX, barY - 5);
			int gaugeX = barX + (fontImages[2].getWidth() + 5);
			drawGauge(g, spImage, gaugeX, barY, tank.hp * spImage.getWidth() / tank.getMaxHp());
			int numX = gaugeX - (fontImages[2].getWidth() + 5);
			int numY = barY + (spImage.getHeight() / 2 + 4);
			int nowPoint = numX + DataReader.drawNumber(g, numberImage, tank.hp, numX, numY, digitW, false);
			nowPoint += 3;
			DataReader.drawImageRegion(g, numberImage, nowPoint, numY, digitW * 10, 0, digitW, numberImage.getHeight());
			DataReader.drawNumber(g, numberImage, tank.getMaxHp(), nowPoint + (3 + digitW), numY, digitW, false);
		}
		for (int m = 0; m < itemCodes.length; m++) {
			Image buttonImg;
			int buttonColor;
			if (m == subIndex) {
				drawHighlight(g, frameImage, psePosition + 2, panelY + skillUnitH * m + 2, skillOuterW - 4, skillUnitH, true,
						colorHighlight);
				buttonImg = buttonFocusImage;
				buttonColor = colorSel;
			} else {
				buttonImg = buttonImage;
				buttonColor = colorBtn;
			}
			drawFramedPanel(g, buttonImg, psePosition + 2, panelY + skillUnitH * m + 2, skillOuterW - 4, skillUnitH, true,
					buttonColor);
			drawFontFrame(g, 2, itemCodes[m], psePosition + 10, panelY + skillUnitH * m + 7);
		}
		drawStatValues(g, skillPosition + 7, panelY + 4, digitW);
	}

	/**
	 * Draws the candidate list on the left and the stat comparison on the right.
	 */
	private void drawCandidateScreen(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		drawBackground(g, (short) 190, (short) 0);
		int topOffset = 32;
		short blkX = (short) (originX + 10);
		short blkY = (short) (originY + topOffset);
		drawFramedPanel(g, contentBlockImage, blkX, blkY, 72, 144, true, colorFrame);
		if (itemList != null) {
			int textStartX = blkX + 10;
			int textStartY = blkY + 10;
			int itemH = Fonts.smallFont.getHeight() + 4;
			for (int m = listOffset; m < listOffset + pageSize && m < itemList.length; m++) {
				if (m == listOffset + listCursor) {
					drawHighlight(g, frameImage, blkX + 2, textStartY - 2, 68, itemH, true, colorHighlight);
					colorText = 16768512;
				} else {
					colorText = 12737547;
				}
				g.setColor(colorText);
				g.drawString(itemList[m].name, textStartX, textStartY, 20);
				textStartY += itemH;
			}
			if (listOffset > 0) {
				g.drawImage(arrowImages[0], blkX + 72 - arrowImages[0].getWidth() - 3, blkY, 20);
			}
			if (listOffset + listCursor < itemList.length - 1) {
				g.drawImage(arrowImages[1], blkX + 72 - arrowImages[1].getWidth() - 3, blkY + 144 - arrowImages[1].getHeight(),
						20);
			}
		}
		drawCompareStats(g, blkX + 72 + 10, blkY + 2);
	}

	/**
	 * Draws one row per member that can be picked; unmanned tanks are skipped, and row advances
	 * only when a name is drawn, so the highlight matches memberTeamIndex(mapIndex).
	 */
	private void drawMemberSelect(Graphics g) {
		int pseWidth = Fonts.smallFont.stringWidth("啊啊啊啊啊啊");
		int pseHeight = (Fonts.smallFont.getHeight() + 4) * sellableCount + 12;
		int pseLeft = GameCanvas.screenWidth - pseWidth >> 1;
		int pseTop = GameCanvas.screenHeight - pseHeight >> 1;
		drawFramedPanel(g, dialogFrameImage, pseLeft, pseTop, pseWidth, pseHeight, true, colorDialogTint);
		pseTop += 8;
		int row = 0;
		int selected = memberTeamIndex(mapIndex);
		for (int m = 0; m < MapScene.teamOrder.length; m++) {
			if (m == selected) {
				drawHighlight(g, frameImage, pseLeft + 8, pseTop + row * (Fonts.smallFont.getHeight() + 4) - 2, pseWidth - 16,
						Fonts.smallFont.getHeight() + 4, true, colorHighlight);
				g.setColor(16777215);
			} else {
				g.setColor(1552128);
			}
			int uIndex;
			if (MapScene.teamOrder[m][0] == 0) {
				uIndex = MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex();
				if (uIndex == -1) {
					continue;
				}
			} else {
				uIndex = MapScene.teamOrder[m][1];
			}
			g.drawString(MapScene.soldiers[uIndex].title, GameCanvas.screenWidth >> 1, pseTop + row++ * (Fonts.smallFont.getHeight() + 4), 17);
		}
	}

	/**
	 * Back pops the screen but does not return, so the rest of the handler still runs in the same
	 * call.
	 */
	private void handleCandidateInput() {
		if (KeyInput.isPressed(524288)) {
			popScreen();
			requestRedraw();
		}
		// With no candidates, other keys are consumed by zeroing keyState.
		if (itemList == null) {
			KeyInput.keyState = 0;
			return;
		}
		if (KeyInput.isPressed(16896)) {
			if (itemList.length > pageSize) {
				if (listCursor < pageSize - 1) {
					listCursor++;
				} else if (listOffset < itemList.length - pageSize) {
					listOffset++;
				}
			} else if (listCursor < itemList.length - 1) {
				listCursor++;
			}
			updateFocusAttributes(itemList[listCursor + listOffset]);
		} else if (KeyInput.isPressed(8200)) {
			if (listCursor > 0) {
				listCursor--;
			} else if (listOffset > 0) {
				listOffset--;
			}
			updateFocusAttributes(itemList[listCursor + listOffset]);
		} else if (KeyInput.isPressed(393280)) {
			equipSelectedCandidate();
		}
	}

	/**
	 * Equips the highlighted candidate, refreshes the stat panel for the selected slot and returns
	 * to the equipment screen.
	 */
	private void equipSelectedCandidate() {
		equipItem(itemList[listCursor + listOffset], true);
		updateStatValues();
		popScreen();
		requestRedraw();
	}

	/**
	 * Calls the slot setter matching the item kind; flag is passed through unchanged, and kinds
	 * that do not fit the current unit are ignored.
	 */
	private void equipItem(EquipData item, boolean flag) {
		if (playerMode) {
			EnemyData soldier = (EnemyData) currentUnit;
			switch (item.kind) {
			case 1:
				soldier.setWeapon(item, flag);
				break;
			case 3:
				soldier.setArmor(item, flag);
				break;
			case 4:
				soldier.setShield(item, flag);
				break;
			default:
				break;
			}
		} else {
			Player tank = (Player) currentUnit;
			switch (item.kind) {
			case 5:
				tank.equipSlot0(item, flag);
				break;
			case 6:
				tank.equipSlot1(item, flag);
				break;
			case 7:
				tank.equipSlot2(item, flag);
				break;
			case 8:
				tank.equipSlot3(item, flag);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Besides drawing, this picks curItems, curCounts and curCount from the active tab, so the
	 * item handlers depend on this having run for the current tab.
	 */
	public void drawItemScreen(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		int bgWidth = 104;
		int bgHeight = 91;
		int listW = 162;
		int descWidth = 154;
		int descHeight = 50;
		int listX = 8;
		int listY = 27;
		int descX = 12;
		int descY = 127;
		int labelWidth = 102;
		int labelHeight = 18;
		int labelX = 37;
		int labelY = 183;
		drawBackground(g, (short) bgWidth, (short) bgHeight);
		drawFramedPanel(g, contentBlockImage, originX + listX, originY + listY, listW, 84, true, colorFrame);
		drawFramedPanel(g, contentBlockImage, originX + descX, originY + descY, descWidth, descHeight, true, colorFrame);
		fillBox(g, originX + labelX, originY + labelY, labelWidth, labelHeight, colorDark);
		moneySprite.paint(g, originX + labelX + 5, originY + labelY + 3);
		moneySprite.nextFrame();
		DataReader.drawNumber(g, numberImage, Fighter.nextId, originX + labelX + 5 + 10 + 10, originY + labelY + 3,
				numberImage.getWidth() / 11, false);
		switch (menuCodes[codeIndex]) {
		case 2:
			curItems = typeDItems;
			curCounts = typeDCounts;
			curCount = typeDItems.length;
			break;
		case 3:
			curItems = typeCItems;
			curCounts = typeCCounts;
			curCount = typeCItems.length;
			break;
		case 4:
			curItems = typeEItems;
			curCounts = typeECounts;
			curCount = typeEItems.length;
			break;
		case 9:
			curItems = typeAItems;
			curCounts = typeACounts;
			curCount = typeAItems.length;
			break;
		case 10:
			curItems = typeBItems;
			curCounts = typeBCounts;
			curCount = typeBItems.length;
			break;
		default:
			break;
		}
		// Stack counts are drawn at four fifths of the list width.
		int drawX = originX + listW * 4 / 5;
		int drawY = originY;
		for (int m = itemScroll; m < itemScroll + pageSize && m < curCount; m++) {
			if (curItems[m] != null) {
				int btnColor;
				if (m == itemCursor + itemScroll) {
					drawHighlight(g, frameImage, originX + listX + 3, drawY + listY + 2, listW - 6, rowHeight, true,
							colorHighlight);
					btnColor = 16768512;
				} else {
					btnColor = 12737547;
				}
				g.setColor(btnColor);
				g.drawString(curItems[m].name, originX + listX + 12, drawY + listY + 4, 20);
				g.drawString(curCounts[m] + "", drawX, drawY + listY + 4, 20);
				drawY += rowHeight;
			}
		}
		if (itemScroll > 0) {
			g.drawImage(arrowImages[0], originX + descX + listW - arrowImages[0].getWidth() - 3, originY + listY, 20);
		}
		if (itemScroll + itemCursor < curItems.length - 1) {
			g.drawImage(arrowImages[1], originX + descX + listW - arrowImages[1].getWidth() - 3,
					originY + listY + 84 - arrowImages[1].getHeight(), 20);
		}
		g.setColor(9830399);
		if (curItems != null && curItems.length != 0 && curItems[itemCursor + itemScroll] != null) {
			drawAutoScrollText(g, getItemDescription(curItems[itemCursor + itemScroll]), originX + descX + 5,
					originY + descY + 4, descWidth - 10, (Fonts.smallFont.getHeight() + 5) * 2);
			if (inSubSelect) {
				drawChoiceDialog(g, true);
			} else if (inUseMenu) {
				drawUseTargets(g);
			}
		}
	}

	/**
	 * Draws the panel and the contents of the active settings tab: volume, save slots for both
	 * save and load, or help text.
	 */
	public void drawSettingsScreen(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		int bgWidth = 190;
		int panelW = 160;
		int panelH = 152;
		drawBackground(g, (short) bgWidth, (short) 0);
		drawFramedPanel(g, contentBlockImage, (short) (originX + (176 - panelW >> 1)), (short) (originY + 25), panelW, panelH,
				true, colorFrame);
		switch (menuCodes[codeIndex]) {
		case 5:
			drawVolumeOptions(g);
			break;
		case 6:
		case 7:
			drawSaveSlots(g);
			break;
		case 11:
			drawHelpText(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Empty slots show their default name, the selected filled slot scrolls its text as a marquee,
	 * and others are clipped to their button.
	 */
	private void drawSaveSlots(Graphics g) {
		String[] options = { "存档一", "存档二", "存档三" };
		int lblkW1 = 156;
		int lblkH1 = 47;
		short lblkX1 = (short) (GameCanvas.screenWidth - lblkW1 >> 1);
		short lblkY1 = (short) ((GameCanvas.screenHeight - 208 >> 1) + 31);
		short plbkYOffset = (short) (lblkH1 - Fonts.smallFont.getHeight() >> 1);
		for (int i = 0; i < saveSlots.length; i++) {
			if (i == slotIndex) {
				drawHighlight(g, frameImage, lblkX1, lblkY1, lblkW1, lblkH1, true, colorHighlight);
				drawFramedPanel(g, buttonFocusImage, lblkX1 + 1, lblkY1 + 3, lblkW1 - 2, lblkH1 - 6, true, colorSel);
				colorText = 16777215;
			} else {
				drawFramedPanel(g, buttonImage, lblkX1 + 1, lblkY1 + 3, lblkW1 - 2, lblkH1 - 6, true, colorBtn);
				colorText = 2861571;
			}
			g.setColor(colorText);
			if (saveSlots[i][0] == null) {
				g.drawString(options[i], GameCanvas.screenWidth >> 1, lblkY1 + plbkYOffset, 17);
			} else if (i == slotIndex) {
				drawMarqueeText(g, saveSlots[i][1], lblkX1 + 1, lblkY1 + 3, lblkW1 - 2, lblkH1 - 6, lblkY1 + plbkYOffset);
			} else {
				g.setClip(lblkX1 + 1, lblkY1 + 3, lblkW1 - 2, lblkH1 - 6);
				g.drawString(saveSlots[i][1], GameCanvas.screenWidth >> 1, lblkY1 + plbkYOffset, 17);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			lblkY1 += lblkH1;
		}
	}

	/**
	 * Option i draws 3 - i volume bars, so the first option has three bars and the last has none,
	 * with a cross drawn over its icon.
	 */
	private void drawVolumeOptions(Graphics g) {
		int lblkW1 = 156;
		int lblkH1 = 35;
		short lblkX1 = (short) (GameCanvas.screenWidth - lblkW1 >> 1);
		short lblkY1 = (short) ((GameCanvas.screenHeight - 208 >> 1) + 31);
		int plbkXOffset = 34;
		int iconX = lblkX1 + plbkXOffset + 28;
		for (int i = 0; i < volumeLabels.length; i++) {
			if (i == slotIndex) {
				drawHighlight(g, frameImage, lblkX1, lblkY1, lblkW1, lblkH1, true, colorHighlight);
				drawFramedPanel(g, buttonFocusImage, lblkX1 + plbkXOffset, lblkY1 + 2, lblkW1 - plbkXOffset * 2, lblkH1 - 4,
						true, colorSel);
				DataReader.drawImageRegion(g, soundImage, iconX, lblkY1 + 2 + 7, soundImage.getWidth() >> 1, 0,
						soundImage.getWidth() >> 1, soundImage.getHeight());
				colorText = 16777215;
			} else {
				drawFramedPanel(g, buttonImage, lblkX1 + plbkXOffset, lblkY1 + 2, lblkW1 - plbkXOffset * 2, lblkH1 - 4, true,
						colorBtn);
				DataReader.drawImageRegion(g, soundImage, iconX, lblkY1 + 2 + 7, 0, 0, soundImage.getWidth() >> 1,
						soundImage.getHeight());
				colorText = 2861571;
			}
			g.setColor(colorText);
			// 音量格数随档位递减
			for (int n = 3; n - i > 0; n--) {
				fillBox(g, iconX + soundImage.getWidth() / 2 + (n - i) * 6, lblkY1 + 2 + 12 - (n - i) * 1, 3,
						8 + (n - i) * 2, colorText);
			}
			if (i == 3) {
				int plbkCross = soundImage.getHeight() - 6;
				g.drawLine(iconX + soundImage.getWidth() / 2 + 6, lblkY1 + 5 + 7,
						iconX + soundImage.getWidth() / 2 + 6 + plbkCross, lblkY1 + 5 + 7 + plbkCross);
				g.drawLine(iconX + soundImage.getWidth() / 2 + 6 + plbkCross, lblkY1 + 5 + 7,
						iconX + soundImage.getWidth() / 2 + 6, lblkY1 + 5 + 7 + plbkCross);
			}
			lblkY1 += lblkH1;
		}
	}

	private void drawHelpText(Graphics g) {
		RichText scrollText = this.scrollText;
		short originX = this.originX;
		drawScrollText(g, scrollText, originX + (176 - textWidth >> 1), originY + 35, textWidth, textHeight);
	}

	/**
	 * Draws the parsed text from line scrollPos2 with arrows when lines lie above or below the
	 * visible part.
	 */
	private void drawScrollText(Graphics g, RichText rt2, int x, int y, int w, int h) {
		rt2.draw(g, x, y, scrollPos2);
		if (scrollPos2 > 0) {
			g.drawImage(arrowImages[0], x + w - arrowImages[0].getWidth(), y - arrowImages[0].getHeight(), 20);
		}
		if (scrollPos2 + scrollMax < scrollTotal) {
			g.drawImage(arrowImages[1], x + w - arrowImages[0].getWidth(), y + h, 20);
		}
	}

	// 文字超过显示行数时定时向下滚动
	private void drawAutoScrollText(Graphics g, String rawText, int x, int y, int tw, int th) {
		if (menuText == null) {
			menuText = new RichText();
		}
		menuText.setColor(2861571);
		// The text is parsed on every call; the returned value is the number of lines that fit in
		// the box.
		int visibleLines = menuText.parseText(rawText, tw, th, 0, 0);
		int totalLines = menuText.getLineCount();
		menuText.draw(g, x, y, scrollX);
		// Advances one line after more than 50 calls. With five lines and two visible, scrollX
		// goes 0, 1, 2, 3 and is reset to 0 at 4, because 4 + 2 exceeds 5.
		if (totalLines > visibleLines && scrollTicks++ > 50) {
			scrollX++;
			requestRedraw();
			scrollTicks = 0;
			if (scrollX + visibleLines > totalLines) {
				scrollX = 0;
			}
		}
	}

	/**
	 * Draws the chip grid and the focused chip's description; a chip neither unlocked nor equipped
	 * shows frame 0 instead of its cost frame.
	 */
	private void drawChipScreen(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		int bgWidth = 190;
		int blkW = 161;
		int blkH1 = 114;
		int blkH2 = 45;
		int ifX = 7;
		int ifY = 24;
		drawBackground(g, (short) bgWidth, (short) 0);
		drawFramedPanel(g, contentBlockImage, originX + ifX, originY + ifY, blkW, blkH1, true, colorFrame);
		drawFramedPanel(g, contentBlockImage, originX + ifX, originY + ifY + blkH1 + 3, blkW, blkH2, true, colorFrame);
		g.drawImage(chipGroundImage, originX + ifX + 9, originY + ifY + 2, 20);
		int cellW = 13 + fontImages[4].getWidth();
		int cellH = 5 + getFontFrameHeight(4);
		for (int m = 0; m < Fonts.chipCosts.length; m++) {
			int column = m % columnCount;
			int row = m / columnCount;
			if ((Fonts.unlockedFlags[m] | Fonts.equippedFlags[m]) == 0) {
				drawFontFrame(g, 4, 0, originX + ifX + 9 + 13 + cellW * column, originY + ifY + 2 + 5 + cellH * row);
			} else {
				drawFontFrame(g, 4, Fonts.chipCosts[m], originX + ifX + 9 + 13 + cellW * column,
						originY + ifY + 2 + 5 + cellH * row);
			}
			// With four columns, row 2 and column 1 gives chip index 9.
			if (m == scrollPos * columnCount + cursorRow) {
				focusSprite.paint(g, originX + ifX + 9 + 13 + 15 + cellW * column, originY + ifY + 2 + 5 + 5 + cellH * row);
				focusSprite.nextFrame();
			}
		}
		drawAutoScrollText(g, Fonts.chipDescriptions[scrollPos * columnCount + cursorRow], originX + ifX + 5,
				originY + ifY + blkH1 + 3 + 2, blkW - 10, blkH2 - 4);
	}

	private void drawTaskScreen(Graphics g) {
		short originX = this.originX;
		short originY = this.originY;
		int bgWidth = 190;
		int blkW = 160;
		int blkH1 = 152;
		drawBackground(g, (short) bgWidth, (short) 0);
		short bblkX1 = (short) (originX + (176 - blkW >> 1));
		short bblkY1 = (short) (originY + 25);
		drawFramedPanel(g, contentBlockImage, bblkX1, bblkY1, blkW, blkH1, true, colorFrame);
		if (inDetail) {
			drawTaskDetail(g, originX + (176 - textWidth >> 1), originY + 35, textWidth, textHeight);
		} else {
			drawTaskList(g, bblkX1, bblkY1, (short) blkW);
		}
	}

	/**
	 * Reparses the focused task's text on every paint so scrollMax and scrollTotal follow the
	 * current entry.
	 */
	private void drawTaskDetail(Graphics g, int px0, int py0, int tw, int th) {
		if (textBox2 == null) {
			textBox2 = new RichText();
		}
		if (entryValues != null && entryValues[pageStart + focusIndex] != null) {
			scrollMax = (short) textBox2.parseText(entryValues[pageStart + focusIndex], tw, th, 0, 0);
			scrollTotal = (short) textBox2.getLineCount();
		}
		drawScrollText(g, textBox2, px0, py0, tw, th);
	}

	/**
	 * Restarts both the marquee offset and the help/task text position.
	 */
	private void resetTextScroll() {
		textScrollX = 0;
		scrollPos2 = 0;
	}

	/**
	 * Draws visibleCount rows starting at pageStart; rows past the last entry show 空, and nothing
	 * is written while entryNames is null.
	 */
	private void drawTaskList(Graphics g, short orgX, short orgY, short ifW) {
		int blkH = 35;
		int ifOffX = 5;
		short selOffY = (short) (blkH - Fonts.smallFont.getHeight() >> 1);
		short selW = (short) (ifW - ifOffX * 2 - 4);
		for (int m = pageStart; m < pageStart + visibleCount; m++) {
			if (m == pageStart + focusIndex) {
				drawHighlight(g, frameImage, orgX + 2, orgY + 7, ifW - 4, blkH, true, colorHighlight);
				drawFramedPanel(g, buttonFocusImage, orgX + ifOffX + 2, orgY + 7 + 1, selW, blkH - 2, true, colorSel);
				colorText = 16777215;
			} else {
				drawFramedPanel(g, buttonImage, orgX + ifOffX + 2, orgY + 7 + 1, selW, blkH - 2, true, colorBtn);
				colorText = 2861571;
			}
			g.setColor(colorText);
			if (entryNames != null) {
				if (m < entryNames.length) {
					if (m == pageStart + focusIndex) {
						drawMarqueeText(g, entryNames[m], orgX + ifOffX + 2, orgY + 7 + 1, selW, blkH - 2, orgY + selOffY + 7);
					} else {
						g.setClip(orgX + ifOffX + 2, orgY + 7 + 1, selW, blkH - 2);
						g.drawString(entryNames[m], GameCanvas.screenWidth / 2, orgY + selOffY + 7, 17);
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
				} else {
					g.drawString("空", GameCanvas.screenWidth / 2, orgY + selOffY + 7, 17);
				}
			}
			orgY += blkH;
		}
	}

	// 文字过长时在裁剪区内横向滚动
	public static void drawMarqueeText(Graphics g, String rawText, int orgX, int orgY, int w, int h, int y) {
		// Text narrower than the box is centred and does not move.
		if (Fonts.smallFont.stringWidth(rawText) < w) {
			g.drawString(rawText, GameCanvas.screenWidth / 2, y, 17);
		} else {
			g.setClip(orgX, orgY, w, h);
			g.drawString(rawText, orgX + w / 2 + textScrollX, y, 20);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Otherwise the text starts at the box centre and moves 2 pixels left per call,
			// restarting at w / 2 once it has moved a full text width past.
			if (textScrollX < -Fonts.smallFont.stringWidth(rawText)) {
				textScrollX = (short) (w >> 1);
			} else {
				textScrollX -= 2;
			}
		}
	}

	/**
	 * Draws the tab header and both soft-key hints inside the centred 176x208 layout, then
	 * restores the full-screen clip.
	 */
	private void drawBackground(Graphics g, short bodyHeight, short extraHeight) {
		short left = (short) (GameCanvas.screenWidth - 176 >> 1);
		short top = (short) (GameCanvas.screenHeight - 208 >> 1);
		drawTabHeader(g, 1, left, top, bodyHeight, extraHeight);
		if (showLeftSoftKey) {
			drawSoftKeys(g, left, top, 176, 208, true, false);
		}
		if (showRightSoftKey) {
			drawSoftKeys(g, left, top, 176, 208, false, true);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Each key shows one half of overlayImage through a clip: anchor 36 (BOTTOM|LEFT) places the
	 * left half and anchor 40 (BOTTOM|RIGHT) the right half.
	 */
	public static void drawSoftKeys(Graphics g, int px0, int py0, int w, int h, boolean leftKey, boolean rightKey) {
		if (leftKey) {
			g.setClip(px0 + 3, py0 + h - overlayImage.getHeight() - 3, overlayImage.getWidth() >> 1, overlayImage.getHeight());
			g.drawImage(overlayImage, px0 + 3, py0 + h - 3, 36);
		}
		if (rightKey) {
			g.setClip(px0 + w - overlayImage.getWidth() / 2 - 3, py0 + h - overlayImage.getHeight() - 3,
					overlayImage.getWidth() >> 1, overlayImage.getHeight());
			g.drawImage(overlayImage, px0 + w - 3, py0 + h - 3, 40);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws slotTable rows from font 3, whose 13 frames give the row height, and returns the y
	 * after the last row.
	 */
	public int drawStatValues(Graphics g, int orgX, int y, int digitW) {
		int rowH = fontImages[3].getHeight() / 13;
		for (int m = 0; slotTable != null && m < slotTable.length; m++) {
			drawFontFrame(g, 3, slotTable[m][0], orgX, y);
			DataReader.drawNumber(g, numberImage, slotTable[m][1], orgX + 25, y, digitW, false);
			y += rowH + 7;
		}
		return y;
	}

	/**
	 * Fills a plain rectangle in color and restores the full-screen clip afterwards.
	 */
	public static void drawHighlight(Graphics g, Image tileImg, int px0, int py0, int w, int h, boolean borderLap, int color) {
		g.setClip(px0, py0, w, h);
		g.setColor(color);
		g.fillRect(px0, py0, w, h);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawUpgradeConfirm(Graphics g) {
		int lblkW = Fonts.smallFont.stringWidth(messageText) + 20;
		int lblkH = (Fonts.smallFont.getHeight() + 10) * 2;
		int lblkX = GameCanvas.screenWidth - lblkW >> 1;
		int lblkY = GameCanvas.screenHeight - lblkH >> 1;
		int labelW = Fonts.smallFont.stringWidth("确定") + 8;
		drawFramedPanel(g, dialogFrameImage, lblkX, lblkY, lblkW, lblkH, true, colorDialogTint);
		g.setColor(12737547);
		g.drawString(messageText, lblkX + (lblkW - Fonts.smallFont.stringWidth(messageText) >> 1), lblkY + 5, 0);
		// The selected label is drawn in a different colour and 2 pixels higher than the other.
		if (confirmYes) {
			g.setColor(16776960);
			g.drawString("确定", lblkX + lblkW - (labelW * 2 + 12), lblkY + Fonts.smallFont.getHeight() + 13, 0);
			g.setColor(16777215);
			g.drawString("取消", lblkX + lblkW - (labelW * 1 + 5), lblkY + Fonts.smallFont.getHeight() + 15, 0);
		} else {
			g.setColor(16777215);
			g.drawString("确定", lblkX + lblkW - (labelW * 2 + 10), lblkY + Fonts.smallFont.getHeight() + 15, 0);
			g.setColor(16776960);
			g.drawString("取消", lblkX + lblkW - (labelW * 1 + 7), lblkY + Fonts.smallFont.getHeight() + 13, 0);
		}
	}

	/**
	 * Font images are vertical strips of equal frames, so frame n starts at n times the frame
	 * height.
	 */
	public void drawFontFrame(Graphics g, int fontIndex, int frameIndex, int px0, int py0) {
		int frameH = getFontFrameHeight(fontIndex);
		DataReader.drawImageRegion(g, fontImages[fontIndex], px0, py0, 0, frameIndex * frameH, fontImages[fontIndex].getWidth(),
				frameH);
	}

	/**
	 * Frame counts per font image are 16, 11, 13 and 10 for indices 1 to 4; any other index gives
	 * height 0.
	 */
	private int getFontFrameHeight(int fontIndex) {
		int frameH = 0;
		switch (fontIndex) {
		case 1:
			frameH = fontImages[fontIndex].getHeight() / 16;
			break;
		case 2:
			frameH = fontImages[fontIndex].getHeight() / 11;
			break;
		case 3:
			frameH = fontImages[fontIndex].getHeight() / 13;
			break;
		case 4:
			frameH = fontImages[fontIndex].getHeight() / 10;
			break;
		default:
			break;
		}
		return frameH;
	}

	/**
	 * Fills the rectangle through a matching clip and then restores the full-screen clip.
	 */
	public static void fillBox(Graphics g, int px0, int py0, int w, int h, int color) {
		g.setColor(color);
		g.setClip(px0, py0, w, h);
		g.fillRect(px0, py0, w, h);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws an outer and an inner outline and fills the inside inset by 2 pixels.
	 */
	public static void drawBorderedBox(Graphics g, int px0, int py0, int w, int h, int outerColor, int innerColor,
			int fillColor) {
		g.setClip(px0, py0, w, h);
		g.setColor(outerColor);
		g.drawRect(px0, py0, w, h);
		g.setColor(innerColor);
		g.drawRect(px0 + 1, py0 + 1, w - 2, h - 2);
		g.setColor(fillColor);
		g.fillRect(px0 + 2, py0 + 2, w - 4, h - 4);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// 图片上半为底槽，下半为满条，按 fillW 截取
	public static void drawGauge(Graphics g, Image img, int px0, int py0, int fillW) {
		int width = img.getWidth();
		int height = img.getHeight();
		// The lower half is drawn at full width first, then the upper half is drawn over it
		// cropped to fillW pixels.
		DataReader.drawImageRegion(g, img, px0, py0, 0, height >> 1, width, height >> 1);
		DataReader.drawImageRegion(g, img, px0, py0, 0, 0, fillW, height >> 1);
	}

	/**
	 * Redraws the full background only while needsRedraw is set, but redraws the centre tab and
	 * the bouncing arrows on every call.
	 */
	private int drawTabHeader(Graphics g, int fontIndex, int x, int y, short bodyHeight, short extraHeight) {
		int tabW = 75;
		short tabH = (short) (backPanelImage.getHeight() + 5);
		int leftArrow = -1;
		int rightArrow = -1;
		int bodyY = y + backPanelImage.getHeight() + 5 - 4;
		if (needsRedraw) {
			drawFrameStrip(g, backPanelImage, x, y + 5, 176);
			if (codeIndex > 0) {
				drawFontFrame(g, fontIndex, menuCodes[codeIndex - 1], x + 2, y + 7);
			}
			if (codeIndex < menuCodes.length - 1) {
				drawFontFrame(g, fontIndex, menuCodes[codeIndex + 1], x + 176 - 20 - fontImages[fontIndex].getWidth(), y + 7);
			}
			// A black strip at alpha 153 is laid over the header so the neighbouring tab icons
			// look dimmed.
			g.drawImage(createTranslucentImage(176, backPanelImage.getHeight(), 0, 153), x, y + 5, 20);
			drawFramedPanel(g, blockImage, x, bodyY, 176, bodyHeight, true, colorPanel);
			if (extraHeight != 0) {
				drawFramedPanel(g, blockImage, x, bodyY + (bodyHeight - 4), 176, extraHeight, true, colorPanel);
			}
			needsRedraw = false;
		}
		int tabX = (176 - tabW) / 2 - 10;
		drawFramedPanel(g, blockImage, x + tabX, y, tabW, tabH, true, colorPanel);
		g.setColor(colorFrame);
		g.fillArc(x + tabX + (tabW - fontImages[fontIndex].getWidth()) / 2, y + tabH - getFontFrameHeight(fontIndex),
				fontImages[fontIndex].getWidth(), getFontFrameHeight(fontIndex), 0, 360);
		drawFontFrame(g, fontIndex, menuCodes[codeIndex], x + tabX + (tabW - fontImages[fontIndex].getWidth()) / 2,
				y + tabH - getFontFrameHeight(fontIndex));
		if (codeIndex > 0) {
			leftArrow = 1;
		}
		if (codeIndex < menuCodes.length - 1) {
			rightArrow = 1;
		}
		// The candidate screen hides the tab arrows because left and right have no effect there.
		if (screenState == 11) {
			leftArrow = -1;
			rightArrow = -1;
		}
		// 左右箭头的来回晃动偏移
		byte[] bounce = { 3, 2, 1, 1, 2, 3 };
		if (leftArrow != -1) {
			// The offset cycles every six ticks; at animTick 7 the index is 1, so the arrows move
			// 2 pixels outward.
			int offset = -bounce[animTick % bounce.length];
			g.drawImage(arrowImages[2], x + tabX + (tabW - fontImages[fontIndex].getWidth()) / 2 + offset,
					y + tabH - getFontFrameHeight(fontIndex), 24);
		}
		if (rightArrow != -1) {
			byte offset = bounce[animTick % bounce.length];
			g.drawImage(arrowImages[3],
					x + tabX + (tabW - fontImages[fontIndex].getWidth()) / 2 + fontImages[fontIndex].getWidth() + offset,
					y + tabH - getFontFrameHeight(fontIndex), 20);
		}
		return backPanelImage.getHeight();
	}

	/**
	 * Each pixel is ARGB with alpha in the top byte; alpha 153 is 60 percent opaque.
	 */
	public static Image createTranslucentImage(int width, int height, int rgb, int alpha) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (alpha << 24) + rgb;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	public void requestRedraw() {
		needsRedraw = true;
	}

	/**
	 * Closes the equipment database, then returns to the previous state; with an empty stack it
	 * sends event 1201 to leave the menu, and returning to the main menu shows the map scene
	 * again.
	 */
	private void popScreen() {
		releaseEquipResources();
		subMenuOpen = false;
		if (stackTop < 0) {
			listener.handleEvent(1201, 0, 0, null);
		} else {
			screenState = screenStack[stackTop];
			stackTop--;
			if (screenState == 0) {
				BeginMidlet.mapScene.visible = true;
				repaintRequested = true;
			}
		}
		scrollX = 0;
		resetTextScroll();
		requestRedraw();
	}

	/**
	 * Saves the current state and switches to the new one; screenStack holds ten entries.
	 */
	public final void pushScreen(byte activitiesID) {
		stackTop++;
		screenStack[stackTop] = screenState;
		screenState = activitiesID;
	}

	private final void releaseEquipResources() {
		if (EquipData.database != null) {
			EquipData.closeDatabase();
		}
	}

	/**
	 * Builds the stat panel for the selected slot, choosing columns per kind: kinds 1, 3 and 4 use
	 * the first columns in order, kinds 5 to 7 use columns 0, 1, 3 and 4, and kind 8 uses columns
	 * 0, 1 and 4, each followed by the level.
	 */
	private void updateStatValues() {
		statValues = null;
		iconIds = null;
		iconTypes = null;
		if (unitItems[cursorRow + scrollPos] == null) {
			return;
		}
		int[] attbutes = unitItems[cursorRow + scrollPos].currentStats();
		switch (unitItems[cursorRow + scrollPos].kind) {
		case 1:
			statValues = new int[5];
			for (int n = 0; n < statValues.length - 1; n++) {
				statValues[n] = attbutes[n];
			}
			statValues[4] = unitItems[cursorRow + scrollPos].level;
			if (iconIds == null) {
				int[] newIconIds = new int[] { 0, 3, 5, 7, 10 };
				int[] newIconTypes = new int[] { 3, 3, 3, 3, 3 };
				iconIds = newIconIds;
				iconTypes = newIconTypes;
			}
			break;
		case 3:
		case 4:
			statValues = new int[4];
			for (int n = 0; n < statValues.length - 1; n++) {
				statValues[n] = attbutes[n];
			}
			statValues[3] = unitItems[cursorRow + scrollPos].level;
			if (iconIds == null) {
				int[] newIconIds = new int[] { 9, 1, 2, 10 };
				int[] newIconTypes = new int[] { 3, 3, 3, 3 };
				iconIds = newIconIds;
				iconTypes = newIconTypes;
			}
			break;
		case 5:
		case 6:
		case 7:
			statValues = new int[5];
			statValues[0] = attbutes[0];
			statValues[1] = attbutes[1];
			statValues[2] = attbutes[3];
			statValues[3] = attbutes[4];
			statValues[4] = unitItems[cursorRow + scrollPos].level;
			if (iconIds == null) {
				int[] newIconIds = new int[] { 0, 6, 3, 7, 10 };
				int[] newIconTypes = new int[] { 3, 3, 3, 3, 3 };
				iconIds = newIconIds;
				iconTypes = newIconTypes;
			}
			break;
		case 8:
			statValues = new int[4];
			for (int n = 0; n < statValues.length - 2; n++) {
				statValues[n] = attbutes[n];
			}
			statValues[2] = attbutes[4];
			statValues[3] = unitItems[cursorRow + scrollPos].level;
			if (iconIds == null) {
				int[] newIconIds = new int[] { 8, 1, 5, 10 };
				int[] newIconTypes = new int[] { 3, 3, 3, 3 };
				iconIds = newIconIds;
				iconTypes = newIconTypes;
			}
			break;
		default:
			break;
		}
	}

	// 有无人驾驶的战车时，第二项为“断开牵引”
	private void buildBoardingMenu() {
		// With three members of which one is an unmanned tank, the menu has 3 - 1 + 2 = 4 rows and
		// names start at offset 2; with none unmanned it has four rows and names start at offset
		// 1.
		boardingIndex = 0;
		boardingNames = null;
		byte detachedCount = 0;
		int offset = 0;
		for (int m = 0; m < MapScene.teamOrder.length; m++) {
			if (MapScene.teamOrder[m][0] == 0 && MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex() == -1) {
				detachedCount++;
				offset = 2;
			}
		}
		if (detachedCount != 0) {
			boardingNames = new String[MapScene.teamOrder.length - detachedCount + 2];
			boardingNames[1] = "断开牵引";
		}
		if (boardingNames == null) {
			boardingNames = new String[MapScene.teamOrder.length + 1];
			offset = 1;
		}
		byte nameCount = 0;
		boardingNames[0] = "全体乘降";
		for (int m = 0; m < MapScene.teamOrder.length; m++) {
			switch (MapScene.teamOrder[m][0]) {
			case 0:
				if (MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex() != -1) {
					boardingNames[nameCount + offset] = MapScene.tanks[MapScene.teamOrder[m][1]].title;
					nameCount++;
				}
				break;
			case 1:
				boardingNames[nameCount + offset] = MapScene.soldiers[MapScene.teamOrder[m][1]].title;
				nameCount++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row 0 boards the whole team; when a detach row exists, row 1 detaches and later rows are
	 * mapped through memberTeamIndex, otherwise row n is team position n - 1.
	 */
	private void applyBoarding() {
		boolean hasDetach = false;
		for (int m = 0; m < boardingNames.length; m++) {
			if (boardingNames[m].equals("断开牵引")) {
				hasDetach = true;
			}
		}
		if (boardingIndex == 0) {
			for (int m = 0; m < MapScene.teamOrder.length; m++) {
				applyCategory(MapScene.teamOrder[m][0], MapScene.teamOrder[m][1], m);
			}
		} else if (hasDetach && boardingIndex == 1) {
			MapScene.detachTeam();
		} else if (hasDetach) {
			int member = memberTeamIndex(boardingIndex - 2);
			applyCategory(MapScene.teamOrder[member][0], MapScene.teamOrder[member][1], member);
		} else {
			applyCategory(MapScene.teamOrder[boardingIndex - 1][0], MapScene.teamOrder[boardingIndex - 1][1], boardingIndex - 1);
		}
	}

	/**
	 * A tank is deployed only when piloted and not dead2; a soldier is refreshed only when not
	 * dead3.
	 */
	public static void applyCategory(int category, int poolIdx, int targetIdx) {
		switch (category) {
		case 0:
			if (MapScene.tanks[poolIdx].getTargetIndex() != -1 && !MapScene.tanks[poolIdx].dead2) {
				MapScene.deployTank(targetIdx);
			}
			break;
		case 1:
			if (!MapScene.soldiers[poolIdx].dead3) {
				MapScene.refreshTeamMember(targetIdx);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Counts soldiers and tanks that have a pilot; the result is also stored in sellableCount.
	 */
	private byte countBoardableMembers() {
		sellableCount = 0;
		for (int m = 0; m < MapScene.teamOrder.length; m++) {
			if (MapScene.teamOrder[m][0] == 0 && MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex() != -1) {
				sellableCount++;
			} else if (MapScene.teamOrder[m][0] == 1) {
				sellableCount++;
			}
		}
		return sellableCount;
	}

	// 第 row 个可乘降的成员在队伍中的位置（跳过无人驾驶的战车）
	private static int memberTeamIndex(int row) {
		for (int m = 0; m < MapScene.teamOrder.length; m++) {
			if (MapScene.teamOrder[m][0] == 1 || MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex() != -1) {
				// Post-decrement counts down as eligible members pass; for a team of unmanned
				// tank, soldier, manned tank, row 1 returns position 2. It returns -1 when row is
				// beyond the eligible members.
				if (row-- == 0) {
					return m;
				}
			}
		}
		return -1;
	}

	/**
	 * Refreshes every stat row with the bonus for the selected button.
	 */
	private void updateSlotTable() {
		if (slotTable == null) {
			slotTable = new short[menuIndexes.length][2];
		}
		for (int m = 0; m < slotTable.length; m++) {
			slotTable[m][0] = menuIndexes[m];
			slotTable[m][1] = (short) currentUnit.getBonus(subIndex, menuIndexes[m]);
		}
	}

	public void resetItemList() {
		// With a row height of 18 the 84-pixel list shows 84 / 20 = 4 rows.
		pageSize = (short) (84 / (rowHeight + 2));
		itemScroll = 0;
		playerMode = true;
		itemCursor = 0;
		inSubSelect = false;
		scrollX = 0;
		scrollTicks = 0;
	}

	// 把背包物品按类别分到各个页签
	public void sortInventory() {
		int countA = 0;
		int countB = 0;
		int countC = 0;
		int countD = 0;
		int countE = 0;
		// Temporary arrays sized to the whole inventory are filled and then copied into
		// exact-sized arrays, so the tab arrays never contain trailing nulls.
		Equipment[] candidatesA = new Equipment[Fighter.buffs.length];
		byte[] countsA = new byte[Fighter.buffs.length];
		Equipment[] candidatesC = new Equipment[Fighter.buffs.length];
		byte[] countsC = new byte[Fighter.buffs.length];
		Equipment[] candidatesE = new Equipment[Fighter.buffs.length];
		byte[] countsE = new byte[Fighter.buffs.length];
		for (int m = 0; m < Fighter.buffs.length; m++) {
			if (Fighter.buffs[m] != null) {
				switch (Fighter.buffs[m].category) {
				case 0:
					if (Fighter.buffs[m].kind != 5) {
						candidatesA[countA] = Fighter.buffs[m];
						// Stack counts are stored as bytes.
						countsA[countA] = (byte) Fighter.buffStacks[m];
						countA++;
						break;
					}
					candidatesE[countE] = Fighter.buffs[m];
					countsE[countE] = (byte) Fighter.buffStacks[m];
					countE++;
					break;
				case 1:
					candidatesC[countC] = Fighter.buffs[m];
					countsC[countC] = (byte) Fighter.buffStacks[m];
					countC++;
					break;
				default:
					break;
				}
			}
		}
		typeAItems = new Equipment[countA];
		System.arraycopy(candidatesA, 0, typeAItems, 0, countA);
		typeACounts = new byte[countA];
		System.arraycopy(countsA, 0, typeACounts, 0, countA);
		typeCItems = new Equipment[countC];
		System.arraycopy(candidatesC, 0, typeCItems, 0, countC);
		typeCCounts = new byte[countC];
		System.arraycopy(countsC, 0, typeCCounts, 0, countC);
		typeEItems = new Equipment[countE];
		System.arraycopy(candidatesE, 0, typeEItems, 0, countE);
		typeECounts = new byte[countE];
		System.arraycopy(countsE, 0, typeECounts, 0, countE);
		Equipment[] candidatesB = new Equipment[Fighter.debuffs.length];
		byte[] countsB = new byte[Fighter.debuffs.length];
		Equipment[] candidatesD = new Equipment[Fighter.debuffs.length];
		byte[] countsD = new byte[Fighter.debuffs.length];
		for (int m = 0; m < Fighter.debuffs.length; m++) {
			if (Fighter.debuffs[m] != null) {
				switch (Fighter.debuffs[m].category) {
				case 2:
					candidatesB[countB] = Fighter.debuffs[m];
					countsB[countB] = (byte) Fighter.debuffStacks[m];
					countB++;
					break;
				case 3:
					candidatesD[countD] = Fighter.debuffs[m];
					countsD[countD] = (byte) Fighter.debuffStacks[m];
					countD++;
					break;
				default:
					break;
				}
			}
		}
		typeBItems = new Equipment[countB];
		System.arraycopy(candidatesB, 0, typeBItems, 0, countB);
		typeBCounts = new byte[countB];
		System.arraycopy(countsB, 0, typeBCounts, 0, countB);
		typeDItems = new Equipment[countD];
		System.arraycopy(candidatesD, 0, typeDItems, 0, countD);
		typeDCounts = new byte[countD];
		System.arraycopy(countsD, 0, typeDCounts, 0, countD);
	}

	private void handleItemActionInput() {
		if (KeyInput.isPressed(16896) || KeyInput.isPressed(8200)) {
			choiceIndex = (choiceIndex == 0 ? (byte) 1 : (byte) 0);
		} else if (KeyInput.isPressed(524288)) {
			inSubSelect = false;
			requestRedraw();
		} else if (KeyInput.isPressed(393280)) {
			applyItemAction();
			requestRedraw();
		}
	}

	/**
	 * Opens the use/drop dialog for the selected row; nothing opens while the list is empty.
	 */
	private void openItemActionMenu() {
		if (curItems == null || curItems.length == 0) {
			return;
		}
		if (curItems[itemCursor + itemScroll].category != 3 && curItems[itemCursor + itemScroll].category != 1) {
			canUseItem = true;
		} else {
			canUseItem = false;
		}
		choiceIndex = 0;
		inSubSelect = true;
	}

	/**
	 * extraTargets picks the target: 0 for a soldier, 1 for tank armour, 2 for the main-gun ammo.
	 * Recovery items (kind 0) are refused without being consumed when the target is already full
	 * or, for soldiers, dead.
	 */
	private void useSelectedItem() {
		switch (selectedItem.extraTargets) {
		case 0:
			switch (selectedItem.kind) {
			case 0:
				if (selectedItem.targetScope == 0 && teamEnemies[useCursor].soldiers < teamEnemies[useCursor].getMaxSoldiers()) {
					if (!teamEnemies[useCursor].dead3) {
						Consumable.applyToMonsters(teamEnemies[useCursor], selectedItem);
						messageText = "单体恢复血量  " + selectedItem.getEffectText();
						messageVisible = true;
						break;
					}
					messageText = "死亡角色无法使用道具  ";
					messageVisible = true;
					requestRedraw();
					return;
				}
				if (selectedItem.targetScope == 1) {
					Consumable.applyToMonsters(teamEnemies[useCursor], selectedItem);
					messageText = "全体恢复血量  " + selectedItem.getEffectText();
					messageVisible = true;
					break;
				}
				messageText = "状态已满";
				messageVisible = true;
				return;
			case 1:
				Consumable.applyToMonsters(teamEnemies[useCursor], selectedItem);
				messageText = "消耗一个" + selectedItem.name;
				messageVisible = true;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (selectedItem.kind) {
			case 0:
				if (selectedItem.targetScope == 0 && teamPlayers[useCursor].hp < teamPlayers[useCursor].getMaxHp()) {
					Consumable.applyToPlayer(teamPlayers[useCursor], selectedItem);
					messageText = "单体恢复装甲" + selectedItem.getEffectText();
					messageVisible = true;
					break;
				}
				if (selectedItem.targetScope == 1) {
					Consumable.applyToPlayer(teamPlayers[useCursor], selectedItem);
					messageText = "全体恢复装甲" + selectedItem.getEffectText();
					messageVisible = true;
					break;
				}
				messageText = "状态已满";
				messageVisible = true;
				return;
			case 1:
				Consumable.applyToPlayer(teamPlayers[useCursor], selectedItem);
				messageText = "消耗一个" + selectedItem.name;
				messageVisible = true;
				break;
			default:
				break;
			}
			break;
		case 2:
			if (selectedItem.targetScope == 1) {
				Consumable.applyToPlayer(teamPlayers[useCursor], selectedItem);
				messageText = "恢复主炮弹量  " + selectedItem.getEffectText();
				messageVisible = true;
				break;
			}
			currentUnit = teamPlayers[useCursor];
			unitItems = teamPlayers[useCursor].getParts();
			Consumable.applyToPlayer(teamPlayers[useCursor], selectedItem);
			messageText = "恢复所有主炮弹量  " + selectedItem.getEffectText();
			messageVisible = true;
			break;
		default:
			break;
		}
		// Reaching this line means the item was applied, so one copy is removed and the tabs are
		// rebuilt.
		consumeSelectedItem();
		// 最后一个用完后光标上移
		if (useCount <= 1) {
			if (itemCursor > 0) {
				itemCursor--;
			} else if (itemScroll > 0) {
				itemScroll--;
				itemCursor = 0;
			} else {
				itemCursor = 0;
			}
		}
		requestRedraw();
	}

	/**
	 * Removes one copy and rebuilds every tab so counts stay correct.
	 */
	private void consumeSelectedItem() {
		Fighter.removeEffect(selectedItem);
		sortInventory();
	}

	/**
	 * Option 1 (drop) opens the amount box unless the item has kind 5. Option 0 builds the target
	 * roster for usable items and refuses equipment with a message.
	 */
	private void applyItemAction() {
		if (canUseItem) {
			selectedItem = (Consumable) curItems[itemCursor + itemScroll];
			useCount = curCounts[itemCursor + itemScroll];
		}
		if (choiceIndex == 1) {
			if (canUseItem && selectedItem.kind == 5) {
				messageText = "该道具不可丢弃";
				messageVisible = true;
				return;
			}
			dropMode = 0;
			dropIndex = itemCursor + itemScroll;
			inDropMenu = true;
			inSubSelect = false;
			return;
		}
		if (canUseItem) {
			short nextKey = 0;
			if (selectedItem.category == 2) {
				// Category 2 items target living tanks; the roster is compacted to its real
				// length, and an empty roster stops here.
				teamPlayers = new Player[MapScene.teamOrder.length];
				for (int m = 0; m < MapScene.teamOrder.length; m++) {
					switch (MapScene.teamOrder[m][0]) {
					case 0:
						if (!MapScene.tanks[MapScene.teamOrder[m][1]].dead2) {
							teamPlayers[nextKey] = MapScene.tanks[MapScene.teamOrder[m][1]];
							nextKey++;
						}
						break;
					default:
						break;
					}
				}
				if (nextKey > 0) {
					Player[] roster = new Player[nextKey];
					System.arraycopy(teamPlayers, 0, roster, 0, nextKey);
					teamPlayers = null;
					teamPlayers = roster;
				} else {
					teamPlayers = null;
				}
				if (teamPlayers == null) {
					messageText = "暂时无战车";
					messageVisible = true;
					return;
				}
				if (selectedItem.extraTargets == 2) {
					cannonCount = 0;
					// Only tanks at the front of the roster count, up to the first one without a
					// first part.
					for (int m = 0; m < teamPlayers.length && teamPlayers[m].getParts()[0] != null; m++) {
						cannonCount++;
					}
					if (cannonCount == 0) {
						messageText = "战车无主炮可用";
						messageVisible = true;
						return;
					}
				}
			} else if (selectedItem.category == 0) {
				// Category 0 items target the pilots of tanks and soldiers marked inTeam.
				teamEnemies = new EnemyData[MapScene.teamOrder.length];
				for (int m = 0; m < MapScene.teamOrder.length; m++) {
					switch (MapScene.teamOrder[m][0]) {
					case 0: {
						int pilotIdx = MapScene.tanks[MapScene.teamOrder[m][1]].getTargetIndex();
						if (pilotIdx != -1) {
							teamEnemies[nextKey] = MapScene.soldiers[pilotIdx];
							nextKey++;
						}
						break;
					}
					case 1:
						if (MapScene.soldiers[MapScene.teamOrder[m][1]].inTeam) {
							teamEnemies[nextKey] = MapScene.soldiers[MapScene.teamOrder[m][1]];
							nextKey++;
						}
						break;
					default:
						break;
					}
				}
				if (nextKey > 0) {
					EnemyData[] roster = new EnemyData[nextKey];
					System.arraycopy(teamEnemies, 0, roster, 0, nextKey);
					teamEnemies = null;
					teamEnemies = roster;
				}
			}
			if (selectedItem.kind != 1 && selectedItem.kind != 0) {
				messageText = "该道具不可使用";
				messageVisible = true;
				return;
			}
			inUseMenu = true;
			useCursor = 0;
			inSubSelect = false;
		} else {
			messageText = "道具栏不可使用装备";
			messageVisible = true;
		}
	}

	/**
	 * Removes amountValue copies of the item at dropIndex and rebuilds the tabs; after a partial
	 * drop the cursor stays, after a whole stack it moves up one row.
	 */
	private void dropItems() {
		byte dropCount = curCounts[dropIndex];
		Equipment curItem = curItems[dropIndex];
		switch (dropMode) {
		case 0:
			for (int i = 0; i < amountValue; i++) {
				if (curItem != null) {
					Fighter.removeEffect(curItem);
				}
			}
			sortInventory();
			break;
		default:
			break;
		}
		menuOpen = false;
		if (amountValue < dropCount) {
			amountValue = 1;
			return;
		}
		if (itemCursor > 0) {
			itemCursor--;
		} else if (itemScroll > 0) {
			itemScroll--;
			itemCursor = 0;
		} else {
			itemScroll = 0;
			itemCursor = 0;
		}
		amountValue = 1;
		requestRedraw();
	}

	/**
	 * Up and down toggle yes/no; yes drops the chosen amount and no or back closes the dialog.
	 */
	private void handleDropConfirm() {
		if (KeyInput.isPressed(16896) || KeyInput.isPressed(8200)) {
			choiceIndex = (choiceIndex == 0 ? (byte) 1 : (byte) 0);
		} else if (KeyInput.isPressed(393280)) {
			switch (choiceIndex) {
			case 0:
				dropItems();
				break;
			case 1:
				menuOpen = false;
				break;
			default:
				break;
			}
		} else if (KeyInput.isPressed(524288)) {
			menuOpen = false;
		}
	}

	// useLabels 为 true 时显示“使用/丢弃”，否则显示“确定/取消”
	private void drawChoiceDialog(Graphics g, boolean useLabels) {
		int[] labelIndexes = new int[2];
		if (useLabels) {
			labelIndexes[0] = 2;
			labelIndexes[1] = 3;
		} else {
			labelIndexes[0] = 0;
			labelIndexes[1] = 1;
		}
		int spW = 30;
		int spH = 30;
		int lineHeight = Fonts.smallFont.getHeight() + 2;
		int boxW = Math.max(spW, Fonts.smallFont.stringWidth(actionLabels[0]) * 2);
		int boxH = Math.max(spH, (lineHeight + 4) * 2);
		int spX = GameCanvas.screenWidth - boxW >> 1;
		int spY = GameCanvas.screenHeight - boxH >> 1;
		drawFramedPanel(g, dialogFrameImage, spX, spY, boxW, boxH, true, colorDialogTint);
		for (int m = 0; m < labelIndexes.length; m++) {
			if (m == choiceIndex) {
				drawHighlight(g, frameImage, spX + 8, spY + 4 + choiceIndex * lineHeight, boxW - 16,
						Fonts.smallFont.getHeight() + 2, true, colorHighlight);
				colorText = 16777215;
			} else {
				colorText = 2861571;
			}
			g.setColor(colorText);
			g.drawString(actionLabels[labelIndexes[m]], spX + (boxW - Fonts.smallFont.stringWidth(actionLabels[0]) >> 1),
					spY + lineHeight * m + 5, 20);
		}
	}

	/**
	 * The box is three rows tall; the list shown depends on the item's category and, for tanks, on
	 * extraTargets.
	 */
	private void drawUseTargets(Graphics g) {
		short rowH = (short) (Fonts.smallFont.getHeight() + 4 + getFontFrameHeight(2) + 8);
		short boxW = (short) Math.max(106, Fonts.smallFont.stringWidth("姓名:   欧阳飞雪") + 25);
		short boxH = (short) (rowH * 3 + 10);
		short boxX = (short) (GameCanvas.screenWidth - boxW >> 1);
		short boxY = (short) (GameCanvas.screenHeight - boxH >> 1);
		drawFramedPanel(g, dialogFrameImage, boxX, boxY, boxW, boxH, true, colorDialogTint);
		int highlightW = boxW - 16;
		if (selectedItem.category == 0) {
			for (int i = 0; i < teamEnemies.length; i++) {
				int color;
				if (useCursor == i) {
					drawHighlight(g, frameImage, boxX + 8, boxY + i * rowH + 4, highlightW, rowH, true, colorHighlight);
					color = 16777215;
				} else {
					color = 3729664;
				}
				drawTargetEntry(g, 1, i, boxX + 8 + 4, boxY + i * rowH + 4 + 4, color);
			}
		} else {
			switch (selectedItem.extraTargets) {
			case 1:
				for (int i = 0; i < teamPlayers.length; i++) {
					int color;
					if (useCursor == i) {
						drawHighlight(g, frameImage, boxX + 8, boxY + i * rowH + 4, highlightW, rowH, true, colorHighlight);
						color = 16777215;
					} else {
						color = 3729664;
					}
					drawTargetEntry(g, 0, i, boxX + 8 + 4, boxY + i * rowH + 4 + 4, color);
				}
				break;
			case 2:
				for (int i = 0; i < teamPlayers.length && teamPlayers[i].getParts()[0] != null; i++) {
					int color;
					if (useCursor == i) {
						drawHighlight(g, frameImage, boxX + 8, boxY + i * rowH + 4, highlightW, rowH, true, colorHighlight);
						color = 16777215;
					} else {
						color = 3729664;
					}
					drawTargetEntry(g, 2, i, boxX + 8 + 4, boxY + i * rowH + 4 + 4, color);
				}
				break;
			default:
				break;
			}
		}
	}

	// mode：0 战车装甲，1 角色血量，2 主炮弹量
	private void drawTargetEntry(Graphics g, int mode, int index, int x, int y, int color) {
		g.setColor(color);
		switch (mode) {
		case 0: {
			g.drawString("姓名:   " + teamPlayers[index].title, x, y, 20);
			int barY = y + (Fonts.smallFont.getHeight() + 4);
			drawFontFrame(g, 2, 5, x, barY - 5);
			drawGauge(g, spImage, x + fontImages[2].getWidth() + 4, barY,
					teamPlayers[index].hp * spImage.getWidth() / teamPlayers[index].getMaxHp());
			break;
		}
		case 1: {
			g.drawString("姓名:   " + teamEnemies[index].title, x, y, 20);
			int barY = y + (Fonts.smallFont.getHeight() + 4);
			drawFontFrame(g, 2, 6, x, barY - 5);
			drawGauge(g, hpImage, x + fontImages[2].getWidth() + 4, barY,
					teamEnemies[index].soldiers * hpImage.getWidth() / teamEnemies[index].getMaxSoldiers());
			break;
		}
		case 2: {
			EquipData mainGun = teamPlayers[index].getParts()[0];
			g.drawString("姓名:   " + teamPlayers[index].title, x, y, 20);
			int barY = y + (Fonts.smallFont.getHeight() + 4);
			drawFontFrame(g, 2, 10, x, barY - 5);
			drawGauge(g, spImage, x + fontImages[2].getWidth() + 4, barY,
					mainGun.currentStats()[1] * spImage.getWidth() / mainGun.currentRow()[1]);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Centres the message text in a box 20 pixels wider than the text.
	 */
	private void drawMessage(Graphics g) {
		int boxW = Fonts.smallFont.stringWidth(messageText) + 20;
		int boxH = Fonts.smallFont.getHeight() + 10;
		int boxX = GameCanvas.screenWidth - boxW >> 1;
		int boxY = GameCanvas.screenHeight - boxH >> 1;
		drawFramedPanel(g, dialogFrameImage, boxX, boxY, boxW, boxH, true, colorDialogTint);
		boxX += 3;
		boxY += 3;
		g.setColor(16777215);
		g.drawString(messageText, boxX + (boxW - Fonts.smallFont.stringWidth(messageText) >> 1),
				boxY + (boxH - Fonts.smallFont.getHeight() >> 1), 0);
	}

	/**
	 * Down lowers the amount and wraps from 1 to the stack size; up raises it and wraps back to 1.
	 * Confirm moves on to the yes/no dialog.
	 */
	private void handleDropAmountInput() {
		byte maxCount = curCounts[dropIndex];
		if (KeyInput.isPressed(16896)) {
			if (amountValue > 1) {
				amountValue--;
			} else {
				amountValue = maxCount;
			}
		} else if (KeyInput.isPressed(8200)) {
			if (amountValue < maxCount) {
				amountValue++;
			} else {
				amountValue = 1;
			}
		} else if (KeyInput.isPressed(524288)) {
			inDropMenu = false;
			amountValue = 1;
			requestRedraw();
		} else if (KeyInput.isPressed(393280)) {
			inDropMenu = false;
			menuOpen = true;
			choiceIndex = 0;
			requestRedraw();
		}
	}

	/**
	 * Parses helpText once when the settings screen opens and starts it at its first line.
	 */
	private void prepareHelpText() {
		if (scrollText == null) {
			scrollText = new RichText();
		}
		scrollMax = (short) scrollText.parseText(helpText, textWidth, textHeight, 0, 0);
		scrollTotal = (short) scrollText.getLineCount();
		scrollPos2 = 0;
	}

	/**
	 * Up and down scroll one line within the parsed help text, and back leaves the screen.
	 */
	private void handleHelpInput() {
		if (KeyInput.isPressed(524288)) {
			popScreen();
		} else if (KeyInput.isPressed(16896)) {
			if (scrollPos2 + scrollMax < scrollTotal) {
				scrollPos2++;
			}
		} else if (KeyInput.isPressed(8200) && scrollPos2 > 0) {
			scrollPos2--;
		}
	}

	/**
	 * Same window-then-scroll scheme as the other lists: with 6 tasks and 4 visible rows,
	 * focusIndex goes 0..3 and then pageStart goes 0..2.
	 */
	private void handleTaskInput() {
		if (inDetail) {
			handleTaskDetailInput();
			return;
		}
		if (KeyInput.isPressed(16896)) {
			if (visibleCount < entryCount) {
				if (focusIndex < visibleCount - 1) {
					focusIndex++;
				} else if (pageStart < entryCount - visibleCount) {
					pageStart++;
				}
			} else if (focusIndex < entryCount - 1) {
				focusIndex++;
			}
			resetTextScroll();
		} else if (KeyInput.isPressed(8200)) {
			if (focusIndex > 0) {
				focusIndex--;
			} else if (pageStart > 0) {
				pageStart--;
			}
			resetTextScroll();
		} else if (KeyInput.isPressed(393280)) {
			inDetail = true;
		} else if (KeyInput.isPressed(524288)) {
			popScreen();
		}
	}

	/**
	 * Back returns to the list, and up and down scroll the detail text one line.
	 */
	private void handleTaskDetailInput() {
		if (KeyInput.isPressed(524288)) {
			inDetail = false;
		} else if (KeyInput.isPressed(16896)) {
			if (scrollPos2 + scrollMax < scrollTotal) {
				scrollPos2++;
			}
		} else if (KeyInput.isPressed(8200) && scrollPos2 > 0) {
			scrollPos2--;
		}
	}

	/**
	 * Draws the amount as two digits, so 7 appears as 07, between up and down arrows.
	 */
	private void drawDropAmount(Graphics g) {
		int boxW = Fonts.smallFont.stringWidth("数量20") + 25;
		int boxH = Fonts.smallFont.getHeight() + arrowImages[0].getHeight() * 2 + 10;
		int boxX = GameCanvas.screenWidth - boxW >> 1;
		int boxY = GameCanvas.screenHeight - boxH >> 1;
		drawFramedPanel(g, dialogFrameImage, boxX, boxY, boxW, boxH, true, colorDialogTint);
		drawFontFrame(g, 1, 16, boxX + 12, boxY + (boxH - 13 >> 1));
		int numX = boxX + Fonts.smallFont.stringWidth("数量") + 15;
		int textY = boxY + (boxH - Fonts.smallFont.getHeight() >> 1);
		g.setColor(12737547);
		g.drawString("数量", boxX + 10, textY, 20);
		if (amountValue < 10) {
			g.drawString("0" + amountValue, numX, textY, 0);
		} else {
			g.drawString("" + amountValue, numX, textY, 0);
		}
		g.drawImage(arrowImages[0], numX, textY, 36);
		g.drawImage(arrowImages[1], numX, textY + Fonts.smallFont.getHeight(), 20);
	}

	// id 为 0 时重建任务列表，否则追加
	public static void addEntry(int id, String name, String text) {
		// Id 0 replaces the whole list with a single entry; any other id appends by copying each
		// array into one a single element longer.
		if (id == 0) {
			entryNames = new String[1];
			entryIds = new int[1];
			entryValues = new String[1];
			entryNames[0] = name;
			entryIds[0] = id;
			entryValues[0] = text;
			if (entryCount == 0) {
				entryCount++;
			}
		} else {
			int[] oldIds = entryIds;
			entryIds = new int[oldIds.length + 1];
			System.arraycopy(oldIds, 0, entryIds, 0, oldIds.length);
			entryIds[oldIds.length] = id;
			String[] oldNames = entryNames;
			entryNames = new String[oldNames.length + 1];
			System.arraycopy(oldNames, 0, entryNames, 0, oldNames.length);
			entryNames[oldNames.length] = null;
			entryNames[oldNames.length] = name;
			String[] oldValues = entryValues;
			entryValues = new String[oldValues.length + 1];
			System.arraycopy(oldValues, 0, entryValues, 0, oldValues.length);
			entryValues[oldValues.length] = text;
			entryCount++;
		}
	}

	/**
	 * Removes only the first entry with a matching id.
	 */
	public static void removeEntryById(int id) {
		for (int i = 0; i < entryIds.length; i++) {
			if (entryIds[i] == id) {
				removeEntryAt(i);
				break;
			}
		}
	}

	public static void updateEntry(int id, String name, String text) {
		for (int i = 0; i < entryIds.length; i++) {
			if (entryIds[i] == id) {
				entryNames[i] = name;
				entryValues[i] = text;
				break;
			}
		}
	}

	/**
	 * Removes one entry from all three arrays; a list of one entry becomes null. With four entries
	 * and index 1, entries 0, 2 and 3 are kept in that order.
	 */
	public static void removeEntryAt(int index) {
		if (entryNames.length <= 1) {
			entryNames = null;
			entryIds = null;
			entryValues = null;
			entryCount = 0;
			return;
		}
		String[] oldNames = entryNames;
		int[] oldIds = entryIds;
		String[] oldValues = entryValues;
		entryNames = new String[oldNames.length - 1];
		entryIds = new int[oldIds.length - 1];
		entryValues = new String[entryValues.length - 1];
		if (index == 0) {
			System.arraycopy(oldNames, 1, entryNames, 0, oldNames.length - 1);
			System.arraycopy(oldIds, 1, entryIds, 0, oldIds.length - 1);
			System.arraycopy(oldValues, 1, entryValues, 0, oldValues.length - 1);
		} else if (index == oldNames.length - 1) {
			System.arraycopy(oldNames, 0, entryNames, 0, oldNames.length - 1);
			System.arraycopy(oldIds, 0, entryIds, 0, oldIds.length - 1);
			System.arraycopy(oldValues, 0, entryValues, 0, oldValues.length - 1);
		} else {
			System.arraycopy(oldNames, 0, entryNames, 0, index);
			System.arraycopy(oldNames, index + 1, entryNames, index, oldIds.length - index - 1);
			System.arraycopy(oldIds, 0, entryIds, 0, index);
			System.arraycopy(oldIds, index + 1, entryIds, index, oldIds.length - index - 1);
			System.arraycopy(oldValues, 0, entryValues, 0, index);
			System.arraycopy(oldValues, index + 1, entryValues, index, oldValues.length - index - 1);
		}
		if (entryCount > 0) {
			entryCount--;
		}
	}

	// shopId 小于 0 时进入出售界面
	public void openShop(int shopId, int reserved1, int reserved2) {
		// Row layout from shop.db: row[1] is the shop type and row[2] onward are item ids, of
		// which 0 is skipped. Types 0 and 1 sell equipment, types 2 and 3 sell consumables.
		if (shopId >= 0) {
			DataTable table = null;
			try {
				table = DataTable.open("/data/shop.db");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String[] row = table.getRow("" + shopId);
			int shopType = Integer.parseInt(row[1]);
			table.close();
			switch (shopType) {
			case 0:
			case 1:
				loadEquipShop(shopId, shopType, row);
				break;
			case 2:
			case 3:
				loadConsumableShop(shopId, shopType, row);
				break;
			default:
				break;
			}
			sellMode = 0;
			sellMode = 0;
		} else if (shopId < 0) {
			buildSellList();
			sellMode = 1;
		}
		// Event 1701 is sent before the shop is set up as state 12 and the map scene hidden.
		listener.handleEvent(1701, 0, 0, null);
		itemAmount = 1;
		screenState = 12;
		BeginMidlet.mapScene.visible = false;
		if (sellMode == 0) {
			menuCodes = new byte[] { 13 };
		} else {
			menuCodes = new byte[] { 14 };
		}
		codeIndex = 0;
		listRow = 0;
		listPage = 0;
		choiceIndex = 0;
		menuOpen = false;
		// With a 12-pixel font the 75-pixel list shows 75 / 16 = 4 rows.
		pageSize = (short) (listAreaH / (Fonts.smallFont.getHeight() + 4));
		requestRedraw();
	}

	/**
	 * Type 2 loads items with category 0 and type 3 with category 2; both item databases are
	 * closed afterwards.
	 */
	private void loadConsumableShop(int shopId, int shopType, String[] row) {
		int category = 0;
		switch (shopType) {
		case 2:
			Consumable.openItemDb();
			category = 0;
			break;
		case 3:
			Consumable.openCharDb();
			category = 2;
			break;
		default:
			break;
		}
		listItems = null;
		// Sized for every id, then compacted to the loaded count.
		listItems = new Equipment[row.length - 2];
		int count = 0;
		for (int i = 2; i < row.length; i++) {
			int itemId = Integer.parseInt(row[i]);
			if (itemId != 0) {
				Consumable consumable = new Consumable(itemId);
				consumable.category = category;
				consumable.loadData();
				listItems[count] = consumable;
				count++;
			}
		}
		Equipment[] allItems = listItems;
		listItems = new Equipment[count];
		System.arraycopy(allItems, 0, listItems, 0, count);
		Consumable.closeDb(0);
		Consumable.closeDb(1);
	}

	/**
	 * Type 0 reads database 1 as category 1 (soldier gear) and type 1 reads database 0 as category
	 * 3 (tank gear), then closes the database.
	 */
	private void loadEquipShop(int shopId, int shopType, String[] row) {
		int category = 0;
		switch (shopType) {
		case 0:
			EquipData.openDatabase(1);
			category = 1;
			break;
		case 1:
			EquipData.openDatabase(0);
			category = 3;
			break;
		default:
			break;
		}
		listItems = null;
		listItems = new Equipment[row.length - 2];
		int count = 0;
		for (int i = 2; i < row.length; i++) {
			int itemId = Integer.parseInt(row[i]);
			if (itemId != 0) {
				EquipData equip = new EquipData(itemId);
				equip.category = category;
				equip.load();
				listItems[count] = equip;
				count++;
			}
		}
		Equipment[] allItems = listItems;
		listItems = new Equipment[count];
		System.arraycopy(allItems, 0, listItems, 0, count);
		EquipData.closeDatabase();
	}

	// 收集可出售的物品，先道具后装备
	private void buildSellList() {
		listItems = null;
		curCounts = null;
		// Scratch arrays sized to the larger of the two inventories, since each pass writes from
		// index 0.
		listItems = new Equipment[Math.max(Fighter.buffs.length, Fighter.debuffs.length)];
		curCounts = new byte[Math.max(Fighter.buffStacks.length, Fighter.debuffStacks.length)];
		int total = 0;
		for (int i = 0; i < Fighter.buffs.length; i++) {
			if (Fighter.buffs[i] != null && Fighter.buffs[i].sellPrice != 0) {
				listItems[total] = Fighter.buffs[i];
				curCounts[total] = (byte) Fighter.buffStacks[i];
				total++;
			}
		}
		Equipment[] firstItems = new Equipment[total];
		byte[] firstCounts = new byte[total];
		System.arraycopy(listItems, 0, firstItems, 0, total);
		System.arraycopy(curCounts, 0, firstCounts, 0, total);
		for (int i = 0; i < Fighter.debuffs.length; i++) {
			if (Fighter.debuffs[i] != null && Fighter.debuffs[i].sellPrice != 0) {
				// The second pass writes from index 0 again, because total - firstItems.length
				// starts at 0, reusing the scratch space.
				listItems[total - firstItems.length] = Fighter.debuffs[i];
				curCounts[total - firstCounts.length] = (byte) Fighter.debuffStacks[i];
				total++;
			}
		}
		int secondItemCount = total - firstItems.length;
		int secondCountCount = total - firstCounts.length;
		Equipment[] secondItems = new Equipment[secondItemCount];
		byte[] secondCounts = new byte[secondCountCount];
		System.arraycopy(listItems, 0, secondItems, 0, secondItemCount);
		System.arraycopy(curCounts, 0, secondCounts, 0, secondCountCount);
		// The result is the sellable buffs followed by the sellable debuffs: with 2 and 3 of each
		// the list has 5 rows.
		listItems = new Equipment[total];
		System.arraycopy(firstItems, 0, listItems, 0, firstItems.length);
		System.arraycopy(secondItems, 0, listItems, firstItems.length, secondItems.length);
		curCounts = new byte[total];
		System.arraycopy(firstCounts, 0, curCounts, 0, firstCounts.length);
		System.arraycopy(secondCounts, 0, curCounts, firstCounts.length, secondCounts.length);
	}

	/**
	 * Does nothing until init has created saveSlots.
	 */
	public void setSaveSlot(String[] names, int index) {
		if (saveSlots != null) {
			saveSlots[index] = names;
		}
	}

	/**
	 * Prepares a screen entered from outside the menu without changing screenState; state 8 shows
	 * a single load or volume tab depending on chipSubMode, and the target is also stored in
	 * mapType.
	 */
	public void enterScreen(byte targetState) {
		switch (targetState) {
		case 7:
			resetTaskList();
			break;
		case 8:
			codeIndex = 0;
			if (chipSubMode == 0) {
				menuCodes = new byte[] { 6 };
			} else if (chipSubMode == 1) {
				menuCodes = new byte[] { 5 };
			}
			menuOpen = false;
			slotIndex = 0;
			choiceIndex = 0;
			break;
		default:
			break;
		}
		repaintRequested = true;
		this.mapType = targetState;
		scrollX = 0;
		scrollTicks = 0;
	}

	/**
	 * Starts the task list at its first entry with four visible rows and the detail view closed.
	 */
	private void resetTaskList() {
		codeIndex = 0;
		menuCodes = new byte[] { 8 };
		focusIndex = 0;
		pageStart = 0;
		visibleCount = 4;
		scrollPos2 = 0;
		inDetail = false;
	}

	/**
	 * Empties the task list so the next addEntry with id 0 starts it again.
	 */
	public static void clearEntries() {
		entryNames = null;
		entryValues = null;
		entryIds = null;
		entryCount = 0;
	}
}
