/*
 * Converts between Java integer types and big-endian byte arrays, each call building a throwaway
 * ByteBuffer of exact width so byte order never depends on the platform.
 */
package pushx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteUtils {
	
	/**
	 * Reads src[index] as the high byte and src[index+1] as the low byte, so {0x01, 0x02} at index
	 * 0 gives 258; an index+1 past the array end throws.
	 */
	public static short  readShort(byte[] src, int index) {
		ByteBuffer memory = ByteBuffer.allocate(2);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.put(src[index]);
		memory.put(src[index+1]);
		return memory.getShort(0);
	}
	
	public static int  readInt(byte[] src, int index) {
		ByteBuffer memory = ByteBuffer.allocate(4);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.put(src[index]);
		memory.put(src[index+1]);
		memory.put(src[index+2]);
		memory.put(src[index+3]);
		return memory.getInt(0);
	}
	
	public static byte[] shortToBytes(short x) {
		ByteBuffer memory = ByteBuffer.allocate(2);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.putShort(x);
		((Buffer) memory).flip();
		return memory.array();
	}

	public static byte[] intToBytes(int x) {
		ByteBuffer memory = ByteBuffer.allocate(4);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.putInt(x);
		((Buffer) memory).flip();
		return memory.array();
	}
	
	public static byte[] longToBytes(long x) {
		ByteBuffer memory = ByteBuffer.allocate(8);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.putLong(x);
		((Buffer) memory).flip();
		return memory.array();
	}
}
