/*
 * Shows documents whose doc_type is not 500 in an expandable list with one group per customer.
 * Group rows come from a raw SELECT passed as the selection to InvoiceContentProvider.URI_SELECT
 * and grouped by doc_cust_id. The adapter asks selectChildren for each customer's documents,
 * ordered by doc_type and then doc_number. Group text is parsed from the row's doc_xml through
 * DocumentClass, and tapping a child stores that document's doc_xml with DocumentSettings and
 * opens DocumentPreviewActivity. The adapter is created in a Runnable posted from onCreate, so
 * mAdapter stays null until that Runnable has run.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ReportDocumentsByCustomer extends ExpandableListActivity {
    /**
     * Holds the activity so that the posted Runnable and the click handler can use it as a
     * Context.
     */
    Context context = null;

    private MyExpandableListAdapter mAdapter;

    /**
     * GROUP BY doc_cust_id gives one row per customer; in SQLite the other columns, doc_xml among
     * them, come from one of that customer's documents.
     */
    public Cursor selectGroups() {
        return getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
                "select * from documents"
                + " where doc_type<>500 group by doc_cust_id", null, null);
    }

    /**
     * The customer id is passed as a bound argument rather than concatenated into the selection
     * string.
     */
    public Cursor selectChildren(long custID) {
        return getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI, null,
                "(doc_type<>500) and " + "(doc_cust_id=?)", new String[]{Long.toString(custID)}, "doc_type" + "," + "doc_number");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.report_documents_master_layout);
        ((TextView) findViewById(R.id.action_bar_title_id)).setText(getString(R.string.report_customer_title));

        // Posting defers the group query and adapter creation to a later message on the main
        // thread, after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // bindGroupView is overridden, so the group from/to mappings do not set the group
                // text; the child rows use the default mapping of doc_id into text1.
                mAdapter = new MyExpandableListAdapter(context, selectGroups(),
                        R.layout.report_documents_master_2_row_layout,
                        new String[]{"doc_cust_id", null},
                        new int[]{R.id.report_documents_line_1_2, R.id.report_documents_line_2_2},
                        android.R.layout.simple_expandable_list_item_1, new String[]{"doc_id"},
                        new int[]{android.R.id.text1});

                setListAdapter(mAdapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) detaches the group cursor and closes it.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean result = true;

        if (mAdapter != null) {
            // getChild returns the child cursor moved to the tapped row, so the reads below apply
            // to that document.
            Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
            if (cursor == null)
                result = super.onChildClick(parent, v, groupPosition, childPosition, id);
            else {
                Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
                // The preview works from the stored XML, so DocumentPreviewActivity gets no intent
                // extras.
                DocumentSettings.setDocPreviewXml(context,  cursor.getString(cursor.getColumnIndex("doc_xml")));
                startActivity(new Intent(getApplicationContext(), DocumentPreviewActivity.class));
            }
        }

        return result;
    }

    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
        public MyExpandableListAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Reads doc_cust_id from the current group row to query that customer's documents.
            return groupCursor == null? null: selectChildren(groupCursor.getLong(groupCursor.getColumnIndex("doc_cust_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isExpanded) {
            // Customer name and VAT number are parsed from the representative document's doc_xml
            // rather than from columns.
            DocumentClass doc = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

            TextView textView = view.findViewById(R.id.report_documents_line_1_2);
            textView.setText(doc.getCustomerName());

            textView = view.findViewById(R.id.report_documents_line_2_2);
            textView.setText(doc.getCustomerVATno());
        }
    }

}
