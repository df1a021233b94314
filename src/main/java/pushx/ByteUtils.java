package pushx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteUtils {
	
	public static short  readShort(byte[] src, int index) {
		ByteBuffer memory = ByteBuffer.allocate(2);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.put(src[index]);
		memory.put(src[index+1]);
		short value = memory.getShort(0);
		return value;
	}
	
	public static int  readInt(byte[] src, int index) {
		ByteBuffer memory = ByteBuffer.allocate(4);
		memory.order(ByteOrder.BIG_ENDIAN);
		memory.put(src[index]);
		memory.put(src[index+1]);
		memory.put(src[index+2]);
		memory.put(src[index+3]);
		int value = memory.getInt(0);
		return value;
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
