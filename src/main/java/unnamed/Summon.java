/*
 * Keeps the per-slot state of a nine-entry summon party, along with static lookup tables of names,
 * skill texts, thresholds and element values. initParty builds the shared static party array, and
 * reset gives each entry level 1, no owner and a matching MP cost. castSkill spends MP, raises the
 * level, recomputes the cost and then asks the bound entry in Fighter.fighters to refresh its
 * stats. save and load move the five instance fields through data streams in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One instance holds a single slot's mutable state, while the static tables are shared by every
 * slot; the nine-entry tables line up index-for-index with the nine party slots.
 */
public class Summon {

    /**
     * Written and read by save and load; reset and castSkill leave it unchanged.
     */
    public int hp;
    /**
     * Lowered by castSkill and compared against mpCost in canCast; no shown code raises it, and a
     * new instance starts at 0.
     */
    public int mp;
    /**
     * After reset or castSkill this is always level*2+10, for example 12 at level 1 and 14 at
     * level 2; load takes it straight from the stream instead of recomputing it.
     */
    public int mpCost;
    /**
     * Because this is a byte, incrementing it past 127 wraps to -128, and the cost formula then
     * follows that wrapped value.
     */
    public byte level;     // starts at 1
    /**
     * castSkill checks only for -1, so any other value must be a valid index into Fighter.fighters
     * or the refresh will throw.
     */
    public byte ownerId; // index into Fighter.fighters, -1 = none

    /**
     * Nine entries, one for each name in beastNames[0], with values between 0 and 4.
     */
    public static final byte[] elements = {1, 0, 3, 4, 4, 2, 0, 2, 3};
    /**
     * The shape is three outer blocks, each with nine rows of six values between 0 and 3, so an
     * entry is read as elementMatchups[block][row][column].
     */
    public static final byte[][][] elementMatchups = {
        {{0,0,0,2,2,0},{1,1,2,1,2,1},{3,3,1,2,2,2},{1,2,1,2,1,1},{2,1,2,1,1,2},{1,1,1,2,2,2},{2,2,0,1,0,1},{1,1,2,2,1,2},{2,3,3,2,2,1}},
        {{2,1,1,2,1,1},{2,1,2,1,1,1},{1,2,2,1,1,1},{2,3,3,2,2,1},{3,3,2,2,2,1},{0,0,0,0,1,1},{2,2,1,1,1,1},{0,0,0,0,1,1},{2,2,1,1,1,1}},
        {{1,1,2,2,1,1},{2,3,2,3,1,2},{0,0,1,0,1,0},{1,2,1,2,1,1},{2,1,2,1,1,1},{2,2,1,1,1,1},{3,3,2,2,2,1},{2,1,1,2,1,1},{0,0,0,0,1,1}},
    };

    // [0]: names, [1]: matching descriptions
    public static final String[][] beastNames = {
        {"\u56da\u725b", "\u775a\u7726", "\u5632\u51e4", "\u84b2\u7262",
            "\u72fb\u730a", "\u9738\u4e0b", "\u72f4\u72b4", "\u8d1f\u575d", "\u87ad\u5c3e"},
        {
            "\u5168\u4f53\u653b\u51fb\uff0c\u9644\u5e26\u6bd2\u6548\u679c\uff0c\u6bcf\u56de\u5408\u51cf\u5c115%\u7684HP\uff0c\u6301\u7eed5\u4e2a\u56de\u5408\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u9644\u5e26\u6df7\u4e71\u6548\u679c\uff0c\u76f4\u5230\u6218\u6597\u7ed3\u675f\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u9644\u5e26\u660f\u7761\u6548\u679c\uff0c\u6301\u7eed5\u4e2a\u56de\u5408\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u9644\u5e26\u5438\u8840\u6548\u679c\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u6062\u590d\u5168\u5458\u5f02\u5e38\u72b6\u6001\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u9644\u5e26\u81f4\u76f2\u6548\u679c\uff0c\u654c\u65b9\u547d\u4e2d\u7387\u51cf\u534a\uff0c\u6301\u7eed5\u4e2a\u56de\u5408\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u5168\u5458MP\u5168\u90e8\u56de\u6ee1\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u52a0\u9632\u62a4\u7f69\uff0c\u5927\u5e45\u5ea6\u51cf\u8f7b\u4f24\u5bb340%\u6301\u7eed5\u4e2a\u56de\u5408\u3002",
            "\u5168\u4f53\u653b\u51fb\uff0c\u5168\u5458\u5b8c\u5168\u56de\u590dHP\uff08\u6b7b\u8005\u590d\u6d3b\u540eHP\u5168\u6ee1\uff09\u3002"
        }
    };

