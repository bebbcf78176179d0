/**
 * Turns key codes into game actions for each screen. handleKey drives field play, handleMapKey
 * moves the world-map cursor and confirmSelection answers yes/no prompts. The shop, trainer, menu
 * hub, stat, equipment, bag, skill and options screens each have their own handler. Every handler
 * reads and writes shared state reached through Core.battle (the cursor record, game.data,
 * game.pending and the counters), so what one key press leaves behind decides how the next press
 * is read. handleEventKey runs during scripted events and forwards chosen keys into handleKey,
 * handleMenuKey, handleSkillKey, startAction and useQuickSlot. Screens change by assigning
 * game.screen, often after pushScreen.
 */
public final class KeyHandler
{

	/**
	 * Field key handler. Every key is ignored while busyTimer is positive or battleState is
	 * locked. After that each key code picks a branch, and codes with no case do nothing. A digit
	 * key and the negative code listed with it take the same branch, so '5' and -5 both act, and
	 * '6', '4', '8' and '2' match -4, -3, -2 and -1.
	 */
	final void handleKey(int key) {
		if (Core.battle.counter.busyTimer > 0)
			return;
		if (Core.battle.battleState.locked)
			return;
		switch (key) {
		case -7:
			// Opens the hub only in states above 1 other than 9 and 10, and only when no pause
			// is pending; otherwise the key falls through and does nothing.
			if (Core.battle.game.data.state > 1 && Core.battle.game.data.state != 9 && Core.battle.game.data.state != 10 && Core.battle.counter.pauseCount == 0) {
				Core.battle.openHub();
				return;
			}
			break;

		// Opens the world map under the same state condition as the hub, but without the pause
		// check. It loads the map layer and the board and cursor sprites, then places the map
		// cursor on the current map's cell with locateCell, the same call handleMapKey uses on
		// each move. Last it switches to screen 27.
		case -6:
			if (Core.battle.game.data.state > 1 && Core.battle.game.data.state != 9 && Core.battle.game.data.state != 10) {
				BattleLogic battle = Core.battle;
				Core.loadLayer("worldmap", battle.worldMapImages, 5);
				Core.loadSprite(18, battle.boardFrame);
				Core.loadSprite(10, battle.cursorSprite);
				battle.locateCell(battle.map.id);
				battle.game.screen = 27;
			}
			break;

		case 53: // '5'
		// Action key. Checks run in order: a nearby monster skips to the action code, then ground
		// items, then map objects. Only when none of these returns does the zone check run,
		// followed by the attack-style action that sets state 9 and may turn the hero toward a
		// monster.
		case -5: {
			BattleLogic battle = Core.battle;
			// nearMonster is the first monster in a state above 1 other than 33, not in category 31,
			// and within 50 units; any such monster skips the pick-up and shop checks and goes
			// straight to the action code below.
			int nearMonster = -1;
			for (int i = 0; i < battle.counts.monsterCount; i++)
				if (battle.monsters[i].state > 1 && battle.monsters[i].state != 33 && battle.monsters[i].category != 31 &&
						Core.distance(battle.game.data.posX, battle.game.data.posY, battle.monsters[i].posX,
								battle.monsters[i].posY) < 50) {
					nearMonster = i;
					break;
				}

			// Screen 28 also skips the pick-up and object checks even when no monster is near.
			if (nearMonster < 0 && Core.battle.game.screen != 28) {
				int nearItem = -1;
				// Only the first two ground item slots are scanned; phases 0 and 3 count as
				// inactive, and the distance is measured from a point 10 units above the player.
				for (int i = 0; i < 2; i++)
					if (battle.groundItems[i].phase != 0 && battle.groundItems[i].phase != 3 &&
							Core.distance(battle.game.data.posX, battle.game.data.posY - 10, battle.groundItems[i].x, battle.groundItems[i].y) < 30 &&
							battle.groundItems[i].mapId == battle.map.id) {
						nearItem = i;
						break;
					}

				// Once any ground item is within reach, the key press ends at the return below
				// whether or not anything changed. Kinds 199 and 900 act only in phase 2, and
				// every other kind is offered to addItem.
				if (nearItem >= 0) {
					if (Core.battle.groundItems[nearItem].kind == 199) {
						if (Core.battle.groundItems[nearItem].phase == 2) {
							// Phase becomes 3 before the list search, so the ground item is
							// finished even when its kind is missing from the quest-item list.
							Core.battle.groundItems[nearItem].phase = 3;
							// The quest-item list is searched by the ground item's kind (199 here); when
							// pos reaches questItemCount the kind is not listed and nothing is
							// removed.
							short kind = Core.battle.groundItems[nearItem].kind;
							// A negative count is treated as empty before the search, so the loop
							// bound below is never negative.
							if (Core.battle.game.data.questItemCount < 0)
								Core.battle.game.data.questItemCount = 0;
							short pos;
							for (pos = 0; pos < Core.battle.game.data.questItemCount && Core.battle.game.data.questItemIds[pos] != kind; pos++);
							if (pos != Core.battle.game.data.questItemCount) {
								short j;
								// Shifts every later entry one place left so the three parallel
								// quest-item arrays stay packed and aligned, then zeroes the freed last
								// entry.
								for (j = pos; j < Core.battle.game.data.questItemCount - 1; j++) {
									Core.battle.game.data.questItemIds[j] = Core.battle.game.data.questItemIds[j + 1];
									Core.battle.game.data.questItemCounts[j] = Core.battle.game.data.questItemCounts[j + 1];
									Core.battle.game.data.questItemQuest[j] = Core.battle.game.data.questItemQuest[j + 1];
								}

								// After the loop, j is questItemCount - 1, the old last entry,
								// which now duplicates the entry before it and is cleared.
								// Example: count 3 and pos 0 shift entries 1 and 2 down to 0 and
								// 1, zero entry 2 and leave the count at 2.
								Core.battle.game.data.questItemIds[j] = 0;
								Core.battle.game.data.questItemCounts[j] = 0;
								Core.battle.game.data.questItemQuest[j] = 0;
								if (Core.battle.game.data.questItemCount > 0)
									Core.battle.game.data.questItemCount--;
								return;
							}
							return;
						}
					} else if (Core.battle.groundItems[nearItem].kind == 900) {
						if (Core.battle.groundItems[nearItem].phase == 2) {
							// The bags are searched for a stack of item id 169 with a positive
							// count. The first match in bag order, then slot order, is used.
							int requiredItem = 169;
							// bag index in the high 16 bits, slot in the low 16 bits
							int found = -1;

							search:
								for (int bag = 0; bag < battle.game.data.bagCount; bag++) {
									// Each bag holds 24 slots, the same range the bag screen's
									// 8-wide, 3-row grid moves over.
									for (int slot = 0; slot < 24; slot++)
										if (battle.game.data.bags[bag].counts[slot] > 0 && battle.game.data.bags[bag].itemIds[slot] == requiredItem) {
											// Example: bag 1, slot 5 packs to 65541, and found >>
											// 16 and found & 0xffff unpack it again where the
											// count is lowered.
											found = bag << 16 | slot;
											break search;
										}

								}

							// Without a stack of the item nothing changes and the ground item
							// keeps phase 2, so a later press tries again.
							if (found < 0) {
								return;
							}
							// Needs at least one free bag slot before the item is consumed;
							// without one nothing changes and the ground item stays in phase 2.
							if (!Core.battle.hasEmptySlots(1)) {
								return;
							}
							// Consumes one of the found item and marks the ground item finished
							// (phase 3) so it cannot be used twice.
							Core.battle.game.data.bags[found >> 16].counts[found & 0xffff]--;
							Core.battle.groundItems[nearItem].phase = 3;
							return;
						}
					} else {
						// addItem returning false, for example with full bags, leaves the
						// ground item in place so the player can try again later.
						boolean added = WorldLogic.addItem(Core.battle.groundItems[nearItem].kind, Core.battle.groundItems[nearItem].frame);
						if (added) {
							Core.world.showItemGain(Core.battle.groundItems[nearItem].kind, Core.battle.groundItems[nearItem].frame);
							// Phase 0 is one of the two phases the scan above skips, so the
							// picked-up item is not found again.
							Core.battle.groundItems[nearItem].phase = 0;
							// Icon images are shared and reference counted by iconId; the image
							// is released only when the last user is picked up.
							if (--Core.battle.iconUseCount[Core.battle.items[Core.battle.groundItems[nearItem].kind].iconId] == 0)
								Core.battle.iconImages[Core.battle.items[Core.battle.groundItems[nearItem].kind].iconId] = null;
						}
					}
					return;
				}
				int nearObject = -1;
				// A map object qualifies only when it is inside the camera rectangle, still alive, of
				// kind 6, 17, 18 or 29 or in group 2 to 4, and within 40 units, with both points
				// shifted up by 20.
				for (int i = 0; i < battle.counts.objectCount; i++)
					if (battle.objects[i].x >= battle.viewLeft && battle.objects[i].x <= battle.viewRight && battle.objects[i].y >= battle.viewTop && battle.objects[i].y <= battle.viewBottom && battle.objects[i].state > 0 &&
							(battle.objects[i].kind == 6 || battle.objects[i].kind == 18 || battle.objects[i].kind == 17 || battle.objects[i].kind == 29 || battle.objects[i].group >= 2 && battle.objects[i].group < 5) &&
							Core.distance(battle.game.data.posX, battle.game.data.posY - 20, battle.objects[i].x, battle.objects[i].y - 20) < 40) {
						nearObject = i;
						break;
					}

				if (Core.battle.game.screen == 28)
					nearObject = -1;
				if (nearObject >= 0) {
					// Only kinds 6 (trainer) and 18 (shop) act here; other qualifying objects fall
					// through to the action code.
					if (Core.battle.objects[nearObject].kind == 6) {
						Core.battle.useItem(0);
						return;
					}
					if (Core.battle.objects[nearObject].kind == 18) {
						Core.battle.enterShop(0);
						return;
					}
				}
			}
			// In a peaceful zone (zoneLevel 1 or below) the key only resets the player to state 3 and
			// does nothing else.
			if (Core.battle.zoneLevel(Core.battle.map.id) <= 1) {
				Core.battle.game.data.state = 3;
				return;
			}
			// The action starts only from states 3, 4, 6 and 7. In state 9 with heroType 0, further
			// presses raise phaseCount up to 4 instead.
			if (Core.battle.game.data.state != 3 && Core.battle.game.data.state != 4 && Core.battle.game.data.state != 6 && Core.battle.game.data.state != 7) {
				// Example: after the action starts with phaseCount 1, three more presses in state
				// 9 raise it to 4. A fifth press fails the limit test and reaches the break, which
				// does nothing.
				if (Core.battle.game.data.state == 9 && Core.battle.game.data.heroType == 0 && Core.battle.game.data.phaseCount < 4) {
					Core.battle.game.data.phaseCount++;
					return;
				}
				break;
			}
			// Starting the action: state 9 with phaseCount at 1 and action 1.
			battle.game.data.state = 9;
			battle.game.data.phaseCount = 1;
			battle.game.data.animFrame = 0;
			battle.game.data.action = 1;
			if (battle.game.screen == 28)
				battle.counter.fadeTimer = 0;
			// Offsets are indexed by facing >> 1 and give the point checked in front of the hero:
			// facing 0 is x + 38, y - 20; 2 is y - 50; 4 is x - 38, y - 20; 6 is y + 20. Example:
			// facing 4 at (100, 200) checks (62, 180).
			int offsets[][] = new int[4][];
			offsets[0] = new int[] { 38, -20 };
			offsets[1] = new int[] { 0, -50 };
			offsets[2] = new int[] { -38, -20 };
			offsets[3] = new int[] { 0, 20 };
			int distances[] = new int[3];
			int directions[] = new int[3];
			// direction is expected in 0 to 7. The shift maps 0-1, 2-3, 4-5 and 6-7 onto the four
			// offset rows, and a value of 8 or more would index past the table.
			int facing = Core.battle.game.data.direction;
			int frontX = Core.battle.game.data.posX + offsets[facing >> 1][0];
			int frontY = Core.battle.game.data.posY + offsets[facing >> 1][1];
			boolean blocked = false;
			// A monster within 50 units of the point in front blocks turning. Category 31, states
			// below 2 and 19, 30 and 32, the listed kinds, and kinds 66 and 69 in state 24 with
			// flag 1 are ignored.
			for (int i = 0; i < Core.battle.counts.monsterCount; i++)
				if (Core.battle.monsters[i].category != 31 &&
						Core.battle.monsters[i].state >= 2 && Core.battle.monsters[i].state != 32 && Core.battle.monsters[i].state != 30 && Core.battle.monsters[i].state != 19 &&
						Core.battle.monsters[i].kind != 72 && Core.battle.monsters[i].kind != 73 && Core.battle.monsters[i].kind != 77 && Core.battle.monsters[i].kind != 78 && Core.battle.monsters[i].kind != 82 &&
						Core.battle.monsters[i].kind != 79 && Core.battle.monsters[i].kind != 80 && Core.battle.monsters[i].kind != 83 && (Core.battle.monsters[i].kind != 66 && Core.battle.monsters[i].kind != 69 || Core.battle.monsters[i].state != 24 || Core.battle.monsters[i].flag != 1) && Core.distance(frontX, frontY, Core.battle.monsters[i].posX, Core.battle.monsters[i].posY) < 50) {
					blocked = true;
					break;
				}
			int newFacing;
			if (blocked) {
				newFacing = Core.battle.game.data.direction;
			} else {
				// nothing in front: turn towards the nearest monster in the other three directions
				for (int n = 0; n < 3; n++) {
					// Stepping facing by 2 modulo 8 visits the other three facings in turn.
					// Example: facing 2 checks 4, 6 and 0. Each distance starts at 70, which
					// serves both as the search radius and as the marker for nothing found.
					facing += 2;
					directions[n] = facing % 8;
					distances[n] = 70;
					int checkX = Core.battle.game.data.posX + offsets[directions[n] >> 1][0];
					int checkY = Core.battle.game.data.posY + offsets[directions[n] >> 1][1];
					for (int i = 0; i < Core.battle.counts.monsterCount; i++) {
						int dist;
						if (Core.battle.monsters[i].category != 31 &&
								Core.battle.monsters[i].state >= 2 && Core.battle.monsters[i].state != 32 && Core.battle.monsters[i].state != 30 && Core.battle.monsters[i].state != 19 &&
								Core.battle.monsters[i].kind != 72 && Core.battle.monsters[i].kind != 73 && Core.battle.monsters[i].kind != 77 && Core.battle.monsters[i].kind != 78 && Core.battle.monsters[i].kind != 82 &&
								Core.battle.monsters[i].kind != 79 && Core.battle.monsters[i].kind != 80 && Core.battle.monsters[i].kind != 83 && (Core.battle.monsters[i].kind != 66 && Core.battle.monsters[i].kind != 69 || Core.battle.monsters[i].state != 24 || Core.battle.monsters[i].flag != 1)
								&& (dist = Core.distance(checkX, checkY, Core.battle.monsters[i].posX, Core.battle.monsters[i].posY)) < distances[n]) {
							distances[n] = dist;
						}
					}
				}
				// Only a strictly smaller distance replaces the best one, so a tie keeps the
				// earlier direction in the order visited.
				int nearest = distances[0];
				int nearestIdx = 0;
				for (int n = 0; n < 3; n++)
					if (distances[n] < nearest) {
						nearest = distances[n];
						nearestIdx = n;
					}
				// When all three distances are still 70, no monster came within range and the
				// current facing is kept.
				newFacing = nearest == 70 ? Core.battle.game.data.direction : directions[nearestIdx];
			}
			battle.game.data.direction = newFacing;
			// The angle is the direction times 45 degrees, the same formula used wherever this
			// file changes facing. Example: direction 6 gives 270.
			battle.game.data.angle = battle.game.data.direction * 45;
			// Facing 0 is passed to lastFrameOf as 4, so lastFrameOf never receives 0 from here.
			int frameDir = battle.game.data.direction != 0 ? battle.game.data.direction : 4;
			// Only heroType 0 gets a new target frame here. Other hero types keep whatever
			// targetFrame already held.
			switch (battle.game.data.heroType) {
			case 0:
				battle.game.data.targetFrame = Core.lastFrameOf(battle.heroSprite, 2, frameDir);
				break;
			}
			return;
		}

		// Direction keys go through startAction with facings 0, 4, 6 and 2 for '6', '4', '8' and
		// '2'. With angle = facing * 45 these are 0, 180, 270 and 90 degrees.
		case 54: // '6'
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
			// '#' is ignored at zoneLevel 0 or below, so it still works at level 1, where the
			// quick-slot keys below do nothing.
			if (Core.battle.zoneLevel(Core.battle.map.id) <= 0)
				return;
			// '#' toggles the quick-slot tier between 0 and 1; useQuickSlot reads it as the upper half
			// of the slot index.
			Core.battle.game.data.tier = (short) (Core.battle.game.data.tier == 0 ? 1 : 0);
			Core.battle.mapCursor.state = 0;
			return;

		case 48: // '0'
			return;

		case 49: // '1'
			// Keys '1', '3', '7' and '9' use quick slots 0 to 3 of the current tier, only when the
			// map's zoneLevel is above 1.
			if (Core.battle.zoneLevel(Core.battle.map.id) > 1) {
				useQuickSlot(0);
				return;
			}
			break;

		case 51: // '3'
			if (Core.battle.zoneLevel(Core.battle.map.id) > 1) {
				useQuickSlot(1);
				return;
			}
			break;

		case 55: // '7'
			if (Core.battle.zoneLevel(Core.battle.map.id) > 1) {
				useQuickSlot(2);
				return;
			}
			break;

		case 57: // '9'
			if (Core.battle.zoneLevel(Core.battle.map.id) > 1) {
				useQuickSlot(3);
				return;
			}
			break;
		}
	}

