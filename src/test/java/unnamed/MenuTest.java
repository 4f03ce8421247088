package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.GameMIDlet;

/**
 * The six-tab menu the left soft key opens on the field, on one new game in
 * level 6: the methods run in name order and each leaves the menu closed on the field.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int KEY_1 = 49, KEY_3 = 51;

    static Dialog menu() {
        return Dialog.getInstance();
    }

    static Fighter hero() {
        return GameScene.teamMembers[0];
    }

    static boolean open() {
        return Phone.scene().menuOpen;
    }

    /** The field (new game on the first call), then the left soft key and RIGHT presses to a tab. */
    static void openTab(int tab) {
        if (Phone.screen().screen == null || GameCanvasBase.levelId != 6) {
            Phone.newGame();
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(open());
        for (int i = 0; i < 6 && Dialog.currentTab != tab; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(tab, Dialog.currentTab);
    }

    /** Backs out with the right soft key, one press at a time, until the field runs again. */
    static void close() {
        for (int i = 0; i < 5 && open(); i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertFalse(open());
    }

    /** Left soft opens on tab 0, LEFT/RIGHT wrap over the six tabs, right soft, '1' and '3' close, and the field goes on. */
    @Test
    public void a_menuOpensSwitchesTabsAndCloses() throws Exception {
        openTab(0);
        Phone.press(Phone.LEFT);
        assertEquals(5, Dialog.currentTab);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Dialog.currentTab);
        Phone.press(KEY_1);
        assertFalse(open());
        assertEquals(0, Dialog.currentTab);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(KEY_3);
        assertFalse(open());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        GameMIDlet.sleep(500);
        assertFalse("the closing right soft key must not open the 秘籍 menu", open());
        int y = Phone.scene().player.posY;
        Phone.press(Phone.UP);
        assertTrue(Phone.scene().player.posY < y);
    }

    /** Length of the run of label+digit pixels of status row k: the 29-px label, then 5 px per digit. */
    static int rowRun(int[] px, int k) {
        int y = 79 + 15 + 17 + 16 * k + 6;
        int x = 141;
        while (x < 240 && px[y * 240 + x] == px[y * 240 + 141]) {
            x++;
        }
        return x - 141;
    }

    /** Tab 0 draws the member's portrait and, per stat row, the member's value in glyph digits. */
    @Test
    public void b_statusShowsMemberStats() throws Exception {
        openTab(0);
        Fighter f = hero();
        int[] stats = {f.attackRating, f.speedRating, f.attack, f.defense, f.speed, f.magicAttack, f.hit, f.dodge};
        java.lang.reflect.Field bb = GameCanvasBase.class.getDeclaredField("backBuffer");
        bb.setAccessible(true);
        Image buffer = (Image) bb.get(Phone.screen());
        int[] px = new int[240 * 320];
        boolean same = false;
        for (int tries = 0; tries < 10 && !same; tries++) {
            GameMIDlet.sleep(150);
            buffer.getRGB(px, 0, 240, 0, 0, 240, 320);
            same = true;
            for (int k = 0; k < 8; k++) {
                same &= rowRun(px, k) == 29 + 5 * String.valueOf(stats[k]).length();
            }
        }
        for (int k = 0; k < 8; k++) {
            assertEquals("row " + k, 29 + 5 * String.valueOf(stats[k]).length(), rowRun(px, k));
        }
        assertEquals(0xD0B070, px[85 * 240 + 60] & 0xFFFFFF); // portrait images[3] at (55, 81)
        close();
    }

    /** Member, 武器, the worn 铁剑: 卸载 takes it off (attack drops), 卸载 again is refused, 装备 puts it back. */
    @Test
    public void c1_equipmentUnequipAndEquip() throws Exception {
        openTab(1);
        Fighter f = hero();
        int attack = f.attack;
        Phone.press(Phone.FIRE); // member 0
        Phone.press(Phone.FIRE); // 武器
        Phone.press(Phone.FIRE); // first weapon
        assertEquals(3, Dialog.editing);
        Phone.press(Phone.DOWN); // 卸载
        Phone.press(Phone.FIRE);
        assertEquals(-1, f.equipmentIds[0]);
        assertTrue(f.attack < attack);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("无法卸载", Dialog.message);
        Phone.press(Phone.UP); // 装备
        Phone.press(Phone.FIRE);
        assertEquals(28, f.equipmentIds[0]);
        assertEquals(attack, f.attack);
        close();
    }

    /** Equip rule: an item whose slot is neither the member's id nor 3 is refused with 无法装备. */
    @Test
    public void c2_equipmentRefusesItemOfAnotherMember() throws Exception {
        openTab(1);
        ItemData sword = ItemData.items[28];
        byte slot = sword.slot;
        sword.slot = 1;
        try {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN); // 卸载 first, so that 装备 really has to equip
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE); // 装备
            assertEquals("无法装备", Dialog.message);
            assertEquals(-1, hero().equipmentIds[0]);
        } finally {
            sword.slot = slot;
        }
        Phone.press(Phone.FIRE);
        assertEquals(28, hero().equipmentIds[0]);
        close();
    }

    /** Tab 2 opens the skill list of a member who carries a beast; skills come with their MP cost. */
    @Test
    public void d_skillsListsBeastSkills() throws Exception {
        openTab(2);
        assertTrue(hero().carriedCount > 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, Dialog.editing);
        assertEquals(1, menu().category);
        byte[] skills = hero().collectSkills();
        assertNotNull(skills);
        assertTrue(Creature.timingTable[skills[0] / 6][skills[0] % 6] > 0);
        close();
    }

    /** Tab 3, 使用 on member 0 heals by the item's amount and uses one; 丢弃 drops one of row 2;
     * using up a row above the last one while the list is scrolled to its end keeps the window in the list. */
    @Test
    public void e_itemsUseAndDiscard() throws Exception {
        openTab(3);
        Fighter f = hero();
        f.hp = 10;
        short heal = ItemData.items[Fighter.itemSlots[5][0][0]].statusOne;
        short first = Fighter.itemSlots[5][0][1];
        short second = Fighter.itemSlots[5][1][1];
        Phone.press(Phone.FIRE); // popup
        Phone.press(Phone.FIRE); // 使用
        assertEquals(2, Dialog.editing);
        Phone.press(Phone.FIRE); // member 0
        assertEquals(Math.min(10 + heal, f.maxHp), f.hp);
        assertEquals(first - 1, Fighter.itemSlots[5][0][1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN); // 丢弃
        Phone.press(Phone.FIRE);
        assertEquals(second - 1, Fighter.itemSlots[5][1][1]);
        assertEquals(first - 1, Fighter.itemSlots[5][0][1]);

        short[] more = {7, 8, 9, 10, 12, 13, 15, 16, 17};
        for (int i = 0; i < more.length; i++) {
            Fighter.addItem((byte) 5, more[i], (short) 1);
        }
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Dialog.secondPageIndex > 0);
        Phone.press(Phone.UP); // row 10 of 11, a single 活络丹
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 使用
        Phone.press(Phone.FIRE); // member 0
        assertEquals(10, Fighter.itemSlotCounts[5]);
        assertEquals(10, Dialog.secondPageIndex + Dialog.secondRowCount);
        Phone.press(Phone.DOWN);
        assertEquals(10, Dialog.selectedRow);
        close();
    }

    /** 查看 unequips the hero's beast after 是否卸载？, 附体 gives bag beast 2 to him, 喂养 feeds a soul;
     * in the soul list only a confirm feeds, one soul a press, and one taken from a stack past 999 leaves the rest. */
    @Test
    public void f1_beastsUnequipAttachAndFeed() throws Exception {
        openTab(4);
        Fighter f = hero();
        Phone.press(Phone.FIRE); // 查看
        assertEquals(1, menu().levelA);
        Phone.press(Phone.FIRE); // bag beast 1, carried by the hero
        Phone.press(Phone.FIRE); // 是
        assertEquals(0, f.carriedCount);
        assertEquals(-1, Summon.party[Fighter.bagItems[0]].ownerId);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 附体
        assertEquals(2, menu().levelA);
        Phone.press(Phone.FIRE); // the hero
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // bag beast 2
        Phone.press(Phone.FIRE); // 是
        assertEquals(1, f.carriedCount);
        assertEquals(f.id, Summon.party[Fighter.bagItems[1]].ownerId);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Fighter.addItem((byte) 6, (short) 0, (short) 1); // a 金灵魂, as refining in battle gives
        Summon beast = Summon.party[Fighter.bagItems[0]];
        int mp = beast.mp;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 喂养
        assertEquals(3, menu().levelA);
        Phone.press(Phone.FIRE); // bag beast 1
        Phone.press(Phone.FIRE); // eats the 金灵魂
        assertEquals(0, Fighter.itemSlotCounts[6]);
        assertEquals(mp + ItemData.items[0].kind, beast.mp);

        Fighter.addItem((byte) 6, (short) 0, (short) 999);
        Fighter.addItem((byte) 6, (short) 0, (short) 2); // 999 and 2
        Phone.press(Phone.FIRE); // bag beast 1
        assertEquals(1, Dialog.editing);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Dialog.editing);
        assertEquals(999, Fighter.itemSlots[6][0][1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // eats one
        assertEquals(2, Fighter.itemSlotCounts[6]);
        assertEquals(998, Fighter.itemSlots[6][0][1]);
        assertEquals(2, Fighter.itemSlots[6][1][1]);
        close();
    }

    /** Beast rule: a member who carries three beasts gets 装备已满，请先卸载 (step 2) instead of a fourth. */
    @Test
    public void f2_beastsRefuseAFourth() throws Exception {
        openTab(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 附体
        Phone.press(Phone.FIRE); // the hero, who carries bag beast 2
        Phone.press(Phone.FIRE); // bag beast 1
        Phone.press(Phone.FIRE); // 是
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // bag beast 3
        Phone.press(Phone.FIRE); // 是
        Phone.press(Phone.FIRE);
        assertEquals(3, hero().carriedCount);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // bag beast 4
        Phone.press(Phone.FIRE); // 是
        assertEquals(2, menu().confirmStep); // 装备已满，请先卸载
        assertEquals(3, hero().carriedCount);
        assertEquals(-1, Summon.party[Fighter.bagItems[3]].ownerId);
        Phone.press(Phone.FIRE);
        close();
    }

    /** Tab 5 — sound off, help pages, about, unpaid save, 返回首页 否, then 返回游戏. */
    @Test
    public void g_systemRows() throws Exception {
        openTab(5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 游戏设置
        assertEquals(3, menu().levelB);
        Phone.press(Phone.FIRE); // 是: the level's music is loaded again
        assertNotNull(Phone.field(SoundManager.getInstance(), "player"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE); // 否: sound off, released
        assertEquals(0, menu().levelB);
        assertEquals(null, Phone.field(SoundManager.getInstance(), "player"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 游戏帮助
        assertEquals(4, menu().levelB);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Dialog.selectedRow);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 游戏关于
        assertEquals(5, menu().levelB);
        Phone.press(Phone.FIRE);
        assertEquals(0, menu().levelB);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 储存游戏: 开启即时存档功能？
        Phone.press(Phone.LEFT_SOFT); // 是 -> the SMS prompt
        Phone.press(Phone.LEFT_SOFT); // send: fails
        GameMIDlet.sleep(2500);
        Phone.press(Phone.RIGHT_SOFT); // leave unpaid
        assertFalse(GameScene.hasPurchaseFlag(128));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 返回首页
        assertEquals(1, menu().levelB);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE); // 否
        assertEquals(0, menu().levelB);
        assertTrue(open());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 返回游戏
        assertFalse(open());
        assertEquals(0, Phone.state());
    }
}
