/*
 * Pairs a numeric id with a raw payload and turns both into one frame for the body of a
 * PushPacket.
 */
package pushx;

public final class PushRecord {
    private long id;
    private byte[] payload;

    public PushRecord(final long id, final byte[] data) {
        this.id = id;
        this.payload = data;
    }

    public final String getText() {
        // Decodes the payload with the platform's default charset.
        return new String(payload);
    }

    // Frame layout: 8-byte id, 4-byte payload length, payload
    public final byte[] toFrameBytes() {
        final byte[] idBytes = ByteUtils.longToBytes(this.id);
        final byte[] lengthBytes = ByteUtils.intToBytes(this.payload.length);
        final byte[] frame = new byte[12 + this.payload.length];
        for (int i = 0; i < idBytes.length; ++i) {
            // The id bytes are right-aligned in the 8-byte slot. With a full 8 bytes, the offset
            // is 0.
            frame[8 - idBytes.length + i] = idBytes[i];
        }
        for (int j = 0; j < 4; ++j) {
            frame[0 + 8 + j] = lengthBytes[j];
        }
        for (int k = 0; k < this.payload.length; ++k) {
            frame[0 + 8 + 4 + k] = this.payload[k];
        }
        return frame;
    }
}
