package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.GameMIDlet;

/**
 * The field of level 6 in one game start (methods run in name order, each begins and ends with
 * the player free on the field): entering, walking, the field keys, the village chief's talk,
 * choice and yes/no with the team-mate joining, the chests, the team limit, the door to level 7
 * and back, the save point with 继续游戏, and game over.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    static GameScene scene() {
        return Phone.scene();
    }

    static Actor me() {
        return scene().player;
    }

    /** Waits up to five seconds for the game thread to be inside the given call. */
    static boolean waitIn(String call) {
        for (int i = 0; i < 20 && Phone.gameStack().indexOf(call + "\n") < 0; i++) {
            GameMIDlet.sleep(300);
        }
        return Phone.gameStack().indexOf(call + "\n") >= 0;
    }

    /** True while the field loop runs with no menu, dialog, script command, transition or battle open. */
    static boolean onField(String st) {
        return st.indexOf("GameScene.runGameLoop\n") >= 0 && st.indexOf("GameScene.handleInput\n") < 0 && st.indexOf("Dialog.") < 0
                && st.indexOf("runCommand") < 0 && st.indexOf("runScript") < 0 && st.indexOf("runBattle") < 0 && st.indexOf("runTransition") < 0
                && st.indexOf("saveProgress") < 0 && st.indexOf("openBox") < 0;
    }

    /** Waits up to fifteen seconds for the field loop to run free (seen twice in a row). */
    static boolean waitField() {
        boolean ok = false;
        for (int i = 0; i < 30 && !ok; i++) {
            GameMIDlet.sleep(500);
            ok = onField(Phone.gameStack());
            if (ok) {
                GameMIDlet.sleep(300);
                ok = onField(Phone.gameStack());
            }
        }
        if (!ok) {
            System.out.println("NOT ON FIELD:\n" + Phone.gameStack());
        }
        return ok;
    }

    /** Presses FIRE until the talk boxes are done and the field runs again. */
    static void readTalk() {
        for (int i = 0; i < 12 && Phone.gameStack().indexOf("Dialog.showTalk\n") >= 0; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Walks with short key taps, first down/up, then left/right, until about at (x, y). */
    static void walkTo(int x, int y) {
        for (int i = 0; i < 80; i++) {
            int key = me().posY < y - 4 ? Phone.DOWN : me().posY > y + 4 ? Phone.UP
                    : me().posX < x - 4 ? Phone.RIGHT : me().posX > x + 4 ? Phone.LEFT : 0;
            if (key == 0) {
                return;
            }
            tap(key);
        }
    }

    static void tap(int key) {
        GameCanvasBase.instance.keyPressed(key);
        GameMIDlet.sleep(150);
        GameCanvasBase.instance.keyReleased(key);
        GameMIDlet.sleep(100);
    }

    static void hold(int key, long ms) {
        GameCanvasBase.instance.keyPressed(key);
        GameMIDlet.sleep(ms);
        GameCanvasBase.instance.keyReleased(key);
        GameMIDlet.sleep(200);
    }

    /** Count of an item in the bag's category, 0 when absent. */
    static int count(int category, int id) {
        for (int i = 0; i < Fighter.itemSlotCounts[category]; i++) {
            if (Fighter.itemSlots[category][i][0] == id) {
                return Fighter.itemSlots[category][i][1];
            }
        }
        return 0;
    }

    static boolean inTeam(int fighter) {
        for (int i = 0; i < GameScene.teamSize; i++) {
            if (GameScene.teamMembers[i] == Fighter.fighters[fighter]) {
                return true;
            }
        }
        return false;
    }

    /** Adds a level-script trigger for the given event id, as the level file would list it. */
    static void addTrigger(int id, int[] code) {
        GameScene s = scene();
        int n = s.triggerTable.length;
        byte[][] table = new byte[n + 1][];
        short[][] scripts = new short[n + 1][];
        System.arraycopy(s.triggerTable, 0, table, 0, n);
        System.arraycopy(s.triggerScripts, 0, scripts, 0, n);
        table[n] = new byte[]{(byte) id};
        scripts[n] = new short[code.length];
        for (int i = 0; i < code.length; i++) {
            scripts[n][i] = (short) code[i];
        }
        s.triggerScripts = scripts;
        s.triggerTable = table;
    }

    /** Every-frame trigger that runs the commands once (guarded by eventTable[guard]). */
    static void runOnce(int guard, int[] commands, int count) {
        addTrigger(3, cat(new int[]{0, 2, guard, 0, 0, 0}, new int[]{count + 1},
                new int[]{10, 1, 2, guard, 0, 1}, commands));
    }

    static int[] cat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static int[] cat(int[] a, int[] b, int[] c, int[] d) {
        return cat(cat(a, b), cat(c, d));
    }

    /** One command: byte length, id, then literal parameters. */
    static int[] cmd(int id, int[] literals) {
        int[] r = new int[2 + 2 * literals.length];
        r[0] = 2 * (1 + 2 * literals.length);
        r[1] = id;
        for (int i = 0; i < literals.length; i++) {
            r[3 + 2 * i] = literals[i];
        }
        return r;
    }


    // Script encoding as the level files hold it: an operand is (source, value); a condition is
    // (0, a, operator, b), (1, n, all of n...) or (2, n, any of n...); IF is command 4 with its
    // condition, then block, else block, each block (0, count, commands...).
    static int[] cmp(int a, int op, int b) {
        return new int[]{0, 0, a, op, 0, b};
    }

    static int[] group(int type, int[] a, int[] b) {
        return cat(new int[]{type, 2}, cat(a, b));
    }

    static int[] set(int v, int x) {
        return new int[]{10, 1, 2, v, 0, x};
    }

    static int[] block(int count, int[] cmds) {
        return cat(new int[]{0, count}, cmds);
    }

    static int[] ifElse(int[] cond, int[] then, int thenCount, int[] other, int otherCount) {
        int[] body = cat(cat(new int[]{0}, cond), cat(block(thenCount, then), block(otherCount, other)));
        return cat(new int[]{2 * (1 + body.length), 4}, body);
    }

    // ------------------------------------------------------------------ jobs

    /** 1. Music on, 新游戏: level 6 with its map, actors, the 青石村 banner and its track playing. */
    @Test
    public void a_enterLevel() throws Exception {
        GameMIDlet.sleep(3500);
        Phone.press(Phone.LEFT_SOFT);
        Phone.titleMenu();
        Phone.press(Phone.FIRE);
        if (!Phone.waitState(0)) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(waitField());
        assertEquals(6, GameCanvasBase.levelId);
        assertEquals(15, scene().map.columns);
        assertEquals(20, scene().map.rows);
        assertEquals(7, scene().actorCount);
        assertTrue(me() == scene().actors[0]);
        assertEquals("青石村", scene().message);
        assertTrue(scene().messageShowing);
        assertEquals(0, scene().soundId);
        MidiPlayer music = (MidiPlayer) Phone.field(SoundManager.getInstance(), "player");
        assertTrue(music.isPlaying());
        int t = scene().messageTimer;
        GameMIDlet.sleep(500);
        assertTrue(scene().messageTimer > t);
    }

    /** 2. The arrows walk the player with the walk action, which returns to idle facing; walls stop him. */
    @Test
    public void b_walk() throws Exception {
        int y = me().posY;
        GameCanvasBase.instance.keyPressed(Phone.UP);
        GameMIDlet.sleep(400);
        assertEquals(4, me().actionId);
        GameCanvasBase.instance.keyReleased(Phone.UP);
        GameMIDlet.sleep(300);
        assertTrue(me().posY < y - 10);
        assertEquals(0, me().actionId);
        assertEquals(me().posY, scene().focusActor.posY);

        hold(Phone.RIGHT, 3000);
        int x = me().posX;
        assertTrue(x > 200 && x < 224);
        hold(Phone.RIGHT, 500);
        assertEquals(x, me().posX);
        assertEquals(3, me().actionId);
    }

    /** 3. '#' swings the leader's ability (a push towards the facing), '0' shows 任务提示, '9' says stealth is unbought. */
    @Test
    public void c_fieldKeys() throws Exception {
        GameCanvasBase.instance.keyPressed('#');
        GameMIDlet.sleep(300);
        assertEquals(17, me().actionId);
        GameCanvasBase.instance.keyReleased('#');
        assertTrue(waitField());

        Phone.press('0');
        assertTrue(waitIn("Dialog.showTalk"));
        assertTrue(Phone.gameStack().indexOf("BaseScene.showDialog\nPlayer2.processInput") >= 0);
        readTalk();
        assertTrue(waitField());

        Phone.press('9');
        assertTrue(waitIn("Player2.toggleStealth"));
        assertTrue(Phone.gameStack().indexOf("Dialog.showMessage\nPlayer2.toggleStealth") >= 0);
        assertTrue(waitField());
        assertFalse(GameScene.autoBattle);
        assertFalse(GameScene.hasPurchaseFlag(4));
    }

    /** Rules: walking into the chief runs the level's touch (event 4) and facing (event 5) triggers, with his zone reported. */
    @Test
    public void c_touchAndFaceTriggers() throws Exception {
        addTrigger(4, cat(new int[]{1, 0, 1}, set(23, 1)));
        addTrigger(5, cat(new int[]{1, 0, 1}, set(22, 1)));
        walkTo(72, 140);
        assertEquals(0, BaseScene.variables[23] + BaseScene.variables[22]);
        hold(Phone.UP, 800);
        assertEquals(1, BaseScene.variables[23]);
        assertEquals(1, BaseScene.variables[22]);
        assertEquals(scene().actors[3].zone, scene().eventZone);
    }

    /** 4. FIRE by the chief: his talk, the menu (打听消息 → his news), yes to 阿青, who joins and trails the leader. */
    @Test
    public void d_npcTalkChoiceYesNoJoin() throws Exception {
        walkTo(90, 110);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Dialog.showTalk"));
        readTalk();
        assertTrue(waitIn("Dialog.showMenu"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(waitIn("Dialog.showTalk"));
        assertEquals(1, BaseScene.variables[3]);
        readTalk();
        assertTrue(TitleTest.waitBoxKeys("showYesNo"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(waitIn("Dialog.showTalk"));
        assertEquals(1, BaseScene.variables[4]);
        assertEquals(2, GameScene.teamSize);
        assertTrue(inTeam(1));
        assertEquals("阿青", Fighter.fighters[1].name);
        assertEquals(Fighter.fighters[0].level, Fighter.fighters[1].level);
        readTalk();
        assertTrue(waitField());

        Actor aqing = scene().actors[1];
        assertTrue(((Player2) aqing).leader == me());
        int ay = aqing.posY;
        walkTo(90, 200);
        String at = aqing.posX + "," + aqing.posY + " behind " + me().posX + "," + me().posY;
        assertTrue(at, aqing.posY - ay > 40);
        int gap = Math.abs(aqing.posX - me().posX) + Math.abs(aqing.posY - me().posY);
        assertTrue(at, gap > 0 && gap < 40);
    }

    /** 5. FIRE beside the chest: 获得回春丹 X2, once; the locked one offers the key, which stays unpaid. */
    @Test
    public void e_chests() throws Exception {
        int before = count(5, 11);
        walkTo(168, 120);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Player2.openBox"));
        assertTrue(waitField());
        assertEquals(before + 2, count(5, 11));
        assertEquals(1, scene().actors[4].actionId);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Player2.openBox"));
        assertTrue(waitField());
        assertEquals(before + 2, count(5, 11));

        walkTo(200, 120);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Dialog.sendSmsDialog"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(waitIn("Dialog.sendSmsDialog"));
        GameMIDlet.sleep(2000);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(waitField());
        assertFalse(GameScene.hasPurchaseFlag(16));
        assertEquals(0, scene().actors[5].actionId);
        assertEquals(0, count(0, 30));
    }

    /** 7. A script adds 苏瑶 (three now), a fourth is refused with 队伍人数已经满了, and she leaves again. */
    @Test
    public void f_teamFullThenLeave() throws Exception {
        runOnce(20, cat(cmd(68, new int[]{2}), cmd(68, new int[]{0})), 2);
        assertTrue(waitIn("GameUtil.showAlert"));
        assertEquals(3, GameScene.teamSize);
        assertTrue(scene().linkedActors[2] == null);
        assertTrue(waitField());
        runOnce(21, cmd(69, new int[]{2}), 1);
        for (int i = 0; i < 20 && GameScene.teamSize != 2; i++) {
            GameMIDlet.sleep(100);
        }
        assertEquals(2, GameScene.teamSize);
        assertFalse(inTeam(2));
        assertTrue(inTeam(1));
    }

    /** 8 and 9. The north door loads level 7 at its entry, where the cut-scene walks the boss in and his line is typed; then control returns. */
    @Test
    public void g_levelChangeWithCutScene() throws Exception {
        walkTo(119, 140);
        hold(Phone.UP, 2500);
        for (int i = 0; i < 100 && GameCanvasBase.levelId != 7; i++) {
            GameMIDlet.sleep(100);
        }
        assertEquals(7, GameCanvasBase.levelId);
        assertTrue(waitIn("BaseScene.runScript"));
        assertTrue(waitIn("Dialog.showTalk"));
        assertTrue(Phone.gameStack().indexOf("BaseScene.playScript") >= 0);
        readTalk();
        assertTrue(waitField());
        assertTrue(scene().scriptDone);
        assertEquals(1, BaseScene.variables[6]);
        assertEquals(104, scene().actors[4].posY);
        assertEquals("后山", scene().message);
        assertEquals(119, me().posX);
        assertEquals(263, me().posY);
        assertEquals(1, scene().soundId);
        assertTrue(((Player2) scene().actors[1]).leader == me());
        int y = me().posY;
        tap(Phone.UP);
        assertTrue(me().posY < y);
        // The wandering monster (a battle, J-battle's) is removed by the script command DELETE_ACTOR.
        runOnce(19, cmd(21, new int[]{5}), 1);
        for (int i = 0; i < 20 && scene().actors[5].visible; i++) {
            GameMIDlet.sleep(100);
        }
        assertFalse(scene().actors[5].visible);
    }

    /** 11. FIRE at the ice-sealed stone: the paid unlock shows its price; declined, the script takes its unpaid branch. */
    @Test
    public void h_paidUnlockUnpaid() throws Exception {
        walkTo(165, 165);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Dialog.sendSmsDialog"));
        assertTrue(Phone.gameStack().indexOf("Dialog.sendSmsDialog\nGameScene.runCommand") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(waitIn("Dialog.showTalk"));
        assertEquals(1, BaseScene.variables[7]);
        assertFalse(GameScene.hasPurchaseFlag(4096));
        readTalk();
        assertTrue(waitField());
    }

    /** 8. The south door of level 7 leads back to level 6, below its door, facing down. */
    @Test
    public void j_levelChangeBack() throws Exception {
        walkTo(119, 270);
        hold(Phone.DOWN, 2000);
        for (int i = 0; i < 100 && GameCanvasBase.levelId != 6; i++) {
            GameMIDlet.sleep(100);
        }
        assertTrue(waitField());
        assertEquals(6, GameCanvasBase.levelId);
        assertEquals(119, me().posX);
        assertEquals(55, me().posY);
        assertEquals(1, me().actionId);
    }

    /** 9. Flash, fade out and in, shake, a screen effect on and off, the minimap and a camera move run and return control. */
    @Test
    public void j_screenCommands() throws Exception {
        int[] c = cat(cat(cmd(30, new int[]{2, 1}), cmd(32, new int[]{1}), cmd(31, new int[]{1}), cmd(33, new int[]{3})),
                cat(cmd(34, new int[]{1}), cmd(35, new int[]{1}), cmd(76, new int[0]), cmd(77, new int[]{119, 100, 8})),
                cmd(5, new int[]{0}), new int[0]);
        runOnce(24, c, 9);
        assertTrue(waitField());
        assertEquals(1, BaseScene.variables[24]);
        assertTrue(scene().debugView);
        assertEquals(0, scene().fadeMask);
        assertTrue(scene().focusActor == me());
        int y = me().posY;
        tap(Phone.DOWN);
        assertTrue(me().posY > y);
    }

    /** Rules: IF runs one of its blocks (nested too) and the script continues in step after it; all/any groups and the operators. */
    @Test
    public void k_ifBranchesAndConditions() throws Exception {
        int[] all = group(1, cmp(2, 2, 3), group(2, cmp(1, 0, 2), cmp(4, 4, 4)));
        int[] nested = ifElse(cmp(1, 1, 1), set(11, 1), 1, set(11, 2), 1);
        int[] first = ifElse(all, cat(set(10, 1), nested), 2, set(10, 2), 1);
        int[] second = ifElse(group(2, cmp(0, 3, 1), cmp(5, 5, 6)), cat(set(13, 1), set(15, 1)), 2, set(13, 2), 1);
        runOnce(17, cat(cat(first, set(12, 7)), cat(second, set(14, 9))), 4);
        for (int i = 0; i < 20 && BaseScene.variables[12] == 0; i++) {
            GameMIDlet.sleep(100);
        }
        assertEquals(1, BaseScene.variables[10]);
        assertEquals(2, BaseScene.variables[11]);
        assertEquals(7, BaseScene.variables[12]);
        assertEquals(2, BaseScene.variables[13]);
        assertEquals(9, BaseScene.variables[14]);
        assertEquals(0, BaseScene.variables[15]);
    }

    /** 6. The save point asks 是否储存进度?, yes saves; 返回首页 then 继续游戏 restores the place, team, script values and the opened chest. */
    @Test
    public void m_saveAndContinue() throws Exception {
        walkTo(60, 240);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitBoxKeys("confirm"));
        assertTrue(Phone.gameStack().indexOf("Player2.saveProgress") >= 0);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(waitField());
        assertTrue(GameScene.hasGameRecord(0));
        int x = me().posX, y = me().posY;

        runOnce(25, cmd(75, new int[0]), 1);
        Phone.titleMenu();
        assertEquals(1, Phone.state());
        assertTrue(Phone.gameStack().indexOf("GameScene.runGameLoop") < 0);
        for (int i = 0; i < 8 && Phone.screen().bimoSprite.actionId != 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(waitField());
        assertEquals(6, GameCanvasBase.levelId);
        assertEquals(x, me().posX);
        assertEquals(y, me().posY);
        assertEquals(2, GameScene.teamSize);
        assertTrue(inTeam(1));
        assertEquals(1, BaseScene.variables[5]);
        assertEquals(1, scene().actors[4].actionId);
        assertEquals(0, scene().actors[5].actionId);
    }

    /** 10. Script game over (cmd 50) ends the field loop and shows the title. */
    @Test
    public void n_gameOver() throws Exception {
        runOnce(26, cmd(50, new int[0]), 1);
        Phone.titleMenu();
        assertEquals(1, Phone.state());
        assertTrue(Phone.gameStack().indexOf("GameScreen.runTitleLoop") >= 0);
        assertTrue(Phone.gameStack().indexOf("GameScene.runGameLoop") < 0);
    }
}
