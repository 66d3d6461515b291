package print.io;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import print.io.beans.Country;
import print.io.beans.Currency;
import standin.StoreServer;
import unnamed.AppUtils;

/** Shared steps of the screen tests: the stand-in server, starting screens, waiting for background work. */
public class TestSupport {

    /**
     * Wraps the checked exception, so setUp, tearDown and finally blocks can call it without
     * declaring one.
     */
    public static String startServer() {
        try {
            return StoreServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves a country and its currency as the country screen does, so the entry goes on to the store. */
    public static void chooseCountry(String code) throws Exception {
        // The country comes from the server's list, so the saved JSON matches what the country
        // screen saves. A code the server doesn't list throws.
        for (Country country : print.io.network.RestClient.getAllCountires(RuntimeEnvironment.getApplication(), "en")) {
            if (country.getCode().equals(code)) {
                AppUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                        .putString("country", country.toString())
                        .putString("currency", country.getCurrency().toString()).commit();
                return;
            }
        }
        throw new IllegalArgumentException(code);
    }

    public static Currency savedCurrency() {
        // Returns null when no currency is saved yet.
        return Currency.fromJsonString(AppUtils.getPrefs(RuntimeEnvironment.getApplication()).getString("currency", ""));
    }

    /** Clears the static state the screens and PIO keep between tests (the feed refresh runs once per process). */
    public static void reset() {
        ActivitySideMenu.productsAll = null;
        ActivitySideMenu.products = null;
        ActivitySideMenu.categories = null;
        ActivitySideMenu.countries = null;
        PIO.setCountryCode(null);
        PIO.setProductIdFromApp(-1);
        PIO.setProductSkuFromApp(null);
        PIO.setPioCallback(null);
        PIO.setPhotoSources(null);
        PIO.setStepByStep(false);
        PIO.setImageUrls(null);
        PIO.setHeaderColor(0);
        PIO.setShowHelp(true);
        PIO.setSdkDemo(false);
        PIO.setSideMenuEnabled(true);
        PIO.setLiveApplication(false);
        PIO.setApplicationIconId(0);
        PIO.setShowPhotosInCustomize(true);
        PIO.setShowOptionsInCustomize(true);
        PIO.setAutoArrange(false);
        PIO.setRotateAllowedInCropScreen(true);
        PIO.setTextAllowedInCropScreen(true);
        PIO.setEffectsAllowedInCropScreen(true);
        PIO.setCoastersType(0);
        PIO.setHideStatusBar(false);
        PIO.setCountryOnFeaturedProducts(false);
        PIO.setCanUseUpload(true);
        PIO.setPassedImageFirstInPhotoSources(false);
        PIO.setPassedImageThumb(false);
        try {
            // The refresh thread's field is private, so it is cleared by reflection. While it is
            // set, the once-per-process refresh does not run again.
            java.lang.reflect.Field refresh = ActivitySideMenu.class.getDeclaredField("productsCompareThread");
            refresh.setAccessible(true);
            refresh.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** With the country saved, the entry opens the home screen; waits for its product list. */
    public static ActivityFeaturedProducts home(String countryCode) throws Exception {
        chooseCountry(countryCode);
        Activity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        ActivityFeaturedProducts home = follow(entry, ActivityFeaturedProducts.class);
        waitForList(home, unnamed.AppResources.Id.listview_product);
        return home;
    }

    /** Waits until the list view with the given id has rows. */
    public static ListView waitForList(Activity activity, int id) {
        final ListView list = (ListView) activity.findViewById(id);
        // The adapter is set only after the background load posts back, so it may still be null
        // here.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Clicks the first row of the list showing the given text, as a tap would. */
    public static void clickRow(android.widget.AdapterView<?> list, String text) {
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (rowTexts(list, i).contains(text)) {
                // A fresh row view is built for the click, so rows that are not laid out can be
                // clicked too. The looper is idled so the click's handlers have run when this
                // returns.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The shown texts of one row of a list or grid. */
    public static List<String> rowTexts(android.widget.AdapterView<?> list, int position) {
        List<String> texts = new ArrayList<String>();
        // A null convertView makes the adapter build a new row, so no recycled view's text is
        // read.
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start and resume. The idle then runs what those posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Starts the screen that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Each call takes the started Intent off the queue, so every start can be followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return launch(expected, next);
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    public static void waitUntil(Callable<Boolean> condition) {
        // Background requests get 15 seconds before the wait fails.
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before each idle, so one already true returns at once. The
            // sleep lets background threads reach the server.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One more idle runs what was posted just as the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the shown text views, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, and both INVISIBLE and GONE count.
        // Blank texts are dropped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
