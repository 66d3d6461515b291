/*
 * Drives the steps after the cart under Robolectric: the shipment review reached from the address
 * choice, the payment screen, the order confirmation and the older shipping form, plus
 * UploadImagesTask run on its own. Each test saves an address and builds a cart with CartTest's
 * helpers, launches a screen and follows the intents it starts, waiting for network-filled views.
 * To provoke network errors, some tests point the pio.server system property at an unreachable
 * local port and call startServer in a finally block. The paid flag of PaymentGateway, the PIO
 * callback and ActivityShoppingCart.checkoutTask are static and are reset after every test.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import payment.PaymentGateway;
import print.io.beans.GenericPhoto;
import print.io.beans.CustomizeProduct;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ShipPrice;
import unnamed.AppResources.Id;
import unnamed.AppResources.Strings;

/** Jobs 27-30: shipment review, payment, order confirmation and the legacy shipping form. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // These are static, so a leftover paid flag or callback would let the next test's first
        // payment succeed, or report to an old callback.
        PaymentGateway.setPaidForTests(false);
        PIO.setPioCallback(null);
        if (ActivityShoppingCart.checkoutTask != null) {
            ActivityShoppingCart.checkoutTask.cancel(true);
            ActivityShoppingCart.checkoutTask = null;
        }
    }

    /**
     * Stores a one-entry address list, so the address choice screen shows exactly one row, with
     * the country given here.
     */
    private static void saveAddress(String country) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(new Address("ANN", "LEE", "1 MAIN ST", "", "NEW YORK", "NY", country, "10001", false, "2125550100", "a@b.co"));
        Address.saveAddresses(RuntimeEnvironment.getApplication(), addresses);
    }

    /** The review of the first saved address, opened as the address choice opens it. */
    private static ActivityShipmentReview review() {
        // Tapping the first child of the address layout is how the chooser moves on to the review
        // of that address.
        ActivityChooseShippingAddress choice = TestSupport.launch(ActivityChooseShippingAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityChooseShippingAddress.class));
        choice.onClick(((ViewGroup) choice.findViewById(Id.layout_shipping_address)).getChildAt(0));
        ActivityShipmentReview review = TestSupport.follow(choice, ActivityShipmentReview.class);
        return review;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reaches the payment screen by the normal route: a two-item US cart, the review of the saved
     * address, waiting for both shipments, then placing the order.
     */
    private static ActivityPaymentMethod payment() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"), CartTest.cartItem(57, "PC-IPHONE_5_5S-M"));
        ActivityShipmentReview review = review();
        TestSupport.waitUntil(() -> ((ViewGroup) review.findViewById(Id.shipment_review_container)).getChildCount() == 2);
        review.onClickPlaceOrder(null);
        return TestSupport.follow(review, ActivityPaymentMethod.class);
    }

    @Test
    public void theReviewShowsTheShipmentsAndPricesAndPlacesTheOrder() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartItem phoneCase = CartTest.cartItem(57, "PC-IPHONE_5_5S-M");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"), phoneCase);
        final ActivityShipmentReview review = review();
        final ViewGroup shipments = (ViewGroup) review.findViewById(Id.shipment_review_container);
        TestSupport.waitUntil(() -> shipments.getChildCount() == 2);

        // Each shipment shows its own cost. The first is $5.99, and shipping and handling for the
        // whole order is $11.98.
        assertEquals("$5.99", text(shipments.getChildAt(0), Id.textview_ship_cost_value));
        assertEquals("$11.98", text(review.getWindow().getDecorView(), Id.textview_shipping_and_handling_price));
        // The total adds items and shipping: 24.99 plus the phone case price plus 11.98, formatted
        // with two decimals.
        String total = String.format("$%.2f", 24.99 + phoneCase.getPrice() + 11.98);
        assertEquals(total, text(review.getWindow().getDecorView(), Id.textview_order_total_price));

        review.onClickPlaceOrder(null);
        // Placing the order hands payment the shipping price as a number, the total as already
        // formatted text and the first address line, then closes the review.
        Intent pay = shadowOf(review).getNextStartedActivity();
        assertEquals(ActivityPaymentMethod.class.getName(), pay.getComponent().getClassName());
        assertEquals(11.98, pay.getDoubleExtra("shipping_price", 0), 0.001);
        assertEquals(total, pay.getStringExtra("order_total_price"));
        assertEquals("1 MAIN ST", pay.getStringExtra("address1"));
        assertTrue(review.isFinishing());
    }

    @Test
    public void anItemThatCannotShipIsNamedAndRemovedAndTheRestGoesToPaymentWithShipping() throws Exception {
        // The woven blanket (product 116) gets no shipping price to Canada. The review still lists
        // two shipments and names the blanket's product in the error text.
        TestSupport.chooseCountry("CA");
        saveAddress("CA");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"), CartTest.cartItem(116, "WB-50x60"));
        final ActivityShipmentReview review = review();
        final ViewGroup shipments = (ViewGroup) review.findViewById(Id.shipment_review_container);
        TestSupport.waitUntil(() -> shipments.getChildCount() == 2);
        assertEquals(review.getString(Strings.shipping_price_error, "Woven Blankets"),
                text(review.findViewById(Id.item_shipping_price_error), Id.textview_help));

        // Removing the second shipment's items and confirming takes the blanket out of the saved
        // cart.
        shipments.getChildAt(1).findViewById(Id.button_remove_items).performClick();
        review.onClickYes(null);

        assertEquals(1, CartTest.savedCart().getItems().size());
        assertEquals(41, CartTest.savedCart().getItems().get(0).getProductId());
        // one shipment of one item goes straight on to payment
        TestSupport.waitUntil(review::isFinishing);
        Intent pay = shadowOf(review).getNextStartedActivity();
        assertEquals(ActivityPaymentMethod.class.getName(), pay.getComponent().getClassName());
        // Checked with contains and without a dollar sign, so only the number with two decimals is
        // pinned: the saved cart total plus the shipping passed on.
        String total = String.format("%.2f", CartTest.savedCart().getTotalPrice() + pay.getDoubleExtra("shipping_price", 0));
        assertTrue(pay.getStringExtra("order_total_price"), pay.getStringExtra("order_total_price").contains(total));
    }

    @Test
    public void paymentIsDeclinedUntilPaidThenTheOrderIsConfirmedAndTheCartEmptied() throws Exception {
        final ActivityPaymentMethod payment = payment();
        final View pay = payment.findViewById(Id.button_place_order);
        TestSupport.waitUntil(pay::isEnabled);

        // With the paid flag still false, the payment is declined: the verifying error shows and
        // the screen stays open.
        pay.performClick();
        assertEquals(payment.getString(Strings.error_verifying_payment), text(payment.getWindow().getDecorView(), Id.payment_finalized_message));
        assertFalse(payment.isFinishing());

        // A one-element array lets the anonymous callback hand the CallbackInfo back to the test,
        // because it can only capture effectively final locals.
        final print.io.beans.CallbackInfo[] told = new print.io.beans.CallbackInfo[1];
        PIO.setPioCallback(new PIO.PIOCallback() {
            public void onCartChange(int itemCount) {
            }

            public void onOrderComplete(print.io.beans.CallbackInfo info) {
                told[0] = info;
            }
        });
        // With the paid flag true, the same button succeeds. The screen finishes with RESULT_OK
        // and opens the confirmation, which empties the saved cart.
        PaymentGateway.setPaidForTests(true);
        pay.performClick();
        TestSupport.waitUntil(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        final ActivityOrderCompleted done = TestSupport.follow(payment, ActivityOrderCompleted.class);
        TestSupport.waitUntil(() -> CartTest.savedCart().getItems().isEmpty());

        String number = done.getIntent().getStringExtra("order_number");
        // The order number must parse as an int above 1000; a parse failure also fails the test.
        assertTrue(number, Integer.parseInt(number) > 1000);
        View screen = done.getWindow().getDecorView();
        assertEquals(done.getString(Strings.order_number, number), text(screen, Id.textview_order_number));
        assertEquals("ANN LEE", text(screen.findViewById(Id.layout_included_address), Id.textview_name));
        assertEquals(2, ((ViewGroup) done.findViewById(Id.shipment_review_container)).getChildCount());
        // The confirmation's overall must equal the payment total and, formatted as "$%.2f", the
        // total given to the callback. The callback's shipping is 11.98 and its SKU list includes
        // the phone case.
        assertEquals(text(payment.getWindow().getDecorView(), Id.textview_order_total_price), text(screen, Id.textview_overall));
        assertEquals(text(screen, Id.textview_overall), String.format("$%.2f", told[0].getOrderTotal()));
        assertEquals(11.98, told[0].getShipping(), 0.001);
        assertTrue(told[0].getSkuList().toString(), told[0].getSkuList().contains("PC-IPHONE_5_5S-M"));
    }

    @Test
    public void aFailedUploadIsReportedAndPaymentStaysClosed() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartItem item = CartTest.cartItem(41, "FP-RECT-8x10-BLACK");
        // Deletes the design's photo file. assertTrue on the delete proves the file existed, so
        // the failure below comes from the missing photo.
        GenericPhoto photo = new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages().get(0).photoData;
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                photo.getId() + ".jpg").delete());
        CartTest.saveCart(item);
        // Launched directly with shipping 5.99, the payment screen uploads the cart itself. The
        // upload error must appear and the place order button must stay disabled.
        ActivityPaymentMethod payment = TestSupport.launch(ActivityPaymentMethod.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityPaymentMethod.class).putExtra("shipping_price", 5.99));

        TestSupport.waitUntil(() -> payment.getString(Strings.error_uploading_product)
                .equals(text(payment.getWindow().getDecorView(), Id.payment_finalized_message)));
        assertFalse(payment.findViewById(Id.button_place_order).isEnabled());
    }

    /** The cart item with a second photo added to its design. */
    private static CartItem withSecondPhoto(CartItem item) throws Exception {
        // The copy constructor keeps the first slot's geometry, and only the photo is replaced;
        // its file is written like the first one.
        print.io.beans.CustomizeProductSubimage second = new print.io.beans.CustomizeProductSubimage(
                new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages().get(0));
        second.photoData = new GenericPhoto("file:///photos/second.jpg", "", 40, 30, 16, 1);
        CartTest.writeImage(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                second.photoData.getId() + ".jpg"));
        // Re-parses the stored design, appends the copy and stores the result as the only design,
        // giving one design with two photos. The item is changed in place and returned.
        CustomizeProduct design = new CustomizeProduct(item.getCustomizeProductStringArray().get(0));
        design.getSubimages().add(second);
        item.setCustomizeProductStringArray(new ArrayList<String>(java.util.Arrays.asList(design.toJson().toString())));
        return item;
    }

    /**
     * Runs the upload with a resume point given as firstProduct and firstSubimage. get waits at
     * most 60 seconds, so a hung upload fails with TimeoutException instead of blocking the test.
     */
    private static ArrayList<print.io.beans.productvariants.OrderItem> upload(int firstProduct, int firstSubimage, CartItem... items)
            throws Exception {
        return new unnamed.UploadImagesTask(new ArrayList<CartItem>(java.util.Arrays.asList(items)), RuntimeEnvironment.getApplication(),
                firstProduct, firstSubimage).execute().get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void aResumedUploadStartsEveryLaterDesignAtItsFirstPhoto() throws Exception {
        TestSupport.chooseCountry("US");
        // resumed at the second photo of the first phone case: the second case uploads both its photos
        String design = upload(1, 2, withSecondPhoto(CartTest.cartItem(57, "PC-IPHONE_5_5S-M")),
                withSecondPhoto(CartTest.cartItem(57, "PC-IPHONE_5_5S-M"))).get(1).getImages().get(0).getManipCommand();
        // Counts occurrences of the "uri" key: n pieces after the split mean n minus 1
        // occurrences, so a command with two keys splits into 3 pieces. The command itself is the
        // failure message.
        assertEquals(design, 2, design.split("\"uri\"").length - 1);
        // resumed at the second page of the first sticker book: the second book keeps both pages
        assertEquals(2, upload(2, 1, withSecondPhoto(CartTest.cartItem(49, "SB-252")),
                withSecondPhoto(CartTest.cartItem(49, "SB-252"))).get(1).getImages().size());
    }

    @Test
    public void continueShoppingGoesBackHome() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"));
        // The extra keys keep their spelling, "choosen_address" here and "shiping_response" below,
        // and no shipping answer is passed in this test.
        ActivityOrderCompleted done = TestSupport.launch(ActivityOrderCompleted.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityOrderCompleted.class)
                        .putExtra("order_number", "1001").putExtra("choosen_address", 0));
        TestSupport.waitUntil(() -> CartTest.savedCart().getItems().isEmpty());
        // no shipping answer was passed on, so the screen asked the stand-in for it
        assertEquals(1, ((ViewGroup) done.findViewById(Id.shipment_review_container)).getChildCount());

        // Continue shopping returns to the featured products screen with FLAG_ACTIVITY_CLEAR_TOP
        // set, checked by masking the flags.
        done.findViewById(Id.button_continue_shopping).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(ActivityFeaturedProducts.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aReloadThatFailsAfterARemovalShowsTheConnectionErrorNotTheOldShipments() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"), CartTest.cartItem(57, "PC-IPHONE_5_5S-M"));
        final ActivityShipmentReview review = review();
        final ViewGroup shipments = (ViewGroup) review.findViewById(Id.shipment_review_container);
        TestSupport.waitUntil(() -> shipments.getChildCount() == 2);
        // From here the server address is unreachable, so the reload after the removal fails.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        try {
            shipments.getChildAt(1).findViewById(Id.button_remove_items).performClick();
            review.onClickYes(null);
            // The failed reload must show the connection error and leave the container empty,
            // rather than keep the two earlier shipments.
            final View error = review.findViewById(Id.item_shipping_price_error);
            TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(review.getString(Strings.internet_connection_error), text(error, Id.textview_help));
            assertEquals(0, shipments.getChildCount());
        } finally {
            // startServer runs in finally, so a failed assertion does not leave later tests
            // pointed at the unreachable address.
            TestSupport.startServer();
        }
    }

    /**
     * Launches the confirmation with a raw shipping answer (null for none) and waits until it has
     * emptied the cart.
     */
    private static ActivityOrderCompleted confirmation(String shippingAnswer) {
        ActivityOrderCompleted done = TestSupport.launch(ActivityOrderCompleted.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityOrderCompleted.class).putExtra("order_number", "1001")
                        .putExtra("choosen_address", 0).putExtra("shiping_response", shippingAnswer));
        TestSupport.waitUntil(() -> CartTest.savedCart().getItems().isEmpty());
        return done;
    }

    /**
     * Builds one shipping option in the answer's JSON shape: option("Standard", "5.99") gives
     * {"MethodType":"Standard","Price":{"Price":5.99,"FormattedPrice":"$5.99"}}. The price goes in
     * unquoted, as a number.
     */
    private static String option(String type, String price) {
        return "{\"MethodType\":\"" + type + "\",\"Price\":{\"Price\":" + price + ",\"FormattedPrice\":\"$" + price + "\"}}";
    }

    @Test
    public void theConfirmationSumsTheStandardShippingOfTheShipmentsThatHaveOptions() throws Exception {
        // the woven blanket does not ship to Canada: its shipment comes without options
        TestSupport.chooseCountry("CA");
        saveAddress("CA");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"), CartTest.cartItem(116, "WB-50x60"));
        // With no answer passed, both shipments are still shown, including the blanket's, which
        // has no options.
        assertEquals(2, ((ViewGroup) confirmation(null).findViewById(Id.shipment_review_container)).getChildCount());

        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"));
        String express = option("Express", "16.98");
        // Two Express options come before the Standard one, so the shown cost of $5.99 means the
        // Standard option was picked, not the first one. The overall is 24.99 plus 5.99, which is
        // $30.98.
        ActivityOrderCompleted done = confirmation("{\"Result\":[{\"Skus\":[\"FP-RECT-8x10-BLACK\"],\"ShipOptions\":["
                + express + "," + express + "," + option("Standard", "5.99") + "]}]}");
        assertEquals("$5.99", text(((ViewGroup) done.findViewById(Id.shipment_review_container)).getChildAt(0), Id.textview_ship_cost_value));
        assertEquals("$30.98", text(done.getWindow().getDecorView(), Id.textview_overall));
    }

    @Test
    public void theConfirmationStillEmptiesTheCartWhenNoShippingAnswerCanBeHad() throws Exception {
        TestSupport.chooseCountry("US");
        saveAddress("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"));
        System.setProperty("pio.server", "http://127.0.0.1:1");
        try {
            // With no answer obtainable, the cart is emptied anyway, no shipment rows appear, and
            // the overall is the item total of $24.99 alone.
            ActivityOrderCompleted done = confirmation(null);
            assertEquals(0, ((ViewGroup) done.findViewById(Id.shipment_review_container)).getChildCount());
            assertEquals("$24.99", text(done.getWindow().getDecorView(), Id.textview_overall));
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void theLegacyShippingFormGetsPricesAndOpensPayment() throws Exception {
        TestSupport.chooseCountry("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"));
        final ActivityShippingAddress form = TestSupport.launch(ActivityShippingAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityShippingAddress.class));
        // fields and values are parallel arrays of nine entries each; value i goes into field i.
        int[] fields = {Id.edittext_first_name, Id.edittext_last_name, Id.edittext_email, Id.edittext_state, Id.edittext_zip_code,
                Id.edittext_city, Id.edittext_address_1, Id.edittext_area_num, Id.edittext_telephone_num};
        String[] values = {"Ann", "Lee", "a@b.co", "NY", "10001", "New York", "1 Main St", "212", "5550100"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        final View find = form.findViewById(Id.button_find_shipping_method);
        // The first search runs against the unreachable address. It must end with the
        // please-try-again toast and the find button visible again, so the search can be retried.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        find.performClick();
        TestSupport.waitUntil(() -> find.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(Strings.please_try_again), ShadowToast.getTextOfLatestToast());
        TestSupport.startServer();
        // With the server back, the same button loads two shipping methods, the first priced
        // $5.99.
        find.performClick();
        final ViewGroup methods = (ViewGroup) form.findViewById(Id.layout_shipping_methods_container);
        TestSupport.waitUntil(() -> methods.getChildCount() == 2);
        assertEquals("$5.99", text(methods.getChildAt(0), Id.textview_price));

        // Choosing a method starts payment for a result and passes the price as a ShipPrice. The
        // payment screen built from that intent totals 24.99 plus 5.99, which is $30.98.
        methods.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(52428, started.requestCode);
        Intent pay = started.intent;
        assertEquals(5.99, ((ShipPrice) pay.getSerializableExtra("shipping_price")).getPrice(), 0.001);
        ActivityPaymentMethod payment = TestSupport.launch(ActivityPaymentMethod.class, pay);
        assertEquals("$30.98", text(payment.getWindow().getDecorView(), Id.textview_order_total_price));

        // An OK result coming back from payment closes the form.
        shadowOf(form).receiveResult(pay, Activity.RESULT_OK, null);
        assertTrue(form.isFinishing());
    }
}
