/*
 * Holds constants shared by the app's screens and storage: server endpoints, preference and intent
 * keys, and keys grouped for tour and news data, plus small stateless helpers. Storage and
 * OrderDialog use the preference-file name, tripcode prefix and order keys defined here, and
 * Storage joins saved lists with joinStringArray.
 */
package sk.selraren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Static keys, endpoints and helpers shared across the app.
 */
public final class CommonUtilities {
	
	public static final String TAG = "GCMDemo";

    public static final String SERVER_URL = "http://backend.example/_app/register.php"; 
	
	public static final String SERVER_URL_PN = "http://m.agency.example/call.php";
	
	public static final String SERVER_URL_DATA = "http://backend.example/_app/do.php";

    public static final String SENDER_ID = "YOUR_SENDER_ID"; 
	
	/**
	 * Name of the private SharedPreferences file that Storage opens for favourites, tripcodes and
	 * search settings.
	 */
	public static final String PREFS_NAME = "UserPrefs";

	public static final String KEY_TRIPCODES = "tripcodes";
	/**
	 * Storage stores each notified tripcode as an int under this prefix plus the code, and clears
	 * them all by matching the prefix.
	 */
	public static final String KEY_TRIPCODES_PREFIX = "TRIPCODE_";
	public static final String KEY_IMAGES = "images";
	public static final String KEY_CURRENT_ITEM = "current";
	public static final String USE_FILTER = "filter";
	public static final String KEY_LAST_CHAT_ACCESS = "last_chat_msg";
	/**
	 * Intent extra keys that OrderDialog uses when starting ChatActivity.
	 */
	public static final String KEY_ORDER_DESCRIPTION = "order_description";
	public static final String KEY_MAIL = "mail";
	
	public static final String KEY_HINT = "hint";
	public static final String KEY_SORT = "sort";
	
	public static final String PHONE_NUMBER = "0200000000";
	
	// TourData
	public static final String TOURDATA_TRAF = "tfrom";
	public static final String TOURDATA_STAYDUR = "staydur";
	public static final String TOURDATA_TOURDUR = "tourdur";
	public static final String TOURDATA_TOURSTART = "tourstartSk";
	public static final String TOURDATA_TOUREND = "tourendSk";
	public static final String TOURDATA_PATH = "destpath";
	public static final String TOURDATA_COUNT = "count";
	public static final String TOURDATA_TCOUNT = "tours_count";
	public static final String TOURDATA_BOARD = "pln0";
	public static final String TOURDATA_PRICE = "tprice";
	public static final String TOURDATA_PRICENAME = "tpname";
	public static final String TOURDATA_DISCOUNT = "tpdiscount";
	public static final String TOURDATA_LPRICE = "lprice";
	public static final String TOURDATA_CHANGED = "changed";
	public static final String HOTEL_UPDATED = "updated";
	
	public static final String TOURDATA_TRIPCODE = "tripcode";
	public static final String TOURDATA_BODYTEXT = "bodytext";
	public static final String TOURDATA_TITLE = "title";
	
	// News
	public static final String NEWS_TIMESTAMP = "timestamp";
	public static final String NEWS_FORMATTED_TIMESTAMP = "fts";
	public static final String NEWS_MESSAGE = "message";
	public static final String NEWS_TYPE = "type";
    
    /**
     * Puts the delimiter only between items, e.g. {"a","b","c"} with ";" gives "a;b;c"; a null or
     * empty array gives an empty string, and a null item is written as "null".
     */
    public static String joinStringArray(String[] input, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (input != null) {
            String loopDelim = "";
            for(String s : input) {
                sb.append(loopDelim);
                sb.append(s);            
                loopDelim = delimiter;
            }
        }
        return sb.toString();
    }
	
    public static boolean displayImage(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	// Reads the default preferences, not the UserPrefs file, and treats an unset value as
    	// true.
    	if (sharedPreferences.getBoolean("display_images_status", true)) {
    		return true;
    	}

    	return false;
    }
    
    /**
     * Returns the installed versionCode, or 0 when the package lookup fails.
     */
    public static int getAppVersion(Context context) {
	    int v = 0;
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	            .getPackageInfo(context.getPackageName(), 0);
	        v = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	    }
	    return v;
    }
    
    /**
     * Appends the size and extension to the path on a fixed host, e.g. "/img/a" with 200 and 150
     * gives "/img/a_200x150.jpg" after the host.
     */
    public static String getPictureUrl(String imageUrl, int w, int h) {
    	return "http://www.agency.example" + imageUrl + "_" + w + "x" + h + ".jpg";
    }
    
    /**
     * Same host and extension, with no size suffix.
     */
    public static String getPictureUrl(String imageUrl) {
    	return "http://www.agency.example" + imageUrl + ".jpg";
    }
	
}
