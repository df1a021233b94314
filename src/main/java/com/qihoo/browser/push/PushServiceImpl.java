/*
 * Runs the push-messaging service behind the plugin's service delegate. onCreate configures the
 * SDK and registers a receiver for notification click, delete and client-error broadcasts, plus a
 * connectivity listener. It then starts a local server and calls reStartService, which starts the
 * message service and launches ConnectTask to open the socket. On success the client's read loop
 * starts; on failure handleConnectionError stops the message service and reConn posts a delayed
 * reStartService through the handler, backing off by 30 s, 60 s and 5 min. The static psStatus
 * gates all of this: once onDestroy sets FINISHED, any reconnect message that still fires does
 * nothing.
 */
package com.qihoo.browser.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.browser.Common;
import com.qihoo.browser.push.utils.ConfigUtil;
import com.qihoo.browser.pushmanager.PushServiceDelegate;
import com.qihoo360.replugin.RePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import pushx.BackgroundTask;
import pushx.Base64Utils;
import pushx.BrowserUtil;
import pushx.DesUtils;
import pushx.DeviceUtil;
import pushx.DottingBridge;
import pushx.IntentExtras;
import pushx.Md5Utils;
import pushx.LogUtils;
import pushx.HostIdStore;
import pushx.NetworkChangeListener;
import pushx.NetworkChangeMonitor;
import pushx.NetworkTypeUtil;
import pushx.PushBrowserService;
import pushx.PushClient;
import pushx.PushMessageClient;
import pushx.PushConnection;
import pushx.PushConstants;
import pushx.PushDottingReporter;
import pushx.PushHelper;
import pushx.PushInputStream;
import pushx.PushLog;
import pushx.PushMessageManager;
import pushx.PushPacket;
import pushx.PushRecord;
import pushx.PushSettingManager;
import pushx.PushWriter;
import pushx.PwsPushCallback;
import pushx.RsaEncrypter;
import pushx.SdkConfig;
import pushx.ServerHolder;
import pushx.StartPushActivityDelegate;
import pushx.SuspendNotifyView;
import pushx.UrlFilter;

/**
 * Implements both the service callbacks and network-change notifications; one instance owns the
 * handler that serialises reconnect scheduling on the thread that built it.
 */
public class PushServiceImpl implements PushServiceDelegate, NetworkChangeListener {
    /**
     * Taken from the plugin framework's plugin context rather than the constructor argument, which
     * is only logged.
     */
    private final Context mContext;

    private final Handler mHandler;

    /**
     * Created in onCreate; onStartCommand dereferences it, so onCreate must run before any start
     * command.
     */
    private PushBrowserService mIntentHandler;

    /**
     * Static, so the state outlives a single instance: START after onCreate, RUNNING after a start
     * command, FINISHED before the first onCreate and after onDestroy.
     */
    private static PushState psStatus = PushState.FINISHED;
    private BroadcastReceiver pushBrowserReceiver;
    /**
     * Set true by onCreate; onStartCommand recomputes it as whether psStatus was still START, so
     * it is true only for the first start command after each onCreate.
     */
    private boolean mIsFirstStarted = false;
    /**
     * Index into mReConnDelay: incremented by each handled reconnect message, clamped to 2 in
     * reConn and reset to 0 after a successful connect.
     */
    private int mReConnCount = 0;
    private final int WHAT_RECONN = 1001;
    /**
     * Back-off delays in milliseconds: 30 000, 60 000 and 300 000.
     */
    private long[] mReConnDelay = {30 * 1000, 60 * 1000, 5 * 60 * 1000};
    private PushDottingReporter mDottingReporter;
    private long startTime = System.currentTimeMillis();

    public long getStartTime() {
        return startTime;
    }

    enum PushState {
        START,
        RUNNING,
        FINISHED
    }

    /**
     * Built once by createWebServer; startWebServer and stopWebServer use this same holder.
     */
    private ServerHolder mSimpleWebServerController = null;

