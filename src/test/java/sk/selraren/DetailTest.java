/*
 * Checks the tour detail screen for hotel and tour codes, deep links, a sparse reply, the filter
 * passed on from results, and price rows; a full tour code such as KR010002 is its hotel's code
 * KR01 plus four digits.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sk.selraren.app.R;
import sk.selraren.ui.TourDetailActivity;
import sk.selraren.utils.Storage;

public class DetailTest extends Device {

	private TourDetailActivity tour(String tripcode) throws Exception {
		return open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", tripcode));
	}

	private static String text(Activity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static ListView pricelist(Activity detail) {
		return (ListView) detail.findViewById(R.id.pricelist_items);
	}

	@Test
	public void hotelCodeShowsTheHotelAndTourCodeTheTourWithOrder() throws Exception {
		// For a hotel the header summarises its dates and best discount, and only the button that
		// moves to the tour list shows.
		TourDetailActivity hotel = tour("KR01");
		assertEquals("Hotel Minos Beach", text(hotel, R.id.detail_title));
		assertEquals("3 termíny", text(hotel, R.id.detail_dur));
		assertEquals("zľava až 10 %", text(hotel, R.id.detail_traf));
		assertEquals(View.GONE, hotel.findViewById(R.id.btn_order).getVisibility());
		assertEquals(View.VISIBLE, hotel.findViewById(R.id.btn_select_tour).getVisibility());
		assertEquals(3, pricelist(hotel).getCount());

		TourDetailActivity tour = tour("KR010002");
		// A tour instead shows its date range, length, transport and board, and the order button
		// replaces the tour-list one.
		assertTrue(text(tour, R.id.detail_termin).matches("\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d\\.\\d\\d\\.\\d{4}"));
		assertEquals("8 dní / 7 nocí", text(tour, R.id.detail_dur));
		assertEquals("letecky z Bratislavy", text(tour, R.id.detail_traf));
		assertEquals("all inclusive", text(tour, R.id.detail_board));
		assertEquals(View.VISIBLE, tour.findViewById(R.id.btn_order).getVisibility());
		assertEquals(View.GONE, tour.findViewById(R.id.btn_select_tour).getVisibility());
	}

	@Test
	public void deepLinkOpensItsTourAndAnUnknownTourWarns() throws Exception {
		// The link's last path segment is taken as the tour code and also kept in the screen's
		// static tripcode; an unknown code shows a warning instead.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.agency.example/zajazd/KR010001"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(View.VISIBLE, open(link).findViewById(R.id.btn_order).getVisibility());
		assertEquals("KR010001", TourDetailActivity.tripcode);

		Activity unknown = open(link.setData(Uri.parse("http://www.agency.example/zajazd/ZZ990001")));
		assertEquals(app.getString(R.string.unknown_tour_message), text(unknown, R.id.warning_msg).trim());
	}

	@Test
	public void aTourWithoutPicturesOrPriceItemsShowsItsTabs() throws Exception {
		TourDetailActivity tour = tour("ZZ990001");
		// A reply with only a title and one price item, and no pictures, must still fill the
		// header and price list, while the picture tab, page 2, stays empty.
		tour.onTaskExecuted("{\"data\": {\"title\": \"Chata Tatry\"}, \"pricelist\": [{\"data\": {\"tprice\": 99}}]}");
		settle();
		assertEquals("Chata Tatry", text(tour, R.id.detail_title));
		assertEquals(1, pricelist(tour).getChildCount());
		((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(2, false);
		settle();
		assertEquals(0, ((GridView) tour.findViewById(R.id.gridview)).getChildCount());
	}

	@Test
	public void fromResultsTheFilterGoesAlongAndFavouritesAreSentOnStop() throws Exception {
		userPrefs().edit().putString("board", "all inclusive").commit();
		TourDetailActivity hotel = open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR01").putExtra("filter", true));
		// With filter=true the stored board name goes out as a code, and the filtered hotel then
		// lists a single tour.
		assertTrue(request("action=detail").contains("board=15"));
		assertEquals(1, pricelist(hotel).getCount());

		// The select-tour button moves the pager to page 1, and the action bar's navigation
		// follows.
		hotel.findViewById(R.id.btn_select_tour).performClick();
		settle();
		assertEquals(1, ((ViewPager) hotel.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, ((ActionBarActivity) hotel).getSupportActionBar().getSelectedNavigationIndex());

		// Starring a row keeps its tour as a favourite, and stopping the screen sends the
		// favourites' codes to the backend.
		pricelist(hotel).getChildAt(0).findViewById(R.id.pricelist_star).performClick();
		last.stop();
		settle();
		assertTrue(request("action=rcms").contains("tripcodes=KR010002"));
	}

	@Test
	public void pricelistRowsHighlightExpandStarAndOrder() throws Exception {
		TourDetailActivity tour = tour("KR010003");
		ListView rows = pricelist(tour);
		assertNull(rows.getChildAt(0).getBackground());
		// Row 2 is the opened tour's own row and is drawn in the selected colour; other rows have
		// no background.
		View selected = rows.getChildAt(2);
		assertEquals(app.getResources().getColor(R.color.selected), ((ColorDrawable) selected.getBackground()).getColor());

		View breakdown = selected.findViewById(R.id.calculation_wrapper);
		// A tap shows the price breakdown with its two lines and hides the row's price; a second
		// tap collapses it.
		selected.performClick();
		assertEquals(View.VISIBLE, breakdown.getVisibility());
		assertEquals(2, ((LinearLayout) selected.findViewById(R.id.calculation_items)).getChildCount());
		assertEquals(View.INVISIBLE, selected.findViewById(R.id.pricelist_price).getVisibility());
		selected.performClick();
		assertEquals(View.GONE, breakdown.getVisibility());

		View star = selected.findViewById(R.id.pricelist_star);
		// The star toggles its drawable and the stored favourites; unstarring the only entry
		// leaves an empty string.
		star.performClick();
		assertEquals(R.drawable.ic_fav_full, shadowOf(star.getBackground()).getCreatedFromResId());
		assertEquals("KR010003", Storage.getInstance(app).getFavouriteTripcodes());
		star.performClick();
		assertEquals(R.drawable.ic_fav_stroke, shadowOf(star.getBackground()).getCreatedFromResId());
		assertEquals("", Storage.getInstance(app).getFavouriteTripcodes());

		// Ordering from a row first asks for personal data in a dialog.
		selected.findViewById(R.id.btn_order2).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.add_personal_data), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
