package print.io.beans;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import unnamed.AppResources;

/**
 * A US state or Canadian province, read from res/raw/states.txt, one "CODE,Name,US|CA" per line.
 */
public class State {
    private String code;
    private String name;
    private boolean america;

    public State(String code, String name, boolean america) {
        this.code = code;
        this.name = name;
        this.america = america;
    }

    /** All states and provinces, or null when the resource cannot be read. */
    public static ArrayList<State> loadStates(Context context) {
        ArrayList<State> states = new ArrayList<State>();
        try {
            // An IOException here, while reading or from close(), ends the load with null rather
            // than a partial list.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(AppResources.Raw.states), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // trim() also drops a trailing "\r". Blank lines, and names holding a comma,
                    // split into other than 3 parts and are skipped.
                    String[] parts = line.trim().split(",");
                    if (parts.length == 3) {
                        // Any third field other than exactly "US" counts as not American.
                        states.add(new State(parts[0], parts[1], parts[2].equals("US")));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return states;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** true for a US state (or DC), false for a Canadian province or territory. */
    public boolean isAmerica() {
        return america;
    }
}
