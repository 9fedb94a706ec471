/*
 * Models one map unit and its per-tick behaviour for a tile-based play field. Positions are fixed
 * point with 8 fractional bits. spawn (through transform) or initAt fills a slot from the rows of
 * Game.itemData, actionData, ruleTable and objectFlags chosen by category and typeIndex. After
 * that, tick runs once per frame and branches on mode to walk the tile grid, chase the player,
 * fire shots, spawn children, play hit and death sequences and finally despawn. takeDamage feeds
 * that machine from outside: it sets the hurt and dead bits and mode 21, and tick then moves on to
 * modes 13, 19 or a despawn. Units share Game.player, the Game.units slots 1 to 16, and the
 * counters turnCycle, stateFlags and saveData, so a unit's childCount is kept in step by the shots
 * and children it spawns.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Two flag sets are in play: super.flags holds runtime bits such as active 8, hurt 16, chasing 32,
 * alerted 128 and dead 0x20000, while flags and flags2 hold per-type behaviour bits loaded in
 * transform.
 */
final class MapUnit extends Actor {

    /**
     * Row index into Game.itemData (17 bytes per row), ruleTable (5), actionData (5) and
     * objectFlags (2); which tables apply depends on category.
     */
    int typeIndex;
    /**
     * Facing as 0 up, 1 right, 2 down, 3 left, matching directionTo and the dirMask bit 1 <<
     * direction that tick uses to move.
     */
    int direction;
    /**
     * Queue of candidate directions, one per byte with the next to try in the low byte.
     * dirQueueBits holds how many bits are in use, in steps of 8.
     */
    int dirQueue;
    int dirQueueBits;
    /**
     * Player state index captured at death. With flags2 8, updateFrame uses it to pick the death
     * frame block.
     */
    int killerState;
    /**
     * prevTileX/Y and lastTileX/Y hold the last two snapped tiles the chase passed through, so
     * chooseDirection can refuse to step straight back. transform sets all four to -1.
     */
    int prevTileX;
    int prevTileY;
    int lastTileX;
    int lastTileY;
    /**
     * Kind byte taken from byte 0 of the unit's data row. initAt sets it to -1, remove drops data
     * for kinds 4 and up, and kind 10 changes the hit and death handling.
     */
    int kind;
    int sinkSpeed;
    /**
     * remainX/remainY hold the distance still to walk in the current tile step. chooseDirection
     * refills them with one tile and tick's mode 2 subtracts the step until one goes negative.
     */
    int remainX;
    int remainY;
    /**
     * Used as the health cap. transform copies it into health and takeDamage clamps to it. A value of 0
     * or below makes takeDamage ignore hits.
     */
    int maxHealth;
    /**
     * Ticks of stun left. While it is above 0 the walking speed is 0, and units with flags
     * 0x10000000 shake and emit effects.
     */
    int stunTimer;
    /**
     * Attack and spawn timer. updateAttack counts it down to 0, while tick counts it up toward 32
     * times item byte 6, and fireShot and spawnChild reset it to 0.
     */
    int cooldown;
    /**
     * Base index into Game.animStates, with four entries (one per direction) for each animation
     * set; transform sets it to 4 times item byte 1.
     */
    int frameOffset;
    /**
     * Base index into Game.animStates for the mirror value of each direction.
     */
    int mirrorOffset;
    int timer;
    int counter;
    /**
     * Per-type behaviour bits, read from objectFlags byte 0 for category 3 or ruleTable byte 4 for
     * categories 1 and 2.
     */
    int flags;
    int maxTimer;
    /**
     * velX/velY hold knockback speed for applyVelocity and the per-tick slide in mode 12. Shots in
     * mode 14 reuse them as the target point for stepToward.
     */
    int velX;
    int velY;
    int collisionFlags;
    /**
     * Live shots and children started by this unit. spawning is capped by item byte 13, and a shot
     * lowers its owner's count when it ends.
     */
    int childCount;
    /**
     * Draw-order value from computeLayer, or the fixed 1028 that modes 10 and 14 and flags
     * 0x100000 use.
     */
    int layer;
    /**
     * For type 6 units, the actionData row whose start state is shown.
     */
    int ownerIndex;
    /**
     * Shot parameters packed by fireShot: bits 0-7 item byte 7, 8-13 speed, 14-19 range, 20-25
     * owner typeIndex, 26-31 owner slot.
     */
    int packedData;
    /**
     * Second per-type bit set, from objectFlags byte 1 for category 3 or ruleTable byte 3 for
     * categories 1 and 2.
     */
    int flags2;
    int id;
    /**
     * Counts the calls to updateFrame spent in the hurt state for units with flags 8.
     */
    int hurtCount;
    /**
     * General countdown reused by several modes: idle ticks in mode 1, the turn pause in mode 15
     * and the focus time in mode 9.
     */
    int stepTicks;
    /**
     * deltaX/deltaY hold the per-tick step while walking. Mode 10 reuses deltaX as a growing speed
     * and mode 20 reuses both as the quarter-offset slide back onto the grid.
     */
    int deltaX;
    int deltaY;
    int health;
    /**
     * Index into Game.targetFlags, tileX and tileY for this unit. Children and the unit that frees
     * a child slot match on it.
     */
    int targetIndex;
    /**
     * Category 1 and 2 units read item and rule rows and category 3 reads action rows; tick runs
     * its AI block only for category 1.
     */
    int category;

    MapUnit(int slot) {
        // slotIndex holds the slot. fireShot packs it into 6 bits and mode 14 finds the owner by
        // comparing it, so only slots below 64 match.
        slotIndex = slot;
    }

    // Moves toward the target, walking a Bresenham line when both axes are far off.
    private boolean stepToward(int targetX, int targetY, int speed) {
        // cx/cy follow the point before the last Bresenham step, while nx/ny is where the unit
        // ends up. The reached and bounds tests use cx/cy, and posX/posY take nx/ny.
        int cx = posX;
        int cy = posY;
        int dx = targetX - cx;
        int dy = targetY - cy;
        int nx = posX;
        int ny = posY;
        boolean reached = false;
        int sx = dx < 0 ? -1 : 1;
        int sy = dy < 0 ? -1 : 1;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Within one pixel (256) on both axes the unit snaps onto the target and returns true,
        // leaving direction and layer unchanged.
        if (ax <= 256 && ay <= 256) {
            posX = targetX;
            posY = targetY;
            reached = true;
        } else {
            // When one axis is already within a pixel, only the other moves, by half the speed and
            // at most the remaining gap. For example, ax 100, ay 5000 and speed 2048 give a =
            // min(5000, 1024), so the unit moves 1024 toward the target on Y.
            if (ax < 256) {
                int a = Math.min(ay, speed >> 1);
                if (ay != 0) {
                    cy = cy + a * sy;
                }
                ny = cy;
            } else if (ay < 256) {
                int a = Math.min(ax, speed >> 1);
                if (ax != 0) {
                    cx = cx + a * sx;
                }
                nx = cx;
            } else {
                // Both axes are far off, so the path walks whole pixels of 256. budget = speed >>
                // 8 counts pixel steps, and a diagonal step costs 2. For example, speed 3584 gives
                // 14 pixel steps, or 7 diagonal ones.
                int stepX = cx > targetX ? -256 : 256;
                int stepY = cy > targetY ? -256 : 256;
                int budget = speed >> 8;
                if (ax >= ay) {
                    int d0 = ay << 1;
                    int d1 = d0 - (ax << 1);
                    int dd = d0 - ax;
                    for (; ax >= 0 && budget > 0; --ax) {
                        cx = nx;
                        cy = ny;
                        nx = nx + stepX;
                        --budget;
                        if (dd > 0) {
                            ny = ny + stepY;
                            --budget;
                            dd += d1;
                        } else {
                            dd += d0;
                        }
                    }
                    // Reaching the target is judged on the major axis only. Once the last point
                    // before the step has passed targetX, the minor coordinate is set to the
                    // target for the bounds test below.
                    if (stepX > 0) {
                        if (cx >= targetX) {
                            reached = true;
                            cy = targetY;
                        }
                    } else if (cx <= targetX) {
                        reached = true;
                        cy = targetY;
                    }
                } else {
                    int d0 = ax << 1;
                    int d1 = d0 - (ay << 1);
                    int dd = d0 - ay;
                    for (; ay >= 0 && budget > 0; --ay) {
                        cx = nx;
                        cy = ny;
                        ny = ny + stepY;
                        --budget;
                        if (dd > 0) {
                            nx = nx + stepX;
                            --budget;
                            dd += d1;
                        } else {
                            dd += d0;
                        }
                    }
                    if (stepY > 0) {
                        if (cy >= targetY) {
                            reached = true;
                            cx = targetX;
                        }
                    } else if (cy <= targetY) {
                        reached = true;
                        cx = targetX;
                    }
                }
            }
            // Leaving the world also counts as reached, so the caller stops the unit. The sizes in
            // layerState[4]/[5] are in whole units.
            if (cx <= 0 || cx >= UiEngine.layerState[4] << 8) {
                reached = true;
            }
            if (cy <= 0 || cy >= UiEngine.layerState[5] << 8) {
                reached = true;
            }
            // Facing comes from the remaining offset on the dominant axis: right or left for X,
            // down or up for Y.
            if (ax >= ay) {
                direction = targetX - cx < 0 ? 3 : 1;
            } else {
                direction = targetY - cy < 0 ? 0 : 2;
            }
            posX = nx;
            posY = ny;
            computeLayer();
        }
        return reached;
    }

