/*
 * Keeps the device's GCM registration id in private preferences, tied to the app version, and
 * mirrors it to the backend. checkGCMRegistration decides whether to register with GCM, adopt an
 * id GCM already holds, or send a known id to the server. register posts the id and version;
 * onTaskExecuted saves the id on an "ok" reply, and on any other reply it unregisters from GCM and
 * clears the stored id. The static regId carries the id between these calls.
 */
package sk.selraren.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;
import sk.selraren.utils.CommonUtilities;

public class GCMManager implements AsyncTaskResult {

	public static String PREFS_GCM_REGISTRATION_ID = "GCM_regId";
	public static String PREFS_APP_VERSION = "app_version";

	public static String GCM_REGISTRATION_ID = "regId";
	public static String regId = null;

	private final Context context;

	public GCMManager(Context context) {
		this.context = context;
	}

	public void checkGCMRegistration() {
		SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

		regId = settings.getString(PREFS_GCM_REGISTRATION_ID, null);

		// MIN_VALUE as the default makes an id stored without a version count as stale, because no
		// real version code equals it.
		int registeredVersion = settings.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = CommonUtilities.getAppVersion(context);

		// a stored id is not valid after an app update
		if (registeredVersion != currentVersion) {
			regId = null;
		}

		if (regId == null) {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			regId = GCMRegistrar.getRegistrationId(context);

			// An empty id from GCMRegistrar means the device has no GCM registration yet; the
			// result then arrives through GCMIntentService.onRegistered.
			if (regId.equals("")) {
				// Registers the device with GCM.
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				// An id that GCM already holds is marked registered and saved with the current
				// version, without contacting the backend.
				GCMRegistrar.setRegisteredOnServer(context, true);
				storeRegistrationIdOnDevice(context, regId);
			}

		} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
			register(regId);
		}
	}

	public void register(String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(GCM_REGISTRATION_ID, regId);
		params.put("version", String.valueOf(CommonUtilities.getAppVersion(context)));

		// onTaskExecuted only receives the response text, so the id is kept in the static field to
		// be saved there.
		GCMManager.regId = regId;

		new URLRequesterAsyncTask("http://travel-app.example/_app/register.php", params, this).execute();
	}

	public void unregister(String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "unregister");
		params.put(GCM_REGISTRATION_ID, regId);

		GCMManager.regId = null;
		// No callback is passed, so the server's reply is ignored and the local registered flag is
		// cleared at once.
		new URLRequesterAsyncTask("http://travel-app.example/_app/do.php", params, null).execute();
		
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	public static void storeRegistrationIdOnDevice(Context context, String regId) {
		SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_GCM_REGISTRATION_ID, regId);
		editor.putInt(PREFS_APP_VERSION, CommonUtilities.getAppVersion(context));

		editor.commit();
	}

	public static void removeRegistrationIdFromDevice(Context context) {
		SharedPreferences settings = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREFS_GCM_REGISTRATION_ID);
		editor.commit();
	}

	@Override
	public void onTaskExecuted(String response) {
		// Any reply other than exactly "ok" removes the registration both at GCM and on the
		// device.
		if (response.equals("ok")) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			storeRegistrationIdOnDevice(context, regId);
		} else {
			GCMRegistrar.unregister(context);
			removeRegistrationIdFromDevice(context);
		}
	}

}
