package www.vscomm.net.common;

/**
 * Little-endian conversions between numbers and bytes, as the link's packet headers carry them.
 */
public class JCType {
	public static void short2byte(short value, byte[] buf, int offset) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}

	public static void int2byte(int value, byte[] buf, int offset) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
		buf[offset + 2] = (byte) (value >> 16);
		buf[offset + 3] = (byte) (value >>> 24);
	}

	public static short byte2short(byte[] buf, int offset) {
		return (short) ((buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8);
	}

	/** The second byte's high bit is a flag (the last packet of a frame), not part of the number. */
	public static short byte15bit2short(byte[] buf, int offset) {
		return (short) ((buf[offset] & 0xff) | (buf[offset + 1] & 0x7f) << 8);
	}

	public static int byte2int(byte[] buf, int offset) {
		return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8
				| (buf[offset + 2] & 0xff) << 16 | (buf[offset + 3] & 0xff) << 24;
	}

	public static long byte2Uint(byte[] buf, int offset) {
		return byte2int(buf, offset) & 0xffffffffL;
	}

	public static long byte2ulong(byte[] buf, int offset) {
		return byte2Uint(buf, offset);
	}
}
