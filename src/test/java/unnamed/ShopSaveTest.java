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
 * On one new game in level 6: the 秘籍 menu (right soft key), the chief's shop
 * (his choice menu, row 买些东西), and save at the save point then continue from the title.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopSaveTest {
    static Dialog menu() {
        return Dialog.getInstance();
    }

    static boolean open() {
        return Phone.scene().menuOpen;
    }

    static void field() {
        if (Phone.screen().screen == null || GameCanvasBase.levelId != 6) {
            Phone.newGame();
        }
    }

    static void tap(int key, int n) {
        for (int i = 0; i < n; i++) {
            Phone.press(key);
        }
    }

    /** A paid row: the SMS prompt, one failing send (and its 发送失败 message), then back out unpaid. */
    static void sendFailsThenCancel() {
        Phone.press(Phone.LEFT_SOFT);
        GameMIDlet.sleep(2500);
        Phone.press(Phone.RIGHT_SOFT);
        GameMIDlet.sleep(300);
    }

    /** Each 秘籍 row stays unpaid (兑换金钱 adds no coins); 升级灵兽 opens the upgrade dialog. */
    @Test
    public void a_secretMenuStaysUnpaid() throws Exception {
        field();
        int coins = Fighter.coins;
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(open());
        Phone.press(Phone.LEFT_SOFT); // 双倍金钱经验
        sendFailsThenCancel();
        assertFalse(open());
        assertEquals(0, GameScene.purchaseFlags);
        Phone.press(Phone.RIGHT_SOFT);
        tap(Phone.DOWN, 5);
        Phone.press(Phone.LEFT_SOFT); // 兑换金钱
        sendFailsThenCancel();
        assertEquals(coins, Fighter.coins);
        Phone.press(Phone.RIGHT_SOFT);
        tap(Phone.DOWN, 3);
        Phone.press(Phone.LEFT_SOFT); // 升级灵兽
        assertTrue(Dialog.isAnimating);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Dialog.isAnimating);
        assertEquals(0, GameScene.purchaseFlags);
    }

    /** Rule: without beasts, 升级灵兽 only says 尚未获得灵兽 and no upgrade dialog opens. */
    @Test
    public void b_upgradeWithoutBeastsIsRefused() throws Exception {
        field();
        byte bag = Fighter.bagCount;
        Fighter.bagCount = 0;
        try {
            Phone.press(Phone.RIGHT_SOFT);
            tap(Phone.DOWN, 3);
            Phone.press(Phone.LEFT_SOFT);
            assertFalse(Dialog.isAnimating);
            GameMIDlet.sleep(2500);
            assertFalse(open());
        } finally {
            Fighter.bagCount = bag;
        }
    }

    /** Talks to the chief and picks 买些东西, then the shop row (0 买入, 1 卖出); returns once the list is up. */
    static void chiefShop(int row) {
        FieldTest.walkTo(90, 125);
        String[] before = menu().itemNames;
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 8 && menu().itemNames == before; i++) {
            if (i == 3) {
                tap(Phone.DOWN, row);
            }
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue(menu().itemNames != before);
    }

    /** Buying takes the price and adds the item; short of coins gives 金钱不足 and the unpaid coin offer. */
    @Test
    public void c_shopBuys() throws Exception {
        field();
        Fighter.coins = 60; // as if from battles
        chiefShop(0);
        ItemData first = menu().itemEntries[0];
        Phone.press(Phone.FIRE); // 确定购买…？
        Phone.press(Phone.FIRE);
        GameMIDlet.sleep(2000);
        assertEquals(60 - first.weight, Fighter.coins);
        assertEquals(1, Fighter.itemSlotCounts[first.category]);
        assertEquals(first.index, Fighter.itemSlots[first.category][0][0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 金钱不足, then 是否购买金币？
        GameMIDlet.sleep(2500);
        Phone.press(Phone.LEFT_SOFT); // 是 -> SMS prompt
        sendFailsThenCancel();
        assertEquals(60 - first.weight, Fighter.coins);
        assertEquals(1, Fighter.itemSlots[first.category][0][1]);
        Phone.press(Phone.RIGHT_SOFT); // leave the list; the chief asks 让阿青与你同行吗？
        Phone.press(Phone.RIGHT_SOFT); // 否
        GameMIDlet.sleep(500);
        assertEquals(1, GameScene.teamSize);
    }

    /** Selling pays a tenth of the price; a worn weapon is refused with 装备中不能卖出. */
    @Test
    public void d_shopSells() throws Exception {
        field();
        int coins = Fighter.coins;
        short potions = Fighter.itemSlots[5][0][1];
        ItemData potion = ItemData.items[Fighter.itemSlots[5][0][0]];
        chiefShop(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 确定卖出
        GameMIDlet.sleep(2000);
        assertEquals(coins + Math.max(1, potion.weight / 10), Fighter.coins);
        assertEquals(potions - 1, Fighter.itemSlots[5][0][1]);
        Phone.press(Phone.RIGHT); // 武器
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        GameMIDlet.sleep(2000);
        assertEquals(1, Fighter.itemSlotCounts[0]);
        assertEquals(coins + Math.max(1, potion.weight / 10), Fighter.coins);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT); // 是: 阿青 joins
        GameMIDlet.sleep(1500);
        assertEquals(2, GameScene.teamSize);
    }

    /** Save at the save point, go back to the title through the menu, continue: the saved game comes back. */
    @Test
    public void e_saveAndContinue() throws Exception {
        field();
        FieldTest.walkTo(40, 225);
        FieldTest.tap(Phone.DOWN);
        Phone.press(Phone.FIRE); // 是否储存进度?
        Phone.press(Phone.LEFT_SOFT);
        GameMIDlet.sleep(1500);
        assertTrue(GameScene.hasGameRecord(0));
        Actor pl = Phone.scene().player;
        int x = pl.posX, y = pl.posY, coins = Fighter.coins;
        short potions = Fighter.itemSlots[5][0][1];
        int carried = GameScene.teamMembers[0].carriedCount;
        short weapon = GameScene.teamMembers[0].equipmentIds[0];
        int joined = BaseScene.variables[5];
        byte[] switches = (byte[]) GameScene.openedChestBits.clone();
        Fighter.coins = 1; // changes after the save are lost
        Fighter.itemSlots[5][0][1] = 9;
        BaseScene.variables[5] = 0;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT); // tab 5
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 返回首页
        Phone.press(Phone.FIRE); // 是
        Phone.titleMenu();
        assertEquals(1, Phone.state());
        Phone.press(Phone.RIGHT); // 继续游戏
        Phone.press(Phone.FIRE);
        Phone.waitState(0);
        for (int i = 0; i < 50 && (Phone.screen().screen == null || Phone.scene().player == null); i++) {
            GameMIDlet.sleep(100);
        }
        GameMIDlet.sleep(1000);
        assertEquals(6, GameCanvasBase.levelId);
        assertEquals(x, Phone.scene().player.posX);
        assertEquals(y, Phone.scene().player.posY);
        assertEquals(coins, Fighter.coins);
        assertEquals(potions, Fighter.itemSlots[5][0][1]);
        assertEquals(2, GameScene.teamSize);
        assertEquals(carried, GameScene.teamMembers[0].carriedCount);
        assertEquals(weapon, GameScene.teamMembers[0].equipmentIds[0]);
        assertEquals(1, joined);
        assertEquals(joined, BaseScene.variables[5]);
        assertTrue(java.util.Arrays.equals(switches, GameScene.openedChestBits));
    }
}
