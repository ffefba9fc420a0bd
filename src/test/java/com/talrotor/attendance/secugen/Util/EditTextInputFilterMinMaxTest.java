/*
 * Checks the min/max input filter by editing real EditText fields and reading back what it let
 * through.
 */
package com.talrotor.attendance.secugen.Util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextInputFilterMinMaxTest {

    private EditText field(InputFilter filter) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setFilters(new InputFilter[]{filter});
        return editText;
    }

    @Test
    public void keepsValuesInRangeAndRefusesTheRest() {
        // With 1 to 100, appending "7" to "42" would make 427, which is refused, and "x" is no
        // number, so the text stays 42.
        EditText editText = field(new EditTextInputFilterMinMax(1, 100));
        editText.append("4");
        editText.append("2");
        assertEquals("42", editText.getText().toString());
        editText.append("7");
        editText.append("x");
        assertEquals("42", editText.getText().toString());
        editText.getText().replace(0, 2, "99");
        assertEquals("99", editText.getText().toString());

        // With a minimum of 10 the lone "2" is still let through, so a value can be typed digit by
        // digit toward the range.
        EditText fromTen = field(new EditTextInputFilterMinMax(10, 100));
        fromTen.append("2");
        fromTen.append("5");
        assertEquals("25", fromTen.getText().toString());

        // Bounds given as strings in reversed order still admit 99 and refuse 990.
        EditText reversed = field(new EditTextInputFilterMinMax("100", "1"));
        reversed.append("99");
        reversed.append("0");
        assertEquals("99", reversed.getText().toString());
    }
}
