/*
 * Reads a field record after the base header: a short id, four ints, then a name.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_PMSField extends Transaction{
	public short IdPMS;
	public int IdField;
	public int Attr;
	public int MinLength;
	public int MaxLength;
	public String Name;

	public TrRec_PMSField(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		IdPMS=in.getShort();
		IdField=in.getInt();
		Attr=in.getInt();
		MinLength=in.getInt();
		MaxLength=in.getInt();		
		// The name is a byte-length short, halved to a char count, then read with one getShort per
		// char.
		short len=(short) (in.getShort()/2);
		char[] buf=new char[len];
		for(short i=0; i<len; i++){
			buf[i]=(char) in.getShort();
		}
		Name=String.copyValueOf(buf);
		return true;
	}
}
