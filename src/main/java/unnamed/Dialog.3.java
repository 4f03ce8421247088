/*
 * Runs a four-stage equipment menu: choose a team member, choose an equipment category, choose an
 * item from that category's shared stock, then equip or unequip it from a small action box. The
 * static editing field holds the stage. The handle methods read Input and the soft keys once per
 * call and move between stages, and paintMode draws the screen for the current stage. Category and
 * item cursors are 1-based: they live in selectedIndex2, are copied into category and actionIndex,
 * and every array lookup subtracts one. Fighter.itemSlots pairs each stock entry's item id ([0])
 * with the index of the member holding it, or -1 ([1]); the stat panel and the equip logic both
 * read these pairs.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog implements Config{
    /**
     * Images used by index: 3+i are member portraits, 6 is the glyph strip for stat numbers, 8 and
     * 13 are clipped label and icon sheets, 12 is the cursor, and 14 is the overlay laid on
     * unselected portraits.
     */
    public static Image[] images;
    public static int colorDark = 0x342329;      // 深紫褐
    public static int colorText = 0xFFF8D4;      // 米白（文字）
    public static int blueColor = 0x019EEB;      // 蓝色
    public static int colorHighlight = 0xFD7801; // 橙色
    public static int colorAccent = 0xDCA97A;    // 浅棕
    /**
     * Colours for the rounded frames that back every panel on these screens.
     */
    public static int[] barColors = {0x17171F, 0x2D2B38, 0x363346};  // 圆角框颜色
    /**
     * Colours passed to drawRoundFrameWithMarks when paintDetailPanel draws the action box.
     */
    public static int[] bannerColors = {colorDark, colorLight, colorDark ,lightCyanColor }; // 操作框颜色
    /**
     * Lookup table passed to drawGlyphText together with images[6]. The 'u' and 'd' entries are
     * the suffixes that paintItemList appends to stat values that rise or fall.
     */
    public static final char[] digitChars = {'0','1', '2', '3', '4', '5',
                                                '6', '7', '8', '9', '+','-', 'X', '/','u','d'};

    /**
     * Moves the member cursor the same way handleSlotMove's siblings do, and also moves levelH as
     * a scroll offset over the member rows. Cancel closes the menu through GameScene.closeMenu.
     */
    void handleSlotMove(){
      if (Input.isKeyPressed(1)) {         // 上移
            menuIndex--; 
            if (menuIndex < 0){
                menuIndex = 0;
            }
            // levelH steps back only when the cursor moves onto the row just above the offset.
            // With teamSize 4 and levelH 2, moving up to row 2 leaves it at 2, and moving up to
            // row 1 drops it to 1.
            if (menuIndex <= GameScene.teamSize - 2) {        
                if(menuIndex+1 == levelH){
                    levelH--;
                    if (levelH <= 0){
                        levelH = 0;
                    }
                } 
            } 

        } else if (Input.isKeyPressed(16)) { //下移
            menuIndex++;
            // Clamp first, then step back once if the slot is empty. Only one empty slot at the
            // end is skipped this way, so the code assumes members fill the array from the front.
            if (menuIndex >= GameScene.teamSize - 1){
                menuIndex = (byte)(GameScene.teamSize - 1);
            }
            if(GameScene.teamMembers[menuIndex] == null){
                menuIndex--;
            }
            // Every down press from row 2 or lower raises levelH, capped at teamSize-2. With
            // teamSize 4, reaching row 3 gives levelH 2.
            if (menuIndex >= 2) {
                  levelH++;
                  if (levelH >= GameScene.teamSize - 2) {
                         levelH = (byte)(GameScene.teamSize - 2);
                      }
            }
           
           
        } else if (GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128) || Input.isKeyPressed(2)) {// 关闭当前页面
                ((GameScene)GameCanvasBase.instance.screen).closeMenu();
         } 
     }

    /**
     * Shared 1-based list cursor. Every stage change resets it to 1 so the next list opens on its
     * first row.
     */
    public static short selectedIndex2 = 1;
   public static short pageIndex = 0;
   /**
    * Horizontal pixel offset of the scrolling description. It is static, so every scrolling text
    * shares one position, and the shown code never resets it when the selected item changes.
    */
   public static short scrollOffset2 = 0; //滚动字符串绘制偏移量
   public static boolean canScrollUp = false;
   public static boolean canScrollDown = false;

    /**
     * Set together when an equip or unequip action is refused. message is painted by drawMessage
     * in paintSlotList.
     */
    public static boolean errorShown = false;  // 记录是否已经提示过
    public static String message = null;
        
    /**
     * Index into GameScene.teamMembers for the member being edited. It is a byte, so moving up
     * from 0 gives -1 before the clamp restores 0.
     */
    byte menuIndex = 0;
    /**
     * 1-based index into equipCategories[0] and Fighter.itemSlots, or 0 after returning to member
     * selection.
     */
    byte category = 0;
    byte actionIndex = 0;
    /**
     * levelG wraps over 0..2 for the three action rows. levelI is the action box's sub-state: 0
     * shows the menu, 1 a result text, 2 drawConfirm.
     */
    byte levelG = 0; // 操作菜单的光标位置
    byte levelH = 0;
    byte levelI = 0;

    /**
     * Static, so it is shared by every Dialog instance and survives between openings unless a
     * handler resets it.
     */
    public static byte editing = 0; //当前正在编辑的模式: 0=队员选择, 1=装备分类选择, 2=物品列表, 3=装备操作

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
    public static GameCanvasBase drawer = GameCanvasBase.instance;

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
        drawMessage(g, message);
    }

