package IxdeVik;

import com.jalvirel.mad.GameApp;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the level-script interpreter, the scrolling text panel and the credits animation; all of
 * them share these public fields.
 */
final class GameScreen extends GameApp implements CommandListener {

  public int screenWidth;
  public int screenHeight;
  public int scrollY2;
  public int viewWidth;
  public int animationStep;
  public int lastInput;
  public boolean needsRedraw = false;
  public boolean needsRepaint = false;
  public String[] messages;
  public int lineHeight;
  public int frameCounter;
  public Font font;
  public int[][] playerStats;
  public int currentState;
  public int currentMode;
  public int mode2;
  public int actionCode2;
  public int screenId;
  public int musicTrack;
  public int[] numericValues;
  public int[] colorPalette;
  public int campaignStep;
  public int frameCounter2;
  public byte[] techFlags;
  public String[] itemNames;
  public int buildProgress;
  public int pendingArg;
  public int restartIndex;
  public int eventTimer;
  public int alarmTimer;
  public int maxLineWidth;
  public int scrollPos;
  public int maxScroll;
  public int buildQueue;
  public int buildSlot;
  public int expectedType;
  public int expectedKind;
  public int animTick;
  public int pendingAction;
  public int actionCode;
  public String playerName;
  public String hintTop;
  public String hintBottom;
  public int clipLeft;
  public int clipRight;
  public int clipY;
  public int bottomY;
  public boolean dirty2;
  public int[] entryIds;
  public int entryCount2;
  public int[] entries;
  /**
   * Rules sit back to back from offset 0: a condition opcode with its operands, then actions up to
   * the marker 126. A negated condition opcode makes the rule fail without breaking traversal.
   */
  public byte[] levelData;
  public int[] playerCounters;
  public static int seedA = 12;
  public static int seedB = 45;
  public int currentScene;
  /**
   * Each unit takes 8 shorts. Slot 0 packs tile x in the high byte and y in the low byte, and the
   * low byte of slot 3 is the status that action 7 filters on.
   */
  public short[][] unitData2;
  public int bank = 0;

