/*
 * Tests how the host's channel switches change what the push service does on start and how the
 * browser is pulled.
 */
package pushx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.util.ChannelDemand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Map;

import standin.ReportEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The static cache of channel values is emptied by reflection, so values read in an earlier
     * test cannot decide this one.
     */
    @Before
    public void clearCachedValues() throws Exception {
        Field cache = ChannelConfig.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Polls every 50 ms for a started service until one appears or the time runs out; returns null
     * on timeout.
     */
    private Intent startedService(long waitMillis) throws InterruptedException {
        Intent started = null;
        for (long end = System.currentTimeMillis() + waitMillis; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /**
     * With both channel flags set and the ws switch off, nothing may listen on the local HTTP
     * port. Starting the service should instead start the download service, and no report may
     * arrive within 1.5 s.
     */
    @Test
    public void hostChannelValuesBlockOldPushAndLetBrowserBePulled() throws Exception {
        ChannelDemand.blockOldPush = Boolean.TRUE;
        ChannelDemand.blockPrivacyDialog = Boolean.TRUE;
        // The default preferences file is named after the package, so this sets push_ws_disable
        // where the service reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("push_ws_disable", true).commit();
        ReportEndpoint reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        PushServiceImpl service = new PushServiceImpl(app);
        service.onCreate();
        try {
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", HttpServerBase.PORT).close());
            service.onStartCommand(new Intent(), 0, 1);
            Intent started = startedService(5000);
            assertEquals("com.qihoo.browser.browser.download.DownloadService", started.getComponent().getClassName());
            assertTrue(reports.await(1, 1500).isEmpty());
        } finally {
            service.onDestroy();
            reports.stop();
        }
    }

    @Test
    public void withoutBlockPrivacyDialogOnlyAgreedPrivacyPullsBrowser() throws Exception {
        ChannelDemand.blockPrivacyDialog = Boolean.FALSE;
        BrowserUtil.pullBrowser();
        assertNull(startedService(1000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_agree_privacy_statement", true).commit();
        BrowserUtil.pullBrowser();
        assertEquals("browserx", startedService(5000).getComponent().getPackageName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "10.1.0.0";
        BrowserUtil.pullBrowser();
        assertEquals("a host above 10.0.0.0 starts its own download service", app.getPackageName(), startedService(5000).getComponent().getPackageName());
    }
}
