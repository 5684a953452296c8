/*
 * Preference screen built entirely from the preferences XML resource. The public key constants
 * name preference entries, so other code can read the stored values under the same keys.
 */
package sk.selraren.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import sk.selraren.app.R;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	public final static String KEY_SETTINGS_NOTIFICATIONS = "notification_status";
	public final static String KEY_SETTINGS_NOTIFICATION_SOUND = "notification_sound";
	public final static String KEY_SETTINGS_DISPLAY_IMAGES = "display_images_status";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

	}

}
