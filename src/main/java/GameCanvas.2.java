import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {
  public static boolean levelCompleted = false;
  public static long frameDelayMs = 2000L;
  private static int pendingCount = 0;
  private static int pendingIndex = 0;
  private static boolean ready = false;
  private static byte[][] spriteFrames;
  private static byte[][][] frameData;
  private static byte[] dataBytes;
  private static int storedCount;
  private static int storedIndex;
  private static int[] valueTable;
  public static short activeId = -1;
  private static int backgroundColor;
  private static int scrollCounter = 0;
  private static boolean visible = false;
  private static Graphics bufferGraphics;
  /** Size of the wrapping backbuffer. */
  private static short clipWidth;
  private static short clipHeight;
  /** Current wrap origin inside the backbuffer. */
  private static short bufferOffsetX;
  private static short bufferOffsetY;
  private static boolean refreshPending;
  private static int pendingScrollX;
  private static int pendingScrollY;
  private static int levelIndex;
  private static short[][] levelLayouts;
  private static Image[] spriteImages;
  private static short[][] levelRows;
  private static short[][] collisionGrid;
  private static int frameStep;
  private static int cursorPos;
  private static short[][][] tileMap;
  private static byte mapRows;
  private static byte currentLayer;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int gameStarted = 0;
  public static int viewOriginY = 0;
  private static int screenWidth = 240;
  private static int screenHeight = 320;
  private static int viewLeft = 0;
  private static int viewTop = 0;
  private static int mapViewWidth = 240;
  private static int mapViewHeight = 320;
  private static byte currentTrack = -1;
  private static boolean drawingMap;
  private static int currentLevel = -1;
  private static int difficulty = 1;
  public static int[][] keyBindings;
  private static int[] heldKeys = new int[2];
  private static int heldCount;
  private static boolean drawPending = false;
  private static boolean isLoading = false;
  private static boolean frozen = false;
  private static short[][][] enemyLayouts;
  private static short comboCounter;
  private static short[] bonusList;
  private static short[] colorPalette;
  private static short[][] bulletData;
  private static int selectedItem;
  private static boolean loopActive;
  private static int searchStart = -1;
  private static short gameState = -1;
  private static Image[] imageFrames = null;
  private static int waitTicks;
  private static boolean fadeOut;
  private static byte[] itemEnabled = {0, 1, 1, 1, 1, 1};
  public static int appState;
  private static int displayCounter;
  public static final int fontHeight = ((GameCanvas) null).gameFont.getHeight();

  /**
   * Scrolls the wrapping backbuffer and redraws only the newly exposed strips.
   */
  private static final void scrollBuffer(int dx, int dy) {
    scrollCounter = 0;
    if (dx != 0) {
      // Crossing the right edge takes two passes. The recursive call scrolls up to the edge and
      // draws that strip, then the offset wraps to 0 and dx keeps the rest. With clipWidth 240,
      // offset 200 and dx 60, the first pass scrolls 40 and this pass 20.
      if (bufferOffsetX + dx > clipWidth) {
        dx = bufferOffsetX + dx - clipWidth;
        scrollBuffer(clipWidth - bufferOffsetX, 0);
        bufferOffsetX = 0;
      } else if (bufferOffsetX + dx < 0) {
        dx += bufferOffsetX;
        scrollBuffer(-bufferOffsetX, 0);
        bufferOffsetX = clipWidth;
      }
      short oldOffsetX = bufferOffsetX;
      bufferOffsetX += dx;
      short stripX;
      int stripWidth;
      int baseX;
      if (dx < 0) {
        stripX = bufferOffsetX;
        stripWidth = -dx;
        baseX = bufferOffsetX;
      } else {
        stripX = oldOffsetX;
        stripWidth = dx;
        // The new columns lie left of the wrap origin, so map coordinates start one buffer width
        // back. With clipWidth 240 and a new offset of 20, baseX is -220. An offset of 0 gives 0
        // because of the modulo.
        baseX = -((clipWidth - bufferOffsetX) % clipWidth);
      }
      cameraOffsetX -= dx;
      // The buffer also wraps vertically at bufferOffsetY, so the strip is drawn in two pieces.
      // The second piece covers the rows above the wrap and shifts the map up by clipHeight.
      drawMap(bufferGraphics, stripX, bufferOffsetY, stripWidth, clipHeight - bufferOffsetY, baseX, bufferOffsetY);
      if (bufferOffsetY != 0) {
        drawMap(bufferGraphics, stripX, 0, stripWidth, bufferOffsetY, baseX, bufferOffsetY - clipHeight);
      }
    }
    // This runs after the horizontal pass, so the vertical strips use the cameraOffsetX already
    // updated there.
    if (dy != 0) {
      if (bufferOffsetY + dy > clipHeight) {
        dy = bufferOffsetY + dy - clipHeight;
        scrollBuffer(0, clipHeight - bufferOffsetY);
        bufferOffsetY = 0;
      } else if (bufferOffsetY + dy < 0) {
        dy += bufferOffsetY;
        scrollBuffer(0, -bufferOffsetY);
        bufferOffsetY = clipHeight;
      }
      short oldOffsetY = bufferOffsetY;
      bufferOffsetY += dy;
      short stripY;
      int stripHeight;
      int baseY;
      if (dy < 0) {
        stripY = bufferOffsetY;
        stripHeight = -dy;
        baseY = bufferOffsetY;
      } else {
        stripY = oldOffsetY;
        stripHeight = dy;
        baseY = -((clipHeight - bufferOffsetY) % clipHeight);
      }
      cameraOffsetY -= dy;
      drawMap(bufferGraphics, bufferOffsetX, stripY, clipWidth - bufferOffsetX, stripHeight, bufferOffsetX, baseY);
      if (bufferOffsetX != 0) {
        drawMap(bufferGraphics, 0, stripY, bufferOffsetX, stripHeight, bufferOffsetX - clipWidth, baseY);
      }
    }
  }

  /**
   * Applies the queued scroll, either by shifting the backbuffer or by a full redraw.
   */
  private static final void applyScroll() {
    if (pendingScrollX != 0 || pendingScrollY != 0) {
      if (!refreshPending) {
        // Only a scroll smaller than the buffer on both axes can be done by shifting. A larger one
        // leaves nothing to reuse, so the camera moves and markDirty is called instead.
        if (Math.abs(pendingScrollX * 1) < clipWidth && Math.abs(pendingScrollY * 1) < clipHeight) {
          scrollBuffer(pendingScrollX * 1, pendingScrollY * 1);
        } else {
          cameraOffsetX -= pendingScrollX * 1;
          cameraOffsetY -= pendingScrollY * 1;
          markDirty();
        }
        // The screen window in buffer coordinates moves with the wrap origin.
        viewLeft = gameStarted - bufferOffsetX;
        viewTop = viewOriginY - bufferOffsetY;
        mapViewWidth = viewLeft + screenWidth;
        mapViewHeight = viewTop + screenHeight;
      } else {
        // A full refresh follows below, so only the camera moves here and no strips are drawn.
        cameraOffsetX -= pendingScrollX * 1;
        cameraOffsetY -= pendingScrollY * 1;
      }
      pendingScrollX = 0;
      pendingScrollY = 0;
    }
    if (refreshPending) {
      refreshPending = false;
      fullRefresh();
    }
  }

  private static final void fullRefresh() {
    redrawBuffer();
    scrollChanged();
  }

  private static final void scrollChanged() {}

  private static final void queueScroll(int dx, int dy) {
    // Calls add up, so several scrolls queued in one frame are applied as one.
    pendingScrollX += dx;
    pendingScrollY += dy;
    scrollChanged();
  }

  /**
   * Adds an action to the held list if there is room and it is not held yet.
   */
  private static final void pushKey(int key) {
    // At most two actions are held. A third press is dropped until one is released, and a repeated
    // press of a held action is ignored.
    if (heldCount < 2) {
      int found = 0;
      for (int i = 0; i < heldCount && found == 0; i++) {
        if (heldKeys[i] == key) {
          found = 1;
        }
      }
      if (found == 0) {
        heldKeys[heldCount] = key;
        heldCount++;
      }
    }
  }

  private static final void releaseKey(int key) {
    for (int i = 0; i < heldCount; i++) {
      if (heldKeys[i] == key) {
        int shift = heldCount - 1 - i;
        System.arraycopy(heldKeys, i + 1, heldKeys, i, shift);
        if (heldCount > 0) {
          heldCount--;
        }
        // The next entry has moved into slot i, so it is checked again. Every copy of the key is
        // removed.
        i--;
      }
    }
  }

  /**
   * Translates the incoming key code into the remapped value that the rest of the game expects.
   */
  private int translateKey(int keyCode) {
    if (keyCode == -6) {
      return -6;
    }
    if (keyCode == -7) {
      return -7;
    }
    switch (keyCode) {
      case 35:
        return 35;
      case 42:
        return 42;
      // Digit 0 becomes 58. The other digits, star and pound pass through unchanged.
      case 48:
        return 58;
      case 49:
        return 49;
      case 50:
        return 50;
      case 51:
        return 51;
      case 52:
        return 52;
      case 53:
        return 53;
      case 54:
        return 54;
      case 55:
        return 55;
      case 56:
        return 56;
      case 57:
        return 57;
      default:
        {
          int gameAction = -1;
          try {
            // A key with no game action gives 0 or throws. Either way the raw code is returned.
            gameAction = getGameAction(keyCode);
          } catch (Exception e) {}
          // The game actions UP, DOWN, LEFT, RIGHT and FIRE become -1 to -5, distinct from the
          // soft keys and from positive key codes.
          if (gameAction == 1) {
            return -1;
          }
          if (gameAction == 6) {
            return -2;
          }
          if (gameAction == 2) {
            return -3;
          }
          if (gameAction == 5) {
            return -4;
          }
          if (gameAction == 8) {
            return -5;
          }
          return keyCode;
        }
    }
  }

  public void keyPressed(int keyCode) {
    DebugLog.message = "i==" + keyCode;
    int i = translateKey(keyCode);
    handleKeyDown(i);
  }

  public void handleKeyDown(int action) {
    if (this.appState == 2 && gameState == -100) {
      updateSplash(2000L);
      levelCompleted = true;
      gameState = -11;
      imageFrames = null;
    }
    // A pending freeze or loading flag swallows exactly one press. While drawPending is set, each
    // press clears the held keys instead.
    if (frozen) {
      frozen = false;
      return;
    } else if (isLoading) {
      isLoading = false;
      return;
    } else if (drawPending) {
      clearHeld();
      return;
    } else {
      int i;
      int found = 0;
      int foundKey = -1;
      if (keyBindings == null) {
        return;
      }
      // Each binding row holds the action id at index 0 and its key codes after it. The first row
      // listing the key wins.
      for (i = 0; i < keyBindings.length; i++) {
        for (int k = 1; k < keyBindings[i].length; k++) {
          if (action == keyBindings[i][k]) {
            found = 1;
            foundKey = keyBindings[i][0];
            break;
          }
        }
        if (found != 0) {
          break;
        }
      }
      if (foundKey != -1) {
        pushKey(foundKey);
      }
    }
  }

  public void keyReleased(int keyCode) {
    int i = translateKey(keyCode);
    handleKeyUp(i);
  }

  public void handleKeyUp(int action) {
    if (drawPending) {
      clearHeld();
      return;
    } else {
      int i;
      int found = 0;
      int foundKey = -1;
      if (keyBindings == null) {
        return;
      }
      // This is the same lookup as on press, so a release removes the action its press added.
      for (i = 0; i < keyBindings.length; i++) {
        for (int k = 1; k < keyBindings[i].length; k++) {
          if (action == keyBindings[i][k]) {
            found = 1;
            foundKey = keyBindings[i][0];
            break;
          }
        }
        if (found != 0) {
          break;
        }
      }
      if (foundKey != -1) {
        releaseKey(foundKey);
      }
    }
  }

  private static final void clearHeld() {
    heldCount = 0;
    heldCount = 0;
  }

  private static final void setKeyBindings(int[][] bindings) {
    keyBindings = bindings;
  }

  private static final void emptyHook() {}

  /**
   * Moves the selection by the given step, skipping disabled entries.
   */
  private static final void moveSelection(int step) {
    if (searchStart == -1) {
      searchStart = selectedItem;
    }
    selectedItem += step;
    // bulletData must not be empty, since a remainder by zero throws. The sign fix keeps a
    // negative step in range: with 5 entries, 0 - 1 gives -1, then 4.
    selectedItem %= bulletData.length;
    if (selectedItem < 0) {
      selectedItem += bulletData.length;
    }
    // itemEnabled is indexed by the entry's first value. When the search returns to its start,
    // step becomes 0, and the next call stops on the start item even if it is disabled. The
    // recursion makes at most one call per entry.
    if (itemEnabled[bulletData[selectedItem][0]] == 0) {
      if (searchStart == selectedItem) {
        if (step == 0) {
          searchStart = -1;
          return;
        }
        step = 0;
      }
      moveSelection(step);
    }
    searchStart = -1;
  }

  private static final int loadSpriteSheets(DataInputStream[] streams, int[] headerBytes, int[] sheetCounts) {
    int total = 0;
    try {
      // The array is sized by levelIndex, so loadSpriteTable must run first. Image ids in the
      // records index into it.
      boolean[] usedFlags = new boolean[levelIndex];
      if (sheetCounts == null)
        sheetCounts = new int[streams.length];
      int s;
      // Every stream's count is read before any record, so each stream must start with its count
      // byte right after the header byte the caller read.
      for (s = 0; s < streams.length; s++) {
        sheetCounts[s] = streams[s].readUnsignedByte();
        total += sheetCounts[s];
      }
      // Existing arrays are reused. clearSpriteData sets them to null so a new load sizes them
      // again.
      if (levelRows == null)
        levelRows = new short[total][];
      if (collisionGrid == null)
        collisionGrid = new short[total][];
      int offset = 0;
      for (s = 0; s < streams.length; s++) {
        readSpriteRecords(streams[s], headerBytes[s], offset, sheetCounts[s], usedFlags);
        offset += sheetCounts[s];
      }
      applyFlags(usedFlags);
      if (spriteImages == null)
        spriteImages = new Image[levelIndex];
      int usedCount = 0;
      int k;
      // Images no record refers to are dropped, and only the referenced ids are passed to
      // loadImages.
      for (k = 0; k < levelIndex; k++) {
        if (usedFlags[k]) {
          usedCount++;
          continue;
        }
        spriteImages[k] = null;
      }
      short[] ids = new short[usedCount];
      short idx = 0;
      short id;
      for (id = 0; id < levelIndex; id++) {
        if (usedFlags[id]) {
          ids[idx] = id;
          idx++;
        }
      }
      loadImages((byte) 0, spriteImages, ids, levelLayouts, currentTrack, null);
    } catch (IOException ioException) {}
    return total;
  }

  private static final void readSpriteRecords(DataInputStream stream, int headerByte, int start, int count, boolean[] usedFlags) {
    try {
      int i;
      for (i = start; i < start + count; i++) {
        int k;
        // An id of 255 means no image and is not flagged.
        short id = (short)stream.readUnsignedByte();
        if (id != 255)
          usedFlags[id] = true;
        short colCount = (short)stream.readUnsignedByte();
        short rowCount = (short)stream.readUnsignedByte();
        // Record layout: image id, column count, row count, overlay count, then one triple per
        // overlay of image id, x offset and y offset.
        levelRows[i] = new short[3 + colCount + rowCount];
        levelRows[i][0] = id;
        levelRows[i][1] = colCount;
        levelRows[i][2] = rowCount;
        int recordCount = stream.readUnsignedByte();
        collisionGrid[i] = new short[recordCount * 3];
        for (k = 0; k < 3 * recordCount; k += 3) {
          collisionGrid[i][k] = (short)stream.readUnsignedByte();
          if (collisionGrid[i][k] != 255)
            usedFlags[collisionGrid[i][k]] = true;
          collisionGrid[i][k + 1] = (short)stream.readUnsignedByte();
          collisionGrid[i][k + 2] = (short)stream.readUnsignedByte();
        }
      }
    } catch (IOException iOException) {}
  }

  private static final void clearSpriteData() {
    spriteImages = null;
    levelRows = (short[][])(short[][])null;
    collisionGrid = (short[][])(short[][])null;
  }

  /**
   * Draws one tile: its base image followed by its overlay images.
   */
  private static final void drawSprite(int x, int y, int spriteIndex, int spare1, int spare2, int spare3, int spare4, Graphics graphics) {
    short[] ss = levelRows[spriteIndex];
    if (ss[0] != 255) {
      Image image = spriteImages[ss[0]];
      // Anchor 20 is TOP|LEFT, so x and y are the tile's top-left corner.
      DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, getFlagSize((levelLayouts[ss[0]])[1]));
    }
    y += 12;
    y -= 12;
    short[] ss1 = collisionGrid[spriteIndex];
    for (int k = 0; k < ss1.length; k += 3) {
      if (ss1[k] != 255) {
        Image image = spriteImages[ss1[k]];
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x + ss1[k + 1], y + ss1[k + 2], 20, getFlagSize((levelLayouts[ss1[k]])[1]));
      }
    }
  }

  private static final void loadSpriteTable() {
    try {
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream("/h"));
      stream.readByte();
      levelIndex = stream.readUnsignedByte();
      levelLayouts = new short[levelIndex][4];
      short[][] layoutData = new short[levelIndex][];
      for (int i = 0; i < levelIndex; i++) {
        int k;
        levelLayouts[i][0] = (short)stream.readUnsignedByte();
        levelLayouts[i][1] = (short)stream.readUnsignedByte();
        byte pairCount = stream.readByte();
        for (k = 0; k < pairCount; k += 2) {
          levelLayouts[i][2] = (short)stream.readUnsignedByte();
          levelLayouts[i][3] = (short)stream.readUnsignedByte();
        }
        layoutData[i] = new short[stream.readShort()];
        for (k = 0; k < layoutData[i].length; k++)
          (layoutData[i])[k] = stream.readShort();
      }
      stream.close();
      Object unusedRef = null;
      System.gc();
      resetLevelData(layoutData);
    } catch (ClassNotFoundException classNotFoundException) {

    } catch (IOException iOException) {}
  }

  private static final void drawMap(Graphics graphics, int x, int y, int w, int h, int baseX, int baseY) {
    int spare1 = 0, spare2 = 0;
    // Tiles are 32 pixels, so one starting up to 32 pixels left of or above the strip still
    // overlaps it.
    int minX = x - 32;
    int minY = y - 32;
    int maxX = x + w;
    int maxY = y + h;
    drawingMap = true;
    graphics.setColor(backgroundColor);
    // The clip is still set to this strip after the method returns.
    graphics.setClip(x, y, w, h);
    graphics.fillRect(x, y, w, h);
    // The extra -32 is undone by the += 32 at the start of each loop pass.
    int startX = baseX + cameraOffsetX - 32;
    int startY = baseY + cameraOffsetY - 32;
    int spare3 = 0, spare4 = 0, col, row;
    int lastLayer = currentLayer - 1;
    int lastRow = mapRows - 1;
    // cameraOffset goes negative as the view moves into the map. With cameraOffsetX -70 the first
    // column is 2, and with baseX 0 it is drawn at x = -6.
    int firstCol = -cameraOffsetX / 32;
    int firstRow = -cameraOffsetY / 32;
    // The window is 9 columns by 11 rows, clamped below to the map size.
    int endCol = 7 + firstCol + 1;
    int endRow = 10 + firstRow + 1;
    if (firstCol < 0)
      firstCol = 0;
    if (firstRow < 0)
      firstRow = 0;
    // currentLayer serves as the map width in tiles and mapRows as its height.
    if (endCol >= currentLayer)
      endCol = currentLayer - 1;
    if (endRow >= mapRows)
      endRow = mapRows - 1;
    int tileX = startX + 32 * firstCol;
    int tileStartY = startY + 32 * firstRow;
    for (col = firstCol; col <= endCol; col++) {
      tileX += 32;
      int tileY = tileStartY;
      for (row = firstRow; row <= endRow; row++) {
        tileY += 32;
        // Past the right edge nothing more overlaps the strip, so both loops end. Past the bottom
        // only this column ends.
        if (tileX > maxX) {
          row = mapRows;
          col = currentLayer;
        } else if (tileY > maxY) {
          row = mapRows;
        } else if (tileX >= minX && tileY >= minY) {
          drawSprite(tileX, tileY, tileMap[row][col][0], x, y, w, h, graphics);
        }
      }
    }
    drawingMap = false;
  }

  /**
   * Loads the sprite table and the map data for the requested level.
   */
  private static final void loadLevel(int levelId, int layerIndex, int secondaryId) {
    try {
      // This must come first because it sets levelIndex, which sizes the image tables used by
      // loadSpriteSheets.
      loadSpriteTable();
      markProgress(101);
      String levelPath = "/6" + levelId + "";
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream(levelPath));
      markProgress(102);
      byte readByte = stream.readByte();
      DataInputStream stream1 = null;
      DataInputStream[] streams;
      int[] is, is1;
      if (secondaryId != -1) {
        String secondaryPath = "/6" + secondaryId + "";
        stream1 = new DataInputStream(Class.forName("MID").getResourceAsStream(secondaryPath));
        byte readByte1 = stream1.readByte();
        streams = new DataInputStream[] { stream, stream1 };
        is = new int[] { readByte, readByte1 };
        is1 = new int[2];
      } else {
        streams = new DataInputStream[] { stream };
        is = new int[] { readByte };
        is1 = new int[1];
      }
      markProgress(103);
      frameStep = loadSpriteSheets(streams, is, is1);
      advanceProgress(1);
      markProgress(104);
      // With a secondary file, cursorPos is that file's record count; its records follow the
      // primary file's. Otherwise it is 0.
      cursorPos = ((secondaryId == -1) ? 0 : is1[1]);
      stream.close();
      Object unusedRef = null;
      markProgress(105);
      if (secondaryId != -1) {
        stream1.close();
        Object unusedRef2 = null;
      }
      String layoutPath = "/5" + levelId + "";
      DataInputStream stream2 = new DataInputStream(Class.forName("MID").getResourceAsStream(layoutPath));
      // The layout file is read in a fixed order: header byte, map header, sprite layer, settings
      // list.
      stream2.readByte();
      markProgress(106);
      readMapHeader(stream2);
      advanceProgress(1);
      markProgress(107);
      readSpriteLayer(stream2, layerIndex);
      advanceProgress(2);
      markProgress(108);
      short[] ss = new short[stream2.readUnsignedByte()];
      for (int i = 0; i < ss.length; i++)
        ss[i] = stream2.readShort();
      applyLevelSettings(ss);
      stream2.close();
      Object unusedRef3 = null;
      markProgress(109);
      markDirty();
      markProgress(110);
    } catch (IOException iOException) {
    } catch (Exception e) {}
    // Any failure leaves the level partly loaded, and this final mark is still reached.
    markProgress(111);
  }

  /**
   * Clears the current level data.
   */
  private static final void resetLevelState() {
    mapRows = 0;
    currentLayer = 0;
    backgroundColor = 0;
    clearSpriteData();
    levelLayouts = (short[][])(short[][])null;
    tileMap = (short[][][])(short[][][])null;
    clearEffects();
  }

  private static final void readSpriteLayer(DataInputStream stream, int layerIndex) {
    try {
      int count = stream.readUnsignedByte();
      for (int i = 0; i < count; i++) {
        // The short packs two unsigned bytes: 0x0305 gives 3 and 5. Two signed bytes follow, then
        // the stream is passed to loadUnit.
        short record = stream.readShort();
        loadUnit(record >> 8 & 0xFF, record & 0xFF, (short)stream.readByte(), (short)stream.readByte(), stream, layerIndex);
      }
    } catch (IOException iOException) {}
  }

  private static final void readMapHeader(DataInputStream stream) {
    try {
      // These are read as signed bytes, so a width or height above 127 comes out negative.
      currentLayer = stream.readByte();
      mapRows = stream.readByte();
      backgroundColor = 0;
      // Three bytes pack into 0xRRGGBB: 0x10, 0x20, 0x30 give 0x102030.
      for (int i = 0; i < 3; i++) {
        backgroundColor <<= 8;
        backgroundColor += stream.readByte() & 0xFF;
      }
      tileMap = new short[mapRows][currentLayer][4];
      for (int col = 0; col < currentLayer; col++) {
        for (int row = 0; row < mapRows; row++) {
          // Tiles are stored column by column, bottom row first, so the row index is flipped. The
          // second byte of each tile is skipped.
          tileMap[mapRows - row - 1][col][0] = (short)stream.readUnsignedByte();
          stream.readByte();
        }
      }
    } catch (IOException iOException) {}
  }

  /**
   * Draws a string and marks that text was drawn.
   */
  private static final void drawTextMarked(Graphics graphics, String text, int x, int y, int extra) {
    drawOutlinedText(graphics, text, x, y);
    fadeOut = true;
  }

  private static final void drawText(Graphics graphics, String text, int x, int y, int extra) {
    drawTextMarked(graphics, text, x, y, extra);
  }

  private static final void drawNumber(Graphics graphics, int value, int x, int y, int extra) {
    int i;
    byte[] digits;
    if (value == 0) {
      digits = new byte[1];
      digits[0] = 0;
    } else {
      int digitCount = 0;
      for (i = value; i > 0; i /= 10)
        digitCount++;
      digits = new byte[digitCount];
      i = value;
      for (int pos = digitCount - 1; pos >= 0; pos--) {
        digits[pos] = (byte)(i % 10);
        i /= 10;
      }
    }
    drawText(graphics, "" + value, x, y, extra);
  }

  private static final int getFontHeight() {
    return fontHeight;
  }

  private static final void drawProgressBar(Graphics graphics, boolean horizontal, int value, int max, int x, int y, int w, int h, short style) {
    // Nothing is drawn when max is 0 or less, which also avoids dividing by it.
    if (max > 0) {
      int fillX = x;
      int fillY = y;
      int fillW = w;
      int fillH = h;
      graphics.setStrokeStyle(0);
      // Every style except 2 gets a black outline, and the fill is inset by one pixel.
      if (style != 2) {
        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
        fillX = x;
        fillY = y;
        fillW = w;
        fillH = h;
      }
      if (horizontal) {
        w--;
        // For drawProgress's 180-pixel bar, w ends at 178, so a value of 3 out of 10 fills 53
        // columns.
        fillW = value * w / max;
        if (fillW > w)
          fillW = w;
      } else {
        h--;
        fillH = value * h / max;
        if (fillH > h)
          fillH = h;
        fillY = y + h - fillH;
      }
      int i;
      // Horizontal bars shade from black to white left to right. Vertical bars shade from red to
      // yellow bottom to top.
      if (horizontal) {
        for (i = 0; i < fillW / 1; i++) {
          graphics.setColor(255 * i * 1 / w, 255 * i * 1 / w, 255 * i * 1 / w);
          graphics.fillRect(fillX + i * 1, fillY, 1, fillH);
        }
      } else {
        for (i = 0; i < fillH / 1; i++) {
          graphics.setColor(255, 255 * i * 1 / h, 0);
          graphics.fillRect(fillX, y + h - i * 1, fillW, 1);
        }
      }
    }
  }

  public static byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  private static final void startProgress(int total) {
    difficulty = total;
    currentLevel = 0;
    refreshDisplay();
  }

  private static final boolean advanceOne() {
    return advanceProgress(1);
  }

  public static final boolean advanceProgress(int step) {
    boolean done = false;
    // currentLevel -1 means no progress is running. The step that reaches the total returns true
    // once and stops tracking.
    if (currentLevel != -1) {
      currentLevel += step;
      refreshDisplay();
      if (currentLevel >= difficulty) {
        currentLevel = -1;
        done = true;
      }
    }
    return done;
  }

  private static final void drawProgress(Graphics graphics) {
    if (currentLevel != -1)
      drawProgressBar(graphics, true, currentLevel, difficulty, 30, 157, 180, 7, (short)1);
  }

  private static final void loadRoutes(String path) {
    try {
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream(path));
      // File layout: group count, then per group a palette value and entry count, then per entry
      // an id, a value count and the values, all as shorts.
      short groupCount = stream.readShort();
      enemyLayouts = new short[groupCount][][];
      colorPalette = new short[groupCount];
      comboCounter = -1;
      bonusList = new short[8];
      int i;
      for (i = 0; i < 8; i++)
        bonusList[i] = -1;
      int totalEntries = 0;
      int totalValues = 0;
      for (i = 0; i < groupCount; i++) {
        colorPalette[i] = stream.readShort();
        short entryCount = stream.readShort();
        totalEntries += entryCount;
        enemyLayouts[i] = new short[entryCount][];
        for (int k = 0; k < entryCount; k++) {
          short entryId = stream.readShort();
          short valueCount = stream.readShort();
          totalValues += valueCount + 2;
          // Slot 0 holds the entry id and slot 1 starts at 0. The values begin at slot 2.
          enemyLayouts[i][k] = new short[valueCount + 2];
          enemyLayouts[i][k][0] = entryId;
          enemyLayouts[i][k][1] = 0;
          for (int v = 2; v < valueCount + 2; v++)
            enemyLayouts[i][k][v] = stream.readShort();
        }
      }
      stream.close();
      Object unusedRef = null;
    } catch (Exception ex) {}
  }

  private static final void tickIdle(long time) {
    updateGame();
  }

  private static final void drawAll(Graphics graphics) {
    paintFrame2(graphics);
    for (int i = 0; i < bulletData.length; i++)
      drawBullet(graphics, bulletData[i]);
    paintOverlay2(graphics);
  }
}
