/*
 * Holds shared palette colors, menu and list state fields, and static drawing routines for framed
 * boxes, outlined text, animated selectors and progress bars. A single instance is created lazily
 * through getInstance(), and its constructor loads sixteen images into the static images array.
 * The routines that draw corner pieces, selectors, markers or bar caps read images, so that
 * instance must exist before they run. Mirrored pieces go through drawer.drawImageRegion with
 * flags built by GameCanvasBase.flagsToInt. The color arrays are passed in as states, where element order decides
 * which border is outermost and which color fills.
 */
package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog implements Config {
    /**
     * Stays null until getInstance() first builds the instance; it then holds /ui_0.png through
     * /ui_15.png by index. Each panel reads fixed slots from it, such as 0 for the corner piece, 6
     * for the digit glyph strip, 9 for the tab cells and 12 for the cursor arrow.
     */
    public static Image[] images;

    /**
     * Colours are packed RGB ints in the form Graphics.setColor accepts.
     */
    public static int colorDark = 3416873;
    public static int colorLight = 16770949;
    public static int frameEdgeColor = 3552070;
    public static int outlineColor = 197377;
    public static int colorText = 16775380;
    public static int nameColor = 14070926;
    public static int redColor = 16711680;
    public static int blueColor = 106219;
    public static int colorHighlight = 16611329;
    public static int colorH = 65280;
    public static int colorAccent = 14461306;
    public static int lightCyanColor = 10196671;
    public static int colorCursorBg = 2499888;
    public static int colorMuted = 8684398;
    public static int colorYellow = 16776960;
    public static int deepTealColor = 4219375;
    public static int paleYellowColor = 16777158;
    public static int[] colors5 = new int[]{colorDark, colorLight, colorDark, colorAccent};
    public static short menuLevel = 1;
    public static short menuIndex1 = 0;
    public static short menuOffset = 0;
    public static byte menuState = 0;
    public static short listIndex = 0;
    public static short listOffset = 0;
    public static byte listState = 0;
    // public static short pageIndex = 0;
    public static boolean confirmShown = false;
    public static boolean messageShown = false;
    public static boolean tipShown = false;
    public static String bgTextArray = null;
    public static boolean bgExpanded = false;
    /**
     * Holds the one instance that getInstance() returns; it is set once and never cleared here.
     */
    private static Dialog levelUpButton = null;
    String[] menuLabels = new String[]{"装备", "是", "否", "装备成功", "无法装备", "使用", "丢弃", "返回", "查看", "附体", "喂养", "查看（卸载）灵兽", "装备灵兽", "喂养灵兽", "返回游戏", "返回首页", "储存游戏", "游戏设置", "游戏帮助", "游戏关于", "是否卸载？", "卸载成功", "装备已满，请先卸载", "已装备", "正在装备此灵兽，是否继续？", "已炼化魂魄", "是否开启音乐？", "附身于：", "未装备", "未炼化任何魂魄", "物品栏是空的", "没有灵兽附身", "无此类装备", "是否装备？", "卸载", "确认返回首页？", "无法卸载", "尚未获得灵兽"};
    String[][] storyTexts = new String[][]{{"故事背景", "战国时期，七雄争霸天下，战事连连。以墨家、道家、儒家、法家、兵家五大学派为首的诸子百家，为了阻止战乱，平衡力量。以五岳为根，向周围国家贡献自己的力量，战国七雄在力量上得到了平衡，互相制约，中华大地迎来了短暂的平静……"}, {"故事背景", "然而墨家巨子工书夜雄，忽然命令墨家精锐“九灵圣将” 袭击韩国，夺走了镇国之宝“紫龙血”。“九灵圣将”之一的聂问天不满工书夜雄的残忍做法，毅然踏上了和自己义父对抗的道路。从此混沌的阴影又笼罩着整个大地……"}, {"故事背景", "工书夜雄的目的是什么？聂问天的命运又会如何？战国的乱世又会怎样结束？"}, {"操作说明", "2、4、6、8人物的移动、菜单中光标的移动 5对话、调查、确定 。1、3键菜单后退。9键发动隐身术可不遇敌。#键发动人物的地图冒险能力，左软键系统菜单、确定，右软键秘籍菜单、返回、必杀。"}};
    String[] creditTexts = new String[]{"示例工作室", "荣誉出品", "客服电话", "000-00000000"};
    public static Image ui;
    public static int backgroundX = 0;
    public static int backgroundY = 0;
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
    static short selectedSlot1 = 0;
    byte[] oneArray = new byte[]{0, 0, 0};
    private static boolean showUpgradeDialog = false;
    private static final String[][] upgradeText = new String[][]{{"1元升级", "2元升级"}, {"发送1元短信所有灵兽等级一次性提升5级", "发送2元短信所有灵兽等级一次性提升15级"}};
    static boolean animationRunning = false;
    /**
     * The cast keeps only the low byte, so a Config.fontHeight above 42 would wrap this to a
     * negative value.
     */
    public static final byte boxHeight = (byte) (Config.fontHeight * 3);
    public static int canvasColor = 15654848;
    public static int blackColor = 0;
    public static int whiteColor = 16777215;
    public static int borderColor = 0;
    public static int boxColor = 0;
    public static int timeout = 10000;
    private static final String[] hudImagePaths = new String[]{"/u_3.png", "/u_4.png", "/u_5.png", "/u_5.png", "/u_25.png", "/u_26.png", "/u_27.png", "/u_46.png"};
    private static final int[] panelColors = new int[]{11632982, 13676921, 16637861, 16637861, 8484451, 10591108, 13683378};
    public static final byte[][] gridSizes = new byte[][]{{7, 9}, {7, 10}, {6, 7}, {12, 16}, {13, 19}};
    private static final String[] iconPaths = new String[]{"/u_12.png", "/u_19.png", "/u_20.png", "/u_39.png", "/u_40.png"};
    public static final String[] hintTexts = new String[]{"力量决定伤害", "耐力影响防御", "智力影响法术伤害", "精神减少敌人法术伤害", "敏捷提高暴击率", "运气高的角色先出手", "使用法术需要装备灵兽", "灵兽等级越高，能使用的法术也就越多越强", "灵兽能影响角色能力，不同的灵兽影响不同", "喂灵兽敌人的魂魄能使其成长", "魂魄通过战斗的炼化指令获得", "敌人生命越低，炼化成功率越高", "秘籍服务中有大量便利服务", "灵兽查看页面卸载灵兽", "克制敌人的属性的法术有额外效果", "金克木，木克土，土克水，水克火，火克金", "查看帮助时按下加快文字显示速度", "对话中按左软键加快对话文字显示速度", "上锁的宝箱里的物品对你的冒险会有很大帮助"};
    static int tipIndex = 0;
    public static boolean refreshPending = false;
    public static boolean inputLocked = false;
    private static int scrollPos = 0;
    private static int scrollMax = 0;
    private static long lastTime = 0L;
    private static int frameCount = 0;
    private static int frameIndex1 = 0;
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
    ItemData[] items;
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
    public static Dialog getInstance() {
        // The first call runs the private constructor, so the sixteen UI images load on demand at
        // that moment rather than at class load.
        if (levelUpButton == null) {
            levelUpButton = new Dialog();
        }

        return levelUpButton;
    }


    private Dialog() {
        // Sets the key layout before the images load; because only getInstance() calls this
        // constructor, this runs once.
        GameCanvasBase.setAltKeyLayout(false);
        // Replaces any earlier images array with sixteen empty slots that loadImages() then fills.
        images = new Image[16];
        loadImages();
    }

    private void loadImages() {
        for (int i = 0; i < images.length; i++) {
            // The index forms the file name, so slot 3 loads /ui_3.png; slot order must match the
            // indices the draw routines read.
            images[i] = GameScreen.loadImageFromCache(2, "/ui_" + i + ".png");
        }
    }

    public static void drawBackground(Graphics g, int x, int y) {
        // Keeps the last position in the shared backgroundX and backgroundY fields even when ui is
        // null and nothing is drawn.
        backgroundX = x;
        backgroundY = y;
        if (ui != null) {
            g.drawImage(ui, backgroundX, backgroundY, 0);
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
        // The fill comes first so the borders stay visible on top of it. With frameColors the box
        // fills with frameEdgeColor, and colorDark, colorLight and colorDark then draw borders
        // inset by 0, 1 and 2 pixels.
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
            g.drawImage(images[0], x, y, 20);
            // Anchored RIGHT|TOP at x+w, so the right-hand piece ends at the box's right edge.
            drawer.drawImageRegion(images[0], x + w, y, GameCanvasBase.flagsToInt(true, false), 8 | 16);
        }

        if (t2) {
            drawer.drawImageRegion(images[0], x + w, y + h, GameCanvasBase.flagsToInt(true, true), 8 | 32);
            drawer.drawImageRegion(images[0], x, y + h, GameCanvasBase.flagsToInt(false, true), 4 | 32);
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
            g.drawImage(images[0], x, y, 20);
            drawer.drawImageRegion(images[0], x + width, y, GameCanvasBase.flagsToInt(true, false), 8 | 16);
        }

        if (t2) {
            drawer.drawImageRegion(images[0], x + width, y + height, GameCanvasBase.flagsToInt(true, true), 8 | 32);
            drawer.drawImageRegion(images[0], x, y + height, GameCanvasBase.flagsToInt(false, true), 4 | 32);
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

    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        short imgWidth = (short) images[1].getWidth();
        short imgHeight = (short) images[1].getHeight();
        // Gives 1 or 2, switching every 300 ms. Both corners move outward by that amount, which
        // makes the selector pulse around the box.
        int pulseOffset = (int) ((System.currentTimeMillis() / 300L) % 2L + 1L);
        // The top-left piece sits one extra pixel outside the box, at x-pulseOffset-1.
        g.drawImage(images[1], x - pulseOffset - 1, y - pulseOffset - 1, 20);
        // Anchored RIGHT|BOTTOM at the far corner, so it mirrors the top-left piece.
        drawer.drawImageRegion(images[1], x + width + pulseOffset, y + height + pulseOffset, GameCanvasBase.flagsToInt(true, true), 8 | 32);
    }

    public static void drawBlinkMarkers(Graphics g, int x, int y, int height, boolean bl, boolean bl2) {
        short imgWidth = (short) images[7].getWidth();
        short imgHeight = (short) images[7].getHeight();
        // Gives 0 or 1, switching every 100 ms. The top marker moves up and the bottom one moves
        // down, so they blink apart and together.
        int blinkOffset = (int) ((System.currentTimeMillis() / 100L) % 2L);
        if (bl) {
            // Anchored HCENTER|BOTTOM, so x is the marker's center and the marker ends at y.
            g.drawImage(images[7], x, y - blinkOffset, 1 | 32);
        }

        if (bl2) {
            // Anchored HCENTER|TOP at y+height, so this marker starts just below the span.
            drawer.drawImageRegion(images[7], x, y + height + blinkOffset, GameCanvasBase.flagsToInt(false, true), 1 | 16);
        }
    }

    public static void drawProgressBar(Graphics g, int x, int y, int width, int length, int color) {
        int imgWidth = images[2].getWidth();
        int imgHeight = images[2].getHeight();
        // Starting at y-1, the three gradientColors lines fill rows y-1, y and y+1; the value line then
        // overwrites the middle row.
        drawGradientLines(g, x, y - 1, x + width, y - 1, gradientColors);
        g.setColor(color);
        // A zero length is skipped because drawLine would still paint one pixel. Longer values are
        // clamped, so width 50 with length 80 draws from x to x+50.
        if (length != 0) g.drawLine(x, y, x + (length >= width ? width : length), y);
        // Anchored RIGHT|VCENTER, so the left cap ends at x and is centered on the bar row.
        g.drawImage(images[2], x, y, 8 | 2);
        // Anchored LEFT|VCENTER at x+width, so the right cap starts where the full bar ends.
        drawer.drawImageRegion(images[2], x + width, y, GameCanvasBase.flagsToInt(true, false), 2 | 4);
    }

/*
 * Draws and drives a six-tab in-game menu panel on a 240x320 screen. drawScreen first runs update,
 * which sends key presses to the handler for the current tab and its sub-state. It then draws the
 * frame and the current tab's panel, applies any pending close, and draws the message. Tab,
 * selection and scroll state live in static fields that input and drawing share, so a handler's
 * changes appear in the same frame's drawing. Helpers draw glyph-strip numbers, wrapped scrolling
 * text and a paged list; the list's drawing records the row counts that the navigation and
 * scroll-flag methods read.
 */
/**
 * Implements Config, which supplies fontHeight and font, used here without qualification.
 */
    /**
     * The frame, banner and background arrays list the border lines from outermost inward, and the
     * last entry is the fill colour; drawMainFrame depends on that order.
     */
    public static int[] frameColors = {colorDark, colorLight, colorDark, frameEdgeColor};
    public static int[] barColors = {1513247, 2960184, 3552070};
    public static int[] bannerColors = {colorDark, colorLight, colorDark, lightCyanColor};
    public static int[] backgroundColors = {colorDark, colorLight, colorDark, 7433614};

    public static int[] buttonColors2 = {2960695, 7499407, lightCyanColor};

    public static int[] gradientColorsI = {1513247, 3552070, 1513247};

    /**
     * A character's position in this array is the cell it uses in the glyph strip image passed to
     * drawGlyphText, so reordering it changes which glyph is drawn.
     */
    // public static final char[] digitChars = {
            // '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'
    // };

    /**
     * 1-based selected row, shared by both list navigators and reset to 1 on every tab switch.
     */
    public static short selectedRow = 1;
    /**
     * Zero-based index of the first visible item of the primary list; row pageIndex+1 (1-based) is
     * shown at the top.
     */
    public static short pageIndex = 0;
    /**
     * Number of rows drawList actually showed, which is the smaller of the item count and the rows
     * that fit; navigateList and updateScrollFlags read it.
     */
    public static byte rowCount = 0;
    public static short itemCount = 0;

    /**
     * secondPageIndex, secondRowCount and secondItemCount play the same roles for the second list as pageIndex,
     * rowCount and itemCount do for the first.
     */
    public static short secondPageIndex = 0;
    public static byte secondRowCount = 0;
    public static short secondItemCount = 0;

    /**
     * Set by updateScrollFlags or updateSecondScrollFlags from whichever list was updated last,
     * since both write the same two fields.
     */
    public static boolean canScrollUp = false;
    public static boolean canScrollDown = false;

    public static boolean tipVisible = false;

    public static String message = null;

    /**
     * Set by handleTabInput and handled after drawing by resetToMain, so the frame that requests
     * the close still draws.
     */
    public static boolean closeRequested = false;

    public static int tickCounter = 0;
    public static int animationFrame = 0;
    public static int offsetX = 0;

    public static int lastInput = 0;

    /**
     * Vertical pixel offset of drawScrollingText; 0 means unscrolled, and negative values move the
     * text up.
     */
    static int cursorX = 0;

    /**
     * Per-call scroll step of drawScrollingText, set to -2 when scrolling starts.
     */
    static int cursorY = 0;

    /**
     * Pause counter of drawScrollingText that delays scrolling by 20 calls; the navigators reset
     * it together with cursorX so a newly selected entry's text starts from the top.
     */
    static int cursorZ = 0;

    public static byte pendingState = 0;

    public static byte currentTab = 0;

    /**
     * Sub-state of tab 4; update dispatches on it before editing, and any value other than 0
     * blocks tab switching.
     */
    byte levelA = 0;

    /**
     * Any value other than 0 blocks tab switching while tab 5 is shown.
     */
    byte levelB = 0;

    public static byte editing = 0;

    /**
     * Selection index interpreted per tab: tabs 0 and 2 use it to index GameScene.teamMembers, and
     * tab 4 at levelA 1 passes menuIndex - 1 as a bag slot.
     */
    byte menuIndex = 0;

    byte category = 0;

    byte memberScrollOffset = 0;

    /**
     * Read once when the class is initialised, so a later change to GameCanvasBase.instance is not
     * seen here.
     */
    public static GameCanvasBase drawer = GameCanvasBase.instance;

    // Length of a bar maxDisplay pixels wide filled to current out of max
    public static int percent(int current, int max, int maxDisplay) {
        // Returns 0 at once rather than dividing by a zero maximum or width.
        if (max == 0 || maxDisplay == 0)
            return 0;
        // Example: current 50, max 100, width 55 gives 2750/100 = 27, close to half of 55.
        return current * maxDisplay / max;
    }

    public static void drawGlyphText(Graphics g, int x, int y, int charWidth, int charHeight, String text, Image font, char[] charSet) {
        char[] charArray = null;
        short drawX = 0;
        if (text != null && charArray == null) {
            charArray = text.toCharArray();
        }
        // Characters outside charSet, and any above code 255, are skipped without moving the pen,
        // so the text closes up around them.
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            int index = -1;
            if (c <= 'ÿ') {
                for (int j = 0; j < charSet.length; j++) {
                    // The loop does not stop at a match, so if a character appears twice in
                    // charSet the last match wins.
                    if (c == charSet[j]) {
                        index = j;
                    }
                }
                if (index != -1) {
                    // Glyphs sit side by side in one strip: clip to one cell and shift the strip under it
                    g.setClip(x + drawX, y, charWidth, charHeight);

                    if (font != null) {
                        // Anchor 20 is TOP|LEFT, so the strip's left edge sits index cells to the
                        // left and cell index falls inside the clip. Example: '3' is index 3, so
                        // with 5-pixel cells the strip is drawn 15 pixels left.
                        g.drawImage(font, x + drawX - index * charWidth, y, 20);

                        drawX = (short) (drawX + charWidth);
                    }
                }
            }
        }
        // Restores the full-screen clip, so callers must not count on any clip they set before
        // calling.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawList(Graphics g, String[] items, int x, int y, int width, int height, int selectedIndex) {
        // Rows are fontHeight tall, and 3 pixels of padding on each side are taken out. Example:
        // height 100 with a 16-pixel font fits (100-6)/16 = 5 rows.
        short lineHeight = (short) fontHeight;
        byte visibleLines = (byte) ((height - 6) / lineHeight);
        short startX = (short) (x + 3);
        short startY = (short) (y + 3);
        // Records the item total so navigateList and updateScrollFlags can work on the list
        // without receiving the array.
        if (itemCount != items.length) {
            itemCount = (short) items.length;
        }
        // When everything fits, all items are drawn and pageIndex is ignored.
        if (items.length <= visibleLines) {
            for (int i = 0; i < items.length; i++) {
                // selectedIndex is 1-based, so the item at array index i is selected when i + 1
                // equals it.
                if (i + 1 == selectedIndex) {
                    // The highlight bar is drawn only during even half-second periods, so it
                    // blinks on and off every 500 ms while the text stays.
                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                        g.setColor(colorCursorBg);
                        g.fillRect(startX - 3, startY, width - 1, lineHeight);
                    }
                    g.setColor(colorText);
                    // Anchor 17 is TOP|HCENTER, so startX + (width-6)/2 is the centre of the
                    // padded row; the subtraction binds before the shift.
                    g.drawString(items[i], startX + (width - 6 >> 1), startY, 17);
                } else {
                    g.setColor(colorMuted);
                    g.drawString(items[i], startX + (width - 6 >> 1), startY, 17);
                }
                startY = (short) (startY + lineHeight);
            }
            if (rowCount != itemCount) {
                rowCount = (byte) itemCount;
            }
        } else {
            // Draws exactly visibleLines items starting at pageIndex; the navigators keep
            // pageIndex at or below itemCount - rowCount so the last index stays inside the array.
            for (int i = pageIndex; i < visibleLines + pageIndex; i++) {
                if (i + 1 == selectedIndex) {
                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                        g.setColor(colorCursorBg);
                        g.fillRect(startX - 3, startY, width - 1, lineHeight);
                    }
                    g.setColor(colorText);
                    g.drawString(items[i], startX + (width - 6 >> 1), startY, 17);
                } else {
                    g.setColor(colorMuted);
                    g.drawString(items[i], startX + (width - 6 >> 1), startY, 17);
                }
                startY = (short) (startY + lineHeight);
            }
            if (rowCount != visibleLines) {
                rowCount = visibleLines;
            }
        }
    }

    /**
     * Moves the shared 1-based selection within [1, itemCount] and scrolls pageIndex one row at a
     * time so the selection stays visible. Returns true only when key 256 is pressed; keys 1 and
     * 16 move the selection and return false. It relies on itemCount and rowCount from the last
     * drawList call.
     */
    public static boolean navigateList() {
        if (GameScreen.isKeyJustPressed(1)) {
            selectedRow = (short) (selectedRow - 1);
            // A new selection restarts drawScrollingText from its unscrolled, paused state.
            cursorX = 0;
            cursorZ = 0;
            if (selectedRow <= 1)
                selectedRow = 1;
            // Moving up onto the row just above the top one scrolls up. Example: pageIndex 3 shows
            // row 4 at the top; stepping from 4 to 3 makes selectedRow equal pageIndex, so
            // pageIndex becomes 2.
            if (selectedRow < itemCount - rowCount + 1 &&
                    pageIndex == selectedRow)
                pageIndex = (short) (pageIndex - 1);
        } else if (GameScreen.isKeyJustPressed(16)) {
            selectedRow = (short) (selectedRow + 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedRow >= itemCount)
                selectedRow = itemCount;
            // Moving down past the last visible row scrolls down, no further than the last full
            // page. Example: rowCount 5, pageIndex 0, stepping to row 6 gives 6 - 0 > 5, so
            // pageIndex becomes 1.
            if (selectedRow - pageIndex > rowCount &&
                    pageIndex < itemCount - rowCount)
                pageIndex = (short) (pageIndex + 1);
        } else if (GameScreen.isKeyJustPressed(256)) {
            return true;
        }
        return false;
    }

    /**
     * Same selection and paging rules as navigateList, applied to the second list: secondPageIndex is
     * the top offset, secondRowCount the visible row count and secondItemCount the total. It moves the same
     * selectedRow.
     */
    public static boolean navigateSecondList() {
        if (GameScreen.isKeyJustPressed(1)) {
            selectedRow = (short) (selectedRow - 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedRow <= 1)
                selectedRow = 1;
            if (selectedRow < secondItemCount - secondRowCount + 1
                    && secondPageIndex == selectedRow)
                secondPageIndex = (short) (secondPageIndex - 1);
        } else if (GameScreen.isKeyJustPressed(16)) {
            selectedRow = (short) (selectedRow + 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedRow >= secondItemCount)
                selectedRow = secondItemCount;
            if (selectedRow - secondPageIndex > secondRowCount
                    && secondPageIndex < secondItemCount - secondRowCount)
                secondPageIndex = (short) (secondPageIndex + 1);
        } else if (GameScreen.isKeyJustPressed(256)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the up/down indicators from the primary list's paging. Example: 8 items, 5 rows,
     * pageIndex 3 gives 3 + 5 == 8, so only up is possible; with 5 or fewer items neither is.
     */
    public static void updateScrollFlags() {
        if (itemCount <= rowCount) {
            canScrollUp = false;
            canScrollDown = false;
        } else if (pageIndex == 0) {
            canScrollUp = false;
            canScrollDown = true;
        } else if (pageIndex + rowCount == itemCount) {
            canScrollDown = false;
            canScrollUp = true;
        } else {
            canScrollDown = true;
            canScrollUp = true;
        }
    }

    /**
     * The same rule as updateScrollFlags, applied to secondPageIndex, secondRowCount and secondItemCount, writing
     * the same two flags.
     */
    public static void updateSecondScrollFlags() {
        if (secondItemCount <= secondRowCount) {
            canScrollUp = false;
            canScrollDown = false;
        } else if (secondPageIndex == 0) {
            canScrollUp = false;
            canScrollDown = true;
        } else if (secondPageIndex + secondRowCount == secondItemCount) {
            canScrollDown = false;
            canScrollUp = true;
        } else {
            canScrollDown = true;
            canScrollUp = true;
        }
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int color, Font font) {
        int startX = x;
        int startY = 0;
        int charWidth = 0;
        // Row spacing comes from GameScreen.lineHeight, not from the passed font, which is only
        // used to measure character widths.
        int lineHeight = GameScreen.lineHeight;
        int endX = x + width;
        char[] chars = text.toCharArray();
        g.setColor(color);
        // Compares references, so only the literal empty-string instance is caught here; other
        // empty strings still go through the loop, which then draws nothing.
        if (text != "" && text != null) {
            // Clipping to the box hides lines that are outside it, or that have scrolled out of
            // it.
            g.setClip(x, y, width, height);
            for (int i = 0; i < text.length(); i++) {
                // '^' forces a line break; lines also wrap when the next glyph would not fit
                if (chars[i] == '^') {
                    startY++;
                    startX = x;
                } else if (endX - startX < charWidth + 5) {
                    startY++;
                    startX = x;
                    // Steps back so that the same character is drawn again at the start of the new
                    // line.
                    i--;
                } else {
                    // cursorX shifts every row by the shared scroll offset, so the whole block
                    // moves up together.
                    g.drawChar(chars[i], startX, y + startY * lineHeight + cursorX, 0);
                    charWidth = font.charWidth(chars[i]);
                    startX += charWidth;
                }
            }
            // Text taller than the box scrolls up after a short pause, then restarts
            if (lineHeight * (startY + 1) > height)
                if (cursorX >= 0) {
                    cursorX = 0;
                    cursorZ++;
                    if (cursorZ >= 20) {
                        cursorZ = 0;
                        cursorY = -2;
                        cursorX += cursorY;
                    }
                } else if (cursorX <= -(lineHeight * (startY + 1))) {
                    cursorX = 0;
                    cursorY = -2;
                } else {
                    cursorX += cursorY;
                }
            g.setClip(0, 0, 240, 320);
            return;
        }
    }

    /**
     * Input is handled before drawing so each frame shows the state after this frame's keys. Each
     * panel is drawn in its own try block, so an exception in one is printed and the rest of the
     * frame, including the close handling and the message, still runs.
     */
    public void drawScreen(Graphics g) {
        update();
        int xpos = 32;
        int ypos = 56;
        try {
            drawMainFrame(g, (short) xpos, (short) ypos);
        } catch (Exception e) {
            System.out.println("drawBaseUI err!!!");
            e.printStackTrace();
        }
        try {
            drawTab(g, (short) xpos, (short) ypos);
        } catch (Exception e) {
            System.out.println("paintStatus err!!!");
            e.printStackTrace();
        }
        // Runs after the panels are drawn, so a close requested this frame takes effect only after
        // that frame is drawn.
        resetToMain();
        drawPopup(g, message);
    }

    /**
     * Chooses the panel from currentTab; values outside 0 to 5 draw no panel.
     */
    void drawTab(Graphics g, short x, short y) {
        switch (currentTab) {
            case 0:
                drawPartyPanel(g, x, y);
                break;
            case 1:
                paintMode(g, x, y);
                break;
            case 2:
                drawDetailPanel(g, x, y);
                break;
            case 3:
                drawMainPage(g, x, y);
                break;
            case 4:
                drawModeView(g, x, y);
                break;
            case 5:
                paintCurrentState(g, x, y);
                break;
        }
    }

    public void update() {
        // Runs first so a tab switch resets the selection and sub-state before the handler for the
        // new tab sees them.
        handleTabInput();
        // Any key press also dismisses a shown error, in addition to the dismiss keys checked in
        // handleTabInput.
        if (GameScreen.isAnyKeyJustPressed() && tipVisible) {
            tipVisible = false;
        }
        switch (currentTab) {
            case 0:
                switch (editing) {
                    case 0:
                        handleSlotMove();
                        break;
                }
                break;
            case 1:
                switch (editing) {
                    case 0:
                        handleMainInput();
                        break;
                    case 1:
                        handleCategorySelect();
                        break;
                    case 2:
                        handleItemSelect();
                        break;
                    case 3:
                        handleActionInput();
                        break;
                }
                break;
            case 2:
                switch (editing) {
                    case 0:
                        handleSlotChoose();
                        break;
                    case 1:
                        handleCategoryCancel();
                        break;
                }
                break;
            case 3:
                switch (editing) {
                    case 0:
                        updateSelection();
                        break;
                    case 1:
                        updateMenuInput();
                        break;
                    case 2:
                        updateMemberInput();
                        break;
                }
                break;
            case 4:
                // Tab 4 dispatches on levelA first and then on editing, so editing means different
                // steps at each level.
                switch (levelA) {
                    case 0:
                        handleMenuKeys();
                        break;
                    case 1:
                        switch (editing) {
                            case 0:
                                handleItemSelection();
                                break;
                            case 1:
                                handleConfirmDialog();
                                break;
                        }
                        break;
                    case 2:
                        switch (editing) {
                            case 0:
                                handleSelect();
                                break;
                            case 1:
                                startList();
                                break;
                            case 2:
                                handleStrategy();
                                break;
                        }
                        break;
                    case 3:
                        switch (editing) {
                            case 0:
                                enterItemList();
                                break;
                            case 1:
                                useItem();
                                break;
                        }
                        break;
                }
                break;
            case 5:
                updateState();
                break;
        }
    }

    /**
     * Applies a close requested in handleTabInput: resets the tab and sub-state so the menu
     * reopens on tab 0, sets pendingState to 1, and closes the menu through the canvas screen.
     * That screen must be a GameScene or the cast throws.
     */
    void resetToMain() {
        if (closeRequested) {
            closeRequested = false;
            pendingState = 1;
            currentTab = 0;
            menuIndex = 0;
            memberScrollOffset = 0;
            editing = 0;
            ((GameScene) GameCanvasBase.instance.screen).closeMenu();
        }
    }

    void handleTabInput() {
        // Tabs switch only while no sub-menu of the current tab is open
        if ((editing != 0 &&
                currentTab != 4 && currentTab != 5) || (
                currentTab == 4 && levelA != 0) || (
                currentTab == 5 && levelB != 0))
            return;
        // Key 64 moves to the previous tab and wraps from 0 to 5; key 4 moves to the next and
        // wraps from 5 to 0.
        if (GameScreen.isKeyJustPressed(64)) {
            currentTab--;
            if (currentTab < 0)
                currentTab = 5;
            // Tab 3 starts with menuIndex 1 while every other tab starts at 0.
            if (currentTab == 3) {
                menuIndex = 1;
                selectedRow = 1;
            } else {
                menuIndex = 0;
            }
            if (currentTab == 4) {
                cursorX = 0;
                levelA = 0;
            }
            // Clears every list, scroll and sub-menu position so the new tab opens at its first
            // row with unscrolled text.
            editing = 0;
            category = 0;
            memberScrollOffset = 0;
            pageIndex = 0;
            secondPageIndex = 0;
            cursorX = 0;
            selectedRow = 1;
            cursorZ = 0;
        } else if (GameScreen.isKeyJustPressed(4)) {
            currentTab++;
            if (currentTab > 5)
                currentTab = 0;
            if (currentTab == 3) {
                selectedRow = 1;
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            category = 0;
            memberScrollOffset = 0;
            pageIndex = 0;
            cursorX = 0;
            secondPageIndex = 0;
            selectedRow = 1;
            cursorZ = 0;
            levelA = 0;
        } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
            closeRequested = true;
        } else if (GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyJustPressed(256)) {
            if (tipVisible) {
                tipVisible = false;
            }
        }
    }

    /**
     * Draws the 176x208 panel: a fill and background image, a three-line border, a row of six
     * tabs, two soft-button cells, four corner pieces and the content box below the tabs.
     */
    void drawMainFrame(Graphics g, short x, short y) {
        int paddingY = 0;
        int paddingX = 0;
        int initWidth = 176;
        int initHeight = 208;
        // frameColors and backgroundColors both have four entries, so this fills with the last
        // background colour, the one after the border lines.
        g.setColor(backgroundColors[frameColors.length - 1]);
        g.fillRoundRect(x, y, initWidth, initHeight, 0, 0);
        g.drawImage(images[10], x, y, 0);
        // Each pass draws one rectangle inset by one more pixel, giving three nested border lines
        // from the first three colours.
        for (int i = 0; i < backgroundColors.length - 1; i++) {
            g.setColor(backgroundColors[i]);
            g.drawRoundRect(x + i, y + i, initWidth - i * 2 - 1, initHeight - i * 2 - 1, 0, 0);
        }
        short startX = (short) (x + 4);
        short y2 = (short) (y + 3);
        int item_width = 28;
        byte[] indexArray = {0, 1, 2, 3, 4, 5, 6};
        // Six 28-pixel tabs from x+4 span 168 of the 176 pixels. The current tab uses the lighter
        // frame and cell i, and the others use cell i + 8.
        for (int i = 0; i < 6; i++) {
            if (i == currentTab) {
                drawRoundFrame(g, startX, y2, 28, 15, 0, 0, buttonColors2);
                drawClippedImage(g, images[9], startX, y2, 28, 15, indexArray[i]);
            } else {
                drawRoundFrame(g, startX, y2, 28, 15, 0, 0, gradientColorsI);
                drawClippedImage(g, images[9], startX, y2, 28, 15, indexArray[i] + 8);
            }
            startX = (short) (startX + item_width);
        }
        drawRoundFrame(g, x + 3, y + initHeight - 18, 28, 15, 0, 0, buttonColors2);
        // The left soft-button cell depends on context: on tab 4 at levelA 1, 16 or 17 according
        // to Fighter.isBagSlotUsed(menuIndex - 1); cell 14 on tab 0 or when the tab's count is 0
        // or less; otherwise 6.
        if (currentTab == 4 && levelA == 1) {
            if (Fighter.isBagSlotUsed(menuIndex - 1)) {
                drawClippedImage(g, images[9], x + 3, y + initHeight - 18, 28, 15, 16);
            } else {
                drawClippedImage(g, images[9], x + 3, y + initHeight - 18, 28, 15, 17);
            }
        } else if (currentTab == 0 || (currentTab == 2 && GameScene.teamMembers[menuIndex].carriedCount <= 0) || (currentTab == 3 && Fighter.itemSlotCounts[5] <= 0) || (currentTab == 4 && levelA == 3 &&
                Fighter.itemSlotCounts[6] <= 0)) {
            drawClippedImage(g, images[9], x + 3, y + initHeight - 18, 28, 15, 14);
        } else {
            drawClippedImage(g, images[9], x + 3, y + initHeight - 18, 28, 15, 6);
        }
        drawRoundFrame(g, x + initWidth - 30, y + initHeight - 18, 28, 15, 0, 0, buttonColors2);
        drawClippedImage(g, images[9], x + initWidth - 30, y + initHeight - 18, 28, 15, 7);
        short y3 = (short) images[0].getWidth();
        short p1 = (short) images[0].getHeight();
        // The same corner image, mirrored, for all four corners
        g.drawImage(images[0], x, y, 20);
        drawer.drawImageRegion(images[0], x + initWidth, y, GameCanvasBase.flagsToInt(true, false), 24);
        drawer.drawImageRegion(images[0], x + initWidth, y + initHeight, GameCanvasBase.flagsToInt(true, true), 40);
        drawer.drawImageRegion(images[0], x, y + initHeight, GameCanvasBase.flagsToInt(false, true), 36);
        short y1 = (short) (x + 3);
        // The content box starts 15 pixels below the tab row, just under the tabs.
        drawFramedBox(g, x, (short) (y2 + 15), initWidth, 172, 0, 0, backgroundColors, true, false);
    }

    /**
     * Draws tab 0: a column of member portraits, a summary box for the member at menuIndex (name,
     * level, experience bar), and a stats box with HP and MP bars and eight attribute rows. It
     * reads GameScene.teamMembers[menuIndex] directly, so that slot must not be null.
     */
    void drawPartyPanel(Graphics g, short x, short y) {
        short xpos = (short) (x + 5);
        short ypos = (short) (y + 23);
        byte[] arrayIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        short y1 = 0;
        for (int i = 0; i < GameScene.teamSize; i++) {
            // Empty slots are skipped without advancing y1, so the portraits that are drawn stack
            // with no gaps.
            if (null != GameScene.teamMembers[i]) {
                drawRoundFrame(g, xpos + 16, ypos + y1, 62, 23, 10, 10, barColors);
                // The selected portrait also gets the marker image while no sub-menu is open;
                // every other portrait is covered with the images[14] overlay.
                if (i == menuIndex) {
                    g.drawImage(images[3 + i], xpos + 18, ypos + 2 + y1, 20);
                    if (editing == 0) {
                        drawer.drawImageRegion(images[12], xpos + 5, ypos + 22 + y1, GameCanvasBase.flagsToInt(true, false), 33);
                    }
                } else {
                    g.drawImage(images[3 + i], xpos + 18, ypos + 2 + y1, 20);
                    g.drawImage(images[14], xpos + 18, ypos + 2 + y1, 20);
                }
                y1 = (short) (y1 + 27);
            }
        }
        int bx = xpos + 10;
        int by = ypos + 88;
        drawRoundFrame(g, bx, by, 72, 62, 10, 10, barColors);
        g.setColor(16777215);
        g.drawString(GameScene.teamMembers[menuIndex].name, bx + 36, by + 4, 17);
        drawClippedImage(g, images[8], bx + 5, by + 27, 29, 17, 10);
        // Numbers are drawn with the glyph strip, so only characters in digitChars appear,
        // including a leading '-'. Example: 123 draws cells 1, 2, 3, each 5 pixels apart.
        drawGlyphText(g, bx + 38, by + 30, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].level), images[6], digitChars);
        // percent scales experience toward the next level onto the 55-pixel bar. Example: 50 of
        // 100 gives 27 pixels.
        drawProgressBar(g, bx + 8, by + 50, 55, percent(GameScene.teamMembers[menuIndex].exp, GameScene.teamMembers[menuIndex].nextExp, 55), colorHighlight);
        bx = (short) (xpos + 84);
        by = ypos;
        drawRoundFrame(g, bx, by, 82, 162, 10, 10, barColors);
        drawClippedImage(g, images[8], bx + 2, by, 29, 17, arrayIndex[0]);
        // HP and MP use 26-pixel bars, so 30 of 60 HP fills 13 pixels.
        drawProgressBar(g, bx + 40, by + 8, 26, percent(GameScene.teamMembers[menuIndex].hp, GameScene.teamMembers[menuIndex].maxHp, 26), redColor);
        short add = 8;
        short by1 = (short) (by + 15);
        drawClippedImage(g, images[8], bx + 2, by1, 29, 17, arrayIndex[1]);
        drawProgressBar(g, bx + 40, by1 + add, 26, percent(GameScene.teamMembers[menuIndex].mp, GameScene.teamMembers[menuIndex].maxMp, 26), blueColor);
        byte[] arrayIndex1 = {0, 1, 2, 3, 4, 5, 6, 7};
        add = 16;
        short bx2 = (short) (bx + 2);
        // The attribute rows start 17 pixels under the MP row and step 16 pixels apart, so the
        // eight rows take 128 pixels of the 162-pixel box.
        short by2 = (short) (by1 + 17);

        // Each attribute row has an icon from images[13], a label cell from images[8] offset one
        // pixel up, a separator line along the row's bottom edge, and the value in glyph digits.
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[0]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[2]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].attackRating), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[1]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[3]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].speedRating), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[2]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[4]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].attack), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[3]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[5]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].defense), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[4]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[6]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].speed), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[5]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[7]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].magicAttack), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[6]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[8]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].hit), images[6], digitChars);
        by2 = (short) (by2 + add);
        // The last row uses icon 7 and label cell 9. Any new row must advance by2 by add first and
        // take the next icon and label index.
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[7]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[9]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].dodge), images[6], digitChars);
    }

