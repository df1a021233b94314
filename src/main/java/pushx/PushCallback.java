/*
 * Callback pair that receives either a list of push records or a failure.
 */
package pushx;

import java.util.List;

public interface PushCallback {
    void onRecords(List<PushRecord> records);

    void onError(Throwable error);
}
