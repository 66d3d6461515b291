/*
 * Starts the local server, launches the entry activity and follows it to the country screen, then
 * polls until that screen's country list has rows. It prints every visible text, checks that
 * "United States" is among them, and draws the window into a PNG file.
 */
package print.io;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The README's start: the stand-in server, the launcher activity and what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void firstRunShowsTheCountriesOfTheStore() throws Exception {
        TestSupport.startServer();
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class).setup().get();
        final ActivityCountry screen = TestSupport.follow(entry, ActivityCountry.class);
        // The list's adapter is set later, so polling until it exists and has a row keeps the text
        // check from reading an empty screen.
        TestSupport.waitUntil(() -> {
            ListView list = (ListView) screen.findViewById(unnamed.AppResources.Id.listview_choose_country);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });

        List<String> texts = TestSupport.visibleTexts(screen);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The collected texts are the failure message, so a failing run shows everything that was
        // visible.
        assertTrue(texts.toString(), texts.contains("United States"));

        View root = screen.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on the decor view
        // having been laid out; the NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and FileOutputStream fails if
        // target does not exist.
        File out = new File("target/start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
