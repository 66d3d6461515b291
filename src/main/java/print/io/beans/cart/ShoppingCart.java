package print.io.beans.cart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The cart, kept in the prefs ("shoping_cart") as toString() JSON and read back with fromJson. */
public class ShoppingCart {
    private ArrayList<CartItem> items = new ArrayList<CartItem>();

    /** Never null: "" or unreadable text gives an empty cart. */
    public static ShoppingCart fromJson(String json) {
        ShoppingCart cart = new ShoppingCart();
        try {
            // A missing "items" gives null and so an empty cart. Elements that are not objects are
            // skipped.
            JSONArray array = new JSONObject(json).optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); ++i) {
                JSONObject element = array.optJSONObject(i);
                if (element != null) {
                    cart.items.add(new CartItem(element));
                }
            }
        } catch (JSONException e) {
            // an empty cart
        }
        return cart;
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }

    /** The sum of price times quantity. */
    public double getTotalPrice() {
        double total = 0;
        for (CartItem item : items) {
            // Example: items at 3.5 × 2 and 1.0 × 3 give 7.0 + 3.0 = 10.0.
            total += item.getPrice() * item.getQuantity();
        }
        return total;
    }

    public void addItem(CartItem item) {
        items.add(item);
    }

    /** Puts the item at position (the edited item was removed from there before). */
    public void addItem(CartItem item, int position) {
        // Clamps to 0..size. Position 7 in a cart of 3 appends at index 3, and -1 inserts first.
        items.add(Math.max(0, Math.min(position, items.size())), item);
    }

    public void removeItem(int position) {
        // An out-of-range position throws IndexOutOfBoundsException.
        items.remove(position);
    }

    public void removeAllItems() {
        items.clear();
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (CartItem item : items) {
                array.put(item.toJson());
            }
            json.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
