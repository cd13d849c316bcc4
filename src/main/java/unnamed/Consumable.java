package unnamed;

import java.io.IOException;

public class Consumable extends Equipment {
   public int effectType;
   private int baseValue;
   public int chance;
   public int extraTargets;
   public int targetScope;
   public int cooldown;
   public static DataTable itemDb;
   public static DataTable charDb;

   public void loadData() {
      if(this.kind == 2) {
         this.loadFromCharDb();
      } else if(this.kind == 0) {
         this.loadFromItemDb();
      }
   }

   private void loadFromCharDb() {
      if(charDb == null) {
         openCharDb();
      }

      String[] row = charDb.findRow("" + this.id);
      this.name = row[1];
      this.mode = Integer.parseInt(row[2]);
      this.effectType = Integer.parseInt(row[3]);
      this.baseValue = Integer.parseInt(row[4]);
      this.chance = Integer.parseInt(row[5]);
      this.extraTargets = Integer.parseInt(row[6]);
      this.targetScope = Integer.parseInt(row[7]);
      this.cooldown = Integer.parseInt(row[8]);
      this.iconPath = row[9];
      // The listed price is lowered by the global discount percentages.
      this.price = Integer.parseInt(row[10]) * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100;
      this.grade = Integer.parseInt(row[11]);
      this.duration = Integer.parseInt(row[12]);
      this.stackLimit = Integer.parseInt(row[13]);
   }

   private void loadFromItemDb() {
      if(itemDb == null) {
         openItemDb();
      }

      String[] row = itemDb.findRow("" + this.id);
      this.name = row[1];
      this.mode = Integer.parseInt(row[2]);
      this.effectType = Integer.parseInt(row[3]);
      this.baseValue = Integer.parseInt(row[4]);
      this.chance = Integer.parseInt(row[5]);
      this.extraTargets = Integer.parseInt(row[6]);
      this.targetScope = Integer.parseInt(row[7]);
      this.cooldown = Integer.parseInt(row[8]);
      this.iconPath = row[9];
      this.price = Integer.parseInt(row[10]) * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100;
      this.grade = Integer.parseInt(row[11]);
      this.duration = Integer.parseInt(row[12]);
      this.stackLimit = Integer.parseInt(row[13]);
      if(this.mode == 2) {
         this.extraTargets = 3;
      }

   }

