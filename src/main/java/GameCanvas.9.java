import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static boolean paused;
	public static GameCanvas instance;
	private static Graphics screenGraphics;
	private static int scrollOffset;
	private static int deltaTime;

	// script call stack: frame types and saved script offsets
	static int stackTop;
	private static int[] stackTypes;
	private static int[] stackOffsets;
	private static byte[] scriptData;
	private static int scriptPos;

	private static int[] messageDelays;
	private static Sprite[] fontSprites = new Sprite[1];
	private static int gameState;
	private static int subState;
	private static int stateTimer;
	private static byte[] textBuffer;
	private static byte[] nameBuffer;
	private static Graphics backGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static Sprite[] uiSprites;
	private static int selection;
	private static Graphics overlayGraphics;
	private static byte[] messageText;
	private static int portraitId;
	private static int menuIndex;
	private static boolean needsRedraw;
	private static boolean loadingDone;
	private static Sprite cursorSprite;
	private static short[] dialogIds;
	private static short[] dialogFlags;

	// message box state
	private static short[] messageIds;
	private static int messageCount;
	private static int messageIndex;
	private static int textBoxX;
	private static int textBoxY;
	private static int textBoxWidth;
	private static int textBoxHeight;
	private static int textScrollLine;
	private static byte textPage;
	private static byte[] pageLines;
	private static int textLineCount;

	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static boolean filterActiveOnly;
	private static short upArrowAnim;
	private static short downArrowAnim;
	private static boolean inputLocked;
	private static boolean dialogActive;
	private static int pivotX;
	private static int pivotY;
	private static int viewX;
	private static int viewY;
	private static int posX;
	private static int posScale;
	private static int posY;
	private static int targetPosX;
	private static int targetScale;
	private static int targetPosY;
	private static int zoom = 128;
	private static int chapter;
	private static int exitCode;
	private static int[] boundsRect;
	private static int[][] cameraStates;
	private static int dirtyFlags;
	private static Sprite[] levelSprites;
	private static Sprite[] hudSprites;
	private static short currentTextId;
	private static short[][] textTables;
	private static short[][] lineTables;
	private static int[] objectFlags;
	private static int activeCharacter;
	private static int[][] levelGrid;
	private static int filterCount;
	private static int[] filterResults;
	private static int countMode;
	private static int cameraX;
	private static int cameraY;
	private static int focusX;
	private static int focusY;
	private static int cameraMode;

	// unit table, 12 shorts per unit
	private static short[] unitData;
	private static short[][] unitStats;
	// item table, 8 shorts per slot
	private static short[] itemSlots;
	private static Object[][][] chapterObjects;
	private static Object[][][] chapterTriggers;
	private static Object[][][] chapterUnits;
	private static Object[][] chapterData;
	private static byte mapIndex;
	private static short progressFlags;

	// save record: section sizes, raw buffer and per-chapter progress bytes
	private static short[] saveSectionSizes;
	private static byte[] saveData;
	private static byte[][] chapterProgress;

	private static void handleScriptExit(int mode, int target) {
		switch (mode) {
			// -1 reuses the stored exitCode as the result; mode 3 returns result 1.
			case -1:
				handleScriptExit(1, exitCode);
				return;
			case 0:
				finishScript(target);
				return;
			case 1:
				{
					int runMode = 1;
					// unwind the stack down to the nearest frame of type 1
					while (stackTop > 0 && (stackTypes[stackTop] & 0x7fffffff) != 1) {
						popStack();
					}
					// The result int goes to the saved offset of the frame above the top, and the
					// script resumes just past it.
					scriptPos = stackOffsets[stackTop + 1];
					writeInt(scriptData, scriptPos, target);
					scriptPos += 4;
					// Result 3 resumes in run mode 4, any other result in mode 1.
					if (target == 3) {
						runMode = 4;
					}
					runScript(runMode, false);
					return;
				}
			case 2:
				{
					// Writes the result without unwinding or resuming the script.
					scriptPos = stackOffsets[stackTop + 1];
					writeInt(scriptData, scriptPos, target);
					scriptPos += 4;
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
		int length = chapterUnits[mapIndex].length;
		for (int index = 0; index < length; index++) {
			if (getShortField(chapterUnits[mapIndex][index], 5) != 4 && getShortField(chapterUnits[mapIndex][index], 5) != 6
					&& getShortField(chapterUnits[mapIndex][index], 5) != 7
					&& getShortField(chapterUnits[mapIndex][index], 5) != 8
					&& (getByteField(chapterUnits[mapIndex][index], 6) & 2) == 2) {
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

	private static void updateQuestItems() {
		if (chapter == 1) {
			// Per slot, short 0 is a count and short 7 an object id or -1.
			for (int slot = 0; slot < itemSlots.length / 8; slot++) {
				int base = slot << 3;
				short objectId;
				if ((objectId = itemSlots[base + 7]) != -1 && itemSlots[base] > 0) {
					Object[] object = findObject((int) objectId);
					short owner = -1;
					if (object != null) {
						owner = (short) resolveCharacter(getByteField(object, 1));
					}
					// The first slot held by the active character is used and the method returns;
					// otherwise states 12 and 13 are set and 13 gets -1. Both paths set flag bit 1
					// of object 10.
					if (owner != -1 && owner == activeCharacter && canInteract()) {
						useItem(slot);
						refreshInventory();
						clearObjectState(10, 12);
						clearObjectState(10, 13);
						objectFlags[10] |= 1;
						return;
					}
				}
			}
			setObjectState(10, 12);
			setObjectState(10, 13);
			setObjectStateValue(10, 13, -1);
			objectFlags[10] |= 1;
		}
	}

	private static void saveGame() {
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
		if ((progressFlags & 1) != 1) {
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
		if (chapter >= 0 && chapter < 4) {
			storeSection(2);
			storeSection(8 + chapter);
			storeSection(3);
			storeSection(4);
			storeSection(5);
			storeSection(6);
			return;
		}
	}

	private static void loadChapterSections() {
		if (chapter >= 0 && chapter < 4) {
			// Chapter is restored first, so the 8 + chapter argument and chapterProgress[chapter]
			// both use the loaded chapter, not the previous one.
			loadSection(2);
			loadSection(8 + chapter);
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
			writeShort(saveData, offset, progressFlags);
		} else if (section == 2) {
			writeShort(saveData, offset, chapter);
		} else if (section == 3) {
			storeBytes(itemSlots, 0, 8, offset, size);
		} else if (section == 4) {
			storeBytes(itemSlots, 1, 8, offset, size);
		} else if (section == 5) {
			// Section 5 has a fixed 324-byte layout whatever its table size: 84 low bytes of field
			// 2 for units 0..83, then 168 bytes holding field 0 of the same units as shorts, then
			// 72 bytes holding the 36 shorts from index 1008 (84 * 12) on.
			storeBytes(unitData, 2, 12, offset, 84);
			offset += 84;
			int next = storeShorts(unitData, 0, 12, offset, 168);
			storeShorts(unitData, 1008, 1, next, 72);
		} else if (section == 6) {
			// Null rows are skipped here and when loading, so the row layout must match at load
			// time.
			for (int row = 0; row < unitStats.length; row++) {
				if (unitStats[row] != null) {
					for (int column = 0; column < unitStats[row].length; column++) {
						writeShort(saveData, offset, unitStats[row][column]);
						offset += 2;
					}
				}
			}
		} else if (section >= 8 && section < 12) {
			// Always the current chapter's progress bytes, whatever section was passed; the rest
			// is byte field 6 of the first objects of the loaded map, so a level must be loaded.
			for (int index = 0; index < chapterProgress[chapter].length; index++) {
				saveData[offset++] = chapterProgress[chapter][index];
			}
			for (int index = 0; index < size - chapterProgress[chapter].length; index++) {
				Object[] object = chapterObjects[mapIndex][index];
				saveData[offset++] = (byte) getByteField(object, 6);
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
				// Clearing then or-ing replaces progressFlags with the stored value.
				progressFlags = (short) ((progressFlags &= ~0xffff) | value);
				return;
			}
		} else {
			if (section == 2) {
				short value;
				if ((value = (short) readShort(saveData, offset)) != 66) {
					chapter = value;
				}
				return;
			}
			if (section == 3) {
				loadBytes(itemSlots, 0, 8, offset, size);
				return;
			}
			if (section == 4) {
				loadBytes(itemSlots, 1, 8, offset, size);
				return;
			}
			if (section == 5) {
				// Must mirror the layout written by storeSection byte for byte.
				loadBytes(unitData, 2, 12, offset, 84);
				offset += 84;
				int next = loadShorts(unitData, 0, 12, offset, 168);
				loadShorts(unitData, 1008, 1, next, 72);
				return;
			}
			if (section == 6) {
				if (unitStats == null) {
					return;
				}
				for (int row = 0; row < unitStats.length; row++) {
					if (unitStats[row] != null) {
						for (int column = 0; column < unitStats[row].length; column++) {
							unitStats[row][column] = (short) readShort(saveData, offset);
							offset += 2;
						}
					}
				}
			} else if (section >= 8 && section < 12) {
				for (int index = 0; index < chapterProgress[chapter].length; index++) {
					chapterProgress[chapter][index] = saveData[offset++];
				}
				for (int index = 0; index < size - chapterProgress[chapter].length; index++) {
					Object[] object = chapterObjects[mapIndex][index];
					setByteField(object, 6, saveData[offset]);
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
		cameraStates[1][0] = ((cameraX & 0xffff) << 16) + (cameraY & 0xffff);
		cameraStates[1][1] = 0 + (zoom & 0xffff);
		cameraStates[1][2] = ((focusX & 0xffff) << 16) + (focusY & 0xffff);
		cameraStates[1][4] = cameraMode;
		cameraStates[1][3] = ((pivotX & 0xffff) << 16) + (pivotY & 0xffff);
	}

	private static void resetCameraStates() {
		for (int index = 0; index < 2; index++) {
			// -1 marks both entries empty.
			cameraStates[index][0] = -1;
			cameraStates[index][1] = -1;
			cameraStates[index][2] = -1;
			cameraStates[index][4] = -1;
			cameraStates[index][3] = -1;
		}
	}

	private static int accelerate(int speed, int keyPositive, int keyNegative, int ignored) {
		int result;
		if (isKeyDown(keyPositive)) {
			if (speed < 0) {
				speed = 0;
			}
			// With deltaTime 50 this adds 3072 * 50 / 1000 = 153. The opposite key first drops
			// speed to 0; no key stops at once.
			result = speed + 3072 * deltaTime / 1000;
		} else if (isKeyDown(keyNegative)) {
			if (speed > 0) {
				speed = 0;
			}
			result = speed - 3072 * deltaTime / 1000;
		} else {
			result = 0;
		}
		return clamp(result, -3584, 3584);
	}

	// fills boundsRect with x, y, width, height in pixels
	private static void getSpriteBounds(Sprite sprite, int frame, int animation) {
		int[] rect = boundsRect;
		if (frame >= 0) {
			sprite.getFrameRect(rect, frame, animation, 0, 0);
		} else {
			sprite.getAnimationRect(rect, animation, 0, 0, 0, 0, 0);
		}
		for (int index = 0; index < 4; index++) {
			// Coordinates come in 1/256 units: 2560 and 7680 become 10 and 30, giving width 20.
			// The shared boundsRect is overwritten by the next call.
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
		if (textScrollLine + pageLines[textPage] < textLineCount) {
			// textPage is not advanced here; layoutMessage recomputes it from textScrollLine.
			textScrollLine += pageLines[textPage];
			return true;
		}
		return false;
	}

	private static boolean canScrollText() {
		if (textScrollLine + pageLines[textPage] < textLineCount) {
			return true;
		}
		return false;
	}

	private static void layoutMessage() {
		// messageIndex is 1-based.
		byte[] text = getText(currentTextId = messageIds[messageIndex - 1]);
		textLineCount = fontSprites[0].countLines(text, textBoxWidth - 46);
		textBoxHeight = 42;
		textBoxY = 25;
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
			// textPage ends as the count of pages lying before textScrollLine.
			if (shownLines < textScrollLine) {
				shownLines += pageLines[page];
				textPage++;
			}
		}
		setLayout(portraitId >= 0 ? 10 : 8, 0);
		// No up arrow on the first page of the last message; the down arrow shows only while lines
		// remain. An arrow starts only when its handle is -1, so it is never doubled.
		if (textScrollLine == 0 && messageIndex >= messageCount) {
			if (upArrowAnim != -1) {
				stopAnimation(upArrowAnim);
				releaseAnimation(upArrowAnim);
				upArrowAnim = -1;
			}
			if (canScrollText()) {
				if (downArrowAnim == -1) {
					downArrowAnim = startAnimation(hudSprites[1], 0, 0, 0, 3, 0, 2, false, false, -1, 0);
				}
			} else if (downArrowAnim != -1) {
				stopAnimation(downArrowAnim);
				releaseAnimation(downArrowAnim);
				downArrowAnim = -1;
			}
		} else {
			if (upArrowAnim == -1) {
				upArrowAnim = startAnimation(hudSprites[1], 0, 0, 0, 2, 0, 2, false, false, -1, 0);
			}
			if (canScrollText()) {
				if (downArrowAnim == -1) {
					downArrowAnim = startAnimation(hudSprites[1], 0, 0, 0, 3, 0, 2, false, false, -1, 0);
				}
			} else if (downArrowAnim != -1) {
				stopAnimation(downArrowAnim);
				releaseAnimation(downArrowAnim);
				downArrowAnim = -1;
			}
		}
		dirtyFlags |= 0xf;
	}

	private static void unloadLevel() {
		for (int index = 0; index < 4; index++) {
			chapterData[index] = null;
			chapterObjects[index] = null;
			chapterTriggers[index] = null;
			chapterUnits[index] = null;
		}
		levelGrid = null;
		if (levelSprites != null) {
			for (int index = 0; index < levelSprites.length; index++) {
				// After this, sections 8 to 11 cannot be stored or loaded until a level is loaded
				// again.
				levelSprites[index].dispose();
			}
			levelSprites = null;
		}
		unloadResource(5);
		unloadResource(4);
		resetAnimations();
	}

	private static void setPosition(int x, int y) {
		posX = x;
		// Current and target match, so nothing moves toward an old target; 128 equals zoom's
		// initial value.
		posScale = 128;
		posY = y;
		targetPosX = x;
		targetScale = 128;
		targetPosY = y;
	}

	private static int countUnits(int team) {
		int count = 0;
		if (countMode == 1) {
			for (int unit = 0; unit < 79; unit++) {
				// Unit 0 sits at index 48, so units 0..78 cover entries 4..82; the stats row is
				// the high byte of field 1 and column 13 the team.
				int base = (unit + 3 + 1) * 12;
				if (unitStats[unitData[base + 1] >> 8][13] == team && (0xff & unitData[base] & 2) != 2
						&& (0xff & unitData[base] & 1) != 1 && (0xff00 & unitData[base] & 0x400) == 1024) {
					count++;
				}
			}
		} else if (countMode == 2) {
			for (int unit = 0; unit < 79; unit++) {
				int base = (unit + 3 + 1) * 12;
				if (unitStats[unitData[base + 1] >> 8][13] == team && (unitData[base] & 0x402) == 1026) {
					count++;
				}
			}
		}
		return count;
	}

	private static boolean hasStatFlag(int unit, int index) {
		// Reads the low byte of column index * 2.
		if ((unitStats[unit][index << 1] & 0xff) == 1) {
			return true;
		}
		return false;
	}

	// collects matching unit indices from [from, to) into filterResults
	private static int filterUnits(int mask, int group, int from, int to) {
		int count = 0;
		filterCount = 0;
		// A fresh array is allocated on every call; a range past the unit count yields 0 and no
		// results.
		if ((filterResults = new int[unitData.length / 12]).length >= to && filterResults.length >= from) {
			for (; from < to; from++) {
				int base = from * 12;
				// Mask 0 picks units with flag 4 or 8 (and field 2 equal to 1 when
				// filterActiveOnly); another mask needs all its bits, and group -1 accepts any
				// stats column 9.
				if (mask == 0) {
					if (filterActiveOnly) {
						if (((0xff & unitData[base] & 4) == 4 || (0xff & unitData[base] & 8) == 8) && unitData[base + 2] == 1) {
							// Indices pass through a byte cast, so they hold only up to 127.
							filterResults[filterCount++] = (byte) from;
							count++;
						}
					} else if ((0xff & unitData[base] & 4) == 4 || (0xff & unitData[base] & 8) == 8) {
						filterResults[filterCount++] = (byte) from;
						count++;
					}
				} else if ((unitData[base] & mask) == mask) {
					if (group == -1) {
						filterResults[filterCount++] = (byte) from;
						count++;
					} else if (group == unitStats[unitData[base + 1] >> 8][9]) {
						filterResults[filterCount++] = (byte) from;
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
		// An unknown range counts 0 and leaves filterResults unchanged.
		return 0;
	}
}
