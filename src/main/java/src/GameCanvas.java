import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static boolean paused;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameCounter;
    private static int scrollOffset;
    static int stateIndex;
    private static int[] stateFlags;
    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static byte[] bottomImage;
    private static Sprite[] sprites = new Sprite[1];
    private static int entityCount;
    private static int entityPage;
    private static int bitTotal;
    private static boolean dirty2;
    private static byte[] tileData2;
    private static int animFrame;
    private static int columnCount;
    private static Sprite[] animators;
    private static short[][][] frameData;
    private static int[] rowOffsets;
    private static int[] rowHeights;
    private static int hoverIndex;
    private static Graphics screenGraphics2;
    private static int cameraX2;
    private static boolean dirtyA;
    private static boolean autoPlay;
    private static boolean dirtyC;
    private static int phase2;
    private static int columnOffset;
    private static int cursor;
    private static boolean finishedFlag;
    private static Sprite activeCodec;
    private static short activeItemId = -1;
    private static short[] entityIds;
    private static int activeLayer;
    private static int columnIndex;
    private static int cellCount;
    private static int cellRows;
    private static int cellWidthSum;
    private static int cameraY2;
    private static int activeSlot;
    private static int lastOp;
    private static int[] clipRect;
    private static int dirtyFlags;
    private static boolean canEquipWeapon;
    private static boolean canEquipArmor;
    private static byte saveFlagA;
    private static byte saveFlagB;
    private static short barX;
    private static short barY;
    private static short[][] actorTable;
    private static int[] levelTypes;
    private static short delayTimer;
    private static int[] dirtyMasks;
    private static short[] cellStates;
    private static int cursorRow;
    private static short[][] entryIds;
    private static short[][] entryArgs;
    private static short[][] entryStyles;
    private static int[] slotCounts;
    private static int[] channelB;
    private static int[] channelD;
    private static int[] channelE;
    private static byte activeColumn;
    private static short lastKey;
    private static byte pageIndex;
    private static int focusSlotA;
    private static int focusSlotB;
    private static int hoverSlot;
    private static int flagsWord;
    private static Object[][][] actionTable;
    private static Object[][][] actorData;
    private static byte currentLayer;
    private static short flagsWord2;
    private static boolean flagX;
    private static boolean cinematic;
    private static short[] defaultSlot;
    private static short[] entityRecords;
    private static int bufferIndex;
    private static short[][] choiceTables;
    private static boolean[] visibleFlags;
    private static Sprite[] spriteCache = new Sprite[24];
    private static byte[] pixelCounts = new byte[24];
    private static boolean suspended2 = false;
    private static int commandCode2;
    private static boolean busy = false;
    private static boolean menuOpen = false;
    private static boolean skipNextReset = true;

    /**
     * Sprite.lastWidth is read after setText, so setText has to run first. The marker is frame 9
     * of sprite 21, placed right of the box centre.
     */
    private static void drawCenteredSprite(int x, int y, int w, int h, Sprite sprite, int id)
    {
        sprite.setText(getDataBlock(id), false);
        
        // Half the text width plus 4; with lastWidth 30 the marker lands at x + w/2 + 19.
        int offset = (Sprite.lastWidth >> 1) + 4;

        drawSprite(resolveSprite(21, -1), 9,
         x + (w >> 1) + offset,
         y + (h >> 1) - 4,
         6, 8, 0);

    }

    /**
     * A null sprite or a negative id draws nothing. Right alignment wins over centre, and bottom
     * over middle, when both bits are set.
     */
    private static void drawSprite(Sprite sprite, int id, int x, int y, int w, int h, int flags)
    { 
        if(sprite == null)
            return;

        if(id >= 0)
        {
            // Runs before alignment because the offsets below read clipRect[2] and clipRect[3];
            // centring a frame 8 wide in w 20 adds 6 to x.
            decodeFrame(sprite, -1, id);

            // horizontal alignment: 0x100 right, 0x200 centre
            if((flags & 0x100) == 0x100)
                x += w - clipRect[2];
            else if((flags & 0x200) == 0x200)
                x += (w - clipRect[2]) >> 1;
            
            // vertical alignment: 0x400 bottom, 0x800 middle
            if((flags & 0x400) == 0x400)
                y += h - clipRect[3];
            else if((flags & 0x800) == 0x800)
                y += (h - clipRect[3]) >> 1;

            sprite.drawFrame(screenGraphics2, id, x, y, 0, 0, 0);
        }
    }

    /**
     * The border colour fills a rectangle one pixel larger on every side, then the fill colour
     * overdraws the inside, leaving a one-pixel frame outside x, y, w, h; in the other order the
     * fill would be covered.
     */
    private static void fillRectWithBorder (int x, int y, int w, int h, int fill, int border)
    {
        screenGraphics2.setColor(border);
        screenGraphics2.fillRect(x - 1, y - 1, w + 2, h + 2);

        screenGraphics2.setColor(fill);
        screenGraphics2.fillRect(x, y, w, h);
    }
    
    /**
     * Draws entries of activeColumn top-down from channelD and leaves channelE at the last entry
     * that fit. An empty column, or align 32 or 64, draws nothing.
     */
    private static void drawTextLine(int x, int y, int w, int h, int align)
    {
        if(slotCounts[activeColumn] <= 0 || align == 32 || align == 64)
            return;
        
        // Three pixels of top padding; the per-entry clip below widens by the same 3 above and
        // below.
        y += 3;
        h -= 3;

        int textY = y;
        int lineTotal = 0;
        int lineCount = 0;

        if(align == 16)
            textY += 7;

        for(int entry = channelD[activeColumn]; entry < slotCounts[activeColumn]; entry++)
        {
            int slotX = x;
            int slotW = w;
            int slotH = h - (textY - y);

            short flags = entryArgs[activeColumn][entry];

            // Entries flagged 0x800 are at most 7 pixels tall, checked on the arguments here and
            // again on the style drawSlot returns.
            if((flags & 0x800) == 0x800 && 7 < slotH)
                slotH = 7;

            clipRect[0] = slotX;
            clipRect[1] = textY;

            clipRect[2] = slotW;
            clipRect[3] = slotH;

            // drawSlot may move and resize the slot horizontally, so clipRect[0] and clipRect[2]
            // are read back after it.
            int style = drawSlot(align, clipRect, flags, entry);

            slotX = clipRect[0];
            slotW = clipRect[2];

            if((style & 0x800) == 0x800 && 7 < slotH)
                slotH = 7;

            byte[] block = getDataBlock(entryIds[activeColumn][entry]);
            int count = drawPackedImage(block,
             slotX, textY, slotW, slotH, style, 0);

            // Set before the fit test so that an entry that does not fit can be undone by the
            // decrement below.
            channelE[activeColumn] = entry;
            
            byte resultByte;

            if(block == null)
                resultByte = 0;

            else
            {
                // keep the current clip so it can be restored after drawing the entry
                int cX = screenGraphics2.getClipX();
                int cY = screenGraphics2.getClipY();
                int cW = screenGraphics2.getClipWidth();
                int cH = screenGraphics2.getClipHeight();

                screenGraphics2.setClip(slotX, textY - 3, slotW, slotH + 6);

                int spriteIndex = style & 3;

                switch (style & 0x300)
                {
                    case 0x300:
                        sprites[spriteIndex].layoutText(block, -1, -1, false);
                        break;
                }

                // Without style bit 0x40 an entry counts as one line, so any count other than 1
                // from drawPackedImage ends the loop.
                resultByte = 1;
                advanceFrame(sprites[spriteIndex], style & 0x3c);

                if((style & 0x40) == 0x40)
                    resultByte = (byte) sprites[spriteIndex].countLines(block, slotW);

                screenGraphics2.setClip(cX, cY, cW, cH);
            }

            // An entry that drew nothing, or a line count different from the expected one, did not
            // fit; channelE steps back to the previous entry and drawing stops.
            if(count == 0 || resultByte != count)
            {
                channelE[activeColumn]--;
                return;
            }

            // Line height comes from the sprite chosen by entry 0's arguments, not the current
            // entry. With a height of 8 and 2 lines the entry takes 8*2 + 3 = 19 pixels, then a
            // gap of 4, or 11 for align 256 or 512.
            textY += ((sprites[entryArgs[activeColumn][0] & 3].metrics[0] & 0xff) * count) + (3 * (count - 1));

            if(align == 256)
                textY += 11;
            else if(align == 512)
                textY += 11;
            else
                textY += 4;
        }
    }

    /**
     * A negative colour draws nothing. The low nibble picks the shape; other values set the colour
     * but draw nothing. Outlines use w - 1 and h - 1 so they cover the same pixels as the fills.
     */
    private static void drawStyledRect(int x, int y, int w, int h, int color, int style)
    {
        if(color < 0)
            return;

        int i = expandColor(color);

        Graphics g = screenGraphics2;
        g.setColor(i);
        
        switch (style & 0x0f)
        {
            case 0x01:
                g.fillRect(x, y, w, h);
                break;

            case 0x02:
                g.drawRect(x, y, w - 1, h - 1);
                break;

            case 0x04:
                g.drawRoundRect(x, y, w - 1, h - 1, 2, 2);
                break;

            case 0x08:
                g.fillRoundRect(x, y, w, h, 2, 2);
                break;

            case 0x0c:
                fillStripedRect(i, x, y, w, h, g);
                break;
        }
    }

    // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
    private static int expandColor(int c)
    {
        // Worked: 0xABC becomes 0xABABC here; then 0xA00BC shifted to 0xA00BC0, or-ed with
        // 0xAB00C, gives 0xAABBCC.
        int i = ((c & ~0x0f) << 8) | c;
        int i2 = i & ~0xff00;

        return i2 << 4 | (i & ~0xff0);
    }

    /**
     * Both slots must be -1 together or both valid indexes; each slot's image is every third entry
     * of cellStates, so slot 2 reads cellStates[6].
     */
    private static void setCursor(int slotA, int slotB)
    {
        focusSlotA = slotA;
        focusSlotB = slotB;

        if(slotA == -1 && slotB == -1)
            setImages(-1, -1);

        else
            setImages(cellStates[slotA * 3], cellStates[slotB * 3]);

        dirty2 = true;
    }

    private static void refreshLayout(int v)
    {
        applyAction(v);

        if(autoPlay)
            dirtyMasks[10] |= 0x01;

        if(dirtyC)
            dirtyMasks[8] |= 0x01;

        // Marks the low four dirty bits at once.
        dirtyFlags |= 0x0f;

        dirty2 = true;
    }

    private static void resetSlots(int slot)
    {
        // Clears 64 entries per column; addEntry appends at slotCounts with no bound check, so a
        // column must take no more.
        for(int i = 0; i < 64; i++)
        {
            entryIds[slot][i] = -1;
            entryArgs[slot][i] = 0;
            entryStyles[slot][i] = 4;
        }

        slotCounts[slot] = 0;

        if(levelTypes[stateIndex] != -1)
        {
            markFlagByKey(levelTypes[stateIndex], 4);
            markFlagByKey(levelTypes[stateIndex], 26);
            markFlagByKey(levelTypes[stateIndex], 6);
        }
    }

    /**
     * Moves the selection of activeColumn towards target and scrolls the visible window; returns
     * true only if the selection changed. An empty column returns false at once.
     */
    private static boolean moveSelection(int target, boolean wrap)
    {
        if(slotCounts[activeColumn] == 0)
            return false;

        boolean moved = false;
        int spare = 0;
        int oldIndex = channelB[activeColumn];

        int newIndex;
        // Bit 31 is masked off before comparing the state type. In type 2 the selection may pass
        // the current one only while entries remain beyond the last visible one.
        if((stateFlags[stateIndex] & 2147483647) == 2)
            newIndex = clamp(target, 0,
             (channelE[activeColumn] + 1 < slotCounts[activeColumn])
             ? slotCounts[activeColumn] - 1
             : channelB[activeColumn]);

        else
            newIndex = clamp(target, 0, slotCounts[activeColumn] - 1);

        // Wrapping replaces the clamped index.
        if(wrap)
            newIndex = wrapIndex(target, slotCounts[activeColumn] - 1);

        // entries with style 2 are skipped over in the direction of movement
        if(entryStyles[activeColumn][newIndex] == 2)
        {
            // Skipping repeats the step target - oldIndex: moving from 3 onto a style-2 entry 4
            // tries 5, then 6, and so on.
            if(wrap)
                channelB[activeColumn] = wrapIndex(target + (target - oldIndex), slotCounts[activeColumn] - 1);

            else
                channelB[activeColumn] = clamp(target + (target - oldIndex), 0, slotCounts[activeColumn] - 1);
            
            while(entryStyles[activeColumn][channelB[activeColumn]] == 2)
            {
                if(wrap)
                    channelB[activeColumn] = wrapIndex(channelB[activeColumn] + (target - oldIndex), slotCounts[activeColumn] - 1);

                else
                    channelB[activeColumn] = clamp(channelB[activeColumn] + (target - oldIndex), 0, slotCounts[activeColumn] - 1);
            }
        }

        else
            channelB[activeColumn] = newIndex;
        
        if(oldIndex != channelB[activeColumn])
        {
            if(activeColumn == 1)
                dirtyFlags |= 8;
            else if(levelTypes[stateIndex] != -1)
            {
                markFlagByKey(levelTypes[stateIndex], 4);
                markFlagByKey(levelTypes[stateIndex], 26);
                markFlagByKey(levelTypes[stateIndex], 6);
            }

            // A pending lastKey sprite is removed and shown again once, then cleared.
            if(lastKey != -1)
            {
                removeSprite(lastKey);
                showSprite(lastKey);

                lastKey = -1;

            }

            moved = true;

        }

        // Type 2 pages so the selection becomes the first visible entry. Otherwise the window
        // keeps its size and shifts just enough: with channelD 2, channelE 6 and selection 8,
        // channelD becomes 4.
        if((stateFlags[stateIndex] & 2147483647) == 2)
            channelD[activeColumn] = channelB[activeColumn];
        else
            if(channelB[activeColumn] < channelD[activeColumn])
                channelD[activeColumn] = channelB[activeColumn];
            else
                if(channelB[activeColumn] > channelE[activeColumn])
                    channelD[activeColumn] = ((channelB[activeColumn] - (channelE[activeColumn] - channelD[activeColumn])));

        return moved;

    }

    private static void addDefaultEntry(int id)
    {
        addEntry(id, 68, 4, 0);

    }

    /**
     * Appends to the column; the caller must keep slotCounts below the array size.
     */
    private static void addEntry(int id, int args, int style, int column)
    {
        entryIds[column][slotCounts[column]] = (short) id;
        entryArgs[column][slotCounts[column]] = (short) args;
        entryStyles[column][slotCounts[column]] = (short) style;
        slotCounts[column]++;
    }

    /**
     * While delayTimer is positive both sprites keep their state. Sprite idB is decoded first so
     * clipRect[3] gives its height for bottom alignment within h.
     */
    private static void drawDualSprite(int x, int y, int h, boolean showA, boolean showB, short idA, short idB)
    {
        if(delayTimer > 0)
            return;

        if(showA)
        {
            setSpritePosition(idA, x, y);
            setSpriteActive(idA, showA);
        }
        
        else
            setSpriteActive(idA, false);

        if(showB)
        {
            decodeFrame(spriteCache[idB],
             pixelCounts[idB], 0);
            
            setSpritePosition(idB, x, (y + h - clipRect[3]));
            setSpriteActive(idB, showB);

        }
        
        else
            setSpriteActive(idB, false);

    }

    /**
     * Rebuilds a column from a menu table of four shorts per row: flags, then entry id.
     * skipNextReset false keeps the scroll position for this one call and re-arms the reset.
     */
    private static void loadMenu(int menu, int flags, int layer)
    {
        resetSlots(layer);

        if(skipNextReset)
        {
            channelB[layer] = 0;
            channelD[layer] = 0;
            channelE[layer] = 0;
        }

        else
            skipNextReset = true;

        int spareA = 0;
        int spareB = 0;

        for(int row = 0; row < choiceTables[menu].length / 4; row++)
        {
            // table index in the high half, row offset in the low half
            int packed = (menu << 16 | (row << 2) & 0xffff);
            // & binds tighter than |, so only the row offset is masked; menu 1, row 2 packs to
            // 0x10008, table 1, offset 8.
            short rowFlags = choiceTables[packed >> 16][packed & 0xffff];

            // Flag bit 1 leaves the row out; bit 2 clears bits 2 to 5 of the entry arguments with
            // mask 0xffc3. The row flags become the entry's style.
            if((rowFlags & 1) != 1)
            {
                if((rowFlags & 2) != 2)
                    addEntry(choiceTables[packed >> 16][(packed & 0xffff) + 1], flags, rowFlags, layer);

                else
                    addEntry(choiceTables[packed >> 16][(packed & 0xffff) + 1],
                     flags & 0xffc3, rowFlags, layer);
            }
        }
    }

    /**
     * Returns the row holding the selected entry's id, or -1 when no row has it or the first such
     * row has neither flag 4 nor flag 8.
     */
    private static int findEntryIndex(int menu)
    {
        int spare = 0;

        for(int i = 0; i < choiceTables[menu].length / 4; i++)
        {
            int packed = (menu << 16 | (i << 2) & 0xffff);

            if(choiceTables[packed >> 16][(packed & 0xffff) + 1] == entryIds[activeColumn][channelB[activeColumn]])
            {
                if(
                 (((choiceTables[packed >> 16][packed & 0xffff]) & 4) == 4)
                 || (((choiceTables[packed >> 16][packed & 0xffff]) & 8) == 8)
                )
                    return i;

                break;
            }
        }

        return -1;
    }

    /**
     * Flag 0x1000 sends the command to handleTrigger without stopping sound. Returns true when the
     * current window was closed here.
     */
    private static boolean handleCommand(int command, int flags)
    {
        commandCode2 = command;

        if((flags & 0x1000) == 0x1000)
        {
            handleTrigger(command);
        }

        else
        {
            stopSound();
            busy = true;

            switch (command)
            {
                case 0x01:
                {
                    busy = true;
                    menuOpen = true;
                    lastOp = 0;
                    dispatch(1, 0);

                    break;
                }

                case 0x02:
                {
                    // Each record in entityRecords is 14 shorts; the block at offset 42 of
                    // defaultSlot fills record bufferIndex before state 10 is pushed.
                    System.arraycopy(defaultSlot, 42, entityRecords, bufferIndex * 14, 14);
                    pushState(10);

                    break;
                }

                case 0x03:
                {
                    System.arraycopy(defaultSlot, 28, entityRecords, bufferIndex * 14, 14);
                    pushState(10);

                    break;
                }

                case 0x04:
                {
                    System.arraycopy(defaultSlot, 14, entityRecords, bufferIndex * 14, 14);
                    pushState(10);

                    break;
                }

                case 0x05:
                {
                    if(hasSaveData())
                    {
                        System.arraycopy(defaultSlot, 70, entityRecords, bufferIndex * 14, 14);
                        pushState(10);

                        break;
                    }

                    // Without save data, command 32 runs instead with the same flags.
                    handleCommand(32, flags);

                    break;
                }

                case 0x07:
                {
                    lastOp = -1;

                    addEvent(38, -1);
                    addEvent(49, -1);

                    if (activeSlot == 0)
                        activeSlot = 1;

                    dispatch(1, activeSlot);

                    break;
                }

                case 0x08:
                {
                    saveRecord();

                    gameThread = null;
                    break;
                }

                case 0x0a:
                {
                    stopSound();

                    // Entries 4 and 8 of table 1 are the flag shorts of rows 1 and 2; 1 hides a
                    // row in loadMenu, 4 shows it and lets findEntryIndex match it.
                    choiceTables[1][4] = 0x0001;
                    choiceTables[1][8] = 0x0001;

                    System.arraycopy(defaultSlot, 56, entityRecords, bufferIndex * 14, 14);

                    if(isIdle())
                        suspended2 = true;

                    cinematic = true;

                    pushState(10);

                    break;
                }

                case 0x0b:
                {
                    setStateValue(19, 6, 1541);

                    pageIndex = 0;

                    setupMenu(19, 0, 0);

                    saveFlagA = 0;
                    saveFlagB = 0;

                    // Arguments for the state about to be pushed go at the next state's offset in
                    // dataBuffer, four bytes per int.
                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 19);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    pushState(9);

                    break;
                }

                case 0x0e:
                {
                    popState();
                    break;
                }

                case 0x0f:
                {
                    loadSlot();
                    dispatch(1, flags & 0xfff);

                    break;
                }

                case 0x10:
                {
                    // Three ints and a byte, 13 bytes, the first int picking the variant; cases
                    // 0x25 to 0x27 write the same layout with 0, 1 and 2.
                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 3);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, -1);
                    dataPos+=4;

                    dataBuffer[dataPos++] = 0;

                    pushState(2);
                    break;
                }

                case 0x11:
                {
                    stopSound();

                    if(canEquipWeapon && dirtyA)
                        choiceTables[1][4] = 4;
                    else
                        choiceTables[1][4] = 1;

                    if(canEquipArmor && dirtyA)
                        choiceTables[1][8] = 4;
                    else
                        choiceTables[1][8] = 1;

                    System.arraycopy(defaultSlot, 56, entityRecords, bufferIndex * 14, 14);

                    if(isIdle())
                        suspended2 = true;

                    cinematic = true;

                    pushState(10);

                    break;
                }

                case 0x12:
                {
                    stopSound();

                    choiceTables[1][4] = 0x0001;
                    choiceTables[1][8] = 0x0001;

                    System.arraycopy(defaultSlot, 56, entityRecords, bufferIndex * 14, 14);

                    if(isIdle())
                        suspended2 = true;

                    cinematic = true;

                    pushState(10);

                    break;
                }

                case 0x13:
                {
                    if(dirtyA)
                    {
                        if(hoverSlot != -1)
                        {
                            setCommandMask(0x02);
                            int hover = hoverSlot;

                            handleTrigger(getY(actionTable[currentLayer][hover], 8));
                            break;
                        }

                        if (flagsWord == 1890 && cursorRow != -1)
                        {
                            handleCommand(cursorRow, 0);

                            cursorRow = -1;
                        }
                    }

                    break;
                }

                case 0x14:
                {
                    // Row 1, column 3 packs to offset 12, so the label id goes in [13] and 20 in
                    // [14]; state 7 uses row 0, column 2.
                    int row = 1;
                    int col = 3;

                    if((stateFlags[stateIndex] & 2147483647) == 7)
                    {
                        row = 0;
                        col = 2;
                    }

                    paused = !paused;

                    int packed = (row << 16 | (col << 2) & 0xffff);
                    choiceTables[packed >> 16][(packed & 0xffff) + 1] = !paused ? (short) 1543 : (short) 1544;
                    choiceTables[packed >> 16][(packed & 0xffff) + 2] = 20;

                    // Keeps the selection when the menu is rebuilt in place; the other branch
                    // rebuilds by popping and pushing state 10.
                    skipNextReset = false;

                    if((stateFlags[stateIndex] & 2147483647) == 7)
                        loadMenu(0, 2560, 0);

                    else
                    {
                        System.arraycopy(defaultSlot, 56, entityRecords, bufferIndex * 14, 14);
                        popState();
                        pushState(10);
                    }

                    if(paused)
                    {
                        flagX = true;
                        playSound(45);
                        break;
                    }

                    stopSound();
                    break;
                }

                case 0x19:
                {
                    // actorTable[18][73] is entry 9 of table 18 at 8 shorts per entry, the same
                    // value case 0x1a toggles.
                    paused = actorTable[18][73] == 2057;
                    flagsWord2 |= 4 | 8 | 2;

                    parval(1);
                    saveRecord();
                    popState();

                    // Pops its own state and returns true without reaching the 0x2000 check below.
                    return true;
                }

                case 0x1a:
                {
                    // Entry 9 + saveFlagA sits at (entry << 3) + 1, which is 73 for entry 9; its
                    // value toggles between 2057 and 2052. Only entry 9 drives pause and sound.
                    int entry = 9 + saveFlagA;
                    boolean enable = actorTable[18][(entry << 3) + 1] != 2057;

                    dirtyMasks[18] |= 1;
                    setStateValue(18, entry, enable ? 2057 : 2052);

                    if(entry == 9)
                    {
                        if(enable)
                        {
                            flagX = true;
                            paused = true;
                            playSound(45);
                            break;
                        }

                        stopSound();
                        paused = false;
                    }

                    break;
                }

                case 0x1c:
                {
                    pushKey(273);

                    break;
                }

                case 0x1d:
                {
                    if(flags == 0)
                        loadSlot();

                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    setState(7, true);
                    break;
                }

                case 0x1e:
                {
                    saveAll();
                    saveSlot();
                    saveRecord();
                    updateSlot(3331, -1, 129, -1);

                    break;
                }

                case 0x20:
                {
                    lastOp = -1;

                    addEvent(38, -1);
                    addEvent(15, -1);

                    queueInitEvents();

                    dispatch(1, 2);
                    break;
                }

                case 0x21:
                {
                    if(bufferIndex > 0 && entityRecords[(bufferIndex - 1) * 14 + 11] == 3 && suspended2)
                        pushKey(17);

                    // Setting 0x2000 here makes the shared check below pop the window.
                    flags |= 0x2000;
                    break;
                }

                case 0x22:
                {
                    hideItem(3, 0);
                    setSpriteActive(barX, false);
                    setSpriteActive(barY, false);

                    if(suspended2)
                        pushKey(17);

                    popState();

                    short trigger = getY(actorData[currentLayer][entityIds[cursor]], 3);
                    if(trigger >= 0)
                        handleTrigger(trigger);

                    phase2 = 2;
                    break;
                }

                case 0x23:
                {
                    if(suspended2)
                        pushKey(17);

                    popState();

                    phase2 = 0;
                    break;
                }

                case 0x24:
                {
                    hideItem(4, 0);
                    setSpriteActive(barX, false);
                    setSpriteActive(barY, false);
                    finishedFlag = true;

                    break;
                }

                case 0x25:
                {
                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, -1);
                    dataPos+=4;

                    dataBuffer[dataPos++] = 0;

                    pushState(2);
                    break;
                }

                case 0x26:
                {
                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 1);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, -1);
                    dataPos+=4;

                    dataBuffer[dataPos++] = 0;

                    pushState(2);
                    break;
                }

                case 0x27:
                {
                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 2);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, -1);
                    dataPos+=4;

                    dataBuffer[dataPos++] = 0;

                    pushState(2);
                    break;
                }

                case 0x28:
                {
                    flags |= 0x2000;
                    break;
                }

                default:
                    break;
            }
        }

        // 0x2000 requests closing the current window
        if((flags & 0x2000) == 0x2000)
        {
            popState();
            return true;
        }

        return false;
    }
}
