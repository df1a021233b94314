/*
 * Implements PluginInfoProvider for the push service. It reports start failures and errors through
 * the host statistics class and returns version, verify id and channel from ConfigUtil. openPage
 * opens a page from the "uri" entry of an extra map, first parsing it with extractIntent, which
 * clears the selector and URI-grant flags. It starts only activities in this app's own package
 * that resolve to an exported activity.
 */
package pushx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.browser.push.utils.ConfigUtil;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * pws回调实现
 */
public final class PwsPushCallback implements PluginInfoProvider {

    private static final String LOG_TAG = "pws";
    private final Context context;

    public PwsPushCallback(final Context context) {
        // Holds the application context, so startActivity below needs NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onStartFailed() {
        DottingBridge.reportEvent("PUSH_PWS_Start_Failed");
        PushLog.i(LOG_TAG, "[onStartFailed]");
    }

    @Override
    public void onError(Throwable t) {
        // The outer catch keeps any failure, including one while building the stack-trace message,
        // from leaving onError.
        try {
            final String msg = "[PUSH_PWS]" + Log.getStackTraceString(t);
            try {
                Class<?> cls = DottingBridge.getDottingClass();
                Method method = cls.getDeclaredMethod("onError", String.class, String.class);
                method.setAccessible(true);
                // Calls the host's static onError with the tagged trace and null as the second
                // argument.
                method.invoke(null, msg, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PushLog.e(LOG_TAG, "[onError]1", t);
        } catch (Throwable th) {
            PushLog.e(LOG_TAG, "[onError]2", th);
        }
    }

    @Override
    public int getVerCode() {
        return ConfigUtil.versionCode;
    }

    @Override
    public String getVerName() {
        return ConfigUtil.versionName;
    }

    @Override
    public String getVerifyId() {
        return ConfigUtil.verifyId;
    }

    @Override
    public String getChannel() {
        return ConfigUtil.channel;
    }

    @Override
    public boolean openPage(Map<String, String> extra) {
        final Intent intent = extractIntent(extra);
        if (intent == null) {
            PushLog.i(LOG_TAG, "[jumpScheme] intent null");
            return false;
        }
        final String packageName = context.getPackageName();
        // An intent with no component passes here, and setPackage below then limits resolution to
        // this package. An explicit component in another package is refused.
        boolean valid = intent.getComponent() == null || TextUtils.equals(intent.getComponent().getPackageName(), packageName);
        if (!valid) {
            PushLog.i(LOG_TAG, "[jumpScheme] invalid pn");
            return false;
        }
        try {
            intent.setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The resolved target must be an exported activity; otherwise the method returns false
            // without starting anything.
            if (info == null || info.activityInfo == null || !info.activityInfo.exported) {
                PushLog.i(LOG_TAG, "[jumpScheme] target not exported");
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            // Any failure while resolving or starting is logged, and the method returns false.
            PushLog.e(LOG_TAG, "[jumpScheme] start error.", e);
        }
        return false;
    }

    private static Intent extractIntent(Map<String, String> extra) {
        try {
            // A null map or a missing "uri" entry gives null.
            final String uri = extra != null ? extra.get("uri") : null;
            if (uri == null) {
                return null;
            }
            // Strings starting with intent: are parsed with URI_INTENT_SCHEME; all others are
            // parsed with flags 0.
            final Intent intent = uri.startsWith("intent:")
                    ? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                    : Intent.parseUri(uri, 0);
            // Clears the selector and grant flags the same way PushHelper.parseIntentUri does,
            // before openPage checks the target.
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            return intent;
        } catch (Exception e) {
            PushLog.e(LOG_TAG, "[extractIntent] error.", e);
        }
        return null;
    }
}
