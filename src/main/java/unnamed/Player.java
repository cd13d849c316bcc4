/*
 * Models a player-side fighter with four equipment slots, hit points and energy, and resolves its
 * attacks on an Enemy and the hits it takes back. loadFromDatabase must run after timer is
 * set: it reads the unit's row, builds the slots and takes base HP from slot 3, and the equipSlot
 * methods then keep energyMax and maxHp2 in step with what is worn. Static short bonuses shared by
 * every Player scale max HP, armor, slot damage and proc chance. Status effects are bits in
 * the inherited flags, each paired with a beginAction/endAction count, and writeState and
 * readState must use the same field order.
 */
package unnamed;

import java.io.IOException;

public class Player extends Fighter {
	/**
	 * Base maximum HP before the static bonuses; getMaxHp scales it, and equipSlot3 adds or
	 * removes column 0 of slot 3's row.
	 */
	private int maxHp2;
	public int hp;
	public static short flatHpBonus;
	public int energyMax;
	public int energy;
	public static short hpPercentBonus;
	public static short attackFlatBonus;
	public static short attackPercentBonus;
	public static short baseLevelBonus;
	public static short slot0FlatBonus;
	public static short slot0PercentBonus;
	public static short slot1FlatBonus;
	public static short slot1PercentBonus;
	public static short slot2FlatBonus;
	public static short slot2PercentBonus;
	private int targetIndex;
	public int playerIndex;
	public boolean dead2;// 记录死亡状态。
	/**
	 * Slots 0-2 are weapon slots whose column 1 is added to energyMax; slot 3 supplies HP, armor
	 * and defense.
	 */
	private EquipData[] slots;
	private int flag3Timer;
	private int flag1Timer;
	private int flag2Timer;
	public int lastDamage;
	public static short procDamagePercent;
	public static short procChancePercent;
	public static short statusResist;
	private int baseAccuracy;
	/**
	 * Counts beginAction calls not yet matched by endAction; gaining or clearing a status moves it
	 * by one.
	 */
	private byte actionDepth;

	public Player(int index) {
		maxHp2 = 100;
		hp = 10;
		hp = 1000;
		maxHp2 = 1000;
		baseAccuracy = 100;
		actionDepth = 0;
		title = "aa";
		dead2 = false;
		slots = new EquipData[4];
		playerIndex = index;
		// Starts at -1 until setTargetIndex is called.
		targetIndex = -1;
		name = "tank";
	}

	public void loadFromDatabase() {
		// 从数据库获取标题。
		try {
			if (EnemyData.database == null) {
				EnemyData.database = DataTable.open("/data/chushi.db");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Column 0 lists unit ids, and the position of this timer picks the row holding its
		// strings; an id that is not found falls back to row 0.
		short[] arrayUnitIds = (short[]) EnemyData.database.getColumn(0);
		int index = 0;
		for (int i = 0; i < arrayUnitIds.length; ++i) {
			if (arrayUnitIds[i] == timer) {
				index = i;
				break;
			}
		}
		String[] data = EnemyData.database.getRow(index);
		// Column 7 becomes critChance, which applyProcBonus uses as the base proc chance in
		// percent.
		critChance = Integer.parseInt(data[7]);
		title = data[8];
		System.out.println(title);

		// 开启装备数据库。
		EquipData.openDatabase(0);
		// Units 120-128 get fixed item ids per slot. Any other timer leaves every slot empty, and
		// with slot 3 empty HP stays at the constructor's 1000.
		switch (timer) {
		case 120: {
			slots[0] = new EquipData(21);
			slots[1] = new EquipData(22);
			slots[2] = new EquipData(23);
			slots[3] = new EquipData(24);
			break;
		}
		case 121: {
			slots[0] = new EquipData(21);
			slots[1] = new EquipData(22);
			slots[2] = new EquipData(23);
			slots[3] = new EquipData(24);
			break;
		}
		case 122: {
			slots[0] = new EquipData(21);
			slots[1] = new EquipData(22);
			slots[2] = new EquipData(23);
			slots[3] = new EquipData(24);
			break;
		}
		case 123: {
			slots[0] = new EquipData(1);
			slots[3] = new EquipData(16);
			break;
		}
		case 124: {
			slots[0] = new EquipData(2);
			slots[1] = new EquipData(6);
			slots[3] = new EquipData(16);
			break;
		}
		case 125: {
			slots[0] = new EquipData(3);
			slots[1] = new EquipData(6);
			slots[3] = new EquipData(18);
			break;
		}
		case 126: {
			slots[0] = new EquipData(4);
			slots[1] = new EquipData(30);
			slots[2] = new EquipData(14);
			slots[3] = new EquipData(19);
			break;
		}
		case 127: {
			slots[0] = new EquipData(28);
			slots[1] = new EquipData(30);
			slots[2] = new EquipData(14);
			slots[3] = new EquipData(41);
			break;
		}
		case 128: {
			slots[0] = new EquipData(26);
			slots[1] = new EquipData(34);
			slots[2] = new EquipData(35);
			slots[3] = new EquipData(40);
			break;
		}
		}
		// Every loaded item is given category 3 before load(), which is the same value readState
		// sets on restored items.
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != null) {
				slots[i].category = 3;
				slots[i].load();
			}
		}

		// 关闭装备数据库。
		EquipData.closeDatabase();
		// Base HP and maxHp2 both come from column 0 of slot 3's current row, so a fresh unit
		// starts at full HP; the static bonuses are not applied here.
		if (slots[3] != null) {
			hp = slots[3].currentRow()[0];
			maxHp2 = hp;
		}

		switch (timer) {
		default:
			break;
		}
	}

