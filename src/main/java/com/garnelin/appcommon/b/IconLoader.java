package com.garnelin.appcommon.b;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads icons and images into ImageViews off the UI thread, cached in the process-wide
 * ImageCache. A view shows only what it was last asked for: a late result of an older request
 * is dropped, so recycled list cells never get a stale icon.
 */
public class IconLoader {
    private static volatile IconLoader instance = null;

    /**
     * An item with an icon: its cache key, an icon ready at once (or null), and the slow loader
     * that runs on a background thread.
     */
    public interface IconSource {
        String getIconKey();

        Drawable getCachedIcon();

        Drawable loadIcon(Context context);
    }

    private final Context context;
    private final ImageCache cache;
    private final UriFetcher fetcher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Size used when a drawable or a view has none of its own yet. */
    private final int iconSize;

    /**
     * The key each view waits for. Used on the UI thread only.
     */
    private final Map<ImageView, Object> pending = new WeakHashMap<>();

    private IconLoader(Context context) {
        this.context = context;
        cache = ImageCache.getInstance(context);
        fetcher = new UriFetcher(context);
        iconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
    }

    /**
     * Holds the application context, like ImageCache.
     */
    public static IconLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (IconLoader.class) {
                if (instance == null) {
                    instance = new IconLoader(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Shows the source's icon: at once when it is ready or cached, else once loaded in the
     * background. The view stays empty meanwhile.
     */
    public void loadIcon(final ImageView view, final IconSource source) {
        final String key = source.getIconKey();
        Drawable icon = source.getCachedIcon();
        if (icon == null) {
            Bitmap bitmap = cache.getBitmap(key, iconSize, false);
            if (bitmap != null) {
                icon = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        if (icon != null) {
            pending.remove(view);
            view.setImageDrawable(icon);
            return;
        }

        pending.put(view, key);
        view.setImageDrawable(null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = source.loadIcon(context);
                Bitmap bitmap = null;
                if (drawable != null) {
                    bitmap = toBitmap(drawable);
                    cache.putBitmap(key, bitmap);
                }
                deliver(view, key, bitmap);
            }
        });
    }

    /**
     * Shows the image at the URI (assets://, file://, content://, http(s)://), sampled down to
     * about the view's size. A URI that cannot be read leaves the view empty.
     */
    public void load(final ImageView view, final Uri uri) {
        int viewSize = Math.min(view.getWidth(), view.getHeight());
        final int minSize = viewSize > 0 ? viewSize : iconSize;

        Bitmap bitmap = cache.getBitmap(uri, minSize, false);
        if (bitmap != null || cache.isEmptyMarker(uri)) {
            pending.remove(view);
            view.setImageBitmap(bitmap);
            return;
        }

        pending.put(view, uri);
        view.setImageDrawable(null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.getBitmap(uri, minSize, true);
                if (bitmap == null && !cache.isEmptyMarker(uri)) {
                    // Null data marks the URI as empty, so it is not read again.
                    cache.putData(uri, readBytes(uri), minSize);
                    bitmap = cache.getBitmap(uri, minSize, true);
                }
                deliver(view, uri, bitmap);
            }
        });
    }

    /**
     * Forgets the view's pending request, so its result does not land in the reused view.
     */
    public void reset(ImageView view) {
        pending.remove(view);
    }

    /**
     * Reads and decodes the image at the URI at once, sampled to about the screen's size, on
     * the calling thread. Not cached. Returns null when it cannot be read or decoded.
     */
    public Drawable loadDrawable(Uri uri) {
        byte[] bytes = readBytes(uri);
        if (bytes == null)
            return null;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sample = BitmapUtils.computeSampleSize(BitmapUtils.getImageSize(bytes),
                Math.min(metrics.widthPixels, metrics.heightPixels));
        Bitmap bitmap = BitmapUtils.decodeSampled(bytes, sample);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * Null when the URI cannot be read; the fetcher's buffer is shared, so reads take turns.
     */
    private byte[] readBytes(Uri uri) {
        ByteArrayOutputStream data;
        try {
            synchronized (fetcher) {
                data = fetcher.readAll(uri);
            }
        } catch (UnsupportedOperationException e) {
            return null;
        }
        // An empty stream means the source could not be opened.
        return data != null && data.size() > 0 ? data.toByteArray() : null;
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iconSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : iconSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sets the result on the UI thread if the view still waits for this key.
     */
    private void deliver(final ImageView view, final Object key, final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (key.equals(pending.get(view))) {
                    pending.remove(view);
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }
}
