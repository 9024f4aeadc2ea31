/*
 * Decodes a money-back request after the base header. It reads an id, a short state, creation and
 * close timestamps, an amount, a balance currency id and a short destination type. It then reads
 * two length-prefixed UTF-16 comments, kept as char arrays.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTMoneyBackReq extends Transaction {
	public long id;
	public short state;
	/**
	 * Both timestamps must exist before parsing, because parseRecv fills them through put.
	 */
	public CTTime ttmCreate = new CTTime();
	public CTTime ttmClose = new CTTime();
	public double amount;
	public int idBalVal;
	public short destType;
	public char[] manComment;
	public char[] cliComment;
	public TrRec_TTMoneyBackReq(){
		super('\0');
	}
	
	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;
		id = data.getLong();
		state = data.getShort();
		ttmCreate.put(data.getInt());
		ttmClose.put(data.getInt());
		amount = data.getDouble();
		idBalVal = data.getInt();
		destType = data.getShort();
		
		// A zero prefix gives an empty comment array, not null.
		short len = (short) (data.getShort() / 2);
		manComment = new char[len];
		for(int i=0;i<len;i++){
			manComment[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		cliComment = new char[len];
		for(int i=0;i<len;i++){
			cliComment[i] = (char)data.getShort();
		}
		return true;
	}
}
