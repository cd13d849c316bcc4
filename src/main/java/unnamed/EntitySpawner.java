/*
 * Builds one map object from a spawn request whose type code picks an NPC, an enemy or a
 * decoration. Pixel coordinates become 24-pixel tile coordinates. NPCs and enemies then get a
 * script loaded by id and are sent "main". Decorations instead get a cached sprite and join a
 * MapScene list chosen by camp.
 */
package unnamed;

public class EntitySpawner {

	public static final int SPAWN_TYPE_MAPENTITY = 1;
	public static final int SPAWN_TYPE_ENEMY = 2;
	public static final int SPAWN_TYPE_DECORATION = 4;

	public EntitySpawner() {
	}

	public void spawn(int type, int depth, int x, int y, String id, int camp) {
		// The type is matched exactly, so an unknown value or a combined flag value such as 3
		// spawns nothing.
		switch(type) {
			case SPAWN_TYPE_MAPENTITY:
				{
	            	int actorId = 1000;
	        		// Integer division floors to the tile, and the actor is then placed at that
	        		// tile's horizontal centre and bottom edge: x 50, y 30 gives tile 2,1 and
	        		// position 60,48.
	        		int ex = x/24, ey = y/24;
	        		Actor2 npc = new Actor2();
	        		String entityId = "" + id;
	        		npc.setNpcIdAndFlag(actorId, 0);
	        		npc.placeAt(ex, ey);
	        		npc.setPosition(ex * 24 + 12, (ey+1) * 24);
	        		npc.setPrimaryListener(AssetLoader.loadScript(entityId, npc));
	        		npc.showMessage("main");
	        		break;
				}
			case SPAWN_TYPE_ENEMY:
			{
            	System.out.println("add ENEMY");
            	MapScene.enemyTouch = false;
	        	int actorId = 2000;
        		int ex = x/24, ey = y/24;
        		EnemyNpc npc = new EnemyNpc();
        		String entityId = "" + id;
        		npc.setNpcId(actorId);
        		npc.placeAt(ex, ey);
        		npc.setTile(ex, ey);
        		npc.setPosition(ex * 24 + 12, (ey+1) * 24);
        		npc.setCallback(AssetLoader.loadScript(entityId, npc));
        		npc.sendEvent("main");
				break;
			}
			case SPAWN_TYPE_DECORATION:
			{
				int mapDepth = depth;
				int mode = camp;
	        	int ex = x/24, ey = y/24;
	        	Decoration deco = new Decoration();
	        	// Decorations are positioned at the tile's top-left corner, while their tile is
	        	// set one up and one left of the tile that corner lies in.
	        	deco.setTile(ex-1, ey-1);
	        	deco.setPosition(ex * 24, ey * 24);
	        	deco.setSprite(AssetLoader.loadCachedSprite(id + ".sprite", id + ".png"));
	        	deco.setDepth(mapDepth);
	        	// Only camp 0 or 1 adds the decoration to a list; other values add it nowhere, but
	        	// refreshSprites still runs.
	        	if (mode == 0)
	        	{
		        	MapScene.addBullet(deco, MapScene.fixedSprites);
	        	} else if (mode == 1)
	        	{
		        	MapScene.addBullet(deco, MapScene.arrows);
	        	}
	        	MapScene.refreshSprites();
	        	break;
			}
		}
	}
}