/*
 * Runs a four-stage equipment menu: choose a team member, choose an equipment category, choose an
 * item from that category's shared stock, then equip or unequip it from a small action box. The
 * static editing field holds the stage. The handle methods read Input and the soft keys once per
 * call and move between stages, and paintMode draws the screen for the current stage. Category and
 * item cursors are 1-based: they live in selectedRow, are copied into category and actionIndex,
 * and every array lookup subtracts one. Fighter.itemSlots pairs each stock entry's item id ([0])
 * with the index of the member holding it, or -1 ([1]); the stat panel and the equip logic both
 * read these pairs.
 */
    /**
     * Images used by index: 3+i are member portraits, 6 is the glyph strip for stat numbers, 8 and
     * 13 are clipped label and icon sheets, 12 is the cursor, and 14 is the overlay laid on
     * unselected portraits.
     */
    // public static Image[] images;
    // public static int colorDark = 0x342329;      // 深紫褐
    // public static int colorText = 0xFFF8D4;      // 米白（文字）
    // public static int blueColor = 0x019EEB;      // 蓝色
    // public static int colorHighlight = 0xFD7801; // 橙色
    // public static int colorAccent = 0xDCA97A;    // 浅棕
    /**
     * Colours for the rounded frames that back every panel on these screens.
     */
    // public static int[] barColors = {0x17171F, 0x2D2B38, 0x363346};  // 圆角框颜色
    /**
     * Colours passed to drawRoundFrameWithMarks when paintDetailPanel draws the action box.
     */
    // public static int[] bannerColors = {colorDark, colorLight, colorDark ,lightCyanColor }; // 操作框颜色
    /**
     * Lookup table passed to drawGlyphText together with images[6]. The 'u' and 'd' entries are
     * the suffixes that paintItemList appends to stat values that rise or fall.
     */
    // public static final char[] digitChars = {'0','1', '2', '3', '4', '5',
                                                // '6', '7', '8', '9', '+','-', 'X', '/','u','d'};

    /**
     * Moves the member cursor the same way handleSlotMove's siblings do, and also moves memberScrollOffset as
     * a scroll offset over the member rows. Cancel closes the menu through GameScene.closeMenu.
     */
    void handleSlotMove(){
      if (GameCanvasBase.isKeyJustPressed(1)) {         // 上移
            menuIndex--; 
            if (menuIndex < 0){
                menuIndex = 0;
            }
            // memberScrollOffset steps back only when the cursor moves onto the row just above the offset.
            // With teamSize 4 and memberScrollOffset 2, moving up to row 2 leaves it at 2, and moving up to
            // row 1 drops it to 1.
            if (menuIndex <= GameScene.teamSize - 2) {        
                if(menuIndex+1 == memberScrollOffset){
                    memberScrollOffset--;
                    if (memberScrollOffset <= 0){
                        memberScrollOffset = 0;
                    }
                } 
            } 

        } else if (GameCanvasBase.isKeyJustPressed(16)) { //下移
            menuIndex++;
            // Clamp first, then step back once if the slot is empty. Only one empty slot at the
            // end is skipped this way, so the code assumes members fill the array from the front.
            if (menuIndex >= GameScene.teamSize - 1){
                menuIndex = (byte)(GameScene.teamSize - 1);
            }
            if(GameScene.teamMembers[menuIndex] == null){
                menuIndex--;
            }
            // Every down press from row 2 or lower raises memberScrollOffset, capped at teamSize-2. With
            // teamSize 4, reaching row 3 gives memberScrollOffset 2.
            if (menuIndex >= 2) {
                  memberScrollOffset++;
                  if (memberScrollOffset >= GameScene.teamSize - 2) {
                         memberScrollOffset = (byte)(GameScene.teamSize - 2);
                      }
            }
           
           
        } else if (GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128) || GameCanvasBase.isKeyJustPressed(2)) {// 关闭当前页面
                ((GameScene)GameCanvasBase.instance.screen).closeMenu();
         } 
     }

    /**
     * Shared 1-based list cursor. Every stage change resets it to 1 so the next list opens on its
     * first row.
     */
    // public static short selectedRow = 1;
   // public static short pageIndex = 0;
   /**
    * Horizontal pixel offset of the scrolling description. It is static, so every scrolling text
    * shares one position, and the shown code never resets it when the selected item changes.
    */
   public static short marqueeOffset = 0; //滚动字符串绘制偏移量
   // public static boolean canScrollUp = false;
   // public static boolean canScrollDown = false;

    /**
     * Set together when an equip or unequip action is refused. message is painted by drawMessage
     * in paintSlotList.
     */
    // public static boolean tipVisible = false;  // 记录是否已经提示过
    // public static String message = null;
        
    /**
     * Index into GameScene.teamMembers for the member being edited. It is a byte, so moving up
     * from 0 gives -1 before the clamp restores 0.
     */
    // byte menuIndex = 0;
    /**
     * 1-based index into equipCategories[0] and Fighter.itemSlots, or 0 after returning to member
     * selection.
     */
    // byte category = 0;
    byte actionIndex = 0;
    /**
     * actionCursor wraps over 0..2 for the three action rows. actionState is the action box's
     * sub-state: 0 shows the menu, 1 a result text, 2 drawConfirm.
     */
    byte actionCursor = 0; // 操作菜单的光标位置
    // byte memberScrollOffset = 0;
    byte actionState = 0;

    /**
     * Static, so it is shared by every Dialog instance and survives between openings unless a
     * handler resets it.
     */
    // public static byte editing = 0; //当前正在编辑的模式: 0=队员选择, 1=装备分类选择, 2=物品列表, 3=装备操作

    /**
     * Stages 0 and 1 share one layout, and paintSlotList tells them apart by reading editing.
     * Stage 3 paints the item list first so the action box lands on top of it.
     */
    void paintMode(Graphics g, int x, int y){
        switch(editing){
            case 0:
                paintSlotList(g, x, y);
                break;
            case 1:
                paintSlotList(g, x, y); 
                break;
            case 2:
                paintItemList(g, x, y);
                break;
            case 3:
                paintItemList(g, x, y); 
                paintDetailPanel(g, x, y);
                break;
        }
    }
    /**
     * Row 0 holds the category names, indexed by category-1. Row 1 holds the hint shown under the
     * lists outside stage 0.
     */
    String[][] equipCategories = {
        { "武器", "头盔", "护甲", "鞋子", "饰品"},
        {"查看详细信息"}
    };

    /**
     * Copied once when the Dialog class is initialised, so a later change to
     * GameCanvasBase.instance is not seen here.
     */
    // public static GameCanvasBase drawer = GameCanvasBase.instance;

    /**
     * Draws the member column, the category box to its right and a description panel below them.
     * The cursor sprite appears only in stage 0, and the scroll markers only in stage 1.
     */
    void paintSlotList(Graphics g, int x, int y) {
 
        short orginX = (short)(x + 5);
        short orginY = (short)(y + 35);
        short levelButtoms = 0;
        for (int i = 0; i < GameScene.teamSize; i++) {
            // Empty slots are skipped without advancing levelButtoms, so the drawn rows stay
            // packed. Portraits are still picked by the array index i.
            if (GameScene.teamMembers[i] == null) continue;
            // 绘制背景
            drawRoundFrame(g, orginX + 16, orginY + levelButtoms, 62, 23, 10, 10, barColors);
              // 绘制队员图片
              if (i == menuIndex) {// 选中的队员
                g.drawImage(images[3 + i], orginX + 18, orginY + 2 + levelButtoms, Graphics.TOP | Graphics.LEFT);
                if(editing == 0){
                    drawer.drawImageRegion(images[12], orginX + 5 , orginY + 22 + levelButtoms, GameCanvasBase.flagsToInt(true, false), 33);
                }
            } else {
                // 绘制静态图片
                g.drawImage(images[3 + i], orginX + 18, orginY + 2 + levelButtoms, Graphics.TOP | Graphics.LEFT);
                // 未选中时叠加图片
                g.drawImage(images[14], orginX + 18, orginY + 2 + levelButtoms, Graphics.TOP | Graphics.LEFT);
            }
            // Rows are 27 px apart, which leaves a 4 px gap under each 23 px frame.
            levelButtoms+=27; 
        }
         // 绘制装备分类列表 
        orginX += 83; // 向右移动83个像素
        // The category box starts 83 px to the right of the member column, at x+88.
        drawRoundFrame(g, orginX , (short)orginY,  82, 77, 10, 10, barColors);
        drawList(g, equipCategories[0], orginX , (short)orginY, 82, 80, category);
        if (editing == 1) { 
            // Scroll markers are centred on the box (82/2 = 41) and refreshed from
            // updateScrollFlags just before drawing.
            updateScrollFlags();
            drawBlinkMarkers(g, orginX + 41, (short)orginY,80, canScrollUp, canScrollDown);
        }

        // 绘制说明面板
        orginX -= 80;
        // Net shift is +3 px, so the panel sits at x+8, y+125, below both columns.
        orginY += 90;
        drawRoundFrame(g, orginX , orginY, 160, 50, 10, 10,barColors); 
        // 绘制队员名称或提示文字
        g.setColor(colorText);
        // In stage 0 this reads teamMembers[menuIndex].name, so menuIndex must point at a non-null
        // member.
        if(editing == 0){
            g.drawString(GameScene.teamMembers[menuIndex].name, orginX + 5, orginY + 5, Graphics.LEFT | Graphics.TOP);
        }else{
            g.drawString(equipCategories[1][0], orginX + 5, orginY + 5, Graphics.LEFT | Graphics.TOP);
        }

        // Draws the shared message, which the action handler sets on a refused equip or unequip.
        drawPopup(g, message);
    }

