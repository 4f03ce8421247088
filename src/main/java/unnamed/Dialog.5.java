/*
 * Draws and drives the sub-menus reached from a three-entry main menu: a bag list with a remove
 * dialog, a party screen that hands bag entries to team members, and a bag view with a lower item
 * list. All screens share one set of cursor fields (selectedIndex, subItem, selectedIndex2,
 * confirmStep, confirmChoice) and the static stage. The draw methods only read these fields, and
 * the handle methods change them. handAllA sets mainMenu and resets stage and cursors on entry.
 * Within a screen, stage 0 is the list, and stage 1 or 2 paints a panel over it. Any handler can
 * raise a message by setting errorShown and POPbuf1; every draw method ends with drawPopup, which
 * times it out.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Sub-menu screens (bag, party slots, item list) and their input handlers.
 *
 * The `draw*` methods paint a screen, the matching `handle*` methods read
 * the keys for it and move the cursors or change the screen state.
 */
public class Dialog implements Config{
	// ===== Static helpers / resources (shared UI engine) =====
	public static final char[] CHARS = {'0','1','2','3','4','5','6','7','8','9','+','-','X','/','u','d'};
	/**
	 * Shared images: ia[12] is the cursor arrow, ia[8] the star strip, ia[6] the digit glyphs,
	 * ia[13] stat icons, ia[3 + member] party portraits, and ia[14] is laid over portraits that
	 * are not selected.
	 */
	public static Image[] ia;
	static public int BLUE = 3416873;
	static public int GOLD = 16770949;
	static public int WHITE = 16775380;
	static public int UNKNOWN_BLUE = 106219;
	static public int SUCCESS_GREEN = 16611329;
	static public int WARNING_RED = 14461306;
	static public int GRAY = 8684398;
	static public int YELLOW = 16776960;
	static public int counter=0;
	static public int frameCounter=0;
	static int container=0;

	static public int[] barColors = {1513247,2960184,3552070};
	/**
	 * These arrays copy the colour values when the class is initialised and must stay below the
	 * fields they use; later changes to BLUE or GOLD do not reach them.
	 */
	static public int[] bannerColors = {BLUE, GOLD, BLUE, Dialog.BORDER_COLOR};
	static public int[] gradientColorsI = {1513247, 3552070, 1513247};
	static public int[] backgroundColors = {BLUE, GOLD, BLUE, 7433614}; // popup message box


	/**
	 * One-based list cursor kept between frames; it is copied into selectedIndex or subItem at the
	 * start of each list handler.
	 */
	static public short selectedIndex2=1;
	/**
	 * Reset to 0 each time a list is entered.
	 */
	static public short pageIndex=0;

	/**
	 * Read by drawBlinkMarkers, so updateScrollMarkers or updateItemScrollMarkers must be called
	 * just before each drawBlinkMarkers call.
	 */
	static public boolean canScrollUp=false;
	static public boolean canScrollDown=false;

	/**
	 * Set together with POPbuf1 by any handler that rejects an action, and cleared by drawPopup
	 * when its timer runs out.
	 */
	static public boolean errorShown=false;
	static public String POPbuf1=null;

	String[] creditLines = {"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u51fa\u54c1", "\u5ba2\u670d\u7535\u8bdd",
			"000-00000000"};


	byte mainMenu =0;//0 = main menu, 1..3 = entry chosen on the main menu
	/**
	 * 0 means the list has focus, 1 means a panel or the second list has focus, and 2 means the
	 * party confirm panel is open.
	 */
	public static byte stage=0;
	/**
	 * Holds the main menu entry (0 to 2) on the main menu, a one-based bag index on the bag
	 * screens, and a team member index on the party screen.
	 */
	byte selectedIndex=0;
	/**
	 * Holds the yes/no choice of the bag panel (0 or 1), a one-based bag index on the party
	 * screen, and the lower item cursor in drawE.
	 */
	byte subItem=0;
	/**
	 * 0 selects the left (yes) label and 1 selects the right (no) label in drawF.
	 */
	byte confirmChoice=0;
	/**
	 * Selects which message drawD or drawF paints; handlers move it forward, and opening a panel
	 * resets it.
	 */
	byte confirmStep=0;
	
	/**
	 * Number of drawPopup calls since the current message appeared.
	 */
	static short POPbufTime=0;
	
