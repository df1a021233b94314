package pushx;

/**
 * Makes the unique id of a news template from its url.
 */
public final class UrlProcessor {
    public static String process(String url) {
        return Md5Utils.md5(url);
    }
}
