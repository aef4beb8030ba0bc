import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Draws backgrounds and tile maps for each level and answers collision and query questions for the player. */
public final class LevelMap {
    public static int viewWidth;                 // Visible area width, in pixels.
    public static int viewHeight;                // Visible area height, in pixels.
    public int[] mapSize = new int[2]; // Size of the map as [ columns, rows ].
    public static byte tileWidth;            // Width of a single tile, in pixels.
    public static byte tileHeight;          // Height of a single tile, in pixels.
    public static int scrollX;            // Camera offset on the X axis, in pixels.
    public static int scrollY;            // Camera offset on the Y axis, in pixels.

    public byte[] tiles;              // Tile indices, with direction flags packed into the high bits. -1 = empty.
    public String[] labels;           // Per-tile label names, indexed by tile id.
    public short[] tileFlags; // Per-tile bitfield, indexed by tile id.

    public short[][] exitZones; // { x, y, width, height }
    public short[][] deck; // { x, y, type, flags }; flags: tens digit picks the depth, ones digit the mirroring
    public short[][] solids; // { x, y, type, flags, width, height }
    public short[][] movers; // Platforms: { x, y, step, state, speedX, speedY, dirX, travelSteps, dirY }
    public short[][] coins; // { x, y, type }
    public static short[][] rails; // Platform rail lines: { startX, startY, endX, endY }

    public static byte[] frameIds = { 30, 31, 32, 33, 34, 35, 36, 37, 38 };
    public short pendingY;
    public byte speedX, speedY;
    public byte level;


    /** Drops every asset-backed tile and entity reference so the old level can be GC-reclaimed. */
    private void releaseMaps() {
      tiles = null;
      exitZones = null;
      deck = null;
      solids = null;
      movers = null;
      rails = null;
      coins = null;
      System.gc();
    }

    /** Sets the visible viewport size and pins the camera to the top-left corner. */
    public LevelMap(int width, int height) {
      viewWidth = width;
      viewHeight = height;
      setCamera(0, 0);
    }

    /** Teleports the camera to {@code (x, y)} with no easing. */
    public static void setCamera(int x, int y) {
      scrollX = x;
      scrollY = y;
    }

    /** Loads tile and layout assets for the requested level, replacing any previous level state. */
    public final void loadLevel(int l) {
      level = (byte) l;
      // rails is static, and levels 3 to 6 set no movers, rails or coins. Releasing first keeps
      // the previous level's entries from carrying into those levels.
      releaseMaps();
      loadMap(l + ".dat");
      Renderer.loadLabels(labels, 1);
      deck = GameScene.loadShortTable("deck" + l + ".dat");
      // buildSolids reads tileWidth, which loadMap sets, and the deck just loaded, so it must run
      // after both.
      buildSolids();

      switch (l) {
        case 0:
          movers = new short[][] { { 1650, 80, 0, 2, 4, 4, 1, 22, 1 }, }; // { x, y, step, state, speedX, speedY, dirX, travelSteps, dirY }
          rails = new short[][] { { 1634, 0, 1810, 176 } }; // { startX, startY, endX, endY }
          exitZones = new short[][] { { 2376, 308, 24, 156 }, }; // { x, y, width, height }
          coins = new short[][] {
              { 1426, 157, 0 },
              { 235, 262, 1 }, { 1321, 75, 1 }, { 1908, 178, 1 }, { 2018, 312, 1 }, { 2371, 263, 1 },
              { 444, 288, 2 }, { 645, 233, 2 }, { 904, 89, 3 } };
          break;
        case 1:
          movers = new short[][] { { 1072, 272, 0, 2, 4, 0, 1, 24, 1 }, }; // { x, y, step, state, speedX, speedY, dirX, travelSteps, dirY }
          rails = new short[][] { { 979, 235, 1277, 235 } }; // { startX, startY, endX, endY }
          exitZones = new short[][] { { 2616, 292, 39, 121 }, }; // { x, y, width, height }
          coins = new short[][] { { 1073, 263, 1 }, { 1296, 198, 1 }, { 1505, 220, 1 }, { 1878, 215, 1 }, { 2612, 255,
              1 }, { 723, 266, 2 }, { 923, 151, 3 } };
          break;
        case 2:
          movers = new short[][] { { 1825, 120, 0, 2, 0, 4, 0, 55, 1 }, };
          rails = new short[][] { { 1854, 48, 1854, 336 } }; // { startX, startY, endX, endY }
          // 179 * 16 is tile column 179 at 16 px per tile.
          exitZones = new short[][] { { 179 * 16, 385, 16, 112 }, }; // { x, y, width, height }
          break;
        case 3:
          exitZones = new short[][] { { 0, 143, 16, 112 } };
          break;
        case 4:
          exitZones = new short[][] { { 115 * 16, 160, 16, 112 } };
          break;
        case 5:
          exitZones = new short[][] { { 55 * 16, 128, 16, 112 } };
          break;
        case 6:
          exitZones = new short[][] { { 543, 158, 32, 112 } };
          break;
      }
    }

