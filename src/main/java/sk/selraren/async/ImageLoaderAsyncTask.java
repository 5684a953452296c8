/*
 * Loads one URL's bitmap off the UI thread and sets it on the given ImageView. The shared
 * LmLruCache is checked first. A miss downloads and decodes the image and stores it unless caching
 * was turned off.
 */
package sk.selraren.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import sk.selraren.app.R;
import sk.selraren.utils.LmLruCache;

public class ImageLoaderAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private Context context;
	private ImageView view;
	private boolean useCache = true;
	private LmLruCache cache;	
	
	public ImageLoaderAsyncTask(Context context, ImageView view) {
		this.context = context;
		this.view = view;
		cache = LmLruCache.getInstance();
	}
	
	@Override
	protected Bitmap doInBackground(String... url) {
		String imageUrl = url[0];
		Bitmap bitmap = cache.get(imageUrl);
		if (bitmap == null) {
			try {
				URL thumb_url = new URL(imageUrl);
	    		InputStream content = (InputStream)thumb_url.getContent();
	    		bitmap = BitmapFactory.decodeStream(content);
	    		content.close();
	    		if (useCache) {
	    			cache.put(imageUrl, bitmap);
	    		}
			} catch (Exception ex) {
				// Any failure falls back to the launcher icon, which is not cached, so a later
				// load retries the download.
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			} 
		}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && view != null) {
			view.setImageBitmap(bitmap);
			view.invalidate();
		}
	}

	/**
	 * Must be called before execute, because doInBackground reads the flag.
	 */
	public void setUseCache(boolean enabled) {
		useCache = enabled;
	}
}
