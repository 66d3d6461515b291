/*
 * Translucent, title-less dialog that the user can cancel, holding the progress layout, with the
 * progress bar's indeterminate drawable replaced by an animation resource.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(AppResources.Layout.progress_layout);
        this.setCancelable(true);
        ProgressBar view = (ProgressBar) findViewById(AppResources.Id.progressbar_load);
        view.setIndeterminateDrawable(context.getResources().getDrawable(AppResources.Anim.progress_anim_multicolor));
	}
}