    /** Animates and draws every collectible for the current level. */
    private void drawCoins() {
      if (coins == null)
        return;
      int xx = 0, yy = 0;
      for (int i = 0; i < coins.length; i++) {
        switch (coins[i][2]) {
          case 0:
          case 1:
            // frameCounter % 4 / 2 flips between 0 and 1 every two frames, giving a 2 px wobble:
            // types 0 and 1 move sideways, 2 and 3 vertically. Any other type keeps the previous
            // coin's offset.
            xx = GameMIDlet.frameCounter % 4 / 2 == 0 ? 2 : 0;
            yy = 0;
            break;
          case 2:
          case 3:
            xx = 0;
            yy = GameMIDlet.frameCounter % 4 / 2 == 0 ? 2 : 0;
            break;
        }
        // The coin type selects a 29 px wide cell in the sprite strip.
        Renderer.drawSprite(70, coins[i][0] + xx, coins[i][1] + yy, coins[i][2] * 29, 0, 29, 29, Graphics.TOP | Graphics.LEFT, (byte) 0, 100);
      }
    }

    /** Collects the deck entries of types 3 and 8 as blocking boxes so later collision tests can iterate only those. */
    private void buildSolids() {
      if (deck == null) return;
      int count = 0;
      // The first pass only counts matches so the solids array is sized exactly.
      for (int i = 0; i < deck.length; i++)
        if (deck[i][2] == 3 || deck[i][2] == 8)
          count++;
      solids = new short[count][6];
      int k = 0;
      for (int i = 0; i < deck.length; i++) {
        switch (deck[i][2]) {
          case 3:
          case 8:
            // Both coordinates are snapped with tileWidth, and y then moves one tile down. With 16
            // px tiles, deck point (1650, 80) becomes (1648, 96).
            solids[k][0] = (short) (deck[i][0] / tileWidth * tileWidth);
            solids[k][1] = (short) (deck[i][1] / tileWidth * tileWidth + tileWidth);
            solids[k][2] = deck[i][2];
            solids[k][3] = deck[i][3];
            solids[k][4] = 32;
            solids[k][5] = 32;
            k++;
            break;
        }
      }
    }

    /** Draws the level's wrapping sky backdrop behind the tile map. */
    private void drawBackground() {
      switch (level) {
        case 0:
        case 1:
          // Cloud strips drifting at 3, 2 and 1 px per frame.
          drawRepeated(0, scrollY, 80, 0);
          // Each cloud enters at the right edge, slides left at its speed and restarts every
          // viewWidth + 150 frames (+140 and +50 for the other two).
          Renderer.drawSprite(57, scrollX + LevelMap.viewWidth - GameMIDlet.frameCounter % (LevelMap.viewWidth + 150) * 3, scrollY + 53, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 0);
          Renderer.drawSprite(58, scrollX + LevelMap.viewWidth - GameMIDlet.frameCounter % (LevelMap.viewWidth + 140) * 2, scrollY + 87, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 0);
          Renderer.drawSprite(59, scrollX + LevelMap.viewWidth - GameMIDlet.frameCounter % (LevelMap.viewWidth + 50) * 1, scrollY + 109, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 0);
          break;
        case 7:
          drawRepeated(1, scrollY, 100, 0);
          break;
        default:
          Renderer.drawRect((byte) 1, scrollX, scrollY, viewWidth, viewHeight, true, Graphics.TOP | Graphics.LEFT, 0, 0);
          break;
      }
    }

