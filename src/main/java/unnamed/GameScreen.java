/*
 * Drives the game's front end: the constructor reads records and fills a table of sixteen SMS
 * number/text pairs from the channel settings, runLoop shows the startup logos and music prompt
 * once, runTitleLoop animates the title and runs the menu until an item starts, continues or
 * quits, and buildLevel loads and runs a scene for the static levelId. Menu items hand control on
 * by clearing menuRunning and calling setState. Level hand-off goes through levelId and the static
 * pending position and action, where -1 means unset and each value is cleared once applied. Both
 * loops pace frames to about 100 ms.
 */
package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
extends GameCanvasBase {
    private GameMIDlet midlet;
    public static String smsNum1 = "";
    public static String smsNum2 = "";
    public static String smsContent1 = "";
    public static String smsContent2 = "";
    
   
    /**
     * Built when the class loads, while the four SMS fields are still empty, so every cell starts
     * from those values; init then overwrites column 0 (number) of every row and column 1 (text)
     * of every row except row 8.
     */
    public static String[][] smsTable = new String[][]{
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum1, GameScreen.smsContent1},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum1, GameScreen.smsContent1},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2},
		  {GameScreen.smsNum2, GameScreen.smsContent2}
		};
    private ChannelConfig channel;
    String [] channelCodes;
    String gameUrl;
    private boolean loaded = false;
    
    
    public GameScreen(GameMIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
        // The Dialog singleton and the game and system records are set up before init reads the
        // channel settings.
        Dialog.getInstance();
        GameScene.initGameRecord();
        GameScene.initSystemRecord();
        GameScene.accessSystemRecord(0, 0);
        init(midlet);
    }

    public void init(GameMIDlet midlet){
        // getAppProperty gives null when the descriptor has no such property; the value is only
        // used later, by UrlOpenTask when the link menu item is chosen.
        gameUrl = midlet.getAppProperty("QQGameUrl");
    	System.out.println("URL: " + gameUrl);
    	
    	channel = new ChannelConfig(midlet);
    	// Each array is read as element 0 = command text and element 1 = destination number, so
    	// both must hold at least two entries.
    	String []mainCodes = channel.getSmsCodes(1);
    	String []subCodes = channel.getSmsCodes(2);
    	String sp = " ";
    	
    	String mainCode = mainCodes[0];
    	String subCode = subCodes[0];
    	String appId = channel.getAppId();
    	String channelId = channel.getChannelId();
    	String province = channel.getProvince();
    	channelCodes = channel.getChannelCodes();
    	String operator = channel.getOperator();
    	String imei = channel.getImei();
    	int feeType = channel.getFeeType();
    	int doCodeNum = channel.getCodeNum();
    	System.out.println("doCodeNum: " + doCodeNum);
    	
    	String s1 = "01";
    	String s2 = "02";
    	String s3 = "03";
    	String s4 = "04";
    	String s5 = "05";
    	String s6 = "06";
    	String s7 = "07";
    	String s8 = "08";
    	String s9 = "09";
    	String s10 = "10";
    	String s11 = "11";
    	String s12 = "12";
    	String s13 = "13";
    	String s14 = "14";
    	String s15 = "15";
    	String s16 = "16";
    	String s17 = "17";
    	String productId = "Z600";
    	
    	// Fields are joined with single spaces, e.g. "<mainCode> 135 001 Z600 <appId> <channelId>
    	// <province> <operator> <imei>"; the two texts differ only in their leading code.
    	smsContent1 = mainCode+sp+"135"+sp+"001"+sp+productId+sp+appId+sp+channelId+sp+province+sp+operator+sp+imei;
    	smsContent2 = subCode+sp+"135"+sp+"001"+sp+productId+sp+appId+sp+channelId+sp+province+sp+operator+sp+imei;
    	smsNum1 = mainCodes[1];
    	smsNum2 = subCodes[1];
    	
    	String [] doCodes1 = null, doCodes2 = null, doCodes3 = null;
    	//计费类型为1时改用配置中的计费代码
    	if(1 == feeType){
			doCodes1 = channel.getFeeCodes(1, 0);
        	doCodes2 = channel.getFeeCodes(2, 0);
        	doCodes3 = channel.getFeeCodes(3, 0);
        	// Bounded by doCodes3.length, so doCodes1 and doCodes2 must be at least as long as
        	// doCodes3.
        	for(int i = 0; i < doCodes3.length; i++){
            	System.out.println("doFeeCode1"+i+": " + doCodes1[i]);
            	System.out.println("doFeeCode2"+i+": " + doCodes2[i]);
            	System.out.println("doFeeCode3"+i+": " + doCodes3[i]);
        	}
        	smsNum1 = smsNum2 = doCodes1[1];
    	}
    	
    	
    	
    	System.out.println("SMS_CONTENT_2: " + smsContent2);
    	System.out.println("SMS_NUM_1: " + smsNum1);
    	System.out.println("SMS_NUM_2: " + smsNum2);
    	
    	// Rows 1 and 3 go to the main number and all other rows to the sub number; under fee type
    	// 1 both numbers are the same.
    	for(int i = 0; i < smsTable.length; i++){
			if(1 == i || 3 == i){
				smsTable[i][0] = smsNum1;
			}else{
				smsTable[i][0] = smsNum2;
			}
			
		}
    	
    	// Each row appends a two-digit code, a row tag and the product id, e.g. row 3 becomes
    	// smsContent1 + " 02 04 Z600"; rows 1 and 3 use the main text, the others the sub text.
    	smsTable[0][1] = smsContent2 + sp + s17 + sp + "01" + sp + productId;
    	smsTable[1][1] = smsContent1 + sp + s17 + sp + "02" + sp + productId;
    	smsTable[2][1] = smsContent2 + sp + s17 + sp + "03" + sp + productId;
    	smsTable[3][1] = smsContent1 + sp + s2 + sp + "04" + sp + productId;
    	smsTable[4][1] = smsContent2 + sp + s2 + sp + "05" + sp + productId;
    	smsTable[5][1] = smsContent2 + sp + s13 + sp + "06" + sp + productId;
    	smsTable[6][1] = smsContent2 + sp + s17 + sp + "07" + sp + productId;
    	smsTable[7][1] = smsContent2 + sp + s17 + sp + "08" + sp + productId;
    	smsTable[9][1] = smsContent2 + sp + s17 + sp + "09" + sp + productId;
    	smsTable[10][1] = smsContent2 + sp + s6 + sp + "10" + sp + productId;
    	smsTable[11][1] = smsContent2 + sp + s1 + sp + "11" + sp + productId;
    	smsTable[12][1] = smsContent2 + sp + s17 + sp + "12" + sp + productId;
    	smsTable[13][1] = smsContent2 + sp + s9 + sp + "13" + sp + productId;
    	smsTable[14][1] = smsContent2 + sp + s17 + sp + "14" + sp + productId;
    	smsTable[15][1] = smsContent2 + sp + s11 + sp + "15" + sp + productId;
    	
    	// Overrides every text set above: rows 10 and 11 take fee codes 2 and 1, and all the other
    	// assigned rows take fee code 3.
    	if(1 == feeType){
    		smsTable[0][1] = doCodes3[0];
    		smsTable[1][1] = doCodes3[0];
    		smsTable[2][1] = doCodes3[0];
    		smsTable[3][1] = doCodes3[0];
    		smsTable[4][1] = doCodes3[0];
    		smsTable[5][1] = doCodes3[0];
    		smsTable[6][1] = doCodes3[0];
    		smsTable[7][1] = doCodes3[0];
    		smsTable[9][1] = doCodes3[0];
    		smsTable[10][1] = doCodes2[0];
    		smsTable[11][1] = doCodes1[0];
    		smsTable[12][1] = doCodes3[0];
    		smsTable[13][1] = doCodes3[0];
    		smsTable[14][1] = doCodes3[0];
    		smsTable[15][1] = doCodes3[0];
    	}
    	
    	for(int i = 0; i < smsTable.length; i++){
    		System.out.println("str["+i+"]: " + smsTable[i][1]);
    	}
    }

    
	public void paint(Graphics g) {
		super.paint(g);
	}

	// runCurrentState dispatches by state number: 0 a level, 1 the title, 2 the startup.
	public void runSplash() {
		buildLevel();
	}

	public void runMenu() {
		runTitleLoop();
	}

	public void runGame() {
		runLoop();
	}

	public void runTransition() {
	}
	
	public boolean running = false;
	/**
	 * showStartup blocks through the logos and the music prompt and then clears running itself, so
	 * this loop body runs only once before onLoopEnd.
	 */
	public void runLoop() {
		Graphics g = getBufferGraphics();
		running = true;
		while (running) {
			// Deadline for the frame; after drawing and flushing, the inner loop idles until 100
			// ms have passed, capping the rate at about ten frames per second.
			long t = System.currentTimeMillis() + 100L;
			updateKeys();
			showStartup(g);
			clearReleasedKeys();
			flushFrame();
			while (t > System.currentTimeMillis()) {
				GameUtil.idle();
			}
		}

		onLoopEnd();
	}
	
	/**
	 * Fills the whole 240x320 screen, centres the image at (120,160), pushes the frame through
	 * Dialog.drawer, then blocks the calling thread for time milliseconds.
	 */
	public void showSplash(Graphics g, int color, Image img, int time){
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(img, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
		Dialog.drawer.flushFrame(); 
		GameMIDlet.sleep(time);
	}
	
	/**
	 * Two logos take about three seconds in all, then the music choice is applied before the title
	 * state (1) is selected.
	 */
	public void showStartup(Graphics g){
		showSplash(g, 0XFF9001, loadImage("/logo1.png"), 2000);
		showSplash(g, 0XFFFFFF, loadImage("/logocp.png"), 1000);
		g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if(Dialog.confirm(g, "是否开启音乐？")){
			SoundManager.getInstance().enable();
		}else{
			SoundManager.getInstance().disable();
		}
        
		running = false;
		setState(1);
	}

	public void onLoopEnd() {
	}

	public boolean menuRunning;
	public Image bgImage;
	public Image titleImage;
	public Image[] frameImages;
	public short[]  frameWidths;
	public short[] frameHeights;
	Image textImage = null;
	
	public int tick; 
	public int state; 
	public Actor bimoSprite;
	/**
	 * Resources must be loaded before the loop, because drawState reads the images and sprite on
	 * every frame; sound is stopped and resources dropped only after the menu loop ends.
	 */
	public void runTitleLoop(){
		loadResources();
		SoundManager.getInstance().load("/sound.bin", 0);
		SoundManager.getInstance().start();
		Graphics g = getBufferGraphics();
		menuRunning = true;
		while(menuRunning){
			long t = System.currentTimeMillis() + 100L;
			updateKeys();
			drawState(g); 
			clearReleasedKeys();
			flushFrame();
			while(t > System.currentTimeMillis()){
				GameUtil.idle();
			}
		}
		SoundManager.getInstance().stop();
		releaseResources();
	}
	
	public static int animY = 140;
	public static int animStart = 20;
	/**
	 * Progress steps 20 to 100 are reported to Dialog while loading; on an exception the trace is
	 * printed and any field not yet reached keeps its previous value.
	 */
	public void loadResources(){
		try {
			Dialog.isHintShown = false;
			bimoSprite = new Actor("bimo",0, true,1);
			bimoSprite.setAction(0, true);
			bimoSprite.active = false;
			bimoSprite.loops = false;
			bimoSprite.posX = 120;
			bimoSprite.posY = 290;
			Dialog.setProgress(20);
			bgImage = Image.createImage("/22.png");
			Dialog.setProgress(30);
			titleImage = Image.createImage("/diwen.png");
			Dialog.setProgress(50);
			frameImages = new Image[3];
			frameImages[2] = Image.createImage("/ziti1.png");
			textImage = Image.createImage("/ziti2.png");
			Dialog.setProgress(60);
			frameWidths  = new short[3];
			frameHeights = new short[3];
			frameWidths[2]  = (short)frameImages[2].getWidth();
			frameHeights[2] = (short)frameImages[2].getHeight();
			Dialog.setProgress(80);
			// All three frame slots end up pointing at the same image, so the frame index chosen
			// in drawState changes nothing about what is drawn.
			for(int i = 1;i>=0;i--){
				frameImages[i]  = frameImages[2];
				frameWidths[i]  = (short)frameImages[i].getWidth();
				frameHeights[i] = (short)frameImages[i].getHeight();
			}
			Dialog.setProgress(100);
			Dialog.isHintShown = true;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static String cacheText = "";
	public static String cacheText2 = "";
	public void releaseResources(){
		bimoSprite.release();
		bimoSprite = null;

		bgImage = null;
		titleImage = null;

		frameWidths  = null;
		frameHeights = null;
		
		if(frameImages != null){
			for(int i=0; i<frameImages.length; i++){
				frameImages[i] = null;
			}
			frameImages = null;
		}
		textImage = null;
	}
	
	/**
	 * state 0 is the animated title and main menu, 1 the level-select panel, 2 the contact panel
	 * and 3 the music prompt; tick rises once per call whichever state runs.
	 */
	public void drawState(Graphics g){
		switch (state) {
		case 0:
			g.setClip(0, 0, 240, 320);
			g.drawImage(bgImage, 0, 0, 0);
			int titleWidth = titleImage.getWidth();
			
			// Slides the title in from the left over 16 ticks: with a width of 160, tick 8 gives x
			// = -160 + 160*8/16 = -80, and from tick 16 on x stays 0.
			g.drawImage(titleImage, -titleWidth+titleWidth*Math.min(tick,16)/16, animY+5, 0);
			
			//标题文字逐段出现，全部出现后才处理菜单
			if(tick < animStart) break;
			// The title text is cut into four quarters shown one at a time every three ticks from
			// tick 20 (animStart); each phase ends with break, so the sprite and menu are only
			// reached from tick 32 on.
			if(tick < (animStart+3)){
				int i = tick-animStart;
				int j = 0;
				// Quarter j is centred at (240-W)/2 + W/8 + j*W/4; with W = 160 the quarter
				// centres fall at 60, 100, 140 and 180.
				g.drawRegion(frameImages[i], j*frameWidths[i]/4, 0,frameWidths[i]/4, frameHeights[i], 0, (240-frameWidths[2])/2+(frameWidths[2]/4/2)+j*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				break;
			}else if(tick < (animStart+6)){
				int i = tick-animStart-3;
				int j = 1;
				g.drawRegion(frameImages[2], 0*frameWidths[2]/4,0,frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2])/2+(frameWidths[2]/4/2)+ 0*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[i], j*frameWidths[i]/4, 0,frameWidths[i]/4, frameHeights[i], 0, (240-frameWidths[2])/2+(frameWidths[2]/4/2)+j*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				break;
			}else if(tick < (animStart+9)){
				int i = tick-animStart-6;
				int j = 2;
				g.drawRegion(frameImages[2], 0*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +0*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 1*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +1*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[i], j*frameWidths[i]/4, 0,frameWidths[i]/4, frameHeights[i], 0, (240-frameWidths[2])/2+(frameWidths[2]/4/2)+j*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				break;
			}else if(tick < (animStart+12)){
				int i = tick-animStart-9;
				int j = 3;
				g.drawRegion(frameImages[2], 0*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +0*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 1*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +1*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 2*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +2*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[i], j*frameWidths[i]/4, 0,frameWidths[i]/4, frameHeights[i], 0, (240-frameWidths[2])/2+(frameWidths[2]/4/2)+j*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				break;
			}else{
				//停在全出现的最后一帧
				g.drawRegion(frameImages[2], 0*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +0*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 1*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +1*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 2*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +2*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				g.drawRegion(frameImages[2], 3*frameWidths[2]/4,0, frameWidths[2]/4, frameHeights[2], 0, (240-frameWidths[2]) /2 + (frameWidths[2]/4/2) +3*frameWidths[2]/4, animY, Graphics.TOP | Graphics.HCENTER);
				
				g.drawImage(textImage, 230, animY+ titleImage.getHeight()+20, Graphics.TOP|Graphics.RIGHT);
			}
			
			// Reached only after the text is fully revealed (tick 32 or later), so menu keys are
			// ignored during the intro animation.
			bimoSprite.draw(g, 0,0);
			
			bimoSprite.advanceFrame();
			
			int maxAction = 15, lastItemAction = 14;
			
			// Once the non-looping intro action 0 finishes, the sprite switches to looping action
			// 1 and the menu becomes active from the next frame.
			if(bimoSprite.animEnded && bimoSprite.actionId == 0){
				//　进入菜单的表现
				bimoSprite.setAction(1, true); 
				bimoSprite.loops = true;  
				
				break;   
			}
			//在主菜单循环
			if (bimoSprite.actionId > 0) {
				// Moves up by two actions and wraps below 2 to the last item: from 2 the value
				// becomes 0 and is set to 14; from 1 it becomes -1 and is also set to 14.
				if (isKeyJustPressed(64)) {//如果菜单上移
					bimoSprite.actionId -= 2;
					if(bimoSprite.actionId < 2) bimoSprite.actionId = lastItemAction;
					bimoSprite.setAction(bimoSprite.actionId, true);
					bimoSprite.loops = false;
					 
					break;
				}else if (isKeyJustPressed(4)) {//菜单下移
					// From action 1 the value is bumped to 2 first, so the first press lands on 4;
					// from 14 it reaches 16, which exceeds 15 and wraps to 2.
					if(bimoSprite.actionId == 1) bimoSprite.actionId += 1;
					bimoSprite.actionId += 2;
					if (bimoSprite.actionId > maxAction) bimoSprite.actionId = 2;
					bimoSprite.setAction(bimoSprite.actionId, true);
					bimoSprite.loops = false;
					 
					break;
				}else if (isKeyJustPressed(256)) {//确认选中项
					// Each menu item spans a pair of action ids (4/5, 6/7 and so on), so either id
					// of the pair selects the same item.
					switch (bimoSprite.actionId) { 
					   case 4:case 5: //继续游戏
					   {
						    // Only an existing slot-0 record leaves the menu; otherwise a message
						    // is shown and the menu keeps running.
						    if(GameScene.hasGameRecord(0)){
								menuRunning = false;
								setState(0);
								loadSavedGame();
								break;
							}else{
								Dialog.showMessage(g, "没有存档", 10, 0);
							}
							break;
						}
						case 12: case 13:	//退出
						{
						    menuRunning = false;
							// Clearing both flags ends this menu loop and the MIDlet-wide run loop
							// as well.
							GameMIDlet.running = false;
                            break;							
                        }
                        case 14: case 15:	//打开游戏链接
                        {
                        	// The platform request runs on its own thread so this frame loop is
                        	// not held up by it; UrlOpenTask sets menuRunning and state
                        	// afterwards.
                        	new Thread(new UrlOpenTask(this)).start();
                        	try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                            break;							
                        }
						case 6: case 7://音乐开关
						{
							// State 3 shows the music prompt on the next frame and then returns to
							// state 0.
							state = 3;
							break;
                        }
						case 8: case 9:
						{
							state = 1;
							Dialog.cursorX = 0;
							Dialog.cursorY = 0;
						    Dialog.selectedRow = 1;	
						    break;
                        }
						case 10: case 11:
						{
                            Dialog.cursorX = 0;
							Dialog.cursorY = 0;							
							state = 2;							
							break;							
                        }						
						case 1: case 2: case 3: //新游戏
						{
							// With an existing save the player must confirm first; declining
							// breaks out and leaves the menu running, while confirming calls
							// accessGameRecord(0, 2) before the new game starts.
							if (GameScene.hasGameRecord(0)) {   
								if(Dialog.confirm(this.getBufferGraphics(), "新游戏会清除先前存档,确认新游戏？")){
									GameScene.accessGameRecord(0, 2);
								}else{break;}
							}
							menuRunning = false;
							setState(0);
							startNewGame();
							break;
                        }
						default: break;
					}
				} else{
					break;
				}
			}
			break;
		//menu
		case 1:
			// Both soft keys return to the main menu; the level index updates every frame while
			// this panel is shown.
			Dialog.getInstance().paintLevelSelect(g, 32, 56);
			Dialog.getInstance().updateLevelIndex();
			Dialog.drawButtonLabels(g, "确定", "返回", false);
			if(isSoftKey2JustPressed() || isSoftKey1JustPressed()){state = 0;}
			break;
		//option
		case 2:
			Dialog.getInstance().paintContactInfo(g, 32, 56);
			Dialog.drawButtonLabels(g, "确定", "返回", false);
			if(isSoftKey2JustPressed() || isSoftKey1JustPressed()){state = 0;}
			break;
		//tip
		case 3:
			// Unlike the startup prompt, this one also loads and starts or stops the sound,
			// because the title loop may already be playing music.
			if(Dialog.confirm(g, "是否开启音乐？")){
				SoundManager.getInstance().enable();
				SoundManager.getInstance().load("/sound.bin", 0);
				SoundManager.getInstance().start();
			}else{
				SoundManager.getInstance().disable();
				SoundManager.getInstance().stop();
				SoundManager.getInstance().disable();
			}
			state = 0;
			break;
		}
		
		tick++;
	}

	/**
	 * Reloads the fighter, monster, item and party tables and reinitialises BaseScene, reporting
	 * progress 5 to 8; levelId 50 and 200 bytes of chest flags are defaults the callers may
	 * override.
	 */
	public void resetGame() {
		levelId = 50;
		Fighter.loadFighters();
		Fighter.resetItemTables();
		Dialog.setProgress(5);
		Monster.loadAll();
		Dialog.setProgress(6);
		ItemData.loadAll();
		Dialog.setProgress(7);
		Summon.initParty();
		Dialog.setProgress(8);
		BaseScene.initialize();
		GameScene.openedChestBits = new byte[200];
		GameScene.autoBattle = false;
    }
	
	/**
	 * Stats are built in order: summon bonuses, growth, equipment bonuses, then totals, and hp and
	 * mp are filled only after recalcTotals so they match the final maxima.
	 */
	public void startNewGame() {
		resetGame();
		
		// Overrides the default level 50 set by resetGame.
		levelId = 6;
		GameScene.clearTeam();
		GameScene.addTeammate(0);
		Fighter.addItem((byte)5, (short)11, (short)3);
		Fighter.addItem((byte)5, (short)14, (short)3);
		Fighter.addItem((byte)0, (short)28, (short)1);
		Fighter.addItem((byte)2, (short)104, (short)1);
		Fighter.addToBag((byte)0);
		Fighter.addToBag((byte)1);
		Fighter.addToBag((byte)2);
		Fighter.addToBag((byte)3);
		Fighter.addToBag((byte)4);
		Fighter.addToBag((byte)5);
		Fighter.addToBag((byte)6);
		Fighter.addToBag((byte)7);
		Fighter.addToBag((byte)8);
		Fighter.fighters[0].recruit(0);
		Fighter.fighters[0].equipItem((byte)0, (byte)0);
		Fighter.fighters[0].equipItem((byte)2, (byte)0);
		Fighter.fighters[0].sumSummonBonuses();
		Fighter.fighters[0].growStats();
		Fighter.fighters[0].sumEquipBonuses();
		Fighter.fighters[0].recalcTotals();
		Fighter.fighters[0].hp = Fighter.fighters[0].maxHp;
		Fighter.fighters[0].mp = Fighter.fighters[0].maxMp;
		Dialog.setProgress(10);
	}
	
	/**
	 * The record is accessed after resetGame, so anything it sets is not overwritten by the reset
	 * defaults.
	 */
	public void loadSavedGame() {
        resetGame();
		GameScene.accessGameRecord(0, 0);
        Dialog.setProgress(10);
    }
	
    /**
     * Loads the scene for the static levelId at 240x320 and uses spawn point 0 as the player; each
     * pending value other than -1 is applied once and then reset to -1.
     */
    public void buildLevel() {
		screen = GameScene.loadScene(levelId, 240, 320);
        screen.player = screen.spawnPoints[0];
        if (screen.player != null) {
		    if (pendingX != -1) {
                screen.player.posX = pendingX;
                pendingX = -1;
            }
            if (pendingY != -1) {
                screen.player.posY = pendingY;
                pendingY = -1;
            }
            if (pendingAction != -1) {
                screen.player.setAction(pendingAction, true);
                pendingAction = -1;
            }
            screen.player.tryEnterTerrain();
			screen.setPlayer(screen.player);
            ((Player2) screen.player).refreshStealth();
        }
		// Any exception escaping the scene loop prints its trace and ends the MIDlet.
		try{
            ((GameScene) screen).runGameLoop();
        }catch(Exception e){
            e.printStackTrace();
			GameMIDlet.exit();
        }
    }

    /**
     * Reuses whatever pending position and action are still stored; values already applied by
     * buildLevel are back at -1.
     */
    public void reloadLevel() {
        loadLevel(levelId, pendingX, pendingY, pendingAction);
    }

    /**
     * Static so a target position set through setPendingLevel persists until buildLevel consumes
     * it.
     */
    private static int pendingX = -1;
    private static int pendingY = -1;
    private static int pendingAction = -1;
	
    /**
     * Only stores the target; unlike loadLevel it does not mark the scene or change state.
     */
    public static void setPendingLevel(int levelId, int playerX, int playerY, int playerAction) {
        GameScreen.levelId = levelId;
        GameScreen.pendingX = playerX;
        GameScreen.pendingY = playerY;
        GameScreen.pendingAction = playerAction;
    }

    /**
     * Marks the current scene ready and unpaused, stores the target, then selects the title or a
     * level through setState.
     */
    public void loadLevel(int levelId, int playerX, int playerY, int playerAction) {
        GameUtil.log("loadLevel " + levelId);
        screen.ready = true;
		screen.paused = false;
        GameScreen.levelId = levelId;
        GameScreen.pendingX = playerX;
        GameScreen.pendingY = playerY;
        GameScreen.pendingAction = playerAction;
        // All four arguments at -1 mean return to the title (state 1); any other combination
        // reloads a level (state 0).
        if (levelId == -1 && playerX == -1 && playerY == -1 && playerAction == -1) {
			GameUtil.log("return to Cover");
			setState(1);
        } else {
			System.err.println("return to s_level" + GameScreen.levelId);
			GameScreen.levelId = levelId;
			setState(0);
        }
    }

}
