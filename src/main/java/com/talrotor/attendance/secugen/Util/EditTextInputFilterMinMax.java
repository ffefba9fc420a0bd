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
            // The new text takes the place of the replaced part of the current text. For example,
            // with range 1..100, "10" followed by "1" becomes 101 and is rejected. A number below
            // the lower bound is kept while it is typed, as more digits may follow. Empty or
            // non-numeric text ends up rejected.
            float input = Float.parseFloat(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input) || input >= 0 && input < Math.min(min, max))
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
