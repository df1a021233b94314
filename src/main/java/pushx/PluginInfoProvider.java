/*
 * Callbacks the local HTTP server uses to report failures, open pages and get the version and
 * identity fields it returns.
 */
package pushx;

import java.util.Map;

public interface PluginInfoProvider {
    void onStartFailed();

    void onError(Throwable error);

    boolean openPage(Map<String, String> data);

    int getVerCode();

    String getVerName();

    String getVerifyId();

    String getChannel();
}
