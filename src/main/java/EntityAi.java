/**
 * Drives monster AI and drawing for a battle. Slot 0 of Core.battle.monsters is the boss, driven
 * by updateBoss and drawBoss. The stepKind* methods run the per-kind state machines for slot
 * mob. Most transitions reset anim, auxAnim and chargeTicks together, so the next animation starts
 * at frame 0.
 */
final class EntityAi {

	/**
	 * The owning canvas. Its data field is read for the hero's position, direction, action, hero
	 * type, difficulty, skills and quest, and it receives the exp and gold paid out when a monster
	 * or the boss dies.
	 */
	MainCanvas game;
	/**
	 * Countdown that gates the boss special (state 23). updateBoss sets ticks to 50 when the
	 * special starts and takes one off only on ticks where the boss is more than 100 pixels from
	 * the hero. A hero who stays within 100 pixels holds the special back for as long as they
	 * stay. It is shared by every updateBoss call on this instance.
	 */
	Countdown specialTimer;

	/**
	 * Keeps the canvas and creates the special countdown. The special fires on the first eligible
	 * boss tick on which specialTimer.ticks is 0 or below, so the starting value from Countdown
	 * decides whether that happens at once.
	 */
	public EntityAi(MainCanvas game) {
		this.game = game;
		specialTimer = new Countdown();
	}

	/**
	 * Runs one tick of boss logic on slot 0. The order matters. The frame and the hit box are
	 * taken first, then the position is clamped and the facing is set. Next the special may start,
	 * the state switch runs, and finally the hit-flash cooldown counts down. The animation frame
	 * itself only moves in drawBoss, so states that wait for endFrame depend on the boss being
	 * drawn each frame.
	 */
	final void updateBoss() {
		// Read once, before any transition this tick. A transition below sets anim to 0, but
		// bossFrame keeps the old value until the next call.
		int bossFrame = Core.frameOf(Core.battle.monsters[0].anim);
		// The strike box half-sizes and the rest range are held as two-element arrays. Both halves
		// are equal, so the box is 106 by 80 pixels centred on the boss. With posX 100 and posY 60
		// it spans x 47 to 153 and y 20 to 100.
		int[] boxHalfWidth = new int[] { 53, 53 };
		int[] boxHalfHeight = new int[] { 40, 40 };
		// After a strike, attackDelay is drawn from this range, 10 to 20 ticks, before state 2 can
		// strike again.
		int[] restTicks = new int[] { 10, 20 };
		// The box comes from the position before the clamps below. On a tick where a clamp moves
		// the boss, the box and the position disagree until the next tick.
		int boxLeft = Core.battle.monsters[0].posX - boxHalfWidth[0];
		int boxRight = Core.battle.monsters[0].posX + boxHalfWidth[1];
		int boxTop = Core.battle.monsters[0].posY - boxHalfHeight[0];
		int boxBottom = Core.battle.monsters[0].posY + boxHalfHeight[1];
		// Lower bounds for the boss position: an x below 16 is raised to 16, and a y below 32 is
		// set to 48.
		if (Core.battle.monsters[0].posX < 16)
			Core.battle.monsters[0].posX = 16;
		if (Core.battle.monsters[0].posY < 32)
			Core.battle.monsters[0].posY = 48;
		// Faces left (dir 4) when the hero is at or left of the boss and right (dir 0) otherwise,
		// so an equal x counts as left. Strike (9), charge (11) and states 23 and above are left
		// out, so the facing chosen when they began holds until they end.
		if (game.data.posX <= Core.battle.monsters[0].posX
				&& Core.battle.monsters[0].state != 9
				&& Core.battle.monsters[0].state != 11
				&& Core.battle.monsters[0].state < 23) {
			Core.battle.monsters[0].dir = 4;
		} else if (Core.battle.monsters[0].state != 9
				&& Core.battle.monsters[0].state != 11
				&& Core.battle.monsters[0].state < 23) {
			Core.battle.monsters[0].dir = 0;
		}
		// States 0, 1, 9 and 11 and states 23 and above are excluded. This keeps the special from
		// interrupting death, an attack in progress, or a charge already running.
		if (Core.battle.monsters[0].state != 9 && Core.battle.monsters[0].state != 11 && Core.battle.monsters[0].state > 1 && Core.battle.monsters[0].state < 23) {
			// Once ticks reaches 0 or below, the special starts. Until then the countdown moves
			// only while the hero is over 100 pixels away. For example, 50 ticks spent at range
			// 150 start the special, while ticks spent within 100 pixels don't count.
			if (specialTimer.ticks <= 0) {
				// Entering state 23 clears all three animation counters, so the wind-up in the
				// shared 11/23 case starts from auxAnim 0, and the countdown is rearmed at 50.
				Core.battle.monsters[0].state = 23;
				Core.battle.monsters[0].anim = 0;
				Core.battle.monsters[0].auxAnim = 0;
				Core.battle.monsters[0].chargeTicks = 0;
				specialTimer.ticks = 50;
				// endFrame is the last frame of row 3, the same row drawBoss uses for the wind-up
				// and the charge.
				Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 3, 4);
			} else if (Core.distance(Core.battle.monsters[0].posX, Core.battle.monsters[0].posY, game.data.posX, game.data.posY) > 100) {
				specialTimer.ticks--;
			}
		}
		// States not listed here, such as 3 to 6, 8, 10 and 22, do nothing in this switch. The
		// boss still gets the facing, special and cooldown steps above and below.
		switch (Core.battle.monsters[0].state) {
		case 0:
			// State 0 holds slow motion at 2 while timer is positive and drops it to 0 when timer
			// is 0 or less. timer is not changed in this method.
			if (Core.battle.monsters[0].timer > 0) {
				Core.battle.counter.slowMotion = 2;
				break;
			}
			Core.battle.counter.slowMotion = 0;
			break;

		case 1:
			// Slow motion stays at 2 for the whole death sequence. deathFlag makes the block below
			// run once: it is set to 1 on the first tick and cleared only when the rewards are
			// paid.
			Core.battle.counter.slowMotion = 2;
			if (Core.battle.counter.deathFlag != 1) {
				Core.battle.counter.deathFlag = 1;
				// Resets every other used slot, 1 to monsterCount - 1, so minions and regular
				// monsters drop out when the boss dies. With monsterCount 1 the loop does nothing.
				for (int i = 0; i < Core.battle.counts.monsterCount - 1; i++)
					Core.battle.monsters[i + 1].resetState(-1);

				// The angle runs from the hero to the boss, and the moveMonster call below uses
				// the boss's angle on every tick of the death sequence.
				Core.battle.monsters[0].angle = Core.angleTo(game.data.posX, game.data.posY, Core.battle.monsters[0].posX, Core.battle.monsters[0].posY);
			}
			Core.battle.moveMonster(0, 3);
			// Core.align.speed rises by 5 per tick up to 130, which is 6 ticks from the normal 100.
			// Rewards are paid only after it gets there.
			if (Core.align.speed < 130) {
				Core.align.speed += 5;
				break;
			}
			// Reached only once align.speed is 130 or more. Loot drops only when dropCount is
			// positive, and the kill is counted and the base rewards paid before any bonus.
			if (Core.battle.monsters[0].dropCount > 0)
				Core.battle.dropLoot(0);
			Core.battle.countKill(0);
			game.data.exp += Core.battle.monsters[0].expReward;
			game.data.gold += Core.battle.monsters[0].goldReward;
			// The bonus uses integer division. With expReward 250 and expBonus 20 the hero gets
			// 250 + 50 = 300 exp. With expReward 4 and the same bonus, 4 * 20 / 100 is 0 and no
			// extra is paid.
			if (Core.battle.battleState.buffs[3] > 0) {
				game.data.exp += Core.battle.monsters[0].expReward * Core.battle.battleState.expBonus / 100;
				game.data.gold += Core.battle.monsters[0].goldReward * Core.battle.battleState.goldBonus / 100;
			}
			// Returning to state 0 with timer 5 keeps counter.slowMotion at 2 for 5 more ticks
			// before it drops to 0.
			Core.battle.monsters[0].endFrame = 5;
			Core.battle.monsters[0].state = 0;
			// Clearing deathFlag lets a later death run the one-time setup again, and cooldown 0
			// below clears the hit flash so state 0 is drawn untinted.
			Core.battle.counter.deathFlag = 0;
			Core.battle.monsters[0].anim = 0;
			Core.battle.monsters[0].timer = 5;
			Core.battle.monsters[0].cooldown = 0;
			break;

		case 2:
			// Only slots 1 to 4 are checked. Any kind-72 monster in one of them above state 2
			// sends the boss into the charge (state 11). The return skips the cooldown countdown
			// at the end of this method for this tick.
			for (int i = 1; i < 5; i++)
				if (Core.battle.monsters[i].state > 2 && Core.battle.monsters[i].kind == 72) {
					Core.battle.monsters[0].state = 11;
					Core.battle.monsters[0].anim = 0;
					Core.battle.monsters[0].auxAnim = 0;
					Core.battle.monsters[0].chargeTicks = 0;
					Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 3, 4);
					return;
				}

