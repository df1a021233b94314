/*
 * Receives batches of push payloads, turns them into typed messages and posts them as Android
 * notifications in several layouts. onMessageArrived hands each batch to PushExecutor. There,
 * records accepted by PushNotifier go straight to it, and the rest pass through parseMessages,
 * which parses JSON or the SdkConfig format, assigns a numeric show type, reports arrival and
 * filters suppressed messages. showMessage then drops ids already in PushHistoryStore, applies the
 * user's on/off, install-age and quiet-hours gates, and picks a layout from showStyle, network
 * type and API level; image layouts download through HttpClientHolder first. Static id lists, a
 * time-seeded id counter and the lazily created history store are shared by all calls, and
 * loadNotificationIds restores persisted ids so cancelAllNotifications can reach notifications
 * posted by an earlier process.
 */
package pushx;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;
import com.qihoo.browser.push.utils.ConfigUtil;

import compat.BigPictureStyle;
import compat.Builder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageManager {
    /**
     * Ids given by allocateNotificationId to dual-image notifications, newest at index 0;
     * allocation trims the list to three entries and writes it to news_notification_ids,
     * loadNotificationIds reads it back, and cancelAllNotifications cancels every entry.
     */
    private static List<Integer> notificationIds = new ArrayList<Integer>(); // 悬浮消息id
    /**
     * Ids handed out for show type 50000 by getNotificationIdForType; entries are only ever added
     * here, and cancelPendingNotifications cancels each of them.
     */
    private static List<Integer> pendingCancelIds = new ArrayList<Integer>(); // 待删除id
    public static PushMessage instance;
    /**
     * Time in milliseconds of the last rate-limited display in onMessageArrived; messages of the
     * exempt types 30015, 30019 and 30020 never update it.
     */
    private long lastShowTime; // 上次弹出推送的时间
    private volatile static PushMessageManager sharedInstance = null;
    /**
     * Seed for the counter ids of types 30020 and 50000, taken from the current time truncated to
     * int; each use adds one and stores the result back here.
     */
    private static int idCounter = (int) System.currentTimeMillis();

    private PushMessageManager() {
    }

    /**
     * The method is already synchronized, so the inner double-checked block takes a second lock
     * around the one-time creation of the instance kept in the volatile field.
     */
    public static synchronized PushMessageManager getInstance() {
        if (null == sharedInstance) {
            synchronized (PushMessageManager.class) {
                if (null == sharedInstance) {
                    sharedInstance = new PushMessageManager();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Validates the arguments, then queues all work on PushExecutor so the caller returns at once;
     * a null impl, an empty channel or a null or empty record list is ignored. The records list is
     * changed in place: entries handled by PushNotifier are removed from the caller's list.
     */
    public final void onMessageArrived(final PushServiceImpl impl, final String channel,
                          final List<PushRecord> records) {
        if (impl == null || TextUtils.isEmpty(channel) || records == null
            || records.isEmpty()) {
            return;
        }
        PushLog.i("Push", "messageArrived original msg:" + records.size());
        PushExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                // Walks the list backwards so records.remove(i) only shifts entries already
                // visited. A record accepted by PushNotifier.isValidPushMessage is shown by
                // PushNotifier unless shouldSkipShow says no, and is removed either way, so
                // parseMessages never sees it.
                for (int i = records.size() - 1; i >= 0; i--) {
                    PushRecord record = records.get(i);
                    String body = record.getText();
                    if (PushNotifier.isValidPushMessage(body)) {
                        if (!shouldSkipShow(impl)) {
                            PushNotifier.showNotification(impl, body, channel);
                        }
                        records.remove(i);
                    }
                }
                // parseMessages returns null when nothing survives parsing and filtering; arrival
                // events for every parsed record are already reported inside it, even when the
                // channel check below then drops the batch.
                List<PushMessage> messages = parseMessages(impl.getContext(), channel, records);
                PushLog.i("Push", "messageArrived usable msg:"
                    + (messages == null ? 0 : messages.size()));
                // When PushHelper.isEligibleChannel holds for this context the task ends here,
                // after parsing and arrival reporting, and nothing from parseMessages is shown.
                if (PushHelper.isEligibleChannel(impl.getContext())) {
                    return;
                }
                if (messages != null) {
                    List<PushMessage> usableMsg = new ArrayList<PushMessage>();
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i) == null) {
                            continue;
                        }
                        int type = messages.get(i).showType;
                        PushLog.i("Push", "handle msg index:" + i +
                            " id:" + messages.get(i).id + " type:" + type);
                        // Show types 30019 (browser settings), 30015 (shortcut) and 30020 (appUri
                        // launch messages) bypass the five-second limit, so every message of these
                        // types in the batch is handled, not just the first.
                        if (type == 30019
                            || type == 30015
                            || type == 30020) {
                            // 这些类型的消息直接处理, 不受频率限制
                            showMessage(impl, messages.get(i));
                        } else {
                            usableMsg.add(messages.get(i));
                        }
                    }
                    // Only the first remaining message is a candidate for display; since
                    // parseMessages sorted the list, that is the first one in PushMessage's
                    // natural ordering.
                    if (usableMsg.isEmpty()) {
                        return;
                    }
                    PushLog.i("Push", "dispatchMsg " + usableMsg.get(0).channel + " " +
                        usableMsg.get(0).title);
                    // Rate limit across calls: a message is shown only if more than 5000 ms passed
                    // since the last shown one. Example: shown at t=10000, a message from another
                    // channel at t=13000 is dropped (3000 is not above 5000), while one at t=15001
                    // is shown and sets lastShowTime to 15001.
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastShowTime > 5 * 1000) {
                        lastShowTime = curTime;
                        showMessage(impl, usableMsg.get(0));
                    } else {
                        // 在5秒内, 有多个渠道收到push消息,只显示第一个
                        if (ConfigUtil.DEBUG) {
                            Log.w("Push", "dispatchMsg discard frequent push message from multi push channel");
                        }
                    }
                }
            }
        });
    }

    /**
     * 解析收到的推送消息, 没有可用消息时返回 null.
     */
    public static List<PushMessage> parseMessages(Context context, String channel,
                                            List<PushRecord> records) {
        // Each record is handled in its own try, so a malformed record is logged and skipped
        // without affecting the others. A payload that SdkConfig.resolve accepts with code 0
        // becomes a news-SDK message; anything else must be a JSON object, and only the keys
        // present are copied, leaving the other fields at PushMessage's defaults.
        List<PushMessage> messages = new ArrayList<PushMessage>();
        for (PushRecord record : records) {
            final String text = record.getText();
            try {
                PushLog.i("Push", "received body: " + text);
                // 解析新闻sdk 消息
                PushResult newsMessage = null;
                // A failure inside SdkConfig.resolve is caught here so the same text still gets
                // the plain JSON parse below.
                try {
                    newsMessage = SdkConfig.resolve(context, text);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                PushMessage message;
                if (newsMessage != null && newsMessage.code== 0) {
                    message = buildNewsSdkMessage(newsMessage, record);
                } else {
                    PushLog.i("Push", "received json: " + text);
                    // Text that is not a JSON object makes this constructor throw, which sends
                    // control to the outer catch and drops the record.
                    JSONObject json = new JSONObject(text);
                    message = new PushMessage();
                    message.fromNewsSdk = false;
                    // Keys map one to one onto fields. getString also converts non-string values
                    // to text, so a numeric id becomes its string form, while getLong and getInt
                    // throw on values that are not numbers or numeric text and so drop the record.
                    if (json.has("product")) {
                        message.product = json.getString("product");
                    }
                    if (json.has("id")) {
                        message.id = json.getString("id");
                    }
                    if (json.has("title")) {
                        message.title = json.getString("title");
                    }
                    if (json.has("content")) {
                        message.content = json.getString("content");
                    }
                    if (json.has("url")) {
                        message.url = json.getString("url");
                    }
                    if (json.has("uri")) {
                        message.uri = json.getString("uri");
                    }
                    if (json.has("icon_url")) {
                        message.iconUrl = json.getString("icon_url");
                    }
                    if (json.has("from_source")) {
                        message.fromSource = json.getString("from_source");
                    }
                    if (json.has("class_id")) {
                        message.classId = json.getString("class_id");
                    }
                    if (json.has("type")) {
                        message.type = json.getString("type");
                    }
                    if (json.has("body_type")) {
                        message.bodyType = json.getString("body_type");
                    }
                    if (json.has("timestamp")) {
                        message.timestamp = json.getLong("timestamp");
                    }
                    if (json.has("small_icon")) {
                        message.smallIcon = json.getString("small_icon");
                    }
                    if (json.has("show_style")) {
                        message.showStyle = json.getString("show_style");
                    }
                    if (json.has("icon_cache")) {
                        message.iconCache = json.getString("icon_cache");
                    }
                    if (json.has("left_text")) {
                        message.leftText = json.getString("left_text");
                    }
                    if (json.has("left_url")) {
                        message.leftUrl = json.getString("left_url");
                    }
                    if (json.has("left_pro")) {
                        message.leftPro = json.getString("left_pro");
                    }
                    if (json.has("left_icon")) {
                        message.leftIcon = json.getString("left_icon");
                    }
                    if (json.has("right_text")) {
                        message.rightText = json.getString("right_text");
                    }
                    if (json.has("right_url")) {
                        message.rightUrl = json.getString("right_url");
                    }
                    if (json.has("right_pro")) {
                        message.rightPro = json.getString("right_pro");
                    }
                    if (json.has("right_icon")) {
                        message.rightIcon = json.getString("right_icon");
                    }
                    if (json.has("img_url")) {
                        message.imgUrl = json.getString("img_url");
                    }
                    if (json.has("img_href")) {
                        message.imgHref = json.getString("img_href");
                    }
                    if (json.has("hot_search")) {
                        // hot_search and browser_setting must be JSON arrays or getJSONArray
                        // throws and the record is dropped; they later feed showHotSearchStyle and
                        // applyBrowserSettings.
                        message.hotSearch = json.getJSONArray("hot_search");
                    }
                    if (json.has("url_plugin")) {
                        message.urlPlugin = json.getString("url_plugin");
                    }
                    if (json.has("crash_update")) {
                        // crash_update, andfix and shortcut are read with getString and reparsed
                        // into JSONObject; a value whose text does not parse as a JSON object
                        // throws and drops the whole record.
                        message.crashUpdate = new JSONObject(
                            json.getString("crash_update"));
                    }
                    if (json.has("andfix")) {
                        message.andfix = new JSONObject(json.getString("andfix"));
                    }
                    if (json.has("shortcut")) {
                        message.shortcut = new JSONObject(
                            json.getString("shortcut"));
                    }
                    if (json.has("browser_setting")) {
                        message.browserSettings = json.getJSONArray("browser_setting");
                    }
                    if (json.has("avoid_360UI")) {
                        // The two avoid_* flags are read by shouldSuppress, where only the value 1
                        // has an effect.
                        message.avoid360UI = json.getInt("avoid_360UI");
                    }
                    if (json.has("avoid_clicked")) {
                        message.avoidClicked = json.getInt("avoid_clicked");
                    }
                    if (json.has("show_time")) {
                        message.intervalSeconds = json.getInt("show_time");
                    }
                    if (json.has("appUri")) {
                        message.appUri = json.getString("appUri");
                    }
                }

                // Classification into a show type: 10000 when product is not wirelessbrowser,
                // 20000 for that product with an empty or unrecognised class_id, 40000 for
                // class_id 40000, and for class_id 1 to 4 or the app's ConfigUtil.versionCode a
                // code picked by body_type, with 30000 for an unlisted body_type. Example: product
                // wirelessbrowser, class_id 2, body_type 4 gives 30005.
                int messageType = 10000;
                if (message != null) {
                    String msgProduct = message.product;
                    String msgClassid = message.classId;
                    String msgType = message.type;
                    String msgBodyType = message.bodyType;
                    String msgShowStyle = message.showStyle;
                    PushLog.i("Push", "msgProduct: " + msgProduct +
                            " msgClassid: " + msgClassid +
                            " msgType: " + msgType +
                            " msgBodyType: " + msgBodyType +
                            " msgShowStyle: " + msgShowStyle);
                    if (msgProduct != null && !TextUtils.isEmpty(msgProduct)
                            && msgProduct.equals("wirelessbrowser")) {
                        messageType = 20000;
                        if (msgClassid != null && !TextUtils.isEmpty(msgClassid)) {
                            // Body types 0 to 8 map to 30001 to 30009 (value plus 30001), while
                            // 11, 13, 15, 17, 19 and 20 map to 300 followed by the same digits,
                            // and 21 maps to 50000.
                            if (msgClassid.equals("1") || msgClassid.equals("2")
                                    || msgClassid.equals("3") || msgClassid.equals("4")
                                    || msgClassid.equals(String.valueOf(ConfigUtil.versionCode)))
                            {
                                if (msgBodyType != null && msgBodyType.equals("0")) {
                                    messageType = 30001;
                                } else if (msgBodyType != null && msgBodyType.equals("1")) {
                                    messageType = 30002;
                                } else if (msgBodyType != null && msgBodyType.equals("2")) {
                                    messageType = 30003;
                                } else if (msgBodyType != null && msgBodyType.equals("3")) {
                                    messageType = 30004;
                                } else if (msgBodyType != null && msgBodyType.equals("17")) {
                                    messageType = 30017;
                                } else if (msgBodyType != null && msgBodyType.equals("4")) {
                                    messageType = 30005;
                                } else if (msgBodyType != null && msgBodyType.equals("5")) {
                                    messageType = 30006;
                                } else if (msgBodyType != null && msgBodyType.equals("6")) {
                                    messageType = 30007;
                                } else if (msgBodyType != null && msgBodyType.equals("7")) {
                                    messageType = 30008;
                                } else if (msgBodyType != null && msgBodyType.equals("8")) {
                                    messageType = 30009;
                                } else if (msgBodyType != null && msgBodyType.equals("11")) {
                                    messageType = 30011;
                                } else if (msgBodyType != null && msgBodyType.equals("13")) {
                                    messageType = 30013;
                                } else if (msgBodyType != null && msgBodyType.equals("15")) {
                                    messageType = 30015;
                                } else if (msgBodyType != null && msgBodyType.equals("19")) {
                                    messageType = 30019;
                                } else if (msgBodyType != null && msgBodyType.equals("20")) {
                                    messageType = 30020;
                                } else if (msgBodyType != null && msgBodyType.equals("21")) {
                                    messageType = 50000;
                                } else {
                                    messageType = 30000;
                                }
                            } else if (msgClassid.equals("40000")) {
                                messageType = 40000;
                            } else {
                                messageType = 20000;
                            }
                        }
                    }
                }

                message.showType = messageType;
                // 先取到原始channel，算作上报push来源
                message.channel = channel;
                // 推送抵达上报
                DottingBridge.reportPushEventWithShowType("Push_Arrive_Browser_new",
                        message.id, message.channel, message.fromNewsSdk);
                // onPushEventWhenPushArrive is looked up by name on the class from
                // DottingBridge.getDottingClass and invoked statically with the message id; if the
                // method is absent or throws, the stack trace is printed and parsing carries on.
                try {
                    Method method = DottingBridge.getDottingClass()
                            .getDeclaredMethod("onPushEventWhenPushArrive", String.class);
                    method.setAccessible(true);
                    method.invoke(null, message.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Filtering comes after the arrival report, so ignored messages still count as
                // arrived. 10000, 20000, 30000, 30002, 30006 and 30008 are always dropped, the
                // display types consult shouldSuppress, and 30020 is dropped when its appUri
                // resolves to no launcher intent; other types such as 30013, 30015 and 30019
                // always pass.
                boolean shouldIgnore = false;
                switch (messageType) {
                    // 暂不处理这些
                    case 10000:
                    case 20000:
                    case 30000:
                    case 30002:
                    case 30006:
                    case 30008:
                        PushLog.i("Push", "show push message type: " + messageType + "ignored");
                        shouldIgnore = true;
                        break;
                    case 30001:
                    case 30003:
                    case 30004:
                    case 30005:
                    case 30007:
                    case 30009:
                    case 30011:
                    case 30017:
                    case 40000:
                    case 50000:
                        shouldIgnore = shouldSuppress(message);
                        break;
                    case 30020:
                        // 没有可启动的目标时忽略
                        if (PushHelper.createLauncherIntent(context, message.appUri) == null) {
                            shouldIgnore = true;
                        }
                        break;
                    default:
                        break;
                }

                if (shouldIgnore) {
                    continue;
                }

                // The launch parameter is the launcher intent for appUri as an intent URI string
                // (null when none resolves). It is later sent along with the show report.
                Intent launchIntent = PushHelper.createLauncherIntent(context, message.appUri);
                message.launchParam = launchIntent == null ? null : launchIntent.toUri(0);
                // Most types get one fixed id per type, 4656 for any type without its own, while
                // 30020 and 50000 draw a new id from idCounter; showDualImageStyle later
                // overwrites this value with its own allocated id.
                message.notificationId = getNotificationIdForType(message.showType);
                messages.add(message);

            } catch (Throwable e) {
                e.printStackTrace();
                continue;
            }
        }

        // An empty result is returned as null rather than an empty list, which onMessageArrived
        // treats as nothing to show.
        if (messages.size() == 0) {
            return null;
        } else {
            // Sorting relies on PushMessage's natural ordering; onMessageArrived shows the first
            // rate-limited element of the sorted list.
            Collections.sort(messages);
            return messages;
        }
    }

    /**
     * Builds a message from a resolved news-SDK result. Text fields come from newsMessage.info and
     * the id from getPushId, and classId 40000 with product wirelessbrowser makes parseMessages
     * classify it as show type 40000. The showStyle newssdk later selects the dual-image layout.
     * Optional flags are read from the raw JSON, and any parse failure there is swallowed.
     */
    private static PushMessage buildNewsSdkMessage(PushResult newsMessage, PushRecord record) {
        PushMessage message = null;
        if (newsMessage != null) {
            message = new PushMessage();
            message.classId = "40000";
            message.rawBody = record.getText();
            message.id = getPushId(record);
            message.iconUrl = newsMessage.info.iconUrl;
            message.title = newsMessage.info.mainTitle;
            message.content = newsMessage.info.subTitle;
            message.showStyle = "newssdk";
            message.fromNewsSdk = true;
            try {
                JSONObject json = new JSONObject(record.getText());
                JSONObject notifyData = json.optJSONObject("notify_data");
                if (notifyData != null) {
                    // mute_time_quantum is copied only when the notify_data object exists in the
                    // payload.
                    message.muteTimeQuantum = notifyData.optString("mute_time_quantum");
                }

                if (json.has("avoid_360UI")) {
                    message.avoid360UI = json.getInt("avoid_360UI");
                }

                if (json.has("avoid_clicked")) {
                    message.avoidClicked = json.getInt("avoid_clicked");
                }

                if (json.has("show_time")) {
                    message.intervalSeconds = json.optInt("show_time");
                }

            } catch (Throwable e) {

            }

            //获取大图链接地图，并赋值给imgUrl
            try {
                // big_image becomes imgUrl. When the text is not JSON or notify_data is missing,
                // the resulting exception sets imgUrl to an empty string, which the dual-image
                // path treats as no big image to load.
                message.imgUrl = new JSONObject(record.getText()).optJSONObject(
                        "notify_data").optString("big_image");
            } catch (Throwable e) {
                message.imgUrl = "";
            }

            message.product = "wirelessbrowser";
        }
        return message;
    }

    /**
     * Prefers push_id and falls back to id when push_id is absent or empty; a null record or text
     * that is not a JSON object gives an empty string. Example: {"id":"7"} gives "7", while
     * {"push_id":"a","id":"7"} gives "a".
     */
    public static String getPushId(PushRecord record) {
        String pushId = "";
        if (record != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(record.getText());
                pushId = json.optString("push_id");
            } catch (Throwable e) {
                return pushId;
            }
            try {
                if (TextUtils.isEmpty(pushId)) {
                    pushId = json.optString("id");
                }
            } catch (Throwable e) {

            }
        }
        return pushId;
    }

    /**
     * 判断是否屏蔽.
     */
    private static boolean shouldSuppress(PushMessage message) {
        // Two suppression rules, each reported as a push_unshown event with its reason and the
        // message's channel as pchl. The first needs avoid360UI equal to 1 and a system property
        // ro.build.uiversion containing the tested marker. The second needs avoidClicked equal to
        // 1 and a stored push or pull click time that falls today. Any exception, such as a
        // failing property read, counts as not suppressed.
        try {
            // avoid 360UI shown
            String version = DeviceUtil.getSystemProperty("ro.build.uiversion");
            if (message.avoid360UI == 1 && !TextUtils.isEmpty(
                version) && version.contains("360UI")) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("reason", "avoid_360UI");
                params.put("pchl", message.channel);
                DottingBridge.reportEventWithParams("push_unshown", params);
                return true;
            }

            // avoid user clicked push
            if (message.avoidClicked == 1 && (DateUtils.isToday(PushSettingManager.getOrCreateInstance()
                    .getSettingLong("last_push_click_time"))
                    || DateUtils.isToday(PushSettingManager.getOrCreateInstance()
                    .getSettingLong("last_pull_click_time")))) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("reason", "avoid_clicked");
                params.put("pchl", message.channel);
                DottingBridge.reportEventWithParams("push_unshown", params);
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Dispatches one parsed message by show type. Every handled type first returns when
     * PushHistoryStore already has the id and saves the id after handling, so an id is acted on at
     * most once per store. For display types the id is saved even when shouldSkipShow blocked
     * display, so a redelivered copy is not shown later. Unlisted types do nothing.
     */
    private void showMessage(PushServiceImpl impl, PushMessage message) {
        if (message == null) {
            return;
        }

        int showType = message.showType;
        PushLog.i("Push", "show push message type: " + showType);
        switch (showType) {
            case 30001:
            case 30003:
            case 30004:
            case 30005:
            case 30007:
            case 30009:
            case 30011:
            case 30017:
            case 30020:
            case 40000:
            case 50000:
                // 检查是否已接收到消息
                if (getDbHelper(impl.getContext()).exists(message.id)) {
                    return;
                }

                // Image layouts load asynchronously, so the save at the end of this case runs
                // before their notification is posted.
                if (!shouldSkipShow(impl)) {
                    // styleType picks the layout. newssdk gives 9. The styles 1, 4, 5, 7 and 8
                    // keep their own number when the network type is WIFI or one of the listed
                    // mobile types and the API is at least 14, with 7 and 8 also needing API 16.
                    // Everything else, including a null style, gives 0, the basic layout. Example:
                    // style 4 on WIFI gives the big-image layout, but on an unlisted network it
                    // gives basic.
                    String style = message.showStyle;
                    int styleType = 0;
                    if (style != null) {
                        String networkType = NetworkTypeUtil.getNetworkType(impl.getContext());
                        // newssdk相关消息不考虑网络
                        if (style.equals("newssdk") || style.equals("newssdk")) {
                            styleType = 9;
                        } else if (style.equals("infoFromPc")) { // 显示PC信息流
                            // The PC-info path acts only for accounts with id_type 1. It
                            // broadcasts the INFO_FROM_PC action to this package, and until
                            // pref_enter_pc_info is set it also posts a basic notification with a
                            // heads-up when allowed. In every case the id is saved and the method
                            // returns, so the styleType switch is skipped.
                            if (message != null && PushSettingManager.getOrCreateInstance()
                                .getAccountInt("id_type") == 1) {
                                try {
                                    PushLog.i("Push", "showInfoFromPcStyleMsg ************  ");
                                    Intent intent = new Intent("com.qihoo.browser.action.INFO_FROM_PC");
                                    intent.setPackage(impl.getContext().getPackageName());
                                    impl.getContext().sendBroadcast(intent);
                                    boolean entered = PushSettingManager.getOrCreateInstance()
                                        .getSettingBoolean("pref_enter_pc_info", false);
                                    if (!entered) {
                                        DottingBridge.reportEvent("PCinfo_push_show");
                                        PushNotificationPoster notifier = new PushNotificationPoster(impl);
                                        Bitmap bitmap = BitmapFactory.decodeResource(
                                            impl.getContext().getApplicationContext()
                                                .getResources(), getIconResForType(message.showType));
                                        if (canShowHeadsUp(impl.getContext())) {
                                            PushHelper.showSuspendNotificationWithIcon(impl.getContext(), bitmap, message, true);
                                        }
                                        // The notification is posted only when
                                        // AppOpsChecker.checkNotificationOp returns something
                                        // other than 3; most posting paths in this class use the
                                        // same guard.
                                        if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                                            DottingBridge.onPushShow(message.id);
                                            notifier.showBasicStyleNotification(
                                                getIconResForType(message.showType),
                                                PushHelper.createPushReceiveIntent(
                                                    message, impl),
                                                message, null);
                                        }
                                    }
                                } catch (Error error) {
                                    PushLog.d("Push", "have error: " + error);
                                }
                            }
                            //记录当前消息id，防止再次接收
                            getDbHelper(impl.getContext()).save(message.id);
                            return;
                        } else if (networkType != null && (
                            networkType.equals("WIFI")
                                || networkType.equals("HSDPA")
                                || networkType.equals("HSUPA")
                                || networkType.equals("EVDO_0")
                                || networkType.equals("EVDO_A")
                                || networkType.equals("EVDO_B")
                                || networkType.equals("HSPAP"))
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                            && !style.equals("0")
                            && !style.equals("2")
                            && !style.equals("3")
                            && !style.equals("6")) {
                            if (style.equals("1")) {
                                styleType = 1;
                            } else if (style.equals("4")) {
                                styleType = 4;
                            } else if (style.equals("5")) {
                                styleType = 5;
                            } else if (style.equals("7")
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                styleType = 7;
                            } else if (style.equals("8")
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                styleType = 8;
                            } else {
                                styleType = 0;
                            }
                        } else {
                            styleType = 0;
                        }
                    }
                    // Image styles fall back to basic when their URL field is null, but an empty
                    // non-null URL makes showImageStyle return without posting anything. Style 1
                    // downloads iconUrl; styles 4, 7 and 8 all download imgUrl.
                    switch (styleType) {
                        case 1:
                            String url = message.iconUrl;
                            PushLog.i("Push", "get icon url:" + url);
                            if (url != null) {
                                showImageStyle(impl, url, message, 1);
                            } else {
                                PushLog.i("Push", "show icon style covert to basic style");
                                showBasicStyle(message, impl);
                            }
                            break;
                        case 4:
                            String bigImgUrl = message.imgUrl;
                            PushLog.i("Push", "get big img url:" + bigImgUrl);
                            if (bigImgUrl != null) {
                                showImageStyle(impl, bigImgUrl, message, 4);
                            } else {
                                PushLog.i("Push", "show big img style covert to basic style");
                                showBasicStyle(message, impl);
                            }
                            break;
                        case 0:
                        case 2:
                        case 3:
                        case 6:
                            showBasicStyle(message, impl);
                            break;
                        case 5:
                            // Hot search has no URL check; showHotSearchStyle falls back to the
                            // basic layout only for an empty array.
                            showHotSearchStyle(message, impl);
                            break;
                        case 7:
                            String bannerImgUrl = message.imgUrl;
                            PushLog.i("Push", "get banner img url:" + bannerImgUrl);
                            if (bannerImgUrl != null) {
                                showImageStyle(impl, bannerImgUrl, message, 7);
                            } else {
                                PushLog.i("Push", "show banner style covert to basic style");
                                showBasicStyle(message, impl);
                            }
                            break;
                        case 8:
                            String largeBannerImgUrl = message.imgUrl;
                            PushLog.i("Push", "get large banner img url:" + largeBannerImgUrl);
                            if (largeBannerImgUrl != null) {
                                showImageStyle(impl, largeBannerImgUrl, message, 8);
                            } else {
                                PushLog.i("Push", "show large banner style covert to basic style");
                                showBasicStyle(message, impl);
                            }
                            break;
                        case 9:
                            if (message != null && impl != null) {
                                String iconUrl = message.iconUrl;
                                String bigImageUrl = message.imgUrl;
                                // needLoad tracks which of the two downloads are still pending,
                                // and loadResult holds the decoded bitmaps. Each callback clears
                                // its own slot, and the callback that finds both slots clear calls
                                // showDualImageStyle, passing null for any image that failed. A
                                // slot whose URL is empty starts cleared, so a single download
                                // alone triggers the display.
                                boolean[] needLoad = { true, true }; // 需要加载
                                Bitmap[] loadResult = { null, null }; // 最终结果
                                if (TextUtils.isEmpty(iconUrl)) {
                                    needLoad[0] = false;
                                }

                                if (TextUtils.isEmpty(bigImageUrl)) {
                                    needLoad[1] = false;
                                }

                                if (needLoad[0]) {
                                    HttpClientHolder.getInstance().loadImage(iconUrl, new ImageCallback() {
                                        @Override
                                        public void onSuccess(Object pic) {
                                            // The slot is cleared only for a byte-array payload; a
                                            // failed decode leaves loadResult empty but still
                                            // counts as finished.
                                            if (pic instanceof byte[]) {
                                                Bitmap icon = BitmapUtil.decodeBytes((byte[]) pic);
                                                if (icon != null) {
                                                    loadResult[0] = icon;
                                                }
                                                needLoad[0] = false;
                                                // 不管成功失败, 等两个图片都下载完成后,再次调用
                                                if (needLoad[0] == false && needLoad[1] == false) {
                                                    showDualImageStyle(message, impl, loadResult[0], loadResult[1]);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int errorCode, String errMsg) {
                                            needLoad[0] = false;
                                            if (needLoad[0] == false && needLoad[1] == false) {
                                                showDualImageStyle(message, impl, loadResult[0], loadResult[1]);
                                            }
                                        }
                                    });
                                }

                                if (needLoad[1]) {
                                    HttpClientHolder.getInstance().loadImage(bigImageUrl, new ImageCallback() {
                                        @Override
                                        public void onSuccess(Object pic) {

                                            if (pic instanceof byte[]) {
                                                Bitmap bigImg = BitmapUtil.decodeBytes((byte[]) pic);
                                                if (bigImg != null) {
                                                    loadResult[1] = bigImg;
                                                }
                                                needLoad[1] = false;
                                                // 不管成功失败, 等两个图片都下载完成后,再次调用
                                                if (needLoad[0] == false && needLoad[1] == false) {
                                                    showDualImageStyle(message, impl, loadResult[0], loadResult[1]);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int errorCode, String errMsg) {
                                            needLoad[1] = false;
                                            // 不管成功失败, 等两个图片都下载完成后,再次调用
                                            if (needLoad[0] == false && needLoad[1] == false) {
                                                showDualImageStyle(message, impl, loadResult[0], loadResult[1]);
                                            }
                                        }
                                    });
                                }

                                // With neither URL set no callback exists, so the notification is
                                // posted here directly with both bitmaps null, and
                                // showDualImageStyle then falls back to the type's icon.
                                if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(bigImageUrl)) {
                                    showDualImageStyle(message, impl, loadResult[0], loadResult[1]);
                                }

                            }
                            break;
                        default:
                            break;
                    }
                }
                // 记录当前消息id，防止再次接收
                getDbHelper(impl.getContext()).save(message.id);
                break;
            case 30013:
            case 30015:
                if (getDbHelper(impl.getContext()).exists(message.id)) {
                    return;
                }
                if (message != null) {
                    switch (showType) {
                        case 30013:
                            // 30013 has no display at all; its only effect is being recorded as
                            // seen below.
                            PushHelper.doNothing();
                            break;

                        case 30015: {
                            try {
                                // The shortcut object must carry icon_name, shortcut_icon_url and
                                // intent. A missing key or a null shortcut throws into the catch
                                // and no shortcut is made, though the id is still saved. The image
                                // URL is trimmed before the download.
                                JSONObject shortcutJson = message.shortcut;
                                String shortName = shortcutJson.getString
                                    ("icon_name");
                                String imgUrl = shortcutJson.getString
                                    ("shortcut_icon_url");
                                String actionUri = shortcutJson.getString
                                    ("intent");
                                if (impl.getContext() != null
                                    && !TextUtils.isEmpty(shortName)
                                    && !TextUtils.isEmpty(imgUrl)
                                    && !TextUtils.isEmpty(actionUri)) {
                                    // 下载图片
                                    HttpClientHolder.getInstance().loadImage(imgUrl.trim(), new ShortcutCallback(impl.getContext(),
                                        shortName, actionUri));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
                // 记录当前消息id，防止再次接收
                getDbHelper(impl.getContext()).save(message.id);
                break;
            case 30019:
                if (getDbHelper(impl.getContext()).exists(message.id)) {
                    return;
                }
                // Applies the browser_setting array; the id is saved afterwards even when the
                // array failed to parse.
                applyBrowserSettings(message);
                // 记录当前消息id，防止再次接收
                getDbHelper(impl.getContext()).save(message.id);
                break;
            default:
                break;
        }
    }

    /**
     * True when the no-disturb switch is on and now lies in the stored HH:mm window, by default
     * 01:00 to 07:00. A window whose end is earlier than its start wraps past midnight. Example:
     * for 23:00 to 07:00 at 02:30, begin is today 23:00, end is tomorrow 07:00, and current
     * becomes today 02:30 plus 24 h, which falls inside. Any malformed value throws into the catch
     * and counts as false.
     */
    private static boolean isInNoDisturbPeriod() {
        try {
            // 免打扰开关
            boolean opened = PushSettingManager.getOrCreateInstance()
                    .getSettingBoolean("PUSH_MSG_NO_DISTURB", false);
            if (!opened) {
                PushLog.d("NoDisturb", "no disturb switcher false");
                return false;
            }
            String noDisturbStartTime = PushSettingManager
                    .getOrCreateInstance().getSettingString(
                            "NO_DISTURB_START_TIME",
                            "01:00");
            String noDisturbEndTime = PushSettingManager.getOrCreateInstance()
                    .getSettingString(
                            "NO_DISTURB_END_TIME", "07:00");
            PushLog.d("NoDisturb", "noDisturbStartTime " + noDisturbStartTime + "  noDisturbEndTime " + noDisturbEndTime);
            // Each string must contain a colon; without one, split yields a single element and
            // starts[1] or ends[1] throws into the catch.
            if (!TextUtils.isEmpty(noDisturbEndTime) && !TextUtils.isEmpty(noDisturbStartTime)) {
                String[] starts = noDisturbStartTime.split(":");
                String[] ends = noDisturbEndTime.split(":");
                int endHour = Integer.valueOf(ends[0]);
                int startHour = Integer.valueOf(starts[0]);

                int startMinute = Integer.valueOf(starts[1]);
                int endMinute = Integer.valueOf(ends[1]);

                // 结束时间早于开始时间时, 结束时间在第二天
                boolean addOneDayForEndTime = false;
                if (startHour > endHour) {
                    addOneDayForEndTime = true;
                } else if (startHour == endHour) {
                    if (startMinute > endMinute) {
                        addOneDayForEndTime = true;
                    }
                }
                // begin always carries today's date; in the wrapped case the day shift is applied
                // to the current time instead, which is why current can move forward 24 h below.
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                String todayString = dayFormat.format(date);
                PushLog.d("NoDisturb", "todayString " + todayString + "  addOneDayForEndTime=" + addOneDayForEndTime);
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // 起始时间一定在当天
                Date begin = dateTimeFormat.parse(todayString + " " + noDisturbStartTime);
                Date end;
                if (addOneDayForEndTime) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    // Tomorrow's date string is found by adding 86,400,000 ms to now and
                    // formatting it, so the end time is attached to the next calendar day.
                    Date tomorrow = new Date(date.getTime() + 24 * 60 * 60 * 1000L);
                    String tomorrowString = fmt.format(tomorrow);
                    PushLog.d("NoDisturb", "tomorrowString " + tomorrowString);
                    end = dateTimeFormat.parse(tomorrowString + " " + noDisturbEndTime);
                } else {
                    end = dateTimeFormat.parse(todayString + " " + noDisturbEndTime);
                }
                String nowString = dateTimeFormat.format(date);
                String[] hm = nowString.split(" ")[1].split(":");

                int todayHour = Integer.valueOf(hm[0]);
                int todayMinute = Integer.valueOf(hm[1]);
                boolean currentAndOneDay = false;
                // Only in the wrapped case and only before the end time, compared by hour and then
                // by minute, is the clock moved forward a day. At 23:30 in a 23:00 to 07:00 window
                // the time is left as is and compared with today's 23:00 begin; 24*60*60*1000 is
                // 86,400,000, which fits in an int.
                if (addOneDayForEndTime && (todayHour < endHour || (todayHour == endHour && todayMinute < endMinute))) {
                    currentAndOneDay = true;
                }
                PushLog.d("NoDisturb", "todayHour = " + todayHour + " todayMinute = " + todayMinute + "  " +
                        "currentAndOneDay = " + currentAndOneDay);
                long current = 0;
                if (currentAndOneDay) {
                    current = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
                } else {
                    current = System.currentTimeMillis();
                }
                PushLog.d("NoDisturb", "current = " + current + "  begin.time = " + begin.getTime() + "  end.time = " + end.getTime());
                // Both bounds are inclusive.
                if (current >= begin.getTime() && current <= end.getTime()) {
                    return true;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * True when IgnoreShowPushDay is positive and the app was installed less than that many days
     * ago. Example: a setting of 3 gives 3 × 86,400,000 = 259,200,000 ms, so an install 2 days old
     * is still held back. The 60L keeps the product in long arithmetic; a null impl never blocks.
     */
    private static boolean isIgnoredByDay(PushServiceImpl impl) {
        if (impl == null)
            return false;
        int ignoreShowPushDay = PushSettingManager.getOrCreateInstance()
                .getSettingInt("IgnoreShowPushDay");
        if (ignoreShowPushDay > 0) {
            long installTime = InstallTimeReader.getInstallTime(impl
                    .getContext());
            long currentTime = System.currentTimeMillis();
            if (currentTime - installTime < ignoreShowPushDay * 60L * 60 * 24
                    * 1000) {
                return true;
            }
        }
        return false;
    }

    // 是否应推拦截，先做设置用户日期的拦截
    private static boolean shouldSkipShow(PushServiceImpl impl) {
        // Checks in order: the is_open_push switch, on by default, blocks everything when off; the
        // install-age rule applies only if IgnoreShowPush is true; last comes the no-disturb
        // window. Both showMessage and the PushNotifier path in onMessageArrived use this gate.
        boolean ignoreShowPush = PushSettingManager.getOrCreateInstance()
                .getSettingBoolean(
                        "IgnoreShowPush", false);

        boolean opened = PushSettingManager.getOrCreateInstance()
                .getSettingBoolean("is_open_push", true);
        if (!opened) {
            return true;
        }

        boolean isIgnoreByDay = false;
        if (ignoreShowPush) {
            isIgnoreByDay = isIgnoredByDay(impl);
        }
        if (isIgnoreByDay) {
            return true;
        } else {
            return isInNoDisturbPeriod();
        }
    }

    /**
     * Posts the default layout with the type's icon from getIconResForType. On a non-default ROM
     * it shows the lock-screen tips, otherwise a heads-up when canShowHeadsUp allows, and then the
     * system notification if the app-op check passes. Body type 9 posts nothing. An Error thrown
     * while decoding or posting is logged instead of propagating.
     */
    private static void showBasicStyle(PushMessage message, PushServiceImpl impl) {
        if (message == null) {
            return;
        }
        try {
            PushLog.i("Push", "showBasicStyleMsg");
            PushNotificationPoster notifier = new PushNotificationPoster(impl);
            PushLog.d("Push", "body type : " + message.bodyType);
            if (message.bodyType != null && message.bodyType.equals("9")) {
                return;
            }
            Bitmap bitmap = BitmapFactory
                    .decodeResource(
                            impl.getContext().getApplicationContext()
                                    .getResources(),
                            getIconResForType(message.showType));
            if (isNotDefaultRom(impl.getContext())) {
                PushHelper.showLockScreenTips(impl.getContext(), null, null, message);
            } else if (canShowHeadsUp(impl.getContext())) {
                PushHelper.showSuspendNotification(impl.getContext(), bitmap,
                        message);
            }
            if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                DottingBridge.onPushShow(message.id);
                notifier.showBasicStyleNotification(getIconResForType(message.showType),
                                PushHelper.createPushReceiveIntent(message, impl), message, null);
            }
        } catch (Error error) {
            PushLog.d("Push", "have error: " + error);
        }
    }

    // 大图+icon
    static void showDualImageStyle(PushMessage message,
                                   PushServiceImpl impl, Bitmap icon, Bitmap bigImg) {
        // 图标加载失败时使用默认的icon
        if (icon == null) {
            icon = BitmapFactory.decodeResource(impl.getContext()
                    .getApplicationContext().getResources(),
                    getIconResForType(message.showType));
        }
        PushNotificationPoster notifier = new PushNotificationPoster(impl);
        // The dual-image layout takes a fresh id from allocateNotificationId, replacing the one
        // set in parseMessages, so at most three such notifications are kept and the fourth
        // cancels the oldest.
        message.notificationId = allocateNotificationId(impl.getContext());
        if (isNotDefaultRom(impl.getContext())) {
            PushHelper.showLockScreenTips(impl.getContext(), message.iconUrl, message.imgUrl, message);
        } else if (canShowHeadsUp(impl.getContext())) {
            PushHelper.showSuspendNotification(impl.getContext(), icon, message);
        }
        // This path reports onPushShow and posts without the AppOpsChecker guard used by the basic
        // style.
        DottingBridge.onPushShow(message.id);
        notifier.showNewsStyleNotification(PushHelper.createPushReceiveIntent(message, impl), message, icon, bigImg);
    }

    /**
     * Each hot_search entry needs text, url and icon. The first entry that fails stops filling,
     * and later rows stay null, as do the rows of the four items that a shorter array lacks. An
     * empty array falls back to the basic style.
     */
    private static void showHotSearchStyle(PushMessage message, PushServiceImpl impl) {
        // text has one row per entry, at least four, and three columns: text, url and icon. Only
        // column 0 reaches the item views below.
        final int MAX_HOT = 3;
        String[][] text = new String[Math.max(message.hotSearch.length(), 4)][MAX_HOT];
        try {
            for (int i = 0; i < message.hotSearch.length(); i++) {
                text[i][0] = message.hotSearch.getJSONObject(i).getString("text");
                text[i][1] = message.hotSearch.getJSONObject(i).getString("url");
                text[i][2] = message.hotSearch.getJSONObject(i).getString("icon");
            }
        } catch (Exception e) {
            PushLog.i("Push", "get JSON exception");
        }
        // A non-empty array posts the custom layout when the app-op check passes; when the check
        // fails nothing is posted.
        if (message.hotSearch.length() > 0) {
            if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                DottingBridge.onPushShow(message.id);
                PushNotificationPoster notifier = new PushNotificationPoster(impl);

                Intent intent = PushHelper.createPushReceiveIntent(message, impl);
                int smallIconRes = getSmallIconRes();
                PushLog.i("Push", "showHotSearchStyleNotification");
                int layoutRes = ResourceUtil.getResId("layout", "push_hotsearch_layout");
                int iconresId = ResourceUtil.getResId("id", "hotsearch_icon");
                int icondrawableId = ResourceUtil.getResId("drawable", "push_hotsearch");
                int item1Id = ResourceUtil.getResId("id", "item1");
                int item2Id = ResourceUtil.getResId("id", "item2");
                int item3Id = ResourceUtil.getResId("id", "item3");
                int item4Id = ResourceUtil.getResId("id", "item4");
                int timeId = ResourceUtil.getResId("id", "time");
                // All eight resources are looked up by name, and 0 means not found; if any is
                // missing, a basic notification with app_icon is posted instead.
                if (layoutRes != 0 && iconresId != 0 && icondrawableId != 0 && timeId != 0
                        && item1Id != 0 && item2Id != 0 && item3Id != 0 && item4Id != 0) {
                    RemoteViews hotsearch = new RemoteViews(
                            notifier.context.getPackageName(), layoutRes);
                    hotsearch.setImageViewResource(iconresId, icondrawableId);
                    hotsearch.setTextViewText(item1Id, text[0][0]);
                    hotsearch.setTextViewText(item2Id, text[1][0]);
                    hotsearch.setTextViewText(item3Id, text[2][0]);
                    hotsearch.setTextViewText(item4Id, text[3][0]);
                    String strHour, strMinute;
                    // The hour is not padded but the minutes are, so 9:05 shows as "9 : 05" and
                    // 14:30 as "14 : 30".
                    strHour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    if (Calendar.getInstance().get(Calendar.MINUTE) > 9) {
                        strMinute = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                    } else {
                        strMinute = "0" + Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
                    }
                    hotsearch.setTextViewText(timeId, strHour + " : " + strMinute);
                    // The notification channel is chosen by PushNotificationPoster.isSoundClosed,
                    // so muted pushes go to the no-sound channel; every custom layout in this
                    // class makes the same choice.
                    Builder builder = NotificationBuilderFactory.create(notifier.context,
                        PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                        .setContentTitle(message.title)
                        .setContentText(message.content)
                        .applyDefaults();
                    // PUSH_GROUP is set on every custom layout so the system can bundle these
                    // notifications together.
                    builder.group = "PUSH_GROUP";
                    Builder notificationBuilder = builder.setSmallIcon(smallIconRes)
                            .setContent(hotsearch);
                    notificationBuilder.priority = Notification.PRIORITY_HIGH;
                    // Each PendingIntent uses the current time as its request code, so a new
                    // notification does not update the extras of an earlier broadcast
                    // PendingIntent built from an equal Intent under FLAG_UPDATE_CURRENT.
                    notificationBuilder.contentIntent =
                            PendingIntent.getBroadcast(
                                    notifier.context,
                                    (int) System.currentTimeMillis(),
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    PushNotificationPoster.setNotificationWhen(notificationBuilder);
                    // 设置通知声音
                    PushHelper.getSoundName(notificationBuilder);
                    notifier.showNotification(message.notificationId, notificationBuilder.build());
                    DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                        message.id, message.fromNewsSdk,
                        "notification", message.launchParam,
                        message.channel);
                } else {
                    notifier.showBasicStyleNotification(ResourceUtil.getResId("drawable", "app_icon"),
                        intent, message, null);
                }
            }
        } else {
            PushLog.i("Push", "show hot search style covert to basic style");
            showBasicStyle(message, impl);
        }
    }

    /**
     * Translates the browser_setting array into one Bundle and saves it in a single call. For the
     * four known setting_key values, "1" stores true and any other non-empty value false, while an
     * empty value or unknown key adds nothing. Example: setting_key is_open_push with value 0
     * stores false under the key name that shouldSkipShow also reads. A missing key or value in
     * any entry aborts before the save, so nothing from the array is stored.
     */
    private static void applyBrowserSettings(PushMessage message) {
        JSONArray browserSettings = message.browserSettings;
        Bundle bundle = new Bundle();
        try {
            for (int i = 0; i < browserSettings.length(); i++) {
                String settingKey = browserSettings.getJSONObject(i).getString("setting_key");
                if (TextUtils.isEmpty(settingKey)) {
                    continue;
                }
                if ("charging_protect_setting".equals(settingKey)) {
                    String value = browserSettings.getJSONObject(i).getString("value");
                    if (!TextUtils.isEmpty(value)) {
                        if ("1".equals(value)) {
                            bundle.putBoolean("charging_screen_user_enable", true);
                        } else {
                            bundle.putBoolean("charging_screen_user_enable", false);
                        }
                    }
                } else if ("is_open_push".equals(settingKey)) {
                    String value = browserSettings.getJSONObject(i).getString("value");
                    if (!TextUtils.isEmpty(value)) {
                        if ("1".equals(value)) {
                            bundle.putBoolean("is_open_push", true);
                        } else {
                            bundle.putBoolean("is_open_push", false);
                        }
                    }
                } else if ("pref_quick_open".equals(settingKey)) {
                    String value = browserSettings.getJSONObject(i).getString("value");
                    if (!TextUtils.isEmpty(value)) {
                        if ("1".equals(value)) {
                            bundle.putBoolean("PREF_QUICK_OPEN", true);
                        } else {
                            bundle.putBoolean("PREF_QUICK_OPEN", false);
                        }
                    }
                } else if ("pref_extend_quick_search".equals(settingKey)) {
                    String value = browserSettings.getJSONObject(i).getString("value");
                    if (!TextUtils.isEmpty(value)) {
                        if ("1".equals(value)) {
                            bundle.putBoolean("PREF_EXTEND_QUICK_SEARCH", true);
                        } else {
                            bundle.putBoolean("PREF_EXTEND_QUICK_SEARCH", false);
                        }
                    }
                }
            }
            PushSettingManager.getOrCreateInstance().saveSettingsBundle(bundle);
        } catch (Exception e) {
            PushLog.i("Push", "get BrowserSetting JSON exception");
        }
    }

    /**
     * Downloads url, then builds one of four layouts on success: 1 icon, 4 big picture, 7 banner,
     * 8 large banner. A download failure falls back to showBasicStyle, an empty url returns
     * without posting, and exceptions while building are printed and drop the notification.
     */
    private void showImageStyle(final PushServiceImpl impl,
                                final String url, final PushMessage message, final int style) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final PushNotificationPoster notifier = new PushNotificationPoster(impl);
        HttpClientHolder.getInstance().loadImage(url, new ImageCallback() {
            @Override
            public void onSuccess(Object pic) {
                byte[] buffer = (byte[]) pic;
                try {

                    switch (style) {
                        case 1: {
                            Bitmap bitmap = BitmapUtil.decodeBytes(buffer);
                            // Icon style shows the lock tips or heads-up first, then reports
                            // onPushShow and posts without consulting AppOpsChecker.
                            if (isNotDefaultRom(impl.getContext())) {
                                PushHelper.showLockScreenTips(impl.getContext(), url, null, message);
                            } else if (canShowHeadsUp(impl.getContext())) {
                                PushHelper.showSuspendNotification(
                                        impl.getContext(), bitmap,
                                        message);
                            }
                            DottingBridge.onPushShow(message.id);
                            // 对于新闻sdk的消息以及华为6.0, 直接用基础样式消息
                            if (message.showStyle != null && message.showStyle.equals("newssdk")
                                    || (DeviceUtil.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                                Bitmap bmp = bitmap;
                                // The bitmap is scaled by ConfigUtil.densityDpi except on the
                                // vendor branch from API 23, where the raw bitmap is kept.
                                if (!DeviceUtil.isHuawei() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    bmp = BitmapUtil.scaleByDensity(bitmap, ConfigUtil.densityDpi);
                                }
                                notifier.showBasicStyleNotification(getIconResForType(message.showType),
                                        PushHelper.createPushReceiveIntent(message, impl), message, bmp);
                                return;
                            }
                            Intent intent = PushHelper.createPushReceiveIntent(message, impl);
                            int smallIconRes = getSmallIconRes();
                            PushLog.i("Push", "showIconStyleNotification");
                            try {
                                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                                int layoutRes = 0;
                                // Layout choice: a vendor layout from API 19 for the first vendor
                                // check, a layout without material styling for the second vendor
                                // check or any custom ROM, and push_icon_style otherwise. Every id
                                // must resolve, or the basic layout with app_icon is used.
                                if (DeviceUtil.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    layoutRes = ResourceUtil.getResId("layout", "push_icon_style_huawei");
                                } else if (DeviceUtil.isMeizu() || DeviceUtil.isCustomRom()) {
                                    layoutRes = ResourceUtil.getResId("layout", "push_icon_style_without_material");
                                } else {
                                    layoutRes = ResourceUtil.getResId("layout", "push_icon_style");
                                }
                                int iconId = ResourceUtil.getResId("id", "custom_icon");
                                int titleId = ResourceUtil.getResId("id", "title");
                                int contentId = ResourceUtil.getResId("id", "content");
                                int timeId = ResourceUtil.getResId("id", "time");
                                if (layoutRes != 0 && iconId != 0 && titleId != 0
                                        && contentId != 0 && timeId != 0) {
                                    RemoteViews iconStyle = new RemoteViews(
                                            notifier.context.getPackageName(),
                                            layoutRes);
                                    iconStyle.setImageViewBitmap(iconId, bitmap);
                                    iconStyle.setTextViewText(titleId, message.title);
                                    iconStyle.setTextViewText(contentId, message.content);
                                    // Both hour and minute are zero-padded here, so 9:05 shows as
                                    // "09 : 05".
                                    String strHour = hour > 9 ? Integer.toString(hour) : "0" + Integer.toString(hour);
                                    String strMinute = minute > 9 ? Integer.toString(minute) : "0" + Integer.toString(minute);
                                    iconStyle.setTextViewText(timeId, strHour + " : " + strMinute);
                                    Builder builder = NotificationBuilderFactory.create(notifier.context,
                                        PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                                        .setContentTitle(message.title)
                                        .setContentText(message.content);
                                    builder.largeIcon = bitmap;
                                    Builder notificationBuilder = builder.setContent(iconStyle)
                                            .setSmallIcon(smallIconRes)
                                            .applyDefaults();
                                    notificationBuilder.group = "PUSH_GROUP";
                                    notificationBuilder.priority = Notification.PRIORITY_HIGH;
                                    notificationBuilder.contentIntent = PendingIntent
                                            .getBroadcast(notifier.context,
                                                    (int) System
                                                            .currentTimeMillis(),
                                                    intent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                                    PushNotificationPoster.setNotificationWhen(notificationBuilder);
                                    // 设置通知声音
                                    PushHelper.getSoundName(notificationBuilder);
                                    // 开启悬浮通知时关闭系统的 heads up
                                    if (PushMessageManager.getInstance().isHeadsUpEnabled(notifier.context)) {
                                        // This block, and its copies in the other layouts, runs
                                        // after priority was set to high, so when heads-up is
                                        // enabled the high priority is replaced before build on
                                        // API above 23.
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            notificationBuilder.priority = Notification.PRIORITY_DEFAULT;
                                        } else {
                                            notificationBuilder.getExtras().putInt("headsup", 0);
                                        }
                                    }
                                    notifier.showNotification(message.notificationId,
                                            notificationBuilder.build());
                                    DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                                        message.id, message.fromNewsSdk,
                                        "notification", message.launchParam,
                                        message.channel);
                                } else {
                                    notifier.showBasicStyleNotification(ResourceUtil
                                            .getResId("drawable", "app_icon"), intent,
                                            message,
                                            bitmap);
                                }
                            } catch (Exception e) {
                                PushLog.w("Push", "showIconStyleNotification have error: " + e.getMessage());
                            }
                        }
                        break;
                        // Big-picture style. From API 16 on devices passing the second vendor
                        // check, a custom expanded layout is used; elsewhere the compat
                        // BigPictureStyle carries the image, with the content as summary text. The
                        // large icon comes from the type's icon resource or, when that is 0, from
                        // R.drawable.app_icon.
                        case 4: {
                            Bitmap bigImg = BitmapUtil.decodeBytes(buffer);
                            if (isNotDefaultRom(impl.getContext())) {
                                PushHelper.showLockScreenTips(impl.getContext(), url, null, message);
                            } else if (canShowHeadsUp(impl.getContext())) {
                                PushHelper.showSuspendNotification(impl.getContext(), bigImg,
                                        message);
                            }
                            if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                                DottingBridge.onPushShow(message.id);
                                Intent intent = PushHelper.createPushReceiveIntent(message, impl);
                                int iconRes = getIconResForType(message.showType);
                                int smallIconRes = getSmallIconRes();
                                PushLog.i("Push", "showIconBigImgStyleNotification");
                                String title = message.title;
                                String content = message.content;
                                if (DeviceUtil.isMeizu() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // 魅族使用自定义的大图布局
                                    int layoutRes = ResourceUtil.getResId("layout", "custom_meizu_notification_layout");
                                    int bigIconId = ResourceUtil.getResId("id", "big_icon");
                                    int titleId = ResourceUtil.getResId("id", "title");
                                    int contentId = ResourceUtil.getResId("id", "content");
                                    int pictureId = ResourceUtil.getResId("id", "pictrue");
                                    if (layoutRes != 0 && bigIconId != 0 && titleId != 0
                                            && contentId != 0 && pictureId != 0) {
                                        PendingIntent broadcast = PendingIntent.getBroadcast(notifier.context,
                                                (int) System.currentTimeMillis(), intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        Builder builder = NotificationBuilderFactory.create(notifier.context,
                                            PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                                            .setContentTitle(title)
                                            .setContentText(content);
                                        builder.priority = Notification.PRIORITY_HIGH;
                                        Builder notificationBuilder = builder.applyDefaults();
                                        notificationBuilder.group = "PUSH_GROUP";
                                        notificationBuilder.contentIntent = broadcast;
                                        if (smallIconRes > 0) {
                                            notificationBuilder.setSmallIcon(smallIconRes);
                                        }
                                        PushNotificationPoster.setNotificationWhen(notificationBuilder);
                                        Bitmap largeIcon;
                                        if (iconRes > 0) {
                                            largeIcon = BitmapFactory.decodeResource(notifier.context
                                                    .getApplicationContext().getResources(), iconRes);
                                        } else {
                                            largeIcon = BitmapFactory.decodeResource(notifier.context.getResources(),
                                                    R.drawable.app_icon);
                                        }
                                        notificationBuilder.largeIcon = largeIcon;
                                        PushHelper.getSoundName(notificationBuilder);
                                        if (PushMessageManager.getInstance().isHeadsUpEnabled(notifier.context)) {
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                notificationBuilder.priority = Notification.PRIORITY_DEFAULT;
                                            } else {
                                                notificationBuilder.getExtras().putInt("headsup", 0);
                                            }
                                        }
                                        RemoteViews bigImageView = new RemoteViews(
                                                notifier.context.getPackageName(), layoutRes);
                                        bigImageView.setImageViewBitmap(bigIconId, largeIcon);
                                        bigImageView.setTextViewText(titleId, title);
                                        bigImageView.setTextViewText(contentId, content);
                                        Notification notification = notificationBuilder.build();
                                        // The picture is scaled to the screen width, keeping its
                                        // aspect ratio. Example: a 600×300 image with
                                        // ConfigUtil.widthPixels 1080 becomes 1080×540 (300 × 1080
                                        // / 600).
                                        Bitmap scaledImg = BitmapUtil.scaleBitmap(bigImg, bigImg.getWidth(),
                                                bigImg.getHeight(), ConfigUtil.widthPixels,
                                                bigImg.getHeight() * ConfigUtil.widthPixels / bigImg.getWidth());
                                        PushLog.d("Push", "meizu old w=" + bigImg.getWidth() + " h=" + bigImg.getHeight()
                                                + "   new w=" + scaledImg.getWidth() + "  h=" + scaledImg.getHeight());
                                        bigImageView.setImageViewBitmap(pictureId, scaledImg);
                                        // The custom view is set on the built Notification's
                                        // bigContentView, so it serves as the expanded form while
                                        // the collapsed form comes from the builder's title and
                                        // text.
                                        notification.bigContentView = bigImageView;
                                        notifier.showNotification(message.notificationId, notification);
                                        DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                                            message.id, message.fromNewsSdk,
                                            "notification", message.launchParam,
                                            message.channel);
                                        return;
                                    }
                                    // If any custom-layout resource is missing on this branch, a
                                    // basic notification is posted, and the standard big-picture
                                    // path below is not tried.
                                    notifier.showBasicStyleNotification(
                                            ResourceUtil.getResId("drawable", "app_icon"), intent,
                                            message, null);
                                    return;
                                }
                                PendingIntent broadcast = PendingIntent.getBroadcast(notifier.context,
                                        (int) System.currentTimeMillis(), intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                BigPictureStyle bigPictureStyle = new BigPictureStyle();
                                // setSummaryText places the content under the expanded picture,
                                // while setContentText serves the collapsed view.
                                bigPictureStyle.setBigContentTitle(title).setSummaryText(content).bigPicture = bigImg;
                                Builder builder = NotificationBuilderFactory.create(notifier.context,
                                    PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setStyle(bigPictureStyle);
                                builder.priority = Notification.PRIORITY_HIGH;
                                Builder notificationBuilder = builder.applyDefaults();
                                notificationBuilder.group = "PUSH_GROUP";
                                notificationBuilder.contentIntent = broadcast;
                                PushNotificationPoster.setNotificationWhen(notificationBuilder);
                                if (smallIconRes > 0) {
                                    notificationBuilder.setSmallIcon(smallIconRes);
                                }
                                notificationBuilder.largeIcon = iconRes > 0
                                        ? BitmapFactory.decodeResource(notifier.context.getApplicationContext().getResources(), iconRes)
                                        : BitmapFactory.decodeResource(notifier.context.getResources(), R.drawable.app_icon);
                                PushHelper.getSoundName(notificationBuilder);
                                if (PushMessageManager.getInstance().isHeadsUpEnabled(notifier.context)) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        notificationBuilder.priority = Notification.PRIORITY_DEFAULT;
                                    } else {
                                        notificationBuilder.getExtras().putInt("headsup", 0);
                                    }
                                }
                                Notification notification = notificationBuilder.build();
                                notifier.showNotification(message.notificationId, notification);
                                DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                                    message.id, message.fromNewsSdk,
                                    "notification", message.launchParam,
                                    message.channel);
                            }
                        }
                        break;
                        // Banner style puts the downloaded image in the whole collapsed content
                        // view through setContent; resources are looked up by name, and any 0
                        // falls back to the basic layout.
                        case 7: {
                            Bitmap bigImg = BitmapUtil.decodeBytes(buffer);
                            if (isNotDefaultRom(impl.getContext())) {
                                PushHelper.showLockScreenTips(impl.getContext(), url, null, message);
                            } else if (canShowHeadsUp(impl.getContext())) {
                                PushHelper.showSuspendNotification(impl.getContext(), bigImg,
                                        message);
                            }
                            if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                                DottingBridge.onPushShow(message.id);
                                Intent intent = PushHelper.createPushReceiveIntent(message, impl);
                                int smallIconRes = getSmallIconRes();
                                PushLog.i("Push", "showBannerStyleNotification");
                                int layoutRes = ResourceUtil.getResId("layout", "push_banner_layout");
                                int bannerId = ResourceUtil.getResId("id", "push_banner");
                                if (layoutRes != 0 && bannerId != 0) {
                                    RemoteViews bannerNotificationView =
                                            new RemoteViews(
                                                    notifier.context.getPackageName(),
                                                    layoutRes);
                                    bannerNotificationView.setImageViewBitmap(bannerId,
                                            bigImg);
                                    Builder builder = NotificationBuilderFactory.create(notifier.context,
                                        PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                                        .setContentTitle(message.title)
                                        .setContentText(message.content)
                                        .applyDefaults()
                                        .setSmallIcon(smallIconRes)
                                        .setContent(bannerNotificationView);
                                    builder.group = "PUSH_GROUP";
                                    builder.priority = Notification.PRIORITY_HIGH;
                                    builder.contentIntent = PendingIntent
                                                    .getBroadcast(notifier.context,
                                                            (int) System
                                                                    .currentTimeMillis(),
                                                            intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    PushNotificationPoster.setNotificationWhen(builder);
                                    PushHelper.getSoundName(builder);
                                    if (PushMessageManager.getInstance().isHeadsUpEnabled(notifier.context)) {
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            builder.priority = Notification.PRIORITY_DEFAULT;
                                        } else {
                                            builder.getExtras().putInt("headsup", 0);
                                        }
                                    }
                                    notifier.showNotification(message.notificationId,
                                            builder.build());
                                    DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                                        message.id, message.fromNewsSdk,
                                        "notification", message.launchParam,
                                        message.channel);
                                } else {
                                    notifier.showBasicStyleNotification(
                                    		ResourceUtil.getResId("drawable", "app_icon"), intent,
                                            message, null);
                                }
                            }
                        }
                        break;
                        // Large banner uses the downloaded image only as the expanded view, with
                        // title and content in the collapsed form. Below API 16 nothing is posted
                        // after the lock tips or heads-up and the onPushShow report.
                        case 8: {
                            Bitmap bigImg = BitmapUtil.decodeBytes(buffer);
                            if (isNotDefaultRom(impl.getContext())) {
                                PushHelper.showLockScreenTips(impl.getContext(), url, null, message);
                            } else if (canShowHeadsUp(impl.getContext())) {
                                PushHelper.showSuspendNotification(impl.getContext(), bigImg,
                                        message);
                            }
                            if (AppOpsChecker.checkNotificationOp(impl.getContext()) != 3) {
                                DottingBridge.onPushShow(message.id);
                                Intent intent = PushHelper.createPushReceiveIntent(message, impl);
                                int smallIconRes = getSmallIconRes();
                                PushLog.i("Push", "showLargeBannerStyleNotification");
                                int layoutRes = ResourceUtil.getResId("layout", "push_banner_layout_large");
                                int bannerId = ResourceUtil.getResId("id", "push_banner");
                                if (layoutRes != 0 && bannerId != 0) {
                                    RemoteViews bannerNotificationView =
                                            new RemoteViews(
                                                    notifier.context.getPackageName(),
                                                    layoutRes);
                                    bannerNotificationView.setImageViewBitmap(bannerId,
                                            bigImg);
                                    Builder builder = NotificationBuilderFactory.create(notifier.context,
                                        PushNotificationPoster.isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID");
                                    builder.priority = Notification.PRIORITY_HIGH;
                                    builder.group = "PUSH_GROUP";
                                    PushNotificationPoster.setNotificationWhen(builder);
                                    if (PushMessageManager.getInstance().isHeadsUpEnabled(notifier.context)) {
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            builder.priority = Notification.PRIORITY_DEFAULT;
                                        } else {
                                            builder.getExtras().putInt("headsup", 0);
                                        }
                                    }
                                    PushHelper.getSoundName(builder);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        Builder notificationBuilder = builder
                                                .setContentTitle(message.title)
                                                .setContentText(message.content)
                                                .setSmallIcon(smallIconRes);
                                        notificationBuilder.contentIntent = PendingIntent
                                                .getBroadcast(
                                                        notifier.context,
                                                        (int) System
                                                                .currentTimeMillis(),
                                                        intent,
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationBuilder.applyDefaults();
                                        Notification notification = builder.build();
                                        notification.bigContentView = bannerNotificationView;
                                        notifier.showNotification(message.notificationId,
                                                notification);
                                        DottingBridge.reportPushEventWithParams("Push_show_Browser_new",
                                            message.id, message.fromNewsSdk,
                                            "notification", message.launchParam,
                                            message.channel);
                                    }
                                } else {
                                    notifier.showBasicStyleNotification(
                                    		ResourceUtil.getResId("drawable", "app_icon"), intent,
                                            message, null);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorCode, String errMessage) {
                // Any download failure, whatever the style, falls back to the basic layout;
                // errorCode is not used, only errMessage is logged.
                PushLog.i("Push", "pull image failure, covert to basic style " + ", type = " + message.showType
                        + ", " + errMessage);
                showBasicStyle(message, impl);
            }
        });
    }

    /**
     * Maps a show type to the id it posts under. Types not listed, such as 30001 and 40000, get
     * 4656. Types 30020 and 50000 get idCounter + 1 and advance the counter, and 50000 ids are
     * also queued in pendingCancelIds. Example: with idCounter at 1000, a 30020 message and then a
     * 50000 message receive 1001 and 1002.
     */
    public static int getNotificationIdForType(int type) {
        int notificationId = 4656;
        switch (type) {
            case 30002:
                notificationId = 4657;
                break;
            case 30003:
                notificationId = 4659;
                break;
            case 30004:
                notificationId = 4658;
                break;
            case 30005:
                notificationId = 4660;
                break;
            case 30006:
                notificationId = 4661;
                break;
            case 30007:
                notificationId = 4662;
                break;
            case 30008:
                notificationId = 4663;
                break;
            case 30009:
                notificationId = 4664;
                break;
            case 30011:
                notificationId = 4672;
                break;
            case 30017:
                notificationId = 4673;
                break;
            case 30020:
                notificationId = idCounter + 1;
                idCounter = notificationId;
                break;
            case 50000:
                notificationId = idCounter + 1;
                idCounter = notificationId;
                pendingCancelIds.add(notificationId);
                break;
            default:
                break;
        }
        return notificationId;
    }

    // 把id保存在shareperfence里, 持久化, 防止进程被杀
    private static int allocateNotificationId(Context context) {
        // The id is the current time truncated to int, plus one when it clashes with an id already
        // held.
        int newId = (int) System.currentTimeMillis();
        // 防止重复, 正常情况下不会重复
        if (notificationIds.contains(newId)) {
            newId += 1;
        }
        // The list is kept newest first: after the fourth allocation the entry at index 3, the
        // oldest, is removed and its notification cancelled. A failing cancel is printed and the
        // allocation still completes.
        notificationIds.add(0, newId);
        // 最多保留3个, 多出的通知被取消
        int maxCount = 3;
        if (notificationIds.size() > maxCount) {
            int shouldBeRemove = notificationIds.remove(maxCount);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                nm.cancel(shouldBeRemove);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // idString 拼一下
        StringBuffer sb = new StringBuffer();
        // The list is stored as ids joined by |; for example, ids allocated at times 10, 20 and 30
        // are stored as "30|20|10".
        for (int i = 0; i < notificationIds.size(); i++) {
            sb.append(notificationIds.get(i));
            if (i < notificationIds.size() - 1) {
                sb.append("|");
            }
        }
        PushSettingManager.getOrCreateInstance().putPushString("news_notification_ids",
            sb.toString());
        return newId;
    }

    public static void removeNotificationId(int id) {
        // The Integer cast selects List.remove(Object), so the id is removed by value, not by
        // index; the stored string is not rewritten until the next allocation.
        notificationIds.remove((Integer) id);
    }

    // 读数据
    public static void loadNotificationIds() {
        // Replaces the in-memory list with the persisted one. An empty or missing string leaves
        // the current list untouched, and entries that fail Integer parsing are skipped; for
        // example, "12|x|34" loads [12, 34].
        String idString = PushSettingManager.getOrCreateInstance().getPushString(
            "news_notification_ids", "");
        if (TextUtils.isEmpty(idString)) {
            return;
        }
        notificationIds.clear();
        // The pipe is escaped because String.split takes a regular expression, where a bare |
        // would match the empty string and split between every character.
        String[] ids = idString.split("\\|");
        for (int i = 0; i < ids.length; i++) {
            if (!TextUtils.isEmpty(ids[i])) {
                try {
                    notificationIds.add(Integer.valueOf(ids[i]));
                } catch (Exception e) {
                    // 解析出错时忽略
                    continue;
                }
            }
        }
    }

    /**
     * Shared store of handled ids, public and volatile; getDbHelper creates it lazily under a lock
     * on PushHistoryStore.class.
     */
    public static volatile PushHistoryStore dbHelper = null;

    /**
     * Creates the store on first use with whichever context the first caller passes; later calls
     * reuse it whatever context they pass.
     */
    private static PushHistoryStore getDbHelper(Context context) {
        if (dbHelper == null) {
            synchronized (PushHistoryStore.class) {
                if (dbHelper == null) {
                    dbHelper = new PushHistoryStore(context);
                }
            }
        }
        return dbHelper;
    }

    /**
     * Resolved by name, so the value is 0 when the drawable is absent; the big-picture paths check
     * for a positive value before calling setSmallIcon.
     */
    public static int getSmallIconRes() {
        return ResourceUtil.getResId("drawable", "push_notification_small_icon");
    }

    /**
     * Picks a drawable name per show type and resolves it by name. Types not listed, including
     * 30001, use app_icon. The result is 0 when the resource is absent, which the big-picture path
     * replaces with R.drawable.app_icon.
     */
    public static int getIconResForType(int type) {
        PushLog.i("Push",
            "getNotificationIcon type : " + type);
        String appIcon = "app_icon";
        String targetImg = appIcon;
        switch (type) {
            case 30002:
                targetImg = "push_info";
                break;
            case 30003:
                targetImg = "push_novel";
                break;
            case 30004:
                targetImg = "push_video";
                break;
            case 30005:
                targetImg = "push_soft_info";
                break;
            case 30006:
                targetImg = appIcon;
                break;
            case 30007:
                targetImg = "push_hotsearch";
                break;
            case 30008:
                targetImg = appIcon;
                break;
            case 30009:
                targetImg = "push_football";
                break;
            case 30011:
                targetImg = "push_free";
                break;
            case 30017:
                targetImg = "push_hongbao";
                break;
            case 40000:
            case 50000:
                targetImg = appIcon;
                break;
            default:
                break;
        }
        return ResourceUtil.getResId("drawable", targetImg);
    }

    /**
     * Cancels a fixed list of ids, covering every fixed id that getNotificationIdForType hands
     * out, plus each id in notificationIds. Counter ids of type 30020 are not included, and those
     * of 50000 are left to cancelPendingNotifications.
     */
    public static void cancelAllNotifications(PushServiceImpl impl) {
        PushNotificationPoster notifier = new PushNotificationPoster(impl);
        notifier.cancelNotification(4656);
        notifier.cancelNotification(4657);
        notifier.cancelNotification(4659);
        notifier.cancelNotification(4662);
        notifier.cancelNotification(4660);
        notifier.cancelNotification(4663);
        notifier.cancelNotification(4658);
        notifier.cancelNotification(4661);
        notifier.cancelNotification(4664);
        notifier.cancelNotification(4665);
        notifier.cancelNotification(4672);
        notifier.cancelNotification(4673);
        for (int i = 0; i < notificationIds.size(); i++) {
            // 消除曾经悬浮的消息通知
            notifier.cancelNotification(notificationIds.get(i));
        }
    }

    // 取消动态分配id的新闻sdk消息通知
    public static void cancelPendingNotifications(Context context) {
        // Cancels each queued 50000 id through NotificationManager; the list is not cleared
        // afterwards, so repeated calls cancel the same ids again.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            for (int i = 0; i < pendingCancelIds.size(); i++) {
                nm.cancel(pendingCancelIds.get(i));
            }
        }
    }

    /**
     * Maps a body_type string the same way as the classification in parseMessages, except that 15,
     * 17 and 19 are absent here and give 30000, as do null and unknown values. Example: "8" gives
     * 30009, while "17" gives 30000.
     */
    public static int typeFromString(String bodyType) {
        if (bodyType != null && bodyType.equals("0")) {
            return 30001;
        } else if (bodyType != null && bodyType.equals("1")) {
            return 30002;
        } else if (bodyType != null && bodyType.equals("2")) {
            return 30003;
        } else if (bodyType != null && bodyType.equals("3")) {
            return 30004;
        } else if (bodyType != null && bodyType.equals("4")) {
            return 30005;
        } else if (bodyType != null && bodyType.equals("5")) {
            return 30006;
        } else if (bodyType != null && bodyType.equals("6")) {
            return 30007;
        } else if (bodyType != null && bodyType.equals("7")) {
            return 30008;
        } else if (bodyType != null && bodyType.equals("8")) {
            return 30009;
        } else if (bodyType != null && bodyType.equals("11")) {
            return 30011;
        } else if (bodyType != null && bodyType.equals("13")) {
            return 30013;
        } else if (bodyType != null && bodyType.equals("20")) {
            return 30020;
        } else if (bodyType != null && bodyType.equals("21")) {
            return 50000;
        } else {
            return 30000;
        }
    }

    // 检测是否为定制rom
    public static boolean isNotDefaultRom(Context context) {
        // True when DeviceUtil.isDefaultRom reports a non-default ROM; in most posting paths such
        // devices get PushHelper.showLockScreenTips instead of the heads-up.
        return !DeviceUtil.isDefaultRom(context);
    }

    /**
     * Reads the show_headsup_notificaiton setting, which is on by default; a null context skips
     * the read and also returns true. canShowHeadsUp and the image layouts both consult it, and
     * the image layouts then lower the system heads-up.
     */
    public static boolean isHeadsUpEnabled(Context context) {
        if (context != null) {
            return PushSettingManager.getOrCreateInstance().getSettingBoolean("show_headsup_notificaiton", true);
        }
        return true;
    }

    /**
     * A heads-up needs all of the following: the setting on, a portrait screen, this app not in
     * the foreground, and a ROM that allows it. Below API 19 a custom ROM is refused and
     * support_notification_view must be set. On any API a custom ROM passes only with
     * getRomVersion below 9; for example, version 8 on API 21 passes and version 9 does not.
     */
    public static boolean canShowHeadsUp(Context context) {
        if (!isHeadsUpEnabled(context)) {
            return false;
        }
        // 横屏下不显示heads up 消息
        if (isLandscape(context)) {
            return false;
        }
        // 判断app 是否在前台
        if (isAppForeground(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (DeviceUtil.isCustomRom()) {
                return false;
            }
            if (!PushSettingManager.getOrCreateInstance().getPushBoolean("support_notification_view")) {
                return false;
            }
        }
        return !DeviceUtil.isCustomRom() || DeviceUtil.getRomVersion() < 9;
    }

    /**
     * Landscape means the display is wider than it is tall; a square display counts as portrait,
     * and a missing display as not landscape.
     */
    private static boolean isLandscape(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            display.getMetrics(dm);
            return dm.widthPixels > dm.heightPixels;
        }
        return false;
    }

    /**
     * Below API 21 this compares the package of the top activity of the most recent task. From API
     * 21 it scans running processes for one whose name matches this package ignoring case, with
     * foreground importance, an unknown importance reason and a processState, read by reflection,
     * equal to 2. Any exception, including a missing field, yields false.
     */
    private static boolean isAppForeground(Context context) {
        boolean isForeground = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // getRunningTasks(1) returns at most the top task; an empty list gives false.
                List<RunningTaskInfo> tasks = manager.getRunningTasks(1);
                RunningTaskInfo runningTaskInfo = null;
                if (tasks.size() > 0) {
                    runningTaskInfo = tasks.get(0);
                }
                if (runningTaskInfo == null) {
                    return false;
                }
                ComponentName cn = runningTaskInfo.topActivity;
                String currentPackageName = cn.getPackageName();
                if (currentPackageName == null) {
                    return false;
                }
                if (currentPackageName.equalsIgnoreCase(context.getPackageName())) {
                    isForeground = true;
                }
            } else {
                String currentPackageName = null;
                try {
                    Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                    List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        // Importance values grow as importance falls, so a value greater than
                        // IMPORTANCE_FOREGROUND skips every process below foreground.
                        if (appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || appProcess.importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                            continue;
                        }
                        if (appProcess.processName == null) {
                            continue;
                        }
                        if (appProcess.processName.equalsIgnoreCase(context.getPackageName())) {
                            // processState 为 2 时表示处于前台
                            int processState = processStateField.getInt(appProcess);
                            if (processState == 2) {
                                currentPackageName = appProcess.processName;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentPackageName == null) {
                    return false;
                }
                if (currentPackageName.equalsIgnoreCase(context.getPackageName())) {
                    isForeground = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isForeground;
    }

    /**
     * Image callback for type 30015. On download it hands the bytes to a BackgroundTask, whose
     * doInBackground builds the shortcut and whose onPostExecute reports Push_Create_Icon_SUCCESS
     * or Push_Create_Icon_FAIL. A failed download does nothing.
     */
    final class ShortcutCallback implements ImageCallback {
        public ShortcutCallback(Context context, String shortcutName,
                                String shortcutActionURI) {
            super();
            this.context = context;
            this.shortcutName = shortcutName;
            this.shortcutUri = shortcutActionURI;
        }

        Context context;
        String shortcutName;
        String shortcutUri;

        @Override
        public void onSuccess(Object pic) {
            byte[] buffer = (byte[]) pic;
            try {
                // The buffer passed to execute arrives as params[0] in buildShortcut.
                new BackgroundTask() {
                    @Override
                    protected Object doInBackground(Object... params) {

                        return buildShortcut(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The unboxing is safe from null because buildShortcut returns a Boolean
                        // on every path.
                        boolean isSuccess = (Boolean) result;
                        if (isSuccess) {
                            DottingBridge.reportEvent("Push_Create_Icon_SUCCESS");
                        } else {
                            DottingBridge.reportEvent("Push_Create_Icon_FAIL");
                        }
                    }

                    // Decodes the icon and scales it to the platform app_icon_size, parses the
                    // action URI, restricts the resulting intent and calls
                    // ShortcutHelper.createShortcut. An undecodable image gives false, and any
                    // exception, such as a malformed URI, is printed and gives false.
                    private Boolean buildShortcut(Object... params) {
                        boolean isSuccess = false;
                        try {
                            Bitmap imgIcon = BitmapUtil
                                    .decodeBytes((byte[]) params[0]);
                            if (imgIcon == null) {
                                return false;
                            }
                            // getDimension returns pixels for the screen density, truncated to int
                            // here; scaling to that square stretches a non-square image.
                            int iconDimen = (int) context.getResources()
                                    .getDimension(android.R.dimen.app_icon_size);
                            // 调整shortcut图标大小
                            imgIcon = Bitmap.createScaledBitmap(imgIcon, iconDimen,
                                    iconDimen, true);
                            Intent shortcutIntent = null;
                            // URIs starting with intent: are parsed with URI_INTENT_SCHEME;
                            // anything else is parsed with flags 0.
                            if (shortcutUri.startsWith("intent:")) {
                                shortcutIntent = Intent
                                        .parseUri(shortcutUri, Intent.URI_INTENT_SCHEME);
                            } else {
                                shortcutIntent = Intent.parseUri(shortcutUri, 0);
                            }
                            if (context == null || TextUtils.isEmpty(shortcutName)
                                    || shortcutIntent == null || imgIcon == null) {
                                return false;
                            }
                            // Clearing the selector and the four URI-grant flags means the
                            // shortcut intent carries no selector and grants no URI permissions,
                            // whatever the payload specified.
                            shortcutIntent.setSelector(null);
                            shortcutIntent.setFlags(shortcutIntent.getFlags()
                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            // An explicit component in another package rejects the shortcut;
                            // otherwise the intent is pinned to this package, so an implicit
                            // intent resolves only among this app's own components.
                            String ownPackage = context.getPackageName();
                            ComponentName target = shortcutIntent.getComponent();
                            if (target != null && !ownPackage.equals(target.getPackageName())) {
                                return false;
                            }
                            shortcutIntent.setPackage(ownPackage);
                            // The shortcut name travels in the shortcut_extra extra to whichever
                            // component of this package handles the intent.
                            shortcutIntent.putExtra("shortcut_extra", shortcutName);
                            isSuccess = ShortcutHelper.createShortcut(context, shortcutName,
                                    shortcutIntent, imgIcon);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return isSuccess;
                    }
                }.execute(buffer);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int errorCode, String errMessage) {
        }
    }
}
