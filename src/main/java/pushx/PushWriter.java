/*
 * Turns a PushPacket into one byte frame and writes it to the output in a single call. The frame
 * is an 8-byte prefix of version (2 bytes), header length (2 bytes) and body length (4 bytes),
 * followed by the header text and the record bytes.
 */
package pushx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public final class PushWriter {
    private OutputStream output;

    public PushWriter(final OutputStream output) {
        this.output = output;
    }

    public final void write(final PushPacket packet) throws IOException {
        String headerLine = "";
        Set<String> keys = packet.headers.keySet();
        // Headers become key:value lines joined by newlines, in HashMap iteration order, so their
        // order is not fixed.
        for (String key : keys) {
            if (headerLine != "") {
                headerLine += "\n";
            }
            headerLine = headerLine + key + ":" + packet.headers.get(key);
        }
        // With no headers, the header part is empty and its length field is 0.
        final byte[] headerBytes = ((headerLine == "") ? new byte[0] : headerLine.getBytes());

        final byte[] bodyBytes = packet.encodeRecords();

        // For example, the header "a:b" (3 bytes) and one record with a 2-byte payload (14 bytes)
        // give 8 + 3 + 14 = 25 bytes.
        final byte[] frame = new byte[8 + headerBytes.length + bodyBytes.length];

        final byte[] versionBytes = ByteUtils.shortToBytes(packet.version);
        for (int i = 0; i < 2; ++i) {
            frame[i] = versionBytes[i];
        }
        final byte[] headLengthBytes = ByteUtils.shortToBytes((short) (headerBytes.length));
        for (int j = 0; j < 2; ++j) {
            frame[2 + j] = headLengthBytes[j];
        }
        final byte[] bodyLengthBytes = ByteUtils.intToBytes(bodyBytes.length);
        for (int k = 0; k < 4; ++k) {
            frame[4 + k] = bodyLengthBytes[k];
        }

        for (int l = 0; l < headerBytes.length; ++l) {
            frame[8 + l] = headerBytes[l];
        }
        for (int m = 0; m < bodyBytes.length; ++m) {
            frame[8 + headerBytes.length + m] = bodyBytes[m];
        }

        this.output.write(frame);
    }

}
