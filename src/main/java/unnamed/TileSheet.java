/*
 * Holds a sprite-sheet image cut into equal tiles, plus per-frame animation records, and draws one
 * tile at a time. load reads a binary description from a resource: a fixed header, a version byte
 * that must be 1, tile size, grid size and frame records with optional collision values. It pairs
 * that description with the image at the same path plus ".png". frameOrder maps each frame slot to
 * the tile to draw. advance steps animated frames by their delays using DataReader.currentTime(),
 * reset rewinds them, and drawFrame looks the slot up and clips drawing to one tile.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

	//帧图片的宽和高
	int tileWidth;
	int tileHeight;
	//帧图片的列数和行数
	int columns;
	int rows;
	
	Image image;
	//帧数组
	Tile[] frames;
	
	/**
	 * frameOrder[i] is the tile index drawFrame uses for slot i; it starts as i.
	 */
	int[] frameOrder;
	
	public TileSheet(Image img, int w, int h, int cols, int rows, Tile[] frames) {
		this.image = img;
		this.tileWidth = w;
		this.tileHeight = h;
		this.columns = cols;
		this.rows = rows;
		this.frames = frames;		
		frameOrder = new int[frames.length];
		resetOrder();
	}

	/**
	 * 载入动画表
	 * @param rsPath 资源名
	 * @return 动画表，失败时为 null
	 */
	public static TileSheet load(String rsPath) {
		InputStream inputStream = null;

		inputStream = TileSheet.class.getResourceAsStream(rsPath);
		if (inputStream == null)
			return null;
		// Every return after the stream opens passes through finally, which closes the stream; an
		// IOException is printed and gives null.
		try {
			// 创建一个用图片资源的图片对象
			Image image = Image.createImage(rsPath + ".png");
			if (image == null)
				{
				System.out.println("\u56fe\u7247\u4e0d\u5b58\u5728");
				return null;
				}
			// The stream must start with this fixed header value and then version byte 1;
			// otherwise null is returned.
			if (DataReader.readInt(inputStream, 0) != 0x42534554)
			{
				System.out.println("\u6587\u4ef6\u5934\u4e0d\u7b26\u5408");
				return null;
			}
	
			// 检查版本号
			int version = DataReader.readByte(inputStream);
			if (version != 1)
				{
					System.out.println("\u6587\u4ef6\u7248\u672c\u4e0d\u7b26\u5408");
					return null;
				}
			
			int tileWidth = DataReader.readShort(inputStream, 1);
			int tileHeight = DataReader.readShort(inputStream, 1);
			int columns = DataReader.readShort(inputStream, 1);
			int rows = DataReader.readShort(inputStream, 1);
			int frameCount = DataReader.readInt(inputStream, 1);
			Tile[] framesArray = new Tile[frameCount];
			
			for (int i = 0; i < frameCount; i++)
			{
				// Each frame record is six byte values, the last being the number of collision
				// ints that follow.
				int order = DataReader.readByte(inputStream);
				int dlaty = DataReader.readByte(inputStream);
				int jump = DataReader.readByte(inputStream);
				int flags = DataReader.readByte(inputStream);
				int Number = DataReader.readByte(inputStream);
				int collisionCount = DataReader.readByte(inputStream);
				int[] collisionRects = null;
				
				if (collisionCount != 0)
				{
					collisionRects = new int[collisionCount];
					for (int j = 0; j < collisionCount; j++)
					{
						collisionRects[j] = DataReader.readInt(inputStream, 1);
					}
				}
				Tile c = new Tile(order, dlaty, jump, flags, Number, collisionRects);				
				framesArray[i] = c;		
			}
			return new TileSheet(image, tileWidth, tileHeight, columns, rows,
					framesArray);
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 重置 frameOrder[] 与每一帧
	 */
	public void reset() {
		int i = 0;
		do {
			if (i >= frames.length) {
				break;
			}
			Tile frame = frames[i];
			// Frames with a zero frame count are left alone. Animated ones rewind to index 0 and
			// get the next time -1, which advance treats as not started.
			if (frame.getFrameCount() != 0) {
				frame.setFrameIndex(0);
				frame.setNextTime(-1L);
			}
			frameOrder[i] = i;
			i++;
		} while (true);
	}

	/**
	 * 重置 frameOrder[] 到默认
	 */
	public void resetOrder() {
		for (int i = 0; i < frameOrder.length; i++) {
			frameOrder[i] = i;
		}
	}

	/**
	 * 更新 frameOrder[] 与每一帧
	 */
	public void advance() {
		int i = 0;
		do {
			if (i >= frames.length)
				break;
			Tile frame = frames[i];
			if (frame.getFrameCount() != 0) {
				// A -1 time starts the animation at frame 0 and schedules the next step one delay
				// after now.
				if (frame.getNextTime() == -1L) {
					frame.setFrameIndex(0);
					int nextIndex = frame.getTileIndex();
					int delay = frame.getDelay();
					frame.setNextTime(DataReader.currentTime() + delay);
					frameOrder[i] = nextIndex;
				} else if (DataReader.currentTime() >= frame.getNextTime()) {
					frame.nextFrame();
					int nextIndex = frame.getTileIndex();
					int delay = frame.getDelay();
					frame.setNextTime(DataReader.currentTime() + delay);
					frameOrder[i] = nextIndex;
				}
			}
			i++;
		} while (true);
	}

	/**
	 * 获取索引所在帧信息
	 */
	public final Tile getFrame(int idx) {
		if (frames == null)
			return null;
		if (idx < 0 || idx >= frames.length)
			return null;
		else
			return frames[idx];
	}

	/**
	 * 把动画表中的某一帧绘制到屏幕
	 */
	public final void drawFrame(Graphics g, int x, int y, int i, int anchor) {
		int idx = i;
		if (idx > frameOrder.length - 1)
			return;
		int newIdx = frameOrder[idx];
		//保存原有裁剪区域信息
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		//计算帧在图片的位置
		int imgX = (newIdx % columns) * tileWidth;
		int imgY = (newIdx / columns) * tileHeight;
		//设置裁剪区域并绘制
		g.clipRect(x, y, tileWidth, tileHeight);
		// The caller's anchor argument goes in drawRegion's transform position, and 0x14 (TOP |
		// LEFT) puts the tile's top-left at x, y.
		g.drawRegion(image, imgX, imgY, tileWidth, tileHeight, anchor, x, y, 0x14);
		//恢复原有裁剪区域
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	public void release() {
		image = null;
	}
}
