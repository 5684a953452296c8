/*
 * Shows one tour. The trip code comes from a deep link path or an intent extra, and a detail
 * request is sent to the server. The reply builds a three-tab pager of info, price list and
 * gallery. The parsed reply, trip code, mode and context sit in static fields that the static
 * TabFragment reads when each tab is created, so onTaskExecuted stores them before the pager makes
 * any tab. The info tab also fills orderDescription, which sendOrder passes to the order dialog,
 * and stopping the screen reports the favourite trip codes to the server.
 */
package sk.selraren.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.selraren.app.GCMManager;
import sk.selraren.app.ImageAdapter;
import sk.selraren.app.PricelistAdapter;
import sk.selraren.app.R;
import sk.selraren.async.AsyncTaskResult;
import sk.selraren.async.ImageLoaderAsyncTask;
import sk.selraren.async.URLRequesterAsyncTask;
import sk.selraren.ui.dialog.OrderDialog;
import sk.selraren.utils.CommonUtilities;
import sk.selraren.utils.Storage;

public class TourDetailActivity extends AbstractActivity implements AsyncTaskResult {

	/**
	 * Static state shared with TabFragment, which holds no reference to the activity. It always
	 * reflects the most recent load by any instance.
	 */
	static Context context;
	public static String tripcode;
	private static JSONObject data;
	private static JSONArray pricelist;
	
	/**
	 * Stays 0 unless the trip code length selects hotel or detail, and the info tab fills its
	 * mode-specific fields only for those two values.
	 */
	private static int mode = 0;
	private static int MODE_HOTEL = 1;
	private static int MODE_DETAIL = 2;
	
