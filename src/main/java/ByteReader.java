/**
 * Cursor over data. resourceId is the id of the resource that data was read from;
 * Renderer.streamLength looks the byte count up from it.
 */
final class ByteReader {

    protected byte[] data;
    protected int resourceId;

    protected int position;

    protected ByteReader(byte[] data, int resourceId) {
        this.data = data;
        this.resourceId = resourceId;
        position = 0;
    }
}
