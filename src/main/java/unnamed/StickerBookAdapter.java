/*
 * Lays out sticker pages, each showing a customer image under the product's overlay, together with
 * its quantity. Early binds register pre-draw listeners that record the measured sizes of the
 * sticker and overlay views and then rebind the list. Once the sticker size is known, it sets the
 * product's global scale and counts down the latch passed in. Once the overlay size is known, the
 * overlay image is loaded once and scaled to fit. Each page then renders its full bitmap through
 * its own matrix into a view-sized bitmap, which is cached on the page and reused by later binds.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.view.CustomizeProductView;
import print.io.view.ImageViewBookProducts;

public class StickerBookAdapter extends BaseAdapter {

    /**
     * Zero until the first pre-draw measurement; getView treats zero as not yet measured.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int overlayWidth = 0;
    private int overlayHeight = 0;
    /**
     * Counted down when the sticker view first has a non-zero size, so code waiting on it can then
     * read the sizes and the global scale.
     */
    private final CountDownLatch latch;
    private LayoutInflater inflater;
    private ArrayList<CustomizeProductSubimage> subimages;
    private UrlImageLoader imageLoader;
    /**
     * Static so that StickerBookViewHolder can read them; each new adapter overwrites them for
     * every instance, and an adapter must exist before any holder is built.
     */
    static ProductBuildInfo designInfo;
    static ProductBuildInfo imageInfo;
    private CustomizeProduct product;
    /**
     * Makes the overlay download start at most once per adapter; it stays false even after a
     * failed load.
     */
    private boolean overlayPending = true;

    public StickerBookAdapter(Activity context, CustomizeProduct product, ArrayList<CustomizeProductSubimage> subimages, int numPages, CountDownLatch latch) {
        this.inflater = context.getLayoutInflater();
        this.subimages = subimages;

        designInfo = product.getProductInfoDesign();
        imageInfo = product.getProductInfoImage();

        this.imageLoader = new UrlImageLoader(context);
        this.product = product;
        this.latch = latch;
    }

    /**
     * Sticker and overlay sizes read 0 until their views have been measured.
     */
    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getOverlayWidth() {
        return overlayWidth;
    }

    public int getOverlayHeight() {
        return overlayHeight;
    }

    public ArrayList<CustomizeProductSubimage> getSubimages() {
        return subimages;
    }

    public void release() {
        imageLoader.clearCache();
        imageLoader = null;
    }

    public int getCount() {
        return subimages.size();
    }

    public Object getItem(int position) {
        return subimages.get(position);
    }

    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        final StickerBookViewHolder holder;

        if (rowView == null) {
            rowView = inflater.inflate(AppResources.Layout.list_item_stickerbook, null);

            holder = new StickerBookViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (StickerBookViewHolder)convertView.getTag();
        }

        // Each page's quantity is set on every bind, before any of the early returns below.
        holder.quantityText.setText("Qty " + subimages.get(position).quantity);

        Log.i(StickerBookAdapter.class.getName(), "-----------getView Set bitmap on imageView " + "position=" + position + "  url="
                + subimages.get(position).photoData.getImageUrl());

        // Every bind made before the first draw adds a listener of its own on its row's sticker
        // view.
        if (imageWidth == 0 || imageHeight == 0) {
            holder.stickerImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    imageWidth = holder.stickerImage.getMeasuredWidth();
                    imageHeight = holder.stickerImage.getMeasuredHeight();

                    Log.i(StickerBookAdapter.class.getName(), "getView onPreDraw imageView width=" + imageWidth + " height=" + imageHeight);

                    // The smaller ratio keeps the whole print region inside the view: a 600×400
                    // view over a 1200×1000 region gives 0.5 and 0.4, so 0.4.
                    float scaleWidth = imageWidth / (float) (imageInfo.getX2() - imageInfo.getX1());
                    float scaleHeight = imageHeight / (float) (imageInfo.getY2() - imageInfo.getY1());
                    float globalScale = Math.min(scaleWidth, scaleHeight);
                    product.setGlobalScale(globalScale);

                    // release the latch only once the view has a real size
                    if (imageWidth != 0 && imageHeight != 0) {
                        latch.countDown();
                    }

                    // Removing the listener limits it to one measurement, and the rebind lets
                    // every row use the new size.
                    holder.stickerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    notifyDataSetChanged();
                    return true;
                }
            });

            holder.progress.setVisibility(View.VISIBLE);

        }

        // The overlay view is measured the same way, and the overlay load below waits for that
        // size.
        if (overlayHeight == 0 || overlayWidth == 0) {
            holder.overlayImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    overlayWidth = holder.overlayImage.getMeasuredWidth();
                    overlayHeight = holder.overlayImage.getMeasuredHeight();

                    Log.i(StickerBookAdapter.class.getName(), "getView onPreDraw overlayView width=" + overlayWidth + " height=" + overlayHeight);

                    holder.overlayImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    notifyDataSetChanged();
                    return true;
                }
            });

        }

        if (overlayHeight != 0 && overlayWidth != 0) {

            if (overlayPending){
                overlayPending = false;
                imageLoader.displayImage(designInfo.getOverlayImageUrl(), holder.overlayImage, 0, 0, new CustomizeProductView.ProductCallback() {

                    @Override
                    public void onLoaded() {
                        if (holder.overlayImage.getDrawable() != null) {
                            // The loaded drawable is rescaled with filtering to the measured
                            // overlay size and kept on the product's first overlay, which every
                            // row then shows.
                            product.getOverlays().get(0).bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) holder.overlayImage.getDrawable()).getBitmap(), overlayWidth, overlayHeight, true);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }

            if (product.getOverlays().get(0).bitmap != null) {
                holder.overlayImage.setImageBitmap(product.getOverlays().get(0).bitmap);
            }
        }

        if (imageWidth != 0 && imageHeight != 0) {

            // A page whose full image hasn't arrived yet shows the spinner and an empty view, and
            // a later rebind fills it.
            if (subimages.get(position).fullBitmap == null) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.stickerImage.setImageDrawable(null);
                Log.i(StickerBookAdapter.class.getName(), "getView Bitmap on position=" + position + "is NULL");
                return rowView;
            }

            // An already rendered page reuses its cached bitmap with an identity matrix, since its
            // matrix is already baked into the pixels.
            if (subimages.get(position).bitmap != null) {
                holder.progress.setVisibility(View.GONE);
                holder.stickerImage.setImageMatrix(new Matrix());
                holder.stickerImage.setImageBitmap(subimages.get(position).bitmap);
                return rowView;
            }

            // On the first render of a page, the view is laid out at the measured size and drawn
            // into a fresh bitmap, capturing the full image as moved by the page's matrix. The
            // next bind then takes the cached branch above.
            if (subimages.get(position).isMatrixInitialized) {

                holder.progress.setVisibility(View.GONE);

                holder.stickerImage.setScaleType(ImageView.ScaleType.MATRIX);
                holder.stickerImage.setImageMatrix(new Matrix());
                holder.stickerImage.setImageMatrix(subimages.get(position).matrix);
                holder.stickerImage.setImageBitmap(subimages.get(position).fullBitmap);
                subimages.get(position).bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(subimages.get(position).bitmap);
                holder.stickerImage.layout(0, 0, imageWidth, imageHeight);
                holder.stickerImage.draw(c);

                // The page records the print-region bounds it was rendered for.
                subimages.get(position).left = imageInfo.getX1();
                subimages.get(position).right = imageInfo.getX2();
                subimages.get(position).top = imageInfo.getY1();
                subimages.get(position).bottom = imageInfo.getY2();
            }
        }

        // A page that has a full image but neither a cached bitmap nor an initialised matrix comes
        // back without a new image.
        return rowView;
    }

    public static class StickerBookViewHolder {
        public ProgressBar progress;
        public ImageViewBookProducts overlayImage;
        public ImageViewBookProducts stickerImage;
        public TextView quantityText;

        public StickerBookViewHolder(View rowView) {
            stickerImage = (ImageViewBookProducts) rowView.findViewById(AppResources.Id.imageview_stickerbook);
            // These setters read the static build infos written by the adapter constructor.
            stickerImage.setBuildInfo(imageInfo);
            overlayImage = (ImageViewBookProducts) rowView.findViewById(AppResources.Id.imageview_overlay);
            overlayImage.setBuildInfo(designInfo);
            quantityText = (TextView) rowView.findViewById(AppResources.Id.textview_quantity);
            progress = (ProgressBar) rowView.findViewById(AppResources.Id.image_progress);
        }

    }

}
