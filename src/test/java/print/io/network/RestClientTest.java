/*
 * Calls RestClient against the local server returned by TestSupport.startServer(), the way the
 * screens do, and checks the parsed beans. The calls cover the feed and its prices per currency,
 * countries and user info, variants and build info, shipping prices and estimates, image upload
 * and orders, currency conversion, address validation, and place lookup. The "pio.server" system
 * property decides which server RestClient calls. The failure test points it at a closed port and
 * at a server that answers HTML, and restoreServer sets it back after every test. The expected
 * values follow what that server serves, such as products 41 to 62 and a USD to EUR rate of 0.9.
 */
package print.io.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import print.io.TestSupport;
import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.FileResult;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.Result;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipPriceEstimate;
import print.io.beans.productvariants.ShippingPricesResponse;

/** RestClient against the running stand-in server, as the screens call it, and the errors they handle. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Base URL returned by startServer; URLs the server hands back are compared with it, and it is
     * written back into pio.server after each test.
     */
    private String server;

    @Before
    public void setUp() {
        // Runs before every test; the returned base URL is kept so it can be restored.
        server = TestSupport.startServer();
    }

    @After
    public void restoreServer() {
        // Restores the property even when the failure test stopped midway with it pointing
        // elsewhere.
        System.setProperty("pio.server", server);
        // Clears the feed text RestClient keeps in a static field, so one test's feed does not
        // carry into the next.
        RestClient.allProductsFeedString = null;
    }

    /**
     * Fails with the missing id instead of returning null.
     */
    private static Product product(ArrayList<Product> products, int id) {
        for (Product product : products) {
            if (product.getId() == id) {
                return product;
            }
        }
        throw new AssertionError("no product " + id);
    }

    @Test
    public void feedIsPricedInTheChosenCurrencyAndKeptAsText() throws Exception {
        ArrayList<Product> dollars = RestClient.getAllProducts("US", "USD", "en", context);
        // the side menu saves the raw feed and reads it back as {"Products":[...]}
        assertEquals(dollars.size(), new JSONObject(RestClient.allProductsFeedString).getJSONArray("Products").length());
        Product framed = product(dollars, 41);
        assertEquals("Framed Prints", framed.getName());
        assertTrue(framed.getCategoryArray().length > 0);
        assertTrue(framed.getPriceInfo().getFormatedPrice().startsWith("$"));
        // Each of these ids must be in the USD feed; product() throws for a missing one.
        for (int id : new int[] {41, 42, 43, 47, 48, 49, 50, 57, 58, 62}) {
            product(dollars, id);
        }

        // The same product asked for in Germany in euros; the euro price must be 0.9 times the
        // dollar one (30.00 gives 27.00), within 0.011 for rounding to cents.
        Product euros = product(RestClient.getAllProducts("DE", "EUR", "de", context), 41);
        assertEquals(framed.getPriceInfo().getPrice() * 0.9, euros.getPriceInfo().getPrice(), 0.011);
        assertTrue(euros.getPriceInfo().getFormatedPrice().startsWith("€"));
    }

    @Test
    public void countriesAndTheUsersCountryComeWithTheirCurrencies() throws Exception {
        Country canada = null;
        // Keeps the last country with code CA; if there is none, canada stays null and getName()
        // throws.
        for (Country country : RestClient.getAllCountires(context, "en")) {
            if (country.getCode().equals("CA")) {
                canada = country;
            }
        }
        assertEquals("Canada", canada.getName());
        assertEquals("CAD", canada.getCurrency().getCode());
        // The format must hold the {1} placeholder that Currency.format fills.
        assertTrue(canada.getCurrency().getFormat().contains("{1}"));
        assertTrue(RestClient.getAllCurrencies(context, "en").size() >= 5);

        // Asked with "de", the server answers as for a German user: country DE, currency EUR and
        // its format.
        JSONObject user = RestClient.getUserInfo(context, "de");
        assertEquals("DE", user.getString("CountryCode"));
        assertEquals("EUR", user.getString("CurrencyCode"));
        assertEquals("€{1}", user.getString("CurrencyFormat"));
    }

    @Test
    public void variantsAndBuildInfoOfAProduct() throws Exception {
        // Product 43 must offer more than one variant; the first is used below.
        ProductVariants variants = RestClient.getProductVariants(43, "US", "USD", "en", context);
        assertTrue(variants.getProductVariants().size() > 1);
        ProductVariant variant = variants.getProductVariants().get(0);
        assertTrue(variant.getSku().length() > 0);
        assertTrue(variant.getPriceInfo().getPrice() > 0);
        assertFalse(variant.getOptions().isEmpty());
        // every option of a variant is one of the values its product offers under that name
        for (print.io.beans.productvariants.Option option : variant.getOptions()) {
            // OR-ed over all product options: true if any option has this name and lists this
            // value, which rests on Option.equals.
            boolean offered = false;
            for (print.io.beans.productvariants.ProductOption productOption : variants.getProductOptions()) {
                offered |= productOption.getName().equals(option.getName()) && productOption.getValues().contains(option);
            }
            assertTrue(option.toString(), offered);
        }

        // Build info for the first variant's sku; its image URL must point at the same server.
        ProductBuildOption build = RestClient.getProductBuildInfo(variant.getSku(), context, "en").getOptions().get(0);
        assertTrue(build.getImageUrl().startsWith(server));
        ArrayList<ProductBuildInfo> infos = build.getProductBuildInfoSpaces().get(0).getProductBuildInfos();
        ProductBuildInfo design = infos.get(0);
        // The first info is the design area and the second an image area inside it: x1 < x2, y1 <
        // y2, with the far corner within the design's width and height.
        assertEquals(ProductBuildInfoType.DESIGN, design.getType());
        assertTrue(design.getWidth() > 0 && design.getHeight() > 0);
        ProductBuildInfo image = infos.get(1);
        assertEquals(ProductBuildInfoType.IMAGE, image.getType());
        assertTrue(image.getX2() > image.getX1() && image.getY2() > image.getY1());
        assertTrue(image.getX2() <= design.getWidth() && image.getY2() <= design.getHeight());
    }

    @Test
    public void shippingPricesForACartWithTwoItems() throws Exception {
        ShoppingCart cart = new ShoppingCart();
        String[] variants = new String[2];
        // Variants are kept as their toString() JSON in the cart items, as the screens store them;
        // request() reads the sku back out.
        variants[0] = RestClient.getProductVariants(41, "US", "USD", "en", context).getProductVariants().get(0).toString();
        variants[1] = RestClient.getProductVariants(57, "US", "USD", "en", context).getProductVariants().get(0).toString();
        // Item 41 with quantity 1 and item 57 with quantity 3.
        cart.addItem(new CartItem(41, "Framed Prints", "", null, 1, 30, new ArrayList<String>(), "{}", variants[0], -2, 0, -1));
        cart.addItem(new CartItem(57, "Phone Cases", "", null, 3, 35, new ArrayList<String>(), "{}", variants[1], -2, 0, -1));

        // The same cart priced once for the US and once for Canada.
        ShippingPricesResponse us = RestClient.getShippingPrices(request(cart, "US", "USD"), context);
        ShippingPricesResponse canada = RestClient.getShippingPrices(request(cart, "CA", "CAD"), context);
        assertEquals(2, us.getResult().size());
        ArrayList<String> skus = new ArrayList<String>();
        for (ShipItem item : us.getResult()) {
            skus.addAll(item.getSkus());
            assertEquals("Standard", item.getShipOptions().get(0).getMethodType());
            assertNotNull(item.getShipOptions().get(0).getPrice());
        }
        // One shipment per item, in cart order, each listing that item's sku.
        assertEquals(Arrays.asList(new ProductVariant(new JSONObject(variants[0])).getSku(),
                new ProductVariant(new JSONObject(variants[1])).getSku()), skus);
        // standard() reads the first ship option's price, which the loop above checked is
        // Standard; shipment 0 carries quantity 1 and shipment 1 quantity 3.
        double one = standard(us, 0);
        double three = standard(us, 1);
        assertTrue("more items cost more to ship", three > one);
        assertTrue("shipping abroad costs more", standard(canada, 0) > one);
        assertTrue(canada.getResult().get(0).getShipOptions().get(0).getPrice().getFormattedPrice().startsWith("C$"));
    }

    private static double standard(ShippingPricesResponse response, int shipment) {
        return response.getResult().get(shipment).getShipOptions().get(0).getPrice().getPrice();
    }

    /** What ActivityShipmentReview sends for the cart. */
    private static ShippingPricesRequest request(ShoppingCart cart, String country, String currency) throws JSONException {
        // One sku and quantity pair per cart item, with the sku parsed from the stored variant
        // JSON.
        ArrayList<SkuQuantityPair> pairs = new ArrayList<SkuQuantityPair>();
        for (CartItem item : cart.getItems()) {
            pairs.add(new SkuQuantityPair(new ProductVariant(new JSONObject(item.getProductVariantString())).getSku(),
                    item.getQuantity()));
        }
        // Postal code 10001 and state NY are fixed; only country and currency differ between the
        // two requests.
        return new ShippingPricesRequest("10001", country, "NY", currency, "en", pairs);
    }

    @Test
    public void shipPriceEstimateOfAProductDependsOnTheCountry() throws Exception {
        // Product 41 estimated for two countries; Canada must take longer, cost more, and be
        // priced in C$.
        ShipPriceEstimate us = RestClient.getShipPriceEstimate(41, "US", "USD", "en", context);
        ShipPriceEstimate canada = RestClient.getShipPriceEstimate(41, "CA", "CAD", "en", context);
        assertEquals("5-7", us.getEstShipDays());
        assertEquals("10-12", canada.getEstShipDays());
        assertTrue(us.getMinPrice().getFormattedPrice().startsWith("$"));
        assertTrue(canada.getMinPrice().getFormattedPrice().startsWith("C$"));
        assertTrue(canada.getMinPrice().getPrice() > us.getMinPrice().getPrice());
    }

    @Test
    public void uploadedImagesComeBackAsUrlsAndOrdersAreNumbered() throws Exception {
        File image = File.createTempFile("12345", ".png");
        image.deleteOnExit();
        // Any small content works; the same bytes must come back from the returned URL.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(image.toPath(), bytes);
        FileResult result = RestClient.uploadImage(image.getAbsolutePath(), context);
        String url = result.getFiles().get(0).getUrl();
        assertTrue(url, url.startsWith(server));
        // Reads the stored file back over plain HTTP, byte by byte, to compare with what was
        // written.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            stored.write(b);
        }
        in.close();
        assertTrue(Arrays.equals(bytes, stored.toByteArray()));

        // A minimal order with one item whose only image is the uploaded URL.
        JSONObject order = new JSONObject().put("Items", new org.json.JSONArray().put(new JSONObject().put("Sku", "MP-8x9")
                .put("Images", new org.json.JSONArray().put(new JSONObject().put("Url", url)))));
        String first = RestClient.submitOrder(order, context);
        String second = RestClient.submitOrder(order, context);
        assertTrue(first.length() > 0);
        // Submitting the same order twice must give two different, non-empty ids.
        assertFalse(first.equals(second));
    }

    @Test
    public void currencyConversionReadsTheLocaleDecimalMark() throws Exception {
        // 10.00 USD becomes 9.0 EUR, the same 0.9 rate as the feed.
        assertEquals(9.0, RestClient.convertCurrency("USD", "EUR", "10.00", context).getPrice(), 0.001);
        // The amount is sent as text; "12,50" with a comma must read as 12.5, and EUR to EUR
        // leaves it unchanged.
        assertEquals(12.5, RestClient.convertCurrency("EUR", "EUR", "12,50", context).getPrice(), 0.001);
        // "%.02f" turns 15.625 into 15.63 (or 15,63 where a comma is the decimal mark); the
        // expected 12.5 implies a CAD to USD rate of 0.8, and 0.011 absorbs the rounding (15.63 ×
        // 0.8 = 12.504).
        assertEquals(12.5, RestClient.convertCurrency("CAD", "USD", String.format("%.02f", 15.625), context).getPrice(), 0.011);
    }

    @Test
    public void addressValidationAcceptsAKnownAddressAndProposesForAWrongOne() throws Exception {
        // A score of 88 or more counts as accepted here; the proposal shortens STREET to ST.
        Result known = RestClient.validateAddress(new Address("JOHN", "DOE", "1 MAIN STREET", "", "NEW YORK", "NY", "US", "10001",
                false, "2125550100", "j@d.com"), context);
        assertTrue(known.getScore() >= 88);
        assertEquals("1 MAIN ST", known.getProposedAddress().getStreetLines()[0]);

        // A typo in the city scores below 88 and comes back with the corrected city and the same
        // postal code.
        Result typo = RestClient.validateAddress(new Address("JOHN", "DOE", "350 FIFTH AVENUE", "", "NEW YRK", "NY", "US", "10118",
                false, "2125550100", "j@d.com"), context);
        assertTrue(typo.getScore() < 88);
        assertEquals("NEW YORK", typo.getProposedAddress().getCity());
        assertEquals("10118", typo.getProposedAddress().getPostalCode());

        // An address the server does not know still gets a proposal.
        Result unknown = RestClient.validateAddress(new Address("JOHN", "DOE", "9 NOWHERE RD", "", "SMALLVILLE", "KS", "US", "66002",
                false, "2125550100", "j@d.com"), context);
        assertTrue(unknown.getScore() < 88);
        // AddAddress offers the proposal only when city, country and postal code are there
        assertEquals("US", unknown.getProposedAddress().getCountryCode());
        assertNotNull(unknown.getProposedAddress().getCity());
        assertNotNull(unknown.getProposedAddress().getPostalCode());
    }

    @Test
    public void placeLookupGivesTheAddressPartsAndANonNullAddressOnFailure() throws Exception {
        // The first suggestion's first term is the street; a query with no match gives an empty
        // list, not null.
        print.io.beans.AutocompletePlace place = RestClient.getGooglePlacesAutocomplete("1 Main", "us").get(0);
        assertEquals("1 Main St", place.terms[0].value);
        assertTrue(RestClient.getGooglePlacesAutocomplete("zzzz", "us").isEmpty());

        // The first suggestion's reference is passed on to the details lookup.
        print.io.beans.Address found = details(place.reference);
        assertEquals("New York", found.city);
        assertEquals("10001", found.postalCode);
        assertEquals("US", found.country);
        // An unknown reference still calls back with a non-null Address whose fields are null;
        // details() depends on that to stop waiting.
        print.io.beans.Address missing = details("NO-SUCH-REFERENCE");
        assertNotNull(missing);
        assertEquals(null, missing.city);
    }

    private static print.io.beans.Address details(String reference) {
        // The details lookup answers through a callback, so the result goes into an
        // AtomicReference for the waiting test to read.
        final AtomicReference<print.io.beans.Address> result = new AtomicReference<print.io.beans.Address>();
        RestClient.getGooglePlacesDetails(reference, (success, address) -> result.set(address));
        // Runs the main looper until the callback has set a non-null address, or fails once
        // waitUntil's 15 seconds pass.
        TestSupport.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void serverDownGivesIOExceptionAndAMalformedAnswerJSONException() throws Exception {
        // Binding port 0 picks a free port; closing it leaves nothing listening there, so
        // connections are refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("pio.server", "http://127.0.0.1:" + closedPort);
        try {
            RestClient.getAllCountires(context, "en");
            // A refused connection must surface as IOException.
            fail("no server, no countries");
        } catch (IOException expected) {
            // the screens show "please try again"
        }

        // Answers 200 with an HTML body, so the request succeeds but parsing must fail with
        // JSONException.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "<html>Service Unavailable</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            System.setProperty("pio.server", "http://127.0.0.1:" + broken.getAddress().getPort());
            try {
                RestClient.getProductVariants(41, "US", "USD", "en", context);
                fail("not JSON");
            } catch (JSONException expected) {
                // the product screens show the retry view
            }
        } finally {
            // Stopped in finally so its port is released even when the assertion fails.
            broken.stop(0);
        }

        // Back on the working server, an unknown product id gets an error status, which must also
        // surface as IOException.
        System.setProperty("pio.server", server);
        try {
            RestClient.getProductVariants(99999, "US", "USD", "en", context);
            fail("unknown product");
        } catch (IOException expected) {
            // an error status is no answer
        }
    }
}
