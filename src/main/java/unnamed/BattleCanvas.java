/*
 * Runs a turn-based battle screen. Assets load one step per tick, then a charge gauge per player
 * unit and per enemy fills each tick. When a gauge reaches 95, control goes either to the player's
 * command menu (mode 3) or to an automated enemy action (mode 2). The byte `mode` picks the branch
 * that tick(), update() and paint() take, and `subState` picks the step inside a player turn:
 * command, item list, ammo list, target pick, execution, bomb or menu opening. Skill animations
 * are LayoutBounds objects that spawnSkill adds and updateSkills advances; when a wave lands, the
 * damage or heal is applied and drawEffects floats the numbers. Once the numbers finish, tick()
 * ends the turn and checks for victory or defeat. Player units are addressed through unitOrder
 * rows {side, index}, where side 0 indexes playerTanks and side 1 indexes playerHunters, both
 * arrays shared with MapScene.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements CallApiListener so that the script started from tick can call back through callApi,
 * either to restore the pause state or to change the offHP threshold.
 */
public class BattleCanvas extends BaseScreen implements CallApiListener {
    /**
     * Enemy ids for a fixed encounter. Whenever stageIndex is non-zero, chooseStage copies these
     * into enemyIds in order, so that fight has one enemy per entry (four with the values here),
     * and, unless lastEnemyId is set, it uses the four-slot layout in loadEnemyData.
     */
    public static int[] attackModes = {1, 2, -1, 1};
    public static short specialMode;
    public int[] specialIds;
    public int[] specialTypes;
    public static int battleStep = 0;
    /**
     * Gates the hunter flee command. When false, choosing it shows a refusal message and the unit
     * keeps its turn.
     */
    public static boolean canEscape = true;
    /**
     * Gates boarding and leaving a tank from either command menu. It also gates the automatic
     * dismount that allPlayersDown performs for a wrecked tank that still has a crew member.
     */
    public static boolean canCounter = true;
    /**
     * Gates command slot 5 in executeAction. That slot leaves the battle through mode 8 with
     * escaping set to true.
     */
    public static boolean canStory = true;
    /**
     * Tells the listener, in mode 8, which way the battle is being left: it sends 1 when true and
     * 0 otherwise. startBomb clears it.
     */
    public boolean escaping = false;
    /**
     * Suffix of the background image name loaded in load step 2. parseEnemyData overwrites it with
     * the last column of the matched layout row.
     */
    public static String stageId = "1";
    /**
     * Step within the player's turn: 0 command menu, 1 item list, 2 ammo list, 3 target pick, 4
     * action playing, 5 bomb animation, 6 command menu opening animation. update, tick and paint
     * each switch on it while mode is 3.
     */
    private short subState;
    /**
     * Set by drawSubMenu only when the focus sprite rests on the chosen slot. updateCommand
     * ignores all keys until then, so the sliding animation cannot be skipped or confused by fast
     * input.
     */
    private boolean hasStarted = false;
    private final short maxShots;
    /**
     * Holds pauseFlag while a script runs; savePause stores it and restorePause puts it back.
     */
    public byte prevState;
    /**
     * A value of 1 freezes key handling, the battle logic in tick and the command menu drawing,
     * while paint keeps drawing the scene.
     */
    public byte pauseFlag;
    /**
     * Top-level battle state: 1 charge timeline, 2 enemy acting, 3 player turn, 4 floating damage
     * numbers, 6 victory rewards, 7 defeat text, 8 leave battle via listener, 9 escape succeeded.
     * endTurn always puts it back to 1.
     */
    public byte mode;
    /**
     * Mode to return to after a mode 4 display of start-of-turn damage (actionKind 6). tick
     * restores it instead of ending the turn, so the unit still gets to act.
     */
    private byte prevMode;
    /**
     * Index of the acting unit. In mode 3 it indexes unitOrder, and in mode 2 it indexes enemies.
     */
    private int currentUnit;
    /**
     * When false, paint skips both the battlefield and the bottom HUD. resetState sets it to true.
     */
    private boolean showHud;
    private Enemy[] enemies;
    /**
     * Death-burst sprites created by drawUnits when an enemy dies; drawUnits removes each one once
     * it reports finished.
     */
    private Vector effectList;
    private int enemyCount;
    /**
     * Charge counter per enemy, parallel to enemies. updateTimeline increments it each tick, and
     * endTurn zeroes the acting enemy's counter.
     */
    private int[] enemyWaitTimes;
    /**
     * Gauge value 0..95 derived from enemyWaitTimes; the enemy acts when it reaches 95.
     */
    private int[] enemyAnimTimes;
    private final int kindNone;
    private final int kindFirst;
    private final int kindSecond;
    /**
     * Sub-phase in mode 2: 2 means the enemy still has to choose its action (updateEnemyTurn), and
     * 1 means the chosen action is playing out. drawCommandMenu draws only in phase 1.
     */
    private int targetPhase;
    /**
     * Raised once by updateSkills when the final wave of a skill has landed. updateExec and
     * updateExec2 consume it to apply damage or healing exactly once per action.
     */
    private boolean waitNext;
    /**
     * While true, drawCommandBattle also draws the floating numbers. drawEffects clears it once no
     * number is still animating.
     */
    private boolean resultShown;
    /**
     * Enemy action step: 0 spends one tick doing nothing, and 1 runs updatePhase each tick.
     */
    private int turnStep;
    /**
     * Screen position where a ready enemy is drawn during its action: 55 px left of its target and
     * 5 px below it.
     */
    private int effectStartX;
    private int effectStartY;
    /**
     * Shared with MapScene.tanks rather than copied, so damage and status changes made in battle
     * stay on the map's units.
     */
    private Player[] playerTanks;
    /**
     * Shared with MapScene.soldiers; unitOrder rows with side 1 index into it.
     */
    private EnemyData[] playerHunters;
    /**
     * One row per fighting player unit: {side, index}, side 0 tank and side 1 hunter.
     * loadEnemyStage builds it from MapScene.teamOrder, dropping tanks whose getTargetIndex is -1,
     * so its length can be less than the team's.
     */
    private int[][] unitOrder;
    /**
     * Gauge value 0..95 per unitOrder slot. drawItemList also uses it as the visible width in
     * pixels of the planBar strip.
     */
    private int[] unitPower;
    /**
     * Raw tick counter per unitOrder slot; endTurn zeroes the acting unit's entry.
     */
    private int[] unitCharge;
    /**
     * Sprite pool shared by player units, enemies and weapon muzzle effects. Each owner keeps its
     * slot number in a spriteIndex or cursor field, so slots must never be compacted or reordered.
     */
    private AnimatedSprite[] unitSprites;
    private int spriteCount;
    /**
     * Selected command slot. The menu keys stop at 0 and at 3 (hunter) or 4 (tank), and value 5 is
     * never moved by them.
     */
    private int subChoice;
    /**
     * Slot the focus sprite currently rests on. It lags behind subChoice so drawSubMenu can
     * animate the move between slots.
     */
    private int subCursor;
    /**
     * Weapon slot passed to attackWithSlot. Slot 2 also allows the chosen ammo's special effect
     * roll in applyToTarget.
     */
    private int attackChoice;
    /**
     * Row of the highlight within the visible window of a list. cursorY is the window's scroll
     * offset, so the selected entry is always cursorX + cursorY.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Index of the chosen target: into enemies when enemyTarget is true, otherwise into unitOrder.
     */
    private int targetIndex;
    private Image background;
    private Image missImage;
    private Image minusNumImage;
    private Image doubleImage;
    private Image plusNumImage;
    private Image planBar;
    private Image headImage;
    private Image[] heroImages;
    private Image fontImage;
    private AnimatedSprite bombSprite;
    /**
     * The bomb sprite plus the copies updateBombEffect adds. The last element decides when the
     * whole bomb animation has finished.
     */
    private Vector effectSprites;
    private byte menuSlots;
    private AnimatedSprite redFocusSprite;
    private AnimatedSprite battleMenu;
    private AnimatedSprite sxPanel;
    /**
     * Counts frames of the focus slide in drawSubMenu: at 0 the focus is drawn halfway between
     * slots, at 1 it is nudged 5 px and the move is committed, and at higher values nothing is
     * drawn until the move settles. updateTimeline sets it to 2 at the start of a turn.
     */
    private short cursorDir;
    private AnimatedSprite focusSprite;
    private AnimatedSprite jiuSprite;
    private AnimatedSprite arrowSprite;
    private AnimatedSprite enemyFocus;
    /**
     * Fixed screen slots for up to three player units; loadEnemyStage places units in unitOrder
     * order, and spawnSkill reuses these slots as targets on the player side.
     */
    private final int[] unitXs;
    private final int[] unitYs;
    /**
     * Enemy screen positions, parallel to enemies. When lastEnemyId is set, loadEnemyData reads
     * the old contents as relative offsets before replacing them.
     */
    public int[] enemyXs;
    public int[] enemyYs;
    /**
     * When true, the table-driven encounter size is a random 1..alive+1 capped at 3. Otherwise
     * count stays 0.
     */
    public static boolean randomEnemyCount = false;
    /**
     * 0 picks the encounter from the EnemyLayout table by current map name; any other value uses
     * attackModes.
     */
    public static int stageIndex = 0;
    /**
     * Opened on first use and kept across battles, so the table is read only once.
     */
    public static DataTable enemyLayout = null;
    private int[] enemyIds;
    /**
     * When 0 or more, enemy positions are built relative to the first enemy. An enemy whose id
     * equals a positive lastEnemyId is flagged isBoss, which hides it from player targeting until
     * clearEnemyFlags lifts the flag.
     */
    public static short lastEnemyId = -1;
    public static String message = "";
    /**
     * Frames left for the popup message. drawMessage counts it down once per paint, and update and
     * tick do nothing while it is above zero, so a value of 8 blocks play for 8 frames.
     */
    public static short messageTimer = 0;
    /**
     * Which command menu is open: 0 tank, 1 hunter. It follows the acting unit's side and is
     * switched by repairOrSwap after boarding or leaving.
     */
    private int menuKind;
    /**
     * Number of list rows that fit under the background image, computed when a list opens.
     */
    private int visibleRows;
    /**
     * Items usable by the acting unit, parallel to itemIndexes. itemIndexes holds each item's
     * position in Fighter.debuffs (tanks) or Fighter.buffs (hunters), used to read and decrement
     * its stock.
     */
    private Consumable[] itemList;
    private int[] itemIndexes;
    /**
     * Missile ammo entries, parallel to medicineIndexes, which holds their positions in
     * Fighter.debuffs.
     */
    private Consumable[] medicineList;
    private int[] medicineIndexes;
    private EquipData curWeapon;
    /**
     * Selects the animation recipe in setActionType. It comes from the weapon's getBonus, an
     * item's cooldown field, or column 7 of an enemy action row; -1 means the enemy has no action
     * row.
     */
    private int skillId;
    /**
     * Sprite pool slot of the muzzle animation drawn at effectX/effectY. resetTurnFlags sets it
     * back to -1.
     */
    private int ammoIndex;
    /**
     * While true, drawCommandBattle plays the ammoIndex sprite once at effectX/effectY, then
     * clears this flag.
     */
    private boolean drawEffect;
    /**
     * Sprite action the acting unit plays once setTargetKind starts execution. It also marks the
     * enemy's attack or heal pose during enemy turns.
     */
    private int attackStep;
    /**
     * What the current action is: 0 main gun, 1 sub gun, 2 missile, 3 hunter weapon or enemy
     * strike, 4 item on enemies, 5 item on an ally, 6 start-of-turn status damage, 7 enemy heal, 8
     * bomb. attackTargets and drawEffects switch on it.
     */
    public int actionKind;
    private int effectX;
    private int effectY;
    private boolean enemyTarget;
    /**
     * Target scope: 0 one target, 1 every eligible target. For players it comes from weapon stats
     * or item targetScope; for enemies it comes from column 3 of the action row.
     */
    private int targetKind;
    /**
     * Set once the command-menu closing animation has finished. It stops drawPlayerUnits from
     * replaying that animation each frame until tick clears it at turn end.
     */
    private boolean menuDrawn;
    /**
     * Incremented once per painted frame. Its parity alternates the screen shake and target jitter
     * offsets.
     */
    private int frameCounter;
    /**
     * Reward lines for the victory panel, with 20 slots filled in order by addMessage.
     * messageCount is the next free slot.
     */
    private String[] messageLines;
    private int messageCount;
    /**
     * Script context run when the offHP condition is met; dispose removes it from BeginMidlet.
     */
    public ScriptContext midlet;
    /**
     * Damage threshold. Once an enemy of type offHPTarget has lost at least offHP hit points, tick
     * pauses the battle and runs the script's "main". A negative value disables the check; callApi
     * "alterOffHP" changes it.
     */
    public static short offHP;
    public static short offHPTarget;
    /**
     * Set when a skill reaches its impact animation. Only then do updatePhase and
     * drawCommandBattle start counting effectTick against effectDelay, and shaking starts.
     */
    private boolean skillActive;
    /**
     * While true, drawBackground jitters only the background image by 2 px each frame.
     */
    private boolean shakeOn;
    /**
     * Horizontal jitter for targeted enemies while an action plays: alternately 1 and 3 px by
     * frame parity, and 0 when idle.
     */
    private short effectOffset;
    /**
     * Set by executeAction. updateExec2 does nothing until it is true, so execution cannot start
     * before a command was chosen.
     */
    private boolean actionStarted;
    /**
     * Counts updateSkills calls between repeated waves; a new wave spawns on every fourth call.
     */
    private static int skillTimer;
    /**
     * Output of setActionType read by spawnSkill and updateSkills: 0 a projectile phase that moves
     * before it hits, 1 an impact animation removed after its last frame, 2 a lead-in animation
     * followed by the impact.
     */
    public static int effectType;
    /**
     * Placement or motion style for the current effectType, read by spawnSkill; for projectiles, 1
     * falls and 3 arcs.
     */
    public static int effectStyle;
    /**
     * Action index of tankSkillSprite to play for the current phase.
     */
    public static int animId;
    private short moveX;
    private short moveY;
    private short jitterX;
    private short jitterY;
    private short offsetY;
    private short offsetX;
    private int throwParam;
    /**
     * Hit test for projectiles in updateSkills: 0 hits as soon as the target's y is reached, and 2
     * also needs x to have come back to the target's x.
     */
    private int hitMode;
    /**
     * Waves of the current skill still to spawn. updateSkills counts it down to 1, then to 0 when
     * it raises waitNext.
     */
    private int skillRepeat;
    /**
     * Template for all skill and death animations; each LayoutBounds and death burst wraps its own
     * copy made from this sprite.
     */
    private AnimatedSprite tankSkillSprite;
    /**
     * Animation at the top-left of the victory panel. Reward text appears from its frame 3, and
     * showHeal accepts a key only after its last frame.
     */
    public AnimatedSprite moneyEffect;
    /**
     * Live skill animations. An empty vector means the action's visuals are over, and updateSkills
     * then sets turnReady.
     */
    private Vector skillObjects;
    private int targetSide;
    /**
     * Player slot used as the start point of effectStyle 3 arcs in spawnSkill.
     */
    private short indexRef;
    /**
     * Counts frames against effectDelay before a player action spawns its skill. Enemies, in
     * updatePhase, use it to hold after impact.
     */
    public int effectTick;
    /**
     * Frames to wait: executeAction sets 3, and an enemy turn uses the enemy's actionTime.
     */
    public int effectDelay;
    /**
     * True means the next execution step must spawn the skill; setActionType clears it, so each
     * action spawns only once.
     */
    public boolean effectDone;
    /**
     * Becomes true when skillObjects empties. Together with allowInput it lets tick close the
     * turn.
     */
    public boolean turnReady;
    /**
     * Set by drawEffects once no damage number is left animating. It keeps tick from ending the
     * turn while numbers are still on screen.
     */
    public boolean allowInput;
    /**
     * Lets updatePhase switch the enemy sprite to its attack or heal pose only once per action.
     */
    public boolean cycleDone;
    /**
     * Lets updatePhase choose the targets' reaction (heal target or hurt poses) only once per
     * action.
     */
    public boolean turnInit;
    /**
     * Shared x position of the scrolling text strip. It moves 2 px left per frame and wraps to the
     * right edge; every selection change resets it to screen centre so new text starts visible.
     */
    public static short scrollX = (short) (GameCanvas.screenWidth >> 1);
    private short frameIndex;
    private boolean running;
    /**
     * Next loadImages step; steps without a case do nothing but still count, and step 10 finishes
     * loading.
     */
    private int loadStep;

    /**
     * Sets the final and default fields only. resetState must still run before the first tick, or
     * loading never starts and paint stays blank.
     */
    public BattleCanvas() {
        maxShots = 95;
        effectList = new Vector();
        kindNone = 0;
        kindFirst = 1;
        kindSecond = 2;
        waitNext = false;
        resultShown = false;
        menuSlots = 3;
        unitXs = new int[]{237, 275, 247};
        unitYs = new int[]{92, 123, 159};
        ammoIndex = -1;
        drawEffect = false;
        menuDrawn = false;
        skillObjects = new Vector();
        effectDone = true;
        turnReady = true;
        allowInput = true;
        cycleDone = true;
        turnInit = true;
    }

    /**
     * Prepares a new battle. loadState 0 makes tick run loadImages again from step 0. allowInput
     * starts false so no turn can end before a damage display has cleared.
     */
    public void resetState() {
        running = true;
        frameCounter = 0;
        loadState = 0;
        showHud = true;
        cycleDone = true;
        effectDone = true;
        turnReady = true;
        allowInput = false;
        messageCount = 0;
        loadStep = 0;
        subState = 0;
        mode = 1;
        effectTick = 0;
        enemyCount = 0;
        spriteCount = 0;
        subChoice = 0;
        subCursor = 0;
        attackChoice = 0;
        cursorX = 0;
        targetIndex = 0;
        pauseFlag = 0;
    }

