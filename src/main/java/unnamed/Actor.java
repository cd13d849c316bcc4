/*
 * Holds one actor's script-set state plus static lookup tables for actor and tank templates, all
 * filled by commands from a ScriptContext. An actor's script calls back into callApi through the
 * CallApiListener interface, and each command reads its arguments from the context in a fixed
 * order. The "regActorTotal" and "regTkActorTotal" commands must come before their matching
 * "regActor" and "regTkActor" commands, because the totals allocate the static arrays those
 * commands write into. The static index lookups search these tables or MapScene's arrays linearly
 * and return -1 when nothing matches.
 */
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

    public static int totalTanks = 0;
    public static int[] tankIds;
    public static String[] tankMapSprites;
    public static String[] tankMapImages;
    public static String[] tankBattleSprites;
    public static String[] tankBattleImages;

    public String scriptName;
    /**
     * Context that runs this actor's script; sendCommand fails with a NullPointerException until
     * setCaller has been called.
     */
    public ScriptContext caller;

    public void setCaller(ScriptContext caller) {
        this.caller = caller;
    }

    public void sendCommand(String command) {
        caller.run(command);
    }

    /**
     * Arguments are read from the context in sequence, so the read order in each branch is the
     * argument order the script must push.
     */
    public void callApi(ScriptContext context, String command) {
        System.out.println("Actor callAPI :" + command);
        // Example: a script sending kind, direction, frame, ownerY, ownerX, speed, name and hp
        // fills the fields in that order; Y is read before X.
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
            // WorldState.addActor ignores an actor whose actorName is already in the list, so this
            // can leave the list size unchanged.
            WorldState.addActor(this);
            System.out.println("legn = " + WorldState.actors.size());
        } else if (command.equals("appendActor")) {

        } else if (command.equals("regActorTotal")) {
            // Allocates fresh arrays sized to the new total, which drops every entry registered
            // before; regActor indices must then lie in 0 to totalActors-1.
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
            // The slot index comes first, then six strings in reverse order of the array
            // declarations, then the numeric id.
            int index = context.readInt();
            altNames[index] = context.readString();
            pathNames[index] = context.readString();
            typeNames[index] = context.readString();
            imageNames[index] = context.readString();
            spriteNames[index] = context.readString();
            actorNames[index] = context.readString();
            actorIds[index] = context.readInt();
        } else if (command.equals("regTkActorTotal")) {
            // Works like regActorTotal, but for the five tank tables.
            totalTanks = context.readInt();
            tankMapSprites = null;
            tankMapImages = null;
            tankIds = null;
            tankBattleSprites = null;
            tankBattleImages = null;
            tankMapSprites = new String[totalTanks];
            tankMapImages = new String[totalTanks];
            tankIds = new int[totalTanks];
            tankBattleSprites = new String[totalTanks];
            tankBattleImages = new String[totalTanks];
        } else if (command.equals("regTkActor")) {
            int index = context.readInt();
            tankBattleImages[index] = context.readString();
            tankBattleSprites[index] = context.readString();
            tankMapImages[index] = context.readString();
            tankMapSprites[index] = context.readString();
            tankIds[index] = context.readInt();
        }
    }

    /**
     * Returns the first slot whose registered id equals id, or -1 if there is none; actorIds must
     * already be allocated by regActorTotal.
     */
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

    /**
     * Searches MapScene.soldiers by its kind field and returns -1 both when no entry matches and
     * when the array has not been created.
     */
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

    /**
     * Matches kind against each MapScene.tanks entry's getTimer() value and returns the first
     * matching position, or -1.
     */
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

    /**
     * Returns the first slot whose registered tank id equals id, or -1; tankIds must already be
     * allocated by regTkActorTotal.
     */
    public static int indexOfTankId(int id) {
        int result = -1;
        int count = tankIds.length;

        for (int i = 0; i < count; i++) {
            if (id == tankIds[i]) {
                result = i;
                break;
            }
        }

        return result;
    }
}
