/*
 * Carries one shipping address in three forms: the constructor fields, a JSON object with
 * capitalized keys, and a prefs string holding an array of those objects. loadAddresses parses the
 * stored string with the JSON constructor, and saveAddresses writes it through toJson. Both
 * therefore depend on toJson and the JSON constructor using the same keys.
 */
package print.io.beans.productvariants;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

/**
 * A shipping address. The saved addresses are kept as a JSON array in the app prefs under
 * "addresses"; toJson() is also the body of an address validation.
 */
public class Address {
    /**
     * Key of the prefs entry shared by loadAddresses and saveAddresses.
     */
    private static final String PREF_ADDRESSES = "addresses";

    private String firstName;
    private String lastName;
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String countryCode;
    private String postalCode;
    private boolean businessAddress;
    private String phone;
    private String email;

    public Address(String firstName, String lastName, String line1, String line2, String city, String state,
            String countryCode, String postalCode, boolean businessAddress, String phone, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.state = state;
        this.countryCode = countryCode;
        this.postalCode = postalCode;
        this.businessAddress = businessAddress;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Missing string keys become "" and a missing BusinessAddress becomes false. An address saved
     * with null fields therefore reads back with empty strings.
     */
    public Address(JSONObject json) {
        this(json.optString("FirstName"), json.optString("LastName"), json.optString("Line1"),
                json.optString("Line2"), json.optString("City"), json.optString("State"),
                json.optString("CountryCode"), json.optString("PostalCode"), json.optBoolean("BusinessAddress"),
                json.optString("Phone"), json.optString("Email"));
    }

    /** The saved addresses, or null when none are saved. */
    public static ArrayList<Address> loadAddresses(Context context) {
        // With nothing saved, the default "" is not a valid JSON array, so the parse below throws
        // and the method returns null.
        String saved = AppUtils.getPrefs(context).getString(PREF_ADDRESSES, "");
        ArrayList<Address> addresses = new ArrayList<Address>();
        try {
            JSONArray array = new JSONArray(saved);
            // Elements that are not objects are skipped; the order of the saved array is kept.
            for (int i = 0; i < array.length(); ++i) {
                JSONObject element = array.optJSONObject(i);
                if (element != null) {
                    addresses.add(new Address(element));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        // A saved "[]" also yields null, so callers see "no saved addresses" and "an empty list"
        // the same way.
        return addresses.isEmpty() ? null : addresses;
    }

    public static void saveAddresses(Context context, ArrayList<Address> addresses) {
        JSONArray array = new JSONArray();
        // A null list is stored as "[]", which loadAddresses then reports as null.
        if (addresses != null) {
            for (Address address : addresses) {
                array.put(address.toJson());
            }
        }
        // commit writes the prefs synchronously, so a loadAddresses call right after sees the new
        // list.
        AppUtils.getPrefs(context).edit().putString(PREF_ADDRESSES, array.toString()).commit();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null field removes the key instead of storing null; the JSON constructor turns the
            // missing key into "".
            json.put("FirstName", firstName);
            json.put("LastName", lastName);
            json.put("Line1", line1);
            json.put("Line2", line2);
            json.put("City", city);
            json.put("State", state);
            json.put("CountryCode", countryCode);
            json.put("PostalCode", postalCode);
            json.put("BusinessAddress", businessAddress);
            json.put("Phone", phone);
            json.put("Email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // The same JSON text that saveAddresses stores for each element.
        return toJson().toString();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public boolean isBusinessAddress() {
        return businessAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
