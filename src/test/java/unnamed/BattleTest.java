package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.GameMIDlet;

/**
 * The battle jobs, one game: the field battles (a wandering monster, the boss's script) run as the
 * game runs them; the others are started the way GameScene.runBattle starts a battle, with the
 * game's field loop held meanwhile so that only the battle reads the keys.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Thread gameThread;
    static BattleScene b;
    static volatile boolean looping;
    static Thread loop;

    /** Touching level 7's wandering monster starts a battle: background, party, enemies, battle
     * music; winning it shows the results and returns to the field where it began. */
    @Test
    public void a_touchStartsBattleAndVictoryReturnsToField() throws Exception {
        Phone.newGame();
        BaseScene.variables[6] = 1; // level 7's opening cut-scene counts as seen
        GameCanvasBase.instance.keyPressed(Phone.UP);
        for (int i = 0; i < 100 && GameCanvasBase.levelId != 7; i++) {
            GameMIDlet.sleep(100);
        }
        GameCanvasBase.instance.keyReleased(Phone.UP);
        GameScene village = Phone.scene();
        for (int i = 0; i < 100 && (Phone.scene() == village || Phone.scene() == null || Phone.scene().player == null); i++) {
            GameMIDlet.sleep(100);
        }
        GameMIDlet.sleep(1000);
        GameScene field = Phone.scene();
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 500; // one blow wins, so the test is short
        int exp = hero.exp, coins = Fighter.coins;
        Actor monster = field.actors[5];
        field.player.posX = monster.posX;
        field.player.posY = monster.posY + 8;
        int x = field.player.posX, y = field.player.posY;
        for (int i = 0; i < 50 && !field.battleRunning; i++) {
            GameMIDlet.sleep(100);
        }
        assertTrue(field.battleRunning);
        GameMIDlet.sleep(1000);
        assertFalse(monster.active);
        assertNotNull(field.backgroundImages[0]);
        assertEquals(4, ((Integer) Phone.field(Phone.field(SoundManager.getInstance(), "player"), "mediaType")).intValue());
        assertEquals(210, hero.x); // the party stands on the right
        for (int i = 0; i < 30 && field.battleRunning; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(field.battleRunning);
        assertEquals(1, BattleScene.resultType);
        assertTrue(hero.exp > exp || hero.level > 1);
        assertTrue(Fighter.coins >= coins);
        GameMIDlet.sleep(1500);
        assertEquals(7, GameCanvasBase.levelId);
        assertTrue(Phone.scene() == field);
        assertEquals(x, field.player.posX);
        assertEquals(y, field.player.posY);
        assertEquals(1, ((Integer) Phone.field(Phone.field(SoundManager.getInstance(), "player"), "mediaType")).intValue());
    }

    /** The command ring: an attack lowers the chosen enemy's HP; 炼化 and 逃跑 are refused with the
     * boss; the shop opens and closes; an item heals; a beast's skill checks MP, then heals; magic
     * and the rage summon want a carried beast (未装备灵兽); the summon resets the rage. */
    @Test
    public void b_commandRing() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 500;
        hero.speed = 2000; // a speed lead of 1000 or more always hits
        hero.maxHp = 999;
        hero.hp = 999;
        start(new Monster[] {monster(4, 3), monster(0, 1)});
        toMenu();
        // 普通攻击 on the second enemy: FIRE, DOWN, FIRE
        Phone.press(Phone.FIRE);
        assertEquals(5, b.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        toMenu();
        assertEquals(256, b.enemies[1].status);
        assertTrue(b.enemies[1].hp <= 0);
        // 炼化 the boss: LEFT, FIRE, FIRE
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        waitMessage("无法对BOSS使用");
        toMenu();
        // 逃跑: LEFT, DOWN, FIRE
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitMessage("逃跑失败！");
        toMenu();
        // 进入商店: LEFT, DOWN, RIGHT, FIRE; the right soft key closes it
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(9, b.state);
        Phone.press(Phone.RIGHT_SOFT);
        toMenu();
        // 使用道具 (the first, 回春丹 +100 HP) on the hero: UP, FIRE, FIRE, FIRE
        hero.hp = 500;
        int count = Fighter.itemSlots[5][0][1];
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(6, b.state);
        Phone.press(Phone.FIRE);
        assertEquals(4, b.state);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && hero.hp == 500; i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(600, hero.hp);
        assertEquals(count - 1, Fighter.itemSlots[5][0][1]);
        toMenu();
        // 法术攻击 with the carried beast: its first skill heals 50 for 30 MP
        hero.mp = 0;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(8, b.state);
        Phone.press(Phone.FIRE);
        assertEquals("魔法值不够", Dialog.message);
        assertEquals(8, b.state);
        hero.mp = 30;
        hero.hp = 500;
        Phone.press(Phone.FIRE);
        assertEquals(4, b.state);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && hero.hp == 500; i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(550, hero.hp);
        assertEquals(0, hero.mp);
        toMenu();
        // without a beast: magic and, with full rage, the summon ring (DOWN, FIRE) are refused
        hero.carriedCount = 0;
        Dialog.message = null;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("未装备灵兽", Dialog.message);
        Phone.press(Phone.LEFT);
        hero.rage = 100;
        Dialog.message = null;
        Phone.press(Phone.DOWN);
        assertEquals(2, ((Byte) Phone.field(b, "menuPhase")).intValue());
        Phone.press(Phone.FIRE);
        assertEquals("未装备灵兽", Dialog.message);
        // with the beast back: FIRE lists it, FIRE summons it, and the rage is spent
        hero.carriedCount = 1;
        Phone.press(Phone.FIRE);
        assertEquals(7, b.state);
        int bossHp = b.enemies[0].hp;
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 200 && b.state == 10; i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(0, hero.rage);
        assertTrue(b.enemies[0].hp < bossHp);
        finish();
    }

    /** Enemy turns: the enemies attack the party, poison hurts 5 % of max HP between turns on both
     * sides, and statuses and buffs count down. */
    @Test
    public void c_enemyTurnsAndStatusTicks() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 20;
        hero.defense = 9999; // each enemy blow does the minimum 5 (or misses)
        hero.maxHp = 999;
        hero.hp = 999;
        start(new Monster[] {monster(0, 1), monster(1, 1)});
        toMenu();
        Monster second = b.enemies[1];
        int heroHp = hero.hp, secondHp = second.hp;
        hero.setStatus(2, 2);
        hero.addBuff(1, 1);
        second.setStatus(2, 2);
        // attack the first enemy, then the enemies' poison, their attacks, the party's poison
        key(Phone.FIRE);
        key(Phone.FIRE);
        toMenu();
        assertEquals(secondHp - Math.max(second.maxHp * 5 / 100, 1), second.hp);
        assertEquals(1, second.statusTurns);
        int hits = heroHp - 49 - hero.hp; // 49 = 5 % of 999
        assertTrue("enemy blows " + hits, hits == 5 || hits == 10 || hits == 0);
        assertTrue(hero.hp < heroHp - 49 + 1);
        assertEquals(1, hero.statusTurns);
        assertEquals(1, hero.buffCount);
        assertEquals(0, hero.buffs[0][1]);
        // one more round: the poison ends and the buff is gone
        key(Phone.FIRE);
        key(Phone.FIRE);
        toMenu();
        assertEquals(1, hero.status);
        assertEquals(0, hero.buffCount);
        finish();
    }

    /** Enemy skills: the table's 树妖 at times casts its skill 12, a magic blow, instead of
     * attacking. */
    @Test
    public void c_enemySkills() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 0;
        hero.defense = 9999; // a blow does 5 at most
        hero.maxHp = 999;
        hero.hp = 999;
        start(new Monster[] {monster(2, 1)});
        b.enemies[0].hp = 9999;
        toMenu();
        boolean cast = false;
        for (int round = 0; round < 40 && !cast; round++) {
            int hp = hero.hp;
            key(Phone.FIRE);
            key(Phone.FIRE);
            toMenu();
            cast = hp - hero.hp > 5;
        }
        assertTrue(cast);
        assertEquals(12, ((Byte) Phone.field(b, "enemySkill")).intValue());
        finish();
    }

    /** Victory: 胜利, experience, gold and level-up lines, FIRE pages through them, then the battle
     * ends (back to the field: see a_). */
    @Test
    public void d_victoryResults() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 500;
        hero.speed = 2000; // a speed lead of 1000 or more always hits
        hero.exp = hero.nextExp - 1;
        int level = hero.level;
        start(new Monster[] {monster(0, 1)});
        toMenu();
        key(Phone.FIRE);
        key(Phone.FIRE);
        for (int i = 0; i < 100 && b.state != 12; i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(12, b.state);
        assertEquals(1, BattleScene.resultType);
        String[] lines = (String[]) Phone.field(b, "messages");
        assertEquals("战斗胜利！", lines[0]);
        assertEquals("获得经验 3", lines[1]); // level 1: (1 + 1 + 1) / 2 + 2
        assertEquals(hero.name + " 等级提升到： " + (level + 1), lines[lines.length - 1]);
        assertEquals(level + 1, hero.level);
        for (int i = 0; i < lines.length && Phone.scene().battleRunning; i++) {
            key(Phone.FIRE);
        }
        assertFalse(Phone.scene().battleRunning);
        finish();
    }

    /** The right soft key's 必杀 asks for its price; unpaid (the SMS fails), the battle goes on. */
    @Test
    public void e_instantWinUnpaid() throws Exception {
        start(new Monster[] {monster(0, 1)});
        toMenu();
        int hp = b.enemies[0].hp;
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(smsOpen());
        Phone.press(Phone.LEFT_SOFT); // send: fails
        GameMIDlet.sleep(1500);
        assertTrue(smsOpen());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(smsOpen());
        assertEquals(1, b.state);
        assertEquals(hp, b.enemies[0].hp);
        assertEquals(1, b.enemies[0].status);
        assertTrue(Phone.scene().battleRunning);
        finish();
    }

    /** At level 40 a win asks for the level-cap purchase; unpaid, experience stops one short. */
    @Test
    public void f_levelCapUnpaid() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.attack = 500;
        hero.speed = 2000; // a speed lead of 1000 or more always hits
        hero.level = 40;
        hero.updateNextExp();
        hero.exp = hero.nextExp - 1; // the level-1 wolf gives 3 halved to 1: the hero is over 20 and 10 above it
        start(new Monster[] {monster(0, 1)});
        toMenu();
        key(Phone.FIRE);
        key(Phone.FIRE);
        for (int i = 0; i < 100 && !smsOpen(); i++) {
            GameMIDlet.sleep(50);
        }
        assertTrue(smsOpen());
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 100 && b.state != 12; i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(40, hero.level);
        assertEquals(hero.nextExp - 1, hero.exp);
        String[] lines = (String[]) Phone.field(b, "messages");
        assertTrue(lines[lines.length - 1].indexOf("等级提升") < 0);
        finish();
        hero.level = 1;
        hero.updateNextExp();
        hero.exp = 0;
    }

    /** Defeat: the revive menu; three free revives, then 免费三次已用完; the paid revive stays
     * unpaid; the right soft key gives up: 战斗失败！ */
    @Test
    public void g_defeatReviveMenu() throws Exception {
        Fighter hero = GameScene.teamMembers[0];
        hero.defense = 0;
        hero.hp = 1;
        start(new Monster[] {monster(4, 3)});
        for (int round = 1; round <= 3; round++) {
            waitReviveMenu();
            for (int i = 0; i < 5 && reviveMenu(); i++) { // (the menu's clearKeys drops a press made while it draws)
                Phone.press(Phone.FIRE); // 原地复活
            }
            toMenu();
            assertEquals(round, BattleScene.freeRetries);
            assertEquals(hero.maxHp, hero.hp);
            hero.hp = 1;
        }
        waitReviveMenu();
        for (int i = 0; i < 5 && BattleScene.freeRetries < 4; i++) {
            Phone.press(Phone.FIRE); // a fourth free revive: 免费三次已用完, the menu stays
        }
        GameMIDlet.sleep(3000);
        assertEquals(4, BattleScene.freeRetries);
        assertTrue(reviveMenu());
        assertEquals(256, hero.status);
        for (int i = 0; i < 5 && Dialog.selectedRow != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < 5 && !smsOpen(); i++) {
            Phone.press(Phone.FIRE); // 花费2元复活: the price prompt
        }
        assertTrue(smsOpen());
        Phone.press(Phone.RIGHT_SOFT);
        GameMIDlet.sleep(300);
        assertTrue(reviveMenu());
        assertEquals(256, hero.status);
        for (int i = 0; i < 5 && reviveMenu(); i++) {
            Phone.press(Phone.RIGHT_SOFT); // give up
        }
        GameMIDlet.sleep(300);
        assertFalse(reviveMenu());
        assertEquals(12, b.state);
        assertEquals(2, BattleScene.resultType);
        assertEquals("战斗失败！", ((String[]) Phone.field(b, "messages"))[0]);
        finish();
        hero.setStatus(1, 0);
        hero.hp = hero.maxHp;
    }

    /** The boss's script (cmd 63) starts the battle where he stands; lost and given up at the
     * revive menu, 战斗失败 sends the game back to the title. */
    @Test
    public void h_scriptedBossBattleLostGoesToTitle() throws Exception {
        finish();
        GameScene field = Phone.scene();
        assertEquals(7, GameCanvasBase.levelId);
        Fighter hero = GameScene.teamMembers[0];
        hero.hp = 1;
        hero.defense = 0;
        hero.speed = -1000; // the boss, faster by 1000 or more, always hits (Creature.rollHit)
        field.player.posX = 119;
        field.player.posY = 120;
        GameMIDlet.sleep(300);
        for (int i = 0; i < 10 && !field.battleRunning; i++) {
            Phone.press(Phone.FIRE); // talk to him, then page through his line
        }
        assertTrue(field.battleRunning);
        for (int i = 0; i < 100 && !gameIn("showReviveMenu"); i++) {
            GameMIDlet.sleep(100);
        }
        assertTrue(gameIn("showReviveMenu"));
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 10 && field.battleRunning; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, BattleScene.resultType);
        assertTrue(Phone.waitState(1));
    }

    static boolean gameIn(String method) {
        return Phone.gameStack().indexOf("." + method + "\n") >= 0;
    }

    /** Tries to escape until the boss (escape fails with him) ends the hero, whose HP is 1. */
    static void waitReviveMenu() throws Exception {
        for (int n = 0; n < 20 && !reviveMenu(); n++) {
            for (int i = 0; i < 200 && b.state != 1 && !reviveMenu(); i++) {
                GameMIDlet.sleep(50);
            }
            if (!reviveMenu()) {
                key(Phone.LEFT);
                key(Phone.DOWN);
                key(Phone.FIRE);
            }
        }
        assertTrue(reviveMenu());
    }

    static boolean reviveMenu() throws Exception {
        return ((Boolean) Phone.field(b, "menuRunning")).booleanValue();
    }

    static boolean smsOpen() throws Exception {
        java.lang.reflect.Field f = Dialog.class.getDeclaredField("dialogOpen");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** A short press: the battle below runs a frame every 30 ms. */
    static void key(int code) {
        GameCanvasBase.instance.keyPressed(code);
        GameMIDlet.sleep(100);
        GameCanvasBase.instance.keyReleased(code);
        GameMIDlet.sleep(100);
    }

    static void toMenu() {
        for (int i = 0; i < 200 && (b.state != 1 || Dialog.tipVisible); i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(1, b.state);
    }

    static void waitMessage(String text) {
        for (int i = 0; i < 100 && !text.equals(Dialog.message); i++) {
            GameMIDlet.sleep(50);
        }
        assertEquals(text, Dialog.message);
    }

    static Thread findGameThread() {
        Thread[] all = (Thread[]) Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
        for (int i = 0; i < all.length; i++) {
            StackTraceElement[] st = all[i].getStackTrace();
            for (int j = 0; j < st.length; j++) {
                if (st[j].getClassName().equals("com.GameMIDlet") && st[j].getMethodName().equals("run")) {
                    return all[i];
                }
            }
        }
        return null;
    }

    /** Holds the game's field loop while it waits out a frame, so only the battle reads keys. */
    static void holdGame() {
        gameThread = findGameThread();
        for (int n = 0; n < 1000; n++) {
            gameThread.suspend();
            StackTraceElement[] st = gameThread.getStackTrace();
            for (int j = 0; j < st.length && j < 4; j++) {
                if (st[j].getMethodName().equals("idle")) {
                    return;
                }
            }
            gameThread.resume();
            GameMIDlet.sleep(3);
        }
        throw new IllegalStateException("the game thread never waits");
    }

    static Monster monster(int id, int level) {
        Monster m = Monster.copy(Monster.monsters[id]);
        m.applyLevel(level);
        return m;
    }

    /** Starts a battle the way GameScene.runBattle does and runs its frames on a thread of its own. */
    static BattleScene start(Monster[] enemies) throws Exception {
        finish(); // a battle a failed test left running
        final GameScene game = Phone.scene();
        holdGame();
        game.loadBattleAssets();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].anim = new Animation(enemies[i].imageName, 0, true, 1);
        }
        for (int i = 0; i < GameScene.teamSize; i++) {
            if (GameScene.teamMembers[i].anim == null) {
                GameScene.teamMembers[i].anim = new Animation("bat_f_" + GameScene.teamMembers[i].id, 0, true, 1);
            }
        }
        game.battleRunning = true;
        final BattleScene scene = new BattleScene(game, 1);
        scene.onPause();
        scene.initBattle(GameScene.teamMembers, enemies);
        GameCanvasBase.clearReleasedKeys();
        b = scene;
        looping = true;
        loop = new Thread() {
            public void run() {
                Graphics g = BaseScene.game.getBufferGraphics();
                while (looping && game.battleRunning) {
                    GameCanvasBase.updateKeys();
                    scene.render(g);
                    GameCanvasBase.clearReleasedKeys();
                    BaseScene.game.flushFrame();
                    GameMIDlet.sleep(30);
                }
            }
        };
        loop.start();
        return scene;
    }

    /** Ends the battle as runBattle does after its loop and lets the field run again. */
    static void finish() throws Exception {
        if (!looping) {
            return;
        }
        looping = false;
        loop.join(5000);
        Phone.scene().battleRunning = false;
        for (int i = 0; i < GameScene.teamSize; i++) {
            GameScene.teamMembers[i].anim = null;
        }
        b.release();
        Phone.scene().releaseBattleAssets();
        gameThread.resume();
    }
}
