import javax.microedition.lcdui.Image;

/**
 * The array size is fixed at construction; current starts at -1, which is no valid index.
 */
final class ImageSet {

    protected Image[] images;

    protected int current;

    protected ImageSet(int count) {
        images = new Image[count];
        current = -1;
    }
}
