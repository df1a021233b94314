/*
 * Parses a push message from a JSON string into `NewsPushData`. It fills the version and id
 * fields, then a `JumpData` whose content depends on the jump type, then the notification texts.
 * Any exception during parsing makes the whole result null.
 */
package pushx;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

public final class NewsPushData {
    public String protocolVersion;
    public String serverVersion;
    public String sdkVersion;
    public String pushId;
    public String taskId;
    public String newsId;
    public JumpData jumpData;
    public NotifyData notifyData;

    public static NewsPushData parse(String jsonString) {
        try {
            // Malformed JSON throws `JSONException`, caught below. `optString` returns "" for
            // missing keys, so the version and id fields are never null on success.
            JSONObject jResult = new JSONObject(jsonString);
            NewsPushData npd = new NewsPushData();
            npd.protocolVersion = jResult.optString("protocolv");
            npd.serverVersion = jResult.optString("sv");
            npd.sdkVersion = jResult.optString("sdkv");
            npd.pushId = jResult.optString("push_id");
            npd.taskId = jResult.optString("task_id");
            npd.newsId = jResult.optString("news_id");
            // 解析JumpData
            JSONObject jumpJson = jResult.optJSONObject("jump_data");
            // Stays null when "jump_data" is absent; `PushValidator` then returns -1.
            JumpData jd = null;
            if (jumpJson != null) {
                jd = new JumpData();
                jd.type = jumpJson.optString("type");
                if (!TextUtils.isEmpty(jd.type)) {
                    if (jd.type.equals("1")) {
                        // The "item" value is Base64 without line wrapping. Invalid Base64 throws
                        // `IllegalArgumentException`, which makes the whole parse return null. The
                        // bytes are turned into a string with the platform default charset.
                        jd.url = new String(Base64.decode(jumpJson.optString("item"), Base64.NO_WRAP));
                    } else if (jd.type.equals("2")) {
                        // `fromJson` returns null for a bad template instead of throwing, so the
                        // push still parses with a null template. No channel is passed, so the
                        // template channel becomes the default.
                        jd.template = NewsTemplate.fromJson(new String(Base64.decode(jumpJson.optString("item"), Base64.NO_WRAP)), null);
                    } else if (jd.type.equals("4")) {
                        jd.channel = jumpJson.optString("channel");
                        // Passing the channel makes the template's channel, and so its computed
                        // type, follow it. For example, with channel "video" an "s":"y" template
                        // becomes type 1221.
                        jd.template = NewsTemplate.fromJson(new String(Base64.decode(jumpJson.optString("item"), Base64.NO_WRAP)), jd.channel);
                        if (jd.template != null) {
                            // The outer "pabstract" replaces the template's own value even when it
                            // is "". The jump type is stamped so that `toJson` carries "4".
                            jd.template.abstractText = jumpJson.optString("pabstract");
                            jd.template.jumpType = "4";
                        }
                    }
                }
            }
            npd.jumpData = jd;

            // 解析NotifyData
            JSONObject notifyJson = jResult.optJSONObject("notify_data");
            NotifyData nd = null;
            // Notification fields are copied as plain strings with no checks; a missing block
            // leaves `notifyData` null, which `PushValidator` rejects.
            if (notifyJson != null) {
                nd = new NotifyData();
                nd.style = notifyJson.optString("style");
                nd.iconUrl = notifyJson.optString("icon_url");
                nd.mainTitle = notifyJson.optString("main_title");
                nd.subTitle = notifyJson.optString("sub_title");
                nd.ticker = notifyJson.optString("ticker");
            }
            npd.notifyData = nd;
            return npd;
        } catch (Exception e) {
            return null;
        }
    }
}
