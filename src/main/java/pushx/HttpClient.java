/*
 * Performs a blocking HTTP GET and returns the response body as text, or null on any failure.
 */
package pushx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http请求帮助类
 */
public final class HttpClient {

    public static String httpGet(String urlStr) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // No charset is given, so the platform default decodes the body.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // Each line, the last included, gets a trailing "\n", and "\r\n" endings become
                // "\n".
                sb.append(line).append("\n");
            }
            br.close();
        } catch (Exception e) {
            // Errors from getInputStream, including error status codes, also end here and give
            // null.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // An empty body gives "" rather than null.
        return sb.toString();
    }
}
