/*
 * Reads the "Files" array of an upload answer into Image objects, one per JSON object element.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The answer to an image upload: the stored files. */
public class FileResult {
    private ArrayList<Image> files = new ArrayList<Image>();

    public FileResult(JSONObject json) {
        JSONArray array = json.optJSONArray("Files");
        // A missing "Files" key gives an empty list; elements that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                files.add(new Image(element));
            }
        }
    }

    public ArrayList<Image> getFiles() {
        return files;
    }
}
