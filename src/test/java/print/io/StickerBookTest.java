/*
 * Drives ActivityStickerBook, which lays out a product's photos one row each with per-photo
 * quantities. Helpers build the starting intent in one of two ways: a book template with its
 * subimages and overlays cleared, or a print set picked through ActivityThickPrintGrid. Either way
 * the photos bundle is attached, the screen is launched, and polling continues until every row's
 * bitmap and the first overlay are drawn. Tests then tap rows, press buy, and read the finished
 * activity's result and the single item in the saved cart. The list's child 0 is a header, so
 * photo n is child n+1.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import unnamed.AppResources;
import unnamed.StickerBookAdapter;

/** Job 20: laying out a multi-photo product photo by photo on ActivityStickerBook. */
@RunWith(RobolectricTestRunner.class)
public class StickerBookTest {

    @Before
    public void setUp() throws Exception {
        // Every helper fetches or prices for the US, so the country is saved before each test.
        TestSupport.startServer();
        TestSupport.chooseCountry("US");
    }

    /** Book products as ActivityProductDetails builds them: no subimages; the photos become the pages. */
    static Intent bookIntent(int productId, int... colors) throws Exception {
        // designIntent supplies the product and customize_product extras; only the latter is
        // rewritten below.
        Intent intent = CustomizeProductTest.designIntent(productId, 0);
        CustomizeProduct template = new CustomizeProduct(intent.getStringExtra("customize_product"));
        template.getSubimages().clear();
        template.getOverlays().clear();
        // setClass retargets the same intent, so the product extra from designIntent travels with
        // it.
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityStickerBook.class);
        // The extra holds JSON text, not the object, so the edited template must be written back
        // or the cleared lists would be lost.
        intent.putExtra("customize_product", template.toJson().toString());
        intent.putExtra("photos", CustomizeProductTest.photos(colors));
        return intent;
    }

    /** A set of prints as ActivityThickPrintGrid hands it to the photo picker, with the picked photos added. */
    static Intent printsIntent(String sku, int... colors) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        java.util.ArrayList<String> variants = new java.util.ArrayList<String>();
        // Prints variants for US, USD and English, kept in their toString form because the grid
        // reads them from a string array extra.
        for (print.io.beans.productvariants.ProductVariant variant : print.io.network.RestClient.getProductVariants(
                Constants.ProductIds.PRINTS_ID, "US", "USD", "en", context).getProductVariants()) {
            variants.add(variant.toString());
        }
        Intent start = new Intent(context, ActivityThickPrintGrid.class);
        // The product JSON is passed through Product so the extra carries Product's own string
        // form.
        start.putExtra("product", new Product(new org.json.JSONObject(
                CustomizeProductTest.designIntent(Constants.ProductIds.PRINTS_ID, 0).getStringExtra("product"))).toString());
        start.putStringArrayListExtra("product_variants_string_array", variants);
        ActivityThickPrintGrid grid = TestSupport.launch(ActivityThickPrintGrid.class, start);
        View squares = grid.findViewById(AppResources.Id.linearlayout_choose_size_set_squares);
        View usuals = grid.findViewById(AppResources.Id.linearlayout_choose_size_set_usuals);
        // Tiles appear once the grid has loaded, in either the squares row or the usuals row, so
        // both are searched until the sku shows up.
        CustomizeProductTest.waitFor(() -> tile(squares, sku) != null || tile(usuals, sku) != null);
        (tile(squares, sku) != null ? tile(squares, sku) : tile(usuals, sku)).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        CustomizeProductTest.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent intent = new Intent(context, ActivityStickerBook.class);
        // putExtras(Intent) copies every extra the grid sent on, while the target stays
        // ActivityStickerBook; the photos are added on top.
        intent.putExtras(shadowOf(grid).getNextStartedActivity());
        intent.putExtra("photos", CustomizeProductTest.photos(colors));
        return intent;
    }

    /**
     * Only direct children are checked, matched by a ProductVariant tag with the given sku. It
     * returns null when there is no match, which the polling above relies on.
     */
    static View tile(View row, String sku) {
        android.view.ViewGroup group = (android.view.ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            Object tag = group.getChildAt(i).getTag();
            if (tag instanceof print.io.beans.productvariants.ProductVariant
                    && ((print.io.beans.productvariants.ProductVariant) tag).getSku().equals(sku)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    static ActivityStickerBook open(Intent intent) throws Exception {
        ActivityStickerBook screen = TestSupport.launch(ActivityStickerBook.class, intent);
        // The screen is handed back only once rendered is true, so tests can read rows and tap
        // them at once.
        CustomizeProductTest.waitFor(() -> rendered(screen));
        return screen;
    }

    static boolean rendered(ActivityStickerBook screen) {
        ListView list = list(screen);
        // Fewer than two children means only the header is attached and no photo row exists yet.
        if (list.getAdapter() == null || list.getChildCount() < 2) {
            return false;
        }
        // The list was given a header, so ListView wraps the real adapter in a
        // HeaderViewListAdapter that must be unwrapped.
        StickerBookAdapter adapter = (StickerBookAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (CustomizeProductSubimage subimage : adapter.getSubimages()) {
            if (subimage.bitmap == null) {
                return false;
            }
        }
        // Only the first row's overlay is checked; the bitmaps above cover every subimage.
        return row(screen, 0).overlayImage.getDrawable() != null;
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(AppResources.Id.listview_stickerbook);
    }

    static StickerBookAdapter.StickerBookViewHolder row(Activity screen, int photo) {
        // getChildAt counts visible children, so photo + 1 is correct only while the header is the
        // first visible child, that is, with the list unscrolled.
        return (StickerBookAdapter.StickerBookViewHolder) list(screen).getChildAt(photo + 1).getTag();
    }

    /** Clicks the row's "+" (or "-") button. */
    static void tap(Activity screen, int photo, boolean plus, int times) {
        // The quantity text's parent holds the row's buttons, minus at child 0 and plus at child
        // 2.
        android.view.ViewGroup controls = (android.view.ViewGroup) row(screen, photo).quantityText.getParent();
        for (int i = 0; i < times; i++) {
            controls.getChildAt(plus ? 2 : 0).performClick();
        }
    }

    static String quantity(Activity screen, int photo) {
        // Quantity updates may be posted, so the main looper runs for 100 ms before the text is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return row(screen, photo).quantityText.getText().toString();
    }

    static CartItem orderedItem(ActivityStickerBook screen) throws Exception {
        // Buying finishes the screen with RESULT_OK before the cart screen is followed; exactly
        // one saved item is expected.
        CustomizeProductTest.waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TestSupport.follow(screen, ActivityShoppingCart.class);
        assertEquals(1, CustomizeProductTest.cart().getItems().size());
        return CustomizeProductTest.cart().getItems().get(0);
    }

    @Test
    public void aFullSetOfPrintsGoesToTheCartWithItsQuantitiesAndReopensForEditing() throws Exception {
        // Each photo starts at quantity 1, since five taps yield 6 below; 6 + 6 fills the 12-print
        // set the header reports.
        ActivityStickerBook screen = open(printsIntent("TP-12", Color.RED, Color.BLUE));
        tap(screen, 0, true, 5);
        tap(screen, 1, true, 5);
        assertEquals("12 " + screen.getString(AppResources.Strings.prints),
                ((TextView) screen.findViewById(AppResources.Id.textview_photos)).getText().toString());

        screen.findViewById(AppResources.Id.textview_buy_it).performClick();
        CartItem item = orderedItem(screen);
        assertEquals(Constants.ProductIds.PRINTS_ID, item.getProductId());
        // The item's product image must be a non-empty file; the bracketed path shows in the
        // failure message.
        assertTrue("[" + item.getProductImage() + "]", new File(item.getProductImage()).length() > 0);
        CustomizeProduct saved = new CustomizeProduct(item.getCustomizeProductStringArray().get(0));
        assertEquals(6, saved.getSubimages().get(0).quantity);
        assertEquals(6, saved.getSubimages().get(1).quantity);

        ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, new Intent());
        // Editing item 0 starts the sticker book again from the saved item, and that started
        // intent is opened directly.
        cart.onClickEditItem(0, false);
        ActivityStickerBook edit = open(shadowOf(cart).getNextStartedActivity());
        assertEquals("Qty 6", quantity(edit, 1));
        // One less on photo 1 and one more on photo 0 keep the set at 12: 7 + 5.
        tap(edit, 1, false, 1);
        tap(edit, 0, true, 1);
        edit.findViewById(AppResources.Id.textview_buy_it).performClick();
        saved = new CustomizeProduct(orderedItem(edit).getCustomizeProductStringArray().get(0));
        assertEquals(7, saved.getSubimages().get(0).quantity);
        assertEquals(5, saved.getSubimages().get(1).quantity);
    }

    @Test
    public void quantitiesStopAtTheVariantsLimitAndTheLastOneAsksToRemoveThePhoto() throws Exception {
        ActivityStickerBook screen = open(printsIntent("TP-12", Color.RED, Color.BLUE));
        // Photo 1 holds 1, so photo 0 stops at 12 - 1 = 11 however many taps follow, and a toast
        // naming 12 appears.
        tap(screen, 0, true, 12);
        assertEquals("Qty 11", quantity(screen, 0));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("12"));

        // Minus at quantity 1 does not go to 0; it opens the remove dialog.
        tap(screen, 1, false, 1);
        View dialog = screen.findViewById(AppResources.Id.layout_dialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(screen.getString(AppResources.Strings.remove_item_question),
                ((TextView) dialog.findViewById(AppResources.Id.textview_delete_item)).getText().toString());
        // Yes removes photo 1, leaving 11 prints, and the screen stays open.
        screen.onClickYes(null);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("11 " + screen.getString(AppResources.Strings.prints),
                ((TextView) screen.findViewById(AppResources.Id.textview_photos)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aStickerBookThatIsNotFullIsOrderedWithDuplicates() throws Exception {
        ActivityStickerBook screen = open(bookIntent(49, Color.RED, Color.BLUE));
        // A book with fewer photos than it holds raises dialog_stickerbook instead of ordering.
        screen.findViewById(AppResources.Id.textview_buy_it).performClick();
        View dialog = screen.findViewById(AppResources.Id.dialog_stickerbook);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(screen.getString(AppResources.Strings.selected_images, "2/252"),
                ((TextView) dialog.findViewById(AppResources.Id.textview_are_you_sure)).getText().toString());

        dialog.findViewById(AppResources.Id.textview_duplicate).performClick();
        // Choosing duplicate orders it anyway, and the saved product keeps only the two chosen
        // subimages.
        CartItem item = orderedItem(screen);
        assertEquals(49, item.getProductId());
        assertEquals(2, new CustomizeProduct(item.getCustomizeProductStringArray().get(0)).getSubimages().size());
    }

    @Test
    public void aStickerBookThatIsNotFullCanGoBackForMoreImages() throws Exception {
        Intent intent = bookIntent(49, Color.RED);
        ActivityStickerBook screen = open(intent);
        screen.findViewById(AppResources.Id.textview_buy_it).performClick();
        // Add more images leaves without ordering: it hands the unchanged template and the single
        // photo to ActivityImageUpload and finishes, so the cart stays empty.
        screen.onClickAddMoreImages(null);

        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityImageUpload.class.getName(), upload.getComponent().getClassName());
        assertEquals(intent.getStringExtra("customize_product"), upload.getStringExtra("customize_product"));
        assertEquals(1, upload.getBundleExtra("photos").size());
        assertTrue(screen.isFinishing());
        assertEquals(0, CustomizeProductTest.cart().getItems().size());
    }

    @Test
    public void aBookOfPhotobucketPhotosLoadsThemAndGoesToTheCart() throws Exception {
        Intent intent = bookIntent(49);
        android.os.Bundle photos = new android.os.Bundle();
        for (String name : new String[] { "red", "blue" }) { // as ActivityImageUpload tags Photobucket photos
            String url = System.getProperty("pio.server") + "/photos/" + name + ".png";
            // The bundle is keyed by URL, and photos.size() grows with each put, so the last
            // argument is 0 for red and 1 for blue.
            photos.putParcelable(url, new print.io.beans.GenericPhoto(url, url, 1000, 1000, 22, photos.size()));
        }
        intent.putExtra("photos", photos);
        ActivityStickerBook screen = open(intent);
        screen.findViewById(AppResources.Id.textview_buy_it).performClick();
        screen.findViewById(AppResources.Id.textview_duplicate).performClick();
        assertEquals(2, new CustomizeProduct(orderedItem(screen).getCustomizeProductStringArray().get(0)).getSubimages().size());
    }

    @Test
    public void photosThatFailToLoadDoNotHoldUpTheOrder() throws Exception {
        Intent intent = bookIntent(49, Color.RED);
        android.os.Bundle photos = intent.getBundleExtra("photos");
        String server = System.getProperty("pio.server");
        String[] urls = { "/no/such/photo.png", server + "/photos/no_such.png", server + "/dropbox/1/files/dropbox/no_such.png" };
        for (int i = 0; i < urls.length; i++) { // a removed phone photo, a web photo and a Dropbox photo that fail
            // The inline array picks one source code per URL, in step with the comment above.
            photos.putParcelable(urls[i], new print.io.beans.GenericPhoto(urls[i], urls[i], 80, 60, new int[] { 16, 22, 21 }[i], i + 1));
        }
        intent.putExtra("photos", photos);
        // open would wait for every bitmap, so it is not used; only the adapter is awaited here.
        ActivityStickerBook screen = TestSupport.launch(ActivityStickerBook.class, intent);
        CustomizeProductTest.waitFor(() -> list(screen).getAdapter() != null);
        screen.findViewById(AppResources.Id.textview_buy_it).performClick();
        screen.findViewById(AppResources.Id.textview_duplicate).performClick();
        // The red photo plus the three failing ones give 4 subimages, so failed loads are still
        // ordered.
        assertEquals(4, new CustomizeProduct(orderedItem(screen).getCustomizeProductStringArray().get(0)).getSubimages().size());
    }

    /** A double tap on a row's photo, as the list's gesture detector expects it. */
    static void doubleTap(ActivityStickerBook screen, int photo) {
        ListView list = list(screen);
        View rowView = list.getChildAt(photo + 1);
        View image = row(screen, photo).stickerImage;
        // The row's offset plus the image's offset inside the row puts the point at the image's
        // center in list coordinates, assuming the image sits directly in the row.
        float x = rowView.getLeft() + image.getLeft() + image.getWidth() / 2f;
        float y = rowView.getTop() + image.getTop() + image.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        // The second press comes 100 ms after the first, well inside the platform's double-tap
        // timeout, so the detector reads a double tap.
        list.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(100, 120, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the handler messages the gesture detector posted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCropEditorSavesARotationAndDiscardsAnother() throws Exception {
        ActivityStickerBook screen = open(bookIntent(49, Color.RED));
        // The same subimage object the adapter holds, so its matrix reflects whatever the editor
        // saves.
        CustomizeProductSubimage subimage = ((StickerBookAdapter) ((android.widget.HeaderViewListAdapter)
                list(screen).getAdapter()).getWrappedAdapter()).getSubimages().get(0);
        View editor = screen.findViewById(AppResources.Id.edit_image);

        doubleTap(screen, 0);
        assertEquals(View.VISIBLE, editor.getVisibility());
        editor.findViewById(AppResources.Id.textview_rotate).performClick();
        editor.findViewById(AppResources.Id.textview_save).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        // Abs and a 0.5 tolerance accept either turning direction and float error.
        assertEquals(90, Math.abs(CustomizeProductSubimage.getRotationAngle(subimage.matrix)), 0.5);

        doubleTap(screen, 0);
        editor.findViewById(AppResources.Id.textview_rotate).performClick();
        screen.onClickDiscardChanges(null);
        assertEquals(View.GONE, editor.getVisibility());
        // Still 90 rather than 180, so discarding drops the second rotation.
        assertEquals(90, Math.abs(CustomizeProductSubimage.getRotationAngle(subimage.matrix)), 0.5);
    }
    @Test
    public void moreThanThirtyPhotosAreLaidOutInPagesOfThirty() throws Exception {
        int[] colors = new int[31];
        for (int i = 0; i < colors.length; i++) {
            // Thirty-one distinct reds, 0 to 240, within the 0–255 channel range.
            colors[i] = Color.rgb(i * 8, 0, 0);
        }
        ActivityStickerBook screen = open(bookIntent(49, colors));
        TextView order = (TextView) screen.findViewById(AppResources.Id.textview_buy_it);
        assertEquals(screen.getString(AppResources.Strings.next), order.getText().toString());
        // The adapter count includes a header and a footer, so 32 - 2 = 30 photos fill the first
        // page.
        assertEquals(30, list(screen).getAdapter().getCount() - 2);

        order.performClick();
        // The second page holds one photo, and 1 + 2 = 3 rows; on the last page the button changes
        // from next to buy it.
        CustomizeProductTest.waitFor(() -> list(screen).getAdapter().getCount() == 3 && rendered(screen));
        assertEquals(screen.getString(AppResources.Strings.buy_it), order.getText().toString());
        assertEquals("2 / 2", ((TextView) screen.findViewById(AppResources.Id.textview_pages)).getText().toString());
        assertEquals("31 " + screen.getString(AppResources.Strings.stickers),
                ((TextView) screen.findViewById(AppResources.Id.textview_photos)).getText().toString());

        screen.onClickPreviousSet(null);
        // Going back restores the first page, 30 + 2 = 32, with the next button again.
        CustomizeProductTest.waitFor(() -> list(screen).getAdapter().getCount() == 32);
        assertEquals(screen.getString(AppResources.Strings.back),
                ((TextView) screen.findViewById(AppResources.Id.textview_back)).getText().toString());
        assertEquals(screen.getString(AppResources.Strings.next), order.getText().toString());
    }
}