// 选择队员处理
     void handleMainInput(){
            // Member selection with the same cursor rules as handleSlotChoose. Here, confirming
            // enters category selection without checking carriedCount, and cancel does nothing.
            if (GameCanvasBase.isKeyJustPressed(1)) {         // 上移
                menuIndex--; 
                if (menuIndex < 0){
                    menuIndex = 0;
                }
            } else if (GameCanvasBase.isKeyJustPressed(16)) { //下移
                menuIndex++;
                if (menuIndex >= GameScene.teamSize - 1){
                    menuIndex = (byte)(GameScene.teamSize - 1);
                }
                if(GameScene.teamMembers[menuIndex] == null){
                    menuIndex--;
                }
                
            } else if (GameCanvasBase.isSoftKey2JustPressed() || GameCanvasBase.isKeyJustPressed(256)) { 
                // category and selectedRow both start at 1 so the first category is
                // highlighted.
                editing = 1; //切换至装备界面
                category = 1;
                selectedRow = 1;
            } else if (GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128)|| GameCanvasBase.isKeyJustPressed(2)) {
                // 不做处理
            } 
     }

    /**
     * Category selection. A true return from navigateList counts as confirm, like soft key 2.
     */
    void handleCategorySelect(){
        // category is refreshed from selectedRow before navigateList runs, so it holds the
        // cursor value from the start of this call.
        category = (byte) selectedRow; 
        if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) { 
            // Entering the item list resets the item cursor to the first row and the page to 0.
            editing = 2;
            actionIndex = 1;
            selectedRow = 1;
            pageIndex = 0;
        } else if ( GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128) || GameCanvasBase.isKeyJustPressed(2)) {
            // Back to member selection. category 0 marks that no category is chosen.
            editing = 0;
            category = 0;
            selectedRow = 1;
            pageIndex = 0;
        }
    }  

    /**
     * Draws the chosen member's portrait, the category title, the category's item list, a
     * scrolling description and an eight-stat comparison grid. category must be 1..5, and when
     * items exist actionIndex must be 1..count.
     */
    void paintItemList(Graphics g, int x,  int y){
        
        short orginX = (short)(x + 5);
        short orginY = (short)(y + 23);
        // 绘制背景
        drawRoundFrame(g, orginX  , orginY + 5, 62, 23, 10, 10, barColors);// 队员图片背景
        // 绘制当前选中的队员图片
        g.drawImage(images[3 + menuIndex], orginX + 2, orginY + 7, Graphics.TOP | Graphics.LEFT);
            // 绘制当前选中的分类 
        drawRoundFrame(g, orginX , orginY + 30, 80, 23, 10, 10, barColors);// 标题背景
        // The title is the category name with a fixed suffix. A category of 0 here would index -1.
        drawOutlinedString(g, equipCategories[0][category - 1] + "列表", orginX + 40, orginY + 32, 0xD0D5FB, 0x18171F, Graphics.TOP | Graphics.HCENTER);

        //绘制当前物品列表
        drawRoundFrame(g, orginX + 82, orginY + 5, 82, 50, 10, 10, barColors);// 列表背景

        // 计算当前分类装备数量
        short count =  (short)Fighter.itemSlotCounts[category - 1];
        // Arrays sized to the category's item count. With count 0 they are empty and only "无" is
        // drawn.
        String[] itemName = new String[count];
        String[] itemDescription = new String[count];
        if(count > 0){
            int i = 0;
            for(; i < count; i++){
                // Each stock entry's [0] is an item id into Item.items. The same entry's [1]
                // (holder index) is read by handleActionInput.
                itemName[i] = ItemData.items[Fighter.itemSlots[category - 1][i][0]].name;
                itemDescription[i] = ItemData.items[Fighter.itemSlots[category - 1][i][0]].description;
            }
            drawSkillList(g, itemName, orginX + 82, orginY + 8, 82, 48, actionIndex); // 画物品名称
            // Markers are centred on the 82 px list at +41.
            updateScrollFlags();
            drawBlinkMarkers(g, orginX + 82 + 41, orginY + 5 ,50, canScrollUp, canScrollDown);
        }else{
            // 画无
            g.setColor(colorText);
            // Centred on the empty list box when the category has no items.
            g.drawString("无", orginX + 82 + 41, orginY + 20, Graphics.TOP | Graphics.HCENTER);
        }
        // 画物品的功能描述 
        orginY += 6;
        g.setColor(0x1E1D25);
        // Drawn even when there are no items, so the description strip keeps its background.
        g.fillRoundRect(orginX, orginY + 58, 165, 22, 10, 10); // 描述背景
        if(count > 0){
            // Needs 1 <= actionIndex <= count, because it indexes itemDescription[actionIndex-1].
            drawScrollingText(g, itemDescription[actionIndex - 1], orginX + 5, orginY + 58, 155, 22, 0xD0D5FB); // 字符串移动 
        }

        // 属性面板
        orginY += 83;
        // The eight stats form a 2-column grid: the x offset toggles by 80 and rows sit at y
        // offsets 3, 19, 35 and 51. Each cell gets an icon, a label, an underline and a value.
        drawRoundFrame(g, orginX, orginY, 165, 72, 10, 10, barColors); // 属性背景
        
        // Identity table, so icon k uses frame k and label k uses frame k+2.
        byte[] relatividx = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        int levelButtoms = 0; // 当前属性行的纵向偏移
        levelButtoms += 3;

        String result = "";
        int colorValue = 0;
        //第一项 
          drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[0]);
        // The label strip sits 1 px higher than the icon.
        drawClippedImage(g, images[8], orginX + 18, orginY -1 + levelButtoms, 29, 17, relatividx[2]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15 , orginX + 78 , orginY + levelButtoms + 15); 
        // Compares the highlighted item with the item the member already wears in this category.
        // For example, attackBonus 12 against a worn 8 gives +4. With nothing worn (-1), the item's
        // own value decides the sign.
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].useRange) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange;
            // Draws the candidate's own value, not the difference, and adds 'u' if it beats the
            // worn item or 'd' if it is worse. For example, 12 against 8 shows "12u", and 12
            // against 15 shows "12d".
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + String.valueOf('d') : ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第二项
        levelButtoms = 3;
        // Second column, same row. levelButtoms was reset to 3 just above it.
        orginX += 80;
        drawClippedImage(g, images[13],  orginX + 2, orginY + levelButtoms, 16, 16, relatividx[1]);
        drawClippedImage(g, images[8], orginX + 18, orginY -1 + levelButtoms, 29, 17, relatividx[3]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20, orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].useValue) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        // 第三项
        levelButtoms += 16;
        // Back to the left column. levelButtoms grew by 16 for the next row, and each later row
        // follows the same pattern.
        orginX -= 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[2]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[4]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].attackBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].attackBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].attackBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].attackBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].attackBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].attackBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第四项
        orginX += 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[3]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[5]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defenseBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].defenseBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defenseBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defenseBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defenseBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defenseBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第五项
        levelButtoms += 16;
        orginX -= 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[4]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[6]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].speedBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第六项
        orginX += 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[5]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[7]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].magicBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].magicBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].magicBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].magicBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].magicBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].magicBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第七项
        levelButtoms += 16;
        orginX -= 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[6]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[8]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hitBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].hitBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hitBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hitBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hitBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hitBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
        //第八项
        orginX += 80;
        drawClippedImage(g, images[13], orginX + 2, orginY + levelButtoms, 16, 16, relatividx[7]);
        drawClippedImage(g, images[8], orginX + 18, orginY - 1 + levelButtoms, 29, 17, relatividx[9]); 
        g.setColor(0x716D8E);
        g.drawLine(orginX + 20 , orginY + levelButtoms + 15, orginX + 78, orginY + levelButtoms + 15); 
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equipmentIds[category - 1] != -1) ? 
                            (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].dodgeBonus - ItemData.items[GameScene.teamMembers[menuIndex].equipmentIds[category - 1]].dodgeBonus) : 
                            ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].dodgeBonus;
            result = colorValue > 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].dodgeBonus + String.valueOf('u') : colorValue < 0 ? ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].dodgeBonus + String.valueOf('d') : (ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].dodgeBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
       
    
    }


    /**
     * Item list input. Confirm opens the action box only when the category holds at least one
     * item, and resets its cursor and sub-state.
     */
    void handleItemSelect(){
        // Copied before navigation, just as handleCategorySelect copies category.
        actionIndex = (byte)selectedRow;
        if(navigateList() || GameCanvasBase.isSoftKey2JustPressed()){
            // With an empty category, confirm does nothing, which keeps actionIndex-1 lookups out
            // of an empty stock.
            if(Fighter.itemSlotCounts[category - 1] > 0){
                editing = 3;
                actionCursor = 0;
                actionState = 0;
        }
        }else if (GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(2) || GameCanvasBase.isKeyJustPressed(128)) {// 返回分类选择
            // Back to category selection, always on the first category whatever was chosen before.
            editing = 1;
            actionIndex = 0;
            category = 1;
            selectedRow = 1;
            pageIndex = 0;
        }
    }

    /**
     * The box uses fixed screen coordinates (80,56, 80x100). Only drawConfirm receives x and y.
     */
    void paintDetailPanel(Graphics g, int x, int y){
        drawRoundFrameWithMarks(g, 80, 56, 80, 100, 0, 0, bannerColors, true, true);// 操作框背景
        g.setColor(colorText);
        
        // The actionState sub-state decides whether the three action labels, a single result text or
        // the confirm view is drawn.
        switch(actionState)
        {   
           // actionCursor: 0=装备, 1=卸载, 2=返回
            case 0:
                g.drawString(menuLabels[0], 90, 66, Graphics.LEFT | Graphics.TOP);
                g.drawString(menuLabels[34], 90, 91, Graphics.LEFT | Graphics.TOP); 
                g.drawString(menuLabels[7], 90, 116, Graphics.LEFT | Graphics.TOP);
                // The cursor moves 25 px per action row, matching the label rows at y 66, 91 and
                // 116.
                g.drawImage(images[12], 130, 66 + actionCursor * 25  , Graphics.TOP | Graphics.LEFT);  
                break;
            case 1:
                g.drawString(menuLabels[3], 120, 91, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                drawItemSlot(g, menuLabels[33], x, y);
                break; 
        }

    }

   /**
    * Input for the action box. Up and down wrap the cursor. Confirm runs equip, unequip or back
    * when actionState is 0, and closes the result text when actionState is 1. Cancel always returns to the
    * item list.
    */
   void handleActionInput() {
        if (GameCanvasBase.isKeyJustPressed(16))
        {
            // actionCursor is a byte, so wrapping is done by hand: 2+1 becomes 0 and 0-1 becomes 2.
            actionCursor += 1;
            if (actionCursor > 2)
            {
                actionCursor = 0;
            }
        }
        else if (GameCanvasBase.isKeyJustPressed(1))
        {
            actionCursor -= 1;
            if (actionCursor < 0)
            {
                actionCursor = 2;
            }
        } 
        else if (GameCanvasBase.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed())// 确认
        { 
            switch(actionState){
                case 0:
            switch (actionCursor){
                case 0:
                    // An item may be worn only when its slot equals the member's index, or when
                    // its slot is 3. Otherwise the refusal text is stored and this break leaves
                    // the inner switch.
                    if ((ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].slot != GameScene.teamMembers[menuIndex].id) && ItemData.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].slot != 3)
                    { 
                        // 当前队员不能装备此物品
                        tipVisible = true;
                        message = menuLabels[4];
                        break;   
                    } 
                    else
                    { 
                        // Holder of this stock entry. -1 means free, otherwise the index of the
                        // member wearing it.
                        if(Fighter.itemSlots[category - 1][actionIndex - 1][1] != -1){
                                // If the member already wears it, only the result text is shown
                                // and no stats change.
                                if( Fighter.itemSlots[category - 1][actionIndex - 1][1] == GameScene.teamMembers[menuIndex].id){// 已由当前队员装备
                                    actionState = 1;
                                    break;
                                } else{
                                    // Another member wears it: it is taken off that member and
                                    // their totals are recomputed before this member equips it.
                                    // teamMembers is indexed by the holder value, so member index
                                    // and array position must agree.
                                    byte fighterIndex = (byte)Fighter.itemSlots[category - 1][actionIndex - 1][1];
                                    GameScene.teamMembers[fighterIndex].unequip((byte)(category - 1));// 卸载装备
                                    GameScene.teamMembers[fighterIndex].sumEquipBonuses();
                                    GameScene.teamMembers[fighterIndex].recalcTotals();
                                    actionState = 1; // 显示结果提示
                                    GameScene.teamMembers[menuIndex].equipItem((byte)(category - 1), (byte)(actionIndex - 1));
                                    GameScene.teamMembers[menuIndex].sumEquipBonuses();
                                    GameScene.teamMembers[menuIndex].recalcTotals();// 重新计算总属性
                                    break;
                                }
                        }
                            // Free item: equip it, then recompute bonuses and totals in the same
                            // order as the other equip path.
                            actionState = 1; // 显示结果提示
                            GameScene.teamMembers[menuIndex].equipItem((byte)(category - 1), (byte)(actionIndex - 1));
                            GameScene.teamMembers[menuIndex].sumEquipBonuses();
                            GameScene.teamMembers[menuIndex].recalcTotals();// 重新计算总属性
                    }
                    break;
                case 1:
                    {
                        // 只能卸载当前队员自己的装备
                        if(Fighter.itemSlots[category - 1][actionIndex - 1][1] == GameScene.teamMembers[menuIndex].id){
                            // Unequip works only when this member is the holder. It then returns
                            // straight to the item list with the cursors reset.
                            GameScene.teamMembers[menuIndex].unequip((byte)(category - 1));// 卸载装备
                            GameScene.teamMembers[menuIndex].sumEquipBonuses();
                            GameScene.teamMembers[menuIndex].recalcTotals();
                            editing = 2;
                        actionCursor = 0;
                        actionIndex = 1;
                        selectedRow = 1;
                        pageIndex = 0;
                        } else{
                            // Refused when the item is free or worn by someone else. The text goes
                            // to the shared message.
                            tipVisible = true;
                            message = menuLabels[36];
                        }
                    }
                    break;
                case 2:
                    editing = 2; // 返回物品列表
                    actionCursor = 0;
                break;
                default:
                    break;
                }
                break;
                // Confirm on the result text returns to the list. actionState stays 1 here, and
                // handleItemSelect clears it on the next entry into stage 3.
                case 1: 
                    editing = 2;
                    actionCursor = 0;
                    break;
            
            default:
                break;
            }
        }
        else if (GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128) || GameCanvasBase.isKeyJustPressed(2))// 返回物品列表
        {
            // Cancel clears both the action cursor and the sub-state, unlike the confirm path
            // through actionState 1.
            editing = 2;
            actionCursor = 0;
            actionState = 0;
        }
    }

    /**
     * Draws text clipped to the box at the shared marqueeOffset and moves it 4 px left on each
     * call. Once the text has fully left the box, it re-enters from the right edge. For example,
     * with width 155 and text width 100, the offset runs 0, -4, … -100, then jumps to 155. The
     * clip is then reset to the full 240x320 screen for the drawing that follows.
     */
    static void drawScrollingText(Graphics g, String text, int startX, int startY,int width,int height, int color) {
        // 设置绘制参数
        int scrollSpeed = 4; // 滚动速度（每次减少的像素值） 
        g.setColor(color);
        g.setClip(startX, startY, width, height);
        // 绘制字符串
        g.drawString(text, startX + marqueeOffset, startY + (height/2 - fontHeight/2),
                Graphics.LEFT | Graphics.TOP);

        // 更新偏移量实现平滑滚动
        marqueeOffset -= scrollSpeed;

        // 当文字完全滚出左边界时，重置到右边界外
        if (-marqueeOffset >= font.stringWidth(text)) {
            // The reset uses the box width, so the text restarts just outside the right edge of
            // the clip.
            marqueeOffset = (short) width;
        }

        // 重置裁剪区域（避免影响后续绘制）
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Member selection that enters category selection only for a member with carriedCount above 0.
     * Cancel closes the menu.
     */
    void handleSlotChoose() {
        if (GameCanvasBase.isKeyJustPressed(1)) {         // 上移
            menuIndex--; 
            if (menuIndex < 0){
                menuIndex = 0;
            }
        } else if (GameCanvasBase.isKeyJustPressed(16)) { //下移
            menuIndex++;
            if (menuIndex >= GameScene.teamSize - 1){
                menuIndex = (byte)(GameScene.teamSize - 1);
            }
            if(GameScene.teamMembers[menuIndex] == null){
                menuIndex--;
            }

        } else if (GameCanvasBase.isSoftKey2JustPressed() || GameCanvasBase.isKeyJustPressed(256)) { 
               // Reads carriedCount, so menuIndex must point at a non-null member when confirm is
               // pressed.
               if(GameScene.teamMembers[menuIndex].carriedCount > 0){  
                 editing = 1; //切换至装备界面
                category = 1;
                selectedRow = 1;
               }  
        } else if (GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128) || GameCanvasBase.isKeyJustPressed(2)) {// 关闭当前页面
            ((GameScene)GameCanvasBase.instance.screen).closeMenu();
        } 
    }
    
    /**
     * Category view in which confirm and navigateList's result are ignored. Only cancel acts,
     * returning to member selection with the cursors reset.
     */
    void handleCategoryCancel (){
 
        category = (byte) selectedRow; 
        // navigateList is still called every time so the cursor can move, but its return value
        // does nothing here.
        if (navigateList())
        {
        } else if (GameCanvasBase.isSoftKey2JustPressed()) { 
        } else if ( GameCanvasBase.isSoftKey1JustPressed() || GameCanvasBase.isKeyJustPressed(128) || GameCanvasBase.isKeyJustPressed(2)) {
            editing = 0;
            category = 0;
            selectedRow = 1;
            pageIndex = 0;
        }
    }