	/**
	 * Moves the map cell cursor. Each direction is allowed only by its bit in worldMapExits for the
	 * current cell: bit 0 for column + 1 (below 23), bit 4 for column - 1, bit 8 for row + 1
	 * (below 14), and bits 12 and up for row - 1.
	 */
	static void handleMapKey(int key)
	{
		switch (key) {
		// -7 leaves the map: the current screen is pushed and screen 25 is shown.
		case -7:
			Core.battle.pushScreen(Core.battle.game.screen);
			Core.battle.game.screen = 25;
			break;

		case 53: // '5'
		case -5:
			return;

		case 54: // '6'
		case -4:
			// The column is changed with ++ inside the index, so locateCell receives the id of the
			// new cell. Example: at column 22 the move is refused even with bit 0 set, because
			// column 23 is out of range.
			if (Core.battle.mapCursor.col + 1 < 23 && (Core.battle.worldMapExits[Core.battle.mapCursor.row][Core.battle.mapCursor.col] & 0x1) != 0) {
				Core.battle.locateCell(Core.battle.worldMapIds[Core.battle.mapCursor.row][++Core.battle.mapCursor.col]);
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if ((Core.battle.worldMapExits[Core.battle.mapCursor.row][Core.battle.mapCursor.col] & 0x10) >> 4 != 0) {
				Core.battle.locateCell(Core.battle.worldMapIds[Core.battle.mapCursor.row][--Core.battle.mapCursor.col]);
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.mapCursor.row + 1 < 14 && (Core.battle.worldMapExits[Core.battle.mapCursor.row][Core.battle.mapCursor.col] & 0x100) >> 8 != 0) {
				Core.battle.locateCell(Core.battle.worldMapIds[++Core.battle.mapCursor.row][Core.battle.mapCursor.col]);
				return;
			}
			break;

		case 50: // '2'
		case -1:
			// Shifting right by 12 keeps every bit from 12 up, so any of them permits the move to
			// row - 1. Example: exits 0x3000 allows it, 0x0111 does not.
			if (Core.battle.mapCursor.row - 1 >= 0 && Core.battle.worldMapExits[Core.battle.mapCursor.row][Core.battle.mapCursor.col] >> 12 != 0) {
				Core.battle.locateCell(Core.battle.worldMapIds[--Core.battle.mapCursor.row][Core.battle.mapCursor.col]);
				return;
			}
			break;
		}
	}

	/**
	 * Handles keys while a yes/no prompt is open. game.pending describes the request: action
	 * chooses what happens, target, index and extra carry its arguments, and flag is the selected
	 * button, which the side keys toggle. Earlier handlers fill these in before calling
	 * showMessage; for example, the bag and equipment screens set target, index and extra before
	 * showMessage(3, ...). On confirm the screen is first restored with nextScreen(true), then the
	 * action runs.
	 */
	static void confirmSelection(int key)
	{
		switch (key) {
		case -5:
		case 53: // '5'
			// Because active is already true, the second test reduces to flag != 1. This branch
			// therefore runs for an active prompt whose flag is not 1, and every other case,
			// including no active prompt, goes to the branch further down.
			if (Core.battle.game.pending.active && (!Core.battle.game.pending.active || Core.battle.game.pending.flag != 1)) {
				Core.battle.game.screen = Core.battle.game.nextScreen(true);
				if (Core.battle.game.pending.action == 0 && Core.battle.game.pending.target == 1) {
					// A quest at stage 3 of type 3 goes to stage 4; any other quest goes to
					// stage 5.
					if (Core.battle.questDefs[Core.battle.game.pending.index].stage == 3 && Core.battle.questDefs[Core.battle.game.pending.index].type == 3)
						Core.battle.setQuestStage(Core.battle.game.pending.index, 4);
					else
						Core.battle.setQuestStage(Core.battle.game.pending.index, 5);
					Core.battle.refreshQuests();
				}
				// Action 3 discards one item from the bag and slot stored in target and index. A
				// stack that reaches 0 is removed. With extra 1, which in this file only
				// handleEquipKey sets, the entry under the cursor is also dropped from the
				// equipment list.
				if (Core.battle.game.pending.action == 3) {
					Core.battle.game.data.bags[Core.battle.game.pending.target].counts[Core.battle.game.pending.index]--;
					if (Core.battle.game.data.bags[Core.battle.game.pending.target].itemIds[Core.battle.game.pending.index] == 168)
						Core.battle.game.data.itemEffect = 0;
					if (Core.battle.game.data.bags[Core.battle.game.pending.target].counts[Core.battle.game.pending.index] == 0) {
						WorldLogic.removeItem(Core.battle.game.pending.target, Core.battle.game.pending.index);
						if (Core.battle.game.pending.extra == 1) {
							// With extra == 1 the entry at the cursor (row plus scroll) is removed
							// from the battle actor's slot list by shifting the later entries left.
							for (int i = Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset; i < Core.battle.battleActor.listCount - 1; i++) {
								Core.battle.battleActor.slots[i].page = Core.battle.battleActor.slots[i + 1].page;
								Core.battle.battleActor.slots[i].slot = Core.battle.battleActor.slots[i + 1].slot;
								Core.battle.battleActor.slots[i].itemId = Core.battle.battleActor.slots[i + 1].itemId;
								Core.battle.battleActor.slots[i].flag = Core.battle.battleActor.slots[i + 1].flag;
							}

							Core.battle.battleActor.listCount--;
						}
					}
					Core.battle.cursor.frameTimer = 7;
					Core.battle.cursor.state = 1;
					return;
				}
				// Action 21 deletes the save record named from the hero number and zeroes that
				// hero's exp, hp and mp in memory. Example: target 2 deletes hero2.sav.
				if (Core.battle.game.pending.action == 21) {
					String saveName = (new StringBuffer()).append("hero").append(Core.battle.game.pending.target).append(".sav").toString();
					SaveStore.delete(saveName);
					Core.battle.game.heroes[Core.battle.game.pending.target].exp = 0;
					Core.battle.game.heroes[Core.battle.game.pending.target].hp = 0;
					Core.battle.game.heroes[Core.battle.game.pending.target].mp = 0;
					Core.battle.showMessage(23, false, true);
					return;
				}
				// Here target and index carry spawn coordinates rather than a bag position.
				// saveHero and saveSettings run before spawnX and spawnY are assigned.
				if (Core.battle.game.pending.action == 25) {
					Core.battle.game.saveHero();
					Core.battle.game.saveSettings();
					Core.battle.game.data.spawnX = Core.battle.game.pending.target;
					Core.battle.game.data.spawnY = Core.battle.game.pending.index;
					return;
				}
				if (Core.battle.game.pending.action == 28) {
					Core.battle.game.screen = 11;
					Core.battle.pushScreen(32);
					Core.battle.pushScreen(25);
					Core.battle.game.enterField();
					return;
				}
				// Action 33 is a trip: index and extra hold the destination coordinates, and
				// target holds the destination map, which is stored in nextMap.
				if (Core.battle.game.pending.action == 33) {
					Core.battle.game.data.spawnX = Core.battle.game.pending.index;
					Core.battle.game.data.spawnY = Core.battle.game.pending.extra;
					Core.battle.game.data.posX = Core.battle.game.data.spawnX;
					Core.battle.game.data.posY = Core.battle.game.data.spawnY;
					Core.battle.battleActor.nextMap = (short) Core.battle.game.pending.target;
					// The scroll paid for the trip is the one the prompt noted in sourceBag and
					// columnIndex.
					Core.battle.game.pending.target = Core.battle.cursor.sourceBag;
					Core.battle.game.pending.index = Core.battle.cursor.columnIndex;
					// target and index are reused for the paid item only after the destination
					// values have been copied out above. Reversing the order would send the player
					// to the scroll's bag and slot numbers.
					Core.battle.game.data.bags[Core.battle.game.pending.target].counts[Core.battle.game.pending.index]--;
					if (Core.battle.game.data.bags[Core.battle.game.pending.target].counts[Core.battle.game.pending.index] == 0)
						WorldLogic.removeItem(Core.battle.game.pending.target, Core.battle.game.pending.index);
					Core.battle.game.data.state = 3;
					Core.battle.game.data.animFrame = 0;
					// Moves the player to the stored coordinates and enters screen 31 with transition
					// timer 16 from intro step 0.
					Core.battle.counter.transitionTimer = 16;
					Core.battle.game.screen = 31;
					Core.battle.counter.introStep = 0;
					return;
				}
				// Action 36 sorts the bag page in target. The bag screen's '0' key stores the bag
				// index in target before calling showMessage(36, ...).
				if (Core.battle.game.pending.action == 36) {
					WorldLogic.sortPage(Core.battle.game.pending.target);
					Core.battle.showMessage(37, false, false);
					return;
				}
				if (Core.battle.game.pending.action == 66) {
					Core.battle.game.pushState(Core.battle.game.screen);
					Core.battle.game.menu.active = 1;
					return;
				}
				if (Core.battle.game.pending.action == 69) {
					Core.battle.game.pushState(Core.battle.game.screen);
					Core.battle.game.menu.active = 1;
					Core.loadSprite(8, Core.battle.buttonFrame);
					Core.loadSprite(10, Core.battle.cursorSprite);
				}
				break;
			}
			// Reached when no prompt is active or flag is 1. It also restores the screen, releases
			// the cursor sprite if the prompt showed an icon, and then handles a second set of
			// actions.
			Core.battle.game.screen = Core.battle.game.nextScreen(true);
			if (Core.battle.game.pending.showIcon)
				Core.releaseSprite(Core.battle.cursorSprite);
			if (Core.battle.game.pending.action == 5) {
				Core.battle.setQuestStage(0, 3);
				Core.battle.refreshQuests();
				return;
			}
			if (Core.battle.game.pending.action == 6) {
				Core.battle.setQuestStage(0, 5);
				Core.battle.refreshQuests();
				return;
			}
			if (Core.battle.game.pending.action == 15) {
				return;
			}
			if (Core.battle.game.pending.action == 26) {
				Core.battle.counter.locked = 0;
				Core.battle.game.screen = 25;
				Core.battle.game.data.hp = Core.battle.game.data.maxHp;
				Core.battle.game.data.mp = Core.battle.game.data.maxMp;
				Core.battle.game.data.state = 3;
				Core.battle.battleActor.comboTimer = 45;
				return;
			}
			// Actions 51 and 71 clear menu.pressed and call nextScreen(true) a second time. Action
			// 49 does nothing more. Action 69 enters the field only when the screen restored above
			// is 25.
			if (Core.battle.game.pending.action != 49) {
				if (Core.battle.game.pending.action != 51 && Core.battle.game.pending.action != 71) {
					if (Core.battle.game.pending.action == 69 && Core.battle.game.screen == 25) {
						Core.battle.pushScreen(Core.battle.game.screen);
						Core.battle.game.screen = 11;
						Core.battle.game.enterField();
						return;
					}
					break;
				}
				Core.battle.game.menu.pressed = 0;
				Core.battle.game.screen = Core.battle.game.nextScreen(true);
				return;
			}
			break;

		case -4:
		case -3:
		case 52: // '4'
		case 54: // '6'
			// While a prompt is active, any side key flips flag between 0 and 1. Without an active
			// prompt these keys do nothing.
			if (Core.battle.game.pending.active) {
				Core.battle.game.pending.flag = (short) (Core.battle.game.pending.flag == 0 ? 1 : 0);
				return;
			}
			break;
		}
	}

	/**
	 * Uses slot (0 to 3) of the current tier. Example: tier 1 with slot 2 gives quickSlot 6. Nothing
	 * happens in states 10, 28 or at 1 or below, or while either cooldown for the slot is
	 * positive.
	 */
	private static void useQuickSlot(int slot)
	{
		int quickSlot = (Core.battle.game.data.tier << 2) + slot;
		// skill mp costs per tree, skill group and rank; 998 = half max mp, 999 = full max mp
		short[][][] mpCosts = { { { 4, 16, 28, 40, 60 }, { 8, 15, 30, 45, 70 }, { 25, 40, 60, 70, 90 }, { 50, 70, 90, 110, 130 },
				{ 60, 90, 120, 150, 180 }, { 100, 140, 180, 220, 260 } },
				{ { 5, 15, 30, 45, 60 }, { 10, 30, 50, 70, 90 }, { 20, 50, 80, 110, 140 }, { 50, 100, 150, 200, 250 },
				{ 70, 110, 150, 190, 230 }, { 999, 999, 999, 999, 999 } } };
		// altMpCosts is used when heroType is not 0. It has the same tree, group and column layout
		// and the same 998 and 999 markers.
		short[][][] altMpCosts = { { { 10, 20, 30, 40, 50 }, { 40, 80, 140, 180, 250 }, { 998, 998, 998, 998, 998 },
				{ 160, 200, 250, 300, 400 }, { 998, 998, 998, 998, 998 }, { 400, 500, 600, 800, 1000 } },
				{ { 10, 30, 60, 120, 180 }, { 30, 50, 100, 200, 300 }, { 998, 998, 998, 998, 998 }, { 220, 300, 350, 400, 500 },
				{ 350, 400, 500, 600, 700 }, { 999, 999, 999, 999, 999 } } };
		if (Core.battle.game.data.state != 10 && Core.battle.game.data.state != 28 && Core.battle.game.data.state > 1) {
			if (Core.battle.battleState.cooldowns[quickSlot] <= 0 && Core.battle.battleState.cooldownFlash[quickSlot] <= 0) {
				// Source 2 is a consumable item: apply it, use one, and clear the slot when the
				// stack runs out. In that case it returns before startCooldown, so an emptied slot
				// gets no cooldown.
				if (Core.battle.game.data.quickSlots[quickSlot].source == 2) {
					short bag = Core.battle.game.data.quickSlots[quickSlot].page;
					short bagSlot = Core.battle.game.data.quickSlots[quickSlot].slot;
					Core.battle.counter.itemDelay = 4;
					Core.battle.useItem(Core.battle.game.data.quickSlots[quickSlot].itemId);
					Core.battle.game.data.bags[bag].counts[bagSlot]--;
					if (Core.battle.game.data.bags[bag].counts[bagSlot] == 0) {
						WorldLogic.removeItem(bag, bagSlot);
						WorldLogic.unequipSlot(2, bag, bagSlot);
						return;
					}
					WorldLogic.startCooldown(quickSlot, 1);
					return;
				}
				// Source 3 handles items 218, 220 and 222. Item 220 opens only while quest 0 is at
				// stage 3. Every source 3 path ends with cooldown 0.
				if (Core.battle.game.data.quickSlots[quickSlot].source == 3) {
					if (Core.battle.game.data.quickSlots[quickSlot].itemId != 218) {
						if (Core.battle.game.data.quickSlots[quickSlot].itemId == 220 && Core.battle.questDefs[0].stage == 3) {
							Core.battle.useItem(Core.battle.game.data.quickSlots[quickSlot].itemId);
							WorldLogic.startCooldown(quickSlot, 0);
							return;
						}
						if (Core.battle.game.data.quickSlots[quickSlot].itemId == 222) {
							if (Core.battle.questDefs[0].stage != 3) {
								if (Core.battle.questDefs[0].stage == 3)
									Core.battle.useItem(Core.battle.game.data.quickSlots[quickSlot].itemId);
							} else {
								Core.battle.useItem(Core.battle.game.data.quickSlots[quickSlot].itemId);
							}
						}
					} else {
						Core.battle.useItem(Core.battle.game.data.quickSlots[quickSlot].itemId);
					}
					WorldLogic.startCooldown(quickSlot, 0);
					return;
				}
				// Skill sources (below 2) stop here while silenced or the slot holds
				// nothing.
				if (Core.battle.battleState.silenced)
					return;
				if (Core.battle.game.data.quickSlots[quickSlot].used == 0)
					return;
				short tree = Core.battle.game.data.quickSlots[quickSlot].page;
				short skillIndex = Core.battle.game.data.quickSlots[quickSlot].slot;
				if (Core.battle.game.data.quickSlots[quickSlot].source < 2) {
					int mpCost;
					// The cost row is picked by tree and group (skillIndex / 3); the
					// column is rank - 1 plus skillBonus, capped at column 4. Example: rank 3 with
					// bonus 1 uses column 3; rank 5 with bonus 1 uses column 4.
					if (Core.battle.game.data.heroType == 0) {
						if (Core.battle.game.data.skills[tree][skillIndex].rank + Core.battle.bonuses.skillBonus > 5)
							mpCost = mpCosts[tree][skillIndex / 3][4];
						else
							mpCost = mpCosts[tree][skillIndex / 3][Core.battle.game.data.skills[tree][skillIndex].rank - 1 + Core.battle.bonuses.skillBonus];
					} else if (Core.battle.game.data.skills[tree][skillIndex].rank + Core.battle.bonuses.skillBonus > 5)
						mpCost = altMpCosts[tree][skillIndex / 3][4];
					else
						mpCost = altMpCosts[tree][skillIndex / 3][Core.battle.game.data.skills[tree][skillIndex].rank - 1 + Core.battle.bonuses.skillBonus];
					// The markers are resolved against current max mp. Example: maxMp 300 gives
					// 150 for 998 and 300 for 999.
					if (mpCost == 998)
						mpCost = Core.battle.game.data.maxMp / 2;
					else if (mpCost == 999)
						mpCost = Core.battle.game.data.maxMp;
					// With too little mp the cast stops before anything changes, so the slot gets
					// no cooldown and the state stays as it was.
					if (Core.battle.game.data.mp < mpCost)
						return;
					// healBonus returns a percentage of the mp spent as hp, capped at maxHp.
					// Example: cost 60 with bonus 25 heals 15, using integer division.
					if (Core.battle.bonuses.healBonus > 0) {
						Core.battle.game.data.hp += (mpCost * Core.battle.bonuses.healBonus) / 100;
						Core.battle.game.data.hp = Core.min(Core.battle.game.data.hp, Core.battle.game.data.maxHp);
					}
					Core.battle.game.data.mp -= mpCost;
					Core.battle.game.data.mp = Core.max(Core.battle.game.data.mp, 0);
				}
				// From here on, every skill source with enough mp enters state 10 with animFrame
				// and phaseCount reset. startAction lets action 5 in state 10 be steered only
				// while castFlag is 0, and case 5 below sets it to 1.
				Core.battle.game.data.state = 10;
				Core.battle.game.data.animFrame = 0;
				Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
				Core.battle.counter.castFlag = 0;
				Core.battle.counter.locked = 0;
				Core.battle.game.data.phaseCount = 0;
				Core.battle.game.data.skills[tree][skillIndex].useCount++;
				// Counts skill uses toward the required total only while quest 0 is at stage 3,
				// and shows the count against the name of quest skill.tier.
				if (Core.battle.questDefs[0].stage == 3 && Core.battle.game.data.skill.required > 0 && Core.battle.game.data.skills[tree][skillIndex].useCount >= Core.battle.game.data.skill.required) {
					Core.battle.game.data.skill.used++;
					Core.battle.counter.messageTimer = 60;
					Core.battle.counter.messageText = "";
					Core.battle.counter.messageTitle = null;
					Core.battle.counter.messageText = (new StringBuffer()).append("$7\u4F7F\u7528\u6280\u80FD ").append(Core.battle.game.data.skill.used).append("/").append(Core.battle.questDefs[Core.battle.game.data.skill.quest].name[0]).toString();
				}
				// The pressed slot is kept in battleState so the cases below start the cooldown on
				// that slot.
				Core.battle.battleState.quickSlot = quickSlot;
				Core.battle.battleState.timer = 0;
				Core.battle.battleState.skill6Bonus = 0;
				Core.battle.battleState.power = 0;
				if (Core.battle.game.data.heroType == 0) {
					// itemId / 3 + 1 picks the action 1 to 6. Example: itemIds 3 to 5 give action
					// 2. Only heroType 0 starts a cast here.
					switch (Core.battle.game.data.quickSlots[quickSlot].itemId / 3 + 1) {
					case 1:
						Core.battle.game.data.action = 1;
						Core.loadSprite(103, Core.battle.ringSprite);
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.heroSprite, 11, 4);
						for (int i = 0; i < 6; i++) {
							Core.heroLogic.offsetX[i] = Core.randomRange(0, 10);
							Core.heroLogic.offsetY[i] = Core.randomRange(0, 10);
						}

						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 5);
						return;

					case 2:
						Core.battle.game.data.action = 2;
						Core.loadSprite(105, Core.battle.skill2Sprite);
						Core.battle.counter.castFlag = 1;
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.skill2Sprite, 13, 4);
						// Power adds 10 per rank of this skill (with the bonus) and 10 per rank of
						// the next skill; frameCount uses the previous skill's rank. Example: ranks
						// 2 (this), 1 (next) and 1 (previous) with no bonus give power 30 and
						// frameCount (30 + 1) * 15 = 465.
						Core.battle.battleState.power = (Core.battle.game.data.skills[tree][skillIndex].rank + Core.battle.bonuses.skillBonus) * 10;
						Core.battle.battleState.power = Core.battle.battleState.power + Core.battle.game.data.skills[tree][skillIndex + 1].rank * 10;
						// Case 2 reads the skills at skillIndex - 1 and skillIndex + 1, and case 6
						// does the same, so the skill used must have a neighbour on both sides in
						// its tree or the index leaves the array.
						Core.battle.battleState.powerTimer = (30 + Core.battle.game.data.skills[tree][skillIndex - 1].rank) * 15;
						Core.battle.refreshStats();
						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 40);
						return;

					case 3:
						Core.battle.game.data.action = 3;
						Core.battle.counter.castFlag = 1;
						Core.loadSprite(102, Core.battle.castSprite);
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.castSprite, 11, 4);
						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 15);
						return;

