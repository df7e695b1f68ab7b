/*
 * Shows sale totals for items of documents exported within the period from the intent: overall
 * net, VAT and gross, plus one list row per tax name. onCreate posts an AsyncTask that queries the
 * items, parses each item's XML and sums the amounts in the background. onPostExecute copies the
 * per-tax sums into the parallel arrays total_str and total_val, which the list adapter reads. The
 * adapter is created in a runnable posted from onResume, and its getCount reads those arrays, so
 * the rows appear whichever of the two finishes first.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.com.rennemex.android.LibJava;

public class ReportSaleTotals extends Activity {

	static String tag_total_val = "total_val";
	static String tag_total_str = "total_str";

	String date_from = null;
	String date_to = null;
	TextView totalNet = null;
	TextView totalVat = null;
	TextView totalGross = null;

	/**
	 * Row i shows tax name total_str[i] with {net, VAT, gross} in total_val[i]; both are null
	 * until the task finishes.
	 */
	double[][] total_val = null;
	String[] total_str = null;

	MySimpleArrayAdapter listAdapter = null;

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		Intent in = getIntent();
		date_from = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_FROM);
		date_to = in.getStringExtra(DialogFragmentPeriodForReport.TAG_DATE_TO);

		setContentView(R.layout.report_sales_totals_master);

		String title = getString(R.string.report_total_sale_title) + String.format(" %s : %s", date_from, date_to.substring(0, 10));
		((TextView) findViewById(R.id.action_bar_title_id)).setText(title);

		totalNet = findViewById(R.id.net_total_id);
		// Zero is shown until the task posts the real totals.
		totalNet.setText(LibJava.asNumber(0.0));

		totalVat = findViewById(R.id.vat_total_id);
		totalVat.setText(LibJava.asNumber(0.0));

		totalGross = findViewById(R.id.gross_total_id);
		totalGross.setText(LibJava.asNumber(0.0));

		// Posting defers the task until after onCreate has returned.
		Handler h = new Handler();
		h.post(new Runnable() {

			@Override
			public void run() {
				// wykonuje operacje po utworzeniu widoku, ktora uruchamia wypelnienie widoku danymi
				new TaskSetTotals().execute();
			}
		});
		
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// The adapter is built only once; later resumes keep the same one.
		if (listAdapter == null) {

			Handler h = new Handler();
			h.post(new Runnable() {

				@Override
				public void run() {
					// wykonuje operacje po wypelnieniu widoku danymi
					listAdapter = new MySimpleArrayAdapter(context, R.layout.report_sales_totals_layout);

					ListView listView = findViewById(R.id.report_sale_totals_list_id);
					listView.setAdapter(listAdapter);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private class TaskSetTotals extends AsyncTask<Void, Void, Void> {

		double net;
		double vat;
		double gross;
		/**
		 * Keyed by tax name; the first item with a name stores a new array, and later items add
		 * into that array in place.
		 */
		final Map<String, double[]> map_total = new HashMap<String, double[]>();

		@Override
		protected Void doInBackground(Void... params) {
			net = 0.0;
			vat = 0.0;
			gross = 0.0;
			// The selection argument is a whole SQL statement sent through URI_SELECT; both period
			// bounds are inclusive.
			Cursor cursor = getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
					"select * from items where "
							+ "item_doc_id in (select _id from documents where (doc_exported is not null) and (? <= "
							+ "doc_exported) and (doc_exported <= ?))",
					new String[] { date_from, date_to }, null);

			if (cursor != null) {
				// On an empty result moveToFirst leaves isAfterLast true, so the loop is skipped
				// and all totals stay zero.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					DocumentItemClass item = new DocumentItemClass(context, cursor.getString(cursor
							.getColumnIndex("item_XML")));
					net += item.getItemNet();
					vat += item.getItemVAT();
					gross += item.getItemGross();

					String taxName = item.getItemTaxName();
					// For example, two items with tax name A, one {100, 23, 123} and one {50,
					// 11.5, 61.5}, leave the entry for A at {150, 34.5, 184.5}.
					if (map_total.get(taxName) == null)
						map_total.put(taxName, new double[] { item.getItemNet(), item.getItemVAT(), item.getItemGross() });
					else {
						double[] d = map_total.get(taxName);
						d[0] += item.getItemNet();
						d[1] += item.getItemVAT();
						d[2] += item.getItemGross();
					}

					cursor.moveToNext();
				}
				cursor.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (map_total != null) {
				total_val = new double[map_total.size()][];
				total_str = new String[map_total.size()];

				int i = 0;
				// Rows follow HashMap iteration order, so the order of tax names is not fixed.
				for (Map.Entry<String, double[]> e : map_total.entrySet()) {
					total_str[i] = e.getKey();
					total_val[i] = e.getValue();
					i++;
				}
			}

			totalNet.setText(LibJava.asNumber(net));
			totalVat.setText(LibJava.asNumber(vat));
			totalGross.setText(LibJava.asNumber(gross));
			// When the adapter does not exist yet, its later getCount picks up the filled arrays
			// anyway.
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	};

	private class MySimpleArrayAdapter extends ArrayAdapter<String> {
		final Context context;

		@Override
		public int getCount() {
			// Before the totals arrive, this falls back to the ArrayAdapter's own count, which is
			// zero because no items were ever added.
			return (total_str == null ? super.getCount() : total_str.length);
		}

		public MySimpleArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.report_sales_totals_layout,
					parent, false);

			// The row is filled only for a position inside the arrays; otherwise it is returned
			// empty.
			if (total_str != null)
				if (-1 < position && position < total_str.length) {

					((TextView) rowView.findViewById(R.id.item_net_total_id))
							.setText(LibJava.asNumber(total_val[position][0]));
					((TextView) rowView.findViewById(R.id.item_vat_name_total_id))
							.setText(total_str[position]);
					((TextView) rowView.findViewById(R.id.item_vat_total_id))
							.setText(LibJava.asNumber(total_val[position][1]));
					((TextView) rowView.findViewById(R.id.item_gross_total_id))
							.setText(LibJava.asNumber(total_val[position][2]));

				}
			return rowView;
		}
	}

}
