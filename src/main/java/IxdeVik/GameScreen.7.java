package IxdeVik;

import com.jalvirel.mad.GameApp;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameApp implements CommandListener {

    public int currentPage;
    public int cursorSx;
    public int cursorSy;
    public int selectedIndex;
    public int lineHeight;               // 文本行高
    public int scrollOffset;
    public short currentMode;
    public int[][] unitData;             // 每个玩家的建筑数据（每个建筑4个int）
    public short[][] eventQueue;
    public short[] tileFlags;            // 地图单元每个图块的状态标志位
    public int[][] playerStats;          // 每个玩家的数据表
    public int frameCounter2;
    public byte[] techFlags;
    public String[] itemNames;
    public int expectedValue;
    public int expectedType;
    public int expectedKind;
    public byte[] mapData;               // 单位精灵度量表（高度及各帧的源X与宽度）
    public byte[] barOffsets;            // 每种精灵的血条Y偏移量
    public byte[] frameIndex;
    public static boolean debugMode;
    public boolean dirty2;
    public byte[] directionOffsets;      // 方向偏移 [dx, dy] 对
    public short[][] unitData2;          // 单位数据（每个玩家[0-1]，每个单位8个short）
    public int colorSet = 1;

    /**
     * 绘制单位动作的附加帧（精灵6/7/8中的一段）
     */
    private void drawFrame(Graphics graphics, int kind, int x, int y, int segment, int transform) {
        // Kind 2 uses sprite 7, kinds 3 and 4 use sprite 8, and every other kind keeps sprite 6.
        byte spriteId = 6;
        switch (kind) {
            case 2:
                spriteId = 7;
                break;
            case 3:
            case 4:
                spriteId = 8;
        }

        // Each segment is a horizontal strip of a 20-pixel-wide sheet: source rows 0-2, 2-16,
        // 16-34 and 34-38. Any other segment draws nothing.
        switch (segment) {
            case 0:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 0, 20, 2, transform, 0);
                break;
            case 1:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 2, 20, 14, transform, 0);
                break;
            case 2:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 16, 20, 18, transform, 0);
                break;
            case 3:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 34, 20, 4, transform, 0);
        }

    }

    /**
     * 在起点和终点之间按进度绘制一小段连线（当前进度与上一进度之间），
     * Y方向叠加三角函数偏移
     *
     * @param graphics Graphics对象
     * @param startX 起点屏幕X
     * @param startY 起点屏幕Y
     * @param endX 终点屏幕X
     * @param endY 终点屏幕Y
     * @param progress 步进进度（低4位，16级）
     * @param mode 绘制模式：0-黄线+点；1-调色板颜色线；其他-灰线+点
     */
    private void drawPathLine(Graphics graphics, int startX, int startY, int endX, int endY, int progress, int mode) {
        // Only the low 4 bits count, so progress 16 behaves like 0.
        int step = progress & 15;

        // 计算当前位置
        int dx = (endX - startX) * 20;
        int dy = (endY - startY) * 20;
        // Each step moves 20/256 of the span. For example, step 8 puts the point at 160/256 of the
        // way from start to end.
        int curX = startX + (dx * step >> 8);
        // The cosine term is subtracted before the >>8 shift, so it bends the Y path by a
        // step-dependent amount.
        int curY = startY + (dy * step - (MediaUtils.cosine((step << 6) + 64) >> 4) >> 8);

        // 计算前一个位置（step - 1）
        --step;
        // At step 0 the clamp makes the previous point equal the current one, so nothing is drawn
        // for that step.
        if (step < 0) {
            step = 0;
        }

        int prevX = startX + (dx * step >> 8);
        int prevY = startY + (dy * step - (MediaUtils.cosine((step << 6) + 64) >> 4) >> 8);
        // Skip zero-length segments so no stray dot appears.
        if (!(curX == prevX && curY == prevY)) {
            switch (mode) {
                case 0:
                    graphics.setColor(16776960);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    graphics.fillRect(curX - 1, curY - 1, 3, 3);
                    break;
                case 1:
                    graphics.setColor(this.palettes[this.colorSet][17]);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    break;
                default:
                    graphics.setColor(12632256);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    graphics.fillRect(curX - 1, curY - 1, 3, 3);
            }
        }
    }

    /**
     * 绘制地图上的单位精灵
     * 根据单位动作计算位置偏移，绘制附加图形、动作图标和血条
     *
     * @param graphics Graphics对象
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param tileIndex 格子索引
     */
    private void drawUnitSprite(Graphics graphics, int x, int y, int tileIndex) {
        // 从tileFlags获取单位的标志数据
        short flags = this.tileFlags[tileIndex];
        // Each unit takes 8 shorts in unitData2, so slot 3 starts at index 24.
        int base = (flags & 255) << 3;  // 索引 = (flag & 0xFF) × 8
        int player = (flags & 3072) >> 10;  // 第10-11位=玩家ID
        int unitType = this.unitData2[player][base + 3] & 255;  // 单位类型ID
        int palette = player;
        int action = this.unitData2[player][base + 7] & 15;  // 当前动作
        // Units of players other than 0 on a tile with bit 14 set are drawn only while their
        // action is 1.
        if (player != 0 && (flags & 16384) != 0 && action != 1) {
            return;
        }

        int animKind = 0;  // 附加绘制类型：1/2/4=动作帧，3=路径线
        int offset = 0;    // 偏移幅度
        // Bits 8-15 of word 7 hold the animation phase; the low 4 bits hold the action.
        int phase = this.unitData2[player][base + 7] >>> 8 & 255;

        // 根据不同动作设置偏移类型和幅度
        switch (action) {
            case 0:
            case 3:
                // For actions 0 and 3 the offset is the high byte of word 6, the same timer that
                // refreshUnit counts down, so the unit slides back as the timer drops.
                offset = (this.unitData2[player][base + 6] & 65280) >> 8;
                break;
            case 1:
                if (unitType == 4 || unitType == 8) {
                    animKind = 3; // 路径线
                } else {
                    // The offset is never positive, so the unit bobs toward the negative direction
                    // vector.
                    offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                    animKind = 4;
                }
                break;
            case 2:
                offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                animKind = 2;
                break;
            case 4:
                offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                animKind = 1;
        }

        // 计算帧偏移量
        int dirIndex = ((this.unitData2[player][base + 6] & 255) << 1) + 80;
        int frame = 0;
        // The frame alternates only while the unit is displaced; a unit at rest keeps frame 0.
        if (offset != 0) {
            frame = this.frameCounter2 & 1;  // 奇偶交替
        }

        int offX = offset * this.directionOffsets[dirIndex++];  // X偏移
        int offY = offset * this.directionOffsets[dirIndex];    // Y偏移
        int transform = 0;
        if ((this.unitData2[player][base + 4] & 16384) != 0) {
            transform = 2;
        }

        if ((this.unitData2[player][base + 4] & 8192) != 0) {
            frame += 2;
        }

        // Bit 12 is cleared as soon as it is read, so palette 3 lasts for a single draw.
        if ((this.unitData2[player][base + 4] & 4096) != 0) {
            palette = 3;
            this.unitData2[player][base + 4] &= 0xefff;
        }

        switch (animKind) {
            case 0:
                this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                break;
            case 1:
            case 2:
            case 4: {
                // 单位本身与动作帧按帧序先后绘制
                if (frame == 0) {
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                // Phase 2 gives segment 4, so phases 2-5 show no strip and phases 6, 7, 0 and 1
                // show strips 0-3.
                int segment = phase + 2 & 7;
                if (segment < 4) {
                    // The strip sits 12 pixels back along the facing direction, shifted by -8 in
                    // both axes.
                    this.drawFrame(graphics, animKind, x - 12 * this.directionOffsets[dirIndex - 1] - 8, y - 12 * this.directionOffsets[dirIndex] - 8, segment, transform);
                }

                if (frame != 0) {  // 在动作帧之后绘制单位本身
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                break;
            }
            case 3: {
                if (frame == 0) {
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                // Positions are packed as x<<8 | y. The projection maps one tile of dx to (+26,
                // +12) and one tile of dy to (-26, +12).
                int targetX = this.unitData2[player][base + 5] >>> 8;
                int targetY = this.unitData2[player][base + 5] & 255;
                int dx = targetX - (this.unitData2[player][base + 0] >>> 8);
                int dy = targetY - (this.unitData2[player][base + 0] & 255);
                int lineX = (dx - dy) * 26;
                int lineY = (dx + dy) * 12;
                if (unitType == 4) {
                    this.drawPathLine(graphics, x, y - 4, x + lineX, y + lineY, phase, 1);
                } else {
                    this.drawPathLine(graphics, x, y - 4, x + lineX, y + lineY, phase, 0);
                }

                if (frame != 0) {  // 在路径线之后绘制单位本身
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                break;
            }
        }

        // 绘制单位动作图标和血条
        short status = this.unitData2[player][base + 4];
        int barX = x + offX;
        // The bar sits half the sprite height plus 10 pixels above the unit.
        int barY = y + offY - 5 - ((this.mapData[unitType] >> 1) + 5);
        int icon = 0;
        // Action 0 shows no icon, actions 1 and 4 use the icon rows at 16 and 32, and every other
        // action uses row 0.
        switch (this.unitData2[player][base + 7] & 15) {
            case 0:
                icon = -1;
                break;
            case 1:
                icon = 16;
                break;
            case 4:
                icon = 32;
        }

        if (icon >= 0) {
            this.drawSpriteClipped(graphics, 9, barX - 20, barY - 9, 0, icon, 16, 16, 0, 0);
            // The +9 here and the -9 below cancel, so with an icon the bar starts at the unit X;
            // without one it starts 9 pixels to the left.
            barX += 9;
        }

        int health = status & 255;
        int borderColor = 16777215;
        if (health < 255 || (status & 32768) != 0) {
            barX -= 9;
            int fillColor;
            if ((status & 32768) != 0) {
                graphics.setColor(0);
                // Black is drawn first and the border is drawn one pixel up and left over it, so a
                // one-pixel black edge shows on the bottom and right.
                graphics.fillRect(barX, barY, 18, 4);
                if (this.expectedType == -1) {
                    borderColor = 0;
                }

                graphics.setColor(borderColor);
                graphics.fillRect(barX - 1, barY - 1, 18, 4);
                if (this.expectedValue == -1) {
                    fillColor = 8703;
                } else {
                    fillColor = 65280;
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(barX - 1, barY - 1, 18, 4);
                fillColor = 65280;
            }

            // Health 255 fills all 16 pixels and health 0 still fills 1 pixel.
            int filled = (health >> 4) + 1;
            graphics.setColor(fillColor);
            graphics.fillRect(barX, barY, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(barX + filled, barY, 16 - filled, 2);
        }

    }

    /**
     * 按单位类型的度量数据绘制单位精灵的一帧
     *
     * @param graphics Graphics对象
     * @param type 单位类型
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param frame 帧索引
     * @param transform 变换标志
     * @param palette 调色板
     */
    private void drawSprite(Graphics graphics, int type, int x, int y, int frame, int transform, int palette) {
        byte height = this.mapData[type];
        // Each type owns 8 bytes from index 10: a source X and a width for frames 0-3. For
        // example, type 2 frame 1 reads bytes 28 and 29. The height is mapData[type].
        int frameOffset = (type << 3) + (10 + (frame << 1));
        this.drawSpriteClipped(graphics, 22 + type, x, y, this.mapData[frameOffset++], 0, this.mapData[frameOffset], height, transform, palette);
    }

    /**
     * 绘制单位精灵、可选的目标连线以及生命/进度条
     *
     * @param graphics Graphics对象
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param tileIndex 格子索引
     */
    private void drawUnitWithBar(Graphics graphics, int x, int y, int tileIndex) {
        short flags = this.tileFlags[tileIndex];
        // Each building takes 4 ints in unitData, so its slot is index*4.
        int base = (flags & 255) << 2;
        int player = (flags & 3072) >> 10;
        int status = this.unitData[player][base + 2];
        int type = this.unitData[player][base + 3];
        int level = this.playerStats[player][0];
        int palette = player;
        int spriteId;
        // frameIndex has four entries per type, so the added level indexes inside that type's row
        // only while it is 0..3.
        if (type >= 12) {
            int techLevel = this.techFlags[36] + this.techFlags[40] + this.techFlags[43];
            spriteId = this.frameIndex[((type & 255) << 2) + techLevel] + 33;
        } else {
            spriteId = this.frameIndex[((type & 255) << 2) + level] + 33;
        }

        // Bit 30 shows sprite 32. Once the low 16 bits reach 255, the whole word collapses to 255,
        // which clears bit 30 and every progress bit.
        if ((status & 1073741824) != 0) {
            spriteId = 32;
            int low = status & 65535;
            if (low >= 255) {
                this.unitData[player][base + 2] = 255;
            } else {
                this.unitData[player][base + 2] = status & -256 | low;
            }
        }

        // Bit 28 is cleared after one draw, so palette 3 lasts a single frame.
        if ((status & 268435456) != 0) {
            this.unitData[player][base + 2] &= -268435457;
            palette = 3;
        }

        if ((type & -256) != 0 && spriteId != 32) {
            // 高8位为目标索引：绘制到目标的连线，按前后顺序决定遮挡
            int targetIndex = type >>> 24;
            short target = this.eventQueue[player][targetIndex + 2];
            int targetX = target >>> 8;
            int targetY = target & 255;
            int dx = targetX - (this.unitData[player][base + 0] >>> 8);
            int dy = targetY - (this.unitData[player][base + 0] & 255);
            int lineX = (dx - dy) * 26;
            int lineY = (dx + dy) * 12;
            int lineMode = this.playerStats[player][47];
            // A target below or nearly level gets its line drawn over the sprite; a target higher
            // up is covered by the sprite.
            if (lineY >= -10) {
                this.drawSpriteAt(graphics, spriteId, x, y, palette);
                this.drawPathLine(graphics, x, y - 32, x + lineX, y + lineY, this.eventQueue[player][targetIndex + 3], lineMode);
            } else {
                this.drawPathLine(graphics, x, y - 32, x + lineX, y + lineY, this.eventQueue[player][targetIndex + 3], lineMode);
                this.drawSpriteAt(graphics, spriteId, x, y, palette);
            }
        } else {
            if ((this.tileFlags[tileIndex] & 16384) != 0) {
                palette = 2;
            }

            if (spriteId >= 38 && spriteId < 40) {
                // 动画精灵：按帧计数在四帧之间切换
                Image image = this.getSprite(spriteId, palette);
                int frameWidth = image.getWidth() >> 2;
                // Four frames sit side by side. The frame changes every 8 counter ticks, and XOR
                // with the tile index keeps neighbouring tiles out of step.
                this.drawSpriteClipped(graphics, spriteId, x, y, ((this.frameCounter2 >> 3 ^ tileIndex) & 3) * frameWidth, 0, frameWidth, image.getHeight(), 0, palette);
            } else {
                this.drawSpriteAt(graphics, spriteId, x, y, palette);
            }
        }

        // The bar appears whenever any of bits 16-31 is set.
        if ((status & -65536) != 0 || (status & -2147483648) != 0) {
            int barY = y - this.barOffsets[(spriteId << 1) + 1];
            x -= 16;
            barY -= 5;
            graphics.setColor(0);
            graphics.fillRect(x, barY, 34, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, barY - 1, 34, 4);
            int amount;
            // With bits 16-23 zero the bar shows the low byte; otherwise it shows bits 8-15 and
            // the count in bits 16-23.
            if ((status & 16711680) == 0) {
                amount = (status & 255) + 1;
                graphics.setColor(65280);
            } else {
                amount = ((status & 65280) >> 8) + 1;
                if ((status & 536870912) == 0) {
                    // The count is printed left of the bar unless bit 29 is set. Anchor 20 is
                    // TOP|LEFT.
                    String text = "" + (status >> 16 & 255);
                    graphics.setColor(this.palettes[this.colorSet][17]);
                    graphics.drawString(text, x - this.measureText(text) - 4, barY - (this.lineHeight >> 1), 20);
                    graphics.setColor(255);
                } else {
                    graphics.setColor(16711935);
                }
            }

            // Amount 256 fills all 32 pixels and 128 fills 16.
            int filled = amount >> 3;
            graphics.fillRect(x, barY, filled, 2);
            if ((status & 16711680) == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(8421631);
            }

            graphics.fillRect(x + filled, barY, 32 - filled, 2);
        }

    }

    /** 绘制地图上的静态物体（类型取自图块标志低2位）及其进度条 */
    private void drawBuilding(Graphics graphics, int x, int y, int tileIndex) {
        int kind = 0;
        // Only the low 2 bits choose the sprite, so the values are 0..3.
        kind += this.tileFlags[tileIndex] & 3;
        if (kind == 1) {

            if ((this.tileFlags[tileIndex] & 16384) != 0) {
                // Kind 1 cycles three 30x45 frames every other tick, staggered by tile index.
                // Palette 2 marks tiles with bit 14.
                this.drawSpriteClipped(graphics, kind, x + 12, y + 16, ((this.frameCounter2 >> 1 ^ tileIndex) & 15) % 3 * 30, 0, 30, 45, 0, 2);
            } else {
                this.drawSpriteClipped(graphics, kind, x + 12, y + 16, ((this.frameCounter2 >> 1 ^ tileIndex) & 15) % 3 * 30, 0, 30, 45, 0, 0);
            }
        } else if ((this.tileFlags[tileIndex] & 16384) != 0) {
            this.drawSpriteAt(graphics, kind, x, y, 2);
        } else {
            this.drawSpriteAt(graphics, kind, x, y, 0);
        }

        if ((this.tileFlags[tileIndex] & 128) != 0) {
            x -= 8;
            graphics.setColor(0);
            graphics.fillRect(x, y - 4, 18, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, y - 4 - 1, 18, 4);
            // Bits 2-6 (0..31) map onto 16 pixels: 31 gives 16, 1 gives 1, 0 gives 0.
            int filled = (this.tileFlags[tileIndex] & 124) >> 2;
            filled = (filled + 1) >> 1;
            graphics.setColor(65280);
            graphics.fillRect(x, y - 4, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(x + filled, y - 4, 16 - filled, 2);
        }

    }

    /*
     * 放置新单位
     * 可选扣除资源，登记图块标志，初始化位置、类型、生命值，
     * 同步更新人口统计和单位计数；单位数已达50时返回false
     */
    private boolean placeUnit(int player, int unitType, int tileX, int tileY, boolean payCost) {
        // Coordinates wrap to 0..63, and the tile index is x + y*64.
        int cellX = tileX & 63;
        int cellY = tileY & 63;
        int cell = cellX + (cellY << 6);
        if (payCost) {
            this.deductResources(player, 0, unitType);
        }

        this.addEntry(player, 2, unitType);
        int slot;
        // The unit count is also the new slot, so slots stay dense in 0..count-1 with at most 50
        // per player.
        if ((slot = this.playerStats[player][2]) >= 50) {
            return false;
        }

        // The low 12 bits are replaced by the slot, bit 9 and the player in bits 10-11; bits 12-15
        // are kept.
        this.tileFlags[cell] &= ~4095;
        this.tileFlags[cell] |= (short) (512 | slot | player << 10 & 3072);
        int base = slot << 3;
        // Words 0, 1 and 2 all start at the spawn point, so refreshUnit sees no pending move.
        short position = (short) (cellX << 8 | cellY);
        this.unitData2[player][base + 0] = position;
        this.unitData2[player][base + 2] = position;
        this.unitData2[player][base + 1] = position;
        this.unitData2[player][base + 3] = (short) unitType;
        this.unitData2[player][base + 4] = 255;
        this.unitData2[player][base + 6] = 0;
        this.unitData2[player][base + 7] = 0;
        // Bit 15 marks the unit's bar. It applies only to player 0 with expectedKind 0 and
        // expectedType -1, and with expectedValue -1 only to types 2 and up.
        if ((this.expectedValue == unitType || this.expectedValue == -1)
                && this.expectedKind == 0 && this.expectedType == -1
                && player == 0 && (this.expectedValue != -1 || unitType >= 2)) {
            this.unitData2[player][base + 4] |= 32768;
        }

        if (player == 0) {
            this.clearUnitTileFlags(0, this.playerStats[player][2]);
        }

        // Index 55 grows by the type's two per-type stats; removeUnit subtracts the same sum.
        this.playerStats[player][55] += this.playerStats[player][23 + unitType] + this.playerStats[player][13 + unitType];
        this.playerStats[player][2]++;
        this.playerStats[player][86]++;
        // Types 0 and 1 share counter 57.
        if (--unitType < 0) {
            unitType = 0;
        }

        this.playerStats[player][57 + unitType]++;
        return true;
    }

    /*
     * 找到生产指定单位类型的建筑并为其登记一次生产，
     * 返回该建筑在数据表中的偏移，找不到或建筑不可用时返回-1
     */
    private int findFreeSlot(int player, int unitType) {
        // Type 1 and any unlisted type look for building type 0.
        int buildingType = 0;
        switch (unitType) {
            case 0:
                buildingType = 11;
                break;
            case 2:
            case 3:
                buildingType = 10;
                break;
            case 4:
                buildingType = 7;
                break;
            case 5:
            case 6:
                buildingType = 8;
                break;
            case 7:
                buildingType = 2;
                break;
            case 8:
                buildingType = 6;
                break;
            case 9:
                buildingType = 3;
                break;
            default:
                break;
        }

        int offset = 0;

        // Only the first building of the matching type is used; if it carries bit 30 the search
        // ends with -1.
        for (int index = 0; index < this.playerStats[player][4]; ++index) {
            if ((this.unitData[player][offset + 3] & 255) == buildingType) {
                if ((this.unitData[player][offset + 2] & 1073741824) != 0) {
                    return -1;
                }

                // Adds one to the queue count in bits 16-23 of the status word.
                this.unitData[player][offset + 2] += 65536;
                ++this.playerStats[player][49];
                // Types 0 and 1 share counter 66.
                int counter = unitType - 1;
                if (counter < 0) {
                    counter = 0;
                }

                ++this.playerStats[player][66 + counter];
                return offset;
            }

            offset += 4;
        }

        return -1;
    }

    // 将所有玩家中类型为 fromType 的单位改为 toType，并转移对应计数
    private void shiftCounters(int fromType, int toType) {
        int toCounter = toType - 1;
        int fromCounter = fromType - 1;
        if (toCounter < 0) {
            toCounter = 0;
        }

        if (fromCounter < 0) {
            fromCounter = 0;
        }

        for (int player = 0; player < 2; ++player) {
            int offset = 0;
            int count = this.playerStats[player][2];

            for (int index = 0; index < count; ++index) {
                if ((this.unitData2[player][offset + 3] & 255) == fromType) {
                    // The high byte of the type word is kept; only the low byte changes.
                    this.unitData2[player][offset + 3] &= 0xff00;
                    this.unitData2[player][offset + 3] |= toType;
                }

                offset += 8;
            }

            // The target counters are overwritten, not added to.
            this.playerStats[player][57 + toCounter] = this.playerStats[player][57 + fromCounter];
            this.playerStats[player][57 + fromCounter] = 0;
            this.playerStats[player][66 + toCounter] = this.playerStats[player][66 + fromCounter];
            this.playerStats[player][66 + fromCounter] = 0;
        }

    }

    // 更新单位：先递减移动计时，计时为零且未到达目标时前进一步
    private void refreshUnit(int player, int offset) {
        short timer;
        // Bits 8-11 of word 6 are the move timer and bits 0-7 the direction.
        if (((timer = this.unitData2[player][offset + 6]) & 3840) != 0) {
            int step;
            switch (this.unitData2[player][offset + 3] & 255) {
                case 0:
                case 1:
                    step = 512;
                    break;
                case 2:
                    step = 768;
                    break;
                case 3:
                    step = 1024;
                    break;
                case 4:
                    step = 768;
                    break;
                case 5:
                    step = 1024;
                    break;
                case 6:
                    step = 1024;
                    break;
                case 7:
                    step = 256;
                    break;
                case 8:
                    step = 256;
                    break;
                case 9:
                    step = 1536;
                    break;
                default:
                    // Unknown types leave the timer untouched.
                    return;
            }

            // The step is in timer units of 256. For example, 0x300 minus a step of 0x400 wraps to
            // 0xF00.
            this.unitData2[player][offset + 6] = (short) (timer - step & 3840 | timer & 255);
            // A wrapped result is larger than the old timer, so the timer is cleared to 0 instead
            // of wrapping.
            if (timer < this.unitData2[player][offset + 6]) {
                this.unitData2[player][offset + 6] &= 255;
            }
        } else if (!(this.unitData2[player][offset + 0] == this.unitData2[player][offset + 2])) {
            int unitIndex = offset >> 3;
            if (player == 0) {
                if (debugMode) {
                    // For player 0 in debug mode, the step is wrapped between setUnitTileFlags and
                    // clearUnitTileFlags.
                    this.setUnitTileFlags(0, unitIndex);
                }

                if (this.stepUnit(0, unitIndex)) {
                    this.setDirection(0, unitIndex);
                }

                if (debugMode) {
                    this.clearUnitTileFlags(0, unitIndex);
                }
            } else if (this.stepUnit(player, unitIndex)) {
                this.setDirection(player, unitIndex);
            }
        }

    }

    // 移除单位，并把最后一个单位移到空出的槽位
    private void removeUnit(int player, int unitIndex) {
        if (debugMode) {
            this.setUnitTileFlags(0, unitIndex);
        }

        // The count drops first, so lastOffset is the offset of the current last unit.
        this.playerStats[player][2]--;
        int lastOffset = this.playerStats[player][2] << 3;
        int offset = unitIndex << 3;
        // Fires when player 0 loses the last unit and index 4 is also 0.
        if (player == 0 && lastOffset == 0
                && this.playerStats[0][4] == 0) {
            this.handleCommand(0, 78, 1);
        }

        short position = this.unitData2[player][offset + 0];
        int tile = (position >>> 8 & 63) + ((position & 63) << 6);
        // The freed tile keeps only bit 14; the slot and player bits are cleared.
        this.tileFlags[tile] = 16384;

        int unitType = this.unitData2[player][offset + 3] & 255;
        this.addEntry(player, 0, unitType);
        this.playerStats[player][55] -= this.playerStats[player][23 + unitType] + this.playerStats[player][13 + unitType];
        if (--unitType < 0) {
            unitType = 0;
        }

        this.playerStats[player][57 + unitType]--;
        // Swap-remove: the last unit's tile is repointed to the freed slot, its 8 shorts are
        // copied down and the old last slot is zeroed. Removing the last unit itself skips this.
        if (offset < lastOffset) {
            short lastPosition = this.unitData2[player][lastOffset + 0];
            int lastTile = (lastPosition >>> 8 & 63) + ((lastPosition & 63) << 6);
            this.tileFlags[lastTile] &= ~255;
            this.tileFlags[lastTile] |= unitIndex;

            for (int index = 0; index < 8; ++index) {
                this.unitData2[player][offset++] = this.unitData2[player][lastOffset];
                this.unitData2[player][lastOffset++] = 0;
            }
        }

        this.playerStats[player][87]++;
        if (player == 0) {
            this.dirty2 = true;
        }

    }
}
