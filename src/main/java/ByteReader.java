/**
 * Cursor over data. Despite its name, length holds the id of the resource that data was read
 * from; Renderer.streamLength looks the byte count up from it.
 */
final class ByteReader {

    protected byte[] data;
    protected int length;

    protected int position;

    /**
     * @param length the resource id, not a byte count
     */
    protected ByteReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
        position = 0;
    }
}
