/*
 * Stand-in server: stands in for the store's web API (catalog, variants, build info, currencies,
 * countries, user info, shipping, address validation, uploads, orders, purchases, place autocomplete)
 * that print.io.network.RestClient calls. It binds 127.0.0.1 on a free port, sets the system property
 * "pio.server" to its base URL and works from the data files in stubs/data/. The photo services are
 * added by PhotoServices.register.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreServer {

    private static HttpServer server;
    private static String baseUrl;

    private static File dataDir;
    private static JSONObject catalog;
    private static JSONArray countries;
    private static JSONArray currencies;
    private static JSONArray addresses;
    private static JSONArray places;
    private static File uploadDir;
    private static final AtomicInteger uploadCounter = new AtomicInteger();
    private static final AtomicInteger orderCounter = new AtomicInteger(1000);
    /** Orders received, by order number. */
    static final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    /** Bodies of the coming-soon e-mail requests received, oldest first. */
    public static final java.util.List<JSONObject> readyMails = java.util.Collections.synchronizedList(new java.util.ArrayList<JSONObject>());

    public static void main(String[] args) throws Exception {
        System.out.println(start());
    }

    /** Starts the server once and returns its base URL, also set as the system property pio.server. */
    public static synchronized String start() throws IOException {
        if (server != null) {
            System.setProperty("pio.server", baseUrl);
            return baseUrl;
        }
        dataDir = findDataDir();
        try {
            catalog = new JSONObject(read("catalog.json"));
            countries = new JSONArray(read("countries.json"));
            currencies = new JSONArray(read("currencies.json"));
            addresses = new JSONArray(read("addresses.json"));
            places = new JSONArray(read("places.json"));
        } catch (JSONException e) {
            throw new IOException("bad data file in " + dataDir, e);
        }
        uploadDir = Files.createTempDirectory("pio-uploads").toFile();
        uploadDir.deleteOnExit();

        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.createContext("/products", handler("GET", new Api() { public Object answer(Request r) throws Exception { return products(r); } }));
        s.createContext("/productvariants", handler("GET", new Api() { public Object answer(Request r) throws Exception { return productVariants(r); } }));
        s.createContext("/productbuildinfo", handler("GET", new Api() { public Object answer(Request r) throws Exception { return buildInfo(r); } }));
        s.createContext("/convertcurrency", handler("GET", new Api() { public Object answer(Request r) throws Exception { return convertCurrency(r); } }));
        s.createContext("/countries", handler("GET", new Api() { public Object answer(Request r) throws Exception { return countries(); } }));
        s.createContext("/currencies", handler("GET", new Api() { public Object answer(Request r) throws Exception { return currencies(); } }));
        s.createContext("/userinfo", handler("GET", new Api() { public Object answer(Request r) throws Exception { return userInfo(r); } }));
        s.createContext("/shippingprices", handler("POST", new Api() { public Object answer(Request r) throws Exception { return shippingPrices(r); } }));
        s.createContext("/shippriceestimate", handler("GET", new Api() { public Object answer(Request r) throws Exception { return shipPriceEstimate(r); } }));
        s.createContext("/validateaddress", handler("POST", new Api() { public Object answer(Request r) throws Exception { return validateAddress(r); } }));
        s.createContext("/upload", handler("POST", new Api() { public Object answer(Request r) throws Exception { return upload(r); } }));
        s.createContext("/purchases", handler("POST", new Api() { public Object answer(Request r) throws Exception { return received(r); } }));
        s.createContext("/productreadymail", handler("POST", new Api() { public Object answer(Request r) throws Exception { readyMails.add(r.json()); return received(r); } }));
        s.createContext("/orders", handler("POST", new Api() { public Object answer(Request r) throws Exception { return order(r); } }));
        s.createContext("/places/autocomplete", handler("GET", new Api() { public Object answer(Request r) throws Exception { return autocomplete(r); } }));
        s.createContext("/places/details", handler("GET", new Api() { public Object answer(Request r) throws Exception { return placeDetails(r); } }));
        s.createContext("/images/", files(new File(dataDir, "images")));
        s.createContext("/uploads/", files(uploadDir));
        PhotoServices.register(s);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pio-standin");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty("pio.server", baseUrl);
        return baseUrl;
    }

    /** stubs/data under the working directory or one of its parents. */
    private static File findDataDir() throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/data");
            if (new File(data, "catalog.json").isFile()) {
                return data;
            }
        }
        throw new IOException("stubs/data not found from " + System.getProperty("user.dir"));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8");
    }

    // ---- HTTP plumbing ----

    static class Request {
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<String, String>();
        byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    } else if (pair.length() > 0) {
                        query.put(decode(pair), "");
                    }
                }
            }
            body = readAll(exchange.getRequestBody());
        }

        String param(String name) {
            String value = query.get(name);
            return value == null || value.length() == 0 ? null : value;
        }

        String required(String name) throws BadRequest {
            String value = param(name);
            if (value == null) {
                throw new BadRequest(400, "missing parameter " + name);
            }
            return value;
        }

        String text() throws UnsupportedEncodingException {
            return new String(body, "UTF-8");
        }

        JSONObject json() throws BadRequest {
            try {
                return new JSONObject(text());
            } catch (Exception e) {
                throw new BadRequest(400, "body is not a JSON object");
            }
        }
    }

    static class BadRequest extends Exception {
        final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Api {
        Object answer(Request request) throws Exception;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    /** A JSON endpoint answering only its exact path and method. */
    private static HttpHandler handler(final String method, final Api api) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                        throw new BadRequest(404, "no such resource");
                    }
                    if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
                        throw new BadRequest(405, "use " + method);
                    }
                    sendJson(exchange, 200, api.answer(new Request(exchange)));
                } catch (BadRequest e) {
                    sendJson(exchange, e.status, error(e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(exchange, 500, error(String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("Error", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Serves the files of a directory (no subdirectories) under the context path. */
    private static HttpHandler files(final File dir) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
                    File file = new File(dir, name);
                    if (!exchange.getRequestMethod().equalsIgnoreCase("GET") || name.length() == 0 || name.contains("/")
                            || name.startsWith(".") || !file.isFile()) {
                        sendJson(exchange, 404, error("no such file"));
                        return;
                    }
                    String lower = name.toLowerCase(Locale.US);
                    String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                            : "application/octet-stream";
                    send(exchange, 200, type, readAll(new FileInputStream(file)));
                } finally {
                    exchange.close();
                }
            }
        };
    }

    static String base() {
        return baseUrl;
    }

    static String imageUrl(String name) {
        return baseUrl + "/images/" + name;
    }

    // ---- money ----

    private static JSONObject currency(String code) throws BadRequest {
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject c = currencies.optJSONObject(i);
            if (c.optString("Code").equalsIgnoreCase(code)) {
                return c;
            }
        }
        throw new BadRequest(400, "unknown currency " + code);
    }

    private static JSONObject country(String code) throws BadRequest {
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.optJSONObject(i);
            if (c.optString("Code").equalsIgnoreCase(code)) {
                return c;
            }
        }
        throw new BadRequest(400, "unknown country " + code);
    }

    /** The currency asked for, else the country's, else US dollars. */
    private static JSONObject currencyFor(Request r) throws BadRequest {
        if (r.param("currencyCode") != null) {
            return currency(r.param("currencyCode"));
        }
        if (r.param("countryCode") != null) {
            return currency(country(r.param("countryCode")).optString("CurrencyCode"));
        }
        return currency("USD");
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** {"Price", "FormattedPrice"} of a US dollar amount converted into the currency. */
    private static JSONObject price(double usd, JSONObject currency) throws JSONException {
        double amount = round2(usd * currency.optDouble("Rate", 1));
        return new JSONObject().put("Price", amount)
                .put("FormattedPrice", currency.optString("Format").replace("{1}", String.format(Locale.US, "%.2f", amount)));
    }

    private static JSONObject currencyJson(JSONObject c) throws JSONException {
        return new JSONObject().put("Name", c.optString("Name")).put("Code", c.optString("Code")).put("Format", c.optString("Format"));
    }

    // ---- catalog ----

    private static JSONArray catalogProducts() {
        return catalog.optJSONArray("Products");
    }

    private static JSONObject product(int id) throws BadRequest {
        JSONArray products = catalogProducts();
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optInt("Id") == id) {
                return products.optJSONObject(i);
            }
        }
        throw new BadRequest(404, "unknown product " + id);
    }

    private static JSONObject productBySku(String sku) {
        JSONArray products = catalogProducts();
        for (int i = 0; i < products.length(); i++) {
            if (variantBySku(products.optJSONObject(i), sku) != null) {
                return products.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject variantBySku(JSONObject product, String sku) {
        JSONArray variants = product.optJSONArray("Variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.optJSONObject(i).optString("Sku").equalsIgnoreCase(sku)) {
                return variants.optJSONObject(i);
            }
        }
        return null;
    }

    private static double minPrice(JSONObject product) {
        JSONArray variants = product.optJSONArray("Variants");
        double min = Double.MAX_VALUE;
        for (int i = 0; i < variants.length(); i++) {
            min = Math.min(min, variants.optJSONObject(i).optDouble("Price"));
        }
        return min;
    }

    private static JSONObject productJson(JSONObject p, JSONObject currency) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", p.optInt("Id"));
        json.put("Name", p.optString("Name"));
        json.put("Image", imageUrl(p.optString("Image")));
        json.put("GridImage", imageUrl(p.optString("GridImage")));
        json.put("ComingSoon", p.optBoolean("ComingSoon"));
        double min = minPrice(p);
        json.put("PriceInfo", price(min, currency));
        json.put("RetailPrice", price(Math.floor(min * p.optDouble("RetailFactor", 1)) + 0.99, currency));
        JSONArray categories = new JSONArray();
        JSONArray ids = p.optJSONArray("Categories");
        JSONArray all = catalog.optJSONArray("Categories");
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.optJSONObject(j).optInt("Id") == ids.optInt(i)) {
                    categories.put(all.optJSONObject(j));
                }
            }
        }
        json.put("Categories", categories);
        json.put("Info", p.optJSONArray("Info"));
        JSONArray images = new JSONArray();
        JSONArray names = p.optJSONArray("ProductImages");
        for (int i = 0; i < names.length(); i++) {
            images.put(new JSONObject().put("Types", new JSONArray().put("AppDetails")).put("Url", imageUrl(names.optString(i))));
        }
        json.put("ProductImage", images);
        return json;
    }

    private static JSONObject optionJson(JSONObject o) throws JSONException {
        return new JSONObject().put("Name", o.optString("Name")).put("Value", o.optString("Value"))
                .put("CmValue", o.optString("CmValue")).put("ImageUrl", imageUrl(o.optString("Image")));
    }

    private static Object products(Request r) throws Exception {
        JSONObject currency = currencyFor(r);
        JSONArray list = new JSONArray();
        JSONArray products = catalogProducts();
        for (int i = 0; i < products.length(); i++) {
            list.put(productJson(products.optJSONObject(i), currency));
        }
        return new JSONObject().put("Products", list);
    }

    private static Object productVariants(Request r) throws Exception {
        int id;
        try {
            id = Integer.parseInt(r.required("productId"));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "productId is not a number");
        }
        JSONObject p = product(id);
        JSONObject currency = currencyFor(r);
        JSONArray variants = new JSONArray();
        Map<String, JSONArray> optionValues = new LinkedHashMap<String, JSONArray>();
        Map<String, Boolean> seen = new HashMap<String, Boolean>();
        JSONArray source = p.optJSONArray("Variants");
        for (int i = 0; i < source.length(); i++) {
            JSONObject v = source.optJSONObject(i);
            JSONArray options = new JSONArray();
            JSONArray vo = v.optJSONArray("Options");
            for (int j = 0; j < vo.length(); j++) {
                JSONObject option = optionJson(vo.optJSONObject(j));
                options.put(option);
                String name = option.optString("Name");
                if (!optionValues.containsKey(name)) {
                    optionValues.put(name, new JSONArray());
                }
                if (seen.put(name + "\n" + option.optString("Value"), Boolean.TRUE) == null) {
                    optionValues.get(name).put(option);
                }
            }
            variants.put(new JSONObject().put("Sku", v.optString("Sku")).put("MaxImages", v.optInt("MaxImages"))
                    .put("PriceInfo", price(v.optDouble("Price"), currency)).put("Options", options));
        }
        JSONArray productOptions = new JSONArray();
        for (Map.Entry<String, JSONArray> e : optionValues.entrySet()) {
            productOptions.put(new JSONObject().put("Name", e.getKey()).put("Values", e.getValue()));
        }
        return new JSONObject().put("ProductVariants", variants).put("ProductOptions", productOptions);
    }

    private static JSONObject buildInfo(String type, int x1, int y1, int x2, int y2, JSONObject build) throws JSONException {
        return new JSONObject().put("Type", type).put("Width", x2 - x1).put("Height", y2 - y1)
                .put("X1", x1).put("Y1", y1).put("X2", x2).put("Y2", y2)
                .put("BackgroundImageUrl", imageUrl(build.optString("Background")))
                .put("OverlayImageUrl", imageUrl(build.optString("Overlay")));
    }

    /** One option per layout: a DESIGN space over the whole print, then the photo slots as IMAGE spaces in a grid. */
    private static Object buildInfo(Request r) throws Exception {
        String sku = r.required("sku");
        JSONObject p = productBySku(sku);
        if (p == null) {
            throw new BadRequest(404, "unknown sku " + sku);
        }
        JSONObject build = variantBySku(p, sku).optJSONObject("Build");
        int width = build.optInt("Width");
        int height = build.optInt("Height");
        JSONArray options = new JSONArray();
        JSONArray layouts = build.optJSONArray("Layouts");
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.optJSONObject(i);
            int slots = layout.optInt("Slots", 1);
            int cols = (int) Math.ceil(Math.sqrt(slots));
            int rows = (int) Math.ceil(slots / (double) cols);
            if (width < height) {
                int t = cols;
                cols = rows;
                rows = t;
            }
            JSONArray infos = new JSONArray();
            infos.put(buildInfo("Design", 0, 0, width, height, build));
            for (int s = 0; s < slots; s++) {
                int col = s % cols;
                int row = s / cols;
                infos.put(buildInfo("Image", col * width / cols, row * height / rows, (col + 1) * width / cols,
                        (row + 1) * height / rows, build));
            }
            options.put(new JSONObject().put("ImageUrl", imageUrl(layout.optString("Image")))
                    .put("ProductBuildInfoSpaces", new JSONArray().put(new JSONObject().put("ProductBuildInfos", infos))));
        }
        return new JSONObject().put("Options", options);
    }

    private static Object convertCurrency(Request r) throws Exception {
        JSONObject from = currency(r.required("from"));
        JSONObject to = currency(r.required("to"));
        double amount;
        try {
            // the app formats with the device locale, so "12,50" means 12.50
            amount = Double.parseDouble(r.required("amount").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "amount is not a number");
        }
        return new JSONObject().put("Price", round2(amount / from.optDouble("Rate", 1) * to.optDouble("Rate", 1)));
    }

    private static JSONObject countryJson(JSONObject c) throws Exception {
        return new JSONObject().put("Code", c.optString("Code")).put("Name", c.optString("Name"))
                .put("FlagUrl", imageUrl(c.optString("Flag"))).put("MeasurementCode", c.optString("MeasurementCode"))
                .put("Currency", currencyJson(currency(c.optString("CurrencyCode"))));
    }

    private static Object countries() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < countries.length(); i++) {
            list.put(countryJson(countries.optJSONObject(i)));
        }
        return new JSONObject().put("Countries", list);
    }

    private static Object currencies() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < currencies.length(); i++) {
            list.put(currencyJson(currencies.optJSONObject(i)));
        }
        return new JSONObject().put("Currencies", list);
    }

    /** The user's country from the language ("de", "en_GB", "fr-FR"...): a region part wins, else the language's country, else US. */
    private static Object userInfo(Request r) throws Exception {
        String language = r.param("language") == null ? "en" : r.param("language");
        String[] parts = language.split("[_-]");
        JSONObject found = null;
        if (parts.length > 1) {
            try {
                found = country(parts[1]);
            } catch (BadRequest e) {
                found = null;
            }
        }
        for (int i = 0; found == null && i < countries.length(); i++) {
            JSONArray languages = countries.optJSONObject(i).optJSONArray("Languages");
            for (int j = 0; languages != null && j < languages.length(); j++) {
                if (languages.optString(j).equalsIgnoreCase(parts[0])) {
                    found = countries.optJSONObject(i);
                }
            }
        }
        if (found == null) {
            found = country("US");
        }
        JSONObject c = currency(found.optString("CurrencyCode"));
        return new JSONObject().put("CountryCode", found.optString("Code")).put("CurrencyName", c.optString("Name"))
                .put("CurrencyCode", c.optString("Code")).put("CurrencyFormat", c.optString("Format"));
    }

    // ---- shipping ----

    private static int maxDays(String days) {
        String[] parts = days.split("-");
        try {
            return Integer.parseInt(parts[parts.length - 1].trim());
        } catch (NumberFormatException e) {
            return 7;
        }
    }

    /** Standard: base + per extra item, times the country's factor; Express: twice that plus 5. */
    private static Object shippingPrices(Request r) throws Exception {
        JSONObject request = r.json();
        JSONObject country = country(request.optString("CountryCode", "US"));
        JSONObject currency = request.optString("CurrencyCode").length() > 0 ? currency(request.optString("CurrencyCode"))
                : currency(country.optString("CurrencyCode"));
        double factor = country.optDouble("ShippingFactor", 1);
        boolean domestic = country.optString("Code").equals("US");
        JSONArray items = request.optJSONArray("Items");
        if (items == null || items.length() == 0) {
            throw new BadRequest(400, "no items");
        }
        JSONArray result = new JSONArray();
        int optionId = 1;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String sku = item == null ? "" : item.optString("Sku");
            JSONObject p = productBySku(sku);
            if (p == null) {
                continue;
            }
            int quantity = Math.max(1, item.optInt("Quantity", 1));
            JSONObject shipping = p.optJSONObject("Shipping");
            double standard = (shipping.optDouble("Standard") + shipping.optDouble("PerExtra") * (quantity - 1)) * factor;
            int days = maxDays(shipping.optString("Days")) + (domestic ? 0 : 5);
            JSONArray shipOptions = new JSONArray();
            JSONArray shipsTo = shipping.optJSONArray("Countries");
            if (shipsTo != null && !shipsTo.toString().contains("\"" + country.optString("Code") + "\"")) {
                result.put(new JSONObject().put("Skus", new JSONArray().put(sku)).put("ShipOptions", shipOptions));
                continue;
            }
            shipOptions.put(new JSONObject().put("Id", optionId++).put("Name", "Standard Shipping").put("MethodType", "Standard")
                    .put("CarrierName", domestic ? "USPS" : "Postal Service").put("DaysToDelivery", days)
                    .put("Price", price(standard, currency)));
            shipOptions.put(new JSONObject().put("Id", optionId++).put("Name", "Express Shipping").put("MethodType", "Express")
                    .put("CarrierName", "FedEx").put("DaysToDelivery", Math.max(2, days / 3))
                    .put("Price", price(standard * 2 + 5, currency)));
            result.put(new JSONObject().put("Skus", new JSONArray().put(sku)).put("ShipOptions", shipOptions));
        }
        return new JSONObject().put("Result", result);
    }

    private static Object shipPriceEstimate(Request r) throws Exception {
        JSONObject p = product(Integer.parseInt(r.required("productId")));
        JSONObject country = country(r.param("countryCode") == null ? "US" : r.param("countryCode"));
        JSONObject shipping = p.optJSONObject("Shipping");
        String days = shipping.optString("Days");
        if (!country.optString("Code").equals("US")) {
            String[] parts = days.split("-");
            days = (Integer.parseInt(parts[0].trim()) + 5) + "-" + (maxDays(days) + 5);
        }
        return new JSONObject().put("EstShipDays", days)
                .put("MinPrice", price(shipping.optDouble("Standard") * country.optDouble("ShippingFactor", 1), currencyFor(r)));
    }

    // ---- addresses ----

    private static String normalize(String s) {
        String[] words = s == null ? new String[0] : s.toUpperCase(Locale.US).replaceAll("[^A-Z0-9 ]", " ").trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.equals("STREET")) w = "ST";
            else if (w.equals("AVENUE")) w = "AVE";
            else if (w.equals("BOULEVARD")) w = "BLVD";
            else if (w.equals("ROAD")) w = "RD";
            else if (w.equals("DRIVE")) w = "DR";
            else if (w.equals("FIFTH")) w = "5TH";
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        return sb.toString();
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    /** weight for an exact match, half of it for a near one (a few letters off). */
    private static int fieldScore(String given, String known, int weight) {
        if (given.equals(known)) return weight;
        if (given.length() > 0 && known.length() > 0 && distance(given, known) <= Math.max(1, known.length() / 4)) return weight / 2;
        return 0;
    }

    private static JSONObject proposed(String line1, String city, String state, String postalCode, String countryCode) throws JSONException {
        return new JSONObject().put("StreetLines", line1.isEmpty() ? new JSONArray() : new JSONArray().put(line1)).put("City", city).put("StateOrProvinceCode", state)
                .put("PostalCode", postalCode).put("CountryCode", countryCode);
    }

    /**
     * Scores the address against the known ones: all fields equal -> 100; the closest known address of the
     * country scoring at least 50 -> that score (capped at 85) with the known address proposed; otherwise 20,
     * proposing the given address cleaned up. A known address without a street line proposes none.
     */
    private static Object validateAddress(Request r) throws Exception {
        JSONObject a = r.json();
        String line1 = normalize(a.optString("Line1"));
        String city = normalize(a.optString("City"));
        String state = normalize(a.optString("State"));
        String postal = normalize(a.optString("PostalCode"));
        String countryCode = a.optString("CountryCode").toUpperCase(Locale.US);
        JSONObject best = null;
        int bestScore = -1;
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject k = addresses.optJSONObject(i);
            if (!k.optString("CountryCode").equalsIgnoreCase(countryCode)) {
                continue;
            }
            int score = fieldScore(line1, normalize(k.optString("Line1")), 40) + fieldScore(city, normalize(k.optString("City")), 20)
                    + fieldScore(postal, normalize(k.optString("PostalCode")), 25);
            String knownState = normalize(k.optString("State"));
            if (state.equals(knownState) || state.equals(normalize(k.optString("StateName")))) {
                score += 15;
            }
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        if (best != null && bestScore >= 50) {
            return new JSONObject().put("Score", bestScore == 100 ? 100 : Math.min(bestScore, 85))
                    .put("ProposedAddress", proposed(best.optString("Line1"), best.optString("City"), best.optString("State"),
                            best.optString("PostalCode"), best.optString("CountryCode")));
        }
        return new JSONObject().put("Score", 20).put("ProposedAddress", proposed(line1, city, state, postal, countryCode));
    }

    private static Object autocomplete(Request r) throws Exception {
        String input = r.required("input").toLowerCase(Locale.US).trim();
        String country = r.param("country");
        JSONArray predictions = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (country != null && !place.optString("country").equalsIgnoreCase(country)) {
                continue;
            }
            if (input.length() > 0 && place.optString("description").toLowerCase(Locale.US).contains(input)) {
                predictions.put(new JSONObject().put("description", place.optString("description"))
                        .put("reference", place.optString("reference")).put("terms", place.optJSONArray("terms")));
            }
        }
        return new JSONObject().put("predictions", predictions).put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static Object placeDetails(Request r) throws Exception {
        String reference = r.required("reference");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place.optString("reference").equals(reference)) {
                return new JSONObject().put("result", new JSONObject().put("formatted_address", place.optString("description"))
                        .put("address_components", place.optJSONArray("address_components"))).put("status", "OK");
            }
        }
        throw new BadRequest(404, "unknown reference " + reference);
    }

    // ---- uploads, orders ----

    private static Object upload(Request r) throws Exception {
        if (r.body.length == 0) {
            throw new BadRequest(400, "empty upload");
        }
        String name = r.param("name") == null ? "image.jpg" : r.param("name").replaceAll("[^A-Za-z0-9._-]", "_");
        String stored = uploadCounter.incrementAndGet() + "_" + name;
        File file = new File(uploadDir, stored);
        Files.write(file.toPath(), r.body);
        file.deleteOnExit();
        return new JSONObject().put("Files", new JSONArray().put(new JSONObject().put("Index", 0)
                .put("Url", baseUrl + "/uploads/" + stored).put("ThumbnailUrl", "")));
    }

    private static Object received(Request r) throws Exception {
        r.json();
        return new JSONObject().put("Success", true);
    }

    private static Object order(Request r) throws Exception {
        JSONObject order = r.json();
        String number = String.valueOf(orderCounter.incrementAndGet());
        synchronized (orders) {
            orders.put(number, order);
        }
        return new JSONObject().put("OrderNumber", number);
    }
}
