/*
 * Exercises the document list and editor the way a user does. setUp seeds Bread, Wine and one
 * customer, then opens DocumentActivity and waits for its empty list. Robolectric starts no
 * activity on its own, so create picks a type from the insert menu and open builds
 * DocumentEditActivity from the intent the list recorded, keeping it in editorIntent. finish
 * presses a menu item and hands the editor's result back to the list with receiveResult. Tests
 * then read the stored rows, the document XML and the per-type counters. The last test checks VAT
 * grouping with no activity at all.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    /**
     * Bread is 10.00 net and 10.80 gross at 8%. Wine is 20.00 net and 24.60 gross at 23%. Other
     * test classes reuse both, so changing a price changes their expected totals too.
     */
    static final String BREAD = "<Item><ItemName>Bread</ItemName><NetPrice>10.00</NetPrice><GrossPrice>10.80</GrossPrice><TaxRate>8</TaxRate><TaxName>8%</TaxName><ItemUM>szt.</ItemUM></Item>";
    static final String WINE = "<Item><ItemName>Wine</ItemName><NetPrice>20.00</NetPrice><GrossPrice>24.60</GrossPrice><TaxRate>23</TaxRate><TaxName>23%</TaxName><ItemUM>szt.</ItemUM></Item>";
    private DocumentActivity list;
    /**
     * Holds the intent the list last started. finish needs it to route the editor's result back.
     */
    private Intent editorIntent;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With item_edit_request off, a long press on a product adds it at once. The cash test
        // turns it on to get the amend dialog instead.
        Android.storage(app).edit().putBoolean("item_edit_request", false).commit();
        ProductActivityTest.addProduct(BREAD);
        ProductActivityTest.addProduct(WINE);
        CustomerActivityTest.addCustomer("<Customer><CustomerName>Acme</CustomerName><CustomerVATId>1111111111</CustomerVATId></Customer>");
        list = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        // rows returns -1 until the adapter is set, so waiting for 0 means the list has loaded and
        // is empty.
        Wait.until(() -> rows() == 0);
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(null);
    }

    private int rows() {
        ListView lv = list.findViewById(R.id.document_table_list_id);
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private Cursor documents() {
        // Sorting by _id makes moveToFirst and moveToLast give the oldest and newest documents.
        return app.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI, null, null, null, "_id");
    }

    /** Chooses the document type from the list's menu and opens the editor it starts. */
    private DocumentEditActivity create(int typeRow) throws Exception {
        shadowOf(list).clickMenuItem(R.id.btn_document_insert);
        // Row 0 of the type chooser gives a bill of sale (doc_type 1, PAR numbers) and row 1 a VAT
        // invoice (doc_type 3, FV numbers), as the tests assert.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(typeRow);
        return open();
    }

    private DocumentEditActivity open() throws Exception {
        // getNextStartedActivityForResult removes the intent from the queue, so each started
        // editor can be opened only once.
        editorIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        DocumentEditActivity editor = Robolectric.buildActivity(DocumentEditActivity.class, editorIntent).setup().get();
        // The editor is ready once its product list shows both products seeded in setUp.
        Wait.until(() -> products(editor) != null && products(editor).getAdapter() != null && products(editor).getAdapter().getCount() == 2);
        return editor;
    }

    private static ListView products(DocumentEditActivity editor) {
        return editor.findViewById(R.id.doc_store_list_id);
    }

    private static int items(DocumentEditActivity editor) {
        ListView lv = editor.findViewById(R.id.doc_store_items_id);
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private static void addItem(DocumentEditActivity editor, int productRow) throws Exception {
        // The item count is taken first so the wait can target exactly one more row.
        int before = items(editor);
        ListView lv = products(editor);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, productRow, 0);
        Wait.until(() -> items(editor) == before + 1);
    }

    private void finish(DocumentEditActivity editor, int menuItem) throws Exception {
        shadowOf(editor).clickMenuItem(menuItem);
        // The menu item must close the editor. The result code and data it set are then delivered
        // to the list as the system would deliver them.
        assertTrue(editor.isFinishing());
        shadowOf(list).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void billOfSaleWithTwoItemsIsSavedWithItsTotals() throws Exception {
        DocumentEditActivity editor = create(0);
        addItem(editor, 0);
        addItem(editor, 1);
        // Waits for the summary to show 10.80 + 24.60 = 35.40 before saving, so the saved XML
        // carries both items.
        Wait.until(() -> ((EditText) editor.findViewById(R.id.item_summary_id)).getText().toString().equals(pl.com.rennemex.android.LibJava.asNumber(35.40)));
        finish(editor, R.id.btn_document_create_ok);
        Wait.until(() -> rows() == 1);
        Cursor c = documents();
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("doc_type")));
        String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        // The number starts with the type prefix and running number and ends with the current
        // year.
        assertTrue(c.getString(c.getColumnIndex("doc_id")).startsWith("PAR 1/") && c.getString(c.getColumnIndex("doc_id")).endsWith(year));
        DocumentClass doc = new DocumentClass(app, c.getString(c.getColumnIndex("doc_xml")));
        c.close();
        // Gross is 10.80 + 24.60 = 35.40 and net is 10.00 + 20.00 = 30.00.
        assertEquals(35.40, doc.getTotalToPayGross(), 1e-9);
        assertEquals(30.00, doc.getTotalToPayNet(), 1e-9);
        // Saving raises getDocCounter, the counter the free version's monthly limit reads.
        assertEquals(1, DocumentSettings.getDocCounter(app));
    }

    @Test
    @Config(qualifiers = "pl-rPL")
    public void cashBillOfSaleOverAThousandIsPaidInFull() throws Exception {
        Android.storage(app).edit().putBoolean("item_edit_request", true).commit();
        DocumentEditActivity editor = create(0);
        ListView lv = products(editor);
        // Row 1 is Wine. With the amend dialog on, this long press asks for a quantity instead of
        // adding the item.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        Wait.idle();
        Dialog amend = ((DialogFragment) editor.getFragmentManager().findFragmentByTag("RecordAmendDialogFragment")).getDialog();
        EditText quantity = amend.findViewById(R.id.item_edit_quantity_id);
        quantity.getText().clear();
        quantity.getText().append("41,5"); // typed: the field's filters apply
        amend.findViewById(R.id.btn_item_amendment_positive_id).performClick();
        Wait.until(() -> items(editor) == 1);
        finish(editor, R.id.btn_document_create_ok);
        Wait.until(() -> rows() == 1);
        Cursor c = documents();
        c.moveToFirst();
        DocumentClass doc = new DocumentClass(app, c.getString(c.getColumnIndex("doc_xml")));
        c.close();
        // 41.5 × 24.60 = 1020.90. A cash bill of sale this large is stored with the whole gross
        // amount as already paid.
        assertEquals(1020.90, doc.getTotalToPayGross(), 1e-9);
        assertEquals(1020.90, LibJava.asDouble(doc.getDhAlreadyPaid(), 0), 1e-9);
    }

    @Test
    public void vatInvoiceCarriesTheChosenCustomer() throws Exception {
        DocumentEditActivity editor = create(1);
        addItem(editor, 1);
        editor.mViewPager.setCurrentItem(2);
        // The customer menu item is clicked only after the pager has created the fragment for page
        // 2.
        Wait.until(() -> editor.mSectionsPagerAdapter.getFragment(2) != null);
        shadowOf(editor).clickMenuItem(R.id.btn_document_new_customer);
        // Customer selection runs in its own activity. The test builds it from the editor's
        // intent, clicks the single row, confirms, and returns the result to the editor by hand.
        Intent selectIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        CustomerSelectActivity select = Robolectric.buildActivity(CustomerSelectActivity.class, selectIntent).setup().get();
        ListView customers = select.findViewById(R.id.customer_select_list_id);
        Wait.until(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 1);
        shadowOf(customers).performItemClick(0);
        shadowOf(select).clickMenuItem(R.id.btn_customer_select_ok);
        shadowOf(editor).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        finish(editor, R.id.btn_document_create_ok);
        Wait.until(() -> rows() == 1);
        Cursor c = documents();
        c.moveToFirst();
        // VAT invoices are stored as type 3 with FV numbering and a positive doc_cust_id linking
        // the chosen customer.
        assertEquals(3, c.getInt(c.getColumnIndex("doc_type")));
        assertTrue(c.getString(c.getColumnIndex("doc_id")).startsWith("FV 1/"));
        assertTrue(c.getLong(c.getColumnIndex("doc_cust_id")) > 0);
        assertEquals("Acme", new DocumentClass(app, c.getString(c.getColumnIndex("doc_xml"))).getCustomerName());
        c.close();
    }

    @Test
    public void newVatInvoiceNamesTheKeptCustomer() throws Exception {
        // Keeps customer id 1 across documents. The test expects that id to name Acme.
        DocumentSettings.setKeepCustomerID(app, 1);
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // background tasks are held
        try {
            shadowOf(list).clickMenuItem(R.id.btn_document_insert);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            // The check runs right after the type is chosen, with no background work run. The kept
            // customer must therefore already be in the draft XML that getDocXml returns.
            assertEquals("Acme", new DocumentClass(app, DocumentSettings.getDocXml(app)).getCustomerName());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void numberingAdvancesPerType() throws Exception {
        finish(create(0), R.id.btn_document_create_ok);
        // The second bill waits for the first row, so the counters are read after both saves.
        Wait.until(() -> rows() == 1);
        finish(create(0), R.id.btn_document_create_ok);
        Wait.until(() -> rows() == 2);
        Cursor c = documents();
        c.moveToLast();
        // The newest document is number 2 of its type.
        assertTrue(c.getString(c.getColumnIndex("doc_id")).startsWith("PAR 2/"));
        c.close();
        // The bill counter now points at 3, while the untouched VAT invoice counter stays at 1.
        assertEquals("3", DocumentSettings.getDoc002NextNo(app));
        assertEquals("1", DocumentSettings.getDoc003NextNo(app));
    }

    @Test
    public void cancelLeavesNoDocumentBehind() throws Exception {
        DocumentEditActivity editor = create(0);
        addItem(editor, 0);
        // Cancelling after an item was added must remove both the draft document and its item
        // rows.
        finish(editor, R.id.btn_document_create_cancel);
        Wait.until(() -> {
            // Sums both tables in one query, so a single 0 proves neither table has rows left.
            Cursor c = app.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
                    "select (select count(*) from documents) + (select count(*) from items)", null, null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n == 0;
        });
        // A cancelled bill uses up no number.
        assertEquals("1", DocumentSettings.getDoc002NextNo(app));
    }

    @Test
    public void editedDocumentShowsTheChangeAndDeletionTakesItsItems() throws Exception {
        DocumentEditActivity editor = create(0);
        addItem(editor, 0);
        addItem(editor, 1);
        finish(editor, R.id.btn_document_create_ok);
        Wait.until(() -> rows() == 1);

        // Selects row 0 as the target of the edit and delete menu items.
        list.onListItemClickListener(null, 0);
        shadowOf(list).clickMenuItem(R.id.btn_document_edit);
        // Edit starts the editor again for a result, so open and finish work the same way as for a
        // new document.
        DocumentEditActivity again = open();
        Wait.until(() -> items(again) == 2);
        ListView lv = again.findViewById(R.id.doc_store_items_id);
        // A long press on item row 1 (Wine) removes it in this editor, leaving only Bread.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        Wait.until(() -> items(again) == 1);
        finish(again, R.id.btn_document_create_ok);
        // The list still shows 1 row, so the test polls the stored XML instead, until gross drops
        // to 10.80.
        Wait.until(() -> {
            Cursor c = documents();
            c.moveToFirst();
            double gross = new DocumentClass(app, c.getString(c.getColumnIndex("doc_xml"))).getTotalToPayGross();
            c.close();
            return Math.abs(gross - 10.80) < 1e-9;
        });

        list.onListItemClickListener(null, 0);
        shadowOf(list).clickMenuItem(R.id.btn_document_delete);
        // Confirms the delete dialog. Deleting the document must also remove its item rows, as
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_positive_id).performClick();
        Wait.until(() -> rows() == 0);
        Cursor c = app.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void freeVersionRefusesTheSixthDocumentOfAMonth() throws Exception {
        Calendar now = Calendar.getInstance();
        // Counts five documents for the current month. Calendar months start at 0, so +1 gives the
        // calendar month number.
        for (int i = 0; i < 5; i++)
            DocumentSettings.incDocCounter(app, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        shadowOf(list).clickMenuItem(R.id.btn_document_insert);
        Wait.idle();
        DialogInfoClass info = (DialogInfoClass) list.getFragmentManager().findFragmentByTag("DialogFragmentInfo");
        assertEquals(app.getString(R.string.app_free_document_limit), info.getMessageInfo());
        // The sixth document is refused: an info message appears and no editor is started.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void vatGroupsAndTotalsFollowTheItemsAndDiscount() {
        // Empty XML gives a blank item, which copyFromStore fills from the product.
        DocumentItemClass bread = new DocumentItemClass(app, "");
        bread.copyFromStore(new ProductClass(app, BREAD));
        // Two units at 10% discount give net 2 × 10.00 × 0.9 = 18.00 and gross 18.00 × 1.08 =
        // 19.44.
        bread.setItemUnits("2");
        bread.setItemDiscount("10");
        DocumentItemClass wine = new DocumentItemClass(app, "");
        wine.copyFromStore(new ProductClass(app, WINE));
        for (DocumentItemClass item : new DocumentItemClass[]{bread, wine}) {
            ContentValues v = new ContentValues();
            // Items are tied to a document only by item_doc_id. 77 matches the record id set on
            // the document below, so no document row is needed.
            v.put("item_doc_id", 77);
            v.put("item_XML", item.toXML(true));
            app.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, v);
        }
        DocumentClass doc = new DocumentClass(app, "");
        doc.setDhRecordID("77");
        // Groups are keyed by TaxName, one group per rate.
        Map<String, VatContent> groups = doc.getItemsStat();
        assertEquals(2, groups.size());
        assertEquals(18.00, groups.get("8%").net, 1e-9);
        assertEquals(19.44, groups.get("8%").gross, 1e-9);
        assertEquals(24.60, groups.get("23%").gross, 1e-9);
        // Net is 18.00 + 20.00 = 38.00 and gross is 19.44 + 24.60 = 44.04. VAT is their
        // difference, 6.04.
        assertEquals(38.00, doc.getTotalToPayNet(), 1e-9);
        assertEquals(44.04, doc.getTotalToPayGross(), 1e-9);
        assertEquals(6.04, doc.getTotalToPayVat(), 1e-9);
    }
}