    /**
     * Sends the two daily events at most once per calendar day. Today is formatted as yyyy-MM-dd
     * in the default locale and compared with the stored string; an empty or different value
     * triggers the reports. The new date is stored before reporting, so a failed report is not
     * retried that day.
     */
    private void connectionDotting() {
        try {
            String datePattern = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
            long timestamp = System.currentTimeMillis();
            String now = sdf.format(new Date(timestamp));
            String prevDateStr = PushSettingManager.getOrCreateInstance().getPushString("pref_push_connection_time", "");
            boolean needToDot = false;

            if (TextUtils.isEmpty(prevDateStr)) {
                needToDot = true;
            } else {
                if (!prevDateStr.equalsIgnoreCase(now)) {
                    needToDot = true;
                }
            }
            if (needToDot) {
                PushSettingManager.getOrCreateInstance().putPushString("pref_push_connection_time", now);
                HashMap<String, String> map = new HashMap<>();
                map.put("version", "6.3.5");
                DottingBridge.reportEventWithParams("push_connection_daily", map);

                // The map is reused, so it is cleared so the second event carries only the product
                // key.
                map.clear();
                map.put("product", DeviceUtil.isOverseas() ? "osbrowser" : "wirelessbrowser");
                DottingBridge.reportEventWithParams("push_product_daily", map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PushServiceImpl(Context pluginContext) {
        mContext = RePlugin.getPluginContext();
        PushSettingManager.getInstance();
        Log.d(PushConstants.TAG, "PushServiceImpl: " + pluginContext + ", " + mContext );
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has one.
        mHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case WHAT_RECONN: {
                        // The count is raised before restarting, so if this attempt fails too,
                        // reConn picks the next, longer delay.
                        mReConnCount++;
                        reStartService();
                    }
                    break;
                }
            }
        };
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stopping the message service makes getMsgService() null, which is the condition
     * reStartService needs before it will build a new connection.
     */
    private void handleConnectionError() {
        PushClient.getInstance(PushServiceImpl.this).stopMsgService();
        reConn(false);
    }

    /**
     * A network change (isChangedCall true) drops any pending reconnect and posts one immediately.
     * An error posts a delayed one only if none is pending, so repeated errors never stack.
     * Example: the first failure with count 0 waits 30 s; the handler raises the count to 1, and
     * the next failure waits 60 s, then 300 s. After that the count reaches 3 and is clamped back
     * to 2, so the wait stays at 300 s.
     */
    private void reConn(boolean isChangedCall) {
        // Nothing is scheduled without a network; the next connectivity change calls reConn(true)
        // instead.
        if (!NetworkTypeUtil.isNetworkAvailable(mContext)) {
            PushLog.info(PushConstants.TAG, "network is unavailable, do not reconnect");
            return;
        }
        PushLog.info(PushConstants.TAG, "reConn oncall!");
        Message msg = mHandler.obtainMessage();
        msg.what = WHAT_RECONN;

        if (mReConnCount > 2) {
            mReConnCount = 2;
        }

        if (isChangedCall) {
            mHandler.removeMessages(WHAT_RECONN);
            mHandler.sendMessage(msg);

        } else {
            if (mHandler.hasMessages(WHAT_RECONN)) {
                return;
            }
            mHandler.sendMessageDelayed(msg, mReConnDelay[mReConnCount]);
        }
    }

    /**
     * Returns early when the host's blockOldPush() is true or the service has been destroyed. A
     * new connection task starts only when no message service exists, so calls made while
     * connected only make sure the reporter is running.
     */
    public void reStartService() {
        if (Common.getHost().c.blockOldPush()) {
            return;
        }
        if (psStatus == PushState.FINISHED) {
            return;
        }
        PushLog.debug(PushConstants.TAG, "<--reStartService-->");
        PushClient pc = PushClient.getInstance(PushServiceImpl.this);
        if (pc.getMsgService() == null) {
            pc.startMsgService();
            new ConnectTask().execute(new String[0]);
            PushLog.debug(PushConstants.TAG, "reStartService--->bulidingMsg");
        }

        // The reporter is created once per service lifetime; onDestroy shuts its executor down and
        // nulls it.
        if (mDottingReporter == null) {
            mDottingReporter = new PushDottingReporter(PushServiceImpl.this);
            try {
                if (mDottingReporter.scheduledExecutor != null) {
                    mDottingReporter.scheduledExecutor.shutdown();
                    mDottingReporter.scheduledExecutor = null;
                }
                // A single-thread scheduler, so report tasks never overlap.
                mDottingReporter.scheduledExecutor = Executors.newScheduledThreadPool(1);
                long currentTimeMillis = System.currentTimeMillis();
                long savedTime = PushDottingReporter.getLastDottingTime();
                PushLog.info(PushDottingReporter.TAG, "getDelayTime: curtime=" + currentTimeMillis + "&savedtime=" + savedTime);
                // Wait out the rest of the interval since the last saved run
                long delay = 0L;
                // Waits out the rest of the interval since the last saved run. Example: if
                // intervalMillis were 3 600 000 and 1 000 000 ms had elapsed, delay would be 2 600
                // 000. An elapsed time at or over the interval, or a negative one after a clock
                // change, leaves delay at 0 and the first run happens at once.
                if (savedTime >= -1L) {
                    long elapsed = currentTimeMillis - savedTime;
                    if (elapsed > 0L && elapsed < mDottingReporter.intervalMillis) {
                        delay = mDottingReporter.intervalMillis - elapsed;
                    }
                }
                PushLog.info(PushDottingReporter.TAG, "delay = " + delay);
                // With a fixed delay, each later run starts intervalMillis after the previous run
                // finishes, not on a fixed clock.
                mDottingReporter.scheduledExecutor.scheduleWithFixedDelay(mDottingReporter.new DottingTask(), delay,
                        mDottingReporter.intervalMillis, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                PushLog.error(PushDottingReporter.TAG, " executeFixedDelay :" + e.getMessage());
            }
        }
    }

    /**
     * Builds the receiver for the three push actions and registers it through setRegisterReceiver;
     * cancelRegisterReceiver undoes this in onDestroy.
     */
    private void registerPushBrowserReceiver() {
        pushBrowserReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                // A client error takes the same stop-and-back-off path as a failed ConnectTask.
                if (action.equals("com.qihoo.browser.client_error")) {
                    handleConnectionError();
                } else if (action.equals("com.qihoo.browser.push_receive")) {
                    PushLog.debug(PushConstants.TAG, "com.qihoo.browser.push_second_receive");
                    String appUri = IntentExtras.getString(intent, "appUri");
                    String pushRawData = IntentExtras.getString(intent, "pushRawData");
                    int notifyId = IntentExtras.getInt(intent, "notification_id", -1);
                    // The clicked notification's id is dropped from the tracked ids; a missing
                    // extra yields -1.
                    PushMessageManager.removeNotificationId(notifyId);
                    boolean isNewServer = IntentExtras.getBoolean(intent, "msg_from_new_server", false);
                    String pushTone = IntentExtras.getString(intent, "push_tone");
                    String pushChannel = IntentExtras.getString(intent, "push_channel");
                    // The show type defaults to "notification" when the extra is absent.
                    String pushShowType = IntentExtras.getString(intent, "showType") == null ?
                            "notification" : IntentExtras.getString(intent, "showType");

                    // Raw-data clicks open the launcher intent built for appUri; when no launcher
                    // intent is built, the SDK handles the raw payload instead. The click is
                    // reported unless the show type is "unlock".
                    if (pushRawData != null) {
                        Intent launchIntent = PushHelper.createLauncherIntent(mContext, appUri);
                        if (launchIntent != null) {
                            mContext.startActivity(launchIntent);
                        } else {
                            try {
                                SdkConfig.handle(pushRawData);
                            } catch (Exception e) {
                                PushLog.error("NewsPUSH jump", e.getMessage());
                            }
                        }

                        String id = IntentExtras.getString(intent, "id");
                        if (id != null && !"unlock".equals(pushShowType)) {
                            DottingBridge.onPushClick(id);
                            DottingBridge.reportPushEventWithParams("Push_onClick_Browser_new", id, isNewServer, pushShowType, pushTone, pushChannel);
                        }
                        String bodyType = IntentExtras.getString(intent, "body_type");
                        SuspendNotifyView.getInstance(mContext).dismissByType(PushMessageManager.typeFromString(bodyType));
                    } else {
                        String url = IntentExtras.getString(intent, "url");
                        // A non-empty url that UrlFilter rejects drops the whole click: nothing is
                        // reported, launched or recorded.
                        if (!TextUtils.isEmpty(url) && !UrlFilter.isAllowed(url)) {
                            return;
                        }
                        String id = IntentExtras.getString(intent, "id");
                        IntentExtras.getString(intent, "start_by_other_plugin");
                        String uri = IntentExtras.getString(intent, "uri");
                        String bodyType = IntentExtras.getString(intent, "body_type");
                        Long pushReceivedTime = IntentExtras.getLong(intent, "pushReceivedTime");
                        String newsFlow  = IntentExtras.getString(intent, "news_flow");

                        // The click is reported only when the intent carries no push_showType
                        // extra.
                        if (!intent.hasExtra("push_showType")) {
                            DottingBridge.onPushClick(id);
                            DottingBridge.reportPushEventWithParams("Push_onClick_Browser_new", id, isNewServer, pushShowType, pushTone, pushChannel);
                        }
                        SuspendNotifyView.getInstance(mContext).dismissByType(PushMessageManager.typeFromString(bodyType));
                        Intent launchIntent = PushHelper.createLauncherIntent(mContext, appUri);
                        // Launch priority: the "infoFromPc" app URI, then a launcher intent for
                        // appUri, then uri if some activity resolves it, then the url in the
                        // browser activity. Nothing is launched if none of them applies.
                        if (appUri != null && appUri.equals("infoFromPc")) {
                            PushMessageManager.cancelPendingNotifications(mContext);
                            startInfoFromPcPage(mContext, appUri);
                        } else if (launchIntent != null) {
                            mContext.startActivity(launchIntent);
                        } else if (!TextUtils.isEmpty(uri) && startByUri(uri, bodyType, mContext)) {
                            PushLog.info(PushConstants.TAG, "uri: " + uri);
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                startUrlBrowserActivity(url, id, pushReceivedTime, newsFlow);
                                PushLog.debug(PushConstants.TAG, "Url: " + url);
                            }
                        }
                    }
                    // The click time is recorded unless the sender sets record_click_time to
                    // false.
                    if (IntentExtras.getBoolean(intent, "record_click_time", true)) {
                        PushSettingManager.getInstance().recordPushClick(System.currentTimeMillis());
                    }
                } else if ("com.qihoo.browser.push_delete".equals(action)) {
                    // A delete either cancels all pending notifications (delete_info_pc) or
                    // forgets one notification id, -1 when it is missing.
                    if (IntentExtras.getBoolean(intent, "delete_info_pc", false)) {
                        PushMessageManager.cancelPendingNotifications(mContext);
                    } else {
                        int id = IntentExtras.getInt(intent, "notification_id", -1);
                        PushMessageManager.removeNotificationId(id);
                    }
                }
            }
        };

        // Called after the field is assigned, because setRegisterReceiver registers
        // pushBrowserReceiver.
        setRegisterReceiver();
    }

