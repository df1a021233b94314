/*
 * Turns an image request or a report request into one blocking HttpURLConnection call and reports
 * the outcome through the request's callback. Only report requests have their address moved onto
 * REPORT_BASE_PROPERTY; image requests keep theirs. execute adds params to the query string, sends
 * a body as a form POST and reads the whole 2xx body into memory.
 */
package pushx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends one request on the calling thread and hands the answer to the request's callback.
 */
public final class HttpExecutor {
    /**
     * System property naming a base address (e.g. http://127.0.0.1:8099): when set, every report
     * request goes there instead of the host in its address, keeping path and query. For runs and
     * tests against a loopback stand-in.
     */
    public static final String REPORT_BASE_PROPERTY = "push.report.base";

    private final HttpRequest request;

    public HttpExecutor(ImageRequest r) {
        // Image requests carry only address, cache policy and callback, with no params, body or
        // headers, so they go out as plain GETs.
        request = new HttpRequest(r.url, null, null, null, r.cachePolicy, r.callback);
    }

    public HttpExecutor(HttpRequest.HttpRequestBuilder b) {
        request = new HttpRequest(reportUrl(b.url), b.params, b.body, b.headers, b.config, b.callback);
    }

    private static String reportUrl(String url) {
        String base = System.getProperty(REPORT_BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        URI u = URI.create(url);
        return base + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
    }

    private static String encode(Map<String, String> map) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Entries are joined with & and form-encoded as UTF-8. A null value becomes the text
            // null through String.valueOf.
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /** HTTP 2xx gives onSuccess with the body bytes; any other status or error gives onFailure. */
    public void execute(Proxy proxy) {
        HttpRequest r = request;
        HttpURLConnection conn = null;
        try {
            String url = r.url;
            if (r.params != null && !r.params.isEmpty()) {
                // Params are appended with & when the address already has a query, and with ?
                // otherwise.
                url += (url.contains("?") ? "&" : "?") + encode(r.params);
            }
            conn = (HttpURLConnection) new URL(url).openConnection(proxy);
            conn.setConnectTimeout(r.config.connectTimeout);
            conn.setReadTimeout(r.config.readTimeout);
            conn.setUseCaches(r.config.useCaches);
            if (r.headers != null) {
                for (Map.Entry<String, String> h : r.headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (r.body != null) {
                byte[] form = encode(r.body).getBytes("UTF-8");
                // Any non-null body, even an empty map, makes the request a POST.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form);
                }
            }
            int code = conn.getResponseCode();
            // Integer division groups statuses by hundreds, so 204 passes while 304 and 404 fail
            // with the server's status message.
            if (code / 100 != 2) {
                r.callback.onFailure(code, conn.getResponseMessage());
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                // The loop stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bos.write(buf, 0, n);
                }
            }
            r.callback.onSuccess(bos.toByteArray());
        } catch (Exception e) {
            // Bad addresses, timeouts and I/O errors all reach the callback as code -1 with the
            // exception text.
            r.callback.onFailure(-1, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
