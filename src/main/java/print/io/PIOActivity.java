package print.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import print.io.beans.Country;
import print.io.beans.Currency;

import unnamed.AppUtils;

/**
 * Entry of the store. On the first run (no saved country) it opens the country screen, which
 * then goes on by itself; afterwards it opens the home screen, or the option screen of the
 * product the host application passed. An "ACTION_EXIT_SDK" intent (side menu, order completed)
 * closes the store's screens.
 */
public class PIOActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ("ACTION_EXIT_SDK".equals(getIntent().getAction())) {
			// The sender uses CLEAR_TOP, but this activity is no longer in the task, so the store
			// screens below it are closed here.
			finishAffinity();
			return;
		}

		// Country.fromJsonString gives null for the "" default and for unreadable text, so a
		// missing or broken saved country counts as a first run.
		if (Country.fromJsonString(AppUtils.getPrefs(this).getString("country", "")) == null) {
			// Every store screen shows the saved currency; until the country screen saves the
			// user's own, the store's base currency stands.
			if (Currency.fromJsonString(AppUtils.getPrefs(this).getString("currency", "")) == null) {
				// commit() writes before returning, unlike apply(), so the currency is stored
				// before the country screen starts.
				AppUtils.getPrefs(this).edit().putString("currency",
						new Currency("US Dollar", "USD", "${1}").toString()).commit();
			}
			startActivity(new Intent(this, ActivityCountry.class));
		} else if (PIO.getProductIdFromApp() != -1) {
			startAppropriateActivity(this);
		} else {
			startActivity(new Intent(this, ActivityFeaturedProducts.class));
		}
		// Finishing keeps this entry screen off the back stack, so back from the started screen
		// leaves the store instead of landing here.
		finish();
	}

	/**
	 * Opens the option screen for PIO.getProductIdFromApp() as the product details screen does;
	 * the option screens load the product themselves when started without extras. Products
	 * without an option screen open the home screen.
	 */
	public static void startAppropriateActivity(Activity activity) {
		int id = PIO.getProductIdFromApp();
		Class<?> target;

		// The first matching branch wins, so an id listed in two branches opens the earlier
		// screen.
		if (id == 57 || id == 58 || id == Constants.ProductIds.PHONE_CASE
				|| id == Constants.ProductIds.PHONE_CASE_ALTERNATE || id == Constants.ProductIds.WOVEN_BLANKET
				|| id == Constants.ProductIds.FLEECE_BLANKET) {
			target = ActivityPhoneCaseGrid.class;
		} else if (id == Constants.ProductIds.THICK_PRINT || id == Constants.ProductIds.THICK_PRINT_ALTERNATE) {
			target = ActivityThickPrintGrid.class;
		} else if (id == Constants.ProductIds.CANVAS_WRAP || id == 42 || id == 43 || id == 41
				|| id == Constants.ProductIds.CANVAS_WRAP_ALTERNATE || id == Constants.ProductIds.ACRYLIC_PRINTS
				|| id == Constants.ProductIds.WOOD_PRINTS) {
			target = ActivityCanvasWrapsGrid.class;
		} else if (id == Constants.ProductIds.CANVAS_GRID || id == 62
				|| id == Constants.ProductIds.CANVAS_GRID_ALTERNATE || id == Constants.ProductIds.SHOWER_CURTAIN
				|| id == Constants.ProductIds.BEACH_BAG) {
			target = ActivityChooseGridLayout.class;
		} else if (id == Constants.ProductIds.THROW_PILLOW) {
			target = ActivityThrowPillowGrid.class;
		} else if (id == 47) {
			target = ActivityAcrylicBlocksGrid.class;
		} else {
			target = ActivityFeaturedProducts.class;
		}

		activity.startActivity(new Intent(activity, target));
	}
}