	/**
	 * Applies the percent first, then the flat bonus: maxHp2 1000 with hpPercentBonus 20 and
	 * flatHpBonus 50 gives 1000*120/100+50 = 1250, with integer division truncating.
	 */
	public int getMaxHp() {
		return maxHp2 * (100 + hpPercentBonus) / 100 + flatHpBonus;
	}

	/**
	 * Adds value (negative for damage) and records it in lastDamage. It clamps hp to 0..getMaxHp()
	 * and sets dead2 only when hp reaches 0. The inherited showDamage field is set true on every
	 * call.
	 */
	public void changeHp(int value) {
		hp += value;
		lastDamage = value;
		if (hp <= 0) {
			hp = 0;
			dead2 = true;
		} else {
			dead2 = false;
		}
		if (hp > getMaxHp()) {
			hp = getMaxHp();
		}
		showDamage = true;
	}

	// Clears what the battle screen shows over the unit.
	public void endBattle() {
		showDamage = false;
		lastDamage = 0;
		damageOffsetX = 0;
		damageOffsetY = 0;
		damageStep = 0;
	}

	public void restoreHp() {
		hp = getMaxHp();
		dead2 = false;
	}

	/**
	 * Returns one third of the HP gap, truncated: max 1250 and hp 1000 give 83.
	 */
	public int getMissingHpShare() {
		return (getMaxHp() - hp) / 3;
	}

	public EquipData[] getParts() {
		return slots;
	}

	public int getTargetIndex() {
		return targetIndex;
	}

	public void setTargetIndex(int ind) {
		targetIndex = ind;
	}

	/**
	 * Each clear method drops one status bit and calls endAction to balance the beginAction from
	 * applyStatus. Bit 8 is status 3, bit 4 is status 2 and bit 2 is status 1.
	 */
	public void clearBurn() {
		flags &= ~8;
		endAction();
	}

	public void clearBleed() {
		flags &= ~4;
		endAction();
	}

	public void clearStun() {
		flags &= ~2;
		endAction();
	}

	/**
	 * Swaps the item in slot 0: the old item's column 1 is taken off energyMax and the new item's
	 * column 1 is added. flag decides whether Fighter.onUnequip and onEquip are called. If energy
	 * was full before the swap it is refilled to the new energyMax, otherwise it is only capped. A
	 * null item just empties the slot.
	 */
	public void equipSlot0(EquipData item, boolean flag) {
		boolean flag2 = false;
		if (energy == energyMax)
			flag2 = true;
		if (slots[0] != null) {
			int[] data = slots[0].currentRow();
			if (flag) {
				Fighter.onUnequip(slots[0]);
			}
			energyMax -= data[1];
			slots[0] = null;
		}
		if (item == null) {
			return;
		}
		slots[0] = item;
		if (flag) {
			Fighter.onEquip(slots[0]);
		}
		int[] data = slots[0].currentRow();
		energyMax += data[1];
		if (energy > energyMax || flag2) {
			energy = energyMax;
		}
	}

