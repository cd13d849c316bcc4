/*
 * Holds one enemy unit's battle stats and runs its side of combat: loadStats fills the stats from
 * a data table by timer, and initEquipment adds a fixed equipment set chosen by kind. attack,
 * receiveHit, applyDamage and updateStatus change soldiers, flags and statusDepth during a battle.
 * The static bonus fields are shared by every instance and are applied when stats are read, not
 * when they are stored. writeState and readState must stay in the same field order, because the
 * stream has no field tags.
 */
package unnamed;

import java.io.IOException;

public class EnemyData extends Fighter {
   /**
    * Unmodified maximum soldiers. getMaxSoldiers scales it by the shared bonuses, and loadStats,
    * setArmor and setShield add or remove equipment values from it.
    */
   private int baseSoldiers = 100;
   /**
    * Current soldier count, which applyDamage keeps between 0 and getMaxSoldiers; reaching 0 sets
    * dead3.
    */
   public int soldiers = 50;
   private int baseAttack2;
   public int morale = 100;
   public int agility;
   private int baseSpeed;
   private int order;
   private int bleedTurns;
   private int fatigue;
   public boolean dead3;
   /**
    * These static bonuses are read by getMaxSoldiers, getAttack2, getSpeed, applySkillBonus,
    * applyCritical, getBonus and updateStatus, so one change affects every instance at once.
    */
   public static short soldierBonus;
   public static short soldierPercentBonus;
   public static short attackBonus;
   public static short attackPercentBonus;
   public static short defenseBonus;
   public static short skillBonus;
   public static short skillPercentBonus;
   public static short critPercentBonus;
   public static short extraPercentBonus;
   public static short armorReduction;
   public int skillPower;
   public boolean charging = false;
   public int kind;
   /**
    * Three slots. Slot 0 (set by setWeapon) feeds skillPower, morale and baseSpeed; slots 1 and
    * 2 (setArmor, setShield) feed baseSoldiers, baseAttack2 and agility.
    */
   private EquipData[] equipment;
   public int lastDamage;
   public AnimatedSprite cachedSprite;
   public AnimatedSprite icon;
   public short[] ratings = new short[]{100, 100, 100, 100, 100};
   /**
    * Opened lazily by loadStats, then closed and set to null at the end of the same call, so each
    * call opens the table again.
    */
   public static DataTable database;
   /**
    * Number of status effects now applied. addStatusEffect adds nothing while it is 2 or more; the
    * clear methods and updateStatus lower it.
    */
   private byte statusDepth = 0;

   public AnimatedSprite getCachedSprite() {
      return this.cachedSprite;
   }

   public void setCachedSprite(AnimatedSprite a) {
      this.cachedSprite = a;
   }

   public AnimatedSprite getIcon() {
      return this.icon;
   }

   public void setIcon(AnimatedSprite a) {
      this.icon = a;
   }

   public EnemyData(int k) {
      this.kind = k;
      this.dead3 = false;
      this.order = -1;
      this.equipment = new EquipData[3];
      this.name = "soldier";
   }

   /**
    * The order matters: table values are parsed first and overwrite every stat, then equipment
    * bonuses are added on top. Calling it again resets the stats and adds the bonuses once more.
    */
   public void loadStats() {
      int s = 0;

      try {
         if (database == null) {
            database = DataTable.open("/data/chushi.db");
         }
      } catch (Exception ex) {
         System.out.println("error is " + ex.toString());
         ex.printStackTrace();
      }

      // Column 0 is compared with getTimer(). If no row matches, s stays 0 and the first row is
      // used.
      short[] temp1 = (short[])database.getColumn(0);

      for(int j = 0; j < temp1.length; ++j) {
         if (temp1[j] == this.getTimer()) {
            s = j;
            break;
         }
      }

      String[] temp = database.getRow(s);
      // Column 1 sets both current and base soldiers, so the unit starts at full strength.
      this.soldiers = Integer.parseInt(temp[1]);
      this.baseSoldiers = Integer.parseInt(temp[1]);
      this.skillPower = Integer.parseInt(temp[2]);
      this.baseAttack2 = Integer.parseInt(temp[3]);
      this.morale = Integer.parseInt(temp[4]);
      this.agility = Integer.parseInt(temp[5]);
      this.baseSpeed = Integer.parseInt(temp[6]);
      this.critChance = Integer.parseInt(temp[7]);
      this.title = temp[8];
      if (database != null) {
         database.close();
         database = null;
      }

      // Slot 0 adds its currentStats to skillPower, morale and speed. Slots 1 and 2 raise both
      // base and current soldiers, so the unit stays full after the bonus.
      this.initEquipment();
      int[] e;
      if (this.equipment[0] != null) {
         e = this.equipment[0].currentStats();
         this.skillPower += e[0];
         this.morale += e[1];
         this.baseSpeed += e[2];
      }

      if (this.equipment[1] != null) {
         e = this.equipment[1].currentStats();
         this.baseSoldiers += e[0];
         this.soldiers += e[0];
         this.baseAttack2 += e[1];
         this.agility += e[2];
      }

      if (this.equipment[2] != null) {
         e = this.equipment[2].currentStats();
         this.baseSoldiers += e[0];
         this.soldiers += e[0];
         this.baseAttack2 += e[1];
         this.agility += e[2];
      }

   }

