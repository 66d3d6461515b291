/*
 * Wraps each API call as one HTTP request whose JSON answer becomes a bean. Most calls go through
 * get or postJson into request, which joins server() with a path and a query built by query(),
 * sends it, checks for a 2xx status and reads the UTF-8 body; the public method then parses that
 * text. asyncGet and the two signed-connection methods instead take full URLs, add a Bundle's
 * entries with withParams and handle their own connections. getAllProducts also stores its raw
 * answer in the static allProductsFeedString, the only state kept between calls.
 */
package print.io.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import print.io.beans.AutocompletePlace;
import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.FileResult;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.Result;
import print.io.beans.productvariants.ShipPriceEstimate;
import print.io.beans.productvariants.ShippingPricesResponse;
import unnamed.DropboxSession;
import unnamed.HttpRequestClient;
import unnamed.ResponseCallback;
import unnamed.ResultCallback;

/**
 * The store's web API over HttpURLConnection. The base URL is the system property "pio.server",
 * read at each call. The synchronous methods block and run on worker threads; a non-2xx answer
 * or no server gives an IOException, malformed JSON a JSONException.
 */
public class RestClient {

    /** Names the app in the purchase events sent to registerPurchase. */
    public static final String APPBOY_APP_ID = "print.io.store";

    /** The raw {"Products":[...]} text of the last getAllProducts call; callers save and reset it. */
    public static String allProductsFeedString;

    /**
     * Milliseconds, used both as the connect and as the read timeout, so a stalled call can block
     * up to 30 s at each stage.
     */
    private static final int TIMEOUT = 30000;

    private static String server() throws IOException {
        String server = System.getProperty("pio.server");
        // An empty value counts as unset, so the call fails with an IOException before any
        // connection is opened.
        if (server == null || server.length() == 0) {
            throw new IOException("pio.server is not set");
        }
        return server;
    }

