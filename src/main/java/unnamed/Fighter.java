package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Fighter extends Creature {
  public static Fighter[] fighters;

  public short baseAttack;

  public short itemAttack;

  public short skillAttack;

  public short baseHit;

  public short itemHit;

  public short skillHit;

  public short baseDefense;

  public short itemDefense;

  public short skillDefense;

  public short baseMagic;

  public short itemMagic;

  public short skillMagic;

  public short baseSpeed;

  public short itemSpeed;

  public short skillSpeed;

  public short baseDodge;

  public short itemDodge;

  public short skillDodge;

  public short bonusAttack;

  public short bonusSpeed;

  // loaded from /dat0 by readTemplate
  public byte race;

  public short hit, dodge; // totals base + summon + equipment

  public short attackRating, speedRating, defenseRating, magicRating;

  public short attackGrowth, defenseGrowth, speedGrowth, magicGrowth, hitGrowth, dodgeGrowth;

  public short hpBase, mpBase;

  public short attackRatingOffset, speedRatingOffset, defenseRatingOffset, magicRatingOffset;

  // sums of the equipped items' effect bytes
  public short effectOne, effectTwo, effectThree, effectFour, effectFive, effectSix, effectSeven,
      effectEight;

  public boolean isPlayer = true;

  public int nextExp = 0;

  public byte rage;

  public byte star;

  public static short[][][] itemSlots = new short[7][50][2]; // 道具背包

  public static byte[] itemSlotCounts = new byte[7];

  public short[] equipmentIds = new short[5];

  public static int coins;

  public static byte bagCount = 0;

  public static byte[] bagItems = new byte[9];

  public byte[] carriedIds = new byte[3];

  public int carriedCount = 0;

  // 剩余血量(十分制)分段
  public static final byte[] healthThresholds = new byte[] { 2, 6, 10 };

  public static final byte[][] healthChances = new byte[][] { { 50, 20, 5 } };

  /**
   * Reads one fighter template from the stream. The field order must match the data file exactly:
   * the leading byte and the second string are read only to skip them. The current stats and the
   * base stats start out equal.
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
    // Experience needed for the next level. Level 3 gives 9*5 + 3*5 + 10 = 70.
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
   * Gives this fighter fresh arrays so it no longer shares old ones, and resets the carried count.
   * An equipment entry of -1 means that slot is empty.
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
   * Reads every fighter template from the resource. The array is sized only on the first call;
   * later calls reuse the existing Fighter objects and overwrite them. Any exception is printed
   * and swallowed, which can leave the table partly loaded.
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

  public static void resetItemTables() {
    coins = 0;
    if (itemSlots != null) {
      for (int c1 = 0; c1 < itemSlots.length; c1++)
        if (itemSlots[c1] != null) {
          for (int c2 = 0; c2 < itemSlots.length; c2++)
            itemSlots[c1][c2] = null;

          itemSlots[c1] = null;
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
    for (int c1 = 0; c1 < equipmentIds.length; c1++)
      stream.writeShort(equipmentIds[c1]);

    stream.writeByte(carriedCount);
    for (int c1 = 0; c1 < carriedCount; c1++)
      stream.writeByte(carriedIds[c1]);

    stream.writeShort(baseAttack); // base_attack;
    stream.writeShort(baseDefense); // base_defense;
    stream.writeShort(baseSpeed); // base_speed;
    stream.writeShort(baseMagic); // base_magic;
    stream.writeShort(baseHit); // base_hit;
    stream.writeShort(baseDodge); // base_dodge;
    stream.writeShort(maxHp); // max_hp;
    stream.writeShort(maxMp); // max_mp;
    stream.writeShort(attackRating); // attack_rating
    stream.writeShort(defenseRating); // defense_rating
  }

  /**
   * Mirrors writeState field by field. The equipment and carried lists are restored first, so both
   * bonus sums can be rebuilt from them. The saved max hp, max mp and two ratings are then applied
   * as they are, not recomputed.
   */
  public void readState(DataInputStream stream) throws IOException {
    hp = stream.readShort();
    mp = stream.readShort();
    rage = stream.readByte();
    level = stream.readByte();
    exp = stream.readInt();
    nextExp = stream.readInt();
    star = stream.readByte();
    for (int c1 = 0; c1 < equipmentIds.length; c1++)
      equipmentIds[c1] = stream.readShort();

    carriedCount = stream.readByte();
    for (int c1 = 0; c1 < carriedCount; c1++) {
      carriedIds[c1] = stream.readByte();
    }

    sumEquipBonuses();
    sumSummonBonuses();
    baseAttack = stream.readShort(); // base_attack;
    baseDefense = stream.readShort(); // base_defense;
    baseSpeed = stream.readShort(); // base_speed;
    baseMagic = stream.readShort(); // base_magic;
    baseHit = stream.readShort(); // base_hit;
    baseDodge = stream.readShort(); // base_dodge;
    maxHp = stream.readShort(); // max_hp;
    maxMp = stream.readShort(); // max_mp;
    attackRating = stream.readShort();
    defenseRating = stream.readShort();
    setStats(maxHp, maxMp, attackRating, defenseRating);
  }

  public void release() {
    super.release();
    equipmentIds = null;
    carriedIds = null;
  }

  /**
   * Categories 5 and 6 stack by item index, up to 999 per slot. Every other category gets one slot
   * per item, and the second value of that slot records which fighter has it equipped. Each
   * category holds at most 50 slots; an add beyond that is dropped.
   */
  public static void addItem(byte cat, short index, short count) {
    if (cat == 5 || cat == 6) {
      for (int c1 = 0; c1 < itemSlotCounts[cat]; c1++)
        if (index == itemSlots[cat][c1][0]) {
          itemSlots[cat][c1][1] += count;
          // Whatever goes past 999 moves to a new slot. For example, 990 + 20 leaves 999 here and
          // puts 11 in a new slot. If all 50 slots are in use, the excess is lost.
          int i = itemSlots[cat][c1][1] - 999;
          itemSlots[cat][c1][1] = (short) Math.min(itemSlots[cat][c1][1], 999);
          if (i > 0 && itemSlotCounts[cat] < 50) {
            itemSlots[cat][itemSlotCounts[cat]][0] = index;
            itemSlots[cat][itemSlotCounts[cat]][1] = (short) i;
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
   * Looks the item up by its item index, not by slot position. For stackable categories, the slot
   * is removed only when its count reaches 0 or below, and later slots shift down one place so the
   * list stays packed.
   */
  public static void removeItem(byte cat, byte index, byte count) {
    if (cat == 5 || cat == 6) {
      for (int c1 = 0; c1 < itemSlotCounts[cat]; c1++)
        if (index == itemSlots[cat][c1][0]) {
          itemSlots[cat][c1][1] -= count;
          if (itemSlots[cat][c1][1] <= 0) {
            for (int c2 = c1; c2 < itemSlotCounts[cat] - 1; c2++) {
              itemSlots[cat][c2][0] = itemSlots[cat][c2 + 1][0];
              itemSlots[cat][c2][1] = itemSlots[cat][c2 + 1][1];
            }

            itemSlotCounts[cat]--;
          }
          return;
        }
    } else {
      for (int c1 = 0; c1 < itemSlotCounts[cat]; c1++)
        if (index == itemSlots[cat][c1][0]) {
          for (int c2 = c1; c2 < itemSlotCounts[cat] - 1; c2++) {
            itemSlots[cat][c2][0] = itemSlots[cat][c2 + 1][0];
            itemSlots[cat][c2][1] = itemSlots[cat][c2 + 1][1];
          }

          itemSlotCounts[cat]--;
          return;
        }
    }
  }

  /**
   * Same as removeItem, but index here is a slot position within the category.
   */
  public static void removeItemAt(byte cat, short index, byte count) {
    if (cat == 5 || cat == 6) {
      itemSlots[cat][index][1] -= count;
      if (itemSlots[cat][index][1] <= 0) {
        for (int c1 = index; c1 < itemSlotCounts[cat] - 1; c1++) {
          itemSlots[cat][c1][0] = itemSlots[cat][c1 + 1][0];
          itemSlots[cat][c1][1] = itemSlots[cat][c1 + 1][1];
        }

        itemSlotCounts[cat]--;
      }
    } else {
      for (int c1 = index; c1 < itemSlotCounts[cat] - 1; c1++) {
        itemSlots[cat][c1][0] = itemSlots[cat][c1 + 1][0];
        itemSlots[cat][c1][1] = itemSlots[cat][c1 + 1][1];
      }

      itemSlotCounts[cat]--;
    }
  }

  /**
   * Uses the stackable item at bag position index in category 5 on the given targets. Only items
   * whose own category is 5 have any effect.
   */
  public static void useItem(byte index, Creature[] targets, byte target) {
    ItemData item = ItemData.items[itemSlots[5][index][0]]; // 取出item数据
    switch (item.category) {
      default:
        break;

      case 5:
        for (int c1 = 0; c1 < targets.length; c1++) {
          // A levelReq of 2 or 3 applies the item to every non-null target. Any other value
          // applies it only to targets[target].
          if (item.levelReq != 2 && item.levelReq != 3 && c1 != target
              || targets[c1] == null) {
            continue;
          }
          if (targets[c1].status == 256 && item.usable) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.statusOne != 0) {
            targets[c1].hp += item.statusOne;
            targets[c1].hp = (short) Math.min(targets[c1].hp,
                targets[c1].maxHp);
          }
          if (item.statusTwo != 0) {
            // Percentage heal. With maxHp 200 and statusTwo 25, hp goes up by 50, and the result
            // is capped at maxHp.
            targets[c1].hp += targets[c1].maxHp * item.statusTwo / 100;
            targets[c1].hp = (short) Math.min(targets[c1].hp,
                targets[c1].maxHp);
          }
          if (item.statusThree != 0) {
            targets[c1].mp += item.statusThree;
            targets[c1].mp = (short) Math.min(targets[c1].mp,
                targets[c1].maxMp);
          }
          if (item.statusFour != 0) {
            targets[c1].mp += targets[c1].maxMp * item.statusFour / 100;
            targets[c1].mp = (short) Math.min(targets[c1].mp,
                targets[c1].maxMp);
          }
          if (item.stackable && targets[c1].status == 2) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.equippable && targets[c1].status == 8) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.sellable && targets[c1].status == 4) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.droppable && targets[c1].status == 16) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.tradable && targets[c1].status == 32) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.rare && targets[c1].status == 64) {
            targets[c1].setStatus(1, 32767);
          }
          if (item.hidden && targets[c1].status == 128) {
            targets[c1].setStatus(1, 32767);
          }
          // Affection is a byte. If the addition wraps it negative, it is treated as having passed
          // the cap and set to 100; otherwise it is capped at 100.
          if (item.iconIndex != 0) {
            ((Fighter) targets[c1]).rage += item.iconIndex;
            if (((Fighter) targets[c1]).rage < 0) {
              ((Fighter) targets[c1]).rage = 100;
            }
            ((Fighter) targets[c1]).rage = (byte) Math.min(
                ((Fighter) targets[c1]).rage, 100);
          }
        }

        break;
    }
  }

  /**
   * A non-stackable slot stores the id of the fighter that has it equipped, or -1. Equipping
   * clears this fighter's mark from every other slot in the category, so only one slot per
   * category is marked for it. item.slot must equal this fighter's id, or be 3 for any fighter.
   */
  public void equipItem(byte cat, byte index) {
    ItemData item = ItemData.items[itemSlots[cat][index][0]];
    if (equipmentIds[item.category] == item.index
        && itemSlots[cat][index][1] == id)
      return;
    if (item.slot != id && item.slot != 3)
      return;
    equipmentIds[item.category] = item.index;
    for (int c1 = 0; c1 < itemSlotCounts[cat]; c1++)
      if (itemSlots[cat][c1][1] == id)
        itemSlots[cat][c1][1] = -1;

    itemSlots[cat][index][1] = id;
  }

  /**
   * Clears this fighter's equipped mark in the item's category and empties the equipment slot.
   * equipmentIds[slot] must not be -1 when this is called.
   */
  public void unequip(byte slot) {
    ItemData item = ItemData.items[equipmentIds[slot]];
    for (int c1 = 0; c1 < itemSlotCounts[item.category]; c1++)
      if (itemSlots[item.category][c1][1] == id)
        itemSlots[item.category][c1][1] = -1;

    equipmentIds[slot] = -1;
  }

  /**
   * The bag holds at most 9 entries; adding to a full bag does nothing.
   */
  public static void addToBag(byte i) {
    if (bagCount >= bagItems.length) {
      return;
    } else {
      bagItems[bagCount++] = i;
      return;
    }
  }

  /**
   * A bag entry is in use when its summon's skillIndex holds a fighter id. A value of -1 means no
   * fighter carries it.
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
   * Does no bounds check: the caller must make sure carriedCount is below 3 and that the bag entry
   * is free.
   */
  public void recruit(int index) {
    carriedIds[carriedCount] = bagItems[index];
    Summon.party[carriedIds[carriedCount]].ownerId = (byte) id; // 收录入伙
    carriedCount++;
  }

  /**
   * Takes the summon's stat bonus away from the fighter carrying it and removes the summon from
   * that fighter's carried list, shifting later entries down. The bag entry itself stays in place.
   */
  public static void removeFromBag(int index) {
    if (index >= bagCount) {
      return;
    }
    for (int c1 = 0; c1 < GameScene.teamSize; c1++) {
      Fighter fighter = GameScene.teamMembers[c1];
      if (fighter == null
          || fighter.id != Summon.party[bagItems[index]].ownerId) {
        continue;
      }
      fighter.removeItemBonuses(bagItems[index]);
      fighter.recalcTotals();
      for (int c2 = 0; c2 < fighter.carriedCount; c2++) {
        if (fighter.carriedIds[c2] != bagItems[index]) {
          continue;
        }
        for (int c3 = c2; c3 < fighter.carriedCount - 1; c3++) {
          fighter.carriedIds[c3] = fighter.carriedIds[c3 + 1];
        }

        fighter.carriedCount--;
        break;
      }
    }

    Summon.party[bagItems[index]].ownerId = -1; // 不再由任何角色携带
  }

  /**
   * Returns null when nothing is carried. Skill id = carried summon id * 6 + threshold position,
   * so summon 2 at position 1 gives 13. Thresholds are scanned in order, and the scan stops at the
   * first level not yet reached. The buffer of 18 covers 3 carried summons times 6 skills.
   */
  public byte[] collectSkills() {
    if (carriedCount <= 0) {
      return null;
    }
    byte[] skills = new byte[18];
    byte skillIndex = 0;
    for (int c1 = 0; c1 < carriedCount; c1++) {
      Summon summon = Summon.party[carriedIds[c1]];
      for (int c2 = 0; c2 < Summon.levelThresholds[carriedIds[c1]].length
          && summon.level >= Summon.levelThresholds[carriedIds[c1]][c2]; c2++) {
        skills[skillIndex++] = (byte) (carriedIds[c1] * 6 + c2);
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
    // Only item indices 0 to 6 boost anything, and summons at level 60 or above get no boost.
    if (itemIndex > 6) {
      return;
    }
    Summon summon = Summon.party[index];
    ItemData armor = ItemData.items[itemIndex];
    if (summon.level >= 60) {
      return;
    }
    switch (itemIndex) {
      default:
        break;

      case 0:
        summon.mp += armor.kind;
        break;

      case 1:
        summon.mp += armor.power;
        break;

      case 2:
        summon.mp += armor.defense;
        break;

      case 3:
        summon.mp += armor.agility;
        break;

      case 4:
        summon.mp += armor.spirit;
        break;

      case 5:
      case 6:
        // Items 5 and 6 add a percentage of mpCost. With luck 20 and mpCost 150, that adds 30.
        summon.mp += armor.luck * summon.mpCost / 100;
        break;
    }
  }

  /**
   * 根据怪物剩余血量计算成功几率
   */
  public boolean rollCapture(Monster monster) {
    // Remaining hp is taken in tenths: hp 30 of 100 gives 3, which falls under threshold 6 and so
    // selects chance 20. A ratio above 10 matches no band and falls back to the first band.
    // catchRate picks the row of healthChances. Purchase flag 8 makes the result always true.
    if (monster.isBoss) {
      return false;
    }
    int health = -1;
    for (int c1 = 0; c1 < healthThresholds.length; c1++)
      if (monster.hp * 10 / monster.maxHp <= healthThresholds[c1]) {
        health = c1;
        break;
      }

    if (health <= -1) {
      health = 0;
      System.err.println("大哥，血量出错误了");
    }
    return GameUtil.random(100) < healthChances[monster.catchRate][health]
        || GameScene.hasPurchaseFlag(8);
  }

  public void addExp(int amount) {
    exp += amount;
  }

  public static void addCoins(int amount) {
    coins += amount;
  }

  /**
   * Spends nextExp, grows stats and refills hp and mp. It then recurses while canLevelUp allows,
   * so one large gain can raise several levels.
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
    if (exp >= nextExp) {
      System.out.println((new StringBuffer()).append("sdfs:").append(level)
          .toString());
      // At level 40, without purchase flag 32, going further needs a confirmed purchase. If the
      // purchase is declined, exp is held one point short of nextExp so the level does not rise.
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

  public void updateNextExp() {
    nextExp = level * level * 5 + level * 5 + 10;
  }

  /**
   * Growth is scaled by the new level and divided by 100 with integer division, so small results
   * add 0. Hit and dodge are reset to 10 per level rather than accumulated.
   */
  public void growStats() {
    baseAttack += (1 * attackGrowth + 5 + GameUtil.random(15, 15)) * level / 100;
    baseDefense += (1 * defenseGrowth + 5 + GameUtil.random(15, 15)) * level / 100;
    baseSpeed += (1 * speedGrowth + GameUtil.random(15, 15)) * level / 100;
    baseMagic += (1 * magicGrowth + GameUtil.random(15, 15)) * level / 100;
    int hitProbGr = 10;
    int dodgeProbGr = 10;
    baseHit = (short) (hitProbGr * level);
    baseDodge = (short) (dodgeProbGr * level);
  }

  /**
   * Replays the per-level growth for levels 1 to level - 1 on top of the template base stats.
   */
  public void growStatsToLevel() {
    for (int c1 = 1; c1 < level; c1++) {
      baseAttack += (1 * attackGrowth + 5 + GameUtil.random(15, 15)) * c1 / 100;
      baseDefense += (1 * defenseGrowth + 5 + GameUtil.random(15, 15)) * c1 / 100;
      baseSpeed += (1 * speedGrowth + GameUtil.random(15, 15)) * c1 / 100;
      baseMagic += (1 * magicGrowth + GameUtil.random(15, 15)) * c1 / 100;
    }

    int hitProbGr = 10;
    int dodgeProbGr = 10;
    baseHit = (short) (hitProbGr * level);
    baseDodge = (short) (dodgeProbGr * level);
  }

  /**
   * Summon bonus = matchup factor times the carried summon's level, summed over all carried
   * summons.
   */
  public void sumSummonBonuses() {
    itemAttack = 0;
    itemDefense = 0;
    itemSpeed = 0;
    itemMagic = 0;
    itemHit = 0;
    itemDodge = 0;
    for (int c1 = 0; c1 < carriedCount; c1++)
      if (Summon.party[carriedIds[c1]] != null) {
        itemAttack += Summon.elementMatchups[id][carriedIds[c1]][0]
            * Summon.party[carriedIds[c1]].level;
        itemDefense += Summon.elementMatchups[id][carriedIds[c1]][1]
            * Summon.party[carriedIds[c1]].level;
        itemSpeed += Summon.elementMatchups[id][carriedIds[c1]][2]
            * Summon.party[carriedIds[c1]].level;
        itemMagic += Summon.elementMatchups[id][carriedIds[c1]][3]
            * Summon.party[carriedIds[c1]].level;
      }

  }

  /**
   * index is a summon id. It must use the same level as when the bonus was added, or the totals
   * drift.
   */
  public void removeItemBonuses(byte index) {
    itemAttack -= Summon.elementMatchups[id][index][0]
        * Summon.party[index].level;
    itemDefense -= Summon.elementMatchups[id][index][1]
        * Summon.party[index].level;
    itemSpeed -= Summon.elementMatchups[id][index][2]
        * Summon.party[index].level;
    itemMagic -= Summon.elementMatchups[id][index][3]
        * Summon.party[index].level;
  }

  /**
   * Adds up the bonuses of every equipped item. Slots holding -1 are skipped.
   */
  public void sumEquipBonuses() {
    skillAttack = 0;
    skillDefense = 0;
    skillSpeed = 0;
    skillMagic = 0;
    skillHit = 0;
    skillDodge = 0;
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
    for (int c1 = 0; c1 < equipmentIds.length; c1++)
      if (equipmentIds[c1] != -1) {
        skillAttack += ItemData.items[equipmentIds[c1]].attackBonus;
        skillDefense += ItemData.items[equipmentIds[c1]].defenseBonus;
        skillSpeed += ItemData.items[equipmentIds[c1]].speedBonus;
        skillMagic += ItemData.items[equipmentIds[c1]].magicBonus;
        skillHit += ItemData.items[equipmentIds[c1]].hitBonus;
        skillDodge += ItemData.items[equipmentIds[c1]].dodgeBonus;
        bonusAttack += ItemData.items[equipmentIds[c1]].useRange;
        bonusSpeed += ItemData.items[equipmentIds[c1]].useValue;
        effectOne += ItemData.items[equipmentIds[c1]].effectOne;
        effectTwo += ItemData.items[equipmentIds[c1]].effectTwo;
        effectFour += ItemData.items[equipmentIds[c1]].effectFour;
        effectSix += ItemData.items[equipmentIds[c1]].effectSix;
        effectFive += ItemData.items[equipmentIds[c1]].effectFive;
        effectThree += ItemData.items[equipmentIds[c1]].effectThree;
        effectSeven += ItemData.items[equipmentIds[c1]].effectSeven;
        effectEight += ItemData.items[equipmentIds[c1]].effectEight;
      }

  }

  /**
   * Totals are base + summon + equipment values. Max hp and mp are rebuilt, current hp and mp are
   * clamped to the new maximums, and every stat is floored at 1.
   */
  public void recalcTotals() {
    attack = (short) (baseAttack + itemAttack + skillAttack);
    defense = (short) (baseDefense + itemDefense + skillDefense);
    speed = (short) (baseSpeed + itemSpeed + skillSpeed);
    magicAttack = (short) (baseMagic + itemMagic + skillMagic);
    hit = (short) (baseHit + itemHit + skillHit);
    dodge = (short) (baseDodge + itemDodge + skillDodge);
    int lvlBonus = GameUtil.levelScale(level, 1);
    maxHp = (short) (hpBase + speed + lvlBonus + 5 * level);
    maxMp = (short) (mpBase + magicAttack + lvlBonus + 5 * level);
    hp = (short) Math.min(hp, maxHp);
    mp = (short) Math.min(mp, maxMp);
    attackRating = (short) (attackRatingOffset + (attack + lvlBonus + 5 * level)
        * 1);
    defenseRating = (short) (defenseRatingOffset + (defense + lvlBonus + 5
        * level)
        * 1);
    speedRating = (short) (speedRatingOffset + speed + lvlBonus);
    magicRating = (short) (magicRatingOffset + magicAttack + lvlBonus);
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
   * Like recalcTotals, but max hp, max mp and the attack and defense ratings come in from the
   * caller instead of being derived.
   */
  public void setStats(int maxHp_, int maxMp_, int rating1, int rating2) {
    attack = (short) (baseAttack + itemAttack + skillAttack);
    defense = (short) (baseDefense + itemDefense + skillDefense);
    speed = (short) (baseSpeed + itemSpeed + skillSpeed);
    magicAttack = (short) (baseMagic + itemMagic + skillMagic);
    hit = (short) (baseHit + itemHit + skillHit);
    dodge = (short) (baseDodge + itemDodge + skillDodge);

    int lvlBonus = GameUtil.levelScale(level, 1);
    maxHp = (short) maxHp_;
    maxMp = (short) maxMp_;
    hp = (short) Math.min(hp, maxHp_);
    mp = (short) Math.min(mp, maxMp_);

    attackRating = (short) rating1;
    defenseRating = (short) rating2;
    speedRating = (short) (speedRatingOffset + speed + lvlBonus);
    magicRating = (short) (magicRatingOffset + magicAttack + lvlBonus);
    speedRating += bonusSpeed;

    attack = (short) Math.max(attack, 1);
    defense = (short) Math.max(defense, 1);
    speed = (short) Math.max(speed, 1);
    magicAttack = (short) Math.max(magicAttack, 1);
    hit = (short) Math.max(hit, 1);
    dodge = (short) Math.max(dodge, 1);
    short clampedMaxHp = (short) Math.max(maxHp_, 1);
    short clampedMaxMp = (short) Math.max(maxMp_, 1);
    short clampedRating1 = (short) Math.max(rating1, 1);
    short clampedRating2 = (short) Math.max(rating2, 1);
    speedRating = (short) Math.max(speedRating, 1);
    magicRating = (short) Math.max(magicRating, 1);
  }
}
