/*
 * Draws and drives a six-tab in-game menu panel on a 240x320 screen. drawScreen first runs update,
 * which sends key presses to the handler for the current tab and its sub-state. It then draws the
 * frame and the current tab's panel, applies any pending close, and draws the message. Tab,
 * selection and scroll state live in static fields that input and drawing share, so a handler's
 * changes appear in the same frame's drawing. Helpers draw glyph-strip numbers, wrapped scrolling
 * text and a paged list; the list's drawing records the row counts that the navigation and
 * scroll-flag methods read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Config, which supplies the constants used here without qualification: fontHeight,
 * frameEdgeColor and lightCyanColor.
 */
public class Dialog implements Config {
    /**
     * Shared image table, filled outside this class; each panel reads fixed slots from it, such as
     * 9 for the tab cells, 6 for the digit glyph strip and 0 for the corner piece.
     */
    public static Image[] images;

    /**
     * Colours are packed RGB ints in the form Graphics.setColor accepts.
     */
    public static int colorDark = 3416873;
    public static int colorLight = 16770949;
    public static int colorText = 16775380;
    public static int redColor = 16711680;
    public static int blueColor = 106219;
    public static int colorHighlight = 16611329;
    public static int colorAccent = 14461306;
    public static int colorCursorBg = 2499888;
    public static int colorMuted = 8684398;
    public static int colorYellow = 16776960;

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
    public static final char[] digitChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'
    };

    /**
     * 1-based selected row, shared by both list navigators and reset to 1 on every tab switch.
     */
    public static short selectedIndex2 = 1;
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
     * frameIndex, pageFlag and itemCount2 play the same roles for the second list as pageIndex,
     * rowCount and itemCount do for the first.
     */
    public static short frameIndex = 0;
    public static byte pageFlag = 0;
    public static short itemCount2 = 0;

    /**
     * Set by updateScrollFlags or updateSecondScrollFlags from whichever list was updated last,
     * since both write the same two fields.
     */
    public static boolean canScrollUp = false;
    public static boolean canScrollDown = false;

    public static boolean errorShown = false;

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

    byte levelH = 0;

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
        // Integer math scaled by 10 to keep a little precision. Example: current 50, max 100,
        // width 55 gives 1000/55 = 18, then 5000/18 = 277, then 277/10 = 27, close to half of 55.
        return current * 100 / (max * 10 / maxDisplay) / 10;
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
        if (GameScreen.isKeyPressed(1)) {
            selectedIndex2 = (short) (selectedIndex2 - 1);
            // A new selection restarts drawScrollingText from its unscrolled, paused state.
            cursorX = 0;
            cursorZ = 0;
            if (selectedIndex2 <= 1)
                selectedIndex2 = 1;
            // Moving up onto the row just above the top one scrolls up. Example: pageIndex 3 shows
            // row 4 at the top; stepping from 4 to 3 makes selectedIndex2 equal pageIndex, so
            // pageIndex becomes 2.
            if (selectedIndex2 < itemCount - rowCount + 1 &&
                    pageIndex == selectedIndex2)
                pageIndex = (short) (pageIndex - 1);
        } else if (GameScreen.isKeyPressed(16)) {
            selectedIndex2 = (short) (selectedIndex2 + 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedIndex2 >= itemCount)
                selectedIndex2 = itemCount;
            // Moving down past the last visible row scrolls down, no further than the last full
            // page. Example: rowCount 5, pageIndex 0, stepping to row 6 gives 6 - 0 > 5, so
            // pageIndex becomes 1.
            if (selectedIndex2 - pageIndex > rowCount &&
                    pageIndex < itemCount - rowCount)
                pageIndex = (short) (pageIndex + 1);
        } else if (GameScreen.isKeyPressed(256)) {
            return true;
        }
        return false;
    }

    /**
     * Same selection and paging rules as navigateList, applied to the second list: frameIndex is
     * the top offset, pageFlag the visible row count and itemCount2 the total. It moves the same
     * selectedIndex2.
     */
    public static boolean navigateSecondList() {
        if (GameScreen.isKeyPressed(1)) {
            selectedIndex2 = (short) (selectedIndex2 - 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedIndex2 <= 1)
                selectedIndex2 = 1;
            if (selectedIndex2 < itemCount2 - pageFlag + 1
                    && frameIndex == selectedIndex2)
                frameIndex = (short) (frameIndex - 1);
        } else if (GameScreen.isKeyPressed(16)) {
            selectedIndex2 = (short) (selectedIndex2 + 1);
            cursorX = 0;
            cursorZ = 0;
            if (selectedIndex2 >= itemCount2)
                selectedIndex2 = itemCount2;
            if (selectedIndex2 - frameIndex > pageFlag
                    && frameIndex < itemCount2 - pageFlag)
                frameIndex = (short) (frameIndex + 1);
        } else if (GameScreen.isKeyPressed(256)) {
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
     * The same rule as updateScrollFlags, applied to frameIndex, pageFlag and itemCount2, writing
     * the same two flags.
     */
    public static void updateSecondScrollFlags() {
        if (itemCount2 <= pageFlag) {
            canScrollUp = false;
            canScrollDown = false;
        } else if (frameIndex == 0) {
            canScrollUp = false;
            canScrollDown = true;
        } else if (frameIndex + pageFlag == itemCount2) {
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
        drawMessage(g, message);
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
        if (GameScreen.isAnyKeyPressed() && errorShown) {
            errorShown = false;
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
                                initSelection();
                                break;
                            case 1:
                                handleConfirmKeys();
                                break;
                        }
                        break;
                    case 2:
                        switch (editing) {
                            case 0:
                                handleSlotKeys();
                                break;
                            case 1:
                                startPurchase();
                                break;
                            case 2:
                                handleActionKeys();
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
            levelH = 0;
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
        if (GameScreen.isKeyPressed(64)) {
            currentTab--;
            if (currentTab < 0)
                currentTab = 5;
            // Tab 3 starts with menuIndex 1 while every other tab starts at 0.
            if (currentTab == 3) {
                menuIndex = 1;
                selectedIndex2 = 1;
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
            levelH = 0;
            pageIndex = 0;
            frameIndex = 0;
            cursorX = 0;
            selectedIndex2 = 1;
            cursorZ = 0;
        } else if (GameScreen.isKeyPressed(4)) {
            currentTab++;
            if (currentTab > 5)
                currentTab = 0;
            if (currentTab == 3) {
                selectedIndex2 = 1;
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            category = 0;
            levelH = 0;
            pageIndex = 0;
            cursorX = 0;
            frameIndex = 0;
            selectedIndex2 = 1;
            cursorZ = 0;
            levelA = 0;
        } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyPressed(128) || GameScreen.isKeyPressed(2)) {
            closeRequested = true;
        } else if (GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyPressed(256)) {
            if (errorShown) {
                errorShown = false;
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
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].strength), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[1]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[3]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].intelligence), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[2]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[4]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].agility), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[3]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[5]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].luck), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[4]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[6]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].wisdom), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[5]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[7]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].spirit), images[6], digitChars);
        by2 = (short) (by2 + add);
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[6]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[8]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].vitality), images[6], digitChars);
        by2 = (short) (by2 + add);
        // The last row uses icon 7 and label cell 9. Any new row must advance by2 by add first and
        // take the next icon and label index.
        drawClippedImage(g, images[13], bx2 + 2, by2, 16, 16, arrayIndex1[7]);
        drawClippedImage(g, images[8], bx2 + 18, by2 - 1, 29, 17, arrayIndex[9]);
        g.setColor(7433614);
        g.drawLine(bx2 + 20, by2 + 15, bx2 + 78, by2 + 15);
        drawGlyphText(g, bx2 + 47, by2 + 3, 5, 10, String.valueOf(GameScene.teamMembers[menuIndex].speed), images[6], digitChars);
    }
}
