/**
 * Runs the hero's battle behaviour from host.data.state and host.data.action. update() reads the
 * animation column, applies moves, hits, hints and state changes, then counts down the power
 * timer, six buffs, five status icons and the effect counter kept in Core.battle. render() and
 * renderOverlay() draw the sprites for the same state and store the frame each stepping call
 * returns into animFrame, subFrame, statusValues or effectFrame. update() then compares those
 * frames with targetFrame and the other lengths. Skill actions load their sprite when the cast
 * animation ends and release it when they return to state 3.
 */
public final class BattleStateHandler {
    /**
     * Owner whose data block (state, action, frame counters, position, timers) and screen id are
     * read and written by all three methods.
     */
    private MainCanvas host;
    /**
     * Hit offsets indexed by direction >> 1, so directions 0, 2, 4 and 6 map to rows 0 to 3. For
     * example, direction 4 picks row 2, and the state 9 hits land at (-35, -20) from the hero.
     */
    private int[][] directionOffsets = new int[][]{{35, -20}, {0, -45}, {-35, -20}, {0, 15}};
    int[] offsetX;
    int[] offsetY;

    /**
     * Only stores the owner and allocates the two six-slot offset arrays; no sprite is loaded and
     * no state is set here.
     */
    public BattleStateHandler(MainCanvas host) {
        // Six per-sprite offsets added to the six ring positions drawn in render() for state 10
        // action 1; they start at zero and are never changed here.
        this.offsetX = new int[6];
        this.offsetY = new int[6];
        // built but never stored
        int[][] smallOffsets = new int[][]{{28, -20}, {0, -40}, {-28, -20}, {0, 10}};
        this.host = host;
    }

