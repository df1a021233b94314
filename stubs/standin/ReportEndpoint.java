// Stand-in for the report (dotting/stats) endpoints: a tiny HTTP server on 127.0.0.1 that answers
// every request with 200 "ok" and records its method, path, query and body. Point the plug-in's
// report requests at it with System.setProperty(pushx.HttpExecutor.REPORT_BASE_PROPERTY, base()).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ReportEndpoint {
    public static final class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query + " " + body;
        }
    }

    public final List<Request> requests = new ArrayList<>();
    private final HttpServer server;

    /** Starts on the given port of 127.0.0.1 (0 picks a free one). */
    public ReportEndpoint(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), body);
            synchronized (requests) {
                requests.add(r);
                requests.notifyAll();
            }
            System.out.println("REPORT " + r);
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(ok);
            }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to timeoutMillis until at least count requests arrived; returns a copy of them. */
    public List<Request> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
