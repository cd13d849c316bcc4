package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A map event loaded from an event list: the script that runs when the party steps on its tile.
 */
public class FrameEntry implements CallApiListener {
    /**
     * Id of the event.
     */
    int eventId;
    /**
     * Tile column of the event.
     */
    int col;
    /**
     * Tile row of the event.
     */
    int row;
    /**
     * Path to the event's script resource.
     */
    String scriptPath;

    /**
     * Constructs a FrameEntry with the specified event information.
     *
     * @param eventId    the id of the event
     * @param col        the tile column of the event
     * @param row        the tile row of the event
     * @param scriptPath the resource path to the event's script
     */
    public FrameEntry(int eventId, int col, int row, String scriptPath) {
        this.eventId = eventId;
        this.col = col;
        this.row = row;
        this.scriptPath = scriptPath;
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
     * Returns the tile column of the event.
     *
     * @return the event column
     */
    public int getCol() {
        return col;
    }

    /**
     * Returns the tile row of the event.
     *
     * @return the event row
     */
    public int getRow() {
        return row;
    }

    /**
     * Returns the resource path to the event's script.
     *
     * @return the script path string
     */
    public String getScriptPath() {
        return scriptPath;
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