/*
 * Draws a party menu screen and turns key presses into item use, all through static state shared
 * between drawing and input. drawModeView chooses a panel from levelA, and drawStatusPage draws
 * the coin total, the team with attack and defense bars, the item list from slot group 5, a
 * description box and, while editing is 1, a three-option popup. updateSelection, updateMenuInput
 * and updateMemberInput move editing between 0 (browsing the list), 1 (choosing a popup option)
 * and 2 (choosing a team member to target). The list drawers record list length, shown rows and
 * scroll position in static fields, and the input code compares against the counts they last
 * wrote. drawDetails shows the skills of one team member in the same layout.
 */
    /**
     * Indexed by the draw methods: 3 plus a member index is that member's portrait, 6 the glyph
     * strip used for numbers, 11 the icon before the coin total, 12 the cursor marker, 14 an
     * overlay drawn over members that are not selected, and 15 a strip cut into 20x20 cells by
     * drawClippedImage.
     */
    // public static Image[] images;
    /**
     * The colors are packed RGB ints set in the static initializer; colorText draws the selected
     * row and plain text, colorMuted the other rows, and colorCursorBg the blinking bar behind the
     * selected row.
     */
    // public static int colorDark;
    // public static int colorLight;
    // public static int colorText;
    // public static int redColor;
    // public static int blueColor;
    // public static int colorHighlight;
    // public static int colorAccent;
    // public static int colorCursorBg;
    // public static int colorMuted;
    /**
     * Three-color set passed to drawRoundFrame for every panel on these screens.
     */
    // public static int[] barColors;
    /**
     * Four-color set for the popup frame; it is built from colorDark and colorLight, so it must be
     * assigned after them.
     */
    // public static int[] bannerColors;
    /**
     * Character set handed to drawGlyphText together with the glyph strip; it includes 'X' so that
     * counts such as "X3" can be drawn from glyphs.
     */
    public static final char[] digitChars;
    /**
     * One-based cursor in the status page item list, copied into menuIndex by updateSelection; it
     * starts at 1 because row numbers count from 1.
     */
    // public static short selectedRow;
    /**
     * First row shown by drawItemList and drawSkillList when their list is longer than the window.
     */
    // public static short pageIndex;
    /**
     * Length of the list last drawn by drawItemList or drawSkillList; drawStatusPage also sets it
     * to 0 when slot group 5 is empty.
     */
    // public static short itemCount;
    /**
     * Length of the list last drawn by drawNumberedList; the input methods compare selectedRow
     * with it to detect that the last row was selected.
     */
    // public static short secondItemCount;
    /**
     * Rows actually shown by drawItemList or drawSkillList: the list length when it fits,
     * otherwise the number of visible rows.
     */
    // public static byte rowCount;
    /**
     * First row shown by drawNumberedList when its list is longer than the window; it moves back
     * by one when the last item of a scrolled list is used up.
     */
    // public static short secondPageIndex;
    /**
     * Rows actually shown by drawNumberedList, set the same way rowCount is for the other lists.
     */
    // public static byte secondRowCount;
    /**
     * Set by updateScrollFlags or updateSecondScrollFlags and read by drawBlinkMarkers to decide
     * which arrows to show.
     */
    // public static boolean canScrollUp;
    // public static boolean canScrollDown;
    private static Dialog instance;
    /**
     * Chooses the panel drawn by drawModeView, from 0 to 3.
     */
    // byte levelA;
    /**
     * Screen mode shared by the draw and input methods: 0 browsing, 1 popup option choice, 2
     * choosing a target member.
     */
    // public static byte editing;
    /**
     * On the status page this is the one-based selected item row, but drawDetails uses it as a
     * zero-based team member index.
     */
    // byte menuIndex;
    /**
     * Holds the popup option 0 to 2 on the status page, the one-based skill row in drawDetails,
     * and the one-based slot group in drawSkillList.
     */
    // byte category;
    /**
     * Team member targeted while editing is 2; it is reset to 0 each time that mode is entered or
     * left.
     */
    // byte actionIndex;
    /**
     * Switches the item list rows between a name plus "等级" level layout and a name plus icon
     * layout.
     */
    static boolean isAnimating;
    /**
     * Captured once from GameCanvasBase.instance when the class initializes, so it holds whatever
     * that field refers to at that moment.
     */
    // public static GameCanvasBase drawer;

    void drawDetailPanel(Graphics graphics, int x, int y)
    {
        // The member column starts 5 pixels in, the skill list 83 pixels to its right, and the
        // description box below both.
        short left = (short) (x + 5);
        short top = (short) (y + 35);
        short offset = 0;

        // Only non-null members are drawn, and offset advances only for them, so empty slots leave
        // no gap in the column.
        for(int member = 0; member < GameScene.teamSize; ++member)
        {
            if(GameScene.teamMembers[member] != null)
            {
                drawRoundFrame(graphics, left + 16, top + offset, 62, 23, 10, 10, barColors);

                // The member at menuIndex keeps its portrait without the overlay; the cursor
                // marker is added only while editing is 0, that is, while a member is being
                // chosen.
                if(member == this.menuIndex)
                {
                    graphics.drawImage(images[3 + member], left + 18, top + 2 + offset, 20);

                    if(editing == 0)
                    {
                        drawer.drawImageRegion(images[12], left + 5, top + 22 + offset, GameCanvasBase.flagsToInt(true, false), 33);
                    }
                }
                else
                {
                    graphics.drawImage(images[3 + member], left + 18, top + 2 + offset, 20);
                    graphics.drawImage(images[14], left + 18, top + 2 + offset, 20);
                }

                offset += 27;
            }
        }

        short listX = (short) (left + 83);
        drawRoundFrame(graphics, listX, top, 82, 77, 10, 10, barColors);

        // Each skill code c indexes row c / 6 and column c % 6 of both tables; for example, code
        // 14 reads entry [2][2], where column 0 of skillTable holds the name and column 1 the
        // description text, followed by the MP cost from timingTable.
        byte[] skills = GameScene.teamMembers[this.menuIndex].collectSkills();
        String[] descriptions = null;

        // With no skills, the list area shows menuLabels[31] as two three-character lines centered
        // horizontally (anchor 17), so that label must be at least six characters long.
        if(skills != null)
        {
            String[] skillNames = new String[skills.length];
            descriptions = new String[skills.length];

            for(int n = 0; n < skills.length; ++n)
            {
                skillNames[n] = Summon.skillTable[skills[n] / 6][skills[n] % 6][0];
                descriptions[n] = "" + Summon.skillTable[skills[n] / 6][skills[n] % 6][1] + " MP消耗：" + Creature.timingTable[skills[n] / 6][skills[n] % 6];
            }

            drawList(graphics, skillNames, listX, top, 82, 80, this.category);
        }
        else
        {
            graphics.setColor(colorText);
            graphics.drawString(menuLabels[31].substring(0, 3), listX + 40, top + 20, 17);
            graphics.drawString(menuLabels[31].substring(3, 6), listX + 40, top + 40, 17);
        }

        // Scroll arrows are shown over the skill list only while a skill is being browsed,
        // centered on the 82-pixel list.
        if(editing == 1)
        {
            updateScrollFlags();
            drawBlinkMarkers(graphics, listX + 41, top, 80, canScrollUp, canScrollDown);
        }

        // listX - 80 brings the box back to left + 3, so the 160-pixel box spans both columns.
        short boxX = (short) (listX - 80);
        short boxY = (short) (top + 90);
        drawRoundFrame(graphics, boxX, boxY, 160, 50, 10, 10, barColors);
        graphics.setColor(colorText);

        // Mode 0 shows the selected member's name; otherwise the description of skill row
        // category, which counts from 1, hence the - 1.
        if(editing == 0)
        {
            graphics.drawString(GameScene.teamMembers[this.menuIndex].name, boxX + 5, boxY + 5, 0);
        }
        else if(descriptions != null)
        {
            drawScrollingText(graphics, descriptions[this.category - 1], boxX + 5, boxY + 2, 150, 45, colorText, Config.font);
        }
    }

    void drawMainPage(Graphics graphics, int x, int y)
    {
        // Only delegates, so the main page and the status page are drawn identically.
        drawStatusPage(graphics, x, y);
    }

    void drawModeView(Graphics graphics, int x, int y)
    {
        // Values of levelA other than 0 to 3 draw nothing.
        switch(this.levelA)
        {
            case 0:
                drawMenu(graphics, x, y);
                break;

            case 1:
                drawProductPanel(graphics, x, y);
                break;

            case 2:
                drawSlots(graphics, x, y);
                break;

            case 3:
                drawFourthPanel(graphics, x, y);
                break;

            default:
                break;
        }
    }

    void drawStatusPage(Graphics graphics, int x, int y)
    {
        short left = (short) (x + 5);
        short top = (short) (y + 22);
        short offset = 0;
        // memberX comes back to left after coinX - 83, so the member column sits under the coin
        // row and the list 83 pixels to its right.
        short coinX = (short) (left + 83);
        graphics.drawImage(images[11], coinX + 10, top, 20);
        drawGlyphText(graphics, coinX + 35, top + 5, 5, 10, String.valueOf(Fighter.coins), images[6], digitChars);

        short memberX = (short) (coinX - 83);
        short memberY = (short) (top + 5);

        // Members are 34 pixels apart, leaving room under each 23-pixel frame for the two bars
        // drawn at +24 and +29.
        for(int member = 0; member < GameScene.teamSize; ++member)
        {
            if(GameScene.teamMembers[member] != null)
            {
                drawRoundFrame(graphics, memberX + 16, memberY + offset, 62, 23, 10, 10, barColors);

                // A member is highlighted only while editing is 2 and it is the current target; in
                // every other mode all members get the overlay.
                if(member == this.actionIndex && editing == 2)
                {
                    graphics.drawImage(images[3 + member], memberX + 18, memberY + 2 + offset, 20);
                    // The attack bar (red) and defense bar (blue) compare the saved values with
                    // the base values, with 50 passed as both the bar width and the scale for
                    // percent.
                    drawProgressBar(graphics, memberX + 23, memberY + 24 + offset, 50, percent(GameScene.teamMembers[member].savedAttack, GameScene.teamMembers[member].baseAttack, 50), redColor);
                    drawProgressBar(graphics, memberX + 23, memberY + 29 + offset, 50, percent(GameScene.teamMembers[member].savedDefense, GameScene.teamMembers[member].baseDefense, 50), blueColor);
                    drawer.drawImageRegion(images[12], memberX + 5, memberY + 22 + offset, GameCanvasBase.flagsToInt(true, false), 33);
                }
                else
                {
                    graphics.drawImage(images[3 + member], memberX + 18, memberY + 2 + offset, 20);
                    graphics.drawImage(images[14], memberX + 18, memberY + 2 + offset, 20);
                    drawProgressBar(graphics, memberX + 23, memberY + 24 + offset, 50, percent(GameScene.teamMembers[member].savedAttack, GameScene.teamMembers[member].baseAttack, 50), redColor);
                    drawProgressBar(graphics, memberX + 23, memberY + 29 + offset, 50, percent(GameScene.teamMembers[member].savedDefense, GameScene.teamMembers[member].baseDefense, 50), blueColor);
                }

                offset += 34;
            }
        }

        short listX = (short) (memberX + 83);
        short listY = (short) (memberY + 15);
        drawRoundFrame(graphics, listX, listY, 82, 82, 10, 10, barColors);

        // Slot group 5 is the only group listed here; each entry holds an ItemData index at [0]
        // and a count at [1].
        short slotCount = (short) Fighter.itemSlotCounts[5];
        String[] names = new String[slotCount];
        short[] counts = new short[slotCount];
        String[] descriptions = new String[slotCount];

        if(slotCount > 0)
        {
            for(int slot = 0; slot < slotCount; ++slot)
            {
                names[slot] = ItemData.items[Fighter.itemSlots[5][slot][0]].name;
                counts[slot] = Fighter.itemSlots[5][slot][1];
                descriptions[slot] = ItemData.items[Fighter.itemSlots[5][slot][0]].description;
            }

            // menuIndex is the one-based highlighted row, so row 0 is selected when menuIndex is
            // 1.
            drawNumberedList(graphics, names, counts, listX, listY, 82, 82, this.menuIndex);
        }
        else
        {
            // An empty group clears itemCount and shows menuLabels[30] split into two
            // three-character centered lines.
            this.itemCount = 0;
            graphics.setColor(colorText);
            graphics.drawString(menuLabels[30].substring(0, 3), listX + 40, listY + 20, 17);
            graphics.drawString(menuLabels[30].substring(3, 6), listX + 40, listY + 40, 17);
        }

        // Scroll arrows for the item list appear only while browsing; updateSecondScrollFlags sets
        // the flags they read.
        if(editing == 0)
        {
            updateSecondScrollFlags();
            drawBlinkMarkers(graphics, listX + 41, listY, 82, canScrollUp, canScrollDown);
        }

        short boxX = (short) (listX - 80);
        short boxY = (short) (listY + 90);
        drawRoundFrame(graphics, boxX, boxY, 160, 50, 10, 10, barColors);
        graphics.setColor(colorText);

        // While a target is being chosen, the box shows that member's name; otherwise it shows the
        // description of the highlighted item, found at menuIndex - 1.
        if(editing == 2)
        {
            graphics.drawString(GameScene.teamMembers[this.actionIndex].name, boxX + 5, boxY + 5, 0);
        }
        else if(slotCount > 0)
        {
            drawScrollingText(graphics, descriptions[this.menuIndex - 1], boxX + 5, boxY + 3, 150, 44, colorText, Config.font);
        }

        if(editing == 1)
        {
            // The popup is drawn at fixed screen coordinates, not relative to x and y, so it stays
            // in place whatever the panel offset.
            drawRoundFrameWithMarks(graphics, 80, 56, 80, 100, 0, 0, bannerColors, true, true);
            graphics.setColor(colorText);
            graphics.drawString(menuLabels[5], 90, 66, 0);
            graphics.drawString(menuLabels[6], 90, 91, 0);
            graphics.drawString(menuLabels[7], 90, 116, 0);
            // The marker moves 25 pixels per option to match the label rows; for example, category
            // 2 gives y = 66 + 50 = 116, the row of menuLabels[7].
            graphics.drawImage(images[12], 130, 66 + this.category * 25, 0);
        }
    }

    void updateSelection()
    {
        // The cursor held in selectedRow is copied into menuIndex on every call, so drawing and
        // the popup actions use the latest list position.
        this.menuIndex = (byte) this.selectedRow;

        if(navigateSecondList() || GameCanvasBase.isSoftKey2JustPressed())
        {
            // The popup opens only when slot group 5 has items, and always with its first option
            // selected.
            if(Fighter.itemSlotCounts[5] > 0)
            {
                editing = 1;
                this.category = 0;
            }
        }
        else if(GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(2));
        else if(GameScreen.isKeyJustPressed(128));
    }

    public static void drawNumberedList(Graphics graphics, String[] names, short[] counts, int x, int y, int width, int height, int selected)
    {
        short lineHeight = (short) Config.fontHeight;
        // Rows that fit after a 3-pixel margin at top and bottom; for example, height 82 with a
        // 16-pixel font gives 76 / 16 = 4 rows.
        byte visibleRows = (byte) ((height - 6) / lineHeight);
        short textX = (short) (x + 3);
        short textY = (short) (y + 3);

        // Recorded so that the input methods can tell whether the cursor is on the last row.
        if(secondItemCount != names.length)
        {
            secondItemCount = (short) names.length;
        }

        int row;

        // Short lists are drawn from row 0; longer ones show visibleRows rows starting at
        // secondPageIndex, which must stay at or below names.length - visibleRows or the names array is
        // overrun.
        if(names.length <= visibleRows)
        {
            for(row = 0; row < names.length; ++row)
            {
                // selected counts from 1, so row r is selected when r + 1 equals it.
                if(row + 1 == selected)
                {
                    // the cursor bar blinks every 500 ms
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);
                    graphics.drawString(names[row], textX + 5, textY, 0);
                    // The count is drawn with glyphs at a fixed 20 pixels from the right edge,
                    // prefixed with 'X'.
                    drawGlyphText(graphics, x + width - 20, textY + 3, 5, 10, "X" + String.valueOf(counts[row]), images[6], digitChars);
                }
                else
                {
                    graphics.setColor(colorMuted);
                    graphics.drawString(names[row], textX + 5, textY, 0);
                    drawGlyphText(graphics, x + width - 20, textY + 3, 5, 10, "X" + String.valueOf(counts[row]), images[6], digitChars);
                }

                textY = (short) (textY + lineHeight);
            }

            // When the list fits, the number of shown rows equals its length.
            if(secondRowCount != secondItemCount)
            {
                secondRowCount = (byte) secondItemCount;
            }
        }
        else
        {
            for(row = secondPageIndex; row < visibleRows + secondPageIndex; ++row)
            {
                if(row + 1 == selected)
                {
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);
                    graphics.drawString(names[row], textX + 5, textY, 0);
                    drawGlyphText(graphics, x + width - 20, textY + 3, 5, 10, "X" + String.valueOf(counts[row]), images[6], digitChars);
                }
                else
                {
                    graphics.setColor(colorMuted);
                    graphics.drawString(names[row], textX + 5, textY, 0);
                    drawGlyphText(graphics, x + width - 20, textY + 3, 5, 10, "X" + String.valueOf(counts[row]), images[6], digitChars);
                }

                textY = (short) (textY + lineHeight);
            }

            // When the list scrolls, the number of shown rows is the window size.
            if(secondRowCount != visibleRows)
            {
                secondRowCount = visibleRows;
            }
        }
    }

    public static void drawItemList(Graphics graphics, String[] names, int x, int y, int width, int height, int selected)
    {
        short lineHeight = (short) Config.fontHeight;
        // Same row arithmetic as drawNumberedList, but the state it writes is itemCount, rowCount
        // and pageIndex.
        byte visibleRows = (byte) ((height - 6) / lineHeight);
        short textX = (short) (x + 3);
        short textY = (short) (y + 3);

        if(itemCount != names.length)
        {
            itemCount = (short) names.length;
        }

        int row;

        if(names.length <= visibleRows)
        {
            for(row = 0; row < names.length; ++row)
            {
                if(row + 1 == selected)
                {
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);

                    // Each row maps through Fighter.bagItems into Summon.party; an entry whose hp
                    // is -1 draws nothing, yet its row height is still used, leaving a blank line.
                    if(Summon.party[Fighter.bagItems[row]].hp != -1)
                    {
                        if(isAnimating)
                        {
                            // Anchor 24 right-aligns the name so it ends 10 pixels left of the
                            // center line, and the level text starts 10 pixels right of it; with
                            // width 82 the center is textX + 38.
                            graphics.drawString(names[row], textX + (width - 6 >> 1) - 10, textY, 24);
                            graphics.drawString("等级: " + Summon.party[Fighter.bagItems[row]].level, textX + (width - 6 >> 1) + 10, textY, 0);
                        }
                        else
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);
                            // Anchor 17 centers the name, so half its width plus 5 puts the icon
                            // just past its right edge; the icon is the 20x20 cell chosen by
                            // skillIndex.
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].ownerId);
                        }
                    }
                }
                else
                {
                    graphics.setColor(colorMuted);

                    if(Summon.party[Fighter.bagItems[row]].hp != -1)
                    {
                        if(isAnimating)
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1) - 10, textY, 24);
                            graphics.drawString("等级: " + Summon.party[Fighter.bagItems[row]].level, textX + (width - 6 >> 1) + 10, textY, 0);
                        }
                        else
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].ownerId);
                        }
                    }
                }

                textY = (short) (textY + lineHeight);
            }

            if(rowCount != itemCount)
            {
                rowCount = (byte) itemCount;
            }
        }
        else
        {
            for(row = pageIndex; row < visibleRows + pageIndex; ++row)
            {
                if(row + 1 == selected)
                {
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);

                    // In this branch row + 1 equals selected, so selected - 1 is the same entry as
                    // row.
                    if(Summon.party[Fighter.bagItems[selected - 1]].hp != -1)
                    {
                        if(isAnimating)
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1) - 10, textY, 24);
                            graphics.drawString("等级: " + Summon.party[Fighter.bagItems[row]].level, textX + (width - 6 >> 1) + 10, textY, 0);
                        }
                        else
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].ownerId);
                        }
                    }
                }
                else
                {
                    graphics.setColor(colorMuted);

                    if(Summon.party[Fighter.bagItems[row]].hp != -1)
                    {
                        if(isAnimating)
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1) - 10, textY, 24);
                            graphics.drawString("等级: " + Summon.party[Fighter.bagItems[row]].level, textX + (width - 6 >> 1) + 10, textY, 0);
                        }
                        else
                        {
                            graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].ownerId);
                        }
                    }
                }

                textY = (short) (textY + lineHeight);
            }

            if(rowCount != visibleRows)
            {
                rowCount = visibleRows;
            }
        }
    }

    /**
     * Unlike drawItemList, rows come from slot group category - 1, so category must be at least 1;
     * this list shares itemCount, rowCount and pageIndex with drawItemList.
     */
    public void drawSkillList(Graphics graphics, String[] names, int x, int y, int width, int height, int selected)
    {
        short lineHeight = (short) Config.fontHeight;
        byte visibleRows = (byte) ((height - 6) / lineHeight);
        short textX = (short) (x + 3);
        short textY = (short) (y + 3);

        if(itemCount != names.length)
        {
            itemCount = (short) names.length;
        }

        int row;

        if(names.length <= visibleRows)
        {
            for(row = 0; row < names.length; ++row)
            {
                if(row + 1 == selected)
                {
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);
                    graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);

                    // A value of -1 at [1] marks a slot with no icon; any other value picks the
                    // 20x20 cell drawn beside the name.
                    if(Fighter.itemSlots[this.category - 1][row][1] != -1)
                    {
                        drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Fighter.itemSlots[this.category - 1][row][1]);
                    }
                }
                else
                {
                    graphics.setColor(colorMuted);
                    graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);

                    if(Fighter.itemSlots[this.category - 1][row][1] != -1)
                    {
                        drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Fighter.itemSlots[this.category - 1][row][1]);
                    }
                }

                textY = (short) (textY + lineHeight);
            }

            if(rowCount != itemCount)
            {
                rowCount = (byte) itemCount;
            }
        }
        else
        {
            for(row = pageIndex; row < visibleRows + pageIndex; ++row)
            {
                if(row + 1 == selected)
                {
                    if(System.currentTimeMillis() / 500L % 2L == 0L)
                    {
                        graphics.setColor(colorCursorBg);
                        graphics.fillRect(textX - 3, textY, width - 1, lineHeight);
                    }

                    graphics.setColor(colorText);
                    graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);

                    // selected - 1 equals row here, so the test reads the same slot whose icon is
                    // drawn.
                    if(Fighter.itemSlots[this.category - 1][selected - 1][1] != -1)
                    {
                        drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Fighter.itemSlots[this.category - 1][row][1]);
                    }
                }
                else
                {
                    graphics.setColor(colorMuted);
                    graphics.drawString(names[row], textX + (width - 6 >> 1), textY, 17);

                    if(Fighter.itemSlots[this.category - 1][row][1] != -1)
                    {
                        drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Fighter.itemSlots[this.category - 1][row][1]);
                    }
                }

                textY = (short) (textY + lineHeight);
            }

            if(rowCount != visibleRows)
            {
                rowCount = visibleRows;
            }
        }
    }

    void updateMenuInput()
    {
        // Key codes 16 and 1 move the popup option down and up, wrapping within 0 to 2, so moving
        // up from 0 lands on 2.
        if(GameScreen.isKeyJustPressed(16))
        {
            this.category = (byte) (this.category + 1);

            if(this.category > 2)
            {
                this.category = 0;
            }
        }
        else if(GameScreen.isKeyJustPressed(1))
        {
            this.category = (byte) (this.category - 1);

            if(this.category < 0)
            {
                this.category = 2;
            }
        }
        else if(GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed())
        {
            // Option 0 uses the highlighted item, option 1 discards one of it, and option 2 only
            // closes the popup.
            switch(this.category)
            {
                case 0:
                    System.out.println("s_textCount1 " + secondItemCount + " s_textShowNum1" + secondRowCount + "  s_textRoll1 " + secondPageIndex);

                    // Items whose levelReq is neither 0 nor 1 are used at once on the current
                    // actionIndex; items with 0 or 1 first switch to target selection, starting
                    // from member 0.
                    if(ItemData.items[Fighter.itemSlots[5][this.menuIndex - 1][0]].levelReq != 0 && ItemData.items[Fighter.itemSlots[5][this.menuIndex - 1][0]].levelReq != 1)
                    {
                        Fighter.useItem((byte) (this.menuIndex - 1), GameScene.teamMembers, this.actionIndex);
                        Fighter.removeItemAt((byte) 5, (short) (byte) (this.menuIndex - 1), (byte) 1);
                        System.out.println("s_selectedItem " + selectedRow + "  s_textCount1" + secondItemCount);

                        // When the used item's count reaches 0 while it was the last row, the
                        // cursor moves up one row; whenever a row goes, a scrolled window that
                        // would pass the shorter list's end moves back one. For example, with 5
                        // items, 4 visible, secondPageIndex 1 and selection 5, this gives selection 4
                        // and secondPageIndex 0.
                        if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedRow == secondItemCount)
                        {
                            --this.menuIndex;
                            --selectedRow;
                        }

                        if(secondPageIndex > 0 && secondPageIndex + secondRowCount > Fighter.itemSlotCounts[5])
                        {
                            --secondPageIndex;
                        }

                        // After a use the screen goes back to browsing with the popup option
                        // reset, so reopening the popup starts on option 0.
                        editing = 0;
                        this.category = 0;
                    }
                    else
                    {
                        editing = 2;
                        this.actionIndex = 0;
                    }
                    break;

                case 1:
                    // Discarding removes one from the count without calling useItem, then applies
                    // the same last-row adjustment as a use.
                    Fighter.removeItemAt((byte) 5, (short) (byte) (this.menuIndex - 1), (byte) 1);

                    if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedRow == secondItemCount)
                    {
                        --this.menuIndex;
                        --selectedRow;
                    }

                    if(secondPageIndex > 0 && secondPageIndex + secondRowCount > Fighter.itemSlotCounts[5])
                    {
                        --secondPageIndex;
                    }

                    editing = 0;
                    this.category = 0;
                    break;

                case 2:
                    editing = 0;
                    this.category = 0;
                    break;

                default:
                    break;
            }
        }
        else if(GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2))
        {
            // Cancel keys close the popup and go back to browsing without changing any item.
            editing = 0;
            this.category = 0;
        }
    }

    void updateMemberInput()
    {
        if(GameScreen.isKeyJustPressed(1))
        {
            // Moving up clamps at member 0 instead of wrapping.
            --this.actionIndex;

            if(this.actionIndex <= 0)
            {
                this.actionIndex = 0;
            }
        }
        else if(GameScreen.isKeyJustPressed(16))
        {
            this.actionIndex = (byte) (this.actionIndex + 1);

            // Moving down clamps at the last team slot; if that slot is empty, the index steps
            // back one.
            if(this.actionIndex >= GameScene.teamSize - 1)
            {
                this.actionIndex = (byte) (GameScene.teamSize - 1);
            }

            if(GameScene.teamMembers[this.actionIndex] == null)
            {
                --this.actionIndex;
            }
        }
        else if(GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyJustPressed(256))
        {
            // Confirming applies the item to the chosen member, removes one, and applies the same
            // last-row cursor adjustment as option 0 of the popup.
            Fighter.useItem((byte) (this.menuIndex - 1), GameScene.teamMembers, this.actionIndex);
            Fighter.removeItemAt((byte) 5, (short) (byte) (this.menuIndex - 1), (byte) 1);
            System.out.println("s_selectedItem " + selectedRow + "  s_textCount1" + secondItemCount);

            if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedRow == secondItemCount)
            {
                --this.menuIndex;
                --selectedRow;
            }

            if(secondPageIndex > 0 && secondPageIndex + secondRowCount > Fighter.itemSlotCounts[5])
            {
                --secondPageIndex;
            }

            editing = 0;
            this.actionIndex = 0;
        }
        else if(GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2))
        {
            // Cancelling target selection goes back to the popup rather than to the list, keeping
            // the chosen option.
            editing = 1;
            this.actionIndex = 0;
        }
    }

    /**
     * Sets the initial values: colors first, because bannerColors copies colorDark and colorLight
     * at this point, then list state with cursors on row 1 and no scrolling.
     */
    static
    {
        colorDark = 3416873;
        colorLight = 16770949;
        colorText = 16775380;
        redColor = 16711680;
        blueColor = 106219;
        colorHighlight = 16611329;
        colorAccent = 14461306;
        colorCursorBg = 2499888;
        colorMuted = 8684398;
        barColors = new int[] {1513247, 2960184, 3552070};
        bannerColors = new int[] {colorDark, colorLight, colorDark, lightCyanColor};
        digitChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'};
        selectedRow = 1;
        pageIndex = 0;
        rowCount = 0;
        itemCount = 0;
        secondPageIndex = 0;
        secondRowCount = 0;
        secondItemCount = 0;
        canScrollUp = false;
        canScrollDown = false;
        editing = 0;
        isAnimating = false;
        // Read once at class initialization; if GameCanvasBase.instance is assigned later, drawer
        // keeps the value it read here.
        drawer = GameCanvasBase.instance;
    }

/*
 * Draws and drives the sub-menus reached from a three-entry main menu: a bag list with a remove
 * dialog, a party screen that hands bag entries to team members, and a bag view with a lower item
 * list. All screens share one set of cursor fields (menuIndex, category, selectedRow,
 * confirmStep, confirmChoice) and the static stage. The draw methods only read these fields, and
 * the handle methods change them. handleMenuKeys sets levelA and resets stage and cursors on entry.
 * Within a screen, stage 0 is the list, and stage 1 or 2 paints a panel over it. Any handler can
 * raise a message by setting tipVisible and popupText; every draw method ends with drawPopup, which
 * times it out.
 */
