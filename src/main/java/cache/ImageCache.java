/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by the URL string it passes in;
 * once the bitmaps' byte total passes the limit, the least recently used are evicted.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded bitmaps for Volley's ImageLoader, bounded in bytes.
 */
public class ImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in bytes, so the 4 * 1024 * 1024 limit is 4 MiB of pixel data, not
            // a number of entries.
            return value.getByteCount();
        }
    };

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
