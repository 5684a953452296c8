/*
 * Drives the chat screen: the greeting a new device receives, sending a message, keeping a draft
 * when another message arrives, opening a tour linked in a message, and sending a pending order
 * exactly once.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import sk.selraren.app.R;
import sk.selraren.ui.ChatActivity;

public class ChatTest extends Device {

	private static String message(ListView news, int row) {
		return ((TextView) news.getChildAt(row).findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void messagesAreSentShownAndTheirToursOpen() throws Exception {
		launch().findViewById(R.id.home_button3).performClick();
		ChatActivity chat = next();
		ListView news = (ListView) chat.findViewById(R.id.news_wrapper);
		assertEquals(1, news.getCount()); // the agency's greeting
		// Showing the greeting stores its timestamp, to the minute, under last_chat_msg.
		String greeted = userPrefs().getString("last_chat_msg", "");
		assertTrue(greeted.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		((ViewGroup) chat.findViewById(R.id.new_message).getParent()).getChildAt(1).performClick();
		// With the field empty, the send button (the field's sibling at index 1) only shows a
		// toast and no msg request reaches the backend.
		assertEquals(app.getString(R.string.empty_chat_message), ShadowToast.getTextOfLatestToast());
		assertNull(request("action=msg"));

		((EditText) chat.findViewById(R.id.new_message)).setText("Je v hoteli bazén?");
		((ViewGroup) chat.findViewById(R.id.new_message).getParent()).getChildAt(1).performClick();
		assertEquals(app.getString(R.string.sending), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("", ((EditText) chat.findViewById(R.id.new_message)).getText().toString());
		assertTrue(request("action=msg").contains("msg=Je v hoteli bazén?"));
		news = (ListView) chat.findViewById(R.id.news_wrapper);
		assertEquals("Je v hoteli bazén?", message(news, 1));
		assertTrue(news.getChildAt(1).getBackground() instanceof ColorDrawable); // own message
		assertNull(news.getChildAt(0).getBackground());

		assertEquals(View.VISIBLE, news.getChildAt(0).findViewById(R.id.show_more).getVisibility());
		// The greeting links a tour: its code markup is kept out of the shown text, the row offers
		// show_more, and tapping the row opens that tour.
		assertFalse(message(news, 0).contains("[{"));
		((EditText) chat.findViewById(R.id.new_message)).setText("A parkovanie");
		app.sendBroadcast(new Intent(ChatActivity.NEW_CHAT_MESSAGE_ACTION)); // the agency answers meanwhile
		settle();
		// A message arriving mid-typing reloads the list but leaves the unsent draft in the field.
		assertEquals("A parkovanie", ((EditText) chat.findViewById(R.id.new_message)).getText().toString());
		news.getChildAt(0).performClick();
		assertEquals("KR010001", shadowOf(app).getNextStartedActivity().getStringExtra("tripcode"));
	}

	@Test
	public void aPendingOrderIsSentOnce() throws Exception {
		launch();
		open(new Intent(app, ChatActivity.class).putExtra("order_description", "Objednávka [{KR010001}]"));
		// The order description from the intent rides on the first news request; after pause and
		// resume the next news request carries no msg, so it goes once.
		assertTrue(request("action=news").contains("msg=Objednávka"));
		newRequests();
		last.pause().resume();
		settle();
		assertFalse(request("action=news").contains("msg="));
	}
}
