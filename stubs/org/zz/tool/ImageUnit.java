/* Stand-in for the reader driver's image helpers: 8-bit grey images to Bitmaps. */
package org.zz.tool;

import android.graphics.Bitmap;

public class ImageUnit {

    public static Bitmap Raw2Bimap(byte[] rawData, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = rawData[i] & 0xFF;
            pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * An ISO 19794-4 finger image record (uncompressed, 8 bits a pixel): a 32-byte record header and
     * a 14-byte image header holding the line length (bytes 41-42) and the line count (43-44).
     */
    public static Bitmap Iso2Bimap(byte[] isoData) {
        int width = (isoData[41] & 0xFF) << 8 | isoData[42] & 0xFF;
        int height = (isoData[43] & 0xFF) << 8 | isoData[44] & 0xFF;
        byte[] raw = new byte[width * height];
        System.arraycopy(isoData, 46, raw, 0, raw.length);
        return Raw2Bimap(raw, width, height);
    }
}
