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
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog implements Config
{
    /**
     * Indexed by the draw methods: 3 plus a member index is that member's portrait, 6 the glyph
     * strip used for numbers, 11 the icon before the coin total, 12 the cursor marker, 14 an
     * overlay drawn over members that are not selected, and 15 a strip cut into 20x20 cells by
     * drawClippedImage.
     */
    public static Image[] images;
    /**
     * The colors are packed RGB ints set in the static initializer; colorText draws the selected
     * row and plain text, colorMuted the other rows, and colorCursorBg the blinking bar behind the
     * selected row.
     */
    public static int colorDark;
    public static int colorLight;
    public static int colorText;
    public static int redColor;
    public static int blueColor;
    public static int colorHighlight;
    public static int colorAccent;
    public static int colorCursorBg;
    public static int colorMuted;
    /**
     * Three-color set passed to drawRoundFrame for every panel on these screens.
     */
    public static int[] barColors;
    /**
     * Four-color set for the popup frame; it is built from colorDark and colorLight, so it must be
     * assigned after them.
     */
    public static int[] bannerColors;
    /**
     * Character set handed to drawGlyphText together with the glyph strip; it includes 'X' so that
     * counts such as "X3" can be drawn from glyphs.
     */
    public static final char[] digitChars;
    /**
     * One-based cursor in the status page item list, copied into menuIndex by updateSelection; it
     * starts at 1 because row numbers count from 1.
     */
    public static short selectedIndex2;
    /**
     * First row shown by drawItemList and drawSkillList when their list is longer than the window.
     */
    public static short bagScrollOffset;
    /**
     * Length of the list last drawn by drawItemList or drawSkillList; drawStatusPage also sets it
     * to 0 when slot group 5 is empty.
     */
    public static short itemCount1;
    /**
     * Length of the list last drawn by drawNumberedList; the input methods compare selectedIndex2
     * with it to detect that the last row was selected.
     */
    public static short itemCount2;
    /**
     * Rows actually shown by drawItemList or drawSkillList: the list length when it fits,
     * otherwise the number of visible rows.
     */
    public static byte rowCount;
    /**
     * First row shown by drawNumberedList when its list is longer than the window; it moves back
     * by one when the last item of a scrolled list is used up.
     */
    public static short frameIndex;
    /**
     * Rows actually shown by drawNumberedList, set the same way rowCount is for the other lists.
     */
    public static byte pageFlag;
    /**
     * Set by updateScrollFlags or updateSecondScrollFlags and read by drawBlinkMarkers to decide
     * which arrows to show.
     */
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    private static Dialog instance;
    /**
     * Chooses the panel drawn by drawModeView, from 0 to 3.
     */
    byte levelA;
    /**
     * Screen mode shared by the draw and input methods: 0 browsing, 1 popup option choice, 2
     * choosing a target member.
     */
    public static byte editing;
    /**
     * On the status page this is the one-based selected item row, but drawDetails uses it as a
     * zero-based team member index.
     */
    byte menuIndex;
    /**
     * Holds the popup option 0 to 2 on the status page, the one-based skill row in drawDetails,
     * and the one-based slot group in drawSkillList.
     */
    byte category;
    /**
     * Team member targeted while editing is 2; it is reset to 0 each time that mode is entered or
     * left.
     */
    byte actionIndex;
    /**
     * Switches the item list rows between a name plus "等级" level layout and a name plus icon
     * layout.
     */
    static boolean isAnimating;
    /**
     * Captured once from GameCanvasBase.instance when the class initializes, so it holds whatever
     * that field refers to at that moment.
     */
    public static GameCanvasBase drawer;

    void drawDetails(Graphics graphics, int x, int y)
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
            graphics.drawString(GameScene.teamMembers[this.menuIndex].displayName, boxX + 5, boxY + 5, 0);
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
            // An empty group clears itemCount1 and shows menuLabels[30] split into two
            // three-character centered lines.
            this.itemCount1 = 0;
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
            graphics.drawString(GameScene.teamMembers[this.actionIndex].displayName, boxX + 5, boxY + 5, 0);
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
        // The cursor held in selectedIndex2 is copied into menuIndex on every call, so drawing and
        // the popup actions use the latest list position.
        this.menuIndex = (byte) this.selectedIndex2;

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
        if(itemCount2 != names.length)
        {
            itemCount2 = (short) names.length;
        }

        int row;

        // Short lists are drawn from row 0; longer ones show visibleRows rows starting at
        // frameIndex, which must stay at or below names.length - visibleRows or the names array is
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
            if(pageFlag != itemCount2)
            {
                pageFlag = (byte) itemCount2;
            }
        }
        else
        {
            for(row = frameIndex; row < visibleRows + frameIndex; ++row)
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
            if(pageFlag != visibleRows)
            {
                pageFlag = visibleRows;
            }
        }
    }

    public static void drawItemList(Graphics graphics, String[] names, int x, int y, int width, int height, int selected)
    {
        short lineHeight = (short) Config.fontHeight;
        // Same row arithmetic as drawNumberedList, but the state it writes is itemCount1, rowCount
        // and bagScrollOffset.
        byte visibleRows = (byte) ((height - 6) / lineHeight);
        short textX = (short) (x + 3);
        short textY = (short) (y + 3);

        if(itemCount1 != names.length)
        {
            itemCount1 = (short) names.length;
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
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].skillIndex);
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
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].skillIndex);
                        }
                    }
                }

                textY = (short) (textY + lineHeight);
            }

            if(rowCount != itemCount1)
            {
                rowCount = (byte) itemCount1;
            }
        }
        else
        {
            for(row = bagScrollOffset; row < visibleRows + bagScrollOffset; ++row)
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
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].skillIndex);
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
                            drawClippedImage(graphics, images[15], textX + (width - 6 >> 1) + font.stringWidth(names[row]) / 2 + 5, textY, 20, 20, Summon.party[Fighter.bagItems[row]].skillIndex);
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
     * this list shares itemCount1, rowCount and bagScrollOffset with drawItemList.
     */
    public void drawSkillList(Graphics graphics, String[] names, int x, int y, int width, int height, int selected)
    {
        short lineHeight = (short) Config.fontHeight;
        byte visibleRows = (byte) ((height - 6) / lineHeight);
        short textX = (short) (x + 3);
        short textY = (short) (y + 3);

        if(itemCount1 != names.length)
        {
            itemCount1 = (short) names.length;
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

            if(rowCount != itemCount1)
            {
                rowCount = (byte) itemCount1;
            }
        }
        else
        {
            for(row = bagScrollOffset; row < visibleRows + bagScrollOffset; ++row)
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
                    System.out.println("s_textCount1 " + itemCount2 + " s_textShowNum1" + pageFlag + "  s_textRoll1 " + frameIndex);

                    // Items whose levelReq is neither 0 nor 1 are used at once on the current
                    // actionIndex; items with 0 or 1 first switch to target selection, starting
                    // from member 0.
                    if(ItemData.items[Fighter.itemSlots[5][this.menuIndex - 1][0]].levelReq != 0 && ItemData.items[Fighter.itemSlots[5][this.menuIndex - 1][0]].levelReq != 1)
                    {
                        Fighter.useItem((byte) (this.menuIndex - 1), GameScene.teamMembers, this.actionIndex);
                        Fighter.removeItemAt((byte) 5, (short) (byte) (this.menuIndex - 1), (byte) 1);
                        System.out.println("s_selectedItem " + selectedIndex2 + "  s_textCount1" + itemCount2);

                        // When the used item's count reaches 0 while it was the last row, the
                        // cursor moves up one row and a scrolled window moves back one; for
                        // example, with 5 items, 4 visible, frameIndex 1 and selection 5, this
                        // gives selection 4 and frameIndex 0.
                        if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedIndex2 == itemCount2)
                        {
                            --this.menuIndex;
                            --selectedIndex2;

                            if(frameIndex > 0)
                            {
                                --frameIndex;
                            }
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

                    if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedIndex2 == itemCount2)
                    {
                        --this.menuIndex;
                        --selectedIndex2;

                        if(frameIndex > 0)
                        {
                            --frameIndex;
                        }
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
            System.out.println("s_selectedItem " + selectedIndex2 + "  s_textCount1" + itemCount2);

            if(Fighter.itemSlots[5][this.menuIndex - 1][1] <= 0 && selectedIndex2 == itemCount2)
            {
                --this.menuIndex;
                --selectedIndex2;

                if(frameIndex > 0)
                {
                    --frameIndex;
                }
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
        selectedIndex2 = 1;
        bagScrollOffset = 0;
        rowCount = 0;
        itemCount1 = 0;
        frameIndex = 0;
        pageFlag = 0;
        itemCount2 = 0;
        canScrollUp = false;
        canScrollDown = false;
        editing = 0;
        isAnimating = false;
        // Read once at class initialization; if GameCanvasBase.instance is assigned later, drawer
        // keeps the value it read here.
        drawer = GameCanvasBase.instance;
    }
}
