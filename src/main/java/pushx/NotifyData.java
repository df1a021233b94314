package pushx;

/**
 * 解析推送数据后的通知数据<br>
 *
 */
public final class NotifyData {

    /**
     * 样式
     */
    public String style;

    /**
     * 图标url
     */
    public String iconUrl;

    /**
     * 标题
     */
    public String mainTitle;

    /**
     * 子标题(摘要)
     */
    public String subTitle;

    /**
     * 标题栏通知
     */
    public String ticker;
}