	/**
	 * Works like equipSlot0, for slot 1.
	 */
	public void equipSlot1(EquipData item, boolean flag) {
		boolean flag2 = false;
		if (energy == energyMax)
			flag2 = true;
		if (slots[1] != null) {
			int[] data = slots[1].currentRow();
			if (flag) {
				Fighter.onUnequip(slots[1]);
			}
			energyMax -= data[1];
			slots[1] = null;
		}
		if (item == null) {
			return;
		}
		slots[1] = item;
		if (flag) {
			Fighter.onEquip(slots[1]);
		}
		int[] data = slots[1].currentRow();
		energyMax += data[1];
		if (energy > energyMax || flag2) {
			energy = energyMax;
		}
	}

	/**
	 * Works like equipSlot0, for slot 2.
	 */
	public void equipSlot2(EquipData item, boolean flag) {
		boolean flag2 = false;
		if (energy == energyMax)
			flag2 = true;
		if (slots[2] != null) {
			int[] data = slots[2].currentRow();
			if (flag) {
				Fighter.onUnequip(slots[2]);
			}
			energyMax -= data[1];
			slots[2] = null;
		}
		if (item == null) {
			return;
		}
		slots[2] = item;
		if (flag) {
			Fighter.onEquip(slots[2]);
		}
		int[] data = slots[2].currentRow();
		energyMax += data[1];
		if (energy > energyMax || flag2) {
			energy = energyMax;
		}
	}

	// 更换后保持生命值的比例不变。
	public void equipSlot3(EquipData item, boolean flag) {
		// Keeps the ratio in hundredths of a percent: hp 500 of 1000 gives 5000, and if the new
		// max is 1200, hp becomes 5000*1200/10000 = 600. A null item returns before the rescale,
		// so hp keeps its old value while maxHp2 drops.
		int percent = hp * 10000 / getMaxHp();
		if (slots[3] != null) {
			int[] data = slots[3].currentRow();
			if (flag) {
				Fighter.onUnequip(slots[3]);
			}
			maxHp2 -= data[0];
			slots[3] = null;
		}
		if (item == null) {
			return;
		}
		slots[3] = item;
		if (flag) {
			Fighter.onEquip(slots[3]);
		}
		int[] data = slots[3].currentRow();
		maxHp2 += data[0];
		hp = percent * getMaxHp() / 10000;
	}

	/**
	 * Adds column 5 of slot 3's current stats to the static baseLevelBonus; it returns 1 only when
	 * the slot array has been released.
	 */
	public int getSpecialBonus() {
		if (slots != null)
			return slots[3].currentStats()[5] + baseLevelBonus;
		return 1;
	}

	// 添加slot属性加成
	public int applySlotBonus(int index, int num) {
		// Slots 0-2 each have their own percent and flat bonus, and index 3 or any other index
		// gives 0. For example, num 40 with percent 50 and flat 5 gives 40*150/100+5 = 65.
		int m = 0;
		if (index == 0) {
			m = num * (100 + slot0PercentBonus) / 100 + slot0FlatBonus;
		}
		if (index == 1) {
			m = num * (100 + slot1PercentBonus) / 100 + slot1FlatBonus;
		}
		if (index == 2) {
			m = num * (100 + slot2PercentBonus) / 100 + slot2FlatBonus;
		}
		return m;
	}

	// 使用slot攻击对手。
	public boolean attackWithSlot(int index, Enemy opp, EnemyData dat) {
		opp.showDamage = true;
		int[] data = slots[index].currentStats();
		// Hit chance in percent is baseAccuracy plus the slot's column 3 minus the opponent's
		// defense; the attack misses when the roll exceeds it.
		int chance = baseAccuracy + data[3] - opp.defense;
		if (DataReader.randomInt(0, 100) > chance) {
			return false;
		}
		// Damage goes through the slot bonus, then the proc roll, then this slot's EnemyData
		// rating as a percent: 65 after the bonuses with rating 80 gives 52.
		int hitDamage = data[0];
		hitDamage = applySlotBonus(index, hitDamage);
		hitDamage = applyProcBonus(hitDamage);
		hitDamage = hitDamage * dat.ratings[index] / 100;
		// The proc flag set by applyProcBonus is handed to takeDamage and then cleared, so it does
		// not carry over to the next attack.
		boolean locked2 = locked;
		locked = false;
		// 高8位携带异常状态。
		if (index == 2) {
			// Only slot 2 carries a status. Its column 5 is packed from bit 24 up, and
			// strikeTarget splits it off again with >>> 24.
			if (data[5] != 0) {
				hitDamage |= data[5] << 24;
			}
		}
		// This line is reached only after a hit roll; a miss returns before the cooldown is reset.
		slots[index].setCooldown(0);
		return opp.takeDamage(hitDamage, data[3], locked2);
	}

