/*
 * Draws a scrolling tile map and sprites through an off-screen buffer that wraps in both
 * directions. setViewSize makes a buffer two tiles larger than the view on each axis and turns
 * tilePixels into two tile-sheet images; centerOn fills the whole buffer, and scrollTo moves in
 * steps that stop at tile borders, redrawing only the tiles each step brings in. queueSprite culls
 * sprites and stores them in drawQueue, building their coloured images on demand, and render
 * copies the buffer to the screen and then draws the queue. palettes and spriteData must be set
 * before initCaches, and initCaches and setViewSize must run before sprites are queued or anything
 * is rendered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /**
   * Wrapping back buffer: map pixels land at their scroll position taken modulo the buffer size.
   */
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static int tilesWide;
  private static int tilesHigh;
  private static int bufferWidth;
  private static int bufferHeight;
  private static int scrollX;
  private static int scrollY;
  public static Image[] tileSheets;
  /**
   * 64 bytes per 8x8 tile, each an index into palettes[0].
   */
  public static byte[] tilePixels;
  /**
   * Per face: byte 1 width, byte 2 height, bytes 3 and 4 the anchor point, then one palette index
   * per pixel row by row, with 0 transparent.
   */
  public static byte[][] spriteData;
  public static short[][] palettes;
  /**
   * One short per cell in rows of mapWidth; bits 0-3 give the sheet column, bit 4 the sheet and
   * bits 5-9 the sheet row.
   */
  public static short[] mapCells;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int offsetX;
  public static int offsetY;
  public static Image[][] imageCache;
  /**
   * Four shorts per sprite, so 500 entries hold 125 sprites.
   */
  private static short[] drawQueue;
  public static int drawCount;

  public TileMap()
  {
    this.tileSheets = new Image[2];
  }

  public static void initCaches()
  {
    // One image per palette and face, filled lazily by buildSprite.
    imageCache = new Image[palettes.length][spriteData.length];
    drawQueue = new short[500];
  }

  public final void setViewSize(int cols, int rows)
  {
    tilesWide = (cols + 2);
    tilesHigh = (rows + 2);
    // A 16x12-tile view gives an 18x14-tile, 144x112-pixel buffer.
    bufferWidth = (cols + 2 << 3);
    bufferHeight = (rows + 2 << 3);
    releaseBuffer();
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = buffer.getGraphics();
    buildTileSheets();
  }

  // Builds the two 128 px wide tile sheets from tilePixels (8x8 tiles, one palette 0 index per
  // pixel): tile t lies on sheet (t >> 4) & 1, column t & 15, row t >> 5, as drawTiles reads it.
  private void buildTileSheets()
  {
    int tiles = tilePixels.length >> 6;
    // Tile rows per sheet, rounded up: 40 tiles need 2 rows, giving sheets 128x16.
    int rows = (tiles + 31) >> 5;
    int[][] argb = new int[2][128 * rows * 8];
    for (int t = 0; t < tiles; t++)
    {
      int[] sheet = argb[(t >> 4) & 1];
      // Tile 37 lies on sheet 0, row 1, column 5, so its top-left pixel is at 1*8*128 + 5*8 =
      // 1064.
      int origin = (t >> 5) * 8 * 128 + (t & 0xF) * 8;
      for (int p = 0; p < 64; p++)
      {
        sheet[origin + (p >> 3) * 128 + (p & 0x7)] = toArgb(palettes[0][tilePixels[(t << 6) + p] & 0xFF]);
      }
    }
    for (int i = 0; i < 2; i++)
    {
      tileSheets[i] = Image.createRGBImage(argb[i], 128, rows * 8, false);
    }
  }

  // palette entries are 12-bit RGB (4 bits per channel)
  private static int toArgb(int color)
  {
    // Each 4-bit channel moves into the high half of its byte: 0xF80 gives 0xFFF08000.
    return 0xFF000000 | color << 12 & 0xF00000 | color << 8 & 0xF000 | color << 4 & 0xF0;
  }

  public static void releaseBuffer()
  {
    buffer = null;
    bufferGraphics = null;
  }

  // Draws map tiles into the wrapping back buffer; with a non-zero dir, tiles
  // equal to the cell at index + dir are skipped because they are already drawn.
  private static void drawTiles(int destX, int destY, int width, int height, int dir)
  {
    int wrapTilesX = scrollX >> 3;
    int wrapTilesY = scrollY >> 3;
    // Buffer column and row where the wrap splits the map; cells before them hold the next band of
    // the map, one buffer width or height further on.
    int newTilesX = wrapTilesX % tilesWide;
    int newTilesY = wrapTilesY % tilesHigh;
    // The boundary column is rewritten a band of tile rows at a time as scrollX moves through the
    // tile: at scrollX & 7 = 4 with tilesHigh 14, its first 7 rows already hold the next column.
    int remainderX = (scrollX & 0x7) * tilesHigh >> 3;
    int remainderY = (scrollY & 0x7) * tilesWide >> 3;
    int startTileX = (scrollX >> 3) - newTilesX;
    int startTileY = (scrollY >> 3) - newTilesY;
    int toX = destX;
    int y = destY;
    int h;
    // Cuts the region at tile borders and the buffer edge, so each drawRegion copies from a single
    // tile.
    for (; height > 0; height -= h)
    {
      h = 8 - (y & 0x7);
      if (h > height) {
        h = height;
      }
      int toX2 = toX;
      int w;
      for (int imgW = width; imgW > 0; imgW -= w)
      {
        w = 8 - (toX2 & 0x7);
        if (w > imgW) {
          w = imgW;
        }
        int tileX = startTileX + (toX2 >> 3);
        int tileY = startTileY + (y >> 3);
        if ((toX2 >> 3 < newTilesX) || ((toX2 >> 3 == newTilesX) && (y >> 3 < remainderX))) {
          tileX += tilesWide;
        }
        if ((y >> 3 < newTilesY) || ((y >> 3 == newTilesY) && (toX2 >> 3 < remainderY))) {
          tileY += tilesHigh;
        }
        int index = tileX + tileY * mapWidth;
        int tile = mapCells[index];
        if ((dir == 0) || (tile != mapCells[(index + dir)]))
        {
          int imageIndex = (tile & 0x10) >> 4;
          int srcX = ((tile & 0xF) << 3) + (toX2 & 0x7);
          int srcY = ((tile & 0x3E0) >> 2) + (y & 0x7);
          // Anchor 20 is TOP | LEFT.
          bufferGraphics.drawRegion(tileSheets[imageIndex], srcX, srcY, w, h, 0, toX2, y, 20);
        }
        toX2 += w;
        if (toX2 >= bufferWidth) {
          toX2 -= bufferWidth;
        }
      }
      y += h;
      if (y >= bufferHeight) {
        y -= bufferHeight;
      }
    }
  }

  private static final int clamp(int value, int min, int max)
  {
    if (value < min) return min;
    if (value > max) return max;
    return value;
  }

  public final void centerOn(int x, int y)
  {
    // offsetX may run 16 pixels past the last scroll position, and scrollX trails it by 8: with a
    // 400-pixel map and a 144-pixel buffer, x = 100 gives offsetX 100 and scrollX 92.
    offsetX = (short)clamp(x, 0, mapPixelWidth - bufferWidth + 16);
    offsetY = (short)clamp(y, 0, mapPixelHeight - bufferHeight + 16);

    scrollX = (short)clamp(x - 8, 0, mapPixelWidth - bufferWidth);
    scrollY = (short)clamp(y - 8, 0, mapPixelHeight - bufferHeight);

    drawTiles(0, 0, bufferWidth, bufferHeight, 0);
  }

  public final void scrollTo(int x, int y)
  {
    int newX = clamp(x, 0, mapPixelWidth - bufferWidth + 16);
    int newY;
    while (offsetX > newX)
    {
      // Steps back to the previous multiple of 8, capped by the remaining distance: offsetX 21
      // steps 5 to 16, and 16 steps 8 to 8.
      int step = offsetX - (offsetX - 1 & 0xFFFFFFF8);
      if (step > offsetX - newX) step = offsetX - newX;
      offsetX -= step;
      // In the first and last 8 pixels of the range, the buffer's margin takes up the movement, so
      // scrollX stays put and nothing is redrawn.
      if ((offsetX < 8) || (offsetX >= mapPixelWidth - bufferWidth + 8)) continue;
      scrollX -= step;
      // Rows of the boundary column that this step completes: with tilesHigh 14, a 4-pixel step
      // from a tile border draws rows 0 to 56.
      int from = (scrollX & 0x7) * tilesHigh & 0xFFFFFFF8;
      int to = ((scrollX & 0x7) + step) * tilesHigh & 0xFFFFFFF8;
      drawTiles((scrollX & 0xFFFFFFF8) % bufferWidth, from, 8, to - from, tilesWide);
    }
    while (offsetX < newX)
    {
      // Steps forward to the next multiple of 8: offsetX 21 steps 3 to 24.
      int step = (offsetX + 8 & 0xFFFFFFF8) - offsetX;
      if (step > newX - offsetX) step = newX - offsetX;
      offsetX += step;
      if ((offsetX <= 8) || (offsetX > mapPixelWidth - bufferWidth + 8)) continue;
      int from = (scrollX & 0x7) * tilesHigh & 0xFFFFFFF8;
      int to = ((scrollX & 0x7) + step) * tilesHigh & 0xFFFFFFF8;
      int oldScrollX = scrollX;
      scrollX += step;
      drawTiles((oldScrollX & 0xFFFFFFF8) % bufferWidth, from, 8, to - from, -tilesWide);
    }

    // Vertical moves mirror the horizontal ones with rows and columns swapped; mapWidth *
    // tilesHigh cells is one buffer height of rows.
    newY = clamp(y, 0, mapPixelHeight - bufferHeight + 16);
    while (offsetY > newY)
    {
      int step = offsetY - (offsetY - 1 & 0xFFFFFFF8);
      if (step > offsetY - newY) step = offsetY - newY;
      offsetY -= step;
      if ((offsetY >= 8) && (offsetY < mapPixelHeight - bufferHeight + 8))
      {
        scrollY -= step;
        int from = (scrollY & 0x7) * tilesWide & 0xFFFFFFF8;
        int to = ((scrollY & 0x7) + step) * tilesWide & 0xFFFFFFF8;
        drawTiles(from, (scrollY & 0xFFFFFFF8) % bufferHeight, to - from, 8, mapWidth * tilesHigh);
      }
    }
    while (offsetY < newY)
    {
      int step = (offsetY + 8 & 0xFFFFFFF8) - offsetY;
      if (step > newY - offsetY) step = newY - offsetY;
      offsetY += step;

      if ((offsetY > 8) && (offsetY <= mapPixelHeight - bufferHeight + 8))
      {
        int from = (scrollY & 0x7) * tilesWide & 0xFFFFFFF8;
        int to = ((scrollY & 0x7) + step) * tilesWide & 0xFFFFFFF8;
        int oldScrollY = scrollY;
        scrollY += step;
        drawTiles(from, (oldScrollY & 0xFFFFFFF8) % bufferHeight, to - from, 8, -mapWidth * tilesHigh);
      }
    }
  }

  /**
   * Returns false and leaves the cache empty for a 5-byte face with no pixels, which render then
   * skips.
   */
  public static boolean buildSprite(int face, int palette)
  {
    byte[] sprite = spriteData[face];
    short[] pal = palettes[palette];
    if (sprite.length == 5) return false;
    int width = sprite[1];
    int height = sprite[2];
    int[] argb = new int[width * height];
    for (int j = 0; j < argb.length; j++)
    {
      if (sprite[(j + 5)] == 0) {
        argb[j] = 0;
      } else {
        argb[j] = toArgb(pal[(sprite[(j + 5)] & 0xFF)]);
      }
    }
    imageCache[palette][face] = Image.createRGBImage(argb, width, height, true);
    return true;
  }

  public static synchronized void queueSprite(int x, int y, int face, int palette, int flip)
  {
    byte[] sprite = spriteData[face];
    int spriteX;
    // The sprite's top is y minus offsetY minus its anchor y; it is dropped when it lies fully
    // above or below the buffer.
    if (y - offsetY - sprite[4] + sprite[2] <= 0)
    {
      return;
    }

    if (y - offsetY - sprite[4] >= bufferHeight)
    {
      return;
    }

    if (flip == 0) {
      spriteX = x - offsetX - sprite[3];
    } else {
      // When flipped, the anchor is measured from the right edge: width 16 with anchor x 4 puts
      // the left edge 12 pixels before x.
      spriteX = x - offsetX - (sprite[1] - sprite[3]);
    }
    if (spriteX + sprite[1] <= 0)
    {
      return;
    }

    if (spriteX >= bufferWidth)
    {
      return;
    }
    if (imageCache[palette][face] == null) {
      buildSprite(face, palette);
    }
    drawQueue[(drawCount++)] = (short)x;
    drawQueue[(drawCount++)] = (short)y;
    drawQueue[(drawCount++)] = (short)face;
    // flip goes in the high byte and the palette in the low byte, so palettes above 255 would not
    // unpack correctly.
    drawQueue[(drawCount++)] = (short)((flip << 8) + palette);
  }

  public static synchronized void clearQueue()
  {
    drawCount = 0;
  }

  public static synchronized void render(Graphics g, int destX, int destY)
  {
    // With bufferHeight 112 and offsetY 30, copies are drawn at y = -30 and 82, so the wrapped
    // buffer covers the view.
    for (int y = -offsetY % bufferHeight; y < bufferHeight - 16; y += bufferHeight)
      for (int x = -offsetX % bufferWidth; x < bufferWidth - 16; x += bufferWidth)
        g.drawImage(buffer, destX + x, destY + y, 20);
    for (int index = 0; index < drawCount; )
    {
      int x = drawQueue[(index++)];
      int y = drawQueue[(index++)];
      int face = drawQueue[(index++)];
      int palette = drawQueue[index] & 0xFF;
      int flip = drawQueue[(index++)] >> 8;
      byte[] sprite = spriteData[face];
      if (imageCache[palette][face] == null) continue;
      if (flip != 0)
      {
        int offsetX2 = 0;
        int offsetY2 = 0;
        int trans = 0;
        // Only flip 4 mirrors the sprite (transform 2); other non-zero values draw it
        // untransformed with its top-left corner at x, y.
        if (flip == 4)
        {
          offsetX2 = sprite[1] - sprite[3];
          offsetY2 = sprite[4];
          trans = 2;
        }
        g.drawRegion(imageCache[palette][face], 0, 0, sprite[1], sprite[2], trans, destX + x - offsetX - offsetX2, destY + y - offsetY - offsetY2, 20);
      } else {
        // Places the sprite so that its anchor point lands on x, y.
        g.drawImage(imageCache[palette][face], destX + x - offsetX - sprite[3], destY + y - offsetY - sprite[4], 20);
      }
    }
  }
}
