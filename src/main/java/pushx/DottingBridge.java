/*
 * Forwards push analytics events to a statistics class in the host app, which it reaches through
 * reflection. getDottingClass loads that class once through the host class loader and caches it.
 * Each report method then looks up a static method by name and parameter types and invokes it with
 * a null receiver. reportPushEventWithParams builds a parameter map and passes it on to
 * reportEventWithParams. A lookup or invocation failure is printed and swallowed, so a missing
 * host class or method only drops that one event.
 */
package pushx;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class DottingBridge {
    /**
     * Cached after the first successful load. It stays null if Class.forName throws, so the next
     * call tries the load again.
     */
    private static Class<?> pushDottingClass;

    /**
     * 从宿主ClassLoader加载打点类
     */
    public static synchronized Class<?> getDottingClass() throws ClassNotFoundException {
        // The method is synchronized on the class, so the null check and the assignment happen as
        // one step and only one thread at a time can perform the load.
        if (pushDottingClass == null) {
            // Makes sure the settings singleton exists before the host class loader is read.
            PushSettingManager.getOrCreateInstance();
            ClassLoader classLoader = PushSettingManager.getHostClassLoader();
            // Passing false for initialize delays the class's static initializer until the first
            // reflective invoke.
            pushDottingClass = Class.forName("com.qihoo.browser.pushmanager.PushDotting", false, classLoader);
        }
        return pushDottingClass;
    }

    /**
     * 推送信息显示打点
     */
    public static void onPushShow(String pushId) {
        try {
            Method method = getDottingClass().getDeclaredMethod("onPushEventWhenPushShow",String.class);
            // setAccessible lets the call go through even when the host method is not public.
            method.setAccessible(true);
            // The receiver is null, so the target must be static. If it is not, invoke throws, and
            // the catch drops the event.
            method.invoke(null,pushId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 推送点击打点
     */
    public static void onPushClick(String pushId) {
        try {
            Method method = getDottingClass().getDeclaredMethod("onPushEventWhenPushClick", String.class);
            method.setAccessible(true);
            method.invoke(null, pushId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * for push settings
     */
    public static void onPushEventForPushId(String eventId, String pushId) {
        try {
            Method method = getDottingClass().getDeclaredMethod("onPushEventForPushId", String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, eventId, pushId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportPushEventWithShowType(String eventId, String pushId, String showType, boolean ver) {
        reportPushEventWithParams(eventId,pushId,ver,null,null,showType);
    }

    /**
     * 打点上报统计
     * @param eventId event_id
     * @param pushId push_id
     * @param from_show_type 展示类型
     * @param pushTone 声音
     * @param channel 渠道
     */
    public static void reportPushEventWithParams(String eventId, String pushId, boolean ver, String from_show_type, String pushTone, String channel) {
        // A null pushId skips the report entirely. Empty optional fields are left out rather than
        // sent as empty strings. Example: ver=true, pushTone "" and channel "c1" give {pushId,
        // Ver, DataFormat=V2, pchl=c1}.
        if (pushId != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pushId", pushId);
            params.put("Ver", "6.3.5");
            if (!TextUtils.isEmpty(from_show_type)) {
                params.put("ShowType", from_show_type);
            }
            if (ver) {
                params.put("DataFormat", "V2");
            } else {
                params.put("DataFormat", "V1");
            }
            if (!TextUtils.isEmpty(pushTone)) {
                params.put("tone", pushTone);
            }
            if (!TextUtils.isEmpty(channel)) {
                params.put("pchl", channel);
            }
            reportEventWithParams(eventId, params);
        }
    }

    /**
     * 打点统计
     * @param eventId  eid
     */
    public static void reportEvent(String eventId) {
        try {
            Method method = getDottingClass().getDeclaredMethod("onEvent", String.class);
            method.setAccessible(true);
            method.invoke(null, eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the two-argument onEvent overload. The declared parameter type must be exactly
     * HashMap, not Map, or getDeclaredMethod will not match it.
     */
    public static void reportEventWithParams(String event, HashMap<String, String> params) {
        try {
            Method method = getDottingClass().getDeclaredMethod("onEvent", String.class, HashMap.class);
            method.setAccessible(true);
            method.invoke(null, event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same reflective pattern to pass a free-form log line to the host's traceLog.
     */
    public static void traceLog(String log) {
        try {
            Method method = getDottingClass().getDeclaredMethod("traceLog", String.class);
            method.setAccessible(true);
            method.invoke(null, log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
