/*
 * Decodes a current open position record: currency, two volumes, stop-loss and take-profit order
 * ids, last swap, open time and deal id.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CurrentOP extends Transaction 
{
	public CTTime ttmOpenTime;
	
	public int currency;
	public double vol1;
	public double vol2;
	
	public long idOrder_StopLoss;
	public long idOrder_TakeProfit;
	public double lastSwap;
	public long idDeal;
	
	public TrRec_CurrentOP()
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
		
		// This value and the one after the open time are read only to move the buffer past them;
		// dropping either read would shift every later field.
		bb_.getInt();
		
		vol1 = bb_.getDouble();
		vol2 = bb_.getDouble();
		
		idOrder_StopLoss = bb_.getLong();
		idOrder_TakeProfit = bb_.getLong();
		
		lastSwap = bb_.getDouble();
		
		ttmOpenTime = new CTTime(bb_.getInt());		
	
		bb_.getInt();
		
		idDeal = bb_.getLong();
 
		return true;
	};
}