	/**
	 * Read once when Dialog is initialised, so GameCanvasBase.instance must be set before this
	 * class is first used.
	 */
	public	static GameCanvasBase s=GameCanvasBase.instance;



	/**
	 * Draw the three-entry main menu with the description box below it.
	 */
	void	drawA(Graphics g,int x1,int y1){
		
		// Entries are 25 px high on a 28 px pitch; with y1 = 0 they start at y 35, 63 and 91, and
		// the description box starts at 35 + 84 + 10 = 129.
		int x0=x1+38;
		int y0=y1+35;
		for (byte i=0; i<3; i++) {
		if (selectedIndex==i) {//selection highlight
			paintGradientBlock(g,x0,y0,100,25,10,10,barColors);
			// Text is centred in the bar, because anchor 17 is HCENTER | TOP, and it is shifted up
			// half a font height from the bar's midline.
			drawTextWithBorder(g,LoadpArr[8+i], x0+50, y0+12-fontHeight/2,	 13686267,1578783,17);
			s.drawImageRegion(ia[12],x0-5,	y0+3, GameCanvasBase.flagsToInt(true,false),24);//箭头
		}else {	
			paintGradientBlock(g,x0,y0,100,25,10,10,barColors);	
			drawTextWithBorder(g,LoadpArr[8+i], x0+50, y0+12-fontHeight/2,	 13686267,1578783,17);
		}
		y0+=28;
	}
		// 绘制底部说明框
		y0+=10;x0-=10;
		paintGradientBlock(g,x0,y0,120,50,10,10,barColors);
		// Shows the description for the entry under the cursor, taken from LoadpArr entries 11 to
		// 13.
		paintTextScroller(g,LoadpArr[11+selectedIndex],x0+5,y0+2,110,48,13686267,Vr);
		// Drawn last so the message box covers the menu.
		drawPopup(g,POPbuf1);
	} 


	void	handAllA(){

		// Key 1 decrements and key 16 increments, both wrapping. From 0, key 1 gives -1, which
		// becomes 2.
		if (GameScreen.isKeyPressed(1)) {
		 selectedIndex--;
		 if (selectedIndex<0) {selectedIndex=2;}

    	} else		
		if (GameScreen.isKeyPressed(16)) {
		 selectedIndex++;
		 if (selectedIndex>2) {selectedIndex=0;}

		} else	
		if (GameCanvasBase.isSoftKey1JustPressed()||
           GameScreen.isKeyPressed(128)||
           GameScreen.isKeyPressed(2)) {
			// back keys do nothing on the main menu
		} else		
		if (GameCanvasBase.isSoftKey2JustPressed()||
           GameScreen.isKeyPressed(256)) {
	
			// 处理选择逻辑
			switch (selectedIndex) {
				// Every entry needs a non-empty bag; otherwise LoadpArr[37] is shown as a message
				// and mainMenu stays 0.
				case 0:
					if (Fighter.bagCount>0) {
						mainMenu = 1;
						stage=0;
						selectedIndex2=1;
						// The bag list is one-based, so the cursor starts at 1.
						selectedIndex=(byte)selectedIndex2;
						pageIndex = 0;
					}else{
						errorShown=true;
						POPbuf1= LoadpArr[37];}
					break;
				case 1:
					if (Fighter.bagCount>0) {					
						mainMenu = 2;
						stage=0;
						// On the party screen selectedIndex is a team member index, so it starts
						// at 0.
						selectedIndex=0;
						pageIndex = 0;
					}else{
						errorShown=true;
						POPbuf1= LoadpArr[37];}
					break;
				case 2:
					if (Fighter.bagCount>0) {
						mainMenu = 3;
						stage=0;
						selectedIndex=1;
						selectedIndex2=1;
						pageIndex = 0;
					}else{
						errorShown=true;
						POPbuf1= LoadpArr[37];}
					break;
			}
		}
	}

	/**
	 * Show a short popup message for 30 frames while errorShown is set.
	 */
	static void drawPopup(Graphics g,String POPbuf){
		if (errorShown) {
			// The counter rises once per call, and on the 30th call it clears errorShown and
			// returns without drawing, so the box shows for 29 frames.
			POPbufTime++; if (POPbufTime>=30) {
				errorShown=false;
				POPbufTime=0;
				return;	
		}
		//对话框绘制	
		drawdialog(g,32, 145, 176, 30, 0, 0,backgroundColors,true,true);//对话框
		g.setColor(WHITE);
		if (POPbuf != null) {
		// Centred on x = 120 through anchor 17; a null message leaves an empty box.
		g.drawString(POPbuf, 120, 160-fontHeight/2, 17);	}
		} else
		if (POPbufTime>0) {POPbufTime=0;}	
	}




