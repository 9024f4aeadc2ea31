/*
 * Carries a short command, an int parameter and a text in both directions. The constructors fill
 * the fields for sending, and prepareSend writes them after the base header and sets the CRC.
 * getSendDataSize sizes the same layout, and parseRecv reads it back in the same order.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Транзакция для ТТ.
 * Используется для краткой передачи команды.
 * * (logout,disconnect,...)
 * * Формат:
 * * cmd - команда.
 * * param - параметр команды
 * * text - текст (причина(reason))
 * 
 * </pre>
 */
public class TranCmd32 extends Transaction {
//======================================================================

	public short cmd;
	public int   param;
	public char  text[];
//----------------------------------------------------------------------
	
	public TranCmd32()
	{
		// The no-arg form leaves text null, so parseRecv must fill it before getSendDataSize or
		// prepareSend use text.length.
		super('\u03ec');
	}

//----------------------------------------------------------------------
	
	public TranCmd32(short cmd, int param, String reason)
	{
		super('\u03ec');
		this.cmd   = cmd;
		this.param = param;
		// Each char of reason is copied one by one, and a null reason throws NullPointerException.
		this.text  = new char[reason.length()];
		for(int i=0;i<reason.length();i++) text[i] = reason.charAt(i);
	}
	
	public TranCmd32(short cmd, int param)
	{
		super('\u03ec');
		this.cmd   = cmd;
		this.param = param;
		// An empty array sends a zero length prefix and no units.
		this.text  = new char[0];
	}
    
	
	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;
		cmd = data.getShort();
		param = data.getInt();
		short len = (short) (data.getShort() / 2);
		text = new char[len];
		for(int i=0;i<len;i++){
			text[i] = (char)data.getShort();
		}
		return true;
	}
//----------------------------------------------------------------------
	
	public boolean prepareSend()
	{
		if (!super.prepareSend())
			return false;
		
		data.putShort(cmd);
		data.putInt(param);
		// The prefix counts bytes, so 4 chars write 8 here, and parseRecv halves it back.
		data.putShort((short)(text.length * 2));
		for (int i = 0; i < text.length; i++)
			data.putShort((short) text[i]);

		super.setSendCRC();

		return true;
	}

//----------------------------------------------------------------------
	
	public short getSendDataSize()
	{
		short	size = (short)
		(
			super.getSendDataSize()+
			2+     // cmd
			4+     // param
			2      // text.length
		);

		// For example, the text "bye" gives base + 8 + 6. Size is a short, so very long text
		// wraps.
		if(text.length>0)
			size += text.length*2;
		
		return size;
	}
}
