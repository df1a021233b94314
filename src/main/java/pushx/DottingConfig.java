package pushx;

/**
 * Timeouts and cache use of a request.
 */
public final class DottingConfig {
    public static final DottingConfig DEFAULT = new DottingConfig(15000, 15000, false);
    /** Images may be answered from the HTTP cache. */
    public static final DottingConfig DEFAULT_POLICY = new DottingConfig(15000, 30000, true);

    final int connectTimeout;
    final int readTimeout;
    final boolean useCaches;

    private DottingConfig(int connectTimeout, int readTimeout, boolean useCaches) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.useCaches = useCaches;
    }
}
