import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static boolean started;
    public static GameCanvas instance;
    private static int frameCount;
    private static int frameDelay;
    private static int elapsed;
    private static boolean running2 = true;
    static int stateIndex;
    private static int[] keyStates;
    private static int[] dataOffsets;
    private static byte[] dataBuffer;
    private static int dataPos;
    private static byte[][][] layerData;
    private static int[] layerOffsets;
    private static int cursorX;
    private static int cursorY;
    private static int cursorMode;
    private static Image backBuffer;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static boolean autoPlay;
    private static int textLength;
    private static int scrollY;
    private static int scrollMax;
    private static short[] iconIds;
    private static boolean inputLocked;
    private static int cameraX;
    private static int cameraY;
    private static int anchorOffset;
    private static int anchorY;
    private static int anchorWidth;
    private static int activeSlot;
    private static boolean changed;
    private static int[] frameRect;
    private static Sprite[] actors;
    private static short[] cursorPos;
    private static boolean cursorVisible;
    private static short[][] flagTable;
    private static int focusSlotA;
    private static int hoverIndex;
    private static int[][] commandTable;
    /**
     * -1 while the wait of command 4 is not running.
     */
    private static int animTimer;
    private static int eventIndex;
    private static int helpMode;
    private static int menuParam;
    private static int flag;
    private static short[] cellHp;
    private static short[][] charTable;
    private static short[] statTable;
    private static Object[][][] objectLayers;
    private static Object[][][] dialogData;
    private static byte currentLayer;
    private static short flagsWord2;
    private static short[] templateData;
    private static short[] activeTemplates;
    private static int templateSlot;
    /**
     * -1 until opcode 118 sets it.
     */
    private static int lastAnim = -1;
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
                                                dispatch(arg0, (short) readShort(data, argPos));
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
                                                if (statTable[base] < 1 && arg1 >= 1 && arg0 != 1 && arg0 != 3 && !hasPending) {
                                                    updateSlot(4353, statTable[base + 2], 129, 4);
                                                }
                                                int index = arg0 << 3;
                                                boolean valueChanged;
                                                if (statTable[index] != arg1) {
                                                    statTable[index] = arg1;
                                                    valueChanged = true;
                                                } else {
                                                    valueChanged = false;
                                                }
                                                if (valueChanged) {
                                                    // Sections 3 and 4 are saved only when the stored
                                                    // value actually differs.
                                                    saveSection(3);
                                                    saveSection(4);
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
                                                    int entry = packEntry(2, level, key);
                                                    runTriggers(commandTable, entry, -1);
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
                                                                if (autoPlay && (flagTable[10][98] & 0x1000) == 4096) {
                                                                    createSprite(actors[1], 0, 111, 10, 6, 0, 1, false, false, -1, 0);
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
                                                if (getX(objectLayers[currentLayer][recordIndex], 6) != arg1) {
                                                    setX(objectLayers[currentLayer][recordIndex], 6, arg1);
                                                    int entry = packEntry(4, arg1, recordKey);
                                                    runTriggers(commandTable, entry, -1);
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
                                                eventIndex = arg0;
                                                menuParam = arg1;
                                                helpMode = arg2;
                                                break;
                                            }
                                            case 115: {
                                                short arg0 = (short) readShort(data, argPos);
                                                // Templates are 14 shorts each. For example,
                                                // template 3 copies from offset 42 into slot
                                                // templateSlot.
                                                System.arraycopy(templateData, arg0 * 14, activeTemplates, templateSlot * 14, 14);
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
                                                        hideSprites();
                                                        if (activeSlot == 1) {
                                                            inputLocked = true;
                                                        }
                                                    } else if (arg0 == 0) {
                                                        inputLocked = false;
                                                        showSprites();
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
                                                    flag = arg0 | flag & 0xf000;
                                                    updateMovement();
                                                }
                                                break;
                                            }
                                            case 118: {
                                                short arg0 = (short) readShort(data, argPos);
                                                if (!hasPending) {
                                                    setTableValue(10, 2, arg0);
                                                    refreshPanel(0);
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
                                                snapPosition(getX(dialogData[currentLayer][index], 2) + (getY(dialogData[currentLayer][index], 3) >> 1),
                                                        getX(dialogData[currentLayer][index], 3) + (getY(dialogData[currentLayer][index], 4) >> 1));
                                                packState();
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
                                                    packState();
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
                                                saveSection(1);
                                                saveRecord();
                                                changed = true;
                                                dispatch(1, 0);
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
                                                instX += frameRect[2] >> 1;
                                                instY += frameRect[3] >> 1;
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
                        runTriggers(commandTable, -1, -1);
                    }
                }
            }
        }
    }
}
