/*
 * Decodes an incoming account record. After the base parse it reads an int AccountID and then
 * three strings. Each string is a short byte length halved to a char count, followed by that many
 * 16-bit chars, so a prefix of 8 yields 4 chars.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x403)
 * 
 */
public class TranTTNewAccount extends Transaction
{
	public int AccountID;
	public char[] strLogin;
	public char[] strPass;
	public char[] strPhonePass;

	public TranTTNewAccount()
	{
		super((char)0x403);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		
		AccountID = data.getInt();
		short len = (short) (data.getShort() / 2);
		this.strLogin = new char[len];
		for (int i = 0; i < len; i++)
			strLogin[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.strPass = new char[len];
		for (int i = 0; i < len; i++)
			strPass[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.strPhonePass = new char[len];
		for (int i = 0; i < len; i++)
			strPhonePass[i] = (char) data.getShort();

		return true;
	}
}
