/*
 * A Spinner that fills itself in the constructor with the strings 0 through 99, so a selected
 * position equals the quantity. It tells an optional SpinnerOpenListener just before a click opens
 * the dropdown.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * The cart's quantity picker. It brings its own items, 0 to 99, so an item's position is its
 * quantity. A listener hears when the dropdown is opened.
 */
public class SpinnerQuantity extends Spinner {
    public interface SpinnerOpenListener {
        void onSpinnerOpen(View v);
    }

    private static final int MAX_QUANTITY = 99;

    private SpinnerOpenListener spinnerOpenListener;

    public SpinnerQuantity(Context context, AttributeSet attrs) {
        super(context, attrs);
        ArrayList<String> quantities = new ArrayList<String>();
        // The bound is inclusive, so there are 100 items and position 0 holds "0".
        for (int i = 0; i <= MAX_QUANTITY; i++) {
            quantities.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, quantities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public void setSpinnerOpenListener(SpinnerOpenListener listener) {
        spinnerOpenListener = listener;
    }

    @Override
    public boolean performClick() {
        // The listener hears first, then super.performClick opens the dropdown; with no listener
        // set the click works as in a plain Spinner.
        if (spinnerOpenListener != null) {
            spinnerOpenListener.onSpinnerOpen(this);
        }
        return super.performClick();
    }
}
