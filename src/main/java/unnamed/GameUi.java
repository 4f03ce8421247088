/*
 * Draws and drives a shop-style trade screen and an auto-scrolling text panel on a 240x320 canvas.
 * drawShopWindow paints the window chrome, drawItemList paints the visible page of rows with their
 * numbers, and handleInput moves a 1-based selection and scrolls that page; the two share
 * itemCount, rowCount and pageIndex through static fields. runTradeLoop is a modal confirm dialog
 * that buys or sells the selected entry and adjusts Fighter.coins. For text, initScroll must run
 * before drawScrollingText, which repeats drawScrollFrame until the wrapped text has scrolled past
 * its end.
 */
package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUi
  implements Config
{
  /**
   * Shared sprite sheets; this class reads indexes 0, 6, 9 and 10.
   */
  public static Image[] images;
  public static int colorText = 16775380;
  public static int colorAccent = 14461306;
  public static int colorCursorBg = 2499888;
  public static int colorMuted = 8684398;
  public static int paleYellowColor = 16777158;
  public static int[] frameColors = {
    colorDark, colorLight, colorDark, shadowColor
  };
  public static int[] buttonColors1 = {
    1776419, colorCursorBg, 1776419
  };
  public static int[] backgroundColors = {
    colorDark, colorLight, colorDark, 7433614
  };
  public static int[] buttonColors2 = {
    2960695, 7499407, lightCyanColor
  };
  public static int[] selectorColors = {
    1513247, 3552070, 1513247
  };
  /**
   * Character set passed with images[6] to drawGlyphText whenever a row's number is drawn.
   */
  public static final char[] digitChars = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 
    'd'
  };
  public static short selectedIndex2 = 1;
  /**
   * Zero-based index of the first visible row; handleInput keeps it below itemCount - rowCount so
   * a page never runs past the list.
   */
  public static short pageIndex = 0;
  /**
   * Visible row count, written by drawItemList: the whole list when it fits, otherwise the number
   * of rows the box height allows.
   */
  public static byte rowCount = 0;
  public static short itemCount = 0;
  public static int tickCounter = 0;
  public static int lastInput = 0;
  static int cursorX = 0;
  static int cursorZ = 0;
  public static int colorF = 0;
  public static GameCanvasBase drawer = GameCanvasBase.instance;
  String[] itemNames;
  short[] itemCounts;
  ItemData[] itemEntries;
  /**
   * One-based: row n of the list is entry n - 1 in itemNames, itemCounts and itemEntries.
   */
  int selectedIndex = 0;
  int selectedSlot = 0;
  boolean isEquipping = false;
  String[] categoryNames = {
    "物品", "武器", "头盔", "护甲", "鞋子", "饰品"
  };
  int categoryIndex = 0;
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
    if ((GameCanvasBase.isSoftKey2JustPressed() || Keys.isKeyPressed(256)) && itemNames.length != 0) {
      isEquipping = true;
    }

    while (isEquipping) {
      GameCanvasBase.updateKeys();

      if (GameCanvasBase.isSoftKey2JustPressed() || Keys.isKeyPressed(256))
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
            if (askConfirm(g, "是否购买金币？")
                && requestPurchase(g, promptTexts[2][6], itemTable[2][6][0], itemTable[2][6][1], itemTable[2][6][2])) {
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
      int j = 176;
      int k = 208;
      int l = (240 - j) / 2;
      int i1 = (320 - k) / 2;
      drawDialogBackground(g, l, i1);
      // Message box four text lines tall, centred vertically; with a font height of 16 it spans y
      // 128 to 192.
      int k1 = (320 - Config.fontHeight * 4) / 2;
      int l1 = Config.fontHeight * 4;
      drawRoundFrame(g, l, k1, j, l1, 0, 0, buttonColors2);
      String s2;
      if (flag) {
        s2 = new StringBuffer().append("确定购买").append(itemNames[(selectedIndex - 1)]).append("？").toString();
      } else {
        s2 = "确定卖出";
      }
      StringLayout.drawText(g, s2, 120, k1 + 4, 2236962, 16777215, 17);
      drawButtons(g, l, k1, j, l1);
      // Clears released keys before the frame is shown so the next pass reads fresh input.
      GameCanvasBase.clearReleasedKeys();
      drawer.flushFrame();

      GameMIDlet.justNow();
    }
  }

  /**
   * Places two 28x15 buttons 18 pixels above the bottom edge of the box, one 3 pixels in from the
   * left and one 30 in from the right, each showing a region of images[9] chosen by 6 or 7.
   */
  public void drawButtons(Graphics g, int i, int j, int k, int l) {
    int i1 = 28;
    int j1 = 15;
    drawRoundFrame(g, i + 3, j + l - 18, i1, j1, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], i + 3, j + l - 18, i1, j1, 6);
    drawRoundFrame(g, i + k - 30, j + l - 18, i1, j1, 0, 0, buttonColors2);
    drawClippedImage(g, images[9], i + k - 30, j + l - 18, i1, j1, 7);
  }

  /**
   * Returns true only for the confirm key. Moving back clamps at 1 and scrolls up when the
   * selection reaches pageIndex: with pageIndex 3 and selection 4, one step gives 3 and pageIndex
   * 2. Moving forward clamps at itemCount and scrolls when the selection passes the last visible
   * row: rowCount 5, pageIndex 0, selection 6 gives pageIndex 1. Depends on drawItemList having
   * set itemCount and rowCount.
   */
  public boolean handleInput() {
    if (Keys.isKeyPressed(1)) {
      selectedIndex -= 1;
      cursorX = 0;
      cursorZ = 0;
      if (selectedIndex <= 1) {
        selectedIndex = 1;
      }
      if ((selectedIndex < itemCount - rowCount + 1) && (pageIndex == selectedIndex))
        pageIndex -= 1;
    }
    else if (Keys.isKeyPressed(16)) {
      selectedIndex += 1;
      cursorX = 0;
      cursorZ = 0;
      if (selectedIndex >= itemCount) {
        selectedIndex = itemCount;
      }
      if ((selectedIndex - pageIndex > rowCount) && (pageIndex < itemCount - rowCount))
        pageIndex += 1;
    }
    else if (Keys.isKeyPressed(256)) {
      return true;
    }
    return false;
  }

  public void drawItemList(Graphics g, String[] namelist, short[] qtylist, int x, int y, int w, int h, int c1)
  {
    if (null == namelist)
    {
      return;
    }

    short delta_160 = (short)Config.fontHeight;
    // Rows that fit after a 3-pixel margin top and bottom; h 100 with font height 16 gives 5.
    byte maxV = (byte)((h - 6) / delta_160);
    short dx = 3;
    short dy = 3;
    dx = (short)(dx + x);
    dy = (short)(dy + y);

    if (itemCount != namelist.length) {
      itemCount = (short)namelist.length;
    }
    // Short lists draw every row; longer ones draw maxV rows starting at pageIndex, so qtylist
    // must be at least as long as namelist.
    if (namelist.length <= maxV) {
      for (int i3 = 0; i3 < namelist.length; i3++) {
        if (i3 + 1 == c1) {
          // selected row blinks its highlight every 500 ms
          if (System.currentTimeMillis() / 500L % 2L == 0L) {
            g.setColor(colorCursorBg);
            g.fillRect(dx - 3, dy, w - 1, delta_160);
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
        dy += delta_160;
      }
      if (rowCount != itemCount) {
        rowCount = (byte)itemCount;
      }
    } else {
      for (int i6 = pageIndex; i6 < maxV + pageIndex; i6++) {
        if (i6 + 1 == c1) {
          if (System.currentTimeMillis() / 500L % 2L == 0L) {
            g.setColor(colorCursorBg);
            g.fillRect(dx - 3, dy, w - 1, delta_160);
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
        dy += delta_160;
      }

      if (rowCount != maxV)
        rowCount = maxV;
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
      StringLayout.drawText(g, "买入", 120, y + 4, 2236962, 16777215, 17);
    } else {
      int[] titleColors = selectorColors;
      drawRoundFrame(g, 120 - w_title / 2, y1, w_title, h_title, 0, 0, titleColors);
      StringLayout.drawText(g, categoryNames[categoryIndex], 120, y + 4, 2236962, 16777215, 17);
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
      drawer.screen.restoreClip(g);

      isMusicOn = drawScrollFrame(g, text, w, h, cf, chf, Config.fontHeight + 2);

      drawer.flushFrame();

      GameMIDlet.justNow();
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
