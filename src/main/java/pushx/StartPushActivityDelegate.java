/*
 * Singleton launcher that opens a page in the launcher activity by sending an intent with the page
 * class name and the given extras. Holder creates the instance on the first getInstance call.
 */
package pushx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public final class StartPushActivityDelegate implements NewsLauncher {
    private static String TAG = "StartPushActivityDelegate";

    public static StartPushActivityDelegate getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public final boolean launch(Context context, String pageClass, Bundle extras) {
        // A null page class starts nothing. launch returns true in every case, including when
        // startActivity throws.
        if (pageClass == null) {
            return true;
        }
        final Intent intent = new Intent("com.qihoo.browser.action.JUMP_NEWS");
        // For one device model, the package is also set explicitly.
        if ("NX511J".equals(Build.MODEL)) {
            intent.setPackage(context.getPackageName());
        }
        intent.setComponent(new ComponentName(context, "com.qihoo.browser.launcher.LauncherActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        intent.putExtra("S1", pageClass);
        // Extras are merged after "S1", so an "S1" key in extras overrides pageClass.
        intent.putExtras(extras);
        try {
            context.startActivity(intent);
        } catch (Throwable th) {
            PushLog.error(TAG, th.getMessage());
        }
        return true;
    }

    private StartPushActivityDelegate() {
    }

    static final class Holder {
        public static final StartPushActivityDelegate INSTANCE = new StartPushActivityDelegate();
    }
}
