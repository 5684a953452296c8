/*
 * Checks the tour filter screen: multi-choice options chosen on their own screen and kept in
 * preferences, the date picker's range and saved start date, and how an end date only two days
 * ahead and the reset menu clear values.
 */
package sk.selraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sk.selraren.app.R;
import sk.selraren.ui.ToursBrowserActivity;
import sk.selraren.ui.ToursFilterActivity;
import sk.selraren.ui.dialog.DatepickerFragment;

public class FilterTest extends Device {

	private ToursFilterActivity openFilter() throws Exception {
		return open(new Intent(app, ToursFilterActivity.class));
	}

	/**
	 * A hidden summary reads as an empty string.
	 */
	private static String summary(Activity filter, int id) {
		TextView view = (TextView) filter.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void pickedOptionsAreKeptAndApplyOpensResults() throws Exception {
		ToursFilterActivity filter = openFilter();
		filter.findViewById(R.id.traf_spinner).performClick();
		// The spinner starts its options screen for a result; the test opens that intent itself
		// and hands the result back through receiveResult.
		Intent pick = shadowOf(filter).getNextStartedActivityForResult().intent;
		Activity options = open(pick);
		ListView list = (ListView) options.findViewById(R.id.spinner_options_wrapper);
		// Rows 0 and 6 are checked; the filter shows them joined by ', ' and stores them joined by
		// ';'.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(6), 6, 6);
		options.findViewById(R.id.btn_spinner_options_confirm).performClick();
		shadowOf(filter).receiveResult(pick, Activity.RESULT_OK, shadowOf(options).getResultIntent());

		assertEquals("letecky z Bratislavy, autobusom", summary(filter, R.id.traf_spinner_params));
		assertEquals("letecky z Bratislavy;autobusom", userPrefs().getString("traf", null));
		// Reopening reads the stored choice back, and the options screen opens with both rows
		// checked.
		filter = openFilter();
		assertEquals("letecky z Bratislavy, autobusom", summary(filter, R.id.traf_spinner_params));
		filter.findViewById(R.id.traf_spinner).performClick();
		list = (ListView) open(shadowOf(filter).getNextStartedActivityForResult().intent).findViewById(R.id.spinner_options_wrapper);
		assertEquals(2, list.getCheckedItemCount());
		assertEquals(true, list.isItemChecked(6));

		ViewGroup form = (ViewGroup) filter.findViewById(R.id.traf_spinner).getParent();
		// The form's last child is the apply button, which starts the results screen.
		form.getChildAt(form.getChildCount() - 1).performClick();
		assertEquals(ToursBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void datePickerRunsFromTodayTo67DaysAhead() throws Exception {
		ToursFilterActivity filter = openFilter();
		filter.findViewById(R.id.datefrom_spinner).performClick();
		settle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		long now = day.getTimeInMillis();
		// The minimum is now to the minute; rounding to whole days lets the maximum, 67 days on,
		// fall at any hour.
		assertEquals(0, (now - dialog.getDatePicker().getMinDate()) / 60000);
		assertEquals(67, Math.round((dialog.getDatePicker().getMaxDate() - now) / 86400000.0));

		// Picking today + 10 days shows dd.MM. in the summary and saves the same day in tourstart
		// as milliseconds.
		day.add(Calendar.DATE, 10);
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(DatepickerFragment.formatCalendar(day, "dd.MM."), summary(filter, R.id.datefrom_spinner_params));
		day.setTimeInMillis(userPrefs().getLong("tourstart", 0));
		assertEquals(DatepickerFragment.formatCalendar(day, "dd.MM."), summary(filter, R.id.datefrom_spinner_params));
	}

	@Test
	public void staleEndDateIsClearedAndResetEmptiesTheFilter() throws Exception {
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 2);
		// An end date two days ahead is dropped on opening: its summary is empty and tourend is
		// reset to 0.
		userPrefs().edit().putString("destination", "Grécko").putLong("tourend", end.getTimeInMillis()).commit();
		ToursFilterActivity filter = openFilter();
		assertEquals("", summary(filter, R.id.dateto_spinner_params));
		assertEquals(0, userPrefs().getLong("tourend", -1));

		// Twenty days ahead, 2 + 18, is kept and shown.
		end.add(Calendar.DATE, 18);
		userPrefs().edit().putLong("tourend", end.getTimeInMillis()).commit();
		filter = openFilter();
		assertEquals(DatepickerFragment.formatCalendar(end, "dd.MM."), summary(filter, R.id.dateto_spinner_params));
		assertEquals("Grécko", summary(filter, R.id.destination_spinner_params));

		// Reset empties the summaries and the stored values: destination to an empty string,
		// tourend to 0.
		shadowOf(filter).clickMenuItem(R.id.menu_reset_filter);
		assertArrayEquals(new String[] {"", ""}, new String[] {summary(filter, R.id.destination_spinner_params),
				summary(filter, R.id.dateto_spinner_params)});
		assertEquals("", userPrefs().getString("destination", null));
		assertEquals(0, userPrefs().getLong("tourend", -1));
	}
}
