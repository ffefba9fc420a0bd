/*
 * Stand-in for the reader driver's native image library: measures of 8-bit grey images (dark
 * ridges on a light sensor) that the capture loops decide by. A block of 8x8 pixels shows ridges
 * when its grey levels spread (standard deviation) by RIDGE_SPREAD or more.
 */
package org.zz.jni;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;

import java.util.Arrays;

public class MXImageProcess {
    private static final int BLOCK = 8;
    private static final int RIDGE_SPREAD = 20;
    /** Grey-level change of a sample that counts as changed. */
    private static final int SAMPLE_CHANGE = 24;
    /** SourceAFIS's usual score threshold for the same finger. */
    private static final double MATCH_THRESHOLD = 40;

    /** Percentage of the image covered by ridge pattern. */
    public int ImgArea(byte[] img, int width, int height) {
        return ImgArea_new(img, width, height, false, null, null);
    }

    /**
     * Percentage of the image covered by ridge pattern; with bDetail also the height in pixels of
     * the ridge pattern (from its first to its last block row) and the percentage of dark blocks
     * without ridges (smudges, a wet finger).
     */
    public int ImgArea_new(byte[] img, int width, int height, boolean bDetail, int[] piRidgeHeight,
                           int[] piDarkArea) {
        int blocks = 0, ridges = 0, dark = 0, top = -1, bottom = -1;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                long sum = 0, squares = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int grey = img[y * width + x] & 0xFF;
                        sum += grey;
                        squares += grey * grey;
                    }
                }
                int n = BLOCK * BLOCK;
                double mean = (double) sum / n;
                blocks++;
                if (Math.sqrt(squares / (double) n - mean * mean) >= RIDGE_SPREAD) {
                    ridges++;
                    if (top < 0)
                        top = by;
                    bottom = by + BLOCK;
                } else if (mean < 64) {
                    dark++;
                }
            }
        }
        if (bDetail) {
            piRidgeHeight[0] = top < 0 ? 0 : bottom - top;
            piDarkArea[0] = blocks == 0 ? 0 : dark * 100 / blocks;
        }
        return blocks == 0 ? 0 : ridges * 100 / blocks;
    }

    /** Mean darkness (255 less the mean grey level): about 0 for the blank sensor. */
    public int CalcFingerMeanValue(byte[] img, int width, int height) {
        long sum = 0;
        for (int i = 0; i < width * height; i++)
            sum += img[i] & 0xFF;
        return 255 - (int) (sum / (width * height));
    }

    /** Standard deviation of every iStep-th pixel around their mean, in steps of 8 grey levels. */
    public int CalcFingerMeanVar(byte[] img, int width, int height, int iStep) {
        long sum = 0, squares = 0, n = 0;
        for (int i = 0; i < width * height; i += Math.max(1, iStep)) {
            int grey = img[i] & 0xFF;
            sum += grey;
            squares += grey * grey;
            n++;
        }
        double mean = (double) sum / n;
        return (int) (Math.sqrt(squares / (double) n - mean * mean) / 8);
    }

    /** The mean grey levels of a 24 x 24 grid over the image: 576 samples. */
    public void CalSamplingData(byte[] img, int width, int height, byte[] samplingData) {
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 24; col++) {
                long sum = 0;
                int n = 0;
                for (int y = row * height / 24; y < (row + 1) * height / 24; y++) {
                    for (int x = col * width / 24; x < (col + 1) * width / 24; x++) {
                        sum += img[y * width + x] & 0xFF;
                        n++;
                    }
                }
                samplingData[row * 24 + col] = (byte) (n == 0 ? 255 : sum / n);
            }
        }
    }

    /** 1 when at least a tenth of the samples changed, 0 when the image is the same. */
    public int compareWithPreviousImage_zz(byte[] samplingData1, byte[] samplingData2, int iCount) {
        return compareWithPreviousImage_zzWithThreshold(samplingData1, samplingData2, 0, 0, iCount, 10);
    }

    /** 1 when at least iThreshold percent of the samples changed, 0 when the image is the same. */
    public int compareWithPreviousImage_zzWithThreshold(byte[] samplingData1, byte[] samplingData2,
                                                        int width, int height, int iCount, int iThreshold) {
        int changed = 0;
        for (int i = 0; i < iCount; i++) {
            if (Math.abs((samplingData1[i] & 0xFF) - (samplingData2[i] & 0xFF)) > SAMPLE_CHANGE)
                changed++;
        }
        return changed * 100 >= iThreshold * iCount ? 1 : 0;
    }

    /** Stretches the grey levels to the full range; an even image (spread under 32) stays as it is. */
    public void ImgEnchance(byte[] img, int width, int height) {
        int min = 255, max = 0;
        for (int i = 0; i < width * height; i++) {
            min = Math.min(min, img[i] & 0xFF);
            max = Math.max(max, img[i] & 0xFF);
        }
        if (max - min < 32)
            return;
        for (int i = 0; i < width * height; i++)
            img[i] = (byte) (((img[i] & 0xFF) - min) * 255 / (max - min));
    }

    /**
     * Turns the 200x280 image at the start of img (scanned at dpiX x dpiY, its centre off by
     * shiftX, shiftY) into the 256x330 image at 500 dpi that the template extractor takes, in place.
     * What lies outside the scanned image is white.
     */
    public void converImg200X280_256X330(byte[] img, int dpiX, int dpiY, int shiftX, int shiftY) {
        byte[] source = Arrays.copyOf(img, 200 * 280);
        for (int y = 0; y < 330; y++) {
            for (int x = 0; x < 256; x++) {
                int sx = (int) Math.floor(100 + (x - 128 - shiftX) * dpiX / 500.0);
                int sy = (int) Math.floor(140 + (y - 165 - shiftY) * dpiY / 500.0);
                boolean inside = sx >= 0 && sx < 200 && sy >= 0 && sy < 280;
                img[y * 256 + x] = inside ? source[sy * 200 + sx] : (byte) 255;
            }
        }
    }

    /** 1 when two ISO 19794-2 templates are not of the same finger (the finger moved), else 0. */
    public int judgeFeature(byte[] feature1, byte[] feature2) {
        try {
            double score = new FingerprintMatcher(FingerprintCompatibility.importTemplate(record(feature1)))
                    .match(FingerprintCompatibility.importTemplate(record(feature2)));
            return score >= MATCH_THRESHOLD ? 0 : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** The record alone, without the rest of its buffer (bytes 8-11 hold the record length). */
    private static byte[] record(byte[] feature) {
        return Arrays.copyOf(feature, (feature[10] & 0xFF) << 8 | feature[11] & 0xFF);
    }
}
