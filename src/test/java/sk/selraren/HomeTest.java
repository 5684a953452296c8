/*
 * Checks the home screen: where each button leads, the chat icon's unread highlight, and the
 * notice shown when push messaging isn't available.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import sk.selraren.app.R;
import sk.selraren.ui.ChatActivity;

public class HomeTest extends Device {

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		ViewGroup buttons = (ViewGroup) launch().findViewById(R.id.home_button3).getParent();
		List<String> opened = new ArrayList<String>();
		// Child 0 of the button row is skipped; each other child, clicked in order, must start its
		// screen.
		for (int i = 1; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).performClick();
			opened.add(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(Arrays.asList("sk.selraren.ui.ToursFilterActivity", "sk.selraren.ui.FavouritesActivity",
				"sk.selraren.ui.ChatActivity", "sk.selraren.ui.SettingsActivity", "sk.selraren.ui.ContactActivity"), opened);
	}

	@Test
	public void chatButtonHighlightedWhileTheNewestMessageIsUnread() throws Exception {
		launch(); // registers, and the agency greets the new device
		// A second launch shows the highlighted chat icon while the greeting is unread; after the
		// chat opens, the icon has no drawable and chatIcon gives 0.
		assertEquals(R.drawable.ic_action_chat_highlight, chatIcon(launch()));
		open(new Intent(app, ChatActivity.class)); // reads it
		assertEquals(0, chatIcon(launch()));
	}

	private static int chatIcon(Activity home) {
		Button chat = (Button) home.findViewById(R.id.home_button3);
		// Returns the resource id of the button's left drawable, or 0 when it has none.
		return chat.getCompoundDrawables()[0] == null ? 0 : shadowOf(chat.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void pushMessagingMissingIsShown() throws Exception {
		// Clearing the package's declared permissions makes the home screen show the push
		// messaging error.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).permissions = null;
		TextView info = (TextView) launch().findViewById(R.id.home_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(app.getString(R.string.gcm_missing_error), info.getText().toString());
	}
}
