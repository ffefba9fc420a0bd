// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not served in that version: one
// value of a data set.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;

    /**
     * The chart pairs the labels with the entries in order (the callers keep both lists in step),
     * so xIndex and data are not drawn.
     */
    public Entry(float val, int xIndex, Object data) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
