package pushx;

import android.content.Context;

/**
 * The device's user id for the news-SDK reports: the md5 of the Android id.
 */
public final class UidUtils {
    public static String getUid(Context context) {
        return Md5Utils.md5(DeviceInfo.getAndroidId(context));
    }
}