	/**
	 * Draw summon `tab`
	 */
	void drawB(Graphics g,int x1,int y1) {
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
			paintGradientBlock(g,x0,y0,82,77,10,10,barColors);
			paintItemListWithScroll(g,summonbag2,x0,y0,82,80,selectedIndex);//画光标
			
			// Scroll markers are drawn only while the list has focus.
			if (stage==0) {
				updateScrollMarkers();
				drawBlinkMarkers(g,x0+41,y0,77,canScrollUp,canScrollDown);}
			//右侧状态框
			x0+=83;
    		paintGradientBlock(g,x0,y0,82,77,10,10,gradientColorsI);
    		g.setColor(WHITE);
    		// isBagSlotUsed takes a zero-based index, hence the -1. A used entry shows
    		// LoadpArr[27] and the owning member's name; the party entry's description field
    		// indexes teamMembers.
    		if (Fighter.isBagSlotUsed(selectedIndex - 1)) {
    			g.drawString(LoadpArr[27], x0+10, y0+10, 0);
    			g.drawString(GameScene.teamMembers[Summon.party[(Fighter.bagItems[selectedIndex - 1])].description].displayName, x0+20, y0+30, 0);				
    		}	else {
    			g.drawString(LoadpArr[28], x0+10, y0+10, 0);	}
    				drawImageFrame(g,ia[8],x0+2,y0+48+y2,29,17,10);//星
    				paintDigitSequence(g,x0+31,y0+52+y2,5,10,String.valueOf(Summon.party[(Fighter.bagItems[selectedIndex - 1])].category),ia[6],CHARS);
    				// The bar is 62 px wide, and its filled length comes from percent applied to
    				// the entry's slot and weight.
    				paintHealthBar(g,x0+10,y0+68, 62,percent(Summon.party[(Fighter.bagItems[selectedIndex - 1])].slot, Summon.party[(Fighter.bagItems[selectedIndex - 1])].weight,62),SUCCESS_GREEN);
			//下详
			x0-=80;y0+=92;
			paintGradientBlock(g,x0,y0,160,50,10,10,barColors);
			g.setColor(WHITE);
			if (Fighter.bagCount>0) {
			paintTextScroller(g,summonbag3[selectedIndex - 1],x0+2,y0+3, 154, 44,WHITE,Vr);}	
	   }
		// The yes/no panel is painted after the lists so it overlays them.
		if (stage==1) {drawD(g,x1,y1);}
		drawPopup(g,POPbuf1);
		System.gc();
	}
	

	
	/**
	 * Open the confirmation panel for the selected bag entry.
	 */
	void handleItemSelection() {
		// The cursor kept in selectedIndex2 is copied in before keys are read, so drawB sees the
		// same index.
		selectedIndex=(byte)selectedIndex2;	
		// The panel opens only for a used slot; subItem and confirmStep are reset so it starts on
		// the question with yes selected.
		if (updateListSelection()||
			GameCanvasBase.isSoftKey2JustPressed()) {
		if (Fighter.isBagSlotUsed(selectedIndex-1)) {
			stage = 1;
			subItem = 0;
			confirmStep = 0;
		}
	} else		
	if (GameCanvasBase.isSoftKey1JustPressed()||
           GameScreen.isKeyPressed(2)||
           GameScreen.isKeyPressed(128)) {

			// Back returns to the main menu with its cursor on the first entry.
			mainMenu=0;
			selectedIndex = 0;
			container = 0;
			}
	}

	/**
	 * Draw the bottom yes/no panel of the bag screen.
	 */
	void drawD(Graphics g,int x1,int y1){
    		drawdialog(g,x1,135,176,50,0,0,bannerColors,true,true);//对话框
			g.setColor(WHITE);//字色
			// Step 0 asks the question with yes and no labels at x 95 and 145. The arrow x is 84 +
			// subItem * 50, which gives 84 or 134. Step 1 shows the result message.
			switch (confirmStep) {
				case 0:
			g.drawString(LoadpArr[20], 120, 139, 17);		    
			g.drawString(LoadpArr[1], 95, 161, 17); 
			g.drawString(LoadpArr[2], 145, 161, 17);		    
			s.drawImageRegion(ia[12],84+subItem*50,168, GameCanvasBase.flagsToInt(true,false),10);    				
			break;
				case 1:		   
			g.drawString(LoadpArr[21], 120, 150, 17);		     	
		    break;

			}
	}

	/**
	 * Handle the yes/no panel of the bag screen.
	 *
	 * On yes, the selected entry is removed from the bag.
	 */
	void handleConfirmDialog() {
		// With only two choices, keys 4 and 64 both toggle subItem between 0 and 1.
		if (GameScreen.isKeyPressed(4)) {
    					subItem++;
    					if (subItem>1) {subItem=0;} 	
    			} else
    			if (GameScreen.isKeyPressed(64)) {
    					subItem--;
						if (subItem<0) {subItem=1;}
    			} else	
    			if (GameScreen.isKeyPressed(256)||
                    GameCanvasBase.isSoftKey2JustPressed()) {
    				// 確認
					switch (confirmStep) {
						case 0:
								switch (subItem) {

									// Yes removes the zero-based bag entry and moves to the result
									// step; the next confirm closes the panel.
									case 0://是
									confirmStep=1;									
									Fighter.removeFromBag(selectedIndex-1);									
								break;
							    case 1://否	
							    stage = 0;												
								subItem=0;	
								break;
								}
						break;
						case 1:							
							stage = 0;
							subItem=0;	
							
						break;	
					}
    			
				  }else
				  if (GameCanvasBase.isSoftKey1JustPressed()||
                     GameScreen.isKeyPressed(128)||
                     GameScreen.isKeyPressed(2)){				
					
					// Back closes the panel at any step and resets confirmStep.
					stage = 0;
					subItem=0;
					confirmStep=0;


					}
	}

	/**
	 * Draw the party/slots panel.
	 *
	 * Shows current party frames, per-member carried items and detailed stats
	 * for the selected party member.
	 */
	public	void drawC(Graphics g,int x1,int y1)	{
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
			paintGradientBlock(g,x0+16,y0+y2,62,23,10,10,barColors);
			byte qian=0;
			for (byte i=0; i<3; i++) {
				paintGradientBlock(g,x0+21+qian, y0+24+y2,10, 8,0,0,gradientColorsI);
				qian+=20;	
			}
			
			g.setColor(15831531);
			int a=1;
			for (byte i=0; i<GameScene.teamMembers[l].carriedCount; i++) {
				g.fillRect(x0+23+(a-1)*20, y0+26+y2, 6, 4);
				a++;
			}
			// Both branches draw the portrait; non-selected members also get the ia[14] overlay,
			// and the arrow appears only while stage is 0.
			if (l==selectedIndex) {
			g.drawImage(ia[3+l],x0+18, y0+2+y2, 20);
			if (stage==0) {s.drawImageRegion(ia[12],x0+5,y0+22+y2, GameCanvasBase.flagsToInt(true,false),33);//下面箭头
			}}else{
			g.drawImage(ia[3+l],x0+18, y0+2+y2, 20);
			g.drawImage(ia[14],x0+18, y0+2+y2, 20);}
			y2+= 35;
		}

		x0+=83;y0+=3;
		//召唤兽列表
		paintGradientBlock(g,x0,y0,82,88,10,10,barColors);
		// The bag list uses subItem as its one-based cursor, and its markers show only in stage 1.
		paintItemListWithScroll(g,summonbag3,x0,y0,82,88,subItem);//画光标
			if (stage==1) {
				updateScrollMarkers();
				drawBlinkMarkers(g,x0+41,y0,88,canScrollUp,canScrollDown);}
		//描述条框		
		x0-=80;y0+=105;
		paintGradientBlock(g,x0,y0,160,42,10,10,barColors);
		g.setColor(WHITE);
 	 		// Stage 0 shows the selected member's name. Other stages show four stat cells in a 2×2
 	 		// grid, at x0 or x0+80 and at y0 or y0+18.
 	 		if (stage==0) {	g.drawString(GameScene.teamMembers[selectedIndex].displayName, x0+5, y0+5,0);}else
			{
			y0+=4;
			byte[] frames = {2, 3, 4, 5, 6, 7};
			drawImageFrame(g,ia[13], x0+2,y0,16,16,frames[0]);
			drawImageFrame(g,ia[8], x0+18,y0-1,29,17,frames[2]);//星
			g.setColor(7433614);
			g.drawLine(x0+20,y0+15,x0+78,y0+15);
			// Each value is elementMatchups[member][bag entry][k] times the entry's category, and
			// positive results get a '+'. For example, 2 × 3 gives "+6", -1 × 3 gives "-3" and 0
			// gives "0".
			paintDigitSequence(g,x0+47, y0+3, 5, 10, (Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][0]*Summon.party[(Fighter.bagItems[subItem - 1])].category)>0?("+"+String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][0]*Summon.party[(Fighter.bagItems[subItem - 1])].category)):String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][0]*Summon.party[(Fighter.bagItems[subItem - 1])].category), ia[6], CHARS);
	
			x0+=80;
	drawImageFrame(g,ia[13], x0+2,y0,16,16,frames[1]);
	drawImageFrame(g,ia[8], x0+18,y0-1,29,17,frames[3]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
	paintDigitSequence(g,x0+47,  y0+3, 5, 10, (Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][1]*Summon.party[(Fighter.bagItems[subItem - 1])].category)>0?("+"+String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][1]*Summon.party[(Fighter.bagItems[subItem - 1])].category)):String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][1]*Summon.party[(Fighter.bagItems[subItem - 1])].category), ia[6], CHARS);

	x0-=80;y0+=18;
	drawImageFrame(g,ia[13], x0+2,y0,16,16,frames[2]);
	drawImageFrame(g,ia[8], x0+18,y0-1,29,17,frames[4]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
paintDigitSequence(g,x0+47, y0+3, 5, 10, (Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][2]*Summon.party[(Fighter.bagItems[subItem - 1])].category)>0?("+"+String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][2]*Summon.party[(Fighter.bagItems[subItem - 1])].category)):String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][2]*Summon.party[(Fighter.bagItems[subItem - 1])].category), ia[6], CHARS);

	x0+=80;
	drawImageFrame(g,ia[13], x0+2,y0,16,16,frames[3]);
	drawImageFrame(g,ia[8], x0+18,y0-1,29,17,frames[5]);//星
	g.setColor(7433614);
	g.drawLine(x0+20,y0+15,x0+78,y0+15);
	paintDigitSequence(g,x0+47,  y0+3, 5, 10, (Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][3]*Summon.party[(Fighter.bagItems[subItem - 1])].category)>0?("+"+String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][3]*Summon.party[(Fighter.bagItems[subItem - 1])].category)):String.valueOf(Summon.elementMatchups[selectedIndex][Fighter.bagItems[subItem - 1]][3]*Summon.party[(Fighter.bagItems[subItem - 1])].category), ia[6], CHARS);
			}
		// The confirm panel is drawn over the stats only in stage 2.
		if (stage==2) {
			drawF(g,x1,y1);}
		System.gc();

	}

	/**
	 * Navigate party frames and enter edit stage when user presses confirm.
	 */
	void handleSelect() {
			// Key 1 stops at 0 without wrapping.
			if (  GameScreen.isKeyPressed(1)) {
					selectedIndex--;
						if (selectedIndex<0) {selectedIndex=0;} 
			} else
			if (  GameScreen.isKeyPressed(16)) {
					// The cursor is clamped to teamSize - 1 and steps back one if that member is
					// null. For example, with teamSize 3 and teamMembers[2] null, moving down from
					// 1 stays at 1.
					selectedIndex++;
					if (selectedIndex>=GameScene.teamSize-1) {selectedIndex=(byte)(GameScene.teamSize-1);
					}	
					if (GameScene.teamMembers[selectedIndex]==null) {selectedIndex--;}
			} else	
			if (GameCanvasBase.isSoftKey2JustPressed()||
                  GameScreen.isKeyPressed(256)) {
					// Enters the bag list with its cursor on the first entry.
					stage = 1;
					subItem=1;
					selectedIndex2=1;
					pageIndex = 0;
			} else		
			if (GameCanvasBase.isSoftKey1JustPressed()||
                 GameScreen.isKeyPressed(2)||
                 GameScreen.isKeyPressed(128)) {    
					mainMenu=0;
					selectedIndex = 0;					
					}
	}	

	/**
	 * Pick a bag entry for the selected party member and ask for confirmation.
	 */
	void startList() {
		// The list cursor is copied into subItem, which is one-based like selectedIndex2.
		subItem=(byte)selectedIndex2;	
		if (updateListSelection()||	
			GameCanvasBase.isSoftKey2JustPressed()) {

			// Rejected with LoadpArr[23] when the entry's description equals the member's agility,
			// and stage stays 1. A used slot opens step 4, which names the current owner; a free
			// slot opens step 0.
			if (Summon.party[(Fighter.bagItems[subItem - 1])].description==GameScene.teamMembers[selectedIndex].agility) {
					errorShown=true;
					POPbuf1=LoadpArr[23];
			}else
			if (Fighter.isBagSlotUsed(subItem-1)) {
					stage = 2;confirmStep=4;
			} else {
					stage = 2;confirmStep=0;}    

			   confirmChoice=0;   	
		} else		
		if (GameCanvasBase.isSoftKey1JustPressed()) {

			// Only soft key 1 leaves this list, returning focus to the member frames with the list
			// reset.
			stage=0;
			selectedIndex2=1;
			pageIndex = 0;
			subItem =0;}
		}
	

	void drawF(Graphics g,int x1,int y1){
    		drawdialog(g,x1,135,176,50,0,0,bannerColors,true,true);//对话框
			g.setColor(WHITE);//字色 
			switch (confirmStep) {
				case 0://是0,否1
					g.drawString(LoadpArr[33], 120, 139, 17);	
					g.drawString(LoadpArr[1], 95, 161, 17); 
					g.drawString(LoadpArr[2], 145, 161, 17);	
					// The arrow x is 84 + confirmChoice * 50, matching the labels at 95 and 145.
					s.drawImageRegion(ia[12],84+confirmChoice*50,168, GameCanvasBase.flagsToInt(true,false),10);
				break;
				case 1:		   
				g.drawString(LoadpArr[3], 120, 150, 17);
		     	break;
				case 2:		   
				g.drawString(LoadpArr[22], 120, 150, 17);
		     	break;   
				case 3:
				g.drawString(LoadpArr[23], 120, 150, 17);
				break;
				case 4:
				// Step 4 shows the owner name followed by LoadpArr[24]. The labels are
				// right-aligned (anchor 24 is TOP | RIGHT) and the arrow sits at x1+111 or x1+151.
				paintTextScroller(g,GameScene.teamMembers[Summon.party[(Fighter.bagItems[subItem - 1])].description].displayName+LoadpArr[24], x1+3, 138, 170, 44, WHITE, Vr);

			g.drawString(LoadpArr[2], x1+165, 161, 24);
			g.drawString(LoadpArr[1], x1+127, 161, 24);
			s.drawImageRegion(ia[12],x1+111+confirmChoice*40,168, GameCanvasBase.flagsToInt(true,false),10);
				break;
		  }
	}

	/**
	 * Handle input while in edit/strategy mode.
	 */
	void handleStrategy() {
			if ( GameScreen.isKeyPressed(4)) {
					confirmChoice++;
						if (confirmChoice>1) {confirmChoice=0;} 
			} else
			if ( GameScreen.isKeyPressed(64)) {
					confirmChoice--;	
					if (confirmChoice<0) {confirmChoice=1;}
			} else		
			if (GameScreen.isKeyPressed(256)||
			GameCanvasBase.isSoftKey2JustPressed()) {
				switch (confirmStep) {
					case 0://是0,否1 確認
						switch (confirmChoice) {
							case 0://是			
							// A member already carrying three items goes to step 2 instead.
							// Otherwise the entry is recruited, then sumItemBonuses and
							// recalcTotals run in that order, and step 1 shows the result.
							if (GameScene.teamMembers[selectedIndex].carriedCount>=3) {confirmStep = 2;    				
							} else {
									confirmStep = 1;
									GameScene.teamMembers[selectedIndex].recruit(subItem-1);
									GameScene.teamMembers[selectedIndex].sumItemBonuses();
									GameScene.teamMembers[selectedIndex].recalcTotals();
						}
							break;
							case 1://否
									stage = 1;
									confirmChoice = 0;
									break;
						}
					break;
					// Steps 1 to 3 only display a message; confirm returns to the list.
					case 1:
					case 2:
					case 3:
						stage = 1;
						confirmChoice = 0;
					break;
					case 4:
							// Step 4 also checks the three-item limit, then removes the entry from
							// the bag before recruit is called with the same index.
							if (confirmChoice==0) {//是					
							if (GameScene.teamMembers[selectedIndex].carriedCount>=3) {	confirmStep=2;    				
							} else {					
							Fighter.removeFromBag(subItem-1);
							GameScene.teamMembers[selectedIndex].recruit(subItem-1);
									stage = 1;
									confirmChoice = 0;
							}
							} else {//否
								stage = 1;
								confirmChoice = 0;
							}
					break;
						
				}						
			} else		
			if (GameCanvasBase.isSoftKey1JustPressed()||
                GameScreen.isKeyPressed(128)||
                GameScreen.isKeyPressed(2)) {
				// 返回
					stage= 1;
					// Back returns to the list and resets confirmStep so the next panel starts on
					// the question.
					confirmChoice = 0;
					confirmStep = 0;
			}
	}		




	/**
	 * Draw the bag list with details of the selected entry and the item list below.
	 */
	public	void drawE(Graphics g,int x1,int y1)	{

		short x0=(short)(x1+5);
		short y0=(short)(y1+25);
		short y2=0;
		//左侧列表---------------------------------------
		String[] summonbag = new String[Fighter.bagCount];
			for (int i = 0; i < Fighter.bagCount; i++) {
				summonbag[i] = Summon.beastNames[0][Fighter.bagItems[i]];}
			
			paintGradientBlock(g,x0,y0,82,77,10,10,barColors);
			paintItemListWithScroll(g,summonbag,x0,y0,82,80,selectedIndex);//画光标
			
			if (stage==0) {
				updateScrollMarkers();
			drawBlinkMarkers(g,x0+41,y0,77,canScrollUp,canScrollDown);}

			//右侧状态框
			x0+=83;
    		paintGradientBlock(g,x0,y0,82,77,10,10,gradientColorsI);
    		g.setColor(WHITE);

    		if (Fighter.isBagSlotUsed(selectedIndex - 1)) {
    			g.drawString(LoadpArr[27], x0+10, y0+10, 0);
    			g.drawString(GameScene.teamMembers[Summon.party[(Fighter.bagItems[selectedIndex - 1])].description].displayName, x0+20, y0+30, 0);				
    			
    		}	else {
    			g.drawString(LoadpArr[28], x0+10, y0+10, 0);	}
    				drawImageFrame(g,ia[8],x0+2,y0+48+y2,29,17,10);//星
	    			paintDigitSequence(g,x0+31,y0+52+y2,5,10,String.valueOf(Summon.party[(Fighter.bagItems[selectedIndex - 1])].category),ia[6],CHARS);
					paintHealthBar(g,x0+10,y0+68, 62,percent(Summon.party[(Fighter.bagItems[selectedIndex - 1])].slot, Summon.party[(Fighter.bagItems[selectedIndex - 1])].weight,62),SUCCESS_GREEN);

			//下详
			x0-=80;y0+=85;
			paintGradientBlock(g,x0,y0,160,72,10,10,barColors);
			g.setColor(WHITE);
			
 	 		// The lower box lists item slot group 6: names come from ItemData through
 	 		// itemSlots[6][i][0] and counts from itemSlots[6][i][1]. When the group is empty,
 	 		// LoadpArr[29] replaces the list.
 	 		if ((short)Fighter.itemSlotCounts[6]>0) {
				g.drawString(LoadpArr[25], x0+3, y0, 0);
	 	 		String[] summonbag8 = new String[(short)Fighter.itemSlotCounts[6]];
				short[] summonbag9 = new short[(short)Fighter.itemSlotCounts[6]];
					for (int i = 0; i < (short)Fighter.itemSlotCounts[6]; i++) {
						summonbag8[i] = ItemData.items[Fighter.itemSlots[6][i][0]].name;
						summonbag9[i] = Fighter.itemSlots[6][i][1];}
	 	 		paintNumberedList(g,summonbag8,summonbag9,x0+3,y0+20,154,48,subItem);

			}else{
				g.drawString(LoadpArr[29], x0+3, y0, 0);
			}
			// While stage is 1 the lower list has focus, and its markers use
			// updateItemScrollMarkers.
			if (stage==1) {
			updateItemScrollMarkers();
			drawBlinkMarkers(g,x0+75,y0,72,canScrollUp,canScrollDown);
			}
			System.gc();
		
		}



}
