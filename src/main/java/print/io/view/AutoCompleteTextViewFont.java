package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/** An AutoCompleteTextView in the app's regular typeface that completes from a list of words. */
public class AutoCompleteTextViewFont extends AutoCompleteTextView {
    public AutoCompleteTextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so a textStyle from the layout is already set and Fonts keeps it.
        Fonts.setRegular(this);
    }

    /** The dropdown offers the given words (may be empty). */
    public void setSuggestions(ArrayList<String> suggestions) {
        // A new adapter on each call replaces the previous suggestions rather than adding to them.
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
    }
}
