// Stand-in for the real trading server, written for this project's tests.
// Framing and field helpers of the client's wire protocol: little-endian, 8-byte header
// (u16 body length, u16 type, i32 CRC-32 of the body), strings as i16 byte count + UTF-16LE.
package stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.zip.CRC32;

final class Wire {
	static final float NL_FLOAT = 3.062541E38f;
	static final double NL_DOUBLE = 1.6179238213760842E308;

	private Wire() {}

	static boolean isNull(float v) { return v > 1.7014117E38f; }
	static boolean isNull(double v) { return v > 8.988465674311579E307; }

	/** One received packet. */
	static final class Packet {
		final int type;
		final In in;
		Packet(int type, byte[] body) { this.type = type; in = new In(body); }
	}

	/** Reads one packet; null at end of stream. A CRC mismatch is an IOException. */
	static Packet read(InputStream is) throws IOException {
		DataInputStream d = new DataInputStream(is);
		byte[] hdr = new byte[8];
		try {
			d.readFully(hdr);
		} catch (java.io.EOFException e) {
			return null;
		}
		ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
		int len = h.getShort() & 0xFFFF, type = h.getShort() & 0xFFFF, crc = h.getInt();
		byte[] body = new byte[len];
		d.readFully(body);
		if (len > 0 && crc(body) != crc) throw new IOException("bad CRC in packet " + type);
		return new Packet(type, body);
	}

	static int crc(byte[] body) {
		CRC32 c = new CRC32();
		c.update(body);
		return (int) c.getValue();
	}

	/** Header + body, ready to write. */
	static byte[] frame(int type, byte[] body) {
		if (body.length > 0xFFFF) throw new IllegalArgumentException("packet too long: " + body.length);
		ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) body.length).putShort((short) type).putInt(crc(body)).put(body);
		return b.array();
	}

	/** Little-endian writer. */
	static final class Out {
		private byte[] buf = new byte[256];
		private int n;

		private Out room(int k) {
			if (n + k > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + k));
			return this;
		}
		Out i8(int v) { room(1); buf[n++] = (byte) v; return this; }
		Out bool(boolean v) { return i8(v ? 1 : 0); }
		Out i16(int v) { return i8(v).i8(v >> 8); }
		Out i32(int v) { return i16(v).i16(v >> 16); }
		Out i64(long v) { return i32((int) v).i32((int) (v >> 32)); }
		Out f32(float v) { return i32(Float.floatToRawIntBits(v)); }
		Out f64(double v) { return i64(Double.doubleToRawLongBits(v)); }
		Out str(String s) {
			byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_16LE);
			i16(b.length);
			return bytes(b);
		}
		Out bytes(byte[] b) { room(b.length); System.arraycopy(b, 0, buf, n, b.length); n += b.length; return this; }
		int size() { return n; }
		byte[] array() { return Arrays.copyOf(buf, n); }
	}

	/** Little-endian reader over a packet body. */
	static final class In {
		final ByteBuffer b;
		In(byte[] body) { b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN); }
		int u8() { return b.get() & 0xFF; }
		boolean bool() { return b.get() != 0; }
		short i16() { return b.getShort(); }
		int i32() { return b.getInt(); }
		long i64() { return b.getLong(); }
		float f32() { return b.getFloat(); }
		double f64() { return b.getDouble(); }
		String str() {
			int len = b.getShort();
			byte[] s = new byte[len];
			b.get(s);
			return new String(s, StandardCharsets.UTF_16LE);
		}
		byte[] bytes(int len) { byte[] s = new byte[len]; b.get(s); return s; }
		int remaining() { return b.remaining(); }
	}

	/** Packs epoch seconds (UTC) as the client's CTTime: sec | min<<6 | hour<<12 | (day-1)<<17 | (month-1)<<22 | (year-1970)<<26. */
	static int time(long epochSec) {
		if (epochSec < 0) return -1;
		LocalDateTime t = LocalDateTime.ofEpochSecond(epochSec, 0, ZoneOffset.UTC);
		return t.getSecond() | t.getMinute() << 6 | t.getHour() << 12 | (t.getDayOfMonth() - 1) << 17
				| (t.getMonthValue() - 1) << 22 | (t.getYear() - 1970) << 26;
	}

	/** Epoch seconds of a packed CTTime; -1 stays -1 (no time). */
	static long epoch(int packed) {
		if (packed == -1) return -1;
		return LocalDateTime.of(1970 + (packed >>> 26), ((packed >> 22) & 0xF) + 1, ((packed >> 17) & 0x1F) + 1,
				(packed >> 12) & 0x1F, (packed >> 6) & 0x3F, packed & 0x3F).toEpochSecond(ZoneOffset.UTC);
	}
}
