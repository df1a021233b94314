/*
 * Turns the jump section of a parsed push into an activity launch. `jump` dispatches on the jump
 * type. Type "1" opens a URL in the page class picked by `resolvePageClass`. Type "2" opens a
 * detail page looked up from `NewsPageConfig` by the template's computed type. Type "4" opens the
 * portal, with or without a channel. Every launch follows the same two-way pattern. When
 * `SdkConfig.isSupportStartActivity()` is true, the bundle goes to the `SdkConfig` callback, and
 * nothing happens if that callback is null. Otherwise an explicit `Intent` is started from the
 * `SdkConfig` context. Each bundle carries the refer extras from `addReferExtras`.
 */
package pushx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class NewsJumper {

    /**
     * Read once when the class is initialised, so a later change to the debug setting does not
     * switch logging on or off.
     */
    private static final boolean logEnabled = SdkConfig.isDebug();

    
    /**
     * Converts each template to JSON and packs the list into one string with
     * `TemplateListSerializer`. It then opens the portal activity with that string under
     * "extra_key_initial_template_list". The list must be non-null. Templates whose `toJson()` is
     * empty are dropped rather than sent.
     */
    private static void jumpPortal(List<NewsTemplate> templates) {
        if (logEnabled) Log.d("NewsJump", "jumpProtal templates:" + templates);

        // 跳过序列化结果为空的模板
        List<String> rawTemplateList = new ArrayList<>();
        // The size check only skips the loop. An empty list still reaches the serializer and the
        // launch, so the portal opens with whatever an empty list serializes to.
        if (templates.size() > 0) {
            for (NewsTemplate t : templates) {
                String s = t.toJson();
                if (!TextUtils.isEmpty(s)) {
                    rawTemplateList.add(s);
                }
            }
        }

        // 序列化
        String entityStr = TemplateListSerializer.serialize(rawTemplateList);

        // 根据配置选择由回调启动或直接启动Activity
        if (SdkConfig.isSupportStartActivity()) {
            // A missing callback ends the jump with no launch and no error, even though direct
            // starting is not used in this mode.
            NewsLauncher newsLauncher = SdkConfig.getCallback();
            if (newsLauncher != null) {
                Bundle b = new Bundle();
                addReferExtras(b);
                b.putString("extra_key_initial_template_list", entityStr);
                Context context = SdkConfig.getContext();
                SdkConfig.getPackageName();
                newsLauncher.launch(context, SdkConfig.getPortalActivityName(), b);
            }
        } else {
            Intent i = new Intent();
            i.setComponent(new ComponentName(SdkConfig.getPackageName(), SdkConfig.getPortalActivityName()));
            // Needed because the `SdkConfig` context may not be an Activity, and Android refuses
            // `startActivity` from a non-Activity context without `FLAG_ACTIVITY_NEW_TASK`.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle b = new Bundle();
            addReferExtras(b);
            b.putString("extra_key_initial_template_list", entityStr);
            i.putExtras(b);

            SdkConfig.getContext().startActivity(i);
        }

    }

    /**
     * Same flow as `jumpPortal`, plus the target channel under "extra_key_channel". The order of
     * the `put` calls does not matter because every key is distinct. The channel is not checked
     * here; `jump` only calls this with a non-empty channel.
     */
    private static void jumpPortalChannel(List<NewsTemplate> templates, String channel) {
        if (logEnabled) Log.d("NewsJump", "jumpProtalChannel templates:" + templates + " channel:" + channel);

        List<String> rawTemplateList = new ArrayList<>();
        if (templates.size() > 0) {
            for (NewsTemplate t : templates) {
                String s = t.toJson();
                if (!TextUtils.isEmpty(s)) {
                    rawTemplateList.add(s);
                }
            }
        }
        String entityStr = TemplateListSerializer.serialize(rawTemplateList);

        // 根据配置选择由回调启动或直接启动Activity
        if (SdkConfig.isSupportStartActivity()) {
            NewsLauncher newsLauncher = SdkConfig.getCallback();
            if (newsLauncher != null) {
                Bundle b = new Bundle();
                b.putString("extra_key_channel", channel);
                b.putString("extra_key_initial_template_list", entityStr);
                addReferExtras(b);
                Context context = SdkConfig.getContext();
                SdkConfig.getPackageName();
                newsLauncher.launch(context, SdkConfig.getPortalActivityName(), b);
            }
        } else {
            Intent i = new Intent();
            i.setComponent(new ComponentName(SdkConfig.getPackageName(), SdkConfig.getPortalActivityName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            b.putString("extra_key_channel", channel);
            b.putString("extra_key_initial_template_list", entityStr);
            addReferExtras(b);
            i.putExtras(b);
            SdkConfig.getContext().startActivity(i);
        }
    }


    /**
     * Fixed refer values 0 and 7. These are the same numbers `NewsTemplate.fromJson` stores in
     * `referScene` and `referSubscene`, so the launch extras and the template statistics agree.
     */
    private static void addReferExtras(Bundle b) {
        b.putInt("extra_key_refer_scene", 0);
        b.putInt("extra_key_refer_subscene", 7);
    }

    /**
     * Returns the integer after "relatestyle=" in the URL, or 0. The result is 0 when native web
     * is unsupported, when the URL is empty, when the key is absent or when the value does not
     * parse. Example: "a?relatestyle=2&b=1" gives start at 'r', end at '&', substring "2", style
     * 2. Without a following '&' the rest of the URL is taken.
     */
    private static int parseRelateStyle(String url) {
        int style = 0;
        if (SdkConfig.isSupportNativeWeb() && !TextUtils.isEmpty(url)) {
            try {
                if (url.contains("relatestyle=")) {
                    int indexStart = url.indexOf("relatestyle=");
                    // The search for '&' starts at the key, so an '&' earlier in the URL is
                    // ignored.
                    int indexEnd = url.indexOf("&", indexStart);
                    // `indexOf` returns -1 when no '&' follows the key. Any found index lies after
                    // `indexStart` and so is positive.
                    if (indexEnd > 0) {
                        style = Integer.valueOf(url.substring(indexStart + "relatestyle=".length(), indexEnd));
                    } else {
                        style = Integer.valueOf(url.substring(indexStart + "relatestyle=".length()));
                    }
                }
            } catch (Throwable e) {
            }
            return style;
        }
        return style;
    }

    /**
     * Style 1 or 2 selects the native-web page class, and every other case selects the web-view
     * page class. The outer check duplicates the one inside `parseRelateStyle`, which already
     * yields 0 when native web is unsupported.
     */
    private static String resolvePageClass(String url) {
        if (SdkConfig.isSupportNativeWeb()) {
            int style = parseRelateStyle(url);
            if (style == 1 || style == 2) {
                return "com.qihoo360.newssdk.page.NewsNativeWebPage";
            }

            return "com.qihoo360.newssdk.page.NewsWebViewPage";
        }

        return "com.qihoo360.newssdk.page.NewsWebViewPage";
    }

    //根据newspushdata里面的jumpdata数据进行相应的跳转操作
    public static void jump(NewsPushData newsPushData) {

        if (logEnabled) {
            Log.d("NewsJump", "jump newsPushData:" + newsPushData);
            if (newsPushData != null && newsPushData.jumpData != null) {
                Log.d("NewsJump", "jump jump_data:" + newsPushData.jumpData);
            }
        }

        // A null push or one without jump data is ignored. `PushValidator` rejects both, but
        // `jump` does not rely on that.
        if (newsPushData == null || newsPushData.jumpData == null) return;

        if (logEnabled) Log.d("NewsJump", "jump type:" + newsPushData.jumpData.type);
        // Types are compared as strings with the constant first, so a null or unknown type falls
        // through every branch and nothing is launched.
        if ("1".equals(newsPushData.jumpData.type)) {
            // type为1的时候
            String url = newsPushData.jumpData.url;
            if (logEnabled) Log.d("NewsJump", "jumpUrl url:" + url);
            // An empty URL is ignored; `NewsPushData.parse` yields "" here when the Base64 item
            // decodes to nothing.
            if (!TextUtils.isEmpty(url)) {
                if (SdkConfig.isSupportStartActivity()) {
                    NewsLauncher launcher = SdkConfig.getCallback();
                    if (launcher != null) {
                        Bundle b = new Bundle();
                        addReferExtras(b);
                        b.putString("extra_key_initial_url", url);
                        // The page class depends on the URL's relatestyle parameter, e.g.
                        // "…?relatestyle=1" opens the native-web page.
                        String pageClass = resolvePageClass(url);
                        Context context = SdkConfig.getContext();
                        SdkConfig.getPackageName();
                        launcher.launch(context, pageClass, b);
                    }
                } else {
                    Intent i = new Intent();
                    String pageClass = resolvePageClass(url);
                    i.setComponent(new ComponentName(SdkConfig.getPackageName(), pageClass));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bundle b = new Bundle();
                    addReferExtras(b);
                    b.putString("extra_key_initial_url", url);
                    i.putExtras(b);
                    SdkConfig.getContext().startActivity(i);
                }
            }

        } else if ("2".equals(newsPushData.jumpData.type)) {
            // type为2的时候
            NewsTemplate template = newsPushData.jumpData.template;

            if (logEnabled) Log.d("NewsJump", "jumpDetail template:" + template);

            if (template != null) {
                String pageClass = null;
                if (template != null) {
                    // The map is keyed by the template's computed integer type. A type missing
                    // from the map, such as -1, gives null and stops the jump at the empty check
                    // below.
                    pageClass = NewsPageConfig.instance.pageClasses.get(template.type);
                    // Only a mapping to the web-view page can be upgraded. If the template URL
                    // carries relatestyle 1 or 2 it opens in the native-web page instead; other
                    // mapped classes are used unchanged.
                    if (!TextUtils.isEmpty(pageClass) && "com.qihoo360.newssdk.page.NewsWebViewPage".equals(pageClass)) {
                        if (!TextUtils.isEmpty(template.url)) {
                            int style = parseRelateStyle(template.url);
                            if (style == 1 || style == 2) {
                                pageClass = "com.qihoo360.newssdk.page.NewsNativeWebPage";
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(pageClass)) {
                    if (SdkConfig.isSupportStartActivity()) {
                        NewsLauncher newsLauncher = SdkConfig.getCallback();
                        if (newsLauncher != null) {
                            Bundle b = new Bundle();
                            addReferExtras(b);
                            // The template is serialized again with `toJson`, so the page receives
                            // the statistics fields set in `fromJson` as well as the server
                            // fields.
                            b.putString("extra_key_initial_template", template.toJson());
                            Context context = SdkConfig.getContext();
                            SdkConfig.getPackageName();
                            newsLauncher.launch(context, pageClass, b);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setComponent(new ComponentName(SdkConfig.getPackageName(), pageClass));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bundle b = new Bundle();
                        addReferExtras(b);
                        b.putString("extra_key_initial_template", template.toJson());
                        i.putExtras(b);

                        SdkConfig.getContext().startActivity(i);
                    }

                }
            }

        } else if ("4".equals(newsPushData.jumpData.type)) {
            // type为4时

            if (!TextUtils.isEmpty(newsPushData.jumpData.channel)) {
                // With a channel, a null template still launches the channel portal, passing an
                // empty template list.
                NewsTemplate template = newsPushData.jumpData.template;
                String channel = newsPushData.jumpData.channel;
                if (logEnabled) {
                    Log.d("NewsJump", "jumpProtalChannel template:" + template + " channel:" + channel);
                }
                List<NewsTemplate> templates = new ArrayList<>();
                if (template != null) {
                    templates.add(template);
                }
                jumpPortalChannel(templates, channel);
            } else {
                // Without a channel the portal opens on its default view, seeded with the pushed
                // template if there is one.
                NewsTemplate template = newsPushData.jumpData.template;
                if (logEnabled) {
                    Log.d("NewsJump", "jumpProtal template:" + template);
                }
                List<NewsTemplate> templates = new ArrayList<>();
                if (template != null) {
                    templates.add(template);
                }
                jumpPortal(templates);
            }
        }
    }
}
