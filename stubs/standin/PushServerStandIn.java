// Stand-in for the push server (not rebuilt here): listens on loopback only, reads each client's
// login packet in the PushWriter framing, and sends the records it is given to the first client
// that logs in: all in one packet, or each in its own packet gapMillis apart. It does not judge the login.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pushx.PushPacket;
import pushx.PushRecord;
import pushx.PushWriter;

public final class PushServerStandIn implements Runnable {
    private final ServerSocket server;
    private final List<String> records;
    private final long gapMillis;
    private final List<Socket> clients = new ArrayList<>();
    /** The headers of each login packet received, in order. */
    public final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<>());

    public PushServerStandIn(List<String> records) throws IOException {
        this(records, -1);
    }

    /** gapMillis below 0 sends all records in one packet. */
    public PushServerStandIn(List<String> records, long gapMillis) throws IOException {
        this.records = new ArrayList<>(records);
        this.gapMillis = gapMillis;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "push-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address as HostIdStore keeps it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                serve(server.accept());
            } catch (IOException e) {
                // One client's failure (closed mid-login or mid-send) leaves the server listening.
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        synchronized (clients) {
            clients.add(socket);
        }
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readShort();
        byte[] header = new byte[in.readUnsignedShort()];
        byte[] body = new byte[in.readInt()];
        in.readFully(header);
        in.readFully(body);
        Map<String, String> login = new HashMap<>();
        for (String line : new String(header, StandardCharsets.UTF_8).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                login.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        boolean first;
        synchronized (logins) {
            logins.add(login);
            first = logins.size() == 1;
            logins.notifyAll();
        }
        System.out.println("PUSH SERVER login " + login);
        if (first && !records.isEmpty()) {
            send(socket);
        }
    }

    private void send(Socket socket) throws IOException {
        PushWriter writer = new PushWriter(socket.getOutputStream());
        PushPacket packet = new PushPacket();
        for (int i = 0; i < records.size(); i++) {
            packet.records.add(new PushRecord(i + 1, records.get(i).getBytes(StandardCharsets.UTF_8)));
            if (gapMillis >= 0 || i == records.size() - 1) {
                writer.write(packet);
                System.out.println("PUSH SERVER sent " + packet.records.size() + " record(s)");
                packet = new PushPacket();
                if (i < records.size() - 1) {
                    try {
                        Thread.sleep(gapMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Waits until count logins have arrived, at most timeoutMillis. */
    public boolean awaitLogins(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (logins) {
            while (logins.size() < count && System.currentTimeMillis() < end) {
                logins.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return logins.size() >= count;
        }
    }

    /** Closes every client connection; the server keeps listening. */
    public void dropClients() throws IOException {
        synchronized (clients) {
            for (Socket socket : clients) {
                socket.close();
            }
            clients.clear();
        }
    }

    public void close() throws IOException {
        dropClients();
        server.close();
    }
}