    /**
     * Key handling that does not move the battle forward on its own. It runs only while
     * KeyInput.keyState is neither 0 nor 1, and does nothing while paused or while a message is
     * showing.
     */
    public void update() {
        if (KeyInput.keyState != 0 && KeyInput.keyState != 1) {
            if (pauseFlag == 1) {
                return;
            }
            if (messageTimer > 0) {
                return;
            }
            switch (mode) {
                case 3:
                    // A unit with status flag 5 set gets no menu input at all.
                    if (canFire()) {
                        updateSelect();
                    }
                    break;
                case 6:
                    showHeal();
                    break;
                case 7:
                    showDefeat();
                    break;
                case 9:
                    showDone();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any key on the escape-success screen tells the listener with flag 1.
     */
    private void showDone() {
        listener.handleEvent(1201, 1, 1601, null);
    }

    /**
     * The reward panel only accepts a key after moneyEffect has played to its last frame, so
     * rewards cannot be skipped before they are shown.
     */
    private void showHeal() {
        if (moneyEffect.getFrame() >= moneyEffect.getFrameCount() - 1) {
            listener.handleEvent(1201, 0, 1601, null);
        }
    }

    /**
     * Any key on the defeat screen tells the listener with flag 0.
     */
    private void showDefeat() {
        listener.handleEvent(1201, 0, 1601, null);
    }

    /**
     * Sends input to the handler for the current step; steps 4 to 6 take no keys.
     */
    private void updateSelect() {
        switch (subState) {
            case 0 -> updateCommand();
            case 1 -> updateMoveCursor();
            case 2 -> updateFoodSelect();
            case 3 -> updateTargetSelect();
        }
    }

    /**
     * Mask 524288 backs out to where the action was chosen: actionKind 4 and 5 return to the item
     * list, 2 to the ammo list, and 0, 1 and 3 to the command menu, also stopping the muzzle
     * animation.
     */
    private void updateTargetSelect() {
        if (KeyInput.isPressed(524288)) {
            if (actionKind != 4 && actionKind != 5) {
                if (actionKind != 0 && actionKind != 1 && actionKind != 3) {
                    if (actionKind == 2) {
                        subState = 2;
                    }
                } else {
                    subState = 0;
                    drawEffect = false;
                }
            } else {
                subState = 1;
            }
            return;
        }
        // Enemy targets are cycled by updateSkillPick; player-side targets, for items used on
        // allies, by updateItemPick.
        if (enemyTarget) {
            updateSkillPick();
        } else {
            updateItemPick();
        }
    }

    /**
     * Picks an ally for an item. Mask 16896 moves forward and mask 8200 backward through living
     * units, and mask 393280 confirms.
     */
    private void updateItemPick() {
        if (KeyInput.isPressed(16896)) {
            targetIndex = nextUnit();
        } else if (KeyInput.isPressed(8200)) {
            targetIndex = prevUnit();
        } else if (KeyInput.isPressed(393280)) {
            // extraTargets decides who may receive the item: 0 only units on side 1 and 1 or 2
            // only tanks (side 0). A wrong target shows a refusal and keeps the picker open.
            switch (itemList[cursorX + cursorY].extraTargets) {
                case 0:
                    if (unitOrder[targetIndex][0] == 1) {
                        setTargetKind();
                    } else {
                        messageTimer = 8;
                        message = "该药品不能作用于战车";
                    }
                    break;
                case 1, 2:
                    if (unitOrder[targetIndex][0] == 0) {
                        setTargetKind();
                    } else {
                        messageTimer = 8;
                        message = "该药品不能作用于人身上";
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only single-target scope (targetKind 0) lets the player move between enemies; any other
     * scope ignores these keys.
     */
    private void updateSkillPick() {
        switch (targetKind) {
            case 0:
                if (KeyInput.isPressed(16896)) {
                    targetIndex = nextTarget();
                } else if (KeyInput.isPressed(8200)) {
                    targetIndex = prevTarget();
                } else if (KeyInput.isPressed(393280)) {
                    setTargetKind();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes subChoice to commandCursor before the keys are read and to lastCommand after. After a
     * move, the unit therefore remembers the old slot in commandCursor and the new one in
     * lastCommand, and updateBattleState copies both back every tick, which starts the focus slide
     * in drawSubMenu.
     */
    private void updateCommand() {
        if (!hasStarted) {
            return;
        }
        switch (menuKind) {
            case 0 -> {
                playerTanks[unitOrder[currentUnit][1]].commandCursor = (byte) subChoice;
                adjustMainSelect();
                playerTanks[unitOrder[currentUnit][1]].lastCommand = (byte) subChoice;
            }
            case 1 -> {
                playerHunters[unitOrder[currentUnit][1]].commandCursor = (byte) subChoice;
                adjustSubSelect();
                playerHunters[unitOrder[currentUnit][1]].lastCommand = (byte) subChoice;
            }
        }
        // Mask 131136 confirms the highlighted command.
        if (KeyInput.isPressed(131136)) {
            executeAction();
        }
    }

    /**
     * Scrolls the item list and confirms an item. Mask 524288 returns to the command menu, but the
     * same call still processes the other keys.
     */
    private void updateMoveCursor() {
        if (KeyInput.isPressed(524288)) {
            subState = 0;
        }
        if (itemList == null) {
            return;
        }
        if (KeyInput.isPressed(16896)) {
            // With more items than rows, the highlight first moves down the window, then the
            // window scrolls. For example, 5 items and 3 rows: cursorX goes 0..2, then cursorY
            // goes 0..2, reaching entry 4.
            if (visibleRows < itemList.length) {
                if (cursorX < visibleRows - 1) {
                    cursorX++;
                    scrollX = (short) (GameCanvas.screenWidth >> 1);
                } else if (cursorY < itemList.length - visibleRows) {
                    cursorY++;
                    scrollX = (short) (GameCanvas.screenWidth >> 1);
                }
            } else if (cursorX < itemList.length - 1) {
                cursorX++;
                scrollX = (short) (GameCanvas.screenWidth >> 1);
            }
        } else if (KeyInput.isPressed(8200)) {
            if (cursorX > 0) {
                cursorX--;
                scrollX = (short) (GameCanvas.screenWidth >> 1);
            } else if (cursorY > 0) {
                cursorY--;
                scrollX = (short) (GameCanvas.screenWidth >> 1);
            }
        } else if (KeyInput.isPressed(131136)) {
            // extraTargets 3 marks an item used on enemies (actionKind 4); every other value means
            // it is used on an ally (actionKind 5). The item's cooldown field is used as the
            // animation id.
            targetKind = itemList[cursorX + cursorY].targetScope;
            if (itemList[cursorX + cursorY].extraTargets == 3) {
                enemyTarget = true;
                actionKind = 4;
            } else {
                enemyTarget = false;
                actionKind = 5;
            }
            skillId = itemList[cursorX + cursorY].cooldown;
            targetIndex = firstAliveTarget();
            // With a single-target scope and more than one candidate, the player must pick
            // (subState 3). Otherwise the action starts at once on firstAliveTarget.
            if (targetKind != 1 && !canFireAll()) {
                subState = 3;
            } else {
                setTargetKind();
            }
        }
    }

    /**
     * Same scrolling as the item list, for missile ammo. With no ammo list it clears keyState and
     * returns, so the key is not seen again.
     */
    private void updateFoodSelect() {
        if (KeyInput.isPressed(524288)) {
            subState = 0;
        }
        if (medicineList == null) {
            KeyInput.keyState = 0;
            return;
        }
        if (KeyInput.isPressed(16896)) {
            if (visibleRows < medicineList.length) {
                if (cursorX < visibleRows - 1) {
                    cursorX++;
                } else if (cursorY < medicineList.length - visibleRows) {
                    cursorY++;
                }
            } else if (cursorX < medicineList.length - 1) {
                cursorX++;
            }
        } else if (KeyInput.isPressed(8200)) {
            if (cursorX > 0) {
                cursorX--;
            } else if (cursorY > 0) {
                cursorY--;
            }
        } else if (KeyInput.isPressed(393280)) {
            // The ammo's cooldown field selects the animation, and the muzzle effect is armed
            // before targeting starts.
            skillId = medicineList[cursorX + cursorY].cooldown;
            drawEffect = true;
            startTargeting();
        }
    }

    /**
     * Runs the highlighted command. Tank slots are 0 main gun, 1 sub gun, 2 missiles, 3 items and
     * 4 leave the tank; hunter slots are 0 weapon, 1 items, 2 board and 3 flee. A failing check
     * shows a message and returns, leaving the menu open.
     */
    private void executeAction() {
        actionStarted = true;
        effectDelay = 3;
        int idx = 0;
        int unitId = unitOrder[currentUnit][1];
        if (menuKind == 0) {
            EquipData[] parts = playerTanks[unitId].getParts();
            switch (subChoice) {
                case 0:
                    if (parts[0] == null) {
                        messageTimer = 8;
                        message = "无主炮";
                        return;
                    }
                    // Index 1 of the main gun's current stats is its ammo count; weaponAttack
                    // decrements it after the shot.
                    if (playerTanks[unitId].getParts()[0].currentStats()[1] <= 0) {
                        messageTimer = 8;
                        message = "没有弹药";
                        return;
                    }
                    curWeapon = parts[0];
                    skillId = curWeapon.getBonus();
                    ammoIndex = curWeapon.cursor;
                    drawEffect = true;
                    attackChoice = 0;
                    attackStep = 1;
                    // The muzzle flash is placed at the tank's position plus point 1 of its
                    // sprite's action 0.
                    effectX = playerTanks[unitId].posX + unitSprites[playerTanks[unitId].spriteIndex].getPointX(0, 1, 0);
                    effectY = playerTanks[unitId].posY + unitSprites[playerTanks[unitId].spriteIndex].getPointY(0, 1, 0);
                    actionKind = 0;
                    startTargeting();
                    break;
                case 1:
                    if (parts[1] == null) {
                        messageTimer = 8;
                        message = "无副炮";
                        return;
                    }
                    curWeapon = parts[1];
                    skillId = curWeapon.getBonus();
                    attackChoice = 1;
                    attackStep = 2;
                    actionKind = 1;
                    startTargeting();
                    break;
                case 2:
                    if (parts[2] == null) {
                        messageTimer = 8;
                        message = "无导弹发射架";
                        return;
                    }
                    curWeapon = parts[2];
                    ammoIndex = curWeapon.cursor;
                    attackChoice = 2;
                    attackStep = 3;
                    actionKind = 2;
                    // Point 3 of the tank sprite places the launcher flash. The missile waits
                    // until an ammo entry is chosen in the ammo list.
                    effectX = playerTanks[unitId].posX + unitSprites[playerTanks[unitId].spriteIndex].getPointX(0, 3, 0);
                    effectY = playerTanks[unitId].posY + unitSprites[playerTanks[unitId].spriteIndex].getPointY(0, 3, 0);
                    openMedicineMenu();
                    break;
                case 3:
                    attackStep = 4;
                    openItemMenu();
                    break;
                case 4:
                    if (canCounter) {
                        repairOrSwap();
                        break;
                    }
                    messageTimer = 8;
                    message = "不可进行乘降";
                    break;
                default:
                    break;
            }
        } else {
            EquipData[] parts = playerHunters[unitId].getParts();
            switch (subChoice) {
                case 0:
                    if (parts[0] == null) {
                        messageTimer = 8;
                        message = "没有装备武器";
                        return;
                    }
                    curWeapon = parts[0];
                    skillId = curWeapon.getBonus();
                    attackChoice = 0;
                    attackStep = 1;
                    actionKind = 3;
                    startTargeting();
                    break;
                case 1:
                    attackStep = 2;
                    openItemMenu();
                    break;
                case 2:
                    repairOrSwap();
                    break;
                case 3:
                    if (canEscape) {
                        // The flee roll succeeds at 65 or more, and each point of
                        // Fighter.escapeBonus lowers that bar by one. A failed roll ends the
                        // unit's turn.
                        if (DataReader.randomInt(0, 100) >= 65 - Fighter.escapeBonus) {
                            mode = 9;
                            break;
                        }
                        messageTimer = 8;
                        message = "逃跑失败";
                        endTurn();
                        break;
                    }
                    messageTimer = 8;
                    message = "不可进行逃跑";
                    break;
                default:
                    break;
            }
        }
        // Slot 5 is checked after the switch, so it applies to both menus.
        if (subChoice == 5) {
            if (canStory) {
                mode = 8;
                escaping = true;
            } else {
                messageTimer = 8;
                message = "该剧情不能使用究级功能";
            }
        }
    }

    /**
     * Hunter command menu: masks 32800 and 65664 step left and right within 0..3; masks 16896 and
     * 8200 only restart the scrolling text.
     */
    private void adjustSubSelect() {
        if (KeyInput.isPressed(16896)) {
            int current = subChoice;
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(8200)) {
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(32800)) {
            if (subChoice > 0 && subChoice != 5) {
                subChoice--;
            }
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(65664)) {
            if (subChoice < 3 && subChoice != 5) {
                subChoice++;
            }
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        }
    }

    /**
     * Tank command menu: same keys as adjustSubSelect, but the range is 0..4 because tanks have
     * five commands.
     */
    private void adjustMainSelect() {
        if (KeyInput.isPressed(16896)) {
            int current = subChoice;
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(8200)) {
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(32800)) {
            if (subChoice > 0 && subChoice != 5) {
                subChoice--;
            }
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        } else if (KeyInput.isPressed(65664)) {
            if (subChoice < 4 && subChoice != 5) {
                subChoice++;
            }
            scrollX = (short) (GameCanvas.screenWidth >> 1);
        }
    }

    /**
     * Returns false when the acting unit has status flag 5 set, so its menu ignores input.
     */
    private boolean canFire() {
        switch (unitOrder[currentUnit][0]) {
            case 0:
                if (playerTanks[unitOrder[currentUnit][1]].hasFlag(5)) {
                    return false;
                }
                break;
            case 1:
                if (playerHunters[unitOrder[currentUnit][1]].hasFlag(5)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Main battle step per frame. It loads one asset step per call until loadState becomes 1, then
     * stops while paused or while a message shows, then runs the current mode. The turn-closing
     * check at the end needs both turnReady and allowInput.
     */
    public void tick() {
        if (loadState == 0) {
            loadImages();
            return;
        }
        if (pauseFlag == 1) {
            return;
        }
        if (messageTimer > 0) {
            return;
        }
        switch (mode) {
            case 1:
                // Runs the attached script once an enemy of type offHPTarget has lost at least
                // offHP hit points, pausing the battle first so the script's "returnState" call
                // can resume it.
                if (midlet != null && offHP >= 0) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].typeId == offHPTarget
                                && enemies[i].maxHp - enemies[i].hp >= offHP) {
                            savePause();
                            midlet.run("main");
                            return;
                        }
                    }
                }
                updateTimeline();
                break;
            case 2:
                updateExec();
                break;
            case 3:
                updateBattleState();
                break;
            case 8:
                // Stops both update and tick for this screen before handing control to the
                // listener, so the exit event is sent only once.
                needsUpdate = false;
                needsTick = false;
                if (escaping) {
                    listener.handleEvent(1901, 1601, 1, null);
                    break;
                }
                listener.handleEvent(1901, 1601, 0, null);
                break;
            default:
                break;
        }
        if (turnReady && allowInput) {
            // actionKind 6 is a start-of-turn damage display: the saved mode comes back and the
            // unit still acts. Any other action closes the turn, checks for victory or defeat, and
            // may lift a boss's protection.
            if (actionKind == 6) {
                mode = prevMode;
                resetTurnFlags();
            } else {
                endTurn();
                checkBattleEnd();
                clearEnemyFlags();
            }
            menuDrawn = false;
        }
    }

    /**
     * Enemy turn driver. Phase 2 plans the action once and switches to phase 1; phase 1 plays it,
     * and when waitNext rises the result is applied once.
     */
    private void updateExec() {
        switch (targetPhase) {
            case 1:
                advanceEnemyAction();
                if (waitNext) {
                    finishAction();
                    waitNext = false;
                }
                break;
            case 2:
                updateEnemyTurn();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the enemy to pick its action, then reads from the action row the animation id (column
     * 7) and scope (column 3). An all-target scope uses targetIndex 0; otherwise a random living
     * player unit is chosen.
     */
    private void updateEnemyTurn() {
        enemies[currentUnit].tickAction();
        int action = enemies[currentUnit].actionIndex;
        if (action == -1) {
            skillId = -1;
            targetKind = 0;
        } else {
            skillId = enemies[currentUnit].actions[action][7];
            targetKind = enemies[currentUnit].actions[action][3];
        }
        if (action != -1 && enemies[currentUnit].actions[action][3] != 0) {
            enemyTarget = false;
            targetIndex = 0;
        } else {
            enemyTarget = false;
            targetIndex = pickRandomIndex();
        }
        effectDelay = enemies[currentUnit].actionTime;
        // An enemy that is ready moves next to its target; its draw position is computed from the
        // target's kind.
        if (enemies[currentUnit].isReady()) {
            turnStep = 0;
            switch (unitOrder[targetIndex][0]) {
                case 0:
                    effectStartX = playerTanks[unitOrder[targetIndex][1]].posX - 55;
                    effectStartY = playerTanks[unitOrder[targetIndex][1]].posY + 5;
                    break;
                case 1:
                    effectStartX = playerHunters[unitOrder[targetIndex][1]].posX - 55;
                    effectStartY = playerHunters[unitOrder[targetIndex][1]].posY + 5;
                    break;
                default:
                    break;
            }
        } else {
            turnStep = 1;
        }
        targetPhase = 1;
    }

    /**
     * Chooses the weakest living enemy for a heal. A later enemy wins ties, and a dead enemy 0 is
     * replaced by the first living one. For example, hp {dead, 50, 30} gives index 2.
     */
    private void pickNextEnemy() {
        int idx = 0;
        for (int i = 1; i < enemies.length; i++) {
            if (!enemies[i].dead && (enemies[idx].dead || enemies[i].hp <= enemies[idx].hp)) {
                idx = i;
            }
        }
        enemyTarget = true;
        targetIndex = idx;
    }

    /**
     * Sets hurt poses before an enemy strike: action 4 for tanks and action 3 for hunters. Scope 0
     * or no action row marks only the target; scope 1 marks every unit.
     */
    private void applyBuffs() {
        int action = enemies[currentUnit].actionIndex;
        if (action == -1 || enemies[currentUnit].actions[action][3] == 0) {
            if (targetIndex >= 0) {
                int projIdx = 0;
                switch (unitOrder[targetIndex][0]) {
                    case 0:
                        projIdx = playerTanks[unitOrder[targetIndex][1]].spriteIndex;
                        unitSprites[projIdx].setAction(4);
                        break;
                    case 1:
                        projIdx = playerHunters[unitOrder[targetIndex][1]].spriteIndex;
                        unitSprites[projIdx].setAction(3);
                        break;
                    default:
                        break;
                }
            }
        } else if (enemies[currentUnit].actions[action][3] == 1) {
            int projIdx = 0;
            for (int i = 0; i < unitOrder.length; i++) {
                switch (unitOrder[i][0]) {
                    case 0:
                        projIdx = playerTanks[unitOrder[i][1]].spriteIndex;
                        unitSprites[projIdx].setAction(4);
                        break;
                    case 1:
                        projIdx = playerHunters[unitOrder[i][1]].spriteIndex;
                        unitSprites[projIdx].setAction(3);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws random unitOrder slots until it lands on a living unit, so at least one player unit
     * must be alive when this is called.
     */
    private int pickRandomIndex() {
        int unit = 0;
        boolean retry = true;
        while (retry) {
            unit = DataReader.randomInt(0, unitOrder.length - 1);
            switch (unitOrder[unit][0]) {
                case 0:
                    if (!playerTanks[unitOrder[unit][1]].dead2) {
                        retry = false;
                    }
                    break;
                case 1:
                    if (!playerHunters[unitOrder[unit][1]].dead3) {
                        retry = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return unit;
    }

    /**
     * Plays one frame of an enemy action. On the first frame it sets the attack or heal pose:
     * column 2 non-zero uses action 0, otherwise action 1. After impact it holds for effectDelay
     * frames, sets target reactions once, spawns the skill on the first pass, and advances it on
     * later passes.
     */
    private void updatePhase() {
        if (unitSprites[enemies[currentUnit].spriteIndex].getFrame() >= unitSprites[enemies[currentUnit].spriteIndex].getFrameCount() - 1) {
            unitSprites[enemies[currentUnit].spriteIndex].setAction(0);
        }
        int action = enemies[currentUnit].actionIndex;
        if (!turnReady && skillActive && cycleDone) {
            if (action != -1 && enemies[currentUnit].actions[action][2] != 0) {
                attackStep = 0;
            } else {
                attackStep = 1;
            }
            unitSprites[enemies[currentUnit].spriteIndex].setAction(attackStep);
            cycleDone = false;
        }
        // effectTick grows only after impact, because skillActive is false before then.
        if (skillActive && effectTick++ < effectDelay) {
            return;
        }
        if (turnInit) {
            if (action != -1 && enemies[currentUnit].actions[action][2] != 0) {
                pickNextEnemy();
            } else {
                applyBuffs();
            }
            turnInit = false;
        }
        if (effectDone) {
            setActionType(skillId, effectStyleFor(skillId));
            spawnSkill();
        } else {
            updateSkills();
        }
        // When every skill animation is gone, all units return to their idle or dead poses and the
        // enemy stops posing.
        if (turnReady) {
            refreshUnitSprites();
            unitSprites[enemies[currentUnit].spriteIndex].setAction(0);
        }
    }

    /**
     * Gives the enemy one idle tick (step 0) before its action plays (step 1).
     */
    private void advanceEnemyAction() {
        switch (turnStep) {
            case 0:
                turnStep = 1;
                break;
            case 1:
                updatePhase();
                break;
            default:
                break;
        }
    }

    /**
     * pickNextEnemy sets enemyTarget for heals, so true here means healing enemies and false means
     * striking the player side.
     */
    private void finishAction() {
        if (targetIndex >= 0) {
            if (enemyTarget) {
                enemyHealAction();
            } else {
                applyOwnDamage();
            }
        }
        resultShown = true;
    }

    /**
     * Applies a player action: true hits enemies through attackTargets, false applies an item to
     * an ally.
     */
    private void finishTurnEffect() {
        if (enemyTarget) {
            attackTargets();
        } else {
            useItemOnTarget();
        }
        resultShown = true;
    }

    /**
     * Heals 20% of maximum hp, by integer division, on one enemy or on every living one. For
     * example, maxHp 250 heals 50. actionKind 7 makes drawEffects show the numbers by targetKind.
     */
    private void enemyHealAction() {
        int action = enemies[currentUnit].actionIndex;
        if (action != -1 && enemies[currentUnit].actions[action][2] != 0) {
            actionKind = 7;
            switch (enemies[currentUnit].actions[action][3]) {
                case 0:
                    enemies[targetIndex].heal(enemies[targetIndex].maxHp * 20 / 100);
                    break;
                case 1:
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead) {
                            enemies[i].heal(enemies[i].maxHp * 20 / 100);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deals the acting enemy's attack to one player unit or, with a non-zero scope, to every
     * living unit. Tanks take it through strikeTarget and hunters through receiveHit.
     */
    private void applyOwnDamage() {
        enemyTarget = false;
        actionKind = 3;
        int action = enemies[currentUnit].actionIndex;
        if (action != -1 && enemies[currentUnit].actions[action][3] != 0) {
            for (int i = 0; i < unitOrder.length; i++) {
                switch (unitOrder[i][0]) {
                    case 0:
                        if (!playerTanks[unitOrder[i][1]].dead2) {
                            playerTanks[unitOrder[i][1]].strikeTarget(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                        }
                        break;
                    case 1:
                        if (!playerHunters[unitOrder[i][1]].dead3) {
                            playerHunters[unitOrder[i][1]].receiveHit(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (unitOrder[targetIndex][0]) {
                case 0:
                    playerTanks[unitOrder[targetIndex][1]].strikeTarget(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    break;
                case 1:
                    playerHunters[unitOrder[targetIndex][1]].receiveHit(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In the command step, subChoice and subCursor are reloaded from the unit every tick, which
     * keeps each unit's own menu position and drives the focus slide.
     */
    private void updateBattleState() {
        switch (subState) {
            case 0:
                switch (menuKind) {
                    case 0:
                        subChoice = playerTanks[unitOrder[currentUnit][1]].lastCommand;
                        subCursor = playerTanks[unitOrder[currentUnit][1]].commandCursor;
                        return;
                    case 1:
                        subChoice = playerHunters[unitOrder[currentUnit][1]].lastCommand;
                        subCursor = playerHunters[unitOrder[currentUnit][1]].commandCursor;
                        return;
                    default:
                        return;
                }
            case 4:
                updateExecDone();
                break;
            case 5:
                updateBombEffect();
                break;
            default:
                break;
        }
    }

    /**
     * Player execution step; it just forwards to updateExec2.
     */
    private void updateExecDone() {
        updateExec2();
    }

    /**
     * Waits for executeAction to have started the action, then advances it. When the last wave
     * lands, the result is applied once.
     */
    private void updateExec2() {
        if (!actionStarted) {
            return;
        }
        updateEffectTick();
        if (waitNext) {
            finishTurnEffect();
            waitNext = false;
        }
    }

    /**
     * Waits effectDelay frames, spawns the skill on the first pass and advances it afterwards.
     * While the impact plays, the targeted enemies jitter by 1 or 3 px on alternate frames.
     */
    private void updateEffectTick() {
        if (effectTick++ < effectDelay) {
            return;
        }
        if (effectDone) {
            setActionType(skillId, effectStyleFor(skillId));
            spawnSkill();
        } else {
            updateSkills();
        }
        if (!turnReady && skillActive) {
            if (frameCounter % 2 == 0) {
                effectOffset = 1;
            } else {
                effectOffset = 3;
            }
        } else {
            effectOffset = 0;
        }
        if (turnReady) {
            refreshUnitSprites();
        }
    }

    /**
     * Plays the bomb. Frame 4 of the first bomb starts impact and shake, and frames 5 and 8 each
     * add a copy at another screen position. When the newest copy finishes, every enemy is hit
     * through attackTargets and the turn ends, with mode 4 showing the numbers.
     */
    public void updateBombEffect() {
        if (effectSprites.size() >= 1) {
            AnimatedSprite first = (AnimatedSprite) effectSprites.elementAt(0);
            if (first.getFrame() == 4) {
                skillActive = true;
                shakeOn = true;
            } else if (first.getFrame() == 5) {
                AnimatedSprite copy = new AnimatedSprite(first);
                copy.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight * 5 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                effectSprites.addElement(copy);
            } else if (first.getFrame() == 8) {
                AnimatedSprite copy = new AnimatedSprite(first);
                copy.setPosition(GameCanvas.screenWidth * 1 / 4, GameCanvas.screenHeight * 6 / 8);
                copy.setAction(0);
                copy.setFrame(0);
                effectSprites.addElement(copy);
            }
        }
        for (int i = 0; i < effectSprites.size(); i++) {
            AnimatedSprite sprite = (AnimatedSprite) effectSprites.elementAt(i);
            // A sprite on its last frame is deactivated but kept in the vector until the whole
            // bomb finishes.
            if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                sprite.setActive(false);
            }
        }
        AnimatedSprite last = (AnimatedSprite) effectSprites.elementAt(effectSprites.size() - 1);
        if (last != null && last.getFrame() < last.getFrameCount() - 1) {
            if (skillActive) {
                if (frameCounter % 2 == 0) {
                    effectOffset = 1;
                } else {
                    effectOffset = 3;
                }
            }
            for (int i = 0; i < effectSprites.size(); i++) {
                AnimatedSprite sprite = (AnimatedSprite) effectSprites.elementAt(i);
                if (sprite.getFrame() < sprite.getFrameCount() - 1) {
                    sprite.nextFrame();
                }
            }
        } else {
            effectSprites.removeAllElements();
            if (enemyTarget) {
                attackTargets();
            }
            // endTurn sets mode to 1 first, so prevMode records 1 before the damage display in
            // mode 4.
            endTurn();
            refreshUnitSprites();
            clearEnemyFlags();
            prevMode = mode;
            mode = 4;
        }
    }

    /**
     * Dispatches the hit on enemies by action: weapons (0 to 3), an item thrown at enemies (4) or
     * the bomb (8).
     */
    private void attackTargets() {
        switch (actionKind) {
            case 0:
            case 1:
            case 2:
            case 3:
                weaponAttack();
                break;
            case 4:
                useItemOnEnemies();
                break;
            case 8:
                bombAllEnemies();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the selected item to the ally at targetIndex and uses up one of it. Tanks draw from
     * Fighter.debuffs stock; units on side 1 only accept item kinds 0 and 1 and draw from
     * Fighter.buffs stock.
     */
    private void useItemOnTarget() {
        switch (unitOrder[targetIndex][0]) {
            case 0:
                Consumable.applyToPlayer(playerTanks[unitOrder[targetIndex][1]], itemList[cursorX + cursorY]);
                finishAmmo(cursorX + cursorY, 0);
                break;
            case 1:
                switch (itemList[cursorX + cursorY].kind) {
                    case 0:
                    case 1:
                        Consumable.applyToMonsters(playerHunters[unitOrder[targetIndex][1]], itemList[cursorX + cursorY]);
                        finishAmmo(cursorX + cursorY, 1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Uses the selected item on one enemy or on every living non-boss enemy, skipping escaped
     * ones. One unit of buff stock is consumed whatever the number of targets.
     */
    private void useItemOnEnemies() {
        switch (targetKind) {
            case 0:
                if (!enemies[targetIndex].escaped) {
                    moveEnemy(enemies[targetIndex]);
                }
                break;
            case 1:
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                        moveEnemy(enemies[i]);
                    }
                }
                break;
            default:
                break;
        }
        finishAmmo(cursorX + cursorY, 1);
    }

    /**
     * Hits one enemy or every living non-boss enemy that has not escaped. It then pays the cost:
     * the missile consumes one ammo entry, and the main gun reduces its ammo stat by one if it is
     * above zero.
     */
    private void weaponAttack() {
        switch (targetKind) {
            case 0:
                if (!enemies[targetIndex].dead && !enemies[targetIndex].escaped) {
                    applyToTarget(unitOrder[currentUnit][0], unitOrder[currentUnit][1], enemies[targetIndex]);
                }
                break;
            case 1:
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                        applyToTarget(unitOrder[currentUnit][0], unitOrder[currentUnit][1], enemies[i]);
                    }
                }
                break;
            default:
                break;
        }
        switch (unitOrder[currentUnit][0]) {
            case 0:
                if (actionKind == 2) {
                    finishItem(cursorX + cursorY, 0);
                    break;
                }
                if (actionKind == 0 && playerTanks[unitOrder[currentUnit][1]].getParts()[0].currentStats()[1] > 0) {
                    playerTanks[unitOrder[currentUnit][1]].getParts()[0].currentStats()[1]--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * For a tank firing its missile slot, the chosen ammo's effect is put on the weapon through
     * setCooldown when a roll from 0 to 100 is at most the ammo's chance, for example chance 30
     * succeeds on 0..30. The tank then attacks with the hunter at its getTargetIndex.
     */
    private void applyToTarget(int side, int unit, Enemy enemy) {
        switch (side) {
            case 0:
                if (attackChoice == 2 && DataReader.randomInt(0, 100) <= medicineList[cursorX + cursorY].chance) {
                    curWeapon.setCooldown(medicineList[cursorX + cursorY].effectType);
                }
                playerTanks[unit].attackWithSlot(attackChoice, enemy, playerHunters[playerTanks[unit].getTargetIndex()]);
                break;
            case 1:
                playerHunters[unit].attack(enemy);
                break;
            default:
                break;
        }
    }

    /**
     * Loads one group of assets per call so no single frame stalls. Step 1 builds unitOrder and
     * player sprites, and steps 2 to 4 depend on it. If a step throws, loadStep does not advance,
     * so the same step is retried next tick.
     */
    public void loadImages() {
        try {
            switch (loadStep) {
                case 0:
                    minusNumImage = AssetLoader.loadImage(minusNumImage, "/battle/ui/delnum.png");
                    doubleImage = AssetLoader.loadImage(doubleImage, "/battle/ui/double.png");
                    plusNumImage = AssetLoader.loadImage(plusNumImage, "/battle/ui/addnum.png");
                    GameScreen.dialogFrameImage = MapScene.loadNpcImage("/ui/cueFrame.png");
                    headImage = AssetLoader.loadImage(headImage, "/battle/ui/head.png");
                    missImage = AssetLoader.loadImage(missImage, "/battle/ui/miss.png");
                    break;
                case 1:
                    loadEnemyStage();
                    break;
                case 2:
                    loadEnemyData();
                    // Enemies must be created before the background name is built, because
                    // parseEnemyData can change stageId.
                    background = AssetLoader.loadImage(background, "/battle/ui/bg" + stageId + ".png");
                    sxPanel = AssetLoader.loadCachedSprite("/battle/ui/sxPanel.sprite", "/battle/ui/sxPanel.png");
                    if (GameScreen.fontImages == null) {
                        GameScreen.fontImages = new Image[5];
                    }
                    fontImage = AssetLoader.loadImage(GameScreen.fontImages[2], "/ui/font2.png");
                    break;
                case 3:
                    unitCharge = new int[unitOrder.length];
                    unitPower = new int[unitOrder.length];
                    break;
                case 4:
                    if (GameScreen.heroImages != null) {
                        heroImages = GameScreen.heroImages;
                    } else {
                        heroImages = new Image[unitOrder.length];
                        for (int i = 0; i < heroImages.length; i++) {
                            // The portraits are read per unitOrder slot, not per character.
                            heroImages[i] = AssetLoader.loadImage(heroImages[i], "/battle/ui/zhujue" + i + ".png");
                        }
                    }
                    planBar = AssetLoader.loadImage(planBar, "/battle/ui/planbar.png");
                    GameScreen.spImage = AssetLoader.loadImage(GameScreen.spImage, "/ui/SP.png");
                    GameScreen.hpImage = AssetLoader.loadImage(GameScreen.hpImage, "/ui/HP.png");
                    break;
                case 5:
                    if (battleMenu == null) {
                        battleMenu = AssetLoader.loadCachedSprite("/battle/ui/battleMenu.sprite", "/battle/ui/battleMenu.png");
                    }
                    battleMenu.setAction(0);
                    if (focusSprite == null) {
                        focusSprite = AssetLoader.loadCachedSprite("/battle/ui/focusImg.sprite", "/battle/ui/focusImg.png");
                    }
                    if (jiuSprite == null) {
                        jiuSprite = AssetLoader.loadCachedSprite("/battle/ui/jiu.sprite", "/battle/ui/jiu.png");
                    }
                    arrowSprite = AssetLoader.loadCachedSprite("/battle/ui/jiantou.sprite", "/battle/ui/jiantou.png");
                    break;
                case 6:
                    tankSkillSprite = AssetLoader.loadCachedSprite("/battle/role/tankSkill.sprite", "/battle/role/tankSkill.png");
                    GameScreen.frameImage = AssetLoader.loadImage(GameScreen.frameImage, "/ui/yellowB.png");
                    moneyEffect = AssetLoader.loadCachedSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
                    break;
                case 8:
                    enemyFocus = AssetLoader.loadCachedSprite("/battle/ui/enemyFocus.sprite", "/battle/ui/enemyFocus.png");
                    redFocusSprite = AssetLoader.loadCachedSprite("/battle/ui/red.sprite", "/battle/ui/red.png");
                    GameScreen.statusImage = AssetLoader.loadImage(GameScreen.statusImage, "/ui/status.png");
                    break;
                case 10:
                    // Step 10 marks loading done; steps 7 and 9 have no case and only advance
                    // loadStep.
                    loadState = 1;
                    break;
                default:
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws nothing until loading ends. The battlefield comes first, then the mode-specific layer,
     * then the HUD, and a pending message last so it stays on top.
     */
    public void paint(Graphics g) {
        if (loadState == 0) {
            return;
        }
        frameCounter++;
        if (showHud) {
            drawBackground(g);
        }
        switch (mode) {
            case 2:
                drawCommandMenu(g);
                break;
            case 3:
                drawPlayerUnits(g);
                break;
            case 4:
                drawEffects(g);
                break;
            case 6:
                if (messageTimer <= 0) {
                    drawBattleTop(g);
                }
                break;
            case 7:
                if (messageTimer <= 0) {
                    drawResult(g);
                }
                break;
            case 9:
                drawResult(g);
                break;
            default:
                break;
        }
        if (showHud) {
            drawHud(g);
        }
        if (messageTimer > 0) {
            drawMessage(g);
        }
    }

    /**
     * Centres a box at least 100 px wide, sized to the message plus one extra character. Each call
     * uses up one frame of messageTimer, so the message lasts as many painted frames as the timer
     * held.
     */
    private void drawMessage(Graphics g) {
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        int boxW = Math.max(100, GameCanvas.hudFont.stringWidth(message + "我"));
        int boxH = 40;
        GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, centerX - boxW / 2, centerY - boxH / 2,
                boxW, boxH, true, GameScreen.colorDialogTint);
        g.setColor(3729946);
        if (message != null) {
            g.drawString(message, centerX, centerY - 10, 17);
        }
        messageTimer--;
    }

    /**
     * Draws the bottom HUD. The command menu state leaves battleMenu to drawSubMenu so it is not
     * drawn twice. The ammo and item lists replace the unit panel when open.
     */
    private void drawHud(Graphics g) {
        int textX = 0;
        int subTextY = background.getHeight();
        if (mode != 3 || subState != 0) {
            battleMenu.setPosition(0, GameCanvas.screenHeight);
            battleMenu.paint(g);
        }
        battleMenu.nextFrame();
        subTextY += 13;
        switch (subState) {
            case 1:
                drawItemEntries(g, textX + 16, subTextY);
                break;
            case 2:
                drawMedicineEntries(g, textX + 16, subTextY);
                break;
            default:
                if (mode == 3 && unitOrder[currentUnit][0] == 0) {
                    drawAmmoCount(g, subTextY);
                }
                drawItemList(g, subTextY);
                break;
        }
    }

    /**
     * Draws each unit's panel. Each has a portrait, a charge bar as wide in pixels as unitPower
     * (0..95), a side icon, a label row from the 11-row font strip (row 5 tanks, row 6 hunters)
     * and a hp or soldier gauge.
     */
    private void drawItemList(Graphics g, int subTextY) {
        int[] panelY = {GameCanvas.screenHeight, GameCanvas.screenHeight, GameCanvas.screenHeight};
        sxPanel.setAction(0);
        sxPanel.paint(g, 0, panelY[0]);
        int frameH = fontImage.getHeight() / 11;
        int fontW = fontImage.getWidth();
        int hSpacing = 13;
        int[] frameXs = {15, 114, 214};
        for (int i = 0; i < unitOrder.length; i++) {
            g.drawImage(heroImages[i], frameXs[i] + hSpacing, panelY[i] - 35, 20);
            DataReader.drawImageRegion(g, planBar, frameXs[i] - 2, panelY[i] - 44, 0, 0, unitPower[i], planBar.getHeight());
            switch (unitOrder[i][0]) {
                case 0:
                    DataReader.drawImageRegion(g, headImage, frameXs[i] + 55 + hSpacing * 2, panelY[i] - 30, 0, 0, 8, headImage.getHeight());
                    DataReader.drawImageRegion(g, fontImage, frameXs[i] - 6 + hSpacing, panelY[i] - 22, 0, 5 * frameH, fontW, frameH);
                    // The gauge fills in proportion to hp. For example, hp 60 of 120 with a 40 px
                    // wide image fills 20 px.
                    GameScreen.drawGauge(g, GameScreen.spImage, frameXs[i] + fontW - 7 + hSpacing, panelY[i] - 19,
                            playerTanks[unitOrder[i][1]].hp * GameScreen.spImage.getWidth() / playerTanks[unitOrder[i][1]].getMaxHp());
                    break;
                case 1:
                    DataReader.drawImageRegion(g, headImage, frameXs[i] + 55 + hSpacing * 2, panelY[i] - 30, 8, 0, 7, headImage.getHeight());
                    DataReader.drawImageRegion(g, fontImage, frameXs[i] - 6 + hSpacing, panelY[i] - 22, 0, 6 * frameH, fontW, frameH);
                    GameScreen.drawGauge(g, GameScreen.hpImage, frameXs[i] + fontW - 7 + hSpacing, panelY[i] - 19,
                            playerHunters[unitOrder[i][1]].soldiers * GameScreen.hpImage.getWidth() / playerHunters[unitOrder[i][1]].getMaxSoldiers());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the main gun's ammo while slot 0 is highlighted. The text is drawn four times, offset
     * by one pixel in a dark colour, then once on top in a lighter colour, giving an outlined
     * look.
     */
    private void drawAmmoCount(Graphics g, int subTextY) {
        g.setFont(Fonts.smallFont);
        if (subChoice == 0) {
            int ammo = 0;
            if (subChoice == 0 && playerTanks[unitOrder[currentUnit][1]].getParts()[0] != null) {
                ammo = playerTanks[unitOrder[currentUnit][1]].getParts()[0].currentStats()[1];
            }
            g.setColor(1852443);
            g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 2, GameCanvas.hudFont.getHeight() + 5, 24);
            g.drawString("弹药量:" + ammo, GameCanvas.screenWidth, GameCanvas.hudFont.getHeight() + 5, 24);
            g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.hudFont.getHeight() + 4, 24);
            g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.hudFont.getHeight() + 6, 24);
            g.setColor(3729946);
            g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.hudFont.getHeight() + 5, 24);
        }
    }

    /**
     * Draws the visible window of ammo rows from cursorY. The highlighted row also shows its
     * description in the top strip, and each row shows its stock from Fighter.debuffStacks.
     */
    private void drawMedicineEntries(Graphics g, int textX, int yOffset) {
        if (medicineList == null) {
            return;
        }
        int y = yOffset;
        for (int i = cursorY; i < cursorY + visibleRows; i++) {
            if (i >= medicineList.length) {
                return;
            }
            if (i == cursorX + cursorY) {
                GameScreen.drawHighlight(g, GameScreen.frameImage, 8, y - 1, GameCanvas.screenWidth - 16, Fonts.smallFont.getHeight() + 2, true, GameScreen.colorHighlight);
                drawMainMenuText(g, medicineList[i].description);
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            g.drawString(medicineList[i].name, textX + 13, y, 0);
            g.drawString(Fighter.debuffStacks[medicineIndexes[i]] + "", GameCanvas.screenWidth - 40, y, 0);
            y += Fonts.smallFont.getHeight() + 2;
        }
    }

    /**
     * Like drawMedicineEntries, but it draws the description marquee itself. Stock comes from
     * Fighter.debuffStacks for tanks and Fighter.buffStacks for hunters.
     */
    private void drawItemEntries(Graphics g, int textX, int yOffset) {
        if (itemList == null) {
            return;
        }
        int y = yOffset;
        for (int i = cursorY; i < cursorY + visibleRows; i++) {
            if (i >= itemList.length) {
                return;
            }
            if (i == cursorX + cursorY) {
                GameScreen.drawHighlight(g, GameScreen.frameImage, 8, y - 1, GameCanvas.screenWidth - 16, Fonts.smallFont.getHeight() + 2, true, GameScreen.colorHighlight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.hudFont.getHeight() + 4);
                g.setColor(3729946);
                // Text wider than the screen scrolls 2 px per frame from scrollX and wraps to the
                // right edge once fully off the left.
                if (GameCanvas.hudFont.stringWidth(itemList[i].description) >= GameCanvas.screenWidth) {
                    g.drawString(itemList[i].description, scrollX, 3, 0);
                    if (scrollX < -GameCanvas.hudFont.stringWidth(itemList[i].description)) {
                        scrollX = (short) GameCanvas.screenWidth;
                    } else {
                        scrollX -= 2;
                    }
                } else {
                    g.drawString(itemList[i].description, GameCanvas.screenWidth >> 1, 0, 17);
                }
                g.setColor(16770048);
            } else {
                g.setColor(12737547);
            }
            switch (unitOrder[currentUnit][0]) {
                case 0:
                    g.drawString(itemList[i].name, textX + 13, y, 0);
                    g.drawString(Fighter.debuffStacks[itemIndexes[i]] + "", GameCanvas.screenWidth - 40, y, 0);
                    break;
                case 1:
                    g.drawString(itemList[i].name, textX + 13, y, 0);
                    g.drawString(Fighter.buffStacks[itemIndexes[i]] + "", GameCanvas.screenWidth - 40, y, 0);
                    break;
                default:
                    break;
            }
            y += Fonts.smallFont.getHeight() + 1;
        }
    }

    private void drawResult(Graphics g) {
        String resultText = "";
        switch (mode) {
            case 7:
                resultText = "全体阵亡";
                break;
            case 9:
                resultText = "逃跑成功";
                break;
            default:
                break;
        }
        int w = 100;
        int h = 100;
        // Subtraction binds tighter than the shift, so this is (screenWidth - w) / 2. For example,
        // a 240 px screen gives 70, which centres the box.
        int left = GameCanvas.screenWidth - w >> 1;
        int top = GameCanvas.screenHeight - h >> 1;
        GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, left, top, w, h, true, GameScreen.colorDialogTint);
        g.setColor(16580352);
        g.drawString(resultText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
    }

    /**
     * Victory panel. Its width fits the widest reward line plus two characters and its height fits
     * the lines plus 30 px, each at least 100. For example, 3 lines of a 16 px font give 87, so
     * 100 is used.
     */
    private void drawBattleTop(Graphics g) {
        int w = 100;
        int h = 100;
        int lineCount = 0;
        for (int i = 0; messageLines != null && i < messageLines.length; i++) {
            if (messageLines[i] != null) {
                w = Math.max(GameCanvas.hudFont.stringWidth(messageLines[i] + "你好"), w);
                lineCount++;
            }
        }
        h = Math.max((GameCanvas.hudFont.getHeight() + 3) * lineCount + 30, h);
        int left = GameCanvas.screenWidth - w >> 1;
        int top = 20;
        GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, left, top, w, h, true, GameScreen.colorDialogTint);
        if (moneyEffect.getFrame() < moneyEffect.getFrameCount() - 1) {
            moneyEffect.paint(g, left, top);
            moneyEffect.nextFrame();
        }
        // The reward lines appear only from frame 3 of moneyEffect, after the opening part of its
        // animation.
        if (moneyEffect.getFrame() >= 3) {
            g.setColor(16580352);
            top += 20;
            for (int i = 0; messageLines != null && i < messageLines.length; i++) {
                if (messageLines[i] != null) {
                    g.drawString(messageLines[i], left + w / 2, top, 17);
                    top += Fonts.smallFont.getHeight() + 3;
                }
            }
        }
    }

    /**
     * In mode 2 only the action phase (targetPhase 1) draws effects.
     */
    private void drawCommandMenu(Graphics g) {
        switch (targetPhase) {
            case 1:
                drawCommandBattle(g);
                break;
            default:
                break;
        }
    }

    private void drawPlayerUnits(Graphics g) {
        switch (subState) {
            case 0:
                drawSubMenu(g);
                break;
            case 3:
                if (!menuDrawn) {
                    menuDrawn = drawMenuAnim(g, false);
                }
                drawTargetMarker(g);
                break;
            case 4:
                if (!menuDrawn) {
                    menuDrawn = drawMenuAnim(g, false);
                }
                drawCommandBattle(g);
                break;
            case 5:
                if (!menuDrawn) {
                    menuDrawn = drawMenuAnim(g, false);
                }
                drawBombs(g);
                break;
            case 6:
                drawMenuAnim(g, true);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the muzzle flash once, then, after any post-impact hold, draws every live skill
     * animation, then the floating numbers once results exist.
     */
    private void drawCommandBattle(Graphics g) {
        if (drawEffect) {
            unitSprites[ammoIndex].paint(g, effectX, effectY);
            if (unitSprites[ammoIndex].getFrame() < unitSprites[ammoIndex].getFrameCount() - 1) {
                unitSprites[ammoIndex].nextFrame();
            } else {
                drawEffect = false;
                unitSprites[ammoIndex].setFrame(0);
            }
        }
        // While the post-impact hold runs, the skill sprites and numbers are not drawn.
        if (skillActive && effectTick < effectDelay) {
            return;
        }
        for (int i = 0; i < skillObjects.size(); i++) {
            ((LayoutBounds) skillObjects.elementAt(i)).boundsCopy.paint(g);
        }
        if (resultShown) {
            drawEffects(g);
        }
    }

    public void drawBombs(Graphics g) {
        for (int i = 0; i < effectSprites.size(); i++) {
            ((AnimatedSprite) effectSprites.elementAt(i)).paint(g);
        }
    }

    /**
     * Shows the current pick: an enemyFocus marker and name for enemies, or an arrow 40 px (tank)
     * or 45 px (hunter) above an ally, with its name in the top strip.
     */
    private void drawTargetMarker(Graphics g) {
        g.setColor(16711680);
        if (enemyTarget) {
            switch (targetKind) {
                case 0:
                    for (int i = 0; i < enemies.length; i++) {
                        if (targetIndex == i) {
                            enemyFocus.paint(g, enemies[i].posX, enemies[i].posY);
                            enemyFocus.nextFrame();
                            drawMainMenuText(g, enemies[i].name);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (unitOrder[targetIndex][0]) {
                case 0:
                    arrowSprite.paint(g, playerTanks[unitOrder[targetIndex][1]].posX,
                            playerTanks[unitOrder[targetIndex][1]].posY - 40);
                    arrowSprite.nextFrame();
                    drawMainMenuText(g, playerTanks[unitOrder[targetIndex][1]].name);
                    break;
                case 1:
                    arrowSprite.paint(g, playerHunters[unitOrder[targetIndex][1]].posX,
                            playerHunters[unitOrder[targetIndex][1]].posY - 45);
                    arrowSprite.nextFrame();
                    drawMainMenuText(g, playerHunters[unitOrder[targetIndex][1]].name);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the command menu, its focus sprite, the help line for the highlighted slot, and an
     * arrow over the acting unit. Tank slots are 55 px apart starting at x 33, and hunter slots 60
     * px apart starting at x 53; for example, tank slot 2 is at x 143.
     */
    private void drawSubMenu(Graphics g) {
        if (pauseFlag == 1) {
            return;
        }
        int menuY = GameCanvas.screenHeight - 74;
        String info = "";
        int[] xs;
        int[] ys;
        if (menuKind == 0) {
            int step = 55;
            xs = new int[]{33, 33 + step, 33 + step * 2, 33 + step * 3, 33 + step * 4};
            ys = new int[]{menuY, menuY, menuY, menuY, menuY};
            switch (subChoice) {
                case 0:
                    info = "威力巨大的单体攻击，有弹药限制";
                    break;
                case 1:
                    info = "敌全体攻击，无弹药限制";
                    break;
                case 2:
                    info = "敌全体攻击，需要有导弹才可以使用";
                    break;
                case 3:
                    info = "使用战车用道具，对战车进行修理补给";
                    break;
                case 4:
                    info = "变成人物战斗模式";
                    break;
                default:
                    break;
            }
            battleMenu.setAction(5);
        } else {
            int step = 60;
            xs = new int[]{53, 53 + step, 53 + step * 2, 53 + step * 3};
            ys = new int[]{menuY, menuY, menuY, menuY};
            switch (subChoice) {
                case 0:
                    info = "使用武器攻击敌人";
                    break;
                case 1:
                    info = "使用道具攻击敌人，或治疗自己";
                    break;
                case 2:
                    info = "在有战车的时候，可以乘坐战车";
                    break;
                case 3:
                    info = "一定几率脱离战斗";
                    break;
                default:
                    break;
            }
            battleMenu.setAction(4);
        }
        battleMenu.setPosition(0, GameCanvas.screenHeight);
        battleMenu.paint(g);
        if (subChoice != 5) {
            // When the focus has caught up with the choice, input is enabled and the slide counter
            // resets.
            if (subCursor == subChoice) {
                cursorDir = 0;
                hasStarted = true;
                focusSprite.paint(g, xs[subChoice], ys[subChoice]);
            } else {
                hasStarted = false;
                switch (cursorDir) {
                    case 0:
                        // Halfway frame of the slide: (xs[subCursor] + xs[subChoice]) >> 1, since
                        // addition binds tighter than the shift. For example, moving from x 33 to
                        // x 88 draws at 60.
                        focusSprite.paint(g, xs[subCursor] + xs[subChoice] >> 1, ys[subCursor] + ys[subChoice] >> 1);
                        break;
                    // Second frame of the slide, drawn 5 px short of the new slot on the side it
                    // comes from. It writes the choice to commandCursor, so the next tick's copy
                    // in updateBattleState makes subCursor equal to subChoice and the slide ends.
                    case 1:
                        if (subCursor < subChoice) {
                            focusSprite.paint(g, xs[subChoice] - 5, ys[subChoice]);
                        } else {
                            focusSprite.paint(g, xs[subChoice] + 5, ys[subChoice]);
                        }
                        switch (menuKind) {
                            case 0:
                                playerTanks[unitOrder[currentUnit][1]].commandCursor = (byte) subChoice;
                                break;
                            case 1:
                                playerHunters[unitOrder[currentUnit][1]].commandCursor = (byte) subChoice;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                cursorDir++;
            }
            // The focus sprite loops its frames without end.
            if (focusSprite.getFrame() >= focusSprite.getFrameCount() - 1) {
                focusSprite.setFrame(0);
            }
            focusSprite.nextFrame();
        }
        menuY -= 15;
        drawMainMenuText(g, info);
        short arrowY = 0;
        short arrowX = 0;
        switch (unitOrder[currentUnit][0]) {
            case 0:
                arrowX = (short) playerTanks[unitOrder[currentUnit][1]].posX;
                arrowY = (short) (playerTanks[unitOrder[currentUnit][1]].posY
                        - unitSprites[playerTanks[unitOrder[currentUnit][1]].spriteIndex].getHeight() - 5);
                break;
            case 1:
                arrowX = (short) playerHunters[unitOrder[currentUnit][1]].posX;
                arrowY = (short) (playerHunters[unitOrder[currentUnit][1]].posY
                        - unitSprites[playerHunters[unitOrder[currentUnit][1]].spriteIndex].getHeight() - 10);
                break;
            default:
                break;
        }
        arrowSprite.paint(g, arrowX, arrowY);
        arrowSprite.nextFrame();
    }

    /**
     * Blanks a strip at the top of the screen and writes the text there, centred when it fits and
     * otherwise scrolling from the shared scrollX.
     */
    public static void drawMainMenuText(Graphics g, String payload) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.hudFont.getHeight() + 4);
        g.setColor(3729946);
        if (GameCanvas.hudFont.stringWidth(payload) >= GameCanvas.screenWidth) {
            g.drawString(payload, scrollX, 3, 0);
            if (scrollX < -GameCanvas.hudFont.stringWidth(payload)) {
                scrollX = (short) GameCanvas.screenWidth;
            } else {
                scrollX -= 2;
            }
        } else {
            g.drawString(payload, GameCanvas.screenWidth >> 1, 2, 17);
        }
    }

    /**
     * Plays a battleMenu transition. With reverse true it plays the opening animation (action 2
     * for the tank menu, 1 otherwise), and once finished it switches to the command step and
     * always returns false. With reverse false it plays action 3 and returns true on its last
     * frame, after resetting to action 0.
     */
    private boolean drawMenuAnim(Graphics g, boolean reverse) {
        if (pauseFlag == 1) {
            return false;
        }
        if (reverse) {
            if (menuKind == 0) {
                battleMenu.setPosition(0, GameCanvas.screenHeight);
                battleMenu.setAction(2);
            } else if (actionKind != 4 || actionKind != 5 || actionKind != 2) {
                battleMenu.setAction(1);
            }
        } else {
            battleMenu.setAction(3);
        }
        if (reverse) {
            if (battleMenu.getFrame() >= battleMenu.getFrameCount() - 1) {
                battleMenu.paint(g);
                hasStarted = false;
                subState = 0;
            }
            return false;
        }
        if (battleMenu.getFrame() >= battleMenu.getFrameCount() - 1) {
            battleMenu.setAction(0);
            return true;
        }
        return false;
    }

    /**
     * Draws floating numbers for the targets of the last action. It chooses the acting unit for
     * actionKind 6 and otherwise follows targetKind. animFinished ends up true while a number is
     * still shown; once none is, allowInput is set so tick can close the turn.
     */
    private void drawEffects(Graphics g) {
        g.setColor(16711680);
        boolean animFinished = false;
        if (enemyTarget) {
            switch (actionKind) {
                case 6:
                    if (enemies[currentUnit].showDamage) {
                        drawEnemyDamage(g, currentUnit);
                        animFinished = true;
                    }
                    break;
                default:
                    switch (targetKind) {
                        case 0:
                            if (enemies[targetIndex].showDamage) {
                                drawEnemyDamage(g, targetIndex);
                                animFinished = true;
                            }
                            break;
                        case 1:
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].showDamage) {
                                    drawEnemyDamage(g, i);
                                    animFinished = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (actionKind) {
                case 6:
                    animFinished = drawUnitEffect(g, currentUnit);
                    break;
                default:
                    switch (targetKind) {
                        case 0:
                            animFinished = drawUnitEffect(g, targetIndex);
                            break;
                        case 1:
                            for (int i = 0; i < unitOrder.length; i++) {
                                // Units on side 1 index playerHunters and side 0 playerTanks; both
                                // are read through the shared Fighter type for the showDamage
                                // test.
                                Fighter[] fs = unitOrder[i][0] == 1 ? (Fighter[]) playerHunters : (Fighter[]) playerTanks;
                                if (fs[unitOrder[i][1]].showDamage) {
                                    animFinished = drawUnitEffect(g, i);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        if (!animFinished) {
            allowInput = true;
            resultShown = false;
        }
    }

    /**
     * Draws an enemy's number. Positive values use plusImage and the rising path; negative values
     * use minusImage, or doubleImage with a red flash when hitFlash is set; zero draws the miss
     * image. Digits are one tenth of the image's width.
     */
    private void drawEnemyDamage(Graphics g, int i) {
        boolean delNum = false;
        if (enemies[i].damageNumber != 0) {
            Image numImage;
            if (enemies[i].damageNumber >= 0) {
                delNum = true;
                numImage = plusNumImage;
            } else {
                numImage = minusNumImage;
                if (enemies[i].hitFlash) {
                    numImage = doubleImage;
                    if (redFocusSprite.getFrame() < redFocusSprite.getFrameCount() - 1) {
                        redFocusSprite.paint(g, 0, 0);
                        redFocusSprite.nextFrame();
                    }
                }
            }
            DataReader.drawNumber(g, numImage, enemies[i].damageNumber,
                    enemies[i].posX - 15 + enemies[i].shakeX,
                    enemies[i].posY - 25 + enemies[i].shakeY, numImage.getWidth() / 10, delNum);
        } else {
            g.drawImage(missImage, enemies[i].posX - 15 + enemies[i].shakeX,
                    enemies[i].posY - 25 + enemies[i].shakeY, 0);
        }
        playEffect(i, delNum, 2);
    }

    /**
     * Returns true only when the unit in this slot has a number still showing, after drawing it.
     */
    private boolean drawUnitEffect(Graphics g, int i) {
        boolean animFinished = false;
        switch (unitOrder[i][0]) {
            case 0:
                if (playerTanks[unitOrder[i][1]] != null && playerTanks[unitOrder[i][1]].showDamage) {
                    drawTankDamage(g, i);
                    animFinished = true;
                }
                break;
            case 1:
                if (playerHunters[unitOrder[i][1]] != null && playerHunters[unitOrder[i][1]].showDamage) {
                    drawHunterDamage(g, i);
                    animFinished = true;
                }
                break;
            default:
                break;
        }
        return animFinished;
    }

    /**
     * Places the number relative to the hunter's sprite size and position plus its current
     * animation offsets, then advances the animation.
     */
    private void drawHunterDamage(Graphics g, int i) {
        boolean delNum = false;
        int h1 = playerHunters[unitOrder[i][1]].getSprite().getHeight();
        int n = playerHunters[unitOrder[i][1]].getSprite().getWidth();
        if (playerHunters[unitOrder[i][1]].lastDamage != 0) {
            Image numImage;
            if (playerHunters[unitOrder[i][1]].lastDamage >= 0) {
                delNum = true;
                numImage = plusNumImage;
            } else {
                numImage = minusNumImage;
            }
            DataReader.drawNumber(g, numImage, playerHunters[unitOrder[i][1]].lastDamage,
                    playerHunters[unitOrder[i][1]].posX + 10 - n / 2 + playerHunters[unitOrder[i][1]].damageOffsetX - 20,
                    playerHunters[unitOrder[i][1]].posY - h1 + playerHunters[unitOrder[i][1]].damageOffsetY,
                    numImage.getWidth() / 10, delNum);
        } else {
            g.drawImage(missImage, playerHunters[unitOrder[i][1]].posX + 10 - n / 2 + playerHunters[unitOrder[i][1]].damageOffsetX - 20,
                    playerHunters[unitOrder[i][1]].posY - h1 + playerHunters[unitOrder[i][1]].damageOffsetY, 0);
        }
        playEffect(i, delNum, 1);
    }

    /**
     * Same as drawHunterDamage for a tank.
     */
    private void drawTankDamage(Graphics g, int i) {
        boolean delNum = false;
        int h1 = playerTanks[unitOrder[i][1]].getSprite().getHeight();
        int n = playerTanks[unitOrder[i][1]].getSprite().getWidth();
        if (playerTanks[unitOrder[i][1]].lastDamage != 0) {
            Image numImage;
            if (playerTanks[unitOrder[i][1]].lastDamage >= 0) {
                delNum = true;
                numImage = plusNumImage;
            } else {
                numImage = minusNumImage;
            }
            DataReader.drawNumber(g, numImage, playerTanks[unitOrder[i][1]].lastDamage,
                    playerTanks[unitOrder[i][1]].posX + 10 - n / 2 + playerTanks[unitOrder[i][1]].damageOffsetX - 20,
                    playerTanks[unitOrder[i][1]].posY - h1 + playerTanks[unitOrder[i][1]].damageOffsetY,
                    numImage.getWidth() / 10, delNum);
        } else {
            g.drawImage(missImage, playerTanks[unitOrder[i][1]].posX + 10 - n / 2 + playerTanks[unitOrder[i][1]].damageOffsetX - 20,
                    playerTanks[unitOrder[i][1]].posY - h1 + playerTanks[unitOrder[i][1]].damageOffsetY, 0);
        }
        playEffect(i, delNum, 0);
    }

    /**
     * Advances a floating number by one step. Positive values rise along a 9-step path. Other
     * values bounce along a 15-step path of amplitude 20 (-10, -16, -20, -22, -20, -16, -10, 0,
     * 13, 10, 8, 10, 13, 11, 13) and drift 2 px per step: leftward for player units, rightward for
     * enemies.
     */
    private void playEffect(int i, boolean delNum, int type) {
        int tankDamageMute = 0;
        switch (type) {
            case 0:
                tankDamageMute = 20;
                break;
            case 1:
                tankDamageMute = 20;
                break;
            case 2:
                tankDamageMute = 20;
                break;
            default:
                break;
        }
        int[] offsetX = null;
        int[] offsetY;
        if (!delNum) {
            offsetY = new int[]{-tankDamageMute * 5 / 10, -tankDamageMute * 8 / 10, -tankDamageMute * 10 / 10,
                    -tankDamageMute * 11 / 10, -tankDamageMute * 10 / 10, -tankDamageMute * 8 / 10,
                    -tankDamageMute * 5 / 10, 0, tankDamageMute - 7, tankDamageMute - 10, tankDamageMute - 12,
                    tankDamageMute - 10, tankDamageMute - 7, tankDamageMute - 9, tankDamageMute - 7};
            offsetX = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        } else {
            offsetY = new int[]{-4, -8, -12, -14, -16, -18, -20, -21, -22};
        }
        switch (type) {
            case 0:
                frameIndex = playerTanks[unitOrder[i][1]].damageStep;
                break;
            case 1:
                frameIndex = playerHunters[unitOrder[i][1]].damageStep;
                break;
            case 2:
                frameIndex = enemies[i].animStep;
                break;
            default:
                break;
        }
        // When the step reaches the path length, the number, offsets and showDamage are cleared.
        // That ends the display, and drawEffects then lets the turn close.
        if (frameIndex == offsetY.length) {
            switch (type) {
                case 0:
                    playerTanks[unitOrder[i][1]].lastDamage = 0;
                    playerTanks[unitOrder[i][1]].damageOffsetX = 0;
                    playerTanks[unitOrder[i][1]].damageOffsetY = 0;
                    playerTanks[unitOrder[i][1]].damageStep = 0;
                    playerTanks[unitOrder[i][1]].showDamage = false;
                    break;
                case 1:
                    playerHunters[unitOrder[i][1]].lastDamage = 0;
                    playerHunters[unitOrder[i][1]].damageOffsetX = 0;
                    playerHunters[unitOrder[i][1]].damageOffsetY = 0;
                    playerHunters[unitOrder[i][1]].damageStep = 0;
                    playerHunters[unitOrder[i][1]].showDamage = false;
                    break;
                case 2:
                    enemies[i].damageNumber = 0;
                    enemies[i].shakeX = 0;
                    enemies[i].shakeY = 0;
                    enemies[i].animStep = 0;
                    enemies[i].hitFlash = false;
                    enemies[i].showDamage = false;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (type) {
            case 0:
                if (offsetX != null) {
                    playerTanks[unitOrder[i][1]].damageOffsetX -= offsetX[playerTanks[unitOrder[i][1]].damageStep];
                }
                playerTanks[unitOrder[i][1]].damageOffsetY = offsetY[playerTanks[unitOrder[i][1]].damageStep++];
                break;
            case 1:
                if (offsetX != null) {
                    playerHunters[unitOrder[i][1]].damageOffsetX -= offsetX[playerHunters[unitOrder[i][1]].damageStep];
                }
                playerHunters[unitOrder[i][1]].damageOffsetY = offsetY[playerHunters[unitOrder[i][1]].damageStep++];
                break;
            case 2:
                if (offsetX != null) {
                    enemies[i].shakeX += offsetX[enemies[i].animStep];
                }
                enemies[i].shakeY = offsetY[enemies[i].animStep++];
                break;
            default:
                break;
        }
    }

    /**
     * Shakes only the background image, by 2 px diagonally on alternating frames, and undoes the
     * translation before the units are drawn.
     */
    private void drawBackground(Graphics g) {
        int shakeOffset = 0;
        if (shakeOn) {
            shakeOffset = frameCounter % 2 == 0 ? 2 : -2;
            g.translate(shakeOffset, shakeOffset);
        }
        g.drawImage(background, 0, 0, 0);
        if (shakeOn) {
            g.translate(-shakeOffset, -shakeOffset);
        }
        drawPlayerUnitsAll(g);
        drawUnits(g);
    }

    /**
     * Draws enemies, then death bursts. A dead enemy keeps being drawn while hpFlash is above
     * zero, which is 20 frames after its burst starts. During a player hit, targeted enemies are
     * drawn shifted by effectOffset. A ready acting enemy is drawn at effectStartX/Y.
     */
    private void drawUnits(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && (!enemies[i].dead && !enemies[i].escaped || enemies[i].hpFlash > 0)) {
                int spr = enemies[i].spriteIndex;
                if (mode == 3 && (subState == 4 || subState == 5) && enemyTarget) {
                    switch (targetKind) {
                        case 0:
                            if (targetIndex == i) {
                                unitSprites[spr].paint(g, enemies[i].posX - effectOffset, enemies[i].posY);
                                break;
                            }
                            unitSprites[spr].paint(g, enemies[i].posX, enemies[i].posY);
                            break;
                        case 1:
                            unitSprites[spr].paint(g, enemies[i].posX - effectOffset, enemies[i].posY);
                            break;
                        default:
                            break;
                    }
                } else if (mode == 2 && targetPhase == 1 && currentUnit == i && enemies[i].isReady()
                        && turnStep == 1) {
                    unitSprites[spr].paint(g, effectStartX, effectStartY);
                } else {
                    unitSprites[spr].paint(g, enemies[i].posX, enemies[i].posY);
                }
                unitSprites[spr].nextFrame();
                // hpFlash is decremented every frame even for living enemies, and reset to 0 once
                // it goes below -100, which keeps it bounded.
                enemies[i].hpFlash--;
                if (enemies[i].hpFlash < -100) {
                    enemies[i].hpFlash = 0;
                }
            }
            // deathEffectPending is cleared when the burst is added, so each death spawns exactly
            // one burst.
            if (enemies[i] != null && enemies[i].dead && enemies[i].deathEffectPending) {
                AnimatedSprite dieSpr = new AnimatedSprite(tankSkillSprite);
                dieSpr.setAction(17);
                dieSpr.setPosition(enemies[i].posX, enemies[i].posY);
                effectList.addElement(dieSpr);
                enemies[i].deathEffectPending = false;
                enemies[i].hpFlash = 20;
            }
        }
        // The burst list is walked backwards, so removing a finished burst does not skip the next
        // one.
        for (int i = effectList.size() - 1; i >= 0; i--) {
            AnimatedSprite dieSpr = (AnimatedSprite) effectList.elementAt(i);
            dieSpr.paint(g);
            if (dieSpr.isFinished()) {
                effectList.removeElementAt(i);
            } else {
                dieSpr.nextFrame();
            }
        }
    }

    /**
     * Draws each player unit at its slot. A wrecked tank that still has a crew member is shown
     * with pose 5, and dead hunters with pose 4; neither advances its frames. Tanks whose
     * getTargetIndex is -1 are not drawn. Status icons are hidden on the acting unit while its
     * attack plays.
     */
    private void drawPlayerUnitsAll(Graphics g) {
        int sprIdx = 0;
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0: {
                    sprIdx = playerTanks[unitOrder[i][1]].spriteIndex;
                    int x = playerTanks[unitOrder[i][1]].posX;
                    int y = playerTanks[unitOrder[i][1]].posY;
                    if (playerTanks[unitOrder[i][1]].dead2 && playerTanks[unitOrder[i][1]].getTargetIndex() != -1) {
                        unitSprites[sprIdx].setAction(5);
                        unitSprites[sprIdx].paint(g, x, y);
                        continue;
                    }
                    if (playerTanks[unitOrder[i][1]].getTargetIndex() != -1) {
                        unitSprites[sprIdx].paint(g, x, y);
                    }
                    if (!isAnimating(i)) {
                        playerTanks[unitOrder[i][1]].drawStatusIcons(g, GameScreen.statusImage, x - 25, y);
                    }
                    break;
                }
                case 1: {
                    sprIdx = playerHunters[unitOrder[i][1]].spriteIndex;
                    int x = playerHunters[unitOrder[i][1]].posX;
                    int y = playerHunters[unitOrder[i][1]].posY;
                    if (playerHunters[unitOrder[i][1]].dead3) {
                        unitSprites[sprIdx].setAction(4);
                        unitSprites[sprIdx].paint(g, x, y);
                        continue;
                    }
                    unitSprites[sprIdx].paint(g, x, y);
                    if (!isAnimating(i)) {
                        playerHunters[unitOrder[i][1]].drawStatusIcons(g, GameScreen.statusImage,
                                playerHunters[unitOrder[i][1]].posX - 25, playerHunters[unitOrder[i][1]].posY);
                    }
                    break;
                }
                default:
                    break;
            }
            animateUnit(sprIdx, i);
        }
    }

    /**
     * The acting unit plays its attack once and then returns to pose 0; every other unit loops its
     * current animation.
     */
    private void animateUnit(int sprIdx, int i) {
        if (subState == 4 && currentUnit == i && mode == 3) {
            if (unitSprites[sprIdx].getFrame() < unitSprites[sprIdx].getFrameCount() - 1) {
                unitSprites[sprIdx].nextFrame();
            } else {
                unitSprites[sprIdx].setAction(0);
            }
        } else {
            unitSprites[sprIdx].nextFrame();
        }
    }

    /**
     * True for the acting player unit while its action plays (mode 3, step 4).
     */
    private boolean isAnimating(int i) {
        if (mode == 3 && subState == 4 && currentUnit == i) {
            return true;
        }
        return false;
    }

    /**
     * Releases battle resources, including images shared through GameScreen and the attached
     * script. Status flags are cleared while unitOrder and the unit arrays still exist, because
     * they are nulled right after. loadStep returns to 0 so the next battle reloads everything.
     */
    public void dispose() {
        scrollX = (short) (GameCanvas.screenWidth >> 1);
        background = null;
        arrowSprite.release();
        arrowSprite = null;
        unitCharge = null;
        unitPower = null;
        enemyWaitTimes = null;
        enemyAnimTimes = null;
        loadStep = 0;
        jiuSprite.release();
        jiuSprite = null;
        itemList = null;
        itemIndexes = null;
        enemyIds = null;
        lastEnemyId = -1;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].release();
                enemies[i] = null;
            }
            enemies = null;
        }
        if (unitSprites != null) {
            for (int i = 0; i < unitSprites.length; i++) {
                if (unitSprites[i] != null) {
                    unitSprites[i].release();
                    unitSprites[i] = null;
                }
            }
            unitSprites = null;
        }
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    clearStatus(playerTanks[unitOrder[i][1]]);
                    break;
                case 1:
                    clearStatus(playerHunters[unitOrder[i][1]]);
                    break;
                default:
                    break;
            }
        }
        messageLines = null;
        playerHunters = null;
        playerTanks = null;
        unitOrder = null;
        effectList.removeAllElements();
        if (bombSprite != null) {
            bombSprite.release();
            bombSprite = null;
        }
        if (midlet != null) {
            BeginMidlet.removeScript(midlet);
            midlet = null;
        }
        battleMenu.release();
        battleMenu = null;
        redFocusSprite.release();
        redFocusSprite = null;
        sxPanel.release();
        sxPanel = null;
        tankSkillSprite.release();
        tankSkillSprite = null;
        focusSprite.release();
        focusSprite = null;
        minusNumImage = null;
        doubleImage = null;
        plusNumImage = null;
        GameScreen.dialogFrameImage = null;
        missImage = null;
        GameScreen.statusImage = null;
        GameScreen.fontImages[2] = null;
        GameScreen.fontImages = null;
        planBar = null;
        for (int i = 0; heroImages != null && i < heroImages.length; i++) {
            heroImages[i] = null;
        }
        heroImages = null;
        GameScreen.heroImages = null;
        moneyEffect.release();
        moneyEffect = null;
        enemyFocus.release();
        enemyFocus = null;
    }

    /**
     * Clears status bits 3, 1, 2 and 5 and keeps all others. For example, flags 46 (bits 5, 3, 2,
     * 1) becomes 0.
     */
    private void clearStatus(Fighter fighter) {
        int[] effects = {3, 1, 2, 5};
        for (int i = 0; i < effects.length; i++) {
            fighter.flags &= ~(1 << effects[i]);
        }
    }

    /**
     * Builds unitOrder from MapScene.teamOrder, keeping every hunter and only tanks whose
     * getTargetIndex is not -1, then trims it to that count. The rows are the same int[] objects
     * as in teamOrder. It loads the gun and launcher flash sprites, then each unit's battle
     * sprite, and places units in the fixed slots in order.
     */
    private void loadEnemyStage() {
        String[] stageNames = {"/zhupao", "/daodanfashe"};
        int[] sprIndices = new int[2];
        unitOrder = new int[MapScene.teamOrder.length][2];
        short count = 0;
        for (short i = 0; i < MapScene.teamOrder.length; i++) {
            switch (MapScene.teamOrder[i][0]) {
                case 0:
                    if (MapScene.tanks[MapScene.teamOrder[i][1]].getTargetIndex() != -1) {
                        unitOrder[count] = MapScene.teamOrder[i];
                        count++;
                    }
                    break;
                case 1:
                    unitOrder[count] = MapScene.teamOrder[i];
                    count++;
                    break;
                default:
                    break;
            }
        }
        int[][] trimmed = new int[count][2];
        // Trimming matters: every loop over unitOrder expects each row to be filled.
        System.arraycopy(unitOrder, 0, trimmed, 0, count);
        unitOrder = trimmed;
        playerHunters = MapScene.soldiers;
        playerTanks = MapScene.tanks;
        for (int i = 0; i < stageNames.length; i++) {
            sprIndices[i] = addSprite(AssetLoader.loadCachedSprite("/battle/role" + stageNames[i] + ".sprite",
                    "/battle/role" + stageNames[i] + ".png"));
        }
        byte slot = 0;
        for (int i = 0; i < unitOrder.length; i++) {
            int unitId = unitOrder[i][1];
            switch (unitOrder[i][0]) {
                case 0: {
                    if (playerTanks[unitId].getTargetIndex() == -1) {
                        continue;
                    }
                    AnimatedSprite sp = AssetLoader.loadCachedSprite(Actor.tankBattleSprites[playerTanks[unitId].delay],
                            Actor.tankBattleImages[playerTanks[unitId].delay]);
                    playerTanks[unitId].spriteIndex = addSprite(sp);
                    playerTanks[unitId].showDamage = false;
                    playerTanks[unitId].lastDamage = 0;
                    EquipData[] ps = playerTanks[unitId].getParts();
                    // Each weapon's cursor field stores the pool slot of its muzzle flash;
                    // executeAction copies it into ammoIndex.
                    if (ps[0] != null) {
                        ps[0].cursor = sprIndices[0];
                    }
                    if (ps[2] != null) {
                        ps[2].cursor = sprIndices[1];
                    }
                    playerTanks[unitId].posX = unitXs[slot];
                    playerTanks[unitId].posY = unitYs[slot];
                    break;
                }
                case 1: {
                    AnimatedSprite hunterSp = AssetLoader.loadCachedSprite(Actor.imageNames[playerHunters[unitId].delay],
                            Actor.typeNames[playerHunters[unitId].delay]);
                    playerHunters[unitId].spriteIndex = addSprite(hunterSp);
                    playerHunters[unitId].showDamage = false;
                    playerHunters[unitId].lastDamage = 0;
                    playerHunters[unitId].posX = unitXs[slot];
                    playerHunters[unitId].posY = unitYs[slot];
                    break;
                }
                default:
                    break;
            }
            slot++;
        }
    }

    /**
     * Decides the encounter and creates the enemies. It counts living player units to bound a
     * random group size, fetches ids through chooseStage, positions the enemies, and loads each
     * enemy's sprite into the pool.
     */
    private void loadEnemyData() throws IOException {
        int alive = 0;
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (!playerTanks[unitOrder[i][1]].dead2) {
                        alive++;
                    }
                    break;
                case 1:
                    if (!playerHunters[unitOrder[i][1]].dead3) {
                        alive++;
                    }
                    break;
                default:
                    break;
            }
        }
        // With randomEnemyCount, the size is a random value from 1 to alive + 1, capped at 3;
        // without it, the count passed on is 0.
        int count = Math.min(randomEnemyCount ? DataReader.randomInt(1, alive + 1) : 0, 3);
        int enemyTotal = chooseStage(stageIndex, count);
        Enemy.beginLoad();
        if (lastEnemyId >= 0) {
            int[] oldX = enemyXs;
            int[] oldY = enemyYs;
            enemyXs = new int[enemyTotal];
            enemyYs = new int[enemyTotal];
            // With lastEnemyId set, enemy 0 sits at (75, 140) and each later enemy is offset from
            // it by the previous entry of the old enemyXs/enemyYs. For example, an old offset of
            // (20, 30) puts enemy 1 at (95, 170).
            enemyXs[0] = 75;
            enemyYs[0] = 140;
            for (int i = 1; i < enemyTotal; i++) {
                enemyXs[i] = enemyXs[0] + oldX[i - 1];
                enemyYs[i] = enemyYs[0] + oldY[i - 1];
            }
        } else {
            switch (enemyTotal) {
                case 1:
                    enemyXs = new int[]{48};
                    enemyYs = new int[]{118};
                    break;
                case 2:
                    enemyXs = new int[]{60, 55};
                    enemyYs = new int[]{80, 155};
                    break;
                case 3:
                    enemyXs = new int[]{88, 48, 83};
                    enemyYs = new int[]{85, 118, 158};
                    break;
                case 4:
                    enemyXs = new int[]{37, 44, 48, 36};
                    enemyYs = new int[]{135, 165, 200, 237};
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < enemyTotal; i++) {
            Enemy e = new Enemy(enemyIds[i]);
            // Only a positive lastEnemyId marks a boss; an id of 0 is never flagged.
            if (lastEnemyId > 0 && lastEnemyId == enemyIds[i]) {
                e.isBoss = true;
            }
            e.spriteIndex = addSprite(AssetLoader.loadCachedSprite("/battle/enemy" + e.spriteName,
                    "/battle/enemy" + e.imageName));
            addEnemy(e);
            e.posX = enemyXs[i];
            e.posY = enemyYs[i];
        }
        System.out.println("m_cEnemy =" + this.enemies.length);
        Enemy.endLoad();
    }

    /**
     * For stage 0, looks up the row whose column 1 equals the current map name and rolls count
     * enemies from it; the count is returned even when no row matches. Any other stage copies
     * attackModes, and the returned count is then that array's length.
     */
    private int chooseStage(int stage, int count) throws IOException {
        if (stage == 0) {
            if (enemyLayout == null) {
                enemyLayout = DataTable.open("/data/EnemyLayout.db");
            }
            String[] ids = (String[]) enemyLayout.getColumn(1);
            for (int i = 0; i < ids.length; i++) {
                if (MapScene.mapView.name.equals(ids[i])) {
                    parseEnemyData(enemyLayout.getRow(i), count);
                    return count;
                }
            }
            return count;
        }
        enemyIds = new int[attackModes.length];
        for (int i = 0; i < attackModes.length; i++) {
            enemyIds[i] = attackModes[i];
        }
        count = enemyIds.length;
        return count;
    }

    /**
     * Reads a layout row as (enemy id, threshold) pairs from column 2 up to the last column, which
     * names the background. Each enemy rolls 0..100 and takes the first pair whose threshold is at
     * least the roll, so thresholds act as cumulative chances. For example, (5, 40), (7, 100)
     * gives enemy 5 for rolls up to 40. An uncovered roll leaves id 0.
     */
    private void parseEnemyData(String[] parts, int count) {
        int jLen = parts.length - 2 - 5;
        int[] eList = new int[jLen];
        int[] pList = new int[jLen];
        int k = 0;
        for (int j = 2; j < parts.length - 1; j += 2) {
            eList[k] = Integer.parseInt(parts[j]);
            pList[k] = Integer.parseInt(parts[j + 1]);
            k++;
        }
        enemyIds = new int[count];
        for (int i = 0; i < enemyIds.length; i++) {
            int roll = DataReader.randomInt(0, 100);
            for (int j = 0; j < pList.length; j++) {
                if (roll <= pList[j]) {
                    enemyIds[i] = eList[j];
                    break;
                }
            }
        }
        stageId = parts[parts.length - 1];
    }

    /**
     * Grows the enemies array by one slot whenever it is full. The charge arrays are then
     * reallocated at the new size, which zeroes every enemy's charge, so enemies are only added
     * while loading.
     */
    public void addEnemy(Enemy enemy) {
        if (enemies == null) {
            enemies = new Enemy[1];
            enemyWaitTimes = new int[1];
            enemyAnimTimes = new int[1];
            enemies[0] = enemy;
        } else if (enemyCount < enemies.length) {
            enemies[enemyCount] = enemy;
        } else {
            Enemy[] old = enemies;
            enemies = new Enemy[old.length + 1];
            System.arraycopy(old, 0, enemies, 0, old.length);
            enemies[enemyCount] = enemy;
            enemyWaitTimes = null;
            enemyAnimTimes = null;
            enemyWaitTimes = new int[enemies.length];
            enemyAnimTimes = new int[enemies.length];
        }
        enemyCount++;
    }

    /**
     * Appends a sprite to the pool, growing it by 10 slots when full, and returns its slot number,
     * which owners keep as their spriteIndex.
     */
    public int addSprite(AnimatedSprite sprite) {
        if (unitSprites == null) {
            unitSprites = new AnimatedSprite[10];
            unitSprites[spriteCount] = sprite;
        } else if (spriteCount < unitSprites.length) {
            unitSprites[spriteCount] = sprite;
        } else {
            AnimatedSprite[] old = unitSprites;
            unitSprites = new AnimatedSprite[old.length + 10];
            System.arraycopy(old, 0, unitSprites, 0, old.length);
            unitSprites[spriteCount] = sprite;
        }
        spriteCount++;
        return spriteCount - 1;
    }

    /**
     * Builds the item list for the acting unit. Tanks take Fighter.debuffs entries of category 2
     * other than kind 4 (kind 4 is the missile ammo list); hunters take Fighter.buffs entries of
     * category 0 other than kind 5. An empty result shows a message and keeps the command menu.
     */
    private void openItemMenu() {
        itemList = null;
        itemIndexes = null;
        switch (unitOrder[currentUnit][0]) {
            case 0: {
                Equipment[] list = Fighter.debuffs;
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null && list[i].category == 2 && list[i].kind != 4) {
                        addItem((Consumable) list[i], i);
                    }
                }
                break;
            }
            case 1: {
                Equipment[] list = Fighter.buffs;
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null && list[i].category == 0 && list[i].kind != 5) {
                        addItem((Consumable) list[i], i);
                    }
                }
                break;
            }
            default:
                break;
        }
        if (itemList != null) {
            // Rows fitting below the background. For example, a 320 px screen, a 240 px background
            // and a 14 px font give (320 - 240 - 5) / 15 = 5 rows.
            visibleRows = (GameCanvas.screenHeight - background.getHeight() - 5)
                    / (Fonts.smallFont.getHeight() + 1);
            subState = 1;
            battleMenu.setAction(0);
            cursorX = 0;
            cursorY = 0;
            return;
        }
        messageTimer = 8;
        message = "无可用道具";
    }

    /**
     * Builds the missile ammo list from category 2, kind 4 entries of Fighter.debuffs. Its row
     * count leaves 12 px of margin instead of 5. With no ammo, it shows a message and stays in the
     * command menu.
     */
    private void openMedicineMenu() {
        medicineList = null;
        medicineIndexes = null;
        Equipment[] list = Fighter.debuffs;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].category == 2 && list[i].kind == 4) {
                addMedicine((Consumable) list[i], i);
            }
        }
        if (medicineList != null) {
            visibleRows = (GameCanvas.screenHeight - background.getHeight() - 12)
                    / (Fonts.smallFont.getHeight() + 1);
        }
        if (medicineList == null) {
            messageTimer = 8;
            message = "没有弹药";
            return;
        }
        cursorX = 0;
        cursorY = 0;
        subState = 2;
        battleMenu.setAction(0);
    }

    /**
     * Appends one item and its stock index, copying both arrays into arrays one longer so they
     * stay parallel.
     */
    private void addItem(Consumable con, int i) {
        if (itemList == null) {
            itemList = new Consumable[1];
            itemIndexes = new int[1];
            itemList[0] = con;
            itemIndexes[0] = i;
        } else {
            Consumable[] oldCons = itemList;
            int[] oldIdx = itemIndexes;
            itemList = new Consumable[oldCons.length + 1];
            itemIndexes = new int[oldIdx.length + 1];
            System.arraycopy(oldCons, 0, itemList, 0, oldCons.length);
            System.arraycopy(oldIdx, 0, itemIndexes, 0, oldIdx.length);
            itemList[itemList.length - 1] = con;
            itemIndexes[itemIndexes.length - 1] = i;
        }
    }

    private void addMedicine(Consumable con, int i) {
        if (medicineList == null) {
            medicineList = new Consumable[1];
            medicineIndexes = new int[1];
            medicineList[0] = con;
            medicineIndexes[0] = i;
        } else {
            Consumable[] oldCons = medicineList;
            int[] oldIdx = medicineIndexes;
            medicineList = new Consumable[oldCons.length + 1];
            medicineIndexes = new int[oldIdx.length + 1];
            System.arraycopy(oldCons, 0, medicineList, 0, oldCons.length);
            System.arraycopy(oldIdx, 0, medicineIndexes, 0, oldIdx.length);
            medicineList[medicineList.length - 1] = con;
            medicineIndexes[medicineIndexes.length - 1] = i;
        }
    }

    /**
     * Boards or leaves a tank for the acting unit. MapScene decides whether it succeeds; the
     * unitOrder row is then re-read from teamOrder. On success the new unit's sprite is loaded
     * into the old pool slot, so spriteIndex values elsewhere stay valid, and the menu switches
     * side with its cursor reset.
     */
    private void repairOrSwap() {
        int soldierIdx = unitOrder[currentUnit][1];
        switch (unitOrder[currentUnit][0]) {
            case 0: {
                int oIdx = playerTanks[soldierIdx].spriteIndex;
                boolean swapped = MapScene.assignSoldier(soldierIdx, playerTanks[soldierIdx].getTargetIndex(), currentUnit);
                unitOrder[currentUnit] = MapScene.teamOrder[currentUnit];
                if (swapped) {
                    unitSprites[oIdx].release();
                    unitSprites[oIdx] = null;
                    int hIdx = unitOrder[currentUnit][1];
                    AnimatedSprite sp = AssetLoader.loadCachedSprite(Actor.imageNames[playerHunters[hIdx].delay],
                            Actor.typeNames[playerHunters[hIdx].delay]);
                    unitSprites[oIdx] = sp;
                    playerHunters[hIdx].spriteIndex = oIdx;
                    menuKind = 1;
                    subChoice = 0;
                    messageTimer = 8;
                    message = "换乘成功";
                    playerHunters[unitOrder[currentUnit][1]].commandCursor = 0;
                    playerHunters[unitOrder[currentUnit][1]].lastCommand = 0;
                    subChoice = 0;
                    subCursor = 0;
                }
                break;
            }
            case 1: {
                int oIdx = playerHunters[soldierIdx].spriteIndex;
                boolean hasTank = MapScene.assignTank(soldierIdx, currentUnit);
                unitOrder[currentUnit] = MapScene.teamOrder[currentUnit];
                if (hasTank) {
                    unitSprites[oIdx].release();
                    unitSprites[oIdx] = null;
                    int hIdx = unitOrder[currentUnit][1];
                    AnimatedSprite sp = AssetLoader.loadCachedSprite(Actor.tankBattleSprites[playerTanks[hIdx].delay],
                            Actor.tankBattleImages[playerTanks[hIdx].delay]);
                    unitSprites[oIdx] = sp;
                    playerTanks[hIdx].spriteIndex = oIdx;
                    menuKind = 0;
                    subChoice = 0;
                    messageTimer = 8;
                    message = "换乘成功";
                    playerTanks[unitOrder[currentUnit][1]].commandCursor = 0;
                    playerTanks[unitOrder[currentUnit][1]].lastCommand = 0;
                    subChoice = 0;
                    subCursor = 0;
                    break;
                }
                messageTimer = 8;
                message = "无战车不可乘降";
                break;
            }
            default:
                break;
        }
        refreshUnitSprites();
    }

    /**
     * Puts each player sprite back to pose 4 if its unit is dead, otherwise to pose 0; both
     * branches of the 40% health test choose pose 0.
     */
    private void refreshUnitSprites() {
        int oIdx = 0;
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    oIdx = playerTanks[unitOrder[i][1]].spriteIndex;
                    if (playerTanks[unitOrder[i][1]].dead2) {
                        unitSprites[oIdx].setAction(4);
                    } else if (playerTanks[unitOrder[i][1]].hp < playerTanks[unitOrder[i][1]].getMaxHp() * 40 / 100) {
                        unitSprites[oIdx].setAction(0);
                    } else {
                        unitSprites[oIdx].setAction(0);
                    }
                    break;
                case 1:
                    oIdx = playerHunters[unitOrder[i][1]].spriteIndex;
                    if (playerHunters[unitOrder[i][1]].dead3) {
                        unitSprites[oIdx].setAction(4);
                    } else if (playerHunters[unitOrder[i][1]].soldiers < playerHunters[unitOrder[i][1]].getMaxSoldiers() * 40 / 100) {
                        unitSprites[oIdx].setAction(0);
                    } else {
                        unitSprites[oIdx].setAction(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts targeting for the current weapon. The scope comes from stat 4 for tanks and stat 3
     * for hunters. With more than one candidate for a single target, the picker opens; otherwise
     * the action starts on firstAliveTarget.
     */
    private void startTargeting() {
        enemyTarget = true;
        int[] attributes = curWeapon.currentStats();
        switch (unitOrder[currentUnit][0]) {
            case 0:
                targetKind = attributes[4];
                break;
            case 1:
                targetKind = attributes[3];
                break;
            default:
                break;
        }
        targetIndex = firstAliveTarget();
        if (targetKind != 1 && !canFireAll()) {
            if (targetKind == 0) {
                subState = 3;
            }
        } else {
            setTargetKind();
        }
    }

    /**
     * Returns the first enemy that is alive, not escaped and not a boss, or the first living
     * player unit, depending on enemyTarget. It returns 0 when none qualifies.
     */
    private int firstAliveTarget() {
        if (enemyTarget) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < unitOrder.length; i++) {
                switch (unitOrder[i][0]) {
                    case 0:
                        if (!playerTanks[unitOrder[i][1]].dead2) {
                            return i;
                        }
                        break;
                    case 1:
                        if (!playerHunters[unitOrder[i][1]].dead3) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    // True when at most one target is selectable, so no picking is needed
    private boolean canFireAll() {
        int alive = 0;
        if (enemyTarget) {
            // Only single-target scope counts candidates; any other scope falls through to true,
            // so the action starts at once.
            switch (targetKind) {
                case 0:
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped && ++alive >= 2) {
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (targetKind) {
                case 0:
                    for (int i = 0; i < unitOrder.length; i++) {
                        switch (unitOrder[i][0]) {
                            case 0:
                                if (!playerTanks[unitOrder[i][1]].dead2 && ++alive >= 2) {
                                    return false;
                                }
                                break;
                            case 1:
                                if (!playerHunters[unitOrder[i][1]].dead3 && ++alive >= 2) {
                                    return false;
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
        return true;
    }

    /**
     * Moves to execution (subState 4). During a player turn it also starts the acting unit's
     * attackStep pose, which animateUnit plays once.
     */
    private void setTargetKind() {
        subState = 4;
        int sprIdx = 0;
        switch (mode) {
            case 3:
                switch (unitOrder[currentUnit][0]) {
                    case 0:
                        sprIdx = playerTanks[unitOrder[currentUnit][1]].spriteIndex;
                        break;
                    case 1:
                        sprIdx = playerHunters[unitOrder[currentUnit][1]].spriteIndex;
                        break;
                    default:
                        break;
                }
                unitSprites[sprIdx].setAction(attackStep);
                break;
            default:
                break;
        }
    }

    /**
     * Moves forward to the next enemy that is alive, not escaped and not a boss, wrapping around;
     * it keeps the current target if none other qualifies. For example, with three enemies, target
     * 2 and enemy 0 dead, it returns 1.
     */
    private int nextTarget() {
        int i = (targetIndex + 1) % enemies.length;
        switch (targetKind) {
            case 0:
                for (; i != targetIndex; i++, i %= enemies.length) {
                    if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                        return i;
                    }
                }
                break;
            default:
                break;
        }
        return targetIndex;
    }

    /**
     * Backward counterpart of nextTarget, wrapping from 0 to the last enemy.
     */
    private int prevTarget() {
        int i = targetIndex - 1;
        if (i < 0) {
            i = enemies.length - 1;
        }
        switch (targetKind) {
            case 0:
                while (i != targetIndex) {
                    if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                        return i;
                    }
                    if (--i < 0) {
                        i = enemies.length - 1;
                    }
                }
                break;
            default:
                break;
        }
        return targetIndex;
    }

    /**
     * Moves forward to the next living player unit, wrapping around. It returns 0, not the current
     * index, when no other unit is alive.
     */
    private int nextUnit() {
        int i = targetIndex + 1;
        if (i >= unitOrder.length) {
            i = 0;
        }
        for (; i != targetIndex; i++, i %= unitOrder.length) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (!playerTanks[unitOrder[i][1]].dead2) {
                        return i;
                    }
                    break;
                case 1:
                    if (!playerHunters[unitOrder[i][1]].dead3) {
                        return i;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Backward counterpart of nextUnit, returning 0 when no other unit is alive.
     */
    private int prevUnit() {
        int i = targetIndex - 1;
        if (i < 0) {
            i = unitOrder.length - 1;
        }
        while (i != targetIndex) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (!playerTanks[unitOrder[i][1]].dead2) {
                        return i;
                    }
                    break;
                case 1:
                    if (!playerHunters[unitOrder[i][1]].dead3) {
                        return i;
                    }
                    break;
                default:
                    break;
            }
            if (--i < 0) {
                i = unitOrder.length - 1;
            }
        }
        return 0;
    }

    /**
     * Fills the gauges by one tick. For each living unit, step = 83 / speed and the gauge = charge
     * * 95 / step; for example, speed 10 gives step 8, so the gauge reaches 95 on the ninth tick.
     * Player units are checked before enemies and the first full gauge takes the turn, so players
     * win ties.
     */
    private void updateTimeline() {
        int speed = 0;
        for (int i = 0; i < unitCharge.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (playerTanks[unitOrder[i][1]].dead2) {
                        continue;
                    }
                    speed = playerTanks[unitOrder[i][1]].getSpecialBonus();
                    break;
                case 1:
                    if (playerHunters[unitOrder[i][1]].dead3) {
                        continue;
                    }
                    speed = playerHunters[unitOrder[i][1]].getSpeed();
                    break;
                default:
                    break;
            }
            int step = 83 / speed;
            unitPower[i] = unitCharge[i] * 95 / step;
            unitCharge[i]++;
            if (unitPower[i] >= 95) {
                currentUnit = i;
                unitPower[i] = 95;
                mode = 3;
                cursorDir = 2;
                // The turn opens with the menu's opening animation (subState 6). If the unit's
                // status tick says it cannot act, the turn ends at once, and any pending status
                // damage is then shown before anything else.
                subState = 6;
                subChoice = 0;
                menuKind = unitOrder[currentUnit][0];
                if (!hasCharged()) {
                    endTurn();
                }
                checkDamagedEnemy();
                return;
            }
        }
        for (int i = 0; i < enemyWaitTimes.length; i++) {
            if (enemies[i] != null && !enemies[i].dead && !enemies[i].escaped) {
                int step = 83 / enemies[i].speed;
                enemyAnimTimes[i] = enemyWaitTimes[i] * 95 / step;
                enemyWaitTimes[i]++;
                if (enemyAnimTimes[i] >= 95) {
                    enemyAnimTimes[i] = 95;
                    mode = 2;
                    targetPhase = 2;
                    currentUnit = i;
                    // An enemy flees when a roll from 0 to 1000 is below escapeChance, so 50 means
                    // a 5% chance per turn. Fleeing ends its turn and may end the battle.
                    if (DataReader.randomInt(0, 1000) < enemies[currentUnit].escapeChance) {
                        enemies[currentUnit].escaped = true;
                        messageTimer = 8;
                        message = "胆小的" + enemies[currentUnit].name + "逃跑了";
                        endTurn();
                        checkBattleEnd();
                        return;
                    }
                    if (!enemies[currentUnit].startTurn()) {
                        endTurn();
                    }
                    // Damage taken at the start of the enemy's turn is shown first (actionKind 6);
                    // tick then returns to mode 2 for the action.
                    if (enemies[currentUnit].damageNumber != 0) {
                        enemyTarget = true;
                        prevMode = mode;
                        mode = 4;
                        actionKind = 6;
                        turnReady = true;
                        enemies[currentUnit].shakeY = 0;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Zeroes the acting unit's charge, choosing the enemy or player counter by the current mode,
     * so it must run before mode changes. It then resets the per-action flags and returns to the
     * timeline.
     */
    public void endTurn() {
        switch (mode) {
            case 2:
                enemyWaitTimes[currentUnit] = 0;
                break;
            case 3:
                unitCharge[currentUnit] = 0;
                break;
            default:
                break;
        }
        resetTurnFlags();
        mode = 1;
    }

    /**
     * Clears per-action state so the next action starts fresh: no muzzle flash, skill not yet
     * spawned, no shake, no hold, and a turn end is not allowed until numbers clear.
     */
    private void resetTurnFlags() {
        ammoIndex = -1;
        effectTick = 0;
        effectDone = true;
        skillActive = false;
        cycleDone = true;
        allowInput = false;
        turnInit = true;
        shakeOn = false;
        drawEffect = false;
        redFocusSprite.setFrame(0);
    }

    public void restorePause() {
        pauseFlag = prevState;
    }

    /**
     * Freezes the battle while keeping the previous pause value for restorePause.
     */
    public void savePause() {
        prevState = pauseFlag;
        pauseFlag = 1;
    }

    /**
     * Script callbacks: "returnState" resumes the battle paused in tick, and "alterOffHP" reads a
     * new damage threshold from the script.
     */
    public void callApi(ScriptContext _midlet, String _id) {
        System.out.println("main callApi:" + _id);
        if (_id.equals("returnState")) {
            restorePause();
        } else if (_id.equals("alterOffHP")) {
            offHP = (short) _midlet.readInt();
        }
    }

    /**
     * Runs the acting unit's status tick and returns its result; false makes updateTimeline end
     * the turn without a menu.
     */
    private boolean hasCharged() {
        switch (unitOrder[currentUnit][0]) {
            case 0:
                return playerTanks[unitOrder[currentUnit][1]].tickStatusEffects();
            case 1:
                return playerHunters[unitOrder[currentUnit][1]].updateStatus();
            default:
                return false;
        }
    }

    /**
     * Checks whether the acting player unit has damage waiting to be shown, such as damage from
     * its status tick. If so, it switches to the number display (mode 4) with actionKind 6, so the
     * turn resumes afterwards.
     */
    private void checkDamagedEnemy() {
        enemyTarget = false;
        actionKind = 6;
        switch (unitOrder[currentUnit][0]) {
            case 0:
                if (playerTanks[unitOrder[currentUnit][1]].lastDamage != 0) {
                    prevMode = mode;
                    mode = 4;
                    turnReady = true;
                    playerTanks[unitOrder[currentUnit][1]].damageOffsetY = 0;
                }
                break;
            case 1:
                if (playerHunters[unitOrder[currentUnit][1]].lastDamage != 0) {
                    prevMode = mode;
                    mode = 4;
                    turnReady = true;
                    playerHunters[unitOrder[currentUnit][1]].damageOffsetY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enemies are checked first, so if both sides fall together the player wins. Victory builds
     * the reward text; defeat leaves through mode 8.
     */
    private void checkBattleEnd() {
        if (allEnemiesDown()) {
            mode = 6;
            awardMoney();
            return;
        }
        if (allPlayersDown()) {
            mode = 8;
        }
    }

    /**
     * Sums gold from every enemy that did not escape: base + base * moneyMultiple / 100 + base *
     * goldPercentBonus / 100 + goldFlatBonus. For example, 100, 50, 10 and 5 give 165. Money in
     * Fighter.nextId is capped at 9999999, and the reported gain is cut by any excess.
     */
    private void awardMoney() {
        int totalExp = 0;
        int totalGold = 0;
        messageLines = new String[20];
        // Both item databases are opened here because awardEnemyDrops loads item data; they are
        // closed once all enemies are handled.
        Consumable.openItemDb();
        Consumable.openCharDb();
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].escaped) {
                totalGold += enemies[i].gold + enemies[i].gold * SmsNoteMenu.moneyMultiple / 100
                        + enemies[i].gold * Fighter.goldPercentBonus / 100 + Fighter.goldFlatBonus;
                totalExp += enemies[i].exp;
                awardEnemyDrops(enemies[i]);
            }
        }
        if (Fighter.nextId >= 9999999) {
            addMessage("金钱已达上限");
        } else {
            Fighter.nextId += totalGold;
            if (Fighter.nextId >= 9999999) {
                // For example, 9999900 + 165 goes 66 over the cap, so 99 is reported.
                totalGold -= Fighter.nextId - 9999999;
                Fighter.nextId = 9999999;
            }
            addMessage("获得金钱: " + totalGold);
        }
        Consumable.closeDb(0);
        Consumable.closeDb(1);
    }

    /**
     * Once every non-boss enemy is dead, clears isBoss on the last flagged enemy so the player can
     * finally target it. This applies only when lastEnemyId is set.
     */
    private void clearEnemyFlags() {
        int activeCount = 0;
        int lastIdx = -1;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isBoss) {
                lastIdx = i;
            } else if (!enemies[i].dead) {
                activeCount++;
            }
        }
        if (lastEnemyId >= 0 && activeCount == 0 && lastIdx >= 0) {
            enemies[lastIdx].isBoss = false;
        }
    }

    /**
     * True when every enemy is dead or has escaped.
     */
    private boolean allEnemiesDown() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && !enemies[i].escaped) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before checking for defeat, a wrecked tank that still has a crew member drops that soldier
     * back into the fight (when canCounter allows), replacing its sprite in the same pool slot.
     * The battle is lost only if no tank or hunter is left alive.
     */
    private boolean allPlayersDown() {
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0: {
                    if (playerTanks[unitOrder[i][1]].getTargetIndex() == -1 || !playerTanks[unitOrder[i][1]].dead2 || !canCounter) {
                        break;
                    }
                    int tankIdx = unitOrder[i][1];
                    int oIdx = playerTanks[tankIdx].spriteIndex;
                    boolean swapped = MapScene.assignSoldier(tankIdx, playerTanks[tankIdx].getTargetIndex(), i);
                    unitOrder[i] = MapScene.teamOrder[i];
                    if (swapped) {
                        unitSprites[oIdx].release();
                        unitSprites[oIdx] = null;
                        int hIdx = unitOrder[i][1];
                        AnimatedSprite sp = AssetLoader.loadCachedSprite(Actor.imageNames[playerHunters[hIdx].delay],
                                Actor.typeNames[playerHunters[hIdx].delay]);
                        unitSprites[oIdx] = sp;
                        playerHunters[hIdx].spriteIndex = oIdx;
                        menuKind = 1;
                        subChoice = 0;
                        messageTimer = 8;
                        message = "战车已损坏";
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    if (!playerTanks[unitOrder[i][1]].dead2) {
                        return false;
                    }
                    break;
                case 1:
                    if (!playerHunters[unitOrder[i][1]].dead3) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Rolls each drop once: item ids go in as category 0 and ammo ids as category 2. A drop
     * happens when a roll from 0 to 100 is at most its chance and its id is positive. For example,
     * chance 25 drops on 0..25.
     */
    private void awardEnemyDrops(Enemy enemy) {
        Consumable dropped;
        int itemId = enemy.itemDrop[0];
        if (DataReader.randomInt(0, 100) <= enemy.itemDrop[1] && itemId > 0) {
            dropped = new Consumable(itemId);
            dropped.category = 0;
            dropped.loadData();
            Fighter.addEffect(dropped);
            addMessage("获得:" + dropped.name);
        }
        int medId = enemy.medicineDrop[0];
        if (DataReader.randomInt(0, 100) <= enemy.medicineDrop[1] && medId > 0) {
            dropped = new Consumable(medId);
            dropped.category = 2;
            dropped.loadData();
            Fighter.addEffect(dropped);
            addMessage("获得:" + dropped.name);
        }
    }

    /**
     * Appends one reward line to the 20-slot messageLines.
     */
    private void addMessage(String text) {
        messageLines[messageCount] = text;
        messageCount++;
    }

    /**
     * Starts the bomb sequence from outside the turn flow. It hits every enemy (targetKind 1,
     * actionKind 8), places the first bomb at a quarter of the width and half the height, and
     * hands control to updateBombEffect through subState 5.
     */
    public void startBomb(boolean useBomb) {
        mode = 3;
        escaping = false;
        if (useBomb) {
            targetKind = 1;
            actionKind = 8;
            bombSprite = AssetLoader.loadCachedSprite("/battle/role/zhadan.sprite", "/battle/role/zhadan.png");
            bombSprite.setAction(0);
            bombSprite.setFrame(0);
            bombSprite.setPosition(GameCanvas.screenWidth * 1 / 4, GameCanvas.screenHeight * 4 / 8);
            bombSprite.setActive(true);
            effectSprites = new Vector();
            effectSprites.addElement(bombSprite);
            subState = 5;
            enemyTarget = true;
        }
    }

    /**
     * Hits every living, non-escaped enemy for its current hp plus moveOffset, including bosses.
     */
    private void bombAllEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && !enemies[i].escaped) {
                enemies[i].takeDamage(enemies[i].hp + enemies[i].moveOffset, 0, false);
            }
        }
    }

    /**
     * Uses up one of the selected item: type 0 from debuff stock, type 1 from buff stock. When the
     * stock call returns false the entry is dropped from the list.
     */
    private void finishAmmo(int index, int type) {
        boolean flag = false;
        switch (type) {
            case 0:
                flag = Fighter.removeDebuffStack(itemIndexes[index]);
                break;
            case 1:
                flag = Fighter.removeBuffStack(itemIndexes[index]);
                break;
            default:
                break;
        }
        if (!flag) {
            removeItem(index);
        }
    }

    /**
     * Same as finishAmmo for the ammo list, through medicineIndexes.
     */
    private void finishItem(int count, int type) {
        boolean flag = false;
        switch (type) {
            case 0:
                flag = Fighter.removeDebuffStack(medicineIndexes[count]);
                break;
            case 1:
                flag = Fighter.removeBuffStack(medicineIndexes[count]);
                break;
            default:
                break;
        }
        if (!flag) {
            removeMedicine(count);
        }
    }

    /**
     * Removes one ammo entry by copying around it. For example, removing index 2 of 4 keeps 0, 1
     * and 3. Removing the last remaining entry sets both arrays to null, which the menus read as
     * no ammo.
     */
    private void removeMedicine(int i) {
        if (medicineList.length <= 1) {
            medicineList = null;
            medicineIndexes = null;
        } else {
            Consumable[] oldCons = medicineList;
            int[] oldIdx = medicineIndexes;
            medicineList = new Consumable[oldCons.length - 1];
            medicineIndexes = new int[oldIdx.length - 1];
            if (i == 0) {
                System.arraycopy(oldCons, 1, medicineList, 0, oldCons.length - 1);
                System.arraycopy(oldIdx, 1, medicineIndexes, 0, oldIdx.length - 1);
            } else if (i == oldCons.length - 1) {
                System.arraycopy(oldCons, 0, medicineList, 0, oldCons.length - 1);
                System.arraycopy(oldIdx, 0, medicineIndexes, 0, oldIdx.length - 1);
            } else {
                System.arraycopy(oldCons, 0, medicineList, 0, i);
                System.arraycopy(oldCons, i + 1, medicineList, i, oldCons.length - i - 1);
                System.arraycopy(oldIdx, 0, medicineIndexes, 0, i);
                System.arraycopy(oldIdx, i + 1, medicineIndexes, i, oldIdx.length - i - 1);
            }
        }
    }

    /**
     * Same as removeMedicine for the item list.
     */
    private void removeItem(int i) {
        if (itemList.length <= 1) {
            itemList = null;
            itemIndexes = null;
        } else {
            Consumable[] oldCons = itemList;
            int[] oldIdx = itemIndexes;
            itemList = new Consumable[oldCons.length - 1];
            itemIndexes = new int[oldIdx.length - 1];
            if (i == 0) {
                System.arraycopy(oldCons, 1, itemList, 0, oldCons.length - 1);
                System.arraycopy(oldIdx, 1, itemIndexes, 0, oldIdx.length - 1);
            } else if (i == oldCons.length - 1) {
                System.arraycopy(oldCons, 0, itemList, 0, oldCons.length - 1);
                System.arraycopy(oldIdx, 0, itemIndexes, 0, oldIdx.length - 1);
            } else {
                System.arraycopy(oldCons, 0, itemList, 0, i);
                System.arraycopy(oldCons, i + 1, itemList, i, oldCons.length - i - 1);
                System.arraycopy(oldIdx, 0, itemIndexes, 0, i);
                System.arraycopy(oldIdx, i + 1, itemIndexes, i, oldIdx.length - i - 1);
            }
        }
    }

    /**
     * Deals the selected item's value plus the enemy's moveOffset, using the acting hunter's
     * morale.
     */
    private void moveEnemy(Enemy enemy) {
        enemy.takeDamage(itemList[cursorX + cursorY].getValue() + enemy.moveOffset,
                playerHunters[unitOrder[currentUnit][1]].getMorale(), false);
    }

    /**
     * Looks up the animation recipe for skill id `action`. `variant` picks the phase: 0 launch, 1
     * impact, 2 lead-in. It also marks the skill as spawned and the turn as busy. Fields a case
     * does not set keep their earlier values, except offsetX, which is zeroed first.
     */
    private void setActionType(int action, int variant) {
        effectDone = false;
        turnReady = false;
        offsetX = 0;
        switch (action) {
            case -1:
                animId = 2;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 0:
                animId = 2;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 1:
                animId = 3;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 2:
                animId = 7;
                skillRepeat = 1;
                offsetY = -5;
                effectType = 1;
                effectStyle = 1;
                break;
            case 3:
                animId = 0;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 4:
                animId = 0;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 5:
                animId = 18;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 6:
                animId = 15;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 1;
                break;
            case 7:
                animId = 18;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 1;
                break;
            case 8:
            case 9:
                // Launch phase of an arcing shot: it starts 10 px up and left of a player slot,
                // and must come back to the target's x to hit (hitMode 2). The impact phase
                // replaces it when it lands.
                if (variant == 0) {
                    animId = 1;
                    skillRepeat = 1;
                    moveX = -10;
                    offsetX = -10;
                    offsetY = -10;
                    effectType = 0;
                    effectStyle = 3;
                    hitMode = 2;
                } else if (variant == 1) {
                    animId = 2;
                    effectType = 1;
                }
                break;
            case 10:
                // Launch phase of a falling volley: four waves, each shell falling at 5 px per
                // frame and speeding up, scattered 50 px sideways and up to 100 px above the top.
                if (variant == 0) {
                    animId = 10;
                    skillRepeat = 4;
                    moveX = 0;
                    moveY = 5;
                    jitterX = 50;
                    jitterY = 100;
                    effectType = 0;
                    effectStyle = 1;
                    hitMode = 0;
                } else if (variant == 1) {
                    animId = 2;
                    effectType = 1;
                }
                break;
            case 11:
                if (variant == 0) {
                    animId = 10;
                    skillRepeat = 4;
                    moveX = 0;
                    moveY = 4;
                    jitterX = 50;
                    jitterY = 100;
                    effectType = 0;
                    effectStyle = 1;
                    hitMode = 0;
                } else if (variant == 1) {
                    animId = 3;
                    effectType = 1;
                }
                break;
            case 12:
                if (variant == 0) {
                    animId = 10;
                    skillRepeat = 4;
                    moveX = 0;
                    moveY = 4;
                    jitterX = 50;
                    jitterY = 100;
                    effectType = 0;
                    effectStyle = 1;
                    hitMode = 0;
                } else if (variant == 1) {
                    animId = 12;
                    effectType = 1;
                }
                break;
            case 13:
                animId = 14;
                skillRepeat = 1;
                offsetY = -8;
                jitterX = 10;
                jitterY = 5;
                effectType = 1;
                effectStyle = 2;
                break;
            case 14:
                animId = 13;
                skillRepeat = 1;
                offsetY = -8;
                effectType = 1;
                effectStyle = 1;
                break;
            case 15:
                if (variant == 0) {
                    animId = 16;
                    skillRepeat = 2;
                    moveX = 0;
                    moveY = 4;
                    jitterX = 50;
                    jitterY = 100;
                    effectType = 0;
                    effectStyle = 1;
                    hitMode = 0;
                } else if (variant == 1) {
                    animId = 11;
                    effectType = 1;
                }
                break;
            case 16:
                animId = 6;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 17:
                // Lead-in phase (effectType 2) drawn 25 px above the target; updateSkills swaps in
                // the impact phase once it finishes.
                if (variant == 2) {
                    animId = 8;
                    skillRepeat = 1;
                    offsetY = -25;
                    effectType = 2;
                    effectStyle = 1;
                } else if (variant == 1) {
                    animId = 6;
                    effectType = 1;
                }
                break;
            case 18:
                if (variant == 2) {
                    animId = 8;
                    skillRepeat = 1;
                    offsetY = -25;
                    effectType = 2;
                    effectStyle = 1;
                } else if (variant == 1) {
                    animId = 2;
                    effectType = 1;
                }
                break;
            case 19:
                animId = 4;
                skillRepeat = 1;
                jitterX = 20;
                jitterY = 10;
                effectType = 1;
                effectStyle = 3;
                break;
            case 20:
                animId = 5;
                skillRepeat = 3;
                jitterX = 20;
                jitterY = 5;
                offsetY = -8;
                effectType = 1;
                effectStyle = 2;
                break;
            case 21:
                animId = 12;
                skillRepeat = 1;
                effectType = 1;
                effectStyle = 0;
                break;
            case 22:
                animId = 15;
                skillRepeat = 3;
                jitterX = 10;
                jitterY = 10;
                effectType = 1;
                effectStyle = 3;
                break;
            case 23:
                if (variant == 2) {
                    animId = 8;
                    skillRepeat = 1;
                    offsetY = -25;
                    effectType = 2;
                    effectStyle = 1;
                } else if (variant == 1) {
                    animId = 18;
                    effectType = 1;
                }
                break;
            case 24:
                animId = 2;
                skillRepeat = 3;
                jitterX = 20;
                jitterY = 15;
                effectType = 1;
                effectStyle = 3;
                break;
            case 25:
                if (variant == 2) {
                    animId = 8;
                    skillRepeat = 1;
                    offsetY = -25;
                    effectType = 2;
                    effectStyle = 1;
                } else if (variant == 1) {
                    animId = 18;
                    effectType = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first phase for a skill id: 0 (launch) for projectile skills, 2 (lead-in) for
     * skills with a lead-in, and 0 otherwise.
     */
    private int effectStyleFor(int effect) {
        int style = 0;
        switch (effect) {
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                style = 0;
                break;
            case 17:
            case 18:
            case 23:
            case 25:
                style = 2;
                break;
            default:
                break;
        }
        return style;
    }

    /**
     * Creates one skill animation per target point. Single scope uses the target's slot, taken
     * modulo the slot count. All scope collects the slots of every eligible enemy, or of every
     * living player unit. Each animation keeps its phase in frameCount, its style in frameIndex,
     * its landing point in pos and its arc apex in size.
     */
    private void spawnSkill() {
        int[] targetXs = null;
        int[] targetYs = null;
        int[] tmpXs = null;
        int[] tmpYs = null;
        if (enemyTarget) {
            targetSide = 0;
        } else {
            targetSide = 1;
        }
        if (targetKind == 0) {
            targetXs = new int[1];
            targetYs = new int[1];
            if (targetSide == 0) {
                targetXs[0] = enemyXs[targetIndex % enemyXs.length];
                targetYs[0] = enemyYs[targetIndex % enemyYs.length];
            } else if (targetSide == 1) {
                targetXs[0] = unitXs[targetIndex % unitXs.length];
                targetYs[0] = unitYs[targetIndex % unitYs.length];
            }
        } else if (targetKind == 1) {
            int count = 0;
            if (targetSide == 0) {
                tmpXs = new int[enemyXs.length];
                tmpYs = new int[enemyYs.length];
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && !enemies[i].isBoss && !enemies[i].escaped) {
                        tmpXs[count] = enemyXs[i];
                        tmpYs[count] = enemyYs[i];
                        count++;
                    }
                }
            } else if (targetSide == 1) {
                tmpXs = new int[unitXs.length];
                tmpYs = new int[unitYs.length];
                for (int i = 0; i < unitOrder.length; i++) {
                    switch (unitOrder[i][0]) {
                        case 0:
                            if (!playerTanks[unitOrder[i][1]].dead2) {
                                tmpXs[count] = unitXs[i];
                                tmpYs[count] = unitYs[i];
                                count++;
                            }
                            break;
                        case 1:
                            if (!playerHunters[unitOrder[i][1]].dead3) {
                                tmpXs[count] = unitXs[i];
                                tmpYs[count] = unitYs[i];
                                count++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            targetXs = new int[count];
            targetYs = new int[count];
            System.arraycopy(tmpXs, 0, targetXs, 0, count);
            System.arraycopy(tmpYs, 0, targetYs, 0, count);
        }
        for (int i = 0; i < targetXs.length; i++) {
            LayoutBounds skill = new LayoutBounds(this, tankSkillSprite);
            if (effectType == 0) {
                switch (effectStyle) {
                    case 1: {
                        // A falling projectile starts 10 to 10 + jitterY px above the top of the
                        // screen, at a random x near the target, and lands at the target's y.
                        short topY = (short) (-10 + DataReader.randomInt(-jitterY, 0));
                        skill.boundsCopy.setPosition(targetXs[i] + DataReader.randomInt(-jitterX, jitterX), topY);
                        skill.setPos((short) skill.boundsCopy.getX(), (short) targetYs[i]);
                        break;
                    }
                    case 3: {
                        // Arc from a player slot to the target, with the apex halfway across and
                        // 100 px above the start. For example, from (237, 92) to (48, 118) the
                        // apex is (142, -8).
                        int sX = unitXs[indexRef] + offsetX;
                        int sY = unitYs[indexRef] + offsetY;
                        int tX = targetXs[i];
                        int tY = targetYs[i];
                        skill.boundsCopy.setPosition(sX, sY);
                        skill.setPos((short) tX, (short) tY);
                        skill.setSize((short) (Math.abs(sX - tX) / 2 + tX), (short) (sY - 100));
                        break;
                    }
                    default:
                        break;
                }
            } else if (effectType == 1) {
                // Impact phases start the post-impact hold and jitter immediately.
                skillActive = true;
                switch (effectStyle) {
                    case 0:
                        skill.boundsCopy.setPosition(targetXs[i], targetYs[i]);
                        break;
                    case 1:
                        skill.boundsCopy.setPosition(targetXs[i] + offsetX, targetYs[i] + offsetY);
                        break;
                    case 2:
                        skill.boundsCopy.setX(targetXs[i] + DataReader.randomInt(-jitterX, jitterX));
                        skill.boundsCopy.setY(targetYs[i] + offsetY + DataReader.randomInt(0, jitterY));
                        break;
                    case 3:
                        skill.boundsCopy.setX(targetXs[i] + DataReader.randomInt(-jitterX, jitterX));
                        skill.boundsCopy.setY(targetYs[i] + DataReader.randomInt(-jitterY, jitterY));
                        break;
                    default:
                        break;
                }
            } else if (effectType == 2) {
                switch (effectStyle) {
                    case 0:
                        skill.boundsCopy.setPosition(targetXs[i], targetYs[i]);
                        skill.setPos((short) targetXs[i], (short) targetYs[i]);
                        break;
                    case 1:
                        skill.boundsCopy.setPosition(targetXs[i], targetYs[i] + offsetY);
                        skill.setPos((short) targetXs[i], (short) targetYs[i]);
                        break;
                    default:
                        break;
                }
            }
            skill.boundsCopy.setAction(animId);
            skill.setFrameCount(effectType);
            skill.setFrameIndex(effectStyle);
            skill.setMarginX(moveX);
            skill.setMarginY(moveY);
            skillObjects.addElement(skill);
        }
    }

    /**
     * Advances every skill animation by one frame. Impacts are removed after their last frame.
     * Projectiles move and switch to their impact once they reach the target. Lead-ins switch to
     * impact after their last frame. Extra waves spawn on a timer, and waitNext rises once the
     * last wave has hit.
     */
    private void updateSkills() {
        for (int i = 0; i < skillObjects.size(); i++) {
            LayoutBounds skill = (LayoutBounds) skillObjects.elementAt(i);
            if (skill.getFrameCount() == 1) {
                if (skill.boundsCopy.getFrame() >= skill.boundsCopy.getFrameCount() - 1) {
                    // Stepping i back keeps the loop from skipping the next element after a
                    // removal.
                    skillObjects.removeElementAt(i);
                    i--;
                    continue;
                }
            } else if (skill.getFrameCount() == 0) {
                boolean timeToAttack = false;
                boolean timeToAttackY = false;
                if (skill.getFrameIndex() == 1) {
                    // Falling shells speed up: each frame they move by the margins, then each
                    // non-zero margin grows by 1. For example, with moveY 5 they fall 5, 6, 7 px.
                    skill.boundsCopy.move(skill.getMarginX(), skill.getMarginY());
                    if (moveX != 0) {
                        skill.setMarginX((short) (skill.getMarginX() + 1));
                    }
                    if (moveY != 0) {
                        skill.setMarginY((short) (skill.getMarginY() + 1));
                    }
                } else if (skill.getFrameIndex() == 3) {
                    int x = skill.boundsCopy.getX() + skill.getMarginX();
                    System.out.println("throwParam  =" + throwParam);
                    System.out.println("skillObject.getTopX() =" + skill.getSizeW());
                    System.out.println("skillObject.getTopY() =" + skill.getSizeH());
                    // Parabola through the apex: y = (x - apexX)^2 / 70 + apexY. For example, x
                    // 172 with apex (142, -8) gives 900 / 70 - 8 = 4.
                    int y = (x - skill.getSizeW()) * (x - skill.getSizeW()) / 70 + skill.getSizeH();
                    skill.boundsCopy.setPosition(x, y);
                }
                // && binds tighter than ||, so hitMode 0 passes the x test at once, while hitMode
                // 2 needs x to be at or past the target.
                if (hitMode == 0 || hitMode == 2 && skill.boundsCopy.getX() <= skill.getPosX()) {
                    timeToAttack = true;
                }
                if ((hitMode == 0 || hitMode == 2) && skill.boundsCopy.getY() >= skill.getPosY()) {
                    timeToAttackY = true;
                }
                if (timeToAttack && timeToAttackY) {
                    skillActive = true;
                    if (skill.getFrameIndex() == 1) {
                        shakeOn = true;
                    }
                    setActionType(skillId, 1);
                    skill.setFrameCount(effectType);
                    skill.boundsCopy.setAction(animId);
                    skill.boundsCopy.setPosition((int) skill.getPosX(), (int) skill.getPosY());
                }
            } else if (skill.getFrameCount() == 2 && skill.boundsCopy.getFrame() >= skill.boundsCopy.getFrameCount() - 1) {
                skillActive = true;
                setActionType(skillId, 1);
                skill.setFrameCount(effectType);
                skill.boundsCopy.setAction(animId);
                skill.boundsCopy.setPosition((int) skill.getPosX(), (int) skill.getPosY());
            }
            skill.boundsCopy.nextFrame();
        }
        // skillTimer counts 0, 1 and 2 without spawning and spawns on the fourth call, so waves
        // come four frames apart until skillRepeat is down to 1.
        if (skillRepeat > 1 && skillTimer++ > 2) {
            spawnSkill();
            skillTimer = 0;
            skillRepeat--;
        }
        // Dropping skillRepeat to 0 keeps waitNext from rising again for the same action.
        if (skillRepeat == 1 && skillActive) {
            waitNext = true;
            skillRepeat = 0;
        }
        if (skillObjects.size() == 0) {
            turnReady = true;
        }
    }

    /**
     * Returns the team to the map after a battle: hunters get their map sprites back first, then
     * every unit's battle state is cleared.
     */
    public void updateItems() {
        restoreHunterSprites();
        stopAll();
    }

    /**
     * Ends battle state for every fighting unit and then for every tank in MapScene.tanks, the
     * same array as playerTanks, including tanks that did not fight. It then detaches the team
     * through MapScene.
     */
    public void stopAll() {
        for (int i = 0; i < unitOrder.length; i++) {
            switch (unitOrder[i][0]) {
                case 0:
                    playerTanks[unitOrder[i][1]].endBattle();
                    unitSprites[playerTanks[unitOrder[i][1]].spriteIndex].setAction(0);
                    break;
                case 1:
                    playerHunters[unitOrder[i][1]].resetBattleStats();
                    playerHunters[unitOrder[i][1]].resetAnimation();
                    unitSprites[playerHunters[unitOrder[i][1]].spriteIndex].setAction(0);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; MapScene.tanks != null && i < MapScene.tanks.length; i++) {
            playerTanks[i].endBattle();
        }
        MapScene.detachTeam();
    }

    /**
     * Dead hunters are reported to MapScene. Living ones get their map sprite back, loaded and
     * cached on first use, facing their stored direction.
     */
    public void restoreHunterSprites() {
        int length = unitOrder.length;
        for (int i = 0; i < length; i++) {
            switch (unitOrder[i][0]) {
                case 1: {
                    int hunterIdx = unitOrder[i][1];
                    if (playerHunters[hunterIdx].dead3) {
                        MapScene.showSoldierDead(hunterIdx);
                        break;
                    }
                    int direction = playerHunters[hunterIdx].getDirection();
                    int kind = playerHunters[hunterIdx].delay;
                    AnimatedSprite sprite = playerHunters[hunterIdx].getCachedSprite();
                    if (sprite == null) {
                        playerHunters[hunterIdx].setCachedSprite(AssetLoader.loadCachedSprite(Actor.actorNames[kind], Actor.spriteNames[kind]));
                        sprite = playerHunters[hunterIdx].getCachedSprite();
                    }
                    playerHunters[hunterIdx].setSprite(sprite);
                    playerHunters[hunterIdx].sprite.setAction(direction);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
