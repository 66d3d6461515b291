package unnamed;

import android.content.Context;

/**
 * Helper for United States addresses. It works from the zip-code database that DatabaseHelper
 * builds from the raw "zipps" resource (the home screen builds it on the first run).
 */
public class UsAddressHelper {

    private final DatabaseHelper databaseHelper;

    public UsAddressHelper(Context context) {
        // Uses the application context, so the helper keeps no Activity alive.
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
    }
}
