/*
 * Holds one layer of a tile map, read from a stream and drawn each frame relative to a scroll
 * position. read picks a layout by layerType: -1 is a positioned image with six control shorts, 0
 * an image background with two, 1 a grid of tile numbers and 2 a grid of cell bytes. The image is
 * fetched separately by loadImage, which must run before paint, and is given back by unloadImage.
 * paint dispatches on the same layerType, and animate moves type -1 images by changing originX and
 * originY between frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLayer
{
	public TileMap map;
	public byte layerType;
	public String imageFile;
	public Image image;
	public boolean hasPalette = false;
	public int paletteOffset;
	public byte[] paletteData;
	/**
	 * originX and originY are the current position in map pixels, while startX and startY keep the
	 * position read from the stream so animate can offset from it.
	 */
	public int originX;
	public int originY;
	public int startX;
	public int startY;
	public int frame;
	public boolean forward = true;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	public int tileCount;
	public int tileStride;
	public short[] shortData;
	public byte[] cells;

	public MapLayer(TileMap map)
	{
		this.map = map;
	}

	public void read(DataInputStream in) throws IOException
	{
		layerType = in.readByte();

		imageFile = in.readUTF();
		GameUtil.log("imageFile " + imageFile);

		// When present, the palette bytes and paletteOffset are passed along with imageFile to the
		// keyed cache calls in loadImage and unloadImage.
		hasPalette = in.readBoolean();
		if (hasPalette)
		{
			paletteOffset = in.readShort();
			int paletteSize = in.readShort();
			paletteData = new byte[paletteSize];
			in.readFully(paletteData);
		}

		switch (layerType)
		{
		case -1:
		case 0:
			originX = in.readShort();
			originY = in.readShort();

			startX = originX;
			startY = originY;

			offsetX = in.readByte();
			offsetY = in.readByte();

			tileCount = in.readByte();
			tileStride = in.readByte();

			// For type -1, shortData holds flags, motion mode, x step, y step, frame count and end
			// mode (see animate). Type 0 keeps only flags and a scroll percent.
			int shortLen = layerType == -1 ? 6 : 2;
			shortData = new short[shortLen];
			for (int i = 0; i < shortLen; i++)
			{
				shortData[i] = in.readShort();
			}
			break;

		case 1:
			// Tile grids need map.columns and map.rows set before read is called.
			shortData = new short[map.columns * map.rows];
			for (int j = 0; j < shortData.length; j++)
				shortData[j] = in.readShort();

			break;

		case 2:
			cells = new byte[map.columns * map.rows];
			for (int k = 0; k < cells.length; k++)
				cells[k] = in.readByte();

			break;
		}
	}

	public void loadImage()
	{
		if (hasPalette)
			image = GameCanvasBase.loadKeyedImage(1, imageFile, paletteOffset, paletteData);
		else
			image = GameCanvasBase.loadImageFromCache(1, imageFile);
	}

	public void unloadImage()
	{
		if (hasPalette)
			GameCanvasBase.removeKeyedImage(imageFile, paletteOffset, paletteData);
		else
			GameCanvasBase.removeCachedImage(imageFile);

		image = null;
	}

	public void releaseAll()
	{
		GameCanvasBase.removeCachedImage(imageFile);
		imageFile = null;
		image = null;
		shortData = null;
		cells = null;
	}

	public void paint(Graphics g, int scrollX, int scrollY)
	{
		// Blinks the layer when both view values are positive. With viewWidth 3 and viewHeight 5
		// the cycle is 8 frames: remainders 0 to 4 draw, and 5 to 7 are skipped.
		if (viewWidth > 0 && viewHeight > 0 && map.frameCount % (viewWidth + viewHeight) >= viewHeight)
		{
			return;
		}

		// Type 2 cell grids are not drawn by paint.
		if (layerType == -1)
			paintStatic(g, scrollX, scrollY);
		else if (layerType == 0)
			paintTiled(g, scrollX, scrollY);
		else if (layerType == 1)
			paintMapTiles(g, scrollX, scrollY);
	}

	public void paintStatic(Graphics g, int scrollX, int scrollY)
	{
		int tileStartX = originX - scrollX;
		int tileStartY = originY - scrollY;

		if (GameUtil.rectsOverlap(originX, originY, originX + image.getWidth(), originY + image.getHeight(),
				scrollX, scrollY, scrollX + map.screenWidth, scrollY + map.screenHeight))
		{
			// Bits 0 and 1 of shortData[0] become a transform. Zero takes the plain drawImage
			// path, where anchor 0 means top-left.
			int transformType = GameCanvasBase.flagsToInt((shortData[0] & 1) != 0, (shortData[0] & 2) != 0);
			if (transformType == 0)
				g.drawImage(image, tileStartX, tileStartY, 0);
			else
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformType,
						tileStartX, tileStartY, 0);
		}
	}

	public void paintTiled(Graphics g, int scrollX, int scrollY)
	{
		int startX = scrollX;
		int startY = scrollY;

		boolean repeatX = (shortData[0] & 1) != 0;
		boolean repeatY = (shortData[0] & 2) != 0;

		int scrollPercent = shortData[1];
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		if (!repeatX && !repeatY)
			paintStatic(g, scrollX, scrollY);

		else if (repeatX)
		{
			// The phase wraps at the image size scaled by shortData[1], so the layer moves at that
			// percentage of the scroll. For example, width 64 at 50 percent wraps every 32 pixels,
			// so a scroll 70 pixels past originX starts drawing at x -6. The scaled size must be
			// non-zero, or the modulo throws.
			startX = -((scrollX - originX) % (imgWidth * scrollPercent / 100));
			startY = -((scrollY - originY) % (imgHeight * scrollPercent / 100));
			int rowStartY = startY;
			while (startX < map.screenWidth)
			{
				startY = rowStartY;
				g.drawImage(image, startX, startY, 0);
				if (repeatY)
				{
					for (startY += imgHeight; startY < map.screenHeight; startY += imgHeight)
						g.drawImage(image, startX, startY, 0);
				}
				startX += imgWidth;
			}
		} else
		if (!repeatX && repeatY)
		{
			startX = -((scrollX - originX) % (imgWidth * scrollPercent / 100));
			for (startY = -((scrollY - originY) % (imgHeight * scrollPercent / 100)); startY < map.screenHeight; startY += imgHeight)
				g.drawImage(image, startX, startY, 0);

		}
	}

	public void paintMapTiles(Graphics g, int scrollX, int scrollY)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		int startX = scrollX;
		int startY = scrollY;
		int drawX = 0;
		int drawY = 0;
		if (startX % map.tileWidth != 0)
			drawX = -(startX % map.tileWidth);
		if (startY % map.tileHeight != 0)
			drawY = -(startY % map.tileHeight);

		// Visits only the rows and columns the screen overlaps, including the last partial tile.
		// Indexes at or past map.rows or map.columns are skipped.
		int tileRowEnd = (startY + map.screenHeight) / map.tileHeight;
		startY /= map.tileHeight;
		for (int row = startY; row <= tileRowEnd; row++)
		{
			if (row >= map.rows)
				continue;

			startX = scrollX;
			int tileX = 0;
			if (startX % map.tileWidth != 0)
				tileX = -(startX % map.tileWidth);

			int tileColEnd = (startX + map.screenWidth) / map.tileWidth;
			startX /= map.tileWidth;
			for (int col = startX; col <= tileColEnd; col++)
			{
				if (col >= map.columns)
					continue;

				// A value of -1 marks an empty cell, which draws nothing.
				int tileValue = shortData[row * map.columns + col];

				if (tileValue != -1)
				{
					// bits 0x4000 and 0x2000 select the transform, the low 12 bits the tile index
					int transformType = GameCanvasBase.flagsToInt(
							(tileValue & 0x4000) != 0,
							(tileValue & 0x2000) != 0);

					tileValue &= 0xfff;
					// The tileset is read row-major. With 16-pixel tiles in a 128-pixel-wide image
					// there are 8 tiles per row, so tile 19 comes from x 48, y 32.
					int tilesPerRow = image.getWidth() / map.tileWidth;
					int srcX = tileValue % tilesPerRow * map.tileWidth;
					int srcY = (tileValue / tilesPerRow) * map.tileHeight;

					// The clip confines drawing to one cell, so drawing the whole image shifted by
					// the source offset shows just the chosen tile. Anchor 20 is TOP|LEFT.
					g.setClip(tileX, drawY, map.tileWidth, map.tileHeight);
					g.clipRect(tileX, drawY, map.tileWidth, map.tileHeight);

					if (transformType == 0)
						g.drawImage(image, tileX - srcX, drawY - srcY, 20);
					else
						g.drawRegion(image, srcX, srcY, map.tileWidth, map.tileHeight,
								transformType, tileX, drawY, 0);
				}
				tileX += map.tileWidth;
			}

			drawY += map.tileHeight;
		}

		// Restores the clip saved at the start, so later painting is not limited to the last tile
		// cell.
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		g.clipRect(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Only type -1 layers with motion mode 1 move. frame counts up to shortData[4], and
	 * shortData[5] decides what happens there: 0 holds the last frame, 1 restarts and flips
	 * direction, and 2 restarts.
	 */
	public void animate()
	{
		if (layerType == -1)
		{
			if (shortData[1] == 1)
			{
				frame++;
				if (frame == shortData[4])
				{
					if (shortData[5] == 0)
						frame--;
					else if (shortData[5] == 1)
					{
						frame = 0;
						forward = !forward;
					} else
					if (shortData[5] == 2)
						frame = 0;
				}
				// Going forward, the offset is frame times the step; going back, it is (count -
				// frame) times the step. So count 4 and step 3 gives offsets 0, 3, 6, 9, then 12,
				// 9, 6, 3 after the flip.
				originX = startX + (forward ? frame * shortData[2] : (shortData[4] - frame) * shortData[2]);
				originY = startY + (forward ? frame * shortData[3] : (shortData[4] - frame) * shortData[3]);
			} else if (shortData[1] == 2)
			{
            }
		}
	}
}
