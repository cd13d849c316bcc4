package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A single frame (image) entry loaded from an index file.
 */
public class FrameEntry implements CallApiListener {
    /**
     * Index of the frame.
     */
    int frameIndex;
    /**
     * Width of the frame image.
     */
    int frameWidth;
    /**
     * Height of the frame image.
     */
    int frameHeight;
    /**
     * Path to the frame image resource.
     */
    String imagePath;

    /**
     * Constructs a FrameEntry with the specified image information.
     *
     * @param frameIndex  the index of the frame
     * @param frameWidth  the width of the frame image
     * @param frameHeight the height of the frame image
     * @param imagePath   the resource path to the frame image
     */
    public FrameEntry(int frameIndex, int frameWidth, int frameHeight, String imagePath) {
        this.frameIndex = frameIndex;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.imagePath = imagePath;
    }

    /**
     * Load array of entries from a file.
     *
     * @param path The index file.
     * @return An entry array.
     */
    public static FrameEntry[] loadEntries(String path) {
        if (path == null) {
            return null;
        }

        InputStream is = FrameEntry.class.getResourceAsStream(path);

        if (is == null) {
            return null;
        }

        try {
            int res = DataReader.readInt(is, 0);

            if (res != 0x42455645) {
                return null;
            }

            res = DataReader.readByte(is);

            if (res != 1) {
                return null;
            }

            int encoding = 1;
            int entryCount = DataReader.readInt(is, encoding);
            FrameEntry[] entries = new FrameEntry[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                int index = DataReader.readInt(is, encoding);
                int width = DataReader.readInt(is, encoding);
                int height = DataReader.readInt(is, encoding);
                String filename = DataReader.readString(is, 0);
                String filePath = ResourcePaths.getBasePath() + filename;

                FrameEntry entry = new FrameEntry(index, width, height, filePath);
                entries[i] = entry;
            }

            return entries;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the width of the frame image.
     *
     * @return the frame width
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    /**
     * Returns the height of the frame image.
     *
     * @return the frame height
     */
    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Returns the resource path to the frame image.
     *
     * @return the image path string
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Handles script commands; does nothing here.
     *
     * @param ctx     the script context that sent the command
     * @param command the command keyword
     */
    public void callApi(ScriptContext ctx, String command) {
    }
}
