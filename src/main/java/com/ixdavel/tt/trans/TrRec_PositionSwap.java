/*
 * Reads a long, a double and an int, in that order, into a swap record.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_PositionSwap extends Transaction {
	public long dealId; //id сделки
	public double lastSwap; //swap
	public int curId; //Номер сделки по счету
	
	public TrRec_PositionSwap(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		// No base header is read first.
		dealId=in.getLong();
		lastSwap=in.getDouble();
		curId=in.getInt();
		return true;
	}
}
