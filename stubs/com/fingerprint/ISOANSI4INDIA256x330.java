/*
 * Stand-in for the reader vendor's template extractor for 256x330 images at 500 dpi: SourceAFIS
 * finds the minutiae and writes the ISO 19794-2:2005 record; byte 26, the finger quality, is the
 * ridge contrast of the image's finger blocks (0-100).
 */
package com.fingerprint;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Arrays;

public class ISOANSI4INDIA256x330 {
    private static final int WIDTH = 256, HEIGHT = 330, BLOCK = 8;
    /** Fewer minutiae than this is no usable finger. */
    private static final int MIN_MINUTIAE = 8;

    /** 1 with the record in pFeature, 0 when the image shows no usable finger. */
    public static int zzGetTz256x330_ISO(byte[] pImage, byte[] pFeature) {
        byte[] image = Arrays.copyOf(pImage, WIDTH * HEIGHT);
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
                new FingerprintTemplate(new FingerprintImage(WIDTH, HEIGHT, image,
                        new FingerprintImageOptions().dpi(500))));
        if ((iso[27] & 0xFF) < MIN_MINUTIAE || iso.length > pFeature.length)
            return 0;
        iso[26] = (byte) quality(image);
        System.arraycopy(iso, 0, pFeature, 0, iso.length);
        return 1;
    }

    /** Mean grey-level spread of the blocks showing ridges, against a full-range ridge wave (90). */
    private static int quality(byte[] image) {
        double spreads = 0;
        int ridges = 0;
        for (int by = 0; by + BLOCK <= HEIGHT; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= WIDTH; bx += BLOCK) {
                long sum = 0, squares = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int grey = image[y * WIDTH + x] & 0xFF;
                        sum += grey;
                        squares += grey * grey;
                    }
                }
                double mean = sum / (double) (BLOCK * BLOCK);
                double spread = Math.sqrt(squares / (double) (BLOCK * BLOCK) - mean * mean);
                if (spread >= 20) {
                    spreads += spread;
                    ridges++;
                }
            }
        }
        return ridges == 0 ? 0 : (int) Math.min(100, spreads / ridges * 100 / 90);
    }
}
