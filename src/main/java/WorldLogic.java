/**
 * Runs the world side of a game one tick at a time: the camera, event triggers, monster behaviour,
 * per-tick countdowns, levelling and hero death, plus helpers for event scripts, map changes,
 * inventory, quick slots, shop lists and icon loading. WorldLogic has no fields of its own; every
 * method reads and writes shared state through Core.battle and Core.align. updateFrame is the main
 * tick, and when an event qualifies it calls startEvent and returns early. From then on
 * runEventCommand runs one script command per call, moving forward through commandPointer and
 * clearing paused. Bag pages hold 24 slots each in game.data.bags, and quick slots and equipSlots
 * point back into them by page and slot index, so sortPage, unequipSlot, assignQuickSlot and
 * removeItem each keep part of those links in step. States, kinds, screens and ids throughout are
 * bare numbers compared against constants.
 */
final public class WorldLogic {

    /**
     * Rebuilds the trainer list from skill tree 0. Only skills 1, 4, 7, 10, 13 and 16 (i % 3 ==
     * 1) are read, and each adds the ranks from its rank up to 4. That gives at most 6 * 5 = 30
     * entries, well inside the 60 slots cleared first.
     */
    static void buildTrainList() {
        // count becomes the number of filled slots and is stored as trainCount at the end. Slots
        // at or past it keep the reset values.
        int count = 0;
        // Clears all 60 trainer slots, not only the ones used last time. Without this, a shorter
        // list would leave old ids and costs past the new count in slots that the cost loop below
        // never rewrites.
        for (int i = 0; i < 60; i++) {
            Core.battle.battleActor.trainEntries[i].reset(0);
        }
        // Walks the 18 skills of tree 0. For a selected skill i, the group i / 3 runs 0 to 5 and
        // is the row read from rankLevels. Skill 10, for example, uses row 3.
        for (int i = 0; i < 18; i++) {
            if (i % 3 == 1) {
                // j is the offered rank, 0 to 4. Because the test is rank <= j, a skill at rank 0
                // produces five entries and a skill at rank 4 produces one.
                for (int j = 0; j < 5; j++) {
                    // A skill whose rank is already 5 or more adds nothing. A rank of 2 adds
                    // ranks 2, 3 and 4.
                    if (Core.battle.game.data.skills[0][i].rank <= j) {
                        // The entry stores the skill's own id field, not its index i, so later
                        // lookups must go by id.
                        Core.battle.battleActor.trainEntries[count].id = Core.battle.game.data.skills[0][i].id;
                        Core.battle.battleActor.trainEntries[count].rank = (short) j;
                        // rank gets the level needed for rank j from rankLevels, where the row is
                        // the skill's group (i / 3) and the column is the offered rank j.
                        Core.battle.battleActor.trainEntries[count].requiredLevel = Core.battle.rankLevels[i / 3][j];
                        // count only grows here, by at most 30 in total, so it never reaches the
                        // 60 cleared slots.
                        count++;
                    }
                }
            }
        }
        // Bubble sort by rank, ascending, over the filled slots only. id, slot and rank move
        // together. costGold is not swapped because it is filled in after the sort.
        for (int i = count - 1; i > 0; i--) {
            // After each outer pass the entry with the largest key in 0..i sits at index i, so the
            // inner bound shrinks by one each time.
            for (int j = 0; j < i; j++) {
                // The sort key is requiredLevel. The swap uses strict >, so entries with equal
                // levels keep the order they were built in, which is skill index first and then
                // rank.
                if (Core.battle.battleActor.trainEntries[j].requiredLevel > Core.battle.battleActor.trainEntries[j + 1].requiredLevel) {
                    short tid = Core.battle.battleActor.trainEntries[j].id;
                    Core.battle.battleActor.trainEntries[j].id = Core.battle.battleActor.trainEntries[j + 1].id;
                    Core.battle.battleActor.trainEntries[j + 1].id = tid;
                    short tslot = Core.battle.battleActor.trainEntries[j].rank;
                    Core.battle.battleActor.trainEntries[j].rank = Core.battle.battleActor.trainEntries[j + 1].rank;
                    Core.battle.battleActor.trainEntries[j + 1].rank = tslot;
                    short trank = Core.battle.battleActor.trainEntries[j].requiredLevel;
                    Core.battle.battleActor.trainEntries[j].requiredLevel = Core.battle.battleActor.trainEntries[j + 1].requiredLevel;
                    Core.battle.battleActor.trainEntries[j + 1].requiredLevel = trank;
                }
            }
        }
        // Looks each rank up in the 28 rankCosts entries. If several entries match, the last one
        // wins. If none matches, costGold keeps the value reset(0) left.
        for (int i = 0; i < count; i++) {
            // Compares requiredLevel with each rankCosts level. An entry needing level 12 takes
            // the gold of every rankCosts entry whose level is 12, and the last of them stays.
            for (int j = 0; j < 28; j++) {
                if (Core.battle.battleActor.trainEntries[i].requiredLevel == Core.battle.rankCosts[j].level) {
                    Core.battle.battleActor.trainEntries[i].costGold = Core.battle.rankCosts[j].gold;
                }
            }
        }
        // trainCount is the bound that readers of trainEntries use. Slots at or past it still hold
        // the values from reset(0).
        Core.battle.battleActor.trainCount = count;
    }