   /**
    * Kinds 100, 101, 103 and 104 get no equipment, 102 and 105 get their own sets, and every other
    * kind gets the default set. Each piece is loaded with category 1 before it is used.
    */
   public void initEquipment() {
      switch(this.kind) {
      case 100:
      case 101:
      case 103:
      case 104:
         break;
      case 102:
         this.equipment[0] = new EquipData(1);
         this.equipment[1] = new EquipData(7);
         this.equipment[2] = new EquipData(10);
         break;
      case 105:
         this.equipment[0] = new EquipData(24);
         this.equipment[1] = new EquipData(8);
         this.equipment[2] = new EquipData(12);
         break;
      default:
         this.equipment[0] = new EquipData(4);
         this.equipment[1] = new EquipData(9);
         this.equipment[2] = new EquipData(12);
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if (this.equipment[i] != null) {
            this.equipment[i].category = 1;
            this.equipment[i].load();
         }
      }

      // When timer is outside 100–105, all three slots are replaced with withLevel(true, 9). This
      // reads every slot, so it relies on the kind having filled all three.
      switch(this.timer) {
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
         break;
      default:
         this.equipment[0] = this.equipment[0].withLevel(true, (short)9);
         this.equipment[1] = this.equipment[1].withLevel(true, (short)9);
         this.equipment[2] = this.equipment[2].withLevel(true, (short)9);
      }

   }

   public int getMaxSoldiers() {
      // For example, base 200 with a 10 percent bonus and a flat 5 gives 200*110/100+5 = 225.
      // Integer division rounds down before the flat bonus is added.
      return this.baseSoldiers * (100 + soldierPercentBonus) / 100 + soldierBonus;
   }

   public int getAttack2() {
      return this.baseAttack2 * (100 + attackPercentBonus) / 100 + attackBonus;
   }

   public int getSpeed() {
      // Speed takes only the flat bonus; there is no percent term.
      return this.baseSpeed + defenseBonus;
   }

   public void setOrder(int o) {
      this.order = o;
   }

   public int getOrder() {
      return this.order;
   }

   public EquipData[] getParts() {
      return this.equipment;
   }

   /**
    * Removes the old weapon's currentRow values from the slot-0 stats, then adds the new weapon's
    * values. A null w only removes. Fighter.onUnequip and onEquip run only when isPlayer is true.
    */
   public void setWeapon(EquipData w, boolean isPlayer) {
      int[] e;
      if (this.equipment[0] != null) {
         e = this.equipment[0].currentRow();
         if (isPlayer) {
            Fighter.onUnequip(this.equipment[0]);
         }

         this.skillPower -= e[0];
         this.morale -= e[1];
         this.baseSpeed -= e[2];
         this.equipment[0] = null;
      }

      if (w != null) {
         this.equipment[0] = w;
         if (isPlayer) {
            Fighter.onEquip(w);
         }

         e = this.equipment[0].currentRow();
         this.skillPower += e[0];
         this.morale += e[1];
         this.baseSpeed += e[2];
      }
   }

   public int getMorale() {
      return this.morale;
   }

   public void clearPoison() {
      if (this.hasFlag(4)) {
         this.flags &= -17;
         this.popStatus();
      }
   }

