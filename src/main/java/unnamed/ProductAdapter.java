/*
 * Lists products as rows with a name, a rounded "starting at" price in the given currency, an
 * image and a coming-soon marker, and lets typed text narrow the rows through getFilter.
 * ProductFilter's worker pass builds a new list from a copy of the products taken on its first
 * pass, and publishResults installs that list as products, which the count, item and view methods
 * then read. Clearing the text restores a copy of the full list.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.view.ImageViewSquare;

public class ProductAdapter extends BaseAdapter implements Filterable {

    /**
     * Full screen width in pixels, passed as the size argument of each image load.
     */
    private int imageSize;
    private LayoutInflater inflater;
    private UrlImageLoader imageLoader;
    private Context context;
    /**
     * Holds the product being bound and is only used within getView.
     */
    private Product product;
    private ArrayList<Product> products;
    private Currency currency;
    /**
     * Null until the first filter pass; from then on it is the fixed source that every pass
     * filters.
     */
    private ArrayList<Product> originalProducts;
    private final Object lock = new Object();
    private ProductFilter filter;

    public ProductAdapter(Activity context, ArrayList<Product> products, Currency currency) {
        this.context = context;
        inflater = context.getLayoutInflater();
        imageLoader = new UrlImageLoader(context);
        this.currency = currency;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        imageSize = displayMetrics.widthPixels;

        // The caller's list is kept by reference; a null list becomes empty so getCount gives 0.
        if (products != null) {
            this.products = products;
        } else {
            this.products = new ArrayList<Product>();
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Filter getFilter(){
        if (filter == null) {
            filter = new ProductFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.list_item_featured_products, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        product = products.get(position);
        holder.name.setText(product.getName());
        // The price is rounded to the nearest whole unit before formatting, so 12.5 shows as 13
        // and 12.4 as 12, and the formatted text fills the starting_at string.
        holder.startingAt.setText(context.getString(AppResources.Strings.starting_at, currency.format(Math.round(product.getPriceInfo().getPrice()))));
        // Tagging the image with this row's progress bar before display means a reused row never
        // keeps another row's bar in its tag.
        holder.image.setTag(holder.progressBar);
        imageLoader.display(product.getImage(), holder.image, AppResources.Drawable.placeholder_featured, imageSize);
        // INVISIBLE rather than GONE keeps the marker's space in every row.
        holder.comingSoon.setVisibility(product.isComingSoon() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalProducts == null) {
                synchronized (lock) {
                    originalProducts = new ArrayList<Product>(products);
                }
            }

            // A null or empty prefix yields a new copy of the full product list.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<Product> list = new ArrayList<Product>(originalProducts);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Product> values;

                synchronized (lock) {
                    values = new ArrayList<Product>(originalProducts);
                }

                int count = values.size();
                ArrayList<Product> newValues = new ArrayList<Product>();

                for (int i = 0; i < count; i++) {
                    // Case is ignored by lowercasing both sides; a product matches on the start of
                    // its full name or of any space-separated word, so "case" matches "Phone
                    // Case". The break keeps a product from being added once per matching word.
                    final String value = values.get(i).getName().toString().toLowerCase();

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
            // An empty result calls notifyDataSetInvalidated; any other result calls
            // notifyDataSetChanged.
            products = (ArrayList<Product>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public static class ViewHolder {
        public ImageViewSquare image;
        public ImageView comingSoon;
        public TextView name, startingAt;
        public View progressBar;

        public ViewHolder(View v) {
            image = (ImageViewSquare) v.findViewById(AppResources.Id.imageview_image);
            comingSoon = (ImageView) v.findViewById(AppResources.Id.imageview_coming_soon);
            name = (TextView) v.findViewById(AppResources.Id.textview_product_name);
            startingAt = (TextView) v.findViewById(AppResources.Id.textview_starting_at);
            progressBar = v.findViewById(AppResources.Id.progressbar);
        }
    }
}
