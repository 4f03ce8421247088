/*
 * Holds shared palette colors, menu and list state fields, and static drawing routines for framed
 * boxes, outlined text, animated selectors and progress bars. A single instance is created lazily
 * through levelUp(), and its constructor loads sixteen images into the static ui2 array. The
 * routines that draw corner pieces, selectors, markers or bar caps read ui2, so that instance must
 * exist before they run. Mirrored pieces go through canvas.drawImageRegion with flags built by
 * GameCanvasBase.flagsToInt. The color arrays are passed in as states, where element order decides
 * which border is outermost and which color fills.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog implements Config {
    /**
     * Stays null until levelUp() first builds the instance; it then holds /ui_0.png through
     * /ui_15.png by index.
     */
    public static Image[] ui2;

    public static int bgColor = 3416873;
    public static int fontColor = 16770949;
    public static int colorA = 3552070;
    public static int colorB = 197377;
    public static int colorC = 16775380;
    public static int colorD = 14070926;
    public static int colorE = 16711680;
    public static int colorF = 106219;
    public static int colorG = 16611329;
    public static int colorH = 65280;
    public static int colorI = 14461306;
    public static int colorJ = 10196671;
    public static int colorK = 2499888;
    public static int colorL = 8684398;
    public static int colorM = 16776960;
    public static int colorN = 4219375;
    public static int colorO = 16777158;
    /**
     * The frame routines read these as border lists from the outside in; drawRoundFrame also uses
     * the last entry as the fill, so colors3 fills with colorA.
     */
    public static int[] colors2 = new int[]{bgColor, fontColor, bgColor};
    public static int[] colors3 = new int[]{bgColor, fontColor, bgColor, colorA};
    /**
     * drawProgressBar draws these three colors as the bar's track lines.
     */
    public static int[] colors4 = new int[]{1776419, colorK, 1776419};
    public static int[] colors5 = new int[]{bgColor, fontColor, bgColor, colorI};
    public static int[] colors6 = new int[]{1513247, 2960184, 3552070};
    public static int[] colors7 = new int[]{bgColor, fontColor, bgColor, colorJ};
    public static int[] colors8 = new int[]{bgColor, fontColor, bgColor, 7433614};
    public static int[] colors9 = new int[]{2960695, 7499407, colorJ};
    public static int[] colors10 = new int[]{1513247, 3552070, 1513247};
    /**
     * For indices 0 to 9 the character equals the digit of that value; indices 10 to 15 hold
     * symbols.
     */
    public static final char[] numberChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'};
    public static short menuLevel = 1;
    public static short menuIndex = 0;
    public static short menuOffset = 0;
    public static byte menuState = 0;
    public static short listIndex = 0;
    public static short listOffset = 0;
    public static byte listState = 0;
    public static short pageIndex = 0;
    public static boolean confirmShown = false;
    public static boolean messageShown = false;
    public static boolean tipShown = false;
    public static String bgTextArray = null;
    public static boolean bgExpanded = false;
    /**
     * Holds the one instance that levelUp() returns; it is set once and never cleared here.
     */
    private static Dialog levelUpButton = null;
    String[] menuTexts = new String[]{"装备", "是", "否", "装备成功", "无法装备", "使用", "丢弃", "返回", "查看", "附体", "喂养", "查看（卸载）灵兽", "装备灵兽", "喂养灵兽", "返回游戏", "返回首页", "储存游戏", "游戏设置", "游戏帮助", "游戏关于", "是否卸载？", "卸载成功", "装备已满，请先卸载", "已装备", "正在装备此灵兽，是否继续？", "已炼化魂魄", "是否开启音乐？", "附身于：", "未装备", "未炼化任何魂魄", "物品栏是空的", "没有灵兽附身", "无此类装备", "是否装备？", "卸载", "确认返回首页？", "无法卸载", "尚未获得灵兽"};
    String[][] story = new String[][]{{"故事背景", "战国时期，七雄争霸天下，战事连连。以墨家、道家、儒家、法家、兵家五大学派为首的诸子百家，为了阻止战乱，平衡力量。以五岳为根，向周围国家贡献自己的力量，战国七雄在力量上得到了平衡，互相制约，中华大地迎来了短暂的平静……"}, {"故事背景", "然而墨家巨子工书夜雄，忽然命令墨家精锐“九灵圣将” 袭击韩国，夺走了镇国之宝“紫龙血”。“九灵圣将”之一的聂问天不满工书夜雄的残忍做法，毅然踏上了和自己义父对抗的道路。从此混沌的阴影又笼罩着整个大地……"}, {"故事背景", "工书夜雄的目的是什么？聂问天的命运又会如何？战国的乱世又会怎样结束？"}, {"操作说明", "2、4、6、8人物的移动、菜单中光标的移动 5对话、调查、确定 。1、3键菜单后退。9键发动隐身术可不遇敌。#键发动人物的地图冒险能力，左软键系统菜单、确定，右软键秘籍菜单、返回、必杀。"}};
    String[] creditTexts = new String[]{"示例工作室", "荣誉出品", "客服电话", "000-00000000"};
    public static Image ui;
    public static int tick = 0;
    public static int tick2 = 0;
    public static int tick3 = 0;
    public static int tick4 = 0;
    static int animX = 0;
    static int animY = 0;
    static int animFrame = 0;

    public static byte count = 0;
    public static byte verifyCode = 0;
    byte count3 = 0;
    byte count4 = 0;
    public static byte count5 = 0;
    byte count6 = 0;
    byte count7 = 0;
    byte count8 = 0;
    byte count9 = 0;
    byte count10 = 0;
    byte count11 = 0;
    byte[][] fourArray = new byte[][]{{18, 25, 72, 59}, {3, 5, 72, 59}, {16, 20, 72, 59}};
    String[][] buyListArray = new String[][]{{"武器", "头盔", "护甲", "鞋子", "饰品"}, {"查看详细信息"}};
    static short selectedSlot = 0;
    byte[] oneArray = new byte[]{0, 0, 0};
    private static boolean showUpgradeDialog = false;
    public static final String[] lineList = new String[]{"是", "否"};
    private static final String[][] upgradeText = new String[][]{{"1元升级", "2元升级"}, {"发送1元短信所有灵兽等级一次性提升5级", "发送2元短信所有灵兽等级一次性提升15级"}};
    private static final String[][] upgradeText2 = new String[][]{{"2元升级"}, {"发送2元短信所有灵兽等级一次性提升15级"}};
    static boolean animationRunning = false;
    /**
     * The cast keeps only the low byte, so a Config.fontHeight above 42 would wrap this to a
     * negative value.
     */
    public static final byte textAreaHeight = (byte) (Config.fontHeight * 3);
    public static int canvasColor = 15654848;
    public static int lineColor = 16711680;
    public static int blackColor = 0;
    public static int whiteColor = 16777215;
    public static int borderColor = 0;
    public static int boxColor = 0;
    public static int timeout = 10000;
    /**
     * As a static initializer, this reads GameCanvasBase.instance once, when Dialog is first
     * initialized; a later change to that field does not reach this copy.
     */
    public static GameCanvasBase canvas = GameCanvasBase.instance;
    private static final String[] hudImagePaths = new String[]{"/u_3.png", "/u_4.png", "/u_5.png", "/u_5.png", "/u_25.png", "/u_26.png", "/u_27.png", "/u_46.png"};
    private static final int[] panelColors = new int[]{11632982, 13676921, 16637861, 16637861, 8484451, 10591108, 13683378};
    public static final byte[][] gridSizes = new byte[][]{{7, 9}, {7, 10}, {6, 7}, {12, 16}, {13, 19}};
    private static final String[] iconPaths = new String[]{"/u_12.png", "/u_19.png", "/u_20.png", "/u_39.png", "/u_40.png"};
    public static final String[] tips = new String[]{"力量决定伤害", "耐力影响防御", "智力影响法术伤害", "精神减少敌人法术伤害", "敏捷提高暴击率", "运气高的角色先出手", "使用法术需要装备灵兽", "灵兽等级越高，能使用的法术也就越多越强", "灵兽能影响角色能力，不同的灵兽影响不同", "喂灵兽敌人的魂魄能使其成长", "魂魄通过战斗的炼化指令获得", "敌人生命越低，炼化成功率越高", "秘籍服务中有大量便利服务", "灵兽查看页面卸载灵兽", "克制敌人的属性的法术有额外效果", "金克木，木克土，土克水，水克火，火克金", "查看帮助时按下加快文字显示速度", "对话中按左软键加快对话文字显示速度", "上锁的宝箱里的物品对你的冒险会有很大帮助"};
    static int tipIndex = 0;
    public static boolean refreshPending = false;
    public static boolean inputLocked = false;
    private static int scrollPos = 0;
    private static int scrollMax = 0;
    private static long lastTime = 0L;
    private static int frameCount = 0;
    private static int frameIndex = 0;
    private static short clipMargin = 10;
    private static short clipX = 0;
    private static short clipY = 0;
    /**
     * These match the 240 by 320 full-screen clip that drawClippedImage restores.
     */
    private static short clipWidth = 240;
    private static short clipHeight = 320;
    private static final byte[][] layoutOffsets = new byte[][]{{20, 10, 10, 10}, {30, 20, 10, 10}, {20, 30, 20, 10}, {0, 30, 20, 10}, {40, 20, 20, 20}, {30, 0, 30, 20}};
    private static int[] rgbBuffer = null;
    private static int scrollStep = 20;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollTarget = 0;
    String[] itemNames;
    short[] itemCounts;
    String[] itemDescs;
    Item[] items;
    int itemIndex = 0;
    int itemOffset = 0;
    boolean itemListEmpty = false;
    String[] categoryNames = new String[]{"物品", "武器", "头盔", "护甲", "鞋子", "饰品"};
    int categoryIndex = 0;
    public static boolean popupVisible = false;
    public static int popupX = 0;
    public static int popupY = 0;
    public static int popupWidth = 0;
    public static int popupHeight = 0;
    public static boolean firstShow = true;
    public static int popupTimer = 0;

    // Returns the shared instance, creating it on first use.
    public static Dialog levelUp() {
        // The first call runs the private constructor, so the sixteen UI images load on demand at
        // that moment rather than at class load.
        if (levelUpButton == null) {
            levelUpButton = new Dialog();
        }

        return levelUpButton;
    }


    private Dialog() {
        // Sets the key layout before the images load; because only levelUp() calls this
        // constructor, this runs once.
        GameCanvasBase.setAltKeyLayout(false);
        // Replaces any earlier ui2 array with sixteen empty slots that loadImages() then fills.
        ui2 = new Image[16];
        loadImages();
    }

    private void loadImages() {
        for (int i = 0; i < ui2.length; i++) {
            // The index forms the file name, so slot 3 loads /ui_3.png; slot order must match the
            // indices the draw routines read.
            ui2[i] = GameScreen.loadImage(2, "/ui_" + i + ".png");
        }
    }

    public static void drawBackground(Graphics g, int x, int y) {
        // Keeps the last position in the shared tick and tick2 fields even when ui is null and
        // nothing is drawn.
        tick = x;
        tick2 = y;
        if (ui != null) {
            g.drawImage(ui, tick, tick2, 0);
        }
    }

    // Draws one line per color, each shifted one pixel down.
    public static void drawGradientLines(Graphics g, int x, int y, int w, int h, int[] states) {
        // w and h are the end point of each line, not a size; with three colors starting at y, the
        // lines fall on rows y, y+1 and y+2.
        for (int i = 0; i < states.length; i++) {
            g.setColor(states[i]);
            g.drawLine(x, y + i, w, h + i);
        }
    }

    // The last color fills the box, the others draw nested borders.
    public static void drawRoundFrame(Graphics g, int x, int y, int width, int height, int a, int b, int[] states) {
        // The fill comes first so the borders stay visible on top of it. With colors3 the box
        // fills with colorA, and bgColor, fontColor and bgColor then draw borders inset by 0, 1
        // and 2 pixels.
        g.setColor(states[states.length - 1]);
        g.fillRoundRect(x, y, width, height, a, b);
        for (int i = 0; i < states.length - 1; i++) {
            g.setColor(states[i]);
            // drawRoundRect covers width+1 by height+1 pixels, so the extra -1 keeps each border
            // inside the given box; each step inward shrinks both sides by one pixel.
            g.drawRoundRect(x + i, y + i, width - i * 2 - 1, height - i * 2 - 1, a, b);
        }
    }

    /**
     * Unlike drawRoundFrame there is no fill, and every entry becomes a border. t1 adds the two
     * top corner pieces and t2 the two bottom ones.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int a, int b, int[] states, boolean t1, boolean t2) {
        for (int i = 0; i < states.length; i++) {
            g.setColor(states[i]);
            g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, a, b);
        }

        if (t1) {
            g.drawImage(ui2[0], x, y, 20);
            // Anchored RIGHT|TOP at x+w, so the right-hand piece ends at the box's right edge.
            canvas.drawImageRegion(ui2[0], x + w, y, GameCanvasBase.flagsToInt(true, false), 8 | 16);
        }

        if (t2) {
            canvas.drawImageRegion(ui2[0], x + w, y + h, GameCanvasBase.flagsToInt(true, true), 8 | 32);
            canvas.drawImageRegion(ui2[0], x, y + h, GameCanvasBase.flagsToInt(false, true), 4 | 32);
        }
    }

    /**
     * Does the same as drawRoundFrame, then adds the same corner pieces as drawFramedBox.
     */
    public static void drawRoundFrameWithMarks(Graphics g, int x, int y, int width, int height, int a, int b, int[] states, boolean t1, boolean t2) {
        g.setColor(states[states.length - 1]);
        g.fillRoundRect(x, y, width, height, a, b);
        for (int i = 0; i < states.length - 1; i++) {
            g.setColor(states[i]);
            g.drawRoundRect(x + i, y + i, width - i * 2 - 1, height - i * 2 - 1, a, b);
        }

        if (t1) {
            g.drawImage(ui2[0], x, y, 20);
            canvas.drawImageRegion(ui2[0], x + width, y, GameCanvasBase.flagsToInt(true, false), 8 | 16);
        }

        if (t2) {
            canvas.drawImageRegion(ui2[0], x + width, y + height, GameCanvasBase.flagsToInt(true, true), 8 | 32);
            canvas.drawImageRegion(ui2[0], x, y + height, GameCanvasBase.flagsToInt(false, true), 4 | 32);
        }
    }

    // Draws one frame of a vertical strip image.
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int offset) {
        // The clip limits drawing to one frame-sized window. With height 16 and offset 2, the
        // image top lands at y-32, so strip rows 32 to 47 show.
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y - offset * height, 20);
        // Resets to the full 240 by 320 screen, not to whatever clip the caller had before.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawOutlinedString(Graphics g, String text, int x, int y, int colorMain, int colorOutline, int anchor) {
        // The outline color is drawn at left, up, right and down-right offsets; the main color
        // goes last so it sits on top.
        g.setColor(colorOutline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(colorMain);
        g.drawString(text, x, y, anchor);
    }

    public static void drawPulseSelector(Graphics g, int x, int y, int width, int height) {
        short imgWidth = (short) ui2[1].getWidth();
        short imgHeight = (short) ui2[1].getHeight();
        // Gives 1 or 2, switching every 300 ms. Both corners move outward by that amount, which
        // makes the selector pulse around the box.
        int pulseOffset = (int) ((System.currentTimeMillis() / 300L) % 2L + 1L);
        // The top-left piece sits one extra pixel outside the box, at x-pulseOffset-1.
        g.drawImage(ui2[1], x - pulseOffset - 1, y - pulseOffset - 1, 20);
        // Anchored RIGHT|BOTTOM at the far corner, so it mirrors the top-left piece.
        canvas.drawImageRegion(ui2[1], x + width + pulseOffset, y + height + pulseOffset, GameCanvasBase.flagsToInt(true, true), 8 | 32);
    }

    public static void drawBlinkMarkers(Graphics g, int x, int y, int height, boolean bl, boolean bl2) {
        short imgWidth = (short) ui2[7].getWidth();
        short imgHeight = (short) ui2[7].getHeight();
        // Gives 0 or 1, switching every 100 ms. The top marker moves up and the bottom one moves
        // down, so they blink apart and together.
        int blinkOffset = (int) ((System.currentTimeMillis() / 100L) % 2L);
        if (bl) {
            // Anchored HCENTER|BOTTOM, so x is the marker's center and the marker ends at y.
            g.drawImage(ui2[7], x, y - blinkOffset, 1 | 32);
        }

        if (bl2) {
            // Anchored HCENTER|TOP at y+height, so this marker starts just below the span.
            canvas.drawImageRegion(ui2[7], x, y + height + blinkOffset, GameCanvasBase.flagsToInt(false, true), 1 | 16);
        }
    }

    public static void drawProgressBar(Graphics g, int x, int y, int width, int length, int color) {
        int imgWidth = ui2[2].getWidth();
        int imgHeight = ui2[2].getHeight();
        // Starting at y-1, the three colors4 lines fill rows y-1, y and y+1; the value line then
        // overwrites the middle row.
        drawGradientLines(g, x, y - 1, x + width, y - 1, colors4);
        g.setColor(color);
        // A zero length is skipped because drawLine would still paint one pixel. Longer values are
        // clamped, so width 50 with length 80 draws from x to x+50.
        if (length != 0) g.drawLine(x, y, x + (length >= width ? width : length), y);
        // Anchored RIGHT|VCENTER, so the left cap ends at x and is centered on the bar row.
        g.drawImage(ui2[2], x, y, 8 | 2);
        // Anchored LEFT|VCENTER at x+width, so the right cap starts where the full bar ends.
        canvas.drawImageRegion(ui2[2], x + width, y, GameCanvasBase.flagsToInt(true, false), 2 | 4);
    }
}
