package pushx;

import android.util.Log;

public final class InterfaceIntegrityException extends IllegalStateException {
    public InterfaceIntegrityException(String str) {
        super(str);
        Log.e("Messenger", "InterfaceIntegrityException: " + str);
    }
}
