package pushx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The news ids of the latest accepted news-SDK pushes, so a repeated push is recognised.
 */
public final class PushIdCache {
    private static final int MAX = 100;

    private static final Map<String, String> ids = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX;
        }
    };

    public static synchronized boolean contains(String key) {
        return ids.containsKey(key);
    }

    public static synchronized void put(String key, String value) {
        ids.put(key, value);
    }
}
