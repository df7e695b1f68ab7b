/*
 * Checks LibXML's element writer and its validation of imports against XSD files kept as raw
 * resources. The writer takes tag, text, indent and line end; empty text still gives an opening
 * and a closing tag. Valid input passes by not throwing, and invalid input must throw with a
 * message.
 */
package pl.com.rennemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.rennemex.android.mobile.free.R;

@RunWith(RobolectricTestRunner.class)
public class LibXMLTest {

    @Test
    public void elementsEscapeTextAndAreWrittenWhenEmpty() {
        // All five XML special characters are escaped; the indent goes before the element and the
        // line end after it.
        assertEquals("  <Name>A &amp; B &lt;C&gt; &quot;D&quot; &apos;E&apos;</Name>\n", LibXML.textAsXmlEvent("Name", "A & B <C> \"D\" 'E'", "  ", "\n"));
        assertEquals("<ReceiverName></ReceiverName>", LibXML.textAsXmlEvent("ReceiverName", "", "", ""));
    }

    @Test
    public void importsAreValidatedAgainstTheirXsd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LibXML.validateXML(context, "<Customers><Customer><CustomerCode>K1</CustomerCode><CustomerName>A</CustomerName></Customer></Customers>", R.raw.customer);
        LibXML.validateXML(context, "<Items><Item><ItemCode>T1</ItemCode><NetPrice>1.00</NetPrice></Item></Items>", R.raw.store);
        try {
            // An Item element inside Customers breaks the customer schema.
            LibXML.validateXML(context, "<Customers><Item/></Customers>", R.raw.customer);
            fail("an Item in Customers must not validate");
        } catch (Exception e) {
            // the reason is told
            assertEquals(true, e.getMessage() != null && !e.getMessage().isEmpty());
        }
    }
}
