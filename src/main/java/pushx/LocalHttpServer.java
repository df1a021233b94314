/*
 * Runs a small HTTP server on a background daemon thread with two endpoints. It answers only
 * requests whose client address is loopback. One endpoint reports version and identity fields, and
 * the other asks the provider to open a page. The constructor creates and binds the socket, then
 * waits briefly for the listener thread to bind. Failures go to the PluginInfoProvider instead of
 * being thrown. A reply is plain JSON, or JSONP when a valid callback name is given, or, for
 * protocol=https, a PNG whose pixels carry the JSON bytes. The provider may be null; then only the
 * fixed fields are returned.
 */
package pushx;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalHttpServer extends HttpServerBase {
    /**
     * May be null; each use checks for null first.
     */
    private PluginInfoProvider listener;
    /**
     * Reported as server_version in the getClientInfo reply.
     */
    private static final Object serverVersion = Integer.valueOf(1);

    LocalHttpServer(PluginInfoProvider listener) {
        this.listener = listener;
        try {
            this.serverSocket = this.serverSocketFactory.create();
            // Address reuse lets a new server bind again while an earlier socket on the same
            // address is still in its timeout state.
            this.serverSocket.setReuseAddress(true);

            HttpServerBase.ServerRunnable runnable = new HttpServerBase.ServerRunnable((byte)0);
            this.listenerThread = new Thread(runnable);
            // As a daemon, the listener thread does not keep the process alive.
            this.listenerThread.setDaemon(true);
            this.listenerThread.setName("NanoHttpd Main Listener");
            this.listenerThread.start();
            // The loop polls every 10 ms and gives up after about 500 rounds, so it waits roughly
            // five seconds at most. If that time runs out with neither a bind nor an exception,
            // the constructor returns without reporting anything.
            int retries = 500;

            // wait until the listener is bound or has failed to bind
            while(!HttpServerBase.ServerRunnable.isBound(runnable) && HttpServerBase.ServerRunnable.getBindException(runnable) == null) {
                try {
                    Thread.sleep(10L);
                } catch (Throwable ignored) {
                    ;
                }
                if(retries-- <= 0) {
                    break;
                }
            }

            if(HttpServerBase.ServerRunnable.getBindException(runnable) != null) {
                throw HttpServerBase.ServerRunnable.getBindException(runnable);
            }
        } catch (Exception ex) {
            // Socket creation and bind errors end up here, and the provider gets two calls:
            // onStartFailed, then onError with the cause.
            if(this.listener != null) {
                this.listener.onStartFailed();
                this.listener.onError(ex);
            }
        }

    }

    private void reportError(Throwable t) {
        if(this.listener != null) {
            this.listener.onError(t);
        }

    }

    @Override
    public final HttpServerBase.HttpResponse serve(String uri, Map<String, String> header, Map<String, String> params) {
        try {
            String clientIp = header.get("http-client-ip");
            if(!TextUtils.isEmpty(uri) && TextUtils.isEmpty(clientIp) && uri.contains(clientIp)) {
                ;
            }

            // A missing http-client-ip header counts as not loopback, so it also gets 403.
            if(!"127.0.0.1".equals(clientIp)) {
                return this.newFixedLengthResponse(HttpServerBase.HttpResponse.Status.FORBIDDEN, "text/plain", "Forbidden");
            }

            HttpServerBase.HttpResponse response = null;
            // An unknown path leaves response null, so the request falls through to the 404 reply
            // below.
            if(uri.equals("/getClientInfo")) {
                response = this.handleClientInfo(params);
            } else if(uri.equals("/openPage")) {
                response = this.handleOpenPage(params);
            }

            if(response != null) {
                return response;
            }
        } catch (Exception e) {
            // A handler exception is reported to the provider and the client then gets the same
            // 404 as an unknown path.
            this.reportError(e);
        }

        return this.newFixedLengthResponse(HttpServerBase.HttpResponse.Status.NOT_FOUND, "text/plain", "Not Found: " + uri);
    }

    // For https requests the content is packed into the RGB channels of a PNG image.
    private static HttpServerBase.HttpResponse encodeToImage(Map<String, String> params, String content) {
        // Returning null tells the caller to send a text reply; only protocol=https produces an
        // image.
        if(!"https".equals(params.get("protocol"))) {
            return null;
        } else {
            HttpServerBase.HttpResponse response;
            if(!TextUtils.isEmpty(content)) {
                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < content.length(); ++i) {
                    char c = content.charAt(i);
                    Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
                    boolean isCjk = block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || block == Character.UnicodeBlock.GENERAL_PUNCTUATION || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
                    if(isCjk) {
                        sb.append("\\u").append(Integer.toHexString(c));
                    } else {
                        sb.append(c);
                    }
                }

                String escaped = sb.toString();
                // Uses the platform default charset.
                byte[] bytes = escaped.getBytes();
                // Each pixel carries three bytes in its red, green and blue channels, and side is
                // the smallest square with that many pixels. The integer division already rounds
                // up because of the +2. For example, 100 bytes gives 102/3 = 34 pixels, and the
                // square root of 34 is about 5.83, so side is 6. That makes 36 pixels with 108
                // slots, and the last 8 slots hold the zero pad.
                double side = Math.ceil(Math.sqrt(Math.ceil((bytes.length + 2) / 3)));
                Bitmap bitmap = Bitmap.createBitmap((int)side, (int)side, Bitmap.Config.ARGB_8888);
                byte pad = 0;
                int pos = 0;

                for(int x = 0; x < side; ++x) {
                    // setPixel takes (column, row), and here the inner index is passed as the
                    // column. So bytes fill the image row by row, left to right, top row first.
                    for(int y = 0; y < side; ++y) {
                        bitmap.getPixel(x, y);
                        byte rc;
                        byte gc;
                        byte bc;
                        if(pos < bytes.length) {
                            rc = bytes[pos++];
                        } else {
                            rc = pad;
                        }

                        if(pos < bytes.length) {
                            gc = bytes[pos++];
                        } else {
                            gc = pad;
                        }

                        if(pos < bytes.length) {
                            bc = bytes[pos++];
                        } else {
                            bc = pad;
                        }

                        // Masking with 0xFF turns signed bytes into channel values from 0 to 255,
                        // and Color.rgb makes each pixel fully opaque.
                        int color = Color.rgb(rc & 0xFF, gc & 0xFF, bc & 0xFF);
                        bitmap.setPixel(y, x, color);
                    }
                }

                byte[] png = BitmapUtil.toBytes(bitmap);
                response = newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            } else {
                // Empty content still returns 200 with image/png, but with an empty body.
                response = newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "image/png", null, 0L);
            }

            // The wildcard origin header lets a page from any origin read the image reply.
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
    }

    // A JSONP callback must be a plain script name (letters, digits, _, $ and dots); any other value
    // gets the bare JSON.
    private static String callbackOf(Map<String, String> params) {
        String callback = params.get("callback");
        return callback != null && callback.matches("[A-Za-z_$][\\w$.]*") ? callback : null;
    }

    private HttpServerBase.HttpResponse handleClientInfo(Map<String, String> params) {
        String callback = callbackOf(params);
        JSONObject jo = new JSONObject();

        try {
            // Without a provider the JSON holds only server_version, OS_version and shake.
            if(this.listener != null) {
                jo.put("verCode", this.listener.getVerCode());
                jo.put("verName", this.listener.getVerName());
                jo.put("m2", this.listener.getVerifyId());
                jo.put("channel", this.listener.getChannel());
            }

            jo.put("server_version", serverVersion);
            jo.put("OS_version", Build.VERSION.SDK_INT);
            jo.put("shake", true);
        } catch (JSONException e) {
            // A failed put leaves the object partly filled, and it is still sent below.
            e.printStackTrace();
            this.reportError(e);
        }

        String content = jo.toString();
        // The image reply takes precedence, so with protocol=https any callback is ignored.
        HttpServerBase.HttpResponse response = encodeToImage(params, content);
        if(response != null) {
            return response;
        } else if(TextUtils.isEmpty(callback)) {
            return newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "text/plain", content);
        } else {
            // For callback cb the body becomes cb({...}), still sent as text/plain.
            String text = callback + "(" + content + ")";
            return newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "text/plain", text);
        }
    }

    private HttpServerBase.HttpResponse handleOpenPage(Map<String, String> params) {
        if(params == null) {
            return this.newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "text/plain", "");
        } else {
            boolean isSuccessed = false;
            // An empty map or a missing provider reports isSuccessed false without calling
            // openPage.
            if(!params.isEmpty() && this.listener != null) {
                isSuccessed = this.listener.openPage(params);
            }

            JSONObject result = new JSONObject();

            try {
                result.put("isSuccessed", isSuccessed);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String content = result.toString();
            String callback = callbackOf(params);
            HttpServerBase.HttpResponse response = encodeToImage(params, content);
            if(response != null) {
                return response;
            } else {
                return TextUtils.isEmpty(callback)?this.newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "text/plain", content):this.newFixedLengthResponse(HttpServerBase.HttpResponse.Status.OK, "text/plain", callback + "(" + content + ")");
            }
        }
    }
}
