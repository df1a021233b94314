/*
 * Checks PushConnection's two inputs. readPacket must decode exactly the headers and records that
 * PushWriter framed. Host selection must accept only numeric IPv4 addresses stored in HostIdStore
 * and alternate between the first and second host.
 */
package pushx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    @Test
    public void readsBackWhatPushWriterFrames() throws Exception {
        PushPacket sent = new PushPacket();
        sent.putHeader("t", "1");
        sent.putHeader("u", "id@wirelessbrowser");
        sent.records.add(new PushRecord(7L, "first".getBytes()));
        // An id above 32 bits and an empty payload test the edges of record framing.
        sent.records.add(new PushRecord(1L << 40, new byte[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PushWriter(out).write(sent);

        PushConnection connection = new PushConnection("u", 0);
        // The reader is replaced by one over the written bytes, so no socket is needed.
        connection.reader = new PushInputStream(new ByteArrayInputStream(out.toByteArray()), (short) 3);
        PushPacket read = connection.readPacket();
        assertEquals(sent.headers, read.headers);
        assertEquals(2, read.records.size());
        // Records are compared by their framed bytes, which covers id and payload together.
        assertArrayEquals(sent.records.get(0).toFrameBytes(), read.records.get(0).toFrameBytes());
        assertArrayEquals(sent.records.get(1).toFrameBytes(), read.records.get(1).toFrameBytes());
    }

    @Test
    public void takesOnlyNumericAddressesAndAlternatesBetweenThem() {
        // A port suffix is accepted; an octet of 256, a host name and an empty string are not.
        assertTrue(PushConnection.isIPv4Numeric("10.0.0.255:8080"));
        assertFalse(PushConnection.isIPv4Numeric("256.1.1.1"));
        assertFalse(PushConnection.isIPv4Numeric("push.example:80"));
        assertFalse(PushConnection.isValidHost(""));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("share_roomip", Context.MODE_PRIVATE);
        // Points the store at these preferences, so the values written below are the ones read.
        HostIdStore.getInstance().preferences = prefs;
        PushConnection none = new PushConnection("u", 0);
        // With nothing stored there is no host.
        assertNull(none.getHost());

        // The save reports success although one entry is not a numeric address; host_id_two is
        // then written by hand.
        assertTrue(HostIdStore.getInstance().saveHostIds(new String[]{"127.0.0.1:1", "bad host", "127.0.0.3:3"}));
        prefs.edit().putString("host_id_two", "127.0.0.2:2").commit();
        PushConnection connection = new PushConnection("u", 0);
        assertEquals("127.0.0.1:1", connection.getHost());
        assertEquals("127.0.0.2:2", connection.nextHost());
        // After nextHost gave the second host, getHost returns the first again, so retries go back
        // and forth between them.
        assertEquals("the retry loop alternates", "127.0.0.1:1", connection.getHost());
        assertEquals("127.0.0.2:2", connection.nextHost());
        prefs.edit().putString("host_id_one", "127.0.0.4:4").commit();
        // resetHosts rereads the stored hosts and picks up the new first host.
        connection.resetHosts();
        assertEquals("127.0.0.4:4", connection.getHost());
    }
}
