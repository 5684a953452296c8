/*
 * Checks rules that need no screen flow: how Storage turns saved search labels into request codes
 * and keeps favourite and notified tripcodes, that FormItemsMapper has a code for every filter
 * option, the CustomValidator cases for order fields, how LmLruCache measures bitmaps, and that
 * the tour, favourites and chat screens show a connection warning when given an HTML error page as
 * a reply.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import sk.selraren.app.R;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.ui.AbstractActivity;
import sk.selraren.ui.ChatActivity;
import sk.selraren.ui.FavouritesActivity;
import sk.selraren.ui.TourDetailActivity;
import sk.selraren.ui.dialog.DatepickerFragment;
import sk.selraren.utils.CustomValidator;
import sk.selraren.utils.FormItemsMapper;
import sk.selraren.utils.LmLruCache;
import sk.selraren.utils.Storage;

public class RulesTest extends Device {

	@Test
	public void searchParamsAreCodesWithEmptyPartsAndDates() throws Exception {
		Calendar start = Calendar.getInstance();
		userPrefs().edit().putString("destination", "Grécko;Čierna hora").putString("board", "polpenzia;neznáme")
				.putString("dur", "1 týždeň").putLong("tourstart", start.getTimeInMillis()).commit();
		Map<String, String> params = Storage.getInstance(app).getSearchParams();
		// Each destination label becomes its own code, here a path without diacritics, and the
		// codes keep the ";" between them.
		assertEquals("/grecko;/cierna-hora", params.get("destination"));
		// The second board label has no code, yet its empty part stays after the separator; an
		// unset category gives "" rather than null.
		assertEquals("5;", params.get("board"));
		assertEquals("6-8", params.get("dur"));
		assertEquals("", params.get("category"));
		// The date holds tourstart as yyyy-MM-dd followed by an empty second part.
		assertEquals(DatepickerFragment.formatCalendar(start, "yyyy-MM-dd") + ";", params.get("date"));
	}

	@Test
	public void everyFilterOptionHasACode() {
		FormItemsMapper mapper = new FormItemsMapper();
		for (int array : new int[] {R.array.destination_array, R.array.category_array, R.array.traf_array,
				R.array.board_array, R.array.duration_array}) {
			for (String label : app.getResources().getStringArray(array)) {
				// The label is the failure message, naming the option that has no code.
				assertNotEquals(label, "", mapper.getParam(label));
			}
		}
	}

	@Test
	public void favouritesAndNotifiedTripcodesAreKept() throws Exception {
		Storage storage = Storage.getInstance(app);
		storage.addTripcodeToFavourites("KR010001");
		storage.addTripcodeToFavourites("AN040001");
		storage.addTripcodeToFavourites("KR010001");
		// Adding does not skip duplicates, while removing drops every copy, and lookup matches
		// whole tripcodes, not prefixes.
		assertEquals("KR010001;AN040001;KR010001", storage.getFavouriteTripcodes());
		storage.removeTripcodeFromFavourites("KR010001");
		assertEquals("AN040001", storage.getFavouriteTripcodes());
		assertTrue(storage.containsTripcodeInFavourites("AN040001"));
		assertFalse(storage.containsTripcodeInFavourites("AN04"));

		storage.addNotifiedTripcodes(new JSONObject("{\"KR010001\": 3, \"AN040001\": 1}"));
		storage.removeNotifiedTripcode("KR010001");
		assertFalse(userPrefs().contains("TRIPCODE_KR010001"));
		assertEquals(1, userPrefs().getInt("TRIPCODE_AN040001", 0));
		// Clearing the notified tripcodes leaves the favourites untouched.
		storage.removeNotifiedTripcodes();
		assertFalse(userPrefs().contains("TRIPCODE_AN040001"));
		assertEquals("AN040001", storage.getFavouriteTripcodes());
		storage.removeFavourites();
		assertEquals("", storage.getFavouriteTripcodes());
	}

	@Test
	public void orderFieldsRules() {
		CustomValidator validator = new CustomValidator();
		assertTrue(validator.validateAdultsCount("2"));
		assertFalse(validator.validateAdultsCount(""));
		assertFalse(validator.validateAdultsCount("2 a"));
		assertTrue(validator.validateChildrenAges(""));
		assertTrue(validator.validateChildrenAges("4, 9"));
		assertFalse(validator.validateChildrenAges("4;9"));
		// Hyphens and commas are accepted in a phone number, while "0900123", an over-long number
		// and one with letters are refused.
		assertTrue(validator.validatePhoneNumber("+421-900,123"));
		assertFalse(validator.validatePhoneNumber("0900123"));
		assertFalse(validator.validatePhoneNumber("+421 900 123 456 7890"));
		assertFalse(validator.validatePhoneNumber("0900 abc 456"));
		assertTrue(validator.validateName("Jan Ko"));
		assertFalse(validator.validateName("Jan K"));
		assertFalse(validator.validateName("Jan-Kos"));
	}

	@Test
	public void picturesAreCachedByTheirSize() {
		LmLruCache cache = new LmLruCache(100); // KB
		cache.put("small", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// 100 x 100 pixels at 4 bytes make 40000 bytes, counted as 39 KB since 40000 / 1024 is
		// rounded down.
		assertEquals(39, cache.size());
		cache.put("large", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)); // 156 KB: too big to keep
		assertNull(cache.get("large"));
	}

	@Test
	public void badRepliesWarnOfTheConnection() throws Exception {
		Intent[] screens = {new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR010001"),
				new Intent(app, FavouritesActivity.class), new Intent(app, ChatActivity.class)};
		for (Intent screen : screens) {
			AbstractActivity activity = open(screen);
			((AsyncTaskResult) activity).onTaskExecuted("<html>Bad Gateway</html>");
			// The screen's class name is the failure message; each screen must put the server
			// connection warning into warning_msg.
			assertEquals(screen.getComponent().getClassName(), app.getString(R.string.server_connection_failure),
					((TextView) activity.findViewById(R.id.warning_msg)).getText().toString().trim());
		}
	}
}
