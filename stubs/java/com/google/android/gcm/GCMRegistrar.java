/*
 * Stand-in for the push-messaging client library's GCMRegistrar, which no registry serves.
 * The push service is not rebuilt: registration ids are made on the device, and the
 * REGISTRATION intent is delivered to the app's receiver as the service would deliver it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device here can receive push messages. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest lacks the C2D_MESSAGE permission or the push receiver. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
			for (ActivityInfo receiver : pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers) {
				if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
					return;
				}
			}
		} catch (Exception e) {
			// missing permission or no receivers at all
		}
		throw new IllegalStateException("Manifest of " + packageName + " is not set up for push messages");
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(INTENT_REGISTRATION)
				.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(INTENT_REGISTRATION)
				.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/** Nothing is registered per context here, so nothing is released. */
	public static void onDestroy(Context context) {
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent.addCategory(context.getPackageName()));
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
