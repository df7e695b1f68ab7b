/*
 * Binds each customer row of a cursor to a list item, showing the name and VAT id columns and
 * flagging the row whose position equals the selected position tracked by the base adapter. Child
 * views are looked up once per item view and cached in its tag.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import pl.com.rennemex.android.KeepSelectionCursorAdapter;

public class CustomerCursorAdapter extends KeepSelectionCursorAdapter {
  private ViewHolder holder;
  private class ViewHolder {
    TextView line1;
    TextView line2;
    View lineId;
    }

  @Override
  public int getLayout() {
      return R.layout.customer_list_item_layout;
    }

  public CustomerCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
  }

  @Override
  public void bindView(View v, Context context, Cursor c) {
    if (c == null) { return; }
    // Recycled item views already carry their holder in the tag, so findViewById runs only for
    // newly inflated views.
    holder = (ViewHolder) v.getTag();
    if (holder == null) {
      holder = new ViewHolder();
      holder.line1 = v.findViewById(R.id.customer_list_line_1);
      holder.line2 = v.findViewById(R.id.customer_list_line_2);
      holder.lineId = v.findViewById(R.id.customer_list_line_id);
      v.setTag(holder);
    }
    holder.line1.setText(c.getString(c.getColumnIndex("cust_name")));
    holder.line2.setText(c.getString(c.getColumnIndex("cust_vat_id")));
    // The flag is true only for the row at the selected position, so exactly one row is marked at
    // a time.
    LibAndroid.setListItemColor(holder.lineId, c.getPosition() == getSelected());
  }
}
