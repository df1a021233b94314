/*
 * Either forwards to another app's intent or shows a push title and text over the keyguard. On the
 * shown screen, a tap copies the push extras of the starting intent into a push_receive broadcast
 * marked showType unlock, then finishes the activity.
 */
package com.qihoo.browser.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows a push over the lock screen (PushHelper.showLockScreenTips). A tap sends the push_receive
 * broadcast, as a tap on the notification does, and closes the screen. Started with
 * launcher_other_app_key it only starts that intent (an app outside this package) and closes.
 */
public class LockScreenTipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A non-null launcher_other_app_key wins over every other extra, and the tips layout is
        // then never inflated.
        String otherApp = intent.getStringExtra("launcher_other_app_key");
        if (otherApp != null) {
            try {
                // The extra holds an intent in URI form, and FLAG_ACTIVITY_NEW_TASK lets it start
                // in its own task. A malformed URI or a failing start is only printed, and the
                // activity still finishes.
                startActivity(Intent.parseUri(otherApp, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // Lets this window appear on top of the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.push_lock_screen_tips);
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.content)).setText(intent.getStringExtra("subTitle"));
        // The listener sits on the content root, so a tap anywhere on the layout counts. The final
        // starting intent is captured for the click.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent("com.qihoo.browser.push_receive");
                it.putExtra("id", intent.getStringExtra("pushId"));
                it.putExtra("pushRawData", intent.getStringExtra("pushRawData"));
                it.putExtra("pushReceivedTime", System.currentTimeMillis());
                it.putExtra("url", intent.getStringExtra("url"));
                it.putExtra("appUri", intent.getStringExtra("appUri"));
                // An absent boolean reads as false, and an absent notification_id below reads as
                // -1.
                it.putExtra("msg_from_new_server", intent.getBooleanExtra("msg_from_new_server", false));
                it.putExtra("push_tone", intent.getStringExtra("push_tone"));
                it.putExtra("push_channel", intent.getStringExtra("push_channel"));
                it.putExtra("notification_id", intent.getIntExtra("notification_id", -1));
                // This is the only value not copied from the starting intent, and it tags the lock
                // screen path.
                it.putExtra("showType", "unlock");
                sendBroadcast(it);
                finish();
            }
        });
    }
}