// 选择队员处理
     void handleMainInput(){
            // Member selection with the same cursor rules as handleSlotChoose. Here, confirming
            // enters category selection without checking carriedCount, and cancel does nothing.
            if (Input.isKeyPressed(1)) {         // 上移
                menuIndex--; 
                if (menuIndex < 0){
                    menuIndex = 0;
                }
            } else if (Input.isKeyPressed(16)) { //下移
                menuIndex++;
                if (menuIndex >= GameScene.teamSize - 1){
                    menuIndex = (byte)(GameScene.teamSize - 1);
                }
                if(GameScene.teamMembers[menuIndex] == null){
                    menuIndex--;
                }
                
            } else if (GameCanvasBase.isSoftKey2JustPressed() || Input.isKeyPressed(256)) { 
                // category and selectedIndex2 both start at 1 so the first category is
                // highlighted.
                editing = 1; //切换至装备界面
                category = 1;
                selectedIndex2 = 1;
            } else if (GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128)|| Input.isKeyPressed(2)) {
                // 不做处理
            } 
     }

    /**
     * Category selection. A true return from navigateList counts as confirm, like soft key 2.
     */
    void handleCategorySelect(){
        // category is refreshed from selectedIndex2 before navigateList runs, so it holds the
        // cursor value from the start of this call.
        category = (byte) selectedIndex2; 
        if (navigateList() || GameCanvasBase.isSoftKey2JustPressed()) { 
            // Entering the item list resets the item cursor to the first row and the page to 0.
            editing = 2;
            actionIndex = 1;
            selectedIndex2 = 1;
            pageIndex = 0;
        } else if ( GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128) || Input.isKeyPressed(2)) {
            // Back to member selection. category 0 marks that no category is chosen.
            editing = 0;
            category = 0;
            selectedIndex2 = 1;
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
                itemName[i] = Item.items[Fighter.itemSlots[category - 1][i][0]].name;
                itemDescription[i] = Item.items[Fighter.itemSlots[category - 1][i][0]].description;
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
        // For example, atkBonus 12 against a worn 8 gives +4. With nothing worn (-1), the item's
        // own value decides the sign.
        if (count > 0) {
            // 与已装备物品比较
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].useRange) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange;
            // Draws the candidate's own value, not the difference, and adds 'u' if it beats the
            // worn item or 'd' if it is worse. For example, 12 against 8 shows "12u", and 12
            // against 15 shows "12d".
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + String.valueOf('d') : Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useRange + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].useValue) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].useValue) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hpBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].hpBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hpBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hpBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hpBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].hpBonus) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].atkBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].atkBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].atkBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].atkBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].atkBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].atkBonus) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].speedBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].speedBonus) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].defBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].defBonus) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].mpBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].mpBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].mpBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].mpBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].mpBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].mpBonus) + "";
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
            colorValue = (GameScene.teamMembers[menuIndex].equippedIds[category - 1] != -1) ? 
                            (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].rangeBonus - Item.items[GameScene.teamMembers[menuIndex].equippedIds[category - 1]].rangeBonus) : 
                            Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].rangeBonus;
            result = colorValue > 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].rangeBonus + String.valueOf('u') : colorValue < 0 ? Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].rangeBonus + String.valueOf('d') : (Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].rangeBonus) + "";
            drawGlyphText(g, orginX + 47, orginY + levelButtoms + 3, 5, 10, result, images[6], digitChars); 
        }
       
    
    }


    /**
     * Item list input. Confirm opens the action box only when the category holds at least one
     * item, and resets its cursor and sub-state.
     */
    void handleItemSelect(){
        // Copied before navigation, just as handleCategorySelect copies category.
        actionIndex = (byte)selectedIndex2;
        if(navigateList() || GameCanvasBase.isSoftKey2JustPressed()){
            // With an empty category, confirm does nothing, which keeps actionIndex-1 lookups out
            // of an empty stock.
            if(Fighter.itemSlotCounts[category - 1] > 0){
                editing = 3;
                levelG = 0;
                levelI = 0;
        }
        }else if (GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(2) || Input.isKeyPressed(128)) {// 返回分类选择
            // Back to category selection, always on the first category whatever was chosen before.
            editing = 1;
            actionIndex = 0;
            category = 1;
            selectedIndex2 = 1;
            pageIndex = 0;
        }
    }

    /**
     * The box uses fixed screen coordinates (80,56, 80x100). Only drawConfirm receives x and y.
     */
    void paintDetailPanel(Graphics g, int x, int y){
        drawRoundFrameWithMarks(g, 80, 56, 80, 100, 0, 0, bannerColors, true, true);// 操作框背景
        g.setColor(colorText);
        
        // The levelI sub-state decides whether the three action labels, a single result text or
        // the confirm view is drawn.
        switch(levelI)
        {   
           // levelG: 0=装备, 1=卸载, 2=返回
            case 0:
                g.drawString(menuLabels[0], 90, 66, Graphics.LEFT | Graphics.TOP);
                g.drawString(menuLabels[34], 90, 91, Graphics.LEFT | Graphics.TOP); 
                g.drawString(menuLabels[7], 90, 116, Graphics.LEFT | Graphics.TOP);
                // The cursor moves 25 px per action row, matching the label rows at y 66, 91 and
                // 116.
                g.drawImage(images[12], 130, 66 + levelG * 25  , Graphics.TOP | Graphics.LEFT);  
                break;
            case 1:
                g.drawString(menuLabels[3], 120, 91, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                drawConfirm(g, x, y);
                break; 
        }

    }

   /**
    * Input for the action box. Up and down wrap the cursor. Confirm runs equip, unequip or back
    * when levelI is 0, and closes the result text when levelI is 1. Cancel always returns to the
    * item list.
    */
   void handleActionInput() {
        if (Input.isKeyPressed(16))
        {
            // levelG is a byte, so wrapping is done by hand: 2+1 becomes 0 and 0-1 becomes 2.
            levelG += 1;
            if (levelG > 2)
            {
                levelG = 0;
            }
        }
        else if (Input.isKeyPressed(1))
        {
            levelG -= 1;
            if (levelG < 0)
            {
                levelG = 2;
            }
        } 
        else if (Input.isKeyPressed(256) || GameCanvasBase.isSoftKey2JustPressed())// 确认
        { 
            switch(levelI){
                case 0:
            switch (levelG){
                case 0:
                    // An item may be worn only when its slot equals the member's index, or when
                    // its slot is 3. Otherwise the refusal text is stored and this break leaves
                    // the inner switch.
                    if ((Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].slot != GameScene.teamMembers[menuIndex].index) && Item.items[Fighter.itemSlots[category - 1][actionIndex - 1][0]].slot != 3)
                    { 
                        // 当前队员不能装备此物品
                        errorShown = true;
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
                                if( Fighter.itemSlots[category - 1][actionIndex - 1][1] == GameScene.teamMembers[menuIndex].index){// 已由当前队员装备
                                    levelI = 1;
                                    break;
                                } else{
                                    // Another member wears it: it is taken off that member and
                                    // their totals are recomputed before this member equips it.
                                    // teamMembers is indexed by the holder value, so member index
                                    // and array position must agree.
                                    byte fighterIndex = (byte)Fighter.itemSlots[category - 1][actionIndex - 1][1];
                                    GameScene.teamMembers[fighterIndex].unequip((byte)(category - 1));// 卸载装备
                                    GameScene.teamMembers[fighterIndex].sumSkillBonuses();
                                    GameScene.teamMembers[fighterIndex].recalcTotals();
                                    levelI = 1; // 显示结果提示
                                    GameScene.teamMembers[menuIndex].equipItem((byte)(category - 1), (byte)(actionIndex - 1));
                                    GameScene.teamMembers[menuIndex].sumSkillBonuses();
                                    GameScene.teamMembers[menuIndex].recalcTotals();// 重新计算总属性
                                    break;
                                }
                        }
                            // Free item: equip it, then recompute bonuses and totals in the same
                            // order as the other equip path.
                            levelI = 1; // 显示结果提示
                            GameScene.teamMembers[menuIndex].equipItem((byte)(category - 1), (byte)(actionIndex - 1));
                            GameScene.teamMembers[menuIndex].sumSkillBonuses();
                            GameScene.teamMembers[menuIndex].recalcTotals();// 重新计算总属性
                    }
                    break;
                case 1:
                    {
                        // 只能卸载当前队员自己的装备
                        if(Fighter.itemSlots[category - 1][actionIndex - 1][1] == GameScene.teamMembers[menuIndex].index){
                            // Unequip works only when this member is the holder. It then returns
                            // straight to the item list with the cursors reset.
                            GameScene.teamMembers[menuIndex].unequip((byte)(category - 1));// 卸载装备
                            GameScene.teamMembers[menuIndex].sumSkillBonuses();
                            GameScene.teamMembers[menuIndex].recalcTotals();
                            editing = 2;
                        levelG = 0;
                        actionIndex = 1;
                        selectedIndex2 = 1;
                        pageIndex = 0;
                        } else{
                            // Refused when the item is free or worn by someone else. The text goes
                            // to the shared message.
                            errorShown = true;
                            message = menuLabels[36];
                        }
                    }
                    break;
                case 2:
                    editing = 2; // 返回物品列表
                    levelG = 0;
                break;
                default:
                    break;
                }
                break;
                // Confirm on the result text returns to the list. levelI stays 1 here, and
                // handleItemSelect clears it on the next entry into stage 3.
                case 1: 
                    editing = 2;
                    levelG = 0;
                    break;
            
            default:
                break;
            }
        }
        else if (GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128) || Input.isKeyPressed(2))// 返回物品列表
        {
            // Cancel clears both the action cursor and the sub-state, unlike the confirm path
            // through levelI 1.
            editing = 2;
            levelG = 0;
            levelI = 0;
        }
    }

    /**
     * Draws text clipped to the box at the shared scrollOffset2 and moves it 4 px left on each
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
        g.drawString(text, startX + scrollOffset2, startY + (height/2 - fontHeight/2),
                Graphics.LEFT | Graphics.TOP);

        // 更新偏移量实现平滑滚动
        scrollOffset2 -= scrollSpeed;

        // 当文字完全滚出左边界时，重置到右边界外
        if (-scrollOffset2 >= font.stringWidth(text)) {
            // The reset uses the box width, so the text restarts just outside the right edge of
            // the clip.
            scrollOffset2 = (short) width;
        }

        // 重置裁剪区域（避免影响后续绘制）
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Member selection that enters category selection only for a member with carriedCount above 0.
     * Cancel closes the menu.
     */
    void handleSlotChoose() {
        if (Input.isKeyPressed(1)) {         // 上移
            menuIndex--; 
            if (menuIndex < 0){
                menuIndex = 0;
            }
        } else if (Input.isKeyPressed(16)) { //下移
            menuIndex++;
            if (menuIndex >= GameScene.teamSize - 1){
                menuIndex = (byte)(GameScene.teamSize - 1);
            }
            if(GameScene.teamMembers[menuIndex] == null){
                menuIndex--;
            }

        } else if (GameCanvasBase.isSoftKey2JustPressed() || Input.isKeyPressed(256)) { 
               // Reads carriedCount, so menuIndex must point at a non-null member when confirm is
               // pressed.
               if(GameScene.teamMembers[menuIndex].carriedCount > 0){  
                 editing = 1; //切换至装备界面
                category = 1;
                selectedIndex2 = 1;
               }  
        } else if (GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128) || Input.isKeyPressed(2)) {// 关闭当前页面
            ((GameScene)GameCanvasBase.instance.screen).closeMenu();
        } 
    }
    
    /**
     * Category view in which confirm and navigateList's result are ignored. Only cancel acts,
     * returning to member selection with the cursors reset.
     */
    void handleCategoryCancel (){
 
        category = (byte) selectedIndex2; 
        // navigateList is still called every time so the cursor can move, but its return value
        // does nothing here.
        if (navigateList())
        {
        } else if (GameCanvasBase.isSoftKey2JustPressed()) { 
        } else if ( GameCanvasBase.isSoftKey1JustPressed() || Input.isKeyPressed(128) || Input.isKeyPressed(2)) {
            editing = 0;
            category = 0;
            selectedIndex2 = 1;
            pageIndex = 0;
        }
    }


}
