package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.PhonePhoto;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.GridViewAnim;
import unnamed.AlbumGridAdapter;
import unnamed.PhotoBucketAlbumAdapter;
import unnamed.AppResources.Id;
import unnamed.AppResources.Strings;
import unnamed.AppUtils;
import unnamed.DropboxItemAdapter;
import unnamed.FacebookFriendAdapter;
import unnamed.FacebookPhotoAdapter;
import unnamed.FlickrPhotoAdapter;
import unnamed.ImageUploadAdapter;
import unnamed.InstagramPhotoAdapter;
import unnamed.PhonePhotoAdapter;
import unnamed.PicasaAlbumAdapter;
import unnamed.PicasaApi;
import unnamed.PicasaPhotoAdapter;

/** Job 17 (select photos from the phone and each photo service, limits, Next) and job 18 (side-menu accounts). */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
        // MediaStore URIs use the "media" authority, so registering Media here makes the picker
        // read this in-memory table.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() {
        // The Facebook session is static, so it is cleared to let the next test start logged out.
        Session.setActiveSession(null);
        TestSupport.reset();
    }

    @Test
    public void phonePhotosUpToTheVariantsLimitGoToTheStickerBook() throws Exception {
        addPhonePhotos(5);
        // Opening the phone tile fills the grid asynchronously, so each count is awaited rather
        // than read at once.
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(112, 0, false)); // Magnetgram, 4
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_phone).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PhonePhotoAdapter && grid.getAdapter().getCount() == 5);
        final ImageView thumb = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(Id.imageview_image);
        // photoN is 40+N pixels wide and dated 1000·N ms, so with five photos the newest is photo4
        // and its thumbnail is 44 wide.
        TestSupport.waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 44); // the newest photo first
        for (int i = 0; i < 5; i++) {
            click(grid, i);
        }
        // The fifth click goes past the four-photo limit: it is refused with this toast and the
        // counter stays at 4/4.
        assertEquals(screen.getString(Strings.max_image_count_exceed_thickprints_photo_select), ShadowToast.getTextOfLatestToast());
        assertTrue(text(screen, Id.textview_pic_num).startsWith("4/4 "));
        // Dropping position 1 and then taking position 4 must still leave the indexes 0 to 3 with
        // no hole.
        click(grid, 1); // deselecting closes the gap in the order
        click(grid, 4);
        Bundle photos = next(screen, ActivityStickerBook.class);
        assertEquals(4, photos.size());
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (String key : photos.keySet()) {
            GenericPhoto photo = photos.getParcelable(key);
            assertTrue(new File(photo.getImageUrl()).isFile());
            order.add(photo.getIndexOfPhoto());
        }
        // Bundle keys carry no insertion order, so the indexes are compared as a set; four photos
        // holding 0 to 3 means each index appears exactly once.
        assertTrue(order.toString(), order.containsAll(java.util.Arrays.asList(0, 1, 2, 3)));
    }

    @Test
    public void tooFewPhotosForBothPillowSidesAskBeforeCustomizing() throws Exception {
        addPhonePhotos(1);
        Intent intent = uploadIntent(114, 0, true);
        // The back side reuses the front layout, so the pillow needs two photos and one is picked.
        intent.putExtra("customize_product_background", intent.getStringExtra("customize_product"));
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, intent);
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_phone).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PhonePhotoAdapter && grid.getAdapter().getCount() == 1);
        click(grid, 0);

        screen.onClickNext(null);
        View dialog = screen.findViewById(Id.dialog_less_photos);
        assertTrue(dialog.isShown());
        // The message arguments are the number of photos picked (1) and the number needed (2).
        assertEquals(screen.getString(Strings.less_photos, 1, 2), text(dialog, Id.textview_low_res));
        // Nothing opens until the question is answered; No only closes the dialog.
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.onClickNo(null);
        assertTrue(!dialog.isShown());

        screen.onClickNext(null);
        // Asking again and answering Yes goes on with the single photo and keeps the background
        // layout.
        screen.onClickYes(null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityCustomizeProduct.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getBundleExtra("photos").size());
        assertNotNull(started.getStringExtra("customize_product_background"));
    }

    @Test
    public void coasterWithOneDuplicatedPhotoKeepsTheHandedBackPhotoAndCustomizes() throws Exception {
        addPhonePhotos(2);
        // photo0 is the oldest of the two, so it sits at grid position 1; the 40 × 30 size matches
        // what addPhonePhotos wrote for it.
        String path = new File(context.getCacheDir(), "DCIM/photo0.png").getAbsolutePath();
        Bundle handedBack = new Bundle(); // "add more images" hands the picked photos back
        handedBack.putParcelable(path, new GenericPhoto(path, path, 40, 30, 16, 0));
        Intent intent = uploadIntent(111, 0, false);
        intent.putExtra("product_coasters_type", 1);
        intent.putExtra("photos", handedBack);
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, intent);
        // The handed-back photo already fills the one-photo limit before any source is opened.
        assertTrue(text(screen, Id.textview_pic_num).startsWith("1/1 "));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_phone).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PhonePhotoAdapter && grid.getAdapter().getCount() == 2);
        // The handed-back photo is marked as selected again when its own file turns up in the
        // phone list.
        assertTrue(((PhonePhoto) grid.getAdapter().getItem(1)).isSelected());
        // Picking a second photo is refused, so the handed-back one is still the only photo passed
        // on.
        click(grid, 0);
        assertEquals(screen.getString(Strings.max_image_count_exceed_thickprints_photo_select), ShadowToast.getTextOfLatestToast());
        Bundle photos = next(screen, ActivityCustomizeProduct.class);
        assertEquals(path, first(photos).getImageUrl());
    }

    @Test
    public void facebookSignsInAndPicksFromOwnAlbum() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_facebook).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof AlbumGridAdapter);
        assertEquals(4, grid.getAdapter().getCount()); // photos of me, of friends, Summer, Winter
        assertNotNull(Session.getActiveSession().getAccessToken());

        click(grid, 2);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof FacebookPhotoAdapter && grid.getAdapter().getCount() == 4);
        click(grid, 1);
        click(grid, 3);
        Bundle photos = next(screen, ActivityStickerBook.class);
        assertEquals(2, photos.size());
        screen.onClickBack(null); // the back tile returns to the albums
        assertTrue(grid.getAdapter() instanceof AlbumGridAdapter);
    }

    @Test
    public void facebookFriendsAreSearchedAndTheirAlbumsOpened() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_facebook).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof AlbumGridAdapter);
        click(grid, 1);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof FacebookFriendAdapter && grid.getAdapter().getCount() == 2);
        assertTrue(screen.findViewById(Id.relative_layout_search).isShown());
        ((EditText) screen.findViewById(Id.edittext_search1)).setText("Bob");
        // The search text filters the two friends down to the one whose name matches.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 1);

        click(grid, 0);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof AlbumGridAdapter);
        // The back tile comes first, so Garden is at position 1.
        assertEquals(2, grid.getAdapter().getCount()); // back tile, Garden
        click(grid, 1);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof FacebookPhotoAdapter && grid.getAdapter().getCount() == 2);
        click(grid, 1);
        assertEquals(1, next(screen, ActivityStickerBook.class).size());
        // The first back leaves the friend's photos for their albums and the second goes back to
        // the friend list.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(grid.getAdapter() instanceof FacebookFriendAdapter);
    }

    @Test
    public void instagramRefusedTokenIsRenewedAndAllPagesListed() throws Exception {
        // A stale token is stored first, so the first request is refused and the token has to be
        // renewed.
        AppUtils.getPrefs(context).edit().putString("instagram_access_token", "invalid-old").commit();
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_instagram).performClick();
        // Six items means every page was fetched, not just the first.
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof InstagramPhotoAdapter && grid.getAdapter().getCount() == 6);
        assertTrue(!Instagram.getAccessToken(context).startsWith("invalid"));
        thumbnailLoads(grid, 0);
        click(grid, 5);
        assertEquals(1, next(screen, ActivityStickerBook.class).size());
    }

    @Test
    public void flickrSignsInAndListsPhotos() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_flickr).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof FlickrPhotoAdapter);
        assertEquals(6, grid.getAdapter().getCount());
        assertNotNull(Flickr.getAccessToken(context));
        click(grid, 0);
        GenericPhoto photo = first(next(screen, ActivityStickerBook.class));
        assertEquals(800, photo.getWidth());
    }

    @Test
    public void dropboxWalksFoldersAndPicksPhotos() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_dropbox).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof DropboxItemAdapter);
        assertEquals(3, grid.getAdapter().getCount()); // Photos, red, orange (no text file)
        assertNotNull(Dropbox.getAccessToken(context));
        thumbnailLoads(grid, 1); // fetched with a signed request

        click(grid, 0);
        // Inside a folder a back tile comes first, so yellow is at position 2.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 4); // back, Trip, yellow, green
        click(grid, 2);
        // Dropbox photos count against the product's 12-photo limit.
        assertTrue(text(screen, Id.textview_pic_num).startsWith("1/12 "));
        screen.onBackPressed();
        // After going back, the root again lists three items, and the photo picked in Trip stays
        // picked.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 3);
        click(grid, 1);
        // Two photos: yellow from Trip and red from the root.
        assertEquals(2, next(screen, ActivityStickerBook.class).size());
    }

    @Test
    public void unreachableServiceOffersTryingAgain() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        // The property is swapped only around the click and restored in finally, so later tests
        // still reach the test server.
        String server = System.getProperty("pio.server");
        // Nothing listens on port 9 of the local host, so the request fails at once.
        System.setProperty("pio.server", "http://127.0.0.1:9");
        try {
            screen.findViewById(Id.layout_dropbox).performClick();
            final View dialog = screen.findViewById(Id.dialog_please_try_again);
            // The failure is reported asynchronously, so the dialog is awaited.
            TestSupport.waitUntil(() -> dialog.isShown());
            screen.onClickOk(null);
            assertTrue(!dialog.isShown());
        } finally {
            System.setProperty("pio.server", server);
        }
    }

    @Test
    public void picasaRefusedTokenIsRenewedAndAnAlbumOpened() throws Exception {
        AppUtils.getPrefs(context).edit().putString("picasa_access_token", "invalid-old").commit();
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_picasa).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PicasaAlbumAdapter);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(!PicasaApi.getAccessToken(context).startsWith("invalid"));
        click(grid, 1);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PicasaPhotoAdapter);
        // Position 0 is the back tile, so the three photos sit at count-3 to count-1.
        int count = grid.getAdapter().getCount(); // back tile and three photos
        assertEquals(4, count);
        click(grid, count - 1);
        click(grid, count - 2);
        // Dropping the first photo picked leaves the other one, renumbered to index 0.
        click(grid, count - 1); // deselecting renumbers the rest
        assertEquals(0, first(next(screen, ActivityStickerBook.class)).getIndexOfPhoto());
        screen.onBackPressed();
        assertTrue(grid.getAdapter() instanceof PicasaAlbumAdapter);
    }

    @Test
    public void photobucketLogsInThroughItsDialog() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_photobucket).performClick();
        View dialog = screen.findViewById(Id.dialog_photobucket_login);
        assertTrue(dialog.isShown());
        ((EditText) screen.findViewById(Id.edittext_pb_user)).setText("sam");
        ((EditText) screen.findViewById(Id.edittext_pb_pass)).setText("secret");
        screen.onClickLoginPhotobucket(null);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PhotoBucketAlbumAdapter);
        assertTrue(!dialog.isShown());
        assertEquals(2, grid.getAdapter().getCount());
        click(grid, 1);
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof ImageUploadAdapter);
        assertEquals(3, grid.getAdapter().getCount());
        click(grid, 0);
        click(grid, 2);
        // Only position 2 stays selected, and it is renumbered to index 0.
        click(grid, 0);
        assertEquals(0, first(next(screen, ActivityStickerBook.class)).getIndexOfPhoto());
    }

    @Test
    public void sideMenuLogsAccountsInAndOut() throws Exception {
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        String login = screen.getString(Strings.login), logout = screen.getString(Strings.logout);
        TextView fb = (TextView) screen.findViewById(Id.textview_fb);
        screen.onClickLogInToFacebook(fb);
        TestSupport.waitUntil(() -> fb.getText().toString().equals(logout));
        assertTrue(Session.getActiveSession().isOpened());
        // A second click on the same row logs out and clears the active session.
        screen.onClickLogInToFacebook(fb);
        TestSupport.waitUntil(() -> fb.getText().toString().equals(login));
        assertNull(Session.getActiveSession());

        int[] rows = { Id.textview_flickr, Id.textview_picasa, Id.textview_instagram, Id.textview_dropbox };
        for (int row : rows) {
            final TextView view = (TextView) screen.findViewById(row);
            assertEquals(login, view.getText().toString());
            account(screen, view);
            TestSupport.waitUntil(() -> view.getText().toString().equals(logout));
        }
        assertNotNull(Flickr.getAccessToken(context));
        assertNotNull(PicasaApi.getAccessToken(context));
        assertNotNull(Instagram.getAccessToken(context));
        assertNotNull(Dropbox.getAccessToken(context));
        for (int row : rows) {
            TextView view = (TextView) screen.findViewById(row);
            // Logging out of these accounts takes effect at once, so the label is checked without
            // waiting.
            account(screen, view);
            assertEquals(login, view.getText().toString());
        }
        assertNull(Flickr.getAccessToken(context));
        assertNull(PicasaApi.getAccessToken(context));
        assertNull(Instagram.getAccessToken(context));
        assertNull(Dropbox.getAccessToken(context));
    }

    /** The host's photo sources replace the layout's tiles, and a tile still opens its source. */
    @Test
    public void hostPhotoSourcesAreTheOnlyTiles() throws Exception {
        PIO.setPhotoSources(java.util.Arrays.asList(PIO.PhotoSource.PHONE, PIO.PhotoSource.DROPBOX));
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(102, 0, false));
        // Only the two host sources become tiles; the second tile row is hidden.
        assertEquals(2, ((android.view.ViewGroup) screen.findViewById(Id.dummy_1)).getChildCount());
        assertEquals(View.GONE, screen.findViewById(Id.dummy_2).getVisibility());
        java.util.List<String> texts = TestSupport.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains(screen.getString(Strings.phone)) && texts.contains(screen.getString(Strings.dropbox)));
        // A source the host left out gets no tile at all, so its view does not exist.
        assertNull(screen.findViewById(Id.layout_facebook));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_dropbox).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof DropboxItemAdapter && grid.getAdapter().getCount() == 3);
    }

    /** The host's photo stands first and selected among the phone's, reaches the design; without upload the picker goes straight on. */
    @Test
    public void hostPassedPhotoComesFirstAndReachesTheDesign() throws Exception {
        addPhonePhotos(3);
        // As the oldest of three photos, photo0 would be listed last; it must be moved to the
        // front.
        String passed = new File(context.getCacheDir(), "DCIM/photo0.png").getAbsolutePath(); // the oldest, last on its own
        PIO.setImageUrls(new String[] { passed });
        PIO.setPassedImageFirstInPhotoSources(true);
        ActivityImageUpload screen = TestSupport.launch(ActivityImageUpload.class, uploadIntent(62, 0, true));
        // The passed photo counts as picked before any source is opened.
        assertTrue(text(screen, Id.textview_pic_num).startsWith("1/1 "));
        final GridViewAnim grid = grid(screen);
        screen.findViewById(Id.layout_phone).performClick();
        TestSupport.waitUntil(() -> grid.getAdapter() instanceof PhonePhotoAdapter && grid.getAdapter().getCount() == 3);
        PhonePhoto first = (PhonePhoto) grid.getAdapter().getItem(0);
        assertEquals(passed, first.getImageUrl());
        assertTrue(first.isForceSelected());

        screen.onClickNext(null);
        ActivityCustomizeProduct customize = TestSupport.follow(screen, ActivityCustomizeProduct.class);
        CustomizeProductTest.waitFor(() -> customize.getLoadedHolders().size() == 1);
        assertEquals(passed, customize.getLoadedHolders().get(0).photo.getImageUrl());

        // With upload turned off the picker opens the design straight from onCreate and passes the
        // host photo as preselected.
        PIO.setCanUseUpload(false);
        ActivityImageUpload straight = TestSupport.launch(ActivityImageUpload.class, uploadIntent(62, 0, true));
        Intent started = shadowOf(straight).getNextStartedActivity();
        assertEquals(ActivityCustomizeProduct.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBundleExtra("preselectedPhotos").containsKey(passed));
    }

    // ---- helpers ----

    private static void account(ActivityImageUpload screen, TextView view) {
        // Every id other than Flickr, Picasa and Instagram, Dropbox included, takes the Dropbox
        // branch.
        int id = view.getId();
        if (id == Id.textview_flickr) {
            screen.onClickLogInToFlickr(view);
        } else if (id == Id.textview_picasa) {
            screen.onClickLogInToPicasa(view);
        } else if (id == Id.textview_instagram) {
            screen.onClickLogInToInstagram(view);
        } else {
            screen.onClickLogInToDropbox(view);
        }
    }

    /** The extras the option screens give the picker: product, variant and, for templated products, the layout. */
    private Intent uploadIntent(int productId, int variant, boolean templated) throws Exception {
        Product product = null;
        // An id missing from the catalogue leaves product null and fails at product.toString().
        for (Product p : RestClient.getAllProducts("US", "USD", "en", context)) {
            if (p.getId() == productId) {
                product = p;
            }
        }
        ProductVariant pv = RestClient.getProductVariants(productId, "US", "USD", "en", context).getProductVariants().get(variant);
        Intent intent = new Intent(context, ActivityImageUpload.class);
        intent.putExtra("product", product.toString());
        intent.putExtra("product_variant", pv.toString());
        if (templated) { // as ActivityThickPrintGrid.openImageUpload builds it
            ProductBuildInfo design = null, image = null;
            // Only the first option and its first space are used.
            ArrayList<ProductBuildInfo> infos = RestClient.getProductBuildInfo(pv.getSku(), context, "en").getOptions().get(0)
                    .getProductBuildInfoSpaces().get(0).getProductBuildInfos();
            for (ProductBuildInfo info : infos) {
                if (info.getType() == ProductBuildInfoType.DESIGN) {
                    design = info;
                } else if (info.getType() == ProductBuildInfoType.IMAGE) {
                    image = info;
                }
            }
            CustomizeProduct cp = new CustomizeProduct("ID", design.getWidth(), design.getHeight(),
                    design.getBackgroundImageUrl(), image, design);
            for (ProductBuildInfo info : infos) {
                // Every info except the design, the image included, becomes a subimage.
                if (!info.getType().equals(ProductBuildInfoType.DESIGN)) {
                    cp.getSubimages().add(new CustomizeProductSubimage(info.getX1(), info.getY1(), info.getX2(), info.getY2()));
                }
            }
            cp.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));
            intent.putExtra("customize_product", cp.toJson().toString());
        }
        return intent;
    }

    /** Writes small real images and puts them in the MediaStore, as the camera would. */
    private void addPhonePhotos(int n) throws Exception {
        File dir = new File(context.getCacheDir(), "DCIM");
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            File file = new File(dir, "photo" + i + ".png");
            // The width 40+i makes each photo identifiable by the size of its bitmap.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
            // Later photos carry a later date taken, so a newest-first listing reverses the file
            // order.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1000L * i);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static GridViewAnim grid(ActivityImageUpload screen) {
        return (GridViewAnim) screen.findViewById(Id.gridview_product);
    }

    private static void click(GridViewAnim grid, int position) {
        ListAdapter adapter = grid.getAdapter();
        // The item is clicked with a freshly built view and the adapter's own item id, as a tap in
        // the grid would deliver them.
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
    }

    /** The item's image turns from the square placeholder into the (landscape) red sample photo. */
    private static void thumbnailLoads(GridViewAnim grid, int position) {
        final ImageView image = (ImageView) grid.getAdapter().getView(position, null, grid).findViewById(Id.imageview_image);
        // The placeholder is square, so a width greater than the height shows the real photo has
        // arrived.
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(ActivityImageUpload screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Next, then the photos handed to the screen it opened. */
    private static Bundle next(ActivityImageUpload screen, Class<?> expected) {
        screen.onClickNext(null);
        // Reading the next started activity consumes it; null means Next opened nothing.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing opened", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("product"));
        return started.getBundleExtra("photos");
    }

    private static GenericPhoto first(Bundle photos) {
        // Callers use this only where the bundle holds one photo, so key order does not matter.
        return photos.getParcelable(photos.keySet().iterator().next());
    }

    /** The device's image table (the "media" provider), kept in memory. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The database lives in memory, so each test starts with an empty image table.
            db = SQLiteDatabase.create(null);
            // The column names are those of the MediaStore constants addPhonePhotos inserts with.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored and the caller's sort order is applied, so the picker's
            // newest-first order holds.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLite returns -1 for a failed insert, and that becomes the row part of the URI.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated; both calls report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
