/*
 * Exercises the tour results screen against the backend: the stored filter's request, rows and
 * thumbnails, paging on scroll, warnings for empty or bad replies, and re-sorting; request() reads
 * back what the app sent once Device has settled its work.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sk.selraren.app.R;
import sk.selraren.ui.ToursBrowserActivity;
import sk.selraren.utils.LmLruCache;

public class BrowseTest extends Device {

	private ToursBrowserActivity browse() throws Exception {
		return open(new Intent(app, ToursBrowserActivity.class));
	}

	private static ListView list(Activity browser) {
		return (ListView) browser.findViewById(R.id.tours_wrapper);
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void storedFilterGoesAsCodesAndHotelsAreListed() throws Exception {
		// Preferences hold the names the filter screen saves; the browse request must send codes,
		// so the two transport names joined by ';' go out as BTS;BUS.
		userPrefs().edit().putString("destination", "Grécko").putString("traf", "letecky z Bratislavy;autobusom").commit();
		ListView list = list(browse());
		String browse = request("action=browse");
		assertTrue(browse, browse.contains("destination=/grecko"));
		assertTrue(browse, browse.contains("traf=BTS;BUS"));
		assertTrue(browse, browse.contains("notification_status=1"));
		assertEquals(3, list.getCount());
		for (int row = 0; row < list.getChildCount(); row++) {
			assertTrue(text(list, row, R.id.path).startsWith("Grécko / "));
		}
		assertEquals("Hotel Minos Beach", text(list, 0, R.id.title));
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());
		assertNotNull(request("/foto/kr01a_120x90.jpg"));
		// Loading the row icons fills the shared image cache, and onLowMemory on the list's
		// activity must empty it.
		assertTrue(LmLruCache.getInstance().size() > 0);
		((Activity) list.getContext()).onLowMemory();
		assertEquals(0, LmLruCache.getInstance().size());

		// A hotel row opens the detail screen with its code and filter=true, which makes the
		// detail request carry the same filter.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals("KR01", detail.getStringExtra("tripcode"));
		assertEquals(true, detail.getBooleanExtra("filter", false));
	}

	@Test
	public void furtherPagesLoadOnScrollingAndTheLoaderGoesWhenAllAreIn() throws Exception {
		ToursBrowserActivity browser = browse();
		ListView list = list(browser);
		// Five tours come on the first page, and one footer, the loader row, stays while more
		// pages remain.
		assertEquals(5, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(1, list.getFooterViewsCount());
		// Reflection reaches the screen's private query map, which page requests reuse, so
		// changing its action here changes what the next page asks for.
		Field shared = ToursBrowserActivity.class.getDeclaredField("params");
		shared.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> params = (Map<String, String>) shared.get(browser);
		params.put("action", "down"); // the backend refuses the next page
		list.setSelection(4);
		settle();
		assertNotNull(request("action=down"));
		View loader = list.getChildAt(list.getChildCount() - 1); // tapped, it opens nothing
		long t = SystemClock.uptimeMillis();
		// A real down and up touch on the loader goes through the list's own tap handling; a
		// second of idling lets any posted click run first.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, loader.getTop() + 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, loader.getTop() + 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
		params.put("action", "browse");
		newRequests();
		list.setSelection(4);
		settle();
		assertNotNull(request("page=1"));
		// The second page adds three tours, 5 + 3 = 8; reaching the last one finds no further page
		// and the loader footer is removed.
		assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.setSelection(7);
		settle();
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void noResultsWarnWithTheServersHintAndABadReplyWarnsOfTheConnection() throws Exception {
		userPrefs().edit().putString("destination", "Grécko").putString("traf", "letecky z Prahy").commit();
		ToursBrowserActivity browser = browse();
		String warning = ((TextView) browser.findViewById(R.id.warning_msg)).getText().toString();
		assertTrue(warning, warning.startsWith(app.getString(R.string.empty_results_message)));
		assertTrue(warning, warning.endsWith("Hotely pri voľnejšom výbere v tej istej destinácii: 3."));

		// Both an empty reply and a JSON error object replace the no-results text with the
		// connection warning.
		for (String reply : new String[] {"", "{\"error\": \"busy\"}"}) {
			browser.onTaskExecuted(reply);
			assertEquals(app.getString(R.string.server_connection_failure),
					((TextView) browser.findViewById(R.id.warning_msg)).getText().toString().trim());
		}
	}

	@Test
	public void sortIsKeptAndReloads() throws Exception {
		ToursBrowserActivity browser = browse();
		shadowOf(browser).clickMenuItem(R.id.menu_sort);
		// Item 1 stores min_price and finishes the screen; next() opens what it started, which
		// must request that order and list the tours by it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("min_price", userPrefs().getString("sort", null));
		assertTrue(browser.isFinishing());
		ListView list = list(next());
		assertNotNull(request("sort=min_price"));
		assertEquals("Hotel Makarska Riva", text(list, 0, R.id.title));
		assertEquals("od 249 €", text(list, 0, R.id.price));
	}
}
