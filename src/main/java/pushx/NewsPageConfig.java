package pushx;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps news template types (NewsTemplate.type) to the page classes that open them.
 */
public final class NewsPageConfig {
    public static final NewsPageConfig instance = new NewsPageConfig();

    public final Map<Integer, String> pageClasses = new HashMap<>();

    private NewsPageConfig() {
        // every type NewsTemplate.fromJson resolves opens in the webview page
        for (int type = 1201; type <= 1226; type++) {
            if (type < 1218 || type > 1220) {
                pageClasses.put(type, "com.qihoo360.newssdk.page.NewsWebViewPage");
            }
        }
    }
}
