/*
 * Builds and sends one signed statistics ping on each run of DottingTask, using the owning push
 * service for its context and start time. The task collects device and app identifiers into a
 * query map and derives a signature from the verify id, a random batch id and a salt. It then
 * hands the query, the body and a callback to an HTTP executor on the shared client. After the
 * hand-off it stores the current time under pushLastDottingTime, which getLastDottingTime reads
 * back.
 */
package pushx;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.utils.ConfigUtil;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/***
 * 统计打点上报
 */
public final class PushDottingReporter {

    public static String TAG = "ScheduledExecutorHelper";
    public ScheduledExecutorService scheduledExecutor;
    private PushServiceImpl pushService;
    private final Context context;

    public long intervalMillis = 5 * 60 * 1000;

    public PushDottingReporter(PushServiceImpl service) {
        pushService = service;
        // Keeps only the application context, so the reporter does not hold on to the service's
        // own context.
        context = this.pushService.getContext().getApplicationContext();
    }

    /***
     * Dotting task
     */
    public final class DottingTask implements Runnable {
        @Override
        public void run() {
            PushLog.i(TAG, "------------------EchoServer run----------------------");
            String verifyId = ConfigUtil.verifyId;
            // Falls back to the device id when no verify id is configured. The same value goes
            // into wid and into the signature.
            if (TextUtils.isEmpty(verifyId)) {
                verifyId = DeviceInfo.getDeviceId(context);
            }

            long mSec = pushService.getStartTime();
            // Truncates the start time in milliseconds to whole seconds, e.g. 12345 becomes 12.
            // freqid is the MD5 of this string.
            long sec = mSec / 1000L;
            String ctime = String.valueOf(sec);
            // A fresh random batch id on every run. It is sent in the body and also mixed into the
            // signature.
            String bid = UUID.randomUUID().toString();
            HashMap<String, String> query = new HashMap<String, String>();
            query.put("wid", verifyId);
            query.put("aid", Md5Utils.md5(DeviceInfo.getAndroidId(context)));
            query.put("packname", context.getPackageName());
            query.put("versionname", ConfigUtil.versionName);
            query.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
            query.put("versionapk", "6.3.5");
            query.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
            query.put("brand", DeviceInfo.getBrand());
            query.put("model", DeviceInfo.getModel());
            query.put("ctime", ctime);
            query.put("num", "0");
            query.put("freqid", Md5Utils.md5(ctime));

            String nums = "0";
            String md5Nums = Md5Utils.md5(nums);
            // The last two characters of the MD5 of the constant count string are stripped, every
            // occurrence of each, from the salt before signing.
            char toDel1 = md5Nums.charAt(md5Nums.length() - 1);
            char toDel2 = md5Nums.charAt(md5Nums.length() - 2);

            String salt = "<SIGN_SALT>"
                    .replaceAll(String.valueOf(toDel1), "")
                    .replaceAll(String.valueOf(toDel2), "");

            // The signature is the MD5 of the verify id, the reduced salt, the batch id and a
            // fixed suffix, concatenated in that order.
            String signature = verifyId + salt + bid + "0ut";
            query.put("sign", Md5Utils.md5(signature));
            HashMap<String, String> body = new HashMap<String, String>();
            body.put("bid", bid);
            body.put("btype", "ut");

            HttpClientHolder holder = HttpClientHolder.getInstance();
            DottingCallback callback = new DottingCallback(PushDottingReporter.this);
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
            builder.params = query;
            builder.url = "http://dotting.example/";
            builder.body = body;
            builder.headers = null;
            builder.config = DottingConfig.DEFAULT;
            builder.callback = callback;
            HttpExecutor executor = new HttpExecutor(builder);
            // Runs the request on the client shared through HttpClientHolder, and the response
            // goes to DottingCallback.
            executor.execute(holder.client);

            // Recorded as soon as execute returns, whatever the callback later reports.
            long lastDottingTime = System.currentTimeMillis();
            if (PushSettingManager.getOrCreateInstance() != null) {
                PushSettingManager.getOrCreateInstance().putPushLong("pushLastDottingTime", lastDottingTime);
            }

            PushLog.d(TAG, "query:" + query.toString());
            PushLog.d(TAG, "body:" + body.toString());
        }
    }

    /**
     * Returns -1 when nothing has been stored yet or when the settings singleton is null.
     */
    public static long getLastDottingTime() {
        long lastDottingTime = -1;
        if (PushSettingManager.getOrCreateInstance() != null) {
            lastDottingTime = PushSettingManager.getOrCreateInstance().getPushLong("pushLastDottingTime", -1);
        }
        return lastDottingTime;
    }
}
