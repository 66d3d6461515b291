/*
 * Round-trips a country through JSON: the JSON constructor reads the feed or the saved prefs,
 * toJson writes the same keys back, and fromJsonString wraps the parsing so that bad saved text
 * yields null instead of an exception.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping country with its currency. Kept in the prefs as toString() JSON and read back with
 * fromJsonString.
 */
public class Country {
    private String code;
    private String name;
    private String flagUrl;
    private String measurementCode;
    private Currency currency;

    public Country(JSONObject json) {
        // Absent string keys become "" rather than null.
        this.code = json.optString("Code");
        this.name = json.optString("Name");
        this.flagUrl = json.optString("FlagUrl");
        this.measurementCode = json.optString("MeasurementCode");
        JSONObject currencyJson = json.optJSONObject("Currency");
        // A country without a "Currency" object keeps currency null; toJson then leaves the key
        // out, so the null survives a save and reload.
        if (currencyJson != null) {
            this.currency = new Currency(currencyJson);
        }
    }

    /** Returns null for "", null or text that is not a JSON object. */
    public static Country fromJsonString(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            // Malformed text throws JSONException, caught below; valid JSON that lacks the keys
            // still yields a Country with "" fields.
            return new Country(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getMeasurementCode() {
        return measurementCode;
    }

    public Currency getCurrency() {
        return currency;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", code);
            json.put("Name", name);
            json.put("FlagUrl", flagUrl);
            json.put("MeasurementCode", measurementCode);
            if (currency != null) {
                json.put("Currency", currency.toJson());
            }
        } catch (JSONException e) {
            // Any failure is only logged, and the object built so far is returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