    /**
     * Runs once per tick before render(); most branches compare the animation column against
     * targetFrame, while render() advances the column through the draw calls that return a
     * new animFrame.
     */
    final void update() {
        // The column is the current frame of the animation and the row counts the ticks spent in
        // that frame, so the checks on frameRow == 0 fire a hit only once per frame.
        int frameCol = Core.frameOf(this.host.data.animFrame);
        int frameRow = Core.animTicks(this.host.data.animFrame);
        // Shared index for the buff loop (0 to 5) and the status-icon loop (0 to 4) that follow
        // the switch.
        short k;
        // States without a case here, such as 3, 19 and 30, fall to default, so only the shared
        // timer code after the switch runs for them.
        switch (this.host.data.state) {
            case 1: {
                // Raises Core.align.speed by 3 per tick up to 124 while the death animation plays
                // (the slow motion), holding the counter locked and slowMotion set.
                if (Core.align.speed < 124) {
                    Core.battle.counter.locked = 1;
                    Core.battle.counter.slowMotion = 1;
                    Core.align.speed += 3;
                }
                // Moves the hero with a step of -4 on every tick while the column is 1 to 4, in
                // the same ticks that the slow motion is building.
                if (frameCol > 0 && frameCol <= 4) {
                    Core.battle.walkPlayer(-4, false);
                }
                // Once the death animation finishes, the cursor and frames are cleared and the
                // game moves to screen 33.
                if (frameCol != this.host.data.targetFrame) break;
                // counter.locked is not reset by this branch, unlike slowMotion. These resets go
                // through Core.battle.game rather than through this.host.
                Core.battle.renderWorld();
                Core.battle.game.data.animFrame = 0;
                Core.battle.game.data.targetFrame = 0;
                Core.battle.game.menuCursor.index = 0;
                Core.battle.game.menuCursor.subIndex = 0;
                Core.battle.game.menuCursor.mode = 0;
                Core.loadSprite(8, Core.battle.buttonFrame);
                Core.battle.counter.slowMotion = 0;
                Core.battle.battleActor.comboTimer = 0;
                Core.battle.game.screen = 33;
                break;
            }
            case 9: {
                // false while a kind-9 command is the current one on screen 28
                boolean canMove = !(this.host.screen == 28 && Core.battle.commands[Core.battle.commandPointer].kind == 9);
                // Each combo action hits at the directionOffsets entry for the current facing.
                // Only the first tick of the chosen column deals damage, because every check also
                // requires frameRow == 0.
                if (this.host.data.action == 1) {
                    // The first part of the condition always holds whenever frameCol == 2, so this
                    // only fires on the first tick of column 2.
                    if ((frameCol != 1 || frameRow != 0 || !canMove) && frameCol == 2 && frameRow == 0) {
                        Core.battle.hitMonsters(50, this.directionOffsets[this.host.data.direction >> 1][0], this.directionOffsets[this.host.data.direction >> 1][1]);
                    }
                } else if (this.host.data.action == 2) {
                    // Action 2 acts on the first tick of column 1, and only while canMove holds.
                    // It takes a step of 2 and then deals a 50-damage hit at the facing offset.
                    if (frameCol == 1 && frameRow == 0 && canMove) {
                        Core.battle.walkPlayer(2, false);
                        if (frameRow == 0) {
                            Core.battle.hitMonsters(50, this.directionOffsets[this.host.data.direction >> 1][0], this.directionOffsets[this.host.data.direction >> 1][1]);
                        }
                    }
                } else if (this.host.data.action == 3) {
                    // Action 3 strikes on the first tick of column 4. The leading clause always
                    // holds when the column is 4, so canMove has no effect on this hit.
                    if ((frameCol != 3 || frameRow != 0 || !canMove) && frameCol == 4 && frameRow == 0
                            && Core.battle.hitMonsters(50, this.directionOffsets[this.host.data.direction >> 1][0], this.directionOffsets[this.host.data.direction >> 1][1])) {
                        // A hint is shown only when the action-3 hit reports true.
                        Core.battle.counter.hintTimer = 8;
                    }
                } else if (this.host.data.action == 4 && (frameCol != 2 || frameRow != 0 || !canMove) && frameCol == 3 && frameRow == 0) {
                    // Action 4 fires on the first tick of column 3, with a step of 12 and a hit of
                    // 55. These are the largest step and the largest damage in the combo.
                    Core.battle.walkPlayer(12, false);
                    Core.battle.hitMonsters(55, this.directionOffsets[this.host.data.direction >> 1][0], this.directionOffsets[this.host.data.direction >> 1][1]);
                }
                // At the end of each action the combo moves to the next action until phaseCount is
                // reached, then returns to state 3 with every counter cleared; on screen 28 each
                // finished action also adds one to counter.fadeTimer.
                if (frameCol == this.host.data.targetFrame) {
                    if (this.host.screen == 28) {
                        Core.battle.counter.fadeTimer++;
                    }
                    // phaseCount caps the combo. With phaseCount 3, action 1 leads to 2 and 2
                    // leads to 3. When action 3 finishes, 3 < 3 fails and the hero goes back to
                    // state 3.
                    if (this.host.data.action < this.host.data.phaseCount) {
                        // Restarting animFrame at 0 lets the next action begin at column 0 when
                        // render() next draws it.
                        this.host.data.animFrame = 0;
                        ++this.host.data.action;
                        // The next action's length is read from animation row action + 1, which
                        // matches the row render() draws for state 9.
                        this.host.data.targetFrame = Core.lastFrameOf(Core.battle.heroSprite, this.host.data.action + 1, 4);
                        // Leaving here skips the return to state 3 below, so the combo continues
                        // with the new action.
                        break;
                    }
                    this.host.data.state = 3;
                    this.host.data.animFrame = 0;
                    // The chained assignment zeroes action first and then phaseCount, so the next
                    // combo starts from action 0.
                    this.host.data.phaseCount = this.host.data.action = 0;
                }
                break;
            }
            case 4: {
                // Walks at the hero's own walkSpeed. This is the only walkPlayer call in the class
                // that passes true.
                Core.battle.walkPlayer(this.host.data.walkSpeed, true);
                // When the hero steps onto a map exit, the rest of update() (status timers and
                // effect reset) is skipped for this tick.
                if (!Core.battle.tryExitMap()) break;
                return;
            }
            case 6: {
                // The six moves of 12 all run on the single tick when timer is 1; on the following
                // tick, with timer at 0, the state returns to 3 and the dash window is cleared.
                if (this.host.data.timer == 1) {
                    Core.battle.walkPlayer(12, false);
                    Core.battle.walkPlayer(12, false);
                    Core.battle.walkPlayer(12, false);
                    Core.battle.walkPlayer(12, false);
                    Core.battle.walkPlayer(12, false);
                    Core.battle.walkPlayer(12, false);
                } else if (this.host.data.timer == 0) {
                    this.host.data.state = 3;
                    this.host.dashWindow = 0;
                }
                // timer falls by one each tick and stops at 0. With timer 3, the six moves run on
                // the third tick and the return to state 3 happens on the fourth.
                if (this.host.data.timer <= 0) break;
                --this.host.data.timer;
                break;
            }
            case 7: {
                // The route walk is handed to Core.entityAi at walkSpeed. Unlike state 4, there is
                // no exit check afterwards.
                Core.entityAi.walkHeroRoute(this.host.data.walkSpeed);
                break;
            }
            case 10: {
                if (this.host.data.action == 1) {
                    // Moves 4 per tick while the column is 0 to 2.
                    if (frameCol >= 0 && frameCol <= 2) {
                        Core.battle.walkPlayer(4, false);
                    }
                    // Here phaseCount holds the ring sprite's length. Setting it on column 2
                    // starts the six rings that render() draws while phaseCount is above 0, and
                    // the == 0 test keeps the ring from restarting while it plays.
                    if (frameCol == 2 && this.host.data.phaseCount == 0) {
                        this.host.data.phaseCount = Core.lastFrameOf(Core.battle.ringSprite, 0, 4);
                        this.host.data.subFrame = 0;
                        // The hint and the 100-damage hit come only on the tick the ring starts,
                        // and only when that tick is also the first tick of column 2.
                        if (frameRow == 0) {
                            Core.battle.counter.hintId = 6;
                            Core.battle.counter.hintMode = 0;
                            Core.battle.counter.hintTimer = 4;
                            Core.battle.hitMonsters(100, 0, 0);
                        }
                    } else if (frameCol == this.host.data.targetFrame) {
                        this.host.data.animFrame = 0;
                        this.host.data.subFrame = 0;
                        this.host.data.phaseCount = 0;
                        this.host.data.state = 3;
                        // ringSprite is released when the hero animation ends, even if the ring
                        // has not reached its own length, because phaseCount is zeroed just above.
                        Core.releaseSprite(Core.battle.ringSprite);
                        // On screen 28, the end of action 1 clears the hint and sets fadeTimer to
                        // 1, rather than adding to it as state 9 does.
                        if (this.host.screen == 28) {
                            Core.battle.counter.hintId = 0;
                            Core.battle.counter.hintMode = 0;
                            Core.battle.counter.hintTimer = 0;
                            Core.battle.counter.fadeTimer = 1;
                        }
                    }
                    // Once the ring's own column reaches its length, phaseCount returns to 0 and
                    // render() stops drawing the rings.
                    if (this.host.data.phaseCount <= 0 || Core.frameOf(this.host.data.subFrame) != this.host.data.phaseCount) break;
                    this.host.data.phaseCount = 0;
                    break;
                }
                if (this.host.data.action == 2) {
                    // Action 2 has a single 120-damage hit on the first tick of column 2. render()
                    // draws nothing for action 2; renderOverlay() advances its frame through
                    // skill2Sprite row 13.
                    if (frameCol == 2 && frameRow == 0) {
                        Core.battle.counter.hintId = 8;
                        Core.battle.counter.hintTimer = 4;
                        Core.battle.counter.hintMode = 0;
                        Core.battle.hitMonsters(120, 0, 0);
                        break;
                    }
                    if (frameCol != this.host.data.targetFrame) break;
                    // Action 2 has no cast phase, so castFlag and locked are cleared here when the
                    // animation ends.
                    Core.releaseSprite(Core.battle.skill2Sprite);
                    this.host.data.state = 3;
                    this.host.data.animFrame = 0;
                    this.host.data.phaseCount = 0;
                    this.host.data.action = 0;
                    Core.battle.counter.castFlag = 0;
                    Core.battle.counter.locked = 0;
                    break;
                }
                if (this.host.data.action == 3) {
                    // While castFlag is 1 the casting animation runs first; when it ends, castSprite
                    // is released and the spell's own sprite is loaded along with its
                    // length.
                    if (Core.battle.counter.castFlag == 1) {
                        if (frameCol != this.host.data.targetFrame) break;
                        this.host.data.animFrame = 0;
                        Core.battle.counter.castFlag = 0;
                        Core.battle.counter.locked = 0;
                        Core.releaseSprite(Core.battle.castSprite);
                        Core.loadSprite(107, Core.battle.skill3Sprite);
                        this.host.data.targetFrame = Core.lastFrameOf(Core.battle.skill3Sprite, 0, 4);
                        break;
                    }
                    // Hits for 100 on the first tick of columns 2, 6, 10 and so on. The hit is
                    // offset by 50 toward the facing: direction 0 gives (50, -10), 2 gives (0,
                    // -50), 4 gives (-50, -10) and any other value gives (0, 50).
                    if (frameCol % 4 == 2 && frameRow == 0) {
                        if (this.host.data.direction == 0) {
                            Core.battle.hitMonsters(100, 50, -10);
                        } else if (this.host.data.direction == 2) {
                            Core.battle.hitMonsters(100, 0, -50);
                        } else if (this.host.data.direction == 4) {
                            Core.battle.hitMonsters(100, -50, -10);
                        } else {
                            Core.battle.hitMonsters(100, 0, 50);
                        }
                    }
                    // The skill ends when skill3Sprite's column reaches the length loaded at the
                    // end of the cast.
                    if (frameCol != this.host.data.targetFrame) break;
                    Core.releaseSprite(Core.battle.skill3Sprite);
                    this.host.data.state = 3;
                    this.host.data.animFrame = 0;
                    this.host.data.action = 0;
                    this.host.data.phaseCount = 0;
                    break;
                }
                if (this.host.data.action == 4) {
                    // Same cast phase as action 3: when the cast animation ends, castSprite is
                    // swapped for skill4Sprite (resource 106) and the length is taken from its row
                    // 0.
                    if (Core.battle.counter.castFlag == 1) {
                        if (frameCol != this.host.data.targetFrame) break;
                        this.host.data.animFrame = 0;
                        Core.battle.counter.castFlag = 0;
                        Core.battle.counter.locked = 0;
                        Core.releaseSprite(Core.battle.castSprite);
                        Core.loadSprite(106, Core.battle.skill4Sprite);
                        this.host.data.targetFrame = Core.lastFrameOf(Core.battle.skill4Sprite, 0, 4);
                        // The timer is set to the animation length plus 5; column 7 loops back
                        // to frame 2 while timer is still at least 12.
                        this.host.data.timer = this.host.data.targetFrame + 5;
                        break;
                    }
                    // Column 1 does nothing. The first ticks of columns 2, 4 and 6 each deal a
                    // 150-damage hit with hint 8. Column 7 loops back while timer allows, and
                    // otherwise the skill ends at targetFrame.
                    if (frameCol != 1 || frameRow != 0) {
                        if (frameCol != 2 && frameCol != 4 && frameCol != 6 || frameRow != 0) {
                            // timer starts at length + 5 and falls each tick, so the loop can only
                            // trigger when the length is 7 or more. After timer drops below 12,
                            // the column can run on to targetFrame.
                            if (frameCol == 7 && this.host.data.timer >= 12) {
                                this.host.data.animFrame = 2;
                            } else if (frameCol == this.host.data.targetFrame) {
                                Core.releaseSprite(Core.battle.skill4Sprite);
                                this.host.data.state = 3;
                                this.host.data.animFrame = 0;
                                this.host.data.phaseCount = 0;
                                this.host.data.action = 0;
                            }
                        } else {
                            Core.battle.counter.hintId = 8;
                            Core.battle.counter.hintTimer = 4;
                            Core.battle.counter.hintMode = 0;
                            Core.battle.hitMonsters(150, 0, 0);
                        }
                    }
                    // The countdown runs on every tick of both phases, including the tick that set
                    // it.
                    if (this.host.data.timer <= 0) break;
                    --this.host.data.timer;
                    break;
                }
                if (this.host.data.action == 5) {
                    // Sets the move step to 5 for this action; the player's own walk speed is put
                    // back as the step once the action ends.
                    Core.battle.counter.moveStep = 5;
                    // With steering at 1, the hero keeps moving at moveStep 5 on every tick of the
                    // action, the cast phase included, because this call comes before the castFlag
                    // check.
                    if (Core.battle.battleActor.steering == 1) {
                        Core.battle.walkPlayer(Core.battle.counter.moveStep, false);
                    }
                    if (Core.battle.counter.castFlag == 1) {
                        if (frameCol != this.host.data.targetFrame) break;
                        Core.battle.counter.castFlag = 0;
                        Core.battle.counter.locked = 0;
                        this.host.data.animFrame = 0;
                        Core.releaseSprite(Core.battle.castSprite);
                        Core.loadSprite(104, Core.battle.skill5Sprite);
                        // The length is read from row 12 of skill5Sprite, the same row that
                        // render() steps for this action.
                        this.host.data.targetFrame = Core.lastFrameOf(Core.battle.skill5Sprite, 12, 4);
                        break;
                    }
                    // Hits for 65 on the first tick of each odd column from 1 to 7, which is up to
                    // four hits per playthrough.
                    if ((frameCol == 1 || frameCol == 3 || frameCol == 5 || frameCol == 7) && frameRow == 0) {
                        Core.battle.hitMonsters(65, 0, 0);
                    }
                    if (frameCol != this.host.data.targetFrame) break;
                    // The animation is replayed phaseCount more times before its sprite is released.
                    if (this.host.data.phaseCount > 0) {
                        this.host.data.animFrame = 0;
                        --this.host.data.phaseCount;
                        break;
                    }
                    Core.releaseSprite(Core.battle.skill5Sprite);
                    this.host.data.state = 3;
                    this.host.data.animFrame = 0;
                    this.host.data.phaseCount = 0;
                    this.host.data.action = 0;
                    // moveStep and steering are restored only here, after the last replay, so the
                    // replays keep the faster step.
                    Core.battle.counter.moveStep = this.host.data.walkSpeed;
                    Core.battle.battleActor.steering = 0;
                    break;
                }
                if (this.host.data.action != 6) break;
                // Cast phase again: skill6Sprite (resource 108) is loaded when castSprite's
                // animation ends.
                if (Core.battle.counter.castFlag == 1) {
                    if (frameCol != this.host.data.targetFrame) break;
                    Core.battle.counter.castFlag = 0;
                    Core.battle.counter.locked = 0;
                    this.host.data.animFrame = 0;
                    Core.releaseSprite(Core.battle.castSprite);
                    Core.loadSprite(108, Core.battle.skill6Sprite);
                    // The length is read from heroSprite row 16 even though the sequence is
                    // loaded into skill6Sprite.
                    this.host.data.targetFrame = Core.lastFrameOf(Core.battle.heroSprite, 16, 4);
                    break;
                }
                // phaseCount marks the sub-phase. At 0, hero row 16 plays until one column before
                // its length, then phaseCount becomes 1 and skill6Sprite row 1 takes over with its
                // own length.
                if (this.host.data.phaseCount == 0) {
                    if (frameCol != this.host.data.targetFrame - 1) break;
                    this.host.data.animFrame = 0;
                    this.host.data.phaseCount = 1;
                    this.host.data.targetFrame = Core.lastFrameOf(Core.battle.skill6Sprite, 1, 4);
                    break;
                }
                if (this.host.data.phaseCount != 1) break;
                // From column 8 on, hint 12 is set on every tick of column 9, the first tick of
                // each column divisible by 3 deals damage, and battleState.timer counts the
                // duration down.
                if (frameCol >= 8) {
                    if (frameCol == 9) {
                        Core.battle.counter.hintId = 12;
                        Core.battle.counter.hintTimer = 4;
                        Core.battle.counter.hintMode = 0;
                    }
                    if (frameCol % 3 == 0 && frameRow == 0) {
                        // Damage grows by 30 for each point of skill6Bonus; for example, skill6Bonus 2
                        // deals 120 + 60 = 180.
                        Core.battle.hitMonsters(120 + Core.battle.battleState.skill6Bonus * 30, 0, 0);
                    }
                    // The effect ends when battleState.timer reaches 0, not when the animation
                    // does. A timer already at 0 ends it on the first tick at column 8 or later.
                    if (Core.battle.battleState.timer > 0) {
                        Core.battle.battleState.timer--;
                    }
                    if (Core.battle.battleState.timer == 0) {
                        this.host.data.subFrame = 0;
                        this.host.data.phaseCount = 0;
                        this.host.data.state = 3;
                        this.host.data.action = 0;
                        Core.releaseSprite(Core.battle.skill6Sprite);
                    }
                }
                // Instead of ending at the end of the row, animFrame is set back to 8, so only
                // battleState.timer ends the effect.
                if (frameCol != this.host.data.targetFrame) break;
                this.host.data.animFrame = 8;
                break;
            }
            case 15: {
                // Compares the raw animFrame, not its column, with timer. animFrame is advanced by
                // render() stepping levelUpAnim.
                if (this.host.data.animFrame != this.host.data.timer) break;
                this.host.data.state = 3;
                break;
            }
            case 28: {
                // timer is decremented before the test, so a timer of n returns to state 3 after n
                // ticks. For example, 1 returns on the first tick.
                --this.host.data.timer;
                if (this.host.data.timer != 0) break;
                this.host.data.state = 3;
                break;
            }
            default: {
                break;
            }
        }
        // refreshStats() runs once, on the tick powerTimer drops from 1 to 0, and only on screen
        // 25 while no cast is running.
        if (Core.battle.battleState.powerTimer > 0 && Core.battle.counter.castFlag == 0 && this.host.screen == 25) {
            if (Core.battle.battleState.powerTimer == 1) {
                Core.battle.battleState.powerTimer--;
                Core.battle.refreshStats();
            } else {
                Core.battle.battleState.powerTimer--;
            }
        }
        // On screen 25, each of the six buffs counts down once per tick. When one reaches 0, its
        // battleState fields are zeroed and its status icon is removed.
        for (k = 0; k < 6; k = (short)(k + 1)) {
            if (Core.battle.battleState.buffs[k] <= 0 || this.host.screen != 25) continue;
            Core.battle.battleState.buffs[k]--;
            if (Core.battle.battleState.buffs[k] != 0) continue;
            // Buff 0 clears poison and curse, 1 clears slow and haste, 2 clears shield, 3 clears
            // the exp and gold bonuses, 4 clears stun and 5 clears silence.
            if (k == 0) {
                Core.battle.battleState.poisonTimer = 0;
                Core.battle.battleState.poisonValue = 0;
                Core.battle.battleState.curseTimer = 0;
                Core.battle.battleState.curseValue = 0;
            } else if (k == 1) {
                Core.battle.battleState.slowTimer = 0;
                Core.battle.battleState.slowValue = 0;
                Core.battle.battleState.hasteTimer = 0;
                Core.battle.battleState.hasteValue = 0;
            } else if (k == 2) {
                Core.battle.battleState.shieldTimer = 0;
                Core.battle.battleState.shieldValue = 0;
            } else if (k == 3) {
                Core.battle.battleState.expBonus = 0;
                Core.battle.battleState.goldBonus = 0;
            } else if (k == 4) {
                Core.battle.battleState.stunTimer = 0;
                Core.battle.battleState.stunValue = 0;
            } else if (k == 5) {
                Core.battle.battleState.silenced = false;
            }
            // Icons store id k + 1, so buff k owns the icon whose id minus 1 equals k, and only
            // the first such slot is cleared. Buff 5 instead clears all five slots.
            for (short icon = 0; icon < 5; icon = (short)(icon + 1)) {
                if (k == 5) {
                    Core.battle.battleState.statusIds[icon] = 0;
                    Core.battle.battleState.statusValues[icon] = 0;
                    Core.battle.battleState.statusStates[icon] = 0;
                    continue;
                }
                if (Core.battle.battleState.statusIds[icon] - 1 != k) continue;
                Core.battle.battleState.statusIds[icon] = 0;
                Core.battle.battleState.statusValues[icon] = 0;
                Core.battle.battleState.statusStates[icon] = 0;
                break;
            }
        }
        // Each icon with an id goes from state 0 (intro) to state 1 once its column passes 4, with
        // statusValues reset to 0. It then goes to state 2 when its buff has exactly 5 ticks left.
        for (k = 0; k < 5; k = (short)(k + 1)) {
            if (Core.battle.battleState.statusIds[k] <= 0) continue;
            if (Core.battle.battleState.statusStates[k] == 0) {
                if (Core.frameOf(Core.battle.battleState.statusValues[k]) <= 4) continue;
                Core.battle.battleState.statusStates[k] = 1;
                Core.battle.battleState.statusValues[k] = 0;
                continue;
            }
            // statusIds[k] - 1 indexes buffs, so ids run 1 to 6. An icon whose buff is set below 5
            // stays in state 1.
            if (Core.battle.battleState.statusStates[k] != 1 || Core.battle.battleState.buffs[Core.battle.battleState.statusIds[k] - 1] != 5) continue;
            Core.battle.battleState.statusStates[k] = 2;
        }
        // The effect stops when its column reaches effectLength. render() advances effectFrame
        // while effectLength is above 0.
        if (Core.battle.counter.effectLength > 0 && Core.frameOf(Core.battle.counter.effectFrame) == Core.battle.counter.effectLength) {
            Core.battle.counter.effectFrame = 0;
            Core.battle.counter.effectLength = 0;
        }
    }

