/*
 * Runs on a background thread and copies rows from up to four backup tables into the live tables
 * through the content provider, dropping each backup after it is processed. For each table it
 * first asks sqlite_master whether the backup exists and skips it if not, then inserts row by row
 * and publishes (table index, rows done, row count) so the UI thread can update the
 * DialogMigration text and bar. Index t picks the backup table, its target URI and its message
 * from the three parallel arrays. A cancel is checked only before each table starts, and
 * onPostExecute closes the dialog.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import pl.com.rennemex.android.dgcs.Database;
import pl.com.rennemex.android.dgcs.DatabaseAccess;

/**
 * Moves the rows that an older layout left in the *_backup tables into the live tables, then drops
 * each backup table; the progress shows in DialogMigration.
 */
public class DataMigration extends AsyncTask<ContentResolver, Integer, Void> {
    private static final String[] BACKUP = {Database.Product.TABLE_NAME_BACKUP, Database.Customer.TABLE_NAME_BACKUP,
            Database.Document.TABLE_NAME_BACKUP, Database.Item.TABLE_NAME_BACKUP};
    private static final Uri[] TARGET = {InvoiceContentProvider.TABLE_PRODUCT_URI, InvoiceContentProvider.TABLE_CUSTOMER_URI,
            InvoiceContentProvider.TABLE_DOCUMENT_URI, InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI};
    private static final int[] MESSAGE = {R.string.db_migrate_products, R.string.db_migrate_customers,
            R.string.db_migrate_documents, R.string.db_migrate_items};

    private final Context context;
    private final DialogMigration dm;

    public DataMigration(Context context, DialogMigration dm) {
        this.context = context;
        this.dm = dm;
    }

    @Override
    protected Void doInBackground(ContentResolver... resolvers) {
        ContentResolver resolver = resolvers[0];
        for (int t = 0; t < BACKUP.length && !isCancelled(); t++) {
            Cursor exists = resolver.query(InvoiceContentProvider.URI_SELECT, null,
                    "select name from sqlite_master where type='table' and name=?", new String[]{BACKUP[t]}, null);
            // A null cursor counts the same as no matching row, so that table is skipped.
            boolean found = exists != null && exists.getCount() > 0;
            if (exists != null)
                exists.close();
            if (!found)
                continue;
            Cursor rows = resolver.query(InvoiceContentProvider.URI_SELECT, null, "select * from " + BACKUP[t], null, null);
            if (rows != null) {
                // Progress is (t, done, total); the leading 0 resets the bar for the new table
                // before any row is copied, e.g. 250 rows give 0/250, then 1/250 up to 250/250.
                publishProgress(t, 0, rows.getCount());
                while (rows.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // Copies every column of the backup row, _ID included, into the values passed
                    // to insert.
                    DatabaseUtils.cursorRowToContentValues(rows, values);
                    resolver.insert(TARGET[t], values);
                    publishProgress(t, rows.getPosition() + 1, rows.getCount());
                }
                rows.close();
            }
            new DatabaseAccess(context).update("drop table " + BACKUP[t]);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The dialog rebuilds its widgets, so they are read again on each update.
        if (dm.messageView != null)
            dm.messageView.setText(String.format("%s\n%s", context.getString(R.string.db_migration), context.getString(MESSAGE[values[0]])));
        if (dm.progressBar != null) {
            dm.progressBar.setMax(values[2]);
            dm.progressBar.setProgress(values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // dismissAllowingStateLoss does not throw when the activity has already saved its state by
        // the time the migration finishes.
        dm.dismissAllowingStateLoss();
    }
}