/** 
 * Sub-menu screens (bag, party slots, item list) and their input handlers.
 *
 * The `draw*` methods paint a screen, the matching `handle*` methods read
 * the keys for it and move the cursors or change the screen state.
 */
	// ===== Static helpers / resources (shared UI engine) =====
	/*
	 * These screens read images[12] as the cursor arrow, images[8] the star strip, images[6] the
	 * digit glyphs, images[13] stat icons, images[3 + member] party portraits, and images[14] is
	 * laid over portraits that are not selected.
	 */
	static public int counter=0;
	static public int frameCounter=0;
	static int container=0;

	// static public int[] barColors = {1513247,2960184,3552070};
	/**
	 * These arrays copy the colour values when the class is initialised and must stay below the
	 * fields they use; later changes to colorDark or colorLight do not reach them.
	 */
	// static public int[] bannerColors = {colorDark, colorLight, colorDark, Dialog.BORDER_COLOR};
	// static public int[] gradientColorsI = {1513247, 3552070, 1513247};
	// static public int[] backgroundColors = {colorDark, colorLight, colorDark, 7433614}; // popup message box


	/**
	 * One-based list cursor kept between frames; it is copied into menuIndex or category at the
	 * start of each list handler.
	 */
	// static public short selectedRow=1;
	/**
	 * Reset to 0 each time a list is entered.
	 */
	// static public short pageIndex=0;

	/**
	 * Read by drawBlinkMarkers, so updateScrollFlags or updateSecondScrollFlags must be called
	 * just before each drawBlinkMarkers call.
	 */
	// static public boolean canScrollUp=false;
	// static public boolean canScrollDown=false;

	/**
	 * Set together with popupText by any handler that rejects an action, and cleared by drawPopup
	 * when its timer runs out.
	 */
	// static public boolean tipVisible=false;
	static public String popupText=null;

	String[] creditLines = {"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u51fa\u54c1", "\u5ba2\u670d\u7535\u8bdd",
			"000-00000000"};


	// byte levelA =0;//0 = main menu, 1..3 = entry chosen on the main menu
	/**
	 * 0 means the list has focus, 1 means a panel or the second list has focus, and 2 means the
	 * party confirm panel is open.
	 */
	// public static byte editing=0;
	/**
	 * Holds the main menu entry (0 to 2) on the main menu, a one-based bag index on the bag
	 * screens, and a team member index on the party screen.
	 */
	// byte menuIndex=0;
	/**
	 * Holds the yes/no choice of the bag panel (0 or 1), a one-based bag index on the party
	 * screen, and the lower item cursor in drawFourthPanel.
	 */
	// byte category=0;
	/**
	 * 0 selects the left (yes) label and 1 selects the right (no) label in drawEquipConfirm.
	 */
	byte confirmChoice=0;
	/**
	 * Selects which message drawUnequipConfirm or drawEquipConfirm paints; handlers move it forward, and opening a panel
	 * resets it.
	 */
	byte confirmStep=0;
	
	/**
	 * Number of drawPopup calls since the current message appeared.
	 */
	static short popupFrames=0;
	



	/**
	 * Draw the three-entry main menu with the description box below it.
	 */
	void	drawMenu(Graphics g,int x1,int y1){
		
		// Entries are 25 px high on a 28 px pitch; with y1 = 0 they start at y 35, 63 and 91, and
		// the description box starts at 35 + 84 + 10 = 129.
		int x0=x1+38;
		int y0=y1+35;
		for (byte i=0; i<3; i++) {
		if (menuIndex==i) {//selection highlight
			drawRoundFrame(g,x0,y0,100,25,10,10,barColors);
			// Text is centred in the bar, because anchor 17 is HCENTER | TOP, and it is shifted up
			// half a font height from the bar's midline.
			drawOutlinedString(g,menuLabels[8+i], x0+50, y0+12-fontHeight/2,	 13686267,1578783,17);
			drawer.drawImageRegion(images[12],x0-5,	y0+3, GameCanvasBase.flagsToInt(true,false),24);//箭头
		}else {	
			drawRoundFrame(g,x0,y0,100,25,10,10,barColors);	
			drawOutlinedString(g,menuLabels[8+i], x0+50, y0+12-fontHeight/2,	 13686267,1578783,17);
		}
		y0+=28;
	}
		// 绘制底部说明框
		y0+=10;x0-=10;
		drawRoundFrame(g,x0,y0,120,50,10,10,barColors);
		// Shows the description for the entry under the cursor, taken from menuLabels entries 11 to
		// 13.
		drawScrollingText(g,menuLabels[11+menuIndex],x0+5,y0+2,110,48,13686267,font);
		// Drawn last so the message box covers the menu.
		drawPopup(g,popupText);
	} 


	void	handleMenuKeys(){

		// Key 1 decrements and key 16 increments, both wrapping. From 0, key 1 gives -1, which
		// becomes 2.
		if (GameScreen.isKeyJustPressed(1)) {
		 menuIndex--;
		 if (menuIndex<0) {menuIndex=2;}

    	} else		
		if (GameScreen.isKeyJustPressed(16)) {
		 menuIndex++;
		 if (menuIndex>2) {menuIndex=0;}

		} else	
		if (GameCanvasBase.isSoftKey1JustPressed()||
           GameScreen.isKeyJustPressed(128)||
           GameScreen.isKeyJustPressed(2)) {
			// back keys do nothing on the main menu
		} else		
		if (GameCanvasBase.isSoftKey2JustPressed()||
           GameScreen.isKeyJustPressed(256)) {
	
			// 处理选择逻辑
			switch (menuIndex) {
				// Every entry needs a non-empty bag; otherwise menuLabels[37] is shown as a message
				// and levelA stays 0.
				case 0:
					if (Fighter.bagCount>0) {
						levelA = 1;
						editing=0;
						selectedRow=1;
						// The bag list is one-based, so the cursor starts at 1.
						menuIndex=(byte)selectedRow;
						pageIndex = 0;
					}else{
						tipVisible=true;
						popupText= menuLabels[37];}
					break;
				case 1:
					if (Fighter.bagCount>0) {					
						levelA = 2;
						editing=0;
						// On the party screen menuIndex is a team member index, so it starts
						// at 0.
						menuIndex=0;
						pageIndex = 0;
					}else{
						tipVisible=true;
						popupText= menuLabels[37];}
					break;
				case 2:
					if (Fighter.bagCount>0) {
						levelA = 3;
						editing=0;
						menuIndex=1;
						selectedRow=1;
						pageIndex = 0;
					}else{
						tipVisible=true;
						popupText= menuLabels[37];}
					break;
			}
		}
	}

	/**
	 * Show a short popup message for 30 frames while tipVisible is set.
	 */
	static void drawPopup(Graphics g,String text){
		if (tipVisible) {
			// The counter rises once per call, and on the 30th call it clears tipVisible and
			// returns without drawing, so the box shows for 29 frames.
			popupFrames++; if (popupFrames>=30) {
				tipVisible=false;
				popupFrames=0;
				return;	
		}
		//对话框绘制	
		drawRoundFrameWithMarks(g,32, 145, 176, 30, 0, 0,backgroundColors,true,true);//对话框
		g.setColor(colorText);
		if (text != null) {
		// Centred on x = 120 through anchor 17; a null message leaves an empty box.
		g.drawString(text, 120, 160-fontHeight/2, 17);	}
		} else
		if (popupFrames>0) {popupFrames=0;}	
	}




	/**
	 * Draw summon `tab`
	 */
	void drawProductPanel(Graphics g,int x1,int y1) {
		{	
			short x0=(short)(x1+5);
			short y0=(short)(y1+35);
			// Row 0 of beastNames supplies list names and row 1 supplies descriptions; both arrays
			// are rebuilt from bagItems on every frame.
			String[] summonbag2 = new String[Fighter.bagCount];
			String[] summonbag3 = new String[Fighter.bagCount];
			for (int i = 0; i < Fighter.bagCount; i++) {
				summonbag2[i] = Summon.beastNames[0][Fighter.bagItems[i]];
				summonbag3[i] = Summon.beastNames[1][Fighter.bagItems[i]];
			}
				int  y2=0;
			//左侧列表---------------------------------------	
			drawRoundFrame(g,x0,y0,82,77,10,10,barColors);
			drawItemList(g,summonbag2,x0,y0,82,80,menuIndex);//画光标
			
			// Scroll markers are drawn only while the list has focus.
			if (editing==0) {
				updateScrollFlags();
				drawBlinkMarkers(g,x0+41,y0,77,canScrollUp,canScrollDown);}
			//右侧状态框
			x0+=83;
    		drawRoundFrame(g,x0,y0,82,77,10,10,gradientColorsI);
    		g.setColor(colorText);
    		// isBagSlotUsed takes a zero-based index, hence the -1. A used entry shows
    		// menuLabels[27] and the owning member's name; the party entry's description field
    		// indexes teamMembers.
    		if (Fighter.isBagSlotUsed(menuIndex - 1)) {
    			g.drawString(menuLabels[27], x0+10, y0+10, 0);
    			g.drawString(GameScene.teamMembers[Summon.party[(Fighter.bagItems[menuIndex - 1])].ownerId].name, x0+20, y0+30, 0);				
    		}	else {
    			g.drawString(menuLabels[28], x0+10, y0+10, 0);	}
    				drawClippedImage(g,images[8],x0+2,y0+48+y2,29,17,10);//星
    				drawGlyphText(g,x0+31,y0+52+y2,5,10,String.valueOf(Summon.party[(Fighter.bagItems[menuIndex - 1])].level),images[6],digitChars);
    				// The bar is 62 px wide, and its filled length comes from percent applied to
    				// the entry's slot and weight.
    				drawProgressBar(g,x0+10,y0+68, 62,percent(Summon.party[(Fighter.bagItems[menuIndex - 1])].mp, Summon.party[(Fighter.bagItems[menuIndex - 1])].mpCost,62),colorHighlight);
			//下详
			x0-=80;y0+=92;
			drawRoundFrame(g,x0,y0,160,50,10,10,barColors);
			g.setColor(colorText);
			if (Fighter.bagCount>0) {
			drawScrollingText(g,summonbag3[menuIndex - 1],x0+2,y0+3, 154, 44,colorText,font);}	
	   }
		// The yes/no panel is painted after the lists so it overlays them.
		if (editing==1) {drawUnequipConfirm(g,x1,y1);}
		drawPopup(g,popupText);
		System.gc();
	}
	

	
	/**
	 * Open the confirmation panel for the selected bag entry.
	 */
	void handleItemSelection() {
		// The cursor kept in selectedRow is copied in before keys are read, so drawProductPanel sees the
		// same index.
		menuIndex=(byte)selectedRow;	
		// The panel opens only for a used slot; category and confirmStep are reset so it starts on
		// the question with yes selected.
		if (navigateList()||
			GameCanvasBase.isSoftKey2JustPressed()) {
		if (Fighter.isBagSlotUsed(menuIndex-1)) {
			editing = 1;
			category = 0;
			confirmStep = 0;
		}
	} else		
	if (GameCanvasBase.isSoftKey1JustPressed()||
           GameScreen.isKeyJustPressed(2)||
           GameScreen.isKeyJustPressed(128)) {

			// Back returns to the main menu with its cursor on the first entry.
			levelA=0;
			menuIndex = 0;
			container = 0;
			}
	}

	/**
	 * Draw the bottom yes/no panel of the bag screen.
	 */
	void drawUnequipConfirm(Graphics g,int x1,int y1){
    		drawRoundFrameWithMarks(g,x1,135,176,50,0,0,bannerColors,true,true);//对话框
			g.setColor(colorText);//字色
			// Step 0 asks the question with yes and no labels at x 95 and 145. The arrow x is 84 +
			// category * 50, which gives 84 or 134. Step 1 shows the result message.
			switch (confirmStep) {
				case 0:
			g.drawString(menuLabels[20], 120, 139, 17);		    
			g.drawString(menuLabels[1], 95, 161, 17); 
			g.drawString(menuLabels[2], 145, 161, 17);		    
			drawer.drawImageRegion(images[12],84+category*50,168, GameCanvasBase.flagsToInt(true,false),10);    				
			break;
				case 1:		   
			g.drawString(menuLabels[21], 120, 150, 17);		     	
		    break;

			}
	}

	/**
	 * Handle the yes/no panel of the bag screen.
	 *
	 * On yes, the selected entry is removed from the bag.
	 */
	void handleConfirmDialog() {
		// With only two choices, keys 4 and 64 both toggle category between 0 and 1.
		if (GameScreen.isKeyJustPressed(4)) {
    					category++;
    					if (category>1) {category=0;} 	
    			} else
    			if (GameScreen.isKeyJustPressed(64)) {
    					category--;
						if (category<0) {category=1;}
    			} else	
    			if (GameScreen.isKeyJustPressed(256)||
                    GameCanvasBase.isSoftKey2JustPressed()) {
    				// 確認
					switch (confirmStep) {
						case 0:
								switch (category) {

									// Yes removes the zero-based bag entry and moves to the result
									// step; the next confirm closes the panel.
									case 0://是
									confirmStep=1;									
									Fighter.removeFromBag(menuIndex-1);									
								break;
							    case 1://否	
							    editing = 0;												
								category=0;	
								break;
								}
						break;
						case 1:							
							editing = 0;
							category=0;	
							
						break;	
					}
    			
				  }else
				  if (GameCanvasBase.isSoftKey1JustPressed()||
                     GameScreen.isKeyJustPressed(128)||
                     GameScreen.isKeyJustPressed(2)){				
					
					// Back closes the panel at any step and resets confirmStep.
					editing = 0;
					category=0;
					confirmStep=0;


					}
	}

	/**
	 * Draw the party/slots panel.
	 *
	 * Shows current party frames, per-member carried items and detailed stats
	 * for the selected party member.
	 */
	public	void drawSlots(Graphics g,int x1,int y1)	{
		short x0=(short)(x1+5);
		short y0=(short)(y1+30);
		short y2=0;
				
		//左边框
		String[] summonbag3 = new String[Fighter.bagCount];
		for (int i = 0; i < Fighter.bagCount; i++) {
				summonbag3[i] = Summon.beastNames[0][Fighter.bagItems[i]];}
		// Each member gets a 35 px row with three 10×8 boxes 20 px apart, and one box is filled
		// per carried item. For example, carriedCount 2 fills the boxes at x0+23 and x0+43.
		for (byte l=0; l<GameScene.teamSize; l++) {
			drawRoundFrame(g,x0+16,y0+y2,62,23,10,10,barColors);
			byte qian=0;
			for (byte i=0; i<3; i++) {
				drawRoundFrame(g,x0+21+qian, y0+24+y2,10, 8,0,0,gradientColorsI);
				qian+=20;	
			}
			
			g.setColor(15831531);
			int a=1;
			for (byte i=0; i<GameScene.teamMembers[l].carriedCount; i++) {
				g.fillRect(x0+23+(a-1)*20, y0+26+y2, 6, 4);
				a++;
			}
			// Both branches draw the portrait; non-selected members also get the images[14] overlay,
			// and the arrow appears only while stage is 0.
			if (l==menuIndex) {
			g.drawImage(images[3+l],x0+18, y0+2+y2, 20);
			if (editing==0) {drawer.drawImageRegion(images[12],x0+5,y0+22+y2, GameCanvasBase.flagsToInt(true,false),33);//下面箭头
			}}else{
			g.drawImage(images[3+l],x0+18, y0+2+y2, 20);
			g.drawImage(images[14],x0+18, y0+2+y2, 20);}
			y2+= 35;
		}

		x0+=83;y0+=3;
		//召唤兽列表
		drawRoundFrame(g,x0,y0,82,88,10,10,barColors);
		// The bag list uses category as its one-based cursor, and its markers show only in stage 1.
		drawItemList(g,summonbag3,x0,y0,82,88,category);//画光标
			if (editing==1) {
				updateScrollFlags();
				drawBlinkMarkers(g,x0+41,y0,88,canScrollUp,canScrollDown);}
		//描述条框		
		x0-=80;y0+=105;
		drawRoundFrame(g,x0,y0,160,42,10,10,barColors);
		g.setColor(colorText);
 	 		// Stage 0 shows the selected member's name. Other stages show four stat cells in a 2×2
 	 		// grid, at x0 or x0+80 and at y0 or y0+18.
 	 		if (editing==0) {	g.drawString(GameScene.teamMembers[menuIndex].name, x0+5, y0+5,0);}else
			{
			y0+=4;
			byte[] frames = {2, 3, 4, 5, 6, 7};
			drawClippedImage(g,images[13], x0+2,y0,16,16,frames[0]);
			drawClippedImage(g,images[8], x0+18,y0-1,29,17,frames[2]);//星
			g.setColor(7433614);
			g.drawLine(x0+20,y0+15,x0+78,y0+15);
			// Each value is elementMatchups[member][bag entry][k] times the entry's category, and
			// positive results get a '+'. For example, 2 × 3 gives "+6", -1 × 3 gives "-3" and 0
			// gives "0".
			drawGlyphText(g,x0+47, y0+3, 5, 10, (Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][0]*Summon.party[(Fighter.bagItems[category - 1])].level)>0?("+"+String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][0]*Summon.party[(Fighter.bagItems[category - 1])].level)):String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][0]*Summon.party[(Fighter.bagItems[category - 1])].level), images[6], digitChars);
	
			x0+=80;
	drawClippedImage(g,images[13], x0+2,y0,16,16,frames[1]);
	drawClippedImage(g,images[8], x0+18,y0-1,29,17,frames[3]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
	drawGlyphText(g,x0+47,  y0+3, 5, 10, (Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][1]*Summon.party[(Fighter.bagItems[category - 1])].level)>0?("+"+String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][1]*Summon.party[(Fighter.bagItems[category - 1])].level)):String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][1]*Summon.party[(Fighter.bagItems[category - 1])].level), images[6], digitChars);

	x0-=80;y0+=18;
	drawClippedImage(g,images[13], x0+2,y0,16,16,frames[2]);
	drawClippedImage(g,images[8], x0+18,y0-1,29,17,frames[4]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
drawGlyphText(g,x0+47, y0+3, 5, 10, (Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][2]*Summon.party[(Fighter.bagItems[category - 1])].level)>0?("+"+String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][2]*Summon.party[(Fighter.bagItems[category - 1])].level)):String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][2]*Summon.party[(Fighter.bagItems[category - 1])].level), images[6], digitChars);

	x0+=80;
	drawClippedImage(g,images[13], x0+2,y0,16,16,frames[3]);
	drawClippedImage(g,images[8], x0+18,y0-1,29,17,frames[5]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
	drawGlyphText(g,x0+47,  y0+3, 5, 10, (Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][3]*Summon.party[(Fighter.bagItems[category - 1])].level)>0?("+"+String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][3]*Summon.party[(Fighter.bagItems[category - 1])].level)):String.valueOf(Summon.elementMatchups[menuIndex][Fighter.bagItems[category - 1]][3]*Summon.party[(Fighter.bagItems[category - 1])].level), images[6], digitChars);
			}
		// The confirm panel is drawn over the stats only in stage 2.
		if (editing==2) {
			drawEquipConfirm(g,x1,y1);}
		System.gc();

	}

	/**
	 * Navigate party frames and enter edit stage when user presses confirm.
	 */
	void handleSelect() {
			// Key 1 stops at 0 without wrapping.
			if (  GameScreen.isKeyJustPressed(1)) {
					menuIndex--;
						if (menuIndex<0) {menuIndex=0;} 
			} else
			if (  GameScreen.isKeyJustPressed(16)) {
					// The cursor is clamped to teamSize - 1 and steps back one if that member is
					// null. For example, with teamSize 3 and teamMembers[2] null, moving down from
					// 1 stays at 1.
					menuIndex++;
					if (menuIndex>=GameScene.teamSize-1) {menuIndex=(byte)(GameScene.teamSize-1);
					}	
					if (GameScene.teamMembers[menuIndex]==null) {menuIndex--;}
			} else	
			if (GameCanvasBase.isSoftKey2JustPressed()||
                  GameScreen.isKeyJustPressed(256)) {
					// Enters the bag list with its cursor on the first entry.
					editing = 1;
					category=1;
					selectedRow=1;
					pageIndex = 0;
			} else		
			if (GameCanvasBase.isSoftKey1JustPressed()||
                 GameScreen.isKeyJustPressed(2)||
                 GameScreen.isKeyJustPressed(128)) {    
					levelA=0;
					menuIndex = 0;					
					}
	}	

	/**
	 * Pick a bag entry for the selected party member and ask for confirmation.
	 */
	void startList() {
		// The list cursor is copied into category, which is one-based like selectedRow.
		category=(byte)selectedRow;	
		if (navigateList()||	
			GameCanvasBase.isSoftKey2JustPressed()) {

			// Rejected with menuLabels[23] when the entry's holder (skillIndex) is this member's id,
			// and stage stays 1. A used slot opens step 4, which names the current owner; a free
			// slot opens step 0.
			if (Summon.party[(Fighter.bagItems[category - 1])].ownerId==GameScene.teamMembers[menuIndex].id) {
					tipVisible=true;
					popupText=menuLabels[23];
			}else
			if (Fighter.isBagSlotUsed(category-1)) {
					editing = 2;confirmStep=4;
			} else {
					editing = 2;confirmStep=0;}    

			   confirmChoice=0;   	
		} else		
		if (GameCanvasBase.isSoftKey1JustPressed()) {

			// Only soft key 1 leaves this list, returning focus to the member frames with the list
			// reset.
			editing=0;
			selectedRow=1;
			pageIndex = 0;
			category =0;}
		}
	

	void drawEquipConfirm(Graphics g,int x1,int y1){
    		drawRoundFrameWithMarks(g,x1,135,176,50,0,0,bannerColors,true,true);//对话框
			g.setColor(colorText);//字色 
			switch (confirmStep) {
				case 0://是0,否1
					g.drawString(menuLabels[33], 120, 139, 17);	
					g.drawString(menuLabels[1], 95, 161, 17); 
					g.drawString(menuLabels[2], 145, 161, 17);	
					// The arrow x is 84 + confirmChoice * 50, matching the labels at 95 and 145.
					drawer.drawImageRegion(images[12],84+confirmChoice*50,168, GameCanvasBase.flagsToInt(true,false),10);
				break;
				case 1:		   
				g.drawString(menuLabels[3], 120, 150, 17);
		     	break;
				case 2:		   
				g.drawString(menuLabels[22], 120, 150, 17);
		     	break;   
				case 3:
				g.drawString(menuLabels[23], 120, 150, 17);
				break;
				case 4:
				// Step 4 shows the owner name followed by menuLabels[24]. The labels are
				// right-aligned (anchor 24 is TOP | RIGHT) and the arrow sits at x1+111 or x1+151.
				drawScrollingText(g,GameScene.teamMembers[Summon.party[(Fighter.bagItems[category - 1])].ownerId].name+menuLabels[24], x1+3, 138, 170, 44, colorText, font);

			g.drawString(menuLabels[2], x1+165, 161, 24);
			g.drawString(menuLabels[1], x1+127, 161, 24);
			drawer.drawImageRegion(images[12],x1+111+confirmChoice*40,168, GameCanvasBase.flagsToInt(true,false),10);
				break;
		  }
	}

	/**
	 * Handle input while in edit/strategy mode.
	 */
	void handleStrategy() {
			if ( GameScreen.isKeyJustPressed(4)) {
					confirmChoice++;
						if (confirmChoice>1) {confirmChoice=0;} 
			} else
			if ( GameScreen.isKeyJustPressed(64)) {
					confirmChoice--;	
					if (confirmChoice<0) {confirmChoice=1;}
			} else		
			if (GameScreen.isKeyJustPressed(256)||
			GameCanvasBase.isSoftKey2JustPressed()) {
				switch (confirmStep) {
					case 0://是0,否1 確認
						switch (confirmChoice) {
							case 0://是			
							// A member already carrying three items goes to step 2 instead.
							// Otherwise the entry is recruited, then sumSummonBonuses and
							// recalcTotals run in that order, and step 1 shows the result.
							if (GameScene.teamMembers[menuIndex].carriedCount>=3) {confirmStep = 2;    				
							} else {
									confirmStep = 1;
									GameScene.teamMembers[menuIndex].recruit(category-1);
									GameScene.teamMembers[menuIndex].sumSummonBonuses();
									GameScene.teamMembers[menuIndex].recalcTotals();
						}
							break;
							case 1://否
									editing = 1;
									confirmChoice = 0;
									break;
						}
					break;
					// Steps 1 to 3 only display a message; confirm returns to the list.
					case 1:
					case 2:
					case 3:
						editing = 1;
						confirmChoice = 0;
					break;
					case 4:
							// Step 4 also checks the three-item limit, then removes the entry from
							// the bag before recruit is called with the same index.
							if (confirmChoice==0) {//是					
							if (GameScene.teamMembers[menuIndex].carriedCount>=3) {	confirmStep=2;    				
							} else {					
							Fighter.removeFromBag(category-1);
							GameScene.teamMembers[menuIndex].recruit(category-1);
									editing = 1;
									confirmChoice = 0;
							}
							} else {//否
								editing = 1;
								confirmChoice = 0;
							}
					break;
						
				}						
			} else		
			if (GameCanvasBase.isSoftKey1JustPressed()||
                GameScreen.isKeyJustPressed(128)||
                GameScreen.isKeyJustPressed(2)) {
				// 返回
					editing= 1;
					// Back returns to the list and resets confirmStep so the next panel starts on
					// the question.
					confirmChoice = 0;
					confirmStep = 0;
			}
	}		




	/**
	 * Draw the bag list with details of the selected entry and the item list below.
	 */
	public	void drawFourthPanel(Graphics g,int x1,int y1)	{

		short x0=(short)(x1+5);
		short y0=(short)(y1+25);
		short y2=0;
		//左侧列表---------------------------------------
		String[] summonbag = new String[Fighter.bagCount];
			for (int i = 0; i < Fighter.bagCount; i++) {
				summonbag[i] = Summon.beastNames[0][Fighter.bagItems[i]];}
			
			drawRoundFrame(g,x0,y0,82,77,10,10,barColors);
			drawItemList(g,summonbag,x0,y0,82,80,menuIndex);//画光标
			
			if (editing==0) {
				updateScrollFlags();
			drawBlinkMarkers(g,x0+41,y0,77,canScrollUp,canScrollDown);}

			//右侧状态框
			x0+=83;
    		drawRoundFrame(g,x0,y0,82,77,10,10,gradientColorsI);
    		g.setColor(colorText);

    		if (Fighter.isBagSlotUsed(menuIndex - 1)) {
    			g.drawString(menuLabels[27], x0+10, y0+10, 0);
    			g.drawString(GameScene.teamMembers[Summon.party[(Fighter.bagItems[menuIndex - 1])].ownerId].name, x0+20, y0+30, 0);				
    			
    		}	else {
    			g.drawString(menuLabels[28], x0+10, y0+10, 0);	}
    				drawClippedImage(g,images[8],x0+2,y0+48+y2,29,17,10);//星
	    			drawGlyphText(g,x0+31,y0+52+y2,5,10,String.valueOf(Summon.party[(Fighter.bagItems[menuIndex - 1])].level),images[6],digitChars);
					drawProgressBar(g,x0+10,y0+68, 62,percent(Summon.party[(Fighter.bagItems[menuIndex - 1])].mp, Summon.party[(Fighter.bagItems[menuIndex - 1])].mpCost,62),colorHighlight);

			//下详
			x0-=80;y0+=85;
			drawRoundFrame(g,x0,y0,160,72,10,10,barColors);
			g.setColor(colorText);
			
 	 		// The lower box lists item slot group 6: names come from ItemData through
 	 		// itemSlots[6][i][0] and counts from itemSlots[6][i][1]. When the group is empty,
 	 		// menuLabels[29] replaces the list.
 	 		if ((short)Fighter.itemSlotCounts[6]>0) {
				g.drawString(menuLabels[25], x0+3, y0, 0);
	 	 		String[] summonbag8 = new String[(short)Fighter.itemSlotCounts[6]];
				short[] summonbag9 = new short[(short)Fighter.itemSlotCounts[6]];
					for (int i = 0; i < (short)Fighter.itemSlotCounts[6]; i++) {
						summonbag8[i] = ItemData.items[Fighter.itemSlots[6][i][0]].name;
						summonbag9[i] = Fighter.itemSlots[6][i][1];}
	 	 		drawNumberedList(g,summonbag8,summonbag9,x0+3,y0+20,154,48,category);

			}else{
				g.drawString(menuLabels[29], x0+3, y0, 0);
			}
			// While stage is 1 the lower list has focus, and its markers use
			// updateSecondScrollFlags.
			if (editing==1) {
			updateSecondScrollFlags();
			drawBlinkMarkers(g,x0+75,y0,72,canScrollUp,canScrollDown);
			}
			System.gc();
		
		}

/*
 * Runs an in-game pause menu and its sub-screens: exit confirm, sound on/off, paged story text and
 * a contact page. It also runs blocking SMS-purchase and party-upgrade dialogs, plus drawing
 * helpers for frames, button labels and inline-markup text. Each frame, updateState reads key
 * edges and changes levelB, menuIndex and category, then paintCurrentState draws the screen that
 * levelB selects, so both switches must list the same cases. Static cursors (selectedRow,
 * cursorX, cursorZ, secondPageIndex) and the markup colour fields are shared by every screen and
 * dialog, so each entry and exit path resets them. sendSmsDialog and showUpgradeDialog run their
 * own 100 ms frame loops, polling keys and flushing frames until they return.
 */