    /**
     * Targets the launcher activity explicitly in the context's own package and passes appUri as
     * extra "S1". NEW_TASK is needed because it starts from a non-activity context, and CLEAR_TOP
     * brings an existing instance forward by closing the activities above it. A failure to start
     * is only logged.
     */
    public static void startInfoFromPcPage(Context context, String appUri) {
        Intent intent = new Intent("com.qihoo.browser.action.JUMP_PC_INFO");
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, "com.qihoo.browser.launcher.LauncherActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        intent.putExtra("S1", appUri);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            PushLog.error("StartPushActivityDelegate", e.getMessage());
        }
    }

    /**
     * The url goes in as both the intent data and the flag_push_url extra; news_flow is added only
     * when non-empty.
     */
    private void startUrlBrowserActivity(String url, String id, Long pushReceivedTime, String news) {
        Intent intent = new Intent("com.qihoo.browser.action.SHORTCUT2");
        intent.setClassName(mContext, "com.qihoo.browser.launcher.LauncherActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        intent.putExtra("flag_push_url", url);
        if(!TextUtils.isEmpty(news))
            intent.putExtra("news_flow", news);

        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only after at least one activity matched the ACTION_VIEW intent with
     * MATCH_DEFAULT_ONLY. Checking first keeps startActivity from being called with no handler,
     * and false lets the caller fall back to the url.
     */
    private boolean startByUri(String uri, String bodyType, Context context) {
        PushLog.info(PushConstants.TAG, "uri:" + uri + "--type:" + bodyType);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(uri)) {
            List<ResolveInfo> uriInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (null != uriInfos && uriInfos.size() > 0) {
                mContext.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private void setRegisterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qihoo.browser.client_error");
        intentFilter.addAction("com.qihoo.browser.push_receive");
        intentFilter.addAction("com.qihoo.browser.push_delete");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // this app reach it.
            mContext.registerReceiver(pushBrowserReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 only senders holding the manifest's signature permission reach it.
            mContext.registerReceiver(pushBrowserReceiver, intentFilter, "com.qihoo.browser.push.permission.PUSH_BROADCAST", null);
        }
    }

    private void cancelRegisterReceiver() {
        if (pushBrowserReceiver != null) {
            // The field is nulled after unregistering, so a second call does nothing instead of
            // unregistering twice.
            mContext.unregisterReceiver(pushBrowserReceiver);
            pushBrowserReceiver = null;
        }
    }

    public boolean isFirstStarted() {
        return mIsFirstStarted;
    }

    @Override
    public void onCreate() {
        // The order matters. The SDK is configured first, and the state is set to START so the
        // closing reStartService is not skipped as FINISHED. The receivers and intent handler
        // exist before any connection attempt.
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SIGN", "llq");
        bundle.putString("KEY_MARKET", "1");
        bundle.putInt("KEY_PORTAL_SCENE", 9001);
        bundle.putInt("KEY_PORTAL_SUBSCENE", 1);
        bundle.putBoolean("KEY_IS_DEBUG", ConfigUtil.DEBUG);
        bundle.putString("KEY_PORTAL_ACTIVITY_NAME", "com.qihoo.browser.launcher.LauncherActivity");
        bundle.putBoolean("KEY_IS_SUPPORT_STARTACTIVITY", true);
        bundle.putBoolean("KEY_IS_SUPPORT_CUSTOM_PREF", true);
        SdkConfig.init(mContext, bundle);
        SdkConfig.setCallback(StartPushActivityDelegate.getInstance());
        psStatus = PushState.START;
        mIsFirstStarted = true;

        HostIdStore hostIdStore = HostIdStore.getInstance();
        // The host store's preferences are assigned only when unset; onDestroy clears them, so
        // every new onCreate reassigns them.
        if (hostIdStore.preferences == null) {
            hostIdStore.preferences = mContext.getSharedPreferences("share_roomip", Context.MODE_PRIVATE);
        }
        NetworkChangeMonitor monitor = NetworkChangeMonitor.getInstance();
        // The network receiver is registered on the application context, which onDestroy later
        // uses to unregister it.
        monitor.context = mContext.getApplicationContext().getApplicationContext();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        monitor.registered = true;
        monitor.context.registerReceiver(monitor.networkReceiver, networkFilter);
        NetworkChangeMonitor listenerMonitor = NetworkChangeMonitor.getInstance();
        // The listener is added only once, even if the same instance sees onCreate again.
        if (!listenerMonitor.listeners.contains(this)) {
            listenerMonitor.listeners.add(this);
        }

        // The version fields are static, so the package lookup runs once per process; a failure
        // leaves them null and is only printed.
        if (ConfigUtil.versionName == null) {
            try {
                PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                ConfigUtil.versionName = packInfo.versionName;
                ConfigUtil.versionCode = packInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ConfigUtil.densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
        ConfigUtil.widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
        PushLog.info(PushConstants.TAG, "push service onCreate --> wid=" + ConfigUtil.verifyId);
        registerPushBrowserReceiver();
        mIntentHandler = new PushBrowserService(PushServiceImpl.this);
        installFeedbackMonitor(mContext);
        PushMessageManager.loadNotificationIds();
        createWebServer();
        startWebServer();
        reStartService();
    }

    // Invokes the static survivalFeedback(Context) through reflection
    private void installFeedbackMonitor(Context context) {
        try {
            // getDeclaredMethod also finds non-public methods, and setAccessible lets them be
            // invoked. The null receiver works because the method is static. Any failure is
            // printed and startup continues.
            Method declaredMethod = DottingBridge.getDottingClass().getDeclaredMethod("survivalFeedback", Context.class);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createWebServer() {
        // Idempotent, so the holder and its callback are created only once per instance.
        if (mSimpleWebServerController == null) {
            mSimpleWebServerController = new ServerHolder(new PwsPushCallback(mContext));
        }
    }

    private void startWebServer() {
        // When the push_ws_disable setting is true the server is not started, but onDestroy still
        // calls stop on the holder.
        boolean disable = PushSettingManager.getOrCreateInstance().getSettingBoolean("push_ws_disable", false);
        if (disable) return;
        mSimpleWebServerController.start();
    }

    private void stopWebServer() {
        mSimpleWebServerController.stop();
    }
    
    /**
     * Binding is not supported: onBind returns null, and onUnbind returning false means onRebind
     * is never requested.
     */
    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_STICKY so the system recreates the service after killing it; such a
        // restart may deliver a null intent, which skips the intent handling below.
        BrowserUtil.pullBrowser();
        PushLog.debug(PushConstants.TAG, "onStartCommand " + intent);
        // Computed before psStatus is set to RUNNING below, so it reflects whether this is the
        // first command since onCreate.
        mIsFirstStarted = (psStatus == PushState.START);
        if (intent != null) {
            PushLog.debug("PushBrowserService", "handleIntent " + intent);
            mIntentHandler.handleKeepAliveStart(intent);
            try {
                String startType = IntentExtras.getString(intent, "startType");
                String pushExtra = IntentExtras.getString(intent, "PUSH_EXTRA");
                boolean fromOemNotification = IntentExtras.getBoolean(intent, "FROM_OEM_NOTIFICATION", false);
                // An intent is treated as a push delivery only when both startType and PUSH_EXTRA
                // are non-empty.
                if (!TextUtils.isEmpty(startType) && !TextUtils.isEmpty(pushExtra)) {
                    // A message opened from an OEM notification has its arrive, show and click
                    // events reported together. The static pushId remembers the last id, so a
                    // repeated delivery of the same message is reported only once.
                    if (fromOemNotification) {
                        PushBrowserService.reportPushStat(pushExtra);
                        String messageId = PushBrowserService.getPushId(pushExtra);
                        // Report an OEM notification only once per message id
                        if (!TextUtils.isEmpty(startType) && !TextUtils.isEmpty(messageId)
                                && !messageId.equals(PushBrowserService.pushId)) {
                            PushBrowserService.pushId = messageId;
                            DottingBridge.reportPushEventWithShowType("Push_Arrive_Browser_new", messageId, startType, true);
                            DottingBridge.reportPushEventWithParams("Push_show_Browser_new", messageId, true, "notification", "", startType);
                            DottingBridge.reportPushEventWithParams("Push_onClick_Browser_new", messageId, true, "notification", "", startType);
                        }
                    } else {
                        // Any other extra is wrapped as one record with id 0 and its UTF-8 bytes,
                        // then passed through the same arrival pipeline as server messages.
                        PushRecord record = new PushRecord(0L, pushExtra.getBytes("utf-8"));
                        List<PushRecord> records = new ArrayList<>(1);
                        records.add(record);
                        PushMessageManager.getInstance().onMessageArrived(mIntentHandler.service, startType, records);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        psStatus = PushState.RUNNING;
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // FINISHED is set first because pending reconnect messages are not removed; when one
        // fires, reStartService sees FINISHED and returns.
        psStatus = PushState.FINISHED;

        PushLog.debug(PushConstants.TAG, "push service onDestroy");
        if (mDottingReporter != null) {
            if (mDottingReporter.scheduledExecutor != null) {
                mDottingReporter.scheduledExecutor.shutdown();
            }
            mDottingReporter = null;
        }

        cancelRegisterReceiver();
        NetworkChangeMonitor monitor = NetworkChangeMonitor.getInstance();
        // Clears the monitor's listeners, unregisters its receiver from the context stored in
        // onCreate and nulls the static instance.
        if (monitor.listeners != null) {
            monitor.listeners.clear();
            monitor.context.unregisterReceiver(monitor.networkReceiver);
            NetworkChangeMonitor.instance = null;
        }

        // The message service is stopped and the host store's preferences dropped, so the next
        // onCreate starts from a fresh connection state.
        PushClient.getInstance(PushServiceImpl.this).stopMsgService();
        HostIdStore hostIdStore = HostIdStore.getInstance();
        if (hostIdStore.preferences != null) {
            hostIdStore.preferences = null;
        }
        PushMessageManager.getInstance();
        PushMessageManager.cancelAllNotifications(PushServiceImpl.this);

        stopWebServer();
    }

    /**
     * Any state other than -1 triggers an immediate reconnect that replaces a pending delayed one.
     */
    @Override
    public void onNetworkChanged(int networkState) {
        if (networkState != -1) {
            reConn(true);
        }
    }

    /**
     * Runs connectPush in doInBackground and acts on its Boolean result in onPostExecute.
     */
    final class ConnectTask extends BackgroundTask {
        @Override
        protected final Object doInBackground(Object... params) {
            return connectPush();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isOK = (Boolean) result;
            super.onPostExecute(isOK);
            // Success resets the back-off, starts the client's asynchronous read loop and sends
            // the daily report; failure goes through the stop-and-reconnect path.
            if (isOK) {
                mReConnCount = 0;

                try {
                    PushClient pc = PushClient.getInstance(PushServiceImpl.this);
                    if (pc.msgClient != null) {
                        pc.msgClient.asynStartLoop(pc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                connectionDotting();
            } else {
                handleConnectionError();
            }
        }

        /**
         * Returns FALSE when no message service exists. When the client is null or already
         * connecting it returns TRUE without connecting; otherwise TRUE means the login packet was
         * written.
         */
        private Boolean connectPush() {
            if (PushClient.getInstance(PushServiceImpl.this).getMsgService() != null) {
                try {
                    PushClient pc = PushClient.getInstance(PushServiceImpl.this);
                    PushLog.debug("Push", "start push.");
                    PushMessageClient client = pc.msgClient;
                    if (client != null && !client.connecting) {
                        // The connecting flag keeps a second task from connecting the same client;
                        // it is cleared when the attempt fails.
                        client.connecting = true;
                        try {
                            PushConnection connection = client.connection;
                            String host = connection.getHost();
                            // A saved host that is not a numeric IPv4 address resets the host
                            // list, and the first next host is used instead.
                            if (!PushConnection.isIPv4Numeric(host)) {
                                connection.resetHosts();
                                host = connection.nextHost();
                            }
                            LogUtils.info("PushMessengerSDK",
                                    "\u5fc3\u8df3 connect host--IP\u5730\u5740\uff1a-->" + host);
                            boolean isDomain = false;
                            int port = 80;
                            int round = 1;
                            int attempt = 0;
                            while (true) {
                                try {
                                    boolean isIPv4Numeric = PushConnection.isIPv4Numeric(host);
                                    // Until the fallback domain is reached, every host must be
                                    // numeric IPv4; anything else is thrown into the retry path.
                                    if (!isDomain && !isIPv4Numeric) {
                                        LogUtils.info("PushMessengerSDK",
                                                "\u5fc3\u8df3 \u53c8\u51fa\u9519\u5566\u5566\u5566 + " + host
                                                + " isDomain " + isDomain + "&isIPv4Numeric = " + isIPv4Numeric);
                                        throw new Exception(" \u5fc3\u8df3 Host should be IP format, but not");
                                    }
                                    String[] hostParts = host.split(":");
                                    if (hostParts.length == 2) {
                                        if (PushConnection.isIPv4Numeric(hostParts[0])) {
                                            host = hostParts[0];
                                        }
                                        port = Integer.valueOf(hostParts[1]);
                                        if (port <= 0) {
                                            port = 80;
                                        }
                                        LogUtils.info("PushMessengerSDK",
                                                "\u5fc3\u8df3 host33333 = " + host + " post = " + port
                                                + "  miopVersion = " + connection.miopVersion);
                                    }
                                    connection.socket = new Socket(host, port);
                                    InputStream inputStream = connection.socket.getInputStream();
                                    connection.reader = new PushInputStream(inputStream, connection.miopVersion);
                                    OutputStream outputStream = connection.socket.getOutputStream();
                                    connection.writer = new PushWriter(outputStream);
                                    PushPacket packet = new PushPacket(connection.miopVersion);
                                    String clientType = Integer.toString(connection.clientType);
                                    // Handshake headers depend on miopVersion: 2 and 4 send a
                                    // signed login, 3 sends the plain user, and any other version
                                    // sends an empty packet.
                                    switch (connection.miopVersion) {
                                        case 2:
                                        case 4: {
                                            // Signed login: user info is DES-encrypted with a random key that is sent RSA-encrypted
                                            String nonce = UUID.randomUUID().toString();
                                            String timestampStr = "" + System.currentTimeMillis();
                                            // Eight characters of a random UUID give the
                                            // eight-byte key DES needs.
                                            String desKey = UUID.randomUUID().toString().substring(0, 8);
                                            byte[] encryptedKey = RsaEncrypter.encrypt(desKey.getBytes());
                                            // Any line breaks the encoder inserts are stripped so
                                            // the header value stays on one line.
                                            String encodedKey = new String(Base64Utils.encode(encryptedKey)).replace("\n", "");
                                            // The signature is the MD5 of the nonce, client type
                                            // and timestamp with their header names as prefixes,
                                            // matching the n, t and ts headers sent alongside.
                                            String sign = Md5Utils.md5("n" + nonce + "t" + clientType + "ts" + timestampStr);
                                            String userInfo = "user=" + connection.user + "&sign=" + sign;
                                            String encodedUserInfo = new String(Base64Utils.encode(
                                                    DesUtils.encryptDes(userInfo.getBytes(), desKey.getBytes())))
                                                    .replace("\n", "");
                                            packet.putHeader("t", clientType);
                                            packet.putHeader("n", nonce);
                                            packet.putHeader("ts", timestampStr);
                                            packet.putHeader("s", encodedUserInfo);
                                            packet.putHeader("r", encodedKey);
                                            break;
                                        }
                                        case 3:
                                            packet.putHeader("t", clientType);
                                            packet.putHeader("u", connection.user);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Writing the login packet is the success condition that
                                    // leaves the retry loop.
                                    connection.writer.write(packet);
                                    break;
                                } catch (Exception e) {
                                    LogUtils.info("PushMessengerSDK", "connect\u51fa\u73b0\u5f02\u5e38.");
                                    // The socket of the failed attempt is closed before the next one replaces it
                                    if (connection.socket != null) {
                                        try {
                                            connection.socket.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    // A failure on the fallback domain is final and propagates
                                    // out.
                                    if (isDomain) {
                                        throw e;
                                    }
                                    try {
                                        // Each retry waits 30 s on the background thread.
                                        Thread.sleep(30000L);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                    // Alternate between the next and the saved host; fall back to the domain on the third round
                                    if (attempt == 0) {
                                        host = connection.nextHost();
                                    } else if (round == 3) {
                                        host = "cluster1.push-server.example";
                                        isDomain = true;
                                    } else {
                                        host = connection.getHost();
                                        round++;
                                        attempt = -1;
                                    }
                                    attempt++;
                                }
                            }
                        } catch (Throwable e) {
                            // The flag is cleared on any failure before rethrowing, so a later
                            // task can try again.
                            client.connecting = false;
                            throw e;
                        }
                        LogUtils.info("PushMessengerSDK", "mMiopClient connect successfully.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PushLog.error(PushConstants.TAG, "Connect Exception");
                    return Boolean.FALSE;
                } catch (Error e) {
                    e.printStackTrace();
                    PushLog.error(PushConstants.TAG, "Connect Error");
                    return Boolean.FALSE;
                }
                PushLog.info(PushConstants.TAG, "Initial ok!");
                return Boolean.TRUE;
            }
            PushLog.error(PushConstants.TAG, "Initial error!");
            return Boolean.FALSE;
        }
    }
}
