/*
 * Checks the app's push handling: registration ids stored and sent to the backend, unregistration
 * after a refused registration, and notifications for data changes (type "1") and chat messages
 * (type "2"). push imitates the push service by broadcasting a RECEIVE intent with the package
 * name as category, the form GCMRegistrar.deliver also uses, which GCMBroadcastReceiver forwards
 * to the app's GCMIntentService. notification gives the first posted notification or null, and
 * opens tells which activity tapping it starts.
 */
package sk.selraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

import sk.selraren.app.GCMManager;
import sk.selraren.ui.ChatActivity;
import sk.selraren.ui.FavouritesActivity;

public class PushTest extends Device {

	/** The push service's part: a message to the app's receiver. */
	private void push(String type, String tripcodes, String icon) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("type", type).putExtra("title", "Novinka").putExtra("tripcodes", tripcodes).putExtra("icon", icon));
		settle();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returning null when nothing was posted lets tests assert that a push stayed silent.
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	private String opens(Notification notification) {
		// The activity is read from the intent wrapped in the notification's PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void firstStartRegistersAndLaterStartsReuseTheId() throws Exception {
		launch();
		String regId = userPrefs().getString(GCMManager.PREFS_GCM_REGISTRATION_ID, null);
		assertNotNull(request("/register.php?regId=" + regId));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertFalse(ask("action=last-msg&regId=" + regId).isEmpty()); // the backend knows the device

		// Requests recorded so far are set aside, so the check below concerns only the second
		// launch.
		newRequests();
		launch();
		assertEquals(regId, GCMManager.regId);
		assertNull(request("register.php"));
	}

	@Test
	public void anyReplyButOkUnregistersAndForgets() throws Exception {
		launch();
		String regId = GCMManager.regId;
		new GCMManager(app).register(""); // register.php refuses an empty id
		settle();
		// The empty id in GCMRegistrar comes from GCMBaseIntentService, which writes "" before
		// calling onUnregistered.
		assertFalse(userPrefs().contains(GCMManager.PREFS_GCM_REGISTRATION_ID));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertNotNull(request("action=unregister")); // onUnregistered told the backend
		assertEquals("", ask("action=last-msg&regId=" + regId));
	}

	@Test
	public void dataChangeStoresTripcodesAndNotificationOpensFavourites() throws Exception {
		launch();
		push("1", "{\"KR010001\": 1}", "http://www.agency.example/foto/kr01a_64x64.jpg");
		// Each tripcode in the JSON is stored under TRIPCODE_ plus the code, with its count as the
		// value.
		assertEquals(1, userPrefs().getInt("TRIPCODE_KR010001", 0));
		assertEquals(FavouritesActivity.class.getName(), opens(notification()));
		assertEquals("Novinka", shadowOf(notification()).getContentText());
		assertNotNull(request("/foto/kr01a_64x64.jpg")); // large icon
	}

	@Test
	public void chatMessageRefreshesOpenChatElseNotificationOpensChat() throws Exception {
		launch();
		open(new Intent(app, ChatActivity.class));
		newRequests(); // opening the chat asked for the news already
		push("2", null, null);
		// While the chat is open, a chat push reloads its news instead of posting a notification;
		// once the chat is paused, the same push posts one that opens the chat.
		assertNull(notification());
		assertNotNull(request("action=news"));

		last.pause();
		push("2", null, null);
		assertEquals(ChatActivity.class.getName(), opens(notification()));
	}

	@Test
	public void notificationsFollowSettings() throws Exception {
		launch();
		settings().edit().putBoolean("notification_status", false).commit();
		push("1", "{\"KR010001\": 1}", null);
		assertNull(notification());

		settings().edit().putBoolean("notification_status", true).commit();
		push("1", "{\"KR010001\": 1}", null);
		// With notification_sound unset the system default sound is used; a stored URI string
		// replaces it.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification().sound);
		settings().edit().putString("notification_sound", "content://media/internal/audio/media/7").commit();
		push("1", "{\"KR010001\": 1}", null);
		assertEquals("content://media/internal/audio/media/7", notification().sound.toString());
	}
}
