/*
 * Static services for a Nokia MIDlet game: a packed resource file, PNG images with palette swaps,
 * scrolling tile layers, MIDI music, record-store saves, a bit cursor, fixed-point sine and key
 * mapping. init must run first: it loads the data file "/d" into resourceIndex and resourceData,
 * builds the CRC table used for palette swaps and creates the tile and wrap-around screen buffers.
 * A layer scrolls through setViewport, then updateLayer, which calls scrollLayer or redrawLayer,
 * and both place tiles with drawTile into the one shared screenBuffer. drawLayer then copies that
 * buffer to the screen in up to four pieces. shutdown releases music, buffers and resource data,
 * and a later init reloads them.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

/**
 * All state is static and shared by every caller; nothing here creates Renderer instances.
 */
final class Renderer
{
    /**
     * Screen size passed to init; setViewport clamps layer viewports to it and initScreen sizes
     * the wrap buffer from it.
     */
    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * Graphics wrapper that drawClipped uses for flipped draws; it is not set in this class and
     * must be assigned before any flipped drawClipped call.
     */
    protected static DirectGraphics directGraphics;
    /**
     * Bit cursor into bitData, counted from the most significant bit of byte 0; readBits and
     * writeBits advance it.
     */
    protected static int bitPosition;
    protected static byte[] bitData;
    /**
     * When true, translateKey maps KEY_STAR to DOWN.
     */
    public static boolean altKeyMode;
    /**
     * 256-entry CRC-32 table built by initCrcTable; crc32 needs it, and shutdown clears it.
     */
    private static int[] crcTable;
    /**
     * Size of the wrap-around screenBuffer; scroll offsets are taken modulo these values.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * File offsets of the resources in "/d", with one more entry than there are resources; an id
     * indexes this array directly.
     */
    private static int[] resourceIndex;
    /**
     * Bytes of "/d" starting at resourceIndex[0], so a resource starts at resourceIndex[id] -
     * resourceIndex[0] in this array.
     */
    private static byte[] resourceData;
    protected static Player player;
    protected static boolean musicMuted;
    protected static boolean musicLoop;
    protected static PlayerListener playerListener;
    /**
     * One-tile scratch image: drawSprite renders a tile into it, with any flip, and drawTile then
     * copies it into screenBuffer.
     */
    private static ImageSet tileBuffer;
    private static DirectGraphics tileGraphics;
    /**
     * Wrap-around background image shared by every TileLayer, so drawing one layer overwrites the
     * pixels of another.
     */
    private static ImageSet screenBuffer;
    private static Graphics screenGraphics;
    /**
     * Quarter-wave table read by sin; indices 0 to 64 are used.
     */
    private static int[] sineTable;
    protected static Random random;

    /**
     * Fixed-point product: sin(angle) times value, shifted right 16 bits. A table value of 65536
     * returns value unchanged, and 32768 returns half of it.
     */
    public static int mulSin(final long value, final int angle) {
        return (int)(value * sin(angle) >> 16);
    }

    /**
     * Length of the resource the reader came from, not the bytes left to read.
     */
    public static int streamLength(final ByteReader byteReader) {
        return resourceLength(byteReader.resourceId);
    }

