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

		// The bar time arrives as a 32-bit int.
		Tm.put(bb_.getInt());
		OpenBid = (float) bb_.getFloat();
		HighBid = (float) bb_.getFloat();
		LowBid = (float) bb_.getFloat();
		CloseBid = (float) bb_.getFloat();
		OpenMid = (float) bb_.getFloat();
		HighMid = (float) bb_.getFloat();
		LowMid = (float) bb_.getFloat();
		CloseMid = (float) bb_.getFloat();
		// The int between CloseMid and Volume must be consumed, or Volume would be read four bytes
		// early.
		FUCKING_HOLE = bb_.getInt();
		Volume = bb_.getDouble();
		
		return true;
	};
}
