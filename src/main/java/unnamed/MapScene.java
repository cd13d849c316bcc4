/*
 * Runs the overworld map: it holds the map layer, the NPC, box, enemy and decoration lists, and
 * the party of tanks and soldiers, and it turns script calls into changes to all of them. The
 * party is addressed through teamOrder rows of {kind, index}, where kind 0 picks from tanks and
 * kind 1 from soldiers, and row 0 is the leader kept in player. Each frame tick() moves followers,
 * deployed actors, the camera and trigger zones, and update() either reads input or steps the
 * player toward its target tile, depending on controlMode. paint() draws the layer, which calls
 * back paintMapLayers to draw the depth-sorted sprites and overlays. Scripts call callApi, and
 * each command reads its arguments from the ScriptContext in a fixed order, positions usually y
 * before x. Tiles are 24 pixels, and actors are anchored at the bottom centre of their tile.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScene extends BaseScreen implements Painter, Style, CallApiListener, SortComparator {
	/**
	 * Active map layer. Most of the movement, camera and drawing code uses it without a null
	 * check, so loadMap must have run before those calls.
	 */
	public static ResourcePaths mapView;
	public static MapScene instance;
	/**
	 * Camera speed in thousandths of a pixel per call: clampCamera divides by 1000, so 12000
	 * scrolls at most 12 pixels per axis each update.
	 */
	public static int cameraSpeedX = 12000;
	public static int cameraSpeedY = 12000;
	/**
	 * Combined draw list built by refreshSprites from npcs, boxes, enemies, fixedSprites, soldiers
	 * and tanks, in that order. It must be rebuilt after any of those collections changes, or the
	 * change won't be drawn or updated.
	 */
	public static Sprite[] sprites;
	/**
	 * A sprite that paintMapLayers holds back so paint can draw it after the whole map layer.
	 * paint clears it once drawn, so it lasts only one frame.
	 */
	public static Sprite pendingSprite;
	/**
	 * Leader of the party, the fighter that input moves. assignSoldier, assignTank, linkTeam,
	 * addTeamMember, removeTeamMember and removeSoldier reset it to the actor in teamOrder row 0.
	 */
	public static Fighter player;
	private static Vector npcs = new Vector();
	private static Vector boxes = new Vector();
	private static Vector enemies = new Vector();
	public static Vector arrows = new Vector();
	private static Vector targets = new Vector();
	public static Vector bursts = new Vector();
	public static Vector fixedSprites = new Vector();
	public static Vector mapTileTags = new Vector();
	public static Vector effects;
	public static Vector flyers;
	public static Player[] tanks;
	public static EnemyData[] soldiers;
	/**
	 * Running counts that resetMap uses to size fresh soldiers and tanks arrays. appendActor and
	 * appendTkActor raise them, removeSoldier and removeTank lower them but not below zero, and
	 * resetTeam zeroes them.
	 */
	public static int soldierCount = 0;
	public static int tankCount = 0;
	/**
	 * Party order: each row is {kind, index}, where getActorOf maps kind 0 to tanks[index] and
	 * kind 1 to soldiers[index]. Row 0 leads, and each later row follows the row before it through
	 * the tile queues that moveActor and moveFollower fill.
	 */
	public static int[][] teamOrder;
	/**
	 * Selects what update() does: 1 reads input, 2 steps the player toward its target, and
	 * anything else does nothing. saveMode zeroes it while a script runs, and restoreMode puts it
	 * back.
	 */
	public static int controlMode;
	/**
	 * Camera mode for updateMovement: 1 follows a party member or soldier, 2 centres on targetNpc,
	 * 3 walks the queued path buffer, and 0 leaves the camera alone.
	 */
	private static int moveMode;
	private static Actor2 targetNpc;
	/**
	 * When true, targetNpc is dropped once the camera has centred on it. setViewToNpc passes true
	 * for the throwaway actor it builds from bare tile coordinates.
	 */
	private boolean keepTarget;
	public static ScriptContext pendingScript;
	public static int selectedIndex = 0;
	public static boolean followPlayer = true;
	private static ScriptContext dialogScript;
	private static ScriptContext boxScript;
	private static int savedControlMode;
	private static int savedMoveMode;
	public static Image bgImage;
	public static AnimatedSprite mapSprite;
	private static int boxId;
	private static Vector images = new Vector();
	private static boolean controlEnabled;
	public static boolean showLook;
	public static AnimatedSprite lookSprite;
	private static Vector scriptTiles = new Vector();
	private static EntitySpawner spawner;
	/**
	 * Checked by the four move methods: only when it equals 2 does a blocked step call autoWalk to
	 * interact with the box or NPC ahead.
	 */
	private static int autoRoute = 2;
	/**
	 * Ring buffer of camera stops for moveMode 3, each one the tile column and row of the view's
	 * top-left corner. pathRead and pathWrite only grow and are reduced modulo the buffer length
	 * when used.
	 */
	private int[][] pathBuffer;
	private int pathRead;
	private int pathWrite;
	public static int playerSpeedX = 6000;
	public static int playerSpeedY = 6000;
	/**
	 * Kind and index of the broken tank found under the player; onTowAnswer adds it to the party
	 * if choice 0 is picked.
	 */
	private int towKind;
	private int towIndex;
	/**
	 * Map names from column 1 of the enemy layout table. checkLevelAlarm starts random encounters
	 * only on maps named here.
	 */
	private String[] alertMaps;
	/**
	 * Set while the tow question is pending. update() then does nothing, and paint keeps calling
	 * askTow until onTowAnswer clears it.
	 */
	private boolean hasPendingMove;
	public boolean showLoading;
	private boolean mapVisible;
	private int loadTicks;
	public static String mapName;
	public static int[][] teamSaved;
	public int mapNameTimer = 0;
	public String mapNameText;
	public static ShieldEffect tempEffect;
	public static Image shieldImage;
	public static AnimatedSprite shieldSprite;
	/**
	 * Number of tiles the player has finished walking on this map. loadMap and a started battle
	 * reset it, and checkLevelAlarm reads it.
	 */
	private static int autoCounter = 0;
	/**
	 * With lastCounter, lets checkLevelAlarm act once per finished step, even though afterMove can
	 * call it again before the counter moves.
	 */
	private boolean firstCheck = true;
	private int lastCounter;
	/**
	 * Map name on which the rectangle from (startX, startY) to (endX, endY) is live. Either corner
	 * may be the larger one, since tick and spawnMoveTrail take min and max.
	 */
	public String triggerMap;
	public boolean triggerActive = false;
	public short startX;
	public short startY;
	public short endX;
	public short endY;
	public Image bzImage;
	public AnimatedSprite bzSprite;
	/**
	 * Counts ticks for spawnMoveTrail. A trail sprite is made each time the count is a multiple of
	 * spawnInterval.
	 */
	public byte spawnTimer = 0;
	public byte spawnInterval = 2;
	public Vector spawnedSprites = new Vector();
	public short lookOffset = -10;
	private boolean shieldOn = true;
	/**
	 * flyCounter counts addFlyer calls; once it passes flyInterval a burst is spawned and a new
	 * interval is drawn between flyIntervalMin and flyIntervalMax.
	 */
	private static int flyCounter = 0;
	private static short flyIntervalMin;
	private static short flyIntervalMax;
	private static int flyInterval = 10;
	private static AnimatedSprite addThreeSprite;
	private static boolean addThreeActive;
	/**
	 * Set with hasPendingMove when a broken tank is found. askTow uses it to count a few frames
	 * before asking the question.
	 */
	private boolean showMoveMarker = false;
	private byte markerTimer = 0;
	public static boolean enemyTouch = true;
	public static boolean shieldEnabled = true;
	public static boolean canMove = true;
	/**
	 * Encounter step threshold. Its first value of 99 is above the 36-step cap, so it has no
	 * effect until checkLevelAlarm rolls a new one on a step divisible by 6.
	 */
	int alertThreshold = 99;
	public static boolean reservedFlag = false;
	public static boolean pendingTeamLink = false;
	public static boolean npcLeading = false;
	/**
	 * When true, tick skips updateTeamFollow, so followers stop moving along their queues.
	 */
	public static boolean stopOnTeam = false;
	public static boolean showBursts = false;
	/**
	 * Map names in the order whose position getMapID returns through indexOfMap; a name not listed
	 * gives -1.
	 */
	String[] mapIds = { "wuqishangdian", "xiuli", "xiuliwu",
			"wfloor3", "xiuliwu4", "najidawu", "mingduodw", "kalandw",
			"najiacun", "shmcun", "shmxw" };

	/**
	 * Registers this scene as the shared instance and loads the enemy layout table into
	 * BattleCanvas only if no earlier scene has done so. The first load prints any failure instead
	 * of throwing it.
	 */
	public MapScene() {
		instance = this;
		if (alertMaps == null) {
			if (BattleCanvas.enemyLayout == null) {
				try {
					BattleCanvas.enemyLayout = DataTable
							.open("/data/EnemyLayout.db");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			alertMaps = (String[]) BattleCanvas.enemyLayout.getColumn(1);
		}
	}

	/**
	 * Prepares a fresh scene. A true flag also restarts the loading display. The soldier and tank
	 * arrays are reallocated empty at the stored counts, so their earlier entries are dropped, and
	 * the party order is cleared.
	 */
	public void resetMap(boolean flag) {
		if (flag) {
			loadState = 0;
			showLoading = true;
			needsUpdate = true;
			mapVisible = true;
		}
		moveMode = 0;
		if (soldierCount > 0) {
			soldiers = new EnemyData[soldierCount];
		}
		if (tankCount > 0) {
			tanks = new Player[tankCount];
		}
		// Twenty camera stops. pushPath wraps modulo this length, so more than 20 unread stops
		// overwrite the oldest unread ones.
		pathBuffer = new int[20][2];
		teamOrder = null;
	}

	/**
	 * Appends one camera stop. The write index wraps modulo the buffer length: with pathWrite 23
	 * the stop goes into slot 3.
	 */
	private void pushPath(int i, int j) {
		pathBuffer[pathWrite % pathBuffer.length][0] = i;
		pathBuffer[pathWrite % pathBuffer.length][1] = j;
		pathWrite++;
	}

	/**
	 * Returns the oldest unread stop and moves past it, or null when read has caught up with
	 * write. The returned row belongs to the buffer and is reused by later writes.
	 */
	private int[] popPath() {
		int ai[] = null;
		if (pathRead < pathWrite) {
			ai = pathBuffer[pathRead % pathBuffer.length];
			pathRead++;
		}
		return ai;
	}

	/**
	 * Same as popPath but leaves the stop in place, so updateMovement can keep scrolling toward it
	 * until reachedTarget reports arrival.
	 */
	private int[] peekPath() {
		if (pathRead < pathWrite)
			return pathBuffer[pathRead % pathBuffer.length];
		else
			return null;
	}

	public void addScriptTile(ScriptTile tile) {
		scriptTiles.addElement(tile);
	}

	/**
	 * Walks backward so that removing an entry does not skip the one after it. Every tile whose
	 * script name matches is removed, not just the first.
	 */
	public void removeScriptTile(String s) {
		for (int i = scriptTiles.size() - 1; i >= 0; i--) {
			if (((ScriptTile) scriptTiles.elementAt(i)).script.equals(s))
				scriptTiles.removeElementAt(i);
		}
	}

	/**
	 * Sets the actor that moveMode 2 centres the camera on. flag true means drop it after arrival.
	 */
	public void setViewNpc(Actor2 actor2, boolean flag) {
		targetNpc = actor2;
		keepTarget = flag;
	}

	public static void addImage(Sprite2 entry) {
		images.addElement(entry);
	}

	/**
	 * Matches by image identity and removes only the first match, which is why the loop can break
	 * without refreshing its cached size.
	 */
	public static void removeImage(Image image) {
		int j = images.size();
		for (int i = 0; i < j; i++) {
			if (((Sprite2) images.elementAt(i)).icon != image)
				continue;
			images.removeElementAt(i);
			break;
		}
	}

	/**
	 * Image cache keyed by path. A cached entry is returned from the newest match; otherwise the
	 * image is loaded through AssetLoader, recorded under its path and returned.
	 */
	public static Image loadNpcImage(String s) {
		System.out.println((new StringBuffer()).append("imageName =")
				.append(s).toString());
		if (hasImage(s)) {
			for (int i = images.size() - 1; i >= 0; i--) {
				Sprite2 entry = (Sprite2) images.elementAt(i);
				if (entry.name.equals(s))
					return entry.icon;
			}
			Debug.log((new StringBuffer()).append("getNpcImage wrong:")
					.append(s).toString());
			return null;
		}
		Sprite2 entry1 = new Sprite2();
		entry1.name = s;
		entry1.icon = AssetLoader.loadImage(entry1.icon, s);
		addImage(entry1);
		return entry1.icon;
	}

	public static boolean hasImage(String s) {
		for (int i = images.size() - 1; i >= 0; i--) {
			if (((Sprite2) images.elementAt(i)).name.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Undoes saveMode by putting back both stored modes. Calling it without an earlier saveMode
	 * restores whatever the stored fields last held.
	 */
	public void restoreMode() {
		controlMode = savedControlMode;
		moveMode = savedMoveMode;
	}

	/**
	 * Stores both modes and zeroes them, so input and camera following stop while a touch, box or
	 * dialog script runs.
	 */
	public static void saveMode() {
		savedControlMode = controlMode;
		controlMode = 0;
		savedMoveMode = moveMode;
		moveMode = 0;
	}

	public static void setSavedMode(int i) {
		controlMode = i;
	}

	public static void setMoveMode(int i) {
		moveMode = i;
	}

	/**
	 * Sets the camera mode. With flag true it also keeps the calling script pending: it is marked
	 * unfinished here, and updateMovement marks it finished once the camera reaches its goal.
	 */
	public static void setControlScript(boolean flag, int i, ScriptContext script) {
		setMoveMode(i);
		if (flag) {
			pendingScript = script;
			pendingScript.setFinished(false);
		} else {
			pendingScript = null;
		}
	}

	public static void addNpc(Actor2 actor2) {
		npcs.addElement(actor2);
		refreshSprites();
	}

	/**
	 * Removes every NPC whose level equals the id. sprites is not rebuilt here; callers such as
	 * delNpc call refreshSprites afterwards.
	 */
	public static void removeNpc(int i) {
		for (int j = npcs.size() - 1; j >= 0; j--)
			if (((Actor2) npcs.elementAt(j)).getLevel() == i)
				npcs.removeElementAt(j);
	}

	/**
	 * NPC lookup by level, searched from the newest entry, so a duplicate id returns the one added
	 * last. Returns null when none matches.
	 */
	public static Actor2 findNpc(int i) {
		for (int j = npcs.size() - 1; j >= 0; j--) {
			Actor2 actor2 = (Actor2) npcs.elementAt(j);
			if (actor2.getLevel() == i)
				return actor2;
		}
		return null;
	}

	public static void addBox(Box box) {
		boxes.addElement(box);
		refreshSprites();
	}

	/**
	 * Removes the newest box with this id, then rebuilds sprites so the box stops drawing.
	 */
	public static void removeBox(int i) {
		for (int j = boxes.size() - 1; j >= 0; j--)
			if (((Box) boxes.elementAt(j)).getId() == i) {
				boxes.removeElementAt(j);
				break;
			}
		refreshSprites();
	}

	public static Box findBox(int i) {
		for (int j = boxes.size() - 1; j >= 0; j--) {
			Box box = (Box) boxes.elementAt(j);
			if (box.getId() == i)
				return box;
		}
		return null;
	}

	public static void addEnemy(EnemyNpc enemynpc) {
		enemies.addElement(enemynpc);
		refreshSprites();
	}

	/**
	 * Appends a decoration to whichever list is passed in, such as arrows or targets.
	 */
	public static void addBullet(Decoration decoration, Vector vector) {
		vector.addElement(decoration);
	}

	public static void addTempEffect(ShieldEffect effect) {
		effects.addElement(effect);
	}

	public static void setPlayer(Fighter fighter) {
		player = fighter;
	}

	/**
	 * Places an actor on a tile and makes that tile its home, so it has no pending movement. A
	 * null actor means the player. Tile (3,4) becomes pixel (84,120), the centre-bottom of the
	 * tile.
	 */
	public static void placeNpc(Actor2 actor2, int i, int j) {
		if (actor2 == null) {
			if (player != null) {
				player.setTile(i, j);
				player.setHomePos(i, j);
				player.setPosition(i * 24 + 12, (j + 1) * 24);
			}
		} else {
			actor2.setTile(i, j);
			actor2.setHomePos(i, j);
			actor2.setPosition(i * 24 + 12, (j + 1) * 24);
		}
	}

	public static int playerX() {
		return player.getTileX();
	}

	public static int playerY() {
		return player.getTileY();
	}

	/**
	 * Rebuilds the combined draw list. Each group is copied at an offset equal to the sizes of the
	 * groups before it: with 2 NPCs, 1 box and 3 enemies, enemies fill slots 3 to 5 and fixed
	 * sprites start at slot 6. The leading offset i is always zero.
	 */
	public static void refreshSprites() {
		int i = 0;
		int j = npcs.size();
		int k = boxes.size();
		int l = enemies.size();
		int i1 = fixedSprites.size();
		int j1 = 0;
		int k1 = 0;
		if (soldiers != null)
			j1 = soldiers.length;
		if (tanks != null)
			k1 = tanks.length;
		sprites = new Sprite[i + j + k + l + i1 + j1 + k1];
		for (int l1 = 0; l1 < j; l1++)
			sprites[l1 + i] = (Sprite) npcs.elementAt(l1);

		for (int i2 = 0; i2 < k; i2++)
			sprites[i2 + i + j] = (Sprite) boxes.elementAt(i2);

		for (int j2 = 0; j2 < l; j2++)
			sprites[j2 + i + j + k] = (Sprite) enemies.elementAt(j2);

		for (int k2 = 0; k2 < i1; k2++)
			sprites[k2 + i + j + k + l] = (Sprite) fixedSprites.elementAt(k2);

		for (int l2 = 0; l2 < j1; l2++)
			sprites[l2 + i + j + k + l + i1] = soldiers[l2];

		for (int i3 = 0; i3 < k1; i3++)
			sprites[i3 + i + j + k + l + i1 + j1] = tanks[i3];
	}

	/**
	 * Same placement as placeNpc, but the NPC is found by level id.
	 */
	public static void placeNpcById(int i, int j, int k) {
		Actor2 actor2 = findNpc(i);
		actor2.setTile(j, k);
		actor2.setHomePos(j, k);
		actor2.setPosition(j * 24 + 12, (k + 1) * 24);
	}

	/**
	 * Releases the previous layer and clears the shared active reference before building the new
	 * one, so the old layer cannot keep drawing. The view is sized to the screen, sprites are
	 * rebuilt, and the encounter step count restarts for the new map.
	 */
	public void loadMap(String s) {
		System.out.println((new StringBuffer()).append("initBGX :").append(s)
				.toString());
		if (mapView != null) {
			mapView.release();
			ResourcePaths.active = null;
			mapView = null;
		}
		mapView = AssetLoader.createLayer(s, this, this);
		mapView.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
		refreshSprites();
		autoCounter = 0;
	}

	/**
	 * The map layer paints first and calls back paint(g, i, j, k, layer) for its sprites. The
	 * held-back sprite is then drawn over it, and shake is restored so the question, banner, trail
	 * and corner sprite don't shake.
	 */
	public void paint(Graphics g) {
		GameCanvas.applyShake(g);
		if (mapView != null)
			mapView.paint(g);
		if (pendingSprite != null) {
			pendingSprite.draw(g, pendingSprite.getX()
					- mapView.getViewX(),
					pendingSprite.getY()
							- mapView.getViewY());
			pendingSprite = null;
		}
		GameCanvas.restoreShake(g);
		if (hasPendingMove)
			askTow(g);
		if (mapNameTimer > 0) {
			// With a margin of 20 on a 240-pixel screen, the banner panel is 200 pixels wide;
			// mapNameTimer counts down one per frame until the banner disappears.
			int margin = 20;
			if (GameScreen.dialogFrameImage == null)
				GameScreen.dialogFrameImage = AssetLoader.loadImage(
						GameScreen.dialogFrameImage, "/ui/cueFrame.png");
			GameScreen.drawFramedPanel(g, GameScreen.dialogFrameImage, margin, 5, GameCanvas.screenWidth - (margin << 1),
					Fonts.smallFont.getHeight() + 6, true, GameScreen.colorDialogTint);
			g.setColor(0xffff00);
			g.drawString(mapNameText, GameCanvas.screenWidth / 2, 10,
					Graphics.TOP | Graphics.HCENTER);
			mapNameTimer--;
		}
		// Trail sprites are drawn only while the trigger map is showing. A sprite is dropped when
		// it leaves the screen or its animation finishes; otherwise it advances one frame, and
		// walking backward keeps removals from skipping entries.
		if (triggerMap != null && mapView.name.equals(triggerMap)) {
			for (int i = spawnedSprites.size() - 1; i >= 0; i--) {
				AnimatedSprite trail = (AnimatedSprite) spawnedSprites.elementAt(i);
				if (isOffScreen(trail.getX(), trail.getY()))
					spawnedSprites.removeElementAt(i);
				else {
					trail.paint(g, trail.getX()
							- mapView.getViewX(), trail.getY()
							- mapView.getViewY());
					if (trail.isFinished())
						spawnedSprites.removeElementAt(i);
					else
						trail.nextFrame();
				}
			}

			if (spawnedSprites.size() == 0)
				;
		}
		// Loaded once on first paint, then drawn at the bottom-left corner and advanced every
		// frame.
		if (mapSprite == null)
			mapSprite = AssetLoader.loadCachedSprite("/role/mainMapKsp.sprite",
					"/role/mainMapKsp.png");
		mapSprite.paint(g, 2, GameCanvas.screenHeight);
		mapSprite.nextFrame();
	}

	/**
	 * markerTimer++ > 2 first holds on the fourth call (values 0, 1 and 2 fail), so the two-option
	 * choice appears a few frames after the tank is found. needsUpdate is cleared while the choice
	 * is shown, and onTowAnswer sets it again.
	 */
	private void askTow(Graphics g) {
		if (showMoveMarker && markerTimer++ > 2) {
			BeginMidlet.getInstance().showChoice("\u7275\u5F15,\u4E0D\u7275\u5F15",
					true, 0);
			needsUpdate = false;
			showMoveMarker = false;
			markerTimer = 0;
		}
	}

	/**
	 * Only arrows inside the view are advanced and drawn, so off-screen arrows keep their
	 * animation state until they come back into view.
	 */
	public void drawArrows(Graphics g) {
		for (int i = arrows.size() - 1; i >= 0; i--) {
			Decoration decoration = (Decoration) arrows.elementAt(i);
			if (!isOutsideView(decoration.getX(), decoration.getY(), decoration
					.getSprite().getWidth(), decoration.getSprite().getHeight())) {
				decoration.update();
				decoration.draw(g, decoration.getX()
						- mapView.getViewX(), decoration.getY()
						- mapView.getViewY());
			}
		}
	}

	public void drawTargets(Graphics g) {
		for (int i = targets.size() - 1; i >= 0; i--) {
			Decoration decoration = (Decoration) targets.elementAt(i);
			if (!isOffScreen(decoration.getX(), decoration.getY())) {
				decoration.update();
				decoration.draw(g, decoration.getX()
						- mapView.getViewX(), decoration.getY()
						- mapView.getViewY());
			}
		}
	}

	/**
	 * Each shield effect follows its owner to the owner's current position before drawing, and
	 * effects whose owner is hidden are skipped without advancing.
	 */
	public void drawEffects(Graphics g) {
		if (effects == null)
			return;
		for (int i = effects.size() - 1; i >= 0; i--) {
			ShieldEffect effect = (ShieldEffect) effects.elementAt(i);
			if (effect.getOwner().visible) {
				effect.setPosition(effect.getOwner().getX(), effect.getOwner().getY());
				effect.draw(g, effect.getX()
						- mapView.getViewX(), effect.getY()
						- mapView.getViewY());
				effect.update();
			}
		}
	}

	/**
	 * Flyers keep screen coordinates: they draw at getX and getY directly and move by their
	 * velocity each call. The view offset is added back only for the off-screen test, which works
	 * in map coordinates.
	 */
	public static void drawFlyers(Graphics g) {
		if (flyers == null)
			return;
		for (int i = flyers.size() - 1; i >= 0; i--) {
			Flyer flyer = (Flyer) flyers.elementAt(i);
			flyer.draw(g, flyer.getX(), flyer.getY());
			flyer.update();
			flyer.setPosition(flyer.getX() + flyer.getVelocityX(), flyer.getY()
					+ flyer.getVelocityY());
			if (isOffScreen(flyer.getX() + mapView.getViewX(), flyer.getY() + mapView.getViewY()))
				flyers.removeElementAt(i);
		}
	}

	/**
	 * Takes map coordinates. Points up to 24 pixels past the right edge and 48 past the bottom
	 * still count as on screen, while the left and top have no margin. With the view at (100,0) on
	 * a 240-wide screen, x = 360 is on screen and x = 365 is off.
	 */
	public static boolean isOffScreen(int i, int j) {
		return i < mapView.getViewX()
				|| i > mapView.getViewX() + GameCanvas.screenWidth + 24
				|| j < mapView.getViewY()
				|| j > mapView.getViewY() + GameCanvas.screenHeight + 48;
	}

	/**
	 * Treats (i, j) as the bottom centre of a k by l sprite. The sprite is outside when its right
	 * half ends left of the view, its left half starts beyond the right margin, its bottom is
	 * above the view, or its top is below the bottom margin.
	 */
	public boolean isOutsideView(int i, int j, int k, int l) {
		return i + k / 2 < mapView.getViewX()
				|| i - k / 2 > mapView.getViewX() + GameCanvas.screenWidth + 24
				|| j < mapView.getViewY()
				|| j - l > mapView.getViewY() + GameCanvas.screenHeight + 24;
	}

	/**
	 * Order matters: followers and deployed actors move before the camera and layer update, and
	 * any pending team link snaps followers onto their predecessors' tiles before linkTeam builds
	 * new queues.
	 */
	public void tick() {
		if (!stopOnTeam)
			updateTeamFollow();
		updateMovement();
		updateDeployed();
		if (pendingTeamLink) {
			linkTeamPos();
			linkTeam();
			pendingTeamLink = false;
		}
		if (mapView != null)
			mapView.update();
		// triggerActive follows the player's tile, inclusive at both corners, whichever corner is
		// larger.
		if (triggerMap != null && mapView.name.equals(triggerMap)) {
			int i = playerX();
			int j = playerY();
			if (i <= Math.max(startX, endX) && i >= Math.min(startX, endX)
					&& j <= Math.max(startY, endY)
					&& j >= Math.min(startY, endY))
				triggerActive = true;
			else
				triggerActive = false;
		}
		if (triggerActive)
			spawnMoveTrail();
		if (addThreeActive)
			addFlyer(addThreeSprite);
	}

	/**
	 * A trail sprite is spawned on every spawnInterval-th tick at a random tile inside the trigger
	 * rectangle, anchored like actors at the tile's bottom centre. spawnTimer is a byte and resets
	 * after passing 100; with an interval of 2 it returns to 0 at 102, so it never overflows.
	 */
	private void spawnMoveTrail() {
		if ((++spawnTimer) % spawnInterval == 0) {
			int i;
			if (startX <= endX)
				i = DataReader.randomInt(startX, endX);
			else
				i = DataReader.randomInt(endX, startX);
			int j;
			if (startY <= endY)
				j = DataReader.randomInt(startY, endY);
			else
				j = DataReader.randomInt(endY, startY);
			AnimatedSprite trail = new AnimatedSprite(bzSprite);
			trail.setTile((short) i, (short) j);
			trail.setPosition(i * 24 + 12, (j + 1) * 24);
			trail.setAction(0);
			spawnedSprites.addElement(trail);
			if (spawnTimer > 100)
				spawnTimer = 0;
		}
	}

	/**
	 * Advances the camera one step for the current moveMode and marks the waiting script finished
	 * when the camera has arrived.
	 */
	public void updateMovement() {
		if (moveMode == 1) {
			if (player == null)
				return;
			int i = 0;
			int j = 0;
			// followPlayer picks the soldier or tank at teamOrder row selectedIndex; otherwise
			// selectedIndex indexes soldiers directly, as set by setViewToSoldier.
			if (followPlayer) {
				int k = teamOrder[selectedIndex][0];
				int l = teamOrder[selectedIndex][1];
				if (k == 0) {
					i = tanks[l].getX();
					j = tanks[l].getY();
				} else if (k == 1) {
					i = soldiers[l].getX();
					j = soldiers[l].getY();
				}
			} else {
				i = soldiers[selectedIndex].getX();
				j = soldiers[selectedIndex].getY();
			}
			// If the target already lies within about 24 pixels of the screen centre, the camera
			// does not scroll at all and any waiting script is released at once.
			if (mapView != null
					&& i > mapView.getViewX() + GameCanvas.screenWidth
							/ 2 + 12 - 24
					&& i < mapView.getViewX() + GameCanvas.screenWidth
							/ 2 + 12 + 24
					&& j > mapView.getViewY() + GameCanvas.screenHeight
							/ 2 - 24 - 12
					&& j < mapView.getViewY() + GameCanvas.screenHeight
							/ 2 + 24 + 12) {
				if (pendingScript != null) {
					pendingScript.setFinished(true);
					pendingScript = null;
				}
				return;
			}
			// clampCamera scrolls one step. Arrival is checked against the clamped goal, so a
			// target near the map edge still counts as reached once the view hits the edge.
			int ai[] = clampCamera(i
					- GameCanvas.screenWidth / 2, j
					- GameCanvas.screenHeight / 2);
			int l1 = ai[0];
			int j2 = ai[1];
			int i3 = Math.max(l1, 0);
			int l3 = Math.max(j2, 0);
			if (mapView.getViewX() == i3
					&& mapView.getViewY() == l3 && pendingScript != null) {
				pendingScript.setFinished(true);
				pendingScript = null;
			}
		} else if (moveMode == 2) {
			if (targetNpc == null)
				return;
			int ai1[] = clampCamera(targetNpc.getX()
					- GameCanvas.screenWidth / 2, targetNpc
					.getY()
					- GameCanvas.screenHeight / 2);
			int k1 = ai1[0];
			int i2 = ai1[1];
			// The script is released when the view equals the clamped centre of the NPC. A
			// throwaway target is then dropped, so moveMode 2 stops tracking it.
			if (mapView.getViewX() == k1
					&& mapView.getViewY() == i2) {
				if (pendingScript != null) {
					pendingScript.setFinished(true);
					pendingScript = null;
				}
				if (keepTarget)
					targetNpc = null;
			}
		} else if (moveMode == 3) {
			// Path stops are tile coordinates of the view's top-left, turned into pixels here.
			// When the buffer is empty, both counters reset to zero, the mode returns to 0 and
			// scripts waiting on the camera may continue.
			int ai2[] = peekPath();
			if (ai2 != null) {
				int j1 = ai2[0] * 24;
				int k2 = ai2[1] * 24;
				clampCamera(j1, k2);
				if (reachedTarget(j1, k2, ai2))
					popPath();
			} else {
				setMoveMode(0);
				pathRead = 0;
				pathWrite = 0;
				ScriptContext.waitCamera = false;
			}
		}
	}

	/**
	 * Arrival test for path stops. It passes when both axes match, or when one axis matches and
	 * the other cannot move any further because the stop lies past the map's far edge or before
	 * zero. This keeps moveMode 3 from waiting forever on a point clampCamera cannot reach.
	 */
	private boolean reachedTarget(int i, int j, int ai[]) {
		if (mapView.getViewX() == i) {
			if (mapView.getViewY() == j
					|| ai[1] + mapView.getViewHeight() / 24 >=
					mapView.getRows()
					|| ai[0] < 0)
				return true;
		} else if (mapView.getViewY() == j
				&& (ai[0]
						+ mapView.getViewWidth() / 24 >= mapView
						.getCols() || ai[1] < 0))
			return true;
		return false;
	}

	/**
	 * Clamps the goal into [0, map size - screen size] on each axis and scrolls at most
	 * cameraSpeed/1000 pixels toward it. On a 40-column map (960 px) with a 240-pixel screen the
	 * largest x is 720: a goal of 800 becomes 720, and from 700 the view moves 12, then 8.
	 */
	private int[] clampCamera(int i, int j) {
		int ai[] = new int[2];
		int k = Math.min(i, mapView.getCols() * 24 - GameCanvas.screenWidth);
		int l = Math.min(j, mapView.getRows() * 24 - GameCanvas.screenHeight);
		int i1 = Math.max(k, 0);
		int j1 = Math.max(l, 0);
		if (mapView.getViewY() < j1)
			mapView.scroll(0, Math.min(cameraSpeedY / 1000, j1
					- mapView.getViewY()));
		else if (mapView.getViewY() > j1)
			mapView.scroll(0, Math.max(-cameraSpeedY / 1000, j1
					- mapView.getViewY()));
		if (mapView.getViewX() < i1)
			mapView.scroll(Math.min(cameraSpeedX / 1000, i1
					- mapView.getViewX()), 0);
		else if (mapView.getViewX() > i1)
			mapView.scroll(Math.max(-cameraSpeedX / 1000, i1
					- mapView.getViewX()), 0);
		ai[0] = i1;
		ai[1] = j1;
		return ai;
	}

	/**
	 * If the tile to the left is open, it becomes the target and controlMode 2 animates the step.
	 * If it is blocked by terrain but not by an NPC or box, the player slides down or up when both
	 * the tile under the target and the tile under the player are open. moveDown's first branch
	 * then succeeds, so the calls do not bounce back. Otherwise the player only turns.
	 */
	public void moveLeft() {
		int i = player.getTileX() - 1;
		int j = player.getTileY();
		if (canMoveTo(i, j)) {
			player.setHomePos(i, j);
			player.setFrame(5);
			setSavedMode(2);
		} else if (isFreeOfNpc(i, j) && isFreeOfBox(i, j)) {
			if (canMoveTo(i, j + 1) && canMoveTo(i + 1, j + 1))
				moveDown();
			else if (canMoveTo(i, j - 1) && canMoveTo(i + 1, j - 1))
				moveUp();
			else {
				player.setFrame(5);
				stopPlayer();
				if (autoRoute == 2)
					autoWalk();
			}
		} else {
			player.setFrame(5);
			stopPlayer();
			if (autoRoute == 2)
				autoWalk();
		}
	}

	/**
	 * Mirror of moveLeft: it checks the tile to the right, and a slide needs the tiles below or
	 * above both the target and the player's own column (i - 1) to be open. Frame 7 faces right.
	 */
	public void moveRight() {
		int i = player.getTileX() + 1;
		int j = player.getTileY();
		if (canMoveTo(i, j)) {
			player.setHomePos(i, j);
			player.setFrame(7);
			setSavedMode(2);
		} else if (isFreeOfNpc(i, j) && isFreeOfBox(i, j)) {
			if (canMoveTo(i, j + 1) && canMoveTo(i - 1, j + 1))
				moveDown();
			else if (canMoveTo(i, j - 1) && canMoveTo(i - 1, j - 1))
				moveUp();
			else {
				player.setFrame(7);
				stopPlayer();
				if (autoRoute == 2)
					autoWalk();
			}
		} else {
			player.setFrame(7);
			stopPlayer();
			if (autoRoute == 2)
				autoWalk();
		}
	}

	/**
	 * Vertical version: when the tile above is blocked only by terrain, it tries sliding left or
	 * right if both the side tile and the side tile of the player's own row are open. Frame 6
	 * faces up.
	 */
	public void moveUp() {
		int i = player.getTileX();
		int j = player.getTileY() - 1;
		if (canMoveTo(i, j)) {
			player.setHomePos(i, j);
			player.setFrame(6);
			setSavedMode(2);
		} else if (isFreeOfNpc(i, j) && isFreeOfBox(i, j)) {
			if (canMoveTo(i - 1, j) && canMoveTo(i - 1, j + 1))
				moveLeft();
			else if (canMoveTo(i + 1, j) && canMoveTo(i + 1, j + 1))
				moveRight();
			else {
				player.setFrame(6);
				stopPlayer();
				if (autoRoute == 2)
					autoWalk();
			}
		} else {
			player.setFrame(6);
			stopPlayer();
			if (autoRoute == 2)
				autoWalk();
		}
	}

	/**
	 * Checks the tile below, with the same sliding rule as moveUp using the row above (j - 1),
	 * which is the player's own row. Frame 4 faces down.
	 */
	public void moveDown() {
		int i = player.getTileX();
		int j = player.getTileY() + 1;
		if (canMoveTo(i, j)) {
			player.setHomePos(i, j);
			player.setFrame(4);
			setSavedMode(2);
		} else if (isFreeOfNpc(i, j) && isFreeOfBox(i, j)) {
			if (canMoveTo(i - 1, j) && canMoveTo(i - 1, j - 1))
				moveLeft();
			else if (canMoveTo(i + 1, j) && canMoveTo(i + 1, j - 1))
				moveRight();
			else {
				player.setFrame(4);
				stopPlayer();
				if (autoRoute == 2)
					autoWalk();
			}
		} else {
			player.setFrame(4);
			stopPlayer();
			if (autoRoute == 2)
				autoWalk();
		}
	}

	public void stopPlayer() {
		player.faceDefault();
	}

	/**
	 * Out-of-map tiles are never enterable. A player whose groupId is 1 passes terrain, boxes and
	 * NPCs; anyone else needs walkable terrain and no box or unlocked NPC on the tile.
	 */
	public static boolean canMoveTo(int i, int j) {
		if (i < 0 || i >= mapView.getCols()
				|| j < 0 || j >= mapView.getRows())
			return false;
		if (player.groupId == 1)
			return true;
		if (!isWalkable(i, j))
			return false;
		if (!isFreeOfBox(i, j))
			return false;
		if (!isFreeOfNpc(i, j))
			return false;
		else
			return true;
	}

	/**
	 * Locked NPCs are ignored. An NPC blocks its own tile and the rectangle from its tile to its
	 * tile plus origin, inclusive in either direction: tileXShort 5 with originX -2 covers columns
	 * 3 to 5.
	 */
	public static boolean isFreeOfNpc(int newX, int newY) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			Actor2 actor2 = (Actor2) npcs.elementAt(i);
			if (actor2.locked)
				continue;
			if (actor2.getTileX() == newX && actor2.getTileY() == newY)
				return false;
			if (newX <= Math.max(actor2.tileXShort, actor2.tileXShort + actor2.originX)
					&& newX >= Math.min(actor2.tileXShort, actor2.tileXShort + actor2.originX)
					&& newY <= Math.max(actor2.tileYShort, actor2.tileYShort + actor2.originY)
					&& newY >= Math.min(actor2.tileYShort, actor2.tileYShort + actor2.originY))
				return false;
		}
		return true;
	}

	public static boolean isFreeOfBox(int tileX, int tileY) {
		for (int i = boxes.size() - 1; i >= 0; i--) {
			Box box = (Box) boxes.elementAt(i);
			if (box.getTileX() == tileX && box.getTileY() == tileY) {
				System.out.println((new StringBuffer())
						.append("return false box  id=").append(box.getId())
						.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Every layer's tile at this spot must be passable, have a pass type canPass accepts, and be
	 * accepted by any script tile tag there. When AssetLoader.checkBlock is set, a positive block
	 * level also blocks. Empty layer cells are skipped.
	 */
	public static boolean isWalkable(int i, int j) {
		if (i < 0 || i >= mapView.getCols()
				|| j < 0 || j >= mapView.getRows())
			return false;
		int k = mapView.getLayerCount();
		for (int l = 0; l < k; l++) {
			Tile tile = mapView.getTile(l, i, j);
			if (tile != null) {
				int type = tile.getPassType();
				if (!tile.isPassable()
						|| !canPass(type, (byte) 0)
						|| !canPassTile(i, j, (byte) 0))
					return false;
				if (AssetLoader.checkBlock && tile.getBlockLevel() > 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Pass type 0 is open to everyone. Otherwise each team row is checked in order. A tank in
	 * state 1, or a soldier in state 1, blocks anything but type 3. A tank otherwise needs type 2
	 * and returns true at once when it is the leader. A soldier walking (mode 0) needs type 1, and
	 * in the boarding check (mode 1) type 1 refuses. With no team every type passes. For example,
	 * type 2 with team [tank, soldier] passes at row 0, while type 1 for a lone soldier passes in
	 * mode 0 and fails in mode 1.
	 */
	private static boolean canPass(int i, byte byte0) {
		if (i == 0)
			return true;
		if (teamOrder != null) {
			for (int j = 0; j < teamOrder.length; j++) {
				switch (teamOrder[j][0]) {
				case 0:
					if (tanks[teamOrder[j][1]].state == 1 && i != 3)
						return false;
					if (i != 2) {
						showMessage("\u8BF7\u65AD\u5F00\u7275\u5F15\u6216\u4E0B\u5766\u514B\u624D\u80FD\u901A\u884C",
								50);
						return false;
					}
					if (i == 2 && j == 0)
						return true;
					break;

				case 1:
					if (soldiers[teamOrder[j][1]].state == 1 && i != 3)
						return false;
					if (i != 1 && byte0 == 0) {
						showMessage("\u8BF7\u7B2C\u4E00\u4E3B\u89D2\u4E58\u5750\u5766\u514B\u624D\u80FD\u901A\u884C",
								50);
						return false;
					}
					if (i == 1 && byte0 == 1) {
						showMessage(
								"\u6B64\u5904\u4E0D\u53EF\u4E58\u964D\u6218\u8F66",
								50);
						return false;
					}
					break;

				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Resets the MessageBox typing animation to the given delay and left alignment before showing
	 * the text.
	 */
	public static void showMessage(String text, int n) {
		MessageBox.animDelay = n;
		MessageBox.animTicks = 0;
		MessageBox.typing = true;
		MessageBox.alignMode = 0;
		BeginMidlet.getInstance().showMessage(text);
	}

	/**
	 * Tags are byte[4] rows {id, x, y, passType} built by the addMapTileTag command. The first tag
	 * on the tile decides, and a tile without a tag passes.
	 */
	private static boolean canPassTile(int i, int j, byte byte0) {
		for (int k = 0; k < mapTileTags.size(); k++) {
			byte abyte0[] = (byte[]) mapTileTags.elementAt(k);
			if (abyte0[1] == i && abyte0[2] == j)
				return canPass(abyte0[3], byte0);
		}
		return true;
	}

	/**
	 * Boarding check: for every soldier row, each layer tile under that soldier must pass canPass
	 * in mode 1 and any tag there must agree. A lookup that throws, for example off the map,
	 * counts as passing.
	 */
	private static boolean checkAllPass() {
		for (int i = 0; teamOrder != null && i < teamOrder.length; i++) {
			switch (teamOrder[i][0]) {
			case 1:
				int j = soldiers[teamOrder[i][1]].getTileX();
				int k = soldiers[teamOrder[i][1]].getTileY();
				int l = mapView.getLayerCount();
				for (int i1 = 0; i1 < l; i1++) {
					Tile tile;
					try {
						tile = mapView.getTile(i1, j, k);
					} catch (Exception exception) {
						return true;
					}
					if (tile != null
							&& (!canPass(tile.getPassType(), (byte) 1) || !canPassTile(j,
									k, (byte) 1)))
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
	 * Swaps the soldier to the shared dead sprite, keeping the facing: the direction is read
	 * before the swap and applied again afterward, since the new sprite starts with its own
	 * action.
	 */
	public static void showSoldierDead(int i) {
		int j = soldiers[i].getDirection();
		soldiers[i].sprite.setAction(j);
		AnimatedSprite dead = soldiers[i].getIcon();
		if (dead == null) {
			soldiers[i].setIcon(AssetLoader.loadCachedSprite(
					"/role/actorDead.sprite",
					"/role/actorDead.png"));
			dead = soldiers[i].getIcon();
		}
		soldiers[i].setSprite(dead);
		soldiers[i].sprite.setAction(j);
	}

	/**
	 * A player whose groupId is not 0 is put back to 0 and given the walking sprite, keeping the
	 * direction it faced.
	 */
	public void toLand() {
		if (player.groupId != 0) {
			player.groupId = 0;
			int i = player.getDirection();
			Image image = loadNpcImage("/role/actor1.png");
			player.setSprite(AssetLoader.createSprite(
					"/role/actor1.sprite", image));
			player.sprite.setAction(i);
		}
	}

	/**
	 * Held direction keys win, in the order left, right, up, down, and move one tile per call. The
	 * other keys act only on the frame they are pressed. With no key, a player standing at its
	 * target is turned to its default facing.
	 */
	public void handleInput() {
		if (player == null)
			return;
		if (KeyInput.isHeld(32800))
			moveLeft();
		else if (KeyInput.isHeld(65664))
			moveRight();
		else if (KeyInput.isHeld(8200))
			moveUp();
		else if (KeyInput.isHeld(16896))
			moveDown();
		else if (KeyInput.isPressed(2048))
			;
		else if (KeyInput.isPressed(1024)) {
			// Toggling applies only when SmsNoteMenu.shield is 1. Turning shieldEnabled off
			// rebuilds the shield effects, which paintMapLayers draws and which stop
			// checkLevelAlarm from starting battles.
			if (SmsNoteMenu.shield == 1) {
				shieldEnabled = !shieldEnabled;
				if (!shieldEnabled)
					refreshShield();
			}
		} else if (KeyInput.isPressed(4096))
			;
		else if (KeyInput.isPressed(0x40000))
			listener.handleEvent(1701, 0, 0, null);
		else if (KeyInput.isPressed(0x80000))
			;
		else if (KeyInput.isPressed(256)) {
			listener.handleEvent(1701, 7, 0, null);
			BeginMidlet.mapScene.showLoading = false;
		} else if (KeyInput.isPressed(4)) {
			// shieldOn flips between putting every carried soldier out of their tanks (deployAll)
			// and boarding every soldier onto a free tank on the same spot (refreshTeamOrder).
			shieldOn = !shieldOn;
			if (shieldOn)
				deployAll();
			else
				refreshTeamOrder();
		} else if (atTarget(player))
			stopPlayer();
	}

	/**
	 * The image and sprite are loaded once. The effect list is replaced by one ShieldEffect per
	 * team row, each owning its own copy of the shared sprite. The shared sprite advances one
	 * frame between copies.
	 */
	public static void refreshShield() {
		try {
			if (shieldImage == null)
				shieldImage = Image
						.createImage("/role/shield.png");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		if (shieldSprite == null)
			shieldSprite = AssetLoader.createSprite(
					"/role/shield.sprite", shieldImage);
		if (effects != null)
			effects.removeAllElements();
		effects = new Vector();
		for (int i = 0; i < teamOrder.length; i++)
			switch (teamOrder[i][0]) {
			case 0:
				tempEffect = new ShieldEffect();
				tempEffect.setOwner(tanks[teamOrder[i][1]]);
				tempEffect.setSprite(new AnimatedSprite(shieldSprite));
				tempEffect.setPosition(tanks[teamOrder[i][1]].getX(),
						tanks[teamOrder[i][1]].getY());
				tempEffect.setFrame(0);
				addTempEffect(tempEffect);
				shieldSprite.nextFrame();
				break;

			case 1:
				tempEffect = new ShieldEffect();
				tempEffect.setOwner(soldiers[teamOrder[i][1]]);
				tempEffect.setSprite(new AnimatedSprite(shieldSprite));
				tempEffect.setPosition(soldiers[teamOrder[i][1]].getX(),
						soldiers[teamOrder[i][1]].getY());
				tempEffect.setFrame(0);
				addTempEffect(tempEffect);
				shieldSprite.nextFrame();
				break;

			default:
				break;
			}
	}

	/**
	 * Called every tick while addThree is active. Once the counter passes the current interval, a
	 * new interval is drawn and one to three flyers spawn. Each moves 5 to 15 pixels per update
	 * sideways (frame 1 rightward, frame 0 leftward) and always upward. It starts on the bottom
	 * edge, or at a random height when within 10 pixels of a side.
	 */
	public static void addFlyer(AnimatedSprite animation) {
		flyCounter++;
		if (flyCounter > flyInterval) {
			flyInterval = DataReader.randomInt(flyIntervalMin, flyIntervalMax);
			flyCounter = 0;
			if (flyers == null)
				flyers = new Vector();
			int i = DataReader.randomInt(1, 3);
			for (int j = 0; j < i; j++) {
				AnimatedSprite copy = AssetLoader.cloneSprite(animation);
				Flyer flyer = new Flyer();
				flyer.setSprite(copy);
				short word0 = (short) DataReader.randomInt(5, 15);
				short word1 = (short) DataReader.randomInt(5, 15);
				if (DataReader.randomInt(0, 1) > 0) {
					flyer.setVelocityX(word0);
					flyer.setFrame(1);
				} else {
					flyer.setVelocityX((short) (0 - word0));
					flyer.setFrame(0);
				}
				flyer.setVelocityY((short) (0 - word1));
				int k = DataReader.randomInt(0, GameCanvas.screenWidth);
				int l;
				if (k > 10 && k < GameCanvas.screenWidth - 10)
					l = GameCanvas.screenHeight;
				else
					l = DataReader.randomInt(0, GameCanvas.screenHeight);
				flyer.setPosition(k, l);
				flyers.addElement(flyer);
			}
		}
	}

	public void upDateShield() {
		if (SmsNoteMenu.shield == 1)
			refreshShield();
	}

	/**
	 * Every tank row that is alive and carries a living soldier is replaced by that soldier, who
	 * steps out on the tank's spot. The shield effects are then rebuilt if they are showing.
	 */
	public static void deployAll() {
		if (tanks != null) {
			for (int i = 0; i < teamOrder.length; i++)
				if (teamOrder[i][0] == 0 && tanks[teamOrder[i][1]] != null
						&& !tanks[teamOrder[i][1]].dead2) {
					int j = tanks[teamOrder[i][1]].getTargetIndex();
					if (j != -1 && MapScene.soldiers[j] != null
							&& !MapScene.soldiers[j].dead3)
						assignSoldier(teamOrder[i][1], j, i);
				}
		}
		if (SmsNoteMenu.shield == 1 && !shieldEnabled)
			refreshShield();
	}

	/**
	 * Like deployAll, but only for the team row at position i, and only when that row is a tank.
	 */
	public static void deployTank(int i) {
		int j = i;
		if (tanks != null) {
			if (j >= teamOrder.length || teamOrder[j][0] != 0)
				return;
			if (tanks[teamOrder[j][1]] != null) {
				int l = tanks[teamOrder[j][1]].getTargetIndex();
				if (l != -1 && MapScene.soldiers[l] != null
						&& !MapScene.soldiers[l].dead3)
					assignSoldier(teamOrder[j][1], l, j);
			}
		}
		if (SmsNoteMenu.shield == 1 && !shieldEnabled)
			refreshShield();
	}

	/**
	 * Drops every tank row that carries no soldier. Such a tank is unlinked and parked on its
	 * target tile. The scan runs from the end so that removing a row does not shift rows not yet
	 * visited: [soldier, empty tank, carrying tank] becomes [soldier, carrying tank].
	 */
	public static void detachTeam() {
		if (MapScene.teamOrder == null)
			return;
		for (int i = MapScene.teamOrder.length - 1; i >= 0; i--) {
			int j = MapScene.teamOrder[i][0];
			int l = MapScene.teamOrder[i][1];
			if (j == 0 && tanks[l].getTargetIndex() == -1) {
				tanks[l].inTeam = false;
				tanks[l].linked = false;
				tanks[l].faceDefault();
				tanks[l].setPosition(tanks[l].getTargetX(), tanks[l].getTargetY());
				tanks[l].setTile(tanks[l].getTargetTileX(), tanks[l].getTargetTileY());
				int ai[][] = MapScene.teamOrder;
				MapScene.teamOrder = null;
				MapScene.teamOrder = new int[ai.length - 1][2];
				if (i == ai.length - 1)
					System.arraycopy(ai, 0, MapScene.teamOrder, 0,
							ai.length - 1);
				else {
					System.arraycopy(ai, 0, MapScene.teamOrder, 0, i);
					System.arraycopy(ai, i + 1, MapScene.teamOrder, i,
							(ai.length - 1) - i);
				}
			}
		}
		if (SmsNoteMenu.shield == 1 && !shieldEnabled)
			refreshShield();
	}

	/**
	 * Puts soldier j out of tank i and hands over the tank's route queue, target, speed and step
	 * timers, so the soldier continues the tank's current step. The tank stops where it stands,
	 * and team row k now points at the soldier. Soldier 0 becomes the player. Returns false when
	 * either index is -1.
	 */
	public static boolean assignSoldier(int i, int j, int k) {
		if (i == -1 || j == -1)
			return false;
		tanks[i].setTargetIndex(-1);
		soldiers[j].visible = true;
		soldiers[j].setPosition(tanks[i].getX(), tanks[i]
				.getY());
		soldiers[j].setTile((tanks[i].getX() - 12) / 24, tanks[i].getY()
				/ 24 - 1);
		soldiers[j].setOrder(-1);
		soldiers[j].restore(tanks[i].getEvents(), tanks[i].queueHead, tanks[i].queueTail);
		soldiers[j].setTargetPos(tanks[i].getTargetX(), tanks[i].getTargetY());
		soldiers[j].setHomePos(tanks[i].getTargetTileX(), tanks[i].getTargetTileY());
		soldiers[j].setSpeed(tanks[i].getSpeedX(), tanks[i].getSpeedY());
		soldiers[j].moveTimer = tanks[i].moveTimer;
		soldiers[j].moveStep = tanks[i].moveStep;
		soldiers[j].linked = true;
		tanks[i].linked = false;
		tanks[i].inTeam = false;
		teamOrder[k][0] = 1;
		teamOrder[k][1] = j;
		soldiers[j].tag = tanks[i].tag;
		tanks[i].setTargetPos(tanks[i].getX(), tanks[i].getY());
		tanks[i].setHomePos(tanks[i].getTileX(), tanks[i].getTileY());
		soldiers[j].setFrame(tanks[i].getDirection());
		tanks[i].faceDefault();
		if (j == 0)
			player = getActorOf(1, j);
		return true;
	}

	/**
	 * Boards each visible, living soldier row onto a free tank on the same spot, but only when
	 * checkAllPass allows boarding where every soldier stands.
	 */
	private static void refreshTeamOrder() {
		if (!checkAllPass())
			return;
		if (soldiers != null)
			for (int i = 0; i < teamOrder.length; i++)
				if (teamOrder[i][0] == 1 && soldiers[teamOrder[i][1]] != null
						&& soldiers[teamOrder[i][1]].visible
						&& !soldiers[teamOrder[i][1]].dead3)
					assignTank(teamOrder[i][1], i);

		if (SmsNoteMenu.shield == 1 && !shieldEnabled)
			refreshShield();
	}

	/**
	 * Single-row version of refreshTeamOrder, for team position i, used by the upCar command.
	 */
	public static void refreshTeamMember(int i) {
		if (!checkAllPass())
			return;
		int j = i;
		if (soldiers != null) {
			if (teamOrder[j][0] != 1)
				return;
			if (soldiers[teamOrder[j][1]] != null
					&& soldiers[teamOrder[j][1]].visible
					&& !soldiers[teamOrder[j][1]].dead3)
				assignTank(teamOrder[j][1], j);
		}
		if (SmsNoteMenu.shield == 1 && !shieldEnabled)
			refreshShield();
	}

	/**
	 * Mirror of assignSoldier: a free tank on the soldier's exact pixel takes over his queue,
	 * target, speed and step timers, joins the chain, and the soldier is hidden. The tank's tag
	 * becomes the current map, and soldier 0 boarding makes the tank the player. Returns false
	 * when no usable tank is found.
	 */
	public static boolean assignTank(int i, int j) {
		int k = findFreeTank(soldiers[i].getX(), soldiers[i]
				.getY());
		if (k == -1 || tanks[k] == null || tanks[k].dead2)
			return false;
		tanks[k].setTargetIndex(i);
		soldiers[i].setOrder(k);
		tanks[k].restore(soldiers[i].getEvents(), soldiers[i].queueHead,
				soldiers[i].queueTail);
		tanks[k].setTargetPos(soldiers[i].getTargetX(), soldiers[i].getTargetY());
		tanks[k].setHomePos(soldiers[i].getTargetTileX(),
				soldiers[i].getTargetTileY());
		tanks[k].setSpeed(soldiers[i].getSpeedX(), soldiers[i].getSpeedY());
		tanks[k].moveTimer = soldiers[i].moveTimer;
		tanks[k].moveStep = soldiers[i].moveStep;
		tanks[k].linked = true;
		tanks[k].inTeam = true;
		soldiers[i].inTeam = true;
		soldiers[i].visible = false;
		soldiers[i].linked = false;
		tanks[k].tag = mapView.name;
		MapScene.teamOrder[j][0] = 0;
		MapScene.teamOrder[j][1] = k;
		if (i == 0)
			player = getActorOf(0, k);
		return true;
	}

	/**
	 * First tank on the current map standing on exactly this pixel and not carrying a soldier
	 * (target index -1), or -1 when there is none.
	 */
	public static int findFreeTank(int i, int j) {
		for (int k = 0; tanks != null && k < tanks.length; k++)
			if (tanks[k] != null) {
				int l = tanks[k].getX();
				int i1 = tanks[k].getY();
				System.out
						.println((new StringBuffer())
								.append("m_cTank[i].getSoldier() =")
								.append(tanks[k].getTargetIndex()).toString());
				if (tanks[k].tag.equals(mapView.name)
						&& i == l && j == i1 && tanks[k].getTargetIndex() == -1)
					return k;
			}
		return -1;
	}

	/**
	 * Finds the tile the player faces, using direction 0 down, 1 left, 2 up and 3 right as the
	 * offsets show. A box there is opened, otherwise an NPC there is touched. Either way canMove
	 * is cleared, which keeps checkLevelAlarm quiet until afterMove sets it again.
	 */
	public void autoWalk() {
		if (player.state == 1)
			return;
		int i = player.getDirection();
		int j;
		int k;
		switch (i) {
		case 0:
			j = player.getTileX();
			k = player.getTileY() + 1;
			break;

		case 1:
			j = player.getTileX() - 1;
			k = player.getTileY();
			break;

		case 2:
			j = player.getTileX();
			k = player.getTileY() - 1;
			break;

		case 3:
			j = player.getTileX() + 1;
			k = player.getTileY();
			break;

		default:
			return;
		}
		if (!isFreeOfBox(j, k)) {
			openBoxAt(j, k);
			canMove = false;
			return;
		}
		if (!isFreeOfNpc(j, k)) {
			touchTarget(j, k, i);
			canMove = false;
			return;
		}
	}

	/**
	 * Uses the same tile-or-rectangle hit test as isFreeOfNpc, but locked NPCs also count. The
	 * first match stops player control through saveMode, sets the shared facing to the player's
	 * direction, and sends the NPC its "touch" event.
	 */
	public void touchTarget(int i, int j, int k) {
		for (int l = npcs.size() - 1; l >= 0; l--) {
			Actor2 actor2 = (Actor2) npcs.elementAt(l);
			if (actor2.getTileX() == i && actor2.getTileY() == j
					|| i <= Math.max(actor2.tileXShort, actor2.tileXShort + actor2.originX)
					&& i >= Math.min(actor2.tileXShort, actor2.tileXShort + actor2.originX)
					&& j <= Math.max(actor2.tileYShort, actor2.tileYShort + actor2.originY)
					&& j >= Math.min(actor2.tileYShort, actor2.tileYShort + actor2.originY)) {
				saveMode();
				Actor2.setGlobalFaceDir(k);
				actor2.showMessage("touch");
				break;
			}
		}
	}

	/**
	 * A box already open in WorldState is ignored. Any previous box script is removed before the
	 * new one is loaded, control is stopped, and boxId is recorded so the script can read it back
	 * through getBoxId.
	 */
	public void openBoxAt(int i, int j) {
		for (int k = boxes.size() - 1; k >= 0; k--) {
			Box box = (Box) boxes.elementAt(k);
			if (box.getTileX() != i || box.getTileY() != j)
				continue;
			if (WorldState.isBoxOpen(box.getId()))
				return;
			if (boxScript != null) {
				BeginMidlet.removeScript(boxScript);
			}
			System.out.println((new StringBuffer()).append("scripte =")
					.append(box.getScriptName()).toString());
			System.out.println((new StringBuffer()).append("box id =")
					.append(box.getId()).toString());
			boxScript = AssetLoader.loadScript(box.getScriptName(), this);
			if (boxScript != null) {
				saveMode();
				boxId = box.getId();
				boxScript.run("touch");
			}
			break;
		}
	}

	/**
	 * Moves the player up to speed/1000 pixels per axis without passing the target: at 6000, a
	 * 24-pixel step takes 4 updates. On arrival, a broken tank on the player's spot starts the tow
	 * question, the step count rises, and afterMove settles the step.
	 */
	public void updateActorPositions() {
		if (player.getX() < player.getTargetX()) {
			int i = Math.min(player.getX()
					+ player.getSpeedX() / 1000, player
					.getTargetX());
			player.setPosition(i, player.getY());
		} else if (player.getX() > player.getTargetX()) {
			int i = Math.max(player.getX()
					- player.getSpeedX() / 1000, player
					.getTargetX());
			player.setPosition(i, player.getY());
		}
		if (player.getY() < player.getTargetY()) {
			int j = Math.min(player.getTargetY(), player
					.getY() + player.getSpeedY() / 1000);
			player.setPosition(player.getX(), j);
		} else if (player.getY() > player.getTargetY()) {
			int j = Math.max(player.getTargetY(), player
					.getY() - player.getSpeedY() / 1000);
			player.setPosition(player.getX(), j);
		}
		if (atTarget(player)) {
			int ai[] = findBrokenTank(player.getTargetX(), player
					.getY());
			if (ai != null) {
				hasPendingMove = true;
				showMoveMarker = true;
				markerTimer = 0;
				towKind = ai[0];
				towIndex = ai[1];
			}
			autoCounter++;
			afterMove();
		}
	}

	private boolean atTarget(Fighter actor2) {
		if (actor2.getX() == actor2.getTargetX() && actor2.getY() == actor2.getTargetY())
			return true;
		else
			return false;
	}

	/**
	 * Returns {0, index} for a dead tank on the current map that stands exactly at this pixel and
	 * is not in the team, or null. When several match, the last one found is used.
	 */
	private int[] findBrokenTank(int px, int py) {
		int a[] = null;
		if (tanks != null) {
			for (int i = 0; i < tanks.length; i++)
				if (tanks[i] != null
						&& tanks[i].tag
								.equals(mapView.name)
						&& tanks[i].getX() == px
						&& tanks[i].getY() == py
						&& tanks[i].dead2
						&& !tanks[i].inTeam) {
					a = new int[2];
					a[0] = 0;
					a[1] = i;
				}
		}
		return a;
	}

	/**
	 * Steps any fighter like updateActorPositions and sets the walking frame for the last axis
	 * moved. On arrival, a linked fighter takes its next queued tile and passes the tile it just
	 * reached to the team row after it, so followers retrace the leader's path. For example, the
	 * leader reaching (5,3) queues (5,3) for row 1.
	 */
	public void moveActor(Fighter actor2, int i) {
		if (actor2.getX() < actor2.getTargetX()) {
			actor2.setPosition(Math.min(actor2.getX()
					+ actor2.getSpeedX() / 1000, actor2
					.getTargetX()), actor2.getY());
			actor2.setFrame(7);
		} else if (actor2.getX() > actor2.getTargetX()) {
			actor2.setPosition(Math.max(actor2.getX()
					- actor2.getSpeedX() / 1000, actor2
					.getTargetX()), actor2.getY());
			actor2.setFrame(5);
		}
		if (actor2.getY() < actor2.getTargetY()) {
			int l = Math.min(actor2.getTargetY(), actor2
					.getY() + actor2.getSpeedY() / 1000);
			actor2.setPosition(actor2.getX(), l);
			actor2.setFrame(4);
		} else if (actor2.getY() > actor2.getTargetY()) {
			int i1 = Math.max(actor2.getTargetY(), actor2
					.getY() - actor2.getSpeedY() / 1000);
			actor2.setPosition(actor2.getX(), i1);
			actor2.setFrame(6);
		}
		if (atTarget(actor2)) {
			actor2.setPosition(actor2.getTargetX(), actor2.getTargetY());
			actor2.setTile(actor2.getTargetTileX(), actor2.getTargetTileY());
			if (!actor2.linked)
				actor2.faceDefault();
			else {
				int j1 = actor2.getTargetTileX();
				int k1 = actor2.getTargetTileY();
				int ai[] = actor2.poll();
				if (ai != null) {
					actor2.setHomePos(ai[0], ai[1]);
					// Passing teamOrder.length as i, as updateDeployed does, skips this hand-off,
					// so actors outside the chain queue nothing for others.
					if (i < teamOrder.length - 1)
						getActorOf(teamOrder[i + 1][0],
								teamOrder[i + 1][1]).enqueue(j1, k1);
				}
			}
		}
	}

	/**
	 * Any earlier dialog script is removed first. A map event on the tile takes priority;
	 * otherwise the newest script tile there is used. Both stop player control and run "main".
	 */
	public void triggerNpcAt(int i, int j) {
		if (dialogScript != null) {
			BeginMidlet.removeScript(dialogScript);
			dialogScript = null;
		}
		FrameEntry frameentry = mapView.getEvent(i, j);
		if (frameentry != null) {
			dialogScript = AssetLoader.loadScript(frameentry.getScriptPath(),
					this);
		}
		if (dialogScript != null) {
			saveMode();
			dialogScript.run("main");
		} else {
			for (int k = scriptTiles.size() - 1; k >= 0; k--) {
				ScriptTile tile = (ScriptTile) scriptTiles.elementAt(k);
				if (tile.x != i || tile.y != j)
					continue;
				dialogScript = AssetLoader.loadScript(tile.script, this);
				if (dialogScript != null) {
					saveMode();
					dialogScript.run("main");
				}
				break;
			}
		}
	}

	public boolean hasNpcAt(int i, int j) {
		if (mapView.getEvent(i, j) != null)
			return true;
		for (int k = scriptTiles.size() - 1; k >= 0; k--) {
			ScriptTile tile = (ScriptTile) scriptTiles.elementAt(k);
			if (tile.x == i && tile.y == j)
				return true;
		}
		return false;
	}

	/**
	 * Starts the follow chain after each leader step by queueing the leader's target tile for the
	 * second row. A team of one has nothing to do.
	 */
	public static void alignTeam() {
		if (teamOrder.length <= 1)
			return;
		Fighter actor3 = getActorOf(teamOrder[0][0], teamOrder[0][1]);
		Fighter actor4 = getActorOf(teamOrder[1][0], teamOrder[1][1]);
		if (actor4 != null && actor3 != null)
			actor4.enqueue(actor3.getTargetTileX(), actor3.getTargetTileY());
	}

	/**
	 * Snaps the player onto its target tile and hands the tile to the chain. It then tries, in
	 * order, an event on the tile, a random encounter, or, when neither fires, reading input at
	 * once so a held key walks on without a pause frame.
	 */
	public void afterMove() {
		player.setPosition(player.getTargetX(), player.getTargetY());
		player.setTile(player.getTargetTileX(), player.getTargetTileY());
		alignTeam();
		setSavedMode(1);
		if (hasNpcAt(player.getTileX(), player.getTileY())) {
			stopPlayer();
			triggerNpcAt(player.getTargetTileX(), player.getTargetTileY());
		} else if (checkLevelAlarm())
			stopPlayer();
		else {
			canMove = true;
			handleInput();
		}
	}

	private void idle() {
	}

	/**
	 * Choice 0 tows the found tank by adding it to the team. Either answer clears the pending flag
	 * and lets the scene update again.
	 */
	public void onTowAnswer(int choice) {
		if (choice == 0) {
			addTeamMember(towKind, towIndex);
			refreshSprites();
			if (SmsNoteMenu.shield == 1 && !shieldEnabled)
				refreshShield();
		}
		hasPendingMove = false;
		needsUpdate = true;
	}

	public void update() {
		if (hasPendingMove) {
			idle();
			return;
		}
		switch (controlMode) {
		case 1:
			if (controlEnabled)
				handleInput();
			break;
		case 2:
			updateActorPositions();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only on alert maps once the map is visible, and only once per finished step. On every
	 * 6th step (step count divisible by 6) a new threshold from 6 to 50 is rolled. A battle starts
	 * when shieldEnabled, canMove and enemyTouch all hold and the count is at least the threshold
	 * and above 6, or has reached 36. Starting at 99, a roll of 20 at step 6 means a battle at
	 * step 20.
	 */
	private boolean checkLevelAlarm() {
		if (mapVisible && alertMaps != null) {
			for (int i = 0; i < alertMaps.length; i++) {
				if (mapView.name.equals(alertMaps[i])) {
					if (firstCheck) {
						lastCounter = autoCounter;
						firstCheck = false;
					}
					if (autoCounter != lastCounter) {
						firstCheck = true;
						if (autoCounter % 6 == 0)
							alertThreshold = DataReader.randomInt(6, 50);
						if (shieldEnabled
								&& canMove
								&& enemyTouch
								&& (autoCounter >= alertThreshold
										&& autoCounter > 6 || autoCounter >= 36)) {
							// Sets up a battle with random enemy count and escape, counter and
							// story allowed. The step count is reset and the listener is asked to
							// switch with event 1601.
							BattleCanvas.battleStep = 1;
							BattleCanvas.randomEnemyCount = true;
							BattleCanvas.canEscape = true;
							BattleCanvas.canCounter = true;
							BattleCanvas.canStory = true;
							BattleCanvas.stageIndex = 0;
							autoCounter = 0;
							listener.handleEvent(1601, 0, 0, null);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Row 0 is skipped because updateActorPositions moves the leader. Each follower with queued
	 * movement steps toward its target; an idle one turns to its default facing.
	 */
	public void updateTeamFollow() {
		for (int k = 1; teamOrder != null && k < teamOrder.length; k++) {
			int l = teamOrder[k][0];
			int i1 = teamOrder[k][1];
			switch (l) {
			case 0:
				if (tanks[i1] != null && tanks[i1].isMoving())
					moveActor(tanks[i1], k);
				else if (tanks[i1] != null && !tanks[i1].isMoving())
					tanks[i1].faceDefault();
				break;

			case 1:
				if (soldiers[i1] != null && soldiers[i1].isMoving())
					moveActor(soldiers[i1], k);
				else if (soldiers[i1] != null && !soldiers[i1].isMoving())
					soldiers[i1].faceDefault();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Tanks and soldiers outside the chain walk their own routes here. teamOrder.length is passed
	 * so moveActor hands nothing to a follower.
	 */
	private void updateDeployed() {
		for (int i = 0; tanks != null && i < tanks.length; i++)
			if (tanks[i] != null && !tanks[i].linked)
				moveActor(tanks[i], teamOrder.length);

		for (int j = 0; soldiers != null && j < soldiers.length; j++)
			if (soldiers[j] != null && !soldiers[j].linked)
				moveActor(soldiers[j], teamOrder.length);
	}

	/**
	 * For each adjacent pair of rows, the later actor gets a fresh queue leading onto the earlier
	 * one's tile, and both are marked linked. The first actor of the first pair becomes the
	 * player.
	 */
	public void linkTeam() {
		Fighter actor2 = null;
		Fighter actor1 = null;
		for (int i1 = 1; teamOrder != null && i1 < teamOrder.length; i1++) {
			actor1 = getActorOf(teamOrder[i1 - 1][0], teamOrder[i1 - 1][1]);
			if (i1 - 1 == 0) {
				player = actor1;
			}
			actor2 = getActorOf(teamOrder[i1][0], teamOrder[i1][1]);
			moveFollower(actor2, actor1);
			actor2.linked = true;
			actor1.linked = true;
		}
	}

	private static Fighter getActorOf(int i, int j) {
		switch (i) {
		case 0:
			return tanks[j];

		case 1:
			return soldiers[j];

		default:
			return null;
		}
	}

	/**
	 * Queues the follower's walk to the leader along one axis only: x when the columns differ,
	 * otherwise y. From (2,4) to (5,4) it queues (3,4), (4,4) and (5,4). On the same tile it
	 * queues its own tile. Both speeds reset to the player speed, and the first queued tile
	 * becomes the follower's target.
	 */
	private void moveFollower(Fighter actor2, Fighter actor3) {
		actor2.clearQueue();
		if (actor2.getTileX() != actor3.getTileX()) {
			if (actor2.getTileX() < actor3.getTileX()) {
				for (int l = actor2.getTileX() + 1; l <= actor3.getTileX(); l++)
					actor2.enqueue(l, actor2.getTileY());
			} else {
				for (int i1 = actor2.getTileX() - 1; i1 >= actor3
						.getTileX(); i1--)
					actor2.enqueue(i1, actor2.getTileY());
			}
		} else if (actor2.getTileY() != actor3.getTileY()) {
			if (actor2.getTileY() < actor3.getTileY()) {
				for (int j1 = actor2.getTileY() + 1; j1 <= actor3.getTileY(); j1++)
					actor2.enqueue(actor2.getTileX(), j1);
			} else {
				for (int k1 = actor2.getTileY() - 1; k1 >= actor3
						.getTileY(); k1--)
					actor2.enqueue(actor2.getTileX(), k1);
			}
		} else if (actor2.getTileY() == actor3.getTileY()
				&& actor2.getTileX() == actor3.getTileX())
			actor2.enqueue(actor2.getTileX(), actor2.getTileY());
		actor2.setSpeed(playerSpeedX, playerSpeedY);
		actor3.setSpeed(playerSpeedX, playerSpeedY);
		int ai[] = actor2.poll();
		if (ai != null)
			actor2.setHomePos(ai[0], ai[1]);
	}

	public void paint(Graphics g, int i, int j, int k, ResourcePaths resourcepaths) {
		paintMapLayers(g, i, j, k, resourcepaths);
	}

	/**
	 * Called by the map layer with its layer parameters. (-1,-1,-1) is the overlay pass: look
	 * bubbles, bursts, targets, the portrait and flyers. The listed sprite cases draw arrows and
	 * the sprites sorted by y, so lower sprites draw on top. Tanks and players are drawn only when
	 * their tag matches the layer's map name.
	 */
	public void paintMapLayers(Graphics g, int i, int j, int k,
			ResourcePaths resourcepaths) {
		if (i == -1 && j == -1 && k == -1) {
			drawNpcs(g);
			drawBursts(g);
			drawTargets(g);
			drawDialog(g);
			drawFlyers(g);
		} else if ((i == 1 && k > 0) || (i == 1 && k == -1 && j <= 0)
				|| (i == 100 && j == 100 && k == 100)) {
			drawArrows(g);
			if (sprites != null) {
				DataReader.sort(sprites, 0, sprites.length - 1, false, 0,
						this);
				int l = sprites.length;
				for (int i1 = 0; i1 < l; i1++)
					if (sprites[i1] != null && sprites[i1].visible
							&& (!(sprites[i1] instanceof Player)
							|| sprites[i1].tag
									.equals(resourcepaths.name))) {
						// Every visible sprite is updated even when off screen, except enemies,
						// which are updated only while EnemyNpc.enabled is set.
						if (!(sprites[i1] instanceof EnemyNpc)
								|| EnemyNpc.enabled)
							sprites[i1].update();
						if (!isOutsideView(sprites[i1].getX(), sprites[i1].getY(),
								sprites[i1].getSprite().getWidth(), sprites[i1]
										.getSprite().getHeight()))
							if ((sprites[i1].getLevel() == 90 && resourcepaths.name
									.equals("ankena"))
									|| (sprites[i1].getLevel() == 40 && resourcepaths.name
											.equals("lvguan")))
								pendingSprite = sprites[i1];
							else {
								if (sprites[i1].getLevel() == 100)
									System.out.println("draw zhujue");
								sprites[i1].draw(g, sprites[i1].getX()
										- resourcepaths.getViewX(), sprites[i1].getY()
										- resourcepaths.getViewY());
							}
					}
			}
			if (!shieldEnabled)
				drawEffects(g);
		}
	}

	/**
	 * Bursts draw whether or not they are on screen. Once none are left, showBursts turns off so
	 * later frames skip this loop.
	 */
	public void drawBursts(Graphics g) {
		if (!showBursts)
			return;
		for (int i = bursts.size() - 1; i >= 0; i--) {
			Decoration decoration = (Decoration) bursts.elementAt(i);
			decoration.draw(g, decoration.getX()
					- mapView.getViewX(), decoration.getY()
					- mapView.getViewY());
			if (!decoration.visible) {
				bursts.removeElement(decoration);
			}
			decoration.update();
		}

		if (bursts.size() == 0)
			showBursts = false;
	}

	/**
	 * Soldiers' and tanks' look bubbles are drawn on every overlay pass. NPC bubbles are drawn
	 * only while showLook is set, and showLook is cleared once no NPC has a bubble left.
	 */
	public void drawNpcs(Graphics g) {
		if (soldiers != null) {
			int i = soldiers.length;
			for (int j = 0; j < i; j++)
				if (soldiers[j].bodySprite != null)
					soldiers[j].draw2(g, soldiers[j].getX()
							- mapView.getViewX(),
							soldiers[j].getY()
									- mapView.getViewY());
		}
		if (tanks != null) {
			int i = tanks.length;
			for (int k = 0; k < i; k++)
				if (tanks[k].bodySprite != null)
					tanks[k].draw2(g, tanks[k].getX()
							- mapView.getViewX(), tanks[k].getY()
							- mapView.getViewY());
		}
		if (!showLook)
			return;
		boolean flag = true;
		for (int l = npcs.size() - 1; l >= 0; l--) {
			Actor2 actor2 = (Actor2) npcs.elementAt(l);
			if (actor2.bodySprite != null) {
				actor2.draw2(g, actor2.getX()
						- mapView.getViewX(), actor2.getY()
						- mapView.getViewY());
				flag = false;
			}
		}

		if (flag)
			showLook = false;
	}

	public void drawDialog(Graphics g) {
		if (lookSprite != null) {
			lookSprite.paint(g);
			lookSprite.nextFrame();
		}
	}

	/**
	 * Creates the spawner the first time it is needed and passes all six arguments to it; always
	 * returns true.
	 */
	public boolean addDialog(int i, int j, int k, int l, String s, int i1) {
		if (spawner == null)
			spawner = new EntitySpawner();
		spawner.spawn(i, j, k, l, s, i1);
		return true;
	}

	/**
	 * Type 0 is a tank found by actor kind and moved only if it is on the current map. Type 1 is a
	 * soldier found by template id. Both are placed at the tile's bottom centre with the given
	 * frame.
	 */
	private void applyActorState(int id, int type, int x, int y, int action) {
		switch (type) {
		case 0: {
			int j1 = Actor.indexOfActorKind(id);
			if (j1 < tanks.length && tanks[j1] != null
					&& tanks[j1].tag.equals(mapView.name)) {
				tanks[j1].setTile(x, y);
				tanks[j1].setPosition(x * 24 + 12,
						(y + 1) * 24);
				tanks[j1].setFrame(action);
			}
			break;
		}

		case 1: {
			int k1 = Actor.indexOfTemplateId(id);
			if (k1 < soldiers.length && soldiers[k1] != null) {
				soldiers[k1].setTile(x, y);
				soldiers[k1].setPosition(x * 24 + 12,
						(y + 1) * 24);
				soldiers[k1].setFrame(action);
			}
			break;
		}

		default:
			break;
		}
	}

	private void setWindow(int i, int j) {
		if (mapView != null)
			mapView.setViewPosition(i, j);
	}

	/**
	 * Appends a row, copying the old rows into a one-longer array. The member is marked as in the
	 * team. The first member ever added becomes the player, and linkTeam rebuilds every follower's
	 * queue.
	 */
	public void addTeamMember(int i, int j) {
		boolean flag = false;
		if (MapScene.teamOrder == null) {
			MapScene.teamOrder = new int[1][2];
			MapScene.teamOrder[0][0] = i;
			MapScene.teamOrder[0][1] = j;
			flag = true;
		} else {
			int ai[][] = MapScene.teamOrder;
			MapScene.teamOrder = new int[ai.length + 1][2];
			System.arraycopy(ai, 0, MapScene.teamOrder, 0, ai.length);
			MapScene.teamOrder[ai.length][0] = i;
			MapScene.teamOrder[ai.length][1] = j;
		}
		switch (i) {
		case 0:
			tanks[j].inTeam = true;
			break;

		case 1:
			soldiers[j].inTeam = true;
			break;

		default:
			break;
		}
		if (flag)
			player = getActorOf(i, j);
		linkTeam();
	}

	/**
	 * The member is unlinked before its row is removed. Removing row 0 of a longer team shifts
	 * everyone up, removing the only row leaves teamOrder null, and otherwise the rows after it
	 * close the gap. The new row 0 becomes the player.
	 */
	public void removeTeamMember(int i) {
		switch (MapScene.teamOrder[i][0]) {
		case 0:
			tanks[MapScene.teamOrder[i][1]].linked = false;
			break;

		case 1:
			soldiers[MapScene.teamOrder[i][1]].linked = false;
			break;

		default:
			break;
		}
		int ai[][] = MapScene.teamOrder;
		if (i == 0 && MapScene.teamOrder.length >= 2) {
			MapScene.teamOrder = new int[ai.length - 1][2];
			System.arraycopy(ai, 1, MapScene.teamOrder, 0, ai.length - 1);
		} else if (i == MapScene.teamOrder.length - 1) {
			if (i == 0)
				MapScene.teamOrder = null;
			else {
				MapScene.teamOrder = new int[ai.length - 1][2];
				System.arraycopy(ai, 0, MapScene.teamOrder, 0, ai.length - 1);
			}
		} else {
			MapScene.teamOrder = new int[ai.length - 1][2];
			System.arraycopy(ai, 0, MapScene.teamOrder, 0, i);
			System.arraycopy(ai, i + 1, MapScene.teamOrder, i,
					(ai.length - 1) - i);
		}
		if (MapScene.teamOrder != null)
			player = getActorOf(MapScene.teamOrder[0][0],
					MapScene.teamOrder[0][1]);
	}

	/**
	 * Dispatches a script command by name. Arguments are read in the order the script pushed them,
	 * which for positions is y before x; results go back through returnInt, returnBoolean or
	 * returnString.
	 */
	public void callApi(ScriptContext script, String s) {
		System.out.println((new StringBuffer()).append("mapDraw callApi:")
				.append(s).toString());
		// Reads the upper then the lower flyer interval, then the image and sprite paths, and
		// turns on the flyer spawning that tick drives.
		if (s.equals("addThree")) {
			flyIntervalMax = (short) script.readInt();
			flyIntervalMin = (short) script.readInt();
			String s2 = script.readString();
			String s3 = script.readString();
			if (addThreeSprite == null)
				addThreeSprite = AssetLoader.loadCachedSprite(s3, s2);
			addThreeActive = true;
		} else if (s.equals("upCar")) {
			int i = script.readInt();
			System.out.println((new StringBuffer()).append("index =").append(i)
					.toString());
			refreshTeamMember(i);
		} else if (s.equals("addMapTileTag")) {
			// The four values are stored reversed: slot 3 holds the first read (the pass type used
			// by canPassTile), slots 1 and 2 the column and row, and slot 0 the last read, which
			// delMapTileTag matches as the id.
			byte byte0 = (byte) script.readInt();
			byte byte2 = (byte) script.readInt();
			byte byte3 = (byte) script.readInt();
			byte byte4 = (byte) script.readInt();
			byte abyte0[] = new byte[4];
			abyte0[0] = byte4;
			abyte0[1] = byte3;
			abyte0[2] = byte2;
			abyte0[3] = byte0;
			mapTileTags.addElement(abyte0);
		} else if (s.equals("delMapTileTag")) {
			byte byte1 = (byte) script.readInt();
			for (int i1 = 0; i1 < mapTileTags.size(); i1++) {
				byte abyte1[] = (byte[]) mapTileTags.elementAt(i1);
				if (abyte1[0] == byte1) {
					mapTileTags.removeElementAt(i1);
					// Steps back after a removal so the element that moved into this slot is
					// checked as well.
					i1--;
				}
			}
		} else if (s.equals("openSysMenu")) {
			listener.handleEvent(1701, 0, 0, null);
		} else if (s.equals("downCar")) {
			deployTank(script.readInt());
		} else if (s.equals("downAllCar")) {
			deployAll();
		} else if (s.equals("isUpCar")) {
			// A non-negative argument asks whether that team row is a tank. A negative one scans
			// the team: true after tank rows, but false as soon as a soldier row appears. [tank,
			// tank] gives true, [tank, soldier] false, and no team false.
			int j = script.readInt();
			boolean flag = false;
			if (j >= 0) {
				if (teamOrder[j][0] == 0)
					flag = true;
			} else {
				for (int l = 0; teamOrder != null && l < teamOrder.length; l++) {
					int k1 = teamOrder[l][0];
					if (k1 == 0)
						flag = true;
					else if (k1 == 1) {
						flag = false;
						break;
					}
				}
			}
			script.returnBoolean(flag);
		} else if (s.equals("getNpcNum")) {
			int id = script.readInt();
			if (id < 100)
				script.returnInt(findNpc(id).getTileX());
		} else if (s.equals("getActionIndex")) {
			script.returnInt(findNpc(script.readInt()).getDirection());
		} else if (s.equals("getNpcPosition")) {
			// Ids below 100 are NPCs, 100 to 119 soldiers, and higher ids tanks. A soldier riding
			// in a tank reports the tank's facing.
			int id = script.readInt();
			if (id < 100)
				script.returnInt(findNpc(id).getDirection());
			else if (id < 120) {
				int index = Actor.indexOfTemplateId(id);
				byte position;
				if (soldiers[index].getOrder() != -1)
					position = tanks[soldiers[index].getOrder()]
							.getDirection();
				else
					position = soldiers[index].getDirection();
				script.returnInt(position);
			} else {
				int index = Actor.indexOfActorKind(id);
				script.returnInt(tanks[index].getDirection());
			}
		} else if (s.equals("getActorX")) {
			// Pixel x over 24 gives the column, since the centre-bottom anchor x = 84 becomes 3. A
			// riding soldier reports his tank's column, and a tank carrying a soldier reports the
			// soldier's.
			int id = script.readInt();
			if (id >= 100)
				if (id < 120) {
					int index = Actor.indexOfTemplateId(id);
					int tileX = ((soldiers[index].linked || soldiers[index].getOrder() == -1) ? soldiers[index]
							.getX() : tanks[soldiers[index].getOrder()]
							.getX()) / 24;
					script.returnInt(tileX);
				} else {
					int index = Actor.indexOfActorKind(id);
					int tileX = (tanks[index].linked ? tanks[index].getX()
							: soldiers[tanks[index].getTargetIndex()]
									.getX()) / 24;
					script.returnInt(tileX);
				}
		} else if (s.equals("getPlayerX")) {
			script.returnInt(player.getX() / 24);
		} else if (s.equals("getPlayerY")) {
			// Inverse of the (y + 1) * 24 anchor: pixel y 120 becomes row 4.
			script.returnInt(player.getY() / 24 - 1);
		} else if (s.equals("getNpcX")) {
			int id = script.readInt();
			if (id < 100)
				script.returnInt(findNpc(id).getTileX());
		} else if (s.equals("getNpcY")) {
			int id = script.readInt();
			if (id < 100)
				script.returnInt(findNpc(id).getTileY());
		} else if (s.equals("getActorY")) {
			int id = script.readInt();
			if (id >= 100)
				if (id < 120) {
					int index = Actor.indexOfTemplateId(id);
					int tileY = ((soldiers[index].linked || soldiers[index].getOrder() == -1) ? soldiers[index]
							.getY() / 24 - 1
							: tanks[soldiers[index].getOrder()]
									.getY() / 24 - 1);
					script.returnInt(tileY);
				} else {
					int index = Actor.indexOfActorKind(id);
					int tileY = (tanks[index].linked ? tanks[index].getY() / 24 - 1
							: soldiers[tanks[index].getTargetIndex()]
									.getY() / 24 - 1);
					script.returnInt(tileY);
				}
		} else if (s.equals("linkTeamPos")) {
			linkTeamPos();
			linkTeam();
		} else if (s.equals("getMapID")) {
			script.returnInt(indexOfMap(mapView.name));
		} else if (s.equals("existNpc")) {
			int id = script.readInt();
			int kind = script.readInt();
			boolean found = false;
			// Kind 0 looks for a map NPC with this level among the drawn sprites. Kinds 1 and 2
			// only check that the id exists in the soldier or tank id tables.
			switch (kind) {
			case 0:
				for (int i = 0; i < sprites.length; i++) {
					if (((Actor2) sprites[i]).level == id
							&& ((Actor2) sprites[i]).npcFlag == 0) {
						found = true;
						break;
					}
				}
				break;

			case 1:
				for (int i = 0; i < Actor.actorIds.length; i++) {
					if (id == Actor.actorIds[i]) {
						found = true;
						break;
					}
				}
				break;

			case 2:
				for (int i = 0; i < Actor.tankIds.length; i++) {
					if (id == Actor.tankIds[i]) {
						found = true;
						break;
					}
				}
				break;

			default:
				break;
			}
			script.returnBoolean(found);
		} else if (s.equals("sayAt")) {
			// Sets the positioned-speech flags, then handles the rest exactly like "say".
			MessageBox.typing = true;
			MessageBox.sayAt = true;
			MessageBox.animDelay = 0;
			MessageBox.animTicks = 0;
			callApi(script, "say");
		} else if (s.equals("say")) {
			// Reads the portrait flag, one unused value, the alignment, the look frame, the text
			// and the speaker. Speakers at or above 100 are soldiers: a riding soldier's bubble
			// goes on his tank. Lower ids are map NPCs. Both paths keep the script pending while
			// the message shows.
			int faceFlag = script.readInt();
			script.readInt();
			MessageBox.alignMode = script.readInt();
			int lookFrame = script.readInt();
			String text = script.readString();
			int speaker = script.readInt();
			MessageBox.target = speaker;
			if (speaker >= 100) {
				int index = Actor.indexOfTemplateId(speaker);
				if (index != -1 && lookFrame > -1) {
					showLook = true;
					if (soldiers[index].getOrder() == -1) {
						soldiers[index].setBodySprite(AssetLoader.loadCachedSprite(
								"/role/look.sprite",
								"/role/look.png"));
						soldiers[index].setLookAction(lookFrame);
					} else {
						showLook = true;
						MessageBox.target = tanks[soldiers[index]
								.getOrder()].timer;
						tanks[soldiers[index].getOrder()].setBodySprite(AssetLoader.loadCachedSprite(
								"/role/look.sprite",
								"/role/look.png"));
						tanks[soldiers[index].getOrder()].setLookAction(lookFrame);
					}
				}
				if (index != -1 && faceFlag > -1) {
					int portrait = Actor.indexOfActorId(speaker);
					lookSprite = AssetLoader.loadCachedSprite(
							Actor.pathNames[portrait], Actor.altNames[portrait]);
					// Sets the portrait 10 pixels from the left and above three text lines: with a
					// 12-pixel font, (12 + 3) * 3 + 4 + 8 - 5 puts it 52 pixels above the bottom.
					lookSprite.setPosition(10, (GameCanvas.screenHeight - (Fonts.smallFont
							.getHeight() + 3) * 3 - 4)
							- 8 + 5);
				}
				BeginMidlet.getInstance();
				BeginMidlet.pendingScript = script;
				BeginMidlet.getInstance();
				BeginMidlet.pendingScript.setFinished(false);
				BeginMidlet.getInstance().showMessage(text);
			} else {
				if (speaker > 0 && lookFrame > -1) {
					Actor2 actor2 = findNpc(speaker);
					if (actor2 == null) {
						Debug.log((new StringBuffer())
								.append("setNpcLook id wrong:").append(speaker)
								.toString());
						return;
					}
					showLook = true;
					actor2.setBodySprite(AssetLoader.loadCachedSprite(
							"/role/look.sprite", "/role/look.png"));
					actor2.setLookAction(lookFrame);
					if (faceFlag > -1 && actor2.headSprite != null) {
						lookSprite = actor2.headSprite;
						lookSprite.setPosition(10, (GameCanvas.screenHeight - (Fonts.smallFont
								.getHeight() + 3) * 3 - 4)
								- 8 + 5);
					}
				}
				MessageBox.typing = false;
				BeginMidlet.getInstance();
				BeginMidlet.pendingScript = script;
				BeginMidlet.getInstance();
				BeginMidlet.pendingScript.setFinished(false);
				BeginMidlet.getInstance().showMessage(text);
			}
		} else if (s.equals("delNpc")) {
			int id = script.readInt();
			int kind = script.readInt();
			// Kind 0 removes map NPCs by level. Kinds 1 and 2 remove the first soldier or tank
			// whose timer equals the id, shrinking its array. Each path then rebuilds sprites.
			switch (kind) {
			case 0:
				removeNpc(id);
				refreshSprites();
				break;

			case 1:
				for (int k6 = 0; k6 < soldiers.length; k6++)
					if (id == soldiers[k6].getTimer()) {
						removeSoldier(k6);
						refreshSprites();
						break;
					}
				break;

			case 2:
				for (int l6 = 0; tanks != null && l6 < tanks.length; l6++)
					if (id == tanks[l6].getTimer()) {
						removeTank(l6);
						refreshSprites();
						break;
					}
				break;

			default:
				break;
			}
		} else if (s.equals("hideNpc")) {
			boolean hide = script.readBoolean();
			int id = script.readInt();
			// Kind 0 is a map NPC. Kind 1 scans the team, where an empty tank is set regardless of
			// id and a carrying tank follows its soldier's id. Kind 2 is a tank. Kind 3 is a
			// soldier, or the tank carrying him.
			switch (script.readInt()) {
			case 0: {
				int size = npcs.size();
				for (int l7 = 0; l7 < size; l7++) {
					Actor2 actor2 = (Actor2) npcs.elementAt(l7);
					if (actor2.level != id || actor2.npcFlag != 0)
						continue;
					actor2.visible = !hide;
					break;
				}
				break;
			}

			case 1:
				for (int i8 = 0; (teamOrder != null) && (i8 < teamOrder.length); i8++)
					switch (teamOrder[i8][0]) {
					case 0:
						if (tanks[teamOrder[i8][1]].getTargetIndex() != -1) {
							if (soldiers[tanks[teamOrder[i8][1]].getTargetIndex()]
									.getTimer() == id)
								tanks[teamOrder[i8][1]].visible = !hide;
						} else {
							tanks[teamOrder[i8][1]].visible = !hide;
						}
						break;

					case 1:
						if (soldiers[teamOrder[i8][1]].getTimer() == id)
							soldiers[teamOrder[i8][1]].visible = !hide;
						break;

					default:
						break;
					}
				break;

			case 2:
				for (int j8 = 0; tanks != null && j8 < tanks.length; j8++)
					if (tanks[j8].getTimer() == id) {
						tanks[j8].visible = !hide;
						break;
					}
				break;

			case 3:
				for (int k8 = 0; k8 < soldiers.length; k8++)
					if (soldiers[k8].getTimer() == id) {
						if (soldiers[k8].getOrder() != -1)
							tanks[soldiers[k8].getOrder()].visible = !hide;
						else
							soldiers[k8].visible = !hide;
						break;
					}
				break;

			default:
				break;
			}
		} else if (s.equals("setActorSite")) {
			// Reads frame, row offset, column offset, team position and soldier id, then shows
			// that soldier at the offset from the team member's tile, facing the given frame.
			short word0 = (short) script.readInt();
			short word1 = (short) script.readInt();
			short word2 = (short) script.readInt();
			short word3 = (short) script.readInt();
			short word4 = (short) script.readInt();
			int i11 = 0;
			int k11 = 0;
			switch (teamOrder[word3][0]) {
			case 0:
				i11 = tanks[teamOrder[word3][1]].getTileX();
				k11 = tanks[teamOrder[word3][1]].getTileY();
				break;

			case 1:
				i11 = soldiers[teamOrder[word3][1]].getTileX();
				k11 = soldiers[teamOrder[word3][1]].getTileY();
				break;

			default:
				break;
			}
			for (int l11 = 0; l11 < soldiers.length; l11++)
				if (soldiers[l11].getTimer() == word4) {
					soldiers[l11].visible = true;
					soldiers[l11].setTile(i11 + word2, k11 + word1);
					soldiers[l11].setHomePos(i11 + word2, k11 + word1);
					soldiers[l11].setFrame(word0);
					return;
				}
		} else if (s.equals("getGoodsNum")) {
			int id = script.readInt();
			int kind = script.readInt();
			int count = 0;
			// Kinds 0 and 1 count the stacked buff slot with this id, kinds 2 and 3 the debuff
			// slot; other kinds return 0.
			switch (kind) {
			case 0:
			case 1:
				count = Fighter.getBuffStack(id);
				break;

			case 2:
			case 3:
				count = Fighter.getDebuffStack(id);
				break;

			default:
				break;
			}
			script.returnInt(count);
		} else if (s.equals("addGoods")) {
			// A true flag keeps the script pending until the pickup message closes. The item type
			// is the last value read.
			boolean flag = script.readBoolean();
			if (flag) {
				BeginMidlet.pendingScript = script;
				script.setFinished(false);
			}
			int count = script.readInt();
			int id = script.readInt();
			addGoods(script.readInt(), id, count, (short) 0, flag);
		} else if (s.equals("addGoodsLv")) {
			boolean flag = script.readBoolean();
			if (flag) {
				BeginMidlet.pendingScript = script;
				script.setFinished(false);
			}
			int level = script.readInt();
			int count = script.readInt();
			int id = script.readInt();
			addGoods(script.readInt(), id, count, (short) level, flag);
		} else if (s.equals("delGoods")) {
			int count = script.readInt();
			int id = script.readInt();
			int kind = script.readInt();
			int found = -1;
			// Stacks come off the last slot with this id that has at least count stacks. If none
			// has enough, nothing is removed.
			switch (kind) {
			case 0:
			case 1:
				for (int i13 = 0; i13 < Fighter.buffs.length; i13++)
					if (Fighter.buffs[i13] != null
							&& Fighter.buffs[i13].id == id
							&& Fighter.buffStacks[i13] >= count)
						found = i13;

				if (found != -1) {
					for (int l12 = 0; l12 < count; l12++)
						Fighter.removeBuffStack(found);
				}
				break;

			case 2:
			case 3:
				for (int i14 = 0; i14 < Fighter.debuffs.length; i14++)
					if (Fighter.debuffs[i14] != null
							&& Fighter.debuffs[i14].id == id
							&& Fighter.debuffStacks[i14] >= count)
						found = i14;

				if (found != -1) {
					for (int l13 = 0; l13 < count; l13++)
						Fighter.removeDebuffStack(found);
				}
				break;

			default:
				break;
			}
		} else if (s.equals("clearGoods")) {
			// Empties every buff and debuff slot and allocates 45 fresh slots of each.
			Fighter.buffCount = 0;
			Fighter.debuffCount = 0;
			Fighter.buffs = null;
			Fighter.buffStacks = null;
			Fighter.debuffs = null;
			Fighter.debuffStacks = null;
			Fighter.buffs = new Equipment[45];
			Fighter.buffStacks = new int[45];
			Fighter.debuffs = new Equipment[45];
			Fighter.debuffStacks = new int[45];
		} else if (s.equals("showMapName")) {
			mapNameTimer = script.readInt();
			mapNameText = script.readString();
		} else if (s.equals("transfer")) {
		} else if (s.equals("appendTkActor")) {
			// Adds one tank to the current map at the given tile. The first tank creates the
			// array; later ones grow it by one. delay keeps the tank's position in the id table,
			// and sprites is rebuilt so it draws.
			int y = script.readInt();
			int x = script.readInt();
			int dbId = script.readInt();
			tankCount++;
			int index = indexOfDbId(dbId, Actor.tankIds);
			if (tanks == null) {
				tanks = new Player[tankCount];
				tanks[0] = new Player(1);
				tanks[0].setNpcIdAndFlag(0, 2);
				tanks[0].setTimer(Actor.tankIds[index]);
				tanks[0].loadFromDatabase();
				tanks[0].setSprite(AssetLoader.loadCachedSprite(
						Actor.tankMapSprites[index],
						Actor.tankMapImages[index]));
				tanks[0].tag = mapView.name;
				tanks[0].setPosition(x * 24 + 24 / 2, (y + 1) * 24);
				tanks[0].setTile(x, y);
				tanks[0].setHomePos(x, y);
				tanks[0].delay = index;
				refreshSprites();
			} else {
				Player tank = new Player(1);
				tank.setNpcIdAndFlag(tankCount - 1, 2);
				tank.setTimer(Actor.tankIds[index]);
				tank.loadFromDatabase();
				tank.setSprite(AssetLoader.loadCachedSprite(
						Actor.tankMapSprites[index],
						Actor.tankMapImages[index]));
				tank.tag = mapView.name;
				tank.setPosition(x * 24 + 24 / 2, (y + 1) * 24);
				tank.delay = index;
				tank.setTile(x, y);
				tank.setHomePos(x, y);
				Player atank[] = tanks;
				tanks = new Player[atank.length + 1];
				System.arraycopy(atank, 0, tanks, 0, atank.length);
				tanks[atank.length] = null;
				tanks[atank.length] = tank;
				refreshSprites();
			}
		} else if (s.equals("moveDrTKTo")) {
			callApi(script, "moveTKTo");
		} else if (s.equals("moveTKTo")) {
			int y = script.readInt();
			int x = script.readInt();
			String scene = script.readString();
			int actorId = script.readInt();
			// With a positive id, only that unlinked tank moves to the tile in the named scene.
			// Otherwise every unlinked tank is lined up to the right by its array index, so tanks
			// 0 and 2 sent to column 10 land on columns 10 and 12.
			if (actorId > 0) {
				for (int ti = 0; ti < tanks.length; ti++) {
					if (!tanks[ti].linked && tanks[ti].getTimer() == actorId) {
						tanks[ti].tag = scene;
						tanks[ti].setTile(x, y);
						tanks[ti].setPosition(x * 24 + 24 / 2,
								(y + 1) * 24);
						tanks[ti].setHomePos(x, y);
						return;
					}
				}
				return;
			}
			for (int ti = 0; ti < tanks.length; ti++) {
				if (!tanks[ti].linked) {
					tanks[ti].tag = scene;
					tanks[ti].setTile(x + ti, y);
					tanks[ti].setPosition(x * 24 + 24 / 2 + ti * 24,
							(y + 1) * 24);
					tanks[ti].setHomePos(x + ti, y);
				}
			}
		} else if (s.equals("resetNpcArray"))
			refreshSprites();
		else if (s.equals("removeTeam")) {
			// The argument is a team position. Empty tanks are dropped and that row's soldier is
			// put out of his tank before its kind and index are saved as {position, kind, index}.
			// A record for the same position is reused, otherwise one is appended, and then the
			// row is removed from the team.
			int intId = script.readInt();
			detachTeam();
			deployTank(intId);
			for (int ti = 0; teamSaved != null
					&& ti < teamSaved.length; ti++) {
				if (teamSaved[ti][0] != intId)
					continue;
				teamSaved[ti][1] = teamOrder[intId][0];
				teamSaved[ti][2] = teamOrder[intId][1];
				instance.removeTeamMember(intId);
				if (SmsNoteMenu.shield == 1 && !shieldEnabled)
					refreshShield();
				return;
			}

			if (teamSaved == null)
				teamSaved = new int[1][3];
			else {
				int ai2[][] = teamSaved;
				teamSaved = new int[ai2.length + 1][3];
				System.arraycopy(ai2, 0, teamSaved, 0, ai2.length);
			}
			teamSaved[teamSaved.length - 1][0] = intId;
			teamSaved[teamSaved.length - 1][1] = teamOrder[intId][0];
			teamSaved[teamSaved.length - 1][2] = teamOrder[intId][1];
			instance.removeTeamMember(intId);
			if (SmsNoteMenu.shield == 1 && !shieldEnabled)
				refreshShield();
		} else if (s.equals("addTeam")) {
			// Restores the first saved record whose soldier has this id, after dropping empty
			// tanks.
			int npcId = script.readInt();
			detachTeam();
			for (int ti = 0; ti < teamSaved.length; ti++) {
				if (npcId == soldiers[teamSaved[ti][2]].getTimer()) {
					instance.addTeamMember(teamSaved[ti][1], teamSaved[ti][2]);
					break;
				}
			}
			if (SmsNoteMenu.shield == 1 && !shieldEnabled)
				refreshShield();
		} else if (s.equals("appendActor")) {
			// The first soldier creates the array, becomes the party leader and takes the start
			// text as his title. A later soldier is appended, joins the team using his getLevel()
			// as the index, is placed on the previous entry's spot, and the chain is relinked.
			int dbId = script.readInt();
			soldierCount++;
			int index = indexOfDbId(dbId, Actor.actorIds);
			if (soldiers == null) {
				soldiers = new EnemyData[soldierCount];
				soldiers[0] = new EnemyData(Actor.actorIds[index]);
				soldiers[0].setNpcIdAndFlag(0, 1);
				soldiers[0].setTimer(Actor.actorIds[index]);
				soldiers[0].loadStats();
				soldiers[0].setSprite(AssetLoader.loadCachedSprite(
						Actor.actorNames[index], Actor.spriteNames[index]));
				soldiers[0].linked = true;
				soldiers[0].tag = mapView.name;
				soldiers[0].delay = index;
				if (BeginMidlet.startText != null)
					soldiers[0].title = BeginMidlet.startText
							.toString();
				instance.addTeamMember(1, 0);
				refreshSprites();
			} else {
				detachTeam();
				EnemyData soldier = new EnemyData(
						Actor.actorIds[index]);
				soldier.setNpcIdAndFlag(soldierCount - 1, 1);
				soldier.setTimer(Actor.actorIds[index]);
				soldier.loadStats();
				soldier.setSprite(AssetLoader.loadCachedSprite(
						Actor.actorNames[index], Actor.spriteNames[index]));
				soldier.tag = mapView.name;
				EnemyData asoldier[] = soldiers;
				soldiers = new EnemyData[asoldier.length + 1];
				System.arraycopy(asoldier, 0, soldiers, 0, asoldier.length);
				soldiers[asoldier.length] = null;
				soldiers[asoldier.length] = soldier;
				instance.addTeamMember(1, soldier.getLevel());
				int ti = soldierCount - 1;
				soldiers[ti].linked = true;
				soldiers[ti].setPosition(soldiers[ti - 1].getX(),
						soldiers[ti - 1].getY());
				soldiers[ti].setTile(soldiers[ti - 1].getTileX(),
						soldiers[ti - 1].getTileY());
				soldiers[ti].delay = index;
				refreshSprites();
				linkTeam();
			}
		} else if (s.equals("resumeRoleHP"))
			resumeRoleHP();
		else if (s.equals("resumeTankSX")) {
			resumeTankSX(script.readInt());
		} else if (s.equals("addArrow")) {
			int action = script.readInt();
			int y = script.readInt();
			int x = script.readInt();
			Decoration decoration = new Decoration();
			decoration.setPosition(x * 24 + 12,
					(y + 1) * 24);
			decoration.setSprite(AssetLoader.loadCachedSprite(
					"/role/arrow.sprite", "/role/arrow.png"));
			decoration.setFrame(action);
			addBullet(decoration, arrows);
		} else if (s.equals("addTarget")) {
			int id = script.readInt();
			int action = script.readInt();
			int y = script.readInt();
			int x = script.readInt();
			Decoration decoration = new Decoration(id);
			decoration.setPosition(x * 24 + 12,
					(y + 1) * 24);
			decoration.setSprite(AssetLoader.loadCachedSprite(
					"/role/renwubiaoshi.sprite",
					"/role/renwubiaoshi.png"));
			decoration.setFrame(action);
			addBullet(decoration, targets);
		} else if (s.equals("delTarget")) {
			int id = script.readInt();
			for (int ti = 0; ti < targets.size(); ti++) {
				if (((Decoration) targets.elementAt(ti)).decorId == id) {
					targets.removeElementAt(ti);
					return;
				}
			}
		} else if (s.equals("setFocusToSite")) {
			// Computes the view's top-left tile that puts the given tile at the screen centre,
			// clamps it to the map, and queues it for moveMode 3. With the view at (0,0) on a 240
			// by 320 screen the centre tile is (5,6), so centring (20,10) queues view tile (15,4).
			setMoveMode(3);
			int centerX = (mapView.getViewX() + (GameCanvas.screenWidth >> 1))
					/ 24;
			int centerY = (mapView.getViewY() + (GameCanvas.screenHeight >> 1))
					/ 24;
			boolean flag = script.readBoolean();
			int tileY = script.readInt();
			int tileX = script.readInt();
			if (flag)
				ScriptContext.waitCamera = true;
			int offX = tileX - centerX;
			int offY = tileY - centerY;
			int viewX = mapView.getViewX() / 24 + offX;
			int viewY = mapView.getViewY() / 24 + offY;
			if (viewX < 0)
				viewX = 0;
			else if (viewX
					+ mapView.getViewWidth() / 24 > mapView.getCols())
				viewX = mapView.getCols()
						- mapView.getViewWidth() / 24;
			if (viewY < 0)
				viewY = 0;
			else if (viewY
					+ mapView.getViewHeight() / 24 > mapView.getRows())
				viewY = mapView.getRows()
						- mapView.getViewHeight() / 24;
			pushPath(viewX, viewY);
		} else if (s.equals("setWindowPosition")) {
			int first = script.readInt();
			setWindow(script.readInt(), first);
		} else if (s.equals("addBox"))
			addBoxFromScript(script, "/role/box.sprite",
					"/role/box.png");
		else if (s.equals("addSpecialBox"))
			addBoxFromScript(script, "/role/mbox.sprite",
					"/role/mbox.png");
		else if (s.equals("openBox")) {
			int j = script.readInt();
			WorldState.openBox(j);
			Box box = findBox(j);
			if (box != null)
				box.setFrame(1);
			else
				Debug.log((new StringBuffer())
						.append("openBox :").append(j).append("没有找到")
						.toString());
		} else if (s.equals("closeBox")) {
			int j = script.readInt();
			WorldState.closeBox(j);
			Box box = findBox(j);
			if (box != null)
				box.setFrame(0);
			else
				Debug.log((new StringBuffer())
						.append("openBox :").append(j).append("没有找到")
						.toString());
		} else if (s.equals("addRock")) {
			int y = script.readInt();
			int x = script.readInt();
			String s1 = script.readString();
			int id = script.readInt();
			// A box already opened in WorldState is not recreated. Otherwise its script is loaded
			// with the box as listener and the calling script as secondary, and "main" runs.
			if (WorldState.isBoxOpen(id))
				return;
			Box box = new Box(id);
			box.setTile(x, y);
			box.setScriptName((new StringBuffer()).append("").append(s1).toString());
			box.setSecondaryListener(script);
			box.setPrimaryListener(AssetLoader.loadScript(
					(new StringBuffer()).append("").append(s1).toString(),
					box));
			box.showMessage("main");
		} else if (s.equals("openRock")) {
			int j = script.readInt();
			WorldState.openBox(j);
			Box box = findBox(j);
			if (box != null) {
				box.setSecondaryListener(script);
				box.callApi(script, "openRock");
			} else {
				Debug.log((new StringBuffer()).append("openBox :")
						.append(j).append("没有找到").toString());
			}
		} else if (s.equals("delRock")) {
			int j = script.readInt();
			System.out.println((new StringBuffer()).append("del Rock  id=")
					.append(j).toString());
			removeBox(j);
		} else if (s.equals("setMapView")) {
			int tileY = script.readInt();
			// Centres on the tile at once without scrolling. y is capped at the bottom edge and x
			// is used as computed; camera following stops.
			int viewX = 24 * script.readInt() + 12
					- GameCanvas.screenWidth / 2;
			int viewY = Math.min(24 * tileY + 12
					- GameCanvas.screenHeight / 2, mapView.getRows()
					* 24 - GameCanvas.screenHeight);
			mapView.setViewPosition(viewX, viewY);
			ResourcePaths.refresh(mapView);
			setMoveMode(0);
		} else if (s.equals("addNpc")) {
			int y = script.readInt();
			int x = script.readInt();
			String spritePath = script.readString();
			int npcId = script.readInt();
			script.setFinished(false);
			Actor2 actor2 = new Actor2();
			actor2.setNpcIdAndFlag(npcId, 0);
			actor2.setTile(x, y);
			actor2.setPosition(x * 24 + 12,
					(y + 1) * 24);
			actor2.setSecondaryListener(script);
			actor2.setPrimaryListener(AssetLoader.loadScript(
					(new StringBuffer()).append("").append(spritePath)
							.toString(), actor2));
			actor2.showMessage("main");
		} else if (s.equals("addEnemy")) {
			int y = script.readInt();
			int x = script.readInt();
			String spritePath = script.readString();
			int id = script.readInt();
			EnemyNpc enemynpc = new EnemyNpc();
			enemynpc.setNpcId(id);
			enemynpc.setTile(x, y);
			enemynpc.placeAt(x, y);
			enemynpc.setPosition(x * 24 + 12,
					(y + 1) * 24);
			enemynpc.setCallback(AssetLoader.loadScript(
					(new StringBuffer()).append("").append(spritePath)
							.toString(), enemynpc));
			enemynpc.sendEvent("main");
		} else if (s.equals("delEnemy")) {
			int j = script.readInt();
			int size = enemies.size();
			for (int j14 = 0; j14 < size; j14++) {
				if (((EnemyNpc) enemies.elementAt(j14)).getNpcId() == j) {
					enemies.removeElementAt(j14);
					refreshSprites();
					return;
				}
			}
		} else if (s.equals("getBoxId"))
			script.returnInt(boxId);
		else if (s.equals("setViewToNpc")) {
			boolean flag = script.readBoolean();
			int j = script.readInt();
			Actor2 actor2;
			boolean temporary;
			// Id -1 builds a throwaway actor at the given tile, which is dropped after the camera
			// reaches it. Other ids must name an existing NPC. The camera then uses mode 2, and
			// the script waits if the flag is set.
			if (j == -1) {
				int tileY = script.readInt();
				int tileX = script.readInt();
				actor2 = new Actor2();
				actor2.setTile(tileX, tileY);
				actor2.setPosition(tileX * 24 + 12,
						(tileY + 1) * 24);
				temporary = true;
			} else {
				actor2 = findNpc(j);
				if (actor2 == null) {
					Debug.log((new StringBuffer())
							.append("setViewToNpc id 错误：").append(j)
							.toString());
					return;
				}
				temporary = false;
			}
			setViewNpc(actor2, temporary);
			setControlScript(flag, 2, script);
		} else if (s.equals("setViewToSoldier")) {
			boolean flag = script.readBoolean();
			selectedIndex = Actor.indexOfTemplateId(script.readInt());
			followPlayer = false;
			setControlScript(flag, 1, script);
		} else if (s.equals("setViewToPlayer")) {
			boolean flag = script.readBoolean();
			selectedIndex = script.readInt();
			followPlayer = true;
			setControlScript(flag, 1, script);
		} else if (s.equals("setActorAction")) {
			int member = script.readInt();
			if (member >= 0 && member < teamOrder.length) {
				int index = teamOrder[member][1];
				if (teamOrder[member][0] == 0)
					tanks[index].callApi(script, "setAction");
				else if (teamOrder[member][0] == 1)
					soldiers[index].callApi(script, "setAction");
			}
		} else if (s.equals("setSoldierAction")) {
			int id = script.readInt();
			soldiers[Actor.indexOfTemplateId(id)].callApi(script,
					"setAction");
		} else if (s.equals("setNpcAction"))
			setNpcAction(script, "setAction", false);
		else if (s.equals("setNpcRect"))
			setNpcAction(script, "setRect", false);
		else if (s.equals("setNpcPlay"))
			setNpcAction(script, "playAction", true);
		else if (s.equals("setNpcRoute"))
			setNpcAction(script, "setRoute", false);
		else if (s.equals("setNpcPass"))
			setNpcAction(script, "setPass", false);
		else if (s.equals("setControl")) {
			// Enabling input also selects input mode, camera following of team row 0 and the first
			// team member; disabling only stops update() from reading keys.
			if (!script.readBoolean()) {
				controlEnabled = false;
			} else {
				controlEnabled = true;
				setSavedMode(1);
				moveMode = 1;
				selectedIndex = 0;
			}
		} else if (s.equals("loadMap")) {
			// Entering a map re-enables enemies and touches and ends any fade. With
			// ScriptLoader.enabled, a leading "/map" is stripped, so "/map/town" becomes "/town".
			// Per-map data is cleared before the layer is built, and every team member is retagged
			// so they draw on the new map.
			enemyTouch = true;
			EnemyNpc.enabled = true;
			GameCanvas.fadeActive = false;
			mapName = script.readString();
			if (ScriptLoader.enabled
					&& mapName.startsWith("/map"))
				mapName = mapName.substring(4, mapName.length());
			clearMapData();
			loadMap((new StringBuffer()).append("").append(mapName).toString());
			if (teamOrder != null) {
				for (int j3 = 0, j12 = teamOrder.length; j3 < j12; j3++) {
					int kind = teamOrder[j3][0];
					int index = teamOrder[j3][1];
					switch (kind) {
					case 0:
						tanks[index].tag = mapView.name;
						break;

					case 1:
						soldiers[index].tag = mapView.name;
						break;

					default:
						break;
					}
				}
			}
			showLoading = false;
		} else if (s.equals("setMapShow")) {
			showLoading = true;
			mapVisible = true;
		} else if (s.equals("setNpcTo")) {
			int y = script.readInt();
			int x = script.readInt();
			placeNpcById(script.readInt(), x, y);
		} else if (s.equals("setActorTo")) {
			int y = script.readInt();
			int x = script.readInt();
			int member = script.readInt();
			if (member >= teamOrder.length)
				return;
			switch (teamOrder[member][0]) {
			case 0:
				tanks[teamOrder[member][1]].placeAt(x, y);
				break;

			case 1:
				soldiers[teamOrder[member][1]].placeAt(x, y);
				break;

			default:
				break;
			}
		} else if (s.equals("setPlayerTo")) {
			int y = script.readInt();
			placeNpc(null, script.readInt(), y);
		} else if (s.equals("setRoleTo")) {
			int action = script.readInt();
			int y = script.readInt();
			int x = script.readInt();
			int type = script.readInt();
			applyActorState(script.readInt(), type, x, y, action);
		} else if (s.equals("setPlayerAction")) {
			int action = script.readInt();
			player.setFrame(action);
		} else if (s.equals("toLand"))
			toLand();
		else if (s.equals("setActorRoute")) {
			int member = script.readInt();
			boolean flag = script.readBoolean();
			String s4 = script.readString();
			if (member >= 0 && member < teamOrder.length) {
				int j13 = member;
				if (teamOrder[j13][0] == 0) {
					System.out
							.println((new StringBuffer()).append("route =")
									.append(s4).toString());
					tanks[teamOrder[j13][1]].setRouteString(flag, s4, script);
				} else if (teamOrder[j13][0] == 1) {
					if (member == 0)
						player.setSpeed(
								playerSpeedX / 2,
								playerSpeedY / 2);
					soldiers[teamOrder[j13][1]].setRouteString(flag, s4, script);
				}
			} else {
				Debug.log((new StringBuffer())
						.append("setActorAction index1 :").append(member)
						.toString());
				Debug.log((new StringBuffer())
						.append("setActorAction wrong:").append(member)
						.toString());
			}
		} else if (s.equals("setTKRoute")) {
			int id = script.readInt();
			boolean flag = script.readBoolean();
			String s5 = script.readString();
			tanks[Actor.indexOfActorKind(id)].setRouteString(flag, s5, script);
		} else if (s.equals("setSoldierRoute")) {
			int id = script.readInt();
			boolean flag = script.readBoolean();
			String s6 = script.readString();
			if (soldiers[Actor.indexOfTemplateId(id)]
					.getOrder() == -1)
				soldiers[Actor.indexOfTemplateId(id)].setRouteString(flag, s6, script);
			else
				tanks[soldiers[Actor.indexOfTemplateId(id)]
						.getOrder()].setRouteString(flag, s6, script);
		} else if (s.equals("setPlayerRoute"))
			player.callApi(script, "setRoute");
		else if (s.equals("moveTeamTo")) {
			// Builds a route from the leader's tile to the target: a positive column difference
			// walks left and a positive row difference walks up. From (10,5) to (7,8) the route is
			// "L3D3". The team then follows it through routeTeam at half speed for the leader.
			player.setSpeed(playerSpeedX / 2,
					playerSpeedY / 2);
			int routeTag = script.readInt();
			boolean flag = script.readBoolean();
			int y = script.readInt();
			int x = script.readInt();
			int dx = player.getTileX() - x;
			int dy = player.getTileY() - y;
			String s7 = dx == 0 ? "" : dx > 0 ? "L" : "R";
			String s8 = dy == 0 ? "" : dy > 0 ? "U" : "D";
			String s10;
			if (dx != 0 && dy != 0) {
				s10 = (new StringBuffer()).append(s7).append(Math.abs(dx))
						.append(s8).append(Math.abs(dy)).toString();
			} else if (dx != 0) {
				s10 = (new StringBuffer()).append(s7).append(Math.abs(dx))
						.toString();
			} else {
				s10 = (new StringBuffer()).append(s8).append(Math.abs(dy))
						.toString();
			}
			if (s10 != null && s10 != "")
				routeTeam(flag, s10, routeTag, script);
		} else if (s.equals("setTeamRouteBy")) {
			int routeTag = script.readInt();
			boolean flag = script.readBoolean();
			routeTeam(flag, script.readString(), routeTag, script);
		} else if (s.equals("setTeamRoute")) {
			boolean flag = script.readBoolean();
			routeTeam(flag, script.readString(), -1, script);
		} else if (s.equals("setNpcLook")) {
			int frame = script.readInt();
			int id = script.readInt();
			Actor2 actor2 = findNpc(id);
			if (actor2 == null) {
				Debug.log((new StringBuffer())
						.append("setNpcLook id wrong:").append(id)
						.toString());
				return;
			}
			showLook = true;
			actor2.setBodySprite(AssetLoader.loadCachedSprite(
					"/role/look.sprite", "/role/look.png"));
			actor2.setLookAction(frame);
		} else if (s.equals("closeNpcLook")) {
			int id = script.readInt();
			Actor2 actor2 = findNpc(id);
			if (actor2 == null) {
				Debug.log((new StringBuffer())
						.append("closeNpcLook id wrong:").append(id)
						.toString());
				return;
			}
			actor2.setBodySprite((AnimatedSprite) null);
		} else if (s.equals("setPlayerLook")) {
			int frame = script.readInt();
			if (player != null) {
				player.setBodySprite(AssetLoader.loadCachedSprite(
						"/role/look.sprite", "/role/look.png"));
				player.setLookAction(frame);
			}
		} else if (s.equals("setActorLook")) {
			int frame = script.readInt();
			int member = script.readInt();
			int index = teamOrder[member][1];
			if (member >= 0 && member < teamOrder.length) {
				if (teamOrder[member][0] == 0) {
					tanks[index].setBodySprite(AssetLoader.loadCachedSprite(
							"/role/look.sprite", "/role/look.png"));
					tanks[index].setLookAction(frame);
				} else if (teamOrder[member][0] == 1) {
					soldiers[index].setBodySprite(AssetLoader.loadCachedSprite(
							"/role/look.sprite", "/role/look.png"));
					soldiers[index].setLookAction(frame);
				}
			}
		} else if (s.equals("closePlayerLook")) {
			if (player != null)
				player.setBodySprite((AnimatedSprite) null);
		} else if (s.equals("closeActorLook")) {
			int member = script.readInt();
			if (member < teamOrder.length) {
				int index = teamOrder[member][1];
				if (teamOrder[member][0] == 0)
					tanks[index].setBodySprite((AnimatedSprite) null);
				else if (teamOrder[member][0] == 1)
					soldiers[index].setBodySprite((AnimatedSprite) null);
			}
		} else if (s.equals("addScriptTile")) {
			int y = script.readInt();
			int x = script.readInt();
			String s9 = script.readString();
			addScriptTile(new ScriptTile(this, (new StringBuffer())
					.append("").append(s9).toString(), x, y));
		} else if (s.equals("delectScriptTile"))
			removeScriptTile((new StringBuffer()).append("")
					.append(script.readString()).toString());
		else if (s.equals("hideEnemy"))
			hideEnemies();
		else if (s.equals("showEnemy"))
			refreshSprites();
		else if (s.equals("moveNpcTo")) {
			int j = script.readInt();
			Actor2 actor2 = findNpc(j);
			if (actor2 == null) {
				Debug.log((new StringBuffer()).append("moveNpcTo id wrong:")
						.append(j).toString());
				return;
			}
			actor2.callApi(script, "moveTo");
		} else if (s.equals("movePlayerTo")) {
			player.setSpeed(playerSpeedX / 2,
					playerSpeedY / 2);
			player.callApi(script, "moveTo");
		} else if (s.equals("moveActorTo")) {
			int action = script.readInt();
			boolean flag = script.readBoolean();
			int y = script.readInt();
			int x = script.readInt();
			int member = script.readInt();
			if (member == 0)
				player.setSpeed(
						playerSpeedX / 2,
						playerSpeedY / 2);
			if (teamOrder[member][0] == 0)
				tanks[teamOrder[member][1]].moveTo(x, y, flag,
						action, script);
			else if (teamOrder[member][0] == 1)
				soldiers[teamOrder[member][1]].moveTo(x, y,
						flag, action, script);
		} else if (s.equals("setActorDispose")) {
			int j5 = script.readInt();
			int l6 = script.readInt();
			int actionType = script.readInt();
			int l7 = script.readInt();
			int i8 = script.readInt();
			int l8 = script.readInt();
			int i9 = script.readInt();
			int j9 = script.readInt();
			int k9 = script.readInt();
			int l9 = script.readInt();
			int i10 = script.readInt();
			int j10 = script.readInt();
			int k10 = teamOrder[j10][1];
			int i11 = 0;
			int k11 = 0;
			if (teamOrder[j10][0] == 0) {
				i11 = tanks[k10].getTileX() + k9;
				k11 = tanks[k10].getTileY() + j9;
				tanks[k10].moveTo(i11, k11, false, actionType,
						script);
			} else if (teamOrder[j10][0] == 1) {
				i11 = soldiers[k10].getTileX() + k9;
				k11 = soldiers[k10].getTileY() + j9;
				soldiers[k10].moveTo(i11, k11, false,
						actionType, script);
			}
			boolean flag1 = true;
			if (l9 >= 0 && l9 < teamOrder.length) {
				int l11 = i11 + i8;
				int j12 = k11 + l7;
				int k13 = teamOrder[l9][1];
				if (teamOrder[l9][0] == 0)
					tanks[k13].moveTo(l11, j12, flag1, j5,
							script);
				else if (teamOrder[l9][0] == 1) {
					soldiers[k13].moveTo(l11, j12, flag1,
							j5, script);
				}
				flag1 = false;
			}
			if (i10 >= 0 && i10 < teamOrder.length) {
				int i12 = i11 + i9;
				int k12 = k11 + l8;
				int l13 = teamOrder[i10][1];
				if (teamOrder[i10][0] == 0)
					tanks[l13].moveTo(i12, k12, flag1,
							l6, script);
				else if (teamOrder[i10][0] == 1)
					soldiers[l13].moveTo(i12, k12, flag1,
							l6, script);
			}
		} else if (s.equals("setNpcSpeed")) {
			int j = script.readInt();
			Actor2 actor2 = findNpc(j);
			if (actor2 == null) {
				Debug.log((new StringBuffer())
						.append("setNpcSpeed id wrong:").append(j)
						.toString());
				return;
			}
			actor2.callApi(script, "setSpeed");
		} else if (s.equals("setNpcMove")) {
			int j = script.readInt();
			Actor2 actor2 = findNpc(j);
			if (actor2 == null) {
				Debug.log((new StringBuffer())
						.append("setNpcSpeed id wrong:").append(j)
						.toString());
				return;
			}
			actor2.callApi(script, "setMove");
		} else if (s.equals("setPlayerSpeed")) {
			int speedY = script.readInt();
			// Reads y speed before x, applies both to every follower, then to the player.
			playerSpeedX = script.readInt();
			playerSpeedY = speedY;
			for (int j9 = 1; teamOrder != null && j9 < teamOrder.length; j9++) {
				int kind = teamOrder[j9][0];
				switch (kind) {
				case 0:
					tanks[teamOrder[j9][1]].setSpeed(
							playerSpeedX, playerSpeedY);
					break;

				case 1:
					soldiers[teamOrder[j9][1]].setSpeed(
							playerSpeedX, playerSpeedY);
					break;

				default:
					break;
				}
			}
			player.setSpeed(playerSpeedX, playerSpeedY);
		} else if (s.equals("setCameraSpeed")) {
			int speedY = script.readInt();
			cameraSpeedX = script.readInt();
			cameraSpeedY = speedY;
		} else if (s.equals("onTeam"))
			linkTeam();
		else if (s.equals("stopOnTeam"))
			stopOnTeam = script.readBoolean();
		else if (s.equals("clearMemory")) {
			// Drops the cached scripts, clears the map and its lists, and asks GameCanvas to
			// collect garbage.
			BeginMidlet.clearScriptCache(script);
			clearAll();
			GameCanvas.gcRequest = true;
		} else if (s.equals("isHasSpace"))
			script.returnBoolean(Fighter.canAddEffect(script.readInt()));
		else if (s.equals("enterShop")) {
			int first = script.readInt();
			int second = script.readInt();
			int third = script.readInt();
			// Reads three values and hands them to openShop in reverse order.
			BeginMidlet.gameScreen.openShop(third, second, first);
		} else if (s.equals("saleGoods"))
			BeginMidlet.gameScreen.openShop(-100, 0, 0);
		else if (s.equals("setBlast")) {
			// A decoration plays at the tile's bottom centre after the given delay; with the flag
			// set, the script stays pending and is attached to the decoration as its listener.
			boolean flag = script.readBoolean();
			int action = script.readInt();
			int delay = script.readInt();
			int y = script.readInt();
			int x = script.readInt();
			String s2 = script.readString();
			String s3 = script.readString();
			Decoration decoration = new Decoration();
			if (flag) {
				script.setFinished(false);
				decoration.setPrimaryListener(script);
			}
			decoration.setSprite(AssetLoader.loadCachedSprite(
					s3, s2));
			decoration.setFrame(action);
			decoration.setTile(x, y);
			decoration.setPosition(x * 24 + 12,
					(y + 1) * 24);
			decoration.delay = delay;
			showBursts = true;
			bursts.addElement(decoration);
		} else if (s.equals("isEquipment")) {
			boolean flag = script.readBoolean();
			String tagName = script.readString();
			int roleId = script.readInt();
			String trimmed = tagName.trim();
			// A true flag searches tanks, otherwise soldiers, matching the role by timer and parts
			// by trimmed name; true on the first hit.
			if (flag) {
				if (tanks != null) {
					for (int i13 = 0; i13 < tanks.length; i13++)
						if (tanks[i13].timer == roleId) {
							EquipData aequipment[] = tanks[i13].getParts();
							for (int l6 = 0; l6 < aequipment.length; l6++) {
								if (aequipment[l6] != null
										&& aequipment[l6].name.trim()
												.equals(trimmed)) {
									script.returnBoolean(true);
									return;
								}
							}
						}
				}
			} else if (soldiers != null) {
				for (int j13 = 0; j13 < soldiers.length; j13++) {
					if (soldiers[j13].timer == roleId) {
						EquipData aequipment[] = soldiers[j13].getParts();
						for (int k = 0; k < aequipment.length; k++) {
							if (aequipment[k] != null
									&& aequipment[k].name.trim()
											.equals(trimmed)) {
								script.returnBoolean(true);
								return;
							}
						}
					}
				}
			}
			script.returnBoolean(false);
		} else if (s.equals("getEquipmentLv")) {
			boolean flag = script.readBoolean();
			String tagName = script.readString();
			int roleId = script.readInt();
			String trimmed = tagName.trim();
			// Same search as isEquipment but answers the part's level. When nothing matches, a
			// boolean false is returned instead.
			if (flag) {
				if (tanks != null) {
					for (int k13 = 0; k13 < tanks.length; k13++)
						if (tanks[k13].timer == roleId) {
							EquipData aequipment[] = tanks[k13].getParts();
							for (int i7 = 0; i7 < aequipment.length; i7++) {
								if (aequipment[i7] != null
										&& aequipment[i7].name.trim()
												.equals(trimmed)) {
									script.returnInt(aequipment[i7].level);
									return;
								}
							}
						}
				}
			} else if (soldiers != null) {
				for (int l13 = 0; l13 < soldiers.length; l13++) {
					if (soldiers[l13].timer == roleId) {
						EquipData aequipment[] = soldiers[l13].getParts();
						for (int j7 = 0; j7 < aequipment.length; j7++) {
							if (aequipment[j7] != null
									&& aequipment[j7].name.trim()
											.equals(trimmed)) {
								script.returnInt(aequipment[j7].level);
								return;
							}
						}
					}
				}
			}
			script.returnBoolean(false);
		} else if (s.equals("isHaveEquip")) {
			boolean flag = script.readBoolean();
			int slot = script.readInt();
			// Asks whether any tank or soldier has the part slot filled. Tank slots 5 to 8 map to
			// parts 0 to 3, and soldier slots 1, 3 and 4 map to parts 0, 1 and 2. Other slot
			// numbers give false.
			if (flag) {
				if (tanks != null) {
					for (int i14 = 0; i14 < tanks.length; i14++) {
						EquipData aequipment[] = tanks[i14].getParts();
						switch (slot) {
						case 5:
							if (aequipment[0] != null) {
								script.returnBoolean(true);
								return;
							}
							break;

						case 6:
							if (aequipment[1] != null) {
								script.returnBoolean(true);
								return;
							}
							break;

						case 7:
							if (aequipment[2] != null) {
								script.returnBoolean(true);
								return;
							}
							break;

						case 8:
							if (aequipment[3] != null) {
								script.returnBoolean(true);
								return;
							}
							break;

						default:
							break;
						}
					}
				}
			} else if (soldiers != null) {
				for (int j14 = 0; j14 < soldiers.length; j14++) {
					EquipData aequipment[] = soldiers[j14].getParts();
					switch (slot) {
					case 1:
						if (aequipment[0] != null) {
							script.returnBoolean(true);
							return;
						}
						break;

					case 3:
						if (aequipment[1] != null) {
							script.returnBoolean(true);
							return;
						}
						break;

					case 4:
						if (aequipment[2] != null) {
							script.returnBoolean(true);
							return;
						}
						break;

					default:
						break;
					}
				}
			}
			script.returnBoolean(false);
		} else if (s.equals("getPlaneEnterX"))
			script.returnInt(mapView.getViewX() / 16
					+ GameCanvas.screenWidth / 16 + 1);
		else if (s.equals("getPlaneEnterXStr")) {
			// Turns a distance into left steps of at most nine: 23 becomes "L9L9L5". Direction 0
			// measures to just past the right edge of the view; any other measures from the left
			// edge.
			int direction = script.readInt();
			int tileX = player.getTileX();
			int distance;
			if (direction == 0)
				distance = mapView.getViewX() / 16 + GameCanvas.screenWidth
						/ 16 + 1 - tileX;
			else
				distance = tileX - mapView.getViewX() / 16;
			String stepCode = "";
			int bigSteps = distance / 9;
			int smallSteps = distance % 9;
			for (int i = 0; i < bigSteps; i++)
				stepCode = (new StringBuffer()).append(stepCode)
						.append("L9").toString();

			script.returnString((new StringBuffer()).append(stepCode).append("L")
					.append(smallSteps).toString());
		} else if (s.equals("getPlaneEnterY"))
			script.returnInt(mapView.getViewY() / 16
					+ GameCanvas.screenHeight / 16 + 1);
		else if (s.equals("getPlaneEnterYStr")) {
			// Vertical counterpart producing "U" steps, measured to just past the bottom edge for
			// direction 0 and from the top edge otherwise.
			int direction = script.readInt();
			int tileY = player.getTileY();
			int distance;
			if (direction == 0)
				distance = mapView.getViewY() / 16 + GameCanvas.screenHeight
						/ 16 + 1 - tileY;
			else
				distance = tileY - mapView.getViewY() / 16;
			String stepCode = "";
			int bigSteps = distance / 9;
			int smallSteps = distance % 9;
			for (int i = 0; i < bigSteps; i++)
				stepCode = (new StringBuffer()).append(stepCode)
						.append("U9").toString();

			script.returnString((new StringBuffer()).append(stepCode).append("U")
					.append(smallSteps).toString());
		} else if (s.equals("hideAllActor")) {
			if (script.readBoolean()) {
				for (int l5 = 0; l5 < teamOrder.length; l5++)
					switch (teamOrder[l5][0]) {
					case 0:
						tanks[teamOrder[l5][1]].visible = false;
						break;

					case 1:
						soldiers[teamOrder[l5][1]].visible = false;
						break;

					default:
						break;
					}
			} else {
				for (int l5 = 0; l5 < teamOrder.length; l5++)
					switch (teamOrder[l5][0]) {
					case 0:
						tanks[teamOrder[l5][1]].visible = true;
						break;

					case 1:
						soldiers[teamOrder[l5][1]].visible = true;
						break;

					default:
						break;
					}
			}
		} else if (s.equals("cutTow"))
			detachTeam();
		else if (s.equals("upDateShield"))
			upDateShield();
		else if (s.equals("alterShield")) {
			shieldEnabled = script.readBoolean();
			if (!shieldEnabled)
				refreshShield();
		} else if (s.equals("getMoveTKCost")) {
			// Charges 200 for each tank not in the follow chain.
			int count = 0;
			for (int i6 = 0; tanks != null && i6 < tanks.length; i6++)
				if (!tanks[i6].linked)
					count++;

			script.returnInt(count * 200);
		} else if (s.equals("touchEnemy"))
			enemyTouch = script.readBoolean();
		else if (s.equals("isHaveGoods")) {
			// True when any buff or debuff slot is filled or any team member has a part equipped.
			// Nothing is returned when the buff array is null.
			if (Fighter.buffs != null) {
				for (int i = 0; i < Fighter.buffs.length; i++)
					if (Fighter.buffs[i] != null) {
						script.returnBoolean(true);
						return;
					}

				if (Fighter.debuffs != null) {
					for (int j3 = 0; j3 < Fighter.debuffs.length; j3++)
						if (Fighter.debuffs[j3] != null) {
							script.returnBoolean(true);
							return;
						}
				}
				for (int l6 = 0; l6 < teamOrder.length; l6++) {
					EquipData aequipment[] = (teamOrder[l6][0] == 0 ? (Fighter[]) tanks
							: (Fighter[]) soldiers)[teamOrder[l6][1]].getParts();
					for (int j11 = 0; aequipment != null
							&& j11 < aequipment.length; j11++) {
						if (aequipment[j11] != null) {
							script.returnBoolean(true);
							return;
						}
					}
				}
				script.returnBoolean(false);
			}
		} else if (s.equals("isMaxLv"))
			script.returnBoolean(isMaxLevel());
		else if (s.equals("updateLv"))
			updateLv((short) script.readInt());
		else if (s.equals("clearBgBuff"))
			BlackScreen.reset();
		else if (s.equals("createBgBuff")) {
		} else if (s.equals("registerTime")) {
			// Starts a countdown from the current frame with the given limit and stores the
			// accompanying string; clearRegister resets the same fields.
			GameCanvas.getInstance().countdownStart = GameCanvas.frameCount;
			GameCanvas.getInstance().countdownActive = true;
			GameCanvas.getInstance().countdownLimit = script.readInt();
			GameCanvas.getInstance().pendingUrl = script.readString();
		} else if (s.equals("clearRegister")) {
			GameCanvas.getInstance().countdownStart = 0L;
			GameCanvas.getInstance().countdownActive = false;
			GameCanvas.getInstance().countdownLimit = 0;
			GameCanvas.getInstance().pendingUrl = null;
			GameCanvas.getInstance().timeNumImage = null;
		} else if (s.equals("isHaveKey")) {
			System.out.println((new StringBuffer())
					.append("Sms.isHaveKey =").append(SmsNoteMenu.haveKey).toString());
			script.returnInt(SmsNoteMenu.haveKey);
		}
	}

	/**
	 * Position of the id in the table, or -1 after logging when it is absent.
	 */
	private int indexOfDbId(int i, int ai[]) {
		for (int j = 0; j < ai.length; j++)
			if (i == ai[j])
				return j;

		System.out.println((new StringBuffer()).append("没有找到该dbid=").append(i)
				.toString());
		return -1;
	}

	/**
	 * Same layout as refreshSprites but with the enemy group left out, so enemies are neither
	 * drawn nor updated until showEnemy rebuilds the full list.
	 */
	public void hideEnemies() {
		int i = 0;
		int j = npcs.size();
		int k = boxes.size();
		int l = 0;
		int i1 = fixedSprites.size();
		int j1 = 0;
		int k1 = 0;
		if (soldiers != null)
			j1 = soldiers.length;
		if (tanks != null)
			k1 = tanks.length;
		sprites = new Sprite[(i + j + k + l + i1 + j1 + k1)];
		for (int l1 = 0; l1 < j; l1++)
			sprites[l1 + i] = (Sprite) npcs
					.elementAt(l1);

		for (int i2 = 0; i2 < k; i2++)
			sprites[i2 + i + j] = (Sprite) boxes
					.elementAt(i2);

		for (int j2 = 0; j2 < i1; j2++)
			sprites[j2 + i + j + k + l] = (Sprite) fixedSprites
					.elementAt(j2);

		for (int k2 = 0; k2 < j1; k2++)
			sprites[k2 + i + j + k + l + i1] = soldiers[k2];

		for (int l2 = 0; l2 < k1; l2++)
			sprites[l2 + i + j + k + l + i1 + j1] = tanks[l2];
	}

	/**
	 * Orders sprites by y for key 0: with flag false, lower y sorts first, so sprites further down
	 * the screen draw later and on top. Equal y, or any other key, compares as equal.
	 */
	public int compare(Object obj, Object obj1, int i, boolean flag) {
		if (i == 0) {
			Sprite sprite1 = (Sprite) obj;
			Sprite sprite2 = (Sprite) obj1;
			if (sprite1.getY() < sprite2.getY()) {
				if (flag)
					return 1;
				else
					return -1;
			}
			if (sprite1.getY() > sprite2.getY()) {
				if (flag)
					return -1;
				else
					return 1;
			}
		}
		return 0;
	}

	/**
	 * Clears everything tied to the current map (images, cached sprites, NPCs, decorations, boxes,
	 * enemies, tags, script tiles and the draw list) but leaves the party arrays intact.
	 */
	public static void clearMapData() {
		images.removeAllElements();
		if (AssetLoader.spriteCache != null)
			AssetLoader.spriteCache.clear();
		npcs.removeAllElements();
		arrows.removeAllElements();
		targets.removeAllElements();
		boxes.removeAllElements();
		enemies.removeAllElements();
		fixedSprites.removeAllElements();
		mapTileTags.removeAllElements();
		scriptTiles.removeAllElements();
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = null;

			sprites = null;
		}
		dialogScript = null;
		boxScript = null;
	}

	/**
	 * Full teardown: releases the layer and the flyer sprite, clears per-map data and stops input.
	 */
	public static void clearAll() {
		controlMode = 0;
		if (mapView != null)
			mapView.release();
		mapView = null;
		sprites = null;
		clearMapData();
		targetNpc = null;
		bgImage = null;
		if (addThreeSprite != null) {
			addThreeSprite.release();
			addThreeSprite = null;
		}
		addThreeActive = false;
	}

	/**
	 * Drops the party completely: order, soldiers and tanks, both counts, the buff slots and the
	 * fighter id counter.
	 */
	public static void resetTeam() {
		if (teamOrder != null) {
			for (int i = 0; i < teamOrder.length; i++)
				teamOrder[i] = null;
		}
		teamOrder = null;
		if (soldiers != null) {
			for (int j = 0; j < soldiers.length; j++)
				soldiers[j] = null;
		}
		soldiers = null;
		if (tanks != null) {
			for (int k = 0; k < tanks.length; k++)
				tanks[k] = null;
		}
		tanks = null;
		soldierCount = ((tankCount = 0));
		Fighter.resetBuffs();
		Fighter.nextId = 0;
	}

	public void onExit() {
	}

	/**
	 * Finishes loading once loadTicks has reached 20, hiding the loading screen.
	 */
	public void tickLoad() {
		if (loadTicks != 1 && loadTicks != 2 && loadTicks != 3 && loadTicks >= 20) {
			loadState = 1;
			showLoading = false;
		}
		loadTicks++;
	}

	/**
	 * Refills the soldiers value of every soldier in the team to its maximum, including the
	 * soldier carried by a tank.
	 */
	public void resumeRoleHP() {
		for (int j = 0; j < teamOrder.length; j++) {
			int l = teamOrder[j][1];
			switch (teamOrder[j][0]) {
			case 0:
				if (tanks[l].getTargetIndex() != -1)
					soldiers[tanks[l].getTargetIndex()].soldiers = soldiers[tanks[l]
							.getTargetIndex()].getMaxSoldiers();
				break;

			case 1:
				soldiers[l].soldiers = soldiers[l].getMaxSoldiers();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Restores the given amount on tank parts of kinds 5 to 7 for every tank in the team; soldier
	 * rows are skipped.
	 */
	public void resumeTankSX(int i) {
		for (int l = 0; l < teamOrder.length; l++) {
			switch (teamOrder[l][0]) {
			case 0:
				EquipData aequipment[] = tanks[teamOrder[l][1]]
						.getParts();
				for (int j1 = 0; j1 < aequipment.length; j1++)
					// only the weapons (kinds 5-7) hold the ammunition that restoreStat refills
					if (aequipment[j1] != null && aequipment[j1].kind >= 5
							&& aequipment[j1].kind <= 7)
						aequipment[j1].restoreStat(i);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Releases the tank's sprite and slots, then closes the gap in a one-shorter array. The last
	 * tank leaves the array null. Team rows and carried-soldier indices are not adjusted here.
	 */
	private void removeTank(int i) {
		Player atank[] = MapScene.tanks;
		MapScene.tanks[i].getSprite().release();
		MapScene.tanks[i].releaseSlots();
		MapScene.tanks[i] = null;
		if (tankCount > 0)
			tankCount--;
		if (atank.length == 1) {
			MapScene.tanks = null;
			return;
		}
		MapScene.tanks = new Player[atank.length - 1];
		if (i == 0)
			System.arraycopy(atank, 1, MapScene.tanks, 0, atank.length - 1);
		else if (i == atank.length - 1)
			System.arraycopy(atank, 0, MapScene.tanks, 0, atank.length - 1);
		else {
			System.arraycopy(atank, 0, MapScene.tanks, 0, i);
			System.arraycopy(atank, i + 1, MapScene.tanks, i, (atank.length - i)
					- 1);
		}
	}

	private void removeSoldier(int i) {
		// Removing the only soldier just nulls the array, leaving the team rows and soldierCount
		// unchanged.
		if (MapScene.soldiers.length <= 1) {
			MapScene.soldiers = null;
			return;
		}
		EnemyData asoldier[] = MapScene.soldiers;
		int ai[][] = MapScene.teamOrder;
		// the soldier's team entry moves to the end, which the copies below leave out; the soldiers
		// after him move down one, in the team and as drivers; the team's new first entry leads
		int k = ai.length - 1;
		for (int j = 0; j < ai.length; j++)
			if (ai[j][0] == 1 && ai[j][1] == i)
				k = j;
			else if (ai[j][0] == 1 && ai[j][1] > i)
				ai[j][1]--;
		int removed[] = ai[k];
		System.arraycopy(ai, k + 1, ai, k, ai.length - 1 - k);
		ai[ai.length - 1] = removed;
		// Tanks carrying a soldier above the removed one point one index lower, matching the
		// shifted array.
		for (int j = 0; tanks != null && j < tanks.length; j++)
			if (tanks[j].getTargetIndex() > i)
				tanks[j].setTargetIndex(tanks[j].getTargetIndex() - 1);
		MapScene.soldiers = new EnemyData[asoldier.length - 1];
		MapScene.teamOrder = new int[ai.length - 1][ai[0].length];
		if (i == 0) {
			System.arraycopy(asoldier, 1, MapScene.soldiers, 0,
					asoldier.length - 1);
			System.arraycopy(ai, 0, MapScene.teamOrder, 0, ai.length - 1);
			if (MapScene.teamOrder[0][0] == 1)
				setPlayer(MapScene.soldiers[0]);
		} else if (i == asoldier.length - 1) {
			System.arraycopy(asoldier, 0, MapScene.soldiers, 0,
					asoldier.length - 1);
			System.arraycopy(ai, 0, MapScene.teamOrder, 0, ai.length - 1);
		} else {
			System.arraycopy(asoldier, 0, MapScene.soldiers, 0, i);
			System.arraycopy(asoldier, i + 1, MapScene.soldiers, i,
					(asoldier.length - i) - 1);
			System.arraycopy(ai, 0, MapScene.teamOrder, 0, ai.length - 1);
			if (MapScene.teamOrder[0][0] == 1)
				setPlayer(MapScene.soldiers[0]);
		}
		// The leader is recomputed from the new row 0, whatever its kind.
		if (MapScene.teamOrder.length > 0)
			setPlayer(getActorOf(MapScene.teamOrder[0][0],
					MapScene.teamOrder[0][1]));
		if (soldierCount > 0)
			soldierCount--;
	}

	/**
	 * Linear search of mapIds; -1 when the name is not listed.
	 */
	public int indexOfMap(String s) {
		int i = -1;
		for (int j = 0, k = mapIds.length; j < k; j++) {
			if (!s.equals(mapIds[j]))
				continue;
			i = j;
			break;
		}
		return i;
	}

	/**
	 * Moves every follower onto its predecessor's position, tile and step values, so the whole
	 * team stands stacked on the leader before linkTeam queues them.
	 */
	public void linkTeamPos() {
		if (teamOrder != null && teamOrder.length > 1) {
			for (int i1 = 1; teamOrder != null && i1 < teamOrder.length; i1++) {
				int j1 = teamOrder[i1][0];
				int k1 = teamOrder[i1 - 1][0];
				int l1 = teamOrder[i1][1];
				int i2 = teamOrder[i1 - 1][1];
				Actor2 actor2 = k1 == 0 ? tanks[i2] : soldiers[i2];
				switch (j1) {
				case 0:
					tanks[l1].setPosition(actor2.getX(), actor2.getY());
					tanks[l1].setTile(actor2.getTileX(), actor2.getTileY());
					tanks[l1].setTile(actor2.getTileX(), actor2.getTileY());
					tanks[l1].stepX = actor2.stepX;
					tanks[l1].stepY = actor2.stepY;
					break;

				case 1:
					soldiers[l1].setPosition(actor2.getX(), actor2.getY());
					soldiers[l1].setTile(actor2.getTileX(), actor2.getTileY());
					soldiers[l1].stepX = actor2.stepX;
					soldiers[l1].stepY = actor2.stepY;
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * One-step route from (i, j) toward (k, l), horizontal first: (5,5) toward (7,5) gives "R1".
	 * The same tile gives "".
	 */
	public final String directionCode(int i, int j, int k, int l) {
		int i1 = k - i;
		int j1 = l - j;
		if (i1 != 0)
			if (i1 > 0)
				return "R1";
			else
				return "L1";
		if (j1 != 0)
			if (j1 > 0)
				return "D1";
			else
				return "U1";
		return "";
	}

	/**
	 * Removes one step from the last segment: "L9" becomes "L8", "L3D1" becomes "L3", and "D1" or
	 * a string shorter than two becomes "". Only the final character is read as the count.
	 */
	public final String decrementStep(String s) {
		System.out.println((new StringBuffer()).append(" oldS   ").append(s)
				.toString());
		StringBuffer stringbuffer = new StringBuffer(s);
		int i = s.length();
		int j = 0;
		if (i < 2)
			return "";
		j = Integer.valueOf(String.
				valueOf(stringbuffer.charAt(i - 1))).intValue();
		if (j > 1)
			return (new StringBuffer()).append(
					stringbuffer.deleteCharAt(stringbuffer.length() - 1))
					.append(String.valueOf(j - 1)).toString();
		if (s.length() > 2) {
			stringbuffer.setLength(i - 2);
			return stringbuffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * The leader follows the given route. Each later member first steps onto the tile where the
	 * previous member stood, then follows that member's route minus its last step. With the leader
	 * at (10,5) on "L3D3", a follower at (11,5) gets "L1L3D2". A predecessor route of two
	 * characters or fewer adds no joining step. Only the leader gets the script, and routeTag is
	 * set when not -1.
	 */
	public void routeTeam(boolean flag, String s, int i, ScriptContext script) {
		String as[] = new String[teamOrder.length];
		as[0] = s;
		int j = 0;
		int k = 0;
		int i2 = teamOrder.length;
		player.setSpeed(playerSpeedX / 2,
				playerSpeedY / 2);
		for (int j2 = 0; j2 < i2; j2++)
			if (teamOrder[j2][0] == 0) {
				int k2 = tanks[teamOrder[j2][1]].getTileX();
				int l = tanks[teamOrder[j2][1]].getTileY();
				boolean flag1 = flag;
				if (j2 != 0) {
					String s1 = as[j2 - 1].length() <= 2 ? "" : directionCode(
							k2, l, j, k);
					as[j2] = (new StringBuffer()).append(s1)
							.append(decrementStep(as[j2 - 1])).toString();
				}
				if (as[j2] != null && !as[j2].equals("")) {
					tanks[teamOrder[j2][1]].setRouteString(flag1, as[j2],
							j2 != 0 ? null : script);
					if (i != -1)
						tanks[teamOrder[j2][1]].routeTag = i;
					j = k2;
					k = l;
				}
			} else if (teamOrder[j2][0] == 1) {
				int l2 = soldiers[teamOrder[j2][1]].getTileX();
				int i3 = soldiers[teamOrder[j2][1]].getTileY();
				boolean flag2 = flag;
				if (j2 != 0) {
					String s2 = as[j2 - 1].length() <= 2 ? "" : directionCode(
							l2, i3, j, k);
					as[j2] = (new StringBuffer()).append(s2)
							.append(decrementStep(as[j2 - 1])).toString();
					System.out
							.println((new StringBuffer())
									.append("11 =")
									.append(
											as[j2 - 1].length() <= 2 ? ""
													: directionCode(l2, i3, j,
															k)).toString());
				}
				if (as[j2] != null && !as[j2].equals("")) {
					soldiers[teamOrder[j2][1]].setRouteString(flag2, as[j2],
							j2 != 0 ? null : script);
					if (i != -1)
						soldiers[teamOrder[j2][1]].routeTag = i;
					j = l2;
					k = i3;
				}
			}
	}

	public void loadBzSprite() {
		bzImage = AssetLoader.loadImage(bzImage,
				"/role/bz.png");
		bzSprite = AssetLoader.createSprite("/role/bz.sprite",
				bzImage);
	}

	/**
	 * Returns true as soon as any equipped part in the team, including parts of a carried soldier,
	 * has a level other than 9; false when all are 9 or nothing is equipped.
	 */
	public boolean isMaxLevel() {
		for (int i = 0; i < teamOrder.length; i++)
			switch (teamOrder[i][0]) {
			case 0:
				EquipData aequipment[] = tanks[teamOrder[i][1]]
						.getParts();
				for (int j = 0; j < aequipment.length; j++)
					if (aequipment[j] != null && aequipment[j].level != 9)
						return true;

				int j1 = tanks[teamOrder[i][1]].getTargetIndex();
				if (j1 != -1) {
					EquipData aequipment2[] = soldiers[j1]
							.getParts();
					for (int k1 = 0; k1 < aequipment2.length; k1++)
						if (aequipment2[k1] != null
								&& aequipment2[k1].level != 9)
							return true;
				}
				break;

			case 1:
				EquipData aequipment1[] = soldiers[teamOrder[i][1]]
						.getParts();
				for (int k = 0; k < aequipment1.length; k++)
					if (aequipment1[k] != null && aequipment1[k].level != 9)
						return true;
				break;

			default:
				break;
			}
		return false;
	}

	/**
	 * Raises the equipment of every team member, including a carried soldier. The true flag marks
	 * soldier parts.
	 */
	public void updateLv(short word0) {
		for (int i = 0; i < teamOrder.length; i++)
			switch (teamOrder[i][0]) {
			case 0:
				upgradeEquipment(tanks[teamOrder[i][1]].getParts(),
						false, word0, tanks[teamOrder[i][1]]);
				int j = tanks[teamOrder[i][1]].getTargetIndex();
				if (j != -1)
					upgradeEquipment(soldiers[j].getParts(), true,
							word0, soldiers[j]);
				break;

			case 1:
				upgradeEquipment(soldiers[teamOrder[i][1]].getParts(),
						true, word0, soldiers[teamOrder[i][1]]);
				break;

			default:
				break;
			}
	}

	/**
	 * For each part below level 9, sets its level to the current level plus the given amount,
	 * dispatches a copy of the raised part for the owner, then calls setLevel(false, amount) on
	 * the original.
	 */
	private void upgradeEquipment(EquipData[] equips, boolean z1, short level,
			Fighter owner) {
		for (int i = 0; equips != null && i < equips.length; i++)
			if (equips[i] != null && equips[i].level < 9) {
				equips[i].setLevel(true, (short) (equips[i].level + level));
				EquipData copy = new EquipData();
				equips[i].copyTo(copy);
				equips[i].setLevel(false, level);
				Fighter.dispatchEvent(copy, false, z1, owner, -1);
			}
	}

	/**
	 * Loads the three slot name pairs when none are given. Elapsed frames are multiplied by 63 and
	 * divided into hours and minutes: 100000 frames give 6,300,000, which is 1 hour and 45 minutes
	 * and is stored as "1:45" with the map name. Time, names, the record and the chip are then
	 * saved for the slot.
	 */
	public static void saveGame(String[][] saves, int slot) {
		if (saves == null) {
			saves = new String[3][2];
			for (int i = 0; i < saves.length; i++) {
				saves[i] = SaveManager.loadNames(i);
			}
		}
		long l = (GameCanvas.frameCount + GameCanvas.loadedTime) * 63L;
		int k1 = 0;
		k1 = (int) (l / 3600000L);
		int k2 = (int) (l % 3600000L / 60000L);
		saves[slot][0] = (new StringBuffer()).append("主角名       ")
				.append(soldiers[0].title).toString();
		System.out.println((new StringBuffer()).append(" hour =").append(k1)
				.append("   minute=").append(k2).toString());
		saves[slot][1] = (new StringBuffer()).append(k1)
				.append(":").append(k2).append("  ").append(instance.mapNameText)
				.toString();
		SaveManager.saveTime(GameCanvas.frameCount + GameCanvas.loadedTime, (byte) slot);
		SaveManager.saveNames(saves[slot], slot);
		SaveManager.saveRecord((new StringBuffer()).append("game").append(slot).toString());
		if (BeginMidlet.gameScreen != null)
			BeginMidlet.gameScreen.setSaveSlot(saves[slot], slot);
		SaveManager.saveChip(slot);
	}

	/**
	 * Types 0 and 2 add count consumables; types 1 and 3 add count copies of an equipment entry,
	 * set to the given level first when it is not 0. With the flag, a pickup message shows the
	 * item name and count.
	 */
	private void addGoods(int type, int id, int count, short level,
			boolean showMessage) {
		String s = "";
		switch (type) {
		case 0:
		case 2:
			Consumable consumable = new Consumable(id);
			consumable.category = type;
			consumable.loadData();
			s = consumable.name;
			for (int i1 = 0; i1 < count; i1++)
				Fighter.addEffect(consumable);
			break;

		case 1:
		case 3:
			EquipData equipData = new EquipData(id);
			equipData.category = type;
			equipData.load();
			s = equipData.name;
			if (level != 0) {
				equipData.setLevel(true, level);
				EquipData equipData2 = new EquipData();
				equipData.copyTo(equipData2);
				equipData = equipData2;
			}
			for (int i2 = 0; i2 < count; i2++)
				Fighter.addEffect(equipData);
			break;

		default:
			break;
		}
		if (showMessage) {
			MessageBox.showMoneyEffect = true;
			BeginMidlet
					.getInstance()
					.showMessageAt(
							60,
							0,
							(new StringBuffer()).append("获得：").append(s)
									.append("X").append(count).toString());
		}
	}

	/**
	 * Passes an NPC command to the NPC found by id, logging and returning when none exists. The
	 * flag also attaches the calling script as the NPC's secondary listener.
	 */
	private void setNpcAction(ScriptContext script, String s, boolean flag) {
		int i = script.readInt();
		Actor2 actor2 = findNpc(i);
		if (actor2 == null) {
			Debug.log((new StringBuffer()).append("setNpc id :").append(i)
					.toString());
			Debug.log((new StringBuffer()).append(s).append(" wrong:")
					.append(i).toString());
			return;
		}
		if (flag)
			actor2.setSecondaryListener(script);
		actor2.callApi(script, s);
	}

	/**
	 * Builds a box at the tile's bottom centre with its script name. It starts on frame 1 if
	 * WorldState already marks it open and frame 0 otherwise, and it is added so it draws and
	 * blocks movement.
	 */
	private void addBoxFromScript(ScriptContext script, String s, String s1) {
		int y = script.readInt();
		int x = script.readInt();
		String s2 = script.readString();
		int id = script.readInt();
		Box box = new Box(id);
		box.setTile(x, y);
		box.setPosition(x * 24 + 12, (y + 1) * 24);
		box.setSprite(AssetLoader.loadCachedSprite(s, s1));
		box.setScriptName((new StringBuffer()).append("").append(s2).toString());
		if (WorldState.isBoxOpen(id))
			box.setFrame(1);
		else
			box.setFrame(0);
		addBox(box);
	}
}
