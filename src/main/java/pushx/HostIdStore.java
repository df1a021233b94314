/*
 * A lazily created singleton that saves up to two host ids from an array into SharedPreferences,
 * along with the time of the save. Saving returns false until the preferences field has been
 * assigned.
 */
package pushx;

import android.content.SharedPreferences;
import android.text.TextUtils;

public final class HostIdStore {
	private static HostIdStore instance = null;
	public SharedPreferences preferences = null;

	private HostIdStore() {
	}

	public static HostIdStore getInstance() {
		if (instance == null) {
			instance = new HostIdStore();
		}

		return instance;
	}

	public boolean saveHostIds(String[] hostIds) {
		if (preferences == null || hostIds == null || hostIds.length == 0) {
			return false;
		} else {
			SharedPreferences.Editor editor = preferences.edit();
			int length = hostIds.length;
			// Each of the first two entries is stored only if it is non-empty and
			// PushConnection.isValidHost accepts it. Any further entries are ignored.
			if (length > 0 && !TextUtils.isEmpty(hostIds[0]) && PushConnection.isValidHost(hostIds[0])) {
				editor.putString("host_id_one", hostIds[0]);
				LogUtils.info("PreferencesInfo", "list[0]--->" + hostIds[0]);
			}

			if (length > 1 && !TextUtils.isEmpty(hostIds[1]) && PushConnection.isValidHost(hostIds[1])) {
				editor.putString("host_id_two", hostIds[1]);
				LogUtils.info("PreferencesInfo", "list[1]--->" + hostIds[1]);
			}

			// The timestamp is written even when neither id passed its checks, and the result of
			// commit is returned.
			editor.putLong("host_time", System.currentTimeMillis());
			return editor.commit();
		}
	}
}
