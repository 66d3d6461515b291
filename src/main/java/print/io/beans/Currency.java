package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A currency with its display template, e.g. "${1}", where "{1}" stands for the amount. Kept in
 * the prefs as toString() JSON and read back with fromJsonString.
 */
public class Currency {
    private String name;
    private String code;
    private String format;

    public Currency(String name, String code, String format) {
        this.name = name;
        this.code = code;
        this.format = format;
    }

    public Currency(JSONObject json) {
        // Missing keys become "", and an empty format makes format() return the amount alone.
        this(json.optString("Name"), json.optString("Code"), json.optString("Format"));
    }

    /** Returns null for "", null or text that is not a JSON object. */
    public static Currency fromJsonString(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new Currency(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getFormat() {
        return format;
    }

    /** Puts the amount into the template; a template without "{1}" gives the amount alone. */
    public String format(String amount) {
        if (format == null || !format.contains("{1}")) {
            return amount;
        }
        // Every "{1}" is replaced; for example, "${1}" with "12.50" gives "$12.50".
        return format.replace("{1}", amount);
    }

    /**
     * Whole units only: 12 with "${1}" gives "$12".
     */
    public String format(long amount) {
        return format(String.valueOf(amount));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Name", name);
            json.put("Code", code);
            // A null field is left out of the JSON, because put with null removes the key. Reading
            // it back then gives "".
            json.put("Format", format);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
