package pushx;

import android.os.Build;

/**
 * Names the phone's system ROM from the manufacturer.
 */
public final class RomUtils {

    /** The manufacturer in upper case, e.g. "VIVO", "HUAWEI", "XIAOMI". */
    public static String getRomName() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
    }

    public static boolean isRom(String name) {
        return getRomName().equals(name);
    }
}
