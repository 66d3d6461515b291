/*
 * Collects a destination, a currency, a language and sku quantities, and writes them as one JSON
 * object. Its "Items" array holds each pair's own JSON, in list order.
 */
package print.io.beans.cart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The shipping prices of the cart items to one destination; toJson() is the request body. */
public class ShippingPricesRequest {
    private String postalCode;
    private String countryCode;
    private String state;
    private String currencyCode;
    private String language;
    /**
     * Must not be null, since toJson iterates it; an empty list gives an empty Items array.
     */
    private ArrayList<SkuQuantityPair> items;

    public ShippingPricesRequest(String postalCode, String countryCode, String state, String currencyCode,
            String language, ArrayList<SkuQuantityPair> items) {
        this.postalCode = postalCode;
        this.countryCode = countryCode;
        this.state = state;
        this.currencyCode = currencyCode;
        this.language = language;
        this.items = items;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null string removes its key in org.json instead of writing null, so the body
            // simply lacks that field.
            json.put("PostalCode", postalCode);
            json.put("CountryCode", countryCode);
            json.put("State", state);
            json.put("CurrencyCode", currencyCode);
            json.put("Language", language);
            JSONArray array = new JSONArray();
            for (SkuQuantityPair item : items) {
                array.put(item.toJson());
            }
            json.put("Items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
