package unnamed;

import java.io.IOException;

/**
 * One bag entry: the common part of a consumable item (Consumable) and a piece of equipment
 * (EquipData). Fighter.buffs holds categories 0 and 1, Fighter.debuffs categories 2 and 3.
 */
public abstract class Equipment {
	/**
	 * Bag category: 0 human item, 1 human equipment, 2 tank item, 3 tank equipment.
	 */
	public int category;
	/**
	 * Sub-type. Consumable: 0 restore, 1 cure, 2 attack item, 4 tank shell, 5 key item.
	 * EquipData: slot type 1 weapon, 3 armor, 4 gear, 5 main gun, 6 sub gun, 7 special gun,
	 * 8 engine.
	 */
	public int kind;
	/**
	 * Record id in the item or equipment table.
	 */
	public int id;
	public String name;
	public String description;
	public String iconPath;
	/**
	 * Buy price, already lowered by the discount percentages.
	 */
	public int price;
	/**
	 * Paid when the entry is sold; 0 means it cannot be sold.
	 */
	public int sellPrice;
	/**
	 * 0 means price is paid in money.
	 */
	public int currencyType;
	public int duration;
	public int stackLimit;
	public int waitTime;
	public int rate;
	public int extra;
	public int extraTwo;

	public abstract void writeState(DataStream stream) throws IOException;

	public abstract void readState(DataStream stream) throws IOException;

	public abstract void writeStateCopy(DataStream stream) throws IOException;

	public abstract void readStateCopy(DataStream stream) throws IOException;
}
