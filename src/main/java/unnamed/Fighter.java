/*
 * Holds the state shared by combatants: stats, position, status flags, a per-instance event queue
 * and its save format, plus static lists of carried items. The queue is a ring buffer of (type,
 * value) rows. enqueue advances queueTail and poll advances queueHead; both counters grow without
 * wrapping, and slots are picked modulo the array length. The static buffs list takes categories 0
 * and 1 and debuffs takes 2 and 3, each with 45 slots and stack counts up to 99. Their entries are
 * kept packed toward index 0, with same-named entries grouped. dispatchEvent routes an equipment
 * change by slot number to setters on an EnemyData or a Player.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends Actor2 {
   public boolean locked;
   public byte state;
   public byte phase;
   public short facing;
   public String name;
   /**
    * Parallel to buffStacks: the count for buffs[i] lives in buffStacks[i]. insertBuff replaces
    * both arrays rather than editing them, so hold no references to the old ones.
    */
   public static Equipment[] buffs = new Equipment[45];
   public static int[] buffStacks = new int[45];
   /**
    * Number of occupied buff slots; canAddEffect compares it with 45.
    */
   public static int buffCount;
   public static int debuffCount;
   public static Equipment[] debuffs = new Equipment[45];
   public static int[] debuffStacks = new int[45];
   public int level;
   public int experience;
   public int geld;
   public int mp;
   public int maxHp;
   public int groupId;
   /**
    * Rows are [type, value]; the constructor allocates 20 rows and readState resizes to the saved
    * length.
    */
   private int[][] eventQueue;
   /**
    * queueTail - queueHead is the number of unread events.
    */
   public int queueTail;
   public int queueHead;
   public boolean showDamage;
   public int speed;
   public int critChance;
   public int flags;
   public static int counter;
   public static int nextId;
   public int timer;
   public int delay;
   public String title;
   public boolean active;
   public boolean enabled;
   public static short goldFlatBonus;
   public static short goldPercentBonus;
   /**
    * Percentage taken off listed prices, together with the menu discount, when Consumable rows
    * load.
    */
   public static short reduction;
   public static short escapeBonus;
   /**
    * Flat and percentage additions applied to kind-0 consumable amounts in Consumable.getValue.
    */
   public static short restoreFlatBonus;
   public static short restorePercentBonus;
   public int posX;
   public int posY;
   public int spriteIndex;
   public int damageOffsetX;
   public int damageOffsetY;
   public short damageStep;
   public byte commandCursor;
   public byte lastCommand;
   public boolean linked;
   public boolean inTeam;
   public int routeTag;

   public void setTimer(int timer) {
      this.timer = timer;
   }

   public int getTimer() {
      return this.timer;
   }

   /**
    * Returns 0 for every type and amount.
    */
   public int getBonus(int type, int amount) {
      return 0;
   }

   /**
    * An existing slot with the same id and category and fewer than 99 stacks just gains a stack,
    * so a slot at 99 forces a second slot for that id. The scan also records the last slot whose
    * name is the same reference but whose id differs. Otherwise the item takes the first empty
    * slot and is moved next to that same-named slot. With all 45 slots full the item is not
    * stored.
    */
   private static void addBuff(Equipment item) {
      int sameNameIndex = -1;
      int emptyIndex = -1;

      int index;
      for(index = 0; index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].name == item.name && buffs[index].id != item.id) {
            sameNameIndex = index;
         }

         if(buffs[index] != null && buffs[index].id == item.id && buffStacks[index] < 99 && item.category == buffs[index].category) {
            ++buffStacks[index];
            return;
         }
      }

      for(index = 0; index < buffs.length; ++index) {
         if(buffs[index] == null) {
            buffs[index] = item;
            ++buffStacks[index];
            ++buffCount;
            insertBuff(sameNameIndex, index);
            return;
         }
      }

   }

   // Moves the entry at 'from' to just after 'after' so same-named entries stay together.
   private static void insertDebuff(int after, int from) {
      int length;
      if(after != -1 && from != -1) {
         length = debuffs.length;
         Equipment[] reordered = new Equipment[length];
         System.arraycopy(debuffs, 0, reordered, 0, after + 1);
         reordered[after + 1] = debuffs[from];
         // In a packed array the same-named slot is occupied and from is the first empty one, so
         // after is below from. Slots past from stay null in the new array.
         System.arraycopy(debuffs, after + 1, reordered, after + 2, from - after - 1);
         debuffs = reordered;
         int stackLength = debuffs.length;
         int[] reorderedStacks = new int[stackLength];
         System.arraycopy(debuffStacks, 0, reorderedStacks, 0, after + 1);
         reorderedStacks[after + 1] = debuffStacks[from];
         System.arraycopy(debuffStacks, after + 1, reorderedStacks, after + 2, from - after - 1);
         debuffStacks = reorderedStacks;
      }

   }

   // Moves the entry at 'from' to just after 'after' so same-named entries stay together.
   private static void insertBuff(int after, int from) {
      int length;
      if(after != -1 && from != -1) {
         length = buffs.length;
         Equipment[] reordered = new Equipment[length];
         System.arraycopy(buffs, 0, reordered, 0, after + 1);
         reordered[after + 1] = buffs[from];
         // Example: after 1 and from 4 turn [A,B,C,D,E] into [A,B,E,C,D].
         System.arraycopy(buffs, after + 1, reordered, after + 2, from - after - 1);
         buffs = reordered;
         int stackLength = buffs.length;
         int[] reorderedStacks = new int[stackLength];
         System.arraycopy(buffStacks, 0, reorderedStacks, 0, after + 1);
         reorderedStacks[after + 1] = buffStacks[from];
         System.arraycopy(buffStacks, after + 1, reorderedStacks, after + 2, from - after - 1);
         buffStacks = reorderedStacks;
      }

   }

   /**
    * Returns the stack of the first slot with this id whose count is below 99, or 0 when none
    * exists. Full slots are skipped and category is not compared.
    */
   public static int getBuffStack(int id) {
      int count = 0;

      for(int index = 0; buffs != null && index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].id == id && buffStacks[index] < 99) {
            return buffStacks[index];
         }
      }

      return count;
   }

   /**
    * Same lookup over the debuff list.
    */
   public static int getDebuffStack(int id) {
      int count = 0;

      for(int index = 0; debuffs != null && index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].id == id && debuffStacks[index] < 99) {
            return debuffStacks[index];
         }
      }

      return count;
   }

   /**
    * Mirrors addBuff over the debuff arrays and debuffCount.
    */
   private static void addDebuff(Equipment item) {
      int sameNameIndex = -1;
      int emptyIndex = -1;

      int index;
      for(index = 0; index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].name == item.name && debuffs[index].id != item.id) {
            sameNameIndex = index;
         }

         if(debuffs[index] != null && debuffs[index].id == item.id && debuffStacks[index] < 99 && item.category == debuffs[index].category) {
            ++debuffStacks[index];
            return;
         }
      }

      for(index = 0; index < debuffs.length; ++index) {
         if(debuffs[index] == null) {
            debuffs[index] = item;
            ++debuffStacks[index];
            ++debuffCount;
            insertDebuff(sameNameIndex, index);
            return;
         }
      }

   }

   /**
    * Takes one stack from the slot at index. The last stack empties the slot and packs later
    * entries down. Returns true while some stack remains in that slot.
    */
   public static boolean removeBuffStack(int index) {
      if(buffStacks[index] > 1) {
         --buffStacks[index];
         return true;
      } else {
         buffStacks[index] = 0;
         buffs[index] = null;
         if(buffCount > 0) {
            --buffCount;
         }

         buffStacks = shiftEntries(buffs, buffStacks, index);
         return false;
      }
   }

   public static boolean removeDebuffStack(int index) {
      if(debuffStacks[index] > 1) {
         --debuffStacks[index];
         return true;
      } else {
         debuffStacks[index] = 0;
         debuffs[index] = null;
         if(debuffCount > 0) {
            --debuffCount;
         }

         debuffStacks = shiftEntries(debuffs, debuffStacks, index);
         return false;
      }
   }

   /**
    * Moves each entry after removed down one place, so the first null still marks the end of the
    * list. Each item slot is nulled after its entry moves, leaving the final slot empty; the
    * stacks array is edited in place and returned.
    */
   private static int[] shiftEntries(Equipment[] items, int[] stacks, int removed) {
      for(int index = removed + 1; index < items.length; ++index) {
         items[index - 1] = items[index];
         items[index] = null;
         stacks[index - 1] = stacks[index];
      }

      return stacks;
   }

   /**
    * Categories 0 and 1 use the buff list and 2 and 3 the debuff list; other categories are
    * ignored.
    */
   public static void removeEffect(Equipment item) {
      switch(item.category) {
      case 0:
      case 1:
         removeBuff(item);
         break;
      case 2:
      case 3:
         removeDebuff(item);
      }

   }

   /**
    * Finds the first slot matching both id and category. That slot loses one stack, or is cleared
    * and packed when it held only one. Nothing happens when no slot matches.
    */
   public static void removeDebuff(Equipment item) {
      for(int index = 0; index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].id == item.id && item.category == debuffs[index].category) {
            if(debuffStacks[index] > 1) {
               --debuffStacks[index];
               return;
            }

            debuffStacks[index] = 0;
            debuffs[index] = null;
            if(debuffCount > 0) {
               --debuffCount;
            }

            shiftEntries(debuffs, debuffStacks, index);
            return;
         }
      }

   }

   /**
    * Same as removeDebuff over the buff list.
    */
   public static void removeBuff(Equipment item) {
      for(int index = 0; index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].id == item.id && item.category == buffs[index].category) {
            if(buffStacks[index] > 1) {
               --buffStacks[index];
               return;
            }

            buffStacks[index] = 0;
            buffs[index] = null;
            if(buffCount > 0) {
               --buffCount;
            }

            shiftEntries(buffs, buffStacks, index);
            return;
         }
      }

   }

   public static void addEffect(Equipment item) {
      switch(item.category) {
      case 0:
      case 1:
         addBuff(item);
         break;
      case 2:
      case 3:
         addDebuff(item);
      }

   }

   /**
    * Takes a category value; anything other than 0 to 3 is refused.
    */
   public static boolean canAddEffect(int kind) {
      switch(kind) {
      case 0:
      case 1:
         if(buffCount < 45) {
            return true;
         }
         break;
      case 2:
      case 3:
         if(debuffCount < 45) {
            return true;
         }
      }

      return false;
   }

   // Wearing an item takes it out of the bag; taking it off puts it back.
   public static void onEquip(EquipData item) {
      removeEffect(item);
   }

   public static void onUnequip(EquipData item) {
      addEffect(item);
   }

   public final void onHit(int x, int y) {
   }

   /**
    * The slot is queueTail modulo the array length, so at most eventQueue.length unread events
    * fit, and further enqueues reuse slots still waiting to be polled. Example with 20 rows: tail
    * 23 writes row 3.
    */
   public void enqueue(int type, int value) {
      this.eventQueue[this.queueTail % this.eventQueue.length][0] = type;
      this.eventQueue[this.queueTail % this.eventQueue.length][1] = value;
      ++this.queueTail;
   }

   public void clearQueue() {
      this.queueHead = 0;
      this.queueTail = 0;
   }

   public int[][] getEvents() {
      return this.eventQueue;
   }

   /**
    * arraycopy copies row references, so the queue then shares its rows with events. events must
    * not be longer than the current queue array.
    */
   public void restore(int[][] events, int head, int tail) {
      System.arraycopy(events, 0, this.eventQueue, 0, events.length);
      this.queueHead = head;
      this.queueTail = tail;
   }

   public boolean hasPending() {
      return this.queueTail - this.queueHead >= 1;
   }

   /**
    * A fighter counts as moving while its pixel position differs from its target or events remain
    * queued.
    */
   public boolean isMoving() {
      return this.pixelX != this.targetPixelX || this.pixelY != this.targetPixelY || this.hasPending();
   }

   /**
    * Returns the internal row itself, not a copy, so a later enqueue that wraps to the same slot
    * overwrites it. Returns null when nothing is unread.
    */
   public int[] poll() {
      Object empty = null;
      if(this.queueHead < this.queueTail) {
         int[] event = this.eventQueue[this.queueHead % this.eventQueue.length];
         ++this.queueHead;
         return event;
      }

      return null;
   }

   /**
    * bit is a position, so hasFlag(3) tests mask 8.
    */
   public boolean hasFlag(int bit) {
      return (this.flags & 1 << bit) != 0;
   }

   /**
    * The icon image is a vertical strip of five equal frames. Flags 3, 4, 1, 2 and 5 select frames
    * 0 to 4 in that order, and each set flag's frame is drawn just above y, left to right.
    * Example: a 10×50 strip gives 10-pixel frames at y - 10; flags 3 and 2 draw frames 0 and 3 at
    * x and x + 12.
    */
   public void drawStatusIcons(Graphics graphics, Image icons, int x, int y) {
      int drawX = x;
      int step = icons.getWidth() + 2;
      int iconHeight = icons.getHeight() / 5;
      int drawY = y - iconHeight;
      if(this.hasFlag(3)) {
         DataReader.drawImageRegion(graphics, icons, drawX, drawY, 0, 0 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(4)) {
         DataReader.drawImageRegion(graphics, icons, drawX, drawY, 0, 1 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(1)) {
         DataReader.drawImageRegion(graphics, icons, drawX, drawY, 0, 2 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(2)) {
         DataReader.drawImageRegion(graphics, icons, drawX, drawY, 0, 3 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(5)) {
         DataReader.drawImageRegion(graphics, icons, drawX, drawY, 0, 4 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

   }

   /**
    * This field order is the format readState expects. The queue is written as its length followed
    * by each row, so queues of any size round-trip.
    */
   public void writeState(DataStream stream) throws IOException {
      super.save(stream);
      stream.writeInt(this.groupId);
      stream.writeInt(this.sprite.getAction());
      stream.writeInt(this.critChance);
      stream.writeInt(this.eventQueue.length);

      for(int index = 0; index < this.eventQueue.length; ++index) {
         stream.writeInt(this.eventQueue[index][0]);
         stream.writeInt(this.eventQueue[index][1]);
      }

      stream.writeInt(this.queueTail);
      stream.writeInt(this.queueHead);
      stream.writeInt(this.flags);
      stream.writeBoolean(this.active);
      stream.writeBoolean(this.enabled);
      stream.writeInt(this.timer);
      stream.writeInt(this.delay);
   }

   public void readState(DataStream stream) throws IOException {
      super.load(stream);
      this.groupId = stream.readInt();
      int savedState = stream.readInt();
      // The saved action is read even without a sprite, which keeps the stream aligned for the
      // fields after it.
      if(this.sprite != null) {
         this.sprite.setAction(savedState);
      }

      this.critChance = stream.readInt();
      // Allocating from the saved length replaces the queue array, so its size can differ from the
      // constructor's 20.
      this.eventQueue = new int[stream.readInt()][2];

      for(int index = 0; index < this.eventQueue.length; ++index) {
         this.eventQueue[index][0] = stream.readInt();
         this.eventQueue[index][1] = stream.readInt();
      }

      this.queueTail = stream.readInt();
      this.queueHead = stream.readInt();
      this.flags = stream.readInt();
      this.active = stream.readBoolean();
      this.enabled = stream.readBoolean();
      this.timer = stream.readInt();
      this.delay = stream.readInt();
   }

   public EquipData[] getParts() {
      return null;
   }

   public Fighter() {
      this.facing = 0;
      this.state = 0;
      this.phase = 0;
      this.eventQueue = new int[20][2];
      this.locked = false;
      this.active = false;
      this.queueTail = 0;
      this.queueHead = 0;
   }

   /**
    * Empties both lists and zeroes their counts, keeping the same arrays.
    */
   public static void resetBuffs() {
      int index;
      if(debuffs != null) {
         for(index = 0; index < debuffs.length; ++index) {
            debuffs[index] = null;
         }
      }

      if(debuffStacks != null) {
         for(index = 0; index < debuffStacks.length; ++index) {
            debuffStacks[index] = 0;
         }
      }

      if(buffs != null) {
         for(index = 0; index < buffs.length; ++index) {
            buffs[index] = null;
         }
      }

      if(buffStacks != null) {
         for(index = 0; index < buffStacks.length; ++index) {
            buffStacks[index] = 0;
         }
      }

      buffCount = 0;
      debuffCount = 0;
   }

   /**
    * The slot comes from equip.kind, or from fallbackSlot when equip is null. For enemies, 1, 3
    * and 4 set weapon, armor and shield, and -1 sets all three. For players, 5 to 8 map to
    * equipSlot0 to equipSlot3, and -1 sets all four. Other slots do nothing.
    */
   public static void dispatchEvent(EquipData equip, boolean enable, boolean isEnemy, Fighter fighter, int fallbackSlot) {
      int slot = 0;
      if(equip == null) {
         slot = fallbackSlot;
      } else {
         slot = equip.kind;
      }

      EnemyData enemy;
      Player player;
      if(isEnemy) {
         enemy = (EnemyData)fighter;
         switch(slot) {
         case -1:
            enemy.setWeapon(equip, enable);
            enemy.setArmor(equip, enable);
            enemy.setShield(equip, enable);
         case 0:
         case 2:
         default:
            break;
         case 1:
            enemy.setWeapon(equip, enable);
            break;
         case 3:
            enemy.setArmor(equip, enable);
            break;
         case 4:
            enemy.setShield(equip, enable);
         }
      } else {
         player = (Player)fighter;
         switch(slot) {
         case -1:
            player.equipSlot0(equip, enable);
            player.equipSlot1(equip, enable);
            player.equipSlot2(equip, enable);
            player.equipSlot3(equip, enable);
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         default:
            break;
         case 5:
            player.equipSlot0(equip, enable);
            break;
         case 6:
            player.equipSlot1(equip, enable);
            break;
         case 7:
            player.equipSlot2(equip, enable);
            break;
         case 8:
            player.equipSlot3(equip, enable);
         }
      }

   }
}
