/*
 * Persists user state in two preference stores: a private UserPrefs file for favourites, notified
 * tripcodes and saved search settings, and the default preferences for the notification switch.
 * Favourites live in one string joined by semicolons, while each notified tripcode gets its own
 * int entry under a common prefix. getSearchParams reads the saved search labels, maps them
 * through FormItemsMapper, formats the saved dates and adds the GCM registration id to build the
 * parameter map for a request. One shared editor serves every writing method, and each write
 * commits at once.
 */
package sk.selraren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.selraren.app.GCMManager;
import sk.selraren.ui.dialog.DatepickerFragment;

public class Storage {
	
	private static Storage instance = null;
	private SharedPreferences settings;
	private SharedPreferences preferences;
	/**
	 * Every method reuses this editor, so edits left pending by a failed call go out with the next
	 * commit.
	 */
	private SharedPreferences.Editor editor;
	private static final String PREFS_KEY_FAVOURITE = "fav";
	private final static String delimiter = ";";
	
	public Storage(Context context) {
		settings = context.getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns a single shared instance of this class
	 * @param context
	 */
	public static Storage getInstance(Context context) {
		// The first context passed builds the instance; contexts given later are ignored.
		if (instance == null) {
			 instance = new Storage(context);
		 }
		 return instance;
	}
	
	/**
	 * Returns favourites
	 */
	public String getFavouriteTripcodes() {
		return settings.getString(PREFS_KEY_FAVOURITE, "");
	}
	
	/**
	 * Adds a tripcode to favourites
	 * @param tripcode
	 */
	public void addTripcodeToFavourites(String tripcode) {
		String value = settings.getString(PREFS_KEY_FAVOURITE, "");
		// E.g. an empty store plus 123 stores "123", then adding 456 stores "123;456"; the list is
		// not checked for duplicates.
		if (value.length() == 0) {
			value = tripcode;
		} else {
			value = value + delimiter + tripcode;
		}
		editor.putString(PREFS_KEY_FAVOURITE, value);
		editor.commit();
	}
	
	/**
	 * Removes a tripcode from favourites
	 * @param tripcode
	 */
	public void removeTripcodeFromFavourites(String tripcode) {
		String value = settings.getString(PREFS_KEY_FAVOURITE, "");
		// Every copy matching the tripcode is dropped; an empty store splits into one empty item
		// and writes back an empty string.
		String[] values = value.split(delimiter);
		List<String> listTripcodes = new ArrayList<String>();
		for (String code: values) {
			if (!tripcode.equals(code)) {
				listTripcodes.add(code);
			}
		}
		
		String[] tripcodes = listTripcodes.toArray(new String[listTripcodes.size()]);
		
		editor.putString(PREFS_KEY_FAVOURITE, CommonUtilities.joinStringArray(tripcodes, delimiter));
		editor.commit();
	}
	
	/**
	 * Removes all favourites
	 */
	public void removeFavourites() {
		editor.remove(PREFS_KEY_FAVOURITE);
		editor.commit();
	}
	
	/**
	 * Checks whether a tripcode is in favourites
	 * @param tripcode
	 * @return boolean <code>true</code> if tripcode is favourite
	 */
	public boolean containsTripcodeInFavourites(String tripcode) {
		String value = settings.getString(PREFS_KEY_FAVOURITE, "");
		boolean contains = false;
		// This is an exact whole-item match, so 123 is not found in "1234;5".
		String[] values = value.split(delimiter);
		for (String code: values) {
			if (tripcode.equals(code)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * Adds tripcodes
	 * @param JSONObject tripcodes - e.g. {"35650": 44, "18114": 34}
	 * @throws JSONException
	 */
	public void addNotifiedTripcodes(JSONObject tripcodes) throws JSONException {
		Iterator<String> iterator = tripcodes.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// E.g. {"35650": 44} stores 44 under TRIPCODE_35650; getInt throws JSONException for a
			// value that is not a number.
			editor.putInt(CommonUtilities.KEY_TRIPCODES_PREFIX + key, tripcodes.getInt(key));
		}
		
		editor.commit();
	}
	
	/**
	 * Removes tripcodes
	 */
	public void removeNotifiedTripcodes() {
		Map<String,?> keys = settings.getAll();
	    for(String key : keys.keySet()) {
	    	// indexOf equal to 0 means the key starts with the prefix; other keys in the file are
	    	// kept.
	    	if (key.indexOf(CommonUtilities.KEY_TRIPCODES_PREFIX) == 0) {
	    		editor.remove(key);
	    	}
	    }
		editor.commit();
	}
	
	/**
	 * Removes one tripcode
	 * @param tripcode
	 */
	public void removeNotifiedTripcode(String tripcode) {			
	    editor.remove(CommonUtilities.KEY_TRIPCODES_PREFIX + tripcode);
		editor.commit();
	}
	
	/**
	 * Returns search params
	 */
	public HashMap<String, String> getSearchParams() {
		
		// Each setting holds labels joined by semicolons; an unset one splits into a single empty
		// item.
		String[] destination = settings.getString("destination", "").split(";");
		String[] category = settings.getString("category", "").split(";");
		String[] traf = settings.getString("traf", "").split(";");
		String[] board = settings.getString("board", "").split(";");
		String[] dur = settings.getString("dur", "").split(";");
		
		long tourstart = settings.getLong("tourstart", 0);
		long tourend = settings.getLong("tourend", 0);
		
		String sort = settings.getString("sort", "");
		boolean notifications = preferences.getBoolean("notification_status", true);
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		FormItemsMapper mapper = new FormItemsMapper();

		// Labels are mapped one by one, e.g. "Egypt;Kuba" becomes "/egypt;/kuba", and unknown
		// labels become empty items.
		String[] destinations = new String[destination.length];
        for(int i = 0; i < destination.length; i++) {
        	destinations[i] = mapper.getParam(destination[i]);
        }
        
        String[] categories = new String[category.length];
        for(int i = 0; i < category.length; i++) {
        	categories[i] = mapper.getParam(category[i]);
        }
        
        String[] trafs = new String[traf.length];
        for(int i = 0; i < traf.length; i++) {
        	trafs[i] = mapper.getParam(traf[i]);
        }
        
        String[] boards = new String[board.length];
        for(int i = 0; i < board.length; i++) {
        	boards[i] = mapper.getParam(board[i]);
        }
        
        String[] durs = new String[dur.length];
        for(int i = 0; i < dur.length; i++) {
        	durs[i] = mapper.getParam(dur[i]);
        }
        
        String[] tours = new String[2];
		// Unset dates stay 0 and format to empty, so the date value is ";" when both are missing.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tourstart);
		tours[0] = DatepickerFragment.formatCalendar(cal, "yyyy-MM-dd");
		cal.setTimeInMillis(tourend);
		tours[1] = DatepickerFragment.formatCalendar(cal, "yyyy-MM-dd");

		params.put("destination",
				CommonUtilities.joinStringArray(destinations, ";"));
		params.put("category", CommonUtilities.joinStringArray(categories, ";"));
		params.put("traf", CommonUtilities.joinStringArray(trafs, ";"));
		params.put("board", CommonUtilities.joinStringArray(boards, ";"));
		params.put("dur", CommonUtilities.joinStringArray(durs, ";"));
		params.put("date", CommonUtilities.joinStringArray(tours, ";"));

		// The notification switch is read from the default preferences, defaults to on, and is
		// sent as "1" when on.
		params.put("notification_status", notifications ? "1" : "0");
		params.put("sort", sort);
		// Adds the current value of GCMManager.regId under its registration-id key.
		params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
		
		return params;
	}
	
	/**
	 * Sets sort in prefs
	 * @param sort
	 */
	public void setBrowserSort(String sort) {
		// Stored under the same sort key that getSearchParams reads.
		editor.putString("sort", sort);
		editor.commit();
	}

}
