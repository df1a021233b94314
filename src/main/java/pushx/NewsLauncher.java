package pushx;

import android.content.Context;
import android.os.Bundle;

/**
 * Starts a news page in the browser; set through SdkConfig.setCallback.
 */
public interface NewsLauncher {
    boolean launch(Context context, String pageClass, Bundle extras);
}
