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
        final Intent extras = getIntent();
        String otherApp = extras.getStringExtra("launcher_other_app_key");
        if (otherApp != null) {
            try {
                startActivity(Intent.parseUri(otherApp, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.push_lock_screen_tips);
        ((TextView) findViewById(R.id.title)).setText(extras.getStringExtra("title"));
        ((TextView) findViewById(R.id.content)).setText(extras.getStringExtra("subTitle"));
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent("com.qihoo.browser.push_receive");
                it.putExtra("id", extras.getStringExtra("pushId"));
                it.putExtra("pushRawData", extras.getStringExtra("pushRawData"));
                it.putExtra("pushReceivedTime", System.currentTimeMillis());
                it.putExtra("url", extras.getStringExtra("url"));
                it.putExtra("appUri", extras.getStringExtra("appUri"));
                it.putExtra("msg_from_new_server", extras.getBooleanExtra("msg_from_new_server", false));
                it.putExtra("push_tone", extras.getStringExtra("push_tone"));
                it.putExtra("push_channel", extras.getStringExtra("push_channel"));
                it.putExtra("notification_id", extras.getIntExtra("notification_id", -1));
                it.putExtra("showType", "unlock");
                sendBroadcast(it);
                finish();
            }
        });
    }
}
