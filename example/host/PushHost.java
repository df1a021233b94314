package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.qihoo.browser.push.LockScreenTipsActivity;
import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;
import com.qihoo.browser.pushmanager.PushServiceDelegate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pushx.HttpExecutor;
import standin.PushServerStandIn;
import standin.ReportEndpoint;

/**
 * Does the host browser's part, under Robolectric: creates PushServiceImpl through
 * PushServiceDelegate as the browser's push service does, drives its life cycle, and prints what
 * the plug-in did.
 * Usage: PushHost MESSAGES_FILE [--intent] [--oem] [--click] [--hold SECONDS] [--wifi] [--maker NAME]
 *   MESSAGES_FILE  one JSON push message a line, sent by the push server stand-in after login,
 *                  6 s apart (the plug-in shows one message in any 5 s)
 *   --intent       hand each message in by onStartCommand (startType + PUSH_EXTRA) instead
 *   --oem          with --intent, the intent also carries FROM_OEM_NOTIFICATION=true
 *   --click        tap each posted notification (sends its content intent) and the lock screen tips
 *   --hold         keep the service open this long (default 6 s a message), e.g. to call its web server
 *   --wifi         the active network is wifi, so the image and hot search styles take their layouts
 *   --maker        Build.MANUFACTURER (e.g. Meizu, Huawei): the other-ROM paths, lock screen tips
 */
@RunWith(RobolectricTestRunner.class)
public class PushHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("push.host.args", String.join("\n", args));
        Result result = new JUnitCore().run(PushHost.class);
        result.getFailures().forEach(f -> System.out.println("FAILED " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Set<String> seenNotifications = new HashSet<>();
    private int seenBroadcasts;
    private boolean click;

    @Test
    public void run() throws Exception {
        List<String> args = List.of(System.getProperty("push.host.args").split("\n"));
        List<String> messages = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args.get(0)), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                messages.add(line);
            }
        }
        boolean byIntent = args.contains("--intent");
        click = args.contains("--click");
        int hold = args.contains("--hold") ? Integer.parseInt(args.get(args.indexOf("--hold") + 1)) : 6 * messages.size();
        Application app = RuntimeEnvironment.getApplication();
        if (args.contains("--wifi")) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        if (args.contains("--maker")) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", args.get(args.indexOf("--maker") + 1));
        }

        ReportEndpoint reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        PushServerStandIn server = new PushServerStandIn(byIntent ? List.of() : messages, 6000);
        app.getSharedPreferences("share_roomip", Context.MODE_PRIVATE).edit()
                .putString("host_id_one", server.address()).commit();
        System.out.println("HOST push server stand-in at " + server.address());

        PushServiceDelegate service = new PushServiceImpl(app);
        service.onCreate();
        System.out.println("HOST service started (onCreate)");
        if (byIntent) {
            for (String message : messages) {
                Intent intent = new Intent().putExtra("startType", "host_intent").putExtra("PUSH_EXTRA", message);
                if (args.contains("--oem")) {
                    intent.putExtra("FROM_OEM_NOTIFICATION", true);
                }
                service.onStartCommand(intent, 0, 1);
                pump(app, 6000L);
            }
        } else {
            service.onStartCommand(new Intent(), 0, 1);
        }
        pump(app, hold * 1000L);
        if (click) {
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (posted.getNotification().contentIntent != null) {
                    System.out.println("HOST click notification " + posted.getId());
                    posted.getNotification().contentIntent.send();
                    pump(app, 1000L);
                }
            }
        }
        service.onDestroy();
        pump(app, 300L);
        System.out.println("HOST service destroyed (onDestroy); logins at the stand-in: " + server.logins.size());
        server.close();
        reports.stop();
    }

    /** Runs the main looper in step with real time, printing what the plug-in did. */
    private void pump(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            report(app);
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    private void report(Application app) {
        ShadowApplication shadow = shadowOf(app);
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            String line = "NOTIFICATION id=" + posted.getId() + " channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.contentView == null ? "" : " layout=" + app.getResources().getResourceEntryName(n.contentView.getLayoutId()));
            if (seenNotifications.add(line)) {
                System.out.println(line);
            }
        }
        List<Intent> broadcasts = shadow.getBroadcastIntents();
        for (; seenBroadcasts < broadcasts.size(); seenBroadcasts++) {
            System.out.println("BROADCAST " + broadcasts.get(seenBroadcasts).toUri(0));
        }
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("ACTIVITY " + started.toUri(0));
            if (started.getComponent() != null && LockScreenTipsActivity.class.getName().equals(started.getComponent().getClassName())) {
                LockScreenTipsActivity tips = Robolectric.buildActivity(LockScreenTipsActivity.class, started).setup().get();
                if (tips.findViewById(R.id.title) != null) {
                    System.out.println("LOCKSCREEN title=" + ((TextView) tips.findViewById(R.id.title)).getText()
                            + " content=" + ((TextView) tips.findViewById(R.id.content)).getText());
                    if (click) {
                        System.out.println("HOST click lock screen tips");
                        tips.findViewById(android.R.id.content).performClick();
                    }
                }
            }
        }
        for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
            System.out.println("SERVICE " + started.toUri(0));
        }
    }
}
