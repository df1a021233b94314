/*
 * Implements the host's channel-settings interface by reading static fields, by name, from a class
 * loaded through the host class loader. Each getter passes its field name and a default to
 * getChannelConfig. Values that are found stay in a static cache, so the first successful read
 * holds for the life of the process, while misses are retried on every call. Some methods build on
 * these values: they decode base64 string settings, split a decoded channel list, and test day
 * windows measured from a stored install time.
 */
package pushx;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.browser.Common;
import com.qihoo.browser.host.inferfaces.ChannelDemand;
import com.qihoo360.replugin.RePlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Channel settings read by name from the host's ChannelDemand class.
 */
public final class ChannelConfig implements ChannelDemand {

    /**
     * This preference key stores the install time in seconds, to be compared against
     * currentTimeMillis / 1000.
     */
    private static String installTimeKey = "browser_install_time";
    /**
     * Shared by all instances. It holds only non-null reflected values, keyed by field name.
     */
    private static HashMap<String, Object>
            cache = new HashMap<String, Object>();

    @Override
    public final List<String> getFilterChannels() {
        // The list starts empty and is returned as is when the setting is empty or decoding
        // throws.
        List<String> filterChannel = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(filterChannel())) {
                return filterChannel;
            }
            // The setting is base64 text of a comma-separated list, so text decoding to "a,b"
            // yields ["a", "b"]. Arrays.asList returns a fixed-size list, so callers cannot add to
            // it.
            String filterChannelString = new String(Base64Utils.decode(filterChannel()));
            if (!TextUtils.isEmpty(filterChannelString)) {
                filterChannel = Arrays.asList(filterChannelString.split(","));
            }
        } catch (Exception e) {
        }
        return filterChannel;
    }

    @Override
    public final boolean checkoutIgnoreAutoUpdate(Context context) {
        try {
            context.getResources();
            // The window applies only when the flag is on and the day count is positive; otherwise
            // the result is false.
            if (this.iAU() && this.iAUT() > 0) {
                // Before the host is initialized, the passed context's default preferences are
                // used instead.
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(RePlugin.isHostInitialized() ? RePlugin.getHostContext() : context);
                // With no stored install time, 0 is used, so the elapsed value becomes seconds
                // since the epoch and exceeds any realistic window.
                long installTime = sharedPreferences.getLong(installTimeKey, 0);
                long currentTimeStamp = (System.currentTimeMillis() / 1000);
                // a day = (60 * 60 * 24) s
                long lessTimeStamp = (this.iAUT() * (60 * 60 * 24));
                // With the default iAUT of 30, the window is 2,592,000 s. An install 10 days ago
                // (864,000 s elapsed) gives true.
                return (currentTimeStamp - installTime) < lessTimeStamp;
            }
        } catch (Exception e) {
            logException("checkoutIgnoreAutoUpdate", e);
        }
        return false;
    }

    /**
     * Calls the static get through reflection; the receiver passed to invoke is ignored for a
     * static method. Any failure returns "".
     */
    private static String getSystemProperty(String key) {
        String value = "";
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            value = (String) method.invoke(clazz, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public final boolean isQikuVendor() {
        try {
            // The result is true only for an exact match with a fixed vendor name. The "" returned
            // on failure never matches.
            String vendor = getSystemProperty("ro.vendor.name");
            if (vendor != null) {
                return "QIKU".equals(vendor);
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public final boolean checkIgnoreAD() {
        try {
            // Uses the same window test as checkoutIgnoreAutoUpdate, driven by badv and badvt
            // instead. The default badvt of 5 gives 432,000 s, and it always reads the host
            // context.
            if (this.badv() && this.badvt() > 0) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(RePlugin.getHostContext());
                long installTime = sharedPreferences.getLong(installTimeKey, 0);
                long currentTimeStamp = (System.currentTimeMillis() / 1000);
                // a day = (60 * 60 * 24) s
                long lessTimeStamp = (this.badvt() * (60 * 60 * 24));
                return (currentTimeStamp - installTime) < lessTimeStamp;
            }
        } catch (Exception e) {
            logException("checkoutIgnoreAutoUpdate", e);
        }
        return false;
    }

    @Override
    public final boolean blockPrivacyDialog() {
        return getChannelConfig("blockPrivacyDialog", Boolean.FALSE);
    }

    @Override
    public final boolean blockOldPush() {
        return getChannelConfig("blockOldPush", Boolean.FALSE);
    }

    private static void logException(String msg, Throwable throwable) {
        if (Common.debug()) {
            Log.d("ChannelDemand", msg, throwable);
        }
    }

    @Override
    public final boolean deleteZhushouGame() {
        return getChannelConfig("deleteZhushouGame", Boolean.FALSE);
    }

    @Override
    public final boolean iAU() {
        return getChannelConfig("iAU", Boolean.FALSE);
    }

    @Override
    public final int iAUT() {
        return getChannelConfig("iAUT", Integer.valueOf(30));
    }

    @Override
    public final boolean block360Items() {
        return getChannelConfig("block360Items", Boolean.FALSE);
    }

    @Override
    public final boolean iph() {
        return getChannelConfig("iph", Boolean.FALSE);

    }

    @Override
    public final boolean bai() {
        return getChannelConfig("bai", Boolean.FALSE);
    }

    @Override
    public final boolean bcp() {
        return getChannelConfig("bcp", Boolean.FALSE);
    }

    @Override
    public final boolean bpn() {
        return getChannelConfig("bpn", Boolean.FALSE);
    }

    @Override
    public final boolean badv() {
        return getChannelConfig("badv", Boolean.FALSE);
    }

    @Override
    public final int badvt() {
        return getChannelConfig("badvt", Integer.valueOf(5));
    }

    @Override
    public final boolean blank() {
        return getChannelConfig("blank", Boolean.FALSE);
    }

    @Override
    public final boolean TempChannel() {
        // The field name read here is "temp_channel", not the method name.
        return this.getChannelConfig("temp_channel", Boolean.FALSE);
    }

    @Override
    public final boolean videoXigua() {
        // The field read here is "xiguaTab", which differs from the method name.
        return getChannelConfig("xiguaTab", Boolean.FALSE);
    }

    @Override
    public final String jumpTo() {
        return this.getChannelConfig("jumpTo", "");
    }


    @Override
    public final String intent() {
        return this.getChannelConfig("intent", "");
    }

    @Override
    public final String decodeIntent() {
        // Decodes the intent setting's base64 text into a String using the platform default
        // charset.
        return new String(Base64Utils.decode(intent()));
    }

    @Override
    public final String url() {
        return this.getChannelConfig("url", "");
    }

    @Override
    public final String decodeUrl() {
        return new String(Base64Utils.decode(url()));
    }

    @Override
    public final String filterChannel() {
        return this.getChannelConfig("filterChannel", "");
    }

    @Override
    public final int urlRepeatCount() {
        // The boxed 0 default sets T to Integer, so a cached field of another type would fail when
        // unboxed here.
        return getChannelConfig("urlRepeatCount", 0);
    }

    @Override
    public final String defaultToolbar() {
        return this.getChannelConfig("defaultToolbar", "");
    }

    @Override
    public final String privacyStatementUrl() {
        return this.getChannelConfig("privacyStatementUrl", "");
    }

    @Override
    public final String userDealStatementUrl() {
        return this.getChannelConfig("userDealStatementUrl", "");
    }

    @Override
    public final String improvementUrl() {
        return this.getChannelConfig("improvementUrl", "");
    }

    @Override
    public final String customPrivacyTitle() {
        return this.getChannelConfig("customPrivacyTitle", "");
    }

    @Override
    public final int umcLogoResId() {
        return getChannelConfig("umcLogoResId", 0);
    }

    @Override
    public final int umcLogoDarkResId() {
        return getChannelConfig("umcLogoDarkResId", 0);
    }

    @Override
    public final int splashDefaultResId() {
        return getChannelConfig("splashDefaultResId", 0);
    }

    /**
     * Reads the static field named by key from the host's ChannelDemand class,
     * caching values that were found.
     */
    private static <T> T getChannelConfig(String key, T defaultValue) {
        try {
            // A cache hit is returned even if the host is not initialized.
            if (cache.containsKey(key)) {
                // The cast is unchecked, so the reflected field's type must match the default's
                // type.
                return (T) cache.get(key);
            } else {
                // Before host initialization, nothing is read or cached, so the default is
                // returned and a later call tries again.
                if (RePlugin.isHostInitialized()) {
                    Object retValue = ReflectUtils.getStaticField(RePlugin.getHostClassLoader(), "com.qihoo.browser.util.ChannelDemand", key);
                    if (retValue != null) {
                        cache.put(key, retValue);
                        return (T) retValue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
