/*
 * Loads the monster table from the classpath resource /dat1 into the static monsters array.
 * loadAll reads a short count, then calls read once per record on the shared stream, setting index
 * to each record's position. copy makes a separate Monster from a table entry. applyLevel then
 * recomputes that copy's stats for a given level from its base values, without changing the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Creature
{
	public boolean isBoss; // boss flag (the last boolean of the record); a boss keeps its stored expTotal
	public short flags;
	public byte typeTwo;
	public byte rarity;
	public int expTotal;
	public int catchRate;
	public int expBase;
	public static Monster[] monsters;
	public String imageName; // battle animation name
	public byte rank;
	public short index; // position in the table
	public short baseHp, baseSpeed, baseMagic, baseMp, baseMaxMp; // level-1 values applyLevel scales
	public byte firstSkill, secondSkill, thirdSkill; // skill ids the enemy can cast, 0 = none
	public int goldDrop; // base gold reward
	// carried by copy() only
	public short elementOne, elementTwo, grade, dropRate, attackSpeed, resistance, actionCount, weakness,
			shieldValue, hitRate, bonus, tier, cap, sprite, spriteX, spriteY;

	public Monster()
	{
	}

	public void update()
	{
		super.updateFrame();
	}

	public static void loadAll()
	{
		try
		{
			String resource = "/dat1";
			DataInputStream in = new DataInputStream(resource.getClass().getResourceAsStream(resource));
			// Failures, including a missing resource, are caught and printed. The array is
			// assigned before the loop, so a failure part way leaves later entries null.
			short count = in.readShort();

			monsters = new Monster[count];

			for (int i = 0; i < count; i++)
			{
				monsters[i] = new Monster();
				monsters[i].read(in);
				monsters[i].index = (short) i;
			}
			in.close();
			in = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void read(DataInputStream in) throws IOException
	{
		// The first byte of each record is read and dropped. The reads below follow the file
		// layout, so changing their order misaligns every later record.
		in.readByte();
		name = in.readUTF();
		imageName = in.readUTF();
		level = in.readByte();
		rank = in.readByte();

		// Current hp and maxHp both start from one stored value, while mp and maxMp are stored
		// separately.
		hp = maxHp = in.readShort();
		attack = in.readShort();
		defense = in.readShort();
		speed = in.readShort();
		magicAttack = in.readShort();
		mp = in.readShort();
		maxMp = in.readShort();

		baseHp = in.readShort();
		baseAttack = in.readShort();
		baseDefense = in.readShort();
		baseSpeed = in.readShort();
		baseMagic = in.readShort();
		baseMp = in.readShort();
		baseMaxMp = in.readShort();
		expBase = in.readInt();
		expTotal = in.readInt();

		flags = in.readShort();
		type = in.readByte(); // element 0..4
		typeTwo = in.readByte();
		rarity = in.readByte();

		this.isBoss = in.readBoolean();
		// When isBoss is false the stored expTotal is replaced; level 10 gives (400 + 40 + 10) /
		// 5 = 90.
		if (!isBoss)
		{
			// derive the experience value from the level
			expTotal = (level * level * 4 + level * 4 + 10) / 5;
		}
		firstSkill = in.readByte();
		secondSkill = in.readByte();
		thirdSkill = in.readByte();
		goldDrop = in.readInt();
	}

	/**
	 * Only the fields assigned below carry over, and any other field keeps a new Monster's
	 * default. Primitive fields are copied by value, so changing the copy's stats, for example
	 * through applyLevel, leaves the source entry unchanged.
	 */
	public static Monster copy(Monster src)
	{
		Monster res = new Monster();

		res.elementOne = src.elementOne;
		res.elementTwo = src.elementTwo;
		res.mp = src.mp;
		res.baseMp = src.baseMp;
		res.grade = src.grade;
		res.imageName = src.imageName;
		res.critRate = src.critRate;
		res.speed = src.speed;
		res.baseSpeed = src.baseSpeed;
		res.attack = src.attack;
		res.baseAttack = src.baseAttack;
		res.rank = src.rank;
		res.dropRate = src.dropRate;
		res.magicAttack = src.magicAttack;
		res.baseMagic = src.baseMagic;
		res.defense = src.defense;
		res.baseDefense = src.baseDefense;
		res.attackSpeed = src.attackSpeed;
		res.resistance = src.resistance;
		res.expTotal = src.expTotal;
		res.hp = src.hp;
		res.maxHp = src.maxHp;
		res.baseHp = src.baseHp;
		res.index = src.index;
		res.actionCount = src.actionCount;
		res.weakness = src.weakness;
		res.level = src.level;
		res.maxMp = src.maxMp;
		res.baseMaxMp = src.baseMaxMp;
		res.expBase = src.expBase;
		res.shieldValue = src.shieldValue;
		res.hitRate = src.hitRate;
		res.portrait = src.portrait;
		res.name = src.name;
		res.dodgeRate = src.dodgeRate;
		res.bonus = src.bonus;
		res.catchRate = src.catchRate;
		res.tier = src.tier;
		res.cap = src.cap;
		res.id = src.id;
		res.sprite = src.sprite;
		res.spriteX = src.spriteX;
		res.spriteY = src.spriteY;
		res.flags = src.flags;
		res.type = src.type;
		res.typeTwo = src.typeTwo;
		res.rarity = src.rarity;
		res.isBoss = src.isBoss;
		res.firstSkill = src.firstSkill;
		res.secondSkill = src.secondSkill;
		res.thirdSkill = src.thirdSkill;
		res.goldDrop = src.goldDrop;

		return res;
	}

	public void applyLevel(int lvl)
	{
		// The level is stored as a byte, so a lvl above 127 wraps negative before it is used in
		// the formulas.
		level = (byte) lvl;
		int m = GameUtil.maxValue(lvl, 1);
		// Each stat divides by 100 * m / (level * level) in integer arithmetic. That divisor is
		// zero, and the call throws ArithmeticException, when lvl is 0 or when level * level
		// exceeds 100 * m.
		hp = maxHp = (short) (baseHp + ((baseHp + GameUtil.random(15, 15) + 5) * m) / (100 * m / (level*level)) + m + 5 * level);
		attack = (short) (baseAttack + ((baseAttack + GameUtil.random(15, 15) + 5) * m) / (100 * m / (level*level)) + m + 5 * level);
		defense = (short) (baseDefense + ((baseDefense + GameUtil.random(15, 15) + 5) * m) / (100 * m / (level*level)) + m + 5 * level);
		speed = (short) (baseSpeed + ((baseSpeed + GameUtil.random(15, 15) + 5) * m) / (100 * m / (level*level)) + m + 5 * level);
		magicAttack = (short) (baseMagic + ((baseMagic + GameUtil.random(15, 15) + 5) * m) / (100 * m / (level*level)) + m + 5 * level);
		// mp and maxMp are rolled separately; mp is kept at or below maxMp.
		maxMp = (short) (baseMaxMp + GameUtil.random(5 * lvl, 15 * lvl));
		// expTotal, goldDrop and the skill ids are not touched here and keep the values read or
		// copied.
		mp = (short) Math.min(maxMp, baseMp + GameUtil.random(5 * lvl, 15 * lvl));
	}
}
