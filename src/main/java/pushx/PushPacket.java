/*
 * Holds a packet version, string headers and an ordered list of records. encodeRecords joins each
 * record's frame bytes into the body that PushWriter writes after the header.
 */
package pushx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushPacket {
    short version;
    Map<String, String> headers;
    public List<PushRecord> records;

    public PushPacket(final short version) {
        this.version = version;
        this.headers = new HashMap<>();
        this.records = new ArrayList<>();
    }

    public PushPacket() {
        this.version = 3;
        this.headers = new HashMap<>();
        this.records = new ArrayList<>();
    }

    public final void putHeader(final String key, final String value) {
        // A repeated key replaces the earlier value, so each key appears only once in the written
        // header.
        this.headers.put(key, value);
    }

    private final int calcRecordsLength() {
        int length = 0;
        for (int i = 0; i < this.records.size(); ++i) {
            length += this.records.get(i).toFrameBytes().length;
        }
        return length;
    }

    final byte[] encodeRecords() {
        // The buffer is sized from the same frames that fill it. For example, two records with
        // 3-byte and 5-byte payloads give 15 + 17 = 32 bytes.
        byte[] data = new byte[calcRecordsLength()];
        int index = 0;
        for (int i = 0; i < this.records.size(); ++i) {
            for (int j = 0; j < this.records.get(i).toFrameBytes().length; ++j) {
                data[index] = this.records.get(i).toFrameBytes()[j];
                ++index;
            }
        }
        return data;
    }
}
