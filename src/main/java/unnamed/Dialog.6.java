/*
 * Runs an in-game pause menu and its sub-screens: exit confirm, sound on/off, paged story text and
 * a contact page. It also runs blocking SMS-purchase and party-upgrade dialogs, plus drawing
 * helpers for frames, button labels and inline-markup text. Each frame, updateState reads key
 * edges and changes levelB, menuIndex and category, then paintCurrentState draws the screen that
 * levelB selects, so both switches must list the same cases. Static cursors (selectedIndex2,
 * cursorX, cursorZ, frameIndex) and the markup colour fields are shared by every screen and
 * dialog, so each entry and exit path resets them. sendSmsDialog and showUpgradeDialog run their
 * own 100 ms frame loops, polling keys and flushing frames until they return.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * levelB picks the active sub-screen, menuIndex the main-menu row and category the two-way choice,
 * and all three are per-object state; most other cursors are static and also written by the modal
 * dialogs.
 */
public class Dialog implements Config {
   public static Image[] images;
   public static int colorText = 16775380;
   public static int colorAccent = 14461306;
   public static int colorMuted = 8684398;
   public static int colorYellow = 16776960;
   /**
    * These colour lists are handed unchanged to the frame-drawing helpers, which decide how each
    * entry is used.
    */
   public static int[] buttonColors = new int[]{colorDark, colorLight, colorDark};
   public static int[] frameColors = new int[]{colorDark, colorLight, colorDark, shadowColor};
   public static int[] barColors = new int[]{1513247, 2960184, 3552070};
   public static int[] bannerColors = new int[]{colorDark, colorLight, colorDark, lightCyanColor};
   public static int[] backgroundColors = new int[]{colorDark, colorLight, colorDark, 7433614};
   public static int[] buttonColors2 = new int[]{2960695, 7499407, lightCyanColor};
   /**
    * Indexes 0–9 give the digits and 10–15 six further glyphs, so any value 0–15 maps to exactly
    * one character.
    */
   public static final char[] digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'};
   /**
    * One-based index: it is always used as selectedIndex2 - 1 into storyTexts and upgradeTexts2,
    * and the story screen wraps it within 1..storyTexts.length.
    */
   public static short selectedIndex2 = 1;
   public static short pageIndex = 0;
   public static short frameIndex = 0;
   public static String message = null;
   /**
    * Set by main-menu row 0 and by a yes on the exit prompt; nothing here clears it.
    */
   public static boolean closeRequested = false;
   String[] contactLines = new String[]{"示例工作室", "荣誉出品", "客服电话", "000-00000000"};
   public static int offsetX = 0;
   public static int lastInput = 0;
   /**
    * cursorX and cursorZ are zeroed whenever a story page, the contact page or a dialog starts,
    * and cursorY is given -2, 4 or -4 by updateLevelIndex.
    */
   static int cursorX = 0;
   static int cursorY = 0;
   static int cursorZ = 0;
   byte levelA = 0;
   byte levelB = 0;
   public static byte editing = 0;
   /**
    * Holds the main-menu row 0..5. The item screens reuse it as a one-based bag position, reading
    * it as menuIndex - 1.
    */
   byte menuIndex = 0;
   byte category = 0;
   /**
    * Loop flag for sendSmsDialog; the loop also exits by returning directly.
    */
   private static boolean dialogOpen = false;
   public static final String[] yesNoLabels = new String[]{"是", "否"};
   /**
    * Row 0 holds the list labels and row 1 the matching descriptions, both indexed by
    * selectedIndex2 - 1.
    */
   private static final String[][] upgradeTexts2 = new String[][]{{"2元升级"}, {"发送2元短信所有灵兽等级一次性提升15级"}};
   /**
    * Keeps showUpgradeDialog's loop running; only the soft-key-1 path sets it false.
    */
   static boolean isAnimating = false;
   public static int colorHighlight = 15654848;
   public static int colorRed = 16711680;
   /**
    * parseMarkup overwrites this with the colour parsed from a '$' marker, and drawIconLabel draws
    * characters in it.
    */
   public static int colorBlack = 0;
   public static int colorWhite = 16777215;
   /**
    * colorE and colorF are written only by parseMarkup when it meets a '|' marker.
    */
   public static int colorE = 0;
   public static int colorF = 0;
   /**
    * Captured once when the class initialises, so it keeps that reference even if
    * GameCanvasBase.instance is replaced later.
    */
   public static GameCanvasBase drawer = GameCanvasBase.instance;

