package unnamed;

/**
 * One monster in a battle, loaded by id from the monster table /data/enemy.db, which beginLoad
 * opens and endLoad closes around the creation loop.
 *
 * Monster table, one row per monster, keyed by column 0:
 * 0 id (I), 1 name (S), 2 sprite name (S), 3 image name (S) (both appended to "/battle/enemy"),
 * 4 hp, 5 attack, 6 defense (taken off the attacker's hit chance), 7 armor (taken off each hit),
 * 8 accuracy, 9 level, 10 speed (at least 1), 11 gold, 12 exp, 13 escape chance per mille,
 * 14 human item dropped (Consumable id, 0 none), 15 its chance in percent, 16 tank item dropped,
 * 17 its chance, 18 number of actions, 19 the actions: 8 comma-separated ints each, one after
 * the other ("0" when there are none). An action is: 0 chance in percent, 1 damage (0 = the
 * attack column), 2 heals the monsters when not 0, 3 scope (0 one target, 1 all), 4 status
 * carried (0 none), 5 steps in front of the target when not 0, 6 effect delay in ticks,
 * 7 skill animation id.
 */
public class Enemy {
	public int typeId;
	public String name;
	public String spriteName;
	public String imageName;
	public int hp;
	public int maxHp;
	public int attack;
	public int defense;
	public int moveOffset;
	public int accuracy;
	public int level;
	public int speed;
	public int gold;
	public int exp;
	public int escapeChance;
	public int[] itemDrop = new int[2];
	public int[] medicineDrop = new int[2];
	public int[][] actions;
	/**
	 * Chosen by tickAction; -1 is the plain attack.
	 */
	public int actionIndex = -1;
	public int actionTime = 3;
	public boolean dead;
	public boolean escaped;
	public boolean isBoss;
	public boolean showDamage;
	public boolean hitFlash;
	public boolean deathEffectPending;
	/**
	 * Last signed change of hp; 0 shows "miss".
	 */
	public int damageNumber;
	public int shakeX;
	public int shakeY;
	public short animStep;
	public int hpFlash;
	public int posX;
	public int posY;
	public int spriteIndex;
	/**
	 * Status bits: 2 bleeding, 4 poisoned, 5 stunned.
	 */
	public int flags;
	private int bleedTurns;
	public static DataTable table;

	public static void beginLoad() {
		try {
			table = DataTable.open("/data/enemy.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void endLoad() {
		if (table != null) {
			table.close();
			table = null;
		}
	}

	public Enemy(int id) {
		String[] row = table.getRow("" + id);
		this.typeId = id;
		this.name = row[1];
		this.spriteName = row[2];
		this.imageName = row[3];
		this.hp = this.maxHp = Integer.parseInt(row[4]);
		this.attack = Integer.parseInt(row[5]);
		this.defense = Integer.parseInt(row[6]);
		this.moveOffset = Integer.parseInt(row[7]);
		this.accuracy = Integer.parseInt(row[8]);
		this.level = Integer.parseInt(row[9]);
		this.speed = Integer.parseInt(row[10]);
		this.gold = Integer.parseInt(row[11]);
		this.exp = Integer.parseInt(row[12]);
		this.escapeChance = Integer.parseInt(row[13]);
		this.itemDrop[0] = Integer.parseInt(row[14]);
		this.itemDrop[1] = Integer.parseInt(row[15]);
		this.medicineDrop[0] = Integer.parseInt(row[16]);
		this.medicineDrop[1] = Integer.parseInt(row[17]);
		this.actions = new int[Integer.parseInt(row[18])][8];
		String[] values = DataReader.split(row[19], ',');
		for (int i = 0; i < this.actions.length; i++) {
			for (int j = 0; j < 8; j++)
				this.actions[i][j] = Integer.parseInt(values[i * 8 + j].trim());
		}
	}

	/**
	 * Picks this turn's action by the actions' chances; what no action takes is the plain attack.
	 */
	public void tickAction() {
		int roll = DataReader.randomInt(0, 99);
		int sum = 0;
		this.actionIndex = -1;
		this.actionTime = 3;
		for (int i = 0; i < this.actions.length; i++) {
			sum += this.actions[i][0];
			if (roll < sum) {
				this.actionIndex = i;
				this.actionTime = this.actions[i][6];
				return;
			}
		}
	}

	/**
	 * True when the action is dealt in front of the target.
	 */
	public boolean isReady() {
		return this.actionIndex == -1 || this.actions[this.actionIndex][5] != 0;
	}

	/**
	 * Damage of the current action; a carried status goes into the top byte.
	 */
	public int getAttack() {
		if (this.actionIndex == -1 || this.actions[this.actionIndex][1] == 0)
			return this.attack;
		int value = this.actions[this.actionIndex][1];
		if (this.actions[this.actionIndex][4] != 0)
			value |= this.actions[this.actionIndex][4] << 24;
		return value;
	}

	public int getAccuracy() {
		return this.accuracy;
	}

	/**
	 * Takes a hit that the attacker has already rolled: the top byte is a status, the low 24 bits
	 * the damage, less the armor. When nothing is left, 1-9 (under 100) or 10-20 is dealt.
	 */
	public boolean takeDamage(int value, int accuracy, boolean critical) {
		this.showDamage = true;
		int status = value >>> 24 & 0xFF;
		if (status > 0 && DataReader.randomInt(0, 100) > 70)
			addStatus(status);
		value &= 0xFFFFFF;
		int hitDamage;
		if (value < 100 && value - this.moveOffset <= 0)
			hitDamage = DataReader.randomInt(1, 9);
		else if (value >= 100 && value - this.moveOffset <= 0)
			hitDamage = DataReader.randomInt(10, 20);
		else
			hitDamage = value - this.moveOffset;
		this.hitFlash = critical;
		changeHp(-hitDamage);
		return true;
	}

	public void heal(int amount) {
		this.showDamage = true;
		changeHp(amount);
	}

	private void changeHp(int amount) {
		if (this.dead)
			return;
		this.hp += amount;
		this.damageNumber = amount;
		if (this.hp > this.maxHp)
			this.hp = this.maxHp;
		if (this.hp <= 0) {
			this.hp = 0;
			this.dead = true;
			this.deathEffectPending = true;
		}
	}

	private void addStatus(int status) {
		switch (status) {
		case 2:
			if ((this.flags & 1 << 2) == 0)
				this.bleedTurns = 0;
		case 4:
		case 5:
			this.flags |= 1 << status;
			break;
		}
	}

	/**
	 * Runs the status effects at the start of the monster's turn; false means it loses the turn.
	 */
	public boolean startTurn() {
		boolean canAct = true;
		if ((this.flags & 32) != 0) {
			this.flags &= ~32;
			canAct = false;
		}
		if ((this.flags & 4) != 0) {
			changeHp(-(this.hp * 5 / 100 + 1));
			if (++this.bleedTurns > 2)
				this.flags &= ~4;
		}
		if ((this.flags & 16) != 0)
			changeHp(-(this.hp * 5 / 100 + 1));
		return canAct;
	}

	public void release() {
		this.actions = null;
	}
}
