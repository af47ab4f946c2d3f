import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 *  Renders the tile map and the sprites
 */
public final class TileMapRenderer
{

    // Offscreen buffer holding the visible part of the map
	private static Image buffer;

	private static Graphics bufferGraphics;

	// Size of the buffer in tiles
	private static int viewTilesX;

	// Size of the buffer in tiles
	private static int viewTilesY;

	// Size of the buffer in pixels
	private static int bufferWidth;

	// Size of the buffer in pixels
	private static int bufferHeight;

	// Map position drawn into the buffer
	private static int mapPixelX;

	// Map position drawn into the buffer
	private static int mapPixelY;

	public static int scrollX;

	public static int scrollY;

	// Tile sheet image
	public static Image tileSheet;

	public static byte spriteData[][];

	// Sprite palettes
	public static short paletteData[][];

	// Tile index for each map cell
	public static short tileIndices[];

	/**
	 * The number of tileIndices entries per map row.
	 */
	public static int mapStride;

	public static int mapColumns;

	// Map size in pixels
	public static int mapWidth;

	// Map size in pixels
	public static int mapHeight;

	public static Image spriteImages[][];

	public static Sprite sprites[][];

	// Queued sprites, four values per sprite
	private static short drawQueue[];

	private static int queueSize;

	public TileMapRenderer()
	{
	}

	public void allocateSprites()
	{
		// paletteData and spriteData must be loaded before this is called.
		spriteImages = new Image[paletteData.length][spriteData.length];
		sprites = new Sprite[paletteData.length][spriteData.length];
		// The queue holds 64 sprites of four values each.
		drawQueue = new short[256];
	}