  // Evaluates one script condition; returns the position after it, negated when the condition fails.
  private int checkCondition(int pc) {
      switch (levelData[pc++]) {
          case 1:
              boolean negate = (levelData[pc++] & 0xFF) == 1;
              int unitCode = levelData[pc++] & 0xFF;
              int unitType = levelData[pc++] & 0xFF;
              int minX = levelData[pc++] & 0xFF;
              int minY = levelData[pc++] & 0xFF;
              int stateW = levelData[pc++] & 0xFF;
              int stateX = levelData[pc++] & 0xFF;
              // With negate set, pc is flipped here so that the later "return -pc" and "return pc"
              // swap meaning. A failed check then reports success.
              if (negate) {
                  pc = -pc;
              }
              // 8 shorts per unit, so unit 3 starts at index 24.
              int unitBase = unitType << 3;
              if ((this.unitData2[unitCode][unitBase + 6] & 0xFF00) != 0) {
                  return -pc;
              }
              short tile;
              int tileX = ((tile = this.unitData2[unitCode][unitBase + 0]) >>> 8);
              int tileY = tile & 0xFF;

              // Half-open rectangle: with minX 10 and width 4, only x 10 to 13 pass.
              if ((tileX < minX) || (tileY < minY)
                      || (tileX >= minX + stateW)
                      || (tileY >= minY + stateX)) {
                  return -pc;
              }
              return pc;
          case 2:
              int resourceId = levelData[pc++];
              // The stored byte is scaled by 10, so a byte of 5 needs a counter of at least 50.
              negate = (levelData[pc++] & 0xFF) * 10 <= this.playerCounters[resourceId];
              if (negate) {
                  return pc;
              }
              break;
          case 3:
              negate = levelData[pc++] == this.currentState;
              if (negate) {
                  return pc;
              }
              break;
          case 4:
              negate = (levelData[pc++] & 0xFF) == 1;
              int buildKind = levelData[pc++] & 0xFF;
              // The id byte is shifted before comparing, so a byte of 3 matches buildQueue 768.
              int buildId = (levelData[pc++] & 0xFF) << 8;
              byte buildSlot = levelData[pc++];
              byte buildType = levelData[pc++];

              if (negate) {
                  pc = -pc;
              }

              if (this.expectedKind != buildKind) {
                  return -pc;
              }
              if (this.expectedType != buildType) {
                  return -pc;
              }
              if (this.buildQueue != buildId) {
                  return -pc;
              }
              // A slot of -1 accepts any slot.
              if ((buildSlot != -1) && (this.buildSlot != buildSlot)) {
                  return -pc;
              }

              return pc;
          case 5:
              // The id is masked to 0..255, so findEntry's any-player match for negative ids is
              // never used from here.
              int entryId = levelData[pc++] & 0xFF;
              int entryKey = levelData[pc++] & 0xFF;
              byte entryValue = levelData[pc++];
              int found;
              if ((found = findEntry(entryId, entryKey)) < 0) {
                  return -pc;
              }
              // -1 accepts any stored value. A wanted value of 0 also accepts a stored 1; any
              // other value must match exactly.
              if (entryValue != -1 && found != entryValue) {
                  if (entryValue == 0 && found < 2) {
                      return pc;
                  }
                  return -pc;

              }

              return pc;

          case 6:
              int techCode = levelData[pc++] & 0xFF;
              int techLevel = levelData[pc++] & 0xFF;
              if (this.techFlags[techCode] == techLevel) {
                  return pc;
              }
              break;
          case 7:
              int statPlayer = levelData[pc++] & 0xFF;
              int statIndex = levelData[pc++] & 0xFF;
              int compareMode = levelData[pc++] & 0xFF;
              int compareValue = levelData[pc++] & 0xFF;
              // Modes 0, 1 and 2 test equal, greater and less. Any other mode always fails.
              if (compareMode == 0) {
                  if (this.playerStats[statPlayer][statIndex] == compareValue) {
                      return pc;
                  }
              } else if (compareMode == 1) {
                  if (this.playerStats[statPlayer][statIndex] > compareValue) {
                      return pc;
                  }
              } else if (compareMode == 2 && this.playerStats[statPlayer][statIndex] < compareValue) {
                  return pc;
              }
              break;
      }
      // Unknown or negated opcodes end up here and always fail.
      return -pc;
  }

