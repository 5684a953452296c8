/*
 * Checks the favourites list: rows marked for price changes, opening a tour and clearing its mark,
 * removing one from the context menu, and deleting all after confirming.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sk.selraren.app.R;
import sk.selraren.ui.FavouritesActivity;
import sk.selraren.utils.Storage;

public class FavouritesTest extends Device {

	/**
	 * Launches the app, then stores the codes as favourites, so the list screen opens with them.
	 */
	private FavouritesActivity favourites(String... tripcodes) throws Exception {
		launch();
		for (String tripcode : tripcodes) {
			Storage.getInstance(app).addTripcodeToFavourites(tripcode);
		}
		return open(new Intent(app, FavouritesActivity.class));
	}

	private static ListView list(Activity favourites) {
		return (ListView) favourites.findViewById(R.id.tours_wrapper);
	}

	/**
	 * Gives the resource id of a row's unread mark, or 0 while the mark is hidden.
	 */
	private static int mark(ListView list, int row) {
		ImageView mark = (ImageView) list.getChildAt(row).findViewById(R.id.unread_icon);
		return mark.getVisibility() != View.VISIBLE ? 0
				: shadowOf(((BitmapDrawable) mark.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void changesAreMarkedAndATapOpensTheTourAndClearsItsMark() throws Exception {
		// Both codes are flagged as notified first; the list request sends the favourites joined
		// by ';', and each mark's colour shows the price change.
		Storage.getInstance(app).addNotifiedTripcodes(new JSONObject("{\"KR010001\": 1, \"KR010003\": 1}"));
		ListView list = list(favourites("KR010001", "KR010003"));
		assertTrue(request("action=rcms").contains("tripcodes=KR010001;KR010003"));
		assertEquals(R.drawable.ic_unread_green, mark(list, 0)); // cheaper than before
		assertEquals(R.drawable.ic_unread_red, mark(list, 1)); // dearer

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("KR010001", shadowOf(app).getNextStartedActivity().getStringExtra("tripcode"));
		// Opening a row clears only that tour's stored notification key; once settled, its mark is
		// gone.
		assertTrue(!userPrefs().contains("TRIPCODE_KR010001") && userPrefs().contains("TRIPCODE_KR010003"));
		settle();
		assertEquals(0, mark(list, 0));
	}

	@Test
	public void contextMenuRemovesOneAndTheMenuDeletesAllAfterConfirming() throws Exception {
		FavouritesActivity favourites = favourites("KR010001", "KR010003");
		final View row = list(favourites).getChildAt(0);
		// Calls the context menu handler directly with info for row 0, as a long press on it
		// would.
		favourites.onContextItemSelected(new RoboMenuItem(R.id.fav_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		assertEquals("KR010003", Storage.getInstance(app).getFavouriteTripcodes());
		// Removing one restarts the screen; next() opens it with the one left.
		favourites = next();
		assertEquals(1, list(favourites).getCount());

		shadowOf(favourites).clickMenuItem(R.id.menu_delete_fav);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the delete-all dialog empties the stored favourites, and the restarted screen
		// shows the empty message.
		settle();
		assertEquals("", Storage.getInstance(app).getFavouriteTripcodes());
		assertEquals(app.getString(R.string.empty_savebox_message),
				((TextView) next().findViewById(R.id.warning_msg)).getText().toString().trim());
	}
}
