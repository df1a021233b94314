package pushx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.utils.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import standin.ReportEndpoint;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {
    /**
     * Issues a GET and flattens the reply to "code contentType body", e.g. "404 text/plain Not
     * Found: /other". Error bodies come from getErrorStream because getInputStream throws for
     * codes of 400 and above. A 200 PNG body is reduced to its byte count so the caller can match
     * on a prefix.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18091" + path).openConnection();
        int code = c.getResponseCode();
        byte[] body = (code == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return code + " " + c.getContentType() + " " + (code == 200 && c.getContentType().equals("image/png") ? body.length : new String(body));
    }

    @Test
    public void serviceServesClientInfoAndOpensPagesOnLoopback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportEndpoint reports = new ReportEndpoint(0);
        // Set before the service starts, so its report requests go to the local endpoint.
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        // These statics supply the m2 and channel fields expected in the JSON below.
        ConfigUtil.verifyId = "wid1";
        ConfigUtil.channel = "ch1";
        ComponentName target = new ComponentName(app, "pushx.Target");
        // Registers an exported activity so openPage can resolve the component and start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target).exported = true;
        PushServiceImpl service = new PushServiceImpl(app);
        service.onCreate();
        try {
            String json = "{\"verCode\":635,\"verName\":\"6.3.5\",\"m2\":\"wid1\",\"channel\":\"ch1\",\"server_version\":1,\"OS_version\":35,\"shake\":true}";
            assertEquals("200 text/plain " + json, get("/getClientInfo"));
            assertEquals("200 text/plain f(" + json + ")", get("/getClientInfo?callback=f"));
            // %20 decodes to a space, which is not allowed in a script name, so the reply is not
            // wrapped.
            assertEquals("a callback that is no script name gets the bare JSON", "200 text/plain " + json, get("/getClientInfo?callback=my%20callback"));
            assertTrue(get("/getClientInfo?protocol=https").startsWith("200 image/png "));
            // %23 is the encoded '#', giving the intent URI intent:#Intent;component=...;end.
            assertEquals("200 text/plain {\"isSuccessed\":true}", get("/openPage?uri=intent:%23Intent;component=" + target.flattenToString() + ";end"));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(target, started.getComponent());
            assertEquals("404 text/plain Not Found: /other", get("/other"));
        } finally {
            service.onDestroy();
            reports.stop();
        }
        // After onDestroy the port is closed, so the connection is refused.
        assertThrows(ConnectException.class, () -> get("/getClientInfo"));
    }

    @Test
    public void refusesOtherClientsAndTargetsNotExportedByThisPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PwsPushCallback callback = new PwsPushCallback(app);
        LocalHttpServer server = new LocalHttpServer(callback);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A non-loopback address in this header is what produces the 403.
            Map<String, String> header = new HashMap<>(Map.of("http-client-ip", "10.0.0.2"));
            server.serve("/getClientInfo", header, new HashMap<>()).send(out);
        } finally {
            server.stop();
        }
        assertTrue(out.toString(), out.toString().startsWith("HTTP/1.1 403 Forbidden"));
        // Three refusals: a component in another package, this package's LockScreenTipsActivity,
        // which the test treats as not exported, and a map with no uri.
        assertFalse(callback.openPage(Map.of("uri", "intent:#Intent;component=other.app/.Main;end")));
        assertFalse(callback.openPage(Map.of("uri", "intent:#Intent;component=" + app.getPackageName() + "/.LockScreenTipsActivity;end")));
        assertFalse(callback.openPage(Map.of()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
