/*
 * Robolectric tests that run the app's helpers on a real Android runtime: the zip-code database,
 * the OK dialog, the bitmap memory cache, the grid adapters' recycled cells, and three image
 * loaders. Two tests start a local HTTP server through TestSupport and load photos and other
 * answers from the base URL it returns. The test that changes PIO's static image settings puts
 * them back with TestSupport.reset in a finally block, so later tests see the defaults. The loader
 * tests wait for background work to finish before asserting on views. They either shut down the
 * loader's executor and await it, or poll while idling the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import print.io.PIO;
import print.io.TestSupport;
import print.io.beans.DropboxItem;
import print.io.beans.FacebookAlbum;
import print.io.beans.PicasaPhoto;
import print.io.beans.productvariants.ProductBuildOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, so an answer that is no image does not decode
public class AppFoundationTest {

    @Test
    public void zipDatabaseIsBuiltFromRawStatements() {
        // The lookup can succeed only if DatabaseHelper filled the zipcodes table when it created
        // the database; zip 10001 must give NY in column 1, the second selected column.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT city, state FROM zipcodes WHERE zip = ?", new String[] {"10001"});
        assertTrue(c.moveToFirst());
        assertEquals("NY", c.getString(1));
        c.close();
    }

    @Test
    public void okDialogReportsBackAsOkAndHidesMissingTitle() {
        // Records the which value of every click the listener gets, in order, so the results of
        // the two dialogs can be checked by index.
        final List<Integer> clicks = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        // setup() takes the activity through create, start and resume, so a dialog can be shown on
        // it.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A null title must hide the title layout, and the fourth argument must become the text of
        // the OK button.
        AppUtils.showOkDialog(activity, null, "Saved", "Done", listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(AppResources.Id.title_layout).getVisibility());
        assertEquals("Done", ((TextView) dialog.findViewById(AppResources.Id.button_ok)).getText().toString());
        // Cancelling, as the back key would, must still reach the listener as BUTTON_POSITIVE;
        // idling the main looper first runs any callback the cancel posted.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertTrue(!dialog.isShowing());

        // With null button text, this checks only that a real click on the OK view adds a second
        // BUTTON_POSITIVE entry.
        AppUtils.showOkDialog(activity, "Title", "Message", null, listener);
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(AppResources.Id.button_ok).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
    }

    @Test
    public void memoryCacheTakesNewBitmapsAfterClear() {
        MemoryCache cache = new MemoryCache();
        cache.setMaxSize(50000);
        cache.put("a", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)); // 40,000 bytes
        // Together a and b come to 80,000 bytes, above the 50,000 limit. So b can be kept only if
        // clear also released the bytes counted for a.
        cache.clear();
        cache.put("b", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.get("b"));
    }

    /** A recycled cell shows only its new item: no selection shade on a folder or back cell, no album name on the back cell, no fixed size. */
    @Test
    public void recycledGridCellsShowOnlyTheirOwnItem() throws Exception {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup parent = new FrameLayout(activity);
        ArrayList<DropboxItem> items = new ArrayList<DropboxItem>(Arrays.asList(
                new DropboxItem(true, false, "/Photos", "/Photos", null, 0, 0, false),
                new DropboxItem(false, false, "/red.png", "red", null, 0, 0, true)));
        DropboxItemAdapter dropbox = new DropboxItemAdapter(activity, items, new LinkedHashMap<String, print.io.beans.GenericPhoto>(), 100);
        // getView(1) builds a cell, and that cell is then handed to getView(0) as convertView. The
        // assertions therefore see whatever the adapter left over from the earlier item when it
        // reused the cell.
        View cell = dropbox.getView(0, dropbox.getView(1, null, parent), parent);
        assertEquals(View.INVISIBLE, cell.findViewById(AppResources.Id.imageview_shade_overlay).getVisibility());

        // The list holds one selected photo, yet positions 0 and 1 are both requested, so this
        // adapter serves one cell beyond its list. The cell from position 1 is reused for position
        // 0, which must show no shade.
        PicasaPhoto photo = new PicasaPhoto(new JSONObject());
        photo.setSelected(true);
        PicasaPhotoAdapter picasa = new PicasaPhotoAdapter(activity, new ArrayList<PicasaPhoto>(Arrays.asList(photo)),
                new LinkedHashMap<String, print.io.beans.GenericPhoto>(), 100);
        cell = picasa.getView(0, picasa.getView(1, null, parent), parent);
        assertEquals(View.INVISIBLE, cell.findViewById(AppResources.Id.imageview_shade_overlay).getVisibility());

        // The album with ids "-1" and count -1 comes first. Its cell, reused from the Garden
        // album, must show an empty name rather than Garden.
        AlbumGridAdapter albums = new AlbumGridAdapter(activity, new ArrayList<FacebookAlbum>(Arrays.asList(
                new FacebookAlbum("-1", "-1", "", -1), new FacebookAlbum("7", "8", "Garden", 3))), 100, false);
        cell = albums.getView(0, albums.getView(1, null, parent), parent);
        assertEquals("", ((TextView) cell.findViewById(AppResources.Id.textview_album_name)).getText().toString());

        PIO.setPassedImageThumb(true);
        PIO.setImageUrls(new String[] {"/missing.png"});
        try {
            ArrayList<ProductBuildOption> options = new ArrayList<ProductBuildOption>();
            // The two build options differ only in ImageUrl, and each has one Image info in its
            // build space, in the JSON shape the ProductBuildOption constructor reads.
            for (String name : new String[] {"canvaswraps_square.png", "canvaswraps_square_2.png"}) {
                options.add(new ProductBuildOption(new JSONObject("{\"ImageUrl\":\"" + name
                        + "\",\"ProductBuildInfoSpaces\":[{\"ProductBuildInfos\":[{\"Type\":\"Image\"}]}]}")));
            }
            PhoneCaseAdapter cases = new PhoneCaseAdapter(activity, options);
            cell = cases.getView(0, null, parent);
            // The first cell gets a fixed width of 117. When the second option is shown in that
            // same cell, the width must return to WRAP_CONTENT instead of keeping 117.
            assertEquals(117, cell.findViewById(AppResources.Id.imageview_phone_case).getLayoutParams().width);
            cell = cases.getView(1, cell, parent);
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, cell.findViewById(AppResources.Id.imageview_phone_case).getLayoutParams().width);
        } finally {
            TestSupport.reset();
        }
    }

    /** A view given no URL keeps its placeholder when its earlier download ends; an answer that is no image is not cached. */
    @Test
    public void urlImageLoaderDropsStaleAndUndecodableDownloads() throws Exception {
        String server = TestSupport.startServer();
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        UrlImageLoader loader = new UrlImageLoader(activity);
        ImageView view = new ImageView(activity);
        // The first call starts a download for the view. The second call, with a null URL, must
        // win even though the download ends later, so the view stays on its placeholder.
        loader.display(server + "/photos/red.png", view, AppResources.Drawable.placeholder_featured, 400);
        loader.display(null, view, AppResources.Drawable.placeholder_featured, 400);
        // Shutting down the executor and awaiting it waits for the queued download to end; idling
        // the main looper then runs whatever the download posted back to the view.
        loader.executor.shutdown();
        assertTrue(loader.executor.awaitTermination(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        Drawable shown = view.getDrawable();
        assertEquals(shown.getIntrinsicWidth(), shown.getIntrinsicHeight()); // the square placeholder, not the photo

        // The server's /countries answer serves here as a body that is no image. Its cache file is
        // deleted first, so its absence afterwards shows that fetchBitmap did not write it.
        File cached = loader.diskCache.fileFor(server + "/countries");
        cached.delete();
        assertNull(loader.fetchBitmap(server + "/countries", activity));
        assertFalse(cached.exists());
    }

    /** Decoding cache files and probing a photo's size leave no file or connection open. */
    @Test
    public void loadersCloseTheirFilesAndConnections() throws Exception {
        String photo = TestSupport.startServer() + "/photos/red.png";
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        UrlImageLoader loader = new UrlImageLoader(activity);
        DropboxImageLoader dropbox = new DropboxImageLoader(activity, null);
        File cached = loader.diskCache.fileFor(photo);
        // One successful fetch puts the photo in the disk cache, so cached exists for the
        // decodeFile calls below, and any one-time opens happen before the count is taken.
        assertNotNull(loader.fetchBitmap(photo, activity));
        // /proc/self/fd lists the open file descriptors of this process, so this count works only
        // on Linux.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++) {
            // Adding ?i makes the URL of each round differ from every earlier one.
            loader.fetchBitmap(photo + "?" + i, activity);
            loader.decodeFile(cached);
            dropbox.decodeFile(cached);
        }
        // The 40 rounds make 120 calls. Leaking one descriptor per call would far exceed the bound
        // of 20, while a few descriptors the runtime opens meanwhile stay under it.
        int opened = new File("/proc/self/fd").list().length - before;
        assertTrue(opened + " left open", opened < 20);
    }

    /** A bitmap a view shows is not recycled by eviction, and a view that is let go is not kept. */
    @Test
    public void imageLoaderKeepsShownBitmapsAndLetsViewsGo() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // ImageLoader's cache is static, so it is cleared to start without entries from other
        // tests.
        ImageLoader.clearCache();
        ImageLoader.setMaxDimension(400);
        ImageView[] views = new ImageView[5];
        for (int i = 0; i < views.length; i++) {
            File file = new File(context.getCacheDir(), "evict" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // Widths 20 to 24 make each file a different image.
            Bitmap.createBitmap(20 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            views[i] = new ImageView(context);
            ImageLoader.displayImage(context, file.getPath(), views[i], 0, false);
            // The image arrives asynchronously, so each view is polled up to 200 times at 20 ms (4
            // s), idling the main looper so that the posted result reaches the view.
            for (int n = 0; n < 200 && views[i].getDrawable() == null; n++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        }
        ImageLoader.evictEntries(); // drops the least recently used entry, the first view's
        // The first view still shows the evicted bitmap, so eviction must not have recycled it.
        assertFalse(((BitmapDrawable) views[0].getDrawable()).getBitmap().isRecycled());

        // Once views is nulled, only this weak reference remains, so the view can be collected
        // unless ImageLoader holds it strongly.
        WeakReference<ImageView> first = new WeakReference<ImageView>(views[0]);
        views = null;
        // Up to 100 rounds of idling, gc and a 50 ms sleep (5 s) let pending main-thread messages
        // that may hold the view run, and let the collector clear the reference.
        for (int n = 0; n < 100 && first.get() != null; n++) {
            ShadowLooper.idleMainLooper();
            System.gc();
            Thread.sleep(50);
        }
        assertNull(first.get());
    }
}
