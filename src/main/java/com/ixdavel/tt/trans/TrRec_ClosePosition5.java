/*
 * Decodes the same close-position layout as TrRec_ClosePosition plus one 64-bit userTag read right
 * after idOrder and before the strings. Each read advances the buffer position, so field order
 * here must match the sender byte for byte.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_ClosePosition5 extends Transaction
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
	public long userTag;
	public String reference;
	public String login;
	
	public TrRec_ClosePosition5()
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
		userTag = bb_.getLong();
		
		// reference and login each begin with a 16-bit byte length, halved to a char count,
		// followed by that many 16-bit chars.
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