  // Runs script actions until the end marker 126.
  private int runScript(int pc, int linkDest) {
      // There is no bound on this loop. Every action list must end in 126, and unknown opcodes are
      // skipped as single bytes.
      while (true) {
          switch (levelData[pc++]) {
              case 0:
                  int hpCode = levelData[pc++] & 0xFF;
                  int dialogSub = levelData[pc++] & 0xFF;
                  handleCommand(hpCode, this.musicTrack, dialogSub);
                  break;
              case 1:
                  int jumpPc = levelData[pc++] & 0xFF;
                  // Re-enables rule number jumpPc by making its condition opcode positive again.
                  // It has no effect if the rule is already enabled.
                  if (levelData[jumpPc = skipOperands(jumpPc)] < 0) {
                      levelData[jumpPc] = (byte) -levelData[jumpPc];
                  }
                  break;
              case 2:
                  // Not masked, so a negative operand targets linkDest instead of a numbered rule.
                  // Making the opcode negative stops that rule's condition from passing.
                  int unhidePc = levelData[pc++];
                  int unhideTarget = linkDest;
                  if (unhidePc >= 0) {
                      unhideTarget = skipOperands(unhidePc);
                  }
                  if (levelData[unhideTarget] > 0) {
                      levelData[unhideTarget] = (byte) -levelData[unhideTarget];
                  }
                  break;
              case 3:
                  int playerIdx = levelData[pc++];
                  this.playerCounters[playerIdx] = 0;
                  break;
              case 4:
                  // The operand byte is skipped unread. Opcodes 4 and 5 differ only in the last
                  // argument passed to the scene-78 branch of handleCommand.
                  pc++;
                  handleCommand(0, 78, 0);
                  break;
              case 5:
                  pc++;
                  handleCommand(0, 78, 1);
                  break;
              case 6:
                  int spawnX = levelData[pc++] & 0xFF;
                  int spawnY = levelData[pc++] & 0xFF;
                  int spawnType = levelData[pc++] & 0xFF;
                  int spawnState = levelData[pc++] & 0xFF;
                  placeUnit(spawnX, spawnY, spawnType, spawnState, false);
                  break;
              case 7:
                  int ucode = levelData[pc++] & 0xFF;
                  int utype = levelData[pc++];
                  int uparam1 = levelData[pc++] & 0xFF;
                  int uparam2 = levelData[pc++] & 0xFF;
                  int uptr = 0;
                  // -1 rewrites slot 2 of every unit whose status is below 2. Another negative
                  // value -s rewrites only units with status s. The two bytes pack as high and
                  // low, so 3 and 7 give 775.
                  if (utype == -1) {
                      for (int didx = 0; didx < this.playerStats[ucode][2]; didx++) {
                          if ((this.unitData2[ucode][uptr + 3] & 0xFF) < 2) {
                              this.unitData2[ucode][uptr + 2] = (short) ((uparam1 << 8 | uparam2) & 65535);
                          }
                          uptr += 8;
                      }
                  } else if (utype < 0) {
                      int ustatus = -utype;
                      for (int didx2 = 0; didx2 < this.playerStats[ucode][2]; didx2++) {
                          if ((this.unitData2[ucode][uptr + 3] & 0xFF) == ustatus) {
                              this.unitData2[ucode][uptr + 2] = (short) ((uparam1 << 8 | uparam2) & 65535);
                          }
                          uptr += 8;
                      }
                  } else {
                      refreshUnit(ucode, pc << 3);
                  }
                  break;
              case 8:
                  int val1 = levelData[pc++];
                  int val2 = levelData[pc++] & 0xFF;
                  byte val3 = levelData[pc++];
                  // Changing stats 5 to 7 raises dirty2.
                  if (val2 >= 5 && val2 <= 7) {
                      this.dirty2 = true;
                  }
                  // -1 writes the stat for both players 0 and 1.
                  if (val1 == -1) {
                      for (int val1Idx = 0; val1Idx < 2; val1Idx++) {
                          this.playerStats[val1Idx][val2] = val3;
                      }
                  } else {
                      this.playerStats[val1][val2] = val3;
                  }
                  break;
              case 9:
                  int itemcode4 = levelData[pc++] & 0xFF;
                  int playercode2 = levelData[pc++] & 0xFF;
                  this.techFlags[itemcode4] = (byte) playercode2;
                  break;
              case 126:
                  return pc;
          }
      }
  }

  /**
   * Returns the offset of rule number count, counting from 0, by walking every rule before it.
   */
  private int skipOperands(int count) {
      int itemOff = 0;
      while (count > 0) {
          itemOff = skipOperand(itemOff);
          count--;
      }
      return itemOff;
  }

  private int skipOperand(int pc) {
      int whatStat;
      // Uses the absolute value so that rules disabled by negation are still skipped with the
      // right length.
      if ((whatStat = this.levelData[pc++]) < 0) {
          whatStat = -whatStat;
      }
      // The operand counts here must stay in step with the bytes checkCondition reads for each
      // opcode.
      switch (whatStat) {
          case 1:
              pc += 7;
              break;
          case 2:
              pc += 2;
              break;
          case 3:
              pc++;
              break;
          case 4:
              pc += 5;
              break;
          case 5:
          case 6:
              pc += 3;
              break;
          case 7:
              pc += 4;
              break;

      }
      return skipToEnd(pc);
  }

