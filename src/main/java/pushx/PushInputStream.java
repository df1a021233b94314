/*
 * Pairs an input stream, wrapped as a DataInputStream for typed reads, with a short type value.
 */
package pushx;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PushInputStream {
    public DataInputStream input;
    public short type;

    public PushInputStream(final InputStream input, final short type) {
        this.input = new DataInputStream(input);
        this.type = type;
    }
}
