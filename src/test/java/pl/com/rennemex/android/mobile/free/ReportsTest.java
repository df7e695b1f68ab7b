/*
 * Builds report data through the content provider and checks each report opened from the
 * dashboard. product and document, also used by the page server tests, insert rows shaped as the
 * product and document lists save them. setUp creates Bread and Wine and two type 3 documents:
 * Acme with both products and Bolt with Bread only. report clicks through the reports dialog,
 * fills a period where one is asked, and builds the report activity from the started intent. The
 * remaining tests cover the period dialog's month picker, its survival across recreation and its
 * date check.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.com.rennemex.android.LibJava;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private MainActivity main;
    private ActivityController<MainActivity> controller;
    private Context app;

    static long product(String xml) {
        Context app = RuntimeEnvironment.getApplication();
        ProductActivityTest.addProduct(xml);
        // The id of the row just inserted is read back as the highest _id in products.
        Cursor c = app.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select max(_id) from products", null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** A document as the document list saves it, exported now, with one item per product. */
    static long document(int type, String customerXml, long... products) {
        Context app = RuntimeEnvironment.getApplication();
        CustomerClass customer = new CustomerClass(app, customerXml);
        ContentValues d = new ContentValues();
        // A placeholder row with doc_type 500 is inserted first only to obtain an id that the
        // items and the document XML refer to. The real type replaces it in the update at the end.
        d.put("doc_type", 500);
        long id = ContentUris.parseId(app.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_URI, d));
        // Each argument gives one item, so a product passed twice gives two items. Each item
        // stores its product's row id in item_store_id.
        for (long p : products) {
            Cursor c = app.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select prod_xml from products where _id=?", new String[]{Long.toString(p)}, null);
            c.moveToFirst();
            ProductClass product = new ProductClass(app, c.getString(0));
            c.close();
            // setId gives the parsed product its row id before copyFromStore reads the product
            // into the item.
            product.setId(Long.toString(p));
            DocumentItemClass item = new DocumentItemClass(app, "");
            item.copyFromStore(product);
            ContentValues v = new ContentValues();
            v.put("item_doc_id", id);
            v.put("item_store_id", p);
            v.put("item_XML", item.toXML(true));
            app.getContentResolver().insert(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, v);
        }
        DocumentClass doc = new DocumentClass(app, "");
        doc.setDhRecordID(Long.toString(id));
        doc.setDhDocumentType(Integer.toString(type));
        // getDocIdentifier(true) builds the identifier from the numbering settings; the settings
        // test shows this with FA 7/. setDoc003NextNo is called only after the row is written.
        doc.setDhDocumentIdent(doc.getDocIdentifier(true));
        doc.setCustomerFields(customer);
        d.put("doc_type", type);
        d.put("doc_xml", doc.toXML(true));
        d.put("doc_id", doc.getDhDocumentIdent());
        // -1 is the fallback handed to LibJava.asLong for the customer id.
        d.put("doc_cust_id", LibJava.asLong(customer.getId(), -1));
        // doc_modified is fixed in 2000 while doc_exported is now, so a period from 2000-01-01 to
        // today covers both.
        d.put("doc_modified", "2000-01-01 00:00:00");
        d.put("doc_exported", LibJava.getTimeNowAsString());
        app.getContentResolver().update(InvoiceContentProvider.TABLE_DOCUMENT_URI, d, "_id=?", new String[]{Long.toString(id)});
        DocumentSettings.setDoc003NextNo(app);
        return id;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Bread sells twice, once on each document, and Wine once, on Acme's.
        long bread = product(DocumentActivityTest.BREAD);
        long wine = product(DocumentActivityTest.WINE);
        document(3, "<Customer><CustomerId>1</CustomerId><CustomerName>Acme</CustomerName><CustomerVATId>1111111111</CustomerVATId></Customer>", bread, wine);
        document(3, "<Customer><CustomerId>2</CustomerId><CustomerName>Bolt</CustomerName><CustomerVATId>2222222222</CustomerVATId></Customer>", bread);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DM") == null);
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(main);
    }

    /** Opens the report of that row from the dashboard, entering today as the period where it asks for one. */
    private <T extends Activity> T report(int row, Class<T> type, String from) throws Exception {
        // Opens the report list dialog from the dashboard button; row picks which report starts.
        main.findViewById(R.id.btn_reports).performClick();
        Wait.idle();
        ListView reports = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reports_list_id);
        shadowOf(reports).performItemClick(row);
        Wait.idle();
        // Where a from date is given, the period dialog is filled, ending today, so documents
        // exported now fall inside it.
        if (from != null) {
            View period = ((DialogFragmentPeriodForReport) main.getFragmentManager().findFragmentByTag(DialogFragmentPeriodForReport.TAG_PeriodDialogFragment)).view;
            ((EditText) period.findViewById(R.id.period_date_from_id)).setText(from);
            ((EditText) period.findViewById(R.id.period_date_to_id)).setText(LibJava.getDateAsString(Calendar.getInstance()));
            period.findViewById(R.id.btn_date_period_positive_id).performClick();
        }
        // The started intent is consumed and checked against the expected class before the report
        // activity is built from it with its extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T report = Robolectric.buildActivity(type, started).setup().get();
        Wait.idle();
        return report;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View group(ExpandableListView list, int position) {
        // The adapter builds the group view on demand with a throwaway parent, since the list is
        // never laid out here.
        return list.getExpandableListAdapter().getGroupView(position, false, null, new FrameLayout(list.getContext()));
    }

    private void assertPreviewOpens(Activity report, ExpandableListView list) throws Exception {
        ((android.app.ExpandableListActivity) report).onChildClick(list, null, 0, 0, 0);
        // Clicking group 0, child 0 must open the document preview.
        assertEquals(DocumentPreviewActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void salesTotalsForAPeriod() throws Exception {
        ReportSaleTotals r = report(0, ReportSaleTotals.class, "2000-01-01");
        // Totals load asynchronously. Gross 46.20 equals net 40.00 plus VAT 6.20, all compared in
        // LibJava.asNumber's format.
        Wait.until(() -> text(r.getWindow().getDecorView(), R.id.gross_total_id).equals(LibJava.asNumber(46.20)));
        assertEquals(LibJava.asNumber(40.00), text(r.getWindow().getDecorView(), R.id.net_total_id));
        assertEquals(LibJava.asNumber(6.20), text(r.getWindow().getDecorView(), R.id.vat_total_id));
        ListView rows = r.findViewById(R.id.report_sale_totals_list_id);
        // The totals list holds two rows for this data.
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    }

    @Test
    public void salesByProductForAPeriod() throws Exception {
        ReportSalesByProduct r = report(1, ReportSalesByProduct.class, "2000-01-01");
        ExpandableListView list = r.getExpandableListView();
        Wait.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        View bread = group(list, 0);
        assertEquals("Bread", text(bread, R.id.item_name_id));
        // Bread's gross 21.60 covers its two sold items, one on each document, which are also its
        // two children.
        assertEquals(LibJava.asNumber(21.60), text(bread, R.id.item_gross_id));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertPreviewOpens(r, list);
    }

    @Test
    public void documentsByProduct() throws Exception {
        ReportDocumentsByProduct r = report(2, ReportDocumentsByProduct.class, null);
        ExpandableListView list = r.getExpandableListView();
        Wait.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        // Two groups, one per product. Bread's group lists the two documents it appears on.
        assertEquals("Bread", text(group(list, 0), R.id.report_documents_line_1_1));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertPreviewOpens(r, list);
    }

    @Test
    public void documentsByCustomer() throws Exception {
        ReportDocumentsByCustomer r = report(3, ReportDocumentsByCustomer.class, null);
        ExpandableListView list = r.getExpandableListView();
        Wait.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        // Acme's group comes first, and the second line of Bolt's group shows its VAT id.
        assertEquals("Acme", text(group(list, 0), R.id.report_documents_line_1_2));
        assertEquals("2222222222", text(group(list, 1), R.id.report_documents_line_2_2));
        assertPreviewOpens(r, list);
    }

    @Test
    public void exportedDocumentReturnsToTheDocumentList() throws Exception {
        ReportDocumentsExported r = report(4, ReportDocumentsExported.class, "2000-01-01");
        ListView list = r.findViewById(R.id.document_table_list_id);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0 is selected, then returned through the menu and its confirmation. It leaves the
        // exported list, and a freshly built DocumentActivity shows it as the one document there.
        r.onListItemClickListener(null, 0);
        shadowOf(r).clickMenuItem(R.id.btn_document_return);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_return_positive_id).performClick();
        Wait.until(() -> list.getAdapter().getCount() == 1);
        DocumentActivity documents = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        ListView back = documents.findViewById(R.id.document_table_list_id);
        Wait.until(() -> back.getAdapter() != null && back.getAdapter().getCount() == 1);
    }

    @Test
    public void monthPickerHidesTheDayAndGivesTheWholeMonth() throws Exception {
        main.findViewById(R.id.btn_reports).performClick();
        Wait.idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reports_list_id)).performItemClick(0);
        Wait.idle();
        DialogFragmentPeriodForReport period = (DialogFragmentPeriodForReport) main.getFragmentManager().findFragmentByTag(DialogFragmentPeriodForReport.TAG_PeriodDialogFragment);
        // The month-year button opens a date dialog tagged DialogFragmentDate01.
        period.view.findViewById(R.id.btn_date_month_year_id).performClick();
        Wait.idle();
        DialogFragmentDate month = (DialogFragmentDate) main.getFragmentManager().findFragmentByTag("DialogFragmentDate01");
        // The day field is found by the framework's own id name, day, in the android package.
        View day = month.datePicker.findViewById(android.content.res.Resources.getSystem().getIdentifier("day", "id", "android"));
        assertEquals(View.GONE, day.getVisibility());
        // Any day of a month selects the whole month: 17 February 2024 gives the 1st to the 29th,
        // since 2024 is a leap year.
        month.datePicker.updateDate(2024, Calendar.FEBRUARY, 17);
        ((android.app.AlertDialog) month.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.idle();
        assertEquals("2024-02-01", period.period_from.getText().toString());
        assertEquals("2024-02-29", period.period_to.getText().toString());
    }

    @Test
    public void periodEnteredAfterARotationReachesTheReport() throws Exception {
        main.findViewById(R.id.btn_reports).performClick();
        Wait.idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reports_list_id)).performItemClick(0);
        Wait.idle();
        // Recreating with the period dialog open rebuilds it in the new activity, and the dates
        // typed into the restored dialog must still reach the report.
        controller.recreate();
        main = controller.get();
        Wait.idle();
        View period = ((DialogFragmentPeriodForReport) main.getFragmentManager().findFragmentByTag(DialogFragmentPeriodForReport.TAG_PeriodDialogFragment)).view;
        ((EditText) period.findViewById(R.id.period_date_from_id)).setText("2001-02-03");
        ((EditText) period.findViewById(R.id.period_date_to_id)).setText("2001-03-04");
        period.findViewById(R.id.btn_date_period_positive_id).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("2001-02-03", started.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_FROM));
        // The end date gets 23:59:59 appended, so the whole last day falls inside the period. The
        // start date is passed as typed.
        assertEquals("2001-03-04 23:59:59", started.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_TO));
    }

    @Test
    public void periodRefusesAnInvalidDate() throws Exception {
        main.findViewById(R.id.btn_reports).performClick();
        Wait.idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reports_list_id)).performItemClick(0);
        Wait.idle();
        EditText from = ((DialogFragmentPeriodForReport) main.getFragmentManager().findFragmentByTag(DialogFragmentPeriodForReport.TAG_PeriodDialogFragment)).period_from;
        // Month 13 and day 45 are refused as soon as the text changes, with no button pressed, and
        // a valid date clears the error.
        from.setText("2026-13-45");
        assertEquals(app.getString(R.string.date_format_error), from.getError().toString());
        from.setText("2026-12-01");
        assertNull(from.getError());
    }
}
