/*
 * Checks InvoiceContentProvider through a ContentResolver. It covers insert, query, update and
 * delete on the product table and on single-record URIs, the raw-SQL URI_SELECT path, and that
 * path's refusal to another calling uid. It also covers the start-up step that moves rows from a
 * customers_backup table into customers. Only that last test starts MainActivity, so main stays
 * null elsewhere and tearDown passes it through either way.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import pl.com.rennemex.android.dgcs.DatabaseAccess;

@RunWith(RobolectricTestRunner.class)
public class InvoiceContentProviderTest {
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        Wait.cleanUp(main);
    }

    /**
     * Fills the three columns the product tests need. prod_name_upper holds the upper-cased name
     * that the like filter searches.
     */
    private static ContentValues product(String name) {
        ContentValues v = new ContentValues();
        v.put("prod_xml", "<Item><ItemName>" + name + "</ItemName></Item>");
        v.put("prod_name", name);
        v.put("prod_name_upper", name.toUpperCase());
        return v;
    }

    @Test
    public void anotherAppListsInsertsUpdatesDeletesAndSelects() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long a = ContentUris.parseId(cr.insert(InvoiceContentProvider.TABLE_PRODUCT_URI, product("Apple")));
        long b = ContentUris.parseId(cr.insert(InvoiceContentProvider.TABLE_PRODUCT_URI, product("Pear")));
        // Ids come back in insert order.
        assertTrue(a > 0 && b > a);

        // The search is case-insensitive because it runs against the upper-cased column: %PE%
        // matches PEAR but not APPLE.
        Cursor c = cr.query(InvoiceContentProvider.TABLE_PRODUCT_URI, null, "prod_name_upper like ?", new String[]{"%PE%"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Pear", c.getString(c.getColumnIndex("prod_name")));
        c.close();

        // A selection of _id=? touches one row, so each call returns 1.
        assertEquals(1, cr.update(InvoiceContentProvider.TABLE_PRODUCT_URI, product("Plum"), "_id=?", new String[]{Long.toString(b)}));
        assertEquals(1, cr.delete(InvoiceContentProvider.TABLE_PRODUCT_URI, "_id=?", new String[]{Long.toString(a)}));

        // URI_SELECT runs the selection string as a whole statement. After the update and delete,
        // only Plum remains.
        c = cr.query(InvoiceContentProvider.URI_SELECT, null, "select prod_name from products order by _id", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Plum", c.getString(0));
        c.close();
    }

    @Test
    public void singleRecordPathsReachThatRecordOnly() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long a = ContentUris.parseId(cr.insert(InvoiceContentProvider.TABLE_PRODUCT_URI, product("Apple")));
        long b = ContentUris.parseId(cr.insert(InvoiceContentProvider.TABLE_PRODUCT_URI, product("Pear")));
        // The id appended to the URI limits the change to that row even with a null selection.
        assertEquals(1, cr.update(ContentUris.withAppendedId(InvoiceContentProvider.TABLE_PRODUCT_URI, b), product("Plum"), null, null));
        assertEquals(1, cr.delete(ContentUris.withAppendedId(InvoiceContentProvider.TABLE_PRODUCT_URI, a), null, null));
        Cursor c = cr.query(InvoiceContentProvider.TABLE_PRODUCT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Plum", c.getString(c.getColumnIndex("prod_name")));
        c.close();
    }

    @Test(expected = SecurityException.class)
    public void rawSelectIsRefusedToAnotherApp() {
        // Reports a uid other than this app's as the caller, so the raw-SQL path must throw
        // SecurityException.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        RuntimeEnvironment.getApplication().getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select * from customers", null, null);
    }

    @Test
    public void startMovesBackupRowsIntoTheLiveTables() throws Exception {
        DatabaseAccess db = new DatabaseAccess(RuntimeEnvironment.getApplication());
        // where 0 copies the columns of customers but none of its rows.
        db.update("create table customers_backup as select * from customers where 0");
        db.update("insert into customers_backup (cust_xml, cust_name, cust_name_upper) values ('<Customer/>', 'Acme', 'ACME')");
        db.update("insert into customers_backup (cust_xml, cust_name, cust_name_upper) values ('<Customer/>', 'Bolt', 'BOLT')");

        // Starting the dashboard moves the backup rows. The tables are read only after the DM
        // fragment is gone.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> main.getFragmentManager().findFragmentByTag("DM") == null);

        ContentResolver cr = main.getContentResolver();
        // Sorted by name, so Acme comes first among the two moved rows.
        Cursor c = cr.query(InvoiceContentProvider.TABLE_CUSTOMER_URI, null, null, null, "cust_name");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Acme", c.getString(c.getColumnIndex("cust_name")));
        c.close();
        // The backup table must be dropped once its rows have been moved.
        c = cr.query(InvoiceContentProvider.URI_SELECT, null, "select name from sqlite_master where name='customers_backup'", null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }
}
