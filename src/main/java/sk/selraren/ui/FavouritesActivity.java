/*
 * Lists the user's saved tours. onCreate sends the stored favourite tripcodes with action "rcms",
 * and the callback builds the list. Tours with a "TRIPCODE_" key in UserPrefs are marked
 * "changed", which TourArrayAdapter shows as the unread icon, and opening a tour clears that mark.
 * EndlessScrollListener reuses the same params and total count for further pages. Deleting one
 * favourite or all of them restarts the activity to fetch the list again.
 */
package sk.selraren.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.selraren.app.EndlessScrollListener;
import sk.selraren.app.GCMManager;
import sk.selraren.app.R;
import sk.selraren.app.TourArrayAdapter;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;
import sk.selraren.utils.Storage;

public class FavouritesActivity extends AbstractActivity implements AsyncTaskResult {
	private ListView toursWrapper;
	private TourArrayAdapter adapter;
	private View loader;
	/**
	 * Built once in onCreate and shared with EndlessScrollListener for the follow-up page
	 * requests.
	 */
	private HashMap<String, String> params;
	/**
	 * Filled synchronously by checkChanges before the request starts, so it is complete when the
	 * callback runs.
	 */
	private List<String> changedTripcodes = new ArrayList<String>();
	/**
	 * Removes the loading footer when a LOADING_MESSAGE_ACTION broadcast arrives.
	 */
	private final BroadcastReceiver mHandleLoadingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	toursWrapper.removeFooterView(loader);
        	toursWrapper.invalidate();
        }
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		registerReceiver(mHandleLoadingMessageReceiver,
	            new IntentFilter(EndlessScrollListener.LOADING_MESSAGE_ACTION));
        
		LayoutInflater mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused as the list footer.
        loader = mInflater.inflate(R.layout.loader, null); 

		params = new HashMap<String, String>();
		params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
		params.put("tripcodes", Storage.getInstance(this).getFavouriteTripcodes());
		params.put("action", "rcms");
		
		checkChanges();
		
        URLRequesterAsyncTask requestManager = 
        	new URLRequesterAsyncTask("http://tours.example/_app/do.php",params,this);
        requestManager.execute();
	}
    
    private void checkChanges() {
		SharedPreferences settings = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);		
		Map<String, ?> map = settings.getAll();		
		for(String key:map.keySet()) {
			// Only keys starting with the prefix count, for example "TRIPCODE_AB12" yields "AB12".
			if (key.indexOf("TRIPCODE_") == 0) {
				String tripcode = key.substring("TRIPCODE_".length());
				changedTripcodes.add(tripcode);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleLoadingMessageReceiver);
		super.onDestroy();
	}
	
    //callback
    @Override
	public void onTaskExecuted(String response) {
    	// Swaps the splash layout for the list layout before parsing; any failure below swaps it
    	// again for the warning.
    	setContentView(R.layout.browser);
        toursWrapper = (ListView)findViewById(R.id.tours_wrapper);
          
        try {
            JSONObject json = new JSONObject(response);
            JSONArray tours = json.getJSONArray("tours");
            
            int toursCount = json.optInt("count");
            // An empty list replaces the screen with the empty-favourites message.
            if (tours.length() == 0) {
            	openWarningMessage(R.string.empty_savebox_message);
            }
            
            // The footer appears only when the server's count exceeds the rows received, for
            // example count 25 with 10 rows; it is added before setAdapter, which older ListView
            // versions require.
            if (toursCount > tours.length()) {
            	toursWrapper.addFooterView(loader, null, false);
            }
            
            List<JSONObject> data = new ArrayList<JSONObject>();
            
            for(int i = 0; i < tours.length(); i++) {
            	// Each tour's fields sit under "data", and "changed" is set when its tripcode was
            	// collected by checkChanges.
            	JSONObject obj = tours.optJSONObject(i).optJSONObject("data");
            	obj.put("changed", changedTripcodes.contains(obj.getString("tripcode")));
            	
            	data.add(obj);
            }
            
            adapter = new TourArrayAdapter(this, R.layout.tour_row, data);
            toursWrapper.setAdapter(adapter);
            
            EndlessScrollListener scrollListener = new EndlessScrollListener(getApplicationContext(), toursWrapper, toursCount, params);
            toursWrapper.setOnScrollListener(scrollListener);
            
            
            toursWrapper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View view,
			        int position, long id) {
			    	// Clears the mark in memory and redraws; rows are inflated fresh, so the
			    	// redrawn row no longer sets the unread icon.
			    	if (adapter.getItem(position).optBoolean("changed")) {
			    		try {
			    			adapter.getItem(position).put("changed", false);
			    			adapter.notifyDataSetChanged();	
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    	}
			    	
			    	String tripcode = adapter.getItem(position).optString("tripcode");
			    	final Storage storage = Storage.getInstance(getApplicationContext());
					// Also drops the stored notification for this tripcode before the detail
					// screen opens.
					storage.removeNotifiedTripcode(tripcode);
			    	
			    	Intent intent = new Intent(getApplicationContext(), TourDetailActivity.class);
			    	intent.putExtra("tripcode", tripcode);        
					startActivity(intent);
			    }
			});
            
            // Long-press on a row opens the favourites context menu.
            registerForContextMenu(toursWrapper);
            
        } catch (Exception ex) {
        	openWarningMessage(R.string.server_connection_failure);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_fav_context, menu);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.fav_delete:
            	String tripcode = adapter.getItem(info.position).optString("tripcode");
        		Storage storage = Storage.getInstance(this);
        		storage.removeTripcodeFromFavourites(tripcode);
        		
        		// Restarting with the same intent reruns onCreate, so the list is fetched again
        		// with the updated favourites.
        		finish();
        		startActivity(getIntent());
        		
                break;
            default:
            	result = super.onContextItemSelected(item);
            	break;
        }
        
        return result;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_fav, menu);
	    // Returns true without calling super, so only the favourites menu is inflated here;
	    // unhandled ids still reach AbstractActivity's handler.
	    return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
	    switch (item.getItemId()) {
	        case R.id.menu_delete_fav:
	            // Asks for confirmation before removing all favourites; cancelling only closes the
	            // dialog.
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.delete_fav)
	                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   Storage storage = Storage.getInstance(getApplicationContext());
	               	    
	                    	   storage.removeFavourites();
	                    	   
	                    	   finish();
	                   		   startActivity(getIntent());
	                       }
	                   })
	                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                           // User cancelled the dialog
	                       }
	                   });
	            builder.create();
	            
	            builder.show();
	            result = true;
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
}
