/**
 * Drives monster AI and drawing for a battle. Slot 0 of Game.battle.monsters is the boss, driven
 * by updatePlayer and drawPlayer. The stepKind* methods run the per-kind state machines for slot
 * i. Most transitions reset anim, auxAnim and chargeTicks together, so the next animation starts
 * at frame 0.
 */
final class EntityAi {

	MainCanvas ma;
	Countdown specialTimer;

	public EntityAi(MainCanvas ma2) {
		ma = ma2;
		specialTimer = new Countdown();
	}

	final void updatePlayer() {
		int playerAnim = Game.animFrame(Game.battle.monsters[0].anim);
		int[] attackFrames = new int[] { 53, 53 };
		int[] attackReachY = new int[] { 40, 40 };
		int[] restTicks = new int[] { 10, 20 };
		// The attack box is centred on the boss. It spans 53 pixels left and right and 40 up and
		// down, which is 106 x 80 in total.
		int attackBounds_x = Game.battle.monsters[0].posX - attackFrames[0];
		int attackBounds_x2 = Game.battle.monsters[0].posX + attackFrames[1];
		int attackBounds_y = Game.battle.monsters[0].posY - attackReachY[0];
		int attackBounds_y2 = Game.battle.monsters[0].posY + attackReachY[1];
		// The boss is clamped to stay at least 16 pixels from the left edge. If y falls below 32
		// it is pushed to 48 rather than to 32.
		if (Game.battle.monsters[0].posX < 16)
			Game.battle.monsters[0].posX = 16;
		if (Game.battle.monsters[0].posY < 32)
			Game.battle.monsters[0].posY = 48;
		// The boss turns to face the player only outside its attack, the charge states 11 and 23,
		// and the states from 23 up. This way a swing or charge keeps its original facing.
		if (ma.playerData.posX <= Game.battle.monsters[0].posX
				&& Game.battle.monsters[0].state != 9
				&& Game.battle.monsters[0].state != 11
				&& Game.battle.monsters[0].state < 23) {
			Game.battle.monsters[0].dir = 4;
		} else if (Game.battle.monsters[0].state != 9
				&& Game.battle.monsters[0].state != 11
				&& Game.battle.monsters[0].state < 23) {
			Game.battle.monsters[0].dir = 0;
		}
		// States 0, 1 and 9 and states 23 and above are excluded. This keeps the special from
		// interrupting death, an attack in progress, or a charge already running.
		if (Game.battle.monsters[0].state != 9 && Game.battle.monsters[0].state > 1 && Game.battle.monsters[0].state < 23) {
			// The special attack fires when specialTimer reaches 0. It then reloads to 50. The
			// timer only counts down while the player is more than 100 pixels away, so staying
			// close holds it back.
			if (specialTimer.ticks <= 0) {
				Game.battle.monsters[0].state = 23;
				Game.battle.monsters[0].anim = 0;
				Game.battle.monsters[0].auxAnim = 0;
				Game.battle.monsters[0].chargeTicks = 0;
				specialTimer.ticks = 50;
				Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 3, 4);
			} else if (Game.distance(Game.battle.monsters[0].posX, Game.battle.monsters[0].posY, ma.playerData.posX, ma.playerData.posY) > 100) {
				specialTimer.ticks--;
			}
		}
		switch (Game.battle.monsters[0].state) {
		case 0:
			if (Game.battle.monsters[0].timer > 0) {
				Game.battle.counter.phase = 2;
				break;
			}
			Game.battle.counter.phase = 0;
			break;

		case 1:
			Game.battle.counter.phase = 2;
			// deathFlag makes this block run only once per death. All other active monsters are
			// reset, and the boss is given an angle pointing away from the player for its
			// knock-back slide.
			if (Game.battle.counter.deathFlag != 1) {
				Game.battle.counter.deathFlag = 1;
				// Only slots 1 to monsterCount-1 are reset. Slot 0 is the boss itself.
				for (int i = 0; i < Game.battle.counts.monsterCount - 1; i++)
					Game.battle.monsters[i + 1].resetState(-1);

				Game.battle.monsters[0].angle = Game.angleTo(ma.playerData.posX, ma.playerData.posY, Game.battle.monsters[0].posX, Game.battle.monsters[0].posY);
			}
			Game.battle.moveSprite(0, 3);
			// The fade rises by 5 per tick up to 130, which is 26 ticks. Rewards are paid only
			// after the fade completes.
			if (Game.align.fade < 130) {
				Game.align.fade += 5;
				break;
			}
			if (Game.battle.monsters[0].dropCount > 0)
				Game.battle.collectDrops(0);
			Game.battle.refreshItemStacks(0);
			ma.playerData.exp += Game.battle.monsters[0].expReward;
			ma.playerData.gold += Game.battle.monsters[0].goldReward;
			if (Game.battle.battleState.buffs[3] > 0) {
				// The bonus is a whole-number percentage with truncating division. For example,
				// expReward 30 with expBonus 50 adds 30 * 50 / 100 = 15, and expReward 7 with 50
				// adds 3.
				ma.playerData.exp += Game.battle.monsters[0].expReward * Game.battle.battleState.expBonus / 100;
				ma.playerData.gold += Game.battle.monsters[0].goldReward * Game.battle.battleState.goldBonus / 100;
			}
			// Returning to state 0 with timer 5 leaves the boss in phase 2 for 5 more ticks before
			// phase 0.
			Game.battle.monsters[0].endFrame = 5;
			Game.battle.monsters[0].state = 0;
			Game.battle.counter.deathFlag = 0;
			Game.battle.monsters[0].anim = 0;
			Game.battle.monsters[0].timer = 5;
			Game.battle.monsters[0].cooldown = 0;
			break;

		case 2:
			// If any of slots 1 to 4 holds a kind-72 minion in a state above 2, the boss starts a
			// charge (state 11) instead of a normal attack. It returns at once, so attackDelay is
			// not ticked on this frame.
			for (int i = 1; i < 5; i++)
				if (Game.battle.monsters[i].state > 2 && Game.battle.monsters[i].kind == 72) {
					Game.battle.monsters[0].state = 11;
					Game.battle.monsters[0].anim = 0;
					Game.battle.monsters[0].auxAnim = 0;
					Game.battle.monsters[0].chargeTicks = 0;
					Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 3, 4);
					return;
				}

