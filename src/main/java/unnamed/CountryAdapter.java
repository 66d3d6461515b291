/*
 * Backs a country picker list where each row shows a country's name and a flag image loaded by
 * URL, and typed text can narrow the rows through getFilter. CountryFilter builds a new list on
 * its worker pass, and publishResults swaps it into countries, which getCount, getItem and getView
 * all read. The first filter pass copies the then-current list into originalCountries, and every
 * later pass filters that copy, so clearing the text brings back the full set.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Country;

public class CountryAdapter extends BaseAdapter implements Filterable {
    /**
     * countries is what the list shows now; originalCountries stays null until the first filter
     * pass fills it.
     */
    private ArrayList<Country> countries, originalCountries;
    private UrlImageLoader imageLoader;
    private LayoutInflater inflater;
    private CountryFilter filter;
    private final Object lock = new Object();
    private Context context;
    /**
     * Passed as the size argument of every flag load; the three-argument constructor replaces it.
     */
    private int flagSize = 70;

    public CountryAdapter(Activity context, ArrayList<Country> countries) {
        inflater = context.getLayoutInflater();
        imageLoader = new UrlImageLoader(context);
        this.context = context;

        // The caller's list is kept as is, not copied; null becomes an empty list so getCount
        // returns 0 instead of throwing.
        if (countries != null) {
            this.countries = countries;
        } else {
            this.countries = new ArrayList<Country>();
        }
    }

    public CountryAdapter(Activity context, ArrayList<Country> countries, int flagSize) {
        this(context, countries);
        this.flagSize = flagSize;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Filter getFilter(){
        // Built once and reused, so every caller gets the same filter.
        if (filter == null) {
            filter = new CountryFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.list_item_choose_country, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        Country country = countries.get(position);
        holder.name.setText(country.getName());
        imageLoader.display(country.getFlagUrl(), holder.flag, AppResources.Drawable.placeholder_flag, flagSize);
        return convertView;
    }

    class CountryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Only the first pass copies; later passes leave the copy alone even after countries
            // has been narrowed.
            if (originalCountries == null) {
                synchronized (lock) {
                    originalCountries = new ArrayList<Country>(countries);
                }
            }

            // A null or empty prefix returns a fresh copy of the whole list, undoing any earlier
            // narrowing.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<Country> list = new ArrayList<Country>(originalCountries);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Country> values;

                synchronized (lock) {
                    values = new ArrayList<Country>(originalCountries);
                }

                int count = values.size();
                ArrayList<Country> newValues = new ArrayList<Country>();

                for (int i = 0; i < count; i++) {
                    // Name and prefix are both lowercased, so matching ignores case.
                    final String value = values.get(i).getName().toString().toLowerCase();

                    // A country is kept if its whole name or any space-separated word starts with
                    // the prefix: "king" keeps "United Kingdom" through "kingdom", while "ngdom"
                    // keeps nothing. The break stops a name with two matching words from being
                    // added twice.
                    if (value.startsWith(prefixString)) {
                        newValues.add(values.get(i));
                    } else {
                        final String[] words = value.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(values.get(i));
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list becomes the filter's result; an empty match invalidates the data set
            // rather than reporting a change.
            countries = (ArrayList<Country>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }



    public static class ViewHolder {
        public ImageView flag;
        public TextView name;

        public ViewHolder(View v) {
            name = (TextView) v.findViewById(AppResources.Id.textview_country);
            flag = (ImageView) v.findViewById(AppResources.Id.imageview_country);
        }
    }

}
