package pushx;

import org.json.JSONArray;

import java.util.List;

/**
 * Serializes the template json strings for the portal page as a json array.
 */
public final class TemplateListSerializer {
    public static String serialize(List<String> templates) {
        return new JSONArray(templates).toString();
    }
}
