// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not served in that version: one
// value of a data set.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;

    /** xIndex is the place of the entry's label among the chart's labels; data is not drawn. */
    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
