/*
 * Fetches a URL with a GET request and returns the body as text, or null on any failure.
 */
package pushx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {

    public static String httpGet(String urlAddr) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlAddr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Uses the platform default charset; an error status makes getInputStream throw, which
            // the catch turns into null.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            while ((line = in.readLine()) != null) {
                // Every line, the last included, is followed by a newline.
                sb.append(line).append("\n");
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return sb.toString();
    }

}
