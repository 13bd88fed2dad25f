/*
 * Orders JSON objects by their "path" string; an object without one compares as an empty string,
 * so it sorts ahead of every non-empty path.
 */
package app.action;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PathComparator implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject obj1, JSONObject obj2) {
        String path1 = "";
        String path2 = "";
        try {
            if (obj1.has("path")) path1 = (String) obj1.get("path");
            if (obj2.has("path")) path2 = (String) obj2.get("path");
        } catch (JSONException e) {
            return path1.compareTo(path2);
        }
        return path1.compareTo(path2);
    }
}
