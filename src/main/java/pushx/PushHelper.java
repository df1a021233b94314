/*
 * Turns a received push message into the intents and UI that the host app acts on.
 * createPushReceiveIntent builds the push_receive broadcast and, as a side effect, stores a
 * serialized launch intent in the settings preferences. The launcher helpers parse an intent URI,
 * strip its selector and URI-grant flags, and require an exported matching activity; they can also
 * route targets in other packages through LockScreenTipsActivity. The remaining methods pick the
 * notification sound from external storage and the user settings, open the lock-screen or floating
 * notification view (the floating one limited to one show per five minutes), and test a channel
 * and install-age condition.
 */
package pushx;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.qihoo.browser.push.LockScreenTipsActivity;
import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;

import callback.SoundResultCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到push消息时的操作类
 */
public class PushHelper {
    private static final String LOG_TAG = "cp";

    /***
     * 构造push_receive广播intent，并保存拉起数据
     */
    public static Intent createPushReceiveIntent(final PushMessage pushMessage, final PushServiceImpl pushService) {
        // Copies every message field the receiver needs into the broadcast and stamps it with the
        // receive time. The url extra is added later, because its value depends on the news-flow
        // branch.
        Intent it = new Intent("com.qihoo.browser.push_receive");
        it.putExtra("id", pushMessage.id);
        it.putExtra("pushRawData", pushMessage.rawBody);
        it.putExtra("pushReceivedTime", Calendar.getInstance().getTimeInMillis());
        it.putExtra("uri", pushMessage.uri);
        it.putExtra("start_by_other_plugin", pushMessage.startByOtherPlugin);
        it.putExtra("body_type", pushMessage.bodyType);
        it.putExtra("msg_from_new_server", pushMessage.fromNewsSdk);
        it.putExtra("push_tone", pushMessage.launchParam);
        it.putExtra("push_channel", pushMessage.channel);
        it.putExtra("notification_id", pushMessage.notificationId);
        it.putExtra("showType", "notification");
        it.putExtra("appUri", pushMessage.appUri);

        // News-flow messages, except body type "9", get a JSON summary under news_flow and the
        // new-tab url. They return early, so no launch data is saved for them.
        if (pushMessage.newsFlowJson != null && !pushMessage.bodyType.equals("9")) {
            JSONObject newsFlow = pushMessage.newsFlowJson;
            String newsFlowSource = newsFlow.optString("news_flow_source");
            String newsFlowImgUrl = newsFlow.optString("news_flow_img_url");
            // optString returns "" for a missing key and the text "null" for a JSON null, hence
            // both checks.
            if(!TextUtils.isEmpty(newsFlowSource) && !"null".equalsIgnoreCase(newsFlowSource)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id",pushMessage.id);
                    json.put("title",pushMessage.title);
                    json.put("url",pushMessage.url);
                    json.put("news_flow_source",newsFlowSource);
                    if(!TextUtils.isEmpty(newsFlowImgUrl)) {
                        json.put("news_flow_img_url",newsFlowImgUrl);
                    }
                    it.putExtra("news_flow", String.valueOf(json));
                    // putExtra returns the same intent, so this returns the broadcast with the
                    // new-tab page as its url instead of the message url.
                    return it.putExtra("url", "chrome-native://newtab/");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        it.putExtra("url", pushMessage.url);

        final Context context = pushService.getContext();
        Intent launchIntent = null;
        // With a raw body, the launch target comes only from the parsed jump url; without one, it
        // comes from the message url. Example: a raw body with no jump url leaves launchIntent
        // null, and nothing is saved.
        if (!TextUtils.isEmpty(pushMessage.rawBody)) {
            NewsPushData pushData = NewsPushData.parse(pushMessage.rawBody);
            if (pushData != null && pushData.jumpData != null && !TextUtils.isEmpty(pushData.jumpData.url)) {
                String url = pushData.jumpData.url;
                launchIntent = new Intent("com.qihoo.browser.action.JUMP_NEWS");
                launchIntent.setPackage(context.getPackageName());
                // Explicit component in this package, with NEW_TASK and CLEAR_TOP, plus
                // refer-scene extras that carry the jump url as the initial url.
                launchIntent.setComponent(new ComponentName(context, "com.qihoo.browser.launcher.LauncherActivity"));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle extras = new Bundle();
                extras.putInt("extra_key_refer_scene", 0);
                extras.putInt("extra_key_refer_subscene", 7);
                extras.putString("extra_key_initial_url", url);
                launchIntent.putExtra("S1", "com.qihoo360.newssdk.page.NewsWebViewPage");
                launchIntent.putExtras(extras);
            }
        } else {
            // Reads back the url just put on the broadcast, which here is always the message url.
            String url = IntentExtras.getStringExtra(it, "url");
            if (!TextUtils.isEmpty(url)) {
                launchIntent = new Intent("com.qihoo.browser.action.SHORTCUT2");
                launchIntent.setClassName(context, "com.qihoo.browser.launcher.LauncherActivity");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The url goes both into the intent data and into flag_push_url.
                launchIntent.setData(Uri.parse(url));
                launchIntent.putExtra("flag_push_url", url);
            }
        }
        if (launchIntent != null) {
            String intentUri = null;
            try {
                // toUri with URI_INTENT_SCHEME turns the launch intent, including its component,
                // flags and extras, into a single intent: string. A failure is logged and leaves
                // the string null, so nothing is saved.
                intentUri = launchIntent.toUri(Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                PushLog.w(LOG_TAG, e.getMessage());
            }
            if (!TextUtils.isEmpty(intentUri)) {
                PushSettingManager settingManager = PushSettingManager.getOrCreateInstance();
                try {
                    // Stored under last_push_pull_launch_data with apply. A failure while writing
                    // is printed, and the broadcast is still returned.
                    settingManager.settingsPrefs.edit().putString("last_push_pull_launch_data", intentUri).apply();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return it;
    }

    /**
     * @param context context
     * @param uri     the uri string.
     * @return a Intent that launches the activity specified by the uri, or {@code null} if none is found.
     */
    public static Intent createLauncherIntent(Context context, String uri) {
        // Filtering is on by default, so targets in other apps are routed through
        // LockScreenTipsActivity.
        return createLauncherIntentWithCheck(context, uri, true);
    }

    /**
     *
     * @param enableCEFiltering  为true时，目标不在本应用内则改由LockScreenTipsActivity中转启动
     */
    public static Intent createLauncherIntentWithCheck(Context context, String uri, boolean enableCEFiltering) {
        Intent intent = parseIntentUri(uri);
        if (intent == null) {
            return null;
        }
        // resolveActivityComponent returns null unless an exported activity matches, so a URI that
        // resolves only to non-exported activities gives null.
        ComponentName componentName = resolveActivityComponent(context, intent);
        if (componentName == null) {
            // no matching activity
            return null;
        }

        // NEW_TASK is added because the callers may launch from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without filtering, any exported target that resolves is launched directly, even in
        // another package.
        if (!enableCEFiltering)
            return intent;

        // A target in another package is wrapped: the inner intent is serialized with toURI under
        // launcher_other_app_key, and the wrapper opens LockScreenTipsActivity in this package.
        if (!context.getPackageName().equals(componentName.getPackageName())) {  //目标不在本应用内
            Intent mirrorIt = new Intent();
            mirrorIt.setClassName(context.getPackageName(), LockScreenTipsActivity.class.getName());
            mirrorIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mirrorIt.putExtra("launcher_other_app_key", intent.toURI());
            return mirrorIt;
        }

        return intent;
    }

    private static ComponentName resolveActivityComponent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which is
        // what startActivity requires for implicit intents.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && info.activityInfo != null && info.activityInfo.exported) {
            // The component is built from the resolved activity's package and class name, so
            // callers can compare packages.
            return new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name);
        }
        return null;    //not found

    }

    private static Intent parseIntentUri(final String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        Intent intent;
        try {
            intent = Intent.parseUri(uriString, 0);
            // Clearing the selector and the four URI-grant flags stops the parsed intent from
            // redirecting resolution through a selector or passing read or write access to content
            // URIs to the target.
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        } catch (Exception e) {
            // A malformed URI gives null instead of throwing.
            intent = null;
        }
        return intent;
    }

    /**
     * @param pushId 通知的notification_id
     * @return the deleting intent
     */
    public static Intent createPushDeleteIntent(int pushId) {
        // Carries only the notification id, which the delete handler uses to match the dismissed
        // notification.
        Intent it = new Intent("com.qihoo.browser.push_delete");
        it.putExtra("notification_id", pushId);
        return it;
    }

    /***
     * 获得通知栏提示音文件
     */
    public static File getSoundFile() {
        // Looks only in one fixed folder on external storage. If that folder is missing, there is
        // no custom sound.
        File soundDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/360Browser/notification");

        if (soundDir.exists()) {
            PushSettingManager settingsManager = PushSettingManager.getOrCreateInstance();
            String soundJsonString = settingsManager.getSettingString("push_base_setting_json", "");
            String soundName;
            // The configured name gets a "sound" prefix to match file names. With no setting, or
            // with JSON that fails to parse, any file starting with "sound" is accepted. Example:
            // soundName "2" matches only "sound2", and a missing key gives "sound", which matches
            // only a file named exactly that.
            if (!TextUtils.isEmpty(soundJsonString)) {
                try {
                    JSONObject jsonObject = new JSONObject(soundJsonString);
                    soundName = "sound" + jsonObject.optString("soundName");
                } catch (Exception e) {
                    e.printStackTrace();
                    soundName = null;
                }
            } else {
                soundName = null;
            }
            final String soundFileName = soundName;

            File[] soundArray = soundDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (TextUtils.isEmpty(soundFileName)) {
                        return filename.startsWith("sound");
                    } else {
                        return soundFileName.equals(filename);
                    }
                }
            });

            // listFiles returns null on an I/O error. Otherwise the first match is used, and the
            // listing order is not defined.
            if (soundArray != null && soundArray.length > 0) {
                return soundArray[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 得到提示音名字.
     */
    public static String getSoundName(SoundResultCallback resultCallback) {
        return getSoundNameWithCallback(resultCallback, false);
    }
    public static String getSoundNameWithCallback(SoundResultCallback resultCallback,
                                                  boolean silent) {
        // Returns the literal string "null" when silent is true or sound is switched off. The
        // callback then gets only onSoundUri(null) and no onResult.
        String name = "null";
        // Sound is skipped when the caller asks for silence or the user has turned it off with
        // PUSH_MSG_CLOSE_SOUND.
        if (!silent &&
                !PushSettingManager.getOrCreateInstance().getSettingBoolean("PUSH_MSG_CLOSE_SOUND", false)) {
            File soundFile = PushHelper.getSoundFile();

            if (soundFile != null) {
                if(resultCallback != null) {
                    // Notification defaults: -2 (all but the sound) when a custom file was found,
                    // DEFAULT_ALL when the default tone is used.
                    Uri uri = Uri.parse(soundFile.toString());
                    resultCallback.onSoundUri(uri);
                    resultCallback.onResult(-2);
                }
                // The returned name drops the first "sound", e.g. "sound2" becomes "2".
                name = soundFile.getName().replaceFirst("sound", "");
            } else {
                if(resultCallback != null) {
                    resultCallback.onResult(Notification.DEFAULT_ALL);
                }
                // No custom file was found, so the name "default" pairs with the DEFAULT_ALL
                // result given to the callback.
                name = "default";
            }
        } else {
            if(resultCallback != null) {
                resultCallback.onSoundUri(null);
            }
        }
        return name;
    }

    //锁屏大图界面
    public static void showLockScreenTips(Context context, String iconUrl, String imageUrl, PushMessage msg) {
        //已有锁屏提示消失的粘性广播时直接返回
        if (context.registerReceiver(null,
                new IntentFilter("push_lock_screen_activity_dismiss")) != null) {
            // Reached when registerReceiver, called with a null receiver, returns the current
            // sticky dismiss broadcast. Nothing is registered by that call.
            return;
        }

        int type = msg.showType;
        String title = msg.title;
        String detail = msg.content;
        String pushUrl = msg.url;
        String id = msg.id;
        String rawBody = msg.rawBody;
        boolean fromNewServer = msg.fromNewsSdk;
        try {
            // An explicit intent to LockScreenTipsActivity in this package, carrying the message
            // fields and the icon and image urls the caller passed.
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), LockScreenTipsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", type);
            intent.putExtra("iconUrl", iconUrl);
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("title", title);
            intent.putExtra("subTitle", detail);
            intent.putExtra("url", pushUrl);
            intent.putExtra("msg_from_new_server", fromNewServer);
            intent.putExtra("push_tone", msg.launchParam);
            intent.putExtra("push_channel", msg.channel);
            intent.putExtra("pushId", id);
            intent.putExtra("appUri", msg.appUri);
            intent.putExtra("notification_id", msg.notificationId);
            intent.putExtra("pushRawData", rawBody);
            // Any failure to start the activity is only printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 悬浮window的显示
     */
    public static void showSuspendNotification(final Context context, Bitmap iconBitmap,PushMessage pushMessage) {
        // Uses the five-minute limit on shows, because forceShow is false.
        showSuspendNotificationWithIcon(context, iconBitmap,pushMessage,false);
    }
    public static void showSuspendNotificationWithIcon(final Context context, final Bitmap iconBitmap, final PushMessage pushMessage,boolean forceShow) {
        final String title = pushMessage.title;
        final String content = pushMessage.content;
        final String url = pushMessage.url;
        final String pushId = pushMessage.id;
        final String rawBody = pushMessage.rawBody;
        final boolean fromNewServer = pushMessage.fromNewsSdk;
        final int delayMillis = pushMessage.getDelayMillis();
        final String appUri = pushMessage.appUri;
        final String pushTone = pushMessage.launchParam;
        final int notificationId = pushMessage.notificationId;
        final int type = pushMessage.showType;
        final String pushChannel= pushMessage.channel;
        Bitmap bm;
        // A null icon falls back to the app icon resource. If decoding that also fails, nothing is
        // shown.
        if (iconBitmap == null) {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        } else {
            bm = iconBitmap;
        }
        if (bm == null) {
            return;
        }
        final Bitmap icon = bm;

        // forceShow skips the throttle and does not update the stored time.
        if (!forceShow) {
            PushSettingManager instance = PushSettingManager.getOrCreateInstance();
            final long lastShowTimeMillis = instance.getPushLong("suspend_last_show_time", 0);
            // abs makes a stored time in the future, such as after a clock change, also count as
            // recent.
            final long distanceFromLastShowMillis = Math.abs(System.currentTimeMillis() - lastShowTimeMillis);
            // Drops the show if it falls within 300000 ms (five minutes) of the last one. Example:
            // last 1000, now 200000, distance 199000 < 300000, so it returns.
            if (distanceFromLastShowMillis < 300000L)
                return;

            // The time is stored before the view is posted, so a show that later fails still
            // counts toward the limit.
            instance.putPushLong("suspend_last_show_time", System.currentTimeMillis());
        }

        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        final int minute = Calendar.getInstance().get(Calendar.MINUTE);

        // Pads hour and minute with a zero to form HH:mm, e.g. hour 7 and minute 5 give "07:05".
        final String timeStrHour = (hour > 9 ? "" : "0") + Integer.toString(hour);
        final String timeStrMinute = (minute > 9 ? "" : "0") + Integer.toString(minute);
        final String timeStr = timeStrHour + ":" + timeStrMinute;


        Runnable run = new Runnable() {
            @Override
            public void run() {
                SuspendNotifyView.getInstance(context).show(context, type, icon, title, content, url, timeStr,pushId, notificationId, rawBody, fromNewServer, delayMillis, appUri, pushTone, pushChannel);
            }
        };

        // SuspendNotifyView is reached and shown through PushExecutor. The runnable uses only the
        // final copies taken from the message above.
        PushExecutor.execute(run);
    }

    //渠道为nh00006且安装未满七天时返回true
    public static boolean isEligibleChannel(Context context) {
        Context pluginContext;
        // 获取plugin上下文
        try {
            // A package context for this app's own package. If the name lookup fails, the method
            // returns false.
            pluginContext = context.createPackageContext(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (pluginContext == null)
            return false;
        // 通过pluginContext获取插件渠道号
        String currentChannel = null;
        PackageManager pm = null;
        try {
            ApplicationInfo appInfo = pluginContext.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // DC_CHANNEL is read from the manifest meta-data. A missing value, or any value other
            // than nh00006, returns false.
            currentChannel = appInfo.metaData.getString("DC_CHANNEL");
            if (currentChannel == null || !currentChannel.equals("nh00006"))
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        Date now = new Date(), lastInstalledDate = null;
        pm = pluginContext.getPackageManager();
        // The install date comes from the package info and a file-time reading. A null date counts
        // as within the window, so true is returned.
        lastInstalledDate = InstallTimeReader.resolveInstallDate(
                InstallTimeReader.getPackageInfo(pm, context.getPackageName()),
                InstallTimeReader.readFileInstallTime(pm, context.getPackageName()));
        if (lastInstalledDate != null) {
            // Whole days by integer division: 6.9 days gives 6 and still returns true, while 7 or
            // more returns false.
            long daysInstalled = (now.getTime() - lastInstalledDate.getTime()) / DateUtils.DAY_IN_MILLIS;
            if (daysInstalled >= 7)
                return false;
        }
        return true;
    }

    public static void doNothing(){}
}