  /**
   * Action operand sizes must match runScript: 0 and 9 take 2 bytes, 1 to 5 take 1, 6 and 7 take
   * 4, and 8 takes 3. Returns the position just after 126.
   */
  private int skipToEnd(int ppcc) {
      while (true) {
          switch (this.levelData[ppcc++]) {
              case 0:
              case 9:
                  ppcc += 2;
                  continue;
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
                  ppcc++;
                  continue;
              case 6:
              case 7:
                  ppcc += 4;
                  continue;
              case 8:
                  ppcc += 3;
                  continue;
              case 126:
                  return ppcc;
          }
      }
  }

  /**
   * Capacity is 15 triples (45 ints). Further adds are dropped without notice.
   */
  private void addEntry(int player, int what, int how) {
      if (this.entryCount2 >= 15) {
          return;
      }
      int ptr;
      this.entries[(ptr = this.entryCount2 * 3)] = player;
      this.entries[(++ptr)] = what;
      this.entries[(++ptr)] = how;

      this.entryCount2 += 1;
  }

  /**
   * Returns the value of the first matching triple, so the earliest duplicate wins. A negative
   * player matches any player. -1 means absent, so a stored -1 cannot be told apart from a missing
   * entry.
   */
  private int findEntry(int player, int what) {
      for (int i = 0; i < this.entryCount2; i++) {
          // entries are stored as (player, what, how) triples
          int ptr = i * 3;
          if ((player < 0) || (this.entries[ptr] == player)) {
              if (this.entries[ptr + 1] == what) {
                  return this.entries[ptr + 2];
              }

          }

      }

      return -1;
  }

  private boolean initLayout(int newState) {
      // Screens 128 pixels wide or narrower get 4-pixel margins; wider ones get 8 on the left and
      // 16 on the right.
      if (screenWidth <= 128) {
          clipLeft = 4;
          clipRight = (screenWidth - 4);
      } else {
          clipLeft = 8;
          clipRight = (screenWidth - 16);
      }
      if (newState == 0) {
          // Closing the panel later sets currentMode back to this saved state.
          this.restartIndex = this.currentState;
      }
      // Must follow the margin setup, because wrapping measures against clipRight - clipLeft.
      wrapText(pendingArg);

      animTick = 0;
      needsRedraw = true;
      needsRepaint = true;
      return true;
  }