			// attackDelay counts down here. It is clamped at 0 so repeated ticks in state 2 do not
			// drive it negative.
			if (--Game.battle.monsters[0].attackDelay <= 0) {
				Game.battle.monsters[0].attackDelay = 0;
				// The attack test uses the box widened by 10 pixels on every side. A player just
				// outside the 106 x 80 box still triggers state 9. Otherwise the boss switches to
				// state 21 and chases.
				if (attackBounds_x - 10 <= ma.playerData.posX && attackBounds_x2 + 10 >= ma.playerData.posX) {
					if (attackBounds_y - 10 <= ma.playerData.posY && attackBounds_y2 + 10 >= ma.playerData.posY) {
						Game.battle.monsters[0].state = 9;
						Game.battle.monsters[0].anim = 0;
						Game.battle.monsters[0].auxAnim = 0;
						Game.battle.monsters[0].chargeTicks = 0;
						// There is a 20% chance of the heavy swing: homeX = 2 and the animation
						// row 3 end frame. Otherwise it is the light swing: homeX = 1 and row 2.
						// homeX is used here only as the swing-variant flag. It is cleared back to
						// 0 when the swing ends.
						if (Game.randomPercent(100) < 20) {
							Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 3, 4);
							Game.battle.monsters[0].homeX = 2;
						} else {
							Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 2, 4);
							Game.battle.monsters[0].homeX = 1;
						}
					} else {
						Game.battle.monsters[0].state = 21;
					}
				} else {
					Game.battle.monsters[0].state = 21;
				}
			} else if (Game.battle.monsters[0].attackDelay <= 30 && attackBounds_x >= ma.playerData.posX && attackBounds_x2 <= ma.playerData.posX
					&& attackBounds_y >= ma.playerData.posY && attackBounds_y2 <= ma.playerData.posY) {
				Game.battle.monsters[0].state = 21;
			}
			break;

		case 7:
			moveAlongPathEntity(0, 8);
			// State 7 follows the path for 4 ticks, then returns to state 21 with moveTicks
			// cleared. This keeps path following short.
			if (++Game.battle.monsters[0].auxAnim > 3) {
				Game.battle.monsters[0].state = 21;
				Game.battle.monsters[0].moveTicks = 0;
				Game.battle.monsters[0].auxAnim = 0;
			}
			break;

		case 9:
			// The light swing can connect only on animation frame 4. The heavy swing can connect
			// on frames 4 and 10.
			if (Game.battle.monsters[0].homeX == 1 && playerAnim == 4)
				Game.battle.isPlayerInArea(0, attackBounds_x, attackBounds_y, attackBounds_x2, attackBounds_y2);
			else if (Game.battle.monsters[0].homeX == 2
					&& (playerAnim == 4 || playerAnim == 10))
				Game.battle.isPlayerInArea(0, attackBounds_x, attackBounds_y, attackBounds_x2, attackBounds_y2);
			if (playerAnim == Game.battle.monsters[0].endFrame) {
				Game.battle.monsters[0].homeX = 0;
				Game.battle.monsters[0].state = 2;
				Game.battle.monsters[0].anim = 0;
				Game.battle.monsters[0].auxAnim = 0;
				Game.battle.monsters[0].chargeTicks = 0;
				// After a swing the boss rests a random 10 to 20 ticks before it may attack again
				// from state 2.
				Game.battle.monsters[0].attackDelay = Game.randomRange(restTicks[0], restTicks[1]);
			}
			break;

		case 11:
		case 23:
			// The first 6 ticks of states 11 and 23 are a wind-up with no movement. On the sixth
			// tick the boss locks its facing toward the player, and that facing stays fixed for
			// the rest of the charge.
			if (Game.battle.monsters[0].auxAnim < 6) {
				Game.battle.monsters[0].auxAnim++;
				if (Game.battle.monsters[0].auxAnim == 6) {
					Game.battle.monsters[0].angle = Game.angleTo(Game.battle.monsters[0].posX, Game.battle.monsters[0].posY, ma.playerData.posX, ma.playerData.posY);
					// Angles in [0,90) or [270,360) face direction 0. Everything else faces 4, so
					// only two facings are used.
					if (Game.battle.monsters[0].angle >= 0 && Game.battle.monsters[0].angle < 90 || Game.battle.monsters[0].angle >= 270 && Game.battle.monsters[0].angle < 360)
						Game.battle.monsters[0].dir = 0;
					else
						Game.battle.monsters[0].dir = 4;
				}
				break;
			}
			// chargeTicks counts 0 to 19 during a charge, so the player can be hit on ticks 6, 12
			// and 19, which is at most three hits per charge.
			if (Game.battle.monsters[0].chargeTicks == 6 || Game.battle.monsters[0].chargeTicks == 12 || Game.battle.monsters[0].chargeTicks == 19)
				Game.battle.isPlayerInArea(0, attackBounds_x, attackBounds_y, attackBounds_x2, attackBounds_y2);
			// The charge lasts at most 20 ticks. Past that point, or on a blocked probe, control
			// falls through to the reset back to state 2.
			if (Game.battle.monsters[0].chargeTicks < 20) {
				// The probe point is the boss position shifted by targetX/targetY. These offsets
				// are set elsewhere and are cleared to 0 when the charge ends.
				int playerpos_x = Game.battle.monsters[0].posX + Game.battle.monsters[0].targetX;
				int playerpos_y = Game.battle.monsters[0].posY + Game.battle.monsters[0].targetY;
				short[] tiles = Game.battle.map.tiles;
				int block;
				// the charge goes on only while none of the six tiles under the sprite is solid
				if (playerpos_x - 16 >= 0 && playerpos_x + 16 <= Game.battle.map.pixelWidth - 1
						&& playerpos_y - 16 >= 0 && playerpos_y <= Game.battle.map.pixelHeight - 1) {
					// Tiles are 16 pixels square, so ">> 4" turns a pixel into a tile coordinate
					// and the index is row * columns + col. For example, a probe at (40, 50) gives
					// topLeft = ((50-16)>>4) * columns + ((40-16)>>4) = 2 * columns + 1. The
					// bounds test above keeps every one of these six indices inside tiles.
					int topLeft = (playerpos_y - 16 >> 4) * Game.battle.map.columns + (playerpos_x - 16 >> 4);
					int topMid = (playerpos_y - 16 >> 4) * Game.battle.map.columns + (playerpos_x >> 4);
					int topRight = (playerpos_y - 16 >> 4) * Game.battle.map.columns + (playerpos_x + 16 >> 4);
					int bottomLeft = (playerpos_y >> 4) * Game.battle.map.columns + (playerpos_x - 16 >> 4);
					int bottomMid = (playerpos_y >> 4) * Game.battle.map.columns + (playerpos_x >> 4);
					int bottomRight = (playerpos_y >> 4) * Game.battle.map.columns + (playerpos_x + 16 >> 4);
					// Bit 0x80 of a tile marks it as blocking. The masked value is either 0 or
					// 128, so "<= 0" means the bit is clear. The charge continues only if all six
					// sampled tiles are clear.
					block = (tiles[topLeft] & 0x80) <= 0 && (tiles[topMid] & 0x80) <= 0 && (tiles[topRight] & 0x80) <= 0
							&& (tiles[bottomLeft] & 0x80) <= 0 && (tiles[bottomMid] & 0x80) <= 0
							&& (tiles[bottomRight] & 0x80) <= 0 ? 1 : 0;
				} else {
					block = 0;
				}
				if (block != 0) {
					Game.battle.monsters[0].chargeTicks++;
					// The boss moves only while it is right of x=45 and below y=65. It moves four
					// steps of 3 per tick, 12 pixels in total.
					if (Game.battle.monsters[0].posX > 45 && Game.battle.monsters[0].posY > 65) {
						Game.battle.moveSprite(0, 3);
						Game.battle.moveSprite(0, 3);
						Game.battle.moveSprite(0, 3);
						Game.battle.moveSprite(0, 3);
					}
					break;
				}
			}
			Game.battle.monsters[0].state = 2;
			Game.battle.monsters[0].anim = 0;
			Game.battle.monsters[0].auxAnim = 0;
			Game.battle.monsters[0].chargeTicks = 0;
			Game.battle.monsters[0].targetX = 0;
			Game.battle.monsters[0].targetY = 0;
			break;

		case 15:
			if (playerAnim == Game.battle.monsters[0].endFrame) {
				Game.battle.monsters[0].state = 2;
				Game.battle.monsters[0].anim = 0;
				Game.battle.monsters[0].auxAnim = 0;
				Game.battle.monsters[0].chargeTicks = 0;
			}
			break;

		case 17:
		case 18:
			Game.battle.monsters[0].stunTicks--;
			if (Game.battle.monsters[0].stunTicks == 0)
				Game.battle.monsters[0].state = 2;
			break;

		case 21:
			// attackDelay is pre-decremented on every tick spent in state 21, even when the player
			// is outside the box.
			if (--Game.battle.monsters[0].attackDelay <= 0 && attackBounds_x <= ma.playerData.posX && attackBounds_x2 >= ma.playerData.posX
					&& attackBounds_y <= ma.playerData.posY && attackBounds_y2 >= ma.playerData.posY) {
				Game.battle.monsters[0].state = 9;
				Game.battle.monsters[0].anim = 0;
				Game.battle.monsters[0].auxAnim = 0;
				Game.battle.monsters[0].chargeTicks = 0;
				if (Game.randomPercent(100) < 20) {
					Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 3, 4);
					Game.battle.monsters[0].homeX = 2;
				} else {
					Game.battle.monsters[0].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[0].kind], 2, 4);
					Game.battle.monsters[0].homeX = 1;
				}
			} else if (attackBounds_x <= ma.playerData.posX && attackBounds_x2 >= ma.playerData.posX && attackBounds_y <= ma.playerData.posY
					&& attackBounds_y2 >= ma.playerData.posY) {
				Game.battle.monsters[0].state = 2;
			} else {
				Game.battle.monsters[0].angle = Game.angleTo(Game.battle.monsters[0].posX, Game.battle.monsters[0].posY, ma.playerData.posX, ma.playerData.posY);
				// The boss moves at speed 4 toward the player. Once moveTicks passes 10 it
				// switches to state 7 and follows a path.
				Game.battle.moveSprite(0, 4);
				if (Game.battle.monsters[0].moveTicks > 10) {
					if (Game.battle.monsters[0].moveTicks == 10)
						Game.battle.addEvent(Game.battle.monsters[0].posX, Game.battle.monsters[0].posY, ma.playerData.posX, ma.playerData.posY, 1, 0);
					Game.battle.monsters[0].state = 7;
				}
			}
			break;

		case 24:
		case 25:
		case 26:
			// summons two minions beside the boss
			if (playerAnim == 0) {
				// Slots 1 to 9 are reset before summoning, so the search below always finds free
				// slots. The array must hold at least 10 entries.
				for (int i = 0; i < 9; i++)
					Game.battle.monsters[i + 1].resetState(-1);

				int minion = 0;
				// The loop stops after two minions. They are placed at (-40, +30) and (+60, +30)
				// from the boss, both facing direction 4, with 200 hp each.
				for (int i = 1; i < 10 && minion < 2; i++)
					if (Game.battle.monsters[i].state < 2) {
						Game.battle.monsters[i].kind = 72;
						Game.battle.monsters[i].state = 2;
						Game.battle.monsters[i].hp = 200;
						Game.battle.monsters[i].anim = 0;
						Game.battle.monsters[i].auxAnim = 0;
						Game.battle.monsters[i].chargeTicks = 0;
						Game.battle.monsters[i].dir = 4;
						if (minion == 0) {
							Game.battle.monsters[i].posX = Game.battle.monsters[0].posX - 40;
							Game.battle.monsters[i].posY = Game.battle.monsters[0].posY + 30;
						} else if (minion == 1) {
							Game.battle.monsters[i].posX = Game.battle.monsters[0].posX + 60;
							Game.battle.monsters[i].posY = Game.battle.monsters[0].posY + 30;
						} else if (minion == 2) {
							Game.battle.monsters[i].posX = Game.battle.monsters[0].posX - 40;
							Game.battle.monsters[i].posY = Game.battle.monsters[0].posY - 30;
						} else if (minion == 3) {
							Game.battle.monsters[i].posX = Game.battle.monsters[0].posX + 60;
							Game.battle.monsters[i].posY = Game.battle.monsters[0].posY - 30;
						}
						minion++;
					}

			}
			if (playerAnim == Game.battle.monsters[0].endFrame) {
				// When the summon animation ends, minions still in state 2 switch to state 4 and
				// start pursuing. Only slots 1 to 4 are scanned.
				for (int i = 1; i < 5; i++)
					if (Game.battle.monsters[i].state == 2)
						Game.battle.monsters[i].state = 4;

				Game.battle.monsters[0].state = 2;
				Game.battle.monsters[0].anim = 0;
				Game.battle.monsters[0].auxAnim = 0;
				Game.battle.monsters[0].chargeTicks = 0;
			}
			break;

		default:
			break;
		}
		// cooldown is the hit-flash counter. While it is positive, drawPlayer uses the tinted draw
		// calls.
		if (Game.battle.monsters[0].cooldown > 0)
			Game.battle.monsters[0].cooldown--;
	}

	final void drawPlayer() {
		// This check runs in the draw pass, so a boss at 0 hp or below is reset before it is
		// drawn.
		if (Game.battle.monsters[0].hp <= 0)
			Game.battle.resetPlayer();
		if (Game.battle.monsters[0].state == 2 || Game.battle.monsters[0].state == 21
				|| Game.battle.monsters[0].state == 7) {
			if (Game.battle.monsters[0].cooldown > 0)
				Game.drawLoopTinted(Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0,
						Game.battle.monsters[0].dir, true, 0xc, Game.align.graphics);
			else
				Game.drawLoop(Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0,
						Game.battle.monsters[0].dir, true, Game.align.graphics);
		} else if (Game.battle.monsters[0].state == 15) {
			if (Game.battle.monsters[0].cooldown > 0)
				Game.battle.monsters[0].anim = Game.stepSpriteTinted(
						Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0x1a,
						Game.battle.monsters[0].dir,
						Game.battle.monsters[0].anim, 0xc, Game.align.graphics);
			else
				Game.battle.monsters[0].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0x1a,
						Game.battle.monsters[0].dir, Game.battle.monsters[0].anim,
						Game.align.graphics);
		} else if (Game.battle.monsters[0].state == 9) {
			if (Game.battle.monsters[0].homeX == 1) {
				if (Game.battle.monsters[0].cooldown > 0)
					Game.battle.monsters[0].anim = Game.stepSpriteTinted(
							Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 2,
							Game.battle.monsters[0].dir,
							Game.battle.monsters[0].anim, 0xc, Game.align.graphics);
				else
					Game.battle.monsters[0].anim = Game.stepSprite(
							Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 2,
							Game.battle.monsters[0].dir, Game.battle.monsters[0].anim,
							Game.align.graphics);
			} else {
				if (Game.battle.monsters[0].cooldown > 0)
					Game.battle.monsters[0].anim = Game.stepSpriteTinted(
							Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir,
							Game.battle.monsters[0].anim, 0xc, Game.align.graphics);
				else
					Game.battle.monsters[0].anim = Game.stepSprite(
							Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir, Game.battle.monsters[0].anim,
							Game.align.graphics);
			}
		} else if (Game.battle.monsters[0].state == 23
				|| Game.battle.monsters[0].state == 11) {
			if (Game.battle.monsters[0].auxAnim < 6) {
				if (Game.battle.monsters[0].cooldown > 0)
					Game.stepSpriteTinted(Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir, 0, 0xc, Game.align.graphics);
				else
					Game.drawFrame(Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir, 0, Game.align.graphics);
			} else {
				if (Game.battle.monsters[0].cooldown > 0)
					Game.drawLoopTinted(Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir, true, 0xc, Game.align.graphics);
				else
					Game.drawLoop(Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop, 3,
							Game.battle.monsters[0].dir, true, Game.align.graphics);
			}
		} else if (Game.battle.monsters[0].state == 24
				|| Game.battle.monsters[0].state == 26
				|| Game.battle.monsters[0].state == 25) {
			// During the summon, minions in state 2 are drawn with the boss's kind graphics. They
			// show a still frame for the first 6 animation steps and then a looping frame.
			if (Game.battle.monsters[0].anim < 6) {
				for (int i = 1; i < 5; i++)
					if (Game.battle.monsters[i].state == 2)
						Game.drawStillFrame(Game.battle.cellGrid[Game.battle.monsters[0].kind],
								Game.battle.monsters[i].posX - Game.battle.viewLeft,
								Game.battle.monsters[i].posY - Game.battle.viewTop, 0xc,
								Game.battle.monsters[i].dir, 0, Game.align.graphics);

			} else {
				for (int i = 1; i < 5; i++)
					Game.drawLoop(Game.battle.cellGrid[Game.battle.monsters[0].kind],
							Game.battle.monsters[i].posX - Game.battle.viewLeft,
							Game.battle.monsters[i].posY - Game.battle.viewTop, 0xc,
							Game.battle.monsters[i].dir, true, Game.align.graphics);

			}
			if (Game.battle.monsters[0].cooldown > 0)
				Game.battle.monsters[0].anim = Game.stepSpriteTinted(
						Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0xb,
						Game.battle.monsters[0].dir,
						Game.battle.monsters[0].anim, 0xc, Game.align.graphics);
			else
				Game.battle.monsters[0].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[0].kind],
						Game.battle.monsters[0].posX - Game.battle.viewLeft,
						Game.battle.monsters[0].posY - Game.battle.viewTop, 0xb,
						Game.battle.monsters[0].dir, Game.battle.monsters[0].anim,
						Game.align.graphics);
		} else if (Game.battle.monsters[0].state == 1) {
			// The hit spark above the monster, raised 20 pixels, is drawn only while timer is
			// between 2 and 4. Its pattern row depends on weaponType. Weapon types outside 1 to 4
			// draw no spark.
			if (Game.battle.monsters[0].timer >= 2 && Game.battle.monsters[0].timer <= 4) {
				if (ma.playerData.weaponType == 1 || ma.playerData.weaponType == 4) {
					Game.battle.monsters[0].auxAnim = Game.stepSprite(
							Game.battle.patternTable,
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop - 20,
							0xb, 4, Game.battle.monsters[0].auxAnim, Game.align.graphics);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.monsters[0].auxAnim = Game.stepSprite(
							Game.battle.patternTable,
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop - 20,
							0xc, 4, Game.battle.monsters[0].auxAnim, Game.align.graphics);
				} else if (ma.playerData.weaponType == 3) {
					Game.battle.monsters[0].auxAnim = Game.stepSprite(
							Game.battle.patternTable,
							Game.battle.monsters[0].posX - Game.battle.viewLeft,
							Game.battle.monsters[0].posY - Game.battle.viewTop - 20,
							0xd, 4, Game.battle.monsters[0].auxAnim, Game.align.graphics);
				}
			}
			Game.drawLoopTinted(Game.battle.cellGrid[Game.battle.monsters[0].kind],
					Game.battle.monsters[0].posX - Game.battle.viewLeft,
					Game.battle.monsters[0].posY - Game.battle.viewTop, 0,
					Game.battle.monsters[0].dir, true, 0xc, Game.align.graphics);
		} else if (Game.battle.monsters[0].cooldown > 0)
			Game.drawLoopTinted(Game.battle.cellGrid[Game.battle.monsters[0].kind],
					Game.battle.monsters[0].posX - Game.battle.viewLeft,
					Game.battle.monsters[0].posY - Game.battle.viewTop, 0,
					Game.battle.monsters[0].dir, true, 0xc, Game.align.graphics);
		else
			Game.drawLoop(Game.battle.cellGrid[Game.battle.monsters[0].kind],
					Game.battle.monsters[0].posX - Game.battle.viewLeft,
					Game.battle.monsters[0].posY - Game.battle.viewTop, 0,
					Game.battle.monsters[0].dir, true, Game.align.graphics);
	}

	final void stepKindA(int i) {
		// frame is the current animation frame. hit is the sub-step within it. Testing "hit == 0"
		// makes one-shot effects fire only once per frame rather than on every tick the frame is
		// held.
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			respawnAtSpawn(i);
			break;

		case 1:
			finishAttack(i);
			break;

		case 2:
			chaseOrWander(i, 120);
			break;

		case 3:
			prepareAttack(i, 4);
			break;

		case 4:
			pursueTarget(i, 10);
			break;

		case 5:
			patrol(i);
			break;

		case 7:
			moveAlongPathEntity(i, 8);
			break;

		case 8:
			stalkAndStrike(i, 10);
			break;

		case 9:
			// Kind A deals its melee check on frame 2. Each stepKind method uses its own frame and
			// range for the hit, and some also lunge forward.
			if (frame == 2 && hit == 0)
				Game.battle.checkMonsterInRange(i, 40, 20);
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 22;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 20;
				// Difficulty 3 draws the post-attack delay from a different range than the other
				// difficulties.
				if (ma.playerData.difficulty == 3)
					Game.battle.monsters[i].attackDelay = Game.randomRange(20, 30);
				else
					Game.battle.monsters[i].attackDelay = Game.randomRange(15, 25);
				Game.battle.monsters[i].anim = 0;
			}
			break;

		case 15:
			// Knock-back distance depends on the hero type and weapon. Each moveSprite call with a
			// negative step pushes the monster away. For example, five calls of -6 move it 30
			// pixels.
			if (ma.playerData.heroType == 0) {
				if (frame == 1) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
					} else {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -4);
					}
				} else if (frame == Game.battle.monsters[i].endFrame) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].anim = 0;
					Game.battle.monsters[i].auxAnim = 0;
					Game.battle.monsters[i].chargeTicks = 0;
					Game.battle.monsters[i].timer = 20;
				}
				break;
			}
			if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;

		case 16:
			handleHitStun(i);
			break;

		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;

		case 19:
			checkReturnHome(i);
			break;

		case 21:
			approachTarget(i, 120);
			break;

		case 22:
			followTarget(i);
			break;

		case 29:
			// Airborne arc: height rises by velocity, and velocity drops by 3 each tick. For
			// example, velocity 12 gives heights 12, 21, 27, 30, 30, 27, and so on, until height
			// reaches 0 or below.
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				// battleActor.mode is set to 4 only around performTowerAttack and then restored to
				// 0. Nothing else in this call sees mode 4.
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				// With skill [0][11] learned, the landing stuns the monster for (2 + level) * 15
				// ticks, for example 45 ticks at level 1. Without it the monster plays the hurt
				// animation (state 15).
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;

		default:
			break;
		}
	}

	final void stepKindB(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			respawnAtSpawn(i);
			break;

		case 1:
			finishAttack(i);
			break;

		case 2:
			chaseOrWander(i, 130);
			break;

		case 3:
			prepareAttack(i, 4);
			break;
		case 4:
			pursueTarget(i, 20);
			break;
		case 5:
			patrol(i);
			break;
		case 7:
			moveAlongPathEntity(i, 8);
			break;
		case 8:
			stalkAndStrike(i, 20);
			break;
		case 9:
			if (frame == 6 && hit == 0) {
				Game.battle.checkMonsterInRange(i, 40, 20);
				Game.battle.moveSprite(i, 0xc);
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 22;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 20;
				if (ma.playerData.difficulty == 3)
					Game.battle.monsters[i].attackDelay = Game.randomRange(15, 30);
				else
					Game.battle.monsters[i].attackDelay = Game.randomRange(20, 35);
				Game.battle.monsters[i].anim = 0;
			}
			break;
		case 15:
			if (ma.playerData.heroType == 0) {
				if (frame == 1) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
					} else {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -2);
					}
				} else if (frame == Game.battle.monsters[i].endFrame) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].anim = 0;
					Game.battle.monsters[i].auxAnim = 0;
					Game.battle.monsters[i].chargeTicks = 0;
					Game.battle.monsters[i].timer = 20;
				}
				break;
			}
			if (frame == 1) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -4);
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -2);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;
		case 16:
			handleHitStun(i);
			break;
		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;
		case 19:
			checkReturnHome(i);
			break;
		case 21:
			approachTarget(i, 130);
			break;
		case 22:
			followTarget(i);
			break;
		case 29:
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;
		default:
			break;
		}
	}

	final void stepKindC(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			respawnAtSpawn(i);
			break;

		case 1:
			finishAttack(i);
			break;

		case 2:
			chaseOrWander(i, 120);
			break;

		case 3:
			waitThenAttack(i, 10, 30);
			break;

		case 4:
			advanceToward(i, 25);
			break;

		case 5:
			patrol(i);
			break;

		case 7:
			moveAlongPathEntity(i, 8);
			break;

		case 8:
			stalkAndStrike(i, 30);
			break;

		case 9:
			if (frame == 3 && hit == 0) {
				Game.battle.checkMonsterInRange(i, 40, 20);
				Game.battle.moveSprite(i, 6);
				Game.battle.moveSprite(i, 6);
				Game.battle.moveSprite(i, 6);
				Game.battle.moveSprite(i, 6);
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 22;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 20;
				if (ma.playerData.difficulty == 3)
					Game.battle.monsters[i].attackDelay = Game.randomRange(15, 25);
				else
					Game.battle.monsters[i].attackDelay = Game.randomRange(20, 30);
				Game.battle.monsters[i].anim = 0;
			}
			break;

		case 15:
			if (ma.playerData.heroType == 0) {
				if (frame == 1 && hit == 0) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
					} else {
						Game.battle.moveSprite(i, -6);
					}
				} else if (frame == Game.battle.monsters[i].endFrame) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].anim = 0;
					Game.battle.monsters[i].auxAnim = 0;
					Game.battle.monsters[i].chargeTicks = 0;
					Game.battle.monsters[i].timer = 20;
				}
				break;
			}
			if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -2);
				} else {
					Game.battle.moveSprite(i, -6);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;

		case 16:
			handleHitStun(i);
			break;

		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;

		case 19:
			checkReturnHome(i);
			break;

		case 21:
			approachTarget(i, 120);
			break;

		case 22:
			followTarget(i);
			break;

		case 29:
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;

		default:
			break;
		}
	}

	final void stepKindD(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			respawnAtSpawn(i);
			break;

		case 1:
			finishAttackAlt(i);
			break;

		case 2:
			chaseOrWander(i, 120);
			break;

		case 3:
			waitThenAttack(i, 2, 16);
			break;

		case 4:
			advanceToward(i, 14);
			break;

		case 5:
			patrol(i);
			break;

		case 7:
			moveAlongPathEntity(i, 8);
			break;

		case 8:
			stalkAndStrike(i, 14);
			break;

		case 9:
			if (frame == 4 && hit == 0) {
				Game.battle.checkMonsterInRange(i, 40, 20);
				Game.battle.moveSprite(i, 16);
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 22;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 20;
				Game.battle.monsters[i].attackDelay = Game.randomRange(0, 2);
				Game.battle.monsters[i].anim = 0;
			}
			break;

		case 15:
			if (ma.playerData.heroType == 0) {
				if (frame == 1 && hit == 0) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
					} else {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -4);
					}
				} else if (frame == Game.battle.monsters[i].endFrame) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].anim = 0;
					Game.battle.monsters[i].auxAnim = 0;
					Game.battle.monsters[i].chargeTicks = 0;
					Game.battle.monsters[i].timer = 20;
				}
				break;
			}
			if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -4);
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -2);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;
		case 16:
			handleHitStun(i);
			break;
		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;
		case 19:
			checkReturnHome(i);
			break;
		case 21:
			approachTarget(i, 120);
			break;
		case 22:
			followTarget(i);
			break;
		case 29:
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;
		default:
			break;
		}
	}

	final void stepKindE(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			if (Game.battle.monsters[i].timer == 0) {
				Game.battle.monsters[i].posX = Game.battle.monsters[i].homeX;
				Game.battle.monsters[i].posY = Game.battle.monsters[i].homeY;
				Game.battle.monsters[i].hp = Game.battle.monsters[i].maxHp;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].endFrame = 6;
				Game.battle.monsters[i].state = 19;
			}
			break;

		case 1:
			if (frame == 1 && hit == 0) {
				Game.battle.moveSprite(i, -6);
				Game.battle.moveSprite(i, -4);
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				if (Game.battle.monsters[i].dropCount > 0)
					Game.battle.collectDrops(i);
				Game.battle.refreshItemStacks(i);
				// The respawn wait is taken from cooldown. State 0 waits until timer reaches 0 and
				// then respawns at home.
				Game.battle.monsters[i].timer = Game.battle.monsters[i].cooldown;
				Game.battle.monsters[i].state = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].endFrame = 5;
				ma.playerData.exp += Game.battle.monsters[i].expReward;
				ma.playerData.gold += Game.battle.monsters[i].goldReward;
				if (Game.battle.battleState.buffs[3] > 0) {
					ma.playerData.exp += Game.battle.monsters[i].expReward * Game.battle.battleState.expBonus / 100;
					ma.playerData.gold += Game.battle.monsters[i].goldReward * Game.battle.battleState.goldBonus / 100;
				}
				// specialFlag 100 marks a counted target. When the last marked monster dies, the
				// count is clamped at 0, the marker is cleared, and the help layer is wiped.
				if (Game.battle.monsters[i].specialFlag == 100) {
					Game.battle.monsters[i].specialFlag = 0;
					if (--Game.battle.battleState.markedCount <= 0) {
						Game.battle.battleState.markedCount = 0;
						Game.battle.battleState.markers[0] = 0;
						Game.clearLayer(Game.battle.helpLayer);
					}
				}
			}
			break;

		case 2:
			if (Game.battle.monsters[i].timer == 0) {
				Game.battle.monsters[i].state = 21;
				Game.battle.monsters[i].wanderAngle = Game.randomRange(0, 359);
				Game.battle.monsters[i].wanderDist = Game.randomRange(40, 60);
				Game.battle.monsters[i].targetX = Game.battle.monsters[i].posX
						+ Game.offsetX(Game.battle.monsters[i].wanderAngle, Game.battle.monsters[i].wanderDist);
				Game.battle.monsters[i].targetY = Game.battle.monsters[i].posY
						+ Game.offsetY(Game.battle.monsters[i].wanderAngle, Game.battle.monsters[i].wanderDist);
				Game.battle.monsters[i].angle = Game.battle.monsters[i].wanderAngle;
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 10;
			}
			if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					ma.playerData.posX, ma.playerData.posY) < 100) {
				// updateMonster may set state 5. Every "state != 5" check in this method keeps
				// that state from being overwritten.
				Game.battle.updateMonster(i);
				if (Game.battle.monsters[i].state != 5)
					Game.battle.monsters[i].state = 4;
				Game.battle.monsters[i].angle = Game.battle.monsters[i].wanderAngle;
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 10;
			}
			break;

		case 3:
			Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
					Game.battle.monsters[i].kind);
			if (Game.battle.monsters[i].timer == 0) {
				Game.battle.updateMonster(i);
				if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
						Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY) < 60) {
					if (Game.battle.monsters[i].state != 5)
						Game.battle.monsters[i].state = 8;
					return;
				}
			}
			if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY) >= 60) {
				if (Game.battle.monsters[i].state != 5)
					Game.battle.monsters[i].state = 4;
				Game.battle.monsters[i].timer = 15;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
			}
			if (Game.battle.monsters[i].attackDelay > 0)
				Game.battle.monsters[i].attackDelay--;
			break;

		case 4:
			int dist = Game.distance(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
					Game.battle.monsters[i].targetY);
			if (dist >= 60) {
				Game.battle.moveSprite(i, 6);
				if (Game.battle.monsters[i].timer == 0) {
					Game.battle.updateMonster(i);
					Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
							Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
							Game.battle.monsters[i].targetY);
					Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
							Game.battle.monsters[i].kind);
					Game.battle.monsters[i].timer = 4;
				} else if (Game.battle.monsters[i].moveTicks > 30) {
					Game.battle.addEvent(Game.battle.monsters[i].posX,
							Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
							Game.battle.monsters[i].targetY, 2, i);
					Game.battle.monsters[i].moveTicks = 0;
				}
				break;
			}
			Game.battle.monsters[i].state = 3;
			Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
					Game.battle.monsters[i].kind);
			Game.battle.monsters[i].timer = 4;
			return;

		case 5:
			if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY) < 10) {
				Game.battle.monsters[i].hp = Game.battle.monsters[i].maxHp;
				Game.battle.monsters[i].state = 2;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, ma.playerData.posX, ma.playerData.posY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				break;
			}
			Game.battle.moveSprite(i, 4);
			if (Game.battle.monsters[i].moveTicks > 20) {
				if (Game.battle.monsters[i].posX >= Game.battle.viewLeft
						&& Game.battle.monsters[i].posY >= Game.battle.viewTop
						&& Game.battle.monsters[i].posX <= Game.battle.viewRight
						&& Game.battle.monsters[i].posY <= Game.battle.viewBottom
						|| Game.battle.monsters[i].homeX >= Game.battle.viewLeft
						&& Game.battle.monsters[i].homeY >= Game.battle.viewTop
						&& Game.battle.monsters[i].homeX <= Game.battle.viewRight
						&& Game.battle.monsters[i].homeY <= Game.battle.viewBottom) {
					Game.battle.addEvent(Game.battle.monsters[i].posX,
							Game.battle.monsters[i].posY, Game.battle.monsters[i].homeX,
							Game.battle.monsters[i].homeY, 2, i);
					return;
				}
				Game.battle.monsters[i].posX = Game.battle.monsters[i].homeX;
				Game.battle.monsters[i].posY = Game.battle.monsters[i].homeY;
				Game.battle.monsters[i].hp = Game.battle.monsters[i].maxHp;
				Game.battle.monsters[i].state = 2;
				Game.battle.monsters[i].moveTicks = 0;
			}
			break;

		case 7:
			short path = Game.battle.monsters[i].pathId;
			int pathsize = Game.battle.paths.lengths[path];
			// Nodes are used from the end of the array. When two or more remain, one node is
			// skipped each time, so the step is 2.
			int step = 1;
			if (Game.battle.paths.lengths[path] > 1)
				step = 2;
			// A path node stores a tile index. Column = index % columns and row = index / columns.
			// The walk point is the tile's pixel position plus (8, 14). For example, with 20
			// columns, node 45 gives tile (5, 2) and the point (88, 46).
			int _x = Game.battle.paths.nodes[path][pathsize - step] % Game.battle.map.columns;
			int _y = Game.battle.paths.nodes[path][pathsize - step] / Game.battle.map.columns;
			dist = Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					(_x << 4) + 8, (_y << 4) + 14);
			// Within 2 pixels of a node, the path shortens. An empty path ends in state 3 and
			// frees the path slot through active = false.
			if (dist < 2) {
				Game.battle.paths.lengths[path] -= step;
				pathsize = Game.battle.paths.lengths[path];
				if (pathsize <= 0) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].timer = 10;
					Game.battle.paths.active[path] = false;
					return;
				}
				step = 1;
				if (pathsize > 1)
					step = 2;
				_x = Game.battle.paths.nodes[path][pathsize - step] % Game.battle.map.columns;
				_y = Game.battle.paths.nodes[path][pathsize - step] / Game.battle.map.columns;
				dist = Game.distance(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, (_x << 4) + 8, (_y << 4) + 14);
			}
			Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, (_x << 4) + 8, (_y << 4) + 14);
			Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
					Game.battle.monsters[i].kind);
			// Movement per tick is capped at 6 pixels. A closer node is reached exactly, without
			// overshoot.
			if (dist > 6)
				dist = 6;
			Game.battle.monsters[i].posX += Game.offsetX(Game.battle.monsters[i].angle, dist);
			Game.battle.monsters[i].posY += Game.offsetY(Game.battle.monsters[i].angle, dist);
			break;

		case 8:
			dist = Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY);
			// Kind E holds 80 pixels as its striking distance, where the other kinds use
			// stalkAndStrike with a smaller range.
			if (dist > 80) {
				Game.battle.monsters[i].angle = Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.moveSprite(i, 3);
			} else {
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, ma.playerData.posX, ma.playerData.posY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				if (Game.battle.monsters[i].attackDelay == 0) {
					Game.battle.updateMonster(i);
					if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
							Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY) < 80) {
						Game.battle.monsters[i].anim = 0;
						Game.battle.monsters[i].targetX = Game.battle.monsters[i].posX;
						Game.battle.monsters[i].targetY = Game.battle.monsters[i].posY;
						Game.battle.monsters[i].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[i].kind], 2, 4);
						if (Game.battle.monsters[i].state != 5)
							Game.battle.monsters[i].state = 9;
					} else {
						if (Game.battle.monsters[i].state != 5)
							Game.battle.monsters[i].state = 4;
						Game.battle.monsters[i].timer = 15;
						Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
								Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
								Game.battle.monsters[i].targetY);
						Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
								Game.battle.monsters[i].kind);
					}
				}
			}
			if (Game.battle.monsters[i].attackDelay > 0)
				Game.battle.monsters[i].attackDelay--;
			if (Game.battle.monsters[i].moveTicks > 30) {
				Game.battle.addEvent(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
						Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY, 2, i);
				Game.battle.monsters[i].moveTicks = 0;
			}
			break;

		case 9:
			// The sparks array is indexed by monster slot, so only slots below 10 can emit the
			// muzzle spark.
			if (frame == 3 && hit == 0 && i < 10) {
				Game.battle.sparks[i].type = 9;
				Game.battle.sparks[i].x = Game.battle.monsters[i].posX
						+ Game.offsetX(Game.battle.monsters[i].angle, 5);
				Game.battle.sparks[i].y = Game.battle.monsters[i].posY
						+ Game.offsetY(Game.battle.monsters[i].angle, 5);
				Game.battle.sparks[i].life = 20;
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				if (ma.playerData.difficulty == 3)
					Game.battle.monsters[i].attackDelay = Game.randomRange(25, 35);
				else
					Game.battle.monsters[i].attackDelay = Game.randomRange(20, 30);
				Game.battle.monsters[i].anim = 0;
			}
			break;

		case 15:
			if (ma.playerData.heroType == 0) {
				if (frame == 1 && hit == 0) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -8);
						Game.battle.moveSprite(i, -8);
						Game.battle.moveSprite(i, -8);
						Game.battle.moveSprite(i, -8);
					} else {
						Game.battle.moveSprite(i, -10);
					}
				}
			} else if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -4);
				}
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;

		case 16:
			if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 5 || ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 6) {
					if (ma.playerData.weaponVariant == 1) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -2);
					} else {
						Game.battle.moveSprite(i, -6);
					}
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -2);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;

		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;

		case 19:
			if (Game.animFrame(Game.battle.monsters[i].anim) == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 2;
				Game.battle.monsters[i].timer = Game.randomRange(20, 30);
				Game.battle.monsters[i].moveTicks = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].endFrame = 0;
			}
			break;

		case 21:
			dist = Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					Game.battle.monsters[i].targetX, Game.battle.monsters[i].targetY);
			if (dist > 6)
				Game.battle.moveSprite(i, 4);
			if (dist <= 6 || Game.battle.monsters[i].timer == 0) {
				Game.battle.monsters[i].state = 2;
				Game.battle.monsters[i].timer = Game.randomRange(20, 30);
			}
			if (Game.distance(Game.battle.monsters[i].posX, Game.battle.monsters[i].posY,
					ma.playerData.posX, ma.playerData.posY) < 100) {
				Game.battle.updateMonster(i);
				if (Game.battle.monsters[i].state != 5)
					Game.battle.monsters[i].state = 4;
				Game.battle.monsters[i].angle = Game.battle.monsters[i].wanderAngle;
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 10;
			}
			break;

		case 29:
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;

		default:
			break;
		}
		// When a wait in state 3 has used up attackDelay, the monster moves straight to state 8 on
		// the same tick and faces the player.
		if (Game.battle.monsters[i].state == 3 && Game.battle.monsters[i].attackDelay == 0) {
			Game.battle.monsters[i].state = 8;
			Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
					Game.battle.monsters[i].kind);
			Game.battle.monsters[i].timer = 6;
		}
		// only left and right facing frames are used
		if (Game.battle.monsters[i].dir == 2) {
			Game.battle.monsters[i].dir = 0;
			return;
		}
		if (Game.battle.monsters[i].dir == 6)
			Game.battle.monsters[i].dir = 4;
	}

	final void stepKindF(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		switch (Game.battle.monsters[i].state) {
		case 0:
			respawnAtSpawn(i);
			break;

		case 1:
			finishAttackAlt(i);
			break;

		case 2:
			chaseOrWander(i, 120);
			break;

		case 3:
			waitThenAttack(i, 10, 25);
			break;

		case 4:
			advanceToward(i, 20);
			break;

		case 5:
			patrol(i);
			break;

		case 7:
			moveAlongPathEntity(i, 8);
			break;

		case 8:
			stalkAndStrike(i, 30);
			break;

		case 9:
			// Kind F checks for a hit on both frame 2 and frame 5. It lunges 12 pixels on frame 2
			// and 6 pixels on frame 5.
			if ((frame == 2 || frame == 5) && hit == 0) {
				Game.battle.checkMonsterInRange(i, 40, 10);
				if (frame == 2)
					Game.battle.moveSprite(i, 6);
				Game.battle.moveSprite(i, 6);
			}
			if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 22;
				Game.battle.monsters[i].angle = Game.angleTo(Game.battle.monsters[i].posX,
						Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
						Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.monsters[i].timer = 20;
				if (ma.playerData.difficulty == 3)
					Game.battle.monsters[i].attackDelay = Game.randomRange(30, 50);
				else
					Game.battle.monsters[i].attackDelay = Game.randomRange(25, 40);
				Game.battle.monsters[i].anim = 0;
			}
			break;

		case 15:
			if (ma.playerData.heroType == 0) {
				if (frame == 1) {
					if (ma.playerData.weaponType == 4) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
					} else {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -4);
					}
				} else if (frame == Game.battle.monsters[i].endFrame) {
					Game.battle.monsters[i].state = 3;
					Game.battle.monsters[i].anim = 0;
					Game.battle.monsters[i].auxAnim = 0;
					Game.battle.monsters[i].chargeTicks = 0;
					Game.battle.monsters[i].timer = 20;
				}
				break;
			}
			if (frame == 1 && hit == 0) {
				if (ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -4);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 20;
			}
			break;

		case 16:
			handleHitStun(i);
			break;

		case 17:
		case 18:
			Game.battle.monsters[i].stunTicks--;
			if (Game.battle.monsters[i].stunTicks == 0)
				Game.battle.monsters[i].state = 2;
			break;

		case 19:
			checkReturnHome(i);
			break;

		case 21:
			approachTarget(i, 120);
			break;

		case 22:
			followTarget(i);
			break;

		case 29:
			Game.battle.monsters[i].airHeight += Game.battle.monsters[i].airVelocity;
			Game.battle.monsters[i].airVelocity -= 3;
			if (Game.battle.monsters[i].airHeight <= 0) {
				Game.battle.battleActor.mode = 4;
				Game.battle.performTowerAttack(i);
				Game.battle.battleActor.mode = 0;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				if (ma.playerData.skills[0][11].level > 0) {
					Game.battle.monsters[i].state = 18;
					Game.battle.monsters[i].stunTicks = (2 + ma.playerData.skills[0][11].level) * 15;
				} else {
					Game.battle.monsters[i].state = 15;
					Game.battle.monsters[i].timer = 6;
				}
				Game.battle.monsters[i].endFrame = Game.lastFrameOf(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 0x1a, 4);
				Game.battle.spawnProjectile(i, 1);
			}
			break;

		default:
			break;
		}
	}

	static void hitEffects() {
		for (int i = 0; i < 2; i++)
			if (Game.battle.hitMarks[i].active) {
				int xpos = Game.battle.hitMarks[i].x - Game.battle.viewLeft;
				int ypos = (Game.battle.hitMarks[i].y - 10) - Game.battle.viewTop;
				int frame = Game.animFrame(Game.battle.hitMarks[i].anim);
				if (frame < Game.battle.hitMarks[i].frames) {
					if (Game.battle.hitMarks[i].flipped)
						Game.drawFrame(Game.battle.patternTable, xpos, ypos,
								Game.battle.hitMarks[i].baseAnim, 6, frame, Game.align.graphics);
					else
						Game.drawFrame(Game.battle.patternTable, xpos, ypos,
								Game.battle.hitMarks[i].baseAnim, 4, frame, Game.align.graphics);
					Game.battle.hitMarks[i].anim = Game.stepSprite(Game.battle.patternTable,
							xpos, ypos, Game.battle.hitMarks[i].trailAnim, 4,
							Game.battle.hitMarks[i].anim, Game.align.graphics);
				}
			}

	}

	final void drawEntity(int i) {
		int posX = Game.battle.monsters[i].posX - Game.battle.viewLeft;
		int posY = Game.battle.monsters[i].posY - Game.battle.viewTop;
		switch (Game.battle.monsters[i].state) {
		case 1:
			if (Game.battle.monsters[i].timer >= 2 && Game.battle.monsters[i].timer <= 4) {
				if (ma.playerData.weaponType == 1 || ma.playerData.weaponType == 4) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xb, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xc, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 3) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xd, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				}
			}
			// In state 1 the sprite is drawn only on odd frames. On even frames it is advanced
			// without drawing, which makes it flash while dying.
			if (ma.frameCount % 2L != 0L)
				Game.battle.monsters[i].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
						26, Game.battle.monsters[i].dir, Game.battle.monsters[i].anim,
						Game.align.graphics);
			else
				Game.battle.monsters[i].anim = Game.advanceSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 26,
						Game.battle.monsters[i].dir, Game.battle.monsters[i].anim);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 0,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 1,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 9:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 2,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 15:
		case 16:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 26,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 19:
			Game.battle.monsters[i].anim = 6;
			break;

		// The airborne monster is drawn raised by airHeight. The returned anim is discarded, so
		// its animation does not advance while in the air.
		case 29:
			Game.stepSprite(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX,
					posY - Game.battle.monsters[i].airHeight, 0, Game.battle.monsters[i].dir,
					Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		// State 30 draws a fixed tinted frame and pins anim at 6.
		case 30:
			Game.stepSpriteTinted(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
					0, 4, 0, 0x12, Game.align.graphics);
			Game.battle.monsters[i].anim = 6;
			break;

		default:
			break;
		}
	}

	final void drawEntityLayerB(int i) {
		int posX = Game.battle.monsters[i].posX - Game.battle.viewLeft;
		int posY = Game.battle.monsters[i].posY - Game.battle.viewTop;
		switch (Game.battle.monsters[i].state) {
		case 1:
			if (Game.battle.monsters[i].timer >= 2 && Game.battle.monsters[i].timer <= 4) {
				if (ma.playerData.weaponType == 1 || ma.playerData.weaponType == 4) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xb, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xc, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 3) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xd, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				}
			}
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 27,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 0,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 1,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 9:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 2,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 15:
		case 16:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 26,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 19:
			Game.battle.monsters[i].anim = 6;
			break;

		case 29:
			Game.stepSprite(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX,
					posY - Game.battle.monsters[i].airHeight, 0, Game.battle.monsters[i].dir,
					Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 30:
			Game.stepSpriteTinted(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
					0, 4, 0, 0x12, Game.align.graphics);
			Game.battle.monsters[i].anim = 6;
			break;

		default:
			break;
		}
	}

	final void drawEntityLayerC(int i) {
		int posX = Game.battle.monsters[i].posX - Game.battle.viewLeft;
		int posY = Game.battle.monsters[i].posY - Game.battle.viewTop;
		switch (Game.battle.monsters[i].state) {
		case 1:
			if (Game.battle.monsters[i].timer >= 2 && Game.battle.monsters[i].timer <= 4) {
				if (ma.playerData.weaponType == 1 || ma.playerData.weaponType == 4) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xb, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xc, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 3) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xd, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				}
			}
			if (ma.frameCount % 2L != 0L)
				Game.battle.monsters[i].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
						26, Game.battle.monsters[i].dir, Game.battle.monsters[i].anim,
						Game.align.graphics);
			else
				Game.battle.monsters[i].anim = Game.advanceSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], 26,
						Game.battle.monsters[i].dir, Game.battle.monsters[i].anim);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 0,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 21:
		case 22:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 1,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 8:
			int dist = Game.distance(Game.battle.monsters[i].posX,
					Game.battle.monsters[i].posY, Game.battle.monsters[i].targetX,
					Game.battle.monsters[i].targetY);
			// In this layer the draw pass also moves a state-8 monster. It steps 3 pixels toward
			// the target when more than 60 pixels away, and switches between walk and idle frames
			// on the same distance.
			if (dist > 60) {
				Game.battle.monsters[i].angle = Game.battle.monsters[i].angle = Game
						.angleTo(Game.battle.monsters[i].posX,
								Game.battle.monsters[i].posY,
								Game.battle.monsters[i].targetX,
								Game.battle.monsters[i].targetY);
				Game.battle.monsters[i].dir = Game.dirFrame(Game.battle.monsters[i].angle,
						Game.battle.monsters[i].kind);
				Game.battle.moveSprite(i, 3);
			}
			if (dist > 60)
				Game.battle.monsters[i].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
						1, Game.battle.monsters[i].dir, Game.battle.monsters[i].anim,
						Game.align.graphics);
			else
				Game.battle.monsters[i].anim = Game.stepSprite(
						Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
						0, Game.battle.monsters[i].dir, Game.battle.monsters[i].anim,
						Game.align.graphics);
			break;

		case 9:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 2,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 15:
		case 16:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 26,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 19:
			Game.battle.monsters[i].anim = 6;
			break;

		case 29:
			Game.stepSprite(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX,
					posY - Game.battle.monsters[i].airHeight, 0, Game.battle.monsters[i].dir,
					Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 30:
			Game.stepSpriteTinted(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
					0, 4, 0, 0x12, Game.align.graphics);
			Game.battle.monsters[i].anim = 6;
			break;

		default:
			break;
		}
	}

	final void drawEntityLayerD(int i) {
		int posX = Game.battle.monsters[i].posX - Game.battle.viewLeft;
		int posY = Game.battle.monsters[i].posY - Game.battle.viewTop;
		switch (Game.battle.monsters[i].state) {
		case 1:
			if (Game.battle.monsters[i].timer >= 2 && Game.battle.monsters[i].timer <= 4) {
				if (ma.playerData.weaponType == 1 || ma.playerData.weaponType == 4) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xb, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xc, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				} else if (ma.playerData.weaponType == 3) {
					Game.battle.monsters[i].auxAnim = Game.stepSprite(Game.battle.patternTable,
							posX, posY - 20, 0xd, 4, Game.battle.monsters[i].auxAnim,
							Game.align.graphics);
				}
			}
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 27,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 2:
		case 3:
		case 17:
		case 18:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 0,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 21:
		case 22:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 1,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 9:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 2,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 15:
		case 16:
			Game.battle.monsters[i].anim = Game.stepSprite(
					Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY, 26,
					Game.battle.monsters[i].dir, Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 19:
			Game.battle.monsters[i].anim = 6;
			break;

		case 29:
			Game.stepSprite(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX,
					posY - Game.battle.monsters[i].airHeight, 0, Game.battle.monsters[i].dir,
					Game.battle.monsters[i].anim, Game.align.graphics);
			break;

		case 30:
			Game.stepSpriteTinted(Game.battle.cellGrid[Game.battle.monsters[i].kind], posX, posY,
					0, 4, 0, 0x12, Game.align.graphics);
			Game.battle.monsters[i].anim = 6;
			break;

		default:
			break;
		}
	}

	private void chaseOrWander(int aid, int detectRange) {
		// When the wander timer expires, the monster picks a random point 40 to 60 pixels away and
		// walks to it in state 21. If the player is within detectRange, it switches to pursuit
		// (state 4) instead.
		if (Game.battle.monsters[aid].timer == 0) {
			Game.battle.monsters[aid].state = 21;
			Game.battle.monsters[aid].wanderAngle = Game.randomRange(0, 359);
			Game.battle.monsters[aid].wanderDist = Game.randomRange(40, 60);
			Game.battle.monsters[aid].targetX = Game.battle.monsters[aid].posX
					+ Game.offsetX(Game.battle.monsters[aid].wanderAngle, Game.battle.monsters[aid].wanderDist);
			Game.battle.monsters[aid].targetY = Game.battle.monsters[aid].posY
					+ Game.offsetY(Game.battle.monsters[aid].wanderAngle, Game.battle.monsters[aid].wanderDist);
			Game.battle.monsters[aid].angle = Game.battle.monsters[aid].wanderAngle;
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle,
					Game.battle.monsters[aid].kind);
			Game.battle.monsters[aid].timer = 20;
		}
		if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
				ma.playerData.posX, ma.playerData.posY) < detectRange) {
			Game.battle.updateMonster(aid);
			Game.battle.monsters[aid].state = 4;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX,
					Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
					Game.battle.monsters[aid].targetY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle,
					Game.battle.monsters[aid].kind);
			Game.battle.monsters[aid].timer = 10;
		}
	}

	private void approachTarget(int aid, int detectRange) {
		int dist = Game.distance(Game.battle.monsters[aid].posX,
				Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
				Game.battle.monsters[aid].targetY);
		if (dist > 6)
			Game.battle.moveSprite(aid, 4);
		// Wandering ends on arrival within 6 pixels or when the timer runs out, followed by a
		// random 20 to 30 tick idle. Spotting the player still overrides this.
		if (dist <= 6 || Game.battle.monsters[aid].timer == 0) {
			Game.battle.monsters[aid].state = 2;
			Game.battle.monsters[aid].timer = Game.randomRange(20, 30);
		}
		if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
				ma.playerData.posX, ma.playerData.posY) < detectRange) {
			Game.battle.updateMonster(aid);
			Game.battle.monsters[aid].state = 4;
			Game.battle.monsters[aid].angle = Game.battle.monsters[aid].wanderAngle;
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle,
					Game.battle.monsters[aid].kind);
			Game.battle.monsters[aid].timer = 10;
		}
	}

	private void pursueTarget(int aid, int stopDist) {
		int dist = Game.distance(Game.battle.monsters[aid].posX,
				Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
				Game.battle.monsters[aid].targetY);
		int vel = Game.battle.monsters[aid].speed;
		if (dist > stopDist) {
			// Speeds above 5 are split into a step of 5 and a step of the remainder. No single
			// moveSprite call moves more than 5 pixels.
			if (vel > 5) {
				Game.battle.moveSprite(aid, 5);
				Game.battle.moveSprite(aid, vel - 5);
			} else {
				Game.battle.moveSprite(aid, vel);
			}
			// The target is refreshed every 4 ticks. Between refreshes, being in motion for more
			// than 30 ticks requests a path event and resets moveTicks.
			if (Game.battle.monsters[aid].timer == 0) {
				Game.battle.updateMonster(aid);
				Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX,
						Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
						Game.battle.monsters[aid].targetY);
				Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle,
						Game.battle.monsters[aid].kind);
				Game.battle.monsters[aid].timer = 4;
			} else if (Game.battle.monsters[aid].moveTicks > 30) {
				Game.battle.addEvent(Game.battle.monsters[aid].posX,
						Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
						Game.battle.monsters[aid].targetY, 2, aid);
				Game.battle.monsters[aid].moveTicks = 0;
			}
		} else {
			Game.battle.monsters[aid].state = 3;
			// On arrival the monster snaps exactly onto the target before it starts waiting in
			// state 3.
			Game.battle.monsters[aid].posX = Game.battle.monsters[aid].targetX;
			Game.battle.monsters[aid].posY = Game.battle.monsters[aid].targetY;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
					ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
			Game.battle.monsters[aid].timer = 4;
		}
	}

	private void advanceToward(int aid, int stopDist) {
		int dist = Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
		int vel = Game.battle.monsters[aid].speed;
		if (dist > stopDist) {
			Game.battle.moveSprite(aid, vel);
			if (Game.battle.monsters[aid].timer == 0) {
				Game.battle.updateMonster(aid);
				Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
						Game.battle.monsters[aid].targetY);
				Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
				Game.battle.monsters[aid].timer = 4;
			} else if (Game.battle.monsters[aid].moveTicks > 30) {
				Game.battle.addEvent(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
						Game.battle.monsters[aid].targetY, 2, aid);
				Game.battle.monsters[aid].moveTicks = 0;
			}
		} else {
			Game.battle.monsters[aid].state = 3;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
			Game.battle.monsters[aid].timer = 4;
		}
	}

	private void prepareAttack(int aid, int engageDist) {
		Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, ma.playerData.posX, ma.playerData.posY);
		Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
		if (Game.battle.monsters[aid].timer == 0) {
			Game.battle.updateMonster(aid);
			// The monster must be within 10 pixels of the refreshed target. It then strikes after
			// a fixed 4-tick delay. The engageDist parameter is not read here.
			if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
					Game.battle.monsters[aid].targetY) < 10) {
				Game.battle.monsters[aid].attackDelay = 4;
				Game.battle.monsters[aid].state = 8;
				return;
			}
		}
		if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
				Game.battle.monsters[aid].targetY) >= 10) {
			Game.battle.monsters[aid].state = 4;
			Game.battle.monsters[aid].timer = 15;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
					Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
		}
	}

	private void waitThenAttack(int aid, int chaseDelay, int engageDist) {
		Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, ma.playerData.posX, ma.playerData.posY);
		Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
		if (Game.battle.monsters[aid].timer == 0) {
			Game.battle.updateMonster(aid);
			// updateMonster can move the monster out of state 3. In that case its new state is
			// kept and nothing more is done this tick.
			if (Game.battle.monsters[aid].state != 3) {
				return;
			}
			if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
					Game.battle.monsters[aid].targetY) < engageDist) {
				Game.battle.monsters[aid].attackDelay = chaseDelay;
				Game.battle.monsters[aid].state = 8;
				return;
			}
		}
		if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
				Game.battle.monsters[aid].targetY) >= engageDist) {
			Game.battle.monsters[aid].state = 4;
			Game.battle.monsters[aid].timer = 15;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
					Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
		}
	}

	private void stalkAndStrike(int aid, int strikeRange) {
		int dist = Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
		// Outside strikeRange the monster closes in at speed 3. Inside it, it faces the player
		// and, once attackDelay reaches 0, strikes if the refreshed target is within 45 pixels.
		if (dist > strikeRange) {
			Game.battle.monsters[aid].angle = Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
					Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
			Game.battle.moveSprite(aid, 3);
		} else {
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, ma.playerData.posX, ma.playerData.posY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
			if (Game.battle.monsters[aid].attackDelay == 0) {
				Game.battle.updateMonster(aid);
				if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
						Game.battle.monsters[aid].targetY) < 45) {
					Game.battle.monsters[aid].anim = 0;
					// The target is set to the monster's own position, so the angle computed at
					// the end of the swing comes from this spot.
					Game.battle.monsters[aid].targetX = Game.battle.monsters[aid].posX;
					Game.battle.monsters[aid].targetY = Game.battle.monsters[aid].posY;
					Game.battle.monsters[aid].endFrame = Game.lastFrameOf(Game.battle.cellGrid[Game.battle.monsters[aid].kind], 2, 4);
					Game.battle.monsters[aid].state = 9;
				} else {
					Game.battle.monsters[aid].state = 4;
					Game.battle.monsters[aid].timer = 15;
					Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
							Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY);
					Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
				}
			}
		}
		if (Game.battle.monsters[aid].attackDelay > 0) {
			Game.battle.monsters[aid].attackDelay--;
		}
		if (Game.battle.monsters[aid].moveTicks > 30) {
			Game.battle.addEvent(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX, Game.battle.monsters[aid].targetY, 2,
					aid);
			Game.battle.monsters[aid].moveTicks = 0;
		}
	}

	static void followTarget(int monsterIndex) {
		int dist = Game.distance(Game.battle.monsters[monsterIndex].posX, Game.battle.monsters[monsterIndex].posY, Game.battle.monsters[monsterIndex].targetX,
				Game.battle.monsters[monsterIndex].targetY);
		// The monster follows at speed 5 until within 5 pixels, then waits in state 3 for 10
		// ticks.
		if (dist > 5)
			Game.battle.moveSprite(monsterIndex, 5);
		else {
			Game.battle.monsters[monsterIndex].state = 3;
			Game.battle.monsters[monsterIndex].timer = 10;
		}
		if (Game.battle.monsters[monsterIndex].timer == 0)
			Game.battle.updateMonster(monsterIndex);
	}

	final void handleHitStun(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		// The knock-back for hero type 0 depends on the weapon, and weapon type 6 depends on its
		// variant. Other heroes get a flat push of 10 pixels.
		if (ma.playerData.heroType == 0) {
			if (frame == 1) {
				if (ma.playerData.weaponType == 5 || ma.playerData.weaponType == 3) {
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 2) {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
				} else if (ma.playerData.weaponType == 6) {
					if (ma.playerData.weaponVariant == 1) {
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -6);
						Game.battle.moveSprite(i, -2);
					} else {
						Game.battle.moveSprite(i, -6);
					}
				} else {
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -6);
					Game.battle.moveSprite(i, -2);
				}
			} else if (frame == Game.battle.monsters[i].endFrame) {
				Game.battle.monsters[i].state = 3;
				Game.battle.monsters[i].anim = 0;
				Game.battle.monsters[i].auxAnim = 0;
				Game.battle.monsters[i].chargeTicks = 0;
				Game.battle.monsters[i].timer = 10;
			}
			return;
		}
		if (frame == 1 && hit == 0) {
			Game.battle.moveSprite(i, -6);
			Game.battle.moveSprite(i, -4);
		} else if (frame == Game.battle.monsters[i].endFrame) {
			Game.battle.monsters[i].state = 3;
			Game.battle.monsters[i].anim = 0;
			Game.battle.monsters[i].auxAnim = 0;
			Game.battle.monsters[i].chargeTicks = 0;
			Game.battle.monsters[i].timer = 10;
		}
	}

	static void respawnAtSpawn(int i) {
		// Respawn happens only once the timer has run down. The monster returns home at full hp
		// and plays the appearing animation in state 19 up to frame 6.
		if (Game.battle.monsters[i].timer == 0) {
			Game.battle.monsters[i].posX = Game.battle.monsters[i].homeX;
			Game.battle.monsters[i].posY = Game.battle.monsters[i].homeY;
			Game.battle.monsters[i].hp = Game.battle.monsters[i].maxHp;
			Game.battle.monsters[i].anim = 0;
			Game.battle.monsters[i].endFrame = 6;
			Game.battle.monsters[i].state = 19;
		}
	}

	static void checkReturnHome(int i) {
		// When the appear animation finishes, the monster idles for 20 to 30 ticks before it may
		// wander.
		if (Game.animFrame(Game.battle.monsters[i].anim) == Game.battle.monsters[i].endFrame) {
			Game.battle.monsters[i].state = 2;
			Game.battle.monsters[i].timer = Game.randomRange(20, 30);
			Game.battle.monsters[i].moveTicks = 0;
			Game.battle.monsters[i].anim = 0;
			Game.battle.monsters[i].endFrame = 0;
		}
	}

	private void finishAttack(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		int hit = Game.animPhase(Game.battle.monsters[i].anim);
		// The death push of 20 pixels happens once, on frame 1. finishAttackAlt skips this push.
		if (frame == 1 && hit == 0) {
			Game.battle.moveSprite(i, -6);
			Game.battle.moveSprite(i, -6);
			Game.battle.moveSprite(i, -6);
			Game.battle.moveSprite(i, -2);
		}
		if (frame == Game.battle.monsters[i].endFrame) {
			if (Game.battle.monsters[i].dropCount > 0)
				Game.battle.collectDrops(i);
			Game.battle.refreshItemStacks(i);
			Game.battle.monsters[i].timer = Game.battle.monsters[i].cooldown;
			Game.battle.monsters[i].state = 0;
			Game.battle.monsters[i].anim = 0;
			Game.battle.monsters[i].endFrame = 5;
			ma.playerData.exp += Game.battle.monsters[i].expReward;
			ma.playerData.gold += Game.battle.monsters[i].goldReward;
			if (Game.battle.battleState.buffs[3] > 0) {
				ma.playerData.exp += Game.battle.monsters[i].expReward * Game.battle.battleState.expBonus / 100;
				ma.playerData.gold += Game.battle.monsters[i].goldReward * Game.battle.battleState.goldBonus / 100;
			}
			if (Game.battle.monsters[i].specialFlag == 100) {
				Game.battle.monsters[i].specialFlag = 0;
				if (--Game.battle.battleState.markedCount <= 0) {
					Game.battle.battleState.markedCount = 0;
					Game.battle.battleState.markers[0] = 0;
					Game.clearLayer(Game.battle.helpLayer);
				}
			}
		}
	}

	private void finishAttackAlt(int i) {
		int frame = Game.animFrame(Game.battle.monsters[i].anim);
		if (frame == Game.battle.monsters[i].endFrame) {
			if (Game.battle.monsters[i].dropCount > 0) {
				Game.battle.collectDrops(i);
			}
			Game.battle.refreshItemStacks(i);
			Game.battle.monsters[i].timer = Game.battle.monsters[i].cooldown;
			Game.battle.monsters[i].state = 0;
			Game.battle.monsters[i].anim = 0;
			Game.battle.monsters[i].endFrame = 5;
			ma.playerData.exp += Game.battle.monsters[i].expReward;
			ma.playerData.gold += Game.battle.monsters[i].goldReward;
			if (Game.battle.battleState.buffs[3] > 0) {
				ma.playerData.exp += Game.battle.monsters[i].expReward * Game.battle.battleState.expBonus / 100;
				ma.playerData.gold += Game.battle.monsters[i].goldReward * Game.battle.battleState.goldBonus / 100;
			}
			if (Game.battle.monsters[i].specialFlag == 100) {
				Game.battle.monsters[i].specialFlag = 0;
				if (--Game.battle.battleState.markedCount <= 0) {
					Game.battle.battleState.markedCount = 0;
					Game.battle.battleState.markers[0] = 0;
					Game.clearLayer(Game.battle.helpLayer);
				}
			}
		}
	}

	final void recalculateRoute(int maxStep) {
		// Same node walk as the monster path, applied to the player's route. An empty route
		// restores the normal stepSize and puts the player in state 3.
		int maX = 1;
		if (Game.battle.paths.playerLength > 1)
			maX = 2;
		int xpos = Game.battle.paths.playerNodes[Game.battle.paths.playerLength - maX] % Game.battle.map.columns;
		int ypos = Game.battle.paths.playerNodes[Game.battle.paths.playerLength - maX] / Game.battle.map.columns;
		int dist = Game
				.distance(ma.playerData.posX, ma.playerData.posY, (xpos << 4) + 8, (ypos << 4) + 14);
		if (dist < 2) {
			Game.battle.paths.playerLength -= maX;
			if (Game.battle.paths.playerLength <= 0) {
				Game.battle.counter.stepSize = ma.playerData.moveSpeed;
				ma.playerData.state = 3;
				return;
			}
			maX = 1;
			if (Game.battle.paths.playerLength > 1)
				maX = 2;
			xpos = Game.battle.paths.playerNodes[Game.battle.paths.playerLength - maX]
					% Game.battle.map.columns;
			ypos = Game.battle.paths.playerNodes[Game.battle.paths.playerLength - maX]
					/ Game.battle.map.columns;
			dist = Game.distance(ma.playerData.posX, ma.playerData.posY,
					(xpos << 4) + 8, (ypos << 4) + 14);
		}
		ma.playerData.angle = Game.angleTo(ma.playerData.posX, ma.playerData.posY,
				(xpos << 4) + 8, (ypos << 4) + 14);
		// The exact diagonals 45 and 225 are forced to directions 0 and 4. Every other angle goes
		// through dirFrameOf.
		if (ma.playerData.angle == 45)
			ma.playerData.direction = 0;
		else if (ma.playerData.angle == 225)
			ma.playerData.direction = 4;
		else
			ma.playerData.direction = Game.dirFrameOf(ma.playerData.angle);
		if (dist > maxStep)
			dist = maxStep;
		// stepSize records the actual distance moved this tick, capped at maxStep.
		Game.battle.counter.stepSize = dist;
		ma.playerData.posX += Game.offsetX(ma.playerData.angle, dist);
		ma.playerData.posY += Game.offsetY(ma.playerData.angle, dist);

	}

	static void moveAlongPathEntity(int eid, int speed) {
		short l = Game.battle.monsters[eid].pathId;
		int pathsize = Game.battle.paths.lengths[l];
		int maX = 1;
		if (Game.battle.paths.lengths[l] > 1)
			maX = 2;
		// This guards against an empty path, where the node index would be negative.
		if (pathsize - maX < 0)
			return;
		int xpos = Game.battle.paths.nodes[l][pathsize - maX] % Game.battle.map.columns;
		int ypos = Game.battle.paths.nodes[l][pathsize - maX] / Game.battle.map.columns;
		int dist = Game.distance(Game.battle.monsters[eid].posX, Game.battle.monsters[eid].posY, (xpos << 4) + 8, (ypos << 4) + 14);
		if (dist < 2) {
			Game.battle.paths.lengths[l] -= maX;
			pathsize = Game.battle.paths.lengths[l];
			if (pathsize <= 0) {
				Game.battle.monsters[eid].state = 3;
				Game.battle.monsters[eid].timer = 10;
				Game.battle.paths.active[l] = false;
				return;
			}
			maX = 1;
			if (pathsize > 1)
				maX = 2;
			if (pathsize - maX < 0)
				return;
			xpos = Game.battle.paths.nodes[l][pathsize - maX] % Game.battle.map.columns;
			ypos = Game.battle.paths.nodes[l][pathsize - maX] / Game.battle.map.columns;
			dist = Game.distance(Game.battle.monsters[eid].posX, Game.battle.monsters[eid].posY, (xpos << 4) + 8, (ypos << 4) + 14);
		}
		Game.battle.monsters[eid].angle = Game.angleTo(Game.battle.monsters[eid].posX, Game.battle.monsters[eid].posY, (xpos << 4) + 8, (ypos << 4) + 14);
		Game.battle.monsters[eid].dir = Game.dirFrame(Game.battle.monsters[eid].angle, Game.battle.monsters[eid].kind);
		if (dist > speed)
			dist = speed;
		Game.battle.monsters[eid].posX += Game.offsetX(Game.battle.monsters[eid].angle, dist);
		Game.battle.monsters[eid].posY += Game.offsetY(Game.battle.monsters[eid].angle, dist);
	}

	private void patrol(int aid) {
		if (Game.distance(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, Game.battle.monsters[aid].targetX,
				Game.battle.monsters[aid].targetY) < 20) {
			Game.battle.monsters[aid].hp = Game.battle.monsters[aid].maxHp;
			Game.battle.monsters[aid].state = 2;
			Game.battle.monsters[aid].angle = Game.angleTo(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY, ma.playerData.posX,
					ma.playerData.posY);
			Game.battle.monsters[aid].dir = Game.dirFrame(Game.battle.monsters[aid].angle, Game.battle.monsters[aid].kind);
			return;
		}
		Game.battle.moveSprite(aid, 4);
		// After more than 50 ticks of walking home, a monster is re-pathed if it or its home is on
		// screen. Otherwise it is teleported home at full hp.
		if (Game.battle.monsters[aid].moveTicks > 50) {

			if (Game.battle.monsters[aid].posX >= Game.battle.viewLeft
					&& Game.battle.monsters[aid].posY >= Game.battle.viewTop
					&& Game.battle.monsters[aid].posX <= Game.battle.viewRight
					&& Game.battle.monsters[aid].posY <= Game.battle.viewBottom
					|| Game.battle.monsters[aid].homeX >= Game.battle.viewLeft
					&& Game.battle.monsters[aid].homeY >= Game.battle.viewTop
					&& Game.battle.monsters[aid].homeX <= Game.battle.viewRight
					&& Game.battle.monsters[aid].homeY <= Game.battle.viewBottom) {
				// visible: request a new path back home
				Game.battle.addEvent(Game.battle.monsters[aid].posX, Game.battle.monsters[aid].posY,
						Game.battle.monsters[aid].homeX, Game.battle.monsters[aid].homeY, 2, aid);
			} else {
				// off screen: put it straight back at its home position
				Game.battle.monsters[aid].posX = Game.battle.monsters[aid].homeX;
				Game.battle.monsters[aid].posY = Game.battle.monsters[aid].homeY;
				Game.battle.monsters[aid].hp = Game.battle.monsters[aid].maxHp;
				Game.battle.monsters[aid].state = 2;
				Game.battle.monsters[aid].moveTicks = 0;
			}
		}
	}

	final void updateAggroTargets() {
		for (int i = 0; i < Game.battle.counts.objectCount; i++) {
			if (Game.battle.objects[i].state <= 0)
				continue;
			switch (Game.battle.objects[i].kind) {
			case 0:
			case 6:
			case 18:
				if (Game.battle.objects[i].type == 31) {
					// This picks the direction opposite the player's facing. (direction + 4) % 8 *
					// 45 turns direction 2 into 6 * 45 = 270 degrees. The object settles 15 to 35
					// pixels behind the player.
					int a = (ma.playerData.direction + 4) % 8 * 45;
					Game.battle.objects[i].targetX = ma.playerData.posX
							+ Game.offsetX(a, Game.randomRange(15, 35));
					Game.battle.objects[i].targetY = ma.playerData.posY
							+ Game.offsetY(a, Game.randomRange(15, 35));
					// Targets near a map edge are shifted 40 pixels inward so they stay on the
					// map.
					if (Game.battle.objects[i].targetX < 10)
						Game.battle.objects[i].targetX += 40;
					if (Game.battle.objects[i].targetX > Game.battle.map.pixelWidth - 10)
						Game.battle.objects[i].targetX -= 40;
					if (Game.battle.objects[i].targetY < 20)
						Game.battle.objects[i].targetY += 40;
					if (Game.battle.objects[i].targetY > Game.battle.map.pixelHeight - 10)
						Game.battle.objects[i].targetY -= 40;
					switch (Game.battle.objects[i].state) {
					case 2:
					case 3:
						// A settled object (state 2 or 3) starts moving again once it is more than
						// 15 pixels from its target.
						if (Game.distance(Game.battle.objects[i].x,
								Game.battle.objects[i].y, Game.battle.objects[i].targetX,
								Game.battle.objects[i].targetY) > 15)
							Game.battle.objects[i].state = 4;
						break;

					case 4:
						if (Game.distance(Game.battle.objects[i].x,
								Game.battle.objects[i].y, Game.battle.objects[i].targetX,
								Game.battle.objects[i].targetY) > 15) {
							Game.battle.objects[i].angle = Game
									.angleTo(Game.battle.objects[i].x,
											Game.battle.objects[i].y,
											Game.battle.objects[i].targetX,
											Game.battle.objects[i].targetY);
							Game.battle.objects[i].direction = (short) Game
									.directionOf(Game.battle.objects[i].angle);
							break;
						}
						// Within 15 pixels the object snaps onto the target and faces the player.
						Game.battle.objects[i].x = (short) Game.battle.objects[i].targetX;
						Game.battle.objects[i].y = (short) Game.battle.objects[i].targetY;
						Game.battle.objects[i].state = 3;
						Game.battle.objects[i].angle = Game.angleTo(
								Game.battle.objects[i].x, Game.battle.objects[i].y,
								ma.playerData.posX, ma.playerData.posY);
						Game.battle.objects[i].direction = (short) Game.dirFrame(
								Game.battle.objects[i].angle, i);
						break;

					default:
						break;
					}
					break;
				}
				// Objects of these kinds that are not type 31 leave state 30 once their animation
				// reaches endFrame.
				switch (Game.battle.objects[i].state) {
				case 30:
					if (Game.animFrame(Game.battle.objects[i].anim) == Game.battle.objects[i].endFrame) {
						Game.battle.objects[i].state = 0;
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			// Both points are measured 20 pixels above the feet, giving a 40-pixel interaction
			// radius.
			int dist = Game.distance(ma.playerData.posX, ma.playerData.posY - 20,
					Game.battle.objects[i].x, Game.battle.objects[i].y - 20);
			if (dist < 40 && Game.battle.objects[i].type != 31) {
				// When doors[0] is in state 3, a quest target kind becomes the focus only while
				// its goal is unfinished. Objects that are not quest targets always can.
				if (Game.battle.doors[0].state == 3) {
					if (Game.battle.objects[i].kind == ma.playerData.quest.targetKinds[0]) {
						if (ma.playerData.quest.targetDone[0] == 0)
							Game.battle.map.focusIndex = (byte) i;
					} else if (Game.battle.objects[i].kind == ma.playerData.quest.targetKinds[1]) {
						if (ma.playerData.quest.targetDone[1] == 0)
							Game.battle.map.focusIndex = (byte) i;
					} else if (Game.battle.objects[i].kind == ma.playerData.quest.targetKinds[2]) {
						if (ma.playerData.quest.targetDone[2] == 0)
							Game.battle.map.focusIndex = (byte) i;
					} else if (Game.battle.objects[i].type != 31)
						Game.battle.map.focusIndex = (byte) i;
				} else if (ma.playerData.quest.count > 0
						&& ma.playerData.quest.active != 0) {
					if (Game.battle.objects[i].kind != ma.playerData.quest.targetKinds[3])
						Game.battle.map.focusIndex = (byte) i;
				} else {
					Game.battle.map.focusIndex = (byte) i;
				}
			} else if (Game.battle.map.focusIndex == i)
				Game.battle.map.focusIndex = -1;
		}

	}

}
