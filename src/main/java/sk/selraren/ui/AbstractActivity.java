/*
 * Base activity for the screens. It checks GCM registration on creation and records whether that
 * failed, and trims the shared image cache on low memory. It can also replace the content with a
 * warning layout. It supplies a common action-bar menu whose items start the matching screens.
 */
package sk.selraren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.reflect.Field;

import sk.selraren.app.GCMManager;
import sk.selraren.app.R;
import sk.selraren.utils.CommonUtilities;
import sk.selraren.utils.LmLruCache;

public abstract class AbstractActivity extends ActionBarActivity {
	private boolean GCMEnabled = true;
	
	@Override 
	public void onCreate(Bundle state) {
		try {
		     // Loads the AsyncTask class from the UI thread before any task is created, so its
		     // static members are initialised here.
		     Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}	
		super.onCreate(state);

		try {
			// A throw only clears the GCM flag; the activity continues without it.
			new GCMManager(this).checkGCMRegistration();
		} catch (Exception e) {
			e.printStackTrace();
			GCMEnabled = false;
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LmLruCache.getInstance().onLowMemory();
	}
	
	public boolean isEnabledGCM() {
		return GCMEnabled;
	}
	
	public void openWarningMessage(int msgResource, String... append) {
		setContentView(R.layout.warning_message);
		TextView message = (TextView)findViewById(R.id.warning_msg);
		message.setText(msgResource);
		// With no extra arguments, append is an empty array, not null, so the blank-line separator
		// is still added; concatenating the fromHtml result into a String drops its styling.
		if (append != null) {
			message.append("\n\n"+Html.fromHtml(CommonUtilities.joinStringArray(append, "")));
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
		switch (item.getItemId()) {
	        case R.id.action_home:
	            intent = new Intent(getApplicationContext(), HomeActivity.class);
	            break;
	        case R.id.action_browse:
	            intent = new Intent(getApplicationContext(), ToursFilterActivity.class);
	            break;
	        case R.id.action_fav:
				intent = new Intent(getApplicationContext(), FavouritesActivity.class);
				break;
			case R.id.action_chat:
				intent = new Intent(getApplicationContext(), ChatActivity.class);
	            break;
			case R.id.action_settings:
				intent = new Intent(getApplicationContext(), SettingsActivity.class);
				break;
			case R.id.action_contacts:
				intent = new Intent(getApplicationContext(), ContactActivity.class);
				intent.putExtra("class", this.getClass().getName());
				// getField finds only public fields, so tripcode is passed only when the current
				// activity declares a public "tripcode"; otherwise the extra is silently omitted.
				try  
				{
					Field field = this.getClass().getField("tripcode");
					String code = (String)field.get(this);
					intent.putExtra("tripcode", code);
				}  
				catch (Exception e)  
				{
				}
				break;
			// Unknown ids go to the superclass, while handled ids start their activity and report
			// true.
			default:
				return super.onOptionsItemSelected(item);				
		}
		startActivity(intent);          
        return true;
    }
}
