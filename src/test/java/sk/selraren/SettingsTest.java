/*
 * Turns off notifications and pictures by clicking the first and third of the three settings rows.
 * It then checks that browsing sends notification_status=0 and hides hotel icons, and that the
 * tour's picture page shows the pictures-off notice without asking for any .jpg.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import sk.selraren.app.R;
import sk.selraren.ui.SettingsActivity;
import sk.selraren.ui.ToursBrowserActivity;
import sk.selraren.ui.TourDetailActivity;

public class SettingsTest extends Device {

	@Test
	public void notificationsAndPicturesTurnedOffAreHonouredBySearchAndScreens() throws Exception {
		PreferenceActivity settings = open(new Intent(app, SettingsActivity.class));
		ListView list = settings.getListView();
		// The row count is checked so that positions 0 and 2 still point at the notification and
		// picture settings.
		assertEquals(3, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertFalse(settings().getBoolean("notification_status", true));
		assertFalse(settings().getBoolean("display_images_status", true));

		ListView hotels = (ListView) open(new Intent(app, ToursBrowserActivity.class)).findViewById(R.id.tours_wrapper);
		assertTrue(request("action=browse").contains("notification_status=0"));
		assertEquals(View.GONE, hotels.getChildAt(0).findViewById(R.id.icon).getVisibility());

		TourDetailActivity tour = open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR010001"));
		((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(2, false);
		settle();
		assertEquals(View.VISIBLE, tour.findViewById(R.id.imgs_turned_off).getVisibility());
		assertNull(request(".jpg"));
	}
}
