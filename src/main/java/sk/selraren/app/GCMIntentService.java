/*
 * Handles GCM push callbacks. Registration and unregistration are handed to GCMManager, and each
 * incoming message is dispatched on its numeric "type" extra. Type 1 replaces the stored notified
 * tripcodes with the message's "tripcodes" JSON and posts a notification that opens the favourites
 * screen. Type 2 broadcasts a refresh when the chat screen is on top, and otherwise posts a
 * notification that opens the chat screen. generateNotification follows the user's on/off and
 * sound preferences, fetches the icon from the given URL and falls back to the launcher icon if
 * that fails.
 */
package sk.selraren.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import sk.selraren.ui.ChatActivity;
import sk.selraren.ui.FavouritesActivity;
import sk.selraren.utils.Storage;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";

	private static final String RESPONSE_ICON = "icon";
	private static final String RESPONSE_MESSAGE = "title";
	private static final String RESPONSE_TYPE = "type";

	private static final int DATA_CHANGED_NOTIFICATION = 1;
	private static final int NEWS_NOTIFICATION = 2;

	public GCMIntentService() {
		// The string passed to the base class is the sender id whose messages this service
		// handles.
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMManager gcmManager = new GCMManager(context);
		gcmManager.register(registrationId);
	}

	/**
	 * Method called on device un registered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMManager gcmManager = new GCMManager(context);
			gcmManager.unregister(registrationId);
			
		} else {
			// This callback results from the unregister call made
			// when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// A missing or non-numeric type throws here, and the catch below drops the message
			// without notifying.
			int type = Integer.parseInt(intent.getExtras().getString(RESPONSE_TYPE));
			String icon = intent.getExtras().getString(RESPONSE_ICON);
			String message = intent.getExtras().getString(RESPONSE_MESSAGE);

			if (type == DATA_CHANGED_NOTIFICATION) {
				JSONObject tripcodes = new JSONObject(intent.getExtras().getString("tripcodes"));
				Storage storage = Storage.getInstance(this);

				// The old tripcodes are cleared first, so the stored set equals the latest push
				// instead of growing with each one.
				storage.removeNotifiedTripcodes();
				storage.addNotifiedTripcodes(tripcodes);
				generateNotification(context, message, icon, FavouritesActivity.class);
			} else if (type == NEWS_NOTIFICATION) {
				// When the chat screen is in front, a broadcast lets it refresh in place, so no
				// notification is shown; types other than 1 and 2 are ignored.
				if (ChatActivity.IS_ON_TOP) {
					Intent broadcastIntent = new Intent(ChatActivity.NEW_CHAT_MESSAGE_ACTION);
					context.sendBroadcast(broadcastIntent);
				} else {
					generateNotification(context, message, icon, ChatActivity.class);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	} 

	private static void generateNotification(Context context, String message, String icon,
			Class<?> actionClass) {

		// check whether should be notification shown
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Notifications are on by default when the preference has never been set.
		boolean notify = settings.getBoolean("notification_status", true);

		if (!notify) { 
			return;
		}

		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clean previous notifications
		mNotifyMgr.cancelAll();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(
				R.drawable.ic_stat_gcm).setContentTitle(
				context.getResources().getString(R.string.app_name)).setContentText(message);

		
		// When no sound has been chosen, the system default notification sound is used.
		String sound = settings.getString("notification_sound",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());

		mBuilder.setSound(Uri.parse(sound));

		// Load icon
		Bitmap bitmap;
		// This runs on the service's worker thread, so the blocking fetch is allowed here; any
		// failure, such as a null or malformed URL or a network error, falls back to the launcher
		// icon.
		try (InputStream content = (InputStream) new URL(icon).getContent()) {
			bitmap = BitmapFactory.decodeStream(content);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_launcher);
		}

		mBuilder.setLargeIcon(bitmap);
		mBuilder.setAutoCancel(true);

		Intent resultIntent = new Intent(context, actionClass);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		// Together with cancelAll above, the fixed id keeps at most one notification from this app
		// on screen, and each new one replaces the last.
		mNotifyMgr.notify(1, mBuilder.build());

	}
}