   void enterItemList() {
      // Stores the bag row under the cursor so useItem can apply items to it and restore the
      // cursor when leaving.
      this.menuIndex = (byte)selectedIndex2;
      // A confirm enters the item-choosing step only when group 6 holds items; the item cursor
      // then starts on row 1.
      if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) {
         if (Fighter.categoryCounts[6] > 0) {
            editing = 1;
            category = 1;
            selectedIndex2 = 1;
         }
      } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(2) || GameScreen.isKeyJustPressed(128)) {
         // Backing out resets the page and both cursors, so the list reopens at its top.
         this.levelA = 0;
         this.menuIndex = 0;
         pageIndex = 0;
         selectedIndex2 = 1;
      }

   }

   /**
    * Each frame, either leaves item mode once group 6 is empty, or applies the item in row
    * category to the bag member saved in menuIndex.
    */
   void useItem() {
      if (Fighter.categoryCounts[6] <= 0) {
         editing = 0;
         frameIndex = 0;
         category = 0;
         selectedIndex2 = (short)this.menuIndex;
      } else {
         // category mirrors selectedIndex2 as the one-based row in itemSlots[6].
         category = (byte)selectedIndex2;
         if (navigateSecondList() || GameScreen.isAnyKeyJustPressed() || GameScreen.isKeyHeld(256)) {
            // Column 0 of the slot row is passed as the item to apply and remove; column 1 is
            // later read as its remaining count.
            Fighter.applyStatBoost(Fighter.bagItems[this.menuIndex - 1], Fighter.itemSlots[6][category - 1][0]);
            Fighter.removeItem((byte)6, (byte)Fighter.itemSlots[6][category - 1][0], (byte)1);
            // The boost is applied before the skill check, so canCast sees the boosted member.
            if (Summon.party[Fighter.bagItems[this.menuIndex - 1]].canCast()) {
               Summon.party[Fighter.bagItems[this.menuIndex - 1]].castSkill();
            }

            // When the stack runs out, its row disappears, so the cursor steps back one. Example:
            // using the last item in row 3 moves category and selectedIndex2 to 2, and frameIndex
            // drops by one if the list was scrolled.
            if (Fighter.itemSlots[6][category - 1][1] <= 0) {
               --category;
               --selectedIndex2;
               if (frameIndex > 0) {
                  --frameIndex;
               }
            }

         } else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(2) || GameScreen.isKeyJustPressed(128)) {
            // Leaving restores selectedIndex2 from menuIndex, so the bag cursor returns to the
            // member that was being edited.
            editing = 0;
            frameIndex = 0;
            category = 0;
            selectedIndex2 = (short)this.menuIndex;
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
      drawMessage(g, message);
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
                  if (confirmDialog(GameScene.game.getBufferGraphics(), "开启即时存档功能？") && sendSmsDialog(GameScene.game.getBufferGraphics(), promptTexts[4][0], itemTable[4][0][0], itemTable[4][0][1], itemTable[4][0][2])) {
                     GameScene.setPurchaseFlag(128);
                     drawNotice(GameScene.game.getBufferGraphics(), "购买成功", 16, 1);
                  }
               } else if (confirmDialog(GameCanvasBase.instance.getBufferGraphics(), "是否储存进度?")) {
                  GameScene.accessGameRecord(0, 1);
                  drawNotice(GameCanvasBase.instance.getBufferGraphics(), "储存成功", 10, 1);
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
               selectedIndex2 = 1;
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
               SoundManager.getInstance().stopAll();
               SoundManager.getInstance().playSound("/sound.bin", ((GameScene)GameCanvasBase.instance.screen).soundId);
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
      g.drawString(storyTexts[selectedIndex2 - 1][0] + " <-" + (int)selectedIndex2 + "/" + storyTexts.length + "->", lx + 77, ly + 12 - Config.fontHeight / 2, 17);
      ly += 28;
      drawRoundFrame(g, lx, ly, 155, 125, 10, 10, barColors);
      drawScrollingText(g, storyTexts[selectedIndex2 - 1][1], lx + 10, ly + 5, 135, 115, colorText, Config.font);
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
         --selectedIndex2;
         cursorX = 0;
         cursorZ = 0;
         if (selectedIndex2 < 1) {
            selectedIndex2 = (short)storyTexts.length;
         }
      } else if (GameScreen.isKeyJustPressed(4)) {
         ++selectedIndex2;
         cursorX = 0;
         cursorZ = 0;
         if (selectedIndex2 > storyTexts.length) {
            selectedIndex2 = 1;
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
   public static void drawSideTabs(Graphics g, boolean left, boolean right) {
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

               drawNotice(g, "已成功发送 " + sent + "条", 16, 2);
            } else {
               cursorZ = 0;
               cursorX = 0;
               drawNotice(g, "发送失败", 16, 2);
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
            GameUtil.waitFrame();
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
      selectedIndex2 = 1;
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
         drawList(g, upgradeTexts2[0], listX, listY + 5, listW, listH - 10, selectedIndex2);
         int boxY = 144;
         int boxH = 80;
         drawRoundFrame(g, listX, boxY, listW, boxH, 10, 10, barColors);
         drawScrollingText(g, upgradeTexts2[1][selectedIndex2 - 1], listX + 5, boxY + 2, listW - 10, boxH - 4, colorText, Config.font);
         drawButtonLabels(g, yesNoLabels[0], yesNoLabels[1], true);
         drawBackground(g, 120 - offsetX / 2, 320 - lastInput);
         if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) {
            switch(selectedIndex2) {
               case 1:
                  // The level cap is checked on bagItems[selectedIndex2 - 1], which is the first
                  // bag member while the list has one row.
                  if (Summon.party[Fighter.bagItems[selectedIndex2 - 1]].level >= maxLevel) {
                     drawNotice(g, "已达到最高等级上限", 16, 2);
                  } else if (sendSmsDialog(g, promptTexts[3][1], itemTable[3][1][0], itemTable[3][1][1], itemTable[3][1][2])) {
                     for(int k = 0; k < Fighter.bagCount; ++k) {
                        // Each member gains 15 levels and mpCost is recomputed from the new level
                        // before the clamp to 60. Example: level 40 becomes 55 with mpCost 120.
                        Summon.party[Fighter.bagItems[k]].level += 15;
                        Summon.party[Fighter.bagItems[k]].mpCost = Summon.party[Fighter.bagItems[k]].level * 2 + 10;
                        Summon.party[Fighter.bagItems[k]].level = (byte)Math.min(maxLevel, Summon.party[Fighter.bagItems[k]].level);
                        // A skillIndex of -1 means no fighter is linked; otherwise that fighter's
                        // item bonuses and totals are recalculated so they reflect the new level.
                        if (Summon.party[Fighter.bagItems[k]].skillIndex != -1) {
                           Fighter.fighters[Summon.party[Fighter.bagItems[k]].skillIndex].sumItemBonuses();
                           Fighter.fighters[Summon.party[Fighter.bagItems[k]].skillIndex].recalcTotals();
                        }
                     }

                     drawNotice(g, "升级成功，请及时存档", 16, 2);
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
            GameUtil.waitFrame();
         }
      }

      return false;
   }

   /**
    * Adds each character's width plus charSpacing, skipping markup through parseMarkup. Example:
    * "a|b" with 6 px glyphs and spacing 1 measures 14. Measuring also updates colorE and
    * colorBlack as a side effect.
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
         // A fgColor of 0, as every caller here passes, stores cw - 1 in colorE; any other value
         // stores height - 1 in colorF.
         if (fgColor == 0) {
            colorE = cw - 1;
         } else {
            colorF = height - 1;
         }

         skip = 1;
      } else if (ch == '$') {
         // If fewer than six characters follow the '$', substring throws
         // StringIndexOutOfBoundsException; if they are not hex, parseInt throws
         // NumberFormatException.
         colorBlack = Integer.parseInt(text.substring(i + 1, i + 7), 16);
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

   public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, boolean flag) {
      drawFramedBox(g, x, y, width, height, 0, 0, backgroundColors, flag, flag);
   }

   public static void drawFrameEdges(Graphics g, int x, int y, int width, int height, int drawLeft, int drawRight) {
      // The edges are drawn 6 px inside each side and 6 px above the bottom. Example: x 0 and
      // width 100 give an inner span from x 6, 88 px wide.
      int inset = 6;
      x += 6;
      width -= 12;
      height -= 6;
      // images[9] is loaded on first use and kept for later calls and for drawSideTabs.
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
   public static void drawIconLabel(Graphics g, Image icon, String text, int x, int y, int width, int height, boolean rightSide) {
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
         textX += 2;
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
               g.setColor(colorBlack);
               g.drawChar(text.charAt(i), textX, textY, 0);
               textX += cw + 1;
            }
         }

      }
   }
}
