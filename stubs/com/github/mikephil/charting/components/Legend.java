// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not served in that version: the
// chart's legend. This chart writes each label at its slice and draws no legend, so turning the
// legend off (all the app does with it) leaves nothing to change.
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
