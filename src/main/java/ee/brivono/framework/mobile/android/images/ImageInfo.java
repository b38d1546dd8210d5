package ee.brivono.framework.mobile.android.images;

/**
 * The size of a picture once turned upright, and the rotation in degrees that turns it so.
 */
public class ImageInfo {
    private int width;
    private int height;
    private int rotation;

    public ImageInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
