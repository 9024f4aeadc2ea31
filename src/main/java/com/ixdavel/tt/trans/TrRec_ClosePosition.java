/*
 * Decodes a closed-position record: after the base header it reads the fixed-width fields in
 * declaration order, with the deal time arriving as a 32-bit value handed to ttmDeal.put. Last
 * come reference and login as byte-length-prefixed UTF-16 strings.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_ClosePosition extends Transaction
{
	public long closedPosDealId;
	public long dealId;
	public int curId;
	public CTTime ttmDeal = new CTTime();
	public double vol1;
	public double vol2;
	public byte ahType;
	public int idBroker;
	public long idOrder;
	public String reference;
	public String login;
	
	public TrRec_ClosePosition()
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
		
		closedPosDealId = bb_.getLong();
		dealId = bb_.getLong();

		curId = bb_.getInt();

		ttmDeal.put(bb_.getInt());

		vol1 = bb_.getDouble();
		vol2 = bb_.getDouble();

		ahType = bb_.get();
		idBroker = bb_.getInt();

		idOrder = bb_.getLong();
		
		// Halving turns the byte count into a char count, e.g. 12 bytes become 6 chars.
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
};
