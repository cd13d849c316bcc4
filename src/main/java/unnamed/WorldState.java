/*
 * Holds global game state in static fields: an actor list, a lastError flag, 200 box open/closed
 * flags and 400 short label values. Scripts read and write the boxes and labels through callApi.
 * saveState and loadState serialize the flag and both arrays, each array written as a length
 * followed by its items. loadState resizes the arrays to the saved lengths, and resetState
 * restores the default sizes. The actor list keeps at most one actor per actorName.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * 游戏世界状态
 */
public class WorldState implements CallApiListener {




    /**
     * 角色列表
     */
    public static Vector actors = new Vector();
    /**
     * 随存档保存的标志
     */
    public static boolean lastError = false;
    /**
     * 宝箱各个位置的状态<br>
     * 值为true时宝箱已经开启,值为false时宝箱还没打开
     */
    private static boolean boxStates[] = new boolean[200];
    /**
     * 存储各个标号的值
     */
    private static short labelValues[] = new short[400];

    /**
     * 获取标号的值
     * @param i 标号索引
     * @return 标号值
     */
    public static int getLabel(int i) {
        // Only the upper bound is checked; an index that is too large logs and returns -1, which a
        // caller cannot tell apart from a stored -1.
        if (i >= labelValues.length) {
            Debug.log("getLabel wrong:" + i + " >=" + labelValues.length);
            return -1;
        }
        return labelValues[i];
    }

    /**
     * 设置标号值
     * @param i 标号索引
     * @param j 标号值
     */
    public static void setLabel(int i, int j) {
        if (i >= labelValues.length) {
            Debug.log("setLabel wrong:" + i + " >=" + labelValues.length);
            return;
        }
        // Values are truncated to 16 bits; for example, 70000 is stored as 70000-65536 = 4464.
        labelValues[i] = (short) j;
    }

    public static boolean isBoxOpen(int i) {
        if (i >= boxStates.length) {
            Debug.log("getBoxLabel wrong:" + i + " >=" + boxStates.length);
            return false;
        }
        return boxStates[i];
    }

    public static void openBox(int i) {
        if (i >= boxStates.length) {
            Debug.log("openBox wrong:" + i + " >=" + boxStates.length);
            return;
        }
        boxStates[i] = true;
    }

    public static void closeBox(int i) {
        if (i >= boxStates.length) {
            Debug.log("openBox wrong:" + i + " >=" + boxStates.length);
            return;
        }
        boxStates[i] = false;
    }

    public static void clearActors() {
        actors.removeAllElements();
    }

    /**
     * The actor is only created and has its script started here; it joins the actors list only if
     * that script issues "addActor" through Actor.callApi.
     */
    public static void addActorByName(String s) {
        Actor actor = new Actor();
        actor.scriptName = s;
        actor.setCaller(AssetLoader.loadScript("" + s, actor));
        actor.sendCommand("main");
    }

    public static void addActor(Actor actor) {
        System.out.println("begin addActor====");
        if (containsActor(actor)) {
            Debug.log("重复添加角色:" + actor.actorName);
            return;
        } else {
            actors.addElement(actor);
        }
        System.out.println("end addActor====");
    }

    /**
     * Two actors are treated as the same when their actorName strings are equal, and a null
     * actorName on the incoming actor throws.
     */
    private static boolean containsActor(Actor actor) {
        int count = actors.size();

        for (int i = count - 1; i >= 0; --i) {
            Actor other = (Actor) actors.elementAt(i);
            if (actor.actorName.equals(other.actorName)) {
                return true;
            }
        }

        return false;
    }

    public void callApi(ScriptContext context, String command) { 
        System.out.println("event callApi:" + command);
        if (command.equals("isBoxClose")) {
            int index = context.readInt();
            // An out-of-range index returns false, meaning "not closed", so a script treats a
            // missing box as already opened.
            if (index > boxStates.length - 1) {
                context.returnBoolean(false);
                Debug.log("宝箱的索引范围超出界限了:" + index + "最大容积:" + boxStates.length);
                return;
            }
            context.returnBoolean(!isBoxOpen(index));
        } else if (command.equals("getLabel")) {
            int index = context.readInt();
            context.returnInt(getLabel(index));
            System.out.println("getLabel = " + index + " -> " + getLabel(index));
        } else if (command.equals("setLabel")) {
            // The value is read before the index, so a script must push its arguments in that
            // order.
            int value = context.readInt();
            int index = context.readInt();
            setLabel(index, value);
            System.out.println("setLabel = " + index + " -> " + value);
        }

    }

    public static void saveState(DataStream out) throws IOException {
        out.writeBoolean(lastError);
        // Labels are written as full ints even though they are held as shorts; loadState reads
        // them back as ints and narrows them.
        out.writeInt(labelValues.length);

        for (int i = 0; i < labelValues.length; ++i) {
            out.writeInt(labelValues[i]);
        }

        out.writeInt(boxStates.length);

        for (int i = 0; i < boxStates.length; ++i) {
            out.writeBoolean(boxStates[i]);
        }

    }

    public static void loadState(DataStream in) throws IOException {
        lastError = in.readBoolean();
        int count = in.readInt();
        // The arrays take the saved lengths, which may differ from the defaults of 400 and 200
        // that resetState uses.
        labelValues = new short[count];

        int i;
        for (i = 0; i < count; ++i) {
            labelValues[i] = (short) in.readInt();
        }

        count = in.readInt();
        boxStates = new boolean[count];

        for (i = 0; i < count; ++i) {
            boxStates[i] = in.readBoolean();
        }

    }

    /**
     * Clears every box and label by reallocating at the default sizes; lastError and the actors
     * list are not touched.
     */
    public void resetState() {
        boxStates = null;
        boxStates = new boolean[200];
        labelValues = null;
        labelValues = new short[400];
    }

}