/**
 * levelB picks the active sub-screen, menuIndex the main-menu row and category the two-way choice,
 * and all three are per-object state; most other cursors are static and also written by the modal
 * dialogs.
 */
   // public static Image[] images;
   // public static int colorText = 16775380;
   // public static int colorAccent = 14461306;
   // public static int colorMuted = 8684398;
   // public static int colorYellow = 16776960;
   /**
    * These colour lists are handed unchanged to the frame-drawing helpers, which decide how each
    * entry is used.
    */
   public static int[] buttonColors = new int[]{colorDark, colorLight, colorDark};
   // public static int[] frameColors = new int[]{colorDark, colorLight, colorDark, shadowColor};
   // public static int[] barColors = new int[]{1513247, 2960184, 3552070};
   // public static int[] bannerColors = new int[]{colorDark, colorLight, colorDark, lightCyanColor};
   // public static int[] backgroundColors = new int[]{colorDark, colorLight, colorDark, 7433614};
   // public static int[] buttonColors2 = new int[]{2960695, 7499407, lightCyanColor};
   /**
    * Indexes 0–9 give the digits and 10–15 six further glyphs, so any value 0–15 maps to exactly
    * one character.
    */
   // public static final char[] digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'};
   /**
    * One-based index: it is always used as selectedRow - 1 into storyTexts and upgradeTexts2,
    * and the story screen wraps it within 1..storyTexts.length.
    */
   // public static short selectedRow = 1;
   // public static short pageIndex = 0;
   // public static short secondPageIndex = 0;
   // public static String message = null;
   /**
    * Set by main-menu row 0 and by a yes on the exit prompt; nothing here clears it.
    */
   // public static boolean closeRequested = false;
   String[] contactLines = new String[]{"示例工作室", "荣誉出品", "客服电话", "000-00000000"};
   // public static int offsetX = 0;
   // public static int lastInput = 0;
   /**
    * cursorX and cursorZ are zeroed whenever a story page, the contact page or a dialog starts,
    * and cursorY is given -2, 4 or -4 by updateLevelIndex.
    */
   // static int cursorX = 0;
   // static int cursorY = 0;
   // static int cursorZ = 0;
   // byte levelA = 0;
   // byte levelB = 0;
   // public static byte editing = 0;
   /**
    * Holds the main-menu row 0..5. The item screens reuse it as a one-based bag position, reading
    * it as menuIndex - 1.
    */
   // byte menuIndex = 0;
   // byte category = 0;
   /**
    * Loop flag for sendSmsDialog; the loop also exits by returning directly.
    */
   private static boolean dialogOpen = false;
   public static final String[] yesNoLabels = new String[]{"是", "否"};
   /**
    * Row 0 holds the list labels and row 1 the matching descriptions, both indexed by
    * selectedRow - 1.
    */
   private static final String[][] upgradeTexts2 = new String[][]{{"2元升级"}, {"发送2元短信所有灵兽等级一次性提升15级"}};
   /**
    * Keeps showUpgradeDialog's loop running; only the soft-key-1 path sets it false.
    */
   // static boolean isAnimating = false;
   // public static int canvasColor = 15654848;
   /**
    * parseMarkup overwrites this with the colour parsed from a '$' marker, and drawBanner draws
    * characters in it.
    */
   public static int markupColor = 0;
   /**
    * remainingWidth and remainingHeight are written only by parseMarkup when it meets a '|' marker.
    */
   // public static int remainingWidth = 0;
   // public static int remainingHeight = 0;
   /**
    * Captured once when the class initialises, so it keeps that reference even if
    * GameCanvasBase.instance is replaced later.
    */
   // public static GameCanvasBase drawer = GameCanvasBase.instance;

   void enterItemList() {
      // Stores the bag row under the cursor so useItem can apply items to it and restore the
      // cursor when leaving.
      this.menuIndex = (byte)selectedRow;
      // A confirm enters the item-choosing step only when group 6 holds items; the item cursor
      // then starts on row 1.
      if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) {
         if (Fighter.itemSlotCounts[6] > 0) {
            editing = 1;
            category = 1;
            selectedRow = 1;
         }
      } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(2) || GameScreen.isKeyJustPressed(128)) {
         // Backing out resets the page and both cursors, so the list reopens at its top.
         this.levelA = 0;
         this.menuIndex = 0;
         pageIndex = 0;
         selectedRow = 1;
      }

   }

   /**
    * Each frame, either leaves item mode once group 6 is empty, or applies the item in row
    * category to the bag member saved in menuIndex.
    */
   void useItem() {
      if (Fighter.itemSlotCounts[6] <= 0) {
         editing = 0;
         secondPageIndex = 0;
         category = 0;
         selectedRow = (short)this.menuIndex;
      } else {
         // category mirrors selectedRow as the one-based row in itemSlots[6].
         category = (byte)selectedRow;
         if (navigateSecondList() || GameCanvasBase.isSoftKey2JustPressed()) {
            // Column 0 of the slot row is passed as the item to apply and remove; column 1 is
            // later read as its remaining count.
            Fighter.applyStatBoost(Fighter.bagItems[this.menuIndex - 1], Fighter.itemSlots[6][category - 1][0]);
            Fighter.removeItem((byte)6, (byte)Fighter.itemSlots[6][category - 1][0], (byte)1);
            // The boost is applied before the skill check, so canCast sees the boosted member.
            if (Summon.party[Fighter.bagItems[this.menuIndex - 1]].canCast()) {
               Summon.party[Fighter.bagItems[this.menuIndex - 1]].castSkill();
            }

            // When the last row's stack runs out, its row disappears, so the cursor steps back
            // one; whenever a row goes, a scrolled window that would pass the shorter list's end
            // drops by one. Example: using the last item in row 3 moves category and
            // selectedRow to 2.
            if (Fighter.itemSlots[6][category - 1][1] <= 0) {
               --category;
               --selectedRow;
            }
            if (secondPageIndex > 0 && secondPageIndex + secondRowCount > Fighter.itemSlotCounts[6]) {
               --secondPageIndex;
            }

         } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(2) || GameScreen.isKeyJustPressed(128)) {
            // Leaving restores selectedRow from menuIndex, so the bag cursor returns to the
            // member that was being edited.
            editing = 0;
            secondPageIndex = 0;
            category = 0;
            selectedRow = (short)this.menuIndex;
         }
      }
   }

   /**
    * levelB 1 and 3 draw the main menu under a two-choice banner, levelB 4 and 5 replace it, and 2
    * or any other value draws nothing.
    */
   void paintCurrentState(Graphics g, int x, int y) {
      switch(this.levelB) {
         case 0:
            this.paintMenu(g, x, y);
            break;
         case 1:
            this.paintMenu(g, x, y);
            this.drawItemSlot(g, menuLabels[35], x, y);
            break;
         case 2:
         default:
            break;
         case 3:
            this.paintMenu(g, x, y);
            this.drawItemSlot(g, menuLabels[26], x, y);
            break;
         case 4:
            this.paintLevelSelect(g, x, y);
            break;
         case 5:
            this.paintContactInfo(g, x, y);
      }

   }

   /**
    * Draws six 100×24 bars 26 px apart, with labels from menuLabels[14..19]. The labels are
    * centred at sx + 50, and sy + 12 - fontHeight / 2 centres them vertically.
    */
   void paintMenu(Graphics g, int x, int y) {
      int sx = x + 38;
      int sy = y + 27;

      for(int i = 0; i < 6; ++i) {
         // Both branches draw the same bar and label. The difference is the pointer image, shown
         // only for the current row and only while no banner is open (levelB 0).
         if (this.menuIndex == i) {
            drawRoundFrame(g, sx, sy, 100, 24, 10, 10, barColors);
            drawOutlinedString(g, menuLabels[14 + i], sx + 50, sy + 12 - Config.fontHeight / 2, 13686267, 1578783, 17);
            if (this.levelB == 0) {
               drawer.drawImageRegion(images[12], sx - 5, sy + 3, GameCanvasBase.flagsToInt(true, false), 24);
            }
         } else {
            drawRoundFrame(g, sx, sy, 100, 24, 10, 10, barColors);
            drawOutlinedString(g, menuLabels[14 + i], sx + 50, sy + 12 - Config.fontHeight / 2, 13686267, 1578783, 17);
         }

         sy += 26;
      }

      // The shared message is drawn last, over the menu bars.
      drawPopup(g, message);
   }

   /**
    * Uses the same levelB cases as paintCurrentState, so a screen's input and drawing stay paired.
    */
   void updateState() {
      switch(this.levelB) {
         case 0:
            this.updateMainMenu();
            break;
         case 1:
            this.updateExitPrompt();
            break;
         case 2:
         default:
            break;
         case 3:
            this.updateSoundMenu();
            break;
         case 4:
            this.updateLevelSelect();
            break;
         case 5:
            this.updateInfoScreen();
      }

   }

   /**
    * Casts the current screen to GameScene, so it must only be called while that screen is active;
    * otherwise the cast throws. It clears its menu flags and then switches the canvas to state 1.
    */
   public static void resetToMainMenu() {
      ((GameScene)GameCanvasBase.instance.screen).menuOpen = false;
      ((GameScene)GameCanvasBase.instance.screen).redrawPending = false;
      GameCanvasBase.instance.setState(1);
   }

   void updateMainMenu() {
      // Up and down wrap around: row 0 going up becomes 5, and row 5 going down becomes 0.
      if (GameScreen.isKeyJustPressed(1)) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 5;
         }
      } else if (GameScreen.isKeyJustPressed(16)) {
         ++this.menuIndex;
         if (this.menuIndex > 5) {
            this.menuIndex = 0;
         }
      } else if (!GameCanvasBase.isSoftKey1JustPressed() && !GameScreen.isKeyJustPressed(128) && !GameScreen.isKeyJustPressed(2)
            && (GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyJustPressed(256))) {
         switch(this.menuIndex) {
            case 0:
               closeRequested = true;
               break;
            case 1:
               this.levelB = 1;
               category = 0;
               break;
            case 2:
               // On first use the feature is bought. The SMS dialog opens only if the yes/no
               // prompt returns true, because && short-circuits, and flag 128 is set only after
               // the sends succeed. Once owned, the same row asks to save and calls
               // accessGameRecord(0, 1). All of these prompts block in their own loops.
               if (!GameScene.hasPurchaseFlag(128)) {
                  if (confirm(GameScene.game.getBufferGraphics(), "开启即时存档功能？") && sendSmsDialog(GameScene.game.getBufferGraphics(), promptTexts[4][0], itemTable[4][0][0], itemTable[4][0][1], itemTable[4][0][2])) {
                     GameScene.setPurchaseFlag(128);
                     showMessage(GameScene.game.getBufferGraphics(), "购买成功", 16, 1);
                  }
               } else if (confirm(GameCanvasBase.instance.getBufferGraphics(), "是否储存进度?")) {
                  GameScene.accessGameRecord(0, 1);
                  showMessage(GameCanvasBase.instance.getBufferGraphics(), "储存成功", 10, 1);
               }
               break;
            case 3:
               this.levelB = 3;
               category = 0;
               break;
            case 4:
               // The story screen always opens on page 1 with its scroll cursors cleared.
               this.levelB = 4;
               cursorX = 0;
               cursorZ = 0;
               selectedRow = 1;
               break;
            case 5:
               this.levelB = 5;
               cursorX = 0;
               cursorZ = 0;
               break;
            default:
               break;
         }
      }

   }

   /**
    * The banner spans y 135–185. The pointer x is 84 + category * 50, so category 0 sits at 84
    * beside the label at 95 and category 1 at 134 beside the label at 145. The x argument moves
    * only the frame, not the text.
    */
   public void drawItemSlot(Graphics g, String title, int x, int y) {
      drawRoundFrameWithMarks(g, x, 135, 176, 50, 0, 0, bannerColors, true, true);
      g.setColor(colorText);
      g.drawString(title, 120, 139, 17);
      g.drawString(menuLabels[1], 95, 161, 17);
      g.drawString(menuLabels[2], 145, 161, 17);
      drawer.drawImageRegion(images[12], 84 + category * 50, 168, GameCanvasBase.flagsToInt(true, false), 10);
   }

   public void updateSoundMenu() {
      // Keys 4 and 64 toggle category between 0 and 1 with wrap-around.
      if (GameScreen.isKeyJustPressed(4)) {
         ++category;
         if (category > 1) {
            category = 0;
         }
      } else if (GameScreen.isKeyJustPressed(64)) {
         --category;
         if (category < 0) {
            category = 1;
         }
      } else if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
         switch(category) {
            case 0:
               this.levelB = 0;
               // Choosing 0 stops all playback before loading /sound.bin with the scene's soundId
               // and resuming. Choosing 1 pauses and releases the sound manager. Both return to
               // the main menu.
               SoundManager.getInstance().stop();
               SoundManager.getInstance().load("/sound.bin", ((GameScene)GameCanvasBase.instance.screen).soundId);
               SoundManager.getInstance().resume();
               category = 0;
               break;
            case 1:
               this.levelB = 0;
               category = 0;
               SoundManager.getInstance().pause();
               SoundManager.getInstance().release();
            default:
         }
      } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
         this.levelB = 0;
         category = 0;
      }
   }

   public void updateExitPrompt() {
      if (GameScreen.isKeyJustPressed(4)) {
         ++category;
         if (category > 1) {
            category = 0;
         }
      } else if (GameScreen.isKeyJustPressed(64)) {
         --category;
         if (category < 0) {
            category = 1;
         }
      } else if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
         // Key state is cleared before acting, so the confirming press does not carry into
         // whatever runs next.
         GameScreen.clearKeys();
         switch(category) {
            case 0:
               this.levelB = 0;
               // A yes sets closeRequested, calls resetToMain and then resetToMainMenu, which
               // switches the canvas state. category is reset last so the prompt reopens on its
               // first choice.
               closeRequested = true;
               resetToMain();
               resetToMainMenu();
               category = 0;
               break;
            case 1:
               this.levelB = 0;
               category = 0;
            default:
         }
      } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
         this.levelB = 0;
         category = 0;
      }
   }

   /**
    * The 155×25 header shows the page title and position; the 155×125 body scrolls that page's
    * text inside a 135×115 area.
    */
   public void paintLevelSelect(Graphics g, int x, int y) {
      int lx = x + 11;
      int ly = y + 28;
      drawRoundFrame(g, lx, ly, 155, 25, 10, 10, barColors);
      g.setColor(colorText);
      // Example: on page 2 of 5 the header reads the title followed by " <-2/5->".
      g.drawString(storyTexts[selectedRow - 1][0] + " <-" + (int)selectedRow + "/" + storyTexts.length + "->", lx + 77, ly + 12 - Config.fontHeight / 2, 17);
      ly += 28;
      drawRoundFrame(g, lx, ly, 155, 125, 10, 10, barColors);
      drawScrollingText(g, storyTexts[selectedRow - 1][1], lx + 10, ly + 5, 135, 115, colorText, Config.font);
   }

   public void paintContactInfo(Graphics g, int x, int y) {
      int lx = x + 11;
      int ly = y + 28;
      drawRoundFrame(g, lx, ly, 155, 25, 10, 10, barColors);
      g.setColor(colorText);
      g.drawString(menuLabels[19], lx + 77, ly + 12 - Config.fontHeight / 2, 17);
      ly += 28;
      drawRoundFrame(g, lx, ly, 155, 125, 10, 10, barColors);
      // ly + 62 is the middle of the 125-pixel body, and drawLines centres the lines around it.
      drawLines(g, this.contactLines, lx + 77, ly + 62, colorText);
   }

   /**
    * Confirm and back both return to the main menu. updateLevelIndex still runs in the same frame,
    * so a paging key pressed at the same time also takes effect.
    */
   void updateLevelSelect() {
      if (!GameScreen.isKeyJustPressed(256) && !GameCanvasBase.isSoftKey2JustPressed()) {
         if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
            this.levelB = 0;
         }
      } else {
         this.levelB = 0;
      }

      this.updateLevelIndex();
   }

   public void updateLevelIndex() {
      // Paging wraps both ways: left on page 1 goes to storyTexts.length, and right on the last
      // page goes to 1. Each page change zeroes cursorX and cursorZ.
      if (GameScreen.isKeyJustPressed(64)) {
         --selectedRow;
         cursorX = 0;
         cursorZ = 0;
         if (selectedRow < 1) {
            selectedRow = (short)storyTexts.length;
         }
      } else if (GameScreen.isKeyJustPressed(4)) {
         ++selectedRow;
         cursorX = 0;
         cursorZ = 0;
         if (selectedRow > storyTexts.length) {
            selectedRow = 1;
         }
      }

      // cursorY becomes -2 when no key is held, 4 on the upward key and -4 on the downward key; if
      // another key is held, it keeps its value.
      if (!GameScreen.isAnyKeyHeld()) {
         cursorY = -2;
      } else if (GameScreen.isKeyJustPressed(1)) {
         cursorY = 4;
      } else if (GameScreen.isKeyJustPressed(16)) {
         cursorY = -4;
      }

   }

   /**
    * Any confirm or back key closes the contact page.
    */
   void updateInfoScreen() {
      if (!GameScreen.isKeyJustPressed(256) && !GameCanvasBase.isSoftKey2JustPressed()) {
         if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
            this.levelB = 0;
         }
      } else {
         this.levelB = 0;
      }

   }

   /**
    * Each tab is a 34×20 frame at the bottom corners of the 240×320 area, holding frame 18 (left)
    * or 19 (right) of images[9].
    */
   public static void paintOverlay(Graphics g, boolean left, boolean right) {
      if (left) {
         drawRoundFrame(g, 0, 300, 34, 20, 0, 0, buttonColors2);
         drawClippedImage(g, images[9], 2, 303, 28, 15, 18);
      }

      if (right) {
         drawRoundFrame(g, 206, 300, 34, 20, 0, 0, buttonColors2);
         drawClippedImage(g, images[9], 209, 303, 28, 15, 19);
      }

   }

   /**
    * Each frame's width is the label width plus padding, and the label is centred over it. Compact
    * buttons sit 3 px in from the sides at y 288; the others sit flush at y 296. Example: a
    * compact left label 40 px wide gets a frame at x 3, 49 px wide, with the text centred at x 27.
    */
   public static void drawButtonLabels(Graphics g, String left, String right, boolean compact) {
      if (compact) {
         if (left != null) {
            drawRoundFrame(g, 3, 288, Config.font.stringWidth(left) + 9, 24, 0, 0, buttonColors2);
            drawOutlinedString(g, left, Config.font.stringWidth(left) / 2 + 7, 320 - (20 + Config.fontHeight / 2), 13686267, 1578783, 17);
         }

         if (right != null) {
            drawRoundFrame(g, 240 - (Config.font.stringWidth(right) + 10), 288, Config.font.stringWidth(right) + 7, 24, 0, 0, buttonColors2);
            drawOutlinedString(g, right, 240 - (Config.font.stringWidth(right) / 2 + 6), 320 - (20 + Config.fontHeight / 2), 13686267, 1578783, 17);
         }
      } else {
         if (left != null) {
            drawRoundFrame(g, 0, 296, Config.font.stringWidth(left) + 6, 24, 0, 0, buttonColors2);
            drawOutlinedString(g, left, Config.font.stringWidth(left) / 2 + 3, 320 - (12 + Config.fontHeight / 2), 13686267, 1578783, 17);
         }

         if (right != null) {
            drawRoundFrame(g, 240 - (Config.font.stringWidth(right) + 7), 296, Config.font.stringWidth(right) + 7, 24, 0, 0, buttonColors2);
            drawOutlinedString(g, right, 240 - (Config.font.stringWidth(right) / 2 + 3), 320 - (12 + Config.fontHeight / 2), 13686267, 1578783, 17);
         }
      }

   }

   /**
    * Lines are centred on y at lineHeight spacing, with a 10 px upward shift for odd counts.
    * Example: four lines land at y - 2h, y - h, y and y + h. All lines are drawn in colorText.
    */
   public static void drawLines(Graphics g, String[] lines, int x, int y, int color) {
      g.setColor(colorText);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], x, y - (lines.length / 2 - i) * GameScreen.lineHeight - lines.length % 2 * 10, 17);
      }

   }

   /**
    * The smsTable row is chosen by the one-based index alone. Column 0 is passed as sendSms's
    * second argument and column 1, from getItemDescription, as its first.
    */
   public static String getItemName(int group, int index) {
      return GameScreen.smsTable[index - 1][0];
   }

   public static String getItemDescription(int group, int index) {
      return GameScreen.smsTable[index - 1][1];
   }

   /**
    * Modal loop that counts successful sends and returns true as soon as the count reaches needed.
    * A back key returns false. Example: with needed 2, the first success shows a one-sent notice
    * and keeps looping, and the second returns true. A failure shows a notice and does not add to
    * the count.
    */
   public static boolean sendSmsDialog(Graphics g, String title, byte needed, byte group, byte index) {
      dialogOpen = true;
      byte sent = 0;
      int scrollWidth = 200;
      int scrollHeight = 280;
      cursorZ = 0;
      cursorX = 0;
      initScroll(title, scrollWidth, scrollHeight, Config.fontHeight + 2);
      GameCanvasBase.clearReleasedKeys();

      while(dialogOpen) {
         long t0 = System.currentTimeMillis() + 100L;
         GameCanvasBase.updateKeys();
         // The clip is reset to the full 240×320 screen, because the caller's Graphics may carry a
         // smaller clip.
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         drawRoundFrameWithMarks(g, 0, 0, 240, 320, 0, 0, frameColors, true, true);
         g.setColor(16777215);
         drawScrollingText(g, title, 15, 15, 210, 260, colorText, Config.font);
         g.setColor(16777215);
         g.drawString(yesNoLabels[0], 6, 316, 36);
         g.drawString(yesNoLabels[1], 234, 316, 40);
         // Only a fresh soft-key-2 press sends, so one press sends one message.
         if (GameCanvasBase.isSoftKey2JustPressed()) {
            long start = System.currentTimeMillis();
            boolean sentOk = GameUtil.sendSms(getItemDescription(group, index), getItemName(group, index));
            long elapsed = System.currentTimeMillis() - start;
            if (sentOk) {
               ++sent;
               if (sent >= needed) {
                  cursorZ = 0;
                  cursorX = 0;
                  dialogOpen = false;
                  return true;
               }

               showMessage(g, "已成功发送 " + sent + "条", 16, 2);
            } else {
               cursorZ = 0;
               cursorX = 0;
               showMessage(g, "发送失败", 16, 2);
            }
         } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(2)) {
            dialogOpen = false;
            cursorZ = 0;
            cursorX = 0;
            return false;
         }

         // Released keys are cleared after each frame, so each press is handled once per frame.
         GameCanvasBase.clearReleasedKeys();
         GameCanvasBase.instance.flushFrame();

         // The loop waits until 100 ms after the frame began, pacing it at about ten frames per
         // second.
         while(t0 > System.currentTimeMillis()) {
            GameUtil.idle();
         }
      }

      return false;
   }

   /**
    * Modal upgrade loop. Confirming row 1 checks the first bag member's level against 60, runs the
    * SMS dialog and, if it succeeds, upgrades every bag member. Only soft key 1 ends the loop, and
    * that path returns false.
    */
   public static boolean showUpgradeDialog(Graphics g) {
      isAnimating = true;
      GameCanvasBase.clearReleasedKeys();
      int maxLevel = 60;
      selectedRow = 1;
      cursorZ = 0;
      cursorX = 0;

      while(isAnimating) {
         long frameEnd = System.currentTimeMillis() + 100L;
         GameCanvasBase.updateKeys();
         int listX = 10;
         int listY = 10;
         int listW = 220;
         int listH = 100;
         drawRoundFrameWithMarks(g, 0, 0, 240, 320, 0, 0, backgroundColors, true, true);
         g.setColor(16777215);
         drawList(g, upgradeTexts2[0], listX, listY + 5, listW, listH - 10, selectedRow);
         int boxY = 144;
         int boxH = 80;
         drawRoundFrame(g, listX, boxY, listW, boxH, 10, 10, barColors);
         drawScrollingText(g, upgradeTexts2[1][selectedRow - 1], listX + 5, boxY + 2, listW - 10, boxH - 4, colorText, Config.font);
         drawButtonLabels(g, yesNoLabels[0], yesNoLabels[1], true);
         drawBackground(g, 120 - offsetX / 2, 320 - lastInput);
         if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) {
            switch(selectedRow) {
               case 1:
                  // The level cap is checked on bagItems[selectedRow - 1], which is the first
                  // bag member while the list has one row.
                  if (Summon.party[Fighter.bagItems[selectedRow - 1]].level >= maxLevel) {
                     showMessage(g, "已达到最高等级上限", 16, 2);
                  } else if (sendSmsDialog(g, promptTexts[3][1], itemTable[3][1][0], itemTable[3][1][1], itemTable[3][1][2])) {
                     for(int k = 0; k < Fighter.bagCount; ++k) {
                        // Each member gains 15 levels, up to 60, and mpCost is recomputed from the
                        // capped level. Example: level 40 becomes 55 with mpCost 120.
                        Summon.party[Fighter.bagItems[k]].level += 15;
                        Summon.party[Fighter.bagItems[k]].mpCost = Math.min(maxLevel, Summon.party[Fighter.bagItems[k]].level) * 2 + 10;
                        Summon.party[Fighter.bagItems[k]].level = (byte)Math.min(maxLevel, Summon.party[Fighter.bagItems[k]].level);
                        // A skillIndex of -1 means no fighter is linked; otherwise that fighter's
                        // item bonuses and totals are recalculated so they reflect the new level.
                        if (Summon.party[Fighter.bagItems[k]].ownerId != -1) {
                           Fighter.fighters[Summon.party[Fighter.bagItems[k]].ownerId].sumSummonBonuses();
                           Fighter.fighters[Summon.party[Fighter.bagItems[k]].ownerId].recalcTotals();
                        }
                     }

                     showMessage(g, "升级成功，请及时存档", 16, 2);
                     dialogOpen = false;
                  }
                  break;
               default:
                  break;
            }
         } else if (GameCanvasBase.isSoftKey1JustPressed()) {
            isAnimating = false;
            return false;
         }

         GameCanvasBase.clearReleasedKeys();
         GameCanvasBase.instance.flushFrame();

         while(frameEnd > System.currentTimeMillis()) {
            GameUtil.idle();
         }
      }

      return false;
   }

   /**
    * Adds each character's width plus charSpacing, skipping markup through parseMarkup. Example:
    * "a|b" with 6 px glyphs and spacing 1 measures 14. Measuring also updates remainingWidth and
    * markupColor as a side effect.
    */
   public static int measureText(Graphics g, String text, int charSpacing) {
      if (text == null) {
         return 0;
      } else {
         int width = 0;
         int height = g.getFont().getHeight() + 2;
         int totalWidth = 0;

         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int cw = g.getFont().charWidth(ch);
            int skip = parseMarkup(text, 0, cw, height, i);
            if (skip != 0) {
               i += skip - 1;
            } else {
               totalWidth += cw + charSpacing;
            }
         }

         return totalWidth;
      }
   }

   // '|' is a one-character marker, '$' is followed by a six-digit hex colour; returns the characters to skip
   private static int parseMarkup(String text, int fgColor, int cw, int height, int i) {
      // A return of 0 means an ordinary character; otherwise the caller advances its index by skip
      // - 1, and its loop's ++i makes up the rest.
      int skip = 0;
      char ch = text.charAt(i);
      if (ch == '|') {
         // A fgColor of 0, as every caller here passes, stores cw - 1 in remainingWidth; any other value
         // stores height - 1 in remainingHeight.
         if (fgColor == 0) {
            remainingWidth = cw - 1;
         } else {
            remainingHeight = height - 1;
         }

         skip = 1;
      } else if (ch == '$') {
         // If fewer than six characters follow the '$', substring throws
         // StringIndexOutOfBoundsException; if they are not hex, parseInt throws
         // NumberFormatException.
         markupColor = Integer.parseInt(text.substring(i + 1, i + 7), 16);
         skip = 7;
      }

      return skip;
   }

   public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean fill) {
      // The one flag is passed to both boolean parameters of drawRoundFrameWithMarks.
      drawRoundFrameWithMarks(g, x, y, width, height, 0, 0, backgroundColors, fill, fill);
   }

   public static void drawPanel(Graphics g, int x, int y, int width, int height, int[] colors, boolean flag) {
      drawRoundFrameWithMarks(g, x, y, width, height, 0, 0, colors, flag, flag);
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean flag) {
      drawFramedBox(g, x, y, width, height, 0, 0, backgroundColors, flag, flag);
   }

   public static void drawFrameEdges(Graphics g, int x, int y, int width, int height, int drawLeft, int drawRight) {
      // The edges are drawn 6 px inside each side and 6 px above the bottom. Example: x 0 and
      // width 100 give an inner span from x 6, 88 px wide.
      int inset = 6;
      x += 6;
      width -= 12;
      height -= 6;
      // images[9] is loaded on first use and kept for later calls and for paintOverlay.
      if (null == images[9]) {
         images[9] = GameCanvasBase.loadImage("ui/ui_9.png");
      }

      int frameIndex = 0;
      int frameWidth = images[9].getWidth();
      // The image holds 22 frames stacked vertically, so one frame is a twenty-second of its
      // height.
      int frameHeight = images[9].getHeight() / 22;
      // Passing -1 skips a side; otherwise frame 6 is drawn at the inner bottom-left and frame 7
      // at the inner bottom-right.
      if (drawLeft != -1) {
         drawClippedImage(g, images[9], x, y + height - frameHeight, frameWidth, frameHeight, 6);
      }

      if (drawRight != -1) {
         drawClippedImage(g, images[9], x + width - frameWidth, y + height - frameHeight, frameWidth, frameHeight, 7);
      }

   }

   /**
    * Draws a panel, then centres the icon and measured text across its width and centres each
    * vertically. Example: width 100, a 16 px icon (counted as 18) and 40 px of text give a total
    * of 58, so drawing starts at x + 21.
    */
   public static void drawBanner(Graphics g, Image icon, String text, int x, int y, int width, int height, boolean rightSide) {
      drawPanel(g, x, y, width, height, rightSide);
      int iconWidth = 0;
      int iconHeight = 0;
      if (icon != null) {
         iconWidth = icon.getWidth() + 2;
         iconHeight = icon.getHeight();
      }

      int totalWidth = iconWidth + measureText(g, text, 1);
      int rowHeight = 0;
      int textHeight = 20;
      int textX = x + (width - totalWidth) / 2;
      int iconY = y + (height - iconHeight) / 2;
      // Text height is fixed at 20 px rather than read from the font, with a 1 px downward nudge.
      int textY = y + (height - textHeight) / 2 + 1;
      int fgColor = 0;
      if (icon != null) {
         g.drawImage(icon, textX, iconY, 0);
         textX += iconWidth;
      }

      if (text != null) {
         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int cw = g.getFont().charWidth(ch);
            int skip = parseMarkup(text, 0, cw, textHeight, i);
            if (skip != 0) {
               i += skip - 1;
            } else {
               // The colour is set per character, so a '$' marker changes the colour of every
               // character after it.
               g.setColor(markupColor);
               g.drawChar(text.charAt(i), textX, textY, 0);
               textX += cw + 1;
            }
         }

      }
   }

