/*
 * Runs one turn-based fight between the player's party and a group of monsters, one frame at a
 * time. render calls update for the logic, then draws the background, units, effects, HUD and the
 * dialog for the current phase. The byte field state picks the phase: command menu, target choice,
 * item, skill and summon lists, ally action, enemy action, status ticks or result. Inside an
 * action phase, subState and battleMode pick which step machine runs; all machines share the step
 * counter and the waitTicks counter, and each moves on only when animation flags allow.
 * targetIndex and enemyIndex name the acting or targeted units for menus, drawing and damage
 * alike. initBattle must run before the first render, and checkBattleEnd runs after each finished
 * action to decide victory, defeat or revival.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景
 */
public class BattleScene implements Config {
	private GameScene game;

	/**
	 * Outcome code of the last fight: checkBattleEnd writes 1 for victory and 2 for defeat, and a
	 * successful escape or skill 33 writes 3. It is static, so the value is still readable after
	 * release.
	 */
	public static byte resultType = 0;

	/**
	 * Holds the bossId handed to the constructor.
	 */
	public int stage = 0;

	public int frameCount = 0;

	/**
	 * Phase code read by update, drawState and drawHud: 1 command menu, 4 pick an ally, 5 pick an
	 * enemy, 6 item list, 7 summon list, 8 skill list, 9 shop, 10 ally action, 11 enemy action, 12
	 * result messages, 14 enemy status tick, 15 ally status tick. It changes through setState when
	 * the previous phase must be remembered, and by direct assignment otherwise.
	 */
	public byte state;

	/**
	 * Chooses the step machine within an action phase. In state 10: 0 attack, 1 refine, 2 escape,
	 * 4 item, 5 skill, 6 summon. In state 11: 0 attack, 5 skill, 7 choose what the enemy does
	 * next.
	 */
	private byte subState;

	/**
	 * Living units on each side. Each death lowers the count and each revival raises it;
	 * checkBattleEnd treats a count below 1 as the end of that side.
	 */
	private byte allyCount, enemyCount;

	/**
	 * Running totals of experience and gold from every defeated enemy, paid out by checkBattleEnd
	 * when the battle is won.
	 */
	private int totalGold = 0, totalExp = 0;

	public Fighter[] allies;

	public Monster[] enemies;

	public Animation background;

	/**
	 * initBattle overwrites this with the result of isPlayerFirst, and drawHud reads it to choose
	 * the first-turn banner.
	 */
	public boolean fastTurn = true;// fastTurn=true表示我方先攻

	private byte[] menuFlags;

	/**
	 * Indexed by menuIndex when drawHud writes the caption; entries 0 to 5 match the confirm cases
	 * of handleMenu in the same order.
	 */
	private String[] commandNames = { "普通攻击", "炼化", "逃跑", "进入商店", "使用道具",
			"法术攻击", "召唤灵兽" };

	/**
	 * Indexed by a monster's type in drawHud, so type has to stay within 0 to 4.
	 */
	char[] elementChars = { '金', '木', '土', '水', '火' };

	/**
	 * Row 0 holds skill names and row 1 holds descriptions with MP cost. handleMenu rebuilds it
	 * each time the skill list opens, and drawOptionDialog shows it in state 8.
	 */
	private String[][] skillItems;

	/**
	 * Same two-row layout as skillItems, built for the active ally's carried beasts when the
	 * ultimate is confirmed, and shown in state 7.
	 */
	private String[][] summonItems;

	private String skillTitle = "技能";

	private String itemTitle = "道具";

	private String summonTitle = "灵兽";

	private int screenWidth;

	private int screenHeight;

	private int centerX;

	private int centerY;

	/**
	 * 1 while the cursor moves over the six-command ring. 2 while it rests on the ultimate slot,
	 * which handleMenu lets the cursor enter only when the active ally's rage is full.
	 */
	private byte menuPhase;

	/**
	 * Index of the ally whose turn it is. In state 4 it moves to the chosen ally while savedTarget
	 * keeps the caster. During enemy turns it names the ally being hit.
	 */
	private byte targetIndex;

	/**
	 * On ally turns, the enemy being targeted; on enemy turns, the enemy that is acting.
	 */
	private byte enemyIndex;

	/**
	 * Previous value of state, recorded by every setState call. The cancel keys in states 4 and 5
	 * return to it, and confirming in state 4 reads it to learn whether an item (6) or a skill (8)
	 * led there.
	 */
	private byte savedState;

	/**
	 * Caster index saved before target choice. It is the unit whose MP skills consume. The item
	 * and single-ally skill paths copy it back into targetIndex at the end, so the turn passes on
	 * from the caster.
	 */
	private byte savedTarget;

	Image[] backgroundImages;

	/**
	 * Result lines shown one per screen by drawMessageBar in state 12; handleResult moves
	 * messageIndex through them.
	 */
	private String[] messages = null;

	private byte messageIndex = 0;

	/**
	 * Frame counter shared by the first-turn banner in drawHud and by result paging in
	 * handleResult; both reset it after 20 frames.
	 */
	private int frameTimer = 0;

	/**
	 * Single-target damage. Normal attacks compute a positive amount and subtract it from hp.
	 * After applySkill the value is instead added to hp and shown as it stands, so the two paths
	 * use opposite signs.
	 */
	private int lastDamage;

	/**
	 * Single-target healing written by applySkill; stepAllySkillOnAlly adds it to hp and caps the
	 * result at maxHp.
	 */
	private int healAmount;

	/**
	 * Per-index hp changes for group skills and summons, indexed like the target array. applySkill
	 * sets it to null for group skills with no numeric effect, and callers then skip damage
	 * numbers.
	 */
	private short[] pendingDamage;

	/**
	 * Set during a critical hit or a summon. While it is true, render skips the background and
	 * HUD, and with showAllies or showEnemies false only the acting units are drawn.
	 */
	private boolean actionActive = false;

	/**
	 * stepRefine reuses this to hold whether a capture worked.
	 */
	private boolean hitSuccess = false;// false表示本次攻击没有命中

	/**
	 * Once true, drawAllies draws no ally, and stepEscape stops handing the turn on.
	 */
	private boolean escaped = false;

	/**
	 * True when the chosen item (id 17) or skill (4 or 53) targets fallen allies. The ally cursor
	 * may then stop on a defeated ally, and confirming on a living one only shows a tip.
	 */
	private boolean skipDead = false;

	/**
	 * Sub-step of whichever step machine is running. Each machine resets it to 0 when its action
	 * ends, so only one action may be in progress at a time.
	 */
	private int step = 0;

	/**
	 * Last placement category returned by effectCategory while effects were drawn.
	 */
	private byte drawMode = 0;

	private final byte kindNone = 0x0;

	private final byte kindMove = 0x1;

	private final byte kindAttack = 0x2;

	private final byte kindMagic = 0x3;

	private final byte kindItem = 0x4;

	private final byte kindSummon = 0x5;

	/**
	 * Skill id chosen by the player. Skill tables are indexed as [id / 6][id % 6], so id 53 reads
	 * row 8, column 5.
	 */
	private byte selectedSkill = 0;

	/**
	 * Skill id drawn by randomEnemySkill for the acting enemy, or -1 when it has none.
	 */
	private byte enemySkill = 0;

	/**
	 * Start x of the all-enemy flying effect of skill 28, offset 30 pixels per enemy index.
	 */
	private final short FIELD_WIDTH = 240;

	private final short FIELD_HEIGHT = 160;

	/**
	 * Pixels a category-3 flying effect travels per frame.
	 */
	private short moveStep = 16;

	private boolean showingSummon = false; // 标记是否正在显示召唤效果

	/**
	 * Index of the beast chosen in state 7. It selects the animation resource, the placement of
	 * the summon effect and the effect applied in computeSummonDamage.
	 */
	private byte summonId;

	/**
	 * Zero-based slot in item bag 5, taken as the list row minus one.
	 */
	private byte itemChoice;

	/**
	 * Graphics captured on the first render. Modal dialogs started from update, such as the revive
	 * menu and the paid dialogs, use it because they are given no Graphics of their own.
	 */
	private Graphics canvasGraphics;

	/**
	 * Selected command 0 to 5 in the ring. In state 5 it also picks the frame of the cursor image
	 * beside the targeted enemy.
	 */
	private byte menuIndex = 0;

	/**
	 * Skill ids of the active ally in list order, so list row r maps to skillList[r - 1].
	 */
	private byte[] skillList;

	/**
	 * Rage added for each hit landed or taken. It doubles when purchase flag 512 is set and the
	 * total is capped at 100: rage 97 plus 5 gives 102, stored as 100.
	 */
	private byte rageGain = 5;

	/**
	 * True when any enemy is a boss; rollEscape then always fails.
	 */
	private boolean hasBoss = false;

	/**
	 * Every use reads this by fixed index, so the entries must keep their order.
	 */
	private final String[] battleMessages = { "魔法值不够", "炼化成功", "炼化失败",
			"战斗失败", "战斗胜利！", "获得经验 ", "获得金钱 ", " 等级提升到： ", "战斗失败！",
			"逃跑成功！", "逃跑失败！", "我方先攻", "敌方先攻", "封技状态无法使用", "无法对BOSS使用",
			"无法使用" };

	/**
	 * One actor per unit slot. The effect actors play skill and hit animations from effectAnim;
	 * the sprite actors show status icons from debuffAnim.
	 */
	private Actor[] allyEffects, enemyEffects, allySprites, enemySprites;

	/**
	 * The command ring icons use battleUiAnim. summonEffect is created for each summon in
	 * stepSummon and released when its animation ends.
	 */
	private Actor commandIcon, summonEffect, actionIcon;

	/**
	 * True while that slot's effect actor must be drawn and advanced. The draw methods clear it
	 * when the animation ends or when a flying effect leaves the screen.
	 */
	boolean[] allyAnimating, enemyAnimating;

	/**
	 * Damage or heal numbers per slot, drawn above the unit and dropped when finished; a new
	 * number replaces one still showing.
	 */
	FloatingText[] allyDamageNumbers, enemyDamageNumbers;

	/**
	 * Target range of the current skill, copied from Creature.skillKinds by setSkillMode: 0 one
	 * ally of the caster, 1 one foe, 2 all allies of the caster, 3 all foes. dispatchEnemySkill
	 * handles only 1 and 3.
	 */
	private byte battleMode = 0;

	private final byte MODE_ALLY = 0;

	private final byte MODE_ENEMY_ALL = 1;

	private final byte MODE_ALLY_SINGLE = 2;

	private final byte MODE_ENEMY_SINGLE = 3;

	/**
	 * While actionActive is set, false hides every enemy except the one at enemyIndex. showAllies
	 * does the same for allies against targetIndex.
	 */
	private boolean showEnemies = true;

	private boolean showAllies = true;

	/**
	 * True for the first 20 HUD frames, while the first-turn banner shows. The enemy attack
	 * machine waits for it to clear, so an enemy-first battle does not begin behind the banner.
	 */
	private boolean showIntro = true;

	/**
	 * Written by stepSummon from summonId: 0 for ids 0, 2 and 5; 1 for ids 1 and 3; 2 for ids 4,
	 * 6, 7 and 8.
	 */
	private byte summonMode = 0;

	/**
	 * Counter behind waitTicks, shared by every step machine.
	 */
	int waitCounter = 0;

	/**
	 * White-flash request. drawFlash counts flashCounter up to flashDuration and then clears all
	 * three fields.
	 */
	boolean screenFlash = false;

	short flashCounter = 0;

	short flashDuration = 0;

	/**
	 * True while the effect of skill 42 or 45 plays. It keeps GameScene.skillEffect.level at 100,
	 * which resetFullHeal otherwise sets back to 0 on each frame.
	 */
	boolean fullHeal = false;

	int pendingBonus = 0;

	/**
	 * Unit whose animation a status tick or summon 8 waits on. applyStatusDamage leaves it on the
	 * last unit it processed.
	 */
	private byte focusIndex = 0;

	/**
	 * Loop flag for the modal revive menu.
	 */
	private boolean menuRunning = false;

	/**
	 * Free revives requested so far. It is static, so the count carries across battles, and
	 * requests past the third are refused.
	 */
	public static byte freeRetries = 0;

	private final String[] yesNoOptions = { "是", "否" };

	private final String[][] reviveOptions = { { "原地复活", "花费1元复活", "花费2元复活" },
			{ "免费原地复活，只限三次，选择否将返回主菜单",
					"发送1元短信就地复活状态全满，选择否将返回主菜单",
					"发送2元短信就地复活状态全满，敌方全灭，选择否将返回主菜单" } };

	/**
	 * Row 0 holds the revive menu labels and row 1 the matching descriptions. List row 1 is the
	 * free revive and row 2 the paid one.
	 */
	private final String[][] reviveOptionsSimple = { { "原地复活", "花费2元复活" },
			{ "免费原地复活，只限三次，选择否将返回主菜单",
					"发送2元短信就地复活状态全满，敌方全灭，选择否将返回主菜单" } };

	/**
	 * Stores only the scene and the boss id; units, actors and arrays are created later by
	 * initBattle.
	 */
	public BattleScene(GameScene game, int bossId) {
		this.stage = bossId;
		this.game = game;
	}

	/**
	 * Changes only the action kind and leaves step untouched, so callers switch it only between
	 * actions.
	 */
	public void setSubState(byte sub) {
		subState = sub;
	}

	public void onPause() {
	}

