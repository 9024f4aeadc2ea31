/*
 * Carries a command with a 64-bit parameter. The four-argument constructor fills cmd, param,
 * operId and text for sending. prepareSend writes them in that order after the base header and
 * sets the CRC, getSendDataSize counts the same bytes, and parseRecv reads them back.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Транзакция для ТТ.
 * Команда с 64-битным параметром.
 * * Формат:
 * * cmd - команда.
 * * param - параметр команды
 * * operId - номер операции
 * * text - текст
 * </pre>
 */
public class TranCmd64 extends Transaction {
//======================================================================

	public short cmd;
	public long  param;
	public int   operId;
	public char  text[];

//----------------------------------------------------------------------
	
	public TranCmd64(short cmd, long param, int operId, String t){
		super('\u040d');
		this.cmd = cmd;
		this.param = param;
		this.operId = operId;
		text = new char[t.length()];
		// t is copied char by char, and a null t throws NullPointerException.
		for(int i=0;i<t.length();i++) text[i] = t.charAt(i);
	}

//----------------------------------------------------------------------
	
	public TranCmd64()
	{
		// text stays null until parseRecv fills it.
		super('\u040d');
	}

//----------------------------------------------------------------------
	@Override
	public boolean parseRecv(ByteBuffer data){
		if(!super.parseRecv(data)) return false;
		
		cmd = data.getShort();
		// param is 8 bytes here, unlike the 4-byte int in TranCmd32.
		param = data.getLong();
		operId = data.getInt();
		short len = (short) (data.getShort() / 2);
		text = new char[len];
		for(int i=0;i<len;i++){
			text[i] = (char)data.getShort();
		}
		return true;
	}
	
	@Override
	public boolean prepareSend()
	{
		if (!super.prepareSend())
			return false;
		
		data.putShort(cmd);
		data.putLong(param);
		data.putInt(operId);
		data.putShort((short)(text.length * 2));
		for (int i = 0; i < text.length; i++)
			data.putShort((short) text[i]);
		
		super.setSendCRC();

		return true;
	}

//----------------------------------------------------------------------
	@Override
	public short getSendDataSize()
	{
		short size = (short)
		(
			super.getSendDataSize()+
			2+     // cmd
			8+     // param
			4+     // operId
			2      // text.length
		);
		
		// For example, 3 chars give base + 16 + 6 = base + 22. Since size is a short, it wraps
		// past 32767.
		if(text.length>0)
			size += text.length*2;
		
		return size;
	}
}
