/*
 * Opens a tour's picture grid, taps a thumbnail into the slideshow, and checks its n/total index
 * through flings at both ends and after recreating the activity.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import sk.selraren.app.R;
import sk.selraren.ui.TourDetailActivity;

public class GalleryTest extends Device {

	/**
	 * Sends down, move and up 10 ms apart along one line, then settles and returns the index;
	 * negative dx swipes left to the next picture.
	 */
	private String fling(Activity gallery, int dx) throws Exception {
		long t = SystemClock.uptimeMillis();
		gallery.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		gallery.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200, 0));
		gallery.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
		settle();
		return index(gallery);
	}

	private static String index(Activity gallery) {
		return ((TextView) gallery.findViewById(R.id.picture_index)).getText().toString();
	}

	@Test
	public void thumbnailsOpenTheSlideshowWhichFlingsAndKeepsItsPlace() throws Exception {
		TourDetailActivity tour = open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR010001"));
		((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(2, false);
		settle();
		GridView grid = (GridView) tour.findViewById(R.id.gridview);
		assertEquals(3, grid.getChildCount());
		assertNotNull(request("/foto/kr01c_160x120.jpg"));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity gallery = next();
		assertEquals("2/3", index(gallery));
		assertNotNull(request("/foto/kr01b.jpg"));
		assertEquals("3/3", fling(gallery, -200));
		// At the last picture a further left fling keeps 3/3.
		assertEquals("3/3", fling(gallery, -200));
		assertEquals("2/3", fling(gallery, 200));
		assertEquals("1/3", fling(gallery, 200));
		assertEquals("2/3", fling(gallery, -200));

		// Recreating, as on rotation, must keep the current picture.
		gallery = last.recreate().get();
		assertEquals("2/3", index(gallery));
	}
}
