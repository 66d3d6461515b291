/*
 * Exercises the shopping cart screen under Robolectric against a local test server. Each test
 * stores a cart in shared preferences, launches ActivityShoppingCart and lays out its list so that
 * rows exist. It then drives those rows with touches and clicks, and checks prices, started
 * intents and the cart saved back. The static helpers cartItem, writeImage, saveCart, savedCart
 * and swipe are also used by CheckoutTest to build carts the way the customize screen saves them.
 * ActivityShoppingCart.checkoutTask is static, so it outlives each test and is cleared after every
 * one.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.view.SpinnerQuantity;
import unnamed.AppResources.Id;
import unnamed.AppUtils;
import unnamed.ShoppingCartAdapter;

/** Job 24: the shopping cart (quantities, edit, delete, add more, checkout with the upload task). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() throws Exception {
        // The prices asserted below, 24.99 for product 41 with a dollar sign, come from the server
        // started here and the US country chosen next.
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
    }

    @After
    public void tearDown() {
        // checkoutTask is a static field, so an upload started by one test would otherwise keep
        // running and stay non-null in the next. Cancelling with true allows it to be interrupted,
        // and nulling it lets the checkout test's assertNotNull see only its own task.
        if (ActivityShoppingCart.checkoutTask != null) {
            ActivityShoppingCart.checkoutTask.cancel(true);
            ActivityShoppingCart.checkoutTask = null;
        }
    }

    /** A cart item as the customize screen saves it: a product image file and one photo placed in the design. */
    static CartItem cartItem(int productId, String sku) throws Exception {
        // Looks the product up by id and the variant by SKU in the server's full lists, then
        // builds the cart item from them.
        Context context = RuntimeEnvironment.getApplication();
        // The loop keeps scanning after a hit, so the last product with this id wins. If none
        // matches, product stays null and the constructor call at the end throws
        // NullPointerException.
        Product product = null;
        for (Product p : RestClient.getAllProducts("US", "USD", "en", context)) {
            if (p.getId() == productId) product = p;
        }
        // The variant is found the same way by SKU, with the same null outcome when the SKU is
        // absent.
        ProductVariant variant = null;
        for (ProductVariant v : RestClient.getProductVariants(productId, "US", "USD", "en", context).getProductVariants()) {
            if (v.getSku().equals(sku)) variant = v;
        }
        GenericPhoto photo = new GenericPhoto("file:///photos/" + sku + ".jpg", "", 40, 30, 16, 0);
        // The photo placed in the design needs a real file in the app's pictures directory, named
        // after the photo id. CheckoutTest deletes this file to make an upload fail, and
        // withSecondPhoto writes one the same way.
        writeImage(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getId() + ".jpg"));
        // Builds one design with global scale 1 and a single slot covering the whole 400 by 300
        // canvas, marked populated, with an identity matrix and the photo.
        CustomizeProduct design = new CustomizeProduct(String.valueOf(productId), 400, 300, "",
                new ProductBuildInfo(null), new ProductBuildInfo(null));
        design.setGlobalScale(1);
        CustomizeProductSubimage slot = new CustomizeProductSubimage(0, 0, 400, 300);
        slot.isPopulated = true;
        slot.photoData = photo;
        slot.matrix = new Matrix();
        slot.bitmapManagerScale = 1;
        design.getSubimages().add(slot);
        ArrayList<String> designs = new ArrayList<String>();
        // The cart item keeps each design as its JSON string; here the list has exactly one entry.
        designs.add(design.toJson().toString());
        // The name is built from id and SKU: 41 and FP-RECT-8x10-BLACK give
        // 41FP-RECT-8x10-BLACK.png. The delete test checks that this file is removed along with
        // its item.
        File image = new File(Constants.PREF_SAVED_IMAGES_PATH, productId + sku + ".png");
        writeImage(image);
        // The unit price is the variant's price from the server, which for product 41 is the 24.99
        // the tests expect.
        return new CartItem(productId, product.getName(), image.getAbsolutePath(), "", 1, variant.getPriceInfo().getPrice(),
                designs, product.toString(), variant.toString(), -2, -1, 1);
    }

    /**
     * Writes a blank 40 by 30 PNG to the file. Creating the parent directories first keeps
     * FileOutputStream from failing when the directory does not exist yet.
     */
    static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Replaces whatever cart is stored under the preference key "shoping_cart" with one holding
     * the given items in order. commit writes synchronously, so an activity launched right
     * afterwards reads the new cart.
     */
    static void saveCart(CartItem... items) {
        ShoppingCart cart = new ShoppingCart();
        for (CartItem item : items) cart.addItem(item);
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("shoping_cart", cart.toString()).commit();
    }

    /**
     * Reads the cart back from the same key; this is how the tests see what the screens saved.
     */
    static ShoppingCart savedCart() {
        return ShoppingCart.fromJson(AppUtils.getPrefs(RuntimeEnvironment.getApplication()).getString("shoping_cart", ""));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Without the explicit measure and layout at 480 by 800, the ListView creates no child views,
     * so row and getChildAt would return null.
     */
    private ActivityShoppingCart openCart(CartItem... items) {
        saveCart(items);
        ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityShoppingCart.class));
        ListView list = (ListView) cart.findViewById(Id.listview_shopping_cart);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return cart;
    }

    /**
     * The index counts the laid-out rows. It matches the item position here because the list was
     * freshly laid out from its first item.
     */
    private static View row(ActivityShoppingCart cart, int position) {
        return ((ListView) cart.findViewById(Id.listview_shopping_cart)).getChildAt(position);
    }

    /** Drags a row's front layout left by dx through the row's own touch listener (dx 0: a tap). */
    static void swipe(View front, float dx) {
        // All events share one timestamp, and the touch starts at x 300, y 20.
        long t = SystemClock.uptimeMillis();
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        if (dx != 0) {
            // Four moves each step left by a quarter of dx. With dx 200 they go to 250, 200, 150
            // and 100, and the up event lands at 100. With dx 0 no move is sent, so a down and up
            // at the same point act as a tap.
            for (int i = 1; i <= 4; i++) {
                front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300 - dx * i / 4, 20, 0));
            }
        }
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300 - dx, 20, 0));
    }

    @Test
    public void changingAQuantityChangesTheRowPriceAndTheTotal() throws Exception {
        // The second item's price comes from the server, so it is read from the saved cart rather
        // than written out; the first item costs 24.99.
        ActivityShoppingCart cart = openCart(cartItem(41, "FP-RECT-8x10-BLACK"), cartItem(57, "PC-IPHONE_5_5S-M"));
        double second = savedCart().getItems().get(1).getPrice();
        assertEquals(String.format("$%.2f", 24.99 + second), text(cart, Id.textview_price));

        SpinnerQuantity spinner = (SpinnerQuantity) row(cart, 0).findViewById(Id.spinner_shopping_cart_quantity);
        // Position 3 gives quantity 3 here: the row becomes 3 times 24.99, which is $74.97, and
        // the total rises by 49.98.
        spinner.setSelection(3);
        TestSupport.waitUntil(() -> true);

        assertEquals("$74.97", ((TextView) row(cart, 0).findViewById(Id.textview_shopping_cart_price)).getText().toString());
        assertEquals(String.format("$%.2f", 74.97 + second), text(cart, Id.textview_price));
    }

    @Test
    public void rowsOpenForPreviewAndEditByKindOfProduct() throws Exception {
        ActivityShoppingCart cart = openCart(cartItem(41, "FP-RECT-8x10-BLACK"), cartItem(49, "SB-252"));

        // A tap (dx 0) on the first row's front layout opens the customize screen in preview mode
        // for cart position 0.
        swipe(row(cart, 0).findViewById(Id.swipe_layout_product), 0);
        Intent preview = shadowOf(cart).getNextStartedActivity();
        assertEquals(ActivityCustomizeProduct.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("com.picture.app.preview", false));
        assertEquals(0, preview.getIntExtra("cart_item_position", -1));

        // Swiping the sticker book row 200 pixels left exposes its edit action. That action opens
        // the sticker book editor instead of the customize screen and carries the cart item, whose
        // variant JSON still parses to SKU SB-252.
        swipe(row(cart, 1).findViewById(Id.swipe_layout_product), 200);
        row(cart, 1).findViewById(Id.layout_edit).performClick();
        Intent edit = shadowOf(cart).getNextStartedActivity();
        assertEquals(ActivityStickerBook.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("com.picture.app.edit", false));
        assertEquals("SB-252", new ProductVariant(new org.json.JSONObject(
                ((CartItem) edit.getParcelableExtra("cart_item")).getProductVariantString())).getSku());
    }

    @Test
    public void aSwipedItemIsDeletedAfterConfirmationWithItsImage() throws Exception {
        CartItem kept = cartItem(41, "FP-RECT-8x10-BLACK");
        CartItem deleted = cartItem(57, "PC-IPHONE_5_5S-M");
        ActivityShoppingCart cart = openCart(kept, deleted);

        // The swipe exposes delete, and the click only shows the confirmation dialog. Nothing is
        // removed until onClickYesDeleteConfirmation runs, here called with a null view.
        swipe(row(cart, 1).findViewById(Id.swipe_layout_product), 200);
        row(cart, 1).findViewById(Id.layout_delete).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(Id.dialog_delete_confirmation).getVisibility());
        cart.onClickYesDeleteConfirmation(null);

        // After deletion, the saved cart holds only the product 41 item, the deleted item's image
        // file is gone, and the total falls to that item's $24.99.
        assertEquals(1, savedCart().getItems().size());
        assertEquals(41, savedCart().getItems().get(0).getProductId());
        assertFalse(new File(deleted.getProductImage()).exists());
        assertEquals("$24.99", text(cart, Id.textview_price));
    }

    @Test
    public void aDeleteConfirmedAfterThePauseAndResumeStillDeletesTheSwipedItem() throws Exception {
        ActivityShoppingCart cart = openCart(cartItem(41, "FP-RECT-8x10-BLACK"), cartItem(57, "PC-IPHONE_5_5S-M"));
        swipe(row(cart, 1).findViewById(Id.swipe_layout_product), 200);
        row(cart, 1).findViewById(Id.layout_delete).performClick();
        // The pause and resume between the delete click and the confirmation must not lose which
        // row was swiped.
        cart.onPause();
        cart.onResume();
        cart.onClickYesDeleteConfirmation(null);

        assertEquals(1, savedCart().getItems().size());
        assertEquals(41, savedCart().getItems().get(0).getProductId());
    }

    @Test
    public void aRecycledRowShowsItsOwnItemsQuantityAndPicture() throws Exception {
        CartItem fixed = cartItem(113, "PCD-10"), normal = cartItem(41, "FP-RECT-8x10-BLACK");
        // a picture still loading when its view is bound to another item is not shown there
        final ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        ShoppingCartAdapter.loadImage(fixed.getProductImage(), image);
        // Sleeps in 10 ms steps, at most 500 times (about five seconds), until the main looper
        // stops being idle. The first load's result is then queued when the view is rebound below.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // Rebinds the same view to the second image before the first result is delivered. Running
        // the queue must leave the view empty, and only the second load may fill it later.
        ShoppingCartAdapter.loadImage(normal.getProductImage(), image);
        ShadowLooper.idleMainLooper();
        assertNull(image.getDrawable());
        TestSupport.waitUntil(() -> image.getDrawable() != null);

        ActivityShoppingCart cart = openCart(fixed, normal);
        ListView list = (ListView) cart.findViewById(Id.listview_shopping_cart);
        ListAdapter adapter = list.getAdapter();
        // Product 113's row comes with its quantity spinner disabled. Reusing that same view for
        // position 1 must enable the spinner and make it clickable again, so no state carries over
        // between recycled rows.
        View row = adapter.getView(0, null, list);
        assertFalse(row.findViewById(Id.spinner_shopping_cart_quantity).isEnabled());
        adapter.getView(1, row, list);
        assertTrue(row.findViewById(Id.spinner_shopping_cart_quantity).isEnabled());
        assertTrue(row.findViewById(Id.spinner_shopping_cart_quantity).isClickable());
    }

    @Test
    public void addMoreProductsOpensAllProducts() throws Exception {
        ActivityShoppingCart cart = openCart(cartItem(41, "FP-RECT-8x10-BLACK"));
        ListView list = (ListView) cart.findViewById(Id.listview_shopping_cart);
        // The last child is the row after the items; clicking it opens all products and finishes
        // the cart screen.
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals(ActivityAllProducts.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void checkoutSavesTheEditedCartUploadsTheImagesAndAsksForAnAddress() throws Exception {
        ActivityShoppingCart cart = openCart(cartItem(41, "FP-RECT-8x10-BLACK"));
        SpinnerQuantity spinner = (SpinnerQuantity) row(cart, 0).findViewById(Id.spinner_shopping_cart_quantity);
        spinner.performClick();
        // Position 2 sets quantity 2, which both the saved cart and the uploaded order item must
        // carry.
        spinner.setSelection(2);
        TestSupport.waitUntil(() -> true);

        // The shipping method button first shows the help dialog. Saving and moving on happen only
        // in its yes handler.
        cart.findViewById(Id.button_shipping_method).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(Id.layout_dialog_help).getVisibility());
        cart.onClickYesDialogHelp(null);

        assertEquals(2, savedCart().getItems().get(0).getQuantity());
        TestSupport.follow(cart, ActivityChooseShippingAddress.class);
        assertNotNull(ActivityShoppingCart.checkoutTask);
        // get blocks until the upload task finishes and returns its order items. The single item
        // keeps its SKU and quantity 2, and its first image URL points into the test server's
        // /uploads/ path; the URL also serves as the failure message.
        ArrayList<OrderItem> items = ActivityShoppingCart.checkoutTask.get();
        assertEquals(1, items.size());
        assertEquals("FP-RECT-8x10-BLACK", items.get(0).getSku());
        assertEquals(2, items.get(0).getQuantity());
        assertTrue(items.get(0).getImages().get(0).getUrl(), items.get(0).getImages().get(0).getUrl()
                .startsWith(System.getProperty("pio.server") + "/uploads/"));
    }
}
