import javax.microedition.lcdui.Image;

/**
 * The array size is fixed at construction; resourceId starts at -1, which is no valid resource id.
 */
final class ImageSet {

    protected Image[] images;

    protected int resourceId;

    protected ImageSet(int count) {
        images = new Image[count];
        resourceId = -1;
    }
}
