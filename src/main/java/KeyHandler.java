public final class KeyHandler
{

	/**
	 * Drops the key entirely while the busy timer is running or the battle state is locked, so no
	 * branch below runs mid-animation.
	 */
	final void handleKey(int i) {
		short[] dead_ST_CODES = { 1932, 2933, 1931, 3080, 1937, 4934, 4935 };
		if (Engine.core.counter.busyTimer > 0)
			return;
		if (Engine.core.battleState.locked)
			return;
		switch (i) {
		case -7:
			// Closes the dialog only in states above 1 other than 9 and 10, and only when no pause
			// is pending; otherwise the key falls through and does nothing.
			if (Engine.core.game.options.state > 1 && Engine.core.game.options.state != 9 && Engine.core.game.options.state != 10 && Engine.core.counter.pauseCount == 0) {
				Engine.core.closeDialog();
				return;
			}
			break;

		case -6:
			// Switches to the world map view (screen 27) in the same states as the close key,
			// centring the cell cursor on the current map.
			if (Engine.core.game.options.state > 1 && Engine.core.game.options.state != 9 && Engine.core.game.options.state != 10) {
				BattleLogic battlelogic = Engine.core;
				Engine.loadLayer("worldmap", battlelogic.buttonImages, 5);
				Engine.setImage(18, battlelogic.boardFrame);
				Engine.setImage(10, battlelogic.cursorSprite);
				battlelogic.locateCell(battlelogic.map.id);
				battlelogic.game.screen = 27;
			}
			break;

		case 53: // '5'
		case -5: {
			BattleLogic logic = Engine.core;
			// j1 is the first monster that is not type 0, 1 or 33, not in state 31, and within 50
			// units; any such monster skips the pick-up and shop checks and goes straight to the
			// action code below.
			int j1 = -1;
			for (int modeVal = 0; modeVal < logic.counts.monsterCount; modeVal++)
				if (logic.monsters[modeVal].type > 1 && logic.monsters[modeVal].type != 33 && logic.monsters[modeVal].state != 31 &&
						Engine.distance(logic.game.options.posX, logic.game.options.posY, logic.monsters[modeVal].x,
								logic.monsters[modeVal].y) < 50) {
					j1 = modeVal;
					break;
				}

			// Screen 28 also skips the pick-up and effect checks even when no monster is near.
			if (j1 < 0 && Engine.core.game.screen != 28) {
				BattleLogic j3 = Engine.core;
				int j2 = -1;
				// Only the first two animation slots are scanned; phases 0 and 3 count as
				// inactive, and the distance is measured from a point 10 units above the player.
				for (int l3 = 0; l3 < 2; l3++)
					if (j3.animations[l3].phase != 0 && j3.animations[l3].phase != 3 &&
							Engine.distance(j3.game.options.posX, j3.game.options.posY - 10, j3.animations[l3].x, j3.animations[l3].y) < 30 &&
							j3.animations[l3].mapId == j3.map.id) {
						j2 = l3;
						break;
					}

				if (j2 >= 0) {
					if (Engine.core.animations[j2].kind == 199) {
						if (Engine.core.animations[j2].phase == 2) {
							Engine.core.animations[j2].phase = 3;
							// The sell list is searched by the animation kind (199 here); when
							// word6 reaches sellCount the kind is not listed and nothing is
							// removed.
							short word0 = Engine.core.animations[j2].kind;
							// A negative count is clamped to 0 first so the search and the shift
							// below never use a negative bound.
							if (Engine.core.game.options.sellCount < 0)
								Engine.core.game.options.sellCount = 0;
							short word6;
							for (word6 = 0; word6 < Engine.core.game.options.sellCount && Engine.core.game.options.sellIds[word6] != word0; word6++);
							if (word6 != Engine.core.game.options.sellCount) {
								short word7;
								// Shifts every later entry one place left so the three parallel
								// sell arrays stay packed and aligned, then zeroes the freed last
								// entry.
								for (word7 = word6; word7 < Engine.core.game.options.sellCount - 1; word7++) {
									Engine.core.game.options.sellIds[word7] = Engine.core.game.options.sellIds[word7 + 1];
									Engine.core.game.options.sellCounts[word7] = Engine.core.game.options.sellCounts[word7 + 1];
									Engine.core.game.options.sellPrices[word7] = Engine.core.game.options.sellPrices[word7 + 1];
								}

								Engine.core.game.options.sellIds[word7] = 0;
								Engine.core.game.options.sellCounts[word7] = 0;
								Engine.core.game.options.sellPrices[word7] = 0;
								if (Engine.core.game.options.sellCount > 0)
									Engine.core.game.options.sellCount--;
								return;
							}
							return;
						}
					} else if (Engine.core.animations[j2].kind == 900) {
						if (Engine.core.animations[j2].phase == 2) {
							BattleLogic l1 = Engine.core;
							int word1 = 169;
							// bag index in the high 16 bits, slot in the low 16 bits
							int found = -1;

							label50:
								for (int byte0 = 0; byte0 < l1.game.options.bagCount; byte0++) {
									// Every bag holds 24 slots; a slot counts only when its stack
									// count is positive. Example: bag 2, slot 5 packs to 0x20005,
									// and found >> 16 gives 2 and found & 0xffff gives 5.
									for (int byte1 = 0; byte1 < 24; byte1++)
										if (l1.game.options.bags[byte0].counts[byte1] > 0 && l1.game.options.bags[byte0].items[byte1] == word1) {
											found = byte0 << 16 | byte1;
											break label50;
										}

								}

							if (found < 0) {
								Engine.core.battleTimer.getClass();
								return;
							}
							// Needs at least one free bag slot before the item is consumed;
							// without one nothing changes and the animation stays in phase 2.
							if (!Engine.core.hasEmptySlots(1)) {
								Engine.core.battleTimer.getClass();
								return;
							}
							// Consumes one of the found item and marks the animation finished
							// (phase 3) so it cannot be used twice.
							Engine.core.game.options.bags[found >> 16].counts[found & 0xffff]--;
							Engine.core.animations[j2].phase = 3;
							return;
						}
					} else {
						// addItem returning false, for example with full bags, leaves the
						// animation in place so the player can try again later.
						boolean flag1 = WorldLogic.addItem(Engine.core.animations[j2].kind, Engine.core.animations[j2].frame);
						if (flag1) {
							Engine.world.queueItemMessage(Engine.core.animations[j2].kind, Engine.core.animations[j2].frame);
							Engine.core.animations[j2].phase = 0;
							// Icon images are shared and reference counted by iconIndex; the image
							// is released only when the last user is picked up.
							if (--Engine.core.iconUseCount[Engine.core.items[Engine.core.animations[j2].kind].iconIndex] == 0)
								Engine.core.iconImages[Engine.core.items[Engine.core.animations[j2].kind].iconIndex] = null;
						}
					}
					return;
				}
				BattleLogic k3 = Engine.core;
				int k2 = -1;
				// An effect qualifies only when it is inside the camera rectangle, still alive, of
				// type 6, 17, 18 or 29 or in group 2 to 4, and within 40 units, with both points
				// shifted up by 20.
				for (int i4 = 0; i4 < k3.counts.effectCount; i4++)
					if (k3.effects[i4].x >= k3.cameraX && k3.effects[i4].x <= k3.viewRight && k3.effects[i4].y >= k3.cameraY && k3.effects[i4].y <= k3.viewBottom && k3.effects[i4].life > 0 &&
							(k3.effects[i4].type == 6 || k3.effects[i4].type == 18 || k3.effects[i4].type == 17 || k3.effects[i4].type == 29 || k3.effects[i4].group >= 2 && k3.effects[i4].group < 5) &&
							Engine.distance(k3.game.options.posX, k3.game.options.posY - 20, k3.effects[i4].x, k3.effects[i4].y - 20) < 40) {
						k2 = i4;
						break;
					}

				if (Engine.core.game.screen == 28)
					k2 = -1;
				if (k2 >= 0) {
					// Only types 6 (menu) and 18 (shop) act here; other qualifying effects fall
					// through to the action code.
					if (Engine.core.effects[k2].type == 6) {
						Engine.core.enterMenu(0);
						return;
					}
					if (Engine.core.effects[k2].type == 18) {
						Engine.core.enterShop(0);
						return;
					}
				}
			}
			// With at most one entry for this map the key only resets the player to state 3 and
			// does nothing else.
			if (Engine.core.findEntryCount(Engine.core.map.id) <= 1) {
				Engine.core.game.options.state = 3;
				return;
			}
			// The action starts only from states 3, 4, 6 and 7. In state 9 with mode 0, further
			// presses raise stepCount up to 4 instead.
			if (Engine.core.game.options.state != 3 && Engine.core.game.options.state != 4 && Engine.core.game.options.state != 6 && Engine.core.game.options.state != 7) {
				if (Engine.core.game.options.state == 9 && Engine.core.game.options.mode == 0 && Engine.core.game.options.stepCount < 4) {
					Engine.core.game.options.stepCount++;
					return;
				}
				break;
			}
			// Starting the action: state 9 with the step counter at 1 and action 1.
			BattleLogic d2 = Engine.core;
			d2.game.options.state = 9;
			d2.game.options.stepCount = 1;
			d2.game.options.moveTimer = 0;
			d2.game.options.actionId = 1;
			if (d2.game.screen == 28)
				d2.counter.stage = 0;
			// Offsets of the point in front of the player, indexed by facing >> 1 (facing 0 to 7
			// in 45-degree steps). Example: facing 4 gives index 2, which is (-38, -20).
			int ai[][] = new int[4][];
			ai[0] = new int[] { 38, -20 };
			ai[1] = new int[] { 0, -50 };
			ai[2] = new int[] { -38, -20 };
			ai[3] = new int[] { 0, 20 };
			int ai1[][] = ai;
			int ai2[] = new int[3];
			int ai3[] = new int[3];
			int k4 = Engine.core.game.options.facing;
			int i5 = Engine.core.game.options.posX + ai1[k4 >> 1][0];
			int l5 = Engine.core.game.options.posY + ai1[k4 >> 1][1];
			boolean blocked = false;
			// A monster within 50 units of the point in front blocks turning. States 31, types
			// below 2 and 19, 30 and 32, the listed sprites, and sprites 66 and 69 of type 24 with
			// flag 1 are ignored.
			for (int word2 = 0; word2 < Engine.core.counts.monsterCount; word2++)
				if (Engine.core.monsters[word2].state != 31 &&
						Engine.core.monsters[word2].type >= 2 && Engine.core.monsters[word2].type != 32 && Engine.core.monsters[word2].type != 30 && Engine.core.monsters[word2].type != 19 &&
						Engine.core.monsters[word2].sprite != 72 && Engine.core.monsters[word2].sprite != 73 && Engine.core.monsters[word2].sprite != 77 && Engine.core.monsters[word2].sprite != 78 && Engine.core.monsters[word2].sprite != 82 &&
						Engine.core.monsters[word2].sprite != 79 && Engine.core.monsters[word2].sprite != 80 && Engine.core.monsters[word2].sprite != 83 && (Engine.core.monsters[word2].sprite != 66 && Engine.core.monsters[word2].sprite != 69 || Engine.core.monsters[word2].type != 24 || Engine.core.monsters[word2].flag != 1) && Engine.distance(i5, l5, Engine.core.monsters[word2].x, Engine.core.monsters[word2].y) < 50) {
					blocked = true;
					break;
				}
			int newFacing;
			if (blocked) {
				newFacing = Engine.core.game.options.facing;
			} else {
				// nothing in front: turn towards the nearest monster in the other three directions
				for (int byte6 = 0; byte6 < 3; byte6++) {
					// Adding 2 turns by 90 degrees and % 8 wraps. Example: facing 6 checks
					// directions 0, 2 and 4 in that order.
					k4 += 2;
					ai3[byte6] = k4 % 8;
					// 70 is the search radius; a direction with nothing closer keeps 70, which
					// below means that direction has no target.
					ai2[byte6] = 70;
					int byte5 = Engine.core.game.options.posX + ai1[ai3[byte6] >> 1][0];
					int byte7 = Engine.core.game.options.posY + ai1[ai3[byte6] >> 1][1];
					for (int byte4 = 0; byte4 < Engine.core.counts.monsterCount; byte4++) {
						int byte9;
						if (Engine.core.monsters[byte4].state != 31 &&
								Engine.core.monsters[byte4].type >= 2 && Engine.core.monsters[byte4].type != 32 && Engine.core.monsters[byte4].type != 30 && Engine.core.monsters[byte4].type != 19 &&
								Engine.core.monsters[byte4].sprite != 72 && Engine.core.monsters[byte4].sprite != 73 && Engine.core.monsters[byte4].sprite != 77 && Engine.core.monsters[byte4].sprite != 78 && Engine.core.monsters[byte4].sprite != 82 &&
								Engine.core.monsters[byte4].sprite != 79 && Engine.core.monsters[byte4].sprite != 80 && Engine.core.monsters[byte4].sprite != 83 && (Engine.core.monsters[byte4].sprite != 66 && Engine.core.monsters[byte4].sprite != 69 || Engine.core.monsters[byte4].type != 24 || Engine.core.monsters[byte4].flag != 1)
								&& (byte9 = Engine.distance(byte5, byte7, Engine.core.monsters[byte4].x, Engine.core.monsters[byte4].y)) < ai2[byte6]) {
							ai2[byte6] = byte9;
						}
					}
				}
				int nearest = ai2[0];
				int nearestIdx = 0;
				for (int n = 0; n < 3; n++)
					if (ai2[n] < nearest) {
						nearest = ai2[n];
						nearestIdx = n;
					}
				// A strict comparison keeps the first direction on ties; if all three stayed at 70
				// the current facing is kept.
				newFacing = nearest == 70 ? Engine.core.game.options.facing : ai3[nearestIdx];
			}
			d2.game.options.facing = newFacing;
			d2.game.options.angle = d2.game.options.facing * 45;
			// Facing 0 is passed to pickRandom as 4, so pickRandom never receives 0 from here.
			int byte8 = d2.game.options.facing != 0 ? d2.game.options.facing : 4;
			switch (d2.game.options.mode) {
			case 0: // '\0'
				d2.game.options.animIndex = Engine.pickRandom(d2.ambientLayer, 2, byte8);
				break;
			}
			return;
		}

		case 54: // '6'
		// Direction keys map to facings: '6'/-4 to 0, '4'/-3 to 4, '8'/-2 to 6 and '2'/-1 to 2.
		case -4:
			startAction((short) 0);
			return;

		case 52: // '4'
		case -3:
			startAction((short) 4);
			return;

		case 56: // '8'
		case -2:
			startAction((short) 6);
			return;

		case 50: // '2'
		case -1:
			startAction((short) 2);
			return;

		case 35: // '#'
			if (Engine.core.findEntryCount(Engine.core.map.id) <= 0)
				return;
			// '#' toggles the quick-slot tier between 0 and 1; useItem reads it as the upper half
			// of the slot index.
			Engine.core.game.options.tier = (short) (Engine.core.game.options.tier == 0 ? 1 : 0);
			Engine.core.dialog.state = 0;
			return;

		case 48: // '0'
			return;

		case 49: // '1'
			// Keys '1', '3', '7' and '9' use quick slots 0 to 3 of the current tier, only when the
			// map has more than one entry.
			if (Engine.core.findEntryCount(Engine.core.map.id) > 1) {
				useItem(0);
				return;
			}
			break;

		case 51: // '3'
			if (Engine.core.findEntryCount(Engine.core.map.id) > 1) {
				useItem(1);
				return;
			}
			break;

		case 55: // '7'
			if (Engine.core.findEntryCount(Engine.core.map.id) > 1) {
				useItem(2);
				return;
			}
			break;

		case 57: // '9'
			if (Engine.core.findEntryCount(Engine.core.map.id) > 1) {
				useItem(3);
				return;
			}
			break;
		}
	}

	/**
	 * Moves the map cell cursor. Each direction is allowed only by its bit in tileFlags for the
	 * current cell: bit 0 for column + 1 (below 23), bit 4 for column - 1, bit 8 for row + 1
	 * (below 14), and bits 12 and up for row - 1.
	 */
	static void moveCursor(int i)
	{
		switch (i) {
		case -7:
			Engine.core.pushScreen(Engine.core.game.screen);
			Engine.core.game.screen = 25;
			break;

		case 53: // '5'
		case -5:
			return;

		case 54: // '6'
		case -4:
			if (Engine.core.dialog.col + 1 < 23 && (Engine.core.tileFlags[Engine.core.dialog.row][Engine.core.dialog.col] & 0x1) != 0) {
				Engine.core.locateCell(Engine.core.tileCells[Engine.core.dialog.row][++Engine.core.dialog.col]);
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if ((Engine.core.tileFlags[Engine.core.dialog.row][Engine.core.dialog.col] & 0x10) >> 4 != 0) {
				Engine.core.locateCell(Engine.core.tileCells[Engine.core.dialog.row][--Engine.core.dialog.col]);
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.dialog.row + 1 < 14 && (Engine.core.tileFlags[Engine.core.dialog.row][Engine.core.dialog.col] & 0x100) >> 8 != 0) {
				Engine.core.locateCell(Engine.core.tileCells[++Engine.core.dialog.row][Engine.core.dialog.col]);
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.dialog.row - 1 >= 0 && Engine.core.tileFlags[Engine.core.dialog.row][Engine.core.dialog.col] >> 12 != 0) {
				Engine.core.locateCell(Engine.core.tileCells[--Engine.core.dialog.row][Engine.core.dialog.col]);
				return;
			}
			break;
		}
	}

	/**
	 * Answers a confirmation prompt. pending.flag is toggled by the side keys; flag 0 on an active
	 * prompt runs the pending action, and anything else takes the second path.
	 */
	static void confirmSelection(int i)
	{
		switch (i) {
		case -5:
		case 53: // '5'
			// This condition reduces to active && flag != 1.
			if (Engine.core.game.pending.active && (!Engine.core.game.pending.active || Engine.core.game.pending.flag != 1)) {
				Engine.core.game.screen = Engine.core.game.nextScreen(true);
				if (Engine.core.game.pending.action == 0 && Engine.core.game.pending.target == 1) {
					// A door in openState 3 with variant 3 goes to state 4; any other door goes to
					// state 5.
					if (Engine.core.doors[Engine.core.game.pending.index].openState == 3 && Engine.core.doors[Engine.core.game.pending.index].variant == 3)
						Engine.core.setDoorState(Engine.core.game.pending.index, 4);
					else
						Engine.core.setDoorState(Engine.core.game.pending.index, 5);
					Engine.core.refreshDoors();
				}
				if (Engine.core.game.pending.action == 3) {
					// Action 3 removes one item from bag target, slot index. Item 168 also resets
					// itemEffect; an emptied slot is cleared.
					Engine.core.game.options.bags[Engine.core.game.pending.target].counts[Engine.core.game.pending.index]--;
					if (Engine.core.game.options.bags[Engine.core.game.pending.target].items[Engine.core.game.pending.index] == 168)
						Engine.core.game.options.itemEffect = 0;
					if (Engine.core.game.options.bags[Engine.core.game.pending.target].counts[Engine.core.game.pending.index] == 0) {
						WorldLogic.clearMobSlot(Engine.core.game.pending.target, Engine.core.game.pending.index);
						if (Engine.core.game.pending.extra == 1) {
							// With extra == 1 the entry at the cursor is removed from the battle
							// actor's slot list by shifting the later entries left.
							for (int i1 = Engine.core.cursor.slotIndex; i1 < Engine.core.battleActor.count - 1; i1++) {
								Engine.core.battleActor.slots[i1].bag = Engine.core.battleActor.slots[i1 + 1].bag;
								Engine.core.battleActor.slots[i1].index = Engine.core.battleActor.slots[i1 + 1].index;
								Engine.core.battleActor.slots[i1].itemId = Engine.core.battleActor.slots[i1 + 1].itemId;
								Engine.core.battleActor.slots[i1].flag = Engine.core.battleActor.slots[i1 + 1].flag;
							}

							Engine.core.battleActor.count--;
						}
					}
					// frameTimer 7 is the redraw delay used after every cursor change in these
					// menus.
					Engine.core.cursor.frameTimer = 7;
					Engine.core.cursor.state = 1;
					return;
				}
				if (Engine.core.game.pending.action == 21) {
					// Deletes the save named "hero" plus the slot number plus ".sav", then zeroes
					// exp, hp and mp for that hero.
					String s = (new StringBuffer()).append("hero").append(Engine.core.game.pending.target).append(".sav").toString();
					DialogBox.deleteFile(s);
					Engine.core.game.heroes[Engine.core.game.pending.target].exp = 0;
					Engine.core.game.heroes[Engine.core.game.pending.target].hp = 0;
					Engine.core.game.heroes[Engine.core.game.pending.target].mp = 0;
					Engine.core.showMessage(23, false, true);
					return;
				}
				if (Engine.core.game.pending.action == 25) {
					Engine.core.game.clearHero();
					Engine.core.game.refreshHero();
					Engine.core.game.options.targetX = Engine.core.game.pending.target;
					Engine.core.game.options.targetY = Engine.core.game.pending.index;
					return;
				}
				if (Engine.core.game.pending.action == 28) {
					Engine.core.game.screen = 11;
					Engine.core.pushScreen(32);
					Engine.core.pushScreen(25);
					Engine.core.game.enterField();
					return;
				}
				if (Engine.core.game.pending.action == 33) {
					Engine.core.game.options.targetX = Engine.core.game.pending.index;
					Engine.core.game.options.targetY = Engine.core.game.pending.extra;
					Engine.core.game.options.posX = Engine.core.game.options.targetX;
					Engine.core.game.options.posY = Engine.core.game.options.targetY;
					Engine.core.battleActor.targetSlot = (short) Engine.core.game.pending.target;
					// The target and index are zeroed before the decrement, so the decrement below
					// applies to bag 0, slot 0.
					Engine.core.game.pending.target = 0;
					Engine.core.game.pending.index = 0;
					Engine.core.game.options.bags[Engine.core.game.pending.target].counts[Engine.core.game.pending.index]--;
					if (Engine.core.game.options.bags[Engine.core.game.pending.target].counts[Engine.core.game.pending.index] == 0)
						WorldLogic.clearMobSlot(Engine.core.game.pending.target, Engine.core.game.pending.index);
					Engine.core.game.options.state = 3;
					Engine.core.game.options.moveTimer = 0;
					// Moves the player to the stored coordinates and enters screen 31 with counter
					// mode 16 from intro step 0.
					Engine.core.counter.mode = 16;
					Engine.core.game.screen = 31;
					Engine.core.counter.introStep = 0;
					return;
				}
				if (Engine.core.game.pending.action == 36) {
					WorldLogic.sortSlots(Engine.core.game.pending.target);
					Engine.core.showMessage(37, false, false);
					return;
				}
				if (Engine.core.game.pending.action == 66) {
					Engine.core.game.pushState(Engine.core.game.screen);
					Engine.core.game.menu.active = 1;
					return;
				}
				if (Engine.core.game.pending.action == 69) {
					Engine.core.game.pushState(Engine.core.game.screen);
					Engine.core.game.menu.active = 1;
					Engine.setImage(8, Engine.core.frameImage);
					Engine.setImage(10, Engine.core.cursorSprite);
				}
				break;
			}
			// This path runs when no prompt is active or flag is 1.
			Engine.core.game.screen = Engine.core.game.nextScreen(true);
			if (Engine.core.game.pending.showIcon)
				Engine.clearImage(Engine.core.cursorSprite);
			if (Engine.core.game.pending.action == 5) {
				BattleLogic battlelogic = Engine.core;
				short word1 = (short) Engine.core.game.pending.target;
				Engine.core.setDoorState(0, 3);
				Engine.core.refreshDoors();
				return;
			}
			if (Engine.core.game.pending.action == 6) {
				BattleLogic battlelogic1 = Engine.core;
				short word2 = (short) Engine.core.game.pending.target;
				Engine.core.setDoorState(0, 5);
				Engine.core.refreshDoors();
				return;
			}
			if (Engine.core.game.pending.action == 15) {
				Engine.core.cursor.getClass();
				return;
			}
			if (Engine.core.game.pending.action == 26) {
				Engine.core.counter.waitCount = 0;
				Engine.core.game.screen = 25;
				Engine.core.game.options.hp = Engine.core.game.options.maxHp;
				Engine.core.game.options.mp = Engine.core.game.options.maxMp;
				Engine.core.game.options.state = 3;
				Engine.core.battleActor.timer = 45;
				return;
			}
			// Actions 51 and 71 clear the menu press and advance the screen a second time; action
			// 69 on screen 25 enters the field instead.
			if (Engine.core.game.pending.action != 49) {
				if (Engine.core.game.pending.action != 51 && Engine.core.game.pending.action != 71) {
					if (Engine.core.game.pending.action == 69 && Engine.core.game.screen == 25) {
						Engine.core.pushScreen(Engine.core.game.screen);
						Engine.core.game.screen = 11;
						Engine.core.game.enterField();
						return;
					}
					break;
				}
				Engine.core.game.menu.pressed = 0;
				Engine.core.game.screen = Engine.core.game.nextScreen(true);
				return;
			}
			break;

		case -4:
		case -3:
		case 52: // '4'
		case 54: // '6'
			if (Engine.core.game.pending.active) {
				// The side keys flip the prompt between its two answers.
				Engine.core.game.pending.flag = (short) (Engine.core.game.pending.flag == 0 ? 1 : 0);
				return;
			}
			break;
		}
	}

	/**
	 * Uses quick slot i of the current tier. Example: tier 1 with i = 2 gives slot 6. Nothing
	 * happens in states 10, 28 or at 1 or below, or while either cooldown for the slot is
	 * positive.
	 */
	private static void useItem(int i)
	{
		int j = (Engine.core.game.options.tier << 2) + i;
		// skill mp costs per tree, skill group and rank; 998 = half max mp, 999 = full max mp
		short[][][] mpCosts = { { { 4, 16, 28, 40, 60 }, { 8, 15, 30, 45, 70 }, { 25, 40, 60, 70, 90 }, { 50, 70, 90, 110, 130 },
				{ 60, 90, 120, 150, 180 }, { 100, 140, 180, 220, 260 } },
				{ { 5, 15, 30, 45, 60 }, { 10, 30, 50, 70, 90 }, { 20, 50, 80, 110, 140 }, { 50, 100, 150, 200, 250 },
				{ 70, 110, 150, 190, 230 }, { 999, 999, 999, 999, 999 } } };
		short[][][] altMpCosts = { { { 10, 20, 30, 40, 50 }, { 40, 80, 140, 180, 250 }, { 998, 998, 998, 998, 998 },
				{ 160, 200, 250, 300, 400 }, { 998, 998, 998, 998, 998 }, { 400, 500, 600, 800, 1000 } },
				{ { 10, 30, 60, 120, 180 }, { 30, 50, 100, 200, 300 }, { 998, 998, 998, 998, 998 }, { 220, 300, 350, 400, 500 },
				{ 350, 400, 500, 600, 700 }, { 999, 999, 999, 999, 999 } } };
		if (Engine.core.game.options.state != 10 && Engine.core.game.options.state != 28 && Engine.core.game.options.state > 1) {
			if (Engine.core.battleState.cooldownA[j] <= 0 && Engine.core.battleState.cooldownB[j] <= 0) {
				// Kind 2 is a consumable item: open its menu, use one, and clear the slot when the
				// stack runs out. In that case it returns before setCooldown, so an emptied slot
				// gets no cooldown.
				if (Engine.core.game.options.quickSlots[j].kind == 2) {
					short word0 = Engine.core.game.options.quickSlots[j].bagIndex;
					short word1 = Engine.core.game.options.quickSlots[j].itemIndex;
					Engine.core.counter.itemDelay = 4;
					Engine.core.enterMenu(Engine.core.game.options.quickSlots[j].itemId);
					Engine.core.game.options.bags[word0].counts[word1]--;
					if (Engine.core.game.options.bags[word0].counts[word1] == 0) {
						WorldLogic.clearMobSlot(word0, word1);
						WorldLogic.removeSlotItem(2, (short) word0, (short) word1);
						return;
					}
					WorldLogic.setCooldown(j, 1);
					return;
				}
				// Kind 3 handles items 218, 220 and 222. Item 220 opens only while door 0 is in
				// openState 3. Every kind 3 path ends with cooldown 0.
				if (Engine.core.game.options.quickSlots[j].kind == 3) {
					if (Engine.core.game.options.quickSlots[j].itemId != 218) {
						if (Engine.core.game.options.quickSlots[j].itemId == 220 && Engine.core.doors[0].openState == 3) {
							Engine.core.enterMenu(Engine.core.game.options.quickSlots[j].itemId);
							WorldLogic.setCooldown(j, 0);
							return;
						}
						if (Engine.core.game.options.quickSlots[j].itemId == 222) {
							if (Engine.core.doors[0].openState != 3) {
								if (Engine.core.doors[0].openState == 3)
									Engine.core.enterMenu(Engine.core.game.options.quickSlots[j].itemId);
							} else {
								Engine.core.enterMenu(Engine.core.game.options.quickSlots[j].itemId);
							}
						}
					} else {
						Engine.core.enterMenu(Engine.core.game.options.quickSlots[j].itemId);
					}
					WorldLogic.setCooldown(j, 0);
					return;
				}
				// Skill kinds (below 2) stop here while the battle is busy or the slot holds
				// nothing.
				if (Engine.core.battleState.busy)
					return;
				if (Engine.core.game.options.quickSlots[j].amount == 0)
					return;
				short word2 = Engine.core.game.options.quickSlots[j].bagIndex;
				short word3 = Engine.core.game.options.quickSlots[j].itemIndex;
				if (Engine.core.game.options.quickSlots[j].kind < 2) {
					int l;
					// The cost row is picked by tree (bagIndex) and group (itemIndex / 3); the
					// column is rank - 1 plus skillBonus, capped at column 4. Example: rank 3 with
					// bonus 1 uses column 3; rank 5 with bonus 1 uses column 4.
					if (Engine.core.game.options.mode == 0) {
						if (Engine.core.game.options.skills[word2][word3].rank + Engine.core.input.skillBonus > 5)
							l = mpCosts[word2][word3 / 3][4];
						else
							l = mpCosts[word2][word3 / 3][Engine.core.game.options.skills[word2][word3].rank - 1 + Engine.core.input.skillBonus];
					} else if (Engine.core.game.options.skills[word2][word3].rank + Engine.core.input.skillBonus > 5)
						l = altMpCosts[word2][word3 / 3][4];
					else
						l = altMpCosts[word2][word3 / 3][Engine.core.game.options.skills[word2][word3].rank - 1 + Engine.core.input.skillBonus];
					// 998 and 999 are turned into maxMp / 2 and maxMp. Example: maxMp 301 costs
					// 150 for 998.
					if (l == 998)
						l = Engine.core.game.options.maxMp / 2;
					else if (l == 999)
						l = Engine.core.game.options.maxMp;
					// Too little mp cancels the cast before any state is changed.
					if (Engine.core.game.options.mp < l)
						return;
					if (Engine.core.input.healBonus > 0) {
						// healBonus is a percentage of the mp cost returned as hp, capped at
						// maxHp. Example: cost 60 with bonus 25 heals 15.
						Engine.core.game.options.hp += (l * Engine.core.input.healBonus) / 100;
						Engine.core.game.options.hp = Engine.min(Engine.core.game.options.hp, Engine.core.game.options.maxHp);
					}
					Engine.core.game.options.mp -= l;
					Engine.core.game.options.mp = Engine.max(Engine.core.game.options.mp, 0);
				}
				Engine.core.game.options.state = 10;
				Engine.core.game.options.moveTimer = 0;
				Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
				Engine.core.counter.castFlag = 0;
				Engine.core.counter.waitCount = 0;
				Engine.core.game.options.stepCount = 0;
				// Counts skill uses toward the required total only while door 0 is in openState 3,
				// and shows the count against the tier's name.
				if (Engine.core.doors[0].openState == 3 && Engine.core.game.options.skill.required > 0 && Engine.core.game.options.skills[word2][word3].useCount >= Engine.core.game.options.skill.required) {
					Engine.core.game.options.skill.used++;
					Engine.core.counter.messageTimer = 60;
					Engine.core.counter.messageText = "";
					Engine.core.counter.messageImage = null;
					Engine.core.counter.messageText = (new StringBuffer()).append("$7\u4F7F\u7528\u6280\u80FD ").append(Engine.core.game.options.skill.used).append("/").append(Engine.core.doors[Engine.core.game.options.skill.tier].name[0]).toString();
				}
				Engine.core.battleState.targetIndex = j;
				Engine.core.battleState.phase = 0;
				Engine.core.battleState.extraPhase = 0;
				Engine.core.battleState.power = 0;
				if (Engine.core.game.options.mode == 0) {
					// itemId / 3 + 1 picks the action 1 to 6. Example: itemIds 3 to 5 give action
					// 2. Only mode 0 starts a cast here.
					switch (Engine.core.game.options.quickSlots[j].itemId / 3 + 1) {
					case 1: // '\001'
						Engine.core.game.options.actionId = 1;
						Engine.setImage(103, Engine.core.bagSlot);
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.ambientLayer, 11, 4);
						for (int i1 = 0; i1 < 6; i1++) {
							Engine.offsets.offsetX[i1] = Engine.randomInt(0, 10);
							Engine.offsets.offsetY[i1] = Engine.randomInt(0, 10);
						}

						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 5);
						return;

					case 2: // '\002'
						Engine.core.game.options.actionId = 2;
						Engine.setImage(105, Engine.core.bufferB);
						Engine.core.counter.castFlag = 1;
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.bufferB, 13, 4);
						// Power adds 10 per rank of this skill (with the bonus) and 10 per rank of
						// the next skill; the range uses the previous skill's rank. Example: ranks
						// 2, 3, 1 with no bonus give power 30 and range (30 + 1) * 15 = 465.
						Engine.core.battleState.power = (Engine.core.game.options.skills[word2][word3].rank + Engine.core.input.skillBonus) * 10;
						Engine.core.battleState.power = Engine.core.battleState.power + Engine.core.game.options.skills[word2][word3 + 1].rank * 10;
						Engine.core.battleState.hitRange = (30 + Engine.core.game.options.skills[word2][word3 - 1].rank) * 15;
						Engine.core.refreshStats();
						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 40);
						return;

					case 3: // '\003'
						Engine.core.game.options.actionId = 3;
						Engine.core.counter.castFlag = 1;
						Engine.setImage(102, Engine.core.bufferA);
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.bufferA, 11, 4);
						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 15);
						return;

					case 4: // '\004'
						Engine.core.game.options.actionId = 4;
						Engine.core.counter.castFlag = 1;
						Engine.setImage(102, Engine.core.bufferA);
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.bufferA, 11, 4);
						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 25);
						return;

					case 5: // '\005'
						Engine.core.game.options.actionId = 5;
						Engine.core.counter.castFlag = 1;
						Engine.core.game.options.stepCount = 3;
						Engine.setImage(102, Engine.core.bufferA);
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.bufferA, 11, 4);
						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 40);
						return;

					case 6: // '\006'
						Engine.core.game.options.actionId = 6;
						Engine.core.counter.castFlag = 1;
						Engine.setImage(102, Engine.core.bufferA);
						Engine.core.game.options.animIndex = Engine.pickRandom(Engine.core.bufferA, 11, 4);
						// The phase length comes from the previous skill's rank; the extra phase
						// is set only when the next skill has a rank. Example: previous rank 2
						// gives (5 + 2) * 15 = 105.
						Engine.core.battleState.phase = (5 + Engine.core.game.options.skills[word2][word3 - 1].rank) * 15;
						if (Engine.core.game.options.skills[word2][word3 + 1].rank > 0)
							Engine.core.battleState.extraPhase = Engine.core.game.options.skills[word2][word3 + 1].rank + 1;
						WorldLogic.setCooldown(Engine.core.battleState.targetIndex, 55);
						break;
					}
				}
				return;
			}
			return;
		}
	}

	/**
	 * Starts an attack or turn toward facing word0 (0, 2, 4 or 6). It returns at once while
	 * game.busy is set, and every call that passes sets it; nothing here clears it.
	 */
	private static void startAction(short word0)
	{
		if (Engine.core.game.busy)
			return;
		Engine.core.game.busy = true;
		if (Engine.core.game.options.state == 3) {
			// A second press toward the current facing while the cooldown is running and nothing
			// is pending makes a combo. With one or fewer map entries on screen 25 it attacks
			// again; otherwise it enters state 6 and records the start position.
			if (Engine.core.game.cooldown > 0 && Engine.core.counter.pendingCount == 0 && Engine.core.game.options.facing == word0) {
				if (Engine.core.game.screen == 25 && Engine.core.findEntryCount(Engine.core.map.id) <= 1) {
					// The weapon id is 11 plus attackBonus, capped at 15. Example: bonus 6 still
					// gives 15.
					Engine.core.game.options.weaponId = (short) (11 + Engine.core.input.attackBonus);
					Engine.core.game.options.weaponId = (short) Engine.min(15, Engine.core.game.options.weaponId);
					Engine.core.game.options.state = 4;
					Engine.core.game.options.facing = word0;
					Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
					Engine.core.game.options.moveTimer = 0;
					Engine.core.counter.pendingCount = 0;
				} else {
					Engine.core.game.options.state = 6;
					Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
					Engine.core.game.options.moveTimer = 0;
					Engine.core.game.options.animStep = 1;
					Engine.core.game.options.weaponId = 11;
					Engine.core.counter.pendingCount = 4;
					Engine.core.counter.moveX = Engine.core.game.options.posX;
					Engine.core.counter.moveY = Engine.core.game.options.posY;
				}
			} else {
				Engine.core.game.options.weaponId = (short) (11 + Engine.core.input.attackBonus);
				Engine.core.game.options.weaponId = (short) Engine.min(15, Engine.core.game.options.weaponId);
				Engine.core.game.options.state = 4;
				Engine.core.game.options.facing = word0;
				Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
				Engine.core.game.options.moveTimer = 0;
			}
			Engine.core.counter.attackIcon = Engine.core.game.options.weaponId;
			// Each attack started from state 3 restarts this 5-tick window for the combo check
			// above.
			Engine.core.game.cooldown = 5;
		} else if (Engine.core.game.options.state == 9) {
			Engine.core.game.options.weaponId = (short) (11 + Engine.core.input.attackBonus);
			Engine.core.game.options.weaponId = (short) Engine.min(15, Engine.core.game.options.weaponId);
			Engine.core.counter.attackIcon = Engine.core.game.options.weaponId;
			Engine.core.game.options.state = 4;
			Engine.core.game.options.facing = word0;
			Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
			Engine.core.game.options.moveTimer = 0;
		} else
		if (Engine.core.game.options.state == 10 && Engine.core.game.options.actionId == 5 && Engine.core.counter.castFlag == 0) {
			Engine.core.game.options.facing = word0;
			Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
			Engine.core.battleActor.pendingMove = 1;
		} else
		if (Engine.core.game.options.state == 6 || Engine.core.game.options.state == 7) {
			// In states 6 and 7 a press toward the current facing ends the move and returns to
			// state 3; any other direction only turns.
			if (Engine.core.game.options.facing == word0) {
				Engine.core.game.options.weaponId = 11;
				Engine.core.counter.attackIcon = Engine.core.game.options.weaponId;
				Engine.core.game.options.state = 3;
			} else {
				Engine.core.game.options.facing = word0;
				Engine.core.game.options.angle = Engine.core.game.options.facing * 45;
			}
		}
	}

	/**
	 * Shop and sell menu. Cursor states: 0 bag tabs, 1 categories, 2 item list, 3 buy prompt, 4
	 * bag grid, 5 sell prompt. j is the last category index, 7 or 5 on page 1.
	 */
	static void navigateMenu(int i)
	{
		int j = 7;
		if (Engine.core.cursor.pageIndex == 1)
			j = 5;
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 0) {
				Engine.core.pushScreen(Engine.core.game.screen);
				Engine.core.game.screen = 25;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.state = 1;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 5) {
				Engine.core.cursor.state = 4;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.state = 4;
				Engine.core.cursor.itemIndex = 0;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 2;
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.scrollOffset = 0;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				if (Engine.core.battleActor.shopItems[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].available) {
					Engine.core.cursor.state = 3;
					Engine.core.cursor.subIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 3) {
				if (Engine.core.cursor.subIndex == 0) {
					Engine.core.cursor.state = 2;
					// Gold is checked before addItem and taken only when addItem succeeds, so full
					// bags cost nothing.
					if (Engine.core.game.options.gold < Engine.core.battleActor.shopItems[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].price)
						Engine.core.showMessage(8, false, true);
					else {
						boolean flag = WorldLogic.addItem((short) Engine.core.battleActor.shopItems[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].itemId, 1);
						if (flag) {
							Engine.core.game.options.gold -= Engine.core.battleActor.shopItems[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].price;
							if (Engine.core.cursor.pageIndex == 1)
								Engine.core.game.clearHero();
							Engine.core.showMessage(15, false, true);
						} else {
							Engine.core.showMessage(20, false, false);
						}
					}
				} else {
					Engine.core.cursor.state = 2;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				if (Engine.core.game.options.bags[Engine.core.cursor.groupIndex].counts[Engine.core.cursor.itemIndex] <= 0)
					return;
				short word0 = Engine.core.game.options.bags[Engine.core.cursor.groupIndex].items[Engine.core.cursor.itemIndex];
				// Usable items and categories 8 and 10 cannot be sold; an equipped item shows
				// message 17 instead of the prompt.
				if (Engine.core.items[word0].usable != 1 && Engine.core.items[word0].category != 10 && Engine.core.items[word0].category != 8) {
					if (Engine.core.game.options.bags[Engine.core.cursor.groupIndex].equipped[Engine.core.cursor.itemIndex])
						Engine.core.showMessage(17, false, true);
					else {
						Engine.core.cursor.state = 5;
						Engine.core.cursor.subIndex = 0;
					}
				} else {
					Engine.core.showMessage(18, false, true);
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 5) {
				if (Engine.core.cursor.subIndex == 0) {
					// Sells the whole stack: sellValue times count. Example: 4 at 25 each adds
					// 100.
					Engine.core.game.options.gold += Engine.core.items[Engine.core.game.options.bags[Engine.core.cursor.groupIndex].items[Engine.core.cursor.itemIndex]].sellValue * Engine.core.game.options.bags[Engine.core.cursor.groupIndex].counts[Engine.core.cursor.itemIndex];
					WorldLogic.clearMobSlot(Engine.core.cursor.groupIndex, Engine.core.cursor.itemIndex);
					Engine.core.cursor.frameTimer = 7;
					Engine.core.showMessage(16, false, false);
					Engine.core.cursor.state = 4;
					return;
				}
				Engine.core.cursor.state = 4;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 0) {
				if (++Engine.core.cursor.groupIndex >= Engine.core.game.options.bagCount) {
					Engine.core.cursor.groupIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.scrollOffset = 0;
				if (++Engine.core.cursor.itemIndex > j)
					Engine.core.cursor.itemIndex = 0;
				WorldLogic.collectCandidates(Engine.core.cursor.itemIndex, Engine.core.cursor.pageIndex);
				return;
			}
			if (Engine.core.cursor.state == 2) {
				// The list shows 8 rows; moving past row 7 scrolls only while items remain below.
				if (++Engine.core.cursor.slotIndex > 7) {
					if (Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset < Engine.core.battleActor.count)
						Engine.core.cursor.scrollOffset++;
					Engine.core.cursor.slotIndex = 7;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				// The bag grid is 8 wide and 24 slots deep; side moves wrap within a row. Example:
				// slot 15 moves right to slot 8.
				if (Engine.core.cursor.itemIndex % 8 + 1 > 7)
					Engine.core.cursor.itemIndex -= 7;
				else
					Engine.core.cursor.itemIndex++;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 5) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.groupIndex < 0) {
					Engine.core.cursor.groupIndex = Engine.core.game.options.bagCount - 1;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.scrollOffset = 0;
				if (--Engine.core.cursor.itemIndex < 0)
					Engine.core.cursor.itemIndex = j;
				WorldLogic.collectCandidates(Engine.core.cursor.itemIndex, Engine.core.cursor.pageIndex);
				return;
			}
			if (Engine.core.cursor.state == 2) {
				if (--Engine.core.cursor.slotIndex < 0) {
					if (Engine.core.cursor.scrollOffset > 0)
						Engine.core.cursor.scrollOffset--;
					Engine.core.cursor.slotIndex = 0;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				if (Engine.core.cursor.itemIndex % 8 - 1 < 0)
					Engine.core.cursor.itemIndex += 7;
				else
					Engine.core.cursor.itemIndex--;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 5) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.state = 1;
				Engine.core.cursor.itemIndex = 0;
				WorldLogic.collectCandidates(0, Engine.core.cursor.pageIndex);
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 2;
				Engine.core.cursor.slotIndex = 0;
				return;
			}
			// Vertical moves stay within the three rows of 8.
			if (Engine.core.cursor.state == 4 && Engine.core.cursor.itemIndex < 16) {
				Engine.core.cursor.itemIndex += 8;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.state = 1;
				return;
			}
			if (Engine.core.cursor.state == 4 && Engine.core.cursor.itemIndex > 7) {
				Engine.core.cursor.itemIndex -= 8;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			break;

		case 42: // '*'
			if (Engine.core.cursor.state != 2 && Engine.core.cursor.state != 4)
				break;
			Engine.core.cursor.selectFlag = (short) (Engine.core.cursor.selectFlag == 0 ? 1 : 0);
			break;
		}
	}

	/**
	 * Skill trainer list. Five rows are visible (groupIndex 0 to 4) over recipeCount recipes, with
	 * scrollOffset adding the rest.
	 */
	static void handleShop(int i)
	{
		int word1 = 0;
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 0) {
				Engine.core.pushScreen(Engine.core.game.screen);
				Engine.core.game.screen = 25;
				Engine.core.game.menuMode = 0;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 0;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				if (Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset >= Engine.core.battleActor.recipeCount)
					return;
				Engine.core.cursor.state = 1;
				Engine.core.cursor.itemIndex = 0;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.cursor.itemIndex == 0) {
					// skillId encodes tree and skill as tree * 18 + index. Example: 20 is tree 1,
					// skill 2. Level, current rank and gold are each checked before anything is
					// spent.
					short word0 = Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].skillId;
					if (Engine.core.game.options.level < Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].minLevel) {
						Engine.core.cursor.state = 0;
						Engine.core.showMessage(24, false, false);
						return;
					}
					if (Engine.core.game.options.skills[word0 / 18][word0 % 18].rank < Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].minSkill) {
						Engine.core.cursor.state = 0;
						Engine.core.showMessage(62, false, false);
						return;
					}
					if (Engine.core.game.options.gold < Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].costGold) {
						Engine.core.cursor.state = 0;
						Engine.core.showMessage(8, false, false);
						return;
					}
					int byte0;
					if ((byte0 = Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].skillId) >= 18) {
						byte0 -= 18;
						word1 = 1;
					}
					Engine.core.game.options.gold -= Engine.core.battleActor.recipes[Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset].costGold;
					Engine.core.game.options.skills[word1][byte0].rank++;
					WorldLogic.buildSpawnList();
					Engine.core.cursor.state = 0;
					Engine.core.showMessage(7, false, false);
					return;
				}
				Engine.core.cursor.state = 0;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.itemIndex = Engine.core.cursor.itemIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.itemIndex = Engine.core.cursor.itemIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.state == 0 && Engine.core.cursor.groupIndex + 1 != Engine.core.battleActor.recipeCount) {
				if (++Engine.core.cursor.groupIndex > 4) {
					Engine.core.cursor.groupIndex = 4;
					if (Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset < Engine.core.battleActor.recipeCount - 1)
						Engine.core.cursor.scrollOffset++;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.groupIndex < 0) {
					Engine.core.cursor.groupIndex = 0;
					if (Engine.core.cursor.scrollOffset > 0)
						Engine.core.cursor.scrollOffset--;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			break;

		case 42: // '*'
			if (Engine.core.cursor.groupIndex + Engine.core.cursor.scrollOffset >= Engine.core.battleActor.recipeCount)
				return;
			Engine.core.cursor.selectFlag = (short) (Engine.core.cursor.selectFlag == 0 ? 1 : 0);
			Engine.core.cursor.frameTimer = 7;
			break;
		}
	}

	/**
	 * Key handling during scripted events. Event kind 11 with flag 1 forwards keys, chosen by sub,
	 * to the normal handlers, so tutorials accept only the key being taught.
	 */
	final void handleBattleKey(int i)
	{
		switch (i)
		{
		case -7:
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1) {
				if (Engine.core.events[Engine.core.eventIndex].sub == 4 && Engine.core.counter.stage == 0) {
					Engine.core.counter.stage = 1;
					Engine.core.closeDialog();
					Engine.core.counter.dialogState = 1;
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.cursor.state == 1 && Engine.core.counter.stage == 1)
					Engine.core.counter.stage = 2;
			}
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.events[Engine.core.eventIndex].kind == 1) {
				// The first confirm completes the text (mode 2); later ones move two lines forward
				// until pos + 2 reaches max, then the event ends and play resumes.
				if (Engine.core.events[Engine.core.eventIndex].kind == 1 && Engine.core.mainTimer.mode < 2) {
					Engine.core.mainTimer.mode = 2;
					return;
				}
				if (Engine.core.mainTimer.pos + 2 < Engine.core.mainTimer.max) {
					Engine.core.mainTimer.pos += 2;
					Engine.core.mainTimer.mode = 0;
					Engine.core.mainTimer.timer = 0;
					return;
				}
				Engine.core.eventIndex++;
				Engine.core.paused = false;
				return;
			}
			if (Engine.core.events[Engine.core.eventIndex].kind == 11) {
				if (Engine.core.events[Engine.core.eventIndex].flag == 0) {
					Engine.core.eventIndex++;
					Engine.core.paused = false;
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].flag == 1) {
					if (Engine.core.events[Engine.core.eventIndex].toggled == 1)
						Engine.core.events[Engine.core.eventIndex].toggled = 0;
					if (Engine.core.events[Engine.core.eventIndex].sub != 1) {
						if (Engine.core.events[Engine.core.eventIndex].sub == 2) {
							handleKey(i);
							return;
						}
						if (Engine.core.events[Engine.core.eventIndex].sub == 6) {
							if (Engine.core.cursor.itemIndex == 0 && Engine.core.cursor.slotIndex == 1) {
								handleSelectionKey(i);
								Engine.core.counter.stage = 1;
								return;
							}
							break;
						}
						if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.counter.stage == 0 && Engine.core.cursor.columnIndex == 0) {
							handleSelectionKey(i);
							return;
						}
					}
				}
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1) {
				if (Engine.core.events[Engine.core.eventIndex].sub == 1) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 2) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 3) {
					startAction((short) 0);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 5) {
					handleMenuKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 6) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.counter.stage == 0) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 8) {
					handleKey(i);
					return;
				}
			}
			break;

		case 52: // '4'
		case -3:
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1) {
				if (Engine.core.events[Engine.core.eventIndex].sub == 1) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 2) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 3) {
					startAction((short) 4);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 6) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.counter.stage == 0) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 8) {
					handleKey(i);
					return;
				}
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1) {
				if (Engine.core.events[Engine.core.eventIndex].sub == 1) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 2) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 3) {
					startAction((short) 6);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 6) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.counter.stage == 0) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 8) {
					handleKey(i);
					return;
				}
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1) {
				if (Engine.core.events[Engine.core.eventIndex].sub == 1) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 2) {
					handleKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 3) {
					startAction((short) 2);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 6) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 7 && Engine.core.counter.stage == 0) {
					handleSelectionKey(i);
					return;
				}
				if (Engine.core.events[Engine.core.eventIndex].sub == 8) {
					handleKey(i);
					return;
				}
			}
			break;

		case 35: // '#'
			// '#' leaves the event. It is refused while the current event is already kind 14 or
			// fleeing is not allowed.
			if (Engine.core.events[Engine.core.eventIndex].kind == 14)
				return;
			if (!Engine.core.canFlee)
				return;
			// Events compact once the id reaches 394, before a new event index is taken.
			if (Engine.core.events[Engine.core.eventIndex].id >= 394)
				Engine.core.compactEvents();
			Engine.core.game.options.state = 3;
			// Saves the current event so the script can return to it, takes the script's next free
			// index and advances it, then marks the new event as kind 14.
			Engine.core.counter.returnPointer = Engine.core.eventIndex;
			Engine.core.eventIndex = Engine.core.scripts[Engine.core.scriptIndex].next;
			Engine.core.scripts[Engine.core.scriptIndex].next++;
			Engine.core.counter.stage = 12;
			Engine.core.paused = true;
			Engine.core.events[Engine.core.eventIndex].kind = 14;
			return;

		case 49: // '1'
			if (Engine.core.events[Engine.core.eventIndex].kind == 11 && Engine.core.events[Engine.core.eventIndex].flag == 1 && Engine.core.events[Engine.core.eventIndex].sub == 8) {
				useItem(0);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Main menu. Nothing happens while actionMode is -2. groupIndex picks one of six entries, 0 to
	 * 5, wrapping at both ends.
	 */
	final void handleMenuKey(int i)
	{
		if (Engine.core.cursor.actionMode == -2)
			return;
		switch (i) {
		case -7:
			Engine.core.pushScreen(Engine.core.game.screen);
			Engine.core.game.screen = 25;
			Engine.core.game.menuMode = 0;
			break;

		case 53: // '5'
		case -5:
			// Confirm opens the screen numbered by groupIndex and resets every cursor field first,
			// so no index carries over from the previous screen.
			if (Engine.core.game.screen != 28) {
				Engine.core.game.screen = Engine.core.cursor.groupIndex;
				Engine.core.cursor.itemIndex = 0;
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.subIndex = 0;
				Engine.core.cursor.columnIndex = 0;
				Engine.core.cursor.pageIndex = 0;
				Engine.core.cursor.actionMode = 0;
				Engine.core.cursor.state = 0;
				Engine.core.cursor.selectFlag = 0;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.sourceBag = 0;
				Engine.core.cursor.cooldown = 0;
				if (Engine.core.game.screen == 0) {
					Engine.fillArray(Engine.core.battleActor.itemCounts, 0, 5);
					Engine.core.refreshPreview(0, 1);
					return;
				}
				if (Engine.core.game.screen == 1) {
					// Starts on the first equipment slot that holds something, or slot 0 when all
					// six are empty.
					Engine.core.cursor.itemIndex = -1;
					for (int j = 0; j < 6; j++)
						if (Engine.core.game.options.equipSlots[j].flag != 0 && Engine.core.cursor.itemIndex == -1)
							Engine.core.cursor.itemIndex = j;

					if (Engine.core.cursor.itemIndex == -1)
						Engine.core.cursor.itemIndex = 0;
					WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
					WorldLogic.loadIcons(1);
					Engine.core.game.options.state = 4;
					if (Engine.core.game.options.mode == 0) {
						Engine.core.cursor.pageIndex = Engine.pickRandom(Engine.core.ambientLayer, Engine.core.game.options.state, 4);
						return;
					}
					break;
				}
				if (Engine.core.game.screen == 2) {
					WorldLogic.loadIcons(2);
					WorldLogic.sortSlots(0);
					return;
				}
				if (Engine.core.game.screen == 3) {
					Engine.core.cursor.state = 1;
					WorldLogic.loadIcons(3);
					return;
				}
				Engine.core.game.getClass();
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (++Engine.core.cursor.groupIndex > 5) {
				Engine.core.cursor.groupIndex = 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (--Engine.core.cursor.groupIndex < 0) {
				Engine.core.cursor.groupIndex = 5;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			// '8' and -2 act as confirm.
			handleMenuKey(-5);
			return;
		}
	}

	/**
	 * Stat point screen. itemCounts[0] to [3] count the points added to each stat during this
	 * visit and [4] their total, so cancel can undo them exactly.
	 */
	static void handleCraftKey(int i)
	{
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 0) {
				int k;
				for (k = 0; k < 4; k++)
					if (Engine.core.battleActor.itemCounts[k] > 0) {
						Engine.core.cursor.state = 1;
						Engine.core.cursor.slotIndex = 0;
						break;
					}
				if (k == 4) {
					Engine.core.cursor.actionMode = -1;
					Engine.core.game.screen = 32;
				}
			}
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				// With no free points left, confirm moves to the keep/undo prompt only when
				// something was spent; otherwise it does nothing.
				if (Engine.core.game.options.freePoints == 0) {
					for (int k = 0; k < 4; k++)
						if (Engine.core.battleActor.itemCounts[k] > 0) {
							Engine.core.cursor.state = 1;
							Engine.core.cursor.slotIndex = 0;
							return;
						}
					return;
				}
				if (Engine.core.cursor.itemIndex == 0)
					Engine.core.game.options.statA++;
				else
				if (Engine.core.cursor.itemIndex == 1)
					Engine.core.game.options.statB++;
				else
				if (Engine.core.cursor.itemIndex == 2)
					Engine.core.game.options.statC++;
				else
					Engine.core.game.options.statD++;
				Engine.core.refreshStats();
				Engine.core.refreshPreview(0, (short) (Engine.core.cursor.itemIndex + 1));
				Engine.core.battleActor.itemCounts[Engine.core.cursor.itemIndex]++;
				Engine.core.battleActor.itemCounts[4]++;
				Engine.core.game.options.freePoints--;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				// Keeping the points refreshes stats and stores the new maximum hp and mp. Undoing
				// subtracts each count and returns the total to freePoints.
				if (Engine.core.cursor.slotIndex == 0) {
					Engine.core.game.screen = 32;
					Engine.core.cursor.actionMode = -1;
					Engine.core.refreshStats();
					Engine.core.game.options.savedHp = Engine.core.game.options.maxHp;
					Engine.core.game.options.savedMp = Engine.core.game.options.maxMp;
					return;
				}
				Engine.core.game.options.statA -= Engine.core.battleActor.itemCounts[0];
				Engine.core.game.options.statB -= Engine.core.battleActor.itemCounts[1];
				Engine.core.game.options.statC -= Engine.core.battleActor.itemCounts[2];
				Engine.core.game.options.statD -= Engine.core.battleActor.itemCounts[3];
				Engine.core.game.options.freePoints += Engine.core.battleActor.itemCounts[4];
				Engine.core.refreshStats();
				Engine.core.cursor.actionMode = -1;
				Engine.core.game.screen = 32;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.state = 0;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 0) {
				if (++Engine.core.cursor.itemIndex > 3)
					Engine.core.cursor.itemIndex = 0;
				Engine.core.refreshPreview(0, (short) (Engine.core.cursor.itemIndex + 1));
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.slotIndex = Engine.core.cursor.slotIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.itemIndex < 0)
					Engine.core.cursor.itemIndex = 3;
				Engine.core.refreshPreview(0, (short) (Engine.core.cursor.itemIndex + 1));
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.slotIndex = Engine.core.cursor.slotIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			// The four stats form a 2 by 2 grid; vertical keys flip between index and index ± 2.
			if (Engine.core.cursor.state == 0) {
				if (Engine.core.cursor.itemIndex < 2)
					Engine.core.cursor.itemIndex += 2;
				else
					Engine.core.cursor.itemIndex -= 2;
				Engine.core.refreshPreview(0, (short) (Engine.core.cursor.itemIndex + 1));
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 0) {
				if (Engine.core.cursor.itemIndex > 1)
					Engine.core.cursor.itemIndex -= 2;
				else
					Engine.core.cursor.itemIndex += 2;
				Engine.core.refreshPreview(0, (short) (Engine.core.cursor.itemIndex + 1));
				return;
			}
			break;

		case 49: // '1'
			return;

		default:
			break;
		}
	}

	/**
	 * Equipment screen with six slots laid out 2 wide. cursor.cooldown above 0 drops keys, and -1
	 * marks a freshly opened list.
	 */
	static void handleSkillKey(int i) {
		if (Engine.core.cursor.cooldown > 0)
			return;
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.itemIndex = 0;
				Engine.core.game.screen = 32;
				Engine.core.cursor.actionMode = -1;
			} else if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.state = 0;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.scrollOffset = 0;
			} else if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.state = 1;
			}
			Engine.core.cursor.scrollOffset = 0;
			return;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0 && Engine.core.battleActor.count > 0) {
				WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				if (Engine.core.battleActor.count > 0) {
					Engine.core.cursor.slotIndex = 0;
					Engine.core.cursor.state = 1;
					Engine.core.cursor.frameTimer = 7;
					Engine.core.cursor.cooldown = -1;
					Engine.core.refreshPreview((short) Engine.core.cursor.itemIndex, 0);
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 1 && Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset < Engine.core.battleActor.count) {
				Engine.core.cursor.state = 2;
				Engine.core.cursor.subIndex = 0;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				if (Engine.core.cursor.subIndex == 0) {
					// Confirming an item that is already equipped unequips it and clears its slot;
					// otherwise the slot's previous item is unmarked before the new one is
					// equipped.
					if (Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].flag != 0) {
						short word3 = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].index;
						short word4 = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].bag;
						Engine.core.game.options.bags[word4].equipped[word3] = false;
						Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].itemId = 0;
						Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].index = 0;
						Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].bag = 0;
						Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag = 0;
						Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].flag = 0;
						Engine.core.refreshStats();
						Engine.core.cursor.cooldown = 12;
						Engine.core.cursor.state = 1;
						return;
					}
					if (Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag != 0) {
						short word5 = Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].index;
						short word6 = Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].bag;
						Engine.core.game.options.bags[word6].equipped[word5] = false;
					}
					short word7 = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].index;
					short word8 = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].bag;
					Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].itemId = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].itemId;
					Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].index = word7;
					Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].bag = word8;
					Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag = 1;
					Engine.core.game.options.bags[word8].equipped[word7] = true;
					// Only one list entry keeps flag 1 after equipping.
					for (int i1 = 0; i1 < Engine.core.battleActor.count; i1++)
						if (Engine.core.battleActor.slots[i1].flag == 1)
							Engine.core.battleActor.slots[i1].flag = 0;

					Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].flag = 1;
					Engine.core.refreshStats();
					Engine.core.cursor.cooldown = 12;
					Engine.core.cursor.state = 1;
					return;
				}
				// The second option discards the item after a prompt; equipped items are refused
				// with message 14.
				if (Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].flag != 0) {
					Engine.core.showMessage(14, false, true);
					return;
				}
				Engine.core.game.pending.target = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].bag;
				Engine.core.game.pending.index = Engine.core.battleActor.slots[Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset].index;
				Engine.core.game.pending.extra = 1;
				Engine.core.showMessage(3, true, true);
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 0) {
				if (++Engine.core.cursor.itemIndex > 5)
					Engine.core.cursor.itemIndex = 0;
				if (Engine.core.cursor.selectFlag != 0 && Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag != 0)
					Engine.core.cursor.frameTimer = 7;
				WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Engine.core.cursor.state == 1) {
				if (++Engine.core.cursor.slotIndex > 6) {
					Engine.core.cursor.slotIndex = 6;
					if (Engine.core.cursor.slotIndex + Engine.core.cursor.scrollOffset < Engine.core.battleActor.count - 1)
						Engine.core.cursor.scrollOffset++;
				}
				Engine.core.cursor.frameTimer = 7;
				Engine.core.refreshPreview((short) Engine.core.cursor.itemIndex, 0);
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.itemIndex < 0)
					Engine.core.cursor.itemIndex = 5;
				if (Engine.core.cursor.selectFlag != 0 && Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag != 0)
					Engine.core.cursor.frameTimer = 7;
				WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Engine.core.cursor.state == 1) {
				if (--Engine.core.cursor.slotIndex < 0) {
					Engine.core.cursor.slotIndex = 0;
					if (Engine.core.cursor.scrollOffset > 0)
						Engine.core.cursor.scrollOffset--;
				}
				Engine.core.refreshPreview((short) Engine.core.cursor.itemIndex, 0);
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.state == 0) {
				// Vertical moves step by 2 and wrap: 4 goes to 0 and 5 to 1, and the reverse for
				// the other key.
				if (Engine.core.cursor.itemIndex < 4)
					Engine.core.cursor.itemIndex += 2;
				else
				if (Engine.core.cursor.itemIndex == 4)
					Engine.core.cursor.itemIndex = 0;
				else
				if (Engine.core.cursor.itemIndex == 5)
					Engine.core.cursor.itemIndex = 1;
				if (Engine.core.cursor.selectFlag != 0 && Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag != 0)
					Engine.core.cursor.frameTimer = 7;
				WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 0) {
				if (Engine.core.cursor.itemIndex >= 2)
					Engine.core.cursor.itemIndex -= 2;
				else
				if (Engine.core.cursor.itemIndex == 0)
					Engine.core.cursor.itemIndex = 4;
				else
				if (Engine.core.cursor.itemIndex == 1)
					Engine.core.cursor.itemIndex = 5;
				if (Engine.core.cursor.selectFlag != 0 && Engine.core.game.options.equipSlots[Engine.core.cursor.itemIndex].flag != 0)
					Engine.core.cursor.frameTimer = 7;
				WorldLogic.collectTargets(Engine.core.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 42: // '*'
			if (Engine.core.cursor.state != 0 && Engine.core.cursor.state != 1)
				break;
			Engine.core.cursor.selectFlag = (short) (Engine.core.cursor.selectFlag == 0 ? 1 : 0);
			Engine.core.cursor.frameTimer = 7;
			break;
		}
	}

	/**
	 * Bag screen. Cursor states: 0 bag tab, 1 slot grid, 2 sell list, 3 item options, 4, 6, 9, 10
	 * and 11 target picking, 7 quick-slot choice. byte0 is the highest option index for the chosen
	 * item: 1 for categories below 9 and category 9 ids below 185, 2 for category 9 ids 185 and
	 * up, 0 otherwise.
	 */
	static void handleInteractKey(int i) {
		short word0 = 0;
		int byte0 = 0;
		if (Engine.core.cursor.state == 3) {
			if (Engine.core.cursor.actionMode == 0) {
				word0 = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.slotIndex];
				if (Engine.core.items[word0].category < 9)
					byte0 = 1;
				else
				if (Engine.core.items[word0].category == 9) {
					if (Engine.core.items[word0].id >= 185)
						byte0 = 2;
					else
						byte0 = 1;
				} else
					byte0 = 0;
			} else {
				word0 = Engine.core.game.options.sellIds[Engine.core.cursor.columnIndex];
			}
		}
		if (Engine.core.cursor.cooldown > 0)
			return;
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.itemIndex = 0;
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.subIndex = 0;
				Engine.core.cursor.columnIndex = 0;
				Engine.core.cursor.actionMode = -1;
				Engine.core.game.screen = 32;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.state = 1;
				Engine.core.cursor.actionMode = 0;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				if (Engine.core.cursor.actionMode == 0)
					Engine.core.cursor.state = 1;
				else
					Engine.core.cursor.state = 2;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.actionMode = 0;
				Engine.core.cursor.pendingType = 0;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				Engine.core.cursor.state = 1;
				return;
			}
			if (Engine.core.cursor.state == 6) {
				Engine.core.cursor.state = 4;
				return;
			}
			if (Engine.core.cursor.state != 7 && Engine.core.cursor.state != 9 && Engine.core.cursor.state != 10 && Engine.core.cursor.state != 11)
				break;
			Engine.core.cursor.state = 3;
			return;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.state = 1;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.cooldown = -1;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.slotIndex] > 0) {
					Engine.core.cursor.subIndex = 0;
					Engine.core.cursor.state = 3;
					Engine.core.cursor.actionMode = 0;
					Engine.core.cursor.cooldown = -1;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				short word2 = Engine.core.game.options.sellIds[Engine.core.cursor.columnIndex];
				// From the sell list only items 218, 220 and 222 open options.
				if (word2 != 218 && word2 != 220 && word2 != 222)
					break;
				Engine.core.cursor.state = 3;
				Engine.core.cursor.subIndex = 0;
				Engine.core.cursor.actionMode = 1;
				Engine.core.cursor.cooldown = -1;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				if (byte0 > 0) {
					if (Engine.core.cursor.subIndex == 0) {
						short word2;
						if (Engine.core.cursor.actionMode == 0) {
							word2 = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.slotIndex];
						} else {
							word2 = Engine.core.game.options.sellIds[Engine.core.cursor.columnIndex];
						}
						if (Engine.core.cursor.actionMode == 0) {
							short word1 = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.slotIndex];
							// Categories below 6 toggle equipment. The class check uses kind 2 in
							// mode 0 and kind 1 otherwise, then the level check; any equipped item
							// of the same category in any bag is unequipped first, so one item per
							// category stays equipped.
							if (Engine.core.items[word1].category < 6) {
								if (!Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex]) {
									if (Engine.core.game.options.mode == 0) {
										if (Engine.core.items[word1].kind == 2) {
											Engine.core.showMessage(29, false, true);
											return;
										}
									} else if (Engine.core.items[word1].kind == 1) {
										Engine.core.showMessage(29, false, true);
										return;
									}
									if (Engine.core.game.options.level < Engine.core.items[word1].minLevel) {
										Engine.core.showMessage(30, false, true);
										return;
									}
									for (int k = 0; k < Engine.core.game.options.bagCount; k++) {
										for (int l = 0; l < 24; l++)
											if (Engine.core.game.options.bags[k].equipped[l] && Engine.core.items[word1].category == Engine.core.items[Engine.core.game.options.bags[k].items[l]].category)
												Engine.core.game.options.bags[k].equipped[l] = false;

									}

									Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex] = true;
									int i1;
									// The equipment slot is the position of the item's category in
									// equipCategories.
									for (i1 = 0; i1 < 6 && Engine.core.equipCategories[i1] != Engine.core.items[word1].category; i1++);
									Engine.core.game.options.equipSlots[i1].itemId = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.slotIndex];
									Engine.core.game.options.equipSlots[i1].bag = (short) Engine.core.cursor.itemIndex;
									Engine.core.game.options.equipSlots[i1].index = (short) Engine.core.cursor.slotIndex;
									Engine.core.game.options.equipSlots[i1].flag = 1;
									if (Engine.core.game.options.mode == 0) {
										Engine.clearImage(Engine.core.ambientLayer);
										Engine.setImage(110, Engine.core.ambientLayer);
									}
									Engine.core.refreshStats();
									Engine.core.cursor.cooldown = 12;
									return;
								}
								Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex] = false;
								int j1;
								for (j1 = 0; j1 < 6 && Engine.core.equipCategories[j1] != Engine.core.items[word1].category; j1++);
								Engine.core.game.options.equipSlots[j1].itemId = 0;
								Engine.core.game.options.equipSlots[j1].bag = 0;
								Engine.core.game.options.equipSlots[j1].index = 0;
								Engine.core.game.options.equipSlots[j1].flag = 0;
								Engine.core.refreshStats();
								Engine.core.cursor.cooldown = 12;
								return;
							}
							if (Engine.core.items[word1].category != 6 && Engine.core.items[word1].category != 7) {
								if (Engine.core.items[word1].category == 9 && Engine.core.items[word1].id >= 185) {
									if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex]) {
										WorldLogic.removeSlotItem(2, (short) Engine.core.cursor.itemIndex, (short) Engine.core.cursor.slotIndex);
										Engine.core.cursor.cooldown = 12;
										return;
									}
									Engine.core.cursor.state = 7;
									Engine.core.cursor.pageIndex = 0;
									Engine.core.cursor.cooldown = -1;
									return;
								}
								if (Engine.core.items[word1].category != 8 && (Engine.core.items[word1].category != 9 || Engine.core.items[word1].id >= 185))
									break;
								if (Engine.core.items[word1].id == 183) {
									Engine.core.showMessage(34, false, true);
									return;
								}
								if (Engine.core.items[word1].id == 157) {
									Engine.core.showMessage(43, false, true);
									return;
								}
								if (Engine.core.items[word1].id == 184) {
									// Item 184 is refused once the player has 7 bags.
									if (Engine.core.game.options.bagCount >= 7) {
										Engine.core.showMessage(41, false, true);
										return;
									}
									Engine.core.enterMenu(Engine.core.items[word1].id);
									Engine.core.cursor.cooldown = 12;
									Engine.core.cursor.pendingType = 1;
									return;
								}
								if (Engine.core.items[word1].id == 169) {
									Engine.core.showMessage(45, false, true);
									return;
								}
								// Items 164, 165 and 167 enter target picking in states 9, 10 and
								// 11, remembering the source item's bag and slot so one can be
								// consumed on success.
								if (Engine.core.items[word1].id == 164) {
									Engine.core.cursor.state = 9;
									Engine.core.cursor.columnIndex = Engine.core.cursor.slotIndex;
									Engine.core.cursor.sourceBag = Engine.core.cursor.itemIndex;
									Engine.core.cursor.selectFlag = 1;
									Engine.core.cursor.pendingType = 2;
									return;
								}
								if (Engine.core.items[word1].id == 165) {
									Engine.core.cursor.state = 10;
									Engine.core.cursor.columnIndex = Engine.core.cursor.slotIndex;
									Engine.core.cursor.sourceBag = Engine.core.cursor.itemIndex;
									Engine.core.cursor.selectFlag = 1;
									Engine.core.cursor.pendingType = 3;
									return;
								}
								if (Engine.core.items[word1].id == 167) {
									Engine.core.cursor.state = 11;
									Engine.core.cursor.columnIndex = Engine.core.cursor.slotIndex;
									Engine.core.cursor.sourceBag = Engine.core.cursor.itemIndex;
									Engine.core.cursor.selectFlag = 1;
									Engine.core.cursor.pendingType = 4;
									return;
								}
								if (Engine.core.items[word1].id == 182) {
									Engine.core.game.screen = 22;
									Engine.core.pushScreen(32);
									Engine.core.game.menuMode = 0;
									Engine.core.enterMenu(1);
									return;
								}
								if (Engine.core.items[word1].id == 170) {
									Engine.core.game.screen = 23;
									Engine.core.pushScreen(32);
									Engine.core.game.menuMode = 0;
									Engine.core.enterShop(0);
									return;
								}
								// normalizeSlot returning 2 means the item could not be used,
								// which shows message 50.
								short result = Engine.core.normalizeSlot(Engine.core.items[word1].id);
								if (result == 2) {
									Engine.core.showMessage(50, false, true);
									return;
								}
								Engine.core.cursor.cooldown = 12;
								Engine.core.cursor.pendingType = 1;
								return;
							}
							if (Engine.core.game.options.level < Engine.core.items[word1].minLevel) {
								Engine.core.showMessage(30, false, true);
								return;
							}
							Engine.core.cursor.state = 4;
							Engine.core.cursor.columnIndex = Engine.core.cursor.slotIndex;
							Engine.core.cursor.sourceBag = Engine.core.cursor.itemIndex;
							Engine.core.cursor.selectFlag = 1;
							return;
						}
						if (Engine.core.cursor.actionMode != 1 && Engine.core.items[word2].category != 10)
							break;
						Engine.core.cursor.state = 7;
						Engine.core.cursor.pageIndex = 0;
						Engine.core.cursor.cooldown = -1;
						return;
					}
					if (Engine.core.cursor.subIndex == 1) {
						if (Engine.core.items[word0].category <= 7) {
							if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex]) {
								Engine.core.showMessage(14, false, true);
								return;
							}
							Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
							Engine.core.game.pending.index = Engine.core.cursor.slotIndex;
							Engine.core.game.pending.extra = 0;
							Engine.core.showMessage(3, true, true);
							return;
						}
						if (Engine.core.items[word0].category == 8) {
							Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
							Engine.core.game.pending.index = Engine.core.cursor.slotIndex;
							Engine.core.game.pending.extra = 0;
							Engine.core.showMessage(3, true, true);
							return;
						}
						if (Engine.core.items[word0].category == 9) {
							if (Engine.core.items[word0].id < 185) {
								Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
								Engine.core.game.pending.index = Engine.core.cursor.slotIndex;
								Engine.core.game.pending.extra = 0;
								Engine.core.showMessage(3, true, true);
								return;
							}
							if (Engine.core.cursor.cooldown <= 0) {
								Engine.core.enterMenu(word0);
								Engine.core.cursor.pendingType = 1;
								Engine.core.cursor.cooldown = 12;
								return;
							}
						}
						break;
					}
					Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
					Engine.core.game.pending.index = Engine.core.cursor.slotIndex;
					Engine.core.game.pending.extra = 0;
					Engine.core.showMessage(3, true, true);
					return;
				}
				if (Engine.core.cursor.actionMode == 0) {
					if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.slotIndex]) {
						Engine.core.showMessage(14, false, true);
						return;
					}
					Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
					Engine.core.game.pending.index = Engine.core.cursor.slotIndex;
					Engine.core.game.pending.extra = 0;
					Engine.core.showMessage(3, true, true);
					return;
				}
				Engine.core.cursor.state = 7;
				Engine.core.cursor.pageIndex = 0;
				Engine.core.cursor.cooldown = -1;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.columnIndex] == 0)
					return;
				short word2 = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.columnIndex];
				if (Engine.core.items[word2].category > 5)
					return;
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].equipped[Engine.core.cursor.columnIndex]) {
					Engine.core.showMessage(1, false, true);
					return;
				}
				// Socketing needs free sockets (slotCount non-zero and filledCount below it);
				// otherwise message 2 is shown.
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex] != 0
						&& Engine.core.game.options.bags[Engine.core.cursor.itemIndex].filledCount[Engine.core.cursor.columnIndex] < Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex]) {
					Engine.core.cursor.state = 6;
					Engine.core.cursor.pageIndex = 0;
					Engine.core.cursor.cooldown = -1;
					Engine.core.cursor.frameTimer = 0;
					Engine.core.cursor.selectFlag = 1;
					return;
				}
				Engine.core.showMessage(2, false, true);
				return;
			}
			if (Engine.core.cursor.state == 6) {
				// A gem goes only into an empty socket, and only on the first press (cooldown -1).
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gems[Engine.core.cursor.columnIndex][Engine.core.cursor.pageIndex] == 0 && Engine.core.cursor.cooldown == -1) {
					WorldLogic.socketGem(Engine.core.cursor.itemIndex, Engine.core.cursor.columnIndex, Engine.core.cursor.pageIndex, Engine.core.game.options.bags[Engine.core.cursor.sourceBag].items[Engine.core.cursor.slotIndex]);
					WorldLogic.refreshSockets();
					Engine.core.cursor.cooldown = 12;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 5) {
				if (Engine.core.cursor.frameTimer > 0)
					return;
				Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex]--;
				if (Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex] == 0)
					WorldLogic.clearMobSlot(Engine.core.cursor.sourceBag, Engine.core.cursor.slotIndex);
				Engine.core.cursor.state = 1;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.actionMode = 0;
				Engine.core.cursor.pageIndex = 0;
				Engine.core.cursor.slotIndex = Engine.core.cursor.columnIndex;
				return;
			}
			if (Engine.core.cursor.state == 7) {
				if (Engine.core.cursor.cooldown == -1) {
					if (Engine.core.cursor.actionMode == 0) {
						WorldLogic.placeItem(Engine.core.cursor.pageIndex, Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.slotIndex], 2, (short) Engine.core.cursor.itemIndex, (short) Engine.core.cursor.slotIndex);
					} else {
						WorldLogic.placeItem(Engine.core.cursor.pageIndex, Engine.core.game.options.sellIds[Engine.core.cursor.columnIndex], 3, -1, (short) Engine.core.cursor.columnIndex);
					}
					Engine.core.cursor.cooldown = 12;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 8) {
				if (Engine.core.cursor.actionMode == 0)
					Engine.core.cursor.state = 1;
				else
					Engine.core.cursor.state = 2;
				Engine.core.cursor.actionMode = 0;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.cooldown = -1;
				return;
			}
			if (Engine.core.cursor.state == 9 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.columnIndex] > 0) {
				// Adding a socket needs fewer than 3 sockets, plus either a grade from 1 to 4 with
				// a category below 5, or category 2.
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].grade[Engine.core.cursor.columnIndex] > 0 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].grade[Engine.core.cursor.columnIndex] <= 4
						&& Engine.core.items[Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.columnIndex]].category < 5 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex] < 3
						|| Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex] < 3 && Engine.core.items[Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.columnIndex]].category == 2) {
					Engine.core.cursor.selectFlag = 0;
					Engine.core.cursor.cooldown = 12;
					Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex]++;
					Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex]--;
					if (Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex] == 0) {
						WorldLogic.clearMobSlot(Engine.core.cursor.sourceBag, Engine.core.cursor.slotIndex);
						return;
					}
				}
				break;
			}
			if (Engine.core.cursor.state == 10 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.columnIndex] > 0) {
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex] > 0 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].filledCount[Engine.core.cursor.columnIndex] > 0) {
					// Unsocketing needs as many free bag slots as there are filled sockets; the
					// gems are returned before the socket arrays are zeroed.
					if (Engine.core.hasEmptySlots(Engine.core.game.options.bags[Engine.core.cursor.itemIndex].filledCount[Engine.core.cursor.columnIndex])) {
						Engine.core.cursor.selectFlag = 0;
						Engine.core.cursor.cooldown = 12;
						Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex]--;
						if (Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex] == 0)
							WorldLogic.clearMobSlot(Engine.core.cursor.sourceBag, Engine.core.cursor.slotIndex);
						// return the socketed gems to the bag
						for (int k = 0; k < 3; k++)
							if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gems[Engine.core.cursor.columnIndex][k] > 0)
								WorldLogic.addItem(Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gems[Engine.core.cursor.columnIndex][k], 1);

						Engine.core.game.options.bags[Engine.core.cursor.itemIndex].filledCount[Engine.core.cursor.columnIndex] = 0;
						Engine.fillArray(Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gems[Engine.core.cursor.columnIndex], 0, 3);
						Engine.fillArray(Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gemValues[Engine.core.cursor.columnIndex], 0, 3);
						Engine.fillArray(Engine.core.game.options.bags[Engine.core.cursor.itemIndex].gemLevels[Engine.core.cursor.columnIndex], 0, 3);
						return;
					}
					Engine.core.showMessage(20, false, true);
					return;
				}
				break;
			}
			// Upgrading is allowed for categories below 5 except 2, and only below grade 3.
			if (Engine.core.cursor.state == 11 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.columnIndex] > 0 && Engine.core.items[Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.columnIndex]].category < 5
					&& Engine.core.items[Engine.core.game.options.bags[Engine.core.cursor.itemIndex].items[Engine.core.cursor.columnIndex]].category != 2 && Engine.core.game.options.bags[Engine.core.cursor.itemIndex].grade[Engine.core.cursor.columnIndex] < 3) {
				Engine.core.cursor.selectFlag = 0;
				Engine.core.cursor.cooldown = 12;
				Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex]--;
				if (Engine.core.game.options.bags[Engine.core.cursor.sourceBag].counts[Engine.core.cursor.slotIndex] == 0)
					WorldLogic.clearMobSlot(Engine.core.cursor.sourceBag, Engine.core.cursor.slotIndex);
				WorldLogic.upgradeItem(Engine.core.cursor.itemIndex, Engine.core.cursor.columnIndex);
				Engine.core.game.clearHero();
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 0) {
				if (++Engine.core.cursor.itemIndex >= Engine.core.game.options.bagCount) {
					Engine.core.cursor.itemIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.game.options.bagCount >= 2) {
					// With two or more bags, moving past the row's edge moves to the same row of
					// the next or previous bag. With one bag it wraps within the row.
					if (Engine.core.cursor.slotIndex % 8 + 1 > 7) {
						if (Engine.core.cursor.itemIndex < Engine.core.game.options.bagCount - 1) {
							Engine.core.cursor.itemIndex++;
							Engine.core.cursor.slotIndex -= 7;
						}
					} else {
						Engine.core.cursor.slotIndex++;
					}
				} else if (Engine.core.cursor.slotIndex % 8 + 1 > 7) {
					Engine.core.cursor.slotIndex -= 7;
				} else {
					Engine.core.cursor.slotIndex++;
				}
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.slotIndex] != 0) {
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				if (Engine.core.game.options.sellCount > 7) {
					// The sell list shows 7 rows and scrolls when longer; shorter lists wrap.
					if (++Engine.core.cursor.columnIndex > 6) {
						if (Engine.core.cursor.columnIndex - 1 + Engine.core.cursor.scrollOffset < Engine.core.game.options.sellCount - 1)
							Engine.core.cursor.scrollOffset++;
						Engine.core.cursor.columnIndex = 6;
					}
				} else if (++Engine.core.cursor.columnIndex >= Engine.core.game.options.sellCount) {
					Engine.core.cursor.columnIndex = 0;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state != 4 && Engine.core.cursor.state != 9 && Engine.core.cursor.state != 10 && Engine.core.cursor.state != 11) {
				if (Engine.core.cursor.state == 6) {
					if (++Engine.core.cursor.pageIndex >= Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex]) {
						Engine.core.cursor.pageIndex = 0;
						return;
					}
					break;
				}
				if (Engine.core.cursor.state == 7 && ++Engine.core.cursor.pageIndex > 7) {
					Engine.core.cursor.pageIndex = 0;
					return;
				}
				break;
			}
			// In the picking states, columns 7, 15 and 23 are row ends and lead to the next bag's
			// row start.
			if (Engine.core.cursor.columnIndex != 7 && Engine.core.cursor.columnIndex != 15 && Engine.core.cursor.columnIndex != 23) {
				Engine.core.cursor.columnIndex++;
			} else if (Engine.core.cursor.itemIndex < Engine.core.game.options.bagCount - 1) {
				Engine.core.cursor.itemIndex++;
				Engine.core.cursor.columnIndex = Engine.core.cursor.columnIndex - 7;
			}
			Engine.core.cursor.frameTimer = 7;
			return;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.itemIndex < 0) {
					Engine.core.cursor.itemIndex = Engine.core.game.options.bagCount - 1;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.game.options.bagCount >= 2) {
					if (Engine.core.cursor.slotIndex % 8 - 1 < 0) {
						if (Engine.core.cursor.itemIndex > 0) {
							Engine.core.cursor.itemIndex--;
							Engine.core.cursor.slotIndex += 7;
						}
					} else {
						Engine.core.cursor.slotIndex--;
					}
				} else if (Engine.core.cursor.slotIndex % 8 - 1 < 0) {
					Engine.core.cursor.slotIndex += 7;
				} else {
					Engine.core.cursor.slotIndex--;
				}
				if (Engine.core.game.options.bags[Engine.core.cursor.itemIndex].counts[Engine.core.cursor.slotIndex] != 0) {
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				if (Engine.core.game.options.sellCount > 7) {
					if (--Engine.core.cursor.columnIndex < 0) {
						if (Engine.core.cursor.scrollOffset > 0)
							Engine.core.cursor.scrollOffset--;
						Engine.core.cursor.columnIndex = 0;
					}
				} else if (--Engine.core.cursor.columnIndex < 0) {
					Engine.core.cursor.columnIndex = Engine.core.game.options.sellCount - 1;
				}
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state != 4 && Engine.core.cursor.state != 9 && Engine.core.cursor.state != 10 && Engine.core.cursor.state != 11) {
				if (Engine.core.cursor.state == 6) {
					if (--Engine.core.cursor.pageIndex < 0) {
						Engine.core.cursor.pageIndex = Engine.core.game.options.bags[Engine.core.cursor.itemIndex].slotCount[Engine.core.cursor.columnIndex] - 1;
						return;
					}
					break;
				}
				if (Engine.core.cursor.state == 7 && --Engine.core.cursor.pageIndex < 0) {
					Engine.core.cursor.pageIndex = 7;
					return;
				}
				break;
			}
			if (Engine.core.cursor.columnIndex != 0 && Engine.core.cursor.columnIndex != 8 && Engine.core.cursor.columnIndex != 16) {
				Engine.core.cursor.columnIndex--;
			} else if (Engine.core.cursor.itemIndex > 0) {
				Engine.core.cursor.itemIndex--;
				Engine.core.cursor.columnIndex = Engine.core.cursor.columnIndex + 7;
			}
			Engine.core.cursor.frameTimer = 7;
			return;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.slotIndex = 0;
				Engine.core.cursor.state = 1;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.cooldown = -1;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.cursor.slotIndex < 16) {
					Engine.core.cursor.slotIndex += 8;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.game.options.sellCount > 0) {
					Engine.core.cursor.state = 2;
					Engine.core.cursor.columnIndex = 0;
					Engine.core.cursor.frameTimer = 7;
					Engine.core.cursor.actionMode = 1;
					Engine.core.cursor.scrollOffset = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 3) {
				// The option cursor wraps from 0 to byte0.
				if (++Engine.core.cursor.subIndex > byte0) {
					Engine.core.cursor.subIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state != 4 && Engine.core.cursor.state != 9 && Engine.core.cursor.state != 10 && Engine.core.cursor.state != 11) {
				if (Engine.core.cursor.state == 7) {
					if (Engine.core.cursor.pageIndex < 4) {
						Engine.core.cursor.pageIndex += 4;
						return;
					}
					Engine.core.cursor.pageIndex -= 4;
					return;
				}
				break;
			}
			// Vertical moves cycle through the three rows. Example: 17 goes to 1, and 3 goes to 19
			// with the other key.
			if (Engine.core.cursor.columnIndex > 15)
				Engine.core.cursor.columnIndex -= 16;
			else
				Engine.core.cursor.columnIndex += 8;
			Engine.core.cursor.frameTimer = 7;
			return;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 1) {
				if (Engine.core.cursor.slotIndex > 7) {
					Engine.core.cursor.slotIndex -= 8;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.actionMode = 0;
				Engine.core.cursor.state = 1;
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				if (--Engine.core.cursor.subIndex < 0) {
					Engine.core.cursor.subIndex = byte0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state != 4 && Engine.core.cursor.state != 9 && Engine.core.cursor.state != 10 && Engine.core.cursor.state != 11) {
				if (Engine.core.cursor.state == 7) {
					if (Engine.core.cursor.pageIndex < 4) {
						Engine.core.cursor.pageIndex += 4;
						return;
					}
					Engine.core.cursor.pageIndex -= 4;
					return;
				}
				break;
			}
			if (Engine.core.cursor.columnIndex > 7)
				Engine.core.cursor.columnIndex -= 8;
			else
				Engine.core.cursor.columnIndex += 16;
			Engine.core.cursor.frameTimer = 7;
			return;

		case 42: // '*'
			if (Engine.core.cursor.state != 1 && Engine.core.cursor.state != 2 && Engine.core.cursor.state != 4) {
				if (Engine.core.cursor.state == 6) {
					Engine.core.cursor.state = 4;
					return;
				}
				break;
			}
			Engine.core.cursor.selectFlag = (short) (Engine.core.cursor.selectFlag == 0 ? 1 : 0);
			return;

		case 48: // '0'
			if (Engine.core.cursor.state != 0 && Engine.core.cursor.state != 1)
				break;
			Engine.core.game.pending.target = Engine.core.cursor.itemIndex;
			Engine.core.showMessage(36, true, true);
			break;
		}
	}

	/**
	 * Skill tree with 18 skills in 6 rows of 3. j is the selected skill when the cursor is in
	 * state 1 or pageIndex is 1. pageIndex remembers which state opened the detail view so back
	 * and confirm return to it.
	 */
	static void handleSelectionKey(int i) {
		int j = 0;
		if (Engine.core.cursor.cooldown > 0)
			return;
		if (Engine.core.cursor.state == 1 || Engine.core.cursor.pageIndex == 1)
			j = Engine.core.cursor.slotIndex;
		switch (i) {
		case -7:
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.itemIndex = 0;
				Engine.core.game.screen = 32;
				Engine.core.cursor.actionMode = -1;
				for (int l1 = 0; l1 < 18; l1++)
					if (Engine.core.itemFlags[l1] == 0)
						Engine.core.effectImages[l1] = null;

				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.pageIndex = 0;
				Engine.core.cursor.state = 0;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.cursor.state = (short) Engine.core.cursor.pageIndex;
				Engine.core.cursor.frameTimer = 7;
				Engine.core.cursor.pageIndex = 0;
				return;
			}
			if (Engine.core.cursor.state == 4) {
				Engine.core.cursor.state = 3;
				Engine.core.cursor.columnIndex = 0;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				Engine.core.cursor.state = (short) (Engine.core.cursor.itemIndex + 1);
				Engine.core.cursor.frameTimer = 7;
				return;
			}
			if (Engine.core.cursor.state == 1) {
				Engine.core.cursor.columnIndex = 0;
				Engine.core.cursor.cooldown = -1;
				Engine.core.cursor.pageIndex = Engine.core.cursor.state;
				Engine.core.cursor.state = 3;
				return;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.cursor.columnIndex = 0;
				Engine.core.cursor.cooldown = -1;
				Engine.core.cursor.pageIndex = Engine.core.cursor.state;
				Engine.core.cursor.state = 3;
				return;
			}
			if (Engine.core.cursor.state == 3) {
				if (Engine.core.cursor.cooldown <= 0) {
					if (Engine.core.cursor.columnIndex == 0) {
						// Side skills (columns 0 and 2) can be raised only when the middle skill
						// of their row has a rank, a point is free, and canUpgrade allows it.
						if (j % 3 == 0) {
							if (Engine.core.game.options.skills[0][j + 1].rank == 0) {
								Engine.core.showMessage(13, false, true);
								return;
							}
							if (Engine.core.game.options.skillPoints == 0) {
								Engine.core.showMessage(12, false, true);
								return;
							}
							if (!Engine.core.canUpgrade(0, j)) {
								Engine.core.showMessage(40, false, true);
								return;
							}
							Engine.core.game.options.skills[0][j].rank++;
							Engine.core.game.options.skillPoints--;
							Engine.core.cursor.cooldown = 12;
							return;
						}
						if (j % 3 == 2) {
							if (Engine.core.game.options.skills[0][j - 1].rank == 0) {
								Engine.core.showMessage(13, false, true);
								return;
							}
							if (Engine.core.game.options.skillPoints == 0) {
								Engine.core.showMessage(12, false, true);
								return;
							}
							if (!Engine.core.canUpgrade(0, j)) {
								Engine.core.showMessage(40, false, true);
								return;
							}
							Engine.core.game.options.skills[0][j].rank++;
							Engine.core.game.options.skillPoints--;
							Engine.core.cursor.cooldown = 12;
							return;
						}
						// Middle skills with rank 0 cannot be assigned except on screen 28.
						if (Engine.core.game.screen != 28 && Engine.core.game.options.skills[0][j].rank == 0) {
							Engine.core.showMessage(11, false, true);
							return;
						}
						Engine.core.cursor.cooldown = -1;
						Engine.core.cursor.state = 4;
						return;
					}
					if (Engine.core.cursor.columnIndex == 1) {
						if (Engine.core.game.options.skills[0][j].quickSlot == 0) {
							Engine.core.showMessage(9, false, true);
							return;
						}
						// quickSlot is stored plus one, so 0 means unassigned. Example: stored 3
						// clears slot 2.
						short word3 = (short) (Engine.core.game.options.skills[0][j].quickSlot - 1);
						Engine.core.game.options.quickSlots[word3].amount = 0;
						Engine.core.game.options.skills[0][j].quickSlot = 0;
						Engine.core.cursor.cooldown = 12;
						return;
					}
				}
				break;
			}
			if (Engine.core.cursor.state == 4) {
				WorldLogic.placeItem(Engine.core.cursor.columnIndex, Engine.core.game.options.skills[0][j].id, 0, 0, (short) j);
				Engine.core.cursor.cooldown = 12;
				return;
			}
			if (Engine.core.cursor.state == 5) {
				if (Engine.core.game.screen == 28)
					Engine.core.counter.stage = 1;
				Engine.core.cursor.columnIndex = 0;
				Engine.core.cursor.state = (short) Engine.core.cursor.pageIndex;
				return;
			}
			break;

		case -4:
		case 54: // '6'
			if (Engine.core.cursor.actionMode == 1) {
				if (++Engine.core.cursor.columnIndex > 7) {
					Engine.core.cursor.columnIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.actionMode <= 0 && Engine.core.cursor.state != 0) {
				if (Engine.core.cursor.state == 1) {
					// Side moves wrap within the row of 3. Example: 5 goes right to 3, and past 17
					// it goes to 15.
					if (++Engine.core.cursor.slotIndex > 17)
						Engine.core.cursor.slotIndex = 15;
					else if (Engine.core.cursor.slotIndex % 3 == 0)
						Engine.core.cursor.slotIndex -= 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 2) {
					if (++Engine.core.cursor.subIndex > 17)
						Engine.core.cursor.subIndex = 15;
					else if (Engine.core.cursor.subIndex % 3 == 0)
						Engine.core.cursor.subIndex -= 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 4 && ++Engine.core.cursor.columnIndex > 7) {
					Engine.core.cursor.columnIndex = 0;
					return;
				}
			}
			break;

		case -3:
		case 52: // '4'
			if (Engine.core.cursor.actionMode == 1) {
				if (--Engine.core.cursor.columnIndex < 0) {
					Engine.core.cursor.columnIndex = 7;
					return;
				}
				break;
			}
			if (Engine.core.cursor.actionMode <= 0 && Engine.core.cursor.state != 0) {
				if (Engine.core.cursor.state == 1) {
					if (--Engine.core.cursor.slotIndex < 0)
						Engine.core.cursor.slotIndex = 2;
					else if (Engine.core.cursor.slotIndex % 3 == 2)
						Engine.core.cursor.slotIndex += 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 2) {
					if (--Engine.core.cursor.subIndex < 0)
						Engine.core.cursor.subIndex = 2;
					else if (Engine.core.cursor.subIndex % 3 == 2)
						Engine.core.cursor.subIndex += 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 4 && --Engine.core.cursor.columnIndex < 0) {
					Engine.core.cursor.columnIndex = 7;
					return;
				}
			}
			break;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.actionMode == 1) {
				if (Engine.core.cursor.columnIndex < 4) {
					Engine.core.cursor.columnIndex += 4;
					return;
				}
				Engine.core.cursor.columnIndex -= 4;
				return;
			}
			if (Engine.core.cursor.actionMode == 3) {
				if (j % 3 == 1 && ++Engine.core.cursor.columnIndex > 1) {
					Engine.core.cursor.columnIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.actionMode <= 0) {
				if (Engine.core.cursor.state == 1) {
					if (Engine.core.cursor.slotIndex >= 15)
						Engine.core.cursor.slotIndex -= 15;
					else
						Engine.core.cursor.slotIndex += 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 2) {
					if (Engine.core.cursor.subIndex >= 15)
						Engine.core.cursor.subIndex -= 15;
					else
						Engine.core.cursor.subIndex += 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 3) {
					if (j % 3 == 1 && ++Engine.core.cursor.columnIndex > 1) {
						Engine.core.cursor.columnIndex = 0;
						return;
					}
					break;
				}
				if (Engine.core.cursor.state == 4) {
					if (Engine.core.cursor.columnIndex < 4) {
						Engine.core.cursor.columnIndex += 4;
						return;
					}
					Engine.core.cursor.columnIndex -= 4;
					return;
				}
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.actionMode == 1) {
				if (Engine.core.cursor.columnIndex < 4) {
					Engine.core.cursor.columnIndex += 4;
					return;
				}
				Engine.core.cursor.columnIndex -= 4;
				return;
			}
			if (Engine.core.cursor.actionMode == 3) {
				if (j % 3 == 1 && --Engine.core.cursor.columnIndex < 0) {
					Engine.core.cursor.columnIndex = 1;
					return;
				}
				break;
			}
			if (Engine.core.cursor.actionMode <= 0) {
				if (Engine.core.cursor.state == 1) {
					if (Engine.core.cursor.slotIndex < 3)
						Engine.core.cursor.slotIndex += 15;
					else
						Engine.core.cursor.slotIndex -= 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 2) {
					if (Engine.core.cursor.subIndex < 3)
						Engine.core.cursor.subIndex += 15;
					else
						Engine.core.cursor.subIndex -= 3;
					Engine.core.cursor.frameTimer = 7;
					return;
				}
				if (Engine.core.cursor.state == 3) {
					if (j % 3 == 1 && --Engine.core.cursor.columnIndex < 0) {
						Engine.core.cursor.columnIndex = 1;
						return;
					}
					break;
				}
				if (Engine.core.cursor.state == 4) {
					if (Engine.core.cursor.columnIndex < 4) {
						Engine.core.cursor.columnIndex += 4;
						return;
					}
					Engine.core.cursor.columnIndex -= 4;
					return;
				}
			}
			break;

		case 42: // '*'
			Engine.core.cursor.selectFlag = (short) (Engine.core.cursor.selectFlag == 0 ? 1 : 0);
			break;
		}
	}

	/**
	 * Save menu. State 7 is number entry, 4 a 30-slot grid, and 2 and 3 are lists handled by the
	 * game object.
	 */
	static void handleSaveKey(int i) {
		short[] dead_ST_CODES = { 1932, 2933, 1931, 3080, 1937, 4934, 4935 };
		if (Engine.core.cursor.state == 7) {
			// number entry
			switch (i) {
			case -7:
				Engine.core.cursor.state = 4;
				return;

			case -5:
				// At least 10 digits are needed to continue, and at most 11 are stored.
				if (Engine.core.cursor.scrollOffset < 10) {
					Engine.core.showMessage(44, false, true);
					return;
				}
				Engine.core.cursor.state = 5;
				Engine.core.cursor.subIndex = 1;
				break;

			case -3:
				if (Engine.core.cursor.scrollOffset > 0) {
					Engine.core.cursor.scrollOffset--;
					Engine.core.battleActor.inputBuffer[Engine.core.cursor.scrollOffset] = 0;
					return;
				}
				break;

			case 48: // '0'
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
				if (Engine.core.cursor.scrollOffset < 11) {
					// Stores the ASCII digit for the key; 48 + (i - 48) is i itself.
					Engine.core.battleActor.inputBuffer[Engine.core.cursor.scrollOffset] = (byte) (48 + (i - 48));
					Engine.core.cursor.scrollOffset++;
					return;
				}
				break;

			default:
				break;
			}
			return;
		}
		switch (i) {
		case -7:
			if (Engine.core.cursor.state > 0) {
				if (Engine.core.cursor.state == 4) {
					Engine.core.cursor.state = 0;
					return;
				}
				if (Engine.core.cursor.state == 5) {
					Engine.core.cursor.state = 4;
					return;
				}
				Engine.core.cursor.state = 0;
				return;
			}
			Engine.core.cursor.itemIndex = 0;
			Engine.core.game.screen = 32;
			Engine.core.cursor.actionMode = -1;
			Engine.core.game.refreshHero();
			break;

		case 53: // '5'
		case -5:
			if (Engine.core.cursor.state == 0) {
				if (Engine.core.cursor.itemIndex == 0) {
					// saving is not allowed on these maps
					for (int k = 0; k < 7; k++)
						if (Engine.core.map.id == dead_ST_CODES[k])
							return;

					Engine.core.game.clearHero();
					Engine.core.game.refreshHero();
					Engine.core.showMessage(19, false, true);
					return;
				}
				if (Engine.core.cursor.itemIndex == 1) {
					Engine.core.cursor.state = 2;
					Engine.core.cursor.slotIndex = 0;
					Engine.core.game.menu.active = 0;
					Engine.core.game.menu.cursor = 0;
					Engine.core.game.menu.top = 0;
					Engine.core.game.menu.bottom = 0;
					Engine.core.game.menu.scroll = 0;
					return;
				}
				if (Engine.core.cursor.itemIndex == 2) {
					Engine.core.cursor.state = 3;
					Engine.core.cursor.slotIndex = 0;
					Engine.core.game.menu.active = 1;
					Engine.core.game.menu.cursor = 1;
					Engine.core.game.menu.top = 0;
					Engine.core.game.menu.bottom = 0;
					Engine.core.game.menu.scroll = 0;
					return;
				}
				if (Engine.core.cursor.itemIndex == 3) {
					Engine.core.cursor.state = 0;
					Engine.core.showMessage(28, true, false);
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.game.moveList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.game.scrollList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 9) {
				Engine.core.cursor.state = 6;
				return;
			}
			if (Engine.core.cursor.state == 10 && Engine.core.cursor.pageIndex != 0) {
				Engine.core.cursor.state = 6;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Engine.core.cursor.state == 2) {
				Engine.core.game.moveList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.game.scrollList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 4) {
				// Rows 0 to 7, 8 to 15 and 16 to 23 wrap within themselves; the last row has only
				// 24 to 29.
				if (Engine.core.cursor.slotIndex < 8) {
					if (++Engine.core.cursor.slotIndex > 7) {
						Engine.core.cursor.slotIndex = 0;
						return;
					}
					break;
				}
				if (Engine.core.cursor.slotIndex >= 8 && Engine.core.cursor.slotIndex < 16) {
					if (++Engine.core.cursor.slotIndex > 15) {
						Engine.core.cursor.slotIndex = 8;
						return;
					}
					break;
				}
				if (Engine.core.cursor.slotIndex >= 16 && Engine.core.cursor.slotIndex < 24) {
					if (++Engine.core.cursor.slotIndex > 23) {
						Engine.core.cursor.slotIndex = 16;
						return;
					}
					break;
				}
				if (++Engine.core.cursor.slotIndex > 29) {
					Engine.core.cursor.slotIndex = 24;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 5) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Engine.core.cursor.state != 8 && Engine.core.cursor.state != 10)
				break;
			Engine.core.cursor.pageIndex = Engine.core.cursor.pageIndex == 0 ? 1 : 0;
			return;

		case 52: // '4'
		case -3:
			if (Engine.core.cursor.state == 2) {
				Engine.core.game.moveList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.game.scrollList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 4) {
				if (Engine.core.cursor.slotIndex < 8) {
					if (--Engine.core.cursor.slotIndex < 0) {
						Engine.core.cursor.slotIndex = 7;
						return;
					}
					break;
				}
				if (Engine.core.cursor.slotIndex >= 8 && Engine.core.cursor.slotIndex < 16) {
					if (--Engine.core.cursor.slotIndex < 8) {
						Engine.core.cursor.slotIndex = 15;
						return;
					}
					break;
				}
				if (Engine.core.cursor.slotIndex >= 16 && Engine.core.cursor.slotIndex < 24) {
					if (--Engine.core.cursor.slotIndex < 16) {
						Engine.core.cursor.slotIndex = 23;
						return;
					}
					break;
				}
				if (--Engine.core.cursor.slotIndex < 24) {
					Engine.core.cursor.slotIndex = 29;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 5) {
				Engine.core.cursor.subIndex = Engine.core.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Engine.core.cursor.state != 8 && Engine.core.cursor.state != 10)
				break;
			Engine.core.cursor.pageIndex = Engine.core.cursor.pageIndex == 0 ? 1 : 0;
			return;

		case 56: // '8'
		case -2:
			if (Engine.core.cursor.state == 0) {
				if (++Engine.core.cursor.itemIndex > 3) {
					Engine.core.cursor.itemIndex = 0;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.game.moveList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.game.scrollList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 4) {
				// Vertical moves skip the short last row's missing columns: 22 and 23 go to 6 and
				// 7, 24 to 29 go to 0 to 5, and the other key maps 6 and 7 to 22 and 23 and 0 to 5
				// to 24 to 29.
				if (Engine.core.cursor.slotIndex >= 22 && Engine.core.cursor.slotIndex <= 23) {
					Engine.core.cursor.slotIndex -= 16;
					return;
				}
				if (Engine.core.cursor.slotIndex < 24) {
					Engine.core.cursor.slotIndex += 8;
					return;
				}
				Engine.core.cursor.slotIndex -= 24;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Engine.core.cursor.state == 0) {
				if (--Engine.core.cursor.itemIndex < 0) {
					Engine.core.cursor.itemIndex = 3;
					return;
				}
				break;
			}
			if (Engine.core.cursor.state == 2) {
				Engine.core.game.moveList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 3) {
				Engine.core.game.scrollList(i, 1);
				return;
			}
			if (Engine.core.cursor.state == 4) {
				if (Engine.core.cursor.slotIndex > 7) {
					Engine.core.cursor.slotIndex -= 8;
					return;
				}
				if (Engine.core.cursor.slotIndex >= 6) {
					Engine.core.cursor.slotIndex += 16;
					return;
				}
				Engine.core.cursor.slotIndex += 24;
				return;
			}
			break;
		}
	}
}
