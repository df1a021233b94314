package pushx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Date;

/**
 * Reads when the app was installed.
 */
public final class InstallTimeReader {

    /** First install time in ms, 0 when unknown. */
    public static long getInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context.getPackageManager(), context.getPackageName());
        return info == null ? 0 : info.firstInstallTime;
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The time of the installed package file in ms, 0 when unknown. */
    public static long readFileInstallTime(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.sourceDir == null ? 0 : new File(info.sourceDir).lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The last install or update: from the package info, else from the package file; null when both are unknown. */
    public static Date resolveInstallDate(PackageInfo info, long fileTime) {
        if (info != null && info.lastUpdateTime > 0) {
            return new Date(info.lastUpdateTime);
        }
        return fileTime > 0 ? new Date(fileTime) : null;
    }
}
