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
   public static Equipment[] buffs = new Equipment[45];
   public static int[] buffStacks = new int[45];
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
   private int[][] eventQueue;
   public int queueTail;
   public int queueHead;
   public boolean dead;
   public int speed;
   public int cooldownTurns;
   public int flags;
   public static int counter;
   public static int nextId;
   public int timer;
   public int delay;
   public String title;
   public boolean active;
   public boolean enabled;
   public static short baseAttack;
   public static short baseDefense;
   public static short reduction;
   public static short bonusHp;
   public static short bonusDamage;
   public static short bonusRate;

   public void setTimer(int timer) {
      this.timer = timer;
   }

   public int getTimer() {
      return this.timer;
   }

   public int getBonus(int type, int amount) {
      return 0;
   }

   private static void addBuff(Equipment item) {
      int sameNameIndex = -1;
      int emptyIndex = -1;

      int index;
      for(index = 0; index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].name == item.name && buffs[index].id != item.id) {
            sameNameIndex = index;
         }

         if(buffs[index] != null && buffs[index].id == item.id && buffStacks[index] < 99 && item.kind == buffs[index].kind) {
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

   public static int getBuffStack(int id) {
      int count = 0;

      for(int index = 0; buffs != null && index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].id == id && buffStacks[index] < 99) {
            return buffStacks[index];
         }
      }

      return count;
   }

   public static int getDebuffStack(int id) {
      int count = 0;

      for(int index = 0; debuffs != null && index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].id == id && debuffStacks[index] < 99) {
            return debuffStacks[index];
         }
      }

      return count;
   }

   private static void addDebuff(Equipment item) {
      int sameNameIndex = -1;
      int emptyIndex = -1;

      int index;
      for(index = 0; index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].name == item.name && debuffs[index].id != item.id) {
            sameNameIndex = index;
         }

         if(debuffs[index] != null && debuffs[index].id == item.id && debuffStacks[index] < 99 && item.kind == debuffs[index].kind) {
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

   private static int[] shiftEntries(Equipment[] items, int[] stacks, int removed) {
      for(int index = removed + 1; index < items.length; ++index) {
         items[index - 1] = items[index];
         items[index] = null;
         stacks[index - 1] = stacks[index];
      }

      return stacks;
   }

   public static void removeEffect(Equipment item) {
      switch(item.kind) {
      case 0:
      case 1:
         removeBuff(item);
         break;
      case 2:
      case 3:
         removeDebuff(item);
      }

   }

   public static void removeDebuff(Equipment item) {
      for(int index = 0; index < debuffs.length; ++index) {
         if(debuffs[index] != null && debuffs[index].id == item.id && item.kind == debuffs[index].kind) {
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

   public static void removeBuff(Equipment item) {
      for(int index = 0; index < buffs.length; ++index) {
         if(buffs[index] != null && buffs[index].id == item.id && item.kind == buffs[index].kind) {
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
      switch(item.kind) {
      case 0:
      case 1:
         addBuff(item);
         break;
      case 2:
      case 3:
         addDebuff(item);
      }

   }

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

   public final void onHit(int x, int y) {
   }

   public int getAttack() {
      return attackValue;
   }

   public int getDefense() {
      return defenseValue;
   }

   public int getSpeed() {
      return speedValue;
   }

   public int getLuck() {
      return luckValue;
   }

   public int getMagic() {
      return magicValue;
   }

   public int getAgility() {
      return agilityValue;
   }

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

   public void restore(int[][] events, int head, int tail) {
      System.arraycopy(events, 0, this.eventQueue, 0, events.length);
      this.queueHead = head;
      this.queueTail = tail;
   }

   public boolean hasPending() {
      return this.queueTail - this.queueHead >= 1;
   }

   public int[] poll() {
      Object empty = null;
      if(this.queueHead < this.queueTail) {
         int[] event = this.eventQueue[this.queueHead % this.eventQueue.length];
         ++this.queueHead;
         return event;
      }

      return null;
   }

   public boolean hasFlag(int bit) {
      return (this.flags & 1 << bit) != 0;
   }

   public void drawStatusIcons(Graphics graphics, Image icons, int x, int y) {
      int drawX = x;
      int step = icons.getWidth() + 2;
      int iconHeight = icons.getHeight() / 5;
      int drawY = y - iconHeight;
      if(this.hasFlag(3)) {
         Utils.drawRegion(graphics, icons, drawX, drawY, 0, 0 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(4)) {
         Utils.drawRegion(graphics, icons, drawX, drawY, 0, 1 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(1)) {
         Utils.drawRegion(graphics, icons, drawX, drawY, 0, 2 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(2)) {
         Utils.drawRegion(graphics, icons, drawX, drawY, 0, 3 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

      if(this.hasFlag(5)) {
         Utils.drawRegion(graphics, icons, drawX, drawY, 0, 4 * iconHeight, icons.getWidth(), iconHeight);
         drawX += step;
      }

   }

   public void writeState(DataStream stream) throws IOException {
      super.writeState(stream);
      stream.writeInt(this.groupId);
      stream.writeInt(this.stateStore.getState());
      stream.writeInt(this.cooldownTurns);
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
      super.readState(stream);
      this.groupId = stream.readInt();
      int savedState = stream.readInt();
      if(this.stateStore != null) {
         this.stateStore.setState(savedState);
      }

      this.cooldownTurns = stream.readInt();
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

   public static void dispatchEvent(EquipData equip, boolean enable, boolean isEnemy, Fighter fighter, int fallbackSlot) {
      int slot = 0;
      if(equip == null) {
         slot = fallbackSlot;
      } else {
         slot = equip.slot;
      }

      EnemyData enemy;
      Player player;
      if(isEnemy) {
         enemy = (EnemyData)fighter;
         switch(slot) {
         case -1:
            enemy.applyFirstSlot(equip, enable);
            enemy.applySecondSlot(equip, enable);
            enemy.applyThirdSlot(equip, enable);
         case 0:
         case 2:
         default:
            break;
         case 1:
            enemy.applyFirstSlot(equip, enable);
            break;
         case 3:
            enemy.applySecondSlot(equip, enable);
            break;
         case 4:
            enemy.applyThirdSlot(equip, enable);
         }
      } else {
         player = (Player)fighter;
         switch(slot) {
         case -1:
            player.applyFirstSlot(equip, enable);
            player.applySecondSlot(equip, enable);
            player.applyThirdSlot(equip, enable);
            player.applyFourthSlot(equip, enable);
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         default:
            break;
         case 5:
            player.applyFirstSlot(equip, enable);
            break;
         case 6:
            player.applySecondSlot(equip, enable);
            break;
         case 7:
            player.applyThirdSlot(equip, enable);
            break;
         case 8:
            player.applyFourthSlot(equip, enable);
         }
      }

   }
}
