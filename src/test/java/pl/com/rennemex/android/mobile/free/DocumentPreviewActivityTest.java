/*
 * Checks the PDF preview. preview stores items, seller settings and a document as the preview XML,
 * starts DocumentPreviewActivity, and reads back the PDF it hands to a viewer. The activity writes
 * dgcs.mobile.pdf to external storage, starts an ACTION_VIEW intent for it and finishes. Other
 * tests cover a missing viewer and PDF builders that fail.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewActivityTest {

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(null);
    }

    /** A document of the type with bread (8%) and wine (23%), previewed as the editor does; returns the PDF's text. */
    static String preview(int type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The seller name is asserted in the PDF text below.
        Android.storage(app).edit().putString("seller_name", "Shop Ltd").putString("seller_vat_no", "5260250274").commit();
        for (String xml : new String[]{DocumentActivityTest.BREAD, DocumentActivityTest.WINE}) {
            DocumentItemClass item = new DocumentItemClass(app, "");
            item.copyFromStore(new ProductClass(app, xml));
            // Net amount mode prices each item from NetPrice: 10.00 + 20.00 net becomes 35.40
            // gross at 8% and 23%.
            item.setItemAmountMode(app.getString(R.string.priceCalcType_net));
            ContentValues v = new ContentValues();
            // Item rows point at document record 5, the id set on the document below.
            v.put("item_doc_id", 5);
            v.put("item_XML", item.toXML(true));
            app.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, v);
        }
        DocumentClass doc = new DocumentClass(app, "");
        doc.setDhRecordID("5");
        doc.setDhDocumentType(Integer.toString(type));
        // The number comes from getDocIdentifier before saving, so the same text can be searched
        // for in the PDF.
        doc.setDhDocumentIdent(doc.getDocIdentifier(true));
        doc.setCustomerFields(new CustomerClass(app, "<Customer><CustomerId>1</CustomerId><CustomerName>Acme</CustomerName><CustomerVATId>1111111111</CustomerVATId></Customer>"));
        // The activity is built without extras and reads the document from this setting.
        DocumentSettings.setDocPreviewXml(app, doc.toXML(true));

        DocumentPreviewActivity a = Robolectric.buildActivity(DocumentPreviewActivity.class).setup().get();
        // With a viewer available, the activity finishes as soon as it is set up.
        assertTrue(a.isFinishing());
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf");
        // The viewer receives the file's path as its data URI.
        assertEquals(pdf.getAbsolutePath(), viewer.getData().getPath());
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        reader.close();
        String s = text.toString();
        assertTrue(s, s.contains(doc.getDhDocumentIdent()));
        assertTrue(s, s.contains("Shop Ltd"));
        assertTrue(s, s.contains(LibJava.asNumber(35.40)));
        // The PDF prints the 35.40 total written out in words.
        assertTrue(s, s.contains("trzydzieści pięć PLN 40/100"));
        // Returned so callers can check type-specific text, such as the customer.
        return s;
    }

    @Test
    public void missingViewerIsToldAndItsMessageStays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws when no activity can handle an intent, as on
        // a device with no PDF viewer.
        shadowOf((android.app.Application) app).checkActivities(true);
        DocumentClass doc = new DocumentClass(app, "");
        doc.setDhDocumentType(Integer.toString(DocumentClass.DOC_TYPE_BILL_OF_SALE));
        DocumentSettings.setDocPreviewXml(app, doc.toXML(true));
        DocumentPreviewActivity a = Robolectric.buildActivity(DocumentPreviewActivity.class).setup().get();
        // Instead of finishing, the activity stays open and shows the info dialog with the
        // missing-viewer title.
        assertFalse(a.isFinishing());
        assertEquals(R.string.adobe_reader_is_not_installed_title, ((DialogInfoClass) a.getFragmentManager().findFragmentByTag("DialogFragmentInfo")).getTitleInfo());
    }

    @Test
    public void aPdfThatCannotBeWrittenWholeIsReportedAndRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DocumentClass doc = new DocumentClass(app, "");
        doc.setCustomerFields(new CustomerClass(app, "<Customer><CustomerName>Acme</CustomerName></Customer>"));
        // A null post code on the customer is what makes the PDF builders fail here.
        doc.setCustomerPostCode(null);
        File pdf = new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf");
        // The file exists beforehand, so the next assertions show that a failed build deletes it.
        assertTrue(pdf.createNewFile());
        assertFalse(new DocumentPDFVatInvoice(app, doc).createInvoice(pdf.getPath()));
        assertFalse(pdf.exists());
        assertTrue(pdf.createNewFile());
        assertFalse(new DocumentPDFProforma(app, doc).createInvoice(pdf.getPath()));
        assertFalse(pdf.exists());
        // A path inside a regular file cannot be created, so the bill of sale reports failure.
        assertFalse(new DocumentPDFBillOfSale(app, doc).createBillOfSale(new File(pdf, "no folder").getPath()));
    }

    @Test
    public void billOfSale() throws Exception {
        preview(DocumentClass.DOC_TYPE_BILL_OF_SALE);
    }

    @Test
    public void vatInvoiceShowsTheCustomer() throws Exception {
        assertTrue(preview(DocumentClass.DOC_TYPE_VAT_INVOICE).contains("Acme"));
    }

    @Test
    public void proformaShowsTheCustomer() throws Exception {
        assertTrue(preview(DocumentClass.DOC_TYPE_PROFORMA).contains("Acme"));
    }
}
