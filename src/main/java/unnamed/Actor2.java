/*
 * Drives a scripted map actor. A script engine calls callApi with command names that set a route
 * string, a tile target or a list of wander points, and update, run once per tick, dispatches on
 * state to carry them out. Movement alternates between choosing the next tile (phase or routeMode
 * 1) and sliding the pixel position toward that tile's bottom-centre point (phase or routeMode 2)
 * at speed/1000 pixels per tick. A waiting script context can be stored and released when the
 * movement ends. save and load write and read the same fields in the same order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor2 extends Sprite implements CallApiListener {
	public Actor2() {
		// Speeds are in thousandths of a pixel per tick, so 6000 moves 6 pixels a tick and a
		// 24-pixel tile takes 4 ticks.
		speedY = speedX = 6000;
		stepCounter = 0;
		stepSize = 1;
		stepValue = 0;
		offsetX = 0;
		// Draws the body 42 pixels above the foot point that the pixel position marks.
		offsetY = -42;
		// -1 means no frame is queued for when a moveTo finishes.
		pendingAction = -1;
		npcFlag = 0;
	}

	public void setState(int i) {
		state = i;
	}

	public void setBodySprite(AnimatedSprite animatedsprite) {
		bodySprite = animatedsprite;
	}

	public void setLookAction(int i) {
		if (bodySprite != null)
			bodySprite.setAction(i);
		else
			Debug.log("setLookAction wrong: null");
	}

	public void draw2(Graphics g, int xx, int yy) {
		// Advances the animation before drawing, so draw2 must be called once per frame for the
		// body to animate.
		bodySprite.nextFrame();
		bodySprite.paint(g, xx + offsetX, yy + offsetY);
	}

	public void update() {
		super.update();
		// State 0 waits, 1 walks a route string, 2 walks to a tile given by moveTo, and 3 wanders
		// between the points given by setMove.
		switch (state) {
		case 0:
			idle();
			// Wandering resumes only after pathDelay ticks, and never while saveState has
			// suspended the actor; phase 1 makes the next moveAlongPath choose a tile first.
			if (!suspended && pathX != null && pathY != null) {
				pathTimer++;
				if (pathTimer >= pathDelay) {
					pathTimer = 0;
					setState(3);
				}
				phase = 1;
			}
			break;

		case 1:
			followRoute();
			break;

		case 2:
			moveAlongPath();
			break;

		case 3:
			// moveMode 2 asks for a fresh random point from the setMove list; it is set to 1 so
			// the same point is kept until reached, when moveAlongPath puts it back to 2.
			if (moveMode == 2) {
				if (pathX != null && pathY != null) {
					int index = DataReader.randomInt(0, pathX.length - 1);
					targetX = pathX[index];
					targetY = pathY[index];
				}
				moveMode = 1;
			}
			moveAlongPath();
			break;
		}
	}

	public void moveAlongPath() {
		// Phase 1 decides the next tile and phase 2 slides the pixels; on arrival phase 2 sets the
		// tile and immediately re-runs phase 1, so no tick is spent standing.
		if (phase == 1) {
			// Reaching the target ends the move: the actor goes back to state 0, the stored script
			// context is released, walking frames turn into standing frames and any frame queued
			// by moveTo is applied.
			if (tileX == targetX && tileY == targetY) {
				setState(0);
				if (clickListener != null) {
					clickListener.setFinished(true);
					clickListener = null;
					MapScene.npcLeading = false;
				}
				faceDefault();
				moveMode = 2;
				if (pendingAction != -1) {
					setFrame(pendingAction);
					pendingAction = -1;
				}
				if (MapScene.player != null)
					MapScene.player.setSpeed(MapScene.playerSpeedX,
							MapScene.playerSpeedY);
			} else {
				findPath(tileX, tileY, targetX, targetY);
			}
		} else if (phase == 2) {
			// Each axis moves by speed/1000 and is clamped so it never passes the target; at 6 per
			// tick from 12 to 36 it goes 18, 24, 30, 36.
			if (pixelX < targetPixelX)
				pixelX = Math.min(pixelX + speedX / 1000, targetPixelX);
			else if (pixelX > targetPixelX)
				pixelX = Math.max(pixelX - speedX / 1000, targetPixelX);
			if (pixelY < targetPixelY)
				pixelY = Math.min(targetPixelY, pixelY + speedY / 1000);
			else if (pixelY > targetPixelY)
				pixelY = Math.max(targetPixelY, pixelY - speedY / 1000);
			if (pixelX == targetPixelX && pixelY == targetPixelY) {
				lastTileX = tileX;
				lastTileY = tileY;
				setTile(targetTileX, targetTileY);
				phase = 1;
				moveAlongPath();
			}
		}
	}

	public void idle() {
	}

	public void followRoute() {
		if (routeMode == 1) {
			// Past the last step the route ends the same way a moveTo does, and the stored context
			// is also dropped so it is released only once.
			if (routeIndex >= routeSteps.length) {
				setState(0);
				if (clickListener != null) {
					clickListener.setFinished(true);
					clickListener = null;
					if (MapScene.player != null)
						MapScene.player.setSpeed(MapScene.playerSpeedX,
								MapScene.playerSpeedY);
				}
				faceDefault();
				if (pendingAction != -1) {
					setFrame(pendingAction);
					pendingAction = -1;
				}
				return;
			}
			System.out.println(routeIndex);
			System.out.println(routeSteps[routeIndex].charAt(1));
			// a step is a direction letter followed by a digit giving the tile count
			char dir = routeSteps[routeIndex].charAt(0);
			// Subtracting 48 turns the digit character into its value, so "D3" walks three tiles
			// down and "L0" only turns to face left without moving.
			int length = routeSteps[routeIndex].charAt(1) - 48;
			stepValue = length;
			stepCounter = length;
			stepSize = length;
			// A non-digit second character gives a value outside 0 to 9 and stops the route on the
			// same step, logged again on every tick.
			if (length < 0 || length > 9) {
				Debug.log((new StringBuffer())
						.append("routeLogic step wrong:")
						.append(routeSteps[routeIndex]).toString());
				return;
			}
			switch (dir) {
			case 68: // 'D'
			case 100: // 'd'
				// A zero count turns the actor with a standing frame and moves to the next step on
				// the following tick; a non-zero count sets a walking frame and a target stepSize
				// tiles away, then routeMode 2 slides there.
				if (length == 0) {
					setFrame(0);
					routeIndex++;
				} else {
					setFrame(4);
					setHomePos(getTileX(), getTileY() + stepSize);
					routeMode = 2;
				}
				return;

			case 76: // 'L'
			case 108: // 'l'
				if (length == 0) {
					setFrame(1);
					routeIndex++;
				} else {
					setFrame(5);
					setHomePos(getTileX() - stepSize, getTileY());
					routeMode = 2;
				}
				return;

			case 82: // 'R'
			case 114: // 'r'
				if (length == 0) {
					setFrame(3);
					routeIndex++;
				} else {
					setFrame(7);
					setHomePos(getTileX() + stepSize, getTileY());
					routeMode = 2;
				}
				return;

			case 85: // 'U'
			case 117: // 'u'
				if (length == 0) {
					setFrame(2);
					routeIndex++;
				} else {
					setFrame(6);
					setHomePos(getTileX(), getTileY() - stepSize);
					routeMode = 2;
				}
				return;
			}
			Debug.log((new StringBuffer()).append("routeLogic dir wrong:")
					.append(routeSteps[routeIndex]).toString());
		} else if (routeMode == 2) {
			if (pixelX < targetPixelX) {
				pixelX = Math.min(pixelX + speedX / 1000, targetPixelX);
			} else if (pixelX > targetPixelX) {
				pixelX = Math.max(pixelX - speedX / 1000, targetPixelX);
			}
			if (pixelY < targetPixelY) {
				pixelY = Math.min(targetPixelY, pixelY + speedY / 1000);
			} else if (pixelY > targetPixelY) {
				pixelY = Math.max(targetPixelY, pixelY - speedY / 1000);
			}
			setPosition(pixelX, pixelY);
			if (pixelX == targetPixelX && pixelY == targetPixelY) {
				// Both counters hold the step length, so reaching the target advances routeIndex
				// to the next step.
				if (stepCounter == stepValue) {
					routeIndex++;
					stepCounter = 0;
				}
				setTile(targetTileX, targetTileY);
				routeMode = 1;
			}
		}
	}

	public void setTargetPos(int i, int j) {
		targetPixelX = i;
		targetPixelY = j;
	}

	public int getTargetX() {
		return targetPixelX;
	}

	public int getTargetY() {
		return targetPixelY;
	}

	public int getTargetTileX() {
		return targetTileX;
	}

	public int getTargetTileY() {
		return targetTileY;
	}

	public int getSpeedX() {
		return speedX;
	}

	public int getSpeedY() {
		return speedY;
	}

	public void setSpeed(int i, int j) {
		speedX = i;
		speedY = j;
	}

	// tiles are 24 pixels; the pixel position is the bottom centre of the tile
	public void setHomePos(int i, int j) {
		targetTileX = i;
		targetTileY = j;
		// For example, tile (2,3) maps to pixel (60,96).
		targetPixelX = i * 24 + 12;
		targetPixelY = (j + 1) * 24;
	}

	public void setNpcIdAndFlag(int i, int j) {
		level = i;
		npcFlag = j;
	}

	public int getLevel() {
		return level;
	}

	public static void setGlobalFaceDir(int i) {
		globalFaceDir = i;
	}

	/**
	 * Arguments are read from the script context in a fixed order for each command, so the reads
	 * below must stay in the order the script writes them.
	 */
	public void callApi(ScriptContext scriptcontext, String s) {
		System.out.println((new StringBuffer())
				.append("NormalNpc callApi:").append(s).toString());
		if (s.equals("addToMap")) {
			MapScene.addNpc(this);
		} else if (s.equals("initKSpriteX")) {
			// The first string read is passed as the second loader argument.
			String spriteArg = scriptcontext.readString();
			setSprite(AssetLoader.loadCachedSprite(scriptcontext.readString(),
					spriteArg));
			// Finishing the sprite load releases a context that another NPC handed over through
			// runNPCMethod.
			if (secondaryListener != null) {
				secondaryListener.setFinished(true);
				secondaryListener = null;
			}
		} else if (s.equals("initHeadPic")) {
			String headArg = scriptcontext.readString();
			headSprite = AssetLoader.loadCachedSprite(
					scriptcontext.readString(), headArg);
		} else if (s.equals("setRect")) {
			originY = (short) scriptcontext.readInt();
			originX = (short) scriptcontext.readInt();
			tileYShort = (short) scriptcontext.readInt();
			tileXShort = (short) scriptcontext.readInt();
		} else if (s.equals("faceToPlayer")) {
			paused = false;
			// Picks the standing frame opposite globalFaceDir, so 0 gives 2 and 1 gives 3, while
			// backToPlayer uses globalFaceDir unchanged.
			switch (globalFaceDir) {
			case 0:
				setFrame(2);
				break;

			case 1:
				setFrame(3);
				break;

			case 2:
				setFrame(0);
				break;

			case 3:
				setFrame(1);
				break;
			}
		} else if (s.equals("backToPlayer")) {
			paused = false;
			setFrame(globalFaceDir);
		} else if (s.equals("setAction")) {
			paused = false;
			setFrame(scriptcontext.readInt());
		} else if (s.equals("playAction")) {
			syncPaused(scriptcontext);
			setFrame(scriptcontext.readInt());
		} else if (s.equals("getId")) {
			scriptcontext.returnInt(level);
		} else if (s.equals("setRoute")) {
			boolean wait = scriptcontext.readBoolean();
			String route = scriptcontext.readString();
			int length = route.length();
			// Each step is two characters, so "D3L0" becomes steps "D3" and "L0"; an odd length is
			// rejected before any state changes.
			if (length % 2 != 0) {
				Debug.log((new StringBuffer()).append("setRoute wrong:")
						.append(route).toString());
				return;
			}
			int count = length / 2;
			routeSteps = new String[count];
			for (int n = 0; n < count; n++)
				routeSteps[n] = route.substring(n * 2, n * 2 + 2);

			routeIndex = 0;
			routeMode = 1;
			setState(1);
			// With wait set, the context's waiting flag is cleared here and set back to true when
			// the route ends.
			if (wait) {
				clickListener = scriptcontext;
				clickListener.setFinished(false);
			} else {
				clickListener = null;
			}
		} else if (s.equals("moveTo")) {
			pendingAction = scriptcontext.readInt();
			boolean wait = scriptcontext.readBoolean();
			// The target row is read before the column.
			targetY = scriptcontext.readInt();
			targetX = scriptcontext.readInt();
			if (wait) {
				clickListener = scriptcontext;
				clickListener.setFinished(false);
			} else {
				clickListener = null;
			}
			setState(2);
			phase = 1;
		} else if (s.equals("setMove")) {
			pathDelay = (short) scriptcontext.readInt();
			pathTimer = 0;
			moveMode = 2;
			// Each point is read as row then column, into pathY and pathX.
			int count = scriptcontext.readInt();
			pathX = new short[count];
			pathY = new short[count];
			for (int n = 0; n < count; n++) {
				pathY[n] = (short) scriptcontext.readInt();
				pathX[n] = (short) scriptcontext.readInt();
			}

			setState(3);
			phase = 1;
		} else if (s.equals("setSpeed")) {
			speedY = scriptcontext.readInt();
			speedX = scriptcontext.readInt();
		} else if (s.equals("returnNormal")) {
			resumeAction();
		} else if (s.equals("saveState")) {
			pauseAction();
		} else if (s.equals("setPass")) {
			locked = scriptcontext.readBoolean();
		} else if (s.equals("runNPCMethod")) {
			// Hands this context to the NPC with the read id, which sets it waiting again on
			// initKSpriteX or runSuperKsp; if no NPC has that id the context stays not waiting.
			scriptcontext.setFinished(false);
			String npcMethod = scriptcontext.readString();
			Actor2 actor2 = MapScene.findNpc(scriptcontext.readInt());
			if (actor2 != null) {
				actor2.showMessage(npcMethod);
				actor2.setSecondaryListener(scriptcontext);
			}
		} else if (s.equals("runSuperKsp") && secondaryListener != null) {
			secondaryListener.setFinished(true);
			secondaryListener = null;
		}
	}

	// picks the neighbouring tile that brings the actor closest to the target
	public void findPath(int fromX, int fromY, int toX, int toY) {
		// Candidates are tried up, down, left, right; a move is considered only if the map allows
		// it and it does not lead away from the target on its own axis.
		int bestCost = 0x7fffffff;
		int nextX = fromX;
		int nextY = fromY;
		int cost = 0;
		int dir = getFrame();
		if (MapScene.canMoveTo(fromX, fromY - 1) && fromY >= toY) {
			// Cost is the Manhattan distance from the new tile times ten, less one when the move
			// is along the longer remaining axis or continues the current walking frame; from
			// (5,5) to (5,2) the up step costs 20, minus one gives 19.
			cost = pathCost(fromX, fromY - 1, toX, toY);
			if (Math.abs(fromX - toX) < Math.abs(fromY - 1 - toY) || getFrame() == 6)
				cost--;
			if (cost < bestCost) {
				dir = 6;
				bestCost = cost;
				nextX = fromX;
				nextY = fromY - 1;
			}
		}
		if (MapScene.canMoveTo(fromX, fromY + 1) && fromY <= toY) {
			cost = pathCost(fromX, fromY + 1, toX, toY);
			if (Math.abs(fromX - toX) < Math.abs(fromY + 1 - toY) || getFrame() == 4)
				cost--;
			if (cost < bestCost) {
				dir = 4;
				bestCost = cost;
				nextX = fromX;
				nextY = fromY + 1;
			}
		}
		if (MapScene.canMoveTo(fromX - 1, fromY) && fromX >= toX) {
			cost = pathCost(fromX - 1, fromY, toX, toY);
			if (Math.abs(fromX - 1 - toX) > Math.abs(fromY - toY) || getFrame() == 5)
				cost--;
			if (cost < bestCost) {
				dir = 5;
				bestCost = cost;
				nextX = fromX - 1;
				nextY = fromY;
			}
		}
		if (MapScene.canMoveTo(fromX + 1, fromY) && fromX <= toX) {
			cost = pathCost(fromX + 1, fromY, toX, toY);
			if (Math.abs(fromX + 1 - toX) > Math.abs(fromY - toY) || getFrame() == 7)
				cost--;
			if (cost < bestCost) {
				dir = 7;
				cost = bestCost;
				nextX = fromX + 1;
				nextY = fromY;
			}
		}
		setHomePos(nextX, nextY);
		setTargetPos(nextX * 24 + 12, (nextY + 1) * 24);
		setFrame(dir);
		phase = 2;
		// When npcLeading is set, the same pixel target is given to soldiers[1] so it follows this
		// actor.
		if (MapScene.npcLeading) {
			MapScene.soldiers[1].setTargetPos(targetPixelX, targetPixelY);
			MapScene.alignTeam();
			MapScene.pendingTeamLink = true;
		}
	}

	public int pathCost(int x, int y, int toX, int toY) {
		int cost = 0;
		cost = Math.abs(x - toX) * 10 + Math.abs(y - toY) * 10;
		// never step straight back onto the previous tile
		if (x == lastTileX && y == lastTileY)
			cost = 0x7fffffff;
		return cost;
	}

	public void setRouteString(boolean flag, String s,
			ScriptContext scriptcontext) {
		// Same parsing as the setRoute command, but callable from code; with a null context the
		// previous clickListener is kept.
		String route = s;
		boolean wait = flag;
		int length = route.length();
		if (length % 2 != 0) {
			Debug.log((new StringBuffer()).append("setRoute wrong:")
					.append(route).toString());
			return;
		}
		int count = length / 2;
		routeSteps = new String[count];
		for (int k = 0; k < count; k++)
			routeSteps[k] = route.substring(k * 2, k * 2 + 2);

		routeIndex = 0;
		routeMode = 1;
		setState(1);
		if (scriptcontext != null)
			if (wait) {
				clickListener = scriptcontext;
				clickListener.setFinished(false);
			} else {
				clickListener = null;
			}
	}

	public void moveTo(int x, int y, boolean flag, int action,
			ScriptContext scriptcontext) {
		// Code counterpart of the moveTo command: action is the frame applied on arrival, and wait
		// stores the context to release then.
		pendingAction = action;
		boolean wait = flag;
		targetY = y;
		targetX = x;
		if (wait) {
			clickListener = scriptcontext;
			clickListener.setFinished(false);
		} else {
			clickListener = null;
		}
		setState(2);
		phase = 1;
	}

	public void faceDefault() {
		// Maps walking frames 4 to 7 to standing frames 0 to 3 in the same direction; other frames
		// are left as they are.
		if (getFrame() == 4)
			setFrame(0);
		else if (getFrame() == 6)
			setFrame(2);
		if (getFrame() == 5)
			setFrame(1);
		if (getFrame() == 7)
			setFrame(3);
	}

	public void save(DataStream stream) throws IOException {
		// Fields follow the superclass data and must be read back by load in exactly this order.
		super.save(stream);
		stream.writeInt(level);
		stream.writeInt(state);
		stream.writeInt(phase);
		stream.writeInt(targetX);
		stream.writeInt(targetY);
		stream.writeInt(speedX);
		stream.writeInt(speedY);
		stream.writeInt(targetPixelX);
		stream.writeInt(targetPixelY);
		stream.writeInt(targetTileX);
		stream.writeInt(targetTileY);
		stream.writeInt(offsetX);
		stream.writeInt(offsetY);
		stream.writeInt(lastTileX);
		stream.writeInt(lastTileY);
		stream.writeInt(pendingAction);
	}

	public void load(DataStream stream) throws IOException {
		super.load(stream);
		level = stream.readInt();
		state = stream.readInt();
		phase = stream.readInt();
		targetX = stream.readInt();
		targetY = stream.readInt();
		speedX = stream.readInt();
		speedY = stream.readInt();
		targetPixelX = stream.readInt();
		targetPixelY = stream.readInt();
		targetTileX = stream.readInt();
		targetTileY = stream.readInt();
		// The actor is restored standing on its target tile, so a half-finished slide resumes from
		// the tile it was heading to.
		pixelX = targetPixelX;
		pixelY = targetPixelY;
		tileX = targetTileX;
		tileY = targetTileY;
		offsetX = stream.readInt();
		offsetY = stream.readInt();
		lastTileX = stream.readInt();
		lastTileY = stream.readInt();
		pendingAction = stream.readInt();
	}

	public void placeAt(int i, int j) {
		tileX = i;
		tileY = j;
		// Current and target positions are set to the same tile, so no slide is pending after the
		// actor is placed.
		setPosition(tileX * 24 + 12, (tileY + 1) * 24);
		targetPixelX = pixelX;
		targetPixelY = pixelY;
		targetTileX = tileX;
		targetTileY = tileY;
	}

	private void pauseAction() {
		// Forcing state 0 with suspended set keeps update from starting a wander until
		// returnNormal restores the saved state.
		savedState = state;
		state = 0;
		suspended = true;
	}

	private void resumeAction() {
		state = savedState;
		suspended = false;
	}

	public AnimatedSprite headSprite;
	/**
	 * Pixel point and tile that the current slide is heading for; setHomePos and placeAt keep
	 * them consistent.
	 */
	int targetPixelX;
	int targetPixelY;
	int targetTileX;
	int targetTileY;
	public AnimatedSprite bodySprite;
	public int offsetX;
	public int offsetY;
	/**
	 * Tile left by the last completed slide, which pathCost avoids.
	 */
	private int lastTileX;
	private int lastTileY;
	public int pendingAction;
	public int npcFlag;
	public int state;
	/**
	 * 1 means choose the next tile, 2 means slide toward it.
	 */
	private int phase;
	public int savedState;
	public boolean suspended;
	public static int globalFaceDir;
	private int targetX;
	public int speedX;
	private int targetY;
	public int speedY;
	/**
	 * Two-character route steps from setRoute; routeIndex is the current step, and routeMode 1
	 * reads a step while 2 slides.
	 */
	private String routeSteps[];
	private int routeIndex;
	private int routeMode;
	/**
	 * Wander points from setMove; pathTimer counts ticks in state 0 up to pathDelay.
	 */
	private short pathX[];
	private short pathY[];
	private short pathDelay;
	private short pathTimer;
	private short moveMode;
	/**
	 * All three hold the current route step's tile count.
	 */
	public int stepCounter;
	public int stepSize;
	public int stepValue;
	/**
	 * Carried over between a tank and its driver when one takes the other's place.
	 */
	public int stepX;
	public int stepY;
	public int moveTimer;
	public int moveStep;
}