  // Splits a text entry into lines that fit the panel; '@' codes insert values or a marker line.
  private void wrapText(int msgNum) {
      TextTable txt;
      String text = (txt = new TextTable(this.screenId, this.bank)).get(msgNum);

      // The last character is never scanned. The final line takes substring(lineStart, endLen + 1)
      // so that it is still included.
      int endLen = text.length() - 1;

      // Slot 0 holds the title. Body lines start at 1 and eventTimer counts them, so at most 39
      // body lines fit.
      this.itemNames = new String[40];
      int title = 3;
      if (this.buildProgress == 1) {
          title = 1;
      }

      TextTable title2;
      this.itemNames[0] = (title2 = new TextTable(79, this.bank)).get(title);
      this.eventTimer = 1;

      int cPos = 0;
      int lineStart = 0;
      int breakCount = 0;
      // alarmTimer accumulates the total body height in pixels.
      this.alarmTimer = 0;
      this.maxLineWidth = 0;
    while (cPos < endLen) {
        int lastBreakPos =  cPos;
        for (; cPos < endLen; cPos++) {
            char c;

            if (((c = text.charAt(cPos)) == '@') || (c == ' ')) {
                breakCount++;
                break;
            }
        }
        if (text.charAt(cPos++) == '@') {
            int iSrc = 0;
      switch (text.charAt(cPos++)) {
          case '1':
            iSrc = -1;
            break;
          case '2':
            iSrc = -2;
            break;
          case '3':
            iSrc = -3;
            break;
          case '4':
            iSrc = -4;
            break;
          case '5':
            iSrc = -5;
            break;
          case '6':
            iSrc = -6;
            break;
          case '7':
            iSrc = -7;
            break;
          case 'A':
            iSrc = 8;
            break;
          case 'B':
            iSrc = -8;
            break;
          case 'C':
            iSrc = -9;
            break;
          case 'D':
            iSrc = -10;
            break;
          case 'E':
            iSrc = -11;
            break;
          case 'F':
            iSrc = -12;
            break;
          case 'G':
            iSrc = -13;
            break;
          case 'V':
            iSrc = -1000;
                          break;
            }

            int width2 = 0;
      // Digits 1 to 7 insert numericValues[0..6], B to G insert messages[0..5] and V inserts the
      // player name. Each of these takes a whole line.
      if (iSrc < 0) {
          if (iSrc == -1000) {
              this.itemNames[this.eventTimer] = this.playerName;
          } else {
              int i2;
              if ((i2 = -iSrc) > 7) {
                  this.itemNames[this.eventTimer] = ("" + this.messages[(i2 - 8)]);
              } else {
                  this.itemNames[this.eventTimer] = ("" + this.numericValues[(i2 - 1)]);
              }
          }
          width2 = measureText(this.itemNames[(this.eventTimer++)]);
          this.alarmTimer += this.lineHeight + this.frameCounter + 2;
      } else if (iSrc == 0) {
          this.itemNames[this.eventTimer] = text.substring(lineStart, cPos - 2);
          width2 = measureText(this.itemNames[(this.eventTimer++)]);
          this.alarmTimer += this.lineHeight + this.frameCounter + 2;
      } else {
          // positive codes leave an empty slot that is drawn as a marker
          this.itemNames[(this.eventTimer++)] = null;
          width2 = 64;
          this.alarmTimer += 32 + this.frameCounter + 2 + (this.lineHeight << 1);
      }
                    lineStart = cPos;
                    breakCount = 0;
                    if (this.maxLineWidth < width2) {
                        this.maxLineWidth = width2;
                    }
                } else if (this.font.substringWidth(text, lineStart, cPos - lineStart) >= this.clipRight - this.clipLeft) {
                    if (breakCount < 1) {
                        lineStart = cPos;
                        breakCount = 0;
                    } else {
                        this.itemNames[this.eventTimer] = text.substring(lineStart, lastBreakPos);
                        int width2 = measureText(this.itemNames[(this.eventTimer++)]);
                        this.alarmTimer += this.lineHeight + this.frameCounter + 2;

                        lineStart = lastBreakPos;
                        cPos = lastBreakPos;
                        breakCount = 0;
                        if (this.maxLineWidth < width2) {
                            this.maxLineWidth = width2;
                        }
                        if (cPos >= endLen) {
                            break;
                        }
                    }
                } else if (cPos >= endLen) {
                    this.itemNames[this.eventTimer] = text.substring(lineStart, endLen + 1);
                    int width2 = measureText(this.itemNames[(this.eventTimer++)]);
                    this.alarmTimer += this.lineHeight + this.frameCounter + 2;

                    if (this.maxLineWidth < width2) {
                        this.maxLineWidth = width2;
                    }
            break;
                }

            }
        this.scrollPos = 0;

        // This goes negative when the text fits. drawScrollArrows then pins scrollPos to 0 and
        // shows no arrows.
        this.maxScroll = (this.alarmTimer - (this.bottomY - this.clipY) + 16 + (this.lineHeight << 1));
        this.actionCode = 0;
        this.pendingAction = 0;
    }

  private void resetPanel() {
    this.actionCode = 0;
    this.pendingAction = 0;
      clearArray(this.itemNames);
    this.needsRedraw = true;
    this.needsRepaint = true;

    this.clipLeft = 0;
    // Restores full-width clipping for screens that follow the panel.
    this.clipRight = this.screenWidth;
  }