	/**
	 * Resolves an incoming hit encoded like attackWithSlot's value: the low 24 bits are damage and
	 * the top byte is a status index.
	 */
	public boolean strikeTarget(int value, Enemy opp) {
		value = Math.abs(value);
		showDamage = true;
		// The evade check fails the hit when the roll exceeds the opponent's accuracy minus this
		// player's defense, where twice the opponent's level is taken off that defense first.
		if (DataReader.randomInt(0, 100) > opp.getAccuracy()
				- getEvadeValue(opp.level)) {
			return false;
		}
		int status = value >>> 24 & 0xFF;
		// A carried status lands only when this second roll is above 70.
		if (status > 0 && DataReader.randomInt(0, 100) > 70) {
			applyStatus(status);
		}
		value &= 16777215;
		int b = getArmor();
		int hitDamage;
		// Damage is value minus armor. When that is zero or less, a small random amount is
		// dealt instead: randomInt(1, 9) for values under 100 and randomInt(10, 20) otherwise. For
		// example, value 150 with armor 120 deals 30.
		if (value < 100 && value - b <= 0) {
			hitDamage = DataReader.randomInt(1, 9);
		} else if (value >= 100 && value - b <= 0) {
			hitDamage = DataReader.randomInt(10, 20);
		} else {
			hitDamage = value - b;
		}
		applyDamage(hitDamage, false);
		return true;
	}

	// 以一定机率让武器额外输出一定数值的伤害。
	public int applyProcBonus(int hitDamage) {
		// The proc chance is critChance scaled by procChancePercent. On success the hit gains
		// hitDamage*(100+procDamagePercent)/100 on top, so 50 with procDamagePercent 0 becomes
		// 100, and locked is set for attackWithSlot to pass on.
		int num2 = critChance * (100 + procChancePercent) / 100;
		if (DataReader.randomInt(0, 100) <= num2) {
			int num3 = hitDamage * (100 + procDamagePercent) / 100;
			hitDamage += num3;
			locked = true;
		}
		return hitDamage;
	}

	// 提供给敌方攻击玩家，所造成的伤害。
	private void applyDamage(int damage, boolean multiplier) {
		int f = 0;
		// With multiplier set, damage is a percent of current hp plus 1, so hp 800 at 5 loses 41;
		// otherwise the value is used as is.
		if (multiplier) {
			f = hp * damage / 100 + 1;
		} else {
			f = damage - 0;
		}
		changeHp(-f);
	}

	/**
	 * Takes column 1 of slot 3's stats, then applies the static attack percent and flat bonuses;
	 * slot 3 must be filled.
	 */
	private int getArmor() {
		return slots[3].currentStats()[1] * (100 + attackPercentBonus) / 100
				+ attackFlatBonus;
	}

	private int getDefense2() {
		return slots[3].currentStats()[4];
	}

	/**
	 * Returns slot 3's defense minus twice num. With defense 30 and opponent level 5 this gives
	 * 20, which lowers the opponent's hit chance by 20.
	 */
	private int getEvadeValue(int num) {
		int m = getDefense2();
		return m - num * 2;
	}

	public void beginAction() {
		++actionDepth;
	}

	public void endAction() {
		--actionDepth;
	}

