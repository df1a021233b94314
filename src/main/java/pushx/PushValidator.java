/*
 * Checks a parsed push before it is shown or acted on. It returns 0 when accepted, -1 when
 * required parts are missing or the jump target cannot be used, and -3 when the push is newer than
 * this SDK supports.
 */
package pushx;

import android.text.TextUtils;

/**
 * 验证push的参数
 *
 */
public final class PushValidator {

    /**
     * 验证参数
     * @param data 待验证的参数
     * @return 通过为0,否则为其他
     */
    public static int validate(NewsPushData data) {
        if(data == null || data.jumpData == null || data.notifyData == null) {
            return -1;
        }
        // 验证protocolVersion字段

        int protocolVersion = Integer.valueOf(SdkConfig.getProtocolVersion());
        int pushProtocolVersion = Integer.valueOf(data.protocolVersion);
        // Equal or lower versions pass; only a newer push fails, e.g. 3 against a supported 2
        // gives -3.
        if(pushProtocolVersion > protocolVersion) {
            return -3;
        }

        // 验证sdkVersion字段
        int sdkVersion = Integer.valueOf("4");
        int pushSdkVersion = Integer.valueOf(data.sdkVersion);
        if(pushSdkVersion > sdkVersion) {
            return -3;
        }

        // 验证serverVersion字段
        int serverVersion = Integer.valueOf("8");
        int pushServerVersion = Integer.valueOf(data.serverVersion);
        if(pushServerVersion > serverVersion) {
            return -3;
        }

        // 验证jumpData字段
        if(!TextUtils.isEmpty(data.jumpData.type)) {
            if(data.jumpData.type.equals("1")) {
                return 0;
            } else if(data.jumpData.type.equals("2") || data.jumpData.type.equals("4")) {
                // A template must have a recognised type. Without one, only a non-empty channel
                // saves the push, and `parse` sets a channel only for type "4", so a template-less
                // type "2" returns -1.
                if(data.jumpData.template != null) {
                    if(data.jumpData.template.type != -1) {
                        return 0;
                    }
                } else {
                    if(!TextUtils.isEmpty(data.jumpData.channel)) {
                        return 0;
                    }
                }
            }
        }
        return -1;
    }
}
