/*
 * Feeds a ViewPager with one page per product image whose type list includes "AppDetails", matched
 * ignoring case. Each page is inflated in instantiateItem, added to the pager and returned as its
 * own key object, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import print.io.beans.Product;

public class ProductImagePagerAdapter extends PagerAdapter {
	private ArrayList<String> imageUrls;
    private LayoutInflater inflater;
	private Context context;
    private UrlImageLoader imageLoader;
    private ImageView.ScaleType scaleType;

	public ProductImagePagerAdapter(Context context, Product product, ImageView.ScaleType scaleType) {
		this.context = context;
        this.scaleType = scaleType;
        inflater = LayoutInflater.from(this.context);
        imageLoader = new UrlImageLoader(context);
        imageUrls = new ArrayList<String>();
        // A null product gives zero pages, and an image listing "AppDetails" more than once is
        // added once per listing.
        if(product != null) {
            for (Product.ProductImage image : product.getProductImage()) {
                for (String type : image.getTypes()) {
                    if (type.equalsIgnoreCase("AppDetails")) {
                        imageUrls.add(image.getUrl());
                    }
                }
            }
        }
	}
	
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return (imageUrls.size());
    }

    @Override
    public Object instantiateItem(View view, int position) {
        final View imageLayout = inflater.inflate(AppResources.Layout.view_pager_item_product_details, null);
        final ImageView imageView = (ImageView) imageLayout.findViewById(AppResources.Id.imageview_product_details);
        imageView.setScaleType(scaleType);
        // The progress view is stored as the image view's tag before the load starts.
        imageView.setTag(imageLayout.findViewById(AppResources.Id.progress));
        // The URL at this position is loaded with 1000 as the size argument, and the constructor's
        // scaleType applies to every page.
        imageLoader.display(imageUrls.get(position), imageView, AppResources.Drawable.viewpager_place_holder, 1000);
        ((ViewPager) view).addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
