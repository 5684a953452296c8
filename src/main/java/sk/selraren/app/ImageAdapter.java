/*
 * Supplies grid cells for an array of picture names: each getView call builds a fixed-size,
 * center-cropped ImageView and starts an ImageLoaderAsyncTask that fetches the picture's thumbnail
 * URL into it in the background, returning the still-empty view at once.
 */
package sk.selraren.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import sk.selraren.async.ImageLoaderAsyncTask;
import sk.selraren.utils.CommonUtilities;

/**
 * Gallery thumbnails: one ImageView per picture name, loaded from its thumbnail URL.
 */
public class ImageAdapter extends ArrayAdapter<String> {

	/**
	 * Both sizes go into the cell's layout and into the picture URL, so each thumbnail is
	 * requested at the size it is drawn.
	 */
	public static final int THUMBNAIL_WIDTH = 160;
	private static final int THUMBNAIL_HEIGHT = 120;

	public ImageAdapter(Context context, String[] images) {
		super(context, 0, images);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = new ImageView(getContext());
		view.setLayoutParams(new GridView.LayoutParams(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		String imageUrl = CommonUtilities.getPictureUrl(getItem(position), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		loadImageAsync(imageUrl, view);

		return view;
	}

	private void loadImageAsync(String url, ImageView view) {
		ImageLoaderAsyncTask task = new ImageLoaderAsyncTask(getContext(), view);
		task.execute(url);
	}

}
