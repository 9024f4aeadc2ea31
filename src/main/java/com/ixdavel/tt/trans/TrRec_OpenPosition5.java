/*
 * Decodes the TrRec_OpenPosition layout with two extra 64-bit values, idDealPCI then userTag, read
 * between idOrder and the strings.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_OpenPosition5 extends Transaction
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
	public long idDealPCI;
	public long userTag;
	public String reference;
	public String login;
	
	public TrRec_OpenPosition5()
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

		// Any nonzero byte sets lock.
		lock = bb_.get() != 0;

		idBroker = bb_.getInt();

		idOrder = bb_.getLong();
		
		idDealPCI = bb_.getLong();

		userTag = bb_.getLong();

		// Each string is a 16-bit byte length halved to a char count, then that many 16-bit chars;
		// a prefix of 0 yields an empty String.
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
