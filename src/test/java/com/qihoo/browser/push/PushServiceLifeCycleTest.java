/*
 * Robolectric test of the push service's whole lifetime. It points the service at a local push
 * server through the share_roomip preference and starts it. It then checks the login and that a
 * pushed record becomes a notification. Next it drops the connection and expects a client_error
 * broadcast, and a second login once the main looper has run past 30 s. Finally it destroys the
 * service and expects no notifications to be left.
 */
package com.qihoo.browser.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.browser.pushmanager.PushServiceDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import pushx.HttpExecutor;
import standin.PushServerStandIn;
import standin.ReportEndpoint;

/** Start, the long connection with its reconnect, and stop. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceLifeCycleTest {
    /**
     * Each round advances the main looper by 100 ms of virtual time and sleeps 50 ms of real time,
     * so the service's background threads can progress. It returns the last check, so a timeout
     * yields false instead of throwing.
     */
    private static boolean pumpUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void connectsLogsInShowsRecordsAndReconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportEndpoint reports = new ReportEndpoint(0);
        // Stats reports go to a local endpoint rather than a real address.
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        PushServerStandIn server = new PushServerStandIn(List.of(
                "{\"product\":\"wirelessbrowser\",\"id\":\"life-1\",\"class_id\":\"1\",\"body_type\":\"0\",\"title\":\"T\",\"content\":\"C\",\"url\":\"https://a.example/\"}"));
        // The service reads its host from this preference, so it connects to the local server.
        app.getSharedPreferences("share_roomip", Context.MODE_PRIVATE).edit().putString("host_id_one", server.address()).commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        PushServiceDelegate service = new PushServiceImpl(app);
        service.onCreate();
        service.onStartCommand(new Intent(), 0, 1);

        assertTrue(server.awaitLogins(1, 10000));
        assertEquals("1", server.logins.get(0).get("t"));
        assertTrue(server.logins.get(0).get("u").endsWith("@wirelessbrowser"));
        assertTrue("the pushed record is shown", pumpUntil(() -> nm.getActiveNotifications().length == 1, 10000));

        server.dropClients();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertTrue("client_error is broadcast", pumpUntil(() -> {
            // The list is read under its own lock, since other threads may still be broadcasting
            // while it is streamed.
            synchronized (broadcasts) {
                return broadcasts.stream().anyMatch(i -> "com.qihoo.browser.client_error".equals(i.getAction()));
            }
        }, 5000));
        // Lets the disconnect handling finish before the clock jumps.
        pumpUntil(() -> false, 500);
        // 31 s of looper time passes the 30 s reconnect delay; the second login is then awaited in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue("reconnects after 30 s", server.awaitLogins(2, 10000));

        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.getActiveNotifications().length);
        server.close();
        reports.stop();
    }
}
