/*
 * Decodes the TrRec_OpenPosition layout extended with stop-loss data read after idOrder: a float
 * price, a 64-bit order id, a 32-bit trailing distance and a one-byte active flag, followed by
 * reference and login as length-prefixed UTF-16 strings.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_OpenPosition_SL extends Transaction
{
	public long dealId;
	public int curId;
	public CTTime ttmDeal = new CTTime();
	public double vol1;
	public double vol2;
	public byte ahType;
	public boolean lock;
	public int idBroker;
	public long idOrder;
	public long slOrderID;
	public float slOrderPrice;
	public int trlStopDist;
	public boolean isTrlStopActive;
	public String reference;
	public String login;
	
	public TrRec_OpenPosition_SL()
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
		
		dealId = bb_.getLong();

		curId = bb_.getInt();

		ttmDeal.put(bb_.getInt());

		vol1 = (bb_.getDouble());
		vol2 = (bb_.getDouble());

		ahType = bb_.get();

		lock = bb_.get() != 0;

		idBroker = bb_.getInt();

		idOrder = bb_.getLong();
		
		// The price comes before the order id on the wire, the reverse of the field declarations;
		// swapping these reads would misread both.
		slOrderPrice = bb_.getFloat();

		slOrderID = bb_.getLong();

		trlStopDist = bb_.getInt();

		// Any nonzero byte marks the trailing stop as active.
		isTrlStopActive = bb_.get() != 0;

		short sLen = (short) (bb_.getShort() / 2);
		
		char[] sTmp = new char[sLen];
		
		for(int i = 0 ; i < sLen; i++) {
			sTmp[i] = (char) bb_.getShort();
		}
		
		reference = new String(sTmp);

		sLen = (short) (bb_.getShort() / 2);
		
		sTmp = new char[sLen];
		
		for(int i = 0 ; i < sLen; i++) {
			sTmp[i] = (char) bb_.getShort();
		}

		login = new String(sTmp);
				
		return true;
	};
}
