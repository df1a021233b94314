/*
 * Robolectric tests of how pushed messages are displayed. setUp serves a 40×20 PNG from a local
 * HTTP server and reports Wi-Fi. Messages built with MessageHandlingTest's msg and records go to
 * PushMessageManager.onMessageArrived, and pump drives the main looper until the expected
 * notification, banner or shortcut appears. The tests cover each style's layout and channel,
 * fallbacks when downloads fail, a mobile network, the banner's timing and lock-screen tips, and
 * the message types that post nothing.
 */
package pushx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pushx.MessageHandlingTest.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.qihoo.browser.push.LockScreenTipsActivity;
import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PushServerStandIn;
import standin.ReportEndpoint;

/** Display styles, notification channels, the banner and the non-display types. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private Application app;
    private NotificationManager nm;
    private ReportEndpoint reports;
    private HttpServer images;
    private String img, missing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        // Any path other than /img.png answers 404 with no body, so missing gives a failed
        // download.
        byte[] png = BitmapUtil.toBytes(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            boolean ok = ex.getRequestURI().getPath().equals("/img.png");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
            if (ok) ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        img = "http://127.0.0.1:" + images.getAddress().getPort() + "/img.png";
        missing = img.replace("img.png", "missing.png");
        // A connected Wi-Fi network, so the image styles are chosen; one test overrides this with
        // EVDO.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        images.stop(0);
        reports.stop();
    }

    /**
     * Up to 160 rounds of 100 ms looper time plus 50 ms of real sleep, about 8 s real, draining
     * before each round. Returns the last check, so a timeout gives false.
     */
    private static boolean pump(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
            drain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Lets the plug-in's clock run on by the given seconds. */
    private static void advance(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            drain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Waits until a notification with this id is active. An id that is already active returns at
     * once, which is why tests cancel an id before reposting it.
     */
    private Notification show(PushServiceImpl impl, int id, String body) throws Exception {
        openWindow();
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records(body));
        assertTrue(body, pump(() -> posted(id) != null));
        return posted(id);
    }

    private Notification posted(int id) {
        for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return n.getNotification();
        return null;
    }

    /**
     * Gives 0 for absent views, so a basic fallback fails the assertion instead of throwing.
     */
    private static int layout(android.widget.RemoteViews views) {
        return views == null ? 0 : views.getLayoutId();
    }

    @Test
    public void everyStyleIsPostedWithItsLayout() throws Exception {
        PushServerStandIn server = new PushServerStandIn(List.of());
        app.getSharedPreferences("share_roomip", 0).edit().putString("host_id_one", server.address()).commit();
        PushServiceImpl impl = new PushServiceImpl(app);
        impl.onCreate();
        String urls = ",\"icon_url\":\"" + img + "\",\"img_url\":\"" + img + "\"";
        // The basic style goes to the default channel and keeps the message title.
        Notification basic = show(impl, 4656, msg("basic", "0", ""));
        assertEquals("com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID", basic.getChannelId());
        assertEquals("T-basic", basic.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.layout.push_icon_style, layout(show(impl, 4659, msg("icon", "2", ",\"show_style\":\"1\"" + urls)).contentView));
        assertEquals("android.app.Notification$BigPictureStyle",
                show(impl, 4658, msg("big", "3", ",\"show_style\":\"4\"" + urls)).extras.getString(Notification.EXTRA_TEMPLATE));
        // Four hot-search items, three identical and one distinct.
        String hot = ",\"show_style\":\"5\",\"hot_search\":[" + "{\"text\":\"h\",\"url\":\"u\",\"icon\":\"i\"},".repeat(3) + "{\"text\":\"h4\",\"url\":\"u\",\"icon\":\"i\"}]";
        assertEquals(R.layout.push_hotsearch_layout, layout(show(impl, 4662, msg("hot", "6", hot)).contentView));
        assertEquals(R.layout.push_banner_layout, layout(show(impl, 4660, msg("banner", "4", ",\"show_style\":\"7\"" + urls)).contentView));
        assertEquals(R.layout.push_banner_layout_large, layout(show(impl, 4664, msg("large", "8", ",\"show_style\":\"8\"" + urls)).bigContentView));
        ((android.content.SharedPreferences) ReflectionHelpers.getField(PushSettingManager.getOrCreateInstance(), "accountPrefs")).edit().putInt("id_type", 1).commit();
        assertEquals("T-pc", show(impl, 4672, msg("pc", "11", ",\"show_style\":\"infoFromPc\"")).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        synchronized (broadcasts) {
            assertTrue(broadcasts.stream().anyMatch(i -> "com.qihoo.browser.action.INFO_FROM_PC".equals(i.getAction())));
        }

        String item = android.util.Base64.encodeToString("https://news.example/sdk".getBytes(), android.util.Base64.NO_WRAP);
        // A news-SDK message with both an icon and a big image. It is the eighth active
        // notification, after the seven above.
        String sdk = "{\"push_id\":\"sdk-1\",\"news_id\":\"n1\",\"protocolv\":\"1\",\"sv\":\"1\",\"sdkv\":\"1\",\"jump_data\":{\"type\":\"1\",\"item\":\""
                + item + "\"},\"notify_data\":{\"main_title\":\"Dual\",\"sub_title\":\"S\",\"icon_url\":\"" + img + "\",\"big_image\":\"" + img + "\"}}";
        openWindow();
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records(sdk));
        assertTrue(pump(() -> nm.getActiveNotifications().length == 8));
        assertTrue(List.of(nm.getActiveNotifications()).stream().anyMatch(n -> "android.app.Notification$BigPictureStyle".equals(
                n.getNotification().extras.getString(Notification.EXTRA_TEMPLATE)) && "Dual".equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))));

        // A message in the msgtype form. Its notify_image becomes the large icon, and is_ring 0
        // sends it to the silent channel.
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records("{\"msgtype\":1,\"qs\":\"q\",\"notification\":{\"title\":\"NF\",\"content\":\"c\",\"jump_to\":\"https://a.example/\",\"is_ring\":0,\"is_vibrate\":0,\"jump_data\":[{\"notify_image\":\"" + img + "\"}]}}"));
        assertTrue(pump(() -> nm.getActiveNotifications().length == 9));
        Notification nf = List.of(nm.getActiveNotifications()).stream().map(StatusBarNotification::getNotification)
                .filter(n -> "NF".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
        assertNotNull(nf.getLargeIcon());
        assertEquals("is_ring 0 goes to the silent channel", "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS", nf.getChannelId());

        // With the manufacturer set to Meizu, the reposted big-picture message gets a
        // bigContentView whose picture is scaled to the display width.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Meizu");
        // Cancelled first so show waits for the new post instead of finding the old one.
        nm.cancel(4658);
        android.view.View meizu = show(impl, 4658, msg("meizu", "3", ",\"show_style\":\"4\"" + urls)).bigContentView.apply(app, null);
        Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) meizu.findViewById(R.id.pictrue)).getDrawable()).getBitmap();
        assertEquals("the big picture takes the screen's width", app.getResources().getDisplayMetrics().widthPixels, picture.getWidth());
        impl.onDestroy();
        server.close();
    }

    @Test
    public void failedDownloadOrEmptyHotSearchFallsBackToBasicAndAShortOneShowsItsItems() throws Exception {
        PushServiceImpl impl = new PushServiceImpl(app);
        // The icon download returns 404, so no custom view is set and the basic title remains.
        Notification icon = show(impl, 4659, msg("icon", "2", ",\"show_style\":\"1\",\"icon_url\":\"" + missing + "\""));
        assertNull(icon.contentView);
        assertEquals("T-icon", icon.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An empty hot_search list also falls back to basic, while a single item still gets the
        // hot-search layout.
        assertNull(show(impl, 4662, msg("hot", "6", ",\"show_style\":\"5\",\"hot_search\":[]")).contentView);
        nm.cancel(4662);
        assertEquals(R.layout.push_hotsearch_layout, layout(show(impl, 4662, msg("hot2", "6", ",\"show_style\":\"5\",\"hot_search\":[{\"text\":\"h\",\"url\":\"u\",\"icon\":\"i\"}]")).contentView));
    }

    @Test
    public void evdoTakesTheImageStylesAndANewsSdkPushLeavesTheSoundChannelItsSound() throws Exception {
        // An EVDO mobile network still gets the icon style.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0, true, NetworkInfo.State.CONNECTED));
        PushServiceImpl impl = new PushServiceImpl(app);
        String item = android.util.Base64.encodeToString("https://news.example/sdk".getBytes(), android.util.Base64.NO_WRAP);
        openWindow();
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records("{\"push_id\":\"sdk-2\",\"news_id\":\"n2\",\"protocolv\":\"1\",\"sv\":\"1\",\"sdkv\":\"1\",\"jump_data\":{\"type\":\"1\",\"item\":\""
                + item + "\"},\"notify_data\":{\"main_title\":\"First\"}}"));
        assertTrue(pump(() -> nm.getActiveNotifications().length == 1));
        // After a news-SDK push the default channel still has a sound.
        assertNotNull(nm.getNotificationChannel("com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID").getSound());
        assertEquals(R.layout.push_icon_style, layout(show(impl, 4659, msg("icon", "2", ",\"show_style\":\"1\",\"icon_url\":\"" + img + "\"")).contentView));
    }

    @Test
    public void headsUpBannerThenLockScreenTipsOnOtherRoms() throws Exception {
        PushServiceImpl impl = new PushServiceImpl(app);
        // show_time is 12, so the banner is still up after 11 s and gone after 13 s.
        show(impl, 4656, msg("banner", "0", ",\"show_time\":12"));
        assertTrue(pump(() -> SuspendNotifyView.isShowing));
        assertEquals("T-banner", ((TextView) SuspendNotifyView.getInstance(app).findViewById(R.id.title)).getText().toString());
        advance(11);
        assertTrue("the banner stays show_time seconds", SuspendNotifyView.isShowing);
        advance(2);
        assertFalse(SuspendNotifyView.isShowing);

        // On a Meizu device the message starts the lock-screen tips activity. A click on its
        // content broadcasts push_receive with the message id and finishes the activity.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Meizu");
        show(impl, 4658, msg("locked", "3", ""));
        Intent tips = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenTipsActivity.class.getName(), tips.getComponent().getClassName());
        LockScreenTipsActivity activity = Robolectric.buildActivity(LockScreenTipsActivity.class, tips).setup().get();
        assertEquals("T-locked", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(android.R.id.content).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent tap;
        synchronized (broadcasts) {
            // Read under the list's lock; the last broadcast is the tap's.
            tap = broadcasts.get(broadcasts.size() - 1);
        }
        assertEquals("com.qihoo.browser.push_receive", tap.getAction());
        assertEquals("locked", tap.getStringExtra("id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutSettingsAndRecordOnlyTypes() throws Exception {
        PushServiceImpl impl = new PushServiceImpl(app);
        // The shortcut field is a JSON string nested inside the message, so its quotes are escaped
        // twice.
        String shortcut = ",\"shortcut\":\"{\\\"icon_name\\\":\\\"News\\\",\\\"shortcut_icon_url\\\":\\\"" + img
                + "\\\",\\\"intent\\\":\\\"https://news.example/\\\"}\"";
        // pref_quick_open is checked under the key PREF_QUICK_OPEN, and is_open_push value 0 turns
        // that setting off.
        String settings = ",\"browser_setting\":[{\"setting_key\":\"pref_quick_open\",\"value\":\"1\"},{\"setting_key\":\"is_open_push\",\"value\":\"0\"}]";
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records(msg("sc", "15", shortcut)));
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records(msg("set", "19", settings)));
        openWindow();
        // Type 13 only records the id in the push history, so after all three messages no
        // notification is active.
        PushMessageManager.getInstance().onMessageArrived(impl, "ch", records(msg("rec", "13", "")));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertTrue(pump(() -> !shortcuts.getPinnedShortcuts().isEmpty()));
        assertEquals("News", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        PushSettingManager settingsManager = PushSettingManager.getOrCreateInstance();
        assertTrue(settingsManager.getSettingBoolean("PREF_QUICK_OPEN", false));
        assertFalse(settingsManager.getSettingBoolean("is_open_push", true));
        assertTrue(new PushHistoryStore(app).exists("rec"));
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
