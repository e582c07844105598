package IxdeVik;

import com.jalvirel.mad.GameApp;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameApp implements CommandListener {

    public int unitWidth;
    public int unitHeight;
    public int lineHeight;
    public int viewWidth;
    public int viewHeight;
    public int mapWidth;
    public int tileScale = 256;
    public short imageIndex;
    public short frameCount;
    public short hoverTile;
    public int[][] unitData;
    public short[][] eventQueue;
    public short[] tileFlags;
    public int[][] playerStats;
    public int entryCount;
    public int[] entryFlags;
    public int frameCounter2;
    public byte[] mapdata;
    public int viewX;
    public int viewY;
    public int mapHeight;
    public String[] itemNames;
    public int whichScreen;
    public int lastInput;
    public int buildProgress;
    public int selectedUnit;
    public int cursorTile;
    public int attackMode;
    public byte[] picdata;
    public String hintBottom;
    public boolean pendingMove;
    public int[] entryIds;
    public int entryCount2;
    public byte[] levelData;
    public int[] playerCounters;
    public int cameraX;
    public int cameraY;
    public int effectBaseY;
    public int effectLife;
    public boolean allowBuild = true;
    public int aiInterval;
    public int aiTimer = 0;
    public int eventIndex;
    public int pendingRally;
    public int attackThreshold;
    public int defenseThreshold;
    public int buildIndex;
    public int buildInterval;
    public int productionTimer;
    public int productionInterval;
    public short[][] unitData2;

    private void updateFacing(int player, int unitIndex, int targetX, int targetY) {
        int x1 = (unitData2[player][unitIndex + 0] & 65280) >>> 8;
        int y1 = unitData2[player][unitIndex + 0] & 255;

        // Scaling by 181 changes neither sign, so it does not affect which bits are set.
        int x = (targetX - x1) * 181;
        int y = (targetY - y1) * 181;

        // the signs of the offset along the two diagonals pick the facing bits
        int crossProduct = x - y;
        int dotProduct = x + y;

        int direction = unitData2[player][unitIndex + 4];
        // A zero value leaves its bit as it was, so a target exactly on a diagonal keeps the old
        // facing on that axis.
        if (crossProduct > 0) {
            direction = direction | 0x4000;
        } else if (crossProduct < 0) {
            direction = direction & 0xbfff;
        }

        if (dotProduct < 0) {
            direction = direction | 0x2000;
        } else if (dotProduct > 0) {
            direction = direction & 0xdfff;
        }

        unitData2[player][unitIndex + 4] = (short) direction;
    }

    private void assignTargets() {
        for (int playerIdx = 0; playerIdx < 2; playerIdx++) {
            int totalUnits = playerStats[playerIdx][48];
            if (totalUnits == 0) {
                continue;
            }

            // The start rotates with frameCounter2 so every order slot is served in turn; each
            // slot is looked at once at most.
            int tcnt = this.frameCounter2 % totalUnits;
            int posdata = tcnt << 2;
            int maxUnits = totalUnits << 2;

            // look for an order slot that has no target yet (1000)
            int validCount = totalUnits;
            while (eventQueue[playerIdx][posdata + 1] != 1000) {
                posdata += 4;
                if (posdata >= maxUnits) {
                    posdata = 0;
                }
                if (--validCount <= 0) {
                    break;
                }
            }

            // Every slot already has a target.
            if (validCount <= 0) {
                continue;
            }

            int maxRange = playerStats[playerIdx][12];
            short unitIdx = eventQueue[playerIdx][posdata + 0];
            int unitPos = unitData[playerIdx][unitIdx + 0];
            int fromX = (unitPos >>> 8) & 63;
            int fromY = unitPos & 63;

            int enemyPlayer = playerIdx ^ 1;
            int enemyTcnt = 0;
            int numEnemies = playerStats[enemyPlayer][2];
            // The first enemy within the squared range [12] is taken, not the nearest; enemy
            // records are 8 shorts apart.
            for (int j = 0; j < numEnemies; j++) {
                short enemyPos = unitData2[enemyPlayer][enemyTcnt + 0];
                int toX = (enemyPos >>> 8) & 63;
                int toY = enemyPos & 63;

                int dx = toX - fromX;
                int dy = toY - fromY;

                int distSq = dx * dx + dy * dy;
                if (distSq <= maxRange) {
                    // New target: reset the strike tick, store the enemy's slot offset and its
                    // position, and copy that position into bits 8..23 of the unit's [3].
                    eventQueue[playerIdx][posdata + 3] = 0;
                    eventQueue[playerIdx][posdata + 1] = (short) enemyTcnt;
                    eventQueue[playerIdx][posdata + 2] = unitData2[enemyPlayer][enemyTcnt + 0];
                    unitData[playerIdx][unitIdx + 3] &= ~0xffff00;
                    unitData[playerIdx][unitIdx + 3] |= (eventQueue[playerIdx][posdata + 2] & 65535) << 8;
                    break;
                }

                enemyTcnt += 8;
            }
        }
    }

    private void advanceOrders() {
        for (int owner = 0; owner < 2; owner++) {
            int posdata = 0;
            int n = playerStats[owner][48];
            for (int i = 0; i < n; i++) {
                short target = eventQueue[owner][posdata + 1];
                if (target != 1000) {
                    // an order strikes its target once every 16 ticks
                    int tick = eventQueue[owner][posdata + 3] + 1;
                    // Stored as tick & 15, so the counter is back at 0 on the striking tick;
                    // assignTargets also sets it to 0 for a new target.
                    eventQueue[owner][posdata + 3] = (short) (tick & 15);
                    if (tick >= 16) {
                        short targetPos = eventQueue[owner][posdata + 2];
                        // Tile index is x + y * 64 on the 64 x 64 map; bits 10..11 of the flags
                        // give the owner and the low 12 bits are zero on an empty tile.
                        int tile = ((targetPos >>> 8) & 63) + ((targetPos & 63) << 6);
                        int defender = (tileFlags[tile] & 3072) >> 10;
                        if (defender != owner && (tileFlags[tile] & 4095) != 0) {
                            if ((tileFlags[tile] & 768) == 512) {
                                // Health is the low byte of [4]; damage is the attacker's [46]
                                // times 16 divided by the defender's value at [23 + type], e.g. 5
                                // * 16 / 4 = 20.
                                int health = (unitData2[defender][target + 4] & 255)
                                        - (playerStats[owner][46] << 4)
                                                / playerStats[defender][23 + (unitData2[defender][target + 3] & 255)];
                                if (health > 0) {
                                    // Keep the high byte, which holds the 0x4000 and 0x2000 bits
                                    // from updateFacing, then store the new health and set 0x1000.
                                    unitData2[defender][target + 4] &= 65280;
                                    unitData2[defender][target + 4] |= health | 4096;
                                    // A player-0 unit turns on its attacker only while standing
                                    // still (destination equals position); a player-1 unit always
                                    // does unless it is in state 1.
                                    if (defender == 0) {
                                        if (unitData2[defender][target + 2] == unitData2[defender][target + 0]
                                                && (unitData2[defender][target + 7] & 255) != 1) {
                                            unitData2[defender][target + 2] = (short) unitData[owner][eventQueue[owner][posdata]
                                                    + 0];
                                        }
                                    } else if ((unitData2[defender][target + 7] & 255) != 1) {
                                        unitData2[defender][target + 2] = (short) unitData[owner][eventQueue[owner][posdata]
                                                + 0];
                                    }
                                } else {
                                    // The low byte of the tile flags names the unit removed; the
                                    // order is cleared so the slot can take a new target.
                                    removeUnit(defender, tileFlags[tile] & 255);
                                    eventQueue[owner][posdata + 1] = 1000;
                                    unitData[owner][eventQueue[owner][posdata] + 3] &= ~0xffff00;
                                }
                            } else {
                                // The target tile no longer holds a unit of kind 512, so the order
                                // is dropped.
                                eventQueue[owner][posdata + 1] = 1000;
                                unitData[owner][eventQueue[owner][posdata] + 3] &= ~0xffff00;
                            }
                        } else {
                            // The tile is empty or belongs to the attacker: the target has moved
                            // or gone, so the order is dropped.
                            eventQueue[owner][posdata + 1] = 1000;
                            unitData[owner][eventQueue[owner][posdata] + 3] &= ~0xffff00;
                        }
                    }
                }

                posdata += 4;
            }
        }
    }

    private void dispatchIdleUnits() {
        for (int player = 0; player < 2; player++) {
            boolean done = false;
            int offset = this.frameCounter2;
            int n = playerStats[player][2];
            if (n != 0) {
                int attempts = 0;
                do {
                    // At most one unit per player is dispatched per call and at most n slots are
                    // tried, starting from a slot that rotates with frameCounter2.
                    if (attempts >= n)
                        break;
                    attempts++;
                    int slot = offset++;
                    slot %= n;
                    slot <<= 3;
                    // Eligible: not in state 1, high byte of [6] zero, type 2 or more; player-0
                    // units must also have reached their destination.
                    if ((unitData2[player][slot + 7] & 15) != 1 && (unitData2[player][slot + 6] & 0xff00) == 0
                            && (unitData2[player][slot + 3] & 255) >= 2
                            && (player != 0 || unitData2[player][slot + 0] == unitData2[player][slot + 2])) {
                        if (!tryEngageTarget(player, slot)) {
                            seekNearbyResource(player, slot);
                        }
                        done = true;
                    }
                } while (!done);
            }
        }
    }

    private boolean tryEngageTarget(int player, int unitIndex) {
        int type = unitData2[player][unitIndex + 3] & 255;
        short pos = unitData2[player][unitIndex + 0];
        int x1 = pos >>> 8;
        int y1 = pos & 255;

        // squared attack range of each unit class
        int maxRange = 0;
        switch (type) {
            case 2:
                maxRange = 9;
                break;
            case 3:
                maxRange = 9;
                break;
            case 4:
                maxRange = 16;
                break;
            case 5:
                maxRange = 16;
                break;
            case 6:
                maxRange = 9;
                break;
            case 7:
                maxRange = 9;
                break;
            case 8:
                maxRange = 16;
                break;
            case 9:
                maxRange = 16;
                break;
            default:
                break;

        }

        int enemy = player ^ 1;
        int enemyIdx = 0;
        int numEnemies = playerStats[enemy][2];
        // Enemies are checked in storage order and the first one close enough wins.
        for (int j = 0; j < numEnemies; j++) {
            pos = unitData2[enemy][enemyIdx + 0];
            int x2 = (pos >>> 8) - x1;
            int y2 = (pos & 255) - y1;
            int distSq = x2 * x2 + y2 * y2;
            // Same or orthogonally adjacent tile (squared distance 0 or 1; a diagonal is 2): both
            // sides enter state 1, target each other, stop and face each other, unless the enemy
            // is already in state 1. Types outside 2..9 have range 0 and react only here.
            if (distSq <= 1) {
                unitData2[player][unitIndex + 7] &= 0xfff0;
                unitData2[player][unitIndex + 7] |= 1;
                unitData2[player][unitIndex + 5] = unitData2[enemy][enemyIdx + 0];
                unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                updateFacing(player, unitIndex, unitData2[enemy][enemyIdx + 0] >>> 8,
                        unitData2[enemy][enemyIdx + 0] & 255);
                if ((unitData2[enemy][enemyIdx + 7] & 15) == 1) {
                    return true;
                }
                unitData2[enemy][enemyIdx + 7] &= 0xfff0;
                unitData2[enemy][enemyIdx + 7] |= 1;
                unitData2[enemy][enemyIdx + 5] = unitData2[player][unitIndex + 0];
                unitData2[enemy][enemyIdx + 2] = unitData2[enemy][enemyIdx + 0];
                updateFacing(enemy, enemyIdx, x1, y1);
                return true;
            }

            // In range, types 4 and 8 fire from where they stand and send the enemy toward them
            // unless it is in state 1; other types walk to the enemy's tile.
            if (distSq <= maxRange) {
                switch (type) {
                    case 4:
                    case 8: {
                        unitData2[player][unitIndex + 7] &= 0xfff0;
                        unitData2[player][unitIndex + 7] |= 1;
                        unitData2[player][unitIndex + 5] = unitData2[enemy][enemyIdx + 0];
                        unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                        updateFacing(player, unitIndex, unitData2[enemy][enemyIdx + 0] >>> 8,
                                unitData2[enemy][enemyIdx + 0] & 255);
                        if ((unitData2[enemy][enemyIdx + 7] & 15) == 1) {
                            return true;
                        }
                        unitData2[enemy][enemyIdx + 2] = unitData2[player][unitIndex + 0];
                        updateFacing(enemy, enemyIdx, x1, y1);
                        return true;
                    }

                    default: {
                        unitData2[player][unitIndex + 2] = unitData2[enemy][enemyIdx + 0];
                        return true;
                    }
                }
            }

            enemyIdx += 8;
        }

        return false;
    }

    private void seekNearbyResource(int player, int unitIndex) {
        short cmd = unitData2[player][unitIndex + 0];
        int x1 = (cmd >>> 8) & 63;
        int y1 = cmd & 63;

        int type = unitData2[player][unitIndex + 3] & 255;
        int maxRange = 0;
        switch (type) {
            case 2:
                maxRange = 9;
                break;
            case 3:
                maxRange = 9;
                break;
            case 4:
                maxRange = 16;
                break;
            case 5:
                maxRange = 16;
                break;
            case 6:
                maxRange = 9;
                break;
            case 7:
                maxRange = 9;
                break;
            case 8:
                maxRange = 16;
                break;
            case 9:
                maxRange = 16;
                break;
            default:
                break;
        }

        int lastDist = Integer.MAX_VALUE;
        int nearest = -1;
        int enemy = player ^ 1;
        int idx = 0;
        int numResources = playerStats[enemy][4];
        for (int j = 0; j < numResources; j++) {
            // The enemy's unitData records are 4 ints apart and counted by [4].
            int enemyPos = unitData[enemy][idx + 0];
            int x2 = (enemyPos >>> 8) & 63;
            int y2 = enemyPos & 63;

            int dx = x2 - x1;
            int dy = y2 - y1;

            int dist = dx * dx + dy * dy;
            // Distance 0 is skipped, so a type with range 0 finds nothing and returns below.
            if (dist > 0 && dist <= maxRange) {
                // type 12 in range is taken at once
                if ((unitData[enemy][idx + 3] & 255) == 12) {
                    nearest = idx;
                    break;
                }

                if (dist < lastDist) {
                    lastDist = dist;
                    nearest = idx;
                }
            }

            idx += 4;
        }
        if (nearest < 0) {
            return;
        }
        switch (type) {
            case 4:
            case 8: { // lock on and attack from the current tile
                unitData2[player][unitIndex + 7] &= 0xfff0;
                unitData2[player][unitIndex + 7] |= 1;
                unitData2[player][unitIndex + 5] = (short) unitData[enemy][nearest + 0];
                updateFacing(player, unitIndex, unitData[enemy][nearest + 0] >>> 8, unitData[enemy][nearest + 0] & 255);
                unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                return;
            }

            default: {
                unitData2[player][unitIndex + 2] = (short) unitData[enemy][nearest + 0];
                break;
            }
        }

    }

    private void runTurn() {
        int p0count = playerStats[0][2];
        if (p0count != 0) {
            // [54] packs the scan index (bits 24..30) and the closest squared distance so far
            int p1maxrange = playerStats[1][54];
            int deadPlayer1 = playerStats[1][55];
            int deadPlayer0 = playerStats[0][55];

            int unitIdx = (p1maxrange & 0x7f000000) >> 24;
            int distance = p1maxrange & 0x00ffffff;

            // Once the scan has passed every player-0 unit, pick a mode: 2 when [0][55] is under
            // 1.25 times [1][55] and [1][55] has reached attackThreshold (e.g. 8 gives 8 + 8 / 4 =
            // 10, so 9 or less qualifies); otherwise 1 when the closest unit came within
            // defenseThreshold.
            if (unitIdx >= p0count) {
                this.attackMode = 0;
                if (deadPlayer0 < deadPlayer1 + (deadPlayer1 >> 2) && deadPlayer1 >= this.attackThreshold) {
                    this.attackMode = 2;
                } else if (distance <= this.defenseThreshold) {
                    this.attackMode = 1;
                }

                // Restart the scan at index 0 with the largest 24-bit distance so any unit beats
                // it.
                playerStats[1][54] = 0x00ffffff;
            } else {
                int targetPoint = playerStats[1][8];

                // With no base (-1) the scan does not advance.
                if (targetPoint >= 0) {
                    int targetXTmp = (targetPoint >>> 8);
                    int targetYTmp = targetPoint & 0xff;

                    // The index is advanced before it is read and then stored back with the best
                    // distance, so each call examines one more player-0 unit.
                    unitIdx++;

                    int curXTmp = (unitData2[0][(unitIdx << 3) + 0] >>> 8);
                    int curYTmp = unitData2[0][(unitIdx << 3) + 0] & 0xff;

                    int diffX = targetXTmp - curXTmp;
                    int diffY = targetYTmp - curYTmp;

                    int dist = diffX * diffX + diffY * diffY;
                    if (dist < distance) {
                        distance = dist;
                        playerStats[1][53] = unitData2[0][(unitIdx << 3) + 0];
                    }

                    playerStats[1][54] = (unitIdx << 24) | (distance & 0x00ffffff);
                }
            }
        }

        if (this.allowBuild) {
            // Post-increment: the payout comes once every productionInterval + 1 calls.
            if (this.productionTimer++ >= this.productionInterval) {
                playerStats[1][5] += playerStats[1][57];
                playerStats[1][6] += playerStats[1][57];
                playerStats[1][7] += playerStats[1][57];
                this.productionTimer = 0;
            }

            // The timer is reset only when tryRallyMove succeeds, so an unaffordable unit is
            // retried on every later call.
            if (this.aiTimer++ >= this.aiInterval) {
                scanNextEvent();

                if (tryRallyMove()) {
                    this.aiTimer = 0;
                }
            }

            if (this.buildIndex++ >= this.buildInterval) {
                // Draws a type 0..9 from frameCounter2; a refused order leaves buildIndex past
                // buildInterval and retries next call.
                if (tryBuildOrder(this.frameCounter2 % 10)) {
                    this.buildIndex = 0;
                }
            }
        }

        int slot = 0;
        int p1count = playerStats[1][2];
        if (p1count == 0) {
            return;
        }
        do {
            // Player-1 units of type 0 or 1 in state 0 that have arrived, or whose [1] equals
            // their position, get a new tile of the kind chosen by computeSpeedClass.
            if ((unitData2[1][slot + 3] & 0xff) < 2 && (unitData2[1][slot + 7] & 0xff) == 0
                    && (unitData2[1][slot + 2] == unitData2[1][slot + 0]
                            || unitData2[1][slot + 1] == unitData2[1][slot + 0])) {
                int speedClass = this.computeSpeedClass(1);

                unitData2[1][slot + 2] = findTileNear(unitData2[1][slot + 0], speedClass);
            }

            slot += 8;
        } while (--p1count > 0);

        if (!this.allowBuild) {
            return;
        }

        // p1count has been counted down to zero by the loop above
        int n = p1count;

        int posdata = 0;
        int xy2 = -1;
        int xy3 = -1;
        int max = 0;
        int numUnits = playerStats[1][2];

        switch (this.attackMode) {
            case 1: {
                if (playerStats[1][8] != 0xffffffff) {
                    int mask = this.frameCounter2 & 3;
                    // Aim near player 0's base: x shifts by (frame & 3) - 2, so -2..1, and y by
                    // frame & 1; e.g. frame 5 gives x - 1, y + 1.
                    short attackRandom = (short) (((playerStats[0][8] + (this.frameCounter2 & 1)+ ((mask - 2) << 8))));
                    xy2 = attackRandom;
                    xy3 = (short) playerStats[1][53];
                    n >>= 3;
                    max = numUnits - n;
                }
                break;
            }

            case 2: {
                if (playerStats[0][8] != 0xffffffff) {
                    int mask = this.frameCounter2 & 3;
                    short attackRandom = (short) (((playerStats[0][8] + (this.frameCounter2 & 1)+ ((mask - 2) << 8))));
                    xy2 = attackRandom;
                    n >>= 2;
                    max = numUnits - n;
                }
                break;
            }

            default:
                break;
        }

        if (this.attackMode != 0) {
            if (xy2 >= 0) {
                for (int i = 0; i < max; i++) {
                    if ((unitData2[1][posdata + 3] & 0xff) >= 2
                            && (unitData2[1][posdata + 7] & 15) != 1) {
                        unitData2[1][posdata + 2] = (short) xy2;
                    }
                    posdata += 8;
                }
            }

            if (xy3 >= 0) {
                for (int i = max; i < n; i++) {
                    if ((unitData2[1][posdata + 3] & 0xff) >= 2
                            && (unitData2[1][posdata + 7] & 15) != 1) {
                        unitData2[1][posdata + 2] = (short) xy3;
                    }
                    posdata += 8;
                }
            }

            // Orders are issued once per decision; the next decision waits for another full scan.
            this.attackMode = 0;
        }
    }

    private boolean tryRallyMove() {
        if (this.pendingRally == -1) {
            return true;
        }

        // Only an unaffordable unit returns false; nothing pending or no base counts as done.
        if (!canAfford(1, 1, this.pendingRally)) {
            return false;
        }

        int rallyLoc = playerStats[1][8];
        if (rallyLoc == -1) {
            return true;
        }

        // If no free tile is found the base position itself is used.
        rallyLoc = findFreeTile(rallyLoc);
        int tx = rallyLoc >>> 8;
        int ty = rallyLoc & 255;

        spawnUnit(1, this.pendingRally, tx, ty, 1 << 30, false);
        return true;
    }

    private void scanNextEvent() {
        // the spawn order holds (type, count) pairs; a negative entry ends a group
        int pos;
        for (pos = this.eventIndex; spawnOrder[pos] >= 0; pos += 2) {
            // The first type with fewer units than wanted becomes the pending spawn.
            if (countUnits(1, spawnOrder[pos], false) < spawnOrder[pos + 1]) {
                this.pendingRally = spawnOrder[pos];
                return;
            }
        }
        // a -1 marker moves the next scan on to the following group
        if (spawnOrder[pos] == -1) {
            this.eventIndex = pos + 1;
        }
        this.pendingRally = -1;
    }

    private int findFreeTile(int pos) {
        int result = pos;
        int ring = 0;
        int lo = -2;
        int hi = 2;
        int centerX = pos >>> 8;
        int centerY = pos & 255;
        do {
            // Offsets step by 2: the first pass tries -2, 0, 2 (centre included), the next -3, -1,
            // 1, 3, so the parities alternate as the square grows; 11 passes reach offsets of 12.
            for (int dx = lo; dx <= hi; dx += 2) {
                for (int dy = lo; dy <= hi; dy += 2) {
                    int tx = centerX + dx;
                    int ty = centerY + dy;
                    if ((tx | ty) >= 0 && tx < 64 && ty < 64) {
                        int tile = tx + (ty << 6);
                        // Free means kind bits 8..9 are 0 and the low 12 bits are 0.
                        if ((this.tileFlags[tile] & 768) == 0 && (this.tileFlags[tile] & 4095) == 0) {
                            return (tx << 8) | ty;
                        }
                    }
                }
            }
            lo--;
            hi++;
        } while (ring++ < 10);
        // With no free tile found the input position comes back unchanged.
        return result;
    }

    private short findTileNear(int pos, int kind) {
        // Values 0x301..0x303 from computeSpeedClass give kinds 1..3, each with its own cached
        // tile.
        int resourceKind = kind & 3;
        int fallback = pos;
        int steps = 0;
        int dir = 0;
        int stepInLeg = 0;
        int legs = 0;
        int legLength = 2;
        int x = pos >>> 8 & 63;
        int y = pos & 63;
        short cached = 0;
        switch (resourceKind) {
            case 1:
                cached = this.imageIndex;
                break;
            case 2:
                cached = this.hoverTile;
                break;
            case 3:
                cached = this.frameCount;
                break;
            default:
                break;
        }
        // reuse the last tile found for this kind while it is still occupied
        if (cached >= 0) {
            // The cached tile replaces the start, so when it is no longer occupied the spiral
            // searches around it rather than around pos.
            x = cached >>> 8 & 63;
            y = cached & 63;
            if ((this.tileFlags[x + (y << 6)] & 32767) != 0) {
                return cached;
            }
        }
        // walk outward in a square spiral
        do {
            // Off-map steps are skipped but still counted.
            if (((x | y) & ~63) == 0) {
                int tile = x | (y << 6);
                // A match has both kind bits set and low two bits equal to the kind; it is cached
                // for the next call.
                if ((this.tileFlags[tile] & 768) == 768 && (this.tileFlags[tile] & 3) == resourceKind) {
                    short found = (short) ((x << 8) | y);
                    switch (resourceKind) {
                        case 1:
                            this.imageIndex = found;
                            break;
                        case 2:
                            this.hoverTile = found;
                            break;
                        case 3:
                            this.frameCount = found;
                            break;
                        default:
                            break;
                    }
                    return found;
                }
            }
            switch (dir) {
                case 0:
                    x++;
                    break;
                case 1:
                    y++;
                    break;
                case 2:
                    x--;
                    break;
                case 3:
                    y--;
                    break;
                default:
                    break;
            }
            // Legs run 2, 2, 3, 3, 4, 4 ... tiles, turning after each in the order +x, +y, -x, -y.
            if (++stepInLeg == legLength) {
                stepInLeg = 0;
                legs++;
                dir = (dir + 1) & 3;
                if (legs == 2) {
                    legs = 0;
                    legLength++;
                }
            }
        } while (steps++ < 65536);
        // After 65537 steps without a match the start position is returned.
        return (short) fallback;
    }

    private int computeSpeedClass(int player) {
        int val1 = playerStats[player][5];
        int val2 = playerStats[player][7];
        int val3 = val1 + val2 + playerStats[player][6];

        // 21845 is 65536 / 3; e.g. [5] = 10 of a total of 40 gives 655360 / 40 = 16384, below it.
        // [5] is tested before [7], and the low two bits of the result pick the kind for
        // findTileNear.
        if ((val1 << 16) / val3 < 21845) { // below one third
            return 0x301;
        }
        if ((val2 << 16) / val3 < 21845) { // below one third
            return 0x303;
        }
        return 0x302;
    }

    private boolean tryBuildOrder(int type) {
        // Units in [49] count toward the population, which is capped by [3] and at 50.
        int population = playerStats[1][2] + playerStats[1][49];
        if (population >= playerStats[1][3]) {
            return false;
        }
        if (population >= 50) {
            return false;
        }
        if (!canAfford(1, 0, type)) {
            return false;
        }
        // The type is remapped by player 0's [0]: 2 and 3 swap on whether it is 0, 5 and 6 on
        // whether it is at least 2.
        int level = playerStats[0][0];
        if (level != 0 && type == 2) {
            type = 3;
        }
        if (level == 0 && type == 3) {
            type = 2;
        }
        if (level < 2 && type == 6) {
            type = 5;
        }
        if (level >= 2 && type == 5) {
            type = 6;
        }
        // Type 8 needs at least one type-3 unit.
        if (type == 8 && countUnits(1, 3, true) == 0) {
            return false;
        }
        // Type 0 shares index 0 with type 1; [57 + i] plus [66 + i] may not reach the cap [75 +
        // i], for i 0..8.
        int index = type - 1;
        if (index < 0) {
            index = 0;
        }
        if (playerStats[1][57 + index] + playerStats[1][66 + index] >= playerStats[1][75 + index]) {
            return false;
        }
        queueUnit(1, type);
        return true;
    }

    private int findNearestDropSite(int player, int pos, int kind) {
        // -1 means no base; the caller's own position is then returned.
        int base = playerStats[player][8];
        if (base == -1) {
            return pos;
        }
        // Kind 16 uses the single site [9], kinds 32 and 48 use [10] and [11]; a site of 0 counts
        // as absent, and a site at equal distance wins over the base, with [11] winning a tie with
        // [10].
        switch (kind & 0xf0) {
            case 16: {
                int site = playerStats[player][9];
                if (site > 0) {
                    int x = pos >>> 8;
                    int y = pos & 0xff;
                    int dx = (base >>> 8) - x;
                    int dy = (base & 0xff) - y;
                    int baseDist = dx * dx + dy * dy;
                    int sx = (site >>> 8) - x;
                    int sy = (site & 0xff) - y;
                    if (sx * sx + sy * sy <= baseDist) {
                        return site;
                    }
                }
                return base;
            }
            case 32:
            case 48: {
                int nearest = base;
                int x = pos >>> 8;
                int y = pos & 0xff;
                int dx = (base >>> 8) - x;
                int dy = (base & 0xff) - y;
                int bestDist = dx * dx + dy * dy;
                for (int k = 0; k < 2; k++) {
                    int site = playerStats[player][10 + k];
                    if (site > 0) {
                        int sx = (site >>> 8) - x;
                        int sy = (site & 0xff) - y;
                        int dist = sx * sx + sy * sy;
                        if (dist <= bestDist) {
                            bestDist = dist;
                            nearest = site;
                        }
                    }
                }
                return nearest;
            }
            default:
                return pos;
        }
    }

    private void drawSelectionRing(Graphics graphics) {
        int ox = cameraX - viewX;
        int oy = cameraY - viewY;
        int fcol = 0xFFFFFF;
        int lcol = 0x7F007F;
        int size = effectBaseY;

        for (int i = 0; i < 2; i++) {
            // Colour steps from 0xFFFFFF to 0x80FF80 and then 0x01FF01; the inner diamond uses
            // (size + 31) / 2, e.g. 64 gives 47.
            int c = fcol - lcol;
            graphics.setColor(c);

            // Diamond of half-width size and half-height size / 2.
            graphics.drawLine(ox + size, oy, ox, oy + (size >> 1));
            graphics.drawLine(ox, oy + (size >> 1), ox - size, oy);
            graphics.drawLine(ox - size, oy, ox, oy - (size >> 1));
            graphics.drawLine(ox, oy - (size >> 1), ox + size, oy);

            fcol = c;
            size = ((size + 31) >> 1);
        }

        // move the ring size toward 32 and count down its lifetime
        effectBaseY = ((effectBaseY + 32) >> 1);
        effectLife--;
    }

    private void runCommandScript() {
        int currentPos = 0;
        int start;

        // The script ends at a byte of 127; negative bytes are operands and are skipped.
        while (levelData[currentPos] != 127) {
            start = currentPos;

            if (levelData[currentPos] < 0) {
                currentPos = skipOperand(currentPos);
                continue;
            }

            int conditionResult = checkCondition(currentPos);

            // A non-negative result runs that entry from its start; a negative one is negated and
            // passed to skipToEnd.
            if (conditionResult >= 0) {
                currentPos = runScript(conditionResult, start);
            } else {
                currentPos = skipToEnd(-conditionResult);
            }
        }

        // Every pass over the script advances all four counters once.
        for (int i = 0; i < 4; i++) {
            playerCounters[i]++;
        }

        this.entryCount2 = 0;
    }
}