    private void fireShot(int x, int y) {
        // Item byte 7 of -1 means this type never fires, and byte 13 caps how many shots may be
        // live at once.
        if (Game.itemData[typeIndex * 17 + 7] != -1 && childCount < (Game.itemData[typeIndex * 17 + 13] & 0xff)) {
            // Packs item byte 7, speed, range, owner type and owner slot into one value.
            int shotData =
                    (Game.itemData[typeIndex * 17 + 7] & 0xff)
                            | ((Game.itemData[typeIndex * 17 + 9] & 0x3f) << 8)
                            | ((Game.itemData[typeIndex * 17 + 10] & 0x3f) << 14)
                            | ((typeIndex & 0x3f) << 20)
                            | ((slotIndex & 0x3f) << 26);
            // The shot is spawned with type 11. Its mode 14 later finds this owner through the
            // slot bits in shotData and lowers childCount.
            Game.spawnUnit(x, y, 11, shotData, 1028, 1028, 0);
            childCount++;
        }
        // cooldown is reset even when no shot was spawned, so tick's count-up restarts after every
        // attempt.
        cooldown = 0;
    }

    private boolean updateAttack(int rand) {
        // The attack runs only when the cooldown has run out and the player is not in mode 3, and
        // either player flag 1024 is clear or flag 512 is set.
        --cooldown;
        if (cooldown <= 0
                && Game.player.mode != 3
                && ((Game.player.flags & 1024) == 0 || (Game.player.flags & 512) != 0)) {
            // The next cooldown is set to 32 times item byte 6 before any choice is made, so it is
            // reloaded on each attempt.
            cooldown = (Game.itemData[typeIndex * 17 + 6] & 0xff) * 32;
            if ((super.flags & 256) != 0) {
                // Each allowed action is packed into one byte of encoded in order: 2 to spawn a
                // child, 3 for flags 320, and 1 to attack. For example, options 2 and 1 give
                // encoded 0x102 and nChoices 2; rand 7 gives idx 8, which reads byte 1, so action
                // 1 sets mode 4.
                int nChoices = 0;
                int encoded = 0;
                int shift = 0;
                boolean slotFree = Game.canSpawn();
                // Children need flags 16, room for one more unit under the game-wide limit of 6,
                // and a free spawn slot.
                if ((flags & 16) != 0 && Game.countChildren() + 1 <= 6 && slotFree) {
                    encoded |= (2 << shift);
                    shift += 8;
                    ++nChoices;
                }
                if ((flags & 320) != 0
                        && Game.getLevelFlag(10) == 0
                        && Game.getLevelFlag(11) == 0
                        && slotFree) {
                    encoded |= (3 << shift);
                    shift += 8;
                    ++nChoices;
                }
                if ((flags & 512) != 0) {
                    encoded |= (1 << shift);
                    ++nChoices;
                }
                // Action 3, or a missing animation frame for the chosen mode, leaves mode
                // unchanged but still returns true.
                if (nChoices > 0) {
                    int idx = (rand % nChoices) << 3;
                    switch ((encoded >> idx) & 0xff) {
                        case 1:
                            if (Game.animStates[frameOffset + 12 + direction] != -1) {
                                mode = 4;
                            }
                            break;
                        case 2:
                            if (Game.animStates[frameOffset + 16 + direction] != -1) {
                                mode = 6;
                            }
                            break;
                    }
                    updateFrame();
                    return true;
                }
                // With no allowed action, the shorter cooldown of item byte 6 alone (not times 32)
                // replaces the one set above.
                cooldown = Game.itemData[typeIndex * 17 + 6] & 0xff;
            }
        }
        return false;
    }

    // Picks the next walking direction: chases the player tile by tile when alerted, else follows headingTable.
    private void chooseDirection(int dir) {
        // headingTable holds four direction preferences per current direction, so the row starts
        // at dir * 4.
        int rowBase = dir * 4;
        // Bit 1 << d set in blocked means direction d is blocked. flags2 4096 skips collision
        // and keeps the current heading.
        int blocked = (flags2 & 4096) == 0
                ? UiEngine.checkCollision(0, posX, posY, (super.flags & 32) != 0 && (flags2 & 1) == 0)
                : 0;
        // Bit 64 marks a unit that found no open direction; it is cleared here and set again below
        // only if every direction is blocked.
        super.flags &= ~64;
        int nextDir;
        if ((flags2 & 4096) != 0) {
            nextDir = direction;
        } else if ((super.flags & 32) != 0 && (flags2 & 4194304) == 0) {
            // tx/ty and mx/my are tile coordinates: the pixel position divided by the tile size in
            // layerState[6] and [7].
            int tx = (Game.player.posX >> 8) / UiEngine.layerState[6];
            int ty = (Game.player.posY >> 8) / UiEngine.layerState[7];
            int snapX = UiEngine.snapToTileX(0, posX);
            int snapY = UiEngine.snapToTileY(0, posY);
            // The tile history moves only when the unit enters a new snapped tile, so prevTile
            // stays the tile it came from.
            if (snapX != lastTileX || snapY != lastTileY) {
                prevTileX = lastTileX;
                prevTileY = lastTileY;
                lastTileX = snapX;
                lastTileY = snapY;
            }
            int mx = (posX >> 8) / UiEngine.layerState[6];
            int my = (posY >> 8) / UiEngine.layerState[7];
            int dx = Renderer.abs(mx - tx);
            int dy = Renderer.abs(my - ty);
            // When the unit shares the player's tile, it simply turns to face the player.
            if (dx == 0 && dy == 0) {
                nextDir = directionTo(Game.player.posX, Game.player.posY);
            } else {
                // A single queued direction is dropped once its axis lines up with the player: a
                // horizontal one when dx is 0, a vertical one when dy is 0.
                if (dirQueueBits == 8) {
                    int d0 = dirQueue & 0xff;
                    if ((d0 != 2 && d0 != 0) ? dx == 0 : dy == 0) {
                        dirQueue >>= 8;
                        dirQueueBits -= 8;
                    }
                }
                if (dirQueueBits <= 8) {
                    // The axis with the larger tile gap wins, and a tie goes to the vertical axis.
                    // For example, dx 3 and dy 3 queue up or down toward the player.
                    if (dx != 0 && (dy == 0 || dy < dx)) {
                        dirQueue = mx < tx ? 1 : 3;
                    } else {
                        dirQueue = my < ty ? 2 : 0;
                    }
                    dirQueueBits = 8;
                }
                boolean exit = false;
                do {
                    nextDir = dirQueue & 0xff;
                    int tx2 = lastTileX;
                    int ty2 = lastTileY;
                    switch (nextDir) {
                        case 0 -> ty2 -= 9216;
                        case 1 -> tx2 += 9216;
                        case 2 -> ty2 += 9216;
                        case 3 -> tx2 -= 9216;
                    }
                    // A direction is taken only if it is open and does not lead back to prevTile.
                    // If an older direction is queued behind it and is also open, that one is
                    // taken instead and the newer one is dropped.
                    if ((blocked & (1 << nextDir)) == 0
                            && (tx2 != prevTileX || ty2 != prevTileY)) {
                        if (dirQueueBits > 8) {
                            int d0 = (dirQueue >> 8) & 0xff;
                            if ((blocked & (1 << d0)) == 0
                                    && (tx2 != prevTileX || ty2 != prevTileY)) {
                                nextDir = d0;
                                dirQueue >>= 8;
                                dirQueueBits -= 8;
                            }
                        }
                        exit = true;
                    } else {
                        // On rejection the queue is shifted up by the bits in use and an
                        // alternative goes into the low byte, so the next pass tries it first.
                        // Alternatives by depth: 8 turns toward the player on the other axis, 16
                        // reverses, 24 turns away from the player, and 32 stops.
                        dirQueue <<= dirQueueBits;
                        switch (dirQueueBits) {
                            case 32:
                                // After the fourth rejection the tile memory is cleared and the
                                // bit count ends at 0 after the += 8 below, so the next call
                                // builds a fresh queue.
                                prevTileX = lastTileX;
                                prevTileY = lastTileY;
                                exit = true;
                                dirQueueBits = -8;
                                break;
                            case 24:
                                if (nextDir != 0 && nextDir != 2) {
                                    nextDir = (ty - my < 0) ? 2 : 0;
                                } else {
                                    nextDir = (tx - mx < 0) ? 1 : 3;
                                }
                                break;
                            case 16:
                                nextDir = switch (nextDir) {
                                    case 0 -> 2;
                                    case 1 -> 3;
                                    case 2 -> 0;
                                    case 3 -> 1;
                                    default -> nextDir;
                                };
                                break;
                            case 8:
                                if (nextDir != 0 && nextDir != 2) {
                                    nextDir = (ty - my < 0) ? 0 : 2;
                                } else {
                                    nextDir = (tx - mx < 0) ? 3 : 1;
                                }
                                break;
                            default:
                                break;
                        }
                        dirQueueBits += 8;
                        dirQueue |= nextDir;
                    }
                } while (!exit);
            }
        } else {
            // When not chasing, headingTable lists four directions per entry in order of preference.
            // The first unblocked one wins, and -1 means all four are blocked.
            nextDir = Game.headingTable[rowBase + 0];
            int d1 = Game.headingTable[rowBase + 1];
            int d2 = Game.headingTable[rowBase + 2];
            int d3 = Game.headingTable[rowBase + 3];
            if ((blocked & (1 << nextDir)) != 0) {
                if ((blocked & (1 << d1)) == 0) {
                    nextDir = d1;
                } else if ((blocked & (1 << d2)) == 0) {
                    nextDir = d2;
                } else if ((blocked & (1 << d3)) == 0) {
                    nextDir = d3;
                } else {
                    nextDir = -1;
                }
            }
        }
        // Each new heading gets one full tile of travel before tick asks for another direction.
        remainX = UiEngine.layerState[6] << 8;
        remainY = UiEngine.layerState[7] << 8;
        // With every direction blocked, the unit stands in mode 1 for a random rest and walk-delay
        // drawn from randomInRange.
        if (nextDir == -1) {
            super.flags |= 64;
            remainX = remainY = 0;
            dirIndex = direction;
            mode = 1;
            stepTicks = UiEngine.randomInRange(0, 16);
            timer = UiEngine.randomInRange(2, 12);
        } else {
            // A change of heading first pauses in mode 15 for item byte 16 ticks. The first call
            // only sets 0x200000 and returns. When tick's countdown ends it calls back here, this
            // time the new direction is applied, and tick then sets the frame and clears the bit.
            if (nextDir != direction
                    && (super.flags & 0x100080) == 0
                    && (flags2 & 4096) == 0
                    && stepTicks <= 0) {
                mode = 15;
                stepTicks = Game.itemData[typeIndex * 17 + 16] & 0xff;
                if ((super.flags & 0x200000) == 0) {
                    super.flags |= 0x200000;
                    return;
                }
            }
            // dirMask gets the single bit for the new direction: 1 up, 2 right, 4 down, 8 left.
            dirMask = (byte) (1 << (direction = nextDir));
        }
    }

