/*
 * Builds an expandable sales report for items whose document has a doc_exported value inside the
 * inclusive range passed in the launching intent. Each group row stands for one item_store_id, and
 * each child row stands for one document that contains that store id. Group totals are recomputed
 * on every bind by re-querying the matching items and parsing each item's XML. A background task
 * sums every item in the range into the footer totals. Tapping a child stores that document's XML
 * for preview and opens DocumentPreviewActivity.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import pl.com.rennemex.android.LibJava;

public class ReportSalesByProduct extends ExpandableListActivity {

	/**
	 * Set to the activity in onCreate, then used by the adapter, the XML parsers and
	 * DocumentSettings.
	 */
	Context context = null;

	/**
	 * Read from the intent extras in onCreate and bound as the range parameters of every query
	 * below, so they must be set before the posted work runs.
	 */
	String date_from = null;
	String date_to = null;

	TextView totalNet = null;
	TextView totalVat = null;
	TextView totalGross = null;

	private MyExpandableListAdapter mAdapter;

	/**
	 * Sums net, VAT and gross over all items in the range; the fields are filled on the worker
	 * thread and read in onPostExecute.
	 */
	private class TaskSetTotals extends AsyncTask<Void, Void, Void> {
		double net;
		double vat;
		double gross;

		@Override
		protected Void doInBackground(Void... params) {

			net = 0;
			vat = 0;
			gross = 0;

			// The selection argument carries a whole SQL statement: items of documents with
			// doc_exported set and date_from <= doc_exported <= date_to, both ends included.
			Cursor rawItem = getContentResolver().query(
					InvoiceContentProvider.URI_SELECT,
					null,
					"select * from items where item_doc_id in (select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))",
					new String[] { date_from, date_to }, null);

			if (rawItem != null) {
				// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
				// skipped and the totals stay 0.
				rawItem.moveToFirst();
				while (!rawItem.isAfterLast()) {
					DocumentItemClass soldItem = new DocumentItemClass(context,
							rawItem.getString(rawItem
									.getColumnIndex("item_XML")));
					net += soldItem.getItemNet();
					vat += soldItem.getItemVAT();
					gross += soldItem.getItemGross();
					rawItem.moveToNext();
				}
				rawItem.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, which is where the total views may be
			// updated.
			totalNet.setText(LibJava.asNumber(net));
			totalVat.setText(LibJava.asNumber(vat));
			totalGross.setText(LibJava.asNumber(gross));
			super.onPostExecute(result);
		}

	}

	/**
	 * Grouping by item_store_id yields one row per store id sold in the range; these rows become
	 * the list groups.
	 */
	public Cursor selectGroups() {

		return getContentResolver()
				.query(InvoiceContentProvider.URI_SELECT,
						null,
						"select * from items where item_doc_id in (select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?)) group by item_store_id",
						new String[] { date_from, date_to }, null);
	}

	/**
	 * Rows for one store id, grouped by item_doc_id so that each document appears once as a child.
	 */
	public Cursor selectChildren(long itemID) {
		return getContentResolver()
				.query(InvoiceContentProvider.URI_SELECT,
						null,
						"select * from items where (item_store_id=?) and (item_doc_id in (select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))) group by item_doc_id",
						new String[] { Long.toString(itemID), date_from,
								date_to }, null);
	}

	/**
	 * Returns null when no document row matches recordID, because xml then stays empty and no
	 * DocumentClass is built.
	 */
	private DocumentClass getDocument(long recordID) {

		String xml = "";
		DocumentClass dc = null;
		Cursor cursor = getContentResolver().query(
				InvoiceContentProvider.TABLE_DOCUMENT_URI, null, "_id=?",
				new String[] { Long.toString(recordID) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				xml = cursor.getString(cursor
						.getColumnIndex("doc_xml"));
			}
			cursor.close();
		}
		if (!xml.isEmpty()) {
			dc = new DocumentClass(context, xml);
		}

		return dc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		Intent in = getIntent();
		date_from = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_FROM);
		date_to = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_TO);

		setContentView(R.layout.report_sales_master_layout);

		// Shows date_from in full but only the first ten characters of date_to.
		final String title = this.getString(R.string.report_store_sale_title)
				+ String.format(" %s : %s", date_from, date_to.substring(0, 10));

		TextView textView_R_Id = findViewById(R.id.action_bar_title_id);
		textView_R_Id.setText(title);

		// Zeros stay on screen until TaskSetTotals finishes.
		totalNet = findViewById(R.id.item_net_total_id);
		totalNet.setText(LibJava.asNumber(0.0));
		totalVat = findViewById(R.id.item_vat_total_id);
		totalVat.setText(LibJava.asNumber(0.0));
		totalGross = findViewById(R.id.item_gross_total_id);
		totalGross.setText(LibJava.asNumber(0.0));

		// new Handler() binds to the main looper, so both runnables run after onCreate returns, in
		// the order they were posted.
		new Handler().post(new Runnable() {
			public void run() {
				new TaskSetTotals().execute();
			}
		});

		new Handler().post(new Runnable() {
			public void run() {

				// The group mapping feeds item_store_id into item_net_id, but bindGroupView is
				// overridden and fills all four views itself.
				mAdapter = new MyExpandableListAdapter(context, selectGroups(),
						R.layout.report_sales_layout, new String[] {
								"item_store_id", null,
								null, null }, new int[] { R.id.item_net_id,
								R.id.item_vat_id, R.id.item_gross_id,
								R.id.item_name_id },
						android.R.layout.simple_expandable_list_item_1,
						new String[] { "item_doc_id", },
						new int[] { android.R.id.text1 }
				);
				setListAdapter(mAdapter);

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Passing null to changeCursor closes the current group cursor.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Stays true when mAdapter is null, so the click counts as handled even before the adapter
		// exists.
		boolean handled = true;
		if (mAdapter != null) {
			// Child rows come from selectChildren, so they carry the document id in item_doc_id.
			Cursor cursor = mAdapter.getChild(groupPosition, childPosition);
			if (cursor == null) {
				handled = super.onChildClick(parent, v, groupPosition, childPosition,
						id);
			} else {
				DocumentClass doc = getDocument(cursor.getLong(cursor
						.getColumnIndex("item_doc_id")));
				if (doc != null) {
					DocumentSettings.setDocPreviewXml(context, doc.toXML(true));
				}

				Intent intent = new Intent(getApplicationContext(),
						DocumentPreviewActivity.class);

				ReportSalesByProduct.this.startActivity(intent);
			}
		}
		return handled;
	}

	public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

		public MyExpandableListAdapter(Context context, Cursor cursor,
				int groupLayout, String[] groupFrom, int[] groupTo,
				int childLayout, String[] childFrom, int[] childTo) {

			super(context, cursor, groupLayout, groupFrom, groupTo,
					childLayout, childFrom, childTo);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Given the group, we return a cursor for all the children within
			// that group
			if (groupCursor == null)
				return null;
			// CursorTreeAdapter calls this for a group; the children are that group's store id,
			// limited to the same date range.
			long storeId = groupCursor
					.getLong(groupCursor
							.getColumnIndex("item_store_id"));
			return selectChildren(storeId);
		}

		@Override
		protected void bindGroupView(@NonNull View view, Context context,
				@NonNull Cursor cursor, boolean isExpanded) {

			String itemName;
			double net = 0;
			double vat = 0;
			double gross = 0;
			// The name comes from whichever item row the grouped query returned for this store id.
			DocumentItemClass item = new DocumentItemClass(context,
					cursor.getString(cursor
							.getColumnIndex("item_XML")));
			itemName = item.getItemName();

			// Sums every item of this store id in the range, not just the single grouped row.
			Cursor rawItem = getContentResolver()
					.query(InvoiceContentProvider.URI_SELECT,
							null,
							"select * from items where (item_store_id=?) and item_doc_id in (select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))",
							new String[] {
									cursor.getString(cursor
											.getColumnIndex("item_store_id")),
									date_from, date_to }, null);

			if (rawItem != null) {
				rawItem.moveToFirst();
				while (!rawItem.isAfterLast()) {
					DocumentItemClass soldItem = new DocumentItemClass(context,
							rawItem.getString(rawItem
									.getColumnIndex("item_XML")));
					net += soldItem.getItemNet();
					vat += soldItem.getItemVAT();
					gross += soldItem.getItemGross();
					rawItem.moveToNext();
				}
				rawItem.close();
			}

			TextView textView = view
					.findViewById(R.id.item_net_id);
			textView.setText(LibJava.asNumber(net));

			textView = view.findViewById(R.id.item_vat_id);
			textView.setText(LibJava.asNumber(vat));

			textView = view.findViewById(R.id.item_gross_id);
			textView.setText(LibJava.asNumber(gross));

			textView = view.findViewById(R.id.item_name_id);
			textView.setText(itemName);

		}

		@Override
		protected void bindChildView(@NonNull View view, Context context,
				@NonNull Cursor cursor, boolean isLastChild) {

			String docIdent = null;
			DocumentClass doc = getDocument(cursor.getLong(cursor
					.getColumnIndex("item_doc_id")));
			if (doc != null) {
				docIdent = doc.getDhDocumentIdent();
				TextView textView = view
						.findViewById(android.R.id.text1);
				textView.setText(docIdent);
			} else {
				// If the document is missing, the default binding writes item_doc_id into text1.
				super.bindChildView(view, context, cursor, isLastChild);
			}

		}
	}

}