   public void clearStun() {
      if (this.hasFlag(5)) {
         this.flags &= -33;
         this.popStatus();
      }
   }

   public void clearBleed() {
      if (this.hasFlag(2)) {
         this.flags &= -5;
         this.popStatus();
      }
   }

   /**
    * Swaps slot 1 and rescales soldiers to the same share of the new maximum. For example, 90 of
    * 120 gives percent 7500, and a new maximum of 160 yields 7500*160/10000 = 120.
    */
   public void setArmor(EquipData a, boolean isPlayer) {
      int delta = 0;
      // keep the current share of soldiers (in 1/10000) across the change of maximum
      int percent = this.soldiers * 10000 / this.getMaxSoldiers();
      int[] e;
      if (this.equipment[1] != null) {
         e = this.equipment[1].currentRow();
         if (isPlayer) {
            Fighter.onUnequip(this.equipment[1]);
         }

         this.baseSoldiers -= e[0];
         this.baseAttack2 -= e[1];
         this.agility -= e[2];
         this.equipment[1] = null;
      }

      if (a != null) {
         this.equipment[1] = a;
         if (isPlayer) {
            Fighter.onEquip(a);
         }

         e = this.equipment[1].currentRow();
         this.baseSoldiers += e[0];
         this.baseAttack2 += e[1];
         this.agility += e[2];
         this.soldiers = percent * this.getMaxSoldiers() / 10000;
      } else {
         this.soldiers = percent * this.getMaxSoldiers() / 10000;
      }
   }

   /**
    * Works like setArmor for slot 2, with the same rescaling of soldiers.
    */
   public void setShield(EquipData s, boolean isPlayer) {
      int delta = 0;
      int percent = this.soldiers * 10000 / this.getMaxSoldiers();
      int[] e;
      if (this.equipment[2] != null) {
         e = this.equipment[2].currentRow();
         if (isPlayer) {
            Fighter.onUnequip(this.equipment[2]);
         }

         this.baseSoldiers -= e[0];
         this.baseAttack2 -= e[1];
         this.agility -= e[2];
         this.equipment[2] = null;
      }

      if (s != null) {
         this.equipment[2] = s;
         if (isPlayer) {
            Fighter.onEquip(s);
         }

         e = this.equipment[2].currentRow();
         this.baseSoldiers += e[0];
         this.baseAttack2 += e[1];
         this.agility += e[2];
         this.soldiers = percent * this.getMaxSoldiers() / 10000;
      } else {
         this.soldiers = percent * this.getMaxSoldiers() / 10000;
      }
   }

   /**
    * A negative a takes soldiers away and a positive a heals. The result is clamped to
    * 0..getMaxSoldiers, and lastDamage keeps the signed amount. Once dead3 is set, all calls are
    * ignored.
    */
   public void applyDamage(int a) {
      if (!this.dead3) {
         this.soldiers += a;
         this.lastDamage = a;
         if (this.soldiers <= 0) {
            this.dead3 = true;
            this.soldiers = 0;
         } else if (this.soldiers > this.getMaxSoldiers()) {
            this.soldiers = this.getMaxSoldiers();
         }

         this.showDamage = true;
      }

   }

   public void setHp(int n) {
      this.soldiers = Math.min(n, this.getMaxSoldiers());
   }

   public int getHealableSoldiers() {
      // One third of the missing soldiers, rounded down. For example, a maximum of 300 with 150
      // left gives 50.
      return (this.getMaxSoldiers() - this.soldiers) / 3;
   }

   /**
    * Soldiers are restored only for a living unit, but all status flags are cleared in every case.
    */
   public void fullyHeal() {
      if (this.soldiers > 0 && !this.dead3) {
         this.soldiers = this.getMaxSoldiers();
      }

      this.flags = 0;
      this.statusDepth = 0;
   }

   /**
    * A routed unit comes back with exactly 1 soldier.
    */
   public void revive() {
      if (this.dead3) {
         this.dead3 = false;
         this.soldiers = 1;
         this.showDamage = true;
      }

      this.flags = 0;
      this.statusDepth = 0;
   }

   /**
    * Sets dead3 directly instead of going through applyDamage, so lastDamage is not changed.
    */
   public void rout() {
      if (this.soldiers > 0 && !this.dead3) {
         this.dead3 = true;
         this.soldiers = 0;
      }

   }

