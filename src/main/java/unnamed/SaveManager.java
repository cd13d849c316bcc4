/*
 * Saves and restores game state in named records through a DataStream held in the shared static
 * store field. Small records (time, purchase flags, chips, names) each use their own key.
 * saveRecord and loadGame write and read the full world in one fixed field order, so saveMap and
 * loadGame, and each write/read helper pair, must stay in step. Each call creates a new stream,
 * deletes the old record before writing, and mostly clears store when done. During a load,
 * startMap runs the map script with this object as its API listener.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public class SaveManager implements CallApiListener {
    /**
     * Only one operation can use this at a time, since each method replaces it with its own
     * stream.
     */
    public static DataStream store;

    /**
     * The record key is "time" plus idx, so idx 2 writes "time2"; the old record is deleted first,
     * so the record holds just this long.
     */
    public static void saveTime(long v, byte idx) {
        try {
            store = new DataStream();
            DataStream.delete("time" + idx);
            store.open("time" + idx, 6);
            store.writeLong(v);
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        store = null;
    }

    /**
     * Returns 0 when the record can't be opened or a read fails.
     */
    public static long loadTime(byte idx) {
        long result = 0L;
        try {
            store = new DataStream();
            if (store.open("time" + idx, 1)) {
                result = store.readLong();
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
        return result;
    }

    /**
     * Layout: for each of two byte arrays, a presence byte (0 or 1), then for 1 an int length and
     * the bytes.
     */
    public static void saveBuyRecord() {
        store = new DataStream();
        DataStream.delete("buyRecordName");
        store.open("buyRecordName", 6);
        try {
            if (Fonts.equippedFlags == null) {
                store.writeByte(0);
            } else {
                store.writeByte(1);
                store.writeInt(Fonts.equippedFlags.length);
                store.writeBytes(Fonts.equippedFlags);
            }
            if (SmsNoteMenu.settings == null) {
                store.writeByte(0);
            } else {
                store.writeByte(1);
                store.writeInt(SmsNoteMenu.settings.length);
                store.writeBytes(SmsNoteMenu.settings);
            }
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        store = null;
    }

    public static void loadBuyRecord() {
        store = new DataStream();
        // When the record is missing, nothing is changed and the method returns at once.
        if (!store.open("buyRecordName", 1)) return;
        try {
            if (store.readByte() == 1) {
                Fonts.equippedFlags = new byte[store.readInt()];
                store.readBytes(Fonts.equippedFlags);
            } else {
                Fonts.equippedFlags = null;
            }
            if (store.readByte() == 1) {
                SmsNoteMenu.settings = new byte[store.readInt()];
                store.readBytes(SmsNoteMenu.settings);
                // The stored settings need at least eight bytes, since indices 0 to 7 are copied
                // into the SmsNoteMenu fields one by one.
                SmsNoteMenu.moneyMultiple = SmsNoteMenu.settings[0];
                SmsNoteMenu.noteNum = SmsNoteMenu.settings[1];
                SmsNoteMenu.shield = SmsNoteMenu.settings[2];
                SmsNoteMenu.discount = SmsNoteMenu.settings[3];
                SmsNoteMenu.sentTotal = SmsNoteMenu.settings[4];
                SmsNoteMenu.spareFlag = SmsNoteMenu.settings[5];
                SmsNoteMenu.buyMoneyTime = SmsNoteMenu.settings[6];
                SmsNoteMenu.haveKey = SmsNoteMenu.settings[7];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the stream reports mode 6, settings is replaced by the stream's own buffer and
        // three of the fields are read again from it.
        if (store.mode == 6) {
            SmsNoteMenu.settings = store.buffer;
            SmsNoteMenu.noteNum = SmsNoteMenu.settings[1];
            SmsNoteMenu.sentTotal = SmsNoteMenu.settings[4];
            SmsNoteMenu.spareFlag = SmsNoteMenu.settings[5];
        }
        store.close();
    }

    /**
     * The chip layout is whatever Fonts.writeState writes; loadChip reads it back with
     * Fonts.readState.
     */
    public static void saveChip(int id) {
        store = new DataStream();
        DataStream.delete("chip" + id);
        store.open("chip" + id, 6);
        try {
            Fonts.writeState(store);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

    public static void loadChip(int id) {
        try {
            store = new DataStream();
            // A missing chip record leaves Fonts unchanged.
            if (store.open("chip" + id, 1)) {
                Fonts.readState(store);
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

    /**
     * Writes every string in texts, but loadNames reads back exactly two, so the round trip keeps
     * only the first two.
     */
    public static void saveNames(String[] texts, int idx) {
        try {
            store = new DataStream();
            DataStream.delete("name" + idx);
            store.open("name" + idx, 6);
            for (int i = 0; i < texts.length; i++) {
                store.writeUTF(texts[i]);
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

    /**
     * Always returns a two-element array; entries stay null when the record is missing or a read
     * fails.
     */
    public static String[] loadNames(int idx) {
        String[] texts = new String[2];
        try {
            store = new DataStream();
            if (store.open("name" + idx, 1)) {
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = store.readUTF();
                }
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
        return texts;
    }

    /**
     * Full save: the record under name is replaced by everything saveMap writes.
     */
    public static void saveRecord(String name) {
        store = new DataStream();
        DataStream.delete(name);
        store.open(name, 6);
        saveMap(store);
        store.close();
        store = null;
    }

    /**
     * Reads fields in exactly saveMap's order. Any exception stops reading at that point and
     * leaves earlier assignments in place.
     */
    public void loadGame(String name) {
        store = new DataStream();
        if (!store.open(name, 1)) {
            Debug.log("没有存档");
            return;
        }
        try {
            WorldState.loadState(store);
            MapScene.mapName = store.readUTF();
            TempStore.mapScriptName = store.readUTF();
            // The map and its script start as soon as both names are known, before any later field
            // is assigned.
            startMap();
            MapScene.mapView.originX = store.readInt();
            MapScene.mapView.originY = store.readInt();
            MapScene.cameraSpeedX = store.readInt();
            MapScene.cameraSpeedY = store.readInt();
            ResourcePaths.active.cols = store.readInt();
            ResourcePaths.active.rows = store.readInt();
            Actor2.globalFaceDir = store.readInt();
            Fighter.nextId = store.readInt();
            MapScene.soldierCount = store.readInt();
            MapScene.tankCount = store.readInt();
            MapScene.enemyTouch = store.readBoolean();
            MapScene.stopOnTeam = store.readBoolean();
            readTeam(store);
            readTanks(store);
            readSoldiers(store);
            // Needs at least one soldier after readSoldiers.
            BeginMidlet.startText = MapScene.soldiers[0].title;
            readShopData(store);
            readItems(store);
            readFlags(store);
            // The first team entry picks the player: kind 1 selects soldiers[id] and any other
            // kind selects tanks[id]; for example, {1, 2} gives soldiers[2].
            int id = MapScene.teamOrder[0][1];
            MapScene.player = MapScene.teamOrder[0][0] == 1 ? MapScene.soldiers[id] : MapScene.tanks[id];
            GameCanvas.getInstance().countdownActive = store.readBoolean();
            // The value saved from countdownRemaining is read back into countdownLimit.
            GameCanvas.getInstance().countdownLimit = store.readInt();
            if (store.readByte() == 1) {
                GameCanvas.getInstance().pendingUrl = store.readUTF();
            }
            GameCanvas.loadingVisible = false;
            MapScene.refreshSprites();
        } catch (Exception e) {
            Debug.log("loadGame wrong");
            e.printStackTrace();
        }
        store.close();
        store = null;
    }

    /**
     * Any exception is logged, and the rest of the record is left unwritten.
     */
    private static void saveMap(DataStream out) {
        try {
            WorldState.saveState(out);
            out.writeUTF(MapScene.mapName);
            out.writeUTF(TempStore.getLoadMapScriptName());
            System.out.println("KScriptObjXTempManager.getLoadMapScriptName()=" + TempStore.getLoadMapScriptName());
            out.writeInt(MapScene.mapView.originX);
            out.writeInt(MapScene.mapView.originY);
            out.writeInt(MapScene.cameraSpeedX);
            out.writeInt(MapScene.cameraSpeedY);
            out.writeInt(ResourcePaths.active.cols);
            out.writeInt(ResourcePaths.active.rows);
            out.writeInt(Actor2.globalFaceDir);
            out.writeInt(Fighter.nextId);
            out.writeInt(MapScene.soldierCount);
            out.writeInt(MapScene.tankCount);
            out.writeBoolean(MapScene.enemyTouch);
            out.writeBoolean(MapScene.stopOnTeam);
            writeTeam(out);
            writeTanks(out);
            writeSoldiers(out);
            writeShopData(out);
            writeItems(out);
            writeFlags(out);
            out.writeBoolean(GameCanvas.getInstance().countdownActive);
            out.writeInt(GameCanvas.getInstance().countdownRemaining);
            if (GameCanvas.getInstance().pendingUrl == null) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                out.writeUTF(GameCanvas.getInstance().pendingUrl);
            }
        } catch (Exception e) {
            Debug.log("saveMap wrong");
            e.printStackTrace();
        }
    }

    private static int[] flags;

    private static void writeFlags(DataStream out) throws IOException {
        // A fresh array of ten zeros is written each time, so every save stores the count 10
        // followed by ten zero ints.
        flags = new int[10];
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++) {
            out.writeInt(flags[i]);
        }
    }

    /**
     * Uses the stored count as the array size; the values land only in the private flags field.
     */
    private static void readFlags(DataStream in) throws IOException {
        flags = new int[in.readInt()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readInt();
        }
    }

    /**
     * Layout: an int count and one (a, b) pair per team entry, then a presence byte and, for 1, a
     * short count and three ints per teamSaved row.
     */
    private static void writeTeam(DataStream out) throws IOException {
        out.writeInt(MapScene.teamOrder.length);
        for (int i = 0; i < MapScene.teamOrder.length; i++) {
            out.writeInt(MapScene.teamOrder[i][0]);
            out.writeInt(MapScene.teamOrder[i][1]);
        }
        if (MapScene.teamSaved == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        // The row count is stored as a short, so it survives the round trip only up to 32767 rows.
        out.writeShort(MapScene.teamSaved.length);
        for (int i = 0; i < MapScene.teamSaved.length; i++) {
            out.writeInt(MapScene.teamSaved[i][0]);
            out.writeInt(MapScene.teamSaved[i][1]);
            out.writeInt(MapScene.teamSaved[i][2]);
        }
    }

    private static void readTeam(DataStream in) throws IOException {
        MapScene.teamOrder = new int[in.readInt()][2];
        for (int i = 0; i < MapScene.teamOrder.length; i++) {
            MapScene.teamOrder[i][0] = in.readInt();
            MapScene.teamOrder[i][1] = in.readInt();
        }
        // Cleared first so that a save without teamSaved restores it as null.
        MapScene.teamSaved = null;
        if (in.readByte() == 1) {
            MapScene.teamSaved = new int[in.readShort()][3];
            for (int i = 0; i < MapScene.teamSaved.length; i++) {
                MapScene.teamSaved[i][0] = in.readInt();
                MapScene.teamSaved[i][1] = in.readInt();
                MapScene.teamSaved[i][2] = in.readInt();
            }
        }
    }

    private static void writeTanks(DataStream out) throws IOException {
        System.out.println("in the saveTank =" + MapScene.tanks);
        // A null array stores count 0, which readTanks turns back into null; an empty array does
        // the same.
        if (MapScene.tanks == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(MapScene.tanks.length);
        for (int i = 0; i < MapScene.tanks.length; i++) {
            out.writeInt(MapScene.tanks[i].playerIndex);
            MapScene.tanks[i].writeState(out);
        }
    }

    private static void readTanks(DataStream in) throws IOException {
        int len = in.readInt();
        if (len == 0) {
            MapScene.tanks = null;
            return;
        }
        // The array is always new, so every slot is built from the stored playerIndex; readState
        // then restores the rest.
        MapScene.tanks = new Player[len];
        for (int i = 0; i < len; i++) {
            int id = in.readInt();
            if (MapScene.tanks[i] == null) {
                MapScene.tanks[i] = new Player(id);
            }
            MapScene.tanks[i].readState(in);
            int actorType = MapScene.tanks[i].delay;
            // Actor's tank sprite and image arrays are indexed by the restored delay value, so it
            // must be a valid index into both.
            MapScene.tanks[i].setSprite(AssetLoader.loadCachedSprite(Actor.tankMapSprites[actorType], Actor.tankMapImages[actorType]));
            MapScene.tanks[i].setFrame(MapScene.tanks[i].getDirection());
        }
    }

    /**
     * Three optional arrays are each stored as an int length, 0 for null, followed by the
     * elements.
     */
    private static void writeShopData(DataStream out) {
        try {
            out.writeInt(GameScreen.focusIndex);
            out.writeInt(GameScreen.pageStart);
            if (GameScreen.entryNames == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GameScreen.entryNames.length);
                for (int i = 0; i < GameScreen.entryNames.length; i++) {
                    out.writeUTF(GameScreen.entryNames[i]);
                }
            }
            if (GameScreen.entryIds == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GameScreen.entryIds.length);
                for (int i = 0; i < GameScreen.entryIds.length; i++) {
                    out.writeInt(GameScreen.entryIds[i]);
                }
            }
            if (GameScreen.entryValues == null) {
                out.writeInt(0);
            } else {
                out.writeInt(GameScreen.entryValues.length);
                for (int i = 0; i < GameScreen.entryValues.length; i++) {
                    out.writeUTF(GameScreen.entryValues[i]);
                }
            }
            out.writeInt(GameScreen.entryCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void readShopData(DataStream in) {
        try {
            // Indices and count are saved as ints but narrowed to byte here, so 200 comes back as
            // -56.
            GameScreen.focusIndex = (byte) in.readInt();
            GameScreen.pageStart = (byte) in.readInt();
            int len = in.readInt();
            // A stored length of 0 leaves the current array untouched instead of clearing it.
            if (len != 0) {
                GameScreen.entryNames = new String[len];
                for (int i = 0; i < GameScreen.entryNames.length; i++) {
                    GameScreen.entryNames[i] = in.readUTF();
                }
            }
            len = in.readInt();
            if (len != 0) {
                GameScreen.entryIds = new int[len];
                for (int i = 0; i < GameScreen.entryIds.length; i++) {
                    GameScreen.entryIds[i] = in.readInt();
                }
            }
            len = in.readInt();
            if (len != 0) {
                GameScreen.entryValues = new String[len];
                for (int i = 0; i < GameScreen.entryValues.length; i++) {
                    GameScreen.entryValues[i] = in.readUTF();
                }
            }
            GameScreen.entryCount = (byte) in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects soldiers to be non-null; each entry is stored as its kind followed by its own state.
     */
    private static void writeSoldiers(DataStream out) throws IOException {
        out.writeInt(MapScene.soldiers.length);
        for (int i = 0; i < MapScene.soldiers.length; i++) {
            out.writeInt(MapScene.soldiers[i].kind);
            MapScene.soldiers[i].writeState(out);
        }
    }

    private static void readSoldiers(DataStream in) throws IOException {
        int len = in.readInt();
        MapScene.soldiers = new EnemyData[len];
        for (int i = 0; i < len; i++) {
            int id = in.readInt();
            if (MapScene.soldiers[i] == null) {
                MapScene.soldiers[i] = new EnemyData(id);
            }
            MapScene.soldiers[i].readState(in);
            int actorType = MapScene.soldiers[i].delay;
            // Soldiers flagged dead3 get the shared dead sprite instead of their type's sprite.
            if (!MapScene.soldiers[i].dead3) {
                MapScene.soldiers[i].setSprite(AssetLoader.loadCachedSprite(Actor.actorNames[actorType], Actor.spriteNames[actorType]));
            } else {
                MapScene.soldiers[i].setSprite(AssetLoader.loadCachedSprite("/role/actorDead.sprite", "/role/actorDead.png"));
            }
            // The frame matches the restored direction, as for tanks.
            MapScene.soldiers[i].setFrame(MapScene.soldiers[i].getDirection());
        }
    }

    private static ScriptContext scriptEngine;

    /**
     * Loads the map and its script by the names just read, registering this object as the script's
     * API listener so script calls to readUTF, readInt and readBoolean are served from store.
     */
    private void startMap() {
        System.out.println("loadMapScriptName =" + TempStore.mapScriptName);
        MapScene.instance.loadMap("" + MapScene.mapName);
        scriptEngine = BeginMidlet.loadScript("" + TempStore.mapScriptName, this);
        ScriptHost host = new ScriptHost();
        new TempStore();
        // If a host existed, the new host keeps that host's secondary context as its primary one.
        // It then takes the new script as its secondary context before "main" runs.
        if (TempStore.shared.currentHost() != null) {
            host.primaryContext = TempStore.shared.currentHost().secondaryContext;
        }
        host.secondaryContext = scriptEngine;
        TempStore.shared.setHost(host);
        host.secondaryContext.run("main");
    }

    /**
     * Layout per list: an int count (0 for null), then per slot a presence byte and, for 1, a
     * category byte and the item's state. Buffs use writeState and debuffs writeStateCopy,
     * matching the read side. Counters and stack arrays follow as ints.
     */
    private static void writeItems(DataStream out) throws IOException {
        if (Fighter.buffs != null) {
            out.writeInt(Fighter.buffs.length);
            for (int i = 0; i < Fighter.buffs.length; i++) {
                if (Fighter.buffs[i] != null) {
                    out.writeByte(1);
                    out.writeByte(Fighter.buffs[i].category);
                    Fighter.buffs[i].writeState(out);
                } else {
                    out.writeByte(0);
                }
            }
        } else {
            out.writeInt(0);
        }
        out.writeInt(Fighter.buffCount);
        if (Fighter.buffStacks != null) {
            out.writeInt(Fighter.buffStacks.length);
            for (int i = 0; i < Fighter.buffStacks.length; i++) {
                out.writeInt(Fighter.buffStacks[i]);
            }
        } else {
            out.writeInt(0);
        }
        if (Fighter.debuffs != null) {
            out.writeInt(Fighter.debuffs.length);
            for (int i = 0; i < Fighter.debuffs.length; i++) {
                if (Fighter.debuffs[i] != null) {
                    out.writeByte(1);
                    out.writeByte(Fighter.debuffs[i].category);
                    Fighter.debuffs[i].writeStateCopy(out);
                } else {
                    out.writeByte(0);
                }
            }
        } else {
            out.writeInt(0);
        }
        out.writeInt(Fighter.debuffCount);
        if (Fighter.debuffStacks != null) {
            out.writeInt(Fighter.debuffStacks.length);
            for (int i = 0; i < Fighter.debuffStacks.length; i++) {
                out.writeInt(Fighter.debuffStacks[i]);
            }
        } else {
            out.writeInt(0);
        }
    }

    private static void readItems(DataStream in) throws IOException {
        int len = in.readInt();
        if (len != 0) {
            Fighter.buffs = new Equipment[len];
            for (int i = 0; i < Fighter.buffs.length; i++) {
                if (in.readByte() == 1) {
                    byte type = in.readByte();
                    // Buff categories 0 and 1 pick Consumable and EquipData; the slot needs an
                    // object here because readState runs on it next.
                    if (type == 0) {
                        Fighter.buffs[i] = new Consumable();
                    } else if (type == 1) {
                        Fighter.buffs[i] = new EquipData();
                    }
                    Fighter.buffs[i].readState(in);
                }
            }
        }
        Fighter.buffCount = in.readInt();
        len = in.readInt();
        // As in readShopData, a zero length keeps whichever array was already there.
        if (len != 0) {
            Fighter.buffStacks = new int[len];
            for (int i = 0; i < Fighter.buffStacks.length; i++) {
                Fighter.buffStacks[i] = in.readInt();
            }
        }
        len = in.readInt();
        if (len != 0) {
            Fighter.debuffs = new Equipment[len];
            for (int i = 0; i < Fighter.debuffs.length; i++) {
                if (in.readByte() == 1) {
                    byte type = in.readByte();
                    // Debuffs use categories 2 and 3 for the same two classes.
                    if (type == 2) {
                        Fighter.debuffs[i] = new Consumable();
                    } else if (type == 3) {
                        Fighter.debuffs[i] = new EquipData();
                    }
                    Fighter.debuffs[i].readStateCopy(in);
                }
            }
        }
        Fighter.debuffCount = in.readInt();
        len = in.readInt();
        if (len != 0) {
            Fighter.debuffStacks = new int[len];
            for (int i = 0; i < Fighter.debuffStacks.length; i++) {
                Fighter.debuffStacks[i] = in.readInt();
            }
        }
    }

    /**
     * Reads come from the shared store, so they only work while an operation has a stream open. A
     * failed read prints its stack trace, and nothing is returned to the script.
     */
    public void callApi(ScriptContext context, String apiName) {
        System.out.println("rms callApi:" + apiName);
        if (apiName.equals("readUTF")) {
            try {
                context.returnString(store.readUTF());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (apiName.equals("readInt")) {
            try {
                context.returnInt(store.readInt());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (apiName.equals("readBoolean")) {
            try {
                context.returnBoolean(store.readBoolean());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
