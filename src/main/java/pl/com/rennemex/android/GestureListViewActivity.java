/*
 * Turns touches on a subclass's ListView into item click, long-click and horizontal swipe
 * callbacks that carry the touched row's position. The subclass supplies the list through
 * getListView and receives the three abstract callbacks. onCreate first scales the swipe
 * thresholds to screen density. Each onResume fetches the list into the shared list field and
 * installs a GestureDetector behind a touch listener. A gesture is reported only when it ends on
 * the same row where its down event landed.
 */
package pl.com.rennemex.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class GestureListViewActivity extends Activity
{
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        /*
		* Scale the swipe thresholds to the screen density.
		*/
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts density-independent values to pixels, rounded to nearest by the +0.5: at 320
        // dpi, 120 * 320 / 160 = 240 px; at 160 dpi it stays 120.
        REL_SWIPE_MIN_DISTANCE = (int) (120.0f * metrics.densityDpi / 160.0f + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) (250 * metrics.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (200 * metrics.densityDpi / 160.0f + 0.5);
	}
	
	public abstract ListView getListView();

	@Override
	protected void onResume()
	{
		super.onResume();

		// The list field is read by the listener and by reportItemClick and reportItemLongClick,
		// and is replaced on every resume; each resume also installs a fresh detector and touch
		// listener over the previous one.
		list = this.getListView();
		
		if (list != null)
		{
			final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
			{
				// Row under the most recent down event, -1 until one arrives; later callbacks
				// compare against it so a gesture that drifts to another row reports nothing.
				private int down_position = -1;
				
				@Override
				public boolean onDown(MotionEvent e)
				{
					down_position = list.pointToPosition((int) e.getX(), (int) e.getY());
					// Returning false keeps the down event from counting as consumed, so the touch
					// listener does not cancel it and the ListView still gets the down for
					// scrolling and pressed state.
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e)
				{}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					boolean result = false;
					int position = list.pointToPosition((int) e.getX(), (int) e.getY());
					// pointToPosition returns -1 (ListView.INVALID_POSITION) when no row is under
					// the point, so such taps are ignored.
					if (position >= 0 && down_position == position)
					{
						reportItemClick(position);					
						result = true;
					}
					
					return(result);
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					int position = list.pointToPosition((int) e.getX(), (int) e.getY());
					
					if (position >= 0 && down_position == position)
					{
						reportItemLongClick(position);
					}
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					boolean result = false;
					// A fling that drifts vertically more than the off-path limit is not a
					// horizontal swipe; at 160 dpi, 300 px of vertical movement exceeds 250 and is
					// ignored.
					if (Math.abs(e1.getY() - e2.getY()) <= REL_SWIPE_MAX_OFF_PATH)
					{
						// Right-to-left: start x minus end x must pass the distance limit, e.g.
						// 400 to 200 gives 200 > 120 at 160 dpi, and the speed limit, and is
						// reported with leftToRight false.
						if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY)
						{
							// The row is looked up at the start x and the end y.
							int position = list.pointToPosition((int) e1.getX(), (int) e2.getY());
							if (position >= 0 && down_position == position)
							{
								onListItemSwipeListener(false, position);
								result = true;
							}
						}
						else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY)
						{
							int position = list.pointToPosition((int) e1.getX(), (int) e2.getY());
							if (position >= 0 && down_position == position)
							{
								onListItemSwipeListener(true, position);
								result = true;
							}
						}
					}
					return (result);
				}
			});

			list.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean result;
					// When the detector handled the event, a copy marked ACTION_CANCEL is sent to
					// the ListView so it drops its pending press and click, and the copy is
					// recycled afterwards; otherwise returning false lets the ListView handle the
					// event itself.
					if (gestureDetector.onTouchEvent(event))
					{
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
						result = true;
					}
					else
					{
						result = false;
					}
					return(result);					
				}
			});
		}
	}
	
	private ListView list;

	private void reportItemClick(int position)
	{
		if (position >= 0)
		{
			onListItemClickListener(list.getAdapter(), position);
		}
	}
	
	private void reportItemLongClick(int position)
	{
		if (position >= 0)
		{
			onListItemLongClickListener(list.getAdapter(), position);
		}
	}

	public abstract void onListItemClickListener(ListAdapter adapter, int position);
	
	public abstract void onListItemLongClickListener(ListAdapter adapter, int position);
	
	public abstract void onListItemSwipeListener(boolean leftToRight, int position);
	
}
