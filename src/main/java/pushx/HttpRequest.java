package pushx;

import java.util.Map;

/**
 * One HTTP request: params go into the query string; a body is sent as a form POST, else it is a
 * GET.
 */
public final class HttpRequest {
    final String url;
    final Map<String, String> params;
    final Map<String, String> body;
    final Map<String, String> headers;
    final DottingConfig config;
    final ImageCallback callback;

    HttpRequest(String url, Map<String, String> params, Map<String, String> body, Map<String, String> headers,
                DottingConfig config, ImageCallback callback) {
        this.url = url;
        this.params = params;
        this.body = body;
        this.headers = headers;
        this.config = config;
        this.callback = callback;
    }

    public static final class HttpRequestBuilder {
        public Map<String, String> params;
        public String url;
        public Map<String, String> body;
        public Map<String, String> headers;
        public DottingConfig config;
        public ImageCallback callback;
    }
}
