/*
 * Drives the order dialog of the tour detail screen: each confirm call fills one field, presses OK
 * and reads the newest toast. Fields keep earlier input, so the expected toasts trace the order of
 * checks: adults count, children ages, phone, then name. The dialog stays open on each failure and
 * closes when all fields pass, after which the order goes out as a chat message.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.selraren.app.R;
import sk.selraren.ui.TourDetailActivity;

public class OrderTest extends Device {

	/** Types value into field and confirms; gives the toast shown. */
	private static String confirm(AlertDialog dialog, int field, String value) {
		((EditText) dialog.findViewById(field)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void fieldsAreCheckedInOrderThenTheChatSendsTheOrder() throws Exception {
		launch();
		open(new Intent(app, TourDetailActivity.class).putExtra("tripcode", "KR010001")).findViewById(R.id.btn_order).performClick();
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ages "4;9" are invalid too, yet the empty adults count is reported first; once adults is
		// "2", the semicolon in the ages fails next.
		assertEquals(app.getString(R.string.adults_count_validation_error), confirm(dialog, R.id.children_ages, "4;9"));
		assertEquals(app.getString(R.string.children_ages_validation_error), confirm(dialog, R.id.adults_count, "2"));
		assertEquals(app.getString(R.string.phone_number_validation_error), confirm(dialog, R.id.children_ages, "4, 9"));
		assertEquals(app.getString(R.string.customer_name_validation_error), confirm(dialog, R.id.phone_number, "+421 900 123 456"));
		assertTrue(dialog.isShowing());
		confirm(dialog, R.id.customer_name, "Jana Novakova");
		assertFalse(dialog.isShowing());

		next();
		String order = request("action=news");
		// The departure date sits between the two checked pieces and is not fixed by the test, so
		// the message is matched in two parts.
		assertTrue(order, order.contains("msg=Objednávka [{KR010001}] Hotel Minos Beach, odchod "));
		assertTrue(order, order.contains(", dospelí: 2, deti vo veku 4, 9, telefón: +421 900 123 456, meno: Jana Novakova"));
	}
}
