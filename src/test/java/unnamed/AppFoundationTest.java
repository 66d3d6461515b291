package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFoundationTest {

    @Test
    public void zipDatabaseIsBuiltFromRawStatements() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT city, state FROM zipcodes WHERE zip = ?", new String[] {"10001"});
        assertTrue(c.moveToFirst());
        assertEquals("NY", c.getString(1));
        c.close();
    }

    @Test
    public void okDialogReportsBackAsOkAndHidesMissingTitle() {
        final List<Integer> clicks = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppUtils.showOkDialog(activity, null, "Saved", "Done", listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(AppResources.Id.title_layout).getVisibility());
        assertEquals("Done", ((TextView) dialog.findViewById(AppResources.Id.button_ok)).getText().toString());
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertTrue(!dialog.isShowing());

        AppUtils.showOkDialog(activity, "Title", "Message", null, listener);
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(AppResources.Id.button_ok).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
    }
}
