/*
 * Abstract cursor adapter that inflates each new row from the subclass's getLayout() and remembers
 * one selected position, where -1 means none; subclasses still bind the rows themselves.
 */
package pl.com.rennemex.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Cursor adapter that keeps the selected row, as KeepSelectionArrayAdapter does; rows come from
 * getLayout().
 */
public abstract class KeepSelectionCursorAdapter extends CursorAdapter
{
	private int selected = -1;

	public KeepSelectionCursorAdapter(Context context, Cursor c, int flags)
	{
		super(context, c, flags);
	}

	public abstract int getLayout();

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return(LayoutInflater.from(context).inflate(getLayout(), parent, false));
	}

	public void setSelected(int selected)
	{
		// Rows are redrawn only when the position really changes, so repeated calls with the same
		// value cost nothing.
		if (this.selected != selected)
		{
			this.selected = selected;
			notifyDataSetChanged();
		}
	}

	public int getSelected()
	{
		return(selected);
	}
}
