/*
 * Keeps one shared instance that writes up to two host values and a save time into
 * SharedPreferences. The caller must assign the public preferences field first. saveHostIds stores
 * the first entry under the primary key and the second under the backup key. Each is stored only
 * if it is non-empty and PushConnection.isValidHost accepts it. Entries past the second are
 * ignored.
 */
package pushx;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * host id 存储类
 */

public final class HostPreferences {

    public SharedPreferences preferences = null;

    private HostPreferences() {

        // do nothing
    }

    private static HostPreferences instance = null;

    public static HostPreferences getInstance() {

        if (instance == null) {
            instance = new HostPreferences();
        }
        return instance;
    }

    /**
     * 保存host id
     */
    public final boolean saveHostIds(String[] list) {

        boolean result = false;
        // With preferences unset or a null or empty list, nothing is written and false is
        // returned.
        if (preferences != null
            && list != null
            && list.length != 0) {

            SharedPreferences.Editor editor = preferences.edit();

            int len = list.length;
            //主力ip
            String prefKeyHost = "host_id_one";
            //备用ip
            String prefKeyHost2 = "host_id_two";

            if (len > 0) {

                if (!TextUtils.isEmpty(list[0])
                    && PushConnection.isValidHost(list[0])) {

                    editor.putString(prefKeyHost, list[0]);

                    Logger.logInfo("PreferencesInfo", "list[0]--->" + list[0]);
                }
            }

            if (len > 1) {
                if (!TextUtils.isEmpty(list[1])
                    && PushConnection.isValidHost(list[1])) {

                    editor.putString(prefKeyHost2, list[1]);

                    Logger.logInfo("PreferencesInfo", "list[1]--->" + list[1]);
                }
            }

            //存储当前时间
            long time = System.currentTimeMillis();
            // The time is written even when neither host passes validation, so a commit may only
            // refresh the timestamp.
            editor.putLong("host_time", time);

            // commit writes synchronously, and its success flag is the method's result.
            result = editor.commit();

        }

        return result;

    }

}
