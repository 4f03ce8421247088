package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules under the battle jobs, called on the game's own Creature, Fighter and BattleScene
 * inside the running game (no purchase bought, so every rule is seen in its unpaid form).
 */
@RunWith(EmulatorRunner.class)
public class BattleRulesTest {
    static boolean started;

    /** A battle set up as GameScene.runBattle sets it up, against the given enemies. */
    static BattleScene battle(Monster[] enemies) {
        BattleScene b = new BattleScene(Phone.scene(), 1);
        b.initBattle(GameScene.teamMembers, enemies);
        return b;
    }

    /** A copy of a monster of the table at a level, as the field makes one; the first starts the game. */
    static Monster monster(int id, int level) {
        if (!started) {
            Phone.newGame();
            started = true;
        }
        Monster m = Monster.copy(Monster.monsters[id]);
        m.applyLevel(level);
        m.anim = new Animation(m.imageName, 0, true, 1); // as runBattle gives it
        return m;
    }

    static int count(boolean[] rolls) {
        int n = 0;
        for (int i = 0; i < rolls.length; i++) {
            if (rolls[i]) {
                n++;
            }
        }
        return n;
    }

    /** Hit 90 % (never under), halved while blinded (8); critical 10 % + speed lead / 100;
     * damage 60-80 % of attack over defence, doubled when critical, at least 5. */
    @Test
    public void hitCriticalAndDamage() throws Exception {
        Monster a = monster(0, 1), t = monster(0, 1);
        a.speed = t.speed = 10;
        boolean[] hit = new boolean[2000], crit = new boolean[2000], blind = new boolean[2000];
        for (int i = 0; i < hit.length; i++) {
            hit[i] = a.rollHit(t);
            crit[i] = a.rollCritical(t);
        }
        a.setStatus(8, 3);
        for (int i = 0; i < blind.length; i++) {
            blind[i] = a.rollHit(t);
        }
        assertTrue(count(hit) > 1700 && count(hit) < 1880);
        assertTrue(count(crit) > 120 && count(crit) < 300);
        assertTrue(count(blind) > 760 && count(blind) < 1020);
        a.setStatus(1, 0);
        a.speed = 1010;
        assertTrue(a.rollHit(t));
        a.speed = 10;
        t.speed = 1100;
        assertFalse(a.rollCritical(t));

        a.attack = 100;
        t.defense = 50;
        for (int i = 0; i < 50; i++) {
            int d = a.computeDamage(t, false), c = a.computeDamage(t, true);
            assertTrue(d >= 30 && d <= 40);
            assertTrue(c >= 60 && c <= 80 && c % 2 == 0);
        }
        a.attack = 10;
        assertEquals(5, a.computeDamage(t, true));
    }

    /** No escape with a boss; else 50 % when the acting ally's luck beats the first enemy's, 20 %
     * when not. */
    @Test
    public void escapeChance() throws Exception {
        BattleScene b = battle(new Monster[] {monster(0, 1)});
        Fighter hero = GameScene.teamMembers[0];
        boolean[] even = new boolean[2000], lucky = new boolean[2000];
        for (int i = 0; i < even.length; i++) {
            even[i] = b.rollEscape();
        }
        hero.luck = 10;
        for (int i = 0; i < lucky.length; i++) {
            lucky[i] = b.rollEscape();
        }
        hero.luck = 0;
        assertTrue(count(even) > 300 && count(even) < 520);
        assertTrue(count(lucky) > 880 && count(lucky) < 1100);
        b = battle(new Monster[] {monster(0, 1), monster(4, 3)});
        for (int i = 0; i < 200; i++) {
            assertFalse(b.rollEscape());
        }
    }

    /** Experience (L² + L + 1) / 2 + 2, halved when the lead is over 20 and 10 above the enemy;
     * gold (drop + 0..5) halved, times 3 (the unpaid forms). */
    @Test
    public void experienceAndGoldUnpaid() throws Exception {
        Monster m = monster(0, 10);
        BattleScene b = battle(new Monster[] {m});
        Fighter hero = GameScene.teamMembers[0];
        assertEquals(57, b.calcExp(m));
        int level = hero.level;
        hero.level = 20;
        assertEquals(57, b.calcExp(m));
        hero.level = 40;
        assertEquals(28, b.calcExp(m));
        hero.level = (byte) level;
        for (int i = 0; i < 50; i++) {
            int g = b.calcGold(m); // the wolf drops 5: 5..10 halved
            assertTrue(g >= 6 && g <= 15 && g % 3 == 0);
        }
    }