	/**
	 * Drops every unit, actor and number reference so the battle data can be collected. Each enemy
	 * also gets release() called, while allies are only unreferenced because they are the Fighter
	 * objects passed in by the caller. The per-slot arrays are assumed to exist whenever allies or
	 * enemies do, which holds after initBattle.
	 */
	public void release() {
		if (allies != null) {
			for (int i = 0; i < allies.length; i++) {
				allies[i] = null;
				allyDamageNumbers[i] = null;
				allyEffects[i] = null;
				allySprites[i] = null;
			}
			allyDamageNumbers = null;
			allyAnimating = null;
			allySprites = null;
			allyEffects = null;
			allies = null;
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					enemies[i].release();
					enemies[i] = null;
					enemyDamageNumbers[i] = null;
					enemyEffects[i] = null;
					enemySprites[i] = null;
				}
			}
			enemySprites = null;
			enemyAnimating = null;
			enemyEffects = null;
			enemyDamageNumbers = null;
			enemies = null;
		}
		background = null;
		menuFlags = null;
		commandIcon = null;
		actionIcon = null;
	}

	// 初始化
	public void initBattle(Fighter[] fighters, Monster[] monsters) {
		// Setup runs in a fixed order: copy and reset both sides, decide who opens, place the
		// units, then build the per-slot actors, number arrays and icons. layoutUnits can run
		// before the actors exist because it only writes positions.
		if (fighters == null || monsters == null || fighters.length == 0 || monsters.length == 0) {
			System.out.println("init erro");
			game.battleRunning = false;
		}

		screenWidth = 240;
		screenHeight = 320;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		enemyCount = (byte) monsters.length;
		// The ally count comes from GameScene.teamSize rather than fighters.length, so fighters
		// must hold at least teamSize entries.
		allyCount = (byte) GameScene.teamSize;
		allies = new Fighter[GameScene.teamSize];
		hasBoss = false;
		// 我方信息初始化
		for (int i = 0; i < allies.length; i++) {
			allies[i] = fighters[i];
			allies[i].reset();
			allies[i].portrait = (byte) i; // Dialog.images[3 + team position]
			GameUtil.log("角色" + (i + 1) + " 普攻： " + allies[i].attack + "  魔攻： "
					+ allies[i].magicAttack + "  普防： " + allies[i].defense
					+ "  魔防： " + allies[i].magicDefense);
		}

		// 敌方信息初始化
		enemies = new Monster[monsters.length];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = monsters[i];
			enemies[i].reset();
			if (enemies[i].isBoss)
				hasBoss = true;
			GameUtil.log("敌方" + (i + 1) + " 普攻： " + enemies[i].attack + "  魔攻： "
					+ enemies[i].magicAttack + "  普防： " + enemies[i].defense
					+ "  魔防： " + enemies[i].magicDefense);
		}

		allyDamageNumbers = new FloatingText[allies.length];
		enemyDamageNumbers = new FloatingText[enemies.length];

		menuPhase = 0x01;
		enemyIndex = 0x00;
		targetIndex = 0x00;
		GameUtil.log("m_isFast= " + fastTurn);

		// Assigns and tests in one step. If allies open, the menu starts with ally 0 highlighted.
		// Otherwise state 11 with subState 7 lets the enemies choose their actions first, and both
		// sides are set to stand idle.
		if (fastTurn = isPlayerFirst()) {
			state = 0x01;
			resetAllyTargets();
		} else {
			state = 11; // 敌人行动
			setAllAllyState(0, true);
			subState = 7;
			setAllEnemyState(0, true);
		}
		onReady();
		layoutUnits();

		allyEffects = new Actor[allies.length];
		enemyEffects = new Actor[enemies.length];
		allyAnimating = new boolean[allies.length];
		enemyAnimating = new boolean[enemies.length];
		allySprites = new Actor[allies.length];
		enemySprites = new Actor[enemies.length];

		// The background field holds the shared effect animation, and every effect actor is built
		// on it.
		background = game.effectAnim;
		if (allyEffects != null)
			for (int i = 0; i < allyEffects.length; i++) {
				allyEffects[i] = new Actor(background);
				allyAnimating[i] = false;
			}
		if (enemyEffects != null)
			for (int i = 0; i < enemyEffects.length; i++) {
				enemyEffects[i] = new Actor(background);
				enemyAnimating[i] = false;
			}
		if (allySprites != null)
			for (int i = 0; i < allySprites.length; i++) {
				allySprites[i] = new Actor(game.debuffAnim);
			}
		if (enemySprites != null)
			for (int i = 0; i < enemySprites.length; i++)
				enemySprites[i] = new Actor(game.debuffAnim);

		menuFlags = new byte[commandNames.length];
		resetMenu();
		backgroundImages = game.backgroundImages;
		commandIcon = new Actor(game.battleUiAnim);
		actionIcon = new Actor(game.battleUiAnim);
	}

	protected void resetMenu() {
		menuPhase = 0x01;
		menuIndex = 0x00;
	}

	void onReady() {

	}

	/**
	 * Per-frame entry point. It clears to black, drops the skill-effect level unless fullHeal is
	 * set, advances the logic, and then draws. Exceptions from update, the HUD and the state
	 * dialogs are printed and swallowed, so one failing frame does not stop the loop.
	 */
	public void render(Graphics g) {
		if (canvasGraphics == null)
			this.canvasGraphics = g;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		resetFullHeal(g);
		try {
			// Logic runs before drawing, so a state change made by this frame's input is already
			// visible in this frame.
			update();
		} catch (Exception e) {
			System.out.println("update erro!!!!");
			e.printStackTrace();
		}
		g.setFont(font);

		// 绘制背景
		if (!actionActive)
			drawBackground(g);

		// 敌方行动时先画我方再画敌方
		if (state == 11) {
			drawAllies(g);
			drawEnemies(g);
		} else {
			drawEnemies(g);
			drawAllies(g);
		}

		// 绘制UI
		if (!actionActive)
			try {
				drawHud(g);
			} catch (Exception e) {
				System.out.println("drawBattleUI err");
				e.printStackTrace();
			}

		try {
			drawState(g);
		} catch (Exception e) {
			System.out.println("drawStateBattle err!!!!");
			e.printStackTrace();
		}

		// 绘制召唤效果（如果正在显示）
		drawSummonEffect(g);
		Dialog.getInstance();
		Dialog.drawPopup(g, Dialog.message);
		// The flash is drawn last so that it covers everything else.
		drawFlash(g);
	}

	void update() {
		// A new key press first hides a visible tip; the same press is still handled by the phase
		// below. Phases with no case here, such as 2 or 13, do nothing.
		if (GameScreen.isAnyKeyJustPressed())
			if (Dialog.tipVisible) {
				Dialog.tipVisible = false;
			}
		switch (state) {
		case 1:
			handleMenu();
			break;
		case 4:
			handleAllyTurn();
			break;
		case 5:
			handleEnemyTurn();
			break;
		case 6:
			handleItemSelect();
			break;
		case 7:
			handleSpecialSelect();
			break;
		case 8:
			handleSkillTarget();
			break;
		case 9:
			handleWait();
			break;
		case 10:
			dispatchAllyAction();
			break;
		case 11:
			dispatchEnemyTurn();
			break;
		case 12:
			handleResult();
			break;
		case 14:
			handleEnemyPoison();
			break;
		case 15:
			handleAllyPoison();
			break;
		default:
			break;
		}
	}

	// 按当前状态绘制菜单与对话框
	void drawState(Graphics g) {
		// Draws the dialog for phases that have one; the other phases draw nothing here.
		switch (state) {
		case 1:
			drawActionIcons(g);
			break;
		case 6: // 道具子菜单
			drawItemDialog(g, itemTitle);
			break;
		case 7: // 召唤灵兽子菜单
			drawOptionDialog(g, summonItems, summonTitle);
			break;
		case 8: // 技能子菜单
			drawOptionDialog(g, skillItems, skillTitle);
			break;
		case 9: // 商店
			// The shop runs from the draw pass with the frame's Graphics. The phase returns to the
			// menu right after it, and the list cursor is not reset.
			Dialog.getInstance().runShop(g, 0, this);
			setState((byte) 1, false);
			break;
		case 12: // 战斗结束
			drawMessage(g);
			break;
		default:
			break;
		}
	}

	// 绘制背景
	protected void drawBackground(Graphics g) {
		// Only the first background image is drawn, centred 24 pixels above the screen centre.
		if (backgroundImages[0] != null)
			g.drawImage(backgroundImages[0], centerX, centerY - 24,
					Graphics.VCENTER | Graphics.HCENTER);
	}

	// 比较双方平均幸运值决定先手
	boolean isPlayerFirst() {
		// Compares integer average luck, and only a strictly higher ally average wins. Allies with
		// luck 10, 12 and 14 average 12; against an enemy average of 12, the enemies move first.
		if (allies == null || enemies == null) {
			GameUtil.log("判断谁先出手出错啦！");
			return false;
		}
		int allyAverageLuck = 0, enemyAverageLuck = 0;
		int i = 0;
		for (i = 0; i < allies.length; i++)
			allyAverageLuck += allies[i].luck;
		allyAverageLuck /= allies.length;
		for (i = 0; i < enemies.length; i++)
			enemyAverageLuck += enemies[i].luck;
		enemyAverageLuck /= enemies.length;
		GameUtil.log("gpAverageLuck= " + allyAverageLuck + "  gmAverageLuck= "
				+ enemyAverageLuck);
		return allyAverageLuck > enemyAverageLuck;
	}

	void drawAllies(Graphics g) {
		// After an escape no ally is drawn. During a critical or summon with showAllies false,
		// only the active ally stays. The arrow over the active ally bobs between 0 and 5 pixels
		// every 200 ms in the menu and ally-target phases, anchored at its bottom centre (33 is
		// HCENTER|BOTTOM).
		for (int i = 0; i < allies.length; i++) {
			if (actionActive && targetIndex != i && !showAllies)
				continue;
			if (escaped)
				continue;
			if (targetIndex == i) {
				allies[i].draw(g, allies[i].x, allies[i].y);
				// 当前角色头顶的指示箭头
				if ((state == 1) || (state == 4)) {
					g.drawRegion(Dialog.images[12], 0, 0,
							Dialog.images[12].getWidth(),
							Dialog.images[12].getHeight(), 6,
							allies[targetIndex].x,
							(int) (allies[targetIndex].y - 60 + System
									.currentTimeMillis() / 200 % 2 * 5), 33);
				}
			} else {
				allies[i].draw(g, allies[i].x, allies[i].y);
			}
			drawAllyUnit(g, i);
		}
		drawAllyEffects(g);
	}

	void drawEnemies(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			// Defeated enemies (status 256) are not drawn, but drawEnemyEffects still runs for
			// their slots so death effects and numbers finish.
			if (enemies[i].status == 256)
				continue;
			if (actionActive && enemyIndex != i && !showEnemies)
				continue;
			if (enemyIndex == i) {
				enemies[i].draw(g, enemies[i].x, enemies[i].y);
				// In the enemy target phase, a cursor frame chosen by menuIndex is drawn beside
				// the target.
				if (state == 5)
					Dialog.drawClippedImage(g, backgroundImages[2], enemies[enemyIndex].x + 30,
							enemies[enemyIndex].y - 40, 20, 20, menuIndex);

			} else {
				enemies[i].draw(g, enemies[i].x, enemies[i].y);
			}
			drawEnemyUnit(g, i);
		}
		drawEnemyEffects(g);
	}

	// 选择我方目标
	protected void handleAllyTurn() {
		// Keys 1 and 16 step the cursor back and forth with wrap-around, skipping fallen allies
		// unless skipDead allows them. With three allies and ally 2 fallen, key 16 from ally 1
		// reaches 2, sees it has fallen, and wraps to 0.
		if (GameScreen.isKeyJustPressed(1)) {
			targetIndex--;
			if (targetIndex < 0)
				targetIndex = (byte) (allies.length - 1);
			while (allies[targetIndex].status == 256 && !skipDead) {
				targetIndex--;
				if (targetIndex < 0)
					targetIndex = (byte) (allies.length - 1);
			}
			resetAllyTargets();
		} else if (GameScreen.isKeyJustPressed(16)) {
			targetIndex++;
			if (targetIndex > allies.length - 1)
				targetIndex = 0;
			while (allies[targetIndex].status == 256 && !skipDead) {
				targetIndex++;
				if (targetIndex > allies.length - 1)
					targetIndex = 0;
			}
			resetAllyTargets();
		} else if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
			// On confirm with skipDead set, only a fallen ally is accepted. Otherwise savedState
			// tells which list led here, 6 for an item or 8 for a skill, and the matching action
			// starts in state 10.
			if (skipDead && allies[targetIndex].status != 256) {
				Dialog.tipVisible = true;
				Dialog.message = battleMessages[15];
			} else {
				switch (savedState) {
				case 6:
					setSubState((byte) 0x4);
					setState((byte) 0xa, true);
					break;

				case 8:
					setSubState((byte) 5);
					setState((byte) 0xa, true);
					break;
				default:
					break;
				}
			}
		} else if ((GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen
				.isKeyJustPressed(2))) {
			// Cancel gives the cursor back to the caster and returns to the list it came from.
			targetIndex = savedTarget;
			resetAllyTargets();
			setState(savedState, true);
		}
	}

	// 选择敌方目标
	protected void handleEnemyTurn() {
		// Same cursor rules as the ally picker, except that defeated enemies are always skipped.
		// Confirm starts the action chosen earlier, since the menu or setSkillMode already set
		// subState, and does not reset the list cursor. Cancel returns to savedState.
		if (GameScreen.isKeyJustPressed(1)) {
			enemyIndex--;
			if (enemyIndex < 0)
				enemyIndex = (byte) (enemies.length - 1);
			while (enemies[enemyIndex].status == 256) {
				enemyIndex--;
				if (enemyIndex < 0)
					enemyIndex = (byte) (enemies.length - 1);
			}
		} else if (GameScreen.isKeyJustPressed(16)) {
			enemyIndex++;
			if (enemyIndex > enemies.length - 1)
				enemyIndex = 0;
			while (enemies[enemyIndex].status == 256) {
				enemyIndex++;
				if (enemyIndex > enemies.length - 1)
					enemyIndex = 0;
			}
		} else if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
			setState((byte) 10, false);
		} else if ((GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128) || GameScreen
				.isKeyJustPressed(2))) {
			setState(savedState, true);
		}
	}

	/**
	 * Each call stores the old phase in savedState, so only the most recent previous phase is
	 * remembered: going from the menu to the skill list to the ally picker leaves savedState at 8.
	 * The reset flag puts the shared list cursor back to row 1, page 0.
	 */
	void setState(byte state, boolean reset) {
		savedState = this.state;
		this.state = state;
		Dialog.cursorX = 0;
		if (reset) {
			Dialog.selectedRow = 1;
			Dialog.pageIndex = 0;
			Dialog.secondPageIndex = 0;
		}
	}

	// 道具选择
	void handleItemSelect() {
		// Runs when the second list reports a choice or soft key 2 is pressed. Nothing happens
		// when bag 5 is empty.
		if (Dialog.navigateSecondList()
				|| GameCanvasBase.isSoftKey2JustPressed()) {
			if (Fighter.itemSlotCounts[5] > 0) {
				savedTarget = targetIndex;
				itemChoice = (byte) (Dialog.selectedRow - 1);

				if (Fighter.itemSlots[5][itemChoice][0] == 17) {
					skipDead = true;
				} else {
					skipDead = false;
				}

				// levelReq 0 or 1 marks a single-target item, which goes through the ally picker.
				// Values 2 or 3 make applyItem act on every ally, so the action starts at once
				// with the current ally as target.
				if (ItemData.items[Fighter.itemSlots[5][itemChoice][0]].levelReq == 0
						|| ItemData.items[Fighter.itemSlots[5][itemChoice][0]].levelReq == 1) {
					setState((byte) 4, false);
				} else {
					setSubState((byte) 0x4);
					setState((byte) 0xa, true);
				}
			}
		} else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128)
				|| GameScreen.isKeyJustPressed(2)) {
			setState((byte) 1, false);
		}
	}

	/**
	 * Returns to the menu on a cancel key, but only when the list took no input this frame and
	 * soft key 2 was not pressed.
	 */
	void handleWait() {
		if (!Dialog.navigateList() && !GameCanvasBase.isSoftKey2JustPressed()
				&& (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128)
						|| GameScreen.isKeyJustPressed(2))) {
			setState((byte) 1, false);
		}
	}

	// 技能选择
	void handleSkillTarget() {
		// Confirm takes the skill for the list row. subState is set to 5 before the MP check, so
		// when MP is short the list stays open with a tip. The cost is Creature.timingTable for
		// the skill: skill 13 costs timingTable[2][1].
		if (Dialog.navigateList()
				|| GameCanvasBase.isSoftKey2JustPressed()) {
			setSubState((byte) 5);
			selectedSkill = skillList[Dialog.selectedRow - 1];
			if (selectedSkill == 4
					|| selectedSkill == 53) {
				skipDead = true;
			} else {
				skipDead = false;
			}
			savedTarget = targetIndex;
			if (allies[targetIndex].mp >= Creature.timingTable[selectedSkill
					/ 6][selectedSkill % 6]) {
				setSkillMode(selectedSkill, (byte) 1);
			} else {
				Dialog.message = battleMessages[0];
				// 魔法值不够
				Dialog.tipVisible = true;
			}
			// Preset to the first living enemy, so all-enemy skills, which skip the enemy picker,
			// still have a valid index to wait on.
			if ((enemyIndex = pickFirstEnemy()) == -1)
				System.out.println("m_indexCurrentM=getFistEnableEnemy()) == -1");

		} else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128)
				|| GameScreen.isKeyJustPressed(2)) {
			setState((byte) 1, false);
		}
	}

	// 按技能的作用范围切换状态，kind=1为我方选择，kind=2为敌方释放
	void setSkillMode(byte skillId, byte kind) {
		// For kind 2 only subState changes, since the enemy is already in state 11. Ranges 0 and 2
		// fall back to subState 0, an ordinary attack, because dispatchEnemySkill has no case for
		// them. For kind 1, ranges 2 and 3 skip target choice and start at once.
		switch (Creature.skillKinds[skillId / 6][skillId % 6]) {
		case 0:
			battleMode = 0;
			if (kind == 1)
				setState((byte) 0x4, false);
			else if (kind == 2)
				setSubState((byte) 0);
			break;

		case 1:
			battleMode = 1;
			if (kind == 1)
				setState((byte) 0x5, false);
			else
				setSubState((byte) 0x5);
			break;

		case 2:
			battleMode = 2;
			if (kind == 1)
				setState((byte) 0xa, true);
			else if (kind == 2)
				setSubState((byte) 0);
			break;

		case 3:
			battleMode = 3;
			if (kind == 1)
				setState((byte) 0xa, true);
			else
				setSubState((byte) 5);
			break;
		default:
			break;
		}
	}

	// 灵兽选择
	void handleSpecialSelect() {
		// A chosen beast needs no target choice; the summon starts straight away in state 10.
		if (Dialog.navigateList()
				|| GameCanvasBase.isSoftKey2JustPressed()) {
			setSubState((byte) 6);

			summonId = allies[targetIndex].carriedIds[Dialog.selectedRow - 1]; // 获取选中的灵兽

			setState((byte) 0xa, true);

		} else if (GameCanvasBase.isSoftKey1JustPressed() || GameScreen.isKeyJustPressed(128)
				|| GameScreen.isKeyJustPressed(2)) {
			setState((byte) 1, false);
		}
	}

	protected void drawOptionDialog(Graphics g, String[][] items, String title) {
		int dialogWidth = 160;
		int dialogHeight = 25;
		// Fixed layout: a 25-pixel title bar at y 63, then a 114-pixel list frame holding an
		// 88-pixel list inset by 12 pixels, then a 50-pixel description box 13 pixels lower. With
		// width 160 on a 240-pixel screen, xPos is 40.
		int xPos = (screenWidth - dialogWidth) >> 1;
		int yPos = 63;

		// 绘制对话框标题
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, dialogHeight, 15, 15,
				Dialog.backgroundColors, true, true);
		if (title != null)
			Dialog.drawOutlinedString(g, title, centerX, yPos
					+ (dialogHeight / 2 - fontHeight / 2),
					Dialog.colorText, Dialog.outlineColor,
					(Graphics.TOP | Graphics.HCENTER));

		// 绘制选项列表
		yPos += dialogHeight - 1;
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, 114, 0, 0, Dialog.backgroundColors,
				true, false);
		yPos += 12;
		int listHeight = 88;

		Dialog.drawRoundFrame(g, xPos + 8, yPos, dialogWidth - 16, listHeight, 10, 10,
				Dialog.barColors);
		if (items[0] != null)
			Dialog.drawList(g, items[0], xPos + 8, yPos, dialogWidth - 16, listHeight,
					Dialog.selectedRow);
		Dialog.updateScrollFlags();
		Dialog.drawBlinkMarkers(g, xPos + (dialogWidth >> 1), yPos, listHeight,
				Dialog.canScrollUp, Dialog.canScrollDown);

		// 绘制选项描述
		yPos += listHeight + 13;
		listHeight = 50;
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, listHeight, 0, 0,
				Dialog.frameColors, false, true);
		// Row 1 of items supplies the description for the selected row, so selectedRow must stay
		// between 1 and the length of items[1].
		Dialog.drawScrollingText(g, items[1][Dialog.selectedRow - 1], xPos + 5, yPos + 5,
				dialogWidth - 10, listHeight - 10, Dialog.colorText,
				font);

		// Requests a garbage collection on every frame this dialog is drawn.
		System.gc();
	}

	// 道具对话框
	protected void drawItemDialog(Graphics g, String title) {
		// Rebuilds the name, count and description arrays from bag 5 on every frame, so the list
		// always matches the current bag.
		String[] itemNames = new String[Fighter.itemSlotCounts[5]];
		short[] itemCounts = new short[Fighter.itemSlotCounts[5]];
		String[] itemDescs = new String[Fighter.itemSlotCounts[5]];
		for (int i = 0; i < Fighter.itemSlotCounts[5]; i++) {
			itemNames[i] = ItemData.items[Fighter.itemSlots[5][i][0]].name;
			itemCounts[i] = Fighter.itemSlots[5][i][1];
			itemDescs[i] = ItemData.items[Fighter.itemSlots[5][i][0]].description;
		}

		int dialogWidth = 160;
		int dialogHeight = 25;
		int xPos = (screenWidth - dialogWidth) >> 1;
		int yPos = 63;

		// 绘制对话框标题
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, dialogHeight, 15, 15,
				Dialog.backgroundColors, true, true);
		if (title != null)
			Dialog.drawOutlinedString(g, title, centerX, yPos
					+ (dialogHeight / 2 - fontHeight / 2),
					Dialog.colorText, Dialog.outlineColor,
					(Graphics.TOP | Graphics.HCENTER));

		// 绘制道具列表
		yPos += dialogHeight - 1;
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, 114, 0, 0, Dialog.backgroundColors,
				true, false);
		yPos += 12;
		int listHeight = 88;
		Dialog.drawRoundFrame(g, xPos + 8, yPos, dialogWidth - 16, listHeight, 10, 10,
				Dialog.barColors);
		// An empty bag shows a placeholder text and skips the description, which would otherwise
		// read row 0 of an empty array.
		if (itemNames.length != 0 && itemCounts.length != 0)
			Dialog.drawNumberedList(g, itemNames, itemCounts, xPos + 8, yPos,
					dialogWidth - 16, listHeight, Dialog.selectedRow);
		else {// 道具栏为空时显示下面的字样
			g.setColor(Dialog.colorText);
			g.drawString("道具栏为空", xPos + (dialogWidth / 2), yPos + 35,
					Graphics.TOP | Graphics.HCENTER);
		}

		Dialog.updateSecondScrollFlags();
		Dialog.drawBlinkMarkers(g, xPos + (dialogWidth >> 1), yPos, listHeight,
				Dialog.canScrollUp, Dialog.canScrollDown);
		// 绘制道具描述
		yPos += listHeight + 13;
		listHeight = 50;
		Dialog.drawRoundFrameWithMarks(g, xPos, yPos, dialogWidth, listHeight, 0, 0,
				Dialog.frameColors, false, true);
		if (itemDescs.length != 0)
			Dialog.drawScrollingText(g, itemDescs[Dialog.selectedRow - 1], xPos + 5, yPos + 5,
					dialogWidth - 10, listHeight - 10, Dialog.colorText,
					font);

		System.gc();
	}

	// 主菜单操作
	protected void handleMenu() {
		// In phase 1, each command index reacts to keys 1, 4, 16 and 64 by moving to a fixed
		// neighbour, so the commands behave as a ring around a centre slot. A move into the centre
		// goes to phase 2 only when rage is full, and otherwise jumps to a set command: from index
		// 0, key 16 reaches phase 2 at rage 100 and index 1 below that.
		if (menuPhase == 0x1) {
			switch (menuIndex) {
			case 0:
				if (GameScreen.isKeyJustPressed(1)) {
					break;
				}
				if (GameScreen.isKeyJustPressed(4)) {
					menuIndex = 5;
					break;
				}
				if (GameScreen.isKeyJustPressed(64)) {
					menuIndex = 1;
					break;
				}
				if (GameScreen.isKeyJustPressed(16)) {
					// 怒气满时才能切换到大招
					if (!isGaugeFull()) {
						menuIndex = 1;
						break;
					}
					menuPhase = 0x2;
				}
				break;
			case 1:
				if (GameScreen.isKeyJustPressed(1)) {
					menuIndex = 0;
					break;
				}
				if (GameScreen.isKeyJustPressed(4)) {
					if (!isGaugeFull()) {
						menuIndex = 4;
						break;
					}
					menuPhase = 0x2;
					break;
				}
				if (GameScreen.isKeyJustPressed(64) || !GameScreen.isKeyJustPressed(16)) {
					break;
				}
				menuIndex = 2;
				break;
			case 2:
				if (GameScreen.isKeyJustPressed(4)) {
					menuIndex = 3;
					break;
				}
				if (GameScreen.isKeyJustPressed(1)) {
					if (!isGaugeFull()) {
						menuIndex = 1;
						break;
					}
					menuPhase = 0x2;
					break;
				}
				if (GameScreen.isKeyJustPressed(16) || !GameScreen.isKeyJustPressed(64)) {
					break;
				}
				menuIndex = 1;
				break;
			case 3:
				if (GameScreen.isKeyJustPressed(4)) {
					menuIndex = 4;
					break;
				}
				if (GameScreen.isKeyJustPressed(1)) {
					if (!isGaugeFull()) {
						menuIndex = 4;
						break;
					}
					menuPhase = 0x2;
					break;
				}
				if (GameScreen.isKeyJustPressed(16) || !GameScreen.isKeyJustPressed(64)) {
					break;
				}
				menuIndex = 2;
				break;
			case 4:
				if (GameScreen.isKeyJustPressed(4)) {
					break;
				}
				if (GameScreen.isKeyJustPressed(1)) {
					menuIndex = 5;
					break;
				}
				if (GameScreen.isKeyJustPressed(16)) {
					menuIndex = 3;
					break;
				}
				if (GameScreen.isKeyJustPressed(64)) {
					if (!isGaugeFull()) {
						menuIndex = 1;
						break;
					}
					menuPhase = 0x2;
				}
				break;
			case 5:
				if (GameScreen.isKeyJustPressed(4)) {
					menuIndex = 4;
					break;
				}
				if (GameScreen.isKeyJustPressed(1)) {
					break;
				}
				if (GameScreen.isKeyJustPressed(16)) {
					if (!isGaugeFull()) {
						menuIndex = 4;
						break;
					}
					menuPhase = 0x2;
					break;
				}
				if (GameScreen.isKeyJustPressed(64)) {
					menuIndex = 0;
				}
				break;
			default:
				break;
			}
			// Confirm acts on the highlighted command.
			if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
				switch (menuIndex) {
				case 0: // 普通攻击
					// Attack and refine start only when a living enemy exists, and the enemy
					// picker starts on the first one.
					if ((enemyIndex = pickFirstEnemy()) != -1) {
						setSubState((byte) 0);
						setState((byte) 5, true);
					}
					break;
				case 1: // 炼化
					if ((enemyIndex = pickFirstEnemy()) != -1) {
						setState((byte) 5, true);
						setSubState((byte) 1);
					}
					break;
				case 2: // 逃跑
					// Escape needs no target and starts at once.
					setState((byte) 0xa, true);
					setSubState((byte) 2);
					break;
				case 3: // 进入商店
					setState((byte) 9, true);
					Dialog.selectedRow = 1;
					break;
				case 4: // 使用道具
					setState((byte) 6, true);
					Dialog.selectedRow = 1;
					Dialog.secondPageIndex = 0;
					break;
				case 5: // 法术攻击
					// Status 128 forbids skills and shows battleMessages[13]; the ultimate path
					// below makes the same check.
					if (allies[targetIndex].status == 128) {
						Dialog.tipVisible = true;
						Dialog.message = battleMessages[13];
						break;
					}
					skillItems = null;
					// Skills come from the team member at the same index. A null list means no
					// beast is equipped. Each description gets the MP cost from timingTable
					// appended.
					skillList = GameScene.teamMembers[targetIndex].collectSkills();
					if (skillList != null) {
						skillItems = new String[2][skillList.length];
						for (int i = 0; i < skillList.length; i++) {
							skillItems[0][i] = Summon.skillTable[skillList[i] / 6][skillList[i] % 6][0];
							skillItems[1][i] = Summon.skillTable[skillList[i] / 6][skillList[i] % 6][1]
									+ " MP消耗："
									+ Creature.timingTable[skillList[i] / 6][skillList[i] % 6];
						}
						setState((byte) 8, true);
						break;
					}
					Dialog.tipVisible = true;
					Dialog.message = "未装备灵兽";
					break;
				default:
					break;
				}
			}
		} else if (menuPhase == 0x2) {
			// In phase 2, any direction key leaves the ultimate slot for a fixed command.
			if (GameScreen.isKeyJustPressed(16)) {
				menuPhase = 0x01;
				menuIndex = 3;
			} else if (GameScreen.isKeyJustPressed(1)) {
				menuPhase = 0x01;
				menuIndex = 0;
			} else if (GameScreen.isKeyJustPressed(64)) {
				menuPhase = 0x01;
				menuIndex = 1;
			} else if (GameScreen.isKeyJustPressed(4)) {
				menuPhase = 0x01;
				menuIndex = 4;
			} else if (GameScreen.isKeyJustPressed(256) || GameCanvasBase.isSoftKey2JustPressed()) {
				if (allies[targetIndex].status == 128) {
					Dialog.tipVisible = true;
					Dialog.message = battleMessages[13];
					return;
				}
				if (isGaugeFull()) {
					GameUtil.log("释放大招！");
					summonItems = null;
					// One row per carried beast, showing its name, level, equipper and special
					// effect. If the ally carries none, a tip shows instead.
					if (allies[targetIndex].carriedCount > 0) {
						summonItems = new String[2][allies[targetIndex].carriedCount];
						for (int i = 0; i < allies[targetIndex].carriedCount; i++) {
							// 灵兽名字
							summonItems[0][i] = Summon.beastNames[0][allies[targetIndex].carriedIds[i]];
							summonItems[1][i] = "等级： "
									+ Summon.party[allies[targetIndex].carriedIds[i]].level
									+ "当前装备者： " + allies[targetIndex].name
									+ "   特殊效果："
									+ Summon.beastNames[1][allies[targetIndex].carriedIds[i]];
						}

						setState((byte) 7, true);
						Dialog.selectedRow = 1;
					} else {
						Dialog.tipVisible = true;
						Dialog.message = "未装备灵兽";
					}
				} else {
					GameUtil.log("没怒气，哪来大招？");
				}
			}
		}

		// 付费：我方全员满状态复活，敌方全灭
		if (GameCanvasBase.isSoftKey1JustPressed()
				&& Dialog.sendSmsDialog(this.canvasGraphics,
						promptTexts[0][0], itemTable[0][0][0],
						itemTable[0][0][1],
						itemTable[0][0][2])) {
			// Runs whenever soft key 1 is pressed during the menu and Dialog.sendSmsDialog returns
			// true. Every ally is revived with full HP, MP and rage. Each living enemy is marked
			// defeated with its experience and gold counted. checkBattleEnd then finds enemyCount
			// at 0 and builds the victory.
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status == 256)
					allies[i].setStatus(1, 32767);
				allies[i].hp = allies[i].maxHp;
				allies[i].mp = allies[i].maxMp;
				allies[i].rage = 100;
			}
			setState((byte) 1, true);
			targetIndex = 0;
			allyCount = (byte) allies.length;
			resetAllyTargets();
			resetMenu();

			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].status != 256) {
					enemies[i].setStatus(256, 32767);
					enemyCount--;
					totalExp += calcExp(enemies[i]);
					totalGold += calcGold(enemies[i]);

					if (enemies[i].isBoss) {
						enemyEffects[i].setAction(57, false);
					} else {
						enemyEffects[i].setAction(56, false);
					}
					enemyAnimating[i] = true;
				}
			}

			checkBattleEnd();
		}
	}

	/**
	 * In phase 1 the ring frame follows menuIndex, with action 7 drawn over it when rage is full.
	 * Phase 2 uses frames 9 and 8. Without full rage, frame 6 is drawn on top. Both icons advance
	 * one frame per call, so their speed follows the frame rate.
	 */
	protected void drawActionIcons(Graphics g) {
		if (menuPhase == 0x1) {
			commandIcon.posX = centerX;
			commandIcon.posY = centerY + 8;

			commandIcon.setAction(menuIndex, false);
			commandIcon.draw(g, 0, 0);

			if (isGaugeFull()) {
				actionIcon.posX = centerX;
				actionIcon.posY = centerY + 8;
				actionIcon.setAction(0x7, false);
				actionIcon.draw(g, 0, 0);
			}
		} else if (menuPhase == 0x2) {
			commandIcon.posX = centerX;
			commandIcon.posY = centerY + 8;
			commandIcon.setAction(0x9, false);
			commandIcon.draw(g, 0, 0);

			actionIcon.posX = centerX;
			actionIcon.posY = centerY + 8;
			actionIcon.setAction(0x8, false);
			actionIcon.draw(g, 0, 0);
		}

		if (!isGaugeFull()) {
			actionIcon.posX = centerX;
			actionIcon.posY = centerY + 8;
			actionIcon.setAction(0x6, false);
			actionIcon.draw(g, 0, 0);
		}

		actionIcon.advanceFrame();
		commandIcon.advanceFrame();
	}

	/**
	 * Top bar: the active ally's name and buff icons at the right; the enemy's name, element and
	 * buffs at the left while an enemy is targeted or acting; and a centred caption. Bottom panel:
	 * one 72-pixel slot per ally with portrait and HP, MP and rage bars, placed at x 15, 87 and
	 * 159.
	 */
	protected void drawHud(Graphics g) {
		int buffTop = 0;
		int iconIndex;

		// 绘制顶部信息栏
		Dialog.drawRoundFrameWithMarks(g, 0, 0, screenWidth, 45, 15, 15,
				Dialog.bannerColors, true, true);

		if (targetIndex < allies.length && targetIndex >= 0) {
			Dialog.drawOutlinedString(g, allies[targetIndex].name, screenWidth - 10, 12,
					Dialog.nameColor, Dialog.outlineColor,
					Graphics.RIGHT | Graphics.TOP);

			// 绘制buff
			if (allies[targetIndex].buffCount > 0) {
				for (int i = 0; i < allies[targetIndex].buffCount; i++) {
					iconIndex = Creature.buffIconIndex(allies[targetIndex].buffs[i][0]);
					// Buff icons run leftward from the right edge: icon i sits at screenWidth - (5
					// + (i + 1) * icon width). The frame drawn is the icon index minus one.
					Dialog.drawClippedImage(g, backgroundImages[1], screenWidth
							- (5 + (i + 1) * backgroundImages[1].getWidth()), buffTop + 45,
							19, 13, iconIndex - 1);
				}
			}
		}

		// The banner lasts 20 calls, after which the regular captions take over.
		if (showIntro) {
			frameTimer++;
			if (frameTimer >= 20) {
				frameTimer = 0;
				showIntro = false;
			}
			if (fastTurn)
				Dialog.drawOutlinedString(g, battleMessages[11], centerX, 15,
						Dialog.colorText, Dialog.outlineColor,
						(Graphics.TOP | Graphics.HCENTER));
			else {
				if (enemyIndex < enemies.length && enemyIndex >= 0) {
					Dialog.drawOutlinedString(g, enemies[enemyIndex].name, 10, 12,
							Dialog.colorText, Dialog.outlineColor, 0);
					g.setColor(Dialog.colorText);

					g.drawChar(elementChars[enemies[enemyIndex].type],
							font.stringWidth(enemies[enemyIndex].name) + 15,
							12, 0);
				}

				Dialog.drawOutlinedString(g, battleMessages[12], centerX, 15,
						Dialog.colorText, Dialog.outlineColor,
						(Graphics.TOP | Graphics.HCENTER));
			}
		} else {

			// 战斗状态
			if (state != 5 && state != 11 && state != 12)
				if (state == 10 && subState == 5) {
					// While an ally skill resolves, the caption is the skill name; otherwise it is
					// the highlighted command.
					Dialog.drawOutlinedString(g, Summon.skillTable[selectedSkill
							/ 6][selectedSkill % 6][0], centerX, 15,
							Dialog.colorText, Dialog.outlineColor,
							(Graphics.TOP | Graphics.HCENTER));
				} else
					Dialog.drawOutlinedString(g, commandNames[menuIndex], centerX, 15,
							Dialog.colorText, Dialog.outlineColor,
							(Graphics.TOP | Graphics.HCENTER));
			else if ((state == 5 || (state == 11 && state != 12))
					&& enemyIndex < enemies.length && enemyIndex >= 0) {

				// Shown while an enemy is being picked or is taking its turn. The caption is the
				// enemy's skill during state 11, or the player's skill during enemy picking with
				// subState 5.
				Dialog.drawOutlinedString(g, enemies[enemyIndex].name, 10, 12,
						Dialog.colorText, Dialog.outlineColor, 0);
				if (subState == 5 && state == 11) {
					Dialog.drawOutlinedString(g, Summon.skillTable[enemySkill
							/ 6][enemySkill % 6][0], centerX, 15,
							Dialog.colorText, Dialog.outlineColor,
							(Graphics.TOP | Graphics.HCENTER));

				} else if (state == 5 && subState == 5) {
					Dialog.drawOutlinedString(g, Summon.skillTable[selectedSkill
							/ 6][selectedSkill % 6][0], centerX, 15,
							Dialog.colorText, Dialog.outlineColor,
							(Graphics.TOP | Graphics.HCENTER));
				}
				g.setColor(Dialog.colorText);
				g.drawChar(elementChars[enemies[enemyIndex].type],
						font.stringWidth(enemies[enemyIndex].name) + 15, 12, 0);

				// 绘制buff
				if (enemies[enemyIndex].buffCount > 0) {
					for (int i = 0; i < enemies[enemyIndex].buffCount; i++) {
						iconIndex = Creature.buffIconIndex(enemies[enemyIndex].buffs[i][0]);
						Dialog.drawClippedImage(g, backgroundImages[1], 5 + i
								* backgroundImages[1].getWidth(), buffTop + 45, 19, 13,
								iconIndex - 1);
					}
				}
			}
		}
		// 绘制底部UI面板
		int bottomHeight = 80;

		Dialog.drawRoundFrameWithMarks(g, 0, screenHeight - bottomHeight, screenWidth, bottomHeight, 15, 15,
				Dialog.backgroundColors, true, true);

		// 闪烁的“必杀”提示
		if (System.currentTimeMillis() / 500 % 2 == 0) {
			// The label blinks, shown for 500 ms and hidden for the next 500 ms.
			Dialog.drawRoundFrameWithMarks(g, screenWidth - 46, screenHeight - (bottomHeight + 28), 43, 28,
					10, 10, Dialog.backgroundColors, true, true);
			Dialog.drawOutlinedString(g, "必杀", screenWidth - 25, screenHeight
					- (bottomHeight + 14 + fontHeight / 2), Dialog.redColor, Dialog.colorHighlight,
					(Graphics.TOP | Graphics.HCENTER));
		}

		// 绘制头像、血条、魔法条与怒气条
		int slotX = 15;
		int slotY = screenHeight - 73;
		int slotWidth = 62;
		int slotHeight = 23;

		for (int i = 0; i < allies.length; i++) {
			Dialog.drawRoundFrame(g, slotX, slotY, slotWidth, slotHeight, 10, 10, Dialog.barColors);
			Dialog.drawRoundFrame(g, slotX, slotY + 26, slotWidth, slotHeight + 17, 10, 10, Dialog.barColors);
			if (allies[i] != null) {
				g.drawImage(Dialog.images[3 + allies[i].portrait], slotX + 2, slotY + 2,
						Graphics.TOP | Graphics.LEFT);

				// Dialog.percent scales the value to the 46-pixel bar width; rage is measured
				// against 100.
				Dialog.drawProgressBar(g, slotX + 8, slotY + 30, slotWidth - 16, Dialog.percent(allies[i].hp,
						allies[i].maxHp, slotWidth - 16), Dialog.redColor);
				Dialog.drawGlyphText(g, slotX + 8, slotY + 33, 5, 10, allies[i].hp + "/"
						+ allies[i].maxHp, Dialog.images[6], Dialog.digitChars);
				Dialog.drawProgressBar(g, slotX + 8, slotY + 45, slotWidth - 16, Dialog.percent(allies[i].mp,
						allies[i].maxMp, slotWidth - 16), Dialog.blueColor);
				Dialog.drawGlyphText(g, slotX + 8, slotY + 48, 5, 10,
						String.valueOf(allies[i].mp) + "/"
								+ allies[i].maxMp, Dialog.images[6],
						Dialog.digitChars);
				Dialog.drawProgressBar(g, slotX + 8, slotY + 60, slotWidth - 16, Dialog.percent(
						allies[i].rage, 100, slotWidth - 16), Dialog.colorHighlight);
			}
			if (i == targetIndex) {
				// Frames the slot of the active ally.
				Dialog.drawHighlight(g, slotX, slotY, 62, 67);
			}
			slotX += 72;
		}
	}

	protected void drawMessageBar(Graphics g) {
		// Draws a 40-pixel bar across the screen centre with the current result line. Nothing is
		// written once messageIndex is past the end.
		Dialog.drawRoundFrameWithMarks(g, 0, centerY - 20, screenWidth, 40, 0, 0,
				Dialog.backgroundColors, true, true);
		g.setColor(Dialog.colorText);
		if (messageIndex < messages.length)
			g.drawString(messages[messageIndex], centerX, centerY - 20 + 20
					- fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Boss fights never allow escape. Otherwise the acting ally's luck is compared with that of
	 * enemies[0]. Escape succeeds when GameUtil.random(100) is below 50 if the ally is luckier, or
	 * below 20 if not.
	 */
	protected boolean rollEscape() {
		int nRand = 1;
		if (hasBoss) {
			return false;
		}

		if (allies[targetIndex].luck > enemies[0].luck) {
			nRand = ((GameUtil.random(100)) < 50 ? 1 : 0);
		} else {
			nRand = ((GameUtil.random(100)) < 20 ? 1 : 0);
		}
		return nRand == 1;
	}

	/**
	 * Each side is laid out on a diagonal, every unit 20 pixels left and 40 pixels down from the
	 * one before: allies at (210, 152), (190, 192) and (170, 232), enemies from (70, 152). The
	 * home coordinates are saved so attackers can return after moving. Null slots are skipped
	 * without advancing the position.
	 */
	protected void layoutUnits() {
		// 友方单位布局
		int x = screenWidth - 30;
		int y = centerY - 8;
		for (int i = 0; i < allies.length; i++) {
			if (allies[i] != null) {
				allies[i].x = allies[i].homeX = (short) x;
				allies[i].y = allies[i].homeY = (short) y;
				x -= 20;
				y += 40;
			}
		}
		// 敌方单位布局
		x = 70;
		y = centerY - 8;
		for (int j = 0; j < enemies.length; j++) {
			if (enemies[j] != null) {
				enemies[j].x = enemies[j].homeX = (short) x;
				enemies[j].y = enemies[j].homeY = (short) y;
				x -= 20;
				y += 40;
			}
		}
	}

	/**
	 * Reads the active ally's rage, so targetIndex must be a valid ally index when this is called.
	 */
	protected boolean isGaugeFull() {
		return (allies[targetIndex].rage >= 100);
	}

	// 按子状态执行我方行动
	protected void dispatchAllyAction() {
		// Runs each frame in state 10; subState 3 has no action.
		switch (subState) {
		case 0:
			stepAllyAttack();
			break;
		case 1:
			stepRefine();
			break;
		case 2:
			stepEscape();
			break;
		case 4:
			stepUseItem();
			break;
		case 5:
			dispatchAllySkill();
			break;
		case 6:
			stepSummon();
			break;
		default:
			break;
		}
	}

	// 我方普通攻击
	void stepAllyAttack() {
		// Normal attack steps: 0 pose and hit roll, 1 dash to 50 pixels right of the target, 3
		// swing, 4 damage, 5 and 6 pause and return home, 7 hand the turn on.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(1, false);
			allies[targetIndex].idle = false;
			// A target in status 4 is always hit. A critical hides the other units and plays
			// effect 55 on the attacker.
			if (allies[targetIndex].rollHit(enemies[enemyIndex])
					|| (enemies[enemyIndex].status == 4)) {
				hitSuccess = true;
				if (allies[targetIndex].rollCritical(enemies[enemyIndex])) {
					actionActive = true;
					showEnemies = false;
					showAllies = false;
					allyEffects[targetIndex].setAction(55, false);
					allyAnimating[targetIndex] = true;
					allyEffects[targetIndex].animEnded = false;
				}
			} else {
				hitSuccess = false;
			}
			step++;
			break;

		case 1:
			// Waits for the wind-up animation before moving beside the target.
			if (allies[targetIndex].animDone) {
				allies[targetIndex].x = (short) (enemies[enemyIndex].x + 50);
				allies[targetIndex].y = enemies[enemyIndex].y;
				step++;
			}
			break;

		case 2:
			step++;
			break;

		case 3:
			// Swing animation 5 for a critical, 4 otherwise. A hit waits 3 ticks before the target
			// flinches; a miss plays the target's dodge action 5 at once.
			if (actionActive) {
				allies[targetIndex].setAction(5, false);
			} else {
				allies[targetIndex].setAction(4, false);
			}
			if (hitSuccess) {
				if (waitTicks(3)) {
					enemies[enemyIndex].setAction(3, false);
					step++;
				}
			} else {
				enemies[enemyIndex].setAction(5, false);
				step++;
			}
			break;

		case 4:
			if (allies[targetIndex].animDone) {
				if (hitSuccess) {
					// Landing a hit also builds the attacker's rage.
					if (GameScene.hasPurchaseFlag(512)) {
						allies[targetIndex].rage += rageGain * 2;
					} else {
						allies[targetIndex].rage += rageGain;
					}

					if (allies[targetIndex].rage >= 100) {
						allies[targetIndex].rage = 100;
					}

					lastDamage = allies[targetIndex].computeDamage(
							enemies[enemyIndex], actionActive);
					// Style 1 marks a critical number, style 0 a normal one, and style 3 below is
					// a miss.
					if (actionActive) {
						enemyDamageNumbers[enemyIndex] = new FloatingText(
								-lastDamage, (byte) 1, this);
					} else {
						enemyDamageNumbers[enemyIndex] = new FloatingText(
								-lastDamage, (byte) 0, this);
					}
					enemies[enemyIndex].hp -= lastDamage;
					// A killed enemy adds its rewards and plays the boss (57) or normal (56) death
					// effect; a survivor gets hit effect 54.
					if (enemies[enemyIndex].hp <= 0) {
						enemies[enemyIndex].status = 256;
						totalExp += calcExp(enemies[enemyIndex]);
						totalGold += calcGold(enemies[enemyIndex]);

						if (enemies[enemyIndex].isBoss) {
							enemyEffects[enemyIndex].setAction(57, false);
						} else {
							enemyEffects[enemyIndex].setAction(56, false);
						}
						enemyAnimating[enemyIndex] = true;
						enemyEffects[enemyIndex].animEnded = false;
						enemyCount--;
					} else {
						enemyEffects[enemyIndex].setAction(54, false);
						enemyAnimating[enemyIndex] = true;
						enemyEffects[enemyIndex].animEnded = false;
					}
				} else { // 闪避
					enemyDamageNumbers[enemyIndex] = new FloatingText(0,
						(byte) 3, this);
				}
				allies[targetIndex].setAction(3, false);
				step++;
			}
			break;

		case 5:
			if (waitTicks(1)) {
				step++;
			}
			break;
		case 6:
			// The attacker returns home and every living enemy goes idle; the 5-tick wait keeps
			// the scene on screen meanwhile.
			allies[targetIndex].x = allies[targetIndex].homeX;
			allies[targetIndex].y = allies[targetIndex].homeY;
			setAllEnemyState(0, true);
			allies[targetIndex].setAction(0, false);
			if (waitTicks(5)) {
				step++;
			}
			break;
		// The flags are cleared before advanceAllyTurn so the next actor starts clean.
		// checkBattleEnd follows because the hit may have been the last.
		case 7:
			if (actionActive) {
				actionActive = false;
			}
			if (hitSuccess) {
				hitSuccess = false;
			}
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the turn to the next ally after targetIndex, skipping status 4 and fallen allies.
	 * After the last ally, the phase becomes 14 (the enemy status tick) and targetIndex may be
	 * left at allies.length, which drawHud checks for. With three allies: after ally 0 acts with
	 * ally 1 fallen and ally 2 standing, the turn goes to ally 2; after ally 2 acts, state becomes
	 * 14.
	 */
	void advanceAllyTurn() {
		if (targetIndex < allies.length - 1) {
			targetIndex++;
			while ((allies[targetIndex].status == 4 || allies[targetIndex].status == 256)
					&& targetIndex < allies.length) {
				targetIndex++;
				if (targetIndex >= allies.length) {
					state = 14;
					break;
				}
			}
			if (targetIndex < allies.length) {
				if (allies[targetIndex].status == 0x10) { // 混乱：随机攻击
					setSubState((byte) 0);
					enemyIndex = pickRandomAlive(enemies);
					setState((byte) 0xa, true);
					return;
				}
				// A normal ally gets the menu with the first living enemy preselected.
				state = 1;
				enemyIndex = pickFirstEnemy();
				resetMenu();
				resetAllyTargets();
			}
			return;
		}
		state = 14;
	}

	// 按技能特效编号返回绘制方式
	byte effectCategory(int actionId) {
		// Maps an effect action id to how drawAllyEffects and drawEnemyEffects place it: 0 fixed
		// near the centre or on the unit; 1 in a column spaced by unit index; 2 on the unit, with
		// 55 raised 30 pixels; 3 flying across the screen; 4 on the unit with the opposite
		// mirroring. The hit, critical and death effects 54 to 57 fall into 2.
		switch (actionId) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 10:
		case 14:
		case 26:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 44:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			return 4;
		case 7:
		case 27:
		case 38:
			return 1;
		case 28:
			return 3;
		case 36:
			return 0;
		default:
			return 2;
		}
	}

	/**
	 * Runs each frame in state 11.
	 */
	protected void dispatchEnemyTurn() {
		switch (subState) {
		case 0:
			stepEnemyAttack();
			break;
		case 5:
			dispatchEnemySkill();
			break;
		case 7:
			// subState 7 first picks a random living ally as the target. -1 means no ally is
			// alive, so the battle end check runs instead.
			if ((targetIndex = pickRandomAlive(allies)) == -1) {
				checkBattleEnd();
				System.out.println("getRandomTarget err");
				break;
			}
			chooseEnemyAction();
			break;
		default:
			break;
		}
	}

	// 敌方普通攻击
	void stepEnemyAttack() {
		// Mirror of stepAllyAttack for an enemy: 0 wait for the banner, 1 hit roll, 2 move beside
		// the target, 3 swing, 4 damage, 5 return, 6 hand the turn on.
		switch (step) {
		case 0:
			if (!showIntro) {
				step++;
			}
			break;

		case 1:
			System.out.println("m_indexCurrentP " + targetIndex);
			// A target in status 4 is always hit. A critical plays effect 55 on the enemy and
			// hides the other units.
			if (enemies[enemyIndex].rollHit(allies[targetIndex])
					|| allies[targetIndex].status == 0x4) {
				hitSuccess = true;

				if (enemies[enemyIndex].rollCritical(allies[targetIndex])) {
					actionActive = true;
					showAllies = false;
					showEnemies = false;
					enemyEffects[enemyIndex].setAction(55, false);
					enemyAnimating[enemyIndex] = true;
					enemyEffects[enemyIndex].animEnded = false;
				}
			} else {
				hitSuccess = false;
			}
			step++;
			break;

		// On a critical the enemy waits 5 ticks, letting effect 55 play, before moving to 50
		// pixels left of the ally.
		case 2:
			if (actionActive) {
				if (waitTicks(5)) {
					enemies[enemyIndex].x = (short) (allies[targetIndex].x - 50);
					enemies[enemyIndex].y = allies[targetIndex].y;
					step++;
				}
			} else {
				enemies[enemyIndex].x = (short) (allies[targetIndex].x - 50);
				enemies[enemyIndex].y = allies[targetIndex].y;
				step++;
			}
			break;

		// A hit waits 3 ticks before the ally's hurt pose 7; a miss plays dodge pose 8 at once.
		case 3:
			enemies[enemyIndex].setAction(1, false);
			if (hitSuccess) {
				if (waitTicks(3)) {
					allies[targetIndex].setAction(7, false);
					step++;
				}
			} else {
				allies[targetIndex].setAction(8, false);
				allies[targetIndex].idle = false;
				step++;
			}
			break;

		// The ally being hit gains rage, not the enemy.
		case 4:
			if (enemies[enemyIndex].animDone) {
				if (hitSuccess) {
					if (GameScene.hasPurchaseFlag(512)) {
						allies[targetIndex].rage += rageGain * 2;
					} else {
						allies[targetIndex].rage += rageGain;
					}
					if (allies[targetIndex].rage >= 100) {
						allies[targetIndex].rage = 100;
					}
					lastDamage = enemies[enemyIndex].computeDamage(
							allies[targetIndex], actionActive);

					if (actionActive) {
						allyDamageNumbers[targetIndex] = new FloatingText(
								-lastDamage, (byte) 1, this);
					} else {
						allyDamageNumbers[targetIndex] = new FloatingText(
								-lastDamage, (byte) 0, this);
					}

					allies[targetIndex].hp -= lastDamage;
					// On death the ally's hp is clamped to 0, the status set to 256 with fall pose
					// 9, and allyCount lowered.
					if (allies[targetIndex].hp <= 0) {
						allies[targetIndex].hp = 0;
						allies[targetIndex].status = 256;
						allies[targetIndex].setAction(9, false);
						allyCount--;
					} else {
						allyEffects[targetIndex].setAction(54, false);
						allyAnimating[targetIndex] = true;
						allyEffects[targetIndex].animEnded = false;
					}
				} else {
					allyDamageNumbers[targetIndex] = new FloatingText(0,
							(byte) 3, this);
				}
				enemies[enemyIndex].setAction(0, false);
				step++;
			}
			break;

		case 5:
			enemies[enemyIndex].x = enemies[enemyIndex].homeX;
			enemies[enemyIndex].y = enemies[enemyIndex].homeY;
			setAllAllyState(0, true);
			if (waitTicks(5)) {
				step++;
			}
			break;

		case 6:
			step = 0;
			if (actionActive) {
				actionActive = false;
			}
			if (hitSuccess) {
				hitSuccess = false;
			}

			// advanceEnemyTurn may switch to state 15, and checkBattleEnd can still replace that
			// with a result.
			advanceEnemyTurn();
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of advanceAllyTurn. It moves to the next enemy that is not in status 4 or defeated,
	 * and after the last one it switches to state 15, the ally status tick. A confused enemy
	 * (status 16) attacks a random living ally. Others get subState 7, so dispatchEnemyTurn picks
	 * their target and action.
	 */
	void advanceEnemyTurn() {
		if (enemyIndex < enemies.length - 1) {
			enemyIndex++;
			while ((enemies[enemyIndex].status == 4 || enemies[enemyIndex].status == 256)
					&& enemyIndex < enemies.length) {
				enemyIndex++;
				if (enemyIndex >= enemies.length) {
					this.state = 15;
					break;
				}
			}
			if (enemyIndex < enemies.length) {
				if (enemies[enemyIndex].status == 16) { // 混乱：随机攻击
					setSubState((byte) 0);
					targetIndex = pickRandomAlive(allies);
					setState((byte) 0xb, true);
					return;
				}
				pickFirstAlly();
				setSubState((byte) 7);
			}
			return;
		}
		this.state = 15;
	}

	// 敌方决定普攻还是放技能
	void chooseEnemyAction() {
		// An enemy that has a skill and is not in status 16 or 128 attacks normally when
		// GameUtil.random(100) is above 20, and uses its skill otherwise. All other enemies attack
		// normally.
		if ((enemySkill = randomEnemySkill()) != -1 && enemies[enemyIndex].status != 16
				&& enemies[enemyIndex].status != 128) {
			if (GameUtil.random(100) > 20) {
				setSubState((byte) 0);
			} else {
				setSkillMode(enemySkill, (byte) 2);
			}
		} else {
			setSubState((byte) 0);
		}
	}

	/**
	 * Counts the skill slots that are not 0 (0 marks an empty slot), then uses
	 * GameUtil.random(count - 1) as the slot number in first, second, third order. Returns -1 when
	 * no slot is set or the random value is outside 0 to 2.
	 */
	byte randomEnemySkill() {
		byte count = 0;
		if (enemies[enemyIndex].firstSkill != 0) {
			count++;
		}
		if (enemies[enemyIndex].secondSkill != 0) {
			count++;
		}
		if (enemies[enemyIndex].thirdSkill != 0) {
			count++;
		}
		if (count != 0) {
			switch (GameUtil.random(count - 1)) {
			case 0:
				return enemies[enemyIndex].firstSkill;
			case 1:
				return enemies[enemyIndex].secondSkill;
			case 2:
				return enemies[enemyIndex].thirdSkill;
			default:
				break;
			}
		}
		return -1;
	}

	// 检查胜负并生成结算信息
	protected void checkBattleEnd() {
		// The state != 12 test lets each branch run only once per result. Victory builds up to six
		// lines: the win message, experience, gold, and one line per ally who levels up.
		if (enemyCount < 1 && state != 12) {
			state = 12;
			resultType = 1;
			String[] lines = new String[6];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
			byte count = 0;
			lines[count++] = battleMessages[4];
			if (totalExp != 0) {
				lines[count++] = battleMessages[5] + totalExp;
			}
			if (totalGold != 0) {
				lines[count++] = battleMessages[6] + totalGold;
				// Gold goes into the shared purse as its line is built.
				Fighter.addCoins(totalGold);
			}
			if (totalExp != 0) {
				// Only living allies receive experience.
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						System.out.println("getExp " + totalExp);
						allies[i].addExp(totalExp);
						if (allies[i].canLevelUp()) {
							System.out.println("level up");
							lines[count++] = allies[i].name + battleMessages[7]
									+ allies[i].levelUp();
						}
						// recalcTotals and reset run for every living ally whether or
						// not it levelled up.
						allies[i].recalcTotals();
						allies[i].reset();
					}
				}
			}
			// Copies the filled lines into an array sized to count, so messages has no trailing
			// empty slots.
			messages = new String[count];
			for (int i = 0; i < count; i++) {
				if (lines[i] != null) {
					messages[i] = lines[i];
				}
			}
			// After victory, each ally not already in status 1 is set to it with hp of at least 1.
			// Every ally is then put into pose 0 and set idle.
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status != 1) {
					allies[i].setStatus(1, 32767);
					if (allies[i].hp <= 0) {
						allies[i].hp = 1;
					}
				}
				allies[i].setAction(0, false);
				allies[i].idle = true;
			}
		} else if (allyCount < 1 && state != 12) {
			// Defeat opens the blocking revive menu, and its return value selects the outcome.
			switch (showReviveMenu(canvasGraphics)) {
			case 1:
				// Free revive: fallen allies come back with full HP and MP, and the menu restarts
				// at ally 0.
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status == 256) {
						allies[i].setStatus(1, 32767);
						allies[i].hp = allies[i].maxHp;
						allies[i].mp = allies[i].maxMp;
						setState((byte) 1, true);
						targetIndex = 0;
						allyCount = (byte) allies.length;
						resetAllyTargets();
						resetMenu();
					}
				}
				break;
			case 2:
				// Full revive of every ally, rage included.
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status == 256) {
						allies[i].setStatus(1, 32767);
					}
					allies[i].hp = allies[i].maxHp;
					allies[i].mp = allies[i].maxMp;
					allies[i].rage = 100;
				}
				setState((byte) 1, true);
				targetIndex = 0;
				allyCount = (byte) allies.length;
				resetAllyTargets();
				resetMenu();
				break;
			// Same as case 2, plus every living enemy is defeated with rewards counted; the
			// recursive checkBattleEnd then reports the victory.
			case 3:
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status == 256) {
						allies[i].setStatus(1, 32767);
					}
					allies[i].hp = allies[i].maxHp;
					allies[i].mp = allies[i].maxMp;
					allies[i].rage = 100;
				}
				setState((byte) 1, true);
				targetIndex = 0;
				allyCount = (byte) allies.length;
				resetAllyTargets();
				resetMenu();
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].status != 256) {
						enemies[i].setStatus(256, 32767);
						enemyCount--;
						totalExp += calcExp(enemies[i]);
						totalGold += calcGold(enemies[i]);
						if (enemies[i].isBoss) {
							enemyEffects[i].setAction(57, false);
						} else {
							enemyEffects[i].setAction(56, false);
						}
						enemyAnimating[i] = true;
					}
				}
				checkBattleEnd();
				break;
			default:
				// Giving up ends in defeat, with resultType 2 and a single message.
				state = 12;
				resultType = 2;
				targetIndex = 0;
				messages = new String[] { battleMessages[8] };
				break;
			}
		}
	}

	/**
	 * Gathers the indices of units not in status 256 and returns one chosen by
	 * GameUtil.random(count - 1), or -1 when none is alive.
	 */
	byte pickRandomAlive(Creature[] units) {
		byte[] alive = new byte[units.length];
		byte count = 0;
		for (byte i = 0; i < units.length; i++) {
			if (units[i].status != 256) {
				alive[count++] = i;
			}
		}
		if (count != 0) {
			byte[] candidates = new byte[count];
			for (byte i = 0; i < count; i++) {
				candidates[i] = alive[i];
			}
			return candidates[GameUtil.random(candidates.length - 1)];
		}
		return -1;
	}

	/**
	 * Lowest living ally index, or -1 when all have fallen.
	 */
	byte pickFirstAlly() {
		for (byte i = 0; i < allies.length; i++) {
			if (allies[i].status != 256) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Lowest living enemy index, or -1 when all are defeated.
	 */
	byte pickFirstEnemy() {
		for (byte i = 0; i < enemies.length; i++) {
			if (enemies[i].status != 256) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The active ally takes ready pose 2 and stays animated; other living allies return to pose 0
	 * and idle. Fallen allies keep their fall pose.
	 */
	void resetAllyTargets() {
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].status != 256) {
				if (i == targetIndex) {
					allies[i].setAction(2, false);
					allies[i].idle = false;
				} else {
					allies[i].setAction(0, false);
					allies[i].idle = true;
				}
			}
		}
	}

	/**
	 * Puts every living ally into the given action and idle flag; fallen allies keep their fall
	 * pose.
	 */
	void setAllAllyState(int action, boolean idle) {
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].status != 256) {
				allies[i].setAction(action, false);
				allies[i].idle = idle;
			}
		}
	}

	/**
	 * Same as setAllAllyState for living enemies.
	 */
	void setAllEnemyState(int action, boolean idle) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status != 256) {
				enemies[i].setAction(action, false);
				enemies[i].idle = idle;
			}
		}
	}

	/**
	 * Draws and advances the summon animation while it is shown, with summon 5 pinned to the top
	 * centre on each frame. The flag clears when the animation ends.
	 */
	void drawSummonEffect(Graphics g) {
		if (showingSummon) {
			if (summonId == 5) {
				summonEffect.posX = centerX;
				summonEffect.posY = -30;
			}
			summonEffect.draw(g, 0, 0);
			summonEffect.advanceFrame();
			if (summonEffect.animEnded) {
				showingSummon = false;
			}
		}
	}

	// 召唤灵兽
	void stepSummon() {
		// Summon steps: 0 load the beast animation, 1 caster pose and effect 55, 2 flash once the
		// pose ends, 3 show the beast and spend all rage, 4 apply damage and effects, 5 revival
		// for summon 8, 6 pause, 7 hand the turn on.
		switch (step) {
		case 0:
			// The resource name is built from summonId.
			summonEffect = new Actor("zhaohuanshou" + summonId, 0, true, 1);
			step++;
			break;
		case 1:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			actionActive = true;
			if (summonId != 0 && summonId != 2 && summonId != 5) {
				if (summonId != 1 && summonId != 3) {
					if (summonId == 4 || summonId == 6 || summonId == 7 || summonId == 8) {
						summonMode = 2;
						enemyIndex = -1;
					}
				} else {
					summonMode = 1;
				}
			} else {
				summonMode = 0;
			}
			showEnemies = true;
			showAllies = true;
			allyEffects[targetIndex].setAction(55, false);
			allyAnimating[targetIndex] = true;
			allyEffects[targetIndex].animEnded = false;
			step++;
			break;
		case 2:
			if (allies[targetIndex].animDone) {
				startFlash(3);
				step++;
			}
			break;
		case 3:
			if (allyEffects[targetIndex].animEnded) {
				showingSummon = true;
				if (summonId == 5) {
					summonEffect.posX = centerX + 20;
					summonEffect.posY = -30;
				} else {
					summonEffect.posX = centerX;
					summonEffect.posY = centerY + 30;
				}
				summonEffect.setAction(0, false);
				summonEffect.animEnded = false;
				// Summoning empties the caster's rage.
				allies[targetIndex].rage = 0;
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].status != 256) {
						enemies[i].setAction(3, false);
						enemies[i].idle = false;
					}
				}
				step++;
			}
			break;
		case 4:
			if (summonEffect.animEnded) {
				summonEffect.release();
				summonEffect = null;
				// Damage and effects are worked out when the beast animation ends.
				// computeSummonDamage applies its status changes first; an enemy it has already
				// set to 256 (summon 3 can) is skipped by the damage loop below.
				computeSummonDamage();
				if (pendingDamage != null) {
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i].status != 256) {
							enemyDamageNumbers[i] = new FloatingText(-pendingDamage[i], (byte) 1, this);
							enemies[i].hp -= pendingDamage[i];
							if (enemies[i].hp <= 0) {
								enemies[i].hp = 0;
								enemies[i].status = 256;
								totalExp += calcExp(enemies[i]);
								totalGold += calcGold(enemies[i]);
								if (enemies[i].isBoss) {
									enemyEffects[i].setAction(57, false);
								} else {
									enemyEffects[i].setAction(56, false);
								}
								enemyAnimating[i] = true;
								enemyEffects[i].animEnded = false;
								enemyCount--;
							} else {
								enemyEffects[i].setAction(54, false);
								enemyAnimating[i] = true;
								enemyEffects[i].animEnded = false;
							}
						}
					}
				}
				step++;
			}
			break;
		case 5:
			// Summon 8 waits for the focus ally's effect to end, then revives every fallen ally
			// and heals all to full, showing each heal amount in style 2.
			if (summonId == 8) {
				if (allyEffects[focusIndex].animEnded) {
					for (int i = 0; i < allies.length; i++) {
						if (allies[i].status == 256) {
							allies[i].setStatus(1, 32767);
							allyCount++;
						}
						allyDamageNumbers[i] = new FloatingText(allies[i].maxHp - allies[i].hp, (byte) 2, this);
						allies[i].hp = allies[i].maxHp;
					}
					step++;
				}
				break;
			}
			step++;
			break;
		case 6:
			if (waitTicks(5)) {
				setAllEnemyState(0, true);
				step++;
			}
			break;
		case 7:
			if (actionActive) {
				actionActive = false;
			}
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses the skill machine by battleMode, as set by setSkillMode.
	 */
	void dispatchAllySkill() {
		switch (battleMode) {
		case 0:
			stepAllySkillOnAlly();
			break;
		case 1:
			stepAllySkillOnEnemy();
			break;
		case 2:
			stepAllySkillOnAllies();
			break;
		case 3:
			stepAllySkillOnEnemies();
			break;
		default:
			break;
		}
	}

	/**
	 * Enemy skills run only in the one-ally and all-allies forms; other modes do nothing here.
	 */
	void dispatchEnemySkill() {
		switch (battleMode) {
		case 1:
			stepEnemySkillOnAlly();
			break;
		case 3:
			stepEnemySkillOnAllies();
			break;
		default:
			break;
		}
	}

	// 我方技能攻击单个敌人
	void stepAllySkillOnEnemy() {
		// Single-enemy skill steps: 0 caster pose, 1 effect on the target and MP cost, 2 apply the
		// result, 3 pause, 4 hand the turn on.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			step++;
			break;
		case 1:
			if (allies[targetIndex].animDone) {
				enemyEffects[enemyIndex].setAction(selectedSkill, false);
				enemyAnimating[enemyIndex] = true;
				enemyEffects[enemyIndex].animEnded = false;
				enemies[enemyIndex].setAction(3, false);
				enemies[enemyIndex].idle = false;
				// Skill 42 holds the skill-effect level at 100 until its effect ends.
				if (selectedSkill == 42) {
					fullHeal = true;
					GameScene.skillEffect.level = 100;
				}
				// MP comes from savedTarget, which handleSkillTarget set to the caster, and is
				// clamped at 0.
				allies[savedTarget].mp -= Creature.timingTable[selectedSkill / 6][selectedSkill % 6];
				if (allies[savedTarget].mp <= 0) {
					allies[savedTarget].mp = 0;
				}
				step++;
			}
			break;
		case 2:
			if (enemyEffects[enemyIndex].animEnded) {
				if (fullHeal) {
					fullHeal = false;
				}
				applySkill(selectedSkill, enemies, enemyIndex);
				// applySkill leaves its result in lastDamage, which is added to hp as it stands.
				// Rage is gained only when the value is not 0.
				if (lastDamage != 0) {
					enemyDamageNumbers[enemyIndex] = new FloatingText(lastDamage, (byte) 1, this);
					enemies[enemyIndex].hp += lastDamage;
					allies[targetIndex].rage += rageGain * (GameScene.hasPurchaseFlag(512) ? 2 : 1);
					if (allies[targetIndex].rage >= 100) {
						allies[targetIndex].rage = 100;
					}
					if (enemies[enemyIndex].hp <= 0) {
						enemies[enemyIndex].status = 256;
						totalExp += calcExp(enemies[enemyIndex]);
						totalGold += calcGold(enemies[enemyIndex]);
						if (enemies[enemyIndex].isBoss) {
							enemyEffects[enemyIndex].setAction(57, false);
						} else {
							enemyEffects[enemyIndex].setAction(56, false);
						}
						enemyAnimating[enemyIndex] = true;
						enemyEffects[enemyIndex].animEnded = false;
						enemyCount--;
					} else {
						enemyEffects[enemyIndex].setAction(54, false);
						enemyAnimating[enemyIndex] = true;
						enemyEffects[enemyIndex].animEnded = false;
					}
				}
				step++;
			}
			break;
		case 3:
			setAllEnemyState(0, true);
			if (waitTicks(5)) {
				step++;
			}
			break;
		case 4:
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 敌方技能攻击我方单人
	void stepEnemySkillOnAlly() {
		// Mirror for an enemy casting on one ally; enemies pay no MP.
		switch (step) {
		case 0:
			enemies[enemyIndex].setAction(2, false);
			enemies[enemyIndex].idle = false;
			step++;
			break;
		case 1:
			if (enemies[enemyIndex].animDone) {
				allyEffects[targetIndex].setAction(enemySkill, false);
				allyAnimating[targetIndex] = true;
				allyEffects[targetIndex].animEnded = false;
				allies[targetIndex].setAction(7, false);
				allies[targetIndex].idle = false;
				if (enemySkill == 42) {
					fullHeal = true;
					GameScene.skillEffect.level = 100;
				}
				step++;
			}
			break;
		case 2:
			if (allyEffects[targetIndex].animEnded) {
				if (fullHeal) {
					fullHeal = false;
				}
				// The result is added to the ally's hp. On death hp is clamped to 0 and the ally
				// gets status 256 and the fall pose.
				applySkill(enemySkill, allies, targetIndex);
				if (lastDamage != 0) {
					allyDamageNumbers[targetIndex] = new FloatingText(lastDamage, (byte) 1, this);
					allies[targetIndex].hp += lastDamage;
					allies[targetIndex].rage += rageGain * (GameScene.hasPurchaseFlag(512) ? 2 : 1);
					if (allies[targetIndex].rage >= 100) {
						allies[targetIndex].rage = 100;
					}
					if (allies[targetIndex].hp <= 0) {
						allies[targetIndex].hp = 0;
						allies[targetIndex].status = 256;
						allies[targetIndex].setAction(9, false);
						allyCount--;
					} else {
						allyEffects[targetIndex].setAction(54, false);
						allyAnimating[targetIndex] = true;
						allyEffects[targetIndex].animEnded = false;
					}
				}
				step++;
			}
			break;
		case 3:
			setAllAllyState(0, true);
			setAllEnemyState(0, true);
			if (waitTicks(5)) {
				step++;
			}
			break;
		case 4:
			if (actionActive) {
				actionActive = false;
			}
			if (hitSuccess) {
				hitSuccess = false;
			}
			advanceEnemyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 敌方技能攻击我方全体
	void stepEnemySkillOnAllies() {
		// Enemy skill on all allies. For skill 28, each ally's effect starts at x 50 - i * 30, 30
		// pixels above the ally, and flies across.
		switch (step) {
		case 0:
			enemies[enemyIndex].setAction(2, false);
			enemies[enemyIndex].idle = false;
			step++;
			break;
		case 1:
			if (enemies[enemyIndex].animDone) {
				if (enemySkill == 45) {
					fullHeal = true;
					GameScene.skillEffect.level = 100;
				}
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						allies[i].setAction(7, false);
						allies[i].idle = false;
						allyEffects[i].setAction(enemySkill, false);
						if (enemySkill == 28) {
							allyEffects[i].posX = 50 - i * 30;
							allyEffects[i].posY = allies[i].y - 30;
						}
						allyAnimating[i] = true;
						allyEffects[i].animEnded = false;
					}
				}
				step++;
			}
			break;
		case 2:
			// Waits on the targeted ally's effect. Skill 28 is a flying effect that ends when it
			// leaves the screen, so its wait also ends once allyAnimating clears; starting at x 50
			// and moving 16 pixels a frame, it passes 240 after about a dozen frames.
			if (!allyEffects[targetIndex].animEnded && (enemySkill != 28 || allyAnimating[targetIndex])) {
				break;
			}
			if (fullHeal) {
				fullHeal = false;
			}
			applySkill(enemySkill, allies, targetIndex);
			if (pendingDamage != null) {
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						allyDamageNumbers[i] = new FloatingText(pendingDamage[i], (byte) 1, this);
						allies[i].hp += pendingDamage[i];
						// Every living ally that is hit gains rage.
						allies[i].rage += rageGain * (GameScene.hasPurchaseFlag(512) ? 2 : 1);
						if (allies[i].rage >= 100) {
							allies[i].rage = 100;
						}
						if (allies[i].hp <= 0) {
							allies[i].hp = 0;
							allies[i].status = 256;
							allies[i].setAction(9, false);
							allyCount--;
						} else {
							allyEffects[i].setAction(54, false);
							allyAnimating[i] = true;
							allyEffects[i].animEnded = false;
						}
					}
				}
			}
			step++;
			break;
		case 3:
			if (waitTicks(5)) {
				setAllEnemyState(0, true);
				setAllAllyState(0, true);
				step++;
			}
			break;
		case 4:
			step = 0;
			advanceEnemyTurn();
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 我方技能作用于单个队友
	void stepAllySkillOnAlly() {
		// Single-ally skill: savedTarget is the caster, who poses and pays MP, and targetIndex is
		// the chosen ally, who gets the effect and the healing.
		switch (step) {
		case 0:
			allies[savedTarget].setAction(6, false);
			allies[savedTarget].idle = false;
			step++;
			break;
		case 1:
			if (allies[savedTarget].animDone) {
				allyEffects[targetIndex].setAction(selectedSkill, false);
				allyAnimating[targetIndex] = true;
				allyEffects[targetIndex].animEnded = false;
				allies[savedTarget].mp -= Creature.timingTable[selectedSkill / 6][selectedSkill % 6];
				if (allies[savedTarget].mp <= 0) {
					allies[savedTarget].mp = 0;
				}
				step++;
			}
			break;
		case 2:
			if (allyEffects[targetIndex].animEnded) {
				applySkill(selectedSkill, allies, targetIndex);
				// healAmount is added and capped at maxHp. Skill 52 already sets hp to full and
				// returns the missing amount, and the cap keeps the sum at maxHp.
				if (healAmount != 0) {
					allyDamageNumbers[targetIndex] = new FloatingText(healAmount, (byte) 2, this);
					allies[targetIndex].hp += healAmount;
					if (allies[targetIndex].hp >= allies[targetIndex].maxHp) {
						allies[targetIndex].hp = allies[targetIndex].maxHp;
					}
				}
				setAllAllyState(0, true);
				step++;
			}
			break;
		case 3:
			if (waitTicks(5)) {
				step++;
			}
			break;
		case 4:
			// Makes the caster the active ally again, so the turn passes to the ally after the
			// caster rather than after the target.
			targetIndex = savedTarget;
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 我方技能攻击敌方全体
	void stepAllySkillOnEnemies() {
		// All-enemy skill. For skill 28, each effect starts at FIELD_WIDTH - i * 30 and flies left
		// across the enemies.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			step++;
			break;
		case 1:
			if (allies[targetIndex].animDone) {
				if (selectedSkill == 45) {
					fullHeal = true;
					GameScene.skillEffect.level = 100;
				}
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].status != 256) {
						enemies[i].setAction(3, false);
						enemies[i].idle = false;
						enemyEffects[i].setAction(selectedSkill, false);
						if (selectedSkill == 28) {
							enemyEffects[i].posX = FIELD_WIDTH - i * 30;
							enemyEffects[i].posY = enemies[i].y - 30;
						}
						enemyAnimating[i] = true;
						enemyEffects[i].animEnded = false;
					}
				}
				allies[savedTarget].mp -= Creature.timingTable[selectedSkill / 6][selectedSkill % 6];
				if (allies[savedTarget].mp <= 0) {
					allies[savedTarget].mp = 0;
				}
				step++;
			}
			break;
		case 2:
			// Waits on the effect at enemyIndex, which handleSkillTarget preset to the first
			// living enemy. For skill 28 the wait also ends once the flying effect leaves the
			// screen.
			if (!enemyEffects[enemyIndex].animEnded && (selectedSkill != 28 || enemyAnimating[enemyIndex])) {
				break;
			}
			if (fullHeal) {
				fullHeal = false;
			}
			applySkill(selectedSkill, enemies, enemyIndex);
			if (pendingDamage != null) {
				// The caster gains rage once per cast when applySkill produced per-target values.
				allies[targetIndex].rage += rageGain * (GameScene.hasPurchaseFlag(512) ? 2 : 1);
				if (allies[targetIndex].rage >= 100) {
					allies[targetIndex].rage = 100;
				}
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].status != 256) {
						enemyDamageNumbers[i] = new FloatingText(pendingDamage[i], (byte) 1, this);
						enemies[i].hp += pendingDamage[i];
						if (enemies[i].hp <= 0) {
							enemies[i].hp = 0;
							enemies[i].status = 256;
							totalExp += calcExp(enemies[i]);
							totalGold += calcGold(enemies[i]);
							if (enemies[i].isBoss) {
								enemyEffects[i].setAction(57, false);
							} else {
								enemyEffects[i].setAction(56, false);
							}
							enemyAnimating[i] = true;
							enemyEffects[i].animEnded = false;
							enemyCount--;
						} else {
							enemyEffects[i].setAction(54, false);
							enemyAnimating[i] = true;
							enemyEffects[i].animEnded = false;
						}
					}
				}
			}
			step++;
			break;
		case 3:
			if (waitTicks(5)) {
				setAllEnemyState(0, true);
				step++;
			}
			break;
		case 4:
			step = 0;
			advanceAllyTurn();
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 我方技能作用于全体队友
	void stepAllySkillOnAllies() {
		// All-ally skill. There is no target choice here, so targetIndex and savedTarget both name
		// the caster.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			step++;
			break;
		case 1:
			if (allies[targetIndex].animDone) {
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						allyEffects[i].setAction(selectedSkill, false);
						allyAnimating[i] = true;
						allyEffects[i].animEnded = false;
					}
				}
				allies[savedTarget].mp -= Creature.timingTable[selectedSkill / 6][selectedSkill % 6];
				if (allies[savedTarget].mp <= 0) {
					allies[savedTarget].mp = 0;
				}
				step++;
			}
			break;
		case 2:
			if (allyEffects[targetIndex].animEnded) {
				// 技能33直接脱离战斗
				if (selectedSkill == 33) {
					// Skill 33 ends the battle as an escape, the same way a successful stepEscape
					// does, without calling applySkill.
					state = 12;
					resultType = 3;
					messages = new String[] { battleMessages[9] };
					for (int i = 0; i < allies.length; i++) {
						if (allies[i].status != 1) {
							allies[i].setStatus(1, 32767);
							if (allies[i].hp <= 0) {
								allies[i].hp = 1;
							}
							allies[i].reset();
						}
					}
					return;
				}
				applySkill(selectedSkill, allies, targetIndex);
				if (pendingDamage != null) {
					for (int i = 0; i < allies.length; i++) {
						if (allies[i].status != 256) {
							allyDamageNumbers[i] = new FloatingText(pendingDamage[i], (byte) 2, this);
							allies[i].hp += pendingDamage[i];
							// Each living ally receives its share and is capped at maxHp.
							allies[i].hp = (short) Math.min(allies[i].hp, allies[i].maxHp);
						}
					}
				}
				step++;
			}
			break;
		case 3:
			if (waitTicks(5)) {
				step++;
			}
			break;
		case 4:
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 炼化
	void stepRefine() {
		// Refine steps: 0 caster pose, 1 effect 15 on the enemy, 2 resolve, 3 keep the tip up for
		// 10 ticks, 4 hand the turn on.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			step++;
			break;
		case 1:
			if (allies[targetIndex].animDone) {
				enemyEffects[enemyIndex].setAction(15, false);
				enemyAnimating[enemyIndex] = true;
				enemyEffects[enemyIndex].animEnded = false;
				step++;
			}
			break;
		case 2:
			if (enemyEffects[enemyIndex].animEnded) {
				// Bosses cannot be refined. A successful capture removes the enemy without adding
				// experience or gold, and puts an item of the enemy's type and level into bag 6.
				if (enemies[enemyIndex].isBoss) {
					hitSuccess = false;
					Dialog.message = battleMessages[14];
					Dialog.tipVisible = true;
				} else {
					hitSuccess = allies[targetIndex].rollCapture(enemies[enemyIndex]);
					if (hitSuccess) {
						Dialog.message = battleMessages[1];
						Dialog.tipVisible = true;
						enemies[enemyIndex].status = 256;
						Fighter.addItem((byte) 6, enemies[enemyIndex].type,
								enemies[enemyIndex].level);
						enemyCount--;
					} else {
						Dialog.message = battleMessages[2];
						Dialog.tipVisible = true;
					}
				}
				step++;
			}
			break;
		case 3:
			if (waitTicks(10)) {
				step++;
			}
			break;
		case 4:
			advanceAllyTurn();
			// Hides the result tip before the next turn.
			if (Dialog.tipVisible) {
				Dialog.tipVisible = false;
			}
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 使用道具
	void stepUseItem() {
		// Item steps: 0 apply and consume, 1 wait for the target's effect, 3 pause, 4 hand the
		// turn on.
		switch (step) {
		case 0:
			// applyItem and the log line read the item at itemChoice, so both must run before
			// removeItemAt takes one away from that slot.
			applyItem(itemChoice, allies, targetIndex);
			System.out.println("item id " + Fighter.itemSlots[5][itemChoice][0]);
			Fighter.removeItemAt((byte) 5, itemChoice, (byte) 1);
			step++;
			break;
		case 1:
			if (allyEffects[targetIndex].animEnded) {
				step++;
			}
			break;
		case 2:
			step++;
			break;
		case 3:
			if (waitTicks(3)) {
				step++;
			}
			break;
		case 4:
			// Makes the user the active ally again, as the single-ally skill path does.
			targetIndex = savedTarget;
			advanceAllyTurn();
			step = 0;
			checkBattleEnd();
			break;
		default:
			break;
		}
	}

	// 逃跑
	void stepEscape() {
		// Escape steps: 0 pose, 1 effect 33 on every living ally, 2 roll, 3 pause for 10 ticks, 4
		// hand the turn on after a failure.
		switch (step) {
		case 0:
			allies[targetIndex].setAction(6, false);
			allies[targetIndex].idle = false;
			step++;
			break;
		case 1:
			if (allies[targetIndex].animDone) {
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						allyEffects[i].setAction(33, false);
						allyAnimating[i] = true;
						allyEffects[i].animEnded = false;
					}
				}
				step++;
			}
			break;
		case 2:
			if (allyEffects[targetIndex].animEnded) {
				// A successful roll ends the fight with resultType 3. Each ally not in status 1 is
				// set to it with at least 1 hp. Switching to state 12 stops this machine from
				// being called again.
				escaped = rollEscape();
				if (escaped) {
					state = 12;
					resultType = 3;
					messages = new String[] { battleMessages[9] };
					for (int i = 0; i < allies.length; i++) {
						if (allies[i].status != 1) {
							allies[i].setStatus(1, 32767);
							if (allies[i].hp <= 0) {
								allies[i].hp = 1;
							}
							allies[i].reset();
						}
					}
				} else {
					Dialog.message = battleMessages[10];
					Dialog.tipVisible = true;
				}
				step++;
			}
			break;
		case 3:
			if (waitTicks(10)) {
				step++;
			}
			break;
		case 4:
			if (!escaped) {
				advanceAllyTurn();
				if (Dialog.tipVisible) {
					Dialog.tipVisible = false;
				}
				step = 0;
				checkBattleEnd();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For each enemy slot, draws the effect placed by its effectCategory and then the floating
	 * number. Slots of defeated enemies are included, so death effects and numbers finish.
	 */
	void drawEnemyEffects(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemyAnimating[i]) {
				switch (drawMode = effectCategory(enemyEffects[i].actionId)) {
				case 0:
					enemyEffects[i].posX = enemies[i].x;
					enemyEffects[i].posY = enemies[i].y;
					enemyEffects[i].flipped = false;
					enemyEffects[i].draw(g, 0, 0);
					enemyEffects[i].advanceFrame();
					if (enemyEffects[i].animEnded) {
						enemyAnimating[i] = false;
					}
					break;
				case 1:
					// Column placement: x 180, 150 and 120 for indices 0, 1 and 2.
					enemyEffects[i].posX = screenWidth - 60 - i * 30;
					enemyEffects[i].posY = enemies[i].y;
					enemyEffects[i].flipped = false;
					enemyEffects[i].draw(g, 0, 0);
					enemyEffects[i].advanceFrame();
					if (enemyEffects[i].animEnded) {
						enemyAnimating[i] = false;
					}
					break;
				case 2:
					enemyEffects[i].posX = enemies[i].x;
					if (enemyEffects[i].actionId == 55) {
						enemyEffects[i].posY = enemies[i].y - 30;
					} else {
						enemyEffects[i].posY = enemies[i].y;
					}
					enemyEffects[i].flipped = false;
					enemyEffects[i].draw(g, 0, 0);
					enemyEffects[i].advanceFrame();
					if (enemyEffects[i].animEnded) {
						enemyAnimating[i] = false;
					}
					break;
				case 3:
					// 横向飞行的特效
					enemyEffects[i].flipped = false;
					enemyEffects[i].draw(g, 0, 0);
					enemyEffects[i].advanceFrame();
					// A flying effect keeps its position and moves 16 pixels left per frame until
					// x drops below 0. That ends its animating flag regardless of animEnded.
					if (enemyEffects[i].posX < 0) {
						enemyAnimating[i] = false;
						break;
					}
					enemyEffects[i].posX -= moveStep;
					break;
				case 4:
					enemyEffects[i].posX = enemies[i].x;
					enemyEffects[i].posY = enemies[i].y;
					// Enemy effects in category 4 are mirrored, the reverse of the other enemy
					// categories.
					enemyEffects[i].flipped = true;
					enemyEffects[i].draw(g, 0, 0);
					enemyEffects[i].advanceFrame();
					if (enemyEffects[i].animEnded) {
						enemyAnimating[i] = false;
					}
					break;
				default:
					break;
				}
			}
			// Numbers float 10 pixels left of the unit and 40 pixels above it.
			if (enemyDamageNumbers != null && enemyDamageNumbers[i] != null) {
				enemyDamageNumbers[i].draw(g, enemies[i].x - 10, enemies[i].y - 40);
				if (enemyDamageNumbers[i].isFinished()) {
					enemyDamageNumbers[i] = null;
				}
			}
		}
	}

	/**
	 * Mirror of drawEnemyEffects for allies. Ally effects are mirrored in every category except 4.
	 */
	void drawAllyEffects(Graphics g) {
		for (int i = 0; i < allies.length; i++) {
			if (allyAnimating[i]) {
				switch (drawMode = effectCategory(allyEffects[i].actionId)) {
				case 0:
					// Category 0 sits at x 130, just right of the screen centre.
					allyEffects[i].posX = centerX + 10;
					allyEffects[i].posY = allies[i].y;
					allyEffects[i].flipped = true;
					allyEffects[i].draw(g, 0, 0);
					allyEffects[i].advanceFrame();
					if (allyEffects[i].animEnded) {
						allyAnimating[i] = false;
					}
					break;
				case 1:
					// Column placement: x 125, 95 and 65 for indices 0, 1 and 2.
					allyEffects[i].posX = 125 - i * 30;
					allyEffects[i].posY = allies[i].y;
					allyEffects[i].flipped = true;
					allyEffects[i].draw(g, 0, 0);
					allyEffects[i].advanceFrame();
					if (allyEffects[i].animEnded) {
						allyAnimating[i] = false;
					}
					break;
				case 2:
					allyEffects[i].posX = allies[i].x;
					if (allyEffects[i].actionId == 55) {
						allyEffects[i].posY = allies[i].y - 30;
					} else {
						allyEffects[i].posY = allies[i].y;
					}
					allyEffects[i].flipped = true;
					allyEffects[i].draw(g, 0, 0);
					allyEffects[i].advanceFrame();
					if (allyEffects[i].animEnded) {
						allyAnimating[i] = false;
					}
					break;
				case 3:
					// 横向飞行的特效
					allyEffects[i].flipped = true;
					allyEffects[i].draw(g, 0, 0);
					allyEffects[i].advanceFrame();
					// Flies right 16 pixels per frame until past screenWidth.
					if (allyEffects[i].posX > screenWidth) {
						allyAnimating[i] = false;
						break;
					}
					allyEffects[i].posX += moveStep;
					break;
				case 4:
					allyEffects[i].posX = allies[i].x;
					allyEffects[i].posY = allies[i].y;
					allyEffects[i].flipped = false;
					allyEffects[i].draw(g, 0, 0);
					allyEffects[i].advanceFrame();
					if (allyEffects[i].animEnded) {
						allyAnimating[i] = false;
					}
					break;
				default:
					break;
				}
			}
			if (allyDamageNumbers != null && allyDamageNumbers[i] != null) {
				allyDamageNumbers[i].draw(g, allies[i].x - 10, allies[i].y - 40);
				if (allyDamageNumbers[i].isFinished()) {
					allyDamageNumbers[i] = null;
				}
			}
		}
	}

	// 绘制我方异常状态图标
	void drawAllyUnit(Graphics g, int i) {
		// Statuses are single bits. 1 (normal) and 256 (defeated) show nothing; each of 2 to 128
		// selects a status icon action, drawn on the unit.
		if (allies[i].status != 256 && allies[i].status != 1) {
			switch (allies[i].status) {
			case 2:
				allySprites[i].setAction(1, false);
				break;
			case 4:
				allySprites[i].setAction(6, false);
				break;
			case 8:
				allySprites[i].setAction(4, false);
				break;
			case 16:
				allySprites[i].setAction(5, false);
				break;
			case 32:
				allySprites[i].setAction(0, false);
				break;
			case 64:
				allySprites[i].setAction(2, false);
				break;
			case 128:
				allySprites[i].setAction(3, false);
				break;
			default:
				break;
			}
			allySprites[i].posX = allies[i].x;
			allySprites[i].posY = allies[i].y;
			allySprites[i].draw(g, 0, 0);
			allySprites[i].advanceFrame();
		}
	}

	// 绘制敌方异常状态图标
	void drawEnemyUnit(Graphics g, int i) {
		// Same status-to-icon mapping as drawAllyUnit, for enemies.
		if (enemies[i].status != 256 && enemies[i].status != 1) {
			switch (enemies[i].status) {
			case 2:
				enemySprites[i].setAction(1, false);
				break;
			case 4:
				enemySprites[i].setAction(6, false);
				break;
			case 8:
				enemySprites[i].setAction(4, false);
				break;
			case 16:
				enemySprites[i].setAction(5, false);
				break;
			case 32:
				enemySprites[i].setAction(0, false);
				break;
			case 64:
				enemySprites[i].setAction(2, false);
				break;
			case 128:
				enemySprites[i].setAction(3, false);
				break;
			default:
				break;
			}
			enemySprites[i].posX = enemies[i].x;
			enemySprites[i].posY = enemies[i].y;
			enemySprites[i].draw(g, 0, 0);
			enemySprites[i].advanceFrame();
		}
	}

	// 计数达到指定帧数后返回true并清零
	boolean waitTicks(int ticks) {
		// Returns true on the call after ticks false calls, then resets: waitTicks(3) is false on
		// calls 1 to 3 and true on call 4. The counter is shared, so two waits must never overlap.
		if (waitCounter >= ticks) {
			waitCounter = 0;
			return true;
		}
		waitCounter++;
		return false;
	}

	void drawFlash(Graphics g) {
		if (!screenFlash) {
			return;
		}
		// Fills white on even counts: a duration of 3 flashes on frames 0 and 2 and then resets
		// all flash fields.
		if (flashCounter % 2 == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		flashCounter++;
		if (flashCounter >= flashDuration) {
			flashCounter = 0;
			flashDuration = 0;
			screenFlash = false;
		}
	}

	/**
	 * flashCounter is not reset here; drawFlash clears it when a flash ends.
	 */
	void startFlash(int frames) {
		screenFlash = true;
		flashDuration = (short) frames;
	}

	/**
	 * Sets the skill-effect level back to 0 on each frame unless fullHeal is set, so the 100
	 * written when skill 42 or 45 starts lasts only as long as its effect.
	 */
	void resetFullHeal(Graphics g) {
		if (!fullHeal && GameScene.skillEffect.level > 0) {
			GameScene.skillEffect.level = 0;
		}
	}

	// 计算灵兽伤害并施加附加效果
	void computeSummonDamage() {
		// Base damage per living enemy is half the caster's higher attack stat: attack 80 and
		// magic 60 give 40. Defeated enemies keep 0. The effect for the chosen summon follows.
		pendingDamage = null;
		pendingDamage = new short[enemies.length];
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status != 256) {
				pendingDamage[i] = (short) (1 * (allies[targetIndex].attack >= allies[targetIndex].magicAttack
						? allies[targetIndex].attack : allies[targetIndex].magicAttack) / 2);
			}
		}
		switch (summonId) {
		case 0:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].status != 256) {
					enemies[i].setStatus(2, 5);
				}
			}
			break;
		case 1: {
			// Summon 1 confuses, with no turn limit, the last enemy whose status is exactly 1, or
			// index 0 when there is none.
			byte last = 0;
			for (byte i = 0; i < enemies.length; i++) {
				if (enemies[i].status == 1) {
					last = i;
				}
			}
			enemies[last].setStatus(16, 32767);
			break;
		}
		case 2:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].status != 256) {
					enemies[i].setStatus(4, 5);
				}
			}
			break;
		case 3: {
			// 吸取目标一半生命
			int drained = enemies[enemyIndex].hp / 2;
			// Summon 3 drains half of enemyIndex's hp: hp 91 loses 45 and keeps 46, and the caster
			// regains 45 up to maxHp.
			enemies[enemyIndex].hp -= drained;
			enemyDamageNumbers[enemyIndex] = new FloatingText(-drained, (byte) 1, this);
			if (enemies[enemyIndex].hp <= 0) {
				enemies[enemyIndex].status = 256;
				enemyEffects[enemyIndex].setAction(56, false);
				enemyAnimating[enemyIndex] = true;
				enemyEffects[enemyIndex].animEnded = false;
				enemyCount--;
			} else {
				enemyEffects[enemyIndex].setAction(54, false);
				enemyAnimating[enemyIndex] = true;
				enemyEffects[enemyIndex].animEnded = false;
			}
			allies[targetIndex].hp += drained;
			if (allies[targetIndex].hp >= allies[targetIndex].maxHp) {
				allies[targetIndex].hp = allies[targetIndex].maxHp;
			}
			allyEffects[targetIndex].setAction(0, false);
			allyAnimating[targetIndex] = true;
			allyEffects[targetIndex].animEnded = false;
			break;
		}
		case 4:
			// Summon 4 puts every living ally back to status 1.
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status != 256) {
					allies[i].setStatus(1, 32767);
				}
			}
			break;
		case 5:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].status != 256) {
					enemies[i].setStatus(8, 5);
				}
			}
			break;
		case 6:
			// Summon 6 refills every living ally's MP and shows the amount restored in style 4.
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status != 256) {
					allyDamageNumbers[i] = new FloatingText(allies[i].maxMp - allies[i].mp, (byte) 4, this);
					allies[i].mp = allies[i].maxMp;
				}
			}
			break;
		case 7:
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status != 256) {
					allies[i].addBuff(4, 5);
					allies[i].addBuff(8, 5);
				}
			}
			break;
		case 8:
			// Summon 8 plays effect 4 on each fallen ally and stores the last one in focusIndex
			// for stepSummon to wait on, or the caster when no ally has fallen.
			focusIndex = -1;
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].status == 256) {
					allyEffects[i].setAction(4, true);
					allyAnimating[i] = true;
					focusIndex = (byte) i;
				}
			}
			if (focusIndex == -1) {
				focusIndex = targetIndex;
			}
			break;
		default:
			break;
		}
	}

	// 道具效果
	public void applyItem(byte slot, Creature[] targets, byte target) {
		// Only category 5 items do anything here. Items with levelReq 0 or 1 act on index target;
		// other items act on every unit in targets. Revival is checked first, so an item that
		// revives and heals does both in one call.
		ItemData item = ItemData.items[Fighter.itemSlots[5][slot][0]];
		switch (item.category) {
		case 5:
			for (int i = 0; i < targets.length; i++) {
				if (item.levelReq == 2 || item.levelReq == 3 || i == target) {
					if (targets[i].status == 256 && item.usable) {
						targets[i].setStatus(1, 32767);
						if (targets instanceof Fighter[]) {
							allyCount++;
							allyEffects[i].setAction(0, false);
							allyAnimating[i] = true;
						} else {
							enemyEffects[i].setAction(0, false);
							enemyAnimating[i] = true;
						}
					}
					// Flat hp gain, capped at maxHp.
					if (item.statusOne != 0 && targets[i].status != 256) {
						targets[i].hp += item.statusOne;
						if (targets instanceof Fighter[]) {
							allyEffects[i].setAction(0, false);
							allyAnimating[i] = true;
							allyDamageNumbers[i] = new FloatingText(item.statusOne, (byte) 2, this);
						}
						targets[i].hp = (short) Math.min(targets[i].hp, targets[i].maxHp);
					}
					if (item.statusTwo != 0 && targets[i].status != 256) {
						// Percentage hp gain: maxHp 300 with statusTwo 20 gives 60, then capped.
						targets[i].hp += targets[i].maxHp * item.statusTwo / 100;
						if (targets instanceof Fighter[]) {
							allyEffects[i].setAction(0, false);
							allyAnimating[i] = true;
							allyDamageNumbers[i] = new FloatingText(targets[i].maxHp * item.statusTwo / 100, (byte) 2, this);
						}
						targets[i].hp = (short) Math.min(targets[i].hp, targets[i].maxHp);
					}
					if (item.statusThree != 0 && targets[i].status != 256) {
						targets[i].mp += item.statusThree;
						if (targets instanceof Fighter[]) {
							allyEffects[i].setAction(0, false);
							allyAnimating[i] = true;
							allyDamageNumbers[i] = new FloatingText(item.statusThree, (byte) 4, this);
						}
						targets[i].mp = (short) Math.min(targets[i].mp, targets[i].maxMp);
					}
					if (item.statusFour != 0 && targets[i].status != 256) {
						targets[i].mp += targets[i].maxMp * item.statusFour / 100;
						if (targets instanceof Fighter[]) {
							allyEffects[i].setAction(0, false);
							allyAnimating[i] = true;
							allyDamageNumbers[i] = new FloatingText(targets[i].maxMp * item.statusFour / 100, (byte) 4, this);
						}
						targets[i].mp = (short) Math.min(targets[i].mp, targets[i].maxMp);
					}
					// Each of these flags cures one status back to 1: stackable 2, equippable 8,
					// sellable 4, droppable 16, tradable 32, rare 64, hidden 128. The cure effect
					// plays only when that ally's effect slot is not already animating.
					if (item.stackable && targets[i].status == 2) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.equippable && targets[i].status == 8) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.sellable && targets[i].status == 4) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.droppable && targets[i].status == 16) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.tradable && targets[i].status == 32) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.rare && targets[i].status == 64) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					if (item.hidden && targets[i].status == 128) {
						if (targets instanceof Fighter[] && !allyAnimating[i]) {
							allyEffects[i].setAction(1, false);
							allyAnimating[i] = true;
						}
						targets[i].setStatus(1, 32767);
					}
					// iconIndex adds rage; a negative result becomes 100, and the total is capped
					// at 100, so rage 90 plus 20 gives 100.
					if (item.iconIndex != 0) {
						if (targets instanceof Fighter[]) {
							allyEffects[i].setAction(2, false);
							allyAnimating[i] = true;
						}
						((Fighter) targets[i]).rage += item.iconIndex;
						if (((Fighter) targets[i]).rage < 0) {
							((Fighter) targets[i]).rage = 100;
						}
						((Fighter) targets[i]).rage = (byte) Math.min(((Fighter) targets[i]).rage, 100);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	// 技能效果：单体结果写入lastDamage/healAmount，群体结果写入pendingDamage
	public void applySkill(byte skillId, Creature[] targets, byte target) {
		// pendingDamage is created fresh and zeroed on every call. Damage comes from the opposing
		// side's actor: when targets is the ally array the attacker is enemies[enemyIndex],
		// otherwise allies[targetIndex]. element is read from Summon.elements for the skill's row.
		pendingDamage = null;
		pendingDamage = new short[targets.length];
		byte element = Summon.elements[skillId / 6];
		System.out.println("skill id " + skillId);
		switch (skillId) {
		// Cases 0 and 1 heal a fixed amount; case 2 heals 30 percent of maxHp, so 400 gives 120.
		case 0:
			healAmount = 50;
			break;
		case 1:
			healAmount = 100;
			break;
		case 2:
			healAmount = targets[target].maxHp * 30 / 100;
			break;
		case 3:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					pendingDamage[i] = (short) (targets[i].maxHp * 30 / 100);
				}
			}
			break;
		// Revives a fallen target at half maxHp and adds it back to allyCount when it is an ally.
		case 4:
			healAmount = 0;
			if (targets[target].status == 256) {
				targets[target].setStatus(1, 32767);
				healAmount = targets[target].maxHp / 2;
				if (targets instanceof Fighter[]) {
					allyCount++;
				}
			}
			break;
		// This and cases 17, 29, 41 and 47 are instant kills: 32767 for a target of the matching
		// type that is not a boss or a player, and normal skill damage for the rest.
		case 5:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets[i].type == 2 && !((Monster) targets[i]).isBoss) {
						pendingDamage[i] = 32767;
					} else {
						pendingDamage[i] = Creature.skillPower[skillId / 6][skillId % 6];
					}
				}
			}
			break;
		// Status skills such as 6, 37 and 43 apply their status when GameUtil.random(100) is below
		// 50, and set lastDamage to 0.
		case 6:
			if (GameUtil.random(100) < 50) {
				targets[target].setStatus(4, 3);
			}
			lastDamage = 0;
			break;
		case 7:
			if (targets instanceof Fighter[]) {
				lastDamage = enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			} else {
				lastDamage = allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			}
			if (GameUtil.random(100) < 50) {
				targets[target].setStatus(2, 3);
			}
			break;
		case 8:
			if (targets instanceof Fighter[]) {
				lastDamage = enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			} else {
				lastDamage = allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			}
			if (GameUtil.random(100) < 50) {
				targets[target].setStatus(4, 3);
			}
			break;
		case 9:
			targets[target].setStatus(128, 3);
			lastDamage = 0;
			break;
		case 10:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(8, 5);
				}
			}
			pendingDamage = null;
			break;
		case 11:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(2, 5);
					}
				}
			}
			break;
		case 12:
			lastDamage = Creature.skillPower[skillId / 6][skillId % 6];
			System.out.println("m_damage " + lastDamage);
			if (targets instanceof Fighter[]) {
				lastDamage = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			} else {
				lastDamage = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[target]);
			}
			System.out.println("m_damage 2 " + lastDamage);
			break;
		case 13:
			targets[target].setStatus(128, 3);
			lastDamage = 0;
			break;
		case 14:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(4, 3);
				}
			}
			pendingDamage = null;
			break;
		case 15:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(64, 3);
					}
				}
			}
			break;
		case 16:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], targets[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(64, 5);
					}
				}
			}
			break;
		case 17:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (allies[i].status != 256) {
						if (allies[i].type == 4 && !allies[i].isPlayer) {
							pendingDamage[i] = 32767;
						} else {
							pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						}
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (enemies[i].status != 256) {
					if (enemies[i].type == 4 && !enemies[i].isBoss) {
						pendingDamage[i] = 32767;
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
				}
			}
			break;
		case 18:
			targets[target].addBuff(512, 3);
			lastDamage = 0;
			break;
		case 19:
			targets[target].addBuff(64, 5);
			lastDamage = 0;
			break;
		case 20:
			targets[target].addBuff(32, 3);
			lastDamage = 0;
			break;
		case 21:
			targets[target].addBuff(16, 3);
			lastDamage = 0;
			break;
		case 22:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(128, 5);
				}
			}
			pendingDamage = null;
			break;
		case 23:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(4096, 5);
				}
			}
			pendingDamage = null;
			break;
		case 24:
			if (targets instanceof Fighter[]) {
				lastDamage = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[target]);
				break;
			}
			lastDamage = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[target]);
			break;
		case 25:
			targets[target].setStatus(32, 3);
			if (targets instanceof Fighter[]) {
				lastDamage = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[target]);
				break;
			}
			lastDamage = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[target]);
			break;
		case 26:
			targets[target].addBuff(256, 3);
			healAmount = 0;
			break;
		case 27:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i].status != 256) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						targets[i].setStatus(32, 3);
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					targets[i].setStatus(32, 3);
				}
			}
			break;
		case 28:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i].status != 256) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						targets[i].setStatus(32, 5);
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					targets[i].setStatus(32, 5);
				}
			}
			break;
		case 29:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (allies[i].status != 256) {
						if (allies[i].type == 0 && !allies[i].isPlayer) {
							pendingDamage[i] = 32767;
						} else {
							pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						}
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (enemies[i].status != 256) {
					if (enemies[i].type == 0 && !enemies[i].isBoss) {
						pendingDamage[i] = 32767;
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
				}
			}
			break;
		case 30:
			targets[target].addBuff(1, 3);
			healAmount = 0;
			break;
		// Adds a tenth of each living target's maxHp: 250 gives 25.
		case 31:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					pendingDamage[i] += targets[i].maxHp / 10;
				}
			}
			break;
		case 32:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(256, 1);
				}
			}
			pendingDamage = null;
			break;
		case 34:
			// 生命上限提高30%，满血时当前生命同步提高
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					// A unit at full hp gains hp together with maxHp, so 200 becomes 260 for both;
					// otherwise only maxHp grows.
					if (targets[i].maxHp == targets[i].hp) {
						targets[i].hp = targets[i].maxHp += targets[i].maxHp * 30 / 100;
					} else {
						targets[i].maxHp += targets[i].maxHp * 30 / 100;
					}
				}
			}
			pendingDamage = null;
			break;
		case 35:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(2, 5);
				}
			}
			pendingDamage = null;
			break;
		case 36:
			if (targets instanceof Fighter[]) {
				lastDamage = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[target]);
				break;
			}
			lastDamage = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[target]);
			break;
		case 37:
			if (GameUtil.random(100) < 50) {
				targets[target].setStatus(8, 3);
			}
			lastDamage = 0;
			break;
		case 38:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(8, 3);
					}
				}
			}
			break;
		case 39:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
				}
			}
			break;
		case 40:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(8, 5);
					}
				}
			}
			break;
		case 41:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (allies[i].status != 256) {
						if (allies[i].type == 1 && !allies[i].isPlayer) {
							pendingDamage[i] = 32767;
						} else {
							pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						}
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (enemies[i].status != 256) {
					if (enemies[i].type == 1 && !enemies[i].isBoss) {
						pendingDamage[i] = 32767;
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
				}
			}
			break;
		case 42:
			if (targets instanceof Fighter[]) {
				lastDamage = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[target]);
				break;
			}
			lastDamage = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[target]);
			break;
		case 43:
			if (GameUtil.random(100) < 50) {
				targets[target].setStatus(16, 3);
			}
			lastDamage = 0;
			break;
		case 44:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					targets[i].addBuff(2048, 3);
				}
			}
			pendingDamage = null;
			break;
		case 45:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(16, 3);
					}
				}
			}
			break;
		case 46:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					if (targets instanceof Fighter[]) {
						pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
					if (GameUtil.random(100) < 50) {
						targets[i].setStatus(16, 5);
					}
				}
			}
			break;
		case 47:
			if (targets instanceof Fighter[]) {
				for (int i = 0; i < targets.length; i++) {
					if (allies[i].status != 256) {
						if (allies[i].type == 3 && !allies[i].isPlayer) {
							pendingDamage[i] = 32767;
						} else {
							pendingDamage[i] = (short) enemies[enemyIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], allies[i]);
						}
					}
				}
				break;
			}
			for (int i = 0; i < targets.length; i++) {
				if (enemies[i].status != 256) {
					if (enemies[i].type == 3 && !enemies[i].isBoss) {
						pendingDamage[i] = 32767;
					} else {
						pendingDamage[i] = (short) allies[targetIndex].skillDamage(element, Creature.skillPower[skillId / 6][skillId % 6], enemies[i]);
					}
				}
			}
			break;
		case 48:
			healAmount = 50;
			break;
		case 49:
			healAmount = 0;
			if (targets[target].status == 2) {
				targets[target].setStatus(1, 32767);
			}
			break;
		case 50:
			targets[target].setStatus(1, 32767);
			healAmount = 0;
			break;
		case 51:
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].status != 256) {
					pendingDamage[i] = 500;
				}
			}
			break;
		case 52:
			// Heals to full directly and reports the missing amount as healAmount.
			healAmount = targets[target].maxHp - targets[target].hp;
			targets[target].hp = targets[target].maxHp;
			break;
		// Like case 4, but the target comes back at full maxHp.
		case 53:
			healAmount = 0;
			if (targets[target].status == 256) {
				targets[target].setStatus(1, 32767);
				healAmount = targets[target].maxHp;
				if (targets instanceof Fighter[]) {
					allyCount++;
				}
			}
			break;
		default:
			break;
		}
	}

	// 我方回合结束后结算敌方异常状态
	void handleEnemyPoison() {
		// Enemy status tick, run after every ally has acted. Step 0 applies status damage; when
		// applyStatusDamage returns true, the wait in step 1 is skipped. Step 1 waits for
		// focusIndex's animation unless that enemy has fallen or none is alive.
		switch (step) {
		case 0:
			if (applyStatusDamage(enemies)) {
				step += 2;
				break;
			}
			step++;
			break;
		case 1:
			if (pickFirstEnemy() == -1) {
				step++;
				break;
			}
			if (!enemies[focusIndex].animDone && enemies[focusIndex].status != 256) {
				break;
			}
			setAllEnemyState(0, true);
			step++;
			break;
		case 2:
			// Sets enemyIndex one below the first living enemy so that advanceEnemyTurn lands on
			// it or on the next able one: a first living index of 0 gives -1, then 0. endTurn then
			// runs on each living enemy.
			if ((enemyIndex = pickFirstEnemy()) != -1) {
				state = 11;
				enemyIndex--;
				advanceEnemyTurn();
				setAllAllyState(0, true);
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].status != 256) {
						enemies[i].endTurn();
					}
				}
			} else {
				checkBattleEnd();
			}
			step = 0;
			break;
		default:
			break;
		}
	}

	// 敌方回合结束后结算我方异常状态
	void handleAllyPoison() {
		// Mirror for allies after the enemy side has acted. It ends in the command menu for the
		// first able ally, and endTurn runs on each living ally.
		switch (step) {
		case 0:
			if (applyStatusDamage(allies)) {
				step += 2;
				break;
			}
			step++;
			break;
		case 1:
			if (allies[focusIndex].animDone) {
				step++;
			}
			break;
		case 2:
			if ((targetIndex = pickFirstAlly()) != -1) {
				state = 1;
				menuPhase = 1;
				targetIndex--;
				advanceAllyTurn();
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].status != 256) {
						allies[i].endTurn();
					}
				}
			} else {
				checkBattleEnd();
			}
			step = 0;
			break;
		default:
			break;
		}
	}

	// 击败敌人获得的经验
	int calcExp(Creature target) {
		// Base experience is (L*L + L + 1) / 2 + 2, so level 10 gives 55 + 2 = 57. Purchase flag 2
		// doubles it. It is halved when the first ally is above level 20 and more than 10 levels
		// above the enemy.
		int base = (target.level * target.level + target.level + 1) / 2 + 2;
		int exp = GameScene.hasPurchaseFlag(2) ? 2 * base : base;
		if (allies[0].level > 20 && allies[0].level > target.level + 10) {
			exp /= 2;
		}
		return exp;
	}

	// 击败敌人获得的金钱
	int calcGold(Monster target) {
		// Gold is goldDrop plus GameUtil.random(5), halved unless purchase flag 1 is set, then
		// tripled. goldDrop 20 with a roll of 3 gives 23, so 11 * 3 = 33 without the flag and 69
		// with it.
		int base = target.goldDrop + GameUtil.random(5);
		return (GameScene.hasPurchaseFlag(1) ? base : base / 2) * 3;
	}

	// 结算持续伤害与异常状态回合数，无伤害时返回true
	boolean applyStatusDamage(Creature[] units) {
		// For each living unit with a status, statuses 2, 32 and 64 deal 5 percent of maxHp, at
		// least 1: maxHp 150 gives 7, and maxHp 10 gives 1. damage keeps its last assigned value
		// across units, so the return value reflects the last unit that had a status.
		int damage = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].status != 256 && units[i].status != 1) {
				switch (units[i].status) {
				case 2:
					damage = Math.max(units[i].maxHp * 5 / 100, 1);
					break;
				case 4:
					damage = 0;
					break;
				case 8:
					damage = 0;
					break;
				case 16:
					damage = 0;
					break;
				case 32:
					damage = Math.max(units[i].maxHp * 5 / 100, 1);
					break;
				case 64:
					damage = Math.max(units[i].maxHp * 5 / 100, 1);
					break;
				case 128:
					damage = 0;
					break;
				default:
					break;
				}
				if (damage != 0) {
					units[i].hp -= damage;
					if (units instanceof Fighter[]) {
						allies[i].setAction(7, true);
						allyDamageNumbers[i] = new FloatingText(-damage, (byte) 1, this);
						if (units[i].hp <= 0) {
							units[i].hp = 0;
							units[i].setStatus(256, 32767);
							units[i].setAction(9, true);
							allyCount--;
						} else {
							allyEffects[i].setAction(54, true);
							allyAnimating[i] = true;
						}
					} else {
						enemyDamageNumbers[i] = new FloatingText(-damage, (byte) 1, this);
						enemies[i].setAction(3, true);
						enemies[i].idle = false;
						if (units[i].hp <= 0) {
							units[i].hp = 0;
							enemyCount--;
							units[i].setStatus(256, 32767);
							totalExp += calcExp(enemies[i]);
							totalGold += calcGold(enemies[i]);
							enemyEffects[i].setAction(56, true);
							enemyAnimating[i] = true;
						} else {
							enemyEffects[i].setAction(54, true);
							enemyAnimating[i] = true;
						}
					}
				}
				// Uses up one status turn; reaching 0 restores status 1 with an unlimited count.
				if (--units[i].statusTurns <= 0) {
					units[i].status = 1;
					units[i].statusTurns = Integer.MAX_VALUE;
				}
				focusIndex = (byte) i;
			}
		}
		if (damage == 0) {
			return true;
		}
		return false;
	}

	void drawMessage(Graphics g) {
		drawMessageBar(g);
	}

	/**
	 * In the result phase each message stays for 20 frames before the next one, and the confirm
	 * keys skip ahead at once. After the last message, battleRunning is cleared.
	 */
	void handleResult() {
		if (!GameScreen.isKeyJustPressed(256) && !GameCanvasBase.isSoftKey2JustPressed()) {
			if (messages != null) {
				if (messageIndex < messages.length - 1) {
					frameTimer++;
					if (frameTimer >= 20) {
						frameTimer = 0;
						messageIndex++;
					}
				} else {
					frameTimer++;
					if (frameTimer >= 20) {
						frameTimer = 0;
						GameUtil.log("回到游戏场景");
						game.battleRunning = false;
					}
				}
			}
		} else if (messages != null) {
			if (messageIndex < messages.length - 1) {
				frameTimer = 0;
				messageIndex++;
			} else {
				game.battleRunning = false;
			}
		}
	}

	// 全灭时弹出的复活菜单，返回0为放弃，1为免费复活，3为付费复活
	byte showReviveMenu(Graphics g) {
		// Blocking modal loop with its own pacing of about 100 ms per frame: poll keys, draw the
		// full-screen list and description, handle a choice, flush the frame, then idle until the
		// deadline. Soft key 1 gives up and returns 0.
		menuRunning = true;
		Dialog.selectedRow = 1;
		while (menuRunning) {
			long deadline = System.currentTimeMillis() + 100L;
			GameScreen.updateKeys();
			int left = 10;
			int top = 10;
			short width = (short) (screenWidth - 20);
			int listHeight = 100;
			Dialog.drawRoundFrameWithMarks(g, 0, 0, 240, 320, 0, 0, Dialog.backgroundColors, true, true);
			g.setColor(0xffffff);
			Dialog.drawList(g, reviveOptionsSimple[0], left, top + 5, width, listHeight - 10, Dialog.selectedRow);
			int descTop = 144;
			int descHeight = 80;
			Dialog.drawRoundFrame(g, left, descTop, width, descHeight, 10, 10, Dialog.barColors);
			Dialog.drawScrollingText(g, reviveOptionsSimple[1][Dialog.selectedRow - 1], left + 5, descTop + 2,
					width - 10, descHeight - 4, Dialog.colorText, font);
			Dialog.drawButtonLabels(g, yesNoOptions[0], yesNoOptions[1], true);
			if (!Dialog.navigateList() && !GameCanvasBase.isSoftKey2JustPressed()) {
				if (GameScreen.isSoftKey1JustPressed()) {
					menuRunning = false;
					return 0;
				}
			} else {
				switch (Dialog.selectedRow) {
				case 1:
					// The counter rises on every request, refused ones included. Past 3, a message
					// shows and the menu stays open; otherwise GameScene.accessSystemRecord(0, 1)
					// runs and 1 is returned.
					freeRetries++;
					if (freeRetries > 3) {
						Dialog.showMessage(g, "免费三次已用完", 16, 2);
						break;
					}
					GameScene.accessSystemRecord(0, 1);
					menuRunning = false;
					return 1;
				case 2:
					// The paid option returns 3 only when the dialog reports success; otherwise
					// the menu stays open.
					if (Dialog.sendSmsDialog(canvasGraphics, promptTexts[0][2], itemTable[0][2][0],
							itemTable[0][2][1], itemTable[0][2][2])) {
						menuRunning = false;
						return 3;
					}
					break;
				default:
					break;
				}
			}
			GameScreen.clearKeys();
			GameScreen.instance.flushFrame();
			// Idles until this frame's 100 ms deadline has passed.
			while (deadline > System.currentTimeMillis()) {
				GameUtil.idle();
			}
		}
		return 0;
	}
}
