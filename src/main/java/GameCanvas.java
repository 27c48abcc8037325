import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose state is held entirely in static fields, so a single instance is in use
 * at a time. All drawing assumes a 128 × 128 screen.
 *
 * Canvas whose state is all static. Sprites live in a fixed pool of 24 slots held as parallel
 * arrays indexed by slot number; activeSlots[0..activeCount2) lists the live slots and the rest of
 * that array holds the free ones.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean soundOn;
    private static int lastIndex = -1;
    public static GloftCSIV midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean paused = true;
    private static int frameCounter;
    private static int scrollOffset;
    private static int elapsed;
    private static long frameTime;
    private static boolean limitFrameRate = true;
    // script call stack: frame types and saved script offsets
    static int stateIndex;
    private static int[] stateFlags;
    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static byte[][][] tileData;
    private static byte[][][] altLayers;
    private static byte[] tileData2;
    private static int[] bankOffset;
    private static Sprite[] sprites = new Sprite[1];
    private static int heldKeys;
    private static int frameKeysDown;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static boolean dirty2;
    private static byte fadeStep;
    private static byte[] topImage;
    private static byte[] bottomImage;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static int activeLayer;
    private static int accel;
    private static int[] cellWidths;
    private static int[] cellHeights;
    private static Sprite[] animators;
    private static short[][][] frameData;
    private static int[] cellCols;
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
    private static int cursorCol;
    private static int columnIndex;
    private static boolean finishedFlag;
    private static Sprite currentSprite;
    private static Sprite activeCodec;
    private static short activeItemId = -1;
    private static short[] entityIds;
    private static Sprite[] cachedSprites;
    private static int[] counter;
    private static short[] menuItems;
    // message box state
    private static short[] queueItems;
    private static int queueEnd;
    private static int queuePos;
    private static int boxX;
    private static int panelY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textScroll;
    /**
     * Index into pageLines. Step 0 resets it to 0 and pageLines[0] to 3.
     */
    private static byte textPage;
    private static byte[] pageLines;
    private static int textLineCount;
    private static int blinkTimer;
    private static int cellCount;
    private static int columnOffset;
    private static boolean hasRecord;
    private static short fontStyle;
    private static short downArrowAnim;
    private static boolean actionReady;
    private static short[] iconIds;
    private static short[] rowsA;
    private static short[] rowsB;
    private static boolean finished;
    private static int cameraX;
    private static int cameraY;
    private static int cameraXFixed;
    private static int cameraYFixed;
    private static int anchorOffset;
    private static int anchorY;
    private static int anchorWidth;
    private static int targetPosX;
    private static int targetScale;
    private static int anchorY2;
    private static int imageArea;
    private static int worldWidth = 128;
    private static boolean menuOpen2;
    private static boolean keyListening;
    private static int[] panelBounds;
    private static int[] counters;
    private static int activeSlot;
    private static int prevSlot;
    private static int savedSlot;
    private static int lastOp;
    private static boolean changed;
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
    private static Sprite[] entries;
    private static short[] cameraBounds;
    private static int filterMask;
    private static Sprite[] overlays;
    private static Sprite[] activeSprites;
    private static Sprite introSprite;
    private static int introPhase;
    private static boolean introLoaded;
    private static boolean canEquipWeapon;
    private static boolean canEquipArmor;
    private static short[] startupData;
    private static short[] cursorPos;
    private static boolean cursorVisible;
    /**
     * Bit 2 (value 4) makes the choice screen visible, and the low two bits hold the selected row,
     * 0 or 1.
     */
    private static byte saveFlagA;
    private static byte saveFlagB;
    private static short leftKeyCode;
    private static short rightKeyCode;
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
    private static short currentId;
    private static short[][] animCurves;
    private static short[][] actorTable;
    private static int[] levelTypes;
    private static short delayTimer;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int[] dirtyMasks;
    private static int[] dirtyMask;
    private static int commandState;
    private static short[] cellStates;
    private static int cursorRow;
    private static short[][] entryIds;
    private static short[][] entryArgs;
    private static short[][] entryStyles;
    private static int[] slotCounts;
    private static int[] channelB;
    private static int[] channelC;
    private static int[] channelD;
    private static int[] channelE;
    private static byte activeColumn;
    private static short lastKey;
    private static byte pageIndex;
    private static byte scrollRemainder;
    private static int animTick;
    private static int focusSlotA;
    private static int focusSlotB;
    private static int hoverIndex;
    private static int[][] commandTable;
    private static int currentKind;
    /**
     * -1 while the wait of command 4 is not running.
     */
    private static int animTimer;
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
    private static int selectedItem;
    private static int velX;
    private static int velY;
    private static int anchorX2;
    private static int anchorY3;
    private static int posXFixed;
    private static int posYFixed;
    private static int lastX;
    private static int lastY;
    private static int bonusX;
    private static int bonusY;
    private static int speedX;
    private static int speedY;
    private static int cursorFlags;
    private static int dragWidth;
    private static int dragHeight;
    private static short[] cells;
    private static byte[] charMap;
    private static byte[] charMapAlt;
    // unit table, 12 shorts per unit
    private static short[] cellHp;
    private static short[][] charTable;
    private static short[][] rowTables;
    /**
     * Eight shorts per slot, indexed by slot << 3.
     */
    // item table, 8 shorts per slot
    private static short[] cellCount2;
    private static short[][] layerA;
    private static short[][] layerB;
    private static short[][] layerC;
    private static short[][] layerD;
    private static short[][] pendingIds;
    private static Object[][][] dialogData;
    private static Object[][][] backupData;
    private static Object[][][] actorData;
    private static Object[][][] actionTable;
    private static Object[][][] recordsE;
    private static Object[][][] recordsF;
    private static Object[][][] recordsG;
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
    private static int activeCount;
    private static int recordCursor;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean cinematic;
    private static short[] defaultSlot;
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
    private static int entityOffset;
    // save record: section sizes, raw buffer and per-chapter progress bytes
    private static short[] saveSectionSizes;
    private static byte[] saveData;
    private static int[] weights;
    /**
     * -1 until opcode 118 sets it.
     */
    private static int lastAnim = -1;
    private static int activeCount2;
    /**
     * All arrays of length 24 run in parallel, one position per active sprite slot.
     */
    /**
     * Ordering array for the 24-slot pool; each slot number appears once, with live slots first,
     * so releasing a slot is a swap rather than a shift.
     */
    private static short[] activeSlots = new short[24];
    private static Sprite[] spriteCache = new Sprite[24];
    private static byte[] spriteDelays = new byte[24];
    private static short[] spriteX = new short[24];
    private static short[] spriteY = new short[24];
    private static byte[] pixelCounts = new byte[24];
    private static byte[] spriteFrame = new byte[24];
    private static byte[] spriteTimer = new byte[24];
    private static byte[] spriteLayer = new byte[24];
    private static byte[] spriteMode = new byte[24];
    private static short[] prevX = new short[24];
    private static short[] prevY = new short[24];
    private static short[] screenX = new short[24];
    private static short[] screenY = new short[24];
    private static short[] spanW = new short[24];
    private static short[] spanH = new short[24];
    private static byte[] nextAnim = new byte[24];
    private static byte[] nextMode = new byte[24];
    private static short[] spriteEvent = new short[24];
    private static short[] onLoopEvent = new short[24];
    private static short[] onEndEvent = new short[24];
    /**
     * Bits used here: 1 is the type passed to createSprite, 4 holds the last frame and skips
     * updates, 8 asks for removal, 0x10 frees the slot on the next update, 0x20 marks a changed
     * frame or visibility, and 0x40 makes the sprite visible.
     */
    private static byte[] spriteFlags = new byte[24];
    private static byte[] spriteAlpha = new byte[24];
    private static byte[] spriteGroup = new byte[24];
    private static int[] tempBuffer = new int[4];
    /**
     * This is read in rows of four through offsets, one row per record type indexed by header 0.
     */
    private static int[] opTable = {62, 60, 4, 0, 0, 0, 3, 0, 61, 59, 4, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 3, 0,
            0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 3, 0, 57, 0, 3, 0, 0, 0, 6, 0, 0, 0, 3, 0, 0, 0, 3, 0,
            0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 50, 0, 3, 0, 51, 0, 3, 0, 52, 0, 3, 0, 0, 0, 3,
            0, 0, 0, 3, 0, 43, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 7, 0, 0, 0, 3, 0, 0, 0, 3,
            0, 0, 0, 3, 0, 0, 0, 5, 0, 55, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 8,
            0, 0, 0, 3, 0, 54, 0, 3, 1, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3,
            0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 63, 59, 4, 0, 0, 0, 3, 0, 58, 0, 3, 0, 0, 0, 3, 0, 0, 0,
            3, 0, 0, 0, 3, 0, 0, 0, 3, 0};
    /**
     * Each entry is four times its index. The 63 entries cover row starts in opTable.
     */
    private static int[] offsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 152, 156, 160, 164, 168, 172, 176, 180, 184, 188, 192, 196, 200, 204, 208, 212, 216, 220, 224, 228, 232, 236, 240, 244, 248,};
    // slot id -> list of byte[] scripts
    private static byte[][][] frameTable;
    // owner ids per slot
    private static short[] scriptIds;
    // current tick per slot; negative while the slot is idle
    private static short[] scriptStates;
    // read position per script of each slot
    private static int[][] frameChecksums;
    // extra per-script flags
    private static byte[][] scriptFlags;
    // global script run states flag
    private static boolean suspended2 = false;
    private static boolean suspended = false;
    /**
     * -1 means no pending command.
     */
    private static int commandCode = -1;
    private static int commandParam = -1;
    // per-script resume point (packed ints)
    private static int[][] resumePoints;
    // per-slot block data
    private static byte[][] blockData;
    // set while the commands between opcodes 152 and 153 are skipped
    private static boolean dirty;
    // record id per script of each slot
    private static int[][] objectIds;
    /**
     * -1 means no slot is queued for selection.
     */
    private static int focusRow = -1;
    /**
     * When set, the remaining scripts run to completion without notifications, state pushes or
     * cursor changes.
     */
    private static boolean hasPending = false;
    private static int commandCode2;
    private static boolean destroyed = false;
    private static boolean busy = false;
    private static boolean menuOpen = false;
    private static boolean skipNextTick = false;
    private static boolean skipNextReset = true;
    private static int[] commandLengths = {4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 0, 4, 2, 4, 0, 4, 10, 0, 0, 2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0, 0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 0};
    private static int[] keyQueue = new int[20];
    private static int keyCount;
    private static int[] scratchInts = new int[200];
    private static Sound soundClip;



    /**
     * Creates an empty record: slot zero holds a one-element int array set to one,
     * slot one is a three-flag boolean array, slot two holds two kind bytes and
     * slot three is three shorts (the third set to 255). Slots four to six are
     * filled in later.
     */
    private static Object[] createRecord() {
        Object[] record = new Object[7];
        record[0] = new int[1];
        ((int[]) record[0])[0] = 1;
        record[1] = new boolean[3];
        record[2] = new byte[2];
        record[3] = new short[3];
        ((boolean[]) record[1])[1] = false;
        ((short[]) record[3])[2] = 255;
        return record;
    }


    /**
     * Reads a little-endian unsigned short from a byte array at the given position.
     */
    private static int readUnsignedShort2(byte[] data, int index) {
        // Bytes 0x34, 0x12 give 0x1234. The result is in 0..65535.
        return (data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8);
    }


    /**
     * Returns an entry of the record's header shorts (slot four).
     */
    private static short getX(Object[] record, int index) {
        return ((short[]) record[4])[index];
    }


    /**
     * Returns an entry of the record's parameter shorts (slot five).
     */
    private static short getY(Object[] record, int index) {
        return ((short[]) record[5])[index];
    }


    /**
     * Sets an entry of the record's header shorts (slot four).
     */
    private static void setX(Object[] record, int index, int value) {
        ((short[]) record[4])[index] = (short) value;
    }


    /**
     * Sets an entry of the record's parameter shorts (slot five).
     */
    private static void setY(Object[] record, int index, int value) {
        ((short[]) record[5])[index] = (short) value;
    }


    /**
     * Returns true when the record's kind byte is 3.
     */
    private static boolean isSpecialKind(Object[] record) {
        // Kind 3 records take their sprite from the overlay or entry table.
        if (((byte[]) record[2])[0] == 3) {
            return true;
        }
        return false;
    }


    /**
     * Loads a record from a byte array starting at the given offset: a count byte,
     * seven header shorts and then the remaining parameter shorts. Returns the
     * number of bytes consumed.
     */
    private static int loadRecord(Object[] record, byte[] data, int offset) {
        int pos = offset;
        if ((short[]) record[4] == null) {
            record[4] = new short[7];
        }
        byte count = data[pos++];
        Object obj = null;
        for (int i = 0; i < 7; i++) {
            ((short[]) record[4])[i] = (short) readUnsignedShort2(data, pos);
            pos += 2;
        }
        // The count byte includes the seven header shorts, so it must be at least 7. The remaining
        // count - 7 shorts are parameters.
        int j = count - 7;
        ((byte[]) record[2])[0] = (byte) opTable[offsets[getX(record, 0)] + 2];
        ((short[]) record[3])[0] = (short) opTable[offsets[getX(record, 0)]];
        ((byte[]) record[2])[1] = (byte) opTable[offsets[getX(record, 0)] + 3];
        if ((short[]) record[5] == null) {
            // Kind 1 gets one parameter slot more than the stream supplies, and that last slot
            // starts at zero. An array left from an earlier load is reused as is, so it must
            // already hold at least j entries.
            record[5] = new short[j + (((byte[]) record[2])[0] == 1 ? 1 : 0)];
        }
        for (int j2 = 0; j2 < j; j2++) {
            ((short[]) record[5])[j2] = (short) readUnsignedShort2(data, pos);
            pos += 2;
        }
        if (((byte[]) record[2])[0] == 4) {
            setX(record, 5, opTable[offsets[getX(record, 0)] + 1]);
        }
        // This zeroes the two later entries of slot three, so the 255 set by createRecord never
        // survives a load.
        resetSpeed(record);
        // Consumed bytes are 1 + 2 * count. A count of 10 takes 21 bytes.
        return pos - offset;
    }


    /**
     * Links the current layer's records that are not linked yet: kind-3 dialog
     * records get their sprite from the overlay or entry table, and flagged actor
     * records are widened to twelve parameters and take position and bounds from
     * the record they reference.
     */
    private static void applyRecordLinks() {
        Object obj = null;
        for (int i = 0; i < dialogData[currentLayer].length; i++) {
            if (dialogData[currentLayer][i] != null && !((boolean[]) dialogData[currentLayer][i][1])[1]) {
                Object[] obj1;
                ((int[]) (obj1 = dialogData[currentLayer][i])[0])[0] = i;
                if (((byte[]) obj1[2])[0] == 3) {
                    short word0;
                    // The high bit of the first slot-three entry picks the table: 0x83 selects
                    // overlays[3], while 5 selects entries[5].
                    obj1[6] = ((word0 = ((short[]) obj1[3])[0]) & 0x80) != 0 ? overlays[word0 & 0x7f] : entries[word0];
                }
            }
        }

        for (int i = 0; i < actorData[currentLayer].length; i++) {
            if (actorData[currentLayer][i] != null && !((boolean[]) actorData[currentLayer][i][1])[1]) {
                Object[] obj1;
                // Flag zero marks an actor record that takes its placement from another record.
                if (((boolean[]) (obj1 = actorData[currentLayer][i])[1])[0]) {
                    short[] word1 = new short[((short[]) obj1[5]).length];
                    for (int j = 0; j < ((short[]) obj1[5]).length; j++) {
                        word1[j] = ((short[]) obj1[5])[j];
                    }
                    obj1[5] = new short[12];
                    // Only the first seven old parameters are copied, into positions 5..11. Any
                    // beyond seven are dropped, and fewer than seven cannot be copied.
                    for (int j1 = 0; j1 + 5 < ((short[]) obj1[5]).length; j1++) {
                        ((short[]) obj1[5])[j1 + 5] = word1[j1];
                    }
                    // Parameter 6 names a dialog record that must exist in the current layer. Its
                    // header and parameters are dereferenced without a null check.
                    Object[] obj2 = findRecordById(word1[6]);
                    setX(obj1, 2, getX(obj2, 2));
                    setX(obj1, 3, getX(obj2, 3));
                    setY(obj1, 0, getY(obj2, 0));
                    setY(obj1, 1, getY(obj2, 1));
                    setY(obj1, 2, getY(obj2, 2));
                    // The frame must be decoded before reading clipRect, which is where its width
                    // and height land for parameters 3 and 4.
                    decodeFrame((Sprite) obj2[6], getX(obj2, 5), 0);
                    setY(obj1, 3, clipRect[2]);
                    setY(obj1, 4, clipRect[3]);
                    // Slot 11 already received word1[6] through the copy loop. Unflagged records
                    // get -1 here instead.
                    setY(obj1, 11, word1[6]);
                } else {
                    setY(obj1, 11, -1);
                }
                ((boolean[]) obj1[1])[1] = true;
            }
        }
    }


    /**
     * Returns the dialog-data record whose index entry matches the given identifier,
     * or null when no record matches.
     */
    private static Object[] findRecordById(int id) {
        for (int i2 = 0; i2 < dialogData[currentLayer].length; i2++) {
            // Every slot of the current layer must be non-null, since each one is dereferenced.
            // The first match wins.
            if (getX(dialogData[currentLayer][i2], 1) == id) {
                return dialogData[currentLayer][i2];
            }
        }
        return null;
    }


    /**
     * Returns the position of the actor-data record whose index entry matches the
     * given identifier, or -1 when no record matches.
     */
    private static int indexOfRecordById(int id) {
        // Every slot must be non-null here as well. The first match's position is returned.
        for (int i2 = 0; i2 < actorData[currentLayer].length; i2++) {
            if (getX(actorData[currentLayer][i2], 1) == id) {
                return i2;
            }
        }
        return -1;
    }


    /**
     * Computes the record's offset from the camera, scaled by its percentage factor
     * and clamped to its bounds when those differ.
     */
    private static int computeOffset(Object[] record) {
        // The base offset is the camera position minus half of anchorY.
        int i = cameraX - (anchorY >> 1);
        int j = 0;
        if (((byte[]) record[2])[0] == 3) {
            short word0;
            // A zero factor returns the base offset unchanged and skips clamping.
            if ((word0 = getY(record, 0)) == 0) {
                return i;
            }

            short word1 = getX(record, 5);
            short word2 = getX(record, 2);
            decodeFrame((Sprite) record[6], word1, 0);
            // A factor of 50 with base 200 gives 300, and -100 gives 0. Integer division truncates
            // toward zero.
            j = (word0 + 100) * i / 100;
            short word3 = getY(record, 1);
            short word4 = getY(record, 2);
            // Equal lower and upper bounds mean the record is not clamped.
            if (word3 == word4) {
                return j;
            }
            // Clamping keeps j + header 2 within [lower, upper - width]. With lower 0, upper 320,
            // header 2 = 10 and width 100, j stays in [-10, 210]. Each side applies only when the
            // record fits inside that bound.
            if (j < word3 - word2 && word2 >= word3) {
                j = word3 - word2;
            }
            if (j > word4 - clipRect[2] - word2 && word2 + clipRect[2] <= word4) {
                j = word4 - clipRect[2] - word2;
            }
        } else if (((byte[]) record[2])[0] == 1 || ((byte[]) record[2])[0] == 2) {
            short word1;
            if ((word1 = getY(record, 0)) == 0) {
                return i;
            }
            short i2 = getX(record, 2);
            // For kinds 1 and 2 the width comes from parameter 3 instead of a decoded frame.
            short j2 = getY(record, 3);
            j = (word1 + 100) * i / 100;
            short word2 = getY(record, 1);
            short word3 = getY(record, 2);
            if (word2 == word3) {
                return j;
            }
            if (j < word2 - i2 && i2 >= word2) {
                j = word2 - i2;
            }
            if (j > word3 - j2 - i2 && i2 + j2 <= word3) {
                j = word3 - j2 - i2;
            }
        }
        // Kinds other than 1, 2 and 3 always yield 0.
        return j;
    }


    private static void resetSpeed(Object[] record) {
        ((short[]) record[3])[1] = 0;
        ((short[]) record[3])[2] = 0;
    }


    private static void releaseSound() {
        if (soundClip != null) {
            soundClip.release();
            soundClip = null;
            // lastIndex is reset so the next playSound builds a fresh player even for the same id.
            lastIndex = -1;
        }
    }


    /**
     * Loads the requested sound (recreating the player when the active index changed)
     * and plays it once.
     */
    private static void playSound(int id) {
        if (id < 0) {
            return;
        }
        try {
            // Sound is loaded and played only while soundOn is true.
            if (soundOn) {
                // A different id drops the old player, so at most one clip is held at a time.
                if (id != lastIndex) releaseSound();
                if (soundClip == null) {
                    int sound = id;
                    if (sound >= 0 && sound != lastIndex) {
                        try {
                            byte[] bytes;
                            if ((bytes = readChunk(sound)) == null) {
                                // Bank 10 is loaded only to find the missing resource and is
                                // cleared again right after.
                                loadBank(10);
                                bytes = readChunk(sound);
                                altLayers[10] = null;
                            }
                            if (bytes != null) {
                                soundClip = new Sound(bytes, 1);
                                lastIndex = sound;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // If loading failed, soundClip is still null here. The resulting exception is
                // caught below, so a missing sound plays nothing.
                soundClip.play(1);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Stops the currently active sound.
     */
    private static void stopSound() {
        try {
            if (soundClip != null) {
                // Stop errors are ignored, and a missing player is a no-op.
                soundClip.stop();
            }
        } catch (Exception ignored) {
        }
    }


    private static boolean containsId(int id) {
        for (int i = 0; i < counter.length; i++) {
            // counter runs parallel to cachedSprites. Only the first match counts.
            if (id == counter[i]) {
                return true;
            }
        }
        return false;
    }


    private static Sprite findEntryById(int id) {
        for (int i1 = 0; i1 < counter.length; i1++) {
            // The sprite at the position of the first matching id is returned, or null when none
            // matches.
            if (id == counter[i1]) {
                return cachedSprites[i1];
            }
        }
        return null;
    }



    public GameCanvas() {
        instance = this;
        stateFlags = new int[16];
        dataOffsets = new int[16];
        dataBuffer = new byte[256];
        stateIndex = -1;
        dataPos = 0;
        activeSlot = -1;
        prevSlot = -1;
        changed = false;

        screenGraphics2 = screenGraphics;
        scrollOffset = 0;
        scratchBuffer = new byte[8];
        dirtyA = true;
        autoPlay = true;
        dirtyC = true;
        leftKeyCode = -1;
        rightKeyCode = -1;

        entityIds = new short[64];
        queueItems = new short[12];
        pageLines = new byte[12];
        keyListening = true;
        panelBounds = new int[12];
        counters = new int[12];
        clipRect = new int[4];
        matrix = new int[2][5];
        dataRows = new Object[4][];
        for (int i = 0; i < 4; i++) {
            dataRows[i] = createRecord();
            // Slots 4 and 5 of each record must hold arrays of 7 and 13 shorts.
            if (((short[]) dataRows[i][4]) == null) {
                dataRows[i][4] = new short[7];
            }
            if (((short[]) dataRows[i][5]) == null) {
                dataRows[i][5] = new short[13];
            }
        }
        cameraBounds = new short[4];
        overlays = new Sprite[4];
        activeSprites = new Sprite[6];
        startupData = new short[3];
        cursorPos = new short[3];
        cursorVisible = false;
        cachedSprites = new Sprite[1];
        counter = new int[1];

        // Explicitly mark every identifier/index slot as empty at startup.
        clearShorts(startupData, -1);
        iconX = -1;
        iconY = -1;
        downSlot = -1;
        leftSlot = -1;
        centerKeyX = -1;
        centerKeyY = -1;
        hitRight = -1;
        hitBottom = -1;
        barX = -1;
        barY = -1;
        cursor = -1;
        cells = new short[6];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = -1;
        }
        anchorX2 = 0;
        anchorY3 = 0;
        flagW = false;
        flagX = false;
        cinematic = false;

        levelTypes = new int[16];
        for (int i = 0; i < levelTypes.length; i++) {
            levelTypes[i] = -1;
        }
        delayTimer = 0;
        dirtyMasks = new int[20];
        dirtyMask = new int[20];

        commandState = -1;
        entryIds = new short[4][64];
        entryArgs = new short[4][64];
        entryStyles = new short[4][64];
        slotCounts = new int[4];
        channelB = new int[4];
        channelC = new int[4];
        channelD = new int[4];
        channelE = new int[4];
        activeColumn = 0;
        lastKey = -1;
        focusSlotA = -1;
        focusSlotB = -1;
        hoverIndex = -1;
        animTimer = -1;
        activeRow = -1;
        selectedItem = -1;
        busy2 = false;
        speedX = 14;
        speedY = 14;
        cmdOps = new byte[60];
        cmdArgs = new int[60];
        // Sets every bit, then clears 0x100, leaving 0xFEFF (-257 as a short).
        flagsWord2 = (short) (flagsWord2 | 0xffff);
        flagsWord2 = (short) (flagsWord2 & ~0x100);
        entityRecords = new short[224];
        bufferIndex = 0;
        entitySpriteId = -1;
        entityPortraitId = -1;
        iconIds = new short[2];
        rowsA = new short[25];
        rowsB = new short[25];
        for (int i = 0; i < rowsA.length; i++) {
            rowsA[i] = -1;
            rowsB[i] = -1;
        }

        // init() runs before the first state is pushed and entered.
        init();
        // stateIndex is -1 here, so this push starts an empty stack.
        pushState(3);
    }


    public final synchronized void showNotify() {
        // Clears keys on show and hide so a key held across the interruption is not left latched.
        clearKeyState();
        midlet.startApp();
    }


    public final void hideNotify() {
        clearKeyState();
        destroyed = true;
        skipNextTick = true;
        midlet.pauseApp();
    }


    public final void run() {
        frameTime = System.currentTimeMillis();

        // Runs until gameThread is cleared, then destroys the MIDlet; while paused is true no
        // frame is requested.
        while (gameThread != null) {
            Thread.yield();
            if (paused) {
                continue;
            }
            // With limitFrameRate false every pass repaints, with no frame cap.
            if (!limitFrameRate) {
                repaint();
            } else {
                long l;
                long l1;
                // Waits until at least 31 ms have passed since the last frame; a negative
                // difference (clock set back) repaints at once rather than stalling.
                if ((l1 = (l = System.currentTimeMillis() - frameTime)) >= 0L && l1 < 31L) {
                    continue;
                }

                repaint();
            }
            serviceRepaints();
        }
        midlet.destroyApp(true);
        return;
    }


    public final void paint(Graphics graphics) {
        if (paused) {
            return;
        }

        long l = System.currentTimeMillis();
        // Time since the previous paint, or since run() started for the first frame.
        elapsed = (int) (l - frameTime);
        frameTime = l;

        // Latch the input gathered since the last frame.
        heldKeys = keysPressed;
        frameKeysDown = keysDown;
        // Presses arriving after this point count toward the next frame.
        keysPressed = 0;
        keysReleased = 0;
        // Null graphics during action 2 and real graphics during action 3 keep the update step
        // from drawing.
        screenGraphics = null;
        applyAction(stateIndex, 2);
        screenGraphics = graphics;
        applyAction(stateIndex, 3);

        // Only one tick is counted per paint, however long the frame: 70 + 40 = 110 leaves 27 and
        // adds one tick.
        if ((scrollOffset += elapsed) > 83) {
            scrollOffset -= 83;
            frameCounter++;
            return;
        }
        // A backward clock gives a negative elapsed; clamping keeps the accumulator from going
        // below zero.
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }


    private static void setLayerData(int primaryId, int secondaryId) {
        // Ids are compared as shorts, so -1 and 0xFFFF both mean no data.
        byte[] primary = (short) primaryId != -1 ? getDataBlock((short) primaryId) : null;
        byte[] secondary = (short) secondaryId != -1 ? getDataBlock((short) secondaryId) : null;
        // Compares references only, and dirty2 is never cleared here.
        if (topImage != secondary || bottomImage != primary) {
            dirty2 = true;
        }
        topImage = secondary;
        bottomImage = primary;
    }


    // Little-endian 16-bit value.
    private static int readShort(byte[] bytes, int offset) {
        // Bytes 0x34 then 0x12 give 0x1234; the result is never negative.
        return (bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8);
    }


    // Big-endian 32-bit value.
    private static int readInt(byte[] bytes, int offset) {
        // The top byte carries the sign, so values from 0x80 upward read as negative.
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
    }


    private static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
        // Returns the offset after the write so calls can be chained.
        return offset + 4;
    }


    private static int writeShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        return offset + 2;
    }


    // Reads a count followed by count * stride shorts; a short read keeps what was read.
    private static short[] readShortArray(DataInputStream stream, int stride) {
        try {
            int count = stream.readInt();
            // A negative count throws before any array exists and the method returns null.
            short[] values = new short[count * stride];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = stream.readShort();
                }
            } catch (Exception ex) {}
            return values;
        } catch (Exception ex) {
            return null;
        }
    }


    private static void pushState(int state) {
        // A set high bit asks for action 4 before the state is left.
        if (stateIndex >= 0 && (stateFlags[stateIndex] & 0x80000000) != 0) {
            stateFlags[stateIndex] &= 0x7fffffff;
            applyAction(stateIndex, 4);
        }
        // The stack holds 16 slots, but dataOffsets is indexed one above, so only 15 nested states
        // fit.
        stateFlags[++stateIndex] = state;
        // Saves the data position so popping this state returns it to this point.
        dataOffsets[stateIndex + 1] = dataPos;
        // Action 0 runs with the new state already on top of the stack.
        applyAction(stateIndex, 0);
    }


    private static void popState() {
        // Requires a non-empty stack; with stateIndex at -1 this throws.
        if ((stateFlags[stateIndex] & 0x80000000) != 0) {
            stateFlags[stateIndex] &= 0x7fffffff;
            applyAction(stateIndex, 4);
        }
        // Action 1 runs while the state is still on top, before its slot is reset to -1.
        applyAction(stateIndex, 1);
        stateFlags[stateIndex--] = -1;
        // Restores dataPos to the value saved when this state was pushed.
        dataPos = dataOffsets[stateIndex + 1];
    }


    private static void changeState(int state, boolean clearAll) {
        if (stateIndex >= 0) {
            // The top state is always replaced; clearAll also pops every state below it.
            popState();
        }
        if (clearAll) {
            while (stateIndex >= 0) {
                popState();
            }
        }
        pushState(state);
    }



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
                        if (!canScrollText()) {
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
                        if (!actionReady && scrollTextDown()) {
                            layoutMessage();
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
                                handleTrigger(itemId);
                            }
                            phase2 = 0;
                        }
                    } else if (isHeld(2064) && (textScroll != 0 || queuePos < queueEnd)) {
                        if (textScroll != 0) {
                            // textPage 0 reads slot 0 instead of index -1.
                            int stepSlot = textPage > 0 ? textPage - 1 : 0;
                            textScroll -= pageLines[stepSlot];
                        } else if (queuePos < queueEnd) {
                            textScroll = 0;
                            queuePos++;
                        }
                        layoutMessage();
                    } else if (isHeld(8256) && scrollTextDown()) {
                        layoutMessage();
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
                        refreshPreviousState(value);
                        setWriteTarget(screenGraphics2, 0);
                        fillRectWithBorder(boxX, panelY, boxWidth, boxHeight, 0, -2236963);
                        // Both side sprites are vertically centred on the box. A box height of 40
                        // puts them 20 below panelY.
                        setSpritePosition(fontStyle, boxX + 29, panelY + (boxHeight >> 1));
                        setSpritePosition(downArrowAnim, boxX + boxWidth - 6, panelY + (boxHeight >> 1));
                        int textLeft = boxX + 32;
                        int top = panelY;
                        int height = boxHeight;
                        int scroll = textScroll;
                        byte lineSpacing = pageLines[textPage];
                        if (currentId >= 0) {
                            setSpriteAnimation(sprites[0], 0);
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
                    queueItems[queueEnd++] = (short) historyId;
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
                    textPage = 0;
                    pageLines[0] = 3;
                    fontStyle = -1;
                    downArrowAnim = -1;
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
                    if (downArrowAnim != -1) {
                        removeSprite(downArrowAnim);
                        showSprite(downArrowAnim);
                        downArrowAnim = -1;
                    }
                } else if (step == 5) {
                    if (hasRecord) {
                        setPageMode(getY(dataRows[currentLayer], 7));
                        setButtons(2564, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                        loadMenu(8, 2564, 0);
                    }
                    refreshLayers();
                    turnCount++;
                    layoutMessage();
                    // Cursor 10 when a cursor is set, otherwise 9 for slot 1, otherwise 8.
                    setCursor(cursor >= 0 ? 10 : (activeSlot == 1 ? 9 : 8), 0);
                    releaseLeftKey();
                    releaseRightKey();
                    if (activeItemId != -1) {
                        setSpriteActive(activeItemId, true);
                    }
                    if (downArrowAnim != -1) {
                        setSpriteActive(downArrowAnim, true);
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
                    if (downArrowAnim != -1) {
                        setSpriteActive(downArrowAnim, false);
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

                    storeSection(2);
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
                        storeCamera();
                        saveRecord();
                    }
                    unloadLevel();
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
                        // Precedence gives row value | (old cursorFlags & 0xF000), so the top four
                        // bits survive from the previous value. Example: old 0x3000 with row value
                        // 0x0805 gives 0x3805, bit 0x800 is set, and the first two cells switch to
                        // frames 5 and 6.
                        if (((cursorFlags = getY(dataRows[currentLayer], 6) | cursorFlags & 0xF000) & 0x800) == 2048) {
                            setSpriteSlot(overlays[0], 0, 5, 2);
                            setSpriteSlot(overlays[0], 1, 6, 2);
                        }
                    }
                    showCursor();
                    setPageMode(getY(dataRows[currentLayer], 7));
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
                            foundId = nextSelectableTarget(foundId);
                        }
                        if (foundId > -1) {
                            focusEntity(foundId);
                            resetPosition(bonusX, bonusY);
                        }
                        setButtons(3074, getY(dataRows[currentLayer], 8), getY(dataRows[currentLayer], 9));
                        updateSlots();
                        setPageMode(getY(dataRows[currentLayer], 7));
                    }
                    // saved positions are packed as (high << 16 | low)
                    int scrollPacked;
                    // Example: 0x00030014 restores with 3 and 20.
                    if ((scrollPacked = matrix[1][0]) != -1) {
                        snapPosition(scrollPacked >> 16, scrollPacked & 0xFFFF);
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
                    hideCursor();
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
                                    if (countUnits(charTable[cellHp[cellOffset + 1] >> 8][13]) > 0) {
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
                            refreshPreviousState(value);
                        }
                        if (skipNextTick && menuType != 3) {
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
                        // x, y, width and height are copied out before decodeFrame, because that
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
                                decodeFrame(popupSprite, -1, popupFrame);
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
                        if (countSelectable(0) > 0) {
                            filterUnitRange(0, 0, -1);
                            // The high byte of field 1 of the first collected row picks the
                            // character table. 0x0302 selects charTable[3].
                            int charIndex = cellHp[activeRows[0] * 12 + 1] >> 8;
                            int hits = 0;
                            // Counts set flags from index length / 2 - 1 down to 7. A table of
                            // length 20 checks 9, 8 and 7. Tables shorter than 16 check nothing
                            // and get style 16.
                            int last = charTable[charIndex].length / 2 - 1;
                            for (int i = last; i >= 7; i--) {
                                if (hasStatFlag(charIndex, i)) {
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
                        if (countSelectable(1) > 0) {
                            choiceTables[7][4] = 4;
                        } else {
                            choiceTables[7][4] = 16;
                        }
                        if (countSelectable(2) > 0) {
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
                        resetSlots(2);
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
                        filterUnitRange(menuType, menuParam, helpMode);
                        loadItemRect(levelTypes[value], 2);
                        if (!paused) {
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
                            introLoaded = removeKey(4);
                        }
                        // Leaving phase 0 needs three things: the accumulated time must reach
                        // 3000, the latched removeKey(4) must be set, and the tick counter must
                        // be negative.
                        if (idleTimer >= 3000 && introLoaded && cmdCount < 0) {
                            removeSpritesOf(introSprite, 0);
                            introSprite.release();
                            introSprite = null;
                            System.gc();
                            decodeFrame(introSprite = loadSprite(30, 0, true, false), 0, 0);
                            // The new intro sprite is centred the same way, using the size that
                            // decodeFrame just wrote into clipRect.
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
                            case 0 -> loadFontTables();
                            case 1 -> loadArchiveIndex();
                            case 2 -> unloadBlock(2, 10);
                            default -> cmdCount = -100;
                        }
                        cmdCount++;
                        if (!introLoaded) {
                            introLoaded = removeKey(4);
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
                        queueInitEvents();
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
                        changeState(5, false);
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
                    // Resets activeSlots to the identity order 0..23 and empties all 24 cached
                    // sprite slots.
                    for (short i = 0; i < 24; i++) {
                        activeSlots[i] = i;
                        spriteCache[i] = null;
                    }
                    loadBank(7);
                    decodeFrame(introSprite = loadSprite(29, 0, true, false), 0, 0);
                    // decodeFrame fills clipRect with the frame size, and the sprite is centred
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
                    if (phase2 != cursorCol && (phase2 == 0 || phase2 == 1)) {
                        System.currentTimeMillis();
                    }
                    cursorCol = phase2;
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
                    resetSlots(3);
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
                    unloadLevel();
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
                    setPageMode(getY(dataRows[currentLayer], 7));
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
                    handleEvent(arg, kind);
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
                    if (hasSaveData()) {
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
                    setSpriteAnimation(sprites[0], 0);
                    fadeStep = (byte) sprites[0].getFrameIndex();
                    // Chooses one of two text ids depending on soundOn.
                    choiceTables[0][9] = !soundOn ? (short) 1543 : (short) 1544;
                } else if (step == 1) {
                    releaseSlot(3);
                    flagW = false;
                    stopSound();
                    releaseSound();
                    setSpriteAnimation(sprites[0], 0);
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
                        refreshPreviousState(value);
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
                        refreshPreviousState(value);
                        dirtyFlags = dirtyFlags | 8;
                        // Record flag 2 fills the striped background behind the box.
                        if ((entityRecords[(bufferIndex - 1) * 14 + 4] & 2) == 2) {
                            fillStripedRect(0, 0, anchorOffset, anchorY, anchorWidth, screenGraphics2);
                        }
                    }
                    setWriteTarget(screenGraphics2, 0);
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
                        fillRectWithBorder(x, y, boxWidth, boxState, expandColor(33), expandColor(3277));
                        x += 2;
                        // Insets the content by 2 on each side and 3 at top and bottom. A 100×60
                        // box gives a 96×54 area starting at (x + 2, y + 3).
                        int innerWidth = boxWidth - 2 - 2;
                        y += 3;
                        int innerHeight = boxState - 3 - 3;
                        if (bottomTile > -1) {
                            decodeFrame(overlays[1], 4, 0);
                            // The reserved portrait width is the larger of frame 4 of overlays[1]
                            // and the actual frame. A narrower frame is centred inside the
                            // reserve.
                            int portraitReserveX = clipRect[2];
                            int portraitReserveY = clipRect[3];
                            setSpriteActive(entitySpriteId, true);
                            int portraitDrawX = x;
                            int portraitDrawY = y + (innerHeight >> 1) - (portraitReserveY >> 1);
                            decodeFrame(overlays[groupTile & 0x7F], bottomTile, 0);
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
                            // y moves down and innerHeight shrinks by the same amount: lines ×
                            // the font height + 2, plus (lines - 1) × getLineSpacing().
                            y = y + ((lines * (sprites[align & 3].fontMetrics[0] & 0xFF)) + 2) + (lines - 1) * sprites[align & 3].getLineSpacing();
                            innerHeight = innerHeight - ((lines * (sprites[align & 3].fontMetrics[0] & 0xFF)) + 2)
                                    - (lines - 1) * sprites[align & 3].getLineSpacing();
                        }
                        if (rightTile > -1) {
                            if (bottomTile > -1) {
                                innerHeight += 7;
                            }
                            int lines = drawTile(rightTile, x, y, innerWidth, innerHeight, 576);
                            y = y + ((lines * (sprites[0].fontMetrics[0] & 0xFF)) + 2) + (lines - 1) * sprites[0].getLineSpacing();
                            innerHeight = innerHeight - ((lines * (sprites[0].fontMetrics[0] & 0xFF)) + 2) - (lines - 1) * sprites[0].getLineSpacing();
                        }
                        if (portraitTile > -1) {
                            // When a portrait was drawn and its bottom is below the text, the
                            // options start under the portrait and use the height left below it.
                            if (bottomTile > -1 && portraitBottom > y) {
                                y = portraitBottom;
                                innerHeight = heightBelowPortrait;
                            }
                            drawTextLine(x, y, innerWidth, innerHeight, lineOffset);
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
                    bufferIndex = clamp(bufferIndex + 1, 0, 16);
                    if (isIdle()) {
                        queueCommand(7, 0);
                    }
                    choiceTables[1][13] = !soundOn ? (short) 1543 : (short) 1544;
                } else if (step == 1) {
                    // The record is read before bufferIndex is decremented below, so it still
                    // refers to the box being closed.
                    if (cinematic && entityRecords[(bufferIndex - 1) * 14 + 11] == 1) {
                        if (commandCode == -1) {
                            suspended2 = false;
                        }
                        cinematic = false;
                        stopSound();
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
                    bufferIndex = clamp(bufferIndex - 1, 0, 16);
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
                        // Row 1 sets soundOn. saveFlagA 5 gives soundOn true.
                        soundOn = (saveFlagA & 3) == 1;
                        // Writes a single int 1 for the next state. Event 7's step 0 reads one int
                        // as mode, and mode 1 makes it queue event 44 instead of event 10.
                        dataPos = dataOffsets[stateIndex + 1];
                        writeInt(dataBuffer, dataPos, 1);
                        dataPos += 4;
                        changeState(7, false);
                    }
                } else if (step == 3) {
                    // Draws only while bit 2 of saveFlagA is set. 5 >> 2 is 1.
                    if (saveFlagA >> 2 == 1) {
                        screenGraphics.setColor(expandColor(0));
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        if ((saveFlagA & 3) == 1) {
                            applyStyle(75, 64, 49, 64, 0);
                        } else {
                            applyStyle(75, 72, 49, 72, 0);
                        }
                        sprites[0].drawText(screenGraphics, getDataBlock(2560), 64, 52, 3);
                        sprites[0].drawText(screenGraphics, getDataBlock(2057), 64, 64, 3);
                        sprites[0].drawText(screenGraphics, getDataBlock(2052), 64, 72, 3);
                        dirty2 = true;
                    }
                } else if (step == 5) {
                    setCursor(0, 5);
                    setSpriteAnimation(sprites[0], 0);
                    fadeStep = (byte) sprites[0].getFrameIndex();
                    // Preselects the row matching the current soundOn value and sets the visibility
                    // bit.
                    saveFlagA = (byte) ((soundOn ? 1 : 0) | 4);
                }
            }
            default -> {
            }
        }
    }



    /**
     * The high bit of stateFlags[stateIndex] records that the current state has had its first
     * update; the low 31 bits are the state id given to handleEvent.
     */
    public static void applyAction(int stateId, int transition) {
        screenGraphics2 = screenGraphics;

        // Drawing (3) is skipped until the state's first update (2) has run.
        if (transition == 3) {
            if ((stateFlags[stateIndex] & 0x80000000) == 0) {
                return;
            }
        }
        // The first update of a state sets the high bit and runs the layout refresh (5) once
        // before handleEvent sees the update.
        if (transition == 2) {
            if ((stateFlags[stateIndex] & 0x80000000) == 0) {
                stateFlags[stateIndex] |= 0x80000000;
                applyAction(stateId, 5);
            }
        }

        handleEvent(stateFlags[stateIndex] & 0x7fffffff, stateId, transition);

        switch (transition) {
        case 1:
            levelTypes[stateId] = -1;
            break;

        case 2: {
            int i2 = -1;
            if (isHeld(65536) && focusSlotA != -1) {
                i2 = focusSlotA;
            } else if (isHeld(131072) && focusSlotB != -1) {
                i2 = focusSlotB;
            }
            if (i2 != -1) {
                handleCommand(cellStates[(i2 * 3) + 1], 0);
            }

            if (!cinematic) {
                // Wraps to 0 after passing 1,000,000, so it stays far below int overflow at 5 per
                // tick.
                animTick += 5;
                if (animTick > 1000000) {
                    animTick = 0;
                }
            }

            if (!cinematic) {
                int i10 = 0;
                // i10 is not advanced after a release, because the slot swapped in from the end
                // still has to be checked.
                while (i10 < activeCount2) {
                    final short s3 = activeSlots[i10];
                    if ((spriteFlags[s3] & 0x10) != 0) {
                        // swap the finished sprite behind the active range and release it
                        int i14 = i10;
                        if (activeCount2 > 0) {
                            activeCount2--;
                            final short s4 = activeSlots[i14];
                            activeSlots[i14] = activeSlots[activeCount2];
                            activeSlots[activeCount2] = s4;
                            spriteCache[s4] = null;
                        }
                    } else {
                        i10++;
                    }
                }

                for (int i11 = 0; i11 < activeCount2; i11++) {
                    final short s5 = activeSlots[i11];
                    boolean z6 = false;
                    // Held sprites (flag 4) are skipped, so a held sprite is never promoted from 8
                    // to 0x10 until its hold bit is cleared.
                    if (s5 >= 0 && (spriteFlags[s5] & 4) == 0) {
                        if ((spriteFlags[s5] & 8) != 0) {
                            z6 = true;
                        }

                        // A removal requested by flag 8 becomes 0x10 here and frees the slot at
                        // the start of the next update, so removal takes effect two updates after
                        // removeSprite.
                        if (z6) {
                            spriteFlags[s5] |= 0x10;
                        }

                        final Sprite sprite3 = spriteCache[s5];
                        if (sprite3 != null && !z6) {
                            // Runs exactly once, advancing at most one frame per update.
                            for (int i12 = 1; i12 > 0; i12--) {
                                if (--spriteTimer[s5] <= 0) {
                                    int currentFrame = spriteFrame[s5] + 1;

                                    byte animStart = pixelCounts[s5];
                                    int frameCount = sprite3.getFrameCount(animStart);

                                    spriteFlags[s5] |= 0x20;

                                    if (currentFrame >= frameCount) {
                                        // Mode 1 plays once and then either chains into the queued
                                        // nextAnim or ends the sprite. Mode 2 loops. Mode 3
                                        // freezes on the last frame. Each of these pushes
                                        // spriteEvent at the end.
                                        if (spriteMode[s5] == 1) {
                                            if (nextAnim[s5] != -1) {
                                                animStart = pixelCounts[s5] = nextAnim[s5];
                                                spriteMode[s5] = nextMode[s5];
                                                nextAnim[s5] = -1;
                                                currentFrame = 0;
                                                // spriteTimer is a byte, so a frame time above 127
                                                // wraps when cast.
                                                spriteTimer[s5] = (byte) sprite3.getFrameTime(animStart, 0);
                                            } else {
                                                spriteFlags[s5] |= 8;
                                                pushKey(spriteEvent[s5]);
                                            }
                                        } else if (spriteMode[s5] == 2) {
                                            currentFrame = 0;
                                            spriteTimer[s5] = (byte) sprite3.getFrameTime(animStart, 0);
                                            pushKey(spriteEvent[s5]);
                                        } else if (spriteMode[s5] == 3) {
                                            currentFrame = frameCount - 1;
                                            spriteTimer[s5] = (byte) sprite3.getFrameTime(animStart, currentFrame);
                                            spriteFlags[s5] |= 4;
                                            pushKey(spriteEvent[s5]);
                                        }
                                        spriteFrame[s5] = (byte) currentFrame;
                                    } else {
                                        // Frame records are 5 bytes apiece, and byte 4 holds event
                                        // bits: 16 pushes onLoopEvent and 32 pushes onEndEvent as
                                        // the frame starts.
                                        byte eventFlags = sprite3.frameData[((sprite3.animOffsets[animStart] + currentFrame) * 5) + 4];
                                        if ((eventFlags & 16) != 0) {
                                            pushKey(onLoopEvent[s5]);
                                        }
                                        if ((eventFlags & 32) != 0) {
                                            pushKey(onEndEvent[s5]);
                                        }
                                        spriteFrame[s5] = (byte) currentFrame;
                                        spriteTimer[s5] = (byte) sprite3.getFrameTime(animStart, currentFrame);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
            break;
        case 3: {
            int i3;
            if (dirty2) {
                if (commandState >= 0 && (focusSlotA != -1 || focusSlotB != -1)) {
                    dirtyMasks[9] |= 1;
                    drawDirtyLayers(9, 0, 0);
                }
            }

            fillPanels();

            // Layer 1 is painted before layer 0, so layer 0 ends up on top.
            int layer = 2;
            while (layer > 0) {
                i3 = --layer;
                for (int i4 = 0; i4 < activeCount2; i4++) {
                    final short s6 = activeSlots[i4];
                    if (spriteLayer[s6] == i3) {
                        final Sprite sprite4 = spriteCache[s6];
                        if (sprite4 != null && (spriteFlags[s6] & 8) == 0 && (spriteFlags[s6] & 0x40) != 0) {
                            byte b = spriteDelays[s6];
                            int i5 = sprite4.getFrameIndex();
                            // The sprite's own palette is swapped in only for this draw and put
                            // back afterwards.
                            sprite4.setPalette(b);
                            setWriteTarget(screenGraphics, spriteGroup[s6]);
                            sprite4.paintAnimFrame(screenGraphics, pixelCounts[s6], spriteFrame[s6], spriteX[s6], spriteY[s6], spriteAlpha[s6], 0, 0);
                            if (b != i5) {
                                sprite4.setPalette(i5);
                            }
                            prevX[s6] = spriteX[s6];
                            prevY[s6] = spriteY[s6];

                            // The frame rectangle is in 8.8 fixed point, for example a left edge
                            // of 0x0300 is 3 px. The width uses the difference before shifting:
                            // (0x1100 - 0x0300) >> 8 = 14.
                            sprite4.getAnimFrameRect(tempBuffer, pixelCounts[s6], spriteFrame[s6], 0, 0);
                            screenX[s6] = (short) (spriteX[s6] + (tempBuffer[0] >> 8));
                            screenY[s6] = (short) (spriteY[s6] + (tempBuffer[1] >> 8));
                            spanW[s6] = (short) (tempBuffer[2] - tempBuffer[0] >> 8);
                            spanH[s6] = (short) (tempBuffer[3] - tempBuffer[1] >> 8);
                        } else {
                            // Hidden or removed sprites record an empty rectangle.
                            screenX[s6] = 0;
                            screenY[s6] = 0;
                            spanW[s6] = 0;
                            spanH[s6] = 0;
                        }
                    }
                }
            }
            if (dirty2) {
                // The soft-key labels sit in the 12 px strip at y 116..127 and are redrawn only
                // while dirty2 is set.
                screenGraphics.setClip(0, 116, 128, 12);

                if (topImage != null) {
                    sprites[0].setPalette(fadeStep);
                    // 36 and 40 match the Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT, placing
                    // one label from x=1 and the other ending at x=127.
                    sprites[0].drawText(screenGraphics, topImage, 1, 126, 36);
                }

                if (bottomImage != null) {
                    sprites[0].setPalette(fadeStep);
                    sprites[0].drawText(screenGraphics, bottomImage, 127, 126, 40);
                }

                dirty2 = false;
            }
        }
            break;
        case 4: {
            channelC[activeColumn] = channelB[activeColumn];

            // Commands 2, 3, 4, 5 and 17 leave channelC at 0 instead of keeping channelB.
            if (commandCode2 == 2 || commandCode2 == 3 || commandCode2 == 4 || commandCode2 == 5 || commandCode2 == 17) {
                channelC[activeColumn] = 0;
            } else {
                channelC[activeColumn] = channelB[activeColumn];
            }

            clearKeyState();

            setSpriteActive(centerKeyX, false);
            setSpriteActive(centerKeyY, false);
            setSpriteActive(downSlot, false);
            setSpriteActive(leftSlot, false);
            setSpriteActive(hitRight, false);
            setSpriteActive(hitBottom, false);
            setSpriteActive(iconX, false);
            setSpriteActive(iconY, false);
            setSpriteActive(fireSlot, false);
            setSpriteActive(labelY, false);

            // Clearing the hold bit after marking removal lets the update loop release a sprite
            // that mode 3 had frozen.
            if (lastKey != -1) {
                removeSprite(lastKey);
                showSprite(lastKey);
                lastKey = -1;
            }
        }
            break;
        case 5:
            refreshLayout(stateId);
            clearKeyState();
            break;
        case 6:
            // Runs the leave step (4) first and then stops the sound.
            applyAction(stateId, 4);

            stopSound();
            break;
        case 7: {
            // Runs the layout refresh (5) first, then restores channelB from channelC.
            applyAction(stateId, 5);

            channelB[activeColumn] = channelC[activeColumn];
            // Kept 4 below channelB and never negative, for example 7 gives 3 and 3 gives 0.
            channelD[activeColumn] = channelB[activeColumn] > 4 ? channelB[activeColumn] - 4 : 0;

            if ((stateFlags[stateIndex] & 0x7fffffff) != 2 && (stateFlags[stateIndex] & 0x7fffffff) != 5 && (stateFlags[stateIndex] & 0x7fffffff) != 10 && (stateFlags[stateIndex] & 0x7fffffff) != 9 && (stateFlags[stateIndex] & 0x7fffffff) != 6 && (stateFlags[stateIndex] & 0x7fffffff) != 7 && (stateFlags[stateIndex] & 0x7fffffff) != 14 && counters[5] != 2) {
                // Priority is cursor (command 10), then activeSlot 1 (command 18), then any other
                // slot (command 17).
                if (cursor != -1) {
                    handleCommand(10, 0);
                } else if (activeSlot == 1) {
                    handleCommand(18, 0);
                } else if (activeSlot != -1) {
                    handleCommand(17, 0);
                }
            }
            if (flagW) {
                if ((stateFlags[stateIndex] & 0x7fffffff) == 7 || (stateFlags[stateIndex] & 0x7fffffff) == 9) {
                    // destroyed and busy each suppress sound 44 once and are reset here.
                    if (destroyed || commandCode2 == 1 || commandCode2 == 20 || commandCode2 == 11 || busy) {
                        destroyed = false;
                        busy = false;
                    } else {
                        playSound(44);
                    }
                }
            }
            // State 9 gets an update and a draw right away, without waiting for the next tick.
            if ((stateFlags[stateIndex] & 0x7fffffff) == 9) {
                applyAction(stateId, 2);
                applyAction(stateId, 3);
            }
        }
            break;
        }
    }


    /**
     * Returns -1 when all 24 slots are live; callers may pass that -1 to the sprite helpers, which
     * ignore negative ids. The slot is taken from the free part of activeSlots. The sprite starts
     * on layer 0 and is visible, with mode taken from speed and flags stored as the end event.
     */
    private static short createSprite(Sprite sprite, int layer, int renderX, int renderY, int animType, int priority, int speed, boolean type, boolean direction,
            int hitId, int flags) {
        if (activeCount2 >= 24) {
            return -1;
        }
        final short index = activeSlots[activeCount2++];

        prevX[index] = 0;
        prevY[index] = 0;
        screenX[index] = 0;
        screenY[index] = 0;
        spanW[index] = 0;
        spanH[index] = 0;
        onLoopEvent[index] = 0;
        onEndEvent[index] = 0;
        spriteFlags[index] = 0;
        spriteAlpha[index] = 0;

        final int event = flags;
        final boolean b = type;
        final int i4 = speed;
        final int i5 = animType;
        final int i6 = renderY;
        final int i7 = renderX;
        final Sprite sprite2 = sprite;
        final short arrIndex = index;

        if (index >= 0) {
            spriteCache[arrIndex] = sprite2;
            spriteDelays[arrIndex] = (byte) 0;

            // 准备渲染的坐标
            spriteX[arrIndex] = (short) i7;
            spriteY[arrIndex] = (short) i6;
            spriteAlpha[arrIndex] = (byte) 0;

            final int currentFrame = 0;
            final int animType2 = i5;
            final short arrIndex2 = arrIndex;
            if (arrIndex >= 0) {
                pixelCounts[arrIndex2] = (byte) animType2;

                spriteFrame[arrIndex] = (byte) currentFrame;

                // 计算当前帧的动画时间
                spriteTimer[arrIndex] = (byte) 0;
                // With a null sprite the timer stays 0, and the update and draw passes skip that
                // slot.
                if (spriteCache[arrIndex] != null) {
                    spriteTimer[arrIndex] = (byte) spriteCache[arrIndex].getFrameTime(animType2, currentFrame);
                }

                spriteFlags[arrIndex2] = (byte) (spriteFlags[arrIndex2] | 0x20);
            }

            spriteLayer[arrIndex] = (byte) 0;

            spriteMode[arrIndex] = (byte) i4;

            spriteFlags[arrIndex] = (byte) (spriteFlags[arrIndex] | (
                                               b ? 1 : 0));

            spriteFlags[arrIndex] = (byte) (spriteFlags[arrIndex]);

            spriteFlags[arrIndex] = (byte) (spriteFlags[arrIndex] | 0x40);

            // -1 means no animation is queued for mode 1 to chain into.
            nextAnim[arrIndex] = -1;
            nextMode[arrIndex] = -1;
            spriteEvent[arrIndex] = (short) event;

            if (arrIndex >= 0) {
                spriteGroup[arrIndex] = (byte) 0;
            }
        }

        return index;
    }


    private static void setSpriteActive(short id, boolean active) {
        if (id < 0) {
            return;
        }
        if (active) {
            spriteFlags[id] = (byte) (spriteFlags[id] | 0x40);
        } else {
            spriteFlags[id] = (byte) (spriteFlags[id] & ~0x40);
        }
        // Marks the slot changed whether it is shown or hidden.
        spriteFlags[id] = (byte) (spriteFlags[id] | 0x20);
    }


    private static void removeSprite(short sprite) {
        if (sprite < 0) {
            return;
        }

        spriteFlags[sprite] = (byte) (spriteFlags[sprite] | 8);
    }


    private static void showSprite(short sprite) {
        if (sprite < 0) {
            return;
        }
        spriteFlags[sprite] = (byte) (spriteFlags[sprite] & ~4);
    }


    private static void setSpritePosition(short sprite, int x, int y) {
        if (sprite < 0) {
            return;
        }
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
    }


    /**
     * Returns the first live slot that shows this sprite on animation 0, or -1.
     */
    private static short findSprite(Sprite sprite, int id) {
        for (int i = 0; i < activeCount2; i++) {
            final short index = activeSlots[i];
            if (spriteCache[index] == sprite && pixelCounts[index] == 0) {
                return index;
            }
        }
        return -1;
    }


    private static void removeSpritesOf(Sprite sprite, int startIndex) {
        for (int i = 0; i < activeCount2; i++) {
            final short index = activeSlots[i];
            if (spriteCache[index] == sprite && pixelCounts[index] == 0) {
                spriteFlags[index] = (byte) (spriteFlags[index] | 8);
            }
        }
    }


    /**
     * Fills frameChecksums[index] with one value per entry of frameTable[index], taken from that
     * entry's last two bytes. Each entry needs at least two bytes.
     */
    private static void computeChecksum(int index) {
        final byte[][] data = frameTable[index];
        for (int i = 0; i < data.length; i++) {
            final byte[] entry = data[i];

            frameChecksums[index][i] = (entry[entry.length - 2] & 255) + ((entry[entry.length - 1] & 255) << 8);

        }
    }


    private static void selectSlot(int slot) {
        if (slot < 0) {
            return;
        }
        // markSlotDone writes its result under the slot saved here.
        savedSlot = activeSlot;
        // A state of 0 or above counts as running for hasActiveSlots.
        scriptStates[slot] = 0;
        hasPending = false;
    }


    private static void markSlotDone(int slot) {
        final int i = savedSlot;
        blockData[i][slot] = 1;
        // -2 takes the slot out of hasActiveSlots.
        scriptStates[slot] = -2;
        if (focusRow == -1) {
            hasPending = false;
        }
        resetTouch();
        if (dialogData != null && dialogData[currentLayer] != null) {
            // refresh with the saved slot temporarily active
            final int current = activeSlot;
            // storeChapterSections reads activeSlot, so it is switched to the saved
            // slot and restored afterwards.
            activeSlot = savedSlot;
            storeChapterSections();
            saveRecord();
            activeSlot = current;
        }
    }


    private static int indexOfSlotId(int slotId) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == slotId) {
                return i;
            }
        }
        return -1;
    }


    private static boolean hasActiveSlots() {
        if (scriptStates != null) {
            for (int i = 0; i < scriptStates.length; i++) {
                if (scriptStates[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true only when not suspended and at least one script state is 0 or above.
     */
    private static boolean isIdle() {
        if (suspended2) {
            return false;
        }
        return hasActiveSlots();
    }


    private static void resetTouch() {
        commandCode = -1;
        commandParam = -1;
        // Always true because commandCode was just set to -1, so suspended2 is always cleared.
        if (commandCode == -1) {
            suspended2 = false;
        }
    }



    // Runs the pending command, then steps each active slot's frame scripts by one tick
    // and applies their commands to the game state.
    private static void updateScripts()
    {
        // Until scripts are loaded, neither the pending command nor any slot is processed.
        if (scriptIds == null) {
            return;
        }

        if (commandCode != -1) {
            int mode = commandCode;
            int flags = commandParam;
            int what = mode;
            int openCase = -1;
            switch (what) {
                case 0:
                    if (isAtTarget()) {
                        resetTouch();
                    }
                    break;
                case 1:
                    // openCase is set before the branch, so the key handling below still runs
                    // after setCursor.
                    openCase = 17;
                    if (indexOfKey(17) >= 0) {
                        setCursor(focusSlotA, 0);
                        break;
                    }
                    setCursor(focusSlotA, 12);
                    break;
                case 3:
                    openCase = 10;
                    break;
                case 4:
                    // animTimer is -1 when idle. The first tick only starts it at 0. Later ticks
                    // add elapsed until commandParam is reached, and then the timer goes back to
                    // -1.
                    if (animTimer == -1) {
                        animTimer = 0;
                        break;
                    }
                    if ((animTimer += elapsed) >= flags) {
                        animTimer = -1;
                        resetTouch();
                    }
                    break;
                case 5:
                    openCase = 5;
                    break;
                case 6:
                    openCase = 14;
                    break;
                case 7:
                    openCase = 17;
                    break;
                case 8:
                    openCase = 7;
                    break;
                default:
                    break;
            }

            // While hasPending is set, the key is pushed before the removal test, so the same key
            // is both added and checked in this call.
            if (openCase != -1) {
                if (hasPending) {
                    pushKey(openCase);
                }
                if (removeKey(openCase)) {
                    resetTouch();
                }
            } else if (hasPending) {
                resetTouch();
            }
        }

        // suspended2 stops only the script stepping; the pending command above has already run.
        if (suspended2) {
            return;
        }

        for (int slot = 0; slot < scriptIds.length; slot++) {
            if (scriptStates[slot] >= 0) {
                boolean finished = true;
                byte[][] frames = frameTable[slot];
                // id is the tick before this call's increment. The slot's counter already points
                // at the next tick.
                short id = scriptStates[slot]++;

                for (int script = 0; script < frames.length; script++) {
                    Object[] record = null;
                    byte[] data = frames[script];
                    // A frame header needs three bytes (a 2-byte start time and a 1-byte count).
                    // The script is treated as exhausted once fewer than that remain after its
                    // read position.
                    if (frameChecksums[slot][script] < data.length - 2) {
                        // Byte 0 of a script is its type. Type 2 binds the script to a record by
                        // id, and type 1 makes the movement at line 722 drive the camera.
                        byte preType = data[0];
                        if (preType == 2) {
                            record = findRecordById(objectIds[slot][script]);
                        }

                        // decode the frame header: start time and command count
                        int pos = frameChecksums[slot][script];
                        int instX = 0;
                        int instY = 0;
                        short outByte = -1;
                        short startTime = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        // Converts the stored start time to ticks at 32/12 per unit. For example,
                        // 3 → 96 / 12 = 8 and 30 → 80. Values above 12287 overflow the short cast
                        // and give a negative tick: 12288 → 32768 → -32768.
                        short startTick = (short) ((startTime << 5) / 12);
                        pos += 2;
                        // paramCount is a signed byte. A count of 128 or more reads as negative
                        // and the command loop does not run.
                        byte paramCount = data[pos++];
                        int resumeIndex = 0;
                        // resumePoints packs the next command index in the low 16 bits and the
                        // byte position in the high 16. A zero low half means there is no resume
                        // point, and line 574 always stores i + 1 ≥ 1. The point is cleared as
                        // soon as it is read, so it applies to one tick only.
                        if ((resumePoints[slot][script] & 0xffff) != 0) {
                            resumeIndex = resumePoints[slot][script] & 0xffff;
                            pos = resumePoints[slot][script] >> 16;
                            resumePoints[slot][script] = 0;
                        }

                        // parse the commands and apply their effects
                        for (int i = resumeIndex; i < paramCount; i++) {
                            short opcode = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            if (opcode >= 100) {
                                // Opcode 152 opens a skipped block when this slot's blockData
                                // entry is 1 or bit 1 of flagsWord2 is clear. Opcode 153 closes
                                // it. Neither toggles while hasPending is set, so dirty keeps its
                                // value through that state.
                                if (!hasPending && opcode == 152
                                        && (blockData[activeSlot][slot] == 1 || (flagsWord2 & 2) != 2)) {
                                    dirty = true;
                                }
                                if (!hasPending && opcode == 153 && dirty) {
                                    dirty = false;
                                }
                                // While dirty, only the argument length is consumed. 153 itself
                                // clears dirty first and so passes through the executing branch.
                                if (dirty) {
                                    pos += commandLengths[opcode - 100];
                                } else {
                                    int argStart = pos;
                                    int argPos = pos;
                                    int argLength = commandLengths[opcode - 100];
                                    // Commands 100 and above fire only on the tick that equals
                                    // startTick. Because the position advances on that same tick,
                                    // each one runs once per frame.
                                    if (id == startTick) {
                                        switch (opcode) {
                                            case 100: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                handleScriptExit(arg0, (short) readShort(data, argPos));
                                                break;
                                            }
                                            case 101: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                int base = arg0 << 3;
                                                // Stats take 8 shorts each: field 0 is the value and
                                                // field 2 goes with the notification. The
                                                // notification fires when a value rises from below 1
                                                // to 1 or more, except for stats 1 and 3.
                                                if (cellCount2[base] < 1 && arg1 >= 1 && arg0 != 1 && arg0 != 3 && !hasPending) {
                                                    updateSlot(4353, cellCount2[base + 2], 129, 4);
                                                }
                                                int index = arg0 << 3;
                                                boolean valueChanged;
                                                if (cellCount2[index] != arg1) {
                                                    cellCount2[index] = arg1;
                                                    valueChanged = true;
                                                } else {
                                                    valueChanged = false;
                                                }
                                                if (valueChanged) {
                                                    // Sections 3 and 4 are saved only when the stored
                                                    // value actually differs.
                                                    storeSection(3);
                                                    storeSection(4);
                                                }
                                                break;
                                            }
                                            case 102: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short level = (short) ((short) readShort(data, argPos) & 0xff);
                                                // The two arguments are OR'd into one key, with the
                                                // high byte as the row and the low byte as the
                                                // column. Each column takes two shorts. For example,
                                                // key 0x0107 gives row 1, column 7, cell 14, and the
                                                // companion short at 15 is sent with the
                                                // notification.
                                                int key = arg0 | arg1;
                                                int row = key >> 8;
                                                int column = key & 0xff;
                                                int cell = column << 1;
                                                // The level in the low byte only ever rises. An
                                                // equal or lower level leaves the cell unchanged and
                                                // fires no triggers.
                                                if ((charTable[row][cell] & 0xff) < level) {
                                                    charTable[row][cell] &= ~0xff;
                                                    charTable[row][cell] |= level;
                                                    int entry = packCondition(2, level, key);
                                                    evaluateTriggers(commandTable, entry, -1);
                                                    int rowBase = row << 8;
                                                    // rowBase is row × 256, so this means columns above
                                                    // 5 in any row except row 0. Row 1 gets its own
                                                    // notifications.
                                                    if (column > 5 && rowBase != 0) {
                                                        if (level == 1) {
                                                            if (rowBase == 256) {
                                                                if (!hasPending) {
                                                                    updateSlot(4356, charTable[row][(column << 1) + 1], 129, 6);
                                                                }
                                                                if (autoPlay && (actorTable[10][98] & 0x1000) == 4096) {
                                                                    createSprite(overlays[1], 0, 111, 10, 6, 0, 1, false, false, -1, 0);
                                                                }
                                                            } else if (!hasPending) {
                                                                updateSlot(4354, charTable[row][(column << 1) + 1], 129, 4);
                                                            }
                                                            buildSummaryPage();
                                                            break;
                                                        }
                                                        if (level == 2 && rowBase == 256) {
                                                            buildSummaryPage();
                                                            if (!hasPending) {
                                                                updateSlot(4359, charTable[row][(column << 1) + 1], 129, 6);
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 103: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                Object[] target = findRecordById((int) arg0);
                                                setAttribute(((int[]) target[0])[0], arg1, getX(target, 1));
                                                break;
                                            }
                                            case 104: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                Object[] target = findRecordById((int) arg0);
                                                int recordIndex = ((int[]) target[0])[0];
                                                short recordKey = getX(target, 1);
                                                // Triggers run only when field 6 of the record
                                                // really changes.
                                                if (getX(dialogData[currentLayer][recordIndex], 6) != arg1) {
                                                    setX(dialogData[currentLayer][recordIndex], 6, arg1);
                                                    int entry = packCondition(4, arg1, recordKey);
                                                    evaluateTriggers(commandTable, entry, -1);
                                                }
                                                break;
                                            }
                                            case 105: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                int base = arg0 * 6;
                                                short previous = ((short[]) null)[base];
                                                ((short[]) null)[base] &= ~0xff;
                                                ((short[]) null)[base] |= arg1;
                                                if (previous != arg1 && arg1 == 1 && !hasPending) {
                                                    updateSlot(4358, ((short[]) null)[base + 1], 129, 4);
                                                }
                                                break;
                                            }
                                            case 106: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                int result = swapCell(arg0, arg1);
                                                // The change counts only when the low byte returned
                                                // by swapCell differs from the requested one and is
                                                // not 16.
                                                boolean switched = (result & 0xff) != (arg1 & 0xff) && (result & 0xff) != 16;
                                                short owner = cellHp[arg0 * 12 + 1];
                                                short sprite = owner != -1 ? charTable[owner >> 8][1] : (short) -1;
                                                // Cells 84..86 react only to bit 4. Cells 4..82
                                                // check bits 4, 8 and 0x20 in that order, and the
                                                // first match ends the case. All other cells send
                                                // nothing.
                                                if (arg0 > 83 && arg0 < 87) {
                                                    if (switched && (0xff & arg1 & 4) == 4 && !hasPending) {
                                                        updateSlot(4353, sprite, 129, 4);
                                                    }
                                                    break;
                                                }
                                                if (arg0 > 3 && arg0 < 83 && switched) {
                                                    if ((0xff & arg1 & 4) == 4) {
                                                        int row = cellHp[arg0 * 12 + 1] >> 8;
                                                        short count = charTable[row][11];
                                                        if (!hasPending) {
                                                            updateSlot(4353, sprite, 131, count);
                                                        }
                                                        break;
                                                    }
                                                    if ((0xff & arg1 & 8) == 8 && !hasPending) {
                                                        updateSlot(4360, sprite, 129, 4);
                                                        break;
                                                    }
                                                    if ((0xff & arg1 & 0x20) == 32 && !hasPending) {
                                                        updateSlot(4352, sprite, 129, 4);
                                                    }
                                                }
                                                break;
                                            }
                                            case 109:
                                                break;
                                            case 112:
                                                break;
                                            case 114: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg2 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    // Arguments for the next state are written at that
                                                    // state's offset as 4-byte ints, then a trailing
                                                    // byte 1, 13 bytes in all. While hasPending is set,
                                                    // no state is pushed and the values are stored
                                                    // directly.
                                                    dataPos = dataOffsets[stateIndex + 1];
                                                    writeInt(dataBuffer, dataPos, arg0);
                                                    dataPos += 4;
                                                    writeInt(dataBuffer, dataPos, arg1);
                                                    dataPos += 4;
                                                    writeInt(dataBuffer, dataPos, arg2);
                                                    dataPos += 4;
                                                    dataBuffer[dataPos++] = 1;
                                                    pushState(2);
                                                    break;
                                                }
                                                menuType = arg0;
                                                menuParam = arg1;
                                                helpMode = arg2;
                                                break;
                                            }
                                            case 115: {
                                                short arg0 = (short) readShort(data, argPos);
                                                // Templates are 14 shorts each. For example,
                                                // template 3 copies from offset 42 into slot
                                                // bufferIndex.
                                                System.arraycopy(defaultSlot, arg0 * 14, entityRecords, bufferIndex * 14, 14);
                                                pushState(10);
                                                break;
                                            }
                                            case 116: {
                                                short arg0 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    // -1 hides the sprites (and locks input in slot 1),
                                                    // and 0 shows them again. Any other value only
                                                    // refreshes movement.
                                                    if (arg0 == -1) {
                                                        hideCursor();
                                                        if (activeSlot == 1) {
                                                            finished = true;
                                                        }
                                                    } else if (arg0 == 0) {
                                                        finished = false;
                                                        showCursor();
                                                    }
                                                    updateMovement();
                                                }
                                                break;
                                            }
                                            case 117: {
                                                short arg0 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    // Keeps the top four bits of flag and ORs in the
                                                    // argument. A negative argument is sign-extended and
                                                    // also sets those top bits.
                                                    cursorFlags = arg0 | cursorFlags & 0xf000;
                                                    updateMovement();
                                                }
                                                break;
                                            }
                                            case 118: {
                                                short arg0 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    setStateValue(10, 2, arg0);
                                                    setPlayerState(0);
                                                    if (lastAnim != arg0) {
                                                        lastAnim = arg0;
                                                    }
                                                }
                                                break;
                                            }
                                            case 123: {
                                                short arg0 = (short) readShort(data, argPos);
                                                // Unlike most state-pushing commands, this one also
                                                // runs while hasPending is set.
                                                dataPos = dataOffsets[stateIndex + 1];
                                                writeInt(dataBuffer, dataPos, arg0);
                                                dataPos += 4;
                                                pushState(4);
                                                break;
                                            }
                                            case 126: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                queueCommand(arg0, (short) readShort(data, argPos));
                                                break;
                                            }
                                            case 127:
                                                if (!hasPending) {
                                                    short arg0 = (short) readShort(data, argPos);
                                                    argPos += 2;
                                                    short arg1 = (short) readShort(data, argPos);
                                                    argPos += 2;
                                                    short arg2 = (short) readShort(data, argPos);
                                                    argPos += 2;
                                                    short arg3 = (short) readShort(data, argPos);
                                                    argPos += 2;
                                                    short arg4 = (short) readShort(data, argPos);
                                                    // arg1 selects the action: 0 and 1 store icon ids,
                                                    // and 2 writes five ints (20 bytes) for state 0 and
                                                    // queues command 7. Any other value does nothing.
                                                    if (arg1 == 0) {
                                                        iconIds[0] = arg0;
                                                        break;
                                                    }
                                                    if (arg1 == 1) {
                                                        iconIds[1] = arg0;
                                                        break;
                                                    }
                                                    if (arg1 == 2) {
                                                        dataPos = dataOffsets[stateIndex + 1];
                                                        writeInt(dataBuffer, dataPos, arg0);
                                                        dataPos += 4;
                                                        writeInt(dataBuffer, dataPos, arg2);
                                                        dataPos += 4;
                                                        writeInt(dataBuffer, dataPos, arg3);
                                                        dataPos += 4;
                                                        writeInt(dataBuffer, dataPos, 128);
                                                        dataPos += 4;
                                                        writeInt(dataBuffer, dataPos, arg4);
                                                        dataPos += 4;
                                                        pushState(0);
                                                        queueCommand(7, 0);
                                                    }
                                                }
                                                break;
                                            case 130: {
                                                short index;
                                                hoverIndex = index = (short) indexOfRecordById((short) readShort(data, argPos));
                                                // Aims at the centre of the dialog record: its
                                                // position plus half of its stored size.
                                                snapPosition(getX(actorData[currentLayer][index], 2) + (getY(actorData[currentLayer][index], 3) >> 1),
                                                        getX(actorData[currentLayer][index], 3) + (getY(actorData[currentLayer][index], 4) >> 1));
                                                updateSpritePositions();
                                                break;
                                            }
                                            case 133: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                // Scales by 73/100 with truncation toward zero. For
                                                // example, 200 → 146 and -50 → -36.
                                                short targetX = (short) (arg0 * 73 / 100);
                                                short targetY = (short) (arg1 * 73 / 100);
                                                if (!hasPending) {
                                                    snapPosition(targetX, targetY);
                                                    updateSpritePositions();
                                                }
                                                break;
                                            }
                                            case 134: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                // Maps 176 × 204 coordinates onto 0..128. For
                                                // example, (176, 204) → (128, 128) and (88, 102) →
                                                // (64, 64).
                                                int targetX = (arg0 << 7) / 176;
                                                int targetY = (arg1 << 7) / 204;
                                                if (!hasPending) {
                                                    computeTarget(targetX, targetY);
                                                }
                                                break;
                                            }
                                            case 149: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg2 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg3 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg4 = (short) readShort(data, argPos);
                                                // A zero argument is stored as -1 in fields 3, 5 and
                                                // 7. Field 9 takes arg1 unchanged.
                                                charTable[cellHp[arg0 * 12 + 1] >> 8][3] = (short) (arg2 == 0 ? (short) -1 : arg2);
                                                charTable[cellHp[arg0 * 12 + 1] >> 8][5] = (short) (arg3 == 0 ? (short) -1 : arg3);
                                                charTable[cellHp[arg0 * 12 + 1] >> 8][7] = (short) (arg4 == 0 ? (short) -1 : arg4);
                                                charTable[cellHp[arg0 * 12 + 1] >> 8][9] = arg1;
                                                break;
                                            }
                                            case 155: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg2 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    // Converts the world position to a screen position
                                                    // relative to the camera.
                                                    cursorPos[0] = (short) (arg0 - cameraX + (anchorY >> 1));
                                                    cursorPos[1] = (short) (arg1 - cameraY + (anchorWidth >> 1) + anchorOffset);
                                                    cursorPos[2] = arg2;
                                                    cursorVisible = true;
                                                }
                                                break;
                                            }
                                            case 156:
                                                if (!hasPending) {
                                                    cursorVisible = false;
                                                }
                                                break;
                                            case 157: {
                                                short arg0 = (short) readShort(data, argPos);
                                                argPos += 2;
                                                short arg1 = (short) readShort(data, argPos);
                                                Object[] target = findRecordById((int) arg0);
                                                setX(target, 6, arg1);
                                                break;
                                            }
                                            case 160:
                                                resetSaveData();
                                                flagsWord2 |= 1;
                                                storeSection(1);
                                                saveRecord();
                                                changed = true;
                                                handleScriptExit(1, 0);
                                                break;
                                            case 161:
                                                // Runs over cells 4..82. A cell with both bits 0x208
                                                // set is swapped with 264, otherwise one with both
                                                // bits 0x210 set is swapped with 516.
                                                for (int cell = 0; cell < 79; cell++) {
                                                    if ((cellHp[(cell + 3 + 1) * 12] & 0x208) == 520) {
                                                        swapCell(cell + 3 + 1, 264);
                                                    } else if ((cellHp[(cell + 3 + 1) * 12] & 0x210) == 528) {
                                                        swapCell(cell + 3 + 1, 516);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // pos is always set from argStart plus the table length, never
                                    // from argPos. That keeps the stream aligned even when a case
                                    // reads fewer argument bytes than commandLengths gives, or
                                    // reads none.
                                    pos = argStart + argLength;
                                    // A command that set suspended2 halts the script right after
                                    // itself. This does not happen when it was the frame's last
                                    // command or while hasPending is set.
                                    if (suspended2 && i + 1 != paramCount && !hasPending) {
                                        // Packs the resume point. For example, i = 4 and pos = 300
                                        // give 5 | 300 << 16 = 0x012C0005. pos goes through a
                                        // short first, so it must stay below 32768 or the >> 16 at
                                        // line 198 reads it back as negative.
                                        resumePoints[slot][script] = i + 1 & 0xffff | (short) pos << 16;
                                        // Undoes the increment from line 175, so the resumed pass
                                        // sees the same id and the id == startTick commands after
                                        // the resume point still fire. The return also leaves the
                                        // later slots unstepped for this tick.
                                        scriptStates[slot]--;
                                        return;
                                    }
                                }
                            } else if (dirty) {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        pos += 2;
                                        pos += 2;
                                        break;
                                    case 13:
                                        pos++;
                                        pos += 2;
                                        pos += 2;
                                        break;
                                    case 22:
                                    case 32:
                                    case 42:
                                        pos++;
                                        break;
                                    case 23:
                                    case 43:
                                        pos += 4;
                                        break;
                                    case 24:
                                    case 44:
                                        pos += 4;
                                        break;
                                    case 34:
                                    case 35:
                                    case 36:
                                        pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        pos += (opcode - 34) % 3 + 1 << 1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        int argX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int argY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // A coordinate of -1 means keep the current one: the bound
                                        // record's position, or the camera's when there is no
                                        // record.
                                        if (argX == -1) {
                                            argX = record != null ? (int) getX(record, 2) : cameraX;
                                        }
                                        if (argY == -1) {
                                            argY = record != null ? (int) getX(record, 3) : cameraY;
                                        }
                                        // Targets are taken only on ticks up to the start tick.
                                        // outByte records that tick for the interpolation at line
                                        // 722.
                                        if (id <= startTick) {
                                            instX = argX;
                                            instY = argY;
                                            if (opcode == 11) {
                                                // Opcode 11 adds a fixed offset of (64, 36) to its
                                                // target.
                                                instX += 64;
                                                instY += 36;
                                            }
                                            outByte = startTick;
                                        }
                                        // Without script flag 1 the record jumps to the target at
                                        // once. With flag 1 it is moved step by step at line 722.
                                        if (scriptFlags[slot][script] != 1) {
                                            setX(record, 2, instX);
                                            setX(record, 3, instY);
                                        }
                                        // continue skips the 34..39 tail, which only those opcodes
                                        // use.
                                        continue;
                                    }
                                    case 13: {
                                        // The first argument byte indexes objectIds of this same
                                        // slot to pick the record to follow. Five argument bytes
                                        // are read in total.
                                        short target = (short) (data[pos++] & 0xff);
                                        short offsetX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short offsetY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        Object[] other;
                                        if (id <= startTick && (other = findRecordById(objectIds[slot][target])) != null) {
                                            short baseX = getX(other, 2);
                                            short baseY = getX(other, 3);
                                            instX = baseX + offsetX;
                                            instY = baseY + offsetY;
                                            // Aims at the centre of the other record. Special
                                            // kinds use half of the decoded frame size; type-1
                                            // records use half of their stored dimensions.
                                            if (isSpecialKind(other)) {
                                                decodeFrame((Sprite) other[6], getX(other, 5), 0);
                                                instX += clipRect[2] >> 1;
                                                instY += clipRect[3] >> 1;
                                            } else if (((byte[]) other[2])[0] == 1) {
                                                instX += getY(other, 3) >> 1;
                                                instY += getY(other, 4) >> 1;
                                            }
                                            snapPosition(instX, instY);
                                            outByte = startTick;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Unlike positions, the frame index is applied only from
                                        // the start tick onward.
                                        if (startTick <= id) {
                                            byte frame = data[pos];
                                            if (record != null) {
                                                setX(record, 5, frame);
                                            }
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        pos += 2;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // opcodes 34..39 carry one to three further shorts
                                int count = (opcode - 34) % 3 + 1;
                                if (count >= 1) {
                                    pos += 2;
                                }
                                if (count >= 2) {
                                    pos += 2;
                                }
                                if (count >= 3) {
                                    pos += 2;
                                }
                            }
                        }

                        // The read position moves only once the start tick is reached. Until then
                        // the same frame header is parsed again on every tick, and the position is
                        // left where it was.
                        if (startTick == id) {
                            frameChecksums[slot][script] = pos;
                        } else if (startTick < id) {
                            frameChecksums[slot][script] = pos;
                        }

                        if (frameChecksums[slot][script] < data.length - 2 || suspended2) {
                            finished = false;
                        }

                        // move the camera or the record a step towards the target
                        if (outByte >= 0 && scriptFlags[slot][script] == 1) {
                            if (preType == 1) {
                                // Divides the remaining distance by the ticks left, including this
                                // one, so the last tick lands exactly on the target. For example,
                                // camera 0 → 100 with outByte 8 at id 4 moves 100 / 5 = 20.
                                // outByte is set only when id ≤ startTick, so the divisor is at
                                // least 1.
                                int stepX = (instX - cameraX) / (outByte - id + 1);
                                int stepY = (instY - cameraY) / (outByte - id + 1);
                                cameraX += stepX;
                                cameraY += stepY;
                            } else if (record != null) {
                                int stepX = (instX - getX(record, 2)) / (outByte - id + 1);
                                int stepY = (instY - getX(record, 3)) / (outByte - id + 1);
                                setX(record, 2, getX(record, 2) + stepX);
                                setX(record, 3, getX(record, 3) + stepY);
                            }
                        }
                    }
                }

                if (finished) {
                    markSlotDone(slot);
                    computeChecksum(slot);
                    // The slot queued in focusRow is selected only once no slot is still active.
                    // focusRow returns to -1 so this happens once.
                    if (!hasActiveSlots() && focusRow >= 0) {
                        computeChecksum(focusRow);
                        // hasPending is read before selectSlot and forced back on every pass.
                        // While it is set, the nested updateScripts calls run every remaining slot
                        // to the end in one go and skip notifications and state pushes.
                        boolean wasPending = hasPending;
                        selectSlot(focusRow);
                        focusRow = -1;
                        if (wasPending) {
                            hasPending = true;
                            while (hasActiveSlots()) {
                                hasPending = true;
                                updateScripts();
                            }
                            // Any slot still marked active after those passes is closed directly.
                            // The null test covers frame tables that were cleared during the
                            // nested updates.
                            if (frameTable != null) {
                                for (int other = 0; other < scriptIds.length; other++) {
                                    if (scriptStates[other] >= 0) {
                                        markSlotDone(other);
                                    }
                                }
                            }
                        }
                    } else {
                        // Triggers with no entry run only when the slot finished without switching
                        // to focusRow.
                        evaluateTriggers(commandTable, -1, -1);
                    }
                }
            }
        }
    }



  private static void queueCommand(int command, int param)
  {
    // Command 6 is ignored. A later call overwrites any command not yet taken.
    if (command == 6)
      return;
    if (isIdle())
      suspended2 = true;
    commandCode = command;
    commandParam = param;
  }


  private static void setWriteTarget(Graphics graphics, int mode)
  {
    // Mode 0 clips to the full 128x128 screen and mode 2 clips to a 72-pixel band starting at y
    // 20. Any other mode leaves the clip unchanged.
    if (mode == 0)
    {
      graphics.setClip(0, 0, 128, 128);
    }
    else if (mode == 1)
    {
      graphics.setClip(0, targetPosX, targetScale, anchorY2);
    }
    else if (mode == 2)
    {
      graphics.setClip(0, 20, 128, 72);
    }
  }


  // 0x100 in the key marks an entry that is queued only once
  private static void pushKey(int key)
  {
    // Once 20 keys are queued, further keys are dropped. A key with a zero low byte is never
    // queued.
    if (keyCount < 20)
    {
      if ((key & 0xFF) == 0) {
        return;
      }
      if (((key & 0x100) == 0) || (indexOfKey(key) < 0))
      {
        keyQueue[keyCount] = key;
        keyCount += 1;
      }
    }
  }


  // entries flagged 0x200 stay in the queue
  private static boolean removeKey(int key)
  {
    int index;
    if ((index = indexOfKey(key)) == -1) {
      return false;
    }
    // A removed entry's successors shift down, keeping queue order. The result is true even when a
    // 0x200 entry stays.
    if ((keyQueue[index] & 0x200) == 0)
    {
      keyCount -= 1;
      while (index < keyCount)
      {
        keyQueue[index] = keyQueue[(index + 1)];index += 1;
      }
    }
    return true;
  }


  /**
   * Entries match on the low byte alone, so the flag bits do not affect lookup.
   */
  private static int indexOfKey(int key)
  {
    int low = key & 0xFF;
    for (int i = 0; i < keyCount; i++) {
      if ((keyQueue[i] & 0xFF) == low) return i;
    }
    return -1;
  }


  private static void updateCamera(int x, int y)
  {
    // The centre stays at least half a view from each world edge.
    cameraX = clamp(x, 0 + (anchorY >> 1), worldWidth - (anchorY >> 1));
    cameraY = clamp(y, anchorWidth >> 1, imageArea - (anchorWidth >> 1));
    // The fixed value is resynced only when its whole-pixel part differs, so a sub-pixel fraction
    // survives. For example, 0x4080 is kept for cameraX 64.
    if (cameraX != (cameraXFixed >> 8))
      cameraXFixed = (cameraX << 8);
    if (cameraY != (cameraYFixed >> 8))
      cameraYFixed = (cameraY << 8);
  }


  private static void computeJumpOffset()
  {
    columnCount = (-activeLayer / cellWidths[currentLayer]);
  }


  private static void resetFrames()
  {
    for (int i = 0; i < frameData.length; i++)
    {
      cellCols[i] = 0;
      cellRows[i] = 0;
      if (animators[i] != null)
      {
        // Animators are released before the reference is dropped. cellCols, cellRows, cellWidths
        // and cellHeights must be at least as long as frameData.
        animators[i].release();
        animators[i] = null;
      }
      frameData[i] = null;
      cellWidths[i] = 0;
      cellHeights[i] = 0;
      currentLayer = 0;
    }
  }


  private static int getObjectState(int objectIndex)
  {
    // Each object takes 12 shorts, and its state is the first of them.
    return cellHp[objectIndex * 12];
  }


  // high byte selects the table, low byte the entry
  private static int getItemCount(int itemId)
  {
    // Entries take two shorts each, and the count is the low byte of the first. For example,
    // 0x0203 reads charTable[2][6].
    return charTable[itemId >> 8][(itemId & 0xFF) << 1] & 0xFF;
  }


  // packs a condition as type (4 bits), expected value (12 bits) and argument (16 bits)
  private static int packCondition(int type, int expected, int argument)
  {
    // Types above 7 set the sign bit, and the arithmetic shift in evaluateTriggers turns them
    // negative, so only types 0 to 7 decode unchanged. For example, (2, 5, 0x0103) packs to
    // 0x20050103.
    return type << 28 & 0xF0000000 | expected << 16 & 0xFFF0000 | argument & 0xFFFF;
  }


  // each trigger holds its conditions, then the index of its record, then the action to run
  private static void evaluateTriggers(int[][] triggers, int condition, int context)
  {
    if (triggers == null)
      return;
    // With condition -1, every passing trigger fires. Otherwise a trigger fires only after a
    // checked condition matches condition in type and argument. matched is never reset, so once
    // set it also lets later passing triggers fire.
    boolean matched = condition == -1;
    for (int t = 0; t < triggers.length; t++)
    {
      // The last two entries are the record index and the action, and everything before them is a
      // condition.
      int conditionCount = triggers[t].length - 2;
      boolean passed = true;
      Object[] record = actionTable[currentLayer][triggers[t][conditionCount]];
      // A trigger whose record lacks flag 2 fails without checking any condition.
      if ((getX(record, 6) & 2) != 0)
      {
        for (int c = 0; c < conditionCount; c++)
        {
          int packed = triggers[t][c];
          int type = (packed & 0xF0000000) >> 28;
          int expected = (packed & 0xFFF0000) >> 16;
          int argument = packed & 0xFFFF;
          int value = -1;
          boolean ok;
          switch (type)
          {
          case 1:
          {
            int state = getObjectState(argument);
            int level;
            // For 8 and 4 this is an at-least test: state 10 reads as 8 against expected 8, and as
            // 4 against expected 4. Expected 32 and other values need an exact match.
            if (expected == 32)
              level = state == 32 ? 32 : state;
            else if (expected == 8)
              level = state >= 8 ? 8 : state;
            else if (expected == 4 && state >= 4)
              level = 4;
            else
              level = state;
            value = level;
            ok = value == expected;
            break;
          }
          case 2:
            value = getItemCount(argument);
            ok = value == expected;
            break;
          case 3:
            // This passes only when every bit of expected is set in flagsWord2.
            ok = (flagsWord2 & expected) == expected;
            break;
          case 4:
          {
            Object[] other;
            if ((other = findRecordById(argument)) != null)
              value = getX(other, 6);
            else
              value = -1;
            ok = value == expected;
            break;
          }
          case 5:
          case 6:
          {
            // The argument's high byte is the object and the low byte is the bit. For example,
            // 0x0312 with type 5 reads bit 2 of cellHp[3 * 12 + 2 + 1].
            int objectIndex = argument >> 8;
            int bit = argument & 0xFF;
            int base = type == 5 ? 2 : 7;
            value = (cellHp[objectIndex * 12 + base + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
            ok = value == expected;
            break;
          }
          case 7:
            // A positive argument also requires the selected screen item to equal it.
            ok = argument > 0 ? expected == phase2 && argument == entityIds[columnIndex] : expected == phase2;
            break;
          default:
            ok = value == expected;
            break;
          }
          if (!ok)
          {
            passed = false;
            break;
          }
          // The mask keeps type and argument and drops the expected value, so any expected value
          // counts as a match.
          if ((condition & 0xF000FFFF) == (packed & 0xF000FFFF))
            matched = true;
        }
      }
      else
      {
        passed = false;
      }
      if (passed && matched && !isBusy())
        handleTrigger(triggers[t][conditionCount + 1]);
    }
  }


  private static void hideCursor()
  {
    for (int i = 0; i < cells.length; i++)
      setSpriteActive(cells[i], false);
    cursorFlags |= 0x1000;
  }


  private static void showCursor()
  {
    // A locked cursor stays hidden. Only slots 0 and 1 are shown, and they are repositioned first.
    if (!finished)
    {
      for (int i = 0; i <= 1; i++)
      {
        updateSpritePositions();
        setSpriteActive(cells[i], true);
      }
      cursorFlags &= ~0x1000;
    }
  }


  private static void snapPosition(int x, int y)
  {
    computeTarget(x, y);
    // The previous anchor is saved before being overwritten. The fixed position restarts with no
    // fraction.
    lastX = anchorX2;
    lastY = anchorY3;
    anchorX2 = bonusX;
    anchorY3 = bonusY;
    posXFixed = (anchorX2 << 8);
    posYFixed = (anchorY3 << 8);
  }


  private static void computeTarget(int x, int y)
  {
    bonusX = clamp(x, 0 + (dragWidth >> 1), worldWidth - (dragWidth >> 1));
    // Vertical travel stays within the view band that starts 20 pixels above anchorOffset.
    bonusY = clamp(y, anchorOffset - 20, anchorOffset - 20 + anchorWidth - dragHeight);
  }


  private static void resetPosition(int x, int y)
  {
    snapPosition(x, y);
    // The camera is recentred on the new anchor, and any motion is cleared.
    updateCamera(anchorX2, anchorY3);
    velX = 0;
    velY = 0;
    dragWidth = 0;
    dragHeight = 0;
  }


  private static void focusEntity(int index)
  {
    // The target is the entity's centre. For example, x 40 with width 16 gives 48.
    bonusX = (getX(actorData[currentLayer][index], 2) + (getY(actorData[currentLayer][index], 3) >> 1));
    bonusY = (getX(actorData[currentLayer][index], 3) + (getY(actorData[currentLayer][index], 4) >> 1));
    if ((activeSlot == 1) && (anchorX2 != bonusX))
      updateSlots();
    setStateValue(10, 2, getY(actorData[currentLayer][index], 9));
    setPlayerState(0);
    if (lastAnim != getY(actorData[currentLayer][index], 9))
      lastAnim = getY(actorData[currentLayer][index], 9);
  }


  private static boolean isAtTarget()
  {
    return (anchorX2 == bonusX) && (anchorY3 == bonusY) && (velX == 0) && (velY == 0);
  }


  private static void updateMovement()
  {
    switch (cursorFlags & 0xF)
    {
    case 2:
      if ((velX = accelerate(velX, 8776, 2194, 256)) < 0)
        bonusX -= (-velX >> 8);
      else
        bonusX += (velX >> 8);
      if ((velY = accelerate(velY, 4992, 1038, 256)) < 0)
        bonusY -= (-velY >> 8);
      else
        bonusY += (velY >> 8);
      break;
    case 3:
    {
      int bItem = hoverIndex;
      if (isHeld(activeSlot == 1 ? 8256 : 9284))
      {
        bItem = nextSelectableTarget(hoverIndex);

        updateSlots();
      }
      else if (isHeld(activeSlot == 1 ? 2064 : 6416))
      {
        // previous selectable entity, wrapping round to the last one
        int hoverIndex2 = hoverIndex; bItem = -1; int i3 = 0; for (int i = actorData[currentLayer].length - 1; i >= 0; i--)
        {
          i3 = i;
          if ((getY(actorData[currentLayer][i3], 5) == 4) || (getY(actorData[currentLayer][i3], 5) == 6) || (getY(actorData[currentLayer][i3], 5) == 7) || (getY(actorData[currentLayer][i3], 5) == 8) || ((getX(actorData[currentLayer][i3], 6) & 0x2) != 2))
            continue;
          if (i3 < hoverIndex2)
          {
            bItem = i3;
            break;
          }
          if (bItem != -1)
            continue;
          bItem = i3;
        }

        updateSlots();
      }

      if (bItem != -1)
        focusEntity(bItem);
      break;
    }
    default:
      break;
    }

    switch (cursorFlags & 0x300)
    {
    case 0:
      snapPosition(bonusX, bonusY);
      break;
    case 256:
      if (anchorX2 != bonusX)
      {
        // Speed is in pixels per second and elapsed is in milliseconds, giving an 8.8 step. For
        // example, speed 60 over 50 ms gives 768, which is 3 pixels. The long keeps the product
        // from overflowing.
        int move = (int)((long)(speedX << 8) * elapsed / 1000L);
        int target = bonusX << 8;
        if (posXFixed >= target)
          move = -move;
        int diff = Math.abs(target - posXFixed);
        // The step is limited to the remaining distance, so the position never overshoots the
        // target.
        move = clamp(move, -diff, diff);

        anchorX2 = ((posXFixed += move) >> 8);
      }
      if (anchorY3 != bonusY)
      {
        int move = (int)((long)(speedY << 8) * elapsed / 1000L);
        int target = bonusY << 8;
        if (posYFixed >= target)
          move = -move;
        int diff = Math.abs(target - posYFixed);
        move = clamp(move, -diff, diff);

        anchorY3 = ((posYFixed += move) >> 8);
      }
      break;
    case 768:
      // This keeps the drag box horizontally inside the current view.
      bonusX = clamp(bonusX, cameraX - (anchorY >> 1) + (dragWidth >> 1), cameraX + (anchorY >> 1) - (dragWidth >> 1));
      snapPosition(bonusX, bonusY);
      break;
    default:
      break;
    }

    // Bit 0x1000 is set by hideCursor and cleared by showCursor.
    if ((cursorFlags & 0x1000) == 4096)
    {
      if (isHeld(393248))
        clearKeyState();
    }
    else
    {
      int j = 0; int left = 0; int width = 0; int height = 0; int top = 0;
      if (hoverIndex != -1)
      {
        if (((getX(actorData[currentLayer][hoverIndex], 6) & 0x2) == 2) && ((stateFlags[stateIndex] & 0x7FFFFFFF) != 13))
        {
          j = hoverIndex;
          int offset = computeOffset(actorData[currentLayer][j]);
          clipRect[0] = (getX(actorData[currentLayer][j], 2) - offset);
          clipRect[1] = (getX(actorData[currentLayer][j], 3) - cameraY + (anchorWidth >> 1) + anchorOffset);
          clipRect[2] = getY(actorData[currentLayer][j], 3);
          // Boxes narrower than 10 pixels grow around their centre. For example, width 6 becomes
          // 10 and the left edge moves 2 pixels left.
          if (clipRect[2] < 10)
          {
            clipRect[0] -= (10 - clipRect[2] >> 1);
            clipRect[2] = 10;
          }
          clipRect[3] = getY(actorData[currentLayer][j], 4);
          if (clipRect[3] < 10)
          {
            clipRect[1] -= (10 - clipRect[3] >> 1);
            clipRect[3] = 10;
          }

          width = clipRect[2];
          height = clipRect[3];
          left = clipRect[0];
          top = clipRect[1];

          // A selection that covers the whole view hides the corner sprites.
          if ((width >= anchorY) && (height >= anchorWidth))
          {
            setSpriteRange(2, cells.length, false);
          }
          else
          {
            if (!areSpritesReady(2, cells.length))
              setSpriteRange(2, cells.length, true);
            top = clamp(top, anchorOffset, anchorOffset + anchorWidth);
            setSpritePosition(cells[2], left, top);
            setSpritePosition(cells[4], left + width - 4, top);
            // When the top is clamped to the view edge, the height shrinks by the clipped part, so
            // the bottom corners stay in place.
            if (top == anchorOffset) {
              height -= anchorOffset - clipRect[1]; }
            top = clamp(top + height - 4, anchorOffset, anchorOffset + anchorWidth);
            setSpritePosition(cells[3], left, top);
            setSpritePosition(cells[5], left + width - 4, top);

            // Arrows sit 7 pixels outside each side. Returning here skips the 0x400 handling
            // below.
            if ((cursorFlags & 0x800) == 2048)
            {
              top = clipRect[1];
              setSpriteSlot(overlays[0], 0, 5, 2);
              setSpriteSlot(overlays[0], 1, 6, 2);
              setSpriteRange(0, 2, true);
              setSpritePosition(cells[0], left - 7, top + (height - 7 >> 1));
              setSpritePosition(cells[1], left + width + 7, top + (height - 7 >> 1));

              return;
            }
          }
        }
      }
      else if (areSpritesReady(2, cells.length))
      {
        setSpriteRange(2, cells.length, false);
      }

      if ((cursorFlags & 0x400) == 1024) {
        if (!areSpritesReady(0, 2))
          setSpriteRange(0, 2, true);
        dragWidth = 0;
        dragHeight = 0;
        decodeFrame(spriteCache[cells[0]], pixelCounts[cells[0]], 0);
        dragWidth = clipRect[2];
        dragHeight = clipRect[3];
        updateSpritePositions(); } else {
        if (areSpritesReady(0, 2))
          setSpriteRange(0, 2, false);
      }
    }
  }


  private static boolean areSpritesReady(int from, int to)
  {
    int i = from;
    for (int n = to; i < n;
      i++)
    {
      short vi = cells[i];
      // A slot of -1 or a sprite without flag 0x40 makes the range not ready. An empty range
      // counts as ready.
      if ((vi >= 0) && ((spriteFlags[vi] & 0x40) != 0))
        continue;
      return false;
    }

    return true;
  }


  private static void setSpriteRange(int from, int to, boolean active)
  {
    for (int n = to; from < n; from++)
      setSpriteActive(cells[from], active);
  }


  private static void setSpriteSlot(Sprite spr, int slotIndex, int frame, int width)
  {
    // Nothing is done when the slot already shows this sprite and frame. Otherwise the old sprite
    // is removed before the new one is created.
    if ((cells[slotIndex] != -1) && (spriteCache[cells[slotIndex]] == spr) && (pixelCounts[cells[slotIndex]] == frame)) {
      return;
    }

    if (cells[slotIndex] != -1)
    {
      removeSprite(cells[slotIndex]);
      showSprite(cells[slotIndex]);
      cells[slotIndex] = -1;
    }

    cells[slotIndex] = createSprite(spr, 0, anchorX2 - cameraX + (anchorY >> 1), anchorY3 - cameraY + (anchorWidth >> 1) + anchorOffset, frame, 0, 2, false, false, -1, 0);
  }


  private static void updateSpritePositions()
  {
    int x = anchorX2 - cameraX + (anchorY >> 1);
    int y = anchorY3 - cameraY + (anchorWidth >> 1) + anchorOffset;
    setSpritePosition(cells[0], x, y);
    setSpritePosition(cells[1], x, y);
  }


  private static Sprite loadSprite(int resourceId, int frameIndex, boolean prepareFrames, boolean keepData)
  {
    Sprite spr;
    (spr = new Sprite()).load(readChunk(resourceId), 0);

    if (prepareFrames)
    {
      // Passing -1 prepares every frame. Raw data is dropped only after frames are prepared and
      // keepData is false.
      if (frameIndex == -1)
      {
        for (int i = 0; i < spr.frameCount; i++)
          spr.setFrame(i, 0, -1, -1);
      }
      else {
        spr.setFrame(frameIndex, 0, -1, -1);
      }
      if (!keepData)
      {
        spr.rawData = null;
        spr.frameOffsets = null;
        spr.moduleData = null;
      }
    }

    return spr;
  }


  public static void setSpriteAnimation(Sprite spr, int value)
  {
    int index;
    // Each frame spans four values. For example, value 9 selects frame 2. A null sprite or an
    // out-of-range frame is ignored.
    if ((spr != null) && ((index = value >> 2) < spr.frameCount))
      spr.setPalette(index);
  }


  private static void refreshPreviousState(int state)
  {
    // dirtyFlags is forced to 15 and delayTimer is raised only while the handler runs. Afterwards
    // dirtyFlags is cleared to 0 rather than restored.
    dirtyFlags |= 15;

    delayTimer += 1;
    int previous;
    // State 0 has no predecessor, so nothing is handled for it.
    if ((previous = state - 1) >= 0)
    {
      if (levelTypes[previous] != -1)
        dirtyMasks[levelTypes[previous]] |= 1;
      handleEvent(stateFlags[previous] & 0x7FFFFFFF, previous, 3);
    }

    delayTimer -= 1;
    dirtyFlags = 0;
  }



	private static void drawSprites() {
		if (anchorY2 > 0) {
			setWriteTarget(screenGraphics2, 1);
			int mask = filterMask;

			for (int index = 0; index < dialogData[currentLayer].length; index++) {
				// A filterMask of -1 accepts every entry. Types 1 and 2 pass only in state 0 or
				// 11, type 3 only when its clip mode is 0, and every other type always passes.
				if (dialogData[currentLayer][index] != null && (mask == -1 || (getX(dialogData[currentLayer][index], 4) & mask) != 0)
						&& (((byte[]) dialogData[currentLayer][index][2])[0] != 1 && ((byte[]) dialogData[currentLayer][index][2])[0] != 2
						? ((byte[]) dialogData[currentLayer][index][2])[0] != 3 || getY(dialogData[currentLayer][index], 4) == 0
						: getY(dialogData[currentLayer][index], 5) == 0 || getY(dialogData[currentLayer][index], 5) == 11)) {
					Object[] obj = dialogData[currentLayer][index];
					Graphics g = screenGraphics2;
					if ((getX(obj, 6) & 4) != 0 && (((byte[]) obj[2])[0] != 1 && ((byte[]) obj[2])[0] != 2)) {
						if (((byte[]) obj[2])[0] == 4) {
							// tile layer: redraw the newly exposed columns into the back buffer
							if (animators[currentLayer] != null && frameData[currentLayer] != null) {
								// columnCount holds the first visible tile column from the
								// previous frame, so comparing it with firstCol shows which way
								// the camera scrolled since then.
								int firstCol = (cameraX - (anchorY >> 1)) / cellWidths[currentLayer];
								int bufferCols = activeLayer / cellWidths[currentLayer];
								int fromCol = firstCol;
								int toCol = firstCol;
								if (columnCount < firstCol) {
									// After a scroll right, the newly exposed columns run from old
									// first + bufferCols to new first + bufferCols. For example,
									// with 12 buffer columns and a first column going from 3 to 5,
									// columns 15 and 16 are redrawn. A jump is capped at one full
									// buffer width.
									fromCol = columnCount + bufferCols;
									toCol = firstCol + bufferCols;
									if (fromCol < toCol - bufferCols) {
										fromCol = toCol - bufferCols;
									}
									if (toCol > cellWidthSum[currentLayer]) {
										toCol = cellWidthSum[currentLayer];
									}
								} else if (firstCol < columnCount) {
									// After a scroll left, columns firstCol up to the old first
									// column are redrawn, capped at one buffer width and clamped
									// at column 0.
									toCol = columnCount;
									fromCol = firstCol;
									if (toCol > fromCol + bufferCols) {
										toCol = fromCol + bufferCols;
									}
									if (fromCol < 0) {
										fromCol = 0;
									}
								}

								columnCount = firstCol;
								if (fromCol < toCol) {
									int rows = cellRows[currentLayer];
									for (int row = 0; row < rows; row++) {
										for (int col = fromCol; col < toCol; col++) {
											short tile = frameData[currentLayer][row][col];
											// The back buffer wraps around, so tile positions are
											// taken modulo the buffer width and height rather than
											// drawn at absolute coordinates.
											int tileX = col * cellWidths[currentLayer] % activeLayer;
											int tileY = row * cellHeights[currentLayer] % accel;
											Graphics bufferGraphics = backBuffer2;
											bufferGraphics.setClip(tileX, tileY, 12, 12);
											if (tile != -1) {
												// The low 14 bits of a tile are the module index and
												// the top two bits are passed as paintModule's final
												// argument. A tile of -1 is left undrawn, so the old
												// pixels stay in that cell.
												animators[currentLayer].paintModule(bufferGraphics, tile & 0x3fff, tileX, tileY, (tile & 0xc000) >> 14);
											}
										}
									}
								}

								// The vertical offset uses the same modulo, so the wrapped buffer
								// lines up with the camera's Y position.
								int imageY = -(cameraY - (anchorWidth >> 1)) % accel + anchorOffset;
								screenGraphics2.drawImage(backBuffer, 0, imageY, 20);
							}
						} else if (((byte[]) obj[2])[0] == 3) {
							short spriteIndex = ((short[]) obj[3])[0];
							short anim = getX(obj, 5);
							decodeFrame((Sprite) obj[6], anim, 0);
							int flip = (getX(obj, 6) & 1) != 0 ? 1 : 0;
							short state = getY(obj, 5);
							short clipMode = getY(obj, 4);
							int posX = getX(obj, 2);
							int posY = getX(obj, 3);
							int top = anchorOffset - 20;
							if (((byte[]) obj[2])[1] != 1) {
								posX -= computeOffset(obj);
								// top is anchorOffset - 20, so y works out to posY + 20, the same
								// as the other branch. Only x differs, by computeOffset.
								posY = anchorOffset + posY - top;
							} else {
								posY += 20;
							}

							if (clipMode != 0 && clipMode != 11) {
								g.setClip(cameraBounds[0], cameraBounds[1], cameraBounds[2], cameraBounds[3]);
							} else {
								setWriteTarget(g, 1);
							}

							Sprite sprite = (spriteIndex & 0x80) != 0 ? overlays[spriteIndex & 0x7f] : entries[spriteIndex];
							decodeFrame(sprite, anim, 0);
							// Entries whose span from posX to posX + clipRect[2] falls entirely
							// outside 0 to 128 are neither animated nor drawn.
							if (posX <= 128 && posX + clipRect[2] >= 0) {
								sprite.setPalette(getY(obj, 3));
								if (!cinematic && state != 1 && !busy2) {
									// advance the animation timer; true once the last frame has played out
									boolean finished;
									if ((Sprite) obj[6] == null) {
										finished = false;
									} else {
										short currentAnim = getX(obj, 5);
										int duration = ((Sprite) obj[6]).getFrameTime(currentAnim, ((short[]) obj[3])[1]);
										// Slot 1 of obj[3] is the frame index and slot 2 is the
										// timer. On the last frame the index is clamped and the
										// timer set to 255, so it stays at or past the duration
										// and every later tick reports finished again.
										if (((short[]) obj[3])[2] >= duration) {
											((short[]) obj[3])[1]++;
											((short[]) obj[3])[2] = 0;
											int frameCount = ((Sprite) obj[6]).getFrameCount(currentAnim);
											if (((short[]) obj[3])[1] >= frameCount) {
												((short[]) obj[3])[1] = (short) (frameCount - 1);
												((short[]) obj[3])[2] = 255;
												finished = true;
											} else {
												((short[]) obj[3])[2]++;
												finished = false;
											}
										} else {
											((short[]) obj[3])[2]++;
											finished = false;
										}
									}

									if (finished) {
										boolean notify = false;
										if (state == 4 || state == 16) {
											setAttribute(((int[]) obj[0])[0], 0, getX(obj, 1));
										}

										if (state == 2 || state == 16 || state == 32) {
											resetSpeed(obj);
										}

										// State 2 is never moved to state 1 and never pushes key
										// 261. Every other state is set to 1, which stops further
										// animation ticks.
										if (state != 2) {
											notify = true;
											setY(obj, 5, 1);
										}

										if (notify) {
											pushKey(261);
										}
									}
								}

								if ((getX(obj, 6) & 1) != 0) {
									// Flipped sprites are shifted right by the clip width so they
									// still cover the same area.
									posX += clipRect[2];
								}

								sprite.paintAnimFrame(g, anim, ((short[]) obj[3])[1], posX, posY, flip, 0, 0);
							}
						}
					}
				}
			}
		}
	}


	private static void fillPanels() {
		if (keyListening) {
			for (int offset = 0; offset < 12; offset += 6) {
				// panelBounds holds two 6-int panels: colour, x, y, width, height, and one more
				// slot. The second panel is skipped on level type 19.
				if (panelBounds[offset + 3] != 0 && panelBounds[offset + 4] != 0 && (offset != 6 || levelTypes[stateIndex] != 19)) {
					screenGraphics.setColor(panelBounds[offset]);
					int x = panelBounds[offset + 1];
					int y = panelBounds[offset + 2];
					int width = panelBounds[offset + 3];
					int height = panelBounds[offset + 4];
					// Negative width or height means the panel extends left or up from its x or y.
					if (width < 0) {
						width = -width;
						x -= width;
					}

					if (height < 0) {
						height = -height;
						y -= height;
					}

					screenGraphics.setClip(x, y, width, height);
					screenGraphics.fillRect(x, y, width, height);
					if (counters[offset + 3] == 666) {
						// The icon is inset 5 pixels on the left and 4 on the right.
						drawTile(iconIds[offset / 6], x + 5, y, width - 4 - 5, height, 2112);
					}

					dirty2 = true;
				}
			}

		}
	}


	private static void fillStripedRect(int color, int x, int y, int width, int height, Graphics g) {
		g.setColor(color);
		g.setClip(x, y, width, height);
		int right = x + width;

		// height becomes the bottom edge, and only every second row is drawn.
		for (height += y; y < height; y += 2) {
			g.drawLine(x, y, right, y);
		}

	}


	private static int drawWrappedText(Sprite font, Graphics g, byte[] text, int x, int y, int anchor, int firstLine, int maxLines, int alignLines) {
		if (maxLines >= 1 || maxLines == -1) {
			int lineCount = 0;
			int length = text.length;
			int[] lineBreaks = scratchInts;

			lineBreaks[lineCount++] = -1;

			// lineBreaks holds -1, then the index of every CR or LF, then the text length. Line i
			// spans lineBreaks[i]+1 to lineBreaks[i+1]. For "AB\nC" that gives [-1, 2, 4] and two
			// lines. A CR LF pair yields an empty line. The scratch array of 200 fits at most 198
			// breaks.
			for (int pos = 0; pos < length; ++pos) {
				byte ch = text[pos];
				if (ch == 10 || ch == 13) {
					lineBreaks[lineCount++] = pos;
				}
			}

			lineBreaks[lineCount] = length;
			if (maxLines == -1) {
				maxLines = lineCount;
			}

			if (alignLines == -1) {
				alignLines = lineCount;
			}

			// The drawn line count is clamped to the lines left after firstLine. The return value
			// is always the total line count, not the number drawn.
			maxLines = lineCount - firstLine < maxLines ? lineCount - firstLine : maxLines;
			int lineHeight = font.getLineSpacing() + (font.fontMetrics[0] & 255);
			// With the bottom or vertical-centre anchor, y is moved up so the block's last line or
			// its middle sits at the given y. alignLines of -1 uses every line.
			if ((anchor & 32) != 0) {
				y -= lineHeight * (alignLines - 1);
			} else if ((anchor & 2) != 0) {
				y -= lineHeight * (alignLines - 1) >> 1;
			}

			for (int line = firstLine; line < firstLine + maxLines; ++line) {
				Sprite.substringStart = lineBreaks[line] + 1;
				Sprite.substringEnd = lineBreaks[line + 1];
				font.drawText(g, text, x, y, anchor);
				y += lineHeight;
			}

			// The substring bounds are reset so later drawString calls render whole strings.
			Sprite.substringStart = -1;
			Sprite.substringEnd = -1;
			return lineCount;
		} else {
			return 0;
		}
	}


	private static void loadFontTables() {
		if (charMap == null) {
			charMap = new byte[256];
			// Codes below 32 map to glyph 0, and codes from 32 up shift down by 32.
			for (int i = 0; i < 32; i++) {
				charMap[i] = 0;
			}

			for (int i = 32; i < 256; i++) {
				charMap[i] = (byte) (i - 32);
			}
		}

		if (charMapAlt == null) {
			charMapAlt = new byte[256];
			for (int i = 0; i < 256; i++) {
				charMapAlt[i] = 0;
			}

			charMapAlt[0] = -107;
			charMapAlt[8] = -109;
			charMapAlt[9] = -111;
			charMapAlt[25] = -112;
			charMapAlt[30] = -108;
			charMapAlt[24] = -64;
			charMapAlt[25] = -63;
			charMapAlt[26] = -62;
			charMapAlt[27] = -61;
			charMapAlt[28] = -60;
			charMapAlt[31] = -57;
			charMapAlt[32] = -56;
			charMapAlt[33] = -55;
			charMapAlt[34] = -54;
			charMapAlt[35] = -53;
			charMapAlt[36] = -52;
			charMapAlt[37] = -51;
			charMapAlt[38] = -50;
			charMapAlt[39] = -49;
			charMapAlt[41] = -47;
			charMapAlt[42] = -46;
			charMapAlt[43] = -45;
			charMapAlt[44] = -44;
			charMapAlt[45] = -43;
			charMapAlt[46] = -42;
			charMapAlt[49] = -39;
			charMapAlt[50] = -38;
			charMapAlt[51] = -37;
			charMapAlt[52] = -36;
			charMapAlt[117] = 124;
			charMapAlt[119] = 125;
			charMapAlt[137] = 126;
			charMapAlt[143] = -123;
			charMapAlt[161] = -120;
			charMapAlt[162] = 127;
			charMapAlt[164] = -128;
			charMapAlt[187] = -126;
			charMapAlt[218] = -125;
			charMapAlt[220] = -124;
			charMapAlt[191] = -121;
			charMapAlt[192] = 91;

			for (int i = 144; i <= 175; ++i) {
				// This fills indices 207 to 238. For example, i = 144 writes value 92 at index
				// 207.
				charMapAlt[i - -63] = (byte) (i - 52);
			}
		}

		if (sprites[0] == null) {
			sprites[0] = loadSprite(34, -1, false, true);
			sprites[0].glyphMap = charMap;
			Sprite.glyphMapAlt = charMapAlt;
		}

		// The tables and font sprite are built once, but the frame advance and font init run on
		// every call.
		setSpriteAnimation(sprites[0], 0);
		sprites[0].initFont();
	}


	private static void buildInventoryPage(int page) {
		int count = 0;
		int length = layerA[page].length;

		for (int i = 0; i < length; ++i) {
			// Only entries whose header has bit 0 clear are counted.
			if ((0xff & getObjectState(layerA[page][i]) & 1) != 1) {
				++count;
			}
		}

		setStateValue(10, 5, count);
		setStateValue(10, 7, length);
		// Item 4 is set only when at least one entry counted, so otherwise it keeps its earlier
		// value.
		if (count > 0) {
			setStateValue(10, 4, 7);
		}

		for (int item = 4; item <= 7; ++item) {
			showItem(10, item);
		}

	}


	private static void buildSummaryPage() {
		int flag = 11;
		int last;
		while (true) {
			// This scans flags 11 down to 6 for the highest one set, and flag f selects page f -
			// 6. For example, flag 9 gives page 3, flag 11 is capped at 4, and no flag set gives
			// page 1.
			if (flag <= 5) {
				last = 0;
				break;
			}
			if (hasStatFlag(0, flag)) {
				flag -= 6;
				last = flag - 1;
				break;
			}
			flag--;
		}

		int page = last + 1;
		if (page > 4) {
			page = 4;
		}

		int secondCount = 0;
		int firstCount = 0;
		int length = layerB[page].length;
		for (int i = 0; i < length; ++i) {
			if (getItemCount(layerB[page][i]) == 1) {
				firstCount++;
			} else if (getItemCount(layerB[page][i]) == 2) {
				secondCount++;
			}
		}

		setStateValue(10, 9, secondCount);
		setStateValue(10, 11, firstCount + secondCount);
		if (secondCount > 0) {
			setStateValue(10, 8, 4);
		}

		for (int item = 8; item <= 11; ++item) {
			showItem(10, item);
		}

	}


	private static void releaseLeftKey() {
		hideItem(8, 2);
		hideItem(8, 3);
		canEquipWeapon = false;
		setSpriteActive(leftKeyCode, false);
	}


	private static void releaseRightKey() {
		hideItem(8, 4);
		hideItem(8, 5);
		canEquipArmor = false;
		setSpriteActive(rightKeyCode, false);
	}


	private static short createItemCode(int anim) {
		short id = createSprite(overlays[1], 0, 0, 0, anim, 0, 2, false, false, -1, 0);
		// Item sprites start inactive until they are positioned and shown.
		setSpriteActive(id, false);
		return id;
	}


	private static void applyStyle(int x1, int y1, int x2, int y2, int style) {
		// Style values other than 0, 1 and 2 leave every sprite untouched.
		if (style == 0) {
			setSpritePosition(centerKeyX, x1 + 2, y1);
			setSpritePosition(centerKeyY, x2 + 2, y2);
			setSpriteActive(centerKeyX, true);
			setSpriteActive(centerKeyY, true);
		} else if (style == 1) {
			setSpritePosition(downSlot, x1 + 2, y1);
			setSpritePosition(leftSlot, x2 + 2, y2);
			setSpriteActive(downSlot, true);
			setSpriteActive(leftSlot, true);
		} else if (style == 2) {
			setSpritePosition(hitRight, x1 + 2, y1);
			setSpritePosition(hitBottom, x2 + 2, y2);
			setSpriteActive(hitRight, true);
			setSpriteActive(hitBottom, true);
		}

	}


	private static void setCommandMask(int mode) {
		// Modes 1 and 2 get mask 4095 and every other mode gets 2236. Both paths flag item 8
		// dirty.
		if (mode == 2 || mode == 1) {
			setStateValue(8, 7, 4095);
			dirtyMask[8] |= 256;
		} else {
			setStateValue(8, 7, 2236);
			dirtyMask[8] |= 256;
		}

	}


	private static void setPageMode(int mode) {
		setStateValue(10, 2, mode);
		setPlayerState(0);
		if (lastAnim != mode) {
			lastAnim = mode;
		}

		dirtyMasks[10] |= 1;
	}


	private static void setButtons(int command, int leftState, int rightState) {
		setCommandMask(0);
		setStateValue(8, 8, command);
		// A command of -1 hides items 6 to 8.
		if (command != -1) {
			showItem(8, 7);
			showItem(8, 8);
			showItem(8, 6);
		} else {
			hideItem(8, 7);
			hideItem(8, 8);
			hideItem(8, 6);
		}

		if (leftState == 1) {
			showItem(8, 2);
			showItem(8, 3);
			canEquipWeapon = true;
			setSpriteActive(leftKeyCode, true);
		} else {
			releaseLeftKey();
		}

		if (rightState == 1) {
			showItem(8, 4);
			showItem(8, 5);
			canEquipArmor = true;
			setSpriteActive(rightKeyCode, true);
		} else {
			releaseRightKey();
		}

	}


	private static void updateKeyHold() {
		if (dirtyA) {
			// Armor is checked before weapon, so if both keys are held, only command 16 runs.
			if (canEquipArmor && isHeld(16384)) {
				handleCommand(16, 0);
			} else if (canEquipWeapon && isHeld(32768)) {
				handleCommand(4, 0);
			}

			// The row is reset whenever dirtyA is set, even if no command ran.
			cursorRow = -1;
		}
	}


	private static void pollInput() {
		if (autoPlay) {
			drawDirtyLayers(10, 0, 0);
			fillPanels();
		}
	}


	private static int countSegments(int chunkId) {
		byte[] data = readChunk(chunkId);
		int count = 0;
		int segmentLength;

		// each segment starts with a length byte followed by that many 16-bit values
		for (int pos = 0; pos < data.length; pos += segmentLength << 1) {
			int lengthPos = pos++;
			segmentLength = data[lengthPos] & 255;
			count++;
		}

		return count;
	}



	private static void loadSection(int index, int type) {
		byte[] data = readChunk(index);
		int[] counts = new int[9];
		int kind1;
		// Each record is one length byte followed by that many 16-bit words, and the id is the
		// first word. A record with length 3 takes 7 bytes.
		for (int pos = 0; pos < data.length; pos += kind1 << 1) {
			int pos1 = pos++;
			Object placeholder = null;
			kind1 = data[pos1] & 255;
			short id = (short) readShort(data, pos);
			// This first pass only counts records per kind (0 to 8), so each table can be
			// allocated at its exact size.
			++counts[opTable[offsets[id] + 2]];
		}
		recordCursor = 0;
		for (int pos = 0; pos < 9; ++pos) recordCursor += counts[pos];
		if (dialogData == null) {
			dialogData = new Object[4][][];
			backupData = new Object[4][][];
			actorData = new Object[4][][];
			actionTable = new Object[4][][];
			recordsE = new Object[4][][];
			recordsF = new Object[4][][];
			recordsG = new Object[4][][];
			pendingIds = new short[4][];
		}
		// The shared record table and activeCount are created once per layer. Later calls for the
		// same layer only allocate their own typed table.
		if (dialogData[currentLayer] == null) {
			activeCount = 0;
			dialogData[currentLayer] = new Object[recordCursor][];
		}
		if (type == 24) backupData[currentLayer] = new Object[counts[3]][];
		// Kinds 1 and 2 share the actor table. The flag set after appending records whether the
		// actor was kind 2.
		if (type == 25) actorData[currentLayer] = new Object[counts[1] + counts[2]][];
		if (type == 26) actionTable[currentLayer] = new Object[counts[6]][];
		if (type == 27) recordsE[currentLayer] = new Object[counts[7]][];
		if (type == 28) recordsF[currentLayer] = new Object[counts[5]][];
		if (type == 29) recordsG[currentLayer] = new Object[counts[8]][];
		recordCursor = 0;
		for (int pos = 0; pos < 9; ++pos) counts[pos] = 0;
		int kind2;
		// The stride matches the first pass. The extra pos++ for the length byte is undone by
		// --pos before the switch.
		for (int pos = 0; pos < data.length; pos += (kind2 << 1) + 1) {
			int pos1 = pos++;
			Object placeholder = null;
			kind2 = data[pos1] & 255;
			short id = (short) readShort(data, pos);
			int kind = opTable[offsets[id] + 2];
			--pos;
			switch (type) {
			case 24:
				if (kind == 4) {
					// all records of kind 4 in a layer share one row
					if (dataRows[currentLayer] != null) dialogData[currentLayer][recordCursor] = dataRows[currentLayer];
					else {
						dialogData[currentLayer][recordCursor] = createRecord();
						dataRows[currentLayer] = dialogData[currentLayer][recordCursor];
					}
					Object[] rec = dataRows[currentLayer];
					loadRecord(rec, data, pos);
					++recordCursor;
					if (isSpecialKind(rec)) ++activeCount;
					continue;
				} else if (appendRecord(pos, backupData[currentLayer], 3, kind, counts, data)) continue;
				continue;
			case 25:
				if (appendRecord(pos, actorData[currentLayer], 1, kind, counts, data))
					((boolean[]) dialogData[currentLayer][recordCursor - 1][1])[0] = kind == 2;
				continue;
			case 26:
				if (appendRecord(pos, actionTable[currentLayer], 6, kind, counts, data)) continue;
				continue;
			case 27:
				if (appendRecord(pos, recordsE[currentLayer], 7, kind, counts, data)) continue;
				continue;
			case 28:
				if (appendRecord(pos, recordsF[currentLayer], 5, kind, counts, data)) continue;
				continue;
			case 29:
				if (appendRecord(pos, recordsG[currentLayer], 8, kind, counts, data)) continue;
				continue;
			}
		}
	}


	/**
	 * recordCursor advances even when the record is rejected, so dialogData indices stay aligned
	 * with record order in the chunk. For slot 1, kind 2 is accepted as well as kind 1.
	 */
	private static boolean appendRecord(int pos, Object[][] table, int slot, int kind, int[] counts, byte[] data) {
		if (slot != kind) {
			if (slot == 1) {
				if (kind == 2) {
				} else {
					++recordCursor;
					return false;
				}
			} else {
				++recordCursor;
				return false;
			}
		}
		dialogData[currentLayer][recordCursor] = createRecord();
		table[counts[slot]] = dialogData[currentLayer][recordCursor];
		Object[] rec;
		loadRecord(rec = table[counts[slot]], data, pos);
		++counts[slot];
		++recordCursor;
		if (isSpecialKind(rec)) ++activeCount;
		return true;
	}


	/**
	 * Replaces the raw id in rec[3][0] with a dense index in first-seen order. Raw ids 7, 3, 7
	 * become 0, 1, 0, and pendingIds holds {7, 3}. activeCount counted duplicates during loading,
	 * so ids is large enough.
	 */
	private static void compactIds() {
		short[] ids = new short[activeCount];
		activeCount = 0;
		for (int idx = 0; idx < dialogData[currentLayer].length; ++idx) {
			Object[] rec;
			if (dialogData[currentLayer][idx] != null && isSpecialKind(rec = dialogData[currentLayer][idx])) {
				int found;
				for (found = 0; found < activeCount && ids[found] != ((short[]) rec[3])[0]; ++found) {}
				if (found < activeCount) ((short[]) rec[3])[0] = (short) found;
				else {
					ids[activeCount] = ((short[]) rec[3])[0];
					((short[]) rec[3])[0] = (short) activeCount;
					++activeCount;
				}
			}
		}
		pendingIds[currentLayer] = new short[activeCount];
		System.arraycopy(ids, 0, pendingIds[currentLayer], 0, activeCount);
	}


	/**
	 * Joins the pending ids of all four layers into entries. backupData indices are shifted by the
	 * layer's offset: if layer 0 has 2 ids, layer 1 indices 0 to 2 become 2 to 4. If there are no
	 * ids at all, entries is left unchanged.
	 */
	private static void buildEntries() {
		int total = 0;
		for (int layer = 0; layer < 4; ++layer)
			if (pendingIds[layer] != null)
				total += pendingIds[layer].length;
		if (total < 1) return;
		entries = new Sprite[total];
		int offset = 0;
		for (int layer = 0; layer < 4; ++layer) {
			int length;
			if (pendingIds[layer] != null && (length = pendingIds[layer].length) >= 1) {
				short firstId = pendingIds[layer][0];
				byte tile = tileData2[firstId];
				if (length >= 3) loadBank(tile);
				for (int i = 0; i < length; ++i) {
					short id = pendingIds[layer][i];
					entries[i + offset] = loadSprite(id, -1, false, false);
					entries[i + offset].setPalette(getY(dataRows[currentLayer], 3));
				}
				if (length >= 3) altLayers[tile] = null;
				int length1 = backupData[layer].length;
				for (int i = 0; i < length1; ++i)
					((short[]) backupData[layer][i][3])[0] += offset;
				offset += length;
				// Clearing the pending ids keeps a later call from adding them again.
				pendingIds[layer] = null;
			}
		}
	}


	private static void loadScripts(int index) {
		byte[] data = readChunk(index);
		Object placeholder = null;
		if (data.length > 0) {
			focusRow = -1;
			int p = 0;
			short count;
			// The script count is a signed byte, so at most 127 scripts can be read.
			frameTable = new byte[count = (short) data[p++]][][];
			scriptIds = new short[count];
			frameChecksums = new int[count][];
			objectIds = new int[count][];
			resumePoints = new int[count][];
			scriptFlags = new byte[count][];
			for (int i = 0; i < count; ++i) {
				scriptIds[i] = (short) ((data[p] & 255) + ((data[p + 1] & 255) << 8));
				p += 2;
				byte frames = data[p++];
				p += 2;
				frameTable[i] = new byte[frames][];
				frameChecksums[i] = new int[frames];
				objectIds[i] = new int[frames];
				resumePoints[i] = new int[frames];
				scriptFlags[i] = new byte[frames];
				for (int j = 0; j < frames; ++j) {
					int start = p;
					byte flag = data[p++];
					scriptFlags[i][j] = data[p++];
					if (flag == 2) {
						int objectId = (data[p] & 255) + ((data[p + 1] & 255) << 8);
						objectIds[i][j] = objectId;
						p += 2;
					}
					short size = (short) ((data[p] & 255) + ((data[p + 1] & 255) << 8));
					p += 2;
					int codeStart = p;
					for (int k = 0; k < size; ++k) {
						p += 2;
						byte argCount = data[p++];
						for (int m = 0; m < argCount; ++m) {
							short code = (short) ((data[p] & 255) + ((data[p + 1] & 255) << 8));
							p += 2;
							// skip over the operands of this opcode
							if (code >= 100) p += commandLengths[code - 100];
							else {
								switch (code) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									p += 2;
									p += 2;
									break;
								case 13:
									++p;
									p += 2;
									p += 2;
									break;
								case 22:
								case 32:
								case 42:
									++p;
									break;
								case 23:
								case 24:
								case 43:
								case 44:
									p += 4;
									break;
								case 34:
								case 35:
								case 36:
									// Operand size for codes 34 to 36 is one to three words plus
									// one extra word: 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
									p += ((code - 34) % 3 + 1 << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									// Codes 37 to 39 skip one to three words: 37 skips 2 bytes, 38
									// skips 4 and 39 skips 6.
									p += (code - 34) % 3 + 1 << 1;
									break;
								}
							}
						}
					}
					int size2 = p - start;
					// frame bytes followed by the code offset as two trailing bytes
					frameTable[i][j] = new byte[size2 + 2];
					frameChecksums[i][j] = codeStart - start;
					System.arraycopy(data, start, frameTable[i][j], 0, size2);
					frameTable[i][j][size2] = (byte) frameChecksums[i][j];
					frameTable[i][j][size2 + 1] = (byte) (frameChecksums[i][j] >> 8);
				}
			}
			scriptStates = new short[count];
			suspended2 = false;
			hasPending = false;
			for (int i = 0; i < scriptStates.length; ++i) scriptStates[i] = -1;
			for (int i = 0; i < scriptIds.length; ++i) {
				byte[][] frameData = frameTable[i];
				for (int j = 0; j < frameData.length; ++j) {
					byte[] frame = frameData[j];
					frameChecksums[i][j] = (frame[frame.length - 2] & 255)
							+ ((frame[frame.length - 1] & 255) << 8);
				}
			}
			commandCode = -1;
			suspended = false;
			dirty = false;
		}
		if (recordsE[currentLayer] != null) {
			commandTable = new int[recordsE[currentLayer].length][];
			for (int i = 0; i < recordsE[currentLayer].length; ++i) {
				int[][] cmdTable = commandTable;
				int idx = i;
				int slotIdx = indexOfSlotId(getY(recordsE[currentLayer][i], 7));
				// A record whose script has no live track keeps a row with no conditions.
				cmdTable[idx] = new int[2];
				if (scriptIds != null) {
					int s = slotIdx;
					int[] cmdList = cmdTable[idx];
					byte[][] frameData = frameTable[s];
					for (int j = 0; j < frameData.length; ++j) {
						int unused = 0;
						byte[] frame = frameData[j];
						if (frameChecksums[s][j] < frame.length - 2) {
							int q = frameChecksums[s][j];
							q += 2;
							byte count2 = frame[q++];
							int cursorA = 0;
							int cursorB = 0;
							// resume point: low 16 bits hold the command index, high bits the byte offset
							if ((resumePoints[s][j] & 65535) != 0) {
								cursorB = resumePoints[s][j] & 65535;
								q = resumePoints[s][j] >> 16;
								// A resume point is consumed once. Clearing it makes the next
								// rebuild start from the first command.
								resumePoints[s][j] = 0;
							}
							int cmdCount = 0;
							cmdList = new int[count2 + 2];
							for (int k = cursorB; k < count2; ++k) {
								short op = (short) ((frame[q] & 255) + ((frame[q + 1] & 255) << 8));
								q += 2;
								if (op == 141 || op == 142 || op == 143 || op == 144 || op == 145 || op == 146) {
									int width = 1;
									short arg1 = (short) readShort(frame, q);
									q += 2;
									short arg2 = (short) readShort(frame, q);
									q += 2;
									if (op == 142) {
										width = 2;
										short arg3 = (short) readShort(frame, q);
										q += 2;
										// For op 142 only the low byte of arg1 is kept. arg3 is
										// merged into arg2.
										arg2 |= arg3;
										arg1 &= 255;
									} else if (op == 143) width = 4;
									else if (op == 146) width = 7;
									else if (op == 144 || op == 145) {
										width = op == 144 ? 5 : 6;
										short arg3 = (short) readShort(frame, q);
										q += 2;
										// For ops 144 and 145, arg2 becomes arg2 shifted left 8
										// bits, combined with arg3.
										arg2 = (short) (arg2 << 8 | arg3);
									}
									// The first argument to packCondition is a tag that evaluateTriggers
									// matches against. setAttribute passes 4 and swapCell passes
									// 1, so entries from ops 143 and 141 line up with those
									// events.
									cmdList[cmdCount++] = packCondition(width, arg1, arg2);
								}
							}
						}
					}
					cmdTable[idx] = cmdList;
				}
				cmdTable = commandTable;
				idx = i;
				// The last two slots of each command list hold the record index and field 8 of the
				// record. This is why the list is sized count2 + 2.
				int last = commandTable[i].length - 2;
				cmdTable[idx][last] = i;
				cmdTable[idx][last + 1] = getY(recordsE[currentLayer][i], 8);
			}
		}
	}

	private static void setAttribute(int index, int attr, int value) {
		// Triggers run only when the attribute actually changes.
		if (getX(dialogData[currentLayer][index], 6) != attr) {
			setX(dialogData[currentLayer][index], 6, attr);
			int packedValue = packCondition(4, attr, value);
			evaluateTriggers(commandTable, packedValue, -1);
		}
	}


	private static void updateSelection() {
		if (actorData[currentLayer] == null) return;
		int oldHover = hoverIndex;
		hoverIndex = -1;
		int length = actorData[currentLayer].length;
		int counter = 0;
		int row = activeSlot << 3;
		int trigger = 0;
		for (int i = 0; i < length; ++i) {
			int idx = i;
			int hit = 0;
			short kind = getY(actorData[currentLayer][idx], 5);
			short flags = getX(actorData[currentLayer][idx], 6);
			int flagged = 0;
			// Only actors with flag bit 2 take part. When currentKind is 0, kind 11 also matches.
			if ((flags & 2) != 0 && (currentKind != 0 ? getY(actorData[currentLayer][idx], 5) == currentKind
					: (getY(actorData[currentLayer][idx], 5) == currentKind || getY(actorData[currentLayer][idx], 5) == 11))) {
				int ay = anchorY3;
				// Converts the actor's offset to screen space, using the camera and half of
				// anchorY, before the rectangle test.
				int py = anchorX2 + (computeOffset(actorData[currentLayer][i]) - (cameraX - (anchorY >> 1)));
				if (kind == 4) {
					// The kind-4 hit fires on the (count - 1)th matching actor. Setting counter to
					// 1000 and suspended stops it firing again.
					if (4 == currentKind && cellCount2[row] > 1 && !suspended) {
						if (cellCount2[row] - 1 > 0) {
							if (++counter == cellCount2[row] - 1) {
								counter = 1000;
								{
									hit = 1;
									trigger = 1;
									suspended = true;
								}
							}
						}
					}
				} else {
					int hitFlag;
					// Kinds 6, 7 and 8 hit on kind alone, with no position test.
					if (kind == 6 || kind == 7 || kind == 8) {
						if (kind == currentKind || (kind == 11 && currentKind == 0)) hitFlag = 1;
						else hitFlag = 0;
						hit = hitFlag;
					} else {
						short left = getX(actorData[currentLayer][idx], 2);
						short top = getX(actorData[currentLayer][idx], 3);
						short width = getY(actorData[currentLayer][idx], 3);
						short height = getY(actorData[currentLayer][idx], 4);
						short rectWidth = width;
						short rectTop = top;
						short rectLeft = left;
						int testY = ay;
						int testX = py;
						int inside;
						// The bounds are strict, so a point exactly on an edge is outside.
						if (rectLeft < testX && rectLeft + rectWidth > testX && rectTop < testY && rectTop + height > testY) inside = 1;
						else inside = 0;
						hit = inside;
					}
				}
				if (hit != 0)
					if (kind == currentKind || (kind == 11 && currentKind == 0)) {
						hoverIndex = idx;
						// The first hit wins.
						break;
					}
			}
		}
		// These kinds are one-shot. currentKind goes back to 0 after each scan.
		if (4 == currentKind || 6 == currentKind || 7 == currentKind || 8 == currentKind) {
			currentKind = 0;
		}
		if (hoverIndex != -1) {
			short kind = getY(actorData[currentLayer][hoverIndex], 9);
			if (oldHover != hoverIndex) {
				setStateValue(10, 2, kind);
				setPlayerState(0);
				if (lastAnim != kind) lastAnim = kind;
				if (currentKind == 0 || currentKind == 11) {
					setCommandMask(1);
					if (activeSlot == 1) {
						updateSlots();
						setStateValue(10, 2, kind);
						setPlayerState(1);
						if (lastAnim != kind) lastAnim = kind;
					}
				}
				handleTrigger(getY(actorData[currentLayer][hoverIndex], 7));
				if (trigger != 0) {
					// After a kind-4 trigger the previous hover is restored, so the next scan can
					// report a change again.
					hoverIndex = oldHover;
					return;
				}
			}
		} else {
			if (oldHover != -1 && (currentKind == 0 || currentKind == 11)) setCommandMask(0);
			if (!isAtTarget()) {
				setStateValue(10, 2, -1);
				setPlayerState(0);
				if (lastAnim != -1) lastAnim = -1;
			}
		}
	}


	/**
	 * Cells are 12 shorts apart in cellHp. Triggers run even when the value does not change,
	 * unlike setAttribute.
	 */
	private static int swapCell(int cell, int value) {
		int index = cell * 12;
		short old = cellHp[index];
		cellHp[index] = (short) value;
		int packedValue = packCondition(1, value, cell);
		evaluateTriggers(commandTable, packedValue, -1);
		return old;
	}


	private static void handleTrigger(int value) {
		if (value != -1) {
			// With active slots, the first call for an idle or unknown script only focuses it. A
			// second call with the same value selects it.
			if (hasActiveSlots() && focusRow == -1) {
				int slotIdx;
				if ((slotIdx = indexOfSlotId(value)) <= -1
						|| scriptStates == null
						|| slotIdx >= scriptStates.length
						|| scriptStates[slotIdx] < 0)
					focusRow = indexOfSlotId(value);
			} else if (focusRow != -1 && focusRow == indexOfSlotId(value)) {
				selectSlot(focusRow);
				focusRow = -1;
			} else selectSlot(indexOfSlotId(value));
		}
	}

	private static void queueAction(int value) {
		if (animCurves != null && value != -1) {
			levelTypes[stateIndex] = value;
			applyAction(stateIndex);
		}
	}

	private static void applyAction(int index) {
		if (levelTypes[index] != -1) {
			dirtyMasks[levelTypes[index]] |= 1;

			// The cursor moves only when no delay is pending.
			if (delayTimer == 0) setCursor(animCurves[levelTypes[index]][0], animCurves[levelTypes[index]][1]);

			// Negative commandState values are left as they are.
			if (commandState > -1) commandState = 0;
		}
	}

	/**
	 * actorTable rows are groups of 8 shorts with the key first. The bit set is the group index,
	 * and only the first match is marked.
	 */
	private static void markFlagByKey(int index, int key) {
		int length = actorTable[index].length;
		int bit = 0;
		for (int i = 0; i < length; i += 8) {
			if (actorTable[index][i] == key) {
				dirtyMask[index] |= 1 << bit;
				return;
			}
			++bit;
		}
	}

	private static void setStateValue(int slot, int field, int value) {
		// Field f starts at f * 8, and its value is at offset 1. The row is marked dirty only on
		// change.
		int pos = (field << 3) + 1;
		if (actorTable[slot][pos] != value) {
			actorTable[slot][pos] = (short) value;
			setFlagBits(slot, field, 8192, 0);
		}
	}

	private static void setPlayerState(int state) {
		// Offset 16 is the value of field 2, the same slot setStateValue(10, 2, …) writes.
		actorTable[10][16] = (short) state;
		setFlagBits(10, 2, 8192, 0);
	}

	private static void setFlagBits(int row, int col, int bits, int mask) {
		// Flags sit at offset 2 of each group. mask bits are cleared before bits are set, and col
		// must be below 32 to fit in dirtyMask.
		int pos = (col << 3) + 2;
		dirtyMask[row] |= 1 << col;
		actorTable[row][pos] &= ~(short) mask;
		actorTable[row][pos] |= (short) bits;
	}

	private static void setFields(int row, int col, int v1, int v2, int v3, int v4) {
		int pos = col << 3;
		dirtyMask[row] |= 1 << col;
		actorTable[row][pos + 3] = (short) v1;
		actorTable[row][pos + 4] = (short) v2;
		actorTable[row][pos + 5] = (short) v3;
		actorTable[row][pos + 6] = (short) v4;
	}



	private static void handleScriptExit(int mode, int target) {
		switch (mode) {
			// -1 reuses the stored prevSlot as the result; mode 3 returns result 1.
			case -1:
				handleScriptExit(1, prevSlot);
				return;
			case 0:
				finishScript(target);
				return;
			case 1:
				{
					int runMode = 1;
					// unwind the stack down to the nearest frame of type 1
					while (stateIndex > 0 && (stateFlags[stateIndex] & 0x7fffffff) != 1) {
						popState();
					}
					// The result int goes to the saved offset of the frame above the top, and the
					// script resumes just past it.
					dataPos = dataOffsets[stateIndex + 1];
					writeInt(dataBuffer, dataPos, target);
					dataPos += 4;
					// Result 3 resumes in run mode 4, any other result in mode 1.
					if (target == 3) {
						runMode = 4;
					}
					changeState(runMode, false);
					return;
				}
			case 2:
				{
					// Writes the result without unwinding or resuming the script.
					dataPos = dataOffsets[stateIndex + 1];
					writeInt(dataBuffer, dataPos, target);
					dataPos += 4;
					break;
				}
			case 3:
				handleScriptExit(1, 1);
				return;
			default:
				break;
		}
	}


	/**
	 * Returns the first qualifying unit after current, else the lowest one, else -1. A unit
	 * qualifies when field 5 is not 4, 6, 7 or 8 and byte field 6 has bit 2 set.
	 */
	private static int nextSelectableTarget(int current) {
		int first = -1;
		int length = actorData[currentLayer].length;
		for (int index = 0; index < length; index++) {
			if (getY(actorData[currentLayer][index], 5) != 4 && getY(actorData[currentLayer][index], 5) != 6
					&& getY(actorData[currentLayer][index], 5) != 7
					&& getY(actorData[currentLayer][index], 5) != 8
					&& (getX(actorData[currentLayer][index], 6) & 2) == 2) {
				if (index > current) {
					return index;
				}
				if (first == -1) {
					first = index;
				}
			}
		}
		return first;
	}


	private static void updateSlots() {
		if (activeSlot == 1) {
			// Per slot, short 0 is a count and short 7 an object id or -1.
			for (int slot = 0; slot < cellCount2.length / 8; slot++) {
				int base = slot << 3;
				short objectId;
				if ((objectId = cellCount2[base + 7]) != -1 && cellCount2[base] > 0) {
					Object[] object = findRecordById(objectId);
					short owner = -1;
					if (object != null) {
						owner = (short) indexOfRecordById(getX(object, 1));
					}
					// The first slot held by the active character is used and the method returns;
					// otherwise states 12 and 13 are set and 13 gets -1. Both paths set flag bit 1
					// of object 10.
					if (owner != -1 && owner == hoverIndex && canInteract()) {
						buildInventoryPage(slot);
						buildSummaryPage();
						hideItem(10, 12);
						hideItem(10, 13);
						dirtyMasks[10] |= 1;
						return;
					}
				}
			}
			showItem(10, 12);
			showItem(10, 13);
			setStateValue(10, 13, -1);
			dirtyMasks[10] |= 1;
		}
	}


	private static void saveRecord() {
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveData, 0, sectionOffset(29));
		} catch (Exception ex) {
			return;
		} finally {
			// store is still null if opening failed; that exception is swallowed here.
			try {
				store.closeRecordStore();
			} catch (Exception ex) {}
			System.gc();
		}
	}


	private static boolean hasSaveData() {
		// A nonzero header byte means some section was stored; progress bit 1 hides the save
		// regardless.
		if ((flagsWord2 & 1) != 1) {
			short headerSize = saveSectionSizes[0];
			for (int index = 0; index < headerSize; index++) {
				if (saveData[index] != 0) {
					return true;
				}
			}
		}
		return false;
	}


	private static void resetSaveData() {
		short headerSize = saveSectionSizes[0];
		for (int index = 0; index < headerSize; index++) {
			saveData[index] = 0;
		}
		int length = saveData.length;
		// Filling with 66 makes loadBytes skip every byte of a section not stored since this
		// reset.
		for (int index = headerSize; index < length; index++) {
			saveData[index] = 66;
		}
	}


	private static void storeAllSections() {
		for (int section = 1; section < 7; section++) {
			storeSection(section);
		}
	}


	private static void loadAllSections() {
		for (int section = 1; section < 7; section++) {
			loadSection(section);
		}
	}


	private static void storeChapterSections() {
		// Only chapters 0 to 3 have a progress section (8 to 11); section 1 is not included.
		if (activeSlot >= 0 && activeSlot < 4) {
			storeSection(2);
			storeSection(8 + activeSlot);
			storeSection(3);
			storeSection(4);
			storeSection(5);
			storeSection(6);
			return;
		}
	}


	private static void loadChapterSections() {
		if (activeSlot >= 0 && activeSlot < 4) {
			// Chapter is restored first, so the 8 + chapter argument and blockData[chapter]
			// both use the loaded chapter, not the previous one.
			loadSection(2);
			loadSection(8 + activeSlot);
			loadSection(3);
			loadSection(4);
			loadSection(5);
			loadSection(6);
			return;
		}
	}


	/**
	 * With sizes 12, 2, 2, section 2 starts at 14 and section 3 at 16.
	 */
	private static int sectionOffset(int section) {
		int offset = 0;
		for (int index = 0; index < section; index++) {
			offset += saveSectionSizes[index];
		}
		return offset;
	}


	private static void storeBytes(short[] values, int start, int step, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			saveData[offset] = (byte) values[start];
			offset++;
			start += step;
		}
	}


	/**
	 * length counts bytes, so length / 2 shorts are written; returns the offset after the last
	 * one.
	 */
	private static int storeShorts(short[] values, int start, int step, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			writeShort(saveData, offset, values[start]);
			offset += 2;
			start += step;
		}
		return offset;
	}


	private static int loadShorts(short[] values, int start, int step, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			short value;
			// 66 marks an unwritten entry
			if ((value = (short) readShort(saveData, offset)) != 66) {
				values[start] = value;
			}
			offset += 2;
			start += step;
		}
		return offset;
	}


	private static void loadBytes(short[] values, int start, int step, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			int value;
			if ((value = saveData[offset] & 0xff) != 66) {
				// Only the low byte is replaced; the high byte keeps its current value, and a
				// stored byte of 66 is skipped.
				values[start] &= ~0xff;
				values[start] |= value;
			}
			offset++;
			start += step;
		}
	}


	private static void storeSection(int section) {
		int offset = sectionOffset(section);
		short size = saveSectionSizes[section];
		if (section == 1) {
			writeShort(saveData, offset, flagsWord2);
		} else if (section == 2) {
			writeShort(saveData, offset, activeSlot);
		} else if (section == 3) {
			storeBytes(cellCount2, 0, 8, offset, size);
		} else if (section == 4) {
			storeBytes(cellCount2, 1, 8, offset, size);
		} else if (section == 5) {
			// Section 5 has a fixed 324-byte layout whatever its table size: 84 low bytes of field
			// 2 for units 0..83, then 168 bytes holding field 0 of the same units as shorts, then
			// 72 bytes holding the 36 shorts from index 1008 (84 * 12) on.
			storeBytes(cellHp, 2, 12, offset, 84);
			offset += 84;
			int next = storeShorts(cellHp, 0, 12, offset, 168);
			storeShorts(cellHp, 1008, 1, next, 72);
		} else if (section == 6) {
			// Null rows are skipped here and when loading, so the row layout must match at load
			// time.
			for (int row = 0; row < charTable.length; row++) {
				if (charTable[row] != null) {
					for (int column = 0; column < charTable[row].length; column++) {
						writeShort(saveData, offset, charTable[row][column]);
						offset += 2;
					}
				}
			}
		} else if (section >= 8 && section < 12) {
			// Always the current chapter's progress bytes, whatever section was passed; the rest
			// is byte field 6 of the first objects of the loaded map, so a level must be loaded.
			for (int index = 0; index < blockData[activeSlot].length; index++) {
				saveData[offset++] = blockData[activeSlot][index];
			}
			for (int index = 0; index < size - blockData[activeSlot].length; index++) {
				Object[] object = dialogData[currentLayer][index];
				saveData[offset++] = (byte) getX(object, 6);
			}
		}
		// mark the section as written
		saveData[section - 1] = 1;
	}


	private static void loadSection(int section) {
		if (saveData[section - 1] == 0) {
			return;
		}
		int offset = sectionOffset(section);
		short size = saveSectionSizes[section];
		if (section == 1) {
			short value;
			if ((value = (short) readShort(saveData, offset)) != 66) {
				// Clearing then or-ing replaces flagsWord2 with the stored value.
				flagsWord2 = (short) ((flagsWord2 &= ~0xffff) | value);
				return;
			}
		} else {
			if (section == 2) {
				short value;
				if ((value = (short) readShort(saveData, offset)) != 66) {
					activeSlot = value;
				}
				return;
			}
			if (section == 3) {
				loadBytes(cellCount2, 0, 8, offset, size);
				return;
			}
			if (section == 4) {
				loadBytes(cellCount2, 1, 8, offset, size);
				return;
			}
			if (section == 5) {
				// Must mirror the layout written by storeSection byte for byte.
				loadBytes(cellHp, 2, 12, offset, 84);
				offset += 84;
				int next = loadShorts(cellHp, 0, 12, offset, 168);
				loadShorts(cellHp, 1008, 1, next, 72);
				return;
			}
			if (section == 6) {
				if (charTable == null) {
					return;
				}
				for (int row = 0; row < charTable.length; row++) {
					if (charTable[row] != null) {
						for (int column = 0; column < charTable[row].length; column++) {
							charTable[row][column] = (short) readShort(saveData, offset);
							offset += 2;
						}
					}
				}
			} else if (section >= 8 && section < 12) {
				for (int index = 0; index < blockData[activeSlot].length; index++) {
					blockData[activeSlot][index] = saveData[offset++];
				}
				for (int index = 0; index < size - blockData[activeSlot].length; index++) {
					Object[] object = dialogData[currentLayer][index];
					setX(object, 6, saveData[offset]);
					offset++;
				}
			}
		}
	}


	private static void clearShorts(short[] values, int ignored) {
		for (int index = 0; index < values.length; index++) {
			values[index] = -1;
		}
	}


	private static short[][] readShortArrays(DataInputStream stream, int type) {
		try {
			int count;
			// The stream is count-prefixed; any failure returns null, dropping arrays already
			// read.
			short[][] arrays = new short[count = stream.readInt()][];
			for (int index = 0; index < count; index++) {
				arrays[index] = readShortArray(stream, type);
			}
			return arrays;
		} catch (Exception ex) {
			return null;
		}
	}


	// writes value as 8 right-aligned ASCII digits, optionally grouped by separator
	private static void formatNumber(int value, byte[] digits, int minDigits, char separator) {
		for (int index = 0; index < digits.length; index++) {
			digits[index] = 0;
		}
		if (value == 0 && minDigits == 1) {
			digits[7] = 48;
			return;
		}
		// 12345 with separator ',' gives "12,345" in the last six bytes and zero bytes before it;
		// 5 with minDigits 3 gives "005". Separators fall on indices 4 and 0, and digits needs at
		// least 8 bytes.
		for (int index = 7; index >= 0; index--) {
			if (value <= 0 && index < 8 - minDigits) {
				digits[index] = 0;
			} else if (separator != '\0' && (8 - index) % 4 == 0) {
				digits[index] = (byte) separator;
			} else {
				digits[index] = (byte) (48 + value % 10);
				value /= 10;
			}
		}
	}


	private static void storeCamera() {
		// X values go in the high 16 bits and Y in the low 16; negatives keep only their low 16
		// bits, so reading back must sign-extend. Only entry 1 is written.
		matrix[1][0] = ((anchorX2 & 0xffff) << 16) + (anchorY3 & 0xffff);
		matrix[1][1] = 0 + (worldWidth & 0xffff);
		matrix[1][2] = ((bonusX & 0xffff) << 16) + (bonusY & 0xffff);
		matrix[1][4] = cursorFlags;
		matrix[1][3] = ((cameraX & 0xffff) << 16) + (cameraY & 0xffff);
	}


	private static void resetCameraStates() {
		for (int index = 0; index < 2; index++) {
			// -1 marks both entries empty.
			matrix[index][0] = -1;
			matrix[index][1] = -1;
			matrix[index][2] = -1;
			matrix[index][4] = -1;
			matrix[index][3] = -1;
		}
	}


	private static int accelerate(int speed, int keyPositive, int keyNegative, int ignored) {
		int result;
		if (isKeyDown(keyPositive)) {
			if (speed < 0) {
				speed = 0;
			}
			// With elapsed 50 this adds 3072 * 50 / 1000 = 153. The opposite key first drops
			// speed to 0; no key stops at once.
			result = speed + 3072 * elapsed / 1000;
		} else if (isKeyDown(keyNegative)) {
			if (speed > 0) {
				speed = 0;
			}
			result = speed - 3072 * elapsed / 1000;
		} else {
			result = 0;
		}
		return clamp(result, -3584, 3584);
	}


	// fills clipRect with x, y, width, height in pixels
	private static void decodeFrame(Sprite sprite, int frame, int animation) {
		int[] rect = clipRect;
		if (frame >= 0) {
			sprite.getAnimFrameRect(rect, frame, animation, 0, 0);
		} else {
			sprite.getAnimationRect(rect, animation, 0, 0, 0, 0, 0);
		}
		for (int index = 0; index < 4; index++) {
			// Coordinates come in 1/256 units: 2560 and 7680 become 10 and 30, giving width 20.
			// The shared clipRect is overwritten by the next call.
			rect[index] >>= 8;
		}
		rect[2] -= rect[0];
		rect[3] -= rect[1];
	}


	private static int wrap(int value, int max) {
		// One step past either end wraps (-1 gives max, max + 1 gives 0); further out it clamps,
		// so -5 with max 3 gives 0.
		if (value < 0) {
			value = clamp(max - (0 - (value + 1)), 0, max);
		} else if (value > max) {
			value = clamp(0 + (value - 1 - max), 0, max);
		}
		return value;
	}


	private static int clamp(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}


	private static boolean scrollTextDown() {
		if (textScroll + pageLines[textPage] < textLineCount) {
			// textPage is not advanced here; layoutMessage recomputes it from textScroll.
			textScroll += pageLines[textPage];
			return true;
		}
		return false;
	}


	private static boolean canScrollText() {
		if (textScroll + pageLines[textPage] < textLineCount) {
			return true;
		}
		return false;
	}


	private static void layoutMessage() {
		// queuePos is 1-based.
		byte[] text = getDataBlock(currentId = queueItems[queuePos - 1]);
		textLineCount = sprites[0].countLines(text, boxWidth - 46);
		boxHeight = 42;
		panelY = 25;
		int lines;
		int evenPages = (lines = textLineCount) % 3 == 0 ? 1 : 0;
		int pageCount = lines / 3 + (evenPages != 0 ? 0 : 1);
		textPage = 0;
		int shownLines = 0;
		// split the text into pages of three lines, avoiding a single-line last page
		for (int page = 0; page < pageCount; page++) {
			pageLines[page] = 3;
			// 7 lines give pages of 3, 2, 2 and 4 lines give 2, 2; one line stays one page.
			// pageLines needs an entry per page.
			if (page == pageCount - 1 && lines % 3 == 1 && page > 0) {
				pageLines[page] = (byte) (lines % 3 + 1);
				pageLines[page - 1] = 2;
			}
			// textPage ends as the count of pages lying before textScroll.
			if (shownLines < textScroll) {
				shownLines += pageLines[page];
				textPage++;
			}
		}
		setCursor(cursor >= 0 ? 10 : 8, 0);
		// No up arrow on the first page of the last message; the down arrow shows only while lines
		// remain. An arrow starts only when its handle is -1, so it is never doubled.
		if (textScroll == 0 && queuePos >= queueEnd) {
			if (fontStyle != -1) {
				removeSprite(fontStyle);
				showSprite(fontStyle);
				fontStyle = -1;
			}
			if (canScrollText()) {
				if (downArrowAnim == -1) {
					downArrowAnim = createSprite(overlays[1], 0, 0, 0, 3, 0, 2, false, false, -1, 0);
				}
			} else if (downArrowAnim != -1) {
				removeSprite(downArrowAnim);
				showSprite(downArrowAnim);
				downArrowAnim = -1;
			}
		} else {
			if (fontStyle == -1) {
				fontStyle = createSprite(overlays[1], 0, 0, 0, 2, 0, 2, false, false, -1, 0);
			}
			if (canScrollText()) {
				if (downArrowAnim == -1) {
					downArrowAnim = createSprite(overlays[1], 0, 0, 0, 3, 0, 2, false, false, -1, 0);
				}
			} else if (downArrowAnim != -1) {
				removeSprite(downArrowAnim);
				showSprite(downArrowAnim);
				downArrowAnim = -1;
			}
		}
		dirtyFlags |= 0xf;
	}


	private static void unloadLevel() {
		for (int index = 0; index < 4; index++) {
			dataRows[index] = null;
			dialogData[index] = null;
			backupData[index] = null;
			actorData[index] = null;
		}
		commandTable = null;
		if (entries != null) {
			for (int index = 0; index < entries.length; index++) {
				// After this, sections 8 to 11 cannot be stored or loaded until a level is loaded
				// again.
				entries[index].release();
			}
			entries = null;
		}
		releaseSlot(5);
		releaseSlot(4);
		resetFrames();
	}


	private static void setPosition(int x, int y) {
		anchorOffset = x;
		// Current and target match, so nothing moves toward an old target; 128 equals zoom's
		// initial value.
		anchorY = 128;
		anchorWidth = y;
		targetPosX = x;
		targetScale = 128;
		anchorY2 = y;
	}


	private static int countUnits(int team) {
		int count = 0;
		if (helpMode == 1) {
			for (int unit = 0; unit < 79; unit++) {
				// Unit 0 sits at index 48, so units 0..78 cover entries 4..82; the stats row is
				// the high byte of field 1 and column 13 the team.
				int base = (unit + 3 + 1) * 12;
				if (charTable[cellHp[base + 1] >> 8][13] == team && (0xff & cellHp[base] & 2) != 2
						&& (0xff & cellHp[base] & 1) != 1 && (0xff00 & cellHp[base] & 0x400) == 1024) {
					count++;
				}
			}
		} else if (helpMode == 2) {
			for (int unit = 0; unit < 79; unit++) {
				int base = (unit + 3 + 1) * 12;
				if (charTable[cellHp[base + 1] >> 8][13] == team && (cellHp[base] & 0x402) == 1026) {
					count++;
				}
			}
		}
		return count;
	}


	private static boolean hasStatFlag(int unit, int index) {
		// Reads the low byte of column index * 2.
		if ((charTable[unit][index << 1] & 0xff) == 1) {
			return true;
		}
		return false;
	}


	// collects matching unit indices from [from, to) into activeRows
	private static int filterUnits(int mask, int group, int from, int to) {
		int count = 0;
		layoutCount = 0;
		// A fresh array is allocated on every call; a range past the unit count yields 0 and no
		// results.
		if ((activeRows = new int[cellHp.length / 12]).length >= to && activeRows.length >= from) {
			for (; from < to; from++) {
				int base = from * 12;
				// Mask 0 picks units with flag 4 or 8 (and field 2 equal to 1 when
				// hasRecord); another mask needs all its bits, and group -1 accepts any
				// stats column 9.
				if (mask == 0) {
					if (hasRecord) {
						if (((0xff & cellHp[base] & 4) == 4 || (0xff & cellHp[base] & 8) == 8) && cellHp[base + 2] == 1) {
							// Indices pass through a byte cast, so they hold only up to 127.
							activeRows[layoutCount++] = (byte) from;
							count++;
						}
					} else if ((0xff & cellHp[base] & 4) == 4 || (0xff & cellHp[base] & 8) == 8) {
						activeRows[layoutCount++] = (byte) from;
						count++;
					}
				} else if ((cellHp[base] & mask) == mask) {
					if (group == -1) {
						activeRows[layoutCount++] = (byte) from;
						count++;
					} else if (group == charTable[cellHp[base + 1] >> 8][9]) {
						activeRows[layoutCount++] = (byte) from;
						count++;
					}
				}
			}
		}
		return count;
	}


	private static void filterUnitRange(int range, int mask, int group) {
		// Unit ranges, end exclusive: 0 is unit 2, 1 is 84..86, 2 is 4..82.
		if (range == 0) {
			filterUnits(mask, group, 2, 3);
			return;
		}
		if (range == 1) {
			filterUnits(mask, group, 84, 87);
			return;
		}
		if (range == 2) {
			filterUnits(mask, group, 4, 83);
		}
	}


	private static int countSelectable(int range) {
		if (range == 0) {
			return filterUnits(0, -1, 2, 3);
		}
		if (range == 1) {
			return filterUnits(0, -1, 84, 87);
		}
		if (range == 2) {
			return filterUnits(0, -1, 4, 83);
		}
		// An unknown range counts 0 and leaves activeRows unchanged.
		return 0;
	}



    /**
     * Resets the popup, the active row and columns 0 and 2 before rebuilding the panel for the
     * chosen menu kind. With no layout entries it returns before any dirty flags are set.
     */
    private static void paintMenuItem(final int slot, final int row) {
        popupSprite = null;
        popupFrame = 0;
        activeRow = -1;
        resetSlots(0);

        GameCanvas.channelB[0] = 0;
        GameCanvas.channelD[0] = 0;
        GameCanvas.channelE[0] = 0;
        GameCanvas.activeColumn = 0;
        resetSlots(2);

        GameCanvas.channelB[2] = 0;
        GameCanvas.channelD[2] = 0;
        GameCanvas.channelE[2] = 0;
        setFlagBits(levelTypes[row], getMenuSpacing(menuType), 2, 65535);
        if (layoutCount <= 0) {
            return;
        }
        // wrap keeps the requested slot within the available entries.
        activeRow = wrap(slot, layoutCount - 1);
        loadItemRect(levelTypes[row], 2);
        // The divider is drawn only when there is more than one entry to choose between.
        if (layoutCount > 1) {
            applyStyle(GameCanvas.clipRect[0] + 2, GameCanvas.clipRect[1] + GameCanvas.clipRect[3] / 2, GameCanvas.clipRect[0] + GameCanvas.clipRect[2] - 5 - 2, GameCanvas.clipRect[1] + GameCanvas.clipRect[3] / 2, 2);
        }
        final int n5 = activeRows[activeRow];
        // cellHp holds 12 shorts per row, and the character index is the high byte of field 1. A
        // value of 0x0305 selects charTable row 3.
        final int n7 = cellHp[n5 * 12 + 1] >> 8;
        final int n6 = levelTypes[row];
        if (menuType == 0) {
            setStateValue(n6, 5, charTable[n7][1]);
        }
        else if (menuType == 1) {
            addDefaultEntry(charTable[n7][3]);
            addDefaultEntry(charTable[n7][5]);
            addDefaultEntry(charTable[n7][7]);
            // The sprite id is offset from 84. Row 86 gives sprite 52.
            popupSprite = loadSprite(50 + (n5 - 84), 0, false, false);
            popupFrame = 0;
            setStateValue(n6, 8, charTable[n7][1]);
        }
        else if (menuType == 2) {
            selectedItem = activeRows[activeRow];
            final short n;
            if ((n = charTable[n7][11]) != -1) {
                popupSprite = loadSprite(53, 0, false, false);
                popupFrame = n;
            }
            setStateValue(n6, 8, charTable[n7][1]);
            setStateValue(n6, 3, activeRow + 1);
            setStateValue(n6, 5, layoutCount);
        }
        final int n3 = row;
        final int n8 = n7;
        setFlagBits(levelTypes[n3], getMenuSpacing(menuType), 2, 65535);
        // charTable rows are id/value pairs, walked from the last pair down to pair 7. A row of 20
        // shorts reads indices 19, 17 and 15.
        for (int i = charTable[n8].length / 2 - 1; i >= 7; --i) {
            if (hasStatFlag(n8, i)) {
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
            if (countUnits(charTable[cellHp[activeRows[activeRow] * 12 + 1] >> 8][13]) > 0) {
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
        return cursor - 3 + 84;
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
                    GameCanvas.activeLayer = 132;
                    GameCanvas.accel = 72;
                    GameCanvas.backBuffer2 = (GameCanvas.backBuffer = Image.createImage(128, GameCanvas.accel)).getGraphics();
                    break;
                }
                case 1:
                    GameCanvas.centerKeyX = createItemCode(2);
                    GameCanvas.centerKeyY = createItemCode(3);
                    GameCanvas.hitRight = createItemCode(2);
                    GameCanvas.hitBottom = createItemCode(3);
                    GameCanvas.barX = createItemCode(0);
                    GameCanvas.barY = createItemCode(1);
                    GameCanvas.downSlot = createItemCode(2);
                    GameCanvas.leftSlot = createItemCode(3);
                    GameCanvas.iconY = createItemCode(1);
                    GameCanvas.iconX = createItemCode(0);
                    GameCanvas.labelY = createItemCode(1);
                    GameCanvas.fireSlot = createItemCode(0);
                    break;
                case 2:
                    loadBank(n3);
                    break;
                case 3:
                    loadFontTables();
                    break;
                case 4:
                    GameCanvas.currentKind = 0;
                    GameCanvas.cameraBounds[0] = 0;
                    GameCanvas.cameraBounds[1] = 20;
                    GameCanvas.cameraBounds[2] = 128;
                    GameCanvas.cameraBounds[3] = 72;
                    // filterMask depends on bit 3 of flagsWord2.
                    GameCanvas.filterMask = (GameCanvas.flagsWord2 & 8) == 8 ? 19 : 3;
                    break;
                case 5: {
                    // n3 packs the slot in its high 16 bits and the sprite id in its low 16. (2 <<
                    // 16) | 49 puts sprite 49 in overlay slot 2.
                    final int slot = n3 >> 16;
                    final int id = n3 & 0xffff;
                    // The third loadSprite argument is false only when menuItems exists and
                    // marks this slot as 0.
                    if (GameCanvas.menuItems != null && GameCanvas.menuItems[slot] == 0) {
                        GameCanvas.overlays[slot] = loadSprite(id, -1, false, false);
                        break;
                    }
                    GameCanvas.overlays[slot] = loadSprite(id, -1, true, false);
                    break;
                }
                case 7:
                    loadArchiveIndex();
                    break;
                case 8: {
                    final byte[] data = readChunk(35);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.animCurves = readShortArrays(stream, 3);
                    GameCanvas.actorTable = readShortArrays(stream, 8);
                    GameCanvas.defaultSlot = readShortArray(stream, 14);
                    GameCanvas.choiceTables = readShortArrays(stream, 4);
                    GameCanvas.cellStates = readShortArray(stream, 3);
                    GameCanvas.visibleFlags = new boolean[3];
                    break;
                }
                case 9:
                    // Same packing as case 5: the high 16 bits give the slot and the low 16 bits
                    // give the sprite id.
                    GameCanvas.activeSprites[n3 >> 16] = loadSprite(n3 & 0xffff, 0, true, false);
                    break;
                case 10:
                    popState();
                    return;
                case 12:
                    loadAllSections();
                    break;
                case 13: {
                    final byte[] data = readChunk(40);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.saveSectionSizes = readShortArray(stream, 1);
                    for (int i = 0; i < GameCanvas.weights.length; ++i) {
                        // The entry for block i goes to saveSectionSizes[i + 8], so the table must
                        // hold at least weights.length + 8 entries. This case needs weights from
                        // case 46 and blockData from case 22.
                        GameCanvas.saveSectionSizes[i + 8] = (short) (GameCanvas.weights[i] + GameCanvas.blockData[i].length);
                    }
                    break;
                }
                case 14: {
                    GameCanvas.saveData = null;
                    RecordStore store = null;
                    try {
                        // An empty store gets a fresh save of sectionOffset(29) bytes, reset and
                        // added as record 1, the first id a record store assigns. Otherwise record
                        // 1 is read back. Any exception leaves saveData as it was at that point,
                        // possibly null.
                        if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                            final int size;
                            GameCanvas.saveData = new byte[size = sectionOffset(29)];
                            resetSaveData();
                            store.addRecord(GameCanvas.saveData, 0, size);
                        }
                        else {
                            GameCanvas.saveData = store.getRecord(1);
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
                    saveRecord();
                    break;
                case 16:
                    // Bit 0 is cleared before the save flags are read and written back.
                    GameCanvas.flagsWord2 &= ~1;
                    storeAllSections();
                    saveRecord();
                    break;
                case 17:
                    resetScene();
                    clearLayer(2);
                    initCamera();
                    applyRecordLinks();
                    clearShorts(GameCanvas.startupData, -1);
                    break;
                case 19:
                    buildEntries();
                    break;
                case 20: {
                    final short spriteId = getX(GameCanvas.dataRows[GameCanvas.currentLayer], 5);
                    final short tileSet = ((short[]) GameCanvas.dataRows[GameCanvas.currentLayer][3])[0];
                    final short animation = getY(GameCanvas.dataRows[GameCanvas.currentLayer], 3);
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
                        GameCanvas.animators[GameCanvas.currentLayer] = loadSprite(spriteId, -1, false, false);
                        GameCanvas.animators[GameCanvas.currentLayer].setPalette(animation);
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
                        computeJumpOffset();
                        break;
                    }
                    skipTiles();
                    break;
                }
                case 22: {
                    final byte[] data = readChunk(36);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.cellCount2 = readShortArray(stream, 8);
                    GameCanvas.layerA = readShortArrays(stream, 1);
                    GameCanvas.layerB = readShortArrays(stream, 1);
                    GameCanvas.blockData = new byte[GameCanvas.cellCount2.length / 8][];
                    for (int i = 0; i < GameCanvas.cellCount2.length / 8; ++i) {
                        // cellCount2 holds 8 shorts per block. Field 4 names the resource whose
                        // first byte sizes the block buffer.
                        final short resourceId = GameCanvas.cellCount2[(i << 3) + 4];
                        final byte[] header = readChunk(resourceId);
                        GameCanvas.blockData[i] = new byte[header[0] & 0xff];
                    }
                    break;
                }
                case 24:
                    loadSection(n3, 24);
                    break;
                case 25:
                    loadSection(n3, 25);
                    break;
                case 26:
                    loadSection(n3, 26);
                    break;
                case 27:
                    loadSection(n3, 27);
                    break;
                case 28:
                    loadSection(n3, 28);
                    break;
                case 29:
                    loadSection(n3, 29);
                    break;
                case 30:
                    compactIds();
                    break;
                case 31:
                    GameCanvas.currentLayer = (byte) n3;
                    break;
                case 33: {
                    final byte[] data = readChunk(38);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.layerD = readShortArrays(stream, 4);
                    break;
                }
                case 34:
                    loadScripts(n3);
                    GameCanvas.prevSlot = GameCanvas.activeSlot;
                    break;
                case 35: {
                    final byte[] data = readChunk(n3);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    readShortArray(stream, 4);
                    readShortArrays(stream, 1);
                    break;
                }
                case 36: {
                    final byte[] data = readChunk(37);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    GameCanvas.charTable = readShortArrays(stream, 2);
                    GameCanvas.cellHp = readShortArray(stream, 12);
                    readShortArrays(stream, 1);
                    GameCanvas.rowTables = readShortArrays(stream, 1);
                    break;
                }
                case 38:
                    if (GameCanvas.phase != 4) {
                        queueAction(12);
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
                    writeInt(GameCanvas.dataBuffer, GameCanvas.dataPos, 1);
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
                    popState();
                    GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.stateIndex + 1];
                    writeInt(GameCanvas.dataBuffer, GameCanvas.dataPos, 5);
                    GameCanvas.dataPos += 4;
                    pushState(9);
                    // Event 44 re-posts itself until a resume flag is set or commandCode2 is 1, 20
                    // or 11. Both flags are then cleared for the next time.
                    if (!GameCanvas.destroyed && GameCanvas.commandCode2 != 1 && GameCanvas.commandCode2 != 20 && GameCanvas.commandCode2 != 11 && !GameCanvas.busy) {
                        playSound(44);
                        return;
                    }
                    GameCanvas.destroyed = false;
                    GameCanvas.busy = false;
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
                        GameCanvas.weights[i] = countSegments(resourceId);
                    }
                    break;
                }
                case 47:
                    unloadBlock(6, -1);
                    break;
                case 48: {
                    final byte[] data = readChunk(39);
                    final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        GameCanvas.layerC = readShortArrays(stream, 1);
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
                    loadChapterSections();
                    break;
                case 51:
                    evaluateTriggers(GameCanvas.commandTable, -1, -1);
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
                drawDirtyLayers(GameCanvas.levelTypes[n], 0, 0);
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
                    GameCanvas.sprites[0].drawText(GameCanvas.screenGraphics, getDataBlock(2563), 64, 64, 3);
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
                drawTile(2563, 0, 83, 128, 7, 2304);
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
            GameCanvas.blinkTimer = -1;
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
                GameCanvas.limitFrameRate = false;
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
                GameCanvas.limitFrameRate = true;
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



  private static void setPhase(int slot, int mode) {
    if (mode == 2) {
      if (isHeld(65536) || removeKey(9))
        handleCommand(29, 1);

      refreshLayout(slot);
      commandState = -1;

      if (changed)
        setCursor(20, 0);

    } else if (mode == 3) {
      byte[] bs = getDataBlock(6912);

      // Lines that fit the 100-pixel clip below; with spacing 3 that is 100 / 10 + 1 = 11.
      int size = 100 / (7 + sprites[0].getLineSpacing()) + 1;

      drawDirtyLayers(levelTypes[slot], 0, 0);
      screenGraphics2.setClip(0, 16, 128, 100);
      drawWrappedText(sprites[0], screenGraphics2, bs, 64, 16, 17, 0, size, size);

    } else if (mode == 0) {
      queueAction(7);
      unloadBlock(5, -1);

      byte[] bytes = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();

      // Replace the "X." placeholder in the text with the version string
      byte[] bs;
      int pos;
      for (pos = 0, bs = getDataBlock(6912); pos < bs.length; pos++) {
        // Looks for 'X' (88) followed by '.' (46); the block is edited in place, so once replaced,
        // later calls find no placeholder.
        if (bs[pos] == 88 && bs[pos + 1] == 46) {
          // A carriage return (13) ends the version; with "1.2" at position p, bytes p..p+2 get
          // the version and p+3 gets 13.
          bs[pos + bytes.length] = 13;

          for (int j = 0; j < bytes.length; j++)
            bs[pos++] = bytes[j];

          break;
        }
      }

      int length = bs.length;
      for (int j = 0; j < length; j++) {
      }

    } else if (mode == 1) {
      // Drops row 27, the row holding block 6912 used by modes 0 and 3.
      tileData[27] = null;
      changed = false;

    } else if (mode == 5) {
      setPosition(20, 72);
      resetPosition(getY(dataRows[currentLayer], 4), getY(dataRows[currentLayer], 5));
      autoPlay = false;
      dirtyC = false;
    }
  }


  private static void updateSlot(int value0, int value1, int value2, int value3) {
    // Each record is 14 shorts; defaults are copied first so any argument of -1 keeps the default.
    System.arraycopy(defaultSlot, 0, entityRecords, bufferIndex * 14, 14);

    if (value0 != -1)
      entityRecords[bufferIndex * 14] = (short) value0;

    if (value1 != -1)
      entityRecords[bufferIndex * 14 + 1] = (short) value1;

    if (value2 != -1)
      entityRecords[bufferIndex * 14 + 2] = (short) value2;

    if (value3 != -1)
      entityRecords[bufferIndex * 14 + 3] = (short) value3;

    // Field 8 keeps its default only when anchorOffset is -16.
    if (anchorOffset + 15 != -1)
      entityRecords[bufferIndex * 14 + 8] = (short) (anchorOffset + 15);

    pushState(10);
  }


  private static int measureItem(int width, int idA, int idB, int frame, int idx, int flag) {
    int pad = 0;
    int extraHeight = 0;
    int heightA = 0;
    int heightB = 0;
    int spare = 0;

    // Usable text width leaves 2 pixels on each side.
    int avail = width - 2 - 2;

    if (idx >= 0) {
      decodeFrame(overlays[frame & 0x7F], idx, 0);
      int left = avail - (clipRect[2] + 2);
      decodeFrame(overlays[1], 4, 0);
      int maxW = clipRect[2];
      decodeFrame(overlays[frame & 0x7F], idx, 0);
      // The icon column is as wide as the larger of this frame and overlays[1] frame 4.
      if (clipRect[2] >= maxW) {
        maxW = clipRect[2];
      }
      avail = left - (maxW + 2);
      extraHeight = clipRect[3];
    }

    if (idA >= 0) {
      setSpriteAnimation(sprites[0], 0);

      int rows;
      // Height is lines times font height plus 2 plus spacing between lines: 3 lines of 10 with
      // spacing 2 give 36.
      heightA = ((rows = sprites[0].countLines(getDataBlock((short) idA), avail)) * (sprites[0].fontMetrics[0] & 0xff)) + 2
          + (rows - 1) * sprites[0].getLineSpacing();
    }

    if (idB >= 0) {
      setSpriteAnimation(sprites[0], 0);

      int rows;
      heightB = ((rows = sprites[0].countLines(getDataBlock((short) idB), avail)) * (sprites[0].fontMetrics[0] & 0xff)) + 2
          + (rows - 1) * sprites[0].getLineSpacing();
    }

    // The item is as tall as its icon or its two texts stacked, whichever is larger.
    if (extraHeight <= heightA + heightB) {
      extraHeight = 0 + (heightA + heightB);
    }

    if (flag > -1) {
      extraHeight += 6;

      // Reads the previous record, so bufferIndex must be at least 1 here.
      int sp = entityRecords[(bufferIndex - 1) * 14 + 6] & 3;

      for (int j = channelD[activeColumn]; j < slotCounts[activeColumn]; j++) {
        int rows;
        int itemH = ((rows = sprites[sp].countLines(getDataBlock(entryIds[activeColumn][j]), width))
            * (sprites[sp].fontMetrics[0] & 0xff)) + (rows - 1) * sprites[sp].getLineSpacing();

        if (j < slotCounts[activeColumn] - 1) {
          itemH += 4;
        }

        // List entries stop at the first one that would exceed the height limit in field 10 of
        // that record.
        if (extraHeight + itemH > entityRecords[(bufferIndex - 1) * 14 + 10])
          break;

        extraHeight += itemH;
      }
    }

    extraHeight += 6;
    return clamp(extraHeight, 0, extraHeight);
  }


  private static boolean setupMenu(int menu, int arg, int value) {
    if (menu == 19) {
      // layerD[0] holds 4 shorts per entry; the index wraps over the entry count.
      saveFlagB = (byte) wrap(arg, layerD[0].length / 4 - 1);
      pageIndex = saveFlagA = (byte) clamp(value, 0, scrollRemainder);

      setFlagBits(19, 1, 1, -1);

      // Entry 2 starts at offset 8; a negative first field means the entry has no item to show.
      int off = saveFlagB << 2;
      setStateValue(19, 9, layerD[0][off + 2]);
      setStateValue(19, 10, layerD[0][off + 3]);

      if (layerD[0][off] > -1) {
        actorTable[19][64] = layerD[0][off];
        setStateValue(19, 8, layerD[0][off + 1]);
        showItem(19, 8);
      } else {
        hideItem(19, 8);
      }

      applyStyle(15, 73, 107, 73, 1);
      dirtyMasks[19] |= 1;

    } else if (menu == 18) {
      if (arg != 0) {
        handleCommand(26, 0);
      } else {
        saveFlagA = (byte) clamp(clamp(value, 0, 0), 0, 0);
      }

      setFlagBits(18, 1, 1, -1);

      // saveFlagA is clamped to 0 above, so y is always 79.
      int y = 77 + saveFlagA * 20 + 2;
      setFields(18, 7, 2, y, 124, 10);

      for (int j = 0; j < 1; j++) {
        if (saveFlagA == 0) {
          actorTable[18][74] = 512;
        } else {
          actorTable[18][74] = 512;
          actorTable[18][66] = 512;
        }
      }

      if (cinematic) {
        // Cinematic mode draws the line 20 pixels higher.
        applyStyle(2, y - -1 - 20, 121, y - -1 - 20, 1);
      } else {
        applyStyle(2, y - -1, 121, y - -1, 1);
      }

      dirtyMasks[18] |= 1;
    }

    return false;
  }


  protected final void keyPressed(int key) {
    int keyBit = keyToMask(key);

    // keysPressed collects presses and keysDown tracks keys currently down.
    keysPressed |= keyBit;
    keysDown |= keyBit;
  }


  protected final void keyReleased(int key) {
    int keyBit = keyToMask(key);

    // keysReleased collects releases; only keysDown loses the bit, so a press stays recorded in
    // keysPressed.
    keysReleased |= keyBit;
    keysDown &= ~keyBit;
  }


  private static boolean isKeyDown(int key) {
    if ((frameKeysDown & key) != 0) {
      return true;
    }
    return false;
  }


  private static boolean isHeld(int key) {
    if ((heldKeys & key) != 0) {
      return true;
    }
    return false;
  }


  private static void clearKeyState() {
    heldKeys = 0;
    frameKeysDown = 0;
    keysDown = 0;
    keysPressed = 0;
    keysReleased = 0;
  }


  // Maps a device key code to its bit in the key masks
  private static int keyToMask(int key) {
    // Digits '0'..'9' map to bits 0..9, so '5' (53) gives 32; unknown keys give 0 and are ignored.
    if (key >= 48 && key <= 57) {
      return 1 << key - 48;
    } else if (key == -1) {
      return 1024;
    } else if (key == -3) {
      return 2048;
    } else if (key == -2) {
      return 4096;
    } else if (key == -4) {
      return 8192;
    } else if (key == -5) {
      return 262144;
    } else if (key == 42) {
      return 32768;
    } else if (key == 35) {
      return 16384;
    } else if (key == -6) {
      return 131072;
    } else if (key == -7) {
      return 65536;
    } else if (key == 6) {
      return 131072;
    } else if (key == 7) {
      return 65536;
    } else {
      return 0;
    }
  }


  private static DataInputStream openResource(String name) {
    return new DataInputStream("".getClass()
        .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
  }


  private static void init() {
    try {
      DataInputStream stream;
      // info.bar holds a bank count byte, an entry count, then one int per entry.
      altLayers = new byte[(stream = openResource("info.bar")).readUnsignedByte()][][];
      tileData2 = new byte[stream.readInt()];
      bankOffset = new int[tileData2.length];

      for (int i = 0; i < tileData2.length; i++) {
        int readInt = stream.readInt();
        // Top byte (7 bits) is the bank and the low 24 bits the entry index; 0x03000005 means bank
        // 3, entry 5.
        tileData2[i] = (byte) (readInt >> 24 & 0x7F);
        bankOffset[i] = readInt & 0xFFFFFF;
      }

      stream.close();
    } catch (Exception e) {
    }
  }


  // Opens "dataNNN.bar" with the bank number padded to three digits
  private static DataInputStream openDataFile(int bank) {
    // Pads to three digits by keeping the last three: bank 7 gives "data007.bar", bank 123 gives
    // "data123.bar".
    String padded = new StringBuffer().append("00").append(bank).toString();
    String suffix = padded.substring(padded.length() - 3, padded.length());
    return openResource(new StringBuffer().append("data").append(suffix).append(".bar").toString());
  }


  private static DataInputStream openDataStream(int index) {
    return new DataInputStream(new ByteArrayInputStream(readChunk(index)));
  }


  private static byte[] readChunk(int index) {
    if (index < tileData2.length && index < tileData2.length) {
      byte bankId = tileData2[index];
      int entry = bankOffset[index];
      byte[] bs = null;

      // Banks not cached by loadBank are read straight from the file each call.
      if (altLayers[bankId] == null) {
        DataInputStream stream = openDataFile(bankId);

        try {
          // Skips the entry count, then each earlier length-prefixed entry, so entry n costs n
          // skips.
          stream.readInt();
          while (--entry >= 0) {
            stream.skip(stream.readInt());
          }

          bs = new byte[stream.readInt()];
          stream.readFully(bs);
          stream.close();
        } catch (Exception e) {
        }
      } else {
        bs = altLayers[bankId][entry];
      }

      return bs;
    } else {
      return null;
    }
  }


  private static void loadBank(int bank) {
    if (altLayers[bank] == null) {
      DataInputStream stream = openDataFile(bank);

      try {
        // Bank files are an entry count followed by length-prefixed entries, the same layout
        // readChunk walks.
        altLayers[bank] = new byte[stream.readInt()][];
        for (int i = 0; i < altLayers[bank].length; i++) {
          altLayers[bank][i] = new byte[stream.readInt()];
          stream.readFully(altLayers[bank][i]);
        }
        stream.close();
      } catch (Exception e) {
      }
    }
  }


  // High byte selects the bank, low byte the entry within it
  private static byte[] getDataBlock(int index) {
    // The high byte picks the row and the low byte the entry, so 6912 (0x1B00) reads
    // tileData[27][0].
    return tileData[index >> 8][index & 0xFF];
  }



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

            sprite.draw(screenGraphics2, id, x, y, 0, 0, 0);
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
                        sprites[spriteIndex].measureText(block, -1, -1, false);
                        break;
                }

                // Without style bit 0x40 an entry counts as one line, so any count other than 1
                // from drawPackedImage ends the loop.
                resultByte = 1;
                setSpriteAnimation(sprites[spriteIndex], style & 0x3c);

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
            textY += ((sprites[entryArgs[activeColumn][0] & 3].fontMetrics[0] & 0xff) * count) + (3 * (count - 1));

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
            setLayerData(-1, -1);

        else
            setLayerData(cellStates[slotA * 3], cellStates[slotB * 3]);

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
            newIndex = wrap(target, slotCounts[activeColumn] - 1);

        // entries with style 2 are skipped over in the direction of movement
        if(entryStyles[activeColumn][newIndex] == 2)
        {
            // Skipping repeats the step target - oldIndex: moving from 3 onto a style-2 entry 4
            // tries 5, then 6, and so on.
            if(wrap)
                channelB[activeColumn] = wrap(target + (target - oldIndex), slotCounts[activeColumn] - 1);

            else
                channelB[activeColumn] = clamp(target + (target - oldIndex), 0, slotCounts[activeColumn] - 1);
            
            while(entryStyles[activeColumn][channelB[activeColumn]] == 2)
            {
                int skipped = channelB[activeColumn];

                if(wrap)
                    channelB[activeColumn] = wrap(channelB[activeColumn] + (target - oldIndex), slotCounts[activeColumn] - 1);

                else
                    channelB[activeColumn] = clamp(channelB[activeColumn] + (target - oldIndex), 0, slotCounts[activeColumn] - 1);

                // A step that cannot move on (a zero step, or the end of the column without
                // wrap) keeps the old selection.
                if(channelB[activeColumn] == skipped)
                {
                    channelB[activeColumn] = oldIndex;
                    break;
                }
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
                    handleScriptExit(1, 0);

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

                    handleScriptExit(1, activeSlot);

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
                    loadAllSections();
                    handleScriptExit(1, flags & 0xfff);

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
                        if(hoverIndex != -1)
                        {
                            setCommandMask(0x02);
                            int hover = hoverIndex;

                            handleTrigger(getY(actorData[currentLayer][hover], 8));
                            break;
                        }

                        if (cursorFlags == 1890 && cursorRow != -1)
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

                    soundOn = !soundOn;

                    int packed = (row << 16 | (col << 2) & 0xffff);
                    choiceTables[packed >> 16][(packed & 0xffff) + 1] = !soundOn ? (short) 1543 : (short) 1544;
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

                    if(soundOn)
                    {
                        flagX = true;
                        playSound(45);
                        break;
                    }

                    stopSound();
                    break;
                }

                case 0x18:
                {
                    // Opens the options, panel 18, in state 9 as case 0x0b opens panel 19; entry
                    // 9 shows the sound flag that cases 0x1a and 0x19 toggle and keep.
                    setStateValue(18, 9, soundOn ? 2057 : 2052);

                    saveFlagA = 0;
                    saveFlagB = 0;

                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 18);
                    dataPos+=4;

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    pushState(9);

                    break;
                }

                case 0x19:
                {
                    // actorTable[18][73] is entry 9 of table 18 at 8 shorts per entry, the same
                    // value case 0x1a toggles.
                    soundOn = actorTable[18][73] == 2057;
                    flagsWord2 |= 4 | 8 | 2;

                    storeSection(1);
                    saveRecord();
                    popState();

                    // Pops its own state and returns true without reaching the 0x2000 check below.
                    return true;
                }

                case 0x1a:
                {
                    // Entry 9 + saveFlagA sits at (entry << 3) + 1, which is 73 for entry 9; its
                    // value toggles between 2057 and 2052. Only entry 9 drives the sound.
                    int entry = 9 + saveFlagA;
                    boolean enable = actorTable[18][(entry << 3) + 1] != 2057;

                    dirtyMasks[18] |= 1;
                    setStateValue(18, entry, enable ? 2057 : 2052);

                    if(entry == 9)
                    {
                        if(enable)
                        {
                            flagX = true;
                            soundOn = true;
                            playSound(45);
                            break;
                        }

                        stopSound();
                        soundOn = false;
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
                        loadAllSections();

                    dataPos = dataOffsets[stateIndex + 1];

                    writeInt(dataBuffer, dataPos, 0);
                    dataPos+=4;

                    changeState(7, true);
                    break;
                }

                case 0x1e:
                {
                    storeAllSections();
                    storeChapterSections();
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

                    handleScriptExit(1, 2);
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

                    short trigger = getY(actionTable[currentLayer][entityIds[columnIndex]], 3);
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


    // Hidden flag of a panel group, set by hideItem and cleared by showItem.
    private static final int HIDDEN = 0x1000;

    private static void hideItem(int row, int field) {
        setFlagBits(row, field, HIDDEN, 0);
    }

    private static void showItem(int row, int field) {
        setFlagBits(row, field, 0, HIDDEN);
    }

    private static void clearFrameFlag(short row, short field, int mask) {
        setFlagBits(row, field, 0, mask);
    }

    // clipRect = x, y, w, h of group field of panel row.
    private static void loadItemRect(int row, int field) {
        for (int i = 0; i < 4; i++) {
            clipRect[i] = actorTable[row][(field << 3) + 3 + i];
        }
    }

    /**
     * Draws panel `panel` offset by (dx, dy): every group when dirtyMasks[panel] is set, else the
     * groups marked in dirtyMask[panel]; hidden groups are skipped, and the marks are cleared.
     * A group is 8 shorts: kind, value, flags, x, y, w, h, style. Kinds: 0 text (value = text id,
     * -1 none; flags = text style), 1 box (value = 0xRGB colour, flags = shape), 2 frame `value` of
     * overlays[0] aligned by flags, 3 number `value`, 4 the entries of activeColumn (style = list
     * style), 6 the selected entry centred with its marker, 26 the list's up and down arrows.
     */
    private static void drawDirtyLayers(int panel, int dx, int dy) {
        short[] groups = actorTable[panel];
        if (groups == null) {
            return;
        }
        for (int i = 0, bit = 0; i < groups.length; i += 8, bit++) {
            if ((dirtyMasks[panel] == 0 && (dirtyMask[panel] & 1 << bit) == 0) || (groups[i + 2] & HIDDEN) != 0) {
                continue;
            }
            int value = groups[i + 1], flags = groups[i + 2];
            int x = groups[i + 3] + dx, y = groups[i + 4] + dy, w = groups[i + 5], h = groups[i + 6];
            switch (groups[i]) {
                case 0:
                    if (value >= 0) {
                        drawTile(value, x, y, w, h, flags);
                    }
                    break;
                case 1:
                    drawStyledRect(x, y, w, h, value, flags);
                    break;
                case 2:
                    drawSprite(overlays[0], value, x, y, w, h, flags);
                    break;
                case 3:
                    formatNumber(value, scratchBuffer, 1, '\0');
                    drawPackedImage(scratchBuffer, x, y, w, h, flags, 0);
                    break;
                case 4:
                    drawTextLine(x, y, w, h, groups[i + 7]);
                    break;
                case 6:
                    if (slotCounts[activeColumn] > 0) {
                        int id = entryIds[activeColumn][channelB[activeColumn]];
                        drawTile(id, x, y, w, h, flags | 0xA00);
                        drawCenteredSprite(x, y, w, h, sprites[0], id);
                    }
                    break;
                case 26:
                    drawDualSprite(x, y, h, channelD[activeColumn] > 0, channelE[activeColumn] < slotCounts[activeColumn] - 1, barX, barY);
                    break;
            }
        }
        dirtyMasks[panel] = 0;
        dirtyMask[panel] = 0;
    }

    // Draws text `id` in (x, y, w, h) and returns the lines drawn.
    private static int drawTile(int id, int x, int y, int w, int h, int style) {
        return drawPackedImage(getDataBlock(id), x, y, w, h, style, 0);
    }

    /**
     * Draws text from line firstLine on inside (x, y, w, h) with font sprites[style & 3] and
     * palette style & 0x3c; 0x40 wraps it to w, 0x100/0x200 align right/centre and 0x400/0x800
     * bottom/middle. Returns the lines drawn: as many as fit in h, none for no text.
     */
    private static int drawPackedImage(byte[] text, int x, int y, int w, int h, int style, int firstLine) {
        if (text == null) {
            return 0;
        }
        Sprite font = sprites[style & 3];
        setSpriteAnimation(font, style & 0x3c);
        int lines = (style & 0x40) != 0 ? font.countLines(text, w) : 1;
        int pitch = (font.fontMetrics[0] & 0xFF) + font.getLineSpacing();
        int count = Math.min(lines - firstLine, (h + font.getLineSpacing()) / pitch);
        if (count <= 0) {
            return 0;
        }
        int anchor = Graphics.LEFT;
        if ((style & 0x100) != 0) {
            anchor = Graphics.RIGHT;
            x += w;
        } else if ((style & 0x200) != 0) {
            anchor = Graphics.HCENTER;
            x += w >> 1;
        }
        if ((style & 0x400) != 0) {
            anchor |= Graphics.BOTTOM;
            y += h;
        } else if ((style & 0x800) != 0) {
            anchor |= Graphics.VCENTER;
            y += h >> 1;
        } else {
            anchor |= Graphics.TOP;
        }
        drawWrappedText(font, screenGraphics2, text, x, y, anchor, firstLine, count, count);
        return count;
    }

    // Entry hook of drawTextLine: the selected entry gets a bar behind it. Returns the text style.
    private static int drawSlot(int align, int[] rect, int flags, int entry) {
        if (entry == channelB[activeColumn]) {
            drawStyledRect(rect[0], rect[1] - 1, rect[2], (sprites[flags & 3].fontMetrics[0] & 0xFF) + 2, 0x369, 1);
        }
        return flags;
    }

    // The marker sprite of drawCenteredSprite, loaded once.
    private static Sprite resolvedSprite;
    private static int resolvedId = -1;

    private static Sprite resolveSprite(int id, int palette) {
        if (resolvedId != id) {
            resolvedSprite = loadSprite(id, palette, true, false);
            resolvedId = id;
        }
        return resolvedSprite;
    }

    // Marks the panel of state `state` for a full redraw.
    private static void drawTileAt(int state) {
        if (levelTypes[state] != -1) {
            dirtyMasks[levelTypes[state]] |= 1;
        }
    }

    // Redraws everything of the current state on the next paint.
    private static void refreshLayers() {
        drawTileAt(stateIndex);
        dirtyFlags |= 0xF;
        dirty2 = true;
    }

    // Loader activation: frees what the screen before left behind.
    private static void cleanUp() {
        System.gc();
    }

    // Level start: the sprites of pool layer `layer` go.
    private static void clearLayer(int layer) {
        for (int i = 0; i < activeCount2; i++) {
            if (spriteLayer[activeSlots[i]] == layer) {
                removeSprite(activeSlots[i]);
            }
        }
    }

    // Level start: nothing is hovered and every panel redraws.
    private static void resetScene() {
        hoverIndex = -1;
        refreshLayers();
    }

    // Level start: the camera starts at the top left of the map.
    private static void initCamera() {
        setPosition(0, 0);
    }

    // Loader step 49: memory of the last level is freed before textures load.
    private static void loadTextures() {
        System.gc();
    }

    // A layer with no tile map: no tile sprite and no map are left for drawSprites.
    private static void skipTiles() {
        if (animators[currentLayer] != null) {
            animators[currentLayer].release();
            animators[currentLayer] = null;
        }
        frameData[currentLayer] = null;
        cellCols[currentLayer] = 0;
        cellRows[currentLayer] = 0;
    }

    // Triggers wait while the script is suspended.
    private static boolean isBusy() {
        return suspended2;
    }

    // The player may act while input is not locked by a script.
    private static boolean canInteract() {
        return !finished;
    }

    // Script exit mode 0: the state on top is left.
    private static void finishScript(int target) {
        popState();
    }
}