    /** Blits the tiles that fall within the current viewport, including flipped variants. */
    private void drawTiles() {
      final int w = tileWidth, h = tileHeight;
      final int tx0 = scrollX / w, ty0 = scrollY / h;
      // Two extra columns and rows cover the partly visible tiles at both edges when the scroll is
      // not tile-aligned.
      final int cols = viewWidth / w + 2, rows = viewHeight / h + 2;
      for (int col = 0; col < cols; col++) {
        // Tiles are stored column by column, so tile (col, row) sits at col * mapSize[1] + row.
        // Each pass of the outer loop starts at the first visible row of the next column.
        final int base = tx0 * mapSize[1] + ty0 + col * mapSize[1];
        for (int i = base; i < base + rows; i++) {
          // -1 must be tested before tileIndex, which would turn it into id 63.
          if (i >= tiles.length || i < 0 || tiles[i] == -1)
            continue;

          Renderer.drawSprite(100 + tileIndex(tiles[i]), (i / mapSize[1]) * w, i % mapSize[1] * h, 0, 0, w, h, Graphics.TOP | Graphics.LEFT, (byte) tileVariant(tiles[i]), 10);
        }
      }
    }

    /** Renders the background, tiles, then deck objects, coins and mover platforms in paint order. */
    public final void paint(Graphics g) {
      // Paint order sets overlap: background, tiles, deck objects and coins, then rails and pads
      // on top.
      drawBackground();
      if (tiles != null)
        drawTiles();
      drawObjects();
      drawRails();
    }

    /** Draws every non-tile entity currently loaded — level objects followed by persistent solid props — then collection objects. */
    private void drawObjects() {
      drawEntities(deck);
      drawCoins();
    }

    /** Moves the camera toward the target, at most 100 px per axis per call. */
    public final void followTarget(int targetX, int targetY, boolean facingLeft) {
      // The target is kept 140 px from the left edge when facing left and 100 px when facing
      // right, and 200 px from the top.
      final int dx = (facingLeft ? 140 : 100);
      // Gaps beyond 100 px close by 100 px per call, and smaller ones snap exactly. Example:
      // target 500 facing left from scrollX 0 gives 100, 200, 300, then 360.
      if (Math.abs(targetX - scrollX - dx) > 100) {
        if (targetX - scrollX - dx >= 100)
          scrollX += 100;
        else
          scrollX -= 100;
      } else
        scrollX = targetX - dx;
      scrollX = Math.max(scrollX, 0);
      // The upper clamp runs last, so it wins when the map is narrower than the view.
      scrollX = Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
      if (Math.abs(targetY - scrollY - 200) > 100) {
        if (targetY - scrollY - 200 >= 100)
          scrollY += 100;
        else
          scrollY -= 100;
      } else
        scrollY = targetY - 200;
      scrollY = Math.max(scrollY, 0);
      scrollY = Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    /** Snaps the camera directly onto the target. */
    public final void snapCamera(int targetX, int targetY, boolean facingLeft) {
      scrollX = targetX - (facingLeft ? 140 : 100);
      scrollX = Math.max(scrollX, 0);
      scrollX = Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
      scrollY = targetY - 200;
      scrollY = Math.max(scrollY, 0);
      scrollY = Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
    }

    /** Returns true if the point is free of every hazard: solid run, platform gate, and blocked tile. */
    public final boolean isFree(int x, int y) {
      if (hitsSolid(x, y)) return false;
      if (GameScene.isPlatformBlocked(x, y)) return false;
      // A non-empty tile blocks unless its id carries flag 13. isOpenFor and isEmpty apply the
      // same rule with flags 14 and 15.
      if (tileAt(x, y) != -1 && !Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 13)) return false;
      return true;
    }

    private boolean hitsSolid(int x, int y) {
      if (solids == null) return false;
      for (int i = 0; i < solids.length; i++)
        if ((solids[i][2] == 3 || solids[i][2] == 8) && Renderer.intersects(x, y, solids[i][0], solids[i][1], (solids[i][4]), (solids[i][5])))
          return true;
      return false;
    }

