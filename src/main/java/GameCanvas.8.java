import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static boolean paused;
	private static int lastIndex = -1;

	public static GameCanvas instance;
	public static Thread gameThread;
	private static int frameCounter, scrollOffset;
	static int stateIndex;
	private static int[] stateFlags;

	private static byte[] dataBuffer;
	private static byte[][][] altLayers;
	private static byte[] tileData2;
	private static int[] idCount;
	private static int lastI, top1, top2;
	private static Image backBuffer;
	private static int activeLayer, accel, queuedCommand, columnCount, cursor, cursorLimit, 
	queueEnd, 
	charIdx, mode, cameraX, anchorY, 
	activeSlot;
	private static Sprite[] entries;
	private static short[][] animCurves;
	private static short[][] actorTable;
	private static int[] levelTypes;
	private static short delayTimer;
	private static int[] dirtyMasks;
	private static int[] dirtyMask;
	private static int commandState;
	private static int hoverIndex;
	private static int[][] commandTable;
	private static int currentKind;
	private static int anchorX2, 
	anchorY3;
	private static short[] cellHp, cellCount2;
	private static short[][] pendingIds;
	private static Object[][][] dialogData, backupData, actorData, actionTable, recordsE, recordsF, recordsG;
	private static Object[][] dataRows;
	private static byte currentLayer;
	private static int activeCount, recordCursor;
	private static int lastAnim = -1;
	private static byte[][][] frameTable;
	private static short[] scriptIds, scriptStates;
	private static int[][] frameChecksums;
	private static byte[][] scriptFlags;
	private static boolean suspended2 = false;
	private static boolean suspended = false;
	private static int commandCode = -1;
	private static int[][] resumePoints;
	private static boolean dirty;
	private static int[][] objectIds;
	private static int focusRow = -1;
	private static boolean hasPending = false;

	private static void loadSection(int index, int type) {
		byte[] data = readChunk(index);
		int[] counts = new int[9];
		byte kind1;
		// Each record is one length byte followed by that many 16-bit words, and the id is the
		// first word. A record with length 3 takes 7 bytes.
		for (int pos = 0; pos < data.length; pos += kind1 << 1) {
			int pos1 = pos++;
			Object placeholder = null;
			kind1 = (byte) data[pos1];
			short id = (short) readShort(data, pos);
			// This first pass only counts records per kind (0 to 8), so each table can be
			// allocated at its exact size.
			++counts[typeKinds[typeIndex[id] + 2]];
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
		byte kind2;
		// The stride matches the first pass. The extra pos++ for the length byte is undone by
		// --pos before the switch.
		for (int pos = 0; pos < data.length; pos += (kind2 << 1) + 1) {
			int pos1 = pos++;
			Object placeholder = null;
			kind2 = (byte) data[pos1];
			short id = (short) readShort(data, pos);
			int kind = typeKinds[typeIndex[id] + 2];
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
				if (offset + length >= 3) loadBank(tile);
				for (int i = 0; i < length; ++i) {
					short id = pendingIds[layer][i];
					entries[i + offset] = createSprite(id, -1, false, false);
					entries[i + offset].setValue(getY(dataRows[currentLayer], 3));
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
							if (code >= 100) p += sizeTable[code - 100];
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
							+ (frame[frame.length - 1] << 8 & 255);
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
				cmdTable[idx] = null;
				if (scriptIds != null) {
					int s = slotIdx;
					int[] cmdList = null;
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
									// The first argument to packEntry is a tag that runTriggers
									// matches against. setAttribute passes 4 and swapCell passes
									// 1, so entries from ops 143 and 141 line up with those
									// events.
									cmdList[cmdCount++] = packEntry(width, arg1, arg2);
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
			int packedValue = packEntry(4, attr, value);
			runTriggers(commandTable, packedValue, -1);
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
		int packedValue = packEntry(1, value, cell);
		runTriggers(commandTable, packedValue, -1);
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
}
