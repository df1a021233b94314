/*
 * Robolectric test of the push_receive and push_delete handling in the receiver that
 * PushServiceImpl.onCreate registers, and of the banner's tap. It parses a news-SDK and a url
 * message and fires each one's own receive intent, checking the launched activity. It then drives
 * the receiver's other branches with hand-built intents. Delete intents remove notifications
 * before onDestroy runs, and the final check shows which ids onDestroy leaves behind.
 */
package pushx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.pushmanager.PushDotting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.PushServerStandIn;
import standin.ReportEndpoint;

/** Clicks and deletes: push_receive / push_delete through the receiver PushServiceImpl.onCreate registers, and the banner's tap. */
@RunWith(RobolectricTestRunner.class)
public class ClickTest {
    /**
     * This template is Base64-encoded into NEWS's jump_data item. The click is expected to rebuild
     * it with type 1201 and keep its u and srcid.
     */
    private static final String TEMPLATE = "{\"s\":\"t\",\"style\":\"4\",\"u\":\"https://news.example/7\",\"r\":\"https://news.example/7\",\"srcid\":\"src-9\"}";
    private static final String NEWS = "{\"protocolv\":\"2\",\"sv\":\"8\",\"sdkv\":\"4\",\"push_id\":\"news-7\",\"news_id\":\"n7\",\"jump_data\":{\"type\":\"2\",\"item\":\""
            + Base64.encodeToString(TEMPLATE.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"},\"notify_data\":{\"style\":\"1\",\"main_title\":\"Park\"}}";
    /**
     * A plain url message; its click should open the url with the shortcut action.
     */
    private static final String URL = "{\"product\":\"wirelessbrowser\",\"id\":\"url-1\",\"class_id\":\"1\",\"body_type\":\"0\",\"title\":\"T\",\"content\":\"C\",\"url\":\"https://news.example/today\"}";

    private Application app;

    /**
     * Broadcasts, then idles the main looper so the receiver runs before returning. Returns the
     * next started activity, or null when the receiver started none.
     */
    private Intent send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a push_receive intent carrying the extras the receiver branches on; null extras leave
     * a branch unused.
     */
    private Intent receive(String id, String rawData, String appUri, String uri, String url) {
        return send(new Intent("com.qihoo.browser.push_receive").putExtra("id", id).putExtra("pushRawData", rawData)
                .putExtra("appUri", appUri).putExtra("uri", uri).putExtra("url", url));
    }

    @Test
    public void clicksOpenTheirTargetsAndDeletesForgetIds() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReportEndpoint reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        PushServerStandIn server = new PushServerStandIn(List.of());
        app.getSharedPreferences("share_roomip", Context.MODE_PRIVATE).edit().putString("host_id_one", server.address()).commit();
        // Seeds two pending news notification ids joined by a bar; delete_info_pc and onDestroy
        // act on these ids later.
        PushSettingManager.getOrCreateInstance().putPushString("news_notification_ids", "111|222");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        PushServiceImpl service = new PushServiceImpl(app);
        service.onCreate();

        // The notifications' own push_receive intents for a news-SDK and a url message.
        List<PushRecord> records = new ArrayList<>();
        for (String m : new String[]{NEWS, URL}) {
            records.add(new PushRecord(0L, m.getBytes(StandardCharsets.UTF_8)));
        }
        // Both records must parse, one per message, in the order given.
        List<PushMessage> messages = PushMessageManager.parseMessages(app, "OLD_PUSH", records);
        assertEquals(2, messages.size());
        for (PushMessage m : messages) {
            // The same receive intent each message's notification would carry, so the click path
            // matches a real tap.
            Intent started = send(PushHelper.createPushReceiveIntent(m, service));
            assertEquals("com.qihoo.browser.launcher.LauncherActivity", started.getComponent().getClassName());
            if (m.fromNewsSdk) {
                assertEquals("com.qihoo.browser.action.JUMP_NEWS", started.getAction());
                assertEquals("com.qihoo360.newssdk.page.NewsWebViewPage", started.getStringExtra("S1"));
                assertEquals(7, started.getIntExtra("extra_key_refer_subscene", -1));
                JSONObject template = new JSONObject(started.getStringExtra("extra_key_initial_template"));
                assertEquals(1201, template.getInt("type"));
                assertEquals("https://news.example/7", template.getString("u"));
                assertEquals("src-9", template.getString("srcid"));
            } else {
                assertEquals("com.qihoo.browser.action.SHORTCUT2", started.getAction());
                assertEquals("https://news.example/today", started.getDataString());
                assertEquals("https://news.example/today", started.getStringExtra("flag_push_url"));
            }
        }
        // The url message's click must be reported exactly once.
        assertEquals(1, PushDotting.events.stream().filter(e -> e.equals("onPushEventWhenPushClick [url-1]")).count());
        assertTrue(PushSettingManager.getInstance().settingsPrefs.getLong("last_push_click_time", 0) > 0);

        // Branches: an app intent that resolves beats the news jump; uri before url; infoFromPc; refused urls.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ActivityInfo bookmarks = new ActivityInfo();
        bookmarks.packageName = app.getPackageName();
        bookmarks.name = "com.qihoo.browser.BookmarksActivity";
        bookmarks.exported = true;
        // Registering the exported activity makes the intent: appUri resolve, so it wins over the
        // news jump.
        pm.addOrUpdateActivity(bookmarks);
        Intent started = receive("b-1", NEWS, "intent:#Intent;component=" + app.getPackageName() + "/com.qihoo.browser.BookmarksActivity;end", null, null);
        assertEquals("com.qihoo.browser.BookmarksActivity", started.getComponent().getClassName());

        // A market activity with a VIEW filter lets the uri resolve. The result shows uri is
        // chosen before url.
        ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
        pm.addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(market, filter);
        started = receive("u-1", null, null, "market://details?id=x", "https://news.example/u");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=x", started.getDataString());

        started = receive("pc-1", null, "infoFromPc", null, null);
        assertEquals("com.qihoo.browser.action.JUMP_PC_INFO", started.getAction());
        assertEquals("infoFromPc", started.getStringExtra("S1"));

        // UrlFilter admits only http, https and chrome-native, so javascript: and file: urls start
        // no activity.
        assertNull(receive("bad-1", null, null, null, "javascript:alert(1)"));
        assertNull(receive("bad-2", null, null, null, "file:///sdcard/a.html"));

        // push_delete forgets the id (onDestroy then leaves its notification), or cancels the pending news ids.
        int pending = PushMessageManager.getNotificationIdForType(50000);
        for (int id : new int[]{111, 222, pending}) {
            nm.notify(id, new Notification.Builder(app, "c").build());
        }
        // Deleting 111 forgets that id, so onDestroy later leaves its notification in place.
        send(PushHelper.createPushDeleteIntent(111));
        send(new Intent("com.qihoo.browser.push_delete").putExtra("delete_info_pc", true));

        // The banner: a tap, even after a drag that sprang back, opens the target and cancels the tray notification.
        nm.notify(333, new Notification.Builder(app, "c").build());
        // Notification 333 is the tray entry the banner's tap must cancel.
        SuspendNotifyView banner = SuspendNotifyView.getInstance(app);
        banner.show(app, 30001, null, "T", "S", "https://news.example/b", "09:00", "banner-1", 333, null, false, 5000, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A measured and laid-out size is needed so touch coordinates fall inside the banner.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 1080, 200);
        long t = SystemClock.uptimeMillis();
        // The first gesture drags from 100 to 200 in 20 px steps and releases there; the second is
        // a tap with a 1 px move. Each event is 100 ms after the previous one.
        float[][] gestures = {{100, 120, 140, 160, 180, 200, 200}, {300, 301, 301}};
        for (float[] xs : gestures) {
            long down = t;
            for (int i = 0; i < xs.length; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                banner.dispatchTouchEvent(MotionEvent.obtain(down, t += 100, action, xs[i], 20, 0));
            }
            // Idling after each gesture lets posted work, such as the spring-back, run before the
            // next gesture.
            shadowOf(Looper.getMainLooper()).idle();
        }
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://news.example/b", started.getStringExtra("flag_push_url"));
        assertFalse(SuspendNotifyView.isShowing);

        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Only 111 survives. 222 and the pending id are cancelled by the delete or destroy path,
        // and 333 by the banner tap.
        assertArrayEquals(new int[]{111}, java.util.Arrays.stream(nm.getActiveNotifications()).mapToInt(n -> n.getId()).toArray());
        server.close();
        reports.stop();
    }
}
