/*
 * Checks the two decimal input filters on fields that use a comma as the decimal point. The helper
 * feeds the typed text to a filter as an insertion at the cursor position; null means the text is
 * accepted, and an empty string means it is dropped.
 */
package pl.com.rennemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    private static CharSequence type(android.text.InputFilter f, String field, int at, String typed) {
        return f.filter(typed, 0, typed.length(), new SpannableStringBuilder(field), at, at);
    }

    @Test
    public void afterPointTakesTheFieldsCommaAsThePoint() {
        InputFilterAfterDecimalPoint f = new InputFilterAfterDecimalPoint(2);
        // Typing "5" at the end of "0,5" makes two decimals, which is allowed; a third decimal or
        // a second comma is refused, and a digit before the comma is not counted.
        assertNull(type(f, "0,5", 3, "5"));
        assertEquals("", type(f, "0,50", 4, "1"));
        assertEquals("", type(f, "12,50", 2, ","));
        assertNull(type(f, "12,50", 0, "3"));
    }

    @Test
    public void beforePointTakesTheFieldsCommaAsThePoint() {
        InputFilterBeforeDecimalPoint f = new InputFilterBeforeDecimalPoint(2);
        assertNull(type(f, "23,00", 5, "5"));
        assertNull(type(f, "3,00", 0, "2"));
        // With at most two digits before the point, "1" typed at the front of "23,00" would make
        // three; "." is refused because the field already has its comma.
        assertEquals("", type(f, "23,00", 0, "1"));
        assertEquals("", type(f, "23,00", 2, "."));
    }
}
