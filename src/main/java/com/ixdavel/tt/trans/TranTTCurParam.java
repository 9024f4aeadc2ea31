/*
 * Receives message 1060 and, once the base parse succeeds, reads three ints and then two doubles,
 * in field order, into public fields.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTCurParam extends Transaction {
	
	public int curID; 	/*int */
	public int spread; 	/*int */
	public int minOrderDist; 	/*int */
	public double swapBuy;	/*double*/
	public double swapSell; 	/*double*/
	
	public TranTTCurParam() {
		super((char) 1060);
	}
	
	public boolean parseRecv(ByteBuffer dataBuff)
	{
		// If the base parse fails, this returns false before any field is read, so the fields keep
		// their earlier values.
		if(!super.parseRecv(dataBuff)) return false;
		curID = dataBuff.getInt();
		spread = dataBuff.getInt();
		minOrderDist = dataBuff.getInt();
		swapBuy = dataBuff.getDouble();
		swapSell = dataBuff.getDouble();
		return true;
	}
}
