/*
 * Uploads the photos used in the cart's customized products on an Android background thread and
 * turns the cart into order items whose images point at the uploaded URLs. onPreExecute counts the
 * subimages in all customize strings into totalCount and resolves the pictures directory, then
 * doInBackground runs buildOrderItems, which splits some products per subimage, uploads each
 * subimage file and any locally saved preview with retries, and builds Image and OrderItem entries
 * from each product's exported canvas JSON. Progress is shared through the progress and totalCount
 * fields, which notifyProgress forwards to the Handler given to startWithHandler.
 * firstProductIndex and firstSubimageIndex let a run start partway through, and cancellation or a
 * third failed upload ends the run with null.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityShoppingCart;
import print.io.Constants;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.FileResult;
import print.io.beans.productvariants.Image;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

public class UploadImagesTask extends AsyncTask<String, Integer, ArrayList<OrderItem>> {

    /**
     * Cart items given by the caller; read in onPreExecute to count subimages and again in
     * buildOrderItems to build the order.
     */
    private ArrayList<CartItem> cartItems;
    private Context context;
    /**
     * Sum of subimage counts over all non-empty customize strings, set in onPreExecute; it is the
     * denominator of progress messages and is reset to 0 on cancellation.
     */
    private int totalCount = 0;
    /**
     * Number reported for the next successful upload; starting at 1 makes the first upload report
     * 1, and startWithHandler can move it to a resume position.
     */
    private int progress = 1;
    private OrderItem orderItem;
    private String variantString;
    private String sku;
    private ProductVariant variant;
    /**
     * Set in onPreExecute; each subimage is read from this directory as its photo id plus ".jpg",
     * so buildOrderItems depends on onPreExecute having run first.
     */
    private File imageDir;
    /**
     * Optional; gets an empty message with what 0 when an upload fails on its third attempt.
     */
    private Handler failureHandler;
    /**
     * 1-based positions where processing starts, in the customize strings and in a product's
     * subimages; both reset to 1 once used, so they only affect the first place they apply to.
     */
    public int firstProductIndex = 1;
    public int firstSubimageIndex = 1;
    /**
     * The what code put on every progress message.
     */
    private int messageWhat;

    private Handler progressHandler;

    public UploadImagesTask(ArrayList<CartItem> cartItems, Context context) {
        this.cartItems = cartItems;
        this.context = context;
    }

    /**
     * Values other than 1 make the run skip ahead, and startWithHandler turns them into the
     * starting progress number.
     */
    public UploadImagesTask(ArrayList<CartItem> cartItems, Context context, int firstProductIndex, int firstSubimageIndex) {
        this.cartItems = cartItems;
        this.context = context;
        this.firstProductIndex = firstProductIndex;
        this.firstSubimageIndex = firstSubimageIndex;
    }

    /**
     * Builds a blank canvas with the print size as strings, an optional fill color and a single
     * convert-to-jpg command; returns null if JSON building throws.
     */
    private JSONObject buildCanvasJson(String backgroundColor, int printWidth, int printHeight) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", "canvas");

            JSONObject settings = new JSONObject();
            settings.put("height", Integer.toString(printHeight));
            settings.put("width", Integer.toString(printWidth));
            // An empty string means no color was selected. The caller passes "#" plus hex, so for
            // example "#ffaabbcc" becomes "#aabbcc": substring(3) drops the "#" and the first two
            // hex digits.
            if (!backgroundColor.equals("")) {
                settings.put("color", "#" + backgroundColor.substring(3));
            }
            jsonObj.put("settings", settings);

            JSONArray commands = new JSONArray();
            JSONObject command = new JSONObject();
            JSONObject args = new JSONObject();
            args.put("format", "jpg");
            command.put("args", args);
            command.put("name", "convert");
            commands.put(command);
            jsonObj.put("commands", commands);
            return jsonObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the order items, or null when nothing was counted, when the task is cancelled, or
     * when an upload fails three times.
     */
    protected ArrayList<OrderItem> buildOrderItems(String... orderId) {
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
        // totalCount is 0 when onPreExecute found no subimages, when a parse failed late in its
        // count, or after cancellation, and the method then returns before touching the cart.
        if (totalCount == 0)
            return null;

        // Split products of this kind into one cart item per subimage, each with the subimage's quantity.
        ArrayList<CartItem> newCartItems = new ArrayList<CartItem>();
        for (CartItem cartItem : cartItems) {
            // Only the first customize string is split; each resulting cart item carries one
            // subimage, that subimage's quantity, and the price read from the item's variant JSON.
            if (cartItem.getProductId() == Constants.Products.prints) {
                String productString = cartItem.getCustomizeProductStringArray().get(0);
                if (productString != null) {
                    CustomizeProduct customizeProduct = null;
                    try {
                        customizeProduct = new CustomizeProduct(productString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (customizeProduct != null) {
                        ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
                        if (subimages != null) {
                            for (CustomizeProductSubimage subimage : subimages) {
                                // The copy keeps the id, print size, background, info image,
                                // design, global scale and overlays, so it differs from the source
                                // only in holding a single subimage.
                                CustomizeProduct newCustomizeProduct = new CustomizeProduct(customizeProduct.getId(), customizeProduct.getPrintWidth(),
                                        customizeProduct.getPrintHeight(), customizeProduct.getBackgroundUrl(), customizeProduct.getProductInfoImage(),
                                        customizeProduct.getProductInfoDesign());
                                newCustomizeProduct.setGlobalScale(customizeProduct.getGlobalScale());
                                for (CustomizeProductOverlay overlay : customizeProduct.getOverlays()) {
                                    newCustomizeProduct.getOverlays().add(overlay);
                                }
                                newCustomizeProduct.getSubimages().add(subimage);
                                ArrayList<String> customizeProductStringArray = new ArrayList<String>();
                                customizeProductStringArray.add(newCustomizeProduct.toJson().toString());
                                CartItem newItem = null;
                                try {
                                    newItem = new CartItem(cartItem.getProductId(), cartItem.getProductName(), cartItem.getProductImage(), cartItem.getProductImageBack(),
                                            subimage.quantity, new ProductVariant(new JSONObject(cartItem.getProductVariantString())).getPriceInfo().getPrice(),
                                            customizeProductStringArray, cartItem.getProductString(), cartItem.getProductVariantString(), cartItem.getSelectedColor(),
                                            cartItem.getSelectedColorType(), cartItem.getProductType());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // If the variant JSON cannot be parsed the new item is not built,
                                // and that subimage is left out of the order.
                                if (newItem != null) {
                                    newCartItems.add(newItem);
                                }
                            }
                        }
                    }
                }
            } else {
                // Items of other products pass through unchanged and keep their own customize
                // strings.
                newCartItems.add(cartItem);
            }
        }

        ArrayList<String> customizeProductStringArray;
        for (CartItem cartItem : newCartItems) {
            if (isCancelled()) {
                progress = 0;
                totalCount = 0;
                return null;
            }
            ArrayList<Image> images = new ArrayList<Image>();

            // For this group each subimage becomes its own customize string, so the loop below
            // treats it as a separate product. For example one string with three subimages gives
            // three strings of one subimage each.
            if (cartItem.getProductId() == 49 || cartItem.getProductId() == 50 || cartItem.getProductId() == 48
                    || cartItem.getProductId() == Constants.Products.magnetgram || cartItem.getProductId() == Constants.Products.metalMagnets
                    || (cartItem.getProductId() == Constants.Products.coasters && cartItem.getProductType() == 4)) {
                customizeProductStringArray = new ArrayList<String>();
                String productString = cartItem.getCustomizeProductStringArray().get(0);
                CustomizeProduct customizeProduct = null;
                try {
                    customizeProduct = new CustomizeProduct(productString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (customizeProduct != null) {
                    ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
                    if (subimages != null) {
                        for (CustomizeProductSubimage subimage : subimages) {
                            CustomizeProduct newCustomizeProduct = new CustomizeProduct(customizeProduct.getId(), customizeProduct.getPrintWidth(),
                                    customizeProduct.getPrintHeight(), customizeProduct.getBackgroundUrl(), customizeProduct.getProductInfoImage(),
                                    customizeProduct.getProductInfoDesign());
                            newCustomizeProduct.setGlobalScale(customizeProduct.getGlobalScale());
                            for (CustomizeProductOverlay overlay : customizeProduct.getOverlays()) {
                                newCustomizeProduct.getOverlays().add(overlay);
                            }
                            newCustomizeProduct.getSubimages().add(subimage);
                            customizeProductStringArray.add(newCustomizeProduct.toJson().toString());
                        }
                    }
                }
                // Each string here holds one subimage, so the resume position for these items is
                // carried by firstProductIndex alone.
                firstSubimageIndex = 1;
            } else {
                customizeProductStringArray = cartItem.getCustomizeProductStringArray();
                // Other products always start from their first customize string; only
                // firstSubimageIndex can skip ahead within them.
                firstProductIndex = 1;
            }

            // The product index is 1-based like the resume fields, while imageIndex numbers this
            // cart item's Image entries from 0.
            int customizeProductIndex = firstProductIndex;
            int imageIndex = 0;
            for (; customizeProductIndex <= customizeProductStringArray.size(); ++customizeProductIndex) {
                String productString = customizeProductStringArray.get(customizeProductIndex - 1);

                // Null or empty customize strings are skipped and add no images.
                if (productString == null || productString.equals(""))
                    continue;

                CustomizeProduct customizeProduct = null;
                try {
                    customizeProduct = new CustomizeProduct(productString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (customizeProduct != null) {
                    ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();

                    // Also 1-based, starting at firstSubimageIndex. For the split product ids that
                    // value is reset to 1 above, so only the other products can resume partway
                    // through their subimages, and only the first one done; the rest start at 1.
                    for (int i = firstSubimageIndex; i <= subimages.size(); i++) {
                        CustomizeProductSubimage subimage = subimages.get(i - 1);
                        String photoDataURI;

                        if (isCancelled()) {
                            progress = 0;
                            totalCount = 0;
                            return null;
                        } else {
                            // The path is built from the photo id alone, so the file must already
                            // be saved in imageDir under that name.
                            photoDataURI = imageDir.getAbsolutePath() + File.separatorChar + subimage.photoData.getId() + ".jpg";

                            Logger.debug("URI:" + photoDataURI);
                        }

                        if (isCancelled()) {
                            progress = 0;
                            totalCount = 0;
                            return null;
                        }

                        FileResult uploadResult = null;
                        // Up to three attempts, one second apart; the checkout is cancelled after the third failure.
                        int attempts = 0;
                        for (; ; ) {
                            boolean hasError = false;

                            Logger.debug("RestClient.uploadImage");
                            try {
                                uploadResult = RestClient.uploadImage(photoDataURI, context);
                                // An attempt only counts as a success when the result has a first
                                // file with a non-blank URL; an exception is treated the same as a
                                // missing URL.
                                hasError = (uploadResult == null || uploadResult.getFiles() == null || uploadResult.getFiles().size() == 0 || uploadResult.getFiles().get(0) == null
                                                    || uploadResult.getFiles().get(0).getUrl() == null || uploadResult.getFiles().get(0).getUrl().trim().equals(""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasError = true;
                            }

                            attempts++;
                            if (attempts == 3 && hasError) {
                                if (failureHandler != null) {
                                    failureHandler.sendEmptyMessage(0);
                                }
                                // Failing the third attempt also cancels the shared checkout task
                                // and clears its reference, on top of returning null.
                                ActivityShoppingCart.checkoutTask.cancel(true);
                                ActivityShoppingCart.checkoutTask = null;
                                return null;
                            }
                            try {
                                // The one-second pause also follows a successful attempt, so each
                                // upload takes at least a second.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (!hasError) {
                                break;
                            }
                        }


                        if (uploadResult != null) {
                            Logger.debug("File uploaded");
                            // onProgressUpdate ignores the published value and notifyProgress
                            // sends the field, so the handler sees whatever progress holds when
                            // the UI thread runs the update, capped at totalCount.
                            publishProgress(progress);
                            ++progress;
                            ArrayList<Image> responseImages = uploadResult.getFiles();
                            if (responseImages != null && responseImages.size() != 0) {
                                // The URL is stored on the subimage held by customizeProduct
                                // before that product's canvas is exported below.
                                subimage.photoData.setUploadedImageUrl(responseImages.get(0).getUrl());
                            }
                        } else {
                            Logger.debug("Cannot upload file");
                            return null;
                        }
                    }
                    // After the first product that uses it, later products start again at their
                    // first subimage.
                    firstSubimageIndex = 1;

                    // Checked again before exporting so that a cancellation during the last upload
                    // stops the run here.
                    if (isCancelled()) {
                        progress = 0;
                        totalCount = 0;
                        return null;
                    }

                    String selectedColorStr = "";
                    // -2 means no selected color; otherwise the int becomes lowercase hex, for
                    // example 0xFF112233 gives "#ff112233".
                    if (cartItem.getSelectedColor() != -2) {
                        //need color
                        selectedColorStr = "#" + Integer.toHexString(cartItem.getSelectedColor());
                    }
                    JSONObject canvasJson = customizeProduct.exportImgManip(selectedColorStr, cartItem.getProductId());
                    String previewImage;
                    Log.i("UploadImagesTask", "Product preview image: " + cartItem.getProductImage());
                    // A preview under the saved images path is a local file, so it is uploaded
                    // with the same three-attempt rule; any other value is used as the URL
                    // directly.
                    if (cartItem.getProductImage().contains(Constants.PREF_SAVED_IMAGES_PATH)) {
                        FileResult uploadResult = null;
                        int attempts = 0;
                        for (; ; ) {
                            boolean hasError = false;
                            try {
                                uploadResult = RestClient.uploadImage(cartItem.getProductImage(), context);
                                hasError = (uploadResult == null || uploadResult.getFiles() == null || uploadResult.getFiles().size() == 0 || uploadResult.getFiles().get(0) == null
                                                    || uploadResult.getFiles().get(0).getUrl() == null || uploadResult.getFiles().get(0).getUrl().trim().equals(""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasError = true;
                            }

                            attempts++;
                            if (attempts == 3 && hasError) {
                                if (failureHandler != null) {
                                    failureHandler.sendEmptyMessage(0);
                                }
                                ActivityShoppingCart.checkoutTask.cancel(true);
                                ActivityShoppingCart.checkoutTask = null;
                                return null;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (!hasError) {
                                break;
                            }
                        }
                        if (uploadResult != null) {
                            ArrayList<Image> responseImages = uploadResult.getFiles();
                            if (responseImages != null && responseImages.size() != 0) {
                                previewImage = responseImages.get(0).getUrl();
                            } else {
                                // With no files in the response the preview URL is left empty
                                // instead of failing the item.
                                previewImage = "";
                            }
                        } else {
                            Logger.debug("Cannot upload file");
                            previewImage = "";
                        }
                    } else {
                        previewImage = cartItem.getProductImage();
                    }

                    // The number of identical Image entries added for this product. It is the
                    // first subimage's quantity for the split group, 4 for coasters of type 1, and 1
                    // otherwise.
                    int count = 1;
                    if (cartItem.getProductId() == 49 || cartItem.getProductId() == 50 || cartItem.getProductId() == 48
                            || cartItem.getProductId() == Constants.Products.magnetgram || cartItem.getProductId() == Constants.Products.metalMagnets
                            || (cartItem.getProductId() == Constants.Products.coasters && cartItem.getProductType() == 4)) {
                        subimages = customizeProduct.getSubimages();
                        // Each split string holds one subimage, so its quantity decides how many
                        // copies are ordered.
                        count = subimages.get(0).quantity;
                    } else if (cartItem.getProductId() == Constants.Products.coasters && cartItem.getProductType() == 1) {
                        count = 4;
                    }

                    // Every copy shares the preview URL and canvas JSON and gets the next index;
                    // coasters of type 1 therefore yield indices 0 to 3.
                    for (int i = 0; i < count; i++) {
                        Image image = new Image(imageIndex++, previewImage, canvasJson.toString(), "");
                        images.add(image);
                    }

                    // For throwPillow, an extra back image is added only when the second customize string
                    // is empty. It reuses the next index without incrementing it and gets a plain
                    // canvas built from the front's print size.
                    if (cartItem.getProductId() == Constants.Products.throwPillow) {
                        if (cartItem.getCustomizeProductStringArray().get(1).equalsIgnoreCase("")) {
                            Image imageBack = new Image(imageIndex, previewImage, buildCanvasJson(selectedColorStr, customizeProduct.getPrintWidth(),
                                    customizeProduct.getPrintHeight()).toString(), "");
                            images.add(imageBack);
                        }
                    }

                }
            }

            // Reset after the first cart item so the product-level resume position applies only to
            // it.
            firstProductIndex = 1;
            variantString = cartItem.getProductVariantString();
            // Cart items without a variant string, or whose variant fails to parse, produce no
            // order item, and their uploaded images are not part of the result.
            if (variantString != null) {
                try {
                    variant = new ProductVariant(new JSONObject(variantString));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (variant != null) {
                    sku = variant.getSku();
                    // The order item takes its quantity from the cart item and its sku from the
                    // variant, with every Image collected for this cart item.
                    orderItem = new OrderItem(cartItem.getQuantity(), sku, -1, images);
                    orderItems.add(orderItem);
                }
            }
        }

        // A final cancellation check makes sure a cancelled run never returns a partial list.
        if (isCancelled()) {
            progress = 0;
            totalCount = 0;
            return null;
        }

        // Logs each order item's quantity, sku and image URLs and indexes.
        Log.i("UploadImagesTask", "----------Order items");
        for (int i = 0; i < orderItems.size(); ++i) {
            Log.i("UploadImagesTask", "----------Order " + i + ".   Qty: " + orderItems.get(i).getQuantity() + "   Sku: " + orderItems.get(i).getSku());
            for (Image image : orderItems.get(i).getImages()) {
                Log.i("UploadImagesTask", "-------------Image url: " + image.getUrl() + "   Index: " + image.getIndex() + "    ThumbnailUrl: " + image.getThumbnailUrl());
            }
        }

        return orderItems;
    }

    /**
     * Sends progress and totalCount as arg1 and arg2 with the stored what code; arg1 is capped, so
     * progress 5 with a total of 4 is sent as 4. Nothing is sent before startWithHandler sets a
     * handler.
     */
    private void notifyProgress() {
        if (progressHandler != null) {
            Message msg = new Message();
            msg.what = messageWhat;
            msg.arg1 = progress;
            msg.arg2 = totalCount;
            if (msg.arg1 > msg.arg2)
                msg.arg1 = msg.arg2;
            progressHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the raw field, which is not capped at totalCount and is 0 after cancellation.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Stores the handler, moves progress to the resume position and sends a first message right
     * away. When both indices differ from 1 the subimage index wins: firstProductIndex 3 with
     * firstSubimageIndex 2 gives progress 2.
     */
    public void startWithHandler(int msgWhat, Handler progressHandler) {
        messageWhat = msgWhat;
        this.progressHandler = progressHandler;
        if (firstProductIndex != 1)
            progress = firstProductIndex;
        if (firstSubimageIndex != 1)
            progress = firstSubimageIndex;
        notifyProgress();
    }

    public void setFailureHandler(Handler handler) {
        failureHandler = handler;
    }

    /**
     * Runs on the UI thread for each publishProgress call from the upload loop.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    /**
     * Logs the published value next to the total, then reports the current field values through
     * notifyProgress.
     */
    protected void reportProgress(Integer... values) {
        Log.i("onProgressUpdate", "current:" + values[0] + ", total:" + totalCount);
        notifyProgress();
    }

    /**
     * The execute arguments are passed through to buildOrderItems.
     */
    @Override
    protected ArrayList<OrderItem> doInBackground(String... params) {
        return buildOrderItems(params);
    }

    /**
     * Runs on the UI thread before doInBackground. The count uses the cart as given, before
     * splitting, which gives the same total since splitting keeps every subimage. A parse failure
     * resets the running total to 0 and later strings keep adding to it.
     */
    @Override
    protected void onPreExecute() {
        // Calculate total count. It's equal to count of images in products.
        for (CartItem cartItem : cartItems) {
            for (String productArrayItem : cartItem.getCustomizeProductStringArray()) {
                if (productArrayItem != null && !productArrayItem.equals("")) {
                    try {
                        CustomizeProduct customizeProduct = new CustomizeProduct(productArrayItem);
                        if (customizeProduct != null) {
                            ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
                            totalCount += subimages.size();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        totalCount = 0;
                    }
                }
            }
        }
        imageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Zeroing both fields makes getProgress report 0 and gives later progress messages 0 of 0.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        progress = 0;
        totalCount = 0;
    }
}
