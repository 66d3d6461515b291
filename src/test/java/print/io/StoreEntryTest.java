package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import unnamed.AppResources.Id;
import unnamed.AppUtils;

/** Issue 7: the entry, the first-run country, the currency and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class StoreEntryTest {

    /**
     * The server is started before every test, because the screens and RestClient fetch countries,
     * feeds and variants from it.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Starting the server again also undoes a test that pointed "pio.server" at an unreachable
        // address, so the next test is online again. Reset then clears the static state the
        // screens keep.
        TestSupport.startServer();
        TestSupport.reset();
    }

    /** Job 1+2: the first run goes from the entry through the searched country list to the home screen. */
    @Test
    public void firstRunPicksACountry() {
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        // With no country saved, the entry goes to the country screen instead of the store.
        ActivityCountry country = TestSupport.follow(entry, ActivityCountry.class);
        ListView list = TestSupport.waitForList(country, Id.listview_choose_country);
        ((EditText) country.findViewById(Id.edittext_search)).setText("can");
        // Typing filters the list in place. "can" must leave exactly one row, so the click below
        // cannot land on another country.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        TestSupport.clickRow(list, "Canada");
        // The screen finishes only after the choice is saved, so the prefs are read after this
        // wait.
        TestSupport.waitUntil(() -> country.isFinishing());

        ActivityFeaturedProducts home = TestSupport.follow(country, ActivityFeaturedProducts.class);
        assertEquals("CA", Country.fromJsonString(
                AppUtils.getPrefs(home).getString("country", "")).getCode());
        assertEquals("CAD", TestSupport.savedCurrency().getCode());
        TestSupport.waitForList(home, Id.listview_product);
    }

    /** Job 1: on the first run the country found from the user's info is offered and Yes takes it. */
    @Test
    public void firstRunAcceptsTheDetectedCountry() {
        // The saved language makes the detected country France, which the country screen offers
        // above its list.
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("language", "fr").commit();
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        ActivityCountry country = TestSupport.follow(entry, ActivityCountry.class);
        TestSupport.waitForList(country, Id.listview_choose_country);
        assertTrue(TestSupport.visibleTexts(country).contains("Shipping to France"));
        // Yes saves the offered country and its currency without a list pick.
        country.onClickYes(null);
        TestSupport.waitUntil(() -> country.isFinishing());
        assertEquals("FR", Country.fromJsonString(AppUtils.getPrefs(country).getString("country", "")).getCode());
        assertEquals("EUR", TestSupport.savedCurrency().getCode());
        TestSupport.follow(country, ActivityFeaturedProducts.class);
    }

    /** Job 1: a product passed by the host application opens its option screen, which loads the product itself. */
    @Test
    public void passedProductOpensItsOptionScreen() throws Exception {
        TestSupport.chooseCountry("US");
        // A product id set by the host makes the entry skip the home screen and open that
        // product's option screen.
        PIO.setProductIdFromApp(114);
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        ActivityThrowPillowGrid options = TestSupport.follow(entry, ActivityThrowPillowGrid.class);
        // The option screen fills this extra itself once it has loaded the product's variants.
        TestSupport.waitUntil(() -> options.getIntent().hasExtra("product_variants_string_array"));
        assertTrue(options.getIntent().getStringExtra("product").contains("Throw Pillows"));
    }

    /** Job 1: a product passed by the host while the feed can't be had makes its option screen offer to try again. */
    @Test
    public void passedProductWithoutAFeedOffersToTryAgain() throws Exception {
        TestSupport.chooseCountry("US");
        PIO.setProductIdFromApp(102);
        // Nothing answers at this address, so every request fails. The finally block points the
        // screens back at the server even if the wait times out.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        try {
            ActivityThickPrintGrid options = TestSupport.launch(ActivityThickPrintGrid.class, null);
            View tryAgain = options.findViewById(Id.dialog_please_try_again);
            TestSupport.waitUntil(() -> tryAgain.getVisibility() == View.VISIBLE);
        } finally {
            TestSupport.startServer();
        }
    }

    /** A country the host passes after the saved feed was refreshed once gets its own prices, not the saved ones. */
    @Test
    public void hostCountryReplacesTheSavedFeed() throws Exception {
        java.util.Map<Integer, Double> gb = new java.util.HashMap<Integer, Double>();
        // The GB prices are fetched first, by product id, so the home screen's prices can be
        // checked against them later.
        for (Product product : RestClient.getAllProducts("GB", "GBP", "en", RuntimeEnvironment.getApplication())) {
            gb.put(product.getId(), product.getPriceInfo().getPrice());
        }
        // Clears the in-memory feed this fetch left, so what the home screens show can't come from
        // the GB request.
        RestClient.allProductsFeedString = null;
        TestSupport.home("US");
        ActivitySideMenu.productsAll = null; // as on a new start: the saved feed is shown and refreshed
        // This start runs the feed refresh, which happens only once per process. The GB start
        // below must get its prices without it.
        TestSupport.waitForList(TestSupport.launch(ActivityFeaturedProducts.class, null), Id.listview_product);

        PIO.setCountryCode("GB");
        ListView list = TestSupport.waitForList(TestSupport.launch(ActivityFeaturedProducts.class, null), Id.listview_product);
        // The prices must match exactly, since both come from the same server feed. A product
        // missing from the GB map gives null, so the wait goes on.
        TestSupport.waitUntil(() -> {
            Product shown = (Product) list.getAdapter().getItem(0);
            return Double.valueOf(shown.getPriceInfo().getPrice()).equals(gb.get(shown.getId()));
        });
    }

    /** Job 2 from the menu: with items in the cart the change is confirmed first, then the cart is repriced. */
    @Test
    public void menuCountryChangeWithACartAsksFirst() throws Exception {
        ProductVariant variant = putVariantInCart(114);
        ActivityFeaturedProducts home = TestSupport.home("US");
        home.onClickChangeCountry(null);
        ActivityCountry screen = TestSupport.follow(home, ActivityCountry.class);
        ListView list = TestSupport.waitForList(screen, Id.listview_choose_country);
        // No turns down the offered country, so the country is picked from the list.
        screen.onClickNo(null);
        TestSupport.clickRow(list, "United Kingdom");
        // With items in the cart, picking a country first shows a warning in this dialog view.
        // Nothing is saved until Ok.
        View warning = screen.findViewById(Id.dialog_please_try_again);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("US", Country.fromJsonString(AppUtils.getPrefs(home).getString("country", "")).getCode());

        screen.onClickOk(null);
        TestSupport.waitUntil(() -> screen.isFinishing());
        assertEquals("GBP", TestSupport.savedCurrency().getCode());
        // The cart is repriced in place. A 40.00 item in USD is expected at 26.00 after the
        // change.
        assertEquals(variant.getPriceInfo().getPrice() * 0.65, cartPrice(), 0.01);
        TestSupport.follow(screen, ActivityFeaturedProducts.class);
        // The result of the country change finishes the old home screen, so only the one the
        // country screen started stays.
        home.onActivityResult(65535, Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
    }

    /** Job 3: a currency chosen from the menu is saved; the cart and the home screen's prices follow it. */
    @Test
    public void currencyChangeReprices() throws Exception {
        ProductVariant variant = putVariantInCart(114);
        ActivityFeaturedProducts home = TestSupport.home("US");
        // The US store shows dollar prices, which the euro check at the end must no longer find.
        assertTrue(TestSupport.visibleTexts(home).toString().contains("$"));

        home.onClickChangeCurrency(null);
        ActivityCurrency screen = TestSupport.follow(home, ActivityCurrency.class);
        ListView list = TestSupport.waitForList(screen, Id.listview_choose_currency);
        ((EditText) screen.findViewById(Id.edittext_search)).setText("eu");
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        TestSupport.clickRow(list, "Euro");
        TestSupport.waitUntil(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("EUR", TestSupport.savedCurrency().getCode());
        // A 40.00 item in USD is expected at 36.00 in euros.
        assertEquals(variant.getPriceInfo().getPrice() * 0.9, cartPrice(), 0.01);

        ActivityFeaturedProducts again = TestSupport.follow(screen, ActivityFeaturedProducts.class);
        TestSupport.waitForList(again, Id.listview_product);
        String texts = TestSupport.visibleTexts(again).toString();
        // The texts are the failure message, so a leftover "$" shows where it was.
        assertTrue(texts, texts.contains("€") && !texts.contains("$"));
    }

    /** Job 3 offline: typing in the search box after the currencies failed to load leaves the retry notice up. */
    @Test
    public void currencySearchWithoutAListIsIgnored() throws Exception {
        TestSupport.chooseCountry("US");
        System.setProperty("pio.server", "http://127.0.0.1:1");
        ActivityCurrency screen = TestSupport.launch(ActivityCurrency.class, null);
        TestSupport.waitUntil(() -> screen.findViewById(Id.dialog_please_try_again).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(Id.edittext_search)).setText("eu");
        assertFalse(screen.isFinishing());
    }

    /** Job 2 offline: the country screen offers no country it could not look up; the list stays to pick from. */
    @Test
    public void offlineCountryScreenOffersNoCountry() throws Exception {
        TestSupport.chooseCountry("CA");
        ActivityCountry online = TestSupport.launch(ActivityCountry.class, null);
        TestSupport.waitForList(online, Id.listview_choose_country);
        // Online, the saved country is offered in the dialog above the list.
        assertTrue(TestSupport.visibleTexts(online).contains("Shipping to Canada"));
        System.setProperty("pio.server", "http://127.0.0.1:1");
        ActivityCountry offline = TestSupport.launch(ActivityCountry.class, null);
        TestSupport.waitForList(offline, Id.listview_choose_country);
        // Offline, the country list still fills, but the offer dialog stays hidden.
        assertEquals(View.GONE, offline.findViewById(Id.layout_dialog).getVisibility());
    }

    /** Job 6: typing in the menu's search box lists the matching products; a row opens details; clearing returns to the menu. */
    @Test
    public void menuSearchFindsAProduct() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("US");
        ((EditText) home.findViewById(Id.edittext_search)).setText("pillow");
        ListView list = TestSupport.waitForList(home, Id.list_view_side_menu);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        TestSupport.clickRow(list, "Throw Pillows");
        ActivityProductDetails details = TestSupport.follow(home, ActivityProductDetails.class);
        assertTrue(TestSupport.visibleTexts(details).contains("Throw Pillows"));

        // Clearing the search hides the result list and shows the menu again.
        home.onClickClearText(null);
        assertEquals(View.VISIBLE, home.findViewById(Id.scroll_view_side_menu).getVisibility());
        assertEquals(View.GONE, home.findViewById(Id.layout_for_listview).getVisibility());
    }

    /** The feed cache: a saved feed is shown at once and the background refresh replaces it with the server's. */
    @Test
    public void cachedFeedIsRefreshedInTheBackground() throws Exception {
        // The feed refresh runs once per process, so its thread is cleared first to make sure this
        // test sees it run.
        TestSupport.reset();
        TestSupport.chooseCountry("US");
        RestClient.getAllProducts("US", "USD", "en", RuntimeEnvironment.getApplication());
        JSONObject feed = new JSONObject(RestClient.allProductsFeedString);
        // With the in-memory feed cleared, the home screen must start from the saved feed written
        // below.
        RestClient.allProductsFeedString = null;
        // The saved feed holds only the first product. A full row count can only come from the
        // refresh.
        String cached = new JSONObject().put("Products", new JSONArray().put(feed.getJSONArray("Products").get(0))).toString();
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("products_all", cached).commit();

        ActivityFeaturedProducts home = TestSupport.follow(
                Robolectric.buildActivity(PIOActivity.class).setup().get(), ActivityFeaturedProducts.class);
        ListView list = TestSupport.waitForList(home, Id.listview_product);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == feed.getJSONArray("Products").length());
        // The refresh also overwrites the saved feed, so the next start shows the full list at
        // once.
        assertEquals(feed.getJSONArray("Products").length(), new JSONObject(
                AppUtils.getPrefs(home).getString("products_all", "")).getJSONArray("Products").length());
    }

    /** The menu button opens the side menu and closes it again. */
    @Test
    public void menuOpensAndCloses() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("US");
        assertFalse(home.getSlidingMenu().isMenuShowing());
        home.onClickMenu(null);
        assertTrue(home.getSlidingMenu().isMenuShowing());
        home.onClickMenu(null);
        assertFalse(home.getSlidingMenu().isMenuShowing());
    }

    /** Puts the product's first US variant in the saved cart, as an added item is saved. */
    private static ProductVariant putVariantInCart(int productId) throws Exception {
        ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en",
                RuntimeEnvironment.getApplication()).getProductVariants().get(0);
        // An empty string gives an empty cart.
        ShoppingCart cart = ShoppingCart.fromJson("");
        cart.getItems().add(new CartItem(new JSONObject().put("productId", productId)
                .put("price", variant.getPriceInfo().getPrice()).put("productVariantString", variant.toString())));
        // The key "shoping_cart" is spelled as the screens read it.
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("shoping_cart", cart.toString()).commit();
        return variant;
    }

    /**
     * The price of the first cart item. The tests here put exactly one item in the cart.
     */
    private static double cartPrice() {
        return ShoppingCart.fromJson(AppUtils.getPrefs(RuntimeEnvironment.getApplication())
                .getString("shoping_cart", "")).getItems().get(0).getPrice();
    }
}
