package pushx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP/1.1 server on the loopback address: one GET request per connection, each handled
 * on its own thread and answered by {@link #serve}.
 */
public abstract class HttpServerBase {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18091;

    public interface ServerSocketFactory {
        ServerSocket create() throws IOException;
    }

    /**
     * The default factory returns an unbound socket, which ServerRunnable.run binds later.
     */
    protected ServerSocketFactory serverSocketFactory = new ServerSocketFactory() {
        @Override
        public ServerSocket create() throws IOException {
            return new ServerSocket();
        }
    };
    protected ServerSocket serverSocket;
    protected Thread listenerThread;

    public abstract HttpResponse serve(String uri, Map<String, String> header, Map<String, String> params);

    /**
     * The text is encoded as UTF-8 first, so Content-Length counts bytes, not characters: é is one
     * character but two bytes.
     */
    public static HttpResponse newFixedLengthResponse(HttpResponse.Status status, String mimeType, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return newFixedLengthResponse(status, mimeType, new java.io.ByteArrayInputStream(bytes), bytes.length);
    }

    public static HttpResponse newFixedLengthResponse(HttpResponse.Status status, String mimeType, InputStream data, long length) {
        return new HttpResponse(status, mimeType, data, length);
    }

    public void stop() {
        try {
            // Closing the socket makes the blocked accept throw, which ends the listener loop, and
            // join then waits for that thread. A null socket or thread is only printed.
            serverSocket.close();
            listenerThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads one request from the socket, serves it and writes the response. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps every byte to one char, so no request byte fails to decode.
            // Percent-encoded query text is decoded as UTF-8 later.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String line = in.readLine();
            String[] parts = line == null ? new String[0] : line.split(" ");
            // An empty connection, or a request line without a target such as a lone GET, is
            // closed without any response.
            if (parts.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            // Reading stops at the blank line ending the head, and no request body is read. Names
            // are lower-cased and values trimmed. A line with no colon, or one starting with a
            // colon, is skipped, and a repeated header keeps its last value.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // The peer address is added under a lower-case name, so it overwrites any header of
            // that name the client sent.
            headers.put("http-client-ip", s.getInetAddress().getHostAddress());
            String uri = parts[1];
            Map<String, String> params = new HashMap<String, String>();
            int q = uri.indexOf('?');
            if (q >= 0) {
                // For /x?a=1&b&a=%20, a maps to a space because the later pair wins, and b maps to
                // an empty string. Empty pairs from && are skipped, and + decodes to a space.
                for (String pair : uri.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                // serve receives the path only, without the query.
                uri = uri.substring(0, q);
            }
            // Exceptions from parsing, serve or writing are printed, and the try-with-resources
            // closes the socket either way.
            serve(uri, headers, params).send(s.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Binds the server socket, then accepts connections until the socket is closed. */
    protected final class ServerRunnable implements Runnable {
        /**
         * Both fields are volatile because the listener thread writes them while other threads
         * read them through isBound and getBindException.
         */
        private volatile boolean bound;
        private volatile IOException bindException;

        ServerRunnable(byte unused) {
        }

        static boolean isBound(ServerRunnable r) {
            return r.bound;
        }

        static IOException getBindException(ServerRunnable r) {
            return r.bindException;
        }

        @Override
        public void run() {
            try {
                // Binding here means a port already in use shows up as bindException, and the
                // runnable then returns without accepting.
                serverSocket.bind(new InetSocketAddress(HOST, PORT));
                bound = true;
            } catch (IOException e) {
                bindException = e;
                return;
            }
            // Loops until stop closes the socket. Each connection gets its own daemon thread, so a
            // slow client does not hold up accept and the threads do not keep the JVM alive.
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handle(socket);
                        }
                    }, "NanoHttpd Request Processor");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // accept fails once stop() closes the socket
                }
            }
        }
    }

    public static final class HttpResponse {
        public enum Status {
            OK(200, "OK"), FORBIDDEN(403, "Forbidden"), NOT_FOUND(404, "Not Found");

            final int code;
            final String text;

            Status(int code, String text) {
                this.code = code;
                this.text = text;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final long length;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        HttpResponse(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            // A null stream forces Content-Length 0, and send then writes no body.
            this.length = data == null ? 0 : length;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        void send(OutputStream out) throws IOException {
            // The status line comes first, then Content-Type and Content-Length, then added
            // headers in insertion order. A header added under one of those two names is written a
            // second time rather than replacing it.
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status.code).append(' ').append(status.text).append("\r\n");
            sb.append("Content-Type: ").append(mimeType).append("\r\n");
            sb.append("Content-Length: ").append(length).append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            // Connection: close tells the client no further request comes on this socket, matching
            // handle's single request per connection.
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            if (data != null) {
                byte[] buf = new byte[4096];
                // Copies until read returns -1. The length given at construction is only announced
                // in the header, not checked against the bytes sent.
                for (int n; (n = data.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            out.flush();
        }
    }
}