    private void checkHit(int flag) {
        // Sweeps the hit box in vertices 8-11, placed at the unit's position, against the player
        // and passes the flag through (7 for flags 65536, 5 for flags 16777216).
        Game.player.sweepCollide(
                posX + vertices[8],
                posY + vertices[9],
                posX + vertices[10],
                posY + vertices[11],
                this,
                flag);
    }

    private void resetState() {
        // Units marked dead by takeDamage (bit 0x20000) are left as they are.
        if ((super.flags & 0x20000) == 0) {
            stepTicks = 0;
            mode = 0;
            if (category == 3) {
                // Category 3 starts in the objectStates entry selected by actionData byte 1,
                // unless that entry is -1.
                short startState = Game.objectStates[Game.actionData[typeIndex * 5 + 1]];
                if (startState != -1) {
                    super.flags &= ~4;
                    setOrientation(
                            (byte) (1 << dirIndex), (byte) Game.animStates[mirrorOffset + dirIndex]);
                    setState(startState);
                }
            } else if (category == 1 || category == 2) {
                if ((flags & 4) != 0) {
                    // A mobile unit (flags 4) that is off the tile grid slides back in mode 20 by
                    // a quarter of its offset for 4 ticks. For example, an offset of 300 gives
                    // deltaX 75, and four subtractions bring it to 0 before the final snap.
                    if ((posX != UiEngine.snapToTileX(0, posX) || posY != UiEngine.snapToTileY(0, posY))
                            && (flags2 & 65536) == 0) {
                        mode = 20;
                        deltaX = (posX - UiEngine.snapToTileX(0, posX)) >> 2;
                        deltaY = (posY - UiEngine.snapToTileY(0, posY)) >> 2;
                        timer = 4;
                    } else if ((super.flags & 16384) == 0) {
                        mode = 1;
                        // Mobile units on the grid idle in mode 1 for 16 ticks before tick
                        // switches them to walking. Units that already have bit 16384 walk at
                        // once.
                        timer = stepTicks = 16;
                    } else {
                        mode = 2;
                    }
                } else {
                    mode = 1;
                }
                updateFrame();
                if ((flags2 & 131072) != 0) {
                    // 832 puts the shared turn counter inside tick's 801 to 928 window.
                    Game.turnCycle = 832;
                }
            }
            if ((statusBits & 16) != 0) {
                // Marks the footprint of vertices 0-3 as occupied. despawn clears only the snapped
                // tile.
                UiEngine.fillTiles(0,
                        posX + vertices[0], posY + vertices[1],
                        posX + vertices[2], posY + vertices[3],
                        (byte) 1);
            }
            // Screen coordinates follow the possibly changed position.
            screenX = UiEngine.toScreenX(0, posX);
            screenY = UiEngine.toScreenY(0, posY);
        }
    }

    private void updateFrame() {
        // animSet picks a block of four frames, one per direction, inside this unit's animStates
        // range that starts at frameOffset.
        int animSet = switch (mode) {
            case 2, 20 -> 4;
            case 4 -> 12;
            case 5, 6 -> 16;
            // With flags2 8, frameOffset cancels out and the index is (114 + killerState) * 4 + dir. For
            // example, killerState 2 facing 1 reads entry 465.
            case 13, 19, 21 -> ((flags2 & 8) != 0 ? (114 + killerState) * 4 - frameOffset : 8);
            case 14 -> 0;
            case 23 -> 20;
            case 24 -> 16;
            default -> 0;
        };
        // Hurt units with flags 8 stay hurt for eight calls while hurtCount counts to 8. On the
        // ninth they stop and return to mode 1, or mode 2 with flags2 1048576. Other units play
        // set 8 until the animation ends.
        if ((super.flags & 0x10) != 0 && (super.flags & 0x20000) == 0) {
            if ((flags & 8) != 0) {
                if (hurtCount >= 8) {
                    super.flags &= ~0x10;
                    mode = 1;
                    if ((flags2 & 1048576) != 0) {
                        mode = 2;
                    }
                    stepTicks = 4;
                    velX = velY = 0;
                    hurtCount = 0;
                } else {
                    hurtCount++;
                }
            } else if (mode != 23 && mode != 24) {
                animSet = 8;
                if (Actor.isFinished(this)) {
                    super.flags &= ~0x10;
                }
            }
        }
        // Type 3 leaves the hurt state as soon as it is not stunned.
        if (typeIndex == 3 && stunTimer <= 0) {
            super.flags &= ~0x10;
        }
        int dir;
        // The whole condition is true exactly when flags bit 0x20000000 is clear. With that bit
        // set, the frame for direction 1 is always used.
        if ((super.flags & 32) != 0 && (flags & 64) == 0 && (flags & 0x20000000) == 0
                || (flags & 0x20000000) == 0) {
            dir = direction;
        } else {
            dir = 1;
        }
        short frame = Game.animStates[frameOffset + animSet + dir];
        // An animation set with no frame for this direction falls back to set 0 for the same
        // direction.
        if (frame == -1) {
            frame = Game.animStates[frameOffset + 0 + dir];
        }
        // Frame data is re-applied only when the frame or mirror differs, so calling this
        // every tick does not re-set an unchanged frame.
        if (Actor.currentStateIndex(this) != frame || mirror != Game.animStates[mirrorOffset + dir]) {
            setOrientation(dirMask, (byte) Game.animStates[mirrorOffset + dir]);
            setState(frame);
        }
    }

