/*
 * Loads sprite animation data from binary resources and draws its frames. The data is a table of
 * source rectangles, a list of frames that each place rectangles with flip bits and offsets, and a
 * list of 16-bit sequences. Two loading paths exist. The constructor reads a ".bin" resource and
 * can load the image at once, while loadFromMask uses the no-argument constructor and read(),
 * which also takes optional embedded image data and the hasExtra flag. readRects, readFrames and
 * readSequences consume the stream back to back, so their order is fixed. Images are fetched and
 * released through GameCanvasBase, whose vertical clip bounds drawFrame also honours.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation
{
    public Animation() {
    }
    
    /**
     * The path gets a leading slash if missing and a ".bin" suffix, so "hero" becomes "/hero.bin".
     * The image name is the stream's first string plus ".png". hasExtra stays false on this path,
     * so readFrames reads no offset or size blocks.
     */
    public Animation(final String name, final int palIndex, final boolean load, final int cacheMode) {
        try {
            GameUtil.log("\u65b0\u751f\u6210\u52a8\u753b" + name);
            final StringBuffer buffer = new StringBuffer();
            if (!name.startsWith("/")) {
                buffer.append("/");
            }
            buffer.append(name);
            buffer.append(".bin");
            this.path = buffer.toString();
            final DataInputStream dis = new DataInputStream(this.path.getClass().getResourceAsStream(this.path));
            final String baseName = dis.readUTF();
            final StringBuffer imageBuffer = new StringBuffer();
            imageBuffer.append(baseName);
            imageBuffer.append(".png");
            this.paletteIndex = palIndex;
            this.imageName = imageBuffer.toString();
            if (load) {
                // When load is false, width and height stay 0 until loadImage runs, and drawFrame
                // then clamps every rectangle to a non-positive size and draws nothing.
                this.image = GameCanvasBase.loadIndexedImage(cacheMode, this.imageName, this.paletteIndex);
                this.width = (short)this.image.getWidth();
                this.height = (short)this.image.getHeight();
            }
            // Two flags sit in the stream before the rectangle table and are read only to skip
            // them.
            dis.readBoolean();
            dis.readBoolean();
            this.readRects(dis);
            this.readFrames(dis);
            this.readSequences(dis);
            dis.close();
        }
        catch (Throwable t) {
            // IOException and any other throwable leave the constructor unchecked, without a
            // throws clause.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Slot i is filled only when bit i%64 of mask[i/64] is set; all other slots stay null. For
     * example, i=70 tests bit 6 of mask[1]. The mask therefore needs at least two entries.
     */
    public static Animation[] loadFromMask(final long[] mask) throws IOException {
        final Animation[] anims = new Animation[100];
        for (int i = 0; i < 100; ++i) {
            final long bits = mask[i / 64];
            // each set bit selects the resource "/ain<i>"
            if ((1L << i % 64 & bits) != 0L) {
                final String resource = "/ain" + i;
                final DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(resource));
                anims[i] = new Animation();
                anims[i].index = i;
                anims[i].read(dis);
                dis.close();
            }
        }
        return anims;
    }
    
    public void readRects(final DataInputStream dis) {
        try {
            // the count is stored as an unsigned byte
            int count = dis.readByte();
            if (count < 0) {
                count += 256;
            }
            // Each rectangle takes four shorts, which drawFrame reads as source x, source y, width
            // and height. A stored count byte of -1 becomes 255.
            this.rects = new short[count * 4];
            for (int i = 0; i < count; ++i) {
                this.rects[i * 4] = dis.readShort();
                this.rects[i * 4 + 1] = dis.readShort();
                this.rects[i * 4 + 2] = dis.readShort();
                this.rects[i * 4 + 3] = dis.readShort();
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public void readFrames(final DataInputStream dis) {
        try {
            final int count = dis.readShort();
            this.frames = new short[count][];
            // hasExtra must already be set, which only read() does, before frames are read.
            if (this.hasExtra) {
                this.frameOffsets = new short[count][];
                this.frameSizes = new short[count][];
            }
            for (int i = 0; i < count; ++i) {
                final int rectCount = dis.readUnsignedByte();
                // Each part of a frame is four shorts: rectangle index, flip bits, x offset and y
                // offset. The offsets are read unsigned and then cast to short, so 65535 becomes
                // -1 and parts can sit left of or above the anchor.
                this.frames[i] = new short[rectCount * 4];
                for (int j = 0; j < rectCount * 4; j += 4) {
                    this.frames[i][j] = (short)dis.readUnsignedByte();
                    this.frames[i][j + 1] = (short)dis.readUnsignedByte();
                    this.frames[i][j + 2] = (short)dis.readUnsignedShort();
                    this.frames[i][j + 3] = (short)dis.readUnsignedShort();
                }
                if (this.hasExtra) {
                    this.frameOffsets[i] = new short[4];
                    this.frameSizes[i] = new short[4];
                    this.frameOffsets[i][0] = dis.readShort();
                    this.frameOffsets[i][1] = dis.readShort();
                    this.frameOffsets[i][2] = dis.readShort();
                    this.frameOffsets[i][3] = dis.readShort();
                    this.frameSizes[i][0] = dis.readShort();
                    this.frameSizes[i][1] = dis.readShort();
                    this.frameSizes[i][2] = dis.readShort();
                    this.frameSizes[i][3] = dis.readShort();
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public void readSequences(final DataInputStream dis) {
        try {
            final int count = dis.readUnsignedByte();
            this.sequences = new short[count][];
            // Two bytes are reserved per sequence; nothing here fills them.
            this.sequenceBuffer = new byte[count * 2];
            for (int i = 0; i < count; ++i) {
                final int length = dis.readUnsignedByte();
                this.sequences[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    // little-endian 16-bit entry
                    final int low = dis.readUnsignedByte();
                    final int high = dis.readUnsignedByte();
                    // Bytes 0x34 then 0x12 give 0x1234.
                    this.sequences[i][j] = (short)((high << 8) + low);
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * The field order is image name, embedded flag, then id, signed length and data when embedded,
     * then hasExtra and the three tables. No image is loaded here, so loadImage must run before
     * drawFrame. The image name is used as stored, with no ".png" added.
     */
    public void read(final DataInputStream dis) throws IOException {
        this.imageName = dis.readUTF();
        this.embedded = dis.readBoolean();
        if (this.embedded) {
            this.embeddedId = dis.readShort();
            // The embedded block length is a signed short.
            this.embeddedData = new byte[dis.readShort()];
            dis.readFully(this.embeddedData);
        }
        this.hasExtra = dis.readBoolean();
        this.readRects(dis);
        this.readFrames(dis);
        this.readSequences(dis);
    }
    
    /**
     * Embedded data, when present, takes priority over the palette image; cache mode 1 is passed in
     * both cases.
     */
    public void loadImage() {
        if (this.embedded) {
            this.image = GameCanvasBase.loadKeyedImage(1, this.imageName, this.embeddedId, this.embeddedData);
        }
        else {
            this.image = GameCanvasBase.loadIndexedImage(1, this.imageName, this.paletteIndex);
        }
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
    }
    
    /**
     * The release call must match the branch loadImage took, using the same name and key, so that
     * the same cached image is removed.
     */
    public void unloadImage() {
        if (this.embedded) {
            GameCanvasBase.removeKeyedImage(this.imageName, this.embeddedId, this.embeddedData);
        }
        else {
            GameCanvasBase.removeIndexedImage(this.imageName, this.paletteIndex);
        }
        this.image = null;
    }
    
    /**
     * The image is released only if one is loaded, so clear is harmless on an instance that was
     * never drawn.
     */
    public void clear() {
        if (this.image != null) {
            this.unloadImage();
        }
        this.imageName = null;
        this.rects = null;
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = null;
            }
            this.frames = null;
        }
        if (this.sequences != null) {
            for (int i = 0; i < this.sequences.length; ++i) {
                this.sequences[i] = null;
            }
            this.sequences = null;
        }
        this.sequenceBuffer = null;
    }
    
    /**
     * transX and transY mirror the whole frame around (x, y): offsets are subtracted instead of
     * added, and each part's own flip bit is inverted.
     */
    public void drawFrame(final Graphics g, final int x, final int y, final boolean transX, final boolean transY, final int frameIndex) {
        final short[] frame = this.frames[frameIndex];
        for (int i = 0; i < frame.length; i += 4) {
            // Shifting left by 2 turns the rectangle index into its offset in the
            // four-shorts-per-entry table.
            final int rectIndex = (frame[i] & 0xFFFF) << 2;
            final int transform = frame[i + 1] & 0xFFFF;
            final short u = this.rects[rectIndex];
            final short v = this.rects[rectIndex + 1];
            short rw = this.rects[rectIndex + 2];
            short rh = this.rects[rectIndex + 3];
            // Rectangles are clamped to the loaded image; u=100, rw=50 on a 120-wide image leaves
            // rw=20.
            if (u + rw > this.width) {
                rw = (short)(this.width - u);
            }
            if (v + rh > this.height) {
                rh = (short)(this.height - v);
            }
            if (rw > 0 && rh > 0) {
                final boolean flipX = transX ^ (transform & 0x1) != 0x0;
                final boolean flipY = transY ^ (transform & 0x2) != 0x0;
                int px;
                if (transX) {
                    px = x - frame[i + 2];
                }
                else {
                    px = x + frame[i + 2];
                }
                int py;
                if (transY) {
                    py = y - frame[i + 3];
                }
                else {
                    py = y + frame[i + 3];
                }
                // A flipped part extends leftward or upward from its anchor, so its top-left
                // corner moves back by the part's size.
                if (flipX) {
                    px -= rw;
                }
                if (flipY) {
                    py -= rh;
                }
                final int manipulation = GameCanvasBase.flagsToInt(flipX, flipY);
                // Parts lying wholly outside the 240-pixel-wide screen are skipped.
                if (px + rw < 0 || px >= 240) {
                    continue;
                }
                int sx = px;
                int sy = py;
                int sw = rw;
                int sh = rh;
                // The clip is trimmed to GameCanvasBase's vertical bounds and to the horizontal
                // range 0..240.
                if (sy < GameCanvasBase.clipTop) {
                    sh += sy - GameCanvasBase.clipTop;
                    sy = GameCanvasBase.clipTop;
                }
                if (sy + sh > GameCanvasBase.clipBottom) {
                    sh = GameCanvasBase.clipBottom - sy;
                }
                if (sx < 0) {
                    sw += sx;
                    sx = 0;
                }
                if (sx + sw > 240) {
                    sw = 240 - sx;
                }
                g.setClip(sx, sy, sw, sh);
                g.clipRect(sx, sy, sw, sh);
                // The whole image is drawn shifted so that the chosen rectangle lands at px. When
                // the image is mirrored, the rectangle's source starts at width-u-rw. For example,
                // width 100, u 10 and rw 20 give 70, so dx=px-70.
                final int dx = px - (flipX ? (this.width - u - rw) : u);
                final int dy = py - (flipY ? (this.height - v - rh) : v);
                if (manipulation == 0) {
                    // Anchor 20 is TOP|LEFT in MIDP Graphics.
                    g.drawImage(this.image, dx, dy, 20);
                }
                else {
                    // In MIDP, an anchor of 0 is treated as TOP|LEFT.
                    g.drawRegion(this.image, 0, 0, this.width, this.height, manipulation, dx, dy, 0);
                }
            }
        }
        // The clip is restored to the full 240x320 screen so later drawing is not confined to the
        // last part.
        g.setClip(0, 0, 240, 320);
        g.clipRect(0, 0, 240, 320);
    }
    
    // rethrows any throwable unchecked
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked generic cast lets checked throwables escape without being declared, and
        // the return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
    
    public String path;
    public int index;
    public int paletteIndex;
    public String imageName;
    public Image image;
    /**
     * These hold the loaded image's size, or zero before any load, and bound every rectangle
     * drawn.
     */
    public short width;
    public short height;
    public boolean embedded = false;
    public int embeddedId;
    public byte[] embeddedData;
    /**
     * This is set only by read(); when true, each frame carries four offset shorts and four size
     * shorts.
     */
    public boolean hasExtra;
    private short[] rects;
    private short[][] frames;
    private short[][] frameOffsets;
    private short[][] frameSizes;
    public short[][] sequences;
    public byte[] sequenceBuffer;
}
