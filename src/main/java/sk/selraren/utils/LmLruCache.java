/*
 * Keeps a process-wide LRU cache of bitmaps keyed by string, limited to an eighth of the heap the
 * runtime may use.
 */
package sk.selraren.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Sized in kilobytes: sizeOf counts each bitmap in the same unit.
 */
public class LmLruCache extends LruCache<String, Bitmap> {
	
	private static LmLruCache instance = null;
	
	public LmLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount() / 1024;
	}

	public static LmLruCache getInstance() {
		if (instance == null) {
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// E.g. a 64 MB max heap gives 65536 KB and a limit of 8192 KB.
			final int cacheSize = maxMemory / 8;
			instance = new LmLruCache(cacheSize);
		} 
		
		return instance;
	}
	
	public void onLowMemory() {
		getInstance().evictAll();
	}

}
