import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static boolean paused;

    public static GloftCSIV midlet;

    public static GameCanvas instance;

    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameCounter;
    private static int scrollOffset;
    private static boolean running2 = true;
    static int stateIndex;

    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static byte[][][] tileData;
    private static byte[][][] altLayers;
    private static byte[] tileData2;
    private static Sprite[] sprites = new Sprite[1];
    private static int heldKeys;
    private static int lastI;
    private static int inputTimer;
    private static int inputDelay;
    private static byte fadeStep;
    private static byte[] topImage;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int[] cellWidths;
    private static int[] cellHeights;
    private static Sprite[] animators;
    private static short[][][] frameData;
    private static int[] cellCols;
    private static int[] cellRows;
    private static int[] cellWidthSum;
    private static int columnIndex;
    private static int columnCount;
    private static int cursorLimit;
    private static int phase2;
    private static int cursorCol;
    private static int cursor;
    private static Sprite currentSprite;
    private static short activeItemId = -1;
    private static short[] slotModes;
    private static int animationPhase;
    private static int queueEnd;
    private static int mode;
    private static int panelY;
    private static int animFrame;
    private static int bitsRead;
    private static int bitTotal;
    private static int pendingIndex;
    private static int frameDelay;
    private static int frameLimit;
    private static boolean hasRecord;
    private static short fontStyle;
    private static boolean actionReady;
    private static int selectedIndex;
    private static int scrollSpeed;
    private static int scrollFrames;
    private static boolean menuOpen2;
    private static int activeSlot;
    private static int prevActiveSlot;
    private static int[] clipRect;
    private static int[][] matrix;
    private static int dirtyFlags;
    private static short[] cameraBounds;
    private static int viewMode;
    private static Sprite[] overlays;
    private static Sprite[] activeSprites;
    private static short[] startupData;
    private static byte saveFlagA;
    private static byte saveFlagB;
    private static short iconX;
    private static short iconY;
    private static short fireSlot;
    private static short labelY;
    private static short downSlot;
    private static short leftSlot;
    private static short hitRight;
    private static short hitBottom;
    private static short barX;
    private static short barY;
    private static short centerKeyX;
    private static short centerKeyY;
    private static short[][] animCurves;
    private static short[][] actorTable;
    private static int[] levelTypes;
    private static int[] dirtyMasks;
    private static int commandState;
    private static short[] cellStates;
    private static int[] channelB;
    private static int[] channelD;
    private static int[] channelE;
    private static byte activeColumn;
    private static int[][] commandTable;
    private static int cameraOffset;
    private static int layoutCount;
    private static int[] activeRows;
    private static int activeRow;
    private static int menuKind;
    private static int helpMode;
    private static Sprite popupSprite;
    private static short popupFrame;
    private static int selectedItem;
    private static short[] cellHp;
    private static short[][] charTable;
    private static short[][] rowTables;
    private static short[] cellCount2;
    private static short[][] layerA;
    private static short[][] layerB;
    private static short[][] layerC;
    private static short[][] layerD;
    private static Object[][][] dialogData;
    private static Object[][] dataRows;
    private static byte currentLayer;
    private static short flagsWord2;

    /**
     * cmdOps and cmdArgs form a parallel queue. cmdCount is the number queued and cmdIndex is the
     * next step to run.
     */
    private static byte[] cmdOps;

    private static int[] cmdArgs;

    private static byte cmdCount;

    private static byte cmdIndex;

    private static int phase;
    private static short[] spriteIds;
    private static short[][] choiceTables;
    private static boolean[] visibleFlags;

    private static short[] sectionSizes;

    private static byte[] saveBuffer;

    private static int[] weights;
    private static byte[][] scriptFlags;
    private static byte[][] blockData;

    private static int commandCode2;
    private static boolean resumeHandled = false;
    private static boolean resumeSkipped = false;

    /**
     * Resets the popup, the active row and columns 0 and 2 before rebuilding the panel for the
     * chosen menu kind. With no layout entries it returns before any dirty flags are set.
     */
    private static void paintMenuItem(final int slot, final int row) {
        popupSprite = null;
        popupFrame = 0;
        activeRow = -1;
        resetColumn(0);

        GameCanvas.channelB[0] = 0;
        GameCanvas.channelD[0] = 0;
        GameCanvas.channelE[0] = 0;
        GameCanvas.activeColumn = 0;
        resetColumn(2);

        GameCanvas.channelB[2] = 0;
        GameCanvas.channelD[2] = 0;
        GameCanvas.channelE[2] = 0;
        setFlagBits(levelTypes[row], getMenuSpacing(menuKind), 2, 65535);
        if (layoutCount <= 0) {
            return;
        }
        // wrapIndex keeps the requested slot within the available entries.
        activeRow = wrapIndex(slot, layoutCount - 1);
        loadFrameBox(levelTypes[row], 2);
        // The divider is drawn only when there is more than one entry to choose between.
        if (layoutCount > 1) {
            applyStyle(GameCanvas.clipRect[0] + 2, GameCanvas.clipRect[1] + GameCanvas.clipRect[3] / 2, GameCanvas.clipRect[0] + GameCanvas.clipRect[2] - 5 - 2, GameCanvas.clipRect[1] + GameCanvas.clipRect[3] / 2, 2);
        }
        final int n5 = activeRows[activeRow];
        // cellHp holds 12 shorts per row, and the character index is the high byte of field 1. A
        // value of 0x0305 selects charTable row 3.
        final int n7 = cellHp[n5 * 12 + 1] >> 8;
        final int n6 = levelTypes[row];
        if (menuKind == 0) {
            setStateValue(n6, 5, charTable[n7][1]);
        }
        else if (menuKind == 1) {
            addDefaultEntry(charTable[n7][3]);
            addDefaultEntry(charTable[n7][5]);
            addDefaultEntry(charTable[n7][7]);
            // The sprite id is offset from 84. Row 86 gives sprite 52.
            popupSprite = createSprite(50 + (n5 - 84), 0, false, false);
            popupFrame = 0;
            setStateValue(n6, 8, charTable[n7][1]);
        }
        else if (menuKind == 2) {
            selectedItem = activeRows[activeRow];
            final short n;
            if ((n = charTable[n7][11]) != -1) {
                popupSprite = createSprite(53, 0, false, false);
                popupFrame = n;
            }
            setStateValue(n6, 8, charTable[n7][1]);
            setStateValue(n6, 3, activeRow + 1);
            setStateValue(n6, 5, layoutCount);
        }
        final int n3 = row;
        final int n8 = n7;
        setFlagBits(levelTypes[n3], getMenuSpacing(menuKind), 2, 65535);
        // charTable rows are id/value pairs, walked from the last pair down to pair 7. A row of 20
        // shorts reads indices 19, 17 and 15.
        for (int i = charTable[n8].length / 2 - 1; i >= 7; --i) {
            if (isFlagSet(n8, i)) {
                addDefaultEntry(charTable[n8][(i << 1) + 1]);
            }
        }
        // A negative channel value is clamped to 0 before the selection moves.
        moveSelection(channelB[activeColumn] < 0 ? 0 : channelB[activeColumn], false);
        if (helpMode == 0) {
            setCommandMask(1);
            setStateValue(8, 8, 2575);
        }
        else if (helpMode == 2) {
            setCommandMask(1);
            setStateValue(8, 8, 2577);
        }
        else if (helpMode == 1) {
            if (countMatches(charTable[cellHp[activeRows[activeRow] * 12 + 1] >> 8][13]) > 0) {
                setCommandMask(1);
            }
            else {
                setCommandMask(0);
            }
            setStateValue(8, 8, 2574);
        }
        else if (helpMode == 3) {
            setCommandMask(1);
            setStateValue(8, 8, 2576);
        }
        dirtyMasks[levelTypes[row]] |= 1;
        dirtyFlags |= 15;
    }

    /**
     * Kind 0 uses spacing 6, and every other value, including negatives, uses 9.
     */
    private static int getMenuSpacing(final int slot) {
        if (slot == 0) {
            return 6;
        }
        return 9;
    }

    private static int getScrollOffset() {
        // With columnCount 5 this returns 86.
        return columnCount - 3 + 84;
    }

    /**
     * cmdCount is a byte, so indices stay within 0..127 only while fewer than 128 events are
     * queued.
     */
    private static void addEvent(final int kind, final int value) {
        cmdOps[cmdCount] = (byte) kind;
        cmdArgs[cmdCount] = value;
        ++cmdCount;
    }

    // Queues the loading steps that handleEvent runs one per call.
    private static void queueInitEvents() {
        // Order matters. Step 22 fills cellCount2 before step 46 uses it to size weights, and the
        // save record is opened first.
        addEvent(2, 14);
        addEvent(22, -1);
        addEvent(49, -1);
        addEvent(46, -1);
        addEvent(45, 14);
        addEvent(36, -1);
        addEvent(37, -1);
        addEvent(33, -1);
        addEvent(48, -1);
    }

    /**
     * The sprite is released before its reference is dropped. An empty slot is simply left null.
     */
    private static void releaseSlot(final int slot) {
        if (activeSprites[slot] != null) {
            activeSprites[slot].release();
        }
        activeSprites[slot] = null;
    }

    // n2: 2 runs the next queued step, 3 paints the progress screen, 0/1/4/5 are phase changes.
    private static void handleEvent(final int n, final int n2) {
        if (n2 == 2) {
            final byte b = GameCanvas.cmdOps[GameCanvas.cmdIndex];
            final int n3 = GameCanvas.cmdArgs[GameCanvas.cmdIndex];
            switch (b) {
                case 0: {
                    GameCanvas.bufferWidth = 132;
                    GameCanvas.bufferHeight = 72;
                    GameCanvas.backBuffer2 = (GameCanvas.backBuffer = Image.createImage(128, GameCanvas.bufferHeight)).getGraphics();
                    break;
                }
                case 1:
                    GameCanvas.centerKeyX = getLayoutCoord(2);
                    GameCanvas.centerKeyY = getLayoutCoord(3);
                    GameCanvas.hitRight = getLayoutCoord(2);
                    GameCanvas.hitBottom = getLayoutCoord(3);
                    GameCanvas.barX = getLayoutCoord(0);
                    GameCanvas.barY = getLayoutCoord(1);
                    GameCanvas.downSlot = getLayoutCoord(2);
                    GameCanvas.leftSlot = getLayoutCoord(3);
                    GameCanvas.iconY = getLayoutCoord(1);
                    GameCanvas.iconX = getLayoutCoord(0);
                    GameCanvas.labelY = getLayoutCoord(1);
                    GameCanvas.fireSlot = getLayoutCoord(0);
                    break;
                case 2:
                    loadBank(n3);
                    break;
                case 3:
                    prepareScreen();
                    break;
                case 4:
                    GameCanvas.cameraOffset = 0;
                    GameCanvas.cameraBounds[0] = 0;
                    GameCanvas.cameraBounds[1] = 20;
                    GameCanvas.cameraBounds[2] = 128;
                    GameCanvas.cameraBounds[3] = 72;
                    // viewMode depends on bit 3 of flagsWord2.
                    GameCanvas.viewMode = (GameCanvas.flagsWord2 & 8) == 8 ? 19 : 3;
                    break;
                case 5: {
                    // n3 packs the slot in its high 16 bits and the sprite id in its low 16. (2 <<
                    // 16) | 49 puts sprite 49 in overlay slot 2.
                    final int slot = n3 >> 16;
                    final int id = n3 & 0xffff;
                    // The third createSprite argument is false only when slotModes exists and
                    // marks this slot as 0.
                    if (GameCanvas.slotModes != null && GameCanvas.slotModes[slot] == 0) {
                        GameCanvas.overlays[slot] = createSprite(id, -1, false, false);
                        break;
                    }
                    GameCanvas.overlays[slot] = createSprite(id, -1, true, false);
                    break;
                }
                case 7:
                    loadArchiveIndex();
                    break;
                case 8: {
                    final byte[] data = readResource(35);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.animCurves = readShortTable(stream, 3);
                    GameCanvas.actorTable = readShortTable(stream, 8);
                    GameCanvas.spriteIds = readShortArray(stream, 14);
                    GameCanvas.choiceTables = readShortTable(stream, 4);
                    GameCanvas.cellStates = readShortArray(stream, 3);
                    GameCanvas.visibleFlags = new boolean[3];
                    break;
                }
                case 9:
                    // Same packing as case 5: the high 16 bits give the slot and the low 16 bits
                    // give the sprite id.
                    GameCanvas.activeSprites[n3 >> 16] = createSprite(n3 & 0xffff, 0, true, false);
                    break;
                case 10:
                    resetScript();
                    return;
                case 12:
                    initLevel();
                    break;
                case 13: {
                    final byte[] data = readResource(40);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.sectionSizes = readShortArray(stream, 1);
                    for (int i = 0; i < GameCanvas.weights.length; ++i) {
                        // The entry for block i goes to sectionSizes[i + 8], so the table must
                        // hold at least weights.length + 8 entries. This case needs weights from
                        // case 46 and blockData from case 22.
                        GameCanvas.sectionSizes[i + 8] = (short) (GameCanvas.weights[i] + GameCanvas.blockData[i].length);
                    }
                    break;
                }
                case 14: {
                    GameCanvas.saveBuffer = null;
                    RecordStore store = null;
                    try {
                        // An empty store gets a fresh save of getSaveSize(29) bytes, reset and
                        // added as record 1, the first id a record store assigns. Otherwise record
                        // 1 is read back. Any exception leaves saveBuffer as it was at that point,
                        // possibly null.
                        if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                            final int size;
                            GameCanvas.saveBuffer = new byte[size = getSaveSize(29)];
                            resetSaveData();
                            store.addRecord(GameCanvas.saveBuffer, 0, size);
                        }
                        else {
                            GameCanvas.saveBuffer = store.getRecord(1);
                        }
                    }
                    catch (Exception ex) {}
                    finally {
                        try {
                            store.closeRecordStore();
                        }
                        catch (Exception ex) {}
                        // Runs after the store is closed, whether or not the read succeeded.
                        System.gc();
                    }
                    break;
                }
                case 15:
                    resetSaveData();
                    writeSave();
                    break;
                case 16:
                    // Bit 0 is cleared before the save flags are read and written back.
                    GameCanvas.flagsWord2 &= ~1;
                    readSaveFlags();
                    writeSave();
                    break;
                case 17:
                    resetScene();
                    clearLayer(2);
                    initCamera();
                    initActors();
                    applyAnimations(GameCanvas.startupData, -1);
                    break;
                case 19:
                    loadMap();
                    break;
                case 20: {
                    final short spriteId = getEntryShort(GameCanvas.dataRows[GameCanvas.currentLayer], 5);
                    final short tileSet = ((short[]) GameCanvas.dataRows[GameCanvas.currentLayer][3])[0];
                    final short animation = getEntrySubShort(GameCanvas.dataRows[GameCanvas.currentLayer], 3);
                    // Arrays are allocated once for four layers, so currentLayer must stay within
                    // 0..3.
                    if (GameCanvas.animators == null) {
                        GameCanvas.animators = new Sprite[4];
                        GameCanvas.frameData = new short[4][][];
                        GameCanvas.cellWidths = new int[4];
                        GameCanvas.cellHeights = new int[4];
                        GameCanvas.cellRows = new int[4];
                        GameCanvas.cellCols = new int[4];
                        GameCanvas.cellWidthSum = new int[4];
                    }
                    final int[] tileSets = new int[2];
                    tileSets[0] = tileSet;
                    tileSets[1] = -1;
                    GameCanvas.cellWidths[GameCanvas.currentLayer] = 12;
                    GameCanvas.cellHeights[GameCanvas.currentLayer] = 12;
                    // A missing sprite or tile set sends the layer to skipTiles, but the 12 by 12
                    // cell size is still recorded.
                    if (spriteId != -1 && tileSet != -1) {
                        GameCanvas.animators[GameCanvas.currentLayer] = createSprite(spriteId, -1, false, false);
                        GameCanvas.animators[GameCanvas.currentLayer].setAnimation(animation);
                        GameCanvas.cellWidthSum[GameCanvas.currentLayer] = 0;
                        int count = 0;
                        // tileSets[1] is always -1 and tileSet is known not to be -1, so count is
                        // 1 here.
                        for (int i = 0; i < tileSets.length; ++i) {
                            if (tileSets[i] != -1) {
                                ++count;
                            }
                        }
                        final byte[][] blocks = new byte[count][];
                        try {
                            for (int i = 0; i < count; ++i) {
                                final DataInputStream stream = openDataStream(tileSets[i]);
                                GameCanvas.cellCols[GameCanvas.currentLayer] = stream.readByte();
                                GameCanvas.cellRows[GameCanvas.currentLayer] = stream.readByte();
                                stream.readInt();
                                // Each cell takes two bytes, so a 10 by 8 set needs 160 bytes.
                                blocks[i] = new byte[GameCanvas.cellCols[GameCanvas.currentLayer] * GameCanvas.cellRows[GameCanvas.currentLayer] << 1];
                                stream.readFully(blocks[i]);
                                stream.close();
                                GameCanvas.cellWidthSum[GameCanvas.currentLayer] += GameCanvas.cellCols[GameCanvas.currentLayer];
                            }
                        }
                        catch (Exception ex) {}
                        // Tile sets sit side by side. frameData is cellRows high and as wide as
                        // the sum of their column counts, and column advances by each set's width.
                        GameCanvas.frameData[GameCanvas.currentLayer] = new short[GameCanvas.cellRows[GameCanvas.currentLayer]][GameCanvas.cellWidthSum[GameCanvas.currentLayer]];
                        int column = 0;
                        for (int i = 0; i < count; ++i) {
                            int pos = 0;
                            for (int y = 0; y < GameCanvas.cellRows[GameCanvas.currentLayer]; ++y) {
                                for (int x = column; x < column + GameCanvas.cellCols[GameCanvas.currentLayer]; ++x) {
                                    final byte[] block = blocks[i];
                                    // tiles are stored as big-endian shorts
                                    final short value = (short) (((block[pos] & 0xff) << 8) + (block[pos + 1] & 0xff));
                                    pos += 2;
                                    GameCanvas.frameData[GameCanvas.currentLayer][y][x] = value;
                                }
                            }
                            column += GameCanvas.cellCols[GameCanvas.currentLayer];
                        }
                        finishTiles();
                        break;
                    }
                    skipTiles();
                    break;
                }
                case 22: {
                    final byte[] data = readResource(36);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.cellCount2 = readShortArray(stream, 8);
                    GameCanvas.layerA = readShortTable(stream, 1);
                    GameCanvas.layerB = readShortTable(stream, 1);
                    GameCanvas.blockData = new byte[GameCanvas.cellCount2.length / 8][];
                    for (int i = 0; i < GameCanvas.cellCount2.length / 8; ++i) {
                        // cellCount2 holds 8 shorts per block. Field 4 names the resource whose
                        // first byte sizes the block buffer.
                        final short resourceId = GameCanvas.cellCount2[(i << 3) + 4];
                        final byte[] header = readResource(resourceId);
                        GameCanvas.blockData[i] = new byte[header[0]];
                    }
                    break;
                }
                case 24:
                    applyEvent(n3, 24);
                    break;
                case 25:
                    applyEvent(n3, 25);
                    break;
                case 26:
                    applyEvent(n3, 26);
                    break;
                case 27:
                    applyEvent(n3, 27);
                    break;
                case 28:
                    applyEvent(n3, 28);
                    break;
                case 29:
                    applyEvent(n3, 29);
                    break;
                case 30:
                    clearEffects();
                    break;
                case 31:
                    GameCanvas.currentLayer = (byte) n3;
                    break;
                case 33: {
                    final byte[] data = readResource(38);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.layerD = readShortTable(stream, 4);
                    break;
                }
                case 34:
                    selectSlot(n3);
                    GameCanvas.prevActiveSlot = GameCanvas.activeSlot;
                    break;
                case 35: {
                    final byte[] data = readResource(n3);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    readShortArray(stream, 4);
                    readShortTable(stream, 1);
                    break;
                }
                case 36: {
                    final byte[] data = readResource(37);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.charTable = readShortTable(stream, 2);
                    GameCanvas.cellHp = readShortArray(stream, 12);
                    readShortTable(stream, 1);
                    GameCanvas.rowTables = readShortTable(stream, 1);
                    break;
                }
                case 38:
                    if (GameCanvas.phase != 4) {
                        setMenu(12);
                        GameCanvas.commandState = -1;
                    }
                    break;
                case 39:
                    unloadBlock(n3, -1);
                    break;
                case 40:
                    if (n3 != -1) {
                        unloadBlock(4, n3);
                    }
                    break;
                case 41:
                    if (n3 != -1) {
                        unloadBlock(0, n3);
                    }
                    break;
                case 42: {
                    // The script for the current state starts at dataOffsets[stateIndex + 1].
                    // dataPos then skips 4 bytes past that start.
                    GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.stateIndex + 1];
                    runScript(GameCanvas.dataBuffer, GameCanvas.dataPos, 1);
                    GameCanvas.dataPos += 4;
                    changeState(7, false);
                    return;
                }
                case 43:
                    changeState(14, false);
                    return;
                case 44: {
                    GameCanvas.saveFlagA = 0;
                    GameCanvas.saveFlagB = 0;
                    resetScript();
                    GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.stateIndex + 1];
                    runScript(GameCanvas.dataBuffer, GameCanvas.dataPos, 5);
                    GameCanvas.dataPos += 4;
                    pushState(9);
                    // Event 44 re-posts itself until a resume flag is set or commandCode2 is 1, 20
                    // or 11. Both flags are then cleared for the next time.
                    if (!GameCanvas.resumeHandled && GameCanvas.commandCode2 != 1 && GameCanvas.commandCode2 != 20 && GameCanvas.commandCode2 != 11 && !GameCanvas.resumeSkipped) {
                        postEvent(44);
                        return;
                    }
                    GameCanvas.resumeHandled = false;
                    GameCanvas.resumeSkipped = false;
                    return;
                }
                case 45:
                    GameCanvas.altLayers[n3] = null;
                    break;
                case 46: {
                    final int count;
                    GameCanvas.weights = new int[count = GameCanvas.cellCount2.length / 8];
                    for (int i = 0; i < count; ++i) {
                        // Field 3 of each 8-short record names the resource whose size becomes
                        // that block's weight.
                        final short resourceId = GameCanvas.cellCount2[(i << 3) + 3];
                        GameCanvas.weights[i] = getResourceSize(resourceId);
                    }
                    break;
                }
                case 47:
                    unloadBlock(6, -1);
                    break;
                case 48: {
                    final byte[] data = readResource(39);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        GameCanvas.layerC = readShortTable(stream, 1);
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                case 49:
                    loadTextures();
                    break;
                case 50:
                    loadFonts();
                    break;
                case 51:
                    resetCommands(GameCanvas.commandTable, -1, -1);
                    break;
                default:
                    break;
            }
            // cmdIndex advances only after a step has run, so the progress bar counts finished
            // steps. Cases 10, 42, 43 and 44 return early and leave cmdIndex unchanged.
            ++GameCanvas.cmdIndex;
            return;
        }
        if (n2 == 3) {
            // When the row has a level picture, the progress bar is drawn over it. Otherwise phase
            // 0 draws a black screen and shows text only once sprites[0] exists.
            if (GameCanvas.levelTypes[n] != -1) {
                drawLevel(GameCanvas.levelTypes[n], 0, 0);
                // The bar fills 96 pixels as cmdIndex goes from 0 to cmdCount - 1, centred on x
                // 64. With 9 queued steps and 4 done, the width is 4 * 96 / 8 = 48, drawn from x
                // 40 to 88 inside the outline at 16..112.
                final int width = GameCanvas.cmdIndex * 96 / (GameCanvas.cmdCount - 1);
                GameCanvas.screenGraphics.setClip(0, 0, 128, 128);
                GameCanvas.screenGraphics.setColor(-38400);
                GameCanvas.screenGraphics.fillRect(64 - (width >> 1), 112, width, 3);
                GameCanvas.screenGraphics.setColor(-2236963);
                GameCanvas.screenGraphics.drawRect(16, 112, 96, 3);
                return;
            }
            if (GameCanvas.phase == 0) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.setClip(0, 0, 128, 128);
                GameCanvas.screenGraphics.fillRect(0, 0, 128, 128);
                if (GameCanvas.sprites[0] != null) {
                    GameCanvas.sprites[0].drawText(GameCanvas.screenGraphics, getText(2563), 64, 64, 3);
                    GameCanvas.screenGraphics.setColor(-38400);
                    // This bar grows 2 pixels per finished step around x 64, and its outline is 2
                    // * cmdCount wide. With 9 steps the outline spans x 55..73.
                    GameCanvas.screenGraphics.fillRect(64 - GameCanvas.cmdIndex, 99, GameCanvas.cmdIndex << 1, 3);
                    GameCanvas.screenGraphics.setColor(-2236963);
                    GameCanvas.screenGraphics.drawRect(64 - GameCanvas.cmdCount, 99, GameCanvas.cmdCount << 1, 3);
                    return;
                }
            }
            else if (GameCanvas.phase == 2) {
                drawTextBox(2563, 0, 83, 128, 7, 2304);
                return;
            }
        }
        else if (n2 == 0) {
            // Starting a run resets the step cursor but keeps the queued steps.
            GameCanvas.cmdIndex = 0;
            if (GameCanvas.phase != 0 && GameCanvas.phase != 2) {
                return;
            }
        }
        else if (n2 == 1) {
            // This clears the queue by resetting its count and drops the pending index.
            GameCanvas.pendingIndex = -1;
            GameCanvas.cmdCount = 0;
            if (GameCanvas.phase == 4) {
                return;
            }
        }
        else {
            if (n2 == 5) {
                cleanUp();
                setCursor(-1, -1);
                GameCanvas.commandState = -1;
                GameCanvas.running2 = false;
                return;
            }
            if (n2 == 4) {
                if (GameCanvas.activeItemId != -1) {
                    if (GameCanvas.activeItemId != -1) {
                        removeSprite(GameCanvas.activeItemId);
                        showSprite(GameCanvas.activeItemId);
                        GameCanvas.activeItemId = -1;
                    }
                    GameCanvas.activeItemId = -1;
                }
                GameCanvas.running2 = true;
            }
        }
    }

    /**
     * tileData is sized as the sum of the leading int of data files 0 to 6. Counts of 10, 4 and 6
     * from the first three files add 20 slots. If a file fails to open or read, the total stops at
     * what was summed so far.
     */
    private static void loadArchiveIndex() {
        // Every cached block is dropped here, and the old array can be collected before the new
        // one is allocated.
        tileData = null;
        int n = 0;
        try {
            for (int i = 0; i < 7; ++i) {
                final DataInputStream openDataFile = openDataFile(i);
                n += openDataFile.readInt();
                openDataFile.close();
            }
        }
        catch (Exception ex) {}
        tileData = new byte[n][][];
    }

    /**
     * Loads bank n first, then finds the first position in tileData2 whose value equals n. It then
     * loads either the single block n2 or altLayers[n].length consecutive blocks starting at that
     * position. Finally it drops altLayers[n].
     */
    private static void unloadBlock(final int n, final int n2) {
        loadBank(n);
        int i;
        for (i = 0; i < tileData2.length; ++i) {
            if (tileData2[i] == n) {
                break;
            }
        }
        if (n2 >= 0) {
            loadBlock(n2);
        }
        else {
            // altLayers[n] is still read here, which is why it is cleared only after the loop.
            for (int j = 0; j < altLayers[n].length; ++j) {
                loadBlock(i + j);
            }
        }
        altLayers[n] = null;
    }

    /**
     * Reads block index into the tileData cache on first use, and returns the cached array on
     * later calls. The stream holds an unsigned short entry count, then for each entry a length
     * and that many bytes.
     */
    private static byte[][] loadBlock(final int index) {
        final int n = index;
        if (tileData[index] == null) {
            try {
                final DataInputStream openDataStream = openDataStream(n);
                byte[][] tileData = new byte[openDataStream.readUnsignedShort()][];
                int i = 0;
                while (i < tileData.length) {
                    // lengths of 255 and above are stored as an escape byte followed by a short
                    int n2;
                    // The byte sequence FF 01 2C gives a 300-byte entry, while a lone first byte
                    // of 254 is the length itself.
                    if ((n2 = openDataStream.readUnsignedByte()) == 255) {
                        n2 = openDataStream.readUnsignedShort();
                    }
                    tileData[i] = new byte[n2];
                    openDataStream.readFully(tileData[i]);
                    ++i;
                }
                // The cache slot is set only after every entry has been read. A read that throws
                // leaves it null, so null is returned and the next call tries again.
                GameCanvas.tileData[index] = tileData;
                openDataStream.close();
            }
            catch (Exception ex) {}
        }
        return GameCanvas.tileData[index];
    }
}
