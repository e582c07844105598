package IxdeVik;

import com.jalvirel.mad.GameApp;
import javax.microedition.lcdui.CommandListener;

final class GameScreen extends GameApp implements CommandListener {

  public int mode2;
  public int actionCode2;
  public int currentState;
  public int frameCounter;
  public int frameCounter2;
  public int scrollX;
  public int scrollY;
  public int scrollX2;
  public int scrollY2;

  public int viewWidth;
  public int lastInput;

  public int tileScale = 256;
  public int[] numericValues;
  public int[] valueTable;
  public short[] tileFlags;
  public short[][] selectedObj;
  public int[][] unitData;
  public int[][] playerStats;

  public byte[] techFlags;
  public byte[] directionOffsets;

  public boolean dirty;
  public short[][] unitData2;

  private void updateCellStates() {
    // Nonzero on 8 of every 16 values of frameCounter2, so idle health only rises during those
    // halves.
    int ts = frameCounter2 & 8;
    int p = 0;
    while (p < 2) {
      int off = 0;
      int u = 0;
      while (u < playerStats[p][2]) {
        switch (unitData2[p][off + 7] & 0xf) {
          case 0:
            if (ts != 0
                && unitData2[p][off + 0] == unitData2[p][off + 2]
                && (unitData2[p][off + 4] & 0xff) < 0xff) {
              // The low byte is below 0xff, so the increment can't carry into the high byte.
              unitData2[p][off + 4]++;
            }
            refreshUnit(p, off);
            break;
          case 3:
            refreshUnit(p, off);
            break;
          case 1:
            {
              // The high byte counts attack ticks. Types 4 and 8 strike once it reaches 0xf00 (15
              // ticks), others at 0x800 (8 ticks).
              int frac = unitData2[p][off + 7] & 0x7f00;
              int i = frac + 256;
              int cx = unitData2[p][off + 5] >>> 8;
              int cell = cx + ((unitData2[p][off + 5] & 0xff) << 6);
              int owner = (tileFlags[cell] & 0xc00) >> 10;
              if (owner != p && (tileFlags[cell] & 0xfff) != 0) {
                boolean flag = false;
                int type = unitData2[p][off + 3] & 0xff;
                if (type == 4 || type == 8) {
                  if (i >= 0xf00) {
                    flag = true;
                  }
                } else if (i >= 0x800) {
                  flag = true;
                }

                if (flag) {
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                  resolveCombat(p, off, cell, owner);
                } else {
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] + ((short) (i & 0x7f00)));
                }
              } else {
                // The target cell emptied or belongs to this player, so the attack ends and the
                // unit goes idle.
                unitData2[p][off + 7] = 0;
              }
              break;
            }
          case 4:
            {
              int i = unitData2[p][off + 7] & 0x7f00;
              i += 256;
              bumpCounter(p, off);
              unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
              unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | ((short) i));
              break;
            }
          case 2:
            {
              // Gathering countdown. When it reaches zero the unit carries one load (state 3, kind
              // bits kept) and the tile's amount in bits 2..6 drops by one.
              int timer = unitData2[p][off + 7] >>> 8;
              timer--;
              if (timer == 0) {
                unitData2[p][off + 2] =
                    (short) pickTargetAt(p, unitData2[p][off + 0], unitData2[p][off + 7]);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xf0);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | 3);
                int cell = unitData2[p][off + 5] >>> 8 | (unitData2[p][off + 5] & 0xff) << 6;
                int amount = (tileFlags[cell] & 0x7c) >> 2;
                amount--;
                // While some is left, the tile keeps the new amount with bit 7 set, and the break
                // skips the neighbour search. Once the amount hits zero, the tile's low twelve
                // bits are cleared and an adjacent tile of the same kind is looked for.
                if (amount == 0 || (tileFlags[cell] & 0x300) != 768) {
                  if ((tileFlags[cell] & 0x300) == 768) {
                    tileFlags[cell] = (short) (tileFlags[cell] & 0xf000);
                  }

                } else {
                  tileFlags[cell] = (short) (tileFlags[cell] & 0xff83);
                  tileFlags[cell] |= (short) (amount << 2);
                  tileFlags[cell] |= (short) 128;
                  break;
                }
                for (int i = 0; i < 8; i++) {
                  int cx = unitData2[p][off + 5] >>> 8;
                  int cy = unitData2[p][off + 5] & 0xff;
                  int nx = cx + directionOffsets[i << 1];
                  int ny = cy + directionOffsets[(i << 1) + 1];
                  // Rejects any coordinate outside 0..63, negatives included. The grid is 64 by 64
                  // with index x + y * 64.
                  if (((nx | ny) & 0xffffffc0) == 0) {
                    int near = nx + (ny << 6);
                    if ((tileFlags[near] & 0x300) == 768
                        && (unitData2[p][off + 7] & 0xf0) >> 4 == (tileFlags[near] & 3)) {

                      unitData2[p][off + 5] = (short) (nx << 8 | ny);
                      // Takes the first match and ends the search.
                      i = 10;
                    }
                  }
                }
              } else {
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | (short) (timer << 8));
              }
              break;
            }
        }
        off += 8;
        u++;
      }
      p++;
    }
  }

  /**
   * Called when a unit stops on the cell it was heading for. The tile's bits 8..9 pick the case:
   * 0x100 is a unitData entry, 0x200 a unitData2 entry, 0x300 a resource.
   */
  private void assignCell(int player, int unitOff, int x, int y) {
    // CIRCUMSTANCES FOR ASSIGNING A UNIT TO THE CELL IT HAS REACHED
    int tileVar = 0;
    int cell = x + (y << 6);
    switch (tileFlags[cell] & 0x300) {
      case 256:
        {
          int owner = (tileFlags[cell] & 0xc00) >> 10;
          if (owner == player) {
            if ((unitData2[player][unitOff + 3] & 0xff) < 2) {
              if ((unitData2[player][unitOff + 7] & 0xf) == 3) {
                // Bits 4..7 hold the carried kind plus one. The delivery is playerStats[50 + kind]
                // scaled by tileScale / 256 for player 1. For example, with tileScale 384 a base
                // of 10 gives 15, and playerStats[90] rises by 1 (384 >> 8).
                int i = ((unitData2[player][unitOff + 7] & 0xf0) >> 4) - 1;
                tileVar = 0;
                unitData2[player][unitOff + 7] = (short) tileVar;
                int scale = 256;
                if (player == 1) {
                  scale = tileScale;
                }
                playerStats[player][5 + i] += playerStats[player][50 + i] * scale >> 8;
                playerStats[player][90] += scale >> 8;
                dirty = true;
                if (player == 0) {
                  unitData2[player][unitOff + 2] = unitData2[player][unitOff + 5];
                  unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
                } else {
                  int target = unitData2[player][unitOff + 5];
                  int targetCell = (target >>> 8) + ((target & 0xff) << 6);
                  int speedClass = computeSpeedClass(player);
                  // Player 1 goes back to the same source only if computeSpeedClass matches the
                  // tile's kind and type bits (0x303). Otherwise findTileNear searches.
                  if (speedClass == (tileFlags[targetCell] & 0x303)) {
                    unitData2[player][unitOff + 2] = unitData2[player][unitOff + 5];
                    unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
                  } else {
                    findTileNear(unitData2[player][unitOff + 0], speedClass);
                  }
                }
              } else {
                // Not carrying: an entry whose health byte is below 0xff puts the unit into state
                // 4, which bumpCounter drives.
                int slot = (tileFlags[cell] & 0xff) << 2;
                if ((unitData[player][slot + 2] & 0xff) < 0xff) {
                  tileVar = 4;
                  unitData2[player][unitOff + 7] = (short) 4;
                  unitData2[player][unitOff + 5] = (short) (x << 8 | y);
                }
              }
            }
          } else {
            tileVar = 1;
            unitData2[player][unitOff + 7] = (short) 1;
            int slot = (tileFlags[cell] & 0xff) << 2;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            unitData[owner][slot + 2] |= 0x80000000;
          }
          break;
        }
      case 512:
        {
          int owner = (tileFlags[cell] & 0xc00) >> 10;
          if (owner == player) {
            tileVar = 0;
            unitData2[player][unitOff + 7] = (short) 0;
          } else {
            tileVar = 1;
            unitData2[player][unitOff + 7] = (short) 1;
            int slot = (tileFlags[cell] & 0xff) << 3;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            // x and y are reused for the attacker's own cell. The defender targets it and turns
            // opposite the attacker ((facing + 4) & 7).
            x = unitData2[player][unitOff + 0] >>> 8;
            y = unitData2[player][unitOff + 0] & 0xff;
            unitData2[owner][slot + 5] = (short) (x << 8 | y);
            unitData2[owner][slot + 7] =
                (short) (unitData2[owner][slot + 7] & 0xfff0);
            unitData2[owner][slot + 7] |= 1;
            unitData2[owner][slot + 6] =
                (short)
                    (((unitData2[player][unitOff + 6] & 0xff) + 4)
                        & 7);
            updateFacing(owner, slot, x, y);
          }
          break;
        }
      case 768:
        {
          if ((tileFlags[cell] & 3) != 0
              && unitData2[player][unitOff + 3] <= 1) {

            // 0x6602 starts gathering: state 2 in the low nibble, a countdown of 0x66 (102) ticks
            // in the high byte, and the resource kind from the tile's low two bits in bits 4 and
            // 5.
            tileVar = ((tileFlags[cell] & 3) << 4) | 0x6602;
            unitData2[player][unitOff + 7] = (short) tileVar;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
          }
        }
    }
    // Every branch's state ends up as tileVar. Paths that set nothing leave the unit idle in state
    // 0: a non-worker on its own entry, a worker carrying nothing to an entry at full 0xff, or a
    // resource tile of kind 0.
    unitData2[player][unitOff + 7] = (short) tileVar;
  }

  private void resolveCombat(int player, int actor, int cell, int p) {
    int type = unitData2[player][actor + 3] & 0xff;
    switch (tileFlags[cell] & 0x300) {
      case 256:
        {
          int slot = (tileFlags[cell] & 0xff) << 2;
          int currDp = unitData[p][slot + 2] & 0xff;
          int tpTime = unitData[p][slot + 3] & 0xff;
          // Damage is (attack << 4) / defence. For example, attack 6 against defence 4 removes 24
          // points. The defence entry must be nonzero or the division throws.
          currDp -=
              (playerStats[player][13 + type] << 4)
                  / playerStats[p][33 + tpTime];
          if (currDp > 0) {
            unitData[p][slot + 2] = (unitData[p][slot + 2] & 0xffffff00);
            // Keeps the upper bits, stores the new health and sets bits 31 and 28.
            unitData[p][slot + 2] = unitData[p][slot + 2] | currDp | 0x80000000 | 0x10000000;
          } else {
            removeUnit2(p, tileFlags[cell] & 0xff);
            unitData2[player][actor + 7] = 0;
          }
          if (p == 0) {
            loadMessages();
          }
          break;
        }
      case 512:
        {
          int slot = (tileFlags[cell] & 0xff) << 3;
          int currDp = unitData2[p][slot + 4] & 0xff;
          int quartersCount = unitData2[p][slot + 3] & 0xff;
          currDp -=
              (playerStats[player][13 + type] << 4)
                  / playerStats[p][23 + quartersCount];
          if (currDp > 0) {
            unitData2[p][slot + 4] = (short) (unitData2[p][slot + 4] & 0xff00);
            unitData2[p][slot + 4] = (short) (unitData2[p][slot + 4] | ((short) currDp | 4096));
            // A surviving unit targets the attacker's position.
            unitData2[p][slot + 2] = unitData2[player][actor + 0];
          } else {
            removeUnit(p, tileFlags[cell] & 0xff);
            unitData2[player][actor + 7] = 0;
          }
          break;
        }
    }
  }

  private void bumpCounter(int player, int actor) {
    int cx = unitData2[player][actor + 5] >>> 8;
    int i = unitData2[player][actor + 5] & 0xff;
    i = cx + (i << 6);
    i = (tileFlags[i] & 0xff) << 2;
    int value = unitData[player][i + 2] & 0xff;
    // Half the time the health byte goes up by one. Reaching 0x100 would overflow it, so the unit
    // stops instead and the health stays at 0xff.
    if ((nextRandom() & 1) == 0) {
      value++;
    }
    if (value <= 0xff) {
      unitData[player][i + 2] = (unitData[player][i + 2] & 0xffffff00);
      unitData[player][i + 2] = (unitData[player][i + 2] | value | 0x80000000);
    } else {
      unitData2[player][actor + 7] = (short) 0;
    }
  }

  private int spawnUnit(int i, int kind, int x, int y, int flags, boolean charge) {
    int slot = playerStats[i][4];
    // CHECK FOR A SPACE
    if (slot >= 44) {
      return -1;
    }
    playerStats[i][88]++;
    addEntry(i, 3, kind);
    x &= 0x3f;
    y &= 0x3f;
    int cellIdx = x + (y << 6);
    // Keeps the tile's top four bits and writes 0x100, the owner in bits 10..11, and the slot
    // index.
    tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & 0xf000);
    tileFlags[cellIdx] = (short) (tileFlags[cellIdx]
                                      | (256 | (i << 10 & 3072) | (slot & 255)));

    // From here slot is the offset into unitData (4 ints per entry). This offset is what is
    // returned and stored in selectedObj.
    slot <<= 2;
    // Flag 0x40000000 suppresses the reveal here and the +5 to playerStats[i][3] below.
    if (i == 0 && (flags & 0x40000000) == 0) {
      markRadius(x, y, 3);
    }
    switch (kind) {
      case 1:
        if (currentState != 6) {
          // Two position slots, where -1 means free. Once the first is taken, player 0 also clears
          // techFlags[11].
          if (playerStats[i][10] == -1) {
            playerStats[i][10] = x << 8 | y;
          } else {
            if (playerStats[i][11] == -1) {
              playerStats[i][11] = x << 8 | y;
            }
            if (i == 0) {
              techFlags[10 + kind] = (byte) 0;
            }
          }
        }
        break;
      case 9:
        playerStats[i][8] = x << 8 | y;
        if ((flags & 0x40000000) == 0) {
          playerStats[i][3] += 5;
        }
        break;
      case 11:
        if ((flags & 0x40000000) == 0) {
          playerStats[i][3] += 5;
        }
        break;
      case 0:
        playerStats[i][9] = x << 8 | y;
        break;
      case 12:
        if ((flags & 0x40000000) == 0) {
          int entry = playerStats[i][48] << 2;
          selectedObj[i][entry + 0] = (short) slot;
          selectedObj[i][entry + 1] = (short) 1000;
          selectedObj[i][entry + 2] = (short) ((x << 8) + y);
          selectedObj[i][entry + 3] = (short) 0;
          // The selectedObj offset is kept in bits 24 and up of kind, which goes into both field 1
          // and field 3. removeUnit2 reads it back from field 3.
          kind |= entry << 24;
          playerStats[i][48]++;
        }
        break;
    }
    // X AND Y COORDS
    unitData[i][slot + 0] = (x << 8) + y;
    unitData[i][slot + 1] = kind;
    unitData[i][slot + 2] = flags;
    unitData[i][slot + 3] = kind;
    int type = kind & 0xff;
    playerStats[i][4]++;
    if (charge) {
      int extra = 0;
      if (type == 12) {
        // For type 12, the id passed to deductResources is raised by techFlags 36, 40 and 43.
        extra = techFlags[36] + 0;
        extra = techFlags[40] + extra;
        extra = techFlags[43] + extra;
      }
      deductResources(i, 1, type + extra);
    }
    if (type != 1 && type != 11 && type != 12 && i == 0) {
      techFlags[10 + type] = (byte) 0;
    }
    return slot;
  }

  // Counts the player's entries of the given type, optionally only those without the 0x40000000 flag.
  private int countUnits(int i, int type, boolean skipFlagged) {
    int counter = 0;
    int off = 0;
    int end = playerStats[i][4];
    for (int u = 0; u < end; ++u) {
      if ((unitData[i][off + 3] & 0xff) == type) {
        if (!skipFlagged) {
          counter++;
        } else if ((unitData[i][off + 2] & 0x40000000) == 0) {
          counter++;
        }
      }
      off += 4;
    }
    return counter;
  }

  private void removeUnit2(int i, int j) {
    // Swap-remove: the last entry is copied into slot j and its tile is repointed to j. Entries
    // stay packed in 0..count-1, so any held index of the last entry changes.
    int last = playerStats[i][4] - 1;
    playerStats[i][89]++;
    int unitOff = j << 2;
    int connOff = last << 2;
    int pos = unitData[i][unitOff + 0];
    int cellIdx = (pos >>> 8 & 63) + ((pos & 63) << 6);
    // REMOVE UNIT FROM CELL INDEX
    if (i == 0) {
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & 0xf000);
    } else {
      // Player 1's tile is reset to 0x8000, wiping its top bits too. Player 0 keeps them.
      tileFlags[cellIdx] = (short) 0x8000;
    }
    int type = unitData[i][unitOff + 3] & 0xff;
    if (i == 0) {
      techFlags[10 + type] = (byte) 1;
      // Bits 16..23 of field 3 are subtracted from the matching playerStats counter.
      int amount = (unitData[i][unitOff + 3] & 0xff0000) >> 16;
      switch (type) {
        case 2:
          techFlags[7] = (byte) 0;
          playerStats[0][72] -= amount;
          break;
        case 3:
          techFlags[9] = (byte) 0;
          playerStats[0][74] -= amount;
          break;
        case 6:
          techFlags[8] = (byte) 0;
          playerStats[0][73] -= amount;
          break;
        case 7:
          techFlags[4] = (byte) 0;
          playerStats[0][69] -= amount;
          break;
        case 8:
          if (playerStats[0][0] > 1) {
            techFlags[6] = (byte) 0;
            playerStats[0][71] -= amount;
          } else {
            techFlags[5] = (byte) 0;
            playerStats[0][70] -= amount;
          }
          break;
        case 10:
          if (playerStats[0][0] == 0) {
            techFlags[2] = (byte) 0;
            playerStats[0][67] -= amount;
          } else {
            techFlags[3] = (byte) 0;
            playerStats[0][68] -= amount;
          }
          break;
        case 11:
          if (countUnits(0, 11, true) == 0) {
            techFlags[0] = (byte) 0;
            playerStats[0][66] -= amount;
          }
          break;
      }
    }
    addEntry(i, 1, type);
    switch (type) {
      case 1:
        {
          int p = unitData[i][unitOff + 0];
          if (p == playerStats[i][10]) {
            playerStats[i][10] = -1;
          } else if (p == playerStats[i][11]) {
            playerStats[i][11] = -1;
          }
          break;
        }
      case 9:
        if (i == 0) {
          handleCommand(0, 78, 1);
        } else if (mode2 != 32 || this.actionCode2 == 0) {
          handleCommand(0, 78, 0);
        }
        break;
      case 11:
        if ((unitData[i][unitOff + 2] & 0x40000000) == 0) {
          playerStats[i][3] -= 5;
        }
        dirty = true;
        break;
      case 0:
        playerStats[i][9] = -1;
        break;
      case 12:
        {
          if ((unitData[i][unitOff + 2] & 0x40000000) != 0) {
            break;
          }
          int count = playerStats[i][48];
          int entry = unitData[i][unitOff + 3] >>> 24 & 0xff;
          int lastEntry = count - 1 << 2;
          // The selectedObj table is packed the same way. The last 4-short entry moves into the
          // freed one, and its owner's field 3 is rewritten with the new offset, its position and
          // type 12. movedSlot is already a unitData offset.
          if (lastEntry != entry) {
            for (int k = 0; k < 4; k++) {
              selectedObj[i][entry + k] = selectedObj[i][lastEntry + k];
            }
            short movedSlot = selectedObj[i][lastEntry + 0];
            int movedPos = selectedObj[i][entry + 2] & 0xffff;
            unitData[i][movedSlot + 3] = entry << 24 | movedPos << 8 | 0xc;
          }
          playerStats[i][48]--;
          break;
        }
    }
    if (unitOff != connOff) {
      pos = unitData[i][connOff];
      connOff++;
      cellIdx = (pos >>> 8 & 63) + ((pos & 63) << 6);
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & ~0xff);
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] | j);
      // move the last entry into the freed slot
      unitData[i][unitOff] = pos;
      unitOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
      unitOff++;
      connOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
      unitOff++;
      connOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
    } else {
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff] = 0;
    }
    playerStats[i][4]--;
  }

  private boolean stepUnit(int p, int u) {
    int off = u << 3;
    short pos = unitData2[p][off + 0];
    short target = unitData2[p][off + 2];
    if (target == pos) {
      return false;
    }
    short prev = unitData2[p][off + 1];
    int y = pos & 0xff;
    int x = pos >>> 8;
    short occupant = (short) (tileFlags[x + (y << 6)] & 0xfff);
    int oldX = x;
    int oldY = y;
    int targetY = target & 0xff;
    int targetX = target >>> 8;
    int dx = targetX - x;
    int stepX = 1;
    if (dx == 0) {
      stepX = 0;
    } else if (dx < 0) {
      stepX = -1;
      dx = -dx;
    }
    int dy = targetY - y;
    int stepY = 1;
    if (dy == 0) {
      stepY = 0;
    } else if (dy < 0) {
      stepY = -1;
      dy = -dy;
    }
    // The line-stepping error term lives in the high byte of field 3, read signed through the
    // short shift. The low byte is kept by the masks below.
    int err = unitData2[p][off + 3] >> 8;
    if (dx > dy) {
      if ((err = err + dy) << 1 >= dx) {
        y += stepY;
        err -= dx;
      }
      x += stepX;
    } else {
      if ((err = err + dx) << 1 >= dy) {
        x += stepX;
        err -= dy;
      }
      y += stepY;
    }
    if ((x & 0xff) > 63) {
      oldX = x;
    }
    if ((y & 0xff) > 63) {
      oldY = y;
    }
    unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
    unitData2[p][off + 3] |= (short) err << 8;
    int next = (x << 8) + y;
    // Stepping back onto the previous cell is also refused, so a unit can't swing between two
    // cells.
    if ((tileFlags[x + (y << 6)] & 0xfff) != 0 || next == prev) {
      unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
      if (next == unitData2[p][off + 2]) {
        short current = unitData2[p][off + 0];
        unitData2[p][off + 1] = current;
        unitData2[p][off + 0] = (short) next;
        setDirection(p, off >> 3);
        unitData2[p][off + 6] = (short) (unitData2[p][off + 6] & 255);
        unitData2[p][off + 2] = current;
        // The position is moved to the target only long enough for setDirection to read the step.
        // Position and target are then both put back to the current cell, so the unit stays off
        // the occupied target and assignCell decides what it does there.
        unitData2[p][off + 0] = current;
        assignCell(p, off, x, y);
        return false;
      }
      // Blocked, so up to seven other directions are tried from the table at directionOffsets[16 +
      // facing * 8]. Each entry there is itself an offset to a dx, dy pair at the head of the same
      // array.
      int dirIdx = ((unitData2[p][off + 6] & 255) << 3) + 16;
      x = oldX;
      y = oldY;
      int k;
      for (k = 0; k < 7; k++) {
        byte dir = directionOffsets[dirIdx++];
        int nx = x + directionOffsets[dir];
        int ny = y + directionOffsets[dir + 1];
        if (((nx | ny) & 0xffffffc0) == 0
            && (tileFlags[nx + (ny << 6)] & 0xfff) == 0
            && (nx << 8 | ny) != prev) {
          x = nx;
          y = ny;
          unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
          // Setting k to 10 ends the loop with k at 11, so k == 7 below means all seven were tried
          // and none was free.
          k = 10;
        }
      }
      if (k == 7) {
        unitData2[p][off + 6] = (short) (unitData2[p][off + 6] & 255);
        return false;
      }
    }
    int newX = x & 63;
    int newY = y & 63;
    // The occupant bits move with the unit. The top four tile bits are left as they were on both
    // cells.
    tileFlags[oldX + (oldY << 6)] = (short) (tileFlags[oldX + (oldY << 6)] & 0xfffff000);
    tileFlags[newX + (newY << 6)] =
        (short) (tileFlags[newX + (newY << 6)] & 0xfffff000 | occupant);
    unitData2[p][off + 1] = unitData2[p][off + 0];
    unitData2[p][off + 0] = (short) (newX << 8 | newY);
    return true;
  }

  // FACING FROM THE LAST STEP
  private void setDirection(int p, int u) {
    int off = u << 3;
    int dx = (unitData2[p][off + 0] & 0xff00) >>> 8;
    int dy = unitData2[p][off + 0] & 0xff;

    // Encodes previous minus current as one byte per axis: 256 means x fell by one, 1 means y fell
    // by one, and 65280 and 255 are the opposite ways. The four straight directions set or clear
    // bits 13 and 14 of field 4, while diagonals change only one of them. No move leaves dir 0 and
    // field 4 unchanged.
    int enc = (((unitData2[p][off + 1] & 0xff00) >>> 8) - dx) << 8 & 0xff00;
    enc = enc | ((unitData2[p][off + 1] & 0xff) - dy) & 0xff;

    int dir = 0;
    switch (enc) {
      case 1:
        dir = 2;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 255:
        dir = 6;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 256:
        dir = 0;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 257:
        dir = 1;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        break;
      case 511:
        dir = 7;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 65280:
        dir = 4;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 65281:
        dir = 3;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 65535:
        dir = 5;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        break;
    }
    // The high byte 0x0f is set along with the facing. stepUnit clears it with & 255.
    unitData2[p][off + 6] = (short) (dir | 0xf00);
  }

}
