import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean paused;
    public static GloftCSIV midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameCounter;
    private static int scrollOffset;
    private static int elapsed;
    private static long frameTime;
    private static boolean running2 = true;
    static int stateIndex;
    private static int[] stateFlags;
    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static int heldKeys;
    private static int lastInput;
    private static int pendingInput;
    private static int pendingKeys;
    private static int pendingRelease;
    private static boolean dataChanged;
    private static byte[] secondaryData;
    private static byte[] primaryData;
    private static Graphics screenGraphics2;
    private static byte[] scratchBuffer;
    private static int cursor;
    private static boolean drawEnabled;
    private static boolean updateEnabled;
    private static boolean inputEnabled;
    private static short[] entityIds;
    private static Sprite[] cachedSprites;
    private static int[] counter;
    private static short[] queueItems;
    private static byte[] bitLengths;
    private static short[] rangePair;
    private static short[] rowsA;
    private static short[] rowsB;
    private static int viewX;
    private static int viewY;
    private static boolean panelsDirty;
    private static int[] panelBounds;
    private static int[] counters;
    private static int focusIndex;
    private static int pressIndex;
    private static boolean overlayActive;
    private static int[] clipRect;
    private static int[][] matrix;
    private static short[] cameraBounds;
    private static Sprite[] overlays;
    private static Sprite[] activeSprites;
    private static short[] startupData;
    private static short[] cursorPos;
    private static boolean cursorVisible;
    private static short requestedId;
    private static short currentId;
    private static short iconX;
    private static short iconY;
    private static short downSlot;
    private static short leftSlot;
    private static short hitRight;
    private static short hitBottom;
    private static short barX;
    private static short barY;
    private static short centerKeyX;
    private static short centerKeyY;
    private static short[][] shortTables;
    private static int[] levelTypes;
    private static short levelCount;
    private static int[] dirtyMasks;
    private static int[] dirtyMask;
    private static int commandState;
    private static short[][] entryIds;
    private static short[][] entryArgs;
    private static short[][] entryStyles;
    private static int[] slotCounts;
    private static int[] channelB;
    private static int[] channelC;
    private static int[] channelD;
    private static int[] channelE;
    private static byte channelMode;
    private static short lastKey;
    private static int focusSlotA;
    private static int focusSlotB;
    private static int hoverIndex;
    private static int animTimer;
    private static int markerIndex;
    private static boolean scriptRunning;
    private static int targetIndex;
    private static int anchorX2;
    private static int anchorY3;
    private static int gridWidth;
    private static int gridHeight;
    private static short[] cells;
    private static Object[][] dataRows;
    private static short flagsWord2;
    private static byte[] cmdOps;
    private static int[] cmdArgs;
    private static boolean waitingInput;
    private static boolean skipRequested;
    private static boolean fastForward;
    private static short[] entityRecords;
    private static int bufferIndex;
    private static short entitySpriteId;
    private static short entityPortraitId;
    private static boolean destroyed = false;
    private static boolean skipNextTick = false;

    public GameCanvas() {
        instance = this;
        stateFlags = new int[16];
        dataOffsets = new int[16];
        dataBuffer = new byte[256];
        stateIndex = -1;
        dataPos = 0;
        focusIndex = -1;
        pressIndex = -1;
        overlayActive = false;

        screenGraphics2 = screenGraphics;
        scrollOffset = 0;
        scratchBuffer = new byte[8];
        drawEnabled = true;
        updateEnabled = true;
        inputEnabled = true;
        requestedId = -1;
        currentId = -1;

        entityIds = new short[64];
        queueItems = new short[12];
        bitLengths = new byte[12];
        panelsDirty = true;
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
        fillNegative(startupData, -1);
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
        waitingInput = false;
        skipRequested = false;
        fastForward = false;

        levelTypes = new int[16];
        for (int i = 0; i < levelTypes.length; i++) {
            levelTypes[i] = -1;
        }
        levelCount = 0;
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
        channelMode = 0;
        lastKey = -1;
        focusSlotA = -1;
        focusSlotB = -1;
        hoverIndex = -1;
        animTimer = -1;
        markerIndex = -1;
        targetIndex = -1;
        scriptRunning = false;
        gridWidth = 14;
        gridHeight = 14;
        cmdOps = new byte[60];
        cmdArgs = new int[60];
        // Sets every bit, then clears 0x100, leaving 0xFEFF (-257 as a short).
        flagsWord2 = (short) (flagsWord2 | 0xffff);
        flagsWord2 = (short) (flagsWord2 & ~0x100);
        entityRecords = new short[224];
        bufferIndex = 0;
        entitySpriteId = -1;
        entityPortraitId = -1;
        rangePair = new short[2];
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

        // Runs until gameThread is cleared, then destroys the MIDlet; while running is true no
        // frame is requested.
        while (gameThread != null) {
            Thread.yield();
            if (running) {
                continue;
            }
            // With running2 false every pass repaints, with no frame cap.
            if (!running2) {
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
        if (running) {
            return;
        }

        long l = System.currentTimeMillis();
        // Time since the previous paint, or since run() started for the first frame.
        elapsed = (int) (l - frameTime);
        frameTime = l;

        // Latch the input gathered since the last frame.
        heldKeys = pendingKeys;
        lastInput = pendingInput;
        // Presses arriving after this point count toward the next frame.
        pendingKeys = 0;
        pendingRelease = 0;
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
        byte[] primary = (short) primaryId != -1 ? loadResource((short) primaryId) : null;
        byte[] secondary = (short) secondaryId != -1 ? loadResource((short) secondaryId) : null;
        // Compares references only, and dataChanged is never cleared here.
        if (secondaryData != secondary || primaryData != primary) {
            dataChanged = true;
        }
        secondaryData = secondary;
        primaryData = primary;
    }

    // Little-endian 16-bit value.
    private static int readShortLE(byte[] bytes, int offset) {
        // Bytes 0x34 then 0x12 give 0x1234; the result is never negative.
        return (bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8);
    }

    // Big-endian 32-bit value.
    private static int readIntBE(byte[] bytes, int offset) {
        // The top byte carries the sign, so values from 0x80 upward read as negative.
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
    }

    private static int writeIntBE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
        // Returns the offset after the write so calls can be chained.
        return offset + 4;
    }

    private static int writeShortLE(byte[] bytes, int offset, int value) {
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
}
