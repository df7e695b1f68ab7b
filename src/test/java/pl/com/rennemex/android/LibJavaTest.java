/*
 * Checks LibJava's parsing. Impossible days and months are rejected, a date survives the round
 * trip through its year-month-day form, a comma is read as the decimal point, unparsable text
 * gives the default passed in, and rounding to two places goes half up.
 */
package pl.com.rennemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class LibJavaTest {

    @Test
    public void datesAreParsedStrictly() {
        assertTrue(LibJava.isDate("2026-02-28"));
        assertFalse(LibJava.isDate("2026-02-30"));
        assertFalse(LibJava.isDate("2026-13-01"));
        Calendar c = LibJava.asDate("2026-03-15");
        assertEquals("2026-03-15", LibJava.getDateAsString(c));
    }

    @Test
    public void numbersAcceptCommaAndRoundHalfUp() {
        assertEquals(12.5, LibJava.asDouble("12,50", 0.0), 1e-9);
        assertEquals(-1, LibJava.asInteger("x", -1));
        // 2.345 has no exact binary form, so expecting 2.35 checks that the half rounds up.
        assertEquals(2.35, LibJava.asRoundedDouble(2.345), 1e-9);
    }
}
