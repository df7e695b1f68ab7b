package pl.com.rennemex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberSpellerTest {

    @Test
    public void amountsTakeTheirPolishWordForms() {
        assertEquals("zero", NumberSpeller.SpellInPolish(0));
        assertEquals("jeden", NumberSpeller.SpellInPolish(1));
        assertEquals("dwanaście", NumberSpeller.SpellInPolish(12));
        assertEquals("dwadzieścia jeden", NumberSpeller.SpellInPolish(21));
        assertEquals("dwa tysiące pięć", NumberSpeller.SpellInPolish(2005));
        assertEquals("dwanaście tysięcy", NumberSpeller.SpellInPolish(12000));
        assertEquals("dwadzieścia dwa tysiące", NumberSpeller.SpellInPolish(22000));
        assertEquals("jeden milion dwieście trzydzieści cztery tysiące pięćset sześćdziesiąt siedem", NumberSpeller.SpellInPolish(1234567));
        assertEquals("minus pięć", NumberSpeller.SpellInPolish(-5));
    }
}
