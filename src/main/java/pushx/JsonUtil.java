package pushx;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    /**
     * Puts the value, ignoring failures; a null value leaves the key out.
     */
    public static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
        }
    }
}