    private boolean applyVelocity() {
        deltaY = deltaX = 0;
        // Speed is clamped to 20 pixels (5120) per call on each axis.
        if (velX >= 20 << 8) {
            velX = 20 << 8;
        } else if (velX <= -(20 << 8)) {
            velX = -(20 << 8);
        }
        if (velY >= 20 << 8) {
            velY = 20 << 8;
        } else if (velY <= -(20 << 8)) {
            velY = -(20 << 8);
        }
        // Friction of 768 per call is applied to X, or to Y only when X is already slow. A speed
        // that drops below one pixel is raised to 256, and speeds of 256 or less are not reduced.
        if (Math.abs(velX) > 256) {
            velX -= velX > 0 ? 768 : -768;
            if (Math.abs(velX) < 256) {
                velX = velX > 0 ? 256 : -256;
            }
        } else if (Math.abs(velY) > 256) {
            velY -= velY > 0 ? 768 : -768;
            if (Math.abs(velY) < 256) {
                velY = velY > 0 ? 256 : -256;
            }
        }
        int nextX = posX + velX;
        int nextY = posY + velY;
        if (velX != 0) {
            // Java ties && tighter than ||, so the 0x100000 test exempts only tile value 3, while
            // values 1 and 2 always block. With flags 0x10000000, X is also held within half a
            // view width of the player, shifted by camOffsetX.
            if (UiEngine.getTileValue(0, nextX, nextY) == 1
                    || UiEngine.getTileValue(0, nextX, nextY) == 2
                    || UiEngine.getTileValue(0, nextX, nextY) == 3
                            && (super.flags & 0x100000) == 0
                    || nextX <= Game.player.posX - ((UiEngine.viewWidth << 8 >> 1) - Game.player.camOffsetX)
                            && (flags & 0x10000000) != 0
                    || nextX >= Game.player.posX + ((UiEngine.viewWidth << 8 >> 1) + Game.player.camOffsetX)
                            && (flags & 0x10000000) != 0) {
                nextX = posX;
            }
        }
        if (velY != 0) {
            // Y is tested at the X already kept or rejected above. With flags 0x10000000 it must
            // stay between 0 and the view height.
            if (UiEngine.getTileValue(0, nextX, nextY) == 1
                    || UiEngine.getTileValue(0, nextX, nextY) == 2
                    || UiEngine.getTileValue(0, nextX, nextY) == 3
                            && (super.flags & 0x100000) == 0
                    || (nextY >= UiEngine.viewHeight << 8) && (flags & 0x10000000) != 0
                    || (nextY <= 0) && (flags & 0x10000000) != 0) {
                nextY = posY;
            }
        }
        // Positions are clamped into the world, with the top edge at size - 1 whole units.
        if (nextX < 0) {
            nextX = 0;
        } else if (nextX >= UiEngine.layerState[4] << 8) {
            nextX = (UiEngine.layerState[4] - 1) << 8;
        }
        if (nextY < 0) {
            nextY = 0;
        } else if (nextY >= UiEngine.layerState[5] << 8) {
            nextY = (UiEngine.layerState[5] - 1) << 8;
        }
        int result =
                (flags2 & 4096) == 0
                        ? UiEngine.checkCollision(
                                0,
                                nextX,
                                nextY,
                                (super.flags & 0x100000) != 0 && (flags2 & 1) == 0)
                        : 0;
        // Collision bit 16 cancels the move on both axes at once.
        if ((result & 0x10) == 0) {
            posX = nextX;
            posY = nextY;
        }
        return false;
    }

    private int computeLayer() {
        // Shots (mode 14) take their layer from the screen-space centre of their hit box, while
        // other units use their pixel row.
        if (mode == 14) {
            layer = UiEngine.getSpriteY(0,
                    UiEngine.centerY
                            + (((vertices[9] + vertices[11]) >> 1) + screenY >> 8));
        } else if ((flags & 0x100000) != 0) {
            layer = 1028;
        } else {
            layer = UiEngine.getSpriteY(0, posY >> 8);
        }
        return layer;
    }

    public final int directionTo(int x, int y) {
        // Ties and diagonals count as horizontal. For example, from (1000, 1000) toward (1000,
        // 200), dx is 0 and dy is 800, so the result is 0 (up).
        int dx = posX - x;
        int dy = posY - y;
        if (Math.abs(dx) < Math.abs(dy)) {
            return dy > 0 ? 0 : 2;
        }
        return dx > 0 ? 3 : 1;
    }

    @Override
    public final void onReset() {
        dispose();
    }

    public final void spawn(int x, int y, int order, int type) {
        // stunTimer is cleared here because transform does not touch it.
        stunTimer = 0;
        // transform reads its arguments from the shared Game.argBuffer, so these writes must come right
        // before it.
        Game.argBuffer[0] = x;
        Game.argBuffer[1] = y;
        Game.argBuffer[2] = order;
        Game.argBuffer[3] = type;
        transform(Game.argBuffer);
        // This is the same byte 0 that transform stores into kind, read from the table that
        // matches the category.
        int kindId = ((category == 1 || category == 2)
                        ? Game.itemData[17 * type + 0]
                        : Game.actionData[5 * type + 0])
                & 0xff;
        // The layer is computed before the state is applied, from the position transform just set.
        layer = computeLayer();
        // State and resetState are applied only when the kind byte is found in Game.kindCache.
        // Otherwise the unit keeps what transform set.
        for (int i = 0; i < Game.kindCache.length; i++) {
            if (Game.kindCache[i] == kindId) {
                Game.setUnitData(category, slotIndex, Game.frameTable[kindId]);
                resetState();
                break;
            }
        }
    }

    public final void initAt(int unitType, int x, int y, int layerOverride, int unitData) {
        stunTimer = 0;
        posX = x;
        posY = y;
        short startState = 0;
        kind = -1;
        int mirrorBits = 0;
        // Bit 8 is what tick and paint test to treat the unit as active, and stop clears it.
        super.flags = 9;
        flags = 0;
        flags2 = 0;
        int bank;
        int statusValue;
        switch (unitType) {
            case 6:
                // Type 6 shows the owner row's start state while mode 9 holds the camera focus
                // here for 288 ticks.
                ownerIndex = unitData;
                bank = 1;
                mode = 9;
                stepTicks = 288;
                maxTimer = 96;
                startState = Game.objectStates[Game.actionData[ownerIndex * 5 + 1]];
                statusValue = 4;
                mirrorBits = 0;
                break;
            case 7:
                // Type 7 is the effect that despawn(true) turns a unit into: fixed state 230,
                // mirrored when the player faces left, and stopped by mode 8 once its animation
                // ends.
                mode = 8;
                bank = 2;
                startState = 230;
                statusValue = 0;
                mirrorBits = Game.player.dirIndex == 3 ? 2 : 0;
                break;
            case 10:
            case 11:
                // Shots take their frame bank and animation base from the owner's item row, found
                // through bits 20-25 of unitData.
                bank = Game.itemData[(unitData >> 20 & 0x3f) * 17 + 0] & 0x3f;
                mode = 14;
                packedData = unitData;
                frameOffset = 4 * (Game.itemData[(unitData >> 20 & 0x3f) * 17 + 8] & 0xff);
                mirrorOffset = 0;
                super.flags |= 2048;
                if (unitType == 11) {
                    // Type 11 aims at the player's position at spawn time. Type 10 aims at a point
                    // offset from its start by range * 288 pixels, the same amount on both axes.
                    velX = Game.player.posX;
                    velY = Game.player.posY;
                } else {
                    velX = posX + ((unitData >> 14 & 0x3f) * 288 << 8);
                    velY = posY + ((unitData >> 14 & 0x3f) * 288 << 8);
                }
                statusValue = 2;
                // With speed 0 the shot keeps statusValue 2 and never moves. Mode 14 then ends it
                // with its animation.
                if ((packedData >> 8 & 0x3f) > 0) {
                    statusValue = 34;
                }
                direction = 1;
                break;
            default:
                bank = 2;
                mode = 17;
                startState = 0;
                statusValue = 0;
                mirrorBits = 0;
                break;
        }
        // The bank picks the frame data entry from Game.frameTable for this slot.
        Game.setUnitData(unitType, slotIndex, Game.frameTable[bank]);
        screenX = UiEngine.toScreenX(0, posX);
        screenY = UiEngine.toScreenY(0, posY);
        Actor.setStatusBits(this, 63, statusValue);
        reset(-65536);
        // Shots (bit 2048) choose their frame through updateFrame by direction. Other types show
        // startState, with orientation 8 only when mirrorBits is 2.
        if ((super.flags & 2048) != 0) {
            updateFrame();
        } else {
            setOrientation(mirrorBits == 0 ? (byte) 0 : (byte) 8,
                    (byte) mirrorBits);
            super.flags &= ~4;
            setState(startState);
        }
        // -1 asks computeLayer for the layer, and any other value is used as given.
        layer = layerOverride == -1
                ? computeLayer()
                : layerOverride;
    }

