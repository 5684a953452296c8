/*
 * Home screen with buttons that open the other screens, a notice when push messaging is not
 * enabled, and a chat button that is highlighted when the server reports a chat time newer than
 * the one stored locally. onCreate sends the last-message request, and the reply arrives in
 * onTaskExecuted, which compares it with the saved value.
 */
package sk.selraren.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import sk.selraren.app.GCMManager;
import sk.selraren.app.R;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;
import sk.selraren.utils.CommonUtilities;

public class HomeActivity extends AbstractActivity implements AsyncTaskResult {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		if (!isEnabledGCM()) {
			TextView tv = (TextView) findViewById(R.id.home_info);
			tv.setText(R.string.gcm_missing_error);
			tv.setVisibility(View.VISIBLE);
		}
		
		checkLastChatAccessTime();
		
	}
	
	private void checkLastChatAccessTime() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "last-msg");
        params.put("version", String.valueOf(CommonUtilities.getAppVersion(this)));
        // Sends whatever push registration id the static GCMManager field holds at this moment.
        params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
        
        URLRequesterAsyncTask task = new URLRequesterAsyncTask(
        		"https://tours.example/_app/do.php", params, this);
        task.execute();
	}

	public void onTaskExecuted(String response) {
		SharedPreferences sp = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		String lastAccessTime = sp.getString("last_chat_msg", "0000-00-00 00:00");
		
		// This is a plain string comparison. It orders times correctly only when both use the same
		// fixed-width year-month-day hour:minute layout as the default. The all-zero default sorts
		// before any real time in that layout, so with nothing stored a real reply highlights the
		// button.
		if (response.compareTo(lastAccessTime) > 0) {
			Button chatLink = (Button) findViewById(R.id.home_button3);
			chatLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_chat_highlight, 0, 0, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	protected void onDestroy() {
        // Lets the push registration library clean up what it holds for the application context
        // before the activity is destroyed.
        GCMRegistrar.onDestroy(getApplicationContext());
        super.onDestroy();
	}

	/**
	 * These are click handlers named from the layout, and each one starts a single screen:
	 * openBrowser starts the tour filter, and openNews starts the chat screen.
	 */
	public void openBrowser(View view) {
		Intent i = new Intent(getApplicationContext(),
				ToursFilterActivity.class);
		startActivity(i);
	}

	public void openRecommendations(View view) {
		Intent i = new Intent(getApplicationContext(), FavouritesActivity.class);
		startActivity(i);

	}

	public void openNews(View view) {
		Intent i = new Intent(getApplicationContext(), ChatActivity.class);
		startActivity(i);
	}
	
	public void openSettings(View view) {
		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(i);
	}
	
	public void openContacts(View view) {
		Intent i = new Intent(getApplicationContext(), ContactActivity.class);
		startActivity(i);
	}
}
