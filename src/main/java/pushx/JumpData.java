package pushx;

/**
 * Target of a push click. Which fields are set depends on type; see NewsPushData.parse.
 */
public final class JumpData {
    public String type;
    public String url;//type = 1, url时的url
    public NewsTemplate template;//type = 2或4时的模板数据
    public String channel;//跳转到哪个频道;
}
