package pushx;

import java.util.Map;

public interface PluginInfoProvider {
    void start();

    void onError(Throwable error);

    boolean verify(Map<String, String> data);

    int getVerCode();

    String getVerName();

    String getSecondary();

    String getChannel();
}
