package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.rennemex.android.Android;

@RunWith(RobolectricTestRunner.class)
public class MobileHttpServerTest {
    private MainActivity main;
    private long exported, open;

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(main);
    }

    /** Two documents, one of them exported, then the app started as a phone starts it. */
    private void start(boolean free) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // version_free is stored before the activity is built, which is what separates each test's
        // free and full case.
        Android.storage(app).edit().putBoolean("version_free", free).commit();
        long bread = ReportsTest.product(DocumentActivityTest.BREAD);
        exported = ReportsTest.document(3, "<Customer><CustomerId>1</CustomerId><CustomerName>Acme</CustomerName></Customer>", bread);
        // bread is passed twice, so the Bolt document holds two items of the same product.
        open = ReportsTest.document(3, "<Customer><CustomerId>2</CustomerId><CustomerName>Bolt</CustomerName></Customer>", bread, bread);
        ContentValues v = new ContentValues();
        // ReportsTest.document stamps every document as exported now. Clearing the column on the
        // second one gives a not-exported document (Bolt) beside an exported one (Acme).
        v.putNull("doc_exported");
        app.getContentResolver().update(InvoiceContentProvider.TABLE_DOCUMENT_URI, v, "_id=?", new String[]{Long.toString(open)});
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> main.httpServerThread.getHttpServerSocket() != null && main.httpServerThread.getHttpServerSocket().isBound());
    }

    /** One request to the page server on this machine; the whole answer, status line first. */
    private static String request(String method, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 3388)) {
            OutputStream out = s.getOutputStream();
            // Content-Length counts characters, which equals the UTF-8 byte count only because
            // every body used here is ASCII.
            out.write((method + " / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return answer(s);
        }
    }

    private static String answer(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until end of stream, so this returns only once the server closes the connection.
        for (int n; (n = in.read(b)) != -1; )
            answer.write(b, 0, n);
        // ISO-8859-1 maps each byte to exactly one character, so binary bytes such as a PDF body
        // reach the string unchanged.
        return answer.toString("ISO-8859-1");
    }

    @Test
    public void welcomePageNamesTheAddressAndPort() throws Exception {
        start(true);
        String page = request("GET", "");
        assertTrue(page.startsWith("HTTP/1.1 200 OK"));
        assertTrue(page.contains("name=\"welcome\""));
        assertTrue(page.contains(":3388/"));
    }

    @Test
    public void documentTableFollowsTheChosenStatus() throws Exception {
        start(false);
        // With only welcome=1 the table lists the not-exported documents, here just Bolt.
        String notExported = request("POST", "welcome=1");
        assertTrue(notExported.contains("Bolt") && !notExported.contains("Acme"));
        String onlyExported = request("POST", "doc.status=1");
        assertTrue(onlyExported.contains("Acme") && !onlyExported.contains("Bolt"));
        // The radio button of the chosen status is rendered as checked.
        assertTrue(onlyExported.contains("value=\"1\" checked"));
        String all = request("POST", "doc.status=0");
        assertTrue(all.contains("Acme") && all.contains("Bolt"));
    }

    @Test
    public void aClientArrivingMidRequestLeavesTheFirstItsOwnAnswer() throws Exception {
        start(false);
        try (Socket first = new Socket("127.0.0.1", 3388)) {
            OutputStream out = first.getOutputStream();
            // The header promises 12 body bytes, the length of doc.status=1, but only the first
            // six are sent, so this request stays incomplete.
            out.write("POST / HTTP/1.1\r\nContent-Length: 12\r\n\r\ndoc.st".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(300);
            // A second client is answered in full with the welcome page while the first still
            // waits for its body.
            assertTrue(request("GET", "").contains("name=\"welcome\""));
            out.write("atus=1".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String page = answer(first);
            assertTrue(page.contains("Acme") && !page.contains("Bolt"));
            // A single Content-Type header means the first client got one answer of its own, not
            // one mixed with the second client's.
            assertEquals(page.indexOf("Content-Type"), page.lastIndexOf("Content-Type"));
        }
    }

    @Test
    public void fullVersionSendsTheXmlAndThePdf() throws Exception {
        start(false);
        // The open document's id is posted together with a file name, which comes back in
        // Content-Disposition.
        String xml = request("POST", "xml.view=" + open + "&file=ED_mobile_1.xml");
        assertTrue(xml.contains("Content-Type: text/xml"));
        assertTrue(xml.contains("Content-Disposition: attachment; filename=ED_mobile_1.xml"));
        assertTrue(xml.contains("<Documents>") && xml.contains("<CustomerName>Bolt</CustomerName>") && xml.contains("<DocumentItem>"));
        assertFalse(xml.contains("PLN</CustomerCountryCode>")); // a currency is no country
        String pdf = request("POST", "pdf.view=" + open);
        assertTrue(pdf.contains("Content-Type: application/pdf"));
        // The body starts after the first blank line, which ends the headers.
        assertTrue(pdf.substring(pdf.indexOf("\r\n\r\n") + 4).startsWith("%PDF"));
        assertFalse(request("POST", "pdf.view=999").contains("%PDF")); // no document, no PDF
    }

    @Test
    public void freeVersionRowsHaveNoDownloads() throws Exception {
        start(true);
        String page = request("POST", "doc.status=0");
        assertTrue(page.contains("Acme") && page.contains("Bolt"));
        assertFalse(page.contains("pdf.view") || page.contains("xml.view"));
        // Rows still carry links, only without pdf.view or xml.view download fields.
        assertTrue(page.contains("<a href="));
    }
}
