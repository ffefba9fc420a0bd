package org.zz.mxfingerdriver;

/** Stand-in for the reader driver's image message: an 8-bit grey image and its size. */
public class MXImage {
    private int width;
    private int height;
    private byte[] image;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
