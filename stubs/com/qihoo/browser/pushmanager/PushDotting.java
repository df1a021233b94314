// Stand-in for the host's dotting (statistics) class that DottingBridge reaches by reflection:
// it logs each event it gets, with its parameters, and keeps them for the example and tests in a
// list that is safe to read while the plug-in's threads append to it.
package com.qihoo.browser.pushmanager;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushDotting {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private static void log(String method, Object... args) {
        String line = method + " " + Arrays.toString(args);
        events.add(line);
        System.out.println("DOTTING " + line);
    }

    static void onPushEventWhenPushShow(String pushId) { log("onPushEventWhenPushShow", pushId); }

    static void onPushEventWhenPushClick(String pushId) { log("onPushEventWhenPushClick", pushId); }

    static void onPushEventWhenPushArrive(String pushId) { log("onPushEventWhenPushArrive", pushId); }

    static void onPushEventForPushId(String eventId, String pushId) { log("onPushEventForPushId", eventId, pushId); }

    static void onEvent(String eventId) { log("onEvent", eventId); }

    static void onEvent(String eventId, HashMap<String, String> params) { log("onEvent", eventId, params); }

    static void traceLog(String text) { log("traceLog", text); }

    static void onMsgArriveChl(String channel, String pushId) { log("onMsgArriveChl", channel, pushId); }

    static void onError(String msg, String extra) { log("onError", msg, extra); }

    static void survivalFeedback(Context context) { log("survivalFeedback"); }
}
