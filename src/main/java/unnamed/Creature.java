package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Creature {

    public short hp;
    public byte type; // element 0..4 (金木土水火)
    public short attack;
    public short defense;
    public short magicAttack;
    public short magicDefense;
    public short maxHp;
    public short buffs[][];
    public int buffCount;
    public short buffFlags; // bit OR of buffer types
    public int status;
    public int statusTurns = 32767;
    public int alpha = 255;

    public int actionId;
    public int prevActionId;  // previous action
    public int frameIndex; // index into the frame sequence of the current action
    public int imageId;  // image index of the current frame
    public int frameTicks; // ticks since the objects frame changed.

    public Animation anim;
    public boolean idle = true;
    public boolean animDone; // true after last frame of the action
    public boolean flipX; // draw mirrored around X?
    public boolean flipY;
    public short maxMp;
    public short mp;
    public String name;
    public String portraitFile;
    public byte slot;
    public short savedAttack;
    public short savedDefense;
    public short critMax;
    public short dodgeMax;
    public short critResist;
    public short baseAttack, baseDefense;
    public int exp;
    public byte level;
    public short agility;
    public short luck;
    public short speed;
    public short critRate;
    public short dodgeRate;
    public short gold;
    public short maxSp;
    public short maxAp;
    public short ap;
    public short sp;
    public short str;
    public short intel;
    public short wis;
    public short vit;
    public short spi, cha, will;
    // resistance values
    public byte resistFire;
    public byte resistIce;
    public byte resistThunder;
    public byte resistWind;
    public byte resistEarth;
    public byte resistWater;
    public byte resistLight;
    
    public byte movBonus;

    public short x, y; // battle screen position
    public short homeX, homeY; // rest position in battle
    public short id; // table position
    public byte portrait; // face image offset in Dialog.images (team position)

    public static final short[][] baseLists = {new short[0], new short[0], new short[0]};
    public static final short[][] bonusLists = {new short[0], new short[0], new short[0]};
    public static final byte[][] skillKinds = {{0, 0, 0, 2, 0, 3},
    {1, 1, 1, 1, 2, 3},
    {1, 1, 2, 3, 3, 3},
    {1, 1, 1, 1, 3, 3},
    {1, 1, 0, 3, 3, 3},
    {0, 2, 2, 2, 2, 2},
    {1, 1, 3, 3, 3, 3},
    {1, 1, 2, 3, 3, 3},
    {0, 0, 0, 2, 0, 0}
    };
    public static final short[][] skillPower = {{0, 0, 0, 0, 0, -800},
    {0, -80, -240, 0, -400, -800},
    {-40, 0, 0, -400, -600, -800},
    {0, 0, 0, 0, 0, 0},
    {-40, -80, 0, -400, -600, -800},
    {0, 0, 0, 0, 0, 0},
    {-40, -80, -240, -400, -600, -800},
    {-40, -80, 0, -400, -600, -800},
    {0, 0, 0, 0, 0, 0}};
    public static final short[][] timingTable = {{30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450},
    {30, 50, 100, 180, 300, 450}};

    public Creature() {
        // There are two slots, matching the two-buffer cap in addBuffer.
        buffs = new short[2][2];
    }

    public void release() {
        if (anim != null) {
            anim.clear();
            // Once this runs, setAction and draw need a new anim before they are called.
            anim = null;
        }

    }

    // Attempt to hit Creature enemy
    // returns true if successful
    public boolean rollHit(Creature enemy) {
        // The speed difference counts one point per 100, and the rate is floored at 90 before the
        // mode 8 halving, so a mode 8 attacker still hits at least 45% of the time. A speed lead
        // of 1000 gives 100.
        int hitrate = 90 + ((this.speed - enemy.speed) / 100);

        if (hitrate < 90) {
            hitrate = 90;
        }

        // mode 8 halves the hit rate
        if (status == 8) {
            hitrate /= 2;
        }

        // guaranteed miss if hitrate <= 0
        if (hitrate <= 0) {
            return false;
        }

        if (GameUtil.random(100) < hitrate) {
            return true;
        }

        return false;
    }

    // Attempt a critical strike on enemy
    public boolean rollCritical(Creature enemy) {
        // No floor here: an enemy faster by 1100 gives -1, so the critical always fails. Buffer 512
        // halves the rate only when buffer 256 is absent.
        int critChance = 10 + ((this.speed - enemy.speed) / 100);
        if (hasBuffer(256)) {
            critChance *= 2;
        } else if (hasBuffer(512)) {
            critChance /= 2;
        }
        if (critChance <= 0) {
            return false;
        }
        if (GameUtil.random(100) < critChance) {
            return true;
        }
        return false;
    }

    // Calculate the amount of HP attacker can inflict on target.
    // result is always positive.
    public int computeDamage(Creature target, boolean isCritical) {
        // scale the raw damage to a random 60% to 80%
        int dmg = Math.max(0, this.attack - target.defense) * GameUtil.random(60, 80) / 100;
        if (isCritical) {
            dmg *= 2;
        }
        if (hasBuffer(8192)) {
            dmg = dmg * 3 / 5; // getting rid of 40%
        }
        return Math.max(5, dmg); // minimum 5 damage.
    }

    // Return change in amount of HP at target due to attack of value power from srcPos.
    // result is almost always negative, unless power is negative.
    public int skillDamage(final int srcPos, int power, Creature target) {
        if (power == 0) {
            return 0;
        }
        // After the negation the power is subtracted from magicAttack. For example, magicAttack
        // 50, power 10 and magicDefense 20 give 20, and with diff 1 that becomes 8, so -8 is
        // returned.
        power = -power;
        int ret = 0;
        // With srcPos and slot in 0..4, diff is 0..4. Source 1 against slot 0 gives 1 (-60%), and
        // source 0 against slot 1 gives 4 (+60%).
        int diff = (srcPos + 5 - target.type) % 5;
        if (target instanceof Fighter) {
            diff = 0;
        } else if (hasBuffer(4096)) {
            diff = 1;
        }
        switch (diff) {
        case 0:
            ret = Math.max(0, (magicAttack + power) - target.magicDefense);
            break;
        case 1:
            ret = Math.max(0, (magicAttack + power) - target.magicDefense);
            // do less damage; the reduction is smaller if the attacker has buffer 2048
            ret = (100 - (hasBuffer(2048) ? 30 : 60))
                    * ret / 100;
            break;
        case 4:
            ret = Math.max(0, (magicAttack + power) - target.magicDefense);
            // do more damage; the increase is smaller if the target has buffer 2048
            ret = (100 + (target.hasBuffer(2048) ? 30 : 60))
                    * ret / 100;
            break;
        default:
            ret = Math.max(0, (magicAttack + power) - target.magicDefense);
        }
        // The result is never above -5.
        return -Math.max(5, ret);
    }

    /** Returns the number of bits needed to represent v. */
    public static int buffIconIndex(int v) {
        // This only terminates for v >= 0, since >> keeps the sign bit. 0 gives 0 and 5 gives 3.
        int count = 0;
        while (v != 0) {
            v >>= 1;
            count++;
        }
        return count;
    }

    // Removes any buffers of the Creature and resets the mode.
    public void reset() {
        buffs = null;
        buffs = new short[2][2];
        buffCount = 0;
        buffFlags = 0;
        // Mode 256 leaves savedAttack and savedDefense to be reloaded from the base values when
        // the mode ends.
        if (status == 256) {
            savedAttack = baseAttack;
            savedDefense = baseDefense;
        }

        status = 1;
        statusTurns = 32767;
    }

    // Adds a buffer to Creature, or extends its counter if it is already present.
    // 1 = atk +100%
    // 2 = mat +100%
    // 4 def +100%
    // 8 mdf +100%
    // 16 def -50%
    // 32 mdf -50%
    // 64 atk -20%
    // 128 mat -20%
    // 1024 movBonus +50
    public void addBuff(int id, int counter) {
        for (int inx = 0; inx < buffCount; inx++) {
            if (buffs[inx][0] == id) {
                // A repeated id only lengthens the counter, never shortens it, and its stat change
                // is not applied a second time.
                if (counter > buffs[inx][1]) {
                    buffs[inx][1] = (short) counter;
                }
                return;
            }
        }

        // at most two buffers; drop the oldest one
        if (buffCount >= 2) {
            // Removing slot 0 undoes that buffer's stat change before the new one is applied.
            removeBuffer(0);
        }


        // Add a new buffer
        buffs[buffCount][0] = (short) id;
        buffs[buffCount][1] = (short) counter;
        buffCount++;

        GameUtil.log("addBufferByInx id " + id);
        buffFlags |= id;
        switch (id) {
        case 1:
            attack *= 2;
            break;
        case 2:
            magicAttack *= 2;
            break;
        case 4:
            defense *= 2;
            break;
        case 8:
            magicDefense *= 2;
            break;
        case 16:
            defense /= 2;
            break;
        case 32:
            magicDefense /= 2;
            break;
        case 64:
            // Integer rounding means removal does not always restore the old value. For example,
            // attack 7 becomes 5 here and 6 after removeBuffer.
            attack = (short) (attack * 4 / 5);
            break;
        case 128:
            magicAttack = (short) (magicAttack * 4 / 5);
            break;
        case 1024:
            movBonus += 50;
            break;
        }
    }

    public void endTurn() {
        if (buffCount <= 0) {
            return;
        }
        for (int i = 0; i < buffCount; ++i) {
            // The post-decrement means a counter of n is removed on tick n + 1. Stepping i back
            // revisits the entry shifted into this slot.
            if (buffs[i][1]-- <= 0) //Counter
            {
                removeBuffer(i);
                --i;
            }

        }
    }

    public boolean hasBuffer(int id) {
        return (buffFlags & id) != 0;
    }

    // Removes the buffer at the given index and undoes its stat change.
    public void removeBuffer(int index) {
        if (buffs[index][0] == -1) {
            return;
        }
        GameUtil.log("removeBufferByInx id" + buffs[index][0]);
        // Each of these ids correspond to a different buff type and remove them respectively
        switch (buffs[index][0]) {
        case 1:
            attack /= 2;
            break;
        case 2:
            magicAttack /= 2;
            break;
        case 4:
            defense /= 2;
            break;
        case 8:
            magicDefense /= 2;
            break;
        case 16:
            defense *= 2;
            break;
        case 32:
            magicDefense *= 2;
            break;
        case 64:
            attack = (short) (attack * 5 / 4);
            break;
        case 128:
            magicAttack = (short) (magicAttack * 5 / 4);
            break;
        case 1024:
            movBonus -= 50;
            break;
        }
        // This clears the bit even if another stored entry shares it.
        buffFlags &= ~buffs[index][0]; // removes this flag bit OR if it exists
        // shift the remaining buffers down
        for (int i = index; i < buffCount - 1; ++i) {
            buffs[i][0] = buffs[i + 1][0];
            buffs[i][1] = buffs[i + 1][1];
        }
        buffCount--;
    }

    // Sets the mode and decrement counter respectively
    public void setStatus(int mode, int counter) {
        this.status = mode;
        statusTurns = counter;
        if (mode == 1) {
            // Mode 1 always gets the 32767 limit, whatever counter is passed.
            statusTurns = 32767;
        }
    }

    public void setAction(int actionNo, boolean forceReset) {
        if (!forceReset && actionId == actionNo) {
            return;
        }

        prevActionId = actionId;
        actionId = actionNo;
        frameIndex = 0;

        if (actionId < 0) {
            GameUtil.log("ERROR: actionIDNow < 0");
        } else if (actionId < anim.sequences.length) {
            imageId = anim.sequences[actionId][0] & 0x3ff;
        } else {
            // Ids past the end wrap around by modulo so that some frame is still shown.
            imageId = anim.sequences[actionId % anim.sequences.length][0] & 0x3ff;
            GameUtil.log("ERROR ON SETACTION     actionIDNow" + actionId + " anim.imageFile " + anim.imageName);
        }
        frameTicks = 0;
        animDone = false;
    }

    // Move onto the next frame of animation if the time is right
    public void updateFrame() {
        frameTicks++;
        if (anim == null || frameIndex >= anim.sequences[actionId % anim.sequences.length].length
                || frameTicks < ((anim.sequences[actionId % anim.sequences.length][frameIndex] & 0xffff) >> 10)) {
            return;
        }

        frameIndex++;
        if (frameIndex >= anim.sequences[actionId % anim.sequences.length].length) {
            animDone = true;
            if (idle) {
                frameIndex = 0;
            } else {
                // A non-looping action stays on its last frame, with animDone left true.
                frameIndex--;
            }
        }
        imageId = (anim.sequences[actionId % anim.sequences.length][frameIndex] & 0x3ff);
        frameTicks = 0;
    }

    public void draw(Graphics g, int x, int y) {
        // The current frame is drawn before advancing, so the frame set by setAction is shown at
        // least once.
        anim.drawFrame(g, x, y, flipX, flipY, imageId);
        updateFrame();
    }
}