/*
 * Draws the game's modal dialogs on a 240x320 screen: a loading bar, message and yes/no boxes, a
 * scrolling choice menu, paged and typewriter text, and a shop screen. Each interactive routine
 * runs its own blocking loop. The loop polls keys through GameCanvasBase, draws into the buffer
 * graphics, calls drawer.flushFrame and pauses, and it returns only when a soft key or the end of
 * the text stops it. The static layout fields remainingWidth, remainingHeight and pageDelay are
 * reset by the text routines on entry and keep their last values afterwards. The shop is instance
 * based: runShop fills the parallel item arrays through loadItemList or refreshItemList, then
 * drawCategoryPanel renders them every frame.
 */
	// public static int colorDark = 3416873;
	// public static int colorText = 16775380;
	// public static int colorAccent = 14461306;

	/**
	 * drawProgressBar draws these three colours as the bar's track lines. The two outer stops are
	 * equal, so the list is symmetric around the middle stop, colorCursorBg.
	 */
	public static int[] gradientColors = {
		1776419, colorCursorBg, 1776419
	};

	/**
	 * Fill colours that drawCategoryPanel passes to drawRoundFrame for both the item-list frame
	 * and the description frame.
	 */
	// public static int[] barColors = {
		// 1513247, 2960184, 3552070
	// };

	/**
	 * Used only by showMenu, which passes this list to the drawPanel overload when hasCounter
	 * is true.
	 */
	// public static int[] backgroundColors = {
		// Dialog.colorDark, Dialog.colorBorder, Dialog.colorDark, 7433614
	// };

	/**
	 * Indexed directly by drawCategoryPanel (6 and 11) and runShop (12), so it must be loaded
	 * before the shop is shown.
	 */
	// public static Image[] images;

	/**
	 * Passed with images[6] to drawGlyphText for the coin total; String.valueOf of an int yields
	 * only digits and '-', and all of those are in this table.
	 */
	// public static final char[] digitChars = {
		// '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'
	// };
	/**
	 * Set back to 0 whenever loadItemList or refreshItemList builds a new list.
	 */
	// public static short pageIndex = 0;
	// public static short itemCount = 0;
	/**
	 * Both flags are written by updateScrollFlags and read right afterwards by drawCategoryPanel
	 * to decide which scroll markers to show.
	 */
	// public static boolean canScrollUp = false;
	// public static boolean canScrollDown = false;
	// public static int tickCounter = 0;
	// public static int offsetX = 0;
	// public static int lastInput = 0;
	// static int cursorY = 0;
	// public static final String[] yesNoLabels = {
		// "是", "否"
	// };


	// public static int markupColor = 0;
	// public static int whiteColor = 16777215;
	// 文本框中剩余的宽度与高度
	public static int remainingWidth = 0;
	/**
	 * Being static, these two keep their values after a text routine returns; showTalk
	 * and showSpeechBox reset them on entry.
	 */
	public static int remainingHeight = 0;
	/**
	 * showTalk overwrites this with delay * 80 and uses it as the hold time after each
	 * full page and at the end.
	 */
	public static int pageDelay = 10000;

	/**
	 * Read once when the class initialises, so it keeps whatever GameCanvasBase.instance held at
	 * that moment even if instance is reassigned later.
	 */
	// public static GameCanvasBase drawer = GameCanvasBase.instance;
	static int hintIndex = 0;
	/**
	 * setProgress draws a hint only while this is true; nothing in this class sets it.
	 */
	public static boolean isHintShown = false;
	public static boolean isSkipping = false;

	/**
	 * itemNames, itemCounts and itemDescriptions are parallel: index i of each describes the same
	 * entry, and the three are always rebuilt together.
	 */
	// String[] itemNames;
	// short[] itemCounts;
	String[] itemDescriptions;
	ItemData[] itemEntries;
	/**
	 * One-based: the list loaders set it to 1 for the first row, and the description lookup reads
	 * selectedIndex - 1.
	 */
	int selectedIndex = 0;
	int selectedSlot = 0;
	/**
	 * refreshItemList maps these positions to item slots: index 0 goes to slot 5, and indices 1 to
	 * 5 go to slots 0 to 4.
	 */
	// String[] categoryNames = {"物品", "武器", "头盔", "护甲", "鞋子", "饰品"};
	// int categoryIndex = 0;

	/**
	 * Draws one loading frame and blocks for 50 ms; percent is expected in 0..100, and the bar
	 * ends at percent * 240 / 100, so 45 gives a 108-pixel bar.
	 */
	public static void setProgress(int percent)
	{
		// isSkipping stays true from the first call until a call with exactly 100, so it covers
		// the whole load.
		isSkipping = true;
		// Clears key state every frame, so presses made during loading don't carry over into the
		// next screen.
		GameCanvasBase.clearKeys();
		Graphics graphics = drawer.getBufferGraphics();

		// 填充空白
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		// 画加载条背景
		graphics.setColor(60, 60, 60);
		graphics.drawLine(0, 293, 240, 293);
		graphics.setColor(255, 255, 255);
		// 根据数值画加载进度条
		graphics.drawLine(0, 293, percent * 240 / 100, 293);
		graphics.setColor(16777215);

		// 画百分比
		drawer.drawText(graphics, new StringBuffer().append("加载中").append(String.valueOf(percent)).append("%").toString(), 120, 20, 3);

		// 显示加载提示
		if (0 == percent)
		{
			// Picked only at 0 percent, so one hint stays on screen for the whole load.
			hintIndex = GameUtil.random(hintTexts.length - 1);
		}

		if (isHintShown)
		{
			graphics.setColor(colorText);
			// drawWrapped breaks the hint after 9 characters and places it six font heights above
			// the bottom edge.
			drawWrapped(graphics, 9, hintTexts[hintIndex], 120, 320 - fontHeight * 6);
		}

		if(100 == percent)
		{
			isSkipping = false;
		}

		drawer.flushFrame();
		GameMIDlet.sleep(50L);
	}

	/**
	 * Uses at most two centred lines. Text up to maxChars long goes on one line; otherwise the
	 * rest goes whole on a second line fontHeight + 2 lower, so 12 characters with maxChars 9
	 * split 9 + 3, and a very long rest is not cut again.
	 */
	public static void drawWrapped(Graphics graphics, int maxChars, String text, int x, int y)
	{
		if (text.length() <= maxChars)
		{
			graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
		} else
		{
			graphics.drawString(text.substring(0, maxChars), x, y, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(text.substring(maxChars, text.length()), x, y + fontHeight + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Blocks until soft key 1 (returns false) or soft key 2 (returns true); soft key 2 is checked
	 * second, so if both register in one poll the result is true.
	 */
	private static boolean waitConfirm(boolean isResult)
	{
		boolean isConfirm = false;
		boolean isStop = false;
		// Keys are polled once before the loop and again at the start of each pass, with the pause
		// in the update clause.
		for (GameCanvasBase.updateKeys(); !isStop; GameMIDlet.pause())
		{
			GameCanvasBase.updateKeys();
			if (GameCanvasBase.isSoftKey1JustPressed())
			{
				isStop = true;
				isConfirm = false;
			}
			if (GameCanvasBase.isSoftKey2JustPressed())
			{
				isStop = true;
				isConfirm = true;
			}
			// Clears released keys each pass, so one press isn't seen as just pressed on the next
			// poll.
			GameCanvasBase.clearReleasedKeys();
		}

		return isConfirm;
	}

	private static void drawMessageBox(Graphics graphics, String text, boolean align)
	{
		int frameWidth = 135;
		int frameHeight = 128;

		int frameX = ( 240 - frameWidth ) / 2;
		int frameY = ( 320 - frameHeight ) / 2;

		// 绘制一个框架
		drawPanel(graphics, frameX, frameY, frameWidth, frameHeight, true);

		// 在框架中绘制文本
		if (text != null)
		{
			graphics.setColor(0);

			String[] textArray = GameUtil.splitLines(text, font, '|', 105);
			for (int i = 0; i < textArray.length; i++)
			{
				// 绘制文本
				if (align)
				{
					// 文本居中
					drawer.drawText(graphics, textArray[i], frameX + 67, frameY + 20 + 22 * i, 3);
				} else
				{
					// 文本居左
					drawer.drawText(graphics, textArray[i], frameX + 10, frameY + 20 + 22 * i, 6);
				}
			}
		}
	}

	/**
	 * Recomputes the same 135x128 geometry so the edges line up with drawMessageBox's panel,
	 * flushes, then blocks in waitConfirm: soft key 2 gives true, soft key 1 gives false.
	 */
	public static boolean confirm(Graphics graphics, String text)
	{
		drawMessageBox(graphics, text, false);

		int frameWidth = 135;
		int frameHeight = 128;

		int frameX = ( 240 - frameWidth ) / 2;
		int frameY = ( 320 - frameHeight ) / 2;
		drawFrameEdges( graphics, frameX, frameY, frameWidth, frameHeight, 0, 1 );
		drawer.flushFrame();

		return waitConfirm(false);
	}

	/**
	 * Draws the two labels inside the bottom corners, 123 px below the frame top, "是" anchored
	 * left and "否" anchored right, then returns waitConfirm's result: true for soft key 2, false
	 * for soft key 1.
	 */
	public static boolean showYesNo(Graphics graphics, String text)
	{
		drawMessageBox(graphics, text, false);

		// 绘制“是”“否”
		int frameWidth = 128;
		int frameHeight = 128;
		int frameX = (240 - frameWidth) / 2;
		int frameY = (320 - frameHeight) / 2;

		// 绘制“是”
		graphics.setColor( 16777215 );
		graphics.drawString(yesNoLabels[0], frameX + 7, frameY + 123, Graphics.BOTTOM | Graphics.LEFT);

		// 绘制“否”
		graphics.drawString(yesNoLabels[1], frameX + 122, frameY + 123, Graphics.BOTTOM | Graphics.RIGHT);

		drawer.flushFrame();

		return waitConfirm(false);
	}

	/**
	 * Runs a blocking menu. It returns the chosen index on soft key 2, or -1 on soft key 1 when
	 * canCancel is set. The panel is 24 px per visible row plus 60 with a title or 18 without, so
	 * 3 items with a title give 132 px, centred at y = (320 - 132) >> 1 = 94.
	 */
	public static int showMenu(Graphics context, String menuTitle, String[] menuItems, boolean canCancel, boolean hasCounter)
	{
		int panelWidth = 176;
		int itemHeight = 24;
		// At most five rows are shown; an empty array gives zero rows, and soft key 2 then returns
		// 0.
		int visibleItems = Math.min(5, menuItems.length);
		int panelHeight = visibleItems * itemHeight + ((menuTitle != null && menuTitle.length() > 0) ? 60 : 18);

		int panelX = (240 - panelWidth) / 2;
		int panelY = (320 - panelHeight) >> 1;
		// Without a title the row base moves 20 px up, so the first row sits 20 px below the panel
		// top instead of 40.
		int titleY = (menuTitle != null && menuTitle.length() > 0) ? panelY : panelY - 20;

		// 用户选择
		int selectedItem = 0;
		int firstVisibleIndex = 0;
		boolean isDone = false;
		int blinkTick = 0;
		while (!isDone)
		{
			GameCanvasBase.updateKeys();

			if (GameCanvasBase.isKeyJustPressed(1))
			{
				if (selectedItem > 0)
				{
					--selectedItem;
					// The window scrolls one row only when the selection leaves it, so
					// selectedItem always stays in [firstVisibleIndex, firstVisibleIndex +
					// visibleItems).
					if (selectedItem < firstVisibleIndex)
					{
						--firstVisibleIndex;
					}
				}
			} else if (GameCanvasBase.isKeyJustPressed(16))
			{
				if (selectedItem < menuItems.length - 1)
				{
					++selectedItem;
					if (selectedItem >= firstVisibleIndex + visibleItems)
					{
						++firstVisibleIndex;
					}
				}
			} else if (GameCanvasBase.isSoftKey2JustPressed())
			{
				isDone = true;
			} else if (canCancel && GameCanvasBase.isSoftKey1JustPressed())
			{
				return -1;
			}

			// 绘制菜单框架
			if(!hasCounter)
			{
				drawPanel(context, panelX, panelY, panelWidth, panelHeight, true);
			} else
			{
				drawPanel(context, panelX, panelY, panelWidth, panelHeight, backgroundColors, true);
			}

			// 绘制标题
			if (menuTitle != null && menuTitle.length() > 0)
			{
				GameUtil.drawText(context, menuTitle, panelX + panelWidth/2, titleY + 10, deepTealColor, paleYellowColor, Graphics.HCENTER | Graphics.TOP);
			}

			// 渲染菜单项
			for (int canvasY = 0; canvasY < visibleItems; ++canvasY)
			{
				int i2 = canvasY + firstVisibleIndex;
				if (selectedItem == i2)
				{
					GameUtil.drawText(context, menuItems[i2], panelX + panelWidth/2, (titleY + itemHeight * canvasY) + 40, 7546642, whiteColor, 3);
					blinkTick = (blinkTick + 1) % 6;
				} else
				{
					context.setColor(markupColor);
					drawer.drawText(context, menuItems[i2], panelX + panelWidth/2, (titleY + itemHeight * canvasY) + 40, 3);
				}
			}

			// 绘制箭头
			boolean hasUpArrow = false;
			boolean hasDownArrow = false;
			// Markers show only when the list overflows. At the top only the down marker shows,
			// with the last item selected only the up marker shows, and otherwise both show. The
			// top case is tested first.
			if (menuItems.length > visibleItems)
			{
				if (firstVisibleIndex == 0)
				{
					hasDownArrow = true;
				} else if (selectedItem == menuItems.length - 1)
				{
					hasUpArrow = true;
				} else
				{
					hasUpArrow = true;
					hasDownArrow = true;
				}
			}

			drawBlinkMarkers(context, panelX + panelWidth/2, panelY + 10, panelHeight - 20, hasUpArrow, hasDownArrow);

			// 绘制边框
			if(canCancel)
			{
				drawFrameEdges( context, panelX, panelY, panelWidth, panelHeight, 0, 1 );
			} else {
				drawFrameEdges( context, panelX, panelY, panelWidth, panelHeight, 0, -1 );
			}

			// Each frame clears released keys, flushes and then pauses, in that order, like the
			// other loops in this class.
			GameCanvasBase.clearReleasedKeys();
			drawer.flushFrame();
			GameMIDlet.pause();
		}

		return selectedItem;
	}

	/**
	 * Splits text on '|' to a width of 140 and shows each line alone in a 176x26 box at (32, 117),
	 * waiting between lines according to delay. With flag 1 it first repaints the current screen
	 * unless a battle is running; the cast requires the screen to be a GameScene.
	 */
	public static void showMessage(Graphics graphics, String text, int delay, int flag)
	{
		if ((text == null) || (text.length() == 0))
		{
			return;
		}

		int panelHeight = 26;
		int panelWidth = 176;
		int panelY = 117;
		int panelX = (240 - panelWidth) / 2;

		String[] textLines = GameUtil.splitLines(text, font, '|', 140);

		// 渲染前一个屏幕，如果不在战斗
		if ((flag == 1) && !((GameScene) GameCanvasBase.instance.screen).battleRunning)
		{
			drawer.screen.paint(graphics);
		}

		// 文本框逐步展开
		for (int step = 1; step < 4; ++step)
		{
			drawPanel(graphics, (240 - 44 * step) / 2, (320 - 6 * step) * 2 / 5, 44 * step, 6 * step, true);
			drawer.flushFrame();
			GameMIDlet.pause();
		}


		for (int currentLine = 0; currentLine < textLines.length; ++currentLine)
		{
			int tick = 0;

			// 绘制文本框
			drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
			graphics.setColor(0);
			drawer.drawText(graphics, textLines[currentLine], 120, panelY + 16, 3);


			drawer.flushFrame();

			// A positive delay waits up to delay polls per line. A delay of 0 does not wait at
			// all. A negative delay waits until soft key 2.
			while (((tick++) < delay) || (delay < 0))
			{
				// 更新按键状态
				GameCanvasBase.updateKeys();

				if (GameCanvasBase.isSoftKey2JustPressed()) // 用户点击底部的键时
				{
					// With a positive delay, presses in the first five polls are ignored. With
					// delay 20, the line can be skipped from the sixth poll on.
					if ((0 >= delay) || (tick > 5))
					{
						break;
					}
				}

				GameCanvasBase.clearReleasedKeys();
				GameMIDlet.pause();
			}
		}
	}

	/**
	 * Types message one character at a time in a bordered panel, with an optional title tab above
	 * it and an optional animated speaker. Each character advances by its width + 2. A line wraps
	 * when the remaining width is too small, and a page is held then cleared when the remaining
	 * height reaches fontHeight. Soft key 2 draws the rest of the current page at once.
	 */
	public static void showTalk(Graphics context, String title, String message, int delay, Actor speaker, int startX, int startY, int width, int height, boolean allowSkip)
	{
		// 检查输入参数是否有效
		if ((message == null) || (message.length() == 0))
		{
			return;
		}

		// 如果无法容纳一行文本，则打印错误消息
		if (height < context.getFont().getHeight())
		{
			GameUtil.log("Error: not enough HEIGHT to draw.");
			return;
		}

		// 如果无法容纳一个字符，则打印错误消息
		if (width < context.getFont().charWidth(message.charAt(0)))
		{
			GameUtil.log("Error: not enough WIDTH to draw.");
			return;
		}

		// Page hold time scales with delay: delay 25 gives 2000.
		pageDelay = delay * 80;

		drawPanel(context, startX, startY, width, height, true);

		context.setFont(font);

		// 绘制标题
		if (title != null && title.length() > 0)
		{
			// 绘制边框
			int titlePanelx = 6 * cjkCharWidth + 4;
			// The title tab sits directly above the box and is 6 CJK character widths + 4 wide.
			drawPanel(context, startX, startY - fontHeight - 6, titlePanelx, fontHeight + 6, false);

			// 设置字体的颜色
			context.setColor(0);
			drawer.drawText(context, title, startX + titlePanelx / 2, startY - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// 画文本
		int len = message.length();

		// The 6 px border on each side leaves width - 12 by height - 12 for text, and text starts
		// 8 px in from the panel corner.
		remainingWidth = width - 12;
		remainingHeight = height - 12;

		int textHeight = 0;
		textHeight = fontHeight;
		// x轴起始位置
		int startTextX = startX + 6 + 2;
		int startTextY = startY + 6 + 2;

		boolean interrupt = false;

		for (int i = 0; i < len; ++i)
		{
			// 更新按键状态
			GameCanvasBase.updateKeys();

			if (GameCanvasBase.isSoftKey2JustPressed()) // 用户点击底部的键时
			{
				interrupt = true;
			}

			int perCharacterWidth = context.getFont().charWidth(message.charAt(i));

			// A non-zero result is the number of characters consumed at i; adding skip - 1 before
			// the loop's ++ resumes just past them, so skip 3 at i = 4 continues at 7.
			int skip = parseMarkup(message, 0, perCharacterWidth, textHeight, i);

			if (skip != 0)
			{
				i += skip - 1;
			} else
			{
				// 超出一行
				if (remainingWidth < perCharacterWidth)
				{
					remainingHeight -= textHeight + 2;
					remainingWidth = width - 12;
					startTextX = startX + 6 + 2;
					startTextY += textHeight + 2;
				}

				// Resetting interrupt here makes a skip last only for the current page; the next
				// page types one character at a time again.
				if (remainingHeight <= textHeight) // 超出总框高度
				{
					interrupt = false;
					drawer.flushFrame(); // 刷新画布
					GameMIDlet.pause(pageDelay, 12544);

					drawPanel(context, startX, startY, width, height, true); // 初始化一个新的文本输出
					remainingHeight = height - 12; // 重新设置高度，准备绘制一整个新文本
					remainingWidth = width - 12;
					startTextX = startX + 6 + 2;
					startTextY = startY + 6 + 2;
				}

				if (!interrupt)
				{
					// 绘制说话的角色
					if (null != speaker)
					{
						speaker.anim.drawFrame(drawer.getBufferGraphics(), 200, 320 - boxHeight, false, false, speaker.frameImage);
						speaker.advanceFrame();
					}

					// 限定绘制区域，逐字绘制
					GameCanvasBase.setClipRect( context, startTextX, startTextY, perCharacterWidth + 2, textHeight + 2);
					context.setColor(markupColor);
					context.drawChar(message.charAt(i), startTextX, startTextY, 0);
					GameCanvasBase.restoreClip( context );

					drawer.flushFrame(); // 更新画布内容
					GameMIDlet.sleep(80L);
				} else
				{
					// The skipped path draws without flushing, so the rest of the page shows up at
					// the next page break or the final flush.
					context.setColor(markupColor);
					context.drawChar(message.charAt(i), startTextX, startTextY, 0);
				}

				// 更新
				startTextX += perCharacterWidth + 2;
				remainingWidth -= perCharacterWidth + 2;
			}
		}

		drawer.flushFrame(); // 刷新画布
		GameMIDlet.pause(pageDelay, 12544);
	}

	/**
	 * Typewriter variant with no border that uses the caller's cell size. Direction 0 fills rows
	 * left to right. Direction 1 fills columns top to bottom, starting at the right edge and
	 * moving left. When a page fills, it flushes and calls scene.paint to restore the background
	 * before continuing. It ends by drawing an end label.
	 */
	public static void showSpeechBox(BaseScene scene, Graphics graphics, String text, int scrollSpeed, int direction, int startX, int startY, int width, int height, int cjkCharWidth, int cjkFontHeight)
	{
		// 检查输入参数是否有效
		if (text == null || text.length() == 0)
		{
			return;
		}

		// 如果无法容纳一行文本，则打印错误消息
		if (height < graphics.getFont().getHeight())
		{
			System.out.println("Error: not enough HEIGHT to draw.");
			return;
		}

		// 如果无法容纳一个字符，则打印错误消息
		if (width < graphics.getFont().charWidth(text.charAt(0)))
		{
			System.out.println("Error: not enough WIDTH to draw.");
			return;
		}

		// 画文本
		int stringLength = text.length();

		remainingWidth = width;
		remainingHeight = height;
		// x轴起始位置
		int startTextX = startX, startTextY = startY;
		if (direction == 1)
		{
			// For vertical text the first column is one cell in from the right edge.
			startTextX = startX + width - cjkCharWidth;
		}

		boolean interrupt = false;

		for (int i = 0; i < stringLength; ++i)
		{
			// Markup is parsed with the same direction, so parseMarkup can account for rows or
			// columns.
			int skip = parseMarkup(text, direction, cjkCharWidth, cjkFontHeight, i);
			if (skip != 0)
			{
				i += skip - 1;
			} else
			{
				if (direction == 0)
				{
					// 超出一行
					if (remainingWidth < cjkCharWidth)
					{
						remainingHeight -= cjkFontHeight;
						remainingWidth = width;
						startTextX = startX;
						startTextY += cjkFontHeight;
					}

					// 超出总框高度
					if (remainingHeight < cjkFontHeight)
					{
						interrupt = false;
						drawer.flushFrame(); // 刷新画布
						GameMIDlet.flush();
						scene.paint( graphics );

						remainingHeight = height; // 重新设置高度，准备绘制一整个新文本
						remainingWidth = width;
						startTextX = startX;
						startTextY = startY;
					}
				} else
				{
					// 超出一列
					if (remainingHeight < cjkFontHeight)
					{
						remainingWidth -= cjkCharWidth;
						remainingHeight = height;
						startTextY = startY;
						startTextX -= cjkCharWidth;
					}

					// 超出总框宽度
					if (remainingWidth < cjkCharWidth)
					{
						interrupt = false;
						drawer.flushFrame(); // 刷新画布
						GameMIDlet.flush();
						scene.paint( graphics );

						remainingHeight = height; // 重新设置高度，准备绘制一整个新文本
						remainingWidth = width;
						startTextX = startX + width - cjkCharWidth;
						startTextY = startY;

					}
				}

				// 更新按键状态
				GameCanvasBase.updateKeys();

				if (GameCanvasBase.isSoftKey2JustPressed()) // 用户点击底部的键时
				{
					interrupt = true;
				}

				GameCanvasBase.clearReleasedKeys();

				// 逐步绘制文本
				if (!interrupt)
				{
					// 逐步扩大绘制区域
					for (int clipCharWidth = 3; clipCharWidth > 0; --clipCharWidth)
					{
						GameCanvasBase.setClipRect(graphics, startTextX - 1, startTextY - 1, (cjkCharWidth + 2) / clipCharWidth, (cjkFontHeight + 2) / clipCharWidth);
						GameUtil.drawText(graphics, text.substring(i, i+1), startTextX, startTextY, deepTealColor, paleYellowColor, 0);
						GameCanvasBase.restoreClip(graphics);
						drawer.flushFrame();
					}

					GameMIDlet.sleep( 100L );
				} else
				{
					GameUtil.drawText(graphics, text.substring(i, i+1), startTextX, startTextY, deepTealColor, paleYellowColor, 0);
				}

				// 更新起始位置
				if (direction == 0)
				{
					startTextX += cjkCharWidth;
					remainingWidth -= cjkCharWidth;
				} else
				{
					startTextY += cjkFontHeight;
					remainingHeight -= cjkFontHeight;
				}
			}
		}

		// 标记文字绘制完成
		drawEndLabel(graphics);
		drawer.flushFrame();
		GameMIDlet.flush();
	}

	private static void drawEndLabel(Graphics graphics)
	{
		GameUtil.drawText(graphics, "结束", 10, 300, 0xFFFFFF, 0x222222, 0);
	}

	/**
	 * Runs the shop. Without a battle, a wrap-around buy/sell/back menu comes first, and choosing
	 * back returns at once. With a battle, the menu is skipped and buy mode uses item set 0
	 * whatever mode is. The list loop then runs until soft key 1.
	 */
	public void runShop(Graphics graphics, int mode, BattleScene battle)
	{
		int panelX = 0;
		int panelY = 0;
		int panelWidth = 0;
		int panelHeight = 0;
		int tradeMode = 0;
		boolean keepRunning = true;
		int index = 0;
		String[] menuItems = {"买入", "卖出", "返回"};

		int subMode = mode;

		if (battle != null)
		{
			tradeMode = 0;
			subMode = 0;
		} else
		{
			while (keepRunning)
			{
				if (battle != null)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}

				GameCanvasBase.updateKeys();

				// Up wraps from the first entry to the last; down wraps through the modulo.
				if (GameCanvasBase.isKeyJustPressed(1))
				{
					index--;
					if (index < 0)
					{
						index = menuItems.length - 1;
					}
				} else if (GameCanvasBase.isKeyJustPressed(16))
				{
					index++;
					index %= menuItems.length;
				} else if (GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyJustPressed(256))
				{
					switch (index)
					{
						case 0:
							tradeMode = 0;
							keepRunning = false;
							break;
						case 1:
							tradeMode = 1;
							keepRunning = false;
							break;
						case 2:
							return;
					}
				}

				// The panel is 100 px wide and five font heights tall; rows are fontHeight + 4
				// apart, and images[12] marks the current row three CJK widths right of its label.
				panelWidth = 100;
				panelHeight = fontHeight * 5;

				int itemSpacing = fontHeight + 4;

				panelX = (240 - panelWidth) / 2;
				panelY = (320 - panelHeight) / 2;

				drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);

				for (int i = 0; i < menuItems.length; i++)
				{
					GameUtil.drawText(graphics, menuItems[i], panelX + 16, panelY + 10 + i * itemSpacing, 0x222222, 0xFFFFFF, 0);

					if (index == i)
					{
						// 绘制箭头
						graphics.drawImage(images[12], panelX + 16 + cjkCharWidth * 3, panelY + 10 + i * itemSpacing, 0);
					}
				}

				GameCanvasBase.clearReleasedKeys();
				drawer.flushFrame();
				GameMIDlet.pause();
			}
		}
		// The list window is 176x208, centred at (32, 56).
		panelWidth = 176;
		panelHeight = 208;

		panelX = (240 - panelWidth) / 2;
		panelY = (320 - panelHeight) / 2;

		boolean needRedraw = true;

		// Buying lists shop stock chosen by subMode; selling lists the fighter's own items for the
		// current category.
		if (0 == tradeMode)
		{
			loadItemList(subMode);
		} else
		{
			refreshItemList();
		}

		while (needRedraw)
		{
			if (battle != null)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}

			GameCanvasBase.updateKeys();

			handleInput();

			if (GameCanvasBase.isSoftKey1JustPressed())
			{
				needRedraw = false;
			}

			panelX = (240 - panelWidth) / 2;
			panelY = (320 - panelHeight) / 2;

			drawShopWindow(graphics, panelX, panelY, tradeMode);

			if (0 == tradeMode)
			{
				runTradeLoop(graphics, tradeMode == 0);

				drawCategoryPanel(graphics, panelX, panelY);
			} else
			{
				// 调整物品类型
				if (GameCanvasBase.isKeyJustPressed(64))
				{
					--categoryIndex;
					if (categoryIndex < 0)
					{
						categoryIndex = categoryNames.length - 1;
					}
					refreshItemList();
				} else if (GameCanvasBase.isKeyJustPressed(4))
				{
					++categoryIndex;
					categoryIndex %= categoryNames.length;
					refreshItemList();
				}

				runTradeLoop(graphics, tradeMode == 0);

				drawCategoryPanel(graphics, panelX, panelY);
			}

			GameCanvasBase.clearReleasedKeys();
			drawer.flushFrame();
			GameMIDlet.pause();
		}
	}

	/**
	 * Builds the shop stock in two passes over ItemData.items: the first counts matches so the
	 * arrays can be allocated at the exact size, the second fills them in the same order. Type 0
	 * takes categories 5 and 6, type 1 takes category 0, and type 2 takes categories 1 to 4. Any
	 * other type leaves the arrays as they were.
	 */
	public void loadItemList(int itemType)
	{
		int itemCount = 0;
		// 统计属于购买的物品数量
		int index = 0;

		switch (itemType)  // 商店的类型
		{
			case 0:   // 道具商店：类别为5或6的物品
				for (int i = 0; i < ItemData.items.length; i++)    // 遍历全部物品库
				{
					if (5 == ItemData.items[i].category || 6 == ItemData.items[i].category)
					{
						itemCount++;
					}
				}

				itemEntries = new ItemData[itemCount];
				itemNames = new String[itemCount];
				itemCounts = new short[itemCount];
				itemDescriptions = new String[itemCount];

				for (int i = 0; i < ItemData.items.length; i++)     // 找到后再遍历一遍
				{
					if (5 == ItemData.items[i].category || 6 == ItemData.items[i].category)
					{
						itemEntries[index] = ItemData.items[i];
						itemNames[index] = ItemData.items[i].name;
						// The count column holds each item's weight.
						itemCounts[index] = ItemData.items[i].weight;
						itemDescriptions[index] = ItemData.items[i].description;
						index++;
					}
				}

				break;
			case 1:   // 武器商店
				for (int i = 0; i < ItemData.items.length; i++)
				{
					if (0 == ItemData.items[i].category)
					{
						itemCount++;
					}
				}

				index = 0;

				itemEntries = new ItemData[itemCount];
				itemNames = new String[itemCount];
				itemCounts = new short[itemCount];
				itemDescriptions = new String[itemCount];

				for (int i = 0; i < ItemData.items.length; i++)
				{
					if (0 == ItemData.items[i].category)
					{
						itemEntries[index] = ItemData.items[i];
						itemNames[index] = ItemData.items[i].name;
						itemCounts[index] = ItemData.items[i].weight;
						itemDescriptions[index] = ItemData.items[i].description;
						index++;
					}
				}

				break;
			case 2:   // 防具商店：类别为1到4的物品
				for (int i = 0; i < ItemData.items.length; i++)
				{
					if (1 == ItemData.items[i].category ||
							2 == ItemData.items[i].category ||
							3 == ItemData.items[i].category ||
							4 == ItemData.items[i].category)
					{
						itemCount++;
					}
				}

				index = 0;

				itemEntries = new ItemData[itemCount];
				itemNames = new String[itemCount];
				itemCounts = new short[itemCount];
				itemDescriptions = new String[itemCount];

				for (int i = 0; i < ItemData.items.length; i++)
				{
					if (1 == ItemData.items[i].category ||
							2 == ItemData.items[i].category ||
							3 == ItemData.items[i].category ||
							4 == ItemData.items[i].category)
					{
						itemEntries[index] = ItemData.items[i];
						itemNames[index] = ItemData.items[i].name;
						itemCounts[index] = ItemData.items[i].weight;
						itemDescriptions[index] = ItemData.items[i].description;
						index++;
					}
				}

				break;
		}

		// 初始化其他变量
		selectedIndex = 1; // 默认选取第一个装备
		pageIndex = 0;  // 默认选中第0页
	}

	/**
	 * Builds the sell list from Fighter.itemSlots for the slot matching categoryIndex. A
	 * categoryIndex outside 0..5 keeps the previous selectedSlot.
	 */
	public void refreshItemList()
	{
		switch (categoryIndex)
		{
			case 0:
				selectedSlot = 5;
				break;
			case 1:
				selectedSlot = 0;
				break;
			case 2:
				selectedSlot = 1;
				break;
			case 3:
				selectedSlot = 2;
				break;
			case 4:
				selectedSlot = 3;
				break;
			case 5:
				selectedSlot = 4;
				break;
		}

		byte slotSize = Fighter.itemSlotCounts[selectedSlot];

		itemNames = new String[slotSize];
		itemCounts = new short[slotSize];
		itemDescriptions = new String[slotSize];

		for (int i = 0; i < slotSize; i++)
		{
			itemNames[i] = ItemData.items[Fighter.itemSlots[selectedSlot][i][0]].name;
			// The shown count is weight / 10 with a floor of 1: weight 35 shows 3, and weight 7
			// gives 0, which becomes 1.
			itemCounts[i] = (short) (ItemData.items[Fighter.itemSlots[selectedSlot][i][0]].weight / 10);
			itemCounts[i] = itemCounts[i] == 0 ? (short) 1 : itemCounts[i];
			itemDescriptions[i] = ItemData.items[Fighter.itemSlots[selectedSlot][i][0]].description;
		}

		selectedIndex = 1; // 默认选取第一个装备
		pageIndex = 0; // 默认选中第0页
	}

	/**
	 * Draws the coin total, the item list in a 160x82 rounded frame, the scroll markers and the
	 * selected item's description in a 160x50 frame 90 px below the list.
	 */
	public void drawCategoryPanel(Graphics graphics, int startX, int startY)
	{
		short startXPos = (short) (startX + 5);
		short startYPos = (short) (startY + 22);

		// 绘制金币
		graphics.drawImage(images[11], startXPos + 10, startYPos, Graphics.TOP | Graphics.LEFT);
		drawGlyphText(graphics, startXPos + 35, startYPos + 5, 5, 10, String.valueOf(Fighter.coins), images[6], digitChars);

		short itemListPanelPosX = (short) (startXPos + 3);
		short itemListPanelPosY = (short) (startYPos + 20);
		short panelWidth = 160;
		short panelHeight = 82;
		short itemRectWidth = 140;
		short itemRectHeight = 82;

		// 绘制圆角矩形
		drawRoundFrame(graphics, itemListPanelPosX, itemListPanelPosY, panelWidth, panelHeight, 10, 10, barColors);

		drawItemList(graphics, itemNames, itemCounts, itemListPanelPosX, itemListPanelPosY, itemRectWidth, itemRectHeight, selectedIndex);

		// An empty list sets the static itemCount to 0 and shows menuLabels[30] as two
		// three-character lines, so that label needs at least six characters.
		if (0 == itemNames.length)
		{
			itemCount = 0;

			graphics.setColor(colorText);

			graphics.drawString(menuLabels[30].substring(0, 3), itemListPanelPosX + 40, itemListPanelPosY + 20, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(menuLabels[30].substring(3, 6), itemListPanelPosX + 40, itemListPanelPosY + 40, Graphics.HCENTER | Graphics.TOP);
		}

		// Flags are refreshed just before drawing the markers, so the markers match the list drawn
		// in this frame.
		updateScrollFlags();

		drawBlinkMarkers(graphics, 120, itemListPanelPosY, panelHeight, canScrollUp, canScrollDown);

		short itemDescPanelPosY = (short) (itemListPanelPosY + 90);

		// 绘制圆角矩形
		drawRoundFrame(graphics, itemListPanelPosX, itemDescPanelPosY, 160, 50, 10, 10, barColors);

		// 绘制说明文字
		graphics.setColor(colorText);

		// selectedIndex is one-based, so its description sits at selectedIndex - 1, and the bounds
		// check skips the description when the list is empty.
		if ((selectedIndex - 1) >= 0 && (selectedIndex - 1) < itemDescriptions.length)
		{
			drawScrollingText(graphics, itemDescriptions[selectedIndex - 1], itemListPanelPosX + 5, itemDescPanelPosY + 3, panelWidth - 10, 50 - 6, colorText, font);
		}
	}

/*
 * Draws and drives a shop-style trade screen and an auto-scrolling text panel on a 240x320 canvas.
 * drawShopWindow paints the window chrome, drawItemList paints the visible page of rows with their
 * numbers, and handleInput moves a 1-based selection and scrolls that page; the two share
 * itemCount, rowCount and pageIndex through static fields. runTradeLoop is a modal confirm dialog
 * that buys or sells the selected entry and adjusts Fighter.coins. For text, initScroll must run
 * before drawScrollingText, which repeats drawScrollFrame until the wrapped text has scrolled past
 * its end.
 */
  /**
   * Shared sprite sheets; this class reads indexes 0, 6, 9 and 10.
   */
  // public static Image[] images;
  // public static int colorText = 16775380;
  // public static int colorAccent = 14461306;
  // public static int colorCursorBg = 2499888;
  // public static int colorMuted = 8684398;
  // public static int paleYellowColor = 16777158;
  // public static int[] frameColors = {
    // colorDark, colorLight, colorDark, shadowColor
  // };
  // public static int[] backgroundColors = {
    // colorDark, colorLight, colorDark, 7433614
  // };
  // public static int[] buttonColors2 = {
    // 2960695, 7499407, lightCyanColor
  // };
  /**
   * Character set passed with images[6] to drawGlyphText whenever a row's number is drawn.
   */
  // public static final char[] digitChars = {
    // '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 
    // 'd'
  // };
  // public static short selectedRow = 1;
  /**
   * Zero-based index of the first visible row; handleInput keeps it below itemCount - rowCount so
   * a page never runs past the list.
   */
  // public static short pageIndex = 0;
  /**
   * Visible row count, written by drawItemList: the whole list when it fits, otherwise the number
   * of rows the box height allows.
   */
  // public static byte rowCount = 0;
  // public static short itemCount = 0;
  // public static int tickCounter = 0;
  // public static int lastInput = 0;
  // static int cursorX = 0;
  // static int cursorZ = 0;
  // public static int remainingHeight = 0;
  // public static GameCanvasBase drawer = GameCanvasBase.instance;
  // String[] itemNames;
  // short[] itemCounts;
  // ItemData[] itemEntries;
  /**
   * One-based: row n of the list is entry n - 1 in itemNames, itemCounts and itemEntries.
   */
  // int selectedIndex = 0;
  // int selectedSlot = 0;
  boolean isEquipping = false;
  // String[] categoryNames = {
    // "物品", "武器", "头盔", "护甲", "鞋子", "饰品"
  // };
  // int categoryIndex = 0;
  /**
   * Doubles as the finished flag of the scrolling text; initScroll clears it and drawScrollFrame's
   * result sets it.
   */
  public static boolean isMusicOn = false;
  public static int goldAmount = 0;
  /**
   * Number of lines the text may scroll beyond one screenful, plus a margin of 5.
   */
  public static int silverAmount = 0;
  /**
   * Number of lines that fit in the scroll region; also sets the clip height.
   */
  public static int copperAmount = 0;
  public static int scrollOffset = 0;
  public static boolean autoScroll = true;
  public static int pageCount = 0;

  /**
   * flag true buys the selected entry at its itemCounts value, false sells it for that value. The
   * loop reads keys, applies the action, redraws the dialog and yields each frame until confirm or
   * cancel clears isEquipping; an empty list never opens it.
   */
  public void runTradeLoop(Graphics g, boolean flag)
  {
    if ((GameCanvasBase.isSoftKey2JustPressed() || GameCanvasBase.isKeyJustPressed(256)) && itemNames.length != 0) {
      isEquipping = true;
    }

    while (isEquipping) {
      GameCanvasBase.updateKeys();

      if (GameCanvasBase.isSoftKey2JustPressed() || GameCanvasBase.isKeyJustPressed(256))
      {
        if (flag) {
          if (Fighter.coins >= itemCounts[(selectedIndex - 1)]) {
            Fighter.coins -= itemCounts[(selectedIndex - 1)];
            // Adds a quantity of 1 of the bought entry's category and index.
            Fighter.addItem(itemEntries[(selectedIndex - 1)].category, itemEntries[(selectedIndex - 1)].index, (short)1);
            showMessage(g, "交易成功", 16, 2);
            isEquipping = false;
          } else {
            showMessage(g, "金钱不足", 16, 2);
            // The coin grant happens only if both the question is confirmed and requestPurchase
            // returns true.
            if (confirm(g, "是否购买金币？")
                && sendSmsDialog(g, promptTexts[2][6], itemTable[2][6][0], itemTable[2][6][1], itemTable[2][6][2])) {
              Fighter.coins += 20000;
              showMessage(g, "购买成功，请及时存档", 16, 1);
            }
            isEquipping = false;
          }
        } else {
          // Slots 5 and 6 skip the equipped check; for other slots a second field other than -1
          // marks the entry as worn and blocks the sale.
          if ((6 != selectedSlot) && (5 != selectedSlot) && (-1 != Fighter.itemSlots[selectedSlot][(selectedIndex - 1)][1])) {
            showMessage(g, "装备中不能卖出", 16, 2);
            isEquipping = false;
            return;
          }

          Fighter.coins += itemCounts[(selectedIndex - 1)];
          Fighter.removeItemAt((byte)selectedSlot, (short)(selectedIndex - 1), (byte)1);
          showMessage(g, "交易成功", 16, 2);

          resetToMain();
          isEquipping = false;
        }
      }
      else if (GameCanvasBase.isSoftKey1JustPressed()) {
        isEquipping = false;
      }

      // Dialog is 176x208, centred: (240-176)/2 = 32 across, (320-208)/2 = 56 down.
      int dialogWidth = 176;
      int dialogHeight = 208;
      int dialogX = (240 - dialogWidth) / 2;
      int dialogY = (320 - dialogHeight) / 2;
      drawBackground(g, dialogX, dialogY);
      // Message box four text lines tall, centred vertically; with a font height of 16 it spans y
      // 128 to 192.
      int messageY = (320 - Config.fontHeight * 4) / 2;
      int messageHeight = Config.fontHeight * 4;
      drawRoundFrame(g, dialogX, messageY, dialogWidth, messageHeight, 0, 0, buttonColors2);
      String prompt;
      if (flag) {
        prompt = new StringBuffer().append("确定购买").append(itemNames[(selectedIndex - 1)]).append("？").toString();
      } else {
        prompt = "确定卖出";
      }
      drawOutlinedString(g, prompt, 120, messageY + 4, 2236962, 16777215, 17);
      drawButtons(g, dialogX, messageY, dialogWidth, messageHeight);
      // Clears released keys before the frame is shown so the next pass reads fresh input.
      GameCanvasBase.clearReleasedKeys();
      drawer.flushFrame();

      GameMIDlet.pause();
    }
  }

  /**
   * Places two 28x15 buttons 18 pixels above the bottom edge of the box, one 3 pixels in from the
   * left and one 30 in from the right, each showing a region of images[9] chosen by 6 or 7.
   */
  public void drawButtons(Graphics g, int x, int y, int width, int height) {
    int buttonWidth = 28;
    int buttonHeight = 15;
    drawRoundFrame(g, x + 3, y + height - 18, buttonWidth, buttonHeight, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], x + 3, y + height - 18, buttonWidth, buttonHeight, 6);
    drawRoundFrame(g, x + width - 30, y + height - 18, buttonWidth, buttonHeight, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], x + width - 30, y + height - 18, buttonWidth, buttonHeight, 7);
  }

  /**
   * Returns true only for the confirm key. Moving back clamps at 1 and scrolls up when the
   * selection reaches pageIndex: with pageIndex 3 and selection 4, one step gives 3 and pageIndex
   * 2. Moving forward clamps at itemCount and scrolls when the selection passes the last visible
   * row: rowCount 5, pageIndex 0, selection 6 gives pageIndex 1. Depends on drawItemList having
   * set itemCount and rowCount.
   */
  public boolean handleInput() {
    if (GameCanvasBase.isKeyJustPressed(1)) {
      selectedIndex -= 1;
      cursorX = 0;
      cursorZ = 0;
      if (selectedIndex <= 1) {
        selectedIndex = 1;
      }
      if ((selectedIndex < itemCount - rowCount + 1) && (pageIndex == selectedIndex))
        pageIndex -= 1;
    }
    else if (GameCanvasBase.isKeyJustPressed(16)) {
      selectedIndex += 1;
      cursorX = 0;
      cursorZ = 0;
      if (selectedIndex >= itemCount) {
        selectedIndex = itemCount;
      }
      if ((selectedIndex - pageIndex > rowCount) && (pageIndex < itemCount - rowCount))
        pageIndex += 1;
    }
    else if (GameCanvasBase.isKeyJustPressed(256)) {
      return true;
    }
    return false;
  }

  public void drawItemList(Graphics g, String[] namelist, short[] qtylist, int x, int y, int w, int h, int selected)
  {
    if (null == namelist)
    {
      return;
    }

    short rowHeight = (short)Config.fontHeight;
    // Rows that fit after a 3-pixel margin top and bottom; h 100 with font height 16 gives 5.
    byte visibleRows = (byte)((h - 6) / rowHeight);
    short dx = 3;
    short dy = 3;
    dx = (short)(dx + x);
    dy = (short)(dy + y);

    if (itemCount != namelist.length) {
      itemCount = (short)namelist.length;
    }
    // Short lists draw every row; longer ones draw visibleRows rows starting at pageIndex, so qtylist
    // must be at least as long as namelist.
    if (namelist.length <= visibleRows) {
      for (int i3 = 0; i3 < namelist.length; i3++) {
        if (i3 + 1 == selected) {
          // selected row blinks its highlight every 500 ms
          if (System.currentTimeMillis() / 500L % 2L == 0L) {
            g.setColor(colorCursorBg);
            g.fillRect(dx - 3, dy, w - 1, rowHeight);
          }
          g.setColor(colorText);
          g.drawString(namelist[i3], dx + 5, dy, 0);
          drawGlyphText(g, x + w - 20, dy + 3, 5, 10, String.valueOf(qtylist[i3]), images[6], digitChars);
        }
        else {
          g.setColor(colorMuted);
          g.drawString(namelist[i3], dx + 5, dy, 0);
          drawGlyphText(g, x + w - 20, dy + 3, 5, 10, String.valueOf(qtylist[i3]), images[6], digitChars);
        }
        dy += rowHeight;
      }
      if (rowCount != itemCount) {
        rowCount = (byte)itemCount;
      }
    } else {
      for (int i6 = pageIndex; i6 < visibleRows + pageIndex; i6++) {
        if (i6 + 1 == selected) {
          if (System.currentTimeMillis() / 500L % 2L == 0L) {
            g.setColor(colorCursorBg);
            g.fillRect(dx - 3, dy, w - 1, rowHeight);
          }
          g.setColor(colorText);
          g.drawString(namelist[i6], dx + 5, dy, 0);
          drawGlyphText(g, x + w - 20, dy + 3, 5, 10, String.valueOf(qtylist[i6]), images[6], digitChars);
        }
        else {
          g.setColor(colorMuted);
          g.drawString(namelist[i6], dx + 5, dy, 0);
          drawGlyphText(g, x + w - 20, dy + 3, 5, 10, String.valueOf(qtylist[i6]), images[6], digitChars);
        }
        dy += rowHeight;
      }

      if (rowCount != visibleRows)
        rowCount = visibleRows;
    }
  }

  public void drawShopWindow(Graphics g, int x, int y, int mode)
  {
    int w_text = 0;
    int h_text = 0;
    int w_frame = 176;
    int h_frame = 208;

    // Both colour arrays have four entries, so this fills with the last background colour.
    g.setColor(backgroundColors[(frameColors.length - 1)]);
    g.fillRoundRect(x, y, w_frame, h_frame, 0, 0);
    g.drawImage(images[10], x, y, 0);

    // Three outlines, each inset one pixel further, using the first three background colours.
    for (int i1 = 0; i1 < backgroundColors.length - 1; i1++) {
      g.setColor(backgroundColors[i1]);
      g.drawRoundRect(x + i1, y + i1, w_frame - i1 * 2 - 1, h_frame - i1 * 2 - 1, 0, 0);
    }

    short dx = 4;
    short dy = 3;
    dx = (short)(dx + x);
    dy = (short)(dy + y);

    int y1 = dy;
    int w_title = Config.cjkCharWidth * 2 + 10;
    int h_title = Config.fontHeight + 2;

    if (0 == mode) {
      drawOutlinedString(g, "买入", 120, y + 4, 2236962, 16777215, 17);
    } else {
      drawRoundFrame(g, 120 - w_title / 2, y1, w_title, h_title, 0, 0, gradientColorsI);
      drawOutlinedString(g, categoryNames[categoryIndex], 120, y + 4, 2236962, 16777215, 17);
      // arrows bounce one pixel outward every 300 ms
      int bounce = (int)(System.currentTimeMillis() / 300L % 2L + 1L);
      drawArrow(g, 100 - bounce, y + 14, 0);
      drawArrow(g, 140 + bounce, y + 14, 1);
    }

    int w4 = 28;
    int h4 = 15;
    drawRoundFrame(g, x + 3, y + h_frame - 18, w4, h4, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], x + 3, y + h_frame - 18, w4, h4, 6);
    drawRoundFrame(g, x + w_frame - 30, y + h_frame - 18, w4, h4, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], x + w_frame - 30, y + h_frame - 18, w4, h4, 7);

    int w1 = Config.fontHeight + 2;
    w_text = (short)images[0].getWidth();
    h_text = (short)images[0].getHeight();
    // corner ornament, mirrored into the other three corners
    g.drawImage(images[0], x, y, 20);
    // Anchors 24, 40 and 36 are TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT, pinning each mirrored
    // copy to its corner.
    drawer.drawImageRegion(images[0], x + w_frame, y, GameCanvasBase.flagsToInt(true, false), 24);
    drawer.drawImageRegion(images[0], x + w_frame, y + h_frame, GameCanvasBase.flagsToInt(true, true), 40);
    drawer.drawImageRegion(images[0], x, y + h_frame, GameCanvasBase.flagsToInt(false, true), 36);
    dx = (short)(3 + x);

    // Inner panel starts one title row (fontHeight + 2) below the top margin; with font height 16
    // it is 208 - 36 - 2 = 170 pixels tall.
    drawFramedBox(g, x, (short)(y1 + w1), w_frame, (short)(208 - w1 * 2 - 2), 0, 0, backgroundColors, true, false);
  }

  /**
   * Draws a small white triangle with its vertical edge at x from y-6 to y: dir 0 points left, dir
   * 1 points right, and any other value draws nothing.
   */
  public void drawArrow(Graphics g, int x, int y, int dir) {
    g.setColor(16777215);

    switch (dir) {
    case 0:
      g.drawLine(x, y, x, y - 6);
      g.drawLine(x, y - 6, x - 4, y - 3);
      g.drawLine(x - 4, y - 3, x, y);
      break;
    case 1:
      g.drawLine(x, y, x, y - 6);
      g.drawLine(x, y - 6, x + 4, y - 3);
      g.drawLine(x + 4, y - 3, x, y);
    }
  }

  public static void drawScrollingText(BaseScene sc, Graphics g, String text, int x, int y, int w, int h, int cf, int chf)
  {
    if (text == null) {
      return;
    }

    // Blocks the caller, redrawing and yielding each frame until drawScrollFrame reports the end.
    while (!isMusicOn) {
      drawer.screen.paint(g);

      isMusicOn = drawScrollFrame(g, text, w, h, cf, chf, Config.fontHeight + 2);

      drawer.flushFrame();

      GameMIDlet.pause();
    }
  }

  // Index at which the first line of s ends, 0 if the rest fits on one line.
  public static int findWrapIndex(String s, Font font, int contentWidth) {
    // Width accumulates per character; a '\n' or '|' ends the line and is included in the count,
    // otherwise the first character that overflows starts the next line. With 6-pixel characters
    // and width 20, the fourth character reaches 24, so 3 is returned. A first character wider
    // than contentWidth also returns 0.
    int i = 0;

    int w = 0;
    for (i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if ((ch == '\n') || (ch == '|')) {
        return i + 1;
      }
      w += font.charWidth(ch);

      if (w > contentWidth) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Counts line breaks: each '\n' or '|' and each time the running width passes contentWidth, so
   * text that fits in one line gives 0.
   */
  public static int countLines(String text, Font font, int contentWidth) {
    int i = 0;

    int w = 0;
    int h = 0;
    for (i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if ((ch == '\n') || (ch == '|')) {
        h++;
        w = 0;
      } else {
        w += font.charWidth(ch);

        if (w > contentWidth) {
          w = 0;
          h++;
        }
      }
    }

    return h;
  }

  public static void initScroll(String text, int contentWidth, int regionHeight, int lineHeight)
  {
    // Example: 12 counted lines, region 100 and line height 18 give 5 visible lines and 12 - 5 + 5
    // = 12 for silverAmount.
    goldAmount = 0;

    silverAmount = countLines(text, Config.font, contentWidth);

    copperAmount = regionHeight / lineHeight;

    silverAmount -= copperAmount;
    silverAmount = silverAmount < 0 ? 0 : silverAmount;
    silverAmount += 5;

    scrollOffset = 0;
    autoScroll = true;
    pageCount = 0;
    isMusicOn = false;
  }

  // Draws the wrapped text scrolled upward; returns true once it has scrolled past its end.
  public static boolean drawScrollFrame(Graphics g, String text, int dx, int dy, int contentWidth, int regionHeight, int lineHeight)
  {
    // Clip height is the whole number of visible lines, so a partly shown line at the bottom is
    // cut off.
    g.setClip(dx - 2, dy, contentWidth + 4, copperAmount * lineHeight);

    while (true) {
      // Peels one wrapped line off the front of text per pass, drawing each one line height lower;
      // the remainder that fits is drawn after the loop.
      int j = findWrapIndex(text, g.getFont(), contentWidth);
      if (j == 0)
        break;
      // A '|' break drops only the marker, a '\n' break drops it and the character before it, and
      // a width wrap keeps all j characters.
      char tail = text.charAt(j - 1);
      String s2;
      if (tail == '\n')
        s2 = text.substring(0, j - 2);
      else if (tail == '|')
        s2 = text.substring(0, j - 1);
      else {
        s2 = text.substring(0, j);
      }

      g.setColor(paleYellowColor);
      g.drawString(s2, dx, dy - scrollOffset, 0);

      text = text.substring(j, text.length());
      dy += lineHeight;
    }

    g.setColor(paleYellowColor);
    g.drawString(text, dx, dy - scrollOffset, 0);
    g.setClip(0, 0, 240, 320);

    pageCount += 1;

    // scrolling starts after a short pause
    if (autoScroll && pageCount > 20) {
      scrollOffset += 6;
    }

    // Continuing the initScroll example, the end is past 17 * 18 = 306 pixels: scrolling starts on
    // call 21 and offset 312 is reached on call 72.
    if (scrollOffset > (silverAmount + copperAmount) * lineHeight) {
      autoScroll = false;
      pageCount = 0;
      return true;
    }
    return false;
  }
}
