/*
 * Reads one prediction into its description, reference and term texts; missing strings become ""
 * through optString.
 */
package print.io.beans;

import org.json.JSONArray;
import org.json.JSONObject;

/** One place autocomplete prediction: {"description", "reference", "terms":[{"value"}]}. */
public class AutocompletePlace {

    public static class Term {
        public String value;
    }

    public String description;
    public String reference;
    public Term[] terms;

    public AutocompletePlace(JSONObject json) {
        this.description = json.optString("description");
        this.reference = json.optString("reference");
        JSONArray array = json.optJSONArray("terms");
        // An absent "terms" array gives an empty array, and a non-object element keeps its slot
        // with value "", so terms stays index-aligned with the JSON array.
        this.terms = new Term[array == null ? 0 : array.length()];
        for (int i = 0; i < terms.length; ++i) {
            terms[i] = new Term();
            JSONObject term = array.optJSONObject(i);
            terms[i].value = term == null ? "" : term.optString("value");
        }
    }

    @Override
    public String toString() {
        return description;
    }
}
