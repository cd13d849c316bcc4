/*
 * Moves a map enemy tile by tile on each update using a three-state machine. When idle it either
 * steps toward a nearby player or wanders to a random neighbouring tile, and when moving it slides
 * in pixels to the chosen tile. On contact with the player it fires a script "touch" event, then
 * stays hidden for 200 updates before reappearing at its recorded tile. Scripts set it up through
 * callApi and receive events through the stored ScriptContext.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EnemyNpc extends Sprite implements CallApiListener {
    public static boolean enabled = true;

    /**
     * Speeds are in thousandths of a pixel per update: 3000 moves 3 pixels, so a 24-pixel tile
     * takes 8 updates.
     */
    private int moveSpeedX = 3000;
    private int moveSpeedY = 3000;

    public void setSpeed(int x,int y) {
        moveSpeedX = x;
        moveSpeedY = y;
    }

    private int npcId;

    public void setNpcId(int id) {
        npcId = id;
    }

    public int getNpcId() {
        return npcId;
    }

    /**
     * Moves the sprite's own tile through Sprite.setTile, unlike setTile below, which only records
     * tileX and tileY.
     */
    public void placeAt(int col, int row) {
        super.setTile(col, row);
    }

    /**
     * Recorded tile that bounds wandering and where the enemy reappears after waiting.
     */
    public int tileX;
    public int tileY;

    public void setTile(int x, int y) {
        tileX = x;
        tileY = y;
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_MOVING = 1;
    private static final int STATE_WAITING = 2;

    private int state;
    public int idleFrames;

    private int targetX,targetY;
    private int homeX,homeY;

    public void update() {
        super.update();
        switch (state) {
            case STATE_IDLE:
                decideMove();
                break;
            case STATE_MOVING:
                moveTowardTarget();
                break;
            case STATE_WAITING:
                waitIdle();
                break;
            default:
                break;
        }
    }

    /**
     * When the player is within two tiles on both axes and in group 0, the enemy steps one tile
     * toward it at double speed, diagonally if both axes differ. If that tile is blocked it stays
     * idle and tries again next update. Otherwise it picks one of four directions at random.
     * Direction codes double as frame numbers: 4 is row+1, 5 column-1, 6 row-1, 7 column+1.
     */
    public void decideMove() {
        if (MapScene.controlMode == 0 || MapScene.player == null) {
            return;
        }
        int ahead = 0;
        int aheadX=0;
        int aheadY=0;

    	if (Math.abs(getTileX() - MapScene.player.getTileX()) <= 2 && Math.abs(getTileY() - ((Fighter) MapScene.player).getTileY()) <= 2
    			&&MapScene.player.groupId==0) {
            int nextX=getTileX(),nextY=getTileY();
            ahead = getDirection();
            if (getTileX() < MapScene.player.getTileX()) {
                nextX=getTileX()+1;
                // When both axes change, the row code set below replaces this one, so the frame
                // follows the vertical step.
                ahead = 7;
            } else if (getTileX() > MapScene.player.getTileX()) {
                nextX=getTileX()-1;
                ahead = 5;
            }
            if (getTileY() < ((Fighter) MapScene.player).getTileY()) {
                nextY=getTileY()+1;
                ahead = 4;
            } else if (getTileY() > ((Fighter) MapScene.player).getTileY()) {
                nextY=getTileY()-1;
                ahead = 6;
            }
            if(MapScene.canMoveTo(nextX, nextY)){
                setFrame(ahead);
                setSpeed(6000, 6000);
                setHome(nextX, nextY);
                // The target is the bottom-centre pixel of the tile: tile (3,5) gives (84,144).
                setTarget(nextX * 24 + 24 / 2,
                        (nextY + 1) * 24);
                state = STATE_MOVING;
            }
            return;
        }

        ahead = DataReader.randomInt(4, 7);
        switch (ahead) {
            case 4:
                aheadX=getTileX();
                aheadY=getTileY()+1;
                break;
            case 5:
                aheadX=getTileX()-1;
                aheadY=getTileY();
                break;
            case 6:
                aheadX=getTileX();
                aheadY=getTileY()-1;
                break;
            case 7:
                aheadX=getTileX()+1;
                aheadY=getTileY();
                break;
            default:
                Debug.log("enemy judgelogic dir wrong:"+ahead);
                break;
        }
        if (isReachable(aheadX, aheadY)) {
            setFrame(ahead);
            setSpeed(3000, 3000);
            setHome(aheadX, aheadY);
            setTarget(aheadX * 24 + 24 / 2,
                    (aheadY + 1) * 24);
            state = STATE_MOVING;
        }
    }

    /**
     * Accepts only passable tiles within one tile of the recorded tileX/tileY, so wandering stays
     * inside the 3x3 block around it.
     */
    public boolean isReachable(int col, int row) {
        if (MapScene.canMoveTo(col, row) && col <= tileX + 1 && col >= tileX - 1 && row <= tileY + 1 && row >= tileY - 1)
            return true;
        else
            return false;
    }

    public void setHome(int col, int row) {
        homeX = col;
        homeY = row;
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Each axis advances by speed/1000 and is clamped to the target, so it never overshoots; the
     * last step can be shorter.
     */
    public void moveTowardTarget() {
        if (MapScene.controlMode == 0 || MapScene.player == null) {
            return;
        }
        //移动到某个点
        if (pixelX < targetX)
            pixelX = Math.min(pixelX + moveSpeedX / 1000, targetX);
        else if (pixelX > targetX)
            pixelX = Math.max(pixelX - moveSpeedX / 1000, targetX);

        if (pixelY < targetY)
            pixelY = Math.min(targetY, pixelY + moveSpeedY / 1000);
        else if (pixelY > targetY)
            pixelY = Math.max(targetY, pixelY - moveSpeedY / 1000);

        // On arrival the sprite's tile is set to the destination, so getTileX/getTileY report the
        // new cell before the next decision.
        if (pixelX == targetX && pixelY == targetY) {
            placeAt(homeX, homeY);
            state = STATE_IDLE;
        }

        // The contact test runs on every moving update, including the arriving one: it checks for
        // a group-0 player within 12 pixels on both axes.
        if (Math.abs(pixelX - MapScene.player.getX()) <= 24 / 2
                && Math.abs(pixelY - MapScene.player.getY()) <= 24 / 2
                &&MapScene.player.groupId==0) {

            MapScene.saveMode();
            startIdle();
            sendEvent("touch");
        }

    }

    /**
     * Waits 200 updates, during which draw skips the sprite.
     */
    public void startIdle() {
        idleFrames = 200;
        state = STATE_WAITING;
    }

    public void waitIdle() {
        idleFrames--;
        if (idleFrames < 1) {
            state = STATE_IDLE;

            // Snaps both the sprite tile and the pixel position back to the recorded tile, not to
            // the tile where contact happened.
            placeAt(tileX, tileY);

            setPosition(tileX * 24 + 24 / 2, (tileY + 1) * 24);

        }
    }

    private ScriptContext callback;

    public void setCallback(ScriptContext l) {
        callback = l;
    }

    /**
     * Does nothing when no callback has been set.
     */
    public void sendEvent(String eventName) {
        if (callback != null) {
            callback.run(eventName);
        }
    }

    public void draw(Graphics g, int originX, int originY) {
        if (state == STATE_WAITING) {
            return;
        }
        super.draw(g, originX, originY);
    }

    /**
     * "initKSpriteX" reads two strings and passes the second as loadCachedSprite's first argument.
     * Unlike Box, it does not add the enemy to the map; "addToMap" does that.
     */
    public void callApi(ScriptContext context, String apiName) {
        System.out.println("EnemyNpc callApi:" + apiName);
        if (apiName.equals("getId")) {
            context.returnInt(npcId);
        } else if (apiName.equals("addToMap")) {
        	System.out.println("addto enemy");
            MapScene.addEnemy(this);
        } else if (apiName.equals("initKSpriteX")) {
            String path = context.readString();
            String img = context.readString();
            setSprite(AssetLoader.loadCachedSprite(img, path));
        }
    }

}
