/*
 * Tests how pushes reach the user. PushServiceImpl.onStartCommand receives pushes by intent.
 * PushMessageManager.parseMessages decides which records become messages and which show type each
 * gets. onMessageArrived turns a batch into notifications, subject to seen ids, a five-second gap
 * and user settings. Each test starts with a fresh report endpoint, an open show window and an
 * empty PushDotting event log, and outcomes are read back from active notifications and from that
 * log, after drain has flushed PushExecutor and the main looper.
 */
package pushx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.pushmanager.PushDotting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.PushServerStandIn;
import standin.ReportEndpoint;

/** Pushes handed in by intent, and message parsing and filtering. */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlingTest {
    private Application app;
    private ReportEndpoint reports;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        openWindow();
        // Cleared so count sees only events from the current test.
        PushDotting.events.clear();
    }

    @After
    public void tearDown() {
        reports.stop();
    }

    /**
     * Builds a message body whose title is "T-" plus the id, e.g. msg("b","0","") has title T-b.
     * The more argument is spliced in before the closing brace, so it must start with a comma or
     * be empty.
     */
    static String msg(String id, String bodyType, String more) {
        return "{\"product\":\"wirelessbrowser\",\"class_id\":\"1\",\"id\":\"" + id + "\",\"body_type\":\"" + bodyType
                + "\",\"title\":\"T-" + id + "\",\"content\":\"C\"" + more + "}";
    }

    /** Lets the 5-second window pass. */
    static void openWindow() throws Exception {
        // Zero puts the last show far in the past, so the next batch is not held back by the
        // five-second gap.
        lastShowTime(0L);
    }

    /**
     * Writes the singleton's private lastShowTime by reflection, so a test can place the last show
     * at a chosen moment.
     */
    static void lastShowTime(long millis) throws Exception {
        Field f = PushMessageManager.class.getDeclaredField("lastShowTime");
        f.setAccessible(true);
        f.setLong(PushMessageManager.getInstance(), millis);
    }

    /**
     * Submits a task that counts down the latch and waits up to ten seconds for it to run. It then
     * idles the main looper, so work posted there has run before the caller asserts.
     */
    static void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        PushExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<PushRecord> records(String... bodies) {
        List<PushRecord> list = new ArrayList<>();
        // Every record gets id 0 and the UTF-8 bytes of its body.
        for (String b : bodies) list.add(new PushRecord(0L, b.getBytes(StandardCharsets.UTF_8)));
        return list;
    }

    /**
     * Notifications are not cleared between calls, so the returned titles include those shown by
     * earlier calls in the same test.
     */
    private Set<String> arrive(String... bodies) throws Exception {
        PushMessageManager.getInstance().onMessageArrived(new PushServiceImpl(app), "ch", records(bodies));
        drain();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return Arrays.stream(nm.getActiveNotifications())
                .map(n -> String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))
                .collect(Collectors.toSet());
    }

    /**
     * Counts logged events that contain every given fragment.
     */
    private long count(String... parts) {
        return PushDotting.events.stream().filter(e -> Arrays.stream(parts).allMatch(e::contains)).count();
    }

    @Test
    public void intentStartDispatchesRecordReportsOemOnceAndKeepAlive() throws Exception {
        PushServerStandIn server = new PushServerStandIn(List.of());
        app.getSharedPreferences("share_roomip", 0).edit().putString("host_id_one", server.address()).commit();
        PushServiceImpl service = new PushServiceImpl(app);
        service.onCreate();
        service.onStartCommand(new Intent().putExtra("startType", "KeepAlive_Alarm"), 0, 1);
        service.onStartCommand(new Intent().putExtra("startType", "host").putExtra("PUSH_EXTRA", msg("in-1", "0", "")), 0, 2);
        drain();
        // The keep-alive start is logged once, and the message from the host intent is the only
        // notification shown.
        assertEquals(1, count("onEvent [KeepAlive_Alarm]"));
        assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);

        // jump_data type 1 carries a Base64 URL, which the click opens as the initial URL.
        String item = Base64.encodeToString("https://news.example/oem".getBytes(), Base64.NO_WRAP);
        String oem = "{\"push_id\":\"oem-1\",\"protocolv\":\"1\",\"sv\":\"1\",\"sdkv\":\"1\",\"jump_data\":{\"type\":\"1\",\"item\":\""
                + item + "\"},\"notify_data\":{\"main_title\":\"M\"}}";
        Intent fromOem = new Intent().putExtra("startType", "oem").putExtra("PUSH_EXTRA", oem).putExtra("FROM_OEM_NOTIFICATION", true);
        // The same OEM intent is delivered twice, yet arrive, show and click are each counted once
        // for oem-1 below.
        service.onStartCommand(fromOem, 0, 3);
        service.onStartCommand(fromOem, 0, 4);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://news.example/oem", opened.getStringExtra("extra_key_initial_url"));
        for (String event : new String[]{"Push_Arrive_Browser_new", "Push_show_Browser_new", "Push_onClick_Browser_new"}) {
            assertEquals(event, 1, count(event, "pushId=oem-1", "pchl=oem"));
        }
        String portal = "{\"push_id\":\"oem-4\",\"protocolv\":\"1\",\"sv\":\"1\",\"sdkv\":\"1\",\"jump_data\":{\"type\":\"4\"},\"notify_data\":{\"main_title\":\"M\"}}";
        service.onStartCommand(new Intent().putExtra("startType", "oem").putExtra("PUSH_EXTRA", portal).putExtra("FROM_OEM_NOTIFICATION", true), 0, 5);
        assertEquals("type 4 without a template opens the portal", "[]", shadowOf(app).getNextStartedActivity().getStringExtra("extra_key_initial_template_list"));
        service.onDestroy();
        server.close();
    }

    @Test
    public void parseMessagesClassifiesAndSuppresses() throws Exception {
        // Marks the device as 360UI, so messages flagged avoid_360UI can be suppressed.
        ShadowSystemProperties.override("ro.build.uiversion", "360UI:V2");
        List<PushMessage> parsed = PushMessageManager.parseMessages(app, "ch", records(
                msg("basic", "0", ",\"timestamp\":1"), msg("hongbao", "17", ",\"timestamp\":3"),
                msg("dynamic", "21", ",\"timestamp\":2"), msg("record", "13", ""), msg("setting", "19", ""),
                msg("ignored", "1", ""), msg("unknown", "99", ""),
                msg("ui360", "0", ",\"avoid_360UI\":1"), msg("ui360-13", "13", ",\"avoid_360UI\":1"),
                msg("shortcut-bad", "15", ",\"shortcut\":\"not json\""),
                "{\"product\":\"other\",\"class_id\":\"1\",\"body_type\":\"0\",\"id\":\"other\"}",
                "{\"product\":\"wirelessbrowser\",\"class_id\":\"9\",\"body_type\":\"0\",\"id\":\"class9\"}",
                "{\"product\":\"wirelessbrowser\",\"class_id\":\"40000\",\"id\":\"c40000\"}",
                "not json"));
        Map<String, Integer> types = new LinkedHashMap<>();
        for (PushMessage m : parsed) types.put(m.id, m.showType);
        // These are dropped: body types 1 and 99, the type-0 avoid_360UI message, the shortcut
        // that is not JSON, the other product, class 9 and the non-JSON body. The type-13 message
        // is kept despite its avoid_360UI flag, and class 40000 is kept with no body type.
        assertEquals(Set.of("basic", "hongbao", "dynamic", "record", "setting", "ui360-13", "c40000"), types.keySet());
        // Timestamps 3, 2 and 1 put hongbao, dynamic and basic in that order, newest first.
        assertEquals(List.of("hongbao", "dynamic", "basic"), new ArrayList<>(types.keySet()).subList(0, 3));
        // These timestamps are 3,000,000,000 ms apart, which is more than Integer.MAX_VALUE and
        // about 35 days, and the later one must still sort first.
        assertEquals("newest first across five weeks", "new", PushMessageManager.parseMessages(app, "ch", records(
                msg("old", "0", ",\"timestamp\":1700000000000"), msg("new", "0", ",\"timestamp\":1703000000000"))).get(0).id);
        // Types 17, 13 and 19 become 30000 plus the type, type 0 becomes 30001, type 21 becomes
        // 50000, and class 40000 takes 40000.
        assertEquals(Integer.valueOf(30001), types.get("basic"));
        assertEquals(Integer.valueOf(30017), types.get("hongbao"));
        assertEquals(Integer.valueOf(50000), types.get("dynamic"));
        assertEquals(Integer.valueOf(30013), types.get("record"));
        assertEquals(Integer.valueOf(30019), types.get("setting"));
        assertEquals(Integer.valueOf(40000), types.get("c40000"));
        assertEquals(4673, parsed.get(0).notificationId);
        // Only the suppressed type-0 message is logged as unshown; the kept type-13 one is not.
        assertEquals(1, count("push_unshown", "reason=avoid_360UI"));
    }

    @Test
    public void seenIdsBatchOrderAndTheFiveSecondWindow() throws Exception {
        // From this two-message batch only b's notification appears.
        assertEquals(Set.of("T-b"), arrive(msg("a", "3", ",\"timestamp\":1"), msg("b", "0", ",\"timestamp\":2")));
        // A show at this very moment closes the five-second gap, so c is held back.
        lastShowTime(System.currentTimeMillis());
        assertEquals("within 5 s", Set.of("T-b"), arrive(msg("c", "3", "")));
        openWindow();
        // b was recorded when it was shown, so a second message with that id is dropped.
        assertEquals("seen id", Set.of("T-b"), arrive(msg("b", "3", "")));
        openWindow();
        // c shows now, which proves that being held back by the gap did not record its id.
        assertEquals("c was not recorded", Set.of("T-b", "T-c"), arrive(msg("c", "3", "")));
    }

    @Test
    public void skipRulesDropTheShowButRecordTheId() throws Exception {
        // The skip rules read this settings store, and each commit below takes effect for the next
        // arrival.
        android.content.SharedPreferences.Editor settings = PushSettingManager.getOrCreateInstance().settingsPrefs.edit();
        settings.putBoolean("is_open_push", false).commit();
        assertEquals(Set.of(), arrive(msg("off", "0", "")));
        // A message in the msgtype/notification layout is also dropped while push is off.
        assertEquals(Set.of(), arrive("{\"msgtype\":1,\"qs\":\"q\",\"notification\":{\"title\":\"N\",\"content\":\"c\",\"jump_to\":\"https://a.example/\",\"is_ring\":1,\"is_vibrate\":0}}"));
        settings.putBoolean("is_open_push", true).putBoolean("IgnoreShowPush", true).putInt("IgnoreShowPushDay", 3).commit();
        openWindow();
        // off arrived while push was disabled and its id was still recorded, so it stays hidden
        // now that push is on.
        assertEquals("recorded while off", Set.of(), arrive(msg("off", "0", "")));
        // A first install one day ago falls within the IgnoreShowPushDay value of 3, so young is
        // hidden.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - 86400000L;
        openWindow();
        assertEquals("installed a day ago", Set.of(), arrive(msg("young", "0", "")));
        settings.putBoolean("IgnoreShowPush", false).putBoolean("PUSH_MSG_NO_DISTURB", true).commit();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // The quiet period runs from an hour ago to an hour from now, e.g. at 14:30 it runs from
        // 13:30 to 15:30, so now lies inside it.
        settings.putString("NO_DISTURB_START_TIME", hm.format(new Date(now - 3600000L)))
                .putString("NO_DISTURB_END_TIME", hm.format(new Date(now + 3600000L))).commit();
        openWindow();
        assertEquals("inside no-disturb hours", Set.of(), arrive(msg("quiet", "0", "")));
        // Moving the period to start an hour ahead puts now outside it, so loud is shown.
        settings.putString("NO_DISTURB_START_TIME", hm.format(new Date(now + 3600000L)))
                .putString("NO_DISTURB_END_TIME", hm.format(new Date(now + 7200000L))).commit();
        openWindow();
        assertEquals("outside no-disturb hours", Set.of("T-loud"), arrive(msg("loud", "0", "")));
    }
}
