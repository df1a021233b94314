package pushx;

import android.os.Handler;
import android.os.Looper;

import java.net.Proxy;

/**
 * The shared HTTP client: requests go direct, without a proxy.
 */
public final class HttpClientHolder {
    private static final HttpClientHolder INSTANCE = new HttpClientHolder();

    public final Proxy client = Proxy.NO_PROXY;

    public static HttpClientHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the image on the worker thread and hands its bytes, or the failure, to callback on
     * the caller's looper (the main looper for a thread without one).
     */
    public void loadImage(String url, final ImageCallback callback) {
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        final ResponseHolder<byte[]> holder = new ResponseHolder<byte[]>((byte) 0);
        final ImageRequest request = new ImageRequests.ImageRequestImpl();
        request.url = url;
        request.cachePolicy = DottingConfig.DEFAULT_POLICY;
        request.callback = holder;
        PushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new HttpExecutor(request).execute(client);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.deliver(callback);
                    }
                });
            }
        });
    }

    /** Keeps the answer of a request for the caller to read after execute returns. */
    public static final class ResponseHolder<T> implements ImageCallback {
        private Object data;
        private boolean success;
        private int errorCode;
        private String errMsg;

        ResponseHolder(byte unused) {
        }

        @Override
        public void onSuccess(Object data) {
            this.data = data;
            success = true;
        }

        @Override
        public void onFailure(int errorCode, String errMsg) {
            this.errorCode = errorCode;
            this.errMsg = errMsg;
        }

        @SuppressWarnings("unchecked")
        public T getData() {
            return (T) data;
        }

        void deliver(ImageCallback callback) {
            if (success) {
                callback.onSuccess(data);
            } else {
                callback.onFailure(errorCode, errMsg);
            }
        }
    }
}
