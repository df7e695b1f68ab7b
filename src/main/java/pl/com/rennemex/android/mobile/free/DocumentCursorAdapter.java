/*
 * Binds each document row of the list: the identifier on the first line, and on the second the
 * date, customer name and gross total read from the row's doc_xml. The lookups of the three child
 * views are done once per row view and kept in its tag.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import pl.com.rennemex.android.KeepSelectionCursorAdapter;
import pl.com.rennemex.android.LibJava;

public class DocumentCursorAdapter extends KeepSelectionCursorAdapter {
  private ViewHolder holder;
  private class ViewHolder {
    TextView line1;
    TextView line2;
    View lineId;
    }

  @Override
  public int getLayout() {
      return R.layout.document_list_item_layout;
    }

  public DocumentCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
  }

  @Override
  public void bindView(View v, Context context, Cursor c) {
    if (c == null) { return; }
    holder = (ViewHolder) v.getTag();
    if (holder == null) {
      holder = new ViewHolder();
      holder.line1 = v.findViewById(R.id.document_list_line_1);
      holder.line2 = v.findViewById(R.id.document_list_line_2);
      holder.lineId = v.findViewById(R.id.document_list_line_id);
      v.setTag(holder);
    }
    // The whole XML is parsed each time a row is bound.
    DocumentClass doc = new DocumentClass(context, c.getString(c.getColumnIndex("doc_xml")));
    holder.line1.setText(c.getString(c.getColumnIndex("doc_id")));
    holder.line2.setText(String.format("%s %s  %s", doc.getDhDocumentDate(), doc.getCustomerName(), LibJava.asNumber(doc.getTotalToPayGross())));
    // The selection kept by the base adapter is compared with this row's cursor position, so only
    // the selected row takes the highlight colour.
    LibAndroid.setListItemColor(holder.lineId, c.getPosition() == getSelected());
  }
}
