/*
 * Checks outgoing reports against a local ReportEndpoint. It covers the periodic report
 * PushServiceImpl sends on start, with its signature and frequency id, and the news-SDK arrival
 * reports from SdkConfig.resolve. It also covers the two plain GET helpers and the event strings
 * DottingBridge leaves in the PushDotting log. Requests are read back with await, and their query
 * and body are split by fields.
 */
package pushx;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.pushmanager.PushDotting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.ReportEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Splits a form string on '&' and each pair at its first '=', e.g. "a=1&b=x=y" gives a→1 and
     * b→x=y. Values are not URL-decoded, and a pair with no '=' makes substring throw.
     */
    private static Map<String, String> fields(String form) {
        Map<String, String> m = new HashMap<>();
        for (String pair : form.split("&")) {
            m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return m;
    }

    @Test
    public void periodicReportReachesEndpointSignedAndDottingReachesHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportEndpoint reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        PushServiceImpl service = new PushServiceImpl(app);
        service.onCreate();
        try {
            // Waits up to ten seconds for the first request the service sends after starting.
            ReportEndpoint.Request r = reports.await(1, 10000).get(0);
            assertEquals("POST /", r.method + " " + r.path);
            Map<String, String> q = fields(r.query), body = fields(r.body);
            assertEquals("ut", body.get("btype"));
            // sign is the MD5 of wid, the literal salt text, bid and the fixed tail "0ut",
            // concatenated in that order.
            assertEquals(Md5Utils.md5(q.get("wid") + "<SIGN_SALT>" + body.get("bid") + "0ut"), q.get("sign"));
            // freqid is the MD5 of ctime alone.
            assertEquals(Md5Utils.md5(q.get("ctime")), q.get("freqid"));
            assertTrue(PushDotting.events.contains("survivalFeedback []"));
        } finally {
            service.onDestroy();
            reports.stop();
        }
    }

    @Test
    public void newsSdkArrivalIsReportedForCompletePushesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportEndpoint reports = new ReportEndpoint(0);
        System.setProperty(HttpExecutor.REPORT_BASE_PROPERTY, reports.base());
        Bundle info = new Bundle();
        // The KEY_SIGN value comes back as the sign parameter of each arrival report.
        info.putString("KEY_SIGN", "llq");
        SdkConfig.init(app, info);
        // The JSON is left unclosed so each call below can append its own ending.
        String push = "{\"protocolv\":\"2\",\"sv\":\"8\",\"sdkv\":\"4\",\"push_id\":\"p1\",\"news_id\":\"n1\","
                + "\"jump_data\":{\"type\":\"1\",\"item\":\"aHR0cDovL24uZXhhbXBsZS8=\"}";
        try {
            // Without notify_data the push is incomplete; it gives -1 and is not reported.
            assertEquals(-1, SdkConfig.resolve(app, push + "}").code);
            assertEquals(0, SdkConfig.resolve(app, push + ",\"notify_data\":{\"style\":\"9\"}}").code);
            // Resolving the same push again gives -2 but still reports arrival, so exactly two
            // reports are expected.
            assertEquals(-2, SdkConfig.resolve(app, push + ",\"notify_data\":{\"style\":\"9\"}}").code);
            // Up to thirty seconds are allowed for both reports to arrive.
            List<ReportEndpoint.Request> sent = reports.await(2, 30000);
            assertEquals(2, sent.size());
            for (ReportEndpoint.Request r : sent) {
                Map<String, String> q = fields(r.query);
                assertEquals("GET /info_flow/s.html", r.method + " " + r.path);
                // type and style echo the push's jump_data.type and notify_data.style.
                assertEquals("llq p1 1 9 arrived", q.get("sign") + " " + q.get("pushid") + " " + q.get("type") + " " + q.get("style") + " " + q.get("act"));
                assertEquals(UidUtils.getUid(app), q.get("uid"));
            }
        } finally {
            reports.stop();
        }
    }

    @Test
    public void httpGetSendsAGet() throws Exception {
        ReportEndpoint endpoint = new ReportEndpoint(0);
        try {
            assertEquals("ok\n", HttpClient.httpGet(endpoint.base() + "/a"));
            assertEquals("ok\n", HttpUtils.httpGet(endpoint.base() + "/b"));
            // A request with no query is listed as ?null by the endpoint.
            assertEquals("[GET /a?null , GET /b?null ]", endpoint.await(2, 5000).toString());
        } finally {
            endpoint.stop();
        }
    }

    @Test
    public void dottingBridgeLeavesOutEmptyValuesAndNullIds() {
        // The empty fifth value is left out, so the event has no tone entry.
        DottingBridge.reportPushEventWithParams("Push_show_Browser_new", "id1", true, "notification", "", "ch");
        // A null id produces no event, which leaves a single show event.
        DottingBridge.reportPushEventWithParams("Push_show_Browser_new", null, false, "notification", "t", "ch");
        List<String> shows = PushDotting.events.stream().filter(e -> e.startsWith("onEvent [Push_show_Browser_new")).collect(Collectors.toList());
        assertEquals(1, shows.size());
        String show = shows.get(0);
        assertTrue(show, show.startsWith("onEvent [Push_show_Browser_new, {") && show.contains("pushId=id1") && show.contains("DataFormat=V2") && show.contains("pchl=ch") && !show.contains("tone"));
    }
}
