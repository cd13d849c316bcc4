/*
 * Loads the chip table from /data/chip.db and turns one chip row into stat bonuses kept in static
 * fields of Fighter, EnemyData, Player and SmsNoteMenu. applyChip finds the row whose id column
 * matches chipId, marks that row unlocked, copies the row's text columns into the instance and
 * passes them to applyEffects. applyEffects reads the comma lists side by side and adds each
 * number to the field picked by target, level and effect. The bonuses exist only in those shared
 * statics, so writeState and readState must keep the same field order, and resetStats zeroes the
 * same set.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

public class Fonts{
    /**
     * Face 0, style 0, size 8 are the MIDP constants for system face, plain style and small size.
     * GameCanvas also uses this font to measure and draw its loading panel.
     */
    public final static Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Matched against column 0 of the table, so it is a chip id and not a row index.
	 */
	public short chipId;
	public static byte spareByteA=0;
	public static byte spareByteB=0;
    /**
     * Filled from table columns 1, 6 and 7 and indexed by row, in the same order as unlockedFlags
     * and equippedFlags.
     */
    public static String[] chipNames;
    public static String[] chipDescriptions;
    /**
     * Holds one byte per table row, set to 1 once applyChip has run for that row. writeState and
     * readState persist it.
     */
    public static byte[] unlockedFlags;
    /**
     * Set only by the effect entries that also call SaveManager.saveBuyRecord. writeState does not
     * include it.
     */
    public static byte[] equippedFlags;
    public static int[] chipCosts;
    /**
     * Opened on demand. applyChip sets it back to null after use, so the next call reopens the
     * file.
     */
    public static DataTable chipDb;
    public String name;
    public String targetList;
    public String levelList;
    public String valueList;
    public String effectList;

    public Fonts(short chipId) {
        this.chipId = chipId;
    }

    /**
     * The column read is guarded by chipNames, so it runs once. The flag arrays have separate null
     * checks, so an unlockedFlags array restored by readState is kept and not replaced with a
     * fresh one.
     */
    public static void loadChipTables() {
        if (chipNames == null) {
            try {
				if(chipDb==null){
					chipDb=DataTable.open("/data/chip.db");
				}
			} catch (Exception e) {
				System.out.println("error is "+e.toString());
				e.printStackTrace();
			}
            chipNames = (String[])chipDb.getColumn(1);
            chipDescriptions = (String[])chipDb.getColumn(6);
            chipCosts = (int[])chipDb.getColumn(7);
        }
        if (unlockedFlags == null) {
            unlockedFlags = new byte[chipNames.length];
        }
        if (equippedFlags == null) {
            equippedFlags = new byte[chipNames.length];
        }
    }

    public void applyChip() {
        int idx = 0;
        try {
			if(chipDb==null){
				chipDb=DataTable.open("/data/chip.db");
			}
		} catch (Exception e) {
			System.out.println("error is "+e.toString());
			e.printStackTrace();
		}
		int[] chipids = (int[])chipDb.getColumn(0);
        // falls back to row 0 when the id is not found
        for(int i=0; i<chipids.length; i++) {
        	if(chipids[i] == this.chipId){
        		idx = i;
        		break;
        	}
        }
        // Runs while chipDb is still open, before it is nulled below, so loadChipTables reuses
        // this table and does not open a second one.
        if (unlockedFlags == null || equippedFlags == null) {
            loadChipTables();
        }
        // applyEffects only ever adds to the stat fields. Calling applyChip twice for the same
        // chip therefore applies its bonuses twice.
        unlockedFlags[idx] = (byte)1;
        // Row columns 1 to 5 are the name and the four comma lists: targets, levels,
        // values and effects.
        String[] row = chipDb.getRow(idx);
        this.name = row[1];
        this.targetList = row[2];
        this.levelList = row[3];
        this.valueList = row[4];
        this.effectList = row[5];
        chipDb = null;
        this.applyEffects(this.targetList, this.levelList, this.valueList, this.effectList, idx);
    }

    
    /**
     * The four lists are parallel by position, and the loop length comes from targets alone. A
     * shorter list throws ArrayIndexOutOfBoundsException, and a non-numeric entry throws
     * NumberFormatException. Any target, level or effect combination that has no case is skipped
     * silently.
     */
    public void applyEffects(String targetList, String levelList, String valueList, String effectList, int idx) {
        String[] targets = DataReader.split(targetList, ',');
        String[] levels = DataReader.split(levelList, ',');
        String[] values = DataReader.split(valueList, ',');
        String[] effects = DataReader.split(effectList, ',');

        for (int i = 0; i < targets.length; i++) {
            // Example: targets "2,4", levels "1,0", values "15,30", effects "0,1".
            // Entry 0 has target 2, level 1, effect 0, so Player.attackFlatBonus gains 15. Entry 1
            // has target 4, effect 1, so Fighter.goldPercentBonus gains 30.
            byte level = Byte.parseByte(levels[i]);
            byte effect = Byte.parseByte(effects[i]);
            short value = Short.parseShort(values[i]);
            int target = Integer.parseInt(targets[i]);

            // Every sum is cast back to short and wraps on overflow: 32760 plus 10 becomes -32766.
            switch (target) {
            case 1:
                // Target 1 handles levels 0, 2, 3 and 4. Level 1 has no case and does nothing.
                switch (level) {
                    case 0:
                        if (effect == 0) {
                        	EnemyData.skillBonus = (short)(EnemyData.skillBonus + value);

                        } else if (effect == 1) {
                        	EnemyData.skillPercentBonus = (short)(EnemyData.skillPercentBonus + value);
                            System.out.println("Soldier.exAttackPercent =" + EnemyData.skillPercentBonus);
                        }
                        break;
                    case 2:
                        if (effect == 0) {
                        	Player.slot0FlatBonus = (short)(Player.slot0FlatBonus + value);
                        } else if (effect == 1) {
                        	Player.slot0PercentBonus = (short)(Player.slot0PercentBonus + value);
                        }
                        break;
                    case 3:
                        if (effect == 0) {
                        	Player.slot1FlatBonus = (short)(Player.slot1FlatBonus + value);
                        } else if (effect == 1) {
                        	Player.slot1PercentBonus = (short)(Player.slot1PercentBonus + value);
                        }
                        break;
                    case 4:
                        if (effect == 0) {
                        	Player.slot2FlatBonus = (short)(Player.slot2FlatBonus + value);
                        } else if (effect == 1) {
                        	Player.slot2PercentBonus = (short)(Player.slot2PercentBonus + value);
                        }
                        break;
                }
                break;
            case 2:
                switch (level) {
                    case 0:
                        if (effect == 0) {
                        	EnemyData.attackBonus = (short)(EnemyData.attackBonus + value);
                        } else if (effect == 1) {
                            EnemyData.attackPercentBonus = (short)(EnemyData.attackPercentBonus + value);
                        }
                        break;
                    case 1:
                        if (effect == 0) {
                        	Player.attackFlatBonus = (short)(Player.attackFlatBonus + value);
                        } else if (effect == 1) {
                        	Player.attackPercentBonus = (short)(Player.attackPercentBonus + value);
                        }
                        break;
                }
            break;
            case 3:
                switch (level) {
                    case 0:
                        if (effect == 0) {
                        	EnemyData.soldierBonus = (short)(EnemyData.soldierBonus + value);
                        } else if (effect == 1) {
                        	EnemyData.soldierPercentBonus = (short)(EnemyData.soldierPercentBonus + value);
                        }
                        break;
                    case 1:
                        if (effect == 0) {
                        	Player.flatHpBonus = (short)(Player.flatHpBonus + value);
                        } else if (effect == 1) {
                        	Player.hpPercentBonus = (short)(Player.hpPercentBonus + value);
                        }
                        break;
                }
            break;
            case 4:
                 // Target 4 ignores level. Effect 2 goes to the SmsNoteMenu money multiple instead
                 // of a Fighter stat.
                 if (effect == 0) {
                     Fighter.goldFlatBonus = (short)(Fighter.goldFlatBonus + value);
                 }else if(effect == 1){
                	 Fighter.goldPercentBonus = (short)(Fighter.goldPercentBonus + value);
                 }
                 else if (effect == 2) {
                	 // The multiple is mirrored into settings slot 0 and saved at once through
                	 // saveBuyRecord. It is not written by writeState or cleared by resetStats.
                	 SmsNoteMenu.moneyMultiple += value;
                	 SmsNoteMenu.settings[0] = SmsNoteMenu.moneyMultiple;
                	 equippedFlags[idx] = (byte)1;
                	 SaveManager.saveBuyRecord();
                 }
                 break;
            case 5:
            	// Only effect 2 changes the discount, mirrored into settings slot 3. Every other
            	// effect value adds to Fighter.reduction.
            	if (effect == 2) {
            		SmsNoteMenu.discount = (byte)(SmsNoteMenu.discount + value);
            		SmsNoteMenu.settings[3] = SmsNoteMenu.discount;
            		equippedFlags[idx] = (byte)1;
                	 SaveManager.saveBuyRecord();
            	}else{
	                 Fighter.reduction = (short)(Fighter.reduction + value);
            	}
              break;
            case 6:
                // Target 6 ignores both level and effect.
                Fighter.escapeBonus = (short)(Fighter.escapeBonus + value);
                break;
            case 7:
                if (effect == 0) {
                    Fighter.restoreFlatBonus = (short)(Fighter.restoreFlatBonus + value);
                } else if(effect == 1){
                	Fighter.restorePercentBonus = (short)(Fighter.restorePercentBonus + value);
                }
                break;
            case 8:
            	switch(level){
            	case 0:
            		EnemyData.critPercentBonus = (short)(EnemyData.critPercentBonus + value);
            		break;
            	case 1:
            		Player.procDamagePercent = (short)(Player.procDamagePercent + value);
            		break;
            	}
            	break;
            case 9:
                // The shield value is assigned, not added, and truncated to a byte. For example,
                // 300 becomes 44.
                SmsNoteMenu.shield = (byte)value;
                SmsNoteMenu.settings[2] = SmsNoteMenu.shield;
                equippedFlags[idx] = (byte)1;
                SaveManager.saveBuyRecord();
                break;
            case 10:
                EnemyData.armorReduction = (short)(EnemyData.armorReduction + value);
                break;
            case 11:
                Player.statusResist = (short)(Player.statusResist + value);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Targets 12 to 15 set bit number target in Fighter.counter; target 13, for
                // example, sets 0x2000. The value is ignored, and a bit that is already set stays
                // as it is.
                if (!hasBit(Fighter.counter, target)) {
                    Fighter.counter |= (1 << target);
                }
                break;
            case 16:
            	switch(level){
            	case 0:
            		if(effect == 0){
            			EnemyData.defenseBonus = (short)(EnemyData.defenseBonus + value);
            		}
            		break;
            	case 1:
            		if(effect == 0){
            			Player.baseLevelBonus = (short)(Player.baseLevelBonus + value);
            		}
            		break;
            	}
            	break;
            case 17:
            	switch(level){
            	case 0:
            		EnemyData.extraPercentBonus = (short)(EnemyData.extraPercentBonus + value);
            		break;
            	case 1:
            		Player.procChancePercent = (short)(Player.procChancePercent + value);
            		break;
            	}
            	break;
            }
        }
    }

    /**
     * Java uses only the low five bits of a shift count for an int. A bit of 32 therefore tests
     * bit 0.
     */
    public static boolean hasBit(int mask, int bit) {
        return (mask & (1 << bit)) != 0;
    }
    
    // Writes the accumulated chip bonuses and the unlock flags.
    public static void writeState(DataStream stream) throws IOException {
        // Writes 30 shorts and one int in a fixed order that readState must mirror exactly.
        // equippedFlags and the SmsNoteMenu values are not included.
        stream.writeShort(Fighter.goldFlatBonus);
        stream.writeShort(Fighter.goldPercentBonus);
        stream.writeShort(Fighter.reduction);
        stream.writeShort(Fighter.escapeBonus);
        stream.writeShort(Fighter.restoreFlatBonus);
        stream.writeShort(Fighter.restorePercentBonus);
        stream.writeInt(Fighter.counter);
        stream.writeShort(EnemyData.soldierBonus);
        stream.writeShort(EnemyData.soldierPercentBonus);
        stream.writeShort(EnemyData.attackBonus);
        stream.writeShort(EnemyData.attackPercentBonus);
        stream.writeShort(EnemyData.defenseBonus);
        stream.writeShort(EnemyData.skillBonus);
        stream.writeShort(EnemyData.skillPercentBonus);
        stream.writeShort(EnemyData.critPercentBonus);
        stream.writeShort(EnemyData.extraPercentBonus);
        stream.writeShort(EnemyData.armorReduction);
        stream.writeShort(Player.flatHpBonus);
        stream.writeShort(Player.hpPercentBonus);
        stream.writeShort(Player.attackFlatBonus);
        stream.writeShort(Player.attackPercentBonus);
        stream.writeShort(Player.baseLevelBonus);
        stream.writeShort(Player.slot0FlatBonus);
        stream.writeShort(Player.slot0PercentBonus);
        stream.writeShort(Player.slot1FlatBonus);
        stream.writeShort(Player.slot1PercentBonus);
        stream.writeShort(Player.slot2FlatBonus);
        stream.writeShort(Player.slot2PercentBonus);
        stream.writeShort(Player.procDamagePercent);
        stream.writeShort(Player.procChancePercent);
        stream.writeShort(Player.statusResist);
        // A marker byte of 0 stands for a null array. Otherwise the marker 1 is followed by the
        // length and the raw flag bytes.
        if (unlockedFlags == null) {
            stream.writeByte(0);
        } else {
            stream.writeByte(1);
            stream.writeInt(unlockedFlags.length);
            stream.writeBytes(unlockedFlags);
        }
    }

    // Reads the state written by writeState.
    public static void readState(DataStream stream) throws IOException {
        // Reads in writeState's order. Adding or moving a field on only one side shifts every
        // later value.
        Fighter.goldFlatBonus = stream.readShort();
        Fighter.goldPercentBonus = stream.readShort();
        Fighter.reduction = stream.readShort();
        Fighter.escapeBonus = stream.readShort();
        Fighter.restoreFlatBonus = stream.readShort();
        Fighter.restorePercentBonus = stream.readShort();
        Fighter.counter = stream.readInt();
        EnemyData.soldierBonus = stream.readShort();
        EnemyData.soldierPercentBonus = stream.readShort();
        EnemyData.attackBonus = stream.readShort();
        EnemyData.attackPercentBonus = stream.readShort();
        EnemyData.defenseBonus = stream.readShort();
        EnemyData.skillBonus = stream.readShort();
        EnemyData.skillPercentBonus = stream.readShort();
        EnemyData.critPercentBonus = stream.readShort();
        EnemyData.extraPercentBonus = stream.readShort();
        EnemyData.armorReduction = stream.readShort();
        Player.flatHpBonus = stream.readShort();
        Player.hpPercentBonus = stream.readShort();
        Player.attackFlatBonus = stream.readShort();
        Player.attackPercentBonus = stream.readShort();
        Player.baseLevelBonus = stream.readShort();
        Player.slot0FlatBonus = stream.readShort();
        Player.slot0PercentBonus = stream.readShort();
        Player.slot1FlatBonus = stream.readShort();
        Player.slot1PercentBonus = stream.readShort();
        Player.slot2FlatBonus = stream.readShort();
        Player.slot2PercentBonus = stream.readShort();
        Player.procDamagePercent = stream.readShort();
        Player.procChancePercent = stream.readShort();
        Player.statusResist = stream.readShort();
        // Any marker other than 1 is treated as no array, which leaves unlockedFlags null so that
        // loadChipTables creates a new one.
        if (stream.readByte() == 1) {
            int length = stream.readInt();
            // The length comes from the stream, not from the current table. loadChipTables keeps
            // this array because it is no longer null.
            unlockedFlags = new byte[length];
            stream.readBytes(unlockedFlags);
        } else {
            unlockedFlags = null;
        }
    }

    // Clears all chip bonuses.
    public static void resetStats() {
        // Zeroes every field that writeState saves, including the Fighter.counter bits set by
        // targets 12 to 15. It does not touch unlockedFlags, equippedFlags or the SmsNoteMenu
        // fields.
        Fighter.goldFlatBonus = 0;
        Fighter.goldPercentBonus = 0;
        Fighter.reduction = 0;
        Fighter.escapeBonus = 0;
        Fighter.restoreFlatBonus = 0;
        Fighter.restorePercentBonus = 0;
        Fighter.counter = 0;
        EnemyData.soldierBonus = 0;
        EnemyData.soldierPercentBonus = 0;
        EnemyData.attackBonus = 0;
        EnemyData.attackPercentBonus = 0;
        EnemyData.defenseBonus = 0;
        EnemyData.skillBonus = 0;
        EnemyData.skillPercentBonus = 0;
        EnemyData.critPercentBonus = 0;
        EnemyData.extraPercentBonus = 0;
        EnemyData.armorReduction = 0;
        Player.flatHpBonus = 0;
        Player.hpPercentBonus = 0;
        Player.attackFlatBonus = 0;
        Player.attackPercentBonus = 0;
        Player.baseLevelBonus = 0;
        Player.slot0FlatBonus = 0;
        Player.slot0PercentBonus = 0;
        Player.slot1FlatBonus = 0;
        Player.slot1PercentBonus = 0;
        Player.slot2FlatBonus = 0;
        Player.slot2PercentBonus = 0;
        Player.procDamagePercent = 0;
        Player.procChancePercent = 0;
        Player.statusResist = 0;
    }
}
