/*
 * Keeps decoded bitmaps in one LRU cache for the whole process, keyed by string and shared by
 * every instance; a null key or bitmap is never stored.
 */
package in.nortatec.safedriveapp.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCacheHelper {

	// Static: the instance that writes and the one that reads are different objects.
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Sizes are counted in KiB, the same unit as the limit, which is an eighth of
					// the maximum heap: a 256 MiB heap gives 32768 KiB.
					return bitmap.getByteCount() / 1024;
				}
			};

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}
}
