/*
 * A process-wide push client that owns one message connection and receives its callbacks.
 * getInstance must run first with a service: it stores that service and its context in statics and
 * builds a client token from a verify id or device id plus a region suffix. startMsgService and
 * stopMsgService create and tear down the PushMessageClient under the instance lock. onRecords
 * reports arrival by reflection and hands the records to PushMessageManager; onError broadcasts a
 * client-error intent.
 */
package pushx;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.utils.ConfigUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public final class PushClient implements PushCallback {
    private static PushClient instance;
    private static PushServiceImpl pushService;
    private final String logTag = "Push";
    private static String clientToken;
    private static Context context;
    public PushMessageClient msgClient = null;

    /**
     * The service argument is used only on the first call; later calls return the existing
     * instance. The token is computed once, so id "abc" overseas gives "abc@osbrowser".
     */
    public static PushClient getInstance(PushServiceImpl service) {
        if (instance == null) {
            instance = new PushClient();
            pushService = service;
            context = service.getContext();
            if (clientToken == null) {
                String verifyId = ConfigUtil.verifyId;
                if (TextUtils.isEmpty(verifyId)) {
                    verifyId = DeviceInfo.getDeviceId(context);
                }
                if (DeviceUtil.isOverseas()) {
                    clientToken = verifyId + "@osbrowser";
                } else {
                    clientToken = verifyId + "@wirelessbrowser";
                }
            }
        }
        return instance;
    }


    /**
     * Does nothing if a client already exists. A null context is logged, but construction still
     * goes ahead.
     */
    public final synchronized void startMsgService() {
        if (msgClient == null) {
            if (context == null) {
                PushLog.error("Push", "bulidingMsg context = null");
            }
            msgClient = new PushMessageClient(context, clientToken, (byte) 0);
            PushLog.info("Push", "CLIENT_TOKEN_ID--->" + clientToken);
        }
    }

    public final synchronized void stopMsgService() {
        if (msgClient != null) {
            PushMessageClient toStop = msgClient;
            // Bumps the client's runTime counter, closes its socket if one exists, then drops the
            // connection and the client, so the next start builds a fresh one.
            toStop.runTime = toStop.runTime + 1;
            try {
                if (toStop.connection.socket != null) {
                    toStop.connection.socket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            toStop.connection = null;
            msgClient = null;
            PushLog.info("Push", "reStartService--->" + "stopMsg");
        }
    }

    public final synchronized PushMessageClient getMsgService() {
        return msgClient;
    }

    private synchronized void sendClientError() {
        try {
            if (context == null) {
                PushLog.error("Push", "bulidingMsg context = null");
            } else {
                context.sendBroadcast(new Intent("com.qihoo.browser.client_error"));
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public final void onError(Throwable e) {
        String msg = e.toString();
        PushLog.info("Push", "errormsg--->" + msg);
        sendClientError();
    }

    @Override
    public final void onRecords(List<PushRecord> records) {
        // The push id comes only from the first record. A null or empty list, or any failure,
        // leaves it null.
        String pushId = null;
        try {
            if (records != null) {
                if (records.size() > 0) {
                    pushId = PushMessageManager.getPushId(records.get(0));
                }
            }
        } catch (Throwable th) {
        }
        boolean handled = false;
        try {
            // Tries the two-argument overload first. The one-argument overload is tried only if
            // that lookup or call throws.
            Method m = DottingBridge.getDottingClass().getDeclaredMethod("onMsgArriveChl", String.class, String.class);
            m.setAccessible(true);
            m.invoke(null, "OLD_PUSH", pushId);
            handled = true;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (!handled) {
            try {
                Method m = DottingBridge.getDottingClass().getDeclaredMethod("onMsgArriveChl", String.class);
                m.setAccessible(true);
                m.invoke(null, "OLD_PUSH");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // Records are delivered whatever the reporting outcome, including a null list.
        PushMessageManager.getInstance().onMessageArrived(pushService, "OLD_PUSH", records);
    }

    private PushClient() {
    }
}
