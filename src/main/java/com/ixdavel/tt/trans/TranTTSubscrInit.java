/*
 * Decodes an incoming subscription snapshot. After the base parse, parseRecv reads 64 bytes of
 * quote and day values, then exactly 8 bar records of 48 bytes each, 448 bytes in all. The bars
 * are allocated once in the constructor and parseRecv overwrites them in place, setting their Tm
 * and Version objects through put. A second parse therefore replaces the previous values without
 * creating new objects.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTSubscrInit extends Transaction
{
	public int OperId;
	public int CurID;
	public float Bid;
	public float Ask;
	public CTTime tmQuote = new CTTime();
	public int TradesState;
	public int Spread;
	public int MinOrderDist;
	public float TodayOpen_Bid;
	public float TodayHigh_Bid;
	public float TodayLow_Bid;
	public float YesterdayClose_Bid;
	public double SwapBuy;
	public double SwapSell;
	
	public class TGraphBarInit
	{
		public CTTime Tm;
		public float OpenBid;
		public float HighBid;
		public float LowBid;
		public float CloseBid;
		public float OpenAsk;
		public float HighAsk;
		public float LowAsk;
		public float CloseAsk;
		public double Volume;
		public TVersion Version = new TVersion();
		public TGraphBarInit() 
		{ 
			this.Tm = new CTTime(); 
		}	
	}
	
	public TGraphBarInit[] llGraphBars;

	public TranTTSubscrInit()
	{
		super((char)0);
		// The count of 8 here must equal the count parseRecv loops over, which is fixed in the
		// code rather than read from the buffer.
		this.llGraphBars = new TGraphBarInit[ 8];
		for (int i = 0; i < 8; i++)
			this.llGraphBars[ i] = new TGraphBarInit();

	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		this.OperId = data.getInt();
		this.CurID = data.getInt();
		this.Bid = data.getFloat();
		this.Ask = data.getFloat();
		this.tmQuote.put(data.getInt());
		this.TradesState = data.getInt();
		this.Spread = data.getInt();
		this.MinOrderDist = data.getInt();
		this.TodayOpen_Bid = data.getFloat();
		this.TodayHigh_Bid = data.getFloat();
		this.TodayLow_Bid = data.getFloat();
		this.YesterdayClose_Bid = data.getFloat();
		this.SwapBuy = data.getDouble();
		this.SwapSell = data.getDouble();
		for (int i = 0; i < 8; i++)
		{
			// Each bar is 4 + 8×4 + 8 + 4 = 48 bytes: the time, eight bid and ask prices, the
			// volume and the version.
			llGraphBars[i].Tm.put(data.getInt());
			llGraphBars[i].OpenBid = data.getFloat();
			llGraphBars[i].HighBid = data.getFloat();
			llGraphBars[i].LowBid = data.getFloat();
			llGraphBars[i].CloseBid = data.getFloat();
			llGraphBars[i].OpenAsk = data.getFloat();
			llGraphBars[i].HighAsk = data.getFloat();
			llGraphBars[i].LowAsk = data.getFloat();
			llGraphBars[i].CloseAsk = data.getFloat();
			llGraphBars[i].Volume = data.getDouble();
			llGraphBars[i].Version.put(data.getInt());
		}

		
		return true;
	}

}
