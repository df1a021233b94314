package pushx;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * One long connection to the push server: the user, the socket with its reader and writer, and
 * the server addresses ("ip:port") that HostIdStore keeps.
 */
public final class PushConnection {
    public final String user;
    private final int interval;
    public Socket socket;
    public PushInputStream reader;
    public PushWriter writer;
    public short miopVersion = 3;
    public int clientType = 1;
    public int retryCount;
    private final List<String> hosts = new ArrayList<>();

    public PushConnection(String user, Integer interval) {
        this.user = user;
        this.interval = interval;
        resetHosts();
    }

    /** The first saved address. */
    public String getHost() {
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /** Reloads the saved addresses. */
    public void resetHosts() {
        hosts.clear();
        SharedPreferences prefs = HostIdStore.getInstance().preferences;
        if (prefs != null) {
            for (String key : new String[]{"host_id_one", "host_id_two"}) {
                String host = prefs.getString(key, null);
                if (isValidHost(host)) {
                    hosts.add(host);
                }
            }
        }
    }

    /** The other saved address (the first when only one is saved). */
    public String nextHost() {
        return hosts.isEmpty() ? null : hosts.get(hosts.size() - 1);
    }

    /** "a.b.c.d" or "a.b.c.d:port", each part 0 to 255. */
    public static boolean isIPv4Numeric(String host) {
        return host != null && host.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?");
    }

    public static boolean isValidHost(String host) {
        return !TextUtils.isEmpty(host) && isIPv4Numeric(host);
    }

    /**
     * Reads one packet as PushWriter frames it: version, header length, body length, the
     * "key:value" header lines, then records of id, payload length and payload.
     */
    public PushPacket readPacket() throws IOException {
        DataInputStream in = reader.input;
        PushPacket packet = new PushPacket(in.readShort());
        byte[] header = new byte[in.readUnsignedShort()];
        byte[] body = new byte[in.readInt()];
        in.readFully(header);
        in.readFully(body);
        for (String line : new String(header).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                packet.putHeader(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        for (int pos = 0; pos + 12 <= body.length; ) {
            long id = ((long) ByteUtils.readInt(body, pos) << 32) | (ByteUtils.readInt(body, pos + 4) & 0xffffffffL);
            int length = ByteUtils.readInt(body, pos + 8);
            byte[] payload = new byte[length];
            System.arraycopy(body, pos + 12, payload, 0, length);
            packet.records.add(new PushRecord(id, payload));
            pos += 12 + length;
        }
        return packet;
    }

    /** Waits the connection's interval before the next read. */
    public void awaitNext() throws InterruptedException {
        Thread.sleep(interval);
    }
}