    final void render() {
        // Screen position is the world position minus the view's top-left corner.
        int playerX = this.host.data.posX - Core.battle.viewLeft;
        int playerY = this.host.data.posY - Core.battle.viewTop;
        int frameCol = Core.frameOf(this.host.data.animFrame);
        int segments = 0;
        // Slot offsets for the five status icons, indexed like statusIds. Slot 0 sits 54 above the
        // hero, slots 1 and 2 sit 30 left and right and 28 up, and slots 3 and 4 sit 26 left and
        // right on the hero's line.
        int[] overlayX = new int[]{0, -30, 30, -26, 26};
        int[] overlayY = new int[]{-54, -28, -28, 0, 0};
        int tint = 0;
        // tint is passed to the tinted draw calls: 11 or 16 depending on auraMode and
        // auraCount, or 0 when there is no aura.
        if (Core.battle.counter.auraCount > 0) {
            if (Core.battle.counter.auraMode == 0) {
                tint = 11;
            } else if (Core.battle.counter.auraMode == 1 || Core.battle.counter.auraCount <= 1) {
                tint = 16;
            } else {
                tint = 11;
            }
        }
        // Only cases that store a stepping call's result change animFrame. States 3, 4, 6, 7 and
        // 28 draw without changing it, and states 19 and 30 pin it to 6.
        switch (this.host.data.state) {
            case 1: {
                // Row 27 is the animation that state 1 waits out in update() before moving to
                // screen 33.
                this.host.data.animFrame = Core.stepSpriteTinted(Core.battle.heroSprite, playerX, playerY, 27, this.host.data.direction, this.host.data.animFrame, tint, Core.align.graphics);
                break;
            }
            case 3: {
                Core.drawLoopTinted(Core.battle.heroSprite, playerX, playerY, 0, this.host.data.direction, true, tint, Core.align.graphics);
                break;
            }
            case 4: 
            case 7: {
                Core.drawLoopTinted(Core.battle.heroSprite, playerX, playerY, 1, this.host.data.direction, true, tint, Core.align.graphics);
                break;
            }
            // Draws one copy per 18 units travelled from the dash anchor along the facing axis.
            // The copies are spaced 14 apart and trail back toward the anchor, with the last copy
            // at the hero. For example, 40 units give 40 / 18 = 2 copies: one 14 behind the hero
            // and one at the hero.
            case 6: {
                if (this.host.data.direction == 0) {
                    segments = (this.host.data.posX - Core.battle.counter.anchorX) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Core.drawLoop(Core.battle.heroSprite, playerX - (segments - 1 - i) * 14, playerY, 1, this.host.data.direction, true, Core.align.graphics);
                    }
                } else if (this.host.data.direction == 4) {
                    segments = (Core.battle.counter.anchorX - this.host.data.posX) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Core.drawLoop(Core.battle.heroSprite, playerX + (segments - 1 - i) * 14, playerY, 1, this.host.data.direction, true, Core.align.graphics);
                    }
                } else if (this.host.data.direction == 2) {
                    segments = (Core.battle.counter.anchorY - this.host.data.posY) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Core.drawLoop(Core.battle.heroSprite, playerX, playerY + (segments - 1 - i) * 14, 1, this.host.data.direction, true, Core.align.graphics);
                    }
                } else if (this.host.data.direction == 6) {
                    segments = (this.host.data.posY - Core.battle.counter.anchorY) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Core.drawLoop(Core.battle.heroSprite, playerX, playerY - (segments - 1 - i) * 14, 1, this.host.data.direction, true, Core.align.graphics);
                    }
                }
                // A count of 0, from under 18 units of travel or from a facing other than 0, 2, 4
                // or 6, draws one plain frame at the hero.
                if (segments == 0) {
                    Core.drawLoop(Core.battle.heroSprite, playerX, playerY, 1, this.host.data.direction, true, Core.align.graphics);
                }
                break;
            }
            case 9: {
                // Combo actions 1 to 4 use hero rows 2 to 5.
                this.host.data.animFrame = Core.stepSpriteTinted(Core.battle.heroSprite, playerX, playerY, this.host.data.action + 1, this.host.data.direction, this.host.data.animFrame, tint, Core.align.graphics);
                break;
            }
            case 15: {
                // The hero is drawn still at frame 0 and the returned frame is discarded.
                // levelUpAnim, drawn 20 above, drives the animFrame that update() compares with
                // timer.
                Core.stepSpriteTinted(Core.battle.heroSprite, playerX, playerY, 0, this.host.data.direction, 0, tint, Core.align.graphics);
                this.host.data.animFrame = Core.stepSprite(Core.battle.levelUpAnim, playerX, playerY - 20, 4, 4, this.host.data.animFrame, Core.align.graphics);
                break;
            }
            case 10: {
                if (this.host.data.action == 1) {
                    // During any cast phase render() draws nothing for the skill.
                    // renderOverlay()'s non-action-2 branch is the one that steps castSprite.
                    if (Core.battle.counter.castFlag == 1) break;
                    this.host.data.animFrame = Core.stepSprite(Core.battle.heroSprite, playerX, playerY, 11, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                    if (this.host.data.phaseCount <= 0) break;
                    // All six rings use the column read from subFrame, and only the last draw
                    // advances subFrame, so every ring shows the same frame.
                    int column = Core.frameOf(this.host.data.subFrame);
                    // The rings sit around the hero: two at 74 left and right, two 34 across and
                    // 70 up, and two 34 across and 50 down. Each is shifted by its offsetX and
                    // offsetY slot.
                    Core.drawFrame(Core.battle.ringSprite, playerX - 74 + this.offsetX[0], playerY - 10 + this.offsetY[0], 0, 4, column, Core.align.graphics);
                    Core.drawFrame(Core.battle.ringSprite, playerX - 34 + this.offsetX[1], playerY - 70 + this.offsetY[1], 0, 4, column, Core.align.graphics);
                    Core.drawFrame(Core.battle.ringSprite, playerX + 34 + this.offsetX[2], playerY - 70 + this.offsetY[2], 0, 4, column, Core.align.graphics);
                    Core.drawFrame(Core.battle.ringSprite, playerX + 74 + this.offsetX[3], playerY - 10 + this.offsetY[3], 0, 4, column, Core.align.graphics);
                    Core.drawFrame(Core.battle.ringSprite, playerX + 34 + this.offsetX[4], playerY + 50 + this.offsetY[4], 0, 4, column, Core.align.graphics);
                    this.host.data.subFrame = Core.stepSprite(Core.battle.ringSprite, playerX - 34 + this.offsetX[5], playerY + 50 + this.offsetY[5], 0, 4, this.host.data.subFrame, Core.align.graphics);
                    break;
                }
                if (this.host.data.action == 2) break;
                if (this.host.data.action == 3) {
                    if (Core.battle.counter.castFlag == 1) break;
                    // From column 23 on, the hero holds frame 2 of row 15 instead of looping the
                    // row.
                    if (frameCol >= 23) {
                        Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 15, this.host.data.direction, 2, Core.align.graphics);
                    } else {
                        Core.drawLoop(Core.battle.heroSprite, playerX, playerY, 15, this.host.data.direction, true, Core.align.graphics);
                    }
                    // skill3Sprite drives animFrame with an offset that depends on the facing.
                    // Only facings 0, 2, 4 and 6 step it.
                    if (this.host.data.direction == 2) {
                        this.host.data.animFrame = Core.stepSprite(Core.battle.skill3Sprite, playerX + 6, playerY - 10, 0, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                        break;
                    }
                    if (this.host.data.direction == 6) {
                        this.host.data.animFrame = Core.stepSprite(Core.battle.skill3Sprite, playerX + 6, playerY - 15, 0, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                        break;
                    }
                    if (this.host.data.direction == 4) {
                        this.host.data.animFrame = Core.stepSprite(Core.battle.skill3Sprite, playerX - 20, playerY - 30, 0, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                        break;
                    }
                    if (this.host.data.direction != 0) break;
                    this.host.data.animFrame = Core.stepSprite(Core.battle.skill3Sprite, playerX + 20, playerY - 30, 0, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                    break;
                }
                if (this.host.data.action == 4) {
                    if (Core.battle.counter.castFlag == 1) break;
                    // skill4Sprite drives animFrame, so the column 7 loop in update() acts on this
                    // sprite, while the hero holds frame 2 of row 14.
                    this.host.data.animFrame = Core.stepSprite(Core.battle.skill4Sprite, playerX, playerY, 0, 4, this.host.data.animFrame, Core.align.graphics);
                    Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 14, this.host.data.direction, 2, Core.align.graphics);
                    break;
                }
                if (this.host.data.action == 5) {
                    if (Core.battle.counter.castFlag == 1) break;
                    // Hero row 12 is drawn at the skill's current column, keeping the pose in step
                    // with skill5Sprite row 12.
                    Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 12, 4, frameCol, Core.align.graphics);
                    this.host.data.animFrame = Core.stepSprite(Core.battle.skill5Sprite, playerX, playerY, 12, 4, this.host.data.animFrame, Core.align.graphics);
                    break;
                }
                if (this.host.data.action != 6 || Core.battle.counter.castFlag == 1) break;
                // At phaseCount 0, hero row 16 drives animFrame. At 1, skill6Sprite row 1 drives
                // it while the hero holds frame 3. Any other value steps subFrame instead.
                if (this.host.data.phaseCount == 0) {
                    this.host.data.animFrame = Core.stepSprite(Core.battle.heroSprite, playerX, playerY, 16, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
                    break;
                }
                if (this.host.data.phaseCount == 1) {
                    Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 16, this.host.data.direction, 3, Core.align.graphics);
                    this.host.data.animFrame = Core.stepSprite(Core.battle.skill6Sprite, playerX, playerY, 1, 4, this.host.data.animFrame, Core.align.graphics);
                    break;
                }
                Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 16, this.host.data.direction, 3, Core.align.graphics);
                this.host.data.subFrame = Core.stepSprite(Core.battle.skill6Sprite, playerX, playerY, 1, 4, this.host.data.subFrame, Core.align.graphics);
                break;
            }
            case 28: {
                // State 28 draws the standing frame with a fixed tint of 16, whatever the aura.
                Core.stepSpriteTinted(Core.battle.heroSprite, playerX, playerY, 0, this.host.data.direction, 0, 16, Core.align.graphics);
                break;
            }
            case 30: {
                // State 30 draws nothing and pins animFrame at 6 on each call.
                this.host.data.animFrame = 6;
                break;
            }
            case 19: {
                // The check reads the column from before animFrame is set to 6 below.
                if (frameCol >= 4) {
                    Core.drawLoopTinted(Core.battle.heroSprite, playerX, playerY, 0, 4, true, 18, Core.align.graphics);
                }
                this.host.data.animFrame = 6;
                break;
            }
        }
        // Status icons are drawn only for states above 1, outside screen 28, and when heroType is
        // 0; sprite rows are 1+id while the intro plays, 10+id while steady and 15+id while
        // closing.
        if (this.host.screen != 28 && this.host.data.heroType == 0 && this.host.data.state > 1) {
            for (int i = 0; i < 5; ++i) {
                if (Core.battle.battleState.statusIds[i] <= 0) continue;
                if (Core.battle.battleState.statusStates[i] == 0) {
                    // The intro's returned frame is kept per slot in statusValues, which update()
                    // watches to move the slot to state 1.
                    Core.battle.battleState.statusValues[i] = Core.stepSprite(Core.battle.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 1 + Core.battle.battleState.statusIds[i], 4, Core.battle.battleState.statusValues[i], Core.align.graphics);
                    continue;
                }
                if (Core.battle.battleState.statusStates[i] == 1) {
                    Core.drawLoop(Core.battle.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 10 + Core.battle.battleState.statusIds[i], 4, true, Core.align.graphics);
                    continue;
                }
                if (Core.battle.battleState.statusStates[i] != 2) continue;
                Core.drawLoop(Core.battle.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 15 + Core.battle.battleState.statusIds[i], 4, false, Core.align.graphics);
            }
        }
        // The effect uses levelUpAnim row 4 at the same spot as state 15, with its own counter in
        // effectFrame.
        if (Core.battle.counter.effectLength > 0) {
            Core.battle.counter.effectFrame = Core.stepSprite(Core.battle.levelUpAnim, playerX, playerY - 20, 4, 4, Core.battle.counter.effectFrame, Core.align.graphics);
        }
    }

    /**
     * Draws either skill 2 or the cast pose, and in both cases the stepped sprite's frame becomes
     * animFrame. For skill 2, the screen is darkened with fadeBlack(10) and hero row 13 and
     * skill2Sprite row 13 are drawn in direction 4.
     */
    final void renderOverlay() {
        int frameCol = Core.frameOf(this.host.data.animFrame);
        int playerX = this.host.data.posX - Core.battle.viewLeft;
        int playerY = this.host.data.posY - Core.battle.viewTop;
        if (this.host.data.action == 2) {
            Core.fadeBlack(10, Core.align.graphics);
            Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 13, 4, this.host.data.animFrame, Core.align.graphics);
            this.host.data.animFrame = Core.stepSprite(Core.battle.skill2Sprite, playerX, playerY, 13, 4, this.host.data.animFrame, Core.align.graphics);
        } else {
            // The cast pose sets counter.locked on every call. update() clears it when the cast
            // animation ends for actions 3 to 6.
            Core.battle.counter.locked = 1;
            // Hero row 8 plays columns 0 to 2 and then holds frame 2 while castSprite continues.
            if (frameCol <= 2) {
                Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 8, this.host.data.direction, this.host.data.animFrame, Core.align.graphics);
            } else {
                Core.drawFrame(Core.battle.heroSprite, playerX, playerY, 8, this.host.data.direction, 2, Core.align.graphics);
            }
            // Only two directions are used for the cast sprite: 0 when facing 0 and 4 for every
            // other facing.
            this.host.data.animFrame = Core.stepSprite(Core.battle.castSprite, playerX, playerY, 11, this.host.data.direction == 0 ? 0 : 4, this.host.data.animFrame, Core.align.graphics);
        }
    }
}