    // [group][skill] = {name, description}
    public static final String skillTable[][][] = {
        {
            {"\u6c14\u7597\u672f", "\u5355\u4f53\u56de\u590d50\u70b9HP\u3002"},
            {"\u56de\u6625\u672f", "\u5355\u4f53\u56de\u590d100\u70b9HP\u3002"},
            {"\u5bfc\u606f\u672f", "\u5355\u4f53\u56de\u590d30%HP\u3002"},
            {"\u795e\u5149\u672f", "\u5168\u4f53\u56de\u590d30%HP\u3002"},
            {"\u590d\u6d3b\u672f", "\u5355\u4f53\u590d\u6d3b\uff0c\u6b8b\u5b5850%HP\u3002"},
            {"\u7384\u6728\u6cd5", "\u7fa4\u4f53\u4f24\u5bb3\uff0c\u571f\u7cfb\u654c\u4eba\u5fc5\u6b7b\uff0cboss\u9664\u5916\u3002"}
        },
        {
            {"\u50ac\u7720\u672f", "\u654c\u4eba\u5355\u4f5350%\u51e0\u7387\u660f\u77613\u56de\u5408\u3002"},
            {"\u4e94\u6bd2\u672f", "\u5355\u4f53\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u4e2d\u6bd23\u4e2a\u56de\u5408\u3002"},
            {"\u8ff7\u9b42\u672f", "\u5355\u4f53\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u660f\u77613\u4e2a\u56de\u5408\u3002"},
            {"\u7981\u8a00\u4ee4", "\u5355\u4f53\u5c01\u62803\u56de\u5408\u3002"},
            {"\u5f3a\u6297\u672f", "\u6211\u65b9\u5168\u4f53\u9b54\u6cd5\u9632\u5fa1\u529b\u7ffb\u500d\u6301\u7eed5\u4e2a\u56de\u5408\u3002"},
            {"\u6bd2\u5929\u6cd5", "\u7fa4\u4f53\u91d1\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u4e2d\u6bd25\u4e2a\u56de\u5408\u3002"}
        },
        {
            {"\u51b0\u7259\u672f", "\u5355\u4f53\u6c34\u7cfb\u4f24\u5bb3\u3002"},
            {"\u51b0\u5c01\u672f", "\u654c\u4eba\u5355\u4f5350%\u51e0\u7387\u5c01\u62803\u56de\u5408\u3002"},
            {"\u51b0\u5899\u672f", "\u6211\u65b9\u5168\u4f53\u7269\u7406\u9632\u5fa1\u7ffb\u500d\u6301\u7eed3\u4e2a\u56de\u5408\u3002"},
            {"\u66b4\u98ce\u96ea", "\u7fa4\u4f53\u6c34\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u51b0\u51bb3\u56de\u5408\u3002"},
            {"\u51b0\u98ce\u66b4", "\u7fa4\u4f53\u6c34\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u51b0\u51bb5\u4e2a\u56de\u5408\u3002"},
            {"\u6c34\u795e\u5492", "\u7fa4\u4f53\u4f24\u5bb3\uff0c\u706b\u7cfb\u654c\u4eba\u5fc5\u6b7b\uff0cboss\u9664\u5916\u3002"}
        },
        {
            {"\u8f6f\u7b4b\u5492", "\u654c\u4eba\u5355\u4f53\u66b4\u51fb\u51cf\u534a3\u4e2a\u56de\u5408\u3002"},
            {"\u949d\u5203\u5492", "\u654c\u4eba\u5355\u4f53\u7269\u7406\u653b\u51fb\u529b\u51cf\u534a\u6301\u7eed3\u4e2a\u56de\u5408\u3002"},
            {"\u7834\u7532\u5492", "\u654c\u4eba\u5355\u4f53\u9b54\u6cd5\u9632\u5fa1\u529b\u51cf\u534a\u6301\u7eed3\u4e2a\u56de\u5408\u3002"},
            {"\u574f\u9aa8\u5492", "\u654c\u4eba\u5355\u4f53\u7269\u7406\u9632\u5fa1\u529b\u51cf\u5c1120%\u6301\u7eed5\u4e2a\u56de\u5408\u3002"},
            {"\u70bc\u795e\u5492", "\u654c\u4eba\u5168\u4f53\u9b54\u6cd5\u653b\u51fb\u529b\u51cf\u5c1120%\u6301\u7eed5\u4e2a\u56de\u5408\u3002"},
            {"\u4e71\u9b54\u5492", "\u654c\u4eba\u5168\u4f53\u5c5e\u6027\u76f8\u514b\u8c03\u6574\u503c\u90fd\u4e3a60%\u6301\u7eed5\u4e2a\u56de\u5408\u3002"}
        },
        {
            {"\u706b\u7403\u672f", "\u654c\u4eba\u5355\u4f53\u706b\u7cfb\u4f24\u5bb3\u3002"},
            {"\u708e\u7206\u672f", "\u654c\u4eba\u5355\u4f5350%\u707c\u4f243\u4e2a\u56de\u5408 \u3002"},
            {"\u5fc3\u706b\u672f", "\u6211\u65b9\u5355\u4f53\u66b4\u51fb\u6982\u7387\u63d0\u9ad8\u4e00\u500d\u6301\u7eed3\u56de\u5408\u3002"},
            {"\u70bc\u72f1\u7834", "\u7fa4\u4f53\u706b\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u707c\u4f243\u56de\u5408\u3002"},
            {"\u51e4\u4ed9\u706b", "\u7fa4\u4f53\u706b\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u707c\u4f245\u4e2a\u56de\u5408\u3002"},
            {"\u5730\u72f1\u7130", "\u7fa4\u4f53\u4f24\u5bb3\uff0c\u91d1\u7cfb\u654c\u4eba\u5fc5\u6b7b\uff0cboss\u9664\u5916\u3002"}
        },
        {
            {"\u5288\u5730\u51b3", "\u6211\u65b9\u5355\u4f53\u7269\u7406\u653b\u51fb\u529b\u63d0\u9ad82\u500d\u6301\u7eed3\u56de\u5408\u3002"},
            {"\u8c03\u606f\u672f", "\u6211\u65b9\u5168\u4f53\u56de\u590d10%HP\u3002"},
            {"\u5410\u7eb3\u672f", "\u6211\u65b9\u5168\u4f53\u66b4\u51fb\u6982\u7387\u63d0\u9ad8\u4e00\u500d\u6301\u7eed1\u56de\u5408"},
            {"\u9041\u5730\u6cd5", "\u6211\u65b9\u5168\u4f53100%\u9003\u8dd1\u6210\u529f\uff0cboss\u6218\u9664\u5916\u3002"},
            {"\u5b9a\u5fc3\u6cd5", "\u6211\u65b9\u5168\u4f53HP\u4e0a\u9650\u672c\u6b21\u6218\u6597\u4e2d\u63d0\u9ad830%\u3002"},
            {"\u5e7b\u9b54\u51b3", "\u6211\u65b9\u9b54\u6cd5\u653b\u51fb\u529b\u7ffb\u500d\u6301\u7eed5\u4e2a\u56de\u5408\u3002"}
        },
        {
            {"\u91d1\u5149\u95ea", "\u5355\u4f53\u91d1\u7cfb\u4f24\u5bb3\u3002"},
            {"\u707c\u65e5\u6ce2", "\u654c\u4eba\u5355\u4f5350%\u81f4\u76f23\u56de\u5408\u3002"},
            {"\u5343\u65a9\u5200", "\u7fa4\u4f53\u91d1\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u51e0\u7387\u81f4\u76f23\u56de\u5408\u3002"},
            {"\u5251\u6797\u706d", "\u7fa4\u4f53\u91d1\u7cfb\u4f24\u5bb3\u3002"},
            {"\u8f89\u8000\u843d", "\u7fa4\u4f53\u91d1\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u81f4\u76f25\u4e2a\u56de\u5408\u3002"},
            {"\u91d1\u521a\u7834", "\u7fa4\u4f53\u4f24\u5bb3\uff0c\u6728\u7cfb\u654c\u4eba\u5fc5\u6b7b\uff0cboss\u9664\u5916\u3002"}
        },
        {
            {"\u9707\u5730\u672f", "\u5355\u4f53\u571f\u7cfb\u4f24\u5bb3\u3002"},
            {"\u4e71\u5fc3\u5492", "\u654c\u4eba\u5355\u4f5350%\u6df7\u4e71\u3002"},
            {"\u5730\u94e0\u62a4", "\u672c\u6b21\u6218\u6597\u63d0\u9ad8\u6211\u65b9\u5c5e\u6027\u6297\u602730%\u3002"},
            {"\u88c2\u5730\u5492", "\u7fa4\u4f53\u571f\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u6df7\u4e713\u4e2a\u56de\u5408\u3002"},
            {"\u5730\u843d\u5492", "\u7fa4\u4f53\u571f\u7cfb\u4f24\u5bb3\uff0c\u4e1450%\u6df7\u4e715\u4e2a\u56de\u5408\u3002"},
            {"\u7275\u9668\u672f", "\u7fa4\u4f53\u571f\u7cfb\u4f24\u5bb3\uff0c\u6c34\u7cfb\u654c\u4eba\u5fc5\u6b7b\uff0cboss\u9664\u5916\u3002"}
        },
        {
            {"\u6c14\u7597\u672f", "\u5355\u4f53\u56de\u590d50\u70b9HP\u3002"},
            {"\u89e3\u6bd2\u672f", "\u5355\u4f53\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001\u3002"},
            {"\u7834\u5492\u672f", "\u5355\u4f53\u89e3\u9664\u4e00\u5207\u8d1f\u9762\u72b6\u6001\u3002"},
            {"\u7fa4\u7597\u672f", "\u5168\u4f53\u56de\u590d500\u70b9HP\u3002"},
            {"\u5e87\u4f51\u672f", "\u5355\u4f53HP\u5168\u6ee1\u3002"},
            {"\u590d\u6d3b\u672f", "\u5355\u4f53\u590d\u6d3b\uff0cHP\u5168\u6ee1\u3002"}
        },
    };