	// 处理状态。
	public boolean tickStatusEffects() {
		// Returns false only when bit 2 was set, and that bit is cleared on this same tick.
		boolean flag = true;
		if ((flags & 8) != 0) {
			// Bit 8 takes a percent of current hp on each tick, reduced by statusResist but never
			// below 0. It has no timer here, so it lasts until clearBurn.
			applyDamage(Math.max(5 - statusResist, 0), true);
		}
		if ((flags & 2) != 0) {
			flags &= ~2;
			endAction();
			flag = false;
		}
		// Bit 4 takes 5 percent of current hp on each tick and clears itself on the third tick,
		// counted by flag2Timer.
		if ((flags & 4) != 0) {
			applyDamage(5, true);
			++flag2Timer;
			if (flag2Timer > 2) {
				flags &= ~4;
				endAction();
			}
		}
		return flag;
	}

	// 根据索引应用异常状态。
	private void applyStatus(int index) {
		// Status index n sets bit 1<<n (2, 4 or 8) and resets its timer. A bit that is already set
		// is left alone, so beginAction is not counted twice. Other indexes are ignored.
		switch (index) {
		case 1:
			if (!hasFlag(index)) {
				flag1Timer = 0;
				flags |= 1 << index;
				beginAction();
			}
			return;
		case 2:
			if (!hasFlag(index)) {
				flag2Timer = 0;
				flags |= 1 << index;
				beginAction();
			}
			return;
		case 3:
			if (!hasFlag(index)) {
				flag3Timer = 0;
				flags |= 1 << index;
				beginAction();
			}
			return;
		}
	}

	/**
	 * Writes the Fighter state, then this class's fields, then each slot as a presence byte
	 * followed by id, kind and the item's own state; readState reads back in the same order.
	 */
	public void writeState(DataStream ds) throws IOException {
		super.writeState(ds);
		ds.writeString(title);
		ds.writeInt(maxHp2);
		ds.writeInt(hp);
		ds.writeInt(energyMax);
		ds.writeInt(energy);
		ds.writeInt(targetIndex);
		ds.writeInt(playerIndex);
		ds.writeBoolean(dead2);
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != null) {
				ds.writeByte(1);
				ds.writeInt(slots[i].id);
				ds.writeInt(slots[i].kind);
				slots[i].writeState(ds);
			} else {
				ds.writeByte(0);
			}
		}
	}

	/**
	 * Rebuilds occupied slots from their item ids and restores category and kind. A slot whose
	 * presence byte is 0 keeps whatever it held before.
	 */
	public void readState(DataStream ds) throws IOException {
		super.readState(ds);
		title = ds.readString();
		maxHp2 = ds.readInt();
		hp = ds.readInt();
		energyMax = ds.readInt();
		energy = ds.readInt();
		targetIndex = ds.readInt();
		playerIndex = ds.readInt();
		dead2 = ds.readBoolean();
		int i = 0;
		int n = 0;
		for (int j = 0; j < slots.length; ++j) {
			n = ds.readByte();
			if (n == 1) {
				i = ds.readInt();
				n = ds.readInt();
				slots[j] = new EquipData(i);
				slots[j].category = 3;
				slots[j].kind = n;
				slots[j].readState(ds);
			}
		}
	}

	/**
	 * Clears each item's levels and drops the array; after this, getSpecialBonus returns 1.
	 */
	public void releaseSlots() {
		if (slots != null) {
			for (int i = 0; i < slots.length; ++i) {
				if (slots[i] != null) {
					slots[i].clearLevels();
					slots[i] = null;
				}
			}
			slots = null;
		}
	}

	/**
	 * Returns one display value per k: 0 is the slot's boosted damage (0 when the slot is empty),
	 * 1 is armor, 2 is defense, 3 is accuracy before opponent defense and 4 is proc chance.
	 * Any other k gives 0.
	 */
	public int getBonus(int index, int k) {
		int[] data = null;
		if (slots[index] != null) {
			data = slots[index].currentStats();
		}
		switch (k) {
		case 0: {
			if (data == null) {
				return 0;
			}
			int numZero = 0;
			numZero = applySlotBonus(index, data[0]);
			return numZero;
		}
		case 1: {
			return getArmor();
		}
		case 2: {
			return getDefense2();
		}
		case 4: {
			return critChance * (100 + procChancePercent) / 100;
		}
		case 3: {
			int val4 = 0;
			if (data != null) {
				val4 = data[3];
			}
			return val4 + baseAccuracy;
		}
		default:
			return 0;
		}
	}
}
