/*
 * Fills a grid of product build options, each cell showing a preview image and how many photos
 * that option takes. Only the first cell can take a special path: when PIO reports a passed image
 * thumb and holds image URLs, and the option's image URL names one of four print products, the
 * image view gets a fixed size chosen by shape and product and shows the first passed image
 * decoded from a file. Every other case loads the option's image URL through UrlImageLoader,
 * stretched with FIT_XY. The photo label counts the build infos of the option's first build info
 * space, minus one when a design entry is among them.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import print.io.PIO;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildOption;

public class PhoneCaseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private UrlImageLoader imageLoader;
    private Context context;
    private ArrayList<ProductBuildOption> options;

    public PhoneCaseAdapter(Context context, ArrayList<ProductBuildOption> options) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new UrlImageLoader(context);
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.grid_phone_case, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // The image view takes this row's progress view as its tag before any image is loaded, so
        // a recycled view never keeps an earlier row's indicator.
        holder.image.setTag(holder.progress);
        // A recycled view may carry the first cell's fixed size; every cell starts from the layout's.
        holder.image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.image.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // All four tests must pass, namely PIO's thumb flag, position 0, and a non-null, non-empty
        // image URL array; otherwise the plain load at the bottom runs.
        if(PIO.isPassedImageThumb() && position == 0 && PIO.getImageUrls() != null && PIO.getImageUrls().length > 0) {
            // Lowercased once so every token test below ignores case.
            String selectedProductImage = options.get(position).getImageUrl().toLowerCase();
            if(selectedProductImage.contains("canvaswraps") ||
                    selectedProductImage.contains("framedprints") ||
                    selectedProductImage.contains("acrylicprints") ||
                    selectedProductImage.contains("metalprints")
                    ) {
                // Only the first passed image path is used.
                String passedImagePath = PIO.getImageUrls()[0];

                // Fixed view sizes per shape and product type; a URL that matches no branch keeps
                // the layout's own size.
                if (selectedProductImage.contains("rectangle")) {
                    if (selectedProductImage.contains("canvaswraps")) {
                        holder.image.getLayoutParams().height = 111;
                        holder.image.getLayoutParams().width = 157;
                    } else if (selectedProductImage.contains("framedprints")) {
                        holder.image.getLayoutParams().height = 121;
                        holder.image.getLayoutParams().width = 164;
                    } else if (selectedProductImage.contains("acrylicprints") || selectedProductImage.contains("metalprints")) {
                        holder.image.getLayoutParams().height = 100;
                        holder.image.getLayoutParams().width = 157;
                    }
                } else if (selectedProductImage.contains("square")) {
                    if (selectedProductImage.contains("canvaswraps")) {
                        holder.image.getLayoutParams().height = 117;
                        holder.image.getLayoutParams().width = 117;
                    } else if (selectedProductImage.contains("framedprints")) {
                        holder.image.getLayoutParams().height = 129;
                        holder.image.getLayoutParams().width = 129;
                    } else if (selectedProductImage.contains("acrylicprints") || selectedProductImage.contains("metalprints")) {
                        holder.image.getLayoutParams().height = 148;
                        holder.image.getLayoutParams().width = 148;
                    }
                } else if (selectedProductImage.contains("panoramic")) {
                    if (selectedProductImage.contains("canvaswraps")) {
                        holder.image.getLayoutParams().height = 61;
                        holder.image.getLayoutParams().width = 177;
                    } else if (selectedProductImage.contains("acrylicprints") || selectedProductImage.contains("metalprints")) {
                        holder.image.getLayoutParams().height = 51;
                        holder.image.getLayoutParams().width = 177;
                    }
                } else if (selectedProductImage.contains("panoramatic")) {
                    // Any URL containing "panoramatic" gets this size whatever its product token.
                    holder.image.getLayoutParams().height = 75;
                    holder.image.getLayoutParams().width = 161;
                }

                Logger.debug("UI THREAD LOADING BITMAP!");
                // This cell decodes the file through decodeFile inside getView instead of calling
                // display, and the option's own URL is not loaded.
                holder.image.setImageBitmap(imageLoader.decodeFile(new File(passedImagePath)));
            } else {
                // The first cell gets the same URL load as every other cell when its URL names
                // none of the four print products.
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLoader.display(options.get(position).getImageUrl(),
                holder.image, AppResources.Drawable.icon_iphone, 400);
            }
        }
        else {
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLoader.display(options.get(position).getImageUrl(),
                    holder.image, AppResources.Drawable.icon_iphone, 400);
        }

        // Rows are inflated with a null parent and so carry no list layout params; this gives each
        // cell full width and wrapping height.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the first build info space is counted, and get(0) throws for an option that has no
        // spaces.
        int count = options.get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size();

        // A design entry is not a photo slot
        for (int i = 0; i < options.get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); i++) {
            // The break means at most one design entry is subtracted: four infos with two designs
            // give 3, not 2.
            if (options.get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(i).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
                count--;
                break;
            }
        }

        // Only counts above one take the plural string: 2 reads as "2 photos", while 1 and 0 both
        // use the singular.
        if (count > 1)
            holder.photosCount.setText(count + " " + context.getResources().getString(AppResources.Strings.photos));
        else holder.photosCount.setText(count + " " + context.getResources().getString(AppResources.Strings.photo));

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView photosCount;
        public View progress;

        public ViewHolder(View v) {
            image = (ImageView) v.findViewById(AppResources.Id.imageview_phone_case);
            photosCount = (TextView) v.findViewById(AppResources.Id.textview_phone_photos_count);
            progress = v.findViewById(AppResources.Id.progress);
        }
    }

}