  private void drawTextPanel(Graphics g) {
      int x;
      int y;

      // Centres the box with 8 pixels of padding. For width 176 and text width 100 this gives x 30
      // and width 116.
      x = ((this.screenWidth - this.maxLineWidth >> 1) - 8);
      y = ((this.bottomY - this.clipY - this.alarmTimer >> 1) + this.clipY) - 8;
      int width = this.maxLineWidth + 16;
      int height = this.alarmTimer + 24;
      // Computed from the unclamped box, so the title bar always sits over the box's bottom edge.
      int otherY = y + height - 8;

      if (x < 0) {
          x = 0;
      }
      if (width > this.screenWidth) {
          width = this.screenWidth;
      }
      if (y < this.clipY) {
          y = this.clipY;
      }
      if (height > this.bottomY - this.clipY) {
          height = this.bottomY - this.clipY;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawPanel(g, x, y, width, height);
      int origX = x;

      x += 2;
      y += 6;
      width -= 4;
      height -= 12;
      g.setClip(x, y, width, height);

      y += 2;
      int lineY = y - this.scrollPos;

      for (int line = 1; line < this.eventTimer; line++) {
          if (this.itemNames[line] == null) {
              // an empty line is drawn as a red diamond
              int top = lineY + this.lineHeight;
              int centerX;
              int left;
              // The diamond is 64 wide and 32 tall, centred on the screen. It is drawn a second
              // time one pixel to the right to give a 2-pixel outline.
              int right = (left = (centerX = screenWidth >> 1) - 32) + 64;
              int middleY = top + 16;
              int bottom = top + 32;
              g.setColor(16711680);

              g.drawLine(left, middleY, centerX, top);
              g.drawLine(right, middleY, centerX, top);
              g.drawLine(left, middleY, centerX, bottom);
              g.drawLine(right, middleY, centerX, bottom);
              left++;
              g.drawLine(left, middleY, centerX, top);
              g.drawLine(right, middleY, centerX, top);
              g.drawLine(left, middleY, centerX, bottom);
              g.drawLine(right, middleY, centerX, bottom);

              lineY = bottom;
          } else {
              int textX = (this.screenWidth - this.measureText(this.itemNames[line])) >> 1;
              this.drawShadowText(g, this.itemNames[line], textX, lineY, this.animTick - line);

              lineY += this.lineHeight + this.frameCounter + 2;
          }
      }
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      int titleWidth = this.measureText(this.itemNames[0]);

      // The title bar is titleWidth + 12 wide and starts half its width left of the box's left
      // edge.
      int barX = origX - ((titleWidth + 24 - 12) >> 1);
      int barY = otherY;
      int barHeight = this.lineHeight + 12;

      if (barX < 0) {
          barX = 0;
      }

      if (barY + barHeight > this.bottomY) {
          barY = this.bottomY - barHeight;
      }

      drawPanel(g, barX, barY, titleWidth + 24 - 12, barHeight);
      barX += 6;
      barY += 6 + this.frameCounter;
      int bright = (FixedMath.sin((this.animTick << 6) + 512) >> 10) + 128;
      g.setColor(16777215);
      g.drawString(this.itemNames[0], barX + 1, barY + 1, 20);

      g.setColor((bright << 16 | bright << 4) & 0xffff00);
      g.drawString(this.itemNames[0], barX, barY, 20);

      // Keys are ignored until animTick passes 10. Scrolling moves 4 pixels per frame.
      if (this.animTick++ > 10) {
          switch (this.actionCode) {
              case 3:
              case 19:
                  this.scrollPos -= 4;
                  break;
              case 6:
              case 22:
              case 38:
              case 47:
                  this.currentMode = this.restartIndex;
                  this.actionCode = 0;
                  this.pendingAction = 0;
                  break;
              case 9:
              case 25:
                  this.scrollPos += 4;
                  break;
          }
      }

      this.drawScrollArrows(g, this.screenWidth - 6 >> 1, barY);
  }

  private void drawScrollArrows(Graphics g, int x, int y) {
      // The upper clamp comes first, so a negative maxScroll still leaves scrollPos at 0.
      if (this.scrollPos > this.maxScroll) {
          this.scrollPos = this.maxScroll;
      }
      if (this.scrollPos < 0) {
          this.scrollPos = 0;
      }
      // arrows blink on every other frame
      if ((this.frameCounter2 & 0x1) == 0) {
          return;
      }
      if (this.maxScroll > 0) {
          if (this.scrollPos > 0) {
              drawSpriteClipped(g, 21, x, this.clipY + 2, 0, 0, 7, 6, 0, 0);
          }
          if (this.scrollPos < this.maxScroll) {
              drawSpriteClipped(g, 21, x, this.bottomY - 8, 7, 0, 7, 6, 0, 0);
          }
      }


  }

  private void handleCommand(int command, int fromScene, int toScene) {
    // Nothing is recorded unless changeStateAllowed(2) permits the switch.
    if (!changeStateAllowed(2)) {
      return;
    }

    this.buildProgress = command;
    this.screenId = fromScene;
    this.pendingArg = toScene;

    // Scene 78 switches to state 14 + toScene at full screen and settles progress according to
    // mode2.
    if (fromScene == 78) {
        this.clipY = 0;
        this.clipLeft = 0;
        this.bottomY = this.screenHeight;
        this.clipRight = this.screenWidth;

        changeState(14 + toScene, false);
        loadSettings();

        switch (this.mode2) {
            case 0:
                // Packs the two seeds into one value: 12 and 45 give 3117.
                pPlayer(32,2, seedA << 8 | seedB);
                this.currentState = 12;
                this.currentScene = 1;
                break;
            case 32:
                if (this.colorPalette[this.bank] < 6) {
                    // This only ever raises the stored value, to actionCode2 + 1, and only when
                    // toScene is 0.
                    if ((toScene == 0) && (this.colorPalette[this.bank] < this.actionCode2 + 1)) {
                        this.colorPalette[this.bank] = (this.actionCode2 + 1);
                    }

                    this.currentScene = 12;
                } else {
                    this.currentScene = 1;
                }

                this.currentState = 12;
                break;
            case 16:
                // The step advances only when the finished step equals the current one, so
                // replaying an earlier step does not advance it. Past step 2 it goes to scene 1
                // with pendingArg 2 instead.
                if ((toScene == 0) && (this.campaignStep == this.actionCode2)) {
                    if (this.campaignStep < 2) {
                        this.campaignStep += 1;

                        this.currentScene = 11;
                    } else {
                        this.pendingArg = 2;
                        this.currentScene = 1;
                    }
                }
                this.currentState = 4;
                break;
            case 48:
                this.currentState = 4;
                this.currentScene = 0;
                break;
            default:
                break;
        }
        // Only toScene 0 writes campaignStep and both colorPalette entries, then saves.
        if (toScene == 0) {
            pPlayer(34,1, this.campaignStep);
            for (int i = 0; i < 2; i++) {
                pPlayer(35 + i,1,this.colorPalette[i]);
            }
            saveSettings();
        }
    }


  }




  private int measureText(String string) {
    // Null lines, such as panel markers and cleared slots, measure as 0 wide.
    if (string == null) {
      return 0;
    }
    return this.font.stringWidth(string);
  }

  private boolean resetCredits() {
    this.hintTop = "Also available on PC";
    this.hintBottom = "www.game-site.example";

    this.animTick = 0;
    return true;
  }



  private void drawCredits(Graphics credits) {
    int barSize;
    credits.setColor(16777215);
    credits.setClip(0, 0, this.screenWidth, this.screenHeight);
    credits.fillRect(0, 0, this.screenWidth, this.screenHeight);

    int creditsX = this.screenWidth - 176 >> 1;
    int creditsY = this.screenHeight - 208 >> 1;

    // Ticks 0 to 4 show only the picture. Positive ticks slide the text in. Negative ticks count
    // up from -41 and play the ending.
    if ((this.animTick >= 5) || (this.animTick < 0)) {
      drawSprite(credits, 13, creditsX, creditsY, 0);
      if (this.animTick > 0) {
        // Negative for ticks 5 to 9, which leaves the bar below the screen.
        barSize = this.animTick - 10 << 1;
      } else {
        barSize = Math.min(this.lineHeight + 8, -this.animTick << 1);
      }

      // Taken before barSize is capped, so the text keeps sliding 16 pixels per frame after the
      // bar stops growing. At tick 20 it sits at screenWidth - 110.
      int textX = this.screenWidth - (barSize << 3) + 50;

      if (barSize > this.lineHeight + 8) {
        barSize = this.lineHeight + 8;
      }
      int barY = this.screenHeight - barSize;
      int barHeight = barSize;
      int barUpper = this.screenHeight - barSize;
      if (this.animTick == -40) {
        credits.setColor(16777152);
      } else {
        credits.setColor(16777215);
      }
      credits.fillRect(0, barY, this.screenWidth, barHeight);

      credits.setColor(0);
      credits.fillRect(0, barY, this.screenWidth, 1);

      if (this.animTick > 0) {
        credits.setColor(10526880);

        credits.drawString(this.hintTop, textX + 2, barY + 3, 20);
        credits.drawString(this.hintTop, textX + 1, barY + 5, 20);

        credits.setColor(0);
        credits.drawString(this.hintTop, textX, barY + 4, 20);
      }
      int hintWidth = this.font.stringWidth(this.hintBottom);

      int hintX = textX + hintWidth;

      if (this.animTick < 0) {
        // Once the lower text would pass the centre, the tick jumps to -41 and the text is pinned
        // there. After that it drifts right by half the ticks elapsed.
        hintX = (this.screenWidth - hintWidth >> 1) - (this.animTick + 41 >> 1);
      } else if (hintX < this.screenWidth - hintWidth >> 1) {
          this.animTick = -41;
        hintX = this.screenWidth - hintWidth >> 1;
      }

      int hintLayer1X = 2;
      int hintLayer2X = 1;

      if (this.animTick < 0) {
        // At tick -40 the shadows sit at -1 and -4. The gap widens by 1 and 4 pixels per tick.
        hintLayer1X = -(40 + this.animTick) - 1;
        hintLayer2X = hintLayer1X << 2;
      }

      if (this.animTick > 0) {
        credits.setColor(10526880);
      } else {
        if (this.animTick == -40) {
          credits.setColor(16777215);
        } else {
          credits.setColor(12632256);
        }
      }
      credits.drawString(this.hintBottom, hintX + hintLayer1X, barY + 3, 20);
      credits.drawString(this.hintBottom, hintX + hintLayer2X, barY + 5, 20);

      if (this.animTick == -40) {
        credits.setColor(12632256);
      } else {
        credits.setColor(1048576);
      }
      credits.drawString(this.hintBottom, hintX, barY + 4, 20);

      if (this.animTick < 0) {
        // Tick -1 leaves the credits for mode 4, scene 0.
        if (this.animTick == -1) {
          this.currentMode = 4;
          this.currentScene = 0;
        }
        if (this.animTick > -30) {
          // fade out with random white lines above the bar
          credits.setColor(16777215);

          Random random = new Random();
          // The line count grows as the tick nears 0. At -29 it is screenHeight / 5, and each row
          // is filled at most once per frame.
          int lineCount = this.screenHeight * (30 + this.animTick) / 5;
          boolean[] glitchArray = new boolean[barUpper];
          for (int i = 0; i < lineCount; i++) {
            int row;
            if (!glitchArray[(row = Math.abs(random.nextInt() % barUpper))]) {
              credits.fillRect(0, row, this.screenWidth, 1);
              glitchArray[row] = true;
            }
          }
        }

      }

    } else {
      if (creditsY < 0) {
        creditsY = 0;
      }
      drawSprite(credits, 13, creditsX, creditsY, 0);
    }
    this.animTick += 1;
  }


}
