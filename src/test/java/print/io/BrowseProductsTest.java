/*
 * Robolectric tests walk the product-browsing screens against a local store server: the home list
 * with currency prices and a category filter, the all-products grid, product details, and the
 * screen or popup Choose leads to for each product family. Several tests point "pio.server" at a
 * port where nothing listens, or at a ServerSocket that accepts but never answers, then restart
 * the server to check that loading dialogs close and reloads work. Products are picked by id from
 * the catalog RestClient.getAllProducts returns, and details screens are launched with that
 * product's string form as the "product" extra. PIO settings made by one test are cleared through
 * TestSupport.reset in tearDown.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.network.RestClient;
import standin.StoreServer;
import unnamed.AppResources;
import unnamed.AppResources.Id;

/** Issue 8: the home screen, all products, product details and where Choose leads. */
@RunWith(RobolectricTestRunner.class)
public class BrowseProductsTest {

    /**
     * Number of products the server's catalog serves; both the home list and the grid must show
     * all of them.
     */
    private static final int CATALOG_SIZE = 30;

    @Before
    public void setUp() {
        // Started before every test; tests that redirect the server call it again to recover.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Job 4: the home screen lists the stand-in's products with prices in the chosen currency; a category narrows it. */
    @Test
    public void homeListsTheFeaturedProductsInTheChosenCurrency() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("GB");
        ListView list = (ListView) home.findViewById(Id.listview_product);
        // With GB chosen, every catalog product is listed and a row's prices carry the pound sign.
        assertEquals(CATALOG_SIZE, list.getAdapter().getCount());
        List<String> row = TestSupport.rowTexts(list, 0);
        assertTrue(row.toString(), row.toString().contains("£"));

        home.onClickCategories(null);
        android.view.ViewGroup categories = (android.view.ViewGroup) home.findViewById(Id.drop_down_menu);
        // The category menu has five entries; choosing "Cases" closes the panel and narrows the
        // list to four products.
        assertEquals(5, categories.getChildCount());
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (((TextView) categories.getChildAt(i)).getText().toString().equals("Cases")) {
                categories.getChildAt(i).performClick();
            }
        }
        assertEquals(View.GONE, home.findViewById(Id.layout_categories).getVisibility());
        assertEquals(4, list.getAdapter().getCount());
    }

    /** Job 4 without the server: the home screen offers to try again and OK closes the notice. */
    @Test
    public void homeOffersToTryAgainWhenTheFeedFails() throws Exception {
        TestSupport.chooseCountry("US");
        // Nothing listens on port 9, so the home feed fails; the finally block restarts the server
        // even if an assertion throws.
        System.setProperty("pio.server", "http://127.0.0.1:9");
        try {
            // Goes through the launcher activity, which starts the home screen.
            ActivityFeaturedProducts home = TestSupport.follow(
                    org.robolectric.Robolectric.buildActivity(PIOActivity.class).setup().get(), ActivityFeaturedProducts.class);
            View tryAgain = home.findViewById(Id.dialog_please_try_again);
            TestSupport.waitUntil(() -> tryAgain.getVisibility() == View.VISIBLE);
            home.onClickOk(null);
            assertEquals(View.GONE, tryAgain.getVisibility());
        } finally {
            TestSupport.startServer();
        }
    }

    /** Job 5: the menu's products entry shows every product in the grid. */
    @Test
    public void allProductsShow() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("US");
        home.onClickProducts(null);
        ActivityAllProducts all = TestSupport.follow(home, ActivityAllProducts.class);
        GridView grid = (GridView) all.findViewById(Id.gridview_product);
        // The grid fills asynchronously, so the test waits for the full count before tapping a
        // row.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == CATALOG_SIZE);
        TestSupport.clickRow(grid, "Throw Pillows");
        TestSupport.follow(all, ActivityProductDetails.class);
    }

    /** Job 5: leaving all products while they load and coming back leaves no loading dialog behind. */
    @Test
    public void allProductsLeftWhileLoadingLeaveNoDialog() throws Exception {
        TestSupport.chooseCountry("US");
        ActivityController<ActivityAllProducts> controller;
        Dialog first;
        // The held socket accepts the connection but never replies, so the product load stays
        // pending while the screen pauses; closing it at the end of the try makes that request
        // fail.
        try (java.net.ServerSocket held = new java.net.ServerSocket(0)) {
            System.setProperty("pio.server", "http://127.0.0.1:" + held.getLocalPort());
            controller = Robolectric.buildActivity(ActivityAllProducts.class).setup();
            first = ShadowDialog.getLatestDialog();
            controller.pause();
        }
        TestSupport.startServer();
        // Resuming against the restarted server loads the grid again; the first loading dialog
        // must be gone rather than left showing.
        controller.resume();
        GridView grid = (GridView) controller.get().findViewById(Id.gridview_product);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == CATALOG_SIZE);
        assertTrue(first instanceof unnamed.LoadingDialog);
        assertFalse(first.isShowing());
    }

    /** Job 7: a product's details show its images, description and shipping estimate; a tap on an image goes full screen. */
    @Test
    public void detailsShowImagesDescriptionAndShipping() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("US");
        TestSupport.clickRow((ListView) home.findViewById(Id.listview_product), "Framed Prints");
        final ActivityProductDetails details = TestSupport.follow(home, ActivityProductDetails.class);
        final TextView shipCost = (TextView) details.findViewById(Id.textview_ship_cost);
        // The shipping estimate arrives after the screen opens, so the test waits for a currency
        // sign before checking the amount.
        TestSupport.waitUntil(() -> shipCost.getText().toString().contains("$"));
        assertTrue(shipCost.getText().toString(), shipCost.getText().toString().endsWith("$5.99"));

        ViewPager pager = (ViewPager) details.findViewById(Id.productImagesPager);
        assertEquals(2, pager.getAdapter().getCount());
        final ImageView image = (ImageView) pager.getChildAt(0).findViewById(Id.imageview_product_details);
        // The first image has loaded once its drawable is no longer the placeholder resource.
        TestSupport.waitUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId()
                != AppResources.Drawable.viewpager_place_holder);
        List<String> texts = TestSupport.visibleTexts(details);
        assertTrue(texts.toString(), texts.contains("Your photo printed and framed, ready to hang.")
                && texts.contains("Hanging kit included"));
        assertFalse("no Help on this screen: its OK starts the books-only upload", texts.contains("Help"));

        // 5000 pixels overshoots the content, so the view scrolls to its end.
        details.findViewById(Id.scroll_view_info).scrollTo(0, 5000);
        assertEquals(View.VISIBLE, details.findViewById(Id.item_buy_it_header).getVisibility());
        assertEquals(View.GONE, details.findViewById(Id.item_buy_it).getVisibility());

        // Down and up at the same point 10 ms apart count as a tap, which requests landscape for
        // full screen.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, details.getRequestedOrientation());
        // The landscape qualifier stands for the rotation; relaunching with the same intent gives
        // the full-screen pager with the same two images, and back asks for portrait again.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityProductDetails fullScreen = TestSupport.launch(ActivityProductDetails.class, details.getIntent());
        assertEquals(2, ((ViewPager) fullScreen.findViewById(Id.pager_fullScreen)).getAdapter().getCount());
        fullScreen.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, fullScreen.getRequestedOrientation());
    }

    /** Job 7 (onClickChoose): each product family goes to its own option screen or popup. */
    @Test
    public void chooseOpensTheScreenOfEachProductFamily() throws Exception {
        TestSupport.chooseCountry("US");
        // Each id belongs to one product family, and Choose must start that family's option screen
        // with the product attached.
        assertChooseOpens(57, ActivityPhoneCaseGrid.class);
        assertChooseOpens(102, ActivityThickPrintGrid.class);
        assertChooseOpens(43, ActivityCanvasWrapsGrid.class);
        assertChooseOpens(114, ActivityThrowPillowGrid.class);
        assertChooseOpens(47, ActivityAcrylicBlocksGrid.class);
        Intent grid = assertChooseOpens(62, ActivityChooseGridLayout.class);
        // The layout-grid screen also needs the chosen variant and the canvas price.
        assertTrue(grid.hasExtra("product_variant") && grid.hasExtra("selected_canvas_price"));

        // These two products show a help popup first, and its OK starts the upload screen.
        for (int popup : new int[] {49, 110}) {
            ActivityProductDetails details = details(popup);
            details.onClickChoose(null);
            assertEquals(View.VISIBLE, details.findViewById(Id.item_help).getVisibility());
            details.onClickOk(null);
            assertEquals(ActivityImageUpload.class.getName(), next(details).getComponent().getClassName());
        }

        ActivityProductDetails coasters = details(111);
        coasters.onClickChoose(null);
        // Coasters ask for a type; adding more images sends type 4.
        assertEquals(View.VISIBLE, coasters.findViewById(Id.dialog_coasters).getVisibility());
        coasters.onClickAddMoreImages(null);
        assertEquals(4, next(coasters).getIntExtra("product_coasters_type", 0));
        ActivityProductDetails duplicated = details(111);
        duplicated.onClickChoose(null);
        TestSupport.waitUntil(() -> {
            duplicated.onClickDuplicate(null); // does nothing until the layout has loaded
            return shadowOf(duplicated).peekNextStartedActivity() != null;
        });
        Intent upload = next(duplicated);
        // Duplicate sends type 1 and a layout with one sub-image and one overlay.
        assertEquals(1, upload.getIntExtra("product_coasters_type", 0));
        CustomizeProduct layout = new CustomizeProduct(new JSONObject(upload.getStringExtra("customize_product")));
        assertEquals(1, layout.getSubimages().size());
        assertEquals(1, layout.getOverlays().size());

    }

    /** Job 7: the description and detail rows show once after the page resumes. */
    @Test
    public void detailsRowsShowOnceAfterAResume() throws Exception {
        TestSupport.chooseCountry("US");
        ActivityController<ActivityProductDetails> controller =
                Robolectric.buildActivity(ActivityProductDetails.class, detailsIntent(41)).setup();
        ViewGroup items = (ViewGroup) controller.get().findViewById(Id.layout_items);
        ViewGroup rows = (ViewGroup) controller.get().findViewById(Id.layout_list_items);
        int count = rows.getChildCount();
        controller.pause().resume();
        // One description block stays and the row count is unchanged.
        assertEquals(1, items.getChildCount());
        assertEquals(count, rows.getChildCount());
    }

    /** Job 7: a failed variant load closes the loading dialog, Choose then says so, and a resume loads again. */
    @Test
    public void chooseAfterAFailedVariantLoad() throws Exception {
        TestSupport.chooseCountry("US");
        Intent intent = detailsIntent(102);
        ActivityController<ActivityProductDetails> controller;
        try (java.net.ServerSocket held = new java.net.ServerSocket(0)) {
            System.setProperty("pio.server", "http://127.0.0.1:" + held.getLocalPort());
            controller = Robolectric.buildActivity(ActivityProductDetails.class, intent).setup();
            controller.get().onClickChoose(null);
            // Choose waits for the variant load still held by the socket, showing the progress
            // dialog.
            assertTrue(controller.get().isProgressDialogShowing());
        }
        ActivityProductDetails details = controller.get();
        // Closing the socket fails the load, which must close the dialog.
        TestSupport.waitUntil(() -> !details.isProgressDialogShowing());
        details.onClickOk(null);
        details.onClickChoose(null);
        // After a failed load, Choose shows the try-again notice instead of the spinner.
        assertFalse(details.isProgressDialogShowing());
        assertEquals(View.VISIBLE, details.findViewById(Id.dialog_please_try_again).getVisibility());

        TestSupport.startServer();
        // Resume retries the load against the restarted server, so Choose now reaches the option
        // screen.
        controller.pause().resume();
        details.onClickChoose(null);
        assertEquals(ActivityThickPrintGrid.class.getName(), next(details).getComponent().getClassName());
    }

    /** Job 7: when a book's or coasters' upload data fail to load, no upload screen opens without them. */
    @Test
    public void failedUploadDataOpenNoUploadScreen() throws Exception {
        TestSupport.chooseCountry("US");
        Intent book = detailsIntent(49);
        Intent coasters = detailsIntent(111);
        System.setProperty("pio.server", "http://127.0.0.1:1");
        try {
            // The book and the coasters both need upload data before any upload screen may open.
            for (Intent intent : new Intent[] {book, coasters}) {
                ActivityProductDetails details = TestSupport.launch(ActivityProductDetails.class, intent);
                View tryAgain = details.findViewById(Id.dialog_please_try_again);
                TestSupport.waitUntil(() -> tryAgain.getVisibility() == View.VISIBLE);
                Thread.sleep(300); // both failing loads (upload data and ship estimate) report
                // Runs the failure callbacks the background loads posted to the main thread before
                // the buttons are pressed.
                ShadowLooper.idleMainLooper();
                details.onClickOk(null);
                details.onClickChoose(null);
                if (intent == book) {
                    details.onClickOk(null);
                } else {
                    details.onClickAddMoreImages(null);
                }
                // A null next activity means neither the book's OK nor the coasters'
                // add-more-images started an upload screen.
                assertEquals(null, shadowOf(details).getNextStartedActivity());
            }
        } finally {
            TestSupport.startServer();
        }
    }

    /** The host's header colour and hidden help reach the home, details and option screens. */
    @Test
    public void hostHeaderColourAndHiddenHelpReachTheScreens() throws Exception {
        // Opaque ARGB colour and the help switch, set on PIO before any screen opens; tearDown
        // resets them.
        PIO.setHeaderColor(0xff336699);
        PIO.setShowHelp(false);
        ActivityFeaturedProducts home = TestSupport.home("US");
        assertEquals(0xff336699, ((ColorDrawable) home.findViewById(Id.layout_titlebar).getBackground()).getColor());
        TestSupport.clickRow((ListView) home.findViewById(Id.listview_product), "Framed Prints");
        ActivityProductDetails details = TestSupport.follow(home, ActivityProductDetails.class);
        assertEquals(0xff336699, ((ColorDrawable) details.findViewById(Id.layout_titlebar).getBackground()).getColor());
        details.onClickChoose(null);
        ActivityCanvasWrapsGrid frames = TestSupport.launch(ActivityCanvasWrapsGrid.class, next(details));
        // The option screen opened from these details hides its help panel.
        assertEquals(View.GONE, frames.findViewById(Id.layout_help).getVisibility());
    }

    /** A coaster type the host presets skips the coaster dialog. */
    @Test
    public void hostCoasterTypeSkipsTheDialog() throws Exception {
        TestSupport.chooseCountry("US");
        // A preset type skips the coaster dialog and goes straight to upload with type 4.
        PIO.setCoastersType(4);
        ActivityProductDetails coasters = details(111);
        coasters.onClickChoose(null);
        assertEquals(4, next(coasters).getIntExtra("product_coasters_type", 0));
        assertEquals(View.GONE, coasters.findViewById(Id.dialog_coasters).getVisibility());
    }

    /** Job 8: Choose on a coming-soon product asks for an e-mail address and sends the request. */
    @Test
    public void comingSoonSendsTheEmailRequest() throws Exception {
        TestSupport.chooseCountry("US");
        ActivityProductDetails details = details(122);
        details.onClickChoose(null);
        View comingSoon = details.findViewById(Id.item_coming_soon);
        assertEquals(View.VISIBLE, comingSoon.getVisibility());
        EditText email = (EditText) comingSoon.findViewById(Id.edittext_enter_your_email);

        // An invalid address keeps the request panel open and sends nothing.
        email.setText("abc");
        details.onClickSend(null);
        assertEquals(View.VISIBLE, comingSoon.getVisibility());

        // The count is taken first, so mails received by earlier tests don't matter.
        int before = StoreServer.readyMails.size();
        email.setText("ann@example.com");
        details.onClickSend(null);
        assertEquals(View.GONE, comingSoon.getVisibility());
        TestSupport.waitUntil(() -> StoreServer.readyMails.size() > before);
        // The server records the request's email and product id under these keys.
        assertEquals("ann@example.com", StoreServer.readyMails.get(before).getString("Email"));
        assertEquals(122, StoreServer.readyMails.get(before).getInt("ProductId"));
    }

    private static ActivityProductDetails details(int productId) throws Exception {
        return TestSupport.launch(ActivityProductDetails.class, detailsIntent(productId));
    }

    private static Intent detailsIntent(int productId) throws Exception {
        // Fetches the whole catalog synchronously on every call, for US, USD and English.
        for (Product product : RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication())) {
            if (product.getId() == productId) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProductDetails.class);
                intent.putExtra("product", product.toString());
                return intent;
            }
        }
        // An id missing from the catalog fails here rather than later with a null extra.
        throw new IllegalArgumentException("no product " + productId);
    }

    private static Intent assertChooseOpens(int productId, Class<?> screen) throws Exception {
        ActivityProductDetails details = details(productId);
        details.onClickChoose(null);
        Intent started = next(details);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertNotEquals(null, started.getStringExtra("product"));
        return started;
    }

    private static Intent next(ActivityProductDetails details) {
        TestSupport.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        // Waits until something has started, then takes it off Robolectric's queue, so the next
        // call sees the following start.
        return shadowOf(details).getNextStartedActivity();
    }
}
