import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state is held entirely in static fields, so a single instance is in use
 * at a time. All drawing assumes a 128 × 128 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static boolean paused;

    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameCounter;
    private static int scrollOffset;
    private static int elapsed;
    private static long frameTime;

    static int stateIndex;

    private static int[] stateFlags;

    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;

    private static byte[][][] tileData;
    private static byte[][][] altLayers;

    private static byte[] tileData2;
    private static Sprite[] sprites = new Sprite[0x1];

    private static int heldKeys;
    private static int lastI;

    private static int cameraX2;
    private static int cameraY2;
    private static int curK;

    private static boolean dirty2;

    private static byte fadeStep;
    private static byte[] topImage;
    private static byte[] bottomImage;

    private static Image backBuffer;
    private static int activeLayer;
    private static int accel;

    private static int[] cellWidths;
    private static int[] cellHeights;
    private static Sprite[] animators;
    private static short[][][] frameData;
    private static int[] cellRows;
    private static int[] cellWidthSum;
    private static int columnCount;

    private static Graphics screenGraphics2;
    private static byte[] scratchBuffer;
    private static int cursor;
    private static boolean needsLayout;
    private static int cursorLimit;
    private static boolean dirtyA;

    private static boolean autoPlay;

    private static boolean dirtyC;

    private static int phase2;
    private static int prevPhase2;
    private static int columnIndex;
    private static boolean finishedFlag;

    private static Sprite currentSprite;
    private static Sprite activeCodec;
    private static short activeItemId = -1;

    private static short[] entityIds;
    private static Sprite[] cachedSprites;
    private static int[] counter;
    private static short[] menuItems;
    private static short[] historyIds;
    private static int queueEnd;
    private static int queuePos;
    private static int boxX;
    private static int panelY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textScroll;
    /**
     * Index into bitLengths. Step 0 resets it to 0 and bitLengths[0] to 3.
     */
    private static byte bitIndex;
    private static byte[] bitLengths;
    private static int blinkTimer;

    private static int cellCount;
    private static int columnOffset;
    private static boolean hasRecord;
    private static short fontStyle;
    private static short pendingSlot;
    private static boolean actionReady;

    private static short[] rowsA;
    private static short[] rowsB;
    private static boolean finished;

    private static int cameraX;
    private static int cameraXFixed;
    private static int cameraYFixed;
    private static int anchorOffset;
    private static int anchorY;
    private static int anchorWidth;
    private static int imageArea;

    private static boolean menuOpen2;
    private static int activeSlot;
    private static int prevSlot;
    private static int lastOp;
    private static int[] clipRect;
    /**
     * matrix[1] holds positions packed as high << 16 | low, with -1 meaning none.
     */
    private static int[][] matrix;
    /**
     * The low four bits are dirty flags. A panel repaints only when all four are set, and bit 8
     * alone redraws a text box.
     */
    private static int dirtyFlags;
    private static int idleTimer;
    private static int filterMask;
    private static Sprite[] overlays;
    private static Sprite[] activeSprites;

    private static Sprite introSprite;
    private static int introPhase;
    private static boolean introLoaded;

    private static short[] cursorPos;

    private static boolean cursorVisible;
    /**
     * Bit 2 (value 4) makes the choice screen visible, and the low two bits hold the selected row,
     * 0 or 1.
     */
    private static byte saveFlagA;
    private static byte saveFlagB;
    private static short downSlot, leftSlot, hitRight, hitBottom, barX, barY, currentId;
    private static short[][] animCurves;
    private static short[][] actorTable;
    private static int[] levelTypes;

    private static int[] dirtyMasks;

    private static int commandState;
    private static short[][] entryStyles;

    private static int[] slotCounts;
    private static int[] channelB, channelD, channelE;
    private static byte activeColumn;
    private static int hoverIndex;
    private static int currentKind;

    private static int layoutCount;
    private static int[] activeRows;
    private static int activeRow;
    private static int menuType;

    private static int helpMode;
    private static int menuParam;
    private static boolean noTargets;
    private static int turnCount;
    private static boolean pendingUse;
    private static boolean busy2;
    private static Sprite popupSprite;
    private static short popupFrame;
    private static int selectedItem, bonusX, bonusY, flagsWord;

    private static int dragWidth, dragHeight;
    private static short[] cells, cellHp;
    private static short[][] charTable;
    private static short[][] rowTables;
    /**
     * Eight shorts per slot, indexed by slot << 3.
     */
    private static short[] cellCount2;
    private static short[][] layerC;

    private static Object[][][] dialogData;
    private static Object[][][] actorData;
    private static Object[][][] actionTable;
    private static Object[][] dataRows;

    private static byte currentLayer;
    private static short flagsWord2;
    private static byte[] cmdOps;
    private static int[] cmdArgs;
    private static byte cmdCount;
    private static int phase;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean cinematic;
    /**
     * Fourteen shorts per text box record.
     */
    private static short[] entityRecords;
    private static int bufferIndex;
    private static short entitySpriteId;
    private static short entityPortraitId;
    private static short[][] choiceTables;
    private static boolean[] visibleFlags;
    /**
     * entityOffset holds the box height shifted left by 8.
     */
    private static int entityOffset, activeCount2;
    private static short[] slotOrder = new short[24];
    private static Sprite[] spriteCache = new Sprite[24];
    private static byte[] pixelCounts = new byte[24];
    private static boolean suspended2 = false;

    private static int commandCode = -1, commandCode2;
    private static boolean destroyed = false;
    private static boolean busy = false, menuOpen = false;
    private static boolean showSlotMarkers = false;

    /**
     * Dispatches one step of a screen's lifecycle. eventId picks the screen and kind the step: 0
     * enters and reads parameters from the state's data slot, 1 releases, 2 handles held keys, 3
     * draws, 4 deactivates sprites, and 5 rebuilds the layout. arg is used as the state index for
     * panel lookups. Unknown ids and steps do nothing.
     */
    private static void handleEvent(int eventId, int arg, int kind) {
        switch (eventId) {
            case 0 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    if (hasRecord) {
                        if (!canAdvance()) {
                            actionReady = true;
                        }
                        if (actionReady && animCurves[4][1] != 5) {
                            animCurves[4][1] = 5;
                            dirty2 = true;
                            setCursor(animCurves[levelTypes[stateIndex]][0], animCurves[levelTypes[stateIndex]][1]);
                        }
                        if (finishedFlag) {
                            finishedFlag = false;
                            // Writes the next state's parameters into its own slot before
                            // pushState. The layout is three ints followed by one byte (2, 0, -1,
                            // then 1), the same 13-byte order that event 2's step 0 reads back as
                            // menuType, menuParam, helpMode and flag. Changing the order or the
                            // widths on either side desynchronises the two.
                            dataPos = dataOffsets[stateIndex + 1];
                            writeInt(dataBuffer, dataPos, 2);
                            dataPos += 4;
                            writeInt(dataBuffer, dataPos, 0);
                            dataPos += 4;
                            writeInt(dataBuffer, dataPos, -1);
                            dataPos += 4;
                            dataBuffer[dataPos++] = 1;
                            pushState(2);
                            phase2 = 3;
                        }
                    }
                    if (isHeld(262176)) {
                        if (!actionReady && advanceBits()) {
                            skipNextTick();
                        } else if (!hasRecord) {
                            if (suspended2) {
                                pushKey(17);
                            }
                            popState();
                        } else if ((cellHp[getScrollOffset() * 12 + 7 + entityIds[columnIndex] / 16] & 1 << entityIds[columnIndex] % 16) != 0) {
                            if (suspended2) {
                                pushKey(17);
                            }
                            popState();
                            short itemId;
                            if ((itemId = getY(actionTable[currentLayer][entityIds[columnIndex]], 4)) >= 0) {
                                startAction(itemId);
                            }
                            phase2 = 0;
                        }
                    } else if (isHeld(2064) && (textScroll != 0 || queuePos < queueEnd)) {
                        if (textScroll != 0) {
                            // bitIndex 0 reads slot 0 instead of index -1.
                            int stepSlot = bitIndex > 0 ? bitIndex - 1 : 0;
                            textScroll -= bitLengths[stepSlot];
                        } else if (queuePos < queueEnd) {
                            textScroll = 0;
                            queuePos++;
                        }
                        skipNextTick();
                    } else if (isHeld(8256) && advanceBits()) {
                        skipNextTick();
                    }
                    // Sets all four low bits. The draw step repaints the panel only when
                    // (dirtyFlags & 0xF) is 0xF.
                    dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                    updateScripts();
                    updateKeyHold();
                } else if (step == 3) {
                    pollInput();
                    if (dirtyC) {
                        drawDirtyLayers(8, 0, 0);
                        fillPanels();
                    }
                    // The panel is repainted only when all four dirty bits are set.
                    if ((dirtyFlags & 0xF) == 0xF) {
                        if (activeItemId != -1) {
                            setSpriteActive(activeItemId, (stateFlags[stateIndex] & 0x7FFFFFFF) == 0);
                        }
                        clearState(value);
                        applyClip(screenGraphics2, 0);
                        fillRectWithBorder(boxX, panelY, boxWidth, boxHeight, 0, -2236963);
                        // Both side sprites are vertically centred on the box. A box height of 40
                        // puts them 20 below panelY.
                        setSpritePosition(fontStyle, boxX + 29, panelY + (boxHeight >> 1));
                        setSpritePosition(pendingSlot, boxX + boxWidth - 6, panelY + (boxHeight >> 1));
                        int textLeft = boxX + 32;
                        int top = panelY;
                        int height = boxHeight;
                        int scroll = textScroll;
                        byte lineSpacing = bitLengths[bitIndex];
                        if (currentId >= 0) {
                            advanceFrame(sprites[0], 0);
                            byte[] strings = getDataBlock(currentId);
                            drawWrappedText(sprites[0], screenGraphics2, strings, textLeft + 3, top + (height >> 1), 6, scroll, lineSpacing, 3);
                        }
                        // The icon sits 9 pixels above the bottom edge and 9 pixels in from the
                        // right edge.
                        int iconY = panelY + boxHeight - 7 - 2;
                        int iconX = boxX + boxWidth - 9;
                        overlays[0].draw(screenGraphics2, 11, iconX, iconY, 0, 0, 0);
                        if (currentSprite != null) {
                            int portraitX = boxX + 1;
                            int portraitY = panelY + 5;
                            // The portrait sprite is created only on the first draw after entry.
                            // activeItemId stays set until step 1 frees it.
                            if (activeItemId == -1) {
                                activeItemId = createSprite(currentSprite, 0, portraitX, portraitY, 0, 0, 3, false, false, -1, 0);
                            }
                        }
                    }
                    if (!hasRecord || !actionReady) {
                        return;
                    }
                    // Same entity bit test as in step 2. The highlight layer is drawn only while
                    // the bit is still clear.
                    if ((cellHp[getScrollOffset() * 12 + 7 + entityIds[columnIndex] / 16] & 1 << entityIds[columnIndex] % 16) == 0) {
                        if (columnOffset == 0) {
                            drawDirtyLayers(4, 0, 0);
                        } else {
                            drawDirtyLayers(4, -58, 0);
                        }
                        dirtyMasks[4] = dirtyMasks[4] | 1;
                    }
                } else if (step == 0) {
                    dataPos = dataOffsets[stateIndex];
                    int historyId = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    int flags = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    cellCount = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    boxWidth = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    blinkTimer = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    // Shift binds looser than minus, so this is (128 - boxWidth) >> 1, which
                    // centres the box on the 128-pixel screen. A width of 100 gives x = 14.
                    boxX = 128 - boxWidth >> 1;
                    // Bits 0xF0 become the column offset, and any non-zero value shifts the
                    // highlight layer by -58. Bit 0x100 marks a record.
                    columnOffset = flags & 0xF0;
                    hasRecord = (flags & 0x100) == 256;
                    // Appends to the history queue and moves queuePos to the end, so back-stepping
                    // starts from the newest entry. Step 1 resets both to 0.
                    historyIds[queueEnd++] = (short) historyId;
                    queuePos = queueEnd;
                    if (hasRecord) {
                        actionReady = false;
                        activeColumn = 0;
                        queueAction(4);
                        setSpriteActive(barX, false);
                        setSpriteActive(barY, false);
                        animCurves[4][1] = 0;
                        showItem(4, 1);
                    }
                    if (hasRecord) {
                        System.currentTimeMillis();
                    }
                    currentSprite = null;
                    int portrait;
                    if ((portrait = cellCount) != -1) {
                        short entityId;
                        // Reuses a portrait that is already loaded. Otherwise slot 0 is released
                        // and cleared before System.gc() and the new load, so two portraits never
                        // occupy the slot at once.
                        if (containsId(entityId = layerC[portrait][2])) {
                            currentSprite = findEntryById(entityId);
                        } else {
                            // counter[0] holds -235 while the slot is empty and takes the entity
                            // id before the load.
                            counter[0] = -235;
                            if (cachedSprites[0] != null) {
                                cachedSprites[0].release();
                            }
                            cachedSprites[0] = null;
                            System.gc();
                            counter[0] = entityId;
                            cachedSprites[0] = loadSprite(entityId, 0, true, false);
                            currentSprite = cachedSprites[0];
                        }
                    }
                    activeItemId = -1;
                    textScroll = 0;
                    bitIndex = 0;
                    bitLengths[0] = 3;
                    fontStyle = -1;
                    pendingSlot = -1;
                    turnCount = 0;
                } else if (step == 1) {
                    // Each handle is removed, passed to showSprite and then reset to -1, so later
                    // steps never act on a freed id.
                    if (activeItemId != -1) {
                        if (activeItemId != -1) {
                            removeSprite(activeItemId);
                            showSprite(activeItemId);
                            activeItemId = -1;
                        }
                    }
                    animCurves[4][1] = 5;
                    currentSprite = null;
                    blinkTimer = -1;
                    cellCount = -1;
                    actionReady = false;
                    queueEnd = 0;
                    queuePos = 0;
                    if (fontStyle != -1) {
                        removeSprite(fontStyle);
                        showSprite(fontStyle);
                        fontStyle = -1;
                    }
                    if (pendingSlot != -1) {
                        removeSprite(pendingSlot);
                        showSprite(pendingSlot);
                        pendingSlot = -1;
                    }
                } else if (step == 5) {
                    if (hasRecord) {
                        setSpriteSlotByKey(getY(dataRows[currentLayer], 7));
                        setButtons(2564, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                        loadMenu(8, 2564, 0);
                    }
                    refreshLayers();
                    turnCount++;
                    skipNextTick();
                    // Cursor 10 when a cursor is set, otherwise 9 for slot 1, otherwise 8.
                    setCursor(cursor >= 0 ? 10 : (activeSlot == 1 ? 9 : 8), 0);
                    releaseLeftKey();
                    releaseRightKey();
                    if (activeItemId != -1) {
                        setSpriteActive(activeItemId, true);
                    }
                    if (pendingSlot != -1) {
                        setSpriteActive(pendingSlot, true);
                    }
                    if (fontStyle != -1) {
                        setSpriteActive(fontStyle, true);
                    }
                    // Bars are re-shown only under the same conditions step 3 uses to draw the
                    // highlight: a record is present, its entity bit is clear, and actionReady is
                    // set.
                    if (hasRecord
                            && (cellHp[getScrollOffset() * 12 + 7 + entityIds[columnIndex] / 16] & 1 << entityIds[columnIndex] % 16) == 0 && actionReady) {
                        if (barX != -1) {
                            setSpriteActive(barX, true);
                        }
                        if (barY != -1) {
                            setSpriteActive(barY, true);
                        }
                    }
                    setStateValue(8, 8, -1);
                } else if (step == 4) {
                    if (activeItemId != -1) {
                        setSpriteActive(activeItemId, false);
                    }
                    if (pendingSlot != -1) {
                        setSpriteActive(pendingSlot, false);
                    }
                    if (fontStyle != -1) {
                        setSpriteActive(fontStyle, false);
                    }
                    if (barX != -1) {
                        setSpriteActive(barX, false);
                    }
                    if (barY != -1) {
                        setSpriteActive(barY, false);
                    }
                }
            }
            case 1 -> {
                int step = kind;
                if (step == 2) {
                    updateMovement();
                    updateSelection();
                    updateScripts();
                    if (isHeld(262176)) {
                        handleCommand(19, 0);
                    }
                    updateKeyHold();
                } else if (step == 3) {
                    drawSprites();
                    if (cursorVisible) {
                        int width = sprites[0].measureText(getDataBlock(cursorPos[2]), -1, -1, false) + 8 + 8;
                        if (cursorPos[0] + width > 128) {
                            cursorPos[0] = (short) (128 - width);
                        } else if (cursorPos[0] < 0) {
                            cursorPos[0] = 0;
                        }
                        fillRectWithBorder(cursorPos[0], cursorPos[1], width, 19, 0, -2236963);
                        drawTile(cursorPos[2], cursorPos[0], cursorPos[1], width, 19, 2560);
                    }
                    pollInput();
                    if (dirtyC) {
                        drawDirtyLayers(8, 0, 0);
                        fillPanels();
                    }
                } else if (step == 0) {
                    // Reads one int as the active slot. base = slot × 8 because each slot owns
                    // eight shorts in cellCount2: index 3 is the enter id, 4 the step id, 5 the
                    // layer in its high byte, 7 a record id, and 0 a count.
                    dataPos = dataOffsets[stateIndex];
                    activeSlot = readInt(dataBuffer, dataPos);
                    dataPos += 4;

                    saveSection(2);
                    saveRecord();
                    filterMask = (flagsWord2 & 8) == 8 ? 19 : 3;
                    int base = activeSlot << 3;
                    short enterId = cellCount2[base + 3];
                    short stepId = cellCount2[base + 4];
                    if (lastOp > -1) {
                        addEvent(38, -1);
                    }
                    addEvent(49, -1);
                    addEvent(2, 14);
                    addEvent(31, 0);
                    // Events 24 to 30 all receive the same enter id from the slot record.
                    addEvent(24, enterId);
                    addEvent(25, enterId);
                    addEvent(26, enterId);
                    addEvent(27, enterId);
                    addEvent(28, enterId);
                    addEvent(29, enterId);
                    addEvent(30, enterId);
                    addEvent(20, -1);
                    addEvent(34, stepId);
                    addEvent(45, 14);
                    // Only the high byte of the slot's layer entry is passed on. 0x0A05 becomes
                    // 10.
                    addEvent(41, cellCount2[base + 5] >> 8);
                    addEvent(19, -1);
                    addEvent(16, -1);
                    addEvent(17, -1);
                    addEvent(50, -1);
                    addEvent(51, -1);
                    addEvent(10, -1);
                    phase = 1;
                    if (activeSlot == 0) {
                        // drop the first queued command of type 16
                        int i = 0;
                        while (i < cmdCount) {
                            if (cmdOps[i] != 16) {
                                i++;
                                continue;
                            }
                            for (int next = i + 1; next < cmdCount; next++) {
                                cmdOps[next - 1] = cmdOps[next];
                                cmdArgs[next - 1] = cmdArgs[next];
                            }
                            cmdCount--;
                            break;
                        }
                        pushState(6);
                    }
                    pushState(5);
                    hoverIndex = -1;
                    menuOpen2 = false;
                    hasRecord = false;
                } else if (step == 1) {
                    // -1 marks a saved position as absent. Step 5 restores a scroll, target or
                    // camera only when its entry is not -1, so clearing these makes the next entry
                    // start without them.
                    matrix[1][0] = -1;
                    matrix[1][1] = -1;
                    matrix[1][2] = -1;
                    matrix[1][4] = -1;
                    matrix[1][3] = -1;
                    lastOp = activeSlot;
                    if (activeSlot == 0) {
                        activeSlot = 0;
                    }
                    if (prevSlot == activeSlot) {
                        storeLayout();
                        saveRecord();
                    }
                    refreshLayout2();
                    int base = activeSlot << 3;
                    short layer;
                    // -1 means the slot has no layer. Otherwise the high byte selects which
                    // tileData entry to drop.
                    if ((layer = cellCount2[base + 5]) != -1) {
                        tileData[layer >> 8] = null;
                    }
                    menuOpen2 = false;
                    cursorVisible = false;
                    finished = false;
                    // Both row entries must be set before the frame flag is cleared. Both are then
                    // reset to -1, so a repeated exit does not clear the flag again.
                    for (int i = 0; i < 25; i++) {
                        if (rowsA[i] != -1 && rowsB[i] != -1) {
                            clearFrameFlag(rowsA[i], rowsB[i], 16384);
                            rowsA[i] = -1;
                            rowsB[i] = -1;
                        }
                    }
                } else if (step == 5) {
                    setPosition(20, 72);
                    if (animators[currentLayer] != null && frameData[currentLayer] != null) {
                        imageArea = cellRows[currentLayer] * cellHeights[currentLayer];
                        computeJumpOffset();
                    } else {
                        imageArea = anchorWidth;
                    }
                    // When the menu is already open and the first cell's pixel count is 7 or less,
                    // the cell sprites are kept and the rebuild is skipped.
                    rebuild: {
                        if (menuOpen2) {
                            short first = cells[0];
                            if (pixelCounts[first] <= 7) {
                                break rebuild;
                            }
                        }
                        if (cells[0] != -1) {
                            removeSprite(cells[0]);
                            showSprite(cells[0]);
                            cells[0] = -1;
                        }
                        if (cells[1] != -1) {
                            removeSprite(cells[1]);
                            showSprite(cells[1]);
                            cells[1] = -1;
                        }
                        setSpriteSlot(overlays[0], 0, 0, 2);
                        setSpriteActive(cells[0], false);
                        cells[1] = createSprite(null, 0, 0, 0, 0, 0, 0, true, false, -1, 0);
                        setSpriteActive(cells[1], false);
                        dragWidth = 0;
                        dragHeight = 0;
                        int frame = 1;
                        // Cells from index 2 onwards take consecutive frames starting at 1, so a
                        // five-cell array gives indices 2, 3, 4 frames 1, 2, 3.
                        for (int i = 2; i < cells.length; i++) {
                            setSpriteSlot(overlays[0], i, frame++, 2);
                            setSpriteActive(cells[i], false);
                        }
                        resetPosition(getY(dataRows[currentLayer], 4), getY(dataRows[currentLayer], 5));
                        // Precedence gives row value | (old flagsWord & 0xF000), so the top four
                        // bits survive from the previous value. Example: old 0x3000 with row value
                        // 0x0805 gives 0x3805, bit 0x800 is set, and the first two cells switch to
                        // frames 5 and 6.
                        if (((flagsWord = getY(dataRows[currentLayer], 6) | flagsWord & 0xF000) & 0x800) == 2048) {
                            setSpriteSlot(overlays[0], 0, 5, 2);
                            setSpriteSlot(overlays[0], 1, 6, 2);
                        }
                    }
                    resetSlots2();
                    setSpriteSlotByKey(getY(dataRows[currentLayer], 7));
                    hideItem(10, 12);
                    hideItem(10, 13);
                    int navButtonsMask = 3075;
                    // Checks null, the -1 sentinel and the array bound before reading the hovered
                    // actor's field 5. A value of 11 there switches to the other button mask.
                    if (actorData[currentLayer] != null && hoverIndex != -1 && hoverIndex < actorData[currentLayer].length
                            && getY(actorData[currentLayer][hoverIndex], 5) == 11) {
                        navButtonsMask = 7178;
                    }
                    setButtons(navButtonsMask, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                    buildInventoryPage(activeSlot);
                    buildSummaryPage();
                    setCursor(getY(dataRows[currentLayer], 10), getY(dataRows[currentLayer], 11));
                    commandState = 0;
                    if (activeSlot == 1) {
                        int foundId = -1;
                        if (lastOp != -1) {
                            int base = lastOp << 3;
                            short recordId;
                            // The previous slot's record is looked up only when it has a record id
                            // and a count of at least one. Otherwise the default entry is used.
                            if ((recordId = cellCount2[base + 7]) != -1 && cellCount2[base] >= 1) {
                                Object[] record = findRecordById(recordId);
                                foundId = (short) indexOfRecordById(getX(record, 1));
                            }
                        }
                        if (foundId == -1) {
                            foundId = findDefaultEntry(foundId);
                        }
                        if (foundId > -1) {
                            focusEntity(foundId);
                            resetPosition(bonusX, bonusY);
                        }
                        setButtons(3074, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                        updateSlots();
                        setSpriteSlotByKey(getY(dataRows[currentLayer], 7));
                    }
                    // saved positions are packed as (high << 16 | low)
                    int scrollPacked;
                    // Example: 0x00030014 restores with 3 and 20.
                    if ((scrollPacked = matrix[1][0]) != -1) {
                        restoreScroll(scrollPacked >> 16, scrollPacked & 0xFFFF);
                    }
                    int targetPacked;
                    if ((targetPacked = matrix[1][2]) != -1) {
                        computeTarget(targetPacked >> 16, targetPacked & 0xFFFF);
                    }
                    int cameraPacked;
                    if ((cameraPacked = matrix[1][3]) != -1) {
                        updateCamera(cameraPacked >> 16, cameraPacked & 0xFFFF);
                    }
                    hoverIndex = -1;
                    currentKind = 4;
                    menuOpen2 = true;
                } else if (step == 4) {
                    hideSprites();
                }
            }
            case 2 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    if (menuType != 3) {
                        if (isHeld(8256)) {
                            paintMenuItem(activeRow + 1, value);
                        } else if (isHeld(2064)) {
                            paintMenuItem(activeRow - 1, value);
                        } else if (isHeld(4352)) {
                            moveSelection(channelB[activeColumn] + 1, false);
                            dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        } else if (isHeld(1028)) {
                            moveSelection(channelB[activeColumn] - 1, false);
                            dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        } else if (isHeld(81920) && slotCounts[2] > 0 || layoutCount <= 0) {
                            popState();
                        } else if (isHeld(65536) && slotCounts[2] == 0) {
                            popState();
                        } else if (hasRecord) {
                            if (isHeld(262176)) {
                                popState();
                            }
                        } else if (helpMode != -1) {
                            if (pendingUse) {
                                pendingUse = false;
                                popState();
                                switch (helpMode) {
                                    case 1, 2 -> {
                                        // selectedItem - 4 > -1 means selectedItem is at least 4.
                                        if (selectedItem - 4 > -1) {
                                            int id = selectedItem - 4;
                                            int foundRow = -1;
                                            // The label ends both loops at the first row whose
                                            // entry matches. Comparing id against entry - 4 is the
                                            // same as comparing selectedItem with the entry
                                            // itself.
                                            search:
                                            for (int i = 0; i < rowTables.length; i++) {
                                                for (int i2 = 0; i2 < rowTables[i].length; i2++) {
                                                    if (id == rowTables[i][i2] - 4) {
                                                        foundRow = i;
                                                        break search;
                                                    }
                                                }
                                            }
                                            if (foundRow == -1) {
                                                swapCell(selectedItem, 528);
                                            } else {
                                                swapCell(selectedItem, 520);
                                            }
                                        }
                                    }
                                    case 3 -> {
                                        if (selectedItem - 4 > -1) {
                                            swapCell(selectedItem, 520);
                                        }
                                    }
                                    default -> {
                                    }
                                }
                            }
                            if (isHeld(393248)) {
                                // Each active row indexes a 12-short record in cellHp. The high
                                // byte of field 1 picks the character table.
                                int cellOffset = activeRows[activeRow] * 12;
                                if (helpMode == 1) {
                                    if (countMatches(charTable[cellHp[cellOffset + 1] >> 8][13]) > 0) {
                                        short slot;
                                        if ((slot = charTable[cellHp[cellOffset + 1] >> 8][3]) != -1) {
                                            selectSlot(slot);
                                        }
                                        pendingUse = true;
                                    }
                                } else {
                                    short slot;
                                    if ((slot = charTable[cellHp[cellOffset + 1] >> 8][3]) != -1) {
                                        selectSlot(slot);
                                    }
                                    pendingUse = true;
                                }
                            }
                        }
                    } else if (isHeld(8256) && !noTargets) {
                        // The do-while always moves at least once. It keeps stepping over entries
                        // whose style is 16 and stops when it leaves the range, when moveSelection
                        // leaves the index unchanged, or when it reaches any other style.
                        int previous;
                        do {
                            previous = channelB[activeColumn];
                            moveSelection(channelB[activeColumn] + 1, true);
                        } while (channelB[activeColumn] < slotCounts[activeColumn]
                                && previous != channelB[activeColumn]
                                && entryStyles[activeColumn][channelB[activeColumn]] == 16);

                        // Marks the panel dirty only when the selection landed on a new index
                        // inside the range.
                        if (channelB[activeColumn] < slotCounts[activeColumn]
                                && previous != channelB[activeColumn]) {
                            dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        } else {
                            channelB[activeColumn] = channelB[activeColumn];
                        }
                    } else if (isHeld(2064) && !noTargets) {
                        // Mirror of the forward search. It steps downwards over style-16 entries
                        // until it leaves the range, stops moving, or finds another style.
                        int previous;
                        do {
                            previous = channelB[activeColumn];
                            moveSelection(channelB[activeColumn] - 1, true);
                        } while (channelB[activeColumn] >= 0
                                && previous != channelB[activeColumn]
                                && entryStyles[activeColumn][channelB[activeColumn]] == 16);

                        if (channelB[activeColumn] >= 0
                                && previous != channelB[activeColumn]) {
                            dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        } else {
                            channelB[activeColumn] = channelB[activeColumn];
                        }
                    } else if (isHeld(393248) && !noTargets) {
                        int entry;
                        if ((entry = findEntryIndex(7)) != -1) {
                            // Precedence gives 0x70000 | ((entry << 2) & 0xFFFF): the high half
                            // picks table 7 and the low half is entry × 4, because each choice
                            // entry spans four shorts. For entry 2 the packed value is 0x70008, so
                            // the command is read from choiceTables[7][10] and its argument from
                            // [11].
                            int packed = 0x70000 | entry << 2 & 0xFFFF;
                            handleCommand(choiceTables[packed >> 16][(packed & 0xFFFF) + 2], choiceTables[packed >> 16][(packed & 0xFFFF) + 3]);
                        }
                    } else if (isHeld(81920)) {
                        popState();
                    }
                    updateKeyHold();
                    updateScripts();
                } else if (step == 3) {
                    // Draws only when all four dirty bits are set, then resets the whole word to
                    // 0.
                    if ((dirtyFlags & 0xF) == 15) {
                        drawTileAt(value);
                        if (menuType != 3 && helpMode == -1 && menuParam != 32) {
                            drawSprites();
                        } else {
                            clearState(value);
                        }
                        if (showSlotMarkers && menuType != 3) {
                            setSpriteActive(hitRight, true);
                            setSpriteActive(hitBottom, true);
                        }
                        if (menuType == 3) {
                            activeColumn = 2;
                        } else {
                            activeColumn = 0;
                        }
                        pollInput();
                        if (dirtyC) {
                            drawDirtyLayers(8, 0, 0);
                            fillPanels();
                        }
                        drawDirtyLayers(levelTypes[value], 0, 0);
                        // x, y, width and height are copied out before measureFrame, because that
                        // call overwrites clipRect with the frame size. The difference then
                        // centres the frame: a 40-wide rect with a 24-wide frame moves x by 8. For
                        // menuType 1 the frame is drawn at the rect's top-left corner.
                        if (menuType != 3 && popupSprite != null && activeRow != -1) {
                            loadItemRect(levelTypes[value], 11);
                            int x = clipRect[0];
                            int y = clipRect[1];
                            int width = clipRect[2];
                            int height = clipRect[3];
                            screenGraphics2.setClip(x, y, width, height);
                            if (menuType != 1) {
                                measureFrame(popupSprite, -1, popupFrame);
                                x += (width - clipRect[2]) / 2;
                                y += (height - clipRect[3]) / 2;
                            }
                            popupSprite.draw(screenGraphics2, popupFrame, x, y, 0, 0, 0);
                        }
                        dirtyFlags = 0;
                    }
                } else if (step == 0) {
                    // Reads three ints and one byte, in the order they are written at entry.
                    // dataPos must advance by exactly 4 per int and 1 per byte.
                    dataPos = dataOffsets[stateIndex];
                    menuType = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    menuParam = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    helpMode = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    byte flag = dataBuffer[dataPos];
                    dataPos++;
                    noTargets = false;
                    if (menuType != 3) {
                        if (menuType == 0) {
                            queueAction(0);
                        } else {
                            queueAction(1);
                        }
                        int panel = levelTypes[value];
                        if (menuType == 1) {
                            hideItem(panel, 3);
                            hideItem(panel, 4);
                            hideItem(panel, 5);
                            setStateValue(panel, 11, 4095);
                            setFields(panel, 11, 2, 39, 36, 40);
                            setFields(panel, 9, 46, 39, 80, 40);
                        } else if (menuType == 2) {
                            showItem(panel, 3);
                            showItem(panel, 4);
                            showItem(panel, 5);
                            setFields(panel, 11, 3, 40, 22, 22);
                            setFields(panel, 9, 25, 39, 91, 40);
                        }
                    } else {
                        busy2 = true;
                        if (isIdle()) {
                            queueCommand(7, 0);
                        }
                        queueAction(2);
                        if (countByType(0) > 0) {
                            collectByType(0, 0, -1);
                            // The high byte of field 1 of the first collected row picks the
                            // character table. 0x0302 selects charTable[3].
                            int charIndex = cellHp[activeRows[0] * 12 + 1] >> 8;
                            int hits = 0;
                            // Counts set flags from index length / 2 - 1 down to 7. A table of
                            // length 20 checks 9, 8 and 7. Tables shorter than 16 check nothing
                            // and get style 16.
                            int last = charTable[charIndex].length / 2 - 1;
                            for (int i = last; i >= 7; i--) {
                                if (isFlagSet(charIndex, i)) {
                                    hits++;
                                }
                            }
                            if (hits > 0) {
                                choiceTables[7][0] = 4;
                            } else {
                                choiceTables[7][0] = 16;
                            }
                        } else {
                            choiceTables[7][0] = 16;
                        }
                        if (countByType(1) > 0) {
                            choiceTables[7][4] = 4;
                        } else {
                            choiceTables[7][4] = 16;
                        }
                        if (countByType(2) > 0) {
                            choiceTables[7][8] = 4;
                        } else {
                            choiceTables[7][8] = 16;
                        }
                        // Every choice at style 16 means nothing can be selected. Step 2 then
                        // ignores the movement and confirm keys.
                        noTargets = choiceTables[7][0] == 16 && choiceTables[7][4] == 16 && choiceTables[7][8] == 16;
                    }
                    activeRow = 0;
                    pendingUse = false;
                    // The panel curve is reset except for menuType 3, and only when the flag byte
                    // is 0 or there is no help mode.
                    if ((flag == 0 || helpMode == -1) && menuType != 3) {
                        animCurves[levelTypes[value]][1] = 0;
                    }
                } else if (step == 1) {
                    if (menuType == 3) {
                        busy2 = false;
                        if (suspended2) {
                            pushKey(17);
                        }
                        resetColumn(2);
                        channelB[2] = 0;
                        channelD[2] = 0;
                        channelE[2] = 0;
                    }
                    layoutCount = 0;
                    activeRows = null;
                    popupSprite = null;
                    dirtyC = true;
                    if (menuType != 3) {
                        dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        menuType = 3;
                    }
                    animCurves[levelTypes[value]][1] = 5;
                } else if (step == 5) {
                    dirtyC = false;
                    if (menuType != 3) {
                        dirtyC = true;
                        releaseLeftKey();
                        releaseRightKey();
                        dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                        collectByType(menuType, menuParam, helpMode);
                        loadItemRect(levelTypes[value], 2);
                        if (!running) {
                            paintMenuItem(activeRow, value);
                        }
                    } else {
                        dirtyC = true;
                        releaseLeftKey();
                        releaseRightKey();
                        setStateValue(8, 8, 3082);
                        activeColumn = 2;
                        loadMenu(7, 2560, 2);
                    }
                    refreshLayers();
                    commandState = 0;
                }
            }
            case 3 -> {
                int step = kind;

                if (step == 2) {
                    if (idleTimer < 0) {
                        idleTimer = 0;
                    }
                    idleTimer += elapsed;
                    if (introPhase == 0) {
                        // Tick counter for this phase. It runs 0, 1, 2, and from the third tick
                        // onwards it is held at -99. A negative value therefore means at least two
                        // ticks have passed.
                        if (cmdCount != 1 && cmdCount != 0) {
                            cmdCount = -100;
                        }
                        cmdCount++;
                        if (!introLoaded) {
                            introLoaded = wasPressed(4);
                        }
                        // Leaving phase 0 needs three things: the accumulated time must reach
                        // 3000, the latched wasPressed(4) must be set, and the tick counter must
                        // be negative.
                        if (idleTimer >= 3000 && introLoaded && cmdCount < 0) {
                            removeSpritesOf(introSprite, 0);
                            introSprite.release();
                            introSprite = null;
                            System.gc();
                            measureFrame(introSprite = loadSprite(30, 0, true, false), 0, 0);
                            // The new intro sprite is centred the same way, using the size that
                            // measureFrame just wrote into clipRect.
                            createSprite(introSprite, 0, 64 - (clipRect[2] >> 1), 64 - (clipRect[3] >> 1), 0, 0, 3, false, false, -1, 260);
                            idleTimer = 0;
                            cmdCount = 0;
                            introPhase = 1;
                            introLoaded = false;
                        }
                    } else if (introPhase == 1) {
                        // Runs one loading call per tick for counter values 0, 1 and 2. After that
                        // the default branch holds the counter negative, which the time check
                        // below requires.
                        switch (cmdCount) {
                            case 0 -> showSprites();
                            case 1 -> loadIntroData();
                            case 2 -> unloadBlock(2, 10);
                            default -> cmdCount = -100;
                        }
                        cmdCount++;
                        if (!introLoaded) {
                            introLoaded = wasPressed(4);
                        }
                        // Unlike phase 0, the latched press is not required to leave phase 1.
                        if (idleTimer >= 3000 && cmdCount < 0) {
                            removeSpritesOf(introSprite, 0);
                            introSprite.release();
                            introSprite = null;
                            System.gc();
                            idleTimer = 0;
                            cmdCount = 0;
                            introPhase = 2;
                            introLoaded = false;
                        }
                    } else if (introPhase == 2 && idleTimer >= 3000) {
                        addEvent(39, 1);
                        addEvent(39, 2);
                        addEvent(39, 3);
                        addEvent(2, 9);
                        addEvent(3, -1);
                        addEvent(0, -1);
                        addEvent(8, -1);
                        hideSprites3();
                        addEvent(13, -1);
                        addEvent(14, -1);
                        addEvent(12, -1);
                        byte[] menuBlob = readChunk(31);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(menuBlob));
                        short[] menuTable = readShortArray(stream, 1);
                        byte[] itemBlob = readChunk(32);
                        menuItems = readShortArray(new DataInputStream(new ByteArrayInputStream(itemBlob)), 1);
                        for (int i = 0; i < menuTable.length; i++) {
                            // Precedence gives (i << 16) | (menuTable[i] & 0xFFFF). The mask keeps
                            // a negative short from sign-extending into the index half, so i 2
                            // with value -1 packs to 0x0002FFFF.
                            addEvent(5, i << 16 | menuTable[i] & 0xFFFF);
                        }
                        addEvent(45, 9);
                        addEvent(4, -1);
                        addEvent(1, -1);
                        addEvent(47, -1);
                        addEvent(6, -1);
                        addEvent(43, -1);
                        phase = 0;
                        setState(5, false);
                    }
                } else if (step == 3) {
                    int color = 0;
                    if (introPhase == 1) {
                        color = -2;
                    } else if (introPhase == 2) {
                        color = 0;
                    }
                    screenGraphics.setColor(color);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    if (introPhase == 2) {
                        drawTile(2579, 0, 0, 128, 128, 2624);
                    }
                } else if (step == 0) {
                    activeCount2 = 0;
                    // Resets slotOrder to the identity order 0..23 and empties all 24 cached
                    // sprite slots.
                    for (short i = 0; i < 24; i++) {
                        slotOrder[i] = i;
                        spriteCache[i] = null;
                    }
                    loadBank(7);
                    measureFrame(introSprite = loadSprite(29, 0, true, false), 0, 0);
                    // measureFrame fills clipRect with the frame size, and the sprite is centred
                    // on (64, 64). A 40-wide frame lands at x 44.
                    createSprite(introSprite, 0, 64 - (clipRect[2] >> 1), 64 - (clipRect[3] >> 1), 0, 0, 3, false, false, -1, 260);
                    cmdCount = 0;
                    idleTimer = 0;
                    introPhase = 0;
                    introLoaded = false;
                } else if (step == 1) {
                    altLayers[7] = null;
                } else if (step == 5 && introSprite != null) {
                    setSpriteActive(findSprite(introSprite, 0), true);
                }
            }
            case 4 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    // Step 0 sets phase2 to -1, so the first update tick places the cursor once
                    // and then moves phase2 to 0.
                    if (phase2 == -1) {
                        setCursor(getY(dataRows[currentLayer], 10), getY(dataRows[currentLayer], 11));
                        phase2 = 0;
                    }
                    updateSelection();
                    if (phase2 != prevPhase2 && (phase2 == 0 || phase2 == 1)) {
                        System.currentTimeMillis();
                    }
                    prevPhase2 = phase2;
                    updateScripts();
                    updateKeyHold();
                } else if (step == 3) {
                    if (phase2 != 0 && phase2 != 1) {
                        activeColumn = 0;
                    } else {
                        activeColumn = 3;
                    }
                    drawSprites();
                    if ((phase2 == 0 || phase2 == 1) && levelTypes[stateIndex] == 3) {
                        activeCodec.draw(screenGraphics2, 0, 29, 34, 0, 0, 0);
                    }
                    dirtyMasks[3] = dirtyMasks[3] | 1;
                    drawDirtyLayers(levelTypes[value], 0, 0);
                    pollInput();
                    if (dirtyC) {
                        drawDirtyLayers(8, 0, 0);
                        fillPanels();
                    }
                } else if (step == 0) {
                    queueAction(3);
                    resetColumn(3);
                    channelB[3] = 0;
                    channelD[3] = 0;
                    channelE[3] = 0;
                    setSpriteActive(barX, false);
                    setSpriteActive(barY, false);
                    hideItem(levelTypes[stateIndex], 1);
                    dataPos = dataOffsets[stateIndex];
                    cursor = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    // Sets activeSlot and cursor to the same value. Each slot owns eight shorts in
                    // cellCount2, so slot 2 starts at index 16.
                    int base = (activeSlot = cursor) << 3;
                    short enterId = cellCount2[base + 3];
                    short stepId = cellCount2[base + 4];
                    if (lastOp > -1) {
                        addEvent(38, -1);
                        addEvent(49, -1);
                    }
                    addEvent(2, 14);
                    addEvent(24, enterId);
                    addEvent(25, enterId);
                    addEvent(26, enterId);
                    addEvent(27, enterId);
                    addEvent(28, enterId);
                    addEvent(29, enterId);
                    addEvent(30, enterId);
                    addEvent(34, stepId);
                    addEvent(45, 14);
                    addEvent(19, -1);
                    addEvent(40, cellCount2[base + 5] >> 8);
                    addEvent(40, 26);
                    addEvent(20, -1);
                    addEvent(17, -1);
                    addEvent(50, -1);
                    addEvent(51, -1);
                    addEvent(10, -1);
                    phase = 1;
                    pushState(5);
                    currentId = 2564;
                    phase2 = -1;
                    columnIndex = -1;
                    // The codec sprite is loaded only once per entry; step 1 drops the reference.
                    // cursor - 3 + 4 is cursor + 1, so cursor 2 reads layerC[3].
                    if (activeCodec == null) {
                        activeCodec = loadSprite(layerC[cursor - 3 + 4][2], 0, true, false);
                    }
                    // Clears bit 0 of cursorLimit and leaves the other bits as they are.
                    cursorLimit &= ~1;
                    needsLayout = true;
                } else if (step == 1) {
                    tileData[26] = null;
                    cursor = -1;
                    columnIndex = -1;
                    activeCodec = null;
                    refreshLayout2();
                    autoPlay = true;
                    dirtyC = true;
                    needsLayout = true;
                } else if (step == 5) {
                    setPosition(20, 72);
                    if (animators[currentLayer] != null && frameData[currentLayer] != null) {
                        imageArea = cellRows[currentLayer] * cellHeights[currentLayer];
                        computeJumpOffset();
                    } else {
                        imageArea = anchorWidth;
                    }
                    autoPlay = true;
                    dirtyC = true;
                    setSpriteActive(barX, false);
                    setSpriteActive(barY, false);
                    hideItem(levelTypes[stateIndex], 1);
                    if (needsLayout) {
                        needsLayout = false;
                        resetPosition(getY(dataRows[currentLayer], 4), getY(dataRows[currentLayer], 5));
                        refreshLayers();
                    }
                    setSpriteSlotByKey(getY(dataRows[currentLayer], 7));
                    hideItem(10, 12);
                    hideItem(10, 13);
                    buildInventoryPage(activeSlot);
                    buildSummaryPage();
                    setCursor(getY(dataRows[currentLayer], 10), getY(dataRows[currentLayer], 11));
                    setButtons(2564, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                    commandState = 0;
                    showItem(10, 12);
                    showItem(10, 13);
                    setStateValue(10, 13, -1);
                    dirtyMasks[10] = dirtyMasks[10] | 1;
                    hoverIndex = -1;
                    currentKind = 4;
                } else if (step == 4) {
                    setSpriteActive(barX, false);
                    setSpriteActive(barY, false);
                    hideItem(levelTypes[stateIndex], 1);
                }
            }
            case 5 -> {
                try {
                    // Any exception from the menu handler is dropped here. State already changed
                    // before the throw stays changed.
                    handleMenuEvent(arg, kind);
                } catch (Exception ignored) {
                }
            }
            case 6 -> setPhase(arg, kind);

            case 7 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    if (isHeld(4352)) {
                        // The item rect is reloaded and marked only when the selection actually
                        // moved.
                        if (moveSelection(channelB[activeColumn] + 1, true)) {
                            loadItemRect(6, 8);
                            dirtyMasks[6] = dirtyMasks[6] | 4;
                        }
                    } else if (isHeld(1028)) {
                        if (moveSelection(channelB[activeColumn] - 1, true)) {
                            loadItemRect(6, 8);
                            dirtyMasks[6] = dirtyMasks[6] | 4;
                        }
                    } else {
                        int entry;
                        if (isHeld(393248) && (entry = findEntryIndex(0)) != -1) {
                            // Same packing as the other menus, with table 0 in the high half. For
                            // entry 1 the command is at choiceTables[0][6] and its argument at
                            // [7].
                            int packed = 0 | entry << 2 & 0xFFFF;
                            handleCommand(choiceTables[packed >> 16][(packed & 0xFFFF) + 2], choiceTables[packed >> 16][(packed & 0xFFFF) + 3]);
                        }
                    }
                } else if (step == 3) {
                    // The menu is reloaded unless the low 31 bits of the state flags equal 7.
                    if ((stateFlags[stateIndex] & 0x7FFFFFFF) != 7) {
                        loadMenu(0, 2560, 0);
                    }
                    dirtyMasks[levelTypes[value]] |= 1;
                    activeColumn = 0;
                    drawDirtyLayers(levelTypes[value], 0, 0);
                } else if (step == 0) {
                    if (menuOpen) {
                        menuOpen = false;
                    } else {
                        busy = false;
                    }
                    queueAction(6);
                    if (hasDataFlag()) {
                        choiceTables[0][0] = 4;
                    } else {
                        choiceTables[0][0] = 1;
                    }
                    loadMenu(0, 2560, 0);
                    autoPlay = false;
                    dirtyC = false;
                    addEvent(9, 196641);
                    flagW = true;
                    flagX = true;

                    dataPos = dataOffsets[stateIndex];
                    int mode = readInt(dataBuffer, dataPos);
                    dataPos += 4;

                    phase = 3;
                    if (mode == 1) {
                        addEvent(44, -1);
                    } else {
                        addEvent(10, -1);
                    }
                    pushState(5);
                    advanceFrame(sprites[0], 0);
                    fadeStep = (byte) sprites[0].getFrameIndex();
                    // Chooses one of two text ids depending on paused.
                    choiceTables[0][9] = !paused ? (short) 1543 : (short) 1544;
                } else if (step == 1) {
                    releaseSlot(3);
                    flagW = false;
                    releaseSound2();
                    releaseSound();
                    advanceFrame(sprites[0], 0);
                    autoPlay = true;
                    dirtyC = true;
                } else if (step == 5) {
                    setPosition(0, 128);
                    loadMenu(0, 2560, 0);
                    refreshLayers();
                    commandState = 0;
                    // flagX is set at entry and cleared here, so this check and the sound run at
                    // most once per entry. The early return also clears destroyed and busy.
                    if (flagW && flagX) {
                        flagX = false;
                        if (destroyed || commandCode2 == 1 || commandCode2 == 20 || commandCode2 == 11 || busy) {
                            destroyed = false;
                            busy = false;
                            return;
                        }
                        playSound(44);
                    }
                }
            }
            case 9 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    if (isHeld(4352)) {
                        // The third argument steps by one within the same row. The second argument
                        // moves the row and resets the third to 0.
                        setupMenu(levelTypes[value], saveFlagB, saveFlagA + 1);
                    } else if (isHeld(1028)) {
                        setupMenu(levelTypes[value], saveFlagB, saveFlagA - 1);
                    } else if (isHeld(8256)) {
                        setupMenu(levelTypes[value], saveFlagB + 1, 0);
                    } else if (isHeld(2064)) {
                        setupMenu(levelTypes[value], saveFlagB - 1, 0);
                    } else if (isHeld(262176)) {
                        switch (levelTypes[value]) {
                            case 5, 17 -> popState();
                            case 18 -> handleCommand(26, 0);
                            default -> {
                            }
                        }
                    }
                } else if (step == 3) {
                    if ((dirtyFlags & 0xF) == 15) {
                        clearState(value);
                    }
                    activeColumn = 0;
                    // For panel type 18 during a cinematic, the panel is drawn 20 pixels higher
                    // and the normal draw is skipped.
                    if (cinematic && levelTypes[value] == 18) {
                        drawDirtyLayers(levelTypes[value], 0, -20);
                        return;
                    }
                    drawDirtyLayers(levelTypes[value], 0, 0);
                } else if (step == 0) {
                    dataPos = dataOffsets[stateIndex];
                    int panel = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    int spriteId = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    queueAction(panel);
                    // Loads only for a positive id. Step 1 releases only under the same test.
                    if (spriteId > 0) {
                        activeSprites[0x0] = loadSprite(spriteId, 0, true, false);
                    }
                } else if (step == 1) {
                    // Skips the first int and re-reads the second one from this state's slot. This
                    // way the release only happens when step 0 actually loaded a sprite (spriteId
                    // > 0).
                    dataPos = dataOffsets[stateIndex] + 4;
                    int spriteId = readInt(dataBuffer, dataPos);
                    dataPos += 4;
                    if (spriteId > 0 && activeSprites[0] != null) {
                        activeSprites[0].release();
                        activeSprites[0x0] = null;
                    }
                } else if (step == 5) {
                    setupMenu(levelTypes[value], saveFlagB, saveFlagA);
                    if (levelTypes[value] == 19) {
                        setSpriteActive(downSlot, true);
                        setSpriteActive(leftSlot, true);
                    }
                    refreshLayers();
                    dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                    dirtyMasks[levelTypes[value]] = dirtyMasks[levelTypes[value]] | 1;
                }
            }
            case 10 -> {
                int step = kind;
                int value = arg;

                if (step == 2) {
                    updateKeyHold();
                    if (isHeld(393248)) {
                        short menuId;
                        if ((menuId = entityRecords[(bufferIndex - 1) * 14 + 11]) != -1) {
                            int entry;
                            if ((entry = findEntryIndex(menuId)) != -1) {
                                // Packs the menu id into the high half and entry × 4 into the low
                                // half. For menuId 3 and entry 1 this gives 0x30004, which reads
                                // choiceTables[3][6] and [7].
                                int packed = menuId << 16 | entry << 2 & 0xFFFF;
                                // Returns straight away when the command was handled and is not
                                // 20. Otherwise only the text part is redrawn and the state stays.
                                if (handleCommand(choiceTables[packed >> 16][(packed & 0xFFFF) + 2], choiceTables[packed >> 16][(packed & 0xFFFF) + 3])
                                        && choiceTables[packed >> 16][(packed & 0xFFFF) + 2] != 20) {
                                    return;
                                }
                            }
                            dirtyFlags = dirtyFlags | 8;
                            return;
                        }
                        popState();
                        if (suspended2) {
                            pushKey(17);
                        }
                    } else if (isHeld(4352)) {
                        moveSelection(channelB[activeColumn] + 1, true);
                        dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                    } else if (isHeld(1028)) {
                        moveSelection(channelB[activeColumn] - 1, true);
                        dirtyFlags = dirtyFlags | 1 | 2 | 4 | 8;
                    }
                } else if (step == 3) {
                    pollInput();
                    if (dirtyC) {
                        drawDirtyLayers(8, 0, 0);
                        fillPanels();
                    }
                    if ((dirtyFlags & 0xF) == 15) {
                        clearState(value);
                        dirtyFlags = dirtyFlags | 8;
                        // Record flag 2 fills the striped background behind the box.
                        if ((entityRecords[(bufferIndex - 1) * 14 + 4] & 2) == 2) {
                            fillStripedRect(0, 0, anchorOffset, anchorY, anchorWidth, screenGraphics2);
                        }
                    }
                    applyClip(screenGraphics2, 0);
                    activeColumn = 1;
                    // Each record spans 14 shorts, and bufferIndex - 1 is the current one: 0 top
                    // tile, 1 right tile, 2 overlay group (low 7 bits), 3 portrait frame, 4 flags,
                    // 6 line offset, 7 and 8 position, 9 width, 11 options id, 12 and 13 cursor.
                    short targetX = entityRecords[(bufferIndex - 1) * 14 + 7];
                    short targetY = entityRecords[(bufferIndex - 1) * 14 + 8];
                    short boxWidth = entityRecords[(bufferIndex - 1) * 14 + 9];
                    // entityOffset stores the box height shifted left by 8. A height of 50 is
                    // stored as 12800 and read back as 50.
                    int boxState = entityOffset >> 8;
                    short lineOffset = entityRecords[(bufferIndex - 1) * 14 + 6];
                    short groupTile = entityRecords[(bufferIndex - 1) * 14 + 2];
                    short topTile = entityRecords[(bufferIndex - 1) * 14];
                    short rightTile = entityRecords[(bufferIndex - 1) * 14 + 1];
                    short bottomTile = entityRecords[(bufferIndex - 1) * 14 + 3];
                    short portraitTile = entityRecords[(bufferIndex - 1) * 14 + 11];
                    int x = targetX;
                    int y = targetY;
                    if ((dirtyFlags & 0x8) == 0x8) {
                        int portraitBottom = 0;
                        int heightBelowPortrait = 0;
                        fillRectWithBorder(x, y, boxWidth, boxState, paletteColor(33), paletteColor(3277));
                        x += 2;
                        // Insets the content by 2 on each side and 3 at top and bottom. A 100×60
                        // box gives a 96×54 area starting at (x + 2, y + 3).
                        int innerWidth = boxWidth - 2 - 2;
                        y += 3;
                        int innerHeight = boxState - 3 - 3;
                        if (bottomTile > -1) {
                            measureFrame(overlays[1], 4, 0);
                            // The reserved portrait width is the larger of frame 4 of overlays[1]
                            // and the actual frame. A narrower frame is centred inside the
                            // reserve.
                            int portraitReserveX = clipRect[2];
                            int portraitReserveY = clipRect[3];
                            setSpriteActive(entitySpriteId, true);
                            int portraitDrawX = x;
                            int portraitDrawY = y + (innerHeight >> 1) - (portraitReserveY >> 1);
                            measureFrame(overlays[groupTile & 0x7F], bottomTile, 0);
                            if (clipRect[2] < portraitReserveX) {
                                portraitDrawX += portraitReserveX - clipRect[2] >> 1;
                            } else {
                                portraitReserveX = clipRect[2];
                            }
                            if (clipRect[3] < portraitReserveY) {
                                portraitDrawY = y + (innerHeight - clipRect[3] >> 1);
                            }
                            setSpritePosition(entitySpriteId, portraitDrawX, portraitDrawY);
                            x += portraitReserveX + 2;
                            innerWidth -= portraitReserveX + 2;
                            portraitBottom = y + (portraitReserveY + 2);
                            heightBelowPortrait = innerHeight - (portraitReserveY + 2);
                        }
                        if (topTile > -1) {
                            // Both align values have 0 in their low two bits, so sprites[0]
                            // measures the text in either case.
                            int align = 576;
                            if (rightTile < 0 && portraitTile < 0) {
                                align = 2624;
                            }
                            int lines = drawTile(topTile, x, y, innerWidth, innerHeight, align);
                            // y moves down and innerHeight shrinks by the same amount: ((lines ×
                            // frameWidths[0]) & 0xFF) + 2, plus (lines - 1) × getHeight().
                            y = y + ((lines * sprites[align & 3].frameWidths[0] & 0xFF) + 2) + (lines - 1) * sprites[align & 3].getHeight();
                            innerHeight = innerHeight - ((lines * sprites[align & 3].frameWidths[0] & 0xFF) + 2)
                                    - (lines - 1) * sprites[align & 3].getHeight();
                        }
                        if (rightTile > -1) {
                            if (bottomTile > -1) {
                                innerHeight += 7;
                            }
                            int lines = drawTile(rightTile, x, y, innerWidth, innerHeight, 576);
                            y = y + ((lines * sprites[0].frameWidths[0] & 0xFF) + 2) + (lines - 1) * sprites[0].getHeight();
                            innerHeight = innerHeight - ((lines * sprites[0].frameWidths[0] & 0xFF) + 2) - (lines - 1) * sprites[0].getHeight();
                        }
                        if (portraitTile > -1) {
                            // When a portrait was drawn and its bottom is below the text, the
                            // options start under the portrait and use the height left below it.
                            if (bottomTile > -1 && portraitBottom > y) {
                                y = portraitBottom;
                                innerHeight = heightBelowPortrait;
                            }
                            drawMenuArea(x, y, innerWidth, innerHeight, lineOffset);
                        }
                        // Clearing bit 8 stops the box from being redrawn until step 2 or a full
                        // dirty mask sets it again.
                        dirtyFlags = dirtyFlags & ~8;
                    }
                    if ((entityRecords[(bufferIndex - 1) * 14 + 4] & 1) == 1) {
                        dirtyMasks[14] = dirtyMasks[14] | 1;
                        // Record flag 1 draws layer 14 at x 112, 2 pixels below the box bottom (y
                        // + height).
                        drawDirtyLayers(14, 112, entityRecords[(bufferIndex - 1) * 14 + 8] + (entityOffset >> 8) + 2);
                    }
                } else if (step == 0) {
                    // Each entry moves to the next record slot and each exit moves back, so the
                    // record at bufferIndex - 1 belongs to the topmost box.
                    bufferIndex = wrapIndex(bufferIndex + 1, 0, 16);
                    if (isIdle()) {
                        queueCommand(7, 0);
                    }
                    choiceTables[1][13] = !paused ? (short) 1543 : (short) 1544;
                } else if (step == 1) {
                    // The record is read before bufferIndex is decremented below, so it still
                    // refers to the box being closed.
                    if (cinematic && entityRecords[(bufferIndex - 1) * 14 + 11] == 1) {
                        if (commandCode == -1) {
                            suspended2 = false;
                        }
                        cinematic = false;
                        releaseSound2();
                        playSound(getY(dataRows[currentLayer], 12));
                    }
                    if (entitySpriteId != -1) {
                        removeSprite(entitySpriteId);
                        showSprite(entitySpriteId);
                        entitySpriteId = -1;
                    }
                    if (entityPortraitId != -1) {
                        removeSprite(entityPortraitId);
                        showSprite(entityPortraitId);
                        entityPortraitId = -1;
                    }
                    bufferIndex = wrapIndex(bufferIndex - 1, 0, 16);
                } else if (step == 5) {
                    activeColumn = 1;
                    short optionsId;
                    if ((optionsId = entityRecords[(bufferIndex - 1) * 14 + 11]) != -1) {
                        loadMenu(optionsId, entityRecords[(bufferIndex - 1) * 14 + 5], 1);
                    }
                    entityOffset = measureItem(entityRecords[(bufferIndex - 1) * 14 + 9], entityRecords[(bufferIndex - 1) * 14], entityRecords[(bufferIndex - 1) * 14 + 1],
                            entityRecords[(bufferIndex - 1) * 14 + 2], entityRecords[(bufferIndex - 1) * 14 + 3], entityRecords[(bufferIndex - 1) * 14 + 11]);
                    // centre the box when requested
                    if ((entityRecords[(bufferIndex - 1) * 14 + 4] & 4) == 4) {
                        entityRecords[(bufferIndex - 1) * 14 + 7] = (short) (0 + (anchorY >> 1) - (entityRecords[(bufferIndex - 1) * 14 + 9] >> 1));
                        entityRecords[(bufferIndex - 1) * 14 + 8] = (short) (anchorOffset + (anchorWidth >> 1) - (entityOffset >> 1));
                    }
                    entityOffset <<= 8;
                    refreshLayers();
                    releaseLeftKey();
                    releaseRightKey();
                    setCursor(entityRecords[(bufferIndex - 1) * 14 + 12], entityRecords[(bufferIndex - 1) * 14 + 13]);
                    if ((entityRecords[(bufferIndex - 1) * 14 + 4] & 1) != 1) {
                        setStateValue(8, 8, 3078);
                    }
                    if (entityRecords[(bufferIndex - 1) * 14 + 3] > -1) {
                        setSpriteActive(entitySpriteId = createSprite(overlays[entityRecords[(bufferIndex - 1) * 14 + 2] & 0x7F], 0, 0, 0,
                                entityRecords[(bufferIndex - 1) * 14 + 3], 0, 2, false, false, -1, 0), false);
                    }
                } else if (step == 4) {
                    if (entitySpriteId != -1) {
                        removeSprite(entitySpriteId);
                        showSprite(entitySpriteId);
                        entitySpriteId = -1;
                    }
                    if (entityPortraitId != -1) {
                        removeSprite(entityPortraitId);
                        showSprite(entityPortraitId);
                        entityPortraitId = -1;
                    }
                }
            }
            case 14 -> {
                int step = kind;

                if (step == 2) {
                    // Only changes the selection when it is not already on that row. Bit 2 stays
                    // set, so 4 becomes 5 and back.
                    if (isHeld(1028) && (saveFlagA & 3) == 0) {
                        saveFlagA = 5;
                    } else if (isHeld(4352) && (saveFlagA & 3) == 1) {
                        saveFlagA = 4;
                    } else if (isHeld(393248)) {
                        // Row 1 sets paused. saveFlagA 5 gives paused true.
                        paused = (saveFlagA & 3) == 1;
                        // Writes a single int 1 for the next state. Event 7's step 0 reads one int
                        // as mode, and mode 1 makes it queue event 44 instead of event 10.
                        dataPos = dataOffsets[stateIndex + 1];
                        writeInt(dataBuffer, dataPos, 1);
                        dataPos += 4;
                        setState(7, false);
                    }
                } else if (step == 3) {
                    // Draws only while bit 2 of saveFlagA is set. 5 >> 2 is 1.
                    if (saveFlagA >> 2 == 1) {
                        screenGraphics.setColor(paletteColor(0));
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        if ((saveFlagA & 3) == 1) {
                            drawSelector(75, 64, 49, 64, 0);
                        } else {
                            drawSelector(75, 72, 49, 72, 0);
                        }
                        sprites[0].drawText(screenGraphics, getDataBlock(2560), 64, 52, 3);
                        sprites[0].drawText(screenGraphics, getDataBlock(2057), 64, 64, 3);
                        sprites[0].drawText(screenGraphics, getDataBlock(2052), 64, 72, 3);
                        dirty2 = true;
                    }
                } else if (step == 5) {
                    setCursor(0, 5);
                    advanceFrame(sprites[0], 0);
                    fadeStep = (byte) sprites[0].getFrameIndex();
                    // Preselects the row matching the current paused value and sets the visibility
                    // bit.
                    saveFlagA = (byte) ((paused ? 1 : 0) | 4);
                }
            }
            default -> {
            }
        }
    }
}
