/*
 * Carries an operation error in both directions. parseRecv reads operId, errCode and a
 * length-prefixed UTF-16 text after the base header. prepareSend writes the same fields in the
 * same order, and getSendDataSize gives the matching byte count.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Ошибка выполнения операции.
 * </pre>
 */
public class TranCliOperErr extends Transaction {
//======================================================================

	public int			operId;
	public short		errCode;
	public char[]		text;

//----------------------------------------------------------------------
	
	public TranCliOperErr()
	{
		// text stays null here, so it must be set before prepareSend or getSendDataSize, since
		// both read text.length.
		super('\0');
	}

//----------------------------------------------------------------------

	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;

		operId = data.getInt();
		errCode = data.getShort();
		short len = (short) (data.getShort() / 2);
		text = new char[len];
		for (int i = 0; i < len; i++)
			text[i] = (char) data.getShort();
		return true;
	}
//----------------------------------------------------------------------
	
	public boolean prepareSend()
	{
		if (!super.prepareSend())
			return false;

		data.putInt(operId);
		data.putShort(errCode);
		// The prefix is a byte count, twice the char count, which matches how parseRecv halves it.
		data.putShort((short)(text.length * 2));
		for (int i = 0; i < text.length; i++)
			data.putShort((short) text[i]);

		// The CRC is set only after every payload byte has been written.
		super.setSendCRC();

		return true;
	}

//----------------------------------------------------------------------
	
	public short getSendDataSize()
	{
		short size = (short)
		(
			super.getSendDataSize()+
			4+//operId
			2+//errCode
			2 //text.length
		);
		
		// For example, 5 chars give base + 8 + 10. The short cast wraps once the total passes
		// 32767.
		if (text.length>0)
			size += text.length * 2;
		
		return size;
	}
}
