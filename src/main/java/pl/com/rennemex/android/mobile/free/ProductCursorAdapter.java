/*
 * Fills each row of the product list from a cursor: the first line shows the prod_name column, and
 * the second shows net price, VAT name and gross price taken by parsing the prod_xml column
 * through ProductClass. The row's highlight depends on whether the cursor position equals the
 * selection kept by KeepSelectionCursorAdapter. View lookups are cached in each row's tag, so a
 * recycled row skips findViewById.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import pl.com.rennemex.android.KeepSelectionCursorAdapter;
import pl.com.rennemex.android.LibJava;

public class ProductCursorAdapter extends KeepSelectionCursorAdapter {
    /**
     * Refers to the holder of the row being bound; it is replaced on every bindView call.
     */
    ViewHolder holder;

    public ProductCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public int getLayout() {
        return R.layout.store_list_item_layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            holder = (ViewHolder) view.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.line1 = view.findViewById(R.id.store_list_line_1);
                holder.line2 = view.findViewById(R.id.store_list_line_2);
                holder.lineId = view.findViewById(R.id.store_list_line_id);
                view.setTag(holder);
            }

            // The whole XML record is parsed on each bind just to read the two prices and the VAT
            // name; a null column value gives the empty-record defaults.
            ProductClass store = new ProductClass(context, cursor.getString(cursor.getColumnIndex("prod_xml")));
            holder.line1.setText(cursor.getString(cursor.getColumnIndex("prod_name")));
            holder.line2.setText(String.format("%s (%s) %s",
                    LibJava.asNumber(store.getNetPrice()),
                    store.getVatName(),
                    LibJava.asNumber(store.getGrossPrice())));
            // Colours the row by comparing the cursor position with the position stored by the
            // parent adapter.
            LibAndroid.setListItemColor(holder.lineId, (cursor.getPosition() == getSelected()));
        }
    }

    private class ViewHolder {
        TextView line1; // Name
        TextView line2; // Tax + Price
        View lineId;
    }
}
