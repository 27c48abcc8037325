import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static boolean paused;
	public static GloftCSIV midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Graphics screenGraphics;
	private static int frameCounter;
	private static int scrollOffset;
	static int stateIndex;
	private static int dataPos;
	private static byte[] tileData2;
	private static Sprite[] sprites = new Sprite[1];
	private static int cameraX2;
	private static int cameraY2;
	private static int curK;
	private static boolean dirty2;
	private static byte fadeStep;

	private static byte[] topImage;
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
	private static int cursor;
	private static int cursorLimit;
	private static boolean dirtyA;
	private static boolean autoPlay;
	private static int phase2;
	private static int cursorCol;
	private static int columnIndex;
	private static Sprite currentSprite;
	private static int animationPhase;
	private static short[] iconIds;
	private static int cameraX;
	private static int cameraY;
	private static int anchorOffset;
	private static int anchorY;
	private static int anchorWidth;
	private static int anchorY2;
	private static boolean keyListening;
	private static int[] panelBounds;
	private static int[] counters;
	private static int[] clipRect;
	private static Sprite[] entries;
	private static short[] cameraBounds;
	private static int filterMask;
	private static Sprite[] overlays;
	private static boolean canEquipWeapon;
	private static boolean canEquipArmor;
	private static short leftKeyCode;
	private static short rightKeyCode;
	private static short downSlot;
	private static short leftSlot;
	private static short hitRight;
	private static short hitBottom;
	private static short centerKeyX;
	private static short centerKeyY;
	private static int[] levelTypes;
	private static int[] dirtyMasks;
	private static int[] dirtyMask;
	private static int cursorRow;
	private static boolean busy2;
	private static byte[] charMap;
	private static byte[] charMapAlt;
	private static short[][] layerA;
	private static short[][] layerB;
	private static Object[][][] dialogData;
	private static byte currentLayer;
	private static boolean cinematic;

	private static int lastAnim = -1;
	private static int[] scratchInts = new int[200];

	private static void drawSprites() {
		if (anchorY2 > 0) {
			applyClip(screenGraphics2, 1);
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
								applyClip(g, 1);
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

								sprite.paintAnimation(g, anim, ((short[]) obj[3])[1], posX, posY, flip, 0, 0);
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
			int lineHeight = font.getLineHeight() + (font.fontInfo[0] & 255);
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
				font.drawString(g, text, x, y, anchor);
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
			sprites[0] = createSprite(34, -1, false, true);
			sprites[0].glyphMap = charMap;
			Sprite.glyphMapAlt = charMapAlt;
		}

		// The tables and font sprite are built once, but the frame advance and font init run on
		// every call.
		advanceFrame(sprites[0], 0);
		sprites[0].initFont();
	}

	private static void buildInventoryPage(int page) {
		int count = 0;
		int length = layerA[page].length;

		for (int i = 0; i < length; ++i) {
			// Only entries whose header has bit 0 clear are counted.
			if ((0xff & readSpriteHeader(layerA[page][i]) & 1) != 1) {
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
			if (isFlagSet(0, flag)) {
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
			if (readGlyph(layerB[page][i]) == 1) {
				firstCount++;
			} else if (readGlyph(layerB[page][i]) == 2) {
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

	private static void releaseLeftKeyAndHide() {
		hideItem(8, 2);
		hideItem(8, 3);
		canEquipWeapon = false;
		setSpriteActive(leftKeyCode, false);
	}

	private static void releaseRightKeyAndHide() {
		hideItem(8, 4);
		hideItem(8, 5);
		canEquipArmor = false;
		setSpriteActive(rightKeyCode, false);
	}

	private static short createItemCode(int anim) {
		short id = createObject(overlays[1], 0, 0, 0, anim, 0, 2, false, false, -1, 0);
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
			releaseLeftKeyAndHide();
		}

		if (rightState == 1) {
			showItem(8, 4);
			showItem(8, 5);
			canEquipArmor = true;
			setSpriteActive(rightKeyCode, true);
		} else {
			releaseRightKeyAndHide();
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
		byte segmentLength;

		// each segment starts with a length byte followed by that many 16-bit values
		for (int pos = 0; pos < data.length; pos += segmentLength << 1) {
			int lengthPos = pos++;
			segmentLength = (byte) data[lengthPos];
			count++;
		}

		return count;
	}
}