   public static void openItemDb() {
      if(itemDb == null) {
         try {
            itemDb = DataTable.load("/data/rdaoju.db");
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public static void openCharDb() {
      if(charDb == null) {
         try {
            charDb = DataTable.load("/data/chdaoju.db");
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public static void closeDb(int which) {
      switch(which) {
      case 0:
         if(charDb != null) {
            charDb.close();
            charDb = null;
         }
         break;
      case 1:
         if(itemDb != null) {
            itemDb.close();
            itemDb = null;
         }
      }

   }

   public static void applyToMonsters(EnemyData enemy, Consumable item) {
      int index;
      if(item.mode == 0 && item.targetScope == 1) {
         for(index = 0; index < Battle.soldiers.length; ++index) {
            Battle.soldiers[index].takeDamage(item.getValue());
         }
      } else if(item.mode == 0) {
         enemy.takeDamage(item.getValue());
      } else if(item.mode == 1) {
         applyEffect(item, enemy);
      }

   }

   public int getValue() {
      return this.mode == 0?this.baseValue + this.baseValue * Fighter.bonusRate / 100 + Fighter.bonusDamage:this.baseValue;
   }

   private static void applyEffect(Consumable item, EnemyData enemy) {
      switch(item.effectType) {
      case 2:
         enemy.applyFirstEffect();
         break;
      case 4:
         enemy.applyThirdEffect();
         break;
      case 5:
         enemy.applySecondEffect();
      case 3:
      }

   }

   public static void applyToUnit(EquipData equip, Consumable item) {
      equip.applyValue(item.getValue());
   }

   public static void applyToPlayer(Player player, Consumable item) {
      int index;
      if(item.extraTargets == 2 && item.targetScope == 1) {
         for(index = 0; index < Battle.tanks.length; ++index) {
            if(Battle.tanks[index].enabled) {
               applyToUnit(Battle.tanks[index].getParts()[0], item);
               Battle.tanks[index].restoreAmount = item.getValue();
               Battle.tanks[index].dead = true;
            }
         }
      } else if(item.extraTargets == 2 && item.targetScope == 0) {
         applyToUnit(player.getParts()[0], item);
         player.restoreAmount = item.getValue();
         player.dead = true;
      } else if(item.targetScope == 1 && item.effectType == 0) {
         for(index = 0; index < Battle.teamOrder.length; ++index) {
            switch(Battle.teamOrder[index][0]) {
            case 0:
               Battle.tanks[Battle.teamOrder[index][1]].heal(item.getValue());
            case 1:
            case 2:
            }
         }
      } else if(item.effectType == 0) {
         player.heal(item.getValue());
      } else if(item.effectType != 0) {
         switch(item.effectType) {
         case 1:
            player.applyFirstEffect();
            break;
         case 2:
            player.applySecondEffect();
            break;
         case 3:
            player.applyThirdEffect();
         }
      }

      if(player.currentHp > player.getMaxHp()) {
         player.currentHp = player.getMaxHp();
      }

   }

   public void readState(DataStream stream) throws IOException {
      this.kind = stream.readInt();
      this.id = stream.readInt();
      this.name = stream.readString();
      this.mode = stream.readInt();
      this.effectType = stream.readInt();
      this.baseValue = stream.readInt();
      this.chance = stream.readInt();
      this.extraTargets = stream.readInt();
      this.targetScope = stream.readInt();
      this.cooldown = stream.readInt();
      this.iconPath = stream.readString();
      this.price = stream.readInt();
      this.grade = stream.readInt();
      this.duration = stream.readInt();
      this.stackLimit = stream.readInt();
   }

   public void writeState(DataStream stream) throws IOException {
      stream.writeInt(this.kind);
      stream.writeInt(this.id);
      stream.writeString(this.name);
      stream.writeInt(this.mode);
      stream.writeInt(this.effectType);
      stream.writeInt(this.baseValue);
      stream.writeInt(this.chance);
      stream.writeInt(this.extraTargets);
      stream.writeInt(this.targetScope);
      stream.writeInt(this.cooldown);
      stream.writeString(this.iconPath);
      stream.writeInt(this.price);
      stream.writeInt(this.grade);
      stream.writeInt(this.duration);
      stream.writeInt(this.stackLimit);
   }

   public void readStateCopy(DataStream stream) throws IOException {
      this.kind = stream.readInt();
      this.id = stream.readInt();
      this.name = stream.readString();
      this.mode = stream.readInt();
      this.effectType = stream.readInt();
      this.baseValue = stream.readInt();
      this.chance = stream.readInt();
      this.extraTargets = stream.readInt();
      this.targetScope = stream.readInt();
      this.cooldown = stream.readInt();
      this.iconPath = stream.readString();
      this.price = stream.readInt();
      this.grade = stream.readInt();
      this.duration = stream.readInt();
      this.stackLimit = stream.readInt();
   }

   public void writeStateCopy(DataStream stream) throws IOException {
      stream.writeInt(this.kind);
      stream.writeInt(this.id);
      stream.writeString(this.name);
      stream.writeInt(this.mode);
      stream.writeInt(this.effectType);
      stream.writeInt(this.baseValue);
      stream.writeInt(this.chance);
      stream.writeInt(this.extraTargets);
      stream.writeInt(this.targetScope);
      stream.writeInt(this.cooldown);
      stream.writeString(this.iconPath);
      stream.writeInt(this.price);
      stream.writeInt(this.grade);
      stream.writeInt(this.duration);
      stream.writeInt(this.stackLimit);
   }

   public int rollValue() {
      int value = this.getValue();
      // On a successful roll the effect type is packed into the top byte.
      if(Utils.randomInt(0, 100) <= this.chance) {
         value |= this.effectType << 24;
      }

      return value;
   }

   public Consumable(int id) {
      this.id = id;
   }

   public Consumable() {
   }
}
