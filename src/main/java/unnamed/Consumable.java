/*
 * Builds consumable items from rows of one of two data tables chosen by category, applies them to
 * enemies, player units or the whole team, and writes and reads their fields in a fixed binary
 * layout. The two tables are static, opened on first use and shared by every instance until
 * closeDb releases them. The listed price is discounted once, at load time. getValue turns the
 * stored base into the amount actually used: kind 0 adds Fighter's restore bonuses. rollValue can
 * also pack the effect type into that amount.
 */
package unnamed;

import java.io.IOException;

public class Consumable extends Equipment {
   /**
    * Selects the status the item acts on. In applyEffect, 2, 4 and 5 clear bleed, poison and stun
    * on an enemy. In applyToPlayer, 1, 2 and 3 clear stun, bleed and burn, and 0 means a plain HP
    * change.
    */
   public int effectType;
   /**
    * Callers read this raw amount through getValue, which adds the restore bonuses for kind 0.
    */
   private int baseValue;
   /**
    * Threshold compared against a random roll in rollValue.
    */
   public int chance;
   /**
    * Works as a selector in applyToPlayer, where 2 sends the amount to restoreStat on a unit's
    * first part; item-table rows of kind 2 have it forced to 3.
    */
   public int extraTargets;
   /**
    * 1 spreads the item over a whole group (all soldiers, all enabled tanks or the team order); 0
    * targets one fighter.
    */
   public int targetScope;
   public int cooldown;
   /**
    * Stays null until first needed; a null field makes the next load open the table again.
    */
   public static DataTable itemDb;
   public static DataTable charDb;

   /**
    * id must already be set. Category 2 reads the char table and 0 the item table; any other
    * category leaves every field untouched.
    */
   public void loadData() {
      if(this.category == 2) {
         this.loadFromCharDb();
      } else if(this.category == 0) {
         this.loadFromItemDb();
      }
   }

   private void loadFromCharDb() {
      if(charDb == null) {
         openCharDb();
      }

      // The row is looked up by the id's decimal text; columns 1 to 14 map to fields and column 0
      // is not read.
      String[] row = charDb.getRow("" + this.id);
      this.name = row[1];
      this.kind = Integer.parseInt(row[2]);
      this.effectType = Integer.parseInt(row[3]);
      this.baseValue = Integer.parseInt(row[4]);
      this.chance = Integer.parseInt(row[5]);
      this.extraTargets = Integer.parseInt(row[6]);
      this.targetScope = Integer.parseInt(row[7]);
      this.cooldown = Integer.parseInt(row[8]);
      this.iconPath = row[9];
      // The listed price is lowered by the global discount percentages.
      this.price = Integer.parseInt(row[10]) * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100;
      this.sellPrice = Integer.parseInt(row[11]);
      this.duration = Integer.parseInt(row[12]);
      this.stackLimit = Integer.parseInt(row[13]);
      this.description = row[14];
   }

   private void loadFromItemDb() {
      if(itemDb == null) {
         openItemDb();
      }

      String[] row = itemDb.getRow("" + this.id);
      this.name = row[1];
      this.kind = Integer.parseInt(row[2]);
      this.effectType = Integer.parseInt(row[3]);
      this.baseValue = Integer.parseInt(row[4]);
      this.chance = Integer.parseInt(row[5]);
      this.extraTargets = Integer.parseInt(row[6]);
      this.targetScope = Integer.parseInt(row[7]);
      this.cooldown = Integer.parseInt(row[8]);
      this.iconPath = row[9];
      // Multiplication comes before division and integer division truncates, so a listed 99 with
      // reduction 10 and discount 5 gives 99 * 85 / 100 = 84.
      this.price = Integer.parseInt(row[10]) * (100 - (Fighter.reduction + SmsNoteMenu.discount)) / 100;
      this.sellPrice = Integer.parseInt(row[11]);
      this.duration = Integer.parseInt(row[12]);
      this.stackLimit = Integer.parseInt(row[13]);
      this.description = row[14];
      // Only item-table rows get this override; char-table rows keep the stored value.
      if(this.kind == 2) {
         this.extraTargets = 3;
      }

   }

