/*
 * Process-wide cache of images keyed by arbitrary objects, holding encoded bytes and decoded
 * bitmaps in two size-bounded LRU caches. putData stores the encoded bytes and decodes once.
 * getBitmap returns the decoded bitmap from a soft reference, decoding again at the requested
 * sample size when that reference was cleared, and pins small bitmaps in the bitmap cache so they
 * stay strongly reachable. A shared empty entry marks keys with no data or with data too large to
 * cache, and both caches are cleared when the system asks for a moderate or deeper memory trim.
 */
package com.garnelin.appcommon.b;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.garnelin.appcommon.compat.DeviceMemory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

class ImageCache implements ComponentCallbacks2 {
    private static volatile ImageCache instance = null;

    private final LruCache<Object, Bitmap> bitmapCache;
    private final LruCache<Object, CacheEntry> entryCache;

    /**
     * Shared marker for keys whose data is absent or did not fit; isEmptyMarker compares against
     * it by identity.
     */
    private static final CacheEntry EMPTY_ENTRY = new CacheEntry(new byte[0], 0);

    private volatile boolean fresh = true;

    private static class CacheEntry {
        final byte[] data;
        final int imageSize;
        volatile boolean persistent;

        int sampleSize;
        Reference<Bitmap> softRef;
        /**
         * Strong reference to the last decoded bitmap; clearBitmap drops it, leaving only softRef.
         */
        Bitmap bitmap;

        public CacheEntry(byte[] data, int imageSize) {
            this.data = data;
            this.persistent = true;
            this.imageSize = imageSize;
        }

        public Bitmap getBitmap() {
            return softRef == null ? null : softRef.get();
        }
    }

    static {
        EMPTY_ENTRY.softRef = new SoftReference<Bitmap>(null);
    }

    private ImageCache(Context context) {
        context.registerComponentCallbacks(this);

        // Each cache gets 10 MiB, or 5 MiB on a low-memory device; the bitmap cache is weighed in
        // bitmap bytes and the entry cache in encoded data bytes.
        float memFactor = DeviceMemory.isLowMemoryDevice(context) ? 0.5f : 1;

        final int bitmapCacheSize = (int) (memFactor * 1024 * 1024 * 10);
        final int dataCacheSize = (int) (memFactor * 1024 * 1024 * 10);

        bitmapCache = new LruCache<Object, Bitmap>(bitmapCacheSize) {
            @Override
            protected int sizeOf(Object key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(Object key, Bitmap value) {
                return value.getByteCount();
            }
        };

        entryCache = new LruCache<Object, CacheEntry>(dataCacheSize) {
            @Override
            protected int sizeOf(Object key, CacheEntry value) {
                return sizeOfEntry(key, value);
            }

            protected int sizeOfEntry(Object key, CacheEntry value) {
                return value.data != null ? value.data.length : 0;
            }
        };
    }

    public static ImageCache getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    // The application context is used so the long-lived callback registration is
                    // tied to the application rather than to an activity.
                    instance = new ImageCache(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private static void loadBitmap(CacheEntry entry, int minSize) {
        int sampleSize = BitmapUtils.computeSampleSize(entry.imageSize, minSize);

        byte[] bytes = entry.data;
        if (bytes == null || bytes.length == 0)
            return;

        // The soft reference is reused only when it was decoded at the same sample size;
        // otherwise, or if it has been cleared, the bytes are decoded again.
        if (sampleSize != entry.sampleSize || entry.softRef == null)  {
            // the size has changed..
        } else {
            entry.bitmap = entry.softRef.get();
            if (entry.bitmap != null)
                return;
        }

        try {
            Bitmap bitmap = BitmapUtils.decodeSampled(bytes, sampleSize);
            entry.sampleSize = sampleSize;
            entry.bitmap = bitmap;
            entry.softRef = new SoftReference<Bitmap>(bitmap);
        } catch (java.lang.OutOfMemoryError oom) {
            // ignore
        }
    }

    public void putData(Object key, byte[] bytes, int minSize) {
        // imageSize holds the smaller image side in pixels, or -1 when there are no bytes.
        CacheEntry entry = new CacheEntry(bytes, bytes == null ? -1 : BitmapUtils.getImageSize(bytes));
        loadBitmap(entry, minSize);

        if (bytes != null) {
            entryCache.put(key, entry);

            // Check if it worked
            if (entryCache.get(key) != entry) {
                Log.w ("BitmapCache", "Bitmap too big to fit in cache.");
                entryCache.put(key, EMPTY_ENTRY);
            }
        } else {
            entryCache.put(key, EMPTY_ENTRY);
        }

        fresh = false;
    }

    public void putBitmap(Object key, Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // No encoded bytes are kept, so once the soft reference is cleared and the bitmap cache
        // has evicted the bitmap, getBitmap returns null.
        CacheEntry entry = new CacheEntry(null, size);
        entry.softRef = new SoftReference<Bitmap>(bitmap);

        entryCache.put(key, entry);
        bitmapCache.put(key, bitmap);

        fresh = false;
    }

    public boolean isEmptyMarker(Object key) {
        CacheEntry entry = entryCache.get(key);

        return entry == EMPTY_ENTRY;
    }

    public Bitmap getBitmap(Object key, int minSize, boolean allowSlow) {
        CacheEntry entry = null;
        Bitmap bitmap = null;

        entry = entryCache.get(key);
        if (entry == null)
            return null;

        bitmap = entry.getBitmap();
        if (bitmap == null) {
            // Without allowSlow, data of 8192 bytes or more is not decoded here and null is
            // returned.
            if (entry.data == null || (!allowSlow && entry.data.length >= 8192))
                return null;

            loadBitmap(entry, minSize);
            bitmap = entry.bitmap;
            if (bitmap == null) {
                return null;
            }
        }

        // Worth keeping a hard reference
        if (bitmap != null && bitmap.getByteCount() < bitmapCache.maxSize() / 6) {
            bitmapCache.put(key, bitmap);
        }

        return bitmap;
    }

    public void clearBitmap(Object key) {
        if (key != null) {
            CacheEntry entry = entryCache.get(key);
            if (entry != null)
                entry.bitmap = null;
        } else {
            Map<Object, CacheEntry> map = entryCache.snapshot();
            for (CacheEntry entry : map.values()) {
                entry.bitmap = null;
            }
        }
    }

    public boolean isPersistent(Object key) {
        if (key != null) {
            CacheEntry entry = entryCache.get(key);
            if (entry != null)
                return entry.persistent;
        }

        return false;
    }

    public void clear() {
        entryCache.evictAll();
        bitmapCache.evictAll();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Lower, running-time trim levels leave the caches intact.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clear();
        }
    }
}