   /**
    * Marks the target as attacked whether or not the attack hits. It hits when a roll from 1 to
    * 100 is at or below morale minus the target's defense.
    */
   public boolean attack(Enemy e) {
      e.showDamage = true;
      int hitChance = this.morale - e.defense;
      // Damage is computed before locked is read, so eff tells whether this attack's applyCritical
      // rolled a critical. locked is then reset for the next attack.
      int damage = this.applyCritical(this.applySkillBonus(this.skillPower));
      boolean eff = this.locked;
      this.locked = false;
      return DataReader.randomInt(1, 100) <= hitChance ? e.takeDamage(damage, this.morale, eff) : false;
   }

   public int applySkillBonus(int p) {
      return p * (100 + skillPercentBonus) / 100 + skillBonus;
   }

   public int applyCritical(int e) {
      // The critical chance is getBonus(0, 4), the scaled critChance. A critical adds
      // (100+critPercentBonus) percent. For example, 50 with a bonus of 20 becomes 50+60 = 110,
      // and with a bonus of 0 the damage doubles.
      if (DataReader.randomInt(0, 100) <= this.getBonus(0, 4)) {
         e += e * (100 + critPercentBonus) / 100;
         this.locked = true;
      }

      return e;
   }

   /**
    * The hit lands when a roll from 0 to 100 is at or below the attacker's accuracy minus
    * (agility − 2×level). For example, accuracy 80, agility 30 and level 5 give 80−20 = 60. A
    * miss returns false and changes nothing more.
    */
   public boolean receiveHit(int e, Enemy attackPattern) {
      int damage = Math.abs(e);
      this.showDamage = true;
      if (DataReader.randomInt(0, 100) > attackPattern.getAccuracy() - this.penalizedAgility(attackPattern.level)) {
         return false;
      } else {
         // the high byte carries a status effect, the low 24 bits the raw damage
         int value = damage >>> 24 & 255;
         if (value > 0) {
            // A status carried in the top byte is applied only when the roll is above 70.
            if (DataReader.randomInt(0, 100) > 70) {
               this.addStatusEffect(value);
            }
         }

         int rawValue = damage & 16777215;
         int trueDamage = 0;
         // getAttack2 is subtracted from the raw damage. When nothing is left, chip damage is
         // dealt instead: 1–9 for raw damage below 100, and 10–20 from 100 up. For example, raw
         // 300 against 120 deals 180, and raw 150 against 200 deals 10–20.
         if (rawValue < 100 && rawValue - this.getAttack2() <= 0) {
            trueDamage = DataReader.randomInt(1, 9);
         } else if (rawValue >= 100 && rawValue - this.getAttack2() <= 0) {
            trueDamage = DataReader.randomInt(10, 20);
         } else {
            trueDamage = rawValue - this.getAttack2();
         }

         this.applyDamage(-trueDamage);
         return true;
      }
   }

   // Clears what the battle screen shows over the unit.
   public void resetBattleStats() {
      this.showDamage = false;
      this.lastDamage = 0;
      this.damageOffsetX = 0;
      this.damageOffsetY = 0;
      this.damageStep = 0;
   }

   // A unit left walking when the battle began stands again.
   public void resetAnimation() {
      this.faceDefault();
   }

   public void pushStatus() {
      ++this.statusDepth;
   }

   public void popStatus() {
      --this.statusDepth;
   }

