/*
 * Robolectric tests that drive ActivityCustomizeProduct end to end against the server that
 * TestSupport.startServer brings up. designIntent builds the launch intent from the server's
 * product, its first variant and that variant's build info. photos writes solid-colour PNG files
 * and bundles them as GenericPhoto parcelables. open launches the screen and, through waitFor,
 * waits until every picked photo has a loaded and tagged thumbnail holder. Each test then fills
 * the design by auto-arrange or by simulated drags, presses order, and checks the activity result
 * and the cart that cart() reads back from the app's preferences.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.view.CustomizeProductView;
import unnamed.AppResources;
import unnamed.AppUtils;

/** Jobs 19, 21-23: designing a templated product on ActivityCustomizeProduct. */
@RunWith(RobolectricTestRunner.class)

public class CustomizeProductTest {

    /**
     * Every test needs the server running and the US country chosen, because designIntent queries
     * products and variants with US, USD and en.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
    }

    /** The extras of the customize screen for the product's first variant and a layout, built as ActivityPhoneCaseGrid does. */
    static Intent designIntent(int productId, int layout) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Product product = null;
        // Scans every product and keeps the last one whose id matches.
        for (Product p : RestClient.getAllProducts("US", "USD", "en", context)) {
            if (p.getId() == productId) {
                product = p;
            }
        }
        // Only the product's first variant is used, so its SKU decides which build info is
        // fetched.
        ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en", context).getProductVariants().get(0);
        ProductBuildInfoResponse response = RestClient.getProductBuildInfo(variant.getSku(), context, "en");
        ProductBuildInfo design = null;
        ProductBuildInfo image = null;
        // The DESIGN entry supplies the print size and the background and overlay URLs, and the
        // IMAGE entry is passed alongside it. Both come from option 0's first space, whichever
        // layout was asked for.
        for (ProductBuildInfo info : response.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos()) {
            if (info.getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
                design = info;
            } else if (info.getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
                image = info;
            }
        }
        CustomizeProduct customizeProduct = new CustomizeProduct("ID", design.getWidth(), design.getHeight(),
                design.getBackgroundImageUrl(), image, design);
        // Slots come from the chosen layout option: each non-DESIGN entry of its first space
        // becomes one subimage from its x1, y1, x2, y2 box. Layout 1 of product 57 yields the two
        // slots that the first test later finds populated.
        for (ProductBuildInfo info : response.getOptions().get(layout).getProductBuildInfoSpaces().get(0).getProductBuildInfos()) {
            if (!info.getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
                customizeProduct.getSubimages().add(new CustomizeProductSubimage(info.getX1(), info.getY1(), info.getX2(), info.getY2()));
            }
        }
        customizeProduct.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));
        Intent intent = new Intent(context, ActivityCustomizeProduct.class);
        // The product, variant and design travel as strings, under the extra keys that the
        // customize screen is launched with.
        intent.putExtra("product", product.toString());
        intent.putExtra("product_variant", variant.toString());
        intent.putExtra("customize_product", customizeProduct.toJson().toString());
        return intent;
    }

    /** Picked phone photos (service 16): small PNG files (outside the app caches) of the given colours, as ActivityImageUpload bundles them. */
    static Bundle photos(int... colors) throws Exception {
        Bundle bundle = new Bundle();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (int i = 0; i < colors.length; i++) {
            // The name carries the index and the colour in hex, so two picks of the same colour
            // still get distinct files. For example, index 0 with Color.RED gives
            // picked0_ffff0000.png.
            File file = new File(dir, "picked" + i + "_" + Integer.toHexString(colors[i]) + ".png");
            // Each photo is an 80x60 bitmap filled with one colour and written as PNG. The quality
            // value 100 has no effect on lossless PNG.
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Keys are absolute paths, so with distinct file names no photo overwrites another in
            // the bundle. The bundle size is what open counts as the expected number of
            // thumbnails.
            bundle.putParcelable(file.getAbsolutePath(), new GenericPhoto(file.getAbsolutePath(), file.getAbsolutePath(), 80, 60, 16, i));
        }
        return bundle;
    }

    /** Like TestSupport.waitUntil, but lets the main looper's clock run (thumbnails report ready after 1 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows at most 15 s of wall-clock time. Each pass advances the main looper's clock by
        // 100 ms and then sleeps 20 ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static ActivityCustomizeProduct open(Intent intent) throws Exception {
        final ActivityCustomizeProduct screen = TestSupport.launch(ActivityCustomizeProduct.class, intent);
        // The expected holder count is the size of the photos bundle, or 0 when no bundle was
        // passed.
        final int count = intent.getBundleExtra("photos") == null ? 0 : intent.getBundleExtra("photos").size();
        // Checking the tags as well as the count matters: a holder can already be listed before
        // its image view carries its Bundle tag.
        waitFor(() -> screen.getLoadedHolders().size() == count && allTagged(screen));
        return screen;
    }

    /**
     * Returns true for an empty holder list, and false as soon as one holder's image view lacks a
     * Bundle tag.
     */
    static boolean allTagged(ActivityCustomizeProduct screen) {
        for (print.io.superactivities.SuperActivityCustomizeProduct.ThumbnailHolder h : screen.getLoadedHolders()) {
            if (!(h.image.getTag() instanceof Bundle)) {
                return false;
            }
        }
        return true;
    }

    static CustomizeProductView productView(Activity screen) {
        return (CustomizeProductView) screen.findViewById(AppResources.Id.customize_product_view);
    }

    static ShoppingCart cart() {
        // Parses the cart JSON that the app keeps in its preferences under the key shoping_cart.
        return ShoppingCart.fromJson(AppUtils.getPrefs(RuntimeEnvironment.getApplication()).getString("shoping_cart", ""));
    }

    @Test
    public void phoneCaseAutoArrangedFromPickedPhotosGoesToTheCart() throws Exception {
        // Layout 1 of product 57 has two slots, one for each picked photo.
        Intent intent = designIntent(57, 1);
        intent.putExtra("photos", photos(Color.RED, Color.BLUE));
        ActivityCustomizeProduct screen = open(intent);

        // The auto-arrange choices show while the design is unfilled and hide once the random
        // arrangement has completed it.
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.Id.layout_auto_arrange).getVisibility());
        screen.onClickRandomAutoArrange(null);
        waitFor(() -> productView(screen).isComplete());
        assertEquals(View.GONE, screen.findViewById(AppResources.Id.layout_auto_arrange).getVisibility());

        // Order first, then No to the dialog that follows. The screen then finishes with RESULT_OK
        // and starts the cart screen.
        screen.findViewById(AppResources.Id.textview_order).performClick();
        screen.onClickNo(null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TestSupport.follow(screen, ActivityShoppingCart.class);
        CartItem item = cart().getItems().get(0);
        assertEquals(57, item.getProductId());
        // The saved product image must be a non-empty file, and the stored design JSON must still
        // hold both slots, populated.
        assertTrue(item.getProductImage(), new File(item.getProductImage()).length() > 0);
        assertEquals(2, item.getSelectedPhotosNames().size());
        CustomizeProduct saved = new CustomizeProduct(item.getCustomizeProductStringArray().get(0));
        assertEquals(2, saved.getSubimages().size());
        assertTrue(saved.getSubimages().get(0).isPopulated && saved.getSubimages().get(1).isPopulated);
    }

    /** Drags a thumbnail onto a subimage of the product view as a finger would. */
    static void drag(ActivityCustomizeProduct screen, int photo, int subimage) {
        // Converts the centre of the target slot from print units to screen pixels. The print is
        // scaled by the global scale and centred in the view. For example, a 1000 px wide view
        // showing a 500-unit print at scale 1.5 leaves a margin of (1000 - 750) / 2 = 125 px. A
        // slot from 100 to 200 then centres at 125 + 150 * 1.5 = 350 px right of the view's left
        // edge.
        View thumb = screen.getLoadedHolders().get(photo).image;
        CustomizeProductView view = productView(screen);
        CustomizeProduct product = view.getProduct();
        CustomizeProductSubimage target = product.getSubimages().get(subimage);
        float s = product.getGlobalScale();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + (view.getWidth() - product.getPrintWidth() * s) / 2 + (target.left + target.right) / 2f * s;
        float y = at[1] + (view.getHeight() - product.getPrintHeight() * s) / 2 + (target.top + target.bottom) / 2f * s;
        // The gesture is a press, a short move, a move to the target and a release there, with
        // event times rising 10 ms per step.
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 6, 40, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 30, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void throwPillowFrontThenDragDroppedBackSideGoToTheCartAsOneItem() throws Exception {
        // The front uses layout 0 and carries layout 1 as customize_product_background. Ordering
        // the front therefore opens a second customize screen for the back side, where the first
        // test went to the cart.
        Intent intent = designIntent(Constants.ProductIds.THROW_PILLOW, 0);
        intent.putExtra("customize_product_background", designIntent(Constants.ProductIds.THROW_PILLOW, 1).getStringExtra("customize_product"));
        intent.putExtra("photos", photos(Color.RED, Color.GREEN, Color.BLUE));
        ActivityCustomizeProduct front = open(intent);
        waitFor(() -> productView(front).isComplete());
        front.findViewById(AppResources.Id.textview_order).performClick();

        // Peeked before it is taken, so that the same intent can carry the back screen's result to
        // the front.
        Intent backIntent = shadowOf(front).peekNextStartedActivity();
        ActivityCustomizeProduct back = open(shadowOf(front).getNextStartedActivity());
        assertEquals(back.getString(AppResources.Strings.back_side),
                ((android.widget.TextView) back.findViewById(AppResources.Id.textview_back_front_side)).getText().toString());
        back.onClickManualDragDrop(null);
        // Photo 1 goes to back slot 0 and photo 2 to back slot 1; photo 0 is not dragged.
        drag(back, 1, 0);
        drag(back, 2, 1);
        assertTrue(productView(back).isComplete());
        back.findViewById(AppResources.Id.textview_order).performClick();
        back.onClickNo(null);
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        // Robolectric does not pass results between activities by itself, so the back's RESULT_OK
        // is handed to the front by hand. The front then finishes too.
        shadowOf(front).receiveResult(backIntent, Activity.RESULT_OK, null);
        assertTrue(front.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(front).getResultCode());

        CartItem item = cart().getItems().get(0);
        // Both sides end up in one cart item. Entry 0 of the design array is the front, with its
        // single slot, and entry 1 is the back, whose slot 1 holds the photo of holder 2.
        assertEquals(1, cart().getItems().size());
        assertTrue(new File(item.getProductImage()).length() > 0);
        assertTrue(new File(item.getProductImageBack()).length() > 0);
        CustomizeProduct backSide = new CustomizeProduct(item.getCustomizeProductStringArray().get(1));
        assertEquals(back.getLoadedHolders().get(2).photo.getId(), backSide.getSubimages().get(1).photoData.getId());
        assertEquals(1, new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages().size());
    }

    @Test
    public void aCartItemReopensForEditingWithItsPhotosAndIsReplacedInPlace() throws Exception {
        Intent intent = designIntent(57, 1);
        intent.putExtra("photos", photos(Color.RED, Color.BLUE));
        ActivityCustomizeProduct screen = open(intent);
        screen.onClickRandomAutoArrange(null);
        waitFor(() -> productView(screen).isComplete());
        screen.findViewById(AppResources.Id.textview_order).performClick();
        screen.onClickNo(null);
        ActivityShoppingCart cartScreen = TestSupport.follow(screen, ActivityShoppingCart.class);

        // With false the item opens straight in the editor. With true, as the next test shows, it
        // opens a preview first.
        cartScreen.onClickEditItem(0, false);
        ActivityCustomizeProduct edit = open(shadowOf(cartScreen).getNextStartedActivity());
        waitFor(() -> productView(edit).isComplete());
        // The reopened design is already complete, so the auto-arrange choices stay hidden.
        assertEquals(View.GONE, edit.findViewById(AppResources.Id.layout_auto_arrange).getVisibility());
        edit.findViewById(AppResources.Id.textview_order).performClick();
        edit.onClickNo(null);

        // Saving the edit replaces the item rather than adding one, so the cart still holds a
        // single product-57 item.
        assertEquals(1, cart().getItems().size());
        assertEquals(57, cart().getItems().get(0).getProductId());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aCartItemPreviewShowsItsSavedImageAndEditTurnsItIntoTheEditor() throws Exception {
        Intent intent = designIntent(57, 0);
        intent.putExtra("photos", photos(Color.RED));
        ActivityCustomizeProduct screen = open(intent);
        waitFor(() -> productView(screen).isComplete());
        screen.findViewById(AppResources.Id.textview_order).performClick();
        screen.onClickNo(null);
        ActivityShoppingCart cartScreen = TestSupport.follow(screen, ActivityShoppingCart.class);

        cartScreen.onClickEditItem(0, true);
        // A controller is used instead of TestSupport.launch so that it can later be asked for the
        // activity that replaces the preview.
        org.robolectric.android.controller.ActivityController<ActivityCustomizeProduct> controller =
                org.robolectric.Robolectric.buildActivity(ActivityCustomizeProduct.class, shadowOf(cartScreen).getNextStartedActivity()).setup();
        ActivityCustomizeProduct preview = controller.get();
        assertEquals(View.VISIBLE, preview.findViewById(AppResources.Id.layout_preview_details).getVisibility());
        assertTrue(productView(preview).getProductBitmap() != null);

        // Ordering from the preview recreates the activity as the editor. After the looper runs,
        // the controller returns a new instance and the preview is destroyed.
        preview.findViewById(AppResources.Id.textview_order).performClick();
        ShadowLooper.idleMainLooper();
        ActivityCustomizeProduct edit = controller.get();
        assertTrue(preview.isDestroyed() && edit != preview);
        waitFor(() -> edit.getLoadedHolders().size() == 1 && productView(edit).isComplete());
        // In edit mode the order button reads Save instead of ordering anew.
        assertEquals(edit.getString(AppResources.Strings.save),
                ((android.widget.TextView) edit.findViewById(AppResources.Id.textview_order)).getText().toString());
        edit.findViewById(AppResources.Id.textview_order).performClick();
        edit.onClickNo(null);
        assertEquals(1, cart().getItems().size());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aPhotoArrivingAfterASecondScreenOpensStaysOnItsOwnScreen() throws Exception {
        // The first screen's only photo is a web photo whose download blocks until release is
        // counted down. The second screen therefore opens while the first is still waiting, and
        // each screen must end with exactly its own single holder.
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> { // a web photo that arrives only when let go
            asked.countDown();
            try {
                // An interrupt is swallowed, and the handler still answers after it wakes.
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/photo.png";
            Intent intent = designIntent(57, 1);
            Bundle photos = new Bundle();
            // The key is the slow URL. The second URL points at red.png on the test server.
            photos.putParcelable(url, new GenericPhoto(url, System.getProperty("pio.server") + "/photos/red.png", 80, 60, 22, 0));
            intent.putExtra("photos", photos);
            ActivityCustomizeProduct first = TestSupport.launch(ActivityCustomizeProduct.class, intent);
            // Waits up to 15 s for the first screen's request, which shows that its download is in
            // flight before the second screen opens.
            assertTrue(asked.await(15, java.util.concurrent.TimeUnit.SECONDS));
            Intent other = designIntent(57, 1);
            other.putExtra("photos", photos(Color.BLUE));
            ActivityCustomizeProduct second = open(other);
            release.countDown();
            waitFor(() -> first.getLoadedHolders().size() == 1);
            assertEquals(1, second.getLoadedHolders().size());
        } finally {
            // Counting down again does no harm. It frees the handler thread if an assertion failed
            // earlier, so that stop(0) can close the server.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void anIncompleteDesignShowsTheInfoDialogInsteadOfOrdering() throws Exception {
        // Layout 2 of product 57 has at least four slots, and filling only slot 3 from two photos
        // leaves the design incomplete.
        Intent intent = designIntent(57, 2);
        intent.putExtra("photos", photos(Color.RED, Color.BLUE));
        ActivityCustomizeProduct screen = open(intent);
        screen.onClickManualDragDrop(null);
        drag(screen, 0, 3);

        screen.findViewById(AppResources.Id.textview_order).performClick();

        // Order shows the info dialog instead: the screen stays open, the cart stays empty, and
        // the dragged photo stays in slot 3.
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.Id.dialog_info).getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals(0, cart().getItems().size());
        assertTrue(productView(screen).getProduct().getSubimages().get(3).isPopulated);
    }

    @Test
    public void aFailedProductImageDownloadTellsTheUserAndOkClosesTheScreen() throws Exception {
        Intent intent = designIntent(57, 0);
        // Round-trips the design through JSON to point backgroundUrl at a path the server lacks,
        // so the product image download fails.
        CustomizeProduct product = new CustomizeProduct(intent.getStringExtra("customize_product"));
        org.json.JSONObject json = product.toJson();
        json.put("backgroundUrl", System.getProperty("pio.server") + "/images/no_such_background.png");
        intent.putExtra("customize_product", json.toString());
        intent.putExtra("photos", photos(Color.RED));
        // Launched without open, which would wait for thumbnails; this test waits only for the
        // help panel.
        ActivityCustomizeProduct screen = TestSupport.launch(ActivityCustomizeProduct.class, intent);
        View help = screen.findViewById(AppResources.Id.item_help);
        waitFor(() -> help.getVisibility() == View.VISIBLE);

        assertEquals(screen.getString(AppResources.Strings.problem_downloading_product_details),
                ((android.widget.TextView) help.findViewById(AppResources.Id.textview_help)).getText().toString());
        // OK on the error panel closes the screen.
        screen.onClickOk(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHelpVideoPlaysWhenAutoArrangeClosesAndItsOkStopsItPlayingAgain() throws Exception {
        // Sets the preference that makes the help video due.
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("play__help_video", true).commit();
        Intent intent = designIntent(57, 1);
        intent.putExtra("photos", photos(Color.RED, Color.BLUE));
        ActivityCustomizeProduct screen = open(intent);
        screen.onClickManualDragDrop(null);

        // Peeked before follow, so that the video screen's result can be delivered back with the
        // same intent.
        Intent videoIntent = shadowOf(screen).peekNextStartedActivity();
        ActivityAnimatedHelp help = TestSupport.follow(screen, ActivityAnimatedHelp.class);
        android.widget.VideoView video = (android.widget.VideoView) help.findViewById(AppResources.Id.animated_help);
        // Simulates the video ending, after which the help screen finishes with RESULT_OK.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());

        shadowOf(screen).receiveResult(videoIntent, Activity.RESULT_OK, null);
        // Once the screen receives that result it stores false, so the default of true is not what
        // comes back.
        assertFalse(AppUtils.getPrefs(screen).getBoolean("play__help_video", true));
    }

    @Test
    public void backgroundRecoloursTheCaseAndPreviewOnWallShowsTheDesign() throws Exception {
        Intent intent = designIntent(57, 0);
        intent.putExtra("photos", photos(Color.RED));
        // A controller is used so that the instance rebuilt after the colour change can be fetched
        // from it.
        org.robolectric.android.controller.ActivityController<ActivityCustomizeProduct> controller =
                org.robolectric.Robolectric.buildActivity(ActivityCustomizeProduct.class, intent).setup();
        ActivityCustomizeProduct first = controller.get();
        waitFor(() -> productView(first).isComplete());

        android.view.ViewGroup options = (android.view.ViewGroup) first.findViewById(AppResources.Id.options);
        assertTrue(options.isShown());
        // The first options child opens the case colour and style screen. The second, further
        // down, opens the wall preview.
        options.getChildAt(0).performClick();
        Intent colourIntent = shadowOf(first).peekNextStartedActivity();
        ActivityCaseColorStyle colour = TestSupport.follow(first, ActivityCaseColorStyle.class);
        // Waits for the colour screen's loading dialog to close before choosing.
        TestSupport.waitUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        colour.onClickBlack(colour.findViewById(AppResources.Id.image_view_icon_case_black));
        colour.onClickGlossu(colour.findViewById(AppResources.Id.textview_glossy));
        assertTrue(colour.isFinishing());
        // Delivering the colour result makes the customize screen rebuild itself. The controller
        // then yields the new instance, which must load and complete again.
        shadowOf(first).receiveResult(colourIntent, Activity.RESULT_OK, shadowOf(colour).getResultIntent());
        ShadowLooper.idleMainLooper();
        ActivityCustomizeProduct screen = controller.get();
        waitFor(() -> productView(screen).isComplete());

        ((android.view.ViewGroup) screen.findViewById(AppResources.Id.options)).getChildAt(1).performClick();
        ActivityPreviewOnWall wall = TestSupport.follow(screen, ActivityPreviewOnWall.class);
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) wall.findViewById(AppResources.Id.imageview_product)).getDrawable();
        assertTrue(shown instanceof android.graphics.drawable.BitmapDrawable);
        Bitmap design = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
        CustomizeProduct product = productView(screen).getProduct();
        // The wall shows the design at its on-screen size: the bitmap width equals print width
        // times global scale, to within 1 px. For example, 400 * 1.5 = 600, so 599 to 601 passes.
        assertEquals(product.getPrintWidth() * product.getGlobalScale(), design.getWidth(), 1);

        screen.findViewById(AppResources.Id.textview_order).performClick();
        screen.onClickNo(null);
        // The black chosen on the colour screen is stored with the cart item.
        assertEquals(Color.BLACK, cart().getItems().get(0).getSelectedColor());
    }

    @Test
    public void orderAsksOnceToShareAndYesPostsTheDesignThenOrders() throws Exception {
        Intent intent = designIntent(57, 0);
        intent.putExtra("photos", photos(Color.RED));
        ActivityCustomizeProduct screen = open(intent);
        waitFor(() -> productView(screen).isComplete());
        // Opens an active session, so that ordering first offers to share.
        com.facebook.Session.openActiveSession(screen, true, null);
        // Counts earlier posts, so that the check needs exactly one new post.
        int posts = standin.PhotoServices.facebookPosts.size();

        screen.findViewById(AppResources.Id.textview_order).performClick();
        // Order first asks whether to share and puts nothing in the cart yet.
        assertEquals(View.VISIBLE, screen.findViewById(AppResources.Id.dialog_want_to_share).getVisibility());
        assertEquals(0, cart().getItems().size());
        // Yes leads to one new post, the share dialog hiding, one cart item and the cart screen.
        // waitFor covers the time this takes.
        screen.onClickYes(null);
        waitFor(() -> screen.isFinishing());

        assertEquals(View.GONE, screen.findViewById(AppResources.Id.dialog_want_to_share).getVisibility());
        assertEquals(posts + 1, standin.PhotoServices.facebookPosts.size());
        assertEquals(1, cart().getItems().size());
        TestSupport.follow(screen, ActivityShoppingCart.class);
    }

    @org.junit.After
    public void tearDown() {
        // Clears the active session so that the next test starts without one.
        com.facebook.Session.setActiveSession(null);
    }
}
