/*
 * Recognises keep-alive starts of the push service from intent extras and reports them. It also
 * offers static helpers that parse and dispatch a push message or pull out its push_id.
 */
package pushx;

import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.browser.push.PushServiceImpl;

import org.json.JSONObject;

public final class PushStartHandler {

    public static String lastStartType;
    public final PushServiceImpl service;

    public PushStartHandler(PushServiceImpl service) {
        this.service = service;
    }

    public final boolean isKeepAliveStart(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            String startType = IntentExtras.getString(intent, "startType");
            // A missing startType falls back to the BeActivatedFrom extra, which must equal
            // "native" in any case.
            if (TextUtils.isEmpty(startType)) {
                if ("native".equalsIgnoreCase(IntentExtras.getString(intent, "BeActivatedFrom"))) {
                    startType = "KeepAlive_Native"; //原生拉活
                }
            }
            // Counts as a keep-alive start only with the KeepAlive_ prefix and on the service's
            // first start; anything else, or any exception, gives false without a report.
            if (!TextUtils.isEmpty(startType) && startType.startsWith("KeepAlive_") && service.isFirstStarted()) {
                Logger.d("PushBrowserService", "唤起方式: " + startType);
                StatsReporter.reportKeepAlive(startType);
                return true;
            }
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    public static void dispatch(String message) {
        try {
            MessageDispatcher.dispatch(MessageParser.parse(message));
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public static String getPushId(String message) {
        String pushId = "";
        if (message != null) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                pushId = jsonObject.getString("push_id");
            } catch (Throwable e) {
                //ignore
            }
        }
        // Empty when the message is null, is not JSON, or lacks push_id.
        return pushId;
    }
}