	/*
	 *  This method must be called before trying
	 *  to setViewPosition or scrollBy
	 */
	public void createBuffer(int tilesPerWidth, int tilesPerHeight)
	{
		// One extra tile on each side is kept for scrolling. For example, a 22x26 tile view gives
		// a 24x28 tile buffer of 192x224 pixels.
		viewTilesX = tilesPerWidth + 2;
		viewTilesY = tilesPerHeight + 2;
		bufferWidth = viewTilesX << 3;
		bufferHeight = viewTilesY << 3;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	/*
	 *  Instructs the renderer to dispose of the buffer
	 */
	public void releaseBuffer()
	{
		buffer = null;
		// createBuffer must run again before the map is drawn.
		bufferGraphics = null;
	}

	/* Draws part of the tile sheet onto the offscreen buffer
	 *  based on the tile map (and the map position).  The buffer
	 *  wraps around, so each tile is placed relative to the current
	 *  wrap point.  With a non-zero bailStride, tiles equal to the
	 *  tile bailStride entries away are skipped. */
	private void drawTileRegion(int bufXPtr, int bufYPtr, int pixelWidth, int pixelHeight, int bailStride)
	{
		int regionRenderCol = (mapPixelX >> 3) % viewTilesX;
		int regionRenderRow = (mapPixelY >> 3) % viewTilesY;
		// The wrap column is updated row by row as the map moves within a tile, so a partial
		// scroll is spread over the column. For example, mapPixelX & 7 = 4 with 28 buffer rows
		// means the first 14 rows already hold the next map column.
		int cellOffsetX = ((mapPixelX & 7) * viewTilesY) >> 3;
		int cellOffsetY = ((mapPixelY & 7) * viewTilesX) >> 3;
		int tileRegX = (mapPixelX >> 3) - regionRenderCol;
		int tileRegY = (mapPixelY >> 3) - regionRenderRow;
		int iterY = bufYPtr;
		int subTileHeight;
		for( ; pixelHeight > 0; pixelHeight -= subTileHeight)
		{
			subTileHeight = 8 - (iterY & 7);
			if(subTileHeight > pixelHeight)
				subTileHeight = pixelHeight;
			int iterX = bufXPtr;
			int subTileWidth;
			for(int remainingWidth = pixelWidth; remainingWidth > 0; remainingWidth -= subTileWidth)
			{
				subTileWidth = 8 - (iterX & 7);
				if(subTileWidth > remainingWidth)
					subTileWidth = remainingWidth;
				bufferGraphics.setClip(iterX, iterY, subTileWidth, subTileHeight);
				int finalX = tileRegX + (iterX >> 3);
				int finalY = tileRegY + (iterY >> 3);
				if(iterX >> 3 < regionRenderCol || iterX >> 3 == regionRenderCol && iterY >> 3 < cellOffsetX)
					finalX += viewTilesX;
				if(iterY >> 3 < regionRenderRow || iterY >> 3 == regionRenderRow && iterX >> 3 < cellOffsetY)
					finalY += viewTilesY;
				int tileIndex = finalX + finalY * mapStride;
				short tile = tileIndices[tileIndex];
				// A non-zero bailStride points to the tile that this buffer cell showed before, so
				// tiles that have not changed are not redrawn.
				if(bailStride == 0 || tile != tileIndices[tileIndex + bailStride])
					bufferGraphics.drawImage(tileSheet, iterX & -8, (iterY & -8) - ((tile << 3) & 0x3fff8), 20);
				iterX += subTileWidth;
				if(iterX >= bufferWidth)
					iterX -= bufferWidth;
			}
			iterY += subTileHeight;
			if(iterY >= bufferHeight)
				iterY -= bufferHeight;
		}

	}

	private static int clamp(int value, int min, int max)
	{
		// min is checked first, so when max is below min, any value at or above min yields max.
		return value >= min ? (value <= max ? value : max) : min;
	}

	/*
	 *  Repositions the offscreen buffer and redraws it completely.
	 *  Both co-ordinates will be clamped between valid values
	 *  for the current tile map
	 */
	public void setViewPosition(int bufferX, int bufferY)
	{
		scrollX = (short) clamp(bufferX, 0, mapWidth - bufferWidth + 16);
		scrollY = (short) clamp(bufferY, 0, mapHeight - bufferHeight + 16);
		// The buffer trails the view by one tile, so scrollX can run 16 pixels further than
		// mapPixelX. For example, with mapWidth 400 and bufferWidth 192, scrollX ranges over
		// 0..224 and mapPixelX over 0..208.
		mapPixelX = (short) clamp(bufferX - 8, 0, mapWidth - bufferWidth);
		mapPixelY = (short) clamp(bufferY - 8, 0, mapHeight - bufferHeight);
		drawTileRegion(0, 0, bufferWidth, bufferHeight, 0);
	}

	/*
	 *  Scrolls the view to the given (clamped) position, at most
	 *  one tile at a time, redrawing the strips of the buffer that
	 *  come into view
	 */
	public void scrollBy(int bufferXDelta, int bufferYDelta)
	{
		// Both arguments are absolute target positions, clamped the same way as in
		// setViewPosition.
		int finalScrollX = clamp(bufferXDelta, 0, mapWidth - bufferWidth + 16);
		while(scrollX > finalScrollX)
		{
			// Each step ends on the next 8-pixel boundary at most. For example, scrollX 21 gives a
			// step of 5, and scrollX 16 gives a step of 8.
			int step = scrollX - (scrollX - 1 & -8);
			if(step > scrollX - finalScrollX)
				step = scrollX - finalScrollX;
			scrollX -= step;
			// The buffer only moves while the view is inside the map's one-tile margins.
			if(scrollX >= 8 && scrollX < mapWidth - bufferWidth + 8)
			{
				mapPixelX -= step;
				// These are the pixel rows of the wrap column that this step makes due, matching
				// cellOffsetX in drawTileRegion. For example, with 28 rows, stepping from 0 to 3
				// redraws rows 0..80.
				int contentX0 = (mapPixelX & 7) * viewTilesY & -8;
				int contentX1 = ((mapPixelX & 7) + step) * viewTilesY & -8;
				drawTileRegion((mapPixelX & -8) % bufferWidth, contentX0, 8, contentX1 - contentX0, viewTilesX);
			}
		}

		while(scrollX < finalScrollX)
		{
			int step = (scrollX + 8 & -8) - scrollX;
			if(step > finalScrollX - scrollX)
				step = finalScrollX - scrollX;
			scrollX += step;
			if(scrollX > 8 && scrollX <= mapWidth - bufferWidth + 8)
			{
				int contentY0 = (mapPixelX & 7) * viewTilesY & -8;
				int contentY1 = ((mapPixelX & 7) + step) * viewTilesY & -8;
				int oldPixelX = mapPixelX;
				mapPixelX += step;
				drawTileRegion((oldPixelX & -8) % bufferWidth, contentY0, 8, contentY1 - contentY0, -viewTilesX);
			}
		}

		int finalScrollY = clamp(bufferYDelta, 0, mapHeight - bufferHeight + 16);
		while(scrollY > finalScrollY)
		{
			int step = scrollY - (scrollY - 1 & -8);
			if(step > scrollY - finalScrollY)
				step = scrollY - finalScrollY;
			scrollY -= step;
			if(scrollY >= 8 && scrollY < mapHeight - bufferHeight + 8)
			{
				mapPixelY -= step;
				int contentX0 = (mapPixelY & 7) * viewTilesX & -8;
				int contentX1 = ((mapPixelY & 7) + step) * viewTilesX & -8;
				drawTileRegion(contentX0, (mapPixelY & -8) % bufferHeight, contentX1 - contentX0, 8, mapStride * viewTilesY);
			}
		}

		while(scrollY < finalScrollY)
		{
			int step = (scrollY + 8 & -8) - scrollY;
			if(step > finalScrollY - scrollY)
				step = finalScrollY - scrollY;
			scrollY += step;
			if(scrollY > 8 && scrollY <= mapHeight - bufferHeight + 8)
			{
				int contentY0 = (mapPixelY & 7) * viewTilesX & -8;
				int contentY1 = ((mapPixelY & 7) + step) * viewTilesX & -8;
				int oldPixelY = mapPixelY;
				mapPixelY += step;
				drawTileRegion(contentY0, (oldPixelY & -8) % bufferHeight, contentY1 - contentY0, 8, -mapStride * viewTilesY);
			}
		}

	}

	/*
	 *  Assigns an Image and Sprite to the required entry
	 *  in the respective arrays, converting the 12-bit palette
	 *  colours to ARGB (index 0 is transparent)
	 */
	public void createSprite(int spriteIndex, int paletteIndex)
	{
		byte frame[] = spriteData[spriteIndex];
		short palette[] = paletteData[paletteIndex];
		// Frame layout: [1] width, [2] height, [3] x anchor, [4] y anchor, then pixel indices from
		// [5].
		byte width = frame[1];
		byte height = frame[2];
		int frameSize = width * height;
		int rgbBuffer[] = new int[frameSize];
		for(int i = 0; i < frameSize; i++)
		{
			byte val = frame[i + 5];
			// Each 12-bit 0xRGB nibble becomes the high nibble of its channel. For example, 0xF80
			// becomes 0xFFF08000. Index 0 stays fully transparent.
			rgbBuffer[i] = val == 0 ? 0 : 0xff000000 | ((palette[val & 0xff] << 12) & 0xf00000) | ((palette[val & 0xff] << 8) & 0xf000) | ((palette[val & 0xff] << 4) & 0xf0);
		}

		spriteImages[paletteIndex][spriteIndex] = Image.createRGBImage(rgbBuffer, width, height, true);
		sprites[paletteIndex][spriteIndex] = new Sprite(spriteImages[paletteIndex][spriteIndex]);
	}

	/*
	 *  Adds a sprite (with location, sprite index, palette index
	 *  and flip flag) to be rendered when paintMap(Graphics, int, int)
	 *  is called, as long as it is within the bounds of the buffer
	 */
	public synchronized void queueSprite(int xPos, int yPos, int spriteIndex, int paletteIndex, int seqIndex)
	{
		byte frame[] = spriteData[spriteIndex];
		int relYPos = yPos - scrollY - frame[4];
		if(relYPos + frame[2] <= 0)
			return;
		if(relYPos >= bufferHeight)
		{
			return;
		} else
		{
			int relXPos = seqIndex == 0 ? xPos - scrollX - frame[3] : xPos - scrollX - (frame[1] - frame[3]);
			if(relXPos + frame[1] <= 0)
				return;
			if(relXPos >= bufferWidth)
			{
				return;
			} else
			{
				drawQueue[queueSize++] = (short) xPos;
				drawQueue[queueSize++] = (short) yPos;
				drawQueue[queueSize++] = (short) spriteIndex;
				// The flip flag goes in the high byte and the palette in the low byte, so the
				// palette must be in 0..255.
				drawQueue[queueSize++] = (short) ((seqIndex << 8) + paletteIndex);
				return;
			}
		}
	}

	/*
	 *  Empties the sprite draw queue
	 */
	public synchronized void clearQueue()
	{
		queueSize = 0;
	}

	/*
	 *  Draws the buffered map onto the screen at the given
	 *  position, then draws the queued sprites on top of it
	 */
	public synchronized void paintMap(Graphics g, int xPos, int yPos)
	{
		// The wrapped buffer is drawn up to twice on each axis. For example, scrollX 50 draws it
		// at x = -50 and again at x = 142.
		for(int y = -scrollY % bufferHeight; y < bufferHeight - 16; y += bufferHeight)
		{
			for(int x = -scrollX % bufferWidth; x < bufferWidth - 16; x += bufferWidth)
				g.drawImage(buffer, x + xPos, y + yPos, 20);

		}

		short queue[] = drawQueue;
		int pos = 0;
		while(pos < queueSize)
		{
			short actualXPos = queue[pos++];
			short actualYPos = queue[pos++];
			short spriteIndex = queue[pos++];
			int palette = queue[pos] & 0xff;
			int flip = queue[pos++] >> 8;
			// Sprites not yet built by createSprite are skipped.
			if(sprites[palette][spriteIndex] != null)
			{
				byte frame[] = spriteData[spriteIndex];
				Sprite sprite = sprites[palette][spriteIndex];
				int drawX;
				int drawY;
				if(flip == 0)
				{
					drawX = actualXPos - frame[3];
					drawY = actualYPos - frame[4];
					sprite.setTransform(0);
				} else
				{
					drawX = actualXPos + (frame[3] - 1);
					drawY = actualYPos - frame[4];
					// 2 is Sprite.TRANS_MIRROR.
					sprite.setTransform(2);
				}
				sprite.setRefPixelPosition(xPos + drawX - scrollX, yPos + drawY - scrollY);
				sprite.paint(g);
			}
		}

	}

}
