/*
 * Supplies place suggestions to an autocomplete text field. Each typed constraint goes to
 * RestClient.getGooglePlacesAutocomplete together with the country last set through setCountry,
 * and the returned places become the list items, shown by their descriptions.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import print.io.beans.AutocompletePlace;
import print.io.network.RestClient;

public class PlaceAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaced as a whole on each published result; getCount and getItem read it instead of
     * ArrayAdapter's own storage.
     */
    private ArrayList<AutocompletePlace> places;
    private String country;

    public PlaceAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        places = new ArrayList<AutocompletePlace>();
    }

    public String getDescription(int position) {
        return places.get(position).description;
    }

    public ArrayList<AutocompletePlace> getPlaces() {
        return places;
    }

    @Override
    public String getItem(int position) {
        return getDescription(position);
    }

    /**
     * Read at filtering time, so a change affects only later queries.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int getCount() {
        Logger.debug("Country constraint:" + country);
        return places.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on every call; none is cached.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old places but invalidates the list.
                if (constraint != null) {
                    // Runs on the filter's worker thread; the places list is replaced only in
                    // publishResults, on the UI thread.
                    ArrayList<AutocompletePlace> found = RestClient.getGooglePlacesAutocomplete(constraint.toString(), country);
                    // Assign the data to the FilterResults
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    places = (ArrayList<AutocompletePlace>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
