package unnamed;

class LayoutBounds {

    private short marginX;
    private short marginY;
    private short sizeW;
    private short sizeH;
    private short posX;
    private short posY;
    private int frameCount;
    private int frameIndex;
    AnimatedSprite boundsCopy;
    private final BattleCanvas owner;

    LayoutBounds(BattleCanvas battlecanvas, AnimatedSprite animatedsprite1) {
        owner = battlecanvas;
        boundsCopy = new AnimatedSprite(animatedsprite1);
    }

    public short getMarginX() {
        return posX;
    }

    public void setMarginX(short x) {
        posX = x;
    }

    public short getMarginY() {
        return posY;
    }

    public void setMarginY(short y) {
        posY = y;
    }

    public void setFrameCount(int c) {
        frameCount = c;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameIndex(int i) {
        frameIndex = i;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setPos(short x, short y) {
        marginX = x;
        marginY = y;
    }

    public short getPosX() {
        return marginX;
    }

    public short getPosY() {
        return marginY;
    }


    public void setSize(short w, short h) {
        sizeW = w;
        sizeH = h;
    }

    public short getSizeW() {
        return sizeW;
    }

    public short getSizeH() {
        return sizeH;
    }
}
