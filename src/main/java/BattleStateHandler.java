/**
 * Drives the player's battle animation state machine: update() advances timers, triggers attacks
 * and switches state once an animation reaches its target frame; render() and renderOverlay() draw
 * the matching sprites.
 */
public final class BattleStateHandler {
    private MainCanvas host;
    /**
     * One {dx, dy} pair per facing, indexed by direction >> 1, so direction values 0, 2, 4 and 6
     * map to rows 0 to 3; an odd or larger direction would pick the same row as its even neighbour
     * or overflow the array.
     */
    private int[][] directionOffsets = new int[][]{{35, -20}, {0, -45}, {-35, -20}, {0, 15}};
    int[] offsetX;
    int[] offsetY;

    public BattleStateHandler(MainCanvas host) {
        // Six per-sprite offsets added to the six ring positions drawn in render() for state 10
        // phase 1; they start at zero and are never changed here.
        this.offsetX = new int[6];
        this.offsetY = new int[6];
        // built but never stored
        int[][] smallOffsets = new int[][]{{28, -20}, {0, -40}, {-28, -20}, {0, 10}};
        this.host = host;
    }

    /**
     * Runs once per tick before render(); most branches compare the animation column against
     * targetFrame, which render() advances through the draw calls that return a new animFrame.
     */
    final void update() {
        // The column is the current frame of the animation and the row tells whether that frame
        // has just been entered, so the checks on frameRow == 0 fire a hit only once per frame.
        int frameCol = Painter.frameColumn(this.host.playerData.animFrame);
        int frameRow = Painter.frameRow(this.host.playerData.animFrame);
        short k;
        switch (this.host.playerData.state) {
            case 1: {
                // Raises progress by 3 per tick up to 124 while the entry animation plays, holding
                // the counter locked and hidden; from 0 that takes 42 ticks before it reaches 126
                // and stops.
                if (Painter.align.progress < 124) {
                    Painter.logic.counter.locked = 1;
                    Painter.logic.counter.hidden = 1;
                    Painter.align.progress += 3;
                }
                if (frameCol > 0 && frameCol <= 4) {
                    Painter.logic.walkPlayer(-4, false);
                }
                // Once the entry animation finishes, the cursor and frames are cleared and the
                // game moves to screen 33.
                if (frameCol != this.host.playerData.targetFrame) break;
                Painter.logic.render();
                Painter.logic.game.playerData.animFrame = 0;
                Painter.logic.game.playerData.targetFrame = 0;
                Painter.logic.game.menuCursor.index = 0;
                Painter.logic.game.menuCursor.subIndex = 0;
                Painter.logic.game.menuCursor.mode = 0;
                Painter.setSequence(8, Painter.logic.menuFrame);
                Painter.logic.counter.hidden = 0;
                Painter.logic.battleActor.targetFrame = 0;
                Painter.logic.game.screenState = 33;
                break;
            }
            case 9: {
                // false while a type-9 barrier is the current command on screen 28
                boolean canMove = !(this.host.screenState == 28 && Painter.logic.barriers[Painter.logic.commandPointer].type == 9);
                if (this.host.playerData.phase == 1) {
                    // The first part of the condition always holds whenever frameCol == 2, so this
                    // only fires on column 2 of its first row.
                    if ((frameCol != 1 || frameRow != 0 || !canMove) && frameCol == 2 && frameRow == 0) {
                        Painter.logic.monstersAttack(50, this.directionOffsets[this.host.playerData.direction >> 1][0], this.directionOffsets[this.host.playerData.direction >> 1][1]);
                    }
                } else if (this.host.playerData.phase == 2) {
                    if (frameCol == 1 && frameRow == 0 && canMove) {
                        Painter.logic.walkPlayer(2, false);
                        // frameRow is already 0 under the enclosing test, so this check always
                        // passes.
                        if (frameRow == 0) {
                            Painter.logic.monstersAttack(50, this.directionOffsets[this.host.playerData.direction >> 1][0], this.directionOffsets[this.host.playerData.direction >> 1][1]);
                        }
                    }
                } else if (this.host.playerData.phase == 3) {
                    if ((frameCol != 3 || frameRow != 0 || !canMove) && frameCol == 4 && frameRow == 0
                            && Painter.logic.monstersAttack(50, this.directionOffsets[this.host.playerData.direction >> 1][0], this.directionOffsets[this.host.playerData.direction >> 1][1])) {
                        // A hint is shown only when the third-phase hit reports true.
                        Painter.logic.counter.hintTimer = 8;
                    }
                } else if (this.host.playerData.phase == 4 && (frameCol != 2 || frameRow != 0 || !canMove) && frameCol == 3 && frameRow == 0) {
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.monstersAttack(55, this.directionOffsets[this.host.playerData.direction >> 1][0], this.directionOffsets[this.host.playerData.direction >> 1][1]);
                }
                // At the end of each phase the combo moves to the next phase until phaseCount is
                // reached, then returns to state 3 with every counter cleared; on screen 28 each
                // finished phase also adds one to the counter tick.
                if (frameCol == this.host.playerData.targetFrame) {
                    if (this.host.screenState == 28) {
                        Painter.logic.counter.tick++;
                    }
                    if (this.host.playerData.phase < this.host.playerData.phaseCount) {
                        this.host.playerData.animFrame = 0;
                        ++this.host.playerData.phase;
                        // The next phase's length is read from animation row phase + 1, which
                        // matches the row render() draws for state 9.
                        this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.ambientLayer, this.host.playerData.phase + 1, 4);
                        break;
                    }
                    this.host.playerData.state = 3;
                    this.host.playerData.animFrame = 0;
                    this.host.playerData.phaseCount = this.host.playerData.phase = 0;
                }
                break;
            }
            case 4: {
                Painter.logic.walkPlayer(this.host.playerData.action, true);
                // When a battle starts, the rest of update() (status timers and effect reset) is
                // skipped for this tick.
                if (!Painter.logic.tryStartBattle()) break;
                return;
            }
            case 6: {
                // The six moves of 12 all run on the single tick when timer is 1; on the following
                // tick, with timer at 0, the state returns to 3 and the pending state is cleared.
                if (this.host.playerData.timer == 1) {
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.walkPlayer(12, false);
                    Painter.logic.walkPlayer(12, false);
                } else if (this.host.playerData.timer == 0) {
                    this.host.playerData.state = 3;
                    this.host.pendingState = 0;
                }
                // The timer counts down to zero and never goes negative here.
                if (this.host.playerData.timer <= 0) break;
                Player2 player2 = this.host.playerData;
                --player2.timer;
                break;
            }
            case 7: {
                Painter.effects.playEffect(this.host.playerData.action);
                break;
            }
            case 10: {
                if (this.host.playerData.phase == 1) {
                    if (frameCol >= 0 && frameCol <= 2) {
                        Painter.logic.walkPlayer(4, false);
                    }
                    // phaseCount doubles as a flag: it holds the ring animation length while the
                    // ring plays and is 0 otherwise, so the ring starts only once, on column 2.
                    if (frameCol == 2 && this.host.playerData.phaseCount == 0) {
                        this.host.playerData.phaseCount = Painter.frameCount(Painter.logic.bagSlot, 0, 4);
                        this.host.playerData.subFrame = 0;
                        if (frameRow == 0) {
                            Painter.logic.counter.hintId = 6;
                            Painter.logic.counter.hintMode = 0;
                            Painter.logic.counter.hintTimer = 4;
                            Painter.logic.monstersAttack(100, 0, 0);
                        }
                    } else if (frameCol == this.host.playerData.targetFrame) {
                        this.host.playerData.animFrame = 0;
                        Player2 player2 = this.host.playerData;
                        Player2 player3 = this.host.playerData;
                        int n = 0;
                        player3.subFrame = 0;
                        player2.phaseCount = n;
                        this.host.playerData.state = 3;
                        Painter.releaseSlot(Painter.logic.bagSlot);
                        if (this.host.screenState == 28) {
                            Painter.logic.counter.hintId = 0;
                            Painter.logic.counter.hintMode = 0;
                            Painter.logic.counter.hintTimer = 0;
                            Painter.logic.counter.tick = 1;
                        }
                    }
                    // When the ring animation reaches its last column it is marked finished by
                    // clearing phaseCount, so render() stops drawing it.
                    if (this.host.playerData.phaseCount <= 0 || Painter.frameColumn(this.host.playerData.subFrame) != this.host.playerData.phaseCount) break;
                    this.host.playerData.phaseCount = 0;
                    break;
                }
                if (this.host.playerData.phase == 2) {
                    if (frameCol == 2 && frameRow == 0) {
                        Painter.logic.counter.hintId = 8;
                        Painter.logic.counter.hintTimer = 4;
                        Painter.logic.counter.hintMode = 0;
                        Painter.logic.monstersAttack(120, 0, 0);
                        break;
                    }
                    if (frameCol != this.host.playerData.targetFrame) break;
                    Painter.releaseSlot(Painter.logic.baseRangeY);
                    this.host.playerData.state = 3;
                    this.host.playerData.animFrame = 0;
                    Player2 player2 = this.host.playerData;
                    Player2 player4 = this.host.playerData;
                    int n = 0;
                    player4.phaseCount = n;
                    player2.phase = n;
                    Painter.logic.counter.castFlag = 0;
                    Painter.logic.counter.locked = 0;
                    break;
                }
                if (this.host.playerData.phase == 3) {
                    // While castFlag is 1 the casting animation runs first; when it ends, the
                    // buffer slot is freed and the spell's own sequence is loaded along with its
                    // length.
                    if (Painter.logic.counter.castFlag == 1) {
                        if (frameCol != this.host.playerData.targetFrame) break;
                        this.host.playerData.animFrame = 0;
                        Painter.logic.counter.castFlag = 0;
                        Painter.logic.counter.locked = 0;
                        Painter.releaseSlot(Painter.logic.bufferA);
                        Painter.setSequence(107, Painter.logic.menuLayer);
                        this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.menuLayer, 0, 4);
                        break;
                    }
                    // A hit lands on every fourth column starting from 2, each time offset in
                    // front of the facing direction.
                    if (frameCol % 4 == 2 && frameRow == 0) {
                        if (this.host.playerData.direction == 0) {
                            Painter.logic.monstersAttack(100, 50, -10);
                        } else if (this.host.playerData.direction == 2) {
                            Painter.logic.monstersAttack(100, 0, -50);
                        } else if (this.host.playerData.direction == 4) {
                            Painter.logic.monstersAttack(100, -50, -10);
                        } else {
                            Painter.logic.monstersAttack(100, 0, 50);
                        }
                    }
                    if (frameCol != this.host.playerData.targetFrame) break;
                    Painter.releaseSlot(Painter.logic.menuLayer);
                    this.host.playerData.state = 3;
                    this.host.playerData.animFrame = 0;
                    Player2 player2 = this.host.playerData;
                    Player2 player5 = this.host.playerData;
                    int n = 0;
                    player5.phase = n;
                    player2.phaseCount = n;
                    break;
                }
                if (this.host.playerData.phase == 4) {
                    if (Painter.logic.counter.castFlag == 1) {
                        if (frameCol != this.host.playerData.targetFrame) break;
                        this.host.playerData.animFrame = 0;
                        Painter.logic.counter.castFlag = 0;
                        Painter.logic.counter.locked = 0;
                        Painter.releaseSlot(Painter.logic.bufferA);
                        Painter.setSequence(106, Painter.logic.backgroundLayer);
                        this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.backgroundLayer, 0, 4);
                        // The timer is set to the animation length plus 5; columns 7 and onward
                        // loop back to frame 2 while timer is still at least 12.
                        this.host.playerData.timer = this.host.playerData.targetFrame + 5;
                        break;
                    }
                    if (frameCol != 1 || frameRow != 0) {
                        if (frameCol != 2 && frameCol != 4 && frameCol != 6 || frameRow != 0) {
                            // This rewind holds the animation in its middle section until the
                            // timer has counted down enough.
                            if (frameCol == 7 && this.host.playerData.timer >= 12) {
                                this.host.playerData.animFrame = 2;
                            } else if (frameCol == this.host.playerData.targetFrame) {
                                Painter.releaseSlot(Painter.logic.backgroundLayer);
                                this.host.playerData.state = 3;
                                this.host.playerData.animFrame = 0;
                                Player2 player2 = this.host.playerData;
                                Player2 player6 = this.host.playerData;
                                int n = 0;
                                player6.phaseCount = n;
                                player2.phase = n;
                            }
                        } else {
                            Painter.logic.counter.hintId = 8;
                            Painter.logic.counter.hintTimer = 4;
                            Painter.logic.counter.hintMode = 0;
                            Painter.logic.monstersAttack(150, 0, 0);
                        }
                    }
                    if (this.host.playerData.timer <= 0) break;
                    Player2 player2 = this.host.playerData;
                    --player2.timer;
                    break;
                }
                if (this.host.playerData.phase == 5) {
                    // Sets the move step to 5 for this phase; the player's own action value is put
                    // back as the step once the phase ends.
                    Painter.logic.counter.moveStep = 5;
                    if (Painter.logic.battleActor.selected == 1) {
                        Painter.logic.walkPlayer(Painter.logic.counter.moveStep, false);
                    }
                    if (Painter.logic.counter.castFlag == 1) {
                        if (frameCol != this.host.playerData.targetFrame) break;
                        Painter.logic.counter.castFlag = 0;
                        Painter.logic.counter.locked = 0;
                        this.host.playerData.animFrame = 0;
                        Painter.releaseSlot(Painter.logic.bufferA);
                        Painter.setSequence(104, Painter.logic.dropSlot);
                        this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.dropSlot, 12, 4);
                        break;
                    }
                    if ((frameCol == 1 || frameCol == 3 || frameCol == 5 || frameCol == 7) && frameRow == 0) {
                        Painter.logic.monstersAttack(65, 0, 0);
                    }
                    if (frameCol != this.host.playerData.targetFrame) break;
                    // The animation is replayed phaseCount more times before the slot is freed.
                    if (this.host.playerData.phaseCount > 0) {
                        this.host.playerData.animFrame = 0;
                        --this.host.playerData.phaseCount;
                        break;
                    }
                    Painter.releaseSlot(Painter.logic.dropSlot);
                    this.host.playerData.state = 3;
                    this.host.playerData.animFrame = 0;
                    Player2 player2 = this.host.playerData;
                    Player2 player7 = this.host.playerData;
                    int n = 0;
                    player7.phaseCount = n;
                    player2.phase = n;
                    Painter.logic.counter.moveStep = this.host.playerData.action;
                    Painter.logic.battleActor.selected = 0;
                    break;
                }
                if (this.host.playerData.phase != 6) break;
                if (Painter.logic.counter.castFlag == 1) {
                    if (frameCol != this.host.playerData.targetFrame) break;
                    Painter.logic.counter.castFlag = 0;
                    Painter.logic.counter.locked = 0;
                    this.host.playerData.animFrame = 0;
                    Painter.releaseSlot(Painter.logic.bufferA);
                    Painter.setSequence(108, Painter.logic.helpLayer);
                    // The length is read from ambientLayer row 16 even though the sequence is
                    // loaded into helpLayer.
                    this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.ambientLayer, 16, 4);
                    break;
                }
                if (this.host.playerData.phaseCount == 0) {
                    // The intro stops one column short of its target and switches to the loop with
                    // phaseCount 1.
                    if (frameCol != this.host.playerData.targetFrame - 1) break;
                    this.host.playerData.animFrame = 0;
                    this.host.playerData.phaseCount = 1;
                    this.host.playerData.targetFrame = Painter.frameCount(Painter.logic.helpLayer, 1, 4);
                    break;
                }
                if (this.host.playerData.phaseCount != 1) break;
                if (frameCol >= 8) {
                    if (frameCol == 9) {
                        Painter.logic.counter.hintId = 12;
                        Painter.logic.counter.hintTimer = 4;
                        Painter.logic.counter.hintMode = 0;
                    }
                    if (frameCol % 3 == 0 && frameRow == 0) {
                        // Damage grows by 30 for each battle level; for example, level 2 deals 120
                        // + 60 = 180.
                        Painter.logic.monstersAttack(120 + Painter.logic.battleState.level * 30, 0, 0);
                    }
                    if (Painter.logic.battleState.timer > 0) {
                        Painter.logic.battleState.timer--;
                    }
                    // When the battle timer runs out, the looping effect ends and the player
                    // returns to state 3; until then, reaching targetFrame rewinds to frame 8 so
                    // the loop keeps going.
                    if (Painter.logic.battleState.timer == 0) {
                        this.host.playerData.subFrame = 0;
                        Player2 player2 = this.host.playerData;
                        Player2 player8 = this.host.playerData;
                        int n = 0;
                        player8.phaseCount = n;
                        player2.state = 3;
                        this.host.playerData.phase = 0;
                        Painter.releaseSlot(Painter.logic.helpLayer);
                    }
                }
                if (frameCol != this.host.playerData.targetFrame) break;
                this.host.playerData.animFrame = 8;
                break;
            }
            case 15: {
                // Returns to state 3 once the frame value that render() advances reaches the value
                // stored in timer.
                if (this.host.playerData.animFrame != this.host.playerData.timer) break;
                this.host.playerData.state = 3;
                break;
            }
            case 28: {
                Player2 player2 = this.host.playerData;
                // Counts down once per tick; if timer starts at 0 or below it never reaches 0 and
                // this state never ends here.
                --player2.timer;
                if (this.host.playerData.timer != 0) break;
                this.host.playerData.state = 3;
                break;
            }
            default: {
                break;
            }
        }
        // Stats are recomputed once, on the tick frameCount drops from 1 to 0, and only on screen
        // 25 while no cast is running.
        if (Painter.logic.battleState.frameCount > 0 && Painter.logic.counter.castFlag == 0 && this.host.screenState == 25) {
            if (Painter.logic.battleState.frameCount == 1) {
                Painter.logic.battleState.frameCount--;
                Painter.logic.recomputeStats();
            } else {
                Painter.logic.battleState.frameCount--;
            }
        }
        // Each of the six status timers counts down only on screen 25; when one reaches 0 its
        // effect values are cleared along with the matching icon slot.
        for (k = 0; k < 6; k = (short)(k + 1)) {
            if (Painter.logic.battleState.statusTimers[k] <= 0 || this.host.screenState != 25) continue;
            Painter.logic.battleState.statusTimers[k]--;
            if (Painter.logic.battleState.statusTimers[k] != 0) continue;
            if (k == 0) {
                Painter.logic.battleState.poisonTimer = 0;
                Painter.logic.battleState.poisonValue = 0;
                Painter.logic.battleState.curseTimer = 0;
                Painter.logic.battleState.curseValue = 0;
            } else if (k == 1) {
                Painter.logic.battleState.slowTimer = 0;
                Painter.logic.battleState.slowValue = 0;
                Painter.logic.battleState.hasteTimer = 0;
                Painter.logic.battleState.hasteValue = 0;
            } else if (k == 2) {
                Painter.logic.battleState.shieldTimer = 0;
                Painter.logic.battleState.shieldValue = 0;
            } else if (k == 3) {
                Painter.logic.battleState.weakTimer = 0;
                Painter.logic.battleState.weakValue = 0;
            } else if (k == 4) {
                Painter.logic.battleState.stunTimer = 0;
                Painter.logic.battleState.stunValue = 0;
            } else if (k == 5) {
                Painter.logic.battleState.silenced = false;
            }
            // Slot k == 5 clears all five icon slots; any other k clears only the first slot whose
            // id is k + 1.
            for (short k2 = 0; k2 < 5; k2 = (short)(k2 + 1)) {
                if (k == 5) {
                    Painter.logic.battleState.statusIds[k2] = 0;
                    Painter.logic.battleState.statusValues[k2] = 0;
                    Painter.logic.battleState.statusStates[k2] = 0;
                    continue;
                }
                if (Painter.logic.battleState.statusIds[k2] - 1 != k) continue;
                Painter.logic.battleState.statusIds[k2] = 0;
                Painter.logic.battleState.statusValues[k2] = 0;
                Painter.logic.battleState.statusStates[k2] = 0;
                break;
            }
        }
        // Icon states go from 0 (intro) to 1 (steady) once the intro passes column 4, and then to
        // 2 (closing) when the status timer reads exactly 5.
        for (k = 0; k < 5; k = (short)(k + 1)) {
            if (Painter.logic.battleState.statusIds[k] <= 0) continue;
            if (Painter.logic.battleState.statusStates[k] == 0) {
                if (Painter.frameColumn(Painter.logic.battleState.statusValues[k]) <= 4) continue;
                Painter.logic.battleState.statusStates[k] = 1;
                Painter.logic.battleState.statusValues[k] = 0;
                continue;
            }
            if (Painter.logic.battleState.statusStates[k] != 1 || Painter.logic.battleState.statusTimers[Painter.logic.battleState.statusIds[k] - 1] != 5) continue;
            Painter.logic.battleState.statusStates[k] = 2;
        }
        // The shared effect is dropped once its frame reaches effectLength.
        if (Painter.logic.counter.effectLength > 0 && Painter.frameColumn(Painter.logic.counter.effectFrame) == Painter.logic.counter.effectLength) {
            Painter.logic.counter.effectFrame = 0;
            Painter.logic.counter.effectLength = 0;
        }
    }

    final void render() {
        int playerX = this.host.playerData.posX - Painter.logic.cameraX;
        int playerY = this.host.playerData.posY - Painter.logic.cameraY;
        int frameCol = Painter.frameColumn(this.host.playerData.animFrame);
        int segments = 0;
        int[] overlayX = new int[]{0, -30, 30, -26, 26};
        int[] overlayY = new int[]{-54, -28, -28, 0, 0};
        int loopColumn = 0;
        // loopColumn is passed to the draw calls as a loop column: 11 or 16 depending on auraMode
        // and auraCount, or 0 when there is no aura.
        if (Painter.logic.counter.auraCount > 0) {
            if (Painter.logic.counter.auraMode == 0) {
                loopColumn = 11;
            } else if (Painter.logic.counter.auraMode == 1 || Painter.logic.counter.auraCount <= 1) {
                loopColumn = 16;
            } else {
                loopColumn = 11;
            }
        }
        switch (this.host.playerData.state) {
            case 1: {
                this.host.playerData.animFrame = Painter.drawAnimated(Painter.logic.ambientLayer, playerX, playerY, 27, this.host.playerData.direction, this.host.playerData.animFrame, loopColumn, Painter.align.graphics);
                break;
            }
            case 3: {
                Painter.drawSprite(Painter.logic.ambientLayer, playerX, playerY, 0, this.host.playerData.direction, true, loopColumn, Painter.align.graphics);
                break;
            }
            case 4: 
            case 7: {
                Painter.drawSprite(Painter.logic.ambientLayer, playerX, playerY, 1, this.host.playerData.direction, true, loopColumn, Painter.align.graphics);
                break;
            }
            case 6: {
                if (this.host.playerData.direction == 0) {
                    // The number of trail copies is the distance travelled from the anchor divided
                    // by 18, drawn 14 pixels apart behind the player; a distance under 18 gives 0
                    // copies and falls back to a single pose.
                    segments = (this.host.playerData.posX - Painter.logic.counter.anchorX) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Painter.drawSpriteLoop(Painter.logic.ambientLayer, playerX - (segments - 1 - i) * 14, playerY, 1, this.host.playerData.direction, true, Painter.align.graphics);
                    }
                } else if (this.host.playerData.direction == 4) {
                    segments = (Painter.logic.counter.anchorX - this.host.playerData.posX) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Painter.drawSpriteLoop(Painter.logic.ambientLayer, playerX + (segments - 1 - i) * 14, playerY, 1, this.host.playerData.direction, true, Painter.align.graphics);
                    }
                } else if (this.host.playerData.direction == 2) {
                    segments = (Painter.logic.counter.anchorY - this.host.playerData.posY) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Painter.drawSpriteLoop(Painter.logic.ambientLayer, playerX, playerY + (segments - 1 - i) * 14, 1, this.host.playerData.direction, true, Painter.align.graphics);
                    }
                } else if (this.host.playerData.direction == 6) {
                    segments = (this.host.playerData.posY - Painter.logic.counter.anchorY) / 18;
                    for (int i = 0; i < segments; ++i) {
                        Painter.drawSpriteLoop(Painter.logic.ambientLayer, playerX, playerY - (segments - 1 - i) * 14, 1, this.host.playerData.direction, true, Painter.align.graphics);
                    }
                }
                if (segments == 0) {
                    Painter.drawPose(Painter.logic.ambientLayer, playerX, playerY, 1, this.host.playerData.direction, true, Painter.align.graphics);
                }
                break;
            }
            case 9: {
                this.host.playerData.animFrame = Painter.drawAnimated(Painter.logic.ambientLayer, playerX, playerY, this.host.playerData.phase + 1, this.host.playerData.direction, this.host.playerData.animFrame, loopColumn, Painter.align.graphics);
                break;
            }
            case 15: {
                Painter.drawAnimated(Painter.logic.ambientLayer, playerX, playerY, 0, this.host.playerData.direction, 0, loopColumn, Painter.align.graphics);
                this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.effectLayer, playerX, playerY - 20, 4, 4, this.host.playerData.animFrame, Painter.align.graphics);
                break;
            }
            case 10: {
                if (this.host.playerData.phase == 1) {
                    if (Painter.logic.counter.castFlag == 1) break;
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.ambientLayer, playerX, playerY, 11, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                    if (this.host.playerData.phaseCount <= 0) break;
                    int column = Painter.frameColumn(this.host.playerData.subFrame);
                    // Six ring sprites around the player share one column; only the last call
                    // advances subFrame, so the ring steps once per frame.
                    Painter.drawFrame(Painter.logic.bagSlot, playerX - 74 + this.offsetX[0], playerY - 10 + this.offsetY[0], 0, 4, column, Painter.align.graphics);
                    Painter.drawFrame(Painter.logic.bagSlot, playerX - 34 + this.offsetX[1], playerY - 70 + this.offsetY[1], 0, 4, column, Painter.align.graphics);
                    Painter.drawFrame(Painter.logic.bagSlot, playerX + 34 + this.offsetX[2], playerY - 70 + this.offsetY[2], 0, 4, column, Painter.align.graphics);
                    Painter.drawFrame(Painter.logic.bagSlot, playerX + 74 + this.offsetX[3], playerY - 10 + this.offsetY[3], 0, 4, column, Painter.align.graphics);
                    Painter.drawFrame(Painter.logic.bagSlot, playerX + 34 + this.offsetX[4], playerY + 50 + this.offsetY[4], 0, 4, column, Painter.align.graphics);
                    this.host.playerData.subFrame = Painter.drawCursor(Painter.logic.bagSlot, playerX - 34 + this.offsetX[5], playerY + 50 + this.offsetY[5], 0, 4, this.host.playerData.subFrame, Painter.align.graphics);
                    break;
                }
                if (this.host.playerData.phase == 2) break;
                if (this.host.playerData.phase == 3) {
                    if (Painter.logic.counter.castFlag == 1) break;
                    if (frameCol >= 23) {
                        Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 15, this.host.playerData.direction, 2, Painter.align.graphics);
                    } else {
                        Painter.drawPose(Painter.logic.ambientLayer, playerX, playerY, 15, this.host.playerData.direction, true, Painter.align.graphics);
                    }
                    if (this.host.playerData.direction == 2) {
                        this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.menuLayer, playerX + 6, playerY - 10, 0, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                        break;
                    }
                    if (this.host.playerData.direction == 6) {
                        this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.menuLayer, playerX + 6, playerY - 15, 0, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                        break;
                    }
                    if (this.host.playerData.direction == 4) {
                        this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.menuLayer, playerX - 20, playerY - 30, 0, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                        break;
                    }
                    if (this.host.playerData.direction != 0) break;
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.menuLayer, playerX + 20, playerY - 30, 0, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                    break;
                }
                if (this.host.playerData.phase == 4) {
                    if (Painter.logic.counter.castFlag == 1) break;
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.backgroundLayer, playerX, playerY, 0, 4, this.host.playerData.animFrame, Painter.align.graphics);
                    Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 14, this.host.playerData.direction, 2, Painter.align.graphics);
                    break;
                }
                if (this.host.playerData.phase == 5) {
                    if (Painter.logic.counter.castFlag == 1) break;
                    Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 12, 4, frameCol, Painter.align.graphics);
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.dropSlot, playerX, playerY, 12, 4, this.host.playerData.animFrame, Painter.align.graphics);
                    break;
                }
                if (this.host.playerData.phase != 6 || Painter.logic.counter.castFlag == 1) break;
                if (this.host.playerData.phaseCount == 0) {
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.ambientLayer, playerX, playerY, 16, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
                    break;
                }
                if (this.host.playerData.phaseCount == 1) {
                    Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 16, this.host.playerData.direction, 3, Painter.align.graphics);
                    this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.helpLayer, playerX, playerY, 1, 4, this.host.playerData.animFrame, Painter.align.graphics);
                    break;
                }
                Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 16, this.host.playerData.direction, 3, Painter.align.graphics);
                this.host.playerData.subFrame = Painter.drawCursor(Painter.logic.helpLayer, playerX, playerY, 1, 4, this.host.playerData.subFrame, Painter.align.graphics);
                break;
            }
            case 28: {
                Painter.drawAnimated(Painter.logic.ambientLayer, playerX, playerY, 0, this.host.playerData.direction, 0, 16, Painter.align.graphics);
                break;
            }
            case 30: {
                this.host.playerData.animFrame = 6;
                break;
            }
            case 19: {
                if (frameCol >= 4) {
                    Painter.drawSprite(Painter.logic.ambientLayer, playerX, playerY, 0, 4, true, 18, Painter.align.graphics);
                }
                this.host.playerData.animFrame = 6;
                break;
            }
        }
        // Status icons are drawn only for states above 1, outside screen 28, and when selected is
        // 0; sprite rows are 1+id while the intro plays, 10+id while steady and 15+id while
        // closing.
        if (this.host.screenState != 28 && this.host.playerData.selected == 0 && this.host.playerData.state > 1) {
            for (int i = 0; i < 5; ++i) {
                if (Painter.logic.battleState.statusIds[i] <= 0) continue;
                if (Painter.logic.battleState.statusStates[i] == 0) {
                    Painter.logic.battleState.statusValues[i] = Painter.drawCursor(Painter.logic.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 1 + Painter.logic.battleState.statusIds[i], 4, Painter.logic.battleState.statusValues[i], Painter.align.graphics);
                    continue;
                }
                if (Painter.logic.battleState.statusStates[i] == 1) {
                    Painter.drawPose(Painter.logic.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 10 + Painter.logic.battleState.statusIds[i], 4, true, Painter.align.graphics);
                    continue;
                }
                if (Painter.logic.battleState.statusStates[i] != 2) continue;
                Painter.drawPose(Painter.logic.statusLayer, playerX + overlayX[i], playerY + overlayY[i], 15 + Painter.logic.battleState.statusIds[i], 4, false, Painter.align.graphics);
            }
        }
        if (Painter.logic.counter.effectLength > 0) {
            Painter.logic.counter.effectFrame = Painter.drawCursor(Painter.logic.effectLayer, playerX, playerY - 20, 4, 4, Painter.logic.counter.effectFrame, Painter.align.graphics);
        }
    }

    final void renderOverlay() {
        int frameCol = Painter.frameColumn(this.host.playerData.animFrame);
        int playerX = this.host.playerData.posX - Painter.logic.cameraX;
        int playerY = this.host.playerData.posY - Painter.logic.cameraY;
        if (this.host.playerData.phase == 2) {
            Painter.setAlign(10, Painter.align.graphics);
            Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 13, 4, this.host.playerData.animFrame, Painter.align.graphics);
            this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.baseRangeY, playerX, playerY, 13, 4, this.host.playerData.animFrame, Painter.align.graphics);
        } else {
            // In this branch the counter is locked as a side effect of drawing.
            Painter.logic.counter.locked = 1;
            if (frameCol <= 2) {
                Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 8, this.host.playerData.direction, this.host.playerData.animFrame, Painter.align.graphics);
            } else {
                Painter.drawFrame(Painter.logic.ambientLayer, playerX, playerY, 8, this.host.playerData.direction, 2, Painter.align.graphics);
            }
            // Only two directions are used for the effect sprite: 0 when facing 0 and 4 for every
            // other facing.
            this.host.playerData.animFrame = Painter.drawCursor(Painter.logic.bufferA, playerX, playerY, 11, this.host.playerData.direction == 0 ? 0 : 4, this.host.playerData.animFrame, Painter.align.graphics);
        }
    }
}
