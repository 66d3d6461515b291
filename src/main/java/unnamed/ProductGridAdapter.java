/*
 * Binds products to grid cells showing a name, a price label, a grid image and a coming-soon
 * marker, with no filtering. The price label takes one of two forms: below one unit it uses the
 * under_1 string with a formatted "1"; otherwise it shows the price cut down to a whole number and
 * followed by "+".
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.view.ImageViewAspectRatio;

public class ProductGridAdapter extends BaseAdapter {

    private int imageWidth;
    private LayoutInflater inflater;
    private UrlImageLoader imageLoader;
    private Context context;
    /**
     * Holds only the product being bound in the current getView call.
     */
    private Product product;
    private ArrayList<Product> products;
    private Currency currency;

    public ProductGridAdapter(Activity context, ArrayList<Product> products, Currency currency) {
        this.context = context;
        inflater = context.getLayoutInflater();
        imageLoader = new UrlImageLoader(context);
        this.currency = currency;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Half the screen width in pixels, passed as the size argument of every grid image load.
        imageWidth = displayMetrics.widthPixels / 2;

        // A null list becomes empty so getCount returns 0; a non-null one is used without copying.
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
            convertView = inflater.inflate(AppResources.Layout.list_item_all_products, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        product = products.get(position);
        holder.name.setText(product.getName());
        // Prices below 1, such as 0.5, give the under_1 text.
        if (product.getPriceInfo().getPrice() < 1) {
            holder.startingAt.setText(context.getResources().getString(AppResources.Strings.under_1, currency.format("1")));
        } else {
            // The cast truncates rather than rounds, so 12.99 is formatted as "12" and shown with
            // a trailing "+".
            holder.startingAt.setText("" + currency.format(String.valueOf((int) product.getPriceInfo().getPrice())) + "+");
        }

        // Set before display so a recycled cell's image never keeps another cell's progress bar as
        // its tag.
        holder.image.setTag(holder.progressBar);
        imageLoader.display(product.getGridImage(), holder.image, AppResources.Drawable.placeholder_all_products, imageWidth);
        holder.comingSoon.setVisibility(product.isComingSoon() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public static class ViewHolder {
        public ImageViewAspectRatio image;
        public ImageView comingSoon;
        public TextView name, startingAt;
        public View progressBar;

        public ViewHolder(View v) {
            image = (ImageViewAspectRatio) v.findViewById(AppResources.Id.imageview_image);
            comingSoon = (ImageView) v.findViewById(AppResources.Id.imageview_coming_soon);
            name = (TextView) v.findViewById(AppResources.Id.textview_product_name);
            startingAt = (TextView) v.findViewById(AppResources.Id.textview_starting_at);
            progressBar = v.findViewById(AppResources.Id.progressbar);
        }
    }
}
