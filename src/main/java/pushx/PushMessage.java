/*
 * Holds one push message's fields and derives three things from them. compareTo orders messages
 * newest timestamp first, isQuietNow tests the current local time against a "start-end" quiet
 * window, and getDelayMillis turns intervalSeconds into a delay clamped to 3 to 20 seconds. The
 * methods read only this object's own fields and the device clock.
 */
package pushx;

import android.text.TextUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushMessage implements Comparable<PushMessage> {

    public int kind;

    public String text = "";
    public String title = null;
    public String iconUrl2=null;
    public String largeIconUrl=null;
    public boolean read = false;
    public String actionUrl = null;
    public String shortcutUrl=null;
    public JSONObject shortcut = null;
    public String messageId;
    public String sourceTag;
    public String channel = null;

    int group;
    int status = 0;
    String contentText = null;
    int retryCount = 0;
    /**
     * Read only through getDelayMillis, where the default of 8 becomes 8000 milliseconds.
     */
    int intervalSeconds = 8;

    String iconUrl = null;
    String mediaUrl = null;
    String packageName = null;
    String pushId = null;
    String expireTime = null;
    String schedule = null;
    String url = null;
    /**
     * The sort key for compareTo.
     */
    long timestamp = 0;
    JSONArray buttons = null;
    JSONArray actions = null;
    JSONObject extras = null;
    String label = null;
    String bigText = null;
    JSONObject payload;
    String sound = null;
    String vibrate = null;
    String light = null;
    String tag = null;
    String extraData = null;
    /**
     * Expected as "HH:MM-HH:MM" in 24-hour time; isQuietNow treats any other form as not quiet.
     */
    String quietTime = null;
    String button1 = null;
    private String button2 = null;
    private String style = null;
    private String badge = null;
    String summary = null;
    private String groupKey = null;
    JSONObject stats = null;
    JSONObject meta = null;
    String ticker = null;
    String category = null;

    // What PushMessageManager.parseMessages sets and the notifier, helper and banner read.
    public String id;
    public String product;
    public String content;
    public String uri;
    public String fromSource;
    public String classId;
    public String type;
    public String bodyType;
    public String smallIcon;
    public String showStyle;
    public String iconCache;
    public String leftText;
    public String leftUrl;
    public String leftPro;
    public String leftIcon;
    public String rightText;
    public String rightUrl;
    public String rightPro;
    public String rightIcon;
    public String imgUrl;
    public String imgHref;
    public String urlPlugin;
    public String appUri;
    public String rawBody;
    public String muteTimeQuantum;
    public String launchParam;
    public JSONArray hotSearch;
    public JSONArray browserSettings;
    public JSONObject crashUpdate;
    public JSONObject andfix;
    public JSONObject newsFlowJson;
    public int avoid360UI;
    public int avoidClicked;
    public int showType;
    public int notificationId;
    public boolean fromNewsSdk;
    public boolean startByOtherPlugin;


    public final int compareTo(PushMessage other) {
        // The arguments are swapped so larger timestamps sort first: with timestamps 5 and 9, the
        // message at 9 comes before the one at 5. Long.compare avoids the overflow a subtraction
        // could cause.
        return Long.compare(other.timestamp, this.timestamp);
    }

    public final boolean isQuietNow() {
        if (TextUtils.isEmpty(this.quietTime)) {
            return false;
        }
        // Splits on a plain hyphen. "22:00-07:30" gives two parts, while a missing hyphen or extra
        // hyphens give some other count, and the method then reports not quiet.
        String[] range = this.quietTime.split("\\-");
        if (range.length != 2) {
            return false;
        }
        String[] startParts = range[0].split(":");
        String[] endParts = range[1].split(":");
        if ((startParts.length != 2) || (endParts.length != 2)) {
            return false;
        }
        int startHour, startMinute, endHour, endMinute;
        try {
            // A non-numeric part throws NumberFormatException, which is caught below as not quiet.
            startHour = Integer.valueOf(startParts[0]);
            startMinute = Integer.valueOf(startParts[1]);
            if ((startHour < 0) || (startHour > 23) || (startMinute < 0) || (startMinute > 59)) {
                return false;
            }
            // startHour is reused to hold the start as minutes since midnight, so 22:00 becomes
            // 1320.
            startHour = startHour * 60 + startMinute;
            endHour = Integer.valueOf(endParts[0]);
            endMinute = Integer.valueOf(endParts[1]);
            if ((endHour < 0) || (endHour > 23) || (endMinute < 0) || (endMinute > 59)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        int endTotal = endHour * 60 + endMinute;
        // An equal start and end, such as "08:00-08:00", means quiet all day.
        if (startHour == endTotal) {
            return true;
        }

        // 以开始时间为零点平移, 判断当前时间是否落在区间内
        int shift = 1440 - startHour;
        // Shifting both times by 1440 minus the start moves the start to 0, so a window that wraps
        // past midnight becomes one plain range. For "22:00-07:30" the shift is 120 and the end
        // maps to 570. At 23:00 now maps to 60, inside the window; at 12:00 it maps to 840,
        // outside. Both ends count as quiet, at minute precision.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) + shift) % 1440
                <= (endTotal + shift) % 1440;
    }

    public final int getDelayMillis() {
        // intervalSeconds of 1 gives 3000, 8 gives 8000 and 60 gives 20000.
        return Math.min(20, Math.max(3, this.intervalSeconds)) * 1000;
    }

}
