package pushx;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceInfo {
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * A stable id of this device: the md5 of its Android id and hardware names.
     */
    public static String getDeviceId(Context context) {
        return Md5Utils.md5(getAndroidId(context) + Build.SERIAL + getBrand() + getModel());
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
