/*
 * Draws the game's modal dialogs on a 240x320 screen: a loading bar, message and yes/no boxes, a
 * scrolling choice menu, paged and typewriter text, and a shop screen. Each interactive routine
 * runs its own blocking loop. The loop polls keys through GameCanvasBase, draws into the buffer
 * graphics, calls drawer.flushFrame and pauses, and it returns only when a soft key or the end of
 * the text stops it. The static layout fields remainingWidth, remainingHeight and maxGold are
 * reset by the text routines on entry and keep their last values afterwards. The shop is instance
 * based: runShop fills the parallel item arrays through loadItemList or refreshItemList, then
 * drawCategoryPanel renders them every frame.
 */
package unnamed;

import com.GameMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog implements Config
{
	public static int colorDark = 3416873;
	public static int colorText = 16775380;
	public static int colorAccent = 14461306;
	public static int deepTealColor = 4219375;
	public static int paleYellowColor = 16777158;

	/**
	 * The two outer stops are equal, so the list is symmetric around the middle stop,
	 * colorGradientMid.
	 */
	public static int[] gradientColors = {
		1776419, Dialog.colorGradientMid, 1776419
	};

	/**
	 * Fill colours that drawCategoryPanel passes to drawRoundFrame for both the item-list frame
	 * and the description frame.
	 */
	public static int[] barColors = {
		1513247, 2960184, 3552070
	};

	/**
	 * Used only by runChoiceMenu, which passes this list to the drawPanel overload when hasCounter
	 * is true.
	 */
	public static int[] backgroundColors = {
		Dialog.colorDark, Dialog.colorBorder, Dialog.colorDark, 7433614
	};

	/**
	 * Indexed directly by drawCategoryPanel (6 and 11) and runShop (12), so it must be loaded
	 * before the shop is shown.
	 */
	public static Image[] images;

	/**
	 * Passed with images[6] to drawGlyphText for the coin total; String.valueOf of an int yields
	 * only digits and '-', and all of those are in this table.
	 */
	public static final char[] digitChars = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', 'X', '/', 'u', 'd'
	};
	/**
	 * Set back to 0 whenever loadItemList or refreshItemList builds a new list.
	 */
	public static short pageIndex = 0;
	public static short itemCount = 0;
	/**
	 * Both flags are written by updateScrollFlags and read right afterwards by drawCategoryPanel
	 * to decide which scroll markers to show.
	 */
	public static boolean canScrollUp = false;
	public static boolean canScrollDown = false;
	public static int tickCounter = 0;
	public static int offsetX = 0;
	public static int lastInput = 0;
	static int cursorY = 0;
	public static final String[] yesNoLabels = {
		"是", "否"
	};

	/**
	 * Three font heights cast to byte, used as the speaker's height above the screen bottom in
	 * drawTypewriterText (y = 320 - maxLevel); the cast wraps once fontHeight exceeds 42.
	 */
	public static final byte maxLevel = (byte) ((3 * fontHeight));

	public static int colorBlack = 0;
	public static int colorWhite = 16777215;
	// 文本框中剩余的宽度与高度
	public static int remainingWidth = 0;
	/**
	 * Being static, these two keep their values after a text routine returns; drawTypewriterText
	 * and drawTypedScroll reset them on entry.
	 */
	public static int remainingHeight = 0;
	/**
	 * drawTypewriterText overwrites this with delay * 80 and uses it as the hold time after each
	 * full page and at the end.
	 */
	public static int maxGold = 10000;

	/**
	 * Read once when the class initialises, so it keeps whatever GameCanvasBase.instance held at
	 * that moment even if instance is reassigned later.
	 */
	public static GameCanvasBase drawer = GameCanvasBase.instance;
	static int hintIndex = 0;
	/**
	 * drawLoadProgress draws a hint only while this is true; nothing in this class sets it.
	 */
	public static boolean isHintShown = false;
	public static boolean isSkipping = false;

	/**
	 * itemNames, itemCounts and itemDescriptions are parallel: index i of each describes the same
	 * entry, and the three are always rebuilt together.
	 */
	String[] itemNames;
	short[] itemCounts;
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
	String[] categoryNames = {"物品", "武器", "头盔", "护甲", "鞋子", "饰品"};
	int categoryIndex = 0;

	/**
	 * Draws one loading frame and blocks for 50 ms; percent is expected in 0..100, and the bar
	 * ends at percent * 240 / 100, so 45 gives a 108-pixel bar.
	 */
	public static void drawLoadProgress(int percent)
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
			hintIndex = GameUtil.randomInt(hintTexts.length - 1);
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
		GameMIDlet.pause(50L);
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
	public static boolean confirmMessage(Graphics graphics, String text)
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
	public static int runChoiceMenu(Graphics context, String menuTitle, String[] menuItems, boolean canCancel, boolean hasCounter)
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
					GameUtil.drawText(context, menuItems[i2], panelX + panelWidth/2, (titleY + itemHeight * canvasY) + 40, 7546642, colorWhite, 3);
					blinkTick = (blinkTick + 1) % 6;
				} else
				{
					context.setColor(colorBlack);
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
	public static void showPagedText(Graphics graphics, String text, int delay, int flag)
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
	public static void drawTypewriterText(Graphics context, String title, String message, int delay, Actor speaker, int startX, int startY, int width, int height, boolean allowSkip)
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
		maxGold = delay * 80;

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
					GameMIDlet.pause(maxGold, 12544);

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
						speaker.anim.draw(drawer.getBufferGraphics(), 200, 320 - maxLevel, false, false, speaker.frameImage);
						speaker.advanceFrame();
					}

					// 限定绘制区域，逐字绘制
					GameCanvasBase.setClip( context, startTextX, startTextY, perCharacterWidth + 2, textHeight + 2);
					context.setColor(colorBlack);
					context.drawChar(message.charAt(i), startTextX, startTextY, 0);
					GameCanvasBase.restoreClip( context );

					drawer.flushFrame(); // 更新画布内容
					GameMIDlet.pause(80L);
				} else
				{
					// The skipped path draws without flushing, so the rest of the page shows up at
					// the next page break or the final flush.
					context.setColor(colorBlack);
					context.drawChar(message.charAt(i), startTextX, startTextY, 0);
				}

				// 更新
				startTextX += perCharacterWidth + 2;
				remainingWidth -= perCharacterWidth + 2;
			}
		}

		drawer.flushFrame(); // 刷新画布
		GameMIDlet.pause(maxGold, 12544);
	}

	/**
	 * Typewriter variant with no border that uses the caller's cell size. Direction 0 fills rows
	 * left to right. Direction 1 fills columns top to bottom, starting at the right edge and
	 * moving left. When a page fills, it flushes and calls scene.paint to restore the background
	 * before continuing. It ends by drawing an end label.
	 */
	public static void drawTypedScroll(BaseScene scene, Graphics graphics, String text, int scrollSpeed, int direction, int startX, int startY, int width, int height, int cjkCharWidth, int cjkFontHeight)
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
						GameCanvasBase.setClip(graphics, startTextX - 1, startTextY - 1, (cjkCharWidth + 2) / clipCharWidth, (cjkFontHeight + 2) / clipCharWidth);
						GameUtil.drawText(graphics, text.substring(i, i+1), startTextX, startTextY, deepTealColor, paleYellowColor, 0);
						GameCanvasBase.restoreClip(graphics);
						drawer.flushFrame();
					}

					GameMIDlet.flush( 100L );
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
				} else if (GameCanvasBase.isSoftKey2JustPressed() || GameScreen.isKeyPressed(256))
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

}
