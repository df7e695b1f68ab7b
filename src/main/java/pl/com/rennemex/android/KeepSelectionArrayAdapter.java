/*
 * ArrayAdapter that also remembers one selected row index, -1 for none, and redraws the list when
 * it changes so getView overrides can highlight that row.
 */
package pl.com.rennemex.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class KeepSelectionArrayAdapter<T> extends ArrayAdapter<T>
{
	private int selected = -1;

	public KeepSelectionArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
		this.selected = -1;
	}

	public void setSelected(int selected)
	{
		// Setting the same index again skips notifyDataSetChanged and the redraw it causes.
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
