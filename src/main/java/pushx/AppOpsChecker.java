/*
 * Reports whether this app may post notifications, as a code from 0 to 3, by asking AppOpsManager
 * for the notification op of the app's own uid and package. Both checkOpNoThrow and the
 * OP_POST_NOTIFICATION constant are reached by name through reflection, and any failure there
 * becomes code 1 rather than an exception.
 */
package pushx;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public final class AppOpsChecker {
    // 0: 低于 API 19, 1: 检查失败, 2: 允许通知, 3: 不允许通知
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int checkNotificationOp(Context context) {
        // AppOpsManager exists only from API 19, so older devices get 0 before the system service
        // is looked up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }
        String pkg = context.getPackageName();
        int uid = context.getApplicationInfo().uid;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> appOpsClazz;
        try {
            appOpsClazz = Class.forName(AppOpsManager.class.getName());
            // The op code comes from a static field, so the object passed to get is ignored; the
            // mode that checkOpNoThrow returns is unboxed into value.
            int value = (Integer) appOpsClazz
                    .getMethod("checkOpNoThrow",
                            int.class, int.class, String.class)
                    .invoke(appOps,
                            ((Integer) appOpsClazz
                                    .getDeclaredField(
                                            "OP_POST_NOTIFICATION"
                                    )
                                    .get(Integer.class))
                                    .intValue(),
                            uid, pkg);
            // Only MODE_ALLOWED gives 2; every other mode, such as ignored or errored, gives 3.
            return value == AppOpsManager.MODE_ALLOWED ? 2 : 3;
        } catch (Exception unused) {
            // A missing method or field, a refused access or a failing call all end here as 1.
            return 1;
        }
    }
}
