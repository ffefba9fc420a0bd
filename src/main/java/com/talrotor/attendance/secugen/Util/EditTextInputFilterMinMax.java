package com.talrotor.attendance.secugen.Util;

import android.text.InputFilter;
import android.text.Spanned;

public class EditTextInputFilterMinMax implements InputFilter {

    private int min, max;

    public EditTextInputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Integer.parseInt throws NumberFormatException unless both strings are whole numbers.
     */
    public EditTextInputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try
        {
            // The new text is always appended after the current text. For example, with range
            // 1..100, "10" followed by "1" becomes 101 and is rejected. Empty or non-numeric text
            // also ends up rejected.
            float input = Float.parseFloat(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        }
        catch (NumberFormatException e) { }
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        // The bounds may be given in either order, so (10, 1) gives the same result as (1, 10).
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
