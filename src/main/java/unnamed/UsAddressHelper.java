package unnamed;

import android.content.Context;

/**
 * Helper for United States addresses. It works from the zip-code database that DatabaseHelper
 * builds from the raw "zipps" resource; constructing it opens that database once on a background
 * thread, so the database is built before it is needed.
 */
public class UsAddressHelper {

    private final DatabaseHelper databaseHelper;

    public UsAddressHelper(Context context) {
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
        new Thread() {
            public void run() {
                databaseHelper.getReadableDatabase();
                databaseHelper.close();
            }
        }.start();
    }
}
