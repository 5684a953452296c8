/*
 * Renders chat messages, held as JSON objects, into list rows, inflating a fresh row for each
 * position. Each message's HTML text is shown with every [{code}] tour reference stripped out, and
 * its "type" value chooses the background. When a message holds a reference, its first one turns
 * the row into a link that opens the tour detail screen with that code as the "tripcode" extra.
 */
package sk.selraren.app;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sk.selraren.ui.TourDetailActivity;

public class ChatArrayAdapter extends ArrayAdapter<JSONObject> {

	final int resourceId;

	public ChatArrayAdapter(Context context, int resource, List<JSONObject> news) {
		super(context, resource, news);
		this.resourceId = resource;

	}

	/**
	 * Rows never take part in list selection, so only the click listener set in getView reacts to
	 * taps, and only on rows that carry a reference.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject obj = getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(resourceId, parent, false);
		// Only type "2" gets the alternate background; any other type, including a missing one
		// (optString gives ""), keeps the layout default.
		if (obj.optString("type").equals("2")) {
			view.setBackgroundResource(R.drawable.lmmessagemine);
		}
		TextView message = (TextView) view.findViewById(R.id.message);
		TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
		TextView more = (TextView) view.findViewById(R.id.show_more);

		// tour references are embedded in the message as [{tripcode}]
		String regex = "\\[\\{(\\S+)\\}\\]";
		message.setMovementMethod(LinkMovementMethod.getInstance());
		// Markers are removed before HTML parsing, so "See [{AB12}] now" displays as "See  now".
		message.setText(Html.fromHtml(obj.optString("message").replaceAll(regex, "")));
		timestamp.setText(obj.optString("fts"));

		Pattern p = Pattern.compile(regex);
		final Matcher m = p.matcher(obj.optString("message"));
		String tc = null;
		// Only the first match becomes the link; later references are hidden from the text but are
		// not reachable.
		if (m.find()) {
			tc = m.group(1);
		}

		final String tripcode = tc;

		if (tripcode != null) {
			more.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), TourDetailActivity.class);
					intent.putExtra("tripcode", tripcode);
					getContext().startActivity(intent);
				}
			});
		}

		return view;

	}
}
