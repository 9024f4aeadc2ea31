/*
 * Reads a value record: the base header, a short id, two ints, then a string value.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_PMSValue extends Transaction{
	public short IdPMS;
	public int IdField;
	public int IdAccount;
	public String Value;

	public TrRec_PMSValue(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		IdPMS=in.getShort();
		IdField=in.getInt();
		IdAccount=in.getInt();
		// An odd byte count such as 7 gives 3 chars, leaving one byte unread.
		short len=(short) (in.getShort()/2);
		char[] buf=new char[len];
		for(short i=0; i<len; i++){
			buf[i]=(char) in.getShort();
		}
		Value=new String(buf);
		return true;
	}
}