    /** A level needs L² * 5 + L * 5 + 10; one large gain climbs several levels and refills HP/MP. */
    @Test
    public void levelUp() throws Exception {
        battle(new Monster[] {monster(0, 1)});
        Fighter f = Fighter.fighters[2];
        f.level = 1;
        f.updateNextExp();
        assertEquals(20, f.nextExp);
        f.exp = 0;
        f.addExp(19);
        assertFalse(f.canLevelUp());
        f.addExp(1 + 40 + 70);
        f.hp = 1;
        assertTrue(f.canLevelUp());
        assertEquals(4, f.levelUp()); // 20, 40 and 70 spent
        assertEquals(0, f.exp);
        assertEquals(110, f.nextExp);
        assertEquals(f.maxHp, f.hp);
        assertEquals(f.maxMp, f.mp);
    }

    /** Poison (2), burn (32) and bleed (64) take 5 % of max HP (at least 1) a tick, sleep (4)
     * nothing; each tick counts the status down to normal; 0 HP falls; buffs count down and go. */
    @Test
    public void statusAndBuffTicks() throws Exception {
        Monster[] ms = {monster(0, 1), monster(0, 1), monster(0, 1), monster(0, 1)};
        BattleScene b = battle(ms);
        ms[0].maxHp = 200;
        ms[0].hp = 200;
        ms[0].setStatus(2, 2);
        ms[1].maxHp = 10;
        ms[1].hp = 10;
        ms[1].setStatus(32, 5);
        ms[2].hp = 50;
        ms[2].setStatus(4, 5);
        ms[3].maxHp = 100;
        ms[3].hp = 3;
        ms[3].setStatus(64, 5);
        assertFalse(b.applyStatusDamage(ms));
        assertEquals(190, ms[0].hp);
        assertEquals(9, ms[1].hp);
        assertEquals(50, ms[2].hp);
        assertEquals(256, ms[3].status);
        assertEquals(1, ms[0].statusTurns);
        b.applyStatusDamage(ms);
        assertEquals(1, ms[0].status);

        Fighter hero = GameScene.teamMembers[0];
        int attack = hero.attack;
        hero.addBuff(1, 1);
        assertEquals(attack * 2, hero.attack);
        hero.endTurn();
        assertEquals(1, hero.buffCount);
        hero.endTurn();
        assertEquals(0, hero.buffCount);
        assertEquals(attack, hero.attack);
    }

    /** The last enemy down: result screen with 战斗胜利！ and the experience, survivors normal; the
     * lines page by themselves every 20 frames, then the battle ends. */
    @Test
    public void battleEnd() throws Exception {
        Monster m = monster(0, 1);
        BattleScene b = battle(new Monster[] {m});
        Phone.scene().battleRunning = true;
        m.status = 256;
        java.lang.reflect.Field f = BattleScene.class.getDeclaredField("enemyCount");
        f.setAccessible(true);
        f.setByte(b, (byte) 0);
        f = BattleScene.class.getDeclaredField("totalExp");
        f.setAccessible(true);
        f.setInt(b, 3);
        int exp = GameScene.teamMembers[0].exp;
        b.checkBattleEnd();
        assertEquals(12, b.state);
        assertEquals(1, BattleScene.resultType);
        String[] lines = (String[]) Phone.field(b, "messages");
        assertEquals("战斗胜利！", lines[0]);
        assertEquals("获得经验 3", lines[1]);
        assertTrue(GameScene.teamMembers[0].exp == exp + 3 || GameScene.teamMembers[0].level > 1);
        for (int i = 0; i < 20 * lines.length - 1; i++) {
            b.handleResult();
        }
        assertTrue(Phone.scene().battleRunning);
        b.handleResult();
        assertFalse(Phone.scene().battleRunning);
    }
}
