/*
 * Lists products with a name and an image, and narrows the list by typed text. getView reads from
 * items, which the filter replaces. The first filtering run copies the current items into
 * originalItems, and every later run matches against that copy, so clearing the text brings the
 * full list back. Matching runs on the filter's background thread with copies taken under
 * filterLock; publishResults swaps in the result and refreshes the list. The optional imageSize
 * and textColor apply to every row alike.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Product;

public class ProductListAdapter extends BaseAdapter implements Filterable {

    private ArrayList<Product> items;
    /**
     * Null until the first filter run; afterwards it is the unfiltered list that every search
     * starts from.
     */
    private ArrayList<Product> originalItems;
    private LayoutInflater inflater;
    private Context context;
    private UrlImageLoader imageLoader;
    /**
     * Size argument passed with each image request; it stays 70 unless the four-argument
     * constructor sets another.
     */
    private int imageSize = 70;
    /**
     * White is the default look; any other colour also switches rows to a white selector
     * background.
     */
    private int textColor = Color.WHITE;

    public ProductListAdapter(Activity context, ArrayList<Product> items) {

        this.inflater = context.getLayoutInflater();
        this.imageLoader = new UrlImageLoader(context);

        this.context = context;

        // A null list becomes an empty one, so getCount and the filter never see null.
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }

        Log.d("ArrayList<Product> items", this.items.toString() + "");
    }

    public ProductListAdapter(Activity context, ArrayList<Product> items, int imageSize, int textColor) {
        // Chains to the two-argument constructor first, so the inflater, loader and list exist
        // before the overrides are applied.
        this(context, items);
        this.imageSize = imageSize;
        this.textColor = textColor;
    }

    public int getCount() {
        return items.size();
    }

    private ProductFilter filter;
    public Filter getFilter()
    {
        // Created lazily and then reused, so one filter instance serves every query.
        if (filter == null)
            filter = new ProductFilter();
        return filter;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    private final Object filterLock = new Object();
    /**
     * Every row reports id 0.
     */
    public long getItemId(int arg0) {
        return 0;
    }

    class ProductFilter extends Filter {

        private ProductFilter() {}

      protected FilterResults performFiltering(CharSequence constraint)
        {
            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.
            FilterResults result = new FilterResults();

            // The copy is taken only once, because by a later run items may already hold a
            // filtered subset.
            if (originalItems == null)
            {
                synchronized (filterLock)
                {
                    originalItems = new ArrayList<Product>(items);
                }
            }

            // Empty or null text returns a fresh copy of the full list rather than originalItems
            // itself, so swapping it into items never shares the snapshot.
            if (constraint == null || constraint.length() == 0)
            {
                ArrayList<Product> list;
                synchronized (filterLock)
                {
                    list = new ArrayList<Product>(originalItems);
                }
                result.values = list;
                result.count = list.size();
            }
            else
            {
                // Matching is case-insensitive and by prefix. For example, "ph" keeps "Phone Case"
                // through the whole name and "Custom Photo Book" through the word "photo", but
                // drops "Graph Paper".
                String filterString = constraint.toString().toLowerCase();

                ArrayList<Product> values;
                synchronized (filterLock)
                {
                    values = new ArrayList<Product>(originalItems);
                }

                int count = values.size();
                ArrayList<Product> newValues = new ArrayList<Product>();

                for (int i = 0; i < count; i++)
                {
                    String productName = values.get(i).getName().toString().toLowerCase();
                    
                    if (productName.startsWith(filterString))
                    {
                        newValues.add(values.get(i));
                    }
                    else
                    {
                        // Names are split on single spaces only; the break stops a product being
                        // added twice when several words match.
                        String[] words = productName.split(" ");
                        for (String word: words)
                        {
                            if (word.startsWith(filterString))
                            {
                                newValues.add(values.get(i));
                                break;
                            }
                        }
                    }
                }

                result.values = newValues;
                result.count = newValues.size();
            }
            return result;
        }

      @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // From here on the adapter reads the filtered list. An empty result invalidates the
            // list, and a non-empty one refreshes it.
            items = (ArrayList<Product>)results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ProductViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.list_item_choose_product, null);

            holder = new ProductViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }

        rowView = convertView;

        Product currentItem = items.get(position);

        holder.name.setText(currentItem.getName());
        holder.name.setTextColor(textColor);

        // textColor is the same for every row, so this branch applies to all rows or to none.
        if (textColor != Color.WHITE) {
            rowView.setBackgroundResource(AppResources.Drawable.bg_selector_white);
            convertView.findViewById(AppResources.Id.dummy1).setVisibility(View.GONE);
            convertView.findViewById(AppResources.Id.dummy2).setVisibility(View.GONE);
        }

        // The placeholder shows until the product image arrives; imageSize is the size argument
        // for this request.
        imageLoader.display(currentItem.getImage(), holder.image, AppResources.Drawable.placeholder_shopping_cart, imageSize);

        return rowView;
    }

    public static class ProductViewHolder {
        public TextView name;
        public ImageView image;

        public ProductViewHolder(View parent) {
            name = (TextView) (parent.findViewById(AppResources.Id.textview_product));
            image = (ImageView) parent.findViewById(AppResources.Id.imageview_product);
        }
    }
}
