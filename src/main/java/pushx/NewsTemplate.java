/*
 * Maps a server news record between its short-keyed JSON form and named fields. `fromJson` copies
 * each server key and stamps fixed statistics defaults. It then derives an integer business `type`
 * from category "s", "style", image count and channel, and builds `uniqueId` through
 * `UrlProcessor`. `toJson` writes the fields back under the same keys, adding the statistics and
 * derived values. `NewsJumper` uses that output in launch bundles, and `PushValidator` checks the
 * derived type.
 */
package pushx;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻模板,映射服务端出来的新闻json数据
 *
 */
public final class NewsTemplate {

    // 以下为新闻模板原始字段
    /**
     * 显示来源
     */
    public String feedName;

    /**
     * 数据源图标地址
     */
    public String fromIcon;

    /**
     * 点击详情时需要访问的Url地址
     */
    public String url;

    /**
     * 原始url
     */
    public String rawUrl;

    /**
     * 标题
     */
    public String title;

    /**
     * r字段, 用于生成uniqueId
     */
    public String resourceUrl;

    /**
     * r1字段
     */
    public String secondaryUrl;

    /**
     * 摘要
     */
    public String content;

    /**
     * 作者
     */
    public String author;

    /**
     * 图片
     */
    public String picture;

    /**
     * 媒体
     */
    public String media;

    /**
     * 图片地址, 多张以'|'分隔
     */
    public String image;

    /**
     * 目标URL参数
     */
    public String jumpTarget;


    /**
     * 额外数据
     */
    public String xData;

    // 服务端添加的新闻模板获取参数
    /**
     * 点赞数
     */
    public String zanNum;

    /**
     * 点踩数
     */
    public String caiNum;

    /**
     * 评论数
     */
    public String cmtNum;

    /**
     * 中槽url
     */
    public String zcUrl;

    /**
     * 视频url
     */
    public String videoUrl;

    /**
     * 扩展数据
     */
    private String extraData;

    // 其它
    /**
     * 分类
     */
    public String category;

    /**
     * 样式
     */
    public String style;

    /**
     * 是否公众号
     */
    public String officialAccount;

    /**
     * 唯一id
     */
    public String uniqId;

    /**
     * 列表多图时 图片的数量
     */
    public String pictureNum;

    /**
     * 列表多图时 图片列表
     */
    public String pictureList;

    /**
     * 数据来源简述
     */
    public String source;

    /**
     * 新闻源id
     */
    public String sourceId;

    /**
     * 展示数据
     */
    public JSONObject display;

    /**
     * 用户信息
     */
    private String userInfo;

    /**
     * 附加属性
     */
    public JSONArray attributes;

    /**
     * 二级标题
     */
    public String subDesc;

    /**
     * 推荐关键词
     */
    public String recKeywords;

    /**
     * 方向
     */
    public String direct;

    /**
     * 动态图
     */
    public String staticGif;

    /**
     * 加V用户
     */
    public String userCheck;

    /**
     * 大图
     */
    public String bigImage;

    /**
     * 过滤原因
     */
    public String filter;

    /**
     * 摘要
     */
    public String abstractText;

    /**
     * 跳转类型
     */
    public String jumpType;

    // 统计相关字段
    public int ttType;

    public int index;

    /**
     * Both timestamps are set at parse time from two back-to-back clock reads, not from any
     * network request.
     */
    public long requestTime;

    public long responseTime;

    public int scene;

    public int subscene;

    /**
     * `fromJson` sets these to 0 and 7, the same values `NewsJumper.addReferExtras` puts in every
     * launch bundle.
     */
    public int referScene;

    public int referSubscene;

    /**
     * 行为
     */
    public int action;

    /**
     * 频道
     */
    public String channel;

    /**
     * 业务类型
     */
    public int type;

    /**
     * 由u或r字段生成的唯一标识
     */
    public String uniqueId;

    public NewsTemplate() {
    }

