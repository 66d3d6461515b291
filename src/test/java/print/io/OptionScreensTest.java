/*
 * Robolectric tests that walk each product's option screens up to the start of
 * ActivityImageUpload. Each walk begins either at the details screen or at PIOActivity with a
 * product id set through PIO.setProductIdFromApp. The helpers at the end do the walking. next
 * waits for a screen to start another, records that intent in startedBy and follows it. row,
 * rowBelow and shows find tiles by their text, and awaitAdapter waits for a grid to get a new,
 * non-empty adapter. photoPicker checks the picker intent's SKU and slot count, and unwind feeds
 * RESULT_OK back down the chain through the recorded intents. hold, answer and idle stage late or
 * failed server replies.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import unnamed.AppResources.Id;
import unnamed.AppUtils;
import unnamed.CustomizeProductHolder;

/** Jobs 9-16: the option screens from the details screen (or the host app's product) to the photo picker. */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    /**
     * Maps each screen to the intent it started; next and chooseShapeAndSize fill it. unwind reads
     * it to hand each earlier screen the intent it launched, and tests read it to check the
     * variant a screen sent on. JUnit makes a new instance for each test, so the map starts empty
     * every time.
     */
    private final Map<Activity, Intent> startedBy = new HashMap<Activity, Intent>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
    }

    @After
    public void tearDown() {
        // Clears the static design that the flows leave in CustomizeProductHolder, so that no test
        // sees the previous test's design.
        TestSupport.reset();
        CustomizeProductHolder.customizeProduct = null;
    }

    @Test
    public void phoneCaseGoesThroughModelLayoutColourAndStyleToThePhotos() throws Exception {
        ActivityProductDetails details = details(57);
        ActivityPhoneCaseGrid grid = next(details, ActivityPhoneCaseGrid.class);
        GridView layouts = (GridView) grid.findViewById(Id.gridview_phone_case);
        ListAdapter first = awaitAdapter(layouts, null);
        // Tapping iPhone 6 replaces the grid's adapter. awaitAdapter is given the old adapter, so
        // it waits for the new one.
        row(grid, Id.linearlayout_photos, "iPhone 6").performClick();
        ListAdapter iphone6 = awaitAdapter(layouts, first);
        // The third iPhone 6 layout is labelled 4 photos, matching the four slots checked at the
        // picker.
        assertTrue(shows(iphone6.getView(2, null, layouts), "4 photos"));
        clickItem(layouts, iphone6, 2);

        ActivityCaseColorStyle colour = next(grid, ActivityCaseColorStyle.class);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        colour.onClickBlack(colour.findViewById(Id.image_view_icon_case_black));
        colour.onClickGlossu(colour.findViewById(Id.textview_glossy));

        // Black and glossy reach the picker as the PC-IPHONE_6-G variant, with colour black and
        // colour type 1.
        Intent photos = photoPicker(colour, "PC-IPHONE_6-G", 4);
        assertEquals(4, CustomizeProductHolder.customizeProduct.getSubimages().size());
        assertEquals(Color.BLACK, photos.getIntExtra("selected_color", 0));
        assertEquals(1, photos.getIntExtra("selected_color_type", -1));
        // Closes the picker's chain back to the details screen, each screen with RESULT_OK.
        unwind(photos, details, grid, colour);
    }

    /** The host app passes a tough case and its SKU: the screen loads it with no extras and preselects that model. */
    @Test
    public void hostProductOpensThePhoneCaseScreenWithItsSku() throws Exception {
        // With the product and SKU set from the host, entry() reaches the grid without any extras.
        PIO.setProductIdFromApp(Constants.ProductIds.PHONE_CASE);
        PIO.setProductSkuFromApp("TPC-IPHONE_6-M");
        ActivityPhoneCaseGrid grid = next(entry(), ActivityPhoneCaseGrid.class);
        GridView layouts = (GridView) grid.findViewById(Id.gridview_phone_case);
        clickItem(layouts, awaitAdapter(layouts, null), 0);

        ActivityCaseColorStyle colour = next(grid, ActivityCaseColorStyle.class);
        // The variant the grid sent on is the host's SKU, which means the model was preselected.
        assertEquals("TPC-IPHONE_6-M", variant(startedBy.get(grid)).getSku());
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Matte, the plus choice and OK open a colour picker dialog.
        colour.onClickMatte(colour.findViewById(Id.textview_matte));
        colour.onClickPlus(colour.findViewById(Id.image_view_plus_dummy));
        colour.onClickOk(colour.findViewById(Id.dialog_case_color));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Waits for layout, so that the dialog's height is known before touching it.
        TestSupport.waitUntil(() -> picker.getHeight() > 0);
        // A press and release 1 px from the left edge, halfway down, pick the colour whose red and
        // blue parts are checked below.
        touch(picker, MotionEvent.ACTION_DOWN, 1, picker.getHeight() / 2);
        touch(picker, MotionEvent.ACTION_UP, 1, picker.getHeight() / 2);

        int picked = photoPicker(colour, "TPC-IPHONE_6-M", 1).getIntExtra("selected_color", 0);
        assertEquals(191, Color.red(picked));
        assertEquals(63, Color.blue(picked));
    }

    /** Step by step: no model is chosen for the user, and the style step shows only once a colour is picked. */
    @Test
    public void stepByStepWaitsForEachChoice() throws Exception {
        PIO.setStepByStep(true);
        ActivityPhoneCaseGrid grid = next(details(57), ActivityPhoneCaseGrid.class);
        GridView layouts = (GridView) grid.findViewById(Id.gridview_phone_case);
        // Waits until the model list is filled, then checks that no layouts appear before a model
        // is tapped.
        TestSupport.waitUntil(() -> row(grid, Id.linearlayout_photos, "iPhone 6") != null);
        assertEquals(null, layouts.getAdapter());
        row(grid, Id.linearlayout_photos, "iPhone 6").performClick();
        clickItem(layouts, awaitAdapter(layouts, null), 0);

        ActivityCaseColorStyle colour = next(grid, ActivityCaseColorStyle.class);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        View style = colour.findViewById(Id.linearLayoutForCaseStyle);
        // The style row stays hidden until a colour is picked, and picking the colour alone starts
        // no screen.
        assertEquals(View.GONE, style.getVisibility());
        colour.onClickBlack(colour.findViewById(Id.image_view_icon_case_black));
        assertEquals(View.VISIBLE, style.getVisibility());
        assertEquals(null, shadowOf(colour).peekNextStartedActivity());
        colour.onClickGlossu(colour.findViewById(Id.textview_glossy));
        photoPicker(colour, "PC-IPHONE_6-G", 1);
    }

    /** Changing the colour of a design (request 1): the style switches the tablet variant and all goes back. */
    @Test
    public void editingTheColourReturnsColourStyleAndVariant() throws Exception {
        // Starts the colour screen directly with requestCode 1, product 58's third variant and a
        // preset colour with colour type 0.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityCaseColorStyle.class)
                .putExtra("requestCode", 1)
                .putExtra("product", RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication())
                        .stream().filter(p -> p.getId() == 58).findFirst().get().toString())
                .putExtra("product_variant", RestClient.getProductVariants(58, "US", "USD", "en",
                        RuntimeEnvironment.getApplication()).getProductVariants().get(2).toString())
                .putExtra("selected_color", 0xff0081bd).putExtra("selected_color_type", 0);
        ActivityCaseColorStyle colour = TestSupport.launch(ActivityCaseColorStyle.class, edit);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Choosing glossy finishes the screen with a result instead of starting the picker.
        colour.onClickGlossu(colour.findViewById(Id.textview_glossy));

        assertTrue(colour.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(colour).getResultCode());
        Intent result = shadowOf(colour).getResultIntent();
        assertEquals(0xff0081bd, result.getIntExtra("selected_color", 0));
        assertEquals(1, result.getIntExtra("selected_color_type", -1));
        // The style swaps the variant to the glossy SKU while the colour passes through unchanged.
        assertEquals("TC-IPAD_AIR-G", variant(result).getSku());
        assertEquals(null, shadowOf(colour).peekNextStartedActivity());
    }

    @Test
    public void canvasGoesThroughShapeSizeAndWrapToThePhotos() throws Exception {
        ActivityProductDetails details = details(43);
        ActivityCanvasWrapsGrid shapes = next(details, ActivityCanvasWrapsGrid.class);
        // Square at 12x12 in sends the size's price on as selected_canvas_price, checked to within
        // a tenth of a cent.
        chooseShapeAndSize(shapes, "Square", "12x12 in");
        assertEquals(44.99, startedBy.get(shapes).getDoubleExtra("selected_canvas_price", 0), 0.001);
        // follow rather than next, because chooseShapeAndSize has already recorded what the shapes
        // screen started.
        ActivityCanvasWrapsNext wraps = TestSupport.follow(shapes, ActivityCanvasWrapsNext.class);

        GridView layouts = (GridView) wraps.findViewById(Id.gridview_phone_case);
        ListAdapter first = awaitAdapter(layouts, null);
        row(wraps, Id.linearlayout_photos, "White Wrap").performClick();
        // White Wrap reloads the layouts, and layout 1 has two slots.
        clickItem(layouts, awaitAdapter(layouts, first), 1);

        Intent photos = photoPicker(wraps, "CW-SQUA-12x12-WHITE", 2);
        assertEquals(Color.WHITE, photos.getIntExtra("selected_color", 0));
        unwind(photos, details, shapes, wraps);
    }

    /**
     * Wall art (in a metric country): framed prints and canvases pick a wrap or frame next, metal prints a
     * layout for the exact variant.
     */
    @Test
    public void wallArtSizePicksTheNextScreenByFamily() throws Exception {
        // Under DE the size tiles are labelled in centimetres.
        TestSupport.chooseCountry("DE");
        ActivityCanvasWrapsGrid framed = next(details(41), ActivityCanvasWrapsGrid.class);
        chooseShapeAndSize(framed, "Square", "20x20 cm print");
        // Framed prints go on to a wrap-or-frame screen whose rows include White.
        ActivityCanvasWrapsNext frames = TestSupport.follow(framed, ActivityCanvasWrapsNext.class);
        TestSupport.waitUntil(() -> row(frames, Id.linearlayout_photos, "White") != null);

        ActivityCanvasWrapsGrid metal = next(details(42), ActivityCanvasWrapsGrid.class);
        // Metal panoramic at 25x76 cm maps to MP-PANO-10x30 and goes to a layout screen, then to a
        // white picker.
        chooseShapeAndSize(metal, "Panoramic", "25x76 cm");
        assertEquals("MP-PANO-10x30", variant(startedBy.get(metal)).getSku());
        ActivityChooseGridLayout layout = TestSupport.follow(metal, ActivityChooseGridLayout.class);
        GridView layouts = (GridView) layout.findViewById(Id.gridview_phone_case);
        clickItem(layouts, awaitAdapter(layouts, null), 0);
        assertEquals(Color.WHITE, photoPicker(layout, "MP-PANO-10x30", 1).getIntExtra("selected_color", 0));

        // A host-set canvas wrap takes the same shape and size path, and its Black Wrap leads to a
        // black picker.
        PIO.setProductIdFromApp(Constants.ProductIds.CANVAS_WRAP);
        ActivityCanvasWrapsGrid classic = next(entry(), ActivityCanvasWrapsGrid.class);
        chooseShapeAndSize(classic, "Rectangle", "28x36 cm");
        ActivityCanvasWrapsNext classicWraps = TestSupport.follow(classic, ActivityCanvasWrapsNext.class);
        GridView wrapLayouts = (GridView) classicWraps.findViewById(Id.gridview_phone_case);
        ListAdapter first = awaitAdapter(wrapLayouts, null);
        row(classicWraps, Id.linearlayout_photos, "Black Wrap").performClick();
        clickItem(wrapLayouts, awaitAdapter(wrapLayouts, first), 0);
        assertEquals(Color.BLACK, photoPicker(classicWraps, "CC-RECT-11x14-BLACK", 1).getIntExtra("selected_color", 0));
    }

    @Test
    public void pillowGoesThroughFrontAndBackLayoutsToColour() throws Exception {
        ActivityProductDetails details = details(Constants.ProductIds.THROW_PILLOW);
        ActivityThrowPillowGrid sizes = next(details, ActivityThrowPillowGrid.class);
        // Waits until the size tiles exist before searching under a heading.
        TestSupport.waitUntil(() -> sizes.findViewById(Id.textview_pillow_size) != null);
        // Takes the 18x18 in tile from the group under the without zipper heading.
        rowBelow(sizes, "without zipper", "18x18 in").performClick();
        ActivityChooseGridLayoutTwoScollViews sides = next(sizes, ActivityChooseGridLayoutTwoScollViews.class);
        assertEquals("TPL-S-18x18", variant(startedBy.get(sizes)).getSku());

        ViewGroup front = (ViewGroup) sides.findViewById(Id.linearlayout_choose_shape_1);
        ViewGroup back = (ViewGroup) sides.findViewById(Id.linearlayout_choose_shape_2);
        TestSupport.waitUntil(() -> back.getChildCount() > 0);
        // A front layout alone starts nothing; a back layout is needed as well.
        front.getChildAt(2).performClick();
        assertEquals(null, shadowOf(sides).peekNextStartedActivity());
        // Back layout 0 starts the next screen with an empty background extra.
        // getNextStartedActivity takes that start, so the later peek sees only the start from back
        // layout 2.
        back.getChildAt(0).performClick();
        Intent solid = shadowOf(sides).getNextStartedActivity();
        assertEquals("", solid.getStringExtra("customize_product_background"));
        back.getChildAt(2).performClick();
        Intent patterned = shadowOf(sides).peekNextStartedActivity();
        // Back layout 2 sends a back design with two slots.
        assertEquals(2, new CustomizeProduct(new JSONObject(
                patterned.getStringExtra("customize_product_background"))).getSubimages().size());

        ActivityCaseColorStyle colour = next(sides, ActivityCaseColorStyle.class);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The colour screen shows the chosen size's price.
        assertEquals("$34.99", ((TextView) colour.findViewById(Id.textview_price)).getText().toString());
        colour.onClickRedDark(colour.findViewById(Id.image_view_icon_case_red_dark));
        // The picker gets the four front slots, and the back design still travels along.
        Intent photos = photoPicker(colour, "TPL-S-18x18", 4);
        assertEquals(0xffbd4044, photos.getIntExtra("selected_color", 0));
        assertNotNull(photos.getStringExtra("customize_product_background"));
        unwind(photos, details, sizes, sides, colour);
    }

    @Test
    public void acrylicBlockGoesThroughThicknessAndLayoutToThePhotos() throws Exception {
        ActivityProductDetails details = details(47);
        ActivityAcrylicBlocksGrid blocks = next(details, ActivityAcrylicBlocksGrid.class);
        // Waits for the 5x7 in tile in the second scroll list before tapping it.
        TestSupport.waitUntil(() -> row(blocks, Id.linear_layout_second_scroll, "5x7 in") != null);
        row(blocks, Id.linear_layout_second_scroll, "5x7 in").performClick();
        ActivityChooseGridLayout layout = next(blocks, ActivityChooseGridLayout.class);
        GridView layouts = (GridView) layout.findViewById(Id.gridview_phone_case);
        clickItem(layouts, awaitAdapter(layouts, null), 1);

        Intent photos = photoPicker(layout, "AB-1 i-5x7", 2);
        assertEquals(Color.BLACK, photos.getIntExtra("selected_color", 0));
        unwind(photos, details, blocks, layout);
    }

    @Test
    public void thickPrintsGoFromTheSetToThePhotos() throws Exception {
        ActivityProductDetails details = details(Constants.ProductIds.THICK_PRINT);
        ActivityThickPrintGrid sets = next(details, ActivityThickPrintGrid.class);
        // Waits for the 24 Prints tile, whose tap goes straight to the picker.
        TestSupport.waitUntil(() -> row(sets, Id.linearlayout_choose_size_set_squares, "24 Prints") != null);
        row(sets, Id.linearlayout_choose_size_set_squares, "24 Prints").performClick();

        Intent photos = photoPicker(sets, "TP-24", 0); // the sticker book adds a slot per photo
        unwind(photos, details, sets);
    }

    /** Grid products: the mousepad from its details, the canvas grid as the host app passes it. */
    @Test
    public void gridProductsGoFromTheLayoutToThePhotos() throws Exception {
        ActivityProductDetails details = details(62);
        ActivityChooseGridLayout mousepad = next(details, ActivityChooseGridLayout.class);
        GridView layouts = (GridView) mousepad.findViewById(Id.gridview_phone_case);
        // Layout 2 of the mousepad has four slots, and its price is shown in dollars.
        clickItem(layouts, awaitAdapter(layouts, null), 2);
        assertEquals("$14.99", ((TextView) mousepad.findViewById(Id.textview_price)).getText().toString());
        Intent photos = photoPicker(mousepad, "MP-8x9", 4);
        assertEquals(Color.BLACK, photos.getIntExtra("selected_color", 0));
        unwind(photos, details, mousepad);

        // A currency chosen meanwhile in the side menu: the layout screen converts the price it was given.
        for (Currency euro : RestClient.getAllCurrencies(RuntimeEnvironment.getApplication(), "en")) {
            if (euro.getCode().equals("EUR")) {
                AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("currency", euro.toString()).commit();
            }
        }
        // Relaunches the layout screen with the very intent the details screen sent, so only the
        // currency differs. The $14.99 must then show as €13.49.
        ActivityChooseGridLayout converted = TestSupport.launch(ActivityChooseGridLayout.class, startedBy.get(details));
        TestSupport.waitUntil(() -> ((TextView) converted.findViewById(Id.textview_price)).getText().toString().equals("€13.49"));

        PIO.setProductIdFromApp(Constants.ProductIds.CANVAS_GRID);
        ActivityChooseGridLayout canvasGrid = next(entry(), ActivityChooseGridLayout.class);
        GridView grid = (GridView) canvasGrid.findViewById(Id.gridview_phone_case);
        clickItem(grid, awaitAdapter(grid, null), 1);
        // The canvas grid sends selected_color -2, as the wood print does further down.
        assertEquals(-2, photoPicker(canvasGrid, "CG-12x12", 6).getIntExtra("selected_color", 0));
    }

    /** Blankets as the host app passes them: a size row with its price, a layout, then the border colour. */
    @Test
    public void hostBlanketsGoThroughSizeLayoutAndBorderToThePhotos() throws Exception {
        // Runs once per blanket, woven then fleece, with the kind chosen by the SKU's first
        // letter.
        for (String sku : new String[] {"WB-60x80", "FB-60x80"}) {
            PIO.setProductIdFromApp(sku.startsWith("W") ? Constants.ProductIds.WOVEN_BLANKET : Constants.ProductIds.FLEECE_BLANKET);
            ActivityPhoneCaseGrid grid = next(entry(), ActivityPhoneCaseGrid.class);
            GridView layouts = (GridView) grid.findViewById(Id.gridview_phone_case);
            ListAdapter first = awaitAdapter(layouts, null);
            View size = row(grid, Id.linearlayout_photos, "60x80 in");
            // Keeps the price on the size row, so that the colour screen can be checked to show
            // the same price.
            String price = ((TextView) size.findViewById(Id.textview_canvas_wrape_price)).getText().toString();
            size.performClick();
            clickItem(layouts, awaitAdapter(layouts, first), 1);

            ActivityCaseColorStyle colour = next(grid, ActivityCaseColorStyle.class);
            TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(price, ((TextView) colour.findViewById(Id.textview_price)).getText().toString());
            colour.onClickBlack(colour.findViewById(Id.image_view_icon_case_black));
            // Black on a blanket sends colour type 0.
            assertEquals(0, photoPicker(colour, sku, 4).getIntExtra("selected_color_type", -1));
        }
    }

    /** Acrylic and wood prints as the host app passes them: shape and size pick the variant, then a layout. */
    @Test
    public void hostAcrylicAndWoodPrintsGoThroughShapeSizeAndLayoutToThePhotos() throws Exception {
        // Runs once for acrylic and once for wood, with the kind chosen by the SKU's first letter.
        for (String sku : new String[] {"AP-SQUA-12x12-1_4_I", "WP-SQUA-12x12"}) {
            PIO.setProductIdFromApp(sku.startsWith("A") ? Constants.ProductIds.ACRYLIC_PRINTS : Constants.ProductIds.WOOD_PRINTS);
            ActivityCanvasWrapsGrid shapes = next(entry(), ActivityCanvasWrapsGrid.class);
            chooseShapeAndSize(shapes, "Square", "12x12 in");
            ActivityChooseGridLayout layout = TestSupport.follow(shapes, ActivityChooseGridLayout.class);
            GridView layouts = (GridView) layout.findViewById(Id.gridview_phone_case);
            clickItem(layouts, awaitAdapter(layouts, null), 1);
            // Acrylic shows $49.99 and wood $37.99. At the picker, acrylic sends white and wood
            // sends -2.
            assertEquals(sku.startsWith("A") ? "$49.99" : "$37.99", ((TextView) layout.findViewById(Id.textview_price)).getText().toString());
            assertEquals(sku.startsWith("A") ? Color.WHITE : -2, photoPicker(layout, sku, 2).getIntExtra("selected_color", 0));
        }
    }

    /** The shower curtain (layout, then background colour) and the beach bag (layout), which goes on to the cart. */
    @Test
    public void hostShowerCurtainAndBeachBagGoFromTheLayoutToThePhotosAndTheBagToTheCart() throws Exception {
        PIO.setProductIdFromApp(Constants.ProductIds.SHOWER_CURTAIN);
        ActivityChooseGridLayout curtain = next(entry(), ActivityChooseGridLayout.class);
        GridView layouts = (GridView) curtain.findViewById(Id.gridview_phone_case);
        clickItem(layouts, awaitAdapter(layouts, null), 1);
        ActivityCaseColorStyle colour = next(curtain, ActivityCaseColorStyle.class);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The colour screen shows the curtain's price, and dark red reaches the picker as its
        // colour.
        assertEquals("$54.99", ((TextView) colour.findViewById(Id.textview_price)).getText().toString());
        colour.onClickRedDark(colour.findViewById(Id.image_view_icon_case_red_dark));
        assertEquals(0xffbd4044, photoPicker(colour, "SC-71x74", 4).getIntExtra("selected_color", 0));

        PIO.setProductIdFromApp(Constants.ProductIds.BEACH_BAG);
        ActivityChooseGridLayout bag = next(entry(), ActivityChooseGridLayout.class);
        GridView bagLayouts = (GridView) bag.findViewById(Id.gridview_phone_case);
        clickItem(bagLayouts, awaitAdapter(bagLayouts, null), 1);
        Intent photos = photoPicker(bag, "BB-M", 2);
        // The picker is given two phone photos, and Next must start the customize screen. The bag
        // then goes through auto-arrange and order into the cart with its variant BB-M.
        ActivityImageUpload picker = TestSupport.launch(ActivityImageUpload.class,
                photos.putExtra("photos", CustomizeProductTest.photos(Color.RED, Color.BLUE)));
        picker.onClickNext(null);
        Intent customize = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityCustomizeProduct.class.getName(), customize.getComponent().getClassName());
        ActivityCustomizeProduct design = CustomizeProductTest.open(customize);
        design.onClickRandomAutoArrange(null);
        CustomizeProductTest.waitFor(() -> CustomizeProductTest.productView(design).isComplete());
        design.findViewById(Id.textview_order).performClick();
        design.onClickNo(null);
        TestSupport.follow(design, ActivityShoppingCart.class);
        CartItem item = CustomizeProductTest.cart().getItems().get(0);
        assertEquals(Constants.ProductIds.BEACH_BAG, item.getProductId());
        assertEquals("BB-M", new ProductVariant(new JSONObject(item.getProductVariantString())).getSku());
    }

    /** A model tapped last keeps its layouts when an earlier tap's reply comes later; a failed load offers a retry. */
    @Test
    public void phoneCaseLayoutsFollowTheModelTappedLast() throws Exception {
        ActivityPhoneCaseGrid grid = next(details(57), ActivityPhoneCaseGrid.class);
        GridView layouts = (GridView) grid.findViewById(Id.gridview_phone_case);
        ListAdapter first = awaitAdapter(layouts, null);
        // The iPhone 6 request is accepted but left unanswered.
        ServerSocket held = hold();
        row(grid, Id.linearlayout_photos, "iPhone 6").performClick();
        Socket late = held.accept();
        // Restarting the server points requests back at it, so only the first tap is left hanging.
        TestSupport.startServer();
        row(grid, Id.linearlayout_photos, "Galaxy S4").performClick();
        ListAdapter galaxy = awaitAdapter(layouts, first);
        // The late iPhone 6 reply is sent only after the Galaxy S4 layouts are shown. A second of
        // looper time then passes, and the Galaxy adapter must still be in place.
        answer(late);
        held.close();
        idle(1000);
        assertSame(galaxy, layouts.getAdapter());

        // An address on port 1 makes the next load fail.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        row(grid, Id.linearlayout_photos, "iPhone 6").performClick();
        TestSupport.waitUntil(() -> grid.findViewById(Id.dialog_please_try_again).getVisibility() == View.VISIBLE);
        // The retry panel shows, and the loading dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A failed load, also one that ends while the colour screen is away, leaves no loading dialog up. */
    @Test
    public void colourScreenDropsItsLoadingDialogWhenTheLoadFails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCaseColorStyle.class)
                .putExtra("product", product(57)).putExtra("product_variant", variant(57, "PC-IPHONE_6-M").toString());
        // Hold is set before setup, so the screen's first load hangs.
        ServerSocket held = hold();
        ActivityController<ActivityCaseColorStyle> controller = Robolectric.buildActivity(ActivityCaseColorStyle.class, intent).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        // Pauses before the load ends, so the failure arrives while the screen is away.
        controller.pause();
        // Accepting and then closing the request makes the load fail.
        Socket request = held.accept();
        held.close();
        request.close();
        idle(500);
        controller.resume();
        // After resuming, retry is offered and neither the first nor the latest dialog is showing.
        TestSupport.waitUntil(() -> controller.get().findViewById(Id.dialog_please_try_again).getVisibility() == View.VISIBLE);
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The host app's product whose variants fail to load: the screen closes its loading dialog and offers a retry. */
    @Test
    public void hostProductScreensOfferARetryWhenTheVariantsFail() throws Exception {
        // The product list is filled while the server works. The address then changes, so the
        // screens' later loads fail.
        ActivitySideMenu.productsAll = RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication());
        System.setProperty("pio.server", "http://127.0.0.1:1");
        int[] ids = {47, 62, Constants.ProductIds.THROW_PILLOW};
        Class<?>[] screens = {ActivityAcrylicBlocksGrid.class, ActivityChooseGridLayout.class, ActivityThrowPillowGrid.class};
        for (int i = 0; i < ids.length; i++) {
            PIO.setProductIdFromApp(ids[i]);
            // Each screen gets an empty intent and relies on the host product id alone.
            Activity screen = TestSupport.launch(screens[i].asSubclass(Activity.class), new Intent());
            TestSupport.waitUntil(() -> screen.findViewById(Id.dialog_please_try_again).getVisibility() == View.VISIBLE);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * A wrap whose build has one layout opens the photos by itself once; back from them, the user chooses. A price
     * that cannot be converted is not shown as if it were in the user's currency.
     */
    @Test
    public void canvasWrapWithOneLayoutLetsTheUserComeBackAndAFailedConversionOffersARetry() throws Exception {
        // Copies the black 12x12 square variant with its SKU renamed to MM-2x2, making a variant
        // list of one.
        ProductVariant square = variant(43, "CW-SQUA-12x12-BLACK");
        ArrayList<String> oneLayout = new ArrayList<String>();
        oneLayout.add(square.toJson().put("Sku", "MM-2x2").toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCanvasWrapsNext.class)
                .putExtra("product", product(43)).putStringArrayListExtra("product_variants_string_array", oneLayout)
                .putExtra("selected_canvas_shape", square.getOptions().get(0).toString())
                .putExtra("selected_canvas_size", square.getOptions().get(1).toString())
                .putExtra("selected_canvas_price", 44.99).putExtra("selected_canvas_price_currency_code", "USD");
        ActivityController<ActivityCanvasWrapsNext> controller = Robolectric.buildActivity(ActivityCanvasWrapsNext.class, intent).setup();
        ActivityCanvasWrapsNext wraps = controller.get();
        // With one layout, the screen opens the picker by itself.
        photoPicker(wraps, "MM-2x2", 1);
        // Takes that start, so that a later peek would see only a new one.
        shadowOf(wraps).getNextStartedActivity();
        // Pausing, resuming and running the looper for 1.5 s must not open the picker again.
        controller.pause().resume();
        idle(1500);
        assertEquals(null, shadowOf(wraps).peekNextStartedActivity());
        // Tapping Black Wrap still lets the user open the picker.
        row(wraps, Id.linearlayout_photos, "Black Wrap").performClick();
        photoPicker(wraps, "MM-2x2", 1);

        for (Currency euro : RestClient.getAllCurrencies(RuntimeEnvironment.getApplication(), "en")) {
            if (euro.getCode().equals("EUR")) {
                AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("currency", euro.toString()).commit();
            }
        }
        // With EUR chosen and the server unreachable, conversion fails: retry is offered, and the
        // dollar figure 44.99 is not shown.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        ActivityCanvasWrapsNext unconverted = TestSupport.launch(ActivityCanvasWrapsNext.class, intent);
        TestSupport.waitUntil(() -> unconverted.findViewById(Id.dialog_please_try_again).getVisibility() == View.VISIBLE);
        assertFalse(((TextView) unconverted.findViewById(Id.textview_price)).getText().toString().contains("44.99"));
    }

    /** The two-list layout screen sends a product without a colour step on to the photos. */
    @Test
    public void twoListLayoutScreenSendsOtherProductsToThePhotos() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChooseGridLayoutTwoScollViews.class)
                .putExtra("product", product(62)).putExtra("product_variant", variant(62, "MP-8x9").toString());
        ActivityChooseGridLayoutTwoScollViews sides = TestSupport.launch(ActivityChooseGridLayoutTwoScollViews.class, intent);
        ViewGroup back = (ViewGroup) sides.findViewById(Id.linearlayout_choose_shape_2);
        TestSupport.waitUntil(() -> back.getChildCount() > 0);
        ((ViewGroup) sides.findViewById(Id.linearlayout_choose_shape_1)).getChildAt(0).performClick();
        back.getChildAt(0).performClick();
        photoPicker(sides, "MP-8x9", 1);
    }

    // ---- steps

    private static String product(int id) throws Exception {
        // Returns the product as its string form. findFirst().get() throws NoSuchElementException
        // when no product has the id.
        return RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication())
                .stream().filter(p -> p.getId() == id).findFirst().get().toString();
    }

    private static ProductVariant variant(int productId, String sku) throws Exception {
        return RestClient.getProductVariants(productId, "US", "USD", "en", RuntimeEnvironment.getApplication())
                .getProductVariants().stream().filter(v -> v.getSku().equals(sku)).findFirst().get();
    }

    /** Points the app at a port that takes requests and answers none until the test does. */
    private static ServerSocket hold() throws Exception {
        // Port 0 lets the system pick a free port. The backlog of 5 queues connections until the
        // test accepts them one by one.
        ServerSocket held = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("pio.server", "http://127.0.0.1:" + held.getLocalPort());
        return held;
    }

    /** Answers a held request with the stand-in server's answer to the same path. */
    private static void answer(Socket request) throws Exception {
        // Reads only the request line and takes its second word as the path; for example, GET /x
        // HTTP/1.1 gives /x.
        String path = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().split(" ")[1];
        // startServer returns the server's base URL, and the reply body is fetched from it for the
        // same path.
        byte[] body = new URL(TestSupport.startServer() + path).openStream().readAllBytes();
        OutputStream out = request.getOutputStream();
        // Content-Length together with Connection: close lets the client read exactly the body and
        // stop waiting.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        request.close();
    }

    /** Runs the main looper for a while, for work that must not happen. */
    private static void idle(long millis) throws InterruptedException {
        // Calls idleMainLooper about every 20 ms until the wall-clock time has passed, so replies
        // from background threads can land and be handled.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Opens the details screen for the product and presses choose, so the next screen is about to
     * start. Throws IllegalArgumentException when no product has the id.
     */
    private ActivityProductDetails details(int productId) throws Exception {
        for (Product product : RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication())) {
            if (product.getId() == productId) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProductDetails.class);
                ActivityProductDetails details = TestSupport.launch(ActivityProductDetails.class,
                        intent.putExtra("product", product.toString()));
                details.findViewById(Id.button_choose).performClick();
                return details;
            }
        }
        throw new IllegalArgumentException("no product " + productId);
    }

    private PIOActivity entry() {
        // Builds PIOActivity with no intent, so it acts only on what was set through PIO.
        return Robolectric.buildActivity(PIOActivity.class).setup().get();
    }

    /** Waits until {@code from} starts the next screen, then starts it as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Records the started intent before follow takes it, for unwind and for the variant
        // checks.
        TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        startedBy.put(from, shadowOf(from).peekNextStartedActivity());
        return TestSupport.follow(from, type);
    }

    private void chooseShapeAndSize(ActivityCanvasWrapsGrid screen, String shape, String size) {
        // Waits for the size list, taps the shape, then waits for the wanted size tile, since the
        // shape can change the list.
        ViewGroup sizes = (ViewGroup) screen.findViewById(Id.linearlayout_choose_size);
        TestSupport.waitUntil(() -> sizes.getChildCount() > 0);
        row(screen, Id.linearlayout_choose_shape, shape).performClick();
        TestSupport.waitUntil(() -> row(screen, Id.linearlayout_choose_size, size) != null);
        row(screen, Id.linearlayout_choose_size, size).performClick();
        // Records whatever the size tap has started for this screen.
        startedBy.put(screen, shadowOf(screen).peekNextStartedActivity());
    }

    /** Checks the photo picker was started with the chosen variant and a layout of {@code slots} photos. */
    private Intent photoPicker(Activity from, String sku, int slots) throws Exception {
        // Waits for any start, then checks that it is the photo picker, that it carries a product
        // with a positive id, and that its variant and design match.
        TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(ActivityImageUpload.class.getName(), intent.getComponent().getClassName());
        assertTrue(new Product(new JSONObject(intent.getStringExtra("product"))).getId() > 0);
        assertEquals(sku, variant(intent).getSku());
        CustomizeProduct design = new CustomizeProduct(new JSONObject(intent.getStringExtra("customize_product")));
        assertEquals(slots, design.getSubimages().size());
        return intent;
    }

    /** The photo picker's RESULT_OK closes every screen of the 48059 chain, each with RESULT_OK. */
    private void unwind(Intent photos, Activity... chain) {
        // Goes from the last screen back to the first. Each screen receives RESULT_OK for the
        // intent it started, must finish with RESULT_OK, and the intent that launched it becomes
        // the next request. For example, with details, grid and colour: colour gets the picker
        // intent, grid gets startedBy of grid, and details gets startedBy of details.
        Intent request = photos;
        for (int i = chain.length - 1; i >= 0; i--) {
            shadowOf(chain[i]).receiveResult(request, Activity.RESULT_OK, null);
            assertTrue(chain[i].getClass().getSimpleName(), chain[i].isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(chain[i]).getResultCode());
            request = i > 0 ? startedBy.get(chain[i - 1]) : null;
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Sends one event with the given action at x, y, with down time and event time both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        TestSupport.waitUntil(() -> true);
    }

    private static ProductVariant variant(Intent intent) throws Exception {
        return new ProductVariant(new JSONObject(intent.getStringExtra("product_variant")));
    }

    private static ListAdapter awaitAdapter(GridView grid, ListAdapter previous) {
        // Waits for an adapter that is set, differs from previous (null matches any), and has at
        // least one item.
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter() != previous
                && grid.getAdapter().getCount() > 0);
        return grid.getAdapter();
    }

    private static void clickItem(GridView grid, ListAdapter adapter, int position) {
        // performItemClick takes a view, a position and an id. The view is made fresh by the
        // adapter, not taken from the grid's own children.
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
    }

    /** The child of the list {@code listId} that shows {@code text}, or null. */
    private static View row(Activity screen, int listId, String text) {
        ViewGroup list = (ViewGroup) screen.findViewById(listId);
        // Checks direct children only, each through shows, which searches that child's whole
        // subtree.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first tile showing {@code text} after the heading {@code heading} of the pillow screen. */
    private static View rowBelow(Activity screen, String heading, String text) {
        ViewGroup list = (ViewGroup) screen.findViewById(Id.linearLayoutMainScroll);
        boolean below = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Once a TextView matches the heading, ignoring case, below stays true. Every later
            // group is then searched, not just the next one. For example, with heading A, tiles,
            // heading B, tiles, a search below A also reaches B's tiles.
            below |= child instanceof TextView && ((TextView) child).getText().toString().equalsIgnoreCase(heading);
            if (below && child instanceof ViewGroup) {
                ViewGroup tiles = (ViewGroup) child;
                for (int j = 0; j < tiles.getChildCount(); j++) {
                    if (shows(tiles.getChildAt(j), text)) {
                        return tiles.getChildAt(j);
                    }
                }
            }
        }
        throw new AssertionError("no " + text + " below " + heading);
    }

    private static boolean shows(View view, String text) {
        // A TextView matches only when its whole text equals the target. A group matches when any
        // descendant does, and any other view never matches.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
