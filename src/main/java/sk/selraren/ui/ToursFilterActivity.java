/*
 * Lets the user set a tour search filter and keeps it in the "UserPrefs" shared preferences.
 * onCreate reads five multi-choice lists, stored as strings joined with ";", and two dates stored
 * as millis, where 0 means unset. Each list row opens SpinnerOptionsActivity. The result is
 * written back by reflection into the field named by the returned key. Each date row opens a
 * DatepickerFragment, whose choice arrives in onDateSet. After any change, the summary rows are
 * refreshed and saveSettings rewrites every key. applyFilter then opens ToursBrowserActivity.
 */
package sk.selraren.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

import sk.selraren.app.R;
import sk.selraren.ui.dialog.DatepickerFragment;
import sk.selraren.utils.CommonUtilities;

public class ToursFilterActivity extends AbstractActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * The five list keys equal the names of the fields declared below ("dur" included).
	 * onActivityResult relies on this to find the field with reflection, so renaming either one
	 * breaks saving.
	 */
	public final static String
		KEY_DESTINATION = "destination",
		KEY_CATEGORY =  "category",
		KEY_TRAF = "traf",
		KEY_BOARD= "board",
		KEY_DURATION = "dur",
		KEY_TOURSTART = "tourstart",
		KEY_TOUREND = "tourend",
		KEY_DATES = "date";
	
	// string delimiter in shared preferences
	public static String delimiter = ";";
	
	// activity response code
	private static final int PICK_SPINNER_REQUEST = 1;
	
	// extra values
	public final static String EXTRA_PARAM_KEY = "key",
			EXTRA_PARAM_VAL = "val", 
			EXTRA_ARRAY_RESOURCE = "params",
			EXTRA_SPINNER_RESOURCE = "spinner";
	
	// array of selected filter items
	private String[] destination, category, traf, board, dur;
	/**
	 * A null value means that no date is chosen; it is saved as 0.
	 */
	private Calendar tourstart, tourend;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);
        
     // get last search values
       	SharedPreferences settings = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        
        String dests = settings.getString(KEY_DESTINATION, "");
    	
    	// An empty stored string splits into a one-element array that holds an empty string, not
    	// into an empty array.
    	destination = dests.split(delimiter);
    	category = settings.getString(KEY_CATEGORY, "").split(delimiter);
    	traf = settings.getString(KEY_TRAF, "").split(delimiter);
    	board = settings.getString(KEY_BOARD, "").split(delimiter);
    	dur = settings.getString(KEY_DURATION, "").split(delimiter);
    	
    	long milis = settings.getLong(KEY_TOURSTART, 0);
    	// A stored value of 0 or less leaves the date null.
    	if (milis > 0){
    		tourstart = Calendar.getInstance();
    		tourstart.setTimeInMillis(milis);
    	}
    	
    	milis = settings.getLong(KEY_TOUREND, 0);
    	if (milis > 0){
    		tourend = Calendar.getInstance();
    		tourend.setTimeInMillis(milis);
    	}
    	
    	// This gets the stored end millis, which is 0 when no end date was saved.
    	checkDateInterval(milis);
    	
     	updateArraySpinners();
    	updateDatepickerSpinners();
    }
    
    /**
     * Clears the stored end date when it falls earlier than six days from now, both in preferences
     * and in the field. For example, a stored 0 is always less than today plus six days, so the
     * field is set to null. It must run after tourend is loaded, or the loaded value would win.
     */
    private void checkDateInterval(long milis){
    	
    	Calendar today = Calendar.getInstance();
    	today.add(Calendar.DATE, 6);
    	
    	if(today.getTimeInMillis() > milis){
    		
    		// need to reset olds settings
    		SharedPreferences settings = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putLong(KEY_TOUREND, 0);
    		editor.commit();
    		
    		tourend = null;
    		
    	}
    }
    
    /**
     * Bound to the filter rows by their view ids. List rows fill res and the other values and
     * start SpinnerOptionsActivity. Date rows show a picker tagged with the date key, and res
     * stays 0.
     */
    public void openSpinner(View view) {
    	int res = 0, spinnerId = 0;
    	String[] vals = null;
    	String key = null;
    	
    	switch (view.getId()){
    	case R.id.destination_spinner: 
    		res = R.array.destination_array;
    		spinnerId = R.id.destination_spinner;
    		vals = destination;
    		key = KEY_DESTINATION;
    		break;
    	case R.id.category_spinner: 
    		res = R.array.category_array;
    		spinnerId = R.id.category_spinner;
    		vals = category;
    		key = KEY_CATEGORY;
    		break;
    	case R.id.traf_spinner:
    		res = R.array.traf_array;
    		spinnerId = R.id.traf_spinner;
    		vals = traf;
    		key = KEY_TRAF;
    		break;
    	case R.id.board_spinner:
    		res = R.array.board_array;
    		spinnerId = R.id.board_spinner;
    		vals = board;
    		key = KEY_BOARD;
    		break;
    	case R.id.duration_spinner:
    		res = R.array.duration_array;
    		spinnerId = R.id.duration_spinner;
    		vals = dur;
    		key = KEY_DURATION;
    		break;
    	case R.id.datefrom_spinner:
    		DialogFragment dateFrom = new DatepickerFragment().setCalendar(tourstart);
    		dateFrom.show(getSupportFragmentManager(), KEY_TOURSTART);
    		break;
    	case R.id.dateto_spinner:
    		DialogFragment dateTo = new DatepickerFragment().setCalendar(tourend);
    		dateTo.show(getSupportFragmentManager(), KEY_TOUREND);
    		break;
    	}
    	
    	// handle classic spinner
    	if (res > 0){
    		// Sends the array resource, the row id, the field key and the current selection, so
    		// the options screen can start with the existing choices.
    		Intent intent = new Intent(getApplicationContext(), SpinnerOptionsActivity.class);
			intent.putExtra(EXTRA_ARRAY_RESOURCE, res);
			intent.putExtra(EXTRA_SPINNER_RESOURCE, spinnerId);
			intent.putExtra(EXTRA_PARAM_KEY, key);
			intent.putExtra(EXTRA_PARAM_VAL, vals);
			
			startActivityForResult(intent, PICK_SPINNER_REQUEST);
  	    }
    }
    
    // need to save each new value from popup activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Results for other request codes, or cancelled results, are ignored and leave the filter
    	// unchanged.
    	if (requestCode == PICK_SPINNER_REQUEST && resultCode == RESULT_OK){
    		
    		String key = data.getStringExtra(EXTRA_PARAM_KEY);
    		
    		// The returned key names a field of this class. If getDeclaredField fails, the
    		// exception is only printed, and both the fields and the saved settings stay as they
    		// were.
    		Class<?> c = getClass();
    		
    		try {
    			// the key is also the name of the field holding the selection
    			Field field = c.getDeclaredField(key);
    			
    			// set reflected value and refresh filter screen
    			field.set(this, data.getStringArrayExtra(EXTRA_PARAM_VAL));
    			updateArraySpinners();
    			
    			// save settings 
    			saveSettings();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * The two arrays are parallel, so the view ids and the fields must keep the same order.
     */
    private void updateArraySpinners(){
    	
    	int[] res = {R.id.destination_spinner_params,
    			R.id.category_spinner_params,
    			R.id.traf_spinner_params,
    			R.id.board_spinner_params,
    			R.id.duration_spinner_params	
    	};
    	
    	String[][] vars = {destination, category, traf, board, dur};
    	
    	for (int i = 0; i < res.length; i++) {
    		TextView spinner = (TextView) findViewById(res[i]);
    		
    		// A row whose joined text is empty is hidden, not shown blank.
    		String params = CommonUtilities.joinStringArray(vars[i], ", ");
    		
    		if (params.length() > 0){
    			spinner.setText(params);
    			spinner.setVisibility(View.VISIBLE);
    		} else
    			spinner.setVisibility(View.GONE);
		}
    }
    
    /**
     * Works like updateArraySpinners, but for the two dates, shown as day and month.
     */
    private void updateDatepickerSpinners(){
    	
    	int[] res = {R.id.datefrom_spinner_params,
    			R.id.dateto_spinner_params
    	};
    	
    	Calendar[] vars = {tourstart, tourend};
    	
    	for (int i = 0; i < res.length; i++) {
    		TextView spinner = (TextView) findViewById(res[i]);
    		
    		String params = DatepickerFragment.formatCalendar(vars[i], "dd.MM.");
    		
    		if (params.length() > 0){
    			spinner.setText(params);
    			spinner.setVisibility(View.VISIBLE);
    		} else
    			spinner.setVisibility(View.GONE);
		}
    }
    
    /**
     * Rewrites all seven keys on each call, so a single change also saves the current state of
     * every other filter.
     */
    private void saveSettings(){
    	SharedPreferences settings = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
     // overwrite last search values
        editor.putString(KEY_DESTINATION, CommonUtilities.joinStringArray(destination, delimiter));
        editor.putString(KEY_CATEGORY, CommonUtilities.joinStringArray(category, delimiter));
        editor.putString(KEY_TRAF, CommonUtilities.joinStringArray(traf, delimiter));
        editor.putString(KEY_BOARD, CommonUtilities.joinStringArray(board, delimiter));
        editor.putString(KEY_DURATION, CommonUtilities.joinStringArray(dur, delimiter));
        
        // Null dates are stored as 0, which onCreate reads back as unset.
        editor.putLong(KEY_TOURSTART, tourstart != null ? tourstart.getTimeInMillis() : 0);
        editor.putLong(KEY_TOUREND, tourend != null ? tourend.getTimeInMillis() : 0);
       
        // Commit the edits!
        editor.commit();
    }
    
    // open results activity with the saved filter
    public void applyFilter(View view) {
		// No extras are sent. The browser builds its request from Storage.getSearchParams.
		Intent intent = new Intent(getApplicationContext(), ToursBrowserActivity.class);
		startActivity(intent);
		
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_filter, menu);
	    return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
            // All five fields get the same empty array, and both dates are set to null. The screen
            // is then refreshed and the cleared state is saved.
            case R.id.menu_reset_filter:
            	
            	// clear arrays
            	destination = category = traf = board = dur = new String[0];
            	
            	// discard dates
            	tourend = tourstart = null;
            	
            	updateArraySpinners();
            	updateDatepickerSpinners();
            	
            	saveSettings();
            	
            	return true;
        
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Callback receiver called from DatePickerDialog when a date is chosen
     */
    @Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

    	// Returns early without any change when the picker view is not currently shown.
    	if (!view.isShown()) return;
		
    	// The view's tag is compared with the same key strings that openSpinner passes as fragment
    	// tags. A new Calendar keeps the current time of day and only takes the picked year, month
    	// (zero-based) and day.
    	if (view.getTag().equals(KEY_TOURSTART)){
			tourstart = Calendar.getInstance();
    	    tourstart.set(Calendar.YEAR, year);
    	    tourstart.set(Calendar.MONTH, month);
    	    tourstart.set(Calendar.DAY_OF_MONTH, day);
		}
		
		if (view.getTag().equals(KEY_TOUREND)){
			tourend = Calendar.getInstance();
    	    tourend.set(Calendar.YEAR, year);
    	    tourend.set(Calendar.MONTH, month);
    	    tourend.set(Calendar.DAY_OF_MONTH, day);
		}
	
		// Refreshes the date rows and saves them.
		updateDatepickerSpinners();
		
		saveSettings();
	}
}
