/*
 * Reads a currency int and a double after the base header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_SumOPData extends Transaction {
	public int currency;
	public double PL_VB;

	public TrRec_SumOPData(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		currency=in.getInt();
		//skipped int field
		in.getInt();
		PL_VB=in.getDouble();
		return true;
	}
}
