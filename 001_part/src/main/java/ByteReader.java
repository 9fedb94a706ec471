/**
 * Cursor over data; length bounds reads independently of data.length.
 */
final class ByteReader {

    protected byte[] data;
    protected int length;

    protected int position;

    protected ByteReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
        position = 0;
    }
}
