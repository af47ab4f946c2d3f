/*
 * Renders a scrolling map of 8-pixel tiles, with queued sprites on top, into an offscreen viewport
 * and copies it to a target Graphics. The map is held in a wrap-around background image two tiles
 * wider and taller than the view. Map tile column T sits in buffer column T modulo bufferTilesX,
 * and rows work the same way, so scrolling redraws only the newly exposed edge. All state is
 * static and shared. The call order is allocate (after frames and palettes are set), then
 * setViewSize (after tileset is set), then setPosition, and only then scrollTo or paint; each
 * frame and palette pair must be built by createTileImage before paint draws it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
	private static int bufferTilesX, bufferTilesY, bufferWidth, bufferHeight, fillValue;
	private static Image background, viewport;
	private static Graphics backGraphics, viewGraphics;
	private static DirectGraphics directView;
	private static int bufferOffsetX, bufferOffsetY;
	public static int cameraX, cameraY;
	public static Image tileset;
	/**
	 * Each frame holds its width at [0] and height at [1], offsets at [2] and [3] that are
	 * subtracted from the sprite position, and PNG bytes from index 4 on.
	 */
	public static byte[][] frames;
	public static byte[][] palettes;
	/**
	 * Row-major map with mapCols columns. The low 15 bits pick a tile in the tileset strip, and
	 * bit 15 selects the mirrored strip.
	 */
	public static short[] tileIndices;
	public static int mapCols, tileCount, mapWidth, mapHeight;
	private static Image mirroredTileset;
	private static Image[][] tileCache;
	/**
	 * Four shorts per queued sprite: x, y, frame, and flip in the high byte with palette in the
	 * low byte, so 256 shorts hold 64 sprites.
	 */
	private static short[] spriteQueue;
	private static int queueSize;

	private static final byte[] pngSignature = new byte[] {(byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
	private static final byte[] trnsChunk = new byte[] {0, 0, 0, 0x01, 0x74, 0x52, 0x4e, 0x53, 0, 0x40, (byte)0xe6, (byte)0xd8, 0x66};
	private static final byte[] iendChunk = new byte[] {0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, (byte)0xae, 0x42, 0x60, (byte)0x82};

	public final void allocate() {
		tileCache = new Image[palettes.length][frames.length];
		spriteQueue = new short[256];
	}

	/**
	 * Two extra tiles per axis leave a one-tile margin on each side, so the viewport is 16 pixels
	 * smaller than the buffer. Example: a 16x12-tile view gives a 144x112 buffer and a 128x96
	 * viewport.
	 */
	public final void setViewSize(int viewTilesW, int viewTilesH, int fillValue) {
		bufferTilesX = viewTilesW + 2;
		bufferTilesY = viewTilesH + 2;
		bufferWidth = (viewTilesW + 2) << 3;
		bufferHeight = (viewTilesH + 2) << 3;
		TileMapView.fillValue = fillValue;
		
		// Dropping the old references first lets the previous images be reclaimed before the new
		// ones are allocated.
		background = null;
		viewport = null;
		backGraphics = null;
		viewGraphics = null;
		directView = null;
		
		background = Image.createImage(bufferWidth, bufferHeight);
		viewport = Image.createImage(bufferWidth - 16, bufferHeight - 16);
		
		mirroredTileset = null;
		// The 8-pixel strip is drawn with DirectGraphics horizontal flip (0x2000), so each tile is
		// mirrored in place and keeps its vertical offset.
		Image strip = Image.createImage(8, tileset.getHeight());
		DirectUtils.getDirectGraphics(strip.getGraphics()).drawImage(tileset, 0, 0, Graphics.TOP | Graphics.LEFT, 0x2000);
		mirroredTileset = Image.createImage(strip);
		
		backGraphics = background.getGraphics();
		viewGraphics = viewport.getGraphics();
		directView = DirectUtils.getDirectGraphics(viewGraphics);
	}

	/**
	 * Redraws a w by h buffer rectangle at (x, y) one tile cell at a time, wrapping past the right
	 * and bottom edges. A nonzero offset skips any cell whose tile equals the tile offset entries
	 * away, which is the tile that cell held before the scroll.
	 */
	private final void drawTiles(int x, int y, int w, int h, int offset) {
		int startX = ((bufferOffsetX >> 3) % bufferTilesX);
		int startY = ((bufferOffsetY >> 3) % bufferTilesY);
		// edgeH counts rows of the leading column already switched to the next tile during a
		// partial step, at one eighth of the column per pixel; edgeV does the same for columns.
		// Example: sub-offset 3 with 18 rows gives 54 >> 3 = 6 rows.
		int edgeH = ((bufferOffsetX & 0x7) * bufferTilesY) >> 3;
		int edgeV = ((bufferOffsetY & 0x7) * bufferTilesX) >> 3;
		int tileBaseX = (bufferOffsetX >> 3) - startX;
		int tileBaseY = (bufferOffsetY >> 3) - startY;

		int sliceY = y;
		while (h > 0) {
			int rowH = 8 - (sliceY & 0x7);
			if (rowH > h) rowH = h;
			backGraphics.setClip(0, sliceY, bufferWidth, rowH);
			int sliceX = x;
			int remW = w;
			while (remW > 0) {
				int colW = 8 - (sliceX & 0x7);
				if (colW > remW) colW = remW;
				int tileX = tileBaseX + (sliceX >> 3);
				int tileY = tileBaseY + (sliceY >> 3);
				// Cells left of startX, and the first edgeH rows of column startX, belong to the
				// next span of bufferTilesX map columns.
				if (sliceX >> 3 < startX || ((sliceX >> 3 == startX) && (sliceY >> 3 < edgeH))) tileX += bufferTilesX;
				if (sliceY >> 3 < startY || ((sliceY >> 3 == startY) && (sliceX >> 3 < edgeV))) tileY += bufferTilesY;
				int idx = tileX + tileY * mapCols;
				short tileVal = tileIndices[idx];
				// Skip tiles that match the one at the given offset (already on screen)
				if (offset == 0 || tileVal != tileIndices[idx + offset]) {
					// The strip is shifted up eight pixels per tile index, and the row clip plus
					// the 8-pixel strip width leave only the chosen tile visible. The 0x3FFF8 mask
					// drops the mirror bit.
					backGraphics.drawImage(((tileVal & 0x8000) == 0 ? tileset : mirroredTileset), sliceX & ~0x7, (sliceY & ~0x7) - ((tileVal << 3) & 0x3FFF8), 20);
				}
				sliceX += colW;
				if (sliceX >= bufferWidth) sliceX -= bufferWidth;
				remW -= colW;
			}
			sliceY += rowH;
			if (sliceY >= bufferHeight) sliceY -= bufferHeight;
			h -= rowH;
		}
	}

	private static final int clamp(int value, int min, int max) {
		if (value < min) return min; if (value > max) return max; return value;
	}

	/**
	 * The buffer offset trails the camera by 8 pixels, but is clamped to 0..mapWidth - bufferWidth
	 * near the map edges; the whole buffer is then redrawn.
	 */
	public final void setPosition(int targetX, int targetY) {
		cameraX = (short)clamp(targetX, 0, mapWidth - bufferWidth + 16);
		cameraY = (short)clamp(targetY, 0, mapHeight - bufferHeight + 16);
		bufferOffsetX = (short)clamp(targetX - 8, 0, mapWidth - bufferWidth);
		bufferOffsetY = (short)clamp(targetY - 8, 0, mapHeight - bufferHeight);
		drawTiles(0, 0, bufferWidth, bufferHeight, 0);
	}

	/**
	 * Moves the camera to one tile boundary per pass, so each pass touches a single buffer column
	 * or row. The buffer offset moves only inside the band where it can stay 8 pixels behind the
	 * camera.
	 */
	public final void scrollTo(int newX, int newY) {
		int targetX = clamp(newX, 0, mapWidth - bufferWidth + 16);
		int step;
		while (cameraX > targetX) {
			// Example: cameraX 13 gives a step of 13 - 8 = 5, reaching 8; from 8 the step is a
			// full 8.
			step = cameraX - ((cameraX - 1) & ~0x7);
			if (step > cameraX - targetX) step = cameraX - targetX;
			cameraX -= step;
			if (cameraX >= 8 && cameraX < mapWidth - bufferWidth + 8) {
				bufferOffsetX -= step;
				// x1 and x2 are pixel rows of the new column, rounded down to whole tiles.
				// Example: with 18 rows, a 1-pixel step from offset 0 draws rows 0 to 16.
				int x1 = ((bufferOffsetX & 0x7) * bufferTilesY) & ~0x7;
				int x2 = (((bufferOffsetX & 0x7) + step) * bufferTilesY) & ~0x7;
				drawTiles((bufferOffsetX & ~0x7) % bufferWidth, x1, 8, x2 - x1, bufferTilesX);
			}
		}
		while (cameraX < targetX) {
			step = ((cameraX + 8) & ~0x7) - cameraX;
			if (step > targetX - cameraX) step = targetX - cameraX;
			cameraX += step;
			if (cameraX > 8 && cameraX <= mapWidth - bufferWidth + 8) {
				int x1 = ((bufferOffsetX & 0x7) * bufferTilesY) & ~0x7;
				int x2 = (((bufferOffsetX & 0x7) + step) * bufferTilesY) & ~0x7;
				int tmp = bufferOffsetX;
				bufferOffsetX += step;
				// Scrolling right overwrites the column under the old offset, and -bufferTilesX
				// compares each cell against the tile it held.
				drawTiles((tmp & ~0x7) % bufferWidth, x1, 8, x2 - x1, -bufferTilesX);
			}
		}
		int targetY = clamp(newY, 0, mapHeight - bufferHeight + 16);
		while (cameraY > targetY) {
			step = cameraY - ((cameraY - 1) & ~0x7);
			if (step > cameraY - targetY) step = cameraY - targetY;
			cameraY -= step;
			if (cameraY >= 8 && cameraY < mapHeight - bufferHeight + 8) {
				bufferOffsetY -= step;
				int x1 = ((bufferOffsetY & 0x7) * bufferTilesX) & ~0x7;
				int x2 = (((bufferOffsetY & 0x7) + step) * bufferTilesX) & ~0x7;
				drawTiles(x1, (bufferOffsetY & ~0x7) % bufferHeight, x2 - x1, 8, mapCols * bufferTilesY);
			}
		}
		while (cameraY < targetY) {
			step = ((cameraY + 8) & ~0x7) - cameraY;
			if (step > targetY - cameraY) step = targetY - cameraY;
			cameraY += step;
			if (cameraY > 8 && cameraY <= mapHeight - bufferHeight + 8) {
				int x1 = ((bufferOffsetY & 0x7) * bufferTilesX) & ~0x7;
				int x2 = (((bufferOffsetY & 0x7) + step) * bufferTilesX) & ~0x7;
				int tmp = bufferOffsetY;
				bufferOffsetY += step;
				drawTiles(x1, (tmp & ~0x7) % bufferHeight, x2 - x1, 8, -mapCols * bufferTilesY);
			}
		}
	}

	// Assembles an in-memory PNG from the frame's header/pixel data and the palette chunk
	public final void createTileImage(int frameIdx, int paletteIdx) {
		byte[] frame = frames[frameIdx];
		byte[] pal = palettes[paletteIdx];
		// Each pixel row gains a leading zero byte (PNG filter None), plus 15 frame bytes.
		// Example: an 8x8 frame gives 9*8+15 = 87 bytes and a 933-byte PNG.
		int dataLen = (frame[0] + 1) * frame[1] + 15;
		byte[] png = new byte[826 + dataLen + 20];
		for (int idx = 0; idx < 8; idx++) png[idx] = pngSignature[idx];
		// Layout: signature at 0, 25 frame bytes from 8, the 780-byte palette from 33, the
		// transparency chunk from 813, 15 frame bytes from 826, pixel rows from 842, then 8 frame
		// bytes and the end chunk.
		for (int idx = 0; idx < 25; idx++) png[idx + 8] = frame[idx + 4];
		for (int idx = 0; idx < 780; idx++) png[idx + 33] = pal[idx];
		for (int idx = 0; idx < 13; idx++) png[idx + 813] = trnsChunk[idx];
		for (int idx = 0; idx < 15; idx++) png[idx + 826] = frame[idx + 29];
		for (int row = 0; row < frame[1]; row++)
			for (int col = 0; col < frame[0]; col++)
				png[col + row * (frame[0] + 1) + 842] = frame[44 + col + row * frame[0]];
		for (int idx = 0; idx < 8; idx++) png[idx + 826 + dataLen] = frame[idx + 44 + frame[0] * frame[1]];
		for (int idx = 0; idx < 12; idx++) png[idx + 826 + dataLen + 8] = iendChunk[idx];
		tileCache[paletteIdx][frameIdx] = Image.createImage(png, 0, png.length);
	}

	/**
	 * Converts map coordinates to viewport coordinates and drops sprites lying wholly outside the
	 * buffer size. A flipped sprite uses a mirrored horizontal offset.
	 */
	public final synchronized void queueSprite(int x, int y, int frameIdx, int paletteIdx, int flip) {
		byte[] frame = frames[frameIdx];
		int sliceY = y - cameraY - frame[3];
		if ((sliceY + frame[1]) <= 0) return;
		if (sliceY >= bufferHeight) return;
		int sliceX = (flip == 0) ? x - cameraX - frame[2] : x - cameraX - (frame[0] - frame[2]);
		if ((sliceX + frame[0]) <= 0) return;
		if (sliceX >= bufferWidth) return;
		int idx = queueSize;
		spriteQueue[idx++] = (short)sliceX;
		spriteQueue[idx++] = (short)sliceY;
		spriteQueue[idx++] = (short)frameIdx;
		spriteQueue[idx++] = (short)((flip << 8) + paletteIdx);
		queueSize = idx;
	}

	public final synchronized void clearQueue() {
		queueSize = 0;
	}

	public final synchronized void paint(Graphics g, int dstX, int dstY) {
		// Java's % keeps the sign, so copies are drawn up to twice per axis to cover the seam.
		// Example: bufferWidth 144 and cameraX 20 give copies at -20 and 124, while cameraX 150
		// gives only -6.
		for (int sliceY = -cameraY % bufferHeight; sliceY < bufferHeight - 16; sliceY += bufferHeight)
			for (int sliceX = -cameraX % bufferWidth; sliceX < bufferWidth - 16; sliceX += bufferWidth)
				viewGraphics.drawImage(background, sliceX, sliceY, 20);
		short[] queue = spriteQueue;
		int idx = 0;
		while (idx < queueSize) {
			short sx = queue[idx++], sy = queue[idx++], frameIdx = queue[idx++];
			int paletteIdx = (queue[idx] & 0xFF), flip = (queue[idx++] >> 8);
			if (flip == 0) {
				viewGraphics.drawImage(tileCache[paletteIdx][frameIdx], sx, sy, 20);
			} else {
				// Draws the cached image flipped horizontally through DirectGraphics (0x2000).
				directView.drawImage(tileCache[paletteIdx][frameIdx], sx, sy, 20, 0x2000);
			}
		}
		g.drawImage(viewport, dstX, dstY, 20);
	}
}
