import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The central game state: the hero's world, its monsters, objects and events, the tables read at
 * start, and the game logic that moves, hits and draws them. MainCanvas creates the one instance
 * and every file reaches it as Core.battle.
 */
final class BattleLogic {
	MainCanvas game;
	Counter counter = new Counter();
	Counts counts = new Counts();
	Bonuses bonuses = new Bonuses();
	BattleState battleState = new BattleState();
	BattleActor battleActor = new BattleActor();
	MenuCursor cursor = new MenuCursor();
	MapState map = new MapState();
	PathTable paths = new PathTable();
	DialogText dialogText = new DialogText();
	MapCursor mapCursor = new MapCursor();
	Companion companion = new Companion();

	Monster[] monsters = new Monster[32];
	MonsterDef[] monsterDefs = new MonsterDef[84];
	Button2[] savedMonsters = new Button2[30];
	MapObject[] objects = new MapObject[20];
	Spark[] sparks = new Spark[10];
	HitMark[] hitMarks = new HitMark[2];
	Popup[] damagePopups = new Popup[32];
	GroundItem[] groundItems = new GroundItem[2];
	EventCmd[] commands = new EventCmd[400];
	EventDef[] events;
	ItemDef[] items;
	QuestDef[] questDefs;
	RankCost[] rankCosts = new RankCost[28];
	short[][] rankLevels = new short[6][5];
	int[][] worldMapIds = new int[14][23];
	int[][] worldMapExits = new int[14][23];
	short[] equipCategories = { 2, 5, 1, 3, 0, 4 };
	String[] gemPrefixes = new String[14];
	String[] runePrefixes = new String[9];
	String[] messages = new String[80];
	/* skill names, index tree * 18 + i (skills.txt) */
	String[] skillNames = new String[36];
	/* maxHp, maxMp, attack, defense as they would be after the change under the menu cursor (refreshPreview) */
	int[] preview = new int[4];
	/* item sets: the three label affixes (80..93) of each set 1..10 */
	int[][] itemSets = new int[10][];

	Image[] iconImages;
	int[] iconUseCount;
	int[] itemFlags = new int[18];
	Image[] effectImages = new Image[18];
	String imagePath = "eff/";
	Image[] worldMapImages = new Image[5];
	Image skipIcon;
	/* the last world frame, shown again by flushEffects */
	private Image lastFrame;

	int commandPointer;
	int eventIndex;
	boolean paused;
	boolean canSkip;
	/* an event owns the tick and the keys */
	boolean eventMode;
	int viewLeft, viewTop, viewRight, viewBottom;
	long lastStepTime;
	long lastTick;

	SpriteSet heroSprite = new SpriteSet();
	SpriteSet ringSprite = new SpriteSet();
	SpriteSet castSprite = new SpriteSet();
	SpriteSet skill2Sprite = new SpriteSet();
	SpriteSet skill3Sprite = new SpriteSet();
	SpriteSet skill4Sprite = new SpriteSet();
	SpriteSet skill5Sprite = new SpriteSet();
	SpriteSet skill6Sprite = new SpriteSet();
	SpriteSet levelUpAnim = new SpriteSet();
	SpriteSet statusLayer = new SpriteSet();
	SpriteSet buttonFrame = new SpriteSet();
	SpriteSet cursorSprite = new SpriteSet();
	SpriteSet boardFrame = new SpriteSet();
	SpriteSet menuBackground = new SpriteSet();
	SpriteSet iconSheet = new SpriteSet();
	SpriteSet equipPageSprite = new SpriteSet();
	SpriteSet bagPageSprite = new SpriteSet();
	SpriteSet skillPageSprite = new SpriteSet();
	SpriteSet questPageSprite = new SpriteSet();
	SpriteSet dialogSprite = new SpriteSet();
	SpriteSet hitSprite = new SpriteSet();
	SpriteSet[] objectSprites = new SpriteSet[20];
	SpriteSet[] monsterSprites = new SpriteSet[84];

	/* exits of the current map: left, top, right, bottom, map, spawn x, spawn y */
	private int[][] exits = new int[0][];

	BattleLogic(MainCanvas game) {
		this.game = game;
		for (int i = 0; i < monsters.length; i++)
			monsters[i] = new Monster();
		for (int i = 0; i < savedMonsters.length; i++)
			savedMonsters[i] = new Button2();
		for (int i = 0; i < objects.length; i++) {
			objects[i] = new MapObject();
			objectSprites[i] = new SpriteSet();
		}
		for (int i = 0; i < sparks.length; i++)
			sparks[i] = new Spark();
		for (int i = 0; i < hitMarks.length; i++)
			hitMarks[i] = new HitMark();
		for (int i = 0; i < damagePopups.length; i++)
			damagePopups[i] = new Popup();
		for (int i = 0; i < groundItems.length; i++)
			groundItems[i] = new GroundItem();
		for (int i = 0; i < commands.length; i++)
			commands[i] = new EventCmd();
		for (int i = 0; i < rankCosts.length; i++)
			rankCosts[i] = new RankCost();
		for (int i = 0; i < monsterSprites.length; i++) {
			monsterSprites[i] = new SpriteSet();
			monsterDefs[i] = new MonsterDef();
		}
		loadTables();
	}

	// Tables
	//------------------------------------------
	/* Reads every table of /res/data once. */
	private void loadTables() {
		String[] lines = Core.readLines("items.txt");
		int iconCount = 1;
		items = new ItemDef[1000];
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			ItemDef item = new ItemDef();
			item.id = Integer.parseInt(f[0]);
			item.name = f[1];
			item.category = Integer.parseInt(f[2]);
			item.kind = Integer.parseInt(f[3]);
			item.minLevel = Integer.parseInt(f[4]);
			item.hidden = Integer.parseInt(f[5]);
			item.price = Integer.parseInt(f[6]);
			item.sellPrice = Integer.parseInt(f[7]);
			item.iconId = Short.parseShort(f[8]);
			item.rarity = Short.parseShort(f[9]);
			item.randomGrade = Integer.parseInt(f[10]);
			item.socketType = Integer.parseInt(f[11]);
			items[item.id] = item;
			counts.itemCount = Math.max(counts.itemCount, item.id + 1);
			iconCount = Math.max(iconCount, item.iconId + 1);
		}
		for (int i = 0; i < items.length; i++)
			if (items[i] == null) {
				items[i] = new ItemDef();
				items[i].id = i;
				items[i].hidden = 1;
				items[i].category = -1;
			}
		iconImages = new Image[iconCount];
		iconUseCount = new int[iconCount];

