/*
 * Helpers shared by the screens: a private preferences file, a one-button message dialog that
 * reports the positive button however it closes, and a debug dump of a graphics matrix.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AppUtils {
    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(
                "com.picture.app.prefs", Context.MODE_PRIVATE);
    }

    public static void showOkDialog(final Context context, String title, String msg,
                                    String buttonTitle, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.Layout.dialog_ok);

        // A null title hides the whole title row instead of showing it empty; a null button title
        // keeps the label the layout already defines.
        if (title != null)
            ((TextView)dialog.findViewById(AppResources.Id.title)).setText(title);
        else
            dialog.findViewById(AppResources.Id.title_layout).setVisibility(View.GONE);
        ((TextView)dialog.findViewById(AppResources.Id.message)).setText(msg);
        if (buttonTitle != null) {
            ((TextView)dialog.findViewById(AppResources.Id.button_ok)).setText(buttonTitle);
        }
        // Cancelling, for example with the back key, is reported to the listener as a press of the
        // positive button, so callers see one outcome whichever way the dialog closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				// simulate onClick OK
				if (listener != null) {
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
				dialog.dismiss();
			}
		});
        dialog.findViewById(AppResources.Id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
		// disable touch outside popup
		dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void logMatrix(Matrix matrix, String name) {
        Logger.debug("" + name);
        float v[] = new float[9];
        matrix.getValues(v);
        // Prints the nine values in row-major order as three lines; Logger.debug logs a message of
        // up to 4000 characters line by line, so each row gets its own log entry.
        Logger.debug(v[0] + " " + v[1] + " " + v[2] + "\n" + v[3] + " " + v[4] + " " + v[5] + "\n"
                + v[6] + " " + v[7] + " " + v[8]);
    }
}
