/*
 * Loads bitmaps into ImageViews from the network, from content URIs or from bundled assets,
 * without blocking the main thread. A request checks an in-memory cache first. A miss becomes a
 * task on a five-thread pool, and network loads also go through a disk cache whose files are
 * capped in size. Workers post results through a main-looper Handler, because only the main thread
 * may change a view. A weak map records the latest URL asked for each view, and tasks check it
 * before showing anything, so a recycled view does not end up showing an older image.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Asset under drawable/ that is shown, or blurred, when a caller gives no fallback name.
     */
    final String placeholderName;
    MemoryCache memoryCache;
    ExecutorService executor;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    FileCache diskCache;

    /**
     * Holds the latest URL requested for each view; a view with no entry, or with a different URL,
     * makes its pending tasks stale. The map is synchronized because pool threads read it while
     * the main thread writes it, and it is weakly keyed so a tracked view can still be collected.
     */
    private Map<ImageView, String> imageViews = Collections.<ImageView, String>synchronizedMap(new WeakHashMap<>());
    /**
     * Byte limit: a download that declares more than this is skipped, and a cached file of at
     * least this size yields null rather than being decoded.
     */
    final int maxFileSize = 60000;


    /**
     * Decodes a content URI. With applyBlur set, it blurs the result or, when decoding fails,
     * shows the blurred fallback asset instead.
     */
    class LocalLoadTask implements Runnable {
        public String fallbackName = "";
        public boolean applyBlur = false;
        ImageRequest request;

        LocalLoadTask(ImageRequest imageRequest) {
            request = imageRequest;
        }

        @Override
        public void run() {
            if (request.url != null) {
                Bitmap bitmap;
                if ((bitmap = decodeUri(request.url)) != null) {
                    // The memory cache keeps the unblurred bitmap, which is why blurring callers
                    // blur again on a cache hit.
                    memoryCache.put(request.url, bitmap);
                    if (applyBlur) bitmap = StackBlur.blur(bitmap);
                    mainHandler.post(new DisplayTask(bitmap, request));
                } else if (applyBlur) {
                    bitmap = memoryCache.get(fallbackName);
                    if (bitmap == null) {
                        bitmap = loadAsset(DataHolder.getAppContext(), fallbackName);
                        bitmap = StackBlur.blur(bitmap);
                        // Cached under the asset name already blurred, so later failures with the
                        // same fallback skip the decode and blur.
                        memoryCache.put(fallbackName, bitmap);
                    }
                    mainHandler.post(new DisplayTask(bitmap, request));
                }
            }
        }
    }

    /**
     * Gets a URL's bitmap (disk cache first, then network) and posts it to the view, blurred if
     * applyBlur is set.
     */
    class NetworkLoadTask implements Runnable {
        public boolean applyBlur = false;
        ImageRequest request;

        NetworkLoadTask(ImageRequest imageRequest) {
            request = imageRequest;
        }

        @Override
        public void run() {
            try {
                // Checked before downloading, so a view that has already moved on costs no network
                // work.
                if (isRequestStale(request)) {
                    return;
                }
                if (request.url == null || request.url.isEmpty()) {
                    return;
                }
                Bitmap bitmap = null;
                Bitmap downloaded = downloadBitmap(request.url);
                try {
                    // Cached before the second staleness check, so a later request for the same
                    // URL hits memory even when this view no longer wants it.
                    memoryCache.put(request.url, downloaded);
                    // Checked again because the download can take seconds, during which the view
                    // may have been rebound.
                    if (isRequestStale(request)) {
                        return;
                    }
                    if (applyBlur) {
                        bitmap = StackBlur.blur(downloaded);
                    } else {
                        bitmap = downloaded;
                    }
                    mainHandler.post(new DisplayTask(bitmap, request));
                } catch (Exception e) {
                    System.out.println(e);
                }
            } catch (Throwable t) {
                ThrowableExtension.printStackTrace(t);
                return;
            }
        }
    }

    /**
     * Runs on the main thread and checks staleness once more, because the view may be rebound
     * between post and run; a null bitmap leaves the current image in place.
     */
    class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public DisplayTask(Bitmap bitmap, ImageRequest imageRequest) {
            this.bitmap = bitmap;
            request = imageRequest;
        }

        @Override
        public void run() {
            if (!isRequestStale(request))
                if (bitmap != null) {
                    request.view.setImageBitmap(bitmap);
                }
        }
    }

    /**
     * Pairs one view with the URL it asked for; staleness compares this URL with the view's entry
     * in imageViews.
     */
    class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String url, ImageView imageView) {
            this.url = url;
            view = imageView;
        }
    }

    public ImageLoader(Context context) {
        memoryCache = new MemoryCache();
        placeholderName = "default_img.png";
        diskCache = new FileCache(context);
        // At most five loads run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Draws the bitmap over an outer glow of radius 5 built from its own alpha. extractAlpha
     * returns a mask larger than the source and fills offsetXY with where the source sits relative
     * to that mask. The mask is copied to a mutable ARGB_8888 bitmap so a Canvas can draw on it.
     * Drawing at minus the offset centres the source in the halo; for example, an offset of (-5,
     * -5) draws it at (5, 5).
     */
    public static Bitmap addShadow(Bitmap bitmap) {
        BlurMaskFilter blurFilter = new BlurMaskFilter(5,
                BlurMaskFilter.Blur.OUTER);
        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(blurFilter);
        int[] offsetXY = new int[2];
        Bitmap alphaMask = bitmap.extractAlpha(shadowPaint, offsetXY);
        Bitmap shadow = alphaMask.copy(Bitmap.Config.ARGB_8888, true);
        // setPremultiplied exists only from KitKat on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && shadow.isPremultiplied() == false) {
            shadow.setPremultiplied(true);
        }
        Canvas canvas = new Canvas(shadow);
        canvas.drawBitmap(bitmap, -offsetXY[0], -offsetXY[1], null);

        return shadow;
    }

    /**
     * Returns null for a null or absent file, for a failed decode, or when memory runs out.
     */
    private Bitmap decodeFile(File file) {
        Bitmap bitmap = null;
        if (file != null) {
            try {
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // RGB_565 takes two bytes per pixel instead of four and drops alpha, halving
                    // the memory a decoded image needs.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try (FileInputStream fis = new FileInputStream(file)) {
                        bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } catch (OutOfMemoryError e) {
                // On out of memory it frees the memory cache and returns null instead of failing
                // the task.
                clearMemoryCache();
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Opens the URI through the content resolver and returns it scaled to 150 by 150 with
     * filtering, or null when it cannot be opened or decoded.
     */
    private Bitmap decodeUri(String uri) {
        Bitmap bitmap = null;
        try (InputStream in = DataHolder.getAppContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            // Data that is no image decodes to null, which the caller answers with its fallback.
            Bitmap decoded = BitmapFactory.decodeStream(in);
            if (decoded != null) bitmap = Bitmap.createScaledBitmap(decoded, 150, 150, true);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return bitmap;
    }

    /**
     * Returns the URL's bitmap from the disk cache or, failing that, downloads it into the cache
     * file and decodes that file; it returns null on any failure.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        if (url == null || url.isEmpty()) {
            return bitmap;
        }
        File cachedFile = diskCache.fileFor(url);
        // Three cases apply. With no cache file, it goes on to download. A file under the limit is
        // decoded, and if that fails it is downloaded again over the file. A file at or above the
        // limit returns null without any request. With the 60000-byte limit, a 59999-byte file is
        // decoded and a 60000-byte file returns null.
        if (cachedFile == null || !cachedFile.exists()) {
        } else if (cachedFile.length() < maxFileSize) {
            bitmap = decodeFile(cachedFile);
            if (bitmap != null) {
                return bitmap;
            }
        } else {
            return bitmap;
        }
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            // Disables the HTTP cache, so the only cached copy is the file written below.
            httpURLConnection.setDefaultUseCaches(false);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return bitmap;
            }
            // getContentLength is -1 when the server sends no length, which passes this check, so
            // only declared sizes are limited.
            int contentLength = httpURLConnection.getContentLength();
            if (contentLength > maxFileSize) {
                Log.d("too_big_file", String.valueOf(contentLength));
                return bitmap;
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            // The body goes to the cache file and is then decoded from it, so the image shown is
            // the same copy that later calls find on disk.
            OutputStream fileOutputStream = new FileOutputStream(cachedFile);
            StreamUtils.copyStream(inputStream, fileOutputStream);
            fileOutputStream.close();
            httpURLConnection.disconnect();
            return decodeFile(cachedFile);
        } catch (Exception e) {
            e.getMessage();
            return bitmap;
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
            if (t instanceof OutOfMemoryError) {
                memoryCache.clear();
            }
        }
        return bitmap;
    }

    /**
     * Decodes assets/drawable/<fileName> and returns null if the file is missing or anything
     * fails. It is static so StackBlur can also load a replacement image.
     */
    public static Bitmap loadAsset(Context context, String fileName) {
        try {
            return BitmapFactory.decodeStream(context.getAssets().open("drawable/" + fileName));
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        } catch (Throwable t) {

            return null;
        }
    }

    private void submitLocalLoad(String url, ImageView imageView) {
        executor.submit(new LocalLoadTask(new ImageRequest(url, imageView)));
    }

    private void submitLocalLoadWithFallback(String url, ImageView imageView, String fallbackName) {
        LocalLoadTask localLoadTask = new LocalLoadTask(new ImageRequest(url, imageView));
        localLoadTask.applyBlur = true;
        localLoadTask.fallbackName = fallbackName;
        executor.submit(localLoadTask);
    }

    private void submitBlurredDownload(String url, ImageView imageView) {
        NetworkLoadTask networkLoadTask = new NetworkLoadTask(new ImageRequest(url, imageView));
        networkLoadTask.applyBlur = true;
        executor.submit(networkLoadTask);
    }

    private void submitDownload(String url, ImageView imageView) {
        executor.submit(new NetworkLoadTask(new ImageRequest(url, imageView)));
    }

    /**
     * Shows the blurred image for a URL. When the URL is null or empty, it shows the blurred
     * fallback asset instead, or the placeholder if fallbackName is empty.
     */
    public void displayImageWithFallback(String url, ImageView imageView, String fallbackName) {
        if (url == null || url.isEmpty()) {
            // The view no longer wants an older URL, so a task still pending for it is stale.
            imageViews.remove(imageView);
            // The asset is loaded and blurred on the calling thread; the blurred copy is cached
            // under the asset name so later calls skip both steps.
            try {
                Bitmap bitmap;
                if (fallbackName.isEmpty()) {
                    if ((bitmap = memoryCache.get(placeholderName)) == null) {
                        bitmap = loadAsset(DataHolder.getAppContext(), placeholderName);
                        bitmap = StackBlur.blur(bitmap);
                        memoryCache.put(placeholderName, bitmap);
                    }
                } else if ((bitmap = memoryCache.get(fallbackName)) == null) {
                    bitmap = loadAsset(DataHolder.getAppContext(), fallbackName);
                    bitmap = StackBlur.blur(bitmap);
                    memoryCache.put(fallbackName, bitmap);
                }
                imageView.setImageBitmap(bitmap);
                return;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return;
            } catch (Throwable t) {
                return;
            }
        }
        // Recorded before the cache lookup, so any earlier task for this view now finds itself
        // stale.
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            // The cache holds unblurred bitmaps, so a hit is blurred here on the calling thread.
            imageView.setImageBitmap(StackBlur.blur(cached));
        } else {
            submitBlurredDownload(url, imageView);
        }
    }

    /**
     * Shows the placeholder asset at once, so a recycled view does not keep its previous image,
     * then shows the URL's image from memory or from a download. A null or empty URL only drops
     * the view's entry and leaves the placeholder.
     */
    public void displayImage(String url, ImageView imageView) {
        imageView.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), placeholderName));
        if (url != null && !url.isEmpty()) {
            imageViews.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                submitDownload(url, imageView);
            }
        } else {
            imageViews.remove(imageView);
        }
    }

    /**
     * Works like displayImage but with the caller's placeholder; the parameter hides the field of
     * the same name.
     */
    public void displayNetworkImage(String url, ImageView imageView, String placeholderName) {
        imageView.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), placeholderName));
        if (url != null && !url.isEmpty()) {
            imageViews.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                submitDownload(url, imageView);
            }
        } else {
            imageViews.remove(imageView);
        }
    }


    /**
     * For content URIs: shows the fallback asset, or the default placeholder when fallbackName is
     * empty, while the URI is decoded unblurred at 150 by 150.
     */
    public void displayLazyImage(String url, ImageView imageView, String fallbackName) {
        if (fallbackName.isEmpty()) {
            imageView.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), placeholderName));
        } else {
            imageView.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), fallbackName));
        }
        if (url != null && !url.isEmpty()) {
            imageViews.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                submitLocalLoad(url, imageView);
            }
        } else {
            imageViews.remove(imageView);
        }
    }

    /**
     * Blurs a cached bitmap for the URL on the calling thread. On a miss it queues a local load
     * that shows the image blurred or, if decoding fails, the blurred fallback. It does not check
     * the URL for null or empty first.
     */
    public void displayBlurredCached(String url, ImageView imageView, String fallbackName) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        Bitmap blur;
        if (bitmap != null) {
            try {
                blur = StackBlur.blur(bitmap);
                imageView.setImageBitmap(blur);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            submitLocalLoadWithFallback(url, imageView, fallbackName);
        }
    }


    public void clearMemoryCache() {
        memoryCache.clear();
    }

    /**
     * shutdownNow interrupts running loads and drops queued ones; later display calls that need a
     * task fail, because a shut-down executor rejects new work.
     */
    public void release() {
        clearMemoryCache();
        executor.shutdownNow();
    }

    /**
     * Synchronous: on a cache miss it downloads on the calling thread, so it must not run on the
     * main thread, and it does not put the result in the memory cache.
     */
    public Bitmap getBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Bitmap cached = this.memoryCache.get(url);
        return cached == null ? downloadBitmap(url) : cached;
    }

    /**
     * A request is stale when its view has no entry or a newer URL; a view bound to A and then to
     * B makes any task for A stale.
     */
    public boolean isRequestStale(ImageRequest imageRequest) {
        String url = imageViews.get(imageRequest.view);
        return url == null || !url.equals(imageRequest.url);
    }
}
