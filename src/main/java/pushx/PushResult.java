/*
 * Carries a status code from resolve together with the push's notification data, which may be
 * null.
 */
package pushx;

public final class PushResult {
    public final int code;

    public final NotifyData info;

    public PushResult(final int code, final NotifyData info) {
        this.code = code;
        this.info = info;
    }
}
