/*
 * Shows a tour's price list as expandable rows, one for each departure object, and highlights the
 * row whose tripcode matches the given one. Each row shows the start date, durations, the tfrom
 * and pln0 values and the price; tapping the row swaps the price for a breakdown built from its
 * "items" array. A star adds or removes the tripcode in Storage's favourites, and a list of flags
 * indexed by position mirrors the star state. An order button opens OrderDialog with a text
 * describing the departure.
 */
package sk.selraren.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.selraren.ui.dialog.OrderDialog;
import sk.selraren.utils.Storage;

public class PricelistAdapter extends ArrayAdapter<JSONObject> {

	final int resourceId;
	private String selectedTripcode;

	/**
	 * One favourite flag per position, set to false for each object passed to the constructor and
	 * read by position in getView and the star listener.
	 */
	private List<Boolean> status = new ArrayList<Boolean>();

	public PricelistAdapter(Context context, int resource, List<JSONObject> objects,
			String selectedTripcode) {
		super(context, resource, objects);
		this.resourceId = resource;
		this.selectedTripcode = selectedTripcode;

		for (int i = 0; i < objects.size(); i++) {
			status.add(false);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final JSONObject obj = getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout view = (RelativeLayout) inflater.inflate(resourceId, parent, false);

		if (obj.optString("tripcode").equals(selectedTripcode)) {
			view.setBackgroundResource(R.color.selected);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.pricelist_arrow);

		TextView tourstart = (TextView) view.findViewById(R.id.pricelist_ts);
		TextView tourdur = (TextView) view.findViewById(R.id.pricelist_dur);
		TextView traf = (TextView) view.findViewById(R.id.pricelist_traf);
		TextView board = (TextView) view.findViewById(R.id.pricelist_board);
		TextView sendOrder = (TextView) view.findViewById(R.id.btn_order2);

		final TextView price = (TextView) view.findViewById(R.id.pricelist_price);
		final TextView discount = (TextView) view.findViewById(R.id.pricelist_discount);

		final ImageButton star = (ImageButton) view.findViewById(R.id.pricelist_star);

		tourstart.setText(obj.optString("tourstartSk"));

		// Example: tourdur 8 and staydur 7 are formatted into tour_durinfo; a missing key gives 0.
		tourdur.setText(getContext().getResources().getString(R.string.tour_durinfo,
				obj.optInt("tourdur"), obj.optInt("staydur")));

		traf.setText(obj.optString("tfrom"));
		board.setText(obj.optString("pln0"));
		price.setText(obj.optString("tprice") + " €");

		final String tripcode = obj.optString("tripcode");
		final Storage storage = Storage.getInstance(getContext());

		// A stored favourite sets the flag to true, but this step never writes false, so only the
		// star listener clears a flag.
		if (storage.containsTripcodeInFavourites(tripcode)) {
			status.set(position, true);
		}

		int dst = obj.optInt("tpdiscount");
		// Only negative discounts are shown, for example -15 as "-15%"; zero, a positive value or
		// a missing key (optInt gives 0) leaves the field as inflated.
		if (dst < 0) {
			discount.setText(dst + "%");
		}

		if (obj.optBoolean("updated")) {
			icon.setVisibility(View.VISIBLE);
		}

		int bg;
		if (status.get(position)) {
			bg = R.drawable.ic_fav_full;
		} else {
			bg = R.drawable.ic_fav_stroke;
		}

		star.setBackgroundResource(bg);

		final RelativeLayout calculationWrapper = (RelativeLayout) view
				.findViewById(R.id.calculation_wrapper);

		LinearLayout priceItemsLayout = (LinearLayout) view.findViewById(R.id.calculation_items);

		JSONArray priceItems = obj.optJSONArray("items");
		// When "items" is missing or is not an array, the result is null and no breakdown rows are
		// added.
		for (int i = 0; priceItems != null && i < priceItems.length(); i++) {
			// Inflated with no parent; addView below attaches it to the breakdown layout.
			RelativeLayout item = (RelativeLayout) inflater
					.inflate(R.layout.price_item, null);

			TextView itemName = (TextView) item.findViewById(R.id.pi_name);
			TextView itemPrice = (TextView) item.findViewById(R.id.pi_price);
			TextView itemDiscount = (TextView) item.findViewById(R.id.pi_discount);

			itemName.setText(priceItems.optJSONObject(i).optString("tpname"));
			itemPrice.setText(priceItems.optJSONObject(i).optString("tprice") + " €");

			int iDiscount = priceItems.optJSONObject(i).optInt("tpdiscount");
			if (iDiscount < 0) {
				itemDiscount.setText(iDiscount + "%");
			}

			priceItemsLayout.addView(item);
		}

		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag, the star image and the stored favourites change together, so a later
				// getView for this position shows the same state.
				if (status.get(position)) {
					status.set(position, false);
					star.setBackgroundResource(R.drawable.ic_fav_stroke);
					storage.removeTripcodeFromFavourites(tripcode);
				} else {
					status.set(position, true);
					star.setBackgroundResource(R.drawable.ic_fav_full);
					storage.addTripcodeToFavourites(tripcode);
				}
			}
		});

		// toggles between the price summary and the price breakdown
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Price and discount become INVISIBLE rather than GONE, so they keep their space
				// while the breakdown shows; an INVISIBLE wrapper matches no case, and the tap
				// then does nothing.
				switch (calculationWrapper.getVisibility()) {
				case RelativeLayout.VISIBLE:
					calculationWrapper.setVisibility(View.GONE);
					price.setVisibility(View.VISIBLE);
					discount.setVisibility(View.VISIBLE);
					break;

				case RelativeLayout.GONE:
					calculationWrapper.setVisibility(RelativeLayout.VISIBLE);
					price.setVisibility(View.INVISIBLE);
					discount.setVisibility(View.INVISIBLE);
					break;
				}

			}
		});

		sendOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Six values fill order_description in this order: tripcode, title, start date,
				// duration, pln0 and tfrom.
				String orderDescription = getContext().getString(R.string.order_description,
						obj.optString("tripcode"), obj.optString("title"),
						obj.optString("tourstartSk"), obj.optString("tourdur"),
						obj.optString("pln0"), obj.optString("tfrom"));
				OrderDialog d = new OrderDialog(getContext(), orderDescription);

				d.show();
			}
		});

		return view;

	}

}