   public static void openItemDb() {
      if(itemDb == null) {
         try {
            // A failed open is printed and leaves itemDb null.
            itemDb = DataTable.open("/data/rdaoju.db");
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public static void openCharDb() {
      if(charDb == null) {
         try {
            charDb = DataTable.open("/data/chdaoju.db");
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * 0 closes the char table and 1 the item table, which differs from the category numbers used by
    * loadData. Nulling the field lets the matching open method reopen it later, and any other
    * value does nothing.
    */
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

   /**
    * Kind 0 with scope 1 damages every soldier on the map and ignores enemy, while kind 0
    * otherwise damages only enemy. Kind 1 changes a status through applyEffect, and other kinds do
    * nothing here.
    */
   public static void applyToMonsters(EnemyData enemy, Consumable item) {
      int index;
      if(item.kind == 0 && item.targetScope == 1) {
         for(index = 0; index < MapScene.soldiers.length; ++index) {
            MapScene.soldiers[index].applyDamage(item.getValue());
         }
      } else if(item.kind == 0) {
         enemy.applyDamage(item.getValue());
      } else if(item.kind == 1) {
         applyEffect(item, enemy);
      }

   }

   public String getEffectText() {
      return "" + this.getValue();
   }

   public int getValue() {
      // Kind 0 adds a percentage and then a flat bonus: base 50 with restorePercentBonus 20 and
      // restoreFlatBonus 5 gives 50 + 50 * 20 / 100 + 5 = 65. Other kinds return the raw base.
      return this.kind == 0?this.baseValue + this.baseValue * Fighter.restorePercentBonus / 100 + Fighter.restoreFlatBonus:this.baseValue;
   }

   private static void applyEffect(Consumable item, EnemyData enemy) {
      // Type 3 and unlisted types change nothing.
      switch(item.effectType) {
      case 2:
         enemy.clearBleed();
         break;
      case 4:
         enemy.clearPoison();
         break;
      case 5:
         enemy.clearStun();
      case 3:
      }

   }

   public static void applyToUnit(EquipData equip, Consumable item) {
      equip.restoreStat(item.getValue());
   }

   /**
    * Branches are tried in order, so an item with extraTargets 2 never reaches the HP or status
    * branches, even when effectType is 0.
    */
   public static void applyToPlayer(Player player, Consumable item) {
      int index;
      if(item.extraTargets == 2 && item.targetScope == 1) {
         for(index = 0; index < MapScene.tanks.length; ++index) {
            if(MapScene.tanks[index].enabled) {
               applyToUnit(MapScene.tanks[index].getParts()[0], item);
               // The popup shows the same amount that was given to restoreStat.
               MapScene.tanks[index].lastDamage = item.getValue();
               MapScene.tanks[index].showDamage = true;
            }
         }
      } else if(item.extraTargets == 2 && item.targetScope == 0) {
         applyToUnit(player.getParts()[0], item);
         player.lastDamage = item.getValue();
         player.showDamage = true;
      } else if(item.targetScope == 1 && item.effectType == 0) {
         // Column 0 of each row is a member type, and for type 0 column 1 indexes tanks; only type
         // 0 rows are healed.
         for(index = 0; index < MapScene.teamOrder.length; ++index) {
            switch(MapScene.teamOrder[index][0]) {
            case 0:
               MapScene.tanks[MapScene.teamOrder[index][1]].changeHp(item.getValue());
            case 1:
            case 2:
            }
         }
      } else if(item.effectType == 0) {
         player.changeHp(item.getValue());
      } else if(item.effectType != 0) {
         switch(item.effectType) {
         case 1:
            player.clearStun();
            break;
         case 2:
            player.clearBleed();
            break;
         case 3:
            player.clearBurn();
         }
      }

      // The cap runs after every branch but only checks the player passed in, not tanks healed
      // above.
      if(player.hp > player.getMaxHp()) {
         player.hp = player.getMaxHp();
      }

   }

   /**
    * Fields come in exactly the order writeState writes them, which differs from the table column
    * order. Price is stored already discounted, so loading does not apply the discount again.
    */
   public void readState(DataStream stream) throws IOException {
      this.category = stream.readInt();
      this.id = stream.readInt();
      this.name = stream.readString();
      this.description = stream.readString();
      this.kind = stream.readInt();
      this.effectType = stream.readInt();
      this.baseValue = stream.readInt();
      this.chance = stream.readInt();
      this.extraTargets = stream.readInt();
      this.targetScope = stream.readInt();
      this.cooldown = stream.readInt();
      this.iconPath = stream.readString();
      this.price = stream.readInt();
      this.sellPrice = stream.readInt();
      this.duration = stream.readInt();
      this.stackLimit = stream.readInt();
   }

   public void writeState(DataStream stream) throws IOException {
      stream.writeInt(this.category);
      stream.writeInt(this.id);
      stream.writeString(this.name);
      stream.writeString(this.description);
      stream.writeInt(this.kind);
      stream.writeInt(this.effectType);
      stream.writeInt(this.baseValue);
      stream.writeInt(this.chance);
      stream.writeInt(this.extraTargets);
      stream.writeInt(this.targetScope);
      stream.writeInt(this.cooldown);
      stream.writeString(this.iconPath);
      stream.writeInt(this.price);
      stream.writeInt(this.sellPrice);
      stream.writeInt(this.duration);
      stream.writeInt(this.stackLimit);
   }

   /**
    * Same layout as readState, so either reader accepts data from either writer.
    */
   public void readStateCopy(DataStream stream) throws IOException {
      this.category = stream.readInt();
      this.id = stream.readInt();
      this.name = stream.readString();
      this.description = stream.readString();
      this.kind = stream.readInt();
      this.effectType = stream.readInt();
      this.baseValue = stream.readInt();
      this.chance = stream.readInt();
      this.extraTargets = stream.readInt();
      this.targetScope = stream.readInt();
      this.cooldown = stream.readInt();
      this.iconPath = stream.readString();
      this.price = stream.readInt();
      this.sellPrice = stream.readInt();
      this.duration = stream.readInt();
      this.stackLimit = stream.readInt();
   }

   public void writeStateCopy(DataStream stream) throws IOException {
      stream.writeInt(this.category);
      stream.writeInt(this.id);
      stream.writeString(this.name);
      stream.writeString(this.description);
      stream.writeInt(this.kind);
      stream.writeInt(this.effectType);
      stream.writeInt(this.baseValue);
      stream.writeInt(this.chance);
      stream.writeInt(this.extraTargets);
      stream.writeInt(this.targetScope);
      stream.writeInt(this.cooldown);
      stream.writeString(this.iconPath);
      stream.writeInt(this.price);
      stream.writeInt(this.sellPrice);
      stream.writeInt(this.duration);
      stream.writeInt(this.stackLimit);
   }

   public int rollValue() {
      int value = this.getValue();
      // On a successful roll the effect type is packed into the top byte.
      if(DataReader.randomInt(0, 100) <= this.chance) {
         // Example: value 65 with effectType 2 becomes 65 | 2 << 24 = 33554497; the low 24 bits
         // still hold the amount while it is non-negative and below 2^24.
         value |= this.effectType << 24;
      }

      return value;
   }

   /**
    * Only id is set; loadData or readState fills in the rest.
    */
   public Consumable(int id) {
      this.id = id;
   }

   public Consumable() {
   }
}
