/*
 * Lists currency names and narrows them by a typed prefix. The adapter shows whatever list
 * `currencies` holds; CurrencyFilter builds a new list on the Filter's worker thread, and
 * publishResults swaps it in on the UI thread. The first filtering run copies the constructor's
 * list into originalCurrencies, and every query searches that copy rather than the last result.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Currency;

public class CurrencyListAdapter extends BaseAdapter implements Filterable {
    private ArrayList<Currency> currencies, originalCurrencies;
    private LayoutInflater inflater;
    private CurrencyFilter filter;
    private final Object lock = new Object();

    public CurrencyListAdapter(Activity context, ArrayList<Currency> currencies) {
        inflater = context.getLayoutInflater();

        if (currencies != null) {
            this.currencies = currencies;
        } else {
            // A null list becomes an empty one, so getCount and getItem need no null checks.
            this.currencies = new ArrayList<Currency>();
        }
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public Filter getFilter(){
        if (filter == null) {
            filter = new CurrencyFilter();
        }
        return filter;
    }

    @Override
    public Currency getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled: a new row is inflated once with its ViewHolder stored in its tag, and
        // a reused row hands that holder back.
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.list_item_choose_currency, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        holder.name.setText(currencies.get(position).getName());
        return convertView;
    }

    class CurrencyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run keeps a copy of the full list, so later runs search all currencies.
            if (originalCurrencies == null) {
                // Both the copy here and the reads below go through lock, so this first copy and
                // the later reads of originalCurrencies do not interleave.
                synchronized (lock) {
                    originalCurrencies = new ArrayList<Currency>(currencies);
                }
            }

            // A null or empty prefix brings back a copy of the full list.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<Currency> list = new ArrayList<Currency>(originalCurrencies);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching ignores case because both sides are lowercased with the default locale.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Currency> values;

                synchronized (lock) {
                    values = new ArrayList<Currency>(originalCurrencies);
                }

                ArrayList<Currency> newValues = new ArrayList<Currency>();

                for (Currency currency : values) {
                    // A match is a name or a space-separated word of it that starts with the
                    // prefix.
                    final String value = currency.getName().toLowerCase();

                    if (value.startsWith(prefixString)) {
                        newValues.add(currency);
                    } else {
                        // Example: the prefix "dol" misses "us dollar" as a whole but matches its
                        // word "dollar"; break keeps a currency from being added twice.
                        for (String word : value.split(" ")) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(currency);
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
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            currencies = (ArrayList<Currency>) results.values;
            // Zero matches invalidate the data set rather than just report a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Holds a row's name TextView, so getView skips findViewById when a row is reused.
     */
    public static class ViewHolder {
        public TextView name;

        public ViewHolder(View v) {
            name = (TextView) v.findViewById(AppResources.Id.textview_currency);
        }
    }

}
