/*
 * Checks that a prepared quote subscription request becomes a 24-byte little-endian frame: an
 * 8-byte header with the body length and a CRC32 of the body, then the three constructor fields.
 */
package com.ixdavel.tt.trans;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import org.junit.Test;

public class FramingTest {
	@Test
	public void requestCarriesHeaderCrcAndFields() {
		Transaction.initCRC32();
		TranTTSubscrQuotes tran = new TranTTSubscrQuotes(7, 3, 2.5);
		tran.prepareSend();
		ByteBuffer b = ByteBuffer.wrap(tran.data.array()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(24, b.capacity());
		assertEquals(16, b.getChar());
		assertEquals(1018, b.getChar());
		CRC32 crc = new CRC32();
		// The 8-byte header is two chars and the CRC int; the 16-byte body is two ints and a
		// double.
		crc.update(b.array(), 8, 16);
		assertEquals((int) crc.getValue(), b.getInt());
		assertEquals(7, b.getInt());
		assertEquals(3, b.getInt());
		assertEquals(2.5, b.getDouble(), 0);
	}
}
