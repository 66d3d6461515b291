/*
 * Loads images from URLs into views, keeping decoded bitmaps in a memory cache and raw downloads
 * in files from a disk cache. displayImage records which URL each view now wants, then either
 * shows a cached bitmap at once or submits a DownloadTask to a two-thread pool. The task reads the
 * disk file or downloads through fetchBitmap, then posts the result or the placeholder to the UI
 * thread, and drops the result if the view has since been given another URL. A View stored as a
 * target's tag is shown while a download is pending and hidden when it ends. placeholderRes and
 * maxSize are shared fields that each displayImage call overwrites and that worker threads read
 * later.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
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

import print.io.view.CustomizeProductView.ProductCallback;

public class UrlImageLoader {

    MemoryCache memoryCache=new MemoryCache();
    DiskCache diskCache;
    ExecutorService executor; //handles executions of our Runnables.

    /**
     * Maps each view to the URL it was last asked to show; weak keys let views be collected, and
     * synchronized access lets worker threads check staleness while the UI thread updates the map.
     */
    private Map<View, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());

    private int placeholderRes;
    /**
     * Downsampling limit used by decodeFile, where 0 turns downsampling off; each displayImage
     * call overwrites it, so later decodes use the most recent value.
     */
    private int maxSize = 70;

    // Whether there is a sdcard with read/write access
    private boolean canRead = false;
    private boolean canWrite = false;



    public UrlImageLoader(Context context){

        diskCache=new DiskCache(context);
        // At most two downloads run at a time; further tasks wait in the pool's queue.
        executor= Executors.newFixedThreadPool(2);
        checkStorage();

    }

    private void showTagView(View view) {
        Object tagView = view.getTag();
        if (tagView != null && tagView instanceof View) {
            ((View) tagView).setVisibility(View.VISIBLE);
        }
    }

    private void submitDownload(String url, View view, boolean useBackground, ProductCallback callback) {
        // Runs on the caller's thread, so submitDownload has to be called from a thread that may
        // touch views.
        showTagView(view);

        executor.submit(new DownloadTask(url, view, useBackground, callback));
    }

    private void checkStorage() {
        String state = android.os.Environment.getExternalStorageState();
        if(android.os.Environment.MEDIA_MOUNTED.equals(state)){
            //we can read&write
            canWrite = canRead = true;
        } else if(android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            //we can read only
            canRead = true;
            canWrite = false;
        } else {
            canWrite = canRead = false;
        }
    }

    // Safe to call from any thread: the change is posted to the view
    private void hideTagViewDelayed(final View view) {
        final  Object tag = view.getTag();
        if (tag != null && tag instanceof View) {
            view.post(new Runnable() {
                @Override
                public void run() {
                        ((View) tag).setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // Call from UI thread
    private void hideTagView(View view) {
        Object tagView = view.getTag();
        if (tagView != null && tagView instanceof View) {
                ((View) tagView).setVisibility(View.INVISIBLE);
        }
    }

    //decodes image and scales it to reduce memory consumption
    public Bitmap decodeFile(File f){
        // Returns null for a missing file, an IO failure, or data that BitmapFactory cannot
        // decode.
        if (f == null || !f.exists())
            return null;

        try {
            //decode image size
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // A bounds-only decode reads just the width and height, so the sample size can be
            // chosen without allocating pixels.
            boundsOptions.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream,null,boundsOptions);
            stream.close();

            int scale=1;
            int width = boundsOptions.outWidth;
            int height = boundsOptions.outHeight;
            //Find the correct scale value. It should be the power of 2.
            if (maxSize != 0) {
                // Halves both sides until either half would be at most maxSize; for example 1000 x
                // 800 with maxSize 70 passes 500 x 400, 250 x 200 and 125 x 100, then stops
                // because 62 <= 70 and decodes at scale 8.
                while(true){
                    if(width/2<= maxSize || height/2<= maxSize)
                        break;
                    width/=2;
                    height/=2;
                    scale*=2;
                }
            }

            //decode with inSampleSize
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize=scale;
            // The first stream was consumed by the bounds pass, so a fresh stream is opened for
            // the real decode.
            stream = new FileInputStream(f);
            Bitmap image = BitmapFactory.decodeStream(stream, null, decodeOptions);
            stream.close();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Load bitmap from disk cache or download it from the network. */
    public Bitmap fetchBitmap(String url, Context context) {
        // The disk file for the URL is both the cache lookup and the place a fresh download is
        // written to.
        File f = diskCache.fileFor(url);

        //from SD cache
        Bitmap b = decodeFile(f);

        if (b != null) {
            return b;
        }

        //the bitmap is not loaded locally.
        //from web
        // Change the url to reduce bitmap size
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        Log.i("ImageLoaderNormal", "Screen dimensions: " + width + " x " + height);

        boolean requestNewBitmap = false;
        String newUrl = null;

        // Probes the image size with a bounds-only decode over a first connection, and builds a
        // URL with w and h query parameters when the image exceeds the screen; exceptions from the
        // probe are only logged.
        if (width > 0 && height > 0) {
            try {
                Log.i("ImageLoaderNormal", "Opening connection " + url);
                URL actualUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                InputStream in = conn.getInputStream();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                Log.i("ImageLoaderNormal", "Bitmap size on server:" + options.outWidth + " x " + options.outHeight +
                        "aspect ratio:" + ((float)options.outWidth / (float)options.outHeight));
                int newW = options.outWidth;
                int newH = options.outHeight;

                // Width is fitted first, keeping the aspect ratio; a 2000 x 1000 image on a 1080 x
                // 1920 screen becomes 1080 x 540, which the height check then leaves alone.
                if (options.outWidth > width) {
                    newW = width;
                    newH = Math.round((float) width * (float) options.outHeight / (float) options.outWidth);
                    requestNewBitmap = true;
                }
                // Height is checked against the width-fitted size but recomputed from the original
                // ratio; a 1000 x 3000 image on a 1080 x 1920 screen becomes 640 x 1920.
                if (newH > height) {
                    newH = height;
                    newW = Math.round((float) height * (float) options.outWidth / (float) options.outHeight);
                    requestNewBitmap = true;
                }
                if (requestNewBitmap) {
                    Log.i("ImageLoaderNormal", "New bitmap size: " + newW + " x " + newH +
                            "aspect ratio:" + ((float) newW / (float) newH));

                    newUrl = url + "?w=" + newW + "&h=" + newH;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The image body comes from a second connection, to the sized URL when one was built, and
        // is buffered whole so the same bytes can be decoded and written to disk.
        ByteArrayOutputStream bytes = null;
        InputStream is = null;
        try {
            if (requestNewBitmap) {
                URL actualUrl = new URL(newUrl);
                Log.i("ImageLoaderNormal", "Opening new connection " + newUrl);

                HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                is = conn.getInputStream();
            } else {
                URL actualUrl = new URL(url);
                Log.i("ImageLoaderNormal", "Opening connection " + url);
                HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                is = conn.getInputStream();
            }

            bytes = new ByteArrayOutputStream();
            if (bytes != null) {
                byte[] buffer = new byte[16*1024];
                while (true) {
                    int bytesRead = is.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) {
                        bytes.flush();
                        break;
                    }
                    bytes.write(buffer, 0, bytesRead);
                }
            }

       } catch (Exception e) {
            Log.e("ImageLoader", "Error while downloading image: " + e);
            // A read that failed midway is no image: nothing partial is decoded or cached.
            bytes = null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bitmap bitmap = null;
        // bytes is non-null only when the whole response was read.
        if (bytes != null) {
            try {
                byte[] bytesArray = bytes.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);
                // Data that cannot be decoded is not cached, so a later load downloads it again.
                if (bitmap == null)
                    return null;
                // The downloaded bytes are cached as received, not the decoded bitmap, so later
                // loads from disk go through decodeFile and its maxSize downsampling, while the
                // bitmap returned here is decoded at full sample size.
                OutputStream out = new FileOutputStream(f);
                out.write(bytesArray);
                out.close();
                return bitmap;
            } catch (Exception e) {
                // The decoded bitmap is still returned when only the file write failed, since it
                // was assigned before the write.
                Log.e("ImageLoader", "Could not save image: " + e);
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Empties both caches but leaves the view-to-URL map as it is, so pending tasks still
     * complete.
     */
    public void clearCache() {
        memoryCache.clear();
        diskCache.clear();
    }

    public void display(String url, ImageView imageView, int placeholderRes, final int maxSize) {
        displayImage(url, imageView, placeholderRes, maxSize, null);
    }

    //Task for the queue
    class DownloadTask implements Runnable {

        public String url;
        public View view;
        public ProductCallback callback;
        /**
         * When true the bitmap becomes the view's background; otherwise the view has to be an
         * ImageView. submitDownload, the only place tasks are created here, gets false from
         * displayImage.
         */
        public boolean useBackground;

        DownloadTask(String url, View view, boolean useBackground, ProductCallback callback) {
            this.url = url;
            this.view = view;
            this.useBackground = useBackground;
            this.callback = callback;
        }

        /**
         * Runs on a pool thread; the view's context has to be an Activity, because every result is
         * posted through runOnUiThread.
         */
        @Override
        public void run() {
            // Do not fetch bitmap if view is stale
            if (isStale(view, url)) {
                hideTagViewDelayed(view);
                return;
            }
            Bitmap bmp = fetchBitmap(url, view.getContext());
            // The second check catches a view that was given another URL, or cleared, while the
            // download ran, so an old image never lands in a reused view.
            if (isStale(view, url)) {
                hideTagViewDelayed(view);
                return;
            }

            Activity activity = (Activity) view.getContext();
            if (bmp != null) {
                memoryCache.put(url, bmp);
                if (!useBackground) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) view).setImageBitmap(bmp);
                            hideTagView(view);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackground(new BitmapDrawable(view.getResources(), bmp));
                            hideTagView(view);
                        }
                    });
                }
                // Posted behind the UI update, so the callback finds the image in the view.
                if (callback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded();
                        }
                    });
                }
            } else {
                // The placeholder applied is the one from the most recent displayImage call, read
                // when the posted runnable runs.
                if (!useBackground) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) view).setImageResource(placeholderRes);
                            hideTagView(view);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundResource(placeholderRes);
                            hideTagView(view);
                        }
                    });
                }
                if (callback != null) {
                    // onFailed is called directly on the pool thread rather than posted, so it can
                    // run before the placeholder is shown.
                    callback.onFailed();
                }
            }
        }
    }

    public void displayImage(String url, ImageView imageView, int placeholderRes,
                             final int maxSize, ProductCallback productCallback) {
        this.placeholderRes = placeholderRes;
        this.maxSize = maxSize;
        // The literal text "null" is treated the same as a missing URL.
        if (url == null || url.contentEquals("null") || url.contentEquals("")){
            // Clear views; a download still pending for the view's earlier URL is now stale
            viewUrls.remove(imageView);
            imageView.setImageResource(placeholderRes);
            hideTagViewDelayed(imageView);
            // Do not run any async task
            return;
        }
        // Recorded before the cache lookup and the download, so the new task passes its staleness
        // checks and any earlier task for this view becomes stale.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap==null) {
            Logger.debug("Image not found in mem cache: " + url);
            submitDownload(url, imageView, false, productCallback);
            // The placeholder stays until the posted result replaces it.
            imageView.setImageResource(placeholderRes);
        } else {
            imageView.setImageBitmap(bitmap);
            hideTagViewDelayed(imageView);
            // On a memory hit the callback runs synchronously, before displayImage returns.
            if (productCallback != null) {
                productCallback.onLoaded();
            }
        }
    }

    /**
     * Example: a list row asked for URL A and was then rebound to B before A's download ended; the
     * map now holds B, so A's task sees a mismatch and drops its bitmap. A view with no entry, as
     * after a null URL, is also stale.
     */
    boolean isStale(View view, String url) {
        String currurl = viewUrls.get(view);
        if (currurl == null || !currurl.equals(url))
            return true;
        else
            return false;
    }
}
