/*
 * Exercises navigation under Robolectric: each action bar item of the tour detail screen must
 * start a fixed activity, the contacts item must pass on the calling screen and show the tour's
 * code, and the home screen's last button must lead to the contact screen, whose phone row dials
 * the agency. Each click is checked against the next started intent, so a click and its check must
 * stay paired.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import sk.selraren.app.R;
import sk.selraren.ui.ContactActivity;
import sk.selraren.ui.TourDetailActivity;

public class MenuTest extends Device {

	@Test
	public void actionBarMenuOpensEachScreen() throws Exception {
		Activity tour = open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR010001"));
		// items and screens are paired by index, so a new menu item needs an entry at the same
		// position in both arrays.
		int[] items = {R.id.action_home, R.id.action_browse, R.id.action_fav, R.id.action_chat, R.id.action_settings};
		String[] screens = {"HomeActivity", "ToursFilterActivity", "FavouritesActivity", "ChatActivity", "SettingsActivity"};
		for (int i = 0; i < items.length; i++) {
			shadowOf(tour).clickMenuItem(items[i]);
			assertEquals("sk.selraren.ui." + screens[i], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(tour).clickMenuItem(R.id.action_contacts);
		Intent contacts = shadowOf(app).getNextStartedActivity();
		// The contacts intent names the calling screen in its "class" extra.
		assertEquals(TourDetailActivity.class.getName(), contacts.getStringExtra("class"));
		assertEquals("KR010001", ((TextView) open(contacts).findViewById(R.id.contact_tripcode)).getText().toString());
	}

	@Test
	public void contactsFromHomeCallTheAgency() throws Exception {
		// The contacts button is taken as the last child of the row holding home_button3, so the
		// order of that row matters.
		ViewGroup buttons = (ViewGroup) launch().findViewById(R.id.home_button3).getParent();
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		ContactActivity contact = next();
		assertEquals("0200000000", ((TextView) contact.findViewById(R.id.contact_phone)).getText().toString());
		((ViewGroup) contact.findViewById(R.id.contact_phone).getParent()).getChildAt(2).performClick();
		// Clicking the third child of the phone row must open the dialer with the shown number,
		// not place a call.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0200000000"), dial.getData());
	}
}
