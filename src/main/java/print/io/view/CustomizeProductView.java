/*
 * Keeps one CustomizeProduct and renders it on each draw, first recomputing the fit scale and
 * centring offsets so that print coordinates, view coordinates and the saved globalScale agree.
 * Init records the product and starts the background and overlay downloads. Photos then enter
 * subimages through placeImage after a drop, or through onPhotoLoaded from the cache, and each
 * gets a centre-crop matrix lazily on its first draw. Hit testing maps view points back to print
 * coordinates for drop highlighting and double taps. A static reference lets other screens ask for
 * the current design bitmap, and release clears it again.
 */
package print.io.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import print.io.PIO;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.cart.CartItem;
import print.io.superactivities.SuperActivityCustomizeProduct;

import unnamed.AppResources;
import unnamed.UrlImageLoader;

/**
 * Draws a CustomizeProduct scaled into the view: background colour and image, the photos in the
 * subimages through their matrices (fullBitmap to slot coordinates times globalScale), then the
 * overlays. Photos come in by drag and drop or placement from the thumbnail strip; a double tap on
 * a filled subimage opens the crop editor in the edit layout. In preview (not editable) it shows
 * the cart item's saved product image instead.
 */
public class CustomizeProductView extends View {

    /** Called by UrlImageLoader. */
    public interface ProductCallback {
        /** On the UI thread, once the image is in the view. */
        void onLoaded();

        /**
         * Reported by the loader when an image cannot be fetched.
         */
        void onFailed();
    }

    /**
     * Told on the UI thread, through post, when the background or an overlay download fails.
     */
    public interface DownloadFailInterface {
        void onDownloadFailed();
    }

    /** The view of the customize screen that is open, for ActivityPreviewOnWall. */
    private static CustomizeProductView current;

    /**
     * Null until init; the methods that read it return early, or return -1, while it is null.
     */
    private CustomizeProduct product;
    /**
     * Holds the crop editor; when it is null a double tap opens nothing.
     */
    private RelativeLayout editLayout;
    private CartItem cartItem;
    /**
     * False means preview: touches are ignored and onDraw only shows productBitmap.
     */
    private boolean editable;
    /**
     * -2 means no colour fill behind the background; any other int is drawn as an ARGB colour, and
     * -1 is opaque white, so it cannot serve as the marker.
     */
    private int selectedColor = -2;
    /**
     * Set from the loader callback on the UI thread and drawn stretched over the whole product.
     */
    private Bitmap background;
    /**
     * In preview this is the decoded saved image; when editable it is the last render made by
     * getProductBitmap.
     */
    private Bitmap productBitmap;
    /**
     * Index into the subimages of the current drop target, or -1 for none.
     */
    private int highlighted = -1;
    /**
     * While a thumbnail is held, empty slots are tinted lighter to show where it can go.
     */
    private boolean thumbnailPressed;
    private DownloadFailInterface downloadFailInterface;
    /**
     * Created only for editable views; release drops it.
     */
    private UrlImageLoader imageLoader;
    /** view pixels per print pixel, and where the product starts in the view */
    private float scale;
    private float offsetX;
    private float offsetY;
    /**
     * Bitmap filtering and anti-aliasing smooth the scaled photos, background and overlays.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the colour fill and the slot tints; its colour is set before each use.
     */
    private final Paint fill = new Paint();
    private final GestureDetector gestureDetector;

