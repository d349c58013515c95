/*
 * Runs a fixed pool of short-lived screen effects, either animated sprites or text labels, plus
 * helpers for score, number drawing and saved progress. spawnEffect claims the first free row of
 * effectSlots, positions and sizes it, lets configureEffect randomize per-type motion, and raises
 * lastActiveSlot. updateEffects then counts down delays, moves each live row through stepEffect,
 * advances frames and frees rows that finish, and drawEffects renders rows whose delay has run
 * out. Text effects borrow StringBuffers from labels, and storeBuffer hands out indices 23 to 29
 * as scratch. loadProgress and saveProgress share one record layout of four bytes per value in a
 * fixed order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class EffectPool extends GameState
{

    /**
     * Reads the animTable row chosen by counterI as key/value pairs and returns the value after
     * the first key equal to counterJ; for {3, 10, 5, 20} and counterJ 5 it returns 20, and it
     * returns -1 when no key matches.
     */
    public int lookupValue() {
        int[] row = (animTable[counterI]);
        int idx = counterJ;
        int result = -1;
        for (int i = 0; i < row.length; i += 2)
            if (row[i] == idx) {
                result = row[i + 1];
                break;
            }
        return result;
    }

    // each row: type, flags, base and drawn position, motion data, layer, sprite, frame, packed size, timers
    public static int effectSlots[][] = new int[100][14];
    /**
     * Highest slot that may hold a live effect; update and draw loops scan only up to it, and -1
     * makes updateEffects return at once. A type of 0 in column 0 marks a slot free.
     */
    public static int lastActiveSlot = 0;
    public static int effectCount = 0;

    /**
     * Releases the scratch labels that storeBuffer hands out and zeroes effectCount; effect rows
     * are left as they are.
     */
    static public void clearBuffers() {
        for (int i = 23; i <= 29; i++)
            labels[i] = null;
        effectCount = 0;
    }

    /**
     * Returns the lowest null index in 23..29, or -1 when all seven are taken.
     */
    static public int findFreeBuffer() {
        for (int i = 23; i <= 29; i++)
            if (labels[i] == null)
                return i;
        return -1;
    }

    /**
     * The returned index is meant for spawnEffect's sprIdx with flag 1, plus flag 2 if the label
     * should be released when the effect ends; a full range returns -1 and stores nothing.
     */
    static public int storeBuffer(StringBuffer buf) {
        int idx = findFreeBuffer();
        if (idx != -1)
            labels[idx] = buf;
        return idx;
    }

    /**
     * Zeroing every type frees all slots, and -1 makes the next update skip its scan and the next
     * draw loop run zero times.
     */
    static public void clearEffects() {
        for(int n = 0; n < effectSlots.length; n++)
            effectSlots[n][0] = 0;
        lastActiveSlot = -1;
    }

    /**
     * Returns the slot, or -1 when the pool is full or a text effect has no label. With flag 64,
     * tileCol and tilePos are grid column and row instead of pixels; sprIdx may carry a second
     * index in its high 16 bits.
     */
    static public int spawnEffect(int type, int flags, int tileCol, int tilePos, int charLayout, int charDir, int z, int sprIdx, int lifetime, int delay) {
        int freeSlot = -1;
        for(int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] == 0) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1)
            return freeSlot;
        effectSlots[freeSlot][0] = type;
        effectSlots[freeSlot][1] = flags;
        // Delay takes the low half of column 13; lifetime goes into the high half later, and only
        // when flag 32 is set.
        effectSlots[freeSlot][13] = 65535 & delay;
        // Flag 64 starts the effect at the grid cell's stored x,y offset by 8 and 7.
        if ((effectSlots[freeSlot][1]&64) != 0) {
            int racketX = grid[tilePos][tileCol][0];
            int racketY = grid[tilePos][tileCol][1];
            tileCol = racketX + 8;
            tilePos = racketY + 7;
        }
        int canvasWidth = 0, canvasHeight = 0, charIdx = 0;
        effectSlots[freeSlot][2] = tileCol;
        effectSlots[freeSlot][3] = tilePos;
        // Flag 1 marks text: sprIdx names a label, and a missing label frees the just-claimed slot
        // again before returning -1.
        if ((effectSlots[freeSlot][1]&1) != 0) {
            if (sprIdx == -1 || labels[sprIdx & 0xffff] == null)
            {
                effectSlots[freeSlot][0] = 0;
                return -1;
            }
            // For text, the high half is the font sprite and the low half the label, with font 86
            // when no high half is given; (5 << 16) | 24 draws label 24 with sprites[5].
            if ((sprIdx & 0xffff0000) != 0)
            {
                charIdx = sprIdx >> 16 & 0xffff;
                sprIdx &= 0xffff;
            } else
            {
                charIdx = 86;
            }
            canvasWidth = PngLoader.measureTextWidth(sprites[charIdx], labels[sprIdx], -1);
            canvasHeight = PngLoader.measureTextHeight(sprites[charIdx], labels[sprIdx]);
            // Text never steps frames (flag 4) or runs reversed (flag 8 cleared, since -9 is ~8),
            // so column 10 can hold the font index.
            effectSlots[freeSlot][1] |= 4;
            effectSlots[freeSlot][1] &= -9;
        } else
        {
            // For sprites, the high half is a start frame and the low half the sprite index.
            if ((sprIdx & 0xffff0000) != 0)
            {
                charIdx = sprIdx >> 16 & 0xffff;
                sprIdx &= 0xffff;
            }
            canvasWidth = sprites[sprIdx].width;
            canvasHeight = sprites[sprIdx].height;
            // Sprites are centred on the given point: a 20 by 10 sprite at (100, 50) gets base
            // (90, 45).
            effectSlots[freeSlot][2] -= canvasWidth >> 1;
            effectSlots[freeSlot][3] -= canvasHeight >> 1;
        }
        // Width goes in the high 16 bits and height in the low, so 20 by 10 packs as 0x0014000A.
        // configureEffect and the clip test read it back, so it must be set before configureEffect
        // runs.
        effectSlots[freeSlot][11] = (canvasWidth << 16 & 0xffff0000) | canvasHeight;
        effectSlots[freeSlot][8] = z;
        effectSlots[freeSlot][6] = charLayout;
        effectSlots[freeSlot][7] = charDir;
        effectSlots[freeSlot][9] = sprIdx;
        effectSlots[freeSlot][12] = 0;
        // Runs after the common fields because it reads the packed size and may overwrite columns
        // 2, 3, 6, 7 and 12 or set flag 8, which the next steps honour.
        configureEffect(freeSlot);
        if ((effectSlots[freeSlot][1]&32) != 0)
            effectSlots[freeSlot][13] |= 0xffff0000 & lifetime << 16;
        // A reversed animation starts on its last frame so stepping backwards plays the whole
        // sequence.
        if ((effectSlots[freeSlot][1]&8) != 0)
            effectSlots[freeSlot][10] = sprites[effectSlots[freeSlot][9]].getLastIndex();
        else
            effectSlots[freeSlot][10] = charIdx;
        // The drawn position equals the base until stepEffect first adds an offset.
        effectSlots[freeSlot][4] = effectSlots[freeSlot][2];
        effectSlots[freeSlot][5] = effectSlots[freeSlot][3];
        if (freeSlot > lastActiveSlot)
            lastActiveSlot = freeSlot;
        effectCount++;
        return freeSlot;
    }

    /**
     * Types without a case keep charLayout and charDir in columns 6 and 7, which type 1 uses as
     * velocity and type 2 as angle and angle step.
     */
    static private void configureEffect(int slotIdx)
    {
        switch (effectSlots[slotIdx][0])
        {
		case 3: 
			// Centres the effect in a 144 by 135 area at originX, originY; a 40 pixel wide label
			// gets x = originX + (144 - 40 + 8) / 2 = originX + 56.
			effectSlots[slotIdx][2] = originX + (144 - ((effectSlots[slotIdx][11] >> 16) & 0xffff) + 8) / 2;
			effectSlots[slotIdx][3] = originY + (135 - (effectSlots[slotIdx][11] & 0xffff)) / 2;
			// Amplitude is 2 plus roll / 400 and sign is roll / 500, so a roll of 450 gives
			// amplitude 3 and a roll of 700 gives sign 1, which stepEffect treats as negative.
			int roll = PngLoader.randomInt(899);
			int ampX = roll / 400 + 2;
			roll = PngLoader.randomInt(899);
			int ampY = roll / 400 + 2;
			roll = PngLoader.randomInt(999);
			int signX = roll / 500;
			roll = PngLoader.randomInt(999);
			int signY = roll / 500;
			// Bytes from low to high are x amplitude, y amplitude, x sign and y sign, unpacked in
			// the same order by stepEffect.
			effectSlots[slotIdx][6] = (signY << 24 & 0xff000000) | (signX << 16 & 0xff0000) | (ampY << 8 & 0xff00) | (ampX & 0xff);
			// The spiral parameter starts at 1 and grows by column 7 each update until it passes
			// 628.
			effectSlots[slotIdx][12] = 1;
			break;

		case 4: 
			// Column 6 is the path parameter and column 7 a divisor of at least 7. Column 12 holds
			// the parameter step in its high half and random bits 1, 2 and 4 in its low half,
			// which stepEffect reads as x mirror, y mirror and axis swap.
			effectSlots[slotIdx][6] = 0;
			effectSlots[slotIdx][7] = 7 + PngLoader.randomInt(30);
			roll = 4 + PngLoader.randomInt(5);
			int flagBits = PngLoader.randomInt(7);
			effectSlots[slotIdx][12] = (roll << 16 & 0xffff0000) | flagBits;
			break;

		case 5: 
			// Each axis gets a speed of 3 plus a roll with a coin-flip sign, added to the base
			// every update.
			roll = 3 + PngLoader.randomInt(5);
			boolean flag = PngLoader.randomInt(1000) > 500;
			effectSlots[slotIdx][6] = roll * (flag ? 1 : -1);
			roll = 3 + PngLoader.randomInt(5);
			flag = PngLoader.randomInt(1000) > 500;
			effectSlots[slotIdx][7] = roll * (flag ? 1 : -1);
			break;

		case 6: 
			// The high half of column 6 is the rise angle, starting at 79, and the low half the
			// sway angle, starting at 0; column 7 is a height factor.
			effectSlots[slotIdx][6] = 79 << 16;
			effectSlots[slotIdx][7] = 2 + PngLoader.randomInt(3);
			flagBits = PngLoader.randomInt(1000) > 500 ? 1 : 0;
			int speed = 7 + PngLoader.randomInt(3);
			// A mirrored sprite also plays its frames backwards via flag 8, while text is skipped
			// because it has no frames.
			effectSlots[slotIdx][12] = (speed << 16 & 0xffff0000) | (flagBits & 0xffff);
			if (flagBits == 1 && (effectSlots[slotIdx][1] & 1) == 0)
				effectSlots[slotIdx][1] |= 8;
			break;
		}
    }

    static public void updateEffects()
    {
        if (lastActiveSlot < 0)
            return;
        boolean any = false;
        int n = lastActiveSlot + 1;
        for (int i = 0; i < n; i++) {
            if (effectSlots[i][0] == 0)
                continue;
            any = true;
            // Leaves lastActiveSlot at the highest occupied index seen, so the range shrinks as
            // trailing effects die; a slot freed this tick still counts until the next scan.
            lastActiveSlot = i;
            // While the delay is above zero it is decremented and the rest is skipped, including
            // the clip test; with delay 2 the effect first moves on the third call.
            int v4 = effectSlots[i][13] & 0xffff;
            int value = v4 - 1;
            if (v4 > 0) {
                v4 = effectSlots[i][13] & 0xffff0000 | value;
                effectSlots[i][13] = v4;
                continue;
            }
            stepEffect(i);
            if ((effectSlots[i][1]&4) == 0) {
                effectSlots[i][10] = sprites[effectSlots[i][9]].stepFrame(effectSlots[i][10], (effectSlots[i][1]&8) != 0 ? AnimatedSprite.DIRECTION_REVERSE : AnimatedSprite.DIRECTION_FORWARD);
                // Flag 16 makes a one-shot: the effect dies once stepping brings the frame back to
                // its start, 0 going forward or the last index in reverse.
                if ((effectSlots[i][1]&16) != 0 && effectSlots[i][10] == ((effectSlots[i][1]&8) != 0 ?
                        sprites[effectSlots[i][9]].getLastIndex() : 0))
                    effectSlots[i][0] = 0;
            }
            // Lifetime is checked before it is decremented, so a lifetime of 2 allows three
            // updates (2 to 1, 1 to 0, then 0 frees it); on that last step the high half becomes
            // 0xffff.
            if ((effectSlots[i][1]&32) != 0) {
                value = (effectSlots[i][13] >> 16) & 0xffff;
                v4 = value - 1;
                if (value == 0)
                    effectSlots[i][0] = 0;
                effectSlots[i][13] = effectSlots[i][13] & 0xffff | (v4 << 16) & 0xffff0000;
            }
            // The box's far edges come from the packed size, and the effect dies only when the
            // whole box lies outside clip rectangle [8], with entries 0 and 1 as minimums and 4
            // and 5 as maximums.
            value = effectSlots[i][4] + ((effectSlots[i][11] >> 16) & 0xffff);
            v4 = effectSlots[i][5] + (effectSlots[i][11] & 0xffff);
            if (value < AnimatedSprite.clipRects[effectSlots[i][8]][0] || effectSlots[i][4] > AnimatedSprite.clipRects[effectSlots[i][8]][4] ||
                    v4 < AnimatedSprite.clipRects[effectSlots[i][8]][1] || effectSlots[i][5] > AnimatedSprite.clipRects[effectSlots[i][8]][5])
                effectSlots[i][0] = 0;
            // Runs once for any way of dying this tick, including stepEffect ending a path; flag 2
            // also nulls the label in column 9.
            if (effectSlots[i][0] == 0) {
                if ((effectSlots[i][1] & 2) != 0)
                    labels[effectSlots[i][9]] = null;
                effectCount--;
            }
        }

        if (!any)
            lastActiveSlot = -1;
    }

    /**
     * The drawn position is base plus a per-type offset; types 1 and 5 move the base itself, and
     * types without a case stay at their base.
     */
    static private void stepEffect(int slotIdx)
    {
        int dx = 0;
        int dy = 0;
        switch (effectSlots[slotIdx][0])
        {
        case 1:
        case 5:
            effectSlots[slotIdx][2] += effectSlots[slotIdx][6];
            effectSlots[slotIdx][3] += effectSlots[slotIdx][7];
            break;

        default:
            break;

        case 2:
        {
            // A table value of 100 gives no offset and 0 gives 120 pixels up; 50 gives -(120 - 60)
            // = -60.
            byte sign = GameState.sinTable[effectSlots[slotIdx][6] % 628];
            dx = 0;
            dy = -(120 - (sign * 120) / 100);
            effectSlots[slotIdx][6] += effectSlots[slotIdx][7];
            break;
        }

        case 3:
        {
            int ax = effectSlots[slotIdx][6] & 0xff;
            int ay = (effectSlots[slotIdx][6] >> 8) & 0xff;
            int signx = (effectSlots[slotIdx][6] >> 16) & 0xff;
            int signy = (effectSlots[slotIdx][6] >> 24) & 0xff;
            // The offset scales with the parameter t, so the path spirals outward: amplitude 2, t
            // 100 and a table value of 50 give 2 * 50 * 100 / 1000 = 10 pixels, negated when the
            // sign byte is set.
            dx = (signx != 0 ? -1 : 1) * ax * (GameState.sinTable[effectSlots[slotIdx][12] % 628]*
                    (effectSlots[slotIdx][12] % 628)) / 1000;
            dy = (signy != 0 ? -1 : 1) * ay * (GameState.cosTable[effectSlots[slotIdx][12] % 628]*
                    (effectSlots[slotIdx][12] % 628)) / 1000;
            effectSlots[slotIdx][12] += effectSlots[slotIdx][7];
            if (effectSlots[slotIdx][12] > 628)
                effectSlots[slotIdx][0] = 0;
            break;
        }

        case 4:
        {
            // Column 7 is at least 7 here, set by configureEffect, so the division never sees
            // zero; the x term is shifted 10 pixels left before the mirror and swap bits apply.
            dx = GameState.sinTable[effectSlots[slotIdx][6] % 629] / effectSlots[slotIdx][7] +
                    (effectSlots[slotIdx][6] * GameState.cosTable[effectSlots[slotIdx][6] % 629]) / (100 + effectSlots[slotIdx][7]) - 10;
            dy = GameState.cosTable[effectSlots[slotIdx][6] % 629] / effectSlots[slotIdx][7] +
                    (effectSlots[slotIdx][6] * GameState.sinTable[effectSlots[slotIdx][6] % 629]) / (100 + effectSlots[slotIdx][7]);
            int t = (effectSlots[slotIdx][12] >> 16) & 0xffff;
            int flags = effectSlots[slotIdx][12] & 0xffff;
            effectSlots[slotIdx][6] += t;
            if ((flags & 1) == 1)
                dx = -dx;
            if ((flags & 2) == 2)
                dy = -dy;
            if ((flags & 4) == 4) {
                int tmp = dx;
                dx = dy;
                dy = tmp;
            }
            break;
        }

        case 6:
        {
            int oldX = (effectSlots[slotIdx][6] >> 16) & 0xffff;
            int oldY = effectSlots[slotIdx][6] & 0xffff;
            int initSX = 79;
            // At the start angle 79 the rise is 0; it grows as the high angle's table value moves
            // away from that start, scaled by the height factor.
            dx = (1000 * GameState.cosTable[oldY % 629] * (effectSlots[slotIdx][7] - 1)) / 2400;
            dy = -(1000 * (GameState.cosTable[oldX % 629] - GameState.cosTable[initSX])) / 1100 * effectSlots[slotIdx][7];
            int speed = (effectSlots[slotIdx][12] >> 16) & 0xffff;
            int flipped = effectSlots[slotIdx][12] & 0xffff;
            // The high angle advances by the speed and the low one by the speed minus 4; passing
            // 628 ends the effect, though this step's position is still written.
            int t = oldX + speed;
            int z = oldY + (speed - 4);
            if (t > 628)
                effectSlots[slotIdx][0] = 0;
            effectSlots[slotIdx][6] = t << 16 & 0xffff0000 | z;
            if (flipped == 1)
                dx = -dx;
            break;
        }
        }
        // Only the result is stored, so the base columns stay the anchor for the next step.
        effectSlots[slotIdx][4] = effectSlots[slotIdx][2] + dx;
        effectSlots[slotIdx][5] = effectSlots[slotIdx][3] + dy;
    }

    /**
     * White is 16777215 (0xFFFFFF); column 8 is passed as the layer for both sprites and text.
     */
    static public void drawEffects(Graphics g)
    {
        int n = lastActiveSlot + 1;
        for (int i = 0; i < n; i++)
            if (effectSlots[i][0] != 0 && (effectSlots[i][13] & 0xffff) == 0) {
                if ((effectSlots[i][1]&1) == 0)
                    sprites[effectSlots[i][9]].drawFrameAt(g, effectSlots[i][4], effectSlots[i][5],
                            effectSlots[i][10], effectSlots[i][8]);
                else
                    PngLoader.drawText(g, sprites[effectSlots[i][10]], effectSlots[i][4], effectSlots[i][5], labels[effectSlots[i][9]],
                            effectSlots[i][8], 16777215, 3);
            }
    }

    /**
     * The cap is the largest seven-digit value and applies only upward.
     */
    static public void addScore(int points) {
        score += points;
        if (score > 9999999)
            score = 9999999;
    }

    /**
     * The scratch label is chosen by digit count: 7 uses label 69 with one digit, 42 uses label 70
     * with two, and 100 or more uses label 71 with three.
     */
    static public void drawNumber(int x, int y, int number, int buttonsIdx, int align) {
        int numLenBuff = 0;
        int digitsUsed = 0;
        if (number >= 100) {
            numLenBuff = 71;
            digitsUsed = 3;
        } else if (number >= 10) {
            numLenBuff = 70;
            digitsUsed = 2;
        } else {
            numLenBuff = 69;
            digitsUsed = 1;
        }
        PngLoader.writeDecimal(labels[numLenBuff], number, 0, digitsUsed);
        PngLoader.drawText(graphics, buttons[buttonsIdx], x, y, labels[numLenBuff], 0, 16777215, align);
    }

    /**
     * Reads records in the order saveProgress writes them: counterJ, counterK, score, flagF,
     * counterI, coins, then column 0 of optionTable, levelStars, timeLimits and levelBonus;
     * reordering one method breaks the other.
     */
    public void loadProgress()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("JT", true);
            // A store without exactly 31 records is rebuilt as 31 blank four-byte records and
            // filled from current in-memory values; this path clears flagF and does not set flagG.
            if (recordstore.getNumRecords() != 31)
            {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore("JT");
                recordstore = RecordStore.openRecordStore("JT", true);
                byte blank[] = new byte[4];
                for (int i = 1; i <= 31; i++)
                    recordstore.addRecord(blank, 0, 4);

                recordstore.closeRecordStore();
                saveProgress();
                flagF = false;
                return;
            }
            int i = 1;
            counterJ = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);
            counterK = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);
            score = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);
            flagF = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4) == 1;
            counterI = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);
            GameState.coins = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);
            for (int j = 0; j < optionTable.length; j++)
                optionTable[j][0] = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);

            // powerTable is not stored; its column 2 is rebuilt from optionTable rows 6 onward.
            for (int j = 0; j < GameState.powerTable.length; j++)
                GameState.powerTable[j][2] = optionTable[6 + j][0];

            for (int j = 0; j < levelStars.length; j++)
                levelStars[j] = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);

            for (int j = 0; j < timeLimits.length; j++)
                timeLimits[j] = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);

            for (int j = 0; j < levelBonus.length; j++)
                levelBonus[j] = PngLoader.readBigEndianInt(recordstore.getRecord(i++), 0, 4);

            if (optionTable[0][0] == 0 && music != null)
                MidiPlayer.enabled = false;
            counterL = 2 - optionTable[15][0];
            if (!flagF || counterK <= 0 || counterJ >= 50)
                flagF = false;
            else
                waveCounts[0] = 1;
            flagG = true;
            recordstore.closeRecordStore();
        }
        catch (Exception exception)
        {
            // A failure mid-read leaves earlier fields with loaded values and later ones
            // unchanged.
            exception.printStackTrace();
        }
    }

    /**
     * Writes each value as four big-endian bytes into an existing record, reusing one buffer, with
     * record ids starting at 1; any exception is dropped silently, keeping the records already
     * written.
     */
    static public void saveProgress()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("JT", true);
            byte buffer[] = new byte[4];
            int i = 1;
            PngLoader.writeBigEndianInt(buffer, 0, counterJ, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            PngLoader.writeBigEndianInt(buffer, 0, counterK, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            PngLoader.writeBigEndianInt(buffer, 0, score, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            PngLoader.writeBigEndianInt(buffer, 0, flagF ? 1L : 0L, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            PngLoader.writeBigEndianInt(buffer, 0, counterI, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            PngLoader.writeBigEndianInt(buffer, 0, GameState.coins, 4);
            recordstore.setRecord(i++, buffer, 0, 4);
            // Only column 0 of each row is saved, the column loadProgress reads.
            for (int j = 0; j < optionTable.length; j++)
            {
                PngLoader.writeBigEndianInt(buffer, 0, optionTable[j][0], 4);
                recordstore.setRecord(i++, buffer, 0, 4);
            }

            for (int j = 0; j < levelStars.length; j++)
            {
                PngLoader.writeBigEndianInt(buffer, 0, levelStars[j], 4);
                recordstore.setRecord(i++, buffer, 0, 4);
            }

            for (int j = 0; j < timeLimits.length; j++)
            {
                PngLoader.writeBigEndianInt(buffer, 0, timeLimits[j], 4);
                recordstore.setRecord(i++, buffer, 0, 4);
            }

            for (int j = 0; j < levelBonus.length; j++)
            {
                PngLoader.writeBigEndianInt(buffer, 0, levelBonus[j], 4);
                recordstore.setRecord(i++, buffer, 0, 4);
            }

            recordstore.closeRecordStore();
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }
}
