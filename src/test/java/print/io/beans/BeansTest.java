/*
 * Checks that the data beans come back intact from each way the screens hand them on. These are
 * toString() text in an Intent extra rebuilt by the JSON constructor, a Parcel read back through
 * CREATOR, the shared prefs and Java serialization. Some tests first fetch real beans through
 * RestClient from the server that TestSupport.startServer() starts, so they depend on what that
 * server serves, such as product 41 and its variants. The rest build their beans by hand. Each
 * round trip is judged by comparing the getters or the toString() output of the original bean with
 * those of the rebuilt one.
 */
package print.io.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import print.io.TestSupport;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipPrice;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;
import unnamed.AppUtils;

/** The rules the screens rest on when they pass beans in Intents, Parcels and the prefs. */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    /**
     * Robolectric gives each test a fresh application, so prefs written through this context in
     * one test are not seen by another; savedAddressesLoadBack relies on that when it expects
     * nothing saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screens pass beans as toString() extras and rebuild them with the JSON constructor. */
    private static String throughIntent(String key, Object bean) {
        // Only the string form is stored, so this checks the bean's toString() output against its
        // own JSON constructor; no Parcelable path is involved.
        Intent intent = new Intent().putExtra(key, bean.toString());
        return intent.getStringExtra(key);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T throughParcel(T bean, Parcelable.Creator<T> creator) {
        // Write, rewind to position 0, then read; without setDataPosition(0), createFromParcel
        // would start reading after the written data.
        Parcel parcel = Parcel.obtain();
        try {
            bean.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel even when createFromParcel throws.
            parcel.recycle();
        }
    }

    /**
     * Builds an item whose name and image path come from the id (41 gives "Product 41" and
     * "/sdcard/pio/41.png"), with two customize entries (the second empty), a one-field product
     * JSON, and the given variant JSON, quantity and unit price; of the trailing three ints only
     * the -2 is checked later, as getSelectedColor().
     */
    private static CartItem cartItem(int productId, String variant, int quantity, double price) {
        return new CartItem(productId, "Product " + productId, "/sdcard/pio/" + productId + ".png", null, quantity, price,
                new ArrayList<String>(Arrays.asList("{\"front\":1}", "")), "{\"Id\":" + productId + "}", variant, -2, 0, -1);
    }

    @Test
    public void productVariantOptionsAndBuildInfoSurviveTheIntentRoundTrip() throws Exception {
        TestSupport.startServer();
        Product product = null;
        // Keeps the last product with id 41; if the feed had none, product stays null and
        // throughIntent fails on toString().
        for (Product p : RestClient.getAllProducts("US", "USD", "en", context)) {
            if (p.getId() == 41) {
                product = p;
            }
        }
        // Nested price, category, info and image fields are compared one by one, since losing one
        // of them would not change the top-level id.
        Product back = new Product(new JSONObject(throughIntent("product", product)));
        assertEquals(41, back.getId());
        assertEquals(product.getName(), back.getName());
        assertEquals(product.getPriceInfo().getPrice(), back.getPriceInfo().getPrice(), 0.001);
        assertEquals(product.getPriceInfo().getFormatedPrice(), back.getPriceInfo().getFormatedPrice());
        // The feed was requested in USD, so the formatted price must carry the dollar sign.
        assertTrue(back.getPriceInfo().getFormatedPrice().startsWith("$"));
        assertEquals(product.getRetailPrice().getFormatedPrice(), back.getRetailPrice().getFormatedPrice());
        assertEquals(product.getCategoryArray()[0].getId(), back.getCategoryArray()[0].getId());
        assertEquals(product.getCategoryArray()[0].getName(), back.getCategoryArray()[0].getName());
        assertEquals(product.getInfo().size(), back.getInfo().size());
        assertEquals(product.getInfo().get(0).getContent()[0], back.getInfo().get(0).getContent()[0]);
        assertEquals(product.getProductImage().get(0).getUrl(), back.getProductImage().get(0).getUrl());
        assertTrue(back.getProductImage().get(0).getTypes().contains("AppDetails"));

        // Variants of the same product 41; the first variant feeds the variant, option and
        // build-info round trips below.
        ProductVariants variants = RestClient.getProductVariants(41, "US", "USD", "en", context);
        ProductVariant variant = variants.getProductVariants().get(0);
        ProductVariant variantBack = new ProductVariant(new JSONObject(throughIntent("product_variant", variant)));
        assertEquals(variant.getSku(), variantBack.getSku());
        assertEquals(variant.getMaxImages(), variantBack.getMaxImages());
        assertEquals(variant.getPriceInfo().getPrice(), variantBack.getPriceInfo().getPrice(), 0.001);
        assertEquals(variant.getPriceInfo().getFormattedPrice(), variantBack.getPriceInfo().getFormattedPrice());
        // Compares whole option lists, which rests on Option.equals matching rebuilt options.
        assertEquals(variant.getOptions(), variantBack.getOptions());
        // a chosen option travels alone ("selected_canvas_size") and is found again in the variant's list
        Option option = new Option(new JSONObject(throughIntent("selected_canvas_size", variant.getOptions().get(0))));
        // contains() uses Option.equals, so a rebuilt option must equal the list entry for a
        // screen to find it again.
        assertTrue(variant.getOptions().contains(option));
        ProductOption productOption = variants.getProductOptions().get(0);
        ProductOption optionBack = new ProductOption(new JSONObject(throughIntent("product_options", productOption)));
        assertEquals(productOption.getName(), optionBack.getName());
        assertEquals(productOption.getValues(), optionBack.getValues());

        // The second build info of the first space of the first build option; the assertion below
        // expects it to be the IMAGE kind.
        ProductBuildInfo info = RestClient.getProductBuildInfo(variant.getSku(), context, "en").getOptions().get(0)
                .getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(1);
        // Goes through toString() and the JSON constructor directly, without an Intent.
        ProductBuildInfo infoBack = new ProductBuildInfo(new JSONObject(info.toString()));
        assertEquals(ProductBuildInfoType.IMAGE, infoBack.getType());
        // Packing the six geometry values into lists gives one assertion whose failure message
        // shows all of them.
        assertEquals(Arrays.asList(info.getWidth(), info.getHeight(), info.getX1(), info.getY1(), info.getX2(), info.getY2()),
                Arrays.asList(infoBack.getWidth(), infoBack.getHeight(), infoBack.getX1(), infoBack.getY1(), infoBack.getX2(),
                        infoBack.getY2()));
        assertEquals(info.getOverlayImageUrl(), infoBack.getOverlayImageUrl());
        assertEquals(info.getBackgroundImageUrl(), infoBack.getBackgroundImageUrl());
        // CustomizeProduct passes optJSONObject(...), which may be null
        assertNull(new ProductBuildInfo(null).getType());
        // Even a bean built from null must print valid JSON, or a later new JSONObject(toString())
        // would throw.
        assertNotNull(new JSONObject(new ProductBuildInfo(null).toString()));
    }

    @Test
    public void sortedOptionsPutNumbersInOrder() throws Exception {
        // The sizes go in out of order; a plain string sort would give "11x14", "16x20", "8x10",
        // so the expected 8x10, 11x14, 16x20 shows the comparison reads the numbers.
        ArrayList<Option> sizes = new ArrayList<Option>();
        for (String size : new String[] {"16x20", "8x10", "11x14"}) {
            sizes.add(new Option(new JSONObject().put("Name", "Canvas Size").put("Value", size)));
        }
        java.util.Collections.sort(sizes);
        assertEquals("8x10", sizes.get(0).getValue());
        assertEquals("11x14", sizes.get(1).getValue());
        assertEquals("16x20", sizes.get(2).getValue());
    }

    @Test
    public void pricesAreFormattedWithTheSavedCurrency() throws Exception {
        // The format holds {1} where the amount is placed.
        Currency euro = new Currency("Euro", "EUR", "€{1}");
        AppUtils.getPrefs(context).edit().putString("currency", euro.toString()).commit();
        Currency saved = Currency.fromJsonString(AppUtils.getPrefs(context).getString("currency", ""));
        assertEquals("EUR", saved.getCode());
        // format takes already formatted text: "%.02f" turns 12.5 into "12.50" (with a point as
        // decimal mark), and the result is "€12.50".
        assertEquals("€12.50", saved.format(String.format("%.02f", 12.5)));
        // Math.round(12.6) is the long 13, so the number overload prints no decimals: "€13".
        assertEquals("€13", saved.format(Math.round(12.6)));
        // the side menu shows the symbol alone
        assertEquals("€", saved.getFormat().replace("{1}", ""));
        // first run: nothing saved yet
        assertNull(Currency.fromJsonString(""));
        // Country reads its saved JSON the same way, and empty text gives null rather than an
        // exception.
        assertNull(Country.fromJsonString(""));

        // The currency is nested as its toJson() object and has to survive Country's toString()
        // and fromJsonString().
        Country canada = new Country(new JSONObject().put("Code", "CA").put("Name", "Canada").put("MeasurementCode", "cm")
                .put("Currency", new Currency("Canadian Dollar", "CAD", "C${1}").toJson()));
        Country back = Country.fromJsonString(canada.toString());
        assertEquals("CA", back.getCode());
        assertEquals("Canada", back.getName());
        assertEquals("cm", back.getMeasurementCode());
        // format only fills the placeholder: "C${1}" with "5.00" gives "C$5.00".
        assertEquals("C$5.00", back.getCurrency().format("5.00"));
    }

    @Test
    public void statesAreSplitIntoTheUsAndCanadianLists() {
        // isAmerica() on each loaded state decides which list its name goes into.
        ArrayList<State> states = State.loadStates(context);
        ArrayList<String> us = new ArrayList<String>();
        ArrayList<String> canada = new ArrayList<String>();
        String californiaCode = null;
        for (State state : states) {
            (state.isAmerica() ? us : canada).add(state.getName());
            if (state.getName().equals("California")) {
                californiaCode = state.getCode();
            }
        }
        // The loaded list must hold 51 US names and 13 Canadian ones.
        assertEquals(51, us.size());
        assertEquals(13, canada.size());
        assertTrue(us.contains("New York"));
        assertTrue(canada.contains("Ontario"));
        assertTrue(canada.contains("Quebec"));
        // California's code "CA" equals Canada's country code, so a code alone cannot tell a state
        // from a country.
        assertEquals("CA", californiaCode);
    }

    @Test
    public void cartSurvivesThePrefsWithItemsQuantitiesAndTotal() {
        // Empty text, as on first run, gives an empty cart rather than null.
        assertEquals(0, ShoppingCart.fromJson("").getItems().size());

        ShoppingCart cart = new ShoppingCart();
        CartItem framed = cartItem(41, "{\"Sku\":\"FP-RECT-8x10-BLACK\"}", 2, 29.99);
        framed.setSelectedPhotosNames(new ArrayList<String>(Arrays.asList("a.jpg")));
        framed.setSelectedPhotosJson(new ArrayList<String>(Arrays.asList("{\"id\":7}")));
        cart.addItem(framed);
        cart.addItem(cartItem(57, null, 1, 35.0));
        // addItem with index 0 puts item 62 in front, so the saved order is 62, 41, 57.
        cart.addItem(cartItem(62, "{\"Sku\":\"MP-8x9\"}", 3, 10.0), 0);
        // Saved and read back under the same prefs key the screens use for the cart.
        AppUtils.getPrefs(context).edit().putString("shoping_cart", cart.toString()).commit();

        ShoppingCart back = ShoppingCart.fromJson(AppUtils.getPrefs(context).getString("shoping_cart", ""));
        assertEquals(3, back.getItems().size());
        assertEquals(62, back.getItems().get(0).getProductId());
        CartItem item = back.getItems().get(1);
        assertEquals(41, item.getProductId());
        assertEquals(2, item.getQuantity());
        assertEquals(29.99, item.getPrice(), 0.001);
        assertEquals("{\"Sku\":\"FP-RECT-8x10-BLACK\"}", item.getProductVariantString());
        assertEquals(Arrays.asList("{\"front\":1}", ""), item.getCustomizeProductStringArray());
        assertEquals(Arrays.asList("a.jpg"), item.getSelectedPhotosNames());
        assertEquals(Arrays.asList("{\"id\":7}"), item.getSelectedPhotosJson());
        assertEquals(-2, item.getSelectedColor());
        // Item 57 had a null variant, and it comes back null, not as the text "null".
        assertNull(back.getItems().get(2).getProductVariantString());
        // No photo names were set on it, and it comes back with an empty list, not null.
        assertEquals(0, back.getItems().get(2).getSelectedPhotosNames().size());
        // The total is the sum of price times quantity: 2 × 29.99 + 35.0 + 3 × 10.0 = 124.98.
        assertEquals(2 * 29.99 + 35.0 + 3 * 10.0, back.getTotalPrice(), 0.001);

        back.removeItem(0);
        // Removing index 0 drops item 62 (3 × 10.0), leaving 59.98 + 35.0 = 94.98.
        assertEquals(2 * 29.99 + 35.0, back.getTotalPrice(), 0.001);
        back.removeAllItems();
        // Even after removeAllItems, the cart prints JSON that parses back to zero items.
        assertEquals(0, ShoppingCart.fromJson(back.toString()).getItems().size());
    }

    @Test
    public void cartItemAndPhotoSurviveAParcel() throws Exception {
        CartItem item = cartItem(49, "{\"Sku\":\"SB-252\"}", 4, 19.5);
        item.setSelectedPhotosNames(new ArrayList<String>(Arrays.asList("1.jpg", "2.jpg")));
        // Comparing toString() output checks every field that reaches the JSON form at once.
        CartItem back = throughParcel(item, CartItem.CREATOR);
        assertEquals(item.toString(), back.toString());

        // Full URL, thumbnail URL, width, height, then two ints that come back as getService() 17
        // and getIndexOfPhoto() 3.
        GenericPhoto photo = new GenericPhoto("http://host/p/1.jpg", "http://host/p/1_t.jpg", 640, 480, 17, 3);
        // Set after construction, so the JSON comparison below shows the uploaded URL crosses the
        // parcel as well.
        photo.setUploadedImageUrl("http://host/uploads/1.jpg");
        GenericPhoto photoBack = throughParcel(photo, GenericPhoto.CREATOR);
        assertEquals(photo.toJson().toString(), photoBack.toJson().toString());
        assertEquals(photo.getId(), photoBack.getId());
        assertEquals(17, photoBack.getService());
        assertEquals(3, photoBack.getIndexOfPhoto());
        // CartItem.selectedPhotosJson keeps the photo as JSON
        GenericPhoto fromJson = new GenericPhoto(new JSONObject(photo.toJson().toString()));
        assertEquals(photo.getId(), fromJson.getId());
        assertEquals("http://host/uploads/1.jpg", fromJson.getUploadedImageUrl());
        // two photos of one selection get different ids (their cached file names)
        assertTrue(photo.getId() != new GenericPhoto("http://host/p/2.jpg", "", 0, 0, 17, 3).getId());
    }

    @Test
    public void aDesignSavedWithoutGlobalScaleKeepsItsBuildInfo() throws Exception {
        // A design built from two empty build infos, with globalScale then removed from its JSON.
        JSONObject json = new CustomizeProduct("ID", 400, 300, "", new ProductBuildInfo(null), new ProductBuildInfo(null)).toJson();
        json.remove("globalScale");
        JSONObject back = new CustomizeProduct(json).toJson();
        // The rebuilt JSON must again hold globalScale and both build-info keys; the message
        // prints the JSON on failure.
        assertTrue(back.toString(), back.has("globalScale") && back.has("productInfoImage") && back.has("productInfoDesign"));
    }

    @Test
    public void savedAddressesLoadBack() {
        // With nothing saved, the result is null rather than an empty list, so callers must check
        // for null.
        assertNull(Address.loadAddresses(context));
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(new Address("JOHN", "DOE", "1 MAIN ST", "", "NEW YORK", "NY", "US", "10001", false, "2125550100", "j@d.com"));
        addresses.add(new Address("ANN", "LEE", "290 BREMNER BLVD", "APT 4", "TORONTO", "ON", "CA", "M5V 3L9", true, "4165550100",
                "a@l.ca"));
        Address.saveAddresses(context, addresses);

        ArrayList<Address> back = Address.loadAddresses(context);
        assertEquals(2, back.size());
        assertEquals(addresses.get(0).toString(), back.get(0).toString());
        Address second = back.get(1);
        assertEquals("ANN", second.getFirstName());
        assertEquals("APT 4", second.getLine2());
        assertEquals("ON", second.getState());
        assertEquals("CA", second.getCountryCode());
        assertEquals("M5V 3L9", second.getPostalCode());
        assertTrue(second.isBusinessAddress());
        assertEquals("a@l.ca", second.getEmail());
    }

    @Test
    public void shippingPricesWithTwoShipmentsSurviveTheIntent() throws Exception {
        // Two shipments: skus A and B with two options, and sku C with an empty option list, so
        // both a full and an empty ShipOptions array are exercised.
        String answer = "{\"Result\":["
                + "{\"Skus\":[\"A\",\"B\"],\"ShipOptions\":[{\"Id\":1,\"Name\":\"Standard Shipping\",\"MethodType\":\"Standard\","
                + "\"CarrierName\":\"USPS\",\"DaysToDelivery\":7,\"Price\":{\"Price\":5.99,\"FormattedPrice\":\"$5.99\"}},"
                + "{\"Id\":2,\"Name\":\"Express\",\"MethodType\":\"Express\",\"CarrierName\":\"FedEx\",\"DaysToDelivery\":2,"
                + "\"Price\":{\"Price\":16.98,\"FormattedPrice\":\"$16.98\"}}]},"
                + "{\"Skus\":[\"C\"],\"ShipOptions\":[]}]}";
        ShippingPricesResponse response = new ShippingPricesResponse(new JSONObject(answer));
        // The response's getJson() text crosses the Intent and goes back into the constructor.
        ShippingPricesResponse back = new ShippingPricesResponse(new JSONObject(throughIntent("shiping_response",
                response.getJson())));
        assertEquals(2, back.getResult().size());
        ShipItem first = back.getResult().get(0);
        assertEquals(Arrays.asList("A", "B"), first.getSkus());
        assertEquals(2, first.getShipOptions().size());
        assertEquals("Standard", first.getShipOptions().get(0).getMethodType());
        assertEquals(7, first.getShipOptions().get(0).getDaysToDelivery());
        assertEquals("$16.98", first.getShipOptions().get(1).getPrice().getFormattedPrice());
        assertEquals(Arrays.asList("C"), back.getResult().get(1).getSkus());
        assertEquals(0, back.getResult().get(1).getShipOptions().size());
        // Without a Result key, the list is null, not empty.
        assertNull(new ShippingPricesResponse(new JSONObject("{}")).getResult());

        // the chosen option's price goes straight into an Intent ("shipping_price")
        ShipPrice price = first.getShipOptions().get(0).getPrice();
        // ShipPrice goes into the Intent as a Serializable, so it is written and read with Java
        // serialization; the cast throws ClassCastException at once if ShipPrice does not
        // implement Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject((Serializable) price);
        out.close();
        ShipPrice priceBack = (ShipPrice) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(5.99, priceBack.getPrice(), 0.001);
        assertEquals("$5.99", priceBack.getFormattedPrice());
    }
}
