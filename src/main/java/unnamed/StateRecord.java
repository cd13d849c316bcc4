/*
 * Holds one character's stats as public fields for other code to fill and read, plus the
 * ScriptContext supplied at construction, which is final.
 */
package unnamed;

public class StateRecord {
    public int rank;
    public int level;
    public int hp;
    public String name;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int exp;
    public int speed;
    public String skillName;
    public String iconPath;
    public String title;
    public int gold;
    public String description;
    public int count;

    private final ScriptContext store;

    public StateRecord(ScriptContext s) {
        store = s;
    }

}