    // one row per group, one value per skill
    public static final byte levelThresholds[][] = {
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
        {0,5,15,20,25,30},
    };

    /**
     * Writes a 14-byte record made of three 4-byte ints followed by two bytes; load must read it
     * back in exactly this order.
     */
    public void save(DataOutputStream dos) {
        // An IOException is printed and not rethrown, so the caller cannot tell whether a write
        // failed part way and left a truncated record.
        try { dos.writeInt(hp); dos.writeInt(mp); dos.writeInt(mpCost); dos.writeByte(level); dos.writeByte(ownerId);
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Reads the record written by save and overwrites all five fields, including mpCost, without
     * recomputing anything.
     */
    public void load(DataInputStream dis) {
        // readByte is signed, so an ownerId saved as -1 comes back as -1. If a read fails, the
        // fields before it already hold their new values and the rest keep their old ones, and the
        // exception is only printed.
        try { hp = dis.readInt(); mp = dis.readInt(); mpCost = dis.readInt(); level = dis.readByte(); ownerId = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Shared by every caller and stays null until initParty runs.
     */
    public static Summon[] party;

    /**
     * Must be called before party is indexed; calling it again discards every existing Summon and
     * any progress stored in it.
     */
    public static void initParty() {
        // An array that already exists is kept at its current length, and only its elements are
        // replaced.
        if (party == null) party = new Summon[9];
        // Each new entry gets hp and mp of 0 from the field defaults, and reset then sets the
        // level, owner and cost.
        for (int i = 0; i < party.length; i++) { party[i] = new Summon(); party[i].reset(); }
    }

    /**
     * Resets only level, ownerId and mpCost, so hp and mp keep whatever values they already had.
     */
    public void reset() {
        // mpCost is computed after level is assigned, so it reads 1*2+10 = 12; computing it first
        // would use the old level.
        level=1; ownerId=-1; mpCost=level*2+10;
    }

    // spends mpCost, raises level and refreshes the bound fighter's stats
    public void castSkill() {
        // castSkill does not consult canCast and always subtracts, so a caller that wants mp to
        // stay at zero or above must test canCast first. For example, mp 20 at level 1 becomes mp
        // 8, level 2 and mpCost 14.
        mp-=mpCost; level++; mpCost=level*2+10;
        // The bound fighter is refreshed only when a binding exists and its slot is filled;
        // ownerId -1 or an empty slot skips the refresh without error.
        if (ownerId!=-1 && Fighter.fighters[ownerId]!=null) {
            // Runs after level and mpCost have already changed, so anything it reads from this
            // summon sees the new level.
            Fighter.fighters[ownerId].sumSummonBonuses();
            // Called after sumSummonBonuses on the same fighter, so the totals are rebuilt once
            // the bonuses have been summed.
            Fighter.fighters[ownerId].recalcTotals();
        }
    }

    /**
     * Equality is enough to cast, so mp 12 against mpCost 12 returns true and leaves mp at 0 after
     * castSkill.
     */
    public boolean canCast() { return mp>=mpCost; }
}