	public static String orderDescription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.splash_screen);
        context = this;

		Intent i = getIntent();
		String action = i.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// handling deep link URL
			Uri uri = i.getData();
			// The second path segment of the link is the trip code: a path with the segments tour
			// and ABCD1234 yields ABCD1234.
			tripcode = uri.getPathSegments().get(1);
		} else {
			// get start param
			tripcode = i.getStringExtra("tripcode");
		}

		// Length picks how the info tab is filled: 4 characters means hotel, 8 means detail. Any
		// other length sets neither mode.
		if (tripcode.length() == 4) {
			mode = MODE_HOTEL;
		} else if (tripcode.length() == 8) {
			mode = MODE_DETAIL;
		} else {
			mode = 0;
		}
        
		// load data from server
        Storage s = Storage.getInstance(this);
        HashMap<String, String> params;

        // With the filter flag, the stored search parameters travel with the tour request; without
        // it only the trip code and action are sent.
        boolean useFilter = i.getBooleanExtra("filter", false);
        if (useFilter) {
        	params = s.getSearchParams();
        } else {
        	params = new HashMap<String, String>();
        }
        
        params.put("tripcode", tripcode);
        params.put("action", "detail");
        
        URLRequesterAsyncTask task = new URLRequesterAsyncTask(
        		"https://tours.example/_app/do.php", params, this);
        task.execute();

	}
	
    @Override
    public void onStop() {

        // Sent on every stop with no callback, so the reply is ignored; it reports the favourite
        // trip codes together with the push registration id.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(GCMManager.GCM_REGISTRATION_ID, GCMManager.regId);
        params.put("tripcodes", Storage.getInstance(this).getFavouriteTripcodes());
        params.put("action", "rcms");
        
        URLRequesterAsyncTask task = new URLRequesterAsyncTask(
        		"https://tours.example/_app/do.php", params, null);
        
        task.execute();
        
        super.onStop();
    }	
	
	public void sendOrder(View view) {
		OrderDialog d = new OrderDialog(this, orderDescription);
		d.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}	
	
	public void selectTourTab(View v) {
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		// Index 1 is the price list tab, following the order of the TabAdapter arrays.
		mViewPager.setCurrentItem(1);
	}
	
	public void onTaskExecuted(String response) {
        try {
            JSONObject json = new JSONObject(response);
            
            data      = json.getJSONObject("data");
            pricelist = json.getJSONArray("pricelist");

            // An empty price list is treated as an unknown tour, and the splash layout stays with
            // a warning instead of the tabs.
            if (pricelist.length() == 0) {
            	openWarningMessage(R.string.unknown_tour_message);
            } else {
	            // The detail layout replaces the splash only after data and pricelist are stored,
	            // because the tabs read them when they are created.
	            setContentView(R.layout.detail);
	    		
	    		final ActionBar actionBar = getSupportActionBar();
	    		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    		
	    		TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
	    		final ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
	    		mViewPager.setAdapter(adapter);
	    		// The pager and the action bar tabs mirror each other: swiping selects the tab,
	    		// and selecting a tab moves the pager.
	    		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    			
	    			public void onPageScrollStateChanged(final int state) {
	    			}
	    			
	    			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	    			}

	    			public void onPageSelected(final int position) {
	    				actionBar.getTabAt(position).select();
	    			}
	    		});
	    		
	    		final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
	    			
	    			public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	    			}
	    			
	    			public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	    				mViewPager.setCurrentItem(tab.getPosition());
	    			}
	    			
	    			public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	    			}
	    		};
	    		
	    		// Adds one action bar tab per adapter page, in the same order, with titles
	    		// resolved from the adapter's string ids.
	    		for (int i = 0; i < adapter.getCount(); i++) {
	    			actionBar.addTab(actionBar.newTab().setText(context.getResources().getString(adapter.getTitle(i)))
	    				.setTabListener(tabListener));
	    		}
            }
        } catch (Exception e) {
            // Any failure, including a reply that is not JSON or lacks data or pricelist, ends
            // with the connection failure message.
            e.printStackTrace();
        	openWarningMessage(R.string.server_connection_failure);
        }
    }

    public class TabAdapter extends FragmentStatePagerAdapter {
        /**
         * titles and views are parallel arrays: index i gives both the tab title and the layout
         * that page inflates.
         */
        int[] titles = new int[]{R.string.tab_info, R.string.tab_pricelist, R.string.tab_gallery};
        int[] views   = new int[]{R.layout.tour_info, R.layout.pricelist, R.layout.gallery};

        public TabAdapter(final FragmentManager fm) {
            super(fm);
        }

        public int getTitle(final int position) {
            return titles[position];
        }
        
        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page is a TabFragment given only its layout id, and onCreateView compares that
            // id to decide what to fill.
            final Fragment fragment = new TabFragment();
            final Bundle args = new Bundle();
            args.putInt(TabFragment.TAB, views[position]);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static class TabFragment extends Fragment {
        public static final String TAB = "tab";

        public TabFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                final Bundle savedInstanceState) {
            final Bundle args = getArguments();
            int layout = args.getInt(TAB);

            View rootView = inflater.inflate(layout, container, false);
            
            switch (layout) {
            case R.layout.gallery: 
                if (CommonUtilities.displayImage(context)) {
                	JSONArray imgs = data.optJSONArray("img");
                	// A missing img array gives an empty image list rather than an error.
                	final String[] images = new String[imgs == null ? 0 : imgs.length()];
                	for (int i = 0; i < images.length; i++) {
                		images[i] = imgs.optString(i);
                	}

	                GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
	                ImageAdapter adapter = new ImageAdapter(context, images);
	                gridview.setColumnWidth(ImageAdapter.THUMBNAIL_WIDTH);
	                gridview.setAdapter(adapter);
	
	                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    public void onItemClick(AdapterView<?> parent, View v,
	                            int position, long id) {
	
	                        Intent i = new Intent(context, GalleryActivity.class);
	                        i.putExtra("images", images);
	                        // The gallery opens at the tapped thumbnail and receives the whole
	                        // list, so the user can swipe through the rest.
	                        i.putExtra("current", position);
	                        startActivity(i);
	                    }
	                });
                } else {
                	TextView msg = (TextView) rootView.findViewById(R.id.imgs_turned_off);
                	msg.setVisibility(View.VISIBLE);
                }
                break;
            case R.layout.pricelist:
            	ListView lv = (ListView) rootView.findViewById(R.id.pricelist_items);
            	List<JSONObject> list = new ArrayList<JSONObject>();
            	for (int i = 0; i < pricelist.length(); i++) {
            		// Each price list entry contributes its inner data object, and an entry
            		// without one adds null.
            		JSONObject obj = pricelist.optJSONObject(i).optJSONObject("data");
            		list.add(obj);
            	}
            	PricelistAdapter pAdapter = new PricelistAdapter(context, R.layout.pricelist_v2, list, tripcode);
            	lv.setAdapter(pAdapter);
            	break;
            case R.layout.tour_info:
            	TextView title    = (TextView) rootView.findViewById(R.id.detail_title);
            	TextView path     = (TextView) rootView.findViewById(R.id.detail_path);
            	TextView bodytext = (TextView) rootView.findViewById(R.id.detail_bodytext);
            	
            	TextView termin = (TextView) rootView.findViewById(R.id.detail_termin);
            	TextView dur    = (TextView) rootView.findViewById(R.id.detail_dur);
            	TextView traf   = (TextView) rootView.findViewById(R.id.detail_traf);
            	TextView board  = (TextView) rootView.findViewById(R.id.detail_board);
            	
            	TextView sendOrder = (TextView) rootView.findViewById(R.id.btn_order);
            	TextView selectTour = (TextView) rootView.findViewById(R.id.btn_select_tour);
            	
            	ImageView image = (ImageView) rootView.findViewById(R.id.preview_image);
            	View imageWrapper = rootView.findViewById(R.id.image_wrapper);
            	
            	title.setText(Html.fromHtml(data.optString("title")));
            	path.setText(data.optString("destpath"));
            	bodytext.setMovementMethod(LinkMovementMethod.getInstance());
            	bodytext.setText(Html.fromHtml(data.optString("bodytext")));
            	
            	if (CommonUtilities.displayImage(context)) {
            		displayPreviewImage(image, imageWrapper);
            	}
            	
            	// Hotel and detail modes fill the same views from different keys. In any other
            	// mode these views keep their layout text, and board is filled only in detail
            	// mode.
            	if (mode == MODE_HOTEL) {
            		termin.setText(data.optString("tourstartSk"));
            		dur.setText(data.optString("tours_count"));
            		traf.setText(data.optString("tpdiscount"));
            	}
            	
            	if (mode == MODE_DETAIL) {
            		termin.setText(new StringBuilder(data.optString("tourstartSk"))
            				.append(" - ")
            				.append(data.optString("tourendSk")));
            		
            		dur.setText(context.getString(R.string.tour_durinfo, 
            				data.optInt("tourdur"),
            				data.optInt("staydur")));
            		
            		traf.setText(data.optString("tfrom"));
            		board.setText(data.optString("pln0"));
            		
            		// Set only in detail mode; in other modes the static field keeps whatever an
            		// earlier load set. The order button is likewise shown only in this mode.
            		orderDescription = context.getString(R.string.order_description,
            			data.optString("tripcode"), data.optString("title"), data.optString("tourstartSk"),
            			data.optString("tourdur"), data.optString("pln0"), data.optString("tfrom"));
            		
                	sendOrder.setVisibility(View.VISIBLE);
                	selectTour.setVisibility(View.GONE);
            	}
            }
            return rootView;
        }
        
        private void displayPreviewImage(final ImageView view, final View wrapper) {
            int width, height;
            // With an image wrapper, a fixed 480 by 200 picture is requested. Otherwise the width
            // is the screen width and the height is 35% of it, so 1080 pixels wide gives 378 high.
            if (wrapper != null) {
            	width = 480;
            	height = 200;
            } else {
	            DisplayMetrics metrics = new DisplayMetrics();
	            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	            width = metrics.widthPixels;
	            height = (int) (width * 0.35);
            }
            
        	JSONArray im = data.optJSONArray("img");
        	// Only the first image is used for the preview, and nothing is loaded when the list is
        	// empty or missing.
        	if (im != null && im.length() > 0) {
        		String url = CommonUtilities.getPictureUrl(im.optString(0), width, height);
	    		ImageLoaderAsyncTask imgl = new ImageLoaderAsyncTask(context, view);
	    		imgl.execute(url);
        	}
        }
    }

}
