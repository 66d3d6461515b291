package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.view.CustomizeProductView;
import unnamed.AppResources;
import unnamed.AppUtils;

/** Jobs 19, 21-23: designing a templated product on ActivityCustomizeProduct. */
@RunWith(RobolectricTestRunner.class)

public class CustomizeProductTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
    }

    /** The extras of the customize screen for the product's first variant and a layout, built as ActivityPhoneCaseGrid does. */
    static Intent designIntent(int productId, int layout) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Product product = null;
        for (Product p : RestClient.getAllProducts("US", "USD", "en", context)) {
            if (p.getId() == productId) {
                product = p;
            }
        }
        ProductVariant variant = RestClient.getProductVariants(productId, "US", "USD", "en", context).getProductVariants().get(0);
        ProductBuildInfoResponse response = RestClient.getProductBuildInfo(variant.getSku(), context, "en");
        ProductBuildInfo design = null;
        ProductBuildInfo image = null;
        for (ProductBuildInfo info : response.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos()) {
            if (info.getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
                design = info;
            } else if (info.getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
                image = info;
            }
        }
        CustomizeProduct customizeProduct = new CustomizeProduct("ID", design.getWidth(), design.getHeight(),
                design.getBackgroundImageUrl(), image, design);
        for (ProductBuildInfo info : response.getOptions().get(layout).getProductBuildInfoSpaces().get(0).getProductBuildInfos()) {
            if (!info.getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
                customizeProduct.getSubimages().add(new CustomizeProductSubimage(info.getX1(), info.getY1(), info.getX2(), info.getY2()));
            }
        }
        customizeProduct.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));
        Intent intent = new Intent(context, ActivityCustomizeProduct.class);
        intent.putExtra("product", product.toString());
        intent.putExtra("product_variant", variant.toString());
        intent.putExtra("customize_product", customizeProduct.toJson().toString());
        return intent;
    }

    /** Picked phone photos (service 16): small PNG files of the given colours, as ActivityImageUpload bundles them. */
    static Bundle photos(int... colors) throws Exception {
        Bundle bundle = new Bundle();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < colors.length; i++) {
            File file = new File(dir, "picked" + i + "_" + Integer.toHexString(colors[i]) + ".png");
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bundle.putParcelable(file.getAbsolutePath(), new GenericPhoto(file.getAbsolutePath(), file.getAbsolutePath(), 80, 60, 16, i));
        }
        return bundle;
    }

    /** Like TestSupport.waitUntil, but lets the main looper's clock run (thumbnails report ready after 1 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static ActivityCustomizeProduct open(Intent intent) throws Exception {
        final ActivityCustomizeProduct screen = TestSupport.launch(ActivityCustomizeProduct.class, intent);
        final int count = intent.getBundleExtra("photos") == null ? 0 : intent.getBundleExtra("photos").size();
        waitFor(() -> screen.getLoadedHolders().size() == count && allTagged(screen));
        return screen;
    }

    static boolean allTagged(ActivityCustomizeProduct screen) {
        for (print.io.superactivities.SuperActivityCustomizeProduct.ThumbnailHolder h : screen.getLoadedHolders()) {
            if (!(h.image.getTag() instanceof Bundle)) {
                return false;
            }
        }
        return true;
    }

    static CustomizeProductView productView(Activity screen) {
        return (CustomizeProductView) screen.findViewById(AppResources.Id.customize_product_view);
    }

    static ShoppingCart cart() {
        return ShoppingCart.fromJson(AppUtils.getPrefs(RuntimeEnvironment.getApplication()).getString("shoping_cart", ""));
    }

    @Test
    public void phoneCaseAutoArrangedFromPickedPhotosGoesToTheCart() throws Exception {
        Intent intent = designIntent(57, 1);
        intent.putExtra("photos", photos(Color.RED, Color.BLUE));
        ActivityCustomizeProduct screen = open(intent);

        assertEquals(View.VISIBLE, screen.findViewById(AppResources.Id.layout_auto_arrange).getVisibility());
        screen.onClickRandomAutoArrange(null);
        waitFor(() -> productView(screen).isComplete());
        assertEquals(View.GONE, screen.findViewById(AppResources.Id.layout_auto_arrange).getVisibility());

        screen.findViewById(AppResources.Id.textview_order).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TestSupport.follow(screen, ActivityShoppingCart.class);
        CartItem item = cart().getItems().get(0);
        assertEquals(57, item.getProductId());
        assertTrue(item.getProductImage(), new File(item.getProductImage()).length() > 0);
        assertEquals(2, item.getSelectedPhotosNames().size());
        CustomizeProduct saved = new CustomizeProduct(item.getCustomizeProductStringArray().get(0));
        assertEquals(2, saved.getSubimages().size());
        assertTrue(saved.getSubimages().get(0).isPopulated && saved.getSubimages().get(1).isPopulated);
    }
}
