/*
 * Turns a place details result into the five address parts by walking each component and each of
 * its type tags, so a component listed under several tags fills each matching field. The street is
 * put together only after the walk, because number and route may arrive in any order.
 */
package print.io.beans;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address parts of a place details "result" (its "address_components"). Fields stay null
 * when absent; new Address() is the empty answer of a failed lookup.
 */
public class Address {
    public String street;
    public String city;
    public String state;
    public String country;
    public String postalCode;

    public Address() {
    }

    public Address(JSONObject result) {
        String number = null;
        String route = null;
        JSONArray components = result.optJSONArray("address_components");
        // A missing "address_components" array or a non-object element is skipped, leaving those
        // fields null; when two components carry the same tag, the later one wins.
        for (int i = 0; components != null && i < components.length(); ++i) {
            JSONObject component = components.optJSONObject(i);
            JSONArray types = component == null ? null : component.optJSONArray("types");
            for (int j = 0; types != null && j < types.length(); ++j) {
                String type = types.optString(j);
                if (type.equals("street_number")) {
                    number = component.optString("short_name");
                } else if (type.equals("route")) {
                    route = component.optString("short_name");
                } else if (type.equals("locality")) {
                    city = component.optString("long_name");
                } else if (type.equals("administrative_area_level_1")) {
                    state = component.optString("long_name");
                } else if (type.equals("country")) {
                    country = component.optString("short_name");
                } else if (type.equals("postal_code")) {
                    postalCode = component.optString("long_name");
                }
            }
        }
        if (route != null) {
            // A number without a route leaves street null; "1600" and "Amphitheatre Pkwy" give
            // "1600 Amphitheatre Pkwy".
            street = number == null ? route : number + " " + route;
        }
    }

    @Override
    public String toString() {
        return street + ", " + city + ", " + state + " " + postalCode + ", " + country;
    }
}
