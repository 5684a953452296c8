/*
 * Fills a freshly inflated row for each JSON tour entry with its title, destination path, start
 * date, count with optional discount, and a starting price. The 120×90 thumbnail loads in the
 * background, and only when CommonUtilities allows images. An "updated" flag shows a green unread
 * marker.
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

public class HotelArrayAdapter extends ArrayAdapter<JSONObject> {

	final int resourceId;

	public HotelArrayAdapter(Context context, int resource, List<JSONObject> tours) {
		super(context, resource, tours);
		this.resourceId = resource;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject obj = getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(resourceId, parent, false);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ImageView notificationIcon = (ImageView) view.findViewById(R.id.unread_icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView path = (TextView) view.findViewById(R.id.path);
		TextView termin = (TextView) view.findViewById(R.id.termin);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView price = (TextView) view.findViewById(R.id.price);

		try {
			// getString throws on a missing key, so one absent field leaves every later field of
			// the row unset, including the image and the marker.
			title.setText(Html.fromHtml(obj.getString("title")));
			path.setText(obj.getString("destpath"));
			termin.setText(obj.getString("tourstartSk"));
			// The discount is appended only when it is non-empty: "12" with "sale" gives "12,
			// sale", while an empty discount gives just "12".
			description.setText(obj.getString("tours_count")
					+ (obj.getString("tpdiscount").length() > 0 ? ", " + obj.getString("tpdiscount") : ""));
			price.setText("od " + obj.getString("tprice") + " €");

			if (!CommonUtilities.displayImage(getContext())) {
				icon.setVisibility(View.GONE);
			} else {
				String imageUrl = CommonUtilities.getPictureUrl(obj.getString("img"), 120, 90);
				loadImageAsync(imageUrl, icon);
			}

			if (obj.optBoolean("updated")) {
				notificationIcon
						.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
								R.drawable.ic_unread_green));
				notificationIcon.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	private void loadImageAsync(String url, ImageView view) {
		// Each getView call starts a new task that writes into this row's ImageView.
		ImageLoaderAsyncTask task = new ImageLoaderAsyncTask(getContext(), view);
		task.execute(url);
	}

}