    /**
     * Advances the world by one tick in a fixed order: camera, event scan, hero update, target
     * choice, each monster's behaviour and death check, then every countdown, levelling,
     * regeneration and hero death. A triggered event makes the method return right after
     * startEvent, so on that tick no monster moves and no timer counts down.
     */
    final void updateFrame() {
        // speed is the whole step per axis in state 7 follow. In the other follow mode it is used
        // only when the remaining distance is 9 to 28.
        int speed = Core.battle.counter.cameraSpeed;
        // The camera only follows while no wait is running. During a wait, viewLeft/viewTop keep
        // their last values.
        if (Core.battle.counter.waitTimer == 0) {
            int dx;
            int dy;
            // In hero state 7 the camera aims at the hero itself. Each axis moves by speed or by
            // the exact remaining distance, whichever is smaller, so it lands on the target. With
            // speed 6 and a gap of 10, it moves 6 and then 4.
            if (Core.battle.game.data.state == 7) {
                Core.battle.map.destX = Core.battle.game.data.posX;
                Core.battle.map.destY = Core.battle.game.data.posY;
                // dx is the absolute gap on x. The branches below only choose its sign, so the
                // camera moves toward destX from either side.
                dx = Core.abs(Core.battle.map.destX - Core.battle.map.posX);
                if (Core.battle.map.posX < Core.battle.map.destX) {
                    if (dx <= speed) {
                        Core.battle.map.posX += dx;
                    } else {
                        Core.battle.map.posX += speed;
                    }
                } else {
                    if (Core.battle.map.posX > Core.battle.map.destX) {
                        if (dx <= speed) {
                            Core.battle.map.posX -= dx;
                        } else {
                            Core.battle.map.posX -= speed;
                        }
                    }
                }
                // The y axis is handled the same way and separately from x, so both axes can move
                // in one tick.
                dy = Core.abs(Core.battle.map.destY - Core.battle.map.posY);
                if (Core.battle.map.posY < Core.battle.map.destY) {
                    if (dy <= speed) {
                        Core.battle.map.posY += dy;
                    } else {
                        Core.battle.map.posY += speed;
                    }
                } else if (Core.battle.map.posY > Core.battle.map.destY) {
                    if (dy <= speed) {
                        Core.battle.map.posY -= dy;
                    } else {
                        Core.battle.map.posY -= speed;
                    }
                }
            } else {
                // In any other state the aim point starts at the hero and is then shifted by
                // direction: 10 right for 0, 10 left for 4, 20 up for 2. Any other direction keeps
                // the hero's own position.
                Core.battle.map.destX = Core.battle.game.data.posX;
                Core.battle.map.destY = Core.battle.game.data.posY;
                if (Core.battle.game.data.direction == 0) {
                    Core.battle.map.destX += 10;
                } else {
                    if (Core.battle.game.data.direction == 4) {
                        Core.battle.map.destX -= 10;
                    } else if (Core.battle.game.data.direction == 2) {
                        Core.battle.map.destY -= 20;
                    }
                }
                // Eased stepping by gap size: over 28 moves 28, 9 to 28 moves speed, 5 to 8 moves
                // 2, and 1 to 4 moves 1. A gap of 30 closes as 28, then 1, then 1. In the 9 to 28
                // band the full speed is applied even when it is larger than dx.
                dx = Core.abs(Core.battle.map.destX - Core.battle.map.posX);
                if (Core.battle.map.posX < Core.battle.map.destX) {
                    if (dx > 28) {
                        Core.battle.map.posX += 28;
                    } else {
                        if (dx <= 8 && dx > 4) {
                            Core.battle.map.posX += 2;
                        } else {
                            if (dx <= 4) {
                                Core.battle.map.posX++;
                            } else {
                                Core.battle.map.posX += speed;
                            }
                        }
                    }
                } else if (Core.battle.map.posX > Core.battle.map.destX) {
                    if (dx > 28) {
                        Core.battle.map.posX -= 28;
                    } else {
                        if (dx <= 8 && dx > 4) {
                            Core.battle.map.posX -= 2;
                        } else {
                            if (dx <= 4) {
                                Core.battle.map.posX--;
                            } else {
                                Core.battle.map.posX -= speed;
                            }
                        }
                    }
                }
                // The same easing on y, worked out from the y gap alone.
                dy = Core.abs(Core.battle.map.destY - Core.battle.map.posY);
                if (Core.battle.map.posY < Core.battle.map.destY) {
                    if (dy > 28) {
                        Core.battle.map.posY += 28;
                    } else {
                        if (dy <= 8 && dy > 4) {
                            Core.battle.map.posY += 2;
                        } else {
                            if (dy <= 4) {
                                Core.battle.map.posY++;
                            } else {
                                Core.battle.map.posY += speed;
                            }
                        }
                    }
                } else if (Core.battle.map.posY > Core.battle.map.destY) {
                    if (dy > 28) {
                        Core.battle.map.posY -= 28;
                    } else {
                        if (dy <= 8 && dy > 4) {
                            Core.battle.map.posY -= 2;
                        } else {
                            if (dy <= 4) {
                                Core.battle.map.posY--;
                            } else {
                                Core.battle.map.posY -= speed;
                            }
                        }
                    }
                }
            }
            // viewLeft/viewTop is the top-left of the view. It is the followed point minus the
            // screen-centre offset held in Core.align.
            Core.battle.viewLeft = Core.battle.map.posX - Core.align.x;
            Core.battle.viewTop = Core.battle.map.posY - Core.align.y;
        }
        int i;
        // Starts at event 1, so event 0 is never picked by this scan. An event qualifies only if
        // it is not visited, its triggerType is not 3, its requirement holds, its mapId is the
        // current map, and it is not a right == 2 event while heroType is 0.
        for (i = 1; i < Core.battle.counts.eventCount; i++) {
            // requirement 0 or less means no condition. Above 100 it reads questFlags at
            // questFlagIndex(requirement - 100). From 1 to 100 it needs event requirement - 1
            // visited. So requirement 5 checks visited[4], and 103 checks questFlagIndex(3).
            if (!Core.battle.game.data.visited[i] && Core.battle.events[i].triggerType != 3 && (Core.battle.events[i].requirement <= 0
                    || (Core.battle.events[i].requirement > 100 ? Core.battle.game.data.questFlags[Core.battle.questFlagIndex(Core.battle.events[i].requirement - 100)] != 0 : Core.battle.game.data.visited[Core.battle.events[i].requirement - 1]))
                    && Core.battle.events[i].mapId == Core.battle.map.id && (Core.battle.events[i].right <= 0 || Core.battle.game.data.heroType != 0 || Core.battle.events[i].right != 2)) {
                // triggerType 0 fires as soon as the checks above pass. triggerType 1 also needs
                // the hero inside the inclusive box left..right by top..bottom. The first
                // qualifying event in index order is the one chosen.
                if (Core.battle.events[i].triggerType == 0) {
                    Core.battle.eventIndex = i;
                    break;
                } else {
                    if (Core.battle.events[i].triggerType == 1 && Core.battle.map.id == Core.battle.events[i].mapId
                            && Core.battle.game.data.posX >= Core.battle.events[i].left
                            && Core.battle.game.data.posX <= Core.battle.events[i].right
                            && Core.battle.game.data.posY >= Core.battle.events[i].top
                            && Core.battle.game.data.posY <= Core.battle.events[i].bottom) {
                        Core.battle.eventIndex = i;
                        break;
                    }
                }
            }
        }
        // i is below eventCount only after a break, so this test means an event was chosen.
        // Returning here skips the hero, the monsters, the render and every countdown for this
        // tick.
        if (i < Core.battle.counts.eventCount) {
            Core.battle.startEvent();
            return;
        }
        // heroLogic.update runs only for heroType 0. Other hero types get no hero update from this
        // method.
        if (Core.battle.game.data.heroType == 0) {
            Core.heroLogic.update();
        }
        // ai is the shared EntityAi instance. Distance checks below read the hero position through
        // ai.game.data.
        EntityAi ai = Core.entityAi;
        int dist;
        // The locked target is released when it is 80 or more from the hero or its state is 0.
        // This happens before the loop, so the loop can choose a new target on the same tick.
        if (Core.battle.map.targetIndex >= 0 && (
                Core.distance(ai.game.data.posX, ai.game.data.posY, Core.battle.monsters[Core.battle.map.targetIndex].posX, Core.battle.monsters[Core.battle.map.targetIndex].posY) >= 80 || Core.battle.monsters[Core.battle.map.targetIndex].state == 0)) {
            Core.battle.map.targetIndex = -1;
        }
        int index;
        for (index = 0; index < 2; index++) {
            // Ends each of the two hitMarks slots after its last animation frame.
            if (Core.frameOf(Core.battle.hitMarks[index].anim) >= Core.battle.hitMarks[index].frameCount) {
                Core.battle.hitMarks[index].active = false;
            }
        }
        // For each monster the order is: target choice, kind-specific behaviour, poison tick,
        // timer tick, then the death check. Damage dealt by poison on this tick is therefore seen
        // by this tick's death check.
        for (index = 0; index < Core.battle.counts.monsterCount; index++) {
            // While monster 0's kind is 65 to 71, every iteration sets the target to monster 0 and
            // skips the candidate test, so no other monster can become the target.
            if (Core.battle.monsters[0].kind >= 65 && Core.battle.monsters[0].kind <= 71) {
                Core.battle.map.targetIndex = 0;
            } else if (Core.battle.monsters[index].state >= 2 && Core.battle.monsters[index].category != 31 && Core.distance(ai.game.data.posX, ai.game.data.posY, Core.battle.monsters[index].posX, Core.battle.monsters[index].posY) < 90) {
                if (Core.battle.monsters[index].kind != 72 && Core.battle.monsters[index].kind != 73 && Core.battle.monsters[index].kind != 74 && Core.battle.monsters[index].kind != 76 && Core.battle.monsters[index].kind != 75 && Core.battle.monsters[index].kind != 77 && Core.battle.monsters[index].kind != 78 && Core.battle.monsters[index].kind != 82 && Core.battle.monsters[index].kind != 79 && Core.battle.monsters[index].kind != 80 && Core.battle.monsters[index].kind != 83) {
                    // With no target the candidate is taken. Otherwise it replaces the current
                    // target only with strictly lower hp, so on a tie the earlier or already-held
                    // target stays.
                    if (Core.battle.map.targetIndex < 0) {
                        Core.battle.map.targetIndex = index;
                    } else {
                        if (Core.battle.monsters[index].hp < Core.battle.monsters[Core.battle.map.targetIndex].hp) {
                            Core.battle.map.targetIndex = index;
                        }
                    }
                }
            }
            // Kinds 2, 3, 4 and 59 run their state machine inline below. Other listed kinds go to
            // EntityAi step methods, kind 65 to updateBoss, and any kind not listed falls to
            // stepKindA.
            switch (Core.battle.monsters[index].kind) {
                case 0:
                case 1: {
                    ai.stepKindA(index);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 59: {
                    // frame is the displayed animation frame derived from the raw frame counter.
                    // Checks such as frame == 1 and frame == endFrame fire at the start and end
                    // of an animation.
                    int frame = Core.frameOf(Core.battle.monsters[index].anim);
                    switch (Core.battle.monsters[index].state) {
                        case 0: {
                            // State 0 is where the death sequence below leaves a monster, and
                            // respawnAtSpawn takes it from there.
                            EntityAi.respawnAtSpawn(index);
                            break;
                        }
                        case 1: {
                            // On the first death frame, moveMonster is called twice with -6, a
                            // total shift of -12.
                            if (frame == 1) {
                                Core.battle.moveMonster(index, -6);
                                Core.battle.moveMonster(index, -6);
                            }
                            // At the last death frame: loot is dropped if any, the monster is
                            // removed and parked in state 0 with its timer set to cooldown, and the
                            // rewards are paid.
                            if (frame == Core.battle.monsters[index].endFrame) {
                                if (Core.battle.monsters[index].dropCount > 0) {
                                    Core.battle.dropLoot(index);
                                }
                                // countKill runs while the monster is still in state 1, before the
                                // state is set to 0.
                                Core.battle.countKill(index);
                                Core.battle.monsters[index].timer = Core.battle.monsters[index].cooldown;
                                Core.battle.monsters[index].state = 0;
                                Core.battle.monsters[index].anim = 0;
                                // The base rewards are always paid. While buffs[3] is positive, a
                                // bonus of expBonus or goldBonus percent is added with integer
                                // division: expReward 45 with expBonus 20 adds 45 * 20 / 100 = 9,
                                // so 54 in all.
                                ai.game.data.exp += Core.battle.monsters[index].expReward;
                                ai.game.data.gold += Core.battle.monsters[index].goldReward;
                                if (Core.battle.battleState.buffs[3] > 0) {
                                    ai.game.data.exp += Core.battle.monsters[index].expReward * Core.battle.battleState.expBonus / 100;
                                    ai.game.data.gold += Core.battle.monsters[index].goldReward * Core.battle.battleState.goldBonus / 100;
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Idle: when the timer reaches 0 it picks a random heading of 0 to 359
                            // and a distance of 40 to 60, sets a target that far away, and moves
                            // to wander state 21 for at most 20 ticks.
                            if (Core.battle.monsters[index].timer == 0) {
                                Core.battle.monsters[index].state = 21;
                                Core.battle.monsters[index].wanderAngle = Core.randomRange(0, 359);
                                Core.battle.monsters[index].wanderDist = Core.randomRange(40, 60);
                                Core.battle.monsters[index].targetX = Core.battle.monsters[index].posX + Core.offsetX(Core.battle.monsters[index].wanderAngle, Core.battle.monsters[index].wanderDist);
                                Core.battle.monsters[index].targetY = Core.battle.monsters[index].posY + Core.offsetY(Core.battle.monsters[index].wanderAngle, Core.battle.monsters[index].wanderDist);
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.monsters[index].timer = 20;
                            }
                            // This check comes after the wander pick, so a hero within 120
                            // overrides it on the same tick. The monster enters approach state 4,
                            // facing targetX/targetY as pickEngagePoint leaves them, with timer
                            // 10.
                            if (Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY) < 120) {
                                Core.battle.pickEngagePoint(index);
                                Core.battle.monsters[index].state = 4;
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.monsters[index].timer = 10;
                            }
                            break;
                        }
                        case 3: {
                            // Holding position while facing the hero. When the timer expires,
                            // pickEngagePoint may switch state, and the code then leaves unless the
                            // monster is still in state 3.
                            Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                            Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                            if (Core.battle.monsters[index].timer == 0) {
                                Core.battle.pickEngagePoint(index);
                                if (Core.battle.monsters[index].state == 3) {
                                    // If pickEngagePoint kept state 3 and the target point is
                                    // under 60 away, the monster goes to state 8 with attackDelay
                                    // 10 and leaves the switch for this tick.
                                    if (Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY) < 60) {
                                        Core.battle.monsters[index].attackDelay = 10;
                                        Core.battle.monsters[index].state = 8;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Reached while the timer is still running or after the test above
                            // found 60 or more. A target at 60 or more sends the monster back to
                            // approach state 4 with timer 15. Its dir here comes from dirFrame
                            // with the kind, not from facingOf.
                            if (Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY) >= 60) {
                                Core.battle.monsters[index].state = 4;
                                Core.battle.monsters[index].timer = 15;
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY);
                                Core.battle.monsters[index].dir = Core.dirFrame(Core.battle.monsters[index].angle, Core.battle.monsters[index].kind);
                            }
                            break;
                        }
                        case 4: {
                            // Approach moves 12 per tick while 50 or more from the target. Under
                            // 50 it takes its own position as the target, faces the hero, and
                            // enters state 3 with attackDelay 20 to 35 and timer 4. The else-if is
                            // the exact opposite test, so exactly one branch runs.
                            if ((dist = Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY)) >= 50) {
                                Core.battle.moveMonster(index, 12);
                            } else if (dist < 50) {
                                Core.battle.monsters[index].state = 3;
                                Core.battle.monsters[index].targetX = Core.battle.monsters[index].posX;
                                Core.battle.monsters[index].targetY = Core.battle.monsters[index].posY;
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.monsters[index].attackDelay = Core.randomRange(20, 35);
                                Core.battle.monsters[index].timer = 4;
                            }
                            // Every time the timer expires during the approach, pickEngagePoint is
                            // asked again. If the state stays 4, it re-aims at the possibly new
                            // destination and waits 10 more ticks.
                            if (Core.battle.monsters[index].timer == 0) {
                                Core.battle.pickEngagePoint(index);
                                if (Core.battle.monsters[index].state == 4) {
                                    Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY);
                                    Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                    Core.battle.monsters[index].timer = 10;
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            // Returning: within 20 of targetX/targetY it heals to maxHp, faces the
                            // hero, and goes back to idle state 2 with timer 10. Otherwise it
                            // turns toward the target and steps 8.
                            if (Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY) < 20) {
                                Core.battle.monsters[index].hp = Core.battle.monsters[index].maxHp;
                                Core.battle.monsters[index].state = 2;
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.monsters[index].timer = 10;
                            } else {
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.moveMonster(index, 8);
                                // After more than 20 moveTicks, it paths home with findPath
                                // if either its position or its home is on screen. Otherwise it
                                // snaps straight home, healed, so the jump is never seen.
                                if (Core.battle.monsters[index].moveTicks > 20) {
                                    if ((Core.battle.monsters[index].posX >= Core.battle.viewLeft && Core.battle.monsters[index].posY >= Core.battle.viewTop
                                            && Core.battle.monsters[index].posX <= Core.battle.viewRight
                                            && Core.battle.monsters[index].posY <= Core.battle.viewBottom)
                                            || (Core.battle.monsters[index].homeX >= Core.battle.viewLeft
                                            && Core.battle.monsters[index].homeY >= Core.battle.viewTop
                                            && Core.battle.monsters[index].homeX <= Core.battle.viewRight
                                            && Core.battle.monsters[index].homeY <= Core.battle.viewBottom)) {
                                        Core.battle.findPath(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].homeX, Core.battle.monsters[index].homeY, 2, index);
                                    } else {
                                        Core.battle.monsters[index].posX = Core.battle.monsters[index].homeX;
                                        Core.battle.monsters[index].posY = Core.battle.monsters[index].homeY;
                                        Core.battle.monsters[index].hp = Core.battle.monsters[index].maxHp;
                                        Core.battle.monsters[index].state = 2;
                                        Core.battle.monsters[index].moveTicks = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 7: {
                            // State 7 walks the path at step 8. The script walk command calls the
                            // same followPath with its own speed.
                            EntityAi.followPath(index, 8);
                            break;
                        }
                        case 8: {
                            // Ready to strike: the monster turns to the hero every tick while
                            // attackDelay runs down by one at the end of this case.
                            Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                            Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                            if (Core.battle.monsters[index].attackDelay == 0) {
                                // When the delay is used up, pickEngagePoint may change the state.
                                // Any state other than 8 ends this case at once.
                                Core.battle.pickEngagePoint(index);
                                if (Core.battle.monsters[index].state != 8) {
                                    break;
                                }
                                // A target over 100 away sends it back to approach with timer 4.
                                // Otherwise it stays in place, restarts anim, and enters attack
                                // state 9 with timer 8 to 10 and endFrame read from sprite row 2.
                                if ((dist = Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY)) > 100) {
                                    Core.battle.monsters[index].state = 4;
                                    Core.battle.monsters[index].timer = 4;
                                } else {
                                    Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                                    Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                    Core.battle.monsters[index].anim = 0;
                                    Core.battle.monsters[index].timer = Core.randomRange(8, 10);
                                    Core.battle.monsters[index].targetX = Core.battle.monsters[index].posX;
                                    Core.battle.monsters[index].targetY = Core.battle.monsters[index].posY;
                                    Core.battle.monsters[index].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[index].kind], 2, 4);
                                    Core.battle.monsters[index].state = 9;
                                }
                            }
                            // The decrement follows the check, so attackDelay 10 is acted on
                            // during the eleventh call: calls 1 to 10 bring it from 10 to 0, and
                            // call 11 sees 0.
                            if (Core.battle.monsters[index].attackDelay > 0) {
                                Core.battle.monsters[index].attackDelay--;
                            }
                            break;
                        }
                        case 9: {
                            // Attack: while the timer runs, the monster lunges 16 per tick. When
                            // the timer reaches 0 it turns back to the hero and settles into state
                            // 3 with timer 20. attackDelay is 50 to 70 on difficulty 3 and 40 to
                            // 60 otherwise.
                            if (Core.battle.monsters[index].timer == 0) {
                                Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                                Core.battle.monsters[index].dir = Core.facingOf(Core.battle.monsters[index].angle);
                                Core.battle.monsters[index].timer = 20;
                                if (ai.game.data.difficulty == 3) {
                                    Core.battle.monsters[index].attackDelay = Core.randomRange(50, 70);
                                } else {
                                    Core.battle.monsters[index].attackDelay = Core.randomRange(40, 60);
                                }
                                Core.battle.monsters[index].anim = 0;
                                Core.battle.monsters[index].state = 3;
                                Core.battle.monsters[index].targetX = Core.battle.monsters[index].posX;
                                Core.battle.monsters[index].targetY = Core.battle.monsters[index].posY;
                            } else {
                                Core.battle.moveMonster(index, 16);
                            }
                            // monsterStrike fires once, on frame 1, with argument 30, whatever the
                            // timer shows.
                            if (frame == 1) {
                                Core.battle.monsterStrike(index, 30, 0);
                            }
                            break;
                        }
                        case 15: {
                            // Hit reaction. On its first frame, hero action 4 pushes the monster back
                            // 4 * 6 = 24; any other action pushes 6 + 4 = 10.
                            if (frame == 1) {
                                if (ai.game.data.action == 4) {
                                    Core.battle.moveMonster(index, -6);
                                    Core.battle.moveMonster(index, -6);
                                    Core.battle.moveMonster(index, -6);
                                    Core.battle.moveMonster(index, -6);
                                } else {
                                    Core.battle.moveMonster(index, -6);
                                    Core.battle.moveMonster(index, -4);
                                }
                            } else if (frame == Core.battle.monsters[index].endFrame) {
                                Core.battle.monsters[index].state = 3;
                                Core.battle.monsters[index].anim = 0;
                                Core.battle.monsters[index].auxAnim = 0;
                                Core.battle.monsters[index].chargeTicks = 0;
                                Core.battle.monsters[index].timer = 20;
                            }
                            break;
                        }
                        case 16: {
                            ai.handleHitStun(index);
                            break;
                        }
                        case 19: {
                            EntityAi.finishAppear(index);
                            break;
                        }
                        case 21: {
                            // Wander: steps 8 toward its point while more than 6 away. dist is set
                            // in the test, so it is always assigned before the next line reads it.
                            if ((dist = Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, Core.battle.monsters[index].targetX, Core.battle.monsters[index].targetY)) > 6) {
                                Core.battle.moveMonster(index, 8);
                            }
                            // It returns to idle with timer 20 to 30 on arrival or when the
                            // 20-tick limit set in state 2 runs out.
                            if (dist <= 6 || Core.battle.monsters[index].timer == 0) {
                                Core.battle.monsters[index].state = 2;
                                Core.battle.monsters[index].timer = Core.randomRange(20, 30);
                            }
                            // A hero within 120 moves it to approach state 4, and since this check
                            // comes last it wins over the idle switch above. The facing uses the
                            // wander heading, not the engage point.
                            if (Core.distance(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY) < 120) {
                                Core.battle.pickEngagePoint(index);
                                Core.battle.monsters[index].state = 4;
                                Core.battle.monsters[index].angle = Core.battle.monsters[index].wanderAngle;
                                Core.battle.monsters[index].dir = Core.dirFrame(Core.battle.monsters[index].angle, Core.battle.monsters[index].kind);
                                Core.battle.monsters[index].timer = 10;
                            }
                            break;
                        }
                        case 22: {
                            EntityAi.followTarget(index);
                            break;
                        }
                        case 29: {
                            // Airborne arc. airHeight grows by airVelocity, and airVelocity drops
                            // by 3 each tick. It lands when height reaches 0 or below.
                            Core.battle.monsters[index].airHeight += Core.battle.monsters[index].airVelocity;
                            Core.battle.monsters[index].airVelocity -= 3;
                            if (Core.battle.monsters[index].airHeight <= 0) {
                                // battleActor.mode is 4 only while landMonster runs and is set to
                                // 0 right after. Any value it held before this is not put back.
                                Core.battle.battleActor.mode = 4;
                                Core.battle.landMonster(index);
                                Core.battle.battleActor.mode = 0;
                                Core.battle.monsters[index].anim = 0;
                                Core.battle.monsters[index].auxAnim = 0;
                                Core.battle.monsters[index].chargeTicks = 0;
                                // If skills[0][11] has a rank, the landing stuns: stunTicks = (2
                                // + rank) * 15. A rank of 1 gives 45 ticks. Otherwise it plays
                                // hit reaction 15.
                                if (ai.game.data.skills[0][11].rank > 0) {
                                    Core.battle.monsters[index].state = 18;
                                    Core.battle.monsters[index].stunTicks = (2 + ai.game.data.skills[0][11].rank) * 15;
                                } else {
                                    Core.battle.monsters[index].state = 15;
                                    Core.battle.monsters[index].timer = 6;
                                }
                                // endFrame is taken from sprite row 26 for both follow-up states,
                                // 18 and 15.
                                Core.battle.monsters[index].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[index].kind], 26, 4);
                                Core.battle.markLanding(index, 1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 5:
                case 6: {
                    ai.stepKindB(index);
                    break;
                }
                case 7:
                case 8:
                case 13:
                case 14:
                case 60: {
                    ai.stepKindC(index);
                    break;
                }
                case 9:
                case 10:
                case 12: {
                    ai.stepKindD(index);
                    break;
                }
                case 11:
                case 15:
                case 16: {
                    ai.stepKindE(index);
                    break;
                }
                case 24:
                case 27:
                case 41: {
                    ai.stepKindF(index);
                    break;
                }
                case 65: {
                    ai.updateBoss();
                    break;
                }
                // Kind 73 has its own logic. While hp is positive it drops by 1 per tick, and
                // reaching 0 moves it to a random point inside the view and sets state 4. At hp 0,
                // frame 10 calls monsterStrike with 40, and its last frame calls resetState(-1).
                // It is in the death check's exempt list, so hp 0 does not kill it.
                case 73: {
                    int frame = Core.frameOf(Core.battle.monsters[index].anim);
                    if (Core.battle.monsters[index].state > 0) {
                        if (Core.battle.monsters[index].hp > 0) {
                            Core.battle.monsters[index].hp--;
                            if (Core.battle.monsters[index].hp == 0) {
                                Core.battle.monsters[index].posX = Core.randomRange(Core.battle.viewLeft, Core.battle.viewRight);
                                Core.battle.monsters[index].posY = Core.randomRange(Core.battle.viewTop, Core.battle.viewBottom);
                                Core.battle.monsters[index].state = 4;
                            }
                        } else if (frame == 10) {
                            Core.battle.monsterStrike(index, 40, 0);
                        } else {
                            if (frame == Core.battle.monsters[index].endFrame) {
                                Core.battle.monsters[index].resetState(-1);
                            }
                        }
                    }
                    break;
                }
                default: {
                    ai.stepKindA(index);
                    break;
                }
            }
            // Poison deals poisonDamage on ticks where the remaining timer is a multiple of 15,
            // tested before the decrement. A timer of 45 hits at 45, 30 and 15, three hits in all,
            // since the loop stops once it reaches 0.
            if (Core.battle.monsters[index].poisonTimer > 0) {
                if (Core.battle.monsters[index].poisonTimer % 15 == 0) {
                    Core.battle.monsters[index].hp -= Core.battle.monsters[index].poisonDamage;
                }
                Core.battle.monsters[index].poisonTimer--;
            }
            // The shared timer counts down after the state code, so a state that sets timer = 20
            // reads 19 on its next call. A state that checks timer == 0 acts one call after the
            // count runs out.
            if (Core.battle.monsters[index].timer > 0) {
                Core.battle.monsters[index].timer--;
            }
            // Death check: state 2 or above and not 32 or 33, hp at or below 0, and kind not
            // negative. The exempt list on the next line also holds 81, which the targeting list
            // above lacks.
            if (Core.battle.monsters[index].state >= 2 && Core.battle.monsters[index].state != 33 && Core.battle.monsters[index].hp <= 0 && Core.battle.monsters[index].state != 32 && Core.battle.monsters[index].kind >= 0) {
                if (Core.battle.monsters[index].kind != 72 && Core.battle.monsters[index].kind != 73 && Core.battle.monsters[index].kind != 74 && Core.battle.monsters[index].kind != 76 && Core.battle.monsters[index].kind != 75 && Core.battle.monsters[index].kind != 77 && Core.battle.monsters[index].kind != 78 && Core.battle.monsters[index].kind != 82 && Core.battle.monsters[index].kind != 79 && Core.battle.monsters[index].kind != 80 && Core.battle.monsters[index].kind != 81 && Core.battle.monsters[index].kind != 83) {
                    // hp is clamped to 0 and the monster enters state 1, facing along angle toward
                    // the hero. timer is written as 8 and then as 6, so 6 is kept.
                    Core.battle.monsters[index].hp = 0;
                    Core.battle.monsters[index].state = 1;
                    Core.battle.monsters[index].timer = 8;
                    Core.battle.monsters[index].anim = 0;
                    Core.battle.monsters[index].angle = Core.angleTo(Core.battle.monsters[index].posX, Core.battle.monsters[index].posY, ai.game.data.posX, ai.game.data.posY);
                    Core.battle.monsters[index].anim = 0;
                    Core.battle.monsters[index].timer = 6;
                    Core.battle.monsters[index].stunTicks = 0;
                    // A marked monster (specialFlag 100) decrements markedCount. When it hits 0,
                    // markers[0] is cleared and skill6Sprite is released.
                    if (Core.battle.monsters[index].specialFlag == 100) {
                        if (--Core.battle.battleState.markedCount <= 0) {
                            Core.battle.battleState.markedCount = 0;
                            Core.battle.battleState.markers[0] = 0;
                            Core.releaseSprite(Core.battle.skill6Sprite);
                        }
                        Core.battle.monsters[index].specialFlag = 0;
                    }
                    // The death animation end comes from row 26 when the monster's attackType is 0
                    // and from row 27 otherwise. State 1 above compares its frame against this
                    // value.
                    if (Core.battle.monsterDefs[Core.battle.monsters[index].kind].attackType == 0) {
                        Core.battle.monsters[index].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[index].kind], 26, 4);
                    } else {
                        Core.battle.monsters[index].endFrame = Core.lastFrameOf(Core.battle.monsterSprites[Core.battle.monsters[index].kind], 27, 4);
                    }
                }
            }
        }
        // These run once per tick after every monster, and the world is rendered only when the
        // screen is 25.
        Core.entityAi.updateObjects();
        Core.battle.updateItems();
        if (Core.battle.game.screen == 25) {
            Core.battle.renderWorld();
        }
        // From here on, each counter loses 1 per tick and stops at 0, so each one holds the number
        // of ticks left.
        if (Core.battle.game.dashWindow > 0) {
            Core.battle.game.dashWindow--;
        }
        if (Core.battle.counter.waitTimer > 0) {
            Core.battle.counter.waitTimer--;
        }
        if (Core.battle.counter.dashCooldown > 0) {
            Core.battle.counter.dashCooldown--;
        }
        if (Core.battle.battleActor.comboTimer > 0) {
            Core.battle.battleActor.comboTimer--;
        }
        // All 32 damage popups count down here, shown or not.
        for (int k = 0; k < 32; k++) {
            if (Core.battle.damagePopups[k].timer > 0) {
                Core.battle.damagePopups[k].timer--;
            }
        }
        if (Core.battle.game.data.invincibleTimer > 0) {
            Core.battle.game.data.invincibleTimer--;
        }
        // The 8 quick-slot cooldowns and the 12 per-skill cooldowns count down separately.
        // assignQuickSlot and startCooldown copy values between the two.
        for (int k = 0; k < 8; k++) {
            if (Core.battle.battleState.cooldowns[k] > 0) {
                Core.battle.battleState.cooldowns[k]--;
            }
        }
        for (int k = 0; k < 12; k++) {
            if (Core.battle.game.data.skillCooldowns[k] > 0) {
                Core.battle.game.data.skillCooldowns[k]--;
            }
        }
        // Pickup popups: each timer counts down, and a popup at 0 has its item and text cleared
        // and popupCount reduced. Clearing is done in place without shifting. The loop bound reads
        // popupCount as it shrinks.
        for (int k = 0; k < Core.battle.counter.popupCount; k++) {
            if (Core.battle.counter.popupTimers[k] > 0) {
                Core.battle.counter.popupTimers[k]--;
            }
            if (Core.battle.counter.popupTimers[k] == 0) {
                Core.battle.counter.popupItems[k] = 0;
                Core.battle.counter.popupTexts[k] = "";
                Core.battle.counter.popupCount--;
            }
        }
        // The message text and title are both cleared on the tick the timer reaches 0. A timer
        // that is already 0 leaves them alone.
        if (Core.battle.counter.messageTimer > 0) {
            Core.battle.counter.messageTimer--;
            if (Core.battle.counter.messageTimer == 0) {
                Core.battle.counter.messageText = "";
                Core.battle.counter.messageTitle = null;
            }
        }
        if (Core.battle.counter.hintTimer > 0) {
            Core.battle.counter.hintTimer--;
        }
        // levelUp runs at most once per tick, so extra exp carries over and can raise another
        // level on the next tick. At level 99 no level is gained and exp is capped at expToNext.
        if (Core.battle.game.data.exp >= Core.battle.game.data.expToNext && Core.battle.game.data.level < 99) {
            levelUp();
        }
        if (Core.battle.game.data.level == 99) {
            Core.battle.game.data.exp = Core.min(Core.battle.game.data.expToNext, Core.battle.game.data.exp);
        }
        // regenTimer is reset here but not advanced in this method. Once it is past 1000 and the
        // map's zoneLevel is 1 or less, hp and mp each gain 1 percent of their maximum, at least
        // 1, capped at the maximum. maxHp 250 gives +2; maxHp 80 gives +1.
        if (Core.battle.map.regenTimer > 1000) {
            Core.battle.map.regenTimer = 0;
            if (Core.battle.zoneLevel(Core.battle.map.id) <= 1) {
                Core.battle.game.data.hp += Core.max(1, Core.battle.game.data.maxHp / 100);
                Core.battle.game.data.hp = Core.min(Core.battle.game.data.hp, Core.battle.game.data.maxHp);
                Core.battle.game.data.mp += Core.max(1, Core.battle.game.data.maxMp / 100);
                Core.battle.game.data.mp = Core.min(Core.battle.game.data.mp, Core.battle.game.data.maxMp);
            }
        }
        Core.battle.updateEffects();
        // The zoom speed relaxes by 10 per tick back toward 100 unless counter.slowMotion is set.
        if (Core.align.speed > 100 && Core.battle.counter.slowMotion == 0) {
            Core.align.speed -= 10;
        }
        // Hero death applies only on screen 25, for a hero in state above 1 with hp at or below 0.
        // It sets state 1 with hp 0 and faces the hero from angle. Any running level-up
        // effect is cancelled.
        if (Core.battle.game.screen == 25 && Core.battle.game.data.state > 1 && Core.battle.game.data.hp <= 0) {
            Core.battle.game.data.hp = 0;
            Core.battle.game.data.direction = Core.facingOf(Core.battle.game.data.angle);
            Core.battle.game.data.state = 1;
            Core.battle.game.data.animFrame = 0;
            if (Core.battle.game.data.heroType == 0) {
                // Only heroType 0 sets targetFrame, from row 27 of the hero sprite. Other types
                // keep their old targetFrame.
                Core.battle.game.data.targetFrame = Core.lastFrameOf(Core.battle.heroSprite, 27, 4);
            }
            // A running level-up effect is stopped and its sprite released, so the effect is not
            // played over the death.
            if (Core.battle.counter.effectLength > 0) {
                Core.battle.counter.effectFrame = 0;
                Core.battle.counter.effectLength = 0;
                Core.releaseSprite(Core.battle.levelUpAnim);
            }
        }
    }

    /**
     * Draws one frame without moving the world forward. It works out the view corner from the
     * camera, draws through flushEffects while frozen or renderWorld otherwise, then draws the
     * overlay. While zoomFlag is not 1 it also moves align.speed 10 closer to 100.
     */
    static void renderFrame() {
        Core.battle.viewLeft = Core.battle.map.posX - Core.align.x;
        Core.battle.viewTop = Core.battle.map.posY - Core.align.y;
        if (Core.battle.counter.frozen != 0) {
            BattleLogic.flushEffects();
        } else {
            Core.battle.renderWorld();
        }
        Core.battle.drawOverlay();
        if (Core.align.speed > 100 && Core.battle.counter.zoomFlag != 1) {
            Core.align.speed -= 10;
        }
    }

    /**
     * Menu driver. actionMode -2 plays an opening animation over a backdrop and switches to -1
     * when its frame reaches frameCount. In -1, groupIndex 0 to 5 picks a page, and any other
     * value draws nothing.
     */
    static void updateMenu() {
        if (Core.battle.cursor.actionMode == -2) {
            // flushEffects runs on every screen except 28 while the opening plays.
            if (Core.battle.game.screen != 28) {
                BattleLogic.flushEffects();
            }
            // On the first call frame is raised to 6. After that, stepSprite's return value
            // becomes the new frame.
            if (Core.battle.cursor.frame < 6) {
                Core.battle.cursor.frame = 6;
            } else {
                Core.battle.cursor.frame = Core.stepSprite(Core.battle.menuBackground, Core.align.x, Core.align.y, 0, 0, Core.battle.cursor.frame, Core.align.graphics);
            }
            // Eight icon frames are drawn at the align point every call of the opening. The first
            // two calls differ only in the last index.
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 1, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 1, 0, 1, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 2, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 3, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 4, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 5, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 6, 0, 0, Core.align.graphics);
            Core.drawFrame(Core.battle.iconSheet, Core.align.x, Core.align.y, 7, 0, 0, Core.align.graphics);
            // When the animation is done, sprite 10 goes into cursorSprite, the mode becomes -1,
            // and frame is reset, so the next call shows a page.
            if (Core.frameOf(Core.battle.cursor.frame) == Core.battle.cursor.frameCount) {
                Core.loadSprite(10, Core.battle.cursorSprite);
                Core.battle.cursor.actionMode = -1;
                Core.battle.cursor.frame = 0;
            }
        } else if (Core.battle.cursor.actionMode == -1) {
            switch (Core.battle.cursor.groupIndex) {
                case 0: {
                    Core.battle.showStatusMenu();
                    break;
                }
                case 1: {
                    // Each page's sprite is loaded only while its loaded flag is 0. Page 0 has no
                    // sprite loaded here.
                    if (Core.battle.equipPageSprite.loaded == 0) {
                        Core.loadSprite(3, Core.battle.equipPageSprite);
                    }
                    Core.battle.showEquipMenu();
                    break;
                }
                case 2: {
                    if (Core.battle.bagPageSprite.loaded == 0) {
                        Core.loadSprite(4, Core.battle.bagPageSprite);
                    }
                    Core.battle.showBagMenu();
                    break;
                }
                case 3: {
                    if (Core.battle.skillPageSprite.loaded == 0) {
                        Core.loadSprite(5, Core.battle.skillPageSprite);
                    }
                    Core.battle.showSkillMenu();
                    break;
                }
                case 4: {
                    if (Core.battle.questPageSprite.loaded == 0) {
                        Core.loadSprite(7, Core.battle.questPageSprite);
                    }
                    Core.battle.showQuestMenu();
                    break;
                }
                case 5: {
                    if (Core.battle.buttonFrame.loaded == 0) {
                        Core.loadSprite(8, Core.battle.buttonFrame);
                    }
                    Core.battle.showSystemMenu();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs one script command of the current event, identified by eventIndex, at commandPointer.
     * Most commands clear paused and advance the pointer once done. A pointer at or past
     * commandCount marks the event visited and ends it.
     */
    final void runEventCommand(int command) {
        // This test comes first, so any command that arrives after the pointer has passed the end
        // finishes the event instead of running. finishEvent receives the current screen.
        if (Core.battle.commandPointer >= Core.battle.events[Core.battle.eventIndex].commandCount) {
            Core.battle.game.data.visited[Core.battle.eventIndex] = true;
            Core.battle.finishEvent(Core.battle.game.screen);
        } else if (command == 14) {
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
            Core.setColor(80, 80, 80);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
            Core.setColor(255, 255, 255);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
            if (Core.battle.counter.fadeTimer > 0) {
                Core.battle.counter.fadeTimer--;
            }
            if (Core.battle.counter.fadeTimer == 0) {
                // Scans from counter.phase to the end. Every command of kind 12 it finds repeats
                // setScene(0, 3), refreshStats and playMusic(3).
                for (int i = Core.battle.counter.phase; i < Core.battle.events[Core.battle.eventIndex].commandCount; i++) {
                    if (Core.battle.commands[i].kind == 12) {
                        Core.battle.setScene(0, 3);
                        Core.battle.refreshStats();
                        Core.battle.playMusic(3);
                    }
                }
                // If the previous command was 6, it sets the next map. Actor 997 means the current
                // map at the hero's position; otherwise the map is actor, entered at paramX and
                // paramY + 100.
                if (Core.battle.commands[Core.battle.commandPointer - 1].kind == 6) {
                    Core.battle.battleActor.nextMap = Core.battle.commands[Core.battle.commandPointer - 1].actor;
                    if (Core.battle.battleActor.nextMap == 997) {
                        Core.battle.battleActor.nextMap = Core.battle.game.data.mapId;
                        Core.battle.game.data.spawnX = Core.battle.game.data.posX;
                        Core.battle.game.data.spawnY = Core.battle.game.data.posY;
                    } else {
                        Core.battle.game.data.spawnX = Core.battle.commands[Core.battle.commandPointer - 1].paramX;
                        Core.battle.game.data.spawnY = Core.battle.commands[Core.battle.commandPointer - 1].paramY + 100;
                    }
                } else if (Core.battle.game.data.heroType == 0 && Core.battle.heroSprite.loaded == 0) {
                    Core.battle.loadHeroSprite(Core.battle.game.data.heroType);
                }
                // Events 0 and 2 put quick slot 0 on item 1 and fill skills[0][1].
                if (Core.battle.eventIndex == 0 || Core.battle.eventIndex == 2) {
                    Core.battle.game.data.quickSlots[0].itemId = 1;
                    Core.battle.game.data.quickSlots[0].source = 0;
                    Core.battle.game.data.quickSlots[0].page = 0;
                    Core.battle.game.data.quickSlots[0].slot = 1;
                    Core.battle.game.data.quickSlots[0].used = 1;
                    Core.battle.game.data.skills[0][1].rank = 1;
                    Core.battle.game.data.skills[0][1].quickSlot = 1;
                }
                // commandCount is lowered by one and the pointer set to it. The recursive call
                // with 14 then meets pointer >= commandCount and finishes the event through the
                // first branch, so the overlay and skip icon at the end are drawn twice on this
                // call.
                Core.battle.events[Core.battle.eventIndex].commandCount--;
                Core.battle.commandPointer = Core.battle.events[Core.battle.eventIndex].commandCount;
                Core.battle.game.data.visited[Core.battle.eventIndex] = true;
                runEventCommand(14);
            }
        } else if (command == 0) {
            Core.battle.paused = false;
            Core.battle.commandPointer++;
        } else if (command == 1) {
            Core.battle.canSkip = true;
            // When paramX is below 5, every branch here sets panelTarget to 20.
            if (Core.battle.commands[Core.battle.commandPointer].paramX < 5) {
                if (Core.battle.commands[Core.battle.commandPointer].actor == 997) {
                    Core.battle.counter.panelTarget = 20;
                } else if (Core.battle.commands[Core.battle.commandPointer].actor == 999) {
                    if (Core.battle.game.data.heroType == 0) {
                        Core.battle.counter.panelTarget = 20;
                    } else {
                        Core.battle.counter.panelTarget = 20;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer].actor == 998) {
                    Core.battle.counter.panelTarget = 20;
                } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 0) {
                    Core.battle.counter.panelTarget = 20;
                } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 1) {
                    Core.battle.counter.panelTarget = 20;
                }
            }
            int boxY;
            // Speakers 997 and up, object 0 or 38, and monster 71 put the box at align.y + 70. Any
            // other speaker puts it at y 20 with the name strip at y 60. The strip is at align.x +
            // 48 only for 997 and up, and at x 2 otherwise.
            if (Core.battle.commands[Core.battle.commandPointer].actor >= 997) {
                boxY = Core.align.y + 70;
                Core.drawFrame(Core.battle.dialogSprite, Core.align.x, boxY, 0, 0, 0, Core.align.graphics);
                Core.drawFrame(Core.battle.dialogSprite, Core.align.x + 48, boxY - 17, 0, 0, 1, Core.align.graphics);
            } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 0 && (Core.battle.commands[Core.battle.commandPointer].actor == 0 || Core.battle.commands[Core.battle.commandPointer].actor == 38)) {
                boxY = Core.align.y + 70;
                Core.drawFrame(Core.battle.dialogSprite, Core.align.x, boxY, 0, 0, 0, Core.align.graphics);
                Core.drawFrame(Core.battle.dialogSprite, 2, boxY - 17, 0, 0, 1, Core.align.graphics);
            } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 1 && Core.battle.commands[Core.battle.commandPointer].actor == 71) {
                boxY = Core.align.y + 70;
                Core.drawFrame(Core.battle.dialogSprite, Core.align.x, boxY, 0, 0, 0, Core.align.graphics);
                Core.drawFrame(Core.battle.dialogSprite, 2, boxY - 17, 0, 0, 1, Core.align.graphics);
            } else {
                boxY = 20;
                Core.drawFrame(Core.battle.dialogSprite, Core.align.x, boxY, 0, 0, 0, Core.align.graphics);
                Core.drawFrame(Core.battle.dialogSprite, 2, 60, 0, 0, 1, Core.align.graphics);
            }
            // lineMode 0 types the current line; 1 shows it in full and types the next; 2 shows
            // both in full. charCount is how much of the line being typed is shown.
            if (Core.battle.commandPointer < Core.battle.events[Core.battle.eventIndex].commandCount) {
                Core.setColor(255, 255, 255);
                int textY = boxY + 7;
                if (Core.battle.dialogText.lineMode == 0) {
                    Core.drawText(Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex].substring(0, Core.battle.dialogText.charCount), 8, textY, 1, Core.align.graphics);
                } else if (Core.battle.dialogText.lineMode == 1) {
                    Core.drawText(Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex], 8, textY, 1, Core.align.graphics);
                    if (Core.battle.dialogText.lineIndex + 1 < Core.battle.dialogText.lineCount) {
                        Core.drawText(Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex + 1].substring(0, Core.battle.dialogText.charCount), 8, textY + 16, 1, Core.align.graphics);
                    }
                } else {
                    Core.drawText(Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex], 8, textY, 1, Core.align.graphics);
                    if (Core.battle.dialogText.lineIndex + 1 < Core.battle.dialogText.lineCount) {
                        Core.drawText(Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex + 1], 8, textY + 16, 1, Core.align.graphics);
                    }
                }
            }
            // 997 and 999 draw the same fixed name string, and 997 does so only for heroType 0.
            // paramY 0 also centres the camera on the speaker at speed 14.
            if (Core.battle.commands[Core.battle.commandPointer].actor == 997) {
                if (Core.battle.game.data.heroType == 0) {
                    Core.drawText("\u7f57\u7279", Core.align.x + 83, boxY - 14, 2, Core.align.graphics);
                }
                if (Core.battle.commands[Core.battle.commandPointer].paramY == 0) {
                    Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, 14);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 999) {
                Core.drawText("\u7f57\u7279", Core.align.x + 83, boxY - 14, 2, Core.align.graphics);
                if (Core.battle.game.data.heroType == 0) {
                    if (Core.battle.commands[Core.battle.commandPointer].paramY == 0) {
                        Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, 14);
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer].paramY == 0) {
                    // For 999 with a hero type other than 0, the camera goes to the companion, not
                    // the hero.
                    Core.battle.focusCamera(Core.battle.companion.x, Core.battle.companion.y, 14);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 0) {
                // Object and monster speakers use their own name. The low-box speakers, 0 and 38
                // here and 71 for monsters, draw it at boxY - 14, and all others at boxY + 43.
                short objIndex = BattleLogic.objectIndexOf(Core.battle.commands[Core.battle.commandPointer].actor);
                if (Core.battle.commands[Core.battle.commandPointer].actor != 0 && Core.battle.commands[Core.battle.commandPointer].actor != 38) {
                    Core.drawText(Core.battle.objects[objIndex].name, 37, boxY + 43, 2, Core.align.graphics);
                } else {
                    Core.drawText(Core.battle.objects[objIndex].name, 37, boxY - 14, 2, Core.align.graphics);
                }
                if (Core.battle.commands[Core.battle.commandPointer].paramY == 0) {
                    Core.battle.focusCamera(Core.battle.objects[objIndex].x, Core.battle.objects[objIndex].y, 14);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 1) {
                short mob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer].actor, 1);
                if (Core.battle.commands[Core.battle.commandPointer].actor == 71) {
                    Core.drawText(Core.battle.monsters[mob].name, 37, boxY - 14, 2, Core.align.graphics);
                } else {
                    Core.drawText(Core.battle.monsters[mob].name, 37, boxY + 43, 2, Core.align.graphics);
                }
                if (Core.battle.commands[Core.battle.commandPointer].paramY == 0) {
                    Core.battle.focusCamera(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, 14);
                }
            }
            // Two guarded steps reveal up to two characters per call and never pass the line
            // length. The line being typed is lines[lineIndex + lineMode].
            if (Core.battle.dialogText.charCount < Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex + Core.battle.dialogText.lineMode].length()) {
                Core.battle.dialogText.charCount++;
            }
            if (Core.battle.dialogText.charCount < Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex + Core.battle.dialogText.lineMode].length()) {
                Core.battle.dialogText.charCount++;
            }
            // When that line is complete, charCount restarts and lineMode goes up. A last single
            // line (lineIndex + 1 == lineCount) jumps from mode 1 to 2. With one 5-character line,
            // calls show 2, 4, then 5, and the mode becomes 2.
            if (Core.battle.dialogText.charCount >= Core.battle.dialogText.lines[Core.battle.dialogText.lineIndex + Core.battle.dialogText.lineMode].length()) {
                Core.battle.dialogText.charCount = 0;
                if (Core.battle.dialogText.lineMode < 2) {
                    Core.battle.dialogText.lineMode++;
                }
                if (Core.battle.dialogText.lineMode == 1 && Core.battle.dialogText.lineIndex + 1 == Core.battle.dialogText.lineCount) {
                    Core.battle.dialogText.lineMode++;
                }
            }
            // panelValue falls by 35 per call and stops at 0.
            if (Core.battle.counter.panelValue > 0) {
                Core.battle.counter.panelValue -= 35;
                if (Core.battle.counter.panelValue < 0) {
                    Core.battle.counter.panelValue = 0;
                }
            }
        } else if (command == 2) {
            int done = 0;
            for (int offset = 0; offset < Core.battle.commands[Core.battle.commandPointer].groupSize + 1; offset++) {
                int speed;
                // Command speed 0 gives step 6, 1 gives 10, and any other value gives 14.
                if (Core.battle.commands[Core.battle.commandPointer + offset].speed == 0) {
                    speed = 6;
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].speed == 1) {
                    speed = 10;
                } else {
                    speed = 14;
                }
                // partyActor 1 is the hero: 997, or 999 with heroType 0. partyActor 2 is the
                // companion: 999 with any other type. 0 leaves the member to the object or monster
                // branch.
                int partyActor = 0;
                if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 999) {
                    partyActor = 2;
                    if (Core.battle.game.data.heroType == 0) {
                        partyActor = 1;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 997) {
                    partyActor = 1;
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 0) {
                    short objIndex = BattleLogic.objectIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor);
                    if (Core.battle.objects[objIndex].state == 7) {
                        walkAlongPath(1, objIndex, speed);
                    } else {
                        Core.battle.objects[objIndex].state = 3;
                        Core.battle.objects[objIndex].direction = (short) (Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0);
                        done++;
                    }
                    // The camera follows only the group's first command, at offset 0, using the
                    // current member's step size.
                    short leadObjIndex = BattleLogic.objectIndexOf(Core.battle.commands[Core.battle.commandPointer].actor);
                    if (offset == 0) {
                        Core.battle.focusCamera(Core.battle.objects[leadObjIndex].x, Core.battle.objects[leadObjIndex].y, speed);
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 1) {
                    short mob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor, 1);
                    if (Core.battle.monsters[mob].state == 7) {
                        EntityAi.followPath(mob, speed);
                    } else {
                        Core.battle.monsters[mob].dir = Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0;
                        done++;
                    }
                    short leadMob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer].actor, 1);
                    if (offset == 0) {
                        Core.battle.focusCamera(Core.battle.monsters[leadMob].posX, Core.battle.monsters[leadMob].posY, speed);
                    }
                }
                // The hero walks with walkHeroRoute while in state 7. Once out of it, the hero is
                // given its facing and counted done.
                if (partyActor == 1) {
                    if (Core.battle.game.data.state == 7) {
                        Core.entityAi.walkHeroRoute(speed);
                    } else {
                        Core.battle.game.data.direction = Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0;
                        done++;
                    }
                    if (offset == 0) {
                        Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, speed);
                    }
                } else if (partyActor == 2) {
                    // A companion out of state 7 counts as done without a facing change.
                    if (Core.battle.companion.state == 7) {
                        walkAlongPath(0, 0, speed);
                    } else {
                        done++;
                    }
                    if (offset == 0) {
                        Core.battle.focusCamera(Core.battle.companion.x, Core.battle.companion.y, speed);
                    }
                }
                // done grows by at most one per member, so it can equal groupSize + 1 only on the
                // last member. Only then does the whole group move past its commands.
                if (done == Core.battle.commands[Core.battle.commandPointer].groupSize + 1) {
                    Core.battle.commandPointer += Core.battle.commands[Core.battle.commandPointer].groupSize + 1;
                    Core.battle.paused = false;
                }
            }
        } else if (command == 3) {
            // Command 3 passes panelValue and panelTarget to focusCamera as a point at speed 8.
            // The script resumes once map.posX/posY equal destX/destY.
            Core.battle.focusCamera(Core.battle.counter.panelValue, Core.battle.counter.panelTarget, 8);
            if (Core.battle.map.destX == Core.battle.map.posX && Core.battle.map.destY == Core.battle.map.posY) {
                Core.battle.paused = false;
                Core.battle.commandPointer++;
            }
        } else if (command == 13) {
            // Command 13 waits on waitTimer. The zero test comes before the decrement, so a wait
            // of 3 resumes on the fourth call.
            if (Core.battle.counter.waitTimer == 0) {
                Core.battle.paused = false;
                Core.battle.commandPointer++;
            }
            if (Core.battle.counter.waitTimer > 0) {
                Core.battle.counter.waitTimer--;
            }
        } else if (command == 4) {
            // Command 4 is a screen transition picked by actor. Actor 0 calls fadeBlack with 24 -
            // fadeTimer once fadeTimer is 24 or less and paints black before that. Actors 1 and 2
            // paint black with the fixed text, and 3 does the same as 0 using white.
            if (Core.battle.commands[Core.battle.commandPointer].actor == 0) {
                if (Core.battle.counter.fadeTimer <= 24) {
                    Core.fadeBlack(24 - Core.battle.counter.fadeTimer, Core.align.graphics);
                } else {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 1) {
                if (Core.battle.counter.fadeTimer >= 8) {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                    Core.setColor(80, 80, 80);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                    Core.setColor(255, 255, 255);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                } else {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                    Core.setColor(80, 80, 80);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                    Core.setColor(255, 255, 255);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 2) {
                if (Core.battle.counter.phase == 0) {
                    if (Core.battle.counter.fadeTimer >= 8) {
                        Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                        Core.setColor(80, 80, 80);
                        Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                        Core.setColor(255, 255, 255);
                        Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                    } else {
                        Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                        Core.setColor(80, 80, 80);
                        Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                        Core.setColor(255, 255, 255);
                        Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                    }
                } else if (Core.battle.counter.fadeTimer <= 24) {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                } else {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
                    Core.setColor(80, 80, 80);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                    Core.setColor(255, 255, 255);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 3) {
                if (Core.battle.counter.fadeTimer <= 24) {
                    Core.fadeWhite(24 - Core.battle.counter.fadeTimer, Core.align.graphics);
                } else {
                    Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 65535, Core.align.graphics);
                    Core.setColor(80, 80, 80);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
                    Core.setColor(255, 255, 255);
                    Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 4) {
                // Actor 4 calls fadeWhite with fadeTimer - 8 until the last 8 ticks, then with 0.
                if (Core.battle.counter.fadeTimer >= 8) {
                    Core.fadeWhite(Core.battle.counter.fadeTimer - 8, Core.align.graphics);
                } else {
                    Core.fadeWhite(0, Core.align.graphics);
                }
            }
            if (Core.battle.counter.fadeTimer > 0) {
                Core.battle.counter.fadeTimer--;
            }
            // At 0, actor 2 runs twice: the first time it sets phase 1 and fadeTimer 18, and the
            // second time it resumes. The test actor > 1 && actor <= 2 holds only for 2. Every
            // other actor resumes at once and resets phase.
            if (Core.battle.counter.fadeTimer == 0) {
                if (Core.battle.commands[Core.battle.commandPointer].actor > 1 && Core.battle.commands[Core.battle.commandPointer].actor <= 2) {
                    if (Core.battle.commands[Core.battle.commandPointer].actor == 2) {
                        if (Core.battle.counter.phase == 1) {
                            Core.battle.paused = false;
                            Core.battle.commandPointer++;
                            Core.battle.counter.phase = 0;
                        } else {
                            Core.battle.counter.phase = 1;
                            Core.battle.counter.fadeTimer = 18;
                        }
                    }
                } else {
                    // Actors 1 and 4 leave a lasting overlayMode (1, black with text, for actor 1;
                    // 2 for actor 4) that stays after the command ends.
                    if (Core.battle.commands[Core.battle.commandPointer].actor == 1) {
                        Core.battle.counter.overlayMode = 1;
                    } else if (Core.battle.commands[Core.battle.commandPointer].actor == 4) {
                        Core.battle.counter.overlayMode = 2;
                    }
                    Core.battle.paused = false;
                    Core.battle.commandPointer++;
                    Core.battle.counter.phase = 0;
                }
            }
        } else if (command == 7) {
            // Command 7 waits for each member's current animation to reach its last frame. It then
            // puts the member in state 3, clears the frame counters and sets facing from param.
            int done = 0;
            for (int offset = 0; offset < Core.battle.commands[Core.battle.commandPointer].groupSize + 1; offset++) {
                int partyActor = 0;
                if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 999) {
                    partyActor = 2;
                    if (Core.battle.game.data.heroType == 0) {
                        partyActor = 1;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 997) {
                    partyActor = 1;
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 0) {
                    short objIndex = BattleLogic.objectIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor);
                    if (Core.frameOf(Core.battle.objects[objIndex].frame) == Core.battle.objects[objIndex].frameCount) {
                        Core.battle.objects[objIndex].state = 3;
                        Core.battle.objects[objIndex].frame = 0;
                        Core.battle.objects[objIndex].frameCount = 0;
                        Core.battle.objects[objIndex].direction = (short) (Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0);
                        done++;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 1) {
                    // Monster lookups in commands 7 and 10 pass 0 as the second argument, where
                    // dialogue, walk and command 9 pass 1.
                    short mob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor, 0);
                    if (Core.frameOf(Core.battle.monsters[mob].anim) == Core.battle.monsters[mob].endFrame) {
                        Core.battle.monsters[mob].state = 3;
                        Core.battle.monsters[mob].anim = 0;
                        Core.battle.monsters[mob].endFrame = 0;
                        Core.battle.monsters[mob].dir = Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0;
                        done++;
                    }
                }
                if (partyActor == 1) {
                    if (Core.frameOf(Core.battle.game.data.animFrame) == Core.battle.game.data.targetFrame) {
                        Core.battle.game.data.state = 3;
                        Core.battle.game.data.animFrame = 0;
                        Core.battle.game.data.targetFrame = 0;
                        Core.battle.game.data.direction = Core.battle.commands[Core.battle.commandPointer + offset].param == 0 ? 4 : 0;
                        done++;
                    }
                } else if (partyActor == 2) {
                    // The companion goes to state 3 with its frames cleared but keeps its facing.
                    if (Core.frameOf(Core.battle.companion.frame) == Core.battle.companion.frameCount) {
                        Core.battle.companion.state = 3;
                        Core.battle.companion.frame = 0;
                        Core.battle.companion.frameCount = 0;
                        done++;
                    }
                }
                if (done == Core.battle.commands[Core.battle.commandPointer].groupSize + 1) {
                    Core.battle.commandPointer += Core.battle.commands[Core.battle.commandPointer].groupSize + 1;
                    Core.battle.paused = false;
                }
            }
        } else if (command == 8) {
            // Command 8 sets each member's actorFrames entry to 20 and counts a member done when
            // frameOf of that value equals its actorFrameCounts entry.
            int done = 0;
            for (int offset = 0; offset < Core.battle.commands[Core.battle.commandPointer].groupSize + 1; offset++) {
                Core.battle.counter.actorFrames[offset] = 20;
                if (Core.frameOf(Core.battle.counter.actorFrames[offset]) == Core.battle.counter.actorFrameCounts[offset]) {
                    done++;
                }
                if (done == Core.battle.commands[Core.battle.commandPointer].groupSize + 1) {
                    Core.battle.paused = false;
                    Core.battle.commandPointer += Core.battle.commands[Core.battle.commandPointer].groupSize + 1;
                }
            }
        } else if (command == 5) {
            // Command 5 steps the dialog sprite's panel through stepSprite. With actor 1, reaching
            // panelTarget switches to screen 25, releases the dialog sprite, zeroes the monster
            // and object counts and returns before the overlay drawing, without moving the
            // pointer.
            if (Core.battle.commands[Core.battle.commandPointer].actor == 1) {
                Core.battle.counter.panelValue = Core.stepSprite(Core.battle.dialogSprite, Core.align.x, Core.align.y, 1, 1, Core.battle.counter.panelValue, Core.align.graphics);
                if (Core.frameOf(Core.battle.counter.panelValue) == Core.battle.counter.panelTarget) {
                    Core.battle.counter.phase = 0;
                    Core.battle.game.screen = 25;
                    Core.releaseSprite(Core.battle.dialogSprite);
                    Core.battle.counts.monsterCount = 0;
                    Core.battle.counts.objectCount = 0;
                    return;
                }
            } else {
                // Any other actor resumes the script once the panel reaches panelTarget and sets
                // phase 1.
                Core.battle.counter.panelValue = Core.stepSprite(Core.battle.dialogSprite, Core.align.x, Core.align.y, 1, 0, Core.battle.counter.panelValue, Core.align.graphics);
                if (Core.frameOf(Core.battle.counter.panelValue) == Core.battle.counter.panelTarget) {
                    Core.battle.commandPointer++;
                    Core.battle.paused = false;
                    Core.battle.counter.phase = 1;
                }
            }
        } else if (command == 6) {
            // Command 6 only paints black with the fixed text and never resumes by itself. Command
            // 14 later reads this command at commandPointer - 1 to choose the next map.
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
            Core.setColor(80, 80, 80);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
            Core.setColor(255, 255, 255);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
        } else if (command == 9) {
            // Command 9 plays an animation param times. Each time the actor's frame reaches its
            // end, phase counts one, and at phase == param the counters reset, the state becomes 3
            // and the script resumes. The camera follows at speed 18.
            if (Core.battle.commands[Core.battle.commandPointer].actor == 997) {
                if (Core.battle.game.data.heroType == 0) {
                    if (Core.frameOf(Core.battle.game.data.animFrame) == Core.battle.game.data.targetFrame) {
                        Core.battle.counter.phase++;
                    }
                    if (Core.battle.counter.phase == Core.battle.commands[Core.battle.commandPointer].param) {
                        Core.battle.counter.phase = 0;
                        Core.battle.commandPointer++;
                        Core.battle.paused = false;
                        Core.battle.game.data.targetFrame = 0;
                        Core.battle.game.data.animFrame = 0;
                        Core.battle.game.data.state = 3;
                    }
                    // For heroType 0, heroLogic.update runs on every call here, including the call
                    // that resumes. The 999 branch below skips it on that call.
                    Core.heroLogic.update();
                    Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, 18);
                } else {
                    // For other hero types the anim counter restarts on each loop and zoomFlag is
                    // 1 until the command ends, which pauses the zoom easing in renderFrame.
                    if (Core.frameOf(Core.battle.game.data.animFrame) == Core.battle.game.data.targetFrame) {
                        Core.battle.counter.phase++;
                        Core.battle.game.data.animFrame = 0;
                        Core.battle.counter.zoomFlag = 1;
                    }
                    if (Core.battle.counter.phase == Core.battle.commands[Core.battle.commandPointer].param) {
                        Core.battle.commandPointer++;
                        Core.battle.paused = false;
                        Core.battle.game.data.targetFrame = 0;
                        Core.battle.game.data.animFrame = 0;
                        Core.battle.counter.phase = 0;
                        Core.battle.counter.zoomFlag = 0;
                        Core.battle.game.data.state = 3;
                    }
                    Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, 18);
                }
            } else if (Core.battle.commands[Core.battle.commandPointer].actor == 999) {
                if (Core.frameOf(Core.battle.game.data.animFrame) == Core.battle.game.data.targetFrame) {
                    Core.battle.counter.phase++;
                }
                if (Core.battle.counter.phase == Core.battle.commands[Core.battle.commandPointer].param) {
                    Core.battle.counter.phase = 0;
                    Core.battle.commandPointer++;
                    Core.battle.paused = false;
                    Core.battle.game.data.targetFrame = 0;
                    Core.battle.game.data.animFrame = 0;
                    Core.battle.game.data.state = 3;
                } else {
                    Core.heroLogic.update();
                }
                Core.battle.focusCamera(Core.battle.game.data.posX, Core.battle.game.data.posY, 18);
            } else if (Core.battle.commands[Core.battle.commandPointer].actorKind == 1) {
                short mob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer].actor, 1);
                if (Core.frameOf(Core.battle.monsters[mob].anim) == Core.battle.monsters[mob].endFrame) {
                    Core.battle.counter.phase++;
                }
                if (Core.battle.counter.phase == Core.battle.commands[Core.battle.commandPointer].param) {
                    Core.battle.counter.phase = 0;
                    Core.battle.commandPointer++;
                    Core.battle.paused = false;
                    Core.battle.monsters[mob].endFrame = 0;
                    Core.battle.monsters[mob].anim = 0;
                    Core.battle.monsters[mob].state = 3;
                }
                Core.battle.focusCamera(Core.battle.monsters[mob].posX, Core.battle.monsters[mob].posY, 18);
            }
        } else if (command == 10) {
            // Command 10 removes each member once its animation ends: the state becomes 0, and
            // objects and monsters also release their sprite.
            int done = 0;
            for (int offset = 0; offset < Core.battle.commands[Core.battle.commandPointer].groupSize + 1; offset++) {
                int partyActor = 0;
                if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 999) {
                    partyActor = 2;
                    if (Core.battle.game.data.heroType == 0) {
                        partyActor = 1;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actor == 997) {
                    partyActor = 1;
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 0) {
                    short objIndex = BattleLogic.objectIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor);
                    if (Core.frameOf(Core.battle.objects[objIndex].frame) == Core.battle.objects[objIndex].frameCount) {
                        Core.battle.objects[objIndex].state = 0;
                        Core.releaseSprite(Core.battle.objectSprites[Core.battle.objects[objIndex].spriteId]);
                        done++;
                    }
                } else if (Core.battle.commands[Core.battle.commandPointer + offset].actorKind == 1) {
                    short mob = Core.battle.monsterIndexOf(Core.battle.commands[Core.battle.commandPointer + offset].actor, 0);
                    if (Core.frameOf(Core.battle.monsters[mob].anim) == Core.battle.monsters[mob].endFrame) {
                        Core.battle.monsters[mob].state = 0;
                        // monsterSprites is indexed by kind, so this releases the sprite for every
                        // monster of that kind.
                        Core.releaseSprite(Core.battle.monsterSprites[Core.battle.monsters[mob].kind]);
                        done++;
                    }
                }
                if (partyActor == 1) {
                    if (Core.frameOf(Core.battle.game.data.animFrame) == Core.battle.game.data.targetFrame) {
                        Core.battle.game.data.state = 0;
                        Core.battle.game.data.animFrame = 0;
                        Core.battle.game.data.targetFrame = 0;
                        done++;
                    }
                } else if (partyActor == 2 && Core.frameOf(Core.battle.companion.frame) == Core.battle.companion.frameCount) {
                    Core.battle.companion.state = 0;
                    Core.battle.companion.frame = 0;
                    Core.battle.companion.frameCount = 0;
                    done++;
                }
                if (done == Core.battle.commands[Core.battle.commandPointer].groupSize + 1) {
                    Core.battle.commandPointer += Core.battle.commands[Core.battle.commandPointer].groupSize + 1;
                    Core.battle.paused = false;
                }
            }
        }
        // Drawn after any command. overlayMode 1 covers the screen in black with the fixed text,
        // and 4 paints it white. Mode 2, set by command 4 with actor 4, draws nothing here.
        if (Core.battle.counter.overlayMode == 1) {
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
            Core.setColor(80, 80, 80);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x + 1, Core.align.y - 23, 2, Core.align.graphics);
            Core.setColor(255, 255, 255);
            Core.drawText("\u52a0\u8f7d\u4e2d", Core.align.x, Core.align.y - 24, 2, Core.align.graphics);
        } else if (Core.battle.counter.overlayMode == 4) {
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 65535, Core.align.graphics);
        }
        // When canSkip is set, the skip icon is drawn in a 37 by 15 black box at the bottom-right
        // corner.
        if (Core.battle.canSkip) {
            Core.fillRect(Core.screenWidth - 38, Core.screenHeight - 14, 37, 15, 0, Core.align.graphics);
            Core.drawImage(Core.battle.skipIcon, Core.screenWidth - 36, Core.screenHeight - 12, Core.align.graphics);
        }
    }

    /**
     * mode 0 copies the live monsters into the savedMonsters records. mode 1 writes those records
     * to mobinfo.sav. Any other mode does nothing.
     */
    static void saveMonsters(int mode) {
        int skipped = 0;
        int saved = 0;
        if (mode == 0) {
            // More than 30 monsters cannot fit the 30 records, so it switches to screen 69 and
            // returns without saving.
            if (Core.battle.counts.monsterCount > 30) {
                Core.battle.game.screen = 69;
                new StringBuffer("savemob \uc800\uc7a5\ubc94\uc704 \ucd08\uacfc ").append(Core.battle.counts.monsterCount).toString();
                return;
            }
            // All 30 records are zeroed first, so records past the saved count hold zeros.
            for (int i = 0; i < 30; i++) {
                Button2 record = Core.battle.savedMonsters[i];
                record.kind = 0;
                record.state = 0;
                record.level = 0;
                record.homeX = 0;
                record.homeY = 0;
                record.x = 0;
                record.y = 0;
                record.direction = 0;
                record.moveTicks = 0;
                record.savedParam = 0;
            }
            for (int i = 0; i < Core.battle.counts.monsterCount; i++) {
                // Monsters of category 31 are left out and counted in skipped. saved is a separate
                // index, so kept monsters fill the records from 0 with no gaps.
                if (Core.battle.monsters[i].category == 31) {
                    skipped++;
                } else {
                    // A monster in state 1 is saved as state 0, and the live monster is changed to
                    // 0 as well.
                    if (Core.battle.monsters[i].state == 1) {
                        Core.battle.monsters[i].state = 0;
                    }
                    Core.battle.savedMonsters[saved].kind = Core.battle.monsters[i].kind;
                    Core.battle.savedMonsters[saved].state = Core.battle.monsters[i].state;
                    Core.battle.savedMonsters[saved].level = Core.battle.monsters[i].level;
                    Core.battle.savedMonsters[saved].homeX = Core.battle.monsters[i].homeX;
                    Core.battle.savedMonsters[saved].homeY = Core.battle.monsters[i].homeY;
                    Core.battle.savedMonsters[saved].x = Core.battle.monsters[i].posX;
                    Core.battle.savedMonsters[saved].y = Core.battle.monsters[i].posY;
                    Core.battle.savedMonsters[saved].direction = Core.battle.monsters[i].dir;
                    Core.battle.savedMonsters[saved].moveTicks = Core.battle.monsters[i].moveTicks;
                    Core.battle.savedMonsters[saved].savedParam = Core.battle.monsters[i].savedParam;
                    saved++;
                }
            }
            // savedCount equals saved. recordSize 30 is the byte size of one record in mode 1:
            // three shorts (6 bytes) plus six ints (24 bytes).
            Core.battle.counts.savedCount = Core.battle.counts.monsterCount - skipped;
            Core.battle.counts.recordSize = 30;
            return;
        }
        if (mode == 1) {
            // Any old file is deleted before the new one is written.
            if (SaveStore.exists("mobinfo.sav")) {
                SaveStore.delete("mobinfo.sav");
            }
            int length = 0;
            // The layout is an int savedParam from record 0 at offset 0, an int record count at 4,
            // an int body length at 8, then the records from 12. Only record 0's savedParam is
            // written.
            byte[] header = new byte[1024];
            Core.writeInt(header, 0, Core.battle.savedMonsters[0].savedParam);
            Core.writeInt(header, 4, Core.battle.counts.savedCount);
            if (Core.battle.counts.savedCount > 0) {
                // body is recordSize * savedCount bytes. With 30 monsters that is 900, and 12 +
                // 900 = 912 fits the 1024-byte buffer.
                byte[] body = new byte[Core.battle.counts.recordSize * Core.battle.counts.savedCount];
                for (int i = 0; i < Core.battle.counts.savedCount; i++) {
                    Core.writeShort(body, length, Core.battle.savedMonsters[i].kind);
                    length += 2;
                    Core.writeShort(body, length, Core.battle.savedMonsters[i].state);
                    length += 2;
                    Core.writeShort(body, length, Core.battle.savedMonsters[i].level);
                    length += 2;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].homeX);
                    length += 4;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].homeY);
                    length += 4;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].x);
                    length += 4;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].y);
                    length += 4;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].direction);
                    length += 4;
                    Core.writeInt(body, length, Core.battle.savedMonsters[i].moveTicks);
                    length += 4;
                }
                Core.writeInt(header, 8, length);
                System.arraycopy(body, 0, header, 12, length);
                SaveStore.write("mobinfo.sav", header, length + 12);
                return;
            }
            // With no records the file is just the 12-byte header, with length 0.
            Core.writeInt(header, 8, 0);
            SaveStore.write("mobinfo.sav", header, 12);
        }
    }

    /**
     * Changes map one tick at a time. transitionTimer drops by one per call, the map swap happens
     * when it reaches 7, and screen 25 returns at 0. Each call renders the world around the hero
     * and paints it black while overlayMode is 0.
     */
    static void enterMap() {
        // Entering one of these eight map ids sets discovered at that id's position in this list.
        int[] landmarkMaps = {1901, 1905, 1906, 1907, 2908, 2910, 3093, 4911};
        Core.battle.counter.transitionTimer--;
        if (Core.battle.counter.transitionTimer == 7) {
            Core.battle.map.id = Core.battle.battleActor.nextMap;
            for (int j = 0; j < 8; j++) {
                if (landmarkMaps[j] == Core.battle.map.id) {
                    Core.battle.game.data.discovered[j] = true;
                }
            }
            // Sprites of the outgoing monsters are released before clearMap. Negative kinds are
            // skipped because they cannot index monsterSprites.
            for (int k = 0; k < Core.battle.counts.monsterCount; k++) {
                if (Core.battle.monsters[k].kind >= 0 && Core.battle.monsterSprites[Core.battle.monsters[k].kind].loaded != 0) {
                    Core.releaseSprite(Core.battle.monsterSprites[Core.battle.monsters[k].kind]);
                }
            }
            if (Core.battle.areaOf(Core.battle.map.id) == 2933) {
                Core.battle.enterSpecialArea();
            }
            Core.battle.clearMap();
            Core.battle.game.data.previousMap = Core.battle.game.data.mapId;
            Core.battle.game.data.mapId = Core.battle.map.id;
            // A normal entry puts the hero at spawnX/spawnY and aims the camera there. An event
            // entry keeps the hero's position and aims at the event's left/top.
            if (!Core.battle.map.eventEntry) {
                Core.battle.loadMap();
                Core.battle.game.data.posX = Core.battle.game.data.spawnX;
                Core.battle.game.data.posY = Core.battle.game.data.spawnY;
                Core.battle.map.destX = Core.battle.game.data.posX;
                Core.battle.map.destY = Core.battle.game.data.posY;
            } else {
                Core.battle.loadEventMap();
                Core.battle.map.destX = Core.battle.events[Core.battle.eventIndex].left;
                Core.battle.map.destY = Core.battle.events[Core.battle.eventIndex].top;
                Core.battle.map.posX = Core.battle.map.destX;
                Core.battle.map.posY = Core.battle.map.destY;
            }
            // The marked count is cleared and markers[0] set to -1. The death path in updateFrame
            // sets it to 0 instead.
            Core.battle.battleState.markedCount = 0;
            Core.battle.battleState.markers[0] = -1;
            // The camera jumps to its destination, so no easing pan follows the swap.
            Core.battle.map.posX = Core.battle.map.destX;
            Core.battle.map.posY = Core.battle.map.destY;
            Core.battle.game.data.state = 3;
        }
        Core.battle.viewLeft = Core.battle.game.data.posX - Core.align.x;
        Core.battle.viewTop = Core.battle.game.data.posY - Core.align.y;
        Core.battle.renderWorld();
        // While lastStepTime is set, the transition is held at 6. If the gap from lastStepTime to
        // now is under 3000, the timer goes back to 7. The swap test runs after the decrement, so
        // the held calls do not swap the map again. Once the gap reaches 3000, both times are
        // cleared.
        if (Core.battle.lastStepTime > 0L && Core.battle.counter.transitionTimer == 6) {
            Core.battle.lastTick = Core.currentTime();
            if (Core.battle.lastTick - Core.battle.lastStepTime < 3000L) {
                Core.battle.counter.transitionTimer = 7;
            } else {
                Core.battle.lastStepTime = 0L;
                Core.battle.lastTick = 0L;
            }
        }
        if (Core.battle.counter.overlayMode == 0) {
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
        }
        Core.battle.counter.menuIndex = 0;
        Core.battle.counter.menuScroll = 0;
        if (Core.battle.counter.transitionTimer == 0) {
            Core.battle.game.screen = 25;
        }
        // While the hold is active, the screen is painted black and repainted at once.
        if (Core.battle.lastStepTime > 0L) {
            Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
            MainCanvas.repaintScreen();
        }
    }

    /**
     * A shorter map change. It paints black every call, swaps the map when the pre-decremented
     * timer reaches 8, and returns to screen 25 at 0. It does not mark landmarks, release sprites
     * or support event entry.
     */
    static void warpMap() {
        Core.fillRect(0, 0, Core.screenWidth, Core.screenHeight, 0, Core.align.graphics);
        MainCanvas.repaintScreen();
        if (--Core.battle.counter.transitionTimer == 8) {
            Core.battle.map.id = Core.battle.battleActor.nextMap;
            Core.battle.clearMap();
            Core.battle.game.data.previousMap = Core.battle.game.data.mapId;
            Core.battle.game.data.mapId = Core.battle.map.id;
            Core.battle.loadMap();
            Core.battle.game.data.posX = Core.battle.game.data.spawnX;
            Core.battle.game.data.posY = Core.battle.game.data.spawnY;
            Core.battle.map.destX = Core.battle.game.data.posX;
            Core.battle.map.destY = Core.battle.game.data.posY;
            Core.battle.map.posX = Core.battle.map.destX;
            Core.battle.map.posY = Core.battle.map.destY;
            Core.battle.game.data.state = 3;
        }
        if (Core.battle.counter.transitionTimer == 0) {
            Core.battle.game.screen = 25;
        }
        Core.battle.viewLeft = Core.battle.game.data.posX - Core.align.x;
        Core.battle.viewTop = Core.battle.game.data.posY - Core.align.y;
    }

    /**
     * Adds a pickup popup at index 0. Then, if the item is tracked for a quest and its count is at
     * or below the target, it shows the quest progress.
     */
    final void showItemGain(int itemId, int amount) {
        // Up to two older popups shift down one place. With popupCount 3, entries 1 and 0 move to
        // 2 and 1, and the old entry 2 is dropped.
        for (int i = Core.min(2, Core.battle.counter.popupCount); i > 0; i--) {
            Core.battle.counter.popupItems[i] = Core.battle.counter.popupItems[i - 1];
            Core.battle.counter.popupTimers[i] = Core.battle.counter.popupTimers[i - 1];
            Core.battle.counter.popupTexts[i] = Core.battle.counter.popupTexts[i - 1];
        }
        Core.battle.counter.popupItems[0] = (short) itemId;
        Core.battle.counter.popupTimers[0] = 80;
        // An amount of 1 or less shows " x1".
        if (amount > 1) {
            Core.battle.counter.popupTexts[0] = new StringBuffer(String.valueOf(Core.battle.items[itemId].name)).append(" x").append(amount).toString();
        } else {
            Core.battle.counter.popupTexts[0] = new StringBuffer(String.valueOf(Core.battle.items[itemId].name)).append(" x1").toString();
        }
        if (Core.battle.counter.popupCount < 3) {
            Core.battle.counter.popupCount++;
        }
        int entry;
        // A linear search of questItemIds. entry equal to questItemCount means the item is not
        // tracked.
        for (entry = 0; entry < Core.battle.game.data.questItemCount && Core.battle.game.data.questItemIds[entry] != itemId; entry++) {}
        // The <= test includes a count equal to the target, which showQuestProgress reports as
        // complete.
        if (entry < Core.battle.game.data.questItemCount && Core.battle.game.data.questItemCounts[entry] <= Core.battle.questDefs[Core.battle.game.data.questItemQuest[entry]].targets[0]) {
            showQuestProgress(entry, itemId, -1);
        }
    }

    /**
     * Sets a 60-tick message. For quest -1, slot indexes the quest item arrays and target is an
     * item id. Otherwise slot indexes killCounts and target is a monster identifier found through
     * monsterIndexOf.
     */
    static void showQuestProgress(int slot, int target, int quest) {
        Core.battle.counter.messageTimer = 60;
        Core.battle.counter.messageText = "";
        Core.battle.counter.messageTitle = null;
        if (quest == -1) {
            // A finished item quest shows only the title with no count text, while a finished kill
            // quest shows both count and title.
            if (Core.battle.game.data.questItemCounts[slot] >= Core.battle.questDefs[Core.battle.game.data.questItemQuest[slot]].targets[0]) {
                Core.battle.counter.messageTitle = new StringBuffer("$4").append(Core.battle.questDefs[Core.battle.game.data.questItemQuest[slot]].name[0]).append("$6\u5df2\u5b8c\u6210$7").toString();
                return;
            }
            Core.battle.counter.messageText = new StringBuffer(String.valueOf(Core.battle.items[target].name)).append(" ").append(Core.battle.game.data.questItemCounts[slot]).append("/")
                    .append(Core.battle.questDefs[Core.battle.game.data.questItemQuest[slot]].targets[0]).toString();
            return;
        }
        Core.battle.counter.messageText = new StringBuffer(String.valueOf(Core.battle.monsters[Core.battle.monsterIndexOf(target, 0)].name)).append(" ").append(Core.battle.game.data.killCounts[slot])
                .append("/").append(Core.battle.questDefs[quest].targets[0]).toString();
        if (Core.battle.game.data.killCounts[slot] >= Core.battle.questDefs[quest].targets[0]) {
            Core.battle.counter.messageTitle = new StringBuffer("$4").append(Core.battle.questDefs[quest].name[0]).append("$6\u5df2\u5b8c\u6210$7").toString();
        }
    }

    /**
     * Unbinds every quick slot that holds bag item (page, slot) from source 2. It clears the
     * equipped mark and drops one icon reference. The first parameter is not read.
     */
    static void unequipSlot(int unused, short page, short slot) {
        for (int j = 0; j < 8; j++) {
            if (Core.battle.game.data.quickSlots[j].source == 2 && Core.battle.game.data.quickSlots[j].page == page && Core.battle.game.data.quickSlots[j].slot == slot) {
                Core.battle.game.data.bags[page].equipped[slot] = false;
                // The count drops once per matching quick slot, matching the one increment
                // assignQuickSlot makes per binding. On screen 25 an icon whose count reaches 0
                // has its image set to null.
                Core.battle.iconUseCount[Core.battle.items[Core.battle.game.data.quickSlots[j].itemId].iconId]--;
                if (Core.battle.game.screen == 25 && Core.battle.iconUseCount[Core.battle.items[Core.battle.game.data.quickSlots[j].itemId].iconId] == 0) {
                    Core.battle.iconImages[Core.battle.items[Core.battle.game.data.quickSlots[j].itemId].iconId] = null;
                }
                Core.battle.game.data.quickSlots[j].source = 0;
                Core.battle.game.data.quickSlots[j].page = 0;
                Core.battle.game.data.quickSlots[j].slot = 0;
                Core.battle.game.data.quickSlots[j].used = 0;
                Core.battle.game.data.quickSlots[j].itemId = 0;
            }
        }
    }

    /**
     * Binds a quick slot. Sources below 2 are skills kept in data.skills. Their cooldown lives in
     * skillCooldowns[itemId / 3], so it follows the skill between slots. Sources 2 and above are
     * inventory items with reference-counted icons.
     */
    static void assignQuickSlot(int quick, int itemId, int source, int page, int slot) {
        // A slot already in use is rebound. The old binding is undone first: a skill has its link
        // cleared and its cooldown saved back, or an item is unequipped. Then the new one is
        // applied, and used stays 1.
        if (Core.battle.game.data.quickSlots[quick].used != 0) {
            short oldItem = Core.battle.game.data.quickSlots[quick].itemId;
            byte oldSource = Core.battle.game.data.quickSlots[quick].source;
            short oldPage = Core.battle.game.data.quickSlots[quick].page;
            short oldSlot = Core.battle.game.data.quickSlots[quick].slot;
            if (oldSource < 2) {
                Core.battle.game.data.skills[oldPage][oldSlot].quickSlot = 0;
                Core.battle.itemFlags[Core.battle.game.data.quickSlots[quick].itemId]--;
                // Saving the remaining cooldown under itemId / 3 keeps it with the skill. Ids 9,
                // 10 and 11 all use entry 3.
                Core.battle.game.data.skillCooldowns[Core.battle.game.data.quickSlots[quick].itemId / 3] = (short) Core.battle.battleState.cooldowns[quick];
            } else if (oldItem != 218 && oldItem != 216 && oldItem != 220 && oldItem != 222) {
                Core.battle.game.data.bags[oldPage].equipped[oldSlot] = false;
            }
            if (oldSource >= 2) {
                Core.battle.iconUseCount[Core.battle.items[oldItem].iconId]--;
            }
            if (source < 2) {
                Core.battle.game.data.skills[page][slot].quickSlot = quick + 1;
                // The new skill takes its stored cooldown, and a positive value makes the slot
                // flash for 12 ticks.
                Core.battle.battleState.cooldowns[quick] = Core.battle.game.data.skillCooldowns[itemId / 3];
                if (Core.battle.battleState.cooldowns[quick] > 0) {
                    Core.battle.battleState.cooldownFlash[quick] = 12;
                }
            } else if (slot >= 0 && page >= 0) {
                Core.battle.game.data.bags[page].equipped[slot] = true;
            }
            Core.battle.game.data.quickSlots[quick].itemId = (short) itemId;
            Core.battle.game.data.quickSlots[quick].source = (byte) source;
            Core.battle.game.data.quickSlots[quick].page = (short) page;
            Core.battle.game.data.quickSlots[quick].slot = (short) slot;
            if (source >= 2) {
                Core.battle.iconUseCount[Core.battle.items[itemId].iconId]++;
            }
        } else {
            // A fresh binding. For a skill, itemFlags[itemId] goes up by one, and the rebind path
            // above lowers it for a skill that leaves a slot.
            if (source < 2) {
                Core.battle.game.data.skills[page][slot].quickSlot = quick + 1;
                Core.battle.itemFlags[itemId]++;
            } else if (slot >= 0 && page >= 0) {
                Core.battle.game.data.bags[page].equipped[slot] = true;
            }
            Core.battle.game.data.quickSlots[quick].itemId = (short) itemId;
            Core.battle.game.data.quickSlots[quick].source = (byte) source;
            Core.battle.game.data.quickSlots[quick].page = (short) page;
            Core.battle.game.data.quickSlots[quick].slot = (short) slot;
            Core.battle.game.data.quickSlots[quick].used = 1;
            // The cooldown starts at 0 for items and at the stored skill cooldown for skills.
            Core.battle.battleState.cooldowns[quick] = 0;
            if (source < 2) {
                Core.battle.battleState.cooldowns[quick] = Core.battle.game.data.skillCooldowns[itemId / 3];
            }
            if (source >= 2) {
                Core.battle.iconUseCount[Core.battle.items[itemId].iconId]++;
            }
        }
        // Other quick slots holding the same itemId and source are then cleared. A skill duplicate
        // is fully unbound. An item duplicate is only unequipped in the bag and keeps its slot
        // fields. Both lose their cooldown and flash.
        for (int other = 0; other < 8; other++) {
            if (other != quick && Core.battle.game.data.quickSlots[other].itemId == itemId && Core.battle.game.data.quickSlots[other].source == source) {
                byte otherSource = Core.battle.game.data.quickSlots[other].source;
                short otherPage = Core.battle.game.data.quickSlots[other].page;
                short otherSlot = Core.battle.game.data.quickSlots[other].slot;
                if (otherSource < 2) {
                    Core.battle.game.data.quickSlots[other].used = 0;
                    Core.battle.game.data.quickSlots[other].page = 0;
                    Core.battle.game.data.quickSlots[other].slot = 0;
                    Core.battle.game.data.quickSlots[other].itemId = 0;
                    Core.battle.game.data.quickSlots[other].source = 0;
                } else if (otherPage >= 0 && otherSlot >= 0) {
                    Core.battle.game.data.bags[otherPage].equipped[otherSlot] = false;
                }
                Core.battle.battleState.cooldowns[other] = 0;
                Core.battle.battleState.cooldownFlash[other] = 0;
            }
        }
    }

    /**
     * Renames socketed items from their affixes. Category 6 affixes use gemPrefixes[id - 80]; the rest
     * use runePrefixes[(id - 94) % 9]. With several affixes, the most recently inserted one (by
     * socketOrder) decides.
     */
    static void refreshItemNames() {
        // The scratch arrays are reused for every slot. They are overwritten from index 0, so only
        // the first affixCount entries apply to the current slot.
        int[] affixes = new int[3];
        byte[] affixKinds = new byte[3];
        byte[] affixOrder = new byte[3];
        affixKinds[0] = 0;
        affixKinds[1] = 0;
        affixKinds[2] = 0;
        Core.fillArray(affixKinds, 0, 3);
        Core.fillArray(affixes, 0, 3);
        for (int page = 0; page < Core.battle.game.data.bagCount; page++) {
            for (int slot = 0; slot < 24; slot++) {
                // Only slots with an item, at least one socket, and rarity other than 4 are
                // renamed.
                if (Core.battle.game.data.bags[page].counts[slot] > 0 && Core.battle.game.data.bags[page].socketCount[slot] > 0 && Core.battle.items[Core.battle.game.data.bags[page].itemIds[slot]].rarity != 4) {
                    int affixCount = 0;
                    short item = Core.battle.game.data.bags[page].itemIds[slot];
                    for (int l = 0; l < Core.battle.game.data.bags[page].socketCount[slot]; l++) {
                        // Empty sockets, 0 or below, are skipped, so affixes are packed in socket
                        // order.
                        if (Core.battle.game.data.bags[page].sockets[slot][l] > 0) {
                            affixes[affixCount] = Core.battle.game.data.bags[page].sockets[slot][l];
                            affixOrder[affixCount] = Core.battle.game.data.bags[page].socketOrder[slot][l];
                            if (Core.battle.items[affixes[affixCount]].category == 6) {
                                affixKinds[affixCount] = 0;
                            } else {
                                affixKinds[affixCount] = 1;
                            }
                            affixCount++;
                        }
                    }
                    if (affixCount != 0) {
                        String name = "";
                        // This point is reached only with at least one affix, so slots whose
                        // sockets are all empty keep their current name.
                        Core.battle.game.data.bags[page].names[slot] = "";
                        if (affixCount == 1) {
                            if (affixKinds[0] == 0) {
                                // Gem affix 83 uses gemPrefixes[3]. Rune affix 105 uses
                                // runePrefixes[(105 - 94) % 9], which is runePrefixes[2].
                                name = new StringBuffer(String.valueOf(Core.battle.gemPrefixes[affixes[0] - 80])).append(" ").append(Core.battle.items[item].name).toString();
                            } else {
                                name = new StringBuffer(String.valueOf(Core.battle.runePrefixes[(affixes[0] - 94) % 9])).append(" ").append(Core.battle.items[item].name).toString();
                            }
                            Core.battle.game.data.bags[page].names[slot] = name;
                        } else if (affixCount == 2) {
                            // With two affixes, pickLatest picks the one with the highest
                            // socketOrder, and its kind chooses the prefix table.
                            if (affixKinds[0] == 0 && affixKinds[1] == 0) {
                                int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                name = new StringBuffer(String.valueOf(Core.battle.gemPrefixes[affixes[latest] - 80])).append(" ").append(Core.battle.items[item].name).toString();
                            } else if (affixKinds[0] == 1 && affixKinds[1] == 1) {
                                int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                name = new StringBuffer(String.valueOf(Core.battle.runePrefixes[(affixes[latest] - 94) % 9])).append(" ").append(Core.battle.items[item].name).toString();
                            } else if (affixKinds[0] != affixKinds[1]) {
                                int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                if (affixKinds[latest] == 0) {
                                    name = new StringBuffer(String.valueOf(Core.battle.gemPrefixes[affixes[latest] - 80])).append(" ").append(Core.battle.items[item].name).toString();
                                } else {
                                    name = new StringBuffer(String.valueOf(Core.battle.runePrefixes[(affixes[latest] - 94) % 9])).append(" ").append(Core.battle.items[item].name).toString();
                                }
                            }
                            Core.battle.game.data.bags[page].names[slot] = name;
                        } else if (affixCount == 3) {
                            // Three rune affixes give a fixed prefix. Three gem affixes on category
                            // 2 items use the bonus set's prefix when there is one.
                            if (affixKinds[0] == 1 && affixKinds[1] == 1 && affixKinds[2] == 1) {
                                if (affixKinds[0] == affixKinds[1] && affixKinds[0] == affixKinds[2]) {
                                    name = new StringBuffer("\u4f20\u5947\u7684").append(Core.battle.items[item].name).toString();
                                } else {
                                    int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                    name = new StringBuffer(String.valueOf(Core.battle.runePrefixes[(affixes[latest] - 94) % 9])).append(" ").append(Core.battle.items[item].name).toString();
                                }
                            } else if (affixKinds[0] == 0 && affixKinds[1] == 0 && affixKinds[2] == 0) {
                                // bonusSetOf is asked only for category 2 items. Sets 1 to 10 each
                                // give their own fixed prefix with no space, and set 0 falls back
                                // to the latest gem.
                                int set = 0;
                                if (Core.battle.items[item].category == 2) {
                                    set = Core.battle.bonusSetOf(page, slot);
                                }
                                if (set > 0) {
                                    if (set == 1) {
                                        name = new StringBuffer("\u70bc\u91d1\u672f\u5e08").append(Core.battle.items[item].name).toString();
                                    } else if (set == 2) {
                                        name = new StringBuffer("\u54f2\u4eba").append(Core.battle.items[item].name).toString();
                                    } else if (set == 3) {
                                        name = new StringBuffer("\u5927\u8d24\u8005").append(Core.battle.items[item].name).toString();
                                    } else if (set == 4) {
                                        name = new StringBuffer("\u5b88\u62a4\u8005").append(Core.battle.items[item].name).toString();
                                    } else if (set == 5) {
                                        name = new StringBuffer("\u4f20\u627f\u8005").append(Core.battle.items[item].name).toString();
                                    } else if (set == 6) {
                                        name = new StringBuffer("\u5723\u5149\u4f7f\u8005").append(Core.battle.items[item].name).toString();
                                    } else if (set == 7) {
                                        name = new StringBuffer("\u5965\u4e49\u5e08").append(Core.battle.items[item].name).toString();
                                    } else if (set == 8) {
                                        name = new StringBuffer("\u5148\u77e5").append(Core.battle.items[item].name).toString();
                                    } else if (set == 9) {
                                        name = new StringBuffer("\u6b7b\u4ea1\u70bc\u72f1").append(Core.battle.items[item].name).toString();
                                    } else if (set == 10) {
                                        name = new StringBuffer("\u5723\u5149\u666e\u7167").append(Core.battle.items[item].name).toString();
                                    }
                                } else {
                                    int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                    name = new StringBuffer(String.valueOf(Core.battle.gemPrefixes[affixes[latest] - 80])).append(" ").append(Core.battle.items[item].name).toString();
                                }
                            } else {
                                // With mixed kinds, the latest affix chooses the table by id:
                                // below 94 uses the gem table, otherwise the rune table.
                                int latest = BattleLogic.pickLatest(affixOrder, affixCount);
                                if (affixes[latest] < 94) {
                                    name = new StringBuffer(String.valueOf(Core.battle.gemPrefixes[affixes[latest] - 80])).append(" ").append(Core.battle.items[item].name).toString();
                                } else {
                                    name = new StringBuffer(String.valueOf(Core.battle.runePrefixes[(affixes[latest] - 94) % 9])).append(" ").append(Core.battle.items[item].name).toString();
                                }
                            }
                            Core.battle.game.data.bags[page].names[slot] = name;
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts an affix into a socket. For ids 94 to 120, the value is (affix - 94) / 9 * 10 plus 1 to
     * 10: affix 105 gives 10 + roll, so 11 to 20.
     */
    static void insertSocket(int page, int slot, int socket, short affix) {
        // The affix id is written first. Only ids 94 to 120 also get a rolled value.
        Core.battle.game.data.bags[page].sockets[slot][socket] = (byte) affix;
        if (affix >= 94 && affix <= 120) {
            int roll = Core.randomInt(10) + 1;
            int value = (affix - 94) / 9 * 10 + roll;
            Core.battle.game.data.bags[page].socketValues[slot][socket] = (byte) value;
        }
        // socketCounter goes up by one per insertion and is copied into socketOrder. Inserting
        // into socket 2 and then socket 0 gives orders 1 and 2, so refreshItemNames treats socket
        // 0 as the newest.
        Core.battle.game.data.bags[page].socketCounter[slot]++;
        Core.battle.game.data.bags[page].socketOrder[slot][socket] = Core.battle.game.data.bags[page].socketCounter[slot];
        // Each new flag is set to 1 only while it is 0, so any other nonzero value is kept.
        if (Core.battle.game.data.newFlags.inventoryNew == 0) {
            Core.battle.game.data.newFlags.inventoryNew = 1;
        }
        if (Core.battle.game.data.newFlags.socketNew == 0) {
            Core.battle.game.data.newFlags.socketNew = 1;
        }
    }

    /**
     * For grade 0, 1 or 2, raises the grade by one and rebuilds statA to statD in a local array
     * that is written back at the end.
     */
    static void upgradeItem(int page, int slot) {
        int[] stats = new int[4];
        Core.fillArray(stats, 0, 4);
        if (Core.battle.game.data.bags[page].grade[slot] == 0) {
            Core.battle.game.data.bags[page].grade[slot]++;
            int filled = 0;
            int wanted = 1;
            // Grade 0 to 1: one stat, or two when randomInt(100) is 60 or more, each 1 to 4, on
            // different random picks.
            if (Core.randomInt(100) >= 60) {
                wanted = 2;
            }
            while (filled < wanted) {
                int pick = Core.randomInt(4);
                if (stats[pick] <= 0) {
                    stats[pick] = 1 + Core.randomInt(4);
                    filled++;
                }
            }
        } else if (Core.battle.game.data.bags[page].grade[slot] == 1) {
            Core.battle.game.data.bags[page].grade[slot]++;
            int filled = 0;
            // Grade 1 to 2 keeps only the first positive stat in A, B, C, D order, then fills
            // random empty stats with 5 to 13 until three are set. A kept statB of 3 stays, and
            // two more are rolled.
            if (Core.battle.game.data.bags[page].statA[slot] > 0) {
                stats[0] = Core.battle.game.data.bags[page].statA[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statB[slot] > 0) {
                stats[1] = Core.battle.game.data.bags[page].statB[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statC[slot] > 0) {
                stats[2] = Core.battle.game.data.bags[page].statC[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statD[slot] > 0) {
                stats[3] = Core.battle.game.data.bags[page].statD[slot];
                filled++;
            }
            // The loop draws random indices until it hits an empty one, so it ends once the wanted
            // number of different stats is filled.
            while (filled < 3) {
                int pick = Core.randomInt(4);
                if (stats[pick] <= 0) {
                    stats[pick] = 5 + Core.randomInt(9);
                    filled++;
                }
            }
        } else if (Core.battle.game.data.bags[page].grade[slot] == 2) {
            Core.battle.game.data.bags[page].grade[slot]++;
            int filled = 0;
            if (Core.battle.game.data.bags[page].statA[slot] > 0) {
                stats[0] = Core.battle.game.data.bags[page].statA[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statB[slot] > 0) {
                stats[1] = Core.battle.game.data.bags[page].statB[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statC[slot] > 0) {
                stats[2] = Core.battle.game.data.bags[page].statC[slot];
                filled++;
            } else if (Core.battle.game.data.bags[page].statD[slot] > 0) {
                stats[3] = Core.battle.game.data.bags[page].statD[slot];
                filled++;
            }
            // Grade 2 to 3 keeps one stat the same way and fills all four, the new ones rolled 14
            // to 20.
            while (filled < 4) {
                int pick = Core.randomInt(4);
                if (stats[pick] <= 0) {
                    stats[pick] = 14 + Core.randomInt(7);
                    filled++;
                }
            }
        }
        Core.battle.game.data.bags[page].statA[slot] = (short) stats[0];
        Core.battle.game.data.bags[page].statB[slot] = (short) stats[1];
        Core.battle.game.data.bags[page].statC[slot] = (short) stats[2];
        Core.battle.game.data.bags[page].statD[slot] = (short) stats[3];
    }

    /**
     * Adds amount of itemId. It returns false only when a new bag slot is needed and every page is
     * full. Quest items go to the quest item list, stackable items top up a stack first, and
     * anything else takes a fresh slot with grade, stats and sockets rolled.
     */
    static boolean addItem(int itemId, int amount) {
        short freeSlot = 0;
        short quest = 0;
        int[] stats = new int[4];
        int found = 0;
        int hasSpace = 0;
        for (short q = 0; q < Core.battle.game.data.questCount; q++) {
            // A quest of type 2 whose targetId is this item, and whose item is category 10, takes
            // it. Counts add up and are capped at the quest target.
            if ((quest = Core.battle.game.data.quests[q]) >= 0 && Core.battle.questDefs[quest].type == 2 && Core.battle.questDefs[quest].targetId == itemId && Core.battle.items[Core.battle.questDefs[quest].targetId].category == 10) {
                short entry;
                // Every matching entry is updated. The loop runs to the end, so entry equals
                // questItemCount when a new entry is made.
                for (entry = 0; entry < Core.battle.game.data.questItemCount; entry++) {
                    if (Core.battle.game.data.questItemIds[entry] == itemId) {
                        Core.battle.game.data.questItemCounts[entry] += amount;
                        if (Core.battle.game.data.questItemCounts[entry] > Core.battle.questDefs[quest].targets[0]) {
                            Core.battle.game.data.questItemCounts[entry] = Core.battle.questDefs[quest].targets[0];
                        }
                        found = 1;
                    }
                }
                if (found == 0) {
                    Core.battle.game.data.questItemIds[entry] = (short) itemId;
                    Core.battle.game.data.questItemCounts[entry] = (short) amount;
                    Core.battle.game.data.questItemQuest[entry] = quest;
                    Core.battle.game.data.questItemCount++;
                }
                // The method returns after the first matching quest, so the bag is not touched.
                return true;
            }
        }
        // Items 216, 218, 220 and 222 skip the bag and are added to the quest item list at the
        // end. quest there holds the last id the loop read, or 0 with no quests.
        if (itemId != 216 && itemId != 218 && itemId != 220 && itemId != 222) {
            if (Core.battle.items[itemId].category >= 6) {
                for (short page = 0; page < Core.battle.game.data.bagCount; page++) {
                    for (short slot = 0; slot < 24; slot++) {
                        short held = Core.battle.game.data.bags[page].counts[slot];
                        short heldItem = Core.battle.game.data.bags[page].itemIds[slot];
                        // A stack takes the item only when held + amount stays at 20 or below. 18
                        // + 2 makes 20; 18 + 3 goes to a new slot.
                        if (held != 0 && held > 0 && heldItem == itemId && held < 20 && held + amount <= 20) {
                            Core.battle.game.data.bags[page].counts[slot] = (short) (held + amount);
                            return true;
                        }
                    }
                }
            }
            // Id 999 becomes a random item 70 to 79 after the stacking pass. The shop's 999 entry
            // leads here.
            if (itemId == 999) {
                itemId = Core.randomRange(70, 79);
            }
            short page;
            // Finds the first slot with count 0, page by page. page is the loop variable, so it
            // keeps its value after the break.
            for (page = 0; page < Core.battle.game.data.bagCount; page++) {
                for (short slot = 0; slot < 24; slot++) {
                    if (Core.battle.game.data.bags[page].counts[slot] == 0) {
                        freeSlot = slot;
                        hasSpace = 1;
                        break;
                    }
                }
                if (hasSpace != 0) {
                    break;
                }
            }
            if (hasSpace == 0) {
                return false;
            }
            Core.battle.game.data.bags[page].itemIds[freeSlot] = (short) itemId;
            Core.battle.game.data.bags[page].counts[freeSlot] = (short) amount;
            Core.battle.game.data.bags[page].equipped[freeSlot] = false;
            Core.battle.game.data.bags[page].sockets[freeSlot][0] = 0;
            Core.battle.game.data.bags[page].sockets[freeSlot][1] = 0;
            Core.battle.game.data.bags[page].sockets[freeSlot][2] = 0;
            Core.battle.game.data.bags[page].socketCounter[freeSlot] = 0;
            Core.battle.game.data.bags[page].socketValues[freeSlot][0] = 0;
            Core.battle.game.data.bags[page].socketValues[freeSlot][1] = 0;
            Core.battle.game.data.bags[page].socketValues[freeSlot][2] = 0;
            // identified is cleared here and set to true at the end. statB and statD are not reset
            // here, but the stats copy below overwrites them.
            Core.battle.game.data.bags[page].identified[freeSlot] = false;
            Core.battle.game.data.bags[page].statC[freeSlot] = 0;
            Core.battle.game.data.bags[page].statA[freeSlot] = 0;
            Core.battle.game.data.bags[page].names[freeSlot] = Core.battle.items[itemId].name;
            // count tracks the filled slots on the page, and removeItem lowers it.
            Core.battle.game.data.bags[page].count++;
            // Grade order: forcedGrade, then a random grade below gradeRange, then 4 for rarity 4,
            // then 0 for starting items at level 1, then the item's fixed rarity or the random
            // roll.
            if (Core.battle.battleActor.forcedGrade > 0) {
                Core.battle.game.data.bags[page].grade[freeSlot] = Core.battle.battleActor.forcedGrade;
            } else if (Core.battle.battleActor.gradeRange > 0) {
                Core.battle.game.data.bags[page].grade[freeSlot] = (short) Core.randomInt(Core.battle.battleActor.gradeRange);
            } else if (Core.battle.items[itemId].rarity == 4) {
                Core.battle.game.data.bags[page].grade[freeSlot] = 4;
            } else if ((itemId != 0 && itemId != 1 && itemId != 20 && itemId != 21 && itemId != 50 && itemId != 60) || Core.battle.game.data.level != 1) {
                if (Core.battle.items[itemId].randomGrade == 0) {
                    Core.battle.game.data.bags[page].grade[freeSlot] = Core.battle.items[itemId].rarity;
                } else {
                    short roll = (short) Core.randomRange(0, 99);
                    if (Core.battle.game.screen == 23 && Core.battle.cursor.pageIndex == 0) {
                        roll = 0;
                    }
                    // Random grade odds over 0 to 99: grade 0 65%, grade 1 20%, grade 2 12%, grade
                    // 3 3%. In the shop (screen 23) in buy mode (cursor.pageIndex 0) the roll is
                    // forced to 0.
                    if (roll >= 0 && roll < 65) {
                        Core.battle.game.data.bags[page].grade[freeSlot] = 0;
                    } else if (roll >= 65 && roll < 85) {
                        Core.battle.game.data.bags[page].grade[freeSlot] = 1;
                    } else if (roll >= 85 && roll < 97) {
                        Core.battle.game.data.bags[page].grade[freeSlot] = 2;
                    } else {
                        Core.battle.game.data.bags[page].grade[freeSlot] = 3;
                    }
                }
            } else {
                Core.battle.game.data.bags[page].grade[freeSlot] = 0;
            }
            Core.fillArray(stats, 0, 4);
            // Grade 0 gets no stats. Sockets are given only for socketType 4: one at 45 percent,
            // two at 30 percent, three at 25 percent.
            if (Core.battle.game.data.bags[page].grade[freeSlot] == 0) {
                Core.battle.game.data.bags[page].socketCount[freeSlot] = 0;
                if (Core.battle.items[Core.battle.game.data.bags[page].itemIds[freeSlot]].socketType == 4) {
                    short roll;
                    if ((roll = (short) Core.randomInt(100)) >= 0 && roll < 45) {
                        Core.battle.game.data.bags[page].socketCount[freeSlot] = 1;
                    } else if (roll >= 45 && roll < 75) {
                        Core.battle.game.data.bags[page].socketCount[freeSlot] = 2;
                    } else {
                        Core.battle.game.data.bags[page].socketCount[freeSlot] = 3;
                    }
                }
            } else if (Core.battle.game.data.bags[page].grade[freeSlot] == 1) {
                // Grade 1 matches upgradeItem's grade 0 roll: one or two stats of 1 to 4.
                int filled = 0;
                int wanted = 1;
                if (Core.randomInt(100) >= 60) {
                    wanted = 2;
                }
                while (filled < wanted) {
                    int pick = Core.randomInt(4);
                    if (stats[pick] <= 0) {
                        stats[pick] = 1 + Core.randomInt(4);
                        filled++;
                    }
                }
            } else if (Core.battle.game.data.bags[page].grade[freeSlot] == 2) {
                Core.battle.game.data.bags[page].grade[freeSlot] = 2;
                // Grade 2 rolls three different stats of 5 to 13.
                int filled = 0;
                while (filled < 3) {
                    int pick = Core.randomInt(4);
                    if (stats[pick] <= 0) {
                        stats[pick] = 5 + Core.randomInt(9);
                        filled++;
                    }
                }
                Core.battle.game.data.bags[page].socketCount[freeSlot] = 0;
            } else {
                // Any other grade, including 3 and a 4 from rarity or forcedGrade, gets all four
                // stats rolled 14 to 20.
                stats[0] = 14 + Core.randomInt(7);
                stats[1] = 14 + Core.randomInt(7);
                stats[2] = 14 + Core.randomInt(7);
                stats[3] = 14 + Core.randomInt(7);
                Core.battle.game.data.bags[page].socketCount[freeSlot] = 0;
            }
            // Every positive grade rerolls sockets with randomInt(99): 0 to 69 none, 70 to 84 one,
            // 85 to 94 two, 95 to 98 three.
            if (Core.battle.game.data.bags[page].grade[freeSlot] > 0) {
                int roll;
                if ((roll = Core.randomInt(99)) >= 0 && roll < 70) {
                    Core.battle.game.data.bags[page].socketCount[freeSlot] = 0;
                } else if (roll >= 70 && roll < 85) {
                    Core.battle.game.data.bags[page].socketCount[freeSlot] = 1;
                } else if (roll >= 85 && roll < 95) {
                    Core.battle.game.data.bags[page].socketCount[freeSlot] = 2;
                } else {
                    Core.battle.game.data.bags[page].socketCount[freeSlot] = 3;
                }
            }
            Core.battle.game.data.bags[page].statA[freeSlot] = (short) stats[0];
            Core.battle.game.data.bags[page].statB[freeSlot] = (short) stats[1];
            Core.battle.game.data.bags[page].statC[freeSlot] = (short) stats[2];
            Core.battle.game.data.bags[page].statD[freeSlot] = (short) stats[3];
            Core.battle.game.data.bags[page].identified[freeSlot] = true;
            return true;
        }
        // Reached only for the four special ids. They are appended as a new quest item entry
        // without checking for an existing one.
        Core.battle.game.data.questItemIds[Core.battle.game.data.questItemCount] = (short) itemId;
        Core.battle.game.data.questItemCounts[Core.battle.game.data.questItemCount] = (short) amount;
        Core.battle.game.data.questItemQuest[Core.battle.game.data.questItemCount] = quest;
        Core.battle.game.data.questItemCount++;
        return true;
    }

    /**
     * Empties a bag slot field by field and lowers the page count. grade and socketOrder keep
     * their old values, and quick slots that point at the slot are not changed here.
     */
    static void removeItem(int page, int slot) {
        Core.battle.game.data.bags[page].itemIds[slot] = 0;
        Core.battle.game.data.bags[page].counts[slot] = 0;
        Core.battle.game.data.bags[page].equipped[slot] = false;
        Core.battle.game.data.bags[page].sockets[slot][0] = 0;
        Core.battle.game.data.bags[page].sockets[slot][1] = 0;
        Core.battle.game.data.bags[page].sockets[slot][2] = 0;
        Core.battle.game.data.bags[page].socketValues[slot][0] = 0;
        Core.battle.game.data.bags[page].socketValues[slot][1] = 0;
        Core.battle.game.data.bags[page].socketValues[slot][2] = 0;
        Core.battle.game.data.bags[page].socketCounter[slot] = 0;
        Core.battle.game.data.bags[page].socketCount[slot] = 0;
        Core.battle.game.data.bags[page].statA[slot] = 0;
        Core.battle.game.data.bags[page].statC[slot] = 0;
        Core.battle.game.data.bags[page].statD[slot] = 0;
        Core.battle.game.data.bags[page].statB[slot] = 0;
        Core.battle.game.data.bags[page].identified[slot] = false;
        Core.battle.game.data.bags[page].count--;
        Core.battle.game.data.bags[page].names[slot] = "";
    }

    /**
     * Spends expToNext, sets the next threshold, raises the level, gives 4 free points and 1 skill
     * point, refills hp and mp, and starts the level-up animation.
     */
    static void levelUp() {
        Core.battle.game.data.exp -= Core.battle.game.data.expToNext;
        // nextExp is 30 + expToNext + 2 * level + totalExp / (2 * (level + 1)), computed before
        // totalExp and level change. With expToNext 100, level 5 and totalExp 300 it is 30 + 100 +
        // 10 + 300 / 12 = 165.
        int nextExp = 30 + Core.battle.game.data.expToNext + (Core.battle.game.data.level << 1) + Core.battle.game.data.totalExp / (Core.battle.game.data.level + 1 << 1);
        Core.battle.game.data.totalExp += Core.battle.game.data.expToNext;
        Core.battle.game.data.expToNext = nextExp;
        Core.battle.game.data.level++;
        Core.battle.game.data.freePoints += 4;
        // recalcStats runs after the level goes up, so the refill below uses the new maximums.
        Core.battle.recalcStats();
        Core.battle.game.data.shownHp = Core.battle.game.data.maxHp;
        Core.battle.game.data.shownMp = Core.battle.game.data.maxMp;
        Core.battle.game.data.hp = Core.battle.game.data.maxHp;
        Core.battle.game.data.mp = Core.battle.game.data.maxMp;
        Core.battle.game.data.skillPoints++;
        Core.loadSprite(901, Core.battle.levelUpAnim);
        Core.battle.counter.effectFrame = 0;
        // effectLength is the last frame of row 0 of the loaded animation. updateFrame's death
        // path checks it to cancel the effect.
        Core.battle.counter.effectLength = Core.lastFrameOf(Core.battle.levelUpAnim, 0, 4);
        Core.battle.refreshStats();
    }

    static void acceptQuest(short quest) {
        // kind 0 quests always go into entry 0 and replace whatever was there. Other kinds are
        // appended and raise questCount.
        if (Core.battle.questDefs[quest].kind == 0) {
            Core.battle.game.data.quests[0] = Core.battle.questDefs[quest].id;
            Core.battle.game.data.questTypes[0] = Core.battle.questDefs[quest].type;
        } else {
            Core.battle.game.data.quests[Core.battle.game.data.questCount] = Core.battle.questDefs[quest].id;
            Core.battle.game.data.questTypes[Core.battle.game.data.questCount] = Core.battle.questDefs[quest].type;
            Core.battle.game.data.questCount++;
        }
    }

    // Moves an event object (kind 1) or the companion along its path nodes; nodes are tile indices.
    private static void walkAlongPath(int kind, int objIndex, int speed) {
        // kind 1 reads the object's path, and any other kind reads the companion's. objIndex is
        // used only for kind 1.
        short path;
        if (kind == 1) {
            path = Core.battle.objects[objIndex].pathId;
        } else {
            path = Core.battle.companion.pathId;
        }
        int length = Core.battle.paths.lengths[path];
        // step is 2 while more than one node remains, so every other node is used as an aim point.
        int step = 1;
        if (Core.battle.paths.lengths[path] > 1) {
            step = 2;
        }
        // paths.nodes are used from the end, two at a time while more than one remains. A node is a
        // tile index: x = index % columns, y = index / columns. The aim point is the
        // tile's bottom middle, (x * 16 + 8, y * 16 + 14). Index 85 with 40 tiles per row aims at
        // (88, 46).
        int tileX = Core.battle.paths.nodes[path][length - step] % Core.battle.map.columns;
        int tileY = Core.battle.paths.nodes[path][length - step] / Core.battle.map.columns;
        int remaining;
        if (kind == 1) {
            remaining = Core.distance(Core.battle.objects[objIndex].x, Core.battle.objects[objIndex].y, (tileX << 4) + 8, (tileY << 4) + 14);
        } else {
            remaining = Core.distance(Core.battle.companion.x, Core.battle.companion.y, (tileX << 4) + 8, (tileY << 4) + 14);
        }
        // Being under 2 away counts as reaching the node. The length drops by step, and the next
        // node is aimed at in the same call, so the walker does not stop on a node.
        if (remaining < 2) {
            Core.battle.paths.lengths[path] -= step;
            int left;
            // Path finished: an object goes to state 2 and faces its last heading. The companion
            // goes to state 3 unless it is in state 8. The path is marked inactive.
            if ((left = Core.battle.paths.lengths[path]) <= 0) {
                if (kind == 1) {
                    Core.battle.objects[objIndex].state = 2;
                    Core.battle.objects[objIndex].direction = (short) Core.facingOf(Core.battle.objects[objIndex].angle);
                } else if (Core.battle.companion.state != 8) {
                    Core.battle.companion.state = 3;
                }
                Core.battle.paths.active[path] = false;
                return;
            }
            int nextStep = 1;
            if (left > 1) {
                nextStep = 2;
            }
            tileX = Core.battle.paths.nodes[path][left - nextStep] % Core.battle.map.columns;
            tileY = Core.battle.paths.nodes[path][left - nextStep] / Core.battle.map.columns;
            if (kind == 1) {
                remaining = Core.distance(Core.battle.objects[objIndex].x, Core.battle.objects[objIndex].y, (tileX << 4) + 8, (tileY << 4) + 14);
            } else {
                remaining = Core.distance(Core.battle.companion.x, Core.battle.companion.y, (tileX << 4) + 8, (tileY << 4) + 14);
            }
        }
        if (kind == 1) {
            Core.battle.objects[objIndex].angle = Core.angleTo(Core.battle.objects[objIndex].x, Core.battle.objects[objIndex].y, (tileX << 4) + 8, (tileY << 4) + 14);
            // Objects get their facing from dirFrame with 700 in place of a monster kind.
            Core.battle.objects[objIndex].direction = (short) Core.dirFrame(Core.battle.objects[objIndex].angle, 700);
            // The step is capped at the remaining distance, so the walker lands exactly on the
            // node.
            int move = remaining > speed ? speed : remaining;
            Core.battle.objects[objIndex].x += (short) Core.offsetX(Core.battle.objects[objIndex].angle, move);
            Core.battle.objects[objIndex].y += (short) Core.offsetY(Core.battle.objects[objIndex].angle, move);
            return;
        }
        Core.battle.companion.angle = Core.angleTo(Core.battle.companion.x, Core.battle.companion.y, (tileX << 4) + 8, (tileY << 4) + 14);
        // For the companion, exact headings 45 and 225 set the hero's direction to 0 and 4. Other
        // headings leave it unchanged.
        if (Core.battle.companion.angle == 45) {
            Core.battle.game.data.direction = 0;
        } else if (Core.battle.companion.angle == 225) {
            Core.battle.game.data.direction = 4;
        }
        int move = remaining > speed ? speed : remaining;
        Core.battle.companion.x += Core.offsetX(Core.battle.companion.angle, move);
        Core.battle.companion.y += Core.offsetY(Core.battle.companion.angle, move);
    }

    /**
     * Starts a quick slot cooldown of seconds * 15 ticks, cut by cooldownReduction percent, or 0
     * with noCooldown. Nothing happens on screen 28. 4 seconds with 25 percent gives 60 - 15 = 45
     * ticks.
     */
    static void startCooldown(int quick, int seconds) {
        if (Core.battle.game.screen == 28) {
            return;
        }
        Core.battle.battleState.cooldowns[quick] = seconds * 15;
        if (Core.battle.bonuses.cooldownReduction > 0) {
            Core.battle.battleState.cooldowns[quick] -= Core.battle.battleState.cooldowns[quick] * Core.battle.bonuses.cooldownReduction / 100;
        }
        Core.battle.battleState.cooldowns[quick] = Core.max(0, Core.battle.battleState.cooldowns[quick]);
        if (Core.battle.bonuses.noCooldown) {
            Core.battle.battleState.cooldowns[quick] = 0;
        }
        Core.battle.battleState.cooldowns[quick] = Core.max(0, Core.battle.battleState.cooldowns[quick]);
        // For skill slots the value is also stored in skillCooldowns[itemId / 3], so it stays with
        // the skill when rebound.
        if (Core.battle.game.data.quickSlots[quick].source < 2) {
            Core.battle.game.data.skillCooldowns[Core.battle.game.data.quickSlots[quick].itemId / 3] = (short) Core.battle.battleState.cooldowns[quick];
        }
        Core.battle.battleState.cooldownFlash[quick] = 12;
        // Copies the cooldown and flash to other slots that share it. Skills share by equal id.
        // For items, 185 to 188 share with 185 to 188 and 193 to 196, 189 to 192 share with 189 to
        // 196, and 193 to 196 share with 185 to 196.
        for (int i = 0; i < 8; i++) {
            // While a heroType 0 hero is in state 10 doing action 12, other skill slots, source
            // below 2, are not touched. Item slots still are.
            if (i != quick && (Core.battle.game.data.heroType != 0 || Core.battle.game.data.state != 10 || Core.battle.game.data.action != 12 || Core.battle.game.data.quickSlots[i].source >= 2)) {
                if (Core.battle.game.data.quickSlots[quick].source < 2 && Core.battle.game.data.quickSlots[i].source < 2) {
                    if (Core.battle.game.data.quickSlots[quick].itemId == Core.battle.game.data.quickSlots[i].itemId) {
                        Core.battle.battleState.cooldowns[i] = Core.battle.battleState.cooldowns[quick];
                        Core.battle.battleState.cooldownFlash[i] = 12;
                    }
                } else if (Core.battle.game.data.quickSlots[quick].source == 2 && Core.battle.game.data.quickSlots[i].source == 2) {
                    if (Core.battle.game.data.quickSlots[quick].itemId >= 185 && Core.battle.game.data.quickSlots[quick].itemId <= 188) {
                        if ((Core.battle.game.data.quickSlots[i].itemId >= 185 && Core.battle.game.data.quickSlots[i].itemId <= 188) || (Core.battle.game.data.quickSlots[i].itemId >= 193 && Core.battle.game.data.quickSlots[i].itemId <= 196)) {
                            Core.battle.battleState.cooldowns[i] = Core.battle.battleState.cooldowns[quick];
                            Core.battle.battleState.cooldownFlash[i] = 12;
                        }
                    } else if (Core.battle.game.data.quickSlots[quick].itemId >= 189 && Core.battle.game.data.quickSlots[quick].itemId <= 192) {
                        if (Core.battle.game.data.quickSlots[i].itemId >= 189 && Core.battle.game.data.quickSlots[i].itemId <= 196) {
                            Core.battle.battleState.cooldowns[i] = Core.battle.battleState.cooldowns[quick];
                            Core.battle.battleState.cooldownFlash[i] = 12;
                        }
                    } else if (Core.battle.game.data.quickSlots[quick].itemId >= 193 && Core.battle.game.data.quickSlots[quick].itemId <= 196 && Core.battle.game.data.quickSlots[i].itemId >= 185 && Core.battle.game.data.quickSlots[i].itemId <= 196) {
                        Core.battle.battleState.cooldowns[i] = Core.battle.battleState.cooldowns[quick];
                        Core.battle.battleState.cooldownFlash[i] = 12;
                    }
                }
            }
        }
    }

    // Rebuilds a page with equipped items first, sorted by category, and updates slot references.
    static void sortPage(int page) {
        // The page is rebuilt in a separate buffer and copied back at the end. swap holds one
        // slot's fields during exchanges.
        SlotBuffer sorted = new SlotBuffer();
        SlotTemp swap = new SlotTemp();
        int next = 0;
        sorted.reset(0);
        swap.grade = 0;
        swap.statA = 0;
        swap.statB = 0;
        swap.statC = 0;
        swap.statD = 0;
        swap.itemId = 0;
        swap.amount = 0;
        swap.socketCounter = 0;
        swap.socketCount = 0;
        swap.equipped = false;
        swap.identified = false;
        swap.name = null;
        // The first pass copies equipped items in slot order, so they take indices from 0. The
        // second pass adds unequipped ones after them. Empty slots are dropped, which compacts the
        // page.
        for (int i = 0; i < 24; i++) {
            if (Core.battle.game.data.bags[page].counts[i] > 0 && Core.battle.game.data.bags[page].equipped[i]) {
                sorted.identified[next] = Core.battle.game.data.bags[page].identified[i];
                sorted.counts[next] = Core.battle.game.data.bags[page].counts[i];
                sorted.statB[next] = Core.battle.game.data.bags[page].statB[i];
                sorted.equipped[next] = Core.battle.game.data.bags[page].equipped[i];
                sorted.grade[next] = Core.battle.game.data.bags[page].grade[i];
                sorted.itemIds[next] = Core.battle.game.data.bags[page].itemIds[i];
                sorted.statD[next] = Core.battle.game.data.bags[page].statD[i];
                sorted.socketValues[next][0] = Core.battle.game.data.bags[page].socketValues[i][0];
                sorted.socketValues[next][1] = Core.battle.game.data.bags[page].socketValues[i][1];
                sorted.socketValues[next][2] = Core.battle.game.data.bags[page].socketValues[i][2];
                sorted.sockets[next][0] = Core.battle.game.data.bags[page].sockets[i][0];
                sorted.sockets[next][1] = Core.battle.game.data.bags[page].sockets[i][1];
                sorted.sockets[next][2] = Core.battle.game.data.bags[page].sockets[i][2];
                sorted.socketOrder[next][0] = Core.battle.game.data.bags[page].socketOrder[i][0];
                sorted.socketOrder[next][1] = Core.battle.game.data.bags[page].socketOrder[i][1];
                sorted.socketOrder[next][2] = Core.battle.game.data.bags[page].socketOrder[i][2];
                sorted.socketCounter[next] = Core.battle.game.data.bags[page].socketCounter[i];
                sorted.socketCount[next] = Core.battle.game.data.bags[page].socketCount[i];
                sorted.statC[next] = Core.battle.game.data.bags[page].statC[i];
                sorted.statA[next] = Core.battle.game.data.bags[page].statA[i];
                sorted.names[next] = Core.battle.game.data.bags[page].names[i];
                // An equipped item of category 0 to 5 records its new index in equipSlots:
                // category 2 to 0, 5 to 1, 1 to 2, 3 to 3, 0 to 4, 4 to 5. A category 9 item moves
                // quick slot references from old index i to next.
                if (Core.battle.items[sorted.itemIds[next]].category == 0) {
                    Core.battle.game.data.equipSlots[4].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 1) {
                    Core.battle.game.data.equipSlots[2].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 2) {
                    Core.battle.game.data.equipSlots[0].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 3) {
                    Core.battle.game.data.equipSlots[3].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 4) {
                    Core.battle.game.data.equipSlots[5].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 5) {
                    Core.battle.game.data.equipSlots[1].slotIndex = (short) next;
                } else if (Core.battle.items[sorted.itemIds[next]].category == 9) {
                    for (int q = 0; q < 8; q++) {
                        if (Core.battle.game.data.quickSlots[q].source >= 2 && Core.battle.game.data.quickSlots[q].itemId == sorted.itemIds[next] && Core.battle.game.data.quickSlots[q].page == page
                                && Core.battle.game.data.quickSlots[q].slot == i) {
                            Core.battle.game.data.quickSlots[q].slot = (short) next;
                        }
                    }
                }
                next++;
            }
        }
        for (int i = 0; i < 24; i++) {
            if (Core.battle.game.data.bags[page].counts[i] > 0 && !Core.battle.game.data.bags[page].equipped[i]) {
                sorted.identified[next] = Core.battle.game.data.bags[page].identified[i];
                sorted.counts[next] = Core.battle.game.data.bags[page].counts[i];
                sorted.statB[next] = Core.battle.game.data.bags[page].statB[i];
                sorted.equipped[next] = Core.battle.game.data.bags[page].equipped[i];
                sorted.grade[next] = Core.battle.game.data.bags[page].grade[i];
                sorted.itemIds[next] = Core.battle.game.data.bags[page].itemIds[i];
                sorted.statD[next] = Core.battle.game.data.bags[page].statD[i];
                sorted.socketValues[next][0] = Core.battle.game.data.bags[page].socketValues[i][0];
                sorted.socketValues[next][1] = Core.battle.game.data.bags[page].socketValues[i][1];
                sorted.socketValues[next][2] = Core.battle.game.data.bags[page].socketValues[i][2];
                sorted.sockets[next][0] = Core.battle.game.data.bags[page].sockets[i][0];
                sorted.sockets[next][1] = Core.battle.game.data.bags[page].sockets[i][1];
                sorted.sockets[next][2] = Core.battle.game.data.bags[page].sockets[i][2];
                sorted.socketOrder[next][0] = Core.battle.game.data.bags[page].socketOrder[i][0];
                sorted.socketOrder[next][1] = Core.battle.game.data.bags[page].socketOrder[i][1];
                sorted.socketOrder[next][2] = Core.battle.game.data.bags[page].socketOrder[i][2];
                sorted.socketCounter[next] = Core.battle.game.data.bags[page].socketCounter[i];
                sorted.socketCount[next] = Core.battle.game.data.bags[page].socketCount[i];
                sorted.statC[next] = Core.battle.game.data.bags[page].statC[i];
                sorted.statA[next] = Core.battle.game.data.bags[page].statA[i];
                sorted.names[next] = Core.battle.game.data.bags[page].names[i];
                next++;
            }
        }
        // Equipped entries sit at the start of sorted, so this count is the length of that block.
        int equippedCount = 0;
        for (int i = 0; i < 24; i++) {
            if (sorted.equipped[i]) {
                equippedCount++;
            }
        }
        if (equippedCount > 0) {
            // A bubble sort by item category over only the equipped block. Each swap moves all
            // slot fields through swap and rewrites equipSlots and quick slot references for both
            // items.
            for (int end = equippedCount - 1; end > 0; end--) {
                for (int i = 0; i < end; i++) {
                    if (Core.battle.items[sorted.itemIds[i]].category > Core.battle.items[sorted.itemIds[i + 1]].category) {
                        swap.identified = sorted.identified[i];
                        swap.amount = sorted.counts[i];
                        swap.statB = sorted.statB[i];
                        swap.equipped = sorted.equipped[i];
                        swap.grade = sorted.grade[i];
                        swap.itemId = sorted.itemIds[i];
                        swap.statD = sorted.statD[i];
                        swap.socketValues[0] = sorted.socketValues[i][0];
                        swap.socketValues[1] = sorted.socketValues[i][1];
                        swap.socketValues[2] = sorted.socketValues[i][2];
                        swap.sockets[0] = sorted.sockets[i][0];
                        swap.sockets[1] = sorted.sockets[i][1];
                        swap.sockets[2] = sorted.sockets[i][2];
                        swap.socketOrder[0] = sorted.socketOrder[i][0];
                        swap.socketOrder[1] = sorted.socketOrder[i][1];
                        swap.socketOrder[2] = sorted.socketOrder[i][2];
                        swap.socketCounter = sorted.socketCounter[i];
                        swap.socketCount = sorted.socketCount[i];
                        swap.statC = sorted.statC[i];
                        swap.statA = sorted.statA[i];
                        swap.name = sorted.names[i];
                        sorted.identified[i] = sorted.identified[i + 1];
                        sorted.counts[i] = sorted.counts[i + 1];
                        sorted.statB[i] = sorted.statB[i + 1];
                        sorted.equipped[i] = sorted.equipped[i + 1];
                        sorted.grade[i] = sorted.grade[i + 1];
                        sorted.itemIds[i] = sorted.itemIds[i + 1];
                        sorted.statD[i] = sorted.statD[i + 1];
                        sorted.socketValues[i][0] = sorted.socketValues[i + 1][0];
                        sorted.socketValues[i][1] = sorted.socketValues[i + 1][1];
                        sorted.socketValues[i][2] = sorted.socketValues[i + 1][2];
                        sorted.sockets[i][0] = sorted.sockets[i + 1][0];
                        sorted.sockets[i][1] = sorted.sockets[i + 1][1];
                        sorted.sockets[i][2] = sorted.sockets[i + 1][2];
                        sorted.socketOrder[i][0] = sorted.socketOrder[i + 1][0];
                        sorted.socketOrder[i][1] = sorted.socketOrder[i + 1][1];
                        sorted.socketOrder[i][2] = sorted.socketOrder[i + 1][2];
                        sorted.socketCounter[i] = sorted.socketCounter[i + 1];
                        sorted.socketCount[i] = sorted.socketCount[i + 1];
                        sorted.statC[i] = sorted.statC[i + 1];
                        sorted.statA[i] = sorted.statA[i + 1];
                        sorted.names[i] = sorted.names[i + 1];
                        sorted.identified[i + 1] = swap.identified;
                        sorted.counts[i + 1] = swap.amount;
                        sorted.statB[i + 1] = swap.statB;
                        sorted.equipped[i + 1] = swap.equipped;
                        sorted.grade[i + 1] = swap.grade;
                        sorted.itemIds[i + 1] = swap.itemId;
                        sorted.statD[i + 1] = swap.statD;
                        sorted.socketValues[i + 1][0] = swap.socketValues[0];
                        sorted.socketValues[i + 1][1] = swap.socketValues[1];
                        sorted.socketValues[i + 1][2] = swap.socketValues[2];
                        sorted.sockets[i + 1][0] = swap.sockets[0];
                        sorted.sockets[i + 1][1] = swap.sockets[1];
                        sorted.sockets[i + 1][2] = swap.sockets[2];
                        sorted.socketOrder[i + 1][0] = swap.socketOrder[0];
                        sorted.socketOrder[i + 1][1] = swap.socketOrder[1];
                        sorted.socketOrder[i + 1][2] = swap.socketOrder[2];
                        sorted.socketCounter[i + 1] = swap.socketCounter;
                        sorted.socketCount[i + 1] = swap.socketCount;
                        sorted.statC[i + 1] = swap.statC;
                        sorted.statA[i + 1] = swap.statA;
                        sorted.names[i + 1] = swap.name;
                        if (Core.battle.items[sorted.itemIds[i]].category == 0) {
                            Core.battle.game.data.equipSlots[4].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 1) {
                            Core.battle.game.data.equipSlots[2].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 2) {
                            Core.battle.game.data.equipSlots[0].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 3) {
                            Core.battle.game.data.equipSlots[3].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 4) {
                            Core.battle.game.data.equipSlots[5].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 5) {
                            Core.battle.game.data.equipSlots[1].slotIndex = (short) i;
                        } else if (Core.battle.items[sorted.itemIds[i]].category == 9) {
                            for (int q = 0; q < 8; q++) {
                                if (Core.battle.game.data.quickSlots[q].source >= 2 && Core.battle.game.data.quickSlots[q].itemId == sorted.itemIds[i] && Core.battle.game.data.quickSlots[q].page == page
                                        && Core.battle.game.data.quickSlots[q].slot == i + 1) {
                                    Core.battle.game.data.quickSlots[q].slot = (short) i;
                                }
                            }
                        }
                        if (Core.battle.items[sorted.itemIds[i + 1]].category == 0) {
                            Core.battle.game.data.equipSlots[4].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 1) {
                            Core.battle.game.data.equipSlots[2].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 2) {
                            Core.battle.game.data.equipSlots[0].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 4) {
                            Core.battle.game.data.equipSlots[5].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 3) {
                            Core.battle.game.data.equipSlots[3].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 5) {
                            Core.battle.game.data.equipSlots[1].slotIndex = (short) (i + 1);
                        } else if (Core.battle.items[sorted.itemIds[i + 1]].category == 9) {
                            for (int q = 0; q < 8; q++) {
                                if (Core.battle.game.data.quickSlots[q].source >= 2 && Core.battle.game.data.quickSlots[q].itemId == sorted.itemIds[i + 1]
                                        && Core.battle.game.data.quickSlots[q].page == page && Core.battle.game.data.quickSlots[q].slot == i) {
                                    Core.battle.game.data.quickSlots[q].slot = (short) (i + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        // next is the number of non-empty slots, and it becomes the page's count.
        sorted.count = next;
        sorted.sorted = true;
        // reset(0) clears the page, then all 24 entries are copied, including the empty tail from
        // the fresh buffer.
        Core.battle.game.data.bags[page].reset(0);
        SlotBuffer target = Core.battle.game.data.bags[page];
        target.count = sorted.count;
        target.sorted = sorted.sorted;
        for (int k = 0; k < 24; k++) {
            target.grade[k] = sorted.grade[k];
            target.statA[k] = sorted.statA[k];
            target.statB[k] = sorted.statB[k];
            target.statC[k] = sorted.statC[k];
            target.statD[k] = sorted.statD[k];
            target.itemIds[k] = sorted.itemIds[k];
            target.counts[k] = sorted.counts[k];
            for (int l = 0; l < 3; l++) {
                target.sockets[k][l] = sorted.sockets[k][l];
                target.socketValues[k][l] = sorted.socketValues[k][l];
                target.socketOrder[k][l] = sorted.socketOrder[k][l];
            }
            target.socketCounter[k] = sorted.socketCounter[k];
            target.socketCount[k] = sorted.socketCount[k];
            target.equipped[k] = sorted.equipped[k];
            target.identified[k] = sorted.identified[k];
            target.names[k] = sorted.names[k];
        }
    }

    /**
     * Loads item icons from gicon.res into iconImages and skips ids already loaded. group 1 covers
     * equipped slots and the equip list with its sockets, 2 the bag with sockets plus quest items,
     * 3 the 18 effect images, 4 quest rewards, and 5 category 8 items except id 170.
     */
    static void loadIcons(int group) {
        if (group == 1) {
            // The resource starts with a short entry count. Entry j is 8 bytes at 2 + 8j: a short
            // icon id, an int offset, and a short length. Entry 3 has its id at 26, its offset at
            // 28 and its length at 32.
            byte[] resource = Core.readResource("gicon.res");
            short iconCount = Core.readShort(resource, 0);
            for (int i = 0; i < 6; i++) {
                short iconId = Core.battle.items[Core.battle.game.data.equipSlots[i].itemId].iconId;
                // Only equip slots with a nonzero flag load their icon.
                if (Core.battle.game.data.equipSlots[i].flag != 0 && Core.battle.iconImages[iconId] == null) {
                    // The scan does not stop at a match, so a later entry with the same id
                    // replaces the image.
                    for (int j = 0; j < iconCount; j++) {
                        if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                            int offset = Core.readInt(resource, 4 + (j << 3));
                            short length = Core.readShort(resource, 8 + (j << 3));
                            Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                        }
                    }
                }
            }
            for (int k = 0; k < Core.battle.battleActor.listCount; k++) {
                short iconId = Core.battle.items[Core.battle.battleActor.slots[k].itemId].iconId;
                if (Core.battle.iconImages[iconId] == null) {
                    for (int j = 0; j < iconCount; j++) {
                        if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                            int offset = Core.readInt(resource, 4 + (j << 3));
                            short length = Core.readShort(resource, 8 + (j << 3));
                            Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                        }
                    }
                }
                short page = Core.battle.battleActor.slots[k].page;
                short slot = Core.battle.battleActor.slots[k].slot;
                if (Core.battle.game.data.bags[page].socketCount[slot] > 0) {
                    for (int s = 0; s < Core.battle.game.data.bags[page].socketCount[slot]; s++) {
                        // Each socket's item id gives its icon. Sockets are read up to
                        // socketCount, and an empty one reads item 0's icon.
                        short socketIcon = Core.battle.items[Core.battle.game.data.bags[page].sockets[slot][s]].iconId;
                        if (Core.battle.iconImages[socketIcon] == null) {
                            for (int j = 0; j < iconCount; j++) {
                                if (Core.readShort(resource, 2 + (j << 3)) == socketIcon) {
                                    int offset = Core.readInt(resource, 4 + (j << 3));
                                    short length = Core.readShort(resource, 8 + (j << 3));
                                    Core.battle.iconImages[socketIcon] = Core.decodeImage(resource, offset, length);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (group == 2) {
            byte[] resource = Core.readResource("gicon.res");
            short iconCount = Core.readShort(resource, 0);
            for (int page = 0; page < Core.battle.game.data.bagCount; page++) {
                for (int slot = 0; slot < 24; slot++) {
                    if (Core.battle.game.data.bags[page].counts[slot] > 0) {
                        short iconId = Core.battle.items[Core.battle.game.data.bags[page].itemIds[slot]].iconId;
                        if (Core.battle.iconImages[iconId] == null) {
                            for (int j = 0; j < iconCount; j++) {
                                if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                                    int offset = Core.readInt(resource, 4 + (j << 3));
                                    short length = Core.readShort(resource, 8 + (j << 3));
                                    Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                                }
                            }
                        }
                        if (Core.battle.game.data.bags[page].socketCount[slot] > 0) {
                            for (int s = 0; s < Core.battle.game.data.bags[page].socketCount[slot]; s++) {
                                short socketIcon = Core.battle.items[Core.battle.game.data.bags[page].sockets[slot][s]].iconId;
                                if (Core.battle.iconImages[socketIcon] == null) {
                                    for (int j = 0; j < iconCount; j++) {
                                        if (Core.readShort(resource, 2 + (j << 3)) == socketIcon) {
                                            int offset = Core.readInt(resource, 4 + (j << 3));
                                            short length = Core.readShort(resource, 8 + (j << 3));
                                            Core.battle.iconImages[socketIcon] = Core.decodeImage(resource, offset, length);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Quest items are loaded after the bag, by their item ids.
            for (int i = 0; i < Core.battle.game.data.questItemCount; i++) {
                short iconId = Core.battle.items[Core.battle.game.data.questItemIds[i]].iconId;
                if (Core.battle.iconImages[iconId] == null) {
                    for (int j = 0; j < iconCount; j++) {
                        if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                            int offset = Core.readInt(resource, 4 + (j << 3));
                            short length = Core.readShort(resource, 8 + (j << 3));
                            Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                        }
                    }
                }
            }
            return;
        }
        if (group == 3) {
            for (int i = 0; i < 18; i++) {
                Core.battle.effectImages[i] = Core.readImage(Core.battle.imagePath, i);
            }
            return;
        }
        if (group == 4) {
            byte[] resource = Core.readResource("gicon.res");
            short iconCount = Core.readShort(resource, 0);
            for (int i = 0; i < Core.battle.game.data.questCount; i++) {
                if (Core.battle.questDefs[Core.battle.game.data.quests[i]].rewardCount > 0) {
                    for (int r = 0; r < Core.battle.questDefs[Core.battle.game.data.quests[i]].rewardCount; r++) {
                        short iconId = Core.battle.items[Core.battle.questDefs[Core.battle.game.data.quests[i]].rewardItems[r]].iconId;
                        if (Core.battle.iconImages[iconId] == null) {
                            for (int j = 0; j < iconCount; j++) {
                                if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                                    int offset = Core.readInt(resource, 4 + (j << 3));
                                    short length = Core.readShort(resource, 8 + (j << 3));
                                    Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (group == 5) {
            byte[] resource = Core.readResource("gicon.res");
            short iconCount = Core.readShort(resource, 0);
            for (int i = 0; i < Core.battle.counts.itemCount; i++) {
                if (Core.battle.items[i].category == 8 && Core.battle.items[i].id != 170) {
                    short iconId = Core.battle.items[i].iconId;
                    if (Core.battle.iconImages[iconId] == null) {
                        for (int j = 0; j < iconCount; j++) {
                            if (Core.readShort(resource, 2 + (j << 3)) == iconId) {
                                int offset = Core.readInt(resource, 4 + (j << 3));
                                short length = Core.readShort(resource, 8 + (j << 3));
                                Core.battle.iconImages[iconId] = Core.decodeImage(resource, offset, length);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Lists the bag items of the tab's category that this hero type can use at its level into
     * battleActor.slots. Equipped items go to index 0 with flag 1. categories[4] stays 0, so tab 4
     * lists category 0.
     */
    static void buildEquipList(int tab) {
        short[] categories = new short[6];
        categories[0] = 2;
        categories[1] = 5;
        categories[2] = 1;
        categories[3] = 3;
        categories[5] = 4;
        int added = 0;
        Core.battle.battleActor.listCount = 0;
        for (int i = 0; i < 30; i++) {
            Core.battle.battleActor.slots[i].reset(0);
        }
        for (int page = 0; page < Core.battle.game.data.bagCount; page++) {
            for (int slot = 0; slot < 24; slot++) {
                if (Core.battle.game.data.bags[page].counts[slot] != 0) {
                    short item = Core.battle.game.data.bags[page].itemIds[slot];
                    // heroType 0 leaves out kind 2 items, and other hero types leave out kind 1.
                    if (Core.battle.items[item].category == categories[tab] && (Core.battle.game.data.heroType == 0 ? Core.battle.items[item].kind != 2 : Core.battle.items[item].kind != 1)
                            && Core.battle.game.data.level >= Core.battle.items[item].minLevel) {
                        if (Core.battle.game.data.bags[page].equipped[slot]) {
                            // An equipped item goes to the front and the others shift up. Shifted
                            // entries get flag 0, so a later equipped item clears the earlier
                            // one's flag.
                            if (added != 0) {
                                for (int i = added; i > 0; i--) {
                                    Core.battle.battleActor.slots[i].itemId = Core.battle.battleActor.slots[i - 1].itemId;
                                    Core.battle.battleActor.slots[i].slot = Core.battle.battleActor.slots[i - 1].slot;
                                    Core.battle.battleActor.slots[i].page = Core.battle.battleActor.slots[i - 1].page;
                                    Core.battle.battleActor.slots[i].flag = 0;
                                }
                            }
                            Core.battle.battleActor.slots[0].itemId = item;
                            Core.battle.battleActor.slots[0].page = (short) page;
                            Core.battle.battleActor.slots[0].slot = (short) slot;
                            Core.battle.battleActor.slots[0].flag = 1;
                        } else {
                            Core.battle.battleActor.slots[added].itemId = item;
                            Core.battle.battleActor.slots[added].page = (short) page;
                            Core.battle.battleActor.slots[added].slot = (short) slot;
                            Core.battle.battleActor.slots[added].flag = 0;
                        }
                        added++;
                        Core.battle.battleActor.listCount++;
                        // On reaching 30, listCount is set to 29 and the build stops.
                        if (Core.battle.battleActor.listCount >= 30) {
                            Core.battle.battleActor.listCount = 29;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * mode 0 builds the buy list. Tab 7 lists categories 6 and 7. Tab 6 lists category 9, plus
     * item 198 once questDefs[0] is at stage 3. Item 49 is never listed. Other modes list sell prices.
     */
    static void buildShopList(int tab, int mode) {
        // categories[2] stays 0, so tab 2 lists category 0 in both modes.
        short[] categories = new short[7];
        categories[0] = 2;
        categories[1] = 1;
        categories[3] = 5;
        categories[4] = 3;
        categories[5] = 4;
        categories[6] = 9;
        Core.battle.battleActor.listCount = 0;
        // All 30 entries are cleared before building, so entries past listCount read as
        // unavailable.
        for (int i = 0; i < 30; i++) {
            UnitTarget entry = Core.battle.battleActor.shopEntries[i];
            entry.itemId = 0;
            entry.price = 0;
            entry.available = false;
        }
        if (mode == 0) {
            for (int i = 0; i < Core.battle.counts.itemCount; i++) {
                if (Core.battle.items[i].hidden != 1 && Core.battle.battleActor.listCount < 30) {
                    if (tab == 7) {
                        if (Core.battle.items[i].category == 6 || Core.battle.items[i].category == 7) {
                            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].itemId = i;
                            // Category 2 items are priced by sellPrice and other categories by
                            // price.
                            if (Core.battle.items[i].category == 2) {
                                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].sellPrice;
                            } else {
                                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].price;
                            }
                            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].available = true;
                            Core.battle.battleActor.listCount++;
                        }
                    } else {
                        // Tab 6 prices every entry by price and does not skip item 49.
                        if (tab == 6) {
                            if (Core.battle.items[i].category != categories[tab]) {
                                if (Core.battle.items[i].id != 198) {
                                    continue;
                                }
                                if (Core.battle.questDefs[0].stage != 3) {
                                    continue;
                                }
                            }
                            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].itemId = i;
                            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].price;
                        } else {
                            // Other buy tabs skip item 49 and store the index i as the item id.
                            if (Core.battle.items[i].category != categories[tab] || Core.battle.items[i].id == 49) {
                                continue;
                            }
                            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].itemId = i;
                            if (Core.battle.items[i].category == 2) {
                                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].sellPrice;
                            } else {
                                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].price;
                            }
                        }
                        Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].available = true;
                        Core.battle.battleActor.listCount++;
                    }
                }
            }
            return;
        }
        // A nonzero mode on a category 5 tab offers a single entry, id 999 at 30000. addItem turns
        // that id into a random item 70 to 79.
        if (categories[tab] == 5) {
            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].itemId = 999;
            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = 30000;
            Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].available = true;
            Core.battle.battleActor.listCount++;
            return;
        }
        // Other tabs list items[i].id at sellPrice and skip item 49, where buy mode stores the
        // index i.
        for (int i = 0; i < Core.battle.counts.itemCount; i++) {
            if (Core.battle.items[i].hidden != 1 && Core.battle.battleActor.listCount < 30 && Core.battle.items[i].category == categories[tab] && Core.battle.items[i].id != 49) {
                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].itemId = Core.battle.items[i].id;
                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].price = Core.battle.items[i].sellPrice;
                Core.battle.battleActor.shopEntries[Core.battle.battleActor.listCount].available = true;
                Core.battle.battleActor.listCount++;
            }
        }
    }
}
