package unnamed;

/**
 * A map tile that runs its script's "main" when the player triggers it.
 */
class ScriptTile {

    int x;
    int y;
    String script;
    private final MapScene owner;

    public ScriptTile(MapScene scene, String script, int x, int y) {
        owner = scene;
        this.script = script;
        this.x = x;
        this.y = y;
    }


}
