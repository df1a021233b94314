// Stand-in for the host's PushServiceDelegate: the browser's push Service forwards its life cycle
// through it to the plug-in.
package com.qihoo.browser.pushmanager;

import android.content.Intent;
import android.os.IBinder;

public interface PushServiceDelegate {
    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    boolean onUnbind(Intent intent);

    void onRebind(Intent intent);

    void onDestroy();
}