   /**
    * Status 2 sets bit 4, status 4 sets bit 16 and status 5 sets bit 32. Each is applied only
    * if its bit is not set already, and status 2 restarts bleedTurns. Status 3 and unknown values do
    * nothing.
    */
   private void addStatusEffect(int a) {
      if (this.statusDepth >= 2) {
         return;
      }

      switch(a) {
      case 2:
         if (!this.hasFlag(a)) {
            this.bleedTurns = 0;
            this.flags |= 1 << a;
            this.pushStatus();
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if (!this.hasFlag(a)) {
            this.flags |= 1 << a;
            this.pushStatus();
         }
         break;
      case 5:
         if (!this.hasFlag(a)) {
            this.flags |= 1 << a;
            this.pushStatus();
         }
      }

   }

   /**
    * Bit 32 is removed on the first update and makes the method return false. Bit 4 costs 5% of
    * soldiers plus 1 each update and ends after its third update. Bit 16 costs (5 −
    * armorReduction)% plus 1, never below 1, and this method does not end it.
    */
   public boolean updateStatus() {
      boolean canCharge = true;
      if ((this.flags & 32) != 0) {
         this.flags &= -33;
         this.popStatus();
         canCharge = false;
      }

      if ((this.flags & 4) != 0) {
         // For example, 200 soldiers lose 200*5/100+1 = 11.
         this.applyDamage(-(this.soldiers * 5 / 100 + 1));
         ++this.bleedTurns;
         if (this.bleedTurns > 2) {
            this.flags &= -5;
            this.popStatus();
         }
      }

      if ((this.flags & 16) != 0) {
         // For example, armorReduction 2 with 200 soldiers takes 200*3/100+1 = 7; any reduction of
         // 5 or more leaves only the 1.
         this.applyDamage(-(this.soldiers * Math.max(0, 5 - armorReduction) / 100 + 1));
      }

      return canCharge;
   }

   private int penalizedAgility(int a) {
      // Each attacker level removes 2 agility. For example, agility 30 against level 5 gives 20.
      return this.agility - a * 2;
   }

   public void writeState(DataStream o) throws IOException {
      super.writeState(o);
      o.writeString(this.title);
      o.writeInt(this.skillPower);
      o.writeInt(this.baseSoldiers);
      o.writeInt(this.soldiers);
      o.writeInt(this.baseAttack2);
      o.writeInt(this.morale);
      o.writeInt(this.agility);
      o.writeInt(this.baseSpeed);
      o.writeInt(this.speed);
      o.writeInt(this.order);
      o.writeInt(this.bleedTurns);
      o.writeInt(this.fatigue);
      o.writeBoolean(this.dead3);

      int i;
      // Each slot writes a marker byte: 1 followed by id, kind and the item's own state, or 0 for
      // an empty slot.
      for(i = 0; i < this.equipment.length; ++i) {
         if (this.equipment[i] != null) {
            o.writeByte(1);
            o.writeInt(this.equipment[i].id);
            o.writeInt(this.equipment[i].kind);
            this.equipment[i].writeState(o);
         } else {
            o.writeByte(0);
         }
      }

      for(i = 0; i < this.ratings.length; ++i) {
         o.writeInt(this.ratings[i]);
      }

   }

   /**
    * Reads in exactly the order writeState writes.
    */
   public void readState(DataStream i) throws IOException {
      super.readState(i);
      this.title = i.readString();
      this.skillPower = i.readInt();
      this.baseSoldiers = i.readInt();
      this.soldiers = i.readInt();
      this.baseAttack2 = i.readInt();
      this.morale = i.readInt();
      this.agility = i.readInt();
      this.baseSpeed = i.readInt();
      this.speed = i.readInt();
      this.order = i.readInt();
      this.bleedTurns = i.readInt();
      this.fatigue = i.readInt();
      this.dead3 = i.readBoolean();
      int w = 0;
      int f = 0;

      int c;
      int j;
      for(j = 0; this.equipment != null && j < this.equipment.length; ++j) {
         c = i.readByte();
         // The id is read to keep the stream in step, but it is not applied; the item is rebuilt
         // from EquipData(0) with the saved kind and its own saved state.
         if (c == 1) {
            w = i.readInt();
            f = i.readInt();
            this.equipment[j] = new EquipData(0);
            this.equipment[j].kind = f;
            this.equipment[j].readState(i);
         } else if (c == 0) {
            this.equipment[j] = null;
         }
      }

      for(j = 0; j < this.ratings.length; ++j) {
         c = i.readInt();
         // Ratings are written as ints and cut back to short here.
         this.ratings[j] = (short)c;
      }

   }

   /**
    * Selects a value by stat, from 0 to 4; any other stat gives 0. s does not change the result.
    */
   public int getBonus(int s, int stat) {
      int r = 0;
      switch(stat) {
      case 0:
         r = this.applySkillBonus(this.skillPower);
         break;
      case 1:
         r = this.getAttack2();
         break;
      case 2:
         r = this.agility;
         break;
      case 3:
         r = this.morale;
         break;
      case 4:
         r = this.critChance * (100 + extraPercentBonus) / 100;
      }

      return r;
   }
}
