/*
 * Binds one document item row. It parses the item XML stored in the cursor, fills a row number and
 * three text lines with name, amounts, discount and tax, and highlights the row selected in the
 * base adapter. The row views are looked up once per recycled view and cached in its tag.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import pl.com.rennemex.android.KeepSelectionCursorAdapter;
import pl.com.rennemex.android.LibJava;

public class DocumentEditItemsCursorAdapter extends KeepSelectionCursorAdapter
{
	/**
	 * Reassigned on every bind from the view's tag.
	 */
	ViewHolder holder;

	public DocumentEditItemsCursorAdapter(Context context, Cursor c, int flags) 
	{
		super(context, c, flags);
	}

	@Override
	public int getLayout() 
	{
		return R.layout.document_item_list_layout;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor c) 
	{
		if( c != null )
		{
	    	// A recycled row carries its holder in the tag; only a fresh row runs the findViewById
	    	// lookups.
	    	holder = (ViewHolder)view.getTag();
	    
	    	if( holder == null )
	    	{
	        	// prepare holder for current list ID (view)
	    		holder = new ViewHolder();

	    		holder.line1	= view.findViewById(R.id.document_items_line_1);
	    		holder.line2	= view.findViewById(R.id.document_items_line_2);				
	    		holder.line3	= view.findViewById(R.id.document_items_line_3);

	    		holder.lineNo	= view.findViewById(R.id.document_item_no_id);				
	    		holder.lineId	= 				view.findViewById(R.id.document_items_line_id);

	    		// cache the data
	    		view.setTag(holder);
	    	}

	    
	    // get document item from content provider (xml data)
	    final DocumentItemClass item = new DocumentItemClass(ctx, c.getString(c.getColumnIndex("item_XML")));
					    
	    // set item values
	    holder.lineNo.setText(String.format("%3d", c.getPosition()+1));
	    
	    holder.line1.setText(item.getItemName());				
	    holder.line2.setText(
				String.format("[%s ] %s (%s) %s",					
						item.getItemUnits().replace('.', ','),
						LibJava.asNumber(item.getItemNet()),
						LibJava.asNumber(item.getItemVAT()),
						LibJava.asNumber(item.getItemGross())
						));

	    holder.line3.setText(
				String.format("[%s %%] : %s (%s) %s",					
						LibJava.asNumber(item.getItemDiscount()),
						LibJava.asNumber(item.getItemNetPriceDiscounted(true)),
						item.getItemTaxName(),
						LibJava.asNumber(item.getItemGrossPriceDiscounted(true))
						));
		
	    // Compares this row's position with the selection kept by KeepSelectionCursorAdapter.
	    LibAndroid.setListItemColor(holder.lineId, c.getPosition() == this.getSelected() );
		}
	}
	
	
	@SuppressWarnings("ucd")
	private class ViewHolder
	{
		TextView	lineNo;
		
		TextView	line1;
		TextView	line2;
		TextView	line3;
		
		View		lineId;
		
	}

}
