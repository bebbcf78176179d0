import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: it owns the screen number, runs the tick loop, routes the keys to
 * KeyHandler and keeps the hero record with its save slots. Every tick draws into an offscreen
 * image, which paint() copies to the display.
 */
public final class MainCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor so the static repaintScreen reaches the one canvas.
	 */
	private static MainCanvas instance;
	private final Gblade midlet;

	Player2 data;
	/* the hero of each save slot, read at start */
	Player2[] heroes = new Player2[3];
	/* the save slot in use */
	int slot;
	int screen;
	int dashWindow;
	long frameCount;
	boolean busy;
	int menuMode;
	Prompt pending = new Prompt();
	MenuList menu = new MenuList();
	ScreenCursor menuCursor = new ScreenCursor();
	/* settings: music on (1) or off (0), and the help page shown */
	int[] settings = { 1, 0 };
	Image screenImage;
	private final KeyHandler keys = new KeyHandler();
	private final int[] stack = new int[8];
	private int stackSize;
	private Thread loop;
	private DataInputStream in;
	private DataOutputStream out;

	public MainCanvas(Gblade midlet) {
		this.midlet = midlet;
		instance = this;
		// Full-screen mode is set before the size is read, so the sizes cover the whole display.
		setFullScreenMode(true);
		Core.screenWidth = getWidth();
		Core.screenHeight = getHeight();
		// Align and the offscreen graphics must exist before BattleLogic is built, and data needs
		// battle.counts, so this order has to hold.
		Core.align = new Align();
		Core.align.x = Core.screenWidth / 2;
		Core.align.y = Core.screenHeight / 2;
		screenImage = Image.createImage(Core.screenWidth, Core.screenHeight);
		Core.align.graphics = screenImage.getGraphics();
		Core.battle = new BattleLogic(this);
		data = new Player2(Core.battle.counts.eventCount);
		Core.heroLogic = new BattleStateHandler(this);
		Core.entityAi = new EntityAi(this);
		Core.world = new WorldLogic();
		byte[] b = SaveStore.read("settings.sav");
		if (b != null)
			settings = readInts(b);
		SoundPlayer.loadPlayers(this);
		SoundPlayer.setVolume(settings[0] * 60);
		Core.battle.playMusic(0);
		// The start screen shows a slot as empty while its hero's hp is 0 or less.
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new Player2(Core.battle.counts.eventCount);
			b = SaveStore.read("hero" + i + ".sav");
			if (b != null)
				transfer(heroes[i], b);
		}
		Core.battle.loadHeroSprite(data.heroType);
		screen = 20;
	}

	/* A new hero (no status, quests at their start) at the start map; the opening event (0) runs once the map is in. */
	private void newGame() {
		data = new Player2(Core.battle.counts.eventCount);
		Core.battle.battleState = new BattleState();
		Core.battle.loadQuests();
		data.level = 1;
		data.expToNext = 100;
		data.statA = data.statB = data.statC = data.statD = 5;
		data.bagCount = 1;
		data.questCount = 1;
		data.mapId = 1901;
		data.spawnX = 120;
		data.spawnY = 200;
		data.direction = 6;
		// refreshStats runs before hp and mp are filled, so they start at the current maxima.
		Core.battle.refreshStats();
		data.hp = data.maxHp;
		data.mp = data.maxMp;
		WorldLogic.addItem(0, 1);
		WorldLogic.addItem(185, 3);
		WorldLogic.addItem(160, 1);
		WorldLogic.assignQuickSlot(1, 185, 2, 0, 1);
		WorldLogic.loadIcons(2);
		// nextMap and a transition timer of 8 hand the move to the loading screen, as enterField
		// does.
		Core.battle.battleActor.nextMap = data.mapId;
		Core.battle.map.eventEntry = false;
		Core.battle.counter.transitionTimer = 8;
		screen = 11;
	}

	// Loop
	//------------------------------------------
	protected void showNotify() {
		// There is one loop thread per showing. hideNotify clears loop, run sees it is no longer
		// current and ends, and the next show starts a new thread.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void hideNotify() {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			// The tick holds the canvas lock, the same one the key handlers take, so keys never
			// change state mid-tick.
			synchronized (this) {
				tick();
			}
			repaint();
			serviceRepaints();
			// The frame is 66 ms scaled by align.speed as a percentage, never below 100: speed 150
			// gives 99 ms, less the time the tick took.
			long wait = 66L * Math.max(100, Core.align.speed) / 100 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, wait));
			} catch (InterruptedException e) {
			}
		}
	}

	/* One tick: the work and the drawing of the current screen. */
	void tick() {
		frameCount++;
		BattleLogic battle = Core.battle;
		Graphics g = Core.align.graphics;
		// A running event takes the whole tick, and the screen switch below is skipped.
		if (battle.eventMode) {
			EventCmd c = battle.commands[battle.commandPointer];
			// Each command is set up once; paused stays true until the command finishes and clears
			// it.
			if (!battle.paused) {
				battle.setUpCommand();
				battle.paused = true;
			}
			WorldLogic.renderFrame();
			if (c.kind == 11) {
				// a lesson of the tutorial: the hero moves with the camera on him, the hub shows once opened, the lesson's line (the command's text) shows
				String[] text = battle.events[battle.eventIndex].texts[battle.commandPointer];
				Core.heroLogic.update();
				battle.focusCamera(data.posX, data.posY, 14);
				// the double tap's windows close as on the field
				if (dashWindow > 0)
					dashWindow--;
				if (battle.counter.dashCooldown > 0)
					battle.counter.dashCooldown--;
				if (menuMode != 0) {
					WorldLogic.updateMenu();
					if (battle.cursor.cooldown > 0)
						battle.cursor.cooldown--;
				}
				Core.fillRect(0, 0, Core.screenWidth, 20, 0, g);
				Core.setColor(255, 255, 255);
				Core.drawText(text.length > 0 ? text[0] : "", Core.align.x, 3, 2, g);
				// steps the other lessons' code counts: ticks walked (1), dashes (3), the skill page (param) reached (5)
				if (c.sub == 1 && data.state == 4 || c.sub == 3 && data.state == 6)
					battle.counter.fadeTimer++;
				if (c.sub == 5 && battle.cursor.groupIndex == c.param)
					battle.counter.fadeTimer = c.param;
				// a lesson of flag 1 ends when its steps (param) are done and the hero stands (3): the skill page comes up on the skill that the opening gave (after 5), the hub closes after the binding (7)
				if (c.flag == 1 && battle.counter.fadeTimer >= c.param && data.state == 3) {
					if (c.sub == 5) {
						battle.cursor.slotIndex = 1;
						WorldLogic.loadIcons(3);
					}
					if (c.sub == 7)
						menuMode = 0;
					// Clearing paused makes the next tick set up the command after this one.
					battle.commandPointer++;
					battle.paused = false;
				}
			} else
				Core.world.runEventCommand(c.kind);
			return;
		}
		switch (screen) {
		case 25:
			// The opening event starts on the first field tick while it is unvisited; returning
			// skips the field update on that tick.
			if (!data.visited[0]) {
				battle.eventIndex = 0;
				battle.startEvent();
				return;
			}
			Core.world.updateFrame();
			// Checked again because updateFrame may change the screen or start an event.
			if (screen == 25 && !battle.eventMode)
				battle.drawOverlay();
			break;
		case 28:
			Core.world.updateFrame();
			WorldLogic.renderFrame();
			if (menuMode != 0)
				WorldLogic.updateMenu();
			break;
		case 11:
			WorldLogic.enterMap();
			break;
		case 31:
			WorldLogic.warpMap();
			break;
		case 32:
			WorldLogic.updateMenu();
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			BattleLogic.flushEffects();
			if (screen == 0)
				battle.showStatusMenu();
			else if (screen == 1)
				battle.showEquipMenu();
			else if (screen == 2)
				battle.showBagMenu();
			else if (screen == 3)
				battle.showSkillMenu();
			else if (screen == 4)
				battle.showQuestMenu();
			else
				battle.showSystemMenu();
			if (battle.cursor.cooldown > 0)
				battle.cursor.cooldown--;
			if (battle.cursor.frameTimer > 0)
				battle.cursor.frameTimer--;
			break;
		case 22:
			BattleLogic.flushEffects();
			drawTrainer(g);
			break;
		case 27:
			drawWorldMap(g);
			break;
		case 23:
			BattleLogic.flushEffects();
			drawShop(g);
			break;
		case 20:
			// the start screen: each save slot with its hero's level, or empty (no save, or one deleted by prompt 21)
			Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0x182028, g);
			for (int i = 0; i < heroes.length; i++) {
				Core.fillRect(Core.align.x - 70, 90 + i * 36, 140, 28, i == slot ? 0x806020 : 0x303030, g);
				Core.setColor(255, 255, 255);
				Core.drawText((i + 1) + "   " + (heroes[i].hp > 0 ? "Lv" + heroes[i].level : "空"), Core.align.x, 96 + i * 36, 2, g);
			}
			Core.drawText("删除", Core.screenWidth - 30, Core.screenHeight - 18, 1, g);
			break;
		case 33:
			BattleLogic.flushEffects();
			Core.fadeBlack(12, g);
			for (int i = 0; i < 2; i++) {
				Core.fillRect(Core.align.x - 50, Core.align.y - 20 + i * 24, 100, 20, i == menuCursor.index ? 0x806020 : 0x303030, g);
				Core.setColor(255, 255, 255);
				Core.drawText(battle.messages[i == 0 ? 26 : 28], Core.align.x, Core.align.y - 18 + i * 24, 2, g);
			}
			break;
		case 34:
			drawMessage(g);
			break;
		}
	}

	/* A yes/no pair under a question, the answer at subIndex highlighted. */
	private static void drawChoice(String question, int answer, Graphics g) {
		Core.fillRect(20, Core.align.y - 20, Core.screenWidth - 40, 44, 0x202040, g);
		Core.setColor(255, 255, 255);
		Core.drawText(question, Core.align.x, Core.align.y - 16, 2, g);
		Core.drawText((answer == 0 ? "$4" : "$8") + "是", Core.align.x - 30, Core.align.y + 4, 2, g);
		Core.drawText((answer == 1 ? "$4" : "$8") + "否", Core.align.x + 30, Core.align.y + 4, 2, g);
	}

	/*
	 * The shop (23): the bag tabs and the category tabs on top; below, the goods of the tab
	 * (state 1-3) or the grid of the chosen bag to sell from (state 4-5); the gold at the bottom.
	 */
	private void drawShop(Graphics g) {
		BattleLogic battle = Core.battle;
		MenuCursor c = battle.cursor;
		Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0x182028, g);
		String[] tabs = { "武器", "铠甲", "头盔", "手套", "鞋子", "饰品", "药品", "宝石" };
		for (int i = 0; i < data.bagCount; i++) {
			// A bag tab is bright only while the cursor is on the bag row (state 0).
			Core.fillRect(4 + i * 30, 4, 28, 16, c.groupIndex == i ? (c.state == 0 ? 0xC08020 : 0x705020) : 0x303840, g);
			Core.setColor(255, 255, 255);
			Core.drawText("包" + (i + 1), 18 + i * 30, 5, 2, g);
		}
		// Page 1 shows only the first six tabs.
		int tabCount = c.pageIndex == 1 ? 6 : 8;
		for (int i = 0; i < tabCount; i++) {
			Core.fillRect(4 + i * 29, 24, 27, 16, c.state >= 1 && c.state <= 3 && c.itemIndex == i ? 0xC08020 : 0x303840, g);
			Core.setColor(255, 255, 255);
			Core.drawText(tabs[i], 17 + i * 29, 25, 2, g);
		}
		if (c.state >= 1 && c.state <= 3) {
			// At most eight goods show, from scrollOffset on.
			for (int row = 0; row < 8 && row + c.scrollOffset < battle.battleActor.listCount; row++) {
				UnitTarget e = battle.battleActor.shopEntries[row + c.scrollOffset];
				int y = 46 + row * 28;
				Core.fillRect(4, y, Core.screenWidth - 8, 26, c.state >= 2 && c.slotIndex == row ? 0x705020 : 0x283038, g);
				battle.drawItemIcon(e.itemId, 6, y + 3, g);
				Core.setColor(255, 255, 255);
				Core.drawText(e.itemId == 999 ? "神秘护手" : battle.items[e.itemId].name, 30, y + 6, 1, g);
				Core.drawText("$4" + e.price + "G", Core.screenWidth - 40, y + 6, 2, g);
			}
			if (c.state >= 2 && c.selectFlag != 0 && c.slotIndex + c.scrollOffset < battle.battleActor.listCount) {
				ItemDef item = battle.items[battle.battleActor.shopEntries[c.slotIndex + c.scrollOffset].itemId];
				Core.drawText("Lv" + item.minLevel + " 售价" + item.sellPrice, Core.align.x, Core.screenHeight - 40, 2, g);
			}
		} else {
			SlotBuffer bag = data.bags[c.groupIndex];
			for (int s = 0; s < 24; s++) {
				// Eight columns of 28 px over three rows: slot 10 sits at column 2, row 1, x 64, y
				// 88.
				int x = 8 + (s % 8) * 28, y = 60 + (s / 8) * 28;
				Core.fillRect(x, y, 26, 26, c.state >= 4 && c.itemIndex == s ? 0xC08020 : bag.equipped[s] ? 0x406040 : 0x283038, g);
				if (bag.counts[s] > 0) {
					battle.drawItemIcon(bag.itemIds[s], x + 3, y + 3, g);
					if (bag.counts[s] > 1) {
						Core.setColor(255, 255, 255);
						Core.drawText("" + bag.counts[s], x + 14, y + 12, 1, g);
					}
				}
			}
			if (c.state >= 4 && bag.counts[c.itemIndex] > 0) {
				ItemDef item = battle.items[bag.itemIds[c.itemIndex]];
				Core.setColor(255, 255, 255);
				Core.drawText(bag.names[c.itemIndex] == null ? item.name : bag.names[c.itemIndex], Core.align.x, 150, 2, g);
				// The sale offer is the unit price times the stack, e.g. 15G times 3 is 45G.
				Core.drawText("售价 $4" + item.sellPrice * bag.counts[c.itemIndex] + "G", Core.align.x, 168, 2, g);
			}
		}
		Core.setColor(255, 255, 255);
		Core.drawText("金钱 $4" + data.gold + "G", 8, Core.screenHeight - 20, 1, g);
		if (c.state == 3)
			drawChoice("购买这个物品吗？", c.subIndex, g);
		else if (c.state == 5)
			drawChoice("出售这个物品吗？", c.subIndex, g);
	}

	/* The trainer (22): five rows of skill ranks on offer, with level and price; yes/no in state 1. */
	private void drawTrainer(Graphics g) {
		BattleActor list = Core.battle.battleActor;
		MenuCursor c = Core.battle.cursor;
		Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0x182028, g);
		Core.setColor(255, 255, 255);
		Core.drawText("剑术导师", Core.align.x, 6, 2, g);
		for (int row = 0; row < 5 && row + c.scrollOffset < list.trainCount; row++) {
			TrainEntry e = list.trainEntries[row + c.scrollOffset];
			int y = 30 + row * 44;
			Core.fillRect(4, y, Core.screenWidth - 8, 40, c.groupIndex == row ? 0x705020 : 0x283038, g);
			Core.setColor(255, 255, 255);
			Core.drawText(Core.battle.skillNames[e.id] + " " + (e.rank + 1) + "级", 10, y + 4, 1, g);
			// The requirement shows in colour 1 while the hero's level is below it, and in colour
			// 2 once it is met.
			Core.drawText((data.level < e.requiredLevel ? "$1" : "$2") + "需要等级 " + e.requiredLevel, 10, y + 21, 1, g);
			Core.drawText("$4" + e.costGold + "G", Core.screenWidth - 40, y + 12, 2, g);
		}
		Core.setColor(255, 255, 255);
		Core.drawText("金钱 $4" + data.gold + "G", 8, Core.screenHeight - 20, 1, g);
		if (c.state == 1)
			drawChoice("学习这个技能吗？", c.itemIndex, g);
	}

	/* The world map (27): the board, a box for each cell that holds a map, the cursor's cell and its name. */
	private static void drawWorldMap(Graphics g) {
		BattleLogic battle = Core.battle;
		Core.drawImage(battle.worldMapImages[0], 0, 0, g);
		Core.drawFrame(battle.boardFrame, Core.align.x, Core.align.y, 0, 0, 0, g);
		int left = Core.align.x - 115, top = 60;
		// 14 rows by 23 columns of 10 px cells, 115 px either side of centre; the current map uses
		// image 2, the others image 1.
		for (int r = 0; r < 14; r++)
			for (int c = 0; c < 23; c++)
				if (battle.worldMapIds[r][c] != 0)
					Core.drawImage(battle.worldMapImages[battle.worldMapIds[r][c] == battle.map.id ? 2 : 1], left + c * 10, top + r * 10, g);
		Core.drawFrame(battle.cursorSprite, left + battle.mapCursor.col * 10 + 5, top + battle.mapCursor.row * 10 + 5, 0, 0, (int) (Core.battle.game.frameCount & 1), g);
		String[] map = BattleLogic.mapInfo(battle.worldMapIds[battle.mapCursor.row][battle.mapCursor.col]);
		Core.setColor(255, 255, 255);
		Core.drawText(map == null ? "" : map[3], Core.align.x, top + 150, 2, g);
	}

	/* Fire on the world map: with a teleport scroll (160) in the bags, offers the trip to the cell's map. */
	private void askTeleport() {
		BattleLogic battle = Core.battle;
		String[] map = BattleLogic.mapInfo(battle.worldMapIds[battle.mapCursor.row][battle.mapCursor.col]);
		// Nothing happens on an empty cell or on the map already loaded.
		if (map == null || Integer.parseInt(map[0]) == battle.map.id)
			return;
		// The first scroll found, bag by bag, is the one offered; target is the map id, and index
		// and extra are its columns 4 and 5.
		for (int b = 0; b < data.bagCount; b++)
			for (int s = 0; s < 24; s++)
				if (data.bags[b].counts[s] > 0 && data.bags[b].itemIds[s] == 160) {
					pending.target = Integer.parseInt(map[0]);
					pending.index = Integer.parseInt(map[4]);
					pending.extra = Integer.parseInt(map[5]);
					battle.cursor.sourceBag = b;
					battle.cursor.columnIndex = s;
					battle.showMessage(33, true, true);
					return;
				}
	}

	/* The message of pending.action in a box, with yes/no when it asks. */
	private void drawMessage(Graphics g) {
		BattleLogic.flushEffects();
		Core.fillRect(10, Core.align.y - 30, Core.screenWidth - 20, 60, 0x202040, g);
		Core.setColor(255, 255, 255);
		String text = Core.battle.messages[pending.action];
		// A message without text shows its number instead.
		Core.drawText(text == null ? "" + pending.action : text, Core.align.x, Core.align.y - 24, 2, g);
		if (pending.active) {
			Core.drawText((pending.flag == 0 ? "$4" : "$8") + "是", Core.align.x - 30, Core.align.y + 6, 2, g);
			Core.drawText((pending.flag == 1 ? "$4" : "$8") + "否", Core.align.x + 30, Core.align.y + 6, 2, g);
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	static void repaintScreen() {
		instance.repaint();
		instance.serviceRepaints();
	}

	// Keys
	//------------------------------------------
	protected synchronized void keyPressed(int k) {
		if (Core.battle.eventMode) {
			keys.handleEventKey(k);
			return;
		}
		switch (screen) {
		case 25:
		case 28:
			keys.handleKey(k);
			break;
		case 27:
			// 53, 50 and 56 are Canvas.KEY_NUM5, KEY_NUM2 and KEY_NUM8, so the keypad mirrors
			// fire, up and down throughout.
			if (k == -5 || k == 53)
				askTeleport();
			else
				KeyHandler.handleMapKey(k);
			break;
		case 34:
			KeyHandler.confirmSelection(k);
			break;
		case 32:
			keys.handleMenuKey(k);
			break;
		case 0:
			KeyHandler.handleStatKey(k);
			break;
		case 1:
			KeyHandler.handleEquipKey(k);
			break;
		case 2:
			KeyHandler.handleBagKey(k);
			break;
		case 3:
			KeyHandler.handleSkillKey(k);
			break;
		case 4: {
			// quest page: up/down pick an accepted quest, fire asks to hand in a finished one
			BattleLogic b = Core.battle;
			if (k == -7) {
				screen = 32;
				b.cursor.actionMode = -1;
			} else if ((k == -1 || k == 50) && b.cursor.itemIndex > 0)
				b.cursor.itemIndex--;
			else if ((k == -2 || k == 56) && b.questSlot(b.cursor.itemIndex + 1) >= 0)
				b.cursor.itemIndex++;
			else if ((k == -5 || k == 53) && b.questDone(b.questSlot(b.cursor.itemIndex))) {
				// target 1 marks a hand-in; index holds the quest id.
				pending.target = 1;
				pending.index = data.quests[b.questSlot(b.cursor.itemIndex)];
				b.showMessage(0, true, false);
			}
			break;
		}
		case 5:
			KeyHandler.handleSaveKey(k);
			break;
		case 22:
			KeyHandler.handleTrainerKey(k);
			break;
		case 23:
			KeyHandler.handleShopKey(k);
			break;
		case 20:
			// up and down pick a slot, fire plays it (a new game in an empty one), the right soft key asks to delete its save
			if (k == -1 || k == 50)
				slot = (slot + heroes.length - 1) % heroes.length;
			else if (k == -2 || k == 56)
				slot = (slot + 1) % heroes.length;
			else if (k == -5 || k == 53) {
				// screen is set to 11 first; an empty slot's newGame sets it again.
				screen = 11;
				enterField();
			} else if (k == -7 && heroes[slot].hp > 0) {
				pending.target = slot;
				Core.battle.showMessage(21, true, true);
			}
			break;
		case 33:
			if (k == -1 || k == -2 || k == 50 || k == 56)
				menuCursor.index ^= 1;
			else if (k == -5 || k == 53)
				Core.battle.showMessage(menuCursor.index == 0 ? 26 : 28, menuCursor.index != 0, menuCursor.index != 0);
			break;
		}
	}

	/* Letting go of a direction ends a walk. */
	protected synchronized void keyReleased(int k) {
		// The release of any key does this, not only a direction's.
		busy = false;
		if (data.state == 4) {
			data.state = 3;
			data.animFrame = 0;
		}
	}

	// Screen stack
	//------------------------------------------
	void pushState(int s) {
		// When full, the oldest entry is dropped: a ninth push loses the first.
		if (stackSize == stack.length) {
			System.arraycopy(stack, 1, stack, 0, stack.length - 1);
			stackSize--;
		}
		stack[stackSize++] = s;
	}

	int nextScreen(boolean pop) {
		// An empty stack returns the field (25); pop is ignored and the top is always removed.
		return stackSize == 0 ? 25 : stack[--stackSize];
	}

	// Saves
	//------------------------------------------
	/* Saves the hero (and the monsters of his map) into his slot. */
	void saveHero() {
		// The monster records are written before the hero's.
		WorldLogic.saveMonsters(0);
		WorldLogic.saveMonsters(1);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// out is set only for this write, since io() writes whenever in is null.
			out = new DataOutputStream(bytes);
			transferHero(data);
			out.flush();
			out = null;
			byte[] b = bytes.toByteArray();
			SaveStore.write("hero" + slot + ".sav", b, b.length);
			// The new bytes are read back into the slot's record so the start screen shows them
			// without rereading the file.
			transfer(heroes[slot], b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Saves the settings; the music follows its switch. */
	void saveSettings() {
		// Four big-endian bytes per setting, read back by readInts; trailing bytes short of four
		// are ignored.
		byte[] b = new byte[settings.length * 4];
		for (int i = 0; i < settings.length; i++)
			Core.writeInt(b, i * 4, settings[i]);
		SaveStore.write("settings.sav", b, b.length);
		// Volume is 60 with music on and 0 with it off.
		SoundPlayer.setVolume(settings[0] * 60);
		if (settings[0] == 0)
			SoundPlayer.stopSound();
		else
			Core.battle.playMusic(0);
	}

	/* Loads the saved hero (a new game without one) and sends him to his map behind the loading screen (11). */
	void enterField() {
		byte[] b = SaveStore.read("hero" + slot + ".sav");
		if (b == null) {
			newGame();
			return;
		}
		transfer(data, b);
		WorldLogic.loadIcons(2);
		Core.battle.loadHeroSprite(data.heroType);
		Core.battle.refreshStats();
		data.spawnX = data.posX;
		data.spawnY = data.posY;
		data.state = 3;
		Core.battle.battleActor.nextMap = data.mapId;
		Core.battle.map.eventEntry = false;
		// Cleared so an event running before doesn't carry over into the loaded hero.
		Core.battle.eventMode = false;
		Core.battle.counter.transitionTimer = 8;
	}

	/* List A, the music switch: up and down pick on (row 0) or off (row 1), fire sets it. */
	void moveList(int key, int step) {
		if (key == -1 || key == 50)
			menu.cursor = Math.max(0, menu.cursor - step);
		else if (key == -2 || key == 56)
			menu.cursor = Math.min(1, menu.cursor + step);
		else if (key == -5 || key == 53) {
			// Fire on row 0 switches music on, fire on row 1 switches it off, and either saves at
			// once.
			settings[0] = menu.cursor == 0 ? 1 : 0;
			saveSettings();
		}
	}

	/* List B, the key help: up and down move along its lines. */
	void scrollList(int key, int step) {
		if (key == -1 || key == 50)
			menu.cursor = Math.max(0, menu.cursor - step);
		else if (key == -2 || key == 56)
			menu.cursor = Math.min(BattleLogic.HELP.length - 1, menu.cursor + step);
	}

	private static int[] readInts(byte[] b) {
		int[] v = new int[b.length / 4];
		for (int i = 0; i < v.length; i++)
			v[i] = Core.readInt(b, i * 4);
		return v;
	}

	/* Reads a saved hero record into p. */
	private void transfer(Player2 p, byte[] b) {
		in = new DataInputStream(new ByteArrayInputStream(b));
		try {
			transferHero(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
	}

	/* Reads (while in is open) or writes every saved field, in one order for both. */
	private void transferHero(Player2 p) throws IOException {
		p.posX = io(p.posX);
		p.posY = io(p.posY);
		p.direction = io(p.direction);
		p.heroType = io(p.heroType);
		p.difficulty = io(p.difficulty);
		p.hp = io(p.hp);
		p.mp = io(p.mp);
		p.level = io(p.level);
		p.exp = io(p.exp);
		p.expToNext = io(p.expToNext);
		p.totalExp = io(p.totalExp);
		p.gold = io(p.gold);
		p.freePoints = io(p.freePoints);
		p.statA = io(p.statA);
		p.statB = io(p.statB);
		p.statC = io(p.statC);
		p.statD = io(p.statD);
		p.skillPoints = io(p.skillPoints);
		p.itemEffect = io(p.itemEffect);
		// Short fields are stored as four-byte ints and cast back.
		p.mapId = (short) io(p.mapId);
		p.previousMap = (short) io(p.previousMap);
		p.questCount = io(p.questCount);
		p.questItemCount = io(p.questItemCount);
		p.tier = (short) io(p.tier);
		p.bagCount = io(p.bagCount);
		// Booleans travel as 0 or 1, and any nonzero reads true. The array lengths set how many
		// values are read, so they must match those at save time.
		for (int i = 0; i < p.visited.length; i++)
			p.visited[i] = io(p.visited[i] ? 1 : 0) != 0;
		for (int i = 0; i < p.questFlags.length; i++)
			p.questFlags[i] = io(p.questFlags[i]);
		for (int i = 0; i < p.discovered.length; i++)
			p.discovered[i] = io(p.discovered[i] ? 1 : 0) != 0;
		for (int i = 0; i < p.quests.length; i++) {
			p.quests[i] = (short) io(p.quests[i]);
			p.questTypes[i] = io(p.questTypes[i]);
			p.killCounts[i] = io(p.killCounts[i]);
		}
		for (int i = 0; i < p.questItemIds.length; i++) {
			p.questItemIds[i] = (short) io(p.questItemIds[i]);
			p.questItemCounts[i] = (short) io(p.questItemCounts[i]);
			p.questItemQuest[i] = (short) io(p.questItemQuest[i]);
		}
		for (int i = 0; i < 8; i++) {
			QuickSlot q = p.quickSlots[i];
			q.source = (byte) io(q.source);
			q.page = (short) io(q.page);
			q.slot = (short) io(q.slot);
			q.itemId = (short) io(q.itemId);
			q.used = io(q.used);
		}
		for (int t = 0; t < 2; t++)
			for (int i = 0; i < 18; i++) {
				p.skills[t][i].rank = io(p.skills[t][i].rank);
				p.skills[t][i].quickSlot = io(p.skills[t][i].quickSlot);
				p.skills[t][i].useCount = io(p.skills[t][i].useCount);
			}
		for (int i = 0; i < 12; i++)
			p.skillCooldowns[i] = (short) io(p.skillCooldowns[i]);
		for (int i = 0; i < 6; i++) {
			EquipSlot e = p.equipSlots[i];
			e.itemId = (short) io(e.itemId);
			e.bag = (short) io(e.bag);
			e.slotIndex = (short) io(e.slotIndex);
			e.flag = io(e.flag);
		}
		for (int b = 0; b < 7; b++) {
			SlotBuffer s = p.bags[b];
			s.count = io(s.count);
			for (int i = 0; i < 24; i++) {
				s.itemIds[i] = (short) io(s.itemIds[i]);
				s.counts[i] = (short) io(s.counts[i]);
				s.equipped[i] = io(s.equipped[i] ? 1 : 0) != 0;
				s.socketCount[i] = (byte) io(s.socketCount[i]);
				s.socketCounter[i] = (byte) io(s.socketCounter[i]);
				for (int k = 0; k < 3; k++) {
					s.sockets[i][k] = (byte) io(s.sockets[i][k]);
					s.socketValues[i][k] = (byte) io(s.socketValues[i][k]);
					s.socketOrder[i][k] = (byte) io(s.socketOrder[i][k]);
				}
				s.grade[i] = (short) io(s.grade[i]);
				s.statA[i] = (short) io(s.statA[i]);
				s.statB[i] = (short) io(s.statB[i]);
				s.statC[i] = (short) io(s.statC[i]);
				s.statD[i] = (short) io(s.statD[i]);
				s.identified[i] = io(s.identified[i] ? 1 : 0) != 0;
				// A null name is written as an empty string and reads back as "", not null.
				s.names[i] = in != null ? in.readUTF() : s.names[i];
				if (out != null)
					out.writeUTF(s.names[i] == null ? "" : s.names[i]);
			}
		}
		p.skill.required = io(p.skill.required);
		p.skill.used = io(p.skill.used);
		p.skill.quest = io(p.skill.quest);
		// Quest stages belong to the live hero only; a record read into heroes leaves them unread.
		if (p == data)
			for (int q = 0; q < Core.battle.questDefs.length; q++)
				Core.battle.questDefs[q].stage = io(Core.battle.questDefs[q].stage);
	}

	private int io(int v) throws IOException {
		// An open in wins, so reading and writing never mix in one pass.
		if (in != null)
			return in.readInt();
		out.writeInt(v);
		return v;
	}
}
