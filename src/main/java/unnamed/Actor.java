package unnamed;

public class Actor implements CallApiListener {


    public int ownerX;
    public int ownerY;
    public int frame;
    public int direction;
    public int kind;
    public int speed;
    public int hp;
    public String actorName;

    public static int totalActors = 0;
    public static int[] actorIds;
    public static String[] actorNames;
    public static String[] spriteNames;
    public static String[] imageNames;
    public static String[] typeNames;
    public static String[] pathNames;
    public static String[] altNames;

    public static int totalTasks = 0;
    public static int[] taskIds;
    public static String[] taskNames;
    public static String[] taskImages;
    public static String[] taskSprites;
    public static String[] taskPaths;

    public String scriptName;
    public ScriptContext caller;

    public void setCaller(ScriptContext caller) {
        this.caller = caller;
    }

    public void sendCommand(String command) {
        caller.run(command);
    }

    public void callApi(ScriptContext context, String command) {
        System.out.println("Actor callAPI :" + command);
        if (command.equals("initActor")) {
            this.kind = context.readInt();
            this.direction = context.readInt();
            this.frame = context.readInt();
            this.ownerY = context.readInt();
            this.ownerX = context.readInt();
            this.speed = context.readInt();
            this.actorName = context.readString();
            this.hp = context.readInt();
        } else if (command.equals("initKSpriteX")) {

        } else if (command.equals("addActor")) {
            WorldState.addActor(this);
            System.out.println("legn = " + WorldState.actors.size());
        } else if (command.equals("appendActor")) {

        } else if (command.equals("regActorTotal")) {
            totalActors = context.readInt();
            actorNames = null;
            spriteNames = null;
            actorIds = null;
            imageNames = null;
            typeNames = null;
            pathNames = null;
            altNames = null;
            actorNames = new String[totalActors];
            spriteNames = new String[totalActors];
            actorIds = new int[totalActors];
            imageNames = new String[totalActors];
            typeNames = new String[totalActors];
            pathNames = new String[totalActors];
            altNames = new String[totalActors];
        } else if (command.equals("regActor")) {
            int index = context.readInt();
            altNames[index] = context.readString();
            pathNames[index] = context.readString();
            typeNames[index] = context.readString();
            imageNames[index] = context.readString();
            spriteNames[index] = context.readString();
            actorNames[index] = context.readString();
            actorIds[index] = context.readInt();
        } else if (command.equals("regTkActorTotal")) {
            totalTasks = context.readInt();
            taskNames = null;
            taskImages = null;
            taskIds = null;
            taskSprites = null;
            taskPaths = null;
            taskNames = new String[totalTasks];
            taskImages = new String[totalTasks];
            taskIds = new int[totalTasks];
            taskSprites = new String[totalTasks];
            taskPaths = new String[totalTasks];
        } else if (command.equals("regTkActor")) {
            int index = context.readInt();
            taskPaths[index] = context.readString();
            taskSprites[index] = context.readString();
            taskImages[index] = context.readString();
            taskNames[index] = context.readString();
            taskIds[index] = context.readInt();
        }
    }

    public static int indexOfActorId(int id) {
        int result = -1;
        int count = actorIds.length;

        for (int i = 0; i < count; i++) {
            if (id == actorIds[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int indexOfTemplateId(int id) {
        int result = -1;
        if (MapScene.soldiers == null) {
            return -1;
        } else {
            int count = MapScene.soldiers.length;

            for (int i = 0; i < count; i++) {
                if (id == MapScene.soldiers[i].kind) {
                    result = i;
                    break;
                }
            }

            return result;
        }
    }

    public static int indexOfActorKind(int kind) {
        int result = -1;
        int count = MapScene.tanks.length;
        for (int i = 0; i < count; i++) {
            if (kind == MapScene.tanks[i].getTimer()) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int indexOfTaskId(int id) {
        int result = -1;
        int count = taskIds.length;

        for (int i = 0; i < count; i++) {
            if (id == taskIds[i]) {
                result = i;
                break;
            }
        }

        return result;
    }
}
