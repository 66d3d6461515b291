/*
 * Parses an address validation answer: Score as an int, and a nested ProposedAddress only when
 * that key holds an object; otherwise proposedAddress stays null. setScore lets a caller overwrite
 * the score after parsing, while the proposed address cannot be changed.
 */
package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONObject;

/** The answer of an address validation: a score (88 and more is accepted) and a proposed address. */
public class Result {

    /**
     * Holds the proposed address fields; each missing string field is read as an empty string.
     */
    public static class ProposedAddress {
        private String[] streetLines;
        private String city;
        private String stateOrProvinceCode;
        private String postalCode;
        private String countryCode;

        public ProposedAddress(JSONObject json) {
            JSONArray array = json.optJSONArray("StreetLines");
            // The size follows the array, or 0 when StreetLines is missing, so streetLines is
            // never null; e.g. ["1 Main St", "Apt 2"] gives two lines.
            this.streetLines = new String[array == null ? 0 : array.length()];
            for (int i = 0; i < streetLines.length; ++i) {
                streetLines[i] = array.optString(i);
            }
            this.city = json.optString("City");
            this.stateOrProvinceCode = json.optString("StateOrProvinceCode");
            this.postalCode = json.optString("PostalCode");
            this.countryCode = json.optString("CountryCode");
        }

        public String[] getStreetLines() {
            return streetLines;
        }

        public String getCity() {
            return city;
        }

        public String getStateOrProvinceCode() {
            return stateOrProvinceCode;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    private int score;
    private ProposedAddress proposedAddress;

    public Result(JSONObject json) {
        // optInt gives 0 when Score is missing or not numeric.
        this.score = json.optInt("Score");
        JSONObject address = json.optJSONObject("ProposedAddress");
        if (address != null) {
            this.proposedAddress = new ProposedAddress(address);
        }
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /** null when the answer proposes no address. */
    public ProposedAddress getProposedAddress() {
        return proposedAddress;
    }
}
