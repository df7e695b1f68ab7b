/*
 * Shows document items in an expandable list with one group per item_store_id and one child per
 * document containing that item. Groups and children both come from raw SELECTs passed to
 * InvoiceContentProvider.URI_SELECT, and the children are grouped by item_doc_id so that each
 * document appears once per item. Group rows show the item name parsed from item_XML; child rows
 * and child clicks both use getDocument to load the document by its _id. A click serialises the
 * loaded document with toXML(true), stores it with DocumentSettings and opens
 * DocumentPreviewActivity. The adapter is built in a Runnable posted from onCreate.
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

public class ReportDocumentsByProduct extends ExpandableListActivity {
    Context context = null;

    /**
     * GROUP BY item_store_id gives one row per stored item; in SQLite its item_XML comes from one
     * of that item's rows.
     */
    public Cursor selectGroups() {
        return getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
            "select * from items" + " group by item_store_id",
            null, null);
    }

    /**
     * Grouping by item_doc_id keeps a document that lists the same item twice from appearing as
     * two children.
     */
    public Cursor selectChildren(long itemID) {
        return getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
                "select * from items" + " where item_store_id=?"
                        + " group by item_doc_id",
                new String[]{Long.toString(itemID)}, null);
    }

    /**
     * Returns null when the cursor is null, when no document has that _id, or when its doc_xml is
     * empty; otherwise it builds a DocumentClass from the XML.
     */
    private DocumentClass getDocument(long id) {
        DocumentClass dc = null;

        // Starting from "" lets the single isEmpty test below cover the null-cursor and no-row
        // cases as well.
        String xml = "";
        Cursor cursor = getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI,
                null, "_id=?",
                new String[]{Long.toString(id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                xml = cursor.getString(cursor.getColumnIndex("doc_xml"));
            }
            // Closed here because only the XML string is kept after this point.
            cursor.close();
        }

        if (!xml.isEmpty()) {
            dc = new DocumentClass(context, xml);
        }

        return dc;
    }

    private MyExpandableListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.report_documents_master_layout);
        ((TextView) findViewById(R.id.action_bar_title_id)).setText(getString(R.string.report_store_title));

        // Defers the group query and adapter creation until after onCreate returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Group text is set by the overridden bindGroupView; the child mapping of
                // item_doc_id into text1 is used only by the bindChildView fallback.
                mAdapter = new MyExpandableListAdapter(context, selectGroups(),
                        R.layout.report_documents_master_1_row_layout,
                        new String[]{"item_store_id"},
                        new int[]{R.id.report_documents_line_1_1},
                        android.R.layout.simple_expandable_list_item_1, new String[]{"item_doc_id"},
                        new int[]{android.R.id.text1});

                setListAdapter(mAdapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches and closes the group cursor when the activity is destroyed.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean result = true;

        if (mAdapter != null) {
            Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
            if (cursor == null)
                result = super.onChildClick(parent, v, groupPosition, childPosition, id);
            else {
                // item_doc_id holds the document's _id, so the document is fetched again rather
                // than read from the item row.
                DocumentClass doc = getDocument(cursor.getLong(cursor.getColumnIndex("item_doc_id")));
                // When the document is missing or has no XML nothing opens, yet result stays true
                // and the click still counts as handled.
                if (doc != null) {
                    Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
                    DocumentSettings.setDocPreviewXml(context,doc.toXML(true));
                    startActivity(new Intent(getApplicationContext(), DocumentPreviewActivity.class));
                }
            }
        }

        return result;
    }

    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
        public MyExpandableListAdapter(Context context, Cursor cursor, int groupLayout,
                                       String[] groupFrom, int[] groupTo, int childLayout,
                                       String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Uses item_store_id from the group row to find the documents containing that item.
            return groupCursor == null? null: selectChildren(groupCursor.getLong(groupCursor.getColumnIndex("item_store_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isExpanded) {
            // The item name is parsed from the representative row's item_XML rather than read from
            // a column.
            DocumentItemClass item = new DocumentItemClass(context, cursor.getString(cursor.getColumnIndex("item_XML")));
            TextView textView = view.findViewById(R.id.report_documents_line_1_1);
            textView.setText(item.getItemName());
        }

        @Override
        protected void bindChildView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isLastChild) {
            // Runs one provider query for each child row as it is bound, to show the document
            // identifier.
            DocumentClass doc = getDocument(cursor.getLong(cursor.getColumnIndex("item_doc_id")));
            if (doc != null) {
                ((TextView)view.findViewById(android.R.id.text1)).setText(doc.getDhDocumentIdent());
            }
            else {
                // With no document, the default mapping shows the raw item_doc_id in text1.
                super.bindChildView(view, context, cursor, isLastChild);
            }
        }
    }
}