		lines = Core.readLines("monsters.txt");
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			MonsterDef def = monsterDefs[Integer.parseInt(f[0])];
			def.name = f[1];
			def.attackType = Integer.parseInt(f[2]);
			def.maxHp = Integer.parseInt(f[3]);
			def.speed = Integer.parseInt(f[4]);
			def.expReward = Integer.parseInt(f[5]);
			def.goldReward = Integer.parseInt(f[6]);
			def.cooldown = Integer.parseInt(f[7]);
			def.level = Integer.parseInt(f[8]);
			def.drops = shorts(f[9]);
			def.dropCount = def.drops.length;
		}

		loadQuests();

		lines = Core.readLines("events.txt");
		java.util.Vector defs = new java.util.Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			if (f[0].equals("event")) {
				EventDef e = new EventDef();
				e.triggerType = Integer.parseInt(f[1]);
				e.requirement = Integer.parseInt(f[2]);
				e.mapId = Integer.parseInt(f[3]);
				e.left = Integer.parseInt(f[4]);
				e.top = Integer.parseInt(f[5]);
				e.right = Integer.parseInt(f[6]);
				e.bottom = Integer.parseInt(f[7]);
				if (f.length > 8)
					e.quest = Integer.parseInt(f[8]);
				e.commands = new EventCmd[0];
				e.texts = new String[0][];
				defs.addElement(e);
			} else {
				EventDef e = (EventDef) defs.lastElement();
				if (f[0].equals("cmd")) {
					EventCmd c = new EventCmd();
					int[] v = new int[11];
					for (int k = 0; k < v.length && k + 1 < f.length; k++)
						v[k] = Integer.parseInt(f[k + 1]);
					c.kind = v[0];
					c.actor = (short) v[1];
					c.actorKind = v[2];
					c.paramX = v[3];
					c.paramY = v[4];
					c.param = v[5];
					c.groupSize = v[6];
					c.speed = v[7];
					c.flag = v[8];
					c.sub = v[9];
					EventCmd[] more = new EventCmd[e.commands.length + 1];
					System.arraycopy(e.commands, 0, more, 0, e.commands.length);
					more[e.commands.length] = c;
					e.commands = more;
					String[][] texts = new String[more.length][];
					System.arraycopy(e.texts, 0, texts, 0, e.texts.length);
					texts[more.length - 1] = new String[0];
					e.texts = texts;
				} else {
					// a dialogue line of the last command
					String[] text = e.texts[e.texts.length - 1];
					String[] more = new String[text.length + 1];
					System.arraycopy(text, 0, more, 0, text.length);
					more[text.length] = f[1];
					e.texts[e.texts.length - 1] = more;
				}
				e.commandCount = e.commands.length;
			}
		}
		events = new EventDef[defs.size()];
		defs.copyInto(events);
		counts.eventCount = events.length;

		lines = Core.readLines("trainer.txt");
		for (int i = 0, cost = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			if (f[0].equals("levels"))
				rankLevels[Integer.parseInt(f[1])] = shorts(f[2]);
			else {
				rankCosts[cost].level = Short.parseShort(f[1]);
				rankCosts[cost++].gold = Integer.parseInt(f[2]);
			}
		}

		lines = Core.readLines("affixes.txt");
		for (int i = 0, label = 0, suffix = 0, set = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			if (f[0].equals("label"))
				gemPrefixes[label++] = f[1];
			else if (f[0].equals("suffix"))
				runePrefixes[suffix++] = f[1];
			else {
				short[] s = shorts(f[1]);
				itemSets[set] = new int[s.length];
				for (int k = 0; k < s.length; k++)
					itemSets[set][k] = s[k];
				set++;
			}
		}

		lines = Core.readLines("worldmap.txt");
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			int row = Integer.parseInt(f[0]), col = Integer.parseInt(f[1]);
			worldMapIds[row][col] = Integer.parseInt(f[2]);
			worldMapExits[row][col] = Integer.parseInt(f[3], 16);
		}

		lines = Core.readLines("messages.txt");
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			messages[Integer.parseInt(f[0])] = f[1];
		}

		lines = Core.readLines("skills.txt");
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			skillNames[Integer.parseInt(f[0])] = f[1];
		}
	}

	/* A comma-separated list of numbers; "-" is an empty list. */
	static short[] shorts(String s) {
		if (s.equals("-"))
			return new short[0];
		int n = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == ',')
				n++;
		short[] out = new short[n];
		for (int i = 0, start = 0; i < n; i++) {
			int end = s.indexOf(',', start);
			if (end < 0)
				end = s.length();
			out[i] = Short.parseShort(s.substring(start, end).trim());
			start = end + 1;
		}
		return out;
	}

	private static String[] mapLines;

	/* One line of maps.txt (id, zone, area, name, spawn x, spawn y) for the map, or null. */
	static String[] mapInfo(int mapId) {
		if (mapLines == null)
			mapLines = Core.readLines("maps.txt");
		String[] lines = mapLines;
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			if (Integer.parseInt(f[0]) == mapId)
				return f;
		}
		return null;
	}

	/* Zone value of the map: 0 and below no tier toggle, 1 and below peaceful. */
	int zoneLevel(int mapId) {
		String[] f = mapInfo(mapId);
		return f == null ? 0 : Integer.parseInt(f[1]);
	}

	int areaOf(int mapId) {
		String[] f = mapInfo(mapId);
		return f == null ? 0 : Integer.parseInt(f[2]);
	}

	/* The boss arena: the boss's special attack starts from a full timer. */
	void enterSpecialArea() {
		Core.entityAi.specialTimer.ticks = 50;
		counter.deathFlag = 0;
		counter.slowMotion = 0;
	}

	// Maps
	//------------------------------------------
	/* Frees what belongs to the map that is left. */
	void clearMap() {
		for (int i = 0; i < objectSprites.length; i++)
			Core.releaseSprite(objectSprites[i]);
		for (int i = 0; i < paths.active.length; i++) {
			paths.active[i] = false;
			paths.lengths[i] = 0;
		}
		paths.playerLength = 0;
		for (int i = 0; i < sparks.length; i++)
			sparks[i].life = 0;
		for (int i = 0; i < hitMarks.length; i++)
			hitMarks[i].active = false;
		for (int i = 0; i < damagePopups.length; i++)
			damagePopups[i].timer = 0;
		for (int i = 0; i < groundItems.length; i++)
			if (groundItems[i].phase != 0) {
				iconUseCount[items[groundItems[i].kind].iconId]--;
				groundItems[i].phase = 0;
			}
		for (int i = 0; i < monsters.length; i++)
			monsters[i].resetState(0);
		counts.monsterCount = 0;
		counts.objectCount = 0;
		companion.state = 0;
		map.targetIndex = -1;
		map.focusIndex = -1;
		exits = new int[0][];
	}

	/* Loads map map.id: tiles, exits, monsters (restored from mobinfo.sav when it holds this map), objects and ground items. */
	void loadMap() {
		String[] lines = Core.readLines("map" + map.id + ".txt");
		java.util.Vector rows = new java.util.Vector(), exitList = new java.util.Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			if (f[0].equals("row"))
				rows.addElement(f[1]);
			else if (f[0].equals("exit")) {
				int[] e = new int[7];
				for (int k = 0; k < 7; k++)
					e[k] = Integer.parseInt(f[k + 1]);
				exitList.addElement(e);
			} else if (f[0].equals("mob") && counts.monsterCount < monsters.length) {
				Monster m = monsters[counts.monsterCount++];
				m.kind = Integer.parseInt(f[1]);
				m.posX = m.homeX = m.targetX = Integer.parseInt(f[2]);
				m.posY = m.homeY = m.targetY = Integer.parseInt(f[3]);
				m.level = Integer.parseInt(f[4]);
				m.category = Integer.parseInt(f[5]);
				m.flag = Integer.parseInt(f[6]);
				m.name = monsterDefs[m.kind].name;
				m.hp = m.maxHp = monsterDefs[m.kind].maxHp;
				m.speed = monsterDefs[m.kind].speed;
				m.expReward = monsterDefs[m.kind].expReward;
				m.goldReward = monsterDefs[m.kind].goldReward;
				m.dropCount = monsterDefs[m.kind].dropCount;
				m.cooldown = monsterDefs[m.kind].cooldown;
				m.savedParam = map.id;
				m.state = f.length > 7 ? Integer.parseInt(f[7]) : 2;
				m.dir = 4;
				m.timer = Core.randomRange(10, 30);
			} else if (f[0].equals("obj") && counts.objectCount < objects.length) {
				MapObject o = objects[counts.objectCount++];
				o.kind = Integer.parseInt(f[1]);
				o.type = Integer.parseInt(f[2]);
				o.group = Integer.parseInt(f[3]);
				o.x = Short.parseShort(f[4]);
				o.y = Short.parseShort(f[5]);
				o.direction = Short.parseShort(f[6]);
				o.spriteId = Integer.parseInt(f[7]);
				o.name = f[8];
				o.state = 3;
				o.frame = o.frameCount = 0;
				o.pathId = -1;
				if (objectSprites[o.spriteId].loaded == 0)
					Core.loadSprite(500 + o.spriteId, objectSprites[o.spriteId]);
			} else if (f[0].equals("item")) {
				dropItem(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
			}
		}
		map.rows = rows.size();
		map.columns = rows.size() == 0 ? 0 : ((String) rows.elementAt(0)).length();
		map.tiles = new short[map.rows * map.columns];
		for (int r = 0; r < map.rows; r++) {
			String row = (String) rows.elementAt(r);
			for (int c = 0; c < map.columns; c++) {
				char t = c < row.length() ? row.charAt(c) : '#';
				map.tiles[r * map.columns + c] = (short) (t == '#' ? 0x80 : t == '~' ? 0x81 : t == ',' ? 1 : 0);
			}
		}
		map.pixelWidth = map.columns << 4;
		map.pixelHeight = map.rows << 4;
		exits = new int[exitList.size()][];
		exitList.copyInto(exits);
		restoreMonsters();
		for (int i = 0; i < counts.monsterCount; i++)
			if (monsterSprites[monsters[i].kind].loaded == 0)
				Core.loadSprite(300 + monsters[i].kind, monsterSprites[monsters[i].kind]);
		if (hitSprite.loaded == 0)
			Core.loadSprite(12, hitSprite);
		if (skipIcon == null)
			skipIcon = Core.readImage("ui/", 0);
	}

	/* The map of an event entry loads like any other. */
	void loadEventMap() {
		loadMap();
	}

	/* Puts the monsters back where mobinfo.sav saw them, when it was written on this map. */
	private void restoreMonsters() {
		byte[] b = SaveStore.read("mobinfo.sav");
		if (b == null || b.length < 12 || Core.readInt(b, 0) != map.id)
			return;
		int saved = Core.readInt(b, 4);
		for (int i = 0, at = 12; i < saved && i < counts.monsterCount; i++, at += 30) {
			Monster m = monsters[i];
			if (Core.readShort(b, at) != m.kind)
				continue;
			m.state = Core.readShort(b, at + 2);
			m.level = Core.readShort(b, at + 4);
			m.homeX = Core.readInt(b, at + 6);
			m.homeY = Core.readInt(b, at + 10);
			m.posX = m.targetX = Core.readInt(b, at + 14);
			m.posY = m.targetY = Core.readInt(b, at + 18);
			m.dir = Core.readInt(b, at + 22);
			m.moveTicks = Core.readInt(b, at + 26);
		}
	}

	/* True when the world point lies on a solid tile or off the map. */
	boolean isSolid(int x, int y) {
		if (x < 0 || y < 0 || x >= map.pixelWidth || y >= map.pixelHeight)
			return true;
		return (map.tiles[(y >> 4) * map.columns + (x >> 4)] & 0x80) != 0;
	}

	// The hero
	//------------------------------------------
	void loadHeroSprite(int heroType) {
		Core.releaseSprite(heroSprite);
		Core.loadSprite(110 + heroType, heroSprite);
		if (statusLayer.loaded == 0)
			Core.loadSprite(9, statusLayer);
	}

	/* Moves the hero dist px along his heading (back when negative); solid tiles and the edge stop him. */
	void walkPlayer(int dist, boolean freeWalk) {
		Player2 p = game.data;
		int x = p.posX + Core.offsetX(p.angle, dist), y = p.posY + Core.offsetY(p.angle, dist);
		if (!isSolid(x, y)) {
			p.posX = x;
			p.posY = y;
		} else if (freeWalk && !isSolid(x, p.posY)) {
			p.posX = x;
		} else if (freeWalk && !isSolid(p.posX, y)) {
			p.posY = y;
		}
	}

	/* A map exit under the hero starts the map change. */
	boolean tryExitMap() {
		Player2 p = game.data;
		for (int i = 0; i < exits.length; i++) {
			int[] e = exits[i];
			if (p.posX >= e[0] && p.posY >= e[1] && p.posX <= e[2] && p.posY <= e[3]) {
				battleActor.nextMap = (short) e[4];
				p.spawnX = e[5];
				p.spawnY = e[6];
				p.state = 3;
				map.eventEntry = false;
				counter.transitionTimer = 8;
				game.screen = 11;
				return true;
			}
		}
		return false;
	}

	/* Points the camera at x, y and moves it there by at most speed px per axis. */
	void focusCamera(int x, int y, int speed) {
		map.destX = x;
		map.destY = y;
		map.posX += Core.max(-speed, Core.min(speed, x - map.posX));
		map.posY += Core.max(-speed, Core.min(speed, y - map.posY));
		viewLeft = map.posX - Core.align.x;
		viewTop = map.posY - Core.align.y;
		viewRight = viewLeft + Core.screenWidth;
		viewBottom = viewTop + Core.screenHeight;
	}

	/*
	 * Derived stats from level, the four stats, the worn items (grade, rolled stats, affixes) and
	 * the skill-2 buff. hp and mp are kept within the new caps.
	 */
	void refreshStats() {
		Player2 p = game.data;
		int[] stats = { p.statA, p.statB, p.statC, p.statD };
		int weapon = 0, armour = 0;
		bonuses.attackBonus = bonuses.healBonus = bonuses.skillBonus = bonuses.cooldownReduction = 0;
		int extraHp = 0;
		for (int k = 0; k < 6; k++) {
			EquipSlot e = p.equipSlots[k];
			if (e.flag == 0)
				continue;
			SlotBuffer bag = p.bags[e.bag];
			int s = e.slotIndex, power = (items[e.itemId].minLevel + 2) * (bag.grade[s] + 2) / 2;
			if (items[e.itemId].category == 2)
				weapon += power;
			else
				armour += power;
			stats[0] += bag.statA[s];
			stats[1] += bag.statB[s];
			stats[2] += bag.statC[s];
			stats[3] += bag.statD[s];
			for (int n = 0; n < bag.socketCount[s]; n++) {
				int aff = bag.sockets[s][n];
				if (aff >= 94) {
					int v = bag.socketValues[s][n];
					switch ((aff - 94) % 9) {
					case 0: case 1: case 2: case 3:
						stats[(aff - 94) % 9] += v;
						break;
					case 4:
						bonuses.attackBonus += v / 5;
						break;
					case 5:
						bonuses.healBonus += v;
						break;
					case 6:
						bonuses.skillBonus = 1;
						break;
					case 7:
						bonuses.cooldownReduction += v;
						break;
					default:
						extraHp += v * 5;
					}
				} else if (aff >= 80)
					weapon += 3;
			}
		}
		if (bonusSetOf(p.equipSlots[0].bag, p.equipSlots[0].slotIndex) > 0 && p.equipSlots[0].flag != 0)
			weapon += 20;
		bonuses.cooldownReduction = Core.min(bonuses.cooldownReduction, 50);
		p.maxHp = 80 + p.level * 20 + stats[1] * 10 + extraHp;
		p.maxMp = 30 + p.level * 8 + stats[2] * 6;
		p.attack = 10 + p.level * 2 + stats[0] * 3 + weapon;
		p.defense = p.level + stats[3] * 2 + armour;
		if (battleState.powerTimer > 0)
			p.attack += p.attack * battleState.power / 100;
		p.hp = Core.min(p.hp, p.maxHp);
		p.mp = Core.min(p.mp, p.maxMp);
		p.shownHp = p.maxHp;
		p.shownMp = p.maxMp;
	}

	void recalcStats() {
		refreshStats();
	}

	/* The hero's cast ends when the boss is gone; harmless to repeat. */
	void endHeroCast() {
		Player2 p = game.data;
		if (p.state == 10) {
			p.state = 3;
			p.animFrame = p.action = p.phaseCount = 0;
			counter.castFlag = 0;
			counter.locked = 0;
			Core.releaseSprite(skill6Sprite);
		}
	}

	// Combat
	//------------------------------------------
	/* True for a live monster the hero can hit. */
	private boolean targetable(Monster m) {
		return m.state >= 2 && m.state != 19 && m.state != 30 && m.state != 32 && m.category != 31 && (m.kind < 72 || m.kind > 83);
	}

	/*
	 * The hero hits around (posX+dx, posY+dy): each monster in reach loses attack*power/100 hp
	 * and reels (15 in a combo, 16 from a skill); the boss only flashes.
	 */
	boolean hitMonsters(int power, int dx, int dy) {
		Player2 p = game.data;
		int x = p.posX + dx, y = p.posY + dy, reach = dx == 0 && dy == 0 ? 80 : 40;
		boolean hit = false;
		for (int i = 0; i < counts.monsterCount; i++) {
			Monster m = monsters[i];
			if (!targetable(m) || Core.distance(x, y, m.posX, m.posY) >= reach)
				continue;
			int damage = Core.max(1, p.attack * power / 100 - monsterDefs[m.kind].level + Core.randomInt(5));
			m.hp -= damage;
			showDamage(m.posX, m.posY - 40, damage);
			if (m.kind >= 65 && m.kind <= 71) {
				m.cooldown = 4;
				// below half hp, with no minion about, the boss calls two
				if (m.hp < m.maxHp / 2 && (m.state == 2 || m.state == 21) && monsterIndexOf(72, 1) == 0) {
					m.state = 24;
					m.anim = m.auxAnim = m.chargeTicks = 0;
					m.endFrame = Core.lastFrameOf(monsterSprites[m.kind], 11, 4);
				}
			} else if (p.state == 10 && p.action == 4) {
				// skill 4 throws the monster into the air (29); it lands stunned or reeling
				m.state = 29;
				m.airHeight = 1;
				m.airVelocity = 15;
				m.anim = m.auxAnim = m.chargeTicks = 0;
			} else {
				m.state = p.state == 10 ? 16 : 15;
				m.anim = m.auxAnim = m.chargeTicks = 0;
				m.endFrame = Core.lastFrameOf(monsterSprites[m.kind], 26, 4);
				m.angle = Core.angleTo(p.posX, p.posY, m.posX, m.posY);
			}
			HitMark h = hitMarks[hit ? 1 : 0];
			h.active = true;
			h.anim = 0;
			h.x = m.posX;
			h.y = m.posY;
			h.flipped = p.direction == 6;
			h.baseAnim = p.action > 3 ? 3 : p.action;
			h.trailAnim = 4;
			h.frameCount = Core.lastFrameOf(hitSprite, h.trailAnim, 4) + 1;
			hit = true;
		}
		return hit;
	}

	private void showDamage(int x, int y, int value) {
		for (int i = 0; i < damagePopups.length; i++)
			if (damagePopups[i].timer <= 0) {
				damagePopups[i].x = x;
				damagePopups[i].y = y;
				damagePopups[i].value = value;
				damagePopups[i].timer = 12;
				return;
			}
	}

	/* A monster's blow on its attack frame: the hero within reach px loses hp. */
	void monsterStrike(int mob, int reach, int param) {
		Monster m = monsters[mob];
		Player2 p = game.data;
		if (p.state <= 1 || p.invincibleTimer > 0 || Core.distance(m.posX, m.posY, p.posX, p.posY) >= reach + param)
			return;
		hurtHero(monsterDefs[m.kind].level * 4 + 6);
		if (Core.randomInt(100) < param)
			addStatus(1, 90, monsterDefs[m.kind].level + 2);
	}

	/*
	 * Starts status id for ticks: 1 poison (value hp every 15 ticks), 4 fortune (value % more
	 * exp and gold), 5 stun (the hero can't act). Its icon joins the hero's; BattleStateHandler
	 * counts it down and ends it.
	 */
	void addStatus(int id, int ticks, int value) {
		BattleState b = battleState;
		b.buffs[id - 1] = ticks;
		if (id == 1) {
			b.poisonTimer = ticks;
			b.poisonValue = value;
		} else if (id == 4) {
			b.expBonus = b.goldBonus = value;
		} else if (id == 5) {
			b.stunTimer = ticks;
			b.stunValue = value;
			game.data.state = 28;
			game.data.timer = ticks;
		}
		int free = -1;
		for (int i = 0; i < 5; i++) {
			if (b.statusIds[i] == id)
				return;
			if (b.statusIds[i] == 0 && free < 0)
				free = i;
		}
		if (free >= 0) {
			b.statusIds[free] = id;
			b.statusStates[free] = b.statusValues[free] = 0;
		}
	}

	private void hurtHero(int power) {
		Player2 p = game.data;
		int damage = Core.max(1, power - p.defense / 2 - battleState.shieldValue);
		p.hp -= damage;
		p.invincibleTimer = 6;
		showDamage(p.posX, p.posY - 50, damage);
	}

	/* The boss's swing: the hero inside the box is hit. */
	boolean bossStrike(int mob, int left, int top, int right, int bottom) {
		Player2 p = game.data;
		if (p.state <= 1 || p.invincibleTimer > 0 || p.posX < left || p.posX > right || p.posY < top || p.posY > bottom)
			return false;
		hurtHero(monsterDefs[monsters[mob].kind].level * 4 + 10);
		if (p.state > 1 && Core.randomInt(100) < 25)
			addStatus(5, 30, 1);
		return true;
	}

	/* Landing of an airborne monster shakes the ground around it. */
	void landMonster(int mob) {
		Monster m = monsters[mob];
		if (battleActor.mode == 4 && Core.distance(m.posX, m.posY, game.data.posX, game.data.posY) < 30)
			monsterStrike(mob, 30, 0);
	}

	/* Impact of a landing: a hit mark at the monster. */
	void markLanding(int mob, int slot) {
		HitMark h = hitMarks[slot];
		h.active = true;
		h.anim = 0;
		h.x = monsters[mob].posX;
		h.y = monsters[mob].posY;
		h.flipped = false;
		h.baseAnim = 1;
		h.trailAnim = 4;
		h.frameCount = Core.lastFrameOf(hitSprite, 4, 4) + 1;
	}

	/* Moves a monster step px along its heading (back when negative); moveTicks counts the moves. */
	void moveMonster(int mob, int step) {
		Monster m = monsters[mob];
		int x = m.posX + Core.offsetX(m.angle, step), y = m.posY + Core.offsetY(m.angle, step);
		m.moveTicks++;
		if (m.state == 29 || !isSolid(x, y)) {
			m.posX = x;
			m.posY = y;
		}
	}

	/* Picks the engage point beside the hero; past the leash the monster heads home. */
	void pickEngagePoint(int mob) {
		Monster m = monsters[mob];
		Player2 p = game.data;
		if (Core.distance(m.homeX, m.homeY, p.posX, p.posY) > 240 && m.kind < 65) {
			m.state = 5;
			m.targetX = m.homeX;
			m.targetY = m.homeY;
			m.moveTicks = 0;
			return;
		}
		int side = m.posX < p.posX ? -30 : 30;
		m.targetX = p.posX + side;
		m.targetY = p.posY;
	}

	/* Breadth-first search over the tiles; the route is stored with its next node last. */
	void findPath(int fromX, int fromY, int toX, int toY, int mode, int mob) {
		int cols = map.columns, n = map.tiles.length;
		if (cols == 0)
			return;
		int start = (fromY >> 4) * cols + (fromX >> 4), goal = (toY >> 4) * cols + (toX >> 4);
		if (start < 0 || start >= n || goal < 0 || goal >= n)
			return;
		short[] from = new short[n];
		for (int i = 0; i < n; i++)
			from[i] = -1;
		short[] queue = new short[n];
		int head = 0, tail = 0;
		queue[tail++] = (short) start;
		from[start] = (short) start;
		int[] steps = { 1, -1, cols, -cols };
		while (head < tail && from[goal] < 0) {
			int t = queue[head++];
			for (int k = 0; k < 4; k++) {
				int u = t + steps[k];
				if (u < 0 || u >= n || (k < 2 && u / cols != t / cols) || from[u] >= 0 || (map.tiles[u] & 0x80) != 0)
					continue;
				from[u] = (short) t;
				queue[tail++] = (short) u;
			}
		}
		if (from[goal] < 0)
			return;
		int length = 0;
		for (int t = goal; t != start; t = from[t])
			length++;
		short[] nodes = new short[Core.max(1, length)];
		nodes[0] = (short) goal;
		for (int t = goal, i = 0; t != start; t = from[t])
			nodes[i++] = (short) t;
		if (mode == 3) {
			paths.playerNodes = nodes;
			paths.playerLength = length;
			return;
		}
		int slot = 0;
		while (slot < paths.active.length - 1 && paths.active[slot])
			slot++;
		paths.nodes[slot] = nodes;
		paths.lengths[slot] = length;
		paths.active[slot] = true;
		if (mode == 2 || mode == 1) {
			monsters[mob].pathId = (short) slot;
			monsters[mob].state = 7;
			monsters[mob].moveTicks = 0;
		} else if (mode == 4) {
			objects[mob].pathId = (short) slot;
			objects[mob].state = 7;
		} else if (mode == 5) {
			companion.pathId = (short) slot;
			companion.state = 7;
		}
	}

	/* The dead monster's loot falls to the ground. */
	void dropLoot(int mob) {
		Monster m = monsters[mob];
		MonsterDef def = monsterDefs[m.kind];
		if (def.drops.length > 0 && Core.randomInt(100) < 60)
			dropItem(def.drops[Core.randomInt(def.drops.length)], m.posX, m.posY, 1);
	}

	/* An item on the ground, in a free place of the two. */
	private void dropItem(int itemId, int x, int y, int amount) {
		for (int i = 0; i < groundItems.length; i++) {
			GroundItem g = groundItems[i];
			if (g.phase == 0 || g.phase == 3) {
				g.phase = 1;
				g.kind = (short) itemId;
				g.frame = amount;
				g.x = x;
				g.y = y;
				g.mapId = map.id;
				iconUseCount[items[itemId].iconId]++;
				loadIcon(items[itemId].iconId);
				return;
			}
		}
	}

	/* Loads one icon of gicon.res when it isn't loaded. */
	void loadIcon(int iconId) {
		if (iconImages[iconId] != null)
			return;
		byte[] b = Core.readResource("gicon.res");
		for (int j = 0, n = b.length < 2 ? 0 : Core.readShort(b, 0); j < n; j++)
			if (Core.readShort(b, 2 + (j << 3)) == iconId)
				iconImages[iconId] = Core.decodeImage(b, Core.readInt(b, 4 + (j << 3)), Core.readShort(b, 8 + (j << 3)));
	}

	/* A kill counts for every accepted kill quest, and the main quest, on the monster's kind. */
	void countKill(int mob) {
		Player2 p = game.data;
		int kind = monsters[mob].kind;
		for (int q = 0; q < p.questCount; q++) {
			QuestDef d = questDefs[p.quests[q]];
			if (d.type != 2 && d.targetId == kind && d.stage == 3 && p.killCounts[q] < d.targets[0]) {
				p.killCounts[q]++;
				WorldLogic.showQuestProgress(q, kind, p.quests[q]);
			}
		}
	}

	/* Ground items finish appearing; an opened chest (900) gives what it holds (frame). */
	void updateItems() {
		for (int i = 0; i < groundItems.length; i++) {
			GroundItem g = groundItems[i];
			if (g.phase == 1)
				g.phase = 2;
			else if (g.phase == 3 && g.kind == 900 && WorldLogic.addItem(g.frame, 1)) {
				Core.world.showItemGain(g.frame, 1);
				g.phase = 0;
			}
		}
	}

	/* Shots fly on along their shooter's heading and hit the hero they reach; regen time passes. */
	void updateEffects() {
		Player2 p = game.data;
		for (int i = 0; i < sparks.length; i++) {
			Spark s = sparks[i];
			if (s.life <= 0)
				continue;
			s.life--;
			s.x += Core.offsetX(monsters[i].angle, 10);
			s.y += Core.offsetY(monsters[i].angle, 10);
			if (p.state > 1 && p.invincibleTimer == 0 && Core.distance(s.x, s.y, p.posX, p.posY) < 16) {
				hurtHero(monsterDefs[monsters[i].kind].level * 4 + 6);
				s.life = 0;
			}
		}
		if (battleState.buffs[0] > 0 && battleState.buffs[0] % 15 == 0 && p.state > 1)
			p.hp -= battleState.poisonValue;
		map.regenTimer += 66;
	}

	short monsterIndexOf(int id, int mode) {
		for (short i = 0; i < counts.monsterCount; i++)
			if (monsters[i].kind == id && (mode == 0 || monsters[i].state > 1))
				return i;
		return 0;
	}

	static short objectIndexOf(int actorId) {
		for (short i = 0; i < Core.battle.counts.objectCount; i++)
			if (Core.battle.objects[i].kind == actorId)
				return i;
		return 0;
	}

	// Drawing
	//------------------------------------------
	/* The world under the camera: tiles, ground items, objects, monsters and the hero by depth, effects. */
	void renderWorld() {
		Graphics g = Core.align.graphics;
		viewRight = viewLeft + Core.screenWidth;
		viewBottom = viewTop + Core.screenHeight;
		Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, g);
		int cols = map.columns;
		for (int r = Core.max(0, viewTop >> 4); r <= (viewBottom >> 4) && r < map.rows; r++)
			for (int c = Core.max(0, viewLeft >> 4); c <= (viewRight >> 4) && c < cols; c++) {
				int t = map.tiles[r * cols + c];
				Core.fillRect((c << 4) - viewLeft, (r << 4) - viewTop, 16, 16, t == 0x80 ? 0x505050 : t == 0x81 ? 0x2050A0 : t == 1 ? 0xA08850 : 0x408830, g);
			}
		for (int i = 0; i < groundItems.length; i++) {
			GroundItem it = groundItems[i];
			if ((it.phase == 1 || it.phase == 2) && it.mapId == map.id) {
				Image icon = iconImages[items[it.kind].iconId];
				if (icon != null)
					Core.drawImage(icon, it.x - viewLeft - icon.getWidth() / 2, it.y - viewTop - icon.getHeight(), g);
				else
					Core.fillRect(it.x - viewLeft - 5, it.y - viewTop - 10, 10, 10, 0xFFD040, g);
			}
		}
		for (int i = 0; i < counts.objectCount; i++) {
			MapObject o = objects[i];
			if (o.state <= 0)
				continue;
			if (o.state == 30)
				o.frame = Core.stepSprite(objectSprites[o.spriteId], o.x - viewLeft, o.y - viewTop, 2, o.direction, o.frame, g);
			else
				Core.drawLoop(objectSprites[o.spriteId], o.x - viewLeft, o.y - viewTop, o.state == 7 || o.state == 4 ? 1 : 0, o.direction, true, g);
		}
		if (companion.state > 0)
			Core.drawLoop(heroSprite, companion.x - viewLeft, companion.y - viewTop, companion.state == 7 ? 1 : 0, Core.facingOf(companion.angle), true, g);
		// monsters and the hero (-1) from back to front
		int[] order = new int[counts.monsterCount + 1];
		int n = 0;
		for (int i = 0; i < counts.monsterCount; i++)
			if (monsters[i].state > 0)
				order[n++] = i;
		order[n++] = -1;
		for (int i = 1; i < n; i++)
			for (int j = i; j > 0 && footOf(order[j - 1]) > footOf(order[j]); j--) {
				int t = order[j];
				order[j] = order[j - 1];
				order[j - 1] = t;
			}
		for (int i = 0; i < n; i++) {
			int k = order[i];
			if (k < 0) {
				if (game.data.state > 0) {
					Core.heroLogic.render();
					if (game.data.state == 10 && (game.data.action == 2 || counter.castFlag == 1))
						Core.heroLogic.renderOverlay();
				}
			} else if (k == 0 && monsters[0].kind == 65)
				Core.entityAi.drawBoss();
			else if (monsters[k].kind == 2 || monsters[k].kind == 3 || monsters[k].kind == 4 || monsters[k].kind == 59) {
				// WorldLogic's inline kinds stand still in state 8, so drawEntityLayerC/D walk them
				// there. attackType picks the death row as for endFrame: 0 row 26 (drawEntity, C), else 27.
				if (monsterDefs[monsters[k].kind].attackType == 0)
					Core.entityAi.drawEntityLayerC(k);
				else
					Core.entityAi.drawEntityLayerD(k);
			} else if (monsterDefs[monsters[k].kind].attackType == 0)
				Core.entityAi.drawEntity(k);
			else
				Core.entityAi.drawEntityLayerB(k);
		}
		for (int i = 0; i < sparks.length; i++)
			if (sparks[i].life > 0)
				Core.fillRect(sparks[i].x - viewLeft - 3, sparks[i].y - viewTop - 23, 6, 6, 0xFFFF80, g);
		EntityAi.drawHitMarks();
		for (int i = 0; i < damagePopups.length; i++) {
			Popup d = damagePopups[i];
			if (d.timer > 0)
				Core.drawText("$1" + d.value, d.x - viewLeft, d.y - viewTop - (12 - d.timer) * 2, 2, g);
		}
		if (lastFrame == null)
			lastFrame = Image.createImage(Core.screenWidth, Core.screenHeight);
		lastFrame.getGraphics().drawImage(game.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/* Depth of a drawn entity: its feet. */
	private int footOf(int k) {
		return k < 0 ? game.data.posY : monsters[k].posY;
	}

	/* Shows the last world frame again without drawing the world. */
	static void flushEffects() {
		if (Core.battle.lastFrame != null)
			Core.align.graphics.drawImage(Core.battle.lastFrame, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/* The HUD: hp and mp, the quick bar with cooldowns, item popups and the quest message. */
	void drawOverlay() {
		Graphics g = Core.align.graphics;
		Player2 p = game.data;
		Core.fillRect(2, 2, 82, 17, 0, g);
		Core.fillRect(3, 3, 80 * Core.max(0, p.hp) / Core.max(1, p.maxHp), 5, 0xD02020, g);
		Core.fillRect(3, 10, 80 * Core.max(0, p.mp) / Core.max(1, p.maxMp), 5, 0x2040D0, g);
		Core.fillRect(3, 16, 80 * Core.min(p.exp, p.expToNext) / Core.max(1, p.expToNext), 2, 0xE0C020, g);
		Core.setColor(255, 255, 255);
		Core.drawText("Lv" + p.level + "  $4" + p.gold + "G", 88, 2, 1, g);
		int x0 = Core.align.x - 50, y0 = Core.screenHeight - 26;
		for (int i = 0; i < 4; i++) {
			int q = (p.tier << 2) + i, x = x0 + i * 26;
			QuickSlot s = p.quickSlots[q];
			Core.fillRect(x, y0, 24, 24, battleState.cooldownFlash[q] > 0 ? 0xFFFFFF : 0x303030, g);
			if (s.used != 0) {
				if (s.source < 2 && effectImages[s.itemId] == null)
					effectImages[s.itemId] = Core.readImage(imagePath, s.itemId);
				Image icon = s.source < 2 ? effectImages[s.itemId] : iconImages[items[s.itemId].iconId];
				if (icon != null)
					Core.drawImage(icon, x + 2, y0 + 2, g);
				else
					Core.fillRect(x + 4, y0 + 4, 16, 16, s.source < 2 ? 0x60A0FF : 0xFF6060, g);
				if (battleState.cooldowns[q] > 0)
					Core.fillRect(x, y0, 24, 24 * Core.min(battleState.cooldowns[q], 150) / 150 + 1, 0x000000, g);
			}
			Core.setColor(255, 255, 255);
			Core.drawText("" + "1379".charAt(i), x + 1, y0 - 1, 1, g);
			if (battleState.cooldownFlash[q] > 0)
				battleState.cooldownFlash[q]--;
		}
		for (int i = 0; i < counter.popupCount; i++) {
			Core.setColor(255, 255, 255);
			Core.drawText(counter.popupTexts[i], Core.align.x, 40 + i * 16, 2, g);
		}
		if (counter.messageTimer > 0) {
			Core.setColor(255, 255, 255);
			Core.drawText(counter.messageTitle, Core.align.x, 90, 2, g);
			Core.drawText(counter.messageText, Core.align.x, 106, 2, g);
		}
	}

	// Events
	//------------------------------------------
	/* Loads the commands and lines of event eventIndex and hands it the tick. */
	void startEvent() {
		EventDef e = events[eventIndex];
		for (int i = 0; i < e.commands.length; i++) {
			EventCmd c = e.commands[i], b = commands[i];
			b.kind = c.kind;
			b.actor = c.actor;
			b.actorKind = c.actorKind;
			b.paramX = c.paramX;
			b.paramY = c.paramY;
			b.param = c.param;
			b.groupSize = c.groupSize;
			b.speed = c.speed;
			b.flag = c.flag;
			b.sub = c.sub;
			b.toggled = 0;
			b.id = i;
			// an event of lessons (kind 11) is the tutorial, run on screen 28
			if (c.kind == 11)
				game.screen = 28;
		}
		e.commandCount = e.commands.length;
		commands[e.commandCount].kind = 0;
		commandPointer = 0;
		paused = false;
		canSkip = false;
		counter.phase = 0;
		counter.overlayMode = 0;
		eventMode = true;
		if (game.data.state == 4 || game.data.state == 6)
			game.data.state = 3;
	}

	/* Sets up commands[commandPointer] once, before its first tick. */
	void setUpCommand() {
		EventDef e = events[eventIndex];
		if (commandPointer >= e.commandCount)
			return;
		EventCmd c = commands[commandPointer];
		switch (c.kind) {
		case 1: {
			String[] text = e.texts[commandPointer];
			dialogText.lineCount = text.length;
			dialogText.lines = new String[text.length + 2];
			for (int i = 0; i < dialogText.lines.length; i++)
				dialogText.lines[i] = i < text.length ? text[i] : "";
			dialogText.lineIndex = dialogText.lineMode = dialogText.charCount = 0;
			if (dialogSprite.loaded == 0)
				Core.loadSprite(6, dialogSprite);
			break;
		}
		case 2:
			for (int k = 0; k <= c.groupSize; k++) {
				EventCmd m = commands[commandPointer + k];
				int tx = m.paramX, ty = m.paramY;
				if (m.actor == 997 || m.actor == 999 && game.data.heroType == 0) {
					findPath(game.data.posX, game.data.posY, tx, ty, 3, 0);
					if (paths.playerLength > 0)
						game.data.state = 7;
				} else if (m.actor == 999)
					findPath(companion.x, companion.y, tx, ty, 5, 0);
				else if (m.actorKind == 0) {
					short o = objectIndexOf(m.actor);
					findPath(objects[o].x, objects[o].y, tx, ty, 4, o);
				} else {
					short mob = monsterIndexOf(m.actor, 1);
					findPath(monsters[mob].posX, monsters[mob].posY, tx, ty, 2, mob);
				}
			}
			break;
		case 3:
			counter.panelValue = c.paramX;
			counter.panelTarget = c.paramY;
			break;
		case 4:
		case 14:
			counter.fadeTimer = c.kind == 14 ? 12 : 24;
			break;
		case 5:
			if (dialogSprite.loaded == 0)
				Core.loadSprite(6, dialogSprite);
			counter.panelValue = 0;
			counter.panelTarget = Core.lastFrameOf(dialogSprite, 1, 0);
			break;
		case 7:
		case 9:
		case 10:
			for (int k = 0; k <= (c.kind == 9 ? 0 : c.groupSize); k++) {
				EventCmd m = commands[commandPointer + k];
				if (m.actor == 997 || m.actor == 999 && game.data.heroType == 0) {
					game.data.state = 15;
					game.data.animFrame = 0;
					game.data.timer = -1;
					game.data.targetFrame = Core.lastFrameOf(levelUpAnim, 4, 4);
				} else if (m.actor == 999)
					companion.frameCount = 0;
				else if (m.actorKind == 0) {
					MapObject o = objects[objectIndexOf(m.actor)];
					o.state = 30;
					o.frame = 0;
					o.frameCount = Core.lastFrameOf(objectSprites[o.spriteId], 2, 4);
				} else {
					Monster mob = monsters[monsterIndexOf(m.actor, 0)];
					mob.state = 9;
					mob.anim = 0;
					mob.endFrame = Core.lastFrameOf(monsterSprites[mob.kind], 2, 4);
				}
			}
			counter.phase = 0;
			break;
		case 11:
			// a lesson counts its steps from 0
			counter.fadeTimer = 0;
			break;
		case 13:
			counter.waitTimer = c.param;
			break;
		}
	}

	/* Ends the event; a map change it asked for starts now. */
	void finishEvent(int screen) {
		eventMode = false;
		paused = false;
		canSkip = false;
		counter.overlayMode = 0;
		// the tutorial (28) ends on the field
		game.screen = screen == 28 ? 25 : screen;
		if (game.data.state == 15 || game.data.state == 7 || game.data.state == 0)
			game.data.state = 3;
		if (events[eventIndex].quest >= 0) {
			setQuestStage(events[eventIndex].quest, 3);
			refreshQuests();
		}
		if (commandPointer > 0 && commands[commandPointer - 1].kind == 6) {
			map.eventEntry = false;
			counter.transitionTimer = 8;
			game.screen = 11;
		}
	}

	/* Each event's commands are loaded from the start of the table, so it always has room. */
	void compactCommands() {
	}

	/* Command 12's scene: the overlay mode and the hero's state. */
	void setScene(int overlayMode, int heroState) {
		counter.overlayMode = overlayMode;
		game.data.state = heroState;
		game.data.animFrame = 0;
	}

	void playMusic(int id) {
		SoundPlayer.playSound(id, true);
	}

	/* Index of an event requirement flag in questFlags. */
	int questFlagIndex(int flagNo) {
		return Core.max(0, Core.min(flagNo, game.data.questFlags.length - 1));
	}

	// Screens and menus
	//------------------------------------------
	void showMessage(int id, boolean prompt, boolean showIcon) {
		game.pushState(game.screen);
		game.screen = 34;
		game.pending.action = id;
		game.pending.active = prompt;
		game.pending.flag = 0;
		game.pending.showIcon = showIcon;
	}

	/* Opens the hub (its opening animation first). */
	void openHub() {
		if (game.screen != 28)
			game.screen = 32;
		game.menuMode = 1;
		cursor.actionMode = -2;
		cursor.frame = 0;
		if (menuBackground.loaded == 0)
			Core.loadSprite(1, menuBackground);
		if (iconSheet.loaded == 0)
			Core.loadSprite(2, iconSheet);
		cursor.frameCount = Core.lastFrameOf(menuBackground, 0, 0);
	}

	void pushScreen(int screen) {
		game.pushState(screen);
	}

	void locateCell(int mapId) {
		for (int r = 0; r < 14; r++)
			for (int c = 0; c < 23; c++)
				if (worldMapIds[r][c] == mapId) {
					mapCursor.row = r;
					mapCursor.col = c;
					return;
				}
	}

	/* The quest table, each quest at its starting stage (a new game starts from it again). */
	void loadQuests() {
		String[] lines = Core.readLines("quests.txt");
		questDefs = new QuestDef[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String[] f = Core.fields(lines[i]);
			QuestDef q = questDefs[i] = new QuestDef();
			q.id = (short) i;
			q.kind = Integer.parseInt(f[1]);
			q.type = Integer.parseInt(f[2]);
			q.targetId = Integer.parseInt(f[3]);
			q.targets = shorts(f[4]);
			short[] rewards = shorts(f[5]);
			q.rewardItems = new int[rewards.length];
			for (int r = 0; r < rewards.length; r++)
				q.rewardItems[r] = rewards[r];
			q.rewardCount = rewards.length;
			q.stage = Integer.parseInt(f[6]);
			q.name[0] = f[7];
		}
	}

	void setQuestStage(int quest, int stage) {
		questDefs[quest].stage = stage;
	}

	/*
	 * After a stage change: a quest running (3) that isn't in the hero's list is taken (the main
	 * one also starts counting skill uses); the main quest handed in (4) ends with notice 6, which
	 * finishes it; a finished one (5) pays its rewards, sets its flag and closes (6).
	 */
	void refreshQuests() {
		Player2 p = game.data;
		for (int q = 0; q < questDefs.length; q++) {
			if (questDefs[q].stage == 3) {
				boolean listed = false;
				for (int i = 0; i < p.questCount; i++)
					listed |= p.quests[i] == q && (i > 0 || questDefs[q].kind == 0);
				if (!listed)
					WorldLogic.acceptQuest((short) q);
				if (questDefs[q].kind == 0 && p.skill.required == 0) {
					p.skill.required = 1;
					p.skill.quest = q;
				}
			} else if (questDefs[q].stage == 4)
				showMessage(6, false, false);
			else if (questDefs[q].stage == 5) {
				for (int r = 0; r < questDefs[q].rewardCount; r++)
					WorldLogic.addItem(questDefs[q].rewardItems[r], 1);
				questDefs[q].stage = 6;
				p.questFlags[questFlagIndex(q)] = 1;
			}
		}
	}

	/* Applies a used item, or opens the trainer (0: NPC, 1: item 182). */
	void useItem(int id) {
		Player2 p = game.data;
		if (id <= 1) {
			game.screen = 22;
			cursor.state = 0;
			cursor.itemIndex = cursor.slotIndex = cursor.groupIndex = cursor.scrollOffset = 0;
			WorldLogic.buildTrainList();
			return;
		}
		if (id == 184) {
			p.bags[p.bagCount].reset(0);
			p.bagCount++;
		} else if (id >= 185 && id <= 196) {
			int amount = 50 * (1 + (id - 185) % 4);
			if (id <= 188 || id >= 193)
				p.hp = Core.min(p.maxHp, p.hp + amount);
			if (id >= 189)
				p.mp = Core.min(p.maxMp, p.mp + amount);
		} else if (id == 218 || id == 220 || id == 222) {
			p.questFlags[questFlagIndex((id - 216) / 2)] = 1;
		}
	}

	void enterShop(int page) {
		game.screen = 23;
		cursor.pageIndex = page;
		cursor.state = 0;
		cursor.itemIndex = cursor.slotIndex = cursor.groupIndex = cursor.columnIndex = cursor.scrollOffset = 0;
		WorldLogic.loadIcons(2);
	}

	boolean hasEmptySlots(int n) {
		Player2 p = game.data;
		for (int b = 0; b < p.bagCount; b++)
			for (int s = 0; s < 24; s++)
				if (p.bags[b].counts[s] == 0 && --n <= 0)
					return true;
		return n <= 0;
	}

	/* A side skill may rise while below rank 5 and not above its middle skill. */
	boolean canUpgrade(int tree, int skill) {
		Skill[] row = game.data.skills[tree];
		return row[skill].rank < 5 && row[skill].rank < row[skill - skill % 3 + 1].rank;
	}

	/* Uses a special item: the charm (168) brings fortune for a minute; 2 when it can't be used. */
	short useSpecialItem(int itemId) {
		if (itemId != 168)
			return 2;
		game.data.itemEffect = 1;
		addStatus(4, 900, 50);
		return 0;
	}

	/*
	 * Fills preview with the derived stats as they would be: with one more point in stat 1..4
	 * (the stat page), or, with stat 0, with the candidate under the cursor worn in equipSlot
	 * (the worn one taken off). The change is made, refreshStats runs, and all is put back.
	 */
	void refreshPreview(int equipSlot, int stat) {
		Player2 p = game.data;
		EquipSlot e = p.equipSlots[equipSlot];
		short id = e.itemId, bag = e.bag, slot = e.slotIndex;
		int flag = e.flag, hp = p.hp, mp = p.mp, row = cursor.slotIndex + cursor.scrollOffset;
		int[] add = new int[5];
		add[stat] = 1;
		p.statA += add[1];
		p.statB += add[2];
		p.statC += add[3];
		p.statD += add[4];
		if (stat == 0 && row < battleActor.listCount) {
			ListEntry c = battleActor.slots[row];
			e.itemId = c.itemId;
			e.bag = c.page;
			e.slotIndex = c.slot;
			e.flag = c.flag != 0 ? 0 : 1;
		}
		refreshStats();
		preview[0] = p.maxHp;
		preview[1] = p.maxMp;
		preview[2] = p.attack;
		preview[3] = p.defense;
		p.statA -= add[1];
		p.statB -= add[2];
		p.statC -= add[3];
		p.statD -= add[4];
		e.itemId = id;
		e.bag = bag;
		e.slotIndex = slot;
		e.flag = flag;
		refreshStats();
		p.hp = hp;
		p.mp = mp;
	}

	/* Set 1..10 of a weapon whose three sockets hold that set's label affixes, else 0. */
	int bonusSetOf(int page, int slot) {
		SlotBuffer bag = game.data.bags[page];
		if (bag.socketCount[slot] < 3)
			return 0;
		for (int s = 0; s < itemSets.length; s++) {
			if (itemSets[s] == null)
				continue;
			int match = 0;
			for (int k = 0; k < 3; k++)
				if (bag.sockets[slot][k] == itemSets[s][k])
					match++;
			if (match == 3)
				return s + 1;
		}
		return 0;
	}

	static int pickLatest(byte[] order, int n) {
		int best = 0;
		for (int i = 1; i < n; i++)
			if (order[i] > order[best])
				best = i;
		return best;
	}

	// Menu pages
	//------------------------------------------
	private static final String[] PAGES = { "属性", "装备", "背包", "技能", "任务", "系统" };
	/* worn slots 0..5 hold categories 2, 5, 1, 3, 0, 4 */
	private static final String[] SLOTS = { "武器", "手套", "铠甲", "鞋子", "头盔", "戒指" };
	private static final String[] CATEGORIES = { "头盔", "铠甲", "武器", "鞋子", "戒指", "手套", "宝石", "符石", "道具", "药品", "任务" };
	private static final String[] STATS = { "力量", "体质", "智力", "敏捷" };
	private static final String[] DERIVED = { "生命", "魔法", "攻击", "防御" };
	static final String[] HELP = { "方向键 移动", "确定键 攻击/对话", "1 3 7 9 快捷键", "# 切换快捷栏", "右软键 菜单", "左软键 世界地图" };

	/* The page's sheet (a plain fill without one) and title; on the hub the six entries instead, this one lit. */
	private Graphics drawPage(SpriteSet sheet, int page) {
		Graphics g = Core.align.graphics;
		Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0x283040, g);
		if (sheet != null)
			Core.drawFrame(sheet, Core.align.x, Core.align.y, 0, 0, 0, g);
		if (game.screen != 32) {
			Core.drawText("$4" + PAGES[page], Core.align.x, 3, 2, g);
			return g;
		}
		for (int i = 0; i < 6; i++) {
			Core.fillRect(i * 40 + 1, 1, 38, 18, i == page ? 0x806020 : 0x384058, g);
			Core.drawText((i == page ? "$4" : "$8") + PAGES[i], i * 40 + 20, 3, 2, g);
		}
		return g;
	}

	/* The cursor around a box, only on the page itself (the hub shows the page without it). */
	private void drawCursor(int x, int y, int w, int h, Graphics g) {
		if (game.screen == 32)
			return;
		g.setColor(0xFFE040);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		Core.drawLoop(cursorSprite, x, y, 0, 0, true, g);
	}

	/* A 20 x 20 icon, or a box of the colour while it isn't loaded. */
	private static void drawIcon(Image icon, int x, int y, int color, Graphics g) {
		if (icon != null)
			Core.drawImage(icon, x, y, g);
		else
			Core.fillRect(x + 2, y + 2, 16, 16, color, g);
	}

	void drawItemIcon(int itemId, int x, int y, Graphics g) {
		drawIcon(iconImages[items[itemId].iconId], x, y, 0xA08040, g);
	}

	/* A box of options, one a row, with sel lit. */
	private void drawOptions(String[] options, int sel, int x, int y, Graphics g) {
		Core.fillRect(x, y, 80, options.length * 18 + 4, 0x202838, g);
		for (int i = 0; i < options.length; i++) {
			Core.drawText((i == sel ? "$4" : "$0") + options[i], x + 40, y + 3 + i * 18, 2, g);
			if (i == sel)
				drawCursor(x, y + 1 + i * 18, 80, 20, g);
		}
	}

	private static void drawNotice(String text, int y, Graphics g) {
		Core.fillRect(8, y, Core.screenWidth - 16, 18, 0x202838, g);
		Core.drawText(text, Core.align.x, y + 1, 2, g);
	}

	/* Name of the item in a bag slot, with its affixes (refreshItemNames), in its grade's colour. */
	private String itemName(int page, int slot) {
		SlotBuffer bag = game.data.bags[page];
		String name = bag.names[slot] == null || bag.names[slot].length() == 0 ? items[bag.itemIds[slot]].name : bag.names[slot];
		return "$" + "02354".charAt(Core.max(0, Core.min(4, bag.grade[slot]))) + name;
	}

	/* Kind, level and rolled stats of a bag item, and its sockets on the line below. */
	private void drawItemInfo(int page, int slot, int y, Graphics g) {
		SlotBuffer bag = game.data.bags[page];
		ItemDef it = items[bag.itemIds[slot]];
		if (bag.counts[slot] == 0 || it.category < 0)
			return;
		short[] stats = { bag.statA[slot], bag.statB[slot], bag.statC[slot], bag.statD[slot] };
		String line = "$8" + CATEGORIES[it.category] + " Lv" + it.minLevel;
		for (int k = 0; k < 4; k++)
			if (stats[k] != 0)
				line += " $2" + STATS[k].charAt(0) + "+" + stats[k];
		Core.drawText(line, 8, y, 1, g);
		line = "$8孔";
		for (int k = 0; k < bag.socketCount[slot]; k++)
			line += bag.sockets[slot][k] > 0 ? " $6" + items[bag.sockets[slot][k]].name : " $8空";
		if (bag.socketCount[slot] > 0)
			Core.drawText(line, 8, y + 16, 1, g);
	}

	/* The eight quick slots (keys 1 3 7 9, two tiers) with what each holds, sel lit. */
	private void drawQuickSlots(int sel, int y, Graphics g) {
		Core.fillRect(52, y, 136, 72, 0x202838, g);
		for (int q = 0; q < 8; q++) {
			QuickSlot s = game.data.quickSlots[q];
			int x = 56 + (q & 3) * 33, top = y + 4 + (q >> 2) * 33;
			Core.fillRect(x, top, 30, 30, 0x404860, g);
			if (s.used != 0 && s.source < 2)
				drawIcon(effectImages[s.itemId % 18], x + 5, top + 5, 0x60A0FF, g);
			else if (s.used != 0)
				drawItemIcon(s.itemId, x + 5, top + 5, g);
			Core.drawText("$8" + "1379".charAt(q & 3), x + 1, top, 1, g);
			if (q == sel)
				drawCursor(x, top, 30, 30, g);
		}
	}

	/* The derived stats, two a row, each with an arrow to its preview value when asked and different. */
	private void drawDerived(boolean showPreview, int y, Graphics g) {
		Player2 p = game.data;
		int[] now = { p.maxHp, p.maxMp, p.attack, p.defense };
		for (int i = 0; i < 4; i++) {
			String s = "$0" + DERIVED[i] + " " + now[i];
			if (showPreview && preview[i] != now[i])
				s += (preview[i] > now[i] ? " $2→" : " $1→") + preview[i];
			Core.drawText(s, 8 + (i & 1) * 116, y + (i >> 1) * 16, 1, g);
		}
	}

	/*
	 * Page 0, the stat points: the four stats (2 x 2) with the points added this visit, the
	 * derived values with the preview of one more point, and the keep/undo prompt.
	 */
	void showStatusMenu() {
		Graphics g = drawPage(null, 0);
		Player2 p = game.data;
		int[] stats = { p.statA, p.statB, p.statC, p.statD };
		Core.drawText("$0Lv" + p.level + "  $8经验 " + p.exp + "/" + p.expToNext, 8, 26, 1, g);
		Core.drawText("$0剩余点数 $4" + p.freePoints, 8, 44, 1, g);
		for (int i = 0; i < 4; i++) {
			int x = 8 + (i & 1) * 116, y = 66 + (i >> 1) * 32;
			Core.fillRect(x, y, 108, 26, 0x384058, g);
			int added = battleActor.addedPoints[i];
			Core.drawText("$0" + STATS[i] + " " + stats[i] + (added > 0 && game.screen == 0 ? " $2+" + added : ""), x + 6, y + 5, 1, g);
			if (i == cursor.itemIndex && cursor.state == 0)
				drawCursor(x, y, 108, 26, g);
		}
		drawDerived(game.screen == 0 && cursor.state == 0 && p.freePoints > 0, 140, g);
		if (cursor.state == 1 && game.screen == 0) {
			drawNotice("$0保留这次的分配吗？", 190, g);
			for (int i = 0; i < 2; i++) {
				Core.fillRect(50 + i * 76, 214, 64, 22, 0x384058, g);
				Core.drawText((i == cursor.slotIndex ? "$4" : "$0") + (i == 0 ? "保留" : "取消"), 82 + i * 76, 217, 2, g);
				if (i == cursor.slotIndex)
					drawCursor(50 + i * 76, 214, 64, 22, g);
			}
		}
	}

	/*
	 * Page 1, the equipment: the six worn slots (2 wide), the candidates for the chosen slot (7
	 * rows, the worn one first) with the preview of the chosen one, its options and details.
	 */
	void showEquipMenu() {
		Graphics g = drawPage(equipPageSprite, 1);
		Player2 p = game.data;
		MenuCursor c = cursor;
		for (int k = 0; k < 6; k++) {
			EquipSlot e = p.equipSlots[k];
			int x = 8 + (k & 1) * 116, y = 24 + (k >> 1) * 26;
			Core.fillRect(x, y, 108, 24, e.flag != 0 ? 0x485078 : 0x384058, g);
			if (e.flag != 0)
				drawItemIcon(e.itemId, x + 2, y + 2, g);
			Core.drawText((e.flag != 0 ? "$0" : "$8") + SLOTS[k], x + 26, y + 4, 1, g);
			if (k == c.itemIndex && c.state == 0)
				drawCursor(x, y, 108, 24, g);
		}
		drawDerived(c.state > 0 && game.screen == 1, 104, g);
		if (game.screen != 1)
			return;
		int row = c.slotIndex + c.scrollOffset;
		for (int r = 0; r < 7; r++) {
			int n = r + c.scrollOffset, y = 138 + r * 20;
			if (n < battleActor.listCount) {
				ListEntry e = battleActor.slots[n];
				drawItemIcon(e.itemId, 10, y, g);
				Core.drawText(itemName(e.page, e.slot) + (e.flag != 0 ? " $4[装]" : ""), 34, y + 2, 1, g);
			}
			if (r == c.slotIndex && c.state > 0)
				drawCursor(8, y, 224, 20, g);
		}
		if (battleActor.listCount == 0)
			Core.drawText("$8没有可装备的物品", Core.align.x, 142, 2, g);
		if (c.state == 0 && p.equipSlots[c.itemIndex].flag != 0)
			drawItemInfo(p.equipSlots[c.itemIndex].bag, p.equipSlots[c.itemIndex].slotIndex, 282, g);
		else if (c.state > 0 && row < battleActor.listCount)
			drawItemInfo(battleActor.slots[row].page, battleActor.slots[row].slot, 282, g);
		if (c.state == 2)
			drawOptions(new String[] { battleActor.slots[row].flag != 0 ? "卸下" : "装备", "丢弃" }, c.subIndex, 150, 138 + Core.min(c.slotIndex + 1, 5) * 20, g);
	}

	/*
	 * Page 2, the bag: bag tabs, the 24 slots (8 x 3) of the chosen bag, the item's details, the
	 * quest items (7 rows), and what the cursor state asks for: options (3), a target item (4, 9,
	 * 10, 11), a socket (6), a quick slot (7), a done notice (5, 8). When an action's wait
	 * (cursor.cooldown) runs out here it is finished: see finishBagAction.
	 */
	void showBagMenu() {
		Graphics g = drawPage(bagPageSprite, 2);
		Player2 p = game.data;
		MenuCursor c = cursor;
		if (game.screen == 2 && c.cooldown == 1)
			finishBagAction();
		int page = game.screen == 2 ? c.itemIndex : 0;
		SlotBuffer bag = p.bags[page];
		boolean picking = c.state == 4 || c.state == 6 || c.state >= 9;
		boolean onGrid = picking || c.actionMode == 0 && (c.state == 1 || c.state == 3 || c.state == 7);
		int at = picking ? c.columnIndex : c.slotIndex;
		for (int b = 0; b < p.bagCount; b++) {
			Core.fillRect(8 + b * 28, 22, 26, 18, b == page ? 0x806020 : 0x384058, g);
			Core.drawText("$0" + (b + 1), 21 + b * 28, 23, 2, g);
			if (b == page && c.state == 0)
				drawCursor(8 + b * 28, 22, 26, 18, g);
		}
		for (int s = 0; s < 24; s++) {
			int x = 8 + (s & 7) * 28, y = 44 + (s >> 3) * 28;
			boolean source = picking && c.sourceBag == page && s == c.slotIndex;
			Core.fillRect(x, y, 26, 26, source ? 0x806020 : bag.equipped[s] ? 0x486048 : 0x384058, g);
			if (bag.counts[s] > 0) {
				drawItemIcon(bag.itemIds[s], x + 3, y + 3, g);
				if (bag.counts[s] > 1)
					Core.drawText("$0" + bag.counts[s], x + 1, y + 12, 1, g);
			}
			if (s == at && onGrid)
				drawCursor(x, y, 26, 26, g);
		}
		if (game.screen == 2 && onGrid && bag.counts[at] > 0) {
			Core.drawText(itemName(page, at) + (bag.counts[at] > 1 ? " $0x" + bag.counts[at] : "") + (bag.equipped[at] ? " $4[装]" : ""), 8, 132, 1, g);
			drawItemInfo(page, at, 148, g);
		}
		String notice = c.state == 4 ? "选择要镶嵌的装备" : c.state == 6 ? "选择要镶嵌的孔" : c.state == 9 ? "选择要开孔的装备" : c.state == 10 ? "选择要拆下宝石的装备" : c.state == 11 ? "选择要强化的装备"
				: c.state == 7 ? "选择快捷键" : c.state == 5 ? "镶嵌完成，按确定键" : c.state == 8 ? "完成，按确定键" : null;
		if (notice != null && game.screen == 2) {
			drawNotice("$4" + notice, 182, g);
			if (c.state == 7)
				drawQuickSlots(c.pageIndex, 204, g);
			else if (c.state == 6)
				for (int k = 0; k < bag.socketCount[c.columnIndex]; k++) {
					int gem = bag.sockets[c.columnIndex][k];
					Core.fillRect(78 + k * 30, 210, 26, 26, 0x404860, g);
					if (gem > 0)
						drawItemIcon(gem, 81 + k * 30, 213, g);
					if (k == c.pageIndex)
						drawCursor(78 + k * 30, 210, 26, 26, g);
				}
			return;
		}
		Core.drawText("$8任务物品  $4" + p.gold + "金", 8, 184, 1, g);
		for (int r = 0; r < 7 && r + c.scrollOffset < p.questItemCount; r++) {
			int n = r + c.scrollOffset;
			Core.drawText("$0" + items[p.questItemIds[n]].name + " x" + p.questItemCounts[n], 12, 202 + r * 16, 1, g);
			if (r == c.columnIndex && c.actionMode == 1 && (c.state == 2 || c.state == 3))
				drawCursor(8, 201 + r * 16, 224, 17, g);
		}
		if (c.state == 3 && game.screen == 2) {
			String[] options = { "快捷键" };
			if (c.actionMode == 0) {
				ItemDef it = items[bag.itemIds[c.slotIndex]];
				boolean worn = bag.equipped[c.slotIndex];
				if (it.category == 9 && it.id >= 185)
					options = new String[] { worn ? "解除快捷" : "快捷键", "使用", "丢弃" };
				else if (it.category < 10)
					options = new String[] { it.category < 6 ? (worn ? "卸下" : "装备") : it.category < 8 ? "镶嵌" : "使用", "丢弃" };
				else
					options = new String[] { "丢弃" };
			}
			drawOptions(options, c.subIndex, 150, 184, g);
		}
	}

	/*
	 * The bag action whose wait ends this tick is finished: a socketed gem (6) goes on to 5, where
	 * fire spends it; a quick slot bound (7) and the tools (pendingType 2..4, states 9..11, the
	 * tool already spent) end on the done notice (8) with the cursor on the target; a used item
	 * (pendingType 1, state 3) is spent (its quick slot freed when the stack runs out) and ends on 8.
	 */
	private void finishBagAction() {
		Player2 p = game.data;
		MenuCursor c = cursor;
		if (c.state == 6) {
			c.state = 5;
			return;
		}
		if (c.pendingType == 1 && c.state == 3) {
			SlotBuffer bag = p.bags[c.itemIndex];
			if (--bag.counts[c.slotIndex] <= 0) {
				WorldLogic.removeItem(c.itemIndex, c.slotIndex);
				WorldLogic.unequipSlot(2, (short) c.itemIndex, (short) c.slotIndex);
			}
		} else if (c.pendingType >= 2 && c.state >= 9) {
			// gems taken out: the name loses their affixes
			if (c.pendingType == 3)
				p.bags[c.itemIndex].names[c.columnIndex] = items[p.bags[c.itemIndex].itemIds[c.columnIndex]].name;
			c.slotIndex = c.columnIndex;
		} else if (c.state != 7)
			return;
		c.pendingType = 0;
		c.selectFlag = 0;
		c.state = 8;
	}

	/*
	 * Page 3, the skill tree: two tabs, 18 skills in 6 rows of 3 (middle: active, sides:
	 * passive) with rank and quick slot, the chosen skill's detail and options, the quick-slot
	 * choice (4) and its done notice (5).
	 */
	void showSkillMenu() {
		Graphics g = drawPage(skillPageSprite, 3);
		Player2 p = game.data;
		MenuCursor c = cursor;
		// a skill bound (4): the done notice (5), where fire goes back
		if (game.screen != 32 && c.cooldown == 1 && c.state == 4)
			c.state = 5;
		int tree = game.screen == 3 && (c.state == 2 || c.state > 2 && c.pageIndex == 2) ? 1 : 0;
		int sel = tree == 0 ? c.slotIndex : c.subIndex;
		for (int t = 0; t < 2; t++) {
			Core.fillRect(8 + t * 60, 22, 56, 18, t == tree ? 0x806020 : 0x384058, g);
			Core.drawText("$0" + (t == 0 ? "战技" : "秘法"), 36 + t * 60, 23, 2, g);
			if (t == c.itemIndex && c.state == 0)
				drawCursor(8 + t * 60, 22, 56, 18, g);
		}
		Core.drawText("$0技能点 $4" + p.skillPoints, 140, 23, 1, g);
		for (int i = 0; i < 18; i++) {
			Skill s = p.skills[tree][i];
			int x = 30 + i % 3 * 66, y = 46 + i / 3 * 32;
			if (i % 3 == 1)
				Core.fillRect(x - 26, y + 13, 92, 2, 0x606880, g);
			Core.fillRect(x, y, 40, 28, i % 3 == 1 ? 0x485078 : 0x384058, g);
			drawIcon(effectImages[i], x + 2, y + 4, s.rank > 0 ? 0x60A0FF : 0x505060, g);
			Core.drawText((s.rank > 0 ? "$0" : "$8") + s.rank, x + 26, y + 1, 1, g);
			if (s.quickSlot > 0)
				Core.drawText("$4" + "1379".charAt((s.quickSlot - 1) & 3), x + 27, y + 13, 1, g);
			if (i == sel && c.state > 0 && game.screen != 32)
				drawCursor(x, y, 40, 28, g);
		}
		if (game.screen == 32)
			return;
		Skill s = p.skills[tree][sel];
		Core.drawText("$0" + skillNames[tree * 18 + sel] + "  $8" + (sel % 3 == 1 ? "主动" : "被动") + " 等级 " + s.rank + "/5", 8, 242, 1, g);
		if (c.state == 3)
			drawOptions(sel % 3 == 1 ? new String[] { "设定快捷键", "解除快捷键" } : new String[] { "升级" }, c.columnIndex, 80, 262, g);
		else if (c.state == 4)
			drawQuickSlots(c.columnIndex, 244, g);
		else if (c.state == 5)
			drawNotice("$4设定完成，按确定键", 262, g);
	}

	/*
	 * The accepted quests' list slot shown on a row of the quest page, or -1. Slot 0 holds the
	 * main quest; a quest counts as accepted from stage 3 on.
	 */
	int questSlot(int row) {
		Player2 p = game.data;
		for (int i = 0; i < p.questCount; i++)
			if (questDefs[p.quests[i]].stage >= 3 && row-- == 0)
				return i;
		return -1;
	}

	/* Progress of the quest in a list slot: items gathered (type 2), else kills (the main quest's boss). */
	int questProgress(int slot) {
		Player2 p = game.data;
		QuestDef d = questDefs[p.quests[slot]];
		if (d.type != 2)
			return p.killCounts[slot];
		for (int i = 0; i < p.questItemCount; i++)
			if (p.questItemIds[i] == d.targetId)
				return p.questItemCounts[i];
		return 0;
	}

	/* A running quest that has reached its count may be handed in. */
	boolean questDone(int slot) {
		if (slot < 0)
			return false;
		QuestDef d = questDefs[game.data.quests[slot]];
		return d.stage == 3 && questProgress(slot) >= d.targets[0];
	}

	/*
	 * Page 4: the accepted quests with stage, progress and rewards. cursor.itemIndex is the row;
	 * MainCanvas moves it, and fire there hands a finished quest in.
	 */
	void showQuestMenu() {
		Graphics g = drawPage(questPageSprite, 4);
		Player2 p = game.data;
		int row = 0;
		for (int slot; row < 7 && (slot = questSlot(row)) >= 0; row++) {
			QuestDef d = questDefs[p.quests[slot]];
			int y = 26 + row * 40, n = questProgress(slot);
			Core.fillRect(8, y, 224, 36, 0x384058, g);
			Core.drawText((slot == 0 ? "$4主线 $0" : "$0") + d.name[0] + "  " + (d.stage > 3 ? "$8已完成" : questDone(slot) ? "$2可交付" : "$6进行中"), 14, y + 2, 1, g);
			String line = "$8" + (d.type != 2 ? monsterDefs[d.targetId].name : items[d.targetId].name) + " " + Core.min(n, d.targets[0]) + "/" + d.targets[0] + "  奖励";
			for (int r = 0; r < d.rewardCount; r++)
				line += " " + items[d.rewardItems[r]].name;
			Core.drawText(line, 14, y + 18, 1, g);
			if (row == cursor.itemIndex)
				drawCursor(8, y, 224, 36, g);
		}
		if (row == 0)
			Core.drawText("$8没有任务", Core.align.x, 60, 2, g);
	}

	/*
	 * Page 5: save, music on/off (list A), key help (list B) and reload. An open list is drawn
	 * over them with menu.cursor lit (MainCanvas moves it).
	 */
	void showSystemMenu() {
		Graphics g = drawPage(null, 5);
		String[] entries = { "保存进度", "音乐 " + (game.settings[0] != 0 ? "开" : "关"), "按键说明", "读取存档" };
		for (int i = 0; i < 4; i++) {
			int y = 54 + i * 64;
			if (buttonFrame.loaded != 0)
				Core.drawFrame(buttonFrame, Core.align.x, y, 0, 0, 0, g);
			else
				Core.fillRect(Core.align.x - 60, y - 30, 120, 60, 0x403020, g);
			Core.drawText((i == cursor.itemIndex && game.screen == 5 ? "$4" : "$0") + entries[i], Core.align.x, y - 8, 2, g);
			if (i == cursor.itemIndex && cursor.state == 0)
				drawCursor(Core.align.x - 60, y - 30, 120, 60, g);
		}
		if (game.screen != 5 || cursor.state != 2 && cursor.state != 3)
			return;
		String[] rows = cursor.state == 2 ? new String[] { "音乐 开", "音乐 关" } : HELP;
		Core.fillRect(20, 80, 200, rows.length * 20 + 8, 0x202838, g);
		for (int i = 0; i < rows.length; i++) {
			boolean set = cursor.state == 2 && (i == 0) == (game.settings[0] != 0);
			Core.drawText((i == game.menu.cursor ? "$4" : set ? "$2" : "$0") + rows[i], Core.align.x, 86 + i * 20, 2, g);
			if (i == game.menu.cursor)
				drawCursor(24, 84 + i * 20, 192, 20, g);
		}
	}
}
