/*
 * Decodes the TrRec_CurrentOP layout extended by two 64-bit values, idDealPCI then userTag, read
 * after idDeal.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CurrentOP2 extends Transaction 
{
	public CTTime ttmOpenTime;
	
	public int currency;
	public double vol1;
	public double vol2;
	
	public long idOrder_StopLoss;
	public long idOrder_TakeProfit;
	public double lastSwap;
	public long idDeal;
	public long idDealPCI;
 
	public long userTag;
	
	public TrRec_CurrentOP2()
	{
		super('\0');
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}
		
		currency = bb_.getInt();
		// Discarded reads, here and after the open time, keep the buffer aligned with the wire
		// layout.
		bb_.getInt();
		
		vol1 = bb_.getDouble();
		vol2 = bb_.getDouble();
		
		idOrder_StopLoss = bb_.getLong();
		idOrder_TakeProfit = bb_.getLong();
		
		lastSwap = bb_.getDouble();
		
		ttmOpenTime = new CTTime(bb_.getInt());		
	
		bb_.getInt();
		
		idDeal = bb_.getLong();
		
		idDealPCI = bb_.getLong();
		
		userTag = bb_.getLong();
		
		return true;
	};
}
