/*
 * Builds one list row per tour JSON object: title, destination path, date range, description,
 * price and discount, plus an optional thumbnail and unread marker. Each call inflates a fresh row
 * and fills it from the object's keys. The thumbnail is either hidden, with the layout rearranged,
 * or fetched in the background by ImageLoaderAsyncTask. The "changed" flag is set on the objects
 * by the caller and decides whether the coloured unread icon appears.
 */
package sk.selraren.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import sk.selraren.async.ImageLoaderAsyncTask;
import sk.selraren.utils.CommonUtilities;

public class TourArrayAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * Layout inflated for every row; it must contain all the view ids looked up in getView.
	 */
	final int resourceId;
	
	public TourArrayAdapter(Context context, int resourceId, List<JSONObject> tours) {
		super(context, resourceId, tours);
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final JSONObject obj = this.getItem(position);
				
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so each row owns its ImageView and a late image load lands
		// only on the row that started it.
		final RelativeLayout view = (RelativeLayout) inflater.inflate(resourceId, parent, false);
				
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		final ImageView notificationIcon = (ImageView) view.findViewById(R.id.unread_icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView path = (TextView) view.findViewById(R.id.path);
		TextView termin = (TextView) view.findViewById(R.id.termin);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView discount = (TextView) view.findViewById(R.id.discount);
		
		// A missing key or wrong type makes getString or getInt throw, and the catch leaves the
		// row filled only up to the failing field.
		try {
			title.setText(Html.fromHtml(obj.getString("title")));
			path.setText(obj.getString("destpath"));
			termin.setText(obj.getString("tourstartSk")+" - "+obj.getString("tourendSk"));
			description.setText(obj.getString("tfrom")+", "+obj.getString("pln0"));
			price.setText(obj.getString("tprice")+" \u20ac");
			// Only a negative discount is shown, for example -15 renders "-15%"; zero or positive
			// leaves the layout's text.
			int dst = obj.getInt("tpdiscount");
			if (dst < 0) {
				discount.setText(dst+"%");
			}
			
			// With images off, the icon is hidden and both views get new wrap-content params, so
			// the unread icon loses its margins and the title sits right of it in the freed space.
			if (!CommonUtilities.displayImage(getContext())) {
				icon.setVisibility(View.GONE);
				
				RelativeLayout.LayoutParams layoutParams = 
					    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, 0);
				notificationIcon.setLayoutParams(layoutParams);
				
				layoutParams = 
					    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.unread_icon);
				title.setLayoutParams(layoutParams);
				
			} else {
				String imageUrl = CommonUtilities.getPictureUrl(obj.getString("img"),120, 90);
				loadImageAsync(imageUrl, icon);
			}
			
			// optBoolean gives false for a missing key; green means the current tprice is below
			// lprice, and an equal or higher price shows red.
			if (obj.optBoolean("changed")) {
				notificationIcon.setImageBitmap(
					BitmapFactory.decodeResource(getContext().getResources(), obj.getInt("tprice") < obj.getInt("lprice") ? R.drawable.ic_unread_green: R.drawable.ic_unread_red));
				notificationIcon.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		return view;
	}
	
	/**
	 * Each call starts a separate task, and AsyncTask.execute must be called from the UI thread.
	 */
	private void loadImageAsync(final String url, final ImageView view) {
		ImageLoaderAsyncTask imageLoader = new ImageLoaderAsyncTask(getContext(), view);
		imageLoader.execute(url);
	}
	
}
