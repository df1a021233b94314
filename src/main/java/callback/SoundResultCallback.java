package callback;

import android.net.Uri;

/**
 * Receives the notification sound chosen by PushHelper.getSoundNameWithCallback: the sound uri
 * (null for no sound) and the notification defaults (-1 all defaults, -2 all but the sound).
 */
public interface SoundResultCallback {
    void onSoundUri(Uri uri);

    void onResult(int defaults);
}
