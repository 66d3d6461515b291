package print.io;

import android.app.Activity;

/**
 * Plain activity base for screens without the side menu (ActivityAnimatedHelp).
 */
public class SuperActivity extends Activity {
}
