import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static boolean paused;

  public static Thread gameThread;

  private static int frameCounter;

  private static int scrollOffset;

  private static int elapsed;

  private static boolean enabled = true;

  static int stateIndex;

  private static int[] stateFlags;

  private static int[] stateValues;

  private static byte[] dataBuffer;

  private static int gameMode;

  private static byte[][][] layerTiles;

  private static byte[][][] layerAttributes;

  private static int[] layerOffsets;

  private static Sprite[] sprites = new Sprite[1];

  private static int tickCount;

  private static int lastTick;

  private static int frameTime;

  private static int delayTime;

  private static int keyRepeat;

  private static boolean layerDirty;

  private static int activeLayer;

  private static int scrollLimit;

  private static int[] cellWidths;

  private static int[] cellHeights;

  private static Sprite[] animators;

  private static short[][][] frameData;

  private static int[] cellCols;

  private static int[] cellRows;

  private static int columnCount;

  private static int rowCount;

  private static int currentScreen;

  private static int selectedIndex;

  private static boolean screenActive;

  private static Sprite cursorSprite;

  private static short[] screenItems;

  private static int cursorFrame;

  private static boolean cursorLocked;

  private static int cameraX;

  private static int cameraY;

  private static int cameraXFixed;

  private static int cameraYFixed;

  private static int anchorOffset;

  private static int viewWidth;

  private static int viewHeight;

  private static int clipY;

  private static int clipWidth;

  private static int clipHeight;

  private static int worldHeight;

  private static int worldWidth = 128;

  private static int controlMode;

  private static int[] selectionRect;

  private static int flagsWord;

  private static Sprite[] overlays;

  private static short[][] spriteTables;

  private static int[] stateTargets;

  private static short delayTimer;

  private static int[] dirtyMasks;

  private static int hoverIndex;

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

  private static short[] objectStates;

  private static short[][] itemTable;

  private static Object[][][] actorData;

  private static Object[][][] triggerData;

  private static byte currentLayer;

  private static short flagsWord2;

  private static int lastAnim = -1;

  private static Sprite[] spriteCache = new Sprite[24];

  private static byte[] pixelCounts = new byte[24];

  private static byte[] spriteFlags = new byte[24];

  private static boolean suspended2 = false;

  private static int commandCode = -1;

  private static int commandParam = -1;

  private static int[] keyQueue = new int[20];

  private static int keyCount;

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
      graphics.setClip(0, clipY, clipWidth, clipHeight);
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
    cameraX = clamp(x, 0 + (viewWidth >> 1), worldWidth - (viewWidth >> 1));
    cameraY = clamp(y, viewHeight >> 1, worldHeight - (viewHeight >> 1));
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
    return objectStates[objectIndex * 12];
  }

  // high byte selects the table, low byte the entry
  private static int getItemCount(int itemId)
  {
    // Entries take two shorts each, and the count is the low byte of the first. For example,
    // 0x0203 reads itemTable[2][6].
    return itemTable[itemId >> 8][(itemId & 0xFF) << 1] & 0xFF;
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
      Object[] record = triggerData[currentLayer][triggers[t][conditionCount]];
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
            if ((other = findRecord(argument)) != null)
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
            // 0x0312 with type 5 reads bit 2 of objectStates[3 * 12 + 2 + 1].
            int objectIndex = argument >> 8;
            int bit = argument & 0xFF;
            int base = type == 5 ? 2 : 7;
            value = (objectStates[objectIndex * 12 + base + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
            ok = value == expected;
            break;
          }
          case 7:
            // A positive argument also requires the selected screen item to equal it.
            ok = argument > 0 ? expected == currentScreen && argument == screenItems[selectedIndex] : expected == currentScreen;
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
        executeAction(triggers[t][conditionCount + 1]);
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
    if (!cursorLocked)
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
    bonusY = clamp(y, anchorOffset - 20, anchorOffset - 20 + viewHeight - dragHeight);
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
    if ((controlMode == 1) && (anchorX2 != bonusX))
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
      if ((velX = computeScroll(velX, 8776, 2194, 256)) < 0)
        bonusX -= (-velX >> 8);
      else
        bonusX += (velX >> 8);
      if ((velY = computeScroll(velY, 4992, 1038, 256)) < 0)
        bonusY -= (-velY >> 8);
      else
        bonusY += (velY >> 8);
      break;
    case 3:
    {
      int bItem = hoverIndex;
      if (isHeld(controlMode == 1 ? 8256 : 9284))
      {
        bItem = findNextItem(hoverIndex);

        updateSlots();
      }
      else if (isHeld(controlMode == 1 ? 2064 : 6416))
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
      bonusX = clamp(bonusX, cameraX - (viewWidth >> 1) + (dragWidth >> 1), cameraX + (viewWidth >> 1) - (dragWidth >> 1));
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
          selectionRect[0] = (getX(actorData[currentLayer][j], 2) - offset);
          selectionRect[1] = (getX(actorData[currentLayer][j], 3) - cameraY + (viewHeight >> 1) + anchorOffset);
          selectionRect[2] = getY(actorData[currentLayer][j], 3);
          // Boxes narrower than 10 pixels grow around their centre. For example, width 6 becomes
          // 10 and the left edge moves 2 pixels left.
          if (selectionRect[2] < 10)
          {
            selectionRect[0] -= (10 - selectionRect[2] >> 1);
            selectionRect[2] = 10;
          }
          selectionRect[3] = getY(actorData[currentLayer][j], 4);
          if (selectionRect[3] < 10)
          {
            selectionRect[1] -= (10 - selectionRect[3] >> 1);
            selectionRect[3] = 10;
          }

          width = selectionRect[2];
          height = selectionRect[3];
          left = selectionRect[0];
          top = selectionRect[1];

          // A selection that covers the whole view hides the corner sprites.
          if ((width >= viewWidth) && (height >= viewHeight))
          {
            setSpriteRange(2, cells.length, false);
          }
          else
          {
            if (!areSpritesReady(2, cells.length))
              setSpriteRange(2, cells.length, true);
            top = clamp(top, anchorOffset, anchorOffset + viewHeight);
            setSpritePosition(cells[2], left, top);
            setSpritePosition(cells[4], left + width - 4, top);
            // When the top is clamped to the view edge, the height shrinks by the clipped part, so
            // the bottom corners stay in place.
            if (top == anchorOffset) {
              height -= anchorOffset - selectionRect[1]; }
            top = clamp(top + height - 4, anchorOffset, anchorOffset + viewHeight);
            setSpritePosition(cells[3], left, top);
            setSpritePosition(cells[5], left + width - 4, top);

            // Arrows sit 7 pixels outside each side. Returning here skips the 0x400 handling
            // below.
            if ((cursorFlags & 0x800) == 2048)
            {
              top = selectionRect[1];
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
        dragWidth = selectionRect[2];
        dragHeight = selectionRect[3];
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

    cells[slotIndex] = createSprite(spr, 0, anchorX2 - cameraX + (viewWidth >> 1), anchorY3 - cameraY + (viewHeight >> 1) + anchorOffset, frame, 0, 2, false, false, -1, 0);
  }

  private static void updateSpritePositions()
  {
    int x = anchorX2 - cameraX + (viewWidth >> 1);
    int y = anchorY3 - cameraY + (viewHeight >> 1) + anchorOffset;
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
      spr.selectFrame(index);
  }

  private static void refreshPreviousState(int state)
  {
    // flagsWord is forced to 15 and delayTimer is raised only while the handler runs. Afterwards
    // flagsWord is cleared to 0 rather than restored.
    flagsWord |= 15;

    delayTimer += 1;
    int previous;
    // State 0 has no predecessor, so nothing is handled for it.
    if ((previous = state - 1) >= 0)
    {
      if (stateTargets[previous] != -1)
        dirtyMasks[stateTargets[previous]] |= 1;
      handleEvent(stateFlags[previous] & 0x7FFFFFFF, previous, 3);
    }

    delayTimer -= 1;
    flagsWord = 0;
  }
}
