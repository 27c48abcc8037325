import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose state is all static. Sprites live in a fixed pool of 24 slots held as parallel
 * arrays indexed by slot number; activeSlots[0..activeCount2) lists the live slots and the rest of
 * that array holds the free ones.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean paused;
    private static int nextStateIndex = -1;
    public static GloftCSIV midlet;
    public static GameCanvas instance;

    public static Thread gameThread;

    private static Graphics screenGraphics;

    public static boolean running = true;
    private static int elapsedTime;
    private static int lastTime;
    private static int frameTicks;
    private static boolean running2 = true;
    static int stateIndex;
    private static int[] stateFlags;
    private static int[] stateArgs;
    private static int loadProgress;
    private static byte[] resourceData;
    private static Sprite[] sprites = new Sprite[1];
    private static boolean dirty2;
    private static byte fadeStep;
    private static byte[] topImage;
    private static byte[] bottomImage;
    private static int[] layoutValues;
    private static int selectedItem;
    private static Graphics screenGraphics2;
    private static int cursor;
    private static int scrollOffset;
    private static int viewY;
    private static int currentLevel;
    private static int lastKeyCode;
    private static int[] counters;
    private static int activeSlot;
    private static int savedSlot;
    private static short iconX;
    private static short iconY;
    private static short fireSlot;
    private static short labelY;
    private static short downSlot;
    private static short leftSlot;
    private static short hitRight;
    private static short hitBottom;
    private static short centerKeyX;
    private static short centerKeyY;
    private static int[] levelTypes;
    private static int[] dirtyMasks;
    private static int commandState;
    private static short[] cellStates;
    private static int[] channelB;
    private static int[] channelC;
    private static int[] channelD;
    private static byte activeColumn;
    private static short lastKey;
    private static int animTick;
    private static int focusSlotA;
    private static int focusSlotB;
    private static Object[][][] dialogData;
    private static byte currentLayer;
    private static boolean flagW;
    private static boolean cinematic;
    private static int activeCount2;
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
    private static byte[][][] frameTable;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] frameChecksums;
    private static boolean suspended2 = false;
    private static int commandCode = -1;
    private static int commandParam = -1;
    private static byte[][] blockData;
    private static int focusRow = -1;
    private static boolean hasPending = false;
    private static int commandCode2;
    private static boolean destroyed = false;
    private static boolean busy = false;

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
                            int i5 = sprite4.getPalette();
                            // The sprite's own palette is swapped in only for this draw and put
                            // back afterwards.
                            sprite4.setPalette(b);
                            applyClip(screenGraphics, spriteGroup[s6]);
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
                    sprites[0].drawString(screenGraphics, topImage, 1, 126, 36);
                }

                if (bottomImage != null) {
                    sprites[0].setPalette(fadeStep);
                    sprites[0].drawString(screenGraphics, bottomImage, 127, 126, 40);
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

            frameChecksums[index][i] = (entry[entry.length - 2] & 255) + ((entry[entry.length - 1] << 8) & 255);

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
            // reloadSlotData and applySlotData read activeSlot, so it is switched to the saved
            // slot and restored afterwards.
            activeSlot = savedSlot;
            reloadSlotData();
            applySlotData();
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
}
