package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import com.GameMIDlet;

/**
 * New game and continue from the title, with and without a save, then the paid prompts of level
 * 6, in one game start (methods run in name order). The save is made the game's way: FIRE at the
 * save point of level 6 and yes. The phone's SMS stand-in never sends: each paid prompt opens the
 * SMS dialog (Dialog.sendSmsDialog), a send shows 发送失败 and keeps the dialog, the right soft key
 * leaves it and the game goes on unpaid.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static Actor me() {
        return Phone.scene().player;
    }

    /** Field → system menu (left soft), tab 5, row 返回首页, yes → the title's menu. */
    static void backToTitle() {
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.titleMenu();
    }

    /** Picks a title item and waits for level 6 to run. */
    static void startFromTitle(int item) {
        TitleTest.select(item);
        Phone.press(Phone.FIRE);
        waitLevel6();
    }

    /** Waits for the game state and the field of level 6 to run free. */
    static void waitLevel6() {
        assertTrue(Phone.waitState(0));
        assertTrue(FieldTest.waitField());
        assertEquals(6, GameCanvasBase.levelId);
    }

    /** 新游戏 without a save: level 6 at its start, fighter 0 alone, the starting items and beasts. */
    @Test
    public void a_newGameStartsLevel6WithStartingItems() throws Exception {
        assertFalse(GameScene.hasGameRecord(0));
        Phone.newGame();
        assertEquals(6, GameCanvasBase.levelId);
        assertEquals(119, me().posX);
        assertEquals(199, me().posY);
        assertEquals(1, GameScene.teamSize);
        assertTrue(GameScene.teamMembers[0] == Fighter.fighters[0]);
        assertEquals(2, Fighter.itemSlotCounts[5]);
        assertEquals(11, Fighter.itemSlots[5][0][0]);
        assertEquals(3, Fighter.itemSlots[5][0][1]);
        assertEquals(14, Fighter.itemSlots[5][1][0]);
        assertEquals(3, Fighter.itemSlots[5][1][1]);
        assertEquals(28, Fighter.itemSlots[0][0][0]);
        assertEquals(104, Fighter.itemSlots[2][0][0]);
        assertEquals(9, Fighter.bagCount);
        assertEquals(1, Fighter.fighters[0].carriedCount);
        assertEquals(0, Fighter.fighters[0].carriedIds[0]);
        assertEquals(Fighter.fighters[0].maxHp, Fighter.fighters[0].hp);
    }

    /** Saved at the save point, back on the title, 继续游戏 puts the player at the saved place. */
    @Test
    public void b_continueLoadsTheSave() throws Exception {
        FieldTest.walkTo(60, 240);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitIn("Player2.saveProgress"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScene.hasGameRecord(0));
        int x = me().posX, y = me().posY;
        FieldTest.walkTo(100, 220);
        backToTitle();
        assertEquals(1, Phone.state());

        startFromTitle(4);
        assertEquals(x, me().posX);
        assertEquals(y, me().posY);
    }

    /** With a save, 新游戏 first asks; no keeps the save and the title, yes clears it and starts anew. */
    @Test
    public void c_newGameWithSaveAsksFirst() throws Exception {
        backToTitle();
        TitleTest.select(2);
        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitBoxKeys("confirm"));
        assertTrue(Phone.gameStack().indexOf("GameScreen.drawState") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(TitleTest.waitIn("GameUtil.idle"));
        assertEquals(1, Phone.state());
        assertTrue(GameScene.hasGameRecord(0));

        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitBoxKeys("confirm"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitState(0));
        assertFalse(GameScene.hasGameRecord(0));
        waitLevel6();
        assertEquals(119, me().posX);
        assertEquals(199, me().posY);
    }

    /** In the open SMS dialog: a send fails (发送失败, the dialog stays), then the right soft key leaves. */
    static void sendFailsThenLeave() {
        assertTrue(TitleTest.waitIn("Dialog.sendSmsDialog"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(TitleTest.waitIn("Dialog.showMessage"));
        assertTrue(Phone.gameStack().indexOf("Dialog.sendSmsDialog") >= 0);
        for (int i = 0; i < 100 && Phone.gameStack().indexOf("Dialog.showMessage") >= 0; i++) {
            GameMIDlet.sleep(50);
        }
        assertTrue("still in the SMS dialog after the failed send", TitleTest.waitIn("Dialog.sendSmsDialog"));
        Phone.press(Phone.RIGHT_SOFT);
        GameMIDlet.sleep(200);
        assertTrue(Phone.gameStack().indexOf("Dialog.sendSmsDialog") < 0);
    }

    /** The purchase flags as the system record holds them. */
    static int storedPurchaseFlags() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SYSTEM_RECORD", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data == null ? 0 : new DataInputStream(new ByteArrayInputStream(data)).readInt();
    }

    /**
     * 秘籍 (right soft on the field): row 0 (双倍金钱经验) opens the SMS dialog at once, row 3
     * (升级灵兽, beasts in the bag) through the upgrade list; both fail and nothing is bought.
     */
    @Test
    public void d_purchaseMenuStaysUnpaid() throws Exception {
        for (int row = 0; row < 6; row += 3) {
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue(TitleTest.waitIn("GameScene.drawPurchaseMenu"));
            for (int i = 0; i < row; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.LEFT_SOFT);
            if (row == 3) {
                // The upgrade list: its 2元升级 row opens the SMS dialog; right soft leaves the list.
                assertTrue(TitleTest.waitIn("Dialog.showUpgradeDialog"));
                Phone.press(Phone.LEFT_SOFT);
                sendFailsThenLeave();
                Phone.press(Phone.RIGHT_SOFT);
            } else {
                sendFailsThenLeave();
            }
            waitLevel6();
            assertEquals(0, GameScene.purchaseFlags);
        }
        assertEquals(0, storedPurchaseFlags());
    }

    /** The locked chest asks for the master key; unpaid, it stays shut and nothing is added. */
    @Test
    public void e_lockedChestStaysLocked() throws Exception {
        Actor chest = Phone.scene().actors[5];
        int weapons = Fighter.itemSlotCounts[0];
        FieldTest.walkTo(200, 124);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitIn("Player2.openBox"));
        sendFailsThenLeave();
        waitLevel6();
        assertEquals(0, chest.actionId);
        assertEquals(weapons, Fighter.itemSlotCounts[0]);
        assertFalse(GameScene.hasPurchaseFlag(16));
    }

    /** 储存游戏 in the system menu must first be bought; unpaid, nothing is saved. */
    @Test
    public void f_saveAnywhereStaysUnpaid() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(TitleTest.waitBoxKeys("confirm"));
        Phone.press(Phone.LEFT_SOFT);
        sendFailsThenLeave();
        assertFalse(GameScene.hasGameRecord(0));
        Phone.press(Phone.RIGHT_SOFT);
        waitLevel6();
        assertEquals(0, GameScene.purchaseFlags);
        assertEquals(0, storedPurchaseFlags());
    }
}
