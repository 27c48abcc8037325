import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
  private static boolean paused;
  public static GloftCSIV midlet;
  private static int frameCounter;
  private static int scrollOffset;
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
  private static int activeLayer;
  private static int accel;
  private static int[] valueTable;

  private static Sprite[] animators;

  private static int cursor;
  private static Graphics screenGraphics2;
  private static int phase2;
  private static boolean autoPlay;
  private static boolean dirtyC;
  private static int tickValue;
  private static int stepValue;

  private static Sprite activeCodec;
  private static int animationPhase;
  private static int panelY;
  private static byte flagByte;
  private static short flagShort;
  private static int anchorOffset;
  private static int limitValue;
  private static int baseValue;

  private static boolean keyListening;
  private static boolean changed;
  private static int[] clipRect;

  private static Sprite[] overlays;

  private static byte saveFlagA;
  private static byte saveFlagB;
  private static short[][] actorTable;
  private static int[] slotLayerIds;
  private static int[] dirtyMasks;
  private static int commandState;
  private static short[][] entryIds;
  private static int[] slotCounts;
  private static int[] channelD;
  private static byte activeColumn;
  private static byte pageIndex;
  private static byte scrollRemainder;
  private static short[][] layerD;
  private static Object[][] dataRows;
  private static byte currentLayer;
  private static boolean cinematic;

  private static short[] defaultSlot;
  private static short[] entityRecords;
  private static int bufferIndex;
  private static boolean[] visibleFlags;
  private static byte[][] byteTables;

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

      drawDirtyLayers(slotLayerIds[slot], 0, 0);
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
      advanceFrame(sprites[0], 0);

      int rows;
      // Height is lines times font height plus 2 plus spacing between lines: 3 lines of 10 with
      // spacing 2 give 36.
      heightA = ((rows = sprites[0].countLines(getDataBlock((short) idA), avail)) * sprites[0].fontMetrics[0] & 0xff) + 2
          + (rows - 1) * sprites[0].getLineSpacing();
    }

    if (idB >= 0) {
      advanceFrame(sprites[0], 0);

      int rows;
      heightB = ((rows = sprites[0].countLines(getDataBlock((short) idB), avail)) * sprites[0].fontMetrics[0] & 0xff) + 2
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
            * sprites[sp].fontMetrics[0] & 0xff) + (rows - 1) * sprites[sp].getLineSpacing();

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
      saveFlagB = (byte) wrapIndex(arg, layerD[0].length / 4 - 1);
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

    // cameraY2 collects presses and cameraX2 tracks keys currently down.
    cameraY2 |= keyBit;
    cameraX2 |= keyBit;
  }

  protected final void keyReleased(int key) {
    int keyBit = keyToMask(key);

    // curK collects releases; only cameraX2 loses the bit, so a press stays recorded in cameraY2.
    curK |= keyBit;
    cameraX2 &= ~keyBit;
  }

  private static boolean wasPressed(int key) {
    if ((lastI & key) != 0) {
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
    lastI = 0;
    cameraX2 = 0;
    cameraY2 = 0;
    curK = 0;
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

}
