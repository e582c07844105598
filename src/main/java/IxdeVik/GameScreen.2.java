package IxdeVik;

import com.jalvirel.mad.GameApp;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameApp implements CommandListener {
    public int screenWidth;
    public int screenHeight;
    public int viewWidth;
    public int animationStep;
    public int lastInput;
    public boolean needsRedraw = false;
    public boolean needsRepaint = false;
    public String[] messages;
    public String caption;
    public byte difficulty = 0;
    public int lineHeight;
    public int textOffset;
    public int imageIndex = 256;
    public short originX;
    public short originY;
    public int[][] unitData;
    public int[][] playerStats;
    public int frameCount;
    public int currentState;
    public int stateFrames;
    public boolean isPaused;
    public int actionTimer;
    public int mode2;
    public int actionCode2;
    public boolean vibrationEnabled = true;
    public int frameCounter2;
    public String[] itemNames;
    public int animTick;
    public byte[] mapData;
    public boolean dirty = false;
    public byte[] settings;
    public int pendingAction;
    public int actionCode;
    public int clipLeft;
    public int clipRight;
    public int clipY;
    public int bottomY;
    /**
     * Scene scripts, one group after another. A group is 6 header bytes: parent scene, saved
     * selection, element count, text count, then target scroll x and y. Its elements follow. Each
     * element has 8 bytes (flags, parent, angle, distance, offset x, offset y, width, height),
     * then a type byte, a type-sized payload and one action. Elements of type exactly 2 carry a
     * second action.
     */
    public byte[] script;
    public int currentScene;
    public int lastHover;
    public int requestedScene;
    public int scriptOffset;
    public int elementCount;
    public int selectedIndex;
    public int scrollX;
    public int scrollY;
    public int bank = 0;

    private void drawElements(Graphics g) {
        byte kind;
        int elem;
        int i;
        // Falls back to the first element when selectedIndex matches no element.
        int sel = this.scriptOffset + 6;
        // Each frame closes half the gap to the target. Target 20 from 0 gives 10, 15, 17, 18, 19.
        int dirX = (this.scrollX + this.script[this.scriptOffset + 4]) >> 1;
        int dirY = (this.scrollY + this.script[this.scriptOffset + 5]) >> 1;
        this.scrollX = dirX;
        this.scrollY = dirY;
        int off = this.scriptOffset + 6;
        int offX = 0;
        int offY = 0;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (i = 0; i < this.elementCount; ++i) {
            if (i == this.selectedIndex) {
                sel = off;
            }
            // only flagged elements take part; those with 0x40 are drawn, the others act as triggers
            if (((kind = this.script[off + 0]) & 0x20) != 0) {
                if ((kind & 0x40) != 0) {
                    int h;
                    int w;
                    byte pos = this.script[off + 1];
                    // Parent 127 means none. offX/offY then still hold the previous drawn
                    // element's offset, so the element is placed relative to that one.
                    if ((pos & 0x7F) != 127) {
                        elem = this.elementOffset(pos & 0x7F);
                        offX = this.script[elem + 4];
                        offY = this.script[elem + 5];
                    }
                    int w2 = this.script[off + 6] & 0xFF;
                    int h2 = this.script[off + 7] & 0xFF;
                    int dir2 = this.script[off + 2];
                    int speed = this.script[off + 3] & 0xFF;
                    // Flag 0x80 lays elements out in a row: byte 2 is added to x and y is fixed.
                    // Byte 2 of -1 places the element an eighth of the screen height below centre
                    // instead.
                    if ((pos & 0x80) != 0) {
                        if (dir2 == -1) {
                            offY = -(this.screenHeight >> 3);
                        } else {
                            offX += dir2;
                            offY = -4;
                        }
                    } else {
                        // Otherwise the offset from the parent is polar, with byte 2 as angle and
                        // byte 3 as distance.
                        offX += speed * MediaUtils.sine(dir2 << 3) >> 16;
                        offY += speed * MediaUtils.cosine(dir2 << 3) >> 16;
                    }
                    int x = offX + (this.screenWidth >> 1);
                    int y = (this.screenHeight >> 1) - offY;
                    // Flag 4 pins the element to the screen so it ignores scrolling.
                    if ((kind & 4) == 0) {
                        x -= dirX;
                        y += dirY;
                    }
                    // kind is reused for the type byte's high bits. 0x10 keeps the left edge and
                    // enables clamping below, 0x20 right-aligns, and otherwise the element is
                    // centred. 0x40 keeps the top, and 0x80 centres on a quarter of the screen
                    // height.
                    if (((kind = this.script[off + 8]) & 0x10) == 0) {
                        if ((kind & 0x20) == 0) {
                            x -= w2 >> 1;
                        } else {
                            x -= w2;
                        }
                    }
                    if ((kind & 0x40) == 0) {
                        if ((kind & 0x80) == 0) {
                            y -= h2 >> 1;
                        } else {
                            y = (this.screenHeight >> 2) - (h2 >> 1);
                        }
                    }
                    // keep the selected element inside the clip area by moving the scene origin
                    if (i == this.selectedIndex) {
                        if (x < this.clipLeft) {
                            int by = this.scriptOffset + 4;
                            this.script[by] = (byte)(this.script[by] - (this.clipLeft - x));
                        }
                        if (y < this.clipY) {
                            int by = this.scriptOffset + 5;
                            this.script[by] = (byte)(this.script[by] + (this.clipY - y));
                        }
                        if (x + w2 > this.clipRight) {
                            int by = this.scriptOffset + 4;
                            this.script[by] = (byte)(this.script[by] + (x + w2 - this.clipRight));
                        }
                        if (y + h2 > this.bottomY) {
                            int by = this.scriptOffset + 5;
                            this.script[by] = (byte)(this.script[by] - (y + h2 - this.bottomY));
                        }
                    }
                    // Clamping pushes the overflow back into offX/offY. Elements that use this one
                    // as parent then move with it. offY has the opposite sign to y because the
                    // offset points up.
                    if ((kind & 0x10) != 0) {
                        if (x < 0) {
                            offX -= x;
                            x = 0;
                        }
                        if (y < 0) {
                            offY += y;
                            y = 0;
                        }
                        if (x + w2 > this.screenWidth) {
                            offX += x - this.screenWidth;
                            x = this.screenWidth - w2;
                        }
                        if (y + h2 > this.screenHeight) {
                            offY -= y - this.screenHeight;
                            y = this.screenHeight - h2;
                        }
                    }
                    // Stored as signed bytes for child elements to read. Offsets outside -128..127
                    // wrap.
                    this.script[off + 4] = (byte)offX;
                    this.script[off + 5] = (byte)offY;
                    switch (this.script[off + 8] & 0xF) {
                        case 2: {
                            this.drawButton(g, x, y, off, i);
                            break;
                        }
                        case 6: {
                            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        case 0: {
                            this.drawLabel(g, x, y, off, i);
                            break;
                        }
                        case 7: {
                            w = this.script[off + 9] & 0xFF;
                            h = this.script[off + 9 + 1] & 0xFF;
                            int l = this.script[off + 9 + 2] & 0xFF;
                            g.setColor(w, h, l);
                            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        case 3: {
                            this.drawSprite(g, 10 + this.script[off + 9], x, y, 0);
                            break;
                        }
                    }
                } else {
                    // Trigger elements, compared on the whole type byte. Type 4 fires on every
                    // frame once animTick passes byte 9. Type 5 fires on confirm input. Type 10
                    // sets the clip for the elements after it.
                    switch (this.script[off + 8]) {
                        case 4: {
                            if (this.animTick > this.script[off + 9]) {
                                this.runAction(off, 0);
                            }
                            break;
                        }
                        case 5: {
                            if (this.pendingAction != 38 && this.pendingAction != 22 && this.pendingAction != 6) break;
                            this.runAction(off, 0);
                            break;
                        }
                        case 10: {
                            // Percentages of the screen. Width 176 at 10 gives clipLeft 17.
                            this.clipLeft = this.screenWidth * this.script[off + 9] / 100;
                            this.clipY = this.screenHeight * this.script[off + 9 + 1] / 100;
                            this.clipRight = this.screenWidth * this.script[off + 9 + 2] / 100;
                            this.bottomY = this.screenHeight * this.script[off + 9 + 3] / 100;
                            g.setClip(this.clipLeft, this.clipY, this.clipRight - this.clipLeft, this.bottomY - this.clipY);
                        }
                    }
                }
            }
            off = this.nextElement(off);
        }
        // Input is handled after layout so the selected element's size and offset are this
        // frame's.
        this.updateElement(sel);
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        // Input is consumed once per frame whether or not an element used it.
        this.pendingAction = 0;
        ++this.animTick;
    }

    private void updateElement(int elemOff) {
        // Input is ignored for the first 10 frames of a scene, while its elements fade in.
        if (this.animTick < 10) {
            return;
        }
        // Saved in the group header so that loadScript restores the selection when the scene is
        // entered again.
        this.script[this.scriptOffset + 1] = (byte)this.selectedIndex;
        switch (this.pendingAction) {
            case 6: 
            case 22: 
            case 38: {
                this.lastHover = this.currentScene;
                this.runAction(elemOff, 1);
                break;
            }
            case 3: 
            case 19: {
                // move the selection to the previous selectable element
                int curIndex;
                int i = this.selectedIndex;
                while ((curIndex = --i) >= 0) {
                    int elem = this.elementOffset(curIndex);
                    if ((this.script[elem] & 0x80) == 0) continue;
                    this.selectedIndex = curIndex;
                    break;
                }
                break;
            }
            case 5: 
            case 21: {
                // Only exact type-2 elements cycle choices. With 3 choices, moving left from 0
                // wraps to 2, and right from 2 wraps to 0. The first action then applies the new
                // choice.
                switch (this.script[elemOff + 8]) {
                    case 2: {
                        if (this.script[elemOff + 9 + 2] > 0) {
                            int by = elemOff + 9 + 2;
                            this.script[by] = (byte)(this.script[by] - 1 & 0xFF);
                        } else {
                            this.script[elemOff + 9 + 2] = (byte)(this.script[elemOff + 9 + 1] - 1);
                        }
                        this.runAction(elemOff, 0);
                        break;
                    }
                }
                break;
            }
            case 7: 
            case 23: {
                switch (this.script[elemOff + 8]) {
                    case 2: {
                        if (this.script[elemOff + 9 + 2] < this.script[elemOff + 9 + 1] - 1) {
                            int by = elemOff + 9 + 2;
                            this.script[by] = (byte)(this.script[by] + 1 & 0xFF);
                        } else {
                            this.script[elemOff + 9 + 2] = 0;
                        }
                        this.runAction(elemOff, 0);
                        break;
                    }
                }
                break;
            }
            case 9: 
            case 25: {
                // move the selection to the next selectable element
                int curIndex;
                int i = this.selectedIndex;
                while ((curIndex = ++i) < this.elementCount) {
                    int elem = this.elementOffset(curIndex);
                    if ((this.script[elem] & 0x80) == 0) continue;
                    this.selectedIndex = curIndex;
                    break;
                }
                break;
            }
            // Back is ignored in scenes 2 to 5. Scene 0 stays put with the selection on its last
            // element. Other scenes go to the parent scene in header byte 0.
            case 47: {
                if (this.currentScene < 2 || this.currentScene > 5) {
                    // Every exit waits for requestState(9) to accept. Otherwise the key press is
                    // dropped.
                    if (!this.requestState(9)) break;
                    this.runAutoActions();
                    this.lastHover = -1;
                    if (this.currentScene == 0) {
                        this.requestedScene = 0;
                        this.script[this.scriptOffset + 1] = (byte)(this.script[this.scriptOffset + 2] - 1);
                        break;
                    }
                    this.requestedScene = this.script[this.scriptOffset + 0];
                }
            }
        }
    }

    private void drawLabel(Graphics g, int x, int y, int off, int i) {
        // Subtracting the index staggers the fade-in so later elements appear later.
        int t = this.animTick - i;
        int color = 0;
        int shadow = 16777215;
        int idx = this.script[off + 9] & 0xFF;
        y += this.textOffset;
        // Flags equal to exactly 104 draw the label in red with a white shadow whatever the
        // selection.
        if (this.script[off + 0] == 104) {
            g.setColor(GameScreen.blendColor(16777215, 16571516, t, 10));
            g.drawString(this.itemNames[idx], x + 1, y + 1, 20);
            g.setColor(GameScreen.blendColor(0xFF0000, 16571516, t, 10));
            g.drawString(this.itemNames[idx], x, y, 20);
            return;
        }
        if ((this.script[off + 0] & 0x80) != 0) {
            if (i == this.selectedIndex) {
                color = 0xFF0000;
                shadow = 16777215;
            }
        } else if ((t >>= 2) > 4) {
            t = 4;
        }
        g.setColor(GameScreen.blendColor(shadow, 16571516, t, 10));
        g.drawString(this.itemNames[idx], x + 1, y + 1, 20);
        g.setColor(GameScreen.blendColor(color, 16571516, t, 10));
        g.drawString(this.itemNames[idx], x, y, 20);
    }

    private void drawButton(Graphics g, int x, int y, int off, int i) {
        // The text shown is the current choice: the first text index plus byte 11.
        int dref = (this.script[off + 9] & 0xFF) + (this.script[off + 9 + 2] & 0xFF);
        int w = this.script[off + 6] & 0xFF;
        int t = this.animTick - i;
        int shadow = 16777215;
        int color = 16571516;
        if (i == this.selectedIndex) {
            // A sine-driven value shifted into the red byte of the RGB colour, so the selected
            // frame pulses.
            int pulse = (MediaUtils.sine(this.animTick << 7) >> 9) + 128 << 16;
            g.setColor(GameScreen.blendColor(pulse, color, t, 10));
            g.fillRect(x, y, w, this.lineHeight + 6);
            g.setColor(GameScreen.blendColor(16777215, color, t, 10));
            g.fillRect(x + 1, y + 1, w - 2, this.lineHeight + 4);
            g.setColor(16571516);
            g.fillRect(x + 2, y + 2, w - 4, this.lineHeight + 2);
            // arrows on both sides when the button has several choices
            if (this.script[off + 9 + 1] > 1) {
                int off2 = MediaUtils.sine(this.frameCounter2 << 8) >> 14;
                // Arrows appear only after the element's fade has run 6 frames.
                if (t > 6) {
                    this.drawSpriteClipped(g, 21, x - off2 - 13, y + (this.lineHeight >> 1), 28, 0, 7, 6, 0, 0);
                    this.drawSpriteClipped(g, 21, x + w + off2 + 6, y + (this.lineHeight >> 1), 35, 0, 7, 6, 0, 0);
                }
            }
        } else if ((this.script[off + 0] & 0x80) != 0) {
            g.setColor(GameScreen.blendColor(13684944, color, t, 10));
            g.fillRect(x + 1, y + 1, w - 2, this.lineHeight + 4);
            g.setColor(GameScreen.blendColor(16571516, color, t, 10));
            g.fillRect(x + 2, y + 2, w - 4, this.lineHeight + 2);
        } else {
            color = 8421504;
        }
        // Centres the text: x + ((w - textWidth) >> 1).
        int tx = x + (w - this.measureText(this.itemNames[dref]) >> 1);
        y += this.textOffset;
        g.setColor(GameScreen.blendColor(shadow, color, t, 10));
        g.drawString(this.itemNames[dref], tx + 1, y + 4, 20);
        g.setColor(GameScreen.blendColor(0, color, t, 10));
        g.drawString(this.itemNames[dref], tx, y + 3, 20);
    }

    /**
     * Linear walk from the first element, so the cost grows with the index.
     */
    private int elementOffset(int idx) {
        int off = this.scriptOffset + 6;
        for (int i = 0; i < idx; ++i) {
            off = this.nextElement(off);
        }
        return off;
    }

    /**
     * Skips the 6-byte header and as many elements as header byte 2 gives.
     */
    private int skipGroup(int off) {
        int count = this.script[off + 2];
        off += 6;
        for (int i = 0; i < count; ++i) {
            off = this.nextElement(off);
        }
        return off;
    }

    /**
     * The type byte is compared whole, so only a byte of exactly 2, with no alignment bits, gets
     * the second action slot. runAction and updateElement use the same test.
     */
    private int nextElement(int off) {
        int type = this.script[off + 8];
        off = this.skipHeader(off);
        off = this.skipPayload(off);
        // buttons carry a second action
        if (type == 2) {
            off = this.skipPayload(off);
        }
        return off;
    }

    /**
     * Opcode plus argument bytes: opcodes 2, 3, 6 and 7 take one byte, 5 takes two (element index,
     * new flags), and the rest take none. This must agree with the reads in runAction.
     */
    private int skipPayload(int pos) {
        switch (this.script[pos++]) {
            case 6: 
            case 7: {
                ++pos;
                break;
            }
            case 2: 
            case 3: {
                ++pos;
                break;
            }
            case 5: {
                pos += 2;
            }
        }
        return pos;
    }

    /**
     * Payload sizes here must match what drawElements, loadScript and runAction read after byte 8.
     * A label has 1 (text index), a button 3 (first text, choice count, current choice), a fill 3
     * (RGB), a timer 1 and a clip 4. A wrong size shifts every later element and group.
     */
    private int skipHeader(int pos) {
        pos += 8;
        switch (this.script[pos++] & 0xF) {
            case 0: {
                ++pos;
                break;
            }
            case 8: 
            case 9: {
                pos += 2;
                break;
            }
            case 3: 
            case 6: {
                pos += 2;
                break;
            }
            case 4: {
                ++pos;
                break;
            }
            case 2: 
            case 7: {
                pos += 3;
                break;
            }
            case 10: {
                pos += 4;
            }
        }
        return pos;
    }

    /**
     * Finds the current scene's group by skipping every earlier group, then fills in the sizes the
     * script leaves to be computed.
     */
    private void loadScript() {
        this.scriptOffset = 0;
        int g = 0;
        while (g < this.currentScene) {
            this.scriptOffset = this.skipGroup(this.scriptOffset);
            ++g;
        }
        int textCount = this.script[this.scriptOffset + 3] & 0xFF;
        this.selectedIndex = this.script[this.scriptOffset + 1];
        TextTable texts = new TextTable(this.currentScene + 63, this.bank);
        this.itemNames = new String[textCount];
        for (int i = 0; i < textCount; ++i) {
            this.itemNames[i] = texts.getString(i);
            // A missing string gets a placeholder, so measureText and drawString never get null.
            if (this.itemNames[i] != null) continue;
            this.itemNames[i] = "bug";
        }
        this.elementCount = this.script[this.scriptOffset + 2] & 0xFF;
        int off = this.scriptOffset + 6;
        for (int i = 0; i < this.elementCount; ++i) {
            int w;
            int h;
            int sum;
            int m;
            int a;
            Image img;
            switch (this.script[off + 8] & 0xF) {
                case 2: {
                    // Button width is the widest choice plus 8, stored in a byte. The height is
                    // lineHeight+4 and the distance lineHeight+8, also set on the next element so
                    // stacked rows keep the spacing. lineHeight 12 gives height 16 and spacing 20.
                    m = 0;
                    for (a = 0; a < this.script[off + 9 + 1]; ++a) {
                        sum = this.measureText(this.itemNames[this.script[off + 9] + a]);
                        if (sum <= m) continue;
                        m = sum;
                    }
                    this.script[off + 6] = (byte)((m += 8) & 0xFF);
                    this.script[off + 7] = (byte)(this.lineHeight + 4);
                    this.script[off + 3] = (byte)(this.lineHeight + 8);
                    int nxt = this.nextElement(off);
                    this.script[nxt + 3] = (byte)(this.lineHeight + 8);
                    break;
                }
                case 0: {
                    // A distance of 10 in a label is replaced by the line height.
                    if (this.script[off + 3] == 10) {
                        this.script[off + 3] = (byte)this.lineHeight;
                    }
                    this.script[off + 6] = (byte)(this.measureText(this.itemNames[this.script[off + 9]]) + 1);
                    this.script[off + 7] = (byte)this.lineHeight;
                    break;
                }
                case 3: 
                case 6: 
                case 8: 
                case 9: {
                    // If the sprite is missing, the width and height from the script stay. Zero
                    // image dimensions become 60.
                    if ((img = this.getSprite(10 + this.script[off + 9], 0)) == null) break;
                    w = img.getWidth();
                    h = img.getHeight();
                    if (w <= 0) {
                        w = 60;
                    }
                    if (h <= 0) {
                        h = 60;
                    }
                    this.script[off + 6] = (byte)(w & 0xFF);
                    this.script[off + 7] = (byte)(h & 0xFF);
                }
            }
            off = this.nextElement(off);
        }
    }

    /**
     * Applies the first action of every active button, so each current choice takes effect before
     * the scene changes.
     */
    private void runAutoActions() {
        for (int i = 0; i < this.elementCount; ++i) {
            int elem = this.elementOffset(i);
            if ((this.script[elem + 0] & 0x20) == 0 || this.script[elem + 8] != 2) continue;
            this.runAction(elem, 0);
        }
    }

    /**
     * mode 0 runs an element's first action and mode above 0 its second. Only exact type-2
     * elements have a second one.
     */
    private void runAction(int elem, int mode) {
        int pos = this.skipHeader(elem);
        if (this.script[elem + 8] == 2 && mode > 0) {
            pos = this.skipPayload(pos);
        }
        switch (this.script[pos++]) {
            case 4: {
                this.dirty = true;
                break;
            }
            case 2: {
                if (!this.requestState(9)) break;
                this.runAutoActions();
                this.requestedScene = this.script[pos];
                this.lastHover = this.currentScene;
                break;
            }
            case 7: {
                if (!this.requestState(this.script[pos])) break;
                this.runAutoActions();
                break;
            }
            case 5: {
                byte idx = this.script[pos++];
                byte value = this.script[pos];
                int off2 = this.elementOffset(idx);
                this.script[off2] = (byte)(value & 0xFF);
                break;
            }
            case 6: {
                int res = this.script[pos];
                this.clipY = 0;
                this.bottomY = this.screenHeight;
                this.handleCommand(0, 62, res);
                this.lastHover = -1;
                break;
            }
            case 13: {
                break;
            }
            case 3: {
                int arg1;
                // The argument is the element's current choice, so this opcode only makes sense on
                // a button.
                arg1 = this.script[elem + 9 + 2];
                if (this.script[pos] == 74) {
                    return;
                }
                if (this.script[pos] == 67) {
                    this.loadSettings();
                    // Sound: choice 1 turns it off and stores 1 in settings[30].
                    if (arg1 == 1) {
                        this.settings[30] = 1;
                        MediaUtils.stopSound();
                        MediaUtils.soundEnabled = false;
                    } else {
                        if (!MediaUtils.soundEnabled) {
                            MediaUtils.soundEnabled = true;
                            MediaUtils.ready = true;
                        }
                        this.settings[30] = 0;
                    }
                    this.saveSettings();
                    break;
                }
                if (this.script[pos] == 71) {
                    this.mode2 = 16;
                    this.actionCode2 = arg1;
                    break;
                }
                if (this.script[pos] == 73) {
                    this.mode2 = 32;
                    this.actionCode2 = arg1;
                    break;
                }
                if (this.script[pos] == 72) {
                    this.loadSettings();
                    this.settings[29] = 0;
                    // Vibration: choice 0 turns it off and stores 1 in settings[29].
                    if (arg1 == 0) {
                        this.settings[29] = 1;
                        this.vibrationEnabled = false;
                    } else {
                        this.vibrationEnabled = true;
                    }
                    this.saveSettings();
                    break;
                }
                // Rewrites element 4's second action slot into a scene switch. Element 4 must be a
                // type-2 element whose second action already uses a one-argument opcode, or the
                // bytes after it are overwritten.
                if (this.script[pos] == 65) {
                    this.mode2 = 0;
                    int off = this.elementOffset(4);
                    off = this.skipHeader(off);
                    off = this.skipPayload(off);
                    this.script[off] = 2;
                    if (arg1 == 0) {
                        this.script[off + 1] = 11;
                        break;
                    }
                    if (arg1 == 1) {
                        this.script[off + 1] = 10;
                        break;
                    }
                    // Choices 2 and 3 both lead to scene 12 and differ only in bank.
                    if (arg1 == 2) {
                        this.script[off + 1] = 12;
                        this.bank = 0;
                        break;
                    }
                    if (arg1 != 3) break;
                    this.script[off + 1] = 12;
                    this.bank = 1;
                    break;
                }
                if (this.script[pos] == 66) {
                    this.mode2 = 0;
                    this.difficulty = (byte)(arg1 & 0xF);
                    break;
                }
                if (this.script[pos] == 75) {
                    TextTable.level = (byte)(arg1 & 0xF);
                    this.settings[31] = (byte)TextTable.level;
                    this.saveSettings();
                    if (this.currentState != 10) {
                        this.requestState(9);
                    }
                    this.requestedScene = this.currentScene;
                    break;
                }
                if (this.script[pos] != 76) break;
                this.bank = arg1;
                break;
            }
            case 8: {
                this.mode2 = 48;
                this.requestState(5);
                break;
            }
        }
    }

    private static boolean alwaysAllowed() {
        return true;
    }

    /**
     * lastHover stays -1 once set to -1. Changing scene resets the fade and scroll, and scenes 2
     * to 4 start with both redraw flags off.
     */
    private void advanceScene() {
        if (this.lastHover != -1) {
            this.lastHover = this.currentScene;
        }
        if (this.requestedScene != this.currentScene) {
            this.currentScene = this.requestedScene;
            this.animTick = 0;
            this.scrollX = 0;
            this.scrollY = 0;
            if (this.currentScene == 2 || this.currentScene == 3 || this.currentScene == 4) {
                this.needsRedraw = false;
                this.needsRepaint = false;
            } else {
                this.needsRedraw = true;
                this.needsRepaint = true;
            }
        }
        this.requestState(4);
    }

    /**
     * Full-screen clip and the 6 strings that drawStatsScreen reads.
     */
    private boolean initMenuScreen() {
        this.needsRedraw = true;
        this.needsRepaint = false;
        this.clipY = 0;
        this.clipLeft = 0;
        this.bottomY = this.screenHeight;
        this.clipRight = this.screenWidth;
        this.itemNames = new String[6];
        TextTable texts = new TextTable(77, this.bank);
        for (int i = 0; i < 6; ++i) {
            this.itemNames[i] = texts.getString(i);
        }
        return true;
    }

    private void showTexts() {
        GameScreen.clearArray(this.itemNames);
    }

    private void drawStatsScreen(Graphics g) {
        this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
        this.drawShadowText(g, this.itemNames[5], this.screenWidth - this.measureText(this.itemNames[5]) >> 1, 9 + this.textOffset, this.animTick);
        // Bars leave a 12-pixel margin on each side of the clip area.
        int barW = this.clipRight - this.clipLeft - 24;
        int y = (this.screenHeight >> 1) - 35;
        // Keeps the first row below the title on short screens.
        y = y < 17 ? 17 : y;
        this.drawShadowText(g, this.itemNames[1], 12, y, this.animTick);
        // Bars only appear when the combined total is positive, which also keeps the division
        // safe. barW 100 with totals 30 and 10 gives bars of 75 and 25. The second bar of each
        // pair uses the same denominator.
        if ((this.playerStats[0][86] + this.playerStats[1][86]) > 0) {
            int f = barW * this.playerStats[0][86] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(1065087);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[0][2] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(2130175);
            g.fillRect(12, y, f, 3);
            f = barW * this.playerStats[1][86] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(8329232);
            g.fillRect(12, y += 3, f, 3);
            f = barW * this.playerStats[1][2] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(16724000);
            g.fillRect(12, y, f, 3);
            y += 7;
        } else {
            y += this.lineHeight + 10;
        }
        this.drawShadowText(g, this.itemNames[2], 12, y, this.animTick + 1);
        if ((this.playerStats[0][88] + this.playerStats[1][88]) > 0) {
            int f = barW * this.playerStats[0][88] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(1065087);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[0][4] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(2130175);
            g.fillRect(12, y, f, 3);
            f = barW * this.playerStats[1][88] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(8329232);
            g.fillRect(12, y += 3, f, 3);
            f = barW * this.playerStats[1][4] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(16724000);
            g.fillRect(12, y, f, 3);
            y += 7;
        } else {
            y += this.lineHeight + 10;
        }
        this.drawShadowText(g, this.itemNames[0], 12, y, this.animTick + 1);
        if ((this.playerStats[0][90] + this.playerStats[1][90]) > 0) {
            int f = barW * this.playerStats[0][90] / (this.playerStats[0][90] + this.playerStats[1][90]);
            g.setColor(2130175);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[1][90] / (this.playerStats[0][90] + this.playerStats[1][90]);
            g.setColor(16724000);
            g.fillRect(12, y += 3, f, 3);
        }
        // Confirm input leaves the stats screen.
        if (this.actionCode == 22 || this.actionCode == 6 || this.actionCode == 38) {
            this.requestState(4);
        }
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        this.pendingAction = 0;
        this.actionCode = 0;
        ++this.animTick;
    }

    private boolean initTextScreen() {
        this.needsRedraw = true;
        this.needsRepaint = false;
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        this.clipY = 0;
        this.bottomY = this.screenHeight;
        TextTable texts = new TextTable(48, this.bank);
        // The table must hold fewer than 160 strings. The loop stops after storing the first null.
        this.itemNames = new String[160];
        int i = 0;
        do {
            this.itemNames[i] = texts.getString(i);
        } while (this.itemNames[i++] != null);
        this.animTick = 0;
        return true;
    }

    private void resetScreen() {
        GameScreen.clearArray(this.itemNames);
        this.lastHover = -1;
        this.actionCode = 0;
        this.pendingAction = 0;
    }
}
