/*
 * Builds the database on first open by running a raw text resource line by line as SQL inside a
 * single transaction, at schema version 1.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {
    
    Context context;

    public DatabaseHelper(Context context)
    {
        super(context, "helloPicsDB.sqlite", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d("DATABASE","Creating database!");
        InputStream is = context.getResources().openRawResource(AppResources.Raw.zipps);
        // Every statement counts only if the whole file runs: an IOException skips
        // setTransactionSuccessful, so endTransaction rolls back all lines run so far, and an SQL
        // error leaves through the finally block the same way.
        db.beginTransaction();
        try {
            // svaka linija resursa je jedna SQL naredba
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                db.execSQL(line);
                line = reader.readLine();
            }
            reader.close();
            is.close();

            db.setTransactionSuccessful();
        }    catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empty, so raising the version in the constructor would keep the existing tables unchanged.
     */
    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

}
