/*
 * Checks that whole numbers, negatives and zero included, are spelled as Polish words, with the
 * word for thousands in the right grammatical form.
 */
package pl.com.rennemex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberSpellerTest {

    @Test
    public void amountsTakeTheirPolishWordForms() {
        assertEquals("zero", NumberSpeller.spellInPolish(0));
        assertEquals("jeden", NumberSpeller.spellInPolish(1));
        assertEquals("dwanaście", NumberSpeller.spellInPolish(12));
        assertEquals("dwadzieścia jeden", NumberSpeller.spellInPolish(21));
        // 2, 12 and 22 thousand cover the forms: a last digit of 2 to 4 takes "tysiące", except 12
        // to 14, which take "tysięcy".
        assertEquals("dwa tysiące pięć", NumberSpeller.spellInPolish(2005));
        assertEquals("dwanaście tysięcy", NumberSpeller.spellInPolish(12000));
        assertEquals("dwadzieścia dwa tysiące", NumberSpeller.spellInPolish(22000));
        assertEquals("jeden milion dwieście trzydzieści cztery tysiące pięćset sześćdziesiąt siedem", NumberSpeller.spellInPolish(1234567));
        assertEquals("minus pięć", NumberSpeller.spellInPolish(-5));
    }
}