    /**
     * Maps keypad digits and some character codes onto game actions or other key codes. Codes in
     * the pass-through group are returned unchanged. KEY_STAR is returned unchanged unless
     * altKeyMode is set.
     */
    public static int translateKey(final Canvas canvas, int keyCode) {
        switch (keyCode) {
            case 36:
            case Canvas.KEY_NUM4: {
                keyCode = Canvas.LEFT;
                break;
            }
            case Canvas.KEY_STAR: {
                if (Renderer.altKeyMode) {
                    keyCode = Canvas.DOWN;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM2:
            case 34: {
                keyCode = Canvas.UP;
                break;
            }
            case -7:
            case -6:
            case 9:
            case 10:
            case 11:
            case 12:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9: {
                break;
            }
            case Canvas.KEY_NUM8: {
                keyCode = Canvas.DOWN;
                break;
            }
            case 33: {
                keyCode = Canvas.KEY_NUM1;
                break;
            }
            case 38: {
                keyCode = Canvas.KEY_NUM7;
                break;
            }
            case Canvas.KEY_NUM6:
            case 37: {
                keyCode = Canvas.RIGHT;
                break;
            }
            case 40: {
                keyCode = Canvas.KEY_NUM9;
                break;
            }
            case 41: {
                keyCode = Canvas.KEY_NUM0;
                break;
            }
            case 68:
            case 75:
            case 100:
            case 107: {
                // These four codes map to 0, the same value getGameAction returns when a key has
                // no action.
                keyCode = 0;
                break;
            }
            case 8364:
            case Canvas.KEY_NUM5: {
                keyCode = Canvas.FIRE;
                break;
            }
            case 126: {
                keyCode = Canvas.KEY_POUND;
                break;
            }
            case 163: {
                keyCode = Canvas.KEY_NUM3;
                break;
            }
            // Codes not listed go through getGameAction, which returns 0 for none.
            default: {
                keyCode = canvas.getGameAction(keyCode);
                break;
            }
        }
        return keyCode;
    }

    /**
     * Each palette entry is 3 bytes, R, G, B. Index 2 reads bytes 6, 7 and 8 and returns them as
     * an opaque ARGB int with alpha 0xFF.
     */
    public static int readRgb(final byte[] palette, final int index) {
        return 0xFF000000 | (palette[index * 3] & 0xFF) << 16 | (palette[index * 3 + 1] & 0xFF) << 8 | (palette[index * 3 + 2] & 0xFF);
    }

    /**
     * parseImages returns one slot, or four when there are several images, and empty slots stay
     * null in the returned set.
     */
    public static ImageSet loadImages(final int id) {
        final Object[] parts = parseImages(id);
        final ImageSet set = new ImageSet(parts.length);
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] != null) {
                final byte[] bytes = (byte[])parts[i];
                setImage(set, i, Image.createImage(bytes, 0, bytes.length));
            }
        }
        // The id lets recolorImages and getPalette parse the resource again.
        set.resourceId = id;
        return set;
    }

    /**
     * Decodes the original PNG bytes from the resource again, so the images already in set are not
     * used and set.resourceId must be valid. Each image gets the given palette, and
     * transparentIndex -1 adds no transparency. Any exception returns the unchanged input set
     * instead of a partial one.
     */
    public static ImageSet recolorImages(final ImageSet set, final byte[] palette, final int transparentIndex) {
        ImageSet recolored = null;
        try {
            recolored = new ImageSet(set.images.length);
            final Object[] images = parseImages(set.resourceId);
            for (int i = 0; i < set.images.length; ++i) {
                final byte[] png;
                if ((png = (byte[])images[i]) != null) {
                    final byte[] recoloredPng = insertChunk(png, palette, transparentIndex);
                    setImage(recolored, i, Image.createImage(recoloredPng, 0, recoloredPng.length));
                }
            }
        }
        catch (Exception ex) {
            return set;
        }
        return recolored;
    }

    /**
     * Reads a whole resource stream one byte at a time. Type 2 returns an ImageSet built from the
     * bytes, and any other type returns the raw byte array. An IOException returns null.
     */
    public static Object loadResource(final MIDlet midlet, final String name, final int type) {
        Object result = null;
        try {
            final InputStream resourceAsStream = ContextHolder.getResourceAsStream(midlet.getClass(), name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                final int read = resourceAsStream.read();
                if (read == -1) {
                    break;
                }
                out.write(read);
            }
            resourceAsStream.close();
            out.close();
            final byte[] byteArray = out.toByteArray();
            if (type == 2) {
                result = createImageFromBytes(byteArray, 0, byteArray.length);
            }
            else {
                result = byteArray;
            }
        }
        catch (IOException ex) {
            return result;
        }
        return result;
    }

    /**
     * Writes the low count bits of value, most significant first, at bitPosition. Each bit is set
     * or cleared, so earlier contents are overwritten. Example: at bitPosition 10, writeBits(1, 1)
     * sets mask 0x20 in bitData[1].
     */
    public static void writeBits(final int value, final int count) {
        for (int i = 1; i <= count; ++i) {
            final int byteIndex = Renderer.bitPosition >> 3;
            final byte mask = (byte)(1 << 7 - (Renderer.bitPosition - (byteIndex << 3)));
            if ((value & 1 << count - i) != 0x0) {
                Renderer.bitData[byteIndex] |= mask;
            }
            else {
                Renderer.bitData[byteIndex] &= (byte)(0xFF ^ mask);
            }
            ++Renderer.bitPosition;
        }
    }

    /**
     * Drops the layer's arrays; the layer must be set up again before any other layer call,
     * because those calls index these arrays.
     */
    public static void clearLayer(final TileLayer tileLayer) {
        tileLayer.cells = null;
        tileLayer.settings = null;
        tileLayer.tiles = null;
    }

    /**
     * redrawLayer rounds this origin up to a tile multiple to get the buffer position where a full
     * redraw starts.
     */
    public static void setLayerOrigin(final TileLayer tileLayer, final int originX, final int originY) {
        tileLayer.originX = originX;
        tileLayer.originY = originY;
    }

    /**
     * Slots 4 to 7 of settings hold the viewport x, y, width and height. Width and height are
     * capped at the screen size before updateLayer redraws.
     */
    public static void setViewport(final TileLayer tileLayer, final int x, final int y, int width, int height) {
        if (width > Renderer.screenWidth) {
            width = Renderer.screenWidth;
        }
        if (height > Renderer.screenHeight) {
            height = Renderer.screenHeight;
        }
        // Unless slot 10 holds Integer.MAX_VALUE, the previous viewport position becomes the
        // reference that updateLayer measures the scroll delta against.
        if (tileLayer.settings[10] != Integer.MAX_VALUE) {
            tileLayer.settings[10] = tileLayer.settings[4];
            tileLayer.settings[11] = tileLayer.settings[5];
        }
        tileLayer.settings[4] = x;
        tileLayer.settings[5] = y;
        tileLayer.settings[6] = width;
        tileLayer.settings[7] = height;
        updateLayer(tileLayer);
    }

    // Moves the wrapping buffer by (dx, dy) and draws only the newly exposed column and row of tiles.
    private static void scrollLayer(final TileLayer tileLayer, final int dx, final int dy, final int x, final int y, final int width, final int height, final int edges) {
        int bufferY = 0;
        int bufferX = 0;
        int row = 0;
        int column = 0;
        boolean drawn = false;
        boolean drawColumn = false;
        boolean drawRow = false;
        final int tileWidth = tileLayer.settings[2];
        final int tileHeight = tileLayer.settings[3];
        // Adding bufferWidth before the modulo keeps the offset non-negative. updateLayer passes
        // |dx| of at most one tile, so the sum never drops below zero.
        tileLayer.offsetX = (tileLayer.offsetX + dx + Renderer.bufferWidth) % Renderer.bufferWidth;
        tileLayer.offsetY = (tileLayer.offsetY + dy + Renderer.bufferHeight) % Renderer.bufferHeight;
        if (dx > 0) {
            // A new right-hand column is needed only when the viewport's right edge reaches
            // clipRight, the tile-aligned end of what is drawn. Edge flag 2 suppresses it when the
            // viewport is already clamped to the layer's right edge.
            drawColumn = x >= tileLayer.clipRight - width && (edges & 0x2) == 0x0;
            // The tile column just past the viewport, drawn at offsetX + width in the buffer and
            // wrapped around.
            column = (x + width) / tileWidth;
            bufferX = (tileLayer.offsetX + width + Renderer.bufferWidth) % Renderer.bufferWidth;
        }
        else if (dx < 0) {
            // Moving left needs a column only once x passes clipLeft, and only if the left edge is
            // not clamped.
            drawColumn = x < tileLayer.clipLeft && (edges & 0x1) == 0x0;
            column = x / tileWidth;
            bufferX = tileLayer.offsetX;
        }
        if (dx != 0) {
            // The visible width splits at the buffer's right edge. Example: bufferWidth 208,
            // offsetX 200 and width 176 give a first part of 8 and a second part of 168 drawn from
            // buffer x 0.
            tileLayer.firstPartWidth = Renderer.bufferWidth - tileLayer.offsetX;
            int rest;
            if (tileLayer.firstPartWidth >= width) {
                tileLayer.firstPartWidth = width;
                rest = 0;
            }
            else {
                rest = width - tileLayer.firstPartWidth;
            }
            tileLayer.secondPartWidth = rest;
            if (drawColumn) {
                row = y / tileHeight;
                final int lastRow = (y + height - 1) / tileHeight;
                bufferY = tileLayer.offsetY;
                // settings[0] is the row stride of cells, so cell points at the start of the first
                // visible row.
                int cell = row * tileLayer.settings[0];
                for (int r = row; r <= lastRow; ++r) {
                    final short tile = tileLayer.cells[cell + column];
                    drawTile(tileLayer, bufferX, bufferY, tile & 0xFF, (tile & 0xFF00) >> 8);
                    cell += tileLayer.settings[0];
                    // Rows wrap in the buffer just as columns do; drawTile snaps each position
                    // down to the tile grid.
                    bufferY = (bufferY + tileHeight + Renderer.bufferHeight) % Renderer.bufferHeight;
                }
                drawn = true;
            }
        }
        if (dy > 0) {
            // Mirrors the column case for rows: flag 4 blocks drawing at the bottom edge, and flag
            // 8 blocks it at the top.
            drawRow = y >= tileLayer.clipBottom - height && (edges & 0x4) == 0x0;
            row = (y + height) / tileHeight;
            bufferY = (tileLayer.offsetY + height + Renderer.bufferHeight) % Renderer.bufferHeight;
        }
        else if (dy < 0) {
            drawRow = y < tileLayer.clipTop && (edges & 0x8) == 0x0;
            row = y / tileHeight;
            bufferY = tileLayer.offsetY;
        }
        if (dy != 0) {
            tileLayer.firstPartHeight = Renderer.bufferHeight - tileLayer.offsetY;
            int rest;
            if (tileLayer.firstPartHeight >= height) {
                tileLayer.firstPartHeight = height;
                rest = 0;
            }
            else {
                rest = height - tileLayer.firstPartHeight;
            }
            tileLayer.secondPartHeight = rest;
            if (drawRow) {
                int col = x / tileWidth;
                final int lastColumn = (x + width - 1) / tileWidth;
                int targetX = tileLayer.offsetX;
                final int cell = row * tileLayer.settings[0];
                for (; col <= lastColumn; ++col) {
                    final short tile = tileLayer.cells[cell + col];
                    drawTile(tileLayer, targetX, bufferY, tile & 0xFF, (tile & 0xFF00) >> 8);
                    targetX = (targetX + tileWidth + Renderer.bufferWidth) % Renderer.bufferWidth;
                }
                drawn = true;
            }
        }
        if (drawn) {
            // Records the tile-aligned extent now in the buffer, which the next scroll tests
            // against. Example: tile 16 and x + width of 100 give clipRight 112, and 96 gives 96.
            tileLayer.clipLeft = x / tileWidth * tileWidth;
            tileLayer.clipTop = y / tileHeight * tileHeight;
            tileLayer.clipRight = (x + width + (((x + width) % tileWidth > 0) ? tileWidth : 0)) / tileWidth * tileWidth;
            tileLayer.clipBottom = (y + height + (((y + height) % tileHeight > 0) ? tileHeight : 0)) / tileHeight * tileHeight;
        }
    }

    /**
     * A cell packs the tile number in the low byte and the flip flags in the high byte. With
     * redraw set, a non-zero tile is also drawn at once at its wrapped position relative to the
     * viewport's tile-aligned origin. Tile 0 only updates the cell.
     */
    public static void setTile(final TileLayer tileLayer, final int column, final int row, final int tile, final int flags, final boolean redraw) {
        tileLayer.cells[row * tileLayer.settings[0] + column] = (short)((flags & 0xFF) << 8 | (tile & 0xFF));
        if (redraw && tile != 0) {
            final int width = Renderer.screenBuffer.images[0].getWidth();
            final int height = Renderer.screenBuffer.images[0].getHeight();
            final int tileWidth = tileLayer.settings[2];
            final int tileHeight = tileLayer.settings[3];
            drawTile(tileLayer, (tileLayer.offsetX + (column * tileWidth - tileLayer.settings[4] / tileWidth * tileWidth) + width) % width, (tileLayer.offsetY + (row * tileHeight - tileLayer.settings[5] / tileHeight * tileHeight) + height) % height, tile & 0xFF, flags & 0xFF);
        }
    }

    /**
     * Does nothing when the viewport lies wholly outside the layer bounds in slots 8 and 9. A
     * negative viewport x or y shifts the screen position so that the clamped area lines up.
     */
    public static void drawLayer(final TileLayer tileLayer, final Graphics graphics, int x, int y) {
        if (tileLayer.settings[4] + tileLayer.settings[6] <= 0 || tileLayer.settings[4] >= tileLayer.settings[8] || tileLayer.settings[5] + tileLayer.settings[7] <= 0 || tileLayer.settings[5] >= tileLayer.settings[9]) {
            return;
        }
        if (tileLayer.settings[4] < 0) {
            x -= tileLayer.settings[4];
        }
        if (tileLayer.settings[5] < 0) {
            y -= tileLayer.settings[5];
        }
        // The buffer wraps on both axes, so the visible area can be up to four rectangles:
        // top-left from the offsets, then the parts that wrapped to buffer x 0 and/or y 0.
        if (tileLayer.firstPartWidth > 0 && tileLayer.firstPartHeight > 0) {
            drawClipped(graphics, Renderer.screenBuffer, x, y, Graphics.TOP | Graphics.LEFT, tileLayer.offsetX, tileLayer.offsetY, tileLayer.firstPartWidth, tileLayer.firstPartHeight, 0);
        }
        if (tileLayer.firstPartWidth > 0 && tileLayer.secondPartHeight > 0) {
            drawClipped(graphics, Renderer.screenBuffer, x, y + tileLayer.firstPartHeight, Graphics.TOP | Graphics.LEFT, tileLayer.offsetX, 0, tileLayer.firstPartWidth, tileLayer.secondPartHeight, 0);
        }
        if (tileLayer.secondPartWidth > 0 && tileLayer.secondPartHeight > 0) {
            drawClipped(graphics, Renderer.screenBuffer, x + tileLayer.firstPartWidth, y + tileLayer.firstPartHeight, Graphics.TOP | Graphics.LEFT, 0, 0, tileLayer.secondPartWidth, tileLayer.secondPartHeight, 0);
        }
        if (tileLayer.secondPartWidth > 0 && tileLayer.firstPartHeight > 0) {
            drawClipped(graphics, Renderer.screenBuffer, x + tileLayer.firstPartWidth, y, Graphics.TOP | Graphics.LEFT, 0, tileLayer.offsetY, tileLayer.secondPartWidth, tileLayer.firstPartHeight, 0);
        }
    }

    /**
     * Clears every slot, then the array. A released set must not be drawn again, because drawing
     * reads images[0].
     */
    public static void releaseImages(final ImageSet set) {
        if (set != null && set.images != null) {
            for (int i = 0; i < set.images.length; ++i) {
                set.images[i] = null;
            }
            set.images = null;
        }
    }

    private static void setImage(final ImageSet set, final int index, final Image image) {
        set.images[index] = image;
    }

    /**
     * Draws the whole sheet shifted by (-srcX, -srcY) so that the wanted tile lands at the origin
     * of the tile-sized target, which clips the rest. A flip mirrors the source position: a
     * 64-wide sheet with a 16-wide tile at x 16 gives srcX 32.
     */
    private static void drawSprite(final DirectGraphics graphics, final ImageSet set, int srcX, int srcY, final int width, final int height, final int flags) {
        int manipulation = 0;
        if ((flags & 0x2) != 0x0) {
            // Flag bit 0x2 selects the horizontal flip and 0x1 the vertical one.
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
            srcX = set.images[0].getWidth() - (srcX + width);
        }
        if ((flags & 0x1) != 0x0) {
            manipulation |= DirectGraphics.FLIP_VERTICAL;
            srcY = set.images[0].getHeight() - (srcY + height);
        }
        graphics.drawImage(set.images[0], -srcX, -srcY, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Narrows the clip to the target rectangle, draws the image offset so that (srcX, srcY) lands
     * at (x, y), then restores the caller's clip. Flag bits 0x2 and 0x1 select the horizontal and
     * vertical flips, as in drawSprite.
     */
    public static void drawClipped(final Graphics graphics, final ImageSet set, final int x, final int y, final int anchor, final int srcX, final int srcY, final int width, final int height, final int flags) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        // Unflipped drawing always anchors top-left and ignores anchor.
        if (flags == 0) {
            graphics.drawImage(set.images[0], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            int sourceX = srcX;
            int sourceY = srcY;
            int manipulation = 0;
            if ((flags & 0x2) != 0x0) {
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
                sourceX = set.images[0].getWidth() - (srcX + width);
            }
            if ((flags & 0x1) != 0x0) {
                manipulation |= DirectGraphics.FLIP_VERTICAL;
                sourceY = set.images[0].getHeight() - (srcY + height);
            }
            // Flipped drawing goes through the shared directGraphics field, not the graphics
            // argument, and does use anchor.
            Renderer.directGraphics.drawImage(set.images[0], x - sourceX, y - sourceY, anchor, manipulation);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The last argument is not used. loadDataFile returns true even when reading fails, so the
     * rest of init always runs, and initScreen creates the buffers only on the first call.
     */
    public static void init(final MIDlet midlet, final int width, final int height, final int tileWidth, final int tileHeight, final int ignored) {
        if (loadDataFile(midlet)) {
            Renderer.random = new Random();
            initCrcTable();
            Renderer.screenWidth = width;
            Renderer.screenHeight = height;
            initScreen(tileWidth, tileHeight);
        }
    }

    public static synchronized void playMusic(final MIDlet midlet, final String resourceName) {
        try {
            // Starts only while musicMuted is false and the player is absent, closed or
            // prefetched, so a track that is playing is not restarted.
            if (!Renderer.musicMuted && (Renderer.player == null || Renderer.player.getState() == Player.CLOSED || Renderer.player.getState() == Player.PREFETCHED)) {
                // The earlier player is released before a new one is created, so only one player
                // exists at a time.
                stopMusic();
                Renderer.player = Manager.createPlayer(ContextHolder.getResourceAsStream(midlet.getClass(), resourceName), "audio/midi");
                if (Renderer.playerListener != null) {
                    Renderer.player.addPlayerListener(Renderer.playerListener);
                }
                // Loop count and volume are set before start, because MMAPI refuses setLoopCount
                // on a started player. Any failure is swallowed and leaves the music silent.
                Renderer.player.prefetch();
                if (Renderer.musicLoop) {
                    // A loop count of -1 repeats without end, and musicLoop also decides how
                    // setMusicMuted pauses and resumes.
                    Renderer.player.setLoopCount(-1);
                }
                else {
                    Renderer.player.setLoopCount(1);
                }
                ((VolumeControl)Renderer.player.getControl("VolumeControl")).setLevel(50);
                Renderer.player.start();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * On first use the store is empty, so the caller's data becomes the stored default. Record 1
     * is then copied back into data. A record shorter than data throws inside the try, and data
     * keeps its values.
     */
    public static void loadSaveData(final byte[] data) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("savNW", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            final byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            System.arraycopy(record, 0, data, 0, data.length);
            collectGarbage();
        }
        catch (Exception ex) {}
    }

    /**
     * Inverse of readRgb: writes the three colour bytes of entry index and drops alpha.
     */
    public static void writeRgb(final byte[] palette, final int index, final int color) {
        final int offset = index * 3;
        palette[offset] = (byte)((color & 0xFF0000) >> 16);
        palette[offset + 1] = (byte)((color & 0xFF00) >> 8);
        palette[offset + 2] = (byte)(color & 0xFF);
    }

    /**
     * Only the first table is kept; the other two arguments are ignored.
     */
    protected static void setSineTable(final int[] sineTable, final int[] extraTable, final int[] otherTable) {
        Renderer.sineTable = sineTable;
    }

    public static boolean isMusicMuted() {
        return Renderer.musicMuted;
    }

    /**
     * Loads once, while resourceData is null. After 4 skipped bytes it reads a little-endian
     * count, then count + 1 little-endian offsets. The data block spans the first offset to the
     * last. Example: offsets 100, 160 and 220 give a 120-byte block holding two resources.
     */
    private static boolean loadDataFile(final MIDlet midlet) {
        if (Renderer.resourceData == null) {
            final DataInputStream dataInputStream = new DataInputStream(ContextHolder.getResourceAsStream(midlet.getClass(), "/d"));
            try {
                dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
                final byte countLow = dataInputStream.readByte();
                final byte countMidLow = dataInputStream.readByte();
                final byte countMidHigh = dataInputStream.readByte();
                final byte countHigh = dataInputStream.readByte();
                Renderer.resourceIndex = new int[(countLow & 0xFF) + ((countMidLow & 0xFF) << 8) + ((countMidHigh & 0xFF) << 16) + ((countHigh & 0xFF) << 24) + 1];
                int i;
                for (i = 0; i < Renderer.resourceIndex.length; ++i) {
                    final byte low = dataInputStream.readByte();
                    final byte midLow = dataInputStream.readByte();
                    final byte midHigh = dataInputStream.readByte();
                    final byte high = dataInputStream.readByte();
                    Renderer.resourceIndex[i] = (low & 0xFF) + ((midLow & 0xFF) << 8) + ((midHigh & 0xFF) << 16) + ((high & 0xFF) << 24);
                }
                Renderer.resourceData = new byte[Renderer.resourceIndex[i - 1] - Renderer.resourceIndex[0]];
                int offset = 0;
                int read;
                // Loops because read may return fewer bytes than asked for; it stops at the end of
                // the stream or when the block is full.
                do {
                    read = dataInputStream.read(Renderer.resourceData, offset, Renderer.resourceData.length - offset);
                    offset += read;
                } while (read != -1 && offset < Renderer.resourceData.length);
            }
            catch (IOException ex) {}
            try {
                dataInputStream.close();
            }
            catch (IOException ex) {}
            collectGarbage();
        }
        return true;
    }

    /**
     * Muting stops and releases a one-shot track, but only pauses a looping one so it can resume.
     * Unmuting restarts only a looping track, and a null player then throws inside the try.
     * Returns the new muted state.
     */
    public static synchronized boolean setMusicMuted(final boolean musicMuted) {
        try {
            if (musicMuted) {
                Renderer.musicMuted = true;
                if (!Renderer.musicLoop) {
                    stopMusic();
                }
                else if (Renderer.player != null) {
                    Renderer.player.stop();
                }
            }
            else {
                Renderer.musicMuted = false;
                if (Renderer.musicLoop) {
                    Renderer.player.prefetch();
                    Renderer.player.setLoopCount(-1);
                    ((VolumeControl)Renderer.player.getControl("VolumeControl")).setLevel(50);
                    Renderer.player.start();
                }
            }
        }
        catch (Exception ex) {}
        return Renderer.musicMuted;
    }

    /**
     * Copies length bytes from the reader's position and moves past them; reading past the end
     * throws.
     */
    public static byte[] readBytes(final ByteReader byteReader, final int length) {
        final byte[] bytes = new byte[length];
        System.arraycopy(byteReader.data, byteReader.position, bytes, 0, bytes.length);
        byteReader.position += length;
        return bytes;
    }

    // Copies the palette into the PNG's PLTE chunk and, unless transparentIndex is -1,
    // inserts a tRNS chunk making that palette entry transparent; CRCs are recomputed.
    private static byte[] insertChunk(final byte[] png, final byte[] palette, final int transparentIndex) {
        // The PLTE data length, read big-endian from the 4 bytes before the chunk type. The
        // palette data then starts at 41, 8 bytes after this field, as extractPalette also
        // assumes.
        final int paletteLength = ((png[33] & 0xFF) << 24) + ((png[34] & 0xFF) << 16) + ((png[35] & 0xFF) << 8) + (png[36] & 0xFF);
        byte[] result;
        if (transparentIndex == -1) {
            result = new byte[png.length];
            System.arraycopy(png, 0, result, 0, png.length);
            System.arraycopy(palette, 0, result, 41, paletteLength);
        }
        else {
            // The chunk is 4 length bytes, 4 type bytes, transparentIndex + 1 alpha bytes and 4
            // CRC bytes. Example: index 2 gives 15 bytes with length 3 and alpha data FF FF 00, so
            // only entry 2 is transparent.
            final byte[] chunk = new byte[13 + transparentIndex];
            chunk[3] = (byte)(transparentIndex + 1);
            chunk[4] = 116;
            chunk[5] = 82;
            chunk[6] = 78;
            chunk[7] = 83;
            int i;
            for (i = 8; i < 8 + transparentIndex; ++i) {
                chunk[i] = -1;
            }
            chunk[i] = 0;
            result = new byte[png.length + chunk.length];
            System.arraycopy(png, 0, result, 0, 93);
            System.arraycopy(chunk, 0, result, 93, chunk.length);
            System.arraycopy(png, 93, result, 93 + chunk.length, png.length - 93);
            System.arraycopy(palette, 0, result, 41, paletteLength);
            // The chunk CRC covers its type and data, which starts at offset 4, for length + 4
            // bytes.
            final int chunkCrc = crc32(chunk, 4, chunk[3] + 4);
            result[93 + chunk.length - 4] = (byte)((chunkCrc & 0xFF000000) >> 24);
            result[93 + chunk.length - 3] = (byte)((chunkCrc & 0xFF0000) >> 16);
            result[93 + chunk.length - 2] = (byte)((chunkCrc & 0xFF00) >> 8);
            result[93 + chunk.length - 1] = (byte)(chunkCrc & 0xFF);
        }
        // The PLTE CRC is computed again over the type at 37 and the new palette data, then
        // written big-endian right after the data.
        final int crc32 = crc32(result, 37, paletteLength + 4);
        result[41 + paletteLength] = (byte)((crc32 & 0xFF000000) >> 24);
        result[41 + paletteLength + 1] = (byte)((crc32 & 0xFF0000) >> 16);
        result[41 + paletteLength + 2] = (byte)((crc32 & 0xFF00) >> 8);
        result[41 + paletteLength + 3] = (byte)(crc32 & 0xFF);
        return result;
    }

    /**
     * Same fixed-point product as mulSin, but with the cosine phase used by cosine.
     */
    public static int mulCos(final long value, final int angle) {
        return (int)(value * sin(64 - (angle & 0xFF)) >> 16);
    }

    // Every table and palette resource starts with a 7-byte header, which loadRectData also
    // skips inline.
    static void skipHeader(final ByteReader byteReader) {
        byteReader.position += 7;
    }

    /**
     * Little-endian: bytes 0x10, 0x00, 0x00, 0x00 give 16. The position advances by 4.
     */
    public static int readInt(final ByteReader byteReader) {
        final int b0 = byteReader.data[byteReader.position++] & 0xFF;
        final int b1 = byteReader.data[byteReader.position++] & 0xFF;
        final int b2 = byteReader.data[byteReader.position++] & 0xFF;
        final int b3 = byteReader.data[byteReader.position++] & 0xFF;
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Table-driven CRC-32 as used in PNG chunks: the register starts at all ones and the result is
     * inverted. It needs crcTable, which is built in init.
     */
    private static int crc32(final byte[] data, int offset, int length) {
        int crc = -1;
        while (length-- != 0) {
            crc = crc >>> 8 ^ Renderer.crcTable[(crc ^ data[offset++]) & 0xFF];
        }
        return ~crc;
    }

    /**
     * The reader works on a copy of the resource bytes and keeps the id so that streamLength can
     * look up the length.
     */
    public static ByteReader openResource(final int id) {
        return new ByteReader(loadResourceBytes(id), id);
    }

    private static void initScreen(final int tileWidth, final int tileHeight) {
        if (Renderer.screenBuffer == null) {
            Renderer.tileBuffer = createBuffer(tileWidth, tileHeight);
            Renderer.tileGraphics = DirectUtils.getDirectGraphics(Renderer.tileBuffer.images[0].getGraphics());
            // The wrap buffer is the screen size in tiles, plus one for a partial tile, plus two
            // spare tiles. Example: a screen 176 wide with 16-pixel tiles gives (11 + 2) * 16 =
            // 208, and 128 with 24-pixel tiles gives (5 + 2 + 1) * 24 = 192.
            Renderer.bufferWidth = (Renderer.screenWidth / tileWidth + 2 + ((Renderer.screenWidth % tileWidth > 0) ? 1 : 0)) * tileWidth;
            Renderer.bufferHeight = (Renderer.screenHeight / tileHeight + 2 + ((Renderer.screenHeight % tileHeight > 0) ? 1 : 0)) * tileHeight;
            Renderer.screenBuffer = createBuffer(Renderer.bufferWidth, Renderer.bufferHeight);
            Renderer.screenGraphics = Renderer.screenBuffer.images[0].getGraphics();
        }
    }

    /**
     * Clamps the viewport to the layer bounds and records which edges were clamped. A move of at
     * most one tile on each axis scrolls the buffer, and anything larger redraws it. A viewport
     * wholly outside the layer, or one that has not moved, changes nothing, and slots 10 and 11
     * keep their old values.
     */
    private static void updateLayer(final TileLayer tileLayer) {
        final int tileWidth = tileLayer.settings[2];
        final int tileHeight = tileLayer.settings[3];
        int x = tileLayer.settings[4];
        int y = tileLayer.settings[5];
        int width = tileLayer.settings[6];
        int height = tileLayer.settings[7];
        if (x >= tileLayer.settings[8] || y >= tileLayer.settings[9] || x + width <= 0 || y + height <= 0) {
            return;
        }
        final int dx = x - tileLayer.settings[10];
        final int dy = y - tileLayer.settings[11];
        if (dx == 0 && dy == 0) {
            return;
        }
        // Edge flags: 1 left, 2 right, 4 bottom, 8 top edge clipped by the layer bounds.
        int edges = 0;
        if (x < 0) {
            width += x;
            x = 0;
            edges = 1;
        }
        if (y < 0) {
            height += y;
            y = 0;
            edges |= 0x8;
        }
        if (x + width >= tileLayer.settings[8]) {
            width = tileLayer.settings[8] - x;
            edges |= 0x2;
        }
        if (y + height >= tileLayer.settings[9]) {
            height = tileLayer.settings[9] - y;
            edges |= 0x4;
        }
        if (Math.abs(dx) <= tileWidth && Math.abs(dy) <= tileHeight) {
            scrollLayer(tileLayer, dx, dy, x, y, width, height, edges);
        }
        else {
            redrawLayer(tileLayer, x, y, width, height);
        }
        // Stores the clamped position as the reference for the next update.
        tileLayer.settings[10] = x;
        tileLayer.settings[11] = y;
    }

    /**
     * Draws every tile that overlaps the clamped viewport into an unwrapped area of the buffer,
     * starting at the rounded-up origin. It then moves the offset by the sub-tile part of x and y,
     * so that drawLayer starts at the viewport's first pixel. Example: x 37 and tile 16 draw from
     * column 2, and 5 is added to offsetX.
     */
    private static void redrawLayer(final TileLayer tileLayer, final int x, final int y, final int width, final int height) {
        final int tileWidth = tileLayer.settings[2];
        final int tileHeight = tileLayer.settings[3];
        final int firstColumn = x / tileWidth;
        final int lastColumn = (x + width - 1) / tileWidth;
        int row = y / tileHeight;
        final int lastRow = (y + height - 1) / tileHeight;
        int cell = row * tileLayer.settings[0];
        tileLayer.offsetX = (tileLayer.originX + tileWidth - 1) / tileWidth * tileWidth;
        tileLayer.offsetY = (tileLayer.originY + tileHeight - 1) / tileHeight * tileHeight;
        int bufferY = tileLayer.offsetY;
        while (row <= lastRow) {
            int bufferX = tileLayer.offsetX;
            int column = firstColumn;
            while (column <= lastColumn) {
                final short tile = tileLayer.cells[cell + column];
                drawTile(tileLayer, bufferX, bufferY, tile & 0xFF, (tile & 0xFF00) >> 8);
                bufferX += tileWidth;
                ++column;
            }
            cell += tileLayer.settings[0];
            bufferY += tileHeight;
            ++row;
        }
        tileLayer.offsetX += x % tileWidth;
        tileLayer.offsetY += y % tileHeight;
        tileLayer.firstPartWidth = width;
        tileLayer.firstPartHeight = height;
        // The area is drawn without wrapping, so drawLayer needs only the first piece.
        tileLayer.secondPartHeight = 0;
        tileLayer.secondPartWidth = 0;
        tileLayer.clipLeft = x / tileWidth * tileWidth;
        tileLayer.clipTop = y / tileHeight * tileHeight;
        tileLayer.clipRight = (x + width + (((x + width) % tileWidth > 0) ? tileWidth : 0)) / tileWidth * tileWidth;
        tileLayer.clipBottom = (y + height + (((y + height) % tileHeight > 0) ? tileHeight : 0)) / tileHeight * tileHeight;
    }

    /**
     * Creates record 1 on the first save and overwrites it afterwards; errors are swallowed
     * without notice.
     */
    public static void saveData(final byte[] data) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("savNW", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            collectGarbage();
        }
        catch (Exception ex) {}
    }

    public static boolean toggleMusic() {
        return setMusicMuted(!Renderer.musicMuted);
    }

    /**
     * Parses the palette from the stored resource, so palettes applied by recolorImages do not
     * show here.
     */
    public static byte[] getPalette(final ImageSet set) {
        return extractPalette(set.resourceId);
    }

    /**
     * A mutable image of the given size, so it can be drawn into.
     */
    private static ImageSet createBuffer(final int width, final int height) {
        final ImageSet set = new ImageSet(1);
        setImage(set, 0, Image.createImage(width, height));
        return set;
    }

    private static ImageSet createImageFromBytes(final byte[] bytes, final int offset, final int length) {
        final ImageSet set = new ImageSet(1);
        setImage(set, 0, Image.createImage(bytes, offset, length));
        return set;
    }

    /**
     * Each release step has its own try so that a failure in one still lets the rest run, and the
     * player is always set to null.
     */
    public static synchronized void stopMusic() {
        if (Renderer.player != null) {
            try {
                Renderer.player.stop();
            }
            catch (Exception ex) {}
            try {
                Renderer.player.deallocate();
            }
            catch (Exception ex2) {}
            try {
                Renderer.player.close();
            }
            catch (Exception ex3) {}
            try {
                if (Renderer.playerListener != null) {
                    Renderer.player.removePlayerListener(Renderer.playerListener);
                }
            }
            catch (Exception ex4) {}
            Renderer.player = null;
        }
    }

    // Renders tile number (tile - 1) from the layer's tile sheet into the tile buffer,
    // then copies it into the screen buffer at the tile-aligned position.
    private static void drawTile(final TileLayer tileLayer, final int x, final int y, final int tile, final int flags) {
        // Tile 0 marks an empty cell and draws nothing, so whatever the buffer already holds there
        // stays.
        if (tile - 1 < 0) {
            return;
        }
        final int tileIndex = tile - 1;
        final int tileWidth = tileLayer.settings[2];
        final int tileHeight = tileLayer.settings[3];
        // Buffer positions are snapped down to the tile grid, so callers can pass unaligned
        // wrapped offsets.
        final int targetX = x / tileWidth * tileWidth;
        final int targetY = y / tileHeight * tileHeight;
        // Tiles are numbered row by row across the sheet. Example: a 64-wide sheet with 16-pixel
        // tiles holds 4 per row, so tile 6 (index 5) comes from x 16, y 16.
        final int tilesPerRow = tileLayer.tiles.images[0].getWidth() / tileWidth;
        final int srcY = tileIndex / tilesPerRow * tileHeight;
        final int srcX = tileIndex % tilesPerRow * tileWidth;
        drawSprite(Renderer.tileGraphics, tileLayer.tiles, srcX, srcY, tileWidth, tileHeight, flags);
        Renderer.screenGraphics.drawImage(Renderer.tileBuffer.images[0], targetX, targetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the bit cursor to the first bit of the new array.
     */
    public static void setBitData(final byte[] bitData) {
        Renderer.bitData = bitData;
        Renderer.bitPosition = 0;
    }

    // Returns the PLTE chunk data of the first image stored in the resource.
    protected static byte[] extractPalette(final int id) {
        // Follows the layout that parseImages reads: a 4-byte count, then (count + 2) 4-byte
        // offsets, then the PNG bytes.
        int position = Renderer.resourceIndex[id] - Renderer.resourceIndex[0];
        int count = Renderer.resourceData[position++] & 0xFF;
        count += (Renderer.resourceData[position++] & 0xFF) << 8;
        count += (Renderer.resourceData[position++] & 0xFF) << 16;
        count += (Renderer.resourceData[position++] & 0xFF) << 24;
        // skip the offset table, the PNG signature and the IHDR chunk
        position += (count + 2) * 4 + 33;
        // The array length is the big-endian PLTE length, and the data starts 8 bytes after it.
        final byte[] bytes = new byte[((Renderer.resourceData[position] & 0xFF) << 24) + ((Renderer.resourceData[position + 1] & 0xFF) << 16) + ((Renderer.resourceData[position + 2] & 0xFF) << 8) + (Renderer.resourceData[position + 3] & 0xFF)];
        System.arraycopy(Renderer.resourceData, position + 8, bytes, 0, bytes.length);
        return bytes;
    }

    public static int abs(final int value) {
        return Math.abs(value);
    }

    /**
     * Music stops before the buffers and resource data are dropped. Later calls that need the CRC
     * table, buffers or resources fail until init runs again.
     */
    public static void shutdown() {
        stopMusic();
        Renderer.random = null;
        Renderer.bitData = null;
        Renderer.crcTable = null;
        releaseBuffers();
        clearResources();
    }

    /**
     * A quarter turn is 64 units of the 256-unit circle, so the angle is mirrored about 64 and
     * passed to sin.
     */
    public static int cosine(final int angle) {
        return sin(64 - (angle & 0xFF));
    }

    /**
     * Runs the vibrator at strength 100 for 1000 ms; the IllegalStateException that the device can
     * throw is ignored.
     */
    public static void vibrate() {
        try {
            DeviceControl.startVibra(100, 1000L);
        }
        catch (IllegalStateException ex) {}
    }

    public static int nextRandom() {
        // random is null until init runs and again after shutdown, so calls outside that window
        // throw.
        return Renderer.random.nextInt();
    }

    public static void setBitPosition(final int bitPosition) {
        Renderer.bitPosition = bitPosition;
    }

    /**
     * Reads count bits, most significant first, from bitPosition. Example: bitData[0] = 0xA0 and
     * bitPosition 0 give readBits(3) = 5 (binary 101), leaving bitPosition at 3.
     */
    public static int readBits(final int count) {
        int value = 0;
        for (int i = 1; i <= count; ++i) {
            final int byteIndex = Renderer.bitPosition >> 3;
            value += (Renderer.bitData[byteIndex] >> 7 - (Renderer.bitPosition - (byteIndex << 3)) & 0x1) << count - i;
            ++Renderer.bitPosition;
        }
        return value;
    }

    /**
     * The short sleep after gc gives the collector time before loading continues.
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(40L);
        }
        catch (Exception ex) {}
    }

    private static void clearResources() {
        Renderer.resourceIndex = null;
        Renderer.resourceData = null;
    }

    // Splits a resource into its PNG images; the bits of the first offset entry select
    // which of the slots receive the images in order.
    private static Object[] parseImages(final int id) {
        // offsets[0] is the slot bit mask, and offsets[1] to offsets[count + 1] are the image
        // boundaries, so image i is offsets[i + 2] - offsets[i + 1] bytes long.
        final byte[] bytes = loadResourceBytes(id);
        final int count = (bytes[0] & 0xFF) + ((bytes[1] & 0xFF) << 8) + ((bytes[2] & 0xFF) << 16) + ((bytes[3] & 0xFF) << 24);
        int position = 4;
        final int[] offsets = new int[2 + count];
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i] = (bytes[position++] & 0xFF);
            offsets[i] += (bytes[position++] & 0xFF) << 8;
            offsets[i] += (bytes[position++] & 0xFF) << 16;
            offsets[i] += (bytes[position++] & 0xFF) << 24;
        }
        int slotMask = offsets[0];
        // With a mask of binary 1010 and two images, the images go to slots 1 and 3, and slots 0
        // and 2 stay null.
        final Object[] images = new Object[(count > 1) ? 4 : 1];
        int slot = 0;
        for (int i = 0; i < count; ++i) {
            final byte[] image = new byte[offsets[i + 2] - offsets[i + 1]];
            System.arraycopy(bytes, position, image, 0, image.length);
            position += image.length;
            while ((slotMask & 0x1) == 0x0) {
                ++slot;
                slotMask >>= 1;
            }
            images[slot++] = image;
            slotMask >>= 1;
        }
        return images;
    }

    private static int resourceLength(final int id) {
        // A following index entry of 0 is skipped and the one after it ends the resource. Example:
        // entries 100, 0 and 160 give id a length of 60.
        return Renderer.resourceIndex[id + ((Renderer.resourceIndex[id + 1] == 0) ? 2 : 1)] - Renderer.resourceIndex[id];
    }

    /**
     * Standard reflected CRC-32 table built from the 0xEDB88320 polynomial, one entry per byte
     * value.
     */
    private static void initCrcTable() {
        Renderer.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int bit = 8; bit > 0; --bit) {
                crc = (crc & 0x1) == 0x1 ? (crc >>> 1 ^ 0xEDB88320) : crc >>> 1;
            }
            Renderer.crcTable[i] = crc;
        }
    }

    /**
     * The sets are emptied before being dropped, and initScreen recreates them because
     * screenBuffer is null again.
     */
    private static void releaseBuffers() {
        releaseImages(Renderer.screenBuffer);
        Renderer.screenBuffer = null;
        releaseImages(Renderer.tileBuffer);
        Renderer.tileBuffer = null;
        Renderer.tileGraphics = null;
    }

    /**
     * Copies the resource out of resourceData, so callers can change the returned bytes.
     */
    private static byte[] loadResourceBytes(final int id) {
        final byte[] bytes = new byte[resourceLength(id)];
        System.arraycopy(Renderer.resourceData, Renderer.resourceIndex[id] - Renderer.resourceIndex[0], bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * 256 units make a full turn. The angle's absolute value is folded into 0 to 128 by mirroring
     * about 128, and values past 64 read the table at 128 - n with the sign flipped. Example:
     * angle 200 folds to 56 and returns sineTable[56]. Angle 100 returns -sineTable[28].
     */
    static int sin(int angle) {
        angle = Math.abs(angle);
        int n = angle & 0xFF;
        if (n > 128) {
            n = 256 - n;
        }
        if (n > 64) {
            n = -Renderer.sineTable[128 - n];
        }
        else {
            n = Renderer.sineTable[n];
        }
        return n;
    }

    static {
        // Restores the defaults: no resources, buffers, player or tables until init and
        // setSineTable run.
        Renderer.altKeyMode = false;
        Renderer.resourceIndex = null;
        Renderer.resourceData = null;
        Renderer.player = null;
        // musicMuted starts true, and playMusic plays only while it is false.
        Renderer.musicMuted = true;
        Renderer.musicLoop = false;
        Renderer.playerListener = null;
        Renderer.tileBuffer = null;
        Renderer.tileGraphics = null;
        Renderer.screenBuffer = null;
        Renderer.screenGraphics = null;
        Renderer.sineTable = null;
        Renderer.random = null;
    }
}