    /** Returns true if the point is open, checking the platform gate and tile flag 14 (ignores {@link #hitsSolid}). */
    public final boolean isOpenFor(int x, int y) {
      if (tiles == null) return true;
      if (GameScene.isPlatformBlocked(x, y)) return false;
      if (tileAt(x, y) != -1 && !Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 14)) return false;
      return true;
    }

    /** Returns true if the given AABB overlaps any mover's top pad; populates {@link #pendingY} and platform speed on a hit. */
    public final boolean hitMover(int x, int y, int width) {
      if (movers != null) {
        for (int i = 0; i < movers.length; i++) {
          if (Renderer.intersects(x, y, width, 5, movers[i][0], movers[i][1] + 10, 48, 10)) {
            // pendingY places the rider one pixel above the mover's y. The pad tested is 48x10,
            // starting 10 px below that y.
            pendingY = (short) (movers[i][1] - 1);
            // Only a moving platform (state 1) reports carry speed, and during the pause the rider
            // gets zero. The first mover hit wins.
            if ((movers[i][3]) == 1) {
              speedX = (byte) ((movers[i][4]) * (movers[i][6]));
              speedY = (byte) ((movers[i][5]) * (movers[i][8]));
            } else speedX = speedY = 0;
            return true;
          }
        }
      }
      return false;
    }

    /** True if the tile under {@code (x, y)} carries the climbable bitfield. */
    public final boolean isClimbable(int x, int y) {
      if (tiles == null) return false;
      if (tileAt(x, y) == -1) return false;
      if (Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 12)) return true;
      return false;
    }

    /** True if the tile under {@code (x, y)} is lethal to touch. */
    public final boolean isHazard(int x, int y) {
      if (tiles == null) return false;
      if (tileAt(x, y) == -1) return false;
      if (Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 9)) return true;
      return false;
    }

    /** True if the point is inside a pass-through region — no solid, no blocked gate, and a tile that allows it. */
    public final boolean isEmpty(int x, int y) {
      if (tiles == null) return true;
      if (hitsSolid(x, y) || GameScene.isGateBlocked(x, y)) return false;
      if (tileAt(x, y) != -1 && !Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 15)) return false;
      return true;
    }

    /** True if the tile under {@code (x, y)} carries flag 11 or flag 10. */
    public final boolean isSpecial(int x, int y) {
      if (tiles == null) return false;
      if (tileAt(x, y) == -1) return false;
      if (Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 11)
          || Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 10))
            return true;
      return false;
    }

    /** True if the tile under {@code (x, y)} is the plain bounce variant. */
    public final boolean isBouncy(int x, int y) {
      if (tiles == null) return false;
      if (tileAt(x, y) == -1) return false;
      if (Renderer.hasFlag(tileFlags[tileIndex(tileAt(x, y))], (byte) 10)) return true;
      return false;
    }

    /** Looks up the raw tile value at {@code (x, y)}, or {@code -1} if outside the map. */
    private byte tileAt(int x, int y) {
      // Java division truncates toward zero, so x or y between -tileWidth and 0 still maps to
      // column or row 0.
      final int index = x / tileWidth * mapSize[1] + y / tileHeight;
      if (index < 0 || index >= tiles.length)
        return -1;

      return tiles[index];
    }

    /**
     * Bits 6-7 of a tile byte hold the draw variant. Example: byte 0xC2 (-62) gives variant 3.
     */
    private static int tileVariant(int v) {
      return (v >> 6) & 0x3;
    }

    /**
     * Bits 0-5 hold the tile id, so ids run 0..63. Example: byte 0xC2 (-62) gives id 2.
     */
    private static int tileIndex(int v) {
      return (v) & 0x3F;
    }


    /** Tiles a wide full-map frame horizontally at {@code speed} percent of the camera for parallax. */
    private static void drawRepeated(int image, int y, int speed, int depth) {
      final int w = Renderer.getImage(image).getWidth();
      final int stripes = viewWidth / w + 2;
      // speed * 10 / 1000 takes speed percent of scrollX. The loop then advances x until it is
      // less than one image width left of the camera, so stripes copies cover the view. Example:
      // scrollX 1000, speed 80 and width 240 give x = 800.
      int x = scrollX * speed * 10 / 1000;
      while (scrollX - x >= w)
        x += w;
      for (int i = 0; i < stripes; i++)
        Renderer.drawSprite(image, x + i * w, y, Graphics.TOP | Graphics.LEFT, (byte) 0, depth);
    }

    /** Draws the visible deck entries except types 3 and 8, then the visible solid props. */
    private void drawEntities(short[][] entries) {
      if (entries == null)
        return;
      for (int i = 0; i < entries.length; i++) {
        // An entry is drawn only if its x lies between 150 px left of the camera and the right
        // edge of the view.
        if (entries[i][0] > scrollX + viewWidth || entries[i][0] + 150 < scrollX)
          continue;
        // Flags 11 give depth 110, mirrored, and flags 0 give depth 90, unmirrored.
        final int hk = entries[i][3] / 10;
        final int hs = entries[i][3] % 10 == 0 ? 0 : 1;
        // The type indexes frameIds, so only 0..8 are drawable. Types 3 and 8 are skipped here
        // because the solids loop below draws them.
        switch (entries[i][2]) {
          case 3:
          case 8:
            continue;
          default:
            Renderer.drawSprite(frameIds[entries[i][2]], entries[i][0], entries[i][1], Graphics.BOTTOM | Graphics.LEFT, hs != 0 ? (byte) 1 : (byte) 0,
                100 + (hk == 0 ? -10 : 10));
            break;
        }
      }

      // Solid props collected by buildSolids.
      if (solids == null) return;
      for (int i = 0; i < solids.length; i++) {
        if (solids[i][0] > scrollX + viewWidth || solids[i][0] + 150 < scrollX)
          continue;

        final int hk = solids[i][3] / 10;
        switch (solids[i][2]) {
          case 3:
            drawLeftSprite(frameIds[solids[i][2]], solids[i][0], solids[i][1], 100 + (hk == 0 ? -10 : 10));
            break;
          case 8:
            drawLowSprite(frameIds[solids[i][2]], solids[i][0], solids[i][1], 110);
            break;
        }
      }
    }

    /** Draws a prop shifted 8 px left and 5 px up. */
    private static void drawLeftSprite(int image, int x, int y, int depth) {
      Renderer.drawSprite(image, x - 8, y - 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, depth);
    }

    /** Draws a prop shifted 50 px down. */
    private static void drawLowSprite(int image, int x, int y, int depth) {
      Renderer.drawSprite(image, x, y + 50, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, depth);
    }

    /** Steps every mover one tick: cruises until its counter hits the travel distance, then reverses direction and pauses briefly. */
    public final void updateMovers() {
      if (movers != null) {
        for (int i = 0; i < movers.length; i++) {
          switch (movers[i][3]) {
            case 1:
              // A leg ends after travelSteps moves. Level 0's mover at 4 px per axis and 22 steps
              // travels 88 px on each axis before reversing.
              if (movers[i][2] == movers[i][7]) {
                movers[i][6] *= -1;
                movers[i][8] *= -1;
                movers[i][2] = 0;
                movers[i][3] = 2;
              } else {
                movers[i][0] += movers[i][4] * movers[i][6];
                movers[i][1] += movers[i][5] * movers[i][8];
                movers[i][2]++;
              }
              break;
            case 2: // delay between direction changes
              // State 2 holds the mover for 10 ticks. Every mover is defined in state 2, so each
              // starts with this pause.
              if (++movers[i][2] >= 10) {
                movers[i][2] = 0;
                movers[i][3] = 1;
              }
              break;
          }
        }
      }
    }

    /** Draws each mover platform's track line and the pad sprite tracking its current position. */
    private void drawRails() {
      if (movers != null) {
        for (int i = 0; i < movers.length; i++) {
          // rails is indexed by mover index, so a level that defines movers must give at least as
          // many rails rows.
          Renderer.drawSprite((byte) 3, rails[i][0], rails[i][1], rails[i][2], rails[i][3], Graphics.BOTTOM | Graphics.LEFT, 0, 100);
          Renderer.drawSprite(51, movers[i][0], movers[i][1] + 19, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
        }
      }
    }

    /** Parses a map asset file into tile indices and per-tile {@code (name, flags)} pairs. */
    private void loadMap(String name) {
      tiles = null;
      tileFlags = null;
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mapDat/" + name));
      try {
        // Header: columns and rows as unsigned bytes (0..255) and tile width and height as signed
        // bytes. Then come columns*rows tile bytes and a short label count, and per label a length
        // byte, its bytes and a short flag field.
        mapSize[0] = Renderer.unsigned(in.readByte());
        mapSize[1] = Renderer.unsigned(in.readByte());
        tileWidth = in.readByte();
        tileHeight = in.readByte();
        tiles = new byte[mapSize[0] * mapSize[1]];
        in.readFully(tiles);
        short count = in.readShort();
        labels = new String[count];
        tileFlags = new short[count];
        for (int j = 0; j < count; j++) {
          byte[] buf = new byte[in.readByte()];
          in.readFully(buf);
          // Label bytes are decoded with the platform default charset.
          labels[j] = new String(buf);
          tileFlags[j] = in.readShort();
        }
        in.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
}
