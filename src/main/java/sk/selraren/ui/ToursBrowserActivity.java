/*
 * Shows the list of tours that match the saved search. onCreate shows a splash layout, adds
 * action=browse to the search parameters from Storage and sends them in a background request. The
 * reply comes back in onTaskExecuted, which switches to the browser layout, fills the ListView
 * from the JSON "tours" array and hands paging to EndlessScrollListener. Tapping a row opens
 * TourDetailActivity. The loader footer stays visible until EndlessScrollListener broadcasts
 * LOADING_MESSAGE_ACTION. The sort menu stores a sort key and restarts the activity so the whole
 * request runs again.
 */
package sk.selraren.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.selraren.app.EndlessScrollListener;
import sk.selraren.app.HotelArrayAdapter;
import sk.selraren.app.R;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.URLRequesterAsyncTask;
import sk.selraren.utils.Storage;

public class ToursBrowserActivity extends AbstractActivity implements AsyncTaskResult{

	private ListView toursWrapper;
	private View loader;
	/**
	 * Filled in onCreate and reused by EndlessScrollListener, so later page requests carry the
	 * same search values and "action".
	 */
	private HashMap<String, String> params;
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        
        // Registered here and unregistered in onDestroy; the two calls must stay paired for the
        // activity's lifetime.
        registerReceiver(mHandleLoadingMessageReceiver, new IntentFilter(EndlessScrollListener.LOADING_MESSAGE_ACTION));
        
        // inflate loader layout
        LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		// Inflated once and reused as the list footer; onTaskExecuted adds it and the receiver
		// removes it.
		loader = mInflater.inflate(R.layout.loader, null);
		
		// get parametres for browse - load tours
		Storage storage = Storage.getInstance(this);
		
        params = storage.getSearchParams();
        // This writes into the map returned by Storage, and the same map is later handed to
        // EndlessScrollListener.
        params.put("action", "browse");
        
        // Passing this as the callback means the reply is handled in onTaskExecuted.
        new URLRequesterAsyncTask("http://tours.example/_app/do.php", params, this).execute();
    }
   
   	/**
	 * Callback receiver called from EndlessScrollListener to handle loading indicator
	 */
	private final BroadcastReceiver mHandleLoadingMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Works on the list that onTaskExecuted assigns, so it depends on the first reply having
		  // been handled.
		  toursWrapper.removeFooterView(loader);
		  toursWrapper.invalidate();
	  }
	};
   
   	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleLoadingMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_browser, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
            case R.id.menu_sort:
            	
            	// Indexed by the dialog's chosen position, so its order must match
            	// R.array.sort_options; for example, position 1 stores "min_price".
            	final String[] sort = {"min_tourstart", "min_price", "max_discount"};
            	
            	new AlertDialog.Builder(this)
        		.setTitle(R.string.menu_sort_title)
        		.setItems(R.array.sort_options, new DialogInterface.OnClickListener() {

        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// set settings to keep sorting of list
        				Storage storage = Storage.getInstance(getApplicationContext());
        				storage.setBrowserSort(sort[which]);
        				
        				// reload activity for new results
        				finish();
        				// Relaunching with the same intent runs onCreate again, which sends a new
        				// browse request.
        				startActivity(getIntent());
        				
        			}
        		})
        		.show();
        		return true;
        
            default:
                return super.onOptionsItemSelected(item);
        }
    }
   
   @Override
	public void onTaskExecuted(String response) {
		
		// set the result screen
		setContentView(R.layout.browser);
		
		// The list exists only once the browser layout has been set on the line above.
		toursWrapper = (ListView) findViewById(R.id.tours_wrapper);
		
		try {
			JSONObject json = new JSONObject(response);
			
			// A reply without "tours" throws here and warns of the connection below.
			final JSONArray tours = json.getJSONArray("tours");
			
			// optInt returns 0 when "count" is missing, so in that case no loader footer is added.
			int toursCount = json.optInt("count");
			
			// show the list when there are results
    		if (tours.length() > 0){
    			
    			List<JSONObject> data = new ArrayList<JSONObject>();
    			
    			for (int i = 0; i < tours.length(); i++) {
    				JSONObject obj = tours.optJSONObject(i).optJSONObject("data");
    				
    				data.add(obj);
    			}
    				
    			// A footer is added only when more tours exist than arrived in this page. For
    			// example, count 45 with 20 tours adds it.
    			if (toursCount > tours.length()){
    				
    				// add loader
    				toursWrapper.addFooterView(loader, null, false);
    			}
    				
    			final HotelArrayAdapter adapter = new HotelArrayAdapter(this, R.layout.hotel_row, data);
    			
    			// assign adapter to listview
    			toursWrapper.setAdapter(adapter);
    			// Gets the total count and the shared params so that scrolling can fetch the next
    			// pages.
    			toursWrapper.setOnScrollListener(new EndlessScrollListener(getApplicationContext(), toursWrapper, toursCount, params));
    			
    			// show tour detail on selected item
    			toursWrapper.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					Intent intent = new Intent(getApplicationContext(), TourDetailActivity.class);
    					
    					// The adapter holds the "data" objects gathered above, so "tripcode" is
    					// read from those objects, not from the outer tour entries.
    					String tripcode = adapter.getItem(position).optString("tripcode");
    					
    					intent.putExtra("tripcode", tripcode);
    					intent.putExtra("filter", true);
    					
    					startActivity(intent);
    					
    				}
    			});
    			
    		} else
    			openWarningMessage(R.string.empty_results_message, json.optString("hint"));
    		
		}catch (JSONException e) {
        	
        	// open warning message
			openWarningMessage(R.string.server_connection_failure);
        }
		
		
	}

}
