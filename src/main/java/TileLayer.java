/**
 * One tile map drawn through Renderer's wrapping screen buffer. settings holds 0 and 1 columns
 * and rows, 2 and 3 tile size, 4 to 7 viewport position and size, 8 and 9 map size in pixels, 10
 * and 11 the viewport position last drawn (Integer.MAX_VALUE until the first draw).
 */
final class TileLayer {

    // Row by row; the low byte is the tile number (0 empty, n sheet tile n - 1), the high byte
    // the flags (2 horizontal flip, 1 vertical flip, 8 priority).
    protected short[] cells;

    protected int[] settings;

    protected ImageSet tiles;

    // Buffer position where a full redraw starts; redrawLayer rounds it up to a whole tile.
    protected int originX;
    protected int originY;

    // Buffer position of the viewport's top-left corner; the buffer wraps in both axes.
    protected int offsetX;
    protected int offsetY;

    // Map area already in the buffer: the last drawn viewport rounded out to whole tiles.
    protected int clipLeft;
    protected int clipTop;
    protected int clipRight;
    protected int clipBottom;

    // The viewport split where the buffer wraps: first parts run from the offset to the buffer
    // edge, second parts from 0.
    protected int firstPartWidth;
    protected int firstPartHeight;
    protected int secondPartWidth;
    protected int secondPartHeight;

    /**
     * Takes the map size in cells and the tile size in pixels; a negative cols or rows, or a
     * product that goes negative, makes the cell array allocation throw.
     */
    protected TileLayer(int cols, int rows, ImageSet tiles, int tileWidth, int tileHeight) {
        // Every cell starts at 0, so the whole map starts empty.
        cells = new short[cols * rows];
        // Slots 4 to 7 stay zero here, until a viewport is set.
        settings = new int[12];
        settings[0] = cols;
        settings[1] = rows;
        settings[2] = tileWidth;
        settings[3] = tileHeight;
        // Map width in pixels: for example, 16 columns of 36-px tiles give 576.
        settings[8] = cols * tileWidth;
        settings[9] = rows * tileHeight;
        // Nothing is drawn yet, so the first setViewport redraws in full instead of scrolling.
        settings[10] = Integer.MAX_VALUE;
        settings[11] = Integer.MAX_VALUE;
        this.tiles = tiles;
    }
}
