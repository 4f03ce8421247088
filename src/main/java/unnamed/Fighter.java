/*
 * Holds the playable characters' stats along with the shared inventory, coin purse and summon bag,
 * and computes their derived combat numbers. loadFighters fills the static fighters table from the
 * /dat0 resource, one readTemplate record per fighter, and each fighter's id is its position.
 * Every shown stat is the sum of three layers: base values raised by growStats, summon bonuses
 * from carried summons, and equipment bonuses from worn items. sumSummonBonuses and
 * sumEquipBonuses rebuild the last two layers, then recalcTotals or setStats combines all three.
 * The static item tables and bag are shared by every fighter, and equipmentIds and carriedIds link
 * each fighter into them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Fighter extends Creature {
  /**
   * Indexed by fighter id; loadFighters sets each entry's id to its position.
   */
  public static Fighter[] fighters;

  /**
   * Base layer, loaded from /dat0 and raised by growStats; recalcTotals adds the summon and
   * equipment layers to it.
   */
  public short baseAttack;

  /**
   * Summon layer, rebuilt by sumSummonBonuses from the levels of carried summons.
   */
  public short summonAttack;

  /**
   * Equipment layer, rebuilt by sumEquipBonuses from the items listed in equipmentIds.
   */
  public short equipAttack;

  public short baseHit;

  /**
   * sumSummonBonuses resets the summon hit and dodge layers to zero and adds nothing to them.
   */
  public short summonHit;

  public short equipHit;

  public short baseDefense;

  public short summonDefense;

  public short equipDefense;

  public short baseMagic;

  public short summonMagic;

  public short equipMagic;

  public short baseSpeed;

  public short summonSpeed;

  public short equipSpeed;

  public short baseDodge;

  public short summonDodge;

  public short equipDodge;

  /**
   * Sum of the worn items' useRange, which recalcTotals adds onto attackRating.
   */
  public short bonusAttack;

  /**
   * Sum of the worn items' useValue, which recalcTotals and setStats add onto speedRating.
   */
  public short bonusSpeed;

  // loaded from /dat0 by readTemplate
  public byte race;

  public short hit, dodge; // totals base + summon + equipment

  /**
   * Derived by recalcTotals from the totals, the level scale and the offsets below, and clamped
   * there to at least 1.
   */
  public short attackRating, speedRating, defenseRating, magicRating;

  /**
   * Per-level growth inputs for growStats and growStatsToLevel.
   */
  public short attackGrowth, defenseGrowth, speedGrowth, magicGrowth, hitGrowth, dodgeGrowth;

  /**
   * Fixed parts of maxHp and maxMp in recalcTotals.
   */
  public short hpBase, mpBase;

  public short attackRatingOffset, speedRatingOffset, defenseRatingOffset, magicRatingOffset;

  // sums of the equipped items' effect bytes
  public short effectOne, effectTwo, effectThree, effectFour, effectFive, effectSix, effectSeven,
      effectEight;

  public boolean isPlayer = true;

  /**
   * Experience needed for the next level. readTemplate, levelUp and updateNextExp set it to
   * level*level*5 + level*5 + 10, so level 3 needs 45 + 15 + 10 = 70.
   */
  public int nextExp = 0;

  /**
   * useItem keeps this between 0 and 100; writeState and readState save and load it.
   */
  public byte rage;

  public byte star;

  /**
   * Shared by every fighter: 7 categories of 50 slots. Each slot holds an item index and a second
   * value. In stack categories 5 and 6 that value is a count. In other categories it is the id of
   * the fighter wearing the item, or -1.
   */
  public static short[][][] itemSlots = new short[7][50][2]; // 道具背包

  /**
   * Used slots per category. Slots stay packed from 0, so every removal shifts the later slots
   * down.
   */
  public static byte[] itemSlotCounts = new byte[7];

  /**
   * One worn item index per item category, or -1 when that slot is empty.
   */
  public short[] equipmentIds = new short[5];

  public static int coins;

  public static byte bagCount = 0;

  /**
   * Summon ids in the shared bag, filled in order by addToBag; only the first bagCount entries are
   * valid.
   */
  public static byte[] bagItems = new byte[9];

  /**
   * Summons this fighter carries. carriedCount says how many of the 3 entries are valid, and each
   * carried summon's ownerId equals this fighter's id.
   */
  public byte[] carriedIds = new byte[3];

  public int carriedCount = 0;

  // 剩余血量(十分制)分段
  public static final byte[] healthThresholds = new byte[] { 2, 6, 10 };

  /**
   * Capture chance in percent, with one row per monster catchRate and one column per health band.
   * In row 0, a monster at 2 tenths or less is caught 50% of the time, at 6 or less 20%, and at 10
   * or less 5%.
   */
  public static final byte[][] healthChances = new byte[][] { { 50, 20, 5 } };

  /**
   * Reads one /dat0 record in this order: a skipped byte, the name, a skipped string, race, level,
   * exp, six base stats, hp, mp, four ratings, six growths, hpBase, mpBase and four rating
   * offsets. Each current stat starts equal to its base value, hp and mp start full, and nextExp
   * is derived from the level.
   */
  public void readTemplate(DataInputStream stream) throws IOException {
    stream.readByte();
    name = stream.readUTF();
    stream.readUTF();
    race = stream.readByte();
    level = stream.readByte();
    exp = stream.readInt();
    System.out.println((new StringBuffer()).append("m_name: ").append(name)
        .toString());
    System.out.println((new StringBuffer()).append("l m_exp: ").append(exp)
        .toString());
    nextExp = level * level * 5 + level * 5 + 10;
    baseAttack = attack = stream.readShort();
    baseDefense = defense = stream.readShort();
    baseSpeed = speed = stream.readShort();
    baseMagic = magicAttack = stream.readShort();
    baseHit = hit = stream.readShort();
    baseDodge = dodge = stream.readShort();
    hp = maxHp = stream.readShort();
    mp = maxMp = stream.readShort();
    attackRating = stream.readShort();
    speedRating = stream.readShort();
    defenseRating = stream.readShort();
    magicRating = stream.readShort();
    attackGrowth = stream.readShort();
    defenseGrowth = stream.readShort();
    speedGrowth = stream.readShort();
    magicGrowth = stream.readShort();
    hitGrowth = stream.readShort();
    dodgeGrowth = stream.readShort();
    hpBase = stream.readShort();
    mpBase = stream.readShort();
    attackRatingOffset = stream.readShort();
    speedRatingOffset = stream.readShort();
    defenseRatingOffset = stream.readShort();
    magicRatingOffset = stream.readShort();
  }

  /**
   * Allocates fresh arrays so the fighter wears nothing and carries no summons; sumEquipBonuses
   * skips the -1 entries.
   */
  public void clearEquipment() {
    carriedIds = null;
    carriedIds = new byte[3];
    carriedCount = 0;
    equipmentIds = null;
    equipmentIds = new short[5];
    for (int i = 0; i < equipmentIds.length; i++)
      equipmentIds[i] = -1; // 无装备
  }

  /**
   * Loads every fighter template from the /dat0 resource, which is resolved from the classpath
   * root. The stream starts with a short count followed by that many readTemplate records. An
   * existing fighters array and its objects are reused and overwritten, so that array must already
   * hold at least count entries. Any failure, including a missing resource, is printed and
   * swallowed, leaving the table as far as loading got.
   */
  public static void loadFighters() {
    try {
      String path = "/dat0";
      DataInputStream stream = new DataInputStream(path.getClass()
          .getResourceAsStream(path));
      short fighterCount = stream.readShort();
      if (fighters == null) {
        fighters = new Fighter[fighterCount];
      }
      for (int i = 0; i < fighterCount; i++) {
        if (fighters[i] == null) {
          fighters[i] = new Fighter();
        }
        fighters[i].readTemplate(stream);
        fighters[i].id = (short) i;
        fighters[i].clearEquipment();
      }
      stream.close();
      stream = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Empties the shared inventory: coins go to zero and the item tables and bag are replaced with
   * zeroed arrays. Summons' ownerId values and fighters' carried lists are left untouched.
   */
  public static void resetItemTables() {
    coins = 0;
    if (itemSlots != null) {
      for (int cat = 0; cat < itemSlots.length; cat++)
        if (itemSlots[cat] != null) {
          for (int slot = 0; slot < itemSlots.length; slot++)
            itemSlots[cat][slot] = null;

          itemSlots[cat] = null;
        }

      itemSlots = null;
    }
    itemSlots = new short[7][50][2];
    itemSlotCounts = null;
    itemSlotCounts = new byte[50];
    bagItems = null;
    bagItems = new byte[9];
    bagCount = 0;
  }

  /**
   * Save layout: hp, mp, rage, level, exp, nextExp, star, 5 equipment shorts, the carried
   * count and that many carried bytes, then 10 stat shorts. readState must read back in exactly
   * this order.
   */
  public void writeState(DataOutputStream stream) throws IOException {
    stream.writeShort(hp);
    stream.writeShort(mp);
    stream.writeByte(rage);
    stream.writeByte(level);
    stream.writeInt(exp);
    stream.writeInt(nextExp);
    stream.writeByte(star);
    // Empty equipment slots are written as -1.
    for (int i = 0; i < equipmentIds.length; i++)
      stream.writeShort(equipmentIds[i]);

    // The carried count is written as a single byte, followed by exactly that many summon ids.
    stream.writeByte(carriedCount);
    for (int i = 0; i < carriedCount; i++)
      stream.writeByte(carriedIds[i]);

    stream.writeShort(baseAttack);
    stream.writeShort(baseDefense);
    stream.writeShort(baseSpeed);
    stream.writeShort(baseMagic);
    stream.writeShort(baseHit);
    stream.writeShort(baseDodge);
    stream.writeShort(maxHp);
    stream.writeShort(maxMp);
    stream.writeShort(attackRating);
    stream.writeShort(defenseRating);
  }

  /**
   * Loads what writeState saved. Equipment and summon bonuses are rebuilt as soon as the equipment
   * and carried ids are read, because they depend only on those ids, item data and Summon.party
   * levels, and Summon.party must already be loaded. setStats then keeps the saved maxHp, maxMp,
   * attackRating and defenseRating as given instead of deriving them again.
   */
  public void readState(DataInputStream stream) throws IOException {
    hp = stream.readShort();
    mp = stream.readShort();
    rage = stream.readByte();
    level = stream.readByte();
    exp = stream.readInt();
    nextExp = stream.readInt();
    star = stream.readByte();
    for (int i = 0; i < equipmentIds.length; i++)
      equipmentIds[i] = stream.readShort();

    // The saved count must not exceed 3, the length of carriedIds.
    carriedCount = stream.readByte();
    for (int i = 0; i < carriedCount; i++) {
      carriedIds[i] = stream.readByte();
    }

    sumEquipBonuses();
    sumSummonBonuses();
    baseAttack = stream.readShort();
    baseDefense = stream.readShort();
    baseSpeed = stream.readShort();
    baseMagic = stream.readShort();
    baseHit = stream.readShort();
    baseDodge = stream.readShort();
    maxHp = stream.readShort();
    maxMp = stream.readShort();
    attackRating = stream.readShort();
    defenseRating = stream.readShort();
    setStats(maxHp, maxMp, attackRating, defenseRating);
  }

  /**
   * Drops the equipment and carried arrays after the Creature release; the fighter needs
   * clearEquipment before it is used again.
   */
  public void release() {
    super.release();
    equipmentIds = null;
    carriedIds = null;
  }

  /**
   * Adds items to category cat. In stack categories 5 and 6, a slot already holding that index
   * gains count and is capped at 999, and any excess opens a new slot. For example, a slot holding
   * 990 that receives 20 ends at 999, and 11 go into a new slot. Other categories get one slot per
   * item, marked as not worn. When a category already has 50 slots, the item or its excess is
   * dropped without notice.
   */
  public static void addItem(byte cat, short index, short count) {
    if (cat == 5 || cat == 6) {
      for (int slot = 0; slot < itemSlotCounts[cat]; slot++)
        if (index == itemSlots[cat][slot][0]) {
          itemSlots[cat][slot][1] += count;
          int overflow = itemSlots[cat][slot][1] - 999;
          itemSlots[cat][slot][1] = (short) Math.min(itemSlots[cat][slot][1], 999);
          if (overflow > 0 && itemSlotCounts[cat] < 50) {
            itemSlots[cat][itemSlotCounts[cat]][0] = index;
            itemSlots[cat][itemSlotCounts[cat]][1] = (short) overflow;
            itemSlotCounts[cat]++;
          }
          return;
        }
      if (itemSlotCounts[cat] < 50) {
        itemSlots[cat][itemSlotCounts[cat]][0] = index;
        itemSlots[cat][itemSlotCounts[cat]][1] = count;
        itemSlotCounts[cat]++;
        return;
      }
    } else if (itemSlotCounts[cat] < 50) {
      itemSlots[cat][itemSlotCounts[cat]][0] = index;
      itemSlots[cat][itemSlotCounts[cat]][1] = -1; // -1表示未被装备
      itemSlotCounts[cat]++;
      return;
    }
  }

  /**
   * Removes items by item index. A stack loses count, and its slot closes once the count reaches
   * zero or below. In other categories the first slot holding that index is closed whatever count
   * is. An index that is not found changes nothing.
   */
  public static void removeItem(byte cat, byte index, byte count) {
    if (cat == 5 || cat == 6) {
      for (int slot = 0; slot < itemSlotCounts[cat]; slot++)
        if (index == itemSlots[cat][slot][0]) {
          itemSlots[cat][slot][1] -= count;
          if (itemSlots[cat][slot][1] <= 0) {
            for (int j = slot; j < itemSlotCounts[cat] - 1; j++) {
              itemSlots[cat][j][0] = itemSlots[cat][j + 1][0];
              itemSlots[cat][j][1] = itemSlots[cat][j + 1][1];
            }

            itemSlotCounts[cat]--;
          }
          return;
        }
    } else {
      for (int slot = 0; slot < itemSlotCounts[cat]; slot++)
        if (index == itemSlots[cat][slot][0]) {
          for (int j = slot; j < itemSlotCounts[cat] - 1; j++) {
            itemSlots[cat][j][0] = itemSlots[cat][j + 1][0];
            itemSlots[cat][j][1] = itemSlots[cat][j + 1][1];
          }

          itemSlotCounts[cat]--;
          return;
        }
    }
  }

  /**
   * Works like removeItem but takes a slot position; index must be below itemSlotCounts[cat].
   */
  public static void removeItemAt(byte cat, short index, byte count) {
    if (cat == 5 || cat == 6) {
      itemSlots[cat][index][1] -= count;
      if (itemSlots[cat][index][1] <= 0) {
        for (int i = index; i < itemSlotCounts[cat] - 1; i++) {
          itemSlots[cat][i][0] = itemSlots[cat][i + 1][0];
          itemSlots[cat][i][1] = itemSlots[cat][i + 1][1];
        }

        itemSlotCounts[cat]--;
      }
    } else {
      for (int i = index; i < itemSlotCounts[cat] - 1; i++) {
        itemSlots[cat][i][0] = itemSlots[cat][i + 1][0];
        itemSlots[cat][i][1] = itemSlots[cat][i + 1][1];
      }

      itemSlotCounts[cat]--;
    }
  }

  /**
   * Uses the consumable at position index of stack category 5. Only items whose own category is 5
   * have any effect. Items with levelReq 2 or 3 reach every non-null target; any other item
   * reaches only targets[target].
   */
  public static void useItem(byte index, Creature[] targets, byte target) {
    ItemData item = ItemData.items[itemSlots[5][index][0]]; // 取出item数据
    switch (item.category) {
      default:
        break;

      case 5:
        for (int i = 0; i < targets.length; i++) {
          if (item.levelReq != 2 && item.levelReq != 3 && i != target
              || targets[i] == null) {
            continue;
          }
          // Each status check below calls setStatus(1, 32767) when the item carries the flag
          // paired with that status value.
          if (targets[i].status == 256 && item.usable) {
            targets[i].setStatus(1, 32767);
          }
          if (item.statusOne != 0) {
            targets[i].hp += item.statusOne;
            targets[i].hp = (short) Math.min(targets[i].hp,
                targets[i].maxHp);
          }
          if (item.statusTwo != 0) {
            // Restores a percentage: with maxHp 200 and statusTwo 30, this adds 60 before the cap.
            targets[i].hp += targets[i].maxHp * item.statusTwo / 100;
            targets[i].hp = (short) Math.min(targets[i].hp,
                targets[i].maxHp);
          }
          if (item.statusThree != 0) {
            targets[i].mp += item.statusThree;
            targets[i].mp = (short) Math.min(targets[i].mp,
                targets[i].maxMp);
          }
          if (item.statusFour != 0) {
            targets[i].mp += targets[i].maxMp * item.statusFour / 100;
            targets[i].mp = (short) Math.min(targets[i].mp,
                targets[i].maxMp);
          }
          if (item.stackable && targets[i].status == 2) {
            targets[i].setStatus(1, 32767);
          }
          if (item.equippable && targets[i].status == 8) {
            targets[i].setStatus(1, 32767);
          }
          if (item.sellable && targets[i].status == 4) {
            targets[i].setStatus(1, 32767);
          }
          if (item.droppable && targets[i].status == 16) {
            targets[i].setStatus(1, 32767);
          }
          if (item.tradable && targets[i].status == 32) {
            targets[i].setStatus(1, 32767);
          }
          if (item.rare && targets[i].status == 64) {
            targets[i].setStatus(1, 32767);
          }
          if (item.hidden && targets[i].status == 128) {
            targets[i].setStatus(1, 32767);
          }
          // Because of the cast, every target this code reaches must be a Fighter. A negative rage
          // result is set to 100 before the cap at 100 applies.
          if (item.iconIndex != 0) {
            ((Fighter) targets[i]).rage += item.iconIndex;
            if (((Fighter) targets[i]).rage < 0) {
              ((Fighter) targets[i]).rage = 100;
            }
            ((Fighter) targets[i]).rage = (byte) Math.min(
                ((Fighter) targets[i]).rage, 100);
          }
        }

        break;
    }
  }

  /**
   * Puts the item in slot index of category cat on this fighter, in the equipmentIds entry named
   * by the item's category. It returns early if this fighter already wears that exact item from
   * that slot, or if the item's slot field is neither this fighter's id nor 3. Any other slot in
   * cat marked with this fighter is first released to -1. Bonuses are not recomputed here, so
   * sumEquipBonuses and recalcTotals must follow.
   */
  public void equipItem(byte cat, byte index) {
    ItemData item = ItemData.items[itemSlots[cat][index][0]];
    if (equipmentIds[item.category] == item.index
        && itemSlots[cat][index][1] == id)
      return;
    if (item.slot != id && item.slot != 3)
      return;
    equipmentIds[item.category] = item.index;
    for (int i = 0; i < itemSlotCounts[cat]; i++)
      if (itemSlots[cat][i][1] == id)
        itemSlots[cat][i][1] = -1;

    itemSlots[cat][index][1] = id;
  }

  /**
   * Empties equipment slot slot and clears this fighter's mark in the bag row named by the item's
   * category. The slot must not already hold -1, because that value is used as an item index.
   */
  public void unequip(byte slot) {
    ItemData item = ItemData.items[equipmentIds[slot]];
    for (int i = 0; i < itemSlotCounts[item.category]; i++)
      if (itemSlots[item.category][i][1] == id)
        itemSlots[item.category][i][1] = -1;

    equipmentIds[slot] = -1;
  }

  /**
   * When the bag is full, the summon is not added.
   */
  public static void addToBag(byte summonId) {
    if (bagCount >= bagItems.length) {
      return;
    } else {
      bagItems[bagCount++] = summonId;
      return;
    }
  }

  /**
   * Returns true only for a valid bag position whose summon some fighter carries.
   */
  public static boolean isBagSlotUsed(int index) {
    if (index >= bagCount) {
      return false;
    }
    if (Summon.party[bagItems[index]].ownerId != -1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Carries the summon at bag position index. carriedCount must be below 3 beforehand, and its
   * bonuses arrive only when sumSummonBonuses and recalcTotals run.
   */
  public void recruit(int index) {
    carriedIds[carriedCount] = bagItems[index];
    Summon.party[carriedIds[carriedCount]].ownerId = (byte) id; // 收录入伙
    carriedCount++;
  }

  /**
   * Stops carrying the summon at bag position index. Its carrier, searched only among
   * GameScene.teamMembers, loses the summon's bonuses, gets new totals and has the id shifted out
   * of carriedIds. The summon stays in the bag with ownerId -1.
   */
  public static void removeFromBag(int index) {
    if (index >= bagCount) {
      return;
    }
    for (int i = 0; i < GameScene.teamSize; i++) {
      Fighter fighter = GameScene.teamMembers[i];
      if (fighter == null
          || fighter.id != Summon.party[bagItems[index]].ownerId) {
        continue;
      }
      // Subtracts this summon's share before recalcTotals, so the new totals already leave it out.
      fighter.removeSummonBonuses(bagItems[index]);
      fighter.recalcTotals();
      for (int j = 0; j < fighter.carriedCount; j++) {
        if (fighter.carriedIds[j] != bagItems[index]) {
          continue;
        }
        for (int k = j; k < fighter.carriedCount - 1; k++) {
          fighter.carriedIds[k] = fighter.carriedIds[k + 1];
        }

        fighter.carriedCount--;
        break;
      }
    }

    Summon.party[bagItems[index]].ownerId = -1; // 不再由任何角色携带
  }

  /**
   * Lists the skill ids that carried summons give. Each summon gives summonId*6 + j for every
   * leading threshold j its level has reached, stopping at the first threshold it has not reached.
   * For example, summon 2 at level 15 with thresholds 1, 10 and 20 gives 12 and 13. Returns null
   * when nothing is carried, and an empty array when no threshold is met.
   */
  public byte[] collectSkills() {
    if (carriedCount <= 0) {
      return null;
    }
    // Enough room for 3 carried summons with 6 skills each.
    byte[] skills = new byte[18];
    byte skillIndex = 0;
    for (int i = 0; i < carriedCount; i++) {
      Summon summon = Summon.party[carriedIds[i]];
      for (int j = 0; j < Summon.levelThresholds[carriedIds[i]].length
          && summon.level >= Summon.levelThresholds[carriedIds[i]][j]; j++) {
        skills[skillIndex++] = (byte) (carriedIds[i] * 6 + j);
      }
    }

    byte[] temp = new byte[skillIndex];
    System.arraycopy(skills, 0, temp, 0, skillIndex);
    return temp;
  }

  /**
   * 使用道具提升属性
   */
  public static void applyStatBoost(int index, int itemIndex) {
    // Only item indexes 0 to 6 give a boost.
    if (itemIndex > 6) {
      return;
    }
    Summon summon = Summon.party[index];
    ItemData item = ItemData.items[itemIndex];
    // A summon at level 60 or higher gets nothing.
    if (summon.level >= 60) {
      return;
    }
    // Each index adds a different item field to the summon's mp, with no cap. Indexes 5 and 6 add
    // luck percent of mpCost, so luck 50 with mpCost 40 adds 20.
    switch (itemIndex) {
      default:
        break;

      case 0:
        summon.mp += item.kind;
        break;

      case 1:
        summon.mp += item.power;
        break;

      case 2:
        summon.mp += item.defense;
        break;

      case 3:
        summon.mp += item.agility;
        break;

      case 4:
        summon.mp += item.spirit;
        break;

      case 5:
      case 6:
        summon.mp += item.luck * summon.mpCost / 100;
        break;
    }
  }

  /**
   * 根据怪物剩余血量计算成功几率
   */
  public boolean rollCapture(Monster monster) {
    // A boss can never be captured.
    if (monster.isBoss) {
      return false;
    }
    int health = -1;
    // Health in tenths uses integer division. For example, hp 30 of maxHp 100 gives 3, which
    // exceeds 2 but not 6, so it falls in band 1: a 20% chance in row 0.
    for (int i = 0; i < healthThresholds.length; i++)
      if (monster.hp * 10 / monster.maxHp <= healthThresholds[i]) {
        health = i;
        break;
      }

    // Reached only when hp is high enough over maxHp to give more than 10 tenths; band 0 is then
    // used and a message is logged.
    if (health <= -1) {
      health = 0;
      System.err.println("大哥，血量出错误了");
    }
    // Purchase flag 8 makes every capture succeed.
    return GameUtil.random(100) < healthChances[monster.catchRate][health]
        || GameScene.hasPurchaseFlag(8);
  }

  /**
   * Only accumulates experience; callers check canLevelUp and then call levelUp.
   */
  public void addExp(int amount) {
    exp += amount;
  }

  public static void addCoins(int amount) {
    coins += amount;
  }

  /**
   * Spends nextExp, raises the level, grows base stats for the new level, recomputes totals and
   * refills hp and mp, then repeats while canLevelUp allows. It does not check before the first
   * step, so exp should already reach nextExp. Returns the final level.
   */
  public int levelUp() {
    exp -= nextExp;
    level++;
    nextExp = level * level * 5 + level * 5 + 10;
    growStats();
    recalcTotals();
    hp = maxHp;
    mp = maxMp;
    if (canLevelUp())
      levelUp();
    return level;
  }

  /**
   * 玩家升级提示消费
   */
  public boolean canLevelUp() {
    // Returns true once exp reaches nextExp, except at level 40 without purchase flag 32. There a
    // purchase dialog appears: accepting sets the flag and allows the level-up. Refusing pins exp
    // one below nextExp, so the dialog returns at the next check that reaches the threshold.
    if (exp >= nextExp) {
      System.out.println((new StringBuffer()).append("sdfs:").append(level)
          .toString());
      if (!GameScene.hasPurchaseFlag(32) && level == 40) {
        if (Dialog
            .sendSmsDialog(GameScene.game.getBufferGraphics(), Config.promptTexts[4][2],
                Config.itemTable[4][2][0], Config.itemTable[4][2][1],
                Config.itemTable[4][2][2])) {
          GameScene.setPurchaseFlag(32);
          Dialog.showMessage(GameScene.game.getBufferGraphics(), "购买成功", 16, 2);
          return true;
        }
        exp = nextExp - 1;
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same formula as levelUp; for example, level 1 needs 20.
   */
  public void updateNextExp() {
    nextExp = level * level * 5 + level * 5 + 10;
  }

  /**
   * Adds growth for the current level, so levelUp must raise the level first. Each gain is (growth
   * + fixed part + random part) * level / 100 in integer division, so small sums give nothing at
   * low levels: a sum of 30 at level 2 gives 60 / 100 = 0. Hit and dodge are set to 10 per level
   * rather than increased.
   */
  public void growStats() {
    baseAttack += (attackGrowth + 5 + GameUtil.random(15, 15)) * level / 100;
    baseDefense += (defenseGrowth + 5 + GameUtil.random(15, 15)) * level / 100;
    baseSpeed += (speedGrowth + GameUtil.random(15, 15)) * level / 100;
    baseMagic += (magicGrowth + GameUtil.random(15, 15)) * level / 100;
    baseHit = (short) (10 * level);
    baseDodge = (short) (10 * level);
  }

  /**
   * Applies growStats' gains for every level from 1 to level - 1 in one pass; totals are not
   * recomputed.
   */
  public void growStatsToLevel() {
    for (int i = 1; i < level; i++) {
      baseAttack += (attackGrowth + 5 + GameUtil.random(15, 15)) * i / 100;
      baseDefense += (defenseGrowth + 5 + GameUtil.random(15, 15)) * i / 100;
      baseSpeed += (speedGrowth + GameUtil.random(15, 15)) * i / 100;
      baseMagic += (magicGrowth + GameUtil.random(15, 15)) * i / 100;
    }

    baseHit = (short) (10 * level);
    baseDodge = (short) (10 * level);
  }

  /**
   * Rebuilds the summon layer. For each carried summon, the elementMatchups entry for this
   * fighter's id and that summon is multiplied by the summon's level, so an entry of 2 with summon
   * level 10 adds 20. Null entries in Summon.party are skipped.
   */
  public void sumSummonBonuses() {
    summonAttack = 0;
    summonDefense = 0;
    summonSpeed = 0;
    summonMagic = 0;
    summonHit = 0;
    summonDodge = 0;
    for (int i = 0; i < carriedCount; i++)
      if (Summon.party[carriedIds[i]] != null) {
        summonAttack += Summon.elementMatchups[id][carriedIds[i]][0]
            * Summon.party[carriedIds[i]].level;
        summonDefense += Summon.elementMatchups[id][carriedIds[i]][1]
            * Summon.party[carriedIds[i]].level;
        summonSpeed += Summon.elementMatchups[id][carriedIds[i]][2]
            * Summon.party[carriedIds[i]].level;
        summonMagic += Summon.elementMatchups[id][carriedIds[i]][3]
            * Summon.party[carriedIds[i]].level;
      }

  }

  /**
   * The summon must still have the level it had when the bonus was added, or the totals drift.
   */
  public void removeSummonBonuses(byte summonId) {
    // Undoes exactly one summon's share as sumSummonBonuses adds it; recalcTotals must follow
    // before the totals change.
    summonAttack -= Summon.elementMatchups[id][summonId][0]
        * Summon.party[summonId].level;
    summonDefense -= Summon.elementMatchups[id][summonId][1]
        * Summon.party[summonId].level;
    summonSpeed -= Summon.elementMatchups[id][summonId][2]
        * Summon.party[summonId].level;
    summonMagic -= Summon.elementMatchups[id][summonId][3]
        * Summon.party[summonId].level;
  }

  /**
   * Rebuilds the equipment layer and the effect sums from zero by adding the fields of every worn
   * item, skipping -1 slots.
   */
  public void sumEquipBonuses() {
    equipAttack = 0;
    equipDefense = 0;
    equipSpeed = 0;
    equipMagic = 0;
    equipHit = 0;
    equipDodge = 0;
    bonusAttack = 0;
    bonusSpeed = 0;
    effectOne = 0;
    effectTwo = 0;
    effectFour = 0;
    effectSix = 0;
    effectFive = 0;
    effectThree = 0;
    effectSeven = 0;
    effectEight = 0;
    for (int i = 0; i < equipmentIds.length; i++)
      if (equipmentIds[i] != -1) {
        equipAttack += ItemData.items[equipmentIds[i]].attackBonus;
        equipDefense += ItemData.items[equipmentIds[i]].defenseBonus;
        equipSpeed += ItemData.items[equipmentIds[i]].speedBonus;
        equipMagic += ItemData.items[equipmentIds[i]].magicBonus;
        equipHit += ItemData.items[equipmentIds[i]].hitBonus;
        equipDodge += ItemData.items[equipmentIds[i]].dodgeBonus;
        bonusAttack += ItemData.items[equipmentIds[i]].useRange;
        bonusSpeed += ItemData.items[equipmentIds[i]].useValue;
        effectOne += ItemData.items[equipmentIds[i]].effectOne;
        effectTwo += ItemData.items[equipmentIds[i]].effectTwo;
        effectFour += ItemData.items[equipmentIds[i]].effectFour;
        effectSix += ItemData.items[equipmentIds[i]].effectSix;
        effectFive += ItemData.items[equipmentIds[i]].effectFive;
        effectThree += ItemData.items[equipmentIds[i]].effectThree;
        effectSeven += ItemData.items[equipmentIds[i]].effectSeven;
        effectEight += ItemData.items[equipmentIds[i]].effectEight;
      }

  }

  /**
   * Combines the base, summon and equipment layers into totals, derives maxHp, maxMp and the four
   * ratings, and clamps each to at least 1. Derived values use the totals before clamping. For
   * example, hpBase 100, speed 30 and level 4 give maxHp 100 + 30 + 20 plus the level scale. hp
   * and mp are only lowered to the new maxima, never raised.
   */
  public void recalcTotals() {
    attack = (short) (baseAttack + summonAttack + equipAttack);
    defense = (short) (baseDefense + summonDefense + equipDefense);
    speed = (short) (baseSpeed + summonSpeed + equipSpeed);
    magicAttack = (short) (baseMagic + summonMagic + equipMagic);
    hit = (short) (baseHit + summonHit + equipHit);
    dodge = (short) (baseDodge + summonDodge + equipDodge);
    int lvlBonus = GameUtil.levelScale(level, 1);
    maxHp = (short) (hpBase + speed + lvlBonus + 5 * level);
    maxMp = (short) (mpBase + magicAttack + lvlBonus + 5 * level);
    hp = (short) Math.min(hp, maxHp);
    mp = (short) Math.min(mp, maxMp);
    attackRating = (short) (attackRatingOffset + (attack + lvlBonus + 5 * level));
    defenseRating = (short) (defenseRatingOffset + (defense + lvlBonus + 5
        * level));
    speedRating = (short) (speedRatingOffset + speed + lvlBonus);
    magicRating = (short) (magicRatingOffset + magicAttack + lvlBonus);
    // Worn items' useRange and useValue sums raise these ratings after the base formula.
    attackRating += bonusAttack;
    speedRating += bonusSpeed;
    attack = (short) Math.max(attack, 1);
    defense = (short) Math.max(defense, 1);
    speed = (short) Math.max(speed, 1);
    magicAttack = (short) Math.max(magicAttack, 1);
    hit = (short) Math.max(hit, 1);
    dodge = (short) Math.max(dodge, 1);
    maxHp = (short) Math.max(maxHp, 1);
    maxMp = (short) Math.max(maxMp, 1);

    attackRating = (short) Math.max(attackRating, 1);
    defenseRating = (short) Math.max(defenseRating, 1);
    speedRating = (short) Math.max(speedRating, 1);
    magicRating = (short) Math.max(magicRating, 1);
  }

  /**
   * Works like recalcTotals, but maxHp, maxMp, attackRating and defenseRating come from the
   * arguments, as readState supplies saved values. Only speedRating and magicRating are derived
   * again, and bonusAttack is not added.
   */
  public void setStats(int newMaxHp, int newMaxMp, int newAttackRating, int newDefenseRating) {
    attack = (short) (baseAttack + summonAttack + equipAttack);
    defense = (short) (baseDefense + summonDefense + equipDefense);
    speed = (short) (baseSpeed + summonSpeed + equipSpeed);
    magicAttack = (short) (baseMagic + summonMagic + equipMagic);
    hit = (short) (baseHit + summonHit + equipHit);
    dodge = (short) (baseDodge + summonDodge + equipDodge);

    int lvlBonus = GameUtil.levelScale(level, 1);
    maxHp = (short) newMaxHp;
    maxMp = (short) newMaxMp;
    hp = (short) Math.min(hp, newMaxHp);
    mp = (short) Math.min(mp, newMaxMp);

    attackRating = (short) newAttackRating;
    defenseRating = (short) newDefenseRating;
    speedRating = (short) (speedRatingOffset + speed + lvlBonus);
    magicRating = (short) (magicRatingOffset + magicAttack + lvlBonus);
    speedRating += bonusSpeed;

    attack = (short) Math.max(attack, 1);
    defense = (short) Math.max(defense, 1);
    speed = (short) Math.max(speed, 1);
    magicAttack = (short) Math.max(magicAttack, 1);
    hit = (short) Math.max(hit, 1);
    dodge = (short) Math.max(dodge, 1);
    short clampedMaxHp = (short) Math.max(newMaxHp, 1);
    short clampedMaxMp = (short) Math.max(newMaxMp, 1);
    short clampedAttackRating = (short) Math.max(newAttackRating, 1);
    short clampedDefenseRating = (short) Math.max(newDefenseRating, 1);
    speedRating = (short) Math.max(speedRating, 1);
    magicRating = (short) Math.max(magicRating, 1);
  }
}