			// attackDelay counts down each tick in state 2 and is held at 0 once spent. The hero
			// must be inside the box widened by 10 pixels on every side. With the box from x 47 to
			// 153 and the hero's y also inside, a hero at x 160 triggers a strike, while one at x
			// 170 sends the boss to state 21 to approach.
			if (--Core.battle.monsters[0].attackDelay <= 0) {
				Core.battle.monsters[0].attackDelay = 0;
				if (boxLeft - 10 <= game.data.posX && boxRight + 10 >= game.data.posX) {
					if (boxTop - 10 <= game.data.posY && boxBottom + 10 >= game.data.posY) {
						Core.battle.monsters[0].state = 9;
						Core.battle.monsters[0].anim = 0;
						Core.battle.monsters[0].auxAnim = 0;
						Core.battle.monsters[0].chargeTicks = 0;
						// One strike in five (randomInt(100) below 20) is the long variant: homeX
						// 2, row 3, hitting on frames 4 and 10. The rest use homeX 1, row 2,
						// hitting on frame 4. homeX carries this variant for state 9 and drawBoss
						// and is cleared when the strike ends.
						if (Core.randomInt(100) < 20) {
							Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 3, 4);
							Core.battle.monsters[0].homeX = 2;
						} else {
							Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 2, 4);
							Core.battle.monsters[0].homeX = 1;
						}
					} else {
						Core.battle.monsters[0].state = 21;
					}
				} else {
					Core.battle.monsters[0].state = 21;
				}
			} else if (Core.battle.monsters[0].attackDelay <= 30 && (boxLeft >= game.data.posX || boxRight <= game.data.posX
					|| boxTop >= game.data.posY || boxBottom <= game.data.posY)) {
				Core.battle.monsters[0].state = 21;
			}
			break;

		case 7:
			// Follows the path found in state 21 at up to 8 pixels per tick. Starting from auxAnim
			// 0, it leaves after four ticks, when auxAnim reaches 4. It clears moveTicks, so state
			// 21 needs another run of more than 10 ticks before it repaths.
			followPath(0, 8);
			if (++Core.battle.monsters[0].auxAnim > 3) {
				Core.battle.monsters[0].state = 21;
				Core.battle.monsters[0].moveTicks = 0;
				Core.battle.monsters[0].auxAnim = 0;
			}
			break;

		case 9:
			// There is no frameTicks test here, so bossStrike runs on every tick that a hitting
			// frame is current. The box passed in is the plain, unwidened one.
			if (Core.battle.monsters[0].homeX == 1 && bossFrame == 4)
				Core.battle.bossStrike(0, boxLeft, boxTop, boxRight, boxBottom);
			else if (Core.battle.monsters[0].homeX == 2
					&& (bossFrame == 4 || bossFrame == 10))
				Core.battle.bossStrike(0, boxLeft, boxTop, boxRight, boxBottom);
			// The strike ends on its last frame. The variant is cleared, the counters are reset,
			// and a rest of 10 to 20 ticks is drawn before state 2 can strike again.
			if (bossFrame == Core.battle.monsters[0].endFrame) {
				Core.battle.monsters[0].homeX = 0;
				Core.battle.monsters[0].state = 2;
				Core.battle.monsters[0].anim = 0;
				Core.battle.monsters[0].auxAnim = 0;
				Core.battle.monsters[0].chargeTicks = 0;
				Core.battle.monsters[0].attackDelay = Core.randomRange(restTicks[0], restTicks[1]);
			}
			break;

		case 11:
		case 23:
			// The first six ticks are a wind-up that only counts auxAnim. On the sixth the boss
			// aims at the hero and picks a side. Angles from 0 up to 90 and from 270 up to 360
			// face right (0), and the rest face left (4). For example, 300 gives 0 and 180 gives
			// 4.
			if (Core.battle.monsters[0].auxAnim < 6) {
				Core.battle.monsters[0].auxAnim++;
				if (Core.battle.monsters[0].auxAnim == 6) {
					Core.battle.monsters[0].angle = Core.angleTo(Core.battle.monsters[0].posX, Core.battle.monsters[0].posY, game.data.posX, game.data.posY);
					if (Core.battle.monsters[0].angle >= 0 && Core.battle.monsters[0].angle < 90 || Core.battle.monsters[0].angle >= 270 && Core.battle.monsters[0].angle < 360)
						Core.battle.monsters[0].dir = 0;
					else
						Core.battle.monsters[0].dir = 4;
				}
				break;
			}
			// After the wind-up, chargeTicks counts charge ticks. The three hits land when it
			// reads 6, 12 and 19, and at 20 the charge ends through the reset below.
			if (Core.battle.monsters[0].chargeTicks == 6 || Core.battle.monsters[0].chargeTicks == 12 || Core.battle.monsters[0].chargeTicks == 19)
				Core.battle.bossStrike(0, boxLeft, boxTop, boxRight, boxBottom);
			if (Core.battle.monsters[0].chargeTicks < 20) {
				// targetX and targetY act as an offset from the boss position for the collision
				// probe. They are set to 0 when the charge ends.
				int probeX = Core.battle.monsters[0].posX + Core.battle.monsters[0].targetX;
				int probeY = Core.battle.monsters[0].posY + Core.battle.monsters[0].targetY;
				short[] tiles = Core.battle.map.tiles;
				int tilesClear;
				// the charge goes on only while none of the six tiles under the sprite is solid
				if (probeX - 16 >= 0 && probeX + 16 <= Core.battle.map.pixelWidth - 1
						&& probeY - 16 >= 0 && probeY <= Core.battle.map.pixelHeight - 1) {
					// Tiles are 16 pixels, so a pixel maps to index (y >> 4) * columns + (x >> 4).
					// With probe (40, 40) and 20 columns, topLeft is (24 >> 4) * 20 + (24 >> 4) =
					// 21 and bottomMid is 2 * 20 + 2 = 42. A tile counts as solid when its 0x80
					// bit is set.
					int topLeft = (probeY - 16 >> 4) * Core.battle.map.columns + (probeX - 16 >> 4);
					int topMid = (probeY - 16 >> 4) * Core.battle.map.columns + (probeX >> 4);
					int topRight = (probeY - 16 >> 4) * Core.battle.map.columns + (probeX + 16 >> 4);
					int bottomLeft = (probeY >> 4) * Core.battle.map.columns + (probeX - 16 >> 4);
					int bottomMid = (probeY >> 4) * Core.battle.map.columns + (probeX >> 4);
					int bottomRight = (probeY >> 4) * Core.battle.map.columns + (probeX + 16 >> 4);
					tilesClear = (tiles[topLeft] & 0x80) <= 0 && (tiles[topMid] & 0x80) <= 0 && (tiles[topRight] & 0x80) <= 0
							&& (tiles[bottomLeft] & 0x80) <= 0 && (tiles[bottomMid] & 0x80) <= 0
							&& (tiles[bottomRight] & 0x80) <= 0 ? 1 : 0;
				} else {
					tilesClear = 0;
				}
				if (tilesClear != 0) {
					Core.battle.monsters[0].chargeTicks++;
					// Each clear tick counts toward 20 even when the boss is at or left of x 45 or
					// at or above y 65. It only moves, by four steps of 3, when it is past both.
					if (Core.battle.monsters[0].posX > 45 && Core.battle.monsters[0].posY > 65) {
						Core.battle.moveMonster(0, 3);
						Core.battle.moveMonster(0, 3);
						Core.battle.moveMonster(0, 3);
						Core.battle.moveMonster(0, 3);
					}
					break;
				}
			}
			// Reached after the wind-up when chargeTicks has hit 20, the probe has left the map,
			// or a solid tile was found. The offset is zeroed for the next charge.
			Core.battle.monsters[0].state = 2;
			Core.battle.monsters[0].anim = 0;
			Core.battle.monsters[0].auxAnim = 0;
			Core.battle.monsters[0].chargeTicks = 0;
			Core.battle.monsters[0].targetX = 0;
			Core.battle.monsters[0].targetY = 0;
			break;

		case 15:
			// The hurt state waits for its last frame while drawBoss steps anim through row 0x1a.
			// endFrame for this state is not set in this method.
			if (bossFrame == Core.battle.monsters[0].endFrame) {
				Core.battle.monsters[0].state = 2;
				Core.battle.monsters[0].anim = 0;
				Core.battle.monsters[0].auxAnim = 0;
				Core.battle.monsters[0].chargeTicks = 0;
			}
			break;

		case 17:
		case 18:
			// Stun counts down one tick per call and returns to state 2 on the tick stunTicks
			// reaches exactly 0.
			Core.battle.monsters[0].stunTicks--;
			if (Core.battle.monsters[0].stunTicks == 0)
				Core.battle.monsters[0].state = 2;
			break;

		case 21:
			// The strike test uses the plain box with inclusive edges, unlike the widened box in
			// state 2. When the hero is inside but the delay is not spent, the boss goes back to
			// state 2 to wait. Otherwise it walks toward the hero with step 4.
			if (--Core.battle.monsters[0].attackDelay <= 0 && boxLeft <= game.data.posX && boxRight >= game.data.posX
					&& boxTop <= game.data.posY && boxBottom >= game.data.posY) {
				Core.battle.monsters[0].state = 9;
				Core.battle.monsters[0].anim = 0;
				Core.battle.monsters[0].auxAnim = 0;
				Core.battle.monsters[0].chargeTicks = 0;
				if (Core.randomInt(100) < 20) {
					Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 3, 4);
					Core.battle.monsters[0].homeX = 2;
				} else {
					Core.battle.monsters[0].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[0].kind], 2, 4);
					Core.battle.monsters[0].homeX = 1;
				}
			} else if (boxLeft <= game.data.posX && boxRight >= game.data.posX && boxTop <= game.data.posY
					&& boxBottom >= game.data.posY) {
				Core.battle.monsters[0].state = 2;
			} else {
				Core.battle.monsters[0].angle = Core.angleTo(Core.battle.monsters[0].posX, Core.battle.monsters[0].posY, game.data.posX, game.data.posY);
				Core.battle.moveMonster(0, 4);
				if (Core.battle.monsters[0].moveTicks > 10) {
					// A path is requested only on the tick moveTicks is exactly 11. At any higher
					// value the boss enters state 7 with the path it already has.
					if (Core.battle.monsters[0].moveTicks == 11)
						Core.battle.findPath(Core.battle.monsters[0].posX, Core.battle.monsters[0].posY, game.data.posX, game.data.posY, 1, 0);
					Core.battle.monsters[0].state = 7;
				}
			}
			break;

		case 24:
		case 25:
		case 26:
			// summons two minions beside the boss
			if (bossFrame == 0) {
				for (int i = 0; i < 9; i++)
					Core.battle.monsters[i + 1].resetState(-1);

				int minion = 0;
				for (int i = 1; i < 10 && minion < 2; i++)
					if (Core.battle.monsters[i].state < 2) {
						Core.battle.monsters[i].kind = 72;
						Core.battle.monsters[i].state = 2;
						Core.battle.monsters[i].hp = 200;
						Core.battle.monsters[i].anim = 0;
						Core.battle.monsters[i].auxAnim = 0;
						Core.battle.monsters[i].chargeTicks = 0;
						Core.battle.monsters[i].dir = 4;
						if (minion == 0) {
							Core.battle.monsters[i].posX = Core.battle.monsters[0].posX - 40;
							Core.battle.monsters[i].posY = Core.battle.monsters[0].posY + 30;
						} else if (minion == 1) {
							Core.battle.monsters[i].posX = Core.battle.monsters[0].posX + 60;
							Core.battle.monsters[i].posY = Core.battle.monsters[0].posY + 30;
						} else if (minion == 2) {
							Core.battle.monsters[i].posX = Core.battle.monsters[0].posX - 40;
							Core.battle.monsters[i].posY = Core.battle.monsters[0].posY - 30;
						} else if (minion == 3) {
							Core.battle.monsters[i].posX = Core.battle.monsters[0].posX + 60;
							Core.battle.monsters[i].posY = Core.battle.monsters[0].posY - 30;
						}
						minion++;
					}

			}
			// At the end of the summon, minions still in state 2 in slots 1 to 4 move to state 4.
			// On the next tick, state 2 finds a kind-72 monster above state 2 and starts the
			// charge (state 11), so a summon is followed by a charge.
			if (bossFrame == Core.battle.monsters[0].endFrame) {
				for (int i = 1; i < 5; i++)
					if (Core.battle.monsters[i].state == 2)
						Core.battle.monsters[i].state = 4;

				Core.battle.monsters[0].state = 2;
				Core.battle.monsters[0].anim = 0;
				Core.battle.monsters[0].auxAnim = 0;
				Core.battle.monsters[0].chargeTicks = 0;
			}
			break;

		default:
			break;
		}
		// cooldown is the hit-flash counter. While it is positive, drawBoss uses the tinted draw
		// calls.
		if (Core.battle.monsters[0].cooldown > 0)
			Core.battle.monsters[0].cooldown--;
	}

	/**
	 * Draws the boss for its state and, for states 9, 15 and 24 to 26, writes the stepped anim
	 * back. That write is what advances the frames updateBoss compares with endFrame, so those
	 * states end only while the boss is drawn. Each branch picks the tinted call while cooldown is
	 * positive.
	 */
	final void drawBoss() {
		// This check runs in the draw pass, so a boss at 0 hp or below ends the hero's cast
		// (endHeroCast) before it is drawn.
		if (Core.battle.monsters[0].hp <= 0)
			Core.battle.endHeroCast();
		// Idle, approach and path-follow all loop row 0 without storing anim.
		if (Core.battle.monsters[0].state == 2 || Core.battle.monsters[0].state == 21
				|| Core.battle.monsters[0].state == 7) {
			if (Core.battle.monsters[0].cooldown > 0)
				Core.drawLoopTinted(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0,
						Core.battle.monsters[0].dir, true, 0xc, Core.align.graphics);
			else
				Core.drawLoop(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0,
						Core.battle.monsters[0].dir, true, Core.align.graphics);
		} else if (Core.battle.monsters[0].state == 15) {
			if (Core.battle.monsters[0].cooldown > 0)
				Core.battle.monsters[0].anim = Core.stepSpriteTinted(
						Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0x1a,
						Core.battle.monsters[0].dir,
						Core.battle.monsters[0].anim, 0xc, Core.align.graphics);
			else
				Core.battle.monsters[0].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0x1a,
						Core.battle.monsters[0].dir, Core.battle.monsters[0].anim,
						Core.align.graphics);
		} else if (Core.battle.monsters[0].state == 9) {
			// Row 2 is used for the short strike and row 3 for the long one, matching the rows
			// updateBoss used to compute endFrame.
			if (Core.battle.monsters[0].homeX == 1) {
				if (Core.battle.monsters[0].cooldown > 0)
					Core.battle.monsters[0].anim = Core.stepSpriteTinted(
							Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 2,
							Core.battle.monsters[0].dir,
							Core.battle.monsters[0].anim, 0xc, Core.align.graphics);
				else
					Core.battle.monsters[0].anim = Core.stepSprite(
							Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 2,
							Core.battle.monsters[0].dir, Core.battle.monsters[0].anim,
							Core.align.graphics);
			} else {
				if (Core.battle.monsters[0].cooldown > 0)
					Core.battle.monsters[0].anim = Core.stepSpriteTinted(
							Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir,
							Core.battle.monsters[0].anim, 0xc, Core.align.graphics);
				else
					Core.battle.monsters[0].anim = Core.stepSprite(
							Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir, Core.battle.monsters[0].anim,
							Core.align.graphics);
			}
		} else if (Core.battle.monsters[0].state == 23
				|| Core.battle.monsters[0].state == 11) {
			// During the wind-up, both branches show frame 0 of row 3. The tinted one discards
			// what stepSpriteTinted returns, so anim does not move. After the wind-up, row 3 loops
			// for the charge.
			if (Core.battle.monsters[0].auxAnim < 6) {
				if (Core.battle.monsters[0].cooldown > 0)
					Core.stepSpriteTinted(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir, 0, 0xc, Core.align.graphics);
				else
					Core.drawFrame(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir, 0, Core.align.graphics);
			} else {
				if (Core.battle.monsters[0].cooldown > 0)
					Core.drawLoopTinted(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir, true, 0xc, Core.align.graphics);
				else
					Core.drawLoop(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop, 3,
							Core.battle.monsters[0].dir, true, Core.align.graphics);
			}
		} else if (Core.battle.monsters[0].state == 24
				|| Core.battle.monsters[0].state == 26
				|| Core.battle.monsters[0].state == 25) {
			// The minions in slots 1 to 4 that are still in state 2 are drawn with the boss's
			// sprite sheet, row 0xc. They show frame 0 while the boss's raw anim is below 6, then
			// a loop.
			if (Core.battle.monsters[0].anim < 6) {
				for (int i = 1; i < 5; i++)
					if (Core.battle.monsters[i].state == 2)
						Core.drawFrame(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
								Core.battle.monsters[i].posX - Core.battle.viewLeft,
								Core.battle.monsters[i].posY - Core.battle.viewTop, 0xc,
								Core.battle.monsters[i].dir, 0, Core.align.graphics);

			} else {
				for (int i = 1; i < 5; i++)
					if (Core.battle.monsters[i].state == 2)
						Core.drawLoop(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
								Core.battle.monsters[i].posX - Core.battle.viewLeft,
								Core.battle.monsters[i].posY - Core.battle.viewTop, 0xc,
								Core.battle.monsters[i].dir, true, Core.align.graphics);

			}
			// The boss steps row 0xb during the summon. This stored anim is what updateBoss reads
			// for the frame-0 spawn and for the end test.
			if (Core.battle.monsters[0].cooldown > 0)
				Core.battle.monsters[0].anim = Core.stepSpriteTinted(
						Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0xb,
						Core.battle.monsters[0].dir,
						Core.battle.monsters[0].anim, 0xc, Core.align.graphics);
			else
				Core.battle.monsters[0].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[0].kind],
						Core.battle.monsters[0].posX - Core.battle.viewLeft,
						Core.battle.monsters[0].posY - Core.battle.viewTop, 0xb,
						Core.battle.monsters[0].dir, Core.battle.monsters[0].anim,
						Core.align.graphics);
		} else if (Core.battle.monsters[0].state == 1) {
			// The hit spark above the monster, raised 20 pixels, is drawn only while timer is
			// between 2 and 4. Its hitSprite row depends on the hero's action. Actions outside 1 to 4
			// draw no spark.
			if (Core.battle.monsters[0].timer >= 2 && Core.battle.monsters[0].timer <= 4) {
				if (game.data.action == 1 || game.data.action == 4) {
					Core.battle.monsters[0].auxAnim = Core.stepSprite(
							Core.battle.hitSprite,
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop - 20,
							0xb, 4, Core.battle.monsters[0].auxAnim, Core.align.graphics);
				} else if (game.data.action == 2) {
					Core.battle.monsters[0].auxAnim = Core.stepSprite(
							Core.battle.hitSprite,
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop - 20,
							0xc, 4, Core.battle.monsters[0].auxAnim, Core.align.graphics);
				} else if (game.data.action == 3) {
					Core.battle.monsters[0].auxAnim = Core.stepSprite(
							Core.battle.hitSprite,
							Core.battle.monsters[0].posX - Core.battle.viewLeft,
							Core.battle.monsters[0].posY - Core.battle.viewTop - 20,
							0xd, 4, Core.battle.monsters[0].auxAnim, Core.align.graphics);
				}
			}
			// The dying boss is drawn tinted on every frame, whether or not cooldown is positive.
			Core.drawLoopTinted(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
					Core.battle.monsters[0].posX - Core.battle.viewLeft,
					Core.battle.monsters[0].posY - Core.battle.viewTop, 0,
					Core.battle.monsters[0].dir, true, 0xc, Core.align.graphics);
		} else if (Core.battle.monsters[0].cooldown > 0)
			Core.drawLoopTinted(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
					Core.battle.monsters[0].posX - Core.battle.viewLeft,
					Core.battle.monsters[0].posY - Core.battle.viewTop, 0,
					Core.battle.monsters[0].dir, true, 0xc, Core.align.graphics);
		else
			Core.drawLoop(Core.battle.monsterSprites[Core.battle.monsters[0].kind],
					Core.battle.monsters[0].posX - Core.battle.viewLeft,
					Core.battle.monsters[0].posY - Core.battle.viewTop, 0,
					Core.battle.monsters[0].dir, true, Core.align.graphics);
	}

	/**
	 * Steps one tick of the state machine for a regular monster in slot mob. Most states hand off
	 * to the shared helpers with this kind's numbers: sight range 120, pursue stop 10 pixels,
	 * strike range 10. A monster goes from respawn (0) and appear (19) to idle (2) and wander
	 * (21), then engages through 4, 3 and 8, strikes in 9 and returns in 22. It is hurt in 15 or
	 * 16, stunned in 17 or 18, airborne in 29 and dying in 1.
	 */
	final void stepKindA(int mob) {
		// frame is the current animation frame. frameTicks counts the ticks spent on it. Testing
		// "frameTicks == 0" makes one-shot effects fire only once per frame rather than on every
		// tick the frame is held.
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			respawnAtSpawn(mob);
			break;

		case 1:
			finishDeath(mob);
			break;

		case 2:
			chaseOrWander(mob, 120);
			break;

		case 3:
			prepareAttack(mob, 4);
			break;

		case 4:
			pursueTarget(mob, 10);
			break;

		case 5:
			patrol(mob);
			break;

		case 7:
			followPath(mob, 8);
			break;

		case 8:
			stalkAndStrike(mob, 10);
			break;

		case 9:
			// The hit lands on the first tick of frame 2.
			if (frame == 2 && frameTicks == 0)
				Core.battle.monsterStrike(mob, 40, 20);
			// When the strike ends, the monster faces its target, which stalkAndStrike set to the
			// spot where the strike began, and state 22 walks it back there. This kind does not
			// lunge, so the way back is short or empty.
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 22;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 20;
				// Difficulty 3 draws a rest of 20 to 30 ticks and other settings 15 to 25.
				// stalkAndStrike counts it down before the next strike.
				if (game.data.difficulty == 3)
					Core.battle.monsters[mob].attackDelay = Core.randomRange(20, 30);
				else
					Core.battle.monsters[mob].attackDelay = Core.randomRange(15, 25);
				Core.battle.monsters[mob].anim = 0;
			}
			break;

		case 15:
			// Knock-back distance depends on the hero type and action. Each moveMonster call with a
			// negative step pushes the monster away. For example, five calls of -6 move it 30
			// pixels.
			if (game.data.heroType == 0) {
				// For hero type 0 the frame-1 push has no frameTicks test, so it is applied on
				// each tick frame 1 is shown: 30 pixels per tick for action 4 and 10 for any other
				// action.
				if (frame == 1) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
					} else {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -4);
					}
				} else if (frame == Core.battle.monsters[mob].endFrame) {
					// The hurt state ends in state 3 with timer 20, which prepareAttack must see
					// at 0 before it refreshes the engage point.
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].auxAnim = 0;
					Core.battle.monsters[mob].chargeTicks = 0;
					Core.battle.monsters[mob].timer = 20;
				}
				break;
			}
			// Other hero types push once per frame: 30 pixels for action 3, 12 for action 2, and
			// none for any other action.
			if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;

		case 16:
			handleHitStun(mob);
			break;

		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;

		case 19:
			finishAppear(mob);
			break;

		case 21:
			approachTarget(mob, 120);
			break;

		case 22:
			followTarget(mob);
			break;

		case 29:
			// Height grows by the velocity, and the velocity falls by 3 each tick. Starting at
			// height 0 with velocity 12, the heights run 12, 21, 27, 30, 30, 27, 21, 12, 0, so the
			// monster lands on the ninth tick.
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				// battleActor.mode is set to 4 only around landMonster and then restored to
				// 0. Nothing else in this call sees mode 4.
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				// With skill [0][11] learned, the landing stuns the monster for (2 + rank) * 15
				// ticks, for example 45 ticks at rank 1. Without it the monster plays the hurt
				// animation (state 15).
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				// endFrame is set from the hurt row 0x1a in both outcomes. The stun state does not
				// test it, while state 15 ends on it.
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				// markLanding runs after the new state and endFrame are set.
				Core.battle.markLanding(mob, 1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Same machine as stepKindA with different numbers: sight range 130, pursue stop 20 and strike
	 * range 20. The hit on frame 6 comes with a 12-pixel lunge, and the rest is 15 to 30 ticks on
	 * difficulty 3 or 20 to 35 otherwise.
	 */
	final void stepKindB(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			respawnAtSpawn(mob);
			break;

		case 1:
			finishDeath(mob);
			break;

		case 2:
			chaseOrWander(mob, 130);
			break;

		case 3:
			prepareAttack(mob, 4);
			break;
		case 4:
			pursueTarget(mob, 20);
			break;
		case 5:
			patrol(mob);
			break;
		case 7:
			followPath(mob, 8);
			break;
		case 8:
			stalkAndStrike(mob, 20);
			break;
		case 9:
			// The 12-pixel lunge happens once, on the first tick of frame 6, together with the
			// hit.
			if (frame == 6 && frameTicks == 0) {
				Core.battle.monsterStrike(mob, 40, 20);
				Core.battle.moveMonster(mob, 0xc);
			}
			// targetX and targetY still hold the strike's starting point, so after the lunge the
			// angle points back there and state 22 returns the monster that way.
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 22;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 20;
				if (game.data.difficulty == 3)
					Core.battle.monsters[mob].attackDelay = Core.randomRange(15, 30);
				else
					Core.battle.monsters[mob].attackDelay = Core.randomRange(20, 35);
				Core.battle.monsters[mob].anim = 0;
			}
			break;
		case 15:
			// Hero type 0 pushes 30 pixels for action 4 and 8 otherwise, on each tick frame 1 is
			// shown.
			if (game.data.heroType == 0) {
				if (frame == 1) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
					} else {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -2);
					}
				} else if (frame == Core.battle.monsters[mob].endFrame) {
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].auxAnim = 0;
					Core.battle.monsters[mob].chargeTicks = 0;
					Core.battle.monsters[mob].timer = 20;
				}
				break;
			}
			// For other heroes this push also has no frameTicks test: 30 pixels for action 3, 10
			// for action 2 and 8 for the rest.
			if (frame == 1) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -4);
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -2);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;
		case 16:
			handleHitStun(mob);
			break;
		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;
		case 19:
			finishAppear(mob);
			break;
		case 21:
			approachTarget(mob, 130);
			break;
		case 22:
			followTarget(mob);
			break;
		// Same arc and landing as stepKindA. The velocity falls by 3 per tick, and the skill at
		// [0][11] decides between the stun and the hurt state.
		case 29:
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				Core.battle.markLanding(mob, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same shape as stepKindA, but waiting in state 3 uses waitThenAttack with a strike delay of
	 * 10 and an engage distance of 30, and pursuit uses advanceToward, stopping at 25. The strike
	 * range is 30, and the strike on frame 3 lunges 24 pixels. The rest is 15 to 25 ticks on
	 * difficulty 3 and 20 to 30 otherwise.
	 */
	final void stepKindC(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			respawnAtSpawn(mob);
			break;

		case 1:
			finishDeath(mob);
			break;

		case 2:
			chaseOrWander(mob, 120);
			break;

		case 3:
			// Within 30 pixels of the engage point the monster goes to state 8 with attackDelay
			// 10.
			waitThenAttack(mob, 10, 30);
			break;

		case 4:
			advanceToward(mob, 25);
			break;

		case 5:
			patrol(mob);
			break;

		case 7:
			followPath(mob, 8);
			break;

		case 8:
			stalkAndStrike(mob, 30);
			break;

		case 9:
			// Four steps of 6 make the 24-pixel lunge, applied once with the hit.
			if (frame == 3 && frameTicks == 0) {
				Core.battle.monsterStrike(mob, 40, 20);
				Core.battle.moveMonster(mob, 6);
				Core.battle.moveMonster(mob, 6);
				Core.battle.moveMonster(mob, 6);
				Core.battle.moveMonster(mob, 6);
			}
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 22;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 20;
				if (game.data.difficulty == 3)
					Core.battle.monsters[mob].attackDelay = Core.randomRange(15, 25);
				else
					Core.battle.monsters[mob].attackDelay = Core.randomRange(20, 30);
				Core.battle.monsters[mob].anim = 0;
			}
			break;

		case 15:
			if (game.data.heroType == 0) {
				// Here both hero branches push once per frame. Hero type 0 pushes 30 pixels for
				// action 4 and 6 otherwise. Other heroes push 30 for action 3, 8 for action 2 and
				// 6 otherwise.
				if (frame == 1 && frameTicks == 0) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
					} else {
						Core.battle.moveMonster(mob, -6);
					}
				} else if (frame == Core.battle.monsters[mob].endFrame) {
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].auxAnim = 0;
					Core.battle.monsters[mob].chargeTicks = 0;
					Core.battle.monsters[mob].timer = 20;
				}
				break;
			}
			if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -2);
				} else {
					Core.battle.moveMonster(mob, -6);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;

		case 16:
			handleHitStun(mob);
			break;

		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;

		case 19:
			finishAppear(mob);
			break;

		case 21:
			approachTarget(mob, 120);
			break;

		case 22:
			followTarget(mob);
			break;

		case 29:
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				Core.battle.markLanding(mob, 1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The quickest regular kind. Death plays in place through finishDeathInPlace, and waiting uses
	 * a strike delay of 2 within 16 pixels. Pursuit stops at 14, the strike range is 14, and the
	 * hit on frame 4 lunges 16 pixels.
	 */
	final void stepKindD(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			respawnAtSpawn(mob);
			break;

		case 1:
			finishDeathInPlace(mob);
			break;

		case 2:
			chaseOrWander(mob, 120);
			break;

		case 3:
			waitThenAttack(mob, 2, 16);
			break;

		case 4:
			advanceToward(mob, 14);
			break;

		case 5:
			patrol(mob);
			break;

		case 7:
			followPath(mob, 8);
			break;

		case 8:
			stalkAndStrike(mob, 14);
			break;

		case 9:
			if (frame == 4 && frameTicks == 0) {
				Core.battle.monsterStrike(mob, 40, 20);
				Core.battle.moveMonster(mob, 16);
			}
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 22;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 20;
				// The rest after a strike is only 0 to 2 ticks and does not depend on difficulty,
				// so this kind strikes again almost as soon as it is back in range.
				Core.battle.monsters[mob].attackDelay = Core.randomRange(0, 2);
				Core.battle.monsters[mob].anim = 0;
			}
			break;

		case 15:
			if (game.data.heroType == 0) {
				// The push is applied once per frame. Hero type 0 pushes 30 pixels for action 4
				// and 10 otherwise. Other heroes push 30 for action 3, 10 for action 2 and 8
				// otherwise.
				if (frame == 1 && frameTicks == 0) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
					} else {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -4);
					}
				} else if (frame == Core.battle.monsters[mob].endFrame) {
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].auxAnim = 0;
					Core.battle.monsters[mob].chargeTicks = 0;
					Core.battle.monsters[mob].timer = 20;
				}
				break;
			}
			if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -4);
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -2);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;
		case 16:
			handleHitStun(mob);
			break;
		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;
		case 19:
			finishAppear(mob);
			break;
		case 21:
			approachTarget(mob, 120);
			break;
		case 22:
			followTarget(mob);
			break;
		case 29:
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				Core.battle.markLanding(mob, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Inlines its own versions of the shared steps with larger distances. It notices the hero
	 * within 100 pixels, engages within 60 and strikes within 80, and its strike spawns a spark
	 * instead of hitting directly. After the switch, a monster in state 3 with attackDelay 0 is
	 * moved to state 8, and facings 2 and 6 are folded to 0 and 4. The cases that return early
	 * skip both of those steps for that tick.
	 */
	final void stepKindE(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			// Same respawn as respawnAtSpawn. When the death delay in timer runs out, the monster
			// returns to its spawn point with full hp and starts the appear state with endFrame 6.
			if (Core.battle.monsters[mob].timer == 0) {
				Core.battle.monsters[mob].posX = Core.battle.monsters[mob].homeX;
				Core.battle.monsters[mob].posY = Core.battle.monsters[mob].homeY;
				Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].endFrame = 6;
				Core.battle.monsters[mob].state = 19;
			}
			break;

		case 1:
			// The death push is 10 pixels, applied once, on the first tick of frame 1.
			if (frame == 1 && frameTicks == 0) {
				Core.battle.moveMonster(mob, -6);
				Core.battle.moveMonster(mob, -4);
			}
			if (frame == Core.battle.monsters[mob].endFrame) {
				if (Core.battle.monsters[mob].dropCount > 0)
					Core.battle.dropLoot(mob);
				Core.battle.countKill(mob);
				// timer takes the monster's cooldown as its respawn delay for state 0.
				Core.battle.monsters[mob].timer = Core.battle.monsters[mob].cooldown;
				Core.battle.monsters[mob].state = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].endFrame = 5;
				game.data.exp += Core.battle.monsters[mob].expReward;
				game.data.gold += Core.battle.monsters[mob].goldReward;
				if (Core.battle.battleState.buffs[3] > 0) {
					game.data.exp += Core.battle.monsters[mob].expReward * Core.battle.battleState.expBonus / 100;
					game.data.gold += Core.battle.monsters[mob].goldReward * Core.battle.battleState.goldBonus / 100;
				}
				// specialFlag 100 marks a counted target. When the last marked monster dies, the
				// count is clamped at 0, the marker is cleared, and skill6Sprite is released.
				if (Core.battle.monsters[mob].specialFlag == 100) {
					Core.battle.monsters[mob].specialFlag = 0;
					if (--Core.battle.battleState.markedCount <= 0) {
						Core.battle.battleState.markedCount = 0;
						Core.battle.battleState.markers[0] = 0;
						Core.releaseSprite(Core.battle.skill6Sprite);
					}
				}
			}
			break;

		case 2:
			// The wander leg in state 21 gets timer 10, not the 20 used by chaseOrWander, so it is
			// cut short sooner if the point is not reached.
			if (Core.battle.monsters[mob].timer == 0) {
				Core.battle.monsters[mob].state = 21;
				Core.battle.monsters[mob].wanderAngle = Core.randomRange(0, 359);
				Core.battle.monsters[mob].wanderDist = Core.randomRange(40, 60);
				Core.battle.monsters[mob].targetX = Core.battle.monsters[mob].posX
						+ Core.offsetX(Core.battle.monsters[mob].wanderAngle, Core.battle.monsters[mob].wanderDist);
				Core.battle.monsters[mob].targetY = Core.battle.monsters[mob].posY
						+ Core.offsetY(Core.battle.monsters[mob].wanderAngle, Core.battle.monsters[mob].wanderDist);
				Core.battle.monsters[mob].angle = Core.battle.monsters[mob].wanderAngle;
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 10;
			}
			// The notice range is 100. The facing uses wanderAngle rather than the angle to the
			// new engage point.
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					game.data.posX, game.data.posY) < 100) {
				// pickEngagePoint may set state 5. Every "state != 5" check in this method keeps
				// that state from being overwritten.
				Core.battle.pickEngagePoint(mob);
				if (Core.battle.monsters[mob].state != 5)
					Core.battle.monsters[mob].state = 4;
				Core.battle.monsters[mob].angle = Core.battle.monsters[mob].wanderAngle;
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 10;
			}
			break;

		case 3:
			// The monster keeps facing the hero while it waits. When timer is 0 it refreshes the
			// engage point and, if within 60 pixels, moves to state 8. That return also skips the
			// attackDelay countdown and the trailing steps.
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			if (Core.battle.monsters[mob].timer == 0) {
				Core.battle.pickEngagePoint(mob);
				if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
						Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY) < 60) {
					if (Core.battle.monsters[mob].state != 5)
						Core.battle.monsters[mob].state = 8;
					return;
				}
			}
			// At 60 pixels or more from the engage point it goes back to pursuit with timer 15,
			// facing the point.
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY) >= 60) {
				if (Core.battle.monsters[mob].state != 5)
					Core.battle.monsters[mob].state = 4;
				Core.battle.monsters[mob].timer = 15;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
			}
			if (Core.battle.monsters[mob].attackDelay > 0)
				Core.battle.monsters[mob].attackDelay--;
			break;

		case 4:
			// Pursuit moves 6 pixels per tick. While the monster is 60 pixels or more from the
			// engage point, the point is refreshed when timer is 0. Otherwise a path is requested
			// after more than 30 ticks of movement.
			int dist = Core.distance(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
					Core.battle.monsters[mob].targetY);
			if (dist >= 60) {
				Core.battle.moveMonster(mob, 6);
				if (Core.battle.monsters[mob].timer == 0) {
					Core.battle.pickEngagePoint(mob);
					Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
							Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
							Core.battle.monsters[mob].targetY);
					Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
							Core.battle.monsters[mob].kind);
					Core.battle.monsters[mob].timer = 4;
				} else if (Core.battle.monsters[mob].moveTicks > 30) {
					Core.battle.findPath(Core.battle.monsters[mob].posX,
							Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
							Core.battle.monsters[mob].targetY, 2, mob);
					Core.battle.monsters[mob].moveTicks = 0;
				}
				break;
			}
			// Arrival switches to state 3, facing the hero with timer 4. The return skips the
			// trailing promotion and facing fold for this tick.
			Core.battle.monsters[mob].state = 3;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 4;
			return;

		case 5:
			// The return trip ends within 10 pixels of the target. The monster's hp is restored,
			// and it goes back to state 2 facing the hero.
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY) < 10) {
				Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
				Core.battle.monsters[mob].state = 2;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				break;
			}
			Core.battle.moveMonster(mob, 4);
			// After more than 20 ticks of moving, a monster that is on screen, or whose spawn
			// point is on screen, asks for a path home. Otherwise it is placed at home at once
			// with full hp.
			if (Core.battle.monsters[mob].moveTicks > 20) {
				if (Core.battle.monsters[mob].posX >= Core.battle.viewLeft
						&& Core.battle.monsters[mob].posY >= Core.battle.viewTop
						&& Core.battle.monsters[mob].posX <= Core.battle.viewRight
						&& Core.battle.monsters[mob].posY <= Core.battle.viewBottom
						|| Core.battle.monsters[mob].homeX >= Core.battle.viewLeft
						&& Core.battle.monsters[mob].homeY >= Core.battle.viewTop
						&& Core.battle.monsters[mob].homeX <= Core.battle.viewRight
						&& Core.battle.monsters[mob].homeY <= Core.battle.viewBottom) {
					Core.battle.findPath(Core.battle.monsters[mob].posX,
							Core.battle.monsters[mob].posY, Core.battle.monsters[mob].homeX,
							Core.battle.monsters[mob].homeY, 2, mob);
					return;
				}
				Core.battle.monsters[mob].posX = Core.battle.monsters[mob].homeX;
				Core.battle.monsters[mob].posY = Core.battle.monsters[mob].homeY;
				Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
				Core.battle.monsters[mob].state = 2;
				Core.battle.monsters[mob].moveTicks = 0;
			}
			break;

		case 7:
			// Path nodes are tile indices. With 20 columns, node 45 is column 5, row 2, and its
			// waypoint is pixel (5 * 16 + 8, 2 * 16 + 14) = (88, 46). The monster moves straight
			// at the waypoint by at most 6 pixels per tick.
			short path = Core.battle.monsters[mob].pathId;
			int pathLength = Core.battle.paths.lengths[path];
			// Nodes are used from the end of the array. When two or more remain, one node is
			// skipped each time, so fromEnd is 2.
			int fromEnd = 1;
			if (Core.battle.paths.lengths[path] > 1)
				fromEnd = 2;
			int col = Core.battle.paths.nodes[path][pathLength - fromEnd] % Core.battle.map.columns;
			int row = Core.battle.paths.nodes[path][pathLength - fromEnd] / Core.battle.map.columns;
			dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					(col << 4) + 8, (row << 4) + 14);
			// Within 2 pixels, the used nodes are dropped from the end. When none remain, the path
			// slot is marked inactive and the monster waits in state 3 with timer 10.
			if (dist < 2) {
				Core.battle.paths.lengths[path] -= fromEnd;
				pathLength = Core.battle.paths.lengths[path];
				if (pathLength <= 0) {
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].timer = 10;
					Core.battle.paths.active[path] = false;
					return;
				}
				fromEnd = 1;
				if (pathLength > 1)
					fromEnd = 2;
				col = Core.battle.paths.nodes[path][pathLength - fromEnd] % Core.battle.map.columns;
				row = Core.battle.paths.nodes[path][pathLength - fromEnd] / Core.battle.map.columns;
				dist = Core.distance(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, (col << 4) + 8, (row << 4) + 14);
			}
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, (col << 4) + 8, (row << 4) + 14);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			if (dist > 6)
				dist = 6;
			Core.battle.monsters[mob].posX += Core.offsetX(Core.battle.monsters[mob].angle, dist);
			Core.battle.monsters[mob].posY += Core.offsetY(Core.battle.monsters[mob].angle, dist);
			break;

		case 8:
			dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
			// Beyond 80 pixels from the engage point, the monster closes in at 3 pixels per tick.
			// Within 80 it faces the hero and, once attackDelay is 0, refreshes the point. It then
			// strikes if still within 80 and pursues otherwise.
			if (dist > 80) {
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.moveMonster(mob, 3);
			} else {
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				if (Core.battle.monsters[mob].attackDelay == 0) {
					Core.battle.pickEngagePoint(mob);
					if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
							Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY) < 80) {
						Core.battle.monsters[mob].anim = 0;
						// The strike's starting point is stored in targetX and targetY. endFrame
						// is the last frame of row 2, the strike row drawn for state 9.
						Core.battle.monsters[mob].targetX = Core.battle.monsters[mob].posX;
						Core.battle.monsters[mob].targetY = Core.battle.monsters[mob].posY;
						Core.battle.monsters[mob].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 2, 4);
						if (Core.battle.monsters[mob].state != 5)
							Core.battle.monsters[mob].state = 9;
					} else {
						if (Core.battle.monsters[mob].state != 5)
							Core.battle.monsters[mob].state = 4;
						Core.battle.monsters[mob].timer = 15;
						Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
								Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
								Core.battle.monsters[mob].targetY);
						Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
								Core.battle.monsters[mob].kind);
					}
				}
			}
			if (Core.battle.monsters[mob].attackDelay > 0)
				Core.battle.monsters[mob].attackDelay--;
			// A path is requested after more than 30 ticks of movement, whichever branch was taken
			// above.
			if (Core.battle.monsters[mob].moveTicks > 30) {
				Core.battle.findPath(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
						Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY, 2, mob);
				Core.battle.monsters[mob].moveTicks = 0;
			}
			break;

		case 9:
			// On the first tick of frame 3, the spark entry with the monster's own index is
			// filled: type 9, placed 5 pixels ahead along the angle, life 20. Monsters at index 10
			// and above make no spark.
			if (frame == 3 && frameTicks == 0 && mob < 10) {
				Core.battle.sparks[mob].type = 9;
				Core.battle.sparks[mob].x = Core.battle.monsters[mob].posX
						+ Core.offsetX(Core.battle.monsters[mob].angle, 5);
				Core.battle.sparks[mob].y = Core.battle.monsters[mob].posY
						+ Core.offsetY(Core.battle.monsters[mob].angle, 5);
				Core.battle.sparks[mob].life = 20;
			}
			// Unlike the other kinds, the strike ends straight in state 3 with no walk back. The
			// rest is 25 to 35 ticks on difficulty 3 or 20 to 30 otherwise, and the check after
			// the switch sends the monster to state 8 once the rest is spent.
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				if (game.data.difficulty == 3)
					Core.battle.monsters[mob].attackDelay = Core.randomRange(25, 35);
				else
					Core.battle.monsters[mob].attackDelay = Core.randomRange(20, 30);
				Core.battle.monsters[mob].anim = 0;
			}
			break;

		case 15:
			// Hero type 0 pushes 32 pixels for action 4 (four steps of 8) or 10 in one step
			// otherwise. Other heroes push 30 for action 3 and 10 otherwise. The end test is
			// separate, so it also runs on the frame-1 tick.
			if (game.data.heroType == 0) {
				if (frame == 1 && frameTicks == 0) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -8);
						Core.battle.moveMonster(mob, -8);
						Core.battle.moveMonster(mob, -8);
						Core.battle.moveMonster(mob, -8);
					} else {
						Core.battle.moveMonster(mob, -10);
					}
				}
			} else if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -4);
				}
			}
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;

		case 16:
			// Like handleHitStun, but the same pushes apply to every hero type, only on the first
			// tick of frame 1. The hurt state ends with timer 20 instead of 10.
			if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 5 || game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 6) {
					if (game.data.actionVariant == 1) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -2);
					} else {
						Core.battle.moveMonster(mob, -6);
					}
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -2);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;

		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;

		case 19:
			// Same as finishAppear: the idle state starts with a wait of 20 to 30 ticks.
			if (Core.frameOf(Core.battle.monsters[mob].anim) == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 2;
				Core.battle.monsters[mob].timer = Core.randomRange(20, 30);
				Core.battle.monsters[mob].moveTicks = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].endFrame = 0;
			}
			break;

		case 21:
			// Same as approachTarget with a notice range of 100, except that a state 5 set by
			// pickEngagePoint is kept.
			dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
			if (dist > 6)
				Core.battle.moveMonster(mob, 4);
			if (dist <= 6 || Core.battle.monsters[mob].timer == 0) {
				Core.battle.monsters[mob].state = 2;
				Core.battle.monsters[mob].timer = Core.randomRange(20, 30);
			}
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					game.data.posX, game.data.posY) < 100) {
				Core.battle.pickEngagePoint(mob);
				if (Core.battle.monsters[mob].state != 5)
					Core.battle.monsters[mob].state = 4;
				Core.battle.monsters[mob].angle = Core.battle.monsters[mob].wanderAngle;
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 10;
			}
			break;

		case 29:
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				Core.battle.markLanding(mob, 1);
			}
			break;

		default:
			break;
		}
		// Runs after every case that did not return, including one that set state 3 this tick. A
		// hurt state that ends while attackDelay is already 0 therefore goes straight on to state
		// 8, facing the hero with timer 6.
		if (Core.battle.monsters[mob].state == 3 && Core.battle.monsters[mob].attackDelay == 0) {
			Core.battle.monsters[mob].state = 8;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 6;
		}
		// only left and right facing frames are used
		if (Core.battle.monsters[mob].dir == 2) {
			Core.battle.monsters[mob].dir = 0;
			return;
		}
		if (Core.battle.monsters[mob].dir == 6)
			Core.battle.monsters[mob].dir = 4;
	}

	/**
	 * State machine for a two-hit kind. Death plays in place, waiting uses a strike delay of 10
	 * within 25 pixels, pursuit stops at 20, and the strike range is 30. Its rest after a strike,
	 * 30 to 50 ticks on difficulty 3 or 25 to 40 otherwise, is the longest of these kinds.
	 */
	final void stepKindF(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		switch (Core.battle.monsters[mob].state) {
		case 0:
			respawnAtSpawn(mob);
			break;

		case 1:
			finishDeathInPlace(mob);
			break;

		case 2:
			chaseOrWander(mob, 120);
			break;

		case 3:
			waitThenAttack(mob, 10, 25);
			break;

		case 4:
			advanceToward(mob, 20);
			break;

		case 5:
			patrol(mob);
			break;

		case 7:
			followPath(mob, 8);
			break;

		case 8:
			stalkAndStrike(mob, 30);
			break;

		case 9:
			// Two hits, on the first ticks of frames 2 and 5, with a smaller last monsterStrike
			// argument than the other kinds. The first lunges 12 pixels and the second 6, for 18
			// pixels in all.
			if ((frame == 2 || frame == 5) && frameTicks == 0) {
				Core.battle.monsterStrike(mob, 40, 10);
				if (frame == 2)
					Core.battle.moveMonster(mob, 6);
				Core.battle.moveMonster(mob, 6);
			}
			if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 22;
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 20;
				if (game.data.difficulty == 3)
					Core.battle.monsters[mob].attackDelay = Core.randomRange(30, 50);
				else
					Core.battle.monsters[mob].attackDelay = Core.randomRange(25, 40);
				Core.battle.monsters[mob].anim = 0;
			}
			break;

		case 15:
			if (game.data.heroType == 0) {
				// Hero type 0 pushes 30 pixels for action 4 and 10 otherwise, on every tick of
				// frame 1. Other heroes are pushed once: 30 for action 3 and 10 otherwise.
				if (frame == 1) {
					if (game.data.action == 4) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
					} else {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -4);
					}
				} else if (frame == Core.battle.monsters[mob].endFrame) {
					Core.battle.monsters[mob].state = 3;
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].auxAnim = 0;
					Core.battle.monsters[mob].chargeTicks = 0;
					Core.battle.monsters[mob].timer = 20;
				}
				break;
			}
			if (frame == 1 && frameTicks == 0) {
				if (game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -4);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 20;
			}
			break;

		case 16:
			handleHitStun(mob);
			break;

		case 17:
		case 18:
			Core.battle.monsters[mob].stunTicks--;
			if (Core.battle.monsters[mob].stunTicks == 0)
				Core.battle.monsters[mob].state = 2;
			break;

		case 19:
			finishAppear(mob);
			break;

		case 21:
			approachTarget(mob, 120);
			break;

		case 22:
			followTarget(mob);
			break;

		case 29:
			Core.battle.monsters[mob].airHeight += Core.battle.monsters[mob].airVelocity;
			Core.battle.monsters[mob].airVelocity -= 3;
			if (Core.battle.monsters[mob].airHeight <= 0) {
				Core.battle.battleActor.mode = 4;
				Core.battle.landMonster(mob);
				Core.battle.battleActor.mode = 0;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				if (game.data.skills[0][11].rank > 0) {
					Core.battle.monsters[mob].state = 18;
					Core.battle.monsters[mob].stunTicks = (2 + game.data.skills[0][11].rank) * 15;
				} else {
					Core.battle.monsters[mob].state = 15;
					Core.battle.monsters[mob].timer = 6;
				}
				Core.battle.monsters[mob].endFrame = Core.lastFrameOf(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 0x1a, 4);
				Core.battle.markLanding(mob, 1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draws up to two hit marks. For each active mark still short of frameCount, the base row is
	 * drawn at the mark's frame, facing 6 when flipped and 4 otherwise. The trail row is then
	 * stepped, which advances anim. The mark is not deactivated here; it stops drawing once its
	 * frame reaches frameCount.
	 */
	static void drawHitMarks() {
		for (int i = 0; i < 2; i++)
			if (Core.battle.hitMarks[i].active) {
				int screenX = Core.battle.hitMarks[i].x - Core.battle.viewLeft;
				// The mark is raised 10 pixels above its stored point.
				int screenY = (Core.battle.hitMarks[i].y - 10) - Core.battle.viewTop;
				int frame = Core.frameOf(Core.battle.hitMarks[i].anim);
				if (frame < Core.battle.hitMarks[i].frameCount) {
					if (Core.battle.hitMarks[i].flipped)
						Core.drawFrame(Core.battle.hitSprite, screenX, screenY,
								Core.battle.hitMarks[i].baseAnim, 6, frame, Core.align.graphics);
					else
						Core.drawFrame(Core.battle.hitSprite, screenX, screenY,
								Core.battle.hitMarks[i].baseAnim, 4, frame, Core.align.graphics);
					Core.battle.hitMarks[i].anim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY, Core.battle.hitMarks[i].trailAnim, 4,
							Core.battle.hitMarks[i].anim, Core.align.graphics);
				}
			}

	}

	/**
	 * Draws a regular monster and steps its animation. Row 0 is used for idle, waiting and stun
	 * states, row 1 for moving states, row 2 for the strike, and row 26 for hurt and dying. The
	 * anim written back here is what the stepKind methods read through frameOf, so their endFrame
	 * tests advance only as fast as these draws.
	 */
	final void drawEntity(int mob) {
		int screenX = Core.battle.monsters[mob].posX - Core.battle.viewLeft;
		int screenY = Core.battle.monsters[mob].posY - Core.battle.viewTop;
		switch (Core.battle.monsters[mob].state) {
		case 1:
			// While timer is 2 to 4, a hit spark is drawn above the dying monster. Its row depends
			// on the hero's action: 0xb for 1 or 4, 0xc for 2, 0xd for 3, and none for other
			// actions.
			if (Core.battle.monsters[mob].timer >= 2 && Core.battle.monsters[mob].timer <= 4) {
				if (game.data.action == 1 || game.data.action == 4) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xb, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 2) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xc, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 3) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xd, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				}
			}
			// advanceSprite takes no graphics argument. On odd frame counts the death row is drawn
			// and stepped; on even ones it is only stepped. The body is shown on alternate frames
			// while the animation keeps pace.
			if (game.frameCount % 2L != 0L)
				Core.battle.monsters[mob].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
						26, Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim,
						Core.align.graphics);
			else
				Core.battle.monsters[mob].anim = Core.advanceSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 26,
						Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 0,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 1,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 9:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 2,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 15:
		case 16:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 26,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 19:
			// Nothing is drawn while appearing. anim is set to 6, and finishAppear compares
			// frameOf(anim) with the endFrame of 6 set by respawnAtSpawn.
			Core.battle.monsters[mob].anim = 6;
			break;

		case 29:
			// Airborne monsters are drawn airHeight pixels higher. The result is not stored, so
			// anim stays where it was during the arc.
			Core.stepSprite(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX,
					screenY - Core.battle.monsters[mob].airHeight, 0, Core.battle.monsters[mob].dir,
					Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 30:
			// State 30 shows frame 0 of row 0 facing 4 in the 0x12 tint, and pins anim at 6.
			Core.stepSpriteTinted(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
					0, 4, 0, 0x12, Core.align.graphics);
			Core.battle.monsters[mob].anim = 6;
			break;

		default:
			break;
		}
	}

	/**
	 * Same as drawEntity, except that dying uses row 27 and is drawn on every frame.
	 */
	final void drawEntityLayerB(int mob) {
		int screenX = Core.battle.monsters[mob].posX - Core.battle.viewLeft;
		int screenY = Core.battle.monsters[mob].posY - Core.battle.viewTop;
		switch (Core.battle.monsters[mob].state) {
		case 1:
			if (Core.battle.monsters[mob].timer >= 2 && Core.battle.monsters[mob].timer <= 4) {
				if (game.data.action == 1 || game.data.action == 4) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xb, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 2) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xc, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 3) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xd, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				}
			}
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 27,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 0,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 1,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 9:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 2,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 15:
		case 16:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 26,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 19:
			Core.battle.monsters[mob].anim = 6;
			break;

		case 29:
			Core.stepSprite(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX,
					screenY - Core.battle.monsters[mob].airHeight, 0, Core.battle.monsters[mob].dir,
					Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 30:
			Core.stepSpriteTinted(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
					0, 4, 0, 0x12, Core.align.graphics);
			Core.battle.monsters[mob].anim = 6;
			break;

		default:
			break;
		}
	}

	/**
	 * Same as drawEntity except for state 8, which also moves here. When more than 60 pixels from
	 * the engage point, the monster turns to it and steps 3 pixels in this draw pass, on top of
	 * any movement in its update.
	 */
	final void drawEntityLayerC(int mob) {
		int screenX = Core.battle.monsters[mob].posX - Core.battle.viewLeft;
		int screenY = Core.battle.monsters[mob].posY - Core.battle.viewTop;
		switch (Core.battle.monsters[mob].state) {
		case 1:
			if (Core.battle.monsters[mob].timer >= 2 && Core.battle.monsters[mob].timer <= 4) {
				if (game.data.action == 1 || game.data.action == 4) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xb, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 2) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xc, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 3) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xd, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				}
			}
			if (game.frameCount % 2L != 0L)
				Core.battle.monsters[mob].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
						26, Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim,
						Core.align.graphics);
			else
				Core.battle.monsters[mob].anim = Core.advanceSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 26,
						Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 0,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 21:
		case 22:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 1,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 8:
			int dist = Core.distance(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
					Core.battle.monsters[mob].targetY);
			if (dist > 60) {
				Core.battle.monsters[mob].angle = Core
						.angleTo(Core.battle.monsters[mob].posX,
								Core.battle.monsters[mob].posY,
								Core.battle.monsters[mob].targetX,
								Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.moveMonster(mob, 3);
			}
			// Both tests use the distance measured before the step, so the walk row is chosen by
			// where the monster was at the start of the draw.
			if (dist > 60)
				Core.battle.monsters[mob].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
						1, Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim,
						Core.align.graphics);
			else
				Core.battle.monsters[mob].anim = Core.stepSprite(
						Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
						0, Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim,
						Core.align.graphics);
			break;

		case 9:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 2,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 15:
		case 16:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 26,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 19:
			Core.battle.monsters[mob].anim = 6;
			break;

		case 29:
			Core.stepSprite(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX,
					screenY - Core.battle.monsters[mob].airHeight, 0, Core.battle.monsters[mob].dir,
					Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 30:
			Core.stepSpriteTinted(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
					0, 4, 0, 0x12, Core.align.graphics);
			Core.battle.monsters[mob].anim = 6;
			break;

		default:
			break;
		}
	}

	/**
	 * Same as drawEntityLayerB: dying uses row 27 on every frame, and state 8 does not move here.
	 */
	final void drawEntityLayerD(int mob) {
		int screenX = Core.battle.monsters[mob].posX - Core.battle.viewLeft;
		int screenY = Core.battle.monsters[mob].posY - Core.battle.viewTop;
		switch (Core.battle.monsters[mob].state) {
		case 1:
			if (Core.battle.monsters[mob].timer >= 2 && Core.battle.monsters[mob].timer <= 4) {
				if (game.data.action == 1 || game.data.action == 4) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xb, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 2) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xc, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				} else if (game.data.action == 3) {
					Core.battle.monsters[mob].auxAnim = Core.stepSprite(Core.battle.hitSprite,
							screenX, screenY - 20, 0xd, 4, Core.battle.monsters[mob].auxAnim,
							Core.align.graphics);
				}
			}
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 27,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 0,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 1,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 9:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 2,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 15:
		case 16:
			Core.battle.monsters[mob].anim = Core.stepSprite(
					Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY, 26,
					Core.battle.monsters[mob].dir, Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 19:
			Core.battle.monsters[mob].anim = 6;
			break;

		case 29:
			Core.stepSprite(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX,
					screenY - Core.battle.monsters[mob].airHeight, 0, Core.battle.monsters[mob].dir,
					Core.battle.monsters[mob].anim, Core.align.graphics);
			break;

		case 30:
			Core.stepSpriteTinted(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], screenX, screenY,
					0, 4, 0, 0x12, Core.align.graphics);
			Core.battle.monsters[mob].anim = 6;
			break;

		default:
			break;
		}
	}

	/**
	 * Shared idle step. When timer reaches 0, the monster picks a wander point 40 to 60 pixels
	 * away at a random angle and goes to state 21 with timer 20. Separately, a hero within
	 * detectRange starts pursuit in state 4 with timer 10; because this check runs second, it
	 * overrides a wander chosen the same tick. With detectRange 120, a hero at 119 pixels is
	 * noticed and one at 120 is not.
	 */
	private void chaseOrWander(int mob, int detectRange) {
		if (Core.battle.monsters[mob].timer == 0) {
			Core.battle.monsters[mob].state = 21;
			Core.battle.monsters[mob].wanderAngle = Core.randomRange(0, 359);
			Core.battle.monsters[mob].wanderDist = Core.randomRange(40, 60);
			Core.battle.monsters[mob].targetX = Core.battle.monsters[mob].posX
					+ Core.offsetX(Core.battle.monsters[mob].wanderAngle, Core.battle.monsters[mob].wanderDist);
			Core.battle.monsters[mob].targetY = Core.battle.monsters[mob].posY
					+ Core.offsetY(Core.battle.monsters[mob].wanderAngle, Core.battle.monsters[mob].wanderDist);
			Core.battle.monsters[mob].angle = Core.battle.monsters[mob].wanderAngle;
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 20;
		}
		if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
				game.data.posX, game.data.posY) < detectRange) {
			Core.battle.pickEngagePoint(mob);
			Core.battle.monsters[mob].state = 4;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
					Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
					Core.battle.monsters[mob].targetY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 10;
		}
	}

	/**
	 * Shared wander step. The monster moves 4 pixels per tick toward the wander point. It returns
	 * to idle with a wait of 20 to 30 ticks once within 6 pixels or when timer reaches 0. A hero
	 * within detectRange overrides that with pursuit, facing wanderAngle.
	 */
	private void approachTarget(int mob, int detectRange) {
		int dist = Core.distance(Core.battle.monsters[mob].posX,
				Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY);
		if (dist > 6)
			Core.battle.moveMonster(mob, 4);
		if (dist <= 6 || Core.battle.monsters[mob].timer == 0) {
			Core.battle.monsters[mob].state = 2;
			Core.battle.monsters[mob].timer = Core.randomRange(20, 30);
		}
		if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
				game.data.posX, game.data.posY) < detectRange) {
			Core.battle.pickEngagePoint(mob);
			Core.battle.monsters[mob].state = 4;
			Core.battle.monsters[mob].angle = Core.battle.monsters[mob].wanderAngle;
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
					Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 10;
		}
	}

	/**
	 * Shared pursuit for kinds A and B. The monster moves toward the engage point at its speed
	 * until within stopDist. It then snaps onto the point and waits in state 3, facing the hero
	 * with timer 4. With speed 8, the step is 5 then 3.
	 */
	private void pursueTarget(int mob, int stopDist) {
		int dist = Core.distance(Core.battle.monsters[mob].posX,
				Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY);
		if (dist > stopDist) {
			// Speeds above 5 are split into a step of 5 and a step of the remainder. No single
			// moveMonster call moves more than 5 pixels.
			if (Core.battle.monsters[mob].speed > 5) {
				Core.battle.moveMonster(mob, 5);
				Core.battle.moveMonster(mob, Core.battle.monsters[mob].speed - 5);
			} else {
				Core.battle.moveMonster(mob, Core.battle.monsters[mob].speed);
			}
			// The target is refreshed every 4 ticks. Between refreshes, being in motion for more
			// than 30 ticks requests a new path and resets moveTicks.
			if (Core.battle.monsters[mob].timer == 0) {
				Core.battle.pickEngagePoint(mob);
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle,
						Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 4;
			} else if (Core.battle.monsters[mob].moveTicks > 30) {
				Core.battle.findPath(Core.battle.monsters[mob].posX,
						Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY, 2, mob);
				Core.battle.monsters[mob].moveTicks = 0;
			}
		} else {
			// The snap puts the monster exactly on the engage point. prepareAttack's test of under
			// 10 pixels then passes on its first refresh, unless the refreshed point is 10 or more
			// away.
			Core.battle.monsters[mob].state = 3;
			Core.battle.monsters[mob].posX = Core.battle.monsters[mob].targetX;
			Core.battle.monsters[mob].posY = Core.battle.monsters[mob].targetY;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 4;
		}
	}

	/**
	 * Pursuit for kinds C, D and F. It works like pursueTarget but makes one moveMonster call at
	 * full speed, and on arrival the monster stays where it is instead of snapping onto the point.
	 */
	private void advanceToward(int mob, int stopDist) {
		int dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
		if (dist > stopDist) {
			Core.battle.moveMonster(mob, Core.battle.monsters[mob].speed);
			if (Core.battle.monsters[mob].timer == 0) {
				Core.battle.pickEngagePoint(mob);
				Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY);
				Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
				Core.battle.monsters[mob].timer = 4;
			} else if (Core.battle.monsters[mob].moveTicks > 30) {
				Core.battle.findPath(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY, 2, mob);
				Core.battle.monsters[mob].moveTicks = 0;
			}
		} else {
			Core.battle.monsters[mob].state = 3;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
			Core.battle.monsters[mob].timer = 4;
		}
	}

	/**
	 * Waiting step for kinds A and B. The monster keeps facing the hero. When timer is 0, it
	 * refreshes the engage point and, if within 10 pixels, arms attackDelay at 4 and moves to
	 * state 8. At 10 pixels or more it returns to pursuit with timer 15.
	 */
	private void prepareAttack(int mob, int engageDist) {
		Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
		Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
		if (Core.battle.monsters[mob].timer == 0) {
			Core.battle.pickEngagePoint(mob);
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
					Core.battle.monsters[mob].targetY) < 10) {
				Core.battle.monsters[mob].attackDelay = 4;
				Core.battle.monsters[mob].state = 8;
				return;
			}
		}
		if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY) >= 10) {
			Core.battle.monsters[mob].state = 4;
			Core.battle.monsters[mob].timer = 15;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
		}
	}

	/**
	 * Waiting step for kinds C, D and F with their own numbers. For kind C (10, 30), a monster
	 * within 30 pixels of the refreshed point goes to state 8 with attackDelay 10. At 30 or more
	 * it returns to pursuit with timer 15.
	 */
	private void waitThenAttack(int mob, int strikeDelay, int engageDist) {
		Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
		Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
		if (Core.battle.monsters[mob].timer == 0) {
			Core.battle.pickEngagePoint(mob);
			// pickEngagePoint can move the monster out of state 3. In that case its new state is
			// kept and nothing more is done this tick.
			if (Core.battle.monsters[mob].state != 3) {
				return;
			}
			if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
					Core.battle.monsters[mob].targetY) < engageDist) {
				Core.battle.monsters[mob].attackDelay = strikeDelay;
				Core.battle.monsters[mob].state = 8;
				return;
			}
		}
		if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY) >= engageDist) {
			Core.battle.monsters[mob].state = 4;
			Core.battle.monsters[mob].timer = 15;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
		}
	}

	/**
	 * Shared stalk step. Beyond strikeRange, the monster walks at 3 toward the engage point.
	 * Within it, the monster faces the hero and, once attackDelay is 0, refreshes the point, then
	 * strikes if within 45 or pursues otherwise. attackDelay counts down by one afterwards, so the
	 * 4 from prepareAttack holds the strike off for four ticks.
	 */
	private void stalkAndStrike(int mob, int strikeRange) {
		int dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
		if (dist > strikeRange) {
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
					Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
			Core.battle.moveMonster(mob, 3);
		} else {
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, game.data.posX, game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
			if (Core.battle.monsters[mob].attackDelay == 0) {
				Core.battle.pickEngagePoint(mob);
				if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
						Core.battle.monsters[mob].targetY) < 45) {
					// Starting the strike restarts anim and saves the current position in targetX
					// and targetY as the point state 22 walks back to. endFrame is the last frame
					// of row 2, the row drawn for state 9.
					Core.battle.monsters[mob].anim = 0;
					Core.battle.monsters[mob].targetX = Core.battle.monsters[mob].posX;
					Core.battle.monsters[mob].targetY = Core.battle.monsters[mob].posY;
					Core.battle.monsters[mob].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[mob].kind], 2, 4);
					Core.battle.monsters[mob].state = 9;
				} else {
					Core.battle.monsters[mob].state = 4;
					Core.battle.monsters[mob].timer = 15;
					Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
							Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY);
					Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
				}
			}
		}
		if (Core.battle.monsters[mob].attackDelay > 0) {
			Core.battle.monsters[mob].attackDelay--;
		}
		// A path is requested after more than 30 ticks of movement in either branch, and moveTicks
		// is cleared.
		if (Core.battle.monsters[mob].moveTicks > 30) {
			Core.battle.findPath(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX, Core.battle.monsters[mob].targetY, 2,
					mob);
			Core.battle.monsters[mob].moveTicks = 0;
		}
	}

	/**
	 * Return step after a strike. The monster walks 5 pixels per tick to the saved point and,
	 * within 5, waits in state 3 with timer 10. If timer is 0 while it walks, the engage point is
	 * refreshed, which can move the point being walked to.
	 */
	static void followTarget(int mob) {
		int dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY);
		if (dist > 5)
			Core.battle.moveMonster(mob, 5);
		else {
			Core.battle.monsters[mob].state = 3;
			Core.battle.monsters[mob].timer = 10;
		}
		if (Core.battle.monsters[mob].timer == 0)
			Core.battle.pickEngagePoint(mob);
	}

	final void handleHitStun(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		// The knock-back for hero type 0 depends on the hero's action, and action 6 depends on its
		// variant. Other heroes get a flat push of 10 pixels.
		if (game.data.heroType == 0) {
			if (frame == 1) {
				// Action 5 or 3 pushes 6 pixels and action 2 pushes 24. Action 6 pushes 20 with
				// variant 1 and 6 otherwise, and any other action pushes 20.
				if (game.data.action == 5 || game.data.action == 3) {
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 2) {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
				} else if (game.data.action == 6) {
					if (game.data.actionVariant == 1) {
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -6);
						Core.battle.moveMonster(mob, -2);
					} else {
						Core.battle.moveMonster(mob, -6);
					}
				} else {
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -6);
					Core.battle.moveMonster(mob, -2);
				}
			} else if (frame == Core.battle.monsters[mob].endFrame) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].anim = 0;
				Core.battle.monsters[mob].auxAnim = 0;
				Core.battle.monsters[mob].chargeTicks = 0;
				Core.battle.monsters[mob].timer = 10;
			}
			return;
		}
		if (frame == 1 && frameTicks == 0) {
			Core.battle.moveMonster(mob, -6);
			Core.battle.moveMonster(mob, -4);
		} else if (frame == Core.battle.monsters[mob].endFrame) {
			Core.battle.monsters[mob].state = 3;
			Core.battle.monsters[mob].anim = 0;
			Core.battle.monsters[mob].auxAnim = 0;
			Core.battle.monsters[mob].chargeTicks = 0;
			Core.battle.monsters[mob].timer = 10;
		}
	}

	/**
	 * Waits in state 0 until timer, which holds the death delay, reaches 0. Then it puts the
	 * monster back at homeX and homeY with full hp and starts the appear state, which ends on
	 * frame 6.
	 */
	static void respawnAtSpawn(int mob) {
		if (Core.battle.monsters[mob].timer == 0) {
			Core.battle.monsters[mob].posX = Core.battle.monsters[mob].homeX;
			Core.battle.monsters[mob].posY = Core.battle.monsters[mob].homeY;
			Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
			Core.battle.monsters[mob].anim = 0;
			Core.battle.monsters[mob].endFrame = 6;
			Core.battle.monsters[mob].state = 19;
		}
	}

	/**
	 * Ends the appear state on endFrame. The monster goes idle with a 20 to 30 tick wait before it
	 * first wanders, and moveTicks starts from 0.
	 */
	static void finishAppear(int mob) {
		if (Core.frameOf(Core.battle.monsters[mob].anim) == Core.battle.monsters[mob].endFrame) {
			Core.battle.monsters[mob].state = 2;
			Core.battle.monsters[mob].timer = Core.randomRange(20, 30);
			Core.battle.monsters[mob].moveTicks = 0;
			Core.battle.monsters[mob].anim = 0;
			Core.battle.monsters[mob].endFrame = 0;
		}
	}

	private void finishDeath(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		int frameTicks = Core.animTicks(Core.battle.monsters[mob].anim);
		// The death push of 20 pixels happens once, on frame 1. finishDeathInPlace skips this push.
		if (frame == 1 && frameTicks == 0) {
			Core.battle.moveMonster(mob, -6);
			Core.battle.moveMonster(mob, -6);
			Core.battle.moveMonster(mob, -6);
			Core.battle.moveMonster(mob, -2);
		}
		// Paid once, on the last death frame. Loot drops only if dropCount is positive, then the
		// kill is counted, and cooldown is copied into timer as the respawn delay for state 0.
		if (frame == Core.battle.monsters[mob].endFrame) {
			if (Core.battle.monsters[mob].dropCount > 0)
				Core.battle.dropLoot(mob);
			Core.battle.countKill(mob);
			Core.battle.monsters[mob].timer = Core.battle.monsters[mob].cooldown;
			Core.battle.monsters[mob].state = 0;
			Core.battle.monsters[mob].anim = 0;
			Core.battle.monsters[mob].endFrame = 5;
			game.data.exp += Core.battle.monsters[mob].expReward;
			game.data.gold += Core.battle.monsters[mob].goldReward;
			// The buff bonus uses integer division. expReward 30 with expBonus 50 adds 15, while
			// expReward 1 with the same bonus adds nothing.
			if (Core.battle.battleState.buffs[3] > 0) {
				game.data.exp += Core.battle.monsters[mob].expReward * Core.battle.battleState.expBonus / 100;
				game.data.gold += Core.battle.monsters[mob].goldReward * Core.battle.battleState.goldBonus / 100;
			}
			if (Core.battle.monsters[mob].specialFlag == 100) {
				Core.battle.monsters[mob].specialFlag = 0;
				if (--Core.battle.battleState.markedCount <= 0) {
					Core.battle.battleState.markedCount = 0;
					Core.battle.battleState.markers[0] = 0;
					Core.releaseSprite(Core.battle.skill6Sprite);
				}
			}
		}
	}

	/**
	 * Same payout as finishDeath, but with no death push and no frameTicks read, so the body stays
	 * where it fell.
	 */
	private void finishDeathInPlace(int mob) {
		int frame = Core.frameOf(Core.battle.monsters[mob].anim);
		if (frame == Core.battle.monsters[mob].endFrame) {
			if (Core.battle.monsters[mob].dropCount > 0) {
				Core.battle.dropLoot(mob);
			}
			Core.battle.countKill(mob);
			Core.battle.monsters[mob].timer = Core.battle.monsters[mob].cooldown;
			Core.battle.monsters[mob].state = 0;
			Core.battle.monsters[mob].anim = 0;
			Core.battle.monsters[mob].endFrame = 5;
			game.data.exp += Core.battle.monsters[mob].expReward;
			game.data.gold += Core.battle.monsters[mob].goldReward;
			if (Core.battle.battleState.buffs[3] > 0) {
				game.data.exp += Core.battle.monsters[mob].expReward * Core.battle.battleState.expBonus / 100;
				game.data.gold += Core.battle.monsters[mob].goldReward * Core.battle.battleState.goldBonus / 100;
			}
			if (Core.battle.monsters[mob].specialFlag == 100) {
				Core.battle.monsters[mob].specialFlag = 0;
				if (--Core.battle.battleState.markedCount <= 0) {
					Core.battle.battleState.markedCount = 0;
					Core.battle.battleState.markers[0] = 0;
					Core.releaseSprite(Core.battle.skill6Sprite);
				}
			}
		}
	}

	final void walkHeroRoute(int maxStep) {
		// Same node walk as the monster path, applied to the player's route. An empty route
		// restores the normal moveStep and puts the player in state 3.
		int fromEnd = 1;
		if (Core.battle.paths.playerLength > 1)
			fromEnd = 2;
		// The node at playerLength - fromEnd is the next waypoint. With playerLength 5 that is
		// index 3, so index 4 is passed over. With playerLength 1 it is index 0.
		int col = Core.battle.paths.playerNodes[Core.battle.paths.playerLength - fromEnd] % Core.battle.map.columns;
		int row = Core.battle.paths.playerNodes[Core.battle.paths.playerLength - fromEnd] / Core.battle.map.columns;
		int dist = Core
				.distance(game.data.posX, game.data.posY, (col << 4) + 8, (row << 4) + 14);
		if (dist < 2) {
			Core.battle.paths.playerLength -= fromEnd;
			if (Core.battle.paths.playerLength <= 0) {
				Core.battle.counter.moveStep = game.data.walkSpeed;
				game.data.state = 3;
				return;
			}
			fromEnd = 1;
			if (Core.battle.paths.playerLength > 1)
				fromEnd = 2;
			col = Core.battle.paths.playerNodes[Core.battle.paths.playerLength - fromEnd]
					% Core.battle.map.columns;
			row = Core.battle.paths.playerNodes[Core.battle.paths.playerLength - fromEnd]
					/ Core.battle.map.columns;
			dist = Core.distance(game.data.posX, game.data.posY,
					(col << 4) + 8, (row << 4) + 14);
		}
		game.data.angle = Core.angleTo(game.data.posX, game.data.posY,
				(col << 4) + 8, (row << 4) + 14);
		// The exact diagonals 45 and 225 are forced to directions 0 and 4. Every other angle goes
		// through facingOf.
		if (game.data.angle == 45)
			game.data.direction = 0;
		else if (game.data.angle == 225)
			game.data.direction = 4;
		else
			game.data.direction = Core.facingOf(game.data.angle);
		// maxStep caps the step. With the waypoint 10 pixels away and maxStep 4, the hero moves 4
		// and moveStep is 4. With the waypoint 3 pixels away, both are 3.
		if (dist > maxStep)
			dist = maxStep;
		// moveStep records the actual distance moved this tick, capped at maxStep.
		Core.battle.counter.moveStep = dist;
		game.data.posX += Core.offsetX(game.data.angle, dist);
		game.data.posY += Core.offsetY(game.data.angle, dist);

	}

	/**
	 * Shared path step for the boss and the regular kinds. Nodes are taken from the end of the
	 * array, skipping one while two or more remain. Each waypoint is the pixel 8 right and 14 down
	 * from its tile's corner. The monster moves toward it by at most speed per tick and, when the
	 * path runs out, waits in state 3 with timer 10.
	 */
	static void followPath(int mob, int speed) {
		short path = Core.battle.monsters[mob].pathId;
		int pathLength = Core.battle.paths.lengths[path];
		int fromEnd = 1;
		if (Core.battle.paths.lengths[path] > 1)
			fromEnd = 2;
		// With a length of 0 or below there is no node to read, so the step returns without
		// moving. For example, length 0 gives fromEnd 1 and index -1.
		if (pathLength - fromEnd < 0)
			return;
		int col = Core.battle.paths.nodes[path][pathLength - fromEnd] % Core.battle.map.columns;
		int row = Core.battle.paths.nodes[path][pathLength - fromEnd] / Core.battle.map.columns;
		int dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, (col << 4) + 8, (row << 4) + 14);
		// Within 2 pixels, the used nodes are removed by shortening the length. The next waypoint
		// is read in the same tick, so no tick is spent standing still.
		if (dist < 2) {
			Core.battle.paths.lengths[path] -= fromEnd;
			pathLength = Core.battle.paths.lengths[path];
			if (pathLength <= 0) {
				Core.battle.monsters[mob].state = 3;
				Core.battle.monsters[mob].timer = 10;
				Core.battle.paths.active[path] = false;
				return;
			}
			fromEnd = 1;
			if (pathLength > 1)
				fromEnd = 2;
			if (pathLength - fromEnd < 0)
				return;
			col = Core.battle.paths.nodes[path][pathLength - fromEnd] % Core.battle.map.columns;
			row = Core.battle.paths.nodes[path][pathLength - fromEnd] / Core.battle.map.columns;
			dist = Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, (col << 4) + 8, (row << 4) + 14);
		}
		Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, (col << 4) + 8, (row << 4) + 14);
		Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
		if (dist > speed)
			dist = speed;
		Core.battle.monsters[mob].posX += Core.offsetX(Core.battle.monsters[mob].angle, dist);
		Core.battle.monsters[mob].posY += Core.offsetY(Core.battle.monsters[mob].angle, dist);
	}

	/**
	 * Return-home step. Within 20 pixels of the target, the monster heals fully and goes idle
	 * facing the hero. Otherwise it walks at 4. After more than 50 ticks of movement, it repaths
	 * home when it or its home is on screen, or is placed at home straight away when neither is.
	 */
	private void patrol(int mob) {
		if (Core.distance(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, Core.battle.monsters[mob].targetX,
				Core.battle.monsters[mob].targetY) < 20) {
			Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
			Core.battle.monsters[mob].state = 2;
			Core.battle.monsters[mob].angle = Core.angleTo(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, game.data.posX,
					game.data.posY);
			Core.battle.monsters[mob].dir = Core.dirFrame(Core.battle.monsters[mob].angle, Core.battle.monsters[mob].kind);
			return;
		}
		Core.battle.moveMonster(mob, 4);
		if (Core.battle.monsters[mob].moveTicks > 50) {

			// This branch leaves moveTicks as it is, while the off-screen branch below clears it.
			if (Core.battle.monsters[mob].posX >= Core.battle.viewLeft
					&& Core.battle.monsters[mob].posY >= Core.battle.viewTop
					&& Core.battle.monsters[mob].posX <= Core.battle.viewRight
					&& Core.battle.monsters[mob].posY <= Core.battle.viewBottom
					|| Core.battle.monsters[mob].homeX >= Core.battle.viewLeft
					&& Core.battle.monsters[mob].homeY >= Core.battle.viewTop
					&& Core.battle.monsters[mob].homeX <= Core.battle.viewRight
					&& Core.battle.monsters[mob].homeY <= Core.battle.viewBottom) {
				// visible: request a new path back home
				Core.battle.findPath(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY,
						Core.battle.monsters[mob].homeX, Core.battle.monsters[mob].homeY, 2, mob);
			} else {
				// off screen: put it straight back at its home position
				Core.battle.monsters[mob].posX = Core.battle.monsters[mob].homeX;
				Core.battle.monsters[mob].posY = Core.battle.monsters[mob].homeY;
				Core.battle.monsters[mob].hp = Core.battle.monsters[mob].maxHp;
				Core.battle.monsters[mob].state = 2;
				Core.battle.monsters[mob].moveTicks = 0;
			}
		}
	}

	/**
	 * Updates each active object (state above 0) once per tick, then decides which nearby object
	 * is the focus. Kinds 0, 6 and 18 of type 31 trail the hero. Each tick they get a new point 15
	 * to 35 pixels behind the hero, set off toward it when it is more than 15 away, and snap onto
	 * it and face the hero when close. Other objects of those kinds clear themselves once a
	 * state-30 animation ends.
	 */
	final void updateObjects() {
		for (int i = 0; i < Core.battle.counts.objectCount; i++) {
			if (Core.battle.objects[i].state <= 0)
				continue;
			switch (Core.battle.objects[i].kind) {
			case 0:
			case 6:
			case 18:
				if (Core.battle.objects[i].type == 31) {
					// The angle behind the hero is the opposite of its eight-way direction, times
					// 45 degrees. Direction 2 gives (2 + 4) % 8 = 6, which is 270 degrees.
					int behindAngle = (game.data.direction + 4) % 8 * 45;
					Core.battle.objects[i].targetX = game.data.posX
							+ Core.offsetX(behindAngle, Core.randomRange(15, 35));
					Core.battle.objects[i].targetY = game.data.posY
							+ Core.offsetY(behindAngle, Core.randomRange(15, 35));
					// Points near the map edges are pushed 40 pixels inward: below 10 or above
					// width - 10 in x, and below 20 or above height - 10 in y.
					if (Core.battle.objects[i].targetX < 10)
						Core.battle.objects[i].targetX += 40;
					if (Core.battle.objects[i].targetX > Core.battle.map.pixelWidth - 10)
						Core.battle.objects[i].targetX -= 40;
					if (Core.battle.objects[i].targetY < 20)
						Core.battle.objects[i].targetY += 40;
					if (Core.battle.objects[i].targetY > Core.battle.map.pixelHeight - 10)
						Core.battle.objects[i].targetY -= 40;
					// States 2 and 3 switch to 4 when the point is more than 15 away. State 4 only
					// turns the object toward the point, and its position does not change in this
					// method. Within 15, the object snaps onto the point, faces the hero and
					// returns to state 3.
					switch (Core.battle.objects[i].state) {
					case 2:
					case 3:
						if (Core.distance(Core.battle.objects[i].x,
								Core.battle.objects[i].y, Core.battle.objects[i].targetX,
								Core.battle.objects[i].targetY) > 15)
							Core.battle.objects[i].state = 4;
						break;

					case 4:
						if (Core.distance(Core.battle.objects[i].x,
								Core.battle.objects[i].y, Core.battle.objects[i].targetX,
								Core.battle.objects[i].targetY) > 15) {
							Core.battle.objects[i].angle = Core
									.angleTo(Core.battle.objects[i].x,
											Core.battle.objects[i].y,
											Core.battle.objects[i].targetX,
											Core.battle.objects[i].targetY);
							Core.battle.objects[i].direction = (short) Core
									.facingOf(Core.battle.objects[i].angle);
							break;
						}
						Core.battle.objects[i].x = (short) Core.battle.objects[i].targetX;
						Core.battle.objects[i].y = (short) Core.battle.objects[i].targetY;
						Core.battle.objects[i].state = 3;
						Core.battle.objects[i].angle = Core.angleTo(
								Core.battle.objects[i].x, Core.battle.objects[i].y,
								game.data.posX, game.data.posY);
						// Facing at rest uses dirFrame with the object's kind, while facing during
						// the follow uses facingOf.
						Core.battle.objects[i].direction = (short) Core.dirFrame(
								Core.battle.objects[i].angle, Core.battle.objects[i].kind);
						break;

					default:
						break;
					}
					break;
				}
				// Objects of these kinds that are not type 31 leave state 30 once their animation
				// reaches frameCount.
				switch (Core.battle.objects[i].state) {
				case 30:
					if (Core.frameOf(Core.battle.objects[i].frame) == Core.battle.objects[i].frameCount) {
						Core.battle.objects[i].state = 0;
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			int dist = Core.distance(game.data.posX, game.data.posY - 20,
					Core.battle.objects[i].x, Core.battle.objects[i].y - 20);
			// An object within 40 pixels of the hero can become the focus. Later objects overwrite
			// it, so the highest qualifying index in the loop wins. An object out of range, or of
			// type 31, clears the focus only if it holds it. focusIndex is a byte, so indices up
			// to 127 are stored unchanged.
			if (dist < 40 && Core.battle.objects[i].type != 31) {
				// When questDefs[0] is at stage 3, a quest target kind becomes the focus only while
				// its goal is unfinished. Objects that are not quest targets always can.
				if (Core.battle.questDefs[0].stage == 3) {
					// A quest target kind takes the focus only while the matching targetDone entry
					// is 0.
					if (Core.battle.objects[i].kind == game.data.quest.targetKinds[0]) {
						if (game.data.quest.targetDone[0] == 0)
							Core.battle.map.focusIndex = (byte) i;
					} else if (Core.battle.objects[i].kind == game.data.quest.targetKinds[1]) {
						if (game.data.quest.targetDone[1] == 0)
							Core.battle.map.focusIndex = (byte) i;
					} else if (Core.battle.objects[i].kind == game.data.quest.targetKinds[2]) {
						if (game.data.quest.targetDone[2] == 0)
							Core.battle.map.focusIndex = (byte) i;
					} else if (Core.battle.objects[i].type != 31)
						Core.battle.map.focusIndex = (byte) i;
				} else if (game.data.quest.count > 0
						&& game.data.quest.active != 0) {
					if (Core.battle.objects[i].kind != game.data.quest.targetKinds[3])
						Core.battle.map.focusIndex = (byte) i;
				} else {
					Core.battle.map.focusIndex = (byte) i;
				}
			} else if (Core.battle.map.focusIndex == i)
				Core.battle.map.focusIndex = -1;
		}

	}

}