    @Override
    public final void paint(Graphics g) {
        if ((super.flags & 8) != 0) {
            // The marker is drawn above the hit-box centre while health is above 0, or always for
            // category 2.
            if ((flags & 131072) != 0
                    && (category == 2 || health > 0)) {
                // The image's top-left corner sits 10 pixels left of and 4 pixels above the
                // hit-box centre.
                int x = UiEngine.centerX
                        + ((vertices[8] + vertices[10] >> 1) + screenX >> 8)
                        - 10;
                int y = UiEngine.centerY
                        + ((vertices[9] + vertices[11] >> 1) + screenY >> 8)
                        - 4;
                g.drawImage(Game.images[0].images[0],
                        x + Game.viewX,
                        y + Game.viewY,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The view offset is added only around super.paint and removed again, so drawOffsetX/Y
            // keep their stored values between frames.
            drawOffsetX += Game.viewX;
            drawOffsetY += Game.viewY;
            super.paint(g);
            drawOffsetX -= Game.viewX;
            drawOffsetY -= Game.viewY;
        }
    }

    public final void remove(boolean force) {
        // stop clears the active bit and mode before the actor is reset.
        stop();
        reset(0);
        // Kinds 4 and up lose their data even without force.
        if (force || kind >= 4) {
            data = null;
            onReset();
        }
    }

    @Override
    public final void transform(int[] args) {
        posX = args[0];
        posY = args[1];
        // category is narrowed through byte, so only its low 8 bits are kept.
        category = (byte) args[2];
        typeIndex = args[3];
        id = -1;
        super.flags = 9;
        flags2 = 0;
        flags = 0;
        drawOffsetX = 0;
        drawOffsetY = 0;
        // -1 never equals a snapped tile, so the first chase call records the real starting tile.
        prevTileY = lastTileY = prevTileX = lastTileX = -1;
        if (category == 3) {
            kind = (Game.actionData[5 * typeIndex + 0] & 255);
            // Category 3 takes its two flag words from objectFlags and its status bits from
            // actionData byte 2.
            flags = Game.objectFlags[2 * typeIndex + 0];
            flags2 = Game.objectFlags[2 * typeIndex + 1];
            Actor.setStatusBits(this, 63, Game.actionData[5 * typeIndex + 2] & 255);
            mirrorOffset = 0;
        } else if (category == 1 || category == 2) {
            kind = (Game.itemData[17 * typeIndex + 0] & 255);
            // Categories 1 and 2 take flags from ruleTable byte 4, flags2 from byte 3 and status
            // bits from item byte 11.
            flags = Game.ruleTable[5 * typeIndex + 4];
            flags2 = Game.ruleTable[5 * typeIndex + 3];
            Actor.setStatusBits(this, 63, Game.itemData[17 * typeIndex + 11] & 255);
            // This value doubles when saveData[31] bit 4 is set, so byte 5 = 10 gives 20.
            // category 2 gets -1, which takeDamage treats as unhittable.
            maxHealth = (category == 2
                            ? -1
                            : 1
                                    * (Game.itemData[17 * typeIndex + 5] & 255)
                                    * ((Game.saveData[31] & 4) != 0 ? 2 : 1));
            super.flags &= ~4;
            // Animation bases are 4 entries per set: item byte 1 for frames and byte 12 for mirror
            // values.
            frameOffset = 4 * (Game.itemData[17 * typeIndex + 1] & 255);
            mirrorOffset = 4 * (Game.itemData[17 * typeIndex + 12] & 255);
        }
        health = maxHealth;
        if (category == 1 || category == 2) {
            // Starting facing is the first of flags2 bits 128 (up), 256 (down), 512 (left) and
            // 1024 (right) that is set, with down by default.
            direction = dirIndex =
                    (flags2 & 128) != 0
                            ? 0
                            : ((flags2 & 256) != 0
                                    ? 2
                                    : ((flags2 & 512) != 0
                                            ? 3
                                            : (flags2 & 1024) != 0 ? 1 : 2));
            dirMask = (byte) (1 << direction);
        } else {
            dirIndex = direction = 2;
        }
        if ((flags & 16) != 0) {
            // This starts the cooldown exactly at the threshold that tick compares with a strict
            // >, so one more increment lets the first child start.
            cooldown = 32 * (Game.itemData[17 * typeIndex + 6] & 255);
        }
    }

    public final boolean takeDamage(int damage, boolean knockback, int force, int fromDir) {
        // flags2 16384 makes the unit ignore hits completely, without even being alerted.
        if ((flags2 & 16384) != 0) {
            return false;
        }
        // Bit 128 is the alert bit that tick turns into chasing (bit 32), so even a hit that is
        // ignored below still alerts the unit.
        super.flags |= 128;
        if (maxHealth <= 0) {
            return false;
        }
        if ((Game.settingsFlags & 1) != 0) {
            Renderer.vibrate();
        }
        // While the hurt bit 16 from an earlier hit is set, further hits do 0 damage, so they do
        // not stack.
        if ((super.flags & 16) != 0) {
            damage = 0;
        }
        // Negative damage heals, up to maxHealth.
        health -= damage;
        if (health < 0) {
            health = 0;
        } else if (health > maxHealth) {
            health = maxHealth;
        }
        if ((flags & 2) != 0) {
            Game.stateFlags |= 2;
        }
        // saveData[9] counts only hits that took health away.
        if (damage > 0) {
            Game.saveData[9]++;
        }
        // On death the dead bit 0x20000 blocks resetState and attacks, and tick's mode 21 then
        // picks a cutscene, a sink or a despawn. With flags2 8, bit 262144 is also set.
        if (health <= 0) {
            if ((flags2 & 8) != 0) {
                super.flags |= 262144;
            }
            super.flags |= 131072;
            mode = 21;
            killerState = Game.player.stateIndex;
            // A unit with Actor.flags 512 frees a child slot on the unit in slots 1 to 16 whose
            // targetIndex equals packedData.
            if ((super.flags & 512) != 0) {
                for (int i = 0; i < 16; i++) {
                    MapUnit unit = Game.units[i + 1];
                    if (unit.targetIndex == packedData) {
                        unit.cooldown = 0;
                        unit.childCount--;
                        break;
                    }
                }
            }
            timer = 0;
            updateFrame();
            if ((flags2 & 4) != 0) {
                Game.saveData[1]++;
                // Offset 2 is the player's health, refilled to the new maximum for saveData[1].
                UiEngine.writeShort(Game.saveData, 2,
                        (short) Game.maxHealthFor(Game.saveData[1] & 255));
                Game.player.refreshMaxHealth();
            }
        } else {
            // Knockback replaces any velocity and needs flags 8, which makes tick run
            // applyVelocity while hurt. fromDir 3 pushes toward negative X, 1 toward positive X, 2
            // toward positive Y, and any other value toward negative Y.
            if (knockback && (flags & 8) != 0) {
                velY = velX = 0;
                if (fromDir == 3) {
                    velX += -force;
                } else if (fromDir == 1) {
                    velX += force;
                } else {
                    velY += (fromDir == 2 ? force : -force);
                }
                dirIndex = fromDir;
                // dirMask 0 stops grid walking from adding its own step during the knockback.
                dirMask = 0;
            }
            // The unit centre in pixels comes from vertices 0-3 when that box has width, otherwise
            // from the hit box.
            int offX = ((vertices[0] != vertices[2]
                                        ? (vertices[0] + vertices[2]) / 2
                                        : (vertices[8] + vertices[10]) / 2)
                                >> 8);
            int offY = ((vertices[0] != vertices[2]
                                        ? (vertices[1] + vertices[3]) / 2
                                        : (vertices[9] + vertices[11]) / 2)
                                >> 8);
            int hitX;
            int hitY;
            // When the player faces sideways, the spark's X is the unit centre mirrored by the
            // player's facing and its Y is the player's row. Otherwise its X is the player's
            // column and its Y the unit centre. Either way it is shifted by the player's first
            // vector point when there is one.
            if (Game.player.dirIndex != 0 && Game.player.dirIndex != 2) {
                hitY = (Game.player.posY >> 8) + Game.player.drawOffsetY;
                hitX = (Game.player.dirIndex == 1
                                ? offX + (posX >> 8)
                                : (posX >> 8) - offX);
                if (Actor.vectorCount(Game.player) > 0) {
                    hitY += Actor.vectorY(Game.player, 0);
                }
            } else {
                hitX = Game.player.posX >> 8;
                hitY = offY + (posY >> 8);
                if (Actor.vectorCount(Game.player) > 0) {
                    hitX += Actor.vectorX(Game.player, 0);
                }
            }
            if (damage > 0) {
                Game.spawnEffect(hitX, hitY, 2, 230, 0, 4, 0);
            }
            // Kind 10 enters the hurt state only on hits that do damage.
            if (kind != 10 || damage > 0) {
                super.flags |= 16;
            }
        }
        return true;
    }

    public final void stop() {
        // Clearing bit 8 makes tick return at once and stops paint from drawing.
        super.flags &= ~8;
        mode = 0;
        statusBits &= ~0x3f;
    }

    public final void despawn(boolean withEffect) {
        // Units with Actor.flags 512 are not released.
        if ((super.flags & 512) == 0) {
            Game.releaseUnit(this);
        }
        // Clears the occupancy mark that resetState wrote, though only on the snapped tile.
        if ((statusBits & 16) != 0) {
            UiEngine.setTile(0, UiEngine.snapToTileX(0, posX), UiEngine.snapToTileY(0, posY),
                    (byte) 0);
        }
        // With an effect, this same slot becomes a type 7 effect at the unit's position instead of
        // being stopped.
        if (withEffect) {
            initAt(7, posX, posY, -1, 0);
        } else {
            stop();
        }
    }

    public final void beginDock() {
        // The status bits are cleared, and mode 10 then rises toward a point above the player
        // starting at speed 3072, which grows by 512 each tick.
        Game.setCamera(true, -1, true);
        statusBits &= ~63;
        deltaX = 3 * 1024;
        mode = 10;
        super.flags &= ~2;
        // Bit 1 of this unit's target entry is set, unless it has no target entry (-1).
        if (targetIndex != -1) {
            Game.targetFlags[targetIndex] |= 1;
        }
    }

    public final int tick() {
        // The random value is drawn before the early return, so the generator advances on every
        // call, even for inactive units.
        int rand = Renderer.random.nextInt() & 255;
        // Inactive units (bit 8 clear) and units with bit 2 set do nothing this tick.
        if ((super.flags & 8) == 0 || (super.flags & 2) != 0) {
            return 0;
        }
        if ((flags & 65536) != 0) {
            checkHit(7);
        }
        if ((flags & 16777216) != 0 && vertices[8] != vertices[10]
                && (mode == 12 || (flags & 1048578) != 0)) {
            checkHit(5);
        }
        // In game state 9, a unit with flags2 32 acts when its animation finishes: with flags2 64
        // it switches the game to state 4 and saves, otherwise it sets state flag bit 19. Either
        // way it then despawns.
        if (Game.gameState == 9 && (flags2 & 32) != 0
                && Actor.isFinished(this)) {
            if ((flags2 & 64) != 0) {
                Game.stateFlags |= (1 << 6);
                Game.gameState = 4;
                // saveData[31] bit 4 doubles unit health in transform. Type 60 sets bit 2 instead.
                Game.saveData[31] |= (typeIndex == 60 ? 2 : 4);
                Game.saveData[32] = 1;
                Game.saveGame();
            } else {
                Game.stateFlags |= (1 << 19);
                Game.setCounter(6, Game.getCounter(6));
            }
            despawn(false);
        }
        // When its animation ends, a unit with flags 1048576 marks bit 16 on its target and is
        // replaced in place by the category 1 type named in item byte 13, or despawns if that byte
        // is -1.
        if ((flags & 1048576) != 0 && Actor.isFinished(this)) {
            if ((super.flags & 512) == 0) {
                Game.targetFlags[targetIndex] |= 16;
            }
            stunTimer = 0;
            if (Game.itemData[17 * typeIndex + 13] != -1) {
                spawn(posX, posY, 1,
                        Game.itemData[17 * typeIndex + 13]);
            } else {
                despawn(false);
            }
        }
        if (stunTimer > 0) {
            // flags 0x10000000 makes a stunned unit show its hurt frames for 64 ticks, shake and
            // emit effects at its centre.
            if ((flags & 268435456) != 0) {
                if (Game.animStates[frameOffset + 8 + dirIndex] != -1
                        && (super.flags & 16) == 0) {
                    timer = 64;
                    super.flags |= 16;
                    stepTicks = Game.itemData[17 * typeIndex + 16] & 255;
                    updateFrame();
                }
                // Toggling 32768 each tick makes fracX swing back and forth by 512.
                super.flags ^= 32768;
                fracX = ((super.flags & 32768) != 0
                                ? fracX + 512
                                : fracX - 512);
                Actor.pauseAnimation(this);
                int offX = (vertices[0] != vertices[2]
                                ? (vertices[0] + vertices[2]) / 2
                                : (vertices[8] + vertices[10]) / 2);
                int offY = (vertices[0] != vertices[2]
                                ? (vertices[1] + vertices[3]) / 2
                                : (vertices[9] + vertices[11]) / 2);
                Game.spawnEffect(posX + offX >> 8, posY + offY >> 8, 2, 151, 0,
                        4, 0);
            }
            // stunTimer holds while mode 13 runs.
            if (mode != 13) {
                stunTimer--;
                if (stunTimer <= 0) {
                    stunTimer = 0;
                    Actor.resumeAnimation(this);
                }
            }
        } else {
            fracX = 0;
        }
        // Attackers (flags 512) that are not dead get bit 256 set just before updateAttack, which
        // tests it.
        if ((flags & 512) != 0 && (super.flags & 131072) == 0) {
            super.flags |= 256;
            updateAttack(rand);
        }
        // While hurt, units with flags 8 move by their knockback velocity and stay alerted.
        if ((super.flags & 16) != 0) {
            if ((flags & 8) != 0) {
                applyVelocity();
            }
            super.flags |= 128;
        }
        // turnCycle is a shared counter, and every unit with flags2 131072 adds one per tick. At
        // 800 the unit drops its hurt, chase, alert and 0x100000 bits and takes mode 24 unless
        // idle; from 801 to 928 it keeps the hurt bit free; above 928 it resets the counter and
        // calls Game.nextTurn.
        if ((flags2 & 131072) != 0 && (super.flags & 131072) == 0) {
            if (Game.turnCycle >= 800) {
                if (Game.turnCycle == 800) {
                    if (mode != 1) {
                        mode = 24;
                    }
                    super.flags &= ~0x1000b0;
                    super.flags |= 4194304;
                } else if (Game.turnCycle <= 928) {
                    super.flags &= ~0x1000a0;
                    super.flags |= 4194304;
                } else {
                    Game.turnCycle = 0;
                    Game.nextTurn();
                    super.flags &= ~4194304;
                }
            }
            Game.turnCycle++;
        }
        switch (mode) {
            case 9:
                stepTicks--;
                // focusPacked packs the pixel X into the high 16 bits and the pixel Y into the low
                // 16.
                Game.focusPacked = ((posX >> 8) << 16) | ((posY >> 8) & 65535);
                if (stepTicks <= 0) {
                    Game.setCamera(false, 0, false);
                    Game.followIndex = -1;
                    stop();
                }
                return 0;
            case 4:
                updateFrame();
                if (Actor.isFinished(this)) {
                    mode = 2;
                    updateFrame();
                }
                break;
            case 5:
                updateFrame();
                if (Actor.isFinished(this)) {
                    mode = 2;
                    updateFrame();
                } else if (Actor.hasPoints(this) && Actor.vectorCount(this) != 0) {
                    for (int i = 0; i < Actor.vectorCount(this); i++) {
                        fireShot(
                                (Actor.vectorX(this, i) << 8) + posX,
                                (Actor.vectorY(this, i) << 8) + posY);
                    }
                }
                break;
            case 6:
                updateFrame();
                if (Actor.isFinished(this)) {
                    mode = 2;
                    updateFrame();
                } else if (Actor.hasPoints(this)) {
                    spawnChild();
                }
                break;
            case 10: {
                if ((Game.player.flags & 2) == 0) {
                    Game.setCamera(true, -1, true);
                    super.flags &= ~2;
                }
                int targetX = Game.player.posX;
                // 12 << 10 is 48 pixels above the player's position.
                int targetY = Game.player.posY - (12 << 10);
                deltaX += 512;
                stepToward(targetX, targetY, deltaX);
                Game.focusPacked = ((posX >> 8) << 16) | ((posY >> 8) & 65535);
                // Reaching that height hands over to mode 9, which holds the camera focus for 16
                // more ticks and then stops the unit.
                if (posY <= targetY) {
                    mode = 9;
                    stepTicks = 16;
                }
                layer = 1028;
                return 0;
            }
            case 8:
                if (Actor.isFinished(this)) {
                    stop();
                }
                break;
            case 14:
                if (Actor.isFinished(this)) {
                    // When the shot's animation ends, it frees its slot on the owner, found by
                    // matching slotIndex with bits 26-31.
                    for (int i = 0; i < 16; i++) {
                        MapUnit unit = Game.units[i + 1];
                        if (unit.slotIndex
                                == (packedData >> 26 & 63)) {
                            unit.childCount--;
                            break;
                        }
                    }
                    stop();
                }
                // A moving shot steps toward its target at its speed bits times 256. On arrival,
                // or on leaving the world, it spawns effect 92, stops and frees its owner's slot.
                if ((packedData >> 8 & 63) != 0
                        && stepToward(velX, velY, ((packedData >> 8 & 63) << 8))) {
                    Game.spawnEffect(posX >> 8, posY >> 8, 2, 92, 0, 4, 0);
                    stop();
                    for (int i = 0; i < 16; i++) {
                        MapUnit unit = Game.units[i + 1];
                        if (unit.slotIndex
                                == (packedData >> 26 & 63)) {
                            unit.childCount--;
                            break;
                        }
                    }
                }
                layer = 1028;
                return 0;
            case 12:
                // The tile slide started by moveDirection moves a quarter tile per tick for 4
                // ticks and publishes the pixel position to Game.tileX/tileY. resetState then
                // restores the idle mode.
                posX += velX;
                posY += velY;
                Game.tileX[targetIndex] = (short) (posX >> 8);
                Game.tileY[targetIndex] = (short) (posY >> 8);
                timer--;
                if (timer <= 0) {
                    timer = 0;
                    resetState();
                }
                layer = UiEngine.getSpriteY(0, posY >> 8);
                return 0;
            case 17:
                if (Actor.isFinished(this)) {
                    stop();
                }
                break;
            case 13: {
                Game.shakeView();
                Game.player.flags |= 34;
                counter++;
                // The cutscene lasts until counter reaches maxTimer (128). It then restores the
                // camera and the player, sets stateFlags bit 12 and despawns. Kind 10 plays sound
                // 343 and fires a map event, and flags 2 ends the level.
                if (counter >= maxTimer) {
                    Game.setCamera(false, 0, false);
                    Game.linkUnit(-1, this);
                    Game.stateFlags &= ~(1 << 9);
                    Game.player.flags &= ~34;
                    Game.stateFlags |= (1 << 12);
                    despawn(false);
                    if (kind == 10) {
                        Game.playSound(343);
                        Game.triggerEvent(UiEngine.mapEventId, 6);
                    } else if ((flags & 2) != 0) {
                        Game.endLevel();
                    }
                    return 0;
                }
                updateFrame();
                // Effects appear at random points in vertices 0-3 when that box has width, otherwise
                // in the hit box.
                int offX = (vertices[0] != vertices[2]
                                     ? UiEngine.randomInRange(vertices[0], vertices[2])
                                     : UiEngine.randomInRange(vertices[8], vertices[10]));
                int offY = (vertices[0] != vertices[2]
                                     ? UiEngine.randomInRange(vertices[1], vertices[3])
                                     : UiEngine.randomInRange(vertices[9], vertices[11]));
                Game.spawnEffect(posX + offX >> 8, posY + offY >> 8, 2, 0, 0, 1,
                        0);
                return 0;
            }
            case 19: {
                counter++;
                // The sink or fade lasts half of maxTimer, 64 ticks, with an effect each tick at a
                // random point in the hit box.
                if (counter >= (maxTimer >> 1)) {
                    Game.linkUnit(-1, this);
                    Game.stateFlags &= ~(1 << 9);
                    Game.player.flags &= ~34;
                    Game.stateFlags |= (1 << 12);
                    despawn(false);
                    return 0;
                }
                int effectX = posX
                        + UiEngine.randomInRange(vertices[8], vertices[10]) >> 8;
                int effectY = posY
                        + UiEngine.randomInRange(vertices[9], vertices[11]) >> 8;
                if ((flags2 & 2097152) != 0) {
                    // sinkSpeed falls by 512 per tick from 4608 and reaches 0 after 9 ticks. The
                    // total shift is 512 * 45 = 23040, 90 pixels toward larger Y.
                    posY += sinkSpeed;
                    sinkSpeed -= (128 << 2);
                    if (sinkSpeed < 0) {
                        sinkSpeed = 0;
                    }
                    Game.spawnEffect(effectX, effectY, 2, 92, 0, 4, 0);
                } else {
                    Game.spawnEffect(effectX, effectY, 2, 0, 0, 4, 0);
                }
                return 0;
            }
            case 20:
                // Slides back toward the grid by deltaX/deltaY unless collision bit 16 blocks it.
                // After timer ticks the position is snapped exactly and the unit walks again from
                // mode 1.
                collisionFlags = UiEngine.checkCollision(0, posX - deltaX,
                        posY - deltaY,
                        ((super.flags & 1048576) != 0
                                        && (flags2 & 1) == 0));
                if ((collisionFlags & 16) == 0) {
                    posX -= deltaX;
                    posY -= deltaY;
                }
                timer--;
                if (timer <= 0) {
                    posX = UiEngine.snapToTileX(0, posX);
                    posY = UiEngine.snapToTileY(0, posY);
                    mode = 1;
                }
                break;
            case 21: {
                velX = velY = 0;
                deltaX = deltaY = 0;
                updateFrame();
                stunTimer = 0;
                super.flags &= ~6;
                // flags 524288 fires event 16 when the death is handled.
                if ((flags & 524288) != 0) {
                    Game.triggerEvent(16, 0);
                }
                // flags 2048 starts the 128-tick mode 13 cutscene and freezes the player. With
                // flags2 262144, every other visible unit of category 1, 10 or 11 despawns with
                // an effect.
                if ((flags & 2048) != 0) {
                    Game.stateFlags |= 512;
                    if ((flags2 & 262144) != 0) {
                        for (int i = 0; i < 16; i++) {
                            MapUnit unit
                                    = Game.units[i + 1];
                            if (unit != this
                                    && (((Actor) unit).flags & 8) != 0
                                    && (unit.category == 1
                                            || unit.category == 10
                                            || unit.category == 11)) {
                                Game.linkUnit(-1, unit);
                                unit.despawn(true);
                            }
                        }
                    }
                    Game.player.flags |= 2;
                    Actor.setStatusBits(this, 63, 0);
                    mode = 13;
                    Game.setCamera(true, -1, true);
                    super.flags &= ~6;
                    stepTicks = 0;
                    maxTimer = 128;
                    counter = 1;
                    super.flags |= 4;
                    return 0;
                }
                // flags 262144 starts the sink-out in mode 19 with sinkSpeed 4608.
                if ((flags & 262144) != 0) {
                    Actor.setStatusBits(this, 63, 0);
                    mode = 19;
                    stepTicks = 0;
                    maxTimer = 128;
                    counter = 1;
                    sinkSpeed = 4608;
                    return 0;
                }
                boolean withEffect;
                // With flags2 8 the death animation plays first and the unit then despawns without
                // an effect. Otherwise it is unlinked and turned into an effect at once.
                if ((flags2 & 8) != 0 && Actor.isFinished(this)) {
                    withEffect = false;
                } else {
                    if ((flags2 & 8) != 0) {
                        return 0;
                    }
                    Game.linkUnit(-1, this);
                    withEffect = true;
                }
                despawn(withEffect);
                return 0;
            }
            default:
                break;
        }
        // Touch box vertices 4-7 must have width. The overlap test with the player's vertices 0-3 is
        // inclusive on all sides.
        if ((flags & 32768) != 0 && vertices[4] != vertices[6]
                && (Game.player.posX
                        + Game.player.vertices[2]
                        >= posX + vertices[4])
                && (Game.player.posY
                        + Game.player.vertices[3]
                        >= posY + vertices[5])
                && (Game.player.posX
                        + Game.player.vertices[0]
                        <= posX + vertices[6])
                && (Game.player.posY
                        + Game.player.vertices[1]
                        <= posY + vertices[7])) {
            Game.player.onTouch(this);
        } else if (category == 1 && (Game.stateFlags & 512) == 0 && mode != 19) {
            // Bit 256 is cleared each tick and set again below only while the player is close or
            // inside the touch box.
            super.flags &= ~256;
            if ((flags & 16) != 0) {
                // Spawners (flags 16) count cooldown up each tick. Past 32 times item byte 6, with
                // room under the child cap, a walking unit switches to mode 6, whose animation
                // points call spawnChild.
                if (cooldown
                                > 32
                                        * (Game.itemData[17 * typeIndex + 6]
                                                & 255)
                        && childCount < (Game.itemData[17 * typeIndex + 13]
                                                & 255)) {
                    if (mode == 2) {
                        mode = 6;
                    }
                } else {
                    cooldown++;
                }
            }
            // Shooters (flags 64) use the same gate to enter mode 5. With flags2 8192 they must
            // already be in the 0x100000 state.
            if ((flags & 64) != 0
                    && ((flags2 & 8192) == 0 || (super.flags & 1048576) != 0)) {
                if (cooldown
                                > 32
                                        * (Game.itemData[17 * typeIndex + 6]
                                                & 255)
                        && childCount < (Game.itemData[17 * typeIndex + 13]
                                                & 255)) {
                    if (mode == 2) {
                        mode = 5;
                    }
                } else {
                    cooldown++;
                }
            }
            // Modes 23 and 24 play set 20 once and then return to walking (23) or idling (24).
            // They also return at once if this direction has no set 20 frame.
            if (mode == 23 || mode == 24) {
                updateFrame();
                if (Actor.isFinished(this)
                        || (Game.animStates[frameOffset + 20 + dirIndex]
                                == -1)) {
                    if (mode == 24) {
                        mode = 1;
                    }
                    if (mode == 23) {
                        mode = 2;
                    }
                }
            }
            // alertPos packs a pixel X in the high 16 bits and a signed pixel Y in the low 16. A
            // unit with flags2 2048 that has a clear path to that point becomes alerted.
            if ((Game.player.flags & 16384) != 0
                    && Game.player.alertPos != 0
                    && (flags2 & 2048) != 0
                    && Game.checkPath(this, 3, 8, direction,
                            ((Game.player.alertPos >> 16) << 8),
                            (short) (Game.player.alertPos) << 8)) {
                super.flags |= 128;
            }
            if (Game.player.mode != 3
                    && ((Game.player.flags & 3072) == 0
                            || (Game.player.flags & 512) != 0)) {
                int distX = Renderer.abs((posX >> 8) - (Game.player.posX >> 8));
                int distY = Renderer.abs((posY >> 8) - (Game.player.posY >> 8));
                // Sight uses the squared pixel distance against item byte 2 squared, with a strict
                // <. For example, with byte 2 = 50, a gap of 30 by 40 gives 2500, which is not
                // below 2500, so the player goes unseen.
                if (distX * distX + distY * distY
                        < (Game.itemData[17 * typeIndex + 2] & 255)
                                * (Game.itemData[17 * typeIndex + 2] & 255)) {
                    // A unit without a touch box is alerted by player flag 4096, or by a clear
                    // line of sight while player flag 512 is clear. A unit with a box is alerted
                    // only by overlap, which also sets bit 256.
                    if (vertices[4] == vertices[6]) {
                        if ((Game.player.flags & 4096) != 0) {
                            super.flags |= 128;
                        }
                        if ((Game.player.flags & 512) == 0
                                && (flags2 & 2048) != 0 && Game.checkPath(this, 3, 8,
                                        direction, Game.player.posX, Game.player.posY)) {
                            super.flags |= 128;
                        }
                    } else if ((Game.player.posX + Game.player.vertices[2]
                                    >= posX + vertices[4])
                            && (Game.player.posY + Game.player.vertices[3]
                                    >= posY + vertices[5])
                            && (Game.player.posX + Game.player.vertices[0]
                                    <= posX + vertices[6])
                            && (Game.player.posY + Game.player.vertices[1]
                                    <= posY + vertices[7])) {
                        super.flags |= 128 + 256;
                    }
                    // Item byte 3 gives a second radius that sets bit 256 while player flag 512 is
                    // set.
                    if ((Game.player.flags & 512) != 0
                            && (distX * distX + distY * distY
                                    < (Game.itemData[17 * typeIndex + 3]
                                                    & 255)
                                            * (Game.itemData[17 * typeIndex + 3]
                                                    & 255))) {
                        super.flags |= 256;
                    }
                }
            }
            // The first alert turns on chasing (bit 32). With flags 134217728, once no children
            // remain it drops an item and advances the turn.
            if ((super.flags & 128) != 0
                    && (super.flags & 32) == 0) {
                super.flags |= 32;
                updateFrame();
                if ((flags & 134217728) != 0
                        && Game.countChildren() == 0) {
                    Game.dropItem();
                    Game.nextTurn();
                }
            }
            if (mode == 15) {
                // A chaser leaves the turn pause straight into walking. Otherwise, when the
                // countdown ends, chooseDirection either commits the turn (the frame is set here)
                // or resumes walking.
                if ((super.flags & 1048576) != 0) {
                    mode = 2;
                    super.flags &= ~2097152;
                } else {
                    stepTicks--;
                    if (stepTicks <= 0) {
                        chooseDirection(direction);
                        if ((super.flags & 2097152) != 0) {
                            setOrientation(dirMask,
                                    (byte) Game.animStates[mirrorOffset + direction]);
                            setState(Game.animStates[frameOffset + 0 + direction]);
                            super.flags &= ~2097152;
                            stepTicks = (Game.itemData[17 * typeIndex + 16]
                                    & 255);
                        } else {
                            mode = 2;
                        }
                    }
                }
            }
            // Chasing starts the mode 23 alert animation once. Bit 0x100000 records that it has
            // run, and flags2 32768 skips it.
            if ((super.flags & 32) != 0
                    && (flags2 & 32768) == 0
                    && (super.flags & 1048576) == 0) {
                mode = 23;
                super.flags |= 1048576;
            }
            if (mode == 1) {
                stepTicks--;
                // Idle mobile units start walking when stepTicks runs out. With flags2 65536 they
                // also need the 0x100000 chase state.
                if (stepTicks <= 0
                        && (flags & 4) != 0
                        && ((flags2 & 65536) == 0
                                || (super.flags & 1048576) != 0)) {
                    super.flags |= 16384;
                    mode = 2;
                }
            } else {
                // Modes other than idle and walking end the tick here without updating the frame.
                if (mode != 2) {
                    return 0;
                }
                if ((super.flags & 16) == 0) {
                    int moveX = 0;
                    int moveY = 0;
                    // Walking speed comes from ruleTable byte 2, or 0 while stunned. Chasing
                    // triples it: a speed of 64 becomes 64 + 128 = 192.
                    int speed = (stunTimer > 0
                            ? 0
                            : Game.ruleTable[5 * typeIndex + 2]);
                    deltaY = deltaX = speed;
                    if ((super.flags & 32) != 0 && (flags2 & 4194304) == 0) {
                        deltaX += deltaX << 1;
                        deltaY += deltaY << 1;
                    }
                    remainX -= deltaX;
                    remainY -= deltaY;
                    if ((dirMask & 1) != 0) {
                        moveY = -deltaY;
                    } else if ((dirMask & 4) != 0) {
                        moveY = deltaY;
                    }
                    if ((dirMask & 8) != 0) {
                        moveX = -deltaX;
                    } else if ((dirMask & 2) != 0) {
                        moveX = deltaX;
                    }
                    // Once a tile's worth of distance is used up, wanderers and shooters count
                    // timer down toward a random rest. Anything still walking picks its next
                    // direction.
                    if (remainX < 0 || remainY < 0) {
                        remainX = remainY = 0;
                        if ((super.flags & 32) == 0
                                || (flags & 64) != 0) {
                            timer--;
                            if (timer <= 0) {
                                timer = UiEngine.randomInRange(2, 12);
                                stepTicks = UiEngine.randomInRange(0, 16);
                                mode = 1;
                            }
                        }
                        if (mode == 2) {
                            chooseDirection(direction);
                        }
                    } else {
                        // Nudges the unit back onto the tile grid across its direction of travel.
                        if ((dirMask & 5) != 0) {
                            int offX = posX - UiEngine.snapToTileX(0, posX);
                            if (offX > 0) {
                                moveX -= 128;
                            } else if (offX < 0) {
                                moveX += 128;
                            }
                        }
                        if ((dirMask & 10) != 0) {
                            int offY = posY - UiEngine.snapToTileY(0, posY);
                            if (offY > 0) {
                                moveY -= 128;
                            } else if (offY < 0) {
                                moveY += 128;
                            }
                        }
                        collisionFlags
                                = ((flags2 & 4096) == 0
                                                ? UiEngine.checkCollision(0,
                                                                posX + moveX,
                                                                posY + moveY,
                                                                ((super.flags & 1048576)
                                                                                != 0
                                                                        && (flags2
                                                                                            & 1)
                                                                                        == 0))
                                                : 0);
                        if ((collisionFlags & 16) == 0) {
                            posX += moveX;
                            posY += moveY;
                        }
                        if ((flags2 & 4096) == 0) {
                            // This clamp allows exactly size << 8, while applyVelocity clamps to
                            // (size - 1) << 8.
                            if (posX < 0) {
                                posX = 0;
                            } else if (posX > UiEngine.layerState[4] << 8) {
                                posX = UiEngine.layerState[4] << 8;
                            }
                            if (posY < 0) {
                                posY = 0;
                            } else if (posY > UiEngine.layerState[5] << 8) {
                                posY = UiEngine.layerState[5] << 8;
                            }
                        }
                    }
                }
            }
            // Reached only in modes 1 and 2 or after the touch branch, so the frame follows the
            // final mode and direction.
            updateFrame();
        }
        return 0;
    }

    public final void spawnChild() {
        // The game-wide limit of 6 children is checked before the per-unit cooldown and cap, but
        // cooldown is reset either way.
        if (Game.countChildren() < 6) {
            int offset = Game.itemData[17 * typeIndex + 14];
            int rise = Game.itemData[17 * typeIndex + 15];
            // The offset is mirrored when mirror bit 2 is set.
            int childX = ((mirror & 2) != 0 ? -offset << 8 : offset << 8);
            // Item byte 15 is added to Y unchanged and only X is clamped to the world, so the
            // child may start outside the world on Y.
            int childY = rise << 8;
            if (category == 1) {
                // category 1 spawns relative to the centre of vertices 0-3.
                childX += (vertices[0] + vertices[2]) >> 1;
                childY += (vertices[1] + vertices[3]) >> 1;
            }
            int spawnX = posX + childX;
            int spawnY = posY + childY;
            if (spawnX < 0) {
                spawnX = 0;
            } else if (spawnX >= UiEngine.layerState[4] << 8) {
                spawnX = (UiEngine.layerState[4] - 1) << 8;
            }
            if (cooldown
                            > 32
                                    * (Game.itemData[17 * typeIndex + 6]
                                            & 255)
                    && childCount < (Game.itemData[17 * typeIndex + 13]
                                            & 255)) {
                // The child is a category 1 unit of this unit's own type and shares its
                // targetIndex.
                Game.spawnUnit(spawnX, spawnY, 1, typeIndex, -1, targetIndex, 1);
                childCount++;
            }
        }
        cooldown = 0;
    }

    public final void moveDirection(int dirBit) {
        // dirBit uses the dirMask encoding: 1 up, 4 down, 8 left, 2 right. Any other value leaves
        // the velocity at 0.
        velX = velY = 0;
        if (dirBit == 1) {
            velY = -(UiEngine.layerState[7] << 8);
        } else if (dirBit == 4) {
            velY = UiEngine.layerState[7] << 8;
        } else if (dirBit == 8) {
            velX = -(UiEngine.layerState[6] << 8);
        } else if (dirBit == 2) {
            velX = UiEngine.layerState[6] << 8;
        }
        // The move starts only when the tile one tile away has value 0. The occupancy mark moves
        // there at once, and mode 12 then covers the distance in 4 quarter-tile steps.
        if (UiEngine.getTileValue(0, posX + velX, posY + velY) == 0) {
            int tileX = UiEngine.snapToTileX(0, posX);
            int tileY = UiEngine.snapToTileY(0, posY);
            UiEngine.setTile(0, tileX, tileY, (byte) 0);
            UiEngine.setTile(0, tileX + velX, tileY + velY, (byte) 1);
            mode = 12;
            timer = 4;
            velX >>= 2;
            velY >>= 2;
        }
    }

    public final int getContactDamage() {
        // For category 10, contact stops the unit and returns bits 14-19 of packedData as the
        // damage.
        if (category == 10) {
            stop();
            stepTicks = 0;
            return (packedData >> 14 & 63);
        }
        // Other categories pass ruleTable byte 1 and 6 to Game.extractBits.
        return Game.extractBits(Game.ruleTable[5 * typeIndex + 1], 6);
    }
}
