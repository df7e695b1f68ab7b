/*
 * Checks that GestureListViewActivity reports a long press on a row as a long press only, with no
 * click when the finger lifts. Rows subclasses it with a three-row list and records each callback
 * as text, so the test compares the whole sequence of gestures it was told of.
 */
package pl.com.rennemex.android.mobile.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureListViewActivityTest {

    /** A list of three rows that records the gestures it is told of. */
    public static class Rows extends GestureListViewActivity {
        ListView list;
        /**
         * Each callback appends its kind and position, for example "long 0".
         */
        final List<String> told = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new ListView(this);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
            setContentView(list);
        }

        @Override public ListView getListView() { return list; }
        @Override public void onListItemClickListener(ListAdapter list, int position) { told.add("click " + position); }
        @Override public void onListItemLongClickListener(ListAdapter list, int position) { told.add("long " + position); }
        @Override public void onListItemSwipeListener(boolean isLeftToright, int position) { told.add("swipe " + position); }
    }

    @Test
    public void liftingTheFingerAfterALongPressIsNoClick() {
        Rows rows = Robolectric.buildActivity(Rows.class).setup().get();
        // Runs pending layout so the list has child views to touch.
        shadowOf(Looper.getMainLooper()).idle();
        View row = rows.list.getChildAt(0);
        // The touch lands at the centre of the first row.
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the clock 100 ms past the long-press timeout, so the long press fires while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Uses the same down time as the press, so the UP ends that gesture.
        rows.list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Only the long press is recorded. A click here would have added "click 0".
        assertEquals(Collections.singletonList("long 0"), rows.told);
    }
}
