/*
 * Lets scripts drive a map object: "initKSpriteX" reads two strings, loads a cached sprite, shows
 * frame 0 and registers the box with MapScene, while "openRock" syncs pausing with the calling
 * script and switches to frame 1.
 */
package unnamed;

public class Box extends Sprite implements CallApiListener {
    public Box(int idx) {
        index = idx;
    }

    public int getId() {
        return index;
    }

    public void setScriptName(String label) {
        this.label = label;
    }

    public String getScriptName() {
        return label;
    }

    private int index;
    private String label;

    public void callApi(ScriptContext context, String apiName) {
        System.out.println("Box callApi:" + apiName);
        if (apiName.equals("initKSpriteX")) {
            String atlasPath = context.readString();
            String imagePath = context.readString();
            setSprite(AssetLoader.loadCachedSprite(imagePath, atlasPath));
            // A pending secondary listener is marked finished once and then dropped.
            if (secondaryListener != null) {
                secondaryListener.setFinished(true);
                secondaryListener = null;
            }
            setFrame(0);
            MapScene.addBox(this);
        } else if (apiName.equals("openRock")) {
            syncPaused(context);
            setFrame(1);
        }
    }
}
