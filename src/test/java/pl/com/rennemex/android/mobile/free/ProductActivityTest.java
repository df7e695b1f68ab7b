/*
 * Exercises the product list and its editor. setUp stores two products, Bread with external id T1
 * and Milk, and waits for the list's loader to fill the ListView. Edits run in a separate
 * ProductEditActivity built from the intent the list started for a result. finishEditor hands that
 * activity's result back to the list by hand, after which the tests poll the adapter's cursor for
 * the expected rows. Other tests cover the name filter, the price and VAT arithmetic, the
 * duplicate external id check, preview by swipe and delete with confirmation.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;

import pl.com.rennemex.android.Android;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private ProductActivity list;

    /**
     * Parses the XML into a ProductClass and writes it back out. The name, its upper-cased copy
     * that the name filter searches, and the external id are stored as separate columns beside the
     * XML.
     */
    static void addProduct(String xml) {
        ProductClass p = new ProductClass(RuntimeEnvironment.getApplication(), xml);
        ContentValues v = new ContentValues();
        v.put("prod_xml", p.toXML());
        v.put("prod_name", p.getName());
        v.put("prod_name_upper", p.getName().toUpperCase());
        v.put("prod_ext_ident", p.getExtId());
        RuntimeEnvironment.getApplication().getContentResolver().insert(InvoiceContentProvider.TABLE_PRODUCT_URI, v);
    }

    @Before
    public void setUp() throws Exception {
        // Stored before the list is built, as the dashboard tests also do.
        Android.storage(RuntimeEnvironment.getApplication()).edit().putInt("version_free_counter", 5).commit();
        addProduct("<Item><ItemName>Bread</ItemName><ItemCode>T1</ItemCode><NetPrice>2.00</NetPrice><GrossPrice>2.16</GrossPrice><TaxRate>8</TaxRate><ItemUM>szt.</ItemUM></Item>");
        addProduct("<Item><ItemName>Milk</ItemName><NetPrice>3.00</NetPrice><GrossPrice>3.69</GrossPrice><TaxRate>23</TaxRate><ItemUM>l</ItemUM></Item>");
        list = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // rows returns -1 until the loader sets an adapter, so this wait cannot pass before the
        // first load.
        Wait.until(() -> rows() == 2);
    }

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(null);
    }

    private int rows() {
        ListView lv = list.findViewById(R.id.store_table_list_id);
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    /**
     * Repositions the adapter's own cursor to read the name at that row.
     */
    private String name(int row) {
        Cursor c = ((ProductCursorAdapter) ((ListView) list.findViewById(R.id.store_table_list_id)).getAdapter()).getCursor();
        c.moveToPosition(row);
        return c.getString(c.getColumnIndex("prod_name"));
    }

    private ProductEditActivity editor(int menuItem) {
        shadowOf(list).clickMenuItem(menuItem);
        // peek leaves the intent in the queue, so finishEditor can still take it out and pair it
        // with the editor's result.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProductEditActivity.class, started).setup().get();
    }

    private void finishEditor(ProductEditActivity editor) throws Exception {
        Wait.until(editor::isFinishing);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        // The two activities are built separately, so the editor's result code and intent are
        // delivered to the list explicitly, as onActivityResult would receive them.
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void listFiltersByName() throws Exception {
        ((EditText) list.findViewById(R.id.search_input_id)).setText("mil");
        // The filter runs through the loader, so the test polls until the list narrows to one row.
        Wait.until(() -> rows() == 1 && name(0).equals("Milk"));
        // the name column is upper-cased, and SQLite folds only ASCII letters in LIKE
        ((EditText) list.findViewById(R.id.search_input_id)).setText("śli");
        // Loader 1's argument shows the typed text upper-cased and wrapped in % signs for a
        // contains match, including the ś. The query is checked rather than the rows.
        assertEquals("%ŚLI%", ((CursorLoader) list.getLoaderManager().<Cursor>getLoader(1)).getSelectionArgs()[0]);
    }

    @Test
    public void menuBeforeTheFirstLoadDoesNothing() {
        // the loader starts with the activity, so right after onCreate the list has not loaded
        ProductActivity early = Robolectric.buildActivity(ProductActivity.class).create().get();
        shadowOf(early).clickMenuItem(R.id.btn_store_item_edit);
        shadowOf(early).clickMenuItem(R.id.btn_store_item_preview);
        shadowOf(early).clickMenuItem(R.id.btn_store_item_delete);
        // None of the three menu items opened a dialog while no row could have been chosen.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void editorLeftAfterValidationErrorsReportsACancel() throws Exception {
        ProductEditActivity editor = editor(R.id.btn_store_item_insert);
        // Confirming an empty new product brings up a confirmation dialog, whose negative button
        // is pressed next.
        shadowOf(editor).clickMenuItem(R.id.btn_store_item_amend_ok);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_negative_id).performClick();
        editor.finish(); // back, as on any activity but a task's root
        // Leaving after the refused save reports RESULT_CANCELED.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void pricesFollowEachOtherAndTheVatRate() throws Exception {
        ProductEditActivity editor = editor(R.id.btn_store_item_insert);
        editor.findViewById(R.id.btn_store_vat_rate_id).performClick();
        AlertDialog vat = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the rate list is the 23 per cent rate, as the rate field then shows.
        shadowOf(vat).clickOnItem(0);
        EditText net = editor.findViewById(R.id.store_net_price_id);
        EditText gross = editor.findViewById(R.id.store_gross_price_id);
        assertEquals("23,00", ((TextView) editor.findViewById(R.id.store_vat_rate_id)).getText().toString());
        net.requestFocus();
        net.setText("10,00");
        // Moving focus away from net recomputes gross: 10,00 × 1,23 = 12,30. The fields use a
        // decimal comma.
        gross.requestFocus();
        assertEquals("12,30", gross.getText().toString());
        gross.setText("24,60");
        // The reverse runs from gross: 24,60 / 1,23 = 20,00.
        net.requestFocus();
        assertEquals("20,00", net.getText().toString());
    }

    @Test
    public void addedProductShowsInTheList() throws Exception {
        ProductEditActivity editor = editor(R.id.btn_store_item_insert);
        ((EditText) editor.findViewById(R.id.store_name_id)).setText("Butter");
        editor.findViewById(R.id.btn_store_vat_rate_id).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        EditText net = editor.findViewById(R.id.store_net_price_id);
        net.requestFocus();
        net.getText().clear();
        net.getText().append("4,5"); // typed: the field's filters apply
        // 4,5 at 23 per cent is saved as net 4.5 and gross 4.5 × 1.23 = 5.535, unrounded, as
        // checked below.
        shadowOf(editor).clickMenuItem(R.id.btn_store_item_amend_ok);
        finishEditor(editor);
        // Rows come back in name order, so Butter lands between Bread and Milk.
        Wait.until(() -> rows() == 3 && name(0).equals("Bread") && name(1).equals("Butter"));
        Cursor c = list.getContentResolver().query(InvoiceContentProvider.TABLE_PRODUCT_URI, null, "prod_name=?", new String[]{"Butter"}, null);
        c.moveToFirst();
        // The prices are read back from the stored XML, not from the list, with a 1e-9 tolerance
        // for the doubles.
        ProductClass saved = new ProductClass(list, c.getString(c.getColumnIndex("prod_xml")));
        c.close();
        assertEquals(4.5, Double.parseDouble(saved.getNetPrice()), 1e-9);
        assertEquals(5.535, Double.parseDouble(saved.getGrossPrice()), 1e-9);
    }

    @Test
    public void editedProductShowsTheChange() throws Exception {
        // Selecting row 1, Milk, makes the edit item open that product.
        list.onListItemClickListener(null, 1);
        ProductEditActivity editor = editor(R.id.btn_store_item_edit);
        ((EditText) editor.findViewById(R.id.store_name_id)).setText("Milk 2%");
        shadowOf(editor).clickMenuItem(R.id.btn_store_item_amend_ok);
        finishEditor(editor);
        // Milk 2% still sorts after Bread, so the renamed row keeps position 1.
        Wait.until(() -> rows() == 2 && name(1).equals("Milk 2%"));
    }

    @Test
    public void secondProductWithTheSameExternalIdIsRefused() throws Exception {
        // T1 is Bread's external id from setUp.
        ProductEditActivity editor = editor(R.id.btn_store_item_insert);
        ((EditText) editor.findViewById(R.id.store_name_id)).setText("Rye bread");
        ((EditText) editor.findViewById(R.id.store_net_price_id)).setText("1,00");
        ((EditText) editor.findViewById(R.id.store_ext_id)).setText("T1");
        shadowOf(editor).clickMenuItem(R.id.btn_store_item_amend_ok);
        // The refusal arrives as a confirmation dialog whose message includes store_ext_id_error,
        // and the editor is not finishing.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_message_id) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_message_id);
        assertTrue(message.getText().toString().contains(editor.getString(R.string.store_ext_id_error)));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void previewShowsTheProduct() throws Exception {
        // A swipe on row 0 with true opens the preview fragment for Bread.
        list.onListItemSwipeListener(true, 0);
        Wait.idle();
        ProductActivity.StoreRecordPreview preview = (ProductActivity.StoreRecordPreview) list.getFragmentManager().findFragmentByTag("RecordPreviewDialogFragment");
        assertEquals("Bread", ((TextView) preview.getDialog().findViewById(R.id.dialog_title_product_id)).getText().toString());
        assertEquals("T1", ((TextView) preview.getDialog().findViewById(R.id.store_ext_preview_id)).getText().toString());
    }

    @Test
    public void deletedProductLeavesTheList() throws Exception {
        // Row 0 is selected first, so the delete item and its confirmation remove Bread.
        list.onListItemClickListener(null, 0);
        shadowOf(list).clickMenuItem(R.id.btn_store_item_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_positive_id).performClick();
        Wait.until(() -> rows() == 1 && name(0).equals("Milk"));
    }
}
