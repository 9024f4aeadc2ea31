/*
 * Carries one command message in both directions: a short command code, two long parameters,
 * operId and a text sent as 16-bit chars, in that byte order after the base header. parseRecv
 * reads the fields in the same order that prepareSend writes them, and getSendDataSize must count
 * exactly the bytes prepareSend writes.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranCmd64_2 extends Transaction {
	public short cmd;
	public long param1, param2;
	public int operId;
	public char[] text;

	@Override
	public boolean parseRecv(ByteBuffer bbb) {
		if (!super.parseRecv(bbb))
			return false;

		// DataID
		cmd = bbb.getShort();
		param1 = bbb.getLong();
		param2 = bbb.getLong();
		operId = bbb.getInt();
		// The length prefix counts bytes, two per char, so it is halved. A prefix of 6 yields 3
		// chars.
		short sizetxt = (short) (bbb.getShort() / 2);
		text = new char[sizetxt];
		for (short i = 0; i < sizetxt; i++) {
			text[i] = (char) bbb.getShort();
		}

		return true;
	}

	/**
	 * text must be non-null here, and the no-argument constructor leaves it null.
	 */
	@Override
	public boolean prepareSend() {
		if (!super.prepareSend())
			return false;

		// DataID
		data.putShort(cmd);
		data.putLong(param1);
		data.putLong(param2);
		data.putInt(operId);
		data.putShort((short) (text.length * 2));
		for (int i = 0; i < text.length; i++) {
			data.putShort((short) text[i]);
		}
		super.setSendCRC();
		return true;
	}

	/**
	 * The payload is 24 fixed bytes plus two per char. For "abc" that is 24 + 6 = 30 bytes beyond
	 * the base size.
	 */
	@Override
	public short getSendDataSize() {
		// DataID data
		short size = super.getSendDataSize();
		size += 2;
		size += 8;
		size += 8;
		size += 4;
		size += 2;
		if (text.length > 0)
			size += text.length * 2;
		return size;
	}

	public TranCmd64_2() {
		super('\u043e');
	}

	// send
	public TranCmd64_2(short cmd, long param1, long param2, int operId, String text) {
		super('\u043e');
		this.cmd = cmd;
		this.param1 = param1;
		this.param2 = param2;
		this.operId = operId;
		this.text = new char[text.length()];
		for (int i = 0; i < text.length(); i++)
			this.text[i] = text.charAt(i);
	}
}
