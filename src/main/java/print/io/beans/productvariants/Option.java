/*
 * Wraps one name/value option read from JSON and orders it for sorting: by name ignoring case,
 * then by a natural comparison of the values. equals and hashCode both use all four fields; the
 * hash joins them with newlines.
 */
package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One option value of a variant, e.g. Name "Print Size", Value "8x10", CmValue "20x25 cm" (""
 * when there is none). Equal by value; sorted by name, then by value with numbers compared as
 * numbers ("8x10" before "11x14").
 */
public class Option implements Comparable<Option> {
    private String name;
    private String value;
    private String cmValue;
    private String imageUrl;

    /**
     * Missing keys become "", so no field is ever null and equals and compareTo never meet a null.
     */
    public Option(JSONObject json) throws JSONException {
        this.name = json.optString("Name");
        this.value = json.optString("Value");
        this.cmValue = json.optString("CmValue");
        this.imageUrl = json.optString("ImageUrl");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getCmValue() {
        return cmValue;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int compareTo(Option other) {
        int result = name.compareToIgnoreCase(other.name);
        return result != 0 ? result : compareNatural(value, other.value);
    }

    /** Compares digit runs by their number and the rest as text. */
    private static int compareNatural(String a, String b) {
        // i and j move separately, since digit runs of different lengths end at different
        // positions.
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = i;
                while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                    endA++;
                }
                int endB = j;
                while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                    endB++;
                }
                // BigInteger holds runs of any length without overflow. "08" and "8" compare equal
                // here, and scanning goes on after each run.
                int result = new java.math.BigInteger(a.substring(i, endA)).compareTo(new java.math.BigInteger(b.substring(j, endB)));
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                // Outside digit runs, characters compare one by one ignoring case, by the
                // difference of their lowercase codes.
                int result = Character.toLowerCase(ca) - Character.toLowerCase(cb);
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        // When one string is a prefix of the other, the one with fewer characters left sorts
        // first. For "8x10" against "8x10b", i and j both end at 4, giving 0 - 1 = -1.
        return (a.length() - i) - (b.length() - j);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Option)) {
            return false;
        }
        Option other = (Option) o;
        return name.equals(other.name) && value.equals(other.value) && cmValue.equals(other.cmValue)
                && imageUrl.equals(other.imageUrl);
    }

    @Override
    public int hashCode() {
        // Equal options build the same joined string, so their hashes match as equals requires.
        return (name + "\n" + value + "\n" + cmValue + "\n" + imageUrl).hashCode();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Name", name);
            json.put("Value", value);
            json.put("CmValue", cmValue);
            json.put("ImageUrl", imageUrl);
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
