package print.io;

import android.os.Bundle;
import android.widget.ImageView;

import print.io.view.CustomizeProductView;

import unnamed.AppResources;

/**
 * Shows the design of the customize screen underneath on a plain wall.
 */
public class ActivityPreviewOnWall extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitmap comes from CustomizeProductView's static state, so this screen needs no
        // extras. It shows whatever design is current when the screen is created.
        setContentView(AppResources.Layout.activity_on_wall);
        ((ImageView) findViewById(AppResources.Id.imageview_product)).setImageBitmap(
                CustomizeProductView.getCurrentProductBitmap());
    }
}
