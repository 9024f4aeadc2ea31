/*
 * Decodes one record after the base header: a short id, two ints, then two strings, each stored as
 * a byte-count short followed by 16-bit chars.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

//Признаки ПАУ
public class TrRec_PMS extends Transaction{
	public short IdPMS;
	public int FieldsCount;
	public int Attr;
	public String Name;
	public String Comments;
	public TrRec_PMS(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		IdPMS=in.getShort();
		FieldsCount= in.getInt();
		Attr=in.getInt();
		// Halving the byte count gives the number of chars, so a prefix of 10 yields 5 chars.
		short len=(short) (in.getShort()/2);
		char[] buf=new char[len];
		for(short i=0; i<len; i++){
			buf[i]=(char) in.getShort();
		}
		Name=String.copyValueOf(buf);
		len=(short) (in.getShort()/2);
		buf=new char[len];
		for(short i=0; i<len; i++){
			buf[i]=(char) in.getShort();
		}
		Comments=String.copyValueOf(buf);
		return true;
	}
}
