package unnamed;

public class Box extends Sprite implements CallApiListener {
    public Box(int idx) {
        index = idx;
    }

    public int getIndex() {
        return index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    private int index;
    private String label;

    public void callApi(ScriptContext context, String apiName) {
        System.out.println("Box callApi:" + apiName);
        if (apiName.equals("initKSpriteX")) {
            String atlasPath = context.nextString();
            String imagePath = context.nextString();
            setSprite(AssetLoader.loadSprite(imagePath, atlasPath));
            if (oldSprite != null) {
                oldSprite.setVisible(true);
                oldSprite = null;
            }
            setAction(0);
            MapScene.addBox(this);
        } else if (apiName.equals("openRock")) {
            setupFromCall(context);
            setAction(1);
        }
    }
}
