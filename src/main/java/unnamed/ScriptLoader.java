/*
 * Loads a compiled script image and creates execution contexts for it. The image holds, in order:
 * scene names, labels with offsets, an entry count, a string table, a name table and procedures,
 * each stored as a count followed by its items. A procedure's code is an array of byte lines, each
 * preceded by its length. The image comes either from a plain classpath resource or, when enabled
 * is set, from a byte entry inside an .rc pack picked from the script path. Both loaders end by
 * preloading one sprite file per scene name. createContext raises a depth counter that popDepth
 * lowers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ScriptLoader {
        // when set, scripts are read from .rc packs instead of plain resources
        public static boolean enabled = true;
        public int version;
        /**
         * Rises by one for each context created and falls by one on popDepth; nothing here stops
         * it from going negative.
         */
        private int depth = 0;
        public String scriptPath;
        private InputStream resourceStream;
        private DataInputStream dataStream;
        public String[] sceneNames;
        public CachedString[] frames;
        public Node[] labels;
        public int entryCount;
        public String[] stringTable;
        public Procedure[] procedures;
        public String[] nameTable;
        private static Hashtable cache = new Hashtable();

        public int getDepth() {
            return this.depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        public void popDepth() {
            --this.depth;
        }

        public void load(String name) {
            // When enabled is set, only the pack loader runs and the plain-resource code below is
            // skipped.
            if(enabled) { 
                loadFromResource(name);
                return;
            } 
            this.scriptPath = name; 
            try {  
                resourceStream = this.getClass().getResourceAsStream(name);
                dataStream = new DataInputStream(resourceStream);
                if (resourceStream == null) {
                    Debug.log("脚本" + name + "没有找到");
                    return;
                }
                // The counts and lengths are read with DataInputStream, which uses big-endian ints
                // and modified-UTF strings, so the writer must use the matching DataOutputStream
                // calls.
                int sceneCount = dataStream.readInt();
                sceneNames = new String[sceneCount];
                for (int j = 0; j < sceneCount; ++j) {
                    this.sceneNames[j] = dataStream.readUTF();
                    System.out.println("eeeeeeeeeeeeeeeeeeeeeee =" + sceneNames[j]);
                }
                int labelCount = dataStream.readInt();
                // frames gets one CachedString per label, so frames[i] lines up with labels[i].
                frames = new CachedString[labelCount];
                labels = new Node[labelCount];
                for (int i = 0; i < labelCount; ++i) {
                    frames[i] = new CachedString();
                    labels[i]  = new Node(this);
                    labels[i].label = dataStream.readUTF();
                    labels[i].index = dataStream.readInt();
                }
                this.entryCount = dataStream.readInt();
                int stringCount = dataStream.readInt();
                stringTable = new String[stringCount];
                for (int i = 0; i < stringCount; ++i) {
                    this.stringTable[i] = dataStream.readUTF();
                }
                int nameCount = dataStream.readInt();
                nameTable = new String[nameCount];
                for (int i = 0; i < nameCount; ++i) {
                    this.nameTable[i] = dataStream.readUTF();
                }
                int procedureCount = dataStream.readInt();
                this.procedures = new Procedure[procedureCount];
                for (int i = 0; i < procedureCount; ++i) {
                    this.procedures[i] = new Procedure();
                    this.procedures[i].name = dataStream.readUTF();
                    this.procedures[i].index = dataStream.readInt();
                    int lineCount = this.dataStream.readInt();
                    // Lines stay as separate byte arrays rather than one flat block; for example,
                    // a line count of 2 with lengths 3 and 1 uses 4+4+3+4+1 bytes after the count.
                    this.procedures[i].code = new byte[lineCount][];
                    for (int k = 0; k < lineCount; ++k) {
                        int byteCount = dataStream.readInt();
                        this.procedures[i].code[k] = new byte[byteCount];
                        for (int l = 0; l < byteCount; ++l) {
                            this.procedures[i].code[k][l] = this.dataStream.readByte();
                        }
                    }
                } 
                this.resourceStream.close();
                
                this.dataStream = null;
                this.resourceStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: a scene named town leads to preloading "/town.s".
            int k = this.sceneNames.length;
            for(int i=0;i<k;i++){ 
                SpriteCache.preload("/"+this.sceneNames[i]+".s");
            }
        }

        /**
         * The new context inherits this loader's path, version and entryCount; entryCount is
         * assigned only after init() has run.
         */
        public ScriptContext createContext(CallApiListener listener) {
            ++this.depth;
            ScriptContext context  = new ScriptContext(listener);
            context.scriptPath = this.scriptPath;
            context.version = this.version;
            context.init();
            context.entryCount = this.entryCount;
            return context;
        }

        /**
         * Returns the array position of the first procedure with the given name, which can differ
         * from that procedure's stored index field.
         */
        public int indexOfProcedure(String name) {
            int count = this.procedures.length;
            for (int i = 0; i < count; ++i) {
                if (this.procedures[i].name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns the stored offset of the first label with this name rather than its position in
         * the array, or -1 when there is no such label.
         */
        public int labelOffset(String label) {
            int count = this.labels.length;
            for (int i = 0; i < count; ++i) {
                if (this.labels[i].label.equals(label)) {
                    return this.labels[i].index;
                }
            }
            return -1;
        }

        public void loadFromResource(String name) {
            System.out.println(" obj "+name);
            this.scriptPath = name;
            ByteArrayInputStream in = null;
            try {
                // Starting the search at position 1 skips a leading slash, so "/intro" has no
                // second slash and is read from "/ss.rc".
                int index =  name.indexOf('/', 1);
                String rcPackName;
                if(index == -1) {
                    rcPackName = "/ss.rc";
                } else {
                    String[] path = DataReader.split(name, '/');
                    // Paths under "/map" name the pack from the second split segment, and the
                    // entry name loses its first four characters; for example, "/map/town/a" is
                    // looked up as "/town/a".
                    if(name.startsWith("/map")) {
                        rcPackName = "/"+path[1]+".rc"; 
                        name = name.substring(4, name.length());
                    }
                    else {
                        rcPackName = "/"+path[0]+".rc";
                    } 
                    // A first segment equal to "role" overrides both rules above and sends the
                    // lookup to "/ss.rc".
                    if(path[0].equals("role"))
                        rcPackName = "/ss.rc";
                }
                ResourceArchive rcPack = null;
                try{
                    System.out.println(" rcPackName "+rcPackName);
                    rcPack = ResourceArchive.open(rcPackName);
                }catch(Exception e){
                    e.printStackTrace();
                }
                byte[] cnt = null;
                if(rcPack !=null) { 
                    System.out.println(name);
                    cnt = rcPack.readBytes(name);
                    if(cnt != null){
                        System.out.println("ScriptName:"+name);
                        System.out.println(cnt.length);
                    }
                    in = cnt == null ? null : new ByteArrayInputStream(cnt); 
                    // The pack is closed once the entry's bytes are copied out; parsing then works
                    // only on the in-memory copy.
                    rcPack.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            this.dataStream = new DataInputStream(in);
            try {
                // Returning here also skips the sprite preload, so a missing script leaves every
                // table from any earlier load unchanged.
                if (in == null) {
                    System.out.println("脚本" + name + "没有找到");
                    return;
                }
                // The parse below uses the same layout as load(), so both loaders must change
                // together.
                int sceneCount = dataStream.readInt();
                sceneNames = new String[sceneCount];
                for (int j = 0; j < sceneCount; ++j) {
                    this.sceneNames[j] = dataStream.readUTF();
                }
                int labelCount = dataStream.readInt();
                frames = new CachedString[labelCount];
                labels = new Node[labelCount];
                for (int i = 0; i < labelCount; ++i) {
                    frames[i] = new CachedString();
                    labels[i]  = new Node(this);
                    labels[i].label = dataStream.readUTF();
                    labels[i].index = dataStream.readInt();
                }
                this.entryCount = dataStream.readInt();
                int stringCount = dataStream.readInt();
                stringTable = new String[stringCount];
                for (int i = 0; i < stringCount; ++i) {
                    this.stringTable[i] = dataStream.readUTF();
                }
                int nameCount = dataStream.readInt();
                nameTable = new String[nameCount];
                for (int i = 0; i < nameCount; ++i) {
                    this.nameTable[i] = dataStream.readUTF();
                }
                int procedureCount = dataStream.readInt();
                this.procedures = new Procedure[procedureCount];
                for (int i = 0; i < procedureCount; ++i) {
                    this.procedures[i] = new Procedure();
                    this.procedures[i].name = dataStream.readUTF();
                    this.procedures[i].index = dataStream.readInt();
                    int lineCount = dataStream.readInt();
                    this.procedures[i].code = new byte[lineCount][];
                    for (int k = 0; k < lineCount; ++k) {
                        int byteCount = dataStream.readInt();
                        this.procedures[i].code[k] = new byte[byteCount];
                        for (int l = 0; l < byteCount; ++l) {
                            this.procedures[i].code[k][l] = dataStream.readByte();
                        }
                    }
                } 
                in.close();
                in = null;
                dataStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            int k = this.sceneNames.length;
            for(int i=0;i<k;i++){ 
                SpriteCache.preload("/"+this.sceneNames[i]+".s");
            }
        }
    }
