import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean running = true;
    public static GloftCSIV midlet = null;
    public static GameCanvas instance = null;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int scrollOffset;
    private static int elapsed;
    private static long frameTime;
    private static boolean running2 = true;
    static int stateIndex;
    private static int[] sizes;
    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static byte[][][] tileData;
    private static byte[][][] altLayers;
    private static byte[] tileData2;
    private static int[] bankOffset;
    private static Sprite[] sprites = new Sprite[1];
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
    private static short[] queueItems;
    private static int animationPhase;
    private static int queueEnd;
    private static int mode;
    private static int panelY;
    private static int cursorTick;
    private static int animFrame;
    private static int bitsRead;
    private static byte bitIndex;
    private static byte[] bitLengths;
    private static int bitTotal;
    private static int blinkTimer;
    private static int cellCount;
    private static int columnOffset;
    private static boolean hasRecord;
    private static short fontStyle;
    private static short pendingSlot;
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
    private static int anchorX;
    private static int anchorZoom;
    private static int anchorY2;
    private static int imageArea;
    private static int baseValue = 128;
    private static boolean menuOpen2;
    private static boolean keyListening;
    private static int[] panelBounds;
    private static int[] counters;
    private static int activeSlot;
    private static int spawnCount;
    private static int savedSlot;
    private static int lastOp;
    private static boolean changed;
    private static int[] clipRect;
    private static int[][] matrix;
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
    private static int animTimer;
    private static int layoutCount;
    private static int[] activeRows;
    private static int activeRow;
    private static int rowOffset;
    private static int helpMode;
    private static int menuParam;
    private static boolean noTargets;
    private static int turnCount;
    private static boolean pendingUse;
    private static boolean busy2;
    private static Sprite popupSprite;
    private static short popupFrame;
    private static int popupTimer;
    private static int velX;
    private static int velY;
    private static int anchorX2;
    private static int anchorY3;
    private static int posXFixed;
    private static int posYFixed;
    private static int dragStartX;
    private static int dragStartY;
    private static int bonusX;
    private static int bonusY;
    private static int bonusTimer;
    private static int bonusType;
    private static int flagsWord;
    private static int dragWidth;
    private static int dragHeight;
    private static short[] cells;
    private static byte[] charMap;
    private static byte[] charMapAlt;
    private static short[] cellHp;
    private static short[][] charTable;
    private static short[][] rowTables;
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
    private static short[] actorIds;
    private static short[] entityRecords;
    private static int bufferIndex;
    private static short entitySpriteId;
    private static short entityPortraitId;
    private static short[][] choiceTables;
    private static boolean[] visibleFlags;
    private static int entityOffset;
    private static short[] sectionSizes;
    private static byte[] saveBuffer;
    private static int[] weights;
    private static int lastAnim = -1;
    private static int activeCount2;
    /**
     * All arrays of length 24 run in parallel, one position per active sprite slot.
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
    private static byte[] spriteFlags = new byte[24];
    private static byte[] spriteAlpha = new byte[24];
    private static byte[] spriteGroup = new byte[24];
    private static int[] scratchInts = new int[4];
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
    private static byte[][][] frameTable;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] frameChecksums;
    private static byte[][] scriptFlags;
    private static boolean suspended2 = false;
    private static boolean suspended = false;
    private static int commandCode = -1;
    private static int commandParam = -1;
    private static int[][] resumePoints;
    private static byte[][] blockData;
    private static boolean dirty;
    private static int[][] objectIds;
    private static int focusRow = -1;
    private static boolean hasPending = false;
    private static boolean destroyed = false;
    private static boolean busy = false;
    private static boolean menuOpen = false;
    private static boolean skipNextTick = false;
    private static boolean skipNextReset = true;
    private static int[] tempInts = {4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 0, 4, 2, 4, 0, 4, 10, 0, 0, 2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0, 0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 0};
    private static int[] tempValues = new int[20];
    private static int keyCount;
    private static boolean paused;
    private static int[] tempBuffer = new int[200];
    private static int commandCode2;
    private static Sound soundClip;
    private static int lastIndex = -1;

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
            // Sound is loaded and played only while paused is true.
            if (paused) {
                // A different id drops the old player, so at most one clip is held at a time.
                if (id != lastIndex) releaseSound();
                if (soundClip == null) {
                    int sound = id;
                    if (sound >= 0 && sound != lastIndex) {
                        try {
                            byte[] bytes;
                            if ((bytes = readResource(sound)) == null) {
                                // Bank 10 is loaded only to find the missing resource and is
                                // cleared again right after.
                                loadBank(10);
                                bytes = readResource(sound);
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

}
