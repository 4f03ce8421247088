/*
 * Runs one map level of a role-playing game: it loads a level resource into actor, string and
 * script tables, drives a frame loop for the field, executes script commands, starts battles,
 * keeps the party roster and paid unlocks, and saves progress in record stores. A scene is built
 * by loadScene, which calls readScene and then onEnter. runGameLoop then calls onResume and
 * enterScene, loops over input, update and paint until redrawPending is cleared or ready is set,
 * and ends with leaveScene and unloadScene. The team, purchaseFlags, openedChestBits, variables
 * and recordBuffer are static, so they outlive a single level and are shared with the save code.
 * recordBuffer carries bytes between the access*Record methods and the read*State and write*State
 * methods, so each write must be followed by its setRecord before the buffer is reused.
 */
package unnamed;

import com.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScene extends BaseScene
{
	/**
	 * Music id passed to SoundManager when the field loop starts, after a scripted trailer, and
	 * after a battle that does not end in a level reload.
	 */
	public int soundId;
	/**
	 * Picks the battle backdrop "/bg_<id>.png" in loadBattleAssets, and the same path is dropped
	 * from the cache in releaseBattleAssets.
	 */
	public int backgroundId;
	public int stageLevel;
	/**
	 * Four slots; unloadScene releases each non-null entry and then drops the array.
	 */
	public Actor[] dialogHeads;
	public Actor firstActor;
	public Actor selectedActor;
	/**
	 * 200 bytes written and read verbatim as one block of the game record; their content is never
	 * interpreted here.
	 */
	public static byte[] openedChestBits = new byte[200];
	/**
	 * Set back to 0 by loadScene each time a level loads.
	 */
	public static int chestCounter;
	/**
	 * Only addTeammate assigns this, from slot 0, so it reflects the leader at the moment of the
	 * last addition.
	 */
	public static Fighter leaderMate;
	/** The level skill 42 raises while its animation plays; nothing else reads it. */
	public static Monster skillEffect = new Monster();
	/**
	 * The first teamSize slots hold references into Fighter.fighters, not copies, so stat changes
	 * made through a slot change the shared fighter.
	 */
	public static Fighter[] teamMembers = new Fighter[3];
	/**
	 * handleInput clears this, sets it on a menu key, and then spins in its menu loop until
	 * something clears it again, as drawPurchaseMenu does through closeMenu.
	 */
	public boolean menuOpen;
	/**
	 * runBattle sets this and loops until it turns false; the loop has no other exit, so whatever
	 * ends the battle must clear it.
	 */
	public boolean battleRunning = false;
	/**
	 * Nine slots: 0 is the level backdrop, and 1, 2 and 4 to 8 are battle images. Slot 3 is never
	 * loaded and stays null.
	 */
	public Image[] backgroundImages;
	public Actor[] effectSprites;
	public Animation effectAnim;
	public Animation battleUiAnim;
	public Animation debuffAnim;
	/**
	 * The same array object as spawnPoints (see the constructor), so relinkActors writing here
	 * also changes spawnPoints.
	 */
	public Player2[] linkedActors;
	int selectedIndex = -1;
	public static boolean stateFlag = false;
	/** The field loop runs while this is set; return to title (Dialog.resetToMainMenu) clears it. */
	public boolean redrawPending = true;
	/**
	 * Set when a battle ends in the level-reload branch of runBattle.
	 */
	public boolean needSave;
	/**
	 * Increased once per frame by the field, menu and battle loops alike.
	 */
	public int frameCounter;
	public static int npcId;
	
	/**
	 * Builds an empty scene bound to the canvas; the level data comes later from readScene.
	 */
	public GameScene(GameCanvasBase screen)
	{
		super(screen);
		menuOpen = false;
		dialogHeads = new Actor[4];
		// One three-element array is shared by both fields, one slot per team member.
		spawnPoints = linkedActors = new Player2[3];
	}

	/**
	 * Builds the scene for levelId and sizes its view to width by height. Slot 0 of the system
	 * record is read first, so purchaseFlags is current before any script runs. Any exception
	 * while reading is logged and loading goes on with what was read, so onEnter still runs.
	 */
	public static BaseScene loadScene(int levelId, int width, int height)
	{
		Dialog.setProgress(15);
		GameScene returnScene = null;
		DataInputStream chunk = null;
		try {
			returnScene = new GameScene(GameCanvasBase.instance);
			//读取系统存档
			accessSystemRecord(0, 0);
			//读取地图数据
			String levelPath = "/" + "scn" + levelId;
			// The path starts with "/", so the resource is found from the archive root whichever
			// class does the lookup; for level 7 it is "/scn7".
			chunk = new DataInputStream(levelPath.getClass().getResourceAsStream(levelPath));
			Dialog.setProgress(20);
			returnScene.readScene(chunk);
			// The view size is set after readScene, so nothing inside readScene can depend on it.
			returnScene.viewWidth = width;
			returnScene.viewHeight = height;
			chunk.close();
			chunk = null;
			GameMIDlet.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
			GameCanvasBase.logException("loadScene", ex);
		}
		System.out.println("切关:" + levelId + "  "  + returnScene.message);
		chestCounter = 0;
		// onEnter runs after the whole level is read, because it binds team members to actors that
		// readScene created.
		returnScene.onEnter();
		Dialog.setProgress(100);
		return returnScene;
	}

	/**
	 * Reads the level stream in a fixed order: title string, map id, animation ids, layer bytes,
	 * strings, actors, script groups, lock rows, then triggers. Each list is preceded by its
	 * count. Counts read with readByte are signed, so those lists must hold at most 127 entries. A
	 * change to this order must match the file writer exactly, or every later field is misread.
	 */
	public void readScene(DataInputStream chunk) throws IOException
	{
		message = chunk.readUTF();
		mapId = chunk.readShort();
		int tempCount = chunk.readByte();
		animIds = new long[tempCount];
		for (int i = 0; i < tempCount; i++) {
			animIds[i] = chunk.readLong();
		}
		Dialog.setProgress(25);
		tempCount = chunk.readByte();
		layers = new byte[tempCount];
		for (int i = 0; i < tempCount; i++) {
			layers[i] = chunk.readByte();
		}
		Dialog.setProgress(30);
		tempCount = chunk.readShort();
		strings = new String[tempCount];
		for (int i = 0; i < tempCount; i++) {
			strings[i] = chunk.readUTF();
		}
		Dialog.setProgress(35);
		tempCount = chunk.readShort();
		actorCount = tempCount;
		// Each actor array gets ten spare slots past actorCount; only the first actorCount entries
		// are filled here.
		actors = new Actor[tempCount + 10];
		activeActors = new Actor[tempCount + 10];
		drawOrder = new Actor[tempCount + 10];
		for (int i = 0; i < tempCount; i++) {
			actors[i] = new Player2(this);
			actors[i].load(chunk);
			// zone holds the actor's index in actors, and the GET_ACTOR_BY_ID and
			// GET_ACTOR_BY_CLASS commands hand that value back to scripts.
			actors[i].zone = (short)i;
		}
		Dialog.setProgress(45);
		tempCount = chunk.readByte();
		scriptTable = new short[tempCount][][];
		for (int i = 0; i < tempCount; i++) {
			int rowCount = chunk.readByte();
			scriptTable[i] = new short[rowCount][];
			for (int k = 0; k < rowCount; k++) {
				// The stored length counts bytes including one leading short. Halving gives
				// shorts, and one is taken away for the short skipped on the next line; for
				// example, 10 bytes give 5 shorts, of which 1 is skipped and 4 are kept.
				int len = (chunk.readShort() >> 1) - 1;
				chunk.readShort();
				scriptTable[i][k] = new short[len];
				for (int l = 0; l < len; l++) {
					scriptTable[i][k][l] = chunk.readShort();
				}
			}
		}
		Dialog.setProgress(47);
		// There is one scriptLocks row per trigger group. tempCount still holds the group count
		// read above.
		scriptLocks = new short[tempCount][];
		for (int i = 0; i < tempCount; i++) {
			// The length is in bytes, so halving gives the short count; 8 bytes give 4 entries.
			int len = chunk.readShort() >> 1;
			scriptLocks[i] = new short[len];
			for (int j = 0; j < len; j++) {
				scriptLocks[i][j] = chunk.readShort();
			}
		}
		Dialog.setProgress(50);
		tempCount = chunk.readShort();
		System.out.println("event count: " + tempCount);
		triggerTable = new byte[tempCount][];
		triggerScripts = new short[tempCount][];
		for (int i = 0; i < tempCount; i++) {
			int len = chunk.readByte();
			triggerTable[i] = new byte[len];
			for (int j = 0; j < len; j++) {
				triggerTable[i][j] = chunk.readByte();
			}
			// The same byte-to-short halving as the lock rows: each trigger has a byte list of
			// conditions followed by a short list of script words.
			len = chunk.readShort() >> 1;
			triggerScripts[i] = new short[len];
			for (int j = 0; j < len; j++) {
				triggerScripts[i][j] = chunk.readShort();
			}
		}
		Dialog.setProgress(65);
	}

	/**
	 * Runs once after readScene: the base class loads what the level depends on, then the team is
	 * bound to the level's actors.
	 */
	public void onEnter()
	{
		super.loadDepend();
		// Binds the team now, so spawnPoints[0] is the leader's actor when the level is built.
		relinkActors();
		Dialog.setProgress(90);
		Dialog.setProgress(92);
	}
	
	/**
	 * Per-frame update of the field, called by runGameLoop.
	 */
	public void update()
	{
		updateActors();
	}
	
	/**
	 * Restarts the base scene and rebinds the team, so links are rebuilt every time runGameLoop
	 * starts, not only on the first entry.
	 */
	public void onResume() 
	{
		super.startScene();
		relinkActors();
	}
	
	/**
	 * Owns the field until the level ends. Each frame sets a deadline 100 ms ahead and idles until
	 * it passes, so the loop runs at most ten frames a second, and a frame slower than 100 ms is
	 * not made up. After the loop, input is finished, leaveScene runs and sound is released before
	 * unloadScene, which frees the actors last.
	 */
	public void runGameLoop()
	{
		//播放背景音乐
		SoundManager.getInstance().play("/" + "sound" + ".bin", soundId);
		SoundManager.getInstance().stop();
		onResume();
		enterScene();
		Graphics g = game.getBufferGraphics();
		// Both conditions are checked before each frame; Dialog.resetToMainMenu clears
		// redrawPending, and ready being set ends the level as well.
		while (redrawPending && !ready) {
			long frameDeadline = System.currentTimeMillis() + 100L;
			GameCanvasBase.updateKeys();
			handleInput();
			update();
			paint(g);
			// Message and path drawing come after paint, so they sit on top of the map in the same
			// frame.
			paintMessageAndPath(g);
			GameCanvasBase.clearReleasedKeys();
			game.flushFrame();
			while (frameDeadline > System.currentTimeMillis()) {
				GameUtil.idle();
			}
			frameCounter += 1;
		}
		GameUtil.finishInput();
		leaveScene();
		SoundManager.getInstance().release();
		unloadScene();
	}
	
	/**
	 * Checks the two menu keys once per field frame. Key bit 4096 opens the main screen (menuIndex
	 * 0) and key bit 8192 opens the purchase menu (menuIndex 1). While a menu is open, this method
	 * runs its own paced loop, so field updates and painting stop until menuOpen is cleared.
	 */
	public void handleInput()
	{
		menuOpen = false;
		int menuIndex = 0;
		if (Dialog.isSkipping) {
			// While dialogs are being skipped, keys are polled once more here, before the menu
			// checks.
			GameCanvasBase.updateKeys();
		}
		if (GameCanvasBase.isKeyJustPressed(4096)) {
			menuOpen = true;
			menuIndex = 0;
		} else if (GameCanvasBase.isKeyJustPressed(8192)) {
			menuOpen = true;
			menuIndex = 1;
		}
		GameCanvasBase.clearReleasedKeys();
		Graphics g = game.getBufferGraphics();
		while (menuOpen) {
			long frameDeadline = System.currentTimeMillis() + 100L;
			GameCanvasBase.updateKeys();
			if (0 == menuIndex) {
				drawMain(g);
			} else {
				drawPurchaseMenu(g);
			}
			GameCanvasBase.clearReleasedKeys();
			game.flushFrame();
			while (frameDeadline > System.currentTimeMillis()) {
				GameUtil.idle();
			}
			frameCounter += 1;
		}
	}
	
	/**
	 * A non-zero effectId sets bit effectId in fadeMask and turns mapReady on; for example, effect
	 * 3 ORs in 8. Zero clears the whole mask and turns mapReady off. Unlike ACTION_SET_EFFECT_OFF,
	 * there is no way here to clear a single bit.
	 */
	public void applyScreenEffect(int effectId) {
		if (0 != effectId) {
			fadeMask |= 1 << effectId;
			mapReady = true;
		} else {
			fadeMask = 0;
			if (fadeMask == 0) {
				mapReady = false;
			}
		}
	}
	
	public void drawMain(Graphics g)
	{
		Dialog.getInstance().drawScreen(g);
	}

	/**
	 * The order here must match the index remapping in drawPurchaseMenu and the columns of
	 * Config.itemTable[2].
	 */
	public static final String[] purchaseNames = {
		"双倍金钱经验",
		"隐身术",
		"必中收妖壶",
		"升级灵兽",
		"怒发冲冠",
		"兑换金钱",
	};
	
	/**
	 * Indexed like purchaseNames, before the remapping done in drawPurchaseMenu.
	 */
	public static final String[] purchaseDescriptions = {
		"双倍金钱经验，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"隐身术，走路不遇敌，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"终极炼化，炼化成功率提高到100%，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"升级灵兽，一次性提升5级（最高等级60级），需支付信息费1元，需发送1条短信，1元/条（不含通信费），是否购买？",
		"怒发冲冠，战斗时怒气值提升加倍，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"兑换20000游戏币，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
	};

	public static final String[] unlockDescriptions = {
		"继续游戏，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"开启破冰能力，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
		"开启即时存档，可以在任意时刻储存游戏，需支付信息费2元，需连续发送2条短信，1元/条（不含通信费），是否购买？",
	};

	
	/**
	 * Menu rows 0..5 become response values 0,1,2,4,5,6. Row 3 (升级灵兽) becomes 4 and goes to the
	 * bag branch, and row 5 (兑换金钱) becomes 6. The remapped value is also the column into
	 * Config.promptTexts[2] and itemTable[2].
	 */
	public void drawPurchaseMenu(Graphics g) {
		int response = Dialog.showMenu(g, "", purchaseNames, true, true);
		closeMenu();
		// -1 means the menu was cancelled, so nothing is charged or set.
		if (-1 == response) {
			return;
		}
		if (response > 2) {
			response += 1;
		}
		if (response == 4) {
			if (Fighter.bagCount > 0) {
				Dialog.showUpgradeDialog(g);
			} else {
				Dialog.showMessage(g, Dialog.getInstance().menuLabels[37], 16, 1);
			}
			return;
		}
		
		// param is the ownership bit tested below. Value 6 (兑换金钱) matches no case and keeps 0, so
		// hasPurchaseFlag(0) is false and the coin exchange can be bought any number of times.
		int param = 0;
		switch (response) {
		case 0:
			param = 1;
			break;
		case 1:
			param = 4;
			break;
		case 2:
			param = 8;
			break;
		case 3:
			param = 256;
			break;
		case 5:
			param = 512;
			break;
		}
		// Bit flags persist in the system record, so a one-time item bought in an earlier session
		// is refused here as well.
		if (hasPurchaseFlag(param)) {
			Dialog.showMessage(g, "已经购买", 16, 1);
			return;
		}
		// Only a true result from the payment dialog grants anything; the row's prompt and the
		// three item-table values are taken from the remapped column.
		if (Dialog.sendSmsDialog(g, Config.promptTexts[2][response],
								  Config.itemTable[2][response][0],
								  Config.itemTable[2][response][1],
								  Config.itemTable[2][response][2])) {
			System.out.println("smsIndex: " + response);
			switch (response) {
			case 0:
				// Row 0 grants two bits, 1 and 2, and each setPurchaseFlag call rewrites the
				// system record.
				setPurchaseFlag(1);
				setPurchaseFlag(2);
				break;
			case 1:
				setPurchaseFlag(4);
				break;
			case 2:
				setPurchaseFlag(8);
				break;
			case 3:
				setPurchaseFlag(256);
				break;
			case 5:
				setPurchaseFlag(512);
				break;
			case 6:
				// Coins live only in memory and the game record, which is why the success message
				// asks the player to save.
				Fighter.coins += 20000;
				break;
			}
			Dialog.showMessage(g, "购买成功，请及时存档", 16, 1);
		}
	}
	
	public void closeMenu() {
		menuOpen = false;
	}
	
	/**
	 * Swaps the field for a battle against enemies and restores the field afterwards. Field
	 * sprites are unloaded and the battle assets are loaded, then any missing animations are
	 * created for each enemy and team member. The battle scene is rendered at the same 100 ms
	 * pacing until battleRunning is cleared. Afterwards those animations are cleared so they do
	 * not stay loaded on the field.
	 */
	public void runBattle(Monster[] enemies, int bossId) {
		int i;
		runTransition(false, 5);
		unloadSprites();
		Dialog.setProgress(20);
		loadBattleAssets();
		Dialog.setProgress(30);
		try {
			// A failure while creating an animation is printed, and the battle still starts with
			// whichever animations were built.
			for (i = 0; i < enemies.length; i += 1) {
				if (enemies[i].anim == null) {
					enemies[i].anim = new Animation(enemies[i].imageName, 0, true, 1);
				}
			}
			for (i = 0; i < teamSize; i += 1) {
				if (teamMembers[i].anim == null) {
					// Team battle animations are named from the fighter id; for example, fighter 2
					// uses "bat_f_2".
					teamMembers[i].anim = new Animation("bat_f_" + teamMembers[i].id, 0, true, 1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		battleRunning = true;
		BattleScene scene = new BattleScene(this, bossId);
		scene.onPause();
		scene.initBattle(teamMembers, enemies);
		GameCanvasBase.clearReleasedKeys();
		SoundManager.getInstance().play("/" + "sound" + ".bin", 4);
		SoundManager.getInstance().stop();
		Graphics g = game.getBufferGraphics();
		while (battleRunning) {
			long frameDeadline = System.currentTimeMillis() + 100L;
			GameCanvasBase.updateKeys();
			scene.render(g);
			GameCanvasBase.clearReleasedKeys();
			game.flushFrame();
			while (frameDeadline > System.currentTimeMillis()) {
				GameUtil.idle();
			}
			frameCounter += 1;
		}
		runTransition(false, 0);
		try {
			for (i = 0; i < enemies.length; i += 1) {
				if (enemies[i].anim != null) {
					enemies[i].anim.clear();
					enemies[i].anim = null;
				}
			}
			for (i = 0; i < teamSize; i += 1) {
				if (teamMembers[i].anim != null) {
					teamMembers[i].anim.clear();
					teamMembers[i].anim = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		scene.release();
		releaseBattleAssets();
		SoundManager.getInstance().release();
		// When resultType is 2 and bit 8 of the battle stage is clear, the level is reloaded
		// instead of returning to the map. triggerStop is set as ACTION_BREAK_TRIGGER does, so the
		// script that started the battle does not keep running.
		if (BattleScene.resultType == 2 && (scene.stage & 8) == 0) {
			needSave = true;
			triggerStop = true;
			((GameScreen)game).loadLevel(-1, -1, -1, -1);
			reloadSprites();
		} else {
			SoundManager.getInstance().play("/" + "sound" + ".bin", soundId);
			SoundManager.getInstance().stop();
			reloadSprites();
			// Otherwise the level music is restarted and the field fades back in with a random
			// transition, GameUtil.random(5).
			runTransition(true, GameUtil.random(5));
		}
		scene = null;
		// Any dialog skipping that was active before or during the battle is switched off for the
		// return to the field.
		Dialog.isSkipping = false;
	}
	
	/**
	 * Each asset is loaded only while its field is null, so a second call without
	 * releaseBattleAssets reuses what is already loaded. A load failure is printed and leaves the
	 * later assets unloaded.
	 */
	public void loadBattleAssets() {
		try {
			if (backgroundImages == null) {
				backgroundImages = new Image[9];
				backgroundImages[0] = GameScreen.loadImageFromCache(1, "/bg_" + backgroundId + ".png");
				backgroundImages[1] = GameScreen.loadImageFromCache(1, "/" + "battle_1" + ".png");
				backgroundImages[2] = GameScreen.loadImageFromCache(1, "/" + "battle_2" + ".png");
				backgroundImages[4] = GameScreen.loadImageFromCache(1, "/" + "battle_4" + ".png");
				backgroundImages[5] = GameScreen.loadImageFromCache(1, "/" + "battle_5" + ".png");
				backgroundImages[6] = GameScreen.loadImageFromCache(1, "/" + "battle_6" + ".png");
				backgroundImages[7] = GameScreen.loadImageFromCache(1, "/" + "battle_7" + ".png");
				backgroundImages[8] = GameScreen.loadImageFromCache(1, "/" + "battle_8" + ".png");
			}
			if (effectSprites == null) {
				effectSprites = new Actor[9];
			}
			if (effectAnim == null) {
				effectAnim = new Animation("effect", 0, true, 1);
			}
			if (battleUiAnim == null) {
				battleUiAnim = new Animation("zhandouui", 0, true, 1);
			}
			if (debuffAnim == null) {
				debuffAnim = new Animation("fumianxiaoguo", 0, true, 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the cache entries for the backdrop and battle_1 to battle_8 and clears each animation.
	 * Every field ends null, so the next loadBattleAssets loads everything again.
	 */
	public void releaseBattleAssets() {
		if (backgroundImages != null) {
			GameScreen.removeCachedImage("/bg_" + backgroundId + ".png");
			backgroundImages[0] = null;
			for (int i = 1; i < 9; i += 1) {
				GameScreen.removeCachedImage("/" + "battle_" + i + ".png");
				backgroundImages[i] = null;
			}
			backgroundImages = null;
		}
		if (effectSprites != null) {
			effectSprites = null;
		}
		if (effectAnim != null) {
			effectAnim.clear();
			effectAnim = null;
		}
		if (battleUiAnim != null) {
			battleUiAnim.clear();
			battleUiAnim = null;
		}
		if (debuffAnim != null) {
			debuffAnim.clear();
			debuffAnim = null;
		}
	}
	
	/**
	 * Tears down the level after the field loop ends. dialogHeads and linkedActors become null, so
	 * relinkActors must not run on this scene afterwards.
	 */
	public void unloadScene() {
		super.release();
		if (dialogHeads != null) {
			for (int i = 0; i < dialogHeads.length; i += 1) {
				if (dialogHeads[i] != null) {
					dialogHeads[i].release();
					dialogHeads[i] = null;
				}
			}
			dialogHeads = null;
		}
		firstActor = null;
		selectedActor = null;
		Dialog.setProgress(14);
		if (linkedActors != null) {
			for (int i = 0; i < linkedActors.length; i += 1) {
				linkedActors[i] = null;
			}
			linkedActors = null;
		}
	}
	
	/**
	 * Number of leading teamMembers slots in use, from 0 to 3. It is static, so the party carries
	 * across levels, and it is stored in the game record.
	 */
	public static int teamSize = 0; 
	/**
	 * Adds Fighter.fighters[fighterId]. The team is full at 3, and a fighter already on the team is
	 * refused with an alert. Slot 0 is always copied into leaderMate. The new member takes fighter
	 * 0's name. Its stats are rebuilt in the order next exp, level growth, skill bonuses, item
	 * bonuses, then totals, because recalcTotals runs last. HP and MP are then set to the new
	 * maxima.
	 */
	public static void addTeammate(int fighterId) 
	{
		if (teamSize >= 3) {
			GameUtil.showAlert("大哥，队伍人数已经满了");
			return;
		}
		if (null != teamMembers) {
			for (int i = 0; i < teamSize; i++) {
				if (null != teamMembers[i] && teamMembers[i].id == fighterId) {
					System.out.println("这位姐姐，你已经在队伍里面了");
					GameUtil.showAlert("这位姐姐，你已经在队伍里面了");
					return;
				}
			}
		}
		// A reference is stored, not a copy, so the stat rebuild below changes the shared
		// Fighter.fighters entry.
		teamMembers[teamSize++] = Fighter.fighters[fighterId];
		leaderMate = teamMembers[0];

		// The new member's level comes from fighter 0, and all stats below are derived from it.
		Fighter.fighters[fighterId].level = Fighter.fighters[0].level;
		Fighter.fighters[fighterId].updateNextExp();
		Fighter.fighters[fighterId].growStatsToLevel();
		Fighter.fighters[fighterId].sumEquipBonuses();
		Fighter.fighters[fighterId].sumSummonBonuses();
		Fighter.fighters[fighterId].recalcTotals();
		Fighter.fighters[fighterId].hp = Fighter.fighters[fighterId].maxHp;
		Fighter.fighters[fighterId].mp = Fighter.fighters[fighterId].maxMp;
		System.out.println("add mate");
	}

	//清空队伍
	public static void clearTeam()
	{
		for (int i = 0; i < teamSize; i++) {
			teamMembers[i] = null;
			teamSize--;
		}
		teamSize = 0;
	}
	
	/**
	 * Removes the first member whose id matches by shifting the later members left. For example,
	 * removing A from [A,B,C] leaves [B,C,null] and a teamSize of 2. An id that is not on the team
	 * only shows an alert.
	 */
	public static void removeTeammate(int fighterId)
	{
		for (int i = 0, j; i < teamSize; i++) {
			if (teamMembers[i].id == fighterId) {
				for (j = i; j < teamSize - 1; j++) {
					teamMembers[j] = teamMembers[j + 1];
				}
				teamMembers[teamSize - 1] = null;
				teamSize--;
				return;
			}
		}
		GameUtil.showAlert("你傻啊，我已经不在队伍里面了");
	}
	
	/**
	 * Binds team members to scene actors in order. Member 0 becomes player and focusActor
	 * and has no leader. Each later member found in the scene follows the last one bound, so the
	 * actors form a follow chain. Members with no matching actor get a null link and are left out
	 * of the chain. If member 0 has no actor, the first member that is found is passed to
	 * setLeader(null).
	 */
	public void relinkActors()
	{
		Player2 actor = null;
		for (int i = 0; i < linkedActors.length; i += 1) {
			if (i < teamSize) {
				// Each member's field actor is looked up by fighter id; slots at or past teamSize
				// are unbound.
				linkedActors[i] = findActorById(teamMembers[i].id);
			} else {
				linkedActors[i] = null;
			}
		}
		for (int i = 0; i < linkedActors.length; i += 1) {
			if (linkedActors[i] != null) {
				if (i == 0) {
					player = linkedActors[0];
					((Player2)player).leader = null;
					focusActor = player;
					actor = (Player2)player;
				} else {
					linkedActors[i].setLeader(actor);
					actor = linkedActors[i];
				}
				// Every bound actor is shown, including followers that an earlier scene may have
				// hidden.
				actor.visible = true;
			}
		}
	}
	
	/**
	 * Returns the first actor below actorCount that has flag bit 0x80 set and whose attribute 0
	 * equals id. It returns null when none matches, or when the scan throws, for example on an
	 * actor with no attributes array.
	 */
	public Player2 findActorById(int id)
	{
		try {
			for (int i = 0; i < actorCount; i += 1) {
				if ((0x80 & actors[i].flags) != 0) {
					if (actors[i].attributes[0] == id) {
						return (Player2)actors[i];
					}
				}
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** constants for event command **/
    //等待
    public static final byte ACTION_WAIT = 0;
	// 设置寄存器的值
	public static final byte ACTION_SET_VALUE = 1;
	// 产生随机数
	public static final byte ACTION_RANDOM_VALUE = 2;
	// 计算数值
	public static final byte ACTION_COMPUTE_VALUE = 3;
	// 条件判断
	public static final byte ACTION_IF_BRANCH = 4;
	// 切换视野到精灵
	public static final byte ACTION_SET_VIEW_ACTOR = 5;
	// 切换关联精灵
	public static final byte ACTION_SET_LINK_ACTOR = 6;
	// 设置精灵状态
	public static final byte ACTION_SET_ACTOR = 7;
	// 设置精灵动画
	public static final byte ACTION_SET_ACTOR_ACTION = 8;
	// 获取精灵动画信息
	public static final byte ACTION_GET_ACTOR_ACTION = 9;
	// 设置精灵位置
	public static final byte ACTION_SET_ACTOR_POSTION = 10;
	// 获取精灵位置
	public static final byte ACTION_GET_ACTOR_POSTION = 11;
	// 将精灵状态修改为
	public static final byte ACTION_SET_ACTOR_FLAG = 12;
	// 获取精灵状态信息
	public static final byte ACTION_GET_ACTOR_FLAG = 13;
	// 设置精灵属性
	public static final byte ACTION_SET_ACTOR_PARAMETER = 14;
	// 获取精灵属性
	public static final byte ACTION_GET_ACTOR_PARAMETER = 15;
	// 设置精灵目标地点
	public static final byte ACTION_SET_ACTOR_DEST = 16;
	// 指令精灵移动
	public static final byte ACTION_MOVE_ACTOR = 17;
	// 播放精灵动画
	public static final byte ACTION_PLAY_ACTOR_ACTION = 18;
	// 通过精灵ID号设置精灵专属ID
	public static final byte ACTION_SET_ACTOR_BY_ID = 19;
	// 通过精灵序列号设置精灵专属ID
	public static final byte ACTION_SET_ACTOR_BY_CLASS = 20;
	// 删除精灵
	public static final byte ACTION_DELETE_ACTOR = 21;
	// 通过精灵专属ID获得精灵序列号
	public static final byte ACTION_GET_ACTOR_BY_ID = 22;
	// 通过ID号获得精灵序列号
	public static final byte ACTION_GET_ACTOR_BY_CLASS = 23;
	// 播放动画视频
	public static final byte ACTION_PLAY_TRAILER = 24;
	// 切换场景
	public static final byte ACTION_SWITCH_SCENE = 25;
	// 显示对话框
	public static final byte ACTION_DRAW_MESSAGE = 26;
	// 显示信息框
	public static final byte ACTION_DRAW_PROMPT = 27;
	// 弹出诗词剧情框
	public static final byte ACTION_DRAW_PICBOX = 28;
	// 全屏闪白
	public static final byte ACTION_FLLICK_SCREEN = 30;
	// FADE IN 画面
	public static final byte ACTION_FADE_IN = 31;
	// 淡出滤镜效果
	public static final byte ACTION_FADE_OUT = 32;
	// 屏幕震动
	public static final byte ACTION_CAMERA_SHAKE = 33;
	// 屏幕颜色滤镜效果显示
	public static final byte ACTION_SET_EFFECT_ON = 34;
	// 屏幕颜色滤镜效果取消
	public static final byte ACTION_SET_EFFECT_OFF = 35;
	// 强行跳出当前动作组
	public static final byte ACTION_BREAK_TRIGGER = 36;
	// 选择对话框
	public static final byte ACTION_QUERY_SELECT_TEXT = 37;
	// 是或否对话框
	public static final byte ACTION_QUERY_LOGIC_VALUE = 38;
	// 切换音效
	public static final byte ACTION_PLAY_SWF = 40;
	// 发送短信
	public static final byte ACTION_GET_SMS = 42;
	// 游戏失败
	public static final byte ACTION_LEVEL_FAILED = 50;
	/**
	 * Command ids with no constant, such as 29, 39 and 64, reach runCommand's default branch,
	 * which reads no parameters.
	 */
	public static final byte ACTION_GOTO_BATTLE = 63;
	public static final byte ACTION_SHOW_SHOP = 65;
	public static final byte ACTION_ADD_TEAM_MATE = 68; // 添加队员
	public static final byte ACTION_REMOVE_TEAM_MATE = 69; // 移除队员
	public static final byte ACTION_SHOW_MAP_NAME = 71; //显示地图名字
	public static final byte ACTION_SHOW_SUBTITLE = 73; //显示字幕内容
	public static final byte ACTION_SET_STAR = 74; //设置炼化成功率
	public static final byte ACTION_RETURN_TITLE = 75; //返回到开始界面
	public static final byte EVENT_SHOW_SMALLMAP = 76; //显示小地图	
	public static final byte EVENT_MOVE_VIEW = 77; //移动镜头
	public static final byte ACTION_SHOW_SIGN = 78; //显示告示牌
	
	/**
	 * Gives a log label for a command id; runCommand prints it before running the command.
	 */
	public String getCommandName(int commandId) {
		switch (commandId) {
		case ACTION_WAIT: return "cmd: wait";
		case ACTION_SET_VALUE: return "cmd: setValue";
		case ACTION_RANDOM_VALUE: return "cmd: getRandomValue";
		case ACTION_COMPUTE_VALUE: return "cmd: computeValue";
		case ACTION_IF_BRANCH: return "cmd: ifBranch";
		case ACTION_SET_VIEW_ACTOR: return "cmd: setViewActor";
		case ACTION_SET_LINK_ACTOR: return "cmd: setPlayerActor";
		case ACTION_SET_ACTOR: return "cmd: setActor";
		case ACTION_SET_ACTOR_ACTION: return "cmd: setActorAction";
		case ACTION_GET_ACTOR_ACTION: return "cmd: getActorAction";
		case ACTION_SET_ACTOR_POSTION: return "cmd: setActorPostion";
		case ACTION_GET_ACTOR_POSTION: return "cmd: getActorPostion";
		case ACTION_SET_ACTOR_FLAG: return "cmd: setActorFlag";
		case ACTION_GET_ACTOR_FLAG: return "cmd: getActorFlag";
		case ACTION_SET_ACTOR_PARAMETER: return "cmd: setActorParameter";
		case ACTION_GET_ACTOR_PARAMETER: return "cmd: getActorParameter";
		case ACTION_SET_ACTOR_DEST: return "cmd: setActorDest";
		case ACTION_MOVE_ACTOR: return "cmd: moveActor";
		case ACTION_PLAY_ACTOR_ACTION: return "cmd: playActorAction";
		case ACTION_SET_ACTOR_BY_ID: return "cmd: addActorById";
		case ACTION_SET_ACTOR_BY_CLASS: return "cmd: addActorByClass";
		case ACTION_DELETE_ACTOR: return "cmd: deleteActor";
		case ACTION_GET_ACTOR_BY_ID: return "cmd: getActorById";
		case ACTION_GET_ACTOR_BY_CLASS: return "cmd: getActorByClass";
		case ACTION_PLAY_TRAILER: return "cmd: playTrailer";
		case ACTION_SWITCH_SCENE: return "cmd: switchScene";
		case ACTION_DRAW_MESSAGE: return "cmd: showDialog";
		case ACTION_DRAW_PROMPT: return "cmd: showMessage";
		case ACTION_DRAW_PICBOX: return "cmd: showPoem";
		case ACTION_FLLICK_SCREEN: return "cmd: flash";
		case ACTION_FADE_IN: return "cmd: fadeIn";
		case ACTION_FADE_OUT: return "cmd: fadeOut";
		case ACTION_CAMERA_SHAKE: return "cmd: shake";
		case ACTION_SET_EFFECT_ON: return "cmd: setEffectOn";
		case ACTION_SET_EFFECT_OFF: return "cmd: setEffectOff";
		case ACTION_BREAK_TRIGGER: return "cmd: breakTrigger";
		case ACTION_QUERY_SELECT_TEXT: return "cmd: showSelector";
		case ACTION_QUERY_LOGIC_VALUE: return "cmd: showConfirm";
		case ACTION_PLAY_SWF: return "cmd: playSound";
		case ACTION_GET_SMS: return "cmd: sendSMS";
		case ACTION_LEVEL_FAILED: return "cmd: gameOver";
		case ACTION_GOTO_BATTLE: return "cmd: goToBattle";
		case ACTION_SHOW_SHOP: return "cmd: goToShop";
		case ACTION_ADD_TEAM_MATE: return "cmd: addTeammate";
		case ACTION_REMOVE_TEAM_MATE: return "cmd: removeTeammate";
		case ACTION_SHOW_MAP_NAME: return "cmd: showMapName";
		case ACTION_SHOW_SUBTITLE: return "cmd: ACTION_SHOW_SUBTITLE";
		case ACTION_SET_STAR: return "cmd: setCutAbility";
		case ACTION_RETURN_TITLE: return "cmd: returnTitle";
		case EVENT_SHOW_SMALLMAP: return "cmd: SHOW_SMALLMAP";
		case EVENT_MOVE_VIEW: return "cmd: MOVE_VIEW";
		case ACTION_SHOW_SIGN: return "cmd: SHOW_SIGN";
		}
		return "cmd: unknow event command";
	}
	
	/**
	 * Runs one script command whose parameters follow in the script stream. readSlot reads a kind
	 * or target word and readParam reads a value, so each case must consume exactly the words its
	 * command holds, or every later command is misread. Java evaluates arguments left to right, so
	 * calls such as placeActor(actors[tmp], readParam(), readParam(), readParam()) take parameters
	 * in the order they are written.
	 */
	public void runCommand(int commandId) 
	{
		int tmp = -1;
		System.out.println("executeAction: " + getCommandName(commandId));
		switch (commandId) {
		case ACTION_WAIT:
			tmp = readParam();
			// A wait of 0 returns at once without sleeping.
			if (tmp == 0)
				return;
			GameMIDlet.sleep(tmp);
			break;
		case ACTION_SET_VALUE:
			tmp = readSlot();
			int valueVarId = readSlot();
			// Kind 2 writes into variables[valueVarId]. Otherwise skipCommand(2) consumes the value
			// parameter.
			if (tmp == 2) {
				variables[valueVarId] = readParam();
			} else {
				// skipCommand counts two units per parameter: one skipped value is 2 here, two
				// values are 4 for the random case, and three values are 6 for compute.
				skipCommand(2);
			}
			break;
		case ACTION_RANDOM_VALUE:
			tmp = readSlot();
			valueVarId = readSlot();
			if (tmp == 2) {
				variables[valueVarId] = GameUtil.random(readParam(), readParam());
			} else {
				skipCommand(4);
			}
			break;
		case ACTION_COMPUTE_VALUE:
			tmp = readSlot();
			valueVarId = readSlot();
			if (tmp == 2) {
				variables[valueVarId] = calc(readParam(), readParam(), readParam());
			} else {
				skipCommand(6);
			}
			break;
		case ACTION_IF_BRANCH: 				///条件判断
			tmp = readSlot();
			// The stream holds the condition, then the true block, then the false block. Each
			// block starts with a word and a count, followed by count (word, command) pairs. The
			// branch that is taken runs its commands through recursive runCommand calls, and
			// skipBlock passes over the other one.
			boolean logic = evalCondition();
			int index = 0;
			int subCmd = 0;
			if (logic) { //处理条件为TRUE
				tmp = readSlot();
				int count = readSlot();
				for (index = 0; index < count; index++) {
					tmp = readSlot();
					subCmd = readSlot();
					runCommand(subCmd);
				}
				skipBlock();
			} else { //处理条件为FALSE
				skipBlock();
				tmp = readSlot();
				int count = readSlot();
				for (index = 0; index < count; index++) {
					tmp = readSlot();
					subCmd = readSlot();
					runCommand(subCmd);
				}
			}
			break;
		case ACTION_SET_VIEW_ACTOR: 		///切换视野到精灵
			tmp = readParam();	// actorId
			// The parameter indexes actors directly; it is not looked up by id.
			setFocus(actors[tmp]);
			break;
		case ACTION_SET_LINK_ACTOR:
			tmp = readParam();
			// Replaces the controlled actor with actors[tmp] and moves the camera to it, without
			// changing the team follow chain.
			player = actors[tmp];
			setFocus(player);
			break;
		case ACTION_SET_ACTOR:
			tmp = readParam();
			placeActor(actors[tmp], 
					readParam(), readParam(), readParam());
			break;
		case ACTION_SET_ACTOR_ACTION:
			tmp = readParam();
			actors[tmp].visible = true;
			actors[tmp].active = true;
			// false means the action starts without waiting; ACTION_PLAY_ACTOR_ACTION passes true
			// and then blocks.
			actors[tmp].setAction(readParam(), false);
			break;
		case ACTION_GET_ACTOR_ACTION:	// 获取精灵动画信息
			tmp = readSlot();
			int varID = readSlot();
			tmp = readParam();
			variables[varID] = actors[tmp].actionId;
			break;
		case ACTION_SET_ACTOR_POSTION:	// 设置精灵位置
			tmp = readParam();
			// The old position is kept in lastX and lastY before the jump.
			actors[tmp].lastX = actors[tmp].posX;
			actors[tmp].lastY = actors[tmp].posY;
			actors[tmp].posX = readParam();
			actors[tmp].posY = readParam();
			break;
		case ACTION_GET_ACTOR_POSTION:	// 获取精灵位置
			tmp = readSlot();
			int varIdX = readSlot();
			tmp = readSlot();
			int varIdY = readSlot();
			tmp = readParam();
			variables[varIdX] = actors[tmp].posX;
			variables[varIdY] = actors[tmp].posY;
			break;
		case ACTION_SET_ACTOR_FLAG:	// 将精灵状态修改为
			tmp = readParam();
			actors[tmp].setFlag(readParam(), readParam() != 0);
			break;
		case ACTION_GET_ACTOR_FLAG:	// 获取精灵状态信息
			tmp = readSlot();
			int varid = readSlot();
			tmp = readParam();
			variables[varid] = (actors[tmp].getFlag(readParam()) ? 1 : 0);
			break;
		case ACTION_SET_ACTOR_PARAMETER:	// 设置精灵属性
			tmp = readParam(); // actorId
			actors[tmp].setAttribute(readParam(), readParam());
			break;
		case ACTION_GET_ACTOR_PARAMETER: // 获取精灵属性
			tmp = readSlot();
			int attributeVarId = readSlot();
			tmp = readParam();  // actorId
			variables[attributeVarId] = actors[tmp].getAttribute(readParam());
			break;
		case ACTION_SET_ACTOR_DEST:	// 设置精灵目标地点
			tmp = readParam();
			actors[tmp].targetX = readParam();
			actors[tmp].targetY = readParam();
			//移动速度
			actors[tmp].climbStep = readParam();
			//设置速度方向
			if (actors[tmp].posX < actors[tmp].targetX)
				actors[tmp].velX = Math.abs(actors[tmp].climbStep);
			else
				actors[tmp].velX = -Math.abs(actors[tmp].climbStep);

			if (actors[tmp].posY < actors[tmp].targetY)
				actors[tmp].velY = Math.abs(actors[tmp].climbStep);
			else
				actors[tmp].velY = -Math.abs(actors[tmp].climbStep);
			break;
		case ACTION_MOVE_ACTOR:	// 指令精灵移动
			tmp = readParam();
			// Bit 32768 is set before the destination so that waitUntilMoved sees a moving actor.
			actors[tmp].setFlag(32768, true);
			actors[tmp].targetX = readParam();
			actors[tmp].targetY = readParam();
			actors[tmp].climbStep = readParam();
			if (actors[tmp].posX < actors[tmp].targetX)
				actors[tmp].velX = Math.abs(actors[tmp].climbStep);
			else
				actors[tmp].velX = -Math.abs(actors[tmp].climbStep);
			if (actors[tmp].posY < actors[tmp].targetY)
				actors[tmp].velY = Math.abs(actors[tmp].climbStep);
			else
				actors[tmp].velY = -Math.abs(actors[tmp].climbStep);
			waitUntilMoved(actors[tmp]);
			break;
		case ACTION_PLAY_ACTOR_ACTION:	// 播放精灵动画
			tmp = readParam();
			actors[tmp].visible = true;
			actors[tmp].active = true;
			actors[tmp].setAction(readParam(), true);
			// Blocks until the actor's action has finished playing.
			waitForActor(actors[tmp]);
			break;
		case ACTION_SET_ACTOR_BY_ID:	// 通过精灵ID号设置精灵专属ID
			tmp = readParam();
			spawnActor(actors[tmp], readParam(), readParam(), readParam());
			break;
		case ACTION_SET_ACTOR_BY_CLASS:	// 通过精灵序列号设置精灵专属ID
			tmp = readParam();
			spawnActor(actors[tmp], readParam(), readParam(), readParam());
			break;
		case ACTION_DELETE_ACTOR:	// 删除精灵
			tmp = readParam();
			// setVisible(false) is what removes the actor here; the actor is not taken out of the
			// array.
			actors[tmp].setVisible(false);
			break;
		case ACTION_GET_ACTOR_BY_ID:	// 通过ID号获得精灵序列号
			tmp = readSlot();
			int idKey = readSlot();
			tmp = readParam();	//classId
			// Looks up by the stateId of the indexed actor. The result is the found actor's zone,
			// meaning its index in actors, or -1 when nothing is found.
			Actor actor = findActor(actors[tmp].stateId, true);
			variables[idKey] = (actor == null) ? -1 : actor.zone;
			break;
		case ACTION_GET_ACTOR_BY_CLASS:	// 通过专属ID获得精灵序列号
			tmp = readSlot();
			idKey = readSlot();
			tmp = readParam();	//actorId
			// Unlike the previous case, the parameter itself is the key passed to findActor, not
			// an actor index.
			actor = findActor(tmp, true);
			variables[idKey] = (actor == null) ? -1 : actor.zone;
			break;
		case ACTION_PLAY_TRAILER:	// 播放动画视频
			tmp = readParam();
			// A first parameter of 1 becomes true for runScript; afterwards the level music is
			// restarted.
			runScript((tmp == 1), readParam());
			//播放背景音乐
			SoundManager.getInstance().play("/" + "sound" + ".bin", soundId);
			SoundManager.getInstance().stop();
			break;
		case ACTION_SWITCH_SCENE:	// 切换场景
			// The four parameters name the next level and entry point; reloadLevel then acts on
			// them.
			GameScreen.setPendingLevel(
					readParam(), readParam(), readParam(), readParam());
			((GameScreen)game).reloadLevel();
			break;
		case ACTION_DRAW_MESSAGE:	// 显示对话框
			// The current map is repainted first, so the dialog is drawn over an up-to-date frame.
			paint(game.getBufferGraphics());
			// Parameters are the speaker's string index, two values passed to showDialog, then the
			// text's string index.
			String speakerName = strings[readParam()];
			showDialog(readParam(), readParam(), speakerName, 
					strings[readParam()]);
			break;
		case ACTION_DRAW_PROMPT:	// 显示信息框
			paint(game.getBufferGraphics());
			int imageId = readParam();
			int stringId = readParam();
			Dialog.showMessage(game.getBufferGraphics(), 
					strings[stringId], imageId, 1);
			break;
		case ACTION_DRAW_PICBOX: // 弹出诗词剧情框
			paint(game.getBufferGraphics());
			imageId = readParam();
			// Always 160. The square box is placed using viewWidth and viewHeight.
			int maxLength = Math.min(160, 240);
			stringId = readParam();
			Dialog.showSpeechBox(this, game.getBufferGraphics(), strings[stringId],
					100, 
					imageId, 
					(viewWidth - maxLength) / 2, (viewHeight - maxLength) / 2,
					maxLength, maxLength,
					Config.cjkCharWidth, Config.fontHeight);
			break;
		case ACTION_FLLICK_SCREEN: // 全屏闪白
			flashScreen(game.getBufferGraphics(), readParam(), readParam());
			break;
		case ACTION_FADE_IN: // FADE IN 画面
		case ACTION_FADE_OUT:
			runTransition(commandId == ACTION_FADE_IN, readParam());
			break;
		case ACTION_CAMERA_SHAKE: // 屏幕震动
			// The shake length is stored on the canvas and used by its own drawing.
			game.shakeFrames = readParam();
			break;
		case ACTION_SET_EFFECT_ON: // 屏幕颜色滤镜效果显示
		case ACTION_SET_EFFECT_OFF: // 屏幕颜色滤镜效果取消
			int effectId = readParam();
			if (commandId == ACTION_SET_EFFECT_ON) {
				fadeMask |= 1 << effectId;
				mapReady = true;
				// Turning an effect on repaints and flushes at once so it shows before the script
				// continues, then pauses 50.
				paint(game.getBufferGraphics());
				game.flushFrame();
				GameMIDlet.sleep(50L);
			} else {
				fadeMask &= ~(1 << effectId);
				// Only the bit for effectId is cleared, and mapReady turns off only when no effect
				// is left; clearing bit 2 from a mask with bits 2 and 5 leaves 32, so mapReady
				// stays on.
				if (fadeMask == 0) {
					mapReady = false;
				}
			}
			break;
		case ACTION_BREAK_TRIGGER: // 强行跳出当前动作组
			// The parameter is read only to keep the stream aligned.
			readParam();
			triggerStop = true;
			break;
		case ACTION_QUERY_SELECT_TEXT: // 选择对话框
			tmp = readSlot();
			varid = readSlot();
			if (tmp == 2) {
				// The first parameter is skipped and the next value is read and discarded, so only
				// the title and option strings matter. The options string is split on '|' to a
				// width of 240, and the chosen index is stored.
				skipCommand(2);
				readParam();
				paint(game.getBufferGraphics());
				variables[varid] = Dialog.showMenu(game.getBufferGraphics(), 
						strings[readParam()], 
						GameUtil.splitLines(strings[readParam()], Config.font, '|', 240), 
						false, false);
			} else {
				skipCommand(6);
			}
			break;
		case ACTION_QUERY_LOGIC_VALUE: // 是或否对话框
			tmp = readSlot();
			varid = readSlot();
			if (tmp == 2) {
				stringId = readParam();
				// Yes stores 1 and no stores 0.
				variables[varid] = Dialog.showYesNo(game.getBufferGraphics(), 
						strings[stringId]) ? 1 : 0;
			} else {
				skipCommand(2);
			}
			break;
		case ACTION_PLAY_SWF:	// 切换音效
			tmp = readParam();
			//播放背景音乐
			SoundManager.getInstance().play("/" + "sound" + ".bin", tmp);
			SoundManager.getInstance().stop();
			// The second parameter is read and discarded.
			readParam();
			break;
		// Parameter 0 maps to flag 2048 and any other value maps to flag 4096, and the same value
		// picks the price column in Config.promptTexts[1] and itemTable[1]. The target variable
		// ends as 0 when the flag is already owned or was just bought, and as 1 when the player
		// declines.
		case ACTION_GET_SMS:
			tmp = readSlot();
			varid = readSlot();
			if (tmp == 2) {
				tmp = readParam();
				variables[varid] = 1;
				int codeId = (tmp == 0) ? 2048 : 4096;
				if (!hasPurchaseFlag(codeId)) {
					if (Dialog.sendSmsDialog(game.getBufferGraphics(),
							  Config.promptTexts[1][tmp],
							  Config.itemTable[1][tmp][0],
							  Config.itemTable[1][tmp][1],
							  Config.itemTable[1][tmp][2])) {
						variables[varid] = 0;
						setPurchaseFlag(codeId);
						Dialog.showMessage(game.getBufferGraphics(), "购买成功", 16, 2);
					}
				} else {
					variables[varid] = 0;
				}
			} else {
				skipCommand(2);
			}
			break;			
		case ACTION_LEVEL_FAILED:	// 游戏失败
			GameScreen.setPendingLevel(-1, -1, -1, -1);
			((GameScreen)game).reloadLevel();
			break;
		case ACTION_GOTO_BATTLE: {// 进入战斗
			
			// Reads three (monster id, level) pairs. A negative id still consumes its level
			// parameter so the stream stays aligned. Valid entries are copied from
			// Monster.monsters and packed into enemies without gaps.
			Monster[] mobs = new Monster[3];
			int mobsCount = 0;
			int monsterId = -1;
			// Enemies are packed without gaps: ids 5, -1 and 7 give a two-element array for 5 and
			// 7.
			for (int i = 0; i < 3; i++) {
				monsterId = readParam();
				if (monsterId >= 0) {
					mobs[mobsCount] = new Monster();
					mobs[mobsCount] = Monster.copy(Monster.monsters[monsterId]);
					mobs[mobsCount].applyLevel(readParam());
					mobsCount++;
				} else {
					readParam();
				}
			}
			Monster[] enemies = new Monster[mobsCount];
			System.arraycopy(mobs, 0, enemies, 0, mobsCount);
			int flags = 0;
			// Both flag parameters are read so the stream stays aligned; runBattle is always
			// called with a bossId of 1.
			if ((readFlagParam()))
				flags |= 2;
			if ((readFlagParam()))
				flags |= 8;
			runBattle(enemies, 1);
			break;
			} 
		case ACTION_SHOW_SHOP:	// 显示商品
			int shopId = readParam();
			Dialog.getInstance().runShop(game.getBufferGraphics(), shopId, null);
			break;
		case ACTION_ADD_TEAM_MATE:	// 添加队员
			tmp = readParam();
			addTeammate(tmp);
			// The field actors are rebound after a roster change, so the follow chain matches the
			// new team at once.
			relinkActors();
			break;
		case ACTION_REMOVE_TEAM_MATE:	// 移除队员
			tmp = readParam();
			removeTeammate((short)tmp);
			relinkActors();
			break;
		case ACTION_SHOW_MAP_NAME:	// 显示地图名字
			// Restarting the timer shows the map title again from the beginning.
			messageTimer = 0;
			messageShowing = true;
			break;
		case ACTION_SHOW_SUBTITLE:	// 显示字幕内容
				// The text comes from a string index, and the next three parameters are read and
				// ignored. The box is 160 wide and 320 - 2 * 53 = 214 tall, placed at y 53 and
				// centred on x at (viewWidth - 160) / 2, with a line step of fontHeight + 2.
				String str = strings[readParam()];
				tmp = readParam();
				tmp = readParam();
				tmp = readParam();
				int lineHeight = 53;
				int boxHeight = 320 - lineHeight * 2;
				tmp = Math.min(160, 240);
				Dialog.initScroll(str,
						tmp,
						boxHeight,
						Config.fontHeight + 2);
				Dialog.drawScrollingText(this, game.getBufferGraphics(), str, 
					100, 
					0, 
					(viewWidth - tmp) / 2, 
					lineHeight,
					tmp, boxHeight);
			break;
		case ACTION_SET_STAR:	// 设置炼化成功率
			// Only the low eight bits of the parameter are kept, and only fighter 0 is changed.
			byte star = (byte)readParam();
			if (null != Fighter.fighters) {
				Fighter.fighters[0].star = star;
			}
			
			break;
		case ACTION_RETURN_TITLE: // 返回到开始界面
			Dialog.resetToMainMenu();
			break;
		case EVENT_SHOW_SMALLMAP: // 显示小地图
			// Turns on the scene's debugView flag; nothing here turns it off.
			debugView = true;
			break;			
		case EVENT_MOVE_VIEW:
			moveCameraTo(readParam(), readParam(), readParam());
			break;
		case ACTION_SHOW_SIGN:	// 显示告示牌
			// Both parameters are consumed and printed, and nothing is drawn.
			System.out.println("p1: " + readParam());
			System.out.println("p2: " + readParam());
			
			break;
		// Unknown commands read no parameters.
		default:break;
		}
	}

	/**
	 * Holds record bytes between a record access and the read or write state call. The access
	 * methods null it afterwards, except hasGameRecord, which leaves the last record read in it.
	 */
	public static byte[] recordBuffer;
	public static final String GAME_RECORD_NAME = "GAME_RECORD";
	public static final String SYSTEM_RECORD_NAME = "SYSTEM_RECORD";
	/**
	 * Bits seen in this class: 1, 2, 4, 8, 256 and 512 from the purchase menu, and 2048 and 4096
	 * from ACTION_GET_SMS. They are stored in the system record.
	 */
	public static int purchaseFlags = 0;
	/**
	 * Stored in the game record next to the team.
	 */
	public static boolean autoBattle = false;
	
	/**
	 * Creates two empty records in a new store, so record ids 1 and 2 exist for save slots 0 and
	 * 1. A store that already has records is left alone, and failures are ignored.
	 */
	public static final void initGameRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(GAME_RECORD_NAME, true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			if (!re.hasNextElement()) {
				int capacity = 2;
				for (int idx = 0; idx <= capacity - 1; idx++){
					/**
					 * reclen
					 *
					 * Length in bytes of the data to add.
					 */
					recordStore.addRecord(null, 0, 0);
				}		
			}
			re.destroy();
			recordStore.closeRecordStore();
			re = null;
			recordStore = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Prepares the system store the same way; the length passed is 0, so each new record is empty.
	 */
	public static final void initSystemRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(SYSTEM_RECORD_NAME, true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			if (!re.hasNextElement()) {
				int capacity = 2;
				for (int idx = 0; idx <= capacity - 1; idx++) {
					recordStore.addRecord(new byte[4], 0, 0);
				}
			}
			re.destroy();
			recordStore.closeRecordStore();
			re = null;
			recordStore = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * mode 0 reads slot recordSlot into the game state, 1 writes it, and 2 empties it. Slot n is
	 * record id n+1. If no record has that id, nothing happens and no error is raised.
	 */
	public static void accessGameRecord(int recordSlot, int mode) {
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(GameScene.GAME_RECORD_NAME, true);
			RecordEnumeration recordEnum = record.enumerateRecords(null, null,
					false);
			while (recordEnum.hasNextElement()) {
				int cacheId = recordEnum.nextRecordId();
				if (cacheId == recordSlot + 1) {
					if (mode == 0) { //Read
						recordBuffer = record.getRecord(cacheId);
						// getRecord gives null for a record with no data, so a never-saved slot
						// leaves the current game state untouched.
						if (recordBuffer != null) {
							readGameState();
						}
						recordBuffer = null;
					} else if (mode == 1) { //WRITE
						writeGameState();
						record.setRecord(cacheId, recordBuffer, 0,
								recordBuffer.length);
						recordBuffer = null;
					} else if (mode == 2) { //Clear
						recordBuffer = null;
						// An empty array, not null: the platform copies from it even for 0 bytes.
						record.setRecord(cacheId, new byte[0], 0, 0);
					}
				}
			}
			recordEnum.destroy();
			record.closeRecordStore();
			recordEnum = null;
			record = null;
		} catch (Exception ex) {
			System.out.println("Exception: error: savedocument() " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false when the slot's record holds no data or the store cannot be read, and true
	 * otherwise.
	 */
	public static boolean hasGameRecord(int recordSlot) {
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(GameScene.GAME_RECORD_NAME,true);
			RecordEnumeration recordEnum = record.enumerateRecords(null, null,
					false);
			while (recordEnum.hasNextElement()) {
				int cacheId = recordEnum.nextRecordId();
				if (cacheId == recordSlot + 1) {
					recordBuffer = null;
					recordBuffer = record.getRecord(cacheId);
					if (recordBuffer == null) {
						recordEnum.destroy();
						record.closeRecordStore();
						return false;
					}
				}
			}
			recordEnum.destroy();
			record.closeRecordStore();
			recordEnum = null;
			record = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Decodes recordBuffer field by field in exactly the order writeGameState writes it; any
	 * change to one method must be mirrored in the other. The item tables, fighter count,
	 * variables and chest bytes are taken from the current array lengths, not from the record, so
	 * resizing any of them makes old saves misread.
	 */
	public static void readGameState() {
		try {
			DataInputStream reader = 
				new DataInputStream(new ByteArrayInputStream(recordBuffer));
			GameCanvasBase.levelId = reader.readShort();
			//金币
			Fighter.coins = reader.readInt();
			for (int i = 0; i < Fighter.itemSlots.length; i++) {
				for (int j = 0; j < Fighter.itemSlots[i].length; j++) {
					Fighter.itemSlots[i][j][0] = reader.readShort();
					Fighter.itemSlots[i][j][1] = reader.readShort();
				}
			}
			for (int i = 0; i < Fighter.itemSlotCounts.length; i++) {
				Fighter.itemSlotCounts[i] = reader.readByte();
			}
			Fighter.bagCount = reader.readByte();
			for (int i = 0; i < Fighter.bagCount; i++) {
				// The bag byte is also the index into Summon.party whose saved data follows it.
				Fighter.bagItems[i] = reader.readByte();
				Summon.party[Fighter.bagItems[i]].load(reader);
			}
			for (int i = 0; i < Fighter.fighters.length; i++) {
				Fighter.fighters[i].readState(reader);
			}
			for (int i = 0; i < variables.length; i++) {
				variables[i] = reader.readInt();
			}
			for (int i = 0; i < openedChestBits.length; i++) {
				openedChestBits[i] = reader.readByte();
			}
			teamSize = reader.readByte();
			for (int i = 0; i < teamSize; i++) {
				teamMembers[i] = Fighter.fighters[reader.readByte()];
			}
			autoBattle = reader.readBoolean();
			// The saved player x, y and action follow the team data and go to setPendingLevel
			// along with the saved level.
			GameScreen.setPendingLevel(GameCanvasBase.levelId, reader.readShort(), reader.readShort(), reader.readShort());
			reader.close();
			reader = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Serialises the whole game state into recordBuffer; the caller then stores it with setRecord.
	 * The last three shorts come from the current screen's player, so a player must exist when
	 * saving.
	 */
	public static void writeGameState() {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bao);
			dataOut.writeShort(GameCanvasBase.levelId);
			//金币
			dataOut.writeInt(Fighter.coins);
			for (int i = 0; i < Fighter.itemSlots.length; i++) {
				for (int j = 0; j < Fighter.itemSlots[i].length; j++) {
					dataOut.writeShort(Fighter.itemSlots[i][j][0]);
					dataOut.writeShort(Fighter.itemSlots[i][j][1]);
				}
			}
			for (int i = 0; i < Fighter.itemSlotCounts.length; i++) {
				dataOut.writeByte(Fighter.itemSlotCounts[i]);
			}
			dataOut.writeByte(Fighter.bagCount);
			for (int i = 0; i < Fighter.bagCount; i++) {
				dataOut.writeByte(Fighter.bagItems[i]);
				Summon.party[Fighter.bagItems[i]].save(dataOut);
			}
			for (int i = 0; i < Fighter.fighters.length; i++) {
				Fighter.fighters[i].writeState(dataOut);
			}
			for (int i = 0; i < variables.length; i++) {
				dataOut.writeInt(variables[i]);
			}
			for (int i = 0; i < openedChestBits.length; i++) {
				dataOut.writeByte(openedChestBits[i]);
			}
			dataOut.writeByte(teamSize);
			for (int i = 0; i < teamSize; i++) {
				dataOut.writeByte(teamMembers[i].id);			}
			dataOut.writeBoolean(autoBattle);
			dataOut.writeShort(game.screen.player.posX);
			dataOut.writeShort(game.screen.player.posY);
			dataOut.writeShort(game.screen.player.actionId);
			dataOut.flush();
			recordBuffer = bao.toByteArray();
			dataOut.close();
			bao.close();
			dataOut = null;
			bao = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Has the same slot and mode rules as accessGameRecord, but works on the system record, which
	 * holds purchase flags and free retries. loadScene and setPurchaseFlag both use slot 0.
	 */
	public static void accessSystemRecord(int recordSlot, int mode) 
	{
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(SYSTEM_RECORD_NAME, true);
			RecordEnumeration recordEnum = record.enumerateRecords(null, null,
					false);
			while (recordEnum.hasNextElement()) {
				int cacheId = recordEnum.nextRecordId();
				if (cacheId == recordSlot + 1) {
					if (mode == 0) { //Read
						recordBuffer = record.getRecord(cacheId);
						if (recordBuffer != null) {
							readSystemState();
						}
						recordBuffer = null;
						System.out.println("R_READ: " + purchaseFlags);
					} else if (mode == 1) { //WRITE
						writeSystemState();
						System.out.println("R_WRITE: " + purchaseFlags);
						record.setRecord(cacheId, recordBuffer, 0,
								recordBuffer.length);
						recordBuffer = null;
					} else if (mode == 2) { //Clear
						recordBuffer = null;
						record.setRecord(cacheId, recordBuffer, 0, 0);
					}
				}
			}
			recordEnum.destroy();
			record.closeRecordStore();
			recordEnum = null;
			record = null;
		} catch (Exception ex) {
			System.out.println("Exception: error: savedocument() " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The record is five bytes: purchaseFlags as an int, then freeRetries as a byte.
	 */
	public static void writeSystemState() {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bao);
			dataOut.writeInt(purchaseFlags);
			dataOut.writeByte(BattleScene.freeRetries);
			dataOut.flush();
			recordBuffer = bao.toByteArray();
			dataOut.close();
			bao.close();
			dataOut = null;
			bao = null;
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
	}
	
	public static void readSystemState() {
		try {
			// With no buffer, the current values are written first, so the read below gives them
			// back unchanged.
			if (null == recordBuffer) {
				writeSystemState();
			}
			DataInputStream reader = 
				new DataInputStream(new ByteArrayInputStream(recordBuffer));
				purchaseFlags = reader.readInt();
				BattleScene.freeRetries = reader.readByte();
				reader.close();
				reader = null;
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
	}	
	/**
	 * Adds the bits and saves the system record right away, so a purchase persists even if the
	 * game record is never saved.
	 */
	public static void setPurchaseFlag(int paramInt) {
		purchaseFlags |= paramInt;
		accessSystemRecord(0, 1);
	}
	
	/**
	 * True if any bit of the mask is owned; a mask of 0 is always false.
	 */
	public static boolean hasPurchaseFlag(int paramInt) {
		return (purchaseFlags & paramInt) != 0;
	}
}