    /**
     * 解析新闻模板json
     * @param jsonStr 模板json
     * @param portalChannel 频道, 为空时使用默认频道
     * @return 解析失败返回null
     */
    public static NewsTemplate fromJson(String jsonStr, String portalChannel) {
        // Missing string keys become "" through `optString`. `display` and `attributes` are null
        // when absent or of another JSON type. Any exception, including one from `SdkConfig` or
        // `UrlProcessor`, makes the result null.
        try {
            JSONObject o = new JSONObject(jsonStr);
            NewsTemplate nt = new NewsTemplate();
            nt.feedName = o.optString("f");
            nt.fromIcon = o.optString("fromicon");
            nt.url = o.optString("u");
            nt.rawUrl = o.optString("rawurl");
            nt.title = o.optString("t");
            nt.resourceUrl = o.optString("r");
            nt.secondaryUrl = o.optString("r1");
            nt.content = o.optString("c");
            nt.author = o.optString("a");
            nt.picture = o.optString("p");
            nt.media = o.optString("m");
            nt.image = o.optString("i");
            nt.jumpTarget = o.optString("j");
            nt.xData = o.optString("x");
            // 服务端添加的新闻模板获取参数
            nt.zanNum = o.optString("zan_num");
            nt.caiNum = o.optString("cai_num");
            nt.cmtNum = o.optString("cmt_num");
            nt.zcUrl = o.optString("zcurl");
            nt.videoUrl = o.optString("videoUrl");
            nt.extraData = o.optString("exData");
            // 其它
            nt.category = o.optString("s");
            nt.style = o.optString("style");
            nt.officialAccount = o.optString("gzh");
            nt.uniqId = o.optString("uniq_id");
            nt.pictureNum = o.optString("pnum");
            nt.pictureList = o.optString("plist");
            nt.source = o.optString("source");
            nt.sourceId = o.optString("srcid");
            nt.display = o.optJSONObject("display");
            nt.userInfo = o.optString("userinfo");
            nt.attributes = o.optJSONArray("attr");
            nt.subDesc = o.optString("subdesc");
            nt.recKeywords = o.optString("rec_kws");
            nt.direct = o.optString("direct");
            nt.staticGif = o.optString("sgif");
            nt.userCheck = o.optString("ucheck");
            nt.bigImage = o.optString("bimg");
            nt.filter = o.optString("filter");
            nt.abstractText = o.optString("pabstract");
            // 需要添加一些默认值
            nt.ttType = 3;
            nt.index = 0;
            nt.requestTime = System.currentTimeMillis();
            nt.responseTime = System.currentTimeMillis();
            // The portal scene and subscene are read from `SdkConfig` at parse time.
            nt.scene = SdkConfig.getPortalScene();
            nt.subscene = SdkConfig.getPortalSubscene();
            nt.referScene = 0;
            nt.referSubscene = 7;
            nt.action = 0;
            // Both null and "" select "youlike"; push type "2" always takes this path because it
            // passes null.
            if (TextUtils.isEmpty(portalChannel)) {
                nt.channel = "youlike";
            } else {
                nt.channel = portalChannel;
            }

            // 根据分类、样式和图片数量确定模板类型
            String channel = nt.channel;
            String item = o.optString("i");
            String classify = o.optString("s");
            String style = o.optString("style");
            String gif = o.optString("sgif");
            int size = 0;
            if (!TextUtils.isEmpty(item)) {
                // Counts images in "i" split on a literal '|'. `String.split` drops trailing empty
                // pieces, so "a.jpg|b.jpg|" counts 2. `size` stays 0 when "i" is empty.
                String[] datas = item.split("\\|");
                if (datas != null) {
                    size = datas.length;
                }
            }
            // Stays -1 when "s" is empty, unknown, or matches none of its style rules;
            // `PushValidator` rejects type "2"/"4" pushes with such a template.
            int type = -1;
            if (!TextUtils.isEmpty(classify)) {
                // Within a category the checks run in order and a later match overwrites an
                // earlier one. An explicit style decides the type, and the image count is used
                // only when style is empty. Example: "s":"t", no style, two images gives size 2
                // and type 1202. Style "1" gives 1204. Style "5" gives -1.
                if (classify.equals("t")) {
                    if ((!TextUtils.isEmpty(style) && style.equals("4")) || (TextUtils.isEmpty(style) && size == 0)) {
                        type = 1201;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("3")) || (TextUtils.isEmpty(style) && size > 0 && size < 3)) {
                        type = 1202;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("6")) || (TextUtils.isEmpty(style) && size >= 3)) {
                        type = 1203;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("1"))) {
                        type = 1204;
                    }
                } else if (classify.equals("p")) {
                    // Unlike "t", category "p" has no rule for zero images, so no style and no
                    // images leave -1.
                    if ((!TextUtils.isEmpty(style) && style.equals("3")) || (TextUtils.isEmpty(style) && size > 0 && size < 3)) {
                        type = 1205;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("6")) || (TextUtils.isEmpty(style) && size >= 3)) {
                        type = 1206;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("1"))) {
                        type = 1207;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("9"))) {
                        type = 1226;
                    }
                } else if (classify.equals("y")) {
                    if ((!TextUtils.isEmpty(style) && style.equals("3")) || (TextUtils.isEmpty(style) && size > 0)) {
                        type = 1208;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("1"))) {
                        type = 1209;
                    }
                    // A "video" channel overrides the style result, even a -1.
                    if (!TextUtils.isEmpty(channel) && channel.equals("video")) {
                        type = 1221; // 视频
                    }
                } else if (classify.equals("zhuanti")) {
                    type = 1210; // 专题
                } else if (classify.equals("kuaibao")) {
                    type = 1211; // 快报
                } else if (classify.equals("intexplore_card")) {
                    type = 1212;
                } else if (classify.equals("intexplore_news")) {
                    type = 1213;
                } else if (classify.equals("v")) {
                    type = 1217;
                } else if (classify.equals("duanzi")) {
                    type = 1214; // 段子
                } else if (classify.equals("g")) {
                    type = 1215;
                } else if (classify.equals("q")) {
                    // A non-empty "sgif" makes a "q" record share type 1215 with "g".
                    if (TextUtils.isEmpty(gif)) {
                        type = 1216;
                    } else {
                        type = 1215;
                    }
                } else if (classify.equals("follow_card")) {
                    type = 1222;
                } else if (classify.equals("follow_news")) {
                    type = 1223;
                } else if (classify.equals("btime_live")) {
                    // Same style/size rule as "y": style "3", or no style with at least one image,
                    // gives 1224. Style "7" gives 1225.
                    if ((!TextUtils.isEmpty(style) && style.equals("3")) || (TextUtils.isEmpty(style) && size > 0)) {
                        type = 1224;
                    }
                    if ((!TextUtils.isEmpty(style) && style.equals("7"))) {
                        type = 1225;
                    }
                }
            }
            nt.type = type;
            // 生成uniqueId
            if (nt.type == 1221) {
                nt.uniqueId = UrlProcessor.process(o.optString("u"));
            } else {
                nt.uniqueId = UrlProcessor.process(o.optString("r"));
            }
            return nt;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 序列化为json字符串
     * @return json字符串
     */
    public final String toJson() {
        // Writes every parsed field under the key `fromJson` read it from. It also adds
        // "jumpType", the statistics keys ("tt", "index", timestamps, scenes, "action"),
        // "channel", "type" and "uniqueid". `fromJson` reads none of these added keys, so parsing
        // this output again recomputes type, channel and uniqueId and resets the statistics.
        JSONObject o = new JSONObject();
        JsonUtil.put(o, "f", feedName);
        JsonUtil.put(o, "fromicon", fromIcon);
        JsonUtil.put(o, "u", url);
        JsonUtil.put(o, "rawurl", rawUrl);
        JsonUtil.put(o, "t", title);
        JsonUtil.put(o, "r", resourceUrl);
        JsonUtil.put(o, "r1", secondaryUrl);
        JsonUtil.put(o, "c", content);
        JsonUtil.put(o, "a", author);
        JsonUtil.put(o, "p", picture);
        JsonUtil.put(o, "m", media);
        JsonUtil.put(o, "i", image);
        JsonUtil.put(o, "j", jumpTarget);
        JsonUtil.put(o, "x", xData);
        // 服务端添加的新闻模板获取参数
        JsonUtil.put(o, "zan_num", zanNum);
        JsonUtil.put(o, "cai_num", caiNum);
        JsonUtil.put(o, "cmt_num", cmtNum);
        JsonUtil.put(o, "zcurl", zcUrl);
        JsonUtil.put(o, "videoUrl", videoUrl);
        JsonUtil.put(o, "exData", extraData);
        // 其它
        JsonUtil.put(o, "s", category);
        JsonUtil.put(o, "style", style);
        JsonUtil.put(o, "gzh", officialAccount);
        JsonUtil.put(o, "uniq_id", uniqId);
        JsonUtil.put(o, "pnum", pictureNum);
        JsonUtil.put(o, "plist", pictureList);
        JsonUtil.put(o, "source", source);
        JsonUtil.put(o, "srcid", sourceId);
        // `display` and `attributes` are put directly. A `JSONException` is swallowed, so a
        // failure loses only that key.
        try {
            o.put("display", display);
        } catch (JSONException e) {
        }
        JsonUtil.put(o, "userinfo", userInfo);
        try {
            o.put("attr", attributes);
        } catch (JSONException e) {
        }
        JsonUtil.put(o, "subdesc", subDesc);
        JsonUtil.put(o, "rec_kws", recKeywords);
        JsonUtil.put(o, "direct", direct);
        JsonUtil.put(o, "sgif", staticGif);
        JsonUtil.put(o, "ucheck", userCheck);
        JsonUtil.put(o, "bimg", bigImage);
        JsonUtil.put(o, "filter", filter);
        JsonUtil.put(o, "pabstract", abstractText);
        JsonUtil.put(o, "jumpType", jumpType);
        JsonUtil.put(o, "tt", ttType);
        JsonUtil.put(o, "index", index);
        JsonUtil.put(o, "requestTs", requestTime);
        JsonUtil.put(o, "responseTs", responseTime);
        JsonUtil.put(o, "scene", scene);
        JsonUtil.put(o, "subscene", subscene);
        JsonUtil.put(o, "referScene", referScene);
        JsonUtil.put(o, "referSubscene", referSubscene);
        JsonUtil.put(o, "action", action);

        JsonUtil.put(o, "channel", channel);
        JsonUtil.put(o, "type", type);
        JsonUtil.put(o, "uniqueid", uniqueId);
        // `NewsJumper.jumpPortal` drops a template whose result here is empty.
        return o.toString();
    }
}
