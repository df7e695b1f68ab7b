/*
 * Shows the product table from InvoiceContentProvider in a searchable list and lets the user
 * insert, edit, preview and delete rows. Typing in the search box builds a LIKE pattern and
 * restarts loader 1, whose cursor is swapped into a ProductCursorAdapter that is created on the
 * first load. Taps, swipes, long presses and menu items first mark a row as selected, then act on
 * the cursor at that position. Insert and edit go through ProductEditActivity, whose returned XML
 * becomes ContentValues written by a background ContentProviderTask; deletes use the same task
 * type after a confirm dialog. A broadcast receiver, registered only between onResume and onPause,
 * reloads the list or shows an error when such a task ends.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.Locale;

import pl.com.rennemex.android.GestureListViewActivity;
import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.dgcs.BroadcastReceiverContentProviderTask;
import pl.com.rennemex.android.dgcs.ContentProviderTask;
import pl.com.rennemex.android.dgcs.RecordPreviewDialogFragment;

public class ProductActivity extends GestureListViewActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to choose between
     * an insert and an update.
     */
    final static int REQUEST_CODE_INSERT = 1;
    final static int REQUEST_CODE_EDIT = 2;

    /**
     * Caller codes given to each ContentProviderTask; the broadcast receiver below reacts only to
     * results carrying one of these three.
     */
    final static int CONTENT_PROD_INSERT = 7001;
    final static int CONTENT_PROD_EDIT = 7002;
    final static int CONTENT_PROD_DELETE = 7003;

    ViewHolder holder;
    ProductCursorAdapter customAdapter = null;
    final Context context = this;
    LoaderManager loadermanager;

    EditText listViewSearch = null;
    final Boolean nameFilter = true;
    /**
     * Current LIKE pattern with percent signs already added, or null when the search box is empty;
     * it is saved in onSaveInstanceState under tag_filter and read back in onCreate before the
     * loader starts.
     */
    String filter = null;
    static final String tag_filter = "store_filter";
    /**
     * The open delete confirmation, kept so onPause, the cancel button and a finished task can
     * dismiss it; null when none is shown.
     */
    AlertDialog deleteAlertDialog = null;

    /**
     * With no filter every product is loaded; otherwise the pattern is uppercased and matched
     * against prod_name_upper, so typing ab gives "%ab%" and then "%AB%", which matches any name
     * containing ab in any case. Every branch sorts by prod_name_upper.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if ((filter == null) || filter.isEmpty()) {
            return new CursorLoader(context, InvoiceContentProvider.TABLE_PRODUCT_URI,
                    null, // columns
                    null, // selection
                    null, // selection args
                    "prod_name_upper");

        } else {
            if (nameFilter)
                return new CursorLoader(context, InvoiceContentProvider.TABLE_PRODUCT_URI,
                        null, // columns
                        "prod_name_upper like ?", // selection
                        new String[]{this.filter.toUpperCase(Locale.getDefault())},  // selection args
                        "prod_name_upper");
            else
                return new CursorLoader(context, InvoiceContentProvider.TABLE_PRODUCT_URI,
                        null, // columns
                        "prod_bar_code like ?", // selection
                        new String[]{this.filter},  // selection args
                        "prod_name_upper");
        }
    }

    /**
     * The first finished load creates the adapter with no cursor and attaches it to the list, then
     * hands it the loader's cursor; later loads only swap the cursor in.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (customAdapter == null) {
            customAdapter = new ProductCursorAdapter(context, null, 0);
            holder.listView.setAdapter(customAdapter);
        }
        if (cursor != null)
            customAdapter.swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference to the cursor the loader is about to release.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (customAdapter != null)
            customAdapter.swapCursor(null);
    }

    /**
     * Trims the search text, wraps non-empty text in percent signs and restarts loader 1 so
     * onCreateLoader builds a new query; for example "  milk " becomes "%milk%". A null or blank
     * input clears the filter, so refreshCursor(null) from the receiver reloads the full list even
     * when the search box still holds text.
     */
    private void refreshCursor(Editable editable) {
        String filterAux;

        if (editable == null)
            filterAux = "";
        else
            filterAux = editable.toString().trim();

        filter = filterAux.isEmpty() ? null : '%' + filterAux + '%';

        loadermanager.restartLoader(1, null, this);
    }

    @NonNull
    @Override
    public ListView getListView() {
        return holder.listView;
    }

    /**
     * The selection lives in the adapter; preview, edit and delete all read it back through
     * getSelected.
     */
    private void setPosition(int position) {
        if (customAdapter != null)
            customAdapter.setSelected(position);
    }

    @Override
    public void onListItemClickListener(ListAdapter adapter, int position) {
        setPosition(position);
    }

    @Override
    public void onListItemSwipeListener(boolean isRight, int position) {
        // Select the swiped row first, because preview and delete both act on the selected
        // position. A swipe to the right previews and one to the left deletes.
        setPosition(position);
        if (isRight)
            onClickPreview();
        else
            onClickDelete();
    }

    /**
     * A long press selects the row and opens it for editing.
     */
    @Override
    public void onListItemLongClickListener(ListAdapter adapter, int position) {
        setPosition(position);
        onClickEdit();
    }

    /**
     * Items not listed here fall through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.btn_store_item_insert:
                onClickInsert();
                break;
            case R.id.btn_store_item_edit:
                onClickEdit();
                break;
            case R.id.btn_store_item_preview:
                onClickPreview();
                break;
            case R.id.btn_store_item_delete:
                onClickDelete();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.dictionary_store_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before initLoader below, so the first query already uses the saved filter.
        if (savedInstanceState != null)
            filter = savedInstanceState.getString(tag_filter);

        setContentView(R.layout.store_dict_layout);

        ((TextView) findViewById(R.id.action_bar_title_id)).setText(getText(R.string.store_dictionary));

        holder = new ViewHolder();
        holder.listView = findViewById(R.id.store_table_list_id);

        listViewSearch = findViewById(R.id.search_input_id);
        // Every text change re-queries the list.
        listViewSearch.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                refreshCursor(s);
            }
        });

        // Returning false leaves the touch unconsumed, so after the keyboard is hidden the event
        // still reaches other handlers.
        findViewById(R.id.store_table_id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                Android.hideSoftKeyboard(view);
                return false;
            }
        });

        // Loader id 1 is the same id that refreshCursor restarts.
        loadermanager = getLoaderManager();
        loadermanager.initLoader(1, null, this);

        // free version notice
        if (LibAndroid.version_free(context)) {
            // The notice dialog is shown only when the free-version counter reads zero.
            if (LibAndroid.getVersionFreeCounter(context) == 0) {
                DialogInfoClass dlgInfo = new DialogInfoClass();
                dlgInfo.setTitle(R.string.app_name_version_free);
                dlgInfo.setMessage(getString(R.string.app_free_annoying));
                dlgInfo.show(getFragmentManager(), "DialogFragmentInfo");
            }
        }
    }

    /**
     * The receiver gets both completion and failure broadcasts only while the activity is in the
     * foreground; onPause unregisters it.
     */
    @Override
    protected void onResume() {
        registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.COMPLETED));
        registerReceiver(contentProviderTaskBroadcastReceiver, new IntentFilter(ContentProviderTask.FAILURE));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismissed here so no delete dialog stays open while the receiver that would close it is
        // unregistered.
        dismissDeleteAlertDialog();
        unregisterReceiver(contentProviderTaskBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(tag_filter, filter);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result carrying product XML is written; cancelled or empty results go
        // straight to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ProductClass.XML_TAG)) {
            final ProductClass store = new ProductClass(context, data.getExtras().getString(ProductClass.XML_TAG));

            // Maps the edited product onto table columns; prod_name_upper is stored so the name
            // search and the sort can compare uppercase text.
            final ContentValues record = new ContentValues();
            record.put("prod_xml", store.toXML());
            record.put("prod_name", store.getName());
            record.put("prod_name_upper", store.getName().toUpperCase(Locale.getDefault()));
            record.put("prod_ext_ident", store.getExtId());
            if (!store.getExtId().isEmpty()) {
                // prepend the external id to the bar codes
                String aExtId = '|' + store.getExtId() + '|';
                if (store.getBarCodes().isEmpty())
                    store.setBarCodes(aExtId);
                else
                    store.setBarCodes(aExtId + store.getBarCodes() + '|');
            }
            record.put("prod_bar_code", store.getBarCodes());

            record.put("prod_modified", LibJava.getTimeNowAsString());

            // The write runs inside ContentProviderTask.task(); record and store are final so the
            // anonymous task can capture them.
            switch (requestCode) {
                case REQUEST_CODE_INSERT:
                    new ContentProviderTask(context, CONTENT_PROD_INSERT, getFragmentManager(),
                            getString(R.string.action_store_item_insert)
                    ) {
                        @Override
                        public void task() {
                            getContentResolver().insert(InvoiceContentProvider.TABLE_PRODUCT_URI, record);
                        }
                    }.execute();
                    break;

                case REQUEST_CODE_EDIT:
                    new ContentProviderTask(context, CONTENT_PROD_EDIT, getFragmentManager(),
                            getString(R.string.store_item_updating)
                    ) {
                        @Override
                        public void task() {
                            // The row is chosen by the id of the product parsed from the returned
                            // XML, which onClickEdit set before sending the product to the editor.
                            getContentResolver().update(
                                    InvoiceContentProvider.TABLE_PRODUCT_URI, record,
                                    "_id=?", new String[]{store.getId()});
                        }
                    }.execute();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty XML extra starts the editor with a blank product.
     */
    private void onClickInsert() {
        Toast.makeText(context, R.string.action_store_item_insert, Toast.LENGTH_SHORT).show();
        startActivityForResult(
                new Intent(context, ProductEditActivity.class)
                        .putExtra(ProductClass.XML_TAG, "")
                        .putExtra(ProductEditActivity.EDIT_MODE, getString(R.string.action_store_item_insert_condensed)),
                REQUEST_CODE_INSERT);
    }

    private void onClickEdit() {
        Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
        // moveToPosition returns false when the selection lies outside the cursor, so nothing
        // opens unless a valid row is selected.
        if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {
            Toast.makeText(context, R.string.action_store_item_edit, Toast.LENGTH_SHORT).show();
            ProductClass store = new ProductClass(context,
                    cursor.getString(cursor.getColumnIndex("prod_xml")));
            // The row id is put into the product before serializing, so it returns in the editor's
            // result and the update can target the same row.
            store.setId(cursor.getString(cursor.getColumnIndex("_id")));
            startActivityForResult(
                    new Intent(context, ProductEditActivity.class)
                            .putExtra(ProductClass.XML_TAG, store.toXML())
                            .putExtra(ProductEditActivity.EDIT_MODE, getString(R.string.action_store_item_edit_condensed)),
                    REQUEST_CODE_EDIT);
        }
    }

    /**
     * Also clears the field, so later calls find no stale dialog.
     */
    private void dismissDeleteAlertDialog() {
        if (deleteAlertDialog != null)
            deleteAlertDialog.dismiss();
        deleteAlertDialog = null;
    }

    /**
     * Opens a confirm dialog for the selected row. The positive button starts the delete task but
     * leaves the dialog open; the receiver's onCompleted closes it once the delete finishes, and
     * on failure it stays open beside the error dialog.
     */
    private void onClickDelete() {
        final Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {
            final ProductClass store = new ProductClass(context,
                    cursor.getString(cursor.getColumnIndex("prod_xml")));
            final String recordIdStr = cursor.getString(cursor.getColumnIndex("_id"));

            View customDialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
            ((TextView) customDialogLayout.findViewById(R.id.dialog_title_delete_id))
                    .setText(R.string.action_store_item_delete);

            ((TextView) customDialogLayout.findViewById(R.id.dialog_delete_message_id)).
                    setText(String.format("%s\n%s",
                            store.getName(),
                            store.getClassification()
                    ).trim());

            customDialogLayout.findViewById(R.id.btn_delete_negative_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteAlertDialog != null)
                        deleteAlertDialog.dismiss();
                    deleteAlertDialog = null;
                }
            });
            customDialogLayout.findViewById(R.id.btn_delete_positive_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ContentProviderTask(context, CONTENT_PROD_DELETE, getFragmentManager(),
                            getString(R.string.store_item_deletion)
                    ) {
                        @Override
                        public void task() {
                            // The row id is used twice, appended to the table path and passed as
                            // the _id selection argument.
                            getContentResolver().delete(Uri.parse(
                                            InvoiceContentProvider.TABLE_PRODUCT + "/" + recordIdStr),
                                    "_id=?",
                                    new String[]{recordIdStr});
                        }
                    }.execute();
                }
            });
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setView(customDialogLayout);
            deleteAlertDialog = alertDialogBuilder.create();
            deleteAlertDialog.show();
        }
    }

    /**
     * The preview dialog fragment is built from the selected row's prod_xml.
     */
    private void onClickPreview() {
        Cursor cursor = customAdapter == null ? null : customAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(customAdapter.getSelected())) {
            StoreRecordPreview preview = new StoreRecordPreview();
            preview.setStore(new ProductClass(context,
                    cursor.getString(cursor.getColumnIndex("prod_xml"))));
            preview.show(getFragmentManager(), "RecordPreviewDialogFragment");
        }
    }

    /**
     * setStore must be called before the dialog is shown, because the title and field callbacks
     * read store directly.
     */
    public static class StoreRecordPreview extends RecordPreviewDialogFragment {
        ProductClass store;

        public void setStore(ProductClass store) {
            this.store = store;
        }

        @Override
        public String getTitle() {
            return store.getName();
        }

        @Override
        public int getViewID() {
            return R.layout.preview_store_layout;
        }

        @Override
        public int getTitleID() {
            return R.id.dialog_title_product_id;
        }

        @Override
        public void setViewFields(View view) {
            // Fills the preview layout from the product by passing its recordFieldIDs to
            // setEditFields.
            store.setEditFields(view, store.recordFieldIDs);
        }
    }

    /**
     * Handles results of the tasks started in this activity; insert, edit and delete are handled
     * the same way, and other caller codes are ignored.
     */
    protected final BroadcastReceiverContentProviderTask contentProviderTaskBroadcastReceiver
            = new BroadcastReceiverContentProviderTask() {
        @Override
        public void onCompleted(int callerCode) {
            switch (callerCode) {
                case CONTENT_PROD_INSERT:
                case CONTENT_PROD_EDIT:
                case CONTENT_PROD_DELETE:
                    // Closing the dialog also runs after an insert or edit, where
                    // dismissDeleteAlertDialog finds a null field and does nothing;
                    // refreshCursor(null) then clears the filter and reloads every product.
                    dismissDeleteAlertDialog();
                    refreshCursor(null); // refresh
                    break;
            }
        }

        @Override
        public void onFailure(int callerCode, String message) {
            switch (callerCode) {
                case CONTENT_PROD_INSERT:
                case CONTENT_PROD_EDIT:
                case CONTENT_PROD_DELETE:
                    // The task's failure message is shown in an info dialog, and the list is not
                    // reloaded.
                    DialogInfoClass dlgInfo = new DialogInfoClass();
                    dlgInfo.setTitle(R.string.error_sqlite_sql);
                    dlgInfo.setMessage(message);
                    dlgInfo.show(getFragmentManager(), "DialogFragmentInfo");
                    break;
            }
        }
    };

    /**
     * Groups the layout's views; onCreate fills listView, which getListView and onLoadFinished
     * use.
     */
    class ViewHolder {
        ViewSwitcher switcher;
        ListView listView;
        TextView searchName;
        TextView searchBarCode;
        Button scan;
    }
}
