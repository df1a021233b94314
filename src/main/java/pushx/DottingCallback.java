/*
 * Only logs. A success prints the response body decoded with the platform charset, and a failure
 * prints the code and message. The reporter passed in is not kept.
 */
package pushx;

/**
 * Logs the answer of the periodic report.
 */
public final class DottingCallback implements ImageCallback {
    public DottingCallback(PushDottingReporter reporter) {
    }

    @Override
    public void onSuccess(Object data) {
        PushLog.d(PushDottingReporter.TAG, "dotting sent: " + new String((byte[]) data));
    }

    @Override
    public void onFailure(int errorCode, String errMsg) {
        PushLog.w(PushDottingReporter.TAG, "dotting failed: " + errorCode + " " + errMsg);
    }
}