					case 4:
						Core.battle.game.data.action = 4;
						Core.battle.counter.castFlag = 1;
						Core.loadSprite(102, Core.battle.castSprite);
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.castSprite, 11, 4);
						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 25);
						return;

					case 5:
						Core.battle.game.data.action = 5;
						Core.battle.counter.castFlag = 1;
						Core.battle.game.data.phaseCount = 3;
						Core.loadSprite(102, Core.battle.castSprite);
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.castSprite, 11, 4);
						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 40);
						return;

					case 6:
						Core.battle.game.data.action = 6;
						Core.battle.counter.castFlag = 1;
						Core.loadSprite(102, Core.battle.castSprite);
						Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.castSprite, 11, 4);
						// Example: previous skill rank 2 gives timer (5 + 2) * 15 = 105. Next
						// skill rank 3 gives skill6Bonus 4, and rank 0 leaves it at 0.
						Core.battle.battleState.timer = (5 + Core.battle.game.data.skills[tree][skillIndex - 1].rank) * 15;
						if (Core.battle.game.data.skills[tree][skillIndex + 1].rank > 0)
							Core.battle.battleState.skill6Bonus = Core.battle.game.data.skills[tree][skillIndex + 1].rank + 1;
						WorldLogic.startCooldown(Core.battle.battleState.quickSlot, 55);
						break;
					}
				}
				return;
			}
			return;
		}
	}

	/**
	 * Starts a walk, dash or turn toward facing (0, 2, 4 or 6). It returns at once while
	 * game.busy is set, and every call that passes sets it; nothing here clears it.
	 */
	private static void startAction(short facing)
	{
		if (Core.battle.game.busy)
			return;
		Core.battle.game.busy = true;
		// State 3 walks or dashes, state 9 switches to walking, state 10 with action 5 and
		// castFlag 0 only turns, and states 6 and 7 stop or turn. Any other state only has busy
		// set.
		if (Core.battle.game.data.state == 3) {
			// A second press toward the current facing while dashWindow is running and
			// dashCooldown is 0 makes a dash. In a peaceful zone (zoneLevel 1 or below) on
			// screen 25 it walks again; otherwise it enters state 6 and records the start position.
			if (Core.battle.game.dashWindow > 0 && Core.battle.counter.dashCooldown == 0 && Core.battle.game.data.direction == facing) {
				if (Core.battle.game.screen == 25 && Core.battle.zoneLevel(Core.battle.map.id) <= 1) {
					// The walk speed is 11 plus attackBonus, capped at 15. Example: bonus 6 still
					// gives 15.
					Core.battle.game.data.walkSpeed = (short) (11 + Core.battle.bonuses.attackBonus);
					Core.battle.game.data.walkSpeed = (short) Core.min(15, Core.battle.game.data.walkSpeed);
					Core.battle.game.data.state = 4;
					Core.battle.game.data.direction = facing;
					Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
					Core.battle.game.data.animFrame = 0;
					Core.battle.counter.dashCooldown = 0;
				} else {
					// The dash records its start position in anchorX and anchorY and sets
					// dashCooldown to 4. The dash test above requires dashCooldown 0, so this
					// blocks a second dash until it is back at 0.
					Core.battle.game.data.state = 6;
					Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
					Core.battle.game.data.animFrame = 0;
					Core.battle.game.data.timer = 1;
					Core.battle.game.data.walkSpeed = 11;
					Core.battle.counter.dashCooldown = 4;
					Core.battle.counter.anchorX = Core.battle.game.data.posX;
					Core.battle.counter.anchorY = Core.battle.game.data.posY;
				}
			} else {
				Core.battle.game.data.walkSpeed = (short) (11 + Core.battle.bonuses.attackBonus);
				Core.battle.game.data.walkSpeed = (short) Core.min(15, Core.battle.game.data.walkSpeed);
				Core.battle.game.data.state = 4;
				Core.battle.game.data.direction = facing;
				Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
				Core.battle.game.data.animFrame = 0;
			}
			// moveStep copies whichever walkSpeed the branch chose. Example: a dash gives 11, and
			// a walk with attackBonus 2 gives 13.
			Core.battle.counter.moveStep = Core.battle.game.data.walkSpeed;
			// Each walk started from state 3 restarts this 5-tick window for the dash check
			// above.
			Core.battle.game.dashWindow = 5;
		} else if (Core.battle.game.data.state == 9) {
			Core.battle.game.data.walkSpeed = (short) (11 + Core.battle.bonuses.attackBonus);
			Core.battle.game.data.walkSpeed = (short) Core.min(15, Core.battle.game.data.walkSpeed);
			Core.battle.counter.moveStep = Core.battle.game.data.walkSpeed;
			Core.battle.game.data.state = 4;
			Core.battle.game.data.direction = facing;
			Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
			Core.battle.game.data.animFrame = 0;
		} else
		if (Core.battle.game.data.state == 10 && Core.battle.game.data.action == 5 && Core.battle.counter.castFlag == 0) {
			Core.battle.game.data.direction = facing;
			Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
			Core.battle.battleActor.steering = 1;
		} else
		if (Core.battle.game.data.state == 6 || Core.battle.game.data.state == 7) {
			// Pressing toward the current facing drops back to state 3 at speed 11. Any other
			// facing only turns.
			if (Core.battle.game.data.direction == facing) {
				Core.battle.game.data.walkSpeed = 11;
				Core.battle.counter.moveStep = Core.battle.game.data.walkSpeed;
				Core.battle.game.data.state = 3;
			} else {
				Core.battle.game.data.direction = facing;
				Core.battle.game.data.angle = Core.battle.game.data.direction * 45;
			}
		}
	}

	/**
	 * Shop and sell menu. Cursor states: 0 bag tabs, 1 categories, 2 item list, 3 buy prompt, 4
	 * bag grid, 5 sell prompt. lastCategory is the last category index, 7 or 5 on page 1.
	 */
	static void handleShopKey(int key)
	{
		int lastCategory = 7;
		if (Core.battle.cursor.pageIndex == 1)
			lastCategory = 5;
		switch (key) {
		// -7 steps back one level: 1 to 0, 2 to 1, 4 to 0 and 5 to 4. From state 0 it leaves the
		// shop for screen 25, and state 3 ignores it.
		case -7:
			if (Core.battle.cursor.state == 0) {
				Core.battle.pushScreen(Core.battle.game.screen);
				Core.battle.game.screen = 25;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.state = 1;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 5) {
				Core.battle.cursor.state = 4;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.state = 4;
				Core.battle.cursor.itemIndex = 0;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 2;
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.scrollOffset = 0;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				// Only an available entry opens the buy prompt. An unavailable one leaves the
				// cursor in the list.
				if (Core.battle.battleActor.shopEntries[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].available) {
					Core.battle.cursor.state = 3;
					Core.battle.cursor.subIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 3) {
				// subIndex 0 confirms the purchase and 1 just returns to the list. Both paths
				// restart frameTimer.
				if (Core.battle.cursor.subIndex == 0) {
					Core.battle.cursor.state = 2;
					if (Core.battle.game.data.gold < Core.battle.battleActor.shopEntries[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].price)
						Core.battle.showMessage(8, false, true);
					else {
						// Gold is taken only after addItem succeeds, so a failed add costs nothing
						// and shows message 20. Purchases on page 1 are saved at once with
						// saveHero.
						boolean added = WorldLogic.addItem((short) Core.battle.battleActor.shopEntries[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].itemId, 1);
						if (added) {
							Core.battle.game.data.gold -= Core.battle.battleActor.shopEntries[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].price;
							if (Core.battle.cursor.pageIndex == 1)
								Core.battle.game.saveHero();
							Core.battle.showMessage(15, false, true);
						} else {
							Core.battle.showMessage(20, false, false);
						}
					}
				} else {
					Core.battle.cursor.state = 2;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// An empty slot (count 0 or below) ignores confirm.
				if (Core.battle.game.data.bags[Core.battle.cursor.groupIndex].counts[Core.battle.cursor.itemIndex] <= 0)
					return;
				short itemId = Core.battle.game.data.bags[Core.battle.cursor.groupIndex].itemIds[Core.battle.cursor.itemIndex];
				// Items with hidden 1, or in category 8 or 10, cannot be sold and show message 18.
				// Equipped items show message 17 instead of the sell prompt.
				if (Core.battle.items[itemId].hidden != 1 && Core.battle.items[itemId].category != 10 && Core.battle.items[itemId].category != 8) {
					if (Core.battle.game.data.bags[Core.battle.cursor.groupIndex].equipped[Core.battle.cursor.itemIndex])
						Core.battle.showMessage(17, false, true);
					else {
						Core.battle.cursor.state = 5;
						Core.battle.cursor.subIndex = 0;
					}
				} else {
					Core.battle.showMessage(18, false, true);
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 5) {
				if (Core.battle.cursor.subIndex == 0) {
					// Sells the whole stack: sellPrice times count. Example: 4 at 25 each adds
					// 100.
					Core.battle.game.data.gold += Core.battle.items[Core.battle.game.data.bags[Core.battle.cursor.groupIndex].itemIds[Core.battle.cursor.itemIndex]].sellPrice * Core.battle.game.data.bags[Core.battle.cursor.groupIndex].counts[Core.battle.cursor.itemIndex];
					WorldLogic.removeItem(Core.battle.cursor.groupIndex, Core.battle.cursor.itemIndex);
					Core.battle.cursor.frameTimer = 7;
					Core.battle.showMessage(16, false, false);
					Core.battle.cursor.state = 4;
					return;
				}
				Core.battle.cursor.state = 4;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 0) {
				// Bag tabs wrap. Example: with 3 bags, moving on from bag 2 wraps to bag 0.
				if (++Core.battle.cursor.groupIndex >= Core.battle.game.data.bagCount) {
					Core.battle.cursor.groupIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.scrollOffset = 0;
				// Changing category resets the scroll and rebuilds the list with buildShopList for
				// the new category and the current page.
				if (++Core.battle.cursor.itemIndex > lastCategory)
					Core.battle.cursor.itemIndex = 0;
				WorldLogic.buildShopList(Core.battle.cursor.itemIndex, Core.battle.cursor.pageIndex);
				return;
			}
			if (Core.battle.cursor.state == 2) {
				// Eight rows (0 to 7) are visible. Past row 7 the list scrolls while entries
				// remain. Example: listCount 10, row 7, scroll 1: the next press tests 8 + 1 = 9 <
				// 10 and scrolls to 2, and the press after that stops.
				if (++Core.battle.cursor.slotIndex > 7) {
					if (Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset < Core.battle.battleActor.listCount)
						Core.battle.cursor.scrollOffset++;
					Core.battle.cursor.slotIndex = 7;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// The sell grid is 8 wide. Moving right from the last column wraps to the first
				// column of the same row. Example: index 15 becomes 8.
				if (Core.battle.cursor.itemIndex % 8 + 1 > 7)
					Core.battle.cursor.itemIndex -= 7;
				else
					Core.battle.cursor.itemIndex++;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 5) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.groupIndex < 0) {
					Core.battle.cursor.groupIndex = Core.battle.game.data.bagCount - 1;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.scrollOffset = 0;
				if (--Core.battle.cursor.itemIndex < 0)
					Core.battle.cursor.itemIndex = lastCategory;
				WorldLogic.buildShopList(Core.battle.cursor.itemIndex, Core.battle.cursor.pageIndex);
				return;
			}
			if (Core.battle.cursor.state == 2) {
				if (--Core.battle.cursor.slotIndex < 0) {
					if (Core.battle.cursor.scrollOffset > 0)
						Core.battle.cursor.scrollOffset--;
					Core.battle.cursor.slotIndex = 0;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// Moving left from the first column wraps to the last column of the same row.
				// Example: index 8 becomes 15.
				if (Core.battle.cursor.itemIndex % 8 - 1 < 0)
					Core.battle.cursor.itemIndex += 7;
				else
					Core.battle.cursor.itemIndex--;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 5) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.state = 1;
				Core.battle.cursor.itemIndex = 0;
				WorldLogic.buildShopList(0, Core.battle.cursor.pageIndex);
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 2;
				Core.battle.cursor.slotIndex = 0;
				return;
			}
			// '8' adds 8 to move one row in the 3-row grid, but only from rows 0 and 1 (index
			// below 16).
			if (Core.battle.cursor.state == 4 && Core.battle.cursor.itemIndex < 16) {
				Core.battle.cursor.itemIndex += 8;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.state = 1;
				return;
			}
			if (Core.battle.cursor.state == 4 && Core.battle.cursor.itemIndex > 7) {
				Core.battle.cursor.itemIndex -= 8;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			break;

		case 42: // '*'
			// '*' toggles selectFlag only in the item list (2) and the bag grid (4).
			if (Core.battle.cursor.state != 2 && Core.battle.cursor.state != 4)
				break;
			Core.battle.cursor.selectFlag = (short) (Core.battle.cursor.selectFlag == 0 ? 1 : 0);
			break;
		}
	}

	/**
	 * Skill trainer list. Five rows are visible (groupIndex 0 to 4) over trainCount entries, with
	 * scrollOffset adding the rest.
	 */
	static void handleTrainerKey(int key)
	{
		int tree = 0;
		switch (key) {
		case -7:
			if (Core.battle.cursor.state == 0) {
				Core.battle.pushScreen(Core.battle.game.screen);
				Core.battle.game.screen = 25;
				Core.battle.game.menuMode = 0;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 0;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				// Confirm on a row past the end of the list does nothing.
				if (Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset >= Core.battle.battleActor.trainCount)
					return;
				Core.battle.cursor.state = 1;
				Core.battle.cursor.itemIndex = 0;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.cursor.itemIndex == 0) {
					// Entry ids number the skills of both trees in one range: id / 18 is the tree
					// and id % 18 is the skill. Example: id 20 is tree 1, skill 2.
					short skillId = Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].id;
					if (Core.battle.game.data.level < Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].requiredLevel) {
						Core.battle.cursor.state = 0;
						Core.battle.showMessage(24, false, false);
						return;
					}
					// The learned skill must already be at least at the entry's rank value.
					// Otherwise message 62 is shown and nothing is paid.
					if (Core.battle.game.data.skills[skillId / 18][skillId % 18].rank < Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].rank) {
						Core.battle.cursor.state = 0;
						Core.battle.showMessage(62, false, false);
						return;
					}
					if (Core.battle.game.data.gold < Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].costGold) {
						Core.battle.cursor.state = 0;
						Core.battle.showMessage(8, false, false);
						return;
					}
					int skillIndex;
					// The tree and skillIndex found by subtracting 18 match the / and % split
					// above for ids below 36.
					if ((skillIndex = Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].id) >= 18) {
						skillIndex -= 18;
						tree = 1;
					}
					Core.battle.game.data.gold -= Core.battle.battleActor.trainEntries[Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset].costGold;
					Core.battle.game.data.skills[tree][skillIndex].rank++;
					WorldLogic.buildTrainList();
					Core.battle.cursor.state = 0;
					Core.battle.showMessage(7, false, false);
					return;
				}
				Core.battle.cursor.state = 0;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.itemIndex = Core.battle.cursor.itemIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.itemIndex = Core.battle.cursor.itemIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			// Five rows are visible. Down stops at the last entry, and past row 4 it scrolls while
			// later entries exist. Example: trainCount 8, row 4, scroll 2 shows entry 6. The next
			// press scrolls to 3 and shows entry 7, and the press after that leaves the scroll
			// unchanged.
			if (Core.battle.cursor.state == 0 && Core.battle.cursor.groupIndex + 1 != Core.battle.battleActor.trainCount) {
				if (++Core.battle.cursor.groupIndex > 4) {
					Core.battle.cursor.groupIndex = 4;
					if (Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset < Core.battle.battleActor.trainCount - 1)
						Core.battle.cursor.scrollOffset++;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.groupIndex < 0) {
					Core.battle.cursor.groupIndex = 0;
					if (Core.battle.cursor.scrollOffset > 0)
						Core.battle.cursor.scrollOffset--;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			break;

		case 42: // '*'
			// '*' does nothing when the row is past the end of the list.
			if (Core.battle.cursor.groupIndex + Core.battle.cursor.scrollOffset >= Core.battle.battleActor.trainCount)
				return;
			Core.battle.cursor.selectFlag = (short) (Core.battle.cursor.selectFlag == 0 ? 1 : 0);
			Core.battle.cursor.frameTimer = 7;
			break;
		}
	}

	/**
	 * Key handling during scripted events. Command kind 11 with flag 1 forwards keys, chosen by sub,
	 * to the normal handlers, so tutorials accept only the key being taught.
	 */
	final void handleEventKey(int key)
	{
		switch (key)
		{
		case -7:
			// With a forwarding command (kind 11, flag 1), sub 4 opens the hub once, moving
			// fadeTimer from 0 to 1, and sets dialogState 1. Sub 7 moves fadeTimer from 1 to 2
			// once the cursor is in state 1.
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1) {
				if (Core.battle.commands[Core.battle.commandPointer].sub == 4 && Core.battle.counter.fadeTimer == 0) {
					Core.battle.counter.fadeTimer = 1;
					Core.battle.openHub();
					Core.battle.counter.dialogState = 1;
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.cursor.state == 1 && Core.battle.counter.fadeTimer == 1)
					Core.battle.counter.fadeTimer = 2;
			}
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.commands[Core.battle.commandPointer].kind == 1) {
				// The first confirm completes the text (lineMode 2); later ones move two lines forward
				// until lineIndex + 2 reaches lineCount, then the command ends and play resumes.
				if (Core.battle.commands[Core.battle.commandPointer].kind == 1 && Core.battle.dialogText.lineMode < 2) {
					Core.battle.dialogText.lineMode = 2;
					return;
				}
				if (Core.battle.dialogText.lineIndex + 2 < Core.battle.dialogText.lineCount) {
					Core.battle.dialogText.lineIndex += 2;
					Core.battle.dialogText.lineMode = 0;
					Core.battle.dialogText.charCount = 0;
					return;
				}
				Core.battle.commandPointer++;
				Core.battle.paused = false;
				return;
			}
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11) {
				// Kind 11 with flag 0 is a plain wait that any confirm ends. With flag 1, confirm
				// is forwarded only by sub 2, by sub 6 when the cursor is at itemIndex 0 and
				// slotIndex 1, and by sub 7 while fadeTimer and columnIndex are 0.
				if (Core.battle.commands[Core.battle.commandPointer].flag == 0) {
					Core.battle.commandPointer++;
					Core.battle.paused = false;
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].flag == 1) {
					if (Core.battle.commands[Core.battle.commandPointer].toggled == 1)
						Core.battle.commands[Core.battle.commandPointer].toggled = 0;
					if (Core.battle.commands[Core.battle.commandPointer].sub != 1) {
						if (Core.battle.commands[Core.battle.commandPointer].sub == 2) {
							handleKey(key);
							return;
						}
						if (Core.battle.commands[Core.battle.commandPointer].sub == 6) {
							if (Core.battle.cursor.itemIndex == 0 && Core.battle.cursor.slotIndex == 1) {
								handleSkillKey(key);
								Core.battle.counter.fadeTimer = 1;
								return;
							}
							break;
						}
						if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.counter.fadeTimer == 0 && Core.battle.cursor.columnIndex == 0) {
							handleSkillKey(key);
							return;
						}
					}
				}
			}
			break;

		case 54: // '6'
		case -4:
			// Subs 1, 2 and 8 pass the key to handleKey. Sub 3 calls startAction directly,
			// skipping handleKey's busyTimer and lock checks. Sub 5 goes to handleMenuKey on this
			// key only. Sub 6 goes to handleSkillKey, and sub 7 does too while fadeTimer is 0.
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1) {
				if (Core.battle.commands[Core.battle.commandPointer].sub == 1) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 2) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 3) {
					startAction((short) 0);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 5) {
					handleMenuKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 6) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.counter.fadeTimer == 0) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 8) {
					handleKey(key);
					return;
				}
			}
			break;

		case 52: // '4'
		case -3:
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1) {
				if (Core.battle.commands[Core.battle.commandPointer].sub == 1) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 2) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 3) {
					startAction((short) 4);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 6) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.counter.fadeTimer == 0) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 8) {
					handleKey(key);
					return;
				}
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1) {
				if (Core.battle.commands[Core.battle.commandPointer].sub == 1) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 2) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 3) {
					startAction((short) 6);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 6) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.counter.fadeTimer == 0) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 8) {
					handleKey(key);
					return;
				}
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1) {
				if (Core.battle.commands[Core.battle.commandPointer].sub == 1) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 2) {
					handleKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 3) {
					startAction((short) 2);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 6) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 7 && Core.battle.counter.fadeTimer == 0) {
					handleSkillKey(key);
					return;
				}
				if (Core.battle.commands[Core.battle.commandPointer].sub == 8) {
					handleKey(key);
					return;
				}
			}
			break;

		case 35: // '#'
			// '#' leaves the event. It is refused while the current command is already kind 14 or
			// canSkip is false.
			if (Core.battle.commands[Core.battle.commandPointer].kind == 14)
				return;
			if (!Core.battle.canSkip)
				return;
			// Commands compact once the id reaches 394, before a new command index is taken.
			if (Core.battle.commands[Core.battle.commandPointer].id >= 394)
				Core.battle.compactCommands();
			Core.battle.game.data.state = 3;
			// Saves the current command so the script can return to it, takes the event's next free
			// command index and advances it, then marks the new command as kind 14.
			Core.battle.counter.phase = Core.battle.commandPointer;
			Core.battle.commandPointer = Core.battle.events[Core.battle.eventIndex].commandCount;
			Core.battle.events[Core.battle.eventIndex].commandCount++;
			Core.battle.counter.fadeTimer = 12;
			Core.battle.paused = true;
			Core.battle.commands[Core.battle.commandPointer].kind = 14;
			return;

		case 49: // '1'
			// '1' uses quick slot 0 only under sub 8, calling useQuickSlot directly, so
			// handleKey's zoneLevel test for '1' is not applied.
			if (Core.battle.commands[Core.battle.commandPointer].kind == 11 && Core.battle.commands[Core.battle.commandPointer].flag == 1 && Core.battle.commands[Core.battle.commandPointer].sub == 8) {
				useQuickSlot(0);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Menu hub with six entries (groupIndex 0 to 5) chosen with the side keys, which wrap. Confirm
	 * opens screen number groupIndex after resetting every cursor field, and prepares screens 0 to
	 * 3. While actionMode is -2 every key is ignored.
	 */
	final void handleMenuKey(int key)
	{
		if (Core.battle.cursor.actionMode == -2)
			return;
		switch (key) {
		case -7:
			Core.battle.pushScreen(Core.battle.game.screen);
			Core.battle.game.screen = 25;
			Core.battle.game.menuMode = 0;
			break;

		case 53: // '5'
		case -5:
			// Confirm is ignored on screen 28.
			if (Core.battle.game.screen != 28) {
				Core.battle.game.screen = Core.battle.cursor.groupIndex;
				Core.battle.cursor.itemIndex = 0;
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.subIndex = 0;
				Core.battle.cursor.columnIndex = 0;
				Core.battle.cursor.pageIndex = 0;
				Core.battle.cursor.actionMode = 0;
				Core.battle.cursor.state = 0;
				Core.battle.cursor.selectFlag = 0;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.sourceBag = 0;
				Core.battle.cursor.cooldown = 0;
				// Screen 0 clears the five addedPoints counters that handleStatKey uses to undo
				// added points, so each visit starts from zero.
				if (Core.battle.game.screen == 0) {
					Core.fillArray(Core.battle.battleActor.addedPoints, 0, 5);
					Core.battle.refreshPreview(0, 1);
					return;
				}
				if (Core.battle.game.screen == 1) {
					// The cursor starts on the first equipment slot whose flag is set, or on slot
					// 0 when none is set.
					Core.battle.cursor.itemIndex = -1;
					for (int j = 0; j < 6; j++)
						if (Core.battle.game.data.equipSlots[j].flag != 0 && Core.battle.cursor.itemIndex == -1)
							Core.battle.cursor.itemIndex = j;

					if (Core.battle.cursor.itemIndex == -1)
						Core.battle.cursor.itemIndex = 0;
					WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
					WorldLogic.loadIcons(1);
					Core.battle.game.data.state = 4;
					if (Core.battle.game.data.heroType == 0) {
						Core.battle.cursor.pageIndex = Core.lastFrameOf(Core.battle.heroSprite, Core.battle.game.data.state, 4);
						return;
					}
					break;
				}
				if (Core.battle.game.screen == 2) {
					WorldLogic.loadIcons(2);
					WorldLogic.sortPage(0);
					return;
				}
				if (Core.battle.game.screen == 3) {
					Core.battle.cursor.state = 1;
					WorldLogic.loadIcons(3);
					return;
				}
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (++Core.battle.cursor.groupIndex > 5) {
				Core.battle.cursor.groupIndex = 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (--Core.battle.cursor.groupIndex < 0) {
				Core.battle.cursor.groupIndex = 5;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			// '8' acts as confirm by calling this handler again with -5.
			handleMenuKey(-5);
			return;
		}
	}

	/**
	 * Stat point screen. addedPoints[0] to [3] count the points added to each stat during this
	 * visit and [4] their total, so cancel can undo them exactly.
	 */
	static void handleStatKey(int key)
	{
		// Stat point screen: state 0 picks one of four stats, and state 1 is the keep or undo
		// choice (slotIndex 0 keeps, 1 undoes).
		switch (key) {
		case -7:
			// Back with any point added opens the keep or undo choice. With none added, it leaves
			// for screen 32.
			if (Core.battle.cursor.state == 0) {
				int k;
				for (k = 0; k < 4; k++)
					if (Core.battle.battleActor.addedPoints[k] > 0) {
						Core.battle.cursor.state = 1;
						Core.battle.cursor.slotIndex = 0;
						break;
					}
				if (k == 4) {
					Core.battle.cursor.actionMode = -1;
					Core.battle.game.screen = 32;
				}
			}
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				// With no free points left, confirm opens the same choice if any point was added,
				// and otherwise does nothing.
				if (Core.battle.game.data.freePoints == 0) {
					for (int k = 0; k < 4; k++)
						if (Core.battle.battleActor.addedPoints[k] > 0) {
							Core.battle.cursor.state = 1;
							Core.battle.cursor.slotIndex = 0;
							return;
						}
					return;
				}
				// itemIndex 0 to 3 picks statA to statD, and the final else covers 3. refreshStats
				// and the preview run after the raise, and the counters after that.
				if (Core.battle.cursor.itemIndex == 0)
					Core.battle.game.data.statA++;
				else
				if (Core.battle.cursor.itemIndex == 1)
					Core.battle.game.data.statB++;
				else
				if (Core.battle.cursor.itemIndex == 2)
					Core.battle.game.data.statC++;
				else
					Core.battle.game.data.statD++;
				Core.battle.refreshStats();
				Core.battle.refreshPreview(0, (short) (Core.battle.cursor.itemIndex + 1));
				Core.battle.battleActor.addedPoints[Core.battle.cursor.itemIndex]++;
				Core.battle.battleActor.addedPoints[4]++;
				Core.battle.game.data.freePoints--;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.cursor.slotIndex == 0) {
					Core.battle.game.screen = 32;
					Core.battle.cursor.actionMode = -1;
					Core.battle.refreshStats();
					Core.battle.game.data.shownHp = Core.battle.game.data.maxHp;
					Core.battle.game.data.shownMp = Core.battle.game.data.maxMp;
					return;
				}
				// Undo subtracts each counter and refunds their total. Example: 2 points in A and
				// 1 in C give A - 2, C - 1 and freePoints + 3. The counters are not cleared here;
				// handleMenuKey clears them on the next visit.
				Core.battle.game.data.statA -= Core.battle.battleActor.addedPoints[0];
				Core.battle.game.data.statB -= Core.battle.battleActor.addedPoints[1];
				Core.battle.game.data.statC -= Core.battle.battleActor.addedPoints[2];
				Core.battle.game.data.statD -= Core.battle.battleActor.addedPoints[3];
				Core.battle.game.data.freePoints += Core.battle.battleActor.addedPoints[4];
				Core.battle.refreshStats();
				Core.battle.cursor.actionMode = -1;
				Core.battle.game.screen = 32;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.state = 0;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 0) {
				if (++Core.battle.cursor.itemIndex > 3)
					Core.battle.cursor.itemIndex = 0;
				Core.battle.refreshPreview(0, (short) (Core.battle.cursor.itemIndex + 1));
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.slotIndex = Core.battle.cursor.slotIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.itemIndex < 0)
					Core.battle.cursor.itemIndex = 3;
				Core.battle.refreshPreview(0, (short) (Core.battle.cursor.itemIndex + 1));
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.slotIndex = Core.battle.cursor.slotIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.state == 0) {
				// The four stats form a 2 by 2 grid, and '8' and '2' both move between the rows.
				// Example: 1 becomes 3 and 3 becomes 1.
				if (Core.battle.cursor.itemIndex < 2)
					Core.battle.cursor.itemIndex += 2;
				else
					Core.battle.cursor.itemIndex -= 2;
				Core.battle.refreshPreview(0, (short) (Core.battle.cursor.itemIndex + 1));
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 0) {
				if (Core.battle.cursor.itemIndex > 1)
					Core.battle.cursor.itemIndex -= 2;
				else
					Core.battle.cursor.itemIndex += 2;
				Core.battle.refreshPreview(0, (short) (Core.battle.cursor.itemIndex + 1));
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
	 * Equipment screen: state 0 picks one of six equipment slots, state 1 the candidate list for
	 * that slot, and state 2 a choice of equip (subIndex 0) or discard (1). A positive cooldown
	 * blocks every key, and each change sets it to 12.
	 */
	static void handleEquipKey(int key) {
		if (Core.battle.cursor.cooldown > 0)
			return;
		switch (key) {
		case -7:
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.itemIndex = 0;
				Core.battle.game.screen = 32;
				Core.battle.cursor.actionMode = -1;
			} else if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.state = 0;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.scrollOffset = 0;
			} else if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.state = 1;
			}
			Core.battle.cursor.scrollOffset = 0;
			return;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0 && Core.battle.battleActor.listCount > 0) {
				WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				if (Core.battle.battleActor.listCount > 0) {
					Core.battle.cursor.slotIndex = 0;
					Core.battle.cursor.state = 1;
					Core.battle.cursor.frameTimer = 7;
					Core.battle.cursor.cooldown = -1;
					Core.battle.refreshPreview((short) Core.battle.cursor.itemIndex, 0);
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 1 && Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset < Core.battle.battleActor.listCount) {
				Core.battle.cursor.state = 2;
				Core.battle.cursor.subIndex = 0;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				if (Core.battle.cursor.subIndex == 0) {
					// A candidate that is already worn (flag set) is unequipped on confirm.
					// Otherwise the item that was in the slot is unmarked in its bag first, so
					// only the new item stays marked equipped.
					if (Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].flag != 0) {
						short bagSlot = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].slot;
						short bag = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].page;
						Core.battle.game.data.bags[bag].equipped[bagSlot] = false;
						Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].itemId = 0;
						Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].slotIndex = 0;
						Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].bag = 0;
						Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag = 0;
						Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].flag = 0;
						Core.battle.refreshStats();
						Core.battle.cursor.cooldown = 12;
						Core.battle.cursor.state = 1;
						return;
					}
					if (Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag != 0) {
						short oldSlot = Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].slotIndex;
						short oldBag = Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].bag;
						Core.battle.game.data.bags[oldBag].equipped[oldSlot] = false;
					}
					short bagSlot = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].slot;
					short bag = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].page;
					Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].itemId = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].itemId;
					Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].slotIndex = bagSlot;
					Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].bag = bag;
					Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag = 1;
					Core.battle.game.data.bags[bag].equipped[bagSlot] = true;
					// After this loop and the next line, only the entry just equipped has flag 1.
					for (int i = 0; i < Core.battle.battleActor.listCount; i++)
						if (Core.battle.battleActor.slots[i].flag == 1)
							Core.battle.battleActor.slots[i].flag = 0;

					Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].flag = 1;
					Core.battle.refreshStats();
					Core.battle.cursor.cooldown = 12;
					Core.battle.cursor.state = 1;
					return;
				}
				// Discard refuses a worn entry with message 14. Otherwise it stores bag, slot and
				// extra 1 for confirmSelection's action 3, which also removes the entry from this
				// list.
				if (Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].flag != 0) {
					Core.battle.showMessage(14, false, true);
					return;
				}
				Core.battle.game.pending.target = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].page;
				Core.battle.game.pending.index = Core.battle.battleActor.slots[Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset].slot;
				Core.battle.game.pending.extra = 1;
				Core.battle.showMessage(3, true, true);
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 0) {
				if (++Core.battle.cursor.itemIndex > 5)
					Core.battle.cursor.itemIndex = 0;
				if (Core.battle.cursor.selectFlag != 0 && Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag != 0)
					Core.battle.cursor.frameTimer = 7;
				WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Core.battle.cursor.state == 1) {
				// Seven rows (0 to 6) are visible. Past row 6 the list scrolls while a later entry
				// exists. Example: with 9 entries the cursor reaches entry 8 at scroll 2 and stops
				// there.
				if (++Core.battle.cursor.slotIndex > 6) {
					Core.battle.cursor.slotIndex = 6;
					if (Core.battle.cursor.slotIndex + Core.battle.cursor.scrollOffset < Core.battle.battleActor.listCount - 1)
						Core.battle.cursor.scrollOffset++;
				}
				Core.battle.cursor.frameTimer = 7;
				Core.battle.refreshPreview((short) Core.battle.cursor.itemIndex, 0);
				return;
			}
			break;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.itemIndex < 0)
					Core.battle.cursor.itemIndex = 5;
				if (Core.battle.cursor.selectFlag != 0 && Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag != 0)
					Core.battle.cursor.frameTimer = 7;
				WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Core.battle.cursor.state == 1) {
				if (--Core.battle.cursor.slotIndex < 0) {
					Core.battle.cursor.slotIndex = 0;
					if (Core.battle.cursor.scrollOffset > 0)
						Core.battle.cursor.scrollOffset--;
				}
				Core.battle.refreshPreview((short) Core.battle.cursor.itemIndex, 0);
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.state == 0) {
				// The six slots form two columns of three rows. '8' adds 2 and wraps 4 to 0 and 5
				// to 1, and '2' does the reverse.
				if (Core.battle.cursor.itemIndex < 4)
					Core.battle.cursor.itemIndex += 2;
				else
				if (Core.battle.cursor.itemIndex == 4)
					Core.battle.cursor.itemIndex = 0;
				else
				if (Core.battle.cursor.itemIndex == 5)
					Core.battle.cursor.itemIndex = 1;
				if (Core.battle.cursor.selectFlag != 0 && Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag != 0)
					Core.battle.cursor.frameTimer = 7;
				WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 0) {
				if (Core.battle.cursor.itemIndex >= 2)
					Core.battle.cursor.itemIndex -= 2;
				else
				if (Core.battle.cursor.itemIndex == 0)
					Core.battle.cursor.itemIndex = 4;
				else
				if (Core.battle.cursor.itemIndex == 1)
					Core.battle.cursor.itemIndex = 5;
				if (Core.battle.cursor.selectFlag != 0 && Core.battle.game.data.equipSlots[Core.battle.cursor.itemIndex].flag != 0)
					Core.battle.cursor.frameTimer = 7;
				WorldLogic.buildEquipList(Core.battle.cursor.itemIndex);
				WorldLogic.loadIcons(1);
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			break;

		case 42: // '*'
			if (Core.battle.cursor.state != 0 && Core.battle.cursor.state != 1)
				break;
			Core.battle.cursor.selectFlag = (short) (Core.battle.cursor.selectFlag == 0 ? 1 : 0);
			Core.battle.cursor.frameTimer = 7;
			break;
		}
	}

	/**
	 * Bag screen. Cursor states: 0 bag tab, 1 slot grid, 2 quest-item list, 3 item options, 4, 6, 9, 10
	 * and 11 target picking, 7 quick-slot choice. lastOption is the highest option index for the chosen
	 * item: 1 for categories below 9 and category 9 ids below 185, 2 for category 9 ids 185 and
	 * up, 0 otherwise.
	 */
	static void handleBagKey(int key) {
		short itemId = 0;
		int lastOption = 0;
		// lastOption is worked out before the cooldown check because the option keys below wrap on
		// it. Example: category 9 with id 190 gives options 0 to 2.
		if (Core.battle.cursor.state == 3) {
			if (Core.battle.cursor.actionMode == 0) {
				itemId = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.slotIndex];
				if (Core.battle.items[itemId].category < 9)
					lastOption = 1;
				else
				if (Core.battle.items[itemId].category == 9) {
					if (Core.battle.items[itemId].id >= 185)
						lastOption = 2;
					else
						lastOption = 1;
				} else
					lastOption = 0;
			} else {
				// In quest-item mode (actionMode 1) lastOption stays 0, so confirm in state 3 goes
				// straight to the quick-slot choice.
				itemId = Core.battle.game.data.questItemIds[Core.battle.cursor.columnIndex + Core.battle.cursor.scrollOffset];
			}
		}
		if (Core.battle.cursor.cooldown > 0)
			return;
		switch (key) {
		case -7:
			// Back from the tabs resets the bag cursor and leaves for screen 32.
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.itemIndex = 0;
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.subIndex = 0;
				Core.battle.cursor.columnIndex = 0;
				Core.battle.cursor.actionMode = -1;
				Core.battle.game.screen = 32;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.state = 1;
				Core.battle.cursor.actionMode = 0;
				return;
			}
			// Back from the options returns to the grid or the quest list, depending on
			// actionMode, and clears pendingType.
			if (Core.battle.cursor.state == 3) {
				if (Core.battle.cursor.actionMode == 0)
					Core.battle.cursor.state = 1;
				else
					Core.battle.cursor.state = 2;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.actionMode = 0;
				Core.battle.cursor.pendingType = 0;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				Core.battle.cursor.state = 1;
				return;
			}
			if (Core.battle.cursor.state == 6) {
				Core.battle.cursor.state = 4;
				return;
			}
			// Back from the quick-slot choice (7) or the tool targets (9, 10, 11) returns to the
			// options. Back from socket choice (6) goes to target picking (4), and from 4 to the
			// grid.
			if (Core.battle.cursor.state != 7 && Core.battle.cursor.state != 9 && Core.battle.cursor.state != 10 && Core.battle.cursor.state != 11)
				break;
			Core.battle.cursor.state = 3;
			return;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.state = 1;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.cooldown = -1;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.slotIndex] > 0) {
					Core.battle.cursor.subIndex = 0;
					Core.battle.cursor.state = 3;
					Core.battle.cursor.actionMode = 0;
					Core.battle.cursor.cooldown = -1;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				short questItemId = Core.battle.game.data.questItemIds[Core.battle.cursor.columnIndex + Core.battle.cursor.scrollOffset];
				// From the quest-item list only items 218, 220 and 222 open options.
				if (questItemId != 218 && questItemId != 220 && questItemId != 222)
					break;
				Core.battle.cursor.state = 3;
				Core.battle.cursor.subIndex = 0;
				Core.battle.cursor.actionMode = 1;
				Core.battle.cursor.cooldown = -1;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				// With lastOption above 0, subIndex 0 runs the item's main action. For lastOption
				// 1, subIndex 1 is discard. For lastOption 2 (category 9 ids 185 and up), 1 uses
				// the item and 2 discards.
				if (lastOption > 0) {
					if (Core.battle.cursor.subIndex == 0) {
						short selectedId;
						if (Core.battle.cursor.actionMode == 0) {
							selectedId = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.slotIndex];
						} else {
							selectedId = Core.battle.game.data.questItemIds[Core.battle.cursor.columnIndex + Core.battle.cursor.scrollOffset];
						}
						if (Core.battle.cursor.actionMode == 0) {
							short bagItemId = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.slotIndex];
							// Categories below 6 toggle equipment. The class check uses kind 2 for
							// heroType 0 and kind 1 otherwise, then the level check; any equipped item
							// of the same category in any bag is unequipped first, so one item per
							// category stays equipped.
							if (Core.battle.items[bagItemId].category < 6) {
								if (!Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex]) {
									if (Core.battle.game.data.heroType == 0) {
										if (Core.battle.items[bagItemId].kind == 2) {
											Core.battle.showMessage(29, false, true);
											return;
										}
									} else if (Core.battle.items[bagItemId].kind == 1) {
										Core.battle.showMessage(29, false, true);
										return;
									}
									if (Core.battle.game.data.level < Core.battle.items[bagItemId].minLevel) {
										Core.battle.showMessage(30, false, true);
										return;
									}
									for (int bag = 0; bag < Core.battle.game.data.bagCount; bag++) {
										for (int slot = 0; slot < 24; slot++)
											if (Core.battle.game.data.bags[bag].equipped[slot] && Core.battle.items[bagItemId].category == Core.battle.items[Core.battle.game.data.bags[bag].itemIds[slot]].category)
												Core.battle.game.data.bags[bag].equipped[slot] = false;

									}

									Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex] = true;
									int equipSlot;
									// equipCategories maps each of the six equipment slots to an
									// item category, and the loop finds the slot that matches this
									// item.
									for (equipSlot = 0; equipSlot < 6 && Core.battle.equipCategories[equipSlot] != Core.battle.items[bagItemId].category; equipSlot++);
									Core.battle.game.data.equipSlots[equipSlot].itemId = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.slotIndex];
									Core.battle.game.data.equipSlots[equipSlot].bag = (short) Core.battle.cursor.itemIndex;
									Core.battle.game.data.equipSlots[equipSlot].slotIndex = (short) Core.battle.cursor.slotIndex;
									Core.battle.game.data.equipSlots[equipSlot].flag = 1;
									if (Core.battle.game.data.heroType == 0) {
										Core.releaseSprite(Core.battle.heroSprite);
										Core.loadSprite(110, Core.battle.heroSprite);
									}
									Core.battle.refreshStats();
									Core.battle.cursor.cooldown = 12;
									return;
								}
								Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex] = false;
								int equipSlot;
								for (equipSlot = 0; equipSlot < 6 && Core.battle.equipCategories[equipSlot] != Core.battle.items[bagItemId].category; equipSlot++);
								Core.battle.game.data.equipSlots[equipSlot].itemId = 0;
								Core.battle.game.data.equipSlots[equipSlot].bag = 0;
								Core.battle.game.data.equipSlots[equipSlot].slotIndex = 0;
								Core.battle.game.data.equipSlots[equipSlot].flag = 0;
								Core.battle.refreshStats();
								Core.battle.cursor.cooldown = 12;
								return;
							}
							// Categories 6 and 7 pass a level check and then start target picking
							// for a socket (state 4). Categories 8 and above take the branches
							// below.
							if (Core.battle.items[bagItemId].category != 6 && Core.battle.items[bagItemId].category != 7) {
								if (Core.battle.items[bagItemId].category == 9 && Core.battle.items[bagItemId].id >= 185) {
									if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex]) {
										WorldLogic.unequipSlot(2, (short) Core.battle.cursor.itemIndex, (short) Core.battle.cursor.slotIndex);
										Core.battle.cursor.cooldown = 12;
										return;
									}
									// An unequipped category-9 item with id 185 or more opens the
									// quick-slot choice. An equipped one is unequipped through
									// unequipSlot instead.
									Core.battle.cursor.state = 7;
									Core.battle.cursor.pageIndex = 0;
									Core.battle.cursor.cooldown = -1;
									return;
								}
								// Only category 8 and category-9 items with ids below 185 go on to
								// the item-id checks below. Anything else stops here.
								if (Core.battle.items[bagItemId].category != 8 && (Core.battle.items[bagItemId].category != 9 || Core.battle.items[bagItemId].id >= 185))
									break;
								if (Core.battle.items[bagItemId].id == 183) {
									Core.battle.showMessage(34, false, true);
									return;
								}
								if (Core.battle.items[bagItemId].id == 157) {
									Core.battle.showMessage(43, false, true);
									return;
								}
								if (Core.battle.items[bagItemId].id == 184) {
									// Item 184 is refused with message 41 once bagCount is 7 or
									// more.
									if (Core.battle.game.data.bagCount >= 7) {
										Core.battle.showMessage(41, false, true);
										return;
									}
									Core.battle.useItem(Core.battle.items[bagItemId].id);
									Core.battle.cursor.cooldown = 12;
									Core.battle.cursor.pendingType = 1;
									return;
								}
								if (Core.battle.items[bagItemId].id == 169) {
									Core.battle.showMessage(45, false, true);
									return;
								}
								// Items 164, 165 and 167 open target picking in states 9, 10 and
								// 11 with pendingType 2, 3 and 4. Like gems, they record their own
								// bag in sourceBag and their slot in columnIndex.
								if (Core.battle.items[bagItemId].id == 164) {
									Core.battle.cursor.state = 9;
									Core.battle.cursor.columnIndex = Core.battle.cursor.slotIndex;
									Core.battle.cursor.sourceBag = Core.battle.cursor.itemIndex;
									Core.battle.cursor.selectFlag = 1;
									Core.battle.cursor.pendingType = 2;
									return;
								}
								if (Core.battle.items[bagItemId].id == 165) {
									Core.battle.cursor.state = 10;
									Core.battle.cursor.columnIndex = Core.battle.cursor.slotIndex;
									Core.battle.cursor.sourceBag = Core.battle.cursor.itemIndex;
									Core.battle.cursor.selectFlag = 1;
									Core.battle.cursor.pendingType = 3;
									return;
								}
								if (Core.battle.items[bagItemId].id == 167) {
									Core.battle.cursor.state = 11;
									Core.battle.cursor.columnIndex = Core.battle.cursor.slotIndex;
									Core.battle.cursor.sourceBag = Core.battle.cursor.itemIndex;
									Core.battle.cursor.selectFlag = 1;
									Core.battle.cursor.pendingType = 4;
									return;
								}
								// Items 182 and 170 open screens 22 and 23 with 32 pushed, calling
								// useItem(1) or enterShop(0) respectively.
								if (Core.battle.items[bagItemId].id == 182) {
									Core.battle.game.screen = 22;
									Core.battle.pushScreen(32);
									Core.battle.game.menuMode = 0;
									Core.battle.useItem(1);
									return;
								}
								if (Core.battle.items[bagItemId].id == 170) {
									Core.battle.game.screen = 23;
									Core.battle.pushScreen(32);
									Core.battle.game.menuMode = 0;
									Core.battle.enterShop(0);
									return;
								}
								// useSpecialItem returning 2 means the item could not be used,
								// which shows message 50.
								short result = Core.battle.useSpecialItem(Core.battle.items[bagItemId].id);
								if (result == 2) {
									Core.battle.showMessage(50, false, true);
									return;
								}
								Core.battle.cursor.cooldown = 12;
								Core.battle.cursor.pendingType = 1;
								return;
							}
							if (Core.battle.game.data.level < Core.battle.items[bagItemId].minLevel) {
								Core.battle.showMessage(30, false, true);
								return;
							}
							// columnIndex starts on the gem's slot and sourceBag keeps the gem's
							// bag. From here columnIndex and itemIndex move over the target, while
							// slotIndex still holds the gem's slot for insertSocket.
							Core.battle.cursor.state = 4;
							Core.battle.cursor.columnIndex = Core.battle.cursor.slotIndex;
							Core.battle.cursor.sourceBag = Core.battle.cursor.itemIndex;
							Core.battle.cursor.selectFlag = 1;
							return;
						}
						if (Core.battle.cursor.actionMode != 1 && Core.battle.items[selectedId].category != 10)
							break;
						Core.battle.cursor.state = 7;
						Core.battle.cursor.pageIndex = 0;
						Core.battle.cursor.cooldown = -1;
						return;
					}
					if (Core.battle.cursor.subIndex == 1) {
						// Discard of categories up to 7 refuses an equipped item with message 14.
						// Categories 8 and 9 below 185 go to the discard prompt without that
						// check.
						if (Core.battle.items[itemId].category <= 7) {
							if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex]) {
								Core.battle.showMessage(14, false, true);
								return;
							}
							Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
							Core.battle.game.pending.index = Core.battle.cursor.slotIndex;
							Core.battle.game.pending.extra = 0;
							Core.battle.showMessage(3, true, true);
							return;
						}
						if (Core.battle.items[itemId].category == 8) {
							Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
							Core.battle.game.pending.index = Core.battle.cursor.slotIndex;
							Core.battle.game.pending.extra = 0;
							Core.battle.showMessage(3, true, true);
							return;
						}
						if (Core.battle.items[itemId].category == 9) {
							if (Core.battle.items[itemId].id < 185) {
								Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
								Core.battle.game.pending.index = Core.battle.cursor.slotIndex;
								Core.battle.game.pending.extra = 0;
								Core.battle.showMessage(3, true, true);
								return;
							}
							if (Core.battle.cursor.cooldown <= 0) {
								Core.battle.useItem(itemId);
								Core.battle.cursor.pendingType = 1;
								Core.battle.cursor.cooldown = 12;
								return;
							}
						}
						break;
					}
					Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
					Core.battle.game.pending.index = Core.battle.cursor.slotIndex;
					Core.battle.game.pending.extra = 0;
					Core.battle.showMessage(3, true, true);
					return;
				}
				// With lastOption 0, a bag item goes straight to the discard prompt unless it is
				// equipped. A quest item opens the quick-slot choice.
				if (Core.battle.cursor.actionMode == 0) {
					if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.slotIndex]) {
						Core.battle.showMessage(14, false, true);
						return;
					}
					Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
					Core.battle.game.pending.index = Core.battle.cursor.slotIndex;
					Core.battle.game.pending.extra = 0;
					Core.battle.showMessage(3, true, true);
					return;
				}
				Core.battle.cursor.state = 7;
				Core.battle.cursor.pageIndex = 0;
				Core.battle.cursor.cooldown = -1;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.columnIndex] == 0)
					return;
				short targetId = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.columnIndex];
				// Only items in categories up to 5 take gems, and an equipped target shows message
				// 1.
				if (Core.battle.items[targetId].category > 5)
					return;
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].equipped[Core.battle.cursor.columnIndex]) {
					Core.battle.showMessage(1, false, true);
					return;
				}
				// Socketing needs free sockets (socketCount non-zero and socketCounter below it);
				// otherwise message 2 is shown.
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex] != 0
						&& Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCounter[Core.battle.cursor.columnIndex] < Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex]) {
					Core.battle.cursor.state = 6;
					Core.battle.cursor.pageIndex = 0;
					Core.battle.cursor.cooldown = -1;
					Core.battle.cursor.frameTimer = 0;
					Core.battle.cursor.selectFlag = 1;
					return;
				}
				Core.battle.showMessage(2, false, true);
				return;
			}
			if (Core.battle.cursor.state == 6) {
				// pageIndex picks the socket. Only an empty socket (value 0) takes the gem, and
				// only while cooldown is still -1.
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].sockets[Core.battle.cursor.columnIndex][Core.battle.cursor.pageIndex] == 0 && Core.battle.cursor.cooldown == -1) {
					WorldLogic.insertSocket(Core.battle.cursor.itemIndex, Core.battle.cursor.columnIndex, Core.battle.cursor.pageIndex, Core.battle.game.data.bags[Core.battle.cursor.sourceBag].itemIds[Core.battle.cursor.slotIndex]);
					WorldLogic.refreshItemNames();
					Core.battle.cursor.cooldown = 12;
					return;
				}
				break;
			}
			// Once frameTimer has run out, one item is used from sourceBag at slotIndex. The
			// cursor then returns to the grid on the slot kept in columnIndex.
			if (Core.battle.cursor.state == 5) {
				if (Core.battle.cursor.frameTimer > 0)
					return;
				Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex]--;
				if (Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex] == 0)
					WorldLogic.removeItem(Core.battle.cursor.sourceBag, Core.battle.cursor.slotIndex);
				Core.battle.cursor.state = 1;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.actionMode = 0;
				Core.battle.cursor.pageIndex = 0;
				Core.battle.cursor.slotIndex = Core.battle.cursor.columnIndex;
				return;
			}
			if (Core.battle.cursor.state == 7) {
				// Entering states 6 and 7 sets cooldown to -1, and confirm acts only on that
				// value. After one assignment cooldown is 12, so a second one needs cooldown set
				// back to -1, which happens when the state is entered again.
				if (Core.battle.cursor.cooldown == -1) {
					if (Core.battle.cursor.actionMode == 0) {
						// Bag items are assigned as source 2 with their bag and slot, and quest
						// items as source 3 with bag -1 and their list position. useQuickSlot
						// reads these sources back when the slot is used.
						WorldLogic.assignQuickSlot(Core.battle.cursor.pageIndex, Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.slotIndex], 2, (short) Core.battle.cursor.itemIndex, (short) Core.battle.cursor.slotIndex);
					} else {
						WorldLogic.assignQuickSlot(Core.battle.cursor.pageIndex, Core.battle.game.data.questItemIds[Core.battle.cursor.columnIndex + Core.battle.cursor.scrollOffset], 3, -1, (short) (Core.battle.cursor.columnIndex + Core.battle.cursor.scrollOffset));
					}
					Core.battle.cursor.cooldown = 12;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 8) {
				if (Core.battle.cursor.actionMode == 0)
					Core.battle.cursor.state = 1;
				else
					Core.battle.cursor.state = 2;
				Core.battle.cursor.actionMode = 0;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.cooldown = -1;
				return;
			}
			// The tool adds a socket to a target holding fewer than 3: either grade 1 to 4 in a
			// category below 5, or any grade in category 2. Example: a category-2 target with
			// socketCount 2 goes to 3, and at 3 nothing changes and no tool is used.
			if (Core.battle.cursor.state == 9 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.columnIndex] > 0) {
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].grade[Core.battle.cursor.columnIndex] > 0 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].grade[Core.battle.cursor.columnIndex] <= 4
						&& Core.battle.items[Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.columnIndex]].category < 5 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex] < 3
						|| Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex] < 3 && Core.battle.items[Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.columnIndex]].category == 2) {
					Core.battle.cursor.selectFlag = 0;
					Core.battle.cursor.cooldown = 12;
					Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex]++;
					Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex]--;
					if (Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex] == 0) {
						WorldLogic.removeItem(Core.battle.cursor.sourceBag, Core.battle.cursor.slotIndex);
						return;
					}
				}
				break;
			}
			if (Core.battle.cursor.state == 10 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.columnIndex] > 0) {
				// The target needs a filled socket and free bag space for every gem in it
				// (socketCounter), since each gem is returned with addItem. Example: socketCounter
				// 2 calls hasEmptySlots(2), then the three socket arrays are zeroed and
				// socketCounter reset while socketCount stays.
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex] > 0 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCounter[Core.battle.cursor.columnIndex] > 0) {
					if (Core.battle.hasEmptySlots(Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCounter[Core.battle.cursor.columnIndex])) {
						Core.battle.cursor.selectFlag = 0;
						Core.battle.cursor.cooldown = 12;
						Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex]--;
						if (Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex] == 0)
							WorldLogic.removeItem(Core.battle.cursor.sourceBag, Core.battle.cursor.slotIndex);
						// return the socketed gems to the bag
						for (int k = 0; k < 3; k++)
							if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].sockets[Core.battle.cursor.columnIndex][k] > 0)
								WorldLogic.addItem(Core.battle.game.data.bags[Core.battle.cursor.itemIndex].sockets[Core.battle.cursor.columnIndex][k], 1);

						Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCounter[Core.battle.cursor.columnIndex] = 0;
						Core.fillArray(Core.battle.game.data.bags[Core.battle.cursor.itemIndex].sockets[Core.battle.cursor.columnIndex], 0, 3);
						Core.fillArray(Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketValues[Core.battle.cursor.columnIndex], 0, 3);
						Core.fillArray(Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketOrder[Core.battle.cursor.columnIndex], 0, 3);
						return;
					}
					Core.battle.showMessage(20, false, true);
					return;
				}
				break;
			}
			// Upgrading needs a category below 5 other than 2 and a grade below 3. It uses one
			// tool, calls upgradeItem and saves the hero at once.
			if (Core.battle.cursor.state == 11 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.columnIndex] > 0 && Core.battle.items[Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.columnIndex]].category < 5
					&& Core.battle.items[Core.battle.game.data.bags[Core.battle.cursor.itemIndex].itemIds[Core.battle.cursor.columnIndex]].category != 2 && Core.battle.game.data.bags[Core.battle.cursor.itemIndex].grade[Core.battle.cursor.columnIndex] < 3) {
				Core.battle.cursor.selectFlag = 0;
				Core.battle.cursor.cooldown = 12;
				Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex]--;
				if (Core.battle.game.data.bags[Core.battle.cursor.sourceBag].counts[Core.battle.cursor.slotIndex] == 0)
					WorldLogic.removeItem(Core.battle.cursor.sourceBag, Core.battle.cursor.slotIndex);
				WorldLogic.upgradeItem(Core.battle.cursor.itemIndex, Core.battle.cursor.columnIndex);
				Core.battle.game.saveHero();
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 0) {
				if (++Core.battle.cursor.itemIndex >= Core.battle.game.data.bagCount) {
					Core.battle.cursor.itemIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 1) {
				// With two or more bags, moving right off column 7 goes to the same row of the
				// next bag and stops at the last bag. A single bag wraps within the row. Example:
				// slot 15 in bag 0 becomes slot 8 in bag 1.
				if (Core.battle.game.data.bagCount >= 2) {
					if (Core.battle.cursor.slotIndex % 8 + 1 > 7) {
						if (Core.battle.cursor.itemIndex < Core.battle.game.data.bagCount - 1) {
							Core.battle.cursor.itemIndex++;
							Core.battle.cursor.slotIndex -= 7;
						}
					} else {
						Core.battle.cursor.slotIndex++;
					}
				} else if (Core.battle.cursor.slotIndex % 8 + 1 > 7) {
					Core.battle.cursor.slotIndex -= 7;
				} else {
					Core.battle.cursor.slotIndex++;
				}
				// frameTimer restarts only when the cursor lands on a slot with items.
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.slotIndex] != 0) {
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				if (Core.battle.game.data.questItemCount > 7) {
					// The quest-item list shows 7 rows and scrolls when longer; shorter lists wrap.
					if (++Core.battle.cursor.columnIndex > 6) {
						// Example: with 10 quest items, row 6 at scroll 2 shows item 8. The next
						// press tests 6 + 2 = 8 < 9 and scrolls to 3, showing item 9, the last.
						if (Core.battle.cursor.columnIndex - 1 + Core.battle.cursor.scrollOffset < Core.battle.game.data.questItemCount - 1)
							Core.battle.cursor.scrollOffset++;
						Core.battle.cursor.columnIndex = 6;
					}
				} else if (++Core.battle.cursor.columnIndex >= Core.battle.game.data.questItemCount) {
					Core.battle.cursor.columnIndex = 0;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state != 4 && Core.battle.cursor.state != 9 && Core.battle.cursor.state != 10 && Core.battle.cursor.state != 11) {
				if (Core.battle.cursor.state == 6) {
					// Socket choice wraps over the target's socketCount sockets, and the
					// quick-slot choice wraps over slots 0 to 7.
					if (++Core.battle.cursor.pageIndex >= Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex]) {
						Core.battle.cursor.pageIndex = 0;
						return;
					}
					break;
				}
				if (Core.battle.cursor.state == 7 && ++Core.battle.cursor.pageIndex > 7) {
					Core.battle.cursor.pageIndex = 0;
					return;
				}
				break;
			}
			// Target picking moves columnIndex over the same 8-wide grid and crosses to the next
			// bag at columns 7, 15 and 23. In the last bag it stays where it is.
			if (Core.battle.cursor.columnIndex != 7 && Core.battle.cursor.columnIndex != 15 && Core.battle.cursor.columnIndex != 23) {
				Core.battle.cursor.columnIndex++;
			} else if (Core.battle.cursor.itemIndex < Core.battle.game.data.bagCount - 1) {
				Core.battle.cursor.itemIndex++;
				Core.battle.cursor.columnIndex = Core.battle.cursor.columnIndex - 7;
			}
			Core.battle.cursor.frameTimer = 7;
			return;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.itemIndex < 0) {
					Core.battle.cursor.itemIndex = Core.battle.game.data.bagCount - 1;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.game.data.bagCount >= 2) {
					if (Core.battle.cursor.slotIndex % 8 - 1 < 0) {
						if (Core.battle.cursor.itemIndex > 0) {
							Core.battle.cursor.itemIndex--;
							Core.battle.cursor.slotIndex += 7;
						}
					} else {
						Core.battle.cursor.slotIndex--;
					}
				} else if (Core.battle.cursor.slotIndex % 8 - 1 < 0) {
					Core.battle.cursor.slotIndex += 7;
				} else {
					Core.battle.cursor.slotIndex--;
				}
				if (Core.battle.game.data.bags[Core.battle.cursor.itemIndex].counts[Core.battle.cursor.slotIndex] != 0) {
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				if (Core.battle.game.data.questItemCount > 7) {
					if (--Core.battle.cursor.columnIndex < 0) {
						if (Core.battle.cursor.scrollOffset > 0)
							Core.battle.cursor.scrollOffset--;
						Core.battle.cursor.columnIndex = 0;
					}
				} else if (--Core.battle.cursor.columnIndex < 0) {
					Core.battle.cursor.columnIndex = Core.battle.game.data.questItemCount - 1;
				}
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state != 4 && Core.battle.cursor.state != 9 && Core.battle.cursor.state != 10 && Core.battle.cursor.state != 11) {
				if (Core.battle.cursor.state == 6) {
					if (--Core.battle.cursor.pageIndex < 0) {
						Core.battle.cursor.pageIndex = Core.battle.game.data.bags[Core.battle.cursor.itemIndex].socketCount[Core.battle.cursor.columnIndex] - 1;
						return;
					}
					break;
				}
				if (Core.battle.cursor.state == 7 && --Core.battle.cursor.pageIndex < 0) {
					Core.battle.cursor.pageIndex = 7;
					return;
				}
				break;
			}
			if (Core.battle.cursor.columnIndex != 0 && Core.battle.cursor.columnIndex != 8 && Core.battle.cursor.columnIndex != 16) {
				Core.battle.cursor.columnIndex--;
			} else if (Core.battle.cursor.itemIndex > 0) {
				Core.battle.cursor.itemIndex--;
				Core.battle.cursor.columnIndex = Core.battle.cursor.columnIndex + 7;
			}
			Core.battle.cursor.frameTimer = 7;
			return;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.state == 0) {
				Core.battle.cursor.slotIndex = 0;
				Core.battle.cursor.state = 1;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.cooldown = -1;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.cursor.slotIndex < 16) {
					Core.battle.cursor.slotIndex += 8;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				// '8' from the bottom row enters the quest-item list when it holds any items, with
				// actionMode 1 marking quest mode.
				if (Core.battle.game.data.questItemCount > 0) {
					Core.battle.cursor.state = 2;
					Core.battle.cursor.columnIndex = 0;
					Core.battle.cursor.frameTimer = 7;
					Core.battle.cursor.actionMode = 1;
					Core.battle.cursor.scrollOffset = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 3) {
				// The option cursor wraps from 0 to lastOption.
				if (++Core.battle.cursor.subIndex > lastOption) {
					Core.battle.cursor.subIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state != 4 && Core.battle.cursor.state != 9 && Core.battle.cursor.state != 10 && Core.battle.cursor.state != 11) {
				if (Core.battle.cursor.state == 7) {
					// The quick-slot choice is two rows of four, so '8' and '2' both add or
					// subtract 4. Example: slot 1 becomes 5 and 6 becomes 2.
					if (Core.battle.cursor.pageIndex < 4) {
						Core.battle.cursor.pageIndex += 4;
						return;
					}
					Core.battle.cursor.pageIndex -= 4;
					return;
				}
				break;
			}
			// Target picking wraps vertically over three rows. Example: column 18 becomes 2 and
			// column 5 becomes 13.
			if (Core.battle.cursor.columnIndex > 15)
				Core.battle.cursor.columnIndex -= 16;
			else
				Core.battle.cursor.columnIndex += 8;
			Core.battle.cursor.frameTimer = 7;
			return;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 1) {
				if (Core.battle.cursor.slotIndex > 7) {
					Core.battle.cursor.slotIndex -= 8;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.actionMode = 0;
				Core.battle.cursor.state = 1;
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				if (--Core.battle.cursor.subIndex < 0) {
					Core.battle.cursor.subIndex = lastOption;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state != 4 && Core.battle.cursor.state != 9 && Core.battle.cursor.state != 10 && Core.battle.cursor.state != 11) {
				if (Core.battle.cursor.state == 7) {
					if (Core.battle.cursor.pageIndex < 4) {
						Core.battle.cursor.pageIndex += 4;
						return;
					}
					Core.battle.cursor.pageIndex -= 4;
					return;
				}
				break;
			}
			// Example: column 3 becomes 19 and column 12 becomes 4.
			if (Core.battle.cursor.columnIndex > 7)
				Core.battle.cursor.columnIndex -= 8;
			else
				Core.battle.cursor.columnIndex += 16;
			Core.battle.cursor.frameTimer = 7;
			return;

		case 42: // '*'
			if (Core.battle.cursor.state != 1 && Core.battle.cursor.state != 2 && Core.battle.cursor.state != 4) {
				if (Core.battle.cursor.state == 6) {
					Core.battle.cursor.state = 4;
					return;
				}
				break;
			}
			Core.battle.cursor.selectFlag = (short) (Core.battle.cursor.selectFlag == 0 ? 1 : 0);
			return;

		case 48: // '0'
			// '0' on the tabs or the grid asks to sort the current bag, storing its index in
			// target for confirmSelection's action 36.
			if (Core.battle.cursor.state != 0 && Core.battle.cursor.state != 1)
				break;
			Core.battle.game.pending.target = Core.battle.cursor.itemIndex;
			Core.battle.showMessage(36, true, true);
			break;
		}
	}

	/**
	 * Skill tree with 18 skills in 6 rows of 3. skillIndex is the selected skill when the cursor is in
	 * state 1 or pageIndex is 1. pageIndex remembers which state opened the detail view so back
	 * and confirm return to it.
	 */
	static void handleSkillKey(int key) {
		int skillIndex = 0;
		if (Core.battle.cursor.cooldown > 0)
			return;
		if (Core.battle.cursor.state == 1 || Core.battle.cursor.pageIndex == 1)
			skillIndex = Core.battle.cursor.slotIndex;
		switch (key) {
		case -7:
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.itemIndex = 0;
				Core.battle.game.screen = 32;
				Core.battle.cursor.actionMode = -1;
				// Leaving the screen drops each effect image whose itemFlags entry is 0, among the
				// 18 skills.
				for (int i = 0; i < 18; i++)
					if (Core.battle.itemFlags[i] == 0)
						Core.battle.effectImages[i] = null;

				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.pageIndex = 0;
				Core.battle.cursor.state = 0;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				// Back from the detail view returns to the state saved in pageIndex, which is 1 or
				// 2, and clears pageIndex.
				Core.battle.cursor.state = (short) Core.battle.cursor.pageIndex;
				Core.battle.cursor.frameTimer = 7;
				Core.battle.cursor.pageIndex = 0;
				return;
			}
			if (Core.battle.cursor.state == 4) {
				Core.battle.cursor.state = 3;
				Core.battle.cursor.columnIndex = 0;
				return;
			}
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				// Confirm on state 0 goes to state itemIndex + 1. From states 1 and 2 it opens the
				// detail view (state 3) and saves the origin in pageIndex.
				Core.battle.cursor.state = (short) (Core.battle.cursor.itemIndex + 1);
				Core.battle.cursor.frameTimer = 7;
				return;
			}
			if (Core.battle.cursor.state == 1) {
				Core.battle.cursor.columnIndex = 0;
				Core.battle.cursor.cooldown = -1;
				Core.battle.cursor.pageIndex = Core.battle.cursor.state;
				Core.battle.cursor.state = 3;
				return;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.cursor.columnIndex = 0;
				Core.battle.cursor.cooldown = -1;
				Core.battle.cursor.pageIndex = Core.battle.cursor.state;
				Core.battle.cursor.state = 3;
				return;
			}
			if (Core.battle.cursor.state == 3) {
				if (Core.battle.cursor.cooldown <= 0) {
					if (Core.battle.cursor.columnIndex == 0) {
						// In each row of three, columns 0 and 2 can be raised only once the middle
						// skill has a rank. Each raise costs one skill point and must pass
						// canUpgrade. The middle column instead opens quick-slot assignment (state
						// 4), which needs rank above 0 except on screen 28.
						if (skillIndex % 3 == 0) {
							if (Core.battle.game.data.skills[0][skillIndex + 1].rank == 0) {
								Core.battle.showMessage(13, false, true);
								return;
							}
							if (Core.battle.game.data.skillPoints == 0) {
								Core.battle.showMessage(12, false, true);
								return;
							}
							if (!Core.battle.canUpgrade(0, skillIndex)) {
								Core.battle.showMessage(40, false, true);
								return;
							}
							Core.battle.game.data.skills[0][skillIndex].rank++;
							Core.battle.game.data.skillPoints--;
							Core.battle.cursor.cooldown = 12;
							return;
						}
						if (skillIndex % 3 == 2) {
							if (Core.battle.game.data.skills[0][skillIndex - 1].rank == 0) {
								Core.battle.showMessage(13, false, true);
								return;
							}
							if (Core.battle.game.data.skillPoints == 0) {
								Core.battle.showMessage(12, false, true);
								return;
							}
							if (!Core.battle.canUpgrade(0, skillIndex)) {
								Core.battle.showMessage(40, false, true);
								return;
							}
							Core.battle.game.data.skills[0][skillIndex].rank++;
							Core.battle.game.data.skillPoints--;
							Core.battle.cursor.cooldown = 12;
							return;
						}
						if (Core.battle.game.screen != 28 && Core.battle.game.data.skills[0][skillIndex].rank == 0) {
							Core.battle.showMessage(11, false, true);
							return;
						}
						Core.battle.cursor.cooldown = -1;
						Core.battle.cursor.state = 4;
						return;
					}
					if (Core.battle.cursor.columnIndex == 1) {
						if (Core.battle.game.data.skills[0][skillIndex].quickSlot == 0) {
							Core.battle.showMessage(9, false, true);
							return;
						}
						// equipSlot is the quick slot plus one, so 0 means unassigned. Example: stored 3
						// clears slot 2.
						short quickSlot = (short) (Core.battle.game.data.skills[0][skillIndex].quickSlot - 1);
						Core.battle.game.data.quickSlots[quickSlot].used = 0;
						Core.battle.game.data.skills[0][skillIndex].quickSlot = 0;
						Core.battle.cursor.cooldown = 12;
						return;
					}
				}
				break;
			}
			if (Core.battle.cursor.state == 4) {
				// Skills are assigned as source 0 with page 0 and slot skillIndex, which
				// useQuickSlot reads back as tree 0 and the skill index.
				WorldLogic.assignQuickSlot(Core.battle.cursor.columnIndex, Core.battle.game.data.skills[0][skillIndex].id, 0, 0, (short) skillIndex);
				Core.battle.cursor.cooldown = 12;
				return;
			}
			if (Core.battle.cursor.state == 5) {
				if (Core.battle.game.screen == 28)
					Core.battle.counter.fadeTimer = 1;
				Core.battle.cursor.columnIndex = 0;
				Core.battle.cursor.state = (short) Core.battle.cursor.pageIndex;
				return;
			}
			break;

		case -4:
		case 54: // '6'
			// With actionMode 1 the cursor is on the eight quick slots (0 to 7), which wrap.
			if (Core.battle.cursor.actionMode == 1) {
				if (++Core.battle.cursor.columnIndex > 7) {
					Core.battle.cursor.columnIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.actionMode <= 0 && Core.battle.cursor.state != 0) {
				if (Core.battle.cursor.state == 1) {
					// The 18 skills form 6 rows of 3, and right wraps within a row. Example: 5
					// becomes 6, which is a row start and so becomes 3; 17 becomes 18, which is
					// caught first and set to 15.
					if (++Core.battle.cursor.slotIndex > 17)
						Core.battle.cursor.slotIndex = 15;
					else if (Core.battle.cursor.slotIndex % 3 == 0)
						Core.battle.cursor.slotIndex -= 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 2) {
					if (++Core.battle.cursor.subIndex > 17)
						Core.battle.cursor.subIndex = 15;
					else if (Core.battle.cursor.subIndex % 3 == 0)
						Core.battle.cursor.subIndex -= 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 4 && ++Core.battle.cursor.columnIndex > 7) {
					Core.battle.cursor.columnIndex = 0;
					return;
				}
			}
			break;

		case -3:
		case 52: // '4'
			if (Core.battle.cursor.actionMode == 1) {
				if (--Core.battle.cursor.columnIndex < 0) {
					Core.battle.cursor.columnIndex = 7;
					return;
				}
				break;
			}
			if (Core.battle.cursor.actionMode <= 0 && Core.battle.cursor.state != 0) {
				if (Core.battle.cursor.state == 1) {
					// Example: 3 becomes 2, which ends a row and so becomes 5; 0 becomes -1 and is
					// set to 2.
					if (--Core.battle.cursor.slotIndex < 0)
						Core.battle.cursor.slotIndex = 2;
					else if (Core.battle.cursor.slotIndex % 3 == 2)
						Core.battle.cursor.slotIndex += 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 2) {
					if (--Core.battle.cursor.subIndex < 0)
						Core.battle.cursor.subIndex = 2;
					else if (Core.battle.cursor.subIndex % 3 == 2)
						Core.battle.cursor.subIndex += 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 4 && --Core.battle.cursor.columnIndex < 0) {
					Core.battle.cursor.columnIndex = 7;
					return;
				}
			}
			break;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.actionMode == 1) {
				if (Core.battle.cursor.columnIndex < 4) {
					Core.battle.cursor.columnIndex += 4;
					return;
				}
				Core.battle.cursor.columnIndex -= 4;
				return;
			}
			if (Core.battle.cursor.actionMode == 3) {
				if (skillIndex % 3 == 1 && ++Core.battle.cursor.columnIndex > 1) {
					Core.battle.cursor.columnIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.actionMode <= 0) {
				if (Core.battle.cursor.state == 1) {
					// Vertical moves wrap over the six rows. Example: '8' turns 16 into 1 and 4
					// into 7, and '2' turns 1 into 16.
					if (Core.battle.cursor.slotIndex >= 15)
						Core.battle.cursor.slotIndex -= 15;
					else
						Core.battle.cursor.slotIndex += 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 2) {
					if (Core.battle.cursor.subIndex >= 15)
						Core.battle.cursor.subIndex -= 15;
					else
						Core.battle.cursor.subIndex += 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 3) {
					if (skillIndex % 3 == 1 && ++Core.battle.cursor.columnIndex > 1) {
						Core.battle.cursor.columnIndex = 0;
						return;
					}
					break;
				}
				if (Core.battle.cursor.state == 4) {
					if (Core.battle.cursor.columnIndex < 4) {
						Core.battle.cursor.columnIndex += 4;
						return;
					}
					Core.battle.cursor.columnIndex -= 4;
					return;
				}
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.actionMode == 1) {
				if (Core.battle.cursor.columnIndex < 4) {
					Core.battle.cursor.columnIndex += 4;
					return;
				}
				Core.battle.cursor.columnIndex -= 4;
				return;
			}
			if (Core.battle.cursor.actionMode == 3) {
				if (skillIndex % 3 == 1 && --Core.battle.cursor.columnIndex < 0) {
					Core.battle.cursor.columnIndex = 1;
					return;
				}
				break;
			}
			if (Core.battle.cursor.actionMode <= 0) {
				if (Core.battle.cursor.state == 1) {
					if (Core.battle.cursor.slotIndex < 3)
						Core.battle.cursor.slotIndex += 15;
					else
						Core.battle.cursor.slotIndex -= 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 2) {
					if (Core.battle.cursor.subIndex < 3)
						Core.battle.cursor.subIndex += 15;
					else
						Core.battle.cursor.subIndex -= 3;
					Core.battle.cursor.frameTimer = 7;
					return;
				}
				if (Core.battle.cursor.state == 3) {
					if (skillIndex % 3 == 1 && --Core.battle.cursor.columnIndex < 0) {
						Core.battle.cursor.columnIndex = 1;
						return;
					}
					break;
				}
				if (Core.battle.cursor.state == 4) {
					if (Core.battle.cursor.columnIndex < 4) {
						Core.battle.cursor.columnIndex += 4;
						return;
					}
					Core.battle.cursor.columnIndex -= 4;
					return;
				}
			}
			break;

		case 42: // '*'
			Core.battle.cursor.selectFlag = (short) (Core.battle.cursor.selectFlag == 0 ? 1 : 0);
			break;
		}
	}

	/**
	 * Options screen: state 0 is a four-entry menu, states 2 and 3 pass keys to moveList and
	 * scrollList, state 4 is a 30-cell grid and state 7 is digit entry into inputBuffer. Entry 0
	 * saves the hero and settings unless the current map is one of the listed ids.
	 */
	static void handleSaveKey(int i) {
		short[] noSaveMaps = { 1932, 2933, 1931, 3080, 1937, 4934, 4935 };
		if (Core.battle.cursor.state == 7) {
			// number entry
			switch (i) {
			case -7:
				Core.battle.cursor.state = 4;
				return;

			case -5:
				// Up to 11 digits are stored, and scrollOffset is the current length. Confirm
				// needs at least 10 digits and otherwise shows message 44.
				if (Core.battle.cursor.scrollOffset < 10) {
					Core.battle.showMessage(44, false, true);
					return;
				}
				Core.battle.cursor.state = 5;
				Core.battle.cursor.subIndex = 1;
				break;

			case -3:
				if (Core.battle.cursor.scrollOffset > 0) {
					Core.battle.cursor.scrollOffset--;
					// -3 deletes the last digit by stepping the length back and zeroing that byte.
					Core.battle.battleActor.inputBuffer[Core.battle.cursor.scrollOffset] = 0;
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
				if (Core.battle.cursor.scrollOffset < 11) {
					// 48 + (i - 48) is just i, the ASCII code of the digit pressed.
					Core.battle.battleActor.inputBuffer[Core.battle.cursor.scrollOffset] = (byte) (48 + (i - 48));
					Core.battle.cursor.scrollOffset++;
					return;
				}
				break;

			default:
				break;
			}
			// Digit entry returns here for every key, so no key reaches the menu switch below
			// while it is open.
			return;
		}
		switch (i) {
		case -7:
			// Back goes from 4 to 0, from 5 to 4, and from any other positive state to 0. From
			// state 0 it leaves for screen 32 and saves the settings.
			if (Core.battle.cursor.state > 0) {
				if (Core.battle.cursor.state == 4) {
					Core.battle.cursor.state = 0;
					return;
				}
				if (Core.battle.cursor.state == 5) {
					Core.battle.cursor.state = 4;
					return;
				}
				Core.battle.cursor.state = 0;
				return;
			}
			Core.battle.cursor.itemIndex = 0;
			Core.battle.game.screen = 32;
			Core.battle.cursor.actionMode = -1;
			Core.battle.game.saveSettings();
			break;

		case 53: // '5'
		case -5:
			if (Core.battle.cursor.state == 0) {
				if (Core.battle.cursor.itemIndex == 0) {
					// saving is not allowed on these maps
					for (int k = 0; k < 7; k++)
						if (Core.battle.map.id == noSaveMaps[k])
							return;

					Core.battle.game.saveHero();
					Core.battle.game.saveSettings();
					Core.battle.showMessage(19, false, true);
					return;
				}
				if (Core.battle.cursor.itemIndex == 1) {
					Core.battle.cursor.state = 2;
					Core.battle.cursor.slotIndex = 0;
					Core.battle.game.menu.active = 0;
					Core.battle.game.menu.cursor = 0;
					Core.battle.game.menu.top = 0;
					Core.battle.game.menu.bottom = 0;
					Core.battle.game.menu.scroll = 0;
					return;
				}
				if (Core.battle.cursor.itemIndex == 2) {
					Core.battle.cursor.state = 3;
					Core.battle.cursor.slotIndex = 0;
					Core.battle.game.menu.active = 1;
					Core.battle.game.menu.cursor = 1;
					Core.battle.game.menu.top = 0;
					Core.battle.game.menu.bottom = 0;
					Core.battle.game.menu.scroll = 0;
					return;
				}
				if (Core.battle.cursor.itemIndex == 3) {
					Core.battle.cursor.state = 0;
					Core.battle.showMessage(28, true, false);
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				// In the two list states every key listed is passed on unchanged with 1 as the
				// second argument.
				Core.battle.game.moveList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.game.scrollList(i, 1);
				return;
			}
			// Confirm moves state 9 to 6, and state 10 to 6 only when pageIndex is not 0.
			if (Core.battle.cursor.state == 9) {
				Core.battle.cursor.state = 6;
				return;
			}
			if (Core.battle.cursor.state == 10 && Core.battle.cursor.pageIndex != 0) {
				Core.battle.cursor.state = 6;
				return;
			}
			break;

		case 54: // '6'
		case -4:
			if (Core.battle.cursor.state == 2) {
				Core.battle.game.moveList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.game.scrollList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// The grid has rows of 8 at 0-7, 8-15 and 16-23, and a short row at 24-29. Left
				// and right wrap within the current row.
				if (Core.battle.cursor.slotIndex < 8) {
					if (++Core.battle.cursor.slotIndex > 7) {
						Core.battle.cursor.slotIndex = 0;
						return;
					}
					break;
				}
				if (Core.battle.cursor.slotIndex >= 8 && Core.battle.cursor.slotIndex < 16) {
					if (++Core.battle.cursor.slotIndex > 15) {
						Core.battle.cursor.slotIndex = 8;
						return;
					}
					break;
				}
				if (Core.battle.cursor.slotIndex >= 16 && Core.battle.cursor.slotIndex < 24) {
					if (++Core.battle.cursor.slotIndex > 23) {
						Core.battle.cursor.slotIndex = 16;
						return;
					}
					break;
				}
				if (++Core.battle.cursor.slotIndex > 29) {
					Core.battle.cursor.slotIndex = 24;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 5) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Core.battle.cursor.state != 8 && Core.battle.cursor.state != 10)
				break;
			Core.battle.cursor.pageIndex = Core.battle.cursor.pageIndex == 0 ? 1 : 0;
			return;

		case 52: // '4'
		case -3:
			if (Core.battle.cursor.state == 2) {
				Core.battle.game.moveList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.game.scrollList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 4) {
				if (Core.battle.cursor.slotIndex < 8) {
					if (--Core.battle.cursor.slotIndex < 0) {
						Core.battle.cursor.slotIndex = 7;
						return;
					}
					break;
				}
				if (Core.battle.cursor.slotIndex >= 8 && Core.battle.cursor.slotIndex < 16) {
					if (--Core.battle.cursor.slotIndex < 8) {
						Core.battle.cursor.slotIndex = 15;
						return;
					}
					break;
				}
				if (Core.battle.cursor.slotIndex >= 16 && Core.battle.cursor.slotIndex < 24) {
					if (--Core.battle.cursor.slotIndex < 16) {
						Core.battle.cursor.slotIndex = 23;
						return;
					}
					break;
				}
				if (--Core.battle.cursor.slotIndex < 24) {
					Core.battle.cursor.slotIndex = 29;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 5) {
				Core.battle.cursor.subIndex = Core.battle.cursor.subIndex == 0 ? 1 : 0;
				return;
			}
			if (Core.battle.cursor.state != 8 && Core.battle.cursor.state != 10)
				break;
			Core.battle.cursor.pageIndex = Core.battle.cursor.pageIndex == 0 ? 1 : 0;
			return;

		case 56: // '8'
		case -2:
			if (Core.battle.cursor.state == 0) {
				if (++Core.battle.cursor.itemIndex > 3) {
					Core.battle.cursor.itemIndex = 0;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.game.moveList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.game.scrollList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// The short last row has no columns 6 and 7, so 22 and 23 jump to the top row.
				// Example: 22 becomes 6, 17 becomes 25 and 27 becomes 3.
				if (Core.battle.cursor.slotIndex >= 22 && Core.battle.cursor.slotIndex <= 23) {
					Core.battle.cursor.slotIndex -= 16;
					return;
				}
				if (Core.battle.cursor.slotIndex < 24) {
					Core.battle.cursor.slotIndex += 8;
					return;
				}
				Core.battle.cursor.slotIndex -= 24;
				return;
			}
			break;

		case 50: // '2'
		case -1:
			if (Core.battle.cursor.state == 0) {
				if (--Core.battle.cursor.itemIndex < 0) {
					Core.battle.cursor.itemIndex = 3;
					return;
				}
				break;
			}
			if (Core.battle.cursor.state == 2) {
				Core.battle.game.moveList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 3) {
				Core.battle.game.scrollList(i, 1);
				return;
			}
			if (Core.battle.cursor.state == 4) {
				// Moving from the top row wraps to the bottom. Columns 6 and 7 go to 22 and 23,
				// and columns 0 to 5 go to the short row. Example: 2 becomes 26.
				if (Core.battle.cursor.slotIndex > 7) {
					Core.battle.cursor.slotIndex -= 8;
					return;
				}
				if (Core.battle.cursor.slotIndex >= 6) {
					Core.battle.cursor.slotIndex += 16;
					return;
				}
				Core.battle.cursor.slotIndex += 24;
				return;
			}
			break;
		}
	}
}
