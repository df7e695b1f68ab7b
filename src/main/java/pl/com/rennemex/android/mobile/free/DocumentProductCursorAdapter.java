/*
 * Shows each product row of a cursor as its name over a line of net price, VAT name and gross
 * price. The row at the position the base class holds as selected is coloured differently. Each
 * row view keeps its looked-up text views in its tag, so the lookups run once per view.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import pl.com.rennemex.android.KeepSelectionCursorAdapter;
import pl.com.rennemex.android.LibJava;

public class DocumentProductCursorAdapter extends KeepSelectionCursorAdapter {

	ViewHolder holder;

	private class ViewHolder {
		TextView line1;
		TextView line2;
		View lineId;
	}

	@Override
	public int getLayout() {
		return R.layout.document_store_list_layout;
	}

	public DocumentProductCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	// The bindView method is used to bind all data to a given view
	// such as setting the text on a TextView.
	@Override
	public void bindView(View view, Context context, Cursor cur) {

		if (cur != null) {
			// A recycled view already carries its holder, so only a fresh view pays for the
			// findViewById lookups.
			holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.line1 = view.findViewById(R.id.document_store_list_line_1);
				holder.line2 = view.findViewById(R.id.document_store_list_line_2);
				holder.lineId = view.findViewById(R.id.document_store_list_line_id);
				view.setTag(holder);
			}

			// The prices come from the product XML column, parsed anew for every bound row, while
			// the name is read straight from its own column.
			ProductClass prod = new ProductClass(context, cur.getString(cur.getColumnIndex("prod_xml")));

			holder.line1.setText(cur.getString(cur.getColumnIndex("prod_name")));
			holder.line2.setText(String.format("%s (%s) %s", LibJava.asNumber(prod.getNetPrice()), prod.getVatName(),
					LibJava.asNumber(prod.getGrossPrice())));
			LibAndroid.setListItemColor(holder.lineId, cur.getPosition() == getSelected());
		}
	}

}