    public CustomizeProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a double tap acts; onDown returns true so the detector keeps receiving the
        // gesture's later events and can see the second tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // subimageAt returns -1 for a null product, so the next line needs no null check
                // of its own.
                int i = subimageAt(e.getX(), e.getY());
                if (i != -1 && product.getSubimages().get(i).fullBitmap != null && editLayout != null) {
                    openEditor(product.getSubimages().get(i));
                }
                return true;
            }
        });
    }

    public static Bitmap getCurrentProductBitmap() {
        return current == null ? null : current.getProductBitmap();
    }

    public void init(RelativeLayout root, CustomizeProduct product, RelativeLayout editLayout, CartItem cartItem,
            boolean editable, int selectedColor, int selectedColorType, boolean frontSide) {
        // The view most recently initialised becomes current; release clears it only if it is
        // still this one.
        current = this;
        this.product = product;
        this.editLayout = editLayout;
        this.cartItem = cartItem;
        this.editable = editable;
        this.selectedColor = selectedColor;
        // Preview stops here, so no loader is made and no downloads start.
        if (!editable) {
            setBitmapForOderSide(frontSide);
            return;
        }
        imageLoader = new UrlImageLoader(getContext());
        // A null overlay marks the background in loadImage's callback.
        loadImage(product.getBackgroundUrl(), null);
        for (CustomizeProductOverlay overlay : product.getOverlays()) {
            loadImage(overlay.getOverlayImageUrl(), overlay);
        }
        // This returns false until the view has been measured; onSizeChanged repeats it later.
        layoutProduct();
    }

    /** A new design starts with empty subimages. */
    public void prepareNewProduct() {
        resetSubimages();
    }

    /** Runs on a download thread once <id>.jpg is in the photo cache: fills the subimages that wait for it. */
    public void onPhotoLoaded(int id) {
        // A callback can arrive before init, and then there is nothing to fill.
        if (product == null) {
            return;
        }
        // The file is named by the photo id plus .jpg, in the app's external pictures folder.
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), id + ".jpg");
        for (CustomizeProductSubimage subimage : product.getSubimages()) {
            // Only restored slots qualify: marked populated, holding photo data with this id, and
            // still without a bitmap. Several slots with the same photo are all filled from the
            // one file.
            if (subimage.isPopulated && subimage.fullBitmap == null && subimage.photoData != null
                    && subimage.photoData.getId() == id) {
                // decoded at the saved sample size so the saved matrix still fits
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, subimage.bitmapManagerScale);
                // decodeFile returns null for an unreadable file, which leaves the slot empty so
                // isComplete stays false.
                subimage.fullBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
        }
        // postInvalidate is used instead of invalidate because this runs off the UI thread.
        postInvalidate();
    }

    public void onThumbnailPressed() {
        thumbnailPressed = true;
        invalidate();
    }

    public void onThumbnailReleased() {
        thumbnailPressed = false;
        invalidate();
    }

    /** Highlights the subimage under the raw screen point; true when a drop would land there. */
    public boolean updateDropTarget(PointF rawPoint) {
        // Drag coordinates are raw screen positions; subtracting the view's own screen origin
        // gives the view coordinates that subimageAt expects.
        int[] location = new int[2];
        getLocationOnScreen(location);
        highlighted = subimageAt(rawPoint.x - location[0], rawPoint.y - location[1]);
        invalidate();
        return highlighted != -1;
    }

    public void dropImage(ImageView image, SuperActivityCustomizeProduct.ThumbnailHolder holder) {
        // placeImage reads the index set by the last updateDropTarget, so the highlight is cleared
        // only afterwards.
        placeImage(image, holder);
        highlighted = -1;
        invalidate();
    }

    /**
     * Puts the holder's photo into the highlighted subimage, decoded from the image's tag
     * Bundle{"path": cached file, "scale": sample size}.
     */
    public void placeImage(ImageView image, SuperActivityCustomizeProduct.ThumbnailHolder holder) {
        // Without a valid highlight or a Bundle tag, the photo is not placed.
        if (product == null || highlighted < 0 || highlighted >= product.getSubimages().size()
                || !(image.getTag() instanceof Bundle)) {
            return;
        }
        Bundle tag = (Bundle) image.getTag();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A missing or zero scale becomes 1, full size; for example, scale 4 decodes a 4000x3000
        // file at 1000x750.
        options.inSampleSize = Math.max(1, tag.getInt("scale"));
        Bitmap bitmap = BitmapFactory.decodeFile(tag.getString("path"), options);
        if (bitmap == null) {
            return;
        }
        CustomizeProductSubimage subimage = product.getSubimages().get(highlighted);
        subimage.clear();
        subimage.fullBitmap = bitmap;
        // The sample size is kept so that onPhotoLoaded can later decode at the same size and a
        // saved matrix still matches.
        subimage.bitmapManagerScale = options.inSampleSize;
        subimage.photoData = holder.photo;
        // The photo's size is recorded as decoded, not as stored in the file.
        subimage.photoData.setWidth(bitmap.getWidth());
        subimage.photoData.setHeight(bitmap.getHeight());
        subimage.isPopulated = true;
        invalidate();
    }

    /** Any index outside the subimages (the caller passes size()) clears the highlight. */
    public void setHighlightedSubimage(int i) {
        // Anything outside 0 to size-1, such as size() itself, and any call before init, gives -1.
        highlighted = (product != null && i >= 0 && i < product.getSubimages().size()) ? i : -1;
        invalidate();
    }

    public void resetSubimages() {
        if (product != null) {
            for (CustomizeProductSubimage subimage : product.getSubimages()) {
                subimage.clear();
            }
        }
        highlighted = -1;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** Brings globalScale and every filled subimage's matrix up to date for toJson. */
    public void updateProduct() {
        // Without a laid-out view the scale is 0 and fit would give zero-size matrices, so nothing
        // is done.
        if (product == null || !layoutProduct()) {
            return;
        }
        for (CustomizeProductSubimage subimage : product.getSubimages()) {
            // Matrices that are already set, by an earlier fit or restored with the product, are
            // kept.
            if (subimage.fullBitmap != null && !subimage.isMatrixInitialized) {
                fit(subimage);
            }
        }
    }

    public CustomizeProduct getProduct() {
        return product;
    }

    public boolean isComplete() {
        if (product == null) {
            return false;
        }
        // An empty subimage list counts as complete.
        for (CustomizeProductSubimage subimage : product.getSubimages()) {
            if (subimage.fullBitmap == null) {
                return false;
            }
        }
        return true;
    }

    /** The design at view size; in preview the saved product image of the side shown. */
    public Bitmap getProductBitmap() {
        if (editable && product != null && layoutProduct()) {
            // Each call makes a new bitmap sized to the product at the current scale, without the
            // centring offsets; for example, print 2000x1000 at scale 0.5 gives 1000x500. Math.max
            // keeps each side at least 1, since createBitmap rejects zero.
            productBitmap = Bitmap.createBitmap(Math.max(1, Math.round(product.getPrintWidth() * scale)),
                    Math.max(1, Math.round(product.getPrintHeight() * scale)), Bitmap.Config.ARGB_8888);
            drawProduct(new Canvas(productBitmap));
        }
        return productBitmap;
    }

    /** Preview: shows the cart item's saved front or back image. */
    public void setBitmapForOderSide(boolean frontSide) {
        if (cartItem != null) {
            String path = frontSide ? cartItem.getProductImage() : cartItem.getProductImageBack();
            // A null or empty path leaves no image, as does an unreadable file; onDraw then draws
            // nothing.
            productBitmap = (path == null || path.equals("")) ? null : BitmapFactory.decodeFile(path);
        }
        invalidate();
    }

    public void setDownloadFailInterface(DownloadFailInterface downloadFailInterface) {
        this.downloadFailInterface = downloadFailInterface;
    }

    public void release() {
        // Another view may have become current since; that one is left alone.
        if (current == this) {
            current = null;
        }
        background = null;
        productBitmap = null;
        imageLoader = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means a new fit scale, which also rescales the saved matrices.
        layoutProduct();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Preview views take no touches; editable ones pass every event to the double-tap
        // detector.
        return editable && gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!editable) {
            if (productBitmap != null && !productBitmap.isRecycled()) {
                // Letterboxed fit: a 300x300 image in a 600x400 view gives s = 1.333, so it is
                // drawn 400x400 from (100, 0) to (500, 400).
                float s = Math.min(getWidth() / (float) productBitmap.getWidth(),
                        getHeight() / (float) productBitmap.getHeight());
                float left = (getWidth() - productBitmap.getWidth() * s) / 2;
                float top = (getHeight() - productBitmap.getHeight() * s) / 2;
                canvas.drawBitmap(productBitmap, null, new RectF(left, top, getWidth() - left, getHeight() - top), paint);
            }
            return;
        }
        // The layout is redone on every draw, so scale and offsets match the current size.
        if (product == null || !layoutProduct()) {
            return;
        }
        canvas.save();
        // Everything below is drawn in product coordinates times scale, with the product centred
        // in the view.
        canvas.translate(offsetX, offsetY);
        drawProduct(canvas);
        ArrayList<CustomizeProductSubimage> subimages = product.getSubimages();
        for (int i = 0; i < subimages.size(); i++) {
            CustomizeProductSubimage subimage = subimages.get(i);
            if (i == highlighted) {
                // The drop target is tinted blue whether it is filled or not; other filled slots
                // get no tint.
                fill.setColor(0x663399FF);
            } else if (subimage.fullBitmap == null) {
                // empty slots, lighter while a thumbnail is held
                fill.setColor(thumbnailPressed ? 0x55FFFFFF : 0x33000000);
            } else {
                continue;
            }
            // Tints are drawn after drawProduct, so they sit above the overlays.
            canvas.drawRect(subimage.left * scale, subimage.top * scale, subimage.right * scale,
                    subimage.bottom * scale, fill);
        }
        canvas.restore();
    }

    private void drawProduct(Canvas canvas) {
        // Product bounds in view pixels from the origin; the caller applies any offset.
        RectF bounds = new RectF(0, 0, product.getPrintWidth() * scale, product.getPrintHeight() * scale);
        if (selectedColor != -2) {
            fill.setColor(selectedColor);
            canvas.drawRect(bounds, fill);
        }
        if (background != null) {
            canvas.drawBitmap(background, null, bounds, paint);
        }
        for (CustomizeProductSubimage subimage : product.getSubimages()) {
            if (subimage.fullBitmap == null) {
                continue;
            }
            // A new photo gets its centre-crop matrix lazily, on its first draw.
            if (!subimage.isMatrixInitialized) {
                fit(subimage);
            }
            canvas.save();
            // The matrix maps bitmap pixels to view pixels relative to the slot, so the canvas
            // first moves to the slot corner and clips to the slot size; any part of the photo
            // outside the slot is cut off.
            canvas.translate(subimage.left * scale, subimage.top * scale);
            canvas.clipRect(0, 0, (subimage.right - subimage.left) * scale, (subimage.bottom - subimage.top) * scale);
            canvas.drawBitmap(subimage.fullBitmap, subimage.matrix, paint);
            canvas.restore();
        }
        // Overlays come last, stretched over the whole product, so they cover the photos and the
        // background.
        for (CustomizeProductOverlay overlay : product.getOverlays()) {
            if (overlay.bitmap != null) {
                canvas.drawBitmap(overlay.bitmap, null, bounds, paint);
            }
        }
    }

    /**
     * Fits the product into the view and makes globalScale that scale; saved matrices made at
     * another globalScale are scaled along. False while the view or product has no size.
     */
    private boolean layoutProduct() {
        if (product == null || getWidth() == 0 || getHeight() == 0 || product.getPrintWidth() <= 0
                || product.getPrintHeight() <= 0) {
            return false;
        }
        // This is the largest uniform scale that fits; for example, print 2000x1000 in a 1000x800
        // view gives min(0.5, 0.8) = 0.5, offsetX 0 and offsetY (800 - 500) / 2 = 150.
        float s = Math.min(getWidth() / (float) product.getPrintWidth(), getHeight() / (float) product.getPrintHeight());
        float old = product.getGlobalScale();
        // A saved globalScale of 0 or less counts as unset. Otherwise each matrix is scaled by new
        // over old, so going from 0.5 to 0.25 halves it and photos keep their place and crop
        // within the slot.
        if (old > 0 && old != s) {
            for (CustomizeProductSubimage subimage : product.getSubimages()) {
                if (subimage.matrix != null) {
                    subimage.matrix.postScale(s / old, s / old);
                }
            }
        }
        product.setGlobalScale(s);
        scale = s;
        offsetX = (getWidth() - product.getPrintWidth() * s) / 2;
        offsetY = (getHeight() - product.getPrintHeight() * s) / 2;
        return true;
    }

    /** Centre-crops the photo into its slot. */
    private void fit(CustomizeProductSubimage subimage) {
        // Slot size in view pixels.
        float width = scale * (subimage.right - subimage.left);
        float height = scale * (subimage.bottom - subimage.top);
        int bitmapWidth = subimage.fullBitmap.getWidth();
        int bitmapHeight = subimage.fullBitmap.getHeight();
        // The larger ratio makes the photo cover the whole slot. For a 200x150 slot and an 800x400
        // bitmap, zoom is max(0.25, 0.375) = 0.375, giving a 300x150 image shifted by (200 - 300)
        // / 2 = -50 in x and 0 in y, which trims equal parts from both sides.
        float zoom = Math.max(width / bitmapWidth, height / bitmapHeight);
        subimage.matrix = new Matrix();
        subimage.matrix.setScale(zoom, zoom);
        subimage.matrix.postTranslate((width - zoom * bitmapWidth) / 2, (height - zoom * bitmapHeight) / 2);
        // This flag makes drawProduct, updateProduct and openEditor skip fitting the slot again.
        subimage.isMatrixInitialized = true;
    }

    /** Index of the subimage under a view point, the topmost first; -1 for none. */
    private int subimageAt(float x, float y) {
        // scale stays 0 until the first successful layout, and dividing by it would give no usable
        // point.
        if (product == null || scale == 0) {
            return -1;
        }
        // Undoes the centring offset and the scale to get print coordinates, the units of left,
        // top, right and bottom.
        float px = (x - offsetX) / scale;
        float py = (y - offsetY) / scale;
        ArrayList<CustomizeProductSubimage> subimages = product.getSubimages();
        // The search starts from the last slot, which is drawn last, so overlapping slots give the
        // one on top. Right and bottom edges are excluded, so a shared edge belongs to one slot
        // only.
        for (int i = subimages.size() - 1; i >= 0; i--) {
            CustomizeProductSubimage s = subimages.get(i);
            if (px >= s.left && px < s.right && py >= s.top && py < s.bottom) {
                return i;
            }
        }
        return -1;
    }

    /** Loads the background (overlay == null) or an overlay image by URL. */
    private void loadImage(String url, final CustomizeProductOverlay overlay) {
        // An unattached ImageView serves only as the loader's target; the bitmap is read back from
        // its drawable.
        final ImageView target = new ImageView(getContext());
        imageLoader.displayImage(url, target, 0, 0, new ProductCallback() {
            @Override
            public void onLoaded() {
                // posted behind UrlImageLoader's own setImageBitmap
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A drawable other than a BitmapDrawable, or none at all, leaves the image
                        // unset without reporting a failure.
                        if (target.getDrawable() instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) target.getDrawable()).getBitmap();
                            // background and the overlay bitmaps are written only here, on the UI
                            // thread, where onDraw reads them.
                            if (overlay == null) {
                                background = bitmap;
                            } else {
                                overlay.bitmap = bitmap;
                            }
                            invalidate();
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure is dropped when no listener is registered.
                        if (downloadFailInterface != null) {
                            downloadFailInterface.onDownloadFailed();
                        }
                    }
                });
            }
        });
    }

    private void openEditor(CustomizeProductSubimage subimage) {
        // The editor needs a matrix even if the slot has not been drawn yet.
        if (!subimage.isMatrixInitialized) {
            fit(subimage);
        }
        final TouchImageView touchImageView = (TouchImageView) editLayout.findViewById(AppResources.Id.touchimageview_edit_image);
        touchImageView.setImage(subimage, scale, false, selectedColor);
        // The rotate control appears only when PIO allows rotation in the crop screen.
        editLayout.findViewById(AppResources.Id.textview_rotate).setVisibility(
                PIO.isRotateAllowedInCropScreen() ? View.VISIBLE : View.GONE);
        editLayout.findViewById(AppResources.Id.textview_rotate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                touchImageView.rotate();
            }
        });
        editLayout.findViewById(AppResources.Id.textview_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor(touchImageView, true);
            }
        });
        // back while editing discards the edit
        ((SuperActivityCustomizeProduct) getContext()).setBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor(touchImageView, false);
            }
        });
        // The edit layout stays visible until save or back calls closeEditor.
        editLayout.setVisibility(View.VISIBLE);
    }

    private void closeEditor(TouchImageView touchImageView, boolean save) {
        // Save and back differ only in which TouchImageView call ends the edit.
        if (save) {
            touchImageView.getCroppedBitmap();
        } else {
            touchImageView.discardChanges();
        }
        // Either way the layout is hidden, the activity's back handling is set back to null, and
        // the product is redrawn.
        editLayout.setVisibility(View.GONE);
        ((SuperActivityCustomizeProduct) getContext()).setBackClickListener(null);
        invalidate();
    }
}
