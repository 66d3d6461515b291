package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import print.io.beans.Country;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import unnamed.AppResources.Id;
import unnamed.AppUtils;

/** Issue 7: the entry, the first-run country, the currency and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class StoreEntryTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Job 1+2: the first run goes from the entry through the country list to the home screen. */
    @Test
    public void firstRunPicksACountry() {
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        ActivityCountry country = TestSupport.follow(entry, ActivityCountry.class);
        ListView list = TestSupport.waitForList(country, Id.listview_choose_country);
        TestSupport.clickRow(list, "Canada");
        TestSupport.waitUntil(() -> country.isFinishing());

        ActivityFeaturedProducts home = TestSupport.follow(country, ActivityFeaturedProducts.class);
        assertEquals("CA", Country.fromJsonString(
                AppUtils.getPrefs(home).getString("country", "")).getCode());
        assertEquals("CAD", TestSupport.savedCurrency().getCode());
        TestSupport.waitForList(home, Id.listview_product);
    }

    /** Job 3: a currency chosen from the menu is saved; the cart and the home screen's prices follow it. */
    @Test
    public void currencyChangeReprices() throws Exception {
        ProductVariant variant = RestClient.getProductVariants(114, "US", "USD", "en",
                RuntimeEnvironment.getApplication()).getProductVariants().get(0);
        ShoppingCart cart = ShoppingCart.fromJson("");
        cart.getItems().add(new CartItem(new JSONObject().put("productId", 114)
                .put("price", variant.getPriceInfo().getPrice()).put("productVariantString", variant.toString())));
        AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("shoping_cart", cart.toString()).commit();
        ActivityFeaturedProducts home = TestSupport.home("US");
        assertTrue(TestSupport.visibleTexts(home).toString().contains("$"));

        home.onClickChangeCurrency(null);
        ActivityCurrency screen = TestSupport.follow(home, ActivityCurrency.class);
        ListView list = TestSupport.waitForList(screen, Id.listview_choose_currency);
        TestSupport.clickRow(list, "Euro");
        TestSupport.waitUntil(() -> screen.isFinishing());
        assertEquals("EUR", TestSupport.savedCurrency().getCode());
        double repriced = ShoppingCart.fromJson(AppUtils.getPrefs(screen).getString("shoping_cart", ""))
                .getItems().get(0).getPrice();
        assertEquals(variant.getPriceInfo().getPrice() * 0.9, repriced, 0.01);

        ActivityFeaturedProducts again = TestSupport.launch(ActivityFeaturedProducts.class, null);
        TestSupport.waitForList(again, Id.listview_product);
        String texts = TestSupport.visibleTexts(again).toString();
        assertTrue(texts, texts.contains("€") && !texts.contains("$"));
    }

    /** Job 6: typing in the menu's search box lists the matching products; a row opens details. */
    @Test
    public void menuSearchFindsAProduct() throws Exception {
        ActivityFeaturedProducts home = TestSupport.home("US");
        ((EditText) home.findViewById(Id.edittext_search)).setText("pillow");
        ListView list = TestSupport.waitForList(home, Id.list_view_side_menu);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        TestSupport.clickRow(list, "Throw Pillows");
        ActivityProductDetails details = TestSupport.follow(home, ActivityProductDetails.class);
        assertTrue(TestSupport.visibleTexts(details).contains("Throw Pillows"));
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
}
