/*
 * Wraps a push service so it can recognise keep-alive launches from intent extras and report them.
 * Also offers static helpers: one parses a push payload and navigates, another reads a push id
 * from JSON.
 */
package pushx;

import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.browser.push.PushServiceImpl;

import org.json.JSONObject;

public final class PushBrowserService {
    public static String pushId;
    public final PushServiceImpl service;

    public PushBrowserService(PushServiceImpl service) {
        this.service = service;
    }

    public final boolean handleKeepAliveStart(Intent intent) {
        boolean handled = false;
        if (intent != null) {
            try {
                // When startType is absent, an activation source of "native" (any case) maps to
                // "KeepAlive_Native". Any other value leaves it empty, so the launch is not
                // handled.
                String startType = IntentExtras.getStringExtra(intent, "startType");
                if (TextUtils.isEmpty(startType)) {
                    if ("native".equalsIgnoreCase(IntentExtras.getStringExtra(intent, "BeActivatedFrom"))) {
                        startType = "KeepAlive_Native";
                    } else {
                        startType = "";
                    }
                }
                if (!TextUtils.isEmpty(startType)) {
                    // An event is reported only for the "KeepAlive_" prefix and only while the
                    // service reports its first start. Any exception leaves handled false.
                    if (startType.startsWith("KeepAlive_") && this.service.isFirstStarted()) {

                        PushLog.debug("PushBrowserService", "唤起方式: " + startType);
                        DottingBridge.reportEvent(startType);
                        handled = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return handled;
    }


    /**
     * Parsing and jumping share one try block, so any Throwable from either is logged rather than
     * thrown.
     */
    public static void reportPushStat(String data) {
        try {
            NewsPushData pushData = NewsPushData.parse(data);
            NewsJumper.jump(pushData);
        } catch (Throwable th) {
            PushLog.e("PushBrowserService", "reportPushStat", th);
        }
    }

    /**
     * Returns "" for null text, invalid JSON, or a missing "push_id" key.
     */
    public static String getPushId(String text) {
        String pushid = "";
        if (text != null) {
            try {
                pushid = new JSONObject(text).getString("push_id");
            } catch (Throwable th) {
            }
        }
        return pushid;
    }
}
