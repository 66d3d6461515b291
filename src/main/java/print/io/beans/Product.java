/*
 * Parses a catalog product with its nested prices, categories, detail blocks and images from the
 * feed JSON, and writes them back under the same keys so the text survives an Intent or cart round
 * trip. The constructor turns absent arrays into empty lists, skips non-object elements and
 * replaces a missing PriceInfo with an empty one, so toJson can walk every list and priceInfo
 * without null checks. Only retailPrice may stay null.
 */
package print.io.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog product as served in the products feed. toString() gives the JSON that the JSON
 * constructor reads back (Intent extra "product", CartItem.productString).
 */
public class Product {

    /** Price of a product, variant or shipping option: {"Price": 12.5, "FormattedPrice": "$12.50"}. */
    public static class PriceInfo implements Serializable {
        /**
         * Fixed so that serialized PriceInfo objects keep reading back after the class is
         * recompiled.
         */
        private static final long serialVersionUID = 1L;

        private double price;
        private String formattedPrice;

        public PriceInfo(JSONObject json) {
            // A null object leaves price 0 and formattedPrice null; Product uses this for a
            // missing PriceInfo.
            if (json != null) {
                // An absent or non-numeric Price reads as 0.
                this.price = json.optDouble("Price", 0);
                this.formattedPrice = json.optString("FormattedPrice");
            }
        }

        public double getPrice() {
            return price;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /**
         * Returns the same field as getFormattedPrice under the other spelling.
         */
        public String getFormatedPrice() {
            return formattedPrice;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("Price", price);
                // A null formattedPrice leaves the key out, so it reads back as "" rather than
                // null.
                json.put("FormattedPrice", formattedPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /** Reads the price object under key, or null when there is none. */
        public static PriceInfo opt(JSONObject json, String key) {
            // A present key whose value is not an object also yields null.
            JSONObject object = json.optJSONObject(key);
            return object == null ? null : new PriceInfo(object);
        }
    }

    /** Inner class: the side menu creates categories with p.new Category(id, name). */
    public class Category {
        private int id;
        private String name;

        public Category(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Throws rather than catches, leaving Product.toJson to handle failures for the whole
         * product.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("Id", id).put("Name", name);
        }
    }

    /** A block of the details text: ContentType "Text" (one paragraph) or "List" (with an optional Key). */
    public static class ProductInfo {
        private String contentType;
        private String[] content;
        private String key;

        public ProductInfo(JSONObject json) {
            this.contentType = json.optString("ContentType");
            // A missing Content array gives an empty array, so toJson never meets null.
            this.content = toStrings(json.optJSONArray("Content"));
            // isNull is true both for a missing key and for JSON null, and both become null;
            // toJson writes JSONObject.NULL back, so the key is present on the next read.
            this.key = json.isNull("Key") ? null : json.optString("Key");
        }

        public String getContentType() {
            return contentType;
        }

        public String[] getContent() {
            return content;
        }

        public String getKey() {
            return key;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("ContentType", contentType).put("Content", new JSONArray(Arrays.asList(content)))
                    .put("Key", key == null ? JSONObject.NULL : key);
        }
    }

    public static class ProductImage {
        private ArrayList<String> types;
        private String url;

        public ProductImage(JSONObject json) {
            // Wrapped in a new ArrayList because the Arrays.asList view has a fixed size.
            this.types = new ArrayList<String>(Arrays.asList(toStrings(json.optJSONArray("Types"))));
            this.url = json.optString("Url");
        }

        public ArrayList<String> getTypes() {
            return types;
        }

        public String getUrl() {
            return url;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("Types", new JSONArray(types)).put("Url", url);
        }
    }

    private int id;
    private String name;
    private String image;
    private String gridImage;
    private boolean comingSoon;
    private PriceInfo priceInfo;
    private PriceInfo retailPrice;
    private Category[] categories;
    private ArrayList<ProductInfo> info;
    private ArrayList<ProductImage> productImage;

    /**
     * Each list is built element by element, so a feed that sends something other than an array
     * where one belongs yields an empty list.
     */
    public Product(JSONObject json) throws JSONException {
        this.id = json.optInt("Id");
        this.name = json.optString("Name");
        this.image = json.optString("Image");
        this.gridImage = json.optString("GridImage");
        this.comingSoon = json.optBoolean("ComingSoon");
        this.priceInfo = PriceInfo.opt(json, "PriceInfo");
        if (this.priceInfo == null) {
            // The empty PriceInfo gives price 0 and keeps getPriceInfo() non-null for callers and
            // for toJson.
            this.priceInfo = new PriceInfo(null);
        }
        this.retailPrice = PriceInfo.opt(json, "RetailPrice");
        ArrayList<Category> categoryList = new ArrayList<Category>();
        JSONArray array = json.optJSONArray("Categories");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                // Built through this Product, since Category needs an enclosing instance; a
                // category without Id or Name gets 0 or "".
                categoryList.add(new Category(element.optInt("Id"), element.optString("Name")));
            }
        }
        // Stored as an array; empty input gives a zero-length array, not null.
        this.categories = categoryList.toArray(new Category[categoryList.size()]);
        this.info = new ArrayList<ProductInfo>();
        array = json.optJSONArray("Info");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                this.info.add(new ProductInfo(element));
            }
        }
        this.productImage = new ArrayList<ProductImage>();
        array = json.optJSONArray("ProductImage");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                this.productImage.add(new ProductImage(element));
            }
        }
    }

    /**
     * Converts a JSON array to strings with optString, so numbers become their text, e.g. [1, "a"]
     * gives {"1", "a"}; a null array gives an empty result.
     */
    static String[] toStrings(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getGridImage() {
        return gridImage;
    }

    public boolean isComingSoon() {
        return comingSoon;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public PriceInfo getRetailPrice() {
        return retailPrice;
    }

    public Category[] getCategoryArray() {
        return categories;
    }

    public ArrayList<ProductInfo> getInfo() {
        return info;
    }

    public ArrayList<ProductImage> getProductImage() {
        return productImage;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", id);
            json.put("Name", name);
            json.put("Image", image);
            json.put("GridImage", gridImage);
            json.put("ComingSoon", comingSoon);
            // priceInfo is never null after construction, so it needs no check here, unlike
            // retailPrice.
            json.put("PriceInfo", priceInfo.toJson());
            if (retailPrice != null) {
                json.put("RetailPrice", retailPrice.toJson());
            }
            JSONArray array = new JSONArray();
            for (Category category : categories) {
                array.put(category.toJson());
            }
            json.put("Categories", array);
            array = new JSONArray();
            for (ProductInfo element : info) {
                array.put(element.toJson());
            }
            json.put("Info", array);
            array = new JSONArray();
            for (ProductImage element : productImage) {
                array.put(element.toJson());
            }
            json.put("ProductImage", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives the text that the JSON constructor reads back into an equivalent product, apart
        // from a null FormattedPrice coming back as "".
        return toJson().toString();
    }
}
