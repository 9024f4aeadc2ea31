/*
 * Decodes one chart bar: a 32-bit time passed to Tm, open, high, low and close floats for the bid
 * set and then the mid set, a 32-bit int, and a double volume.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_GraphBar extends Transaction 
{
	public CTTime Tm;
	public float OpenBid;
	public float HighBid;
	public float LowBid;
	public float CloseBid;
	public float OpenMid;
	public float HighMid;
	public float LowMid;
	public float CloseMid;
	public int FUCKING_HOLE;
	public double Volume;
	
	public TrRec_GraphBar()
	{
		super('\0');
		Tm = new CTTime();
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}

		Tm.put(bb_.getInt());
		OpenBid = bb_.getFloat();
		HighBid = bb_.getFloat();
		LowBid = bb_.getFloat();
		CloseBid = bb_.getFloat();
		OpenMid = bb_.getFloat();
		HighMid = bb_.getFloat();
		LowMid = bb_.getFloat();
		CloseMid = bb_.getFloat();
		// These four bytes sit between the prices and Volume; without this read Volume would be
		// taken from the wrong offset.
		FUCKING_HOLE = bb_.getInt();
		Volume = bb_.getDouble();
		
		return true;
	};
}
