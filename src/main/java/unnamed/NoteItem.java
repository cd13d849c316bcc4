package unnamed;

class NoteItem {

    int itemX;
    int itemY;
    String labelText;
    private final MapScene owner;

    public NoteItem(MapScene scene, String label, int x, int y) {
        owner = scene;
        labelText = label;
        itemX = x;
        itemY = y;
    }


}
