/*
 * Base activity that turns touches on a subclass's list into item click, long-click and horizontal
 * swipe callbacks. Swipe limits are scaled from the screen density in onCreate. Each onResume asks
 * the subclass for its list and attaches a gesture detector through a touch listener. The
 * detector's onDown records the row under the first touch, and a tap, long press or swipe is
 * reported only when its row matches that recorded one.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class GestureListViewActivity extends Activity {
	private ListView list;

	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	public abstract ListView getListView();

	public abstract void onListItemClickListener(ListAdapter list, int position);

	public abstract void onListItemLongClickListener(ListAdapter list, int position);

	public abstract void onListItemSwipeListener(boolean leftToRight, int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Scales each value by densityDpi / 160 and rounds by adding 0.5 before the cast. At 320
		// dpi the minimum distance is 120 * 2 + 0.5, which truncates to 240 pixels.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again on each resume; a null list leaves touches without a detector.
		list = getListView();
		if (list != null) {
			final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
				// -1 until the first down event, and also when that touch lands outside any row,
				// so later gestures cannot match it.
				private int down_position = -1;

				@Override
				public boolean onDown(MotionEvent e) {
					down_position = list.pointToPosition((int) e.getX(), (int) e.getY());
					return false; // we must not consume this event
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean isDone = false;

					// A fling counts as a swipe only if it drifts vertically no more than the
					// off-path limit, moves horizontally more than the minimum distance and has a
					// horizontal speed above the threshold. A right-to-left move reports
					// leftToRight as false.
					if (!(Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)) {
						if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
							int position = list.pointToPosition((int) e1.getX(), (int) e2.getY());
							if (position >= 0) {
								if (down_position == position) {
									onListItemSwipeListener(false, position);
									isDone = true;
								}
							}
						} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
							int position = list.pointToPosition((int) e1.getX(), (int) e2.getY());
							if (position >= 0) {
								if (down_position == position) {
									onListItemSwipeListener(true, position);
									isDone = true;
								}
							}
						}
					}
					return isDone;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false; // we must not consume this event
				}

				@Override
				public void onLongPress(MotionEvent e) {
					int position = list.pointToPosition((int) e.getX(), (int) e.getY());
					if (position >= 0) {
						if (down_position == position) {
							reportItemLongClick(position);
						}
					}
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					int position = list.pointToPosition((int) e.getX(), (int) e.getY());
					if (position >= 0) {
						if (down_position == position) {
							reportItemClick(position);
							return true;
						}
					}
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}
			});

			list.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// When the detector consumes a gesture, a copy of the event set to
					// ACTION_CANCEL is passed to the list so it drops its own pressed or click
					// handling. The copy from obtain is recycled once it has been delivered.
					if (gestureDetector.onTouchEvent(event)) {
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
						return true;
					} else {
						return false;
					}
				}
			});
		}
	}

	private void reportItemClick(int position) {
		if (position >= 0) {
			onListItemClickListener(list.getAdapter(), position);
		}
	}

	private void reportItemLongClick(int position) {
		if (position >= 0) {
			onListItemLongClickListener(list.getAdapter(), position);
		}
	}

}
