/*
 * An IllegalStateException that logs its message as an error when it is constructed.
 */
package pushx;

import android.util.Log;

public final class InterfaceIntegrityException extends IllegalStateException {
    public InterfaceIntegrityException(String message) {
        super(message);
        Log.e("Messenger", "InterfaceIntegrityException: " + message);
    }
}
