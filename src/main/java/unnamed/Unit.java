/*
 * Holds one battle unit's stats and applies attacks, item effects, equipment and level-ups to
 * them. Each of the 19 stats is a five-int row: base, bonus, percent multiplier, effective value
 * ((base + bonus) * percent / 100) and an extra field. Stat 3 is a current pool capped by stat 2's
 * effective value and reported in hpDelta; stat 5 works the same way with stat 4 and mpDelta.
 * Temporary modifiers sit apart in statModifiers and count down through decayModifiers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Unit {
   public int typeId;
   public int imageId;
   public int dataId;
   public String name;
   private int[][] stats = new int[19][];
   /**
    * Per stat: mode (1 adds the amount, anything else scales by the amount as a percent), amount,
    * and remaining turns. A row counts only while turns is above 0.
    */
   private int[][] statModifiers = new int[19][3];
   /**
    * One item id per equipment slot, where slot = item.type - 10; 0 when the slot is empty.
    */
   public short[] equippedIds = new short[5];
   public short[] skillIds;
   public short[] dropIds;
   public int turnCount;
   public boolean friendly;
   public int level;
   public int battleIndex;
   public boolean acted;
   public boolean visible = true;
   public boolean fled;
   public int hpDelta;
   public int mpDelta;
   public UnitController controller;

   private Unit() {
   }

   public Unit(int typeId, boolean friendly) {
      ObjectInfo info = ImageCache.getObjectInfo(typeId);
      this.typeId = info.values[0];
      this.imageId = 5000 + this.typeId;
      this.friendly = friendly;
      this.level = info.values[1];
      this.dataId = typeId;
      this.name = info.name;
      this.stats = new int[19][];

      int i;
      // Stat rows start as {v, 0, 100, v, 0} from info.values[2] on, so effective equals base.
      for(i = 2; i < info.values.length; ++i) {
         this.stats[i - 2] = new int[]{info.values[i], 0, 100, info.values[i], 0};
      }

      // Enemies read stat 1 from their level table, which has 8 ints per level after its first
      // entry. For example, table[0] = 1 and level 3 give index (3 - 1) * 8 + 1 = 17.
      if (!friendly) {
         i = this.getStat(0, 0);
         int[] list = GameData.intLists[this.dataId - 1];
         this.setStat(1, 0, list[(i - list[0] << 3) + 1], true);
      }

      if (info.skills != null) {
         // Friendly units get an exact-length copy of their skills; enemies and units without
         // skills get 24 slots.
         this.skillIds = friendly ? new short[info.skills.length] : new short[24];

         for(i = 0; i < info.skills.length; ++i) {
            this.skillIds[i] = info.skills[i];
         }
      } else {
         this.skillIds = new short[24];
      }

      this.dropIds = info.drops;
      this.controller = new UnitController(this);
   }

   /**
    * clear zeroes every modifier's turns; otherwise each active modifier loses one turn.
    */
   public final void decayModifiers(boolean clear) {
      for(int i = 0; i < this.statModifiers.length; ++i) {
         if (clear) {
            this.statModifiers[i][2] = 0;
         } else if (this.statModifiers[i][2] > 0) {
            --this.statModifiers[i][2];
         }
      }

   }

   public final int getStat(int statIndex, int fieldIndex) {
      return this.stats[statIndex][fieldIndex];
   }

   public final void setStat(int statIndex, int fieldIndex, int value, boolean replace) {
      if (replace) {
         this.stats[statIndex][fieldIndex] = value;
      } else {
         this.stats[statIndex][fieldIndex] += value;
      }

   }

   /**
    * The write order must match load, and any failure becomes a RuntimeException. Modifiers and
    * deltas are not written.
    */
   public final void save(DataOutputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            StoreUtil.writeIntArray(stream, this.stats[i]);
         }

         StoreUtil.writeShortArray(stream, this.skillIds);
         StoreUtil.writeShortArray(stream, this.equippedIds);
         stream.writeBoolean(this.acted);
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public final void load(DataInputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = StoreUtil.readIntArrayBinary(stream);
         }

         this.skillIds = StoreUtil.readShortArrayBinary(stream);
         this.equippedIds = StoreUtil.readShortArrayBinary(stream);
         this.acted = stream.readBoolean();
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   /**
    * Example: effective 50 with a modifier of 20 gives 50 * 120 / 100 = 60 in percent mode, or 70
    * in mode 1.
    */
   public final int getEffectiveStat(int statIndex) {
      int value = this.stats[statIndex][3];
      if (this.statModifiers[statIndex][2] > 0) {
         if (this.statModifiers[statIndex][0] == 1) {
            value += this.statModifiers[statIndex][1];
         } else {
            value = value * (100 + this.statModifiers[statIndex][1]) / 100;
         }
      }

      return value;
   }

   /**
    * Changes this unit's stat 3 using target's stat 6 against this unit's stat 8, multiplied by
    * direction. A positive result becomes 0, then nextRandom(3) + 1 is subtracted: 12 and 5 with
    * direction 1 give -7, then -8 when the roll adds 1.
    */
   public final void applyAttack(Unit target, int direction) {
      int damage;
      if ((damage = -(target.getEffectiveStat(6) - this.getEffectiveStat(8)) * direction) > 0) {
         damage = 0;
      }

      damage -= StoreUtil.nextRandom(3) + 1;
      int total = damage;

      // Each of stats 14 to 17 that has field 4 set on target adds a percentage of the base
      // amount, taken from this unit's field 3.
      for(int i = 14; i <= 17; ++i) {
         if (target.getStat(i, 4) != 0) {
            total += damage * this.getStat(i, 3) / 100;
         }
      }

      total = StoreUtil.clamp(total + this.getStat(3, 0), this.getStat(2, 3));
      this.hpDelta = total - this.getStat(3, 0);
      this.setStat(3, 0, total, true);
      this.mpDelta = 0;
   }

   /**
    * Applies an item used by other to this unit. On the same side, stat 3 rises by data[5] flat
    * when data[4] is 1, otherwise by that percent of stat 2's effective value (200 at 25 gives
    * 50). On the opposite side, it falls by data[5] flat, or by an attack-style amount scaled by
    * data[5] percent.
    */
   public final void applyItemEffect(Unit other, Item item) {
      int val;
      short effectValue;
      if ((effectValue = item.data[5]) != 0) {
         if (other.friendly == this.friendly) {
            if (item.data[4] == 1) {
               val = effectValue;
            } else {
               val = this.getStat(2, 3) * effectValue / 100;
            }

            // Item types whose (type - 20) % 4 is above 1 also let the unit act again.
            if ((item.type - 20) % 4 > 1) {
               this.acted = false;
            }
         } else if (item.data[4] == 1) {
            val = -effectValue;
         } else {
            int attackPower;
            if ((attackPower = -(other.getEffectiveStat(6) - this.getEffectiveStat(8)) * effectValue / 100) > 0) {
               attackPower = 0;
            }

            val = attackPower - (StoreUtil.nextRandom(3) + 1);
            short statIndex;
            if ((statIndex = item.data[3]) != 0) {
               val += val * this.getStat(statIndex, 3) / 100;
            }
         }

         val = StoreUtil.clamp(val + this.getStat(3, 0), this.getStat(2, 3));
         this.hpDelta = val - this.getStat(3, 0);
         this.setStat(3, 0, val, true);
      } else {
         this.hpDelta = 0;
      }

      int mpValue;
      // The stat 5 change comes from data[7] and is negated against opponents; data[6] of 1 means
      // flat, otherwise a percent of stat 4's effective value.
      if ((mpValue = item.data[7]) != 0) {
         if (other.friendly != this.friendly) {
            mpValue = -mpValue;
         }

         if (item.data[6] == 1) {
            val = StoreUtil.clamp(this.getStat(5, 0) + mpValue, this.getStat(4, 3));
         } else {
            val = this.getStat(4, 3);
            val = StoreUtil.clamp(this.getStat(5, 0) + val * mpValue / 100, val);
         }

         this.mpDelta = val - this.getStat(5, 0);
         this.setStat(5, 0, val, true);
      } else {
         this.mpDelta = 0;
      }

      // skillMods holds groups of four: a stat index followed by mode, amount and turns, copied
      // over that stat's modifier row.
      for(int i = 0; item.skillMods != null && i < item.skillMods.length; i += 4) {
         for(int j = 0; j < 3; ++j) {
            this.statModifiers[item.skillMods[i]][j] = item.skillMods[i + j + 1];
         }
      }

      // A nonzero field 4 on stat 10 is refreshed to stat 10's effective value so it reflects the
      // new modifiers.
      if (this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getEffectiveStat(10), true);
      }

   }

   /**
    * Self-only item: data[2] and data[3] change stat 3, and data[4] and data[5] change stat 5,
    * flat or as a percent of the maximum, as in applyItemEffect.
    */
   public final void applyBonus(Item item) {
      int effectValue;
      if (item.type % 4 > 1) {
         this.acted = false;
      }

      short effectValue1;
      if ((effectValue1 = item.data[3]) != 0) {
         if (item.data[2] == 1) {
            effectValue = StoreUtil.clamp(this.getStat(3, 0) + effectValue1, this.getStat(2, 3));
         } else {
            effectValue = this.getStat(2, 3);
            effectValue = StoreUtil.clamp(this.getStat(3, 0) + effectValue * effectValue1 / 100, effectValue);
         }

         this.hpDelta = effectValue - this.getStat(3, 0);
         this.setStat(3, 0, effectValue, true);
      } else {
         this.hpDelta = 0;
      }

      if ((effectValue1 = item.data[5]) != 0) {
         if (item.data[4] == 1) {
            effectValue = StoreUtil.clamp(this.getStat(5, 0) + effectValue1, this.getStat(4, 3));
         } else {
            effectValue = this.getStat(4, 3);
            effectValue = StoreUtil.clamp(this.getStat(5, 0) + effectValue * effectValue1 / 100, effectValue);
         }

         this.mpDelta = effectValue - this.getStat(5, 0);
         this.setStat(5, 0, effectValue, true);
      } else {
         this.mpDelta = 0;
      }

      // From data[6] on, (stat, amount) pairs raise the base permanently and recompute the
      // effective value. For example, base 10, bonus 2, percent 100 and amount 3 give 15.
      for(int i = 6; i < item.data.length; i += 2) {
         this.setStat(item.data[i], 0, item.data[i + 1], false);
         this.setStat(item.data[i], 3, (this.getStat(item.data[i], 0) + this.getStat(item.data[i], 1)) * this.getStat(item.data[i], 2) / 100, true);
      }

      for(int i = 0; item.skillMods != null && i < item.skillMods.length; i += 4) {
         for(int j = 0; j < 3; ++j) {
            this.statModifiers[item.skillMods[i]][j] = item.skillMods[i + j + 1];
         }
      }

      if (this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getEffectiveStat(10), true);
      }

   }

   /**
    * Adding first unequips whatever holds the slot; removing subtracts item.id, which returns the
    * slot to 0. item.level goes up by one per equip and down by one per removal.
    */
   public final void setEquipped(Item item, boolean add) {
      int sign = -1;
      if (add) {
         if (this.equippedIds[item.type - 10] > 0) {
            this.setEquipped(ImageCache.getItemInfo(this.equippedIds[item.type - 10]), false);
         }

         sign = 1;
      }

      item.level += sign;
      this.equippedIds[item.type - 10] += sign * item.id;
      short[] effects = item.data;

      // Effects come in triples from data[3]: stat, field and amount. Each is applied with the
      // sign, then that stat's effective value is recomputed.
      for(int i = 3; effects != null && i < effects.length; i += 3) {
         this.setStat(effects[i], effects[i + 1], effects[i + 2] * sign, false);
         this.setStat(effects[i], 3, (this.getStat(effects[i], 0) + this.getStat(effects[i], 1)) * this.getStat(effects[i], 2) / 100, true);
      }

      // New maxima can be lower, so current stats 3 and 5 are cut down to them.
      if (this.getStat(3, 0) > this.getStat(2, 3)) {
         this.setStat(3, 0, this.getStat(2, 3), true);
      }

      if (this.getStat(5, 0) > this.getStat(4, 3)) {
         this.setStat(5, 0, this.getStat(4, 3), true);
      }

   }

   /**
    * Returns false only when targetLevel is below the current level; an equal level returns true
    * with no change. Each step adds one level's growth from the level table, and output collects
    * skill item ids that become available.
    */
   public final boolean levelUpTo(int targetLevel, Vector output) {
      int currentLevel = this.getStat(0, 0);
      if (targetLevel < currentLevel) {
         return false;
      } else {
         for(int i = targetLevel - currentLevel; i > 0; --i) {
            ++currentLevel;
            int[] table = GameData.intLists[this.dataId - 1];
            int index = (currentLevel - table[0] << 3) + 1;
            this.setStat(0, 0, currentLevel, true);
            // Reduces field 4 modulo the old stat 1 field 0, which is replaced on the next line,
            // so these two steps must stay in this order.
            this.setStat(1, 4, this.getStat(1, 4) % this.getStat(1, 0), true);
            this.setStat(1, 0, table[index], true);
            this.setStat(2, 0, table[index + 1], false);
            this.setStat(4, 0, table[index + 2], false);
            this.setStat(6, 0, table[index + 3], false);
            this.setStat(7, 0, table[index + 4], false);
            this.setStat(8, 0, table[index + 5], false);
            this.setStat(12, 0, table[index + 6], false);
            this.setStat(10, 0, table[index + 7], false);

            int[] statValues;
            for(index = 2; index < this.stats.length; ++index) {
               (statValues = this.stats[index])[3] = (statValues[0] + statValues[1]) * statValues[2] / 100;
            }

            // Each level gained refills stats 3 and 5 to their maxima and lets the unit act again.
            this.setStat(3, 0, this.getStat(2, 3), true);
            this.setStat(5, 0, this.getStat(4, 3), true);
            this.acted = false;
            // Pairs of (level, item id), indexed by dataId itself, while the level table uses
            // dataId - 1.
            short[] skillList = GameData.shortLists[this.dataId];
            int newLevel = this.getStat(0, 0);

            // report skills learned at this level, and earlier ones the unit does not know yet
            for(index = 0; index < skillList.length; index += 2) {
               if (skillList[index] <= newLevel) {
                  Item item = ImageCache.getItemInfo(skillList[index + 1]);
                  if (skillList[index] == newLevel) {
                     output.addElement(new Integer(item.id));
                  } else if (skillList[index] < newLevel) {
                     int itemId = item.id;

                     int foundIndex = -1;
                     for(int j = 0; j < this.skillIds.length; ++j) {
                        if (this.skillIds[j] == itemId) {
                           foundIndex = j;
                           break;
                        }
                     }

                     if (foundIndex == -1 && !output.contains(new Integer(item.id))) {
                        output.addElement(new Integer(item.id));
                     }
                  }
               }
            }
         }

         return true;
      }
   }
}