    /** Builds "?k=v&..." from key/value pairs; null values are left out. */
    private static String query(String... keysAndValues) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Reads the arguments as pairs; with an odd count the last key has no value and is
        // dropped, since i + 1 must stay inside the array.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // e.g. query("a", "1", "b", null, "c", "x y") gives "?a=1&c=x+y": b is skipped and
            // URLEncoder turns the space into '+'.
            if (keysAndValues[i + 1] == null) {
                continue;
            }
            // With no pair kept the result is empty, so the path is used bare.
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            // Copies in 8 KiB chunks until end of stream; the stream is closed in finally even
            // when a read fails, so callers hand over ownership of in.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** Sends one request to the API and returns the body of a 2xx answer. */
    private static String request(String method, String pathAndQuery, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + pathAndQuery).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixes Content-Length to the exact byte count so the body is streamed, not
                // buffered; it must be set before getOutputStream, and the bytes written must
                // match it.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request if needed and waits for the status; an error body
            // is never read, only the status goes into the exception message.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + method + " " + pathAndQuery);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String get(String pathAndQuery) throws IOException {
        return request("GET", pathAndQuery, null, null);
    }

    private static String postJson(String pathAndQuery, String json) throws IOException {
        return request("POST", pathAndQuery, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    public static ArrayList<Product> getAllProducts(String countryCode, String currencyCode, String language, Context context) throws IOException, JSONException {
        // e.g. countryCode "US", currencyCode "USD" and language null give
        // "/products?countryCode=US&currencyCode=USD".
        String feed = get("/products" + query("countryCode", countryCode, "currencyCode", currencyCode, "language", language));
        // getJSONArray and getJSONObject are strict: a missing Products key or a non-object entry
        // throws JSONException and no list is returned.
        JSONArray array = new JSONObject(feed).getJSONArray("Products");
        ArrayList<Product> products = new ArrayList<Product>();
        for (int i = 0; i < array.length(); i++) {
            products.add(new Product(array.getJSONObject(i)));
        }
        // Set only after every product has parsed, so a failed call leaves the previous feed in
        // place.
        allProductsFeedString = feed;
        return products;
    }

    public static ProductVariants getProductVariants(int productId, String countryCode, String currencyCode, String language, Context context) throws IOException, JSONException {
        // productId is turned into text because query takes only strings; a null country, currency
        // or language is left out of the query.
        return new ProductVariants(new JSONObject(get("/productvariants" + query("productId", String.valueOf(productId),
                "countryCode", countryCode, "currencyCode", currencyCode, "language", language))));
    }

    public static ProductBuildInfoResponse getProductBuildInfo(String sku, Context context, String language) throws IOException, JSONException {
        return new ProductBuildInfoResponse(new JSONObject(get("/productbuildinfo" + query("sku", sku, "language", language))));
    }

    public static ConvertedCurrency convertCurrency(String fromCode, String toCode, String amount, Context context) throws IOException, JSONException {
        return new ConvertedCurrency(new JSONObject(get("/convertcurrency" + query("from", fromCode, "to", toCode, "amount", amount))));
    }

    public static ArrayList<Country> getAllCountires(Context context, String language) throws IOException, JSONException {
        JSONArray array = new JSONObject(get("/countries" + query("language", language))).getJSONArray("Countries");
        ArrayList<Country> countries = new ArrayList<Country>();
        for (int i = 0; i < array.length(); i++) {
            countries.add(new Country(array.getJSONObject(i)));
        }
        return countries;
    }

    public static ArrayList<Currency> getAllCurrencies(Context context, String language) throws IOException, JSONException {
        JSONArray array = new JSONObject(get("/currencies" + query("language", language))).getJSONArray("Currencies");
        ArrayList<Currency> currencies = new ArrayList<Currency>();
        for (int i = 0; i < array.length(); i++) {
            currencies.add(new Currency(array.getJSONObject(i)));
        }
        return currencies;
    }

    /** {"CountryCode", "CurrencyName", "CurrencyCode", "CurrencyFormat"} for the user's language. */
    public static JSONObject getUserInfo(Context context, String language) throws IOException, JSONException {
        return new JSONObject(get("/userinfo" + query("language", language)));
    }

    public static ShippingPricesResponse getShippingPrices(ShippingPricesRequest request, Context context) throws IOException, JSONException {
        return new ShippingPricesResponse(new JSONObject(postJson("/shippingprices", request.toJson().toString())));
    }

    public static ShipPriceEstimate getShipPriceEstimate(int productId, String countryCode, String currencyCode, String language, Context context) throws IOException, JSONException {
        return new ShipPriceEstimate(new JSONObject(get("/shippriceestimate" + query("productId", String.valueOf(productId),
                "countryCode", countryCode, "currencyCode", currencyCode, "language", language))));
    }

    public static Result validateAddress(Address address, Context context) throws IOException, JSONException {
        return new Result(new JSONObject(postJson("/validateaddress", address.toJson().toString())));
    }

    /** Posts the file's bytes; the answer names the stored file's URL. */
    public static FileResult uploadImage(String localFilePath, Context context) throws IOException, JSONException {
        File file = new File(localFilePath);
        // Reads the whole file into memory to send it with a fixed length; readBytes closes the
        // file stream.
        byte[] bytes = readBytes(new FileInputStream(file));
        // The extension check ignores case, so "photo.PNG" is sent as image/png; any other
        // extension, or none, is labelled image/jpeg.
        String type = localFilePath.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        return new FileResult(new JSONObject(request("POST", "/upload" + query("name", file.getName()), type, bytes)));
    }

    public static void registerPurchase(JSONArray purchases) throws IOException, JSONException {
        // The answer body is read but not used; only a non-2xx status or a network error is
        // reported, as an IOException.
        postJson("/purchases", new JSONObject().put("Purchases", purchases).toString());
    }

    /** Asks to be mailed when a coming-soon product is ready. */
    public static void productReadyMail(String email, Product product, Context context) throws IOException, JSONException {
        postJson("/productreadymail", new JSONObject().put("Email", email).put("ProductId", product.getId()).toString());
    }

    /** Places the order; returns the order number. */
    public static String submitOrder(JSONObject order, Context context) throws IOException, JSONException {
        // getString throws JSONException when the answer lacks OrderNumber, so a 2xx answer
        // without it still fails the call.
        return new JSONObject(postJson("/orders", order.toString())).getString("OrderNumber");
    }

    /** Place suggestions for the typed text; empty on any failure, never null. */
    public static ArrayList<AutocompletePlace> getGooglePlacesAutocomplete(String input, String countryCode) {
        ArrayList<AutocompletePlace> places = new ArrayList<AutocompletePlace>();
        // Any exception, from an unset server to malformed JSON, is logged and leaves whatever
        // places were added so far.
        try {
            JSONArray predictions = new JSONObject(get("/places/autocomplete" + query("input", input, "country", countryCode)))
                    .optJSONArray("predictions");
            if (predictions != null) {
                for (int i = 0; i < predictions.length(); i++) {
                    JSONObject prediction = predictions.optJSONObject(i);
                    if (prediction != null) {
                        places.add(new AutocompletePlace(prediction));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return places;
    }

    /** Looks the place up on a worker thread; the callback gets an empty Address on failure. */
    public static void getGooglePlacesDetails(final String reference, final ResultCallback<print.io.beans.Address> callback) {
        // Each call starts its own thread, and the callback runs on that worker thread, not on the
        // main thread as in asyncGet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                print.io.beans.Address address = null;
                try {
                    JSONObject result = new JSONObject(get("/places/details" + query("reference", reference))).optJSONObject("result");
                    if (result != null) {
                        address = new print.io.beans.Address(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback is invoked once per call, with true only when a result object was
                // parsed.
                if (address != null) {
                    callback.onResult(true, address);
                } else {
                    callback.onResult(false, new print.io.beans.Address());
                }
            }
        }).start();
    }

    /** Points photo-service URLs at the stand-in server. */
    private static String serviceUrl(String url) throws IOException {
        String instagram = "https://api.instagram.com";
        // Only URLs with this prefix are rewritten, e.g. the prefix plus "/v1/users/self" becomes
        // server() plus a fixed path segment plus "/v1/users/self"; server() is read only then, so
        // other URLs work without pio.server.
        if (url.startsWith(instagram)) {
            return server() + "/instagram" + url.substring(instagram.length());
        }
        return url;
    }

    private static String withParams(String url, Bundle params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Null values are skipped and other values are sent as their toString() text; pairs
            // follow the Bundle's key order.
            if (value == null) {
                continue;
            }
            sb.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * GETs the url with params as its query on a worker thread and calls back on the main thread:
     * success is true when an answer was read (its body also for error codes), false when none came.
     */
    public static void asyncGet(final String url, final Bundle params, final ResponseCallback callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread
        // called asyncGet.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String body = null;
                try {
                    // The URL is rewritten first and the Bundle's entries are then added as its
                    // query.
                    HttpURLConnection connection = (HttpURLConnection) new URL(withParams(serviceUrl(url), params)).openConnection();
                    try {
                        connection.setConnectTimeout(TIMEOUT);
                        connection.setReadTimeout(TIMEOUT);
                        int status = connection.getResponseCode();
                        // Status 400 and above reads the error stream, so the caller still gets
                        // the error body; lower codes read the normal stream.
                        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        // The error stream can be null, which yields "" rather than null, so a
                        // true result always comes with a non-null body.
                        body = in != null ? readAll(in) : "";
                        // Reached only after a body was read, so any exception leaves success
                        // false and body null.
                        success = true;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean result = success;
                final String response = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the answer is then read and dropped.
                        if (callback != null) {
                            callback.onResponse(result, response);
                        }
                    }
                });
            }
        }).start();
    }

    /** A connection to url (params as its query) signed by the Dropbox session, not yet connected. */
    public static HttpURLConnection getOAuthHttpURLConnection(String url, Bundle params, DropboxSession session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(withParams(url, params)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The session signs the connection while it is unconnected; nothing is sent until a caller
        // connects or asks for the response.
        session.sign(connection);
        return connection;
    }

    /** Sends a signed request and returns the body of a 2xx answer as a stream. */
    public static InputStream oAuthRequest(HttpRequestClient.HttpMethod method, String url, Bundle params, DropboxSession session) throws IOException {
        HttpURLConnection connection = getOAuthHttpURLConnection(url, params, session);
        connection.setRequestMethod(method.name());
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            // On a non-2xx status the connection is closed before throwing, and the error body is
            // not read.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        // On success the connection stays open; the caller owns the returned stream and must close
        // it.
        return connection.getInputStream();
    }
}
