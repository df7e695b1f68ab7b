/*
 * Runs the customer list, editor and selection screens under Robolectric against the app's content
 * provider. Each test starts from two customers inserted straight through the resolver and a list
 * already loaded with them. Actions go through menu clicks and the list's listener methods, and
 * the tests wait with Wait.until because the list reloads through loaders and tasks. Editor
 * results are carried back by hand: the test takes the intent the list started, runs
 * CustomerEditActivity on it, and passes the editor's result code and intent to the list's
 * receiveResult.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.com.rennemex.android.Android;

@RunWith(RobolectricTestRunner.class)
public class CustomerActivityTest {
    private CustomerActivity list;

    /**
     * Fills the columns the screens query: the upper-cased name serves the name search,
     * cust_vat_id the tax id search, and cust_xml holds the whole record.
     */
    static void addCustomer(String xml) {
        CustomerClass c = new CustomerClass(RuntimeEnvironment.getApplication(), xml);
        ContentValues v = new ContentValues();
        v.put("cust_xml", c.toXML());
        v.put("cust_name", c.getName());
        v.put("cust_name_upper", c.getName().toUpperCase());
        v.put("cust_vat_id", c.getVatNo());
        RuntimeEnvironment.getApplication().getContentResolver().insert(InvoiceContentProvider.TABLE_CUSTOMER_URI, v);
    }

    @Before
    public void setUp() throws Exception {
        // the free version's reminder shows only when the counter reads 0
        Android.storage(RuntimeEnvironment.getApplication()).edit().putInt("version_free_counter", 5).commit();
        addCustomer("<Customer><CustomerName>Acme</CustomerName><CustomerVATId>1111111111</CustomerVATId><CustomerCode>K-7</CustomerCode><CustomerDiscount>5</CustomerDiscount></Customer>");
        addCustomer("<Customer><CustomerName>Bolt</CustomerName><CustomerVATId>2222222222</CustomerVATId></Customer>");
        // setup() brings the activity up to resumed, but the rows arrive later through the loader,
        // hence the wait for two.
        list = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Wait.until(() -> rows() == 2);
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(null);
    }

    private int rows() {
        ListView lv = list.findViewById(R.id.customer_table_list_id);
        // Gives -1 until the first load sets an adapter, so it never equals a real row count.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private String name(int row) {
        Cursor c = list.customAdapter.getCursor();
        c.moveToPosition(row);
        return c.getString(c.getColumnIndex("cust_name"));
    }

    /** Runs the editor the list started, fills it, chooses OK and hands its result back. */
    private Activity edit(String name, String vatNo) throws Exception {
        // Takes the list's next started intent off the shadow, so a caller that needs that intent
        // for receiveResult must peek at it first.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        CustomerEditActivity editor = Robolectric.buildActivity(CustomerEditActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.customer_name_id)).setText(name);
        ((EditText) editor.findViewById(R.id.customer_vatNo_id)).setText(vatNo);
        // Clicking OK runs the editor's checks; with valid input the editor sets a result, which
        // the caller reads from its shadow.
        shadowOf(editor).clickMenuItem(R.id.btn_customer_amend_ok);
        return editor;
    }

    @Test
    public void listFiltersByNameAndByTaxId() throws Exception {
        ((EditText) list.findViewById(R.id.search_name_id)).setText("cm");
        // "cm" sits in the middle of "Acme", so the name search matches anywhere in the name.
        Wait.until(() -> rows() == 1 && name(0).equals("Acme"));
        // the name column is upper-cased, and SQLite folds only ASCII letters in LIKE
        ((EditText) list.findViewById(R.id.search_name_id)).setText("żur");
        // This is checked on the loader's argument rather than on rows: the activity upper-cases
        // the text before wrapping it in %.
        assertEquals("%ŻUR%", ((CursorLoader) list.getLoaderManager().<Cursor>getLoader(1)).getSelectionArgs()[0]);
        ((EditText) list.findViewById(R.id.search_vatid_id)).setText("2222");
        Wait.until(() -> rows() == 1 && name(0).equals("Bolt"));
    }

    @Test
    public void addedCustomerShowsInTheList() throws Exception {
        shadowOf(list).clickMenuItem(R.id.btn_customer_insert);
        // receiveResult finds the request code by this intent, so it must be the very intent the
        // list started.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        Activity editor = edit("Cobalt", "3333333333");
        shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Wait.until(() -> rows() == 3 && name(2).equals("Cobalt"));
    }

    @Test
    public void editedCustomerKeepsItsCodeAndDiscount() throws Exception {
        // Row 0 is selected first, because Edit works on the selected row.
        list.onListItemClickListener(null, 0);
        shadowOf(list).clickMenuItem(R.id.btn_customer_edit);
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        Activity editor = edit("Acme Ltd", "1111111111");
        shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Wait.until(() -> rows() == 2 && name(0).equals("Acme Ltd"));
        Cursor c = list.customAdapter.getCursor();
        c.moveToFirst();
        CustomerClass saved = new CustomerClass(list, c.getString(c.getColumnIndex("cust_xml")));
        // The editor is filled only with name and tax id, yet the code and discount from setUp
        // must survive the save in cust_xml.
        assertEquals("K-7", saved.getExtId());
        assertEquals("5", saved.getDiscount());
    }

    @Test
    public void emptyNameAsksBeforeSaving() throws Exception {
        shadowOf(list).clickMenuItem(R.id.btn_customer_insert);
        // An empty name makes OK open a confirmation dialog carrying the name error, and the
        // editor stays open.
        Activity editor = edit("", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_confirmation_message_id);
        assertTrue(message.getText().toString().contains(editor.getString(R.string.customer_name_empty_error)));
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void editorLeftAfterValidationProblemsReportsACancel() throws Exception {
        shadowOf(list).clickMenuItem(R.id.btn_customer_insert);
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        ActivityController<CustomerEditActivity> controller = Robolectric.buildActivity(CustomerEditActivity.class, started).setup();
        CustomerEditActivity left = controller.get();
        // OK with empty fields opens the validation dialog and sets no result.
        shadowOf(left).clickMenuItem(R.id.btn_customer_amend_ok);
        controller.pause().resume(); // the pause dismisses the dialog
        left.finish(); // back, as on any activity but a task's root
        // Leaving the editor after that must report a cancel, so the list adds nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }

    @Test
    public void menuBeforeTheFirstLoadDoesNothing() throws Exception {
        // the loaders start with the activity, so right after onCreate no list has loaded yet
        CustomerActivity early = Robolectric.buildActivity(CustomerActivity.class).create().get();
        // Before any load there is no adapter, so Edit and Delete must do nothing and not throw;
        // the selection screen's OK still answers RESULT_OK.
        shadowOf(early).clickMenuItem(R.id.btn_customer_edit);
        shadowOf(early).clickMenuItem(R.id.btn_customer_delete);
        CustomerSelectActivity select = Robolectric.buildActivity(CustomerSelectActivity.class).create().get();
        shadowOf(select).clickMenuItem(R.id.btn_customer_select_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void previewShowsTheCustomer() throws Exception {
        // A right swipe on row 1 opens the preview of Bolt; Wait.idle lets the dialog fragment
        // appear before it is looked up by its tag.
        list.onListItemSwipeListener(true, 1);
        Wait.idle();
        CustomerActivity.CustomerPreview preview = (CustomerActivity.CustomerPreview) list.getFragmentManager().findFragmentByTag("RecordPreviewDialogFragment");
        assertEquals("Bolt", ((TextView) preview.getDialog().findViewById(R.id.dialog_title_customer_id)).getText().toString());
        assertEquals("2222222222", ((TextView) preview.getDialog().findViewById(R.id.customer_vatNo_preview_id)).getText().toString());
    }

    @Test
    public void deletedCustomerLeavesTheList() throws Exception {
        list.onListItemClickListener(null, 0);
        shadowOf(list).clickMenuItem(R.id.btn_customer_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming runs the delete, and the reload after it leaves only Bolt.
        dialog.findViewById(R.id.btn_delete_positive_id).performClick();
        Wait.until(() -> rows() == 1 && name(0).equals("Bolt"));
    }

    @Test
    public void selectionReturnsTheChosenCustomer() throws Exception {
        CustomerSelectActivity select = Robolectric.buildActivity(CustomerSelectActivity.class).setup().get();
        ListView lv = select.findViewById(R.id.customer_select_list_id);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        // Clicking row 1 selects Bolt, and OK returns that customer as XML under
        // SELECTED_CUST_XML.
        shadowOf(lv).performItemClick(1);
        shadowOf(select).clickMenuItem(R.id.btn_customer_select_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        CustomerClass chosen = new CustomerClass(select, shadowOf(select).getResultIntent().getStringExtra("SELECTED_CUST_XML"));
        assertEquals("Bolt", chosen.getName());
        // The returned record's id is the row's _id as the adapter reports it.
        assertEquals(String.valueOf(lv.getAdapter().getItemId(1)), chosen.getId());
        ((EditText) select.findViewById(R.id.search_name_id)).setText("żur");
        // The selection screen's name search upper-cases the text the same way the list does.
        assertEquals("%ŻUR%", ((CursorLoader) select.getLoaderManager().<Cursor>getLoader(1)).getSelectionArgs()[0]);
    }
}
