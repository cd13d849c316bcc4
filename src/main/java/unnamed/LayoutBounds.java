/*
 * Holds one layout entry as plain fields: a position, a size, a margin pair, a frame count and
 * frame index, a sprite built at construction and the BattleCanvas it belongs to. The setters
 * store whatever they are given without checking range.
 */
package unnamed;

class LayoutBounds {

    private short posX;
    private short posY;
    private short sizeW;
    private short sizeH;
    private short marginX;
    private short marginY;
    private int frameCount;
    private int frameIndex;
    /**
     * Package-visible, so other classes in the package can read or replace it directly.
     */
    AnimatedSprite boundsCopy;
    private final BattleCanvas owner;

    LayoutBounds(BattleCanvas battlecanvas, AnimatedSprite animatedsprite1) {
        owner = battlecanvas;
        // A new AnimatedSprite is constructed from the argument, so this field does not hold the
        // caller's reference.
        boundsCopy = new AnimatedSprite(animatedsprite1);
    }

    public short getMarginX() {
        return marginX;
    }

    public void setMarginX(short x) {
        marginX = x;
    }

    public short getMarginY() {
        return marginY;
    }

    public void setMarginY(short y) {
        marginY = y;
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

    /**
     * Position and size are only set as pairs; no setter changes one coordinate alone.
     */
    public void setPos(short x, short y) {
        posX = x;
        posY = y;
    }

    public short getPosX() {
        return posX;
    }

    public short getPosY() {
        return posY;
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
