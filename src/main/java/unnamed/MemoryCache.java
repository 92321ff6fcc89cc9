/*
 * Caches bitmaps in memory in an LruCache whose limit and entry sizes are both in bytes, so the
 * least recently used bitmaps are evicted once the total passes an eighth of the heap. All three
 * operations are synchronized on this object.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by URL or asset name, shared by ImageLoader's worker threads and the
 * main thread. Sized in bytes to an eighth of the heap; null bitmaps are not stored.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache;

    public MemoryCache() {
        // For example, a heap limit of 256 MB gives a 32 MB cache.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed by their pixel bytes, which keeps the limit in bytes rather
                // than in number of entries.
                return value.getByteCount();
            }
        };
    }

    public synchronized Bitmap get(String key) {
        // LruCache rejects null keys, so a null key answers null here instead of throwing.
        return key == null ? null : cache.get(key);
    }

    public synchronized void put(String key, Bitmap bmp) {
        // A null bitmap is never stored because sizeOf would call getByteCount on it.
        if (key != null && bmp != null) {
            cache.put(key, bmp);
        }
    }

    public synchronized void clear() {
        cache.evictAll();
    }
}
