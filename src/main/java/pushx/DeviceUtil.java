/*
 * Detects the ROM family and the product region from Build fields and from system properties. The
 * properties are read reflectively through android.os.SystemProperties, and any lookup failure
 * counts as an empty value.
 */
package pushx;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public final class DeviceUtil {
    public static String getSystemProperty(String key) {
        try {
            // Reflection reaches a class hidden from the public SDK. Any failure, or a null
            // result, gives an empty string instead of an exception.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (Throwable t) {
            return "";
        }
    }

    /** A build whose product region is set to anything but mainland China. */
    public static boolean isOverseas() {
        String region = getSystemProperty("ro.product.locale.region");
        return !TextUtils.isEmpty(region) && !"CN".equalsIgnoreCase(region);
    }

    public static boolean isHuawei() {
        // A nonempty EMUI version property counts as Huawei whatever the manufacturer field says.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) || Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isCustomRom() {
        return isMiui() || isHuawei() || isMeizu();
    }

    public static boolean isDefaultRom(Context context) {
        return !isCustomRom();
    }

    /** The major version of a MIUI or EMUI ROM, 0 for others. */
    public static int getRomVersion() {
        String version = isMiui() ? getSystemProperty("ro.miui.ui.version.name") : getSystemProperty("ro.build.version.emui");
        // Keeps the first run of digits, so V12 gives 12 and EmotionUI_9.1.0 gives 9. A MIUI value
        // wins over EMUI. Text with no digits is left unchanged, and the matches check turns it
        // into 0.
        String digits = version.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }
}
