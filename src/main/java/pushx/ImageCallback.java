package pushx;

/**
 * Answer of an HTTP request: the body bytes on success, else the HTTP status (or -1) and the error.
 */
public interface ImageCallback {
    void onSuccess(Object data);

    void onFailure(int errorCode, String errMsg);
}
